/*
 * Fetches and deletes alarm messages and starts alarm-video downloads by sending signed requests
 * to partner endpoints on background threads, then mapping each reply status to an ITHKStatus
 * code. Each worker posts a Message whose what picks the operation (1 list, 2 delete, 3 download)
 * and whose arg1 holds the code, and the Handler calls the matching listener on the thread that
 * built the manager. When a download reply is OK, the handler opens a ConnectionManager, which is
 * given this same handler, and forwards progress and finish messages to the download listener.
 * mData keys each download's thread and connection by alarm ID, which lets
 * cancelDownloadAlarmVideo find them.
 */
package com.solrinor.camera.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solrinor.bean.AlarmBean;
import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.net.ConnectionManager;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.HmacSigner;
import com.solrinor.util.NatTypeDetector;
import com.solrinor.util.NetworkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取、删除报警消息，下载报警视频，根据接口协议返回处理结果
 * 
 */
public class ITHKMessageManager {

	private final String TAG = ITHKMessageManager.class.getSimpleName();

	public ITHKMessageManager(Context context) {
		this.context = context;

		// Entries are added only by downloadAlarmVideo, so cancelDownloadAlarmVideo requires a
		// download to have been started for that alarm ID.
		mData = new HashMap<String, Map<String, Object>>();
	}

	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 获取报警列表的状态
	 */
	private final int STATUS_GETALARMMSG = 1;

	/**
	 * 删除报警消息的状态
	 */
	private final int STATUS_DELETEALARMMSG = 2;

	/**
	 * 下载报警视频的状态
	 */
	private final int STATUS_DOWNLOADALARMVIDEO = 3;

	/**
	 * 下载报警视频的监听器
	 */
	private ITHKDownloadStatusListener downloadAlarmVideoListener;

	/**
	 * 删除报警消息的监听器
	 */
	private ITHKStatusListener deleteAlarmMsgListener;

	/**
	 * 获取报警消息的监听器
	 */
	private ITHKStatusListener getAlarmMsgListener;

	/**
	 * 下载报警视频的线程与连接信息，以报警ID为键
	 */
	private Map<String, Map<String, Object>> mData;

	/**
	 * This Handler is created with the instance and is bound to the Looper of that thread. Each
	 * listener must be set before its request is made, because the handler calls it without
	 * checking.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (msg.what == STATUS_GETALARMMSG) {

				getAlarmMsgListener.ithkStatus(msg.arg1);

			} else if (msg.what == STATUS_DELETEALARMMSG) {

				deleteAlarmMsgListener.ithkStatus(msg.arg1);

			} else if (msg.what == STATUS_DOWNLOADALARMVIDEO) {

				// 获取下载服务器信息（状态返回）
				downloadAlarmVideoListener.ithkDownloadStatus(msg.arg1,
						msg.obj.toString(), 0);

				// Every download status, errors included, reaches the listener first with percent
				// 0; only kIS_OK goes on to open a connection.
				if (msg.arg1 == ITHKStatus.kIS_OK) {

					// 建立下载报警视频的连接
					ConnectionManager downloadSocket = new ConnectionManager(
							handler, msg.obj.toString());

					// downloadAlarmVideo puts this entry right after starting the worker. When
					// that method runs on the handler's own thread, the put completes before this
					// message can be handled.
					mData.get(msg.obj.toString()).put("downloadSocket",
							downloadSocket);

					// Uses the server answer of this download, carried by the message.
					downloadSocket.startConnect((ServerInfoBean) msg.getData()
							.getSerializable("serverBean"), true);
				}

			} else if (msg.what == ITHKStatus.REQUEST_DOWN_PROGRESS) {
				// For progress and finish messages, the status passed is msg.what itself, arg1
				// carries the numeric value, and obj carries the alarm ID.
				downloadAlarmVideoListener.ithkDownloadStatus(msg.what,
						msg.obj.toString(), msg.arg1);
			} else if (msg.what == ITHKStatus.REQUEST_DOWN_FINISH) {
				downloadAlarmVideoListener.ithkDownloadStatus(msg.what,
						msg.obj.toString(), msg.arg1);
			}
		};

	};

	/**
	 * 停止下载报警视频
	 * 
	 * @param alarmId
	 *            报警ID
	 */
	public void cancelDownloadAlarmVideo(String alarmId) {

		// This interrupts the request thread and, if the OK reply has already been handled,
		// releases the download connection; before that, downloadSocket is absent from the entry.
		Thread downThread = (Thread) mData.get(alarmId).get("downloadThread");

		downThread.interrupt();

		if (downThread != null) {
			downThread.interrupt();
		}

		ConnectionManager downloadSocket = (ConnectionManager) mData.get(
				alarmId).get("downloadSocket");
		if (downloadSocket != null) {
			downloadSocket.release();
		}

	}

