/*
 * Hosts the handwriting settings screen: it loads a preference hierarchy from XML, reads each
 * setting from HWSettings into local fields and preference summaries, and lets the user change
 * values through small choice dialogs. Each dialog handler writes its choice straight into
 * HWSettings and then calls updateWidgets, which re-reads every value from HWSettings, so the
 * screen always shows what HWSettings holds rather than what the fields hold. Pen color, pen
 * width, write delay and the about box use the activity's managed dialogs keyed by the DLG_* ids,
 * while the grid, multi-word and recognition-result choices build a fresh Dialog on a shared
 * three-row layout each time. onPause pushes the field copies back through the HWSettings setters
 * and ends with writeBack, and onDestroy releases the HWSettings instance set up in init.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

import java.util.List;

/**
 * A PreferenceActivity, so every dialog and listener here runs on the UI thread and may freely
 * touch the fields below without locking.
 */
public class PPHWSettingsActivity extends PreferenceActivity {

    private static final String TAG = "PPHWSettingsActivity";

    /**
     * Ids for the activity's managed dialogs: showDialog passes them to onCreateDialog, and
     * removeDialog with the same id discards the cached dialog so the next showDialog builds it
     * again from current values.
     */
    private static final int DLG_PENWIDTHIMG = 1001;

    private static final int DLG_WRITEDELAYBAR = 1002;

    private static final int DLG_PENCOLORIMG = 1003;

    private static final int DLG_ABOUT = 1004;

    private static final int DLG_HWKERNEL = 1005;

    /**
     * Static, so it survives the activity being recreated within the same process; together with
     * the stored grid flag it keeps the screen-size default from being applied a second time in
     * one process.
     */
    private static boolean first_check_voice = true;

    private static final boolean GRAYOUT = false;

    private ActionBar actionbar;

    /**
     * Obtained in init; read for the first-run grid flag and for the firmware line of the about
     * dialog.
     */
    private PreferenceWPSManager mPreferenceWPSManager;

    /**
     * Color index 0..4, matching the five buttons of the pen color dialog; refreshed by
     * updateWidgets and written back in onPause.
     */
    private int mPencolor = 0;

    /**
     * Write-delay step 0..9; the seek bar shows step n at progress n * 10.
     */
    private int mDealyseekbar = 0;

    /**
     * Pen width index 0..4, matching the five buttons of the pen width dialog.
     */
    private int mPenwidth = 0;

    /**
     * Delay step picked in the seek bar dialog but not yet saved; only the OK button hands it to
     * HWSettings.
     */
    private int nSelectItem = 0;

    /**
     * Writing pad mode 0..2 shown in the grid dialog; onPause saves any value other than 0 or 1 as
     * 2.
     */
    private int mGridRecogNumber = 0;

    /**
     * Multi-word mode 0..2 shown in the full-screen dialog; onPause saves any value other than 0
     * or 1 as 2.
     */
    private int mFullscreenMultiRecog = 0;

    private int mHwKernel = 0;

    /**
     * Copied from HWSettings by updateWidgets and written back unchanged in onPause.
     */
    private boolean mOverlapWriting = true;

    private boolean mSupplementHKSCS = false;

    private boolean mPUAConverter = false;

    /**
     * Each three-row dialog keeps its Dialog and layout params in fields; all of them are rebuilt
     * every time the matching show method runs.
     */
    private Dialog mRecogGirdDialog;

    private RelativeLayout.LayoutParams mRecogGirdMainParams;

    private LinearLayout.LayoutParams mRecogGirdTitleParams;

    private LinearLayout.LayoutParams mRecogGirdContentParams;

    private Dialog mFullScreenDialog;

    private RelativeLayout.LayoutParams mFullScreenMainParams;

    private LinearLayout.LayoutParams mFullScreenTitleParams;

    private LinearLayout.LayoutParams mFullScreenContentParams;

    private Dialog mHandWritingResultDialog;

    private RelativeLayout.LayoutParams mHandWritingResultMainParams;

    private LinearLayout.LayoutParams mHandWritingResultTitleParams;

    private LinearLayout.LayoutParams mHandWritingResultContentParams;

    /**
     * Looked up by key in init; init calls methods on them at once, so every key must exist in
     * settings_hw or init fails with a NullPointerException.
     */
    private Preference mPencolorImgPref = null;

    private Preference mDealyseekbarPref = null;

    private Preference mPenwidthImgPref = null;

    private Preference mRcognizeResultPref = null;

    private Preference mGridRecogPreference = null;;

    private Preference mFullscreenMultiRecogPreference = null;

    private CheckBoxPreference mKeySoundPref = null;

    private CheckBoxPreference mVibratePref = null;

    private CheckBoxPreference mFullWordWidthPref = null;

    private CheckBoxPreference mOverlapWritingPref = null;

    private CheckBoxPreference mSupplementHKSCSPref = null;

    private CheckBoxPreference mPUAConverterPref = null;

    private ListPreference mHWKernelPref = null;

    /**
     * Created anew by CreateSeekbarDLG; SeekBarValue writes into them, so it may only run once
     * that dialog has been built.
     */
    private SeekBar mSeekBar = null;

    private TextView mProgressText = null;

    /**
     * The button currently drawn pressed in the pen color dialog; the touch listener un-presses it
     * before moving the highlight to the touched button.
     */
    private ImageButton mPencolorIbt = null;

    /**
     * Same role as mPencolorIbt, for the pen width dialog.
     */
    private ImageButton mPenwidthIbt = null;

    /**
     * Lets inner listener classes pass the activity itself, where a bare this would mean the
     * listener.
     */
    private PPHWSettingsActivity mSelfReference = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PPLog.releaseLog(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Must run before init, which finds every preference by key in the screen this call
        // builds.
        addPreferencesFromResource(R.xml.settings_hw);

        init();

        // The custom action bar is set up last, after the preference list exists.
        setActionbar();
    }

    /**
     * Wires every preference to its listener, applies the first-run grid default, sets up
     * HWSettings and then fills all summaries through updateWidgets.
     */
    private void init() {

        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);

        // Default
        mPUAConverter = true;

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // The cast means the entry for this key in settings_hw must be a ListPreference, or a
        // ClassCastException is thrown here.
        mHWKernelPref = (ListPreference) preferenceScreen.findPreference(getString(R.string.setting_handwriting_kernel_key));

        mPencolorImgPref = preferenceScreen.findPreference(getString(R.string.setting_handwriting_colorimg_key));
        mPenwidthImgPref = preferenceScreen.findPreference(getString(R.string.setting_handwriting_widthimg_key));
        mDealyseekbarPref = preferenceScreen.findPreference(getString(R.string.setting_handwriting_timedelay_key));
        mRcognizeResultPref = preferenceScreen.findPreference(getString(R.string.setting_handwriting_result_key));
        mGridRecogPreference = preferenceScreen.findPreference(getString(R.string.setting_handwriting_grid_recog_key));
        mFullscreenMultiRecogPreference = preferenceScreen.findPreference(getString(R.string.setting_handwriting_multi_recog_key));

