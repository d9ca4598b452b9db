/*
 * Serializable holder for one system notice as received: ID, type, title, abstract, content, link
 * and date, all stored as strings. The ids field sits beside id and holds several notice IDs in
 * one string, which this class neither splits nor checks.
 */
package com.solrinor.bean;

import java.io.Serializable;

/**
 * 系统通告
 */
public class NoticeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 摘要 **/
	private String abs;
	/** 类型 **/
	private String type;
	/** 通告ID **/
	private String id;
	/** 通告ID集合 **/
	private String ids;
	/** 内容 **/
	private String content;
	/** 标题 **/
	private String title;
	/** 链接 **/
	private String url;
	/** 日期 **/
	private String date;

	public String getAbs() {
		return abs;
	}

	public void setAbs(String abs) {
		this.abs = abs;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
