/*
 * A settings screen for three pen-button behaviors (scan, dictionary and translation), each stored
 * as an int index in the default SharedPreferences. Static fields cache the three values and the
 * preferences handle, so the activity and the public static getters and setters all read and write
 * the same state. onCreate loads the stored indexes into the statics before it wires each list
 * preference. A preference's summary is the entry of a string array at that index, and choosing a
 * new entry updates the static, the summary and storage. Each write commits on a new background
 * thread, and onPause saves all three values again.
 */
package com.zenvetia.worldpenscan.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;

@SuppressWarnings("deprecation")
public class CPenBtnBehaviorSetting extends PreferenceActivity {
	private final String TAG = "Settings";
	private final boolean DEBUG = false;

	/**
	 * These are the keys under which saveConfig and the static setters store the three behavior
	 * indexes as ints.
	 */
	private static final String SETTINGS_CONFS_BEHAVIOR_SCAN_KEY = "BehaviorOnScan";
	private static final String SETTINGS_CONFS_BEHAVIOR_DICT_KEY = "BehaviorOnDict";
	private static final String SETTINGS_CONFS_BEHAVIOR_TRANS_KEY = "BehaviorOnTrans";

	/**
	 * These are the cached behavior indexes. Each is used directly as an index into its settings
	 * string array, so it must lie within that array's bounds.
	 */
	public static int mBehaviorOnDict = 0;

	public static int mBehaviorOnTrans = 0;

	public static int mBehaviorOnScan = 0;

	private static SharedPreferences mSharedPref;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) {
			log("Entry onCreate()");
		}

		// The preference hierarchy must be loaded before the init calls below look up preferences
		// by key.
		addPreferencesFromResource(R.xml.settings_cpen_btn_behavior_preference);

		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// Stored values are loaded before the summaries are built, so each summary shows the saved
		// choice. If nothing is stored, every behavior defaults to index 0.
		initConfig();

		PreferenceManager pm = getPreferenceManager();
		initBehaviorOnScanPref(pm);
		initBehaviorOnTransPref(pm);
		initBehaviorOnDictPref(pm);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.mIsAppRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.mIsAppRunning = false;
		// Saving here writes the current statics again when the screen leaves the foreground, in
		// addition to the save made on each change.
		saveConfig();
	}

	private void initBehaviorOnDictPref(PreferenceManager pm) {
		Preference pref = pm
				.findPreference(getString(R.string.settings_cpen_btn_dict_key));
		pref.setSummary(getResources().getStringArray(
				R.array.settings_cpenbtn_dict_list)[mBehaviorOnDict]);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The list preference delivers its value as a String. It must parse as an integer,
				// and it selects the summary entry; for example, "2" picks the third entry of the
				// dict list.
				mBehaviorOnDict = Integer.valueOf((String) newValue);
				preference.setSummary(getResources().getStringArray(
						R.array.settings_cpenbtn_dict_list)[mBehaviorOnDict]);
				saveConfig();
				// Returning true accepts the change, so the preference keeps its own stored value
				// as well.
				return true;
			}
		});
	}

	private void initBehaviorOnTransPref(PreferenceManager pm) {
		Preference pref = pm
				.findPreference(getString(R.string.settings_cpen_btn_trans_key));
		pref.setSummary(getResources().getStringArray(
				R.array.settings_cpenbtn_trans_list)[mBehaviorOnTrans]);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mBehaviorOnTrans = Integer.valueOf((String) newValue);
				preference.setSummary(getResources().getStringArray(
						R.array.settings_cpenbtn_trans_list)[mBehaviorOnTrans]);
				saveConfig();
				return true;
			}
		});
	}

	private void initBehaviorOnScanPref(PreferenceManager pm) {
		Preference pref = pm
				.findPreference(getString(R.string.settings_cpen_btn_scan_key));
		pref.setSummary(getResources().getStringArray(
				R.array.settings_cpenbtn_scan_list)[mBehaviorOnScan]);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mBehaviorOnScan = Integer.valueOf((String) newValue);
				preference.setSummary(getResources().getStringArray(
						R.array.settings_cpenbtn_scan_list)[mBehaviorOnScan]);
				saveConfig();
				return true;
			}
		});
	}

	/**
	 * Each value falls back to 0 when its key has never been written.
	 */
	private void initConfig() {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		}
		mBehaviorOnDict = mSharedPref.getInt(SETTINGS_CONFS_BEHAVIOR_DICT_KEY,
				0);
		mBehaviorOnTrans = mSharedPref.getInt(
				SETTINGS_CONFS_BEHAVIOR_TRANS_KEY, 0);
		mBehaviorOnScan = mSharedPref.getInt(SETTINGS_CONFS_BEHAVIOR_SCAN_KEY,
				0);
	}

	private void saveConfig() {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// The editor is filled on the calling thread and only commit runs on the new thread, so
		// the values written are the ones present at call time. Every call starts its own thread.
		final SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(SETTINGS_CONFS_BEHAVIOR_DICT_KEY, mBehaviorOnDict);
		editor.putInt(SETTINGS_CONFS_BEHAVIOR_TRANS_KEY, mBehaviorOnTrans);
		editor.putInt(SETTINGS_CONFS_BEHAVIOR_SCAN_KEY, mBehaviorOnScan);

		new Thread(new Runnable() {
			@Override
			public void run() {
				editor.commit();
			}
		}).start();
	}

	/**
	 * Rereads the stored int on every call and overwrites the static cache with it. The context is
	 * used only if the shared handle has not been created yet.
	 */
	public static int getBehaviorOnDict(Context context) {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}

		mBehaviorOnDict = mSharedPref.getInt(SETTINGS_CONFS_BEHAVIOR_DICT_KEY,
				0);
		return mBehaviorOnDict;

	}

	/**
	 * Updates the cache at once. The stored value changes only when the background commit runs.
	 */
	public static void setBehaviorOnDict(Context context, int value) {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		mBehaviorOnDict = value;
		final SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(SETTINGS_CONFS_BEHAVIOR_DICT_KEY, mBehaviorOnDict);
		new Thread(new Runnable() {
			@Override
			public void run() {
				editor.commit();
			}
		}).start();

	}

	/**
	 * This works the same way as getBehaviorOnDict, but for the translation key.
	 */
	public static int getBehaviorOnTrans(Context context) {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}

		mBehaviorOnTrans = mSharedPref.getInt(
				SETTINGS_CONFS_BEHAVIOR_TRANS_KEY, 0);
		return mBehaviorOnTrans;
	}

	public static void setBehaviorOnTrans(Context context, int value) {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		mBehaviorOnTrans = value;
		final SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(SETTINGS_CONFS_BEHAVIOR_TRANS_KEY, mBehaviorOnTrans);
		new Thread(new Runnable() {
			@Override
			public void run() {
				editor.commit();
			}
		}).start();

	}

	/**
	 * This works the same way as getBehaviorOnDict, but for the scan key.
	 */
	public static int getBehaviorOnScan(Context context) {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}

		mBehaviorOnScan = mSharedPref.getInt(SETTINGS_CONFS_BEHAVIOR_SCAN_KEY,
				0);
		return mBehaviorOnScan;
	}

	/**
	 * Updates the scan cache immediately and commits the int on a separate thread.
	 */
	public static void setBehaviorOnScan(Context context, int value) {
		if (mSharedPref == null) {
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		mBehaviorOnScan = value;
		final SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(SETTINGS_CONFS_BEHAVIOR_SCAN_KEY, mBehaviorOnScan);
		new Thread(new Runnable() {
			@Override
			public void run() {
				editor.commit();
			}
		}).start();

	}

	private void log(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

}
