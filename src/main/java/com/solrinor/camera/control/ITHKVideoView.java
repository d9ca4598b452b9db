/*
 * Opens the device viewing screens and fetches a device's list of recording days. Each play method
 * packs the device id, alias and a fixed status code into a Bundle, then starts ControlActivity or
 * PlayBackVideoActivity. getPlayBackListWithSid queries the server on a new thread and turns the
 * reply into a status code. That code goes to a Handler, which passes it to the listener on the
 * thread that built this object. On success, the formatted list is first stored in
 * playbackListJsonChar so the listener can read it.
 */
package com.solrinor.camera.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.ControlActivity;
import com.solrinor.camera.PlayBackVideoActivity;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.HmacSigner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类封装了播放视频界面（实时视频、录像回放、本地云录制）
 */

public class ITHKVideoView{
	private final String TAG = ITHKVideoView.class.getSimpleName();
	private Context context;
	/**
	 * Message.what value for a playback-list result; handleMessage ignores other values.
	 */
	private final int STATUS_PLAYBACKLIST = 0;     // 获取录像列表线程标识
	private ITHKStatusListener getPlayBackListListener;
	/**
	 * Written by the worker thread before the OK message is posted; other outcomes leave the
	 * previous value in place.
	 */
	public String playbackListJsonChar;
	
	public ITHKVideoView (Context context){
		this.context = context;
	}
	
