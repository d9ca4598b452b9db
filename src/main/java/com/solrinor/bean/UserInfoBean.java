/*
 * Process-wide store of the current user's session data: account identifiers and password, Wi-Fi
 * settings, device and demo lists, notices, alarms, security questions, bound users, server
 * endpoints, status flags and video stream parameters. The constructor is private, so outside
 * deserialization only getInstance creates objects; it caches one in a static field, and
 * setUserInfoBean and setInfoBean both replace that reference. Two methods derive values: getUMac
 * joins uid, pcode and MAC address into one identifier, and getDemoUMac does the same with a fixed
 * demo number. Everything else is plain storage.
 */
package com.solrinor.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户数据信息 保存用户的各种数据 ，方便取用
 */
public class UserInfoBean implements Serializable {

	/** 打印用TAG **/
	private static final String TAG = UserInfoBean.class.getSimpleName();

	/**
	 * Fixed at 1 and also exposed by getSerialversionuid. Static fields such as the shared
	 * instance and TAG are not part of the serialized form.
	 */
	private static final long serialVersionUID = 1L;
	/** 网络名称 **/
	private String netName;
	/** 网络密码 **/
	private String netPassWord;
	/** 设置wifi是开放还是加密 WIFI ， GPRS **/
	private String netType;
	/** 服务器分配的唯一标识（UID） **/
	private String uid;
	/** 用户识别码 **/
	private String pcode;
	/** 用户密码 **/
	private String userPass;

	/** 管理者手机号码 **/
	private String adminPhoneNumber;
	/** 验证号码 **/
	private String provingNumber;
	/** 昵称 **/
	private String nickName;

	/** 设备的ID **/
	private String devSid;
	/** 设备的名称 **/
	private String devName;

	/** 管理员的状态 */
	private int adminStatus;

	/** 客户端版本号 */
	private String version;
	/** 设备的mac地址 **/
	private String macAddress;

	/** 当前连接的wifi的名称 **/
	private String currentWifiName;

	/** * 设备信息集合 */
	private List<DeviceInfoBean> deviceInfoBeanList;

	/** * DeMo设备信息集合 */
	private List<DeviceInfoBean> demoVideoInfoBeanList;
	
	/** 通告信息 **/
	private List<NoticeBean> noticeBeanList;
	
	/** 报警信息 **/
	private List<AlarmBean> alarmBeanList;
	
	/** 安全问题 **/
	private List<SecurityQuestion> securityQuestionBeanList;
	

	/** NAT返回的结果 **/
	private int natType;

	/** TCP连接的情况 **/
	private int tcpType;

	/** userInfoBean **/
	private static UserInfoBean infoBean;

	private String videoStatus;

	private String playBackDate;

	/** 服务器信息 */
	private String ZZ_server_ip = "";
	/** 服务器的TCP的端口 */
	private int ZZ_server_tcp_port = 0;
	/** 服务器UDP的端口 */
	private int ZZ_server_udp_port = 0;
	/** 中心检测服务器信息 */
	private String CL_server_ip = "";
	/** 中心检测服务器TCP的端口 */
	private int CL_server_tcp_port = 0;
	
	/**是否共享了设备**/
	private boolean isHave_I2_1_Device;
	
	/**是否有新警报**/
	private boolean isHave_new_alarmMessage;
	
	/**是否有新系统消息**/
	private boolean isHave_UnRead_sysMessage;
	/**网络检测是否完成**/
	private boolean isNetCheckFinish;
	
	/** 视频解析数据 */
	private byte[] pps;
	/**
	 * Stored and returned by reference like pps. No copy is made, so later writes to the caller's
	 * array show up here.
	 */
	private byte[] sps;
	private int videoWidth;
	private int videoHeight;
	private int frame;
	private String key;
	
	
	/**
	 * Also read by getUMac, where it follows the uid after an underscore.
	 */
	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getPps() {
		return pps;
	}

	public void setPps(byte[] pps) {
		this.pps = pps;
	}

	public byte[] getSps() {
		return sps;
	}

