/*
 * Holds the input method's settings in static fields backed by one SharedPreferences store, and
 * reads and writes them for the rest of the app. getInstance builds a single instance whose
 * construction loads stored values into those fields through initConfs. Each getInstance call
 * raises a count that releaseInstance lowers, and at zero the instance is dropped while the
 * preferences handle stays. Many Context-taking accessors wrap one read or commit in such a
 * getInstance/releaseInstance pair. Setters such as setAutoSpace or setPenColor only change the
 * cached field, writeBack saves a fixed subset of fields at once, and pen, handedness, device and
 * scan settings are forwarded to menu.Settings.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.ime.freewriter.Const;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * All state is static, so every instance and every static method sees the same values; an instance
 * only exists to trigger initConfs and to be counted.
 */
public class Settings {

	private static final String ANDPY_CONFS_UIMODE_KEY = "UIMode";// mUIMode, int
	private static final String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";// mRcognizeResult, int
	private static final String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";// mPenColor, int
	private static final String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";// mPenWidth, int
	private static final String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";// mWriteDelay, int
	private static final String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";// mWaitWriting, boolean
	private static final String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";// mFullWordWidth, boolean
	private static final String ANDPY_CONFS_KEYSOUND_KEY = "Sound";// mKeySound, boolean
	private static final String ANDPY_CONFS_VOICE_KEY = "Voice";// mVoice, boolean
	private static final String ANDPY_CONFS_AUTOSPACE_KEY = "AutoSpace";// mAutoSpace, boolean
	private static final String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";
	private static final String ANDPY_CONFS_BLUETOOTH_PEN_KEY = "BluetoothPen";
	private static final String ANDPY_CONFS_LVLVALID_KEY = "LVLCheckValid";// mLVLValid, int
	private static final String ANDPY_CONFS_USE_FULL_SCREEN = "HW_USE_FULL_SCREEN";// mUseFullScreen, boolean
	/**
	 * The count saved here is whatever the caller passes to save_recent_emoji, not the size of the
	 * stored set, so the two can differ.
	 */
	private static final String ANDPY_CONFS_RECENT_EMOJI_COUNT_KEY = "RecentEmojiCount";//int
	private static final String ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY = "RecentEmojiSet";// Set<String>
	private static final String ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY = "CurrentEmojiPage";// int
	private final static String ANDPY_CONFS_ACTIVATION_DATE = "ActivationDate";
	private final static String ANDPY_CONFS_ACTIVATION_CODE = "ActivationCode";
	private final static String ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT = "ActivationEMailAccount";
	private final static String ANDPY_CONFS_FORCE_LVL_CHECK_TIME = "ForceLVLCheckTime";
	private final static String ANDPY_CONFS_ACTIVATION_LICENSE_MODE = "ActivationLicenseMode";
	private static final String ANDPY_CONFS_LITE_EVALUATION_COUNT = "LiteVersionEvaluationCount";

	private static final String SETTINGS_CONFS_UI_STYLE = "UserInterfaceStyle";

	// UI styles
	public static final int TRADITIONAL_STYLE = 0;
	public static final int FLAT_STYLE_GRAY = 1;
	/**
	 * Exclusive upper bound for setUIStyle, so the accepted styles are 0 and 1 only.
	 */
	public static final int MAX_UI_STYLE = 2;

	private static final String ANDPY_CONFS_PAD_CHECK_FIRST_TIP_KEY = "PAD_CHECK_FIRST_TIP";
	private static final String ANDPY_CONFS_FULLSCREEN_CHECK_FIRST_TIP_KEY = "FULLSCREEN_CHECK_FIRST_TIP";
	/**
	 * Read only when the newer full-screen key is absent, so older stored values still apply after
	 * the key rename.
	 */
	private static final String ANDPY_CONFS_FULLSCREEN_KEY = "UseFullScreen"; // legacy full screen key

	private static final String TAG = "PPSettings";

