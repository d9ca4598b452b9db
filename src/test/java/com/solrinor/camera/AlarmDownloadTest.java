/*
 * Exercises the alarm-video download through ITHKMessageManager, AlarmVideoTransfer and
 * ConnectionManager against the base class's partner and device servers. Every listener callback
 * or handler message is kept in events as a {status, percent} pair. Each test waits for particular
 * codes: 0 for the first report, 106 for progress, 107 for completion, and the codes the failure
 * setups produce. saved() gives the path a finished download should have, and the passing
 * downloads compare that file byte for byte with the device's source mp4.
 */
package com.solrinor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.control.ITHKMessageManager;
import com.solrinor.net.AlarmVideoTransfer;
import com.solrinor.net.ConnectionManager;
import com.solrinor.stubs.DeviceServer;
import com.solrinor.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 6: ITHKMessageManager.downloadAlarmVideo through the partner stand-in and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDownloadTest extends StreamTestBase {
	/**
	 * Callbacks come from other threads while the test thread streams over the list, so a
	 * copy-on-write list avoids concurrent modification.
	 */
	final List<int[]> events = new CopyOnWriteArrayList<int[]>(); // {status, percent}

	ITHKMessageManager download(String sid, String alarmId) {
		ITHKMessageManager m = new ITHKMessageManager(host);
		m.setDownloadAlarmVideoListener((status, id, percent) -> events.add(new int[] {status, percent}));
		// The date-time argument's digits become both the alarmvideo field sent to the device and
		// the saved file name.
		m.downloadAlarmVideo(sid, alarmId, "2024-06-01 08:15:02");
		return m;
	}

	boolean got(int status) {
		return events.stream().anyMatch(e -> e[0] == status);
	}

	File saved() {
		// Expected file: SID followed by the date-time digits, with .mp4, in the uid folder under
		// screenshotDir.
		return new File(AppConfig.screenshotDir + UserInfoBean.getInstance().getUid(), SID + "20240601081502.mp4");
	}

	@Test
	public void downloadLeavesTheDevicesMp4() throws Exception {
		download(SID, "1001");
		assertTrue(waitFor(10000, () -> got(107)));
		assertEquals(0, events.get(0)[0]);
		assertEquals(107, events.get(events.size() - 1)[0]);
		assertEquals(100, events.get(events.size() - 1)[1]);
		// Progress percentages must rise strictly from one 106 event to the next.
		int last = 0, progress = 0;
		for (int[] e : events) {
			if (e[0] != 106) continue;
			assertTrue(e[1] > last);
			last = e[1];
			progress++;
		}
		// More than five progress steps and a last one of at least 90 show that progress is
		// reported as the file arrives, not in one jump.
		assertTrue("progress " + progress, progress > 5 && last >= 90);
		// The first message the device receives must name the alarm video by its date-time digits.
		assertTrue(device.getMessages().get(0).contains("\"alarmvideo\":\"20240601081502\""));
		byte[] expected = Files.readAllBytes(new File(DeviceServer.DEFAULT_MEDIA, "alarm.mp4").toPath());
		assertArrayEquals(expected, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		ITHKMessageManager m = download(SID, "1001");
		assertTrue(waitFor(10000, () -> got(106)));
		// A cancel after progress has started must close the device session. After a further 1.5 s
		// there must be neither a completion nor a saved file.
		m.cancelDownloadAlarmVideo("1001");
		assertTrue(waitFor(3000, () -> !device.isSessionOpen()));
		idle(1500);
		assertFalse(got(107));
		assertFalse(saved().exists());
	}

	/** Collects what and arg1 of the messages a transfer or connection sends up. */
	final Handler collector = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper and records the message's what and arg1 in the same form as the
		// listener.
		public void handleMessage(Message m) { events.add(new int[] {m.what, m.arg1}); }
	};

	@Test
	public void aDownloadAfterCloseWritesItsOwnFile() throws Exception {
		download(SID, "1001"); // leaves the device's address and the alarm's sid and date set
		assertTrue(waitFor(10000, () -> got(107)));
		events.clear();
		AlarmVideoTransfer t = new AlarmVideoTransfer();
		// A bare transfer is started on the same alarm id, relying on what the finished download
		// left set.
		assertTrue(t.init(collector, "1001", 5000));
		assertTrue(waitFor(10000, () -> got(106)));
		t.close(); // as a cancel does
		assertTrue(waitFor(3000, () -> !device.isSessionOpen()));
		// Re-initialising the same transfer after close must run a fresh download that completes
		// with a full, matching file.
		assertTrue(t.init(collector, "1001", 5000));
		assertTrue(waitFor(10000, () -> got(107)));
		assertArrayEquals(Files.readAllBytes(new File(DeviceServer.DEFAULT_MEDIA, "alarm.mp4").toPath()),
				Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void outerRefusedAtTheRelayAddressReportsTheTimeout() throws Exception {
		ServerInfoBean sb = new ServerInfoBean();
		// dowhat 3 makes ConnectionManager take the outer route to devOuter.
		sb.setDowhat(3);
		sb.setDevOuter("127.0.0.1");
		sb.setDevPortTcp(RoutesTest.freePort()); // refused
		UserInfoBean.getInstance().setZZ_server_ip("127.0.0.1"); // the relay has the same address
		new ConnectionManager(collector, "1001").startConnect(sb, true);
		// With the device port refused, message 13 must arrive within 8 s.
		assertTrue(waitFor(8000, () -> got(13)));
	}

	@Test
	public void cancelDuringThePunchConnectsNoRelay() throws Exception {
		try (DatagramSocket punch = new DatagramSocket(0)) { // a punch server that never answers
			// A 20 ms timeout keeps each receive inside waitFor's condition from blocking the
			// polling.
			punch.setSoTimeout(20);
			partner.setPunchPort(punch.getLocalPort());
			// dowhat 4 sends the download through the punch server, which here never replies.
			partner.setDeviceField(SID, "dowhat", 4);
			ITHKMessageManager m = download(SID, "1001");
			assertTrue(waitFor(5000, () -> { // the punch request is out, so its timer runs
				try {
					punch.receive(new DatagramPacket(new byte[1500], 1500));
					return true;
				} catch (IOException e) {
					return false;
				}
			}));
			m.cancelDownloadAlarmVideo("1001");
			// For 7 s, past the 5 s punch timeout, the device must get no message, so the cancel
			// also stops any fallback connection.
			assertFalse(waitFor(7000, () -> !device.getMessages().isEmpty())); // past the 5 s punch timeout
		}
	}

	@Test
	public void twoDownloadsEachUseTheirOwnServerAnswer() throws Exception {
		partner.setDeviceField("SOLRINOR0002", "status", "1");
		partner.setDeviceField("SOLRINOR0002", "sdcardStatus", "1");
		partner.setDeviceField("SOLRINOR0002", "dowhat", 0); // an answer with no route to the device
		partner.setDeviceField("SOLRINOR0002", "linkPort", 1); // tells its answer apart
		UserInfoBean info = UserInfoBean.getInstance();
		info.setCL_server_tcp_port(0);
		ITHKMessageManager m = download(SID, "1001");
		// Waits up to 250 × 20 ms, 5 s, for the first request's answer to store the device's port.
		for (int i = 0; i < 250 && info.getCL_server_tcp_port() != device.getPort(); i++) Thread.sleep(20);
		// The second request's answer carries linkPort 1 and no route, so it can be told apart
		// from the first.
		m.downloadAlarmVideo("SOLRINOR0002", "1003", "2024-06-02 14:03:17"); // answered before the first is handled
		for (int i = 0; i < 250 && info.getCL_server_tcp_port() != 1; i++) Thread.sleep(20);
		// The first download still completes, which holds only if it keeps using its own server
		// answer.
		assertTrue(waitFor(10000, () -> got(107)));
	}

	@Test
	public void errorAnswersReachTheListener() throws Exception {
		// Each failure setup is paired with the code it must produce: unknown alarm 109, unknown
		// device 5, sdcardStatus 0 gives 11, status 0 gives 7.
		download(SID, "9999"); // no such alarm video
		assertTrue(waitFor(5000, () -> got(109)));
		events.clear();
		download("SOLRINOR9999", "1001"); // no such device
		assertTrue(waitFor(5000, () -> got(5)));
		events.clear();
		partner.setDeviceField(SID, "sdcardStatus", "0");
		download(SID, "1001");
		assertTrue(waitFor(5000, () -> got(11)));
		events.clear();
		partner.setDeviceField(SID, "sdcardStatus", "1");
		partner.setDeviceField(SID, "status", "0");
		download(SID, "1001");
		assertTrue(waitFor(5000, () -> got(7)));
		events.clear();
		partner.setDeviceField(SID, "status", "1");
		// With the device stopped the listener must get 110, and the device must have received
		// nothing.
		device.stop(); // the device no longer answers
		download(SID, "1001");
		assertTrue(waitFor(5000, () -> got(110)));
		assertTrue(device.getMessages().isEmpty());
	}
}
