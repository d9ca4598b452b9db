/*
 * Parses one raw video packet into header fields and a payload copy, which FrameQueue groups into
 * frames. Header fields are read at the offsets in PacketLayout.VideoHeaderOffsets, and multi-byte
 * fields are little-endian. legacyFormat decides where the sub-index and package size come from,
 * and it is fixed once at class load from the user's version string.
 */
package com.solrinor.mediaVideo;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.log.LogUtil;
import com.solrinor.util.PacketLayout;
import com.solrinor.util.PacketParser;
import com.solrinor.util.VersionUtils;

public class VideoPacket {
	private static String tag = "DataBean2";

	private long timeStamp;

	private int dataIndex;

	private int frameIndex;

	private int subIndex;

	private int packageSize;

	private byte flag;

	private byte[] payload = null;

	private boolean keyFrame;

	static String version = UserInfoBean.getInstance().getVersion();

	/**
	 * Both static fields are set at class initialization, so a later change of version does not
	 * switch the format.
	 */
	static boolean legacyFormat = VersionUtils.isNewerVersion("1.1", version);

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Returns null for null input and on any failure, because every exception is caught. Failures
	 * include a length outside 0 to 1500 and a buffer too short for the header plus len payload
	 * bytes.
	 */
	public static VideoPacket parseFromBytes(byte[] data) {
		VideoPacket dataBean = null;
		if (data == null) {
			return dataBean;
		}
		short len = 0;
		byte flag_f;
		int childCount = 0;
		int subIndex = 0;
		int frameIndex = 0;
		int dataIndex = 0;
		long timeS = 0;
		try {
			len = readShort(data, PacketLayout.VideoHeaderOffsets.LENGTH_START);

			if (len < 0 || len > 1500) {
				LogUtil.error(tag, "错误包的Len=====");
				throw new RuntimeException("错误包！！！！！！！");
			}

			flag_f = data[PacketLayout.VideoHeaderOffsets.FLAG_START];

			frameIndex = readInt(data, PacketLayout.VideoHeaderOffsets.FRAME_INDEX_START);

			dataIndex = readInt(data, PacketLayout.VideoHeaderOffsets.DATA_INDEX_START);

			timeS = readInt(data, PacketLayout.VideoHeaderOffsets.TIME_START);

			if(legacyFormat) {
				subIndex = data[PacketLayout.VideoHeaderOffsets.LEGACY_SUB_INDEX_START];
			} else {
				childCount = PacketParser.readUnsignedShort(data, PacketLayout.VideoHeaderOffsets.CHILD_COUNT_START);
				subIndex = PacketParser.readUnsignedShort(data, PacketLayout.VideoHeaderOffsets.SUB_INDEX_START);
			}

			dataBean = new VideoPacket();
			dataBean.setFlags(flag_f, childCount);
			dataBean.setDataIndex(dataIndex);
			dataBean.setFrameIndex(frameIndex);
			dataBean.setSubIndex(subIndex);
			dataBean.setTimeStamp(timeS);

			byte[] dataTmp = new byte[len];
			System.arraycopy(data, PacketLayout.VideoHeaderOffsets.HEADER_END, dataTmp, 0, len);
			dataBean.setPayload(dataTmp);

		} catch (Exception e) {
			LogUtil.error(tag, "parseFromByte err-->" + e.toString());
			return null;
		}
		return dataBean;
	}

	/**
	 * Little-endian: bytes {0x34, 0x12} give 0x1234, which is 4660. A high byte of 0x80 or more
	 * gives a negative short, which parseFromBytes rejects as a length.
	 */
	public static short readShort(byte[] bytes, int offset) {
		int i = bytes[(offset + 0)] & 0xFF;
		int j = bytes[(offset + 1)] & 0xFF;
		return (short) (i | j << 8);
	}

	/**
	 * Little-endian over four bytes: {0x01, 0x02, 0x00, 0x00} gives 0x0201, which is 513.
	 */
	public static int readInt(byte[] bytes, int offset) {
		int i = bytes[offset] & 0xFF;
		int j = bytes[(offset + 1)] & 0xFF;
		int k = bytes[(offset + 2)] & 0xFF;
		int m = bytes[(offset + 3)] & 0xFF;
		return m << 24 | (i | j << 8 | k << 16);
	}

	public int getDataIndex() {
		return dataIndex;
	}

	public void setDataIndex(int dataIndex) {
		this.dataIndex = dataIndex;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(int subIndex) {
		this.subIndex = subIndex;
	}

	/**
	 * Bit 0 clear marks a key frame, and keyFrame is only ever set to true here. In the legacy
	 * format the package size is the unsigned flag shifted right by two, so flag 0x14 gives a key
	 * frame of size 5. Otherwise the package size is childCount.
	 */
	public void setFlags(byte flag, int childCount) {
		if(legacyFormat) {
			if ((flag & 0x01) == 0) {
				setKeyFrame(true);
			}
			int nFlag = (flag & 0xFF);
			setPackageSize(nFlag >> 2);
		}else {
			if ((flag & 0x01) == 0) {
				setKeyFrame(true);
			}
			setPackageSize(childCount);	
		}
	}

	public int getPackageSize() {
		return packageSize;
	}

	public void setPackageSize(int packageSize) {
		this.packageSize = packageSize;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(boolean bIFrame) {
		this.keyFrame = bIFrame;
	}

}
