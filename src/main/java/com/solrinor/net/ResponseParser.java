/*
 * Turns one JSON response text into a SolrinorJsonBean by reading its top-level sections one after
 * another into local variables: the "alarmList" alarms, the "notice" items, the "userList" users,
 * three status strings, then the "result" devices, the "serverBean" settings, the "version" object
 * and the "userBean" object. Everything is attached to the bean only at the end. The server
 * settings are written into the object returned by ServerInfoBean.getInstance() rather than a new
 * one. Keys that are missing or unreadable get "" or 0 in most places, but the server, version and
 * question reads have no fallback.
 */
package com.solrinor.net;

import com.solrinor.bean.AlarmBean;
import com.solrinor.bean.BindUserInfoBean;
import com.solrinor.bean.DeviceInfoBean;
import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.NoticeBean;
import com.solrinor.bean.SecurityQuestion;
import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserJsonBean;
import com.solrinor.bean.VersionBean;
import com.solrinor.log.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one response string into an SolrinorJsonBean. Every field read is wrapped on its own, so a
 * missing or mistyped key costs only that field and never aborts the whole parse.
 */
public class ResponseParser {

	/**
	 * Log tag for most messages here; the uid and question logs in the user block use the literal
	 * tag "JsonParse" instead.
	 */
	private static final String TAG = ResponseParser.class.getSimpleName();

