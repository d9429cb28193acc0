package com.bralavia.libble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BluetoothUtils {
	private final Context mContext;
	private final BluetoothAdapter mBluetoothAdapter;

	public BluetoothUtils(Context context) {
		mContext = context;
		final BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is null when the service is unavailable, so getBluetoothAdapter may return
		// null.
		mBluetoothAdapter = btManager == null ? null : btManager.getAdapter();
	}

	/**
	 * Asks the user to switch Bluetooth on. The context may be a Service or an input method, so
	 * the request is started as a new task there.
	 */
	public void askUserToEnableBluetoothIfNeeded() {
		// A null adapter counts as off, so the request is still made when LE is supported.
		if (isBluetoothLeSupported() && !isBluetoothOn()) {
			final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			if (!(mContext instanceof Activity)) {
				enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mContext.startActivity(enableBtIntent);
		}
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public boolean isBluetoothLeSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBluetoothOn() {
		// False both when the radio is off and when there is no adapter.
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}
}
