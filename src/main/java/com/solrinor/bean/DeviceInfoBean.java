/*
 * Serializable data holder for one device's settings and state, used both for the device list and
 * as the devInfo of an alarm record. Most switches, times and storage figures are strings kept
 * exactly as given, while init and status are ints. innerIP and macAddress start as empty strings,
 * so reading them before any setter gives a non-null value; every other reference field starts
 * null. The accessors only read and write fields, with no checks or conversion.
 */
package com.solrinor.bean;

import java.io.Serializable;

/**
 * 设备信息 (设备列表及报警消息里的devInfo)
 */
public class DeviceInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 设备名称 **/
	private String name;
	/** 设备图片, 相对AppConfig.serverUrl **/
	private String img;
	/** 设备是共享还是主 **/
	private int init;
	/** 设备SID **/
	private String sid;
	/** 设备在线状态 **/
	private int status;
	/** 锁定状态 (回复里的键是lock) **/
	private String lockStatus;
	/** 锁定密码 **/
	private String lockPsd;
	/** 设备的版本信息 **/
	private String version;
	/** 备注 **/
	private String remark;
	/** 指示灯状态 **/
	private String ledStatus;
	/** 语音引导状态 **/
	private String soundLeadStatus;
	/** 报警开关 **/
	private String alarmStatus;
	/** 报警声音开关 **/
	private String alarmSoundStatus;
	/** 报警开始时间 **/
	private String alarmStartTime;
	/** 报警结束时间 **/
	private String alarmEndTime;
	/** 设备类型 **/
	private String type;
	/** 设备内网IP, 默认为"" **/
	private String innerIP = "";
	/** 设备mac地址, 默认为"" **/
	private String macAddress = "";
	/** 是否显示报警功能 **/
	private String showAlarm;
	/** 是否显示离线模式 **/
	private String showOffLineModel;
	/** 离线模式(持续在线)状态 **/
	private String offlineModelStatus;
	/** 本地存储清晰度 **/
	private String definition;
	/** 本地存储开关 **/
	private String storeStatus;
	/** 存储卡状态 **/
	private String sdcardStatus;
	/** 存储卡可用空间 **/
	private String sdcardAvailable;
	/** 存储卡总容量 **/
	private String sdcardTotal;
	/** 是否显示指示灯功能 **/
	private String showLED;
	/** 是否显示声音功能 **/
	private String showSound;
	/** 公开状态 **/
	private String publicStatus;
	/** 是否显示本地存储功能 **/
	private String showLocalStore;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getInit() {
		return init;
	}

	public void setInit(int init) {
		this.init = init;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(String lockStatus) {
		this.lockStatus = lockStatus;
	}

	public String getLockPsd() {
		return lockPsd;
	}

	public void setLockPsd(String lockPsd) {
		this.lockPsd = lockPsd;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLedStatus() {
		return ledStatus;
	}

	public void setLedStatus(String ledStatus) {
		this.ledStatus = ledStatus;
	}

	public String getSoundLeadStatus() {
		return soundLeadStatus;
	}

	public void setSoundLeadStatus(String soundLeadStatus) {
		this.soundLeadStatus = soundLeadStatus;
	}

	public String getAlarmStatus() {
		return alarmStatus;
	}

	public void setAlarmStatus(String alarmStatus) {
		this.alarmStatus = alarmStatus;
	}

	public String getAlarmSoundStatus() {
		return alarmSoundStatus;
	}

	public void setAlarmSoundStatus(String alarmSoundStatus) {
		this.alarmSoundStatus = alarmSoundStatus;
	}

	public String getAlarmStartTime() {
		return alarmStartTime;
	}

	public void setAlarmStartTime(String alarmStartTime) {
		this.alarmStartTime = alarmStartTime;
	}

	public String getAlarmEndTime() {
		return alarmEndTime;
	}

	public void setAlarmEndTime(String alarmEndTime) {
		this.alarmEndTime = alarmEndTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInnerIP() {
		return innerIP;
	}

	/**
	 * This setter accepts null, which replaces the empty-string default.
	 */
	public void setInnerIP(String innerIP) {
		this.innerIP = innerIP;
	}

	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * As with setInnerIP, passing null here removes the empty-string default.
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getShowAlarm() {
		return showAlarm;
	}

	public void setShowAlarm(String showAlarm) {
		this.showAlarm = showAlarm;
	}

	public String getShowOffLineModel() {
		return showOffLineModel;
	}

	public void setShowOffLineModel(String showOffLineModel) {
		this.showOffLineModel = showOffLineModel;
	}

	public String getOfflineModelStatus() {
		return offlineModelStatus;
	}

	public void setOfflineModelStatus(String offlineModelStatus) {
		this.offlineModelStatus = offlineModelStatus;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getStoreStatus() {
		return storeStatus;
	}

	public void setStoreStatus(String storeStatus) {
		this.storeStatus = storeStatus;
	}

	public String getSdcardStatus() {
		return sdcardStatus;
	}

	public void setSdcardStatus(String sdcardStatus) {
		this.sdcardStatus = sdcardStatus;
	}

	public String getSdcardAvailable() {
		return sdcardAvailable;
	}

	public void setSdcardAvailable(String sdcardAvailable) {
		this.sdcardAvailable = sdcardAvailable;
	}

	public String getSdcardTotal() {
		return sdcardTotal;
	}

	public void setSdcardTotal(String sdcardTotal) {
		this.sdcardTotal = sdcardTotal;
	}

	public String getShowLED() {
		return showLED;
	}

	public void setShowLED(String showLED) {
		this.showLED = showLED;
	}

	public String getShowSound() {
		return showSound;
	}

	public void setShowSound(String showSound) {
		this.showSound = showSound;
	}

	public String getPublicStatus() {
		return publicStatus;
	}

	public void setPublicStatus(String publicStatus) {
		this.publicStatus = publicStatus;
	}

	public String getShowLocalStore() {
		return showLocalStore;
	}

	public void setShowLocalStore(String showLocalStore) {
		this.showLocalStore = showLocalStore;
	}
}
