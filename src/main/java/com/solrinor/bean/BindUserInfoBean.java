/*
 * Serializable pair describing an account bound to a device: its uid and an int admin flag, kept
 * through plain accessors.
 */
package com.solrinor.bean;

import java.io.Serializable;

/**
 * 绑定设备的家人/朋友账号
 */
public class BindUserInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 是否管理员 **/
	private int isAdmin;
	/** 用户uid **/
	private String uid;

	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
