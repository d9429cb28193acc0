/*
 * Settings screen built from the settings_preferences XML, plus public static accessors that read
 * and write the same options from other code. Each option lives twice: in a static field of this
 * class and in the PreferenceWPSManager held in mSharedPref. Getters refresh the field from that
 * manager when it exists, and setters write both, so createInstance, initConfig or
 * convertToNewSharePref must run once before values persist. On start, each init method looks up
 * its preference, shows the current value as the summary and attaches listeners that write changes
 * back through the setters. On pause the fields are also written under the legacy keys of the
 * default SharedPreferences, which convertToNewSharePref copies into the manager.
 */
package com.zenvetia.worldpenscan.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech.Engine;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenvetia.blemanager.Global;
import com.zenvetia.ppbasicsupport.NetworkUtil;
import com.zenvetia.ppbasicsupport.PrivacyPolicyActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
import com.zenvetia.worldpenscan.ime.freewriter.ActivateActivity;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.utility.AdvertisementActivity;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.LogCollector;
import com.zenvetia.worldpenscan.utility.Utility;
import com.zenvetia.worldpenscan.web.ViewWeb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The deprecation suppression covers the older platform calls used throughout, such as
 * addPreferencesFromResource, getAllNetworkInfo, Display.getWidth and ProgressDialog.
 * DefaultLocale covers String.format calls made without an explicit Locale. Because every option
 * is held in a static field, all instances of the screen and all static callers share one copy,
 * and each field keeps the default below until initConfig or convertToNewSharePref loads a stored
 * value.
 */
