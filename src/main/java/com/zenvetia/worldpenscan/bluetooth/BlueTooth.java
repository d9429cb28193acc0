/*
 * Activity that looks for a pen whose Bluetooth name contains a fixed substring, reports the
 * outcome through the ResultReceiver passed as the "receiver" extra, then finishes. onCreate
 * either starts discovery, makes one bonded-list check, or checks the bonded list up to three
 * times and then shows a dialog leading to discovery. During discovery mBroadcastReceiver collects
 * the first unbonded match and cancels the scan. The discovery-finished broadcast then starts
 * pairing, and the bond-state broadcast sends the result. The static mAdapter is shared with the
 * static isConnected and checkDevice.
 */
package com.zenvetia.worldpenscan.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Global;

import java.util.ArrayList;
import java.util.Set;

public class BlueTooth extends Activity {

	private ResultReceiver mListener;
	/**
	 * Cleared at the start of each doDiscover. It usually holds one entry, since the first match
	 * cancels discovery; a count above one makes the finish branch do nothing.
	 */
	private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	private static final String TAG = "BlueTooth";
	private static final boolean DEBUG = false;
	/**
	 * Static and set lazily, so isConnected can use it without an activity instance.
	 */
	private static BluetoothAdapter mAdapter = null;

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped here because the bonded list is already searched by
				// checkDevice.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					String name = device.getName();

