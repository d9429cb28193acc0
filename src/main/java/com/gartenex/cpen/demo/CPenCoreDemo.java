/*
 * Connects a pen scanner and feeds its data to a native scanning library. A lazily created
 * singleton opens a CPenDeviceCom link. A listener thread passes each pen packet from the link
 * through a blocking queue to native SendPenData. Native code calls back the static methods for
 * button, scan start, scan stop and finished-image events. A finished image is copied out, written
 * as a .bmp file and announced by a local broadcast, as are connect, disconnect, battery and
 * firmware events. init must supply the Context before connect works; close waits for a pending
 * image, stops the thread, uninitializes the native wrapper and closes the device.
 */
package com.gartenex.cpen.demo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartenex.cpen.devicecom.CPenDeviceCom;
import com.gartenex.cpen.devicecom.CPenDeviceComEvents;
import com.zenvetia.blemanager.BluetoothMain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CPenCoreDemo {
  private static final String TAG = "CPenCoreDemo";
  private static final boolean DEBUG = false;

  static {
    // Runs once at class initialization, so the native library is loaded before any native method
    // below can be called.
    System.loadLibrary("CPenCoreSample");
  }

  public static final String WORLD_PEN_SCAN_UUID = "04f779b5-d5f9-45b9-8845-22b623807537";

  public static final int REQUEST_HANDLE_BITMAP = 1000;
  public static final int REQUEST_CONNECT = 1001;
  public static final int REQUEST_DISCONNECT = 1002;
  public static final int REQUEST_BUTTON_DOWN = 1003;
  public static final int REQUEST_BUTTON_UP = 1004;
  public static final int REQUEST_SCAN_START = 1005;
  public static final int REQUEST_SCANS_TOP = 1006;
  public static final int REQUEST_UPDATE_BATTERY = 1007;
  public static final int REQUEST_UPDATE_FIRMWARE = 1008;

  /**
   * Volatile because the device listener callbacks set it and the spin loop in close reads it from
   * another thread; only PenConnect and PenDisconnect change it.
   */
  private static volatile boolean mIsConnect = false;

  private BluetoothMain mBluetoothMain;
  private static CPenCoreDemo mInstance = null;

  private static Handler mHandler = null;

  public boolean mTerminate;

  private static byte[] mScanData;
  private CPenDeviceCom mCPen;
  private BlockingQueue<byte[]> mBlockingQueue = new LinkedBlockingQueue<byte[]>();
  private int mCodeOfInitializeWrapper = 0;

  private static boolean isButtonDown = false;
  private static boolean mIsScanning = false;
  private static boolean mIsCPenOpen = false;
  /**
   * Starts true so close does not wait when no scan has begun; ScanStartCallback clears it and
   * ImageCallback sets it again.
   */
  private static volatile boolean mImageSent = true;

  /**
   * True only while close runs, so images that arrive during shutdown are dropped.
   */
  private static boolean mCloseCalled = false;

  private static Context mContext;

  private CPenListener mCPenListener;
  private static String mImagePath;
  private static String mImageName;

  private static Object mWaitDisconnectObject;

  public static void setWaitDisconnectObject(Object obj) {
    mWaitDisconnectObject = obj;
  }

  public static void init(Context context) {
    log("init");
    mContext = context;
  }

  public static CPenCoreDemo getInstance() {
    log("getInstance");
    if (null == mInstance) {
      mInstance = new CPenCoreDemo();
    }
    return mInstance;
  }

  public static boolean isConnect() {
    log("mIsConnect");
    return mIsConnect;
  }

  private CPenCoreDemo() {
    mBluetoothMain = BluetoothMain.getInstance();
    // Every saved image uses this same path and name, so each new scan overwrites the previous
    // .bmp file.
    mImagePath = mBluetoothMain.getImageParameter()[0];
    mImageName = mBluetoothMain.getImageParameter()[1];
  }

  public native static int SendPenData(byte[] data);

  public static native long GetBitmapSize(long hScanImage);

  public static native void WriteBitmap(long hScanImage, byte[] pData, long length);

  public static native void DestroyScanImage(long hScanImage);

  public native long CreateScanSettings();

  public native void DestroyScanSettings(long hScanSettings);

  public native void SetAdjustDeskewForAsianCharacters(long hScanSettings, int nAdjustDeskewForAsianCharacters);

  public native int GetAdjustDeskewForAsianCharacters(long hScanSettings);

  public native void SetLineExtractionOn(long hScanSettings, int nLineExtractionOn);

  public native int GetLineExtractionOn(long hScanSettings);

  public native int SetScanSettings(long hScanSettings);

  public native static int InitializeWrapper();

  public native static int UnInitializeWrapper();

  // Callback functions
  public static void ImageCallback(final long hScanImage, long hExtraData, int nExtraData) {
    // During close the native image is freed without being copied, and mImageSent is still set so
    // the wait loop in close can exit.
    if (mCloseCalled) {
      CPenCoreDemo.DestroyScanImage(hScanImage);
      mImageSent = true;
      return;
    }

    long length = GetBitmapSize(hScanImage);
    // The buffer gets the full native bitmap size and stays readable through getScanData until
    // clearScanData or the next image replaces it.
    mScanData = new byte[(int) length];
    if (mScanData != null) {
      // The handle is destroyed only after WriteBitmap has copied the bytes, and each branch
      // destroys it exactly once.
      CPenCoreDemo.WriteBitmap(hScanImage, mScanData, length);
      CPenCoreDemo.DestroyScanImage(hScanImage);

      saveBMP(mScanData);
      // Code 10 is broadcast only after the file write has been attempted, so a receiver can read
      // the file or getScanData.
      broadcast(REQUEST_HANDLE_BITMAP, null);
    } else {
      CPenCoreDemo.DestroyScanImage(hScanImage);
    }

    mImageSent = true;
  }

  public static byte[] getScanData() {
    return mScanData;
  }

  public static void clearScanData() {
    mScanData = null;
  }

  private static void saveBMP(byte[] array) {
    String path = mImagePath;
    String name = mImageName;

    // When external storage is not mounted nothing is written and the image exists only in memory.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      try {
        File file = new File(path, name + ".bmp");
        Log.d("20160824debugLog", "filePath: " + file.getAbsolutePath());
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(array);
        outputStream.flush();
        outputStream.close();
      } catch (FileNotFoundException e1) {
        e1.printStackTrace();
      } catch (IOException e) {}
    }
  }

  public static void ButtonCallback(int nButtonID, int nButtonStatus) {
    // The flag flips on every callback, whatever the button ID or status. Starting from false, the
    // first call broadcasts nothing and sets it true. The second call broadcasts code 11, unless a
    // scan is running, and sets it false.
    if (isButtonDown) {
      if (!mIsScanning)
        broadcast(REQUEST_BUTTON_DOWN, null);
    }

    isButtonDown = isButtonDown ? false : true;
  }

  public static long ScanStartCallback() {
    mIsScanning = true;
    // Clearing mImageSent makes close wait until this scan's image arrives.
    mImageSent = false;
    return 1;
  }

  public static void ScanStopCallback(long hEventData) {
    mIsScanning = false;
    // Resets the button toggle so the next callback after a scan is treated as the first of a
    // pair.
    isButtonDown = false;
  }

  public boolean connect(Handler handler) {
    boolean result;

    // When already connected, code 15 is sent again and success is returned without reopening the
    // device.
    if (isConnect()) {
      broadcast(REQUEST_CONNECT, null);
      return true;
    }

    if (null == mContext) {
      return false;
    }

    mTerminate = false;
    // A null handler keeps any handler set earlier.
    if (null != handler) {
      mHandler = handler;
    }

    // The wrapper is initialized before the device opens so packets forwarded by the listener
    // thread reach a ready native side; the return code is stored but not checked here.
    mCodeOfInitializeWrapper = InitializeWrapper();
    // A new listener is made on each connect because a Thread object can be started only once.
    mCPenListener = new CPenListener();
    mCPen = new CPenDeviceCom(mCPenListener);
    try {
      result = mCPen.open(WORLD_PEN_SCAN_UUID, false, mContext);
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }

    if (result) {
      // Create thread for sending data to native code
      mCPenListener.start();
      mIsCPenOpen = true;
    }

    if (mCPen != null) {
      // Runs whenever the device object exists, even if open failed; the no-argument connect skips
      // this setup.
      SetupForCJKScan();
    }

    return result;
  }

  public boolean connect() {
    boolean result;

    if (isConnect()) {
      broadcast(REQUEST_CONNECT, null);
      return true;
    }

    if (null == mContext) {
      return false;
    }

    mTerminate = false;

    mCodeOfInitializeWrapper = InitializeWrapper();
    mCPenListener = new CPenListener();
    mCPen = new CPenDeviceCom(mCPenListener);
    try {
      result = mCPen.open(WORLD_PEN_SCAN_UUID, false, mContext);
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }

    if (result) {
      // Create thread for sending data to native code
      mCPenListener.start();
      mIsCPenOpen = true;
    }

    return result;
  }

  public boolean connect(String data) {
    // The argument is ignored.
    return connect();
  }

  public void close() {
    mIsCPenOpen = false;
    mCloseCalled = true;

    // Busy-waits with no sleep or timeout until ImageCallback sets mImageSent; ScanStartCallback
    // clears it, so a scan that starts but never delivers an image keeps this loop spinning
    // until the pen disconnects.
    while (!mImageSent && mIsConnect) {
      // do nothing and wait for ImageCallback() finishing
    }

    // mTerminate makes a second close skip teardown. The one-byte packet wakes take in run, and
    // join waits for the thread's last SendPenData before the wrapper is uninitialized.
    if (!mTerminate) {
      mTerminate = true;
      try {
        mBlockingQueue.put(new byte[1]);
        if (null != mCPenListener) {
          mCPenListener.join();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      UnInitializeWrapper();
      if (null != mCPen) {
        mCPen.close();
      }
    }

    // Reset so that images arriving after a later reconnect are kept.
    mCloseCalled = false;
  }

  private static void sendMsgToHandler(int what, Bundle data) {
    if (mHandler != null) {
      Message msg = mHandler.obtainMessage();
      if (data != null) {
        msg.setData(data);
      }
      msg.what = what;

      mHandler.sendMessage(msg);
    }
  }

  private static void broadcast(int action, Bundle extras) {
    Intent intent = new Intent();
    intent.setAction("com.zenvetia.blemanager");

    // Code 10 is a bitmap, 15 connect, 14 disconnect, 11 button down, 16 battery and 17 firmware.
    // Button up and scan start or stop add no code. Battery and firmware put the code into the
    // caller's extras, which must therefore be non-null.
    switch (action) {
      case REQUEST_HANDLE_BITMAP:
        intent.putExtra("code", 10);
        break;
      case REQUEST_CONNECT:
        intent.putExtra("code", 15);
        break;
      case REQUEST_DISCONNECT:
        intent.putExtra("code", 14);
        break;
      case REQUEST_BUTTON_DOWN:
        Log.d("20160505debugLog", "CPenCoreDemo CPEN_CALLBACK_BUTTON");
        intent.putExtra("code", 11);
        break;
      case REQUEST_BUTTON_UP:
        break;
      case REQUEST_UPDATE_BATTERY:
        extras.putInt("code", 16);
        intent.putExtras(extras);
        break;
      case REQUEST_UPDATE_FIRMWARE:
        extras.putInt("code", 17);
        intent.putExtras(extras);
        break;
    }

    // mContext must have been set by init(); every broadcast goes to local receivers on the
    // "com.zenvetia.blemanager" action with an integer "code" extra.
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  class CPenListener extends Thread implements CPenDeviceComEvents {

    @Override
    public void NewPenPacket(byte[] packet) {
      if (DEBUG) {
        log("NewPenPacket length:" + packet.length);
      }

      try {
        // The queue has no capacity limit, so put does not block for space.
        if (null != mBlockingQueue) {
          mBlockingQueue.put(packet);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ClassCastException e) {
        e.printStackTrace();
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void PenConnect() {
      // Connect events are ignored while mIsCPenOpen is false, which is set only after open
      // succeeds.
      if (mIsCPenOpen) {
        broadcast(REQUEST_CONNECT, null);
        mIsConnect = true;
      }
    }

    @Override
    public void PenDisconnect() {
      broadcast(REQUEST_DISCONNECT, null);
      mIsConnect = false;
      mIsCPenOpen = false;

    }

    @Override
    public void run() {

      if (mBlockingQueue == null) {
        mTerminate = true;
      }

      // Packets reach SendPenData in arrival order. The flag is checked after each one, so the
      // loop ends after the packet close puts.
      while (!mTerminate) {
        try {
          byte[] data = mBlockingQueue.take();
          if (data != null) {
            SendPenData(data);
          } else {
            mTerminate = true;
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          mTerminate = true;

        }
      }
    }


    @Override
    public void NewPenPacketUsb(byte[] packet, int length) {
    }

    @Override
    public void BatteryInfo(String batLevel, String charging) {
      Bundle extras = new Bundle();
      // Integer.valueOf throws NumberFormatException if the level is not a decimal integer; the
      // charging value is not used.
      extras.putInt("Battery", Integer.valueOf(batLevel));

      broadcast(REQUEST_UPDATE_BATTERY, extras);

    }

    @Override
    public void FirmWareInfo(String firmWareInfo) {
      Bundle extras = new Bundle();
      extras.putString("FirmWare", firmWareInfo);

      broadcast(REQUEST_UPDATE_FIRMWARE, extras);
    }

  }

  /**
   * The settings handle is created, set, applied and destroyed within this call. Deskew for Asian
   * characters is on and line extraction is off.
   */
  public void SetupForCJKScan() {

    long hScanSettings = CreateScanSettings();
    SetAdjustDeskewForAsianCharacters(hScanSettings, 1);
    SetLineExtractionOn(hScanSettings, 0);
    SetScanSettings(hScanSettings);
    DestroyScanSettings(hScanSettings);
  }

  /**
   * Same sequence as SetupForCJKScan, but with Asian-character deskew turned off.
   */
  public void SetupForNonCJKScan() {

    long hScanSettings = CreateScanSettings();
    SetAdjustDeskewForAsianCharacters(hScanSettings, 0);
    SetLineExtractionOn(hScanSettings, 0);
    SetScanSettings(hScanSettings);
    DestroyScanSettings(hScanSettings);
  }


  /**
   * Returns a fixed 0 without querying the device, as do getVID and setScanParam.
   */
  public int getPID() {
    return 0;
  }

  public int getVID() {
    return 0;
  }

  public int setScanParam(int key) {
    return 0;
  }

  /**
   * DEBUG is a false constant, so this method logs nothing.
   */
  private static void log(String info) {
    if (DEBUG)
      android.util.Log.d(TAG, info);
  }



}
