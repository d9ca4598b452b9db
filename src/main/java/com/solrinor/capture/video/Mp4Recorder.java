/*
 * Records video frames into an MP4 file through the native RECLibC and, if the recording is kept,
 * adds it to the MediaStore. Calls must come in order. startMp4File sets the shared static name,
 * temp name and path, then opens a .temp file, and writeVideoFrame appends frames. stopRecording
 * closes the file, then either deletes it or renames it to .mp4 and adds a gallery entry. Because
 * this state is static, a second start overwrites the first.
 */
package com.solrinor.capture.video;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.log.LogUtil;
import com.solrinor.util.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Mp4格式录制的相关API功能函数
 * 
 */
public class Mp4Recorder {
	private final static String TAG = Mp4Recorder.class.getSimpleName();
	/**
	 * Built once at class load; RECLibC's constructor only prints a library load failure, after
	 * which the native calls throw UnsatisfiedLinkError.
	 */
	static RECLibC nativeRecorder = new RECLibC();		// 视频相关的功能函数
	/**
	 * 400 × 1024 × 1024 = 419,430,400 bytes.
	 */
	public static final long MAX_FILE_SIZE = 419430400L; // 400MB
	private static List<String> pendingFiles = new ArrayList<String>();
	private static String mp4FilePath = null;
	private static String tempFileName = null;
	private static String recordName = null;

	/**
	 * 开始录制
	 */
	public static boolean startMp4File(String localPath,String name, int framsPerSecond, int VideoWidth,
			int VideoHeight, byte[] sps, byte[] pps, int spsLen, int ppsLen) {

		boolean checkSd = true;
		boolean successState = false;
		recordName = name;
        tempFileName = name+".temp";
		LogUtil.info(TAG, "系统log:准备创建Mp4File!！！！");
		if (checkSd) { // 检查sd card 是否可获取
			// The native writer targets localPath/name.temp, e.g. name rec gives rec.temp; a
			// failed mkdirs is not reported.
			mp4FilePath = localPath+"/"+tempFileName;
			File fileDir = new File(localPath);
			if (!fileDir.exists()) {
				try {
					fileDir.mkdirs(); // 没有则创建目录
				} catch (Exception e) { 
				}
			}
			// 创建一个临时文件
			successState = nativeRecorder.mp4Init(mp4FilePath, 0, framsPerSecond,
					VideoWidth, VideoHeight, sps, pps, spsLen, ppsLen);
		} else {
			LogUtil.debug(TAG, "请插入SD卡");
			mp4FilePath = null;
		}
		return successState;

	}

	/**
	 * 写入视频数据
	 */
	public static void writeVideoFrame(byte[] videoData,
			int strLen, int keyFrame) {

		nativeRecorder.mp4packVideo(videoData, strLen, keyFrame); // 写入FrameData
	}

	/**
	 * 停止录制
	 * @param isStopRecord true删除文件,false提交
	 */
	public static void stopRecording(Context con, boolean isStopRecord) {

		LogUtil.info(TAG, "关闭Mp4文件！！！");
		Log.i(TAG, "系统log:关闭Mp4文件！！！");
		if (nativeRecorder != null) {
			Log.i(TAG, "rec!=null");
			// The file is closed before its temp file is deleted or renamed.
			nativeRecorder.mp4close();

			if (isStopRecord) {
				deleteFile(mp4FilePath); // 删除临时文件
			} else {

				// The rename result is not checked, so the gallery entry is added either way.
				renameTempFile(tempFileName, mp4FilePath); // 将临时文件转为镜像文件

				insertIntoGallery(con, recordName);
			}
		}
	}

	/**
	 * 删除已经生成过的文件
	 */
	public static void deleteFile(String oldPath) {
		File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			oldFile.delete();
		}
	}

	/**
	 * 将录像的文件插入到相册中
	 * @param con
	 * @param photoName
	 */
	private static void insertIntoGallery(Context con, String photoName) {

		long dateTaken = System.currentTimeMillis();
		Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; // 视频URI
		// 视频的存储路径
		String filePath = AppConfig.screenshotDir + UserInfoBean.getInstance().getUid()
				+ "/" + photoName + ".mp4";

		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Video.VideoColumns.TITLE, photoName); 
		values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, photoName + ".mp4"); 
		values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken); 
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4"); 
		values.put(MediaStore.Video.VideoColumns.DATA, filePath); 
		// The row's path is rebuilt from AppConfig.screenshotDir, the user's uid and name.mp4, not
		// taken from mp4FilePath.
		con.getContentResolver().insert(VIDEO_URI, values); 

	}

	/**
	 * 将临时文件转换为镜像文件
	 * @param oldPhotoName
	 * @param oldPath
	 * @return
	 */
	private static File renameTempFile(String oldPhotoName, String oldPath) {
		if (oldPath == null || oldPath.equals(""))
			return null;
		try {
			File oldFile = new File(oldPath);
			String newPhotoName = oldPhotoName.replace(".temp", ".mp4"); // 将后缀由.temp改为.mp4
			// 生成文件到指定位置
			File newFile = new File(oldFile.getParent() + File.separator
					+ newPhotoName);
			if (oldFile.renameTo(newFile)) {
				LogUtil.info(TAG, "修改成功!");
			} else {
				LogUtil.info(TAG, "修改失败");
			}
			// Returned whether or not renameTo succeeded; null comes back only for an empty path
			// or an exception.
			return newFile;
		} catch (Exception ex) {}
		return null;
	}
	
	/**
	 * 获取当前时间
	 */
	public static String getTimestamp(){
		Time t = new  Time();
		t.setToNow();
		
		String year = t.year+"";
		// Time.month counts from zero, hence +1; each part is padded to two digits, so the result
		// is a 14-character yyyyMMddHHmmss string in local time.
		String month  = t.month+1<10? "0"+(t.month+1):(t.month+1)+"";
		String day = t.monthDay<10? "0"+t.monthDay:t.monthDay+"";
		
		String hour = t.hour<10? "0"+t.hour:t.hour+"";
		String minute = t.minute<10? "0"+t.minute:t.minute+"";
		String second = t.second<10? "0"+t.second:t.second+"";
		
		return year + month + day + hour+ minute + second;
	}
}
