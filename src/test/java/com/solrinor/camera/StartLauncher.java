/*
 * Runs the app the way it would start: both servers on free ports, the launcher activity resolved
 * from the manifest, then the demo button's live view and an SDK playback of the demo camera. Each
 * screen runs for a while in real time, then its window is drawn to a PNG under target/screens and
 * the path is printed, along with the demo's latest toast text. The servers are stopped in
 * finally, whatever fails.
 */
package com.solrinor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.stubs.DeviceServer;
import com.solrinor.stubs.PartnerServer;
import com.solrinor.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: runs the demo on the stand-ins and writes screenshots to target/screens/.
 * Kept out of the normal test run (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

	@Test
	public void start() throws Exception {
		PartnerServer partner = new PartnerServer(0);
		// The device server gets the partner's server key, and the partner learns the device's
		// port before either one starts.
		DeviceServer device = new DeviceServer(0, partner.getServerKey());
		partner.setDevicePort(device.getPort());
		partner.start();
		device.start();
		// Both the API URL and the server URL point at the partner.
		AppConfig.apiBaseUrl = AppConfig.serverUrl = "http://127.0.0.1:" + partner.getPort() + "/";
		try {
			// the manifest's launcher activity
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The first activity matching MAIN/LAUNCHER in this package.
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, 0).get(0);
			// asSubclass throws at once if the resolved class is not an Activity.
			Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			Activity demo = Robolectric.buildActivity(cls, main).setup().get();
			run(3000);
			screenshot(demo, "demo");
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

			demo.findViewById(R.id.test_btn).performClick();
			// The button only records the intent; it is launched here, as Android would launch it.
			Intent next = shadowOf(demo).getNextStartedActivity();
			Activity live = Robolectric.buildActivity(ControlActivity.class, next).setup().get();
			run(8000);
			screenshot(live, "live");
			// Back closes each screen before the next one, with 500 ms for its teardown to run.
			live.onBackPressed();
			run(500);

			// a recording of the demo camera, through the SDK's playback call
			new ITHKVideoView(demo).playPlaybackVideoForDevice("SOLRINOR0001", "Demo camera", "", "2024060108");
			Activity playback = Robolectric.buildActivity(PlayBackVideoActivity.class,
					shadowOf(demo).getNextStartedActivity()).setup().get();
			run(8000);
			screenshot(playback, "playback");
			playback.onBackPressed();
			run(500);
		} finally {
			device.stop();
			partner.stop();
		}
	}

	private static void run(long ms) throws InterruptedException {
		// Sleeps and advances the main looper in matching 20 ms steps, so both real-time threads
		// and posted main-thread work progress. For example, 3000 ms takes 150 steps.
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// Sized to the decor view as setup() laid it out, in full ARGB_8888 colour.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screens/" + name + ".png");
	}
}
