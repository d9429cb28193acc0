/*
 * Caches the handwriting and input-method settings in static fields. They are loaded from the
 * default SharedPreferences once, when the first instance is built, and some first-run defaults
 * come from the default time zone and the screen size. getInstance(Context, WindowManager) must
 * run before that first load, because it stores the WindowManager that initConfs uses. Later calls
 * only raise a reference count, which releaseInstance lowers. Getters and setters work on the
 * static fields without an instance. The kernel, HKSCS, PUA and email area setters commit at once
 * through writeBack; the others wait for an explicit writeBack.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zenvetia.ppbasicsupport.PPLog;

import java.util.TimeZone;

/**
 * HWSettings is a singleton class to manage settings/states among various
 * activities and stand-alone library for handwriting main engine
 *
 */
public class HWSettings {
    private static String TAG = "HWSettings";
    /**
     * Counts getInstance calls not yet matched by releaseInstance; the instance is dropped when
     * the count returns to zero.
     */
    private static int mRefCount = 0;
    private static HWSettings mInstance = null;

    /**
     * Set by the constructor and replaced by every getter that takes a Context, so writeBack
     * stores into whichever preferences were set last.
     */
    private static SharedPreferences mSharedPref;

    // HW preferences
    private static boolean mKeySound;
    private static boolean mVibrate;

    // IME preferences
    private static boolean mFullWordWidth;

    private static int mUIMode; // 0 big , 1 small

    /**
     * The first-run default depends on the time zone: 0 for TW, 1 for CN or SG, 2 otherwise; see
     * initConfs.
     */
    private static int mRcognizeResult;
    private static int mPenColor;
    private static int mWriteDelay;
    private static int mPenWidth;
    private static boolean mWaitWriting;
    private static boolean mUseLargePad;
    // Full screen mode
    private static int mFullScreenMode;
    // Enable IME mode
    public static boolean mEnableHandWriteIM = true;
    public static boolean mEnableZhuyinIM = true;
    public static boolean mEnablePinyinIM = true;
    public static boolean mEnableCangjieIM = true;
    public static boolean mEnableQKCangjieIM = true;
    // Writing pad mode
    private static int mWritingPadMode;
    private static int mHwArea; // To specify standards_chinese, jis, ksc, ...
    /**
     * HW_AREA_FINAL is the modulus in setHwArea: 4 becomes 1, while a negative input keeps its
     * sign under Java's remainder, so -1 stays -1.
     */
    private static int HW_CHINESE = 0, HW_JAPANESE = 1, HW_HANGUL = 2, HW_AREA_FINAL = 3;

    public static final int HW_KERNEL_TRADITIONAL_CHINESE = 0;
    public static final int HW_KERNEL_JAPANESE = 1;
    public static final int HW_KERNEL_SIMPLIFIED_CHINESE = 2;
    public static final int HW_KERNEL_KOREAN = 3;
    /**
     * HW_KERNEL_SUPPORTED is the modulus in setHwKernel, so 5 is stored as 1 and 6 as 2.
     */
    public static final int HW_KERNEL_SUPPORTED = 4;
    private static boolean mbEnableOverlapWriting = true;

    private static boolean mSupplementHKSCS;
    private static boolean mPUAConverter;
    private static int mSelectedEmailArea; // 0: global, 1: HK

    // For kernel selection
    private static int mHwKernel;

