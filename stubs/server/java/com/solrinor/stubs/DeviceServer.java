/*
 * Plain stand-in of the camera and of its relay, which can't be had. A TCP server
 * on 127.0.0.1 speaking the device stream protocol of net/TransferManager: it answers "connect" with the
 * SPS/PPS, size, frame gap and bit rate of an H.264 test pattern, streams it as type-70 fragments (key
 * frame first, real time, looped for live, playbackGap seconds for playback) with type-90 audio (Speex
 * made at run time from raw PCM with the project's SpeexCodec for live, AAC ADTS frames for playback),
 * obeys the control commands, counts the talk packets it gets and serves "down-alarmvideo" as type-110
 * chunks of an MP4 file. Its media are made at build time by stubs/make-media.sh into target/media.
 * Compiled with the tests only, never into the SDK.
 */
package com.solrinor.stubs;

import com.solrinor.mediaAudio.SpeexCodec;
import com.solrinor.net.CryptoHelper;
import com.solrinor.net.RandomKeyGen;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DeviceServer {
	public static final String DEFAULT_MEDIA = "target/media";
	public static final int WIDTH = 320, HEIGHT = 240, TIME_GAP = 100; // the clip of make-media.sh, 10 fps
	static final int MAX_BODY = 1400, SPEEX_FRAMES = 10, SPEEX_BYTES = 20, AAC_MS = 128; // 1024 samples at 8 kHz

	private final ServerSocket server;
	private final String serverKey;
	private final CryptoHelper crypto = new CryptoHelper();
	private final byte[] sps, pps, alarmVideo;
	private final List<byte[]> frames = new ArrayList<byte[]>(); // access units, Annex-B with start codes
	private final List<Boolean> keys = new ArrayList<Boolean>();
	private final List<byte[]> aacFrames = new ArrayList<byte[]>();
	private byte[] speex = new byte[0]; // 20-byte Speex frames, 20 ms each
	private final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private volatile int talkPackets, bitRate = 1200000, playbackSeconds = 60;
	private volatile boolean running;

	public DeviceServer(int port, String serverKey) throws IOException {
		this(port, serverKey, new File(DEFAULT_MEDIA));
	}

	/** A server on 127.0.0.1:port (0 = any), with the media of make-media.sh in mediaDir; the key is the partner server's. */
	public DeviceServer(int port, String serverKey, File mediaDir) throws IOException {
		this.serverKey = serverKey;
		byte[] sp = null, pp = null;
		ByteArrayOutputStream au = null;
		for (byte[] nal : splitNals(Files.readAllBytes(new File(mediaDir, "video.h264").toPath()))) {
			int type = nal[0] & 0x1f;
			if (type == 7 && sp == null) sp = nal;
			else if (type == 8 && pp == null) pp = nal;
			else if (type == 1 || type == 5) {
				if (au == null || (nal[1] & 0x80) != 0) { // first_mb_in_slice == 0: a new picture
					if (au != null) frames.add(au.toByteArray());
					au = new ByteArrayOutputStream();
					keys.add(type == 5);
				}
				au.write(new byte[] {0, 0, 0, 1});
				au.write(nal);
			}
		}
		if (au != null) frames.add(au.toByteArray());
		if (sp == null || pp == null || frames.isEmpty() || !keys.get(0)) throw new IOException("bad video.h264");
		sps = sp;
		pps = pp;
		byte[] aac = Files.readAllBytes(new File(mediaDir, "audio.aac").toPath());
		for (int i = 0; i + 7 <= aac.length; ) { // ADTS: 0xFFF sync, 13-bit frame length at bit 30
			int len = ((aac[i + 3] & 3) << 11) | ((aac[i + 4] & 0xff) << 3) | ((aac[i + 5] & 0xff) >> 5);
			if ((aac[i] & 0xff) != 0xff || (aac[i + 1] & 0xf0) != 0xf0 || len < 7 || i + len > aac.length) break;
			aacFrames.add(java.util.Arrays.copyOfRange(aac, i, i + len));
			i += len;
		}
		alarmVideo = Files.readAllBytes(new File(mediaDir, "alarm.mp4").toPath());
		try { // encoded once here: the native codec has one encoder per process, shared with the client
			ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(new File(mediaDir, "audio.pcm").toPath()))
					.order(ByteOrder.LITTLE_ENDIAN);
			SpeexCodec codec = new SpeexCodec();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			short[] frame = new short[160];
			while (pcm.remaining() >= 320) {
				pcm.asShortBuffer().get(frame);
				pcm.position(pcm.position() + 320);
				byte[] enc = codec.encode(frame);
				if (enc != null && enc.length == SPEEX_BYTES) out.write(enc);
			}
			speex = out.toByteArray();
		} catch (Throwable e) {
			System.err.println("DeviceServer: no Speex audio: " + e);
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public void start() {
		running = true;
		Thread t = new Thread("DeviceServer-accept") {
			public void run() {
				while (running) {
					try {
						new Session(server.accept()).start();
					} catch (IOException e) {
						if (running) e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Runs a device session on a connection the camera opened itself (after hole punching). */
	public void serve(Socket socket) {
		new Session(socket).start();
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessionList()) s.end();
	}

	public int getPort() { return server.getLocalPort(); }

	/** The "cmd" of every control message received, in order (keep-alives included). */
	public List<String> getCommands() { synchronized (commands) { return new ArrayList<String>(commands); } }

	/** Every type-50 message received, as JSON text. */
	public List<String> getMessages() { synchronized (messages) { return new ArrayList<String>(messages); } }

	/** Type-90 packets received from clients (push-to-talk). */
	public int getTalkPackets() { return talkPackets; }

	public int getBitRate() { return bitRate; }

	/** Whether a client connection is open. */
	public boolean isSessionOpen() { return !sessions.isEmpty(); }

	/** Clip position (ms) of the last video frame sent by the newest session, -1 when none was sent. */
	public long getPositionMs() {
		List<Session> all = sessionList();
		return all.isEmpty() ? -1 : all.get(all.size() - 1).lastSentMs;
	}

	/** Length of a playback clip (playbackGap), default 60 s (the video loops). */
	public void setPlaybackSeconds(int seconds) { playbackSeconds = seconds; }

	/** The device ends every session: control close, then the socket is closed. */
	public void closeSessions() {
		for (Session s : sessionList()) {
			try {
				s.sendJson(new JSONObject().put("type", "control").put("cmd", "close"));
			} catch (org.json.JSONException e) {
			}
			s.end();
		}
	}

	private List<Session> sessionList() { synchronized (sessions) { return new ArrayList<Session>(sessions); } }

	/** NAL units of an Annex-B stream, without start codes. */
	static List<byte[]> splitNals(byte[] d) {
		List<byte[]> nals = new ArrayList<byte[]>();
		int start = -1;
		for (int i = 0; i + 3 <= d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				if (start >= 0) nals.add(trimZeros(d, start, i));
				start = i + 3;
				i += 2;
			}
		}
		if (start >= 0 && start < d.length) nals.add(trimZeros(d, start, d.length));
		return nals;
	}

	private static byte[] trimZeros(byte[] d, int from, int to) {
		while (to > from && d[to - 1] == 0) to--; // the leading 0 of a 4-byte start code
		return java.util.Arrays.copyOfRange(d, from, to);
	}

	/** "yyyyMMdd-HH", "yyyyMMdd-HHmmss" or (alarm) "yyyyMMdd-HH-mm-ss": its digits padded to 14; alarms start 30 s earlier. */
	static String initTime(String requestDate, boolean alarm) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		String digits = requestDate == null ? "" : requestDate.replaceAll("[^0-9]", "");
		try {
			Date d = f.parse((digits + "00000000000000").substring(0, 14));
			return f.format(new Date(d.getTime() - (alarm ? 30000 : 0)));
		} catch (Exception e) {
			return f.format(new Date());
		}
	}

	/** One client connection: a reader (this thread) and, once started, a streaming thread. */
	private class Session extends Thread {
		private final Socket socket;
		private OutputStream out;
		private volatile boolean open = true, audioOn, paused, streaming;
		private boolean playback, ended;
		private int frameNo, audioNo, frameIndex = 1, dataIndex;
		private volatile long lastSend;
		private long clockBase, clockStart; // clip ms = clockBase + (now - clockStart) while playing
		volatile long lastSentMs = -1;

		Session(Socket socket) {
			super("DeviceServer-session");
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			sessions.add(this);
			try {
				socket.setTcpNoDelay(true);
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[10];
				while (open) {
					int type = in.readUnsignedByte();
					int n = type == 50 ? 7 : type == 90 || type == 91 ? 10 : -1;
					if (n < 0) throw new IOException("unknown packet type " + type);
					in.readFully(head, 0, n);
					int len = (head[0] & 0xff) | (head[1] & 0xff) << 8;
					byte[] body = new byte[len];
					in.readFully(body);
					if (type != 50) {
						talkPackets++;
						continue;
					}
					String json = crypto.decrypt(new String(body, "UTF-8"), serverKey + new String(head, 2, 4, "ISO-8859-1"));
					if (!json.isEmpty()) handle(new JSONObject(json));
				}
			} catch (Exception e) {
				if (open) System.err.println("DeviceServer session ended: " + e);
			} finally {
				end();
			}
		}

		void end() {
			open = false;
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
			synchronized (this) {
				notifyAll();
			}
		}

		private void handle(JSONObject m) throws Exception {
			messages.add(m.toString());
			String type = m.optString("type");
			if (type.equals("connect")) {
				String vp = m.optString("video-playback", "0");
				playback = vp.equals("1") || vp.equals("2");
				JSONObject r = new JSONObject();
				r.put("type", "connect");
				r.put("sps", Base64.getEncoder().encodeToString(sps));
				r.put("pps", Base64.getEncoder().encodeToString(pps));
				r.put("width", WIDTH).put("height", HEIGHT).put("timeGap", TIME_GAP);
				r.put("video-playback", playback ? 1 : 0);
				r.put("playbackGap", playback ? playbackSeconds : 0);
				r.put("playback-initTime", initTime(m.optString("request-date"), vp.equals("2")));
				r.put("bitRate", bitRate);
				sendJson(r);
			} else if (type.equals("startup")) {
				startStreaming();
			} else if (type.equals("down-alarmvideo")) {
				sendFile(m.optString("sid"));
			} else if (type.equals("control")) {
				String cmd = m.optString("cmd");
				commands.add(cmd);
				synchronized (this) {
					if (cmd.equals("running")) audioOn = true;
					else if (cmd.equals("pause")) audioOn = false;
					else if (cmd.equals("playback-pause") && !paused) {
						clockBase = clipMs();
						paused = true;
					} else if (cmd.equals("playback-play") && paused) {
						clockStart = System.currentTimeMillis();
						paused = false;
					} else if (cmd.equals("jump")) {
						seek(Integer.parseInt(m.optString("point", "0").trim()));
					} else if (cmd.equals("resetBitRate")) {
						bitRate = Integer.parseInt(m.optString("bitRate").trim());
						sendJson(new JSONObject().put("type", "control").put("cmd", "deviceState").put("bitRate", bitRate));
					} else if (cmd.equals("close")) {
						end();
					}
					notifyAll();
				}
			}
		}

		private long clipMs() {
			return paused ? clockBase : clockBase + System.currentTimeMillis() - clockStart;
		}

		/** Continues from the first key frame at or after point seconds. */
		private void seek(int point) {
			int n = Math.max(0, point) * 1000 / TIME_GAP;
			while (n < clipFrames() && !keys.get(n % frames.size())) n++;
			frameNo = n;
			clockBase = (long) n * TIME_GAP;
			clockStart = System.currentTimeMillis();
			audioNo = (int) ((clockBase + audioMs() - 1) / audioMs());
		}

		private int audioMs() {
			return playback ? AAC_MS : SPEEX_FRAMES * 20;
		}

		private int clipFrames() {
			return playback ? playbackSeconds * 1000 / TIME_GAP : Integer.MAX_VALUE;
		}

		private synchronized void startStreaming() {
			if (streaming) return;
			streaming = true;
			clockStart = System.currentTimeMillis();
			Thread t = new Thread("DeviceServer-stream") {
				public void run() {
					try {
						stream();
					} catch (Exception e) {
						if (open) System.err.println("DeviceServer stream ended: " + e);
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		/** Sends every frame and audio packet whose clip time has come; a heartbeat when idle. */
		private void stream() throws Exception {
			int audioMs = audioMs();
			while (open) {
				synchronized (this) {
					long now = clipMs();
					while (!ended && (long) frameNo * TIME_GAP <= now) {
						if (frameNo >= clipFrames()) {
							ended = true; // the end of a playback clip: nothing more is sent
							break;
						}
						sendFrame(frameNo++);
					}
					while (!ended && (long) audioNo * audioMs <= now) {
						if (audioOn) sendAudio(audioNo, audioMs);
						audioNo++;
					}
					if (ended || paused) {
						if (System.currentTimeMillis() - lastSend > 3000) sendJson(new JSONObject().put("type", "heartbeat"));
						wait(500);
					} else {
						wait(10);
					}
				}
			}
		}

		private void sendFrame(int n) throws IOException {
			byte[] au = frames.get(n % frames.size());
			boolean key = keys.get(n % frames.size());
			int count = (au.length + MAX_BODY - 1) / MAX_BODY;
			int ts = n * TIME_GAP;
			for (int sub = 0; sub < count; sub++) {
				int len = Math.min(MAX_BODY, au.length - sub * MAX_BODY);
				ByteBuffer b = ByteBuffer.allocate(25 + len).order(ByteOrder.LITTLE_ENDIAN);
				// flag: bit 0 set for a non-key frame; bits 2..7 and byte 4 are the legacy layout's count and sub index
				b.put((byte) 70).putShort((short) len).put((byte) ((key ? 0 : 1) | (count < 64 ? count << 2 : 0)))
						.put((byte) sub).putInt(frameIndex).putInt(dataIndex++).putInt(ts)
						.putShort((short) count).putShort((short) sub).putInt(0).put(au, sub * MAX_BODY, len);
				send(b.array());
			}
			frameIndex++;
			lastSentMs = ts;
		}

		private void sendAudio(int k, int audioMs) throws IOException {
			byte[] data;
			if (playback) {
				if (aacFrames.isEmpty()) return;
				data = aacFrames.get(k % aacFrames.size());
			} else {
				int size = SPEEX_FRAMES * SPEEX_BYTES, packets = speex.length / size;
				if (packets == 0) return;
				data = java.util.Arrays.copyOfRange(speex, (k % packets) * size, (k % packets + 1) * size);
			}
			ByteBuffer b = ByteBuffer.allocate(11 + data.length).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 90).putShort((short) data.length).putInt(k).putInt(k * audioMs).put(data);
			send(b.array());
		}

		/** File info, then type-110 chunks of the alarm video, the last with end flag 1; then the session ends. */
		private void sendFile(String sid) throws Exception {
			sendJson(new JSONObject().put("type", "fileinfo").put("sid", sid).put("file-length", alarmVideo.length));
			int count = (alarmVideo.length + MAX_BODY - 1) / MAX_BODY;
			for (int i = 0; i < count && open; i++) {
				int len = Math.min(MAX_BODY, alarmVideo.length - i * MAX_BODY);
				ByteBuffer b = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
				b.put((byte) 110).putShort((short) len).putInt(i).put((byte) (i == count - 1 ? 1 : 0))
						.put(alarmVideo, i * MAX_BODY, len);
				send(b.array());
				Thread.sleep(20); // the device uploads at its own pace
			}
			end();
		}

		void sendJson(JSONObject m) {
			try {
				String k4 = RandomKeyGen.randomString(4);
				byte[] c = crypto.encrypt(m.toString(), serverKey + k4).getBytes("UTF-8");
				ByteBuffer b = ByteBuffer.allocate(8 + c.length).order(ByteOrder.LITTLE_ENDIAN);
				b.put((byte) 50).putShort((short) c.length).put(k4.getBytes("ISO-8859-1")).put((byte) 0).put(c);
				send(b.array());
			} catch (IOException e) {
				end();
			}
		}

		private void send(byte[] packet) throws IOException {
			synchronized (socket) {
				if (out == null) throw new IOException("not connected");
				out.write(packet);
				lastSend = System.currentTimeMillis();
			}
		}
	}
}