					if (name != null && name.indexOf("WorldPenScan") != -1) {
						discoveredDevices.add(device);
						mAdapter.cancelDiscovery();
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Cancelling discovery also ends in this broadcast, so this branch runs after a
				// match as well. With two or more entries nothing is sent and the activity stays
				// open.
				if (discoveredDevices.size() == 0) {
					// no pen found
					mListener.send(-1000, Bundle.EMPTY);
					BlueTooth.this.finish();
				} else if (discoveredDevices.size() == 1) {
					BluetoothDevice device = discoveredDevices.get(0);
					try {
						// Pairing is requested only from BOND_NONE. A failure is printed and
						// nothing is sent, so the activity waits for bond broadcasts.
						if (device.getBondState() == BluetoothDevice.BOND_NONE) {
							ClsUtils.setPin(device.getClass(), device, "1234"); // 手机和蓝牙采集卡配对
							ClsUtils.createBond(device.getClass(), device);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// BOND_BONDING is ignored; only the final states report and finish. The device is
				// not filtered, so any bond change reaching this receiver counts.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					mListener.send(-1003,
							Bundle.EMPTY);
					BlueTooth.this.finish();
					break;
				case BluetoothDevice.BOND_BONDED:

					// Only this path sends the device name and address; every other -1002 carries
					// an empty bundle.
					Bundle mBundle = new Bundle();
					mBundle.putString("DeviceName", device.getName());
					mBundle.putString("DeviceAddress", device.getAddress());

					mListener.send(-1002,
							mBundle);
					BlueTooth.this.finish();
					break;
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getting the raw intent
		Intent intent = getIntent();
		// extract the result receiver from intent
		mListener = (ResultReceiver) intent.getParcelableExtra("receiver");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_bluetooth);

		if (mAdapter == null) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Register for broadcasts when a device is discovered
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any path that can finish, so the unregisterReceiver call in onDestroy
		// always has a registration to remove.
		registerReceiver(mBroadcastReceiver, intentFilter);

		TextView msg = (TextView) findViewById(R.id.dialog_device_message);
		msg.setText(getString(R.string.bluetooth_scanning));

		// A null default adapter means the device has no Bluetooth; it is reported as -1003.
		if (mAdapter == null) {
			Toast.makeText(this, getText(R.string.bluetooth_not_available),
					Toast.LENGTH_LONG).show();
			mListener.send(-1003, Bundle.EMPTY);
			BlueTooth.this.finish();
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// getInt gives 0 for a missing key, so only an explicit 1 selects a mode, and
				// "discover" wins when both are 1.
				int iDiscover = bundle.getInt("discover");
				if (iDiscover == 1) {
					doDiscover();
					return;
				}

				int iCheckDevice = bundle.getInt("check");
				if (iCheckDevice == 1) {
					// Check mode makes a single bonded check, sends -1001 or -1003, and never
					// starts discovery.
					if (checkDevice()) {
						mListener.send(-1001,
								Bundle.EMPTY);
						BlueTooth.this.finish();
					} else {
						mListener.send(-1003,
								Bundle.EMPTY);
						BlueTooth.this.finish();
					}
					return;
				}
			}

			// check the paired devices up to three times before asking to discover
			if (!checkDevice()) {

				// Repeated checks give the bonded list more chances to show the pen; each call
				// also waits while the adapter is turning on.
				if (!checkDevice()) {
					if (!checkDevice()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setIcon(R.drawable.app_icon);
						builder.setTitle(R.string.cpen_help_title);
						builder.setMessage(R.string.cpen_help_messager);
						builder.setPositiveButton(R.string.next,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										doDiscover();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mListener
												.send(-1003,
														Bundle.EMPTY);
										BlueTooth.this.finish();
									}
								});
						// The dialog cannot be dismissed without a choice: one button starts
						// discovery, the other sends -1003 and finishes.
						builder.setCancelable(false);
						builder.show();
					} else {
						mListener.send(-1002,
								Bundle.EMPTY);
						BlueTooth.this.finish();
					}
				} else {
					mListener.send(-1002,
							Bundle.EMPTY);
					BlueTooth.this.finish();
				}
			} else {
				mListener.send(-1002,
						Bundle.EMPTY);
				BlueTooth.this.finish();
			}
		}
	}

	public void onResume() {
		super.onResume();
		// Global.IsAppRunning is true only while this activity is in the foreground.
		Global.IsAppRunning = true;
	}

	protected void onPause() {
		super.onPause();
		Global.IsAppRunning = false;
	}

	public void onDestroy() {
		super.onDestroy();
		// Stops a scan still running when the activity is destroyed.
		if (mAdapter != null && mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		unregisterReceiver(mBroadcastReceiver);

	}

	private void setMyProgressBarVisibility(Boolean visibility) {
		ProgressBar myProgressBar = (ProgressBar) findViewById(R.id.bluetooth_progressBar);
		if (visibility == true) {
			myProgressBar.setVisibility(ProgressBar.VISIBLE);
		} else {
			myProgressBar.setVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * Callable without the activity. Returns true only when the adapter exists, is enabled and the
	 * bonded list holds a matching name; it does not test a live link.
	 */
	public static boolean isConnected() {
		if (mAdapter == null) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (mAdapter != null && mAdapter.isEnabled() == true) {
			return checkDevice();
		}

		return false;
	}

	/**
	 * Busy-waits with no timeout while the adapter reports STATE_TURNING_ON, so a caller on the
	 * main thread blocks until then; returns false unless the adapter is then STATE_ON. Callers
	 * check for a null adapter first.
	 */
	private static boolean checkDevice() {
		// wait while the adapter is turning on
		while (mAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
		}
		// After the wait, any state other than STATE_ON, such as STATE_OFF or STATE_TURNING_OFF,
		// gives false.
		if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}

		boolean isFound = false;
		Set<BluetoothDevice> BondedDevices = mAdapter.getBondedDevices();

		for (BluetoothDevice device : BondedDevices) {
			String name = device.getName();
			if (DEBUG) {
				log(device.getBluetoothClass() + " ");
				log(name + " ");
				log(device.getAddress());
			}
			// Case-sensitive substring test; null names are skipped and the first match ends the
			// loop.
			if (name != null && name.indexOf("WorldPenScan") != -1) {
				isFound = true;
				break;
			}
		}

		return isFound;
	}

	private void doDiscover() {
		setMyProgressBarVisibility(true);
		discoveredDevices.clear();

		// A running scan is cancelled so a new one starts with the cleared list.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		mAdapter.startDiscovery();
	}

	private static void log(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * Reads the default adapter directly rather than the static mAdapter.
	 */
	public static Set<BluetoothDevice> getPairedBTDevice() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
		return pairedDevice;
	}

	public static String getBluetoothStatus() {

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			return "Bluetooth NOT support";
		}

		if (bluetoothAdapter.isEnabled()) {
			if (bluetoothAdapter.isDiscovering()) {
				return "Bluetooth is currently in device discovery process.";
			} else {
				return "Bluetooth is Enabled.";
			}
		} else {
			return "Bluetooth is NOT Enabled!";
		}
	}

	/**
	 * Maps a BluetoothClass major device constant to its name; any other value yields "unknown!".
	 */
	public static String getBTMajorDeviceClass(int major) {
		String rStr = "unknown!";
		switch (major) {
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			rStr = "AUDIO_VIDEO";
			break;
		case BluetoothClass.Device.Major.COMPUTER:
			rStr = "COMPUTER";
			break;
		case BluetoothClass.Device.Major.HEALTH:
			rStr = "HEALTH";
			break;
		case BluetoothClass.Device.Major.IMAGING:
			rStr = "IMAGING";
			break;
		case BluetoothClass.Device.Major.MISC:
			rStr = "MISC";
			break;
		case BluetoothClass.Device.Major.NETWORKING:
			rStr = "NETWORKING";
			break;
		case BluetoothClass.Device.Major.PERIPHERAL:
			rStr = "PERIPHERAL";
			break;
		case BluetoothClass.Device.Major.PHONE:
			rStr = "PHONE";
			break;
		case BluetoothClass.Device.Major.TOY:
			rStr = "TOY";
			break;
		case BluetoothClass.Device.Major.WEARABLE:
			rStr = "WEARABLE";
			break;
		case BluetoothClass.Device.Major.UNCATEGORIZED:
			rStr = "UNCATEGORIZED";
			break;
		}

		return rStr;
	}
}