    public static HWSettings getInstance(Context context, WindowManager wm) {
        // The WindowManager is stored before the instance is built because initConfs reads it for
        // the writing pad default; a later call replaces it without reloading anything.
        mWindowManager = wm;
        return getInstance(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private static WindowManager mWindowManager = null;

    /**
     * Only the first call builds the instance and loads settings from the preferences passed in;
     * later calls ignore their preferences and return the same object.
     */
    private static HWSettings getInstance(SharedPreferences sharedPref) {
        PPLog.releaseLog(TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new HWSettings(sharedPref);
        }
        mRefCount++;

        return mInstance;
    }

    protected HWSettings(SharedPreferences sharedPref) {
        PPLog.releaseLog(TAG, "HWSettings");
        // Setting true before initConfs makes true the fallback for the PUA key when nothing is
        // stored.
        mPUAConverter = true;
        mSharedPref = sharedPref;
        initConfs();
    }

    public static void setUIMode(int UIMode) {
        mUIMode = UIMode;
    }

    /**
     * Only logs; the argument is not used.
     */
    public static void setLocaleSetting(String locate) {
        PPLog.releaseLog(TAG, "setLocaleSetting");

    }

    /**
     * Writes the in-memory values and commits them synchronously. mKeySound is not written here. Most setters change memory only and rely on this call to
     * persist.
     */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (mSharedPref != null) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(ANDPY_CONFS_VIBRATE_KEY, mVibrate);
            editor.putBoolean(ANDPY_CONFS_WORDWIDTH_KEY, mFullWordWidth);
            editor.putInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);

            editor.putInt(ANDPY_CONFS_RECOGREL_KEY, mRcognizeResult);
            editor.putInt(ANDPY_CONFS_PENCOLOR_KEY, mPenColor);
            editor.putInt(ANDPY_CONFS_WRITINGDELAY_KEY, mWriteDelay);
            editor.putInt(ANDPY_CONFS_PENWIDTH_KEY, mPenWidth);
            editor.putBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, mWaitWriting);
            editor.putBoolean(ANDPY_CONFS_LARGEPAD_KEY, mUseLargePad);
            editor.putInt(ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY, mFullScreenMode);
            editor.putInt(ANDPY_CONFS_ENABLE_MULTI_GRID_KEY, mWritingPadMode);
            editor.putBoolean(ANDPY_CONFS_OVERLAP_WRITING_KEY, mbEnableOverlapWriting);

            editor.putInt(ANDPY_CONFS_HW_AREA_KEY, mHwArea);
            editor.putInt(ANDPY_CONFS_HW_KERNEL_KEY, mHwKernel);