	/**
	 * Number of getInstance calls not yet matched by releaseInstance; the instance is dropped only
	 * when this reaches exactly zero.
	 */
	private static int mRefCount;
	/**
	 * Null until the first getInstance and again after the count returns to zero, so the next
	 * getInstance constructs a new instance and reloads stored values.
	 */
	private static Settings mInstance;
	/**
	 * Set by either constructor and never cleared, so static methods keep using it after
	 * releaseInstance; getUIStyle treats null as "no instance was ever built".
	 */
	private static SharedPreferences mSharedPref;
	private static int mRcognizeResult; // FOR Recog model Local settings.
	private static int mPenColor;
	private static int mPenWidth;
	private static int mWriteDelay;
	private static boolean mWaitWriting;
	private static boolean mFullWordWidth;
	private static boolean mKeySound; // 鍵盤音效
	/**
	 * The initializers on this and the next fields act as defaults, since initConfs passes the
	 * current field value as the fallback for each absent key.
	 */
	private static boolean mVoice = true; // 語音播報
	private static boolean mAutoSpace = true; // 自動斷詞
	private static int mUIMode = 1;
	private static int mDefaultUIStyle;
	private static boolean mBluetoothPenReady;
	/**
	 * Starts at -1 and keeps that value when nothing has been stored under its key.
	 */
	private static int mLVLValid = -1;
	private static boolean mUseFullScreen;
	private static boolean mPadCheckFirstTips;
	// 是否顯示全幕模式功能?
	private static boolean mFullScreenCheckFirstTips;
	private static int mLiteEvaluationCount;
	private static String mActivationDate = "";
	private static String mActivationCode = "";
	private static String mActivationAccount = "";
	private static String mForceLVLCheckTime = "";
	private static int mActivationLicenseMode;

	/**
	 * Only stores the preferences handle; unlike the other constructor it does not load any stored
	 * values into the fields.
	 */
	protected Settings(SharedPreferences sharedPref){
		PPLog.releaseLog(TAG, "Settings");
		mSharedPref = sharedPref;
	}

	/**
	 * Loading runs on each construction, so stored values replace cached ones whenever getInstance
	 * finds no live instance.
	 */
	protected Settings(Context context, SharedPreferences sharedPref) {
		mSharedPref = sharedPref;
		initConfs(context);
	}

	// Reference-counted singleton; each call must be paired with releaseInstance()
	public static Settings getInstance(Context context, SharedPreferences sharedPref) {
		if (mInstance == null) {
			mInstance = new Settings(context, sharedPref);
		}
		mRefCount++;

		return mInstance;
	}

