/*
 * Byte offset tables for several binary header layouts, one nested class per layout. In each pair,
 * START is inclusive and END is exclusive, since each field's END equals the next field's START.
 * Only constants are declared, and no class here reads or writes bytes.
 */
package com.solrinor.util;

public class PacketLayout {
	/**
	 * A 25-byte header: type 1 byte, length 2, flag 1, legacy sub index 1, frame index 4, data
	 * index 4, time 4, child count 2, sub index 2, reserved 4.
	 */
	public class VideoHeaderOffsets {
		public static final int TYPE_START = 0;
		public static final int TYPE_END = 1;
		public static final int LENGTH_START = 1;
		public static final int LENGTH_END = 3;
		public static final int FLAG_START = 3;
		public static final int FLAG_END = 4;
		public static final int LEGACY_SUB_INDEX_START = 4;
		public static final int LEGACY_SUB_INDEX_END = 5;
		public static final int FRAME_INDEX_START = 5;
		public static final int FRAME_INDEX_END = 9;
		public static final int DATA_INDEX_START = 9;
		public static final int DATA_INDEX_END = 13;

		public static final int TIME_START = 13;
		public static final int TIME_END = 17;

		public static final int CHILD_COUNT_START = 17;
		public static final int CHILD_COUNT_END = 19;

		public static final int SUB_INDEX_START = 19;
		public static final int SUB_INDEX_END = 21;

		public static final int RESERVED_START = 21;
		public static final int RESERVED_END = 25;

		public static final int HEADER_END = 25;
	}
	/**
	 * Flag 1 byte, length 2, session ID 9 and data 4, with the tail starting at 16.
	 */
	public class SidHeaderOffsets{
		public static final int FLAG_START = 0;
		public static final int FLAG_END = 1;
		
		public static final int LENGTH_START = 1;
		public static final int LENGTH_END = 3;
		
		public static final int SID_START = 3;
		public static final int SID_END = 12;
		
		public static final int DATA_START = 12;
		public static final int DATA_END = 16;
		
		public static final int TAIL_START = 16;
		
		
	}
	/**
	 * Same as HeaderFieldOffsets except that the time field is one byte, so the body starts at 8
	 * rather than 11.
	 */
	public class SeqHeaderOffsets
	{
		public static final int FLAG_START = 0;
		public static final int FLAG_END = 1;
		
		public static final int LENGTH_START = 1;
		public static final int LENGTH_END = 3;
		
		public static final int SEQ_START = 3;
		public static final int SEQ_END = 7;
		
		public static final int TIME_START = 7;
		public static final int TIME_END = 8;
		
		public static final int BODY_START = 8;
	}
	/**
	 * The layout parseUdpPacket reads: little-endian length at 1 to 2, sequence number at 3 to 6,
	 * timestamp at 7 to 10 and body from 11.
	 */
	public class HeaderFieldOffsets
	{
		public static final int FLAG_START = 0;
		public static final int FLAG_END = 1;
		
		public static final int LENGTH_START = 1;
		public static final int LENGTH_END = 3;
		
		public static final int SEQ_START = 3;
		public static final int SEQ_END = 7;
		
		public static final int TIME_START = 7;
		public static final int TIME_END = 11;
		
		public static final int BODY_START = 11;
	}
	
	
	/**
	 * Type 1 byte, session ID 2, address 5 and data from 8.
	 */
	public class ShortHeaderOffsets
	{
		public static final int TYPE_START = 0;
		public static final int TYPE_END = 1;
		
		public static final int SID_START = 1;
		public static final int SID_END = 3;
		
		public static final int ADDR_START = 3;
		public static final int ADDR_END = 8;
		public static final int DATA_START = 8;
	}
	/**
	 * A fixed 50-byte layout: type 1 byte, session ID 15, address 15, payload 17 and CRC 2.
	 */
	public class PayloadOffsets
	{
		public static final int TYPE_START = 0;
		public static final int TYPE_END = 1;
		
		public static final int SID_START = 1;
		public static final int SID_END = 16;
		
		
		public static final int ADDR_START = 16;
		public static final int ADDR_END = 31;
		
		public static final int PAYLOAD_START = 31;
		public static final int PAYLOAD_END = 48;
		
		
		public static final int CRC_START = 48;
		public static final int CRC_END = 50;
		public static final int TAIL_END = 50;
	
		
	}	

}