            editor.putBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
            editor.putBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
            editor.putInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);
            editor.putBoolean(ANDPY_CONFS_ENABLE_HANDWRITE_KEY, mEnableHandWriteIM);
            editor.putBoolean(ANDPY_CONFS_ENABLE_ZHUYIN_KEY, mEnableZhuyinIM);
            editor.putBoolean(ANDPY_CONFS_ENABLE_PINYIN_KEY, mEnablePinyinIM);
            editor.putBoolean(ANDPY_CONFS_ENABLE_CANGJIE_KEY, mEnableCangjieIM);
            editor.putBoolean(ANDPY_CONFS_ENABLE_QKCANGJIE_KEY, mEnableQKCangjieIM);

            editor.commit();
        }
    }

    /**
     * Each call must pair with one getInstance call. At zero the reference is dropped and the next
     * getInstance reloads from storage; until then the static values keep their last contents.
     */
    public static void releaseInstance() {
        PPLog.releaseLog(TAG, "releaseInstance");
        mRefCount--;
        if (mRefCount == 0) {
            mInstance = null;
        }
    }

    /**
     * Maps the default time zone ID to a region code using its segments split on "/". Legacy names
     * are tested on the first segment, Asia IDs on the city segment, and America, US or Canada IDs
     * become "US". For example "Asia/Taipei" gives "TW", "Asia/Macau" gives "HK" and
     * "America/Chicago" gives "US". An unmatched ID such as "Europe/Paris" or "Asia/Tokyo" is
     * returned unchanged.
     */
    private static String convertIDToCode() {
        String timeZoneID = TimeZone.getDefault().getID();
        String[] split = timeZoneID.split("/");

        if (split[0].contains("ROC"))
            return "TW";
        if (split[0].contains("Hongkong"))
            return "HK";
        if (split[0].contains("PRC"))
            return "CN";
        if (split[0].contains("Singapore"))
            return "SG";

        if (split[0].contains("Asia")) {
            if (split[1].contains("Taipei"))
                return "TW";
            if (split[1].contains("Hong_Kong"))
                return "HK";
            if (split[1].contains("Macao"))
                return "HK";
            if (split[1].contains("Macau"))
                return "HK";
            if (split[1].contains("Choibalsan"))
                return "CN";
            if (split[1].contains("Chongqing"))
                return "CN";
            if (split[1].contains("Harbin"))
                return "CN";
            if (split[1].contains("Shanghai"))
                return "CN";
            if (split[1].contains("Singapore"))
                return "SG";
            if (split[1].contains("Kuala_Lumpur"))
                return "SG";
        } else if (split[0].contains("America") || split[0].contains("US")
                || split[0].contains("Canada")) {
            return "US";
        }
        return timeZoneID;
    }

    private void initConfs() {
        PPLog.releaseLog(TAG, "initConfs");
        String location = convertIDToCode();
        PPLog.debugLog(TAG, "location = " + location);
        int defaultStrokeClassIsTaiwan = 0;
        // The == tests match because convertIDToCode returns these same string literals, which
        // Java interns. An unchanged time zone ID never matches and takes the value 2, as does
        // "HK".
        if (location == "TW") {
            defaultStrokeClassIsTaiwan = 0;
        } else if (location == "CN" || location == "SG") {
            defaultStrokeClassIsTaiwan = 1;
        } else {
            defaultStrokeClassIsTaiwan = 2;
        }

        // HK makes 1 the email area fallback; a stored value read further down still wins.
        if ("HK".equalsIgnoreCase(location)) {
            mSelectedEmailArea = 1; // HK
        } else {
            mSelectedEmailArea = 0; // global
        }

        // Each read falls back to a first-run default when its key is absent; the sound flag is
        // read here even though writeBack never stores it.
        mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, false);
        mVibrate = mSharedPref.getBoolean(ANDPY_CONFS_VIBRATE_KEY, true);
        mFullWordWidth = mSharedPref.getBoolean(ANDPY_CONFS_WORDWIDTH_KEY, false);
        mUIMode = mSharedPref.getInt(ANDPY_CONFS_UIMODE_KEY, 1);
        mRcognizeResult = mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, defaultStrokeClassIsTaiwan);
        mPenColor = mSharedPref.getInt(ANDPY_CONFS_PENCOLOR_KEY, 3);
        mWriteDelay = mSharedPref.getInt(ANDPY_CONFS_WRITINGDELAY_KEY, 2); // Default 2
        mPenWidth = mSharedPref.getInt(ANDPY_CONFS_PENWIDTH_KEY, 2); // Default 2
        mWaitWriting = mSharedPref.getBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, false);
        mUseLargePad = mSharedPref.getBoolean(ANDPY_CONFS_LARGEPAD_KEY, false);

        // The fallback is the field's current value, which is 0 on the first load because no
        // default is assigned.
        mFullScreenMode = mSharedPref.getInt(ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY, mFullScreenMode);

        mEnableHandWriteIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_HANDWRITE_KEY, true);
        mEnableZhuyinIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_ZHUYIN_KEY, true);
        mEnablePinyinIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_PINYIN_KEY, true);
        mEnableCangjieIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_CANGJIE_KEY, true);
        mEnableQKCangjieIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_QKCANGJIE_KEY, true);

        // Uses the WindowManager stored by getInstance; if none was given, the default is 0.
        final int multiPadGridDefault = getUseMultiGridDefault(mWindowManager);
        mWritingPadMode = mSharedPref
                .getInt(ANDPY_CONFS_ENABLE_MULTI_GRID_KEY, multiPadGridDefault);
        PPLog.debugLog(TAG, "calling mOverlapWritingPref");
        mbEnableOverlapWriting = mSharedPref.getBoolean(ANDPY_CONFS_OVERLAP_WRITING_KEY, true);

        mHwArea = mSharedPref.getInt(ANDPY_CONFS_HW_AREA_KEY, HW_CHINESE); // default is Chinese

        mHwKernel = mSharedPref.getInt(ANDPY_CONFS_HW_KERNEL_KEY, HW_KERNEL_TRADITIONAL_CHINESE); // default
                                                                                                   // is
                                                                                                   // traditional
                                                                                                   // Chinese

        mSelectedEmailArea = mSharedPref.getInt(ANDPY_CONFS_SELECTED_EMAIL_AREA,
                mSelectedEmailArea);
        // Like the email area, HKSCS and PUA fall back to their current values: false for HKSCS on
        // a first load, and true for PUA, which the constructor set.
        mSupplementHKSCS = mSharedPref.getBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY,
                mSupplementHKSCS);

        mPUAConverter = mSharedPref.getBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
    }

    /**
     * Replaces the cached preferences with the context's defaults and re-reads the kernel, falling
     * back to the cached value, so no instance is needed. The HKSCS, PUA and email area getters
     * below work the same way.
     */
    public static int getHwKernel(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final int kernel = mSharedPref.getInt(ANDPY_CONFS_HW_KERNEL_KEY, mHwKernel);
        mHwKernel = kernel;
        return mHwKernel;
    }

    public static void setHwKernel(int hwKernel) {
        // Reduces the kernel by HW_KERNEL_SUPPORTED, then commits every field, not only the
        // kernel.
        mHwKernel = hwKernel % HW_KERNEL_SUPPORTED;
        writeBack();
    }

    public static int getHwArea() {
        return HWSettings.mHwArea;
    }

    public static void setHwArea(int hwArea) {
        // Stays in memory until writeBack is called.
        HWSettings.mHwArea = hwArea % HW_AREA_FINAL;
    }

    public static boolean getOverlapWritingState() {
        return HWSettings.mbEnableOverlapWriting;
    }

    public static void setOverlapWritingState(boolean b) {
        HWSettings.mbEnableOverlapWriting = b;
    }

    public static int getUIMode() {
        return HWSettings.mUIMode;
    }

    public static boolean getKeySound() {
        return HWSettings.mKeySound;
    }

    /**
     * Changes here live only in memory; the next load reads the stored Sound value again.
     */
    public static void setKeySound(boolean KeySound) {
        HWSettings.mKeySound = KeySound;
    }

    public static boolean getVibrate() {
        return HWSettings.mVibrate;
    }

    public static void setVibrate(boolean Vibrate) {
        HWSettings.mVibrate = Vibrate;
    }

    public static boolean getFullWordWidth() {
        return HWSettings.mFullWordWidth;
    }

    public static void setFullWordWidth(boolean FullWordWidth) {
        HWSettings.mFullWordWidth = FullWordWidth;
    }

    public static int getRecognizeResult() {
        return HWSettings.mRcognizeResult;
    }

    public static void setRecognizeResult(int RecognizeResult) {
        HWSettings.mRcognizeResult = RecognizeResult;
    }

    public static int getPenColor() {
        return HWSettings.mPenColor;
    }

    public static void setPenColor(int PenColor) {
        HWSettings.mPenColor = PenColor;
    }

    public static int getWriteDelay() {
        return HWSettings.mWriteDelay;
    }

    public static void setWriteDelay(int WriteDelay) {
        HWSettings.mWriteDelay = WriteDelay;
    }

    public static int getPenWidth() {
        return HWSettings.mPenWidth;
    }

    public static void setPenWidth(int PenWidth) {
        HWSettings.mPenWidth = PenWidth;
    }

    public static boolean getWaitWriting() {
        return HWSettings.mWaitWriting;
    }

    public static void setWaitWriting(boolean WaitWriting) {
        HWSettings.mWaitWriting = WaitWriting;
    }

    public static boolean getUseLargePad() {
        return HWSettings.mUseLargePad;
    }

    public static void setUseLargePad(boolean UseLargePad) {
        HWSettings.mUseLargePad = UseLargePad;
    }

    public static boolean getSupplementHKSCS(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean supplementHKSCS = mSharedPref.getBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY,
                mSupplementHKSCS);
        mSupplementHKSCS = supplementHKSCS;
        return mSupplementHKSCS;
    }

    /**
     * Like setHwKernel, this setter and the two below commit all fields at once, unlike the
     * memory-only setters such as setPenColor.
     */
    public static void setSupplementHKSCS(boolean supplementHKSCS) {
        mSupplementHKSCS = supplementHKSCS;
        writeBack();
    }

    public static boolean getPUAConverter(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean puaConverter = mSharedPref.getBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY,
                mPUAConverter);
        mPUAConverter = puaConverter;
        return mPUAConverter;
    }

    public static void setPUAConverter(boolean puaConverter) {
        mPUAConverter = puaConverter;
        writeBack();
    }

    public static int getSelectedEmailArea(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final int selectedEmailArea = mSharedPref.getInt(ANDPY_CONFS_SELECTED_EMAIL_AREA,
                mSelectedEmailArea);
        mSelectedEmailArea = selectedEmailArea;
        return mSelectedEmailArea;
    }

    public static void setSelectedEmailArea(int selectedEmailArea) {
        mSelectedEmailArea = selectedEmailArea;
        writeBack();
    }

    /**
     * These strings are the stored preference keys; renaming one leaves the old value behind, and
     * the next load uses the default.
     */
    private static final String ANDPY_CONFS_KEYSOUND_KEY = "Sound";
    private static final String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";
    private static final String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";
    private static final String ANDPY_CONFS_UIMODE_KEY = "UIMode";

    private static final String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";
    private static final String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";
    private static final String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";
    private static final String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";
    private static final String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";
    private static final String ANDPY_CONFS_LARGEPAD_KEY = "UseLargePad";
    private static final String ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY = "FullScreenMode";
    private static final String ANDPY_CONFS_ENABLE_MULTI_GRID_KEY = "WritingPadMode";

    private static final String ANDPY_CONFS_ENABLE_HANDWRITE_KEY = "setting_ime_handwrite_key";
    private static final String ANDPY_CONFS_ENABLE_ZHUYIN_KEY = "setting_ime_zhuyin_key";
    private static final String ANDPY_CONFS_ENABLE_PINYIN_KEY = "setting_ime_pinyin_key";
    private static final String ANDPY_CONFS_ENABLE_CANGJIE_KEY = "setting_ime_cangjie_key";
    private static final String ANDPY_CONFS_ENABLE_QKCANGJIE_KEY = "setting_ime_qkcangjie_key";
    private static final String ANDPY_CONFS_OVERLAP_WRITING_KEY = "overlap_writing_key";
    private static final String ANDPY_CONFS_HW_AREA_KEY = "hw_area_key";

    private static final String ANDPY_CONFS_HW_KERNEL_KEY = "hw_kernel_key";
    private static final String ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY = "supplement_hksc_key";
    private static final String ANDPY_CONFS_PUA_CONVERTER_KEY = "pua_converter_key";
    private static final String ANDPY_CONFS_SELECTED_EMAIL_AREA = "selected_email_area_key";

    /**
     * This setter and setWritingPadMode change memory only; writeBack stores them.
     */
    public static void setFullScreenMode(int fullScreenMode) {
        mFullScreenMode = fullScreenMode;
    }

    public static int getFullScreenMode() {
        return mFullScreenMode;
    }

    public static void setWritingPadMode(int multiGridEnabled) {
        mWritingPadMode = multiGridEnabled;
    }

    public static int getWritingPadMode() {
        return mWritingPadMode;
    }

    /**
     * Computes the diagonal in inches as the square root of (widthPixels/xdpi)^2 +
     * (heightPixels/ydpi)^2, and returns 2 when it exceeds 5.0, else 0; a null WindowManager also
     * gives 0. For example, 1080 by 1920 pixels at 400 dpi on both axes gives 2.7 and 4.8 inches,
     * a diagonal of about 5.51, so the result is 2.
     */
    public static int getUseMultiGridDefault(WindowManager wm) {
        int result = 0;
        if (wm == null) {
            Log.d(TAG, "getUseMultiGridDefault wm==null");
        } else {
            final DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            final double inchs = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2.0)
                    + Math.pow(dm.heightPixels / dm.ydpi, 2.0));
            // Tablet :
            if (inchs > 5.0) {
                result = 2;
            }
        }
        return result;
    }
}