	/**
	 * 报警消息列表
	 */
	public String alarmMessageListJsonChar;

	/**
	 * 获取报警列表 page=0&size=10
	 * 
	 * @param page
	 * @param size
	 */
	public void getAlarmMsg(final int page, final int size) {

		// page and size are sent as decimal strings, so page 0 and size 10 become "0" and "10";
		// the token signs only the combined uid.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 初始化参数
				String pcode = UserInfoBean.getInstance().getPcode(); // 合作方pcode

				String uid = UserInfoBean.getInstance().getUid()
						+ "_" + pcode; // uid

				String token = HmacSigner.sign(
						"SIGN_KEY_PLACEHOLDER", uid); // token

				Map<String, String> map = new HashMap<String, String>();

				map.put("uid", uid);

				map.put("page", page
						+ "");

				map.put("size", size
						+ "");

				map.put("pcode",
						pcode);

				map.put("token", token);

				SolrinorJsonBean solrinorBean = PartnerApi
						.requestServer(
								context,
								"partnerGetAlarm.do",
								map);

				/**
				 * 请求服务器失败
				 */
				if (solrinorBean == null) {

					// A null reply means the request failed, and it is reported as a timeout.
					Message msg = handler.obtainMessage();

					msg.what = STATUS_GETALARMMSG;

					msg.arg1 = ITHKStatus.kIS_Timeout;

					handler.sendMessage(msg);

					return;
				}

				// 获取报警列表成功
				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					List<AlarmBean> alarmBeanList = solrinorBean.getAlarmList();

					// The JSON is stored in the public field before the OK message is posted, so
					// the listener can read alarmMessageListJsonChar when it is notified.
					alarmMessageListJsonChar = alarmMessageListDateToJson(
							alarmBeanList, "OK");

					Message msg = handler.obtainMessage();

					msg.what = STATUS_GETALARMMSG;

					msg.arg1 = ITHKStatus.kIS_OK;

					handler.sendMessage(msg);

					// 参数不合法
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();

					msg.what = STATUS_GETALARMMSG;

					msg.arg1 = ITHKStatus.kIS_ErrorCode;

					handler.sendMessage(msg);

				} else
					// 服务器内部错误
					if (solrinorBean.getStatus().trim()
							.equalsIgnoreCase("ERROR")) {

						Message msg = handler.obtainMessage();

						msg.what = STATUS_GETALARMMSG;

						msg.arg1 = ITHKStatus.kIS_Error;

						handler.sendMessage(msg);

					} else
						// 用户名无效
						if (solrinorBean.getStatus().trim()
								.equalsIgnoreCase("NOUSR")) {

							// A status other than OK, ERRORCODE, ERROR or NOUSR posts no message,
							// and the listener is not called for it.
							Message msg = handler.obtainMessage();

							msg.what = STATUS_GETALARMMSG;

							msg.arg1 = ITHKStatus.kIS_NoUsr;

							handler.sendMessage(msg);

						}

			}
		}).start();

	}

	/**
	 * 删除报警消息
	 * 
	 * @param sid
	 *            设备ID
	 * @param msgId
	 *            报警消息ID
	 * @param type
	 *            删除类型
	 */
	public void deleteAlarmMsg(final String sid, final String msgId,
			final String type) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// 初始化参数
				String pcode = UserInfoBean.getInstance().getPcode(); // 合作方pcode

				String uid = UserInfoBean.getInstance().getUid()
						+ "_" + pcode; // uid

				// Unlike the list request, this token signs the combined uid followed by sid.
				String token = HmacSigner.sign(
						"SIGN_KEY_PLACEHOLDER", uid + sid); // token

				Map<String, String> map = new HashMap<String, String>();

				map.put("uid", uid);

				map.put("sid", sid);

				map.put("id", msgId);

				map.put("type", type);

				map.put("pcode",
						pcode);

				map.put("token", token);

				SolrinorJsonBean solrinorBean = PartnerApi
						.requestServer(
								context,
								"partnerDeleteAlarm.do",
								map);

				/**
				 * 请求服务器失败
				 */
				if (solrinorBean == null) {

					Message msg = handler.obtainMessage();

					msg.what = STATUS_DELETEALARMMSG;

					msg.arg1 = ITHKStatus.kIS_Timeout;

					handler.sendMessage(msg);

					return;
				}

				// 删除报警消息成功
				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					Message msg = handler.obtainMessage();

					msg.what = STATUS_DELETEALARMMSG;

					msg.arg1 = ITHKStatus.kIS_OK;

					handler.sendMessage(msg);

					// 参数不合法
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();

					msg.what = STATUS_DELETEALARMMSG;

					msg.arg1 = ITHKStatus.kIS_ErrorCode;

					handler.sendMessage(msg);

				} else
					// 服务器内部错误
					if (solrinorBean.getStatus().trim()
							.equalsIgnoreCase("ERROR")) {

						Message msg = handler.obtainMessage();

						msg.what = STATUS_DELETEALARMMSG;

						msg.arg1 = ITHKStatus.kIS_Error;

						handler.sendMessage(msg);

					} else
						if (solrinorBean
								.getStatus()
								.trim()
								.equalsIgnoreCase("NODEV")) {

							Message msg = handler.obtainMessage();

							msg.what = STATUS_DELETEALARMMSG;

							msg.arg1 = ITHKStatus.kIS_NoDev;

							handler.sendMessage(msg);

						} else
							// 该设备授权到期或未授权
							if (solrinorBean
									.getStatus()
									.trim()
									.equalsIgnoreCase(
											"NOPOWER")) {

								// A status outside the five handled here posts no message, so the
								// delete listener is not called for it.
								Message msg = handler.obtainMessage();

								msg.what = STATUS_DELETEALARMMSG;

								msg.arg1 = ITHKStatus.kIS_NoPower;

								handler.sendMessage(msg);

							}

			}
		}).start();
	}

	/**
	 * 下载报警视频
	 * 
	 * @param sid
	 *            设备ID
	 * @param alarmid
	 *            报警视频 ID
	 * @param date
	 *            报警视频 的时间
	 */
	public void downloadAlarmVideo(final String sid, final String alarmid,
			final String date) {

		// The thread object is kept in mData so that cancelDownloadAlarmVideo can interrupt it.
		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {

				String umac = UserInfoBean.getInstance().getUMac(); // UMAC

				String ip = NatTypeDetector.getLocalIp(context);

				int netType = NetworkUtil.getNetworkType(context); // 网络类型

				String pcode = UserInfoBean.getInstance().getPcode(); // 合作方pcode

				String uid = UserInfoBean.getInstance().getUid()
						+ "_" + pcode; // uid

				int natType = UserInfoBean.getInstance().getNatType(); // natType

				// For example, "2015-08-04 15:12:38" becomes "20150804151238". The first replace
				// removes every dash, so dateName and playBackDate end up as the same string.
				String dateName = date.replace("-", "").replace(" ", "")
						.replace(":", "").replace("-", ""); // 服务器下载视频的时间

				String playBackDate = date.replace("-", "").replace(" ", "")
						.replace(":", ""); // 转为 20150804151238 格式

				// These writes go to the shared singleton, so when downloads overlap, the values
				// of the last one to reach this point remain.
				UserInfoBean.getInstance().setDevSid(sid);

				UserInfoBean.getInstance().setPlayBackDate(playBackDate);

				int tcpType = UserInfoBean.getInstance().getTcpType();

				// The token signs sid followed by umac.
				String token = HmacSigner.sign(
						"SIGN_KEY_PLACEHOLDER", sid + umac);

				Map<String, String> map = new HashMap<String, String>();

				map.put("sid", sid);

				map.put("umac",
						umac);

				map.put("net",
						netType + "");

				map.put("status",
						tcpType + "");

				map.put("pcode",
						pcode);

				map.put("alarmid",
						alarmid);

				map.put("type",
						natType + "");

				map.put("inner", ip);

				map.put("videoname",
						dateName);

				map.put("token",
						token);

				SolrinorJsonBean solrinorBean = PartnerApi
						.requestServer(
								context,
								"partnerDownAlarmVideo.do",
								map);

				/**
				 * 请求服务器失败
				 */
				if (solrinorBean == null) {

					Message msg = handler.obtainMessage();

					msg.what = STATUS_DOWNLOADALARMVIDEO;

					msg.arg1 = ITHKStatus.kIS_Timeout;

					msg.obj = alarmid;

					handler.sendMessage(msg);

					return;
				}

				// 获取服务器地址成功
				if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("OK")) {

					// Each download keeps its own answer; the message below carries it to the
					// handler.
					ServerInfoBean serverBean = solrinorBean.getServerBean();

					// The server addresses are also copied into the shared UserInfoBean. The
					// per-download bean still travels in the message even when it is null.
					if (serverBean != null) {
						infoBean.setCL_server_ip(serverBean.getLinkIP());

						infoBean.setCL_server_tcp_port(serverBean.getLinkPort());

						infoBean.setZZ_server_ip(serverBean.getTranIP());

						infoBean.setZZ_server_tcp_port(serverBean
								.getTranPortTcp());

						infoBean.setZZ_server_udp_port(serverBean
								.getTranPortUdp());
					}

					Message msg = handler.obtainMessage();

					msg.what = STATUS_DOWNLOADALARMVIDEO;

					msg.arg1 = ITHKStatus.kIS_OK;

					msg.obj = alarmid;

					// The handler reads this bean back under the "serverBean" key and passes it to
					// ConnectionManager.startConnect.
					msg.getData().putSerializable("serverBean", serverBean);

					handler.sendMessage(msg);

					// 参数不合法
				} else if (solrinorBean.getStatus().trim()
						.equalsIgnoreCase("ERRORCODE")) {

					Message msg = handler.obtainMessage();

					msg.what = STATUS_DOWNLOADALARMVIDEO;

					msg.arg1 = ITHKStatus.kIS_ErrorCode;

					msg.obj = alarmid;

					handler.sendMessage(msg);

				} else
					// 服务器内部错误
					if (solrinorBean.getStatus().trim()
							.equalsIgnoreCase("ERROR")) {

						Message msg = handler.obtainMessage();

						msg.what = STATUS_DOWNLOADALARMVIDEO;

						msg.arg1 = ITHKStatus.kIS_Error;

						msg.obj = alarmid;

						// An ERROR status posts two messages: kIS_Error first, then one chosen by
						// errorMsg. For example, "NOVIDEO" yields kIS_Error and then kIS_NoVideo;
						// "ERROR-DATA", "NOREL", "ERROR-TOKEN" or an unknown value yields
						// kIS_Error twice.
						handler.sendMessage(msg);

						// errorMsg is compared exactly, without trimming or ignoring case, unlike
						// the status checks.
						String errorMsg = solrinorBean.getErrorMsg();

						// 录像不存在
						if (errorMsg
								.equals("NOVIDEO")) {

							Message mes = handler.obtainMessage();

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.arg1 = ITHKStatus.kIS_NoVideo;

							mes.obj = alarmid;

							handler.sendMessage(mes);

							// 没有插入SD卡
						} else if (errorMsg
								.equals("NO-SDCARD")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_NoSDCard;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

							// 设备不在线
						} else if (errorMsg
								.equals("NOT-ONLINE")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_OffLine;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

						} else if (errorMsg
								.equals("NODEV")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_NoDev;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

							// 数据错误
						} else if (errorMsg
								.equals("ERROR-DATA")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_Error;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

							// 没有相关的联系人
						} else if (errorMsg
								.equals("NOREL")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_Error;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

							// token 错误
						} else if (errorMsg
								.equals("ERROR-TOKEN")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_Error;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

							// 超时
						} else if (errorMsg
								.equals("TIME-OUT")) {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_Dev_TimeOut;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

						} else {

							Message mes = handler.obtainMessage();

							mes.arg1 = ITHKStatus.kIS_Error;

							mes.what = STATUS_DOWNLOADALARMVIDEO;

							mes.obj = alarmid;

							handler.sendMessage(mes);

						}

					} else
						if (solrinorBean.getStatus().trim()
								.equalsIgnoreCase("NODEV")) {

							Message msg = handler.obtainMessage();

							msg.what = STATUS_DOWNLOADALARMVIDEO;

							msg.arg1 = ITHKStatus.kIS_NoDev;

							msg.obj = alarmid;

							handler.sendMessage(msg);

						} else
							// 该设备下没有相关的联系人
							if (solrinorBean
									.getStatus()
									.trim()
									.equalsIgnoreCase(
											"NOREL")) {

								// A status outside the six handled here posts no message, so the
								// download listener hears nothing for it.
								Message msg = handler.obtainMessage();

								msg.what = STATUS_DOWNLOADALARMVIDEO;

								msg.arg1 = ITHKStatus.kIS_NoRel;

								msg.obj = alarmid;

								handler.sendMessage(msg);

							}

			}
		});

		// The thread starts before its entry is placed in mData; starting a second download with
		// the same alarm ID replaces the earlier entry.
		downloadThread.start();

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("downloadThread", downloadThread);

		mData.put(alarmid, map);

	}

	public void setGetAlarmMsgListener(ITHKStatusListener getAlarmMsgListener) {
		this.getAlarmMsgListener = getAlarmMsgListener;
	}

	public void setDeleteAlarmMsgListener(
			ITHKStatusListener deleteAlarmMsgListener) {
		this.deleteAlarmMsgListener = deleteAlarmMsgListener;
	}

	public void setDownloadAlarmVideoListener(
			ITHKDownloadStatusListener downloadAlarmVideoListener) {
		this.downloadAlarmVideoListener = downloadAlarmVideoListener;
	}

	/**
	 * This is the singleton instance that download replies copy server addresses into.
	 */
	private UserInfoBean infoBean = UserInfoBean.getInstance();

	/**
	 * 报警消息列表，封装成JSON格式给客户端使用
	 * 
	 */
	private String alarmMessageListDateToJson(
			List<AlarmBean> alarmInfoBeanList, String status) {

		// 把封装好的数据格式化成JSON格式
		try {
			// 创建一个JSONArray对象
			JSONArray array = new JSONArray();
			// The result has the shape
			// {"alarmList":[{"alarmID","alarmTime","devInfo":{"img","name","ower","sid","deviceStatus","version"},"isDownload","isRead"}],"status":status}.
			// An empty list gives {"alarmList":[],"status":"OK"}.
			JSONObject object = new JSONObject();

			int length = alarmInfoBeanList.size();

			for (int i = 0; i < length; i++) {

				AlarmBean alarmInfo = alarmInfoBeanList.get(i);

				String alarmID = alarmInfo.getAlarmID();// 报警ID

				String alarmTime = alarmInfo.getAlarmTime();// 报警时间

				JSONObject alarmInfoObject = new JSONObject();

				// Each device field is read through getDevInfo(), so every AlarmBean in the list
				// needs device info.
				String img = alarmInfo.getDevInfo().getImg();// 设备图片名称

				String name = alarmInfo.getDevInfo().getName();// 设备名称

				int ower = alarmInfo.getDevInfo().getInit();// 设备是共享还是主

				String sid = alarmInfo.getDevInfo().getSid();// 设备SID

				int deviceStatus = alarmInfo.getDevInfo().getStatus();// 设备的状态

				String version = alarmInfo.getDevInfo().getVersion();// 设备的版本信息

				JSONObject deviceInfoObject = new JSONObject();

				deviceInfoObject.put(
						"img", img);

				deviceInfoObject.put(
						"name", name);

				deviceInfoObject.put(
						"ower", ower);

				deviceInfoObject
						.put("sid", sid);

				deviceInfoObject.put(
						"deviceStatus",
						deviceStatus);

				deviceInfoObject.put(
						"version", version);

				int isDownload = alarmInfo.getIsDownload();

				int isRead = alarmInfo.getIsRead();

				alarmInfoObject.put(
						"alarmID", alarmID);

				alarmInfoObject.put(
						"alarmTime",
						alarmTime);

				alarmInfoObject.put(
						"devInfo",
						deviceInfoObject);

				alarmInfoObject
						.put("isDownload",
								isDownload);

				alarmInfoObject.put(
						"isRead", isRead);

				array.put(alarmInfoObject);

			}

			object.put("alarmList", array);

			// 添加状态参数
			object.put("status", status);

			return object.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			// On a JSONException the stored list becomes null, but getAlarmMsg still reports
			// kIS_OK.
			return null;
		}

	}

}
