package com.gartenex.cpen.devicecom;

/**
 * Callbacks can run on the Bluetooth or USB worker threads and not on the caller's thread.
 */
public interface CPenDeviceComEvents {

	/** All event call back functions must be implemented */
	
	public void PenConnect();
	
	/**
	 * Can fire after every Bluetooth accept attempt and on every USB close, even without a
	 * preceding PenConnect.
	 */
	public void PenDisconnect();

	/** Send data from a pen (byte array) */
	public void NewPenPacket(byte[] message);
	
	/** Get Bluetooth firmware version */
	public void FirmWareInfo(String msg);
	
	/** Get the pen's battery status */
	public void BatteryInfo(String mode, String state);
	
	/** Send data from a pen (byte array, length) */
	public void NewPenPacketUsb(byte[] message, int len);
}
