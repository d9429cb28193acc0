package com.gartenex.cpen.devicecom;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Represents a bluetooth streaming connection */
class BTStreamer extends Thread {
	
	// Buffer to hold a Bluetooth packet from the device
    char[] m_btHdr = new char[BTPenPacket.MAX_USB_MSG_LEN];
    // Number of bytes of the header that have been read
	short m_bytesOfHdrRead = 0;
	// PenLibrary message type for Bluetooth info
	short BT_INFO_MSG_ID = 0x7001;
	short BATTERY_STATUS_MSG_ID = 0x6000;

	// Length of the PenLibrary layer of the packet.
	// PenLibrary messages are passed through the USB driver encapsulated
	// in a packet that has extra data at the beginning.
	short m_PLLength;
	// Number of bytes of the PenLibrary layer that have been read.
	short m_bytesOfPLRead;
	
	
	private String LOGTAG = "BTStreamer";
	private CPenDeviceComEvents m_cpde = null;
	BluetoothSocket m_socket;
	DataInputStream m_is;
	OutputStream m_os;
	boolean terminate = false;

	protected BTStreamer(final BluetoothSocket socket, CPenDeviceComEvents cpde) {
		m_cpde = cpde;
		m_socket = socket;
		try {
			// The single-byte read() retries at end of stream, and the header fields are read
			// through it.
			m_is = new DataInputStream(new ForgivingDataInputStream(m_socket.getInputStream()));
			m_os = new DataOutputStream(m_socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Saves data to a pen device */
	boolean send(byte[] data) {
		try {
			m_os.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Verify the integrity of the data */
	boolean isChecksumValid(BTPenPacket p) {
		// Unsigned sum of all payload bytes, truncated to 16 bits: payload {0xFF, 0x02} sums to
		// 0x101.
		int check = 0;
		for (int i=0; i < p.payloadLength; i++) {
			check += p.payload[i] & 0xFF;
		}
		return p.payloadChecksum == (check & 0xFFFF);
	}
	
	/** Reads a number of bytes from the Bluetooth connection into a buffer.
	 * If not enough data is currently available, it blocks until more is ready.
	 */
	private void readBytes(byte[] buf, int numBytes) throws IOException {
		// A read may return fewer bytes than requested, so reads repeat until numBytes have been
		// counted.
		int bytesRead = m_is.read(buf, 0, numBytes);
		while (bytesRead < numBytes) {
			bytesRead += m_is.read(buf, bytesRead, numBytes - bytesRead);
		}
	}

	/** Reads header information from the Bluetooth socket
	 * and populates the appropriate fields of a BTPenPacket object.
	 * @param p
	 * @throws IOException
	 */
	private void readHeader(BTPenPacket p) throws IOException {
		p.type = BTPenPacket.readShortToInt(m_is);
		p.sequence = BTPenPacket.readShortToInt(m_is);
		p.payloadLength = BTPenPacket.readShortToInt(m_is);
		p.payloadChecksum = BTPenPacket.readShortToInt(m_is);
	}
	
	/** Reads the payload of a packet whose header has already been read.
	 */	
	private void readPayload(BTPenPacket p) throws IOException {		
		p.payload = new byte[p.payloadLength];
		readBytes(p.payload, p.payloadLength);		
	}
	 
	 
	 /**
	  * Reads one packet from the socket, validates it and passes it
	  * on to the event handler.
	  * 
	  * @throws IOException
	  */
	 
	void readDataFromSocket() throws IOException {
		BTPenPacket p = new BTPenPacket();
		 
		readHeader(p);
		
		// An oversized payload is not read, and the packet is dropped without reaching the event
		// handler.
		if (p.payloadLength > BTPenPacket.MAX_USB_MSG_LEN) 
		{
			Log.e(LOGTAG, "*** packet.payloadLength > MAX_USB_MSG_LEN");
		}
		else 
		{	 
			readPayload(p);		
					
			if (!isChecksumValid(p)) {
				Log.e(LOGTAG, "*** Invalid checksum of payload\n");
			} 
			else if (m_cpde != null) {
				   
			    
			      byte[] message = p.payload;
		    	   
			      // From API level 17 an empty payload ends the read loop once this packet is
			      // handled.
			      if (Build.VERSION.SDK_INT >= 17 &&
			    		  message.length == 0 ) {
			    	  terminate = true;
			      }
			      if (message != null && message.length > 0) {			  
			    	  // route the type of message
			    	  int msgId = -1;
			    	  // The message id is a little-endian 16-bit value at offsets 4 and 5: bytes
			    	  // 0x01, 0x70 give 0x7001. Shorter messages keep -1, which matches no id and
			    	  // goes to NewPenPacket.
			    	  if (message.length >= 6) {
			    		  msgId = (message[5] & 0xFF) << 8 | (message[4] & 0xFF);
			    		  msgId = msgId & 0xffff;
			    	  }
			    	  Integer msgidI = Integer.valueOf(msgId);
			    	  CLog.LogD(LOGTAG, "MSG ID: " + msgidI.toString());
				    	
		  			if(msgId == BT_INFO_MSG_ID)
		            {
		               CLog.LogD(LOGTAG, "BT_INFO_MSG_ID");
		  	
		                // Extract firmware version from the info message.
		                // The version is built from byte 3 and byte 2, in that order.
		                String msg = Integer.toHexString(message[3]);
		                Integer i = Integer.valueOf(message[2]);
		                String ver = Integer.toHexString(i);
		                if (i <= 9) {
		                	String value = msg + "." + "0" + ver;
		                	CLog.LogD(LOGTAG, value);
		                	m_cpde.FirmWareInfo(value);
		                } else {
		                	String value = msg + "." + ver;
		                	CLog.LogD(LOGTAG, value);
		                	m_cpde.FirmWareInfo(value);
		                }
		                  		              		                
		            } else if (msgId == BATTERY_STATUS_MSG_ID) {
		            	CLog.LogD(LOGTAG, "BATTERY_STATUS_MSG_ID");
		            	// Bytes 10 to 13 are read below, so at least 14 bytes are needed.
		            	if (message.length < 14) {
		            		Log.e(LOGTAG, "*** Battery status message too short\n");
		            		return;
		            	}
		            	ByteBuffer b = ByteBuffer.allocate(12);
		            	// Mode is byte 6 taken as unsigned. State is byte 10 taken as signed, so
		            	// 0x64 gives "100".
		            	Short s = (short) (message[6] & 0xFF);	
		            	b.put(message[10]);
		                b.put(message[11]);
		                b.put(message[12]);
		                b.put(message[13]);	                
		                Integer p1 = Integer.valueOf((int) message[10]);
		                m_cpde.BatteryInfo(s.toString(), p1.toString());
		            }
		            else
			      		m_cpde.NewPenPacket(p.payload);
			      }		    	 	
			}
		}
		
	 }
	
	/** Send and receive command to the device; blocks until exception occurs
	 * 
	 */
	public void run() {
		 CLog.LogI(LOGTAG, "start thread");
		 byte[] data = new byte[1];
		 data[0] = 0x20;
		 send(data);
		 // The cast keeps only the low byte, 0xBA. Both bytes are sent before any packet is read.
		 data[0] = (byte) 0xFFFFFFBA;
		 send(data);		 
		 
		 while(terminate == false) {
		    // Read packets until the connection ends
			 try {
				 // this will block
				 readDataFromSocket();					
		    }
		    catch (IOException e) {
				// Any read error ends the loop, and the streams and socket are then closed.
				terminate = true;
		    }
		 }
		 try {
			 if (m_is != null)
			 	m_is.close();	
			 if (m_os != null)
				 m_os.close();
			 if (m_socket != null)
				 m_socket.close();
		 } catch (IOException e) {
			 CLog.LogD(LOGTAG, "IOException before exit thread");
 			 e.printStackTrace();
		 }
		 CLog.LogI(LOGTAG, "exit thread");
	}
	
	/**
	 * Only sets the flag. A blocked read returns only when the socket is closed, which
	 * BTDevice.close() does.
	 */
	public void close() {
		CLog.LogD(LOGTAG, "ending thread");
		terminate = true;
	}
	
}
