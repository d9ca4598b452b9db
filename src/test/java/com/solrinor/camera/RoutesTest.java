/*
 * Opens the live view (ControlActivity) once per connection route, chosen by the dowhat field of
 * the device in PartnerServer's data. It then reads from the device's received messages which
 * link-type each connect actually used. The fallback tests make one route fail, through a closed
 * port or a silent UDP socket, and expect either the relay's link-type 5 or, where no fallback
 * applies, the timeout tip. Two tests cover NatTypeDetector: its TCP check on its own, and the
 * full network check that a changed Wi-Fi name runs before connecting.
 */
package com.solrinor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.solrinor.bean.ServerInfoBean;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.stubs.ProbeServer;
import com.solrinor.stubs.PunchServer;
import com.solrinor.util.NatTypeDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Issue 7: each connection route the partner stand-in's data chooses, and the network check, through ControlActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesTest extends StreamTestBase {
	/**
	 * Set only by the tests that start these servers, so either may be null when stopNatStandIns
	 * runs after each test.
	 */
	ProbeServer probe;
	PunchServer punch;

	@After
	public void stopNatStandIns() {
		if (probe != null) probe.stop();
		if (punch != null) punch.stop();
	}

	/** Sets the device's route in the partner stand-in's data and opens the live view. */
	ControlActivity open(int dowhat) throws Exception {
		// Set before the SDK call and the launch, so this connection uses the given route.
		partner.setDeviceField(SID, "dowhat", dowhat);
		new ITHKVideoView(host).playRealTimeVideoOfDevice(SID, "Demo camera", "2.1.0");
		return launchStarted(ControlActivity.class);
	}

	/** The picture shows, and every stream the device got began with a connect of this link-type. */
	void assertVideo(ControlActivity a, int linkType) {
		// Needs both the start flag and a rendered frame bitmap, waiting up to 15 s.
		assertTrue("video shown", waitFor(15000, () -> a.isPlayStart && MediaVideoRenderer.getFrameBitmap() != null));
		assertEquals(View.GONE, view(a, "process_view_layout").getVisibility());
		List<String> connects = device.getMessages().stream().filter(m -> m.contains("\"type\":\"connect\""))
				.collect(Collectors.toList());
		// An empty list counts as a failure, since allMatch alone would pass vacuously when no
		// connect arrived.
		assertTrue(connects.toString(), !connects.isEmpty()
				&& connects.stream().allMatch(m -> m.contains("\"link-type\":\"" + linkType + "\"")));
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose a free port. The socket closes on return, so nothing is
		// listening there afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void route1OfflineShowsItsTip() throws Exception {
		ControlActivity a = open(1);
		// Offline must show its tip within 5 s, keep the loading layout visible and send the
		// device nothing at all.
		assertTrue(waitFor(5000, () -> text(a, "txt_tip").equals(string("itk_media_live_dev_offline"))));
		assertEquals(View.VISIBLE, view(a, "process_view_layout").getVisibility());
		assertTrue(device.getMessages().isEmpty());
	}

	@Test
	public void route2Direct() throws Exception {
		// For routes 2, 3 and 5, the expected link-type equals the dowhat value.
		assertVideo(open(2), 2);
	}

	@Test
	public void route3Outer() throws Exception {
		assertVideo(open(3), 3);
	}

	@Test
	public void route5Relay() throws Exception {
		assertVideo(open(5), 5);
	}

	@Test
	public void route4HolePunch() throws Exception {
		// The PunchServer gets the partner's server key and the device, and its port goes into the
		// partner data before open(4).
		punch = new PunchServer(partner.getServerKey(), device);
		punch.start();
		partner.setPunchPort(punch.getPort());
		ControlActivity a = open(4);
		assertVideo(a, 4); // the connect came over the punched UDT stream, not a relay fallback
		List<String> ev = punch.getEvents();
		// The first punch event must be "server 67", a "camera 10" event must appear, and at least
		// one event must start with "stream ".
		assertTrue(ev.toString(), ev.get(0).equals("server 67") && ev.contains("camera 10")
				&& ev.stream().anyMatch(e -> e.startsWith("stream ")));
	}

	@Test
	public void directRefusedFallsBackToRelay() throws Exception {
		// Direct (2) is requested but refused, so every connect the device gets must be relay (5).
		partner.setDeviceField(SID, "devPortTcp", freePort()); // nothing listens there; the relay port stays
		assertVideo(open(2), 5);
	}

	@Test
	public void refusedLastRouteShowsTheTimeoutTip() throws Exception {
		// One closed port is used for both halves of the test.
		int refused = freePort();
		partner.setDeviceField(SID, "tranPortTcp", refused);
		ControlActivity a = open(5); // the relay refuses
		assertTrue(waitFor(10000, () -> text(a, "txt_tip").equals(string("itk_media_live_time_out"))));
		// Destroys the first activity before the second open. launchStarted then replaces
		// controller, so stopAll handles the second one.
		controller.pause().stop().destroy();
		// The device's TCP port now refuses as well as the relay's.
		partner.setDeviceField(SID, "devPortTcp", refused);
		ControlActivity b = open(3); // refused at the outer address, which is the relay's: no fallback
		assertTrue(waitFor(10000, () -> text(b, "txt_tip").equals(string("itk_media_live_time_out"))));
	}

	@Test
	public void punchUnansweredFallsBackToRelay() throws Exception {
		// The socket is bound but never read, so punch requests go unanswered. It closes when the
		// try block ends.
		try (DatagramSocket silent = new DatagramSocket(0)) { // a punch server that never answers
			partner.setPunchPort(silent.getLocalPort());
			assertVideo(open(4), 5);
		}
	}

	@Test
	public void tcpCheckClosesItsSocket() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			// NatTypeDetector's target is static state, pointed here at this listener.
			NatTypeDetector.serverIp = "127.0.0.1";
			NatTypeDetector.tcpPort = s.getLocalPort();
			// 1 is the reachable result. The connection waits in the listener's backlog until
			// accept below.
			assertEquals(1, NatTypeDetector.checkTcpConnectivity());
			try (Socket c = s.accept()) {
				// The 10 s timeout turns a socket left open into a SocketTimeoutException failure
				// instead of a hang.
				c.setSoTimeout(10000);
				assertEquals(-1, c.getInputStream().read()); // closed by the check, not left open
			}
		}
	}

	@Test
	public void changedWifiRunsTheNetworkCheckFirst() throws Exception {
		probe = new ProbeServer();
		probe.start();
		partner.setProbePorts(probe.getTcpPort(), probe.getPort(), 0, probe.getAlternatePort());
		// the device list's serverBean names the detection servers (ResponseParser -> ServerInfoBean)
		ITHKDeviceManager m = new ITHKDeviceManager(app);
		int[] listed = {-1};
		// Records the status the list call reports; the wait below accepts only 0.
		m.setGetDeivceListListener(status -> listed[0] = status);
		m.getDeviceListPage(0, 10);
		assertTrue(waitFor(5000, () -> listed[0] == 0));
		// Shows that the list response carried the probe server's UDP port into ServerInfoBean.
		assertEquals(probe.getPort(), ServerInfoBean.getInstance().getFirstDetectionPortUdp());
		// The system reports HomeWifi while the stored name is OfficeWifi, so the network counts
		// as changed. NAT and TCP types are reset to 0, so the values checked below can only come
		// from a new check.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeWifi");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		UserInfoBean info = UserInfoBean.getInstance();
		info.setCurrentWifiName("OfficeWifi"); // checked on another Wi-Fi
		info.setNatType(0);
		info.setTcpType(0);
		partner.setDeviceField(SID, "dowhat", 5);
		new ITHKVideoView(host).playRealTimeVideoOfDevice(SID, "Demo camera", "2.1.0");
		// Only create() runs here, so a TextWatcher can be attached to txt_tip before start, and
		// every tip text is caught in order.
		ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class,
				shadowOf(host).getNextStartedActivity()).create(); // the tips it posts are not handled yet
		// Stored so that stopAll destroys this activity.
		controller = c;
		List<String> tips = new ArrayList<String>();
		((TextView) view(c.get(), "txt_tip")).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) { tips.add(s.toString()); }
			public void afterTextChanged(Editable s) {}
		});
		// The rest of the lifecycle that setup() would otherwise run.
		c.start().postCreate(null).resume().visible().topActivityResumed(true);
		assertVideo(c.get(), 5);
		assertEquals(string("itk_media_init_net_status"), tips.get(0)); // ITK_MEDIA_NET_CHECK_START, then the connection
		assertTrue(info.isNetCheckFinish());
		assertEquals("HomeWifi", info.getCurrentWifiName());
		// After the check, the stored Wi-Fi name is updated and both types are 1. The probe
		// server's first probe value is 1, and it saw at least one TCP check.
		assertEquals(1, info.getNatType()); // NAT_PUBLIC: the probe server sees the local address
		assertEquals(1, info.getTcpType());
		assertEquals(1, (int) probe.getProbes().get(0));
		assertTrue(probe.getTcpChecks() > 0);
	}
}
