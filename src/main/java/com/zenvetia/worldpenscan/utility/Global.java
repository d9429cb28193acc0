/*
 * Holds process-wide flags and the binding to the Bluetooth service. mBtServiceConn stores the
 * IBluetoothService proxy in mBtService when connected, and clears it on disconnect, so readers
 * must check for null before each use.
 */
package com.zenvetia.worldpenscan.utility;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zenvetia.worldpenscan.bluetooth.IBluetoothService;

public class Global {
	public static boolean isCN = false;
	
	public static boolean IsAppRunning = false;
	
	public static IBluetoothService mBtService = null;
	public static ServiceConnection mBtServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("BtServiceConnLog", "onServiceConnected() ");
			mBtService = IBluetoothService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d("BtServiceConnLog", "onServiceDisconnected() ");
			try {
				// close() runs on the old proxy before the reference is cleared, and a
				// RemoteException is only printed.
				mBtService.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mBtService = null;
		}
	};
}
