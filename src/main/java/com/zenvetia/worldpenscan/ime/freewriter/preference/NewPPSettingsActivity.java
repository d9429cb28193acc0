/*
 * Presents the input-method settings screen. init reads stored preferences into fields and views,
 * initClick wires the rows, and each choice is passed to the static Settings calls as soon as it
 * is picked. The choice dialogs share one pattern: dismiss any earlier instance, build a fresh
 * untitled Dialog with fixed-size panels, then on a row tap update the summary text, save the
 * value and clear the dialog field. onResume rebuilds the enabled-input-method summary from
 * HWSettings flags each time the screen returns, and onPause calls Settings.writeBack. The
 * feedback row collects settings, device details and a log file into a mail intent, after asking
 * for storage permission on API 23 and up.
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
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Manager;
import com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.menu.About;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.LogCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that also receives runtime permission results. Request code 101 is the storage request
 * made by the feedback row, and granting it restarts sendFeedback.
 */
public class NewPPSettingsActivity extends Activity implements
                                                   ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Log tag used when dismissing an earlier dialog throws.
     */
    private final String TAG = "NewPPSettingsActivity";

    private ActionBar mActionBar;

    /**
     * Obtained in init and used only when the user forgets the paired pen in the pen info dialog.
     */
    private BluetoothMain mBluetoothMain;

    /**
     * Each dialog field holds the dialog last built by its show method, or null once a row or the
     * outside area is tapped. The show methods dismiss a non-null one before building a new one.
     */
    private Dialog mVibrateDialog;
    private Dialog mKeyboardStyleDialog;
    private Dialog mHandednessDialog;
    private Dialog mScanImageQulityDialog;
    private Dialog mScanPenInfoDialog;

    /**
     * Each row layout is the click target for one setting; the CheckBox or TextView inside it only
     * mirrors the state.
     */
    private LinearLayout mButtonSoundLL;
    private LinearLayout mButtonVibrateLL;
    private LinearLayout mEnglishWordAddSpaceLL;
    private LinearLayout mKeyboardStyleLL;
    private LinearLayout mIMESettingLL;
    private LinearLayout mHandWritingLL;
    private LinearLayout mPenDetailLL;
    private LinearLayout mIMEQualityLL;
    private LinearLayout mHandednessLL;
    private LinearLayout mRecogHKLL;
    private LinearLayout mIMEHelpLL;
    private LinearLayout mFeedbackLL;
    private LinearLayout mAboutLL;

    private TextView mButtonVibrateTV;
    private TextView mKeyboardStyleTV;
    private TextView mHandednessSubTV;
    private TextView mImageQulitySubTV;
    private TextView mInputStyleSubTV;

    private CheckBox mButtonSoundCB;
    private CheckBox mEnglishWordAddSpaceCB;
    private CheckBox mRecogHKCB;

    /**
     * These layout parameters are rebuilt every time the matching dialog opens, so the fields only
     * hold the values applied last.
     */
    private RelativeLayout.LayoutParams mVibrateMainParams;
    private LinearLayout.LayoutParams mVibrateTitleParams;
    private LinearLayout.LayoutParams mVibrateContentParams;

    private RelativeLayout.LayoutParams mKeyboardStyleMainParams;
    private LinearLayout.LayoutParams mKeyboardStyleTitleParams;
    private LinearLayout.LayoutParams mKeyboardStyleContentParams;

    private RelativeLayout.LayoutParams mHandednessMainParams;
    private LinearLayout.LayoutParams mHandednessTitleParams;
    private LinearLayout.LayoutParams mHandednessContentParams;

    private RelativeLayout.LayoutParams mScanImageQualityMainParams;
    private LinearLayout.LayoutParams mScanImageQualityTitleParams;
    private LinearLayout.LayoutParams mScanImageQualityContentParams;

    /**
     * String form of the stored vibrate value. init parses it with getVibratePrefIndex, so it must
     * hold an integer.
     */
    private String mHasButtonVibrate;
    /**
     * Index into the keyboard style list; the dialog sets it to 0 or 1.
     */
    private int mHasKeyboardStyle;
    /**
     * Index 0 to 3 into the handedness list, one per row of its dialog.
     */
    private int mHandedness;
    /**
     * Index 0 or 1 into the image quality list.
     */
    private int mImagaQulity;
    /**
     * 0 means off. Any other stored value shows as checked, and a tap on the row turns it into 0.
     */
    private int mRecogHK;

    /**
     * init and the pen info dialog treat an empty name or address as no paired pen. Both must be
     * non-null because isEmpty is called on them.
     */
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * These start false but init overwrites them from the stored preferences.
     */
    private boolean mHasButtonSound = false;
    private boolean mHasEnglishWordAddSpace = false;

    private static final boolean UIMODE_ENABLE = false;
    private static final boolean GRAYOUT = false;

    /**
     * Supplies the image quality that the quality dialog compares a choice against before saving
     * it.
     */
    private PreferenceWPSManager mPreferenceWPSManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because init looks up every row and label by id.
        setContentView(R.layout.new_ppsetting_freewriter_settings);

        // init must run before initClick, which attaches listeners to the views init looked up. In
        // the other order those views are still null and the first setOnClickListener throws.
        init();
        initClick();
        setActionbar();
    }

    private void init() {

        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);

        mBluetoothMain = BluetoothMain.getInstance(this, getWindow(),
                                                   Const.TMP_DIR, "WorldPenScan",
                                                   Const.mIsNeedScanCpen);

        // The shared instance is created from the default shared preferences and released again at
        // once; the static getters below are read afterwards.
        Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
        Settings.releaseInstance();

        // Runtime permissions exist only from API 23, so older versions get no prompt here. The
        // answer comes back to onRequestPermissionsResult with request code 103.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermissionGetAccounts =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!hasPermissionGetAccounts) {
                PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 103,
                                                    getString(R.string.yes), getString(R.string.no),
                                                    R.drawable.hw_notify,
                                                    new String[]{
                                                            String.format(getString(
                                                                    R.string.Com_permissions_manual_get_account))});
            }
        }

        com.zenvetia.worldpenscan.menu.Settings.initConfig(this);

        // Values are read once here. After that, the click handlers keep these fields, the views
        // and the stored values in step.
        mHasButtonSound = Settings.getKeySound(getApplicationContext());
        mHasButtonVibrate = Settings.getVibrate(getApplicationContext());
        mHasEnglishWordAddSpace = Settings.getAutoSpace(getApplicationContext());
        mHasKeyboardStyle = Settings.getUIStyle(getApplicationContext());
        mDeviceName = Settings.getDeviceName();
        mDeviceAddress = Settings.getDeviceAddress();

        mHandedness = Settings.getHandednessPref();
        mImagaQulity = Settings.getScanImageQuality();
        mRecogHK = Settings.getRecogHKPref();

        // Maps the stored vibrate value to a row of the vibrate title array. For example "25"
        // gives row 2, and any unlisted number gives row 0.
        int x = getVibratePrefIndex(String.valueOf(mHasButtonVibrate));
        String[] array_vibrate_title = getResources().getStringArray(R.array.array_vibrate_title);

        mButtonSoundLL = (LinearLayout) findViewById(R.id.setting_sound_linearlayout);
        mButtonVibrateLL = (LinearLayout) findViewById(R.id.vibrate_linearlayout);
        mEnglishWordAddSpaceLL = (LinearLayout) findViewById(R.id.space_title_linearlayout);
        mKeyboardStyleLL = (LinearLayout) findViewById(R.id.keyboard_style_linearlayout);
        mIMESettingLL = (LinearLayout) findViewById(R.id.ime_settings_linearlayout);
        mHandWritingLL = (LinearLayout) findViewById(R.id.handwriting_linearlayout);
        mPenDetailLL = (LinearLayout) findViewById(R.id.pen_detail_linearlayout);
        mIMEQualityLL = (LinearLayout) findViewById(R.id.image_quality_linearlayout);
        mHandednessLL = (LinearLayout) findViewById(R.id.scan_handedness_linearlayout);
        mRecogHKLL = (LinearLayout) findViewById(R.id.recog_hk_linearlayout);
        mIMEHelpLL = (LinearLayout) findViewById(R.id.ime_help_linearlayout);
        mFeedbackLL = (LinearLayout) findViewById(R.id.ime_feedback_linearlayout);
        mAboutLL = (LinearLayout) findViewById(R.id.ime_about_linearlayout);

        mButtonVibrateTV = (TextView) findViewById(R.id.vibrate_sub_textview);
        mKeyboardStyleTV = (TextView) findViewById(R.id.keyboard_style_sub_textview);
        mHandednessSubTV = (TextView) findViewById(R.id.textview_scan_handedness);
        mImageQulitySubTV = (TextView) findViewById(R.id.textview_image_quality);
        mInputStyleSubTV = (TextView) findViewById(R.id.ime_settings_sub_textview);

        mButtonSoundCB = (CheckBox) findViewById(R.id.setting_sound_checkbox);
        mEnglishWordAddSpaceCB = (CheckBox) findViewById(R.id.space_checkbox);
        mRecogHKCB = (CheckBox) findViewById(R.id.recog_hk_checkbox);

        mButtonSoundCB.setChecked(mHasButtonSound);
        mEnglishWordAddSpaceCB.setChecked(mHasEnglishWordAddSpace);

        if (mRecogHK == 0) {
            mRecogHKCB.setChecked(false);
        } else {
            mRecogHKCB.setChecked(true);
        }

        mButtonVibrateTV.setText(array_vibrate_title[x]);
        // The summary resource is a format string that receives the selected style's name.
        // mHasKeyboardStyle must be a valid index into the style list, or this throws
        // ArrayIndexOutOfBoundsException.
        mKeyboardStyleTV.setText(String.format(getResources().getString(
                R.string.setting_pp_ime_keyboard_style_summary),
                                               getResources().getStringArray(
                                                       R.array.settings_keyboard_style_list)[mHasKeyboardStyle]));

        // The stored handedness and quality values are used directly as array indices, so a value
        // outside the resource arrays throws here.
        mHandednessSubTV.setText(
                getResources().getStringArray(R.array.settings_handedness_list)[mHandedness]);
        mImageQulitySubTV.setText(
                getResources().getStringArray(R.array.settings_image_quality_list)[mImagaQulity]);

        // Together with the check below, this hides the quality row whenever the stored name is
        // empty or contains the fixed name tested there, whatever the address holds.
        if (mDeviceName.isEmpty() && mDeviceAddress.isEmpty()) {
            mIMEQualityLL.setVisibility(View.GONE);
        }

        // Reads the name from Settings again instead of using mDeviceName. Both come from the same
        // getter.
        String deviceName = Settings.getDeviceName();
        if (deviceName.isEmpty() || deviceName.contains("WorldPenScan")) {
            mIMEQualityLL.setVisibility(View.GONE);
        }
    }

    private void initClick() {

        // The sound and auto-space rows flip the field first, mirror it in the checkbox, then pass
        // it to Settings. The checkbox and the saved value therefore both follow the field.
        mButtonSoundLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHasButtonSound = !mHasButtonSound;
                mButtonSoundCB.setChecked(mHasButtonSound);

                // setKeySound takes a context while setAutoSpace below does not; each receives the
                // new value on every tap.
                Settings.setKeySound(NewPPSettingsActivity.this, mHasButtonSound);
            }

        });

        // The vibrate, keyboard style, quality and handedness rows only open dialogs. The dialogs
        // change the field, label and saved value.
        mButtonVibrateLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showVibrateDialog();
            }

        });

        mEnglishWordAddSpaceLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHasEnglishWordAddSpace = !mHasEnglishWordAddSpace;
                mEnglishWordAddSpaceCB.setChecked(mHasEnglishWordAddSpace);

                Settings.setAutoSpace(mHasEnglishWordAddSpace);
            }

        });

        mKeyboardStyleLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showKeyboardStyleDialog();
            }

        });

        // Opens the input method screen. onResume refreshes this row's summary when the user comes
        // back.
        mIMESettingLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(NewPPSettingsActivity.this, NewInputMethodSettingActivity.class);
                startActivity(intent);
            }

        });

        // Handwriting options live in their own screen; nothing is read back from it here.
        mHandWritingLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(NewPPSettingsActivity.this, PPHWSettingsActivity.class);
                startActivity(intent);
            }

        });

        // Shows the stored pen's name and address, or the unpaired message, with an option to
        // forget a paired pen.
        mPenDetailLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showScanPenInfoDialog();
            }

        });

        // Only reachable when init left the quality row visible, or when the forget action has not
        // yet hidden it.
        mIMEQualityLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showScanImageQualityDialog();
            }

        });

        mHandednessLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showHandednessDialog();
            }

        });

        mRecogHKLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips between 0 and 1. A stored nonzero value other than 1 also becomes 0 on the
                // first tap, which matches the checked box turning off.
                if (mRecogHK == 0) {
                    mRecogHK = 1;
                } else {
                    mRecogHK = 0;
                }

                // The checkbox is flipped from its own state rather than set from mRecogHK. init
                // makes the two agree, and every tap flips both, so they stay in step.
                mRecogHKCB.setChecked(!mRecogHKCB.isChecked());

                Settings.setRecogHKPref(mRecogHK);
            }

        });

        mIMEHelpLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Launched with FLAG_ACTIVITY_NEW_TASK, unlike the other screens opened from this
                // activity.
                Intent i = new Intent();
                i.setClass(NewPPSettingsActivity.this, HelpActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

        });

        mFeedbackLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Defaults to true so that below API 23, where no runtime check is made, feedback
                // is sent at once.
                boolean hasPermission = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasPermissionStorage =
                            ContextCompat.checkSelfPermission(NewPPSettingsActivity.this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED;
                    // Without the permission, the request is made with code 101 and sending waits
                    // for onRequestPermissionsResult. That method calls sendFeedback when the
                    // first result is granted.
                    if (!hasPermissionStorage) {
                        hasPermission = false;
                        PermissionHelper.requestPermissions(NewPPSettingsActivity.this,
                                                            new String[]{
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            101,
                                                            getString(
                                                                    R.string.criticalPermissionRequest),
                                                            String.format(getString(R.string.Com_permissions_write_external_reason)),
                                                            R.drawable.hw_notify,
                                                            new String[]{
                                                                    String.format(getString(R.string.Com_permissions_manual_write_external))});
                    }
                }

                if (hasPermission) {
                    // sendFeedback writes its log file to external storage, which is why write
                    // permission is checked first.
                    sendFeedback(NewPPSettingsActivity.this, null);
                }
            }

        });

        mAboutLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(NewPPSettingsActivity.this, About.class);
                startActivity(intent);
            }

        });
    }

    private void setActionbar() {

        mActionBar = getActionBar();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so the custom view takes its size from the
        // ActionBar.LayoutParams set below.
        LinearLayout per = (LinearLayout) inflater.inflate(R.layout.new_setting_actionbar_layout,
                                                           null);

        LinearLayout mPreviousLL = (LinearLayout) per.findViewById(
                R.id.linearlayout_setting_previous);

        // The back row just finishes the activity, and the usual onPause then calls writeBack.
        mPreviousLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }

        });

        // getActionBar returns null when the theme has no action bar. In that case the custom view
        // is never shown, though its listener is already set.
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(per,
                                     new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                                                ActionBar.LayoutParams.MATCH_PARENT));

            // A fully transparent ColorDrawable replaces the icon, and hiding the title and home
            // leaves only the custom view in the bar.
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called before the static HWSettings flags are read below.
        HWSettings.getInstance(this, getWindowManager());
        // Builds the summary from resource labels. The English label always comes first, and each
        // enabled method is appended after " + ". With handwriting and pinyin enabled outside a
        // Japanese environment, the result is English label + handwriting label + pinyin label.
        String IMEString = "";

        IMEString += getString(R.string.ime_settings_english);

        // In a Japanese environment, the handwriting entry uses its Japanese label, and the
        // Zhuyin, Pinyin, Cangjie and quick Cangjie entries are left out even if enabled.
        boolean isJpn = Utility.isJapanEnv(this);

        if (HWSettings.mEnableHandWriteIM) {
            if (isJpn)
                IMEString += " + " + getString(R.string.ime_settings_jpn_handwriting);
            else {
                IMEString += " + " + getString(R.string.ime_settings_handwriting);
            }
        }

        if (!isJpn) {
            if (HWSettings.mEnableZhuyinIM) {
                IMEString += " + " + getString(R.string.ime_settings_zhuyin);
            }
            if (HWSettings.mEnablePinyinIM) {
                IMEString += " + " + getString(R.string.ime_settings_pinyin);
            }
            if (HWSettings.mEnableCangjieIM) {
                IMEString += " + " + getString(R.string.ime_settings_cangjie);
            }
            if (HWSettings.mEnableQKCangjieIM) {
                IMEString += " + " + getString(R.string.ime_settings_qkcangjie);
            }
        }
        // The voice entry needs both the voice setting from the input method screen and the static
        // Manager flag.
        if (NewInputMethodSettingActivity.getSettingVoiceEnable(this)) {
            if (Manager.Settings_Voice_Enable) {
                IMEString += " + " + getString(R.string.setting_voice_title);
            }
        }

        // strip the brand names from the summary
        IMEString = IMEString.replaceAll("\u8499\u606c", "");
        // replaceAll treats its first argument as a regular expression. Neither pattern here has
        // special characters, so both match literally.
        IMEString = IMEString.replaceAll("ZenveTia", "");
        mInputStyleSubTV.setText(IMEString);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when a screen started from this one comes to the front.
        Settings.writeBack();
    }

    private void showVibrateDialog() {

        // An earlier vibrate dialog is dismissed first. Any exception from dismiss is logged and
        // ignored, so a new dialog still opens.
        if (mVibrateDialog != null) {

            if (mVibrateDialog != null) {
                try {
                    mVibrateDialog.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "showKeyboardStyleDialog() e: " + e);
                }
            }

        }
        // A fresh dialog is built on every call. requestWindowFeature has to come before
        // setContentView, or the platform throws, so this order must be kept.
        mVibrateDialog = new Dialog(this, R.style.LodingDialog);
        mVibrateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mVibrateDialog.setContentView(R.layout.four_choose_dialog_layout);
        // The size parameters below are applied after show, to views that already exist in the
        // content set above.
        mVibrateDialog.show();
        // A back-key cancel closes the dialog without clearing the field. The next call then
        // dismisses the already closed dialog before building a new one.
        mVibrateDialog.setCancelable(true);

        // getDimension returns pixels as a float, and the cast truncates, so 280.7 becomes 280.
        // The four-row dialogs use the fourth height resources; the two-row dialogs use the small
        // ones.
        mVibrateMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(
                R.dimen.original_and_line_dialog_main_small_width),
                                                             (int) getResources().getDimension(
                                                                     R.dimen.original_and_line_dialog_main_fourth_height));
        // Because these params are RelativeLayout params, the panel's parent in the dialog layout
        // must be a RelativeLayout.
        mVibrateMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mVibrateMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mVibrateTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            (int) getResources().getDimension(
                                                                    R.dimen.original_and_line_dialog_title_small_height));
        mVibrateContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                              (int) getResources().getDimension(
                                                                      R.dimen.original_and_line_dialog_content_fourth_height));

        LinearLayout mOutsideLL = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout mMainLL = (LinearLayout) mVibrateDialog.findViewById(R.id.linearLayout_dialog);
        mMainLL.setLayoutParams(mVibrateMainParams);

        LinearLayout mTitleLL = (LinearLayout) mVibrateDialog.findViewById(R.id.linearlayout_title);
        LinearLayout mContentLL = (LinearLayout) mVibrateDialog.findViewById(
                R.id.linearLayout_content);
        mTitleLL.setLayoutParams(mVibrateTitleParams);
        mContentLL.setLayoutParams(mVibrateContentParams);

        LinearLayout layout_first = (LinearLayout) mVibrateDialog.findViewById(
                R.id.linearLayout_first);
        LinearLayout layout_second = (LinearLayout) mVibrateDialog.findViewById(
                R.id.linearLayout_second);
        LinearLayout layout_third = (LinearLayout) mVibrateDialog.findViewById(
                R.id.linearLayout_third);
        LinearLayout layout_fourth = (LinearLayout) mVibrateDialog.findViewById(
                R.id.linearLayout_fourth);
        TextView mTitleTV = (TextView) mVibrateDialog.findViewById(R.id.textview_title);
        TextView first_textview = (TextView) mVibrateDialog.findViewById(R.id.textview_first);
        TextView second_textview = (TextView) mVibrateDialog.findViewById(R.id.textview_second);
        TextView third_textview = (TextView) mVibrateDialog.findViewById(R.id.textview_third);
        TextView fourth_textview = (TextView) mVibrateDialog.findViewById(R.id.textview_fourth);
        mTitleTV.setText(getResources().getString(R.string.setting_vibrate_title));
        // Row i shows element i of the vibrate title array, so the array needs at least four
        // entries. getVibratePrefIndex relies on the same order.
        first_textview.setText(getResources().getStringArray(R.array.array_vibrate_title)[0]);
        second_textview.setText(getResources().getStringArray(R.array.array_vibrate_title)[1]);
        third_textview.setText(getResources().getStringArray(R.array.array_vibrate_title)[2]);
        fourth_textview.setText(getResources().getStringArray(R.array.array_vibrate_title)[3]);

        // Tapping outside the panel closes the dialog without changing the setting.
        mOutsideLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mVibrateDialog.dismiss();
                mVibrateDialog = null;

            }

        });

        layout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mButtonVibrateTV.setText(
                        getResources().getStringArray(R.array.array_vibrate_title)[0]);
                // The vibration strength in milliseconds (0, 10, 25, 40 for rows 0 to 3) is
                // stored as a string; getVibratePrefIndex reads it back on the next onCreate.
                Settings.setVibrate(getApplicationContext(), String.valueOf(0));

                // Clearing the field after dismiss lets the next show call skip its dismiss step.
                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }

        });

        layout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mButtonVibrateTV.setText(
                        getResources().getStringArray(R.array.array_vibrate_title)[1]);
                // The label is set from the same array index as the row, so the screen matches
                // what getVibratePrefIndex will return for this value.
                Settings.setVibrate(getApplicationContext(), String.valueOf(10));

                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }

        });

        layout_third.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mButtonVibrateTV.setText(
                        getResources().getStringArray(R.array.array_vibrate_title)[2]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(25));

                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }

        });

        layout_fourth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mButtonVibrateTV.setText(
                        getResources().getStringArray(R.array.array_vibrate_title)[3]);
                Settings.setVibrate(getApplicationContext(), String.valueOf(40));

                mVibrateDialog.dismiss();
                mVibrateDialog = null;
            }

        });
    }

    /**
     * Two-row version of the same dialog pattern. Each row saves its index as the keyboard style
     * and reformats the summary with that style's name.
     */
    private void showKeyboardStyleDialog() {

        if (mKeyboardStyleDialog != null) {

            if (mKeyboardStyleDialog != null) {
                try {
                    mKeyboardStyleDialog.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "showKeyboardStyleDialog() e: " + e);
                }
            }

        }
        mKeyboardStyleDialog = new Dialog(this, R.style.LodingDialog);
        mKeyboardStyleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mKeyboardStyleDialog.setContentView(R.layout.two_choose_dialog_layout);
        mKeyboardStyleDialog.show();
        mKeyboardStyleDialog.setCancelable(true);

        mKeyboardStyleMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(
                R.dimen.original_and_line_dialog_main_small_width),
                                                                   (int) getResources().getDimension(
                                                                           R.dimen.original_and_line_dialog_main_small_height));
        mKeyboardStyleMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mKeyboardStyleMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mKeyboardStyleTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                  (int) getResources().getDimension(
                                                                          R.dimen.original_and_line_dialog_title_small_height));
        mKeyboardStyleContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                    (int) getResources().getDimension(
                                                                            R.dimen.original_and_line_dialog_content_small_height));

        LinearLayout mOutsideLL = (LinearLayout) mKeyboardStyleDialog.findViewById(
                R.id.linearLayout_outside);
        LinearLayout mMainLL = (LinearLayout) mKeyboardStyleDialog.findViewById(
                R.id.linearLayout_dialog);
        mMainLL.setLayoutParams(mKeyboardStyleMainParams);

        LinearLayout mTitleLL = (LinearLayout) mKeyboardStyleDialog.findViewById(
                R.id.linearlayout_title);
        LinearLayout mContentLL = (LinearLayout) mKeyboardStyleDialog.findViewById(
                R.id.linearLayout_content);
        mTitleLL.setLayoutParams(mKeyboardStyleTitleParams);
        mContentLL.setLayoutParams(mKeyboardStyleContentParams);

        LinearLayout layout_first = (LinearLayout) mKeyboardStyleDialog.findViewById(
                R.id.linearLayout_first);
        LinearLayout layout_second = (LinearLayout) mKeyboardStyleDialog.findViewById(
                R.id.linearLayout_second);
        TextView mTitleTV = (TextView) mKeyboardStyleDialog.findViewById(R.id.textview_title);
        TextView first_textview = (TextView) mKeyboardStyleDialog.findViewById(R.id.textview_first);
        TextView second_textview = (TextView) mKeyboardStyleDialog.findViewById(R.id.textview_second);
        mTitleTV.setText(getResources().getString(R.string.setting_pp_ime_keyboard_style_title));
        first_textview.setText(
                getResources().getStringArray(R.array.settings_keyboard_style_list)[0]);
        second_textview.setText(
                getResources().getStringArray(R.array.settings_keyboard_style_list)[1]);

        mOutsideLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mKeyboardStyleDialog.dismiss();
                mKeyboardStyleDialog = null;

            }

        });

        layout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The field is set before setUIStyle and the summary format, both of which read
                // it.
                mHasKeyboardStyle = 0;
                Settings.setUIStyle(NewPPSettingsActivity.this, mHasKeyboardStyle);

                mKeyboardStyleTV.setText(String.format(
                        getResources().getString(R.string.setting_pp_ime_keyboard_style_summary),
                        getResources().getStringArray(R.array.settings_keyboard_style_list)[mHasKeyboardStyle]));

                mKeyboardStyleDialog.dismiss();
                mKeyboardStyleDialog = null;
            }

        });

        layout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHasKeyboardStyle = 1;
                Settings.setUIStyle(NewPPSettingsActivity.this, mHasKeyboardStyle);

                mKeyboardStyleTV.setText(String.format(
                        getResources().getString(R.string.setting_pp_ime_keyboard_style_summary),
                        getResources().getStringArray(R.array.settings_keyboard_style_list)[mHasKeyboardStyle]));

                mKeyboardStyleDialog.dismiss();
                mKeyboardStyleDialog = null;
            }

        });
    }

    /**
     * Shows the stored pen and offers Forget only when both the name and the address are
     * non-empty.
     */
    private void showScanPenInfoDialog() {

        String message = mDeviceName + "\n" + mDeviceAddress;

        // isBonded is first true when either value is empty, then inverted, so it ends true only
        // when both are set. A set name with an empty address gives false and shows the unpaired
        // message.
        boolean isBonded = mDeviceAddress.isEmpty() || mDeviceName.isEmpty();
        if (isBonded) {
            isBonded = false;
        } else {
            isBonded = true;
        }

        if (!isBonded) {
            message = getString(R.string.unpaired);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        builder.setMessage(message);
        // Confirm only closes the dialog. The field is cleared here and in the cancel listener
        // because this dialog has no outside-tap handler.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mScanPenInfoDialog = null;
            }
        });

        if (isBonded) {
            builder.setNegativeButton(R.string.forget, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The fields and saved values are cleared before forgetBluetoothScanPen runs.
                    // They stay empty even when it reports failure and the toast is shown.
                    mDeviceName = "";
                    mDeviceAddress = "";

                    Settings.setDeviceName(mDeviceName);
                    Settings.setDeviceAddress(mDeviceAddress);

                    boolean isSuccess = mBluetoothMain.forgetBluetoothScanPen(NewPPSettingsActivity.this);
                    if (isSuccess) {
                        // Hides the quality row, matching init, which hides it whenever the name
                        // is empty.
                        mIMEQualityLL.setVisibility(View.GONE);
                    } else {
                        String msg = getString(R.string.bt_warning_msg);
                        Toast.makeText(NewPPSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                    mScanPenInfoDialog = null;
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mScanPenInfoDialog = null;
            }
        });
        mScanPenInfoDialog = builder.create();
        mScanPenInfoDialog.show();

    }

    /**
     * Two-row dialog for scan image quality. A choice is saved only when it differs from the value
     * PreferenceWPSManager reports.
     */
    private void showScanImageQualityDialog() {
        if (mScanImageQulityDialog != null) {

            if (mScanImageQulityDialog != null) {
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

        mScanImageQualityMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(
                R.dimen.original_and_line_dialog_main_small_width),
                                                                      (int) getResources().getDimension(
                                                                              R.dimen.original_and_line_dialog_main_small_height));
        mScanImageQualityMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mScanImageQualityMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mScanImageQualityTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     (int) getResources().getDimension(
                                                                             R.dimen.original_and_line_dialog_title_small_height));
        mScanImageQualityContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                       (int) getResources().getDimension(
                                                                               R.dimen.original_and_line_dialog_content_small_height));

        LinearLayout mOutsideLL = (LinearLayout) mScanImageQulityDialog.findViewById(
                R.id.linearLayout_outside);
        LinearLayout mMainLL = (LinearLayout) mScanImageQulityDialog.findViewById(
                R.id.linearLayout_dialog);
        mMainLL.setLayoutParams(mScanImageQualityMainParams);

        LinearLayout mTitleLL = (LinearLayout) mScanImageQulityDialog.findViewById(
                R.id.linearlayout_title);
        LinearLayout mContentLL = (LinearLayout) mScanImageQulityDialog.findViewById(
                R.id.linearLayout_content);
        mTitleLL.setLayoutParams(mScanImageQualityTitleParams);
        mContentLL.setLayoutParams(mScanImageQualityContentParams);

        LinearLayout layout_first = (LinearLayout) mScanImageQulityDialog.findViewById(
                R.id.linearLayout_first);
        LinearLayout layout_second = (LinearLayout) mScanImageQulityDialog.findViewById(
                R.id.linearLayout_second);
        TextView mTitleTV = (TextView) mScanImageQulityDialog.findViewById(R.id.textview_title);
        TextView first_textview = (TextView) mScanImageQulityDialog.findViewById(
                R.id.textview_first);
        TextView second_textview = (TextView) mScanImageQulityDialog.findViewById(
                R.id.textview_second);
        mTitleTV.setText(getResources().getString(R.string.Image_Quality));
        first_textview.setText(getResources().getStringArray(R.array.settings_image_quality_list)[0]);
        second_textview.setText(
                getResources().getStringArray(R.array.settings_image_quality_list)[1]);

        mOutsideLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mScanImageQulityDialog.dismiss();
                mScanImageQulityDialog = null;

            }

        });

        layout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mImagaQulity = 0;
                // x is the choice reduced to 0 or 1, so here it is 0. If the manager reports 1,
                // the change flag is raised and 0 is saved through Settings; if it already reports
                // 0, nothing is written.
                int x = mImagaQulity % 2;
                Log.d("20181003devLoga", "mImagaQulity: " + mImagaQulity + " x: " + x);
                Log.d("20181003devLoga", "mPreferenceWPSManager.getScanImageQuality(): " +
                                          mPreferenceWPSManager.getScanImageQuality());
                if (x != mPreferenceWPSManager.getScanImageQuality()) {
                    mPreferenceWPSManager.setIsChangeImageQuality(true);
                    Settings.setScanImageQuality(mImagaQulity);
                }

                // The label is updated whether or not anything was written.
                mImageQulitySubTV.setText(
                        getResources().getStringArray(R.array.settings_image_quality_list)[mImagaQulity]);

                mScanImageQulityDialog.dismiss();
                mScanImageQulityDialog = null;
            }

        });

        layout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mImagaQulity = 1;
                // For the second row x is 1, so a save happens only when the manager reports
                // something other than 1.
                int x = mImagaQulity % 2;
                Log.d("20181003devLoga", "mImagaQulity: " + mImagaQulity + " x: " + x);
                Log.d("20181003devLoga", "mPreferenceWPSManager.getScanImageQuality(): " +
                                          mPreferenceWPSManager.getScanImageQuality());
                if (x != mPreferenceWPSManager.getScanImageQuality()) {
                    mPreferenceWPSManager.setIsChangeImageQuality(true);
                    Settings.setScanImageQuality(mImagaQulity);
                }

                mImageQulitySubTV.setText(
                        getResources().getStringArray(R.array.settings_image_quality_list)[mImagaQulity]);

                mScanImageQulityDialog.dismiss();
                mScanImageQulityDialog = null;
            }

        });
    }

    /**
     * Four-row dialog for handedness. Row n saves n, from 0 to 3, and shows element n of the
     * handedness list.
     */
    private void showHandednessDialog() {
        if (mHandednessDialog != null) {

            if (mHandednessDialog != null) {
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

        mHandednessMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(
                R.dimen.original_and_line_dialog_main_small_width),
                                                                (int) getResources().getDimension(
                                                                        R.dimen.original_and_line_dialog_main_fourth_height));
        mHandednessMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mHandednessMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mHandednessTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                               (int) getResources().getDimension(
                                                                       R.dimen.original_and_line_dialog_title_small_height));
        mHandednessContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 (int) getResources().getDimension(
                                                                         R.dimen.original_and_line_dialog_content_fourth_height));

        LinearLayout mOutsideLL = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_outside);
        LinearLayout mMainLL = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_dialog);
        mMainLL.setLayoutParams(mHandednessMainParams);

        LinearLayout mTitleLL = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearlayout_title);
        LinearLayout mContentLL = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_content);
        mTitleLL.setLayoutParams(mHandednessTitleParams);
        mContentLL.setLayoutParams(mHandednessContentParams);

        LinearLayout layout_first = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_first);
        LinearLayout layout_second = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_second);
        LinearLayout layout_third = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_third);
        LinearLayout layout_fourth = (LinearLayout) mHandednessDialog.findViewById(
                R.id.linearLayout_fourth);
        TextView mTitleTV = (TextView) mHandednessDialog.findViewById(R.id.textview_title);
        TextView first_textview = (TextView) mHandednessDialog.findViewById(R.id.textview_first);
        TextView second_textview = (TextView) mHandednessDialog.findViewById(R.id.textview_second);
        TextView third_textview = (TextView) mHandednessDialog.findViewById(R.id.textview_third);
        TextView fourth_textview = (TextView) mHandednessDialog.findViewById(R.id.textview_fourth);
        mTitleTV.setText(getResources().getString(R.string.settings_scan_handedness));
        // The handedness array needs at least four entries, one per row, and init indexes it with
        // the saved value.
        first_textview.setText(getResources().getStringArray(R.array.settings_handedness_list)[0]);
        second_textview.setText(getResources().getStringArray(R.array.settings_handedness_list)[1]);
        third_textview.setText(getResources().getStringArray(R.array.settings_handedness_list)[2]);
        fourth_textview.setText(getResources().getStringArray(R.array.settings_handedness_list)[3]);

        mOutsideLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHandednessDialog.dismiss();
                mHandednessDialog = null;

            }

        });

        layout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHandedness = 0;
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[mHandedness]);
                Settings.setHandednessPref(mHandedness);

                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }

        });

        layout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHandedness = 1;
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[mHandedness]);
                Settings.setHandednessPref(mHandedness);

                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }

        });

        layout_third.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHandedness = 2;
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[mHandedness]);
                Settings.setHandednessPref(mHandedness);

                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }

        });

        layout_fourth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mHandedness = 3;
                mHandednessSubTV.setText(getResources().getStringArray(R.array.settings_handedness_list)[mHandedness]);
                Settings.setHandednessPref(mHandedness);

                mHandednessDialog.dismiss();
                mHandednessDialog = null;
            }

        });
    }

    /**
     * Turns the stored vibrate string back into a dialog row: "0" gives 0, "10" gives 1, "25"
     * gives 2 and "40" gives 3. Any other number, such as "15", falls through the switch and
     * returns 0. Text that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    private int getVibratePrefIndex(final String pref) {

        int x = 0;
        int y = Integer.valueOf(pref);

        switch (y) {
            case 0:
                x = 0;
                break;
            case 10:
                x = 1;
                break;
            case 25:
                x = 2;
                break;
            case 40:
                x = 3;
                break;
        }

        return x;
    }

    /**
     * Builds a feedback mail with the current settings, device details and a collected log file.
     * It tries one fixed mail package first, then any handler, then a plain-text send, and returns
     * true in every case. SDK is the deprecated string form of the API level, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    public boolean sendFeedback(Context context, String attachment_filename) {
        // collect is called before generateLogFile writes the log file further down.
        LogCollector collector = new LogCollector(this);
        collector.collect();

        // OS info.
        String osrelease = Build.VERSION.SDK;
        String osvserioncode = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String app_name = getPackageName();
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Computes the diagonal in inches from pixel counts over physical dpi. Width 1080 px at
        // xdpi 420 is about 2.571 in and height 1920 px at ydpi 420 about 4.571 in, so sqrt(6.61 +
        // 20.90) gives about 5.25 in. Dividing the int pixel count by the float dpi keeps the
        // fraction.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        int densityDpi = dm.densityDpi;

        String content_body = getString(R.string.setting_pp_ime_feedback_summary);
        String content_sound =
                getString(R.string.setting_sound_key_title) + ": " + mHasButtonSound;
        // Uses the vibrate label currently on screen rather than the stored number.
        String content_vibrate = getString(
                R.string.setting_vibrate_title) + ": " + mButtonVibrateTV.getText().toString().trim();
        String content_space = getString(R.string.setting_space_title) + ": " + mHasEnglishWordAddSpace;

        String[] array_fullscreen = getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        String[] array_grid = getResources().getStringArray(R.array.setting_grid_mode_list);

        // getWritingPadMode and getFullScreenMode are used as indices into the grid and fullscreen
        // arrays, so they must stay within those arrays.
        String content_writing_grid =
                getString(R.string.setting_handwriting_grid_recog_title) + ": " +
                array_grid[HWSettings.getWritingPadMode()];
        String content_writing_full =
                getString(R.string.setting_handwriting_multi_recog_title) + ": " +
                array_fullscreen[HWSettings.getFullScreenMode()];
        // Reuses the summary text that onResume built.
        String content_IME =
                getString(R.string.ime_settings_activity_name) + ": " + mInputStyleSubTV.getText().toString().trim();


        String contents =
                content_body + content_sound + "\n" + content_vibrate + "\n" + content_space + "\n" +
                content_writing_grid + "\n" + content_writing_full + "\n" + content_IME;
        contents += "\n\nApp PackageName: " + app_name + "\nOS vserion Code: " + osrelease +
                    "\nOS vserion Release: " + osvserioncode + "\nmodel: " + model +
                    "\nmanufacturer: " + manufacturer + "\nscreenInches: " + screenInches +
                    "\ndpi: " + densityDpi;

        String packageName = getPackageName();
        // The lite flag, account, date and license mode are added only when the package name
        // contains the string checked here.
        if (packageName.contains("com.zenvetia.ime.freewriter.play")) {
            contents += "\n is Lite Version ? " + com.zenvetia.worldpenscan.ime.freewriter.Const.isLiteVersion;
            contents += "\n register Account = " +
                        Settings.getAccount(NewPPSettingsActivity.this);
            contents += "\n register Date = " +
                        Settings.getCurrentDate(NewPPSettingsActivity.this);
            contents += "\n register Mode = " +
                        Settings.getActiveLicenseMode(NewPPSettingsActivity.this);
        }

        PackageInfo pInfo = null;
        ApplicationInfo appInfo = null;
        // Both lookups use this app's own package name.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        String build = Integer.toString(pInfo.versionCode);
        String appName = (String) getPackageManager().getApplicationLabel(appInfo);
        // DateFormat's hh is the 12-hour clock, and the pattern has no AM/PM marker.
        String displayDate =
                (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(System.currentTimeMillis()));

        // The subject combines the app label, version name, build time, version code and the
        // timestamp.
        String mgs = "appName: " + appName + " appVersion: " + version + "." +
                     Utility.getBuildTime(this) + "." + build + " date: " + displayDate;

        String email_address = getString(R.string.setting_pp_ime_feedback_email);
        // Turns yyyy-MM-dd hh:mm:ss into yyyyMMdd_hhmmss for the log file name. The file goes at
        // the root of external storage, which is why the feedback row asks for write permission
        // first.
        String file_name = displayDate.replace(" ", "_");
        file_name = file_name.replace(":", "");
        file_name = file_name.replace("-", "");
        String file_path = Environment.getExternalStorageDirectory().toString() + File.separator +
                           file_name + ".txt";

        // also used below to decide whether the plain-text fallback is needed
        boolean isMail = collector.generateLogFile("Preface\nPreface line 2", file_path);

        String[] TO = {email_address};

        // ACTION_SEND_MULTIPLE lets the log go as a list of stream URIs.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mgs);
        emailIntent.putExtra(Intent.EXTRA_TEXT, contents);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (file_path != null && !file_path.isEmpty()) {
            // The attachment is added only if the file exists after generateLogFile.
            File fileIn = new File(file_path);
            if (fileIn.exists()) {
                Uri u;
                // From API 23 the file is shared through the FileProvider authority given here,
                // which must match a provider declared by the app. Older versions get a plain file
                // URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    u = FileProvider.getUriForFile(this, "com.zenvetia.provider.worldpenscan",
                                                   fileIn);
                } else {
                    u = Uri.parse("file://" + file_path);
                }
                uris.add(u);
            }
        }
        if (!uris.isEmpty()) {
            // attach the log file
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // The first attempt is limited to one mail app package with any MIME type. If no activity
        // handles that, the package is cleared and any app that accepts the intent is offered.
        emailIntent.setPackage("com.google.android.gm");
        emailIntent.setType("*/*");
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (Utility.isIntentAvailable(context, emailIntent)) {
            // The chooser gets a null title. NEW_TASK lets it start even when the passed context
            // is not an activity.
            context.startActivity(Intent.createChooser(emailIntent, null).addFlags(
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
            isMail = true;
        } else {
            emailIntent.setPackage(null);
            if (Utility.isIntentAvailable(context, emailIntent)) {
                context.startActivity(Intent.createChooser(emailIntent, null).addFlags(
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                isMail = true;
            }
        }
        // The plain-text fallback has no attachment. It is started through this activity, and only
        // when resolveActivity finds a handler.
        if (!isMail) {
            Intent i2 = new Intent(Intent.ACTION_SEND);
            i2.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
            i2.putExtra(Intent.EXTRA_SUBJECT, mgs);
            i2.putExtra(Intent.EXTRA_TEXT, contents);
            i2.setType("text/plain");

            i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = getPackageManager();
            ResolveInfo ri = pm.resolveActivity(i2, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null) {
                startActivity(i2);
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only a granted first result for request 101 sends feedback. Every other result, including
     * the GET_ACCOUNTS request 103 from init, shows the storage permission message with the app
     * name, unless the activity is finishing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                int[] grantResults) {
        if (requestCode == 101 && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendFeedback(NewPPSettingsActivity.this, null);
        } else if (!isFinishing()) {
            String msg = String.format(
                    getString(R.string.PermissionRequestContentExternalStorageWrite),
                    Utility.getAPPName(getApplicationContext()));
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request 104 closes this screen unless the started activity returned RESULT_OK. Other request
     * codes go to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                         final Intent data) {
        switch (requestCode) {
            case 104:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