	public void setSps(byte[] sps) {
		this.sps = sps;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * False on a new instance, like the other flag fields, until its setter changes it.
	 */
	public boolean isNetCheckFinish() {
		return isNetCheckFinish;
	}

	public void setNetCheckFinish(boolean isNetCheckFinish) {
		this.isNetCheckFinish = isNetCheckFinish;
	}

	public boolean isHave_UnRead_sysMessage() {
		return isHave_UnRead_sysMessage;
	}

	public void setHave_UnRead_sysMessage(boolean isHave_UnRead_sysMessage) {
		this.isHave_UnRead_sysMessage = isHave_UnRead_sysMessage;
	}

	public boolean isHave_new_alarmMessage() {
		return isHave_new_alarmMessage;
	}

	public void setHave_new_alarmMessage(boolean isHave_new_alarmMessage) {
		this.isHave_new_alarmMessage = isHave_new_alarmMessage;
	}

	public boolean isHave_I2_1_Device() {
		return isHave_I2_1_Device;
	}

	public void setHave_I2_1_Device(boolean isHave_I2_1_Device) {
		this.isHave_I2_1_Device = isHave_I2_1_Device;
	}

	public List<AlarmBean> getAlarmBeanList() {
		return alarmBeanList;
	}

	public void setAlarmBeanList(List<AlarmBean> alarmBeanList) {
		this.alarmBeanList = alarmBeanList;
	}

	/**
	 * Starts as the empty string rather than null, as does ZZ_server_ip; the matching ports start
	 * at 0.
	 */
	public String getCL_server_ip() {
		return CL_server_ip;

	}

	public void setCL_server_ip(String cL_server_ip) {
		CL_server_ip = cL_server_ip;
	}

	public int getCL_server_tcp_port() {
		return CL_server_tcp_port;
	}

	public void setCL_server_tcp_port(int cL_server_tcp_port) {
		CL_server_tcp_port = cL_server_tcp_port;
	}

	/** 帐号锁，帐号登录错误信息集合 **/
	private Map<String, Integer> lockErrorCount = new HashMap<String, Integer>();
	/** 家人好友集合 */
	private List<BindUserInfoBean> userInfoBeanList;
	
	public List<BindUserInfoBean> getUserInfoBeanList() {
		return userInfoBeanList;
	}

	public void setUserInfoBeanList(List<BindUserInfoBean> userInfoBeanList) {
		this.userInfoBeanList = userInfoBeanList;
	}

	/** 获取帐号登录错误次数集合 **/
	public Map<String, Integer> getLockErrorCountMap() {
		// Hands out the live map created with the instance, so callers add or reset per-account
		// counts directly in it. It is never null on a constructed instance, and no method
		// replaces it.
		return lockErrorCount;
	}

	/** 获取安全问题 **/
	public List<SecurityQuestion> getSecurityQuestionBeanList() {
		return securityQuestionBeanList;
	}

	/** 设置安全问题 **/
	public void setSecurityQuestionBeanList(List<SecurityQuestion> securityQuestionBeanList) {
		this.securityQuestionBeanList = securityQuestionBeanList;
	}

	/** 设置系统通告 ***/
	public void setNoticeBeanList(List<NoticeBean> noticeBeanList) {
		this.noticeBeanList = noticeBeanList;
	}

	/** 获取系统通告 **/
	public List<NoticeBean> getNoticeBeanList() {
		return noticeBeanList;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getVideoStatus() {
		return videoStatus;
	}

	public void setVideoStatus(String videoStatus) {
		this.videoStatus = videoStatus;
	}

	public String getPlayBackDate() {
		return playBackDate;
	}

	public void setPlayBackDate(String playBackDate) {
		this.playBackDate = playBackDate;
	}

	public String getZZ_server_ip() {
		return ZZ_server_ip;
	}

	public void setZZ_server_ip(String zZ_server_ip) {
		ZZ_server_ip = zZ_server_ip;
	}

	public int getZZ_server_tcp_port() {
		return ZZ_server_tcp_port;
	}

	public void setZZ_server_tcp_port(int zZ_server_tcp_port) {
		ZZ_server_tcp_port = zZ_server_tcp_port;
	}

	public int getZZ_server_udp_port() {
		return ZZ_server_udp_port;
	}

	public void setZZ_server_udp_port(int zZ_server_udp_port) {
		ZZ_server_udp_port = zZ_server_udp_port;
	}

	/**
	 * Returns the cached instance without creating one. Unlike getInstance, it gives null before
	 * the first getInstance call or after null has been set.
	 */
	public static UserInfoBean getInfoBean() {
		return infoBean;
	}

	/**
	 * Same effect as setUserInfoBean: replaces the shared reference used by getInstance.
	 */
	public static void setInfoBean(UserInfoBean infoBean) {
		UserInfoBean.infoBean = infoBean;
	}

	/**
	 * Returns the serialVersionUID constant, which is 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getCurrentWifiName() {
		return currentWifiName;
	}

	public void setCurrentWifiName(String currentWifiName) {
		this.currentWifiName = currentWifiName;
	}

	/**
	 * Builds uid, underscore, pcode, comma, MAC address; for uid u1, pcode p9 and MAC aa:bb the
	 * result is u1_p9,aa:bb. StringBuilder writes a null part as the text null, so an unset uid
	 * gives null_p9,aa:bb.
	 */
	public String getUMac() {
		return new StringBuilder().append(getUid()).append("_").append(getPcode()).append(",")
		.append(getMacAddress()).toString();
	}

	/**
	 * Same layout as getUMac, but the fixed demo number that getDemoUid returns replaces uid and
	 * pcode, followed by a comma and the MAC address.
	 */
	public String getDemoUMac() {
		return new StringBuilder().append("13800138000").append(",")
		.append(getMacAddress()).toString();
	}

	/**
	 * 0 on a new instance; meanings of other values are not defined here.
	 */
	public int getTcpType() {
		return tcpType;
	}

	public void setTcpType(int tcpType) {
		this.tcpType = tcpType;
	}

	public int getNatType() {
		return natType;
	}

	public void setNatType(int natType) {
		this.natType = natType;
	}

	public List<DeviceInfoBean> getDemoVideoInfoBeanList() {
		return demoVideoInfoBeanList;
	}

	public void setDemoVideoInfoBeanList(List<DeviceInfoBean> demoVideoInfoBeanList) {
		this.demoVideoInfoBeanList = demoVideoInfoBeanList;
	}

	/**
	 * Returns the stored list itself, null until set, so changes made through it alter this shared
	 * state.
	 */
	public List<DeviceInfoBean> getDeviceInfoBeanList() {
		return deviceInfoBeanList;
	}

	public void setDeviceInfoBeanList(List<DeviceInfoBean> deviceInfoBeanList) {
		this.deviceInfoBeanList = deviceInfoBeanList;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** 私有 **/
	private UserInfoBean() {
	}

	/** 实例化 **/
	public static UserInfoBean getInstance() {
		// The first call creates and caches the instance; later calls return it, so all callers
		// share one object with its lists and flags.
		if (infoBean == null) {
			infoBean = new UserInfoBean();
		}
		return infoBean;
	}

	/** 全局静态变量处理，公共信息的设置与读取 **/
	public static void setUserInfoBean(UserInfoBean userInfoBean) {
		// Swaps the shared reference without copying; null makes the next getInstance build a
		// fresh, empty bean.
		infoBean = userInfoBean;
	}

	/** netName **/
	public String getNetName() {
		return netName;
	}

	public void setNetName(String netName) {
		this.netName = netName;
	}

	public String getNetPassWord() {
		return netPassWord;
	}

	public void setNetPassWord(String netPassWord) {
		this.netPassWord = netPassWord;
	}

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getUid() {
		return uid;
	}
	
	/**
	 * Ignores the uid field and returns the fixed demo number that getDemoUMac also uses.
	 */
	public String getDemoUid() {
		return "13800138000";
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}

	public String getUserPass() {
		return userPass;
	}

	public String getAdminPhoneNumber() {
		return adminPhoneNumber;
	}

	/**
	 * Writes adminPhoneNumber, which getAdminPhoneNumber reads back.
	 */
	public void setAmdinPhoneNumber(String amdinPhoneNumber) {
		this.adminPhoneNumber = amdinPhoneNumber;
	}

	public String getProvingNumber() {
		return provingNumber;
	}

	public void setProvingNumber(String provingNumber) {
		this.provingNumber = provingNumber;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getDevSid() {
		return devSid;
	}

	public void setDevSid(String devSid) {
		this.devSid = devSid;
	}

	public int getAdminStatus() {
		return adminStatus;
	}

	public void setAdminStatus(int adminStatus) {
		this.adminStatus = adminStatus;
	}

}
