/*
 * Sends device and sub-account management requests to a partner server and reports each outcome to
 * a per-request listener on the thread that built the manager. Each request method starts a new
 * worker thread, reads the signed-in user's pcode, uid or umac from the UserInfoBean singleton,
 * signs a request-specific string with HmacSigner, and posts the parameter map through
 * PartnerApi.requestServer. The worker maps the reply status text to an ITHKStatus code and sends
 * a Message whose what is one of the STATUS_ constants. The handler then calls the matching
 * listener. List requests also turn the reply into JSON text in a public field before the message
 * goes out.
 */
package com.solrinor.camera.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.solrinor.bean.BindUserInfoBean;
import com.solrinor.bean.DeviceInfoBean;
import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.AppConfig;
import com.solrinor.util.HmacSigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one listener per request kind, so a caller sets the listeners it needs and
 * then calls the request methods. Results arrive on the handler's thread rather than on the
 * caller's stack.
 */
public class ITHKDeviceManager {

	// 语音引导开关
	private ITHKStatusListener changeDevVoiceGuideListener;

	/**
	 * Receives the status of getSubAccountListForSid. On kIS_OK the user list is already in
	 * subAccountJsonChar.
	 */
	private ITHKStatusListener getSubAccountListListener;

	/**
	 * Receives the status of addSubAccountForSid, which can also be kIS_NoUsr, kIS_OutMax or
	 * kIS_Repeat besides the common codes.
	 */
	private ITHKStatusListener addSubAccountListener;

	/**
	 * Receives the status of deleteSubAccountForSid: timeout, OK, error code or error.
	 */
	private ITHKStatusListener deleteSubAccountListener;

	// 报警开关
	private ITHKStatusListener changeDeviceAlarmStatusListener;

	// 报警铃声开关
	private ITHKStatusListener changeDeviceAlarmSoundStatusListener;

	/**
	 * Receives the status of setAlarmTimeForSid.
	 */
	private ITHKStatusListener setAlarmTimeListener;

	// 打开离线模式
	private ITHKStatusListener openOfflineModeListener;

	// 删除设备
	private ITHKStatusListener deleteDeviceListener;

	// 改变设备的内存状态
	private ITHKStatusListener changeLocalDeviceStoreStatusListener;

	// 改变设备的内存图像质量
	private ITHKStatusListener changeLocalDeviceStoreQualityListener;

	/**
	 * JSON text of the last device list page that came back with status OK. It is written on the
	 * worker thread just before the kIS_OK message is sent, so the list listener can read it when
	 * called. Other statuses leave the previous text in place.
	 */
	public String deviceListJsonChar;

	/**
	 * JSON text of the last sub-account list that came back OK. It is set the same way as
	 * deviceListJsonChar and is unchanged on error or timeout.
	 */
	public String subAccountJsonChar;

	/**
	 * The STATUS_ constants 0 to 14 are Message.what codes that tie one request method to one
	 * listener in the handler switch. A new request needs its own distinct code and a case there.
	 */
	private final int STATUS_DEVLIST = 0;

	private final int STATUS_CHANGEDEVICENAME = 1;

	private final int STATUS_CHANGEDEVICEREMARK = 2;

	private final int STATUS_SETLED = 3;

	private final int STATUS_SETVOICEGUIDE = 4;

	private final int STATUS_SUBACCOUNT = 5;

	private final int STATUS_ADDSUBACCOUNT = 6;

	private final int STATUS_DELETESUBACCOUNT = 7;

	private final int STATUS_DEVICEALARMSWITCH = 8;

	private final int STATUS_DEVICEALARMSOUND = 9;

	private final int STATUS_DEVICEALARMTIME = 10;

	private final int STATUS_DEVICEOFFLINEMODE = 11;

	private final int STATUS_DELETEDEVICE = 12;

	private final int STATUS_LOCALSTORE = 13;

	private final int STATUS_LOCALSTOREQUALITY = 14;

	/**
	 * Static reference to the user singleton, taken when the class loads. Only getDeviceListPage
	 * reads through it; the other methods call UserInfoBean.getInstance() each time.
	 */
	private static UserInfoBean infoBean = UserInfoBean.getInstance();

