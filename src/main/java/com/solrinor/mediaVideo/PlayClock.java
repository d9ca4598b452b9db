/*
 * Holds one lazily created PlayClock, which getInstance makes on first request.
 */
package com.solrinor.mediaVideo;

/**
 * 音视频共用的播放时钟
 */
public class PlayClock {

	private static PlayClock instance;

	public static synchronized PlayClock getInstance() {
		if (instance == null) {
			instance = new PlayClock();
		}
		return instance;
	}
}
