/*
 * Runs the app's settings screen: it shows the stored preferences, lets the user change them, and
 * starts helper screens, bookmark backup and restore, and feedback mail. onCreate binds the views
 * in init, attaches the row listeners in initClick, then installs a custom action bar. Every
 * onResume reads each value again from PreferenceWPSManager, turns unset values (-1) into
 * defaults, and writes them into the subtitle texts and check boxes. Each choice dialog stores the
 * picked value at once and updates its subtitle. Image quality changes go to BluetoothMain, which
 * then drops and auto-reconnects the pen. BackupRestoreTask copies the bookmark database on a
 * worker thread, and sendAppInfo sends a diagnostics report built by getAppInfo.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.ppbasicsupport.NetworkUtil;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.ppbasicsupport.PrivacyPolicyActivity;
import com.zenvetia.recognize.RecognizeTransfer;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
import com.zenvetia.worldpenscan.ime.freewriter.ActivateActivity;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.AdvertisementActivity;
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

/**
 * Activity behind the settings layout; one instance holds the cached preference values, the open
 * choice dialogs and the shared BluetoothMain and RecognizeTransfer objects used by several
 * handlers.
 */
public class NewSettings extends Activity {

    /**
     * Log tag used by log() and by the catch blocks that dismiss an old dialog.
     */
    private static final String   TAG             = "WorldpenscanX_Settings";
    /**
     * Gates log(); since it is a compile-time true, every log() call writes to logcat.
     */
    private static final boolean  DEBUG           = true;

    /**
     * Mode handed to the RecognizeTransfer constructor, 0 or 6; it is set only in init, so a
     * translation engine picked later in this screen does not change it until the activity is
     * created again.
     */
    private int mEngineMode;
    /**
     * Index into settings_search_dictionary_list, refreshed in onResume; it must be 0 or 1 because
     * the list lookup uses it directly.
     */
    private int mEncyclopedia;

    /**
     * Key read from the default SharedPreferences in init; this is a different store from the
     * translation engine kept by PreferenceWPSManager.
     */
    private static final String SETTINGS_CONFS_TRANSLATION_DICTIONARY = "TranslationDictionary";
    private static final int    ONLINE_TRANSLATION_GOOGLE             = 0;
    private static final int    ONLINE_TRANSLATION_BAIDU              = 1;

    public static final int     SEARCH_ENGINE_WIKI                    = 0;
    public static final int     SEARCH_ENGINE_NE                      = 1;

    private final int Wikipedia = 0;
    private final int NE = 1;

    /**
     * These check boxes only mirror state: each row's click handler flips its box and writes the
     * matching 0/1 preference in the same step.
     */
    private CheckBox mAutoSpeckCB;
    private CheckBox mAutoStoreCB;
    private CheckBox mHKVoiceCB;
    private CheckBox mTranditionalChineseCB;

    /**
     * Section header for input-method activation; hidden together with mImeActivateLL when
     * Utility.isChromebook reports true.
     */
    private LinearLayout mImeActivateSectionLL;

    private LinearLayout mImeActivateLL;
    private LinearLayout mScanInfoLL;
    private LinearLayout mEncyclopediaLL;
    private LinearLayout mTranslatorLL;
    private LinearLayout mImageQualityLL;
    private LinearLayout mHandednessLL;
    private LinearLayout mAutoSpeckLL;
    private LinearLayout mAutoStoreLL;
    private LinearLayout mTranditionalChineseLL;
    private LinearLayout mBackUpLL;
    private LinearLayout mRestoreLL;
    private LinearLayout mPenBtnActionLL;
    private LinearLayout mDonwloadVoiceDataLL;
    private LinearLayout mManageStartDictLL;
    private LinearLayout mStartDictIntroductionLL;
    private LinearLayout mManageLingoesLL;
    private LinearLayout mLingoesIntroductionLL;
    private LinearLayout mHKVoiceLL;
    private LinearLayout mPrivacyPolicyLL;
    private LinearLayout mSendFeedbackLL;
    private LinearLayout mQusetionnaireLL;
    private LinearLayout mMoreAppLL;
    private LinearLayout mAboutLL;
    private LinearLayout mInstructionsLL;

    private TextView mActivateTitleTV;
    private TextView mScanInfoSubTV;
    private TextView mEncyclopediaSubTV;
    private TextView mTranslatorSubTV;
    private TextView mImageQualitySubTV;
    private TextView mHandednessSubTV;
    private TextView mAutoSpeckSubTV;
    private TextView mAutoStoreSubTV;
    private TextView mTranditionalChineseSubTV;
    private TextView mBackUpTV;
    private TextView mHKVoiceTV;
    private TextView mAboutTV;

    /**
     * Stored engine value, 0 or 6, or -1 when unset; onResume turns it into list index 0 or 1
     * before using it as an array index.
     */
    private int mTraslationEngine = -1;
    /**
     * Index into settings_image_quality_list, 0 or 1, read from PreferenceWPSManager in onResume
     * and also used by getAppInfo.
     */
    private int mScanImageQuality = -1;
    /**
     * Index 0 to 3 into settings_handedness_list; the handedness dialog offers exactly these four
     * entries.
     */
    private int mHandedness = 0;
    /**
     * 1 means checked and 0 unchecked; any other stored value leaves the check box as it was.
     */
    private int mAutoSpeak = 1;
    private int mAutoStore = 1;
    /**
     * -1 means never set; onResume then picks 1 for an HK region locale and 0 otherwise, without
     * writing that default back.
     */
    private int mTranditionalChinese;
    private int mTranditionalChineseSpeakHKVoice;

    /**
     * Paired pen name and address as cached copies of the preferences; an empty string means no
     * pen, and the "forget" action clears both.
     */
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * The pen info alert; every path that closes it (OK, forget, back) resets the field to null.
     */
    private Dialog  mScanPenInfoDialog;

    /**
     * Each choice dialog keeps its Dialog plus three layout params; all of them are built again
     * every time the dialog opens, so the fields only hold the latest instance.
     */
    private Dialog  mEncyclopediaDialog;
    private RelativeLayout.LayoutParams mEncyclopediaDialogMainParams;
    private LinearLayout.LayoutParams mEncyclopediaDialogTitleParams;
    private LinearLayout.LayoutParams mEncyclopediaDialogContentParams;

    private Dialog  mTranslationEngineDialog;
    private RelativeLayout.LayoutParams mTranslationEngineMainParams;
    private LinearLayout.LayoutParams mTranslationEngineTitleParams;
    private LinearLayout.LayoutParams mTranslationEngineContentParams;

    private Dialog  mScanImageQulityDialog;
    private RelativeLayout.LayoutParams mScanImageQualityMainParams;
    private LinearLayout.LayoutParams mScanImageQualityTitleParams;
    private LinearLayout.LayoutParams mScanImageQualityContentParams;

    private Dialog  mHandednessDialog;
    private RelativeLayout.LayoutParams mHandednessMainParams;
    private LinearLayout.LayoutParams mHandednessTitleParams;
    private LinearLayout.LayoutParams mHandednessContentParams;

    /**
     * Shared helpers from init: preferences for every read and write, the pen link for quality
     * changes and forgetting, and the recognizer for language names in the feedback report.
     */
    private PreferenceWPSManager mPreferenceWPSManager;
    private BluetoothMain mBluetoothMain;
    private RecognizeTransfer mRecognizeTransfer;
    private ActionBar mActionBar;

