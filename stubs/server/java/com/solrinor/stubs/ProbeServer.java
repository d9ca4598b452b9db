/*
 * Plain stand-in of the cloud's two NAT detection servers ("first/second detection", the phone
 * detection servers of ServerInfoBean), which can't be had. On 127.0.0.1 they answer the 1-byte UDP
 * probes of util/NatTypeDetector with the address they see the probe come from:
 * [flag][mapped port, 7 ASCII bytes][mapped IPv4, 16 ASCII bytes], padded with spaces. The first server
 * answers 1 and 31 from the socket probed and 11 and 21 from a second socket (same IP, other port); the
 * second server answers 41. A TCP listener on the first server's TCP port accepts the TCP check.
 * Compiled with the tests only, never into the SDK.
 */
package com.solrinor.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProbeServer {
	private final DatagramSocket first, firstOther, second;
	private final ServerSocket tcp;
	private final List<Integer> probes = Collections.synchronizedList(new ArrayList<Integer>());
	private volatile boolean running;
	private volatile int tcpChecks;

	/** Both servers and the TCP listener on free loopback ports. */
	public ProbeServer() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		first = new DatagramSocket(0, lo);
		firstOther = new DatagramSocket(0, lo);
		second = new DatagramSocket(0, lo);
		tcp = new ServerSocket(0, 50, lo);
	}

	public void start() {
		running = true;
		answer(first);
		answer(second);
		daemon("ProbeServer-tcp", () -> {
			while (running) {
				try (Socket s = tcp.accept()) {
					tcpChecks++;
				} catch (IOException e) {
					if (running) e.printStackTrace();
				}
			}
		});
	}

	public void stop() {
		running = false;
		for (DatagramSocket s : Arrays.asList(first, firstOther, second)) s.close();
		try {
			tcp.close();
		} catch (IOException e) {
		}
	}

	/** UDP port of the first detection server. */
	public int getPort() { return first.getLocalPort(); }

	/** UDP port of the second detection server. */
	public int getAlternatePort() { return second.getLocalPort(); }

	/** TCP port of the first detection server. */
	public int getTcpPort() { return tcp.getLocalPort(); }

	/** The probe bytes received by both servers, in order. */
	public List<Integer> getProbes() { synchronized (probes) { return new ArrayList<Integer>(probes); } }

	/** TCP connections accepted. */
	public int getTcpChecks() { return tcpChecks; }

	private void answer(DatagramSocket s) {
		daemon("ProbeServer-udp", () -> {
			byte[] buf = new byte[1500];
			while (running) {
				try {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					s.receive(in);
					if (in.getLength() < 1) continue;
					int probe = buf[0] & 0xff;
					probes.add(probe);
					DatagramSocket from = s == second ? (probe == 41 ? second : null)
							: probe == 1 || probe == 31 ? first : probe == 11 || probe == 21 ? firstOther : null;
					if (from != null) {
						byte[] r = reply(probe, in.getAddress(), in.getPort());
						from.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
					}
				} catch (IOException e) {
					if (running) e.printStackTrace();
				}
			}
		});
	}

	static byte[] reply(int flag, InetAddress ip, int port) {
		byte[] r = new byte[24];
		Arrays.fill(r, (byte) ' ');
		r[0] = (byte) flag;
		byte[] p = String.valueOf(port).getBytes(StandardCharsets.US_ASCII);
		byte[] a = ip.getHostAddress().getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(p, 0, r, 1, Math.min(7, p.length));
		System.arraycopy(a, 0, r, 8, Math.min(16, a.length));
		return r;
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
