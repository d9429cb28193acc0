/*
 * Detects an attached pen by vendor and product id and, on its own thread, reads bulk transfers
 * from it and forwards each chunk to the event listener. GetCpenUsbDevice, called through open(),
 * must run before start(), because it sets mUsbManager and mDevice. run passes mDevice to
 * setDevice, which opens the connection, claims interface 0 and picks the bulk endpoints. The read
 * loop runs until close() sets terminate or a transfer throws.
 */
package com.gartenex.cpen.devicecom;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/** Represents a USB device */
 public class USBDevice extends Thread
 {
	 private final String LOG_TAG = "USBDevice";	 
	 private UsbDevice mDevice = null;
	 private CPenDeviceComEvents m_cpde;
	 UsbManager mUsbManager;
	 UsbDeviceConnection conn;
	 UsbInterface usbIf;
	 UsbEndpoint epIN = null;
	 UsbEndpoint epOUT = null;
	 boolean terminate = false;
	 Context mContext = null;
	 private Object obj = new Object();
	 
	/** Initializes parent USB device */
	protected USBDevice(CPenDeviceComEvents cpde, boolean bEnableCPenGlobal, Context context)
    { 
        m_cpde = cpde;// setup communication of events
        mContext = context;
    } 

	/** Checks whether a pen device is attached */
	public boolean  open() {		
		// Only detects the device; the connection itself is opened later in run, and a match also
		// fires PenConnect.
		UsbDevice del = GetCpenUsbDevice();
		if (del != null)
			return true;
		else
			return false;
	}
	
	/** Closes the connection to the USB device */
	public void close() {
		try
		{
			m_cpde.PenDisconnect();
			terminate = true;
			if (conn != null)
			{ conn.close(); Log.d(LOG_TAG, "usbDevice close"); }
		}catch (Exception e) {			
			Log.d(LOG_TAG, "UsbDevice " + e);
			e.printStackTrace();
		}
	}

	/** Initialize UsbDeviceConnection and bulk endpoints */
	private void setDevice(UsbDevice device) {
		if (device == null) {
			return;
		}
		
		mDevice = device;
		conn = mUsbManager.openDevice(mDevice);
        if (conn == null) {
        	return;
        }
        // Passing true forces the claim, detaching a kernel driver bound to the interface if
        // needed.
        if (conn.claimInterface(device.getInterface(0), true)) {
        	usbIf = device.getInterface(0);
        	// When several bulk endpoints share a direction, the last one in the list is the one
        	// kept.
        	for(int i=0; i < usbIf.getEndpointCount();i++)
        	{
        		CLog.LogD(LOG_TAG, "EP: " + String.format("0x%02X", usbIf.getEndpoint(i).getAddress()));
        		CLog.LogD(LOG_TAG,"enpoints: " + String.format("0x%02X",usbIf.getEndpointCount()));
        		CLog.LogD(LOG_TAG,"enpoint type: " +String.format("0x%02X", usbIf.getEndpoint(i).getType()));
        		       		
        		if(usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
        		{
        			CLog.LogD(LOG_TAG, "Bulk Endpoint");

        			if(usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
        			{
        				epIN = usbIf.getEndpoint(i);
                	}
                else
        			{
        				epOUT = usbIf.getEndpoint(i);
                	}
        		}
        		else
        			CLog.LogD(LOG_TAG, "Not Bulk");
        	}        	
        }
	}
		
	/** Gets a USB device */
	public UsbDevice GetCpenUsbDevice() {
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// The first device matching one of the id pairs below is returned; each call that finds
		// one fires PenConnect again.
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			Log.d("usb", "Pen product id: " + device.getProductId());
			
			// known pen product ids
			if (device.getProductId() == 514 && device.getVendorId() == 2707) {
				m_cpde.PenConnect();
				mDevice = device;
				return device;
			} else if (device.getProductId() == 267 && device.getVendorId() == 2707) {
				m_cpde.PenConnect();
				mDevice = device;
				return device;
			} else if (device.getProductId() == 264 && device.getVendorId() == 2707) {
				m_cpde.PenConnect();
				mDevice = device;
				return device;
			}
		}
		
		return null;		
	}
	
	/** Reads bulk transfers from the pen until closed */
	public void run()  {
  		  byte [] bytes;	
  		  
  		  setDevice(mDevice);			
  		    
  		  // The same 1500-byte array is handed to the listener on every read, so its contents are
  		  // only valid until the next transfer.
  		  bytes = new byte[1500]; 		  
  		  try
  		  {
  		  while(!terminate)
  		   {
  			   int length = 0;
  			   synchronized (obj) {  				   
  				   // The 1000 ms timeout lets the loop recheck terminate about once a second when
  				   // no data arrives; a zero or negative result, as on timeout or error, is
  				   // skipped.
  				   length = conn.bulkTransfer(epIN,bytes,1500,1000);  			  
  				   if(length> 0)
  					   m_cpde.NewPenPacketUsb(bytes,length);  				   
  			   }  			    				   
  		   }
  		  }
  		  catch(Exception e)
  		  {
  			  CLog.LogD(LOG_TAG, "exception listen bulk :" + e.toString());
  		  }
	}
 }
