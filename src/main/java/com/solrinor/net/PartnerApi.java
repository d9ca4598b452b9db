/*
 * Sends encrypted requests to the partner business server, whose endpoint paths are the constants
 * below, each appended to AppConfig.apiBaseUrl. requestServer first makes sure a session key is
 * held in UserInfoBean, fetching one through fetchServerKey if it is missing. It then encrypts the
 * parameters with that key plus a random 4-character prefix and decrypts the reply with the key
 * plus the reply's own 4-character prefix. fetchServerKey performs the same exchange with an
 * 8-character random key only, sending an HMAC token over the id and pcode, and stores the key the
 * server returns.
 */
package com.solrinor.net;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.log.LogUtil;
import com.solrinor.util.AppConfig;
import com.solrinor.util.HmacSigner;
import com.solrinor.util.HttpUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 合作商请求接口
 */
public class PartnerApi {
	private static final String TAG = PartnerApi.class.getSimpleName();
	/** 获取业务服务器key的路径 */
	public static final String PATH_SECURITY = "partnerSecurity.do";
	/** 注册的路径 */
	public static final String PATH_INIT = "partnerInit.do";
	/** 查询用户绑定情况路径 */
	public static final String PATH_CHECK_BIND = "partnerCheckBind.do";
	/** 设备列表查询路径 */
	public static final String PATH_DEV_LIST = "partnerDevList.do";
	/** 查询当前版本号 */
	public static final String PATH_CURRENT = "partnerCurrent.do";
	/** 用户绑定设备 */
	public static final String PATH_ADD_USER = "partnerAddUser.do";
	/** 一个设备下的用户列表 */
	public static final String PATH_BIND_USER_LIST = "partnerBindUserList.do";
	/** 删除用户 */
	public static final String PATH_DELETE_BIND_USER = "partnerDeleteBindUser.do";
	/** 修改设备名称 */
	public static final String PATH_DEV_NAME = "partnerDevName.do";
	/** 修改绑定备注 */
	public static final String PATH_DEV_REMARK = "partnerDevRemark.do";
	/** 设置LED */
	public static final String PATH_SET_LED = "partnerSetLed.do";
	/** 回放 */
	public static final String PATH_PLAY_BACK = "partnerPlayBack.do";
	/** 验证语音绑定 */
	public static final String PATH_VERIFY_BIND = "partnerVerifyBind.do";
	/** 设置语音绑定 */
	public static final String PATH_SET_VOICE = "partnerSetVoice.do";
	/** 查询是否开启语音绑定 */
	public static final String PATH_CHECK_BIND_VOICE = "partnerCheckBindVoice.do";
	/** 获取机器的报警状况 */
	public static final String PATH_GET_ALARM = "partnerGetAlarm.do";
	/** APN上报 */
	public static final String PATH_COMMIT_APN = "partnerCommitApn.do";
	/** 删除报警 */
	public static final String PATH_DELETE_ALARM = "partnerDeleteAlarm.do";
	/** 开关报警 */
	public static final String PATH_SET_ALARM = "partnerSetAlarm.do";
	/** 设置报警时间 */
	public static final String PATH_SET_ALARM_TIME = "partnerSetAlarmTime.do";
	/** 设置持续在线 */
	public static final String PATH_SET_OFF_LINE = "partnerSetOffLine.do";
	/** 删除设备 */
	public static final String PATH_DELETE_DEV = "partnerDeleteDev.do";
	
	/** 设置报警声音 */
	public static final String PATH_SET_ALARM_SOUND = "partnerSetAlarmSound.do";
	
	/** 设置设备本地存储 */
	public static final String PATH_SET_LOCAL_STORE = "partnerSetLocalStore.do";
	
	/** 设置设备本地存储画质*/
	public static final String PATH_SET_LOCAL_STORE_QUALITY = "partnerSetLocalStoreQuality.do";
	
	/** 下载云录像视频文件 */
	public static final String PATH_DOWN_ALARM_VIDEO = "partnerDownAlarmVideo.do";

