/*
 * Package-level audio constants: lead, trail and separator tone frequencies, the output sample
 * rate and the peak sample amplitude.
 */
package com.solrinor.voice;

/**
 * Audio declarations
 */
public class AudioConstants {
    static final int codeA = 17;
    static final int codeB = 18;
    static final int codeC = 20;
	static final int leadTone = 6400;
	static final int trailTone = 6600;
	static final int separatorTone = 7000;

    /**
     * Output sample rate in Hz.
     */
    static final int sampleRate = 22050;
    static final int bufferSize = 256;

    static final float scaleFactor = 2.0f;
    static final float offsetBase = 10.0f;

    /**
     * Equals Short.MAX_VALUE, so a scaled sine sample fits a signed 16-bit PCM value.
     */
    static final int maxAmplitude = 32767;
}
