/*
 * These tests check the project's own behaviour on top of the native media code, using the clips
 * in target/media. A recording is written to a ".temp" file and, when it stops, either becomes an
 * ".mp4" or is deleted, depending on the discard flag. The AAC decoder uses the first ADTS frame
 * only for setup, and the Speex codec packs 160 samples into 20 bytes and refuses input that is
 * too large.
 */
package com.solrinor.capture.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.MediaStore;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.StreamTestBase;
import com.solrinor.mediaAudio.SpeexCodec;
import com.solrinor.mediaAudio.aac.AacDecoder;
import com.solrinor.util.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The project's rules on top of the native libraries, with the media that make-media.sh made. */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** The first NAL unit of the given type in an Annex-B stream (without its start code). */
	static byte[] nal(byte[] s, int type) {
		for (int i = 0; i + 3 < s.length; i++) {
			if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1 && (s[i + 3] & 0x1f) == type) {
				int end = i + 3;
				while (end + 2 < s.length && !(s[end] == 0 && s[end + 1] == 0 && (s[end + 2] == 1 || s[end + 2] == 0))) {
					end++;
				}
				// When no later start code is found, the unit runs to the end of the array.
				return Arrays.copyOfRange(s, i + 3, end + 2 < s.length ? end : s.length);
			}
		}
		throw new AssertionError("no NAL of type " + type);
	}

	@Test
	public void recordingIsCommittedAsMp4OrDeleted() throws Exception {
		byte[] h264 = Files.readAllBytes(Paths.get("target/media/video.h264"));
		byte[] sps = nal(h264, 7), pps = nal(h264, 8), idr = nal(h264, 5);
		// The IDR unit is prefixed with the 4-byte start code 00 00 00 01, the form
		// writeVideoFrame is given here.
		byte[] frame = new byte[idr.length + 4];
		frame[3] = 1;
		System.arraycopy(idr, 0, frame, 4, idr.length);
		Context ctx = RuntimeEnvironment.getApplication();
		// Registering a provider for MediaStore gives the recorder's stop step somewhere to write.
		Robolectric.setupContentProvider(StreamTestBase.Gallery.class, MediaStore.AUTHORITY);
		AppConfig.screenshotDir = tmp.getRoot().getPath() + "/";
		UserInfoBean.getInstance().setUid("u");
		// Files are expected under screenshotDir followed by the uid, so "u" here.
		File dir = new File(tmp.getRoot(), "u");

		assertTrue(Mp4Recorder.startMp4File(dir.getPath(), "a", 10, 320, 240, sps, pps, sps.length, pps.length));
		Mp4Recorder.writeVideoFrame(frame, frame.length, 1);
		assertTrue(new File(dir, "a.temp").exists());
		// Stopping with false turns a.temp into a.mp4, which must be larger than the single IDR it
		// holds.
		Mp4Recorder.stopRecording(ctx, false);
		assertFalse(new File(dir, "a.temp").exists());
		assertTrue(new File(dir, "a.mp4").length() > idr.length);

		assertTrue(Mp4Recorder.startMp4File(dir.getPath(), "b", 10, 320, 240, sps, pps, sps.length, pps.length));
		// Stopping with true deletes the temporary file, and no mp4 is left behind.
		Mp4Recorder.stopRecording(ctx, true);
		assertFalse(new File(dir, "b.temp").exists());
		assertFalse(new File(dir, "b.mp4").exists());
	}

	@Test
	public void aacFirstFrameOnlyInitialisesTheDecoder() throws Exception {
		byte[] aac = Files.readAllBytes(Paths.get("target/media/audio.aac"));
		int len = ((aac[3] & 3) << 11) | ((aac[4] & 0xff) << 3) | ((aac[5] & 0xff) >> 5); // ADTS frame length
		byte[] out = new byte[8192];
		AacDecoder decoder = new AacDecoder();
		// The first frame returns -1 and leaves the output buffer all zeros.
		assertEquals(-1, decoder.decode(Arrays.copyOf(aac, len), len, out));
		assertArrayEquals(new byte[8192], out);
		byte[] second = Arrays.copyOfRange(aac, len, aac.length);
		assertTrue(decoder.decode(second, second.length, out) >= 0);
		decoder.close();
	}

	@Test
	public void speexTurnsFramesIntoTwentyBytesAndRefusesOversizedInput() {
		SpeexCodec codec = new SpeexCodec();
		short[] pcm = new short[160];
		for (int i = 0; i < pcm.length; i++) {
			// A sine wave with amplitude 8000 gives the encoder a real signal rather than silence.
			pcm[i] = (short) (8000 * Math.sin(i / 3.0));
		}
		byte[] encoded = codec.encode(pcm);
		assertEquals(20, encoded.length);
		assertEquals(160, codec.decode(encoded).length);
		// Input one byte over maxInputSize makes decode return null.
		assertNull(codec.decode(new byte[SpeexCodec.maxInputSize + 1]));
	}
}
