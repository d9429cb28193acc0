package com.zenvetia.blemanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenvetia.worldpenscan.model.BLEDevicesListAdapter;

import java.util.ArrayList;

/**
 * The devices found by a BLE search, each listed once with its first RSSI reading. The rows are
 * drawn by BLEDevicesListAdapter over the same two lists.
 */
public class LeDeviceListAdapter extends BLEDevicesListAdapter {
    private final ArrayList<BluetoothDevice> mLeDevices;
    private final ArrayList<Integer> mRssi;

    public LeDeviceListAdapter(Context context) {
        this(context, new ArrayList<BluetoothDevice>(), new ArrayList<Integer>());
    }

    /**
     * The same list objects go to the superclass, so devices added here appear in the rows it
     * draws.
     */
    private LeDeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices, ArrayList<Integer> rssi) {
        super(context, devices, rssi);
        mLeDevices = devices;
        mRssi = rssi;
    }

    public void addDevice(BluetoothDevice device, int rssi) {
        // mRssi[i] belongs to mLeDevices[i]. A device seen again keeps its first reading;
        // BluetoothDevice equality is by address.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            mRssi.add(rssi);
        }
    }

    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        // Both lists are cleared together to keep the indices paired.
        mLeDevices.clear();
        mRssi.clear();
    }
}
