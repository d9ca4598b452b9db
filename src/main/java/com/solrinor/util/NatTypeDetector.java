/*
 * Classifies the device's NAT by sending one-byte UDP probes from a single socket to a server and
 * an alternate server, then comparing the mapped addresses they report. detectNatType runs fixed
 * stages in order (public, full cone, symmetric, IP restricted, port restricted), trying each up
 * to three times. sendNatProbe does each exchange and leaves the reported address in receivedIp
 * and receivedPort, which the stage reads right after. The server fields must be set before
 * detection, and closeSocket releases the socket afterwards.
 */
package com.solrinor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import com.solrinor.log.LogUtil;

public class NatTypeDetector {
	private static final String tag = NatTypeDetector.class.getSimpleName();
	/**
	 * Set from getLocalIp at the start of each detection and compared with the address the server
	 * reports.
	 */
	private static String localIp;
	private static int localPort;
	/**
	 * Address and port parsed from the latest probe reply. receivedPort keeps its previous value
	 * when a reply carries an empty port field.
	 */
	private static String receivedIp = "";
	private static int receivedPort = 0;

	public static int getLocalPort() {
		return localPort;
	}

	public static String serverIp = "";
	public static String alternateServerIp = "";
	public static int serverPort = 0;
	public static int tcpPort = 0;
	public static int alternatePort = 0;
	public static int checkResult = 0;
	/**
	 * Created anew by each detectNatType call and shared by all its probes, so every stage sends
	 * from the same local port.
	 */
	static DatagramSocket udpSocket = null;

	public static final int NAT_UNKNOWN = 0x00;
	public static final int NAT_PUBLIC = 0x01;
	public static final int NAT_FULL_CONE = 0x01;
	public static final int NAT_IP_RESTRICTED = 0x02;
	public static final int NAT_PORT_RESTRICTED = 0x03;
	public static final int NAT_SYMMETRIC = 0x04;

	public static final int CHANNEL_TCP = 0x00;
	public static final int CHANNEL_UDP = 0x01;

	/**
	 * 获取本机ip
	 * 
	 * @param ctx
	 */
	public static String getLocalIp(Context ctx) {
		// 获取wifi服务
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		String localIp = "";
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getNetworkId() > -1) {
			int ipAddress = wifiInfo.getIpAddress();
			// The Wi-Fi address integer holds the first octet in its low byte; for example
			// 0x0101A8C0 gives 192.168.1.1.
			localIp = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
					(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
		}
		localIp = localIp.trim();
		if (localIp.equals("")) {
			localIp = "127.0.0.1";
		}
		return localIp;
	}

