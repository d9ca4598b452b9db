/*
 * Runs the live-view screen for one remote device: it reads the device from the launching intent,
 * lays out the video and the portrait control bar, and builds landscape control bars and a quality
 * chooser as popup windows. initData binds the views and starts one of two connection threads.
 * initEvent wires the listeners and disables every control until MyHandleMessage receives
 * ITK_MEDIA_START_RENDER. Timing runs through the local handler: controls auto-hide after TIME,
 * push-to-talk starts 100 ms after a press, and quality buttons unlock 5 s after a change. State
 * shared with MediaActivity (controlConnection, controlerTop, controlerBottom, recordTimeWindow,
 * bitRate, isPlayStart, status) decides which popup and which controls apply.
 */
package com.solrinor.camera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.baseView.CgyScrollView;
import com.solrinor.log.LogUtil;
import com.solrinor.mediaAudio.AudioPlayer;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.util.AppConfig;
import com.solrinor.util.DisplayUtil;
import com.solrinor.util.NetworkUtil;
import com.solrinor.util.PacketHeader;
import com.solrinor.util.ResourceUtil;
import com.solrinor.util.VersionUtils;

public class ControlActivity  extends MediaActivity implements View.OnClickListener{
	private static final String TAG = ControlActivity.class.getSimpleName();
	PacketHeader header = null;
	private static final int Start_Media = 4;
	/**
	 * Codes for the local handler: HIDE_CONTROLER hides the popups, HIDE_SHOT re-shows them after
	 * a screenshot, TALK_START begins audio capture, and SHOTSUCC and SHOTFAIL report a screenshot
	 * result.
	 */
	private static final int HIDE_CONTROLER = 5;
	private static final int HIDE_SHOT = 6;
	private static final int TALK_START = 8;
	private static final int SHOTSUCC = 9;
	private static final int SHOTFAIL = 10;
	/**
	 * True while the device sound is playing; it starts false to match the voice-off icons set in
	 * initData, and the voice buttons, push-to-talk release and message 18 change it.
	 */
	private boolean audioState = false;
	private View controlView = null;// 横屏的控制条
	private View controlTopView = null;// 横屏的控制条
	private View bitRateView = null;
	private PopupWindow extralWindow = null;
	private PopupWindow extralWindow2 = null;
	/**
	 * Popup holding the three quality choices; the bitrate buttons open it and the idle handler
	 * resizes it after layout changes.
	 */
	private PopupWindow bitRateWindow = null;
	
	
	/**
	 * Landscape talk button inside the bottom popup view; it is driven only by its touch listener.
	 */
	private ImageView pushTalkMicImg_H;
	// 控制按钮init
	private View voiceSwitch_LL_H;
	private ImageView voiceImg_H;
	private ImageView recordVideo_VB_H;// 录像按钮
	private ImageView screenshotImg_H = null;// 截图按钮
	private View bitRate_LL_H = null;
	private TextView bitRateTv_H = null;
	private View full_LL_H = null;// 全屏按钮
	private ImageView fullImg_H = null;// 全屏切换显示图标
	private View backBtn_H;
	
	// 在对话框中的控制按钮init
	private TextView tvGQ = null;
	private TextView tvBQ = null;
	private TextView tvLC = null;

	/**
	 * Milliseconds between the last interaction and the automatic hiding of the control popups.
	 */
	private static final int TIME = 5000;
	/**
	 * Root view used as the anchor whenever a popup is shown at an absolute location.
	 */
	private View parent;
	private Context context;

	/**
	 * Cleared for 5 s after a quality change until ITK_VIDEOBITRATE_OK arrives; while false, the
	 * bitrate buttons only show a wait toast and showControllerPopWindow leaves the labels alone.
	 */
	private boolean isBitRateEnable = true;
	/**
	 * Result of NetworkUtil.getNetworkType; below 2 the quality stays on the smooth label and the
	 * NAT check is skipped.
	 */
	private int netChannel;
	private boolean isOnLongClick = false;

