/*
 * Runs a send thread and a receive thread over one UdtSocket for NAT hole punching. Every 500 ms
 * the send thread walks a map of pending packets and sends each one up to five times before
 * dropping it. It waits on lock while the map is empty, and enqueuePacket wakes it. The receive
 * thread branches on a datagram's first byte. A type-11 packet from the punching server is
 * acknowledged and starts repeated type-10 sends to the address it reports. A type-10 packet from
 * the peer is answered and queues type-16 sends plus a handler message with the peer's observed
 * address. A type-9 packet cancels the pending entry keyed by umac plus type.
 */
package com.solrinor.network.udt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.control.ITHKStatus;
import com.solrinor.log.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * NAT打洞请求
 */
public class NatPunchWorker {

	private static String TAG = NatPunchWorker.class.getSimpleName();
	private static final int BUFFER_SIZE = 1500;
	byte[] recvBuffer = new byte[BUFFER_SIZE];
	private UdtSocket dataSocket; // 读取数据包ds
	/**
	 * Resend entries keyed by umac followed by the packet type, e.g. "A110". Guarded by lock.
	 */
	private Map<String, PendingPacket> pendingPackets = new HashMap<String, PendingPacket>();
	/**
	 * Scratch list of entries whose tries ran out; it is filled and emptied within one locked pass
	 * of the send thread.
	 */
	List<PendingPacket> sendQueue = new ArrayList<PendingPacket>();
	/**
	 * Checked at the top of both thread loops; stop sets it to false.
	 */
	private boolean running = true;
	/**
	 * Guards pendingPackets and sendQueue, and is the monitor the send thread waits on while
	 * nothing is pending.
	 */
	Object lock = new Object();
	/**
	 * Ensures startSendLoop creates its thread at most once.
	 */
	private boolean started = false;
	/**
	 * Set only after a type-11 packet carries a usable address; later type-11 packets are then
	 * skipped before any acknowledgement.
	 */
	private boolean gotPunchReply = false;
	Handler handler;

