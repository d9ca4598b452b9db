/*
 * Binds a camera to the user's account by QR code and then polls the server for the result.
 * qrImageForSSID builds a text from the Wi-Fi name, password, user id, a random 6-character code
 * and the nickname, joined by "###". It encrypts that text under a new random 8-character key,
 * puts the key in front, and draws the result as an 800×800 QR bitmap. startQRCheckBindStartStatus
 * sends the same code to partnerCheckBind.do on a worker thread, and the handler passes the mapped
 * ITHKStatus code to the listener. A WAIT reply schedules another poll after 5 s, until another
 * status arrives or stopQRCheckBindStartStatus runs.
 */
package com.solrinor.camera.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.net.CryptoHelper;
import com.solrinor.net.PartnerApi;
import com.solrinor.net.RandomKeyGen;
import com.solrinor.util.HmacSigner;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 二维码机制
 * 
 */
@SuppressLint("HandlerLeak")
public class ITHKQRBindManager {

	private Context context;
	private String nickName;
	private static UserInfoBean infoBean = UserInfoBean.getInstance();
	/**
	 * Static, so building any new instance replaces the code that every instance puts in its QR
	 * text and its poll requests.
	 */
	private static String code = "";

	/**
	 * 二维码机制
	 * 
	 * @param context
	 */
	public ITHKQRBindManager(Context context) {
		this.context = context;
		// The QR content and the poll must carry the same code, so show the QR and start polling
		// with no other construction in between.
		code = RandomKeyGen.randomString(6);
		this.nickName = "SOLRINOR";
	}

	/**
	 * 生成当前无线网络的二维码
	 * 
	 * @param wifiName
	 * @param wifiPass
	 * @return 二维码图片，生成失败时为null
	 */
	public Bitmap qrImageForSSID(String wifiName, String wifiPass) {
		Bitmap qrBitamp = null;
		String contentString = getQRChars(wifiName, wifiPass);
		if (!contentString.toString().equals("")) {
			try {
				// A WriterException is only printed, and the method then returns null.
				qrBitamp = Create2DCode(contentString);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "Text can not be empty", Toast.LENGTH_SHORT)
					.show();
		}
		return qrBitamp;
	}

	// 生成二维码
	private Bitmap Create2DCode(String str) throws WriterException {
		// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
		BitMatrix matrix = new MultiFormatWriter().encode(str,
				BarcodeFormat.QR_CODE, 800, 800);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int[] pixels = new int[width * height];
		// Fills the pixels row by row at index y*width+x, e.g. x=3, y=2 at width 800 is 1603. Dark
		// modules become opaque black, and every other pixel stays 0, which is fully transparent.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private String getQRChars(String wifiName, String wifiPass) {

		String pcode = UserInfoBean.getInstance().getPcode();
		String uid = UserInfoBean.getInstance().getUid() + "_" + pcode;

		wifiName = wifiName + "###";
		wifiPass = wifiPass + "###";
		uid = uid + "###";
		String sign = code + "###";
		// E.g. "Home", "pw", uid "42_A1" and code "abc123" give
		// "solrinorQrCode:Home###pw###42_A1###abc123###SOLRINOR".
		String plainText = "solrinorQrCode:" + wifiName + wifiPass + uid + sign + nickName;
		// 生成秘钥
		String sendKey = RandomKeyGen.randomString(8);
		CryptoHelper crypto = new CryptoHelper();
		// 生成密文
		return sendKey + crypto.encrypt(plainText, sendKey);
	}

	private Thread startQRCheckThread;
	private boolean isCheckRuning = false;

	/**
	 * 二维码机制轮询
	 */
	public void startQRCheckBindStartStatus() {
		// Stops a second poll from starting while one is in flight or waiting for its delayed WAIT
		// message.
		if (isCheckRuning) {
			return;
		} else {
			isCheckRuning = true;
		}
		startQRCheckThread = new Thread(new Runnable() {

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
				map.put("sign", code);
				map.put("pcode", pcode);
				map.put("name", nickName);
				map.put("timezone", timeZoneId);
				map.put("token", token);
				SolrinorJsonBean solrinorBean = PartnerApi.requestServer(context,
						"partnerCheckBind.do", map);
				// A null reply or null status is reported as kIS_Timeout. The flag stays true
				// until the handler clears it.
				if (solrinorBean == null || solrinorBean.getStatus() == null) {
					handler.sendEmptyMessage(ITHKStatus.kIS_Timeout);
					return;
				}
				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					handler.sendEmptyMessage(ITHKStatus.kIS_OK);
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("WAIT")) {
					// WAIT is delivered only after 5 s, which sets the poll interval.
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
					// An unrecognised status clears the flag and sends nothing, so polling ends
					// without a callback.
					isCheckRuning = false;
				}
			}
		});
		startQRCheckThread.start();
	}

	/**
	 * 取消二维码线程
	 */
	public void stopQRCheckBindStartStatus() {
		if (startQRCheckThread != null) {
			startQRCheckThread.interrupt();
			startQRCheckThread = null;
		}
		isCheckRuning = false;
		// Removes a pending delayed WAIT so no further poll starts after stopping.
		handler.removeMessages(ITHKStatus.kIS_Wait);

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 只有轮询中收到WAIT才继续（停止后不再轮询），其余结果结束本次轮询
			boolean poll = msg.what == ITHKStatus.kIS_Wait && isCheckRuning;
			// The flag is cleared before the callback and before the restart, because
			// startQRCheckBindStartStatus would otherwise return at once on its guard.
			isCheckRuning = false;
			checkQRBindStatusListener.ithkStatus(msg.what);
			// 等待状态时重新发起轮询
			if (poll) {
				startQRCheckBindStartStatus();
			}
		};
	};

	private ITHKStatusListener checkQRBindStatusListener;

	/**
	 * @param checkQRBindStatusListener
	 *            the checkQRBindStatusListener to set
	 */
	public void setCheckQRBindStatusListener(
			ITHKStatusListener checkQRBindStatusListener) {
		this.checkQRBindStatusListener = checkQRBindStatusListener;
	}

}
