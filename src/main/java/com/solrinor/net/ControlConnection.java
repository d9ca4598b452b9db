/*
 * Runs one media session with a camera device. open reads the server's dowhat code on a background
 * thread and connects by the device's inner address, its outer address, hole punching or a relay
 * server; each failure comes back to the handler as a message, and the handler retries through the
 * relay over TCP. When video info arrives, the handler checks the size, fits the surface, feeds
 * SPS and PPS to the decoder and stores them in the user info singleton. It then posts
 * MSG_START_MEDIA, which starts the keepalive timer, the decoder thread, the renderer and audio.
 * stop cancels the timers and tears these down on a separate thread. Size and route state live in
 * static fields of MediaActivity and AppConfig.
 */
package com.solrinor.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.MediaActivity;
import com.solrinor.camera.R;
import com.solrinor.camera.control.ITHKStatus;
import com.solrinor.log.LogUtil;
import com.solrinor.mediaAudio.AudioPlayer;
import com.solrinor.mediaVideo.DecoderThread;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.mediaVideo.VideoLib;
import com.solrinor.util.AppConfig;
import com.solrinor.util.PacketHeader;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * <p>
 * Description: 主要功能：控制连接超时检测
 * </p>
 */
public class ControlConnection{
	private static String TAG = "ControlUDPSocket";
	public static final int MAGIC_81 = 81;
	public boolean running = false;
	public Object lock = new Object();
	public static final int MSG_VIDEO_INFO = 3;// 接受视频信息
	public static final int MSG_START_MEDIA = 4;// 打开视频音频界面
	/**
	 * Created by open; until then it is null and the send methods send nothing.
	 */
	TransferManager socket = null;// 网络连接对象
	private AudioPlayer audioPlayer;// 音频类
	Timer controlTimer = null;// 保持连接的定时器
	/**
	 * Created in open and used by punchThrough for a one-shot 5 s punch timeout. It is cancelled
	 * on punch success, on timeout, or in stop.
	 */
	Timer punchTimer;// 打洞超时定时器
	PacketHeader packetHeader = null;
	MediaActivity activity;
	private MediaVideoRenderer videoDisplay;// 渲染视频
	private DecoderThread videoDecoder;// 解码视频线程
	UserInfoBean userInfo = UserInfoBean.getInstance();// 用户信息实体类
	/**
	 * Must have initDecoder called during video info before any decodeNal; the same instance is
	 * handed to DecoderThread.
	 */
	VideoLib videoLib;
	/**
	 * 构造方法
	 */
	public ControlConnection(MediaActivity controlActivity){
		// Builds no socket; nothing is sent until open runs.
		activity = controlActivity;
		// 初始化一个消息处理工具类
		packetHeader = PacketHeader.getInstance();
		videoLib = new VideoLib();
	}
	
	public Handler getMediaHandler(){
		return handler;
	}

