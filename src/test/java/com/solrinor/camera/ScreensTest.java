/*
 * Builds the demo screen and both players from hand-made intents, and calls ITHKVideoView
 * directly, with no server behind them. The checks cover the extras each start carries, how a
 * playback or alarm time becomes the date extra, and the players' controls before any frame
 * arrives.
 */
package com.solrinor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The demo screen and the two players open as the code starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * AppConfig.apiBaseUrl is static, and StreamTestBase points it at its own server, so it is
	 * reset to a closed loopback port before each test.
	 */
	@Before
	public void noServer() {
		// nothing listens here: the players stay in their loading state
		AppConfig.apiBaseUrl = "http://127.0.0.1:1/";
	}

	@Test
	public void demoButtonOpensLiveViewWithTheDeviceExtras() {
		TestActivity demo = Robolectric.buildActivity(TestActivity.class).setup().get();
		Button button = demo.findViewById(R.id.test_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The click only records the ControlActivity intent; here it is read, not launched.
		Intent next = shadowOf(demo).getNextStartedActivity();
		assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
		// Status "0" opens the live view. sid and title only need to be non-empty.
		assertEquals("0", next.getStringExtra("status"));
		assertTrue(next.getStringExtra("sid").length() > 0);
		assertTrue(next.getStringExtra("title").length() > 0);
	}

	@Test
	public void playersOpenWithControlsDisabledUntilRendering() {
		Intent live = new Intent().putExtra("sid", "S1").putExtra("title", "cam").putExtra("status", "0");
		// With no server, the live player stays before rendering: screenshot and record are
		// disabled and the control bar is visible.
		Activity a = Robolectric.buildActivity(ControlActivity.class, live).setup().get();
		assertFalse(a.findViewById(R.id.screenshotImg_V).isEnabled());
		assertFalse(a.findViewById(R.id.recordView_rt_img_V).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.controlView_LL).getVisibility());

		Intent back = new Intent().putExtra("sid", "S1").putExtra("title", "cam").putExtra("status", "4")
				.putExtra("date", "20240601-12");
		// Status "4" with a date opens the playback player, with its play button and scale
		// disabled and its control bar hidden.
		Activity b = Robolectric.buildActivity(PlayBackVideoActivity.class, back).setup().get();
		assertFalse(b.findViewById(R.id.playImg_V).isEnabled());
		assertFalse(b.findViewById(R.id.scalePanel_V).isEnabled());
		assertEquals(View.GONE, b.findViewById(R.id.controlView_LL).getVisibility());
		// Setting up the playback player leaves AppConfig.audioFormat at 91. The static field is
		// put back to 0 afterwards.
		assertEquals(91, AppConfig.audioFormat);
		AppConfig.audioFormat = 0;
	}

	@Test
	public void playbackDatesBecomeExtrasAndShortDatesOnlyToast() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ITHKVideoView view = new ITHKVideoView(host);
		// "2024060112" (yyyyMMddHH) becomes status "4" and date "20240601-12".
		view.playPlaybackVideoForDevice("S1", "cam", "1.0", "2024060112");
		Intent playback = shadowOf(host).getNextStartedActivity();
		assertEquals(PlayBackVideoActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals("4", playback.getStringExtra("status"));
		assertEquals("20240601-12", playback.getStringExtra("date"));

		// The alarm time "2024-06-01 12:30:00" becomes status "5" and date "20240601-12-30-00".
		view.playAlarmVideoForDevice("S1", "cam", "1.0", "2024-06-01 12:30:00");
		Intent alarm = shadowOf(host).getNextStartedActivity();
		assertEquals("5", alarm.getStringExtra("status"));
		assertEquals("20240601-12-30-00", alarm.getStringExtra("date"));

		// A four-digit date starts nothing. Its LENGTH_SHORT toast is only seen after the main
		// looper runs.
		view.playPlaybackVideoForDevice("S1", "cam", "1.0", "2024");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals("日期格式不对", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}
}
