/*
 * Runs two-way audio. A record thread reads 160-sample microphone frames and Speex-encodes them.
 * It packs ten 20-byte frames behind an 11-byte header and sends the packet through
 * TransferManager. A playback thread waits on AudioPacketQueue, takes packets and writes them to
 * an AudioTrack. When AppConfig.audioFormat is 91, the channel config is stereo, bodies are
 * decoded with AacDecoder and playback is paced against the video renderer's timestamp; otherwise
 * each 20-byte chunk is Speex-decoded. stop clears running, stops both devices, interrupts both
 * threads and releases the queue.
 */
package com.solrinor.mediaAudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.solrinor.camera.MediaActivity;
import com.solrinor.log.LogUtil;
import com.solrinor.mediaAudio.aac.AacDecoder;
import com.solrinor.mediaVideo.MediaVideoRenderer;
import com.solrinor.mediaVideo.PlayClock;
import com.solrinor.net.TransferManager;
import com.solrinor.util.AppConfig;
import com.solrinor.util.PacketHeader;

public class AudioPlayer {

	private String tag = getClass().getSimpleName();

	private AudioRecord recorder;
	private int recordBufferSize = 0;

	private AudioTrack track;
	PlaybackThread playbackThread;
	private int trackBufferSize = 0;

	/**
	 * 160 samples at 8000 Hz is 20 ms per frame, so ten frames make 200 ms of audio per sent
	 * packet.
	 */
	public static int frameSamples = 160;// 每次读取的音频帧数
	public static int framesPerPacket = 10;// 每个数据包中包含的帧个数

	/**
	 * volatile so the value cleared by stop is seen by the loops of both worker threads.
	 */
	private volatile boolean running = true;

	private int sampleRate = 8000;// 采样率
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;// 采样通道
	private int encodingBitrate = AudioFormat.ENCODING_PCM_16BIT;// 编码比特率

	public int getEncodingBitrate() {
		return encodingBitrate;
	}

	public void setEncodingBitrate(int encodingBitrate) {
		this.encodingBitrate = encodingBitrate;
	}

	private AudioPacketQueue packetQueue = null;
	SpeexCodec speexCodec = new SpeexCodec();
	AacDecoder aacDecoder = new AacDecoder();
	/**
	 * Receives the PCM bytes from AacDecoder; only the first len bytes reported by decode are
	 * played.
	 */
	byte pcmBuffer[] = new byte[10240];

	TransferManager communicator = null;

	boolean recordingStarted = false;
	boolean playbackStarted = false;

	RecordThread recordThread = null;

	/**
	 * Binds to whichever queue instance is current at construction; once stop releases it, a new
	 * AudioPlayer gets a new queue.
	 */
	public AudioPlayer(TransferManager c) {
		this.communicator = c;
		packetQueue = AudioPacketQueue.getInstance();
		running = true;
		if(AppConfig.audioFormat==91){
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
	}

	/**
	 * 启动声音播放线程
	 */
	public void startPlayback() {
		LogUtil.info(tag, "Player_audio start！！！");
		// stop clears recordingStarted but not playbackStarted, so a later startPlayback on the
		// same object returns here.
		if (playbackStarted) {
			LogUtil.info(tag, "音频已经开始播放！！！！");
			return;
		}
		playbackStarted = true;
		startTrack();

	}

	/**
	 * 启动录音线程
	 */
	public void startRecording() {
		LogUtil.info(tag, "Player_audio start！！！");
		if (recordingStarted) {
			LogUtil.info(tag, "音频已经开始录制！！！！");
			return;
		}
		recordingStarted = true;
		startRecord();
	}

	private void startTrack() {

		// The track buffer uses the minimum size for these settings in streaming mode, so the
		// playback thread has to keep writing to it.
		trackBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				channelConfig, encodingBitrate);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfig, encodingBitrate, trackBufferSize,
				AudioTrack.MODE_STREAM);

