/*
 * Finds, pairs, remembers and connects a scanning pen over Bluetooth, with two search paths: a BLE
 * scan through BluetoothLeScanActive, whose finish callback picks a device, and a classic
 * discovery, whose broadcast receiver handles found devices, discovery end and bond changes. Pen
 * state sits in static fields shared with the one instance from getInstance. The chosen name and
 * address are persisted through PreferenceInfoManager and reported to the ResultReceiver from
 * setListener as negative result codes, where -1002 carries DeviceName and DeviceAddress. A usual
 * order is getInstance, setListener, registerOldBtReceiver, OpenBluetooth, then checkConnectable,
 * which loads the stored pen and either reports it or starts doBLESearch. connect hands the name
 * and address to Global.mBtService and sets the pen model that the scan-data methods use.
 */
package com.zenvetia.blemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.gartenex.cpen.demo.CPenCoreDemo;
import com.bralavia.libble.BluetoothLeScanActive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Handler, runnable, receiver and registration context are instance fields of the single object
 * held in mInstance. The pen state is static, so the static BLE callback reaches instance
 * behaviour only by calling getInstance(mContext).
 */
public class BluetoothManager {
    private final static String TAG = "BluetoothManager";

    /**
     * Name fragment that marks the second-generation BLE pen. It is used as the BLE scan filter
     * and to pick BralaVia_ScanPen in connect().
     */
    private final static String mBtLeName = "SCANPEN";
    /**
     * Reset to false when classic discovery finishes, and set true when that discovery ends
     * without a usable pen. The BOND_NONE case reads it to choose between sending a second -1005
     * and clearing the stored pen, then resets it to false.
     */
    private static boolean mBtPenNotFound = false;

    /**
     * An empty string means no pen is recorded. checkConnectable reloads name and address from
     * preferences, and they are written back whenever a pen is chosen or forgotten.
     */
    protected static String mDeviceAddress = "";
    protected static String mDeviceName = "";
    /**
     * The device chosen by the last search or bond. doBLESearch and the non-BLE path of
     * doBLESearch reset it to null before searching.
     */
    protected static BluetoothDevice mDevice = null;    // Bluetooth Device

    /**
     * Only forgetScanPen sets this, to true after it disconnects a connected pen. Other code reads
     * it only through getIsAutoConnect.
     */
    protected static boolean mIsAutoConnect = true; // 自動連線的判斷
    /**
     * Holds the boolean returned by Global.mBtService.connect. disconnect and disableBT clear it,
     * and while it is true checkDeviceConnect returns true before doing any search.
     */
    protected static boolean mIsConnected = false;
    protected static boolean mIsConnectFinish = false;
    /**
     * A search sets this true when it starts, and each path that ends a search, picks a device or
     * changes a bond clears it again.
     */
    protected static boolean mIsPairing = false;     // BT pairing state
    /**
     * While this is true on a BLE-capable device, the classic receiver drops every broadcast, and
     * checkConnectable will not start another search.
     */
    protected static boolean mIsBLEDiscover = false;  //  if in BLE discover?

    /**
     * Starts at 2, the BralaVia_ScanPen value, until connect reassigns it. Its value picks which
     * pen class getScanData, clearScanData, setScanParam and isDeviceConnected delegate to, and
     * UNKNOW makes them return null, -1 or false.
     */
    protected static int mUsedPenModel = 2;

    /**
     * These four values serve both as OpenBluetooth results and as the values written to
     * mIsNeedShowDialog.
     */
    public static final int FIND_CPEN = 0;              //  有找到智慧筆
    public static final int NONE_FUNDED = 1;            //  不支援藍芽裝置
    public static final int PARING_BEFORE_DEVICE = 2;   //  已經有配對的裝置
    public static final int HAS_MULTI_DEVICE = 3;       //  找到多個藍芽裝置

    /**
     * Values for mUsedPenModel, set by connect from the recorded device name.
     */
    public static final int UNKNOW = 0;
    public static final int CPen = 1;
    public static final int BralaVia_ScanPen = 2;

    public static PreferenceInfoManager mPreferenceInfoManager;

    /**
     * scanCPenProcessRunnable writes this field to record how a search ended. Inside this class it
     * is only logged, and it is public so callers can read the outcome.
     */
    public static int mIsNeedShowDialog = HAS_MULTI_DEVICE;
    /**
     * The BLE callback adds a device here only when contains finds no entry with the same address,
     * and it appends that device's RSSI to mDevicesRSSI at the same time. The classic receiver
     * adds pen devices without an RSSI entry.
     */
    public static ArrayList<BluetoothDevice> mDiscoveredDevices = new ArrayList<BluetoothDevice>();
    public static ArrayList<Integer> mDevicesRSSI = new ArrayList<Integer>();

    /**
     * Each getInstance call replaces this context. While it is null, isSupportBLE returns false
     * and no BLE list adapter can be built.
     */
    private static Context mContext = null;
    /**
     * Fetched lazily by enableBT, disableBT, isBtEnable and checkIfBonded1gPen. doDiscover and
     * stopBluetoothScanPen use it directly, so one of the fetching methods has to run before them.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static BluetoothManager mInstance = null;
    /**
     * Set by setListener. checkConnectable only starts a search when this is non-null, so the
     * listener should be set before searching.
     */
    private static ResultReceiver mBluetoothReceiver = null;
    /**
     * Passed as the duration to every startScan call in this class.
     */
    private final static int mSearchTime = 3000;    //  3 seconds
    private static boolean mTryNewPen = false;


    /**
     * Replaces mPreferenceInfoManager and mContext on every call, including when the existing
     * instance is returned, so the context from the latest call is the one that static code uses.
     */
    protected static BluetoothManager getInstance(Context context) {
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(context);

        if (mInstance == null) {
            mInstance = new BluetoothManager();
        }

        mContext = context;

        return mInstance;
    }

    /**
     * Only logs differences between the recorded name and address and those of mDevice. It does
     * nothing when mDevice is null and changes no state.
     */
    protected static void CheckDeviceCompatibility(String tag) {
        if (mDevice != null) {
            if (!mDeviceName.equals(mDevice.getName())) {
                log(tag + " : DeviceName mismatch! recorded = " + mDeviceName + " connected = " + mDevice.getName());
            }

            if (!mDeviceAddress.equals(mDevice.getAddress())) {
                log(tag + " : DeviceAddress mismatch! recorded = " + mDeviceAddress + " connected = " + mDevice.getAddress());
            }
        }
    }

