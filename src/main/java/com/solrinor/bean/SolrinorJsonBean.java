/*
 * Holds the many kinds of reply data the app handles: a status string and error message, plus
 * optional payloads such as a device list, server endpoints, user lists, version info, playback,
 * notices, alarms and third-party account links. No field is initialized and there is no logic
 * besides accessors. Every getter therefore returns null until its setter has run, and reading a
 * payload absent from a given reply yields null.
 */
package com.solrinor.bean;

import java.util.List;

public class SolrinorJsonBean {

	/** 修改密码返回的提交 **/
	private String status;
	/**
	 * Null unless set, and independent of status; nothing here keeps the two consistent.
	 */
	private String errorMsg;
	/**
	 * Device list payload; the getter returns the stored list itself, so edits made through it
	 * change this bean's list.
	 */
	private List<DeviceInfoBean> result;
	
	private ReturnInfoBean info;
	
	/**
	 * A separate ServerInfoBean object. It becomes the shared one returned by
	 * ServerInfoBean.getInstance only if passed to ServerInfoBean.setServerInfoBean.
	 */
	private ServerInfoBean serverBean;
	
	private List<BindUserInfoBean> userList;
	
	/**
	 * Same type as userBean below but a distinct field; setting one leaves the other null.
	 */
	private UserJsonBean userInfo;
	
	private VersionBean version;

	/** 下载回放 **/
	private PlayBackBean playBack;

	/** 所有账号信息 **/
	private UserJsonBean userBean;
	
	/** 通告信息 **/
	private List<NoticeBean> notice;
	
	/** 警报信息 **/
	private List<AlarmBean> alarmList;
	
	/** 警报状态 **/
	private String alarmStatus;
	
	/** 第三方账号信息 **/
	private ThirdPartyAccountBean thirdPartyAccount;

	public ThirdPartyAccountBean getThirdPartyAccount() {
		return thirdPartyAccount;
	}

	public void setThirdPartyAccount(ThirdPartyAccountBean thirdPartyAccount) {
		this.thirdPartyAccount = thirdPartyAccount;
	}

	public String getAlarmStatus() {
		return alarmStatus;
	}

	public void setAlarmStatus(String alarmStatus) {
		this.alarmStatus = alarmStatus;
	}

	public List<AlarmBean> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<AlarmBean> alarmList) {
		this.alarmList = alarmList;
	}

	public List<NoticeBean> getNotice() {
		return notice;
	}

	public void setNotice(List<NoticeBean> notice) {
		this.notice = notice;
	}

	public UserJsonBean getUserBean() {
		return userBean;
	}

	public void setUserBean(UserJsonBean userBean) {
		this.userBean = userBean;
	}

	public PlayBackBean getPlayBack() {
		return playBack;
	}

	public void setPlayBack(PlayBackBean playBack) {
		this.playBack = playBack;
	}

	public VersionBean getVersion() {
		return version;
	}

	public void setVersion(VersionBean version) {
		this.version = version;
	}

	public UserJsonBean getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserJsonBean userInfo) {
		this.userInfo = userInfo;
	}

	public List<BindUserInfoBean> getUserList() {
		return userList;
	}

	public void setUserList(List<BindUserInfoBean> userList) {
		this.userList = userList;
	}
	
	public ReturnInfoBean getInfo() {
		return info;
	}

	public ServerInfoBean getServerBean() {
		return serverBean;
	}

	public void setServerBean(ServerInfoBean serverBean) {
		this.serverBean = serverBean;
	}

	public void setInfo(ReturnInfoBean info) {
		this.info = info;
	}

	/**
	 * A String here, unlike the int status fields of ServerInfoBean, so callers compare it as
	 * text.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<DeviceInfoBean> getResult() {
		return result;
	}

	public void setResult(List<DeviceInfoBean> result) {
		this.result = result;
	}
}
