/*
 * Wraps AudioLibC around one reused 1024-byte buffer. encode copies the native output for a PCM
 * frame into an array of exactly the returned size. decode copies the input into the buffer and
 * returns up to 160 decoded samples. Both return null when the native call yields nothing.
 */
package com.solrinor.mediaAudio;

import android.util.Log;

public class SpeexCodec {
	private String tag = getClass().getSimpleName();
	private AudioLibC audioLib = new AudioLibC();
	public static int maxInputSize = 1024;
	private byte[] encodedBuffer = new byte[maxInputSize];

	public SpeexCodec() {
		audioLib.init();
	}

	public byte[] encode(short[] original) {
		byte[] buf = null;
		int getSize = audioLib.encode(original, 0, encodedBuffer,
				original.length);
		if (getSize > 0) {
			buf = new byte[getSize];
			System.arraycopy(encodedBuffer, 0, buf, 0, getSize);
		}
		return buf;
	}

	/**
	 * 对编码的数据进行解码
	 * 
	 * @param original
	 *            编码的数据数组
	 * @return 解码后的数据，失败时为 null
	 */
	public short[] decode(byte[] original) {
		// Input longer than the 1024-byte shared buffer is refused with null instead of
		// overflowing the copy below.
		if (original.length > maxInputSize) {
			Log.e(tag, "音频数据太长了！");
			return null;
		}
		int decsize = 0;
		short[] buf = null;
		short[] decoded = new short[160];
		System.arraycopy(original, 0, encodedBuffer, 0, original.length);
		if ((decsize = audioLib.decode(encodedBuffer, decoded,
				decoded.length)) > 0) {
			buf = new short[decsize];
			System.arraycopy(decoded, 0, buf, 0, decsize);
		}
		return buf;
	}
}
