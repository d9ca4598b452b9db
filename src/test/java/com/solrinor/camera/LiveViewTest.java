/*
 * Drives the live view end to end. ITHKVideoView requests a device's stream, ControlActivity is
 * launched, and most tests wait for isPlayStart before clicking views, touching them or pressing
 * Back. Results are read from the device server's messages, commands, talk packets and bit rate,
 * from MediaVideoRenderer's shared frame and timestamp, and from files saved under the user's
 * folder. Native graphics mode gives real bitmap pixels, so the shown frame can be sampled.
 * mediaThreads() inspects thread stacks to confirm that the decoder, renderer and audio threads
 * end.
 */
package com.solrinor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.mediaAudio.AudioPlayer;
import com.solrinor.mediaVideo.MediaVideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Issue 5: the live view through ControlActivity, the partner stand-in and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest extends StreamTestBase {

	ControlActivity open() throws Exception {
		new ITHKVideoView(host).playRealTimeVideoOfDevice(SID, "Demo camera", "2.1.0");
		return launchStarted(ControlActivity.class);
	}

	ControlActivity openPlaying() throws Exception {
		ControlActivity a = open();
		// Up to 15 s is allowed for connecting and the first frame.
		assertTrue("first frame", waitFor(15000, () -> a.isPlayStart));
		return a;
	}

	@Test
	public void connectsWithProgressThenShowsTheTestPattern() throws Exception {
		ControlActivity a = open();
		Set<String> progress = new HashSet<String>();
		assertTrue(waitFor(15000, () -> {
			progress.add(text(a, "proTv"));
			return a.isPlayStart;
		}));
		// Blank readings, from before the progress text appears, are dropped before checking the
		// format.
		progress.remove("");
		// Every non-blank reading must look like a percentage such as "45%".
		assertTrue("progress " + progress, !progress.isEmpty() && progress.stream().allMatch(t -> t.matches("\\d+%")));
		assertEquals(100, a.progress);
		assertEquals(View.GONE, view(a, "process_view_layout").getVisibility());
		assertTrue("the picture's view", ((ViewGroup) view(a, "my_omnidirectionalScrollView")).getChildCount() > 0);
		assertTrue(view(a, "screenshotImg_V").isEnabled() && view(a, "voiceSwitch_LL_V").isEnabled());
		String connect = device.getMessages().get(0);
		// The first device message is the connect request, which must name the SID and ask for
		// live video, with video-playback 0.
		assertTrue(connect, connect.contains("\"sid\":\"" + SID + "\"") && connect.contains("\"video-playback\":\"0\""));
		Bitmap frame = MediaVideoRenderer.getFrameBitmap();
		assertNotNull(frame);
		assertEquals(320, frame.getWidth());
		Set<Integer> colors = new HashSet<Integer>();
		// Sampling every 8th pixel gives 40 × 30 = 1200 points. More than 20 distinct colours
		// means a real picture rather than a flat fill.
		for (int y = 0; y < 240; y += 8) {
			for (int x = 0; x < 320; x += 8) colors.add(frame.getPixel(x, y));
		}
		assertTrue("a picture, not a blank: " + colors.size(), colors.size() > 20);
	}

	String lastCommand() {
		List<String> c = device.getCommands();
		return c.isEmpty() ? "" : c.get(c.size() - 1);
	}

	@Test
	public void listenOnAndOff() throws Exception {
		ControlActivity a = openPlaying();
		view(a, "voiceSwitch_LL_V").performClick();
		// Turning listening on sends "running" to the device, and turning it off sends "pause".
		assertTrue(waitFor(3000, () -> lastCommand().equals("running")));
		view(a, "voiceSwitch_LL_V").performClick();
		assertTrue(waitFor(3000, () -> lastCommand().equals("pause")));
	}

	@Test
	public void pushToTalkSendsAudioToTheDevice() throws Exception {
		ControlActivity a = openPlaying();
		View talk = view(a, "pushTalkMicImg_V");
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		// Holding the mic must send talk packets. Releasing it must send "running", because
		// listening pauses during talk while listenWhileTalking is false.
		assertTrue("talk packets", waitFor(5000, () -> device.getTalkPackets() >= 3));
		touch(talk, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(waitFor(3000, () -> lastCommand().equals("running")));
		idle(500);
		// After a 500 ms settle the packet count must stay unchanged for a further second.
		int sent = device.getTalkPackets();
		idle(1000);
		assertEquals("no talk after release", sent, device.getTalkPackets());
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		// Cancel right after down must leave transmitting false.
		touch(talk, MotionEvent.ACTION_CANCEL, 10, 10); // the gesture is taken away before talk starts
		idle(500);
		assertFalse("no talk after cancel", AudioPlayer.transmitting);
	}

	@Test
	public void backWhileTalkingEndsTheRecorder() throws Exception {
		// as on a device: a frame of 160 samples takes 20 ms, and a stopped microphone reads nothing
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				if (r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		ControlActivity a = openPlaying();
		touch(view(a, "pushTalkMicImg_V"), MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue("talk packets", waitFor(5000, () -> device.getTalkPackets() >= 3));
		a.onBackPressed();
		// Back while talking must end every media thread within 5 s, the recording one included.
		assertTrue("media threads end", waitFor(5000, () -> mediaThreads() == 0));
	}

	@Test
	public void bitrateHdSdSmooth() throws Exception {
		ControlActivity a = openPlaying();
		assertEquals(string("itk_media_live_bitrate_hd"), text(a, "bitRateTv_V"));
		view(a, "bitRate_LL_V").performClick(); // opens the choice
		// Each row holds the choice's view id, the bit rate it must set and the label it must
		// show. Going SD, smooth, then HD makes every click a change.
		String[][] steps = {{"tv_bq", "480000", "itk_media_live_bitrate_sd"}, {"tv_lc", "88000", "itk_media_live_bitrate_smooth"},
				{"tv_gq", "1200000", "itk_media_live_bitrate_hd"}};
		for (String[] s : steps) {
			View item = bitrateItem(a, s[0]);
			item.performClick();
			int rate = Integer.parseInt(s[1]);
			// Both the device and MediaActivity.bitRate must report the chosen rate.
			assertTrue(s[0], waitFor(3000, () -> device.getBitRate() == rate && MediaActivity.bitRate == rate));
			assertEquals(string(s[2]), text(a, "bitRateTv_V"));
		}
	}

	View bitrateItem(ControlActivity a, String id) throws Exception {
		// bitRateView is private, so reflection reads it to reach the popup that holds the
		// choices.
		java.lang.reflect.Field f = ControlActivity.class.getDeclaredField("bitRateView");
		f.setAccessible(true);
		return ((View) f.get(a)).findViewById(com.solrinor.util.ResourceUtil.getResourceId(app, "id", id));
	}

	@Test
	public void screenshotSavesAJpegOfThePicture() throws Exception {
		ControlActivity a = openPlaying();
		view(a, "screenshotImg_V").performClick();
		assertTrue(waitFor(5000, () -> !savedFiles("Vine", ".jpg").isEmpty()));
		byte[] jpeg = java.nio.file.Files.readAllBytes(savedFiles("Vine", ".jpg").get(0).toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The saved JPEG keeps the 320×240 frame size, with no scaling.
		assertEquals(320, shot.getWidth());
		assertEquals(240, shot.getHeight());
	}

	@Test
	public void recordSavesAnMp4() throws Exception {
		ControlActivity a = openPlaying();
		view(a, "recordView_rt_img_V").performClick();
		assertTrue(a.isRecordingVideo);
		// Records for 2.5 s, so the mp4 has frames in it.
		idle(2500);
		view(a, "recordView_rt_img_V").performClick();
		assertFalse(a.isRecordingVideo);
		List<File> mp4 = savedFiles("Vine", ".mp4");
		assertEquals(1, mp4.size());
		// The file's first video stream must be reported as h264.
		assertEquals("h264", ffprobe(mp4.get(0)));
	}

	static String ffprobe(File f) throws Exception {
		// With csv=p=0 and one entry selected, ffprobe prints just the codec name.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=codec_name", "-of", "csv=p=0", f.getPath()).redirectErrorStream(true).start();
		// The output is read before waitFor so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void fullScreenAndBackToPortrait() throws Exception {
		ControlActivity a = openPlaying();
		view(a, "title_right_ll").performClick();
		// 600 ms is allowed for the rotation and layout change to settle.
		idle(600);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(View.GONE, view(a, "title_layout").getVisibility());
		a.onBackPressed(); // in landscape Back returns to portrait
		idle(600);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(View.VISIBLE, view(a, "title_layout").getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void draggingScrollsThePicture() throws Exception {
		ControlActivity a = openPlaying();
		View picture = view(a, "my_omnidirectionalScrollView");
		idle(200);
		touch(picture, MotionEvent.ACTION_DOWN, 100, 150);
		// Dragging upward in 20 px steps from y 150 to 60 must scroll the picture down, so scrollY
		// must become positive.
		for (int y = 140; y >= 60; y -= 20) touch(picture, MotionEvent.ACTION_MOVE, 100, y);
		touch(picture, MotionEvent.ACTION_UP, 100, 60);
		assertTrue("scrolled " + picture.getScrollY(), waitFor(2000, () -> picture.getScrollY() > 0));
	}

	@Test
	public void backClosesTheStream() throws Exception {
		ControlActivity a = openPlaying();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Back must send "close" and end the device session.
		assertTrue(waitFor(5000, () -> device.getCommands().contains("close") && !device.isSessionOpen()));
		assertTrue("media threads end", waitFor(5000, () -> mediaThreads() == 0));
	}

	static int mediaThreads() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				String c = e.getClassName();
				// startsWith also matches nested classes such as the renderer's anonymous thread.
				// The break counts each thread once, however many matching frames it has.
				if (c.startsWith("com.solrinor.mediaVideo.DecoderThread") || c.startsWith("com.solrinor.mediaVideo.MediaVideoRenderer")
						|| c.startsWith("com.solrinor.mediaAudio.AudioPlayer")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	@Test
	public void relayCountdownEndsTheView() throws Exception {
		// A transVideoLong of 3 must make the countdown show at most 00:03, then close the stream
		// and show a tip dialog.
		partner.setDeviceField(SID, "transVideoLong", 3);
		ControlActivity a = openPlaying();
		assertEquals(View.VISIBLE, view(a, "txt_countDown").getVisibility());
		assertTrue(text(a, "txt_countDown"), text(a, "txt_countDown").matches("00:0[0-3]"));
		assertTrue(waitFor(8000, () -> device.getCommands().contains("close")));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(tip);
		assertTrue(tip.isShowing());
	}

	@Test
	public void offlineDeviceShowsTheOfflineTip() throws Exception {
		partner.setDeviceField(SID, "status", "0");
		ControlActivity a = open();
		assertTrue(waitFor(5000, () -> text(a, "txt_tip").equals(string("itk_media_live_dev_offline"))));
		assertFalse(a.isPlayStart);
		// An offline device gets no message at all.
		assertTrue(device.getMessages().isEmpty());
	}

	@Test
	public void noRouteShowsItsTip() throws Exception {
		new ITHKVideoView(host).playRealTimeVideoOfDevice("SOLRINOR9999", "Unknown", "2.1.0");
		ControlActivity a = launchStarted(ControlActivity.class);
		assertTrue(waitFor(5000, () -> text(a, "txt_tip").equals(string("itk_media_live_not_find_dev"))));
		// The first activity is torn down before the partner stops, so the second open gets no
		// answer and must show the data-error tip.
		controller.pause().stop().destroy();
		partner.stop(); // no answer at all
		ControlActivity b = open();
		assertTrue(waitFor(5000, () -> text(b, "txt_tip").equals(string("itk_media_live_data_error"))));
		assertTrue(device.getMessages().isEmpty());
	}

	@Test
	public void deviceClosingEndsTheStream() throws Exception {
		openPlaying();
		device.closeSessions();
		assertTrue(waitFor(3000, () -> !device.isSessionOpen()));
		idle(300);
		// Once the session closes and 300 ms pass, the shown timestamp must stay the same for a
		// full second, so no frame is drawn after close.
		long shown = MediaVideoRenderer.currentTimestamp;
		idle(1000);
		assertEquals("no more frames", shown, MediaVideoRenderer.currentTimestamp);
	}
}
