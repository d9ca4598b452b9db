/*
 * Four int link flags for third-party account providers, all 0 on a new instance and stored
 * without checks.
 */
package com.solrinor.bean;

/**
 * Fields are package-private, so classes in com.solrinor.bean can read them without the accessors.
 */
public class ThirdPartyAccountBean {

	/** qq **/
	int relQQ;

	/** 新浪 **/
	int relSina;

	/** 微信 **/
	int relWeixin;

	/** 支付宝 **/
	int relAlipay;

	public int getRelAlipay() {
		return relAlipay;
	}

	public void setRelAlipay(int relAlipay) {
		this.relAlipay = relAlipay;
	}

	public int getRelQQ() {
		return relQQ;
	}

	public void setRelQQ(int relQQ) {
		this.relQQ = relQQ;
	}

	public int getRelSina() {
		return relSina;
	}

	public void setRelSina(int relSina) {
		this.relSina = relSina;
	}

	public int getRelWeixin() {
		return relWeixin;
	}

	public void setRelWeixin(int relWeixin) {
		this.relWeixin = relWeixin;
	}

}
