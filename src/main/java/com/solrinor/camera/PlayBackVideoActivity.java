/*
 * Plays back recorded video from one device, identified by the sid passed in the intent, with a
 * portrait layout and floating landscape control bars. onCreate stores the intent extras on the
 * shared UserInfoBean singleton and calls initVideoView, which runs initData; initData finds the
 * views, wires the listeners, and then starts either the server connection or a NAT-type check on
 * a background thread. Media events reach MyHandleMessage: the duration message sets the time
 * range on both ScalePanels, and each update-time message moves the clock string playVideoInitTime
 * forward one second until it reaches endTime. Dragging a panel rewrites that clock, and releasing
 * it sends a seek offset measured from initTime. A local handler runs the 5-second auto-hide of
 * the control bars, the screenshot result and the delayed re-layout after rotation.
 */
package com.solrinor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.baseView.CgyScrollView;
import com.solrinor.camera.baseView.ScalePanel;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.util.AppConfig;
import com.solrinor.util.DisplayUtil;
import com.solrinor.util.NetworkUtil;
import com.solrinor.util.PacketHeader;
import com.solrinor.util.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// 回放视频 Activity
public class PlayBackVideoActivity extends MediaActivity implements
		View.OnClickListener, ScalePanel.ValueChangeListener {
	/**
	 * Log tag used by the orientation and playback-time log lines.
	 */
	private static final String TAG = PlayBackVideoActivity.class
			.getSimpleName();
	public static Activity activity;
	private View controlBottomView = null;// 底部控制条
	private View controlTopView = null;// 顶部控制条
	private View controlRightView = null;// 右边控制条
	private PopupWindow controlRightPopupWindow = null;
	private View parent;
	public static boolean isPlay = false;
	ServerInfoBean serverBean = null;
	private ImageView fullImg_H;
	private TextView playedTextView = null, durationTextView = null;// 已经播放的时间，总时间
	/**
	 * Flipped by the play button. While true, update-time messages stop moving the clock and
	 * onValueChangeEnd sends no seek.
	 */
	private boolean isPaused = false;
	private PacketHeader header = null;
	private boolean isfromUser = false; // 区分是否是来自用户操作
	/**
	 * Static, so it is shared by every instance. Only current() changes it, adding one per call.
	 */
	private static int seekPosition = 0;// 客户端自己计时
	/**
	 * Static fields filled by playBackTime from a 14-character compact timestamp and read back
	 * when the display string is built.
	 */
	private static int year, mounth, day, hours, min, sec;
	/**
	 * Compact yyyyMMddHHmmss start time, copied when the duration message arrives.
	 * onValueChangeEnd parses it as the zero point for seek offsets.
	 */
	private String initTime = "";// 回放起始时间点
	private Context context;
	private String devName = null;
	private MediaPlayer mediaPlayer01;
	private int netChannel;
	private TextView time_vb_tv_V;// 回放时间
	private ScalePanel scalePanel_V;
	private ImageView screenshotImg_VB_V;
	private ImageView recordVideo_VB_V;
	private ImageView playImg_V;
	private TextView time_vb_tv_H;// 回放时间
	private ScalePanel scalePanel_H;
	private ImageView recordVideo_VB_H;// 录像、横屏
	private ImageView screenshotImg_VB_H;// 视频回放、截屏、横屏
	private View back_btn_H;
	private String startTime;
	/**
	 * Last second of the playback range. The update-time branch treats reaching it as the end of
	 * playback.
	 */
	private Calendar endTime;// 回放时间范围的终点时间
	private ImageView title_left_img;// 标题栏中返回图标
	private ImageView title_right_img;// 标题栏中全屏图标
	private TextView title_center_txt;// 标题显示
	private View title_left_ll;
	private View title_right_ll;
	/**
	 * Icon width, recomputed in initData from the screen size.
	 */
	int w = 200;
	int h_2 = 200;
	private View titleView;
	private String playBackDate;
	private CgyScrollView cgySurfaceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras "status", "sid", "title" and "date" are read with no null checks, and status
		// must be non-null because equals is called on it below.
		Bundle bundle = getIntent().getExtras();
		// Sets the global audio format before initVideoView starts any connection thread.
		AppConfig.audioFormat = 91;
		status = bundle.getString("status");
		sid = bundle.getString("sid");
		devName = bundle.getString("title");
		playBackDate = bundle.getString("date");
		context = this;
		// Stores these values on the singleton so that initView and MyHandleMessage can read them
		// back later.
		UserInfoBean.getInstance().setPlayBackDate(playBackDate);
		UserInfoBean.getInstance().setDevSid(sid);
		UserInfoBean.getInstance().setDevName(devName);
		// Status "4" maps to video status "1" and "5" to "2". initData overwrites this value with
		// 1 or 2 anyway: "5" gives 2 and every other status gives 1.
		if (status.equals("4")) {
			// 普通回放
			UserInfoBean.getInstance().setVideoStatus("1");
		} else if (status.equals("5")) {
			// 异常回放
			UserInfoBean.getInstance().setVideoStatus("2");
		}
		// Must come after status and sid are set, because initData branches on status and initView
		// builds the preview path from sid.
		initVideoView();
	}

	// 初始化窗体组件
	private void initVideoView() {
		viewStatus = 1;
		// The layout is looked up by name and must be set before any findViewById call in
		// initData.
		setContentView(ResourceUtil.getResourceId(getApplication(), "layout",
				"itk_activity_play_video"));
		// Network type. A value below 2 skips the NAT check in initData, and the value is also
		// passed to the screenshot saver.
		netChannel = NetworkUtil.getNetworkType(context);
		if (status.equals("5")) {
			initData(2);
		} else {
			initData(1);
		}
		// controlTopView is inflated inside initView, which initData calls, so this lookup only
		// works after initData returns.
		TextView txtSid = (TextView) controlTopView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "txtSid"));
		txtSid.setText(UserInfoBean.getInstance().getDevName());

	}

	@Override
	public void initData(int videoStatus) {
		// Runs the MediaActivity setup first. screenWidth and screenHeight are fields inherited
		// from it.
		super.initData(videoStatus);
		cgySurfaceView = (CgyScrollView) findViewById(ResourceUtil
				.getResourceId(getApplication(), "id",
						"my_omnidirectionalScrollView"));
		UserInfoBean.getInstance().setVideoStatus(videoStatus + "");
		// 确定两个图标的宽度
		if (screenWidth + screenHeight >= 1500) {
			if (screenWidth < screenHeight) {
				w = screenHeight / 7;
			} else {
				w = screenWidth / 7;
			}
		} else {
			if (screenWidth < screenHeight) {
				w = screenHeight / 6;
			} else {
				w = screenWidth / 6;
			}
		}
		// 获取屏幕的宽高
		DisplayMetrics metric = new DisplayMetrics();
		// Refreshes the screen size in pixels. Later layout code, such as the 16:9 surface size
		// and the bar widths in the idle handler, reads these values.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 宽度（PX）
		screenHeight = metric.heightPixels; // 高度PX）
		header = PacketHeader.getOrInit("init");
		// initView must come before initEvents, because the listeners attach to views found there.
		initView();
		initEvents();
		getScreenSize();
		// Queues one idle pass that places the landscape bars after layout settles.
		addMyIdleHandler();
		String wifiName = UserInfoBean.getInstance().getCurrentWifiName();
		String currentWifiName = getInfo();
		// 当前网络为WIFI状态才进行网络侦测
		if ((UserInfoBean.getInstance().isNetCheckFinish() && (currentWifiName == null || (wifiName != null && wifiName
				.equals(currentWifiName)))) || netChannel < 2) {
			// Posts a status message to the superclass handler, then runs the connection on a
			// background thread.
			getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_YW);
			new Thread(conn_YWServer).start();
		} else {
			// 请求STUN 服务器
			getHandler().sendEmptyMessage(R.id.ITK_MEDIA_NET_CHECK_START);
			new Thread(CheckNatTypeRun).start();
		}
	}

	// 初始化界面
	private void initView() {
		previewImg = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "previewImg"));
		time_vb_tv_V = (TextView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "time_vb_tv"));
		scalePanel_V = (ScalePanel) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "scalePanel_V"));
		screenshotImg_VB_V = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "screenshotImg_VB_V"));
		// This field is assigned again below from the right-side landscape bar, and that later
		// value is the one the listeners use.
		recordVideo_VB_H = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "recordView_vb_img_V"));
		parent = findViewById(ResourceUtil.getResourceId(getApplication(), "id",
				"video_chat_root"));

		// 标题栏
		titleView = findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "title_layout"));
		title_left_ll = findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_left_ll"));
		title_right_ll = findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_right_ll"));
		title_left_img = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_left_img"));
		title_right_img = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_right_img"));
		title_center_txt = (TextView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_center_txt"));
		playImg_V = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "playImg_V"));
		recordVideo_VB_V = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "recordView_vb_img_V"));
		// Hides the controlView_LL block of the layout in this activity.
		findViewById(ResourceUtil.getResourceId(getApplication(), "id",
				"controlView_LL")).setVisibility(View.GONE);
		String titleName = UserInfoBean.getInstance().getDevName();
		title_center_txt.setText(titleName);
		title_left_img.setImageResource(ResourceUtil.getResourceId(
				getApplication(), "drawable", "itk_selector_title_back_image"));
		title_right_img.setImageResource(ResourceUtil.getResourceId(
				getApplication(), "drawable", "itk_selector_fullscreen_btn"));
		title_left_img.setVisibility(View.VISIBLE);
		title_right_img.setVisibility(View.VISIBLE);
		// The cached snapshot is named after sid. decodeFile gives null when the file is absent,
		// which keeps the layout's default image.
		String path = AppConfig.imageDir + sid + ".jpg";
		Bitmap mBitmap = BitmapFactory.decodeFile(path);
		// 屏幕截图存在，显示截图文件，否则显示默认图片
		if (mBitmap != null)
			previewImg.setImageBitmap(mBitmap);
		// 控制条
		controlBottomView = getLayoutInflater()
				.inflate(
						ResourceUtil.getResourceId(getApplication(), "layout",
								"itk_play_back_video_control"), null);
		// 控制台 上方
		controlTopView = getLayoutInflater().inflate(
				ResourceUtil.getResourceId(getApplication(), "layout",
						"itk_controler_top_vb"), null);
		// 控制台 右方
		controlRightView = getLayoutInflater().inflate(
				ResourceUtil.getResourceId(getApplication(), "layout",
						"itk_play_back_video_control_right"), null);
		// 录像时间view
		recordTimeView = getLayoutInflater().inflate(
				ResourceUtil.getResourceId(getApplication(), "layout",
						"itk_video_record_time"), null);
		// The three popups wrap freshly inflated views and are created without a size. The idle
		// handler sizes them with update calls.
		controlerBottom = new PopupWindow(controlBottomView);
		controlerTop = new PopupWindow(controlTopView);
		controlRightPopupWindow = new PopupWindow(controlRightView);
		recordVideo_VB_H = (ImageView) controlRightView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "recordVideo_VB_H"));
		screenshotImg_VB_H = (ImageView) controlRightView
				.findViewById(ResourceUtil.getResourceId(getApplication(), "id",
						"screenshotImg_VB_H"));
		durationTextView = (TextView) controlBottomView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "duration"));
		playedTextView = (TextView) controlBottomView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "has_played"));
		scalePanel_H = (ScalePanel) controlBottomView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "scalePanel_H"));
		back_btn_H = controlTopView.findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "imgBtn_back"));
		fullImg_H = (ImageView) controlTopView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "fullImg_H"));
		time_vb_tv_H = (TextView) controlTopView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "time_vb_tv_H"));
		TextView txtSid = (TextView) controlTopView.findViewById(ResourceUtil
				.getResourceId(getApplication(), "id", "txtSid"));

		// Shows the device name taken from the intent's "title" extra.
		txtSid.setText(devName);
		setPreviewImageLayoutParams();
		recordVideo_VB_V.setImageResource(ResourceUtil.getResourceId(
				getApplication(), "drawable", "itk_selector_record_btn"));
		playImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),
				"drawable", "itk_selector_vp_play_btn"));
		screenshotImg_VB_V.setImageResource(ResourceUtil.getResourceId(
				getApplication(), "drawable", "itk_selector_screenshot_btn"));
		// All playback controls stay disabled until ITK_MEDIA_START_RENDER enables them.
		scalePanel_H.setEnabled(false);
		scalePanel_V.setEnabled(false);
		playImg_V.setEnabled(false);
		screenshotImg_VB_V.setEnabled(false);
		recordVideo_VB_V.setEnabled(false);
		recordVideo_VB_H.setEnabled(false);
		screenshotImg_VB_H.setEnabled(false);
	}

	// 初始化响应事件
	private void initEvents() {
		// fullImg_H and title_right_ll both toggle orientation, and back_btn_H and title_left_ll
		// both act as back.
		fullImg_H.setOnClickListener(this);
		title_right_ll.setOnClickListener(this);
		playImg_V.setOnClickListener(this);
		screenshotImg_VB_V.setOnClickListener(this);
		recordVideo_VB_V.setOnClickListener(this);
		recordVideo_VB_H.setOnClickListener(this);
		screenshotImg_VB_H.setOnClickListener(this);
		scalePanel_V.setValueChangeListener(this);
		scalePanel_H.setValueChangeListener(this);
		back_btn_H.setOnClickListener(this);
		title_left_ll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 视频截图
		if (v == screenshotImg_VB_V || v == screenshotImg_VB_H) {
			// Screenshots are ignored until rendering has started.
			if (!isPlayStart)
				return;
			// Needs mounted external storage. Otherwise a toast is shown and nothing is saved.
			if (!Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				showCustomToast(
						ResourceUtil.getResourceId(getApplication(), "string",
								"itk_media_live_no_sd_card"),
						ResourceUtil.getResourceId(getApplication(), "drawable",
								"itk_error"));
				return;
			}
			// Because the bars are dismissed here, the later showControllerPopWindow call finds
			// them hidden, so it shows them again and restarts the 5 s hide timer.
			if (controlerBottom != null)
				controlerBottom.dismiss();
			if (controlerTop != null)
				controlerTop.dismiss();
			// Checks on the UI thread that a frame exists. The worker thread fetches the frame
			// again before saving it.
			Bitmap bitmap = MediaVideoRenderer.getFrameBitmap();
			if (bitmap != null) {
				// Both screenshot buttons stay disabled until ITK_SCREENSHOT_SUCCESS, which is
				// scheduled here on a fixed 100 ms delay rather than by the saving thread.
				screenshotImg_VB_V.setEnabled(false);
				screenshotImg_VB_H.setEnabled(false);
				// 读取屏幕bitmap 保存到 SDcard
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = MediaVideoRenderer.getFrameBitmap();
						String userName = UserInfoBean.getInstance().getUid();
						Resources res = getResources();
						Bitmap waterBmp = BitmapFactory.decodeResource(res,
								ResourceUtil.getResourceId(getApplication(),
										"drawable", "itk_watermark"));
						screenShot.saveScreenShot(userName,
								mContext,
								bitmap,
								playVideoInitTime,
								waterBmp,
								getContentResolver(),
								netChannel);
					}
				}).start();
				showControllerPopWindow();
				handler.sendEmptyMessageDelayed(
						R.id.ITK_SCREENSHOT_SUCCESS, 100);
			} else {
				// 截图出错
				Toast.makeText(mContext, ResourceUtil.getResourceId(
						getApplication(), "string",
						"itk_media_live_screenshot_failed"), Toast.LENGTH_SHORT).show();
			}
		}
		// 视频回放播放、暂停、重放
		if (v == playImg_V) {
			// Play and pause are ignored until rendering has started.
			if (!isPlayStart)
				return;
			hideControllerDelay();
			// At the end of playback, a press posts the end message and returns without toggling
			// isPaused.
			if (isPlayEnd) {
				// 重放
				getHandler().sendEmptyMessage(R.id.ITK_MEDIA_BACKVIDEO_END);
				return;
			} else if (isPaused) {
				screenshotImg_VB_V.setEnabled(true);
				recordVideo_VB_V.setEnabled(true);
				screenshotImg_VB_H.setEnabled(true);
				recordVideo_VB_H.setEnabled(true);
				// tip
				showCustomToast(
						ResourceUtil.getResourceId(getApplication(), "string",
								"itk_media_video_play_start"),
						ResourceUtil.getResourceId(getApplication(), "drawable",
								"itk_info"));
				playImg_V.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_vp_pause_btn"));
				controlConnection.sendCommand("playback-play");
				handler.removeMessages(R.id.ITK_HIDE_CONTROLWINDOW);
				handler.sendEmptyMessageDelayed(R.id.ITK_HIDE_CONTROLWINDOW, 5000);
			} else {
				// 暂停时停止录像
				if (isRecordingVideo) {
					stopRecordVideo();
				}
				screenshotImg_VB_V.setEnabled(false);
				recordVideo_VB_V.setEnabled(false);
				screenshotImg_VB_H.setEnabled(false);
				recordVideo_VB_H.setEnabled(false);
				// tip
				showCustomToast(
						ResourceUtil.getResourceId(getApplication(), "string",
								"itk_media_video_play_paused"),
						ResourceUtil.getResourceId(getApplication(), "drawable",
								"itk_info"), true);
				handler.removeMessages(R.id.ITK_HIDE_CONTROLWINDOW);
				playImg_V.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_vp_play_btn"));
				controlConnection.sendCommand("playback-pause");
			}
			// Reached by both the resume and the pause branch, so each press flips the state once.
			isPaused = !isPaused;
		}
		// 屏幕切换
		if (v == fullImg_H || v == title_right_ll) {
			screenToSwitch();
		}
		// 返回键
		if (v == back_btn_H || v == title_left_ll) {
			onBackPressed();
		}
		// 视频录制
		if (v == recordVideo_VB_V || v == recordVideo_VB_H) {
			// Recording is also ignored until rendering has started.
			if (!isPlayStart)
				return;
			if (!Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				showCustomToast(
						ResourceUtil.getResourceId(getApplication(), "string",
								"itk_media_live_no_sd_card"),
						ResourceUtil.getResourceId(getApplication(), "drawable",
								"itk_error"));
				hideControllerDelay();
				return;
			}
			// Each press toggles: it stops an active recording, or it sets the flag, opens the MP4
			// file and shows the record-time window.
			if (isRecordingVideo) {
				stopRecordVideo();
			} else {
				recordVideo_VB_H.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_record_stop_btn"));
				recordVideo_VB_V.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_record_stop_btn"));
				isRecordingVideo = true;
				createMp4File();
				View parentView = findViewById(ResourceUtil.getResourceId(
						getApplication(), "id", "title_root"));
				int offsetX = screenWidth / 2;
				int offsetY = 0;
				// In landscape the window sits one title_root height from the top, and in portrait
				// one and a half heights. A height of 100 px gives 100 or 150.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					offsetY = parentView.getHeight();
				} else {
					offsetY = parentView.getHeight() / 2
							+ parentView.getHeight();
				}
				recordTimeWindow.showAtLocation(parentView, Gravity.TOP,
						0, offsetY);
			}
		}
	}

	// 停止录制视频
	private void stopRecordVideo() {
		// Restores the idle record icons and keeps both buttons disabled while closeMp4File runs,
		// then enables them and hides the record-time window.
		recordVideo_VB_H.setImageResource(ResourceUtil.getResourceId(
				getApplication(), "drawable", "itk_selector_record_btn"));
		recordVideo_VB_V.setImageResource(ResourceUtil.getResourceId(
				getApplication(), "drawable", "itk_selector_record_btn"));
		recordVideo_VB_V.setEnabled(false);
		recordVideo_VB_H.setEnabled(false);
		closeMp4File();
		recordVideo_VB_V.setEnabled(true);
		recordVideo_VB_H.setEnabled(true);
		recordTimeWindow.dismiss();
	}

	// 设置视频预览图的layoutparams
	private void setPreviewImageLayoutParams() {
		// Only the width is used here. The preview is sized 16:9, so a width of 1080 gives a
		// height of 1080 * 9 / 16 = 607.
		int W = DisplayUtil.getScreenWidth(context);
		DisplayUtil.getScreenHeight(context);

		// 1、设置预览图的layoutparams
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(W, W * 9 / 16);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		previewImg.setLayoutParams(params);

		// 2、设置背景surfaceView的layoutparams
		if (cgySurfaceView != null) {
			// In landscape the surface wraps its content and is centred. In portrait it is
			// screenWidth wide at 16:9 and sits below the title bar.
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				cgySurfaceView.setLayoutParams(lp);
			} else {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						screenWidth, screenWidth * 9 / 16);
				lp.addRule(RelativeLayout.BELOW, ResourceUtil.getResourceId(
						getApplication(), "id", "title_layout"));
				cgySurfaceView.setLayoutParams(lp);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// In landscape, back rotates to portrait instead of leaving the activity.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			screenToSwitch();
		} else {
			super.onBackPressed();
		}
	}

	// 屏幕切换对应的动作
	private void screenToSwitch() {
		// Acts only when the requested orientation is explicitly portrait or landscape. The
		// message with what 63 carries the target in arg1 and reaches setTipViewLayout after 500
		// ms.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// 设置竖屏
			Log.i(TAG, "设置竖屏！");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Message message = Message.obtain();
			message.arg1 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			message.what = 63;
			handler.sendMessageDelayed(message, 500);
			titleView.setVisibility(View.VISIBLE);
			findViewById(
					ResourceUtil.getResourceId(getApplication(), "id",
							"backVideo_LL")).setVisibility(View.VISIBLE);
			fullScreenChange(true);
		} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			Log.i(TAG, "设置横屏！");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Message message = Message.obtain();
			message.arg1 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			message.what = 63;
			handler.sendMessageDelayed(message, 500);
			titleView.setVisibility(View.GONE);
			findViewById(
					ResourceUtil.getResourceId(getApplication(), "id",
							"backVideo_LL")).setVisibility(View.GONE);
			fullScreenChange(false);
		} else {
			// Any other requested orientation, such as unspecified, is only logged and nothing
			// changes.
			Log.e(TAG,
					"\u51fa\u9519\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled on the
	 * main looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// ITK_HIDE_CONTROLWINDOW goes through showControllerPopWindow only while the bars are
			// showing, so that it hides them.
			if (msg.what == R.id.ITK_HIDE_CONTROLWINDOW) {
				// Status "0" makes the bottom bar the one checked. Otherwise the top bar decides
				// whether the bars count as showing.
				if ((status.equals("0") ? controlerBottom : controlerTop).isShowing())
					showControllerPopWindow();
			} else if (msg.what == R.id.ITK_SCREENSHOT_SUCCESS) {
				screenshotImg_VB_V.setEnabled(true);
				screenshotImg_VB_H.setEnabled(true);
				showCustomToast(
						ResourceUtil.getResourceId(getApplication(), "string",
								"itk_media_live_screenshot_succeed"),
						ResourceUtil.getResourceId(getApplication(),
								"drawable", "itk_success"));
			} else if (msg.what == R.id.ITK_HIDETIPWINDOW) {
			} else if (msg.what == 19) {
				voice_rcd_hint_alert.setVisibility(View.GONE);
			} else if (msg.what == -1) {
				Toast.makeText(mContext, ResourceUtil.getResourceId(
						getApplication(), "string",
						"itk_normal_network_anomalies"), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 63) {
				setTipViewLayout(msg.arg1);
			} else if (msg.what == 15) {
				showCustomToast(ResourceUtil.getResourceId(getApplication(), "string", "itk_media_live_internet_not_stable"),
						ResourceUtil.getResourceId(getApplication(), "drawable", "itk_info"));
			}
		}
	};

	// 显示或者不显示控制条
	@Override
	public void showControllerPopWindow() {
		// Does nothing once the activity is finishing, so no popup is shown on a closing window.
		if (isFinishing())
			return;

		PopupWindow showPop;
		if (status.equals("0")) {
			showPop = controlerBottom;
		} else {
			showPop = controlerTop;
		}

		// Acts as a toggle: visible bars are all dismissed with the hide timer cancelled. Hidden
		// bars are shown only in landscape, but the timer is rescheduled in either orientation.
		if (showPop.isShowing()) {
			handler.removeMessages(R.id.ITK_HIDE_CONTROLWINDOW);
			controlerBottom.dismiss();
			controlerTop.dismiss();
			controlRightPopupWindow.dismiss();
		} else {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				controlerTop.showAtLocation(parent, Gravity.TOP, 0,
						0);
				controlerBottom.showAtLocation(parent, Gravity.BOTTOM, 0,
						0);
				controlRightPopupWindow.showAtLocation(parent, Gravity.RIGHT, 0,
						0);
			}
			hideControllerDelay();
		}
	}

	// n秒后自动隐藏控制条
	@Override
	public void hideControllerDelay() {
		// Removing the pending message first keeps only one hide queued, so each call pushes the
		// hide to 5000 ms from now.
		handler.removeMessages(R.id.ITK_HIDE_CONTROLWINDOW);
		handler.sendEmptyMessageDelayed(R.id.ITK_HIDE_CONTROLWINDOW, 5000);
	}

	// 回放的时间,并从年月日时分秒中抓出来
	private void playBackTime(String time) {
		// Needs at least 14 characters. Null or shorter input leaves the previous static values in
		// place. Characters 0-3 are the year, 4-5 the month, 6-7 the day, then two each for hour,
		// minute and second. Non-digits throw NumberFormatException.
		if (time == null || time.equals("") || time.length() < 14)
			return;
		year = Integer.parseInt(time.substring(0, 4));
		mounth = Integer.parseInt(time.substring(4, 6));
		day = Integer.parseInt(time.substring(6, 8));
		hours = Integer.parseInt(time.substring(8, 10));
		min = Integer.parseInt(time.substring(10, 12));
		sec = Integer.parseInt(time.substring(12, 14));
	}

	public String current() {
		// Advances the position and the second, carrying 60 seconds into a minute and 60 minutes
		// into an hour. Hours are not wrapped, and the method always returns null.
		seekPosition++;
		sec++;
		if (sec == 60) {
			sec = 0;
			min++;
			if (min == 60) {
				min = 0;
				hours++;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Drops any pending progress message on the superclass handler before teardown.
		getHandler().removeMessages(R.id.ITK_PROGRESS_WALK);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	// 屏幕方向切换回调
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes the preview for the new orientation and queues another idle pass to place the
		// bars again.
		super.onConfigurationChanged(newConfig);
		// 设置预览图
		setPreviewImageLayoutParams();
		addMyIdleHandler();
	}

	// 添加系统闲置状态处理(屏幕旋转时更新状态)
	private void addMyIdleHandler() {
		// The idle handler returns false, so it runs once the next time the main queue is idle and
		// is then removed. Each call places the bars exactly once.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
				if (controlerBottom != null
						&& getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					controlerBottom.showAtLocation(parent,
							Gravity.BOTTOM, 0, 0);
					// The bottom bar spans screenWidth and wraps its height. The right bar wraps
					// in both directions, and the top bar is screenWidth by controlHeight / 2.
					controlerBottom.update(0, 0, screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				}
				if (controlRightPopupWindow != null
						&& getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					controlRightPopupWindow.showAtLocation(parent,
							Gravity.RIGHT, 0, 0);
					controlRightPopupWindow.update(0, 0,
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				}

				if (controlerTop != null
						&& getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					controlerTop.showAtLocation(parent, Gravity.TOP,
							0, 0);
					controlerTop.update(0, 0, screenWidth, controlHeight / 2);
				}
				// The record-time window is dismissed and moved to y = 110 in landscape or 270 in
				// portrait, and it is shown again below only while recording.
				if (recordTimeWindow != null) {
					recordTimeWindow.dismiss();
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						recordTimeWindow.update(0, 110, RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
					} else {
						recordTimeWindow.update(0, 270, RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
					}
				}
				View parentView = findViewById(ResourceUtil.getResourceId(
						getApplication(), "id", "title_root"));
				int offsetX = screenWidth / 2;
				int offsetY = 0;
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					offsetY = parentView.getHeight();
				} else {
					offsetY = parentView.getHeight() / 2
							+ parentView.getHeight();
				}
				if (isRecordingVideo) {
					recordTimeWindow.showAtLocation(parentView, Gravity.TOP,
							0, offsetY);
				}
				return false;
			}
		});
	}

	@Override
	public void MyHandleMessage(Message msg) {
		if (msg.what == R.id.ITK_BACKVIDEO_TIME) {
			// arg1 is the duration in seconds. For example, 3725 gives minute 62, hour 1, second
			// 5, and then minute 2, so the text reads "01:02:05".
			int duration = msg.arg1;
			int minute = duration / 60;
			int hour = minute / 60;
			int second = duration % 60;
			minute %= 60;
			durationTextView.setText(String.format("%02d:%02d:%02d", hour,
					minute, second));
			Log.i(TAG, "msg.arg1-->" + msg.arg1);
			Log.i(TAG, "playVideoInitTime--" + playVideoInitTime);
			Log.i(TAG, "报警时间点--" + UserInfoBean.getInstance().getPlayBackDate());
			// Here playVideoInitTime is still compact. It is copied into initTime and then
			// rewritten as yyyy/MM/dd HH:mm:ss for StrToDate and the labels.
			playBackTime(playVideoInitTime);
			initTime = playVideoInitTime;
			playBackTime(initTime);
			// Month and day are zero-padded by string concatenation, and hour, minute and second
			// by ternaries, so each part has two digits.
			String strMounth = (mounth < 10 ? "0" + mounth : mounth) + "";
			String strDay = (day < 10 ? "0" + day : day) + "";
			String strHour = hours < 10 ? "0" + hours : hours + "";
			String strMin = min < 10 ? "0" + min : min + "";
			String strSec = sec < 10 ? "0" + sec : sec + "";
			playVideoInitTime = year + "/" + strMounth + "/"
					+ strDay + " " + strHour + ":"
					+ strMin + ":" + strSec;
			// Two separate Date objects are parsed so that shifting startTime does not move the
			// base of endTime.
			Date startDate = StrToDate(playVideoInitTime);
			Date endDate = StrToDate(playVideoInitTime);
			Calendar startTime = Calendar.getInstance();
			startTime.setTime(startDate);
			// 异常回放
			if (UserInfoBean.getInstance().getVideoStatus().equals("2")) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String alarm = UserInfoBean.getInstance().getPlayBackDate()
							.replace("-", "");
					long timeStart = sdf.parse(initTime).getTime() / 1000;
					long timeAlarm = sdf.parse(alarm).getTime() / 1000;
					long sub = timeAlarm - timeStart;
					// 只有当回放开始时间和报警时间点相差10秒以上时，startTime才向前移动10秒
					if (sub > 10) {
						startTime.add(Calendar.SECOND, -10);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// End is the unshifted start plus the duration minus one second. A start of 10:00:00
			// and 3725 s give 11:02:04.
			endTime = Calendar.getInstance();
			endTime.setTime(endDate);
			endTime.add(Calendar.HOUR, hour);
			endTime.add(Calendar.MINUTE, minute);
			endTime.add(Calendar.SECOND, second - 1);
			// Both panels receive the same Calendar instance, and their cursors start at the range
			// start.
			scalePanel_H.setStartTime(startTime);
			scalePanel_V.setStartTime(startTime);
			scalePanel_H.setEndTime(endTime);
			scalePanel_V.setEndTime(endTime);
			scalePanel_V.setCalendar(startTime);
			scalePanel_H.setCalendar(startTime);
		} else if (msg.what == R.id.ITK_MEDIA_START_RENDER) {
			// In connect mode 5, a countdown starts only when transitTime is positive.
			if (AppConfig.connectMode == 5) {
				if (transitTime > 0)
					startCountDown();
			}
			// Rendering has begun, so every control is enabled and the button shows the pause
			// icon.
			scalePanel_H.setEnabled(true);
			scalePanel_V.setEnabled(true);
			playImg_V.setEnabled(true);
			screenshotImg_VB_V.setEnabled(true);
			recordVideo_VB_V.setEnabled(true);
			screenshotImg_VB_H.setEnabled(true);
			recordVideo_VB_H.setEnabled(true);
			playImg_V.setImageResource(ResourceUtil.getResourceId(
					getApplication(), "drawable", "itk_selector_vp_pause_btn"));
		} else if (msg.what == R.id.ITK_MEDIA_LOADING_DATA) {
			// In connect mode 4, message 15 is scheduled 15 s later on the local handler.
			if (AppConfig.connectMode == 4) {
				handler.sendEmptyMessageDelayed(15,
						15000);// 超时处理
			}
			if (controlConnection != null)
				controlConnection.setAudioStatus("running");
			setTipViewLayout(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (msg.what == R.id.ITK_MEDIA_UPDATE_TIME) {
			// While paused the clock does not move, so the labels and the cursors stay put.
			if (isPaused) {
				return;
			} else {
				// A value of "0" skips the tick. Otherwise the displayed time is parsed, and
				// Calendar.equals against endTime decides whether playback has ended.
				if (!playVideoInitTime.trim().equals("0")) {
					Date date = StrToDate(playVideoInitTime);
					Calendar clock = new GregorianCalendar();
					clock.setTime(date);
					if (!endTime.equals(clock)) {
						clock.add(Calendar.SECOND, 1);
						date = clock.getTime();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						playVideoInitTime = dateFormat.format(date);
						// 只有scalePanel_V和scalePanel_H没被拖动时才更新时间显示
						if (!scalePanel_V.isChangeFromInSide && !scalePanel_H.isChangeFromInSide) {
							time_vb_tv_V.setText(playVideoInitTime);
							time_vb_tv_H.setText(playVideoInitTime);
						}
						scalePanel_V.setCalendar(clock);
						scalePanel_H.setCalendar(clock);
					} else {
						// 回放结束
						getHandler().sendEmptyMessage(
								R.id.ITK_MEDIA_BACKVIDEO_END);
						if (timer != null)
							timer.cancel();
						getHandler().removeMessages(R.id.ITK_MEDIA_UPDATE_TIME);
					}
				}
			}
		}
	}
	private Date StrToDate(String str) {
		// Parses yyyy/MM/dd HH:mm:ss. A failure prints the stack trace and returns null, which
		// callers pass straight to setTime.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	@Override
	public void updateControllerPopWindow() {
		PopupWindow showPop;
		if (status.equals("0")) {
			showPop = controlerBottom;
		} else {
			showPop = controlerTop;
		}

		// Acts only when the checked bar is showing. The bars are dismissed and, in landscape,
		// shown again at their edges, with the bottom bar only when status is "0". The hide timer
		// then restarts.
		if (showPop != null && showPop.isShowing()) {
			if (controlerBottom != null && controlerBottom.isShowing())
				controlerBottom.dismiss();
			controlerTop.dismiss();
			controlRightPopupWindow.dismiss();
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				controlerTop.showAtLocation(parent,
						Gravity.TOP, 0, 0);
				if (status.equals("0")) {
					controlerBottom.showAtLocation(parent,
							Gravity.BOTTOM, 0, 0);
				}
				controlRightPopupWindow.showAtLocation(parent,
						Gravity.RIGHT, 0, 0);
			}
			hideControllerDelay();
		}
	}

	/*************** 滚动控制 ******************/
	@Override
	public void scrollBy(int x, int y) {
		// Forwards drag deltas unchanged to the control connection.
		controlConnection.sendScroll(x, y);
	}

	/************* 时间更改回调方法 ***********/
	@Override
	public void onValueChange(float value, Calendar mCalendar) {
		// Ignored before rendering. The formatted cursor time becomes the clock, so the next tick
		// counts on from the dragged position, and the bars are kept visible.
		if (!isPlayStart)
			return;
		Date date = mCalendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String time = dateFormat.format(date);
		Log.d(TAG, "time-->" + time);
		playVideoInitTime = time;
		time_vb_tv_V.setText(time);
		time_vb_tv_H.setText(time);
		hideControllerDelay();
	}

	@Override
	public void onValueChangeEnd(Calendar mCalendar) {
		// Ignored before rendering or while paused. The seek offset is the absolute difference in
		// seconds between the cursor and initTime: 10:00:00 and 10:05:30 give 330, and a cursor 8
		// s before initTime also gives 8.
		if (!isPlayStart || isPaused)
			return;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = null;
		try {
			date = format.parse(initTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long offset = (Math
				.abs(mCalendar.getTime().getTime() - date.getTime()) / 1000);
		controlConnection.seekTo((int) offset);
	}
	
	
}
