/*
 * Abstract base for the live and playback video screens. It drives a connection from the network
 * check to the first rendered frame, shows loading progress and failure tips, records MP4 while
 * frames arrive, and tears everything down on exit. A subclass calls initData and then starts
 * either CheckNatTypeRun or conn_YWServer; CheckNatTypeRun posts ITK_CHECK_NET_FINISH, which in
 * turn launches conn_YWServer. Worker and timer threads report back only through the main-looper
 * handler, which updates shared state and then forwards every message to MyHandleMessage.
 * Recording state is shared with whatever thread calls writeMp4Data, under recordLock.
 */
package com.solrinor.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.SolrinorJsonBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.capture.ScreenShot;
import com.solrinor.capture.video.Mp4Recorder;
import com.solrinor.log.LogUtil;
import com.solrinor.mediaAudio.AudioPacketQueue;
import com.solrinor.mediaAudio.AudioPlayer;
import com.solrinor.mediaVideo.FrameQueue;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.mediaVideo.PixelQueue;
import com.solrinor.mediaVideo.VideoFrame;
import com.solrinor.net.ControlConnection;
import com.solrinor.net.PartnerApi;
import com.solrinor.util.AppConfig;
import com.solrinor.util.HmacSigner;
import com.solrinor.util.NatTypeDetector;
import com.solrinor.util.NetworkUtil;
import com.solrinor.util.PacketHeader;
import com.solrinor.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 实时视频和回放视频界面的基类：连接、加载进度、渲染开始、录像、截图、倒计时和退出
 */
public abstract class MediaActivity extends Activity {
	private static final String TAG = MediaActivity.class.getSimpleName();

	/**
	 * These fields are static, so every instance shares one set of values. onCreate resets the
	 * play flags, the time and the scale, and activity holds the most recently created instance.
	 */
	public static Activity activity;
	public static boolean isPlay = false;
	public static int vedio_width, vedio_height;
	public static boolean video_playback = false;
	/**
	 * This value starts as "0". In live mode (mode 0), the timer replaces it each second with the
	 * current wall-clock time in yyyy/MM/dd HH:mm:ss format.
	 */
	public static String playVideoInitTime = "0";
	public static int playbackGap;
	public static int screenWidth, screenHeight;
	public static int Surface_width, Surface_height;
	public static float x_scale = 1.0f, y_scale = 1.0f;
	public static int bitRate = 0;

	/**
	 * This is the target percentage set by each connection step; the handler's walk moves
	 * shownProgress toward it by one point every 30 ms.
	 */
	public int progress = 0;// 加载进度(%)
	public boolean isPlayEnd = false;
	/**
	 * The flag is volatile because the handler, backVideoEnd and exitActivity read it without the
	 * lock, while writes happen under recordLock together with waitForKeyFrame.
	 */
	public volatile boolean isRecordingVideo = false;
	boolean isPlayStart = false;
	String status;
	String sid;
	int viewStatus;
	Context mContext;
	ImageView previewImg;
	PopupWindow controlerBottom, controlerTop;
	View recordTimeView;
	PopupWindow recordTimeWindow;
	int controlHeight, bitRateWidth, bitRateHeight;
	ControlConnection controlConnection;
	/**
	 * The value is filled from the server reply in conn_YWServer, and startCountDown copies it
	 * into countDown.
	 */
	int transitTime;// 中转可观看的秒数
	Timer timer;
	View voice_rcd_hint_alert;
	ScreenShot screenShot;

