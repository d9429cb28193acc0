/*
 * Finds, pairs and connects a scanner pen over Bluetooth, keeping all pairing and connection state
 * in static fields shared through one lazily created instance. checkConnectable loads the saved
 * name and address from Settings, then either reports the pen at once or starts a search.
 * doBLEDiscover runs a BLE scan whose results arrive in mBtLeDiscoverCallback, while doDiscover
 * runs classic discovery whose broadcasts go to mDiscoverReceiver, which creates or removes bonds.
 * A chosen device is written to Settings and, when a ResultReceiver is set, announced with code
 * -1002 and a name/address bundle. Dialogs appear over the app's Activity or attached to the IME
 * view's window token, depending on Global.IsAppRunning, and connect hands the saved pen to
 * Global.mBtService and picks the pen model that the scan-data calls dispatch on.
 */
package com.zenvetia.worldpenscan.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartenex.cpen.demo.CPenCoreDemo;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.TrendScanPen.TrendScanPen;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.utility.Global;
import com.bralavia.libble.BluetoothLeScanActive;

import java.util.ArrayList;
import java.util.Set;

/*
 * This class is used to manage Bluetooth connect/disconnect/search works with a
 * bi-directional interface to connect to a service to handle Bluetooth tasks.
 * Besides, it also provides some interface for Bluetooth APP Activity.
 */
public class BluetoothManager {

	/** The singleton. */
	private static BluetoothManager mInstance = null;

	/** The tag for debugging. */
	private static String TAG = "BluetoothManager";

	/** The debug. */
	private static final boolean DEBUG = true;
	
	/** The context. */
	private static Context mContext = null;

	/** The Bluetooth adapter. */
	private static BluetoothAdapter mBluetoothAdapter = null;

	/** The BLE device name. */
	private static final String mBtLeName = "SCANPEN";

	/** The Bluetooth device name. */
	protected static String mDeviceName = "";
	/** The Bluetooth device address. */
	protected static String mDeviceAddress = "";

	/** Mark the connect procedure is finished or not . */
	protected static boolean mIsConnectFinish = false;

	/** Mark the connect and close status of Bluetooth pen. */
	protected static boolean mIsConnected = false;

	/**
	 * Mark the bluetooth pairing service is on or off. (pairing and discover)
	 */
	protected static boolean mIsPairing = false;

	/** Enable auto-connect to Bluetooth pen or not. */
	protected static boolean mIsAutoConnect = true;

	/** The catch device list. */
	private static ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();

	/** The bluetooth-LE manager. */
	private static BluetoothLeScanActive mBtLeDiscover = null;

	/** The bluetooth-LE scan time. */
	private static final int mSearchTime = 3000;

	/** The TrendScanPen object. */
	private static TrendScanPen mTrendScanPen = null;

	/** The current device. */
	private static BluetoothDevice mDevice = null;

	/** The discover device notifier. */
	private static Object mDiscoverNotifer = new Object();

	/** The Bluetooth Receiver. */
	private static ResultReceiver mBluetoothReceiver = null;

	/** The battery power. */
	protected static int mBatteryPower = 100;

	/** The firmware version. */
	protected static String mFirmwareVersion = "0";

	/** Mark BLE discover or classical Bluetooth discover. */
	protected static boolean isBLEDiscover = false;
	
	/** Used Pen Model, identify the pen model which is using. */
	public static final int UNKNOW = 0;
	/**
	 * Pen model ids compared against mUsedPenModel; connect picks one from the saved device name,
	 * and the scan-data, setup and disconnect-wait methods forward to the matching pen library.
	 */
	public static final int CPen = 1;
	public static final int BralaVia_ScanPen = 2;
	/**
	 * The model defaults to BralaVia until connect() sets it from the saved device name.
	 */
	protected static int mUsedPenModel = BralaVia_ScanPen;

	/** The leDevices list adapter. */
	private static LeDeviceListAdapter mLeDeviceListAdapter = null;

	/**
	 * Raised each time the discover progress dialog is actually shown and lowered each time a
	 * showing one is dismissed; it is only written to the debug log.
	 */
	private static int DiscoverPdDisplayCount = 0;
	/**
	 * Set when the user chooses to pair from the timeout dialog. While true, hiding the discover
	 * dialog also cancels classic discovery, and a bond dropping to BOND_NONE does not send -1003;
	 * the bond-state thread resets it there.
	 */
	private static boolean bTryNewPen = false;
	/**
	 * Set when classic discovery ends without a usable pen. The next BOND_NONE seen by the
	 * bond-state thread then sends -1000 and keeps the saved device instead of clearing it, and
	 * resets this flag.
	 */
	private static boolean mBtPenNotFound = false;

	/**
	 * LeDeviceListAdapter extend from BaseAdapter, use LeDeviceListAdapter() to
	 * make the instance
	 */
	private class LeDeviceListAdapter extends BaseAdapter {

		/**
		 * Parallel lists: the RSSI at index i belongs to the device at index i, so every add,
		 * remove and clear touches both lists together.
		 */
		private ArrayList<BluetoothDevice> mLeDevices;
		private ArrayList<Integer> mRssi;
		private LayoutInflater mInflator;

		// 初始化
		public LeDeviceListAdapter() {
			// Uses the static mContext, so getInstance must have been called with a non-null
			// context before this constructor runs, or getSystemService fails on null.
			super();
			if (DEBUG)
				log("LeDeviceAdapter.LeDeviceListAdapter");
			mLeDevices = new ArrayList<BluetoothDevice>();
			mRssi = new ArrayList<Integer>();
			mInflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (DEBUG)
				log("1 mInflator = " + mInflator);
		}

		public LeDeviceListAdapter(Context cx) {
			super();
			if (DEBUG)
				log("LeDeviceAdapter.LeDeviceListAdapter");
			mLeDevices = new ArrayList<BluetoothDevice>();
			mRssi = new ArrayList<Integer>();
			mInflator = (LayoutInflater) cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (DEBUG)
				log("2 mInflator = " + mInflator);

		}

		/**
		 * Duplicates are detected with BluetoothDevice equality and ignored, so a device already
		 * listed keeps its first RSSI and its place in discovery order.
		 */
		public void addDevice(BluetoothDevice device, int rssi) {
			if (DEBUG)
				log("LeDeviceAdapter.addDevice");
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				mRssi.add(rssi);
			}
		}

		/**
		 * Moves or inserts a device at a given position, replacing its old RSSI. Example: list [A,
		 * B, C] and addDevice(C, -50, 0) removes C at 2, then inserts it at 0, giving [C, A, B].
		 * The index is applied after removal, so it must be at most the reduced size.
		 */
		public void addDevice(BluetoothDevice device, int rssi, int index) {
			if (DEBUG)
				log("LeDeviceAdapter.addDevice");
			if (mLeDevices.contains(device)) {
				int oldIndex = mLeDevices.indexOf(device);
				mLeDevices.remove(oldIndex);
				mRssi.remove(oldIndex);
			}
			mLeDevices.add(index, device);
			mRssi.add(index, rssi);
		}

		// 得到裝置
		public BluetoothDevice getDevice(int position) {
			if (DEBUG)
				log("LeDeviceAdapter.getDevice");
			return mLeDevices.get(position);
		}

		// 清除裝置
		public void clear() {
			if (DEBUG)
				log("LeDeviceAdapter.Clear");
			mLeDevices.clear();
			mRssi.clear();
		}

		// 得到裝置數
		@Override
		public int getCount() {
			if (DEBUG)
				log("LeDeviceAdapter.getCount");
			return mLeDevices.size();
		}

		// 得到裝置項目
		@Override
		public Object getItem(int i) {
			if (DEBUG)
				log("LeDeviceAdapter.getItem");
			return mLeDevices.get(i);
		}

		// 得到項目ID
		@Override
		public long getItemId(int i) {
			if (DEBUG)
				log("LeDeviceAdapter.getItemId");
			// Positions serve as ids; they change whenever the lists are cleared or reordered.
			return i;
		}

