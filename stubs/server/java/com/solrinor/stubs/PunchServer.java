/*
 * Plain stand-in of the cloud's UDP hole-punch server and of the camera's UDP side, which can't be had
 * (network/udt/NatPunchWorker). Two UDP sockets on 127.0.0.1 speak the punch datagrams ([type][length u16 LE]
 * [9 zero bytes][4 key chars][cipher text], JSON encrypted with the project's CryptoHelper under the
 * partner server's key + the 4 key chars):
 * - the punch server (penetratePort): on type 67 {umac, sid} it acks with 9 {umac, type "C"} and names the
 *   camera's UDP socket in 11 {umac, ip, port};
 * - the camera side: on the client's type 10 it acks with 9 {umac, type "10"}, sends its own 10 {umac}, and
 *   (as on the client's 16, which it acks) dials the client's UDT stream - a TCP connection to the client's
 *   UDP source port number, as the udt stand-in makes it, retried until the client listens - and runs a
 *   normal device session of the DeviceServer on it (the client sends "connect" first).
 * Compiled with the tests only, never into the SDK.
 */
package com.solrinor.stubs;

import com.solrinor.net.CryptoHelper;
import com.solrinor.net.RandomKeyGen;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PunchServer {
	private final DatagramSocket server, camera;
	private final String serverKey;
	private final DeviceServer device;
	private final CryptoHelper crypto = new CryptoHelper();
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> dialed = Collections.synchronizedSet(new HashSet<String>());
	private volatile boolean running;

	/** Both sockets on free loopback ports; key = the partner server's; sessions run on device. */
	public PunchServer(String serverKey, DeviceServer device) throws IOException {
		this.serverKey = serverKey;
		this.device = device;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		server = new DatagramSocket(0, lo);
		camera = new DatagramSocket(0, lo);
	}

	public void start() {
		running = true;
		receive(server);
		receive(camera);
	}

	public void stop() {
		running = false;
		server.close();
		camera.close();
	}

	/** The punch server's UDP port (penetratePort). */
	public int getPort() { return server.getLocalPort(); }

	/** What happened, in order: "server 67", "camera 10", "camera 16", "stream <port>" ... */
	public List<String> getEvents() { synchronized (events) { return new ArrayList<String>(events); } }

	private void receive(DatagramSocket s) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (running) {
				try {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					s.receive(in);
					if (in.getLength() <= 16) continue;
					String key = serverKey + new String(buf, 12, 4, StandardCharsets.ISO_8859_1);
					String json = crypto.decrypt(new String(buf, 16, in.getLength() - 16, StandardCharsets.ISO_8859_1), key);
					if (!json.isEmpty()) handle(s, buf[0] & 0xff, new JSONObject(json), (InetSocketAddress) in.getSocketAddress());
				} catch (Exception e) {
					if (running) e.printStackTrace();
				}
			}
		}, "PunchServer-udp");
		t.setDaemon(true);
		t.start();
	}

	private void handle(DatagramSocket s, int type, JSONObject m, InetSocketAddress from) throws Exception {
		String umac = m.optString("umac");
		events.add((s == server ? "server " : "camera ") + type);
		if (s == server && type == 67) {
			send(server, 9, from, "umac", umac, "type", "C");
			send(server, 11, from, "umac", umac, "ip", camera.getLocalAddress().getHostAddress(),
					"port", String.valueOf(camera.getLocalPort()));
		} else if (s == camera && type == 10) {
			send(camera, 9, from, "umac", umac, "type", "10");
			send(camera, 10, from, "umac", umac);
			dial(from);
		} else if (s == camera && type == 16) {
			send(camera, 9, from, "umac", umac, "type", "16");
			dial(from);
		}
	}

	private void send(DatagramSocket s, int type, InetSocketAddress to, String... kv) throws Exception {
		JSONObject m = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		String k4 = RandomKeyGen.randomString(4);
		byte[] c = crypto.encrypt(m.toString(), serverKey + k4).trim().getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(16 + c.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) type).putShort((short) c.length).position(12);
		b.put(k4.getBytes(StandardCharsets.US_ASCII)).put(c);
		s.send(new DatagramPacket(b.array(), b.capacity(), to));
	}

	/** Once per client address: connects to its UDT stream (TCP, same port number) for up to 10 s. */
	private void dial(InetSocketAddress client) {
		if (!dialed.add(client.toString())) return;
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 10000;
			while (running && System.currentTimeMillis() < end) {
				Socket sock = new Socket();
				try {
					sock.connect(client, 1000);
					if (sock.getLocalPort() != client.getPort()) { // not a TCP self-connect
						events.add("stream " + client.getPort());
						device.serve(sock);
						return;
					}
				} catch (IOException e) {
				}
				try {
					sock.close();
					Thread.sleep(100);
				} catch (Exception e) {
					return;
				}
			}
		}, "PunchServer-dial");
		t.setDaemon(true);
		t.start();
	}
}