	private int mode;// 0实时 1回放 2报警回放
	private int shownProgress;
	/**
	 * Once this is true, the progress walk stops rescheduling itself until showLoading clears it.
	 */
	private boolean failed = false;
	/**
	 * This guard lets the back key and onDestroy both call exitActivity while the teardown still
	 * runs only once.
	 */
	private boolean exiting = false;
	private int countDown;
	private long recordStart;
	/**
	 * This stays true from createMp4File until the first key frame is written; closeMp4File reads
	 * it to decide whether the recording is empty.
	 */
	private boolean waitForKeyFrame;
	private final Object recordLock = new Object();
	private Toast toast;
	private AlertDialog failDialog;
	private View tipView;
	private TextView proTv, tipTv, countDownTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		mContext = this;
		// ControlConnection needs the packet header before it is built
		PacketHeader.getOrInit("init");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The statics outlive any earlier instance, so they are cleared here before this screen
		// relies on them.
		video_playback = false;
		playVideoInitTime = "0";
		isPlay = false;
		x_scale = y_scale = 1.0f;
	}

	/**
	 * Called after setContentView; the subclass then decides between conn_YWServer and
	 * CheckNatTypeRun.
	 */
	public void initData(int mode) {
		// Screen size is read before any layout work, and the tip views looked up below must
		// already be inflated. showLoading comes last because it starts the progress walk.
		this.mode = mode;
		getScreenSize();
		controlConnection = new ControlConnection(this);
		screenShot = new ScreenShot();
		recordTimeView = getLayoutInflater().inflate(
				ResourceUtil.getResourceId(getApplication(), "layout", "itk_video_record_time"), null);
		recordTimeWindow = new PopupWindow(recordTimeView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tipView = findView("process_view_layout");
		proTv = (TextView) findView("proTv");
		tipTv = (TextView) findView("txt_tip");
		countDownTv = (TextView) findView("txt_countDown");
		// The same tip layout also serves as voice_rcd_hint_alert.
		voice_rcd_hint_alert = tipView;
		showLoading();
	}

	/**
	 * Views are looked up by resource name through ResourceUtil, so ids are resolved at run time.
	 */
	private View findView(String name) {
		return findViewById(ResourceUtil.getResourceId(getApplication(), "id", name));
	}

	private String text(String name) {
		return getString(ResourceUtil.getResourceId(getApplication(), "string", name));
	}

	private int drawable(String name) {
		return ResourceUtil.getResourceId(getApplication(), "drawable", name);
	}

	/**
	 * This method resets progress and restarts the walk. Pending walk messages are removed first
	 * so only one self-rescheduling chain exists; otherwise the percentage would advance at double
	 * speed.
	 */
	private void showLoading() {
		failed = false;
		progress = 0;
		shownProgress = 0;
		tipTv.setText("");
		tipView.setVisibility(View.VISIBLE);
		getHandler().removeMessages(R.id.ITK_PROGRESS_WALK);
		getHandler().sendEmptyMessage(R.id.ITK_PROGRESS_WALK);
	}

	/**
	 * Removing the walk messages freezes the shown percentage at its current value beside the
	 * failure text.
	 */
	private void showFail(String tip) {
		failed = true;
		getHandler().removeMessages(R.id.ITK_PROGRESS_WALK);
		tipView.setVisibility(View.VISIBLE);
		tipTv.setText(text(tip));
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The handler is bound to the main looper, so posts from network, timer and touch threads all
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == R.id.ITK_PROGRESS_WALK) {
				// The walk ends by itself once playback starts or a failure is shown, because it
				// reschedules only inside this branch.
				if (!failed && !isPlayStart) {
					// For example, with progress at 20 and shownProgress at 10, ten ticks (about
					// 300 ms) are needed before 20% is shown.
					if (shownProgress < progress) {
						shownProgress++;
						proTv.setText(shownProgress + "%");
					}
					sendEmptyMessageDelayed(R.id.ITK_PROGRESS_WALK, 30);
				}
			} else if (what == R.id.ITK_MEDIA_NOT_ONLINE) {
				showFail("itk_media_live_dev_offline");
			} else if (what == R.id.ITK_BACKVIDEO_FILE_EMPTY) {
				showFail("itk_media_video_no_file");
			} else if (what == R.id.ITK_MEDIA_NO_SDCARD) {
				showFail("itk_dev_list_video_no_sd_card");
			} else if (what == R.id.ITK_MEDIA_NODEV) {
				showFail("itk_media_live_not_find_dev");
			} else if (what == R.id.ITK_MEDIA_ERROR) {
				showFail("itk_media_live_data_error");
			} else if (what == R.id.ITK_MEDIA_TIME) {
				showFail("itk_media_live_time_out");
			} else if (what == R.id.ITK_MEDIA_NET_CHECK_START) {
				progress = 10;
				tipTv.setText(text("itk_media_init_net_status"));
			} else if (what == R.id.ITK_CHECK_NET_FINISH) {
				// A screen that is already closing after the network check sends no server
				// request.
				if (!isFinishing()) {
					sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_YW);
					new Thread(conn_YWServer).start();
				}
			} else if (what == R.id.ITK_MEDIA_CONNECT_YW) {
				progress = 20;
				tipTv.setText("");
			} else if (what == R.id.ITK_MEDIA_START_RENDER) {
				// On the first rendered frame, the tips and preview are hidden, any timeout dialog
				// is closed, and the one-second clock timer starts.
				isPlayStart = true;
				isPlay = true;
				isPlayEnd = false;
				progress = 100;
				removeMessages(R.id.ITK_PROGRESS_WALK);
				tipView.setVisibility(View.GONE);
				previewImg.setVisibility(View.GONE);
				dismissFailDialog();
				startTimer();
			} else if (what == R.id.ITK_MEDIA_UPDATE_TIME) {
				if (mode == 0) {
					playVideoInitTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				}
			} else if (what == R.id.ITK_SAVE_MP4_OK) {
				showCustomToast(ResourceUtil.getResourceId(getApplication(), "string", "itk_video_record_saved"),
						drawable("itk_success"));
			} else if (what == R.id.ITK_VIDEO_UPDATE_RECORD_TIME) {
				if (isRecordingVideo) {
					// For example, 3725 seconds elapsed is shown as 01:02:05.
					long s = (System.currentTimeMillis() - recordStart) / 1000;
					TextView tv = (TextView) recordTimeWindow.getContentView().findViewById(
							ResourceUtil.getResourceId(getApplication(), "id", "video_record_time_txt"));
					tv.setText(String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
					// The tick reschedules only while recording, so closeMp4File clearing the flag
					// and removing this message ends the ticks.
					sendEmptyMessageDelayed(R.id.ITK_VIDEO_UPDATE_RECORD_TIME, 1000);
				}
			} else if (what == R.id.ITK_MEDIA_SEND_SCROLL) {
				// Scroll gestures that arrive before the first frame are dropped.
				if (isPlayStart && controlConnection != null) {
					scrollBy(msg.arg1, msg.arg2);
				}
			} else if (what == R.id.ITK_MEDIA_SHOW_CONTROL_BAR) {
				showControllerPopWindow();
			} else if (what == R.id.ITK_MEDIA_BACKVIDEO_END) {
				backVideoEnd();
			} else if (what == R.id.ITK_MEDIA_COUNTDOWN || what == R.id.ITK_MEDIA_COUNTDOWN_UPDATE_TIME) {
				if (countDown <= 0) {
					sendEmptyMessage(R.id.ITK_MEDIA_COUNTDOWN_EXIT);
				} else {
					countDownTv.setVisibility(View.VISIBLE);
					countDownTv.setText(String.format("%02d:%02d", countDown / 60, countDown % 60));
					countDown--;
					sendEmptyMessageDelayed(R.id.ITK_MEDIA_COUNTDOWN_UPDATE_TIME, 1000);
				}
			} else if (what == R.id.ITK_MEDIA_COUNTDOWN_EXIT) {
				countDownTv.setVisibility(View.GONE);
				// The connection is stopped before the dialog appears, and the dialog's button
				// leads to exitActivity.
				controlConnection.stop();
				failDialog = new AlertDialog.Builder(MediaActivity.this)
						.setTitle(text("itk_dialog_tip"))
						.setMessage(text("itk_media_live_time_out"))
						.setPositiveButton(text("itk_dialog_know"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								exitActivity();
							}
						}).show();
			}
			// Every message, including those already handled above, is also passed to the
			// subclass.
			MyHandleMessage(msg);
		}
	};

	/**
	 * 回放结束：第一次提示结束，结束后再点播放键则重新连接重放
	 */
	private void backVideoEnd() {
		// The first call only marks the end, closes a running recording and stops the clock timer.
		// The second call tears down and reconnects.
		if (!isPlayEnd) {
			isPlayEnd = true;
			if (isRecordingVideo) {
				closeMp4File();
			}
			if (timer != null) {
				timer.cancel();
			}
			showCustomToast(ResourceUtil.getResourceId(getApplication(), "string", "itk_media_video_play_end"),
					drawable("itk_info"));
		} else {
			isPlayEnd = false;
			isPlayStart = false;
			controlConnection.stop();
			// 旧会话的解码和放音线程结束得晚：先结束它的队列，新会话的传输、解码和放音才会用同一组新队列
			FrameQueue.getInstance().stop();
			PixelQueue.getInstance().destroy();
			AudioPacketQueue.getInstance().release();
			// A fresh ControlConnection replaces the stopped one, and the walk restarts from 0
			// before the server request thread runs.
			controlConnection = new ControlConnection(this);
			showLoading();
			handler.sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_YW);
			new Thread(conn_YWServer).start();
		}
	}

	/**
	 * Any earlier timer is cancelled so restarts do not stack. Ticks begin after 1 s, repeat every
	 * second, and each one only posts ITK_MEDIA_UPDATE_TIME to the main thread.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(R.id.ITK_MEDIA_UPDATE_TIME);
			}
		}, 1000, 1000);
	}

	/**
	 * 向业务服务器查询设备的连接方式，然后打开连接
	 */
	Runnable conn_YWServer = new Runnable() {
		// This runs on a worker thread. It builds the request from the shared UserInfoBean,
		// including the NAT and TCP results that CheckNatTypeRun stored, plus a token signed over
		// sid followed by umac.
		public void run() {
			UserInfoBean info = UserInfoBean.getInstance();
			String umac = info.getUMac();
			Map<String, String> map = new HashMap<String, String>();
			map.put("sid", sid);
			map.put("umac", umac);
			map.put("net", NetworkUtil.getNetworkType(mContext) + "");
			map.put("status", info.getTcpType() + "");
			map.put("pcode", info.getPcode());
			map.put("type", info.getNatType() + "");
			map.put("inner", NatTypeDetector.getLocalIp(mContext));
			map.put("token", HmacSigner.sign("SIGN_KEY_PLACEHOLDER", sid + umac));
			SolrinorJsonBean bean = PartnerApi.requestServer(mContext, PartnerApi.PATH_CONNECT_DEV, map);
			// ITK_MEDIA_ERROR is the fallback: a null reply, a null status, or a status that
			// matches no branch all end with this message.
			int what = R.id.ITK_MEDIA_ERROR;
			if (bean != null && bean.getStatus() != null) {
				String st = bean.getStatus().trim();
				// Each failure is matched by the status word (case-insensitively) or by the exact
				// error text, and the first matching branch wins. For example, a status of FAIL
				// with the error NOT-ONLINE posts ITK_MEDIA_NOT_ONLINE.
				String err = bean.getErrorMsg() == null ? "" : bean.getErrorMsg().trim();
				ServerInfoBean sb = bean.getServerBean();
				// On OK, the relay and link addresses are stored on the shared user info before
				// the connection opens. This path posts no handler message.
				if (st.equalsIgnoreCase("OK") && sb != null) {
					info.setZZ_server_ip(sb.getTranIP());
					info.setZZ_server_tcp_port(sb.getTranPortTcp());
					info.setZZ_server_udp_port(sb.getTranPortUdp());
					info.setCL_server_ip(sb.getLinkIP());
					info.setCL_server_tcp_port(sb.getLinkPort());
					transitTime = sb.getTransVideoLong();
					// A screen closed during the request does not open a connection.
					if (!isFinishing()) {
						controlConnection.open(sb, true);
					}
					return;
				} else if (st.equalsIgnoreCase("NODEV") || err.equals("NODEV")) {
					what = R.id.ITK_MEDIA_NODEV;
				} else if (st.equalsIgnoreCase("OFFLINE") || err.equals("NOT-ONLINE")) {
					what = R.id.ITK_MEDIA_NOT_ONLINE;
				} else if (st.equalsIgnoreCase("NOSDCARD") || err.equals("NO-SDCARD")) {
					what = R.id.ITK_MEDIA_NO_SDCARD;
				} else if (st.equalsIgnoreCase("NOLIST") || err.equals("NOVIDEO")) {
					what = R.id.ITK_BACKVIDEO_FILE_EMPTY;
				} else if (err.equals("TIME-OUT")) {
					what = R.id.ITK_MEDIA_TIME;
				}
			}
			handler.sendEmptyMessage(what);
		}
	};

	/**
	 * 检测当前网络的NAT类型和TCP连通性，完成后继续连接
	 */
	Runnable CheckNatTypeRun = new Runnable() {
		// The detector is pointed at the first and second detection servers before detecting. Any
		// exception leaves NAT_UNKNOWN and TCP 0, and the socket is closed either way.
		public void run() {
			ServerInfoBean sb = ServerInfoBean.getInstance();
			NatTypeDetector.serverIp = sb.getFirstDetectionIP();
			NatTypeDetector.serverPort = sb.getFirstDetectionPortUdp();
			NatTypeDetector.tcpPort = sb.getFirstDetectionPortTcp();
			NatTypeDetector.alternateServerIp = sb.getSecondDetectionIP();
			NatTypeDetector.alternatePort = sb.getSecondDetectionPortUdp();
			int nat = NatTypeDetector.NAT_UNKNOWN;
			int tcp = 0;
			try {
				nat = NatTypeDetector.detectNatType(mContext);
				tcp = NatTypeDetector.checkTcpConnectivity();
			} catch (Exception e) {
				LogUtil.error(TAG, e);
			}
			NatTypeDetector.closeSocket();
			UserInfoBean info = UserInfoBean.getInstance();
			info.setNatType(nat);
			info.setTcpType(tcp);
			info.setCurrentWifiName(getInfo());
			// Results are stored before the finish message because conn_YWServer, which that
			// message starts, reads them.
			info.setNetCheckFinish(true);
			handler.sendEmptyMessage(R.id.ITK_CHECK_NET_FINISH);
		}
	};

	/**
	 * 当前WIFI的名称，不在WIFI下为null
	 */
	public String getInfo() {
		String ssid = AppConfig.getCurrentSsid(this);
		return ssid.length() == 0 ? null : ssid;
	}

	/**
	 * A pending update tick is removed before posting, so a restart does not run two countdowns at
	 * once.
	 */
	public void startCountDown() {
		countDown = transitTime;
		handler.removeMessages(R.id.ITK_MEDIA_COUNTDOWN_UPDATE_TIME);
		handler.sendEmptyMessage(R.id.ITK_MEDIA_COUNTDOWN);
	}

	/**
	 * 竖屏时提示层盖住标题下16:9的视频区，横屏时居中
	 */
	public void setTipViewLayout(int orientation) {
		RelativeLayout.LayoutParams lp;
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// For example, a screen 1080 pixels wide gives a 1080 by 607 tip area, since the
			// integer division drops the fraction.
			lp = new RelativeLayout.LayoutParams(screenWidth, screenWidth * 9 / 16);
			lp.addRule(RelativeLayout.BELOW, ResourceUtil.getResourceId(getApplication(), "id", "title_layout"));
		} else {
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		tipView.setLayoutParams(lp);
	}

	public void showCustomToast(int textResId, int iconResId) {
		showCustomToast(textResId, iconResId, false);
	}

	/**
	 * keep为true时提示一直显示到下一个提示
	 */
	public void showCustomToast(int textResId, int iconResId, boolean keep) {
		View v = getLayoutInflater().inflate(
				ResourceUtil.getResourceId(getApplication(), "layout", "itk_my_toast"), null);
		((ImageView) v.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "imageAlert")))
				.setImageResource(iconResId);
		((TextView) v.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "tvAlert")))
				.setText(textResId);
		// The previous toast is cancelled, so messages replace each other instead of queueing.
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(this);
		toast.setView(v);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// keep only selects the long duration; the next toast cancels this one either way.
		toast.setDuration(keep ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showCustomToast(String text) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 开始录像，调用前isRecordingVideo已置为true
	 */
	public void createMp4File() {
		UserInfoBean ui = UserInfoBean.getInstance();
		byte[] sps = ui.getSps();
		byte[] pps = ui.getPps();
		boolean ok = false;
		// sps and pps come from the shared user info; unless both are present, no file starts and
		// ok stays false.
		synchronized (recordLock) {
			if (sps != null && pps != null) {
				ok = Mp4Recorder.startMp4File(AppConfig.screenshotDir + ui.getUid(), Mp4Recorder.getTimestamp(),
						ui.getFrame(), ui.getVideoWidth(), ui.getVideoHeight(), sps, pps, sps.length, pps.length);
			}
			// This is set even when the start fails, so a later closeMp4File treats the recording
			// as empty.
			waitForKeyFrame = true;
			recordStart = System.currentTimeMillis();
			// The flag now reflects whether the file actually started.
			isRecordingVideo = ok;
		}
		if (ok) {
			handler.sendEmptyMessage(R.id.ITK_VIDEO_UPDATE_RECORD_TIME);
		} else {
			showCustomToast(ResourceUtil.getResourceId(getApplication(), "string", "itk_video_record_failed"),
					drawable("itk_error"));
		}
	}

	/**
	 * 解码线程写入一帧，从第一个关键帧开始
	 */
	public void writeMp4Data(VideoFrame frame) {
		synchronized (recordLock) {
			// Frames are skipped until the first key frame, so the file begins with a frame that
			// decodes without earlier frames.
			if (!isRecordingVideo || (waitForKeyFrame && !frame.isIFrame())) {
				return;
			}
			waitForKeyFrame = false;
			byte[] d = frame.assemble();
			// The last argument is 1 for a key frame and 0 otherwise.
			Mp4Recorder.writeVideoFrame(d, d.length, frame.isIFrame() ? 1 : 0);
		}
	}

	/**
	 * 结束录像：写过帧就保存为mp4，否则删除
	 */
	public void closeMp4File() {
		boolean empty;
		synchronized (recordLock) {
			isRecordingVideo = false;
			// If waitForKeyFrame is still true, no frame was written, so the recorder is told the
			// file is empty and no saved toast is posted.
			empty = waitForKeyFrame;
			Mp4Recorder.stopRecording(mContext, empty);
		}
		// Removing this message stops the record-time tick, which would otherwise keep
		// rescheduling.
		handler.removeMessages(R.id.ITK_VIDEO_UPDATE_RECORD_TIME);
		if (!empty) {
			handler.sendEmptyMessage(R.id.ITK_SAVE_MP4_OK);
		}
	}

	/**
	 * The raw stream is not kept; recordings go through writeMp4Data.
	 */
	public void saveData(byte[] data) {
	}

	public void fullScreenChange(boolean toPortrait) {
		if (toPortrait) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void getScreenSize() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		controlHeight = (int) (48 * metric.density);
		bitRateWidth = (int) (120 * metric.density);
		bitRateHeight = (int) (150 * metric.density);
	}

	public void dismissFailDialog() {
		if (failDialog != null && failDialog.isShowing()) {
			failDialog.dismiss();
		}
	}

	/**
	 * 关闭视频并退出，可重复调用
	 */
	public void exitActivity() {
		if (exiting) {
			return;
		}
		exiting = true;
		if (isRecordingVideo) {
			closeMp4File();
		}
		if (timer != null) {
			timer.cancel();
		}
		// All pending handler messages are cleared, including progress, countdown and record
		// ticks, so none of them fires after teardown.
		handler.removeCallbacksAndMessages(null);
		// 保存最后一帧作为下次的预览图
		Bitmap last = MediaVideoRenderer.getFrameBitmap();
		if (last != null) {
			try {
				new File(AppConfig.imageDir).mkdirs();
				// The file is named after the device sid with a .jpg suffix and saved at JPEG
				// quality 80. A failure is only logged, and teardown continues.
				FileOutputStream out = new FileOutputStream(AppConfig.imageDir + sid + ".jpg");
				last.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (Exception e) {
				LogUtil.error(TAG, e);
			}
		}
		AudioPlayer.transmitting = false;
		isPlay = false;
		if (controlConnection != null) {
			controlConnection.stop();
		}
		NatTypeDetector.closeSocket();
		for (PopupWindow p : new PopupWindow[] { controlerBottom, controlerTop, recordTimeWindow }) {
			if (p != null) {
				p.dismiss();
			}
		}
		dismissFailDialog();
		// onDestroy also calls this method, and by then the activity is already finishing.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controlConnection != null) {
			// Video resumes and pauses along with the activity's foreground state.
			controlConnection.resumeVideo();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controlConnection != null) {
			controlConnection.pauseVideo();
		}
	}

	@Override
	protected void onDestroy() {
		exitActivity();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size is refreshed first, so the video and control bars lay out with the new
		// dimensions.
		getScreenSize();
		if (controlConnection != null) {
			controlConnection.refreshVideo();
		}
		updateControllerPopWindow();
	}

	/**
	 * MyHandleMessage receives every handler message after the base handling. scrollBy receives
	 * gesture distances only once playback has started.
	 */
	public abstract void MyHandleMessage(Message msg);

	public abstract void showControllerPopWindow();

	public abstract void updateControllerPopWindow();

	public abstract void hideControllerDelay();

	public abstract void scrollBy(int x, int y);
}
