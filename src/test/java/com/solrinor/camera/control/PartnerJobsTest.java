/*
 * These Robolectric tests drive the ITHK* manager classes against a local PartnerServer that setUp
 * starts for each test on a free port, and they check the codes and JSON those classes produce.
 * Each request goes through call(), which installs a fresh Codes listener, starts the request, and
 * then lets await() alternate real sleeps with main-looper idling until the first status code
 * arrives. Listing results are read afterwards from the managers' public JSON string fields. The
 * expected values (two devices, three alarms, two sub-accounts) are the server's fixed data, and
 * each test relies on the state that setUp resets on the UserInfoBean singleton.
 */
package com.solrinor.camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrinor.bean.UserInfoBean;
import com.solrinor.net.CryptoHelper;
import com.solrinor.stubs.PartnerServer;
import com.solrinor.util.AppConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The SDK's server jobs through the ITHK* classes, against the partner server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartnerJobsTest.ToneTrack.class)
public class PartnerJobsTest {
	/**
	 * SID is the first device in the server's device list, and it is the target of every setting,
	 * sub-account and alarm call below.
	 */
	private static final String SID = "SOLRINOR0001", PCODE = "YOUR_PASSWORD";

	/** Counts the 16-bit samples written to any AudioTrack. */
	@Implements(AudioTrack.class)
	public static class ToneTrack extends ShadowAudioTrack {
		/**
		 * The counter is static, so every shadow instance shares it, and each sound-wave check
		 * resets it with set(0) before it plays.
		 */
		static final AtomicInteger samples = new AtomicInteger();

