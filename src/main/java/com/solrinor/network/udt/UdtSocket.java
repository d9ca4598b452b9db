/*
 * Wraps a native library that holds one UDP socket and, after createAndListen and accept, a UDT
 * connection layered on it. The constructor creates the UDP socket and binds it to a random port.
 * sendPacket and receivePacket exchange raw datagrams on that socket, which the hole-punching code
 * uses before any UDT connection exists. createAndListen must run before accept, and accept before
 * read or write, since those use the accepted peer handle. Every native call passes this
 * instance's sessionId.
 */
package com.solrinor.network.udt;

import com.solrinor.log.LogUtil;
import com.solrinor.net.TransferManager;

public class UdtSocket {

	String TAG = UdtSocket.class.getSimpleName();
	UDTLibC udpLib = null;

	private int sessionId = 0;

	private int udpSocket;
	private int udtSocket;
	private int peerSocket;

	public UdtSocket() {
		// Math.random() lies in [0,1), so sessionId ranges from 10000000 to 99999998.
		sessionId = 10000000 + (int) (Math.random() * 89999999); // 随机数
		this.udpLib = new UDTLibC();
		this.udpSocket = this.udpLib.UdpCreatSocket(this.sessionId);
		LogUtil.info(TAG, "创建Socket成功！");
		// Picks a port from 4000 to 63999.
		int port = 4000 + (int) (Math.random() * 60000);
		this.udpLib.UdpBind(this.udpSocket, port + "", this.sessionId);
	}
	public void createAndListen() {
		this.udtSocket = this.udpLib.UdtCreatSocket(this.sessionId);

		if (-1 == this.udtSocket) {
			throw new RuntimeException("UdtCreatSocket is fail！");
		}
		// Attaches the UDT socket to the already bound UDP socket, so UDT traffic uses the same
		// local port as the raw datagrams.
		if (-1 == this.udpLib.UdtBindUdp(this.udtSocket, this.udpSocket, this.sessionId)) {
			throw new RuntimeException("UdtBindUdp is fail！");
		}
		int listenMyPort_result = this.udpLib.UdtListen(this.udtSocket, this.sessionId);
		LogUtil.warn(TAG, "ListenMyPort Result==" + listenMyPort_result);
		if (listenMyPort_result == -1) {
			throw new RuntimeException("ListenMyPort is fail！");
		}
	}

	public void accept() {

		String ip = "";
		String port = "";
		this.peerSocket = this.udpLib.UdtAccept(this.udtSocket, ip, port, this.sessionId);
		LogUtil.info("TAG", "ip=" + ip + ",port=" + port);
		if (this.peerSocket == -1) {
			throw new RuntimeException("accept fail!");
		}
	}

	public int read(byte[] buffer, int offset, int len) {
		byte[] temp = new byte[len];
		// The native call has no offset argument, so data is read into a temporary array and
		// copied to offset. Only this overload adds to the global byte counter.
		int readlen = this.udpLib.UdtRecv(this.peerSocket, temp, len, this.sessionId);
		if (readlen == -1) {
			throw new RuntimeException("UDT read error! msg==" + udpLib.getErrorMessage(this.sessionId));
		}
		System.arraycopy(temp, 0, buffer, offset, readlen);
		TransferManager.totalBytesRead += readlen;
		return readlen;
	}

	public int read(byte[] buffer, int len) {
		int readlen = this.udpLib.UdtRecv(this.peerSocket, buffer, len, this.sessionId);
		if (readlen == -1) {
			throw new RuntimeException("UDT read error! msg==" + udpLib.getErrorMessage(this.sessionId));
		}
		return readlen;
	}

	public void write(byte[] buffer, int len) {
		int writeResult = this.udpLib.UdtSend(this.peerSocket, buffer, len, this.sessionId);
		// Any negative result is treated as an error; a non-negative count is not returned.
		if (writeResult < 0) {
			throw new RuntimeException("UDT write error! msg==" + udpLib.getErrorMessage(this.sessionId));
		}
	}

	public void write(byte[] buffer) {
		write(buffer, buffer.length);
	}

	/**
	 * Closes the peer, the listener and the UDP socket in that order.
	 */
	public void close() {
		if (this.udpLib != null) {
			this.udpLib.UdtCloseSocket(this.peerSocket, this.sessionId);
			this.udpLib.UdtCloseSocket(this.udtSocket, this.sessionId);
			this.udpLib.UdpCloseSocket(this.udpSocket, this.sessionId);
		}
	}

	public int sendPacket(UdtPacket packet) {
		// The native call takes the port as a decimal string.
		return this.udpLib.UdpSendto(this.udpSocket, packet.getData(), packet.getLength(), packet.getDestIp(), packet.getDestPort() + "", this.sessionId);
	}

	/**
	 * Both buffers are reused by every receivePacket call: 16 bytes fit 15 characters of dotted
	 * IPv4 text, and 5 bytes fit a port up to 65535. trim strips zero bytes because it removes
	 * every char up to a space.
	 */
	private byte[] senderIpBuf = new byte[16];

	private byte[] senderPortBuf = new byte[5];

	public void receivePacket(UdtPacket packet) {
		int len = this.udpLib.UdpRecvfrom(this.udpSocket, packet.getData(), packet.getLength(), this.senderIpBuf, this.senderPortBuf, this.sessionId);
		LogUtil.info(TAG, "receive len==" + len);
		// A length larger than the buffer is treated as an error, like a negative one.
		if (len < 0 || len > packet.getData().length) {
			throw new RuntimeException("UDP receive error! msg==" + udpLib.getErrorMessage(this.sessionId));
		}
		packet.setLength(len);
		packet.setSrcIp(new String(this.senderIpBuf).trim());
		// If the port text fails to parse, srcPort keeps its previous value, which is 0 for a new
		// packet.
		try {
			packet.setSrcPort(Integer.parseInt(new String(this.senderPortBuf).trim()));
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the UDT listener handle, so call it after createAndListen has set that handle.
	 */
	public void setTimeout(int timeout) {
		udpLib.setSoTimeout(udtSocket, timeout, sessionId);
	}
}