        PPLog.debugLog(TAG, "mHWKernelPref = " + mHWKernelPref);
        PPLog.debugLog(TAG, "mRcognizeResultPref = " + mRcognizeResultPref);

        // These three entries use click listeners, despite the class names, so a tap opens a
        // custom three-row dialog instead of the framework's own picker.
        mRcognizeResultPref.setOnPreferenceClickListener(new PPRecogResultOnPreferenceChangeListener());

        mGridRecogPreference.setOnPreferenceClickListener(new PPGridRecogOnPreferenceChangeListener());

        mFullscreenMultiRecogPreference.setOnPreferenceClickListener(new PPFullscreenMultiRecogOnPreferenceChangeListener());

        mPencolorImgPref.setOnPreferenceClickListener(new PPPencolorPrefOnPreferenceClickListener());
        mPenwidthImgPref.setOnPreferenceClickListener(new PPPenwidthPrefOnPreferenceClickListener());
        mDealyseekbarPref.setOnPreferenceClickListener(new PPTimeDelayPrefOnPreferenceClickListener());


        // The kernel list keeps the framework's list dialog; its change listener receives the
        // picked entry value as a String.
        mHWKernelPref.setOnPreferenceChangeListener(new PPHandWritingKernelOnPreferenceChangeListener());

        initSupplementHKSCSPref(preferenceScreen);

        initPUAConverterPref(preferenceScreen);

        // Measured before the first-run check, although only that branch reads it.
        double inches = getWindowScreenInches();

        // On first run pick the grid mode from the screen size
        if (mPreferenceWPSManager.getFreeWriteRecogGrid() == false && first_check_voice) {
            // Example: a 1080x1920 panel at 440 dpi on both axes gives a diagonal of about 5.007
            // inches, which is above 5 and selects mode 2; a diagonal of exactly 5.0 still takes
            // mode 0.
            if (inches <= 5) {
                HWSettings.setWritingPadMode(0);
                mGridRecogNumber = 0;
            } else {
                HWSettings.setWritingPadMode(2);
                mGridRecogNumber = 2;
            }
            // Storing the flag makes later launches skip the screen-size default and keep whatever
            // the user chose.
            mPreferenceWPSManager.setFreeWriteRecogGrid(true);
            first_check_voice = false;
        }

        HWSettings.getInstance(getApplicationContext(), getWindow().getWindowManager());
        // Passes the current locale's region code, for example "TW" or "JP", not its language.
        HWSettings.setLocaleSetting(getResources().getConfiguration().locale.getCountry());

        // Force Overlap Writing On
        HWSettings.setOverlapWritingState(true);

        // Handwriting
        updatePreference(preferenceScreen, getString(R.string.setting_handwriting_key));

        PPLog.debugLog(TAG, "HWSettings.getWaitWriting() " + HWSettings.getWaitWriting());
        PPLog.debugLog(TAG, "HWSettings.getOverlapWritingState() " + HWSettings.getOverlapWritingState());

        // Fills the field copies and every summary from HWSettings now that it has been set up.
        updateWidgets();

