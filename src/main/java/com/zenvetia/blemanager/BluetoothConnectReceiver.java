/*
 * Handles pairing-request broadcasts: for a device whose name matches, it supplies a fixed PIN
 * through ClsUtils, starts bonding, then cancels the user prompt, so pairing completes without a
 * dialog.
 */
package com.zenvetia.blemanager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothConnectReceiver extends BroadcastReceiver {
	/**
	 * Fixed PIN passed to setPin for each matching device.
	 */
	String strPsw = "1234";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")){
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// only the app's own pen is paired with the fixed PIN and without asking the user
			if (btDevice.getName() == null || !btDevice.getName().contains("WorldPenScan"))
				return;
			try {
				ClsUtils.setPin(btDevice.getClass(), btDevice, strPsw); // 手机和蓝牙采集器配对
				ClsUtils.createBond(btDevice.getClass(), btDevice);
				// Called last, once the PIN is set and bonding started, to dismiss the pending
				// pairing prompt.
				ClsUtils.cancelPairingUserInput(btDevice.getClass(),btDevice);

			} catch (Exception e) {
				// A failure in any of the three calls skips the calls after it and is only logged,
				// not rethrown.
				e.printStackTrace();
				Log.d("20180912devLoga", "BluetoothConnectReceiver onReceive d e: " + e);
			}
		}
	}

}
