/*
 * Holds one received audio body with the sequence number and timestamp read from its packet
 * header, as filled in by AudioPacketQueue.takePacket; toString reads data.length, so data must be
 * set before it is called.
 */
package com.solrinor.mediaAudio;

public class AudioPacket {
	private long timeStamp;// 时间戳
	private int sequenceNumber;// 序列号
	private byte[] data = null;// 音频数据

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public String toString() {
		return "timeStamp=" + timeStamp + ",sequenceNumber=" + sequenceNumber
				+ ",data.length=" + data.length;
	}
}