    /**
     * doBLESearch creates a new scanner on each call, whereas the list adapter is built once and
     * cleared at the start of each search.
     */
    private static BluetoothLeScanActive mBtLeDiscover = null;
    private static LeDeviceListAdapter mLeDeviceListAdapter = null;

    /****************/
    /*     BLE      */
    /****************/
    private static final BluetoothLeScanActive.BLEStatusCallback mBtLeDiscoverCallback = new BluetoothLeScanActive.BLEStatusCallback() {
        // Only result 1 is handled. Each device the scanner found goes into the list adapter and
        // into mDiscoveredDevices, and then one device is chosen. A device whose address equals
        // the recorded address wins first. Failing that, once scanning has stopped with nothing
        // recorded and exactly one device listed, that device is taken. Any other case is passed
        // to scanCPenProcessRunnable, or only clears flags.
        @Override
        public void BLEActionStatus(int result) {
            log("Actionstatus = " + result);
            if (result == 1) {   //BLE_SCAN_FINISH
                log("藍芽4.0 BLE BluetoothLeScanActive.BluetoothLeScanActive.BLE_SCAN_FINISH");
                log("mBtLeDiscover.isScanning() = " + mBtLeDiscover.isScanning());
                // mLeDevices and mRssi are read at the same index, so the scanner is relied on to
                // keep the two lists the same length and order.
                int count = mBtLeDiscover.mLeDevices.size();
                log("found device count = " + count);


                if (count > 0) {
                    log("找到裝置");
                } else {
                    log("找不到裝置");
                }

                for (int i = 0; i < count; i++) {
                    BluetoothDevice device = mBtLeDiscover.mLeDevices.get(i);
                    int rssi = mBtLeDiscover.mRssi.get(i);

                    mLeDeviceListAdapter.addDevice(device, rssi);

                    // BluetoothDevice equality compares addresses, so a device reported twice is
                    // stored only once here, along with the RSSI from its first report.
                    if (!mDiscoveredDevices.contains(device)) {
                        mDiscoveredDevices.add(device);
                        mDevicesRSSI.add(rssi);
                    }

                    log("mDeviceAddress = " + mDeviceAddress + " device found = " + device.getAddress());
                    // Only the address is compared. A match returns at once, so devices later in
                    // the scanner list are not copied. For example, if the third of five devices
                    // matches, devices four and five reach neither the adapter nor
                    // mDiscoveredDevices.
                    if (device.getAddress().equals(mDeviceAddress)) {    // 找到已經配對的二代筆
                        // This is the same startScan call, with an empty filter and false, that
                        // selectBLEDevice makes when the user picks a device.
                        mBtLeDiscover.startScan("", mSearchTime, false);

                        // mDeviceName is left unchanged here, so the name that is persisted and
                        // sent is the recorded one and not device.getName().
                        mDevice = device;

                        // 提前更改狀態, 下次進來, 自動跳過以下判斷條件
                        mIsPairing = false;
                        mIsBLEDiscover = false;

                        mPreferenceInfoManager.setDeviceName(mDeviceName);
                        mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
                        if (mBluetoothReceiver != null) {
                            Bundle data = new Bundle();
                            data.putString("DeviceName", mDeviceName);
                            data.putString("DeviceAddress", mDeviceAddress);

                            mBluetoothReceiver.send(-1002, data);
                        }

                        log("回調函數找到已經配對的二代筆, 關閉進度對話盒.");

                        return;
                    }
                }


                // 沒有先前已經配對過的裝置, 也沒有正在配對
                if (!mBtLeDiscover.isScanning() && mDevice == null && mDeviceName.isEmpty() && mLeDeviceListAdapter.getCount() == 1) {
                    log("只找到一個裝置, 立即建立連線");
                    // Index 0 of the list adapter is the only entry, because getCount() was just
                    // checked to be 1.
                    mDevice = mLeDeviceListAdapter.getDevice(0);
                    mDeviceName = mDevice.getName();
                    mDeviceAddress = mDevice.getAddress();

                    // 提前更改狀態, 下次進來, 自動跳過以下判斷條件
                    mIsPairing = false;
                    mIsBLEDiscover = false;

                    mPreferenceInfoManager.setDeviceName(mDeviceName);
                    mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
                    if (mBluetoothReceiver != null) {
                        Bundle data = new Bundle();
                        data.putString("DeviceName", mDeviceName);
                        data.putString("DeviceAddress", mDeviceAddress);

                        mBluetoothReceiver.send(-1002, data);
                    }

                    log("回調函數只有找到一個裝置, 立即連線並且關閉進度對話盒.");

                } else if (!mBtLeDiscover.isScanning() && mDevice == null && mLeDeviceListAdapter.getCount() != 0) {
                    // 需要使用者確認配對何要連接哪支藍芽裝置
                    log("需要使用者確認是否要連接另外一支二代筆?");
                    log("mLeDeviceListAdapter.getCount() = " + mLeDeviceListAdapter.getCount());

                    // The callback is static, so it gets the instance through getInstance and asks
                    // it to post scanCPenProcessRunnable. Because mDiscoveredDevices is non-empty
                    // here, the runnable takes its matching branch.
                    intermediate(BluetoothManager.getInstance(mContext));

                    if (mBluetoothReceiver != null)
                        mBluetoothReceiver.send(-1004, Bundle.EMPTY);

                } else if (!mBtLeDiscover.isScanning() && mDevice == null && mLeDeviceListAdapter.getCount() == 0) {
                    // With nothing listed, the runnable finds mDiscoveredDevices empty and either
                    // starts classic discovery or sends -1004, depending on mIsNeedScanCPEN.
                    log("一連線之後就會遺忘原來配對過的筆");

                    intermediate(BluetoothManager.getInstance(mContext));

                    // update view
                    mLeDeviceListAdapter.notifyDataSetChanged();
                } else if (!mBtLeDiscover.isScanning()) {
                    // 提前更改狀態, 下次進來, 自動跳過以下判斷條件
                    mIsPairing = false;
                    mIsBLEDiscover = false;

                    log("找不到任何二代筆裝置, 而且掃描已經停止, 關閉進度對話盒.");
                }
            }
        }
    };

    /**
     * Lets the static BLE callback reach the instance method showLeDevice.
     */
    private static void intermediate(BluetoothManager manager) {
        manager.showLeDevice();
    }

