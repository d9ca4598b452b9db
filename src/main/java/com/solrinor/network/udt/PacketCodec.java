/*
 * Builds and parses packets made of a 16-byte header followed by an encrypted JSON body.
 * encodePacket writes the type into byte 0, the body length from byte 1 on, and a random
 * 4-character key suffix from byte 12. It then encrypts the JSON form of the map with the shared
 * key from UserInfoBean joined to that suffix. decodeJson reads the suffix back from bytes 12–15
 * to rebuild the same key and decrypts everything after bodyOffset. It returns null if any step
 * throws.
 */
package com.solrinor.network.udt;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.log.LogUtil;
import com.solrinor.net.CryptoHelper;
import com.solrinor.net.RandomKeyGen;
import com.solrinor.util.PacketHeader;

import java.util.Map;

import org.json.JSONObject;

/**
 * 网络包编解码
 */
public class PacketCodec {

	private static String TAG = PacketCodec.class.getSimpleName();

	private static CryptoHelper cipher = new CryptoHelper();

	/**
	 * 解密
	 * @param buf
	 * @param bodyOffset
	 * @return
	 */
	public static JSONObject decodeJson(byte[] buf, int bodyOffset) {
		JSONObject jsonObject = null;
		try {
			byte[] byteKey = new byte[4];
			// buf must hold at least 16 bytes; a shorter array throws here, and the method then
			// returns null.
			System.arraycopy(buf, 12, byteKey, 0, 4);

			String key0 = UserInfoBean.getInstance().getKey();
			String key1 = new String(byteKey);
			LogUtil.info(TAG, "key1==" + key1 + ",hex key1==" + PacketHeader.toHexString(byteKey, 0, 4));

			String body = cipher.decrypt(new String(buf, bodyOffset, buf.length - bodyOffset), key0 + key1);

			LogUtil.info(TAG, "body=" + body);
			jsonObject = new JSONObject(body);

			LogUtil.info(TAG, "parser jsonObject=" + jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * 加密
	 * @param body
	 * @param type
	 * @return
	 */
	public static byte[] encodePacket(Map<String, String> body, int type) {
		byte[] buf = null;
		try {
			String key0 = UserInfoBean.getInstance().getKey();
			String key1 = RandomKeyGen.randomString(4);
			LogUtil.info(TAG, "key1=" + key1);

			String json = cipher.encrypt(new JSONObject(body).toString(), key0 + key1);
			json = json.trim();
			// The length is counted in default-charset bytes, the same encoding used for the copy
			// into buf.
			int jsonLen = json.getBytes().length;
			buf = new byte[16 + jsonLen];

			// 包头16个字节：第0字节为type，从第1字节起写包长度
			buf[0] = (byte) (type & 0xFF);
			PacketHeader.writeShort(buf, jsonLen, 1);

			// 从第12字节起写key1，长度不足则补齐0
			System.arraycopy(key1.getBytes(), 0, buf, 12, key1.getBytes().length);
			System.arraycopy(json.getBytes(), 0, buf, 16, jsonLen);
			LogUtil.info(TAG, "packag json=" + json + ",jsonLen=" + jsonLen + ",head Hex===" + PacketHeader.toHexString(buf, 0, 16));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf;
	}
}
