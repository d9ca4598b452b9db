package com.solrinor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.mediaVideo.MediaVideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/** Issue 5: the live view through ControlActivity, the partner stand-in and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest extends StreamTestBase {

	ControlActivity open() throws Exception {
		new ITHKVideoView(app).playRealTimeVideoOfDevice(SID, "Demo camera", "2.1.0");
		return launchStarted(ControlActivity.class);
	}

	ControlActivity openPlaying() throws Exception {
		ControlActivity a = open();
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
		assertTrue("progress " + progress, progress.size() > 3);
		assertEquals(View.GONE, view(a, "process_view_layout").getVisibility());
		assertTrue(view(a, "screenshotImg_V").isEnabled() && view(a, "voiceSwitch_LL_V").isEnabled());
		String connect = device.getMessages().get(0);
		assertTrue(connect, connect.contains("\"sid\":\"" + SID + "\"") && connect.contains("\"video-playback\":\"0\""));
		Bitmap frame = MediaVideoRenderer.getFrameBitmap();
		assertNotNull(frame);
		assertEquals(320, frame.getWidth());
		Set<Integer> colors = new HashSet<Integer>();
		for (int y = 0; y < 240; y += 8) {
			for (int x = 0; x < 320; x += 8) colors.add(frame.getPixel(x, y));
		}
		assertTrue("a picture, not a blank: " + colors.size(), colors.size() > 20);
	}
}