    /*****************************************/
    /*      Old(BT 2.0) BT Behavior          */
    /*****************************************/
    private final Handler mHandler = new Handler();
    /**
     * When isNeedScanCPEN(false) has been called, paths that would fall back to classic discovery
     * instead end the search, sending -1004 from the runnable or -1005 from doBLESearch.
     */
    private boolean mIsNeedScanCPEN = true;
    /**
     * Runs on mHandler after a BLE scan ends. An empty mDiscoveredDevices either starts classic
     * discovery or ends the search with -1004. The two empty-list branches act the same and differ
     * only in their logs, and the first is chosen when the recorded name lacks the BLE marker. A
     * non-empty list is searched for the recorded pen.
     */
    final Runnable scanCPenProcessRunnable = new Runnable() {
        @Override
        public void run() {
            int found_device_count = mDiscoveredDevices.size();

            log("in handler mDiscoveredDevices.size() = " + found_device_count);

            if (found_device_count <= 0 && !(mDeviceName.contains(mBtLeName))) {
            /*== 在這邊找一代筆 ==*/
                log("2 找不到二代筆可以配對, 檢查一代筆");

                log("因為找不到二代筆可以配對, 但是要檢查一代筆, 關閉進度對話盒.");
                log("因為找不到二代筆可以配對, 但是要檢查一代筆, 關閉進度對話盒. mIsNeedShowDialog: " + mIsNeedShowDialog);

                mIsBLEDiscover = false;

                if (mIsNeedScanCPEN) {
                    doDiscover();
                    // mIsNeedShowDialog is set after doDiscover has started discovery, and
                    // discovery results arrive later through mOldBluetoothDiscoverReceiver.
                    mIsNeedShowDialog = FIND_CPEN;
                } else {
                    mIsNeedShowDialog = NONE_FUNDED;
                    mIsPairing = false;
                    if (mBluetoothReceiver != null)
                        mBluetoothReceiver.send(-1004, Bundle.EMPTY);
                }

            } else if (found_device_count <= 0) { // 換一代筆
                log("找不到掃瞄筆, mBluetoothReceiver = " + mBluetoothReceiver + " mIsNeedShowDialog: " + mIsNeedShowDialog);
                mIsBLEDiscover = false;

                if (mIsNeedScanCPEN) {
                    doDiscover();
                    mIsNeedShowDialog = FIND_CPEN;
                } else {
                    mIsNeedShowDialog = NONE_FUNDED;
                    mIsPairing = false;
                    if (mBluetoothReceiver != null)
                        mBluetoothReceiver.send(-1004, Bundle.EMPTY);
                }

            } else {    // found_device_count > 0

                mHandler.removeCallbacks(null, null);

                BluetoothDevice device = null;
                String deviceName = null;
                String deviceAddress = null;

                for (int i = 0; i < found_device_count; i++) {
                    device = mDiscoveredDevices.get(i);
                    deviceName = device.getName();
                    deviceAddress = device.getAddress();

                    // Both the name and the address must equal the record. The first match is
                    // taken and reported with -1002, and the break stops the search there.
                    if (deviceName.equals(mDeviceName) && deviceAddress.equals(mDeviceAddress)) {
                        mDevice = device;

                        // store 'BT_FINISH' intermediate state
                        mPreferenceInfoManager.setDeviceName(mDeviceName);
                        mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
                        if (mBluetoothReceiver != null) {
                            Bundle data = new Bundle();
                            data.putString("DeviceName", mDeviceName);
                            data.putString("DeviceAddress", mDeviceAddress);

                            mBluetoothReceiver.send(-1002, data);
                        }

                        break;
                    } else {
                        continue;
                    }
                }

                // The search flags are cleared whether or not a match was found. The outcome code
                // then depends only on whether mDevice is set after the loop.
                mIsPairing = false;
                mIsBLEDiscover = false;

                if (mDevice != null) {
                    mIsNeedShowDialog = PARING_BEFORE_DEVICE;
                } else {
                    mIsNeedShowDialog = HAS_MULTI_DEVICE;
                }

                log("不論裝置列表中是否有已經配對的二代筆, 已經搜尋完畢了, 關閉進度對話盒.　mIsNeedShowDialog: " + mIsNeedShowDialog);
            }
        }
    };

    /**
     * Handles classic discovery broadcasts. When BLE is supported and a BLE search has set
     * mIsBLEDiscover, every broadcast is dropped. ACTION_PAIRING_REQUEST is registered but matches
     * none of the three branches, so it falls through with no effect.
     */
    private final BroadcastReceiver mOldBluetoothDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            log("mOldBluetoothDiscoverReceiver isSupportBLE(): " + isSupportBLE() + " mIsBLEDiscover: " + mIsBLEDiscover);
            if (isSupportBLE() && mIsBLEDiscover) {
                log("in BLE Discover");
                return;
            }

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // ACTION_FOUND keeps only devices whose name contains the marker that connect maps
                // to CPen. The first such device cancels discovery, after which the system sends
                // ACTION_DISCOVERY_FINISHED, which is handled below.
                BluetoothDevice device = null;
                String name = null;
                String address = null;

                log("BluetoothDevice.ACTION_FOUND");
                log("ACTION_FOUND");

                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                name = device.getName();
                address = device.getAddress();


                android.util.Log.i("DeviceTrace", "******** found device name = " + name + " address = " + address);
                // Devices carrying the BLE marker that turn up in classic discovery are only
                // logged and are never added to the list.
                if(name!=null && name.contains(mBtLeName))
                {
                    android.util.Log.i("DeviceTrace", "******** 一代筆的掃瞄過程中, 找到二代筆 : name = " + name + " address = " + address);
                }

                log("1 device.getName = " + name);
                log("1 device.getAddress = " + address);
                log("1 expected deviceName = " + mDeviceName);
                log("1 expected deviceAddress = " + mDeviceAddress);