        PPLog.releaseLog(TAG, "onCreate Leave");
    }

   

    /**
     * Refreshes fields and summaries each time the screen returns to the foreground, so values
     * changed while it was paused are shown.
     */
    @Override
    protected void onResume() {

        super.onResume();

        PPLog.releaseLog(TAG, "onResume");

        PPLog.debugLog(TAG, "HWSettings.getWaitWriting() " + HWSettings.getWaitWriting());
        PPLog.debugLog(TAG, "HWSettings.getOverlapWritingState() " + HWSettings.getOverlapWritingState());

        updateWidgets();

        PPLog.releaseLog(TAG, "onResume Leave");
    }

    /**
     * Pushes the field copies back into HWSettings and then calls writeBack; pausing is where the
     * values gathered on this screen are handed over in one batch.
     */
    @Override
    protected void onPause() {

        super.onPause();

        PPLog.releaseLog(TAG, "onPause");

        // Multi Recog
        if (mFullscreenMultiRecog == 0) {
            HWSettings.setFullScreenMode(0);
        }
        else if (mFullscreenMultiRecog == 1) {
            HWSettings.setFullScreenMode(1);
        }
        else {
            HWSettings.setFullScreenMode(2);
        }

        // Grid Recog
        if (mGridRecogNumber == 0) {
            HWSettings.setWritingPadMode(0);
        }
        else if (mGridRecogNumber == 1) {
            HWSettings.setWritingPadMode(1);
        }
        else {
            HWSettings.setWritingPadMode(2);
        }

        HWSettings.setPenColor(mPencolor);
        HWSettings.setPenWidth(mPenwidth);
        HWSettings.setWriteDelay(mDealyseekbar);
        HWSettings.setOverlapWritingState(mOverlapWriting);
        // The value returned here is discarded; the same getHwKernel-then-setHwKernel pair is used
        // in the kernel change listener.
        HWSettings.getHwKernel(mSelfReference);
        // Saves the position of the list's current value among its entry values, which is -1 when
        // that value is null or not among them.
        HWSettings.setHwKernel(getListPrefNumber(mHWKernelPref));
        HWSettings.setSupplementHKSCS(mSupplementHKSCS);

        HWSettings.setPUAConverter(mPUAConverter);

        // Runs after every setter above, so whatever it acts on includes all the values just
        // pushed.
        HWSettings.writeBack();

        PPLog.releaseLog(TAG, "onPause Leave");
    }

    /**
     * Releases the instance that init set up through getInstance, before the base class finishes
     * destroying the activity.
     */
    @Override
    protected void onDestroy() {

        PPLog.releaseLog(TAG, "onDestroy");

        HWSettings.releaseInstance();

        PPLog.releaseLog(TAG, "onDestroy Leave");

        super.onDestroy();
    }

    /**
     * Opens the multi-word mode chooser: any earlier dialog is dismissed, a fresh one is built on
     * three_choose_dialog_layout and sized from dimension resources, and each row stores its mode
     * index in HWSettings and refreshes the screen.
     */
    private void showFullscreenDialog() {

        // dismiss can throw when the old dialog's window is no longer attached; the exception is
        // only logged so the new dialog still opens.
        if (mFullScreenDialog != null && mFullScreenDialog != null) {
            try {
                mFullScreenDialog.dismiss();
            }
            catch (Exception e) {
                Log.d(TAG, "showEncyclopediaDialog() e: " + e);
            }
        }

        mFullScreenDialog = new Dialog(this, R.style.LodingDialog);
        mFullScreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mFullScreenDialog.setContentView(R.layout.three_choose_dialog_layout);
        // Cancelling with the back key does not clear mFullScreenDialog, so the next call finds
        // the old reference and dismisses it again, which the try block tolerates.
        mFullScreenDialog.show();
        mFullScreenDialog.setCancelable(true);

        // getDimension returns pixels as a float and the cast truncates, for example 280.7 becomes
        // 280.
        mFullScreenMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_three_height));
        // These are RelativeLayout params, so in the layout file linearLayout_dialog must sit
        // directly inside a RelativeLayout for the centering rules to apply.
        mFullScreenMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mFullScreenMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mFullScreenTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));
        mFullScreenContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_three_height));

        LinearLayout linearLayout_outside = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearLayout_dialog = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearLayout_dialog);
        linearLayout_dialog.setLayoutParams(mFullScreenMainParams);

        LinearLayout linearlayout_title = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearlayout_title);
        LinearLayout linearLayout_content = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearLayout_content);
        linearlayout_title.setLayoutParams(mFullScreenTitleParams);
        linearLayout_content.setLayoutParams(mFullScreenContentParams);

        LinearLayout linearLayout_first = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearLayout_first);
        LinearLayout linearLayout_second = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearLayout_second);
        LinearLayout linearLayout_third = (LinearLayout) mFullScreenDialog.findViewById(R.id.linearLayout_third);

        TextView textView_title = (TextView) mFullScreenDialog.findViewById(R.id.textview_title);
        TextView textView_first = (TextView) mFullScreenDialog.findViewById(R.id.textview_first);
        TextView textView_second = (TextView) mFullScreenDialog.findViewById(R.id.textview_second);
        TextView textView_third = (TextView) mFullScreenDialog.findViewById(R.id.textview_third);

        // Multi-word
        textView_title.setText(getResources().getString(R.string.setting_handwriting_multi_recog_title));
        // Each row's label is an entry of the mode array, so the array needs at least three
        // entries or an ArrayIndexOutOfBoundsException is thrown.
        textView_first.setText(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[0]);
        textView_second.setText(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[1]);
        textView_third.setText(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[2]);

        // The outer layout surrounds the centered panel, so a tap outside the panel closes the
        // dialog without changing the mode.
        linearLayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFullScreenDialog.dismiss();
                mFullScreenDialog = null;
            }
        });

        linearLayout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row sets the field and summary first, stores the mode in HWSettings, lets
                // updateWidgets re-read everything, and only then closes the dialog and clears the
                // field.
                mFullscreenMultiRecog = 0;
                mFullscreenMultiRecogPreference.setSummary(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[mFullscreenMultiRecog]);
                HWSettings.setFullScreenMode(mFullscreenMultiRecog);

                updateWidgets();
                mFullScreenDialog.dismiss();
                mFullScreenDialog = null;
            }
        });

        linearLayout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFullscreenMultiRecog = 1;
                mFullscreenMultiRecogPreference.setSummary(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[mFullscreenMultiRecog]);
                HWSettings.setFullScreenMode(mFullscreenMultiRecog);

                updateWidgets();
                mFullScreenDialog.dismiss();
                mFullScreenDialog = null;
            }
        });

        linearLayout_third.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFullscreenMultiRecog = 2;
                mFullscreenMultiRecogPreference.setSummary(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[mFullscreenMultiRecog]);
                HWSettings.setFullScreenMode(mFullscreenMultiRecog);

                updateWidgets();
                mFullScreenDialog.dismiss();
                mFullScreenDialog = null;
            }
        });
    }

    /**
     * Opens the grid mode chooser; it follows the same steps as showFullscreenDialog but uses the
     * grid mode array and the writing pad mode.
     */
    private void showRecogGridDialog() {

        // As in showFullscreenDialog, a failing dismiss is only logged so the new dialog still
        // opens.
        if (mRecogGirdDialog != null && mRecogGirdDialog != null) {
            try {
                mRecogGirdDialog.dismiss();
            }
            catch (Exception e) {
                Log.d(TAG, "showEncyclopediaDialog() e: " + e);
            }
        }

        mRecogGirdDialog = new Dialog(this, R.style.LodingDialog);
        mRecogGirdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRecogGirdDialog.setContentView(R.layout.three_choose_dialog_layout);
        mRecogGirdDialog.show();
        mRecogGirdDialog.setCancelable(true);

        mRecogGirdMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_three_height));
        mRecogGirdMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mRecogGirdMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mRecogGirdTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));
        mRecogGirdContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_three_height));

        // Like the other choosers, this relies on the layout's ids, and on linearLayout_dialog
        // having a RelativeLayout parent.
        LinearLayout linearLayout_outside = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearLayout_dialog = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearLayout_dialog);
        linearLayout_dialog.setLayoutParams(mRecogGirdMainParams);

        LinearLayout linearlayout_title = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearlayout_title);
        LinearLayout linearLayout_content = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearLayout_content);
        linearlayout_title.setLayoutParams(mRecogGirdTitleParams);
        linearLayout_content.setLayoutParams(mRecogGirdContentParams);

        LinearLayout linearLayout_first = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearLayout_first);
        LinearLayout linearLayout_second = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearLayout_second);
        LinearLayout linearLayout_third = (LinearLayout) mRecogGirdDialog.findViewById(R.id.linearLayout_third);

        TextView textView_title = (TextView) mRecogGirdDialog.findViewById(R.id.textview_title);
        TextView textView_first = (TextView) mRecogGirdDialog.findViewById(R.id.textview_first);
        TextView textView_second = (TextView) mRecogGirdDialog.findViewById(R.id.textview_second);
        TextView textView_third = (TextView) mRecogGirdDialog.findViewById(R.id.textview_third);

        textView_title.setText(getResources().getString(R.string.setting_handwriting_grid_recog_title));
        textView_first.setText(getResources().getStringArray(R.array.setting_grid_mode_list)[0]);
        textView_second.setText(getResources().getStringArray(R.array.setting_grid_mode_list)[1]);
        textView_third.setText(getResources().getStringArray(R.array.setting_grid_mode_list)[2]);

        linearLayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecogGirdDialog.dismiss();
                mRecogGirdDialog = null;
            }
        });

        // Each row's index, 0, 1 or 2, is both the array entry shown and the writing pad mode
        // stored, so the array order must match the mode numbers.
        linearLayout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mGridRecogPreference.setSummary(getResources().getStringArray(R.array.setting_grid_mode_list)[0]);

                mGridRecogNumber = 0;
                HWSettings.setWritingPadMode(0);

                updateWidgets();
                mRecogGirdDialog.dismiss();
                mRecogGirdDialog = null;
            }
        });

        linearLayout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mGridRecogPreference.setSummary(getResources().getStringArray(R.array.setting_grid_mode_list)[1]);

                mGridRecogNumber = 1;
                HWSettings.setWritingPadMode(1);

                updateWidgets();
                mRecogGirdDialog.dismiss();
                mRecogGirdDialog = null;
            }
        });

        linearLayout_third.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mGridRecogPreference.setSummary(getResources().getStringArray(R.array.setting_grid_mode_list)[2]);

                mGridRecogNumber = 2;
                HWSettings.setWritingPadMode(2);

                updateWidgets();
                mRecogGirdDialog.dismiss();
                mRecogGirdDialog = null;
            }
        });
    }

    /**
     * Opens the recognition-result chooser; unlike the other two, the choice is not kept in a
     * field, so it goes straight to HWSettings and is not pushed again in onPause.
     */
    private void showHandwritingResultDialog() {

        if (mHandWritingResultDialog != null && mHandWritingResultDialog != null) {
            try {
                mHandWritingResultDialog.dismiss();
            }
            catch (Exception e) {
                Log.d(TAG, "showEncyclopediaDialog() e: " + e);
            }
        }

        mHandWritingResultDialog = new Dialog(this, R.style.LodingDialog);
        mHandWritingResultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mHandWritingResultDialog.setContentView(R.layout.three_choose_dialog_layout);
        mHandWritingResultDialog.show();
        mHandWritingResultDialog.setCancelable(true);

        mHandWritingResultMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_three_height));
        mHandWritingResultMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mHandWritingResultMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        mHandWritingResultTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));
        mHandWritingResultContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_three_height));

        LinearLayout linearLayout_outside = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearLayout_dialog = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearLayout_dialog);
        linearLayout_dialog.setLayoutParams(mHandWritingResultMainParams);

        LinearLayout linearlayout_title = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearlayout_title);
        LinearLayout linearLayout_content = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearLayout_content);
        linearlayout_title.setLayoutParams(mHandWritingResultTitleParams);
        linearLayout_content.setLayoutParams(mHandWritingResultContentParams);

        LinearLayout linearLayout_first = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearLayout_first);
        LinearLayout linearLayout_second = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearLayout_second);
        LinearLayout linearLayout_third = (LinearLayout) mHandWritingResultDialog.findViewById(R.id.linearLayout_third);

        TextView textView_title = (TextView) mHandWritingResultDialog.findViewById(R.id.textview_title);
        TextView textView_first = (TextView) mHandWritingResultDialog.findViewById(R.id.textview_first);
        TextView textView_second = (TextView) mHandWritingResultDialog.findViewById(R.id.textview_second);
        TextView textView_third = (TextView) mHandWritingResultDialog.findViewById(R.id.textview_third);

        textView_title.setText(getResources().getString(R.string.setting_handwriting_result_title));
        textView_first.setText(getResources().getStringArray(R.array.setting_handwriting_result_list)[0]);
        textView_second.setText(getResources().getStringArray(R.array.setting_handwriting_result_list)[1]);
        textView_third.setText(getResources().getStringArray(R.array.setting_handwriting_result_list)[2]);

        linearLayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandWritingResultDialog.dismiss();
                mHandWritingResultDialog = null;
            }
        });

        linearLayout_first.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // updateWidgets below replaces this summary with one of the setting_recog_result_*
                // strings for the same index.
                mRcognizeResultPref.setSummary(getResources().getStringArray(R.array.setting_handwriting_result_list)[0]);

                // Only traditional characters
                HWSettings.setRecognizeResult(0);

                updateWidgets();
                mHandWritingResultDialog.dismiss();
                mHandWritingResultDialog = null;
            }
        });

        linearLayout_second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mRcognizeResultPref.setSummary(getResources().getStringArray(R.array.setting_handwriting_result_list)[1]);

                // Only simplified characters
                HWSettings.setRecognizeResult(1);

                updateWidgets();
                mHandWritingResultDialog.dismiss();
                mHandWritingResultDialog = null;
            }
        });

        linearLayout_third.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mRcognizeResultPref.setSummary(getResources().getStringArray(R.array.setting_handwriting_result_list)[2]);

                // Both traditional and simplified characters
                HWSettings.setRecognizeResult(2);

                updateWidgets();
                mHandWritingResultDialog.dismiss();
                mHandWritingResultDialog = null;
            }
        });
    }



    /**
     * Shows the stored converter state as a checkbox and a "label yes/no" summary, and keeps
     * mPUAConverter, the checkbox and HWSettings in step on each tap.
     */
    private void initPUAConverterPref(PreferenceScreen root) {

        // The cast means the entry for this key must be a CheckBoxPreference.
        CheckBoxPreference puaConverterPref = (CheckBoxPreference) root.findPreference(this.getString(R.string.settings_pua_converter_key));

        mPUAConverter = HWSettings.getPUAConverter(PPHWSettingsActivity.this);

        if (mPUAConverter == false) {

            puaConverterPref.setChecked(false);
            puaConverterPref.setSummary(this.getString(R.string.Enable_Unicode_PUA_Converter) + " " + this.getString(R.string.no));
        } else {

            puaConverterPref.setChecked(true);

            puaConverterPref.setSummary(this.getString(R.string.Enable_Unicode_PUA_Converter) + " " + this.getString(R.string.yes));

        }

        puaConverterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The framework has already toggled the checkbox before calling this listener; the
                // field is toggled too, and setChecked from it keeps box and field equal, since
                // both started equal in the code above.
                mPUAConverter = !mPUAConverter;
                if (mPUAConverter == false) {

                    ((CheckBoxPreference) preference).setChecked(false);
                    preference.setSummary(PPHWSettingsActivity.this.getString(R.string.Enable_Unicode_PUA_Converter) + " " + PPHWSettingsActivity.this.getString(R.string.no));

                } else {

                    ((CheckBoxPreference) preference).setChecked(true);
                    preference.setSummary(PPHWSettingsActivity.this.getString(R.string.Enable_Unicode_PUA_Converter) + " " + PPHWSettingsActivity.this.getString(R.string.yes));

                }

                // Stored at once, and stored again from the field in onPause.
                HWSettings.setPUAConverter(mPUAConverter);

                // Returning false lets the framework continue its default click handling for this
                // preference.
                return false;
            }
        });

    }

    /**
     * Same toggle scheme as initPUAConverterPref, for the HKSCS option, with setChecked taking the
     * field value directly.
     */
    private void initSupplementHKSCSPref(PreferenceScreen root) {

        CheckBoxPreference supplementHKSCSPref = (CheckBoxPreference) root.findPreference(getString(R.string.settings_hw_recog_hk_key));

        mSupplementHKSCS = HWSettings.getSupplementHKSCS(this);
        supplementHKSCSPref.setChecked(mSupplementHKSCS);

        if (mSupplementHKSCS == false) {
            supplementHKSCSPref.setSummary(this.getString(R.string.Additional_Support_for_HKSCS) + " "
                    + this.getString(R.string.no));
        } else {
            supplementHKSCSPref.setSummary(this.getString(R.string.Additional_Support_for_HKSCS) + " "
                    + this.getString(R.string.yes));
        }

        supplementHKSCSPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Box and field are both flipped once per click, so after this line the field
                // matches the state the framework just gave the box.
                mSupplementHKSCS = !mSupplementHKSCS;

                ((CheckBoxPreference) preference).setChecked(mSupplementHKSCS);
                if (mSupplementHKSCS == false) {
                    preference.setSummary(PPHWSettingsActivity.this.getString(R.string.Additional_Support_for_HKSCS) + " "
                            + PPHWSettingsActivity.this.getString(R.string.no));
                } else {
                    preference.setSummary(PPHWSettingsActivity.this.getString(R.string.Additional_Support_for_HKSCS) + " "
                            + PPHWSettingsActivity.this.getString(R.string.yes));
                }

                HWSettings.setSupplementHKSCS(mSupplementHKSCS);

                return false;
            }
        });
    }

    /**
     * Replaces the action bar contents with a custom layout whose back area closes the screen.
     */
    private void setActionbar() {

        actionbar = this.getActionBar();

        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout actionbarLayout = (LinearLayout) inflater.inflate(R.layout.pphw_setting_actionbar_layout,
                null);

        LinearLayout previousLayout = (LinearLayout) actionbarLayout.findViewById(R.id.linearlayout_setting_previous);

        // The listener is attached even if no action bar exists below, in which case the layout is
        // never shown.
        previousLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        if (actionbar != null) {

            actionbar.setDisplayShowCustomEnabled(true);

            actionbar.setCustomView(actionbarLayout,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));

            // ColorDrawable(0) is a fully transparent color, so no icon is visible.
            actionbar.setIcon(new ColorDrawable(0));

            actionbar.setDisplayShowTitleEnabled(false);

            actionbar.setDisplayShowHomeEnabled(false);

        }

    }

    /**
     * Returns the screen diagonal in inches from the pixel size and dpi on each axis:
     * sqrt((width/xdpi)^2 + (height/ydpi)^2).
     */
    public double getWindowScreenInches() {

        DisplayMetrics dm = new DisplayMetrics();

        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // widthPixels is an int and xdpi a float, so this is floating-point division and nothing
        // is truncated; for example 1080 / 440 is about 2.455.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);

        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        double inches = Math.sqrt(x + y);

        return inches;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Removes the preference with this key when it has an intent that no installed activity can
     * handle; a missing key, or a preference with no intent, leaves the screen as it is.
     */
    public void updatePreference(PreferenceGroup root, String key) {

        PPLog.releaseLog(TAG, "updatePreference");

        PPLog.debugLog(TAG, "locating preference for key = " + key);

        Preference pref = root.findPreference(key);

        if (pref == null) {

            PPLog.releaseLog(TAG, "updatePreference Leave, specified preference not found");

            return;
        }

        Intent intent = pref.getIntent();

        if (intent != null) {

            PPLog.debugLog(TAG, "Intent retrieved");

            // An empty result means starting this intent would find no target.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

            PPLog.debugLog(TAG, "list size = " + list.size());

            if (list.size() == 0) {
                // removePreference only detaches direct children of root, so a match found deeper
                // in the tree stays in place and bRet is false.
                boolean bRet = root.removePreference(pref);
                PPLog.debugLog(TAG, "remove result = " + bRet);
            }
        }

        PPLog.releaseLog(TAG, "updatePreference Leave");
    }

    /**
     * Removes the preference with this key without any check; a second call for the same key finds
     * nothing and returns, so repeated calls are harmless.
     */
    public void removePreference2(PreferenceGroup root, String key) {

        PPLog.releaseLog(TAG, "removePreference2");

        PPLog.debugLog(TAG, "locating preference for key = " + key);

        Preference pref = root.findPreference(key);

        if (pref == null) {

            PPLog.releaseLog(TAG, "removePreference2 Leave, specified preference not found");

            return;
        }

        boolean bRet = root.removePreference(pref);

        PPLog.releaseLog(TAG, "removePreference2 Leave, remove result = " + bRet);
    }

    /**
     * Maps the list's current value to its position among the entry values; for entry values "0"
     * and "1" with current value "1" it returns 1.
     */
    private int getListPrefNumber(ListPreference aPreference) {

        String value = aPreference.getValue();

        int nIdx = aPreference.findIndexOfValue(value);

        return nIdx;
    }

    /**
     * Re-reads every setting from HWSettings, copies it into the fields and rewrites the
     * summaries; each dialog handler calls it after storing a change, so HWSettings is what the
     * screen reflects.
     */
    private void updateWidgets() {

        PPLog.releaseLog(TAG, "updateWidgets");

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Hides the kernel entry on every refresh; after the first call it is no longer found and
        // nothing happens, while mHWKernelPref still holds the object and is updated below.
        removePreference2(preferenceScreen, getString(R.string.setting_handwriting_kernel_key));

        // Hide the recognition result option in the Japan environment
        if (Utility.isJapanEnv(this)) {
            removePreference2(preferenceScreen, getString(R.string.setting_handwriting_result_key));
        }

        // The modes read from HWSettings are used directly as array indexes, so they must stay
        // within the arrays' lengths or an ArrayIndexOutOfBoundsException is thrown.
        mGridRecogPreference.setSummary(getResources().getStringArray(R.array.setting_fullscreen_mode_list)[HWSettings.getFullScreenMode()]);

        mGridRecogPreference.setSummary(getResources().getStringArray(R.array.setting_grid_mode_list)[HWSettings.getWritingPadMode()]);

        mRcognizeResultPref.setSummary(getResources().getStringArray(R.array.setting_handwriting_result_list)[HWSettings.getRecognizeResult()]);

        // These copies are what onPause writes back, so a value changed in HWSettings by a dialog
        // survives the pause only because this refresh picks it up.
        mPencolor = HWSettings.getPenColor();
        mPenwidth = HWSettings.getPenWidth();
        mDealyseekbar = HWSettings.getWriteDelay();
        mOverlapWriting = HWSettings.getOverlapWritingState();
        mFullscreenMultiRecog = HWSettings.getFullScreenMode();
        mGridRecogNumber = HWSettings.getWritingPadMode();

        // setValueIndex expects an index within the list's entries.
        mHWKernelPref.setValueIndex(HWSettings.getHwKernel(this));
        mSupplementHKSCS = HWSettings.getSupplementHKSCS(this);
        if (mSupplementHKSCSPref != null) {
            mSupplementHKSCSPref.setChecked(mSupplementHKSCS);
        }

        mPUAConverter = HWSettings.getPUAConverter(this);
        if (mPUAConverterPref != null) {
            mPUAConverterPref.setChecked(mPUAConverter);
        }

        // Multi-word
        String[] allMode = getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        mFullscreenMultiRecogPreference.setSummary(allMode[HWSettings.getFullScreenMode()]);

        // Grid-word
        String[] gridMode = getResources().getStringArray(R.array.setting_grid_mode_list);
        mGridRecogPreference.setSummary(gridMode[HWSettings.getWritingPadMode()]);

        // A value outside 0..2 matches no case and keeps the summary set from the array above.
        switch (HWSettings.getRecognizeResult()) {

        case 0:

            mRcognizeResultPref.setSummary(R.string.setting_recog_result_only_tc);

            break;

        case 1:

            mRcognizeResultPref.setSummary(R.string.setting_recog_result_only_sc);

            break;

        case 2:

            mRcognizeResultPref.setSummary(R.string.setting_recog_result_both);

            break;
        }

        String hwKernels[] = getResources().getStringArray(R.array.hw_kernel_lists);
        int hwKernel = HWSettings.getHwKernel(this);
        // Kernel 0 always gets the first entry; kernel 1 gets the second only in the Japan
        // environment, and any other case leaves the summary unchanged.
        switch (hwKernel) {
        case 0:
            PPLog.debugLog(TAG, "hwKernels[HWSettings.HW_KERNEL_TRADITIONAL_CHINESE] = "
                    + hwKernels[0]);
            mHWKernelPref.setSummary(hwKernels[0]);
            break;
        case 1:
            if (Utility.isJapanEnv(this)) {
                PPLog.debugLog(TAG, "hwKernels[HWSettings.HW_KERNEL_JAPANESE] = "
                        + hwKernels[1]);
                mHWKernelPref.setSummary(hwKernels[1]);
            }
            break;
        }

        // Color

        switch (HWSettings.getPenColor()) {

        case 0:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_black);
            break;

        case 1:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_red);
            break;

        case 2:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_green);
            break;

        case 3:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_blue);
            break;

        case 4:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_yellow);
            break;

        }

        // Width
        switch (HWSettings.getPenWidth()) {

        case 0:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_0);
            break;

        case 1:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_1);
            break;

        case 2:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_2);
            break;

        case 3:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_3);
            break;

        case 4:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_4);
            break;

        }
        // Delay
        switch (HWSettings.getWriteDelay()) {

        case 0:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_0);
            break;

        case 1:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_1);
            break;

        case 2:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_2);
            break;

        case 3:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_3);
            break;

        case 4:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_4);
            break;

        case 5:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_5);
            break;

        case 6:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_6);
            break;

        case 7:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_7);
            break;

        case 8:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_8);
            break;

        case 9:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_9);
            break;

        }
    }

    /**
     * Sets the slider and its label to the stored delay step: step n shows setting_write_delay_n
     * at progress n * 10, for example step 3 at progress 30.
     */
    public void SeekBarValue() {

        switch (HWSettings.getWriteDelay()) {

        case 0:
            mProgressText.setText(R.string.setting_write_delay_0);
            // setProgress calls the change listener whenever the progress actually changes, which
            // also sets nSelectItem to this same step.
            mSeekBar.setProgress(0);
            break;

        case 1:
            mProgressText.setText(R.string.setting_write_delay_1);
            mSeekBar.setProgress(10);
            break;

        case 2:
            mProgressText.setText(R.string.setting_write_delay_2);
            mSeekBar.setProgress(20);
            break;

        case 3:
            mProgressText.setText(R.string.setting_write_delay_3);
            mSeekBar.setProgress(30);
            break;

        case 4:
            mProgressText.setText(R.string.setting_write_delay_4);
            mSeekBar.setProgress(40);
            break;

        case 5:
            mProgressText.setText(R.string.setting_write_delay_5);
            mSeekBar.setProgress(50);
            break;

        case 6:
            mProgressText.setText(R.string.setting_write_delay_6);
            mSeekBar.setProgress(60);
            break;

        case 7:
            mProgressText.setText(R.string.setting_write_delay_7);
            mSeekBar.setProgress(70);
            break;

        case 8:
            mProgressText.setText(R.string.setting_write_delay_8);
            mSeekBar.setProgress(80);
            break;

        case 9:
            mProgressText.setText(R.string.setting_write_delay_9);
            mSeekBar.setProgress(90);
            break;
        }

    }

    /**
     * Called by showDialog only when no cached dialog exists for the id; an id with no case yields
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

        case DLG_PENWIDTHIMG:

            return CreatePenwidthDLG();

        case DLG_WRITEDELAYBAR:

            return CreateSeekbarDLG();

        case DLG_PENCOLORIMG:

            return CreatePencolorDLG();

        case DLG_ABOUT:

            return CreateAboutDLG();
        }
        return null;
    }

    /**
     * Builds the write-delay dialog: a label showing the current step, a prompt, and a slider from
     * 0 to 90 that snaps to multiples of 10, with OK saving the step and Cancel restoring the
     * stored one.
     */
    Dialog CreateSeekbarDLG() {

        SeekBar.OnSeekBarChangeListener seekBarChangeLis = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Snap the progress to the nearest step of 10
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Each band rounds to the nearest multiple of 10: for example 14 snaps to 10 and
                // step 1, 15 snaps to 20 and step 2. The setProgress call re-enters this method
                // once with the snapped value, which lies in the same band and maps to itself, so
                // the recursion stops.
                if (progress >= 0 && progress <= 4) {
                    mSeekBar.setProgress(0);
                    nSelectItem = 0;
                    mProgressText.setText(R.string.setting_write_delay_0);
                } else if (progress >= 5 && progress <= 14) {
                    mSeekBar.setProgress(10);
                    nSelectItem = 1;
                    mProgressText.setText(R.string.setting_write_delay_1);
                } else if (progress >= 15 && progress <= 24) {
                    mSeekBar.setProgress(20);
                    nSelectItem = 2;
                    mProgressText.setText(R.string.setting_write_delay_2);
                } else if (progress >= 25 && progress <= 34) {
                    mSeekBar.setProgress(30);
                    nSelectItem = 3;
                    mProgressText.setText(R.string.setting_write_delay_3);
                } else if (progress >= 35 && progress <= 44) {
                    mSeekBar.setProgress(40);
                    nSelectItem = 4;
                    mProgressText.setText(R.string.setting_write_delay_4);
                } else if (progress >= 45 && progress <= 54) {
                    mSeekBar.setProgress(50);
                    nSelectItem = 5;
                    mProgressText.setText(R.string.setting_write_delay_5);
                } else if (progress >= 55 && progress <= 64) {
                    mSeekBar.setProgress(60);
                    nSelectItem = 6;
                    mProgressText.setText(R.string.setting_write_delay_6);
                } else if (progress >= 65 && progress <= 74) {
                    mSeekBar.setProgress(70);
                    nSelectItem = 7;
                    mProgressText.setText(R.string.setting_write_delay_7);
                } else if (progress >= 75 && progress <= 84) {
                    mSeekBar.setProgress(80);
                    nSelectItem = 8;
                    mProgressText.setText(R.string.setting_write_delay_8);
                } else if (progress >= 85) {
                    mSeekBar.setProgress(90);
                    nSelectItem = 9;
                    mProgressText.setText(R.string.setting_write_delay_9);
                }
            }

        };

        DialogInterface.OnClickListener m2ChangeLis = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saves the step last reached by the slider, refreshes the summaries, then
                // discards the dialog so the next opening starts from the saved step.
                HWSettings.setWriteDelay(nSelectItem);
                updateWidgets();
                removeDialog(DLG_WRITEDELAYBAR);
            }

        };

        DialogInterface.OnClickListener m5ChangeLis = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Resets the slider to the stored step, which through the change listener also
                // resets nSelectItem, before discarding the dialog.
                SeekBarValue();

                removeDialog(DLG_WRITEDELAYBAR);
            }

        };

        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        // Raw pixel padding, not scaled by screen density.
        layout.setPadding(6, 6, 6, 6);

        layout.setGravity(Gravity.CENTER);

        mProgressText = new TextView(this);
        mProgressText.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mProgressText, params);

        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getResources().getString(R.string.setting_choose_timedelay));
        tv.setTextSize(getResources().getDimension(R.dimen.dialog_text));
        layout.addView(tv, params);

        mSeekBar = new SeekBar(this);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeLis);
        layout.addView(mSeekBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ten positions, 0 to 90 in tens, one per delay step.
        mSeekBar.setMax(90);

        mProgressText.setTextSize(32);
        // Runs only after mSeekBar and mProgressText both exist, since SeekBarValue writes into
        // both.
        SeekBarValue();

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        // Cancelling with the back key runs neither button listener, so the dialog is not removed
        // and the next showDialog reuses it as it was left.
        mBuilder.setCancelable(true);
        mBuilder.setView(layout);
        mBuilder.setNegativeButton(android.R.string.cancel, m5ChangeLis);
        mBuilder.setPositiveButton(android.R.string.ok, m2ChangeLis);

        return mBuilder.create();
    }

    /**
     * Builds the pen color dialog: a prompt and five image buttons whose ids ImageButton0..4 map
     * to color indexes 0..4; a tap stores the color, refreshes the screen and discards the dialog.
     */
    Dialog CreatePencolorDLG() {

        View.OnTouchListener ibtouchLis = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // mPencolorIbt is set by the highlight switch below; moving the pressed state here
                // marks the touched button before the click arrives.
                mPencolorIbt.setPressed(false);
                mPencolorIbt = (ImageButton) v;
                mPencolorIbt.setPressed(true);
                // Returning false leaves the touch unconsumed, so the button still receives its
                // click.
                return false;
            }

        };

        View.OnClickListener m1ChangeLis = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {

                case R.id.ImageButton0:
                    HWSettings.setPenColor(0);
                    break;

                case R.id.ImageButton1:
                    HWSettings.setPenColor(1);
                    break;

                case R.id.ImageButton2:
                    HWSettings.setPenColor(2);
                    break;

                case R.id.ImageButton3:
                    HWSettings.setPenColor(3);
                    break;

                case R.id.ImageButton4:
                    HWSettings.setPenColor(4);
                    break;

                // Only the five ids set below can arrive here, so the default case leaves the
                // color as it was.
                default:

                    break;
                }

                updateWidgets();
                removeDialog(DLG_PENCOLORIMG);
            }

        };

        // One params object is shared by the prompt and all five buttons, each filling the width
        // of the vertical layout.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setGravity(Gravity.CENTER);

        TextView tv8 = new TextView(this);

        tv8.setGravity(Gravity.CENTER);

        tv8.setText(getResources().getString(R.string.setting_choose_pencolor));
        tv8.setTextSize(getResources().getDimension(R.dimen.dialog_text));

        layout.addView(tv8, params);

        ImageButton ibtn = new ImageButton(this);
        ibtn.setImageResource(R.drawable.setting_color_black);
        ibtn.setOnClickListener(m1ChangeLis);
        ibtn.setOnTouchListener(ibtouchLis);
        ibtn.setId(R.id.ImageButton0);
        layout.addView(ibtn, params);

        ImageButton ibtn1 = new ImageButton(this);
        ibtn1.setImageResource(R.drawable.setting_color_red);
        ibtn1.setOnClickListener(m1ChangeLis);
        ibtn1.setOnTouchListener(ibtouchLis);
        ibtn1.setId(R.id.ImageButton1);
        layout.addView(ibtn1, params);

        ImageButton ibtn2 = new ImageButton(this);
        ibtn2.setImageResource(R.drawable.setting_color_green);
        ibtn2.setOnClickListener(m1ChangeLis);
        ibtn2.setOnTouchListener(ibtouchLis);
        ibtn2.setId(R.id.ImageButton2);
        layout.addView(ibtn2, params);

        ImageButton ibtn3 = new ImageButton(this);
        ibtn3.setImageResource(R.drawable.setting_color_blue);
        ibtn3.setOnClickListener(m1ChangeLis);
        ibtn3.setOnTouchListener(ibtouchLis);
        ibtn3.setId(R.id.ImageButton3);
        layout.addView(ibtn3, params);

        ImageButton ibtn4 = new ImageButton(this);
        ibtn4.setImageResource(R.drawable.setting_color_yellow);
        ibtn4.setOnClickListener(m1ChangeLis);
        ibtn4.setOnTouchListener(ibtouchLis);
        ibtn4.setId(R.id.ImageButton4);
        layout.addView(ibtn4, params);

        // Highlight the current pen color
        switch (HWSettings.getPenColor()) {
        case 0:
            ibtn.setPressed(true);
            mPencolorIbt = ibtn;
            break;

        case 1:
            ibtn1.setPressed(true);
            mPencolorIbt = ibtn1;
            break;

        case 2:
            ibtn2.setPressed(true);
            mPencolorIbt = ibtn2;
            break;

        case 3:
            ibtn3.setPressed(true);
            mPencolorIbt = ibtn3;
            break;

        case 4:
            ibtn4.setPressed(true);
            mPencolorIbt = ibtn4;
            break;
        }

        // The scroll view keeps all five buttons reachable when the dialog is shorter than its
        // content.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);

        // No buttons are added: the choice is made by tapping a color, and the back key cancels
        // while keeping the cached dialog.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);

        mBuilder.setCancelable(true);

        mBuilder.setView(scroll);

        return mBuilder.create();
    }

    /**
     * Builds the pen width dialog in the same way as the pen color dialog, with buttons
     * ImageButton0..4 mapped to width indexes 0..4.
     */
    Dialog CreatePenwidthDLG() {

        View.OnTouchListener ibtouchLis = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mPenwidthIbt.setPressed(false);
                mPenwidthIbt = (ImageButton) v;
                mPenwidthIbt.setPressed(true);
                return false;
            }

        };

        View.OnClickListener m1ChangeLis = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {

                case R.id.ImageButton0:
                    HWSettings.setPenWidth(0);
                    break;

                case R.id.ImageButton1:
                    HWSettings.setPenWidth(1);
                    break;

                case R.id.ImageButton2:
                    HWSettings.setPenWidth(2);
                    break;

                case R.id.ImageButton3:
                    HWSettings.setPenWidth(3);
                    break;

                case R.id.ImageButton4:
                    HWSettings.setPenWidth(4);
                    break;

                default:
                    break;
                }

                updateWidgets();
                removeDialog(DLG_PENWIDTHIMG);
            }

        };

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setGravity(Gravity.CENTER);

        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getResources().getString(R.string.setting_handwriting_strokewidth_title));
        tv.setTextSize(getResources().getDimension(R.dimen.dialog_text));
        layout.addView(tv, params);

        final ImageButton ibtn = new ImageButton(this);
        ibtn.setImageResource(R.drawable.setting_2px);
        ibtn.setOnClickListener(m1ChangeLis);
        ibtn.setOnTouchListener(ibtouchLis);
        ibtn.setId(R.id.ImageButton0);
        layout.addView(ibtn, params);

        final ImageButton ibtn1 = new ImageButton(this);
        ibtn1.setImageResource(R.drawable.setting_4px);
        ibtn1.setOnClickListener(m1ChangeLis);
        ibtn1.setOnTouchListener(ibtouchLis);
        ibtn1.setId(R.id.ImageButton1);
        layout.addView(ibtn1, params);

        final ImageButton ibtn2 = new ImageButton(this);
        ibtn2.setImageResource(R.drawable.setting_6px);
        ibtn2.setOnClickListener(m1ChangeLis);
        ibtn2.setOnTouchListener(ibtouchLis);
        ibtn2.setId(R.id.ImageButton2);
        layout.addView(ibtn2, params);

        final ImageButton ibtn3 = new ImageButton(this);
        ibtn3.setImageResource(R.drawable.setting_12px);
        ibtn3.setOnClickListener(m1ChangeLis);
        ibtn3.setOnTouchListener(ibtouchLis);
        ibtn3.setId(R.id.ImageButton3);
        layout.addView(ibtn3, params);

        final ImageButton ibtn4 = new ImageButton(this);
        ibtn4.setImageResource(R.drawable.setting_18px);
        ibtn4.setOnClickListener(m1ChangeLis);
        ibtn4.setOnTouchListener(ibtouchLis);
        ibtn4.setId(R.id.ImageButton4);
        layout.addView(ibtn4, params);

        // Highlights the stored width; an index outside 0..4 highlights none and leaves
        // mPenwidthIbt as it was.
        switch (HWSettings.getPenWidth()) {
        case 0:
            ibtn.setPressed(true);
            mPenwidthIbt = ibtn;
            break;

        case 1:
            ibtn1.setPressed(true);
            mPenwidthIbt = ibtn1;
            break;

        case 2:
            ibtn2.setPressed(true);
            mPenwidthIbt = ibtn2;
            break;

        case 3:
            ibtn3.setPressed(true);
            mPenwidthIbt = ibtn3;
            break;

        case 4:
            ibtn4.setPressed(true);
            mPenwidthIbt = ibtn4;
            break;
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);

        mBuilder.setCancelable(true);
        mBuilder.setView(scroll);

        return mBuilder.create();
    }

    /**
     * Turns a list value into the large-pad flag: "0" gives false, any other integer gives true,
     * and a non-numeric string throws NumberFormatException.
     */
    private final class PPUseLargePadOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String value = (String) newValue;

            int nMode = Integer.parseInt(value);

            if (nMode == 0) {

                HWSettings.setUseLargePad(false);
            } else {

                HWSettings.setUseLargePad(true);
            }

            updateWidgets();

            // Returning true lets the preference keep the new value.
            return true;
        }
    }

    /**
     * Opens the managed pen color dialog; returning true marks the click handled, so no further
     * default handling runs.
     */
    private final class PPPencolorPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            showDialog(DLG_PENCOLORIMG);
            return true;
        }
    }

    /**
     * Opens the managed pen width dialog in the same way.
     */
    private final class PPPenwidthPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            showDialog(DLG_PENWIDTHIMG);
            return true;
        }
    }

    /**
     * Opens the managed write-delay dialog in the same way.
     */
    private final class PPTimeDelayPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            showDialog(DLG_WRITEDELAYBAR);
            return true;
        }
    }

    /**
     * Stores the picked kernel: the entry value string is parsed as its kernel number, so every
     * entry value must be an integer string.
     */
    private final class PPHandWritingKernelOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String value = (String) newValue;

            int nMode = Integer.parseInt(value);

            HWSettings.getHwKernel(mSelfReference);
            HWSettings.setHwKernel(nMode);

            updateWidgets();

            // Returning true lets the ListPreference keep the newly picked value.
            return true;
        }
    }

    /**
     * Opens the grid mode chooser; a click listener, whatever the class name says.
     */
    private final class PPGridRecogOnPreferenceChangeListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            showRecogGridDialog();

            return true;
        }
    }

    /**
     * Opens the multi-word mode chooser.
     */
    private final class PPFullscreenMultiRecogOnPreferenceChangeListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            showFullscreenDialog();

            return true;
        }
    }

    /**
     * Opens the recognition-result chooser.
     */
    private final class PPRecogResultOnPreferenceChangeListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            showHandwritingResultDialog();

            return true;
        }
    }

    /**
     * Builds the about box: the version text is versionName, build time and versionCode joined by
     * dots, for example "3.0" + "." + build time + "." + "42", with a firmware line added for this
     * package, formatted together with the build year.
     */
    Dialog CreateAboutDLG() {

        DialogInterface.OnClickListener okChangeLis = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                removeDialog(DLG_ABOUT);
            }
        };

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);

        String packageName = this.getPackageName();
        PPLog.debugLog(TAG, "**************** Package Name = " + packageName);

        PackageInfo mPackInfo = null;
        String tmp;
        try {
            mPackInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            this.getPackageManager().getApplicationInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionCode = mPackInfo.versionName + "." + Utility.getBuildTime(this) + ".";
        versionCode += Integer.toString(mPackInfo.versionCode);
        tmp = versionCode;
        String buildYear = Utility.getBuildYear(this);

        // The firmware line is added only when the package name contains this string and the
        // stored firmware text is non-empty.
        if (packageName.contains("com.zenvetia.worldpenscan")) {

            String firmware = mPreferenceWPSManager.getDeviceFirmware();

            if (!firmware.isEmpty()) {
                PPLog.debugLog(TAG, "**************** firmware = " + firmware);
                if (null != firmware && 0 != firmware.length()) {
                    tmp += "\n" + getString(R.string.about_cpen_firmware) + " " + firmware;
                }
            }
        }
        PPLog.debugLog(TAG, "**************** tmp = " + tmp);

        // The format string must hold two placeholders, filled with the version text and the build
        // year in that order.
        tv.setText(String.format(getString(R.string.setting_handwriting_about), tmp, buildYear));
        tv.setGravity(Gravity.CENTER);
        layout.addView(tv, params);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        mBuilder.setCancelable(true);
        mBuilder.setView(layout);
        // OK discards the dialog so the next opening re-reads the version and firmware.
        mBuilder.setPositiveButton(android.R.string.ok, okChangeLis);
        mBuilder.setTitle(getResources().getString(R.string.setting_handwriting_about_title));

        return mBuilder.create();
    }

    /**
     * Both key handlers only log and defer to the base class, so key handling, the back key
     * included, stays the platform default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        PPLog.releaseLog(TAG, "onKeyDown");

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        PPLog.debugLog(TAG, "onKeyUp");

        return super.onKeyUp(keyCode, event);
    }
}
