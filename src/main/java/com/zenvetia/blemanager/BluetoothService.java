/*
 * Bound Android service whose binder hands each client call to one of two pen drivers, held in
 * mCPen and mTrendScanPen. connect picks the driver by a substring of the device name, closing and
 * clearing the other driver first, so after either branch runs only the chosen field is non-null.
 * Every other binder method checks mTrendScanPen first and then mCPen. Before any connect, or
 * after close, these methods fall back to defaults: false, null, -1 or 0.
 */
package com.zenvetia.blemanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.gartenex.cpen.demo.CPenCoreDemo;
import com.zenvetia.worldpenscan.bluetooth.IBluetoothService;

public class BluetoothService extends Service {

	private static String TAG = "BluetoothService";
	private static final boolean DEBUG = true;

	public final static String PKG_NAME = "com.zenvetia.blemanager.BluetoothService";

	/**
	 * Both fields start null and are only set or cleared inside the binder below, so onBind hands
	 * every client the same driver state.
	 */
	private CPenCoreDemo mCPen = null;
	private TrendScanPen mTrendScanPen = null;

	@Override
	public IBinder onBind(Intent intent) {
		log("onBind");
		return mBinder;
	}

	private IBluetoothService.Stub mBinder = new IBluetoothService.Stub() {

		@Override
		public boolean connect(String deviceName, String deviceAddress)
				throws RemoteException {
			log("connect");

			boolean bConnect = false;

			// A name containing both substrings takes this branch. A name matching neither leaves
			// both drivers untouched and returns false.
			if (deviceName.contains("SCANPEN")) {
				// release the other pen before connecting
				if (mCPen != null) {
					mCPen.close();
					mCPen = null;
				}

				// init runs on every connect, with the service as its argument, even if the same
				// instance was set up before.
				mTrendScanPen = TrendScanPen.getInstance();
				mTrendScanPen.init(BluetoothService.this);
				bConnect = mTrendScanPen.connect(deviceAddress);

			} else if (deviceName.contains("WorldPenScan")) {

				// release the other pen before connecting
				if (mTrendScanPen != null) {
					mTrendScanPen.close();
					mTrendScanPen = null;
				}

				mCPen = CPenCoreDemo.getInstance();
				mCPen.init(BluetoothService.this);
				bConnect = mCPen.connect(deviceAddress);

			}

			return bConnect;
		}

		@Override
		public void close() throws RemoteException {
			log("close");

			// Only one driver is released per call: mTrendScanPen if set, otherwise mCPen.
			if (mTrendScanPen != null) {
				mTrendScanPen.close();
				mTrendScanPen = null;
			} else if (mCPen != null) {
				mCPen.close();
				mCPen = null;
			}
		}

		@Override
		public byte[] getScanData() throws RemoteException {
			log("getScanData");
			// Stays null when no driver is held.
			byte[] byteData = null;

			if (mTrendScanPen != null) {
				byteData = mTrendScanPen.getScanData();
			} else if (mCPen != null) {
				byteData = mCPen.getScanData();
			}

			return byteData;
		}

		@Override
		public void clearScanData() throws RemoteException {
			log("clearScanData");

			if (mTrendScanPen != null) {
				mTrendScanPen.clearScanData();
			} else if (mCPen != null) {
				mCPen.clearScanData();
			}
		}

		@Override
		public void SetupForCJKScan() throws RemoteException {
			log("SetupForCJKScan");

			if (mTrendScanPen != null) {
				mTrendScanPen.SetupForCJKScan();
			} else if (mCPen != null) {
				mCPen.SetupForCJKScan();
			}
		}

		@Override
		public void SetupForNonCJKScan() throws RemoteException {
			log("SetupForNonCJKScan");

			if (mTrendScanPen != null) {
				mTrendScanPen.SetupForNonCJKScan();
			} else if (mCPen != null) {
				mCPen.SetupForNonCJKScan();
			}
		}

		@Override
		public boolean isConnect() throws RemoteException {
			log("getScanData");
			boolean bConnect = false;

			if (mTrendScanPen != null) {
				bConnect = mTrendScanPen.isConnect();

			} else if (mCPen != null) {
				bConnect = mCPen.isConnect();
			}

			return bConnect;
		}

		@Override
		public int setScanParam(int iParams) throws RemoteException {
			log("setScanParam");

			if (mTrendScanPen != null) {
				return mTrendScanPen.setScanParam(iParams);
			} else if (mCPen != null) {
				return mCPen.setScanParam(iParams);
			}

			// -1 is returned only when neither driver is held; getPID and getVID return 0 in the
			// same case.
			return -1;
		}

		@Override
		public int getPID() throws RemoteException {
			log("setScanParam");

			if (mTrendScanPen != null) {
				// The cast narrows the value this driver's getPID returns to the int the binder
				// interface requires.
				return (int) mTrendScanPen.getPID();
			} else if (mCPen != null) {
				return mCPen.getPID();
			}

			return 0;
		}

		@Override
		public int getVID() throws RemoteException {
			log("setScanParam");

			if (mTrendScanPen != null) {
				return (int) mTrendScanPen.getVID();
			} else if (mCPen != null) {
				return mCPen.getVID();
			}

			return 0;
		}
	};

	private void log(String message) {
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}

}
