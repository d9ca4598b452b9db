/*
 * Holds the per-day playback list as one raw string; this class does no splitting.
 */
package com.solrinor.bean;

/**
 * 回放列表
 */
public class PlayBackBean {

	/** 按天分组的回放列表, 组间用";"分隔, 组内"日期,项1,项2..." **/
	private String videoDaylist;

	public String getVideoDaylist() {
		return videoDaylist;
	}

	public void setVideoDaylist(String videoDaylist) {
		this.videoDaylist = videoDaylist;
	}
}
