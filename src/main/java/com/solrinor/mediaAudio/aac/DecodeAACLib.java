/*
 * JNI bindings for the AAC decoder; the static block loads the native library when the class is
 * first initialized.
 */
package com.solrinor.mediaAudio.aac;

public class DecodeAACLib {

	public native int faadInit(byte[] frame0Bytes, int nSize);

	public native int faadDecode(byte[] frameBytes, int nLen, byte[] pcmBytes);
	
	public native int faadClose();
	
	static {
		System.loadLibrary("atop");
	}

}
