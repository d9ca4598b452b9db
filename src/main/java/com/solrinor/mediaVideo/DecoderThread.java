/*
 * Takes assembled frames from the shared FrameQueue, decodes each one through VideoLib into YUV
 * planes or a packed pixel buffer, and hands decoded frames to the shared PixelQueue for display.
 * run() waits on the queue's lock object until a frame is available and takes it under that lock,
 * then saves, records and decodes it outside the lock. close() clears the running flag and wakes
 * the wait. When the loop ends, by close or by any exception, release() stops the frame queue,
 * destroys the display queue and uninitializes the native decoder.
 */
package com.solrinor.mediaVideo;

import android.os.SystemClock;

import com.solrinor.camera.MediaActivity;
import com.solrinor.log.LogUtil;
import com.solrinor.util.AppConfig;
import com.solrinor.util.PacketParser;

import java.util.ArrayList;

/**
 * decode thread - decode 2 pixel cache
 */
public class DecoderThread extends Thread {

	private String tag = "DecoderThread";
	private boolean running = true;
	MediaActivity activity = null;
	FrameQueue frameQueue = null;
	private byte[] rgbBuffer;
	private byte[] yBuffer;
	private byte[] uBuffer;
	private byte[] vBuffer;
	PixelQueue displayQueue = null;
	private final int height;
	private final int width;

	PacketParser parser = null;
	VideoLib videoLib;

	public DecoderThread(MediaActivity mediaActivity,
			VideoLib videolib, int width , int height) {
		activity = mediaActivity;
		this.height = height;
		this.width = width;
		displayQueue = PixelQueue.getInstance();
		frameQueue = FrameQueue.getInstance();
		setPriority(MAX_PRIORITY);
		videoLib = videolib;
	}

	/**
	 * Keeps the most recent 100 durations: count grows to 100 and then stays there, while total
	 * drops each evicted entry. After 101 additions the average is the sum of the last 100 divided
	 * by 100, in whole milliseconds.
	 */
	private static class DurationAverager {

		public final static int maxSize = 100;

		private int count = 0;

		private int total = 0;

		ArrayList<Integer> durations = new ArrayList<Integer>();

		public void addDuration(int duration) {
			durations.add(duration);
			total += duration;
			if (durations.size() > maxSize) {
				total -= durations.remove(0);
			} else {
				count++;
			}
		}

		public int getAverage() {
			if (count == 0) {
				return 0;
			} else {
				return total / count;
			}
		}
	}

	@Override
	public void run() {
		LogUtil.info(tag, "解码线程已启动！");
		DecoderThread.DurationAverager averager = new DecoderThread.DurationAverager();
		VideoFrame vFrame = null;
		try {
			while (running) {
				synchronized (frameQueue.getBuffer()) {
					if (!frameQueue.isAvailable()) {
						frameQueue.getBuffer().wait();
						if(!running) return;
					}
					vFrame = frameQueue.nextFrame(true);
				}
				if (vFrame == null) {
					continue;
				}

				byte[] dataNal = vFrame.assemble();
				int decoderRet = 0;

				activity.saveData(dataNal);
				LogUtil.error(tag, "Vine" + vFrame.getTimestamp());

				if (activity.isRecordingVideo) {
					activity.writeMp4Data(vFrame);
				}

				long t = SystemClock.elapsedRealtime();
				// The buffers use 4:2:0 plane sizes, so 640x480 gives a 307200-byte Y plane and
				// 76800 bytes each for U and V. The arrays are allocated fresh for each frame, so
				// every enqueued frame keeps its own buffers.
				if (AppConfig.yuvOutput) {
					yBuffer = new byte[width * height];
					uBuffer = new byte[(int) (width * height * 0.25f)];
					vBuffer = new byte[(int) (width * height * 0.25f)];

					decoderRet = videoLib.decodeNalYuv(dataNal, dataNal.length,
							yBuffer, uBuffer, vBuffer);

					if (decoderRet > 0) {
						if (yBuffer == null) {
							throw new RuntimeException("底层解码报错了！！！！！！！！！");
						}

						vFrame.setYData(yBuffer);
						vFrame.setUData(uBuffer);
						vFrame.setVData(vBuffer);
						displayQueue.enqueue(vFrame);
					}
				} else {
					// Two bytes per pixel, so 640x480 needs 614400 bytes; the array is also
					// allocated fresh per frame.
					rgbBuffer = new byte[width * height * 2];
					decoderRet = videoLib.decodeNal(dataNal, dataNal.length,
							rgbBuffer);
					if (decoderRet > 0) {
						vFrame.setPixels(rgbBuffer);
						displayQueue.enqueue(vFrame);
					}
				}

				vFrame = null;
				dataNal = null;
				averager.addDuration((int) (SystemClock.elapsedRealtime() - t));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release();
		}
	}

	public void close() {
		running = false;
		// Wakes a run() that waits for frames, so it sees running == false and ends.
		synchronized (frameQueue.getBuffer()) {
			frameQueue.getBuffer().notifyAll();
		}
		LogUtil.warn(tag, "DecoderThread已关闭=======================================================");
	}

	/**
	 * Runs from run's finally once the loop ends. frameQueue.stop() also clears the FrameQueue
	 * singleton, so the next getInstance() builds a new queue.
	 */
	private void release() {
		running = false;
		frameQueue.stop();
		displayQueue.destroy();
		videoLib.uninitDecoder();
		LogUtil.warn(tag, "DecoderThread的uninit方法执行=======================================================");
	}

	/**
	 * Writes each byte as unpadded lowercase hex preceded by a comma, so {0x0A, 0xFF} gives
	 * ",a,ff" and an empty array gives an empty string.
	 */
	protected static String bytesToHex(byte[] buffer) {
		String retStr = "";
		for (int ix = 0; ix < buffer.length; ++ix) {
			retStr = retStr + "," + Integer.toHexString(buffer[ix] & 0xFF);
		}
		return retStr;
	}

}
