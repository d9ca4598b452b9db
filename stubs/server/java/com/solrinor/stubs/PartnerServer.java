/*
 * Plain stand-in of the cloud partner (business) server, which can't be had. It serves the HTTP API of
 * net/PartnerApi (with partnerConnectDev.do, the live and playback lookup) on 127.0.0.1 with
 * com.sun.net.httpserver, encrypting with the project's own CryptoHelper. Its data (server key, users as
 * "uid_pcode", devices, sub-accounts, alarms, playback day lists, connection answers) comes from
 * stubs/partner-data.json and lives in memory, so the changes requests ask for show in later answers.
 * Tokens are not checked. Compiled with the tests only, never into the SDK.
 */
package com.solrinor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.solrinor.net.CryptoHelper;
import com.solrinor.net.RandomKeyGen;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerServer {
	public static final String DEFAULT_DATA = "stubs/partner-data.json";
	public static final String SECURITY = "partnerSecurity.do";

	/**
	 * Per path: the parameters it needs (ERRORCODE when one is missing or empty), the statuses besides OK
	 * that its caller tells apart (any other answer becomes ERROR), and for the device settings which
	 * parameter is written to which device field.
	 */
	private static final String[][] API = {
		{"partnerInit.do", "uid pcode", "ERRORCODE", ""},
		{"partnerDevList.do", "uid pcode page size", "ERRORCODE NOUSR ERROR", ""},
		{"partnerGetAlarm.do", "uid page size pcode", "ERRORCODE ERROR NOUSR", ""},
		{"partnerDeleteAlarm.do", "uid sid id type pcode", "ERRORCODE ERROR NODEV NOPOWER", ""},
		{"partnerCommitApn.do", "uid pcode action client", "ERROR NOUSR ERRORCODE", ""},
		{"partnerPlayBack.do", "sid umac pcode", "ERRORCODE ERROR OFFLINE NOSDCARD NOLIST", ""},
		{"partnerBindUserList.do", "uid sid page size pcode", "ERRORCODE ERROR", ""},
		{"partnerAddUser.do", "uid sid pcode", "ERRORCODE ERROR NOUSER OUTMAX REPEAT", ""},
		{"partnerDeleteBindUser.do", "uid sid pcode", "ERRORCODE ERROR", ""},
		{"partnerDeleteDev.do", "uid sid pcode", "ERRORCODE ERROR NODEV", ""},
		{"partnerCheckBind.do", "uid sign pcode", "WAIT BINDED ERRORCODE ERROR NONSUPPORT", ""},
		{"partnerCheckBindVoice.do", "uid code pcode", "WAIT BINDED ERRORCODE ERROR NONSUPPORT", ""},
		{"partnerConnectDev.do", "sid umac pcode", "ERRORCODE ERROR NODEV", ""},
		{"partnerDownAlarmVideo.do", "sid umac pcode alarmid", "ERRORCODE ERROR NODEV NOREL", ""},
		{"partnerDevName.do", "sid name pcode", "ERRORCODE ERROR NODEV", "name=name"},
		{"partnerDevRemark.do", "sid remark pcode", "ERRORCODE ERROR NODEV", "remark=remark"},
		{"partnerSetLed.do", "sid status pcode", "ERRORCODE ERROR OFFLINE", "status=ledStatus"},
		{"partnerSetVoice.do", "sid status pcode", "ERRORCODE ERROR OFFLINE", "status=soundLeadStatus"},
		{"partnerSetAlarm.do", "sid status pcode", "ERRORCODE ERROR OFFLINE", "status=alarmStatus"},
		{"partnerSetAlarmSound.do", "sid soundStatus pcode", "ERRORCODE ERROR OFFLINE", "soundStatus=alarmSoundStatus"},
		{"partnerSetAlarmTime.do", "sid start end pcode", "ERRORCODE ERROR OFFLINE", "start=alarmStartTime end=alarmEndTime"},
		{"partnerSetOffLine.do", "sid status quality pcode", "ERRORCODE ERROR OFFLINE NOSDCARD",
				"status=offlineModelStatus quality=definition"},
		{"partnerSetLocalStore.do", "sid status pcode", "ERRORCODE ERROR OFFLINE", "status=storeStatus"},
		{"partnerSetLocalStoreQuality.do", "sid quality pcode", "ERRORCODE ERROR OFFLINE", "quality=definition"},
	};

	private final HttpServer http;
	private final CryptoHelper crypto = new CryptoHelper();
	private final String serverKey;
	private final JSONObject data, users, devices;
	private final JSONArray alarms;
	private final Map<String, Integer> bindPolls = new HashMap<String, Integer>();
	private int bindWaits = 1;
	private int devicePort, punchPort, probe1Tcp, probe1Udp, probe2Tcp, probe2Udp;

	/** A server on 127.0.0.1:port (0 = any free port) with the data of stubs/partner-data.json. */
	public PartnerServer(int port) throws IOException {
		this(port, new File(DEFAULT_DATA));
	}

	public PartnerServer(int port, File dataFile) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8),
				Feature.OrderedField);
		serverKey = data.getString("serverKey");
		users = data.getJSONObject("users");
		devices = data.getJSONObject("devices");
		alarms = data.getJSONArray("alarms");
		JSONObject ports = data.getJSONObject("ports");
		devicePort = ports.getIntValue("device");
		punchPort = ports.getIntValue("punch");
		setProbePorts(ports.getIntValue("firstProbeTcp"), ports.getIntValue("firstProbeUdp"),
				ports.getIntValue("secondProbeTcp"), ports.getIntValue("secondProbeUdp"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
	}

	public void start() { http.start(); }

	public void stop() { http.stop(0); }

	public int getPort() { return http.getAddress().getPort(); }

	public String getServerKey() { return serverKey; }

	/** Port of the device/relay stand-in named in connection answers. */
	public synchronized void setDevicePort(int port) { devicePort = port; }

	public synchronized void setPunchPort(int port) { punchPort = port; }

	public synchronized void setProbePorts(int firstTcp, int firstUdp, int secondTcp, int secondUdp) {
		probe1Tcp = firstTcp;
		probe1Udp = firstUdp;
		probe2Tcp = secondTcp;
		probe2Udp = secondUdp;
	}

	/** How many bind polls of one sign/code are answered WAIT before OK. */
	public synchronized void setBindWaits(int n) { bindWaits = n; }

	/** Sets a field of a device: a connection field (dowhat, devConholeser, ...) or a device-list field. */
	public synchronized void setDeviceField(String sid, String key, Object value) {
		JSONObject dev = devices.getJSONObject(sid), connect = dev.getJSONObject("connect");
		(connect.containsKey(key) || servers(new JSONObject(), true).containsKey(key) ? connect : dev.getJSONObject("info"))
				.put(key, value);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		path = path.substring(path.lastIndexOf('/') + 1);
		String query = ex.getRequestURI().getRawQuery();
		String body;
		try {
			body = reply(path, query != null && query.startsWith("data=") ? query.substring(5) : "");
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body for one request: "" for an unknown path, else the encrypted answer envelope. */
	synchronized String reply(String path, String query) {
		if (path.equals(SECURITY)) {
			Map<String, String> p = query.length() < 8 ? new HashMap<String, String>()
					: params(crypto.decrypt(query.substring(8), query.substring(0, 8)));
			JSONObject out = new JSONObject(true);
			out.put("status", missing("id pcode", p) ? "ERRORCODE" : "OK");
			if (out.getString("status").equals("OK")) {
				out.put("serverBean", new JSONObject().fluentPut("keyValue", serverKey));
			}
			String k8 = RandomKeyGen.randomString(8);
			return k8 + crypto.encrypt(out.toJSONString(), k8);
		}
		String[] api = null;
		for (String[] a : API) {
			if (a[0].equals(path)) api = a;
		}
		if (api == null) return "";
		Map<String, String> p = query.length() < 4 ? new HashMap<String, String>()
				: params(crypto.decrypt(query.substring(4), serverKey + query.substring(0, 4)));
		JSONObject out = new JSONObject(true);
		String status = missing(api[1], p) ? "ERRORCODE" : answer(api, p, out);
		if (!status.equals("OK") && !accepts(api, status)) {
			out.put("errorMsg", status);
			status = "ERROR";
		}
		out.put("status", status);
		if (status.equals("ERROR")) out.putIfAbsent("errorMsg", status);
		String r4 = RandomKeyGen.randomString(4);
		return r4 + crypto.encrypt(out.toJSONString(), serverKey + r4);
	}

	/** "k:v&k:v": split on '&', then on the first ':', keys trimmed. */
	private static Map<String, String> params(String plain) {
		Map<String, String> p = new HashMap<String, String>();
		for (String item : plain.split("&")) {
			int i = item.indexOf(':');
			if (i > 0) p.put(item.substring(0, i).trim(), item.substring(i + 1));
		}
		return p;
	}

	/** Whether the caller of this path tells this status word apart. */
	private static boolean accepts(String[] api, String status) {
		return (" " + api[2] + " ").contains(" " + status + " ");
	}

	private static boolean missing(String names, Map<String, String> p) {
		for (String n : names.split(" ")) {
			if (p.get(n) == null || p.get(n).isEmpty()) return true;
		}
		return false;
	}

	/** Does the work of one request: fills out and returns the status word. */
	private String answer(String[] api, Map<String, String> p, JSONObject out) {
		String path = api[0], uid = p.get("uid"), sid = p.get("sid");
		JSONObject user = uid == null ? null : users.getJSONObject(uid);
		JSONObject dev = sid == null ? null : devices.getJSONObject(sid);
		JSONObject info = dev == null ? null : dev.getJSONObject("info");
		switch (path) {
		case "partnerInit.do": // registers the user
			if (user == null) users.put(uid, new JSONObject(true));
			return "OK";
		case "partnerDevList.do": {
			if (user == null) return "NOUSR";
			JSONArray list = new JSONArray();
			for (String s : devicesOf(uid)) list.add(devInfo(s, uid));
			out.put("result", page(list, p));
			out.put("serverBean", servers(new JSONObject(true), false));
			return "OK";
		}
		case "partnerGetAlarm.do": {
			if (user == null) return "NOUSR";
			List<String> mine = devicesOf(uid);
			JSONArray list = new JSONArray();
			for (Object o : alarms) {
				JSONObject a = (JSONObject) o;
				if (mine.contains(a.getString("sid"))) {
					list.add(new JSONObject(true).fluentPutAll(a).fluentPut("devInfo", devInfo(a.getString("sid"), uid)));
				}
			}
			out.put("alarmList", page(list, p));
			return "OK";
		}
		case "partnerDeleteAlarm.do":
			if (user == null) return "NOUSR";
			if (dev == null) return "NODEV";
			return alarms.removeIf(o -> sid.equals(((JSONObject) o).getString("sid"))
					&& p.get("id").equals(((JSONObject) o).getString("alarmID"))) ? "OK" : "ERROR";
		case "partnerCommitApn.do":
			if (user == null) return "NOUSR";
			if (p.get("action").equals("out")) {
				user.remove("apn");
			} else if (p.get("action").equals("in") && !missing("pid", p)) {
				user.put("apn", p.get("pid"));
			} else {
				return "ERRORCODE";
			}
			return "OK";
		case "partnerCheckBind.do":
		case "partnerCheckBindVoice.do": {
			if (user == null) return "NOUSR";
			String code = p.containsKey("sign") ? p.get("sign") : p.get("code");
			int polls = bindPolls.merge(code, 1, Integer::sum);
			return polls <= bindWaits ? "WAIT" : "OK";
		}
		}
		if (dev == null) return "NODEV";
		boolean online = "1".equals(info.getString("status"));
		boolean sdcard = !"0".equals(info.getString("sdcardStatus"));
		switch (path) {
		case "partnerBindUserList.do": {
			if (user == null) return "NOUSR";
			JSONArray list = new JSONArray();
			String suffix = "_" + p.get("pcode");
			for (Object o : dev.getJSONArray("users")) {
				JSONObject u = (JSONObject) o;
				String id = u.getString("uid");
				list.add(new JSONObject(true).fluentPut("uid", id.endsWith(suffix)
						? id.substring(0, id.length() - suffix.length()) : id).fluentPut("isAdmin", u.get("isAdmin")));
			}
			out.put("userList", page(list, p));
			return "OK";
		}
		case "partnerAddUser.do":
			if (user == null) return "NOUSER";
			if (bound(dev, uid) != null) return "REPEAT";
			if (dev.getJSONArray("users").size() >= data.getIntValue("maxUsers")) return "OUTMAX";
			dev.getJSONArray("users").add(new JSONObject(true).fluentPut("uid", uid).fluentPut("isAdmin", 0));
			return "OK";
		case "partnerDeleteBindUser.do":
		case "partnerDeleteDev.do":
			if (user == null) return "NOUSR";
			return dev.getJSONArray("users").remove(bound(dev, uid)) ? "OK" : "NODEV";
		case "partnerPlayBack.do": {
			String days = dev.getString("playback");
			if (!online) return "OFFLINE";
			if (!sdcard) return "NOSDCARD";
			if (days == null || days.isEmpty()) return "NOLIST";
			out.put("playBack", new JSONObject().fluentPut("videoDaylist", days));
			return "OK";
		}
		case "partnerDownAlarmVideo.do":
			if (!online) {
				out.put("errorMsg", "NOT-ONLINE");
				return "ERROR";
			}
			if (!sdcard) {
				out.put("errorMsg", "NO-SDCARD");
				return "ERROR";
			}
			if (!alarms.stream().anyMatch(o -> p.get("alarmid").equals(((JSONObject) o).getString("alarmID")))) {
				out.put("errorMsg", "NOVIDEO");
				return "ERROR";
			}
			try (java.net.Socket probe = new java.net.Socket()) { // the device must answer the server
				probe.connect(new InetSocketAddress("127.0.0.1", devicePort), 1000);
			} catch (IOException e) {
				out.put("errorMsg", "TIME-OUT");
				return "ERROR";
			}
			// falls through: same server answer as a live connection
		case "partnerConnectDev.do": {
			JSONObject sb = servers(new JSONObject(true), true).fluentPutAll(dev.getJSONObject("connect"));
			if (!online) sb.put("dowhat", 1);
			out.put("serverBean", sb);
			return "OK";
		}
		}
		// the device settings: write each parameter to its field
		if (accepts(api, "OFFLINE") && !online) return "OFFLINE";
		if (accepts(api, "NOSDCARD") && !sdcard) return "NOSDCARD";
		for (String set : api[3].split(" ")) {
			String[] kv = set.split("=");
			info.put(kv[1], p.get(kv[0]));
		}
		return "OK";
	}

	/** Addresses of the stand-ins: NAT probe servers, and with connection also device, relay, punch. */
	private JSONObject servers(JSONObject sb, boolean connection) {
		sb.put("firstDetectionIP", "127.0.0.1");
		sb.put("firstDetectionPortTcp", probe1Tcp);
		sb.put("firstDetectionPortUdp", probe1Udp);
		sb.put("secondDetectionIP", "127.0.0.1");
		sb.put("secondDetectionPortTcp", probe2Tcp);
		sb.put("secondDetectionPortUdp", probe2Udp);
		if (connection) {
			for (String k : "devInner devOuter tranIP defTranIP linkIP penetrateIP".split(" ")) sb.put(k, "127.0.0.1");
			for (String k : "devPortTcp devPortUdp tranPortTcp tranPortUdp defTranPortTcp defTranPortUdp linkPort"
					.split(" ")) {
				sb.put(k, devicePort);
			}
			sb.put("penetratePort", punchPort);
		}
		return sb;
	}

	/** The sids bound to a user, in data order. */
	private List<String> devicesOf(String uid) {
		List<String> sids = new ArrayList<String>();
		for (String sid : devices.keySet()) {
			if (bound(devices.getJSONObject(sid), uid) != null) sids.add(sid);
		}
		return sids;
	}

	private static JSONObject bound(JSONObject dev, String uid) {
		for (Object o : dev.getJSONArray("users")) {
			if (uid.equals(((JSONObject) o).getString("uid"))) return (JSONObject) o;
		}
		return null;
	}

	/** A device as the lists show it: its fields, sid, devName, and init = the user's admin flag. */
	private JSONObject devInfo(String sid, String uid) {
		JSONObject dev = devices.getJSONObject(sid);
		JSONObject u = bound(dev, uid);
		return new JSONObject(true).fluentPutAll(dev.getJSONObject("info")).fluentPut("sid", sid)
				.fluentPut("devName", dev.getJSONObject("info").getString("name"))
				.fluentPut("init", u == null ? "0" : u.getString("isAdmin"));
	}

	/** Page "page" (from 0) of "size" items. */
	private static JSONArray page(JSONArray all, Map<String, String> p) {
		int page = Integer.parseInt(p.get("page")), size = Integer.parseInt(p.get("size"));
		JSONArray part = new JSONArray();
		for (int i = page * size; i < all.size() && i < (page + 1) * size; i++) part.add(all.get(i));
		return part;
	}
}
