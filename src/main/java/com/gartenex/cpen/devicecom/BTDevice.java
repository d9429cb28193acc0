/*
 * Runs a Bluetooth RFCOMM listener that serves one pen at a time. Its thread opens a server socket
 * under the given name and service UUID and blocks in accept. It then closes the listener, hands
 * the accepted socket to a BTStreamer, joins that streamer until the stream ends, and reopens the
 * listener for the next pen. close() sets terminate and closes the streamer, connection and server
 * socket, which unblocks whichever wait the thread is in. PenConnect fires after each accept and
 * PenDisconnect after each loop pass.
 */
package com.gartenex.cpen.devicecom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

/** Represents a bluetooth device */
class BTDevice extends Thread {
	final String CPEN_UUID = "c78b8fcd-1ac1-4575-843e-c823c7c3aa20";
	BTStreamer m_cpen = null;
	private CPenDeviceComEvents m_cpde;	
	private String m_name;
	String m_uuid = "";
	private BluetoothAdapter m_adapter;
	BluetoothSocket connection = null;
	private final String LOG_TAG = "BTDevice";
	private BluetoothServerSocket m_server = null;
    boolean terminate = false;
    
	protected BTDevice(String name, CPenDeviceComEvents cpde, String uuid) {
		m_name = name;
		m_adapter = BluetoothAdapter.getDefaultAdapter();
		m_cpde = cpde;
		// A null uuid falls back to CPEN_UUID; open() later parses m_uuid with UUID.fromString,
		// which throws IllegalArgumentException for a malformed string.
		if (uuid != null) {
			m_uuid = uuid;
		} else {
			m_uuid = CPEN_UUID;
		}
	}

	/** Exit the stream thread */
	public void close() {
		try {
			if (m_cpen != null) {
				m_cpen.close();
			}
			terminate = true;
			// Closing the socket makes the streamer's blocking read fail, so its thread leaves its
			// loop and the join in run returns.
			if (connection != null)
				{ connection.close(); CLog.LogI(LOG_TAG, "close"); }
			if (m_server != null) { m_server.close(); m_server = null; }
		} catch (IOException e) {
			CLog.LogI(LOG_TAG, "BluetoothSocket " + e);
			e.printStackTrace();
		}
	}

	/** Opens a listening bluetooth server socket */
	public boolean open() {
		if (m_adapter == null) {
            CLog.LogE(LOG_TAG, "bluetooth not supported on device");
            return false;
        }
		
		// Repeated calls leave an existing server socket in place and still report success.
		if (m_server == null) {			
			UUID uuid = UUID.fromString(m_uuid);
			try {
				// From API 11 the insecure variant is used, so the link needs no authenticated
				// pairing.
				if (Build.VERSION.SDK_INT >= 11) {
					m_server = m_adapter.listenUsingInsecureRfcommWithServiceRecord(m_name, uuid);
				}
				else {
					m_server = m_adapter.listenUsingRfcommWithServiceRecord(m_name, uuid);
				}
				CLog.LogI(LOG_TAG, "created server socket");
				return true;
			} catch (IOException e) {
				CLog.LogE(LOG_TAG, "listen() failed " + e);
				return false;
			}			
		}
		else { 
			CLog.LogI(LOG_TAG, "device allready listening"); 
		}
		return true;
	}

	/** Review status of bluetooth device */
	private boolean checkBluetoothStatus() {
		 BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 if (mBluetoothAdapter != null) {
		    if (!mBluetoothAdapter.isEnabled()) {	       
				return false;
		    } else {
		    	return true;
		    }
		 } else {
			return false;	
		 }
	}
	
	/** Accepts pen connections and streams each one until it ends, until terminated */
	public void run() {
		 CLog.LogI(LOG_TAG, "start thread");
		 
		 if (open() == true) {
			 while (terminate == false) {
		    // Wait for an incoming CPen connection
			    try {
			    	// On the first pass this finds the socket already open; on later passes it
			    	// creates a new one, because the previous pass set m_server to null after
			    	// accept.
			    	if (open() == true) {
						CLog.LogI(LOG_TAG, "Start listening");
						connection = m_server.accept();
						CLog.LogI(LOG_TAG, "Connection accepted");
						// Closing the listener right after accept means no second pen can connect
						// while this one streams.
						m_server.close();
						m_server = null;
						CLog.LogI(LOG_TAG, "Stop listening");
						m_cpde.PenConnect();
						m_cpen = new BTStreamer(connection, m_cpde);
						m_cpen.start();
						m_cpen.join();
					} else {
						CLog.LogI(LOG_TAG, "open fail, terminating");
						close();
					}
			    	
			    	} catch (IOException e) {
			    		CLog.LogD(LOG_TAG, "IOException handled");
			    	} catch (InterruptedException e) {
			    		CLog.LogD(LOG_TAG, "InterruptedException handled");
			    	} finally {
			    		CLog.LogD(LOG_TAG, "finalizer");			    		
			    		if (checkBluetoothStatus() == false) {
			    			CLog.LogE(LOG_TAG, "bt disabled exit");
	        				close();
	    				}			    		
			    		m_cpde.PenDisconnect();
			    	}
			 } 
		 } else {
			 CLog.LogE(LOG_TAG, "open() failed");
		 }
		 CLog.LogI(LOG_TAG, "exit thread");
	}
	
}
