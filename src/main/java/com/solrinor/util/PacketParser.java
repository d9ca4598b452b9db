/*
 * Decodes TCP stream packets into JSON objects and UDP datagrams into AudioPacket objects, using
 * little-endian helpers that mirror the writers in PacketHeader. A socket timeout inside readFully
 * yields a short count, which parseTcpPacket turns into SocketTimeoutException. parseUdpPacket
 * returns null on any decoding failure.
 */
package com.solrinor.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import com.solrinor.mediaAudio.AudioPacket;

public class PacketParser {
	private String tag = PacketParser.class.getSimpleName();

	public JSONObject parseTcpPacket(InputStream stream) throws IOException {
		JSONObject packetBody = null;
		byte test[] = new byte[16];
		byte messageType = 0;
		try {
			if (this.readFully(test, test.length, stream) < test.length) {
				throw new SocketTimeoutException("Header incomplete");
			}
			// 获取数据类型
			messageType = test[0];
			/*
			 * 包体长度
			 */
			int packetBodyLength = PacketParser.readInt(test, 4);
			System.out.println("包体长度=" + packetBodyLength);

			/*
			 * 读取包体，包头剔除，并转换成json
			 */
			if (packetBodyLength < 0) {
				throw new IOException("Invalid body length: " + packetBodyLength);
			}
			// readInt is signed, so a length with its top bit set arrives negative and is rejected
			// above. Bytes 2C 01 00 00 give 300, which is read in one chunk.
			byte bodyBuffer[] = this.readBody(packetBodyLength, stream);
			if (bodyBuffer.length < packetBodyLength) {
				throw new SocketTimeoutException("Body incomplete");
			}

			System.out.println("包体=" + new String(bodyBuffer));

			// A body that is not valid JSON is caught below and null is returned, while an
			// incomplete header or body throws instead.
			packetBody = new JSONObject(new String(bodyBuffer).trim());
		} catch (JSONException e) {

			e.printStackTrace();

		}

		return packetBody;
	}

	public AudioPacket parseUdpPacket(byte[] receiveData) {
		if (receiveData == null)
			return null;
		AudioPacket dataBean = null;
		try {
			byte[] pack = null;
			/**
			 * 获取该UDP包的包体长度
			 */
			int dataLength = readUnsignedShort(receiveData, PacketLayout.HeaderFieldOffsets.LENGTH_START);
			if (dataLength < 0) {
				Log.e(tag, "错误包的序列号====="
						+ PacketParser.readInt(receiveData, PacketLayout.HeaderFieldOffsets.SEQ_START));
				Log.e(tag, "错误包的时间戳====="
						+ PacketParser.readInt(receiveData, PacketLayout.HeaderFieldOffsets.TIME_START));
				throw new RuntimeException("错误包！！！！！！！");
			}
			dataBean = new AudioPacket();
			// The body length comes from bytes 1 and 2 (0 to 65535). If the datagram holds fewer
			// than 11 plus that many bytes, arraycopy throws and the catch returns null.
			pack = new byte[dataLength];
			System.arraycopy(receiveData,
					PacketLayout.HeaderFieldOffsets.BODY_START, pack, 0,
					pack.length);

			dataBean.setData(pack);
			int seq_number = PacketParser.readInt(receiveData, PacketLayout.HeaderFieldOffsets.SEQ_START);// sequenceNumber
			dataBean.setSequenceNumber(seq_number);
			int time_stamp = PacketParser.readInt(receiveData, PacketLayout.HeaderFieldOffsets.TIME_START);// time_stamp
			dataBean.setTimeStamp((long) time_stamp);
		} catch (Exception e) {
			return null;
		}
		return dataBean;
	}

	/**
	 * 从一个 byte[] 数组中按小端序还原一个 16-bit 无符号值
	 * 
	 * @param data
	 *            字节数组
	 * @param offset
	 *            起始索引
	 * @return 16-bit 值
	 */
	public static int readUnsignedShort(byte[] data, int offset) {
		// Uses the byte at offset+1 as the high byte, so 34 12 gives 0x1234, which is 4660; the
		// result is never negative.
		int n = 0;
		for (int i = 1; i >= 0; i--) {
			n <<= 8;
			n |= (data[offset + i] & 0xFF);
		}
		return n;
	}

	/**
	 * 从一个 byte[] 数组中还原一个整数值
	 * 
	 * @param data
	 *            字节数组
	 * @param offset
	 *            起始索引
	 * @return 32-bit 值
	 */
	public static int readInt(byte[] data, int offset) {

		// Reads from offset+3 down to offset, so 04 03 02 01 gives 0x01020304; a top byte of 0x80
		// or more gives a negative int.
		int n = 0;
		for (int i = 3; i >= 0; i--) {
			n <<= 8;
			n |= (data[offset + i] & 0xFF);
		}
		return n;
	}

	/**
	 * 把一个 32-bit int值编码并写入一个 byte[] 数组中
	 * 
	 * @param byteData
	 *            byte[] 数组
	 * @param n
	 *            32-bit 值
	 * @param offset
	 *            起始索引
	 */
	public static void writeInt(byte[] byteData, long n, int offset) {
		byteData[offset] = (byte) ((n) & 0xFF);
		byteData[offset + 1] = (byte) ((n >> 8) & 0xFF);
		byteData[offset + 2] = (byte) ((n >> 16) & 0xFF);
		byteData[offset + 3] = (byte) ((n >> 24) & 0xFF);
	}

	public static void writeShort(byte[] byteData, int n, int offset) {
		byteData[offset] = (byte) ((n) & 0xFF);
		byteData[offset + 1] = (byte) ((n >> 8) & 0xFF);
	}

	private byte[] readBody(final int length, InputStream is)
			throws IOException {
		byte[] chunk = new byte[8192];
		// Stops at the first short chunk, so the result may be shorter than length; parseTcpPacket
		// checks for that.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length,
				chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int wanted = Math.min(chunk.length, remaining);
			int n = this.readFully(chunk, wanted, is);
			out.write(chunk, 0, n);
			if (n < wanted) {
				break;
			}
			remaining -= n;
		}
		return out.toByteArray();
	}

	private int readFully(byte[] stores, final int length, InputStream is)
			throws IOException {
		int total = 0;
		try {
			while (total < length) {
				// A read timeout leaves the loop with the partial count, but end of stream throws
				// even after some bytes have been read.
				int result = is.read(stores, total, length - total);
				if (result < 0) {
					throw new IOException("End of stream");
				}
				total += result;
			}
		} catch (SocketTimeoutException e) {
			// 读取超时：返回已读取的字节数
		}
		return total;
	}
}
