/*
 * Turns a Bluetooth scanning pen into an input-method keyboard: it connects through BluetoothMain,
 * receives each scan as bitmap bytes, runs OCR on them and commits the recognised text into the
 * focused editor while showing a preview of the scan. The input-method lifecycle drives it in
 * order: onInitializeInterface inflates the toolbar view, onStartInput clears per-field state, and
 * onStartInputView builds the layout, checks location services, binds this keyboard as the
 * ScanCallBack and starts the pen service. Pen events then arrive through scanPenStatus,
 * scanPenImage and scanPenButton, which drive the dialogs, the connection icon and handleBitmap.
 * The recognised words with their rectangles, the current word index, the single/multi-word mode
 * and the OCR language are shared fields read by the image path, the pen button and the
 * preview-touch handler, so a word already committed can later be swapped for another.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.Global;
import com.zenvetia.blemanager.ScanCallBack;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.GoogleEngine;
import com.zenvetia.worldpenscan.function.CustomImageView;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.main.main;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BluetoothKeyboard extends BaseKeyboard implements ScanCallBack {
    
    private static final String TAG = "BluetoothKeyboard";
    /**
     * log() writes debug lines to logcat only while this is true.
     */
    private static final boolean DEBUG = true;
    
    /**
     * Preference key under which saveLang stores the chosen OCR language code and restoreLang
     * reads it back.
     */
    private static final String KEY_BT_LANG_CODE = "KEY_BT_LANG_CODE";
    /**
     * In single-word mode one recognised word is committed at a time and the pen button or a tap
     * on the preview swaps it for another; in multi-word mode the whole recognised line is
     * committed, the symbol row is shown and the pen button forwards a key instead.
     */
    private final static int MODE_SINGLE_WORD = 0;
    private final static int MODE_MULTI_WORD = 1;
    
    /**
     * Matches the broadcast the system sends when it closes system dialogs; homePressReceiver
     * inspects its reason extra to tell the Home key apart from other causes.
     */
    private final IntentFilter homeFilter = new IntentFilter(
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    
    private BluetoothMain mBluetoothMain;
    
    private ZenvetiaSkb mToolbarKeyboard;
    private ZenvetiaSkbView mToolbarSkbView;
    private LinearLayout mInputView;
    private ImageButton mToggleButton;
    private ImageButton mModeToggleButton;
    private Button mLangsButton;
    private LinearLayout mSymbolLayout;
    private CustomImageView mDisplayView;
    private ImageView mFrameView;
    private ImageView mBatteryView;
    /**
     * Starts in multi-word mode; the mode toggle button flips it and clears all scan results.
     */
    private int mCurrentMode = MODE_MULTI_WORD;
    /**
     * Index into mWordsAndRects of the word last committed in single-word mode; the pen button and
     * preview taps read it to know how many characters to delete before committing the
     * replacement.
     */
    private int mCurrentWordIndex = -1;
    private String mCurrentLanguage;
    /**
     * Each entry maps "word" to the recognised String and "rect" to its RectF. After handleBitmap
     * the rects are relative to the cropped preview image and have passed through
     * Utility.resizeRects, and the touch handler compares preview x coordinates against them.
     */
    private ArrayList<HashMap<String, Object>> mWordsAndRects;
    /**
     * OCR language codes offered in the language picker; the picker's item index selects from this
     * list, so its order must match the dialog items built from it.
     */
    private ArrayList<String> mOcrLangs;
    private AlertDialog mAlert;
    private Intent mBtIntent;
    private boolean mIsBinded = false;
    private boolean mBoolInputViewStarted = false;
    private boolean mHomePressReceiverRegistered = false;
    private boolean mBoolLBMReceiverRegistered = false;
    /**
     * mWordResult and mSentenceResult hold the last single-word and full-line OCR output;
     * onStartInput and the mode toggle reset both to empty.
     */
    private String mWordResult = "";
    private String mSentenceResult = "";
    private AlertDialog mAlertPd = null;
    private AlertDialog mTimeoutDialog = null;
    private AlertDialog mPenConnectErrorAD = null;
    private Intent mHomePressReceiverIntent = null;
    private AlertDialog mDNotFoundAD = null;
    private ProgressDialog mDiscoverProgressDialog = null;
    private ProgressDialog mConnectProgressDialog = null;
    /**
     * Held from connection until disconnect, connect error or release; acquireWakeLock only
     * creates a new lock while this field is null.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Static, so the flag is shared by every instance of this keyboard; it is set when a pen is
     * discovered while the input view is shown and cleared by the connected callback.
     */
    private static boolean mConnectCommandIssued = false;
    private PreferenceWPSManager mPreferenceWPSManager;

    /**
     * Static copy of the behaviour-on-scan preference, refreshed each time
     * PrepareforDisconnectDevice runs; in this class it is only logged on the multi-word
     * pen-button path.
     */
    public static int mBehaviorOnScan;
    
    /**
     * Receives system-dialog-close broadcasts while registered. When the reason extra is the Home
     * key and a pen manager exists, it hides both the discovery and the connection progress
     * dialogs and posts an empty message 0 to mHandler. Intents without a reason extra, or with
     * any other reason, are ignored.
     */
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        log("HOME Key Detected! set ConnectPdVisibility false");
                        if (mBluetoothMain != null) {
                            setDiscoverProgressDialogVisibility(false);
                            setConnectProgressDialogVisibility(false);
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Receives messages from the preview view, which gets this handler in initViews; only
     * SCANIMAGE_TOUCHED is acted on, and it carries the touched x coordinate in its data bundle
     * under "x".
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage = " + msg.what);
            
            switch (msg.what) {
                case Const.SCANIMAGE_TOUCHED: // scan image touched
                    log("SCANIMAGE_TOUCHED");
                    Bundle data = msg.getData();
                    float touchedX = data.getFloat("x");
                    log("touchedX = " + touchedX);
                    // Taps only select words in single-word mode and only after a scan has
                    // produced word rectangles; otherwise the tap is dropped.
                    if (mCurrentMode == MODE_MULTI_WORD || mWordsAndRects == null)
                        break;
                    if (mCurrentWordIndex >= mWordsAndRects.size())
                        return;
                    // The old word is read before the loop because its length, plus any trailing
                    // space, is what must be deleted from the editor before the tapped word is
                    // committed.
                    String oldWord = (String) (mWordsAndRects
                            .get(mCurrentWordIndex).get("word"));
                    
                    // Only x is compared, since the words of a scanned line sit side by side; the
                    // first rect whose horizontal span contains the tap wins. Example: rects
                    // spanning 0–40 and 45–90 with a tap at 60 select index 1, while a tap at 42
                    // falls between them, matches nothing and leaves the editor untouched.
                    for (int i = 0; i < mWordsAndRects.size(); i++) {
                        RectF resizedRc = (RectF) (mWordsAndRects.get(i)
                                .get("rect"));
                        String newWord = (String) (mWordsAndRects.get(i)
                                .get("word"));
                        if (touchedX >= resizedRc.left
                                && touchedX <= resizedRc.right) {
                            log("word = " + newWord);
                            mCurrentWordIndex = i;
                            Log.e(TAG, "setText SCANIMAGE_TOUCHED");
                            // Replaces the previously committed word by its length. As on the
                            // pen-button path, Latin-script words carry a trailing space.
                            showWord(withTrailingSpace(newWord), true,
                                    withTrailingSpace(oldWord).length());
                            // Moves the highlight box in the preview to the newly chosen word.
                            mDisplayView.drawRect(resizedRc);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Re-enables the toolbar keyboard view when it receives message 0; any other message only goes
     * to the default handling.
     */
    final Handler mBtHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                log("pd off toolbar enabled");
                mToolbarSkbView.setEnabled(true);
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Loads the preference manager, then prepares the OCR engine; the core files and the OCR
     * settings are initialised only when main.PrepareOCREngine reports success, otherwise only a
     * log line is written.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mPreferenceWPSManager = PreferenceWPSManager.getInstance(mInputMethodService);

        Log.i("20151116PenPower", "BluetoothKeyboard initialOCRCoreFile Copy");
        if (main.PrepareOCREngine(mInputMethodService)) {
            Log.i("20151116PenPower",
                    "BluetoothKeyboard initialOCRCoreFile Copy");
            OcrecogModel.initCoreFiles(mInputMethodService);
            // Config OCR setting related parameters
            com.zenvetia.worldpenscan.menu.Settings.initConfig(mInputMethodService);
        } else {
            // Not Enough Space
            Log.i("20151116PenPower",
                    "BluetoothKeyboard initialOCRCoreFile Copy : Not Enough Space");
        }
    }

    /**
     * Logs whether three named services are running, for diagnostics only, then clears the
     * per-field scan state so that a word committed into a previous field is not deleted or
     * replaced in the new one by the pen button or a tap.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        log("onStartInput");
        super.onStartInput(attribute, restarting);

        if (isWorked("com.bralavia.libble.BluetoothLeService") == true) {
            PPLog.debugLog(TAG, "服務 com.bralavia.libble.BluetoothLeService 存在");
        } else {
            PPLog.debugLog(TAG, "服務 com.bralavia.libble.BluetoothLeService 不存在");
        }

        if (isWorked("com.zenvetia.worldpenscan.bluetooth.BluetoothService") == true) {
            PPLog.debugLog(TAG,
                    "服務 com.zenvetia.worldpenscan.bluetooth.BluetoothService 存在");
        } else {
            PPLog.debugLog(TAG,
                    "服務 com.zenvetia.worldpenscan.bluetooth.BluetoothService 不存在");
        }

        if (isWorked("com.bralavia.libble.BluetoothLeDataConnectActive") == true) {
            PPLog.debugLog(TAG,
                    "服務 com.bralavia.libble.BluetoothLeDataConnectActive 存在");
        } else {
            PPLog.debugLog(TAG,
                    "服務 com.bralavia.libble.BluetoothLeDataConnectActive 不存在");
        }
        
        mCurrentWordIndex = 0;
        
        // With the list null, the pen button and preview taps do nothing until the next scan fills
        // it again.
        if (mWordsAndRects != null)
            mWordsAndRects.clear();
        
        mWordsAndRects = null;
        
        mWordResult = "";
        mSentenceResult = "";
        
    }    
    
    // 檢查手機由定位服務的狀態是否開啟或關閉
    public boolean CheckLocationStatus(Context context, boolean isShowDialog) {
        // Reports whether either the GPS or the network location provider is enabled; when both
        // are off and isShowDialog is true it also asks the user to turn location on. The returned
        // value is the provider check alone, whatever the user answers in the dialog.
        LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        boolean LocationStatus;

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LocationStatus = true;
        } else {
            LocationStatus = false;
        }

        // 沒有打開定位服務, 跳出對話框
        if (!LocationStatus && isShowDialog)
            buildAlertMessageNoGps(context);

        return LocationStatus;
    }

    // 請使用者在系統設定中開啟定位服務 (Android 6 以上)
    private void buildAlertMessageNoGps(Context aContext) {
        // Below Android 6 the prompt is skipped entirely, so CheckLocationStatus still returns
        // false but nothing is shown. The Yes button opens the system location settings, with
        // FLAG_ACTIVITY_NEW_TASK because startActivity is called from a non-activity context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        final Context context = aContext;
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.ThemeAlertDialog);

        builder.setMessage(R.string.Com_Enable_Location_Service_To_Use_Bluetooth)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                dialog.dismiss();
                                context.startActivity(new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });

        // A previous location prompt still on screen is dismissed first, so two prompts never
        // stack.
        if (mAlert != null) {
            if (mAlert.isShowing()) {
                mAlert.dismiss();
                mAlert = null;
            }
        }

        mAlert = builder.create();

        mAlert.setCanceledOnTouchOutside(true);

        // An input method has no activity window, so the dialog is attached to the keyboard view's
        // window token as an attached dialog; with overlay permission it is promoted to an overlay
        // window type chosen by API level. This needs initViews to have run so that mInputView
        // exists.
        Window window = mAlert.getWindow(); // 得到对话框
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            WindowManager.LayoutParams wl = window.getAttributes();

            if (wl != null) {
                wl.token = mInputView.getWindowToken();
                wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                if (Settings.canDrawOverlays(mInputMethodService)) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    else
                        wl.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }

                window.setAttributes(wl);
            }
        }

        mAlert.show();
    }

    /**
     * Rebuilds the keyboard layout on every start, then stops early if location services are off,
     * in which case the pen manager is neither refreshed nor started and the Home receiver is not
     * registered. Otherwise it binds the pen manager, registers the receiver, restores the
     * connected look when a pen is already linked, starts the pen service and schedules the setup
     * prompt.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        log("掃譯筆鍵盤的 onStartInputView");
        // initViews must run before any dialog below, since every dialog takes its window token
        // from mInputView.
        initViews();
        
        super.onStartInputView(attribute, restarting);
        
        PPLog.releaseLog("BorisDebug20191108", "Location Stat");

        PPLog.releaseLog("BorisDebug20191108", TAG
                + ".onStartInputView CheckLocationStatus");
        // 如果沒有開啟 定位服務 or 位置資訊, 就不繼續
        if (CheckLocationStatus(mInputMethodService, true) == false) {
            return;
        }

        if (mBluetoothMain != null) {
            log("BT onStartInputView Dismiss the connection dialog");
        }

        // PrepareforDisconnectDevice fetches mBluetoothMain, so the null checks above only see an
        // instance kept from an earlier start; the unguarded startScanPenService call below relies
        // on this line having run.
        PrepareforDisconnectDevice();
        RegisterBroadCastReceiver();

        if (mBluetoothMain != null)
            log("onStartInputView : mBtManager.isConnected() = " + mBluetoothMain.isConnect());
        
        // When the pen is still connected from an earlier session, the light, the battery icon and
        // the screen wake lock are restored without a new connection.
        if (mBluetoothMain != null && mBluetoothMain.isConnect()) {
            updateConnectState(true);
            UpdateBatteryInfo(mBluetoothMain.getBattery());
            acquireWakeLock();
        }
        Log.d(TAG, "mCurrentLanguage = " + mCurrentLanguage);

        mBluetoothMain.startScanPenService();

        // 進入鍵盤 800ms 後, 若還沒有與 藍芽筆 連接成功, 就會自動跳出 pen setup 視窗
        mInputView.postDelayed(new Runnable() {
            // Runs 800 ms after the view starts: if the pen manager has finished its connect
            // action and still has no device, the setup flow from showBtHelp opens without the
            // user pressing the toggle.
            @Override
            public void run() {
                if (mBluetoothMain.isConnectActionFinish()
                        && !mBluetoothMain.isDeviceConnected()) {
                    showBtHelp();
                }
            }
        }, 800);

        log("onStartInputView leave. checkConnectable running.");
        mBoolInputViewStarted = true;
    }

    /**
     * Inflates a fresh root view, adds the pen panel and then the reused toolbar keyboard view,
     * and installs the result as the input view. mToolbarSkbView comes from onInitializeInterface
     * and is detached from any earlier parent first, since a view can have only one parent. The
     * listeners created here read mCurrentMode, mWordsAndRects and mBluetoothMain when clicked,
     * not when built.
     */
    private void initViews() {
        mInputView = (LinearLayout) mInputMethodService.getLayoutInflater()
                .inflate(R.layout.sbk, null);

        mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService,
                R.xml.bluetooth_toolbar_layout);

        // UI style 0 gives the toolbar a black background and the select-state key drawable;
        // onInitializeInterface applies the same settings.
        if (com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.getUIStyle(mInputMethodService) == 0) {
            Log.i("ZenveTia", "******** set mToolbarKeyboard View to Traditional");
            mToolbarSkbView.mBackground = mInputMethodService.getResources()
                    .getDrawable(R.color.black);
            mToolbarSkbView.mKeyBackground = mInputMethodService.getResources()
                    .getDrawable(R.drawable.hw_kb_key_bg_select_img);
        }

        // API level 11 gets no key preview; every other level has it on.
        if (Build.VERSION.SDK_INT == 11) {
            mToolbarSkbView.setPreviewEnabled(false);
        } else {
            mToolbarSkbView.setPreviewEnabled(true);
        }

        mToolbarSkbView.setKeyboard(mToolbarKeyboard);
        mToolbarSkbView.setEnabled(true);
        
        LinearLayout inputView = (LinearLayout) mInputMethodService
                .getLayoutInflater()
                .inflate(R.layout.bluetooth_keyboard_layout, null);
        
        mSymbolLayout = (LinearLayout) inputView
                .findViewById(R.id.symbol_layout);
        
        mFrameView = (ImageView) inputView
                .findViewById(R.id.bluetooth_display_frame);
        
        mDisplayView = (CustomImageView) inputView
                .findViewById(R.id.bluetooth_display_view);
        
        // The preview reports to mHandler, which acts on SCANIMAGE_TOUCHED messages.
        mDisplayView.setReceiverHandler(mHandler);
        
        mBatteryView = (ImageView) inputView
                .findViewById(R.id.bluetooth_battery_view);
        
        mToggleButton = (ImageButton) inputView
                .findViewById(R.id.bluetooth_toggle);
        
        final View mPenStatusView = inputView
                .findViewById(R.id.pen_status_layout);
        
        // The Bluetooth toggle only opens the setup flow; it does nothing while a pen is connected
        // or while a connect action is still running.
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // connect action
                if (mBluetoothMain != null && mBluetoothMain.isConnectActionFinish()
                        && !mBluetoothMain.isDeviceConnected()) {
                    showBtHelp();
                }
            }
        });
        
        mModeToggleButton = (ImageButton) inputView
                .findViewById(R.id.bluetooth_fullscreen_toggle);
        
        // Switching mode discards the current scan: the word list, index and both results are
        // cleared and the preview emptied, so the pen button cannot reach words recognised in the
        // earlier mode. The symbol row is then shown or hidden for the new mode.
        mModeToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageButton toggle = (ImageButton) v;
                if (mCurrentMode == MODE_SINGLE_WORD) {
                    mCurrentMode = MODE_MULTI_WORD;
                    toggle.setImageResource(R.drawable.bt_unfullscreen_selector);
                } else {
                    mCurrentMode = MODE_SINGLE_WORD;
                    toggle.setImageResource(R.drawable.bt_fullscreen_selector);
                }
                mCurrentWordIndex = 0;
                if (mWordsAndRects != null)
                    mWordsAndRects.clear();
                mWordsAndRects = null;
                mWordResult = "";
                mSentenceResult = "";
                showImage(null, null);
                updateSymbolLayout();
                mPenStatusView.invalidate();
            }
        });
        
        // The offered languages come from the engine's supported OCR list; the saved choice, or a
        // default derived from the system language, becomes mCurrentLanguage, which handleBitmap
        // uses for the OCR language, the text direction and the spacing rule.
        mOcrLangs = new ArrayList<String>(Arrays.asList(GoogleEngine
                .getSupportOcrLangs(1)));
        mCurrentLanguage = restoreLang();
        mLangsButton = (Button) inputView
                .findViewById(R.id.bluetooth_language_spinner);
        mLangsButton.setOnClickListener(mLangsBtnListener);
        mLangsButton.setText(Utility.convertLangCodeToXMLString(mInputMethodService, mCurrentLanguage));
        
        if (mInputView != null) {
            mInputView.addView(inputView);
            if (mToolbarSkbView.getParent() != null) {
                ((ViewGroup) mToolbarSkbView.getParent()).removeView(mToolbarSkbView);
            }
            mInputView.addView(mToolbarSkbView);
        }
        mInputMethodService.setInputView(mInputView);
        
        // The symbol buttons are wired after the layout is in place; updateSymbolLayout then shows
        // or hides them for the current mode.
        initSymbolButton();
        updateSymbolLayout();
        mToolbarSkbView.setOnKeyboardActionListener(this);
    }
    
    /**
     * Opens the pen setup flow. On Android 6 and later it needs overlay permission, otherwise it
     * shows a toast naming the app and stops. If openBluetooth returns 0 and a pen was recorded
     * earlier (getPenExist() == 1, set by the connected callback), discovery starts at once with
     * connectPen(0), provided no discovery dialog exists yet or the existing one is hidden and the
     * connect action has finished. Otherwise a help dialog is shown whose Next button starts the
     * same discovery.
     */
    public void showBtHelp() {
        // 顯示 藍芽筆 設定對話框

        // 需要用戶手動打開懸浮窗權限，否則彈窗無法點擊。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mInputMethodService)) {
                Toast.makeText(
                        mInputMethodService,
                        String.format(mInputMethodService.getResources()
                                .getString(R.string.floatingWindowPermissionRequest),
                                com.zenvetia.worldpenscan.ime.freewriter.Utility.getAPPName(mInputMethodService)),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (mBluetoothMain.openBluetooth(mInputMethodService) == 0
                && mPreferenceWPSManager.getPenExist() == 1) {
            if (mDiscoverProgressDialog == null
                    || (!mDiscoverProgressDialog.isShowing() && mBluetoothMain
                            .isConnectActionFinish())) {
                // The toolbar stays disabled during discovery; the callbacks in scanPenStatus and
                // the dialog buttons turn it back on.
                mToolbarSkbView.setEnabled(false);
                setDiscoverProgressDialogVisibility(true);
                mBluetoothMain.connectPen(0);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    mInputMethodService, R.style.ThemeAlertDialog);
            builder.setMessage(R.string.cpen_help_messager);

            builder.setCancelable(false);
            builder.setPositiveButton(R.string.next,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int id) {
                            mToolbarSkbView.setEnabled(false);
                            setDiscoverProgressDialogVisibility(true);
                            mBluetoothMain.connectPen(0);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            mToolbarSkbView.setEnabled(true);
                            dialog.dismiss();
                        }
                    });

            // An earlier help dialog still showing is dismissed before the new one replaces the
            // field.
            if (mAlertPd != null) {
                if (mAlertPd.isShowing()) {
                    mAlertPd.dismiss();
                }
            }
            mAlertPd = builder.create();
            // Without a keyboard view there is no window token to attach to, so the dialog is
            // built but not shown.
            if (mInputView == null) {
                log("Ime View is null, do not display AlertDialog.");
                return;
            }

            log("IME discovery");
            Window win = mAlertPd.getWindow();
            // FLAG_ALT_FOCUSABLE_IM keeps this focusable dialog from interacting with the input
            // method. The overlay type is used here only from Android 9 with permission, and the
            // dialog is shown only when the token is non-null.
            WindowManager.LayoutParams wl = win.getAttributes();
            if (wl != null) {
                wl.token = mInputView.getRootView().getWindowToken();
                wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

                if (Settings.canDrawOverlays(mInputMethodService)
                        && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                win.setAttributes(wl);
                win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                mAlertPd.setCanceledOnTouchOutside(false);
                if (wl.token != null) {
                    mAlertPd.show();
                }
            }
        }
    }
    
    /**
     * Showing always builds a new spinner dialog and replaces the field; hiding stops the pen scan
     * if the dialog was on screen, dismisses it and clears the field. Its Cancel button stops
     * scanning, disconnects the pen and re-enables the toolbar. Without a keyboard view the new
     * dialog is dropped, and if the window attributes are missing the method returns before
     * showing it, with the field still set.
     */
    private void setDiscoverProgressDialogVisibility(boolean isVisible) {
        if (isVisible) {
            mDiscoverProgressDialog = new ProgressDialog(mInputMethodService,
                    R.style.ThemeAlertDialog);

            mDiscoverProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mDiscoverProgressDialog.setMessage(mInputMethodService
                    .getString(R.string.bluetooth_scanning));
            mDiscoverProgressDialog.setCancelable(false);
            mDiscoverProgressDialog.setCanceledOnTouchOutside(false);

            mDiscoverProgressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mToolbarSkbView.setEnabled(true);
                            mDiscoverProgressDialog = null;
                            dialog.dismiss();
                        }
                    });

            mDiscoverProgressDialog.setButton(
                    mInputMethodService.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mToolbarSkbView.setEnabled(true);
                            mBluetoothMain.stopScanPen();
                            mBluetoothMain.disconnectScanPen();
                            mDiscoverProgressDialog = null;
                            dialog.dismiss();
                        }
                    });

            if (mInputView == null) {
                mDiscoverProgressDialog = null;
                return;
            }

            Window win = mDiscoverProgressDialog.getWindow();
            WindowManager.LayoutParams wl = win.getAttributes();
            if (wl == null) {
                return;
            }
            wl.token = mInputView.getRootView().getWindowToken();
            wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            if (Settings.canDrawOverlays(mInputMethodService)
                    && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            win.setAttributes(wl);
        }

        // Reached after the setup above for a show request, and directly for a hide request; a
        // hide request with no dialog does nothing.
        if (isVisible && mDiscoverProgressDialog != null) {
            if (!mDiscoverProgressDialog.isShowing()) {
                mDiscoverProgressDialog.show();
            }
        } else if (mDiscoverProgressDialog != null) {
            if (mDiscoverProgressDialog.isShowing()) {
                mBluetoothMain.stopScanPen();
                mDiscoverProgressDialog.dismiss();
            }
            mDiscoverProgressDialog = null;
        }
    }
    
    /**
     * Same pattern as the discovery dialog, but for the connect phase: its Cancel button
     * disconnects the pen and re-enables the toolbar, and hiding it does not stop any scan. A hide
     * request with no dialog does nothing.
     */
    public void setConnectProgressDialogVisibility(boolean isVisible) {
        if (isVisible) {
            mConnectProgressDialog = new ProgressDialog(mInputMethodService,
                    R.style.ThemeAlertDialog);

            mConnectProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectProgressDialog
                    .setTitle(R.string.bluetooth_connect_title);
            mConnectProgressDialog
                    .setMessage(mInputMethodService
                            .getString(R.string.bluetooth_connect));

            mConnectProgressDialog.setCancelable(false);
            mConnectProgressDialog.setCanceledOnTouchOutside(false);

            mConnectProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    mInputMethodService.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBluetoothMain.disconnectScanPen();
                            mToolbarSkbView.setEnabled(true);
                            mConnectProgressDialog = null;
                            dialog.dismiss();
                        }
                    });

            if (mInputView == null) {
                mConnectProgressDialog = null;
                return;
            }

            Window win = mConnectProgressDialog.getWindow();
            WindowManager.LayoutParams wl = win.getAttributes();
            if (wl == null) {
                return;
            }
            wl.token = mInputView.getRootView().getWindowToken();
            wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            if (Settings.canDrawOverlays(mInputMethodService) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            win.setAttributes(wl);
        }

        if (isVisible && mConnectProgressDialog != null) {
            if (!mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.show();
            }
        } else if (mConnectProgressDialog != null) {
            if (mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.dismiss();
            }
            mConnectProgressDialog = null;
        }
    }
    
    /**
     * Shown after a connect time-out with three choices. Reconnect calls timeOut() on the manager,
     * shows the connect dialog and retries with connectPen(1); exceptions there are only printed.
     * Pair again asks the manager to forget the saved pen and, when that succeeds, starts
     * discovery with connectPen(0), otherwise it shows the open-error toast. Cancel hides the
     * discovery dialog and disconnects the pen.
     */
    private void scanBluetoothNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                mInputMethodService, R.style.ThemeAlertDialog);
        builder.setMessage(R.string.cpen_timeout_message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.cpen_reconnect,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                            final int id) {
                        dialog.dismiss();
                        mBluetoothMain.timeOut();
                        try {
                            setConnectProgressDialogVisibility(true);
                            mBluetoothMain.connectPen(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton(R.string.cpen_do_pair,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mBluetoothMain
                                .forgetBluetoothScanPen(mInputMethodService)) {
                            mBluetoothMain.connectPen(0);
                        } else // if Cancel do not forget, show toast
                        {
                            Toast.makeText(mInputMethodService,
                                    R.string.cpen_open_error_msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        builder.setNeutralButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDiscoverProgressDialogVisibility(false);
                        mBluetoothMain.disconnectScanPen();
                        dialog.dismiss();
                    }
                });

        mTimeoutDialog = builder.create();
        // The reference is kept in mTimeoutDialog so the disconnected callback can close the
        // dialog later.
        if (mInputView == null) {
            mTimeoutDialog = null;
            return;
        }

        Window win = mTimeoutDialog.getWindow();
        WindowManager.LayoutParams wl = win.getAttributes();
        if (wl != null) {
            wl.token = mInputView.getRootView().getWindowToken();
            wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            if (Settings.canDrawOverlays(mInputMethodService)
                    && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            win.setAttributes(wl);
            mTimeoutDialog.show();
        }
    }
    
    /**
     * Builds a confirm-only message dialog for a pen connection error and dismisses any earlier
     * mPenConnectErrorAD that is still showing.
     */
    private void BtPenConnectErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                mInputMethodService, R.style.ThemeAlertDialog);
        builder.setMessage(R.string.cpen_open_error_msg);
        builder.setPositiveButton(R.string.confirm, null);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        if (mPenConnectErrorAD != null) {
            if (mPenConnectErrorAD.isShowing()) {
                mPenConnectErrorAD.dismiss();
            }
        }
    }
    
    /**
     * Tells the user that no pen was found, attached to the keyboard window like the other
     * dialogs; with no keyboard view it returns before creating anything, and with a null token
     * the dialog is created but not shown.
     */
    private void BtNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                mInputMethodService, R.style.ThemeAlertDialog);
        builder.setMessage(R.string.bluetooth_none_found);
        builder.setIcon(R.drawable.app_icon);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.confirm, null);

        if (mInputView == null)
            return; // Avoid crash

        mDNotFoundAD = builder.create();
        Window win = mDNotFoundAD.getWindow();
        WindowManager.LayoutParams wl = win.getAttributes();
        if (wl != null) {
            wl.token = mInputView.getRootView().getWindowToken();
            wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

            if (Settings.canDrawOverlays(mInputMethodService)
                    && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            win.setAttributes(wl);
            if (wl.token != null) {
                if (mDNotFoundAD != null) {
                    if (mDNotFoundAD.isShowing()) {
                        mDNotFoundAD.dismiss();
                    }
                }
                mDNotFoundAD.show();
            }
        }
    }
    
    /**
     * When the service is destroyed while a pen is connected, the pen is disconnected and
     * ReleaseScanPen unregisters the Home receiver, tears down the preview and the layout and
     * drops the wake lock; with no connection this method releases nothing beyond what
     * super.onDestroy does.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBluetoothMain != null && mBluetoothMain.isConnect()) {
            mBluetoothMain.disconnectScanPen();
            ReleaseScanPen(true, true);
            PPLog.debugLog(TAG, "BlueToothKeyboard InputView 還開著, 就要 Destroy 了");
            mBoolInputViewStarted = false;
        }
    }
    
    /**
     * Inflates the toolbar keyboard view once per interface initialisation; initViews reuses and
     * dereferences this instance, so this callback must have run before the first
     * onStartInputView.
     */
    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();

        mToolbarSkbView = (ZenvetiaSkbView) mInputMethodService
                .getLayoutInflater()
                .inflate(R.layout.handwritingview, null);
        
        if (com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.getUIStyle(mInputMethodService) == 0) {
            mToolbarSkbView.mBackground = mInputMethodService.getResources()
                    .getDrawable(R.color.black);
            mToolbarSkbView.mKeyBackground = mInputMethodService.getResources()
                    .getDrawable(R.drawable.hw_kb_key_bg_select_img);
        }
        
    }
    
    /**
     * Fetches the BluetoothMain instance for this window with Const.TMP_DIR and the "WorldPenScan"
     * name, matching the path handleBitmap later decodes the saved scan from, and registers this
     * keyboard as its ScanCallBack so pen events reach the callback methods at the end of this
     * class.
     */
    private void PrepareforDisconnectDevice() {

        log("BTKeyboard Start : AppRunning = " + Global.mIsAppRunning);

        mBluetoothMain = BluetoothMain.getInstance(mInputMethodService,
                mInputMethodService.getWindow().getWindow(), Const.TMP_DIR,
                "WorldPenScan", Const.mIsNeedScanCpen);
        // Notify IMEView
        mBluetoothMain.setScanCallBackListener(this);

        // The toggle's tag holds the last state passed to updateConnectState; a freshly inflated
        // toggle has no tag, which counts as off.
        boolean bIsBtEnabled = mToggleButton.getTag() != null ? (Boolean) mToggleButton
                .getTag() : false;

        boolean bInputViewConnectStatus = mBluetoothMain.isDeviceConnected();

        // If the UI last showed a connection, or the manager reports its connect action done, yet
        // no device is connected, the stale link is torn down and the light and battery icon are
        // turned off.
        if ((bIsBtEnabled || mBluetoothMain.isConnectActionFinish())
                && !bInputViewConnectStatus) {
            log("onResume light on, but pen is off");
            mBluetoothMain.disconnectScanPen();
            updateConnectState(false);
            mBatteryView.setVisibility(View.INVISIBLE);
        }

        // Reads the saved device name and address only to log them while a connect action is still
        // running.
        if (mBluetoothMain != null
                && mBluetoothMain.isConnectActionFinish() == false) {
            log("get BT Manager and register discover listener");

            String strTempBTName = mBluetoothMain.getDeviceName();
            String strTempBTMac = mBluetoothMain.getDeviceAddress();

            log("BT onStartInput saved device name : " + strTempBTName);
            log("BT onStartInput saved device MAC : " + strTempBTMac);
        }

        // Read again on each start so a preference changed elsewhere is picked up.
        mBehaviorOnScan = PreferenceWPSManager.getInstance(mInputMethodService).getBehaviorDataInputKey();
    }

    // 判斷 Service 是否存在(存在的 Service)
    @SuppressWarnings("deprecation")
    private boolean isWorked(String serviceClassName) {
        // Walks up to 10000 running services returned by getRunningServices and returns true on
        // the first exact class-name match, false when none matches.
        ActivityManager myManager = (ActivityManager) mInputMethodService
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        java.util.List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(10000);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString()
                    .equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Registers the Home-key receiver, records that it is registered and keeps the registration
     * result in mHomePressReceiverIntent; onStartInputView calls it each time it passes the
     * location check.
     */
    public void RegisterBroadCastReceiver() {

        mHomePressReceiverIntent = mInputMethodService.registerReceiver(
                homePressReceiver, homeFilter);
        mHomePressReceiverRegistered = true;
        log("BT onStartInputView Register HOME key broadcast event receiver");

        log("BaseActivity register LocalBroadcast, context = "
                + mInputMethodService.toString());

        log("BT onStartInputView Register the Bluetooth ScanPen action broadcast receiver");

        if (mBluetoothMain != null && Global.mIsAppRunning == false) {
            log("BT onStartInputView Register the IMEView for mBtManager");
        }

    }

    /**
     * Unregisters the Home-key receiver if it was registered; a failure, such as the receiver no
     * longer being registered, is logged and swallowed rather than thrown.
     */
    public void removeBtBroadcastReceiver(boolean unregisterDisconnect) {

        log("removeBtBroadcastReceiver");

        if (homePressReceiver != null) {
            try {
                if (mHomePressReceiverRegistered) {
                    mInputMethodService.unregisterReceiver(homePressReceiver);
                }
            } catch (Exception e) {
                Log.e(TAG,
                        "unregisterReceiver homePressReceiver failure :"
                                + e.getCause());
                e.printStackTrace();
            }
        }

    }
    
    /**
     * Only marks the input view as no longer started; the pen connection, the receiver and the
     * wake lock are left as they are.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        log("onFinishInputView");
        super.onFinishInputView(finishingInput);

        mBoolInputViewStarted = false;
    }
    
    /**
     * Full teardown: unregisters the receiver, turns the connection light off, unbinds and drops
     * the preview view, empties and drops the root view and releases the wake lock. Afterwards
     * getInputView returns null until initViews runs again.
     */
    private void ReleaseScanPen(boolean removeReceiver, boolean disconnect) {
        removeBtBroadcastReceiver(removeReceiver);
        brokeBtConnection(disconnect);

        if (mDisplayView != null) {
            Utility.unbindDrawables(mDisplayView);
            mDisplayView = null;
        }

        if (mInputView != null) {
            mInputView.removeAllViews();
        }
        mInputView = null;

        log("abandon not received data? ");

        if (mToggleButton != null) {
            Object btLightStatus = mToggleButton.getTag();
            if (btLightStatus != null)
                log("mToggleButton.getTag() = " + btLightStatus);
            else
                log("mToggleButton.getTag() = null");
        }

        releaseWakeLock();
    }
    
    /**
     * Turns the connection light off and records the off state on the toggle's tag.
     */
    public void brokeBtConnection(boolean unbindSrv) {
        log("brokeBtConnection");

        log("BTKeyboard Finish : AppRunning = " + Global.mIsAppRunning);
        updateConnectState(false);
    }
    
    @Override
    public void onFinishInput() {
        log("onFinishInput");
        super.onFinishInput();
    }
    
    /**
     * Returns the layout built by initViews, or null before the first start and after
     * ReleaseScanPen.
     */
    @Override
    public View getInputView() {
        return mInputView;
    }
    
    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mToolbarKeyboard;
    }
    
    /**
     * Wires the eight punctuation buttons of the symbol row to one shared listener, which tells
     * them apart by view id.
     */
    private void initSymbolButton() {
        Button btnComma, btnSemeColon, btnEnumerationSign, btnSenteceEnd, btnColon, btnTemp0, btnTemp1, btnTemp2;
        
        btnComma = (Button) mSymbolLayout.findViewById(R.id.bluetooth_symbol_0); // ，
        btnEnumerationSign = (Button) mSymbolLayout
                .findViewById(R.id.bluetooth_symbol_1); // 、
        btnSenteceEnd = (Button) mSymbolLayout
                .findViewById(R.id.bluetooth_symbol_2); // 。
        btnTemp0 = (Button) mSymbolLayout.findViewById(R.id.bluetooth_symbol_3); // .
        btnTemp1 = (Button) mSymbolLayout.findViewById(R.id.bluetooth_symbol_4); // !
        btnTemp2 = (Button) mSymbolLayout.findViewById(R.id.bluetooth_symbol_5); // ?
        btnColon = (Button) mSymbolLayout.findViewById(R.id.bluetooth_symbol_6); // :
        btnSemeColon = (Button) mSymbolLayout
                .findViewById(R.id.bluetooth_symbol_7); // ;
        
        btnComma.setOnClickListener(mSymbolBtnListener);
        btnEnumerationSign.setOnClickListener(mSymbolBtnListener);
        btnSenteceEnd.setOnClickListener(mSymbolBtnListener);
        btnTemp0.setOnClickListener(mSymbolBtnListener);
        btnTemp1.setOnClickListener(mSymbolBtnListener);
        btnTemp2.setOnClickListener(mSymbolBtnListener);
        btnColon.setOnClickListener(mSymbolBtnListener);
        btnSemeColon.setOnClickListener(mSymbolBtnListener);
    }
    
    /**
     * Single-word mode removes the symbol row from the layout with GONE; multi-word mode shows it.
     */
    private void updateSymbolLayout() {
        if (mCurrentMode == MODE_SINGLE_WORD)
            mSymbolLayout.setVisibility(View.GONE);
        else
            mSymbolLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Updates the battery icon and toasts a low-battery notice. A hidden icon before the call
     * marks a first reading, which toasts the nearest band (up to 5, 10 or 25) for any value from
     * 1 to 25; later readings toast only at exactly 5, 10 or 25. Example: a first reading of 8
     * toasts the 10% notice, a later 8 is silent and a later 5 toasts the 5% notice. Icons: 1–25
     * use the 25 image, up to 50 (including 0 and below) the 50 image, up to 75 the 75 image,
     * higher the full one.
     */
    private void UpdateBatteryInfo(int percentage) {
        boolean mIsBtBatteryLow = false;
        
        // The icon is hidden on disconnect, connect error and stale-link cleanup, so the first
        // reading after a reconnect again counts as a first reading.
        if (mBatteryView.getVisibility() == View.VISIBLE) {
            mIsBtBatteryLow = true;
        }

        String lastLowBattleNotify = null;
        mBatteryView.setVisibility(View.VISIBLE);
        
        if (percentage > 0 && percentage <= 25) 
        {
            if (!mIsBtBatteryLow) {
                // 第一次顯示電量時, 顯示最接近的狀態
                if (percentage <= 5) {
                    lastLowBattleNotify = mInputMethodService
                            .getString(R.string.cpen_battery_5);
                } else if (percentage <= 10) { // 6~10%
                    lastLowBattleNotify = mInputMethodService
                            .getString(R.string.cpen_battery_10);
                } else if (percentage <= 25) { // 11~25%
                    lastLowBattleNotify = mInputMethodService
                            .getString(R.string.cpen_battery_25);
                }
            } else {
                // 之後只在電量剛好是 5%, 10%, 25% 時提醒
                if (percentage == 5) {
                    lastLowBattleNotify = mInputMethodService
                            .getString(R.string.cpen_battery_5);
                } else if (percentage == 10) {
                    lastLowBattleNotify = mInputMethodService
                            .getString(R.string.cpen_battery_10);
                } else if (percentage == 25) {
                    lastLowBattleNotify = mInputMethodService
                            .getString(R.string.cpen_battery_25);
                }
            }

            mBatteryView.setImageResource(R.drawable.cpen_battery_25);
        } else if (percentage <= 50) {
            mBatteryView.setImageResource(R.drawable.cpen_battery_50);
        } else if (percentage <= 75) {
            mBatteryView.setImageResource(R.drawable.cpen_battery_75);
        } else {
            mBatteryView.setImageResource(R.drawable.cpen_battery_100);
        }

        if (lastLowBattleNotify != null) {
            Toast.makeText(mInputMethodService, lastLowBattleNotify,
                    Toast.LENGTH_LONG).show();
        }

        mBatteryView.invalidate();
    }
    
    // This function is for function key commands
    private void handleBtButton() {
        // Handles the pen's hardware button. In single-word mode it moves to the next recognised
        // word, wrapping to the first, highlights and scrolls to it, and replaces the previously
        // committed word in the editor. In multi-word mode it forwards key code 10 to onKey, which
        // passes it on to the base keyboard while the window is showing.
        if (mCurrentMode == MODE_SINGLE_WORD) {
            log("next word");

            if (mWordsAndRects == null || mWordsAndRects.size() == 0)
                return;

            String oldWord = (String) (mWordsAndRects.get(mCurrentWordIndex)
                    .get("word"));
            
            // Example: with 3 words and index 2, the next index is (2 + 1) % 3 = 0. With a single
            // word the same word is deleted and committed again.
            mCurrentWordIndex = (mCurrentWordIndex + 1) % mWordsAndRects.size();
            
            RectF resizedRc = (RectF) (mWordsAndRects.get(mCurrentWordIndex)
                    .get("rect"));
            String newWord = (String) (mWordsAndRects.get(mCurrentWordIndex)
                    .get("word"));
            
            mDisplayView.drawRect(resizedRc);
            // Scrolls to 10 left of the word's left edge, the same offset handleBitmap uses after
            // a scan.
            mDisplayView.scrollTo(resizedRc.left - 10);
            mWordResult = newWord;
            
            // Deletes exactly what was committed for the old word, its text plus the space
            // withTrailingSpace adds, before committing the new one. Example: old "cat" and new
            // "dog" in English delete 4 characters and commit "dog ".
            showWord(withTrailingSpace(newWord), true, withTrailingSpace(oldWord).length());
        } else {
            this.onKey(10, null);
            log("mBehaviorOnScan = " + mBehaviorOnScan);
        }

    }

    /**
     * Shifts every word rectangle from full-scan coordinates into the cropped image's coordinates,
     * changing the entries in place so the caller's list holds the shifted rects too, then returns
     * the result of Utility.resizeRects applied with the crop rectangle; handleBitmap stores that
     * result in mWordsAndRects.
     */
    protected ArrayList<HashMap<String, Object>> getNewWordsAndRects(
            RectF imageRect, ArrayList<HashMap<String, Object>> wordsAndRects) {

        log("imageRect.left = " + imageRect.left);
        log("imageRect.right = " + imageRect.right);
        log("imageRect.top = " + imageRect.top);
        log("imageRect.bottom = " + imageRect.bottom);

        // Example: with imageRect.left 100 and top 20, a word rect (130, 25, 190, 60) becomes (30,
        // 5, 90, 40).
        for (int i = 0; i < wordsAndRects.size(); i++) {
            RectF tempRC = (RectF) (wordsAndRects.get(i).get("rect"));
            log("**** Rect(" + i + ").left = " + tempRC.left);
            log("**** Rect(" + i + ").right = " + tempRC.right);
            log("**** Rect(" + i + ").top = " + tempRC.top);
            log("**** Rect(" + i + ").bottom = " + tempRC.bottom);

            ((RectF) (wordsAndRects.get(i).get("rect"))).left = ((RectF) (wordsAndRects
                    .get(i).get("rect"))).left - imageRect.left;
            ((RectF) (wordsAndRects.get(i).get("rect"))).right = ((RectF) (wordsAndRects
                    .get(i).get("rect"))).right - imageRect.left;
            ((RectF) (wordsAndRects.get(i).get("rect"))).top = ((RectF) (wordsAndRects
                    .get(i).get("rect"))).top - imageRect.top;
            ((RectF) (wordsAndRects.get(i).get("rect"))).bottom = ((RectF) (wordsAndRects
                    .get(i).get("rect"))).bottom - imageRect.top;

            tempRC = (RectF) (wordsAndRects.get(i).get("rect"));
            log("### modified Rect(" + i + ").left = " + tempRC.left);
            log("### modified Rect(" + i + ").right = " + tempRC.right);
            log("### modified Rect(" + i + ").top = " + tempRC.top);
            log("### modified Rect(" + i + ").bottom = " + tempRC.bottom);
        }

        ArrayList<HashMap<String, Object>> newArray = Utility.resizeRects(
                imageRect, wordsAndRects);

        return newArray;
    }

    /**
     * Computes the bounding box of all word rectangles, starting from the first entry and widening
     * on each side, then clamps left to 0 and right to the bitmap width; top and bottom are not
     * clamped. The list must hold at least one entry, and handleBitmap calls this only after
     * checking it is non-empty. Example: rects (12, 8, 60, 40) and (70, 5, 130, 44) on a 120-wide
     * bitmap give (12, 5, 120, 44).
     */
    private RectF getOCRImageRect(
            ArrayList<HashMap<String, Object>> wordsAndRects, int newBitmapW) {
        RectF imageRect = new RectF();
        imageRect.left = ((RectF) wordsAndRects.get(0).get("rect")).left;
        imageRect.top = ((RectF) wordsAndRects.get(0).get("rect")).top;
        imageRect.right = ((RectF) wordsAndRects.get(
                wordsAndRects.size() - 1).get("rect")).right;
        imageRect.bottom = ((RectF) wordsAndRects.get(0).get("rect")).bottom;

        for (int i = 0; i < wordsAndRects.size(); i++) {
            if (imageRect.top > ((RectF) wordsAndRects.get(i).get(
                    "rect")).top) {
                imageRect.top = ((RectF) wordsAndRects.get(i).get(
                        "rect")).top;
            }

            if (imageRect.bottom < ((RectF) wordsAndRects.get(i).get(
                    "rect")).bottom) {
                imageRect.bottom = ((RectF) wordsAndRects.get(i).get(
                        "rect")).bottom;
            }

            if (imageRect.left > ((RectF) wordsAndRects.get(i).get(
                    "rect")).left) {
                imageRect.left = ((RectF) wordsAndRects.get(i).get(
                        "rect")).left;
            }

            if (imageRect.right < ((RectF) wordsAndRects.get(i).get(
                    "rect")).right) {
                imageRect.right = ((RectF) wordsAndRects.get(i).get(
                        "rect")).right;
            }
        }

        if (imageRect.left < 0)
            imageRect.left = 0;

        if (imageRect.right > newBitmapW)
            imageRect.right = newBitmapW;

        return imageRect;
    }
    
    /**
     * Turns one pen scan into text and a preview. It derives the text direction from the language
     * code, has OcrecogModel fix the raw bytes for this hand and device, saves them through the
     * pen manager and decodes the saved BMP, runs OCR on the fixed bytes, builds word rectangles,
     * crops the bitmap to the words, commits a word or the whole line according to the mode, then
     * shows the cropped preview and scrolls to the first word. If decoding fails, a scan-error
     * toast is shown and nothing is committed.
     */
    private void handleBitmap(byte[] bitmap) {
        log("handleBitmap");

        // For OCRAPI parameter: 1032 horizontal, 1033 vertical
        int orientation = 1032;
        // A language code containing "Ver" selects vertical OCR; every default from GetLangString
        // ends in "Hor" or has no suffix, so it stays horizontal.
        log("Horizontal");
        if (mCurrentLanguage.indexOf("Ver") != -1) {
            orientation = 1033;
            log("Vertical");
        }

        // Handness.
        int hand = com.zenvetia.worldpenscan.menu.Settings.getHandednessPref(); // Right hand(Default).

        // Any non-zero value is logged as left-handed; the raw value is passed to the fix and OCR
        // calls, and the 180-degree rotation below applies only when it is 0.
        log("Right Hand.");
        if (hand != 0) {
            log("Left Hand.");
        }

        log("mCurrentLanguage = " + mCurrentLanguage);

        int iOcrLangType = Utility.convertToOCRLang(mCurrentLanguage);

        // OCR runs on these fixed bytes, not on the decoded bitmap, while the decoded and possibly
        // rotated bitmap is what gets cropped and previewed.
        byte[] fixedBitmap = OcrecogModel.FixBitmapForNewPen(bitmap, orientation, hand,
                com.zenvetia.worldpenscan.menu.Settings.getDeviceName());

        // The bytes are written out and read back so BitmapFactory can decode them into a Bitmap
        // whose width and height bound the crop and the word rectangles.
        mBluetoothMain.saveBMP(fixedBitmap);

        log("fixed bitmap saved");

        // 一定要 decode 不然 scale(site/圖片顯示比例)就出不來
        Bitmap newBitmap = BitmapFactory.decodeFile(Const.TMP_DIR + "WorldPenScan.bmp");

        if (newBitmap == null) {
            Toast.makeText(mInputMethodService, R.string.cpen_scan_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Right-handed vertical scans are rotated 180 degrees for the preview only; the OCR input
        // is unchanged.
        if (hand == 0 && orientation == 1033) {
            Matrix m = new Matrix();
            m.setRotate(180);
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(),newBitmap.getHeight(), m, false);
        }

        log("Start OCR");
        short[] shortArray = OcrecogModel.getRecogResult(fixedBitmap, iOcrLangType, orientation, hand);
        log("End OCR");

        RectF targetRc = null;

        // A null OCR result skips all word handling, so the uncropped preview is still shown but
        // nothing is committed and the word list keeps its previous content.
        if (shortArray != null) {
            mWordsAndRects = OcrecogModel.getWordRect(shortArray, iOcrLangType, orientation, newBitmap.getHeight());

            // An empty word list also commits nothing and leaves the preview uncropped.
            if (mWordsAndRects.size() != 0) {
                mCurrentWordIndex = 0;

                log("word = " + mWordsAndRects.get(mCurrentWordIndex).get("word").toString());

                String newWord = (String) (mWordsAndRects.get(mCurrentWordIndex).get("word"));

                // Outside Chinese, Korean and Japanese, a first word of one character is skipped
                // in favour of the next, wrapping back to index 0 when it is the only word.
                // Example: the English words "a", "quick" start single-word mode at "quick".
                if (newWord.length() == 1 &&
                        !mCurrentLanguage.contains("zh") &&
                        !mCurrentLanguage.contains("ko") &&
                        !mCurrentLanguage.contains("ja")) {
                    mCurrentWordIndex = (mCurrentWordIndex + 1) % mWordsAndRects.size();
                    newWord = (String) (mWordsAndRects.get(mCurrentWordIndex).get("word"));
                }

                // The crop is the bounding box of all words, not only the word that will be
                // committed.
                RectF imageRect = getOCRImageRect(mWordsAndRects, newBitmap.getWidth());

                // The crop's left edge is moved out to shortArray[1] minus 3 whenever that lies
                // further left, then clamped to 0. Example: a box left of 40 with shortArray[1] =
                // 30 becomes 27; with shortArray[1] = 1 it becomes -2 and then 0.
                if (shortArray[1] - 3 < imageRect.left) {
                    imageRect.left = shortArray[1] - 3;
                }

                if (imageRect.left < 0)
                    imageRect.left = 0;

                log("left = " + (int) imageRect.left);
                log("width = " + (int) imageRect.width());
                log("newBitmap width = " + newBitmap.getWidth());

                // Bitmap.createBitmap throws if the rectangle reaches past the source bitmap,
                // which is why left and right were clamped; the float edges are truncated to int.
                newBitmap = Bitmap.createBitmap(
                        newBitmap, 
                        (int) imageRect.left,
                        (int) imageRect.top, 
                        (int) imageRect.width(), 
                        (int) imageRect.height());

                // From here the rectangles are in cropped-image coordinates, which is what the
                // touch handler and the pen button compare and draw against.
                mWordsAndRects = getNewWordsAndRects(imageRect, mWordsAndRects);
                
                switch (mCurrentMode) {
                    case MODE_SINGLE_WORD:
                        // The highlight starts on the committed word, which is index 1 when the
                        // one-character rule above moved it.
                        targetRc = (RectF) (mWordsAndRects.get(mCurrentWordIndex)
                                .get("rect"));

                        log("mWordsAndRects.size() = " + mWordsAndRects.size());

                        for (int j = 0; j < mWordsAndRects.size(); j++) {
                            RectF resizedRc = (RectF) (mWordsAndRects.get(j)
                                    .get("rect"));
                            log("@@@ resizedRc(" + j + ").left"
                                    + resizedRc.left);
                            log("@@@ resizedRc(" + j + ").right"
                                    + resizedRc.right);
                            log("@@@ resizedRc(" + j + ").top"
                                    + resizedRc.top);
                            log("@@@ resizedRc(" + j + ").bottom"
                                    + resizedRc.bottom);
                        }

                        // mWordResult keeps the word without the trailing space added below.
                        mWordResult = newWord;

                        // Same rule as withTrailingSpace, applied inline. This first commit
                        // deletes nothing; later swaps by pen button or tap delete this word's
                        // length including the space.
                        if (!mCurrentLanguage.contains("zh-TW")
                                && !mCurrentLanguage.contains("zh-CN")
                                && !mCurrentLanguage.contains("ja")) {
                            // 英文、德文、法文、義大利文、西班牙文等等，使用英文字母為主的語系，要填入空格
                            if (newWord.length() != 0
                                    && newWord.charAt(newWord.length() - 1) != '-') {
                                newWord += " ";
                            }
                        }
                        
                        showWord(newWord, false, 0);
                        break;
                    case MODE_MULTI_WORD:
                        // The whole line is taken from OcrecogModel.getRecogStrings rather than
                        // joined from the word list, and is committed with the same trailing-space
                        // rule.
                        mSentenceResult = OcrecogModel.getRecogStrings(shortArray);

                        String sentence = mSentenceResult;

                        if (!mCurrentLanguage.contains("zh-TW")
                                && !mCurrentLanguage.contains("zh-CN")
                                && !mCurrentLanguage.contains("ja")) {
                            // 英文、德文、法文、義大利文、西班牙文等等，使用英文字母為主的語系，要填入空格
                            if (mSentenceResult.length() != 0
                                    && mSentenceResult
                                    .charAt(mSentenceResult.length() - 1) != '-') {
                                sentence += " ";
                            }
                        }
                        showWord(sentence, false, 0);
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs even when OCR gave no words, so the user still sees the scan; targetRc is null
        // unless a single-word commit set it, and showImage then draws no highlight.
        showImage(Utility.resizeBMP(newBitmap), targetRc);	/* scale(site) */

        // Scrolls the preview to 10 left of the first word's left edge, whichever word is
        // highlighted.
        if (mWordsAndRects != null && !mWordsAndRects.isEmpty()) {
            RectF wordRect = (RectF) mWordsAndRects.get(0).get("rect");
            
            if (wordRect != null) {
                float val = wordRect.left - 10;
                log("sroll view, val = " + val);
                mDisplayView.scrollTo(val);
            }
        }

    }

    /** A word of any language but zh-TW, zh-CN and ja gets a trailing space, unless it ends with '-'. */
    private String withTrailingSpace(String word) {
        // 英文、德文、法文、義大利文、西班牙文等等，使用英文字母為主的語系，要填入空格
        if (!mCurrentLanguage.contains("zh-TW")
                && !mCurrentLanguage.contains("zh-CN")
                && !mCurrentLanguage.contains("ja")
                && word.length() != 0
                && word.charAt(word.length() - 1) != '-') {
            // Example in English: "hello" becomes "hello " while "inter-" stays as it is; in zh-TW
            // nothing is added. Korean is not excluded here, so Korean words get the space too.
            return word + " ";
        }
        return word;
    }

    /**
     * Commits text to the current editor, first deleting length characters before the cursor when
     * delete is true, all inside one batch edit so the deletion and the commit reach the editor
     * together. With no service or no input connection it only logs and the text is not committed.
     */
    private void showWord(String word, boolean delete, int length) {
        log("showWord");

        if (mInputMethodService == null)
            PPLog.releaseLog(TAG, "InputMethodService should not be null");

        if (mInputMethodService != null) {
            InputConnection ic = mInputMethodService.getCurrentInputConnection();

            if (ic == null) {
                PPLog.releaseLog(TAG, "InputConnection should not be null");
            }

            if (ic != null) {
                ic.beginBatchEdit();
                if (delete) {
                    ic.deleteSurroundingText(length, 0);
                }

                // newCursorPosition 1 places the cursor right after the committed text, so the
                // next deletion by length removes exactly this text.
                ic.commitText(word, 1);
                ic.endBatchEdit();
            }
        }
    }
    
    /**
     * A null bitmap clears the preview and hides its frame; otherwise the bitmap is shown with a
     * highlight around targetRc in single-word mode and no highlight in multi-word mode.
     */
    private void showImage(Bitmap resizeBitmap, RectF targetRc) {
        if (resizeBitmap != null) {
            mDisplayView.setImageBitmap(resizeBitmap);
            mFrameView.setVisibility(View.VISIBLE);
            if (mCurrentMode == MODE_SINGLE_WORD) {
                mDisplayView.drawRect(targetRc);
            } else {
                mDisplayView.drawRect(null);
            }
        } else {
            mDisplayView.setImageBitmap(null);
            mFrameView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Sets the toggle icon to on or off and stores the same boolean in the view's tag, which
     * PrepareforDisconnectDevice reads back to learn what the UI last showed. Does nothing before
     * the layout has been built.
     */
    private void updateConnectState(boolean isBtEnabled) {
        if (mToggleButton == null) {
            log("updateConnectState : cannot find mToggleButton. It's null.");
            return;
        }

        log("updateConnectState : connect = " + isBtEnabled);
        if (isBtEnabled) {
            log("updateConnectState : light on for connect");
            mToggleButton.setImageResource(R.drawable.bluetooth_on);
        } else {
            log("updateConnectState : light off for connect");
            mToggleButton.setImageResource(R.drawable.bluetooth_off);
        }
        // 把 connection state 記下來
        mToggleButton.setTag(isBtEnabled);
    }
    
    /**
     * Keys are handled only while the input-method window is showing. Code -960 opens the system
     * input-method picker; every other code goes to BaseKeyboard.onKey.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (mInputMethodService.getWindow().isShowing()) {
            if (primaryCode == -960) {
                // Show the input method picker
                ((InputMethodManager) mInputMethodService.getSystemService(
                        Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
            } else {
                super.onKey(primaryCode, keyCodes);
            }
        }
    }
    
    /**
     * Maps each symbol button id to its punctuation character and commits it at the cursor; an id
     * outside the eight leaves symbol null and commits nothing.
     */
    private View.OnClickListener mSymbolBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String symbol = null;
            InputConnection ic = mInputMethodService
                    .getCurrentInputConnection();
            switch (v.getId()) {
                case R.id.bluetooth_symbol_0: // ，
                    symbol = "\uFF0C";
                    break;
                case R.id.bluetooth_symbol_1: // 、中文的「頓號」
                    symbol = "\u3001";
                    break;
                case R.id.bluetooth_symbol_2: // 。
                    symbol = "\u3002";
                    break;
                case R.id.bluetooth_symbol_3: // .
                    symbol = ".";
                    break;
                case R.id.bluetooth_symbol_4: // !
                    symbol = "!";
                    break;
                case R.id.bluetooth_symbol_5: // ?
                    symbol = "?";
                    break;
                case R.id.bluetooth_symbol_6: // :
                    symbol = ":";
                    break;
                case R.id.bluetooth_symbol_7: // ;
                    symbol = ";";
                    break;

            }

            if (symbol != null) {
                ic.commitText(symbol, 1);
            }
        }
    };
    
    /**
     * Builds the language picker from mOcrLangs, so item i corresponds to mOcrLangs.get(i) in the
     * selection listener. The dialog is attached to the keyboard window and is not shown when
     * there is no window token; here the overlay type is used from Android 8 when permission is
     * granted.
     */
    private View.OnClickListener mLangsBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(mInputMethodService);
            builder.setIcon(R.drawable.setting_logo);
            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, null);
            
            int length = mOcrLangs.size();
            CharSequence[] items = new CharSequence[length];
            
            for (int i = 0; i < length; ++i) {
                items[i] = Utility.convertLangCodeToXMLString(mInputMethodService, mOcrLangs.get(i));
            }
            builder.setItems(items, mLangsSelectedListener);
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (attrs != null) {
                if (mInputView != null)
                    attrs.token = mInputView.getRootView().getWindowToken();
                if (attrs.token == null)
                    return;
                attrs.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                if (Settings.canDrawOverlays(mInputMethodService)
                        && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    attrs.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }

                window.setAttributes(attrs);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                dialog.show();
            }
        }
    };
    
    /**
     * Applies the picked language at once: updates mCurrentLanguage for the next scan, relabels
     * the button and persists the code so restoreLang returns it on the next layout build.
     */
    private DialogInterface.OnClickListener mLangsSelectedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mCurrentLanguage = mOcrLangs.get(which);
            mLangsButton.setText(Utility.convertLangCodeToXMLString(mInputMethodService, mCurrentLanguage));
            saveLang(mCurrentLanguage);
        }
    };
    
    /**
     * commit writes synchronously, so the choice is stored before the method returns.
     */
    private void saveLang(String newLang) {
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(mInputMethodService).edit();
        editor.putString(KEY_BT_LANG_CODE, newLang);
        editor.commit();
    }
    
    /**
     * Maps the system language to a default OCR code: Chinese and Japanese get horizontal variants
     * ending in "-Hor", each other listed code maps to itself and anything else falls back to
     * "en". The initial "sv" is always overwritten by one of the branches.
     */
    private String GetLangString() {
        String strLangString = "sv";
        String strLanguage = Utility.getCurrentLang();
        
        if (strLanguage.equals("zh-TW")) {
            strLangString = "zh-TW-Hor";
        } else if (strLanguage.equals("zh-CN")) {
            strLangString = "zh-CN-Hor";
        } else if (strLanguage.equals("ja")) {
            strLangString = "ja-Hor";
        } else if (strLanguage.equals("fr")) {
            strLangString = "fr";
        } else if (strLanguage.equals("de")) {
            strLangString = "de";
        } else if (strLanguage.equals("it")) {
            strLangString = "it";
        } else if (strLanguage.equals("es")) {
            strLangString = "es";
        } else if (strLanguage.equals("pt")) {
            strLangString = "pt";
        } else if (strLanguage.equals("nl")) {
            strLangString = "nl";
        } else if (strLanguage.equals("ko")) {
            strLangString = "ko";
        } else if (strLanguage.equals("sv")) {
            strLangString = "sv";
        } else if (strLanguage.equals("no")) {
            strLangString = "no";
        } else if (strLanguage.equals("da")) {
            strLangString = "da";
        } else if (strLanguage.equals("fi")) {
            strLangString = "fi";
        } else if (strLanguage.equals("cs")) {
            strLangString = "cs";
        } else if (strLanguage.equals("hu")) {
            strLangString = "hu";
        } else if (strLanguage.equals("pl")) {
            strLangString = "pl";
        } else if (strLanguage.equals("ro")) {
            strLangString = "ro";
        } else if (strLanguage.equals("sk")) {
            strLangString = "sk";
        } else if (strLanguage.equals("id")) {
            strLangString = "id";
        } else if (strLanguage.equals("ru")) {
            strLangString = "ru";
        } else if (strLanguage.equals("ar")) {
            strLangString = "ar";
        } else if (strLanguage.equals("vi")) {
            strLangString = "vi";
        } else if (strLanguage.equals("hr")) {
            strLangString = "hr";
        } else if (strLanguage.equals("sl")) {
            strLangString = "sl";
        } else if (strLanguage.equals("el")) {
            strLangString = "el";
        } else if (strLanguage.equals("tr")) {
            strLangString = "tr";
        } else {
            strLangString = "en";
        }
        
        return strLangString;
    }
    
    /**
     * The stored choice wins; GetLangString supplies the default only when nothing has been saved
     * yet.
     */
    private String restoreLang() {
        return PreferenceManager
                .getDefaultSharedPreferences(mInputMethodService).getString(
                        KEY_BT_LANG_CODE, GetLangString());
    }
    
    private void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
    
    /**
     * Acquires a screen-bright wake lock without a timeout only while the field is null, so the
     * repeated calls on connect do not stack locks; it stays held until releaseWakeLock.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) mInputMethodService
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CPenDemo");
            wakeLock.acquire();
        }
    }

    /**
     * Does nothing when no held lock is in the field, so the disconnect and error paths can call
     * it without checking first.
     */
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
    
    /**
     * Central handler for pen state codes from BluetoothMain: 0 discovered, 1 not found, 2
     * time-out, 3 Bluetooth error, 4 connected, 5 disconnected, 6 connect error, 7 connecting.
     * Most paths re-enable the toolbar that a dialog disabled and show or hide the matching
     * progress dialog; unknown codes are ignored.
     */
    @Override
    public void scanPenStatus(int code, Intent commands) {
        switch (code) {
        case 0: // discover
        {
            String strDeviceName = "";
            String strDeviceAddress;
            if (commands != null) {
                // The device info array is read as [name, address] from the DATA bundle; without
                // an intent the name and address stay empty and the pen is not marked ready.
                String[] deviceInfo = commands.getBundleExtra("DATA").getStringArray("DEVICE_INFO");
                strDeviceName = deviceInfo[0];
                strDeviceAddress = deviceInfo[1];
            } else {
                strDeviceAddress = "";
            }
            log("******** modified by resultData, BluetoothPen name = " + strDeviceName
                    + " address = " + strDeviceAddress);
            if (mBluetoothMain != null && !strDeviceName.isEmpty() && !strDeviceAddress.isEmpty()) {
                com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.setBluetoothPenReady(true);
            }
            setDiscoverProgressDialogVisibility(false);
            log("******** BluetoothPen name = " + strDeviceName + " address = " + strDeviceAddress);
            // A found pen is only kept while the keyboard is on screen, and mConnectCommandIssued
            // then records that a connection is expected; if the keyboard was hidden meanwhile,
            // the pen is disconnected.
            if (mBluetoothMain != null && !mBluetoothMain.isConnect()) {
                if (mInputMethodService.isInputViewShown()) {
                    log("mInputMethodService = " + mInputMethodService.toString());
                    mConnectCommandIssued = true;
                } else {
                    if (mBluetoothMain != null) {
                        mBluetoothMain.disconnectScanPen();
                    }
                }
            }
            mToolbarSkbView.setEnabled(true);
            break;
        }
        case 1: // not found
            log("BT_NOT_FOUND");
            setDiscoverProgressDialogVisibility(false);
            BtNotFoundDialog();
            mToolbarSkbView.setEnabled(true);
            // After telling the user no pen was found, the service switches away from this
            // keyboard.
            mInputMethodService.switchToNextKeyboard();
            break;
        case 2: // time out
            mToolbarSkbView.setEnabled(true);
            setConnectProgressDialogVisibility(false);
            // A time-out closes the connect dialog and offers reconnect, re-pair or cancel.
            scanBluetoothNotFound();
            break;
        case 3: // bluetooth error
            mToolbarSkbView.setEnabled(true);

            setDiscoverProgressDialogVisibility(false);

            // The sub-code comes from BLUETOOTH_ERROR_CODE in the DATA bundle; values 1, 2 and 3
            // each show a toast, any other value shows nothing.
            if (commands != null) {
                int nErrCodeType = commands.getBundleExtra("DATA")
                        .getInt("BLUETOOTH_ERROR_CODE");

                switch (nErrCodeType) {
                case 1:
                    Toast.makeText(mInputMethodService,
                            R.string.bluetooth_not_support, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2:
                    Toast.makeText(mInputMethodService,
                            R.string.bluetooth_enable_error, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 3:
                    Toast.makeText(mInputMethodService,
                            R.string.bluetooth_not_available,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            break;
        case 4: // connected
            log("CPENCALLBACK_CONNECT");

            log("if Device Connected? = " + mBluetoothMain.isDeviceConnected());

            mConnectCommandIssued = false;

            log("dismiss setConnectPdVisiblity");

            mToolbarSkbView.setEnabled(true);

            updateConnectState(true);

            // Acquired here and again below when a device is connected; the second call does
            // nothing because the field is already set.
            acquireWakeLock();

            setConnectProgressDialogVisibility(false);

            // Saving the name and address and setting pen-exist to 1 makes later calls to
            // showBtHelp, when openBluetooth returns 0, skip the help dialog and start discovery
            // directly.
            mPreferenceWPSManager.setDeviceName(mBluetoothMain
                    .getDeviceName());

            mPreferenceWPSManager.setDeviceAddress(mBluetoothMain
                    .getDeviceAddress());

            mPreferenceWPSManager.setPenExist(1);

            if (mBluetoothMain.isDeviceConnected()) {
                acquireWakeLock();
                int handendness = mPreferenceWPSManager
                        .getHandedness();
                int recogHK = mPreferenceWPSManager
                        .getRecogHK();
                int scanImageQuality = mPreferenceWPSManager
                        .getScanImageQuality();

                // Pushes the stored handedness, recognition and image-quality preferences to the
                // pen once it is connected.
                mBluetoothMain.setSettingParameter(handendness, recogHK,
                        scanImageQuality);
            }
            break;
        case 5: // disconnected
        {
            log("CPENCALLBACK_DISCONNECT");
            // Disconnection turns the light off, hides the battery icon so the next reading counts
            // as a first one, releases the wake lock, closes the connect dialog and any time-out
            // dialog, and shows a toast.
            mBatteryView.setVisibility(View.INVISIBLE);
            updateConnectState(false);
            releaseWakeLock();

            mToolbarSkbView.setEnabled(true);

            BtPenConnectErrorDialog();
            setConnectProgressDialogVisibility(false);

            if (mTimeoutDialog != null) {
                if (mTimeoutDialog.isShowing()) {
                    mTimeoutDialog.dismiss();
                }
            }
            Toast.makeText(mInputMethodService, R.string.Com_disconnect,
                    Toast.LENGTH_SHORT).show();
            break;
        }
        case 6: // connect error
            // A connect error resets the same icons and wake lock as a disconnect but shows no
            // toast and leaves any time-out dialog as it is.
            mBatteryView.setVisibility(View.INVISIBLE);
            updateConnectState(false);
            releaseWakeLock();

            mToolbarSkbView.setEnabled(true);

            setConnectProgressDialogVisibility(false);
            BtPenConnectErrorDialog();
            break;
        case 7: // connecting
            // Opens a connect dialog; setConnectProgressDialogVisibility builds a new one on every
            // such call.
            setConnectProgressDialogVisibility(true);
            break;
        default:
            break;
    }
    }
    
    @Override
    public void scanPenImage(byte[] data) {
        // Null or empty image data is ignored, so the last scan and word list stay in place.
        if (data == null || data.length == 0) {
            return;
        }
        handleBitmap(data);
    }

    @Override
    public void scanPenButton() {
        handleBtButton();
    }

    @Override
    public void scanPenUpdateBattery(int battery) {
        log("Battery percent = " + battery);
        UpdateBatteryInfo(battery);
    }

    @Override
    public void scanPenUpdateFirmware(String fwversion) {
        log("FirmWare version = " + fwversion);
        // The firmware string is stored only while a pen is connected.
        if (mBluetoothMain != null && mBluetoothMain.isConnect()) {
            mPreferenceWPSManager.setDeviceFirmware(fwversion);
        }
    }

    @Override
    public void haveMultiScanPen(ArrayList<BluetoothDevice> deviceList,
            ArrayList<Integer> rssiList) {
    }

    @Override
    public void resetComposingText() {
    }
    
}
