package com.solrinor.camera.control;

/**
 * 获取报警视频中的下载进度与结果的接口
 */
public interface ITHKDownloadStatusListener {

	/**
	 * 下载视频的状态
	 * 
	 * @param status
	 *            0 ： 获取服务器地址成功 -1 及其他错误码 : 获取服务器地址失败 106、107 : 下载过程中的状态
	 * @param alarmId
	 *            获取下载的报警ID
	 * @param percent
	 *            状态为 106、107 时附带的数值
	 */
	public void ithkDownloadStatus(int status, String alarmId, int percent);

}