	/** 查询实时/回放视频的连接方式 */
	public static final String PATH_CONNECT_DEV = "partnerConnectDev.do";

	
	/**
	 * 请求业务服务器
	 * 
	 * @param cont 上下文
	 * @param path 接口路径
	 * @param params 请求参数
	 * @return 解析后的响应,失败时为null
	 */
	public static SolrinorJsonBean requestServer(Context cont,String path,Map<String,String> params) {
		//获取业务服务器key
		String key = UserInfoBean.getInstance().getKey();
		// An empty string from fetchServerKey signals failure, so no request is sent and null is
		// returned.
		if(key == null || key.equals("")){
			if(fetchServerKey(cont).equals("")){
				return null;
			}
			key = UserInfoBean.getInstance().getKey();
		}
		// Parameters are joined as key:value pairs separated by "&", in the map's iteration order,
		// with no escaping. For example, {a=1, b=2} becomes "a:1&b:2". An empty map gives "".
		String temp = "";
		Set<Entry<String, String>> entry = params.entrySet();
		int index = 0;
		for(Iterator<Entry<String, String>> iterator = entry.iterator();iterator.hasNext();){
			Entry<String,String> data = iterator.next();
			if(index == 0){
				temp = data.getKey() + ":" + data.getValue();
			}else{
				temp = temp + "&" + data.getKey() + ":" + data.getValue();
			}
			index ++;
			LogUtil.info(TAG, data.getKey() + "-->" + data.getValue());
		}
		LogUtil.info(TAG, "temp=" + temp);
		
		// This prefix is sent in clear ahead of the cipher text. Appended to the session key, it
		// forms the encryption key, and the server answers the same way, as read at 325.
		String sendKey = RandomKeyGen.randomString(4);
		String provingUrl = AppConfig.apiBaseUrl 
				+ path + "?data="
				+ sendKey
				+ new CryptoHelper().encrypt(temp, key + sendKey);

		LogUtil.info(TAG, "加密的请求Url=" + provingUrl);
		String response = HttpUtil.request(cont, provingUrl);
		LogUtil.info(TAG, "服务器返回的数据="+response);
		// Callers must handle null here as well as for a missing key.
		if(response.equals("")){
			return null;
		}
		String returnKey = response.substring(0, 4);
		response = new CryptoHelper().decrypt(response.substring(4), key + returnKey);
		
		// Logs the reply in 1000-character chunks. A length of 2500 gives the chunks 0–1000,
		// 1000–2000 and 2000–2500. A length of 2000 also runs three times, the last chunk being
		// empty.
		int maxLogSize = 1000;
	    for(int i = 0; i <= response.length() / maxLogSize; i++) {
	        int start = i * maxLogSize;
	        int end = (i+1) * maxLogSize;
	        end = end > response.length() ? response.length() : end;
	        LogUtil.info(TAG, response.substring(start, end));
	    }
		SolrinorJsonBean solrinorBean = null;
		
		// These four paths go through ResponseParser; every other path is mapped by fastjson
		// directly onto SolrinorJsonBean.
		if(path.equals(PATH_DEV_LIST) || path.equals(PATH_BIND_USER_LIST) || path.equals(PATH_ADD_USER) || path.equals(PATH_GET_ALARM)){
			solrinorBean = ResponseParser.parseSolrinorJson(response);
		}else{
			solrinorBean = JSON.parseObject(response,SolrinorJsonBean.class);
		}
		
		return solrinorBean;
	}

	/**
	 * 从业务服务器获取key并保存
	 * @param cont
	 * @return 返回数据的前缀key,失败时为空串
	 */
	private static String fetchServerKey(Context cont){
		// Stays "" unless the reply has at least 8 characters.
		String returnKey = "";
		try {
			// No session key exists yet, so this random key alone encrypts the parameters.
			String tempKey = RandomKeyGen.randomString(8);
			String pCode = UserInfoBean.getInstance().getPcode();
			String id = "android";
			String temptoken = HmacSigner.sign("YOUR_PARTNER_TOKEN_SECRET",id + pCode);
			String tempParams = "id:"+id+"&pcode:"+pCode+"&token:"+temptoken;
			String tempUrl = AppConfig.apiBaseUrl
					+ PATH_SECURITY + "?data="
					+ tempKey
					+ new CryptoHelper().encrypt(tempParams, tempKey);
			LogUtil.error(TAG,"获取加密key参数tempParams->"+"id:"+id+"&pcode:"+pCode);
			LogUtil.error(TAG,"获取加密key链接->"+tempUrl);
			String tempstr = HttpUtil.request(cont, tempUrl);
			
			try{
				 // The reply's first 8 characters are the key for decrypting the rest. If
				 // decryption throws, parsing continues on the undecoded text.
				 returnKey = tempstr.substring(0, 8);
				 tempstr = new CryptoHelper().decrypt(tempstr.substring(8), returnKey);
			}catch(Exception e){
				LogUtil.error(TAG,"业务服务器返回数据解码报错！！！！！！！！！");
			}
			LogUtil.error(TAG,"获取key服务器返回数据->"+(tempstr == null ? 0 : tempstr.length()));
			SolrinorJsonBean solrinorJsonBean = JSON.parseObject(tempstr.trim(), SolrinorJsonBean.class);
			// The trimmed key is kept for later requestServer calls. Any exception in this block,
			// such as a reply without a server bean, makes the method return "".
			UserInfoBean.getInstance().setKey(solrinorJsonBean.getServerBean().getKeyValue().trim());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "从业务获得key的时候出错！！！！");
			return "";
		}
		// Returns the reply's prefix, not the stored key; requestServer only checks whether it is
		// empty.
		return returnKey;
	}
}
