package com.zenvetia.worldpenscan.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the pen service (com.zenvetia.blemanager.BluetoothService). The service runs in
 * the app's own process, so the binder is a local one: asInterface hands back the Stub itself.
 */
public interface IBluetoothService extends IInterface {

	boolean connect(String deviceName, String deviceAddress) throws RemoteException;

	void close() throws RemoteException;

	byte[] getScanData() throws RemoteException;

	void clearScanData() throws RemoteException;

	void SetupForCJKScan() throws RemoteException;

	void SetupForNonCJKScan() throws RemoteException;

	boolean isConnect() throws RemoteException;

	int setScanParam(int iParams) throws RemoteException;

	int getPID() throws RemoteException;

	int getVID() throws RemoteException;

	abstract class Stub extends Binder implements IBluetoothService {

		public static IBluetoothService asInterface(IBinder obj) {
			// Only a binder from this process passes. A proxy from another process gives null.
			if (obj instanceof IBluetoothService) {
				return (IBluetoothService) obj;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is its own binder.
			return this;
		}
	}
}
