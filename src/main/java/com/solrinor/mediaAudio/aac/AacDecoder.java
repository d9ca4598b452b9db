/*
 * Wraps the native AAC decoder: the first call to decode only initializes it with that input and
 * returns -1, and every later call decodes into out and returns the PCM length.
 */
package com.solrinor.mediaAudio.aac;

import android.util.Log;

public class AacDecoder {
	private String tag = AacDecoder.class.getSimpleName();
	DecodeAACLib decoder;
	private boolean initialized = false;

	public AacDecoder() {
		decoder = new DecodeAACLib();
	}

	public int decode(byte[] in, int inSize, byte[] out) {
		if (!initialized) {
			decoder.faadInit(in, inSize);
			initialized = true;
			Log.i(tag, "faad initial succ!!!");
			return -1;
		}
		int pcmLen = decoder.faadDecode(in, inSize, out);
		Log.i(tag, "faad decode succ! Return the pcmData of length is :" + pcmLen);
		return pcmLen;
	}

	public void close() {
		if(decoder != null){
			decoder.faadClose();	
		}
	}

}