@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class Settings extends PreferenceActivity {

    private static final String TAG = "WorldpenscanX_Settings";
    private static final boolean DEBUG = true;
    /**
     * These keys are what saveConfig, saveConfig2 and convertToNewSharePref use to read and write
     * the default SharedPreferences. Renaming one makes the previously stored value unreachable,
     * so the next read falls back to its default.
     */
    private static final String SETTINGS_CONFS_HANDEDNESS_KEY = "Handedness";
    private static final String SETTINGS_CONFS_AUTO_STORE_KEY = "AutoStore";
    private static final String SETTINGS_CONFS_RECOG_HK_KEY = "RecogHK";
    private static final String SETTINGS_CONFS_RECOG_HK_VOICE_KEY = "RecogHKVoice";
    private static final String SETTINGS_CONFS_BLUETOOTH_PEN_KEY = "BluetoothPen";
    private static final String SETTINGS_CONFS_LINGOESDICT_FILE_PATH = "LingoesDictFilePath";
    private static final String SETTINGS_CONFS_LINGOESDICT_FILE_NAME = "LingoesDictFileName";
    private static final String SETTINGS_CONFS_STARDICT_FILE_PATH = "StarDictFilePath";
    private static final String SETTINGS_CONFS_STARDICT_FILE_NAME = "StarDictFileName";
    private static final String SETTINGS_CONFS_AUTO_SPEAK_KEY = "AutoSpeak";
    private static final String SETTINGS_CONFS_BOOKMARK_SORT_KEY = "BookmarkSort";
    private static final String SETTINGS_CONFS_EVALUATION_COUNT_KEY = "EvaluationCount";
    private static final String SETTINGS_CONFS_SCAN_IMAGE_QUALITY = "ScanImageQuality";
    private static final String SETTINGS_CONFS_TRANSLATION_DICTIONARY = "TranslationDictionary";
    private static final String SETTINGS_CONFS_SCANINPUT_LANG_SET = "ScanInputLangSet";
    /**
     * These are the values returned by getSearchDictionary, and SEARCH_ENGINE_WIKI is also its
     * result when no manager exists.
     */
    public static final int SEARCH_ENGINE_WIKI = 0;
    public static final int SEARCH_ENGINE_NE = 1;
    /**
     * Cached option values. Each 0/1 flag is toggled with Math.abs(x - 1). mHandedness,
     * mBookmarkSort and mScanImageQuality also serve as indexes into string arrays, so they must
     * stay within those arrays' bounds.
     */
    private static int mHandedness = 0;
    private static int mAutoStore = 1;
    private static int mRecogHK = 0;
    private static int mRecogHKVoice = 0;
    private static int mAutoSpeak = 1;
    private static int mBookmarkSort = 0;
    private static final int ONLINE_TRANSLATION_GOOGLE = 0;
    private static final int ONLINE_TRANSLATION_BAIDU = 1;
    private static boolean mBluetoothPenReady = false;
    private static int mEvaluationCount = 0;
    private static int mScanImageQuality = 0;
    /**
     * -1 means no engine has been chosen yet. convertToNewSharePref and initConfig replace it with
     * 1 in the CN region and with 0 everywhere else.
     */
    private static int mTranslationDictionary = -1;
    /**
     * mScanInputLangSet2 is the integer that saveConfig and saveConfig2 write back.
     * mScanInputLangSet holds the string that initConfig reads from the manager.
     */
    private static int mScanInputLangSet2;
    private static String mScanInputLangSet;
    private static String mLingoesDictFilePath;
    private static String mLingoesDictFileName;
    private static String mStarDictFilePath;
    private static String mStarDictFileName;
    /**
     * Stays null until createInstance runs. While it is null, getters return the cached field or a
     * fixed default, and setters change only the cache.
     */
    private static PreferenceWPSManager mSharedPref;

    /**
     * Migrates the legacy default SharedPreferences into the manager. Each getInt, getBoolean or
     * getString falls back to the value currently cached in its field, or to a fixed default; the
     * result is cached and then written through mSharedPref. A key that was never stored therefore
     * migrates its default, so an absent AutoSpeak key becomes 1.
     */
    public static void convertToNewSharePref(final Context context) {
        // The manager is created on first use so the writes at the end have a target.
        if (mSharedPref == null)
            createInstance(context);

        final SharedPreferences globalPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        mHandedness = globalPref.getInt(SETTINGS_CONFS_HANDEDNESS_KEY, mHandedness);
        mAutoStore = globalPref.getInt(SETTINGS_CONFS_AUTO_STORE_KEY, mAutoStore);

        // The resource configuration's country sets the default for both HK flags. A configuration
        // whose country is HK gives 1, and any other country gives 0. This default is used only
        // when the key was never stored.
        String lang = context.getResources().getConfiguration().locale
                .getCountry();
        Locale sysLocal = Locale.getDefault();
        int recogHK_default = 0;
        if (lang.equalsIgnoreCase("zh_HK") || lang.equalsIgnoreCase("HK")) {
            recogHK_default = 1;
        }

        mRecogHK = globalPref.getInt(SETTINGS_CONFS_RECOG_HK_KEY,
                recogHK_default);
        mRecogHKVoice = globalPref.getInt(
                SETTINGS_CONFS_RECOG_HK_VOICE_KEY, recogHK_default);
        mAutoSpeak = globalPref.getInt(SETTINGS_CONFS_AUTO_SPEAK_KEY, 1);
        mBookmarkSort = globalPref.getInt(SETTINGS_CONFS_BOOKMARK_SORT_KEY, 0);
        mBluetoothPenReady = globalPref.getBoolean(
                SETTINGS_CONFS_BLUETOOTH_PEN_KEY, mBluetoothPenReady);
        mEvaluationCount = globalPref.getInt(SETTINGS_CONFS_EVALUATION_COUNT_KEY, mEvaluationCount);
        mScanImageQuality = globalPref.getInt(SETTINGS_CONFS_SCAN_IMAGE_QUALITY, mScanImageQuality);
        mTranslationDictionary = globalPref.getInt(SETTINGS_CONFS_TRANSLATION_DICTIONARY, mTranslationDictionary);
        // The -1 sentinel survives only when no value was ever stored. It is resolved here through
        // isSimplifiedEnv, so this path never hands -1 to the manager.
        if (mTranslationDictionary == -1) {
            if (isSimplifiedEnv()) {
                mTranslationDictionary = 1; //使用百度官網
            } else {
                mTranslationDictionary = 0;
            }
        }

        // The value is read into the integer field so the next saveConfig writes the same number
        // back to its legacy key.
        mScanInputLangSet2 = globalPref.getInt(SETTINGS_CONFS_SCANINPUT_LANG_SET, mScanInputLangSet2);

        mStarDictFilePath = globalPref.getString(SETTINGS_CONFS_STARDICT_FILE_PATH, mStarDictFilePath);
        mStarDictFileName = globalPref.getString(SETTINGS_CONFS_STARDICT_FILE_NAME, mStarDictFileName);

        Log.d("DevDebug20191024", "目前的掃描輸入語系是? " + mScanInputLangSet2);
        // Every migrated value is pushed into the manager, overwriting what it already held.
        // Running this again after a change was made in the manager replaces that change with the
        // legacy copy.
        mSharedPref.setScanInputRecogLanguage("");
        mSharedPref.setStarDictFilePath(mStarDictFilePath);
        mSharedPref.setStarDictFileName(mStarDictFileName);
        mSharedPref.setBluethPenReady(mBluetoothPenReady);
        mSharedPref.setEvaluationCount(mEvaluationCount);
        mSharedPref.setScanImageQuality(mScanImageQuality);
        mSharedPref.setTranslationEngine(mTranslationDictionary);
        mSharedPref.setHandedness(mHandedness);
        mSharedPref.setAutoStore(mAutoStore);
        mSharedPref.setRecogHK(mRecogHK);
        mSharedPref.setRecogHKVoice(mRecogHKVoice);
        mSharedPref.setAutoSpeak(mAutoSpeak);
        mSharedPref.setBookmarkSort(mBookmarkSort);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference tree is inflated from XML here. The init methods in onStart look items up
        // by the keys defined in that XML, so this must run before them.
        addPreferencesFromResource(R.xml.settings_preferences);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("20161208devLog", "onStart()");
        // Every start re-reads the current values into summaries and reattaches all listeners, so
        // summaries also refresh after returning from an activity started here. findPreference
        // returns null for a key missing from the XML. Only the TTS items and the scan-quality
        // item are null-checked before use; the others are dereferenced directly.
        PreferenceManager pm = this.getPreferenceManager();
        // Scan-Handedness Setup
        initHandednessPref(pm);
        // Recognition Settings
        initRecogPref(pm);
        // Bookmark Backup
        initBookmarkPref(pm);
        // Text-to-speech Setup
        initTTSPref(pm);

        // StarDict_Dictionaries_Management Setup
        initStarDictPref(pm);
        // Lingoes_Dictionaries_Management Setup
        initLingoesDictPref(pm);
        // IME Activation
        initIMEActivatePref(pm);
        // Help
        initHelpPref(pm);
        // Bluetooth Pen Detail
        initPenDetailPref(pm);
        // Scan Image Quality
        initScanImageQualityPref(pm);
        // Translation Dictionary
        initTranslationDictionaryPref(pm);

        // A long press on the third row from the end of the list adapter, found with getCount() -
        // 3, sends the report with the scan image attached. With 20 adapter rows that is position
        // 17. Category headers count as rows, so adding or removing items near the end of the XML
        // changes which item this is.
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                            int pos, long arg3) {
                        log("pos = " + pos);
                        log("count = " + getListView().getAdapter().getCount());
                        if (pos == getListView().getAdapter().getCount() - 3) {
                            // Contact us with the scanned image attached
                            Log.i("ZenveTia","******** why attach image? "+"getListView().getAdapter().getCount()-3 ="+(getListView().getAdapter().getCount()-3)+" pos = "+pos);
                            sendAppInfo(Settings.this,getContentResolver(),true);
                            // Returning true consumes the long press. Every other row returns
                            // false and gets the default handling.
                            return true;
                        }
                        return false;
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This Global flag is true while the screen is resumed and is cleared again in onPause.
        Global.mIsAppRunning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.mIsAppRunning = false;
        // The static fields are written to the legacy default SharedPreferences each time the
        // screen leaves the foreground, and the commit itself runs on a new thread.
        saveConfig(Settings.this);
    }

    /**
     * Writes to the debug log under TAG, and only when DEBUG is true.
     */
    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Sets up handedness, auto-speak and auto-store. The handedness list's entry values must be
     * the decimal strings of their own indexes. setValueIndex uses mHandedness as an index, and
     * the change listener parses the new value with Integer.valueOf to index
     * settings_handedness_list, so value "1" selects and summarizes entry 1.
     */
    private void initHandednessPref(PreferenceManager pm) {
        ListPreference handednessListPref = (ListPreference) pm
                .findPreference(getString(R.string.settings_scan_handedness_key));
        handednessListPref.setValueIndex(mHandedness);
        handednessListPref.setSummary(getResources().getStringArray(
                R.array.settings_handedness_list)[mHandedness]);
        handednessListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        // setHandednessPref updates mHandedness before the summary line reads it;
                        // swapping the two lines would show the previous choice.
                        setHandednessPref(Integer.valueOf((String) newValue));
                        preference.setSummary(getResources().getStringArray(
                                        R.array.settings_handedness_list)[mHandedness]);
                        // Returning true lets the ListPreference store the chosen value itself.
                        return true;
                    }
                });

        CheckBoxPreference autoSpeakCheckPref = (CheckBoxPreference) pm
                .findPreference(getString(R.string.settings_auto_speck_key));
        // The checkbox state and its Yes/No summary come from the cached int, where 0 means off
        // and any other value means on.
        if (mAutoSpeak == 0) {
            autoSpeakCheckPref.setChecked(false);
            autoSpeakCheckPref.setSummary(R.string.no);
        } else {
            autoSpeakCheckPref.setChecked(true);
            autoSpeakCheckPref.setSummary(R.string.yes);
        }
        autoSpeakCheckPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Math.abs(x - 1) flips 0 and 1: 0 becomes 1 and 1 becomes 0. A value of 2
                        // would become 1, and only the next click would take it to 0.
                        mAutoSpeak = Math.abs(mAutoSpeak - 1);
                        // The cache changes even without a manager; in that case the value reaches
                        // storage only through saveConfig in onPause.
                        if (mSharedPref != null) {
                            mSharedPref.setAutoSpeak(mAutoSpeak);
                        }
                        // The box is set from the new value instead of being left to its own
                        // toggle, so the checkbox and the stored value agree after every click.
                        if (mAutoSpeak == 0) {
                            ((CheckBoxPreference) preference).setChecked(false);
                            preference.setSummary(R.string.no);
                        } else {
                            ((CheckBoxPreference) preference).setChecked(true);
                            preference.setSummary(R.string.yes);
                        }
                        // Returning false lets the rest of the framework's click handling run
                        // after this listener.
                        return false;
                    }

                });
        /* AutoStore */
        CheckBoxPreference autoStoreCheckPref = (CheckBoxPreference) pm
                .findPreference(getString(R.string.settings_scan_auto_store_key));
        Log.d("20161208devLog", "mAutoStore: " + mAutoStore);
        if (mAutoStore == 0) {
            autoStoreCheckPref.setChecked(false);
            autoStoreCheckPref.setSummary(R.string.no);
        } else {
            autoStoreCheckPref.setChecked(true);
            autoStoreCheckPref.setSummary(R.string.yes);
        }
        autoStoreCheckPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // This is the same 0/1 flip used for auto-speak, applied to the auto-store
                        // flag.
                        mAutoStore = Math.abs(mAutoStore - 1);
                        if (mSharedPref != null) {
                            mSharedPref.setAutoStore(mAutoStore);
                        }
                        if (mAutoStore == 0) {
                            ((CheckBoxPreference) preference).setChecked(false);
                            preference.setSummary(R.string.no);
                        } else {
                            ((CheckBoxPreference) preference).setChecked(true);
                            preference.setSummary(R.string.yes);
                        }
                        // Unlike the auto-speak listener, returning true here stops any further
                        // click handling for this item.
                        return true;
                    }

                });
    }

    /**
     * Sets up the HK recognition flags. Clicks go through setRecogHKPref and setRecogHKVoicePref,
     * which update the cache first and then the manager. The recognition summary puts the option
     * title in front of Yes or No, while the voice summary shows only Yes or No.
     */
    private void initRecogPref(PreferenceManager pm) {
        CheckBoxPreference recogHKCheckPref = (CheckBoxPreference) pm
                .findPreference(getString(R.string.settings_recog_hk_key));
        if (mRecogHK == 0) {
            recogHKCheckPref.setChecked(false);
            recogHKCheckPref.setSummary(getString(R.string.settings_recog_hk)
                    + " " + getString(R.string.no));
        } else {
            recogHKCheckPref.setChecked(true);
            recogHKCheckPref.setSummary(getString(R.string.settings_recog_hk)
                    + " " + getString(R.string.yes));
        }

        CheckBoxPreference recogHKVoiceCheckPref = (CheckBoxPreference) pm
                .findPreference(getString(R.string.settings_recog_hk_voice_key));
        if (mRecogHKVoice == 0) {
            recogHKVoiceCheckPref.setChecked(false);
            recogHKVoiceCheckPref.setSummary(getString(R.string.no));
        } else {
            recogHKVoiceCheckPref.setChecked(true);
            recogHKVoiceCheckPref.setSummary(getString(R.string.yes));
        }

        recogHKVoiceCheckPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The flipped value is computed from the cache before the setter changes
                        // it, and the branch below then reads the updated cache.
                        setRecogHKVoicePref(Math.abs(mRecogHKVoice - 1));
                        if (mRecogHKVoice == 0) {
                            // The same toast text is shown whichever way the box flips.
                            Toast.makeText(Settings.this,
                                    getString(R.string.use_hk_voice),
                                    Toast.LENGTH_SHORT).show();
                            ((CheckBoxPreference) preference).setChecked(false);
                            preference.setSummary(getString(R.string.no));
                        } else {
                            Toast.makeText(Settings.this,
                                    getString(R.string.use_hk_voice),
                                    Toast.LENGTH_SHORT).show();
                            ((CheckBoxPreference) preference).setChecked(true);
                            preference.setSummary(getString(R.string.yes));
                        }
                        return false;
                    }

                });
        recogHKCheckPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The current mRecogHK is flipped and stored through the setter, so the
                        // branch below sees the new value when it sets the box and summary.
                        setRecogHKPref(Math.abs(mRecogHK - 1));
                        if (mRecogHK == 0) {
                            ((CheckBoxPreference) preference).setChecked(false);
                            preference.setSummary(getString(R.string.settings_recog_hk)
                                    + " " + getString(R.string.no));
                        } else {
                            ((CheckBoxPreference) preference).setChecked(true);
                            preference.setSummary(getString(R.string.settings_recog_hk)
                                    + " " + getString(R.string.yes));
                        }
                        return false;
                    }

                });
    }

    /**
     * Sets up bookmark backup and restore. The backup file name is BACKUP_DIR, then
     * Utility.getCurrentDate(), then .bak, so whether two backups get different names depends
     * entirely on that date string.
     */
    private void initBookmarkPref(PreferenceManager pm) {
        Preference pref = pm.findPreference(getString(R.string.settings_bookmark_backup_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The task runs off the UI thread, and execute hands the target path to
                // doInBackground as file[0].
                BackupRestoreTask task = new BackupRestoreTask(Settings.this,
                        BackupRestoreTask.BACKUP);
                String filename = Const.BACKUP_DIR + Utility.getCurrentDate() + ".bak";
                task.execute(filename);
                return false;
            }
        });
        // Backup starts disabled when the bookmark table is empty, and choosing a file to restore
        // enables it again. The list from getAllBookmarks(0, true) is used here only for its size.
        DBHelper mDBHelper = new DBHelper(this);
        ArrayList<DictWordField> bookmarks = mDBHelper.getAllBookmarks(0,true);
        if(bookmarks.size()==0) {
            pref.setEnabled(false);
        }
        // The helper is closed right after the count so no database handle stays open while the
        // screen is shown.
        mDBHelper.close();

        pref = pm.findPreference(getString(R.string.settings_bookmark_restore_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // Restore opens a picker built from the files found in the backup folder.
                onShowDialogClick();
                return false;
            }
        });
    }

    /**
     * Sets up the text-to-speech data install item. The item is disabled when no activity answers
     * ACTION_INSTALL_TTS_DATA with MATCH_DEFAULT_ONLY. The click checks again before starting the
     * intent, so a missing handler never reaches startActivity.
     */
    private void initTTSPref(PreferenceManager pm) {
        PreferenceCategory ttsCategoryPref = (PreferenceCategory) pm
                .findPreference(getString(R.string.settings_tts_title));
        Preference ttsInstallPref = pm
                .findPreference(getString(R.string.settings_tts_key));
        if (ttsInstallPref != null) {
            Intent installTTSIntent = new Intent();
            installTTSIntent.setAction(Engine.ACTION_INSTALL_TTS_DATA);
            if (getPackageManager()
                    .resolveActivity(
                            installTTSIntent,
                            PackageManager.MATCH_DEFAULT_ONLY) == null) {
                ttsInstallPref.setEnabled(false);
            }
            ttsInstallPref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            Intent installTTSIntent = new Intent();
                            installTTSIntent
                                    .setAction(Engine.ACTION_INSTALL_TTS_DATA);
                            if (getPackageManager()
                                    .resolveActivity(
                                            installTTSIntent,
                                            PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                startActivity(installTTSIntent);
                            }

                            return false;
                        }

                    });
        }

        // The TTS category is removed from the screen only when it holds no items.
        if (null != ttsCategoryPref) {
            if (ttsCategoryPref.getPreferenceCount() == 0)
                getPreferenceScreen().removePreference(ttsCategoryPref);
        }
    }

    /**
     * Sets up the StarDict items. One opens the management activity, and the other opens ViewWeb
     * at a page address read from a string resource.
     */
    private void initStarDictPref(PreferenceManager pm) {
        PreferenceCategory stardictCategoryPref = (PreferenceCategory) pm
            .findPreference(getString(R.string.stardict_dictionaries_management));

        Preference pref = pm.findPreference(getString(R.string.settings_stardict_dictionaries_management_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), StarDictManagement.class);
                startActivity(intent);
                // Returning true ends click handling once the activity has been started.
                return true;
            }
        });

        pref = pm.findPreference(getString(R.string.settings_stardict_dictionaries_introduce_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent();

                Bundle extras = new Bundle();
                String webAddress = null;
                webAddress = Settings.this.getResources().getString(R.string.stardict_direction_address);
                // ViewWeb receives the page to show under the WEB_ADDRESS key of the extras
                // bundle.
                extras.putString("WEB_ADDRESS", webAddress);
                i.putExtras(extras);

                i.setClass(getBaseContext(), ViewWeb.class);
                startActivity(i);
                return true;
            }

        });
    }

    /**
     * Same two actions as initStarDictPref, pointing at the Lingoes management activity and its
     * own direction-page resource.
     */
    private void initLingoesDictPref(PreferenceManager pm) {
        PreferenceCategory lingoesCategoryPref = (PreferenceCategory) pm
            .findPreference(getString(R.string.lingoes_dictionaries_management));

        Preference pref = pm.findPreference(getString(R.string.settings_lingoes_dictionaries_management_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LingoesDictManagement.class);
                startActivity(intent);
                return true;
            }
        });

        pref = pm.findPreference(getString(R.string.settings_lingoes_dictionaries_introduce_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent();

                Bundle extras = new Bundle();
                String webAddress = null;
                webAddress = Settings.this.getResources().getString(R.string.lingoes_direction_address);
                extras.putString("WEB_ADDRESS", webAddress);
                i.putExtras(extras);

                i.setClass(getBaseContext(), ViewWeb.class);
                startActivity(i);
                return true;
            }

        });
    }

    /**
     * The IME activation item starts ActivateActivity, and nothing is read back when that activity
     * returns.
     */
    private void initIMEActivatePref(PreferenceManager pm) {
        PreferenceCategory ActivateCategoryPref = (PreferenceCategory) pm
            .findPreference(getString(R.string.ime_activate));

        Preference pref = pm.findPreference(getString(R.string.settings_ime_activate_key));
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ActivateActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void initHelpPref(PreferenceManager pm) {
        Preference privacyPolicyHelpPref = pm.findPreference(getString(R.string.setting_privacy_policy_key));
        privacyPolicyHelpPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The privacy policy opens only when NetworkUtil reports a connection. Otherwise a
                // long toast is shown, unless the activity is already finishing.
                if(NetworkUtil.isConnected(Settings.this)) {
                    Intent intent = new Intent(Settings.this, PrivacyPolicyActivity.class);
                    startActivity(intent);
                }
                else {
                    if (!isFinishing()) {
                        Toast.makeText(Settings.this, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });


        Preference ContactUsHelpPref = pm
                .findPreference(getString(R.string.settings_help_contact_us_key));
        ContactUsHelpPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        Log.i("ZenveTia","******** isChromebook="+Utility.isChromebook(Settings.this)  );
                        // When Utility.isChromebook is false, Contact sends the report without the
                        // image, which lets sendAppInfo try the log collector first. When it is
                        // true, a not-supported toast is shown instead.
                        if(!Utility.isChromebook(Settings.this)) {
                            sendAppInfo(Settings.this, getContentResolver(), false);
                        }
                        else{
                            Toast.makeText(Settings.this, R.string.Com_Not_Support, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }

                });

        Preference QuestionnaireHelpPref = pm
                .findPreference(getString(R.string.settings_help_contact_us_questionnaire_key));
        QuestionnaireHelpPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        openBrowserToURL();
                        return false;
                    }

                });

        Preference AboutHelpPref = pm
                .findPreference(getString(R.string.settings_help_about_key));

        // The About summary joins versionName and versionCode with a dot, so name V with code C
        // shows "V.C". The package queried is this app's own package name.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionCode = Integer.toString(pInfo.versionCode);
        String versionName = pInfo.versionName ;
        versionCode = versionName + "." + versionCode;
        AboutHelpPref.setSummary(
                String.format(getString(R.string.setting_pp_ime_about_summary), versionCode)
        );
        AboutHelpPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // The About dialog's version text joins versionName,
                        // Utility.getBuildDate() and versionCode with dots, then adds a new line
                        // with the OCR kernel constant. That text fills the first placeholder of
                        // about_message, and the build year fills the second.
                        TextView msg = new TextView(Settings.this);

                        PackageInfo pInfo = null;
                        try {
                            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            getPackageManager().getApplicationInfo(getPackageName(), 0);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        String versionCode = Integer.toString(pInfo.versionCode);
                        versionCode = pInfo.versionName + "." + Utility.getBuildDate() + "." + versionCode;
                        Log.d("20170303devLog", "tmp: " + versionCode);
                        String year = Utility.getBuildYear(Settings.this);
                        log("******** tmp = "+versionCode);
                        versionCode += "\nKernel:" + Const.OCR_Kernel;
                        log("******** tmp = "+versionCode);
                        msg.setText(String.format(getString(R.string.about_message), versionCode, year));
                        msg.setGravity(Gravity.CENTER);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Settings.this);
                        builder.setTitle(getString(R.string.about_title));
                        builder.setIcon(R.drawable.app_icon);
                        builder.setView(msg);
                        builder.setPositiveButton(R.string.confirm,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        arg0.dismiss();
                                    }

                                });
                        builder.show();
                        return false;
                    }

                });

        // Without a connection, the app-info item shows an alert and returns true. With one, it
        // starts AdvertisementActivity with the IsFromSetting extra set to true.
        Preference appinfo = pm.findPreference(getString(R.string.settings_help_new_appinfo_key));
        appinfo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                if (Utility.checkInternetConnection(Settings.this) == false) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            Settings.this);
                    alert.setIcon(R.drawable.app_icon);
                    alert.setTitle(R.string.internet_disable_title);
                    alert.setMessage(R.string.internet_disable);
                    alert.setPositiveButton(R.string.confirm, null);
                    alert.show();

                    return true;
                }

                Intent intent = new Intent();
                intent.setClass(Settings.this, AdvertisementActivity.class);
                intent.putExtra("IsFromSetting", true);
                startActivity(intent);
                return false;
            }

        });
    }

    /**
     * Sets up the pen detail item. The summary reads "name - address" and switches to the unpaired
     * text only when both values are empty. The dialog, by contrast, treats the pen as unpaired
     * when either value is empty, and only in the paired case adds the Forget button.
     */
    private void initPenDetailPref(final PreferenceManager pm) {
        final Preference detailPref = pm.findPreference(getString(R.string.settings_bt_pen_detail_key));

        final String DeviceName = Settings.getDeviceName();
        final String DeviceAddress = Settings.getDeviceAddress();

        if (DeviceName.isEmpty() && DeviceAddress.isEmpty()){
            String unpairedString = getString(R.string.unpaired);
            detailPref.setSummary(unpairedString);
        } else {
            detailPref.setSummary(Settings.getDeviceName() + " - " + Settings.getDeviceAddress());
        }

        // The change listener rebuilds the same summary from the stored name and address and
        // ignores newValue.
        detailPref
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        final String DeviceName = Settings.getDeviceName();
                        final String DeviceAddress = Settings
                                .getDeviceAddress();
                        if (DeviceName.isEmpty() && DeviceAddress.isEmpty()) {
                            preference.setSummary(getString(R.string.unpaired));
                        } else {
                            preference.setSummary(Settings.getDeviceName()
                                    + " - " + Settings.getDeviceAddress());
                        }
                        return true;
                    }
                });

        detailPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        String unpairedStr = getString(R.string.unpaired);
                        boolean isPairedFlag = true;
                        TextView msg = new TextView(Settings.this);
                        final String DeviceName = Settings.getDeviceName();
                        final String DeviceAddress = Settings
                                .getDeviceAddress();
                        String detailStr = DeviceName + "\n" + DeviceAddress;
                        if (DeviceAddress.isEmpty() || DeviceName.isEmpty()) {
                            msg.setText(unpairedStr);
                            isPairedFlag = false;
                        } else {
                            msg.setText(detailStr);
                        }
                        msg.setGravity(Gravity.CENTER);
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                Settings.this);
                        alert.setTitle(getString(R.string.settings_bt_pen_detail));
                        alert.setIcon(R.drawable.app_icon);
                        alert.setView(msg);
                        alert.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        if (isPairedFlag) {
                            alert.setNegativeButton(R.string.forget,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            // The forget button clears the stored name and
                                            // address and refreshes the summary.
                                            Settings.setDeviceName("");
                                            Settings.setDeviceAddress("");
                                            // The values are read back instead of being assumed
                                            // empty. Without a manager the setters do nothing, but
                                            // the getters then return empty strings, so the
                                            // summary still turns to unpaired.
                                            final String DeviceName1 = Settings
                                                    .getDeviceName();
                                            final String DeviceAddress1 = Settings
                                                    .getDeviceAddress();
                                            if (DeviceName1.isEmpty()
                                                    && DeviceAddress1.isEmpty()) {
                                                detailPref
                                                        .setSummary(getString(R.string.unpaired));
                                            } else {
                                                String summary = Settings
                                                        .getDeviceName()
                                                        + " - "
                                                        + Settings
                                                        .getDeviceAddress();
                                                detailPref.setSummary(summary);

                                            }
                                            dialog.dismiss();
                                        }
                                    });
                        }
                        alert.show();
                        return false;
                    }

                });
    }

    /**
     * Sets up the scan image quality list; a missing preference ends setup early. The summary
     * indexes settings_image_quality_list with mScanImageQuality, which setScanImageQuality keeps
     * at quality % 2.
     */
    private void initScanImageQualityPref(PreferenceManager pm) {
        final ListPreference scanImageQuality = (ListPreference) pm.findPreference(getString(R.string.settings_scan_image_quality_key));
        log("ScanImageQualityPref = " + scanImageQuality);
        if (null == scanImageQuality)
            return;

        scanImageQuality.setSummary(getResources().getStringArray(R.array.settings_image_quality_list)[mScanImageQuality]);

        scanImageQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                int selected = Integer.valueOf((String) value);
                log("selected dpi = " + selected);
                // Only a different index is stored. Picking the current entry again changes
                // nothing here, yet the method still returns true so the list keeps its value.
                if (mScanImageQuality != selected) {
                    setScanImageQuality(selected);
                    scanImageQuality.setSummary(getResources().getStringArray(R.array.settings_image_quality_list)[mScanImageQuality]);
                }
                return true;
            }
        });

        // The item is removed from the pen category when no pen name is stored or the stored name
        // contains a fixed model substring. It therefore remains visible only for other named
        // pens.
        final String deviceName = Settings.getDeviceName();
        if (deviceName.isEmpty() || deviceName.contains("WorldPenScan")) {
            PreferenceCategory device = (PreferenceCategory) pm.findPreference(getString(R.string.general_bt_pen_settings_key));
            device.removePreference(scanImageQuality);
        }
    }

    private void initTranslationDictionaryPref(PreferenceManager pm) {
        final ListPreference translationDictionary = (ListPreference) pm.findPreference(getString(R.string.settings_translation_online_key));
        log("mTranslationDictionary = " + mTranslationDictionary);
        // With -1 no entry is selected and no summary is set, because -1 cannot index the array.
        // Baidu is stored as 6 and is the list's second entry.
        if (mTranslationDictionary != -1) {
            int index = mTranslationDictionary == 6 ? 1 : mTranslationDictionary;
            translationDictionary.setSummary(getResources().getStringArray(R.array.settings_translation_dictionary_list)[index]);
            translationDictionary.setValueIndex(index);
        }

        // In the CN region the list is still shown but disabled, so the stored engine cannot be
        // changed from this screen there.
        if(Utility.convertIDToCode().equals("CN")){
            translationDictionary.setEnabled(false);
        }

        translationDictionary.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The chosen entry value is both stored and used as the summary index, so entry
                // values must equal their indexes. The 6-to-1 mapping above applies only when the
                // screen is built.
                int selected = Integer.valueOf((String) value);
                log("selected dictionary = " + selected);
                setTranslationDictionary(selected);
                translationDictionary.setSummary(getResources().getStringArray(R.array.settings_translation_dictionary_list)[selected]);
                return true;
            }
        });
    }

    /**
     * Opens the questionnaire URL from a string resource in any app that handles ACTION_VIEW. Any
     * exception, including ActivityNotFoundException, is only printed.
     */
    public void openBrowserToURL() {
        try {
            String url = getString(R.string.Com_setting_Questionnaire_url);
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentBrowser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the app and device info by e-mail. Without attachImage the log
     * collector is tried first and the e-mail is only used if that fails.
     *
     * @param cx
     * @param cr
     * @param attachImage
     */
    public static void sendAppInfo(Context cx,ContentResolver cr,boolean attachImage) {
        // The report text is built first, from the cached option values and the current device
        // state.
        String info = getAppInfo(cx,cr);
        // This is the image for the attach path. It is added only if the file exists under TMP_DIR
        // when the intent is built.
        File image2 = new File(Const.TMP_DIR + "WorldPenScan.bmp");


        // Logs are collected on every call, including the image path, which never calls
        // sendLogFile.
        LogCollector logCollector = new LogCollector(cx);
        logCollector.collect();

        PackageInfo pInfo = null;
        ApplicationInfo aInfo = null;
        try {
            pInfo = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0);
            aInfo = cx.getPackageManager().getApplicationInfo(cx.getPackageName(), 0);
        } catch (NameNotFoundException ine) {
            ine.printStackTrace();
        }
        // The subject is the app label, then versionName.buildDate.versionCode, then the current
        // time.
        String versionCode =Integer.toString(pInfo.versionCode);
        versionCode = pInfo.versionName + "." + Utility.getBuildDate() + "." + versionCode;
        String appName = (String) cx.getPackageManager().getApplicationLabel(aInfo);

        // In android.text.format.DateFormat, hh gives the hour on a 12-hour clock.
        String date = (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(System.currentTimeMillis()));

        String subjectStr = appName + " " + versionCode + " " + date;

        String surfix = cx.getString(R.string.settings_help_contact_us_email);

        // The log file name comes from the formatted time with spaces turned into underscores and
        // colons and hyphens removed, so yyyy-MM-dd hh:mm:ss becomes yyyyMMdd_hhmmss. The file is
        // a .txt at the root of external storage.
        String logfilename = date.replace(" ","_").replace(":","").replace("-", "");
        String fullpathfilename = Environment.getExternalStorageDirectory().toString()+File.separator+logfilename+".txt";

        boolean IsFileAttachExist =false;
        // Only the path without the image asks the log collector to send. Its boolean result
        // decides whether the plain e-mail fallback below still runs.
        if (!attachImage) IsFileAttachExist = logCollector.sendLogFile(surfix,subjectStr,info,"Preface\nPreface line 2",fullpathfilename);

        if (!IsFileAttachExist){
            try {
                Intent out = new Intent(Intent.ACTION_SEND);
                out.putExtra(Intent.EXTRA_EMAIL, new String[]{surfix});
                out.putExtra(Intent.EXTRA_SUBJECT, subjectStr);

                out.putExtra(Intent.EXTRA_TEXT, info);
                out.setType("image/*");

                if(image2.exists()&&attachImage){

                    // FileProvider converts the file into a content URI under the given authority.
                    // It throws IllegalArgumentException when that authority or path is not
                    // configured for the provider, and that exception is not caught here.
                    Uri selectedImage2 = FileProvider.getUriForFile(cx, "com.zenvetia.provider.worldpenscan", image2);
                    log("uri = " + selectedImage2);

                    out.putExtra(Intent.EXTRA_STREAM, selectedImage2);
                }
                // The chooser is started only when something resolves it; otherwise the method
                // ends without any message.
                Intent intent = Intent.createChooser(out, "");
                if (intent.resolveActivity(cx.getPackageManager()) != null) {
                    cx.startActivity(intent);
                }
            } catch (ActivityNotFoundException ignored) {
                ignored.printStackTrace();
                Toast.makeText(cx, R.string.Com_Not_Support, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the report line by line. cx must be an Activity, because the screen metrics come from
     * its window manager. mHandedness, mBookmarkSort and mScanImageQuality must be valid indexes
     * into their string arrays.
     */
    public static String getAppInfo(Context cx,ContentResolver cr){
        // Build.VERSION.SDK is the API level as a string.
        String os = Build.VERSION.SDK ;
        String model = Build.MODEL;
        String OsRelease = Build.VERSION.RELEASE;
        String devMan =  Build.MANUFACTURER;

        String info = cx.getString(R.string.settings_help_contact_us_summary);
        info = info + "HandednessSetting = " + cx.getResources().getStringArray(
                R.array.settings_handedness_list)[mHandedness]+"\n";
        info = info + "BookmarkSortSetting = " + cx.getResources().getStringArray(
                R.array.settings_sort_list)[mBookmarkSort]+"\n";
        info = info + "OCR HKSCS = " + (mRecogHK == 1) + "\n";
        info = info + "Device Supports BLE? \n";
        info = info + "ScanImage Quality = " + cx.getResources().getStringArray(R.array.settings_image_quality_list)[mScanImageQuality] + "\n";
        info = info + "CPenExist = " + getCPENExist() + "\n";
        info = info + "paired Device Name = " + getDeviceName() + "\n";
        info = info + "paired Device Address = " + getDeviceAddress() + "\n";
        String cpen_firmware = "C-Pen Firmware: ";
        // When the stored firmware is non-empty, it is appended after its label; otherwise the
        // label itself is replaced by the firmware value.
        if (getDeviceName()!=null) {
            String firmware = Settings.getCPENFirmware();
            if (firmware != null && firmware.length() != 0)
                cpen_firmware = cpen_firmware + firmware;
            else
                cpen_firmware = firmware;
        }

        info = info + cpen_firmware + "\n";

        info = info + "Kernel = " + Const.OCR_Kernel + "\n";
        info = info + "\n";
        info = info + "SD Card Free Space = " + Utility.getSDCardAvailSize() + " MB\n";
        info = info + "Device Free Space = "+ Utility.getDeviceSpaceAvailSize()+" MB\n";
        info = info + "OS vserion: " + os +"\n";
        info = info + "OS Release: "+OsRelease+"\n";
        info = info + "model: "+model + "\n";
        info = info + "manufacturer: "+devMan + "\n";

        // Goes through every network from getAllNetworkInfo and records whether any WIFI or MOBILE
        // entry is connected, comparing type names without regard to case.
        final ConnectivityManager conMan = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info1 = conMan.getAllNetworkInfo();
        boolean isWIFIOn = false;
        boolean isMobilenetOn = false;
        for (int i =0; i<info1.length; i++) {
            if(info1[i].getTypeName().equalsIgnoreCase("WIFI")){
                if(info1[i].isConnected())
                    isWIFIOn = true;
            }
            if(info1[i].getTypeName().equalsIgnoreCase("MOBILE")){
                if(info1[i].isConnected())
                    isMobilenetOn = true;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) cx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        Display display = ((Activity) cx).getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Diagonal size in inches: each side in pixels divided by its density gives inches, and
        // the two are combined by Pythagoras. At 1080 by 1920 pixels and 400 dpi the sides are 2.7
        // and 4.8 inches, so sqrt(7.29 + 23.04) is about 5.51.
        double x = Math.pow(metrics.widthPixels/metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels/metrics.ydpi, 2);
        double screenInches = Math.sqrt(x+y);// 屏幕尺寸


        info = info +"screenInches: "+screenInches+"\n";
        info = info +"screenWidth: "+screenWidth+"\n";
        info = info +"screenHeight: "+screenHeight+"\n";
        info = info +"xdpi: "+xdpi+"\n";
        info = info +"ydpi: "+ydpi+"\n";
        info = info +"isAlwaysFinishActivitiesOptionEnabled: "+isAlwaysFinishActivitiesOptionEnabled(cr)+"\n";
        info = info +"Internet 3G: "+isMobilenetOn+"\n";// 3G?
        info = info +"Internet wifi: "+isWIFIOn+"\n";// wifi?
        // The returned array is read at index 0 for the OCR language and index 1 for the
        // translation language.
        String[] scanner = SearchEngineManager.getInstance(cx, null).getCurrentLang();
        info = info +"OrcLang: "+scanner[0]+"\n";
        info = info +"TransLang: "+scanner[1]+"\n";

        info = info + ("Bluetooth Status: \n");

        ArrayList<String> mPairedDevices = new ArrayList<String>();

        for (int i = 0; i < mPairedDevices.size(); i++) {
            info = info + "Paired Bt Device " + i + " : " + mPairedDevices.get(i) + "\n";
        }
        return info;
    }

    /**
     * Reports the developer option that destroys activities once they leave the screen. From API
     * 17 on the method returns false without reading the setting; below that, a stored 1 means it
     * is on.
     */
    @SuppressWarnings("deprecation")
    private static boolean isAlwaysFinishActivitiesOptionEnabled(ContentResolver cr) {
        if (Build.VERSION.SDK_INT >= 17) {
            return false;
        } else {
            return android.provider.Settings.System.getInt(cr,
                    android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
        }
    }


    /**
     * Builds the restore picker. The file names in BACKUP_DIR are sorted in reverse string order,
     * so names that begin with a sortable date show the newest first. list() returns null for a
     * missing or unreadable folder, and that case gets the same "no file" message as an empty one.
     */
    public void onShowDialogClick() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.drawable.app_icon);
        alert.setTitle(R.string.select_file);
        File backupFolder = new File(Const.BACKUP_DIR);
        final String[] files = backupFolder.list();

        if (files != null) {
            Arrays.sort(files, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareTo(o1);
                }
            });
        }

        if (files == null || files.length == 0) {
            alert.setMessage(R.string.no_file);
            alert.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });

            alert.show();
            return;
        }
        // If the bookmark table is empty, picking a file starts the restore at once. If bookmarks
        // exist, a Yes/No dialog must confirm before the restore starts.
        alert.setItems(files, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int pos) {
                DBHelper mDBHelper = new DBHelper(Settings.this);
                ArrayList<DictWordField> bookmarks = mDBHelper.getAllBookmarks(0,true);
                if (bookmarks.size() == 0) {
                    log("files=" + files[pos]);
                    BackupRestoreTask task = new BackupRestoreTask(Settings.this,
                            BackupRestoreTask.RESTORE);
                    task.execute(Const.BACKUP_DIR + files[pos]);
                    // Backup is enabled again because the restored file may bring bookmarks back.
                    // This happens when the task starts, not when it finishes.
                    getPreferenceManager()
                            .findPreference(
                                    getString(R.string.settings_bookmark_backup_key))
                            .setEnabled(true);
                    mDBHelper.close();
                    return;
                }
                // pos and files are final, so the nested Yes listener can still read them when the
                // user answers.
                AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                alert.setIcon(R.drawable.app_icon);
                alert.setMessage(R.string.settings_bookmark_restore_message);
                alert.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int whichButton) {
                                log("pos=" + pos);
                                log("files=" + files[pos]);
                                BackupRestoreTask task = new BackupRestoreTask(
                                        Settings.this,
                                        BackupRestoreTask.RESTORE);
                                task.execute(Const.BACKUP_DIR + files[pos]);
                                getPreferenceManager()
                                        .findPreference(
                                                getString(R.string.settings_bookmark_backup_key))
                                        .setEnabled(true);
                            }
                        });
                alert.setNegativeButton(R.string.no, null);
                alert.show();
                // The file list closes now while the confirmation stays open. The helper was
                // needed only for the count and is closed on both branches.
                dialog.dismiss();
                mDBHelper.close();
            }
        });
        alert.show();
    }

    /**
     * Returns true only when Utility.convertIDToCode() returns CN, and every call also writes a
     * debug log line.
     */
    private static boolean isSimplifiedEnv(){
        log("isSimplifiedEnv");
        if (Utility.convertIDToCode().equals("CN")) {
            return true;
        }

        return false;
    }

    /**
     * Loads the cached options from the manager, creating the manager first if needed. Run it
     * before reading the static fields directly.
     */
    public static void initConfig(Context context) {
        log("initConfig");
        if (mSharedPref == null)
            createInstance(context);

        mHandedness = mSharedPref.getHandedness();
        mAutoStore = mSharedPref.getAutoStore();
        Log.d("20161208devLog", "initConfig(): mAutoStore: " + mAutoStore);

        Locale locale = Locale.getDefault();
        log("sysLocal is  : " + locale);
        log("sysLanguage = " + locale.getLanguage());
        log("sysCountry = " + locale.getCountry());
        log("sysVariants = " + locale.getVariant());
        log("sysLocal.toString = " + locale.toString());
        String lang = context.getResources().getConfiguration().locale
                .getCountry();
        log("resCountry = " + lang);
        int recogHK_default = 0;
        if (lang.equalsIgnoreCase("zh_HK") || lang.equalsIgnoreCase("HK")) {
            recogHK_default = 1;
        }

        mRecogHK = mSharedPref.getRecogHK();
        mRecogHKVoice = mSharedPref.getRecogHKVoice();
        mAutoSpeak = mSharedPref.getAutoSpeak();
        mBookmarkSort = mSharedPref.getBookmarkSort();
        mBluetoothPenReady = mSharedPref.getBluethPenReady();
        mEvaluationCount = mSharedPref.getEvaluationCount();
        mScanImageQuality = mSharedPref.getScanImageQuality();
        mTranslationDictionary = mSharedPref.getTranslationEngine();
        log("in initConfig : " + mTranslationDictionary + " isSimplifiedEnv = " + isSimplifiedEnv() );
        // Uses the same -1 rule as convertToNewSharePref, but only in the cache. The manager keeps
        // -1 until setTranslationDictionary writes a value.
        if (mTranslationDictionary == -1) {
            if (isSimplifiedEnv()) {
                mTranslationDictionary = 1; //使用百度官網
            } else {
                mTranslationDictionary = 0;
            }
        }

        mScanInputLangSet = mSharedPref.getScanInputRecogLanguage();
        mStarDictFilePath = mSharedPref.getStarDictFilePath();
        mStarDictFileName = mSharedPref.getStarDictFileName();
    }

    /**
     * Converts the old handedness numbering in the default SharedPreferences: 0 becomes 1, 1
     * becomes 0, and 2 returns without writing. A missing key (-1) or any other value becomes 0.
     * The new value is cached and then saveConfig2 writes every option, so the other keys receive
     * whatever the static fields hold at that moment.
     */
    public static void convertOldSettings(Context context){
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        int valueNew = 0;
        int oldValue = sp.getInt("Handedness", -1);
        if(oldValue == 0){
            valueNew = 1;
        }
        else if(oldValue == 1){
            valueNew = 0;
        }
        else if(oldValue == 2)
            return;

        log("******** oldValue = " + oldValue + " valueNew = "+valueNew);
        Settings.mHandedness = valueNew;
        saveConfig2(context, sp);
    }

    /**
     * Makes the same writes as saveConfig, but into the given SharedPreferences. commit runs on a
     * new thread so the caller does not wait for the disk. The Editor is final so that thread can
     * use it, and the put calls change nothing stored until that commit runs.
     */
    private static void saveConfig2(final Context context, SharedPreferences sp) {
        log("saveConfig");
        final Editor pref = sp.edit();
        pref.putInt(SETTINGS_CONFS_HANDEDNESS_KEY, mHandedness);
        pref.putInt(SETTINGS_CONFS_AUTO_STORE_KEY, mAutoStore);
        pref.putInt(SETTINGS_CONFS_RECOG_HK_KEY, mRecogHK);
        pref.putInt(SETTINGS_CONFS_RECOG_HK_VOICE_KEY, mRecogHKVoice);
        pref.putInt(SETTINGS_CONFS_AUTO_SPEAK_KEY, mAutoSpeak);
        pref.putInt(SETTINGS_CONFS_BOOKMARK_SORT_KEY, mBookmarkSort);
        pref.putBoolean(SETTINGS_CONFS_BLUETOOTH_PEN_KEY, mBluetoothPenReady);
        pref.putInt(SETTINGS_CONFS_EVALUATION_COUNT_KEY, mEvaluationCount);
        pref.putInt(SETTINGS_CONFS_SCAN_IMAGE_QUALITY, mScanImageQuality);
        pref.putInt(SETTINGS_CONFS_TRANSLATION_DICTIONARY, mTranslationDictionary);
        pref.putInt(SETTINGS_CONFS_SCANINPUT_LANG_SET, mScanInputLangSet2);

        pref.putString(SETTINGS_CONFS_STARDICT_FILE_PATH, mStarDictFilePath);
        pref.putString(SETTINGS_CONFS_STARDICT_FILE_NAME, mStarDictFileName);

        new Thread(new Runnable() {
            @Override
            public void run() {
                pref.commit();
            }
        }).start();
    }

    /**
     * Writes every cached option to the default SharedPreferences under the legacy keys, and each
     * call starts its own commit thread.
     */
    private static void saveConfig(final Context context) {
        log("saveConfig");
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        final Editor pref = sp.edit();
        pref.putInt(SETTINGS_CONFS_HANDEDNESS_KEY, mHandedness);
        pref.putInt(SETTINGS_CONFS_AUTO_STORE_KEY, mAutoStore);
        pref.putInt(SETTINGS_CONFS_RECOG_HK_KEY, mRecogHK);
        pref.putInt(SETTINGS_CONFS_RECOG_HK_VOICE_KEY, mRecogHKVoice);
        pref.putInt(SETTINGS_CONFS_AUTO_SPEAK_KEY, mAutoSpeak);
        pref.putInt(SETTINGS_CONFS_BOOKMARK_SORT_KEY, mBookmarkSort);
        pref.putBoolean(SETTINGS_CONFS_BLUETOOTH_PEN_KEY, mBluetoothPenReady);
        pref.putInt(SETTINGS_CONFS_EVALUATION_COUNT_KEY, mEvaluationCount);
        pref.putInt(SETTINGS_CONFS_SCAN_IMAGE_QUALITY, mScanImageQuality);
        pref.putInt(SETTINGS_CONFS_TRANSLATION_DICTIONARY, mTranslationDictionary);
        pref.putInt(SETTINGS_CONFS_SCANINPUT_LANG_SET, mScanInputLangSet2);

        pref.putString(SETTINGS_CONFS_STARDICT_FILE_PATH, mStarDictFilePath);
        pref.putString(SETTINGS_CONFS_STARDICT_FILE_NAME, mStarDictFileName);

        new Thread(new Runnable() {
            @Override
            public void run() {
                pref.commit();
            }
        }).start();
    }

    /**
     * Binds the shared manager. From then on, getters read through it and setters persist to it.
     */
    public static void createInstance(Context context) {
        mSharedPref = PreferenceWPSManager.getInstance(context);
    }

    /**
     * Read-through getter: with a manager the cache is refreshed from it and returned, and without
     * one the last cached value is returned. Most of the getters below follow the same pattern.
     */
    public static int getEvaluationCount() {
        if (mSharedPref != null) {
            mEvaluationCount = mSharedPref.getEvaluationCount();
        }
        return mEvaluationCount;
    }

    /**
     * Write-through setter: the cache always changes, and the manager changes only when it exists.
     * The setters below follow the same pattern.
     */
    public static void setEvaluationCount(int count) {
        mEvaluationCount = count;
        if (mSharedPref != null) {
            mSharedPref.setEvaluationCount(count);
        }
    }

    public static boolean getBluetoothPenReady() {
        if (mSharedPref != null) {
            mBluetoothPenReady = mSharedPref.getBluethPenReady();
        }
        return mBluetoothPenReady;
    }

    public static void setBluetoothPenReady(boolean ready) {
        mBluetoothPenReady = ready;
        if (mSharedPref != null) {
            mSharedPref.setBluethPenReady(ready);
        }
    }

    public static int getAutoStorePref() {
        if (mSharedPref != null) {

            mAutoStore = mSharedPref.getAutoStore();
        }
        return mAutoStore;
    }

    /**
     * The handedness list listener calls this before its summary reads mHandedness.
     */
    public static void setHandednessPref(final int handedness) {
        mHandedness = handedness;
        if (mSharedPref != null) {
            mSharedPref.setHandedness(handedness);
        }
    }

    public static int getHandednessPref() {
        if (mSharedPref != null) {
            mHandedness = mSharedPref.getHandedness();
        }
        return mHandedness;
    }

    public static int getRecogHKPref() {
        if (mSharedPref != null) {

            mRecogHK = mSharedPref.getRecogHK();
        }
        return mRecogHK;
    }

    public static int getRecogHKVoicePref() {
        if (mSharedPref != null) {
            mRecogHKVoice = mSharedPref.getRecogHKVoice();
        }
        return mRecogHKVoice;
    }

    public static void setRecogHKPref(final int recogHK) {
        mRecogHK = recogHK;
        if (mSharedPref != null) {
            mSharedPref.setRecogHK(recogHK);
        }
    }

    public static void setRecogHKVoicePref(final int recogHKVoice) {
        mRecogHKVoice = recogHKVoice;
        if (mSharedPref != null) {
            mSharedPref.setRecogHKVoice(recogHKVoice);
        }
    }

    public static int getAutoSpeakref() {
        if (mSharedPref != null) {
            mAutoSpeak = mSharedPref.getAutoSpeak();
        }
        return mAutoSpeak;
    }

    public static void setBookmarkSortPref(final int sort) {
        mBookmarkSort = sort;
        if (mSharedPref != null) {
            mSharedPref.setBookmarkSort(sort);
        }
    }

    public static int getBookmarkSortPref() {
        if (mSharedPref != null) {
            mBookmarkSort = mSharedPref.getBookmarkSort();
        }

        return mBookmarkSort;
    }

    /**
     * Backs up or restores the bookmark database on a background thread. type selects BACKUP or
     * RESTORE, the file path arrives as the first argument to execute, and done carries the result
     * from doInBackground to onPostExecute, where AsyncTask makes it visible on the main thread.
     * As an inner class, each task holds its Settings instance while it runs.
     */
    public class BackupRestoreTask extends AsyncTask<String, Integer, String> {

        public static final int BACKUP = 0;
        public static final int RESTORE = 1;
        /**
         * Holds BACKUP or RESTORE. Any other value makes doInBackground only delete the temporary
         * copy, and onPostExecute then reports a restore failure because done stays false.
         */
        int type;
        boolean done;

        Context mContext;

        ProgressDialog pd;
        PowerManager.WakeLock wl;

        public BackupRestoreTask(Context context, int type) {
            this.type = type;
            mContext = context;
        }

        /**
         * Runs on the main thread before the work. It takes a partial wake lock so the CPU keeps
         * running with the screen off, and shows a non-cancelable horizontal progress dialog whose
         * message depends on type.
         */
        protected void onPreExecute() {
            PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    ":WPSX_BackupRestore");
            wl.acquire();

            pd = new ProgressDialog(mContext);
            pd.setIcon(R.drawable.app_icon);
            if (this.type == BACKUP)
                pd.setMessage(mContext.getResources().getString(R.string.settings_bookmark_doingbackup));
            else if (this.type == RESTORE)
                pd.setMessage(mContext.getResources().getString(R.string.settings_bookmark_doingrestore));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIcon(R.drawable.app_icon);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);

            pd.show();
        }

        /**
         * Public wrapper so code outside the task can report progress. publishProgress passes the
         * percent to onProgressUpdate on the main thread, and the dialog's default maximum is 100.
         */
        public void progressUpdate(int percent) {
            publishProgress(percent);
        }

        protected void onProgressUpdate(Integer... progress) {
            pd.setProgress(progress[0]);
        }

        /**
         * Releases the wake lock taken in onPreExecute, then shows a result dialog chosen by type
         * and done before dismissing the progress dialog.
         */
        protected void onPostExecute(String result) {
            wl.release();
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setIcon(R.drawable.app_icon);
            if (this.type == BACKUP)
                alert.setMessage(done ? R.string.settings_bookmark_backup_complete : R.string.settings_bookmark_backup_fail);
            else
                alert.setMessage(done ? R.string.settings_bookmark_restore_complete : R.string.settings_bookmark_restore_fail);
            alert.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
            pd.dismiss();
        }

        @Override
        protected String doInBackground(String... file) {
            // same archive as NewSettings' backup, so either screen restores the other's files
            if (this.type == BACKUP) {
                // && stops at the first failure. If copying the database to the temporary file
                // fails, no archive is written and done is false.
                done = DBHelper.copyDBTo(mContext, Const.ROOT_DIR + "world_pen_scan.sqlite")
                        && Utility.backup(new File(file[0]), null);
            } else if (this.type == RESTORE) {
                // a backup that can't be read whole leaves the live database untouched
                done = Utility.restore(new File(file[0]), null)
                        && DBHelper.restoreDBFrom(mContext, Const.ROOT_DIR + "world_pen_scan.sqlite");
            }
            // The temporary copy under ROOT_DIR is deleted whether the work succeeded or failed.
            // File.delete simply returns false when the file is absent.
            new File(Const.ROOT_DIR + "world_pen_scan.sqlite").delete();
            return null;
        }
    }

    /**
     * The pen name and address exist only in the manager. Without it the setters do nothing and
     * the getters return an empty string, which the pen summary reads as unpaired.
     */
    public static void setDeviceName(String DeviceName) {
        if (mSharedPref != null) {
            mSharedPref.setDeviceName(DeviceName);
        }
    }

    public static String getDeviceName() {
        if (mSharedPref != null) {
            return mSharedPref.getDeviceName();
        }
        return "";
    }

    public static void setDeviceAddress(String DeviceAddress) {
        if (mSharedPref != null) {
            mSharedPref.setDeviceAddress(DeviceAddress);
        }
    }

    public static String getDeviceAddress() {
        if (mSharedPref != null) {
            return mSharedPref.getDeviceAddress();
        }
        return "";
    }

    /**
     * Without a manager, these getters fall back to an empty firmware string, a CPEN-exist value
     * of 0, and visible tips and IME activation.
     */
    public static String getCPENFirmware() {
        if (mSharedPref != null) {
            return mSharedPref.getCPENFirmware();
        }
        return "";
    }

    public static int getCPENExist() {
        if (mSharedPref != null) {
            return mSharedPref.getCPENExist();
        }
        return 0;
    }

    public static boolean getTipsVisibility() {
        if (mSharedPref != null) {
            return mSharedPref.getShowTips();
        }
        return true;
    }

    public static void setTipsVisibility(boolean visible) {
        if (mSharedPref != null) {
            mSharedPref.setShowTips(visible);
        }
    }

    public static boolean getIMEActivateVisibility() {
        if (mSharedPref != null) {
            return mSharedPref.getIMEActivateVisibility();
        }
        return true;
    }

    public static void setIMEActivateVisibility(boolean visible) {
        if (mSharedPref != null) {
            mSharedPref.setIMEActivateVisibility(visible);
        }
    }

    public static int getScanImageQuality() {
        if (mSharedPref != null) {
            mScanImageQuality = mSharedPref.getScanImageQuality();
        }
        return mScanImageQuality;
    }

    /**
     * Stores quality modulo 2, so 2 becomes 0 and 3 becomes 1. The result is what both the cache
     * and the manager receive and what the summary indexes. A negative input stays negative, since
     * -1 % 2 is -1.
     */
    public static void setScanImageQuality(int quality) {
        mScanImageQuality = quality % 2;
        if (mSharedPref != null) {
            mSharedPref.setScanImageQuality(mScanImageQuality);
        }
    }

    /** The encyclopedia of the web-search button: SEARCH_ENGINE_WIKI or SEARCH_ENGINE_NE. */
    public static int getSearchDictionary() {
        if (mSharedPref != null) {
            return mSharedPref.getSearchDictionary();
        }
        return SEARCH_ENGINE_WIKI;
    }

    /** 0 until the old scan-input screen has set its first language; kept by saveConfig. */
    public static int getScanInputLang() {
        return mScanInputLangSet2;
    }

    /**
     * Changes only the cache. The value reaches storage at the next saveConfig or saveConfig2.
     */
    public static void setScanInputLang(final int value) {
        mScanInputLangSet2 = value;
    }

    public static int getTranslationDictionary() {
        if (mSharedPref != null) {
            mTranslationDictionary = mSharedPref.getTranslationEngine();
        }
        return mTranslationDictionary;
    }

    /**
     * Stores the raw entry value from the list, without the 6-to-1 mapping that is used only for
     * display.
     */
    public static void setTranslationDictionary(final int dictionary) {
        mTranslationDictionary = dictionary;
        if (mSharedPref != null) {
            mSharedPref.setTranslationEngine(dictionary);
        }
    }

    /**
     * Returns 0 when the path reached the manager and -1 when only the cache changed. The matching
     * getter returns null without a manager, not the cached path.
     */
    public static int setStarDictFilePath(String directory) {
        mStarDictFilePath = directory;
        if (mSharedPref != null) {
            mSharedPref.setStarDictFilePath(directory);
            return 0;
        }
        return -1;
    }

    public static String getStarDictFilePath() {
        if (mSharedPref != null) {
            mStarDictFilePath = mSharedPref.getStarDictFilePath();
            return mStarDictFilePath;
        }
        return null;
    }

    public static int setStarDictFileName(String fullname) {
        mStarDictFileName = fullname;
        if (mSharedPref != null) {
            mSharedPref.setStarDictFileName(fullname);
            return 0;
        }
        return -1;
    }

    public static String getStarDictFileName() {
        if (mSharedPref != null) {
            mStarDictFileName = mSharedPref.getStarDictFileName();
            return mStarDictFileName;
        }
        return null;
    }

    /**
     * Same contract as the StarDict path and name methods: 0 when the value was persisted, -1 when
     * it was only cached, and null from the getters without a manager.
     */
    public static int setLingoesDictFilePath(String directory) {
        mLingoesDictFilePath = directory;
        if (mSharedPref != null) {
            mSharedPref.setLingoesDictFilePath(directory);
            return 0;
        }
        return -1;
    }

    public static String getLingoesDictFilePath() {
        if (mSharedPref != null) {
            mLingoesDictFilePath = mSharedPref.getLingoesDictFilePath();
            return mLingoesDictFilePath;
        }
        return null;
    }

    public static int setLingoesDictFileName(String fullname) {
        mLingoesDictFileName = fullname;
        if (mSharedPref != null) {
            mSharedPref.setLingoesDictFileName(fullname);
            return 0;
        }
        return -1;
    }

    public static String getLingoesDictFileName() {
        if (mSharedPref != null) {
            mLingoesDictFileName = mSharedPref.getLingoesDictFileName();
            return mLingoesDictFileName;
        }
        return null;
    }

}