	/**
	 * Needs mSharedPref already set by an earlier getInstance. Acts only while no recognition
	 * result is stored: for example "tw" maps to 0 because the match ignores case, "CN" maps to 1,
	 * and any other string maps to 2.
	 */
	public static void setLocaleSetting(String setting) {
		PPLog.releaseLog(TAG, "setLocaleSetting");
		if (mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, -1) == -1) {
			if (setting.compareToIgnoreCase("TW") == 0)
				setRecognizeResult(0);
			else if (setting.compareToIgnoreCase("CN") == 0)
				setRecognizeResult(1);
			else
				setRecognizeResult(2);

			// Write back for recognition setting
			writeBack();
		}
	}

	/**
	 * Does nothing before any getInstance has set mSharedPref. Pen, delay, word width, recognition
	 * result and full-screen fields are not part of this batch; commit writes synchronously.
	 */
	public static void writeBack() {
		PPLog.releaseLog(TAG, "writeBack");
		if (mSharedPref != null) {
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
			editor.putBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
			editor.putBoolean(ANDPY_CONFS_AUTOSPACE_KEY, mAutoSpace);
			editor.putInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
			editor.putBoolean(ANDPY_CONFS_BLUETOOTH_PEN_KEY, mBluetoothPenReady);
			editor.putInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
			editor.putInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
			// Save Activation status
			editor.putString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
			editor.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
			editor.putString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
			editor.putInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
			// Save lite version evaluation times
			if (Const.isLiteVersion) {
				editor.putInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
			}
			editor.commit();
		}
	}

	/**
	 * Every getInstance must be matched by exactly one call here; the instance is only released
	 * when the count lands on zero.
	 */
	public static void releaseInstance() {
		PPLog.releaseLog(TAG, "releaseInstance");
		mRefCount--;
		if (mRefCount == 0) {
			mInstance = null;
		}
	}

	/**
	 * Each read uses the current field as its default, so a missing key keeps the field's present
	 * value, for example mVoice stays true.
	 */
	private void initConfs(Context context) {
		PPLog.releaseLog(TAG, "initConfs");
		mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
		mVoice = mSharedPref.getBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
		mAutoSpace = mSharedPref.getBoolean(ANDPY_CONFS_AUTOSPACE_KEY, mAutoSpace);
		mUIMode = mSharedPref.getInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
		mLVLValid = mSharedPref.getInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
		mDefaultUIStyle = mSharedPref.getInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);

		// Set activation status
		mActivationDate = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
		mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
		mActivationAccount = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
		mActivationLicenseMode = mSharedPref.getInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
		// 舊有UseFullScreen
		if (mSharedPref.contains(ANDPY_CONFS_FULLSCREEN_KEY) && !mSharedPref.contains(ANDPY_CONFS_USE_FULL_SCREEN)) {
			mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_KEY, mUseFullScreen);
		} else {
			mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_USE_FULL_SCREEN, mUseFullScreen);
		}
		// Set lite version evaluation count
		if (Const.isLiteVersion) mLiteEvaluationCount = mSharedPref.getInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
		// Bluetooth pen state is kept by the menu settings
		mBluetoothPenReady = getBluetoothPenReady();
	}

	/**
	 * Delegates straight to menu.Settings, so this class keeps no copy on this path.
	 */
	public static boolean getBluetoothPenReady() {
		return com.zenvetia.worldpenscan.menu.Settings.getBluetoothPenReady();
	}

	public static void setBluetoothPenReady(boolean isReady) {
		com.zenvetia.worldpenscan.menu.Settings.setBluetoothPenReady(isReady);
	}

	/**
	 * Returns the cached field without touching preferences; the Context is unused.
	 */
	public static boolean getKeySound(Context c) {
		return mKeySound;
	}

	public static void setKeySound(Context c, boolean isKeySound) {
		mKeySound = isKeySound;
		// write to file.
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
		editor.commit();
		releaseInstance();
	}

	public static String getVibrate(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		// Stored as a string under its own literal key, defaulting to "0" when nothing was saved.
		String vibrate = mSharedPref.getString("setting_vibrate_key", "0");
		releaseInstance();
		return vibrate;
	}

	public static void setVibrate(Context c, String isVibrate) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString("setting_vibrate_key", isVibrate);
		editor.commit();
		releaseInstance();
	}

	public static boolean getVoice(Context c) {
		return mVoice;
	}

	public static void setVoice(Context c, boolean isVoice) {
		mVoice = isVoice;
		// write to file.
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
		editor.commit();
		releaseInstance();
	}

	public static boolean getAutoSpace(Context c) {
		return mAutoSpace;
	}

	/**
	 * Cached value from initConfs or the last setLVLValid; -1 when never stored.
	 */
	public static int getLVLValid(Context c) {
		return mLVLValid;
	}

	public static void setLVLValid(Context c, int isValid) {
		// write to file.
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		// Assigned after getInstance, so if construction reloads fields through initConfs it
		// cannot overwrite the new value before it is committed.
		mLVLValid = isValid;
		editor.putInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
		editor.commit();
		releaseInstance();
	}

	/**
	 * Changes only the cached field; it reaches storage on the next writeBack.
	 */
	public static void setAutoSpace(boolean isAutoSpace) {
		mAutoSpace = isAutoSpace;
	}

	public static boolean getFullWordWidth() {
		return mFullWordWidth;
	}

	public static void setFullWordWidth(boolean full) {
		mFullWordWidth = full;
	}

	/**
	 * Held only in memory here; set by setLocaleSetting or setRecognizeResult.
	 */
	public static int getRecognizeResult() {
		return mRcognizeResult;
	}

	public static void setRecognizeResult(int result) {
		mRcognizeResult = result;
	}

	public static int getPenColor() {
		return mPenColor;
	}

	public static void setPenColor(int color) {
		mPenColor = color;
	}

	public static int getWriteDelay() {
		return mWriteDelay;
	}

	public static void setWriteDelay(int delay) {
		mWriteDelay = delay;
	}

	public static int getPenWidth() {
		return mPenWidth;
	}

	public static void setPenWidth(int width) {
		mPenWidth = width;
	}

	public static boolean getWaitWriting() {
		return mWaitWriting;
	}

	public static void setWaitWriting(boolean wait) {
		mWaitWriting = wait;
	}

	/**
	 * Re-reads storage on every call with false as the default, applying the same legacy-key rule
	 * as initConfs.
	 */
	public static boolean getUseFullScreen(Context c) {
		// 舊有UseFullScreen
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		if (mSharedPref.contains(ANDPY_CONFS_FULLSCREEN_KEY) && !mSharedPref.contains(ANDPY_CONFS_USE_FULL_SCREEN)) {
			mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_KEY, false);
		} else {
			mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_USE_FULL_SCREEN, false);
		}
		boolean isSupport;
		// Full screen needs the overlay permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Minimum level is 23
			isSupport = android.provider.Settings.canDrawOverlays(c);
		}
		else {
			isSupport = true;
		}
		// For example, stored true with no overlay permission returns false; only the cached field
		// changes and the stored value remains true.
		if (mUseFullScreen == true && !isSupport) {
			mUseFullScreen = false;
		}
		releaseInstance();
		return mUseFullScreen;
	}

	public static void setUseFullScreen(Context c,boolean display) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		// Always writes the new key, which from then on shadows the legacy full-screen key in both
		// readers.
		mUseFullScreen = display;
		editor.putBoolean(ANDPY_CONFS_USE_FULL_SCREEN, mUseFullScreen);
		editor.commit();
		releaseInstance();
	}

	public static void setUIMode(int mode) {
		mUIMode = mode;
	}

	public static int getUIMode() {
		return mUIMode;
	}

	/******************************Recent & Current Emoji Key settings pairing start*********************/
	public static void save_recent_emoji(Context c, String[] recent_emoji_array, int recent_emoji_count) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();

		// A LinkedHashSet drops null, empty and duplicate entries while keeping first-seen order,
		// for example {"a", null, "a", "b"} becomes {"a", "b"}.
		Set<String> hset = new LinkedHashSet<>();
		for (String recent_emoji : recent_emoji_array) {
			if (recent_emoji != null && !recent_emoji.isEmpty())
			hset.add(recent_emoji);
		}
		editor.putStringSet(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY, hset);
		editor.putInt(ANDPY_CONFS_RECENT_EMOJI_COUNT_KEY, recent_emoji_count);
		editor.commit();
		releaseInstance();
	}

	/**
	 * The output array must hold at least MAX_RECENT_EMOJI slots. Returns how many leading slots
	 * were filled: for example, stored {a, b, c} with a limit of 2 gives [a, b] and returns 2,
	 * while stored {a} with a limit of 3 gives [a, null, null] and returns 1.
	 */
	public static int read_recent_emoji(Context c, String[] recent_emoji_array_out, int MAX_RECENT_EMOJI) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		int index = 0;
		Set<String> set = mSharedPref.getStringSet(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY, null);
		if (set != null) {
			for (String temp : set) {
				if (temp != null && !temp.isEmpty()) {
					recent_emoji_array_out[index] = temp;
					index++;
					if (index >= MAX_RECENT_EMOJI) {
						break;
					}
				}
			}
			// Clears stale entries left from an earlier read, up to the limit only.
			for (int nullpos = index; nullpos < MAX_RECENT_EMOJI; nullpos++) {
				recent_emoji_array_out[nullpos] = null;
			}
			releaseInstance();
			return index;
		} else {
			// With nothing stored, the whole array is cleared regardless of the limit and 0 is
			// returned.
			for (int i = 0; i < recent_emoji_array_out.length; i++)
				recent_emoji_array_out[i] = null;
			releaseInstance();
			return 0;
		}
	}

	public static void save_page_emoji(Context c, int currentpage) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();

		editor.putInt(ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY, currentpage);
		editor.commit();
		releaseInstance();
	}

	public static int read_page_emoji(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		// Returns -1 when no page was ever saved, letting callers tell "never set" from page 0.
		int recent_emoji_count = mSharedPref.getInt(ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY, -1);
		releaseInstance();
		return recent_emoji_count;
	}
	/*******************************Recent & Current Emoji Key settings pairing end**********************/

	public static void setUIStyle(Context c, int style) {
		// Out-of-range styles, including negatives, are ignored silently, leaving both storage and
		// the cache unchanged.
		if (style >= MAX_UI_STYLE) return;
		if (style < 0) return;
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mDefaultUIStyle = style;
		editor.putInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
		editor.commit();
		releaseInstance();
	}

	public static int getUIStyle(Context c){
		// Storage is read only while no instance has ever set mSharedPref; after that the cached
		// value is returned, kept current by setUIStyle and initConfs.
		if (mSharedPref == null) {
			getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
			mDefaultUIStyle = mSharedPref.getInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
			releaseInstance();
		}
		return mDefaultUIStyle;
	}

	/**
	 * This and the following accessors down to setRecogHKPref forward to menu.Settings, which
	 * keeps those values.
	 */
	public static void setHandednessPref(int nHandednessPref) {
		com.zenvetia.worldpenscan.menu.Settings.setHandednessPref(nHandednessPref);
	}
	public static int getHandednessPref()
	{
		return com.zenvetia.worldpenscan.menu.Settings.getHandednessPref();
	}

	public static void setDeviceAddress(String nDeviceAddress) {
		com.zenvetia.worldpenscan.menu.Settings.setDeviceAddress(nDeviceAddress);
	}
	public static String getDeviceAddress()
	{
		return com.zenvetia.worldpenscan.menu.Settings.getDeviceAddress();
	}

	public static void setDeviceName(String nDeviceName) {
		com.zenvetia.worldpenscan.menu.Settings.setDeviceName(nDeviceName);
	}
	public static String getDeviceName()
	{
		return com.zenvetia.worldpenscan.menu.Settings.getDeviceName();
	}

    public static int getScanImageQuality() {
		return com.zenvetia.worldpenscan.menu.Settings.getScanImageQuality();
    }

    public static void setScanImageQuality(int nScanImageQuality) {
		com.zenvetia.worldpenscan.menu.Settings.setScanImageQuality(nScanImageQuality);
    }

	public static int getRecogHKPref() {
		PPLog.debugLog(TAG,"取得香港字的辨識設定是否開啟? ");
		return com.zenvetia.worldpenscan.menu.Settings.getRecogHKPref();
	}

	public static void setRecogHKPref(int nRecogHK_Pref) {
		PPLog.debugLog(TAG,"設置香港字的辨識設定是否開啟? " + nRecogHK_Pref);
		com.zenvetia.worldpenscan.menu.Settings.setRecogHKPref(nRecogHK_Pref);
	}

	public static void setCurrentDate(Context c, String date) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mActivationDate = date;
		editor.putString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
		editor.commit();
		releaseInstance();
	}

	/**
	 * Re-reads storage on each call, with the cached value as the fallback when the key is absent.
	 */
	public static String getCurrentDate(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mActivationDate = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
		releaseInstance();
		return mActivationDate;
	}

	/**
	 * Shares the activation-code key with setActiveLicenseActiveCode, so whichever runs last wins.
	 */
	public static void setProductSNCode(Context c, String snCode) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mActivationCode = snCode;
		editor.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
		editor.commit();
		releaseInstance();
	}

	public static String getProductSNCode(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
		releaseInstance();
		return mActivationCode;
	}

	public static void setAccount(Context c, String account) {
		// A null or empty account is ignored, so a stored account cannot be cleared through this
		// method.
		if (account == null || account.isEmpty()) return;
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mActivationAccount = account;
		editor.putString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
		editor.commit();
		releaseInstance();
	}

	public static String getAccount(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mActivationAccount = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
		releaseInstance();
		return mActivationAccount;
	}

	public static void setActiveLicenseMode(Context c, int mode) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mActivationLicenseMode = mode;
		editor.putInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
		editor.commit();
		releaseInstance();
	}

	public static int getActiveLicenseMode(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mActivationLicenseMode = mSharedPref.getInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
		releaseInstance();
		return mActivationLicenseMode;
	}

	public static void setActiveLicenseActiveCode(Context c, String code) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mActivationCode = code;
		editor.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
		editor.commit();
		releaseInstance();
	}

	public static String getActiveLicenseActiveCode(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
		releaseInstance();
		return mActivationCode;
	}

	/**
	 * A count of 0 resets the total in any build, while a nonzero count is added only in the lite
	 * build. For example, in lite with 3 cached, passing 2 stores 5; in a full build, passing 2
	 * returns at once.
	 */
	public static void setEvaluationCount(Context c, int count) {
		// Two condition for assigning : (1) for init place (2) only in trial version
		if (!Const.isLiteVersion && count != 0) return;
		if (count == 0) {
			mLiteEvaluationCount = 0;
		} else {
			mLiteEvaluationCount += count;
		}
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
		editor.commit();
		releaseInstance();
	}

	public static int getEvaluationCount(Context c) {
		// Full builds always report 0 and never read storage.
		if (!Const.isLiteVersion) return 0;
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mLiteEvaluationCount = mSharedPref.getInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
		releaseInstance();
		return mLiteEvaluationCount;
	}

	/**
	 * Null or empty times are ignored. This value is not loaded by initConfs or saved by
	 * writeBack, only through this pair of methods.
	 */
	public static void setForceLVLCheck(Context c, String checkTime) {
		if (checkTime == null || checkTime.isEmpty()) return;
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mForceLVLCheckTime = checkTime;
		editor.putString(ANDPY_CONFS_FORCE_LVL_CHECK_TIME, mForceLVLCheckTime);
		editor.commit();
		releaseInstance();
	}

	public static String getForceLVLCheck(Context c) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		mForceLVLCheckTime = mSharedPref.getString(ANDPY_CONFS_FORCE_LVL_CHECK_TIME, mForceLVLCheckTime);
		releaseInstance();
		return mForceLVLCheckTime;
	}

	/**
	 * The caller chooses the key, so it shares the default preferences namespace with every other
	 * setting here.
	 */
	public static void setPermissionState(Context c, String key, String state) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(key, state);
		editor.commit();
		releaseInstance();
	}

	public static String getPermissionState(Context c, String key) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		// Returns an empty string when the key was never written.
		String state = mSharedPref.getString(key, "");
		releaseInstance();
		return state;
	}

	/*檢測裝置的開關*/
	public static boolean getPadCheckFirstTips(Context context) {
		// Without a Context the last cached value is returned and only a log line is written.
		if (context != null) {
			getInstance(context, PreferenceManager.getDefaultSharedPreferences(context));
			mPadCheckFirstTips = mSharedPref.getBoolean(ANDPY_CONFS_PAD_CHECK_FIRST_TIP_KEY, mPadCheckFirstTips);
			releaseInstance();
		} else {
			PPLog.debugLog("TipsDebug", "getPadCheckFirstTips內部, Context 已經不存在了, 不能取得設定值");
		}
		return mPadCheckFirstTips;
	}

	public static void setPadCheckFirstTips(Context c, boolean currentState) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mPadCheckFirstTips = currentState;
		editor.putBoolean(ANDPY_CONFS_PAD_CHECK_FIRST_TIP_KEY, mPadCheckFirstTips);
		editor.commit();
		releaseInstance();
	}


	// 是否顯示全幕模式功能?
	public static boolean getFullScreenCheckFirstTips(Context context) {
		// Same null-Context fallback as getPadCheckFirstTips: the cached value is returned
		// unchanged.
		if (context != null) {
			getInstance(context, PreferenceManager.getDefaultSharedPreferences(context));
			mFullScreenCheckFirstTips = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_CHECK_FIRST_TIP_KEY, mFullScreenCheckFirstTips);
			releaseInstance();
		} else {
			PPLog.debugLog("TipsDebug", "mFullScreenCheckFirstTips內部, Context 已經不存在了, 不能取得設定值");
		}
		return mFullScreenCheckFirstTips;
	}
	/**
	 * The field is set after getInstance, so a reload triggered by construction cannot undo the
	 * new value before it is committed.
	 */
	public static void setFullScreenCheckFirstTips(Context c, boolean currentState) {
		getInstance(c, PreferenceManager.getDefaultSharedPreferences(c));
		SharedPreferences.Editor editor = mSharedPref.edit();
		mFullScreenCheckFirstTips = currentState;
		editor.putBoolean(ANDPY_CONFS_FULLSCREEN_CHECK_FIRST_TIP_KEY, mFullScreenCheckFirstTips);
		editor.commit();
		releaseInstance();
	}
}
