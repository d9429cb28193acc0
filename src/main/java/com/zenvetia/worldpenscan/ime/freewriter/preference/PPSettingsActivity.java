/*
 * Builds the input-method settings screen from a preference XML resource and connects each
 * preference to the Settings store, with custom dialogs for vibration strength, keyboard style and
 * Bluetooth pen details, plus about, help, privacy-policy and feedback entries. onCreate inflates
 * the preferences, caches the ones it needs in fields and syncs them from Settings. onResume
 * rebuilds the summary of enabled input methods and assigns mInputMethodPref, and onPause writes
 * the key-sound and auto-space checkboxes back. sendFeedback reads those cached fields, so it
 * relies on onCreate and onResume having run. A crash-log path in the launching intent opens a
 * dialog that either mails the log or deletes it, and then finishes the activity.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.ppbasicsupport.PrivacyPolicyActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Manager;
import com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.LogCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PPSettingsActivity extends PreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; the OK button calls
     * removeDialog with it, so the cached dialog is dropped and the version text is rebuilt the
     * next time it opens.
     */
    private static final int DLG_ABOUT = 1004;
    /**
     * Intent extra key whose value is the file path of a crash log; onCreate opens the
     * crash-report dialog only when this value is present and non-empty.
     */
    public static final String CRASH_REPORT = "IME_CRASH_REPORT";
    private static String TAG = "PPSettingsActivity";
    private static final boolean UIMODE_ENABLE = false;
    private static final boolean GRAYOUT = false;
    /**
     * Request code for the storage permission asked for by the feedback entry;
     * onRequestPermissionsResult acts only on this code, so the account-permission result code is
     * passed over with no action.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    private static final int REQUEST_GET_ACCOUNT_FOR_SETTING = 103;
    private CheckBoxPreference mKeySoundPref = null;
	/**
	 * Static, so it is shared by every instance of this activity and holds whichever checkbox the
	 * most recent onCreate looked up; onPause and updateWidgets read it.
	 */
	private static CheckBoxPreference mAutoSpacePref;
    /**
     * Assigned in onResume rather than onCreate; sendFeedback reads its title and summary, so
     * feedback sent before the first onResume would find it unset.
     */
    private Preference mInputMethodPref = null;
    private ListPreference mVibratePref = null;
    private ListPreference mUIModePref = null;
    private ListPreference mKeyboardStylePref = null;
    private Preference mUnlockPref = null;
    private Preference mPrivacyPolicyPref = null;
    private Preference mAboutPref = null;
    private Preference mHelpPref = null;
    private Preference mFeedbackPref = null;
    private ActionBar mActionBar;
    private AlertDialog mCrashReportDialog = null;
    /**
     * Pen name and address copied from Settings once, in initPenDetailPref; showScanPenInfoDialog
     * reads these cached copies, while the pen-detail click listener rereads Settings each time.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothMain mBluetoothMain;
    /**
     * Set to null on every exit path of showScanPenInfoDialog, so a non-null value means that
     * dialog is open.
     */
    private Dialog mScanPenInfoDialog;
	private boolean mBoolConfirmOnce = false;
    /**
     * Created lazily; showPermissionSilencePrompt builds a new one only when none exists or the
     * previous one is no longer showing.
     */
    private AlertDialog mPermissionSilenceDialog;

    /* 鍵盤樣式對話框相關設定 */
    private Dialog mKeyboardStyleDialog;
    /**
     * Rebuilt each time showKeyboardStyleDialog runs; sized from dimension resources and centered
     * in the dialog's RelativeLayout.
     */
    private RelativeLayout.LayoutParams mKeyboardStyleMainParams;
    private LinearLayout.LayoutParams mKeyboardStyleContentParams;
    private LinearLayout.LayoutParams mKeyboardStyleTitleParams;

    /* 震動對話框相關設定 */
    private Dialog mVibrateDialog;
    /**
     * Same role as the keyboard-style parameters, but the height comes from the taller four-row
     * dimension resources used by the vibration dialog.
     */
    private RelativeLayout.LayoutParams mVibrateMainParams;
    private LinearLayout.LayoutParams mVibrateContentParams;
    private LinearLayout.LayoutParams mVibrateTitleParams;

    /**
     * Sets up the screen in a fixed order: inflate the preferences, install the custom action bar,
     * get the Bluetooth helper, ask for the account permission, then look up each preference,
     * attach listeners and sync state from Settings, and finally open the crash-report dialog when
     * the launching intent carries a log path.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Every findPreference call below depends on this resource having been inflated first; a
		// key missing from it would return null and fail at the cast or the listener setup that
		// follows.
		addPreferencesFromResource(R.xml.settings);
        // 設定ActionBar
        setActionbar();

        // The helper is kept in a field because the Forget button of the pen-detail dialog calls
        // forgetBluetoothScanPen on it.
        mBluetoothMain = BluetoothMain.getInstance(this, this.getWindow(),
                Const.TMP_DIR, "WorldPenScan", Const.mIsNeedScanCpen);

		// Gets the Settings instance over the default shared preferences and calls releaseInstance
		// on it at once; a second getInstance with the application context's preferences follows
		// further down.
		Settings settings = Settings.getInstance(this,
				PreferenceManager.getDefaultSharedPreferences(this));
        settings.releaseInstance();
        
        // 讀取帳號存取權限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23, so below that the account permission is
            // not checked; from 23 on, a missing grant opens the PermissionHelper prompt with yes
            // and no labels and a manual-grant message.
            boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
            if(!hasPermission) {
                PermissionHelper.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_GET_ACCOUNT_FOR_SETTING,
                        getString(R.string.yes),
                        getString(R.string.no),
                        R.drawable.hw_notify,
                        new String[]
                                {
                                        String.format((getString(R.string.Com_permissions_manual_get_account)))
                                });
            }
        }

        // Initializes the configuration kept by the menu package's Settings class, a different
        // class from the Settings used elsewhere in this activity.
        com.zenvetia.worldpenscan.menu.Settings.initConfig(this);
        PreferenceScreen prefSet = this.getPreferenceScreen();

		mKeySoundPref = (CheckBoxPreference) prefSet
				.findPreference(getString(R.string.setting_sound_key));
        // The listener returns true, which marks the click as handled, so the ListPreference's own
        // list dialog never opens and the custom four-option dialog takes its place.
        mVibratePref = (ListPreference) prefSet.findPreference(getString(R.string.setting_vibrate_key));
        // 點擊時改用自訂的震動對話框
        mVibratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showVibrateDialog(preference);
                return true;
            }
        });
        // 關於
        mAboutPref = prefSet.findPreference(getString(R.string.setting_pp_ime_about_key));
        // Reads this app's own package and application info to build the version text shown in the
        // About summary.
        PackageInfo pi = null;
        ApplicationInfo ai = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ai = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionName = pi.versionName;
        int versionCode = pi.versionCode;
        String versionCodeString = Integer.toString(versionCode);
        String appName = (String) getPackageManager().getApplicationLabel(ai);
        String lastFirtyCode =Utility.getBuildTime(this);
        // The version is joined as versionName, build time and versionCode with dots; for
        // versionName 1.0 and versionCode 7 it reads 1.0.<build time>.7, which the about dialog
        // and the feedback subject also use.
        String about = String.format(
                getString(R.string.setting_pp_ime_about_summary),
                versionName + "." + lastFirtyCode +"." + versionCodeString);
        mAboutPref.setSummary(about);
        mAboutPref.setOnPreferenceClickListener(new PPAboutPrefOnPreferenceClickListener());
        // 隱私權政策
        mPrivacyPolicyPref = prefSet.findPreference(getString(R.string.setting_privacy_policy_key));
        mPrivacyPolicyPref.setOnPreferenceClickListener(new PPPrivacyPolicyPrefOnPreferenceClickListener());
        // 說明
        mHelpPref = prefSet.findPreference(getString(R.string.setting_pp_ime_help_key));
        mHelpPref.setOnPreferenceClickListener(new PPHelpPrefOnPreferenceClickListener());
        // 問題回報
        mFeedbackPref = prefSet.findPreference(getString(R.string.setting_pp_ime_feedback_key));
        mFeedbackPref.setOnPreferenceClickListener(new PPFeedbackPrefOnPreferenceClickListener());
        // 鍵盤樣式
        mKeyboardStylePref = (ListPreference) prefSet.findPreference(getString(R.string.setting_pp_ime_keyboard_style_key));
        // Changing the keyboard style goes through the ListPreference's own dialog; the listener
        // stores the new index in Settings and refreshes the summary.
        mKeyboardStylePref.setOnPreferenceChangeListener(new PPKeyboardStyleOnPreferenceChangeListener());
		Settings settingGlobal = Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		// Stores the country code of the current system locale in Settings.
		Settings.setLocaleSetting(getResources().getConfiguration().locale.getCountry()); // save the locale setting from the system if exist

        // Removes the handwriting entry from the screen when no activity can handle its intent.
        this.updatePreference(prefSet, getString(R.string.setting_handwriting_key));

        // Must run before the pen-detail entry is used, because it fills mDeviceName and
        // mDeviceAddress and attaches the pen-detail listeners.
        initPenDetailPref(prefSet);

        // The stored key-sound value from Settings overrides whatever the checkbox persisted on
        // its own.
        mKeySoundPref.setChecked(Settings.getKeySound(getApplicationContext()));
		mAutoSpacePref = (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_space_key));
		mAutoSpacePref.setChecked(Settings.getAutoSpace(getApplicationContext()));
        // Needs mKeySoundPref, mAutoSpacePref and mKeyboardStylePref, so it runs only after all
        // three have been looked up.
        updateWidgets();
        
        Intent intent = getIntent();
        if(intent != null) {
            // A non-empty crash-log path in the launching intent means the screen was opened to
            // report a crash, so the report dialog is shown over the settings at once.
            String crashReportLogPath = intent.getStringExtra(CRASH_REPORT);
            if(crashReportLogPath != null && !crashReportLogPath.isEmpty()) 
            	showCrashReportDialog(PPSettingsActivity.this, crashReportLogPath);
        }
    }
    
    /**
     * Shows the cached pen name and address in an alert, or the unpaired text when either one is
     * empty; the Forget button is added only when both are present, and it just closes the dialog.
     */
    private void showScanPenInfoDialog(Preference preference) {

        String scanPenInfo = mDeviceName + "\n" + mDeviceAddress;
        boolean isPaired = false;
        // Uses OR, so one empty field is enough for unpaired here, whereas the summary in
        // initPenDetailPref shows unpaired only when both are empty.
        if (mDeviceName.isEmpty() || mDeviceAddress.isEmpty()) {
            scanPenInfo = getString(R.string.unpaired);
        } else {
            isPaired = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(PPSettingsActivity.this, R.style.ThemeAlertDialog);
        builder.setMessage(scanPenInfo);

        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        mScanPenInfoDialog = null;
                    }
                });

        if (isPaired) {
            builder.setNegativeButton(R.string.forget,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            mScanPenInfoDialog = null;

                        }
                    });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mScanPenInfoDialog = null;
            }
        });
        mScanPenInfoDialog = builder.create();
        mScanPenInfoDialog.show();
    }
    /**
     * Shows a two-option dialog for the keyboard style; picking an option stores style 0 or 1
     * through Settings.setUIStyle, refreshes the summary through updateWidgets, and closes the
     * dialog.
     */
    private void showKeyboardStyleDialog() {
        // Dismisses any dialog left from an earlier call so only one is open; an exception from
        // dismiss is logged and the new dialog is still built.
        if(mKeyboardStyleDialog != null && mKeyboardStyleDialog != null) {
            try {
                mKeyboardStyleDialog.dismiss();
            } catch (Exception e) {
                Log.d(TAG, "showKeyboardStyleDialog() e: "+e);
            }
        }
        mKeyboardStyleDialog = new Dialog(PPSettingsActivity.this, R.style.LodingDialog);
        mKeyboardStyleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mKeyboardStyleDialog.setContentView(R.layout.two_choose_dialog_layout);
        mKeyboardStyleDialog.show();
        mKeyboardStyleDialog.setCancelable(true);

        // Dimension resources come back in pixels as floats and are cut to int; the two rules
        // center the dialog box both ways inside its parent.
        mKeyboardStyleMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_height));
        mKeyboardStyleMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mKeyboardStyleMainParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

        mKeyboardStyleTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

        mKeyboardStyleContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_small_height));

        // 最外層layout與主要dialog layout
        LinearLayout outsideLinerLayout = (LinearLayout) mKeyboardStyleDialog.findViewById(R.id.linearLayout_outside);

        LinearLayout rl_dialog = (LinearLayout) mKeyboardStyleDialog.findViewById(R.id.linearLayout_dialog);
        rl_dialog.setLayoutParams(mKeyboardStyleMainParams);

        LinearLayout ll_title = (LinearLayout) mKeyboardStyleDialog.findViewById(R.id.linearlayout_title);
        LinearLayout ll_content = (LinearLayout) mKeyboardStyleDialog.findViewById(R.id.linearLayout_content);
        ll_title.setLayoutParams(mKeyboardStyleTitleParams);
        ll_content.setLayoutParams(mKeyboardStyleContentParams);

        // 選項
        LinearLayout ll_first = (LinearLayout) mKeyboardStyleDialog.findViewById(R.id.linearLayout_first);
        LinearLayout ll_second = (LinearLayout) mKeyboardStyleDialog.findViewById(R.id.linearLayout_second);
        // 選項標題
        TextView textview_title = (TextView) mKeyboardStyleDialog.findViewById(R.id.textview_title);
        TextView textview_first = (TextView) mKeyboardStyleDialog.findViewById(R.id.textview_first);
        TextView textview_second = (TextView) mKeyboardStyleDialog.findViewById(R.id.textview_second);

        textview_title.setText(getResources().getString(R.string.setting_pp_ime_keyboard_style_title));
        // Labels come from the same array that updateWidgets indexes by the stored UI style, so
        // row 0 and row 1 match the values 0 and 1 written below.
        textview_first.setText(getResources().getStringArray(R.array.settings_keyboard_style_list)[0]);
        textview_second.setText(getResources().getStringArray(R.array.settings_keyboard_style_list)[1]);

        // A tap on the outer layout, outside the dialog box, closes the dialog without changing
        // the style.
        outsideLinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyboardStyleDialog.dismiss();
                mKeyboardStyleDialog = null;
            }
        });

        ll_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.setUIStyle(PPSettingsActivity.this, 0);
                updateWidgets();
                mKeyboardStyleDialog.dismiss();
                mKeyboardStyleDialog = null;
            }
        });

        ll_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.setUIStyle(PPSettingsActivity.this, 1);
                updateWidgets();
                mKeyboardStyleDialog.dismiss();
                mKeyboardStyleDialog = null;
            }
        });
    }
    // 以自訂對話框選擇震動強度
    private void showVibrateDialog(final Preference aPreference) {

        // Dismisses a vibration dialog left open from an earlier click before building a new one;
        // failures are only logged.
        if (mVibrateDialog != null && mVibrateDialog != null) {
            try {
                mVibrateDialog.dismiss();
            } catch (Exception e) {
                Log.d(TAG, "showKeyboardStyleDialog() e: "+e);
            }
        }
        mVibrateDialog = new Dialog(PPSettingsActivity.this, R.style.LodingDialog);
        mVibrateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mVibrateDialog.setContentView(R.layout.four_choose_dialog_layout);
        mVibrateDialog.show();
        mVibrateDialog.setCancelable(true);

        // Uses the fourth-height dimension resources because this layout holds four option rows
        // instead of two.
        mVibrateMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_fourth_height));
        mVibrateMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        mVibrateMainParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

        mVibrateTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

        mVibrateContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_fourth_height));

        // 最外層layout與主要dialog layout
        LinearLayout outsideLinerLayout = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_outside);

        LinearLayout rl_dialog = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_dialog);
        rl_dialog.setLayoutParams(mVibrateMainParams);

        LinearLayout ll_title = (LinearLayout) mVibrateDialog.findViewById(R.id.linearlayout_title);
        LinearLayout ll_content = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_content);
        ll_title.setLayoutParams(mVibrateTitleParams);
        ll_content.setLayoutParams(mVibrateContentParams);


        LinearLayout ll_first = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_first);
        LinearLayout ll_second = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_second);
        LinearLayout ll_third = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_third);
        LinearLayout ll_fourth = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_fourth);

        // 選項標題
        TextView textview_title = (TextView) mVibrateDialog.findViewById(R.id.textview_title);
        TextView textview_first = (TextView) mVibrateDialog.findViewById(R.id.textview_first);
        TextView textview_second = (TextView) mVibrateDialog.findViewById(R.id.textview_second);
        TextView textview_third = (TextView) mVibrateDialog.findViewById(R.id.textview_third);
        TextView textview_fourth = (TextView) mVibrateDialog.findViewById(R.id.textview_fourth);

        textview_title.setText(getResources().getString(R.string.setting_vibrate_title));
        textview_first.setText(getResources().getStringArray(R.array.array_vibrate_title)[0]);
        textview_second.setText(getResources().getStringArray(R.array.array_vibrate_title)[1]);
        textview_third.setText(getResources().getStringArray(R.array.array_vibrate_title)[2]);
        textview_fourth.setText(getResources().getStringArray(R.array.array_vibrate_title)[3]);

        // A tap outside the dialog box closes it with no change to the stored value.
        outsideLinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }
        });


        ll_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes value 0 for the first row; rows two to four write 10, 25 and 40, the same
                // values getVibratePrefIndex maps back to indices 0 to 3.
                aPreference.setSummary(getResources().getStringArray(R.array.array_vibrate_title)[0]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(0));
                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }
        });

        ll_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aPreference.setSummary(getResources().getStringArray(R.array.array_vibrate_title)[1]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(10));
                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }
        });

        ll_third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example the third row shows title entry 2 as the summary and stores the
                // string 25.
                aPreference.setSummary(getResources().getStringArray(R.array.array_vibrate_title)[2]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(25));
                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }
        });

        ll_fourth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aPreference.setSummary(getResources().getStringArray(R.array.array_vibrate_title)[3]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(40));
                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }
        });
    }

    // 設定ActionBar
    private void setActionbar(){
        mActionBar = getActionBar();
        LinearLayout actionBarLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.new_setting_actionbar_layout, null);
        LinearLayout linearLayout_previous = (LinearLayout) actionBarLayout.findViewById(R.id.linearlayout_setting_previous);
        linearLayout_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // A ColorDrawable with color 0 is fully transparent, and hiding the title and home
            // parts leaves only the custom view visible.
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Compares the package name with the constant case-insensitively and only logs which case
     * applies; no preference is changed.
     */
    private void updateUnlockPref() {
        boolean isPScanIME = com.zenvetia.worldpenscan.ime.freewriter.Const.FREEWRITER_WORLDPENSCAN_PACKAGE.equalsIgnoreCase(getPackageName());

        if(!isPScanIME) {
            PPLog.debugLog(TAG,"不是掃譯筆輸入法, 需要解開限制的代碼");
        } else {
            PPLog.debugLog(TAG,"掃譯筆輸入法, 不需要解開限制的代碼");
        }
    }

    private static final int REQUEST_CODE_FOR_UNLOCK = 10001;

	/**
	 * Handles only the storage request: a grant sends feedback without an image, while a denial
	 * shows a long toast that names the app, skipped when the activity is finishing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
			// Android delivers an empty grantResults array when the request is interrupted, so the
			// length check treats that case as a denial.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendFeedback(PPSettingsActivity.this, null);
			} else if (!this.isFinishing()) {
				Toast.makeText(
						getApplicationContext(),
						String.format(getString(R.string.PermissionRequestContentExternalStorageWrite),
								Utility.getAPPName(getApplicationContext())),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * For request code 104 an OK result runs checkValid and updateUnlockPref, and any other result
	 * closes the settings screen; all other codes go to the default handling.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 104: {

                if(resultCode == Activity.RESULT_OK) {
                    PPLog.debugLog("Tester20180302","data = " + data);

                    checkValid();
                    updateUnlockPref();
                } else {
                    finish();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Mails a report built from the current settings, device details and a log file from
     * LogCollector, attaching an optional image, the log and a debug ink file when they exist. It
     * tries a Gmail-targeted multi-send intent, then any multi-send handler, then a text-only
     * single send, and always returns true.
     */
    public boolean sendFeedback(Context context, String attachImagePath) {

		// Header text handed to generateLogFile when the collected log is written out.
		String logPrefixHint = new String("Preface\nPreface line 2");

		// collect() runs here, before generateLogFile is called further down with the log file
		// name.
		LogCollector lc = new LogCollector(this);

		lc.collect();
		String SDK_INT = android.os.Build.VERSION.SDK; //版本号
        String RELEASE = android.os.Build.VERSION.RELEASE; //版本
        String MODEL = android.os.Build.MODEL; //型号
        String BRAND = android.os.Build.MANUFACTURER;
        String packageName = this.getPackageName();
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixels and dpi; for 1080 px at 400 xdpi and 1920 px at 400 ydpi
        // the sides are 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) gives about 5.51.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        String dpiString = dm.densityDpi+"";
        String packageNameInfo = getString(R.string.setting_pp_ime_feedback_summary);
        // 送出回饋時要紀錄的設定值
        CheckBoxPreference prefKeySound = mKeySoundPref;
        String about = packageNameInfo + prefKeySound.getTitle() + ": "
                    + prefKeySound.isChecked();
        Preference prefVibrate = mVibratePref;
        about = about + "\n" + prefVibrate.getTitle() + ": "
                + prefVibrate.getSummary();
        CheckBoxPreference prefAutoSpace = mAutoSpacePref;
        about = about + "\n" + prefAutoSpace.getTitle() + ": "
                + prefAutoSpace.isChecked();
        String[] fullscreen_mode_list = this.getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        String[] grid_mode_list = this.getResources().getStringArray(R.array.setting_grid_mode_list);
        // The stored writing-pad and full-screen modes are used directly as array indices, so each
        // must lie within its resource array.
        about = about + "\n"
                + getString(R.string.setting_handwriting_grid_recog_title) + ": "
                + grid_mode_list[HWSettings.getWritingPadMode()];
        about = about + "\n"
                + getString(R.string.setting_handwriting_multi_recog_title) + ": "
                + fullscreen_mode_list[HWSettings.getFullScreenMode()];
        Preference prefInputMethod = mInputMethodPref;
        about = about + "\n" + prefInputMethod.getTitle() + ": "
                + prefInputMethod.getSummary();

        // 方便查 Android 環境錯誤
        about = about + "\n\nApp PackageName: " + packageName + "\nOS vserion Code: " + SDK_INT + "\nOS vserion Release: " + RELEASE + "\nmodel: " + MODEL +
                "\nmanufacturer: " + BRAND + "\nscreenInches: " + screenInches + "\ndpi: " + dpiString;

        // Registration details are added only when the package name contains this string, and the
        // evaluation count only when the lite flag is set as well.
        if(getPackageName().contains("com.zenvetia.ime.freewriter.play")) {
            about = about+ "\n is Lite Version ? " + com.zenvetia.worldpenscan.ime.freewriter.Const.isLiteVersion;
            about = about+ "\n register Account = " + Settings.getAccount(this);
            about = about+ "\n register Date = " + Settings.getCurrentDate(this);
            about = about+ "\n register Mode = " + Settings.getActiveLicenseMode(this);
            if(com.zenvetia.worldpenscan.ime.freewriter.Const.isLiteVersion) {
                about = about+ "\n Used Evaluation Count = " + Settings.getEvaluationCount(this);
            }
        } // end of if
        
        PackageInfo pi = null;
        ApplicationInfo ai = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			ai = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String versionName = pi.versionName;
		int versionCode = pi.versionCode;
		String versionCodeString = Integer.toString(versionCode);
        String appName = (String) getPackageManager().getApplicationLabel(ai);
        String lastFirtyCode =Utility.getBuildTime(this);

		// In android.text.format.DateFormat the hh pattern gives a 12-hour clock; the same string
		// is used in the subject and, reshaped, in the log file name.
		String dateString = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(System.currentTimeMillis())).toString();
        String subject = "appName: " + appName + " appVersion: " + versionName + "." + lastFirtyCode +"." + versionCodeString + " date: " + dateString;

		String emailID = getString(R.string.setting_pp_ime_feedback_email);

		// Spaces become underscores and colons and hyphens are dropped, so a yyyy-MM-dd hh:mm:ss
		// value becomes yyyyMMdd_hhmmss.
		String timeStamp = dateString
				.replace(" ", "_").replace(":", "").replace("-", "");
		// The log is written to the root of external storage, which is why the feedback entry asks
		// for the storage write permission before calling this.
		String defLogFileName = Environment.getExternalStorageDirectory().toString() + File.separator + timeStamp + ".txt";
		// The result also seeds useGmailRet, so when writing the log succeeded the text-only
		// fallback below is skipped even if no mail handler was found.
		boolean succeedLogTxt = lc.generateLogFile(logPrefixHint, defLogFileName);

        final String[] mTo = { emailID };
        // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry several attachments at once.
        Intent gmail = new Intent(Intent.ACTION_SEND_MULTIPLE);
        gmail.putExtra(Intent.EXTRA_EMAIL, mTo);
        gmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        gmail.putExtra(Intent.EXTRA_TEXT, about);
        gmail.setType("text/plain");

        File attachImageFile = null;
        if (attachImagePath != null &&
				!attachImagePath.isEmpty()) {
        	attachImageFile = new File(attachImagePath);
		}

		ArrayList<Uri> uris = new ArrayList<Uri>();

		if(attachImageFile != null && attachImageFile.exists()) {

			// From API 23 files are shared as FileProvider content URIs under the authority from
			// the string resource, which must match the provider declared for the app; older
			// versions use file URIs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Uri imageUri = FileProvider.getUriForFile(
						this,
						this.getString(R.string.file_provider_freewriter),
						attachImageFile);
				uris.add(imageUri);
			} else {
				uris.add(Uri.parse("file://" + attachImagePath));
			}
		}

		if (!defLogFileName.isEmpty()) {
			final File attachedLogFile = new File(defLogFileName);
			if (attachedLogFile.exists()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Uri logFileUri = FileProvider.getUriForFile(
							this,
							this.getString(R.string.file_provider_freewriter),
							attachedLogFile);
					uris.add(logFileUri);
				} else {
					uris.add(Uri.parse("file://" + defLogFileName));
				}
			}
		}

		// The debug ink file is attached only when the root directory exists and holds a file with
		// exactly this name.
		File inkFile = new File(com.zenvetia.worldpenscan.ime.freewriter.Const.ROOT_DIR);
		if(inkFile.exists() && inkFile.isDirectory()) {
			File debugInkFile = new File(inkFile, "debugink.ink");
			if(debugInkFile.exists()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Uri logFileUri = FileProvider.getUriForFile(
							this,
							this.getString(R.string.file_provider_freewriter),
							debugInkFile);
					uris.add(logFileUri);
				} else {
					uris.add(Uri.parse("file://" + debugInkFile.getAbsolutePath()));
				}
			}
		}

		// EXTRA_STREAM is set only when at least one attachment was found.
		if(!uris.isEmpty()) {
			gmail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

        // try use gmail
		boolean useGmailRet = succeedLogTxt;
        // Targets the Gmail app package first; the type is widened to any MIME type so the text
        // body and mixed attachments still match a handler.
        gmail.setPackage("com.google.android.gm");
        gmail.setType("*/*");
        gmail.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // When Utility.isIntentAvailable reports a handler, a chooser opens in a new task, since
        // the passed context may not be an activity.
        if( Utility.isIntentAvailable(context, gmail) ) {
            context.startActivity(Intent.createChooser(gmail, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			useGmailRet = true;
        } else {
            // try use built-in email APP
            gmail.setPackage(null);
            if( Utility.isIntentAvailable(context, gmail) ) {
                context.startActivity(Intent.createChooser(gmail, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				useGmailRet = true;
            }
        }

        // try use Intent.ACTION_SEND
		if(!useGmailRet) {

			Intent gmailSend = new Intent(Intent.ACTION_SEND);
			gmailSend.putExtra(Intent.EXTRA_EMAIL, mTo);
			gmailSend.putExtra(Intent.EXTRA_SUBJECT, subject);
			gmailSend.putExtra(Intent.EXTRA_TEXT, about);
			gmailSend.setType("text/plain");

			gmailSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (getPackageManager().resolveActivity(gmailSend, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				startActivity(gmailSend);
			}
		} // end of if


        // The feedback click listener returns this value, so the click always counts as handled.
        return true;
    }

    /**
     * Shows the handedness entry at the stored index and, on change, parses the new string value
     * to an index; for example the value 1 shows entry 1 of settings_handedness_list and stores 1.
     */
    private void initHandednessPref(PreferenceScreen prefSet) {
        final PreferenceScreen prefFinalSet = prefSet;
        final Preference pref = prefFinalSet.findPreference(getString(R.string.settings_scan_handedness_key));
        pref.setSummary(getResources().getStringArray(R.array.settings_handedness_list)[Settings.getHandednessPref()]);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int handedness = Integer.valueOf((String) newValue);
                pref.setSummary(getResources().getStringArray(R.array.settings_handedness_list)[handedness]);
                Settings.setHandednessPref(handedness);
                return true;
            }
        });
    }
    
    /**
     * Shows the HK recognition checkbox from the stored flag, where 0 means off and any other
     * value means on, and toggles that flag on each click.
     */
    private void initRecogPref(PreferenceScreen prefSet) {
        final PreferenceScreen prefFinalSet = prefSet;
        CheckBoxPreference recogHKPref = (CheckBoxPreference) prefFinalSet.findPreference(getString(R.string.settings_recog_hk_key));
        if (Settings.getRecogHKPref() == 0) {
        	recogHKPref.setChecked(false);
        	recogHKPref.setSummary(getString(R.string.settings_recog_hk) + " " + getString(R.string.no));
        } else {
        	recogHKPref.setChecked(true);
        	recogHKPref.setSummary(getString(R.string.settings_recog_hk) + " " + getString(R.string.yes));
        }
        recogHKPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// (x + 1) % 2 flips 0 to 1 and 1 to 0; the new state comes from the stored flag
            	// rather than the checkbox, and an unexpected stored value such as 2 becomes 1.
            	int HKEnabled = (Settings.getRecogHKPref() + 1) % 2;
            	if (HKEnabled == 0) {
            		
                	((CheckBoxPreference) preference).setChecked(false);
                	preference.setSummary(getString(R.string.settings_recog_hk) + " " + getString(R.string.no));
            	}
            	else {
            		
                	((CheckBoxPreference) preference).setChecked(true);
                	preference.setSummary(getString(R.string.settings_recog_hk) + " " + getString(R.string.yes));
            	}
                Settings.setRecogHKPref(HKEnabled);
            	// Returning false leaves the click unhandled, so the Preference's default click
            	// handling still runs after this listener.
            	return false;
            }
        });
    }

    /**
     * Shows the paired pen as name - address, or unpaired when both are empty; clicking opens a
     * details dialog whose Forget button asks the Bluetooth helper to unpair and then removes the
     * scan-quality entry.
     */
    private void initPenDetailPref(PreferenceScreen prefSet) {
        final PreferenceScreen prefFinalSet = prefSet;
        final Preference pref = prefFinalSet.findPreference(getString(R.string.settings_bt_pen_detail_key));
        
        // isEmpty is called on both values, so this relies on Settings returning non-null strings.
        mDeviceName = Settings.getDeviceName();
        mDeviceAddress = Settings.getDeviceAddress();
        if(mDeviceName.isEmpty() && mDeviceAddress.isEmpty())
        	pref.setSummary(getString(R.string.unpaired));
        else 
        	pref.setSummary(mDeviceName + " - " + mDeviceAddress);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // On a change the summary is rebuilt from Settings rather than from the cached
                // fields.
                String deviceName = Settings.getDeviceName();
                String deviceAddress = Settings.getDeviceAddress();
                if(deviceName.isEmpty() && deviceAddress.isEmpty()) 
                	pref.setSummary(getString(R.string.unpaired));
                else
                	pref.setSummary(Settings.getDeviceName() + " - " + Settings.getDeviceAddress());
                return true;
            }
        });
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	TextView tv = new TextView(PPSettingsActivity.this);
                boolean isPaired = false;
            	String deviceName = Settings.getDeviceName();
            	String deviceAddress = Settings.getDeviceAddress();
            	String scanPenInfo = deviceName + "\n" + deviceAddress;
            	// Either value being empty counts as unpaired here, and then the Forget button is
            	// not offered.
            	if(deviceAddress.isEmpty() || deviceName.isEmpty()) {
            		tv.setText(getString(R.string.unpaired));
            	} else {
            		tv.setText(scanPenInfo);
                    isPaired = true;
                }
            	tv.setGravity(Gravity.CENTER);
            	tv.setGravity(Gravity.CENTER);
                AlertDialog.Builder builder = new AlertDialog.Builder(PPSettingsActivity.this);
                builder.setTitle(getString(R.string.settings_bt_pen_detail));
                builder.setIcon(R.drawable.app_icon);
                builder.setView(tv);

                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                if (isPaired) {
                    builder.setNegativeButton(R.string.forget,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Settings.getDeviceName();
                                    Settings.getDeviceAddress();
                                    // Only a true result from the Bluetooth helper updates the
                                    // screen; false leaves the entries as they are and shows a
                                    // short warning toast.
                                    boolean bResult = mBluetoothMain.forgetBluetoothScanPen(
                                            PPSettingsActivity.this);
                                    if (bResult) {

                                        // 影像掃瞄品質
                                        Preference mScanSourceQuali = null;
                                        // Looks up the scan-quality entry in the screen passed in,
                                        // and removes it from the pen category only if it is still
                                        // present.
                                        mScanSourceQuali = prefSet.findPreference(getString(R.string.settings_scan_image_quality_key));

                                        if((mScanSourceQuali != null)) {
                                            PreferenceCategory mCategory = (PreferenceCategory) prefSet
                                                    .findPreference(getString(R.string.general_bt_pen_settings_key));
                                            PPLog.debugLog(TAG, "******** mCategory = " + mCategory);
                                            mCategory.removePreference(mScanSourceQuali);
                                        }
                                        pref.setSummary(getString(R.string.unpaired));
                                    } else {
                                        Toast.makeText(
                                                PPSettingsActivity.this,
                                                getString(R.string.bt_warning_msg),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
                builder.show();
                return false;
            }
        });
    }
    
    /**
     * Shows the scan-quality entry, or returns at once when it is not on the screen; the entry is
     * then removed again when no pen name is stored or the name contains the given literal.
     */
    private void initScanImageQualityPref(PreferenceScreen prefSet) {
        final PreferenceScreen prefFinalSet = prefSet;
        final Preference pref = prefFinalSet.findPreference(getString(R.string.settings_scan_image_quality_key));
        PPLog.debugLog(TAG, "ScanImageQualityPref = " + pref);
        if(pref == null) return;
        // The stored quality is used as an index into settings_image_quality_list, so the list
        // values must be the 0-based positions of its entries.
        pref.setSummary(getResources().getStringArray(R.array.settings_image_quality_list)[Settings.getScanImageQuality()]);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int dpi = Integer.valueOf((String) newValue);
                PPLog.debugLog(TAG, "selected dpi = " + dpi);
                // Writes only when the new value differs, then refreshes the summary from the
                // value just stored.
                if(Settings.getScanImageQuality() != dpi) {
                    Settings.setScanImageQuality(dpi);
                    pref.setSummary(getResources().getStringArray(R.array.settings_image_quality_list)[Settings.getScanImageQuality()]);
                }

                
            	return true;
            }
        });
        String device_name = Settings.getDeviceName();
        if(device_name.isEmpty())
        {
        	PreferenceCategory mCategory = (PreferenceCategory) prefSet
                    .findPreference(getString(R.string.general_bt_pen_settings_key));
        	mCategory.removePreference(pref);
        } else if (device_name.contains("WorldPenScan")) {
			PreferenceCategory mCategory = (PreferenceCategory) prefSet
					.findPreference(getString(R.string.general_bt_pen_settings_key));
			mCategory.removePreference(pref);
		}
    }

    /**
     * Maps a stored vibration value to its option position: 0 to 0, 10 to 1, 25 to 2 and 40 to 3,
     * so 40 returns 3; any other number returns 0, and a non-numeric string makes Integer.valueOf
     * throw NumberFormatException.
     */
    private int getVibratePrefIndex(String waring) {

    	int index = 0;
    	int prefID = Integer.valueOf(waring);

    	// 震動強度值對應到選項索引
    	switch(prefID) {
    		case 0: {
    			index = 0;
    			break;
    		}
    		case 10: {
    			index = 1;
    			break;
    		}
    		case 25: {
    			index = 2;
    			break;
    		}
    		case 40: {
    			index = 3;
    			break;
    		}
    	}

        return index;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Rebuilds the enabled-input-methods summary from the HWSettings flags each time the screen
     * returns, then refreshes the widgets, and runs checkValid and updateUnlockPref.
     */
    @Override
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    protected void onResume() {
		super.onResume();

		// The HWSettings instance is obtained before its static flags are read below and released
		// only after updateWidgets.
		HWSettings hwSetting = HWSettings.getInstance(this, this.getWindowManager());
        PreferenceScreen settingsScreen = this.getPreferenceScreen();
        PPLog.debugLog(TAG, "child preference count = "
                + settingsScreen.getPreferenceCount());


        String mEngLang = getString(R.string.ime_settings_english);

        String enabledIMString = "";
        enabledIMString += mEngLang;

        boolean bJapanEnv = Utility.isJapanEnv(this);

        // Starts from the English label and joins each enabled method with a plus sign; with
        // handwriting and pinyin on outside Japan it reads English + handwriting + pinyin, using
        // the resource labels.
        if (HWSettings.mEnableHandWriteIM) {
            if(bJapanEnv) {
                enabledIMString = enabledIMString + " + "
                        + getString(R.string.ime_settings_jpn_handwriting);
            } else {
                enabledIMString = enabledIMString + " + "
                        + getString(R.string.ime_settings_handwriting);
            }
        }

        // Zhuyin, pinyin, Cangjie and quick Cangjie are listed only when the device is not in a
        // Japanese environment.
        if (!bJapanEnv) {
			if (HWSettings.mEnableZhuyinIM) {
				enabledIMString = enabledIMString + " + "
						+ getString(R.string.ime_settings_zhuyin);
			}
			if (HWSettings.mEnablePinyinIM) {

				enabledIMString = enabledIMString + " + "
						+ getString(R.string.ime_settings_pinyin);
			}


			if (HWSettings.mEnableCangjieIM) {
				enabledIMString = enabledIMString + " + "
						+ getString(R.string.ime_settings_cangjie);
			}
			if (HWSettings.mEnableQKCangjieIM) {
				enabledIMString = enabledIMString + " + "
						+ getString(R.string.ime_settings_qkcangjie);
			}
		}
        // Voice is listed only when both the NewInputMethodSettingActivity setting and
        // Manager.Settings_Voice_Enable are true.
        if (NewInputMethodSettingActivity.getSettingVoiceEnable(this) == true
                && Manager.Settings_Voice_Enable == true) {
            enabledIMString = enabledIMString + " + "
                    + getString(R.string.setting_voice_title);
        }

        // 移除輸入法名稱中的品牌字樣
        enabledIMString = enabledIMString.replaceAll("範例", "");
        // replaceAll takes a regular expression, and both literals contain no special characters,
        // so each is removed as plain text.
        enabledIMString = enabledIMString.replaceAll("ExampleCo", "");
        mInputMethodPref = settingsScreen.findPreference(getString(R.string.setting_ime_key));
        mInputMethodPref.setSummary(enabledIMString);

        updateWidgets();
        
        hwSetting.releaseInstance();

        checkValid();
        updateUnlockPref();
    }
    
    /**
     * Opens the account-permission prompt unless it is already showing; the cancel button, a
     * back-key cancel and any dismissal all finish the activity, so closing the prompt in any way
     * ends this screen.
     */
    public void showPermissionSilencePrompt() {
    	PPLog.releaseLog(TAG, "showPermissionGetAccountFailPrompt");
        if(mPermissionSilenceDialog == null || !mPermissionSilenceDialog.isShowing()) {
        	createPermissionSilencePromptDialog();
            mPermissionSilenceDialog.setButton(
            		DialogInterface.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	PPSettingsActivity.this.finish();
                        }

                    }
            );
            mPermissionSilenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	PPSettingsActivity.this.finish();
                } // end of method onCancel
            });
            mPermissionSilenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	PPSettingsActivity.this.finish();
                }
            });

            // show is skipped while the activity is finishing.
            if(!this.isFinishing()) {
            	mPermissionSilenceDialog.show();
            }
        }
    }
    
    /**
     * Builds the prompt with only an icon and a message; the caller adds the button and listeners,
     * so this must run before those calls.
     */
    private void createPermissionSilencePromptDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.setting_logo);

        String messageContent = String.format(getString(R.string.Com_permissions_manual_get_account));
        builder.setMessage(messageContent);

        mPermissionSilenceDialog = builder.create();
    }
    
    /**
     * Offers to send a crash log: Send mails it through sendFeedback with the log path as the
     * attachment, while the negative button or a cancel deletes the log file; every path then
     * finishes the activity.
     */
    private void showCrashReportDialog(Context context, final String aPath) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.com_crashlytics_CrashSubmissionPromptTitle);
        builder.setMessage(R.string.com_crashlytics_CrashSubmissionPromptMessage);

        builder.setPositiveButton(
                R.string.com_crashlytics_CrashSubmissionSendTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {

						sendFeedback(PPSettingsActivity.this, aPath);
                        
                            dialog.dismiss();
                            mCrashReportDialog = null;
                        
						// The idle handler runs finish only once the main queue has no pending
						// messages, after the dismissal and chooser start already queued;
						// returning false removes the handler after that single run.
						MessageQueue queue = Looper.myLooper().getQueue();
						queue.addIdleHandler(new MessageQueue.IdleHandler() {
							@Override
							public boolean queueIdle() {
								finish();
								return false;
							}
						});
                    }
                });
        builder.setNegativeButton(R.string.com_crashlytics_CrashSubmissionCancelTitle,
        		new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int which) {  
                            	// 刪除 Crash 的 Log 檔
								File crashLogTxt = new File(aPath);
				                if(crashLogTxt.exists()) {
				                	boolean rlt = crashLogTxt.delete();
				                	Log.d(TAG, "不回報, 檔案刪除結果 = " + rlt);
				                }
                            	dialog.dismiss();
                            	mCrashReportDialog = null;
								MessageQueue queue = Looper.myLooper().getQueue();
								queue.addIdleHandler(new MessageQueue.IdleHandler() {
									@Override
									public boolean queueIdle() {
										finish();
										return false;
									}
								});
                            }  
                        }); 
        
        // A cancel, such as the back key, is treated like the negative button: the log is deleted
        // and the activity finishes at idle.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	// 刪除 Crash 的 Log 檔
				File crashLogTxt = new File(aPath);
                if(crashLogTxt.exists()) {
                	boolean rlt = crashLogTxt.delete();
                	Log.d(TAG, "不回報, 檔案刪除結果 = " + rlt);
                }
            	dialog.dismiss();
            	mCrashReportDialog = null;
				MessageQueue queue = Looper.myLooper().getQueue();
				queue.addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						finish();
						return false;
					}
				});
            }
        });
        
        mCrashReportDialog = builder.create();
        mCrashReportDialog.show();
    }

    /**
     * Calls the static Settings.releaseInstance before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
		Settings.releaseInstance();
        super.onDestroy();
    }

    /**
     * Copies both checkbox states into Settings and then calls writeBack, so both values are set
     * before the write.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Settings.setKeySound(this, mKeySoundPref.isChecked());
        Settings.setAutoSpace(mAutoSpacePref.isChecked());
        Settings.writeBack();
    }

    /**
     * Removes the entry for this key when its intent resolves to no activity; a missing key or an
     * entry without an intent leaves the group unchanged.
     */
    @SuppressWarnings("deprecation")
    public void updatePreference(PreferenceGroup pg, String key) {
        Preference pref = pg.findPreference(key);
        if (pref == null) {
            return;
        }
        Intent intent = pref.getIntent();
        if (intent != null) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
            if (resolved.size() == 0) {
                pg.removePreference(pref);
            }
        }
    }

    /**
     * Returns the position of the current value among the entry values, or -1 when the value is
     * not among them.
     */
    private int getListPrefNumber(ListPreference lp) {
        return lp.findIndexOfValue(lp.getValue());
    }

    /**
     * Writes the auto-space checkbox into Settings and sets the keyboard-style summary from the
     * list entry at the stored UI style, which must be 0 or 1 to index that two-item array.
     */
    private void updateWidgets() {
		mKeySoundPref.setChecked(mKeySoundPref.isChecked());
		Settings.setAutoSpace(mAutoSpacePref.isChecked());
        mKeyboardStylePref.setSummary(String.format(this.getResources().getString(R.string.setting_pp_ime_keyboard_style_summary),
                this.getResources().getStringArray(R.array.settings_keyboard_style_list)[Settings.getUIStyle(this)]));

    }


    /**
     * For DLG_ABOUT builds a dialog holding a centered TextView with the version string and build
     * year; any other id yields null.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        PackageInfo pi = null;

        switch (id) {
        case DLG_ABOUT:
            DialogInterface.OnClickListener btnAboutListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	PPSettingsActivity.this.removeDialog(DLG_ABOUT);
                }
            };

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout aboutLayout = new LinearLayout(this);
            aboutLayout.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(this);

            String packageString = this.getPackageName();

            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String versionName = pi.versionName;
            int versionCode = pi.versionCode;
            String versionCodeString = Integer.toString(versionCode);

            String lastFirtyCode =Utility.getBuildTime(this);
            String versionReleaseString = versionName + "." + lastFirtyCode + "." + versionCodeString;

            String upToDate = Utility.getBuildYear(this);

            boolean isPScanIME = packageString.contains(com.zenvetia.worldpenscan.ime.freewriter.Const.FREEWRITER_WORLDPENSCAN_PACKAGE);

            if(isPScanIME) {
                tv.setText(String.format(getString(R.string.setting_handwriting_about), versionReleaseString,
                        upToDate));
            } else {
                tv.setText(String.format(getString(R.string.setting_handwriting_about), versionReleaseString,
                        upToDate));
            }

            tv.setGravity(Gravity.CENTER);
            // Text and background colors are set explicitly only below API 11.
            if (Build.VERSION.SDK_INT >= 11) {
            } else {
                tv.setTextColor(0xFF707070);
				tv.setBackgroundResource(R.color.black);
			}

            aboutLayout.addView(tv, lp);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setView(aboutLayout);
            builder.setPositiveButton(android.R.string.ok, btnAboutListener);
            builder.setTitle(this.getResources().getString(R.string.setting_handwriting_about_title));
            dialog = builder.create();
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * Every key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Every key goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
        default:
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Always returns true with no side effects, and its callers ignore the result.
     */
    private boolean checkValid() {
        return true;
    }

    // 即時更新鍵盤樣式
    private final class PPKeyboardStyleOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * Parses the new value as an integer style, for example the string 1 gives style 1, stores
         * it and refreshes the summary; returning true lets the ListPreference keep the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference arg0, Object arg1) {

            int UIStyle = Integer.parseInt((String) arg1);
            Settings.setUIStyle(PPSettingsActivity.this, UIStyle);
            updateWidgets();
            return true;
        }
    }
    // 問題回報
    private final class PPFeedbackPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // From API 23, a missing storage grant starts the permission request and returns
            // false; sendFeedback then runs from onRequestPermissionsResult once the grant
            // arrives.
            boolean hasPermission = (ContextCompat.checkSelfPermission(PPSettingsActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission) {
                PermissionHelper.requestPermissions(PPSettingsActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE,
                        PPSettingsActivity.this.getString(R.string.criticalPermissionRequest),
                        String.format(PPSettingsActivity.this.getString(R.string.Com_permissions_write_external_reason)),
                        R.drawable.hw_notify,
                        new String[]
                                {
                                        String.format((PPSettingsActivity.this.getString(R.string.Com_permissions_manual_write_external)))
                                });
                return false;
            }
            return PPSettingsActivity.this.sendFeedback(PPSettingsActivity.this, null);
        }
    }
    // 說明
    private final class PPHelpPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Opens HelpActivity with FLAG_ACTIVITY_NEW_TASK and reports the click as handled.
            Intent mIntent = new Intent();
            mIntent.setClass(PPSettingsActivity.this, HelpActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PPSettingsActivity.this.startActivity(mIntent);
            return true;
        }
    }
    // 關於
    private final class PPAboutPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // showDialog builds the dialog through onCreateDialog the first time and reuses it
            // until the OK button removes it.
            showDialog(DLG_ABOUT);
            return true;
        }
    }
    // 隱私權政策
    private final class PPPrivacyPolicyPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Opens PrivacyPolicyActivity in a new task; returning false leaves the click to the
            // Preference's default handling as well.
            Intent mIntent = new Intent();
            mIntent.setClass(PPSettingsActivity.this, PrivacyPolicyActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PPSettingsActivity.this.startActivity(mIntent);

            return false;
        }
    }
    // 變更UI模式
    private final class PPUIModeOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Parses the new value as an integer UI mode, stores it, then refreshes the widgets;
            // returning true lets the preference keep the new value.
            Settings.setUIMode(Integer.parseInt((String) newValue));
            PPSettingsActivity.this.updateWidgets();
            return true;
        }
    }
}