		playbackThread = new PlaybackThread();
		playbackThread.start();

	}

	private void startRecord() {

		recordBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, encodingBitrate);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				channelConfig, encodingBitrate, recordBufferSize);

		recordThread = new RecordThread();
		recordThread.start();

	}

	public void stop() {
		LogUtil.info(tag,
				"Player_audio stop===============================================");
		// running is cleared before the devices stop. When the stopped recorder's reads return
		// nothing, the record loop sees the flag and returns, and the interrupts wake any thread
		// blocked in wait.
		running = false;
		recordingStarted = false;
		if (recorder != null) {
			recorder.stop();
		}

		if (track != null) {
			track.stop();
		}
		if (playbackThread != null) {
			playbackThread.interrupt();
		}
		if (recordThread != null) {
			recordThread.interrupt();
		}

		if (packetQueue != null) {
			packetQueue.release();
		}
	}

	/**
	 * Timestamp of the last AAC packet played, compared with MediaVideoRenderer.currentTimestamp
	 * for sync.
	 */
	private long audioTimeStamp = 0;

	class PlaybackThread extends Thread {

		PlayClock syncClock = PlayClock.getInstance();

		@Override
		public void run() {
			// If play fails, the track is stopped, startTrack builds a new track and a new
			// PlaybackThread, and this thread returns.
			try {
				track.play();
			}catch (Exception e){
                e.printStackTrace();
                track.stop();
                startTrack();
                this.interrupt();
                return;
            }
			try {
				short[] data = null;
				byte[] packet = new byte[20];
				while (running) {
					byte orig[] = null;
					// Waits only while the queue is empty, and leaves the lock before taking and
					// decoding so fillBuffer is not held up by decoding.
					synchronized (packetQueue.getBuffer()) {
						if (!packetQueue.isAvailable()) {
							try {
								packetQueue.getBuffer().wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// While MediaActivity.isPlay is false, packets are left in the queue.
					if (MediaActivity.isPlay) {
						AudioPacket dataBean = packetQueue.takePacket();
						if (dataBean!=null){
							if(AppConfig.audioFormat==91){
								orig = dataBean.getData();// 实际的音频数据
								int len = aacDecoder.decode(orig, orig.length, pcmBuffer);
								if(len>0){
									track.write(pcmBuffer, 0, len);
									track.flush();
									audioTimeStamp = dataBean.getTimeStamp();
									LogUtil.info(tag,"audioTime=="+audioTimeStamp+",videoTime="+MediaVideoRenderer.currentTimestamp);
									long AVGap = audioTimeStamp - MediaVideoRenderer.currentTimestamp;
									long VAGap = MediaVideoRenderer.currentTimestamp - audioTimeStamp;
									// For example, audio at 10600 ms and video at 10000 ms gives
									// AVGap 600, so the thread sleeps 600 ms; any gap above 800 ms
									// sleeps only 800 ms.
									if (AVGap > 500) // ms
									{
										LogUtil.error(tag,"wait audioTime=" +audioTimeStamp+",videoTime="+ MediaVideoRenderer.currentTimestamp);
										if (AVGap > 800) 
											SystemClock.sleep(800);
										else
											SystemClock.sleep(AVGap);
									}
									
									// For example, video at 12000 ms and audio at 11200 ms gives
									// VAGap 800, so up to five queued packets are taken and not
									// played, stopping once one is within 300 ms of the video
									// time.
									if (VAGap > 640) // ms
									{
										// move audio data to time sync audio with video
										try {
											LogUtil.error(tag,"remove audioTime=" +audioTimeStamp+",videoTime="+ MediaVideoRenderer.currentTimestamp+"==============================");
											for (int i = 0; i < 5; i++) {
												LogUtil.error(tag,"i=" +i);
												AudioPacket temp = packetQueue.takePacket();
												long tempTS = temp.getTimeStamp();
												LogUtil.error(tag,"tempTS!");
												if (MediaVideoRenderer.currentTimestamp
														- tempTS < 300 || temp == null) {
													LogUtil.error(tag,"DrawImage.videoTime-tempTS<300||temp==null!");
													break;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									
								}
							}else{
								orig = dataBean.getData();// 实际的音频数据
								// The body is read as consecutive 20-byte encoded frames. A
								// 200-byte body gives ten decodes of up to 160 samples each, and
								// bytes past the last multiple of 20 are skipped.
								int count = orig.length / 20;
								for (int i = count; i > 0; i--) {
									System.arraycopy(orig, (count - i) * 20, packet, 0, packet.length);
									data = speexCodec.decode(packet);// 解码
									if (data != null) {
										track.write(data, 0, data.length);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Releases the track when the loop ends or fails, and nulls the field.
				track.stop();
				track.release();
				track = null;
			}
		}
	}

	private byte[] encode(short[] original) {
		return speexCodec.encode(original);
	}

	class RecordThread extends Thread {
		@Override
		public void run() {
			try {
				// If recording cannot start, the recorder is dropped and the thread ends without
				// sending anything.
				recorder.startRecording();
			} catch(IllegalStateException e){ 
            	e.printStackTrace();
                recorder = null;
                this.interrupt();
                return;
            }
			try {

				short[] bsBuffer = new short[frameSamples];
				// 200 bytes, which holds ten 20-byte encoded frames.
				byte data[] = new byte[20 * framesPerPacket];

				// 音频数据包的类型标记
				packetBuffer[0] = 90;
				while (running) {
					if (transmitting) {
						// i advances only when a frame encodes to exactly 20 bytes, so short reads
						// and other sizes are retried until 10 frames fill the packet; once stop()
						// has stopped the recorder, reads give nothing and the thread ends.
						for (int i = 0; i < framesPerPacket;) {
							int line = recorder.read(bsBuffer, 0, frameSamples);
							if (line <= 0) {
								if (!running) {
									return;
								}
								continue;
							}
							short[] original = new short[line];
							System.arraycopy(bsBuffer, 0, original, 0, line);
							byte[] temp = encode(original);
							if (temp != null && temp.length == 20) {
								System.arraycopy(temp, 0, data, 20 * i,
										temp.length);
								i++;
							}
						}
						sendPacket(data);
					} else {
						// While transmitting is false the thread parks here. Whoever sets
						// transmitting must notify recordLock to resume it, and the interrupt from
						// stop also wakes it.
						synchronized (recordLock) {
							try {
								recordLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Stops and releases the microphone on every exit from the loop.
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		}

		private void sendPacket(byte[] data) {
			// 包头：类型(1字节)、长度(2字节)、序列号(4字节)、时间戳(4字节)
			PacketHeader.writeShort(packetBuffer, data.length, 1);
            PacketHeader.writeInt(packetBuffer, 0L, 3);
            PacketHeader.writeInt(packetBuffer, 0L, 7);
			System.arraycopy(data, 0, packetBuffer, HEADER_SIZE, data.length);
			try {
				// A new array of header plus body (11 + 200 = 211 bytes) is sent each time, so the
				// 1500-byte scratch buffer can be overwritten by the next packet.
				byte temp[] = new byte[HEADER_SIZE + data.length];
				System.arraycopy(packetBuffer, 0, temp, 0, temp.length);
				communicator.send(temp);
			} catch (Exception e1) {
				LogUtil.error(tag, "出现错误！！！！");
				e1.printStackTrace();
			}
		}
	}

	public static boolean transmitting = false;
	public static Object recordLock = new Object();

	public static final int MAX_PACKET_SIZE = 1500;
	/**
	 * Shared header scratch buffer; byte 0 is set once when the record thread starts and is not
	 * rewritten per packet.
	 */
	private byte packetBuffer[] = new byte[MAX_PACKET_SIZE];
	public static final int HEADER_SIZE = 11;

}
