/*
 * Runs one Bluetooth LE scan at a time on the adapter from BluetoothUtils, handing found devices
 * to the given LeScanCallback. It can end the scan after a delay posted on a Handler; scanLeDevice
 * and the timeout runnable both set mScanning before calling the adapter.
 */
package com.bralavia.libble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

public class BluetoothLeScanner {
	private final Handler mHandler;
	private final BluetoothAdapter.LeScanCallback mLeScanCallback;
	private final BluetoothUtils mBluetoothUtils;
	private final BluetoothLeScanActive.BLEStatusCallback mStatusCallback;
	private boolean mScanning;

	/**
	 * A timed scan ends by itself: scanning is cleared first, then BLE_SCAN_FINISH is reported.
	 * A stop request ends the scan without a report.
	 */
	private final Runnable mScanTimeout = new Runnable() {
		@Override
		public void run() {
			mScanning = false;
			mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
			if (mStatusCallback != null) {
				mStatusCallback.BLEActionStatus(BluetoothLeScanActive.BLE_SCAN_FINISH);
			}
		}
	};

	public BluetoothLeScanner(BluetoothAdapter.LeScanCallback leScanCallback, BluetoothUtils bluetoothUtils,
							  BluetoothLeScanActive.BLEStatusCallback statusCallback) {
		// Bound to the constructing thread's Looper, so the timeout runs on that thread.
		mHandler = new Handler();
		mLeScanCallback = leScanCallback;
		mBluetoothUtils = bluetoothUtils;
		mStatusCallback = statusCallback;
	}

	public boolean isScanning() {
		return mScanning;
	}

	public void scanLeDevice(int duration, boolean enable) {
		if (enable) {
			// A second start while scanning is ignored and does not push back the timeout.
			if (mScanning) {
				return;
			}
			// With a duration of zero or less no timeout is posted, so the scan runs until a stop
			// call.
			if (duration > 0) {
				mHandler.postDelayed(mScanTimeout, duration);
			}
			mScanning = true;
			mBluetoothUtils.getBluetoothAdapter().startLeScan(mLeScanCallback);
		} else {
			// Removing the pending timeout keeps it from later reporting BLE_SCAN_FINISH for a
			// scan that was already stopped.
			mHandler.removeCallbacks(mScanTimeout);
			mScanning = false;
			mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
		}
	}
}
