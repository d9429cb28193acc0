/*
 * Scans for Bluetooth LE devices whose advertised name contains a search string, ignoring case,
 * and collects each match with its signal strength. Callers must call setActionCallback before
 * startScan or isScanning, because that is where the scanner is built around the shared scan
 * callback. startScan then sets the search name that the callback filters on.
 */
package com.bralavia.libble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class BluetoothLeScanActive {
	/**
	 * Kept so the Bluetooth helper can be built from it in the constructor.
	 */
	private final Context mContext;
	/**
	 * While null, the scan callback drops every result.
	 */
	private String SearchDeviceName;
	private BluetoothLeScanner mScanner;
	private BluetoothUtils mBluetoothUtils;

	/**
	 * Filled in step with mRssi, so the same index in both lists describes one scan hit.
	 */
	public ArrayList<BluetoothDevice> mLeDevices;
	public ArrayList<Integer> mRssi;
	public static final int BLE_SCAN_FINISH = 1;

	private BLEStatusCallback mBluetoothLeScanActiveCallback;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
							 byte[] scanRecord) {
			if(SearchDeviceName!=null) {
				Log.d("TAG", "~ mLeScanCallback");

				if (device.getName() == null)
					return;

				Log.d("bluetoothTest","name:  "+device.getName()+"   address:  "+device.getAddress());
				// Case-insensitive substring match: a device named "Pen-A12" matches the search
				// "pen" because "PEN-A12" contains "PEN".
				if (device.getName().toUpperCase().indexOf(SearchDeviceName.toUpperCase()) != -1) {
					mLeDevices.add(device);
					mRssi.add(rssi);
				}
			}
		} // end onLeScan
	};

	public BluetoothLeScanActive(Context context) {
		mContext = context;

		mBluetoothUtils = new BluetoothUtils(mContext);
		mLeDevices =new ArrayList<BluetoothDevice>();
		mRssi=new ArrayList<Integer>();
	}

	/**
	 * Start Scanning BLE Device
	 *
	 */
	public void startScan(String deviceName, int scanPeriod, boolean scanning) {
		// Bluetooth state is read before the user is asked to enable it, so a scan is only started
		// if Bluetooth was already on.
		boolean isBluetoothOn = mBluetoothUtils.isBluetoothOn();
		boolean isBluetoothLeSupported = mBluetoothUtils.isBluetoothLeSupported();

		mBluetoothUtils.askUserToEnableBluetoothIfNeeded();

		// A stop request (scanning false) may come with an empty name.
		if (scanning && (deviceName==null || deviceName.isEmpty()))
			return;

		if (isBluetoothOn==true && isBluetoothLeSupported==true) {
			SearchDeviceName = deviceName;
			mScanner.scanLeDevice(scanPeriod, scanning);
		}
	}

	/**
	 * Check if Scanning or not
	 *
	 *
	 */
	public boolean isScanning() {
		return mScanner.isScanning();
	}

	/** Callback used to send the execution result to the user. */
	public interface BLEStatusCallback {
		/**
		 * Called with the status of a BLE action.
		 *
		 * @param state
		 *            The status value.
		 */
		public void BLEActionStatus(final int state);
	}

	public void setActionCallback(BLEStatusCallback mActionCallback) {
		this.mBluetoothLeScanActiveCallback = mActionCallback;
		// Replaces any earlier scanner, and binds the new one to the current status callback.
		mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils, mBluetoothLeScanActiveCallback);
	}
}
