/*
 * Sound-wave version of camera binding. It turns Wi-Fi credentials into audio with ToneSender and
 * polls partnerCheckBindVoice.do for the result. playSoundWaveWithSSID sends the SSID, password,
 * this instance's random 6-character code and type "1", separated by the character with value 1.
 * playSoundWaveToNetMode sends only the character with value 2. Polling works like the QR manager,
 * with its own running flag, handler and listener, and a WAIT reply schedules the next poll after
 * 5 s.
 */
package com.solrinor.camera.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.HmacSigner;
import com.solrinor.net.RandomKeyGen;
import com.solrinor.voice.ToneSender;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 声波机制
 * 
 * 
 */
public class ITHKSWBindManager {

	private String code;
	private String nickName;
	private static UserInfoBean infoBean = UserInfoBean.getInstance();
	private Context context;

	public ITHKSWBindManager(Context context) {
		this.context = context;
		// Instance field, unlike the QR manager's static code; the audio payload and the poll
		// request both send it.
		code = RandomKeyGen.randomString(6);
		this.nickName = "SOLRINOR";
	}

	private String getUserinfo(String wifiName, String wifiPass, String code,
			String type) {
		char cInput = 1;
		// E.g. "Home", "pw", "abc123", "1" give "Home", char 1, "pw", char 1, "abc123" then "1".
		// The code and type are joined with no separator.
		return wifiName + cInput + wifiPass + cInput + code + type;
	}

	private ToneSender outAudio;

	public void playSoundWaveWithSSID(String wifiName, String wifiPass,
			Handler handler) {
		String type = "1";
		String strInput = getUserinfo(wifiName, wifiPass, code, type);
		// The caller's handler goes to ToneSender, and each call replaces outAudio, so stop refers
		// only to the most recent sender.
		outAudio = new ToneSender(strInput, handler);
		outAudio.start();
	}

	public void playSoundWaveToNetMode(Handler handler) {
		String strInput = getUserinfo();
		outAudio = new ToneSender(strInput, handler);
		outAudio.start();
	}

	private String getUserinfo() {
		char cInput = 2;
		// Returns a one-character string whose character has value 2.
		return cInput + "";
	}

	public void stopSoundWaveWithSSID() {
		if (outAudio != null){
			// Releases the sender and then interrupts it, each step guarded against a sender that
			// was never started.
			outAudio.release();	
		}
		if (outAudio != null){
			outAudio.interrupt();
		}
	}

	private Thread startSWCheckThread;
	private boolean isVoiceCheckRuning = false;

	/**
	 * 声波机制轮询
	 */
	public void startSWCheckBindStartStatus() {
		// Prevents overlapping polls; the flag is cleared by the handler, by stop, or by an
		// unknown status.
		if (isVoiceCheckRuning) {
			return;
		} else {
			isVoiceCheckRuning = true;
		}
		startSWCheckThread = new Thread(new Runnable() {

			@Override
			public void run() {
				String pcode = UserInfoBean.getInstance().getPcode();
				UserInfoBean.getInstance().getMacAddress();
				String uid = UserInfoBean.getInstance().getUid() + "_" + pcode;
				String token = HmacSigner.sign("YOUR_SIGN_SECRET_KEY",
						uid);
				TimeZone zone = TimeZone.getDefault();
				String timeZoneId = zone.getID();
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("code", code);
				map.put("pcode", pcode);
				map.put("name", nickName);
				map.put("timezone", timeZoneId);
				map.put("token", token);
				SolrinorJsonBean solrinorBean = PartnerApi.requestServer(context,
						"partnerCheckBindVoice.do", map);
				// A null reply or null status is reported as kIS_Timeout.
				if (solrinorBean == null || solrinorBean.getStatus() == null) {
					handler.sendEmptyMessage(ITHKStatus.kIS_Timeout);
					return;
				}
				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_OK);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("WAIT")) {
					// WAIT is posted with a 5 s delay, which sets the polling interval.
					handler.sendEmptyMessageDelayed(ITHKStatus.kIS_Wait, 5000);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("BINDED")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_Binded);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_ErrorCode);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_Error);
				}
				else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("NONSUPPORT")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_NonSupport);
				} else {
					// An unknown status ends polling with no callback.
					isVoiceCheckRuning = false;
				}
			}
		});
		startSWCheckThread.start();
	}

	/**
	 * 取消声波线程
	 */
	public void stopSWCheckBindStartStatus() {
		if (startSWCheckThread != null) {
			startSWCheckThread.interrupt();
			startSWCheckThread = null;
		}
		isVoiceCheckRuning = false;
		// Drops a queued delayed WAIT so stopping really ends the loop.
		handler.removeMessages(ITHKStatus.kIS_Wait);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 只有轮询中收到WAIT才继续（停止后不再轮询），其余结果结束本次轮询
			boolean poll = msg.what == ITHKStatus.kIS_Wait && isVoiceCheckRuning;
			// The flag is cleared before the restart so the guard in startSWCheckBindStartStatus
			// lets the next poll through.
			isVoiceCheckRuning = false;
			checkVoiceBindStatusListener.ithkStatus(msg.what);
			// 等待状态时重新发起轮询
			if (poll) {
				startSWCheckBindStartStatus();
			}
		};
	};

	private ITHKStatusListener checkVoiceBindStatusListener;

	/**
	 * @param checkVoiceBindStatusListener the checkVoiceBindStatusListener to set
	 */
	public void setCheckVoiceBindStatusListener(
			ITHKStatusListener checkVoiceBindStatusListener) {
		this.checkVoiceBindStatusListener = checkVoiceBindStatusListener;
	}


}
