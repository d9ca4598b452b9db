/*
 * Queue contract: a lock object for waiting, raw-byte input, clearing and a readiness check.
 */
package com.solrinor.mediaVideo;

/**
 * 为视频音频的数据源，该抽象接口代表了一个数据队列
 */
public abstract interface FrameSource {

	public abstract Object getBuffer();
	public abstract boolean fillBuffer(byte[] data);
	public abstract void recycle();
	public abstract boolean isAvailable();

}
