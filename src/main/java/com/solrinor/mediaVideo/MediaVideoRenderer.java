/*
 * Shows decoded RGB565 frames on screen. A background thread polls the shared PixelQueue and wraps
 * each frame's pixel bytes in a new bitmap of the fixed width and height. It stores that bitmap as
 * the class-wide lastFrame and asks FrameView to redraw, and FrameView stretches lastFrame over
 * its own bounds. lastFrame is only read or written under the class lock, so onDraw and
 * getFrameBitmap on the UI thread never see it swapped mid-use. The view joins the scroll
 * container in the constructor and leaves it in stopRendering. While paused, frames are still
 * taken off the queue but thrown away.
 */
package com.solrinor.mediaVideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrinor.camera.MediaActivity;
import com.solrinor.camera.R;
import com.solrinor.util.ResourceUtil;

import java.nio.ByteBuffer;

/**
 * 视频渲染：从PixelQueue取解码后的帧(RGB565)，画到CgyScrollView里的视图上
 */
public class MediaVideoRenderer {

	/** 最近一次画出的帧的时间戳(ms)，音频据此同步 */
	public static volatile long currentTimestamp = 0;
	/**
	 * Static, so getFrameBitmap can reach it without an instance and it outlives stopRendering.
	 */
	private static Bitmap lastFrame;

	private final MediaActivity activity;
	private final int width;
	private final int height;
	private final FrameView view;
	private final ViewGroup parent;
	private volatile boolean running = false;
	private volatile boolean paused = false;

	public MediaVideoRenderer(MediaActivity activity, int width, int height) {
		this.activity = activity;
		this.width = width;
		this.height = height;
		// Clears the previous session's time and frame so a new session never shows or syncs to
		// them.
		currentTimestamp = 0;
		synchronized (MediaVideoRenderer.class) {
			lastFrame = null;
		}
		view = new FrameView(activity);
		parent = (ViewGroup) activity.findViewById(ResourceUtil.getResourceId(
				activity.getApplication(), "id", "my_omnidirectionalScrollView"));
		parent.addView(view, new FrameLayout.LayoutParams(MediaActivity.Surface_width,
				MediaActivity.Surface_height));
	}

	public void startRendering() {
		running = true;
		new Thread("MediaVideoRenderer") {
			public void run() {
				PixelQueue queue = PixelQueue.getInstance();
				boolean first = true;
				while (running) {
					// The 100 ms timeout lets the loop see running go false even when no frames
					// arrive.
					VideoFrame frame = queue.poll(100);
					// Paused frames are still removed from the queue, so resuming shows live
					// frames rather than a backlog.
					if (frame == null || frame.getPixels() == null || paused) {
						continue;
					}
					// The pixel array must hold at least width × height × 2 bytes, or
					// copyPixelsFromBuffer throws. A 320×240 frame needs 153600 bytes.
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.getPixels()));
					synchronized (MediaVideoRenderer.class) {
						lastFrame = bitmap;
					}
					currentTimestamp = frame.getTimestamp();
					// postInvalidate is used because this is not the UI thread; onDraw then picks
					// up lastFrame.
					view.postInvalidate();
					if (first) {
						first = false;
						// Sent once per startRendering, on the first frame that is actually drawn.
						activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_START_RENDER);
					}
				}
			}
		}.start();
	}

	/**
	 * Ends the render loop and takes the view away; the last frame stays for getFrameBitmap.
	 */
	public void stopRendering() {
		running = false;
		// Posted to the view's thread because views may only be removed on the UI thread.
		view.post(new Runnable() {
			public void run() {
				parent.removeView(view);
			}
		});
	}

	public void pauseGL() {
		paused = true;
	}

	public void resumeGL() {
		paused = false;
	}

	public void refreshSurface() {
		view.post(new Runnable() {
			public void run() {
				view.setLayoutParams(new FrameLayout.LayoutParams(MediaActivity.Surface_width,
						MediaActivity.Surface_height));
			}
		});
	}

	/**
	 * 滚动画面，限制在画面范围内
	 */
	public void scrollContent(int x, int y) {
		// Scrolling is clamped to the overflow. An 800-wide view in a 320-wide parent gives maxX
		// 480, so scrollX 470 plus 30 stops at 480, and a negative total stops at 0.
		int maxX = Math.max(0, view.getWidth() - parent.getWidth());
		int maxY = Math.max(0, view.getHeight() - parent.getHeight());
		parent.scrollTo(Math.max(0, Math.min(maxX, parent.getScrollX() + x)),
				Math.max(0, Math.min(maxY, parent.getScrollY() + y)));
	}

	/**
	 * 最近一帧的拷贝，还没有画面时为null
	 */
	public static Bitmap getFrameBitmap() {
		synchronized (MediaVideoRenderer.class) {
			// Hands out an immutable copy so the caller keeps a stable picture while the render
			// thread replaces lastFrame.
			return lastFrame == null ? null : lastFrame.copy(Bitmap.Config.RGB_565, false);
		}
	}

	private static class FrameView extends View {
		private final Rect dst = new Rect();

		FrameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (MediaVideoRenderer.class) {
				if (lastFrame != null) {
					// The destination rectangle is reset on every draw because refreshSurface can
					// change the view's size.
					dst.set(0, 0, getWidth(), getHeight());
					canvas.drawBitmap(lastFrame, null, dst, null);
				}
			}
		}
	}
}