	/*
	 * 设备连接时的消息处理，主要是针对直连和打洞时的连接情况，做一个连接超时检测
	 */
	private Handler handler = new Handler(){
		// Every connection and media state change runs here, on the looper of the thread that
		// built this object.
		public void handleMessage(Message msg){
			// Starts recording only when audioPlayer exists, which is only after MSG_START_MEDIA.
			if (msg.what == R.id.ITK_INIT_MEIDA_AUDIO){
				if (audioPlayer != null)	audioPlayer.startRecording();// 开始录制
			} else if (msg.what == ControlConnection.MSG_VIDEO_INFO){// 连接设备成功，视频信息返回
				LogUtil.info(TAG, "收到视频信息，正在努力加载视频……");
				activity.progress = 95;
				activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_LOADING_DATA);// 打开等待界面

				Bundle bundle = msg.getData();
				String pps = bundle.getString("pps");// 解码相关信息
				String sps = bundle.getString("sps");// 解码相关信息
				int vodWidth = bundle.getInt("width");// 获取视频宽
				int vodHeight = bundle.getInt("height");// 获取视频高
				int timeGap = bundle.getInt("timeGap");
				// The long product keeps width*height*2 from wrapping; that value sizes the ff
				// buffer below. For example, 1920x1080 gives 4,147,200. Returning here leaves
				// progress at 95 and never starts media.
				if (vodWidth <= 0 || vodHeight <= 0 || (long) vodWidth * vodHeight * 2 > Integer.MAX_VALUE){
					LogUtil.error(TAG, "视频尺寸无效: width=" + vodWidth + ",height=" + vodHeight);
					return;
				}
				boolean is_vod = bundle.getBoolean("video-playback");// 是否支持点播
				LogUtil.info(TAG, "video_playback-->"+is_vod);
				// These statics are read by updateScreenScale and by the decoder and renderer
				// constructors, so they must be set first.
				MediaActivity.vedio_width = vodWidth;
				MediaActivity.vedio_height = vodHeight;
				// In playback mode the playbackGap duration is passed to the activity as arg1, so
				// it can size its progress bar.
				if (is_vod){	// 如果是点播界面
					// 初始化进度条
					MediaActivity.video_playback = is_vod;
					int duration = bundle.getInt("playbackGap");
					MediaActivity.playVideoInitTime = bundle.getString("playback-initTime");
					MediaActivity.playbackGap = duration;
					Message mes = activity.getHandler().obtainMessage();
					mes.arg1 = duration;
					mes.what = R.id.ITK_BACKVIDEO_TIME;
					activity.getHandler().sendMessage(mes);
				}

				// Runs only after the static video size is set, because it divides by it.
				updateScreenScale();// 更新屏幕缩放比例
				videoLib.initDecoder(MediaActivity.vedio_width, MediaActivity.vedio_height);
				byte[] nalbyte = new byte[15 * 1024];// 分配nal的空间			
				byte flag = 1;
				// The 00 00 00 01 Annex B start code is put before each parameter set handed to
				// the decoder.
				byte[] head = new byte[] { 0, 0, 0, flag };// nal头，占用4个字节。
				int iTemp = 0;
				// The decoder's output buffer is width*height*2 bytes, for example 614,400 for
				// 640x480.
				byte[] ff = new byte[MediaActivity.vedio_width * MediaActivity.vedio_height * 2];
				System.arraycopy(head, 0, nalbyte, 0, head.length);
				byte[] sps_data = Base64.decode(sps, Base64.NO_WRAP);// 转码
				int spslen = sps_data.length;
				// Grows the buffer when the SPS is longer than 15 KiB minus 4. The start code is
				// copied again because the new array is empty.
				if (head.length + spslen > nalbyte.length){
					nalbyte = new byte[head.length + spslen];
					System.arraycopy(head, 0, nalbyte, 0, head.length);
				}
				System.arraycopy(sps_data, 0, nalbyte, head.length, spslen);
				// Only the prefix plus SPS bytes are passed as the length, so stale bytes later in
				// the buffer are ignored.
				iTemp = videoLib.decodeNal(nalbyte, spslen + head.length, ff);
				// Start code and parameter set are saved as two pieces, giving the recorded stream
				// the same framing the decoder saw.
				activity.saveData(head);// 保存nal数据
				activity.saveData(sps_data);// 同上
				
				byte[] pps_data = Base64.decode(pps, Base64.NO_WRAP);// 转码			
				int ppslen = pps_data.length;
				if (head.length + ppslen > nalbyte.length)
					nalbyte = new byte[head.length + ppslen];
				// The start code is always copied, so this works whether or not the buffer was
				// just replaced.
				System.arraycopy(head, 0, nalbyte, 0, head.length);
				System.arraycopy(pps_data, 0, nalbyte, head.length, ppslen);			
				iTemp = videoLib.decodeNal(nalbyte, ppslen + head.length, ff);
				activity.saveData(head);
				activity.saveData(pps_data);// 同上
				
				byte[] tempPps = new byte[ppslen];
				byte[] tempSps = new byte[spslen];
				System.arraycopy(pps_data, 0, tempPps, 0, ppslen);
				System.arraycopy(sps_data, 0, tempSps, 0, spslen);
				
				// Frames per second from the gap in milliseconds: 40 gives 25. A gap of 0 yields
				// Infinity, which Math.round turns into Integer.MAX_VALUE.
				int frame = Math.round(1000.0f / timeGap); 
				userInfo.setFrame(frame);			
				userInfo.setPps(tempPps);// 保存pps信息
				userInfo.setSps(tempSps);// 保存sps信息
				userInfo.setVideoWidth(vodWidth);// 保存视频的宽
				userInfo.setVideoHeight(vodHeight);// 保存视频的高
				
				// Posted rather than called, so media start runs as its own message after this one
				// returns.
				handler.sendEmptyMessage(ControlConnection.MSG_START_MEDIA);// 界面准备完全，开始渲染视频
			} else if (msg.what == ControlConnection.MSG_START_MEDIA){
				LogUtil.info(TAG, "启动多媒体界面！！！");
				// The null guard inside startControlTimer means a second start does not add a
				// second timer.
				startControlTimer();// 发送控制信息
				videoDecoder = new DecoderThread(activity, videoLib, MediaActivity.vedio_width, MediaActivity.vedio_height);
				new Thread(videoDecoder).start();// 开启视频解码线程
				videoDisplay = new MediaVideoRenderer(activity, MediaActivity.vedio_width, MediaActivity.vedio_height);
				videoDisplay.startRendering();// 开启渲染
				// Audio shares the control socket.
				audioPlayer = new AudioPlayer(socket);// 初始化播放器
				audioPlayer.startPlayback();// 开启播放音频线程
			} else if (msg.what == ITHKStatus.link_timeout_start_zz){// 直连或打洞时连接超时
				LogUtil.info(TAG, "直连或者打洞连接超时,连接中转服务器！！！");
				// The relay fallback always uses TCP, so the port chosen below is always the relay
				// TCP port.
				AppConfig.useTcp = true;// tcp连接
				AppConfig.targetIp = UserInfoBean.getInstance().getZZ_server_ip();// 获取连接ip
				AppConfig.targetPort = (AppConfig.useTcp) ? UserInfoBean.getInstance().getZZ_server_tcp_port() : UserInfoBean.getInstance().getZZ_server_udp_port();// 获得连接端口
				// Mode 5 matches the relay case in open.
				AppConfig.connectMode = 5;
				LogUtil.error(TAG, "连接超时,连接中转服务器!!!ip = " + AppConfig.targetIp
						+",端口=="+AppConfig.targetPort);
				// socket.start blocks for up to 5 s, so it runs off the handler thread and posts
				// its result back.
				new Thread(){
					public void run(){
						if (!socket.start(handler, 5000))// 尝试连接,连接超时则强制关闭
							handler.sendEmptyMessage(ITHKStatus.link_timeout);
						else{
							LogUtil.info(TAG, "连接中转服务器成功，请求视频信息……");
							handler.sendEmptyMessage(ITHKStatus.conn_tranS_success);
						}
					};
				}.start();
			} else if (msg.what == ITHKStatus.conn_tranS_success){
				activity.progress = 85;
				activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_CAMERA);
			}
			else if (msg.what == ITHKStatus.net_penetrate_start){
				LogUtil.info(TAG, "网络穿透开始,启动server等待连接!!!");
				try{
					// Starts the UDP listener that accepts the punched connection; any failure is
					// only printed.
					socket.udpTransport.startServer();
				} catch (Exception e){e.printStackTrace();}
			} 
			else if (msg.what == ITHKStatus.net_penetrate_success){// 打洞线程成功
				LogUtil.info(TAG, "网络穿透成功!!!");
				// Stops the 5 s punch timeout, so the relay fallback is not triggered.
				punchTimer.purge();
				punchTimer.cancel();
			} 
			else if (msg.what == ITHKStatus.link_timeout){// 连接超时
				LogUtil.info(TAG, "连接超时！");
				// arg1 of -10 marks an exception in the keepalive task; the session stops without
				// the timeout prompt.
				if (msg.arg1 == -10){
					LogUtil.error(TAG, "异常超时了！！！！！！！");
					stop();
				} else if (!MediaActivity.isPlay || !MediaActivity.video_playback){// 回放暂停时设备不发数据，不算超时
					stop();
					activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_TIME);// 提示连接超时
				}
			} 
			else if (msg.what == ITHKStatus.dismiss_failDia)	{
				LogUtil.warn(TAG, "取消链接超时对话框！！");
				// Sent after every keepalive that is not timed out, so a prompt disappears once
				// the link recovers.
				activity.dismissFailDialog();// 取消链接超时对话框
			}
		}
	};
	
	/**
	 * 更新屏幕缩放比例，同时如果不是1：1的像素比例的话，要记录要缩放的宽和高，便于重置
	 */
	private void updateScreenScale(){
		// Fits the video's aspect ratio to the screen. Width is filled when the scaled height
		// fits; otherwise height is filled. Both scales stay 1.0 in either branch.
		int temphe = 0;
		// For example, screen 1080x1920 and video 1280x720: 720*1080/1280 = 607, which is under
		// 1920, so the surface is 1080x607.
		temphe=(int) ((float) MediaActivity.vedio_height * ((float) MediaActivity.screenWidth / (float) MediaActivity.vedio_width));
		if (temphe < MediaActivity.screenHeight){
			MediaActivity.Surface_width = MediaActivity.screenWidth;
			MediaActivity.Surface_height = temphe;
			MediaActivity.y_scale = 1.0f;
			MediaActivity.x_scale = 1.0f;
			LogUtil.info(TAG,"宽度适应屏幕！ x_scale=="+MediaActivity.x_scale+",y_scale = "+MediaActivity.y_scale);
		} else{
			// For example, screen 1920x1080 and video 640x640: temphe is 1920, which is not under
			// 1080, so the width becomes 640*1080/640 = 1080 and the surface is 1080x1080.
			MediaActivity.Surface_width = (int) ((float) MediaActivity.vedio_width * ((float) MediaActivity.screenHeight / (float) MediaActivity.vedio_height));
			MediaActivity.Surface_height = MediaActivity.screenHeight;
			MediaActivity.y_scale =  1.0f;
			MediaActivity.x_scale =  1.0f;
			LogUtil.info(TAG,"高度适应屏幕！ x_scale=="+MediaActivity.x_scale + ",y_scale = "+MediaActivity.y_scale);
		}
		LogUtil.info(TAG,"视频宽==="+MediaActivity.vedio_width + ",视频高=="+ MediaActivity.vedio_height);
		LogUtil.info(TAG,"放缩后宽==="+MediaActivity.Surface_width + ",放缩后高=="+MediaActivity.Surface_height);
	}

	/**
	 * Sent with every keepalive. setAudioStatus replaces it.
	 */
	private String controlCmd = "pause";

	/**
	 * 开启定时器发送控制信息
	 */
	public void startControlTimer(){
		// stop nulls the timer, so a later call creates a fresh one.
		if (controlTimer == null){
			controlTimer = new Timer();
			/* 启动定时任务 */
			controlTimer.schedule(new TimerTask(){
				// The packet sequence restarts at 0 for each new timer and is sent as a decimal
				// string, then incremented.
				int controlNumber = 0;

				@Override
				public void run(){
					try{
						if (socket != null){
							/* 发送维持包 */
							HashMap<String, String> myData = new HashMap<String, String>();
							myData.put("type", "control");
							// Carries the latest state set by setAudioStatus, so the device keeps
							// receiving it.
							myData.put("cmd", controlCmd);
							myData.put("umac", userInfo.getUMac());
							myData.put("control_number", controlNumber + "");
							if (socket != null)
								socket.send(PacketCodec.buildPacket(myData));// 发送控制包
							controlNumber++;// 包序加一
							// Checked on each tick; the result decides between the timeout message
							// and the dismiss message.
							boolean isTimeout = socket.isTimedOut();// 检测是否连接超时
							LogUtil.info(TAG,"isTimeout====="+isTimeout);
							if(isTimeout){	// 连接超时
								handler.sendEmptyMessage(ITHKStatus.link_timeout);
							}else{
								handler.sendEmptyMessage(ITHKStatus.dismiss_failDia);								
							}
							LogUtil.info(TAG,"发送控制信息了！！！！！！！！！！目标ip=="+
								AppConfig.targetIp+",目标prot=="+AppConfig.targetPort+",control_number="+controlNumber);
						}
						LogUtil.info(TAG, "发送控制信息了！！！");
					} catch (Exception e){
						e.printStackTrace();
						LogUtil.error(TAG, "control_timer异常了！！！！");
						Message msg = handler.obtainMessage();
						msg.what = ITHKStatus.link_timeout;
						msg.arg1 = -10;
						handler.sendMessage(msg);
					}
				}
			}, 300, 5000);
		}
	}

	/**
	 * 视频跳转的请求
	 */
	public void seekTo(int curr){
		if (socket != null){
			/* 发送跳转请求 */
			HashMap<String, String> myJump = new HashMap<String, String>();
			myJump.put("type", "control");
			myJump.put("umac", userInfo.getUMac());
			// The target position goes as a decimal string with cmd jump.
			myJump.put("point", curr + "");
			myJump.put("cmd", "jump");
			if (socket != null)
				socket.send(PacketCodec.buildPacket(myJump));// 发送包
		}
	}


	/**
	 * 发送控制信息
	 */
	public void sendCommand(final String cmd){
		// Same control packet as the keepalive but without control_number.
		if (socket != null){
			HashMap<String, String> myJump = new HashMap<String, String>();
			myJump.put("type", "control");
			myJump.put("umac", userInfo.getUMac());
			myJump.put("cmd", cmd);
			socket.send(PacketCodec.buildPacket(myJump));
		}
	}

	/**
	 * 改变视频质量
	 */
	public void sendCommand(final String cmd, final String bitRate){
		if (socket != null){
			HashMap<String, String> myJump = new HashMap<String, String>();
			myJump.put("type", "control");
			myJump.put("umac", userInfo.getUMac());
			// Adds the requested bit rate next to the command.
			myJump.put("bitRate", bitRate);
			myJump.put("cmd", cmd);
			socket.send(PacketCodec.buildPacket(myJump));
		}
	}

	/**
	 * 重新加载视频
	 */
	public void refreshVideo(){
		// Recomputes the surface from the current static screen size before the renderer resizes.
		updateScreenScale();// 更新屏幕缩放比例
		if (videoDisplay != null){
			videoDisplay.refreshSurface();// 更新Surface的大小
		}
	}


	/* 停止控制Socket的通信 */
	public void stop(){
		LogUtil.warn(TAG, "调用了ControlUDPSocket关闭方法========================================");
		LogUtil.info(TAG, "开始关闭->control_timer");
		if (controlTimer != null){
			// Cancel, purge, then null, so startControlTimer can build a new timer.
			controlTimer.cancel();
			controlTimer.purge();
			controlTimer = null;
		}
		// Only cancelled and left non-null; a cancelled Timer cannot take new tasks.
		if (punchTimer != null)
			punchTimer.cancel();
		LogUtil.info(TAG, "关闭完成->control_timer");
		LogUtil.info(TAG, "开始关闭->closeVedio");
		// Teardown is asynchronous, so stop returns before the components finish closing.
		closeVideo();
		LogUtil.info(TAG, "关闭完成->closeVedio");
	}

	/**
	 * 发送关闭视频命令
	 */
	private void closeVideo(){
		LogUtil.warn(TAG, "调用了ControlUDPSocket的closeVedio方法========================================");
		// Sends close to the device while the socket is still up, then closes the decoder,
		// renderer and audio, and the socket last. One try covers all steps, so an exception skips
		// the steps after it.
		Thread thread = new Thread(){
			public void run(){
				try{
					HashMap<String, String> myData = new HashMap<String, String>();
					myData.put("type", "control");
					myData.put("umac", userInfo.getUMac());
					myData.put("cmd", "close");
					if (socket != null)
						socket.send(PacketCodec.buildPacket(myData));
					LogUtil.warn(TAG, "视频发送关闭信息！");

					// 解码线程
					if (videoDecoder != null)
						videoDecoder.close();// 关闭
					
					// 渲染线程
					if (videoDisplay != null)
						videoDisplay.stopRendering();// 关闭

					// 播放线程
					if (audioPlayer != null)
						audioPlayer.stop();// 关闭

					// 网络线程
					if (socket != null)
						socket.stop();// 关闭
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/* 暂停视频渲染 */
	public void pauseVideo(){
		if (videoDisplay != null)
			videoDisplay.pauseGL();// 暂停渲染线程
		
	}

	/* 恢复视频渲染 */
	public void resumeVideo(){
		if (videoDisplay != null)
			videoDisplay.resumeGL();// 恢复渲染线程
	}

	/* 设置声音开启或者关闭 */
	public void setAudioStatus(final String state){
		// Stores the state so every later keepalive repeats it, and also sends it once at once.
		Thread thread = new Thread(){
			public void run(){
				try{
					controlCmd = state;
					HashMap<String, String> myData = new HashMap<String, String>();
					myData.put("type", "control");
					myData.put("cmd", state);
					myData.put("umac", userInfo.getUMac());
					if (socket != null)
						socket.send(PacketCodec.buildPacket(myData));// 发送
					LogUtil.warn(TAG, "音频发送关闭信息！");
				} catch (Exception e){
					e.printStackTrace();
				}
			}

		};
		thread.start();

		try{
			// Waits at most 10 ms, so a slow send does not block the caller.
			thread.join(10);
		} catch (InterruptedException e){
			e.printStackTrace();
		}
	}

	/* 打开多媒体通信连接 */
	public void open(final ServerInfoBean serverBean, final boolean isTCP){// serverBean为设备连接对象
		LogUtil.warn(TAG, "调用了ControlUDPSocket的openAudio方法========================================");
		// Each call replaces socket and punchTimer with new instances.
		socket = new TransferManager();// 网络连接
		punchTimer = new Timer();
		// The connect methods block for 2.5 to 5 s, so routing runs off the caller's thread.
		new Thread(){
			public void run(){
				// 1 means offline, 2 inner address, 3 outer address, 4 punch, 5 relay; other
				// values only log.
				int status = serverBean.getDowhat();
				AppConfig.connectMode = status;
				activity.progress = 30;
				switch (status){
					case 1:{
						// 设备不在线
						activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_NOT_ONLINE);
						break;
					}
					case 2:{// 直连
						activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_NWZL);// 更新进度条信息
						connectInner(serverBean, isTCP);// 直连
						break;
					}
					case 3:{// 打洞映射
						activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_DKYS);// 更新进度条信息
						connectOuter(serverBean, isTCP);// 打洞连接
						break;
					}
					case 4: {// 打洞
						activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_DD);// 更新进度条信息
						punchThrough(serverBean);// 打洞
						break;
					}
					case 5:{// 中转
						activity.getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_ZZ);// 更新进度条信息
						connectRelay(serverBean, isTCP);// 中转连接
						LogUtil.error("CC", "中转");
						break;
					}
					default:
						break;
				}
				LogUtil.info(TAG,"连接的IP=" + AppConfig.targetIp +",连接的端口号="+ AppConfig.targetPort +",UDP还是TCP=" + (AppConfig.useTcp ? "TCP" : "UDP"));
			};
		}.start();
	}

	private void connectInner(ServerInfoBean serverBean, boolean isTCP){// serverBean:设备链接对象,isTCP=true,使用tcp，否则使用udp
		// Tries the inner address with a 2.5 s timeout. On failure it punches if devConholeser is
		// "1"; otherwise it posts the relay fallback.
		AppConfig.targetIp = serverBean.getDevInner();// 获得设备内网ip
		LogUtil.info(TAG,"ConfigInfo.Aim_ip=="+ AppConfig.targetIp);
		AppConfig.useTcp = isTCP;// tcp连接
		AppConfig.targetPort = (AppConfig.useTcp) ? serverBean.getDevPortTcp() : serverBean.getDevPortUdp();// 获得连接端口
		if (!socket.start(handler, 2500)){// 开始连接，内网连接，超时时间为2.5s；连接超时
			 if("1".equals(serverBean.getDevConholeser()))
			 	punchThrough(serverBean);
			 else{
				handler.sendEmptyMessage(ITHKStatus.link_timeout_start_zz);// 连接失败,准备请求中转服务器
				LogUtil.info(TAG, "内网连接失败，开始连接中转服务器");
			 }
		}
	}

	private void connectOuter(ServerInfoBean serverBean, boolean isTCP){
		// Same as the inner route but with the outer address and a 5 s timeout.
		AppConfig.targetIp = serverBean.getDevOuter();// 获得设备外网ip
		AppConfig.useTcp = isTCP;// tcp连接
		AppConfig.targetPort = (AppConfig.useTcp) ? serverBean.getDevPortTcp() : serverBean.getDevPortUdp();// 获得连接端口
		// No relay fallback is requested when the outer address already equals the relay server
		// address; the failure is then reported as 13.
		if (!socket.start(handler, 5000))// 开始连接，超时时间为5s
			handler.sendEmptyMessage(AppConfig.targetIp.equals(UserInfoBean.getInstance().getZZ_server_ip()) ? ITHKStatus.link_timeout : ITHKStatus.link_timeout_start_zz);// 连接失败
	}

	private void punchThrough(ServerInfoBean serverBean){
		// Punching always uses UDP, and the result of start is not checked before punchHole.
		AppConfig.useTcp = false;
		socket.start(handler, 5000);
		socket.punchHole(userInfo.getUMac(), serverBean.getPenetrateIP(), serverBean.getPenetratePort());
		// Unless net_penetrate_success cancels it first, this one-shot task posts the relay
		// fallback after 5 s.
		punchTimer.schedule(new TimerTask(){
			public void run(){
				LogUtil.info(TAG, "打洞超时！！！！！，准备连接中转服务器！");
				handler.sendEmptyMessage(ITHKStatus.link_timeout_start_zz);
				// Cancelling the task and the timer ends the timer thread.
				this.cancel();
				punchTimer.cancel();
			}
		}, 5000);
	}

	public void connectRelay(ServerInfoBean serverBean, boolean isTCP){
		// Relay is the last route: a failure posts link_timeout, with no further fallback.
		AppConfig.targetIp = serverBean.getTranIP();// 获得中转服务器的ip和端口
		AppConfig.useTcp = isTCP;// tcp连接
		AppConfig.targetPort = (AppConfig.useTcp) ? serverBean.getTranPortTcp() : serverBean.getTranPortUdp();// 获得连接端口
		if (!socket.start(handler, 5000)){// 开始连接，超时时间为5s
			handler.sendEmptyMessage(ITHKStatus.link_timeout);// 连接失败
		}
	}

	

	/**
	 * Writes a comma before each byte's lowercase hex, without zero padding. len is an end index,
	 * not a count, and indexes from 1500 up are skipped. For example, {0x0A,0xFF} with 0 and 2
	 * gives ",a,ff".
	 */
	public static String hexDump(byte[] buffer, int offse, int len){
		String str = "";
		for (int i = offse; i < len; i++){
			if (i < 1500)
				str += "," + Integer.toHexString(buffer[i] & 0xff);
		}

		return str;
	}
	
	public void sendScroll(int width,int height){
		// videoDisplay exists only after MSG_START_MEDIA.
		videoDisplay.scrollContent(width, height);
	}
}
