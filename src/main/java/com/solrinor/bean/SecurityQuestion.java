/*
 * Serializable holder for a single security question text, with one getter and setter.
 */
package com.solrinor.bean;

import java.io.Serializable;

/**
 * 安全问题
 */
public class SecurityQuestion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 问题 **/
	private String question;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
}
