package com.gartenex.cpen.devicecom;

import android.content.Context;
import android.util.Log;

/** Platform independent receiver for Bluetooth and USB devices.  Runs 
asynchronously. First creates a socket server for Bluetooth or USB devices, 
then waits for a pen to connect. Once it does, the thread runs the CPen class.*/
public class CPenDeviceCom {
		
	BTDevice BTServer = null;
	USBDevice mUSBDevice = null;
	private CPenDeviceComEvents m_CPenEvents = null;
	
	public CPenDeviceCom(CPenDeviceComEvents cpenEvent) {
		m_CPenEvents = cpenEvent;
	}
	
	/** Starts communication with the pen */
	public boolean open(String uuid, boolean useUsb, Context context) {
		// USB needs API level 11. Any running Bluetooth server is closed first.
		if (useUsb) {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				mUSBDevice = new USBDevice(m_CPenEvents, useUsb, context);
				if (BTServer != null) {
					BTServer.close();
				}
				if (mUSBDevice.open()) {	
					 mUSBDevice.start();
					 return true;
				}
			}
		} else {
			BTServer = new BTDevice("CPenBTServer", m_CPenEvents, uuid);
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				if (mUSBDevice != null) {
					mUSBDevice.close();
				}
			}	
			if (BTServer.open()) {
				BTServer.start();	
				return true;
			}
		}
		
		// Fallback when the requested transport failed: use USB if a pen is attached, otherwise
		// start a new Bluetooth server. A USB request below API level 11 also ends up here.
		if (mUSBDevice != null && mUSBDevice.GetCpenUsbDevice() != null) {
			// try to start USB communication
			try {
				if (mUSBDevice.open()) {
				 mUSBDevice.start();		 
				 return true;
				}						
			} catch (Throwable e) {
				 Log.d("usb event",e.getMessage());
			 }
		} else {
			// try to start BT communication		 
			BTServer = new BTDevice("CPenBTServer", m_CPenEvents, uuid);
			if (BTServer.open()) {
				BTServer.start();	
				return true;
			}
		}
		return false;
	}
	
	/** Stops Bluetooth and USB communication with a pen */
	public void close() {
		if (BTServer != null)
			BTServer.close();
		// A USBDevice is only ever created from API level 11.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			if (mUSBDevice != null) {
				mUSBDevice.close();
			}
		}	
	}
}
