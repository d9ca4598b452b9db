package com.solrinor.network.udt;

/**
 * Native bindings. Every call takes the session id of its UdtSocket as the last argument, and
 * ports cross as decimal strings.
 */
class UDTLibC {
	// 配置内核C语言类库
	static {
		// Runs once when the class initializes. If the library cannot be loaded, the first use of
		// the class fails with an Error.
		System.loadLibrary("udt");
	}

	public UDTLibC() {
	}

	/**
	 * UdtSocket treats a result of -1 from these calls as failure.
	 */
	public native int UdpCreatSocket(int tbIndex);

	/**
	 * UDP发送
	 * @param connnect_socket_No socket_No
	 * @param data 数据
	 * @param len 数据长度
	 * @param aim_ip 目标ip
	 * @param aim_port 目标port
	 * @param tbIndex
	 * @return
	 */
	public native int UdpSendto(int connnect_socket_No, byte[] data, int len, String aim_ip, String aim_port, int tbIndex);

	/**
	 * UDP接收
	 * @param connnect_socket_No socket_No
	 * @param buffer
	 * @param len
	 * @param senderIp 发送方ip
	 * @param senderPort 发送方port
	 * @param tbIndex
	 * @return
	 */
	public native int UdpRecvfrom(int connnect_socket_No, byte[] buffer, int len, byte[] senderIp, byte[] senderPort, int tbIndex);

	public native int UdpBind(int socket_No, String port, int tbIndex);

	public native void UdpCloseSocket(int socket_No, int tbIndex);

	public native void setSoTimeout(int socket_No, int timeout, int tbindex);

	public native String getErrorMessage(int tbindex);

	public native int UdtCreatSocket(int tbIndex);

	public native int UdtBindUdp(int udt_socket_No, int udp_socket_No, int tbIndex);

	public native int UdtListen(int udt_socket_No, int tbIndex);

	public native int UdtAccept(int udt_listener_socket_No, String remoteIp, String remotePort, int tbIndex);

	public native int UdtRecv(int connnect_socket_No, byte[] data, int wantLen, int tbIndex);

	public native int UdtSend(int connnect_socket_No, byte[] data, int len, int tbIndex);

	public native int UdtConnect(int udt_socket_No, String peer_ip, String peer_port, int tbIndex);

	public native void UdtCloseSocket(int socket_No, int tbIndex);

}
