/*
 * Turns a decoded video frame into a saved JPEG. It copies the frame into a mutable bitmap, draws
 * the optional watermark at the top right and the user name at the bottom left, and writes the
 * file under the user's screenshot folder. It then adds the file to the media store so the gallery
 * lists it. getSavePath only supplies a timestamp string, and saveScreenShot keeps just the digits
 * of the name it is given.
 */
package com.solrinor.capture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;

import com.solrinor.capture.video.Mp4Recorder;
import com.solrinor.log.LogUtil;
import com.solrinor.util.AppConfig;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 视频截图：加水印保存为jpg并加入相册
 */
public class ScreenShot {
	private static final String TAG = ScreenShot.class.getSimpleName();

	/**
	 * 截图文件名：当前时间
	 */
	public String getSavePath() {
		return Mp4Recorder.getTimestamp();
	}

	/**
	 * Saves frame as screenshotDir/userName/&lt;digits of name&gt;.jpg with the watermark and the
	 * user id drawn on it. Returns false when there is no frame or the file can't be written.
	 */
	public boolean saveScreenShot(String userName, Context context, Bitmap frame, String name,
			Bitmap watermark, ContentResolver resolver, int netChannel) {
		if (frame == null) {
			return false;
		}
		try {
			// Canvas needs a mutable bitmap, and MediaVideoRenderer.getFrameBitmap hands out an
			// immutable copy, so drawing straight onto frame would throw.
			Bitmap shot = frame.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(shot);
			if (watermark != null) {
				// The watermark's left edge is the width minus its own width minus 4. A 64-wide
				// mark on a 320-wide frame starts at x 252, leaving a 4 px margin at the top and
				// right.
				canvas.drawBitmap(watermark, shot.getWidth() - watermark.getWidth() - 4, 4, null);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			// Text is a twentieth of the frame height but never below 12. A 240-high frame gives
			// 12 and a 480-high frame gives 24.
			paint.setTextSize(Math.max(12, shot.getHeight() / 20));
			canvas.drawText(userName, 4, shot.getHeight() - 6, paint);

			File dir = new File(AppConfig.screenshotDir + userName);
			dir.mkdirs();
			String fileName = name.replaceAll("[^0-9]", "");
			File file = new File(dir, fileName + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			ContentValues values = new ContentValues(5);
			values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName + ".jpg");
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			// The DATA column points the media store at the file just written, by its absolute
			// path.
			values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			return true;
		} catch (Exception e) {
			LogUtil.error(TAG, "截图保存失败: " + e);
			return false;
		}
	}
}
