/*
 * Mutable, serializable record of network endpoints, meaning IP strings with their TCP and UDP
 * ports for the device, center, pass-through, hole-punching, two detection and default
 * pass-through servers, plus a few monitoring and key fields. Besides ordinary construction, the
 * class keeps one static instance. getInstance creates it on first call and returns the same
 * object afterwards, while setServerInfoBean swaps in another object, for example one taken from
 * SolrinorJsonBean.getServerBean. Fields are plain state with no validation: strings start null
 * and numbers start at 0, except that getKeyValue never returns null.
 */
package com.solrinor.bean;

import java.io.Serializable;

/**
 * 主服务器IP消息
 */
public class ServerInfoBean implements Serializable{

	/**
	 * Fixed at 1, so a serialized instance stays readable only while this value is unchanged;
	 * altering it makes deserializing older streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/** 0 为内网，1为外网**/
	private int status;
	/** 0 透传登录登出 1指令透传 **/
	private int dowhat;

	/** 设备设置的外网IP地址 **/
	private String devOuter;
	/** 设备设置的内网IP地址 **/
	private String devInner;
	/** 设备提供UDP端口号 **/
	private int devPortUdp;
	/** 设备提供TCP端口号 **/
	private int devPortTcp;

	/** 中心服务器提供IP **/
	private String linkIP;
	/**  中心服务器的端口**/
	private int linkPort;

	/** 透传服务器IP **/
	private String tranIP;
	/** 透传服务器Tcp端口号  */
	private int tranPortTcp;
	/** 透传服务器Udp端口号  */
	private int tranPortUdp;
	
	/** 中心服务器打洞服务器IP **/
	private String penetrateIP;
	/** 中心服务器打洞服务器的端口 **/
	private int penetratePort;
	
	
	/** 绑定要连接的IP（第一手机检测服务器IP） **/
	private String firstDetectionIP;
	/** 绑定要连接的端口号（第一手机检测服务器Tcp端口号） **/
	private int firstDetectionPortTcp;
	/** 绑定要连接的端口号（第一手机检测服务器Udp端口号） **/
	private int firstDetectionPortUdp;
	
	/** 绑定要连接的IP（第二手机检测服务器IP） **/
	private String secondDetectionIP;
	/** 绑定要连接的端口号（第二手机检测服务器Tcp端口号） **/
	private int secondDetectionPortTcp;
	/** 绑定要连接的端口号（第二手机检测服务器Udp端口号） **/
	private int secondDetectionPortUdp;

	/** 默认透传服务器IP **/
	private String defTranIP;
	/** 默认透传服务器Tcp端口号  */
	private int defTranPortTcp;
	/** 默认透传服务器Udp端口号  */
	private int defTranPortUdp;
	
	/**
	 * Plain string with no default, written and read only through its own accessor pair; no other
	 * method here uses it.
	 */
	private String devConholeser;
	/** 监控时间  **/
	private int transVideoLong;
	
	/** 监控状态  **/
	private String videoStatus;
	
	/**
	 * May hold null internally; getKeyValue is its only reader and normalizes that case.
	 */
	private String keyValue;
	
	public String getVideoStatus() {
		return videoStatus;
	}

	public void setVideoStatus(String videoStatus) {
		this.videoStatus = videoStatus;
	}

	public String getKeyValue() {
		
		// A null key is replaced by the empty string and stored back, so reading changes the
		// field: after setKeyValue(null), the first getKeyValue returns an empty string and the
		// field stays that way until set again.
		if(keyValue == null){
			keyValue = "";
		}
		return keyValue;
	}
	/**
	 * Returns 0 on a fresh instance, the first of the two values listed in the field comment;
	 * nothing here restricts it to 0 or 1.
	 */
	public int getDowhat() {
		return dowhat;
	}

	public void setDowhat(int dowhat) {
		this.dowhat = dowhat;
	}

	/**
	 * Accepts null; the next getKeyValue turns it back into an empty string.
	 */
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
	/**
	 * Returns 0 on a fresh instance; no unit or range is enforced here.
	 */
	public int getTransVideoLong() {
		return transVideoLong;
	}

	public void setTransVideoLong(int transVideoLong) {
		this.transVideoLong = transVideoLong;
	}

	public String getDevConholeser() {
		return devConholeser;
	}

	public void setDevConholeser(String devConholeser) {
		this.devConholeser = devConholeser;
	}

	/**
	 * 实例化
	 */
	private static ServerInfoBean serverInfoBean;

