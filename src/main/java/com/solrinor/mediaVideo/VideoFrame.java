package com.solrinor.mediaVideo;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * 一帧视频：由同一帧序号的VideoPacket拼成，解码后带像素数据
 */
public class VideoFrame {

	/**
	 * -1 until the first packet sets it.
	 */
	private int frameIndex = -1;
	private boolean iFrame;
	private int packageSize;
	private long timestamp;
	// 按子包序号排好序的子包
	private final TreeMap<Integer, VideoPacket> packets = new TreeMap<Integer, VideoPacket>();
	private byte[] data;// 拼好的帧数据，只拼一次

	private byte[] yData;
	private byte[] uData;
	private byte[] vData;
	private byte[] pixels;// 2字节一个像素(RGB565)

	/**
	 * 0: the packet joined this frame (or this frame was empty and adopted it); above 0: it
	 * belongs to a later frame; below 0: to an earlier one. Only a 0 result changes the frame.
	 */
	public int addPacket(VideoPacket p, int frameIndex) {
		// The first packet fixes the index, key-frame flag, sub packet count and timestamp. Later
		// packets' values are not checked.
		if (packets.isEmpty()) {
			this.frameIndex = frameIndex;
			iFrame = p.isKeyFrame();
			packageSize = p.getPackageSize();
			timestamp = p.getTimeStamp();
		} else if (frameIndex != this.frameIndex) {
			// E.g. this frame is 7 and the packet is for 8: returns 1.
			return frameIndex > this.frameIndex ? 1 : -1;
		}
		// A repeated sub index keeps the first copy and leaves the cached data in place.
		if (!packets.containsKey(p.getSubIndex())) {
			packets.put(p.getSubIndex(), p);
			data = null;
		}
		return 0;
	}

	public boolean isComplete() {
		if (packets.isEmpty()) {
			return false;
		}
		// 每个子包0…packageSize-1都到了；子包数为0的按一个包算
		int size = Math.max(packageSize, 1);
		// At least size distinct keys running from 0 to size-1 means exactly 0…size-1. For 4, the
		// keys are 0,1,2,3.
		return packets.size() >= size && packets.firstKey() == 0 && packets.lastKey() == size - 1;
	}

	public boolean isIFrame() {
		return iFrame;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int getPackageSize() {
		return packageSize;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sub indexes in ascending order, e.g. "0,1,3" when 2 is missing.
	 */
	public String describePackets() {
		StringBuilder sb = new StringBuilder();
		for (Integer sub : packets.keySet()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(sub);
		}
		return sb.toString();
	}

	/**
	 * The payloads joined in sub index order, which is the Annex-B frame the device sent.
	 */
	public byte[] assemble() {
		// Rebuilt only after a new sub packet arrives. Missing sub packets are simply left out.
		if (data == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (VideoPacket p : packets.values()) {
				byte[] payload = p.getPayload();
				out.write(payload, 0, payload.length);
			}
			data = out.toByteArray();
		}
		return data;
	}

	public byte[] getYData() {
		return yData;
	}

	public void setYData(byte[] yData) {
		this.yData = yData;
	}

	public byte[] getUData() {
		return uData;
	}

	public void setUData(byte[] uData) {
		this.uData = uData;
	}

	public byte[] getVData() {
		return vData;
	}

	public void setVData(byte[] vData) {
		this.vData = vData;
	}

	public byte[] getPixels() {
		return pixels;
	}

	public void setPixels(byte[] pixels) {
		this.pixels = pixels;
	}
}
