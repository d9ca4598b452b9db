/*
 * Groups parsed VideoPackets into VideoFrames ordered by frame index and releases complete frames
 * in order to the decoder thread. addPacket puts each packet into an existing frame or a new one.
 * When a key-frame packet arrives while the queue is too long, it resets the queue, and it
 * notifies waiters on the lock that getBuffer() returns. isAvailable and nextFrame look only at
 * the head frame and skip ahead to an I-frame when the head is incomplete or a P-frame follows a
 * gap. getInstance() shares one instance until stop() clears it.
 */
package com.solrinor.mediaVideo;

import com.solrinor.camera.MediaActivity;
import com.solrinor.log.LogUtil;
import com.solrinor.util.NetworkUtil;
import com.solrinor.util.PacketParser;

import java.util.ArrayList;
import java.util.List;

public class FrameQueue implements FrameSource {

	private String tag = getClass().getSimpleName();
	private final int maxLength = 3;
	private final int startIndex = 0;

	/**
	 * Set when the queue runs empty on a network type above NET_2_75G; while it is set,
	 * isAvailable reports false until addPacket stores a packet.
	 */
	private boolean needBuffering = false;
	List<VideoFrame> frames = new ArrayList<VideoFrame>();

	private static FrameQueue instance;

	PacketParser helper = null;

	@Override
	public Object getBuffer() {
		return lock;
	}

	private final Object lock = new Object();
	PlayClock playClock = PlayClock.getInstance();
	private boolean running = true;

	private int lastFrameIndex = 0;
	public static int currentFrameIndex = 0;

	public void stop() {
		running = false;
		// Clearing the singleton makes the next getInstance() build a fresh queue; a late stop of
		// an older queue leaves the queue of a newer session alone.
		if (instance == this) {
			instance = null;
		}
	}

	private FrameQueue() {
		helper = new PacketParser();
	}

	public static FrameQueue getInstance() {
		if (instance == null) {
			instance = new FrameQueue();
		}
		return instance;
	}

	/**
	 * Reads the head with frames.get(0), so the queue must not be empty; DecoderThread checks
	 * isAvailable under the lock before calling. An incomplete head gives null.
	 */
	public VideoFrame nextFrame(boolean bRemove) {
		VideoFrame frame0 = frames.get(startIndex);
		if (frame0.isComplete()) {
			if (bRemove) {
				int frameIndex = frame0.getFrameIndex();
				// The index is compared with the last one released. The next index passes, and an
				// older one is logged but still released. After a gap only an I-frame is released:
				// with 10 released and P-frame 13 at the head, 13 and the non-I frames after it
				// are dropped and null is returned.
				if (lastFrameIndex + 1 == frameIndex) {
					// in sequence
				} else if (lastFrameIndex + 1 > frameIndex) {
					LogUtil.warn(tag, "网络传输乱序了，大帧已经跑到前面了！！当前帧的序列号==" + frameIndex + ",上帧的序列号=="
							+ lastFrameIndex);
				} else {
					if (!frame0.isIFrame()) {
						LogUtil.warn(tag,
								"播放序列号有问题，P帧乱序了可能要出现马赛克，需要作出处理！");
						LogUtil.info(tag, "当前帧的序列号==" + frameIndex + ",上帧的序列号=="
								+ lastFrameIndex);
						// lastFrameIndex takes the dropped frame's index only when an I-frame is
						// left at the head. That I-frame is released on the next call even if its
						// index is not the next one, because it is an I-frame.
						if (dropUntilKeyFrame(frame0)) {
							lastFrameIndex = frameIndex;	
						}
						return null;
					}
				}
				lastFrameIndex = frameIndex;
				frames.remove(startIndex);
			}
			return frame0;
		} else {
			return null;
		}
	}

