/*
 * Connects to a scanning pen and turns connection events and finished scans into ScanCallBack
 * calls with numeric status codes. One shared instance wraps the BluetoothManager singleton.
 * Events arrive by two routes: a ResultReceiver installed as the manager's listener, which gets
 * negative result codes, and a local broadcast receiver for the action "com.zenvetia.blemanager",
 * which gets an int "code" extra. The context, window, image path and name are static and set by
 * the five-argument getInstance, which must run before the first instance is built. The callback
 * must be set before connecting. A 60-second timeout Runnable is posted after a connect attempt
 * and cancelled by the connect and disconnect broadcasts or by teardown.
 */
package com.zenvetia.blemanager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvetia.utility.raw2bmp.raw2bmp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothMain {
    /**
     * Return values of openBluetooth as compared in connectPen. Any value other than
     * OPEN_BLUETOOTH_SUCCESS is reported to the callback as status 3.
     */
    public static final int OPEN_BLUETOOTH_SUCCESS = 0;
    public static final int NOT_SUPPORT_BLUETOOTH = 1;
    public static final int BLUETOOTH_ENABLE_ERROR = 2;
    public static final int ERROR = 3;
    /**
     * Scan-quality values. mScanParameter starts at SCAN_QULITY_300, and fixBitmapForNewPen maps 0
     * to output type 1032 and every other value to 1033.
     */
    public static final int SCAN_QULITY_300 = 0;
    public static final int SCAN_QULITY_600 = 1;
    /**
     * Set only by the five-argument getInstance. connectPenForFreeWriter needs it to post work
     * onto the content view.
     */
    private static Window mWindow = null;
    /**
     * Receives the local broadcasts registered under "com.zenvetia.blemanager" and branches on the
     * int extra "code". A missing code yields -1, which matches no case and is ignored.
     */
    private final BroadcastReceiver mPenBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra("code", -1);
            byte[] jpegData;
            String imagePath, imageName;
            switch (code) {
                // Scan finished: the manager's buffered data is written as a .bmp only when it is
                // non-null and non-empty, and then the buffer is cleared. The callback still gets
                // the array read before the clear, which may be null or empty.
                case 10:
                    jpegData = mBtManager.getScanData();
                    if (null != jpegData && jpegData.length != 0){
                        saveBMP(jpegData);
                    }
                    mBtManager.clearScanData();
                    imagePath = getImageParameter()[0];
                    imageName = getImageParameter()[1];

                    mScanCallBack.scanPenImage(jpegData);
                    break;

                // Battery update, ignored until the manager reports a finished connection. The
                // value is cached in mPenBattery, so getBattery and later connectPen calls can
                // replay it.
                case 16:
                    if (null != mBtManager && mBtManager.isConnectFinish()) {
                        final Bundle bundle = intent.getExtras();
                        final int mBattery = bundle.getInt("Battery");
                        mPenBattery = mBattery;
                        mScanCallBack.scanPenUpdateBattery(mBattery);
                    }
                    break;

                // Firmware string goes both to the callback and into the manager's stored
                // preferences.
                case 17:
                    if (null != mBtManager && mBtManager.isConnectFinish()) {
                        final Bundle bundle = intent.getExtras();
                        final String mFirmware = bundle.getString("FirmWare");
                        mScanCallBack.scanPenUpdateFirmware(mFirmware);
                        mBtManager.mPreferenceInfoManager.setPenFirmware(mFirmware);
                    }
                    break;

                case 11:
                    mScanCallBack.scanPenButton();
                    break;

                // Disconnect: ends the connect action and drops the link if the global service
                // reference is set. It then cancels any pending timeout, so status 2 cannot
                // follow, and reports status 5.
                case 14:
                    mIsConnectActionFinish = true;
                    if (Global.mBtService != null) {
                        closeBluetoothPenService();
                        intent.putExtra("code", 14);
                    }
                    final Bundle bundle = intent.getBundleExtra("data");
                    if (bundle != null) {
                        int statusCode = 0;
                        statusCode = bundle.getInt("StatusCode", 0);
                        // The "data" bundle's StatusCode, default 0, is only logged and does not
                        // change the outcome.
                        Log.d("BluetoothMain", "Const.CPEN_CALLBACK_DISCONNECT value: "
                                + statusCode);
                    }
                    if (mHandler != null) {
                        mHandler.removeCallbacks(timeOutRunnable);
                    }

                    mScanCallBack.scanPenStatus(5, null);
                    break;

                // Connected: marks the manager connected and finished, stores the device name and
                // address, cancels the timeout and reports status 4.
                case 15:
                    mIsConnectActionFinish = true;
                    mBtManager.setIsConnect(true);
                    mBtManager.setIsConnectFinish(true);
                    mBtManager.mPreferenceInfoManager
                            .setDeviceName(mBtManager.getDeviceName());
                    mBtManager.mPreferenceInfoManager
                            .setDeviceAddress(mBtManager.getDeviceAddress());
                    String companyName = "";
                    companyName = mBtManager.getDeviceName().trim();
                    // When TrendScanPen reports a connection, only the first seven characters of
                    // the device name are used.
                    if (TrendScanPen.isConnect()) {
                        companyName = mBtManager.getDeviceName().substring(0, 7);
                    }

                    companyName = companyName + mCompanyName;

                    final String mSaveDir = mContext.getApplicationInfo().dataDir + "/";
                    if (mHandler != null) {
                        mHandler.removeCallbacks(timeOutRunnable);
                    }

                    mScanCallBack.scanPenStatus(4, null);
                    break;
            }
        }
    };
    /**
     * Static and written only by the five-argument getInstance. init passes it to
     * BluetoothManager.getInstance, so it must be set before the first instance exists.
     */
    private static Context mContext = null;
    /**
     * Pushed to the manager once in init. It also decides whether the old-style receiver is
     * registered on each connect.
     */
    private static boolean mIsNeedScanCPEN = true;
    /**
     * Starts false and is never set true within this class, so each `!mIsFirstOpenApp` check turns
     * auto-connect off.
     */
    private static boolean mIsFirstOpenApp = false;
    private ScanCallBack mScanCallBack = null;
    private int mScanParameter = SCAN_QULITY_300;
    private BluetoothManager mBtManager = null;
    private static String mImagePath = "/sdcard/TestForDemo/";
    private static String mImageName = "ScannerDemo";
    private int mPenBattery = 100;
    private String mCompanyName = ",compagnia";
    /**
     * Device name and address from the last -1002 result. Both stay null when that result bundle
     * was empty.
     */
    private String[] mDeviceInfo = new String[2];
    /**
     * False only while a connectPen(0) attempt is running. Each terminal outcome sets it back to
     * true: an error code, the timeout, or a connect or disconnect broadcast.
     */
    private boolean mIsConnectActionFinish = true;
    private Intent mBtIntent;
    /**
     * Result of bindService in startScanPenService. disconnectScanPenService unbinds only while it
     * is true.
     */
    private boolean mIsBindedSuccess;
    /**
     * Guards registerPenBroadcastReceiver so the receiver is registered once.
     * unregisterPenBroadcastReceiver clears it.
     */
    private boolean mHasRegisterPenBroadcastReceiver = false;
    private static BluetoothMain mInstance = null;
    private static final String TAG = "20180906debugLog";
    /**
     * Installed as the manager's listener by connectPen and directConnection, and removed by
     * pausePenListener and disconnectScanPen. new Handler() binds to the constructing thread's
     * Looper, so results are delivered on that thread.
     */
    private ResultReceiver mBluetoothReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                // Connect request: only when not yet connected, the saved scan quality is loaded
                // into the manager before connect(), so the pen scans at the stored resolution.
                case -1001:
                    if (!mBtManager.isConnected()) {
                        mScanParameter = mBtManager.mPreferenceInfoManager
                                .getScanImageQuality();
                        mBtManager.setScanParam(mScanParameter);
                        mBtManager.connect();

                    }
                    break;
                // Discovery finished: reports status 0 with DEVICE_INFO, then tries to connect and
                // reports status 7 first. Exceptions from the attempt are only logged, and the
                // result is judged by the check below.
                case -1002:
                    Log.d(TAG, "mBluetoothReceiver() BT_FINISH");
                    String[] deviceInfo = new String[2];
                    if (!resultData.isEmpty()) {
                        deviceInfo[0] = resultData
                                .getString("DeviceName");
                        deviceInfo[1] = resultData
                                .getString("DeviceAddress");
                    }
                    mDeviceInfo = deviceInfo;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("DEVICE_INFO", deviceInfo);
                    intent.putExtra("DATA", bundle);
                    mScanCallBack.scanPenStatus(0, intent);
                    Log.d(TAG, "mBluetoothReceiver() mBtManager.isConnected(): " + mBtManager.isConnected());
                    if (!mBtManager.isConnected()) {
                        try {
                            mScanCallBack.scanPenStatus(7, null);
                            mScanParameter = mBtManager.mPreferenceInfoManager.getScanImageQuality();
                            mBtManager.setScanParam(mScanParameter);
                            mBtManager.connect();
                        } catch (Exception e) {
                            Log.d(TAG, "mBluetoothReceiver() e: " + e);
                            e.printStackTrace();
                        }
                    }
                    // A link now reported as connected arms the 60-second timeout, which broadcast
                    // code 15 or 14 cancels. Otherwise the attempt ends with status 6 and a
                    // disconnect.
                    if (mBtManager.isConnected()) {
                        mHandler.postDelayed(timeOutRunnable, 60000);
                    } else {
                        mIsConnectActionFinish = true;
                        mScanCallBack.scanPenStatus(6, null);
                        mBtManager.disconnect();
                    }

                    break;
                case -1003:
                    mIsConnectActionFinish = true;
                    break;
                case -1004:
                    // The manager's static mode picks the outcome: 1 reports status 1, 2 only ends
                    // the action, and 3 hands the discovered devices and their RSSI values to the
                    // callback so one can be chosen.
                    switch (BluetoothManager.mIsNeedShowDialog) {
                        case 1:
                            mIsConnectActionFinish = true;
                            mScanCallBack.scanPenStatus(1, null);
                            break;
                        case 2:
                            mIsConnectActionFinish = true;
                            break;
                        case 3:
                            mScanCallBack.haveMultiScanPen(mBtManager.mDiscoveredDevices, mBtManager.mDevicesRSSI);
                            break;
                        default:
                            break;
                    }

                    // Reset to 3 after every -1004, so the next one lists devices unless the
                    // manager changes the mode first.
                    BluetoothManager.mIsNeedShowDialog = 3;
                    break;
                case -1005:
                    mIsConnectActionFinish = true;
                    mScanCallBack.scanPenStatus(1, null);
                    break;
                // Status 8 leaves mIsConnectActionFinish untouched, unlike the other failure
                // codes.
                case -1007:
                    mScanCallBack.scanPenStatus(8, null);
                    break;
                case -1006:
                    mIsConnectActionFinish = true;
                    mScanCallBack.scanPenStatus(6, null);
                    break;
                case -1000:
                    mIsConnectActionFinish = true;
                    mScanCallBack.scanPenStatus(1, null);
                    break;
            }


        }
    };
    /**
     * Reports status 2 when 60 seconds pass with no connect or disconnect broadcast. It is posted
     * by the -1002 result and by timeOut().
     */
    Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            mIsConnectActionFinish = true;
            mScanCallBack.scanPenStatus(2, null);
        }
    };
    /**
     * Field initializers run before the constructor body, so this Handler and both receivers exist
     * by the time init() runs.
     */
    private Handler mHandler = new Handler();

    public BluetoothMain() {
        init();
    }

    /**
     * Overwrites the static settings on every call, even when the instance already exists. init
     * runs only once, so later paths are not created, but saveBMP reads the current path and name
     * at call time.
     */
    public static BluetoothMain getInstance(Context mContext, Window mWindow, String mImagePath, String mImageName, boolean isNeedScanCPEN) {
        BluetoothMain.mContext = mContext;
        BluetoothMain.mWindow = mWindow;
        BluetoothMain.mImagePath = mImagePath;
        BluetoothMain.mImageName = mImageName;
        BluetoothMain.mIsNeedScanCPEN = isNeedScanCPEN;
        if (mInstance == null) {
            mInstance = new BluetoothMain();
        }
        return mInstance;
    }

    /**
     * With no prior configured call this builds the instance with a null context and the default
     * image path and name.
     */
    public static BluetoothMain getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothMain();
        }
        return mInstance;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBtManager.mDevice;
    }

    /**
     * Every receiver branch calls the callback directly, so set it before connectPen or
     * directConnection.
     */
    public void setScanCallBackListener(ScanCallBack mScanCallBack) {
        this.mScanCallBack = mScanCallBack;
    }

    /**
     * Creates the image directory, getImageParameter()[0].
     */
    private void init() {
        // initialize
        mBtManager = BluetoothManager.getInstance(mContext);
        // Passes the static flag, so it must be set through getInstance before the first instance
        // is created.
        mBtManager.isNeedScanCPEN(mIsNeedScanCPEN);
        final String imagePath = getImageParameter()[0];
        final File file = new File(imagePath);
        // The result of mkdirs is not checked. If the directory cannot be made, saveBMP's
        // FileNotFoundException is caught and printed.
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d(TAG, "BluetoothMain init()");
    }

    public int getBattery() {
        return mPenBattery;
    }

    public boolean isConnectActionFinish() {
        return mIsConnectActionFinish;
    }

    public boolean isConnect() {
        return mBtManager.isConnectFinish();
    }

    public boolean isDeviceConnected() {
        return mBtManager.isDeviceConnected();
    }

    /**
     * Type 0 opens Bluetooth and starts a connection, type 1 drops and reconnects, and any other
     * value does nothing.
     */
    public void connectPen(int type) {
        final Bundle bundle = new Bundle();
        switch (type) {
            case 0:
                Log.d(TAG, "BluetoothMain connectPen()");
                mIsConnectActionFinish = false;
                int status = openBluetooth(mContext);
                Intent intent = new Intent();
                Log.d(TAG, "BluetoothMain connectPen() status: " + status);
                // Only the three error codes are stored under BLUETOOTH_ERROR_CODE. For example,
                // status 2 yields a bundle {BLUETOOTH_ERROR_CODE=2} sent with status 3.
                switch (status) {
                    case NOT_SUPPORT_BLUETOOTH:
                        bundle.putInt("BLUETOOTH_ERROR_CODE", status);
                        break;
                    case BLUETOOTH_ENABLE_ERROR:
                        bundle.putInt("BLUETOOTH_ERROR_CODE", status);
                        break;
                    case ERROR:
                        bundle.putInt("BLUETOOTH_ERROR_CODE", status);
                        break;
                    default:
                        break;
                }

                if (status != OPEN_BLUETOOTH_SUCCESS) {
                    mIsConnectActionFinish = true;
                    intent.putExtra("DATA", bundle);
                    mScanCallBack.scanPenStatus(3, intent);
                }

                // The listener and broadcast receiver are registered before checkConnectable, so
                // results of the check have somewhere to go.
                if (status == OPEN_BLUETOOTH_SUCCESS) {
                    registerPenBroadcastReceiver();
                    if (mBtManager != null) {
                        if (mIsNeedScanCPEN) {
                            mBtManager.registerOldBtReceiver(mContext);
                        }
                        mBtManager.setListener(mBluetoothReceiver);
                    }
                    boolean isDeviceConnected = mBtManager != null ? mBtManager
                            .isDeviceConnected() : false;
                    if (isDeviceConnected) {
                        mScanCallBack.scanPenUpdateBattery(mPenBattery);
                    }
                    boolean isSupportBluetooth = mBtManager.isBtEnable();
                    boolean isPairing = mBtManager.isPairing();
                    boolean isConnectFinish = mBtManager.isConnectFinish();
                    boolean isAutoConnect = mBtManager.getIsAutoConnect();
                    // Because mIsFirstOpenApp stays false, auto-connect is always switched off
                    // here.
                    if (!mIsFirstOpenApp) {
                        mBtManager.setIsAutoConnect(false);
                    }
                    Log.d(TAG, "BluetoothMain connectPen() isSupportBluetooth: "
                            + isSupportBluetooth);
                    // Bluetooth not enabled is also status 3, but with a null intent, unlike the
                    // open failure above, which carries an error-code bundle.
                    if (!isSupportBluetooth) {
                        mIsConnectActionFinish = true;
                        mScanCallBack.scanPenStatus(3, null);
                    } else {
                        mBtManager.checkConnectable();
                    }
                }

                break;
            case 1:
                reconnect();
                break;
        }
    }

    /**
     * Same registration as connectPen's success path, but without opening Bluetooth or reporting
     * any status first.
     */
    public void directConnection() {
        registerPenBroadcastReceiver();
        if (mBtManager != null) {
            if (mIsNeedScanCPEN) {
                mBtManager.registerOldBtReceiver(mContext);
            }
            mBtManager.setListener(mBluetoothReceiver);
        }
        mBtManager.checkConnectable();
    }

    public void setIsAutoConnect(boolean isAutoConnect) {
        mBtManager.setIsAutoConnect(isAutoConnect);
    }

    public boolean getIsAutoConnect() {
        return mBtManager.getIsAutoConnect();
    }

    public boolean isPairing() {
        return mBtManager.isPairing();
    }

    public boolean isBlueToothEnable() {
        return mBtManager.isBtEnable();
    }

    /**
     * register the receiver for updating battery /button event
     */
    private void registerPenBroadcastReceiver() {
        // Registering twice would deliver each broadcast twice, so the flag blocks repeats.
        if (!mHasRegisterPenBroadcastReceiver) {
            mHasRegisterPenBroadcastReceiver = true;
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    mPenBroadcastReceiver,
                    new IntentFilter("com.zenvetia.blemanager"));
        }
    }

    private void unregisterPenBroadcastReceiver() {
        mHasRegisterPenBroadcastReceiver = false;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
                mPenBroadcastReceiver);
    }

    /**
     * First drops a stale link: one marked finished while the device is not connected, or one
     * connected but not finished. For a connected device it replays the cached battery level.
     */
    private void connectPenForFreeWriter() {
        mBtManager = BluetoothManager.getInstance(mContext);
        mBtManager.isNeedScanCPEN(mIsNeedScanCPEN);
        boolean isDeviceConnected = false;

        if (mBtManager != null) {
            isDeviceConnected = mBtManager.isDeviceConnected();
        }

        if (mBtManager.isConnectFinish() && !isDeviceConnected) {
            closeBluetoothPenService();
        } else if (isDeviceConnected) {
            mScanCallBack.scanPenUpdateBattery(mPenBattery);
        } else if (mBtManager != null && !mBtManager.isConnectFinish() && mBtManager.isConnected()) {
            closeBluetoothPenService();
        }

        // Registers directly without setting mHasRegisterPenBroadcastReceiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mPenBroadcastReceiver,
                new IntentFilter("com.zenvetia.blemanager"));
        Global.mIsAppRunning = true;
        if (mBtManager != null) {
            if (mIsNeedScanCPEN) {
                mBtManager.registerOldBtReceiver(mContext);
            }
            mBtManager.setListener(mBluetoothReceiver);
        }

        // Posting to the content view defers the checks until after the current UI message.
        // Auto-connect runs only when Bluetooth is on, nothing is pairing or connected, and
        // auto-connect is set.
        mWindow.getDecorView().findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                boolean isSupportBluetooth = mBtManager.isBtEnable();
                boolean isPairing = mBtManager.isPairing();
                boolean isConnectFinish = mBtManager.isConnectFinish();
                boolean isAutoConnect = mBtManager.getIsAutoConnect();
                if (isSupportBluetooth && !isPairing && !isConnectFinish
                        && isAutoConnect) {
                    mBtManager.checkConnectable();
                }
                if (!mIsFirstOpenApp) {
                    mBtManager.setIsAutoConnect(false);
                }
                mIsFirstOpenApp = false;
            }
        });
    }

    public int openBluetooth(Context context) {
        return mBtManager.OpenBluetooth(context);
    }

    public void closeBluetooth() {
        mBtManager.disableBT();
    }

    /**
     * Drops any current link before connecting again.
     */
    public void reconnect() {
        closeBluetoothPenService();
        mBtManager.connect();
    }

    public String getDeviceName() {
        return mBtManager.getDeviceName();
    }

    public String getDeviceAddress() {
        return mBtManager.getDeviceAddress();
    }

    /**
     * Each call posts another copy. removeCallbacks later removes every pending copy at once.
     */
    public void timeOut() {
        mHandler.postDelayed(timeOutRunnable, 60000);
    }

    /**
     * Detaches both listeners and the timeout. It disconnects only when the connection never
     * finished, so an established link survives the pause.
     */
    public void pausePenListener() {
        mBtManager.unregisterOldBtReceiver(mContext);
        mBtManager.setListener(null);
        unregisterPenBroadcastReceiver();
        mHandler.removeCallbacks(timeOutRunnable);
        if (!mBtManager.isConnectFinish()) {
            closeBluetoothPenService();
        }
        Global.mIsAppRunning = false;

    }

    /**
     * Re-enables auto-connect before tearing down the listeners, the timeout and the link, and
     * then stops the service.
     */
    public void disconnectScanPen() {
        if (mBtManager != null) {
            mBtManager.setIsAutoConnect(true);
        }
        mIsConnectActionFinish = true;
        mBtManager.unregisterOldBtReceiver(mContext);
        mBtManager.setListener(null);
        unregisterPenBroadcastReceiver();
        mHandler.removeCallbacks(timeOutRunnable);
        closeBluetoothPenService();
        disconnectScanPenService();

    }

    private void closeBluetoothPenService() {
        if (mBtManager != null) {
            mBtManager.disconnect();
        }
    }

    /**
     * Unbinds only when the earlier bind succeeded. An IllegalArgumentException from unbinding,
     * thrown for an unknown connection, is ignored and the service is still stopped.
     */
    private void disconnectScanPenService() {
        mBtManager.setIsConnect(false);
        if (mBtIntent == null) {
            mBtIntent = new Intent(mContext, BluetoothService.class);
        }
        final boolean isBluetoothServiceRunning = BleUtility
                .isServiceRunning(mContext,
                        "com.zenvetia.blemanager.BluetoothService");
        if (isBluetoothServiceRunning) {
            if (mIsBindedSuccess) {
                try {
                    mContext.unbindService(Global.mBtServiceConn);
                } catch (IllegalArgumentException e) {
                }
                mIsBindedSuccess = false;
            }
            mContext.stopService(mBtIntent);
        }
    }

    public boolean forgetBluetoothScanPen(Context context) {
        return mBtManager.forgetScanPen(context);
    }

    /**
     * Binds with BIND_AUTO_CREATE only when the service is not running. Otherwise mIsBindedSuccess
     * keeps its earlier value.
     */
    public void startScanPenService() {
        Log.d(TAG, "BluetoothMain startScanPenService()");
        mBtIntent = new Intent(mContext, BluetoothService.class);
        Log.d(TAG, "BluetoothMain startScanPenService() mBtIntent == null");
        final boolean isBluetoothServiceRunning = BleUtility
                .isServiceRunning(mContext,
                        "com.zenvetia.blemanager.BluetoothService");
        if (!isBluetoothServiceRunning) {
            mIsBindedSuccess = mContext.bindService(mBtIntent,
                    Global.mBtServiceConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "BluetoothMain startScanPenService() run mIsBindedSuccess: " + mIsBindedSuccess);
        } else {
            Log.d(TAG, "BluetoothMain startScanPenService() !run");
        }
    }

    public void stopScanPen() {
        mBtManager.stopBluetoothScanPen();
    }

    public void selectBLEDevice(BluetoothDevice peripheral) {
        mBtManager.selectBLEDevice(peripheral);
    }

    public boolean isConnectBLE() {
        return mBtManager.isConnected();
    }

    /**
     * The first argument to the decoder is always 2; only dpi and the two paths come from the
     * caller.
     */
    public int RawDecode(int dpi, byte[] rawPath, byte[] bmpPath) {
        return raw2bmp.RawDecode(2, dpi, rawPath, bmpPath);
    }

    public void setImageParameter(String path, String fileName) {
        mImagePath = path;
        mImageName = fileName;
    }

    /**
     * Builds a new array each call from the current static values.
     */
    public String[] getImageParameter() {
        return new String[]{mImagePath, mImageName};
    }

    /**
     * The handedness and recognition keys are always written. The scan parameter reaches the
     * manager only when it differs from the cached value.
     */
    public void setSettingParameter(int mHandleKey, int mRecogHKKey,
                                    int mScanParameter) {
        BluetoothManager.mPreferenceInfoManager.setHandednessKey(mHandleKey);
        BluetoothManager.mPreferenceInfoManager.setRecogHKKey(mRecogHKKey);
        if (this.mScanParameter != mScanParameter) {
            this.mScanParameter = mScanParameter;
            mBtManager.setScanParam(this.mScanParameter);
        }
    }

    /**
     * Returns "" when external storage is not mounted. Otherwise it returns the path even if
     * writing fails. The returned string joins path and name with no separator, so
     * "/sdcard/TestForDemo/" gives "/sdcard/TestForDemo/ScannerDemo.bmp". Each scan overwrites the
     * same file.
     */
    public String saveBMP(byte[] mbmp) {
        String mStrFileFullPath = "";
        boolean isSDCardExist = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (!isSDCardExist) {
            return mStrFileFullPath;
        }
        try {
            mStrFileFullPath = mImagePath + mImageName + ".bmp";

            final File file = new File(mImagePath, mImageName + ".bmp");
            final OutputStream fout = new FileOutputStream(file);
            fout.write(mbmp);

            fout.flush();
            fout.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
        }

        return mStrFileFullPath;
    }

    /**
     * Only names containing "SCANPEN" are changed. For example, scanParameter 1 with rotate 0 or 2
     * rotates by 90 and any other rotate by 270. scanParameter 0 with rotate 1 rotates by 270 and
     * then mirrors with mode 1.
     */
    public byte[] fixBitmapForNewPen(byte[] img, int scanParameter, int mRotate,
                                     String mName) {

        int outputType = 0;
        if (scanParameter == 0) {
            outputType = 1032;
        } else {
            outputType = 1033;
        }

        if (mName.contains("SCANPEN")) {
            if (outputType == 1033) {
                switch (mRotate) {
                    case 0:
                    case 2:
                        img = raw2bmp.PP_RotateBitmap(90, img);
                        break;

                    default:
                        img = raw2bmp.PP_RotateBitmap(270, img);
                        break;
                }
            } else if (outputType == 1032) {

                switch (mRotate) {
                    case 1:
                        img = raw2bmp.PP_MirrorBitmap(
                                raw2bmp.PP_RotateBitmap(270, img), 1);
                        break;

                    case 2:
                        img = raw2bmp.PP_RotateBitmap(90, img);
                        break;
                    case 3:
                        img = raw2bmp.PP_RotateBitmap(270, img);
                        break;
                    default:
                        img = raw2bmp.PP_RotateBitmap(270, img);
                        break;
                }
            }
        }

        return img;
    }

    public int getHandednessKey() {
        return BluetoothManager.mPreferenceInfoManager.getHandednessKey();
    }

    /**
     * Writes to the caller's full path and returns it even if the write fails. It returns "" when
     * external storage is not mounted.
     */
    public String saveBMP(byte[] mbmp, String path) {
        String mStrFileFullPath = "";
        boolean isSDCardExist = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (isSDCardExist) {
            try {
                mStrFileFullPath = path;

                final File file = new File(path);
                final OutputStream fout = new FileOutputStream(file);
                fout.write(mbmp);

                fout.flush();
                fout.close();

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
            }
        }
        return mStrFileFullPath;
    }
}
