/*
 * Keeps the app's settings in the default SharedPreferences opened from the context of the first
 * getInstance call, with one getter and setter for each stored key. A getter returns a fixed
 * default when its key was never written. Every setter writes through edit().apply(), so later
 * reads see the new value at once while the disk write finishes in the background. Callers get the
 * one shared instance from getInstance and then read or write through it. Only two settings are
 * changed on the way in or out: the translation engine ID is remapped on both read and write, and
 * the redownload list is built up as comma-separated text.
 */
package com.zenvetia.worldpenscan.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceWPSManager {
    /**
     * Overwritten on every getInstance call, so it holds the latest caller's context, which need
     * not be the one the preferences were opened with.
     */
    private static Context mContext;

    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static PreferenceWPSManager mInstance = null;
    /**
     * Assigned once in init; every accessor dereferences it, so an instance is only usable once
     * the private constructor has run init.
     */
    private SharedPreferences mPreferences = null;
    /**
     * The string values below are the keys persisted on the device, so changing one makes existing
     * installs fall back to that getter's default.
     */
    private static final String SETTINGS_CONFS_RECOG_HK_VOICE_KEY = "RecogHKVoice";
    private static final String SETTINGS_CONFS_BEHAVIOR_DICT_KEY = "BehaviorOnDict";
    private static final String SETTINGS_CONFS_BEHAVIOR_TRANS_KEY = "BehaviorOnTrans";
    private static final String SETTINGS_CONFS_BEHAVIOR_SCAN_KEY = "BehaviorOnScan";
    private static final String SETTINGS_CONFS_RECOG_HK_KEY = "RecogHK";
    private static final String SETTINGS_CONFS_TRANSLATION_DICTIONARY = "TranslationDictionary";
    private static final String SETTINGS_CONFS_SEARCH_DICTIONARY = "SearchDictionary";
    private static final String SETTINGS_CONFS_STARDICT_FILE_PATH = "StarDictFilePath";
    private static final String SETTINGS_CONFS_STARDICT_FILE_NAME = "StarDictFileName";
    private static final String SETTINGS_CONFS_SCAN_IMAGE_QUALITY = "ScanImageQuality";
    private static final String SETTINGS_CONFS_HANDEDNESS_KEY = "Handedness";
    private static final String SETTINGS_CONFS_AUTO_SPEAK_KEY = "AutoSpeak";
    private static final String SETTINGS_CONFS_AUTO_STORE_KEY = "AutoStore";
    private static final String SETTINGS_CONFS_BOOKMARK_SORT_KEY = "BookmarkSort";
    private static final String SETTINGS_CONFS_EVALUATION_COUNT_KEY = "EvaluationCount";
    private static final String SETTINGS_CONFS_BLUETOOTH_PEN_KEY = "BluetoothPen";

    private static final String SETTINGS_CONFS_LINGOESDICT_FILE_PATH = "LingoesDictFilePath";
    private static final String SETTINGS_CONFS_LINGOESDICT_FILE_NAME = "LingoesDictFileName";
    // Pen device info keys
    private static final String CPENNAME = "CpenName";
    private static final String CPENADDRESS = "CpenAddress";
    /**
     * Read and written by both getPenExist/setPenExist and getCPENExist/setCPENExist.
     */
    private static final String CPENISEXIST = "CpenIsExist";
    /**
     * Read and written by both getDeviceFirmware/setDeviceFirmware and
     * getCPENFirmware/setCPENFirmware.
     */
    private static final String CPENFIRMWARE = "CpenFirmWare";

    private static final String SCAN_INPUT_RECOG_LANG = "SCAN_INPUT_RECOG_LANG";

    private static final String BAIDU_RECOGNIZE_LANGUAGE = "BAIDU_RECOGNIZE_LANGUAGE";
    private static final String BAIDU_TRANSLATE_LANGUAGE = "BAIDU_TRANSLATE_LANGUAGE";
    private static final String GOOGLE_RECOGNIZE_LANGUAGE = "GOOGLE_RECOGNIZE_LANGUAGE";
    private static final String GOOGLE_TRANSLATE_LANGUAGE = "GOOGLE_TRANSLATE_LANGUAGE";

    /**
     * Public IDs for callers to compare against; the language settings for each service are kept
     * under separate keys below.
     */
    public static final int ONLINE_TRANSLATION_GOOGLE = 0;
    public static final int ONLINE_TRANSLATION_BAIDU = 1;

    private static final String TRANSLATION_TEXT_SIZE = "TRANSLATION_TEXT_SIZE";

    private static final String DATAINPUT_TEXT_SIZE = "DATAINPUT_TEXT_SIZE";

    private static final String FREE_WRITTER_ENABLE = "FREE_WRITTER_ENABLE";

    private static final String RESTORE_NORNENOR_ENGINE = "RESTORE_NORNENOR_ENGINE";
    private static final String NORNENOR_DICT_VERIOSN = "NORNENOR_DICT_VERIOSN";

    private static final String REDOWNLOAD_NORNENOR_DICT = "REDOWNLOAD_NORNENOR_DICT";

    private static final String FREE_WRITER_RECOG_GRID = "FREE_WRITER_RECOG_GRID";

    private static final String IS_FIRST_USE_TANSLATE = "IS_FIRST_USE_TANSLATE";
    private static final String IS_FIRST_USE_DICTIONARY = "IS_CHANGE_IMAGE_QUALITY";
    private static final String IS_CHANGE_IMAGE_QUALITY = "IS_CHANGE_IMAGE_QUALITY";

    private static final String PIWIK_USER_ID = "PIWIK_USER_ID";

    /**
     * Values for the scan image quality setting; getScanImageQuality defaults to 0, which is
     * SCAN_IMAGE_NORMAL.
     */
    public static final int SCAN_IMAGE_NORMAL = 0;
    public static final int SCAN_IMAGE_HIGH = 1;

    /**
     * Private, so the only way to obtain an instance is getInstance.
     */
    private PreferenceWPSManager(Context context) {
        init(context);
    }

    /**
     * Only the context from the call that creates the instance is used to open the preferences;
     * later contexts only replace mContext.
     */
    public static PreferenceWPSManager getInstance(Context context) {
        mContext = context;

        if (mInstance == null) {
            mInstance = new PreferenceWPSManager(context);
        }

        return mInstance;
    }

    /**
     * The null check means a repeat call keeps the preferences object that is already open.
     */
    private void init(Context context) {
        if (null == mPreferences) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Returns 3 when no ID has been stored.
     */
    public int getBaiduRecognizeLanguageID() {
        return mPreferences.getInt(BAIDU_RECOGNIZE_LANGUAGE, 3);
    }

    public void setBaiduRecognizeLanguageID(int lang) {
        mPreferences.edit().putInt(BAIDU_RECOGNIZE_LANGUAGE, lang).apply();
    }

    /**
     * Both translate-language getters return the string code "en" when nothing is stored.
     */
    public String getBaiduTranslateLanguage() {
        return mPreferences.getString(BAIDU_TRANSLATE_LANGUAGE, "en");
    }

    public void setBaiduTranslateLanguage(String language) {
        mPreferences.edit().putString(BAIDU_TRANSLATE_LANGUAGE, language).apply();
    }

    /**
     * Returns 32 when unset; setGoogleRecognizeLanguage writes the same key despite lacking the ID
     * suffix.
     */
    public int getGoogleRecognizeLanguageID() {
        return mPreferences.getInt(GOOGLE_RECOGNIZE_LANGUAGE, 32);
    }

    public void setGoogleRecognizeLanguage(int lang) {
        mPreferences.edit().putInt(GOOGLE_RECOGNIZE_LANGUAGE, lang).apply();
    }

    public String getGoogleTranslateLanguage() {
        return mPreferences.getString(GOOGLE_TRANSLATE_LANGUAGE, "en");
    }

    public void setGoogleTranslateLanguage(String language) {
        mPreferences.edit().putString(GOOGLE_TRANSLATE_LANGUAGE, language).apply();
    }

    /**
     * The device name, address and firmware getters return an empty string when nothing has been
     * recorded.
     */
    public String getDeviceName() {
        return mPreferences.getString(CPENNAME, "");
    }

    public void setDeviceName(String deviceName) {
        mPreferences.edit().putString(CPENNAME, deviceName).apply();
    }

    public String getDeviceAddress() {
        return mPreferences.getString(CPENADDRESS, "");
    }

    public void setDeviceAddress(String deviceAddress) {
        mPreferences.edit().putString(CPENADDRESS, deviceAddress).apply();
    }

    public String getDeviceFirmware() {
        return mPreferences.getString(CPENFIRMWARE, "");
    }

    public void setDeviceFirmware(String deviceFirmware) {
        mPreferences.edit().putString(CPENFIRMWARE, deviceFirmware).apply();
    }

    /**
     * Returns 0 when no dictionary choice has been stored.
     */
    public int getSearchDictionary() {
        return mPreferences.getInt(SETTINGS_CONFS_SEARCH_DICTIONARY, 0);
    }

    public void setSearchDictionary(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_SEARCH_DICTIONARY, value).apply();
    }

    /**
     * Returns -1 when no engine was ever stored, so callers can tell "never chosen" from a real
     * ID. A stored 1 is reported as 6, so callers never see 1; for example, stored 1 returns 6 and
     * stored 3 returns 3.
     */
    public int getTranslationEngine() {
        int engineID = mPreferences.getInt(SETTINGS_CONFS_TRANSLATION_DICTIONARY, -1);
        if (engineID == 1) {
            engineID = 6;// engine 1 is always mapped to 6
        }
        return engineID;
    }

    /**
     * Normalizes 1 to 6 before saving, so the stored value matches what the getter reports; for
     * example, setTranslationEngine(1) stores 6 and getTranslationEngine then returns 6.
     */
    public void setTranslationEngine(int value) {
        if (value == 1 || value == 6) {
            value = 6;
        }
        mPreferences.edit().putInt(SETTINGS_CONFS_TRANSLATION_DICTIONARY, value).apply();
    }

    /**
     * Defaults to 0, the SCAN_IMAGE_NORMAL value.
     */
    public int getScanImageQuality() {
        return mPreferences.getInt(SETTINGS_CONFS_SCAN_IMAGE_QUALITY, 0);
    }

    public void setScanImageQuality(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_SCAN_IMAGE_QUALITY, value).apply();
    }

    public int getHandedness() {
        return mPreferences.getInt(SETTINGS_CONFS_HANDEDNESS_KEY, 0);
    }

    public void setHandedness(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_HANDEDNESS_KEY, value).apply();
    }

    /**
     * AutoSpeak and AutoStore default to 1, while most other int settings here default to 0.
     */
    public int getAutoSpeak() {
        return mPreferences.getInt(SETTINGS_CONFS_AUTO_SPEAK_KEY, 1);
    }

    public void setAutoSpeak(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_AUTO_SPEAK_KEY, value).apply();
    }

    public int getAutoStore() {
        return mPreferences.getInt(SETTINGS_CONFS_AUTO_STORE_KEY, 1);
    }

    public void setAutoStore(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_AUTO_STORE_KEY, value).apply();
    }

    public int getRecogHK() {
        return mPreferences.getInt(SETTINGS_CONFS_RECOG_HK_KEY, 0);
    }

    public void setRecogHK(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_RECOG_HK_KEY, value).apply();
    }

    /**
     * Defaults to -1 rather than 0, so an unset value differs from any stored 0.
     */
    public int getRecogHKVoice() {
        return mPreferences.getInt(SETTINGS_CONFS_RECOG_HK_VOICE_KEY, -1);
    }

    public void setRecogHKVoice(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_RECOG_HK_VOICE_KEY, value).apply();
    }

    public int getBehaviorDictKey() {
        return mPreferences.getInt(SETTINGS_CONFS_BEHAVIOR_DICT_KEY, 0);
    }

    public void setBehaviorDictKey(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_BEHAVIOR_DICT_KEY, value).apply();
    }

    public int getBehaviorTransKey() {
        return mPreferences.getInt(SETTINGS_CONFS_BEHAVIOR_TRANS_KEY, 0);
    }

    public void setBehaviorTransKey(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_BEHAVIOR_TRANS_KEY, value).apply();
    }

    /**
     * Stored under the "BehaviorOnScan" key.
     */
    public int getBehaviorDataInputKey() {
        return mPreferences.getInt(SETTINGS_CONFS_BEHAVIOR_SCAN_KEY, 0);
    }

    public void setBehaviorDataInputKey(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_BEHAVIOR_SCAN_KEY, value).apply();
    }

    public int getBookmarkSort() {
        return mPreferences.getInt(SETTINGS_CONFS_BOOKMARK_SORT_KEY, 0);
    }

    public void setBookmarkSort(int value) {
        mPreferences.edit().putInt(SETTINGS_CONFS_BOOKMARK_SORT_KEY, value).apply();
    }

    /**
     * Same key as getCPENExist, so a write through either pair is seen by both.
     */
    public int getPenExist() {
        return mPreferences.getInt(CPENISEXIST, 0);
    }

    public void setPenExist(int value) {
        mPreferences.edit().putInt(CPENISEXIST, value).apply();
    }

    /**
     * Returns an empty string when no recognition language has been chosen.
     */
    public String getScanInputRecogLanguage() {
        return mPreferences.getString(SCAN_INPUT_RECOG_LANG, "");
    }

    public void setScanInputRecogLanguage(String value) {
        mPreferences.edit().putString(SCAN_INPUT_RECOG_LANG, value).apply();
    }

    public void setTranslationTextSize(int value) {
        mPreferences.edit().putInt(TRANSLATION_TEXT_SIZE, value).apply();
    }

    /**
     * Both text-size getters return 20 when unset; the unit is left to the callers.
     */
    public int getTranslationTextSize() {
        return mPreferences.getInt(TRANSLATION_TEXT_SIZE, 20);
    }

    public void setDataInputTextSize(int value) {
        mPreferences.edit().putInt(DATAINPUT_TEXT_SIZE, value).apply();
    }

    public int getDataInputTextSize() {
        return mPreferences.getInt(DATAINPUT_TEXT_SIZE, 20);
    }

    public void setFreeWritterEnable(boolean flag) {
        mPreferences.edit().putBoolean(FREE_WRITTER_ENABLE, flag).apply();
    }

    /**
     * These boolean feature flags default to false when never written.
     */
    public boolean getFreeWritterEnable() {
        return mPreferences.getBoolean(FREE_WRITTER_ENABLE, false);
    }

    public void setRestoreNornenorEngine(boolean flag) {
        mPreferences.edit().putBoolean(RESTORE_NORNENOR_ENGINE, flag).apply();
    }

    public boolean getRestoreNornenorEngine() {
        return mPreferences.getBoolean(RESTORE_NORNENOR_ENGINE, false);
    }

    public void setNornenorDictVersion(int value) {
        mPreferences.edit().putInt(NORNENOR_DICT_VERIOSN, value).apply();
    }

    public int getNornenorDictVersion() {
        return mPreferences.getInt(NORNENOR_DICT_VERIOSN, 0);
    }

    /**
     * Appends langCode to a comma-separated list kept under one key and writes only when something
     * was added. A second call with a code already present leaves the stored text unchanged.
     */
    public void setRedownloadNornenorDict(String langCode) {
        StringBuilder value = new StringBuilder();
        // Reads through the public getter, so an unset key starts from an empty string.
        String oldValue = getRedownloadNornenorDict();
        // contains is a substring test on the whole stored text; if it matches, nothing is
        // written.
        if (!oldValue.contains(langCode)) {
            // The first entry has no leading comma; for example, "" plus "en" stores "en", then
            // "en" plus "de" stores "en,de".
            if (oldValue.equals("")) {
                value.append(langCode);
            } else {
                value.append(oldValue);
                value.append(",");
                value.append(langCode);
            }

            // Reached only when a code was appended.
            mPreferences.edit().putString(REDOWNLOAD_NORNENOR_DICT, value.toString()).apply();
        }
    }

    /**
     * Comma-separated codes, or an empty string when none have been recorded.
     */
    public String getRedownloadNornenorDict() {
        return mPreferences.getString(REDOWNLOAD_NORNENOR_DICT, "");
    }

    public void setFreeWriteRecogGrid(boolean flag) {
        mPreferences.edit().putBoolean(FREE_WRITER_RECOG_GRID, flag).apply();
    }

    public boolean getFreeWriteRecogGrid() {
        return mPreferences.getBoolean(FREE_WRITER_RECOG_GRID, false);
    }

    public void setIsFirstUseTranslate(boolean flag) {
        mPreferences.edit().putBoolean(IS_FIRST_USE_TANSLATE, flag).apply();
    }

    /**
     * Defaults to true, so a fresh install reports first use until the flag is set to false.
     */
    public boolean getIsFirstUseTranslate() {
        return mPreferences.getBoolean(IS_FIRST_USE_TANSLATE, true);
    }

    public void setIsFirstUseDictionary(boolean flag) {
        mPreferences.edit().putBoolean(IS_FIRST_USE_DICTIONARY, flag).apply();
    }

    /**
     * Also defaults to true until it is explicitly set.
     */
    public boolean getIsFirstUseDictionary() {
        return mPreferences.getBoolean(IS_FIRST_USE_DICTIONARY, true);
    }

    public void setIsChangeImageQuality(boolean flag) {
        mPreferences.edit().putBoolean(IS_CHANGE_IMAGE_QUALITY, flag).apply();
    }

    /**
     * Defaults to false, unlike the two first-use flags above.
     */
    public boolean getIsChangeImageQuality() {
        return mPreferences.getBoolean(IS_CHANGE_IMAGE_QUALITY, false);
    }

    public void setPiwiKUserID(String value) {
        mPreferences.edit().putString(PIWIK_USER_ID, value).apply();
    }

    /**
     * Returns an empty string when no ID has been saved.
     */
    public String getPiwiKUserID() {
        return mPreferences.getString(PIWIK_USER_ID, "");
    }

    /**
     * Reports false until a value has been written.
     */
    public boolean getBluethPenReady() {
        return mPreferences.getBoolean(SETTINGS_CONFS_BLUETOOTH_PEN_KEY, false);
    }

    public void setBluethPenReady(boolean value) {
        mPreferences.edit().putBoolean(SETTINGS_CONFS_BLUETOOTH_PEN_KEY, value).apply();
    }

    /**
     * The setter overwrites the value and does not add to it, so a caller counting events must
     * read, add and write back itself.
     */
    public int getEvaluationCount() {
        return mPreferences.getInt(SETTINGS_CONFS_EVALUATION_COUNT_KEY, 0);
    }

    public void setEvaluationCount(int count) {
        mPreferences.edit().putInt(SETTINGS_CONFS_EVALUATION_COUNT_KEY, count).apply();
    }

    /**
     * The StarDict path and file name are kept under separate keys and each defaults to an empty
     * string.
     */
    public String getStarDictFilePath() {
        return mPreferences.getString(SETTINGS_CONFS_STARDICT_FILE_PATH, "");
    }

    public void setStarDictFilePath(String value) {
        mPreferences.edit().putString(SETTINGS_CONFS_STARDICT_FILE_PATH, value).apply();
    }

    public String getStarDictFileName() {
        return mPreferences.getString(SETTINGS_CONFS_STARDICT_FILE_NAME, "");
    }

    public void setStarDictFileName(String value) {
        mPreferences.edit().putString(SETTINGS_CONFS_STARDICT_FILE_NAME, value).apply();
    }

    /**
     * Uses an inline key string rather than a constant; defaults to true.
     */
    public boolean getShowTips() {
        return mPreferences.getBoolean("ShowTips", true);
    }

    public void setShowTips(boolean value) {
        mPreferences.edit().putBoolean("ShowTips", value).apply();
    }

    /**
     * Also keyed by an inline string, and defaults to true so the item shows until it is turned
     * off.
     */
    public boolean getIMEActivateVisibility() {
        return mPreferences.getBoolean("ShowIMEActivate", true);
    }

    public void setIMEActivateVisibility(boolean value) {
        mPreferences.edit().putBoolean("ShowIMEActivate", value).apply();
    }

    /**
     * Same key as getPenExist/setPenExist.
     */
    public int getCPENExist() {
        return mPreferences.getInt(CPENISEXIST, 0);
    }

    public void setCPENExist(int value) {
        mPreferences.edit().putInt(CPENISEXIST, value).apply();
    }

    /**
     * Same key as getDeviceFirmware/setDeviceFirmware.
     */
    public String getCPENFirmware() {
        return mPreferences.getString(CPENFIRMWARE, "");
    }

    public void setCPENFirmware(String value) {
        mPreferences.edit().putString(CPENFIRMWARE, value).apply();
    }

    /**
     * Like the StarDict pair, the Lingoes path and name are stored separately and default to empty
     * strings.
     */
    public String getLingoesDictFilePath() {
        return mPreferences.getString(SETTINGS_CONFS_LINGOESDICT_FILE_PATH, "");
    }

    public void setLingoesDictFilePath(String value) {
        mPreferences.edit().putString(SETTINGS_CONFS_LINGOESDICT_FILE_PATH, value).apply();
    }

    public String getLingoesDictFileName() {
        return mPreferences.getString(SETTINGS_CONFS_LINGOESDICT_FILE_NAME, "");
    }

    public void setLingoesDictFileName(String value) {
        mPreferences.edit().putString(SETTINGS_CONFS_LINGOESDICT_FILE_NAME, value).apply();
    }

}
