/*
 * Holds a uid and a list of security questions, both null until set; SolrinorJsonBean carries this
 * type in both its userInfo and userBean fields.
 */
package com.solrinor.bean;

import java.util.List;

public class UserJsonBean {

	/** 登录时候返回信息uid **/
	private String uid;
	/** 上次登录时候输入手机返回的安全问题 **/
	private List<SecurityQuestion> question;
	
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}

	public List<SecurityQuestion> getQuestion() {
		return question;
	}

	public void setQuestion(List<SecurityQuestion> question) {
		this.question = question;
	}
}
