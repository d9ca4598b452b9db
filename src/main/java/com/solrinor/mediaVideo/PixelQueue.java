package com.solrinor.mediaVideo;

import java.util.LinkedList;

/**
 * 解码后的视频帧队列：解码线程放入，渲染线程取出
 */
public class PixelQueue {

	/**
	 * At most three frames wait. Older ones are dropped, so the picture stays close behind the
	 * decoder.
	 */
	private static final int MAX_SIZE = 3;
	private static PixelQueue instance;
	private final LinkedList<VideoFrame> frames = new LinkedList<VideoFrame>();
	private boolean destroyed = false;

	public static synchronized PixelQueue getInstance() {
		if (instance == null) {
			instance = new PixelQueue();
		}
		return instance;
	}

	/**
	 * Never blocks the decoder: when full, the oldest frame is dropped.
	 */
	public synchronized void enqueue(VideoFrame frame) {
		// After destroy nothing is queued again.
		if (destroyed) {
			return;
		}
		if (frames.size() >= MAX_SIZE) {
			frames.removeFirst();
		}
		frames.addLast(frame);
		notifyAll();
	}

	/**
	 * The oldest frame, or null after timeoutMs or once the queue is destroyed.
	 */
	public synchronized VideoFrame poll(long timeoutMs) {
		// There is one wait only: a timeout or early wake-up with an empty queue returns null, so
		// callers loop.
		if (frames.isEmpty() && !destroyed) {
			try {
				wait(timeoutMs);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return frames.isEmpty() ? null : frames.removeFirst();
	}

	public void destroy() {
		synchronized (this) {
			// Wakes waiting pollers, which then get null.
			destroyed = true;
			frames.clear();
			notifyAll();
		}
		// 晚结束的解码线程不能销毁下一次会话的队列
		synchronized (PixelQueue.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