                // A device reported without a name is ignored.
                if (name != null) {
                    // skip extra Bluetooth devices
                    // 只有找到筆才跳往下執行
                    boolean isPen = name.indexOf("WorldPenScan") != -1;
                    if (!isPen) {
                        return;
                    }
                    mDiscoveredDevices.add(device);
                    mBluetoothAdapter.cancelDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Only the first list entry is examined. The result code tells the listener
                // whether no pen was found (-1000) or bonding is in progress (-1007), and a
                // BOND_NONE pen that starts bonding reports later through
                // ACTION_BOND_STATE_CHANGED.
                BluetoothDevice device;
                int bondstate;

                log("BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
                log("1 ACTION_DISCOVERY_FINISHED");

                if (isSupportBLE() && mBtLeDiscover != null) {
                    log("1 是否正在搜尋 BLE?" + mBtLeDiscover.isScanning());
                }

                log("1 if adaper is Discovering ? " + mBluetoothAdapter.isDiscovering());

                int discovered_device_count = mDiscoveredDevices.size();
                mBtPenNotFound = false;

                log("1 mDiscoveredDevices.size() = " + discovered_device_count);

                // With an empty list, mBtPenNotFound is set so that the later BOND_NONE handling
                // sends a second -1005 and does not wipe the stored pen.
                if (discovered_device_count == 0) {
                    mIsPairing = false;
                    if (mBluetoothReceiver != null) {
                        log("1 送出找不到藍牙筆的訊息");
                        mBluetoothReceiver.send(-1000, Bundle.EMPTY);
                    }

                    mBtPenNotFound = true;
                    mDiscoveredDevices.clear();

                } else if (discovered_device_count >= 1) {
                    device = mDiscoveredDevices.get(0);
                    log("name = " + device.getName());

                    String aDeviceName = device.getName();

                    // mDiscoveredDevices is shared with the BLE callback, so the first entry is
                    // checked again for the marker before any bonding is tried.
                    if (aDeviceName == null || !(aDeviceName.contains("WorldPenScan"))) {
                        log("一代筆探詢完畢, 取消進度對話盒");

                        mIsPairing = false;
                        log("isSupportBLE() = " + isSupportBLE() + " && mBtLeDiscover.isScanning() = " + mBtLeDiscover.isScanning());
                        mBtPenNotFound = true;
                        mDiscoveredDevices.clear();
                        mBluetoothReceiver.send(-1000, Bundle.EMPTY);

                        return;
                    }

                    try {
                        bondstate = device.getBondState();

                        switch (bondstate) {
                            // An unbonded pen gets a fixed PIN and a bond request through
                            // ClsUtils. When createBond returns true the method returns and waits
                            // for the bond broadcast. When it returns false, control breaks to the
                            // closing logs without sending anything to the listener.
                            case BluetoothDevice.BOND_NONE:
                                log("## BluetoothAdapter.ACTION_DISCOVERY_FINISHED BondState == BluetoothDevice.BOND_NONE");
                                log("start pairing");
                                ClsUtils.setPin(device.getClass(), device, "1234");
                                boolean result = ClsUtils.createBond(device.getClass(), device);
                                log("2 createBound result = " + result);
                                if (result) {
                                    return;
                                }
                                break;
                            // An already bonded pen is unbonded, and the listener gets the same
                            // -1000 used when no pen is found.
                            case BluetoothDevice.BOND_BONDED:
                                log("BluetoothAdapter.ACTION_DISCOVERY_FINISHED BondState == BluetoothDevice.BOND_BONDED");
                                log("device already bonded, connected ? " + isConnected() + " isConnectFinish ? " + isConnectFinish() + " is Pairing ? " + isPairing());
                                log("一代筆探詢完畢, 取消進度對話盒");

                                boolean remove_status = ClsUtils.removeBond(device.getClass(), device);
                                log("2  remove bond status = " + remove_status + " device state = " + device.getBondState());

                                if (remove_status) {
                                    while (device.getBondState() != BluetoothDevice.BOND_NONE) ; // wait until unbonded
                                    log("2 current bond state = " + device.getBondState());
                                }

                                mBluetoothReceiver.send(-1000, Bundle.EMPTY);
                                return;
                            // Bonding is already under way, so the listener gets -1007 and the
                            // ACTION_BOND_STATE_CHANGED branch finishes the work.
                            case BluetoothDevice.BOND_BONDING:
                                mBluetoothReceiver.send(-1007, Bundle.EMPTY);
                                log("BluetoothAdapter.ACTION_DISCOVERY_FINISHED BondState == BluetoothDevice.BOND_BONDING");
                                log("device is bonding, connected ? " + isConnected() + " isConnectFinish ? " + isConnectFinish() + " isPairing ? " + isPairing());
                                return;
                        }

                    } catch (Exception e) {
                        // An exception thrown by the ClsUtils calls or by a send ends the handling
                        // with only a stack trace and no listener message.
                        e.printStackTrace();
                        log("一代筆探詢完畢, 取消進度對話盒");
                        return;
                    }
                }

                log("ACTION_DISCOVERY_FINISHED done");
                log("一代筆探詢完畢, 取消進度對話盒");

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The bond state is read from the device itself rather than from the intent
                // extras, and every case except BOND_BONDING clears mIsPairing.
                log("BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                BluetoothDevice remoteDevice = null;

                log("ACTION_BOND_STATE_CHANGED:");
                remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                log("device name = " + remoteDevice.getName());
                log("device address = " + remoteDevice.getAddress());

                int bondState = 0;
                bondState = remoteDevice.getBondState();
                log(" wait for bonding : " + bondState);

                switch (bondState) {
                    // -1005 is always sent first. When discovery had found no pen, a second -1005
                    // follows and the record stays. Otherwise the recorded pen is wiped in memory
                    // and in preferences, so the next checkConnectable sees nothing recorded.
                    case BluetoothDevice.BOND_NONE:
                        log("BluetoothDevice.BOND_NONE 取消配對");
                        log("cancel pairing......");
                        log("一代筆探詢完畢, 取消進度對話盒");

                        mBluetoothReceiver.send(-1005, Bundle.EMPTY);

                        if (mBtPenNotFound) {
                            if (mBluetoothReceiver != null) {
                                log("xxx 送出找不到藍牙筆的訊息");
                                mBluetoothReceiver.send(-1005, Bundle.EMPTY);
                            }

                            mBtPenNotFound = false;
                        } else {
                            mDeviceName = "";
                            mDeviceAddress = "";
                            mDevice = null;

                            mPreferenceInfoManager.setDeviceName(mDeviceName);
                            mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
                        }

                        mIsPairing = false;
                        mTryNewPen = false;
                        break;

                    case BluetoothDevice.BOND_BONDING:
                        log("BluetoothDevice.BOND_BONDING 正在配對 once: " + false);

                        log("pairing...... BOND_BONDING");

                        // pairing is not finished => wait it !
                        break;

                    // The bonded device becomes the current pen. Its name and address are copied
                    // into the record, persisted, and sent with -1002.
                    case BluetoothDevice.BOND_BONDED:
                        log("BluetoothDevice.BOND_BONDED 配對完成");
                        log("finish pairing......mBluetoothReceiver = " + mBluetoothReceiver);
                        log("一代筆探詢完畢, 取消進度對話盒");


                        mDeviceName = remoteDevice.getName();
                        mDeviceAddress = remoteDevice.getAddress();

                        //  runtime: set Bluetooth device
                        mDevice = remoteDevice;

                        mPreferenceInfoManager.setDeviceName(mDeviceName);
                        mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
                        if (mBluetoothReceiver != null) {
                            Bundle data = new Bundle();
                            data.putString("DeviceName", remoteDevice.getName());
                            data.putString("DeviceAddress", remoteDevice.getAddress());

                            mBluetoothReceiver.send(-1002, data);
                        }

                        log("BOND_BONDED : turn off pairing");
                        mIsPairing = false;
                        break;

                    // Reached for any bond state value other than the three constants above, and
                    // it ends pairing with -1005.
                    default:
                        log("BluetoothDevice.BOND_NONE default");
                        log("unknown action");
                        mIsPairing = false;

                        log("一代筆探詢完畢, 取消進度對話盒");
                        mBluetoothReceiver.send(-1005, Bundle.EMPTY);
                        break;
                }
            }
        }
    };