	/**
	 * 实时查看视频
	 * @param devId：设备ID
	 * @param devAlias:设备名称
	 * @param deviceVersion：设备版本
	 */
	public void playRealTimeVideoOfDevice(String devId,String devAlias,String deviceVersion){
		Intent intent = new Intent();
		intent.setClass(context,ControlActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("sid", devId);
		bundle.putString("title", devAlias);
		// Fixed status for the live view; the playback methods send "4" and "5" to
		// PlayBackVideoActivity instead.
		bundle.putString("status", "0");
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 根据设备ID获取相应的录像列表
	 * @param devId：设备ID
	 */
	public void getPlayBackListWithSid(final String devId){
		Thread myThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				///////////////////////////////////////////////////////////////////////////
				// 请求录像列表(partnerPlayBack.do)
				///////////////////////////////////////////////////////////////////////////
				String pcode = UserInfoBean.getInstance().getPcode();
				String umac = UserInfoBean.getInstance().getUMac();
				// The token signs the device id followed by the umac, in that order, and goes to
				// the server beside sid, umac and pcode.
				String token = HmacSigner.sign("YOUR_TOKEN_KEY", devId+umac);
				
				Map<String, String> devBindMap = new HashMap<String, String>();
				devBindMap.put("sid", devId);
				devBindMap.put("umac", umac);
				devBindMap.put("pcode", pcode);
				devBindMap.put("token", token);
				SolrinorJsonBean playbackListBean = PartnerApi.requestServer(context, "partnerPlayBack.do", devBindMap);
				// A null bean from PartnerApi is reported as a timeout, and the thread stops here.
				if (playbackListBean == null) {
					/**
					 * 录像列表获取失败；
					 */
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_Timeout;
					handler.sendMessage(msg);
					return;
				}
				// Status strings are trimmed and compared without regard to case; a status that
				// matches no branch posts no message, so the listener is not called.
				if (playbackListBean.getStatus().trim().equalsIgnoreCase("OK")) {
					/**
					 * 获取录像列表成功；
					 */
					String str = playbackListBean.getPlayBack().getVideoDaylist();
					// The day list is flattened, then wrapped in JSON with status OK; if building
					// the JSON fails the field becomes null, but OK is still posted.
					String videoDayList = splicingCharacter(str);
					playbackListJsonChar = playBackListDateToJson(videoDayList,"OK");
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_OK;
					handler.sendMessage(msg);
				} else if (playbackListBean.getStatus().trim().equalsIgnoreCase("ERRORCODE")) {
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_ErrorCode;
					handler.sendMessage(msg);
				}else if (playbackListBean.getStatus().trim().equalsIgnoreCase("ERROR")) {
					/**
					 * 服务器返回失败
					 */
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_Error;
					handler.sendMessage(msg);
				}else if (playbackListBean.getStatus().trim().equalsIgnoreCase("OFFLINE")) {
					/**
					 * 设备离线
					 */
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_OffLine;
					handler.sendMessage(msg);
				}
				else if (playbackListBean.getStatus().trim().equalsIgnoreCase("NOSDCARD")) {
					/**
					 * 没有SD卡
					 */
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_NoSDCard;
					handler.sendMessage(msg);
				}
				else if (playbackListBean.getStatus().trim().equalsIgnoreCase("NOLIST")) {
					/**
					 * 暂无录像文件列表
					 */
					Message msg = handler.obtainMessage();
					msg.what=STATUS_PLAYBACKLIST;
					msg.arg1 = ITHKStatus.kIS_NoList;
					handler.sendMessage(msg);
				}
			}
		});
		myThread.start();
	}
	
	/**
	 * 回放视频
	 * @param devId			设备ID
	 * @param devAlias		设备别名
	 * @param deviceVersion	设备版本
	 * @param playTime		视频播放日期
	 */
	public void playPlaybackVideoForDevice(String devId,String devAlias,String deviceVersion,String playTime){
		// Fewer than eight characters shows a toast and starts nothing.
		if(playTime.length() < 8){
			Toast.makeText(context, "日期格式不对", Toast.LENGTH_SHORT).show();
			return;
		}

		String datePart = playTime.substring(0, 8);
		String timePart = playTime.substring(8, playTime.length());
		// A dash is inserted after the first eight characters, e.g. 12345678901 becomes
		// 12345678-901; exactly eight characters leaves a trailing dash.
		playTime = datePart + "-" + timePart;

		Intent intent = new Intent();
		intent.setClass(context,PlayBackVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("sid", devId);
		bundle.putString("title", devAlias);
		bundle.putString("status", "4");
		bundle.putString("date",playTime);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 播放告警录像
	 * @param devId：设备ID
	 * @param devAlias：设备名称
	 * @param deviceVersion：设备版本
	 * @param alarmTime:播放视频的时间
	 */
    public void playAlarmVideoForDevice(String devId,String devAlias,String deviceVersion,String alarmTime){
		
		if(alarmTime.length() < 8){
			Toast.makeText(context, "日期格式不对", Toast.LENGTH_SHORT).show();
			return;
		}

		// Dashes are dropped, and spaces and colons become dashes, so YYYY-MM-DD hh:mm:ss turns
		// into YYYYMMDD-hh-mm-ss; the length check above counts the separators too.
		String time = alarmTime.replace("-", "").replace(" ", "-").replace(":", "-");
		Intent intent = new Intent();
		intent.setClass(context,PlayBackVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("sid", devId);
		bundle.putString("title", devAlias);
		bundle.putString("status", "5");
		bundle.putString("date", time);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
    
    
    public void setGetPlayBackListListener(ITHKStatusListener listener){
    	getPlayBackListListener = listener;
    }
    
    /**
	  * 处理子线程返回结果的handler
	  */
     private Handler handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             super.handleMessage(msg);
             // The Handler is built with no Looper argument, so it runs on the constructing
             // thread, which must have a Looper; the listener must already be set when a result
             // arrives.
             if(msg.what == STATUS_PLAYBACKLIST){
            	 getPlayBackListListener.ithkStatus(msg.arg1);
             }
         }
     };
 	
     /**
      * 拼接字符：按“;”分日，每日的首项与其后各项依次拼接，以“,”分隔
      */
     private static String splicingCharacter(String str){
    	 String jsonChar = "";
    	 // Each ';' section is one day, and its first ',' item is prefixed to every later item,
    	 // e.g. a,1,2;b,3 gives a1,a2,b3; an empty input returns an empty string.
    	 String[] day = str.split(";");
    	 for(int i = 0;i<day.length ;i++){
    		 String[] hours = day[i].split(",");
    			 for(int x = 1;x<hours.length;x++){
    				 String temp = hours[0];
    				 // Only the last item of the last day omits the comma; if the last day has no
    				 // items, the previous trailing comma stays, as in a,1;b giving a1,.
    				 if(i==(day.length-1)&&x==(hours.length-1)){
    					 jsonChar+= temp+hours[x];
    				 }else{
    					 jsonChar+= temp+hours[x]+",";
    				 }
    			 }
    	 }
    	 return jsonChar;
     }
     
     /**
      * 将录像列表与状态封装为JSON字符串，失败时返回null
      */
     private String playBackListDateToJson(String str,String status){
    	 try{
    		JSONObject obj = new JSONObject();
			obj.put("playBackList",str);
			obj.put("status", status);
			// On success, str is replaced by the text of an object with keys playBackList and
			// status.
			str = obj.toString();
    	 }catch (JSONException e){
    		 e.printStackTrace();
    		 str = null;
    	 }
    	 return str;
     }
     
     
}
