/*
 * Opens a video link to a device on a background thread, choosing a strategy from the server
 * bean's mode value (direct to the inner address, outer address, UDP hole punching, or relay
 * server). Each strategy writes the target IP, port and transport into the shared static fields of
 * AppConfig before calling connector.init. On failure it falls back along a chain: direct goes to
 * punching or relay, outer goes to relay, and punching goes to relay after a 5-second timer. The
 * connector reports its status to messageHandler, which cancels the punch timer, starts the UDT
 * server, triggers the relay fallback and passes progress and timeouts on to the UI handler.
 */
package com.solrinor.net;

import android.os.Handler;
import android.os.Message;

import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.control.ITHKStatus;
import com.solrinor.log.LogUtil;
import com.solrinor.util.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager{
	
	private final String TAG = ConnectionManager.class.getSimpleName();
	UserInfoBean userInfo = UserInfoBean.getInstance();
	AlarmVideoTransfer connector = null;
	private String alarmId;
	/**
	 * Marked volatile because punchThrough assigns it on the worker thread, while messageHandler
	 * and release cancel it from other threads.
	 */
	volatile Timer timer;//打洞超时计时器
	
	private Handler uiHandler;
	public ConnectionManager(Handler tempHandler,String alarmId){
		uiHandler = tempHandler;
		this.alarmId = alarmId;
	}
	
	/**
	 * Each call replaces the connector. Mode 2 is direct, 3 is outer, 4 is punching and 5 is
	 * relay; any other value connects nothing and only logs. The mode is also copied to
	 * AppConfig.connectMode.
	 */
	public void startConnect(final ServerInfoBean serverBean,final boolean isTCP){
		LogUtil.warn(TAG, "调用了ControlUDPSocket的openAudio方法========================================");
		connector=new AlarmVideoTransfer();
       	new Thread(){
       		public void run(){
       			int status = serverBean.getDowhat();
       			AppConfig.connectMode = status;
	       		switch (status) {
					case 2:
						connectDirect(serverBean,isTCP);
						break;
					case 3:
						connectOuter(serverBean,isTCP);
						break;
					case 4:
						punchThrough(serverBean);
						break;
					case 5:
						connectTransfer(serverBean,isTCP);
						break;
					default:
						break;
				}
				LogUtil.info(TAG, "连接的IP=" + AppConfig.targetIp + ",连接的端口号=" + AppConfig.targetPort + ",UDP还是TCP="+(AppConfig.useTcp?"TCP":"UDP"));
       		}
       	}.start();
	}
	
	/**
	 * Passed into every connector.init call, so the connector's status messages arrive here. It is
	 * built without a Looper argument, so it runs on the thread that constructed this
	 * ConnectionManager.
	 */
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ITHKStatus.net_penetrate_success://网络穿透成功
					LogUtil.info(TAG, "网络穿透成功!!!");
					// Stopping the timer on success keeps its task from sending the relay fallback
					// message.
					timer.purge();
				    timer.cancel();
					break;
	
				case ITHKStatus.REQUEST_DOWN_FINISH:// 转发给界面
					final Message message107 = uiHandler.obtainMessage();
					message107.what = ITHKStatus.REQUEST_DOWN_FINISH;
					message107.arg1 = msg.arg1;
					message107.obj = msg.obj;
					uiHandler.sendMessage(message107);
					break;
				case ITHKStatus.net_penetrate_start:
					LogUtil.info(TAG, "网络穿透开始,启动server等待连接!!!");
					try {
						connector.udtTransport.startServer();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					break;
				case ITHKStatus.link_timeout_start_zz:
                     LogUtil.info(TAG,"直连或者打洞连接超时,连接中转服务器！！！");
                     // Relay always uses TCP, so the ternary below always picks the TCP port. Mode
                     // 5 matches the relay case in startConnect. init runs on a new thread so that
                     // its wait of up to 5000 ms does not block this handler; a failure reaches
                     // the UI as link_timeout.
                     AppConfig.useTcp = true;
					 AppConfig.targetIp = UserInfoBean.getInstance().getZZ_server_ip();
					 AppConfig.targetPort = AppConfig.useTcp ? UserInfoBean.getInstance().getZZ_server_tcp_port() : UserInfoBean.getInstance().getZZ_server_udp_port() ;
					 AppConfig.connectMode = 5;
					 String port = UserInfoBean.getInstance().getZZ_server_tcp_port() + "";
					 LogUtil.error(TAG,port + AppConfig.useTcp + "连接超时,连接中转服务器!!!ip = " + AppConfig.targetIp + ",端口==" + AppConfig.targetPort);
				   		new Thread(){
		                    public void run() {
		                    	boolean result = connector.init(messageHandler, alarmId,5000);
		            			if(!result){
		            				uiHandler.sendEmptyMessage(ITHKStatus.link_timeout);
		            				LogUtil.error(TAG, "中转链接超时");
		            			}
					   		}
			           	}.start();
					break;
				case ITHKStatus.link_timeout://连接超时
					LogUtil.info(TAG, "连接超时！");
					uiHandler.sendEmptyMessage(ITHKStatus.link_timeout);
                   break;
				case ITHKStatus.REQUEST_DOWN_PROGRESS:// 转发给界面
					final Message mess = uiHandler.obtainMessage();
					mess.what = ITHKStatus.REQUEST_DOWN_PROGRESS;
					mess.arg1 = msg.arg1;
					mess.obj = msg.obj;
					uiHandler.sendMessage(mess);
				break;
			}
		}
	};
	
	/**
	 * Uses the shortest timeout, 2500 ms. On failure, a conholeser value of "1" tries hole
	 * punching; any other value goes to the relay.
	 */
	private void connectDirect(final ServerInfoBean serverBean,final boolean isTCP){
		AppConfig.targetIp = serverBean.getDevInner();
		LogUtil.info(TAG, "ConfigInfo.Aim_ip==" + AppConfig.targetIp);
		AppConfig.useTcp = isTCP;
		if(AppConfig.useTcp){
			AppConfig.targetPort = serverBean.getDevPortTcp();
		}else{
			AppConfig.targetPort = serverBean.getDevPortUdp();
		}
		boolean result = connector.init(messageHandler, alarmId,2500);
		if(!result){
			if("1".equals(serverBean.getDevConholeser())){
				punchThrough(serverBean);
			}else{
				messageHandler.sendEmptyMessage(ITHKStatus.link_timeout_start_zz);
			}
		}
	}
	
	private void connectOuter(final ServerInfoBean serverBean,final boolean isTCP){
		AppConfig.targetIp = serverBean.getDevOuter();
		AppConfig.useTcp = isTCP;
		if(AppConfig.useTcp){
			AppConfig.targetPort = serverBean.getDevPortTcp();
		}else{
			AppConfig.targetPort = serverBean.getDevPortUdp();
		}
		boolean result = connector.init(messageHandler, alarmId,5000);
		if(!result){
			//比较outer ip 是否等于设备的zz ip
			if(!AppConfig.targetIp.equals(UserInfoBean.getInstance().getZZ_server_ip())){
				messageHandler.sendEmptyMessage(ITHKStatus.link_timeout_start_zz);
			}else{
				uiHandler.sendEmptyMessage(ITHKStatus.link_timeout);
			}
		}
	}
	
	/**
	 * The result of init is ignored. The timer is armed before punchHole, so the 5000 ms window
	 * covers the whole punch. If no net_penetrate_success message cancels the timer first, its
	 * task sends the relay fallback.
	 */
	private void punchThrough(final ServerInfoBean serverBean){
		AppConfig.useTcp = false;//打洞都是使用的UDP通信
		//连接需要打洞的服务器 IP
		connector.init(messageHandler, alarmId,5000);
		//打洞设置定时器
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				//5S打洞失败重新连接中转服务器
				LogUtil.info(TAG, "打洞超时！！！！！！！，准备连接中转服务器！");
				messageHandler.sendEmptyMessage(ITHKStatus.link_timeout_start_zz);
				cancel();
				timer.cancel();
			}
		}, 5000);
		connector.punchHole(userInfo.getUMac(), serverBean.getPenetrateIP(), serverBean.getPenetratePort());
	}
	
	/**
	 * The last step in the chain, so a failure here is reported to the UI with no further
	 * fallback.
	 */
	public void connectTransfer(final ServerInfoBean serverBean,final boolean isTCP){
		AppConfig.targetIp = serverBean.getTranIP();
		AppConfig.useTcp = isTCP;
		if(AppConfig.useTcp){
			AppConfig.targetPort = serverBean.getTranPortTcp();
		}else{
			AppConfig.targetPort = serverBean.getTranPortUdp();
		}
		
		boolean result = connector.init(messageHandler, alarmId,5000);
		if(!result){
			uiHandler.sendEmptyMessage(ITHKStatus.link_timeout);
		}
	}
	
	/**
	 * The null checks let this run before startConnect or punchThrough has set these fields.
	 */
	public void release(){
		if(connector != null){
			connector.close();
		}
		if(timer != null){
			timer.cancel();
		}
	}
	
}