	public NatPunchWorker(Handler handler, UdtSocket uSocket) {
		LogUtil.info(TAG, "初始化UDP_SendAudio_util!");
		this.handler = handler;
		try {
			dataSocket = uSocket;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both threads start inside the constructor, so the worker is live as soon as it exists.
		startSendLoop();
		startReceiveThread();
	}

	Thread sendThread = null;

	/**
	 * 未收到服务器返回的协议进行重发，最多重发5次
	 */
	public void startSendLoop() {
		if (started) {
			return;
		}
		started = true;
		try {
			sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (running) {
							// This unlocked size check only chooses the branch; the map itself is
							// walked under lock.
							if (pendingPackets.size() > 0) {
								synchronized (lock) {
									for (PendingPacket packetBean : pendingPackets.values()) {
										UdtPacket packet = packetBean.packet;
										// sendTimes starts at 5, so an entry goes out five times,
										// 500 ms apart, and is queued for removal on the sixth
										// pass when the count reads 0.
										if (packetBean.sendTimes > 0) {
											try {
												dataSocket.sendPacket(packet);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// The count drops even when the send throws, so a
											// failing send still uses up a try.
											packetBean.sendTimes--;
											LogUtil.info(TAG,
													"循环队列发送数据了！！！flag===" + (packet.getData()[0] & 0xFF) + ",目标ip=" + packet.getDestIp() + ",目标port=" + packet.getDestPort() + ",packetBean.sendTimes==" + packetBean.sendTimes);
										} else {
											// Removal is deferred because removing from the map
											// inside this for-each loop would break the iteration.
											sendQueue.add(packetBean);
										}
									}
									if (sendQueue.size() > 0) {
										for (int i = 0; i < sendQueue.size(); i++) {
											pendingPackets.remove(sendQueue.get(i).key);
										}
										sendQueue.clear();
									}
								}
							} else {
								synchronized (lock) {
									// The check is repeated under lock so that an enqueue landing
									// after the unlocked check is not slept through; notify in
									// enqueuePacket ends the wait.
									if (pendingPackets.size() == 0) {
										lock.wait();
									}
								}
							}
							// Also runs after a wake-up, so a freshly enqueued packet goes out
							// about 500 ms later. An interrupt during wait or sleep reaches the
							// outer catch and ends the thread.
							Thread.sleep(500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			sendThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Thread receiveThread = null;

	public void startReceiveThread() {
		if (receiveThread != null) {
			LogUtil.info(TAG, "receive_thread 已经启动！");
		} else {
			receiveThread = new Thread() {

				UserInfoBean userInfo = UserInfoBean.getInstance();

				@Override
				public void run() {
					LogUtil.info(TAG, "UDPServer已启动=======================================================");
					UdtPacket dpIn = null;
					// Holds the address last reported by a type-11 packet across loop passes, for
					// comparison with where a type-10 packet actually came from.
					String aim_ip = "";
					int aim_port = 0;
					try {
						while (true) {
							if (isInterrupted() || !running) {
								break;
							}
							// A fresh buffer and packet are used each time because receivePacket
							// overwrites the packet's length with the bytes received, and that
							// length caps the next read.
							byte[] buffer = new byte[BUFFER_SIZE];
							dpIn = new UdtPacket(buffer, buffer.length);

							if (dataSocket != null) {
								LogUtil.info(TAG, "准备接受数据！");
								// A negative or oversized native result throws here, which ends
								// this thread through the outer catch.
								dataSocket.receivePacket(dpIn);
								int flag = buffer[0] & 0XFF;
								int dataLen = dpIn.getLength();
								byte[] data = new byte[dataLen];
								LogUtil.info(TAG, "flag==" + flag + ",源ip==" + dpIn.getSrcIp() + ",源port==" + dpIn.getSrcPort() + ",data=" + data.length);
								switch (flag) {
								// 收到应答，取消对应的重发
								case 9:
									// data holds only the received bytes, so decodeJson decrypts
									// exactly the body after the 16-byte header.
									System.arraycopy(buffer, 0, data, 0, dataLen);
									JSONObject jSONObject = PacketCodec.decodeJson(data, 16);
									if (jSONObject == null) {
										continue;
									}
									try {
										String umac = jSONObject.getString("umac");
										String type = jSONObject.getString("type");
										LogUtil.info(TAG, "收到应答Umac=" + umac + ",type===" + type);
										// This key matches the one enqueuePacket used, e.g. umac
										// "A1" with type "10" removes "A110".
										cancelPending(umac + type);
									} catch (Exception e) {
										LogUtil.error(TAG, e);
										e.printStackTrace();
									}
									break;
								// 收到客户端UDP网络穿透可以连接server了发送
								case 10:
									LogUtil.info(TAG, "收到客户端UDP网络穿透！现在通知客户端可以连接server了发送（16）");
									System.arraycopy(buffer, 0, data, 0, dataLen);
									jSONObject = PacketCodec.decodeJson(data, 16);
									if (jSONObject == null) {
										continue;
									}
									try {
										String umac = jSONObject.getString("umac");
										Map<String, String> ack_body = new HashMap<String, String>();
										ack_body.put("umac", umac);
										ack_body.put("sid", userInfo.getDevSid());
										ack_body.put("type", "10");
										// The type-9 reply carries type "10" in the body, the same
										// form that case 9 consumes to cancel pending entries.
										UdtPacket datagramPacket = new UdtPacket(PacketCodec.encodePacket(ack_body, 9), dpIn.getSrcIp(), dpIn.getSrcPort());
										dataSocket.sendPacket(datagramPacket);
										String aim2_ip = dpIn.getSrcIp();
										int aim2_port = dpIn.getSrcPort();

										// If the packet came from a different address than the
										// punching server reported, punches are resent to the
										// address actually seen. For example, a reported port of
										// 5000 with a packet arriving from 5003 means 5003 is
										// used. Before any type-11 packet, aim_ip is empty, so
										// this always fires.
										if (aim2_port != aim_port || !aim2_ip.equals(aim_ip)) {
											LogUtil.info(TAG, "端口号和打洞服务器返回的不一样，说明对面是对称路由，需要重新发送！");
											LogUtil.info(TAG, "aim2_port==" + aim2_port + ",aim2_ip==" + aim2_ip);
											LogUtil.info(TAG, "aim_port==" + aim_port + ",aim_ip==" + aim_ip);
											Map<String, String> body = new HashMap<String, String>();
											body.put("umac", umac);
											body.put("sid", userInfo.getDevSid());
											datagramPacket = new UdtPacket(PacketCodec.encodePacket(body, 10), dpIn.getSrcIp(), dpIn.getSrcPort());
											enqueuePacket(umac + "10", datagramPacket);
										}

										Map<String, String> serverOk_body = new HashMap<String, String>();
										serverOk_body.put("umac", umac);
										serverOk_body.put("sid", userInfo.getDevSid());
										datagramPacket = new UdtPacket(PacketCodec.encodePacket(serverOk_body, 16), dpIn.getSrcIp(), dpIn.getSrcPort());
										// umac + 16 concatenates to a string key such as "A116". A
										// type-9 reply with type "16" cancels it.
										enqueuePacket(umac + 16, datagramPacket);

										// 当最终UDP连接的时候然后再去关闭接受线程，防止和accept冲突了
										try {
											// This interrupts this very thread. The flag is only
											// checked at the top of the loop, so the handler
											// message below is still sent first.
											if (receiveThread != null) {
												receiveThread.interrupt();
											}
											LogUtil.info(TAG, "终止接受线程，防止和accept冲突了!!");
										} catch (Exception e) {

										}

										// Reports the peer's observed ip and port under keys
										// aim_ip and aim_port, with what set to
										// net_penetrate_start.
										Message msg = handler.obtainMessage();
										msg.what = ITHKStatus.net_penetrate_start;
										Bundle bundle = new Bundle();
										bundle.putString("aim_ip", aim2_ip);
										bundle.putInt("aim_port", aim2_port);
										msg.setData(bundle);
										handler.sendMessage(msg);
									} catch (Exception e) {
										LogUtil.error(TAG, e);
										e.printStackTrace();
									}
									break;
								// 收到和打洞服务器交互服务器返回包！！！
								case 11:
									LogUtil.info(TAG, "收到和打洞服务器交互服务器返回包！！！");
									if (gotPunchReply) {
										LogUtil.info(TAG, "已经收到打洞服务的返回信息了");
										break;
									}
									System.arraycopy(buffer, 0, data, 0, dataLen);
									LogUtil.info(TAG, "收到打洞服务器返回的数据==" + new String(data));
									jSONObject = PacketCodec.decodeJson(data, 16);
									if (jSONObject == null) {
										LogUtil.error(TAG, "jSONObject==null");
										break;
									}
									try {
										String umac = jSONObject.getString("umac");
										aim_ip = jSONObject.getString("ip");
										aim_port = jSONObject.getInt("port");

										LogUtil.info(TAG, "打洞服务器返回的ip---->" + aim_ip);
										LogUtil.info(TAG, "打洞服务器返回的port---->" + aim_port);
										LogUtil.info(TAG, "打洞服务器返回的UMAC---->" + umac);
										Map<String, String> ack_body = new HashMap<String, String>();
										ack_body.put("umac", umac);
										ack_body.put("sid", userInfo.getDevSid());
										ack_body.put("type", "11");
										// Every type-11 packet that decodes is acknowledged with
										// type 75, even one whose address is then rejected.
										UdtPacket datagramPacket = new UdtPacket(PacketCodec.encodePacket(ack_body, 75), dpIn.getSrcIp(), dpIn.getSrcPort());
										dataSocket.sendPacket(datagramPacket);

										// A rejected address leaves gotPunchReply false, so a
										// later type-11 packet is still handled.
										if (aim_ip == null || aim_port <= 0) {
											LogUtil.warn(TAG, "打洞服务器返回的aimIp为空或者aimPort小于等于0！");
											break;
										}
										gotPunchReply = true;
										Map<String, String> body = new HashMap<String, String>();
										body.put("umac", umac);
										body.put("sid", userInfo.getDevSid());
										// Punch packets go to the reported peer address, not back
										// to the server, and repeat until a type-9 reply with type
										// "10" cancels them.
										datagramPacket = new UdtPacket(PacketCodec.encodePacket(body, 10), aim_ip, aim_port);
										LogUtil.info(TAG, "发送nat穿透包！！！");
										enqueuePacket(umac + 10, datagramPacket);

									} catch (Exception e) {
										LogUtil.error(TAG, e);
										e.printStackTrace();
									}
									break;
									
								default:
									break;
								}
								
							} else {
								LogUtil.error(TAG, "ds==null或者ds.isClosed()---------------------------------------");
								Thread.sleep(10);
							}
						}
					} catch (Exception e) {
						System.out.println(TAG + "出错了！！");
						e.printStackTrace();
					} finally {
						try {
							if (receiveThread != null) {
								receiveThread.interrupt();
								receiveThread.stop();
							}
						} catch (Exception e2) {

						}
						LogUtil.error(TAG, "执行了finally=======================================================");
					}
				}
			};
			receiveThread.start();
		}
	}

	/**
	 * Clears running first so both loops end at their next check. The pending map is emptied
	 * before the send thread is stopped, so nothing more is resent. Exceptions here are ignored.
	 */
	public void stop() {
		running = false;
		try {
			if (receiveThread != null) {
				receiveThread.interrupt();
				receiveThread.stop();
			}
		} catch (Exception e) {

		}
		try {
			if (sendThread != null) {
				synchronized (lock) {
					pendingPackets.clear();
				}
				sendThread.interrupt();
				sendThread.stop();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Each call creates a new entry with five tries and replaces any entry under the same key.
	 * notify wakes the send thread if it is waiting on an empty map.
	 */
	public void enqueuePacket(String key, UdtPacket datagramPacket) {
		PendingPacket packetBean = new PendingPacket();
		packetBean.packet = datagramPacket;
		packetBean.sendTimes = 5;
		packetBean.key = key;
		synchronized (lock) {
			pendingPackets.put(key, packetBean);
			lock.notify();
		}
	}

	/**
	 * Removing a key that is not present has no effect, so late or repeated replies change
	 * nothing.
	 */
	public void cancelPending(String key) {
		synchronized (lock) {
			pendingPackets.remove(key);
		}
	}

	/**
	 * One resend entry: the key it is stored under, the ready-to-send packet, and the tries left.
	 */
	class PendingPacket {
		public String key = "";
		public UdtPacket packet;
		public int sendTimes;
	}
}
