/*
 * Frame layout that turns touches into handler messages for the hosting MediaActivity: a single
 * tap posts ITK_MEDIA_SHOW_CONTROL_BAR, and a drag posts ITK_MEDIA_SEND_SCROLL with the scroll
 * distances. Messages go through the activity's main-looper handler, so the activity decides what
 * each one does.
 */
package com.solrinor.camera.baseView;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.solrinor.camera.MediaActivity;
import com.solrinor.camera.R;

/**
 * 可上下左右滚动的视频容器：单击显示/隐藏控制条，拖动滚动画面
 */
public class CgyScrollView extends FrameLayout {

	private GestureDetector detector;

	public CgyScrollView(Context context) {
		this(context, null);
	}

	public CgyScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CgyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				send(R.id.ITK_MEDIA_SHOW_CONTROL_BAR, 0, 0);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Distances are truncated to ints, so a move of less than one pixel sends 0.
				send(R.id.ITK_MEDIA_SEND_SCROLL, (int) distanceX, (int) distanceY);
				return true;
			}
		});
	}

	private void send(int what, int arg1, int arg2) {
		// Nothing is posted when the view sits in any other kind of context.
		if (getContext() instanceof MediaActivity) {
			Message msg = Message.obtain(((MediaActivity) getContext()).getHandler(), what, arg1, arg2);
			msg.sendToTarget();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
