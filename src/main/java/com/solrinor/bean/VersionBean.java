/*
 * Update flag and resource URL, the version payload of SolrinorJsonBean; updateStatus is 0 on a
 * new instance, and neither value is checked.
 */
package com.solrinor.bean;

public class VersionBean {

	/** 更新状态 0否 1是 **/
	private int updateStatus;		
	
	/** 更新URL **/
	private String resourceUrl;

	public int getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}
	
	
}