	/**
	 * Returns null when the string is not a JSON object, as PartnerApi.requestServer does for a
	 * failed request.
	 */
	public static SolrinorJsonBean parseSolrinorJson(String json) {
		JSONObject jo = null;
		JSONArray ja = null;
		JSONObject serverObject = null;
		JSONObject versionObject = null;
		JSONObject userObject = null;
		JSONArray unVerifyArray = null;
		JSONArray verifyArray = null;


		// Given a fresh list at the device block before anything there can throw, so the result
		// list set on the bean is never null, though it may be empty.
		List<DeviceInfoBean> list = null;
		// Created before the text is checked, but dropped with a null return when the text is not
		// a JSON object.
		SolrinorJsonBean solrinorJsonBean = new SolrinorJsonBean();

		try {
			// A JSON array, plain text or broken JSON all throw here, so the caller gets null and
			// never a partly filled bean.
			jo = new JSONObject(json);
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
			return null;
		}
		try {
			// When "result" is missing or is not an array, ja stays null and the device list below
			// stays empty.
			ja = jo.getJSONArray("result");
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}
		JSONArray alarmJSONArray = null;
		try {
			alarmJSONArray = jo.getJSONArray("alarmList");
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}
		// Created before the key check, so a response without "alarmList" still yields an empty
		// list rather than null.
		List<AlarmBean> alarmBeanList = new ArrayList<AlarmBean>();

		if (alarmJSONArray != null) {
			for (int i = 0; i < alarmJSONArray.length(); i++) {
				try {
					// An element that is not an object throws here and is caught per entry, so
					// only that alarm is skipped and the loop goes on.
					JSONObject alarmoTemp = alarmJSONArray.getJSONObject(i);
					if (alarmoTemp != null) {
						AlarmBean alarmBean = new AlarmBean();
						try {
							alarmBean.setAlarmID(alarmoTemp
									.getString("alarmID"));
						} catch (Exception e) {
							alarmBean.setAlarmID("");
						}
						try {
							// The org.json getInt call also accepts a numeric string, so "1" and 1
							// both give 1; a value such as "yes" falls back to 0.
							alarmBean.setIsRead(alarmoTemp.getInt("isRead"));
						} catch (Exception e) {
							alarmBean.setIsRead(0);
						}

						try {
							alarmBean.setIsDownload(alarmoTemp
									.getInt("isDownload"));
						} catch (Exception e) {
							alarmBean.setIsDownload(0);
						}

						try {
							alarmBean.setAlarmTime(alarmoTemp
									.getString("alarmTime"));
						} catch (Exception e) {
							alarmBean.setAlarmTime("");
						}

						// This read has no fallback of its own: an alarm without a "devInfo"
						// object leaves through the per-entry catch before the add below, so the
						// whole alarm is dropped even when its own fields were read.
						JSONObject temp = alarmoTemp.getJSONObject("devInfo");
						if (temp != null) {
							DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
							try {
								// A first guess at the name; the "name" read further down can
								// replace it.
								deviceInfoBean
								.setName(temp.getString("devName"));
							} catch (Exception e) {
								deviceInfoBean.setName("");
							}
							try {
								deviceInfoBean.setImg(temp.getString("img"));
							} catch (Exception e) {
								deviceInfoBean.setImg("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								// The value must parse as a decimal int: "3" gives 3, while "3.0",
								// "" or a missing key give 0.
								deviceInfoBean.setInit(Integer.parseInt(temp
										.getString("init")));
							} catch (Exception e) {
								deviceInfoBean.setInit(0);
								LogUtil.info(TAG, e.toString());
							}
							try {
								// "name" overrides the name set from "devName" above; when it is
								// missing, that name stays.
								deviceInfoBean.setName(temp.optString("name", deviceInfoBean.getName()));
							} catch (Exception e) {
								deviceInfoBean.setName("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setSid(temp.getString("sid"));
							} catch (Exception e) {
								deviceInfoBean.setSid("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								// Parsed as a decimal int like "init"; anything unparseable leaves
								// the status at 0.
								deviceInfoBean.setStatus(Integer.parseInt(temp
										.getString("status")));
							} catch (Exception e) {
								deviceInfoBean.setStatus(0);
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setLockStatus(temp
										.getString("lock"));
							} catch (Exception e) {
								deviceInfoBean.setLockStatus("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setLockPsd(temp
										.getString("lockPsd"));
							} catch (Exception e) {
								deviceInfoBean.setLockPsd("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setVersion(temp
										.getString("version"));
							} catch (Exception e) {
								deviceInfoBean.setVersion("");
								LogUtil.info(TAG, e.toString());
							}

							try {
								deviceInfoBean
								.setRemark(temp.getString("remark"));
							} catch (Exception e) {
								deviceInfoBean.setRemark("");
								LogUtil.info(TAG, e.toString());
							}

							try {
								deviceInfoBean.setLedStatus(temp
										.getString("ledStatus"));
							} catch (Exception e) {
								deviceInfoBean.setLedStatus("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setSoundLeadStatus(temp
										.getString("soundLeadStatus"));
							} catch (Exception e) {
								deviceInfoBean.setSoundLeadStatus("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setAlarmStatus(temp
										.getString("alarmStatus"));
							} catch (Exception e) {
								deviceInfoBean.setAlarmStatus("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setAlarmStartTime(temp
										.getString("alarmStartTime"));
							} catch (Exception e) {
								deviceInfoBean.setAlarmStartTime("");
								LogUtil.info(TAG, e.toString());
							}
							try {
								deviceInfoBean.setAlarmEndTime(temp
										.getString("alarmEndTime"));
							} catch (Exception e) {
								deviceInfoBean.setAlarmEndTime("");
								LogUtil.info(TAG, e.toString());
							}
							// The alarm copy of the device reads fewer keys than the "result"
							// devices do; fields such as alarmSoundStatus, innerIP or showLED are
							// never set here and keep whatever a new DeviceInfoBean starts with.
							try {
								deviceInfoBean.setType(temp.getString("type"));
							} catch (Exception e) {
								deviceInfoBean.setType("");
								LogUtil.info(TAG, e.toString());
							}
							// Attached only when devInfo was present; otherwise the alarm keeps no
							// device at all.
							alarmBean.setDevInfo(deviceInfoBean);
						}
						alarmBeanList.add(alarmBean);
					}
				} catch (JSONException e) {
					LogUtil.info(TAG, e.toString());
				}
			}
		}
		JSONArray notice = null;
		try {
			notice = jo.getJSONArray("notice");
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}
		// Like the alarm list, this is non-null even when "notice" is absent.
		List<NoticeBean> noticeList = new ArrayList<NoticeBean>();
		// One try covers the whole loop, so an element that is not an object stops the notice
		// parse there: for [obj, 5, obj] only the first notice is kept.
		try {
			if (notice != null) {
				for (int j = 0; j < notice.length(); j++) {

					JSONObject noticeTemp = notice.getJSONObject(j);
					if (noticeTemp != null) {
						NoticeBean noticeBean = new NoticeBean();
						try {
							noticeBean.setAbs(noticeTemp.getString("abs"));
						} catch (Exception e) {
							noticeBean.setAbs("");
						}
						try {
							noticeBean.setType(noticeTemp.getString("type"));
						} catch (Exception e) {
							noticeBean.setType("");
						}
						try {
							noticeBean.setId(noticeTemp.getString("id"));
						} catch (Exception e) {
							noticeBean.setId("");
						}
						try {
							noticeBean.setIds(noticeTemp.getString("ids"));
						} catch (Exception e) {
							noticeBean.setIds("");
						}
						try {
							noticeBean.setContent(noticeTemp
									.getString("content"));
						} catch (Exception e) {
							noticeBean.setContent("");
						}
						try {
							noticeBean.setTitle(noticeTemp.getString("title"));
						} catch (Exception e) {
							noticeBean.setTitle("");
						}
						try {
							noticeBean.setUrl(noticeTemp.getString("url"));
						} catch (Exception e) {
							noticeBean.setUrl("");
						}
						try {
							noticeBean.setDate(noticeTemp.getString("date"));
						} catch (Exception e) {
							noticeBean.setDate("");
						}
						noticeList.add(noticeBean);
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}

		JSONArray bindUserJSONArray = null;
		List<BindUserInfoBean> userList = null;
		// Unlike the alarm and notice lists, this list is created only after "userList" is read.
		// When the key is missing, userList stays null and is set on the bean as null.
		try {
			bindUserJSONArray = jo.getJSONArray("userList");
			userList = new ArrayList<BindUserInfoBean>();

			if (bindUserJSONArray != null) {
				// As with notices, a non-object element ends the loop, and the users already added
				// are kept.
				for (int k = 0; k < bindUserJSONArray.length(); k++) {
					JSONObject bindUserTemp = bindUserJSONArray
							.getJSONObject(k);
					if (bindUserTemp != null) {
						BindUserInfoBean bUserBean = new BindUserInfoBean();
						try {
							// getInt also accepts a numeric string; a missing or non-numeric value
							// makes the user a non-admin (0).
							bUserBean.setIsAdmin(bindUserTemp.getInt("isAdmin"));
						} catch (Exception e) {
							bUserBean.setIsAdmin(0);
						}
						try {
							bUserBean.setUid(bindUserTemp.getString("uid"));
						} catch (Exception e) {
							bUserBean.setUid("");
						}
						userList.add(bUserBean);
					}
				}
			}

		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}

		try {
			// A missing "status" gives "" rather than null, so callers can compare it without a
			// null check.
			solrinorJsonBean.setStatus(jo.getString("status"));
		} catch (JSONException e) {
			solrinorJsonBean.setStatus("");
			LogUtil.info(TAG, e.toString());
		}
		try {
			solrinorJsonBean.setAlarmStatus(jo.getString("alarmStatus"));
		} catch (Exception e) {
			solrinorJsonBean.setAlarmStatus("");
		}
		try {
			solrinorJsonBean.setErrorMsg(jo.getString("errorMsg"));
		} catch (Exception e) {
			solrinorJsonBean.setErrorMsg("");
		}
		try {
			// These three objects are only captured here; they are turned into beans after the
			// device list is built.
			serverObject = jo.getJSONObject("serverBean");

		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}
		try {

			userObject = jo.getJSONObject("userBean");
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}
		try {
			versionObject = jo.getJSONObject("version");
		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}

		try {
			list = new ArrayList<DeviceInfoBean>();
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					// A non-object element throws out of the whole device loop, keeping only the
					// devices added so far, already sorted.
					JSONObject temp = ja.getJSONObject(i);
					if (temp != null) {
						DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
						try {
							deviceInfoBean.setImg(temp.getString("img"));
						} catch (Exception e) {
							deviceInfoBean.setImg("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setInit(Integer.parseInt(temp
									.getString("init")));
						} catch (Exception e) {
							deviceInfoBean.setInit(0);
							LogUtil.info(TAG, e.toString());
						}
						try {
							// Devices in "result" take their name from "name" only, unlike the
							// alarm copy, which falls back to "devName".
							deviceInfoBean.setName(temp.getString("name"));
						} catch (Exception e) {
							deviceInfoBean.setName("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setSid(temp.getString("sid"));
						} catch (Exception e) {
							deviceInfoBean.setSid("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							// This value drives the sort below; an unparseable status becomes 0.
							deviceInfoBean.setStatus(Integer.parseInt(temp
									.getString("status")));
						} catch (Exception e) {
							deviceInfoBean.setStatus(0);
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean
							.setLockStatus(temp.getString("lock"));
						} catch (Exception e) {
							deviceInfoBean.setLockStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean
							.setLockPsd(temp.getString("lockPsd"));
						} catch (Exception e) {
							deviceInfoBean.setLockPsd("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean
							.setVersion(temp.getString("version"));
						} catch (Exception e) {
							deviceInfoBean.setVersion("");
							LogUtil.info(TAG, e.toString());
						}

						try {
							deviceInfoBean.setRemark(temp.getString("remark"));
						} catch (Exception e) {
							deviceInfoBean.setRemark("");
							LogUtil.info(TAG, e.toString());
						}

						try {
							deviceInfoBean.setLedStatus(temp
									.getString("ledStatus"));
						} catch (Exception e) {
							deviceInfoBean.setLedStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setSoundLeadStatus(temp
									.getString("soundLeadStatus"));
						} catch (Exception e) {
							deviceInfoBean.setSoundLeadStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setAlarmStatus(temp
									.getString("alarmStatus"));
						} catch (Exception e) {
							deviceInfoBean.setAlarmStatus("");
							LogUtil.info(TAG, e.toString());
						}

						try {
							// Read only for "result" devices; the alarm copy never sets it.
							deviceInfoBean.setAlarmSoundStatus(temp
									.getString("alarmSoundStatus"));

						} catch (Exception e) {
							deviceInfoBean.setAlarmSoundStatus("");
							LogUtil.info(TAG, e.toString());
						}

						try {
							deviceInfoBean.setAlarmStartTime(temp
									.getString("alarmStartTime"));
						} catch (Exception e) {
							deviceInfoBean.setAlarmStartTime("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setAlarmEndTime(temp
									.getString("alarmEndTime"));
						} catch (Exception e) {
							deviceInfoBean.setAlarmEndTime("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setType(temp.getString("type"));
						} catch (Exception e) {
							deviceInfoBean.setType("");
							LogUtil.info(TAG, e.toString());
						}

						// Each key is read on its own; a missing one gives "".
						try {
							String innerIP = temp.optString("innerIP");
							String macAddress = temp.optString("macAddress");
							if (innerIP != null) {
								deviceInfoBean.setInnerIP(innerIP);
							} else {
								deviceInfoBean.setInnerIP("");
							}
							if (macAddress != null) {
								deviceInfoBean.setMacAddress(macAddress);
							} else {
								deviceInfoBean.setMacAddress("");
							}
						} catch (Exception e) {
						}
						try {
							deviceInfoBean
							.setShowAlarm(temp.getString("showAlarm"));
						} catch (Exception e) {
							deviceInfoBean.setShowAlarm("");
							LogUtil.info(TAG, e.toString());
						}

						try {
							deviceInfoBean.setShowOffLineModel(temp.getString("showOffLineModel"));
						} catch (Exception e) {
							deviceInfoBean.setShowOffLineModel("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setOfflineModelStatus(temp.getString("offlineModelStatus"));
						} catch (Exception e) {
							deviceInfoBean.setOfflineModelStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setDefinition(temp.getString("definition"));
						} catch (Exception e) {
							deviceInfoBean.setDefinition("");
							LogUtil.info(TAG, e.toString());
						}



						try {
							deviceInfoBean.setStoreStatus(temp.getString("storeStatus"));
						} catch (Exception e) {
							deviceInfoBean.setStoreStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setSdcardStatus(temp.getString("sdcardStatus"));
						} catch (Exception e) {
							deviceInfoBean.setSdcardStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setSdcardAvailable(temp.getString("sdcardAvailable"));
						} catch (Exception e) {
							deviceInfoBean.setSdcardAvailable("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setSdcardTotal(temp.getString("sdcardTotal"));
						} catch (Exception e) {
							deviceInfoBean.setSdcardTotal("");
							LogUtil.info(TAG, e.toString());
						}

						try {
							deviceInfoBean.setShowLED(temp.getString("showLED"));
						} catch (Exception e) {
							deviceInfoBean.setShowLED("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setShowSound(temp.getString("showSound"));
						} catch (Exception e) {
							deviceInfoBean.setShowSound("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setPublicStatus(temp.getString("publicStatus"));
						} catch (Exception e) {
							deviceInfoBean.setPublicStatus("");
							LogUtil.info(TAG, e.toString());
						}
						try {
							deviceInfoBean.setShowLocalStore(temp.getString("showLocalStore"));
						} catch (Exception e) {
							deviceInfoBean.setShowLocalStore("");
							LogUtil.info(TAG, e.toString());
						}

						list.add(deviceInfoBean);
					}
					// Sits inside the loop, so the list is sorted again after each element; the
					// final order is the same as one sort at the end. Collections.sort is stable,
					// so devices with equal status keep their response order.
					Collections.sort(list, new Comparator() {
						// devices with a higher status come first
						public int compareStatus(DeviceInfoBean object1,
								DeviceInfoBean object2) {
							// Reversed comparison gives a descending order: statuses 0, 2, 1 come
							// out as 2, 1, 0. Devices whose status fell back to 0 sink below every
							// positive status.
							Integer tmp1 = object1.getStatus();
							Integer tmp2 = object2.getStatus();
							return tmp2.compareTo(tmp1);
						}

						@Override
						public int compare(Object o, Object o1) {
							return compareStatus((DeviceInfoBean) o,
									(DeviceInfoBean) o1);
						}

					});
				}
			}

		} catch (JSONException e) {
			LogUtil.info(TAG, e.toString());
		}
		if (serverObject != null) {
			// Unlike the other sections, a failed read here calls no setter, so a missing or bad
			// key leaves whatever value the object from getInstance already held. For example, a
			// response without "linkPort" keeps the port from before.
			ServerInfoBean serverBean = ServerInfoBean.getInstance();
			try {
				serverBean.setLinkIP(serverObject.getString("linkIP"));
			} catch (Exception e) {
			}
			try {
				serverBean.setLinkPort(serverObject.getInt("linkPort"));
			} catch (Exception e) {
			}
			try {
				serverBean.setFirstDetectionIP(serverObject
						.getString("firstDetectionIP"));
			} catch (Exception e) {
			}
			try {
				// Ports arrive as text and must parse as decimal ints; "8080" gives 8080, and a
				// non-numeric value leaves the old port.
				serverBean.setFirstDetectionPortTcp(Integer
						.parseInt(serverObject
								.getString("firstDetectionPortTcp")));
			} catch (Exception e) {
			}
			try {
				serverBean.setFirstDetectionPortUdp(Integer
						.parseInt(serverObject
								.getString("firstDetectionPortUdp")));
			} catch (Exception e) {
			}
			try {
				serverBean.setSecondDetectionIP(serverObject
						.getString("secondDetectionIP"));
			} catch (Exception e) {
			}
			try {
				serverBean
				.setSecondDetectionPortTcp(Integer.parseInt(serverObject
						.getString("secondDetectionPortTcp")));
			} catch (Exception e) {
			}
			try {
				serverBean
				.setSecondDetectionPortUdp(Integer.parseInt(serverObject
						.getString("secondDetectionPortUdp")));
			} catch (Exception e) {
				LogUtil.info(TAG, e.toString());
			}
			try {
				serverBean.setDefTranIP(serverObject.getString("defTranIP"));
			} catch (Exception e) {
			}
			try {
				serverBean.setTranIP(serverObject.getString("TranIP"));
			} catch (Exception e) {
			}
			try {
				serverBean.setTranPortTcp(Integer.parseInt(serverObject
						.getString("TranPortTcp")));
			} catch (Exception e) {
			}
			try {
				serverBean.setTranPortUdp(Integer.parseInt(serverObject
						.getString("TranPortUdp")));
			} catch (Exception e) {
			}
			try {
				serverBean.setDefTranPortTcp(Integer.parseInt(serverObject
						.getString("defTranPortTcp")));
			} catch (Exception e) {
			}
			try {
				serverBean.setDefTranPortUdp(Integer.parseInt(serverObject
						.getString("defTranPortUdp")));
			} catch (Exception e) {
			}
			try {
				// Must run before the status check below, which reads the status back from the
				// bean.
				serverBean.setStatus(Integer.parseInt(serverObject
						.getString("status")));
			} catch (Exception e) {
			}

			try {
				serverBean.setDowhat(Integer.parseInt(serverObject
						.getString("dowhat")));

			} catch (Exception e) {
				LogUtil.info(TAG, e.toString());
			}
			// Because the check reads the bean and not the JSON, a response with a missing or
			// non-numeric "status" falls back to the status the object already had. With "status"
			// "2", "devConholeser" is read; with "1", the old value is kept.
			if (serverBean.getStatus() == 2) {
				try {
					serverBean.setDevConholeser(serverObject.getString("devConholeser"));
				} catch (Exception e) {
				}

			}
			// The bean points at the getInstance object itself, so it shows any later changes made
			// to that object.
			solrinorJsonBean.setServerBean(serverBean);
		}
		if (versionObject != null) {
			// A fresh bean each time, so a field that fails to read keeps the VersionBean default,
			// not an earlier value.
			VersionBean version = new VersionBean();
			try {
				// A missing or non-numeric "updateStatus" is only logged; the setter is not
				// called.
				version.setUpdateStatus(versionObject.getInt("updateStatus"));
			} catch (JSONException e) {
				LogUtil.info(TAG, e.toString());
			}
			try {
				version.setResourceUrl(versionObject.getString("resourceUrl"));
			} catch (JSONException e) {
				LogUtil.info(TAG, e.toString());
			}
			solrinorJsonBean.setVersion(version);
		}
		if(userObject != null){
			UserJsonBean userInfo = new UserJsonBean();
			try {
				// When "uid" is missing, the setter and the log line after it are both skipped,
				// and userInfo keeps its default uid.
				userInfo.setUid(userObject.getString("uid"));
				LogUtil.error("JsonParse","uid"+userObject.getString("uid"));
			} catch (Exception e) {
				LogUtil.info(TAG, e.toString());
			}
			JSONArray question = null;
			try{
				// Any failure in this block stops it before setQuestion. A missing "question" key,
				// a non-object entry or an entry without "question" all leave userInfo with its
				// default question list and no partial list.
				question = userObject.getJSONArray("question");
				List<SecurityQuestion> securityList = new ArrayList<SecurityQuestion>();
				if (question != null) {
					for (int j = 0; j < question.length(); j++) {
						// Each question entry must hold a "question" string; only that text is
						// copied into a SecurityQuestion.
						JSONObject questionTemp = question.getJSONObject(j);
						if(questionTemp != null){
							SecurityQuestion security = new SecurityQuestion();
							security.setQuestion(questionTemp.getString("question"));
							securityList.add(security);
						}
					}
				}
				userInfo.setQuestion(securityList);
			}catch(JSONException e){
				// Logs a fixed message without the exception text, so the failing key cannot be
				// told from the log.
				LogUtil.error("JsonParse","报错了");
			}

			solrinorJsonBean.setUserInfo(userInfo);
		}

		// The device, notice and alarm lists are always non-null here, while userList may be null.
		// The server, version and user beans were set above only when their objects were present.
		solrinorJsonBean.setResult(list);
		solrinorJsonBean.setNotice(noticeList);
		solrinorJsonBean.setUserList(userList);
		solrinorJsonBean.setAlarmList(alarmBeanList);
		// A non-null return means the text was a JSON object, not that any section was present:
		// "{}" gives empty lists, "" statuses and a null userList.
		return solrinorJsonBean;
	}

}