    /**
     * Maps enableBT codes to the shared constants: 0 becomes FIND_CPEN, 1 becomes NONE_FUNDED, and
     * anything else becomes PARING_BEFORE_DEVICE. For example, an adapter that is off and refuses
     * enable() gives 2 and returns PARING_BEFORE_DEVICE. A null context returns HAS_MULTI_DEVICE
     * without touching the adapter.
     */
    protected int OpenBluetooth(Context context) {
        int status = NONE_FUNDED;

        if (context == null)
            return HAS_MULTI_DEVICE;

        status = enableBT();

        //status = 0 代表成功開啟藍牙裝置
        //status = 1 代表目前裝置沒有支援藍芽裝置
        //status = 2 代表打開藍芽裝置失敗
        switch (status) {
            case 0:
                status = FIND_CPEN;
                break;
            case 1:
                status = NONE_FUNDED;
                break;
            default:
                status = PARING_BEFORE_DEVICE;
        }

        return status;
    }

    /**
     * Returns 1 when the platform has no adapter, 2 when enable() is refused, and 0 otherwise. A 0
     * after enable() means only that turning on was requested, because the adapter switches on
     * asynchronously.
     */
    protected int enableBT() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter == null) {
            return 1;
        }

        if (mBluetoothAdapter.isEnabled() == false) {
            if (mBluetoothAdapter.enable() == false) {
                return 2;
            }
        }

        return 0;
    }

    // 關閉藍牙開關
    protected void disableBT() {
        // A connected pen is disconnected before the adapter is disabled. mIsConnected ends up
        // false even when the adapter was already off.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter == null) {
            return;
        }

        if (mBluetoothAdapter.isEnabled()) {
            if (mIsConnected == true) {
                disconnect();
            }

            mBluetoothAdapter.disable();
        }

        mIsConnected = false;
    }

    /**
     * Only stores the flag. disconnect resets it, and isConnectFinish reads it.
     */
    protected void setIsConnectFinish(boolean isFinish) {
        log("setIsConnectFinish : isFinish = " + isFinish);
        mIsConnectFinish = isFinish;
    }

    protected void setIsConnect(boolean isConnected) {
        mIsConnected = isConnected;
    }

    // 用來設定 mIsAutoConnect的值
    protected void setIsAutoConnect(boolean isAutoConnect) {
        mIsAutoConnect = isAutoConnect;
    }

    // 用來取得 mIsAutoConnect目前的值
    protected boolean getIsAutoConnect() {
        log("getIsAutoConnect, value = " + mIsAutoConnect);
        return mIsAutoConnect;
    }

    /**
     * Delegates to the pen class chosen by mUsedPenModel and returns null while the model is
     * UNKNOW.
     */
    protected byte[] getScanData() {
        if (mUsedPenModel == CPen)
            return CPenCoreDemo.getScanData();
        else if (mUsedPenModel == BralaVia_ScanPen)
            return TrendScanPen.getScanData();

        return null;
    }

    /**
     * Does nothing while the model is UNKNOW.
     */
    protected void clearScanData() {
        if (mUsedPenModel == CPen)
            CPenCoreDemo.clearScanData();
        else if (mUsedPenModel == BralaVia_ScanPen)
            TrendScanPen.clearScanData();
    }

    /**
     * paramNum is saved to preferences whatever the model is, but -1 is returned when no pen class
     * handled it.
     */
    protected int setScanParam(int paramNum) {
        int quality = -1;

        if (mUsedPenModel == CPen)
            quality = CPenCoreDemo.getInstance().setScanParam(paramNum);
        else if (mUsedPenModel == BralaVia_ScanPen)
            quality = TrendScanPen.getInstance().setScanParam(paramNum);

        mPreferenceInfoManager.setScanImageQuality(paramNum);
        return quality;
    }

    /**
     * Calls startScan with the BLE filter and false, then empties the scanner's device and RSSI
     * lists. Classic discovery is cancelled only if it is running, which needs mBluetoothAdapter
     * to be non-null.
     */
    protected void stopBluetoothScanPen() {
        if (isSupportBLE() && mBtLeDiscover != null) {
            mBtLeDiscover.startScan(mBtLeName, mSearchTime, false);

            mBtLeDiscover.mLeDevices.clear();
            mBtLeDiscover.mRssi.clear();
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        mDiscoveredDevices.clear();
        mIsPairing = false;
    }

    /**
     * Needs a context, API level 18 or higher, and the system BLE feature. Any missing condition
     * returns false, which sends searches down the classic path.
     */
    protected boolean isSupportBLE() {
        return mContext != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    protected void isNeedScanCPEN(boolean needScanCPEN) {
        // Read by scanCPenProcessRunnable, doBLESearch and checkDeviceConnect before they fall
        // back to classic discovery.
        mIsNeedScanCPEN = needScanCPEN;
    }

    /****************/
    /*     BLE      */
    /****************/
    protected void doBLESearch(Handler handler, boolean needForceToChoise) {
        // With BLE, every list is reset, mDevice is set to null, and a timed scan starts.
        // mIsBLEDiscover is the negation of needForceToChoise. checkConnectable passes true, which
        // leaves the classic receiver active, and a recorded BLE pen passes false, which mutes the
        // receiver. Without BLE, classic discovery runs, or the listener gets -1005 when that has
        // been disabled.
        if (isSupportBLE() == true) {

            if (mLeDeviceListAdapter == null) {
                mLeDeviceListAdapter = new LeDeviceListAdapter(mContext);
            }

            mBtLeDiscover = new BluetoothLeScanActive(mContext);

            if (mBtLeDiscover != null) {
                mBtLeDiscover.setActionCallback(mBtLeDiscoverCallback);

                mBtLeDiscover.mLeDevices.clear();
                mBtLeDiscover.mRssi.clear();
                mDiscoveredDevices.clear();
                mLeDeviceListAdapter.clear();

                mDevice = null;
                mIsPairing = true;
                mIsBLEDiscover = !needForceToChoise;  // 一探測到就自動進行連線.

                mBtLeDiscover.startScan(mBtLeName, mSearchTime, true);
            }

            log("doBLESearch BLE");
        } else {
            // The non-BLE path sends -1005 without a null check, so setListener must have run if
            // mIsNeedScanCPEN is false.
            mDiscoveredDevices.clear();
            mDevice = null;
            if (mIsNeedScanCPEN)
                doDiscover();
            else
                mBluetoothReceiver.send(-1005, Bundle.EMPTY);

            log("doBLESearch Old Bluetooth");
        }
    }

    // BT Discover without the Handler
    protected void doDiscover() {
        // Bonds with marked pens are removed first, so a pen found again will be in BOND_NONE and
        // go through the pairing path. startDiscovery's result is only logged, and mIsPairing
        // stays true even if discovery did not start. Results arrive through the receiver that
        // registerOldBtReceiver set up.
        log("doDiscover(Handler mHandler)");
        mDiscoveredDevices.clear();
        removeBondedDevice();    // for sure empty Bonded Devices

        // Request discover from BluetoothAdapter
        boolean scan_status;

        mIsPairing = true;

        log("issue discover");
        scan_status = mBluetoothAdapter.startDiscovery();
        log("scan_status = " + scan_status);
        log("issue discover done");
    }

    /**
     * Returns without doing anything when the adapter is off. Otherwise each bonded device whose
     * name contains the marker gets removeBond through ClsUtils, and a failure on one device only
     * prints a trace before the loop moves on.
     */
    private void removeBondedDevice() {

        if (isBtEnable() == false)
            return;

        log("State = " + mBluetoothAdapter.getState());

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        log("BondedDevice.size = " + pairedDevices.size());

        BluetoothDevice device = null;
        String name = null;
        String address = null;

        for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext(); ) {
            device = it.next();
            name = device.getName();
            address = device.getAddress();

            log("0 found device name = " + name);
            log("0 found device address = " + address);

            int index = -1;
            if (name != null) {
                index = name.indexOf("WorldPenScan");
            }
            log("index = " + index);

            if (index != -1) {
                try {
                    boolean remove_status = ClsUtils.removeBond(device.getClass(), device);
                    log(" remove bond status = " + remove_status + " device state = " + device.getBondState());

                    if (remove_status) {
                        while (device.getBondState() != BluetoothDevice.BOND_NONE) ; // wait until unbonded
                        log("current bond state = " + device.getBondState());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns false when the adapter is off or the context is null. A recorded CPen name triggers
     * unbonding of the bonded device matching both name and address, and any other record, empty
     * included, is simply cleared. Preferences are rewritten only when unpair_status ends up true.
     */
    protected boolean forgetScanPen(Context context) {
        boolean unpair_status = false;

        if (isBtEnable() == false || context == null) return unpair_status;

        if (isDeviceConnected() == true) {
            disconnect();

            // 自動連線功能設定為真, 以便下次取得筆時, 會自動連到布丁筆
            setIsAutoConnect(true);
        }

        if (mDeviceName.contains("WorldPenScan")) {
            int retry = 0;
            // Each of the three passes first waits for STATE_ON. The first successful match clears
            // mDeviceName, so later passes compare against an empty name and normally match
            // nothing.
            for (retry = 0; retry < 3; retry++) {
                while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) ;

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    String address = device.getAddress();

                    if (!(mDeviceName.equals(name)) || !(address.equals(mDeviceAddress)))
                        continue;

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        try {
                            boolean remove_status = ClsUtils.removeBond(device.getClass(), device);
                            if (remove_status) {
                                while (device.getBondState() != BluetoothDevice.BOND_NONE) ;
                            }

                            // Works as a logical OR, so one successful removeBond in any pass
                            // keeps unpair_status true.
                            if ((unpair_status == true) || (remove_status == true))
                                unpair_status = true;
                            else
                                unpair_status = false;

                            // The record is cleared even when removeBond returned false, which
                            // leaves unpair_status false and the preferences unchanged.
                            mDevice = null;
                            mDeviceAddress = "";
                            mDeviceName = "";

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            unpair_status = true;
            mDevice = null;
            mDeviceAddress = "";
            mDeviceName = "";
        }


        // 不論有沒有連接裝置, 都可以存下來
        if (unpair_status) {
            // If unbonding failed, memory may already hold an empty record while preferences still
            // hold the old pen, and checkConnectable reloads the old values.
            mPreferenceInfoManager.setDeviceName(mDeviceName);
            mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
        }

        return unpair_status;
    }

    protected boolean isConnected() {
        return mIsConnected;
    }

    protected String getDeviceName() {
        return mDeviceName;
    }

    protected String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * mUsedPenModel is set only when the service exists. mBtLeName is tested first, so a name
     * containing both markers counts as BralaVia_ScanPen.
     */
    protected void connect() {

        // Does nothing but log when the service is absent, and mIsConnected keeps its value in
        // that case.
        if (Global.mBtService != null) {
            Log.d("20180906traceLog", "BluetoothManager connect() Global.mBtService != null");
            try {
                Log.d("20180906traceLog", "BluetoothManager connect() mDeviceName: "+mDeviceName+" mDeviceAddress: "+mDeviceAddress);
                // A RemoteException leaves mIsConnected unchanged, but the pen model below is
                // still set.
                mIsConnected = Global.mBtService.connect(mDeviceName, mDeviceAddress);
                Log.d("20180906traceLog", "BluetoothManager mIsConnected() mIsConnected: "+mIsConnected);
            } catch (RemoteException e) {
                Log.d("20180906traceLog", "BluetoothManager connect() e: "+e);
                e.printStackTrace();
            }

            if (mDeviceName.contains(mBtLeName)) {
                mUsedPenModel = BralaVia_ScanPen;
            } else if (mDeviceName.contains("WorldPenScan")) {
                mUsedPenModel = CPen;
            } else
                mUsedPenModel = UNKNOW;
        }else{
            Log.d("20180906traceLog", "BluetoothManager connect() Global.mBtService == null");
        }
    }


    /**
     * close is called only when the service exists and mIsConnected is true. Both flags are
     * cleared afterwards in every case, including after a RemoteException.
     */
    protected void disconnect() {
        try {
            if (Global.mBtService != null && mIsConnected == true) {
                Global.mBtService.close();
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        mIsConnected = false;
        mIsConnectFinish = false;
    }


    protected boolean isConnectFinish() {
        return mIsConnectFinish;
    }

    /**
     * Asks the active pen class directly instead of reading mIsConnected, so the two can differ.
     * It returns false while the model is UNKNOW.
     */
    public boolean isDeviceConnected() {
        if (mUsedPenModel == CPen)
            return CPenCoreDemo.isConnect();
        else if (mUsedPenModel == BralaVia_ScanPen)
            return TrendScanPen.isConnect();

        return false;
    }

    protected BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    /**
     * Ends the BLE scan and stores the chosen device. Both branches store and send the same data.
     */
    protected void selectBLEDevice(BluetoothDevice aDevice) {
        // mBtLeDiscover must be non-null, which means doBLESearch must have run before this.
        mBtLeDiscover.startScan("", mSearchTime, false);

        mHandler.removeCallbacks(null, null);
        log("按下\"裝置\"按鈕, 關閉進度對話盒.");

        // With a recorded "A" and a chosen device "B", the first branch runs. With nothing
        // recorded, the else branch runs. The first branch is also taken for a pen with the same
        // name and address.
        if (mDeviceName.isEmpty() == false && (!(mDeviceName.equals(aDevice.getName())) || (mDeviceAddress.equals(aDevice.getAddress())))) {
            mDeviceName = aDevice.getName();
            mDeviceAddress = aDevice.getAddress();

            mIsPairing = false;
            mIsBLEDiscover = false;

            mDevice = aDevice;

            // store 'BT_FINISH' intermediate state
            mPreferenceInfoManager.setDeviceName(mDeviceName);
            mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
            if (mBluetoothReceiver != null) {
                Bundle data = new Bundle();
                data.putString("DeviceName", mDeviceName);
                data.putString("DeviceAddress", mDeviceAddress);
                mBluetoothReceiver.send(-1002, data);
            }

        } else {
            mDeviceName = aDevice.getName();
            mDeviceAddress = aDevice.getAddress();

            // 提前更改狀態, 下次進來, 自動跳過以下判斷條件
            mIsPairing = false;
            mIsBLEDiscover = false;

            mDevice = aDevice;

            // store 'BT_FINISH' intermediate state
            mPreferenceInfoManager.setDeviceName(mDeviceName);
            mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
            if (mBluetoothReceiver != null) {
                Bundle data = new Bundle();
                data.putString("DeviceName", mDeviceName);
                data.putString("DeviceAddress", mDeviceAddress);
                mBluetoothReceiver.send(-1002, data);
            }

        }
    }

    /**
     * A delay of 0 still runs the runnable on the handler's looper after the current work
     * finishes, not inline.
     */
    private void showLeDevice() {
        mHandler.postDelayed(scanCPenProcessRunnable, 0);
    }

    protected void setListener(ResultReceiver receiver) {
        // Replaces any earlier listener, and every later result code goes to this receiver.
        mBluetoothReceiver = receiver;
    }

    /**
     * Reloads the stored pen and checks it through checkDeviceConnect. A connected or bonded pen
     * is reported with -1002. Otherwise a BLE search starts, but only when not connected, not
     * already in a BLE discover, and a listener is set.
     */
    protected void checkConnectable() {

        Log.d("20180906traceLog", "BluetoothManager checkConnectable() ");

        log("checkConnectable");

        if (mContext != null) {
            // These preference values overwrite the in-memory record, so state set before a failed
            // forget is replaced here.
            mDeviceName = mPreferenceInfoManager.getDeviceName();
            mDeviceAddress = mPreferenceInfoManager.getDeviceAddress();

            CheckDeviceCompatibility(" ** getInstance : ");

            Log.d("20180906traceLog", "BluetoothManager checkConnectable() mContext != null");
        } else {
            Log.d("20180906traceLog", "BluetoothManager checkConnectable() mContext == null");
        }


        // checkDeviceConnect can start a search as a side effect. With a recorded BLE pen it calls
        // doBLESearch(null, false), which sets mIsBLEDiscover so no second search starts below.
        // With nothing recorded it returns false without searching, and the search below runs
        // instead.
        if (checkDeviceConnect() == true) {   // 是否已經連線?

            Log.d("20180906traceLog", "checkConnectable() 已連線");
            log("checkConnectable() 已連線");

            if (mBluetoothReceiver != null ) {
                Bundle data = new Bundle();
                mPreferenceInfoManager.setDeviceName(mDeviceName);
                mPreferenceInfoManager.setDeviceAddress(mDeviceAddress);
                data.putString("DeviceName", mDeviceName);
                data.putString("DeviceAddress", mDeviceAddress);

                mBluetoothReceiver.send(-1002, data);
            } else if(mBluetoothReceiver == null ) {
                // 這時候是真的沒有 Receiver 可以用
                log("why device not found, but mBluetoothReceiver is not null?");
            }
        } else { // 沒有可連接設備, 開始第一次搜尋

            log("checkConnectable() 未連線");

            log("bluetooth pen NOT found. Need Pairing? isConneted = " + isConnected() + " mIsBLEDiscover = " + mIsBLEDiscover);

            Log.d("20180906traceLog", "BluetoothManager checkConnectable() 未連線 mIsBLEDiscover: " + mIsBLEDiscover);

            boolean isconnected =
                    isConnected();
            Log.d("20180906traceLog", "BluetoothManager checkConnectable() 未連線 mIsBLEDiscover: " + mIsBLEDiscover + " isconnected: " + isconnected);

            // search only when not connected, not already in BLE discover and a receiver is set
            if (isconnected == false && mIsBLEDiscover == false && mBluetoothReceiver != null) {
                // doBLESearch sets mIsPairing too on the BLE path, while the non-BLE path depends
                // on this assignment or on doDiscover.
                mIsPairing = true;
                doBLESearch(null, true);
            }
        }

        log("mBluetoothReceiver = null? " + (mBluetoothReceiver == null));
        if (mBluetoothReceiver != null) {
            log("Check if BT_FINISH message dispatched?");
        }
    }

    /**
     * Remembers the registering context so that unregisterOldBtReceiver acts only when given that
     * same context.
     */
    protected void registerOldBtReceiver(Context context) {
        log("registerOldBtReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.registerReceiver(mOldBluetoothDiscoverReceiver, filter);
        mDiscoverRegisteredTo = context;
    }

    private Context mDiscoverRegisteredTo = null;

    /**
     * Does nothing for a different context or when nothing is registered, so a second call with
     * the same context is harmless.
     */
    protected void unregisterOldBtReceiver(Context context) {
        if (mDiscoverRegisteredTo != null && mDiscoverRegisteredTo == context) {
            context.unregisterReceiver(mOldBluetoothDiscoverReceiver);
            mDiscoverRegisteredTo = null;
        }
    }

    /**
     * Returns true when already connected, or when a CPen name is recorded and any bonded device
     * carries that marker. In the BLE case it starts a search and returns false, because the
     * outcome arrives later through the listener.
     */
    protected boolean checkDeviceConnect() {

        Log.d("20180906traceLog", "BluetoothManager checkDeviceConnect()");

        log("checkDeviceConnect");

        log("0 expected device name = " + mDeviceName);
        log("0 expected device address = " + mDeviceAddress);


        if (mBluetoothAdapter != null) {
            int scan_mode = mBluetoothAdapter.getScanMode();
            log("藍牙介面能力 = " + getBtAdapterCapString(scan_mode));

            int adapter_state = mBluetoothAdapter.getState();
            log("藍牙介面狀態 = " + getBtAdapterStateString(adapter_state));
        }


        if (isConnected() == true) {
            log("checkDeviceConnect() 已經連線了");
            log(" 已經連線了");
            return true;
        }

        // mDeviceName 完全沒有值, 表示從來沒有配對過
        if ((isSupportBLE() && mDeviceName.isEmpty()) || (mDeviceName.contains(mBtLeName))) {   // 二代筆
            // This branch is taken when BLE is supported and no name is recorded, or when the
            // recorded name has the BLE marker, and it returns false in every path. For example, a
            // recorded "SCANPEN-1" with its address leads to doBLESearch(null, false).
            if (mContext == null) {
                log("return false for mContext == null");
                return false;
            }

            // An empty name or address returns before any search, and checkConnectable then starts
            // the search itself.
            if (mDeviceName.isEmpty() || mDeviceAddress.isEmpty()) {
                log("return false for empty Device name and Address");
                return false;
            } else if (mDeviceName.isEmpty()) {
            /*== 在這邊找二代筆 ==*/
                log("checkDeviceConnect() mDeviceName.isEmpty()");

                log(" 先檢查 BLE 裝置, 如果沒有對應的裝置, 則檢查一般的裝置");
                doBLESearch(null, true);
            } else {
            /*== 在這邊找二代筆 ==*/
                log("checkDeviceConnect() !mDeviceName.isEmpty()");
                doBLESearch(null, false);
            }

            return false;

        } else {
            // Reached when BLE is unsupported or a name is recorded without the BLE marker.
            if (mDeviceName.contains("WorldPenScan")) {// 找一代筆
                log("checkDeviceConnect() mDeviceName.contains(WorldPenScan)");

                // True only when classic scanning is allowed and some bonded device carries the
                // CPen marker. That device need not be the recorded pen, because neither its name
                // nor its address is compared.
                if (mIsNeedScanCPEN && checkIfBonded1gPen() == true) {   // 一代筆已經配對
                    return true;
                }

                log("don't find BT Device");
                return false;
            }
        }

        // Reached when BLE is unsupported and nothing is recorded, or when the recorded name
        // contains neither marker.
        return false;
    }


    /**
     * Returns true as soon as any bonded device's name contains the CPen marker. The address is
     * only logged and is not compared against the record.
     */
    private boolean checkIfBonded1gPen() {
        int retry = 0;

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Each pass returns false unless the adapter is STATE_ON, then checks the bond list. A
        // name of null is skipped.
        for (retry = 0; retry < 3; retry++) {
            if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
                return false;
            log("State = " + mBluetoothAdapter.getState());

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            log("BondedDevice.size = " + pairedDevices.size());

            BluetoothDevice device = null;
            String name = null;
            String address = null;

            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext(); ) {
                device = it.next();
                name = device.getName();
                address = device.getAddress();

                log("0 found device name = " + name);
                log("0 found device address = " + address);

                int index = (name != null) ? name.indexOf("WorldPenScan") : -1;
                log("index = " + index);

                if (index != -1) {
                    log("Bluetooth Pen Found");

                    return true;
                }
            }
        }

        return false;
        }


        /**
         * Fetches the adapter if needed. When the platform has none it shows a toast, which needs
         * mContext, and returns false, and otherwise it reports whether the adapter is on.
         */
        protected boolean isBtEnable () {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, "not support bluetooth", Toast.LENGTH_SHORT).show();
                return false;
            }

            return mBluetoothAdapter.isEnabled();
        }


        /**
         * Logs the flag each time it is read.
         */
        protected boolean isPairing () {
            log("mIsPairing = " + mIsPairing);
            return mIsPairing;
        }

        /**
         * Every message goes to Log.d under TAG with a fixed prefix.
         */
        private static void log (String aMessage){
            Log.d(TAG, "aMessage: " + aMessage);
        }


        /**
         * Used only for logging, and any scan mode other than the three listed gives an empty
         * string.
         */
        protected String getBtAdapterCapString ( int scan_mode){
            String returnString = "";

            if (scan_mode == BluetoothAdapter.SCAN_MODE_NONE) {
                returnString += "藍牙介面關閉?";
            } else if (scan_mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                returnString += "本裝置不可探詢, 但是可以被連接";
            } else if (scan_mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                returnString += "本裝置可以被探詢, 也可以被連接";
            }

            return returnString;
        }

    /**
     * Used only for logging, and any state other than the eight listed gives an empty string.
     */
    protected String getBtAdapterStateString(int adapter_state) {
        String returnString = "";

        if (adapter_state == BluetoothAdapter.STATE_ON) {
            returnString += "藍牙介面已經打開";
        } else if (adapter_state == BluetoothAdapter.STATE_OFF) {
            returnString += "藍牙介面已經關閉";
        } else if (adapter_state == BluetoothAdapter.STATE_CONNECTED) {
            returnString += "藍牙裝置已經連接?";
        } else if (adapter_state == BluetoothAdapter.STATE_CONNECTING) {
            returnString += "藍牙裝置正在連接?";
        } else if (adapter_state == BluetoothAdapter.STATE_DISCONNECTED) {
            returnString += "藍牙裝置已經斷線?";
        } else if (adapter_state == BluetoothAdapter.STATE_DISCONNECTING) {
            returnString += "藍牙裝置正在斷線?";
        } else if (adapter_state == BluetoothAdapter.STATE_TURNING_OFF) {
            returnString += "藍牙介面正在關閉";
        } else if (adapter_state == BluetoothAdapter.STATE_TURNING_ON) {
            returnString += "藍牙介面正在打開";
        }

        return returnString;
    }
}
