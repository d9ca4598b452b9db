/*
 * Encrypts and decrypts the JSON control messages exchanged with the device. The key is the user's
 * stored key followed by 4 characters carried in each packet at offset 3. Byte 0 is set to 50, the
 * ciphertext length goes in through PacketHeader.writeShort, and the ciphertext starts at byte 8.
 * Both methods are synchronized on the class and share one cipher, and both return null on any
 * error.
 */
package com.solrinor.net;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.log.LogUtil;
import com.solrinor.util.PacketHeader;

import java.util.Map;

import org.json.JSONObject;

/*
 * packet fabrication and extraction helper class
 */
public class PacketCodec{
	// ///////////////////////////////////////////////////////////
	// static members
	// ///////////////////////////////////////////////////////////
	private static String TAG = PacketCodec.class.getSimpleName();
	/**
	 * One instance is shared by both methods; their class-level synchronization serializes its
	 * use.
	 */
	private static CryptoHelper cipher = new CryptoHelper();

	/**
	 * 解析终端回复的消息
	 */
	public synchronized static JSONObject parseResponse(byte[] bytePacket, int offSize, int length){
		JSONObject jsonObject = null;
		String appkey = "";
		String json = "";
		String key = null;
		try{
			byte[] keyBytes = new byte[4];
			// Reads the packet's 4 key bytes at offset 3, the same place buildPacket writes them.
			System.arraycopy(bytePacket, 3, keyBytes, 0, 4);
			key = UserInfoBean.getInstance().getKey();
			String keyString = new String(keyBytes);
			appkey = key + keyString;
			try{
				// Only the bytes from offSize for length are decrypted, after trimming.
				json = cipher.decrypt(new String(bytePacket, offSize, length).trim(), appkey);
				jsonObject = new JSONObject(json);
			} catch (Exception e){
				e.printStackTrace();
			}
			// If decryption failed, jsonObject is null. This call then throws, the outer catch
			// handles it, and null is returned.
			LogUtil.info(TAG, "parser jsonObject="+jsonObject.toString());
		} catch (Exception e){
			LogUtil.error(TAG,e);
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * 组包
	 */
	public synchronized static byte[] buildPacket(Map<String, String> hashMap){
		try{
			String appkey = "";
			String json = "";
			String key = "";
			key = UserInfoBean.getInstance().getKey();
			/* 生成随机的4位加密密钥字符串 */
			String secretKey = RandomKeyGen.randomString(4);
			appkey = key + secretKey;
			json = cipher.encrypt(new JSONObject(hashMap).toString(), appkey).trim();
			int length = json.getBytes().length;
			// An 8-byte header plus the ciphertext: a 120-byte ciphertext gives a 128-byte packet.
			byte[] bytePacket = new byte[8 + length];
			bytePacket[0] = 50;
			PacketHeader.writeShort(bytePacket, length, 1);
			// Placed at offset 3 so the receiver can rebuild the key, as parseResponse does.
			System.arraycopy(secretKey.getBytes(), 0, bytePacket, 3, secretKey.getBytes().length);
			/* 填充内容到数组 */
			System.arraycopy(json.getBytes(), 0, bytePacket, 8, length);
			LogUtil.info(TAG, "packag json="+json+",jsonLen="+length);
			return bytePacket;
		} catch (Exception e){
			LogUtil.error(TAG,e);
			e.printStackTrace();
		}
		return null;
	}
}