	/**
	 * The first call builds an empty bean with null strings and zero ports and caches it in the
	 * static field. Later calls return that same object, so a value set through one caller is seen
	 * by every caller until setServerInfoBean replaces it.
	 */
	public static ServerInfoBean getInstance() {
		if (serverInfoBean == null) {
			serverInfoBean = new ServerInfoBean();
		}
		return serverInfoBean;
	}

	/** 全局静态变量处理，公共信息的设置与读取 **/
	public static void setServerInfoBean(ServerInfoBean serverBean) {
		// Swaps the shared reference without copying; passing null makes the next getInstance
		// create a new empty bean. Because the field is static, it is not part of any serialized
		// instance.
		serverInfoBean = serverBean;
	}

	public String getDefTranIP() {
		return defTranIP;
	}

	public void setDefTranIP(String defTranIP) {
		this.defTranIP = defTranIP;
	}

	public int getDefTranPortTcp() {
		return defTranPortTcp;
	}

	public void setDefTranPortTcp(int defTranPortTcp) {
		this.defTranPortTcp = defTranPortTcp;
	}

	public int getDefTranPortUdp() {
		return defTranPortUdp;
	}

	public void setDefTranPortUdp(int defTranPortUdp) {
		this.defTranPortUdp = defTranPortUdp;
	}

	public String getPenetrateIP() {
		return penetrateIP;
	}

	public void setPenetrateIP(String penetrateIP) {
		this.penetrateIP = penetrateIP;
	}

	public int getPenetratePort() {
		return penetratePort;
	}

	public void setPenetratePort(int penetratePort) {
		this.penetratePort = penetratePort;
	}

	public String getFirstDetectionIP() {
		return firstDetectionIP;
	}

	public void setFirstDetectionIP(String firstDetectionIP) {
		this.firstDetectionIP = firstDetectionIP;
	}

	public int getFirstDetectionPortTcp() {
		return firstDetectionPortTcp;
	}

	public void setFirstDetectionPortTcp(int firstDetectionPortTcp) {
		this.firstDetectionPortTcp = firstDetectionPortTcp;
	}

	public int getFirstDetectionPortUdp() {
		return firstDetectionPortUdp;
	}

	public void setFirstDetectionPortUdp(int firstDetectionPortUdp) {
		this.firstDetectionPortUdp = firstDetectionPortUdp;
	}

	public String getSecondDetectionIP() {
		return secondDetectionIP;
	}

	public void setSecondDetectionIP(String secondDetectionIP) {
		this.secondDetectionIP = secondDetectionIP;
	}

	public int getSecondDetectionPortTcp() {
		return secondDetectionPortTcp;
	}

	public void setSecondDetectionPortTcp(int secondDetectionPortTcp) {
		this.secondDetectionPortTcp = secondDetectionPortTcp;
	}

	public int getSecondDetectionPortUdp() {
		return secondDetectionPortUdp;
	}

	public void setSecondDetectionPortUdp(int secondDetectionPortUdp) {
		this.secondDetectionPortUdp = secondDetectionPortUdp;
	}

	public String getLinkIP() {
		return linkIP;
	}

	public void setLinkIP(String linkIP) {
		this.linkIP = linkIP;
	}

	public String getTranIP() {
		return tranIP;
	}

	public void setTranIP(String tranIP) {
		this.tranIP = tranIP;
	}

	public int getTranPortTcp() {
		return tranPortTcp;
	}

	public void setTranPortTcp(int tranPortTcp) {
		this.tranPortTcp = tranPortTcp;
	}

	public int getTranPortUdp() {
		return tranPortUdp;
	}

	public void setTranPortUdp(int tranPortUdp) {
		this.tranPortUdp = tranPortUdp;
	}

	/**
	 * Returns 0 on a fresh instance, which the field comment gives as the inner-network value;
	 * nothing here restricts it to 0 or 1.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDevOuter() {
		return devOuter;
	}

	public void setDevOuter(String devOuter) {
		this.devOuter = devOuter;
	}

	public String getDevInner() {
		return devInner;
	}

	public void setDevInner(String devInner) {
		this.devInner = devInner;
	}

	public int getDevPortUdp() {
		return devPortUdp;
	}

	public void setDevPortUdp(int devPortUdp) {
		this.devPortUdp = devPortUdp;
	}

	public int getDevPortTcp() {
		return devPortTcp;
	}

	public void setDevPortTcp(int devPortTcp) {
		this.devPortTcp = devPortTcp;
	}

	/**
	 * Port fields are plain ints with no range check, so a value outside 0 to 65535 is stored and
	 * returned unchanged.
	 */
	public int getLinkPort() {
		return linkPort;
	}

	public void setLinkPort(int linkPort) {
		this.linkPort = linkPort;
	}

	
}
