/*
 * Drives PlayBackVideoActivity against the DeviceServer and PartnerServer set up in
 * StreamTestBase, for both a recorded hour and an alarm clip. Each test starts playback through
 * ITHKVideoView on the host screen, launches the activity that call asked for and waits for its
 * first frame. It then compares what the device received (the last connect message, commands, play
 * position) with what the screen shows (the running clock, the time scale, toasts and saved
 * files). Private fields are read by reflection and Calendar values are formatted as text, so the
 * scale's bounds can be compared as strings.
 */
package com.solrinor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solrinor.camera.baseView.ScalePanel;
import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.stubs.PunchServer;
import com.solrinor.util.ResourceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Issue 6: playback and alarm playback through PlayBackVideoActivity and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends StreamTestBase {

	/**
	 * Starts playback of the hour given as yyyyMMddHH, for example "2024060108", then launches the
	 * started activity and waits for its first frame.
	 */
	PlayBackVideoActivity playback(String time) throws Exception {
		new ITHKVideoView(host).playPlaybackVideoForDevice(SID, "Demo camera", "2.1.0", time);
		return playing(launchStarted(PlayBackVideoActivity.class));
	}

	PlayBackVideoActivity playing(PlayBackVideoActivity a) {
		// The wait ends as soon as isPlayStart turns true, and the test fails if that takes more
		// than 15 s.
		assertTrue("first frame", waitFor(15000, () -> a.isPlayStart));
		return a;
	}

	static Object field(Object o, String name) throws Exception {
		// Walks from the object's own class up through each superclass and returns the first
		// declared field of that name, private or inherited. NoSuchFieldException is thrown only
		// when no class in the chain declares it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static String hms(Object calendar) {
		// Uses the same yyyy/MM/dd HH:mm:ss layout as the on-screen clock, so scale bounds and
		// clock compare as plain strings.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(((Calendar) calendar).getTime());
	}

	String clock(PlayBackVideoActivity a) {
		return text(a, "time_vb_tv");
	}

	JSONObject lastConnect() throws Exception {
		List<String> m = device.getMessages();
		// Scans from the newest message back, so after a replay the second connect is returned,
		// not the first.
		for (int i = m.size() - 1; i >= 0; i--) {
			// A message is parsed as JSON only once it is known to contain a connect type.
			if (m.get(i).contains("\"type\":\"connect\"")) return new JSONObject(m.get(i));
		}
		throw new AssertionError("no connect");
	}

	String lastToast() {
		View v = ShadowToast.getLatestToast().getView();
		// Reads the text of the tvAlert view inside the latest toast's custom view, not the
		// toast's own text.
		return ((TextView) v.findViewById(ResourceUtil.getResourceId(app, "id", "tvAlert"))).getText().toString();
	}

	@Test
	public void timeScaleAndRunningClock() throws Exception {
		PlayBackVideoActivity a = playback("2024060108");
		// "1" marks a plain playback request, while the alarm test expects "2". The hour
		// 2024060108 is sent as 20240601-08.
		assertEquals("1", lastConnect().getString("video-playback"));
		assertEquals("20240601-08", lastConnect().getString("request-date"));
		// A one-minute clip: the duration reads 00:01:00 and the scale runs from 08:00:00 to
		// 08:00:59.
		assertEquals("00:01:00", ((TextView) field(a, "durationTextView")).getText().toString());
		ScalePanel scale = (ScalePanel) view(a, "scalePanel_V");
		assertEquals("2024/06/01 08:00:00", hms(field(scale, "startTime")));
		assertEquals("2024/06/01 08:00:59", hms(field(scale, "endTime")));
		// Within 3 s of the first frame, the clock must have moved two seconds past the start.
		assertTrue(clock(a), waitFor(3000, () -> clock(a).equals("2024/06/01 08:00:02")));
		assertTrue(MediaVideoRenderer.getFrameBitmap() != null && view(a, "playImg_V").isEnabled());
	}

	@Test
	public void pauseStopsTheClockAndPlayGoesOn() throws Exception {
		PlayBackVideoActivity a = playback("2024060108");
		View play = view(a, "playImg_V");
		// The first click on playImg_V pauses, so a playback-pause command must reach the device.
		play.performClick();
		assertTrue(waitFor(2000, () -> device.getCommands().contains("playback-pause")));
		// Waits briefly after the command before sampling, so the snapshot is taken once playback
		// has come to rest.
		idle(300);
		String stopped = clock(a);
		long at = device.getPositionMs();
		idle(1500);
		// Over 1.5 s, neither the clock nor the device's position may move.
		assertEquals(stopped, clock(a));
		assertEquals(at, device.getPositionMs());
		// A second click resumes: playback-play must be sent, and both the clock and the position
		// must pass the paused values.
		play.performClick();
		assertTrue(waitFor(2000, () -> device.getCommands().contains("playback-play")));
		assertTrue(waitFor(2500, () -> !clock(a).equals(stopped) && device.getPositionMs() > at));
	}

	@Test
	public void draggingTheScaleSeeks() throws Exception {
		PlayBackVideoActivity a = playback("2024060108");
		ScalePanel scale = (ScalePanel) view(a, "scalePanel_V");
		// Waits for layout, because with a zero width the touch would land at x = 0.
		assertTrue(waitFor(2000, () -> scale.getWidth() > 0));
		// 70 % across a scale spanning 59 s: 0.7 × 59 = 41.3, so the jump point expected below is
		// 41.
		float x = scale.getWidth() * 0.7f;
		touch(scale, MotionEvent.ACTION_DOWN, x, 5);
		touch(scale, MotionEvent.ACTION_UP, x, 5);
		assertTrue(waitFor(2000, () -> device.getCommands().contains("jump")));
		int point = 0;
		// Keeps the point of the last jump message if more than one was sent.
		for (String m : device.getMessages()) {
			if (m.contains("\"jump\"")) point = Integer.parseInt(new JSONObject(m).getString("point"));
		}
		assertEquals(41, point); // 70 % of the 59 s scale
		// The device must then play from 41 s, and the clock read at least 08:00:41. The string
		// comparison holds because the format is fixed-width.
		assertTrue(waitFor(2000, () -> device.getPositionMs() >= 41000));
		assertTrue(clock(a), clock(a).compareTo("2024/06/01 08:00:41") >= 0);
	}

	@Test
	public void endOfClipThenReplay() throws Exception {
		// A 3 s clip, so the end arrives within the 6 s wait below.
		device.setPlaybackSeconds(3);
		PlayBackVideoActivity a = playback("2024060108");
		assertTrue(waitFor(6000, () -> a.isPlayEnd));
		assertEquals(string("itk_media_video_play_end"), lastToast());
		// The clock stops on 08:00:02, the last whole second shown, while the device is at 2900
		// ms.
		assertEquals("2024/06/01 08:00:02", clock(a));
		assertEquals(2900, device.getPositionMs()); // the device stopped at the clip's end
		// Clicking play after the end replays. The device must see a close and a second connect,
		// and the activity must count as started again, all within 15 s.
		view(a, "playImg_V").performClick();
		assertTrue("replayed", waitFor(15000, () -> !a.isPlayEnd && a.isPlayStart && device.getCommands().contains("close")
				&& device.getMessages().stream().filter(m -> m.contains("\"type\":\"connect\"")).count() == 2));
	}

	@Test
	public void screenshotAndRecord() throws Exception {
		PlayBackVideoActivity a = playback("2024060108");
		// Waits for 08:00:01 so that the screenshot's name, which begins with the play time,
		// starts with 20240601080.
		assertTrue(waitFor(3000, () -> clock(a).endsWith("08:00:01")));
		view(a, "screenshotImg_VB_V").performClick();
		assertTrue(waitFor(5000, () -> !savedFiles("example_user", ".jpg").isEmpty()));
		assertTrue(savedFiles("example_user", ".jpg").get(0).getName().startsWith("20240601080"));
		// Recording starts on the first click and stops on the second, 2 s later. It must leave
		// exactly one non-empty mp4, which ffprobe reports as h264.
		view(a, "recordView_vb_img_V").performClick();
		assertTrue(a.isRecordingVideo);
		idle(2000);
		view(a, "recordView_vb_img_V").performClick();
		assertFalse(a.isRecordingVideo);
		assertEquals(1, savedFiles("example_user", ".mp4").size());
		assertEquals("h264", LiveViewTest.ffprobe(savedFiles("example_user", ".mp4").get(0)));
	}

	@Test
	public void holePunchedPlaybackWarnsOfTheNetworkLater() throws Exception {
		// A PunchServer is started with the partner's server key and the device, and its port is
		// handed to the partner. dowhat 4 selects the hole-punch route tested in RoutesTest.
		PunchServer punch = new PunchServer(partner.getServerKey(), device);
		punch.start();
		partner.setPunchPort(punch.getPort());
		partner.setDeviceField(SID, "dowhat", 4);
		try {
			playback("2024060108");
			// Advances the main looper by 16 s of looper time in one step, after which the
			// unstable-network toast must be the latest.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			assertEquals(string("itk_media_live_internet_not_stable"), lastToast());
		} finally {
			// Stopped in finally, so a failed assertion does not leave its socket open.
			punch.stop();
		}
	}

	@Test
	public void alarmPlaybackStartsBeforeTheAlarm() throws Exception {
		new ITHKVideoView(host).playAlarmVideoForDevice(SID, "Demo camera", "2.1.0", "2024-06-01 08:15:02");
		PlayBackVideoActivity a = playing(launchStarted(PlayBackVideoActivity.class));
		// "2" and a request-date down to the second mark an alarm request: 2024-06-01 08:15:02 is
		// sent as 20240601-08-15-02.
		assertEquals("2", lastConnect().getString("video-playback"));
		assertEquals("20240601-08-15-02", lastConnect().getString("request-date"));
		// the device's clip starts 30 s before the alarm, and the scale 10 s before the clip
		ScalePanel scale = (ScalePanel) view(a, "scalePanel_V");
		// 08:15:02 minus 30 s gives the clip start, 08:14:32, and 10 s more gives the scale start,
		// 08:14:22.
		assertEquals("2024/06/01 08:14:22", hms(field(scale, "startTime")));
		// The clock must reach one second into the clip, 08:14:33, within 3 s.
		assertTrue(clock(a), waitFor(3000, () -> clock(a).equals("2024/06/01 08:14:33")));
		assertNotNull(MediaVideoRenderer.getFrameBitmap());
	}
}