		/**
		 * Returning size reports every sample as written, and the same count is added to the
		 * shared total.
		 */
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			samples.addAndGet(size);
			return size;
		}
	}

	/** Records the codes a listener gets. */
	static class Codes implements ITHKStatusListener {
		/**
		 * Codes are appended in delivery order, so a test can compare the whole sequence through
		 * toString(), for example "[3, 0, 0]".
		 */
		final List<Integer> got = new ArrayList<Integer>();

		@Override
		public void ithkStatus(int code) {
			got.add(code);
		}
	}

	/**
	 * A new server is made for each test, and errorPaths stops it and sets it to null itself.
	 */
	private PartnerServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and getPort() then gives the real one for the
		// base URL.
		server = new PartnerServer(0);
		server.start();
		AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.getPort() + "/";
		UserInfoBean user = UserInfoBean.getInstance();
		// Every user field that the tests depend on is set here, because errorPaths changes uid
		// and key on the shared singleton.
		user.setKey(null);
		user.setUid("example_user");
		user.setPcode(PCODE);
		user.setMacAddress("00e04c000001");
	}

	@After
	public void tearDown() {
		// The null check covers errorPaths, which stops the server itself and clears the field.
		if (server != null) server.stop();
	}

	/** Lets the workers run and the main looper deliver, until done holds (10 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// There are at most 200 rounds of 50 ms real sleep, about 10 s, and each round also moves
		// the main looper on by 250 ms of simulated time, so delayed callbacks such as re-polls
		// get delivered.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// Checking once more after the loop makes a timeout fail here with a message, rather than
		// later on an empty list.
		assertTrue("no answer in time", done.getAsBoolean());
	}

	/** Starts one request with a fresh listener and returns the code it gets. */
	private static int call(Consumer<ITHKStatusListener> request) throws InterruptedException {
		Codes codes = new Codes();
		request.accept(codes);
		await(() -> !codes.got.isEmpty());
		// Only the first code counts, and any later codes from the same listener are ignored.
		return codes.got.get(0);
	}

	/**
	 * This asks for page 0 with 10 entries and parses deviceListJsonChar, which the manager fills
	 * before it reports code 0.
	 */
	private JSONArray deviceList(ITHKDeviceManager m) throws Exception {
		assertEquals(0, call(l -> {
			m.setGetDeivceListListener(l);
			m.getDeviceListPage(0, 10);
		}));
		return new JSONObject(m.deviceListJsonChar).getJSONArray("deviceList");
	}

	@Test
	public void initSdkFetchesKeyAndRegisters() throws Exception {
		ITHKInitSDK init = new ITHKInitSDK(ctx);
		assertEquals(0, call(l -> {
			init.setITHKInitSDKListener(l);
			init.initSDKWithUsername("example_user", PCODE);
		}));
		// Success also means the SDK stored the key that the server handed out, so later encrypted
		// requests can use it.
		assertEquals(server.getServerKey(), UserInfoBean.getInstance().getKey());
	}

	@Test
	public void deviceListHoldsTheData() throws Exception {
		JSONArray list = deviceList(new ITHKDeviceManager(ctx));
		assertEquals(2, list.length());
		JSONObject demo = list.getJSONObject(0);
		assertEquals(SID, demo.getString("sid"));
		assertEquals("Demo camera", demo.getString("name"));
		// The image URL is built from AppConfig.serverUrl, not from the apiBaseUrl that setUp
		// pointed at the local server.
		assertEquals(AppConfig.serverUrl + "img/SOLRINOR0001.jpg", demo.getString("img"));
		assertEquals(1, demo.getInt("status"));
		assertEquals(1, demo.getInt("ownerStatus"));
		assertEquals("1439", demo.getJSONObject("alarmDic").getString("alarmEndTime"));
		assertEquals("7580", demo.getJSONObject("memCardDic").getString("memCardTotal"));
		assertEquals("SOLRINOR0002", list.getJSONObject(1).getString("sid"));
		// The second device reports status 0, while the first reports status 1.
		assertEquals(0, list.getJSONObject(1).getInt("status"));
	}

	@Test
	public void eachDeviceSettingShowsInTheNextList() throws Exception {
		// All ten settings go to the same device in sequence, each must answer 0 before the next
		// one starts, and a single list fetched afterwards must show all of them.
		ITHKDeviceManager m = new ITHKDeviceManager(ctx);
		List<Consumer<ITHKStatusListener>> settings = new ArrayList<Consumer<ITHKStatusListener>>();
		settings.add(l -> { m.setChangeDevNameListener(l); m.changeDeviceNameForSid(SID, "Porch: east"); });
		settings.add(l -> { m.setChangeDevRemarkListener(l); m.changeDeviceRemarkForSid(SID, "Front door"); });
		settings.add(l -> { m.setChangeDevLedStatusListener(l); m.changeDeviceLedStatusForSid(SID, "off"); });
		settings.add(l -> { m.setChangeDevVoiceGuideListener(l); m.changeDeviceVoiceGuideForSid(SID, "off"); });
		settings.add(l -> { m.setChangeDeviceAlarmStatusListener(l); m.changeDeviceAlarmStatusForSid(SID, "off"); });
		settings.add(l -> { m.setChangeDeviceAlarmSoundStatusListener(l); m.changeDeviceAlarmSoundStatusForSid(SID, "off"); });
		settings.add(l -> { m.setSetAlarmTimeListener(l); m.setAlarmTimeForSid(SID, 60, 120); });
		settings.add(l -> { m.setOpenOfflineModeListener(l); m.openOfflineModeForSid(SID, 2); });
		settings.add(l -> { m.setChangeLocalDeviceStoreStatusListener(l); m.changeDeivceLocalStoreStatusForSid(SID, "off"); });
		settings.add(l -> { m.setChangeLocalDeviceStoreQualityListener(l); m.changeDeivceLocalStoreQualityForSid(SID, 0); });
		for (Consumer<ITHKStatusListener> setting : settings) {
			assertEquals(0, call(setting));
		}
		JSONObject d = deviceList(m).getJSONObject(0);
		JSONObject alarm = d.getJSONObject("alarmDic");
		// Fields are joined with "|" so that one assertion shows every value when it fails.
		assertEquals("Porch: east|Front door|off|off", d.getString("name") + "|" + d.getString("remark") + "|"
				+ d.getString("ledStatus") + "|" + d.getString("soundLeadStatus"));
		assertEquals("off|off|60|120", alarm.getString("alarmStatus") + "|" + alarm.getString("alarmSoundStatus")
				+ "|" + alarm.getString("alarmStartTime") + "|" + alarm.getString("alarmEndTime"));
		// The call openOfflineModeForSid(SID, 2) shows up as offLineModeStatus "on", and store
		// quality 0 comes back as the string "0".
		assertEquals("on|off|0", d.getJSONObject("workModeDic").getString("offLineModeStatus") + "|"
				+ d.getString("storeStatus") + "|" + d.getString("storeDefinition"));

		// Deleting the first device leaves SOLRINOR0002 as the only entry.
		assertEquals(0, call(l -> { m.setDeleteDeviceListener(l); m.deleteDeviceForSid(SID); }));
		JSONArray left = deviceList(m);
		assertEquals(1, left.length());
		assertEquals("SOLRINOR0002", left.getJSONObject(0).getString("sid"));
	}

	/**
	 * This builds one token per user, uid followed by its isAdmin digit, so "example_user1" means
	 * uid example_user with isAdmin 1.
	 */
	private String subAccounts(ITHKDeviceManager m) throws Exception {
		assertEquals(0, call(l -> { m.setGetSubAccountListListener(l); m.getSubAccountListForSid(SID, 0, 10); }));
		JSONArray users = new JSONObject(m.subAccountJsonChar).getJSONArray("userList");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < users.length(); i++) {
			s.append(users.getJSONObject(i).getString("uid")).append(users.getJSONObject(i).getInt("isAdmin")).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void subAccountsListAddDelete() throws Exception {
		ITHKDeviceManager m = new ITHKDeviceManager(ctx);
		// There is one admin and one non-admin at the start; adding "friend" appends a non-admin,
		// and deleting it restores the original list.
		assertEquals("example_user1 Vine0", subAccounts(m));
		assertEquals(0, call(l -> { m.setAddSubAccountListListener(l); m.addSubAccountForSid("friend", SID); }));
		assertEquals("example_user1 Vine0 friend0", subAccounts(m));
		assertEquals(0, call(l -> { m.setdeleteSubAccountListListener(l); m.deleteSubAccountForSid("friend", SID); }));
		assertEquals("example_user1 Vine0", subAccounts(m));
	}

	private JSONArray alarms(ITHKMessageManager m) throws Exception {
		assertEquals(0, call(l -> { m.setGetAlarmMsgListener(l); m.getAlarmMsg(0, 10); }));
		return new JSONObject(m.alarmMessageListJsonChar).getJSONArray("alarmList");
	}

	@Test
	public void alarmListAndDelete() throws Exception {
		ITHKMessageManager m = new ITHKMessageManager(ctx);
		JSONArray list = alarms(m);
		assertEquals(3, list.length());
		JSONObject first = list.getJSONObject(0);
		// Concatenating the fields checks the first alarm's id, time and isDownload flag in one
		// assertion.
		assertEquals("1001|2024-06-01 08:15:02|1", first.getString("alarmID") + "|" + first.getString("alarmTime")
				+ "|" + first.getInt("isDownload"));
		JSONObject dev = first.getJSONObject("devInfo");
		assertEquals(SID + "|Demo camera|1|1", dev.getString("sid") + "|" + dev.getString("name") + "|"
				+ dev.getInt("ower") + "|" + dev.getInt("deviceStatus"));
		// Removing alarm 1001 leaves two alarms, with 1002 now first.
		assertEquals(0, call(l -> { m.setDeleteAlarmMsgListener(l); m.deleteAlarmMsg(SID, "1001", "1"); }));
		list = alarms(m);
		assertEquals(2, list.length());
		assertEquals("1002", list.getJSONObject(0).getString("alarmID"));
	}

	@Test
	public void playbackList() throws Exception {
		ITHKVideoView v = new ITHKVideoView(ctx);
		assertEquals(0, call(l -> { v.setGetPlayBackListListener(l); v.getPlayBackListWithSid(SID); }));
		JSONObject json = new JSONObject(v.playbackListJsonChar);
		// The playback list comes back as one comma-separated string, not as a JSON array.
		assertEquals("2024060108,2024060109,2024060110,2024060214", json.getString("playBackList"));
	}

	@Test
	public void pushEnableDisableCommitLogout() throws Exception {
		ITHKPushMessage push = new ITHKPushMessage(ctx);
		push.PushAgentEnable();
		// The enabled flag follows the last enable or disable call, and after that both APN calls
		// must still answer 0.
		assertTrue(push.PUshAgenIsEnabled());
		push.PushAgentDisable();
		assertFalse(push.PUshAgenIsEnabled());
		assertEquals(0, call(l -> { push.setCommitApnStatusListener(l); push.commitAPN(); }));
		assertEquals(0, call(l -> { push.setLogoutApnStatusListener(l); push.logoutAPN(); }));
	}

	@Test
	public void qrBinding() throws Exception {
		ITHKQRBindManager qr = new ITHKQRBindManager(ctx);
		// The QR bitmap must be exactly 800 by 800 pixels so that the pixel buffer below matches
		// it.
		Bitmap bmp = qr.qrImageForSSID("HomeWifi", "secret 123");
		assertEquals(800, bmp.getWidth());
		assertEquals(800, bmp.getHeight());
		int[] px = new int[800 * 800];
		bmp.getPixels(px, 0, 800, 0, 0, 800, 800);
		for (int i = 0; i < px.length; i++) {
			if (px[i] >>> 24 == 0) px[i] = 0xffffffff; // transparent shows the light background
		}
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(800, 800, px)))).getText();
		// The first 8 characters of the decoded text are used as the key, and the rest is
		// decrypted with it.
		String plain = new CryptoHelper().decrypt(text.substring(8), text.substring(0, 8));
		// The plain text holds the Wi-Fi name, the password, "uid_pcode" and a 6-character
		// alphanumeric token, with each field separated by "###".
		assertTrue(plain, plain.matches(
				"solrinorQrCode:HomeWifi###secret 123###example_user_YOUR_PASSWORD###[0-9A-Za-z]{6}###SOLRINOR"));

		Codes codes = new Codes();
		qr.setCheckQRBindStatusListener(codes);
		qr.startQRCheckBindStartStatus();
		// One polling run delivers 3 (keep waiting) and then the final 0, so two codes mark its
		// end.
		await(() -> codes.got.size() >= 2);
		// Starting again after the final 0 must poll anew and deliver one more 0, which gives the
		// expected [3, 0, 0].
		qr.startQRCheckBindStartStatus(); // polling again after a final status
		await(() -> codes.got.size() >= 3);
		qr.stopQRCheckBindStartStatus();
		assertEquals("[3, 0, 0]", codes.got.toString());
	}

	@Test
	public void soundWaveBinding() throws Exception {
		ITHKSWBindManager sw = new ITHKSWBindManager(ctx);
		List<Integer> played = new ArrayList<Integer>();
		// Message 108 records its arg1, the played length in ms as checked below, and any other
		// message is recorded as -what, so an unexpected message shows up as a negative entry.
		Handler h = new Handler(Looper.getMainLooper(), msg -> played.add(msg.what == 108 ? msg.arg1 : -msg.what));
		ToneTrack.samples.set(0);
		sw.playSoundWaveWithSSID("HomeWifi", "secret123", h);
		await(() -> played.size() == 1 && ToneTrack.samples.get() > 0);
		// lead 2, 2 per char of "HomeWifi\1secret123\1<code>1" and its CRC, trail 2: 58 tones of 100 ms at least
		assertTrue(played.toString(), played.get(0) >= 5800);
		// The played ms times 22050 Hz divided by 1000 must match the counted samples within 23,
		// about 1 ms; for example 5800 ms gives 127890 samples.
		assertEquals(played.get(0) * 22050 / 1000, ToneTrack.samples.get(), 23);
		sw.stopSoundWaveWithSSID();

		ToneTrack.samples.set(0);
		sw.playSoundWaveToNetMode(h);
		await(() -> played.size() == 2 && ToneTrack.samples.get() > 0);
		// The network-mode tone alone must last between 800 ms and 1500 ms.
		assertTrue(played.toString(), played.get(1) >= 800 && played.get(1) < 1500);
		assertEquals(played.get(1) * 22050 / 1000, ToneTrack.samples.get(), 23);
		sw.stopSoundWaveWithSSID();

		Codes codes = new Codes();
		sw.setCheckVoiceBindStatusListener(codes);
		sw.startSWCheckBindStartStatus();
		await(() -> codes.got.size() >= 2);
		sw.startSWCheckBindStartStatus(); // polling again after a final status
		await(() -> codes.got.size() >= 3);
		sw.stopSWCheckBindStartStatus();
		// The sound-wave poller must give the same sequence as the QR poller, including the fresh
		// 0 after a restart.
		assertEquals("[3, 0, 0]", codes.got.toString());
	}

	@Test
	public void errorPaths() throws Exception {
		ITHKDeviceManager m = new ITHKDeviceManager(ctx);
		// An unknown sid answers 5, an unknown sub-account user answers 6, and an empty sid in the
		// playback request answers 2.
		assertEquals(5, call(l -> { m.setChangeDevNameListener(l); m.changeDeviceNameForSid("NOSUCHDEV", "x"); }));
		assertEquals(6, call(l -> { m.setAddSubAccountListListener(l); m.addSubAccountForSid("nobody", SID); }));
		ITHKVideoView v = new ITHKVideoView(ctx);
		assertEquals(2, call(l -> { v.setGetPlayBackListListener(l); v.getPlayBackListWithSid(""); }));

		// WAIT re-polls until stopped
		server.setBindWaits(Integer.MAX_VALUE);
		ITHKQRBindManager qr = new ITHKQRBindManager(ctx);
		Codes codes = new Codes();
		qr.setCheckQRBindStatusListener(codes);
		qr.startQRCheckBindStartStatus();
		await(() -> codes.got.size() >= 2);
		Thread.sleep(500); // the poll started by the second WAIT gets its answer
		qr.stopQRCheckBindStartStatus();
		// Twelve simulated seconds pass after the stop without a third code, which shows that
		// stopping also drops any pending re-poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals("[3, 3]", codes.got.toString());

		UserInfoBean.getInstance().setUid("nobody");
		// An unknown uid makes the device list answer 6.
		assertEquals(6, call(l -> { m.setGetDeivceListListener(l); m.getDeviceListPage(0, 10); }));
		UserInfoBean.getInstance().setKey("stale"); // the answer, under the server's key, decrypts to no JSON
		// A key that does not match the server's makes the answer undecodable, and the SDK reports
		// -1.
		assertEquals(-1, call(l -> { m.setGetDeivceListListener(l); m.getDeviceListPage(0, 10); }));

		server.stop();
		server = null;
		ITHKInitSDK init = new ITHKInitSDK(ctx);
		UserInfoBean.getInstance().setKey(null);
		// With the server stopped and no key, initialisation cannot reach the server and reports
		// -1.
		assertEquals(-1, call(l -> {
			init.setITHKInitSDKListener(l);
			init.initSDKWithUsername("example_user", PCODE);
		}));
	}
}
