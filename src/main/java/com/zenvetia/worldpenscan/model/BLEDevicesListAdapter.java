/*
 * Shows one row per Bluetooth device: the row has the device name, address and an RSSI value. The
 * device list and the RSSI list are read at the same position, so the RSSI list must be at least
 * as long as the device list, which sets the count. Both lists are the caller's own objects,
 * stored by reference, so the caller's later changes appear the next time rows are drawn. Each
 * row's views are looked up once, kept in a ViewTag set as the row's tag, and reused when the list
 * recycles that row.
 */
package com.zenvetia.worldpenscan.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;

public class BLEDevicesListAdapter extends BaseAdapter {
    private ArrayList<BluetoothDevice> mLeDevices;
    private ArrayList<Integer> mRSSI;
    private LayoutInflater mInflater;
    /**
     * Replaced on every getView call, so it only ever holds the holder of the row drawn last.
     */
    private ViewTag mViewTag;

    public BLEDevicesListAdapter(Context context, ArrayList<BluetoothDevice> argArray, ArrayList<Integer> rssi_Array) {
        mLeDevices = argArray;
        mRSSI = rssi_Array;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mLeDevices.size();
    }

    public Object getItem(int position) {
        return mLeDevices.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_device, null);
            mViewTag = new ViewTag((TextView) convertView.findViewById(R.id.device_name),
                    (TextView) convertView.findViewById(R.id.device_address),
                    (TextView) convertView.findViewById(R.id.device_rssi));
            convertView.setTag(mViewTag);
        } else {
            // A recycled row already carries its ViewTag, so findViewById is skipped.
            mViewTag = (ViewTag) convertView.getTag();
        }

        BluetoothDevice device = mLeDevices.get(position);
        // The signal value is shown as a label, for example -60 becomes "RSSI:-60"; a null entry
        // at this position would throw.
        String deviceRSSI = "RSSI:" + mRSSI.get(position).toString();
        final String deviceName = device.getName();
        final String deviceAdd = device.getAddress();
        // A null or empty name clears the text, so a recycled row does not show the previous
        // device's name.
        if (deviceName != null && deviceName.length() > 0)
            mViewTag.mDeviceName.setText(deviceName);
        else
            mViewTag.mDeviceName.setText("");
        mViewTag.mDeviceAddress.setText(deviceAdd);
        mViewTag.mDeviceRSSI.setText(deviceRSSI);
        return convertView;
    }

    /**
     * Returns the same object as getItem, but typed as a BluetoothDevice so callers need no cast.
     */
    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    class ViewTag {
        TextView mDeviceName;
        TextView mDeviceAddress;
        TextView mDeviceRSSI;

        public ViewTag(TextView mDeviceName, TextView mDeviceAddress, TextView mDeviceRSSI) {
            this.mDeviceName = mDeviceName;
            this.mDeviceAddress = mDeviceAddress;
            this.mDeviceRSSI = mDeviceRSSI;
        }
    }
}