	private String alarm;
	private String publicStatus;
	private View voiceSwitch_LL_V;
	private ImageView voiceImg_V;
	private View bitRate_LL_V;
	private TextView bitRateTv_V;
	private ImageView pushTalkMicImg_V;
	private ImageView screenshotImg_V;
	private ImageView recordVideo_VB_V;
	private TextView time_v_rt_txt;
	/**
	 * Set when push-to-talk paused the sound on its own, and cleared again when the talk button is
	 * released.
	 */
	private boolean isAutoPauseVoice = false;
	private View controlBarView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// status, sid and title come from the intent extras; status then decides which popup and
		// which controls are used throughout this class.
		Bundle bundle = getIntent().getExtras();
		status = bundle.getString("status");
		sid = bundle.getString("sid");
		String devName = bundle.getString("title");
		// The device data goes into the UserInfoBean singleton, and initData later reads the
		// device name back from it for both titles, so these calls must run before initVideoView.
		UserInfoBean.getInstance().setDevName(devName);
		UserInfoBean.getInstance().setDevSid(sid);
		UserInfoBean.getInstance().setMacAddress(getLocalMacAddress(context));
		UserInfoBean.getInstance().setUid("Vine");
		UserInfoBean.getInstance().setVideoStatus(status);
		UserInfoBean.getInstance().setPlayBackDate("20131129-18");
		header = PacketHeader.getOrInit("init");
		initVideoView();
	}

	   /**
     * 获取本机mac地址
     */
    public static String getLocalMacAddress(Context context) {
        // Returns the Wi-Fi MAC without colons, so six colon-separated pairs become one
        // 12-character string. When there is no connection info or no MAC, it returns a random
        // number from 10000 to 109998 as text: the random value times 99999.0 truncates to
        // 0..99998, then 10000 is added. That value changes on every call.
        WifiManager wifi = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null && info.getMacAddress() != null) {
            return info.getMacAddress().replace(":", "");
        }
        return String.valueOf(10000 + (int) (Math.random() * 99999.0));
    }
	

	private void initVideoView() {
		viewStatus = 1;
		// The content view must be set before initData, because initData looks up every view with
		// findViewById.
		setContentView(ResourceUtil.getResourceId(getApplication(),"layout","itk_activity_play_video"));
		initData(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.info(TAG,"onStart--------");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.info(TAG,"onStop--------");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.info(TAG,"onRestart--------");
	}

	@Override
	public void onBackPressed() {
		// In landscape, back returns to portrait first; only a back press in portrait reaches the
		// default handling.
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			screenToSwitch();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resizes the preview and video for the new screen size, then queues an idle handler so
		// the popups are placed after the new layout has been processed.
		setPreviewImageLayoutParams();
		addMyIdleHandler();
	}

	boolean isTalkPressed = false;
	boolean isHearPressed = false;
	private View titleView;
	private ImageView title_left_img;
	private ImageView title_right_img;
	private TextView title_center_txt;
	private View title_left_ll;
	private View title_right_ll;
	/**
	 * Scrollable video view whose layout parameters setPreviewImageLayoutParams chooses by
	 * orientation and status.
	 */
	private CgyScrollView cgySurfaceView;

	@Override
	public void initData(int mode) {
		super.initData(mode);
		// Every view is resolved by name through ResourceUtil at runtime, so these names must
		// match the ids in the layout resources.
		cgySurfaceView = (CgyScrollView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "my_omnidirectionalScrollView"));
		// 控制view
		controlBarView = findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "controlView_LL"));
		controlBarView.setVisibility(View.VISIBLE);

		// 竖屏控制条
		bitRate_LL_V = findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "bitRate_LL_V"));
		bitRateTv_V = (TextView) findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "bitRateTv_V"));

		voiceSwitch_LL_V = findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "voiceSwitch_LL_V"));
		voiceImg_V = (ImageView) findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "voiceImg_V"));
		pushTalkMicImg_V = (ImageView) findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "pushTalkMicImg_V"));
		screenshotImg_V = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "screenshotImg_V"));
		recordVideo_VB_V = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "recordView_rt_img_V"));
		previewImg = (ImageView) findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "previewImg"));
		parent = findViewById(ResourceUtil.getResourceId(getApplication(), "id",
				"video_chat_root"));

		titleView = findViewById(ResourceUtil.getResourceId(getApplication(), "id",
				"title_layout"));
		title_left_img = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_left_img"));
		title_right_img = (ImageView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_right_img"));
		title_left_ll = findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "title_left_ll"));
		title_right_ll = findViewById(ResourceUtil.getResourceId(getApplication(),
				"id", "title_right_ll"));
		title_center_txt = (TextView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "title_center_txt"));
		time_v_rt_txt = (TextView) findViewById(ResourceUtil.getResourceId(
				getApplication(), "id", "time_v_rt_txt"));

		title_left_img.setImageResource(ResourceUtil.getResourceId(getApplication(),
				"drawable", "itk_selector_title_back_image"));
		title_right_img.setImageResource(ResourceUtil.getResourceId(getApplication(),
				"drawable", "itk_selector_fullscreen_btn"));
		title_left_img.setVisibility(View.VISIBLE);
		title_right_img.setVisibility(View.VISIBLE);
		String titleName = UserInfoBean.getInstance().getDevName();
		title_center_txt.setText(titleName);
		findViewById(ResourceUtil.getResourceId(getApplication(), "id",
				"backVideo_LL")).setVisibility(View.GONE);// 竖屏回放按钮
		// Shows a cached still for this device named after its sid; BitmapFactory.decodeFile
		// returns null when the file is absent, and the preview then keeps its layout default.
		String path = AppConfig.imageDir + sid + ".jpg";
		Bitmap mBitmap = BitmapFactory.decodeFile(path);
		if (mBitmap != null) {
			previewImg.setImageBitmap(mBitmap);
		}
		setPreviewImageLayoutParams();
		addMyIdleHandler();
		
		// The landscape bars and the quality chooser are inflated without a parent and wrapped in
		// popup windows; the idle handler sizes and places them later.
		controlView = getLayoutInflater().inflate(ResourceUtil.getResourceId(getApplication(),"layout", "itk_controler_bottom"), null);
		controlTopView = getLayoutInflater().inflate(ResourceUtil.getResourceId(getApplication(),"layout", "itk_controler_top"), null);
		bitRateView = getLayoutInflater().inflate(ResourceUtil.getResourceId(getApplication(),"layout", "itk_bitrate_select"), null);

		controlerBottom = new PopupWindow(controlView);
		bitRateWindow = new PopupWindow(bitRateView);
		controlerTop = new PopupWindow(controlTopView);
		

		//全屏后的控制条
	    fullImg_H = (ImageView) controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "fullImg_H"));
		full_LL_H = controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "full_LL_H"));
		TextView txtSid = (TextView) controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "txtSid"));
		txtSid.setText(UserInfoBean.getInstance().getDevName());
		
		backBtn_H = controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "imgBtn_back"));	//返回按钮
		screenshotImg_H = (ImageView) controlView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "btnScreen"));	//截屏
		recordVideo_VB_H = (ImageView) controlView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "btnRecord"));	//录像
		pushTalkMicImg_H = (ImageView) controlView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "pushTalkMicImg_H"));//说话

		voiceSwitch_LL_H = controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "voiceSwitch_LL_H"));
		voiceImg_H = (ImageView) controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "voiceImg_H"));
		bitRate_LL_H = controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "bitRate_LL_H"));
		bitRateTv_H = (TextView) controlTopView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "bitRateTv_H"));
		// On a network type below 2, both quality labels read smooth and are disabled, and later
		// code only refreshes them when netChannel is at least 2.
		netChannel = NetworkUtil.getNetworkType(context);
		if (netChannel < 2) {
			bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(), "string", "itk_media_live_bitrate_smooth"));
			bitRateTv_H.setEnabled(false);
			bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(), "string", "itk_media_live_bitrate_smooth"));
			bitRateTv_V.setEnabled(false);
		}

		tvGQ = (TextView) bitRateView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "tv_gq"));
		tvBQ = (TextView) bitRateView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "tv_bq"));
		tvLC = (TextView) bitRateView.findViewById(ResourceUtil.getResourceId(getApplication(), "id", "tv_lc"));

		// 检测NAT
		String wifiName = UserInfoBean.getInstance().getCurrentWifiName();
		String currentWifiName = getInfo();
		LogUtil.debug(TAG,
				"UserInfoBean.getInstance().isNetCheckFinish()->" + UserInfoBean.getInstance().isNetCheckFinish());
		LogUtil.debug(TAG,"currentWifiName->" + currentWifiName);
		LogUtil.debug(TAG, "wifiName->" + wifiName);
		LogUtil.debug(TAG, "currentWifiName->" + currentWifiName);
		LogUtil.debug(TAG, "netChannel->" + netChannel);
		// Connects directly when the network check has finished and the current Wi-Fi is unknown
		// or matches the saved name, or when netChannel is below 2; otherwise it runs the NAT
		// check first. Example: check finished, saved name "A", current "B", netChannel 2 gives
		// the NAT check path.
		if ((UserInfoBean.getInstance().isNetCheckFinish()
				&& (currentWifiName == null || (wifiName != null && wifiName
						.equals(currentWifiName)))) || netChannel < 2) {
			getHandler().sendEmptyMessage(R.id.ITK_MEDIA_CONNECT_YW);
			new Thread(conn_YWServer).start();// 创建UDP连接
		} else {
			getHandler().sendEmptyMessage(R.id.ITK_MEDIA_NET_CHECK_START);
			new Thread(CheckNatTypeRun).start();// 检测NAT的类型
		}

		// Initial icons: sound off and idle record, talk and screenshot buttons, each in a
		// portrait and a landscape version.
		voiceImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_off_btn"));
		voiceImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_off_btn"));
		recordVideo_VB_V.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable","itk_selector_record_btn"));// 竖屏录像按钮
		recordVideo_VB_H.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable","itk_selector_record_landscape_btn"));
		pushTalkMicImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable","itk_selector_talk_btn"));// 竖屏说话按钮
		pushTalkMicImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable","itk_selector_talk_landscape_btn"));
		screenshotImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable","itk_selector_screenshot_btn"));
		screenshotImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable","itk_selector_screenshot_landscape_btn"));
		
		
		// Listeners are attached last, after every view above is bound.
		initEvent();
		
	}
	
	
	private void initEvent() {

		// These views share one click listener, and onClick tells them apart by comparing the view
		// reference.
		tvGQ.setOnClickListener(this);
		tvBQ.setOnClickListener(this);
		tvLC.setOnClickListener(this);
		bitRate_LL_H.setOnClickListener(this);
		voiceSwitch_LL_H.setOnClickListener(this);
		recordVideo_VB_H.setOnClickListener(this);
		full_LL_H.setOnClickListener(this);
		title_right_ll.setOnClickListener(this);  //横竖屏切换
		screenshotImg_H.setOnClickListener(this);
		screenshotImg_V.setOnClickListener(this);
		recordVideo_VB_V.setOnClickListener(this);
		voiceSwitch_LL_V.setOnClickListener(this);
		bitRate_LL_V.setOnClickListener(this);	
		
		pushTalkMicImg_V.setOnClickListener(this);
		

		// Everything starts disabled; MyHandleMessage enables the voice and bitrate controls on
		// render start, and the rest only when status is "0".
		voiceSwitch_LL_V.setEnabled(false);
		bitRate_LL_V.setEnabled(false);
		voiceImg_V.setEnabled(false);
		bitRateTv_V.setEnabled(false);
		voiceSwitch_LL_H.setEnabled(false);
		bitRate_LL_H.setEnabled(false);
		voiceImg_H.setEnabled(false);
		bitRateTv_H.setEnabled(false);
		pushTalkMicImg_H.setEnabled(false);
		screenshotImg_H.setEnabled(false);
		recordVideo_VB_H.setEnabled(false);
		pushTalkMicImg_V.setEnabled(false);
		screenshotImg_V.setEnabled(false);
		recordVideo_VB_V.setEnabled(false);
		
		
		// Both talk buttons share startInterphone; its return value tells Android whether this
		// listener consumed the touch.
		pushTalkMicImg_V.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent event) {
				return startInterphone(event);
			}
		});
		
		pushTalkMicImg_H.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent event) {
				return startInterphone(event);
			}
		});
		

	    // The landscape back button in the top popup only switches to portrait, while the portrait
	    // title back button leaves through exitActivity.
	    backBtn_H.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenToSwitch();
			}
		});
	    
	    title_left_ll.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            exitActivity();
	        }
	    });
	}

	
	/**
	 * 说话
	 */
	private boolean startInterphone(MotionEvent event){
		// Press and hold to talk: a press highlights both buttons, stops the auto-hide, asks the
		// media handler to set up audio, shows a connecting toast and schedules TALK_START.
		if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下说话
			// Before playback starts, the press is not consumed and nothing is set up.
			if (isPlayStart == false) {
				return false;
			}
			pushTalkMicImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_vp_portrait_talk_highlight"));
		    pushTalkMicImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_vp_landscape_talk_highlight"));
		    cancelDelayHide();
			// Unlike the later calls, controlConnection is used here without a null check, so it
			// must already exist once playback has started.
			controlConnection.getMediaHandler(). sendEmptyMessage(R.id.ITK_INIT_MEIDA_AUDIO);
			showCustomToast(ResourceUtil.getResourceId(getApplication(), "string", "itk_media_live_hear_linking"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_talk"),true);
			// Listening is paused during talk unless AppConfig.listenWhileTalking is set, and
			// isAutoPauseVoice records that the pause came from talking.
			if(audioState && !AppConfig.listenWhileTalking){
				audioState = false;
				isAutoPauseVoice = true;
				if(controlConnection != null){
					controlConnection.setAudioStatus("pause");
				}
			}
			// ACTION_UP or ACTION_CANCEL removes this pending message, so a quick tap under 100 ms
			// never turns on transmitting.
			handler.sendEmptyMessageDelayed(TALK_START, 100);
		}
		// Releasing (or a cancelled gesture) always sets audio to running and shows the voice-on
		// icon, even if the sound was muted before talking began.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {//停止说话
			if (isPlayStart == false) {
				return false;
			}
			pushTalkMicImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_vp_portrait_talk_normal"));
			pushTalkMicImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable", "itk_vp_landscape_talk_normal"));
			// Clearing transmitting stops capture at once, whether or not TALK_START has already
			// run.
			AudioPlayer.transmitting = false;
			handler. removeMessages(TALK_START);
			showCustomToast(ResourceUtil.getResourceId(getApplication(), "string","itk_media_live_close_mic"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_talk_off"));
			voiceImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_on_btn"));
			voiceImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_on_btn"));
			audioState = true;
			isAutoPauseVoice = false;
			if(controlConnection != null){
				controlConnection.setAudioStatus("running");
			}
		}
		// Returning true for the press makes the rest of the gesture, including the release, reach
		// this listener; moves fall through both branches and are consumed.
		return true;
	}

	private void addMyIdleHandler() {
		// Runs once when the main queue next becomes idle, since returning false removes an
		// IdleHandler, so sizes read here reflect the finished layout. Each call to
		// addMyIdleHandler queues one more run.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

			@Override
			public boolean queueIdle() {
				LogUtil.info(TAG, "addMyIdleHandler!!!!!!!!!!!!");
				if (bitRateWindow != null) {
					bitRateWindow.dismiss();
					// bitRateWidth and bitRateHeight come from MediaActivity; dismissing first
					// lets the chooser be re-sized and shown at its new place later.
					bitRateWindow.update(0, 0, bitRateWidth, bitRateHeight);
				}
				if (recordTimeWindow != null) {
					recordTimeWindow.dismiss();
					// The recording timer moves to y 110 in landscape and y 270 in portrait before
					// it is shown again below.
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						recordTimeWindow.update(0, 110, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					} else {
						recordTimeWindow.update(0, 270, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				}
				// The top and bottom bars are resized to the full screenWidth only in landscape,
				// and the bottom bar is used only when status is "0".
				if (controlerTop != null && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					controlerTop.dismiss();
					controlerTop.update(0, 0, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

					if (status.equals("0")) {
						if (controlerBottom != null) {
							controlerBottom.dismiss();
							controlerBottom.update(0, 0, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						}
					}
				}
				// After a switch to landscape the bars are shown at once, without a tap, and they
				// hide after TIME once hideControllerDelay is called.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					controlerTop.showAtLocation(parent, Gravity.TOP, 0, 0);
					if (status.equals("0")) {
						controlerBottom.showAtLocation(parent, Gravity.BOTTOM,0, 0);
					}
				}
				
				View parentView = findViewById(ResourceUtil.getResourceId(getApplication(), "id", "title_root"));
				int offsetX = screenWidth / 2;
				int offsetY = 0;
				// Vertical offset of the timer: the title height in landscape, or one and a half
				// times it in portrait; a height of 96 gives 48 + 96 = 144.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					offsetY = parentView.getHeight();
				} else {
					offsetY = parentView.getHeight() / 2
							+ parentView.getHeight();
				}
				// The timer is shown again only while recording, because it was dismissed above.
				if (isRecordingVideo) {
					recordTimeWindow.showAtLocation(parentView, Gravity.TOP,
							0, offsetY);
				}
				return false;
			}
		});
	}

	// 竖屏预览图设置为适配屏幕宽度
	private void setPreviewImageLayoutParams() {
		// The preview is screen-wide and 16:9; a width of 1080 gives 1080 * 9 / 16 = 607 after
		// integer division.
		int W = DisplayUtil.getScreenWidth(context);
		int H = DisplayUtil.getScreenHeight(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(W,
				W * 9 / 16);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		previewImg.setLayoutParams(params);
		if (cgySurfaceView != null) {
			// Landscape centres the video at its own size. Portrait with status "0" places it
			// below the title at a 16:9 screenWidth size; any other status hides the control bar
			// and centres the video.
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				cgySurfaceView.setLayoutParams(lp);
			} else {
				if (status.equals("0")) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							screenWidth, screenWidth * 9 / 16);
					lp.addRule(RelativeLayout.BELOW,ResourceUtil.getResourceId(getApplication(), "id", "title_layout"));
					cgySurfaceView.setLayoutParams(lp);
				}else{
					findViewById(ResourceUtil.getResourceId(getApplication(),"id","controlView_LL")).setVisibility(View.GONE);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					cgySurfaceView.setLayoutParams(lp);
				}
			}
		}
	}

	// ======显示控制工具窗口======
	@Override
	public void showControllerPopWindow() {

		// Skips popup work while the activity is finishing.
		if (this.isFinishing()) {
			return;
		}

		PopupWindow showPop = null;
		// The popup checked for visibility depends on status: the bottom bar for "0", the top bar
		// otherwise.
		if (status.equals("0")) {
			showPop = controlerBottom;
		} else {
			showPop = controlerTop;
		}

		// In portrait, a tap also closes an open quality chooser before the visibility toggle
		// below.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if (bitRateWindow.isShowing()) {
				bitRateWindow.dismiss();
			}
		}
		// Acts as a toggle: if the bars are showing, the bars and the chooser are all dismissed;
		// if not, the quality labels are refreshed and the bars are shown.
		if (showPop.isShowing()) {
			if (controlerBottom.isShowing()) {
				controlerBottom.dismiss();
			}
			if (controlerTop.isShowing()) {
				controlerTop.dismiss();
			}
			if (bitRateWindow.isShowing()) {
				bitRateWindow.dismiss();
			}
		} else {
			if (netChannel >= 2 && isBitRateEnable) {
				// Maps the current bitRate to a label and a blue highlight: below 480000 is
				// smooth, below 1200000 is SD, and anything else is HD. The values set by onClick
				// land as 88000 smooth, 480000 SD and 1200000 HD.
				if (bitRate < 480000) {
					tvGQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_black")));
					tvBQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_black")));
					tvLC.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_blue")));
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),
							"string", "itk_media_live_bitrate_smooth"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),
							"string", "itk_media_live_bitrate_smooth"));
				} else if (bitRate < 1200000) {
					tvGQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_black")));
					tvBQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_blue")));
					tvLC.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_black")));
					bitRateTv_H.setText(ResourceUtil
							.getResourceId(getApplication(), "string",
									"itk_media_live_bitrate_sd"));
					bitRateTv_V.setText(ResourceUtil
							.getResourceId(getApplication(), "string",
									"itk_media_live_bitrate_sd"));
				} else {
					tvGQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_blue")));
					tvBQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_black")));
					tvLC.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color",
									"itk_black")));
					bitRateTv_H.setText(ResourceUtil
							.getResourceId(getApplication(), "string",
									"itk_media_live_bitrate_hd"));
					bitRateTv_V.setText(ResourceUtil
							.getResourceId(getApplication(), "string",
									"itk_media_live_bitrate_hd"));
				}
			}
			// Portrait keeps its controls in the layout, so the popups are shown only in
			// landscape.
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				controlerTop.showAtLocation(parent, Gravity.TOP, 0, 0);
				if (status.equals("0")) {
					controlerBottom.showAtLocation(parent, Gravity.BOTTOM, 0,0);
				}
			}
			hideControllerDelay();
		}
	};

	// ======更新控制工具窗口======
	@Override
	public void updateControllerPopWindow() {

		PopupWindow showPop = null;
		if (status.equals("0")) {
			showPop = controlerBottom;
		} else {
			showPop = controlerTop;
		}

		// Acts only when the controls are visible; it dismisses them and, in landscape, shows them
		// again so they pick up the current screen position.
		if (showPop != null && showPop.isShowing()) {
			if (controlerBottom != null) {
				if (controlerBottom.isShowing()) {
					controlerBottom.dismiss();
				}
			}
			controlerTop.dismiss();
			// The recording timer is dismissed here and is not shown again by this method.
			recordTimeWindow.dismiss();
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				controlerTop.showAtLocation(parent, Gravity.TOP, 0, 0);
				if (status.equals("0")) {
					controlerBottom.showAtLocation(parent, Gravity.BOTTOM, 0,0);
				}
			}
			hideControllerDelay();
		}
	}

	// ======延时隐藏控制工具窗口======
	@Override
	public void hideControllerDelay() {
		// Removing the pending hide first keeps only one scheduled, so each call restarts the
		// countdown: calls at 0 s and 3 s hide the bars at 8 s.
		handler.removeMessages(HIDE_CONTROLER);
		handler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	private void hideController() {
		PopupWindow showPop = null;
		if (status.equals("0")) {
			showPop = controlerBottom;
		} else {
			showPop = controlerTop;
		}
		// The bars close only if the popup that status selects is showing; the chooser is checked
		// on its own below.
		if (showPop.isShowing() && this != null && !this.isFinishing()) {
			if (controlerBottom.isShowing()) {
				controlerBottom.dismiss();
			}
			if (controlerTop.isShowing()) {
				controlerTop.dismiss();
			}
		}
		
		if (bitRateWindow.isShowing() && this != null && !this.isFinishing()) {
			bitRateWindow.dismiss();
		}
	}

	/* 取消延时隐藏 */
	private void cancelDelayHide() {
		// Removes any scheduled hide so the controls stay up, for example while talking.
		handler.removeMessages(HIDE_CONTROLER);
	}

	/* 界面消息处理 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so worker threads such as the screenshot thread report back
			// through this handler.
			if (msg.what == HIDE_CONTROLER) {
				hideController();
			} else if (msg.what == HIDE_SHOT) {
				// Shows the bars again after a screenshot has dismissed them; they are closed at
				// that point, so the toggle shows them.
				showControllerPopWindow();
			} else if (msg.what == TALK_START) {
				// The delayed talk start: it shows selected icons, sets transmitting and wakes one
				// thread waiting on AudioPlayer.recordLock. Both the notify and the wait must use
				// that same lock object.
				pushTalkMicImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_vp_portrait_talk_selected"));
				pushTalkMicImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(), "drawable", "itk_vp_landscape_talk_selected"));
				voiceImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_off_btn"));
				voiceImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_off_btn"));
				showCustomToast(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_can_speak"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_talk"),true );
				AudioPlayer.transmitting = true;//true 是开始录
				synchronized (AudioPlayer.recordLock) {
					AudioPlayer.recordLock.notify();
				}
			} else if (msg.what == SHOTSUCC) {
				// The screenshot buttons, disabled when the capture began, work again only once
				// the save has finished.
				screenshotImg_H.setEnabled(true);
				screenshotImg_V.setEnabled(true);
				showCustomToast(ResourceUtil.getResourceId(getApplication(),"string","itk_media_live_screenshot_succeed"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_success"));
			} else if (msg.what == SHOTFAIL) {
				showCustomToast(R.string.itk_media_live_no_sd_card,R.drawable.itk_error);
			} else if (msg.what == R.id.ITK_VIDEOBITRATE_OK) {
				// Sent 5 s after a quality choice, with arg1 1 for HD, 2 for SD and 3 for smooth;
				// it fixes the labels and unlocks the chooser.
				isBitRateEnable = true;
				int bit = msg.arg1;
				if (bit == 1) {
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_hd"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_hd"));
				} else if (bit == 2) {
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_sd"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_sd"));
				} else if (bit == 3) {
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_smooth"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_smooth"));
				}
				bitRateTv_H.setEnabled(true);
				bitRateTv_V.setEnabled(true);

			} else if (msg.what == 15) {
				// Scheduled 15 s after render starts when AppConfig.connectMode is 4.
				showCustomToast(ResourceUtil.getResourceId(getApplication(),"string","itk_media_live_internet_not_stable"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_info"));
			} else if (msg.what == 18) {
				// Turns listening back on and ends any talk, as the voice-on path in onClick does,
				// then restarts the hide countdown.
				isOnLongClick = false;
				AudioPlayer.transmitting = false;
				// Cancels any capture start that is still pending.
				handler.removeMessages(TALK_START);
				 showCustomToast(ResourceUtil.getResourceId(getApplication(),"string","itk_media_live_open_voice"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_listen"));
				audioState = true;
				if (controlConnection != null) {
					controlConnection.setAudioStatus("running");
				}
				cancelDelayHide();
				hideControllerDelay();
			} else if (msg.what == 19) {
				voice_rcd_hint_alert.setVisibility(View.GONE);
			} else if (msg.what == -1) {
				Toast.makeText(mContext,ResourceUtil.getResourceId(getApplication(), "string", "itk_normal_network_anomalies"),Toast.LENGTH_SHORT).show();
			} else if (msg.what == 63) {
				// Sent by screenToSwitch 500 ms after a rotation request, with the requested
				// orientation in arg1.
				setTipViewLayout(msg.arg1);
			}
		}
	};

	@Override
	public void MyHandleMessage(Message msg) {
		// Render start enables the controls, sets the quality labels from bitRate with the same
		// thresholds as showControllerPopWindow, and lays out the tip view.
		if (msg.what == R.id.ITK_MEDIA_START_RENDER) {// 收到线程的消息，开始渲染
			
			// The countdown starts only when AppConfig.connectMode is 5 and transitTime is
			// positive.
			if (AppConfig.connectMode == 5 && transitTime > 0) {// 计时开始
				startCountDown();
			}
			
			// The voice and bitrate controls are enabled on every render start; talk, screenshot
			// and record only when status is "0".
			voiceSwitch_LL_V.setEnabled(true);
			voiceImg_V.setEnabled(true);
			bitRate_LL_V.setEnabled(true);
			bitRateTv_V.setEnabled(true);
			if (status.equals("0")) {
				voiceSwitch_LL_H.setEnabled(true);
				bitRate_LL_H.setEnabled(true);
				voiceImg_H.setEnabled(true);
				bitRateTv_H.setEnabled(true);
				pushTalkMicImg_V.setEnabled(true);
				screenshotImg_V.setEnabled(true);
				recordVideo_VB_V.setEnabled(true);
				pushTalkMicImg_H.setEnabled(true);
				screenshotImg_H.setEnabled(true);
				recordVideo_VB_H.setEnabled(true);
			}
			if (netChannel >= 2) {
				if (bitRate < 480000) {
					tvGQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_black")));
					tvBQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_black")));
					tvLC.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color", "itk_blue")));
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_smooth"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_smooth"));
				} else if (bitRate < 1200000) {
					tvGQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_black")));
					tvBQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_blue")));
					tvLC.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_black")));
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_sd"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_sd"));
				} else {
					tvGQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_blue")));
					tvBQ.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_black")));
					tvLC.setTextColor(getResources().getColor(
							ResourceUtil.getResourceId(getApplication(), "color","itk_black")));
					bitRateTv_H.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_hd"));
					bitRateTv_V.setText(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_bitrate_hd"));
				}
			}
		
			if (AppConfig.connectMode == 4) {
				handler.sendEmptyMessageDelayed(15, 15000);
			}
			
			setTipViewLayout(1);
		}else if(msg.what == R.id.ITK_MEDIA_UPDATE_TIME){// 收到线程的消息，更新时间
			// Each ITK_MEDIA_UPDATE_TIME copies playVideoInitTime into the portrait time label.
			time_v_rt_txt.setText(playVideoInitTime);
		}
	}
	@Override
	public void onClick(View v) {
		// 高清
		if (v == tvGQ) {
			// Nothing happens if either label already shows HD; the check compares the displayed
			// strings, so it depends on the labels being kept up to date.
			String bitRate_h = bitRateTv_H.getText().toString();
			String bitRate_v = bitRateTv_V.getText().toString();
			if (bitRate_h.equals(getString(ResourceUtil.getResourceId(getApplication(), "string",
					"itk_media_live_bitrate_hd")))
					|| bitRate_v
							.equals(getString(ResourceUtil.getResourceId(getApplication(),
									"string", "itk_media_live_bitrate_hd")))) {
				return;
			}
			// The toast text is the change-tip format string filled with the chosen quality name.
			showCustomToast(getString(ResourceUtil.getResourceId(getApplication(), "string",
					"itk_meida_definition_change_tip"),
					new Object[] { getString(ResourceUtil.getResourceId(getApplication(),
							"string", "itk_media_live_bitrate_hd")) }));
			tvGQ.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_blue")));
			tvBQ.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));
			tvLC.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));
			bitRateWindow.dismiss();
			bitRateTv_H.setText(getString(ResourceUtil.getResourceId(getApplication(),
					"string", "itk_media_live_bitrate_hd")));
			bitRateTv_V.setText(getString(ResourceUtil.getResourceId(getApplication(),
					"string", "itk_media_live_bitrate_hd")));
			// bitRate is updated locally and sent as its decimal text, here "1200000", with the
			// resetBitRate command.
			bitRate = 1200000;
			controlConnection.sendCommand("resetBitRate",
					bitRate + "");
			hideControllerDelay();
			// The chooser stays locked until the delayed ITK_VIDEOBITRATE_OK with arg1 1 arrives 5
			// s later.
			isBitRateEnable = false;
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.what = R.id.ITK_VIDEOBITRATE_OK;
			handler.sendMessageDelayed(msg, 5000);
		}

		// 标清
		if (v == tvBQ) {
			// Same flow as HD, for SD: it skips if SD is already shown, sends 480000 and unlocks
			// with arg1 2.
			String bitRate_h = bitRateTv_H.getText().toString();
			String bitRate_v = bitRateTv_V.getText().toString();
			if (bitRate_h.equals(getString(ResourceUtil.getResourceId(getApplication(), "string",
					"itk_media_live_bitrate_sd")))
					|| bitRate_v
							.equals(getString(ResourceUtil.getResourceId(getApplication(),
									"string", "itk_media_live_bitrate_sd")))) {
				return;
			}
			tvGQ.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));
			tvBQ.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_blue")));
			tvLC.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));

			showCustomToast(getString(ResourceUtil.getResourceId(getApplication(), "string",
					"itk_meida_definition_change_tip"),
					new Object[] { getString(ResourceUtil.getResourceId(getApplication(),
							"string", "itk_media_live_bitrate_sd")) }));

			bitRateTv_H.setText(getString(ResourceUtil.getResourceId(getApplication(),
					"string", "itk_media_live_bitrate_sd")));
			bitRateTv_V.setText(getString(ResourceUtil.getResourceId(getApplication(),
					"string", "itk_media_live_bitrate_sd")));
			bitRateWindow.dismiss();
			bitRate = 480000;
			controlConnection.sendCommand("resetBitRate",
					bitRate + "");
			hideControllerDelay();
			isBitRateEnable = false;
			Message msg = handler.obtainMessage();
			msg.arg1 = 2;
			msg.what = R.id.ITK_VIDEOBITRATE_OK;
			handler.sendMessageDelayed(msg, 5000);
		}

		// 流畅
		if (v == tvLC) {
			// Same flow for smooth: it sends 88000, which is below 480000 and so reads as smooth
			// later, and unlocks with arg1 3; this branch also turns the landscape label text
			// black.
			String bitRate_h = bitRateTv_H.getText().toString();
			String bitRate_v = bitRateTv_V.getText().toString();
			if (bitRate_h.equals(getString(ResourceUtil.getResourceId(getApplication(), "string",
					"itk_media_live_bitrate_smooth")))
					|| bitRate_v
							.equals(getString(ResourceUtil.getResourceId(getApplication(),
									"string", "itk_media_live_bitrate_smooth")))) {
				return;
			}
			tvGQ.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));
			tvBQ.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));
			tvLC.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_blue")));
			showCustomToast(getString(ResourceUtil.getResourceId(getApplication(), "string",
					"itk_meida_definition_change_tip"),
					new Object[] { getString(ResourceUtil.getResourceId(getApplication(),
							"string", "itk_media_live_bitrate_smooth")) }));

			bitRateTv_H.setTextColor(getResources().getColor(
					ResourceUtil.getResourceId(getApplication(), "color", "itk_black")));
			bitRateTv_H.setText(getString(ResourceUtil.getResourceId(getApplication(),
					"string", "itk_media_live_bitrate_smooth")));
			bitRateTv_V.setText(getString(ResourceUtil.getResourceId(getApplication(),
					"string", "itk_media_live_bitrate_smooth")));
			bitRateWindow.dismiss();
			bitRate = 88000;
			controlConnection.sendCommand("resetBitRate",
					bitRate + "");
			isBitRateEnable = false;
			Message msg = handler.obtainMessage();
			msg.arg1 = 3;
			msg.what = R.id.ITK_VIDEOBITRATE_OK;
			handler.sendMessageDelayed(msg, 5000);
			hideControllerDelay();
		}
		
		if (v == bitRate_LL_H) {// 控制码流
			// The hide timer restarts before the checks, so even a refused tap keeps the bars up
			// for another TIME.
			hideControllerDelay();
			if (isPlayStart == false) {
				return;
			}
			if (isBitRateEnable == false) {
				Toast.makeText(context, ResourceUtil
						.getResourceId(getApplication(), "string", "itk_normal_wait"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			String version = UserInfoBean.getInstance().getVersion();
			// The chooser does not open when VersionUtils.isNewerVersion returns true for "1.1"
			// against the device version; a not-available toast is shown instead.
			boolean vb = VersionUtils.isNewerVersion("1.1", version); //比较版本号
			if (vb) {
				showCustomToast(ResourceUtil.getResourceId(getApplication(), "string",
						"itk_media_live_action_no_open"), ResourceUtil.getResourceId(
						getApplication(), "drawable", "itk_error"));
				return;
			}
			if (bitRateWindow.isShowing()) {
				bitRateWindow.dismiss();
			} else {
				// Opens at the top right, 5 pixels below controlHeight, which is a MediaActivity
				// field.
				bitRateWindow.showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, 0, controlHeight + 5);
			}
		}
		
		if (v == bitRate_LL_V) {
			if (isPlayStart == false) {
				return;
			}
			if (isBitRateEnable == false) {
				Toast.makeText(context, ResourceUtil
						.getResourceId(getApplication(), "string", "itk_normal_wait"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (bitRateWindow.isShowing()) {
				bitRateWindow.dismiss();
			} else {
				// The portrait chooser drops down under the control bar, shifted right by the
				// button's x position.
				View controlBar = findViewById(ResourceUtil.getResourceId(getApplication(),
						"id", "controlView_LL"));
				bitRateWindow.showAsDropDown(controlBar, (int) bitRate_LL_V.getX(), 5);
			}
		}
		// The landscape full-screen button and the portrait title button both toggle the
		// orientation.
		if (v == full_LL_H || v == title_right_ll) {
			screenToSwitch();
		}
		
		// 语音切换控制
		if (v == voiceSwitch_LL_V || v == voiceSwitch_LL_H ) {
			if (isPlayStart == false) {
				return;
			}
			// Switching off pauses the stream audio; switching on also stops any talk in progress
			// and cancels a pending TALK_START.
			if (audioState) { // 关闭声音
				audioState = false;
				if (controlConnection != null) {
					controlConnection.setAudioStatus("pause");
				}
				voiceImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_off_btn"));
				voiceImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_off_btn"));
				showCustomToast(ResourceUtil.getResourceId(getApplication(), "string","itk_media_live_close_voice"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_no_listen"));
			} else { // 开启声音
				AudioPlayer.transmitting = false;
				handler.removeMessages(TALK_START);
				showCustomToast(ResourceUtil.getResourceId(getApplication(),"string", "itk_media_live_open_voice"),ResourceUtil.getResourceId(getApplication(), "drawable", "itk_listen"));
				audioState = true;
				if (controlConnection != null) {
					controlConnection.setAudioStatus("running");
				}
				voiceImg_H.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_on_btn"));
				voiceImg_V.setImageResource(ResourceUtil.getResourceId(getApplication(),"drawable", "itk_selector_voice_on_btn"));
			}

			cancelDelayHide();
			hideControllerDelay();// 延时隐藏控制按钮
		}
		if (v == screenshotImg_H || v == screenshotImg_V) {
			if (isPlayStart == false) {
				return;
			}
			// Without mounted external storage, the no-SD-card toast is posted after 100 ms, with
			// any earlier one removed so only one shows.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				handler.removeMessages(SHOTFAIL);
				handler.sendEmptyMessageDelayed(SHOTFAIL, 100);
				cancelDelayHide();
				hideControllerDelay();
				return;
			}
			// The bars are dismissed, HIDE_SHOT brings them back after 200 ms, and both buttons
			// stay disabled until SHOTSUCC.
			controlerBottom.dismiss();
			controlerTop.dismiss();
			handler.sendEmptyMessageDelayed(HIDE_SHOT, 200);
			screenshotImg_H.setEnabled(false);
			screenshotImg_V.setEnabled(false);
			// On a worker thread, it grabs the current frame from MediaVideoRenderer, loads the
			// watermark and saves the image, then reports SHOTSUCC through the handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = MediaVideoRenderer.getFrameBitmap();
					String userName = UserInfoBean.getInstance().getUid();
					Resources res = getResources();
					Bitmap waterBmp = BitmapFactory.decodeResource(res,
							ResourceUtil.getResourceId(getApplication(), "drawable",
									"itk_watermark"));
					screenShot.saveScreenShot(userName, mContext, bitmap,
							screenShot.getSavePath(), 
							waterBmp,
							getContentResolver(), netChannel);
					handler.sendEmptyMessageDelayed(SHOTSUCC, 100);
					
				}
			}).start();
			handler.removeMessages(SHOTSUCC);
			cancelDelayHide();
			hideControllerDelay();
		}

		if (v == recordVideo_VB_V || v == recordVideo_VB_H) {

			// Recording needs mounted external storage too, and fails with the same delayed toast.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				handler.removeMessages(SHOTFAIL);
				handler.sendEmptyMessageDelayed(SHOTFAIL, 100);
				cancelDelayHide();
				hideControllerDelay();
				return;
			}

			// Stopping restores the record icons and hides the timer, and it disables both buttons
			// while closeMp4File runs.
			if (isRecordingVideo) {

				recordVideo_VB_H.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_record_landscape_btn"));
				recordVideo_VB_V.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable", "itk_selector_record_btn"));

				recordTimeWindow.dismiss();

				recordVideo_VB_V.setEnabled(false);
				recordVideo_VB_H.setEnabled(false);

				closeMp4File();

				recordVideo_VB_V.setEnabled(true);
				recordVideo_VB_H.setEnabled(true);

			} else {
				recordVideo_VB_H.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_record_stop_landscape_btn"));
				recordVideo_VB_V.setImageResource(ResourceUtil.getResourceId(
						getApplication(), "drawable",
						"itk_selector_record_stop_btn"));
				// The flag is set before createMp4File, and the timer is then placed with the same
				// offset rule as the idle handler.
				isRecordingVideo = true;

				createMp4File();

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
				recordTimeWindow.showAtLocation(parentView, Gravity.TOP, 0,
						offsetY);
			}
		}
		
	}
	
	   /**
     * 切换横竖屏
     */
    private void screenToSwitch() {
		// Only the requested orientation is checked, not the current one; a switch posts message
		// 63 after 500 ms and shows or hides the title and control bar. If neither orientation was
		// requested, only an error is logged.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			LogUtil.info(TAG, "如果是横屏就设置成竖屏！");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Message message = Message.obtain();
			message.arg1 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			message.what = 63;
			handler.sendMessageDelayed(message, 500);
			titleView.setVisibility(View.VISIBLE);
			findViewById(
					ResourceUtil.getResourceId(getApplication(), "id",
							"controlView_LL")).setVisibility(
					View.VISIBLE);
			fullScreenChange(true);
		} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			LogUtil.info(TAG, "如果是竖屏就设置成横屏！");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Message message = Message.obtain();
			message.arg1 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			message.what = 63;
			handler.sendMessageDelayed(message, 500);
			titleView.setVisibility(View.GONE);
			findViewById(
					ResourceUtil.getResourceId(getApplication(), "id",
							"controlView_LL")).setVisibility(View.GONE);
			fullScreenChange(false);
		} else {
			LogUtil.error(TAG, "出错了！！！！！！！！！！！！！！！！！");
		}
    }
    
    
	/**
	 * MediaActivity calls this with x and y scroll amounts, and each pair goes straight to
	 * controlConnection on the calling thread.
	 */
	@Override
	public void scrollBy(int x, int y) {
		// Scroll deltas from the video view scroll the picture inside its view without change.
		controlConnection.sendScroll(x, y);
	}
}
