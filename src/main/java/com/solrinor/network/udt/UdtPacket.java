/*
 * Mutable holder for one datagram: the byte array, the count of valid bytes, the destination used
 * when sending, and the source filled in when receiving. The two-argument constructor leaves the
 * destination unset for use as a receive buffer. There, length starts as the buffer size, which
 * caps the read, and is then replaced by the received byte count.
 */
package com.solrinor.network.udt;

/**
 * UDP数据包Bean
 */
public class UdtPacket {

	private byte[] data;
	// 长度 
	private int length;
	// 目标ip 
	private String destIp;
	// 目标port 
	private int destPort;
	// 源ip
	private String srcIp;
	// 源port
	private int srcPort;

	/**
	 * Package-private, so only code in this package, such as UdtSocket.receivePacket, records the
	 * sender.
	 */
	void setSrcIp(String source_ip) {
		srcIp = source_ip;
	}

	void setSrcPort(int source_port) {
		srcPort = source_port;
	}

	public String getSrcIp() {
		return srcIp;
	}

	public int getSrcPort() {
		return srcPort;
	}
	
	public UdtPacket(byte[] data, int dataLength, String destinationIp, int destinationPort) {
		this.data = data;
		length = dataLength;
		destIp = destinationIp;
		destPort = destinationPort;
	}

	public UdtPacket(byte[] data, String destinationIp, int destinationPort) {
		this.data = data;
		length = data.length;
		destIp = destinationIp;
		destPort = destinationPort;
	}

	public UdtPacket(byte[] data, int dataLength) {
		this.data = data;
		length = dataLength;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int dataLength) {
		length = dataLength;
	}

	public String getDestIp() {
		return destIp;
	}

	public void setDestIp(String destinationIp) {
		destIp = destinationIp;
	}

	public int getDestPort() {
		return destPort;
	}

	public void setDestPort(int destinationPort) {
		destPort = destinationPort;
	}
}
