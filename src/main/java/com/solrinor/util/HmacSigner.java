/*
 * Signs text with HMAC-SHA1 under the given key and returns the 20-byte digest as 40 lowercase hex
 * characters; null text is signed as an empty string.
 */
package com.solrinor.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名(token): HmacSHA1, 小写十六进制
 */
public class HmacSigner {

	/**
	 * 出错时(如key为空)返回"", 不抛异常
	 */
	public static String sign(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] digest = mac.doFinal((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