	public static int detectNatType(Context ctx) {
		localIp = getLocalIp(ctx);// 本地IP
		boolean isStop = false;
		int checkCount = 3;
		String ip_return1 = null;
		int port_return1 = 0;
		int failCount = 0;
		byte[] publicProbe = new byte[] { 1 };

		try {
			// If this throws, udpSocket keeps its earlier value; when that is null, every probe
			// returns an empty string and detection ends with NAT_UNKNOWN.
			udpSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// 第一次检测
		while (checkCount > 0 && !isStop) {
			LogUtil.info(tag, "=============NatCheck-1============");
			String dowhat = sendNatProbe(udpSocket, serverIp, serverPort,
					publicProbe);
			if (dowhat.equals("1")) {
				ip_return1 = receivedIp;
				port_return1 = receivedPort;
				LogUtil.info(tag, "ip_return1===" + ip_return1);
				LogUtil.info(tag, "port_return1===" + port_return1);
				// Cleared so that a later reply carrying no port cannot reuse this value in the
				// symmetric comparison.
				receivedIp = "";
				receivedPort = 0;

				System.out.println("dowhat--->" + lastResponseFlag);
				// A match with the local address and port means no translation took place; any
				// other mapping leaves the loop for the next stage.
				if (localIp.equals(ip_return1) && localPort == port_return1) {
					isStop = true;
					LogUtil.info(tag, "[Reslut]  public net\n");
					return NAT_PUBLIC;
				} else {
					break;
				}
			} else {
				failCount++;
				LogUtil.info(tag, "dowhat--->" + lastResponseFlag);
				checkCount--;
			}
		}
		// A successful probe leaves the loop before three failures, so ip_return1 is always set
		// for the later stages.
		if (failCount == 3) {
			return NAT_UNKNOWN;
		}

		// FULL CONE
		checkCount = 3;
		byte[] fullConeProbe = new byte[] { 11 };
		// A reply flagged 11 ends detection as full cone; three misses fall through to the
		// symmetric stage without changing failCount.
		while (checkCount > 0 && !isStop) {
			LogUtil.info(tag, "=============NatCheck-FULL-11============");
			String dowhat = sendNatProbe(udpSocket, serverIp, serverPort,
					fullConeProbe);
			if (dowhat.equals("11")) {
				LogUtil.info(tag, "NAT_CHANNEL_UDP_FULL");
				isStop = true;
				return NAT_FULL_CONE;
			}
			LogUtil.info(tag, "dowhat--->" + lastResponseFlag);
			checkCount--;
		}

		// third check for SYMMETRIC
		checkCount = 3;
		failCount = 0;
		byte[] symmetricProbe = new byte[] { 41 };

		while (checkCount > 0 && !isStop) {
			LogUtil.info(tag, "=============NatCheck-symmetric-41=============");
			String dowhat = sendNatProbe(udpSocket, alternateServerIp,
					alternatePort, symmetricProbe);
			if (dowhat.equals("41")) {
				String ip_return2 = receivedIp;
				int port_return2 = receivedPort;
				LogUtil.info(tag, "ip_return2-->" + ip_return2);
				LogUtil.info(tag, "port_return2-->" + port_return2);
				// The same address and port from both servers rules out symmetric NAT and moves
				// on; a different pair means the mapping depends on the destination.
				if (ip_return1.equals(ip_return2) && port_return1 == port_return2) {
					break;

				} else {
					LogUtil.info("CheckNatType", "第三次检测--->"
							+ ip_return2 + "");
					isStop = true;
					LogUtil.info(tag, "[Reslut]symmetric nat");
					return NAT_SYMMETRIC;
				}
			} else {
				failCount++;
				LogUtil.info(tag, "dowhat--->" + lastResponseFlag);
				checkCount--;
			}
		}

		// Only three unanswered alternate-server probes end here; an answered probe with an
		// unchanged mapping goes on to the restriction checks.
		if (failCount == 3)
			return NAT_UNKNOWN;

		// fourth check for IP Restrict
		checkCount = 3;
		byte[] ipRestrictProbe = new byte[] { 21 };
		while (checkCount > 0 && !isStop) {
			LogUtil.info(tag, "=============NatCheck-IP-21============");
			String dowhat = sendNatProbe(udpSocket, serverIp, serverPort,
					ipRestrictProbe);
			if (dowhat.equals("21")) {
				isStop = true;
				LogUtil.info(tag, "NAT_CHANNEL_UDP_IP_RESTRICT");
				return NAT_IP_RESTRICTED;
			}

			LogUtil.info(tag, "dowhat--->" + lastResponseFlag);
			checkCount--;
		}

		// fifth check for PORT Restrict
		checkCount = 3;
		byte[] portRestrictProbe = new byte[] { 31 };
		while (checkCount > 0 && !isStop) {
			LogUtil.info(tag, "=============NatCheck-IP_PORT-31============");
			String dowhat = sendNatProbe(udpSocket, serverIp, serverPort,
					portRestrictProbe);
			if (dowhat.equals("31")) {
				LogUtil.info(tag, "NAT_CHANNEL_UDP_IP_PORT_RESTRICT");
				isStop = true;
				return NAT_PORT_RESTRICTED;
			}
			LogUtil.info(tag, "dowhat--->" + lastResponseFlag);
			checkCount--;
		}
		return NAT_UNKNOWN;
	}

	/**
	 * 检查tcp是否连接成功 如果成功返回1 否则0
	 */
	public static int checkTcpConnectivity() {
		// Connects to serverIp on tcpPort with a 6000 ms timeout and returns 1 on success, 0 on
		// any failure; the socket is closed in finally on both paths.
		Socket server = null;
		try {
			LogUtil.info(tag, "开始检测TCP!");
			server = new Socket();
			InetSocketAddress isa = new InetSocketAddress(serverIp, tcpPort);
			server.connect(isa, 6000);
			LogUtil.info(tag, "检测TCP通过！！");
			return 1;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (server != null) {
					server.close();
				}
			} catch (IOException e) {
			}
		}
		return 0;
	}

	/**
	 * Waits 300 ms for a reply laid out as a flag byte, then seven bytes of port text from offset
	 * 1 and sixteen bytes of address text from offset 8. It returns the flag as a string, "0" on
	 * no reply, and "" for a null socket.
	 */
	public static String sendNatProbe(DatagramSocket ds, String ip, int port_,
			byte[] probe) {
		byte[] dowhat = new byte[1];
		byte[] bPort = new byte[7];
		byte[] bIP = new byte[16];
		byte[] buffer = new byte[1024];
		int flag = 0;
		if (ds == null)
			return "";

		try {
			DatagramPacket lp = new DatagramPacket(probe, probe.length,
					InetAddress.getByName(ip), port_);
			localPort = ds.getLocalPort();
			LogUtil.info(tag, "本地IP:" + localIp);
			LogUtil.info(tag, "本地套接字端口:" + localPort);
			DatagramPacket rp = new DatagramPacket(buffer, 1024);
			ds.send(lp);
			ds.setSoTimeout(300);
			ds.receive(rp);
			String content = new String(rp.getData(), 0, rp.getData().length);
			LogUtil.info(tag, "收到服务器的内容--->" + content);

			System.arraycopy(rp.getData(), 0, dowhat, 0, 1);
			flag = dowhat[0] & 0xFF;
			LogUtil.info(tag, "收到的flag----" + flag);
			System.arraycopy(rp.getData(), 1, bPort, 0, 7);

			// trim also strips the zero bytes left in the unused buffer, so "50000" padded with
			// zeros parses as 50000. Non-numeric text throws NumberFormatException, which is not
			// caught here.
			String pp = (new String(bPort, 0, 7)).trim();
			if (!pp.trim().equals("")) {
				receivedPort = Integer.parseInt(pp);
				LogUtil.info("收到的端口信息----", receivedPort + "");
			}
			System.arraycopy(rp.getData(), 8, bIP, 0, 16);
			receivedIp = (new String(bIP, 0, 16)).trim();
			if (!receivedIp.trim().equals("")) {
				LogUtil.info("收到的IP信息----", receivedIp);
			}
		} catch (SocketException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}

		lastResponseFlag = flag + "";
		return flag + "";
	}

	private static String lastResponseFlag;

	public static synchronized void closeSocket() {
		try {
			if (udpSocket != null) {
				LogUtil.info(tag, "关闭资源！！！");
				udpSocket.close();
				udpSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.info(tag, "关闭资源！！！12321312321");
	}
}
