/*
 * Starts PartnerServer and DeviceServer on free loopback ports before each stream test. It also
 * points AppConfig's URLs at them and its save folders at a per-test temporary folder, and puts
 * the user, the connectivity state and a gallery provider in place for the SDK. Subclasses trigger
 * the SDK from host, launch the activity it asked for with launchStarted, then poll with waitFor.
 * waitFor advances Robolectric's main looper along with real time, so both the servers' threads
 * and the UI make progress. After each test, the last launched activity is destroyed before the
 * servers stop.
 */
package com.solrinor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.stubs.DeviceServer;
import com.solrinor.stubs.PartnerServer;
import com.solrinor.util.AppConfig;
import com.solrinor.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The partner and device stand-ins on free loopback ports, and helpers to drive the players. */
public abstract class StreamTestBase {
	/**
	 * The device id every test passes to the SDK, and under which the tests set fields in the
	 * partner's data.
	 */
	static final String SID = "SOLRINOR0001";
	/**
	 * Created fresh for each test. screenshotDir and imageDir both point inside it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	PartnerServer partner;
	DeviceServer device;
	Application app;
	Activity host; // the host app's screen that calls the SDK
	/**
	 * The last activity built through launchStarted or by a test itself, destroyed in stopAll.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void startStandIns() throws Exception {
		// Running with -Dstream.log=true sends Robolectric's log output to stdout.
		if (Boolean.getBoolean("stream.log")) ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		partner = new PartnerServer(0);
		// The device needs the partner's server key, and the partner is given the device's port
		// before either one starts.
		device = new DeviceServer(0, partner.getServerKey());
		partner.setDevicePort(device.getPort());
		partner.start();
		device.start();
		AppConfig.apiBaseUrl = AppConfig.serverUrl = "http://127.0.0.1:" + partner.getPort() + "/";
		// savedFiles reads screenshotDir + uid, which relies on this trailing slash.
		AppConfig.screenshotDir = tmp.getRoot().getPath() + "/shots/";
		AppConfig.imageDir = tmp.getRoot().getPath() + "/images/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the gallery of a target-22 app, which takes file paths (_data) as older Android does
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		UserInfoBean info = UserInfoBean.getInstance();
		info.setUid("example_user"); // as ITHKInitSDK.initSDKWithUsername("example_user", "YOUR_PASSWORD") leaves them
		info.setPcode("YOUR_PASSWORD");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected Wi-Fi network with background data allowed.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setBackgroundDataSetting(true);
		// on Wi-Fi, checked before: the NAT check of a changed Wi-Fi is another job
		info.setNetCheckFinish(true);
		// The stored name equals the current SSID, or null when there is none, so the Wi-Fi does
		// not count as changed. RoutesTest sets a different name to force the check.
		info.setCurrentWifiName(AppConfig.getCurrentSsid(app).isEmpty() ? null : AppConfig.getCurrentSsid(app));
	}

	/**
	 * insert answers with the uri plus "/1" and stores nothing. query returns null, and update and
	 * delete report zero rows.
	 */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void stopAll() {
		// Skipped when the test has already destroyed the activity itself.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// Gives work posted during destroy 300 ms to run while the servers are still up.
		idle(300);
		device.stop();
		partner.stop();
	}

	/** Starts the activity the last startActivity asked for, as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T launchStarted(Class<T> type) throws Exception {
		// Consumes the next intent the host started, so a second call sees the one after it.
		Intent intent = shadowOf(host).getNextStartedActivity();
		// A null intent or one for another class fails at once, with the intent in the message.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type + " " + intent);
		}
		// setup() runs create, start, resume and visible. The controller is kept so stopAll can
		// destroy it.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controller = c;
		return c.get();
	}

	/** Runs the main looper along with real time until the condition holds or ms pass. */
	static boolean waitFor(long ms, BooleanSupplier condition) {
		// Checks before each 20 ms step and once more after the deadline, so a condition met
		// during the last step still passes. For example, 3000 ms allows about 150 steps.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return true;
			idle(20);
		}
		return condition.getAsBoolean();
	}

	static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The do-while always takes at least one 20 ms step, even when ms is 0.
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Advances looper time by the same 20 ms that really passed, so main-looper timers
			// keep pace with the network threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	View view(Activity a, String id) {
		return a.findViewById(ResourceUtil.getResourceId(app, "id", id));
	}

	String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	String string(String name) {
		return app.getString(ResourceUtil.getResourceId(app, "string", name));
	}

	/** Commands the device got after the first index, without keep-alives of the audio state. */
	List<String> commandsSince(int from) {
		List<String> all = device.getCommands();
		// from is clamped to the list size, so an index past the end gives an empty list. The copy
		// does not follow later changes to the device's list.
		return new ArrayList<String>(all.subList(Math.min(from, all.size()), all.size()));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with metaState 0. The event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The files of screenshotDir + uid whose names end with suffix. */
	static List<File> savedFiles(String uid, String suffix) {
		List<File> out = new ArrayList<File>();
		// listFiles returns null when the folder does not exist yet, which gives an empty list.
		File[] all = new File(AppConfig.screenshotDir + uid).listFiles();
		if (all != null) {
			for (File f : all) {
				// Zero-length files are left out.
				if (f.getName().endsWith(suffix) && f.length() > 0) out.add(f);
			}
		}
		return out;
	}
}
