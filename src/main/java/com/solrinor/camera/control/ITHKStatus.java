/*
 * Integer codes passed to ITHKStatusListener.ithkStatus, and used by the bind managers as Handler
 * message what values. The managers map server status strings such as OK, WAIT and BINDED to the
 * kIS_ constants.
 */
package com.solrinor.camera.control;

public class ITHKStatus {

	/**
	 * Sent when the server request returns no reply or no status.
	 */
	public static final int kIS_Timeout = -1;
	public static final int kIS_OK = 0;
	public static final int kIS_Error = 1;
	
	public static final int kIS_ErrorCode = 2;
	/**
	 * Also the what value of the delayed message that makes the bind managers poll again.
	 */
	public static final int kIS_Wait = 3;
	public static final int kIS_Binded = 4;
	public static final int kIS_NoDev = 5;
	public static final int kIS_NoUsr = 6;
	public static final int kIS_OffLine = 7;
	public static final int kIS_OutMax = 8;
	public static final int kIS_Repeat = 9;
	public static final int kIS_NoPower = 10;
	public static final int kIS_NoSDCard = 11;
	public static final int kIS_NoList = 12;
	public static final int kIS_NoRel = 13;
	public static final int link_timeout_start_zz = 12;
	/**P2P链接网络超时*/
	public static final int link_timeout = 13;
	/**P2P链接转发完成,开启线程数据传输*/
	public static final int conn_tranS_success = 14;
	/**NSSB开启成功*/
	public static final int net_penetrate_success = 15;
	/**初始化RemoteConnect成功,连接摄像机成功 */
	public static final int MEDIA_CONNECT_CAMERA = 16;  
	
	/**
	 * Codes from 101 upward form a second group of values.
	 */
	public static final int LINK_TIMEOUT = 101;
	
	public static final int NET_PENETRATE_SUCCESS = 102;
	/**初始化音频对象*/
	public static final int INIT_MEIDA_AUDIO = 103;
	
	public static final int net_penetrate_start = 104;
	/**关闭失败弹框*/
	public static final int dismiss_failDia = 105;
	/**下载进度*/
	public static final int REQUEST_DOWN_PROGRESS = 106;
	/**下载成功*/
	public static final int REQUEST_DOWN_FINISH = 107;
	/**播放录音进度*/
	public static final int ITK_PLAYVOICE_PROGRESS = 108;
	/**检测没有视频*/
	public static final int kIS_NoVideo = 109;
	public static final int kIS_Dev_TimeOut = 110;
	
	/**
	 * Sent when a bind check replies NONSUPPORT.
	 */
	public static final int kIS_NonSupport = 111;
	
	
}
