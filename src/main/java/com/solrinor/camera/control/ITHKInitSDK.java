/*
 * Records the user ID, partner code and a Wi-Fi derived identifier in the UserInfoBean singleton,
 * then sends a signed partnerInit.do request on a background thread and maps the reply to an
 * ITHKStatus code. The code reaches the listener through a Handler made when the instance is
 * constructed, so ithkStatus runs on that thread's Looper. The listener field is static, so the
 * last listener set on any instance gets every result, and it must be set before
 * initSDKWithUsername is called.
 */
package com.solrinor.camera.control;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.HmacSigner;

import java.util.HashMap;
import java.util.Map;

/**
 * 初始化SDK，外部必须调用此类，才能够调用消息报警相关接口
 * 
 */
public class ITHKInitSDK {

	private static final String TAG = ITHKInitSDK.class.getSimpleName();

	private Context context;

	public ITHKInitSDK(Context context) {
		this.context = context;
	}

	private static String pCode;

	/**
	 * 初始化SDK 请在获取报警列表之前调用，否则请求服务器失败
	 * 
	 * @param uid
	 *            用户名
	 * @param pcode
	 *            合作方标识
	 */
	public void initSDKWithUsername(final String uid, final String pcode) {
		// These values are set synchronously, before the worker thread starts, so they are already
		// stored when this method returns.
		UserInfoBean.getInstance().setUid(uid);

		UserInfoBean.getInstance().setPcode(pcode);

		UserInfoBean.getInstance()
				.setMacAddress(ITHKInitSDK.getLocalMacAddress(context));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// For example, uid "u1" with pcode "P1" gives "u1_P1", and the token signs
				// "u1_P1P1", which is that value followed by pcode again.
				String pUid = uid + "_" + pcode;

				String token = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", pUid
						+ pcode);

				Map<String, String> map = new HashMap<String, String>();

				map.put("uid", pUid);

				map.put("pcode", pcode);

				map.put("token", token);

				// 发送合作方初始化接口
				SolrinorJsonBean solrinorBean = PartnerApi.requestServer(
						ITHKInitSDK.this.context, "partnerInit.do", map);

				// A null reply means the request failed, and it is reported as a timeout.
				if (solrinorBean == null) {
					handler.sendEmptyMessage(ITHKStatus.kIS_Timeout);
					return;
				}

				// 初始化SDK成功
				if (solrinorBean.getStatus().trim().equalsIgnoreCase("OK")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_OK);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_ErrorCode);
				} else {
					handler.sendEmptyMessage(ITHKStatus.kIS_Error);
				}

			}
		}).start();
	}

	private static ITHKStatusListener ithkStatusListener;

	public void setITHKInitSDKListener(ITHKStatusListener ithkStatusListener) {
		ITHKInitSDK.ithkStatusListener = ithkStatusListener;
	}

	/**
	 * Without an explicit Looper this Handler binds to the constructing thread, which must already
	 * have a Looper.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			Log.i(TAG, "初始化SDK成功，返回结果-1");

			ithkStatusListener.ithkStatus(msg.what);

			Log.i(TAG, "初始化SDK成功，返回结果-2");

		};

	};

	/**
	 * Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". Without a connection
	 * info or MAC, the result is a random number from 10000 to 109998, because Math.random()*99999
	 * truncates to 0..99998.
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info != null && info.getMacAddress() != null) {
			return info.getMacAddress().replace(":", "");
		} else {
			return (10000 + (int) (Math.random() * 99999)) + "";
		}
	}

}
