/*
 * Time ruler: startTime and endTime span the full width, a blue line marks the current time, and
 * touches map x positions to times. While the user drags, isChangeFromInSide is true, so outside
 * calls to setCalendar cannot move the indicator. The listener hears values on down and move, and
 * the final time on release or cancel. Touches have no effect until both ends are set.
 */
package com.solrinor.camera.baseView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 回放时间刻度尺：起止时间铺满宽度，竖线标出当前时间，拖动选择时间
 */
public class ScalePanel extends View {

	public interface ValueChangeListener {
		/** 拖动中，value为离起点的秒数 */
		void onValueChange(float value, Calendar mCalendar);

		/** 拖动结束 */
		void onValueChangeEnd(Calendar mCalendar);
	}

	/** 拖动期间为true：时间的改变来自控件内部 */
	public boolean isChangeFromInSide = false;
	private ValueChangeListener listener;
	private Calendar startTime;
	private Calendar endTime;
	private Calendar current;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

	public ScalePanel(Context context) {
		this(context, null);
	}

	public ScalePanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScalePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextSize(24);
	}

	public void setValueChangeListener(ValueChangeListener l) {
		listener = l;
	}

	public void setStartTime(Calendar c) {
		// The ends are stored as clones, so later changes to the caller's Calendar do not move the
		// ruler.
		startTime = (Calendar) c.clone();
		invalidate();
	}

	public void setEndTime(Calendar c) {
		endTime = (Calendar) c.clone();
		invalidate();
	}

	/**
	 * Moves the indicator without telling the listener; ignored while the user drags.
	 */
	public void setCalendar(Calendar c) {
		if (isChangeFromInSide) {
			return;
		}
		// Times outside the range snap to the nearest end. Start and end must already be set,
		// since clamp reads both.
		current = clamp(c.getTimeInMillis());
		invalidate();
	}

	/**
	 * This is the span in milliseconds, at least 1000, so touch and draw never divide by zero when
	 * end equals or precedes start.
	 */
	private long range() {
		return Math.max(1000, endTime.getTimeInMillis() - startTime.getTimeInMillis());
	}

	private Calendar clamp(long millis) {
		Calendar c = (Calendar) startTime.clone();
		// For example, with start 10:00:00 and end 10:10:00, an input of 10:12:00 returns
		// 10:10:00.
		c.setTimeInMillis(Math.max(startTime.getTimeInMillis(), Math.min(endTime.getTimeInMillis(), millis)));
		return c;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || startTime == null || endTime == null || getWidth() == 0) {
			return false;
		}
		// For example, with width 500, a touch at x 250 on a 600000 ms range gives start plus
		// 300000 ms, so value becomes 300.0 seconds.
		long millis = startTime.getTimeInMillis() + (long) (range() * (event.getX() / getWidth()));
		current = clamp(millis);
		float value = (current.getTimeInMillis() - startTime.getTimeInMillis()) / 1000f;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			isChangeFromInSide = true;
			if (listener != null) {
				listener.onValueChange(value, (Calendar) current.clone());
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (listener != null) {
				listener.onValueChangeEnd((Calendar) current.clone());
			}
			// The flag is cleared only after the end callback, so setCalendar calls made inside
			// that callback are still ignored.
			isChangeFromInSide = false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawColor(Color.rgb(40, 40, 40));
		paint.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
		canvas.drawLine(0, h / 2f, w, h / 2f, paint);
		// Eleven ticks are drawn, at every tenth of the width from 0% to 100%.
		for (int i = 0; i <= 10; i++) {
			float x = w * i / 10f;
			canvas.drawLine(x, h / 2f - 8, x, h / 2f + 8, paint);
		}
		if (startTime == null || endTime == null) {
			return;
		}
		canvas.drawText(format.format(startTime.getTime()), 4, h - 6, paint);
		String end = format.format(endTime.getTime());
		// The end time is right-aligned with a 4-pixel margin.
		canvas.drawText(end, w - paint.measureText(end) - 4, h - 6, paint);
		if (current != null) {
			// The indicator's x is the current offset as a fraction of range. The stroke width is
			// reset to 0 afterwards so the next draw's lines stay thin.
			float x = w * (current.getTimeInMillis() - startTime.getTimeInMillis()) / (float) range();
			paint.setColor(Color.rgb(0, 150, 255));
			paint.setStrokeWidth(4);
			canvas.drawLine(x, 0, x, h, paint);
			paint.setStrokeWidth(0);
		}
	}
}
