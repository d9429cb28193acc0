/*
 * Declares the callbacks a listener implements to receive scan-pen events. These are status
 * changes given as one of the int codes below plus an Intent, raw image bytes, button presses, the
 * battery level and the firmware version string. When several pens are found, the listener also
 * receives the device list with signal strengths.
 */
package com.zenvetia.blemanager;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;

public interface ScanCallBack {
    String BLUETOOTH_ERROR_CODE = "BLUETOOTH_ERROR_CODE";
    String DATA = "DATA";
    String DEVICE_INFO = "DEVICE_INFO";

    int SCAN_FINISH = 0;
    int SCAN_NOT_FOUND = 1;
    int SCAN_TIMEOUT = 2;
    int SCAN_ERROR = 3;
    int CONNECT = 4;
    int DISCONNECT = 5;
    int CONNECT_FAIL = 6;
    int CONNECTING = 7;
    int CPEN_BONDING = 8;


    void scanPenStatus(int status,Intent data);

    void scanPenImage(byte[] data);

    void scanPenButton();

    void scanPenUpdateBattery(int battery);
    void scanPenUpdateFirmware(String firmwareVersion);

    void haveMultiScanPen(ArrayList<BluetoothDevice> dev,ArrayList<Integer> rssi);
}
