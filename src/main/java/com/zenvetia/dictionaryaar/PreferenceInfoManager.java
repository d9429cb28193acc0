/*
 * Keeps the dictionary engine mode and the chosen StarDict and Lingoes books in the app's default
 * SharedPreferences through one lazily made instance. Each getter reads one key with a default and
 * each setter writes only that key, so a book's file name, file path and name are saved by
 * separate calls.
 */
package com.zenvetia.dictionaryaar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The dictionary's choices kept in the default preferences: the engine mode (0 Google,
 * 1 Zenvetia, 2 Collins, 3 Nornenor, 4 Dr.eye, 5 StarDict, 6 Baidu, 7 Lingoes) and the StarDict
 * and Lingoes books chosen.
 */
public class PreferenceInfoManager {
    /**
     * These strings are the stored keys; renaming one loses the value already saved under it.
     */
    private static final String ENGINE_MODE = "ENGINE_MODE";
    private static final String SELECT_STAR_DICT_FILE_NAME = "SELECT_STAR_DICT_FILE_NAME";
    private static final String SELECT_STAR_DICT_FILE_PATH = "SELECT_STAR_DICT_FILE_PATH";
    private static final String SELECT_STAR_DICT_NAME = "SELECT_STAR_DICT_NAME";
    private static final String SELECT_LINGOES_DICT_FILE_NAME = "SELECT_LINGOES_DICT_FILE_NAME";
    private static final String SELECT_LINGOES_DICT_FILE_PATH = "SELECT_LINGOES_DICT_FILE_PATH";
    private static final String SELECT_LINGOES_DICT_NAME = "SELECT_LINGOES_DICT_NAME";

    private static PreferenceInfoManager mInstance = null;
    /**
     * Static and set only by the constructor, so the static getEngineMode needs getInstance to
     * have run once, as DictionaryMain's constructor does.
     */
    private static SharedPreferences mPreferences = null;

    private PreferenceInfoManager(Context context) {
        // The application context is kept, so the single instance does not hold on to the caller's
        // Activity.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static PreferenceInfoManager getInstance(Context context) {
        // The context is used only on the first call; later calls return the same instance
        // whatever context they pass.
        if (mInstance == null) {
            mInstance = new PreferenceInfoManager(context);
        }
        return mInstance;
    }

    public static int getEngineMode() {
        // Falls back to mode 0 when no mode was saved.
        return mPreferences.getInt(ENGINE_MODE, 0);
    }

    public void setEngineMode(int mode) {
        // apply updates the in-memory values at once, so a following get sees the new mode, and
        // writes to disk in the background.
        mPreferences.edit().putInt(ENGINE_MODE, mode).apply();
    }

    public String getSelectStarDictFileName() {
        // An empty string means no StarDict file name has been stored.
        return mPreferences.getString(SELECT_STAR_DICT_FILE_NAME, "");
    }

    public void setSelectStarDictFileName(String name) {
        mPreferences.edit().putString(SELECT_STAR_DICT_FILE_NAME, name).apply();
    }

    public String getSelectStarDictFilePath() {
        return mPreferences.getString(SELECT_STAR_DICT_FILE_PATH, "");
    }

    public void setSelectStarDictFilePath(String path) {
        mPreferences.edit().putString(SELECT_STAR_DICT_FILE_PATH, path).apply();
    }

    public String getSelectStarDictName() {
        return mPreferences.getString(SELECT_STAR_DICT_NAME, "");
    }

    public void setSelectStarDictName(String name) {
        mPreferences.edit().putString(SELECT_STAR_DICT_NAME, name).apply();
    }

    public String getSelectLingoesDictFileName() {
        return mPreferences.getString(SELECT_LINGOES_DICT_FILE_NAME, "");
    }

    public void setSelectLingoesDictFileName(String name) {
        mPreferences.edit().putString(SELECT_LINGOES_DICT_FILE_NAME, name).apply();
    }

    public String getSelectLingoesDictFilePath() {
        return mPreferences.getString(SELECT_LINGOES_DICT_FILE_PATH, "");
    }

    public void setSelectLingoesDictFilePath(String path) {
        mPreferences.edit().putString(SELECT_LINGOES_DICT_FILE_PATH, path).apply();
    }

    public String getSelectLingoesDictName() {
        return mPreferences.getString(SELECT_LINGOES_DICT_NAME, "");
    }

    public void setSelectLingoesDictName(String name) {
        mPreferences.edit().putString(SELECT_LINGOES_DICT_NAME, name).apply();
    }
}
