/*
 * Encrypts and decrypts strings with AES, keyed by the MD5 of a passphrase, and carries the
 * ciphertext as URL-safe Base64. Both directions catch every error and return an empty string
 * instead.
 */
package com.solrinor.net;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求及数据包的加解密: AES/ECB/PKCS5Padding, 密钥为key的MD5,
 * 密文为URL安全的Base64(无填充、无换行). 每次调用新建Cipher, 可多线程共用.
 */
public class CryptoHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	/**
	 * 加密, 失败时返回""
	 */
	public String encrypt(String plain, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			// PKCS5 pads to whole 16-byte blocks. A 5-byte plaintext becomes 16 bytes, which is 22
			// Base64 characters without padding.
			byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
			return Base64.encodeToString(data, BASE64_FLAGS);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 解密, 输入先去掉首尾空白; 密文不对或key不对时返回""
	 */
	public String decrypt(String cipherText, String key) {
		try {
			// The same flags as encrypt must be used here, or the URL-safe alphabet would not
			// decode.
			byte[] data = Base64.decode(cipherText.trim(), BASE64_FLAGS);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/* 任意长度的key取MD5得到16字节的AES密钥 */
	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(md5, "AES");
	}
}
