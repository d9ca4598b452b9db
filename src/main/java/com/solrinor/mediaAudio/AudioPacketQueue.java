/*
 * Buffers raw received audio packets in a bounded queue and turns them into AudioPacket objects on
 * demand. fillBuffer adds a whole packet and notifies the lock returned by getBuffer. The playback
 * thread waits on that lock while isAvailable is false, then calls takePacket, which reads the
 * header fields and copies out the body. One lazily created instance is shared through
 * getInstance, and release drops it so the next call starts a fresh queue.
 */
package com.solrinor.mediaAudio;

import android.util.Log;

import com.solrinor.mediaVideo.FrameSource;
import com.solrinor.util.PacketLayout;
import com.solrinor.util.PacketParser;

import java.util.concurrent.ArrayBlockingQueue;

public class AudioPacketQueue implements FrameSource{
	private String tag = getClass().getSimpleName();
	private ArrayBlockingQueue<byte[]> queue = null; // 存储声音数据的队列

	@Override
	public Object getBuffer() {
		return lock;
	}
	
	private final Object lock = new Object();

	private AudioPacketQueue() {
		// With a capacity of 90, add throws IllegalStateException once 90 packets are waiting;
		// fillBuffer catches it and logs it, so the new packet is dropped.
		queue = new ArrayBlockingQueue<byte[]>(90);
	}

	private static AudioPacketQueue instance;

	public static AudioPacketQueue getInstance() {
		if (instance == null)
			instance = new AudioPacketQueue();
		return instance;
	}

	@Override
	public void recycle() {
		if (queue != null) {
			queue.clear();
		}
	}

	/**
	 * Drops the singleton so the next getInstance builds a new queue; anyone still holding this
	 * one keeps the cleared old queue. A late release of an older queue leaves the queue of a newer
	 * session alone.
	 */
	public void release() {
		if (instance == this) {
			instance = null;
		}
		if (queue != null) {
			queue.clear();
		}
	}

	@Override
	public boolean isAvailable() {
		return !queue.isEmpty();
	}

	public AudioPacket takePacket() {
		byte[] udpData = queue.poll();
		if (udpData == null) {
			return null;
		}
		try {

			byte[] data = null;
			// 包头：长度在偏移1，序列号在偏移3，时间戳在偏移7，数据从偏移11开始
			int len = PacketParser.readUnsignedShort(udpData, PacketLayout.HeaderFieldOffsets.LENGTH_START);
			if(len<0){
				Log.e(tag, "错误包的序列号====="+PacketParser.readInt(udpData, PacketLayout.HeaderFieldOffsets.SEQ_START));
				Log.e(tag, "错误包的时间戳====="+PacketParser.readInt(udpData, PacketLayout.HeaderFieldOffsets.TIME_START));
				throw new RuntimeException("错误包！！！！！！！！");
			}
			AudioPacket dataBean = new AudioPacket();
			// For example, a length field of 200 copies raw bytes 11 through 210 into the body. A
			// length longer than the packet makes arraycopy throw, which the catch below turns
			// into a null return.
			data = new byte[len];
			System.arraycopy(udpData, PacketLayout.HeaderFieldOffsets.BODY_START, data, 0, data.length);
			dataBean.setData(data);
			dataBean.setSequenceNumber(PacketParser.readInt(udpData, PacketLayout.HeaderFieldOffsets.SEQ_START));
			dataBean.setTimeStamp(PacketParser.readInt(udpData, PacketLayout.HeaderFieldOffsets.TIME_START));
			return dataBean;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean fillBuffer(byte[] data) {
		try {
			if (queue != null) {
				queue.add(data);
				lock.notify();
			}
		} catch (IllegalStateException e) {
			Log.e(tag, tag + "队列满了！！！！");
		}
		// Returns true even when the packet was dropped because the queue was full.
		return true;
	}
}
