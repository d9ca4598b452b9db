/*
 * These tests build video packets with the 25-byte header and check that VideoPacket reads their
 * fields and that FrameQueue puts the fragments back together into whole frames, handed out in
 * frame order even when fragments arrive out of order.
 */
package com.solrinor.mediaVideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solrinor.camera.MediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Video packets on the wire (non-legacy 25-byte header) reassembled into frames. */
@RunWith(RobolectricTestRunner.class)
public class FrameQueueTest {

	/**
	 * The header uses byte 0 for type 70, byte 1 for the payload length, byte 3 for the flag (0
	 * for a key frame), byte 5 for the frame index, byte 13 for a timestamp of frame times 10,
	 * byte 17 for the fragment count and byte 19 for the sub index; only low bytes are written, so
	 * values above 255 wrap.
	 */
	static byte[] packet(int frame, boolean key, int count, int sub, byte... payload) {
		byte[] p = new byte[25 + payload.length];
		p[0] = 70;
		p[1] = (byte) payload.length;
		p[3] = (byte) (key ? 0 : 1);
		p[5] = (byte) frame;
		p[13] = (byte) (frame * 10);
		p[17] = (byte) count;
		p[19] = (byte) sub;
		System.arraycopy(payload, 0, p, 25, payload.length);
		return p;
	}

	@Test
	public void unknownDeviceVersionReadsTheNewHeader() {
		VideoPacket p = VideoPacket.parseFromBytes(packet(7, false, 3, 2, (byte) 9));
		assertEquals(7, p.getFrameIndex());
		assertEquals(3, p.getPackageSize());
		assertEquals(2, p.getSubIndex());
		assertFalse(p.isKeyFrame());
		// Frame 7 gives a timestamp of 7 times 10, which is 70.
		assertEquals(70, p.getTimeStamp());
		assertArrayEquals(new byte[] { 9 }, p.getPayload());
		// A 10-byte array is shorter than the header, so no packet is parsed.
		assertNull(VideoPacket.parseFromBytes(new byte[10]));
	}

	@Test
	public void outOfOrderPacketsMakeWholeFramesInOrder() {
		MediaActivity.activity = Robolectric.buildActivity(Activity.class).get();
		FrameQueue q = FrameQueue.getInstance();
		synchronized (q.getBuffer()) {
			assertTrue(q.addPacket(packet(1, true, 2, 1, (byte) 3, (byte) 4)));
			assertTrue(q.addPacket(packet(2, false, 1, 0, (byte) 5)));
			assertFalse(q.isAvailable());
			// Frame 1 becomes complete only when its sub 0 arrives, and only then does the queue
			// report a frame available.
			assertTrue(q.addPacket(packet(1, true, 2, 0, (byte) 0, (byte) 0, (byte) 1)));
			assertTrue(q.isAvailable());
			VideoFrame first = q.nextFrame(true);
			assertTrue(first.isIFrame());
			assertEquals(10, first.getTimestamp());
			// Fragments are joined by sub index, sub 0 before sub 1, whatever order they arrived
			// in.
			assertArrayEquals(new byte[] { 0, 0, 1, 3, 4 }, first.assemble());
			VideoFrame second = q.nextFrame(true);
			assertEquals(2, second.getFrameIndex());
			assertArrayEquals(new byte[] { 5 }, second.assemble());
		}
		q.stop();
	}
}
