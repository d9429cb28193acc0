package com.gartenex.cpen.devicecom;

import java.io.DataInputStream;
import java.io.IOException;

	class BTPenPacket {
		/**Purpose: Container for CPen data packets
	      Contains: Packet type, sequence, payload length, checksum, and payload data*/
	
	    public int type;  
	    public int sequence;
	    public int payloadLength;
	    public int payloadChecksum; 
	    public byte[] payload;
	    // Bluetooth header size in bytes
	    public static int BT_HEADER_SIZE = 8;

	    // Maximum size of USB message in bytes.
	    public static int MAX_USB_MSG_LEN = 1060;
		/**
		 * Two bytes, least significant first, unsigned: 0x34 then 0x12 gives 0x1234. The result is
		 * always within 0..65535.
		 */
		protected static int readShortToInt(DataInputStream is) throws IOException {
			int a = is.readByte() & 0xFF;
			int b = is.readByte() & 0xFF;
			int n = (a | (b << 8)) & 0xFFFF;
			return n;
		}
}
