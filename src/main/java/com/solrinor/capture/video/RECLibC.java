package com.solrinor.capture.video;

public class RECLibC {
	/**
	 * 构造器
	 */
	public RECLibC(){
		initilibrary();
	}
	
	/**
	 * 初始化本地库
	 */
	private void initilibrary(){
		loadNativeLibrary();
	}
	
	/**
	 * 加载本地库
	 */
	private void loadNativeLibrary() {
		// JNI环境
		try {
			//加载动态连接库
			System.loadLibrary("CameraShooting");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化MP4文件
	 * @param filePath			文件生成的位置
	 * @param mode				设置参数
	 * @param framsPerSecond 	初始化帧率
	 * @param VideoWidth		视频的宽度
	 * @param VideoHeight		视频的高度
	 * @param sps				sps信息
	 * @param pps				pps信息
	 * @param spsLen			sps的长度
	 * @param ppsLen			pps的长度
	 */
	public native boolean mp4Init(String filePath, int mode,
			int framsPerSecond, int VideoWidth, int VideoHeight, byte[] sps,
			byte[] pps, int spsLen, int ppsLen);

	/**
	 * 封装视频
	 * @param u8Buf			视频数据
	 * @param bufLen		视频数据的长度
	 * @param iFrame		是否是I帧
	 */
	public native void mp4packVideo(byte[] u8Buf, int bufLen, int iFrame);

	/**
	 * 关闭文件
	 */
	public native void mp4close();
}
