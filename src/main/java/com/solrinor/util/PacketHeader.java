/*
 * Holds one process-wide set of header fields and writes them into TCP and UDP packet headers, low
 * byte first. initDefaults or getOrInit must run before getInstance, which otherwise throws.
 * buildTcpPacket produces the layout that PacketParser.parseTcpPacket reads back.
 */
package com.solrinor.util;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class PacketHeader {
	private String tag = this.getClass().getSimpleName();
	private static boolean initialized = false;
	private static PacketHeader instance;

	private PacketHeader() {
	}

	public static void initDefaults() {
		initialized = true;
		getInstance().setFlag("device");
		instance.setMessageType((byte) Integer
				.parseInt("00000010", 2));
		instance.setExtend("extend");

		instance.setSessionId("2342355443443");

	}

	public static PacketHeader getInstance() {
		if (instance == null) {
			if (!initialized) {
				throw new RuntimeException("header is not init!!!!");
			}
			instance = new PacketHeader();
		}
		return instance;
	}

	/**
	 * Unlike getInstance, this creates and fills the instance on first use instead of throwing.
	 */
	public static PacketHeader getOrInit(Object caller) {
		if (instance == null) {
			instance = new PacketHeader();
			if (!initialized) {
				initDefaults();
			}
		}
		return instance;
	}

	byte messageType = 0;
	/**
	 * Setters copy into these fixed buffers from index 0. Longer input throws
	 * ArrayIndexOutOfBoundsException, and shorter input leaves the later characters as they were;
	 * "device" leaves two zero characters.
	 */
	char[] flag = new char[8];
	char[] sessionId = new char[20];
	char[] extend = new char[20];

	/**
	 * 构建TCP包数据：16个字节的包头 + jsonlen个字节的包内容
	 */
	public byte[] buildTcpPacket(Map<String, String> map) {
		// 将包内容构建成json字符串
		String jsonStr = new JSONObject(map).toString();
		// 构建数据包
		byte[] stream = new byte[16 + jsonStr.getBytes().length];
		// messageType
		stream[0] = messageType;
		// 包体长度
		byte[] jsonLen = longToBytes(jsonStr.getBytes().length);
		Log.e(tag, "jsonLen==" + jsonStr.getBytes().length);
		// The header is 16 bytes: type at 0 and body length at bytes 4 to 7, with the rest zero. A
		// 9-byte JSON body gives a 25-byte packet with 09 00 00 00 at bytes 4 to 7.
		System.arraycopy(jsonLen, 0, stream, 4, 4);

		// 包内容
		System.arraycopy(jsonStr.getBytes(), 0, stream, 16,
				jsonStr.getBytes().length);
		Log.e(tag, "TCP包内容：" + new String(stream));
		return stream;

	}

	/**
	 * Builds a 32-byte header with the flag at bytes 0 to 7, the length at 8 to 11 and the session
	 * ID from 12. With ASCII characters, the 20-character session ID fills exactly bytes 12 to 31.
	 */
	public byte[] buildUdpHeader(int udp_length) {
		// 构建数据包
		byte[] stream = new byte[32];
		// flag
		System.arraycopy(new String(flag).getBytes(), 0, stream, 0,
				new String(flag).getBytes().length);
		longToBytes(udp_length);
		System.arraycopy(longToBytes(udp_length), 0, stream, 8, 4);
		System.arraycopy(new String(sessionId).getBytes(), 0, stream, 12,
				new String(sessionId).getBytes().length);
		System.out.println("flag=" + new String(flag) + ",sid="
				+ new String(sessionId));
		return stream;
	}

	/**
	 * Writes length and sequence number as two bytes each at offsets 16 and 18, and the
	 * timestamp's low 32 bits at 20 to 23. Values above 65535 keep only their low 16 bits.
	 */
	public boolean fillUdpHeader(byte[] headBytes, int udp_length,
			int Sequence_Number, long timeStamp) {
		System.arraycopy(shortToBytes(udp_length), 0, headBytes, 16, 2);
		System.arraycopy(shortToBytes(Sequence_Number), 0, headBytes, 18, 2);
		System.arraycopy(longToBytes(timeStamp), 0, headBytes, 20, 4);
		System.out.println("flag=" + new String(flag) + ",sid="
				+ new String(sessionId));
		return true;
	}

	/**
	 * 把一个 32-bit int值编码并写入一个 byte[] 数组中
	 * 
	 * @param desByte
	 *            byte[] 数组
	 * @param n
	 *            32-bit 值
	 * @param offset
	 *            起始索引
	 */
	public static void writeInt(byte[] desByte, long n, int offset) {
		desByte[offset + 0] = (byte) ((n) & 0xFF);
		desByte[offset + 1] = (byte) ((n >> 8) & 0xFF);
		desByte[offset + 2] = (byte) ((n >> 16) & 0xFF);
		desByte[offset + 3] = (byte) ((n >> 24) & 0xFF);
	}

	public static void writeShort(byte[] desByte, int n, int offset) {
		desByte[offset + 0] = (byte) ((n) & 0xFF);
		desByte[offset + 1] = (byte) ((n >> 8) & 0xFF);
	}

	/**
	 * Writes the low 32 bits low byte first; 0x01020304 gives 04 03 02 01, matching
	 * PacketParser.readInt.
	 */
	private static byte[] longToBytes(long n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	private static byte[] shortToBytes(int n) {
		byte[] b = new byte[2];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		return b;
	}

	public void setExtend(String extendStr) {
		System.arraycopy(extendStr.toCharArray(), 0, extend, 0,
				extendStr.toCharArray().length);
	}

	public void setFlag(String flagStr) {
		System.arraycopy(flagStr.toCharArray(), 0, flag, 0,
				flagStr.toCharArray().length);

	}

	public void setMessageType(byte flagStr) {
		messageType = flagStr;

	}

	public void setSessionId(String sidStr) {
		System.arraycopy(sidStr.toCharArray(), 0, sessionId, 0,
				sidStr.toCharArray().length);

	}

	/**
	 * Prefixes each byte with a comma and skips indexes from 1500 on; the bytes 0x0A and 0xFF give
	 * ",a,ff".
	 */
	public static String toHexString(byte[] buffer, int start, int end2) {
		String s = "";
		for (int i = start; i < end2; i++) {
			if (i < 1500)
				s += "," + Integer.toHexString(buffer[i] & 0xFF);
		}
		return s;
	}
}
