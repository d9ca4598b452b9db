/*
 * Sends UDP packets for NAT traversal over one UdtSocket. A packet is either written once, with
 * send failures only printed, or handed to a NatPunchWorker. The worker resends it until a reply
 * cancels its key or five sends are used up. The constructor creates that worker, which starts its
 * threads at once on the same socket. stop halts only the worker, while close also closes the
 * socket.
 */
package com.solrinor.network.udt;

import android.os.Handler;

import com.solrinor.log.LogUtil;

/**
 * NAT穿透
 */
public class NatPenetrator {

	private String TAG = NatPenetrator.class.getSimpleName();

	UdtSocket udtSocket = null;
	Handler handler;
	byte[] buffer = new byte[1500];

	NatPunchWorker worker; // 发送流程线程

	public NatPenetrator(Handler handler, UdtSocket udtServerSocket) {
		LogUtil.info(TAG, "初始化UDT_NatPenetrate!");
		this.udtSocket = udtServerSocket;
		this.handler = handler;
		this.worker = new NatPunchWorker(handler, udtServerSocket);
	}

	public void send(UdtPacket packet) {
		this.sendRouted(null, packet, false);
	}

	/**
	 * key names the worker's pending entry: enqueuing a key that is already pending replaces that
	 * entry and restarts its count of tries.
	 */
	public void sendRouted(String key, UdtPacket packet, boolean isLoopSend) {
		if (isLoopSend) {
			this.worker.enqueuePacket(key, packet);
		} else {
			try {
				this.udtSocket.sendPacket(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void close() {
		try {
			if (worker != null) {
				worker.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (udtSocket != null) {
			LogUtil.error(TAG, "UDPServer已关闭=======================================================");
			udtSocket.close();
		}
	}

	public void stop() {
		if (worker != null) {
			worker.stop();
		}
	}
}