	/**
	 * The app's versionName, sent as the "version" parameter of the device list request.
	 */
	private String version;

	/**
	 * Used to read the package version in the constructor and passed to every
	 * PartnerApi.requestServer call.
	 */
	private Context context;

	/**
	 * Replaced with result.getResult() on every non-null device list reply, before its status is
	 * checked. Worker threads write it without synchronization.
	 */
	private List<DeviceInfoBean> deviceInfoBeanList = new ArrayList<DeviceInfoBean>();

	/**
	 * Receives the status of getDeviceListPage. On kIS_OK the page is in deviceListJsonChar.
	 */
	private ITHKStatusListener getDeviceListListener;

	// 改变设备名称
	private ITHKStatusListener changeDevNameListener;

	// 改变设备备注
	private ITHKStatusListener changeDevRemarkListener;

	// 改变设备指示灯状态
	private ITHKStatusListener changeDevLedSatutsListener;

	/**
	 * The handler field initializer runs as part of this constructor and binds the handler to the
	 * constructing thread's Looper. The manager must therefore be created on a thread that has
	 * one, such as the main thread, and listeners run on that thread.
	 */
	public ITHKDeviceManager(Context context) {
		this.context = context;

		// Reads versionName from the app's own package info using flags 0.
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the literal "???" is sent as the version instead of
			// aborting construction.
			version = "???";
		}
	}

	/**
	 * 获取设备的分页列表
	 */
	public void getDeviceListPage(final int page, final int size) {
		// Every call starts its own thread, so two overlapping calls race. Whichever reply is
		// handled last decides deviceListJsonChar and deviceInfoBeanList.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The uid is the user id joined to the pcode with an underscore, e.g. uid 42 and
				// pcode P1 give "42_P1". The same combined string is signed below.
				String uid = infoBean.getUid() + "_" + infoBean.getPcode();
				String pcode = infoBean.getPcode();
				// The token is HmacSigner.sign over the combined uid alone. Page and size are sent
				// but are not part of the signed text.
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", uid);

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("uid", uid);
				paramsMap.put("pcode", pcode);
				// page and size go out as decimal strings, e.g. page 2 and size 20 become "2" and
				// "20".
				paramsMap.put("page", page + "");
				paramsMap.put("size", size + "");
				// The client is fixed to "android" next to the app version read in the
				// constructor.
				paramsMap.put("version", version);
				paramsMap.put("client", "android");
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerDevList.do", paramsMap);

				// A null reply from requestServer is reported as kIS_Timeout, and the return stops
				// before the status checks, which would dereference it.
				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVLIST;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// The list is stored even when the status is not OK.
				deviceInfoBeanList = result.getResult();
				// The status is trimmed and compared without case, so " ok " counts as OK. A
				// status that matches none of OK, ERRORCODE, NOUSR or ERROR sends no message, and
				// the listener is never called for that request.
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					// Converts the stored list with status "OK". If a JSONException occurs the
					// text becomes null, but kIS_OK is still sent.
					deviceListJsonChar = changeArrayDateToJson(
							deviceInfoBeanList, "OK");
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVLIST;

					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);

				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVLIST;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("NOUSR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVLIST;
					msg.arg1 = ITHKStatus.kIS_NoUsr;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVLIST;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * 修改设备的名称
	 */
	public void changeDeviceNameForSid(final String sid, final String devName) {
		// Unlike the other methods, the pcode is read on the calling thread when the method is
		// called, not inside the worker.
		final String pcode = UserInfoBean.getInstance().getPcode();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The token signs the device sid alone, so the new name is not covered by it.
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", sid);

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("sid", sid);
				// The new name is sent under "name" next to sid and pcode. No user id or umac is
				// included.
				paramsMap.put("name", devName);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerDevName.do", paramsMap);

				// A null reply is reported to changeDevNameListener as kIS_Timeout.
				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICENAME;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// Besides OK, ERRORCODE and ERROR this request recognizes NODEV, mapped to
				// kIS_NoDev. Any other status sends nothing.
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICENAME;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICENAME;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICENAME;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("NODEV")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICENAME;
					msg.arg1 = ITHKStatus.kIS_NoDev;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 更改设备备注信息
	 */
	public void changeDeviceRemarkForSid(final String sid, final String remark) {
		// Same flow as the name change but posts to partnerDevRemark.do and reports with
		// STATUS_CHANGEDEVICEREMARK.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The pcode is read inside the worker thread here, so a change to the singleton
				// before the thread runs is picked up.
				String pcode = UserInfoBean.getInstance().getPcode();
				// Like the name change, only the sid is signed and the remark text is outside the
				// token.
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", sid);

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("sid", sid);
				// The remark is sent under the "remark" key.
				paramsMap.put("remark", remark);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerDevRemark.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICEREMARK;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICEREMARK;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICEREMARK;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICEREMARK;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("NODEV")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_CHANGEDEVICEREMARK;
					msg.arg1 = ITHKStatus.kIS_NoDev;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 更改设备的指示灯状态
	 */
	public void changeDeviceLedStatusForSid(final String sid,
			final String status) {
		// Sets the indicator light through partnerSetLed.do. The replies handled are OK,
		// ERRORCODE, ERROR and OFFLINE.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				// The signed text is the sid followed directly by the status, e.g. sid "A1" with
				// status "on" signs "A1on".
				String sgin = HmacSigner
						.sign("SIGN_KEY_PLACEHOLDER", sid + status + "");
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;
				// The user's umac is sent along with sid, status and pcode.
				String umac = UserInfoBean.getInstance().getUMac();
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("sid", sid);
				paramsMap.put("status", status);
				paramsMap.put("umac", umac);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetLed.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETLED;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// In the device-setting requests an OFFLINE reply maps to kIS_OffLine. The device
				// list request does not check for it.
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETLED;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETLED;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETLED;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETLED;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 设置语音引导开关
	 */
	public void changeDeviceVoiceGuideForSid(final String sid,
			final String status) {
		// Same request shape as the LED call, posted to partnerSetVoice.do and reported through
		// STATUS_SETVOICEGUIDE.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				// Signs sid plus status in that order, the same input the LED and alarm switch
				// requests use.
				String sgin = HmacSigner
						.sign("SIGN_KEY_PLACEHOLDER", sid + status + "");
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;
				String umac = UserInfoBean.getInstance().getUMac();

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("sid", sid);
				paramsMap.put("status", status);
				paramsMap.put("umac", umac);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetVoice.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETVOICEGUIDE;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// Recognized statuses are OK, ERRORCODE, ERROR and OFFLINE. Others produce no
				// callback.
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETVOICEGUIDE;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETVOICEGUIDE;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETVOICEGUIDE;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SETVOICEGUIDE;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 获取子账号列表
	 */
	public void getSubAccountListForSid(final String sid, final int page,
			final int pageSize) {
		// Fetches one page of users bound to the device sid. On OK the users are converted to JSON
		// in subAccountJsonChar before the listener is told.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				// Built the same way as in getDeviceListPage: user id, underscore, pcode.
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;
				// The signed text is the combined uid followed by the sid, e.g. "42_P1" and "A1"
				// give "42_P1A1".
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", uid + sid);

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("uid", uid);
				paramsMap.put("sid", sid);
				paramsMap.put("page", page + "");
				// The page size is sent under the key "size", matching the device list request.
				paramsMap.put("size", pageSize + "");
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerBindUserList.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					// 获取用户的列表信息
					List<BindUserInfoBean> bindUserInfoBeanList = result
							.getUserList();

					// Same conversion rule as the device list: null text if a JSONException
					// occurs, and kIS_OK is still sent.
					subAccountJsonChar = userListDateToJson(bindUserInfoBeanList,
							"OK");
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);

				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);

				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_SUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				}

			}
		}).start();
	}

	/**
	 * 添加子账号
	 */
	public void addSubAccountForSid(final String uid, final String sid) {
		// Binds another account to the device. The uid argument is the account being added, not
		// the signed-in user.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				// The given uid is joined to the current user's pcode, e.g. uid "7" and pcode "P1"
				// give "7_P1".
				String uidStr = uid + "" + "_" + pcode;
				// Token over the combined uid followed by sid, the same pattern as the sub-account
				// list and delete calls.
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", uidStr + sid);

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("uid", uidStr);
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerAddUser.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// This request has the widest set of outcomes: OK, ERRORCODE, ERROR, NOUSER,
				// OUTMAX and REPEAT.
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("NOUSER")) {
					// The NOUSER reply is reported as kIS_NoUsr.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_NoUsr;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("OUTMAX")) {
					// An OUTMAX reply becomes kIS_OutMax for addSubAccountListener.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_OutMax;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("REPEAT")) {
					// A REPEAT reply becomes kIS_Repeat.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_ADDSUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Repeat;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 删除子账号
	 */
	public void deleteSubAccountForSid(final String uid, final String sid) {
		// Unbinds the given account from the device via partnerDeleteBindUser.do, building uid and
		// token exactly as addSubAccountForSid does.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				// The given uid and the current pcode are joined with an underscore, as in the add
				// request.
				String uidStr = uid + "_" + pcode;
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", uidStr + sid);

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("uid", uidStr);
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerDeleteBindUser.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETESUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// Only OK, ERRORCODE and ERROR are handled here. Any other status leaves the
				// listener uncalled.
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETESUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETESUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETESUBACCOUNT;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 更改报警状态
	 */
	public void changeDeviceAlarmStatusForSid(final String sid,
			final String status) {
		// Switches alarming for the device through partnerSetAlarm.do and reports with
		// STATUS_DEVICEALARMSWITCH.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;
				// The token covers sid plus status, not umac or pcode.
				String sgin = HmacSigner
						.sign("SIGN_KEY_PLACEHOLDER", sid + status + "");

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("umac", umac);
				// The caller's status string is passed through as given, under "status".
				paramsMap.put("status", status);
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetAlarm.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSWITCH;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					// The reply handling matches the other device settings: OK, ERRORCODE, ERROR
					// and OFFLINE.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSWITCH;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSWITCH;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSWITCH;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSWITCH;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);

				}

			}
		}).start();

	}

	/**
	 * 更改报警铃声状态
	 */
	public void changeDeviceAlarmSoundStatusForSid(final String sid,
			final String status) {
		// Switches the alarm sound through partnerSetAlarmSound.do.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				// Signs sid plus status, the same input as the alarm switch, though the parameter
				// key differs.
				String sgin = HmacSigner
						.sign("SIGN_KEY_PLACEHOLDER", sid + status + "");

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("umac", umac);
				// The status goes out under "soundStatus" rather than "status".
				paramsMap.put("soundStatus", status);
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetAlarmSound.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSOUND;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSOUND;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSOUND;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSOUND;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMSOUND;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);

				}

			}
		}).start();

	}

	/**
	 * 设置报警时间段
	 * 
	 * @param startTime
	 *            报警开始时间
	 * @param endTime
	 *            报警结束时间
	 */
	public void setAlarmTimeForSid(final String sid, final int startTime,
			final int endTime) {
		// Sends the alarm window as two integers. They are passed through without range or order
		// checks, so the server receives whatever values the caller gives.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;

				// Here the token signs sid followed by umac. The start and end values are not part
				// of the signed text.
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", sid + umac);

				Map<String, String> paramsMap = new HashMap<String, String>();

				paramsMap.put("umac", umac);

				// The times are sent as decimal strings, e.g. 800 and 1800 become "800" and
				// "1800".
				paramsMap.put("start", startTime + "");
				paramsMap.put("end", endTime + "");
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetAlarmTime.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMTIME;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}

				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMTIME;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMTIME;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMTIME;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEALARMTIME;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);

				}

			}
		}).start();

	}

	/**
	 * 打开离线模式
	 */
	public void openOfflineModeForSid(final String sid, final int quality) {
		// Turns the offline mode on with a chosen quality. Only the "on" state can be sent from
		// this method.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;
				// The status is fixed to "on" and is both sent and signed.
				String status = "on";
				// The signed text is sid plus "on", e.g. "A1on".
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", sid + status);

				Map<String, String> paramsMap = new HashMap<String, String>();

				// The quality int is sent as a decimal string.
				paramsMap.put("quality", quality + "");
				paramsMap.put("status", status);
				paramsMap.put("sid", sid);
				paramsMap.put("umac", umac);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetOffLine.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEOFFLINEMODE;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}

				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEOFFLINEMODE;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEOFFLINEMODE;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEOFFLINEMODE;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEOFFLINEMODE;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("NOSDCARD")) {

					// A NOSDCARD reply becomes kIS_NoSDCard, a status only this request checks
					// for.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DEVICEOFFLINEMODE;
					msg.arg1 = ITHKStatus.kIS_NoSDCard;
					handler.sendMessage(msg);

				}

			}
		}).start();

	}

	/**
	 * 设置设备的本地存储状态
	 */
	public void changeDeivceLocalStoreStatusForSid(final String sid,
			final String status) {
		// Switches the device's local storage through partnerSetLocalStore.do and reports with
		// STATUS_LOCALSTORE.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				// Signs sid plus status, e.g. "A1" and "off" sign "A1off".
				String sgin = HmacSigner
						.sign("SIGN_KEY_PLACEHOLDER", sid + status + "");

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("status", status);
				paramsMap.put("token", sgin);
				paramsMap.put("umac", umac);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetLocalStore.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTORE;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}

				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					// Recognizes OK, ERRORCODE, ERROR and OFFLINE, as the other device settings
					// do.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTORE;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTORE;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTORE;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTORE;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);

				}

			}
		}).start();
	}

	/**
	 * 设置设备本地存储的图像质量
	 */
	public void changeDeivceLocalStoreQualityForSid(final String sid,
			final int quality) {
		// Sets the local storage image quality through partnerSetLocalStoreQuality.do.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				// The int quality is appended to the sid as decimal text, e.g. sid "A1" with
				// quality 2 signs "A12".
				String sgin = HmacSigner
						.sign("SIGN_KEY_PLACEHOLDER", sid + quality + "");

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				// The same decimal text is sent as the "quality" parameter.
				paramsMap.put("quality", quality + "");
				paramsMap.put("token", sgin);
				paramsMap.put("umac", umac);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerSetLocalStoreQuality.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTOREQUALITY;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}

				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTOREQUALITY;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTOREQUALITY;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);

				} else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTOREQUALITY;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				} else if (result.getStatus().trim()
						.equalsIgnoreCase("OFFLINE")) {

					Message msg = handler.obtainMessage();
					msg.what = STATUS_LOCALSTOREQUALITY;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);

				}

			}
		}).start();
	}

	/**
	 * Removes the device from the signed-in user's account through partnerDeleteDev.do. NODEV is
	 * reported as kIS_NoDev.
	 */
	public void deleteDeviceForSid(final String sid) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String pcode = UserInfoBean.getInstance().getPcode();
				String uid = UserInfoBean.getInstance().getUid() + "" + "_"
						+ pcode;
				// Signs the combined uid followed by the sid, the same pattern as the sub-account
				// requests.
				String sgin = HmacSigner.sign("SIGN_KEY_PLACEHOLDER", uid + sid);

				Map<String, String> paramsMap = new HashMap<String, String>();

				paramsMap.put("uid", uid);

				paramsMap.put("sid", sid);
				paramsMap.put("pcode", pcode);
				paramsMap.put("token", sgin);

				// 请求服务器
				SolrinorJsonBean result = PartnerApi.requestServer(context,
						"partnerDeleteDev.do", paramsMap);

				if (result == null) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETEDEVICE;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// 获取结果的状态
				if (result.getStatus().trim()
						.equalsIgnoreCase("OK")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETEDEVICE;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETEDEVICE;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}

				else if (result.getStatus().trim()
						.equalsIgnoreCase("ERROR")) {
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETEDEVICE;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);

				} else if (result.getStatus().trim()
						.equalsIgnoreCase("NODEV")) {
					// A NODEV reply becomes kIS_NoDev for deleteDeviceListener.
					Message msg = handler.obtainMessage();
					msg.what = STATUS_DELETEDEVICE;
					msg.arg1 = ITHKStatus.kIS_NoDev;
					handler.sendMessage(msg);

				}

			}
		}).start();
	}

	/**
	 * The setters only store the callback. The handler reads the field when the message arrives,
	 * so a listener replaced while a request is in flight receives that request's status.
	 */
	public void setGetDeivceListListener(
			ITHKStatusListener getDeviceListListener) {
		this.getDeviceListListener = getDeviceListListener;
	}

	public void setChangeDevNameListener(
			ITHKStatusListener changeDevNameListener) {
		this.changeDevNameListener = changeDevNameListener;
	}

	public void setChangeDevRemarkListener(
			ITHKStatusListener changeDevRemarkListener) {
		this.changeDevRemarkListener = changeDevRemarkListener;
	}

	/**
	 * The argument is stored in changeDevLedSatutsListener, which the STATUS_SETLED case calls.
	 */
	public void setChangeDevLedStatusListener(
			ITHKStatusListener changeDevLedSatutskListener) {
		this.changeDevLedSatutsListener = changeDevLedSatutskListener;
	}

	public void setChangeDevVoiceGuideListener(
			ITHKStatusListener changeDevVoiceGuideskListener) {
		this.changeDevVoiceGuideListener = changeDevVoiceGuideskListener;
	}

	public void setGetSubAccountListListener(
			ITHKStatusListener getSubAccountListListener) {
		this.getSubAccountListListener = getSubAccountListListener;
	}

	public void setAddSubAccountListListener(
			ITHKStatusListener addSubAccountListener) {
		this.addSubAccountListener = addSubAccountListener;
	}

	public void setdeleteSubAccountListListener(
			ITHKStatusListener deleteSubAccountListener) {
		this.deleteSubAccountListener = deleteSubAccountListener;
	}

	public void setChangeDeviceAlarmStatusListener(
			ITHKStatusListener changeDeviceAlarmStatusListener) {
		this.changeDeviceAlarmStatusListener = changeDeviceAlarmStatusListener;
	}

	public void setChangeDeviceAlarmSoundStatusListener(
			ITHKStatusListener changeDeviceAlarmSoundStatusListener) {
		this.changeDeviceAlarmSoundStatusListener = changeDeviceAlarmSoundStatusListener;
	}

	public void setSetAlarmTimeListener(
			ITHKStatusListener setAlarmTimeListener) {
		this.setAlarmTimeListener = setAlarmTimeListener;
	}

	public void setOpenOfflineModeListener(
			ITHKStatusListener openOfflineModeListener) {
		this.openOfflineModeListener = openOfflineModeListener;
	}

	public void setDeleteDeviceListener(
			ITHKStatusListener deleteDeviceListener) {
		this.deleteDeviceListener = deleteDeviceListener;
	}

	public void setChangeLocalDeviceStoreStatusListener(
			ITHKStatusListener changeLocalDeviceStoreStatusListener) {
		this.changeLocalDeviceStoreStatusListener = changeLocalDeviceStoreStatusListener;
	}

	public void setChangeLocalDeviceStoreQualityListener(
			ITHKStatusListener changeLocalDeviceStoreQualityListener) {
		this.changeLocalDeviceStoreQualityListener = changeLocalDeviceStoreQualityListener;
	}

	/**
	 * 将存储设备信息的list中的信息转化为json数据
	 */
	private String changeArrayDateToJson(
			List<DeviceInfoBean> deviceInfoBeanList, String status) {
		// Builds {"deviceList":[...],"status":status}. Every device object has flat fields plus
		// the nested objects workModeDic, alarmDic and memCardDic.
		try {
			JSONArray deviceListArray = new JSONArray();
			JSONObject deviceListObject = new JSONObject();
			// An empty list gives {"deviceList":[],"status":"OK"}.
			int listLength = deviceInfoBeanList.size();
			for (int i = 0; i < listLength; i++) {

				DeviceInfoBean oneBeanObject = deviceInfoBeanList.get(i);

				String name = oneBeanObject.getName();
				String sid = oneBeanObject.getSid();

				// The image path from the bean is appended to AppConfig.serverUrl to form the
				// value stored under "img".
				String img = AppConfig.serverUrl + oneBeanObject.getImg();
				int devOnlineStatus = oneBeanObject.getStatus();
				// The bean's init value is written under the key "ownerStatus", and its status
				// under "status".
				int ownerStatus = oneBeanObject.getInit();
				String devVersion = oneBeanObject.getVersion();
				String remark = oneBeanObject.getRemark();
				String devInnerIP = oneBeanObject.getInnerIP();
				String devMAC = oneBeanObject.getMacAddress();

				String devLEDStatus = oneBeanObject.getLedStatus();
				String devGuideStatus = oneBeanObject.getSoundLeadStatus();

				String storeStatus = oneBeanObject.getStoreStatus();
				String storeDefaultion = oneBeanObject.getDefinition();

				String type = oneBeanObject.getType();

				String offlineModeStatus = oneBeanObject
						.getOfflineModelStatus();

				JSONObject oneDeviceOboject = new JSONObject();
				// With org.json, putting a null String removes the key, so fields the bean leaves
				// null are simply absent from the device object.
				oneDeviceOboject.put("name", name);
				oneDeviceOboject.put("sid", sid);
				oneDeviceOboject.put("img", img);
				oneDeviceOboject.put("status", devOnlineStatus);
				oneDeviceOboject.put("ownerStatus", ownerStatus);
				oneDeviceOboject.put("version", devVersion);
				oneDeviceOboject.put("remark", remark);
				oneDeviceOboject.put("innerIP", devInnerIP);
				oneDeviceOboject.put("macAddress", devMAC);
				oneDeviceOboject.put("ledStatus", devLEDStatus);
				oneDeviceOboject.put("soundLeadStatus", devGuideStatus);
				oneDeviceOboject.put("type", type);

				oneDeviceOboject.put("storeStatus", storeStatus);

				// The bean's definition appears twice: here as storeDefinition, and again as
				// "definition" inside workModeDic.
				oneDeviceOboject
						.put("storeDefinition", storeDefaultion);

				// 工作模式、报警及存储卡信息
				JSONObject devOfflieModeDic = new JSONObject();
				// The alarm values and the memory card values are grouped in separate child
				// objects of the device entry.
				JSONObject devAlarmDic = new JSONObject();

				JSONObject devMemDic = new JSONObject();

				// add alarmdic
				String alarmStatus = oneBeanObject.getAlarmStatus();
				String alarmStartTime = oneBeanObject.getAlarmStartTime();
				String alarmEndTime = oneBeanObject.getAlarmEndTime();
				String alarmSoundStatus = oneBeanObject.getAlarmSoundStatus();

				devAlarmDic.put("alarmStatus", alarmStatus);
				devAlarmDic.put("alarmStartTime", alarmStartTime);
				devAlarmDic.put("alarmEndTime", alarmEndTime);
				devAlarmDic
						.put("alarmSoundStatus", alarmSoundStatus);

				// add memDic
				String memCardStatus = oneBeanObject.getSdcardStatus();
				String sdCardAvalible = oneBeanObject.getSdcardAvailable();
				String sdCardTotal = oneBeanObject.getSdcardTotal();

				devMemDic.put("memCardStatus", memCardStatus);
				devMemDic.put("memCardAvailable", sdCardAvalible);
				devMemDic.put("memCardTotal", sdCardTotal);

				// workModeDic holds the definition and the offline mode status read from
				// getOfflineModelStatus.
				devOfflieModeDic
						.put("definition", storeDefaultion);
				devOfflieModeDic.put("offLineModeStatus",
						offlineModeStatus);

				oneDeviceOboject.put("workModeDic",
						devOfflieModeDic);
				oneDeviceOboject.put("alarmDic", devAlarmDic);

				oneDeviceOboject.put("memCardDic", devMemDic);

				deviceListArray.put(oneDeviceOboject);
			}
			// The array and the status are added last, after every device has been appended.
			deviceListObject
					.put("deviceList", deviceListArray);

			deviceListObject.put("status", status);

			return deviceListObject.toString();
		} catch (JSONException e) {
			// On a JSONException the trace is printed and the method falls through to return null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将子账号列表转化为JSON数据
	 */
	private String userListDateToJson(
			List<BindUserInfoBean> bindUserInfoBeanList, String status) {
		// Builds {"userList":[{"uid":...,"isAdmin":...}],"status":status} from the bound-user
		// beans.
		try {
			JSONArray userListArray = new JSONArray();

			JSONObject userListObject = new JSONObject();
			// An empty user list gives {"userList":[],"status":"OK"}.
			int userListLength = bindUserInfoBeanList.size();
			for (int i = 0; i < userListLength; i++) {

				BindUserInfoBean oneBeanObject = bindUserInfoBeanList.get(i);

				String uid = oneBeanObject.getUid();
				int isAdmin = oneBeanObject.getIsAdmin();

				JSONObject oneUserInfoOboject = new JSONObject();

				oneUserInfoOboject.put("uid", uid);
				// isAdmin is an int from the bean and is written as a JSON number.
				oneUserInfoOboject.put("isAdmin", isAdmin);

				userListArray.put(oneUserInfoOboject);
			}
			// The list is attached under "userList", with the status string beside it.
			userListObject
					.put("userList", userListArray);

			userListObject.put("status", status);

			return userListObject.toString();
		} catch (JSONException e) {
			// As with the device list, a JSONException leads to a null return instead of a partial
			// string.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Receives the worker threads' messages on the constructing thread's Looper. Each STATUS_ case
	 * passes msg.arg1, an ITHKStatus code, to its listener.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The switch reads msg.what to choose the listener. The listener for a request must be
			// set before its reply is handled, because each case calls its field directly.
			switch (msg.what) {

			case STATUS_DEVLIST:
				// On kIS_OK the listener can read deviceListJsonChar, since that field was written
				// before the message was sent.
				getDeviceListListener.ithkStatus(msg.arg1);

				break;

			case STATUS_CHANGEDEVICENAME:
				changeDevNameListener.ithkStatus(msg.arg1);

				break;

			case STATUS_CHANGEDEVICEREMARK:
				changeDevRemarkListener.ithkStatus(msg.arg1);

				break;

			case STATUS_SETLED:
				changeDevLedSatutsListener.ithkStatus(msg.arg1);

				break;

			case STATUS_SETVOICEGUIDE:
				changeDevVoiceGuideListener.ithkStatus(msg.arg1);

				break;

			case STATUS_SUBACCOUNT:
				// On kIS_OK, subAccountJsonChar already holds the new user list.
				getSubAccountListListener.ithkStatus(msg.arg1);

				break;

			case STATUS_ADDSUBACCOUNT:
				addSubAccountListener.ithkStatus(msg.arg1);

				break;

			case STATUS_DELETESUBACCOUNT:
				deleteSubAccountListener.ithkStatus(msg.arg1);

				break;

			case STATUS_DEVICEALARMSWITCH:
				changeDeviceAlarmStatusListener.ithkStatus(msg.arg1);

				break;

			case STATUS_DEVICEALARMSOUND:
				changeDeviceAlarmSoundStatusListener.ithkStatus(msg.arg1);

				break;

			case STATUS_DEVICEALARMTIME:
				setAlarmTimeListener.ithkStatus(msg.arg1);

				break;

			case STATUS_DEVICEOFFLINEMODE:
				openOfflineModeListener.ithkStatus(msg.arg1);

				break;

			case STATUS_DELETEDEVICE:
				deleteDeviceListener.ithkStatus(msg.arg1);

				break;

			case STATUS_LOCALSTORE:
				changeLocalDeviceStoreStatusListener.ithkStatus(msg.arg1);

				break;

			case STATUS_LOCALSTOREQUALITY:
				changeLocalDeviceStoreQualityListener.ithkStatus(msg.arg1);

				break;

			// Codes outside 0 to 14 are ignored.
			default:
				break;
			}

		}
	};
}