	@Override
	public boolean fillBuffer(byte[] data) {
		try {
			addPacket(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(tag, "DataQueue队列满了！！！！");
			return false;
		}
	}

	private boolean enabled = true;

	public boolean addPacket(byte[] dataPacket) {
		try {
			boolean isPacketLegal = false;
			VideoPacket dataBean = VideoPacket.parseFromBytes(dataPacket);
			if (dataBean == null) {
				throw new RuntimeException("错误包！！！！！！！");
			}

			int list_size = frames.size();
			// Example: frames 20 to 23 are queued and a key-frame packet for 23 arrives, so frame
			// 23 is kept alone with the packet added. A packet for an index not among the last
			// five starts the queue over with a new frame. This branch leaves currentFrameIndex
			// unchanged.
			if (list_size > maxLength && dataBean.isKeyFrame()) {
				LogUtil.error(tag, "队列满了，清空缓存队列！！！！！");
				list_size = frames.size();
				// look for the key frame among the last five queued frames
				for (int i = list_size - 1; i >= list_size - 5 && i >= 0; i--) {
					VideoFrame frameItem = frames.get(i);
					if (dataBean.getFrameIndex() == frameItem.getFrameIndex()) {
						frames.clear();
						frames.add(frameItem);
						frameItem.addPacket(dataBean, dataBean.getFrameIndex());
						return true;
					}
				}
				frames.clear();
				VideoFrame vframe = new VideoFrame();
				vframe.addPacket(dataBean, dataBean.getFrameIndex());
				frames.add(vframe);
				return true;
			}
			
			int frameIndex_other = 0;
			frameIndex_other = dataBean.getFrameIndex();
			currentFrameIndex = frameIndex_other;
			list_size = frames.size();
			if (list_size == 0) {
				VideoFrame tmpFrame = new VideoFrame();
				tmpFrame.addPacket(dataBean, frameIndex_other);
				frames.add(tmpFrame);
				isPacketLegal = true;
			} else {
				// Walks from newest to oldest. A return of 0 means that frame took the packet, and
				// a positive return inserts a new frame right after it. A negative return moves on
				// to an older frame, and if no frame accepts, the packet is rejected.
				for (int i = list_size - 1; i >= 0; i--) {
					VideoFrame frameItem = frames.get(i);
					int nRet = frameItem.addPacket(dataBean, frameIndex_other);
					if (nRet == 0) {
						isPacketLegal = true;
						break;
					} else if (nRet > 0) {
						isPacketLegal = true;
						VideoFrame tmpFrame = new VideoFrame();
						tmpFrame.addPacket(dataBean, frameIndex_other);
						frames.add(i + 1, tmpFrame);
						break;
					}
				}
			}
			if (!isPacketLegal) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (frames.size() > 0) {
			needBuffering = false;
			lock.notify();
		}
		if (NetworkUtil.getNetworkType(MediaActivity.activity) <= NetworkUtil.NET_2_75G) {
			LogUtil.info(tag, "是2g的话唤醒!!!!");
			lock.notify();
		}
		return true;
	}

	/**
	 * True when the head is complete. When it is not but some complete I-frame is queued, the head
	 * and the non-I frames after it are dropped first, so an I-frame sits at the head when true is
	 * returned.
	 */
	@Override
	public boolean isAvailable() {
		if (needBuffering) {
			return false;
		} else if (frames.size() == 0) {
			if (NetworkUtil.getNetworkType(MediaActivity.activity) > NetworkUtil.NET_2_75G) {
				LogUtil.info(tag, "更改缓存标识，需要缓存数据了，");
				needBuffering = true;
			}
			return false;
		} else {
			VideoFrame frame0 = frames.get(startIndex);
			if (frame0 == null) {
				frames.remove(startIndex);
				LogUtil.error(tag, "frame0为空！！");
				return false;
			} else {
				if (frame0.isComplete()) {
					return true;
				} else if (hasKeyFrame()) {
					dropUntilKeyFrame(frame0);
					return true;
				} else {
					return false;
				}
			}
		}
	}

	public int size() {
		return frames.size();
	}

	public boolean hasKeyFrame() {
		for (VideoFrame frame : frames) {
			if (frame.isIFrame() && frame.isComplete()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * frame0 is only logged; the head slot is removed in any case. Frames are then removed until
	 * an I-frame is at the head, and false is returned if the queue empties first.
	 */
	public boolean dropUntilKeyFrame(VideoFrame frame0) {
		if (frame0 != null) {
			LogUtil.warn(
					tag,
					"不完整的帧信息：frameIndex=" + frame0.getFrameIndex() + ",bIFrame="
							+ frame0.isIFrame() + ",packageSize="
							+ frame0.getPackageSize() + ",timeStamp="
							+ frame0.getTimestamp() + ",已有的视频帧="
							+ frame0.describePackets());
		}

		LogUtil.warn(tag, "checkAvaliableFrame QUEUE_MAXLEN, begin delete");
		frames.remove(startIndex);

		while (frames.size() > 0) {
			VideoFrame frame = frames.get(startIndex);
			if (frame.isIFrame()) {
				return true;
			}
			LogUtil.warn(tag, "checkAvaliableFrame QUEUE_MAXLEN, delete 1");
			frames.remove(startIndex);
		}
		return false;
	}

	@Override
	public void recycle() {
		synchronized (getBuffer()) {
			frames.clear();
		}
	}

}
