/*
 * Registers and unregisters this device for push notifications with the partner server, and
 * reports each outcome later through a listener. commitAPN and logoutAPN each start their own
 * worker thread. Each thread builds a signed form from the shared UserInfoBean and the Umeng
 * registration id, posts it to partnerCommitApn.do, and maps the reply status to an ITHKStatus
 * code. That code goes through the handler, tagged STATUS_IN or STATUS_OUT, to the thread that
 * built this object, which passes it to the matching listener, so set that listener before
 * starting the call. The remaining methods switch the Umeng PushAgent on or off directly.
 */
package com.solrinor.camera.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.log.LogUtil;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.AppConfig;
import com.solrinor.util.HmacSigner;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;

public class ITHKPushMessage {

	private static final String TAG = ITHKPushMessage.class.getSimpleName();
	private Context context = null;
	/**
	 * Values put in Message.what so the handler can tell a commitAPN result (STATUS_IN) from a
	 * logoutAPN result (STATUS_OUT).
	 */
	private final int STATUS_IN = 1; // 注册
	private final int STATUS_OUT = 2; // 注销

	private ITHKStatusListener commitApnStatusListener;
	private ITHKStatusListener logoutApnStatusListener;
	public ITHKPushMessage(Context context) {
		this.context = context;
		PushAgent.getInstance(context).onAppStart();
	}

	/**
	 * 禁用pushAgent
	 */
	public void PushAgentDisable() {
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.disable();
	}

	/**
	 * 判断pushAgent是否激活
	 * 
	 * @return 是否已激活
	 */
	public boolean PUshAgenIsEnabled() {
		PushAgent mPushAgent = PushAgent.getInstance(context);
		return mPushAgent.isEnabled();
	}

	/**
	 * 提交推送服务
	 */
	public void commitAPN() {
		// 设置15ｓ之内不重复提醒
		PushAgent.getInstance(context).setMuteDurationSeconds(15);
		// 设置消息不合并
		PushAgent.getInstance(context).setMergeNotificaiton(false);

		// The network work runs off the calling thread; the result reaches the caller only through
		// handler, never as a return value.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String pcode = UserInfoBean.getInstance().getPcode();
				// The server id joins the user id and pcode, e.g. uid 42 and pcode "A1" give
				// "42_A1"; the token is the signature of that exact string.
				String uid = UserInfoBean.getInstance().getUid() + "_" + pcode;
				String token = HmacSigner.sign("YOUR_SIGN_SECRET_KEY",
						uid);
				String device_token = UmengRegistrar
						.getRegistrationId(context);
				int count = 0;
				// 等待友盟注册完成，最多重试10次
				while ((device_token == null || device_token.equals(""))
						&& count < 10) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					device_token = UmengRegistrar.getRegistrationId(context);
					LogUtil.info(TAG, "UMENG:device_token-->" + device_token);
					count++;
				}
				// With no registration id the thread ends without sending any message, so the
				// listener is never called for this attempt.
				if (device_token == null || device_token.equals("")) {
					return;
				}

				Map<String, String> map = new HashMap<String, String>();
				// The extra "test" field is added only while the current Wi-Fi SSID equals that
				// network name.
				if (AppConfig.getCurrentSsid(context).equals("solrinor_Network")) {
					map.put("test", "android");
				}
				map.put("uid", uid);
				map.put("pcode", pcode);
				map.put("type", "key");
				map.put("action", "in");
				map.put("pid", device_token);
				map.put("client", "android");
				map.put("token", token);

				SolrinorJsonBean solrinorBean = PartnerApi.requestServer(context,
						"partnerCommitApn.do", map);
				// A null reply from requestServer is reported as kIS_Timeout.
				if (solrinorBean == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_IN;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}

				// The status is trimmed and compared ignoring case. A status other than these four
				// sends no message.
				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_IN;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					LogUtil.error(TAG, "提交APN错误");
					Message msg = handler.obtainMessage();
					msg.what = STATUS_IN;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("NOUSR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_IN;
					msg.arg1 = ITHKStatus.kIS_NoUsr;
					handler.sendMessage(msg);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_IN;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 注销推送服务
	 */
	public void logoutAPN() {
		// Unlike commitAPN, this reads the registration id once with no retry, does not set mute
		// or merge options, and omits the "type" field.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String pcode = UserInfoBean.getInstance().getPcode();
				String uid = UserInfoBean.getInstance().getUid() + "_" + pcode;
				String token = HmacSigner.sign("YOUR_SIGN_SECRET_KEY",
						uid);
				String device_token = UmengRegistrar
						.getRegistrationId(context);

				Map<String, String> map = new HashMap<String, String>();
				if (AppConfig.getCurrentSsid(context).equals("solrinor_Network")) {
					map.put("test", "android");
				}
				map.put("uid", uid);
				map.put("action", "out");
				map.put("pid", device_token);
				map.put("client", "android");
				map.put("pcode", pcode);
				map.put("token", token);
				SolrinorJsonBean solrinorBean = PartnerApi.requestServer(context,
						"partnerCommitApn.do", map);

				// A null reply is reported as kIS_Timeout under STATUS_OUT.
				if (solrinorBean == null) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_OUT;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}

				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_OUT;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_OUT;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("NOUSR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_OUT;
					msg.arg1 = ITHKStatus.kIS_NoUsr;
					handler.sendMessage(msg);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_OUT;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * @param commitApnStatusListener
	 *            the commitApnStatusListener to set
	 */
	public void setCommitApnStatusListener(
			ITHKStatusListener commitApnStatusListener) {
		this.commitApnStatusListener = commitApnStatusListener;
	}

	/**
	 * @param logoutApnStatusListener
	 *            the logoutApnStatusListener to set
	 */
	public void setLogoutApnStatusListener(
			ITHKStatusListener logoutApnStatusListener) {
		this.logoutApnStatusListener = logoutApnStatusListener;
	}

	/**
	 * A Handler created with no Looper argument is bound to the constructing thread's Looper, so
	 * listener callbacks run on that thread. Each branch calls its listener directly, so it must
	 * be set before its request finishes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STATUS_IN:
				commitApnStatusListener.ithkStatus(msg.arg1);
				break;
			case STATUS_OUT:
				logoutApnStatusListener.ithkStatus(msg.arg1);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 激活pushAgent，未激活时才调用enable
	 */
	public void PushAgentEnable() {
		PushAgent mPushAgent = PushAgent.getInstance(context);
		// enable is called only when the agent reports it is disabled, so repeated calls do
		// nothing extra.
		if (!mPushAgent.isEnabled()) {
			mPushAgent.enable();
		}
	}

}
