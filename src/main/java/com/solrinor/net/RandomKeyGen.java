/*
 * Builds random alphanumeric strings by drawing each character from a 62-symbol table with
 * SecureRandom.
 */
package com.solrinor.net;

import java.security.SecureRandom;

/**
 * 随机密钥/验证码生成
 */
public class RandomKeyGen {

	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * n个[0-9A-Za-z]的随机字符, 都是单字节; n<=0时返回""
	 */
	public static String randomString(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// nextInt(62) gives 0 to 61, which is always a valid index into CHARS.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
