/*
 * Wraps the native speex calls. init loads the library and then calls open with compression 4; a
 * load failure is only printed, and encode or decode are meant to run after init.
 */
package com.solrinor.mediaAudio;

class AudioLibC {

	private static final int openMode = 4;

	public void init() {
		loadLibrary();
		open(openMode);
	}

	private void loadLibrary() {
		try {
			System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public native int open(int compression);

	public native int getFrameSize();

	public native int decode(byte[] encoded, short[] lin, int size);

	public native int encode(short[] lin, int offset, byte[] encoded, int size);

	public native void close();

}
