package com.solrinor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

/**
 * SDK配置, 宿主应用可以直接修改这些字段
 */
public class AppConfig {

	/** 业务服务器地址, 必须以"/"结尾 **/
	public static String apiBaseUrl = "http://127.0.0.1:8090/";

	/** 设备图片服务器地址, 必须以"/"结尾 **/
	public static String serverUrl = "http://127.0.0.1:8090/";

	/** 设备预览图目录 (imageDir + sid + ".jpg") **/
	public static String imageDir = Environment.getExternalStorageDirectory().getPath() + "/solrinor/image/";

	/** 截图、录像、报警视频的根目录, 下面按uid分目录 **/
	public static String screenshotDir = Environment.getExternalStorageDirectory().getPath() + "/solrinor/screenshot/";

	/** socket读超时及会话空闲超时(毫秒), 须大于5秒的心跳周期 **/
	public static int networkTimeoutMs = 10000;

	/** 音频格式: 91为回放的AAC立体声, 其他为Speex单声道 **/
	public static int audioFormat = 0;

	/** 解码输出: true为YUV三个平面, false为每像素2字节(RGB565) **/
	public static boolean yuvOutput = false;

	/** 对讲时是否继续监听: false时按下对讲会暂停监听 **/
	public static boolean listenWhileTalking = false;

	/** 媒体连接是否用TCP: true为TCP, false为UDT **/
	public static volatile boolean useTcp = false;

	/** 媒体连接的目标IP **/
	public static volatile String targetIp = "";

	/** 媒体连接的目标端口 **/
	public static volatile int targetPort = 0;

	/** 当前连接方式(ServerInfoBean.dowhat): 1离线 2直连 3外网 4打洞 5转发 **/
	public static volatile int connectMode = 0;

	/**
	 * 当前连接的wifi名称, 不带引号; 没有连接wifi或取不到时返回""
	 */
	public static String getCurrentSsid(Context context) {
		try {
			// The application context keeps the WifiManager from holding an activity.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String ssid = info == null ? null : info.getSSID();
			// Android reports "<unknown ssid>" when the name can't be read, e.g. when not
			// connected.
			if (ssid == null || ssid.equals("<unknown ssid>")) {
				return "";
			}
			// API 17起SSID两边带有双引号
			if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			return ssid;
		} catch (Exception e) {
			// A missing permission or a null context also ends here.
			return "";
		}
	}
}
