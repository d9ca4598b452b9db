/*
 * Wraps the native video decoder and passes this instance's key as the last argument of every
 * native call. Init, decode, display and uninit for one instance therefore all use the same key.
 */
package com.solrinor.mediaVideo;

import com.solrinor.log.LogUtil;

public class VideoLib {
	private String tag = VideoLib.class.getSimpleName();

	/**
	 * The key ranges from 10000000 to 99999998, because the cast truncates Math.random() *
	 * 89999999 to at most 89999998.
	 */
	private int key = 10000000 + (int) (Math.random() * 89999999);
	
	public int getKey() {
		return key;
	}

	public VideoLib() {
		LogUtil.warn(tag, "key=" + key);
	}

	static {
		System.loadLibrary("vedio");
	}

	public int initDecoder(int width, int height) {
		return InitDecoder(width, height, key);
	}

	public int uninitDecoder() {
		return UninitDecoder(key);
	}

	public int displayYuv(byte[] out, byte[] yData, byte[] uData, byte[] vData) {
		return DisplayYUV(out, yData, uData, vData, key);

	}

	public int decodeNal(byte[] in, int insize, byte[] out) {
		return DecoderNal(in, insize, out, key);

	}

	public int decodeNalYuv(byte[] in, int insize, byte[] yOut, byte[] uOut,
			byte[] vOut) {
		return DecoderNalYUV(in, insize, yOut, uOut, vOut, key);
	}

	public native int InitDecoder(int width, int height, int key);

	public native int UninitDecoder(int key);

	public native int DisplayYUV(byte[] out, byte[] yData, byte[] uData,
			byte[] vData, int key);

	public native int DecoderNal(byte[] in, int nalLen, byte[] out, int key);

	public native int DecoderNalYUV(byte[] in, int insize, byte[] yOut,
			byte[] uOut, byte[] vOut, int key);

}