    private int mOldScrollY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before init, because init finds every row by id in this layout;
        // initClick then needs the fields init filled in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_settings_layout);

        init();
        initClick();

        setActionbar();

    }

    private void init() {
        // Pen connection helper obtained once here; onResume and the image quality dialog use it
        // to send handedness, the Traditional Chinese flag and quality, and to drop and
        // auto-reconnect the pen.
        mBluetoothMain = BluetoothMain.getInstance(this, getWindow(), Const.TMP_DIR, "WorldPenScan",
                Const.mIsNeedScanCpen);

        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);

        // Read with default 0, so a missing key takes the mode-0 branch of the switch below.
        final int dictionary = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                SETTINGS_CONFS_TRANSLATION_DICTIONARY, ONLINE_TRANSLATION_GOOGLE);
        // The preference holds 0 or 6 (1 from older versions), and RecognizeTransfer receives the
        // engine mode 0 or 6. Any other stored value leaves mEngineMode at its default of 0.
        switch (dictionary) {
            case ONLINE_TRANSLATION_GOOGLE:
                mEngineMode = 0;
                break;
            case ONLINE_TRANSLATION_BAIDU:
            case 6:
                mEngineMode = 6;
                break;
        }
        // Built with the chosen mode; getAppInfo uses it to turn language settings into text, and
        // onDestroy releases it.
        mRecognizeTransfer = new RecognizeTransfer(this, mEngineMode);

        mActivateTitleTV = (TextView)findViewById(R.id.activate_title_textview);
        mScanInfoLL = (LinearLayout)findViewById(R.id.scan_info_linearlayout);
        mScanInfoSubTV = (TextView)findViewById(R.id.scan_info_sub_textview);

        mEncyclopediaLL = (LinearLayout)findViewById(R.id.encyclopedia_linearlayout);
        mEncyclopediaSubTV = (TextView)findViewById(R.id.encyclopedia_sub_textview);

        mTranslatorLL = (LinearLayout)findViewById(R.id.translator_linearlayout);
        mTranslatorSubTV = (TextView)findViewById(R.id.translator_sub_textview);
        mImageQualityLL = (LinearLayout)findViewById(R.id.image_quality_linearlayout);
        mImageQualitySubTV = (TextView)findViewById(R.id.image_quality_sub_textview);
        mHandednessLL = (LinearLayout)findViewById(R.id.handedness_linearlayout);
        mHandednessSubTV = (TextView)findViewById(R.id.handedness_sub_textview);
        mAutoSpeckLL = (LinearLayout)findViewById(R.id.auto_speck_linearlayout);
        mAutoSpeckSubTV = (TextView)findViewById(R.id.auto_speck_textView);
        mAutoSpeckCB = (CheckBox)findViewById(R.id.auto_speck_checkbox);
        mAutoStoreLL = (LinearLayout)findViewById(R.id.auto_store_linearlayout);
        mAutoStoreSubTV = (TextView)findViewById(R.id.auto_store_textView);
        mAutoStoreCB = (CheckBox)findViewById(R.id.auto_store_checkbox);
        mTranditionalChineseLL = (LinearLayout)findViewById(R.id.traditional_chinese_linearlayout);
        mTranditionalChineseSubTV = (TextView)findViewById(R.id.traditional_chinese_textView);
        mTranditionalChineseCB = (CheckBox)findViewById(R.id.traditional_chinese_checkbox);
        mBackUpTV = (TextView)findViewById(R.id.textview_backup);

        mHKVoiceLL = (LinearLayout)findViewById(R.id.hk_voice_linearlayout);
        mHKVoiceTV = (TextView)findViewById(R.id.hk_voice_textView);
        mHKVoiceCB = (CheckBox)findViewById(R.id.hk_voice_checkbox);
        mBackUpLL = (LinearLayout)findViewById(R.id.back_up_linearlayout);
        mRestoreLL = (LinearLayout)findViewById(R.id.restore_linearlayout);
        mPenBtnActionLL = (LinearLayout)findViewById(R.id.button_action_linearlayout);
        mDonwloadVoiceDataLL = (LinearLayout)findViewById(R.id.download_voice_data_linearlayout);
        mManageStartDictLL = (LinearLayout)findViewById(R.id.manage_stardict_linearlayout);
        mStartDictIntroductionLL = (LinearLayout)findViewById(R.id.stardict_introduction_linearlayout);
        mManageLingoesLL = (LinearLayout)findViewById(R.id.manage_lingoes_linearlayout);
        mLingoesIntroductionLL = (LinearLayout)findViewById(R.id.lingoes_introduction_linearlayout);

        mImeActivateLL = (LinearLayout)findViewById(R.id.ime_activate_linearlayout);
        mImeActivateSectionLL = (LinearLayout)findViewById(R.id.ime_activate_section_linearlayout);

        // These rows are hidden here, and initClick also skips their listener under the same
        // check, so they can't be reached.
        if(Utility.isChromebook(this)){
            mImeActivateLL.setVisibility(View.GONE);
            mImeActivateSectionLL.setVisibility(View.GONE);
        }

        mPrivacyPolicyLL = (LinearLayout)findViewById(R.id.privacy_policy_linearlayout);
        mSendFeedbackLL = (LinearLayout)findViewById(R.id.send_feedback_linearlayout);
        mQusetionnaireLL = (LinearLayout)findViewById(R.id.qusetionnaire_linearlayout);
        mMoreAppLL = (LinearLayout)findViewById(R.id.more_app_linearlayout);
        mAboutLL = (LinearLayout)findViewById(R.id.about_linearlayout);
        mAboutTV = (TextView)findViewById(R.id.about_sub_textview);
        mInstructionsLL = (LinearLayout)findViewById(R.id.instructions_linearlayout);
    }

    /**
     * Attaches one listener per row; the choice rows open dialogs, the check box rows toggle and
     * save a flag, and the rest start other activities or tasks.
     */
    private void initClick() {
        mScanInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScanPenInfoDialog();
            }
        });

        mEncyclopediaLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEncyclopediaDialog();
            }
        });

        mTranslatorLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTranslationEngineDialog();
            }
        });

        mImageQualityLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScanImageQualityDialog();
            }
        });

        mHandednessLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHandednessDialog();
            }
        });

        mAutoSpeckLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle by XOR: a checked box gives check 1, the box becomes unchecked and 1 ^ 1
                // = 0 is stored; from unchecked, 0 ^ 1 = 1. The stored value always matches the
                // box's new state.
                final int check = mAutoSpeckCB.isChecked() ? 1 : 0;
                mAutoSpeckCB.setChecked(!(check == 1));
                mPreferenceWPSManager.setAutoSpeak(check ^ 1);
            }
        });

        mAutoStoreLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int check = mAutoStoreCB.isChecked() ? 1 : 0;
                mAutoStoreCB.setChecked(!(check == 1));
                mPreferenceWPSManager.setAutoStore(check ^ 1);
            }
        });

        mTranditionalChineseLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int check = mTranditionalChineseCB.isChecked() ? 1 : 0;
                mTranditionalChineseCB.setChecked(!(check == 1));
                // This row writes the RecogHK preference; onResume reads it back for this box, and
                // the image quality code sends the same value to the pen as bVertical.
                mPreferenceWPSManager.setRecogHK(check ^ 1);
            }
        });

        mHKVoiceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int check = mHKVoiceCB.isChecked() ? 1 : 0;
                mHKVoiceCB.setChecked(!(check == 1));
                mPreferenceWPSManager.setRecogHKVoice(check ^ 1);
            }
        });

        mBackUpLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 0 is BackupRestoreTask.BACKUP; the target path is the backup folder plus
                // the current date string and ".bak", and the task's result dialog reports success
                // or failure.
                BackupRestoreTask backupRestoreTask = new BackupRestoreTask(NewSettings.this, 0);
                backupRestoreTask.execute(Const.BACKUP_DIR + Utility.getCurrentDate() + ".bak");
            }
        });

        mRestoreLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore first asks which backup file to use, then starts the task with type 1.
                onShowDialogClick();
            }
        });

        mPenBtnActionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(NewSettings.this, NewCPenBtnBehaviorSetting.class);
                startActivity(intent);
            }
        });

        mDonwloadVoiceDataLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // Launching only when something resolves the install-voice-data action keeps
                // startActivity from throwing ActivityNotFoundException on devices with no engine
                // to handle it.
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                }
            }
        });

        mManageStartDictLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), StarDictManagement.class);
                startActivity(intent);
            }
        });

        mStartDictIntroductionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                // Both introduction rows open ViewWeb with an address from a string resource;
                // WHO_CALL is 0 here and 1 for the other introduction row.
                bundle.putString("WEB_ADDRESS", getResources().getString(R.string.stardict_direction_address));
                bundle.putInt("WHO_CALL", 0);
                i.putExtras(bundle);
                i.setClass(getBaseContext(), ViewWeb.class);
                startActivity(i);
            }
        });

        mManageLingoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LingoesDictManagement.class);
                startActivity(intent);
            }
        });

        mLingoesIntroductionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("WEB_ADDRESS", getResources().getString(R.string.lingoes_direction_address));
                bundle.putInt("WHO_CALL", 1);
                i.putExtras(bundle);
                i.setClass(getBaseContext(), ViewWeb.class);
                startActivity(i);
            }
        });

        // The listener is attached only when the row is shown; init hides the same row under the
        // inverse condition.
        if(!Utility.isChromebook(this)){
            mImeActivateLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent();
                    i.setClass(getBaseContext(), ActivateActivity.class);
                    startActivity(i);
                }
            });
        }

        mPrivacyPolicyLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the policy page is not opened; the toast is skipped when
                // the activity is already finishing, so it never outlives the screen.
                if (NetworkUtil.isConnected(NewSettings.this)) {
                    Intent intent = new Intent(NewSettings.this, PrivacyPolicyActivity.class);
                    startActivity(intent);
                }else{
                    if (!isFinishing()) {
                        Toast.makeText(NewSettings.this, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        mSendFeedbackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("ZenveTia","******** isChromebook="+Utility.isChromebook(NewSettings.this));

                // IsImage is false, so sendAppInfo first tries the log-file route and falls back
                // to a plain ACTION_SEND chooser only if that route reports it did not send.
                sendAppInfo(NewSettings.this, NewSettings.this.getContentResolver(), false);
            }
        });


        mQusetionnaireLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowserToURL();
            }
        });

        mMoreAppLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check uses Utility.checkInternetConnection, while the privacy row uses
                // NetworkUtil.isConnected; offline, an alert is shown instead of opening the page.
                if (!Utility.checkInternetConnection(NewSettings.this)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(NewSettings.this, R.style.ThemeAlertDialog);
                    dialog.setMessage(R.string.internet_disable);
                    dialog.setPositiveButton(R.string.confirm, null);
                    dialog.show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(NewSettings.this, AdvertisementActivity.class);
                    // Extra flag that lets the opened activity tell it was started from settings.
                    intent.putExtra("IsFromSetting", true);
                    startActivity(intent);
                }
            }
        });

        mAboutLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(NewSettings.this, About.class);
                startActivity(intent);
            }
        });

        mInstructionsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(NewSettings.this, HelpActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Replaces the stock action bar content with a custom layout whose "previous" area closes this
     * screen.
     */
    private void setActionbar(){
        mActionBar = getActionBar();
        // Inflated with no parent; the layout params given to setCustomView below size it to fill
        // the action bar.
        LinearLayout actionbarLL = (LinearLayout)LayoutInflater.from(NewSettings.this).inflate(R.layout.new_setting_actionbar_layout, null);

        LinearLayout previousLL = (LinearLayout)actionbarLL.findViewById(R.id.linearlayout_setting_previous);
        previousLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // getActionBar returns null when the theme has no action bar; the custom view is then
        // never shown, though its listener is still set.
        if (null != mActionBar) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(actionbarLL, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // A transparent icon, with the title and home hidden, leaves only the custom view
            // visible.
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        // All values are read again on each resume, so changes made in screens opened from here,
        // such as the button-behaviour or IME screens, show on return.
        super.onResume();

        // The row title tells whether the input method is already enabled, based on
        // getFreeWritterEnable.
        if(mPreferenceWPSManager.getFreeWritterEnable()){
            mActivateTitleTV.setText(getResources().getString(R.string.Com_already_ime_activate));
        }else{
            mActivateTitleTV.setText(getResources().getString(R.string.ime_activate));
        }

        mDeviceName = mPreferenceWPSManager.getDeviceName();
        mDeviceAddress = mPreferenceWPSManager.getDeviceAddress();

        mEncyclopedia = mPreferenceWPSManager.getSearchDictionary();

        mTraslationEngine = mPreferenceWPSManager.getTranslationEngine();

        mScanImageQuality = mPreferenceWPSManager.getScanImageQuality();

        mHandedness = mPreferenceWPSManager.getHandedness();

        mAutoSpeak = mPreferenceWPSManager.getAutoSpeak();

        mAutoStore = mPreferenceWPSManager.getAutoStore();

        mTranditionalChinese = mPreferenceWPSManager.getRecogHK();

        mTranditionalChineseSpeakHKVoice = mPreferenceWPSManager.getRecogHKVoice();

        // The backup row is disabled when there are no bookmarks; nothing in onResume enables it
        // again, so only starting a restore turns it back on.
        DBHelper dbHelper = new DBHelper(this);
        if (dbHelper.getAllBookmarks(0, true).size() == 0) {
            mBackUpLL.setEnabled(false);
            mBackUpTV.setTextColor(getResources().getColor(R.color.setting_sub_text));
        }
        dbHelper.close();

        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        // Same resolve check as the click handler; the row is disabled when no activity handles
        // the action.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            mDonwloadVoiceDataLL.setEnabled(false);
        }

        // Only when both name and address are empty is the pen shown as unpaired; the image
        // quality row is then hidden as well.
        if (mDeviceName.isEmpty() && mDeviceAddress.isEmpty()) {
            mScanInfoSubTV.setText(getString(R.string.unpaired));
            mImageQualityLL.setVisibility(View.GONE);
        } else {
            // With a paired pen the subtitle shows the name and the address joined by " - ".
            final String deviceNameAndAddress = mDeviceName + " - " + mDeviceAddress;
            mScanInfoSubTV.setText(deviceNameAndAddress);
        }

        // Turns the stored engine value into a list index: unset (-1) gives 1 in a
        // simplified-Chinese environment and 0 otherwise, stored 6 gives 1, and 0 stays 0. Any
        // other value is kept and used as the index as it is.
        if (mTraslationEngine == -1) {
            if(Utility.isSimplifiedEnv()){
                mTraslationEngine = 1;
            }else {
                mTraslationEngine = 0;
            }
        }else{
            switch (mTraslationEngine) {
                case 0:
                    mTraslationEngine = 0;
                    break;
                case 6:
                    mTraslationEngine = 1;
                    break;
            }
        }

        // Only the locale's region code is checked; an HK region sets isHKorTW, which chooses the
        // default for the two Traditional Chinese flags below.
        final String country = getResources().getConfiguration().locale.getCountry();

        boolean isHKorTW = false;

        if (country.equalsIgnoreCase("zh_HK") || country.equalsIgnoreCase("HK")) {
            isHKorTW = true;
        }

        // A value of -1 means the flag was never saved; the locale default is used for display
        // only and is not stored.
        if (mTranditionalChinese == -1) {
            if (isHKorTW) {
                mTranditionalChinese = 1;
            } else {
                mTranditionalChinese = 0;
            }
        }

        if (mTranditionalChineseSpeakHKVoice == -1) {
            if (isHKorTW) {
                mTranditionalChineseSpeakHKVoice = 1;
            } else {
                mTranditionalChineseSpeakHKVoice = 0;
            }
        }

        // Each subtitle indexes its string array directly with the stored value, so each value
        // must be a valid index (0-1 for search, translation and quality, 0-3 for handedness) or
        // the lookup throws ArrayIndexOutOfBoundsException.
        mEncyclopediaSubTV.setText(getResources().getStringArray(R.array.settings_search_dictionary_list)[mEncyclopedia]);

        mTranslatorSubTV.setText(getResources().getStringArray(R.array.settings_translation_dictionary_list)[mTraslationEngine]);

        mImageQualitySubTV.setText(getResources().getStringArray(R.array.settings_image_quality_list)[mScanImageQuality]);

        mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[mHandedness]);

        // The quality row stays visible only when the paired name contains "SCANPEN"; an empty
        // name hides it too.
        if (!mDeviceName.contains("SCANPEN") || mDeviceName.isEmpty()) {
            mImageQualityLL.setVisibility(View.GONE);
        }

        // The switches set the boxes only for 0 and 1; other values leave each box in its current
        // state.
        switch (mAutoSpeak) {
            case 0:
                mAutoSpeckCB.setChecked(false);
                break;
            case 1:
                mAutoSpeckCB.setChecked(true);
                break;
        }

        switch (mAutoStore) {
            case 0:
                mAutoStoreCB.setChecked(false);
                break;
            case 1:
                mAutoStoreCB.setChecked(true);
                break;
        }

        switch (mTranditionalChinese) {
            case 0:
                mTranditionalChineseCB.setChecked(false);
                break;
            case 1:
                mTranditionalChineseCB.setChecked(true);
                break;
        }

        switch (mTranditionalChineseSpeakHKVoice) {
            case 0:
                mHKVoiceCB.setChecked(false);
                break;
            case 1:
                mHKVoiceCB.setChecked(true);
                break;
        }

        // The About subtitle combines versionName and versionCode, for example versionName "2.1"
        // with versionCode 35 gives "2.1.35", formatted into setting_pp_ime_about_summary.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String appversion = Integer.toString(pInfo.versionCode);
        final String buildNum = pInfo.versionName + "." + appversion;
        final String sVer = String.format(getString(R.string.setting_pp_ime_about_summary), buildNum);
        mAboutTV.setText(sVer);

        // When a quality change was recorded, the current handedness, RecogHK flag and quality are
        // sent to the pen again, and a connected pen is dropped with auto-connect switched on. The
        // flag is not cleared here, so this repeats on every resume while it stays set.
        if (mPreferenceWPSManager.getIsChangeImageQuality()) {
            if (mBluetoothMain != null) {
                final int hand = mPreferenceWPSManager.getHandedness();
                final int bVertical = mPreferenceWPSManager.getRecogHK();
                final int led = mPreferenceWPSManager.getScanImageQuality();
                mBluetoothMain.setSettingParameter(hand, bVertical, led);
            }

            if (mBluetoothMain.isConnect()) {
                mBluetoothMain.disconnectScanPen();
                mBluetoothMain.setIsAutoConnect(true);
            }

        }

    }

    /**
     * Opens the questionnaire address in any ACTION_VIEW handler; any exception, such as when
     * nothing handles the address, is printed and the click does nothing.
     */
    public void openBrowserToURL() {
        try {
            String url = getString(R.string.Com_setting_Questionnaire_url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * the method is used to show dialog that let user to choose which file
     * would like to restore
     */
    private void onShowDialogClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        // File.list returns null when the folder does not exist or is not a directory; both null
        // and an empty list lead to the "no file" message.
        File file = new File(Const.BACKUP_DIR);
        final String[] files = file.list();
        if (files != null) {
            // The comparator swaps its arguments, so names sort in descending order: "b.bak" comes
            // before "a.bak".
            Arrays.sort(files, new Comparator<String>() {
                @Override
                public int compare(String s, String s1) {
                    return s1.compareTo(s);
                }
            });
        }

        if (files == null || files.length == 0) {
            builder.setMessage(R.string.no_file);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
            return;
        }
        // Picking an entry restores that file from the backup folder. With no bookmarks in the
        // database the restore starts at once; otherwise a confirmation dialog must be accepted
        // first.
        builder.setItems(files, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int whichButton) {

                final DBHelper dbHelper = new DBHelper(NewSettings.this);
                // This helper is opened only to count bookmarks and is closed in both branches.
                if (dbHelper.getAllBookmarks(0, true).size() == 0) {
                    log("files=" + files[whichButton]);
                    BackupRestoreTask backupRestoreTask = new BackupRestoreTask(NewSettings.this, 1);
                    backupRestoreTask.execute(Const.BACKUP_DIR + files[whichButton]);
                    // A restore is now running, so the backup row is enabled and its text turned
                    // back to black, undoing what onResume did for an empty database.
                    mBackUpLL.setEnabled(true);
                    mBackUpTV.setTextColor(getResources().getColor(R.color.black));
                    dbHelper.close();
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewSettings.this, R.style.ThemeAlertDialog);
                    builder.setMessage(R.string.settings_bookmark_restore_message);
                    builder.setPositiveButton(R.string.FEcontinue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            log("pos=" + whichButton);
                            log("files=" + files[whichButton]);
                            BackupRestoreTask backupRestoreTask = new BackupRestoreTask(NewSettings.this, 1);
                            backupRestoreTask.execute(Const.BACKUP_DIR + files[whichButton]);
                            mBackUpLL.setEnabled(true);
                            mBackUpTV.setTextColor(getResources().getColor(R.color.black));
                        }
                    });
                    builder.setNegativeButton(R.string.Com_cancel, null);
                    builder.show();
                    // The file list closes as soon as the confirmation dialog appears; cancelling
                    // that dialog returns to the settings screen, not to the list.
                    dialog.dismiss();
                    dbHelper.close();
                }
            }
        });

        builder.show();
    }

    /**
     * Inner AsyncTask that backs up or restores the bookmark database; its type field picks the
     * direction, and the outcome travels through the done field, not through the result value.
     */
    public class BackupRestoreTask extends AsyncTask < String, Integer, String > {

        public static final int BACKUP = 0;
        public static final int RESTORE = 1;

        /**
         * Context for the wake lock, progress dialog and result dialog; the callers always pass
         * this activity.
         */
        Context mContext;
        int type;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute on the UI thread;
         * AsyncTask makes the worker's writes visible there.
         */
        boolean done;
        ProgressDialog progressDialog;

        PowerManager.WakeLock wakeLock;
        /**
         * type must be BACKUP (0) or RESTORE (1); onPreExecute sets no message for any other
         * value, and onPostExecute treats it as a restore.
         */
        public BackupRestoreTask(Context context, int type) {
            mContext = context;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // acquire wake lock
            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off;
            // onPostExecute releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setIcon(R.drawable.app_icon);
            if (type == BACKUP) {
                progressDialog.setMessage(mContext.getResources().getString(R.string.settings_bookmark_doingbackup));
            } else if (type == RESTORE) {
                progressDialog.setMessage(mContext.getResources().getString(R.string.settings_bookmark_doingrestore));
            }
            // Horizontal style so values from progressUpdate show as a bar; the dialog can't be
            // cancelled, so the user waits until the task ends.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIcon(R.drawable.app_icon);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if (this.type == BACKUP) {
                // Backup first copies the live database to a temporary file under the root folder,
                // then Utility.backup writes the target file from it; the && skips the second step
                // when the copy fails, and done is true only if both succeed.
                done = DBHelper.copyDBTo(mContext, Const.ROOT_DIR + "world_pen_scan.sqlite");
                File file = new File(params[0]);
                done = done && Utility.backup(file, this);
            } else if (type == RESTORE) {
                // params[0] is the full path of the chosen backup file, built by the restore
                // dialog.
                File file = new File(params[0]);
                // a backup that can't be read whole leaves the live database untouched
                done = Utility.restore(file, this)
                        && DBHelper.restoreDBFrom(mContext, Const.ROOT_DIR + "world_pen_scan.sqlite");
            }

            // The temporary database copy is deleted after both a backup and a restore, so none is
            // left in the root folder.
            File file = new File(Const.ROOT_DIR + "/world_pen_scan.sqlite");
            if (file.exists()) {
                file.delete();
            }
            // Always null; onPostExecute reads done instead of its argument.
            return null;
        }

        /**
         * Public bridge for the Utility backup and restore code, which receives this task;
         * publishProgress is protected final in AsyncTask and can't be called from outside.
         */
        public void progressUpdate(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress values are shown against the dialog's default maximum of 100.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The wake lock is released first, then a success or failure message is chosen from
            // type and done.
            wakeLock.release();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.ThemeAlertDialog);
            if (type == BACKUP) {
                builder.setMessage(done ? R.string.settings_bookmark_backup_complete : R.string.settings_bookmark_backup_fail);
            } else {
                builder.setMessage(done ? R.string.settings_bookmark_restore_complete : R.string.settings_bookmark_restore_fail);
            }
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            progressDialog.dismiss();
        }
    }

    private void showEncyclopediaDialog() {

        // An open instance is dismissed before a new one is built, so repeated taps don't stack
        // dialogs; a failing dismiss is only logged.
        if (null != mEncyclopediaDialog) {
            if (null != mEncyclopediaDialog) {
                try {
                    mEncyclopediaDialog.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "showEncyclopediaDialog() e: " + e);
                }
            }
        }

        // Custom two-choice layout in the LodingDialog style; findViewById on the dialog works
        // once setContentView has run.
        mEncyclopediaDialog = new Dialog(this, R.style.LodingDialog);
        mEncyclopediaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEncyclopediaDialog.setContentView(R.layout.two_choose_dialog_layout);
        mEncyclopediaDialog.show();
        mEncyclopediaDialog.setCancelable(true);

        // The dialog box, title and content get sizes from dimension resources, and the box is
        // centred both ways in its RelativeLayout parent.
        mEncyclopediaDialogMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_height));
        mEncyclopediaDialogMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mEncyclopediaDialogMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mEncyclopediaDialogTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

        mEncyclopediaDialogContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_small_height));

        final LinearLayout outsideLL = (LinearLayout) mEncyclopediaDialog.findViewById(R.id.linearLayout_outside);
        final LinearLayout dialogLL = (LinearLayout) mEncyclopediaDialog.findViewById(R.id.linearLayout_dialog);
        dialogLL.setLayoutParams(mEncyclopediaDialogMainParams);

        final LinearLayout titleLL = (LinearLayout) mEncyclopediaDialog.findViewById(R.id.linearlayout_title);
        final LinearLayout contentLL = (LinearLayout) mEncyclopediaDialog.findViewById(R.id.linearLayout_content);
        titleLL.setLayoutParams(mEncyclopediaDialogTitleParams);
        contentLL.setLayoutParams(mEncyclopediaDialogContentParams);

        final LinearLayout firstLL = (LinearLayout) mEncyclopediaDialog.findViewById(R.id.linearLayout_first);
        final LinearLayout secondLL = (LinearLayout) mEncyclopediaDialog.findViewById(R.id.linearLayout_second);

        final TextView titleTV = (TextView) mEncyclopediaDialog.findViewById(R.id.textview_title);
        final TextView firstTV = (TextView) mEncyclopediaDialog.findViewById(R.id.textview_first);
        final TextView secondTV = (TextView) mEncyclopediaDialog.findViewById(R.id.textview_second);

        titleTV.setText(getResources().getString(R.string.Menu_Search_Dictionary));

        firstTV.setText(getResources().getStringArray(R.array.settings_search_dictionary_list)[0]);
        secondTV.setText(getResources().getStringArray(R.array.settings_search_dictionary_list)[1]);

        // The outer area closes the dialog without saving, acting as a tap outside.
        outsideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEncyclopediaDialog.dismiss();
                mEncyclopediaDialog = null;
            }
        });

        // Entry 0 or 1 is stored as the search dictionary index and shown in the subtitle straight
        // away; onResume shows the same value on return.
        firstLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreferenceWPSManager.setSearchDictionary(0);
                mEncyclopediaSubTV.setText(getResources().getStringArray(R.array.settings_search_dictionary_list)[0]);
                mEncyclopediaDialog.dismiss();
                mEncyclopediaDialog = null;
            }
        });

        secondLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreferenceWPSManager.setSearchDictionary(1);
                mEncyclopediaSubTV.setText(getResources().getStringArray(R.array.settings_search_dictionary_list)[1]);
                mEncyclopediaDialog.dismiss();
                mEncyclopediaDialog = null;
            }
        });
    }

    /**
     * Builds the same two-choice dialog as the search dictionary one, for the translation engine.
     */
    private void showTranslationEngineDialog() {
        if (null != mTranslationEngineDialog) {
            if (null != mTranslationEngineDialog) {
                try {
                    mTranslationEngineDialog.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "showEncyclopediaDialog() e: " + e);
                }
            }
        }

        mTranslationEngineDialog = new Dialog(this, R.style.LodingDialog);
        mTranslationEngineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTranslationEngineDialog.setContentView(R.layout.two_choose_dialog_layout);
        mTranslationEngineDialog.show();
        mTranslationEngineDialog.setCancelable(true);

        mTranslationEngineMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_height));
        mTranslationEngineMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mTranslationEngineMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mTranslationEngineTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

        mTranslationEngineContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_small_height));

        final LinearLayout outsideLL = (LinearLayout) mTranslationEngineDialog.findViewById(R.id.linearLayout_outside);
        final LinearLayout dialogLL = (LinearLayout) mTranslationEngineDialog.findViewById(R.id.linearLayout_dialog);
        dialogLL.setLayoutParams(mTranslationEngineMainParams);

        final LinearLayout titleLL = (LinearLayout) mTranslationEngineDialog.findViewById(R.id.linearlayout_title);
        final LinearLayout contentLL = (LinearLayout) mTranslationEngineDialog.findViewById(R.id.linearLayout_content);
        titleLL.setLayoutParams(mTranslationEngineTitleParams);
        contentLL.setLayoutParams(mTranslationEngineContentParams);

        final LinearLayout firstLL = (LinearLayout) mTranslationEngineDialog.findViewById(R.id.linearLayout_first);
        final LinearLayout secondLL = (LinearLayout) mTranslationEngineDialog.findViewById(R.id.linearLayout_second);

        final TextView titleTV = (TextView) mTranslationEngineDialog.findViewById(R.id.textview_title);
        final TextView firstTV = (TextView) mTranslationEngineDialog.findViewById(R.id.textview_first);
        final TextView secondTV = (TextView) mTranslationEngineDialog.findViewById(R.id.textview_second);

        titleTV.setText(getResources().getString(R.string.Translation_Dictionary));
        firstTV.setText(getResources().getStringArray(R.array.settings_translation_dictionary_list)[0]);
        secondTV.setText(getResources().getStringArray(R.array.settings_translation_dictionary_list)[1]);

        outsideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTranslationEngineDialog.dismiss();
                mTranslationEngineDialog = null;
            }
        });

        firstLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored value is the engine value, 0 or 6, while the subtitle uses list index
                // 0 or 1; onResume maps a stored 6 back to index 1.
                mPreferenceWPSManager.setTranslationEngine(0);
                mTranslatorSubTV.setText(getResources().getStringArray(R.array.settings_translation_dictionary_list)[0]);
                mTranslationEngineDialog.dismiss();
                mTranslationEngineDialog = null;
            }
        });

        secondLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreferenceWPSManager.setTranslationEngine(6);
                mTranslatorSubTV.setText(getResources().getStringArray(R.array.settings_translation_dictionary_list)[1]);
                mTranslationEngineDialog.dismiss();
                mTranslationEngineDialog = null;
            }
        });
    }

    /**
     * Same two-choice dialog for scan image quality; picking an entry also reconfigures the pen.
     */
    private void showScanImageQualityDialog() {
        if (null != mScanImageQulityDialog) {
            if (null != mScanImageQulityDialog) {
                try {
                    mScanImageQulityDialog.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "showEncyclopediaDialog() e: " + e);
                }
            }
        }

        mScanImageQulityDialog = new Dialog(this, R.style.LodingDialog);
        mScanImageQulityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mScanImageQulityDialog.setContentView(R.layout.two_choose_dialog_layout);
        mScanImageQulityDialog.show();
        mScanImageQulityDialog.setCancelable(true);

        mScanImageQualityMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_height));
        mScanImageQualityMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mScanImageQualityMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mScanImageQualityTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

        mScanImageQualityContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_small_height));

        final LinearLayout outsideLL = (LinearLayout) mScanImageQulityDialog.findViewById(R.id.linearLayout_outside);
        final LinearLayout dialogLL = (LinearLayout) mScanImageQulityDialog.findViewById(R.id.linearLayout_dialog);
        dialogLL.setLayoutParams(mScanImageQualityMainParams);

        final LinearLayout titleLL = (LinearLayout) mScanImageQulityDialog.findViewById(R.id.linearlayout_title);
        final LinearLayout contentLL = (LinearLayout) mScanImageQulityDialog.findViewById(R.id.linearLayout_content);
        titleLL.setLayoutParams(mScanImageQualityTitleParams);
        contentLL.setLayoutParams(mScanImageQualityContentParams);

        final LinearLayout firstLL = (LinearLayout) mScanImageQulityDialog.findViewById(R.id.linearLayout_first);
        final LinearLayout secondLL = (LinearLayout) mScanImageQulityDialog.findViewById(R.id.linearLayout_second);

        final TextView titleTV = (TextView) mScanImageQulityDialog.findViewById(R.id.textview_title);
        final TextView firstTV = (TextView) mScanImageQulityDialog.findViewById(R.id.textview_first);
        final TextView secondTV = (TextView) mScanImageQulityDialog.findViewById(R.id.textview_second);

        titleTV.setText(getResources().getString(R.string.Image_Quality));
        firstTV.setText(getResources().getStringArray(R.array.settings_image_quality_list)[0]);
        secondTV.setText(getResources().getStringArray(R.array.settings_image_quality_list)[1]);

        outsideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScanImageQulityDialog.dismiss();
                mScanImageQulityDialog = null;
            }
        });

        firstLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent to the pen when the picked quality equals the stored one; only
                // the subtitle is refreshed and the dialog closed.
                if (0 != mPreferenceWPSManager.getScanImageQuality()) {
                    // Records the change so later resumes send the pen settings again; then the
                    // new quality is sent as led with the stored handedness and RecogHK flag, and
                    // a connected pen is dropped with auto-connect switched on.
                    mPreferenceWPSManager.setIsChangeImageQuality(true);
                    if (mBluetoothMain != null) {
                        final int hand = mPreferenceWPSManager.getHandedness();
                        final int bVertical = mPreferenceWPSManager.getRecogHK();
                        final int led = 0;
                        mBluetoothMain.setSettingParameter(hand, bVertical, led);
                    }

                    if (mBluetoothMain.isConnect()) {
                        mBluetoothMain.disconnectScanPen();
                        mBluetoothMain.setIsAutoConnect(true);
                    }

                    // The preference is written only after the pen has been given the new value.
                    mPreferenceWPSManager.setScanImageQuality(0);
                }
                mImageQualitySubTV.setText(getResources().getStringArray(R.array.settings_image_quality_list)[0]);
                mScanImageQulityDialog.dismiss();
                mScanImageQulityDialog = null;
            }
        });

        secondLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the first entry for quality 1: same change flag, push and reconnect,
                // with led set to 1.
                if (1 != mPreferenceWPSManager.getScanImageQuality()) {
                    mPreferenceWPSManager.setIsChangeImageQuality(true);
                    if (mBluetoothMain != null) {
                        final int hand = mPreferenceWPSManager.getHandedness();
                        final int bVertical = mPreferenceWPSManager.getRecogHK();
                        final int led = 1;
                        mBluetoothMain.setSettingParameter(hand, bVertical, led);
                    }

                    if (mBluetoothMain.isConnect()) {
                        mBluetoothMain.disconnectScanPen();
                        mBluetoothMain.setIsAutoConnect(true);
                    }

                    mPreferenceWPSManager.setScanImageQuality(1);
                }
                mImageQualitySubTV.setText(getResources().getStringArray(R.array.settings_image_quality_list)[1]);
                mScanImageQulityDialog.dismiss();
                mScanImageQulityDialog = null;
            }
        });
    }

    /**
     * Four-choice dialog for handedness, built like the others but from the four-choice layout
     * with taller box and content sizes.
     */
    private void showHandednessDialog() {
        if (null != mHandednessDialog) {
            if (null != mHandednessDialog) {
                try {
                    mHandednessDialog.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "showEncyclopediaDialog() e: " + e);
                }
            }
        }

        mHandednessDialog = new Dialog(this, R.style.LodingDialog);
        mHandednessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mHandednessDialog.setContentView(R.layout.four_choose_dialog_layout);
        mHandednessDialog.show();
        mHandednessDialog.setCancelable(true);

        mHandednessMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_fourth_height));
        mHandednessMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mHandednessMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mHandednessTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

        mHandednessContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_fourth_height));

        final LinearLayout outsideLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_outside);
        final LinearLayout dialogLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_dialog);
        dialogLL.setLayoutParams(mHandednessMainParams);

        final LinearLayout titleLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearlayout_title);
        final LinearLayout contentLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_content);
        titleLL.setLayoutParams(mHandednessTitleParams);
        contentLL.setLayoutParams(mHandednessContentParams);

        final LinearLayout firstLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_first);
        final LinearLayout secondLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_second);
        final LinearLayout thirdLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_third);
        final LinearLayout fourthLL = (LinearLayout) mHandednessDialog.findViewById(R.id.linearLayout_fourth);

        final TextView titleTV = (TextView) mHandednessDialog.findViewById(R.id.textview_title);
        final TextView firstTV = (TextView) mHandednessDialog.findViewById(R.id.textview_first);
        final TextView secondTV = (TextView) mHandednessDialog.findViewById(R.id.textview_second);
        final TextView thirdTV = (TextView) mHandednessDialog.findViewById(R.id.textview_third);
        final TextView fourthTV = (TextView) mHandednessDialog.findViewById(R.id.textview_fourth);

        titleTV.setText(getResources().getString(R.string.settings_scan_handedness));
        firstTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[0]);
        secondTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[1]);
        thirdTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[2]);
        fourthTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[3]);

        outsideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }
        });

        firstLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[0]);
                // Stores only the index 0 to 3; the pen receives handedness through
                // setSettingParameter when quality is changed or when onResume finds the change
                // flag set.
                mPreferenceWPSManager.setHandedness(0);
                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }
        });

        secondLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[1]);
                mPreferenceWPSManager.setHandedness(1);
                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }
        });

        thirdLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[2]);
                mPreferenceWPSManager.setHandedness(2);
                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }
        });

        fourthLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[3]);
                mPreferenceWPSManager.setHandedness(3);
                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }
        });
    }

    /**
     * Shows the paired pen's name and address; "forget" is offered only when both are non-empty,
     * and any other case shows the unpaired text.
     */
    private void showScanPenInfoDialog() {
        String uuid_text;
        if (mDeviceName.isEmpty() || mDeviceAddress.isEmpty()) {
            uuid_text = getString(R.string.unpaired);
        } else {
            uuid_text = mDeviceName + "\n" + mDeviceAddress;
        }
        final CharSequence uuid = uuid_text;
        final boolean isValid = !mDeviceName.isEmpty() && !mDeviceAddress.isEmpty();
        final AlertDialog.Builder builder = new AlertDialog.Builder(NewSettings.this, R.style.ThemeAlertDialog);
        builder.setMessage(uuid);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                mScanPenInfoDialog = null;
            }
        });
        if (isValid) {
            builder.setNegativeButton(R.string.forget, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    // Stored and cached name and address are cleared before forgetBluetoothScanPen
                    // runs, so they stay empty even when it returns false and only the warning
                    // toast is shown.
                    mPreferenceWPSManager.setDeviceAddress("");
                    mPreferenceWPSManager.setDeviceName("");
                    mDeviceName = "";
                    mDeviceAddress = "";
                    if (mBluetoothMain.forgetBluetoothScanPen(NewSettings.this)) {
                        // On success the quality row is hidden and the unpaired text shown,
                        // matching what onResume does with no pen.
                        mImageQualityLL.setVisibility(View.GONE);
                        mScanInfoSubTV.setText(getString(R.string.unpaired));
                    } else {
                        Toast.makeText(NewSettings.this,
                                getString(R.string.bt_warning_msg),
                                Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                    mScanPenInfoDialog = null;
                }
            });
        }
        // Back or an outside tap cancels the alert; clearing the field here covers the path that
        // neither button handles.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                mScanPenInfoDialog = null;
            }
        });
        mScanPenInfoDialog = builder.create();
        mScanPenInfoDialog.show();
    }

    /**
     * Builds a feedback message: the subject is the app label, build and current time, and the
     * body is the getAppInfo text. When IsImage is false, LogCollector.sendLogFile is tried first
     * with a log file path; if it is not used or returns false, an ACTION_SEND chooser to the
     * support address is opened instead.
     */
    private void sendAppInfo(Context context,ContentResolver cr, boolean IsImage) {

        String appInfo = getAppInfo(context,cr);
        // The image attachment is added only when IsImage is true and this file exists.
        final String file = Const.TMP_DIR + "WorldPenScan.bmp";
        final File attachment = new File(file);

        // Logs are collected before the message is built, so sendLogFile has data to write.
        LogCollector collector = new LogCollector(context);
        collector.collect();

        PackageInfo pInfo = null;
        ApplicationInfo aInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String appversion = Integer.toString(pInfo.versionCode);
        // The build string joins versionName, the build date from Utility and versionCode with
        // dots.
        final String buildNum = pInfo.versionName+"."+Utility.getBuildDate()+"." + appversion;

        String appName = (String)context.getPackageManager().getApplicationLabel(aInfo);

        // The "hh" pattern gives a 12-hour clock; the same time string goes into the subject and,
        // reshaped below, into the log file name.
        final String currentTime1 = (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(System.currentTimeMillis()));

        appName += " " + buildNum + " " + currentTime1;

        String getSupportMail = context.getString(R.string.settings_help_contact_us_email);

        // Spaces become underscores and colons and dashes are removed, so "yyyy-MM-dd hh:mm:ss"
        // takes the shape "yyyyMMdd_hhmmss" and is safe to use in a file name.
        String currentTime2 = currentTime1.replace(" ", "_");
        currentTime2 = currentTime2.replace(":","");
        currentTime2 = currentTime2.replace("-","");

        String filePath = Environment.getExternalStorageDirectory().toString() + File.separator+"WorldPenScan_"+currentTime2+".txt";
        Log.d("20190506devloga", "getFilePath: "+filePath);
        String logfilePreface = "Preface\nPreface line 2";
        boolean isSending = false;
        if (!IsImage) {
            isSending = collector.sendLogFile(getSupportMail, appName, appInfo, logfilePreface, filePath);
        }

        if(!isSending) {
            try {
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getSupportMail});
                i.putExtra(Intent.EXTRA_SUBJECT, appName);
                i.putExtra(Intent.EXTRA_TEXT, appInfo);
                i.setType("image/*");
                if (attachment.exists() && IsImage) {
                    // FileProvider only issues a URI for this authority when a provider with the
                    // same authority is declared in the manifest and its paths cover the file.
                    Uri uri = FileProvider.getUriForFile(context, "com.zenvetia.provider.worldpenscan", attachment);
                    log("uri = " + uri);
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                }
                context.startActivity(Intent.createChooser(i, null));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Shown when no app can handle the send chooser.
                Toast.makeText(context, R.string.Com_Not_Support, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a multi-line diagnostics text: app settings, pen details, free storage, OS and device
     * data, screen size, network state and recognition and translation languages. The settings
     * lines index string arrays with values cached by the last onResume.
     */
    private String getAppInfo(Context context, ContentResolver cr) {

        String content = "";

        String osVersion = android.os.Build.VERSION.SDK;
        String model = android.os.Build.MODEL;
        String osRelease = android.os.Build.VERSION.RELEASE;
        String manufacturer = android.os.Build.MANUFACTURER;

        String content_tag = context.getString(R.string.settings_help_contact_us_summary);

        ArrayList<String> BluetoothName = new ArrayList<String>();

        int graId = mPreferenceWPSManager.getGoogleRecognizeLanguageID();
        String gtlgName = mPreferenceWPSManager.getGoogleTranslateLanguage();
        // setRecognizeLanguage is given the stored recognition id and returns the string used for
        // the OrcLang line; the translation language is also passed to the recognizer before being
        // turned into display text.
        String recogLang = mRecognizeTransfer.setRecognizeLanguage(graId);
        mRecognizeTransfer.setTranslationLanguageID(gtlgName);
        String translLang = Utility.convertLangCodeToXMLString(this, gtlgName);

        double memoSize = Utility.getSDCardAvailSize();
        double asSize = Utility.getDeviceSpaceAvailSize();

        final ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] allNetInfo = connManager
                .getAllNetworkInfo();
        boolean internet3GConnect = false;
        boolean internetWIFIConnect = false;
        // Looks at every network the manager reports; a connected one named WIFI sets the wifi
        // flag, and a connected one named MOBILE sets the mobile flag.
        for (final NetworkInfo info : allNetInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI")
                    && info.isConnected()) {
                internetWIFIConnect = true;
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE")
                    && info.isConnected()) {
                internet3GConnect = true;
            }
        }

        final Double screenInches;
        int screenWidth, screenHeight;
        final float xdpi, ydpi;

        final DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
        final WindowManager wm = ((Activity) context).getWindowManager();
        final Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Diagonal in inches from pixels over dots per inch on each axis: 1080 px at 400 xdpi
        // gives 2.7, 1920 px at 400 ydpi gives 4.8, and sqrt(2.7² + 4.8²) = sqrt(30.33) ≈ 5.51.
        screenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));

        final String pairedDeviceName = mPreferenceWPSManager.getDeviceName();

        final String pairedDeviceAddress = mPreferenceWPSManager.getDeviceAddress();

        final String firmwareVerString = mPreferenceWPSManager.getDeviceFirmware();

        String pen;

        // The pen label used in the report lines depends on Const.mIsNeedScanCpen.
        if (Const.mIsNeedScanCpen) {
            pen = "CPen";
        } else {
            pen = "World Pen";
        }

        String firmwareVer = firmwareVerString;
        // A null name gives a label with no version; a non-null name with an empty or null
        // firmware string keeps that string as it is; otherwise the label is prefixed to the
        // version.
        if (null == pairedDeviceName) {
            firmwareVer = pen + " Firmware: ";
        } else if (null == firmwareVerString || firmwareVerString.length() == 0) {

        } else {
            firmwareVer = pen + " Firmware: " + firmwareVer;
        }

        content = content_tag + "HandednessSetting = " + getResources().getStringArray(R.array.settings_handedness_list)[mHandedness];

        // The bookmark sort preference must be a valid index into settings_sort_list.
        content += "\nBookmarkSortSetting = " + getResources().getStringArray(R.array.settings_sort_list)[mPreferenceWPSManager.getBookmarkSort()];

        content += "\nOCR HKSCS = " + (mTranditionalChinese == 1);

        content += "\nDevice Supports BLE? ";

        content += "\nScanImage Quality = " + getResources().getStringArray(R.array.settings_image_quality_list)[mScanImageQuality];

        content += "\n" + pen + " Exist = "
                + mPreferenceWPSManager.getPenExist();

        content += "\npaired Device Name = " + pairedDeviceName;

        content += "\npaired Device Address = " + pairedDeviceAddress;

        content += "\n" + firmwareVer;

        // Takes the first three space-separated words of Const.OCR_Kernel; the string must hold at
        // least three words or split(" ")[2] throws.
        String kernelVer = Const.OCR_Kernel.split(" ")[0] + " " + Const.OCR_Kernel.split(" ")[1] + " " + Const.OCR_Kernel.split(" ")[2];

        content += "\n" + "Kernel" + " = " + kernelVer;

        content += "\n\nSD Card Free Space = " + memoSize + " MB";

        content += "\nDevice Free Space = " + asSize + " MB";

        content += '\n' + "OS vserion: " + osVersion;

        content += '\n' + "OS Release: " + osRelease;

        content += '\n' + "model: " + model;

        content += '\n' + "manufacturer: " + manufacturer;

        content += "\nscreenInches: " + screenInches;

        content += "\nscreenWidth: " + screenWidth;

        content += "\nscreenHeight: " + screenHeight;

        /* screen dpi */
        content += "\nxdpi: " + xdpi;
        content += "\nydpi: " + ydpi;

        /**
         * whether the "Don't keep activities" option is set; when it is,
         * Android OS may drop activities and their life cycle is not kept
         */
        final boolean isAlwaysFinishActivitiesOptionEnabled;
        // Reports the developer option read by the helper below; from API 17 on the helper always
        // reports false.
        isAlwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled(cr);
        content += '\n' + "isAlwaysFinishActivitiesOptionEnabled: "
                + isAlwaysFinishActivitiesOptionEnabled;

        content += '\n' + "Internet 3G: " + internet3GConnect;

        content += '\n' + "Internet wifi: " + internetWIFIConnect;

        content += '\n' + "OrcLang: " + recogLang;
        content += '\n' + "TransLang: " + translLang;

        content += '\n' + "Bluetooth Status: ";
        // Adds one line per entry in BluetoothName, which is built empty in this method.
        for(int i=0;i<BluetoothName.size();i++){
            content += "\nPaired Bt Device " + i +" : "+ BluetoothName.get(i);
        }
        content += '\n';

        return content;
    }

    /**
     * Returns true only when the setting read below equals 1.
     */
    private boolean isAlwaysFinishActivitiesOptionEnabled(ContentResolver cr)
    {
        int alwaysFinishActivities = 0;
        final String settingsName;
        if (Build.VERSION.SDK_INT >= 17)
        {
            settingsName = "always_finish_activities";
        }
        else
        {
            settingsName = "always_finish_activities";
        }
        final String ALWAYS_FINISH_ACTIVITIES = settingsName;
        // not read from API 17 on
        if (Build.VERSION.SDK_INT >= 17)
        {
            alwaysFinishActivities = 0;
        }
        else
        {
            // Default 0 when the setting is missing, which makes the method return false.
            alwaysFinishActivities = android.provider.Settings.System.getInt(cr, ALWAYS_FINISH_ACTIVITIES, 0);
        }
        return(alwaysFinishActivities == 1 ? true : false);
    }

    private static void log(final String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    @Override
    protected void onDestroy() {
        // The recognizer is released once and the field nulled; an IllegalArgumentException from
        // the release is logged and does not stop super.onDestroy.
        if (mRecognizeTransfer != null) {
            try {
                mRecognizeTransfer.Release1();
            } catch (IllegalArgumentException e) {
                PPLog.releaseLog("ZenveTia", e.getMessage(), e);
            }
            mRecognizeTransfer = null;
        }
        super.onDestroy();
    }


}
