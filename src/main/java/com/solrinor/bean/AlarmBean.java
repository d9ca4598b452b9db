/*
 * Serializable holder for one alarm record: its ID, alarm time, read and downloaded flags, and the
 * device that raised it. The device is a nested DeviceInfoBean, which also implements
 * Serializable, so the whole record serializes together.
 */
package com.solrinor.bean;

import java.io.Serializable;

/**
 * 报警信息
 */
public class AlarmBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 报警ID **/
	private String alarmID;
	/** 是否已读 0否 1是 **/
	private int isRead;
	/** 报警视频是否已下载 0否 1是 **/
	private int isDownload;
	/** 报警时间 **/
	private String alarmTime;
	/** 报警的设备 **/
	private DeviceInfoBean devInfo;

	public String getAlarmID() {
		return alarmID;
	}

	public void setAlarmID(String alarmID) {
		this.alarmID = alarmID;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getIsDownload() {
		return isDownload;
	}

	public void setIsDownload(int isDownload) {
		this.isDownload = isDownload;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public DeviceInfoBean getDevInfo() {
		return devInfo;
	}

	public void setDevInfo(DeviceInfoBean devInfo) {
		this.devInfo = devInfo;
	}
}