		// 得到view
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			if (DEBUG)
				log("LeDeviceAdapter.getView");
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				LayoutInflater mInflator = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (DEBUG)
					log("getView : mInflator = " + mInflator);
				view = mInflator.inflate(R.layout.listitem_device, null);
				if (DEBUG)
					log("view = " + view);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.device_name);
				viewHolder.deviceRSSI = (TextView) view
						.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BluetoothDevice device = mLeDevices.get(i);
			final String RSSI = "RSSI:" + mRssi.get(i).toString();
			final String deviceName = device.getName();
			// The name view is written only for a non-null, non-empty name, while address and RSSI
			// are always written.
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			viewHolder.deviceAddress.setText(device.getAddress());
			viewHolder.deviceRSSI.setText(RSSI);
			return view;
		}
	}

	/**
	 * Per-row cache of the three text views, stored as the row's tag so getView skips findViewById
	 * on recycled rows.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceRSSI;
	}

	/**
	 * Private so the only instance comes from getInstance.
	 */
	private BluetoothManager() {
	}

	/* Control BTLE Discover */
	private static final BluetoothLeScanActive.BLEStatusCallback mBtLeDiscoverCallback = new BluetoothLeScanActive.BLEStatusCallback() {

		// Scanner status callback. Only status 1 is acted on, and other values are only logged. It
		// copies the scanner's found devices into the list adapter and discoveredDevices, adopts
		// the saved address if present, and otherwise picks a next step from the scan state and
		// the number of devices found.
		@Override
		public void BLEActionStatus(int Actionstatus) {
			if (DEBUG)
				log("Actionstatus = " + Actionstatus);
			switch (Actionstatus) {
			case 1:
				if (DEBUG) {
					boolean isScanning = mBtLeDiscover.isScanning();
					log("mBtLeDiscover.isScanning() = " + isScanning);
				}

				// Reads the scanner's public mLeDevices and mRssi lists directly and relies on
				// them having the same length and matching indexes.
				int Count = mBtLeDiscover.mLeDevices.size();
				if (DEBUG)
					log("found device count = " + Count);
				if (Count > 0) {
					if (DEBUG)
						log("找到裝置");
				} else {
					if (DEBUG)
						log("找不到裝置");
				}
				// Both the adapter and discoveredDevices skip devices already held, so repeated
				// status calls during one scan do not add duplicates.
				for (int ii = 0; ii < Count; ii++) {
					BluetoothDevice leDevice = mBtLeDiscover.mLeDevices.get(ii);
					int rssi = mBtLeDiscover.mRssi.get(ii);
					mLeDeviceListAdapter.addDevice(leDevice, rssi);
					if (!discoveredDevices.contains(leDevice)) {
						discoveredDevices.add(leDevice);
					}

					if (DEBUG) {
						log("mDeviceAddress = " + mDeviceAddress
								+ " device found = " + leDevice.getAddress());
					}
					// The saved pen is recognised by address alone; the name stored and broadcast
					// is the saved mDeviceName, not the name the scanner reports.
					if (leDevice.getAddress().equals(mDeviceAddress)) {
						// Same call the cancel paths use to end scanning, with false as last
						// argument, whereas doBLEDiscover starts the scan with true.
						mBtLeDiscover.startScan("", mSearchTime, false);
						mDevice = leDevice;
						mIsPairing = false;
						isBLEDiscover = false;
						Settings.setDeviceName(mDeviceName);
						Settings.setDeviceAddress(mDeviceAddress);
						Settings.setBluetoothPenReady(true);
						if (mBluetoothReceiver != null) {
							Bundle data = new Bundle();
							data.putString("DeviceName", mDeviceName);
							data.putString("DeviceAddress", mDeviceAddress);
							mBluetoothReceiver.send(-1002, data);
						}
						if (DEBUG)
							log("回調函數找到已經配對的二代筆, 關閉進度對話盒.");
						// The callback is a static field, so it reaches the instance methods
						// through the singleton; passing mContext back leaves the shared context
						// unchanged.
						BluetoothManager mBm = getInstance(mContext);
						intermediate_show_hide_discover_pd(mBm, false, null);

						return;
					}
				}

				// Reached only when no scanned address matched. While the scan is still running
				// none of these branches fire and the callback waits for a later status. Once
				// stopped with no device adopted: no saved name and exactly one device means it is
				// adopted at once; any other non-zero count opens the pick list; zero opens the
				// list too, with true passed on. If a device was adopted earlier, pairing flags
				// are cleared and the progress dialog hidden. Example: empty saved name and two
				// devices found leads to the pick list.
				if (!mBtLeDiscover.isScanning() && mDevice == null && mDeviceName.isEmpty()
						&& mLeDeviceListAdapter.getCount() == 1) {
					if (DEBUG)
						log("只找到一個裝置, 立即建立連線");
					BluetoothDevice leDevice = mLeDeviceListAdapter.getDevice(0);
					mDevice = leDevice;
					mDeviceName = leDevice.getName();
					mDeviceAddress = leDevice.getAddress();
					mIsPairing = false;
					isBLEDiscover = false;
					Settings.setDeviceName(mDeviceName);
					Settings.setDeviceAddress(mDeviceAddress);
					Settings.setBluetoothPenReady(true);
					if (mBluetoothReceiver != null) {
						Bundle data = new Bundle();
						data.putString("DeviceName", mDeviceName);
						data.putString("DeviceAddress", mDeviceAddress);
						mBluetoothReceiver.send(-1002, data);
					}
					if (DEBUG)
						log("回調函數只有找到一個裝置, 立即連線並且關閉進度對話盒.");
					BluetoothManager mBm = getInstance(mContext);
					intermediate_show_hide_discover_pd(mBm, false, null);
				} else if (!mBtLeDiscover.isScanning() && mDevice == null
						&& mLeDeviceListAdapter.getCount() != 0) {
					if (DEBUG)
						log("需要使用者確認是否要連接另外一支二代筆?");
					if (DEBUG) {
						log("mLeDeviceListAdapter.getCount() = "
								+ mLeDeviceListAdapter.getCount());
					}
					BluetoothManager mBm = getInstance(mContext);
					// intermediate forwards to showLeDevice, whose flag only chooses which debug
					// line its cancel button logs.
					intermediate(mBm, false);
					mLeDeviceListAdapter.notifyDataSetChanged();
				} else if (!mBtLeDiscover.isScanning() && mDevice == null
						&& mLeDeviceListAdapter.getCount() == 0) {
					if (DEBUG)
						log("需要使用者確認是否要連接一支一代筆?");
					BluetoothManager mBm = getInstance(mContext);
					intermediate(mBm, true);
					mLeDeviceListAdapter.notifyDataSetChanged();
				} else if (!mBtLeDiscover.isScanning()) {
					if (DEBUG) {
						log("1 配對旗標關閉");
						log("mDevice = " + mDevice);
						log("Found device count = "
								+ mLeDeviceListAdapter.getCount());
					}
					mIsPairing = false;
					isBLEDiscover = false;
					if (DEBUG)
						log("找不到任何二代筆裝置, 而且掃描已經停止, 關閉進度對話盒.");
					BluetoothManager mBm = getInstance(mContext);
					intermediate_show_hide_discover_pd(mBm, false, null);
				}

				break;
			}
		}

	};

	/* Send a message to the Bluetooth receiver. */
	public static void BroadCastForBtReceiver(int msg_id, Bundle data) {
		if (mBluetoothReceiver != null) {
			mBluetoothReceiver.send(msg_id, data);
		}
	}

	/* singleton. */
	public static BluetoothManager getInstance(Context context) {
		// Each call replaces the shared mContext, even with null, so dialogs, toasts and Settings
		// use the last caller's context. When Global.IsAppRunning is true several dialog methods
		// cast mContext to Activity, so app callers must pass an Activity.
		if (DEBUG) {
			log("BluetoothManager, getInstance, context = " + context);
			if (context != null) {
				log("Is it an activity? " + (context instanceof Activity));
			}
		}
		if (mInstance == null) {
			mInstance = new BluetoothManager();
		}
		mContext = context;
		return mInstance;
	}

	public boolean isSupportBLE() {
		// True only on API 18 or later with the BLE system feature; a null context gives false.
		boolean mSupport = false;
		if (mContext != null && Build.VERSION.SDK_INT >= 18) {
			mSupport = mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE);
		}
		return mSupport;
	}

	public void CannotForgetDevice(Context cx) {
		// Asks whether to turn Bluetooth on after forgetting a pen failed; Yes calls enableBT and
		// No does nothing. The view uses cx, while the title, message and No label come from
		// mContext, so both must be non-null.
		if (cx != null) {
			log("CannotForgetDevice! mContext = " + cx);
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(cx);
			helpBuilder.setIcon(R.drawable.app_icon);
			helpBuilder.setTitle(mContext.getResources().getString(
					R.string.bt_warning_msg_title));
			String msg = mContext.getResources().getString(
					R.string.bt_warning_msg);
			TextView tv = new TextView(cx);
			tv.setText(msg);
			tv.setPadding(40, 40, 40, 40);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout layout = new LinearLayout(cx);
			layout.addView(tv, params);
			helpBuilder.setView(layout);
			helpBuilder.setPositiveButton(cx.getResources().getString(
					R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean status = enableBT();
							if (status == false) {
								if (DEBUG)
									log("遺忘: 提示開啟藍牙 : 無法開啟藍牙介面");
							}
						}
					});

			helpBuilder.setNegativeButton(mContext.getResources().getString(
					R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			helpBuilder.setCancelable(true);
			AlertDialog helpDialog = helpBuilder.create();
			helpDialog.setCanceledOnTouchOutside(true);

			if (DEBUG) {
				log("if mContext = " + mContext + " is a activity? "
						+ (mContext instanceof Activity));
			}
			// Placement differs from the other dialogs here: the IME route is taken only when the
			// app is not running and mContext is not an Activity. Any other case casts mContext to
			// Activity, so an Activity context with the app not running still shows the dialog
			// over that Activity.
			if (Global.IsAppRunning == false
					&& !(mContext instanceof android.app.Activity)) {
				if (mImeView == null) {
					if (DEBUG)
						log("Ime View is null, do not display AlertDialog.");
					// Without an IME view the dialog is never shown, and the BLE-discover flag is
					// cleared so mDiscoverReceiver handles classic broadcasts again.
					isBLEDiscover = false;
				} else {
					if (DEBUG)
						log("IME discovery");
					// ================================================================
					Window window = helpDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.token = mImeView.getWindowToken();
					lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
					window.setAttributes(lp);
					window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					helpDialog.setCanceledOnTouchOutside(false);
					// ==============================================================
					helpDialog.show();
				}
			} else {
				if (DEBUG)
					log("x APP discovery.");
				if (!((Activity) mContext).isFinishing()) {
					helpDialog.show();
				} else {
					if (DEBUG)
						log("showBTHelp, activity mContext is finishing");
					isBLEDiscover = false;
					helpDialog.dismiss();
				}
			}
		}
	}

	private void promptForReplace(BluetoothDevice device) {
		// Asks whether the picked pen should replace the saved one, showing both names and
		// addresses. Confirm adopts the new device, saves it and sends -1002; Cancel keeps the
		// saved pen. Unlike the other adopt paths, this one leaves mIsPairing and isBLEDiscover
		// untouched.
		if (mContext == null) {
			if (DEBUG)
				log("mContext 是 NULL, 無法查詢使用者意願");
		} else {
			String nameForNewPen = device.getName();
			String addressForNewPen = device.getAddress();
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
			helpBuilder.setIcon(R.drawable.app_icon);
			helpBuilder.setTitle(mContext.getResources().getString(
					R.string.prompt_for_replace_title));

			String head = mContext.getResources().getString(
					R.string.prompt_for_replace_new_pen)
					+ "\n" + nameForNewPen + " : " + addressForNewPen;
			String tail = "\n"
					+ mContext.getResources().getString(
							R.string.prompt_for_replace_old_pen) + "\n"
					+ mDeviceName + " : " + mDeviceAddress;

			String msg = head + tail;
			TextView tv = new TextView(mContext);
			tv.setText(msg);
			tv.setPadding(40, 40, 40, 40);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout layout = new LinearLayout(mContext);
			layout.addView(tv, params);
			helpBuilder.setView(layout);
			helpBuilder.setPositiveButton(mContext.getResources().getString(
					R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mDeviceName = device.getName();
					mDeviceAddress = device.getAddress();
					mDevice = device;
					Settings.setDeviceName(mDeviceName);
					Settings.setDeviceAddress(mDeviceAddress);
					Settings.setBluetoothPenReady(true);
					if (mBluetoothReceiver != null) {
						Bundle data = new Bundle();
						data.putString("DeviceName", mDeviceName);
						data.putString("DeviceAddress", mDeviceAddress);
						mBluetoothReceiver.send(-1002, data);
					}
				}
			});
			helpBuilder.setNegativeButton(mContext.getResources().getString(
					R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			// Not cancelable, so the dialog closes only through Confirm or Cancel.
			helpBuilder.setCancelable(false);
			final AlertDialog helpDialog = helpBuilder.create();

			// With the app running the dialog goes over the Activity unless it is finishing.
			// Otherwise it is attached to the IME view's window token as an attached dialog with
			// FLAG_ALT_FOCUSABLE_IM so it can show above the input method; with no IME view
			// nothing is shown.
			if (Global.IsAppRunning == true) {
				if (DEBUG) {
					log("x APP discovery.");
				}
				if (!((Activity) mContext).isFinishing()) {
					helpDialog.show();
				} else {
					if (DEBUG)
						log("showBTHelp, activity mContext is finishing");
					isBLEDiscover = false;
					helpDialog.dismiss();
				}
			} else {
				if (mImeView == null) {
					if (DEBUG)
						log("Ime View is null, do not display AlertDialog.");
					isBLEDiscover = false;
				} else {
					if (DEBUG)
						log("IME discovery");
					// ================================================================
					Window window = helpDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.token = mImeView.getWindowToken();
					lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
					window.setAttributes(lp);
					window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					helpDialog.setCanceledOnTouchOutside(false);
					// ==============================================================
					helpDialog.show();
				}
			}
		}
	}

	/**
	 * Shows the scanned devices as a pick list backed by mLeDeviceListAdapter and posts
	 * checkRunnable to look at discoveredDevices as soon as the main loop runs. Picking a row
	 * stops the scan, hides the progress dialog and adopts or prompts. Cancel stops scanning,
	 * clears all lists and falls back to classic discovery only when no pen is saved.
	 * bSerializedDiscover only chooses between two debug messages in the cancel handler.
	 */
	private void showLeDevice(final boolean bSerializedDiscover) {
		if (mContext == null) {
			if (DEBUG)
				log("mContext 是 NULL, 無法探詢, 關閉進度對話盒");
			setDiscoverPdVisibility(false, null);
		} else {
			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one, such as the main thread.
			final Handler handler = new Handler();
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
			helpBuilder.setIcon(R.drawable.app_icon);
			helpBuilder.setTitle("BLE Device Scan");

			helpBuilder.setAdapter(mLeDeviceListAdapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							BluetoothDevice device = mLeDeviceListAdapter
									.getDevice(which);
							mBtLeDiscover.startScan("", mSearchTime, false);
							handler.removeCallbacks(null, null);
							if (DEBUG)
								log("按下\"裝置\"按鈕, 關閉進度對話盒.");
							setDiscoverPdVisibility(false, null);
							// Choosing with a saved name: the replace prompt appears when the
							// picked name differs or the picked address equals the saved one,
							// otherwise the device is adopted without asking. Example: saved
							// "P"/"X" and picked "P"/"Y" is adopted directly, while picked "Q"/"Y"
							// prompts. With no saved name the device is always adopted.
							if (!mDeviceName.isEmpty()) {
								if (mDeviceName.equals(device.getName()) == false
										|| mDeviceAddress.equals(device
												.getAddress()) == true) {
									promptForReplace(device);
								} else {
									mDeviceName = device.getName();
									mDeviceAddress = device.getAddress();
									mIsPairing = false;
									isBLEDiscover = false;
									mDevice = device;
									Settings.setDeviceName(mDeviceName);
									Settings.setDeviceAddress(mDeviceAddress);
									Settings.setBluetoothPenReady(true);
									if (mBluetoothReceiver != null) {
										Bundle data = new Bundle();
										data.putString("DeviceName", mDeviceName);
										data.putString("DeviceAddress",
												mDeviceAddress);
										mBluetoothReceiver.send(-1002, data);
									}
								}
							} else {
								mDeviceName = device.getName();
								mDeviceAddress = device.getAddress();
								mIsPairing = false;
								isBLEDiscover = false;
								mDevice = device;
								Settings.setDeviceName(mDeviceName);
								Settings.setDeviceAddress(mDeviceAddress);
								Settings.setBluetoothPenReady(true);
								if (mBluetoothReceiver != null) {
									Bundle data = new Bundle();
									data.putString("DeviceName", mDeviceName);
									data.putString("DeviceAddress",
											mDeviceAddress);
									mBluetoothReceiver.send(-1002, data);
								}
							}
						}
					});

			helpBuilder.setCancelable(false);
			final AlertDialog helpDialog = helpBuilder.create();
			// setButton2 adds the negative button to the already created dialog; the scan is ended
			// twice around clearing the scanner and adapter lists.
			helpDialog.setButton2(
					mContext.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mBtLeDiscover.startScan("", mSearchTime, false);
							mBtLeDiscover.mLeDevices.clear();
							mBtLeDiscover.mRssi.clear();
							mLeDeviceListAdapter.clear();
							handler.removeCallbacks(null, null);
							// 取消搜尋裝置

							if (DEBUG) {
								if (bSerializedDiscover) {
									log("1 找不到二代筆, 檢查一代筆");
								} else {
									log("1 找不到二代筆, 也不需要檢查一代筆");
								}
							}
							mBtLeDiscover.startScan("", mSearchTime, false);
							isBLEDiscover = false;
							if (DEBUG)
								log("按下\"取消\"按鈕, 關閉進度對話盒.");
							setDiscoverPdVisibility(false, null);
							boolean bEmptyName = mDeviceName.isEmpty();
							boolean bEmptyAddr = mDeviceAddress.isEmpty();
							// Only when nothing is saved does cancelling fall back to classic
							// discovery; with a saved pen it just ends pairing.
							if (bEmptyName && bEmptyAddr) {
								doDiscover(null);
							} else {
								mIsPairing = false;
							}
							dialog.dismiss();
						}
					});

			// 判斷 APP Running
			if (Global.IsAppRunning == true) {
				if (DEBUG) {
					log("x APP discovery.");
				}
				if (!((Activity) mContext).isFinishing()) {
					helpDialog.show();
				} else {
					if (DEBUG)
						log("showBTHelp, activity mContext is finishing");
					isBLEDiscover = false;
					helpDialog.dismiss();
				}
			} else {
				// With the app not running and no IME view the method returns here, so
				// checkRunnable is never posted and the list is not shown.
				if (mImeView == null) {
					if (DEBUG)
						log("Ime View is null, do not display AlertDialog.");
					isBLEDiscover = false;
					return;
				}

				if (DEBUG)
					log("IME discovery");
				// ================================================================
				Window window = helpDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.token = mImeView.getWindowToken();
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				window.setAttributes(lp);
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				helpDialog.setCanceledOnTouchOutside(false);
				// ==============================================================
				helpDialog.show();
			}

			// Runs on the next turn of the handler's loop after the dialog is shown. No devices
			// and a saved name without SCANPEN starts classic discovery and closes the list. Some
			// devices: the entry matching both saved name and address is adopted, flags are
			// cleared, and the list closes only if a device was adopted. No devices and a SCANPEN
			// name sends -1000. Example: saved name empty and zero BLE devices gives
			// "".contains("SCANPEN") false, so classic discovery starts.
			Runnable checkRunnable = new Runnable() {

				@Override
				public void run() {
					int DeviceCount = discoveredDevices.size();
					if (DEBUG) {
						log("in handler discoveredDevices.size() = "
								+ DeviceCount);
					}
					if (DeviceCount <= 0
							&& !mDeviceName.contains(mBtLeName)) {
						if (DEBUG) {
							log("2 找不到二代筆可以配對, 檢查一代筆");
							log("因為找不到二代筆可以配對, 但是要檢查一代筆, 關閉進度對話盒.");
						}
						setDiscoverPdVisibility(false, null);
						isBLEDiscover = false;
						doDiscover(null);
						helpDialog.dismiss();
					} else if (DeviceCount > 0) {
						handler.removeCallbacks(null, null);
						for (int ii = 0; ii < DeviceCount; ii++) {
							BluetoothDevice leDevice = discoveredDevices
									.get(ii);
							String deviceName = leDevice.getName();
							String deviceAddr = leDevice.getAddress();
							if (deviceName.equals(mDeviceName)
									&& deviceAddr.equals(mDeviceAddress)) {
								mDevice = leDevice;
								Settings.setDeviceName(mDeviceName);
								Settings.setDeviceAddress(mDeviceAddress);
								Settings.setBluetoothPenReady(true);
								if (mBluetoothReceiver != null) {
									Bundle data = new Bundle();
									data.putString("DeviceName", mDeviceName);
									data.putString("DeviceAddress",
											mDeviceAddress);
									mBluetoothReceiver.send(-1002, data);
								}
								break;
							}
						}
						mIsPairing = false;
						isBLEDiscover = false;
						// When no entry matched, the list stays open for the user to pick while
						// the progress dialog is still hidden below.
						if (mDevice != null) {
							helpDialog.dismiss();
						}

						if (DEBUG) {
							log("不論裝置列表中是否有已經配對的二代筆, 已經搜尋完畢了, 關閉進度對話盒.");
						}
						setDiscoverPdVisibility(false, null);
						return;
					} else {
						if (DEBUG) {
							log("找不到掃描筆, mBluetoothReceiver = "
									+ mBluetoothReceiver);
						}
						mIsPairing = false;
						isBLEDiscover = false;
						if (mBluetoothReceiver != null) {
							mBluetoothReceiver.send(-1000, Bundle.EMPTY);
						}
						if (DEBUG) {
							log("找不到已經配對的二代筆, 關閉進度對話盒.");
						}
						setDiscoverPdVisibility(false, null);
						helpDialog.dismiss();
					}
				}
			};
			handler.postDelayed(checkRunnable, 0);
		}
	}

	/** The Bluetooth discover receiver. */
	private final BroadcastReceiver mDiscoverReceiver = new BroadcastReceiver() {

		// Classic Bluetooth broadcast handler. On a BLE-capable phone every action, bond changes
		// included, is ignored while isBLEDiscover is true. ACTION_FOUND collects pens by name,
		// DISCOVERY_FINISHED acts on the first collected pen's bond state, and BOND_STATE_CHANGED
		// starts a thread that polls the bond state until it settles.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("20160328traceLoga", "mDiscoverReceiver isSupportBLE(): " + isSupportBLE() + " isBLEDiscover: " + isBLEDiscover);
			if (isSupportBLE() && isBLEDiscover == true) {
				if (DEBUG) {
					log("in BLE Discover");
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				if (DEBUG) {
					log("ACTION_FOUND");
				}
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceName = device.getName();
				String deviceAddress = device.getAddress();
				
				Log.i("ZenveTia","******** found device name = " + deviceName + " address = " + deviceAddress);
				if (deviceName != null && deviceName.contains(mBtLeName)) {
					Log.i("ZenveTia","******** 一代筆的掃瞄過程中, 找到二代筆 : name = " + deviceName + " address = " + deviceAddress);
				}
				if (DEBUG) {
					log("1 device.getName = " + deviceName);
					log("1 device.getAddress = " + deviceAddress);
					log("1 expected deviceName = " + mDeviceName);
					log("1 expected deviceAddress = " + mDeviceAddress);
				}
				// Only names containing the WorldPenScan marker are kept, and the first one ends
				// discovery at once, which in turn produces ACTION_DISCOVERY_FINISHED.
				if (deviceName != null && deviceName.indexOf("WorldPenScan") != -1) {
					discoveredDevices.add(device);
					mBluetoothAdapter.cancelDiscovery();
				}
			} 
			// 當搜尋裝置結束時, 執行這裡 
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				if (DEBUG) {
					log("1 ACTION_DISCOVERY_FINISHED");
				}
				if (isSupportBLE() && mBtLeDiscover != null) {
					boolean bisScan = mBtLeDiscover.isScanning();
					if (DEBUG) {
						log("1 是否正在搜尋 BLE?" + bisScan);
					}
				}
				if (DEBUG) {
					boolean discoveringFlag = mBluetoothAdapter.isDiscovering();
					log("1 if adaper is Discovering ? " + discoveringFlag);
				}
				int DiscoverCnt = discoveredDevices.size();
				// Cleared first so the flag reflects only this discovery round; the branches below
				// set it again when no usable pen is left.
				mBtPenNotFound = false;
				if (DEBUG) {
					log("1 discoveredDevices.size() = " + DiscoverCnt);
				}
				if (DiscoverCnt == 0) {// No pair device can show
					mIsPairing = false;
					if (mBluetoothReceiver != null) {
						if (DEBUG)
							log("1 送出找不到藍牙筆的訊息");
						mBluetoothReceiver.send(-1000, Bundle.EMPTY);
					}
					mBtPenNotFound = true;
					discoveredDevices.clear();
				} else if (DiscoverCnt >= 1) {
					// Only the first collected pen is considered, since discovery is cancelled
					// when it is found.
					BluetoothDevice device = discoveredDevices.get(0);
					if (DEBUG) {
						log("name = " + device.getName());
					}
					String deviceName = device.getName();
					if (deviceName == null || !deviceName.contains("WorldPenScan")) {
						if (DEBUG) {
							log("一代筆探訪完畢, 取消進度對話盒");
						}
						setDiscoverPdVisibility(false, null);
						mIsPairing = false;
						if (DEBUG) {
							log("isSupportBLE() = "
									+ isSupportBLE()
									+ " && mBtLeDiscover.isScanning() = "
									+ mBtLeDiscover.isScanning());
						}
						mBtPenNotFound = true;
						discoveredDevices.clear();
						return;
					}
					try {
						int BondState = device.getBondState();
						// Unbonded pen: a true createBond result returns with the progress dialog
						// still up for the bond-state thread to close, while false falls through
						// to hide it. Bonded pen: the progress dialog is hidden, the bond removed
						// and a re-bond request shown. Bonding: return and let the thread finish.
						if (BondState == BluetoothDevice.BOND_NONE) {
							// 建立配對
							if (DEBUG)
								log("start pairing");
							boolean bReturnValue = ClsUtils.createBond(
									device.getClass(), device);
							if (DEBUG)
								log("2 createBound result = " + bReturnValue);
							if (bReturnValue) {// BOND_BONDING
								return;
							}
						} 
						else if (BondState == BluetoothDevice.BOND_BONDED) {
							if (DEBUG) {
								log("device already bonded, connected ? "
										+ isConnected()
										+ " isConnectFinish ? "
										+ isConnectFinish()
										+ " is Pairing ? "
										+ isPairing());
								log("一代筆探訪完畢, 取消進度對話盒");
							}
							setDiscoverPdVisibility(false, null);
							boolean bstatus = ClsUtils.removeBond(
									device.getClass(), device);
							if (DEBUG) {
								log("2  remove bond status = " + bstatus
										+ " device state = "
										+ device.getBondState());
							}
							if (bstatus) {
								// Loops on getBondState with no pause until it reports BOND_NONE,
								// so the receiver does not return before the bond is gone. The
								// removal also raises ACTION_BOND_STATE_CHANGED, whose thread then
								// clears the saved pen, because mBtPenNotFound was just reset.
								while (device.getBondState() != BluetoothDevice.BOND_NONE)
									;
								if (DEBUG)
									log("2 current bond state = " + device.getBondState());
							}
							showReBondRequest();
							return;
						} 
						else if (BondState == BluetoothDevice.BOND_BONDING) {
							if (DEBUG) {
								log("device is bonding, connected ? "
										+ isConnected()
										+ " isConnectFinish ? "
										+ isConnectFinish()
										+ " isPairing ? " + isPairing());
							}
							return; // Continue
						}
					} catch (Exception e) {
						e.printStackTrace();// Shut-down
						if (DEBUG) {
							log("一代筆探訪完畢, 取消進度對話盒");
						}
						setDiscoverPdVisibility(false, null);
						return;
					}
				}
				if (DEBUG) {
					log("ACTION_DISCOVERY_FINISHED done");
					log("一代筆探訪完畢, 取消進度對話盒");
				}
				setDiscoverPdVisibility(false, null);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				if (DEBUG) {
					log("ACTION_BOND_STATE_CHANGED:");
				}
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (DEBUG) {
					log("device name = " + device.getName());
					log("device address = " + device.getAddress());
				}
				// Polls the bond state in a loop on its own thread so the receiver returns at
				// once. BOND_BONDING keeps looping; BOND_NONE, BOND_BONDED and any other value
				// each end the thread after updating state and hiding the progress dialog.
				Thread waitBounding = new Thread(new Runnable() {
					public void run() {
						boolean once = false;
						while (true) {
							int BondState = device.getBondState();
							if (DEBUG)
								log(" wait for bonding : " + BondState);
							switch (BondState) {
							// Unbonded: after a failed discovery it sends -1000 and keeps the
							// saved pen. Otherwise it clears the saved pen in memory and Settings
							// and marks the pen not ready, sending -1003 first unless the user is
							// trying a new pen. mIsPairing and bTryNewPen are reset on both paths.
							case BluetoothDevice.BOND_NONE:
								if (DEBUG)
									log("cancel pairing......");
								if (DEBUG) {
									log("一代筆探訪完畢, 取消進度對話盒");
								}
								setDiscoverPdVisibility(false, null);
								if (mBtPenNotFound == true) {
									if (mBluetoothReceiver != null) {
										if (DEBUG) {
											log("xxx 送出找不到藍牙筆的訊息");
										}
										mBluetoothReceiver.send(-1000, Bundle.EMPTY);
									}
									mBtPenNotFound = false;
								} 
								else{
									if (!bTryNewPen) {
										// Turn off pairing service
										if (mBluetoothReceiver != null) {
											mBluetoothReceiver.send(-1003, Bundle.EMPTY);
										}
										if (DEBUG)
											log("BOND_NONE : turn off pairing");
									}
									mDeviceName = "";
									mDeviceAddress = "";
									mDevice = null;
									Settings.setDeviceName(mDeviceName);
									Settings.setDeviceAddress(mDeviceAddress);
									Settings.setBluetoothPenReady(false);
								}
								mIsPairing = false;
								bTryNewPen = false;
								return; // Task-Shutdown

							// Bonded: the device becomes the saved pen and -1002 is sent with its
							// name and address.
							case BluetoothDevice.BOND_BONDED:
								if (DEBUG) {
									log("finish pairing......mBluetoothReceiver = "
											+ mBluetoothReceiver);
								}
								if (DEBUG) {
									log("一代筆探訪完畢, 取消進度對話盒");
								}
								setDiscoverPdVisibility(false, null);
								// set current device
								mDeviceName = device.getName();
								mDeviceAddress = device.getAddress();
								mDevice = device;
								Settings.setDeviceName(mDeviceName);
								Settings.setDeviceAddress(mDeviceAddress);
								Settings.setBluetoothPenReady(true);
								if (mBluetoothReceiver != null) {
									Bundle data = new Bundle();
									data.putString("DeviceName", device.getName());
									data.putString("DeviceAddress", device.getAddress());
									mBluetoothReceiver.send(-1002, data);
								}
								if (DEBUG)
									log("BOND_BONDED : turn off pairing");
								mIsPairing = false;
								return; // Task-Shutdown

							case BluetoothDevice.BOND_BONDING:
								// once limits the log line to the first BOND_BONDING pass; the
								// loop keeps polling with no delay until the state changes.
								if (!once) {
									if (DEBUG)
										log("pairing...... BOND_BONDING");
									once = true;
								}
								break; // Task-Continue

							default:
								if (DEBUG)
									log("unknown action");
								mIsPairing = false;
								if (DEBUG) {
									log("一代筆探訪完畢, 取消進度對話盒");
								}
								setDiscoverPdVisibility(false, null);
								return; // Task-Shutdown
							}
						}
					}
				});
				waitBounding.start();
			}
		}
	};

	/**
	 * Holds the last re-bond error dialog so a new request first dismisses one still showing.
	 */
	private AlertDialog mBtPenConnectErrorDlg = null;

	/**
	 * Error dialog asking the user to pair the pen again. With the app running it is shown
	 * directly, without the Activity-finishing check the other dialogs make; in IME mode it needs
	 * the IME view's token, and without that view nothing is shown.
	 */
	public void showReBondRequest() {
		if (mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.app_icon);
			builder.setTitle(R.string.cpen_open_error_msg_title);
			builder.setMessage(R.string.cpen_open_error_msg);
			builder.setPositiveButton(R.string.confirm, null);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});

			if (mBtPenConnectErrorDlg != null
					&& mBtPenConnectErrorDlg.isShowing())
				mBtPenConnectErrorDlg.dismiss();

			mBtPenConnectErrorDlg = builder.create();
			if (Global.IsAppRunning) {
				mBtPenConnectErrorDlg.show();
			} else {
				if (mImeView == null) {
					if (DEBUG)
						log("Ime View is null, do not display AlertDialog.");
					mBtPenConnectErrorDlg.dismiss();
				} else {

					// ================================================================
					Window window = mBtPenConnectErrorDlg.getWindow();

					WindowManager.LayoutParams lp = window.getAttributes();

					lp.token = mImeView.getWindowToken();

					lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
					window.setAttributes(lp);

					window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					// ==============================================================
					mBtPenConnectErrorDlg.show();
				}
			}
		}
	}

	/** The discover process progress dialog. */
	private ProgressDialog mDiscoverPd = null;

	/** The connect process progress dialog. */
	private ProgressDialog mConnectPd = null;
	/**
	 * Current timeout and pairing-help dialogs; each builder run replaces or dismisses the
	 * previous one, and the button handlers set the field back to null.
	 */
	private AlertDialog mTimeoutPd = null;
	private AlertDialog mAlertPd = null;

	/** A IME window that this dialog will use a token. */
	private View mImeView = null;

	/**
	 * Context the discover receiver was registered on. Unregistering acts only for this same
	 * context; registering again replaces it.
	 */
	private Context mDiscoverRegisteredTo = null;

	/**
	 * Static bridges so the static scan callback can call the private instance methods on the
	 * singleton.
	 */
	private static void intermediate(BluetoothManager bm, boolean BooleanFlag) {
		bm.showLeDevice(BooleanFlag);
	}

	private static void intermediate_show_hide_discover_pd(BluetoothManager bm,
			boolean Visibility, Handler mHandler) {
		bm.setDiscoverPdVisibility(Visibility, mHandler);
	}

	/** Register the bluetooth receiver on sub window. */
	public void registerBtReciver(Context context) {
		// Listens for found devices, bond changes, pairing requests and discovery end; must be
		// called before doDiscover, or its results and bond changes are never handled.
		if (DEBUG)
			log("registerBtReciver");
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mDiscoverReceiver, intent);
		mDiscoverRegisteredTo = context;
	}

	/** Unregister the bluetooth receiver on sub window. */
	public void unregisterBtReciver(Context context) {
		// Does nothing unless the receiver is registered on exactly this context.
		if (mDiscoverRegisteredTo != null
				&& mDiscoverRegisteredTo == context) {
			context.unregisterReceiver(mDiscoverReceiver);
			mDiscoverRegisteredTo = null;
		}
	}

	/*
	 * When the sub window call to open it, then need set current A IME window
	 * that this dialog will use a token.
	 */
	public void setImeView(View view) {
		// Needed whenever Global.IsAppRunning is false: without it every dialog in this class
		// skips showing and some reset flags instead.
		mImeView = view;
	}

	/** Set the Bluetooth Receiver. */
	public void setListener(ResultReceiver listener) {
		// Receives the status codes sent here: -1002 with name and address, -1000 and -1003 with
		// an empty bundle. Several paths act only when it is set, so showBtHelp's Next starts no
		// search without it.
		mBluetoothReceiver = listener;
	}

	/* Check Bluetooth adapter status (ON/OFF) */
	public boolean isBtEnable() {
		// Fetches the default adapter on first use; no adapter shows a toast and returns false.
		boolean isEnabled = false;
		if (DEBUG) {
			log("isBtEnable");
			log("in isBtEnable, mBluetoothAdapter = " + mBluetoothAdapter);
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.bluetooth_not_support,
					Toast.LENGTH_SHORT).show();
		} else {
			isEnabled = mBluetoothAdapter.isEnabled();
		}
		return isEnabled;
	}
	
	/**
	 * Returns the adapter state constant, or -1 with a toast when the device has no Bluetooth
	 * adapter.
	 */
	public int getBTState() {
		if (DEBUG) {
			log("getBTState");
			log("in getBTState, mBluetoothAdapter = " + mBluetoothAdapter);
		}
		int ret;
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.bluetooth_not_support, Toast.LENGTH_SHORT).show();
			ret = -1;
		} else {
			// state {STATE_ON, STATE_OFF, STATE_TURNING_ON, STATE_TURNING_OFF}
			ret = mBluetoothAdapter.getState();
		}
		return ret;
	}

	/** Turn on Bluetooth adapter. */
	public boolean enableBT() {
		// True when the adapter was already on or enable() accepted the request. enable() only
		// begins turning the radio on, so it may not yet be STATE_ON when this returns.
		boolean isEnableOK = false;
		if (DEBUG)
			log("enableBT");
		
		
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.bluetooth_not_support,
					Toast.LENGTH_SHORT).show();
		} else {
			// If the Bluetooth adapter doesn't enable, then turn on
			if (DEBUG) {
				log("mBluetoothAdapter.state = "
						+ mBluetoothAdapter.getState());
				log("mBluetoothAdapter.isEnabled = "
						+ mBluetoothAdapter.isEnabled());
			}
			if (mBluetoothAdapter.isEnabled() == false) {	
				
				boolean result = mBluetoothAdapter.enable();
				if (DEBUG)
					log("result = " + result);
				if (result == false) {
					Toast.makeText(mContext, R.string.bluetooth_enable_error,
							Toast.LENGTH_SHORT).show();
					return isEnableOK;
				}
			}
			
			isEnableOK = true;
		}
		return isEnableOK;
	}

	/**
	 * A connected pen is closed before the radio is turned off, and mIsConnected is cleared even
	 * when the adapter was already off.
	 */
	public void disableBT() {
		if (DEBUG)
			log("disableBT");
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.bluetooth_not_support,
					Toast.LENGTH_SHORT).show();
		} else {
			if (mBluetoothAdapter.isEnabled() == true) {
				if (mIsConnected == true) {
					if (DEBUG)
						log("Warning !!! The Application should disconnect any connected device before Turn off BT Adapter!");
					disconnect();
				}
				mBluetoothAdapter.disable();
			}
			mIsConnected = false;
		}
	}

	public void checkConnectable() {
		// Records at entry whether a receiver was set; only the debug log uses it.
		boolean NullReceiverFlag = (mBluetoothReceiver != null ? false : true);
		if (DEBUG)
			log("checkConnectable");
		// Reloads the saved pen from Settings each time, so in-memory changes not yet saved are
		// replaced.
		if (mContext != null) {
			Settings.initConfig(mContext);
			mDeviceName = Settings.getDeviceName();
			mDeviceAddress = Settings.getDeviceAddress();
			CheckDeviceCompability(" ** getInstance : "); 
		}
		
		// checkDevice also returns false when it has just started a BLE search for the saved pen.
		// That search sets isBLEDiscover, so help is skipped. Example: saved "SCANPEN…" with an
		// address on a BLE phone starts doBLEDiscover(null, false), isBLEDiscover becomes true,
		// and showBtHelp does not run.
		if (checkDevice() == false) {
			if (DEBUG) {
				log("bluetooth pen NOT found. Need Pairing? isConneted = "
						+ isConnected() + " isBLEDiscover = " + isBLEDiscover);
			}
			if (isConnected() == false && isBLEDiscover == false) {
				showBtHelp();
			}
		}
		// 如果有找到該藍芽裝置則更新資料
		else {
			if (mBluetoothReceiver != null) {
				Bundle data = new Bundle();
				// Java assertions are off unless enabled at run time, so this line normally checks
				// nothing.
				assert (mDeviceName.isEmpty() == false && mDeviceAddress
						.isEmpty() == false);
				Settings.setDeviceName(mDeviceName);
				Settings.setDeviceAddress(mDeviceAddress);
				Settings.setBluetoothPenReady(true);
				data.putString("DeviceName", mDeviceName);
				data.putString("DeviceAddress", mDeviceAddress);
				mBluetoothReceiver.send(-1002, data);
			} else { // should not be here
				log("why device not found, but mBluetoothReceiver is not null?");
			}
		}
		if (DEBUG) {
			log("mBluetoothReceiver = null? " + NullReceiverFlag);
		}
		if (DEBUG && mBluetoothReceiver != null) {
			log("Check if BT_FINISH message dispatched?");
		}
	}

	/**
	 * Debug labels for scan-mode values; any other value returns an empty string. The three label
	 * methods below work the same way.
	 */
	public String getBtAdapterCapString(int capability) {
		String str = "";
		switch (capability) {
		case BluetoothAdapter.SCAN_MODE_NONE:
			str = "藍牙介面關閉?";
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			str = "本裝置不可探詢, 但是可以被連接";
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			str = "本裝置可以被探詢, 也可以被連接";
			break;
		}
		return str;

	}

	public String getBtAdapterStateString(int BtState) {
		String str = "";
		switch (BtState) {
		case BluetoothAdapter.STATE_ON:
			str = "藍牙介面已經打開";
			break;
		case BluetoothAdapter.STATE_OFF:
			str = "藍牙介面已經關閉";
			break;
		case BluetoothAdapter.STATE_CONNECTED:
			str = "藍牙裝置已經連接?";
			break;
		case BluetoothAdapter.STATE_CONNECTING:
			str = "藍牙裝置正在連接?";
			break;
		case BluetoothAdapter.STATE_DISCONNECTED:
			str = "藍牙裝置已經斷線?";
			break;
		case BluetoothAdapter.STATE_DISCONNECTING:
			str = "藍牙裝置正在斷線?";
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			str = "藍牙介面正在關閉";
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			str = "藍牙介面正在打開";
			break;
		}
		return str;
	}

	public static String getBtDeviceBondString(int bondValue) {
		String str = "";
		switch (bondValue) {
		case BluetoothDevice.BOND_NONE:
			str = "藍牙裝置還沒有配對";
			break;
		case BluetoothDevice.BOND_BONDED:
			str = "藍牙裝置已經配對";
			break;
		case BluetoothDevice.BOND_BONDING:
			str = "藍牙裝置正在配對";
			break;
		}
		return str;
	}

	public static String getBtDeviceTypeString(int devType) {
		String str = "";
		switch (devType) {
		case BluetoothDevice.DEVICE_TYPE_CLASSIC:
			str = "這是傳統藍牙裝置";
			break;
		case BluetoothDevice.DEVICE_TYPE_DUAL:
			str = "這個是雙模式的藍牙裝置(支援傳統與LE)";
			break;
		case BluetoothDevice.DEVICE_TYPE_LE:
			str = "這個是 LE(Low Energy)-Only 的藍牙裝置";
			break;
		case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
			str = "這個藍牙裝置的型態不明";
			break;
		}
		return str;
	}
	/**
	 * True only when already connected, or when the saved name holds the WorldPenScan marker and
	 * such a pen is bonded. A SCANPEN name, or an empty name on a BLE phone, starts a BLE search
	 * only when both name and address are saved, and returns false either way because any result
	 * arrives later through the scan callback. Example: nothing saved on a BLE phone returns
	 * false, and checkConnectable shows the help dialog.
	 */
	public boolean checkDevice() {
		if (DEBUG) {
			log("checkDevice");
			log("0 expected device name = " + mDeviceName);
			log("0 expected device address = " + mDeviceAddress);
		}
		// The scan mode and adapter state are read here only for debug logging.
		if (mBluetoothAdapter != null) {
			// Retrieves this Bluetooth adapter local Bluetooth adapter scan mode.
			int iCaps = mBluetoothAdapter.getScanMode();
			if (DEBUG) {
				log("藍牙介面能力 = " + getBtAdapterCapString(iCaps));
			}
			// Get the current state of the local Bluetooth adapter.
			int iState = mBluetoothAdapter.getState();
			if (DEBUG) {
				log("藍牙介面狀態 = " + getBtAdapterStateString(iState));
			}
		}
		if (isConnected() == true) {
			if (DEBUG) {
				log(" 已經連線了");
			}
		} 
		else if (isSupportBLE() && mDeviceName.isEmpty() || mDeviceName.contains(mBtLeName)) {
			if(mContext == null){
				if (DEBUG) {
					log("return false for mContext == null");
				}
			} else if (mDeviceName.isEmpty() == false && mDeviceAddress.isEmpty() == false) {
				if (mDeviceName.isEmpty() == true) {
					if (DEBUG) {
						log(" 先檢查 BLE 裝置, 如果沒有對應的裝置, 則檢查一般的裝置");
					}
					doBLEDiscover(null, true);
				} else {
					// 如果 device name 不是空字元, 則進入智慧搜尋
					doBLEDiscover(null, false);
				}
			} else {
				if (DEBUG) {
					log("return false for empty Device name and Address");
				}
			}
			return false;
		} 
		// 如果藍芽裝置的字眼有 WorldPenScan, 且有相符合的 WorldPenScan 的裝置(藍芽)
		else if (mDeviceName.contains("WorldPenScan") == true) {
			boolean status = this.checkIfBonded1gPen();
			if (status == false) {
				if (DEBUG)
					log("don't find BT Device");
				return false;
			}
		} 
		else {
			return false;
		}
		return true;
	}

	/* Check if a first generation pen is already bonded. */
	private boolean checkIfBonded1gPen() {
		// False when there is no adapter or it is not on. Otherwise it makes up to three passes
		// over the bonded set and stops at the first name containing WorldPenScan; the labelled
		// break leaves both loops. Any such bonded pen counts, not only the saved address.
		boolean bPairedDeviceFound = false;
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mBluetoothAdapter == null
				|| mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			return bPairedDeviceFound;
		}

		search:

		for (int ii = 0; ii < 3; ii++) {
			// Spins with no pause until the adapter reports STATE_ON; the entry check normally
			// makes this pass at once.
			while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
				;

			if (DEBUG)
				log("State = " + mBluetoothAdapter.getState());
			Set<BluetoothDevice> BondedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (DEBUG)
				log("BondedDevice.size = " + BondedDevices.size());

			for (BluetoothDevice device : BondedDevices) {
				String found_deviceName = device.getName();
				String found_deviceAddress = device.getAddress();
				if (DEBUG) {
					log("0 found device name = " + found_deviceName);
					log("0 found device address = " + found_deviceAddress);
				}
				int index = (found_deviceName == null) ? -1
						: found_deviceName.indexOf("WorldPenScan");
				if (DEBUG)
					log("index = " + index);
				if (index != -1) {
					bPairedDeviceFound = true;
					if (DEBUG)
						log("Bluetooth Pen Found");
					break search;
				}
			}
		}
		return bPairedDeviceFound;
	}

	/**
	 * Forgets the saved pen. Needs Bluetooth on and a non-null cx, and drops any live connection
	 * first. For a WorldPenScan name it removes the bond of the bonded device matching saved name
	 * and address; other names are simply cleared. Settings are updated only on success, and false
	 * leads callers to CannotForgetDevice.
	 */
	public boolean ForgetCPen(Context cx) {
		boolean retStatus = false;
		boolean bOK = isBtEnable();
		if (bOK == false || cx == null)
			return false;

		if (isDeviceConnected() == true) {
			disconnect();
			setIsAutoConnect(true);
		}
		if (mDeviceName.contains("WorldPenScan") == true) {
			for (int ii = 0; ii < 3; ii++) {
				while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
					;

				if (DEBUG)
					log("State = " + mBluetoothAdapter.getState());
				Set<BluetoothDevice> BondedDevices;
				BondedDevices = mBluetoothAdapter.getBondedDevices();

				if (DEBUG)
					log("BondedDevice.size = " + BondedDevices.size());
				for (BluetoothDevice device : BondedDevices) {
					String found_deviceName = device.getName();
					String found_deviceAddress = device.getAddress();
					if (DEBUG) {
						log("1 found device name = " + found_deviceName);
						log("1 found device address = " + found_deviceAddress);
					}
					// After a match the saved name and address are emptied, so the remaining
					// passes find nothing more to remove.
					if (mDeviceName.equals(found_deviceName)
							&& found_deviceAddress.equals(mDeviceAddress)) {
						int bondstate = device.getBondState();
						if (bondstate == BluetoothDevice.BOND_BONDED) {
							if (DEBUG)
								log("device bonded, remove bond");
							try {
								boolean bRemoved = ClsUtils.removeBond(
										device.getClass(), device);
								if (DEBUG) {
									log("3 remove bond state status = "
											+ bRemoved
											+ " bond state = "
											+ device.getBondState());
								}
								if (bRemoved) {
									while (device.getBondState() != BluetoothDevice.BOND_NONE)
										;
									if (DEBUG)
										log("3 current bond state = "
												+ device.getBondState());
								}
								// Keeps true once any removal succeeded. Example: first removal
								// returns false, giving false; a later true makes the result true
								// and it stays so.
								if (retStatus == false && bRemoved == false) {
									retStatus = false;
								} else {
									retStatus = true;
								}
								mDevice = null;
								mDeviceAddress = "";
								mDeviceName = "";
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}
			}
		} 
		else {
			mDevice = null;
			mDeviceAddress = "";
			mDeviceName = "";
			retStatus = true;
		}
		if (retStatus == true) {
			Settings.setDeviceName(mDeviceName);
			Settings.setDeviceAddress(mDeviceAddress);
			Settings.setBluetoothPenReady(false);
		}
		return retStatus;
	}

	// 返回連線裝置名字
	public String getDeviceName() {
		return mDeviceName;
	}
	// 返回 mac 地址
	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	/** Bluetooth discover request */
	public void doBLEDiscover(final Handler mHandler, final boolean bSerializedDiscover) {
		// Showing the progress dialog disconnects any live pen first. A new scanner is made each
		// call, the lists and mDevice are cleared, and a scan filtered by SCANPEN runs for
		// mSearchTime (3000 ms). Without BLE, the dialog is hidden again and doDiscover reopens it
		// for classic discovery.
		if (DEBUG) {
			log("doBLEDiscover");
		}
		setDiscoverPdVisibility(true, mHandler);
		
		if (isSupportBLE()) {
			if (DEBUG)
				log("BLE Pen Search");
			if (DEBUG) {
				log("mContext = " + mContext);
			}
			if (mLeDeviceListAdapter == null) {
				mLeDeviceListAdapter = new LeDeviceListAdapter();
			}
			mBtLeDiscover = new BluetoothLeScanActive(mContext);
			if (mBtLeDiscover != null) {
				mBtLeDiscover.setActionCallback(mBtLeDiscoverCallback);
				mBtLeDiscover.mLeDevices.clear();
				mBtLeDiscover.mRssi.clear();
				discoveredDevices.clear();
				mLeDeviceListAdapter.clear();
				mDevice = null;
				if (DEBUG) {
					log("calling mBtLeDiscover.startScan");
				}
				mIsPairing = true;
				// true makes mDiscoverReceiver ignore classic broadcasts during this scan.
				// checkDevice passes false, so that path is exclusive; showBtHelp and the timeout
				// dialog pass true, so classic results are still handled.
				isBLEDiscover = bSerializedDiscover ? false : true;
				mBtLeDiscover.startScan(mBtLeName, mSearchTime, true);
			}
		} else {
			if (DEBUG) {
				log("Traditional Bluetooth Pen Search");
			}
			setDiscoverPdVisibility(false, mHandler);
			mIsPairing = true;

			// Clear the device list first
			discoveredDevices.clear();
			mDevice = null;

			doDiscover(mHandler);
		}
	}

	/**
	 * Removes the bond of every bonded device whose name contains WorldPenScan, waiting for each
	 * to reach BOND_NONE; nothing happens while Bluetooth is off. Each removal raises a
	 * bond-change broadcast for mDiscoverReceiver.
	 */
	private void removeBondedDevice() {
		boolean bOK = isBtEnable();
		if (bOK == true) {
			if (DEBUG) {
				log("State = " + mBluetoothAdapter.getState());
			}
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (DEBUG) {
				log("BondedDevice.size = " + pairedDevices.size());
			}
			for (BluetoothDevice device : pairedDevices) {
				String found_deviceName = device.getName();
				String found_deviceAddress = device.getAddress();
				if (DEBUG) {
					log("0 found device name = " + found_deviceName);
					log("0 found device address = " + found_deviceAddress);
				}
				int index = -1;
				if (found_deviceName != null) {
					index = found_deviceName.indexOf("WorldPenScan");
				}
				if (DEBUG) {
					log("index = " + index);
				}
				if (index != -1) {
					try {
						boolean result = ClsUtils.removeBond(
								device.getClass(), device);
						if (DEBUG) {
							log(" remove bond status = " + result
									+ " device state = " + device.getBondState());
						}
						if (result == true) {
							while (device.getBondState() != BluetoothDevice.BOND_NONE)
								;
							if (DEBUG) {
								log("current bond state = "
										+ device.getBondState());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Starts classic discovery; results arrive through mDiscoverReceiver, which must be
	 * registered.
	 */
	public void doDiscover(Handler mHandler) {
		if (DEBUG) {
			log("doDiscover");
		}	
		// clear list every time
		discoveredDevices.clear();
		
		// Runs before startDiscovery: its isBtEnable call fills mBluetoothAdapter when still null,
		// and unbonding known pens makes a found pen go through pairing anew.
		removeBondedDevice();
		
		mIsPairing = true;

		setDiscoverPdVisibility(true, mHandler);
		if (DEBUG) {
			log("issue discover");
		}
		boolean scan_status = mBluetoothAdapter.startDiscovery();
		if (DEBUG) {
			log("scan_status = " + scan_status);
			log("issue discover done");
		}
	}

	// 顯示配對說明對話盒
	public void showBtHelp() {
		// Pairing help dialog. Next starts a BLE search with classic handling left on, but only if
		// a receiver is set. Cancel sends -1003 and ends pairing. With the app running mContext
		// must be an Activity that is not finishing.
		if (DEBUG) {
			log("Try Pairing.");
		}
		if (mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.app_icon);
			builder.setTitle(R.string.cpen_help_title);
			builder.setMessage(R.string.cpen_help_messager);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.next,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DEBUG) {
								log("going to discover, which = " + which);
							}
							if (mBluetoothReceiver != null) {
								mIsPairing = true;
								doBLEDiscover(null, true);
							}
							mAlertPd = null;
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DEBUG)
								log("giveup discover, which = " + which);
							if (mBluetoothReceiver != null) {
								mBluetoothReceiver.send(-1003, Bundle.EMPTY);
							}
							mIsPairing = false;
							mAlertPd = null;
							dialog.dismiss();
						}
					});
			// Only one help dialog is kept: a showing one is dismissed before the new one replaces
			// it.
			if (mAlertPd != null && mAlertPd.isShowing()) {
				mAlertPd.dismiss();
			}

			mAlertPd = builder.create();

			if (Global.IsAppRunning) {
				if (DEBUG)
					log("xx APP discovery.");
				if (!((Activity) mContext).isFinishing()) {
					mAlertPd.show();
				} else {
					if (DEBUG)
						log("showBTHelp, activity mContext is finishing");
					mAlertPd.dismiss();
				}
			} else {
				if (mImeView == null) {
					if (DEBUG)
						log("Ime View is null, do not display AlertDialog.");
				} else {
					if (DEBUG)
						log("IME discovery");
					// ================================================================
					Window window = mAlertPd.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.token = mImeView.getWindowToken();
					lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
					window.setAttributes(lp);
					window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					mAlertPd.setCanceledOnTouchOutside(false);
					// ==============================================================									
					mAlertPd.show();
				}
			}
		}
	}

	/*
	 * Set the ProgressDialog visibly 
	 * visible -> true or false 
	 */
	private void setDiscoverPdVisibility(boolean visible, final Handler mHandler) {
		// Shows or hides the discover progress dialog, using the caller's handler for notice.
		// Showing builds a new dialog each time. Both cancel routes stop the BLE scan, cancel
		// classic discovery, clear discoveredDevices, end pairing and send empty message 0. In IME
		// mode with no IME view, no dialog is kept or shown.
		if (DEBUG)
			log("setDiscoverPdVisibility : " + visible);
		// 1: show. 0: hide
		if (visible) {
			if (isConnected() == true) {
				disconnect();
			}
			if (mContext == null) {
				return;
			}
			mDiscoverPd = new ProgressDialog(mContext);
			mDiscoverPd.setIcon(R.drawable.app_icon);
			mDiscoverPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDiscoverPd.setMessage(mContext
					.getString(R.string.bluetooth_scanning));
			mDiscoverPd.setCancelable(false);
			mDiscoverPd.setCanceledOnTouchOutside(false);

			// handle user's pressing Cancel key event
			mDiscoverPd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (isSupportBLE() && mBtLeDiscover != null) {
						mBtLeDiscover.startScan(mBtLeName, mSearchTime, false);
						mBtLeDiscover.mLeDevices.clear();
						mBtLeDiscover.mRssi.clear();
					}
					if (mBluetoothAdapter.isDiscovering()) {
						if (DEBUG)
							log("cancel discovering 5");
						mBluetoothAdapter.cancelDiscovery();
					}
					discoveredDevices.clear();
					mIsPairing = false;

					if (mHandler != null) {
						mHandler.sendEmptyMessage(0);
					}
					mDiscoverPd = null;
					dialog.dismiss();
				}
			});

			// cancel button
			mDiscoverPd.setButton(mContext.getString(R.string.cancel),new 
					DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isSupportBLE() && mBtLeDiscover != null) {
							mBtLeDiscover.startScan(mBtLeName, mSearchTime, false);
							mBtLeDiscover.mLeDevices.clear();
							mBtLeDiscover.mRssi.clear();
						}
						if (mBluetoothAdapter.isDiscovering()) {
							if (DEBUG)
								log("cancel discovering 6");
							mBluetoothAdapter.cancelDiscovery();
						}
						discoveredDevices.clear();
						mIsPairing = false;
						if (mHandler != null) {
							mHandler.sendEmptyMessage(0);
						}
						mDiscoverPd = null;
						dialog.dismiss();
					}
				});
			// ==============================================================
			if (Global.IsAppRunning == false) {
				if (mImeView == null) {
					// ================================================================
					mDiscoverPd = null;

					return;
				}

				Window progressWindow = mDiscoverPd.getWindow();

				WindowManager.LayoutParams layoutParams = progressWindow
						.getAttributes();

				layoutParams.token = mImeView.getWindowToken();

				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				progressWindow.setAttributes(layoutParams);
			}
		}
		// ==============================================================
		if (visible && mDiscoverPd != null) {

			if (!mDiscoverPd.isShowing()) {
				mDiscoverPd.show();
				DiscoverPdDisplayCount++;
			}

		} else {
			if (mDiscoverPd != null) {
				if (mDiscoverPd.isShowing()) {
					if (bTryNewPen == true) {
						if (mBluetoothAdapter.isDiscovering()) {
							mBluetoothAdapter.cancelDiscovery();
						}
					}
					mDiscoverPd.dismiss();
					DiscoverPdDisplayCount--;
					if (mHandler != null) {
						mHandler.sendEmptyMessage(0);
					}
				}
				mDiscoverPd = null;
			}
		}
		if (DEBUG) {
			log("******** DiscoverPdCount = " + DiscoverPdDisplayCount);
		}
	}

	/** Set the connect progressDialog visibility. */
	public void setConnectPdVisibility(boolean visible) {

		// Connect progress dialog without handler notice. Its only button, labelled cancel,
		// disconnects and ends pairing. In IME mode without an IME view nothing is shown.
		log("1 setConnectPdVisibility : " + visible);
		log("1 Global.IsAppRunning = " + Global.IsAppRunning);
		// 1: show. 0: hide
		if (visible) {
			if (mContext == null) {
				return;
			}
			mConnectPd = new ProgressDialog(mContext);
			mConnectPd.setIcon(R.drawable.app_icon);
			mConnectPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mConnectPd.setTitle(R.string.bluetooth_connect_title);
			mConnectPd.setMessage(mContext
					.getString(R.string.bluetooth_connect));
			mConnectPd.setCancelable(false);
			mConnectPd.setCanceledOnTouchOutside(false);
			mConnectPd.setButton(AlertDialog.BUTTON_POSITIVE,
					mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							if (DEBUG)
								log("Dialog cancel. i = " + i);
							disconnect();
							if (mIsPairing == true) {
								mIsPairing = false;
							}
							mConnectPd = null;
							dialog.dismiss();
						}
					});

			if (Global.IsAppRunning == false) {

				if (mImeView == null) {
					if (DEBUG)
						log("IME 模式下必須有 View, 才能顯示對話盒.");
					// ================================================================
					mConnectPd = null;
					return;
				}

				Window progressWindow = mConnectPd.getWindow();

				WindowManager.LayoutParams layoutParams = progressWindow
						.getAttributes();

				layoutParams.token = mImeView.getWindowToken();

				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				progressWindow.setAttributes(layoutParams);
				// ==============================================================
			}
		}
		// 是否顯示
		if (visible && mConnectPd != null) {
			if (!mConnectPd.isShowing()) {
				mConnectPd.show();
			}
		} else if (mConnectPd != null) {
			if (mConnectPd.isShowing()) {
				mConnectPd.dismiss();
			}
			mConnectPd = null;

		}
	}

	/* Set the connect progressDialog visibility. */
	public void setConnectPdVisibility(boolean visible, final Handler mHandler) {

		// Same as the one-argument form, but the handler receives empty message 0 whenever the
		// dialog goes away: on its cancel button, on dismissal, and when IME mode has no view to
		// attach to, so the caller is not left waiting.
		log("2 setConnectPdVisibility(visible and Handler : " + visible + " Handler = " + mHandler);	
		log("2 Global.IsAppRunning = " + Global.IsAppRunning);
		if (mContext != null) {
			log("2 mContext = " + mContext.toString());
		}
		if (visible) {
			if (mContext == null) {
				return;
			}
			mConnectPd = new ProgressDialog(mContext);
			mConnectPd.setIcon(R.drawable.app_icon);
			mConnectPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mConnectPd.setTitle(R.string.bluetooth_connect_title);
			mConnectPd.setMessage(mContext
					.getString(R.string.bluetooth_connect));
			mConnectPd.setCancelable(false);
			mConnectPd.setCanceledOnTouchOutside(false);
			mConnectPd.setButton(AlertDialog.BUTTON_POSITIVE,
					mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							if (DEBUG)
								log("Dialog cancel. i = " + i);
							disconnect();
							if (mIsPairing == true) {
								mIsPairing = false;
							}

							if (mHandler != null) {
								mHandler.sendEmptyMessage(0);
								log("unlock toolbar 2");
							}
							mConnectPd = null;
							dialog.dismiss();
						}
					});

			if (Global.IsAppRunning == false) {
				if (mImeView == null) {
					if (DEBUG)
						log("IME 模式下必須有 View, 才能顯示對話盒.");
					// ================================================================
					mConnectPd = null;
					log("visible = " + visible);
					if (mHandler != null && visible == true) {
						log("unlock toolbar 3");
						mHandler.sendEmptyMessage(0);
					}
					return;
				} else {
					log("bound window error");
					Window progressWindow = mConnectPd.getWindow();
					WindowManager.LayoutParams layoutParams = progressWindow.getAttributes();
					layoutParams.token = mImeView.getWindowToken();
					layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
					progressWindow.setAttributes(layoutParams);
					log("bound window error located");
				}
			}
		}
		// 是否顯示
		if (visible && mConnectPd != null) {
			if (!mConnectPd.isShowing()) {
				mConnectPd.show();
			}
		} else if (mConnectPd != null) {
			if (mConnectPd.isShowing()) {
				mConnectPd.dismiss();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(0);
					log("unlock toolbar 4");
				}
			}
			mConnectPd = null;

		}
	}

	//  超時設定訊息
	public void setTimeoutPdVisibility(boolean visible, final Handler mHandler, 
			final Runnable timeOutRunnable) {
		// Timeout dialog with three choices. Reconnect shows the connect dialog again and reposts
		// timeOutRunnable after 60000 ms (one minute) when both it and the handler are given,
		// otherwise hides the connect dialog. Pair sends 0, sets bTryNewPen, forgets the pen and
		// starts a BLE search, or shows CannotForgetDevice. Cancel hides the connect dialog and
		// disconnects. The builder uses mContext, which must be non-null.
		if (DEBUG)
			log("setTimeoutPdVisibility(visible and Handler : " + visible + " Handler = " + mHandler);
		if (DEBUG)
			log("Global.IsAppRunning = " + Global.IsAppRunning);
		if (visible) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.app_icon);
			builder.setTitle(R.string.cpen_timeout_title);
			builder.setMessage(R.string.cpen_timeout_message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.cpen_reconnect,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (timeOutRunnable == null) {
								setConnectPdVisibility(false, mHandler);
							} else {
								setConnectPdVisibility(true, mHandler);
							}

							if (mHandler != null && timeOutRunnable != null) {
								mHandler.postDelayed(timeOutRunnable, 60000);
							}
							mTimeoutPd = null;
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cpen_do_pair,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mHandler != null) {
								mHandler.sendEmptyMessage(0);
							}
							bTryNewPen = true;
							if (mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.cancelDiscovery();
							}
							
							
							// A new search starts only after the old pen was forgotten, so
							// discovery does not find and re-adopt the saved pen.
							if (ForgetCPen(mContext)) {
								mIsPairing = true;
								doBLEDiscover(null, true);
							} else {
								CannotForgetDevice(mContext);
							}
							mTimeoutPd = null;
							dialog.dismiss();
						}
					});
			builder.setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setConnectPdVisibility(false, mHandler);
							if (isConnected() == true) {
								disconnect();
							}
							mTimeoutPd = null;
							dialog.dismiss();
						}
					});

			mTimeoutPd = builder.create();

			if (Global.IsAppRunning == false) {
				if (mImeView == null) {
					log("WindowToken for mImeView ? null");
					if (DEBUG)
						log("IME 模式下必須有 View, 才能顯示對話盒.");
					// ================================================================
					mTimeoutPd = null;
					log("visible = " + visible);
					if (mHandler != null && visible == true) {
						log("unlock toolbar 3");
						mHandler.sendEmptyMessage(0);
					}
					return;
				}

				Window progressWindow = mTimeoutPd.getWindow();

				WindowManager.LayoutParams layoutParams = progressWindow
						.getAttributes();

				layoutParams.token = mImeView.getWindowToken();

				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				progressWindow.setAttributes(layoutParams);
				// ==============================================================
			}
		}
		// 是否顯示
		if (visible && mTimeoutPd != null) {
			if (!mTimeoutPd.isShowing()) {
				mTimeoutPd.show();
			}
		} else if (mTimeoutPd != null) {
			if (mTimeoutPd.isShowing()) {
				mTimeoutPd.dismiss();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(0);
					log("unlock toolbar 4");
				}
			}
			mTimeoutPd = null;
		}
	}

	/**
	 * False when no timeout dialog exists.
	 */
	public boolean getTimeoutPdVisibility() {
		if (mTimeoutPd != null) {
			return mTimeoutPd.isShowing();
		}
		return false;
	}

	/** get the connect progressDialog visibility. */
	public boolean getConnectPdVisibility() {
		if (mConnectPd != null) {
			return mConnectPd.isShowing();
		}
		return false;
	}

	/*
	 * Connect the Bluetooth device 
	 */
	public void connect() {
		// Does nothing without Global.mBtService, leaving the pen model unchanged. mIsConnected
		// takes the service's return value, which is reported before the connect finishes; a
		// RemoteException leaves the previous value in place.
		if (DEBUG)
			log("connect");
		if (Global.mBtService != null) {
			Log.d("20160411tracelog", "Global.mBtService != null");
		} else {
			Log.d("20160411tracelog", "Global.mBtService == null");
		}
		if (Global.mBtService != null) {
			try {
				//  查詢使用者需要連接的  mDeviceName 與 mDeviceAddress
				mIsConnected = Global.mBtService.connect(mDeviceName,
						mDeviceAddress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (DEBUG) {
				// Connect status (report before connect finish)
				log("as connect command issued : connected? " + mIsConnected);
			}
			// The pen model follows the saved name: SCANPEN selects BralaVia, WorldPenScan selects
			// CPen, and anything else is UNKNOW. The scan, clear and setup calls below dispatch on
			// this value.
			if (mDeviceName.contains(mBtLeName)) {
				mUsedPenModel = BralaVia_ScanPen;
			} else if (mDeviceName.contains("WorldPenScan")) {
				mUsedPenModel = CPen;
			} else {
				mUsedPenModel = UNKNOW;
			}
		}
	}

	/** Disconnect the last connected bluetooth device. */
	public void disconnect() {
		// Closes through the service only when it exists and a connection is recorded; both
		// connection flags are cleared afterwards regardless, even after a RemoteException.
		if (DEBUG) {
			log("disconnect");
		}
		try {
			if (DEBUG) {
				log("############## Global.mBtService = " + Global.mBtService);
				log("############## mIsConnected = " + mIsConnected);
			}
			if (Global.mBtService != null && mIsConnected) {
				Global.mBtService.close();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mIsConnected = false;
		mIsConnectFinish = false;
	}

	public boolean isPairing() {
		if (DEBUG)
			log("mIsPairing = " + mIsPairing);
		return mIsPairing;
	}

	public boolean isConnected() {
		if (DEBUG)
			log("query connected? " + mIsConnected);
		return mIsConnected;
	}

	public void setIsConnect(boolean isConnect) {
		mIsConnected = isConnect;
	}

	// Query the connect procedure is finished or not .
	public boolean isConnectFinish() {
		return mIsConnectFinish;
	}

	// Set the connect procedure is finished or not .
	public void setIsConnectFinish(boolean isFinish) {
		if (DEBUG)
			log("setIsConnectFinish : isFinish = " + isFinish);
		mIsConnectFinish = isFinish;
	}

	/**
	 * Stored as given with no range check; the field starts at 100.
	 */
	public void setBattery(int percent) {
		mBatteryPower = percent;
	}

	public int getBattery() {
		return mBatteryPower;
	}

	// set the firmware version
	public void setFirmWareVersion(String version) {
		mFirmwareVersion = version;
	}

	// get the firmware version
	public String getFirmWareVersion() {
		return mFirmwareVersion;
	}

	// query auto-connect is enable or not
	public boolean getIsAutoConnect() {
		if (DEBUG) {
			log("getIsAutoConnect, value = " + mIsAutoConnect);
		}
		return mIsAutoConnect;
	}

	// set auto-connect on or off
	public void setIsAutoConnect(boolean isAutoConnect) {
		if (DEBUG) {
			log("setIsAutoConnect, value = " + isAutoConnect);
		}
		mIsAutoConnect = isAutoConnect;
	}

	/**
	 * Reads scan data from the library of the current model; UNKNOW returns null. Before any
	 * connect the model is BralaVia_ScanPen, so reads go to TrendScanPen.
	 */
	public byte[] getScanData() {
		byte[] rawData = null;

		if (mUsedPenModel == UNKNOW) {
			return null;
		} else if (mUsedPenModel == CPen) {
			rawData = CPenCoreDemo.getScanData();
		} else if (mUsedPenModel == BralaVia_ScanPen) {
			rawData = TrendScanPen.getScanData();
		}

		return rawData;
	}

	/**
	 * UNKNOW leaves both libraries untouched.
	 */
	public void clearScanData() {

		if (mUsedPenModel == CPen ) {
			CPenCoreDemo.clearScanData();
		} else if (mUsedPenModel == BralaVia_ScanPen) {
			TrendScanPen.clearScanData();
		}
	}

	/**
	 * Asks the pen library rather than using mIsConnected, so the two can differ; UNKNOW gives
	 * false.
	 */
	public boolean isDeviceConnected() {
		if (DEBUG)
			Log.d("20160328traceLoga", "mUsedPenModel: " + mUsedPenModel);
		if (mUsedPenModel == CPen ) {
			return CPenCoreDemo.isConnect();
		} else if (mUsedPenModel == BralaVia_ScanPen) {
			return TrendScanPen.isConnect();
		}
		return false;
	}

	/**
	 * Only the CPen model has CJK and non-CJK decode setup; other models ignore both calls.
	 */
	public void SetupForCJKScan() {
		if (mUsedPenModel == CPen) {
			CPenCoreDemo mCPen = CPenCoreDemo.getInstance();
			// Request to start CJK decode
			mCPen.SetupForCJKScan();
		} 
	}

	public void SetupForNonCJKScan() {
		if (mUsedPenModel == CPen) {
			CPenCoreDemo mCPen = CPenCoreDemo.getInstance();
			// Request to start non-CJK decode
			mCPen.SetupForNonCJKScan();
		} 

	}

	/**
	 * Returns the library's result, or -1 when the model is UNKNOW.
	 */
	public int setScanParam(int Selection) {

		log("setScanParam " + Selection);
		int iResult = -1;
		if (mUsedPenModel == CPen) {
			CPenCoreDemo mCPen = CPenCoreDemo.getInstance();
			iResult = mCPen.setScanParam(Selection);
		} else if (mUsedPenModel == BralaVia_ScanPen) {
			TrendScanPen m_cpen = TrendScanPen.getInstance();
			iResult = m_cpen.setScanParam(Selection);
		}
		return iResult;
	}

	

	/**
	 * DEBUG is a compile-time constant, so turning it off removes all logging here and at the call
	 * sites.
	 */
	private static void log(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

	/**
	 * Debug-only comparison of the saved name and address with the current mDevice; nothing
	 * happens when mDevice is null. Example: saved "A"/"X" with mDevice named "B" at "X" logs a
	 * name mismatch only.
	 */
	public static void CheckDeviceCompability(String str_head) {
		if (DEBUG ) {
			if (mDevice != null) {
				if (mDeviceName.equals(mDevice.getName()) == false) {
					log(str_head + " : DeviceName mismatch! recorded = " + mDeviceName + " connected = "
							+ mDevice.getName());
				}
				if (mDeviceAddress.equals(mDevice.getAddress()) == false) {
					log(str_head + " : DeviceAddress mismatch! recorded = " + mDeviceAddress + " connected = "
							+ mDevice.getAddress());
				}
			}
		}
	}

	/**
	 * Hands the object to the current model's library; UNKNOW ignores it.
	 */
	public static void setWaitDisconnectObject(Object waitDisconnectObject) {
		if (mUsedPenModel == CPen) {
			CPenCoreDemo.setWaitDisconnectObject(waitDisconnectObject);
		} else if (mUsedPenModel == BralaVia_ScanPen) {
			TrendScanPen.setWaitDisconnectObject(waitDisconnectObject);
		}
	}

}
