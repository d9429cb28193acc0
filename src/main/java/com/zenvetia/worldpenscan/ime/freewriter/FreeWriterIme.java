/*
 * Runs an Android input method service that owns a fixed set of keyboard objects and forwards each
 * framework callback (create, start input, selection updates, key presses, finish, destroy) to
 * whichever one is current. onCreate builds every keyboard, checks storage and the core data
 * files, then connects the native handwriting engine through UpdateHwKernelConnection, which also
 * rebuilds the main keyboard list for the current locale. onStartInputView chooses a keyboard from
 * the field's input type or the remembered last keyboard and hands it to switchToKeyboard, which
 * finishes the old keyboard, replays the full start sequence on the new one and refreshes
 * mKeyboardSwitchIndexList, the slot table that switchToNextKeyboard cycles through. Around this
 * sit a periodic licence check, permission prompts, a keyboard picker dialog that listens for the
 * Home key, and voice input.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.voiceime.VoiceRecognitionTrigger;
import com.zenvetia.blemanager.Global;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.QKCangjie;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.worldpenscan.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BluetoothKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.EmojiKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;
import com.zenvetia.worldpenscan.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FreeWriterIme extends InputMethodService implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "FreeWriterIme";
    /**
     * Minimum gap in milliseconds between two switch requests. switchToNextKeyboard,
     * switchToEmojiKeyboard and switchToSymbolKeyboard share mLastSystemTime, so a request
     * arriving within 250 ms of any of them is dropped.
     */
    private static final int EVENT_IGNORE_MS = 250;
    /**
     * Codes stored in mLastNormalTextFieldKeyboard by setLastNormalTextFieldKeyboard and mapped
     * back by getLastNormalTextFieldKeyboard. They must stay distinct and non-zero, because 0
     * means no keyboard has been remembered yet.
     */
    private static final int LAST_KEYBOARD_BT = 8;
    private static final int LAST_KEYBOARD_QK = 7;
    private static final int LAST_KEYBOARD_CAN = 6;
    private static final int LAST_KEYBOARD_PY = 5;
    private static final int LAST_KEYBOARD_ZY = 4;
    private static final int LAST_KEYBOARD_HW_FULL = 3;
    private static final int LAST_KEYBOARD_HW_GRID = 2;
    private static final int LAST_KEYBOARD_ENG = 1;
    /**
     * Country code the handwriting engine was last connected for. It is static, so it outlives one
     * service instance. UpdateHwKernelConnection compares it with the current locale's country,
     * and it stays empty until the first connect.
     */
    private static String mUsedKernelLang = "";
    /**
     * Set in onCreate once the core files are copied, cleared in onDestroy. While false, every
     * call to UpdateHwKernelConnection takes the reconnect path.
     */
    private static boolean mKernelInitialized = false;
    /**
     * Time of the last full licence check done by checkValid, in milliseconds. 0 means no check
     * has run yet in this process.
     */
    private static long mLastCheckTime = 0;
    /**
     * Singleton obtained in onCreate and released through Settings.releaseInstance in onDestroy.
     */
    public static Settings mSettings = null;
    /**
     * Parallel to the picker's rows: entry i holds the mMainKeyboardList index for dialog row i.
     * createSwitchKeyboardDialog rebuilds it, and mKeyboardSwitchOnClickListener reads it. The
     * last row, the input method chooser, has no entry, so a click on it finds no index.
     */
    private static final ArrayList<Integer> itemIndexList = new ArrayList<>();
    /**
     * Keyboard that receives the forwarded callbacks. It is null until onCreate succeeds, stays
     * null if storage was too small (so every forwarding callback does nothing), and is null again
     * after onDestroy.
     */
    protected BaseKeyboard mCurrentKeyboard = null;
    /**
     * 全部的鍵盤, 照順序
     */
    private List<BaseKeyboard> mAllKeyboardList = null;

    /**
     * Copy of mValidKeyBoardList, minus the four Chinese keyboards in a Japanese environment. Its
     * indices are what the slot table and the picker rows refer to.
     */
    private List<BaseKeyboard> mMainKeyboardList = null;
    /**
     * Holds Bluetooth, English, grid handwriting, Zhuyin, Pinyin, Cangjie and Quick Cangjie in
     * that order. Fullscreen handwriting, phone, symbol and emoji are only in mAllKeyboardList, so
     * switchToNextKeyboard never lands on them directly.
     */
    private List<BaseKeyboard> mValidKeyBoardList = null;
    /**
     * One slot per mMainKeyboardList entry. -1 means the keyboard is skipped when cycling, and any
     * other value means it can be selected. syncKeyboardSwitchIndexList fills it.
     */
    private int[] mKeyboardSwitchIndexList = null;

    protected BaseKeyboard mGridHandwriteKeyboard;
    protected BaseKeyboard mFullscreenHandwriteKeyboard;
    protected BaseKeyboard mEnglishKeyboard;
    private BaseKeyboard mBluetoothKeyboard;
    protected BaseKeyboard mZhuyinKeyboard;
    protected BaseKeyboard mPinyinKeyboard;
    protected BaseKeyboard mCangjieKeyboard;
    protected BaseKeyboard mQKCangjieKeyboard;
    private BaseKeyboard mEmojiKeyboard;
    private BaseKeyboard mPhoneKeyboard;
    protected BaseKeyboard mSymbolKeyboard;
    /**
     * Keyboard to return to from emoji or symbol, set only when switching away from a keyboard
     * other than the target itself.
     */
    private BaseKeyboard mLastKeyboardBeforeEmoji;
    private BaseKeyboard mLastKeyboardBeforeSymbol;

    /**
     * Timestamp for the shared 250 ms debounce of the switch methods.
     */
    private long mLastSystemTime = 0;
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * EditorInfo and restart flag from the last onStartInputView. The one-argument
     * switchToKeyboard and the licence handler reuse them to restart a keyboard outside a
     * framework callback.
     */
    public EditorInfo mEditorInfo;
    private boolean mRestarting;
    /**
     * Persisted through Settings.setUseFullScreen. When true and overlays may be drawn, requests
     * for the grid handwriting keyboard go to the fullscreen one instead.
     */
    private boolean mUseFullscreenHandwrite = false;

    private AlertDialog mDialog;
    private AlertDialog mKeyboardSwitchDialog;
    private AlertDialog mPermissionSilenceDialog;
    private AlertDialog mRequestRecordAudioPermissionDialog;
    /**
     * True after an install or upgrade, or when the core files are missing. updateVoiceImeStatus
     * uses it to decide the default voice setting.
     */
    private boolean mIsNewVersionFirstRun;

    private VoiceRecognitionTrigger mVoiceRecognitionTrigger;
    /**
     * Public static flag. It is set true once the record-audio permission is seen as granted (in
     * onCreate, the voice data callback or permission result 100) and set false on denial.
     */
    public static boolean VoicePermission = false;

    /**
     * Input type of the last started field. A change clears misOrientationChange, so the keyboard
     * is chosen from the field type instead of kept.
     */
    private int mLastFieldInputType = EditorInfo.TYPE_NULL;
    /**
     * Set by onConfigurationChanged and cleared only when the field's input type changes. While it
     * is true, onStartInputView restarts the current keyboard instead of choosing one by field
     * type.
     */
    private boolean misOrientationChange = false;

    // 0: no keyboard remembered yet
    private static int mLastNormalTextFieldKeyboard;

    /**
     * Created lazily by checkValid and posted 500 ms ahead for the repeat checks inside the
     * 24-hour window.
     */
    private ValidTimer mValidTimer = null;

    /**
     * Passes the new configuration to the current keyboard before the framework handles it, and
     * flags the change so the next onStartInputView keeps the same keyboard.
     */
    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {

        PPLog.releaseLog(TAG, "onConfigurationChanged");
        mLastOrientation = aNewConfig.orientation;

        misOrientationChange = true;
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onConfigurationChanged(aNewConfig);
        }
        super.onConfigurationChanged(aNewConfig);
    }

    /**
     * The current keyboard is told to finish its view before the framework's own handling runs.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        PPLog.releaseLog(TAG, "onFinishInputView");

        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onFinishInputView(finishingInput);
        }
        super.onFinishInputView(finishingInput);
    }

    /**
     * The current keyboard finishes its input state before the framework does.
     */
    @Override
    public void onFinishInput() {
        PPLog.releaseLog(TAG, "onFinishInput");
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onFinishInput();
        }
        super.onFinishInput();
    }

    /**
     * Builds every keyboard, works out whether the core files must be replaced, and connects the
     * engine only when internal storage is larger than required. mCurrentKeyboard is assigned only
     * on that success path. On failure every forwarding callback becomes a no-op, and the service
     * hides itself after 500 ms.
     */
    @Override
    public void onCreate() {
        PPLog.releaseLog(TAG, "onCreate");

        // Created once and reused through setText for most later messages, so a new message
        // replaces the text of this toast.
        mToast = Toast.makeText(this,
                getResources().getString(R.string.ime_error_miss_corefiles), Toast.LENGTH_LONG);

        // 判斷手機帳號是否能取得, 若不行則啟動Activity取得使用者輸入gmail
        AccountManager accountManager = AccountManager.get(FreeWriterIme.this);
        // On API 23 and up with no account of this type visible, an activity is started to ask for
        // one. FLAG_ACTIVITY_NEW_TASK is required because a service has no task of its own.
        Account[] eMailAccounts = accountManager.getAccountsByType("com.google");
        if ((eMailAccounts == null || eMailAccounts.length == 0) && Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(this, queryGoogleAccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        mSettings = Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
        PPLog.debugLog(TAG, "onCreate isLiteVersion=" + Const.isLiteVersion);
        // Restores the persisted fullscreen handwriting choice before any keyboard is chosen.
        mUseFullscreenHandwrite = Settings.getUseFullScreen(this);

        //Initial Java Array
        /**************************************************************************************************************
         *                                          CONSTRUCT KEYBOARD OBJECT
         */
        if (mAllKeyboardList != null) {
            // The lists are cleared and then replaced with new ones, so nothing from an earlier
            // onCreate on this instance carries over.
            mAllKeyboardList.clear();
        }
        if (mMainKeyboardList != null) {
            mMainKeyboardList.clear();
        }
        if (mValidKeyBoardList != null) {
            mValidKeyBoardList.clear();
        }

        mAllKeyboardList = new ArrayList<>();
        mMainKeyboardList = new ArrayList<>();
        mValidKeyBoardList = new ArrayList<>();

        //初始化鍵盤物件, 並新增到鍵盤list裡
        //BT KB - All Keyboard List at front
        mBluetoothKeyboard = new BluetoothKeyboard();
        // Bluetooth goes first and so sits at index 0 of mMainKeyboardList.
        // syncKeyboardSwitchIndexList relies on this by writing slot 0 directly.
        mAllKeyboardList.add(mBluetoothKeyboard);
        mValidKeyBoardList.add(mBluetoothKeyboard);

        //English Keyboard - All Keyboard List at 1
        mEnglishKeyboard = new EnglishKeyboard();
        mAllKeyboardList.add(mEnglishKeyboard);
        mValidKeyBoardList.add(mEnglishKeyboard);

        //Handwrite Grid Keyboard - All Keyboard List at 2
        mGridHandwriteKeyboard = new GridHandwriteKeyboard();
        mAllKeyboardList.add(mGridHandwriteKeyboard);

        //Handwrite Full-Screen Keyboard -  All Keyboard List at 3
        mFullscreenHandwriteKeyboard = new FullscreenHandwriteKeyboard();
        mAllKeyboardList.add(mFullscreenHandwriteKeyboard);

        // Only the grid keyboard joins the valid list. The fullscreen keyboard is reached through
        // redirection from the grid keyboard, never as its own list entry.
        mValidKeyBoardList.add(mGridHandwriteKeyboard);

        //Zhuyin Keyboard - All Keyboard List at 4
        mZhuyinKeyboard = new Zhuyin();
        mAllKeyboardList.add(mZhuyinKeyboard);
        mValidKeyBoardList.add(mZhuyinKeyboard);

        //Pinyin Keyboard - All Keyboard List at 5
        mPinyinKeyboard = new Pinyin();
        mAllKeyboardList.add(mPinyinKeyboard);
        mValidKeyBoardList.add(mPinyinKeyboard);

        //Cangjie Keyboard - All Keyboard List at 6
        mCangjieKeyboard = new Cangjie();
        mAllKeyboardList.add(mCangjieKeyboard);
        mValidKeyBoardList.add(mCangjieKeyboard);

        //Quick Cangjie Keyboard - All Keyboard List at 7
        mQKCangjieKeyboard = new QKCangjie();
        mAllKeyboardList.add(mQKCangjieKeyboard);
        mValidKeyBoardList.add(mQKCangjieKeyboard);

        //Phone Keyboard - All Keyboard List at 8
        mPhoneKeyboard = new PhoneKeyboard();
        // Phone, symbol and emoji are only in the all-keyboards list. They are reached by field
        // type or by their own switch methods.
        mAllKeyboardList.add(mPhoneKeyboard);

        //Symbol Keyboard - All Keyboard List at 9
        mSymbolKeyboard = new SymbolKeyboard();
        mAllKeyboardList.add(mSymbolKeyboard);

        //Emoji Keyboard - All Keyboard List at 10
        mEmojiKeyboard = new EmojiKeyboard();
        mAllKeyboardList.add(mEmojiKeyboard);

        mMainKeyboardList.clear();  //不只產生一次
        for (int i = 0; i < mValidKeyBoardList.size(); i++) {
            mMainKeyboardList.add(mValidKeyBoardList.get(i));
        }

        // In a Japanese environment the main list becomes Bluetooth, English and grid handwriting,
        // so the slot array below gets 3 entries instead of 7.
        if (Utility.isJapanEnv(this)) {
            mMainKeyboardList.remove(mZhuyinKeyboard);
            mMainKeyboardList.remove(mPinyinKeyboard);
            mMainKeyboardList.remove(mCangjieKeyboard);
            mMainKeyboardList.remove(mQKCangjieKeyboard);
        }

        // The slot table must match the main list in length and order, or switchToNextKeyboard
        // would index past it.
        mKeyboardSwitchIndexList = new int[mMainKeyboardList.size()];

        //第一次使用或是新版
        mIsNewVersionFirstRun = Utility.needReplaceFiles(this);
        PPLog.debugLog(TAG, "is it a New Version installed ? " + mIsNewVersionFirstRun);

        // Missing core files force the first-run path, so any partial files are removed and copied
        // again.
        boolean lCoreFilesExist = Manager.isCoreFilesExist(this);
        PPLog.debugLog(TAG, "is CoreFiles Exists ? " + lCoreFilesExist);

        if (!lCoreFilesExist) {
            mIsNewVersionFirstRun = true;
        }

        if (mIsNewVersionFirstRun) {
            //新版的要先刪除Lib
            Manager.removeCoreFiles(this);
        }

        // Copying is armed before the keyboards' onCreate calls. After a successful copy it is
        // disabled again on the storage path.
        Utility.setCopyToEnable(mIsNewVersionFirstRun);

        // All eleven keyboards get the service reference before their own onCreate, including ones
        // that are never in the main list.
        for (BaseKeyboard keyboard : mAllKeyboardList) {
            keyboard.setInputMethodService(this);
            keyboard.onCreate();
        }

        //==================================================================================================================
        //檢查是否有足夠空間, 安裝引擎
        long lLongRequired = Manager.getRequiredStorageSize(this);
        long lLongAvail = Manager.getInternalStorageSize();

        PPLog.debugLog(TAG, "Required internal storage size = " + lLongRequired + " MB");
        PPLog.debugLog(TAG, "Available internal storage size = " + lLongAvail + " MB");

        // Both sizes are in MB, and only a strictly larger free size lets the engine be installed.
        // With equal sizes the failure branch runs.
        if (lLongAvail > lLongRequired) { //  Initialize KeyboardType - Start
            Manager.copyCoreFileForHWR(this);
            Utility.setCopyToEnable(false);
            // Set before UpdateHwKernelConnection, so that call reconnects only when the locale's
            // country differs from mUsedKernelLang. That field is empty on the first creation in a
            // process.
            mKernelInitialized = true;

            //HW Setting
            UpdateHwKernelConnection();

            //Voice input engine
            boolean lBoolVoice = false;

            // The voice setting is read from one of two settings screens, depending on a substring
            // of the package name, and combined with Manager.Settings_Voice_Enable.
            if (getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE))
                lBoolVoice = NewInputMethodSettingActivity.getSettingVoiceEnable(this) && Manager.Settings_Voice_Enable;
            else
                lBoolVoice = InputMethodSettingActivity.getSettingVoiceEnable(this) && Manager.Settings_Voice_Enable;

            if (lBoolVoice) {
                // Below API 23 the permission is granted at install time, so it counts as granted.
                if (Build.VERSION.SDK_INT < 23 ? true : (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED)) {
                    VoicePermission = true;
                    // The trigger is created at most once. Its listener refreshes the voice
                    // setting whenever the voice input method's enabled state changes.
                    if (mVoiceRecognitionTrigger == null) {
                        mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);
                        mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
                            @Override
                            public void onVoiceImeEnabledStatusChange() {
                                PPLog.releaseLog(TAG, "語音輸入觸發已經註冊");
                                updateVoiceImeStatus();
                            }
                        });
                    }
                }
            }

            // The first main-list entry, the Bluetooth keyboard, becomes current, and its slot
            // table is synced before super.onCreate.
            mCurrentKeyboard = mMainKeyboardList.get(0);
            syncKeyboardSwitchIndexList();
            super.onCreate();
        } else {
            // Initialize KeyboardType - End
            super.onCreate();

            // makeText is static, so this shows a separate new toast, and mToast keeps its own
            // text.
            mToast.makeText(this,
                    getResources().getString(R.string.ime_error_miss_corefiles), Toast.LENGTH_LONG).show();
            // With no engine installed nothing can be typed, so the service asks to hide itself
            // half a second later, from the timer's thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestHideSelf(0);
                }
            }, 500);
        }
        //==================================================================================================================
    }

    /**
     * Returns null in every case and leaves any view work to the current keyboard's
     * onCreateInputView.
     */
    @Override
    public View onCreateInputView() {
        PPLog.releaseLog(TAG, "onCreateInputView");

        //InputView Dependent
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onCreateInputView();
        }
        return null;
    }

    /**
     * The current keyboard initialises its interface before the framework's own initialisation.
     */
    @Override
    public void onInitializeInterface() {
        PPLog.releaseLog(TAG, "onInitializeInterface");

        //InputView Dependent
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onInitializeInterface();
        }
        super.onInitializeInterface();
    }

    /**
     * After the framework and the keyboard see the new selection, a cursor at position 0 with no
     * selection (for example a cleared field) also resets the keyboard's composing text.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        PPLog.releaseLog(TAG, "onUpdateSelection");
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        }

        if (newSelStart == 0 && newSelEnd == 0 && mCurrentKeyboard != null) {
            mCurrentKeyboard.resetComposingText();
        }
    }

    /**
     * The keyboard sees every key, but its return value is ignored. Only the framework's result
     * decides whether the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PPLog.releaseLog(TAG, "onKeyDown");

        //InputView Dependent
        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reconnects the native handwriting engine only when it is not yet initialised or the locale's
     * country changed; otherwise it does nothing. On reconnect it rebuilds the main list (the
     * Japanese check may now differ), resizes the slot table, replaces the current keyboard if it
     * left the list, and loads the data files matching the environment. Returns 0 on every path,
     * whatever the connect result.
     */
    public int UpdateHwKernelConnection() {
        PPLog.releaseLog(TAG, "UpdateHwKernelConnection");

        // The country is compared, not the language. For example, a change from TW to JP triggers
        // a reconnect, but a language change within the same country does not.
        String local_lang = getResources().getConfiguration().locale.getCountry();
        PPLog.debugLog(TAG, "UpdateHwKernelConnection local_lang = " + local_lang);
        int settingUsedKernel = 0;

        settingUsedKernel = HWSettings.getHwKernel(this);
        PPLog.debugLog(TAG, "mUsedKernelLang = " + mUsedKernelLang);
        PPLog.debugLog(TAG, "settingUsedKernel = " + settingUsedKernel);

        if (!mKernelInitialized || !mUsedKernelLang.equals(local_lang)) {

            // The old connection is closed before mUsedKernelLang is updated and the engine is
            // connected again.
            JNISDK_HWR.HWRDisconnect();
            mUsedKernelLang = local_lang;

            PPLog.debugLog(TAG, "mMainKeyboardList = " + mMainKeyboardList);
            // After onDestroy the lists are null, so the method returns before rebuilding anything
            // and without connecting.
            if (mMainKeyboardList == null) {
                return 0;
            }

            mMainKeyboardList.clear();  //隨使用者更換而再次清除

            for (int i = 0; i < mValidKeyBoardList.size(); i++) {
                mMainKeyboardList.add(mValidKeyBoardList.get(i));
            }

            if (Utility.isJapanEnv(this)) {
                mMainKeyboardList.remove(mZhuyinKeyboard);
                mMainKeyboardList.remove(mPinyinKeyboard);
                mMainKeyboardList.remove(mCangjieKeyboard);
                mMainKeyboardList.remove(mQKCangjieKeyboard);
            }

            // The valid list holds 7 entries and at most 4 are removed, so after onCreate the main
            // list has 3 or 7 entries here.
            if (mMainKeyboardList.size() > 0)
                mKeyboardSwitchIndexList = new int[mMainKeyboardList.size()];

            if (mMainKeyboardList.size() > 0) {
                // Any keyboard outside the new list is replaced by entry 0. That covers a Chinese
                // keyboard after a switch to a Japanese locale, and also a current phone, symbol,
                // emoji or fullscreen keyboard. Only the reference is reassigned here, without the
                // finish/start sequence.
                if (!mMainKeyboardList.contains(mCurrentKeyboard)) {
                    mCurrentKeyboard = mMainKeyboardList.get(0);
                }
            }

            syncKeyboardSwitchIndexList();

            // The Chinese data file pair is the default, and the Japanese pair replaces it. Both
            // files live in the app's data directory.
            String sAI = "ai.dat", sPPEN = "ppenbig.bin"; //default is Chinese

            PPLog.debugLog(TAG, "isJapanEnv(this)=" + Utility.isJapanEnv(this));

            if (Utility.isJapanEnv(this)) {
                sAI = "ai_jis.dat";
                sPPEN = "ppenjis.bin";
            }
            String DataFolder = this.getApplicationInfo().dataDir;
            String PPENPathStr = DataFolder + "/" + sPPEN;
            String AIPathStr = DataFolder + "/" + sAI;

            // The engine takes paths as byte arrays in the platform default charset.
            byte[] AIPath = AIPathStr.getBytes();
            byte[] PPENPath = PPENPathStr.getBytes();
            int flag;

            // App type 2 is used when the package name contains the checked substring, and 1
            // otherwise.
            if (this.getPackageName().toLowerCase().contains("worldpenscan")) {
                JNISDK_HWR.SetAppType((short) 2);
            } else {
                JNISDK_HWR.SetAppType((short) 1);
            }

            // A non-zero result is treated as failure and triggers one disconnect and one retry.
            // The second result is only logged.
            flag = JNISDK_HWR.HWRConnect(PPENPath, true, AIPath, false, null, false, null);
            PPLog.debugLog(TAG, "onCreate HWRConnect Return " + flag);

            if (flag != 0) {

                JNISDK_HWR.HWRDisconnect();

                flag = JNISDK_HWR.HWRConnect(PPENPath, true, AIPath, false, null, false, null);
                PPLog.debugLog(TAG, "onCreate HWRConnect-2 Return " + flag);
            }
        }

        return 0;
    }

    /**
     * Reconnects the engine, if needed, on every input start, so a locale change is picked up
     * before the keyboard starts on the new field.
     */
    @Override
    public void onStartInput(EditorInfo aAttribute, boolean aIsRestarting) {
        PPLog.releaseLog(TAG, "onStartInput aIsRestarting=" + aIsRestarting);

        //HW Setting
        UpdateHwKernelConnection();

        if (mCurrentKeyboard != null) {
            mCurrentKeyboard.onStartInput(aAttribute, aIsRestarting);
        }
        super.onStartInput(aAttribute, aIsRestarting);
    }

    /**
     * Caches the status bar height, stores the field info, and runs the licence check, which can
     * end the method before the framework is told. It then chooses the keyboard: the same one
     * after a configuration change, otherwise by input class and variation. Afterwards it closes
     * the picker and either schedules the account-permission prompt or asks for the overlay
     * permission.
     */
    @Override
    public void onStartInputView(EditorInfo aEditorInfo, boolean aIsRestarting) {
        PPLog.releaseLog(TAG, "onStartInputView aIsRestarting=" + aIsRestarting);
        // Computed once per process: the top of the visible frame, or the system status_bar_height
        // dimension when the frame top is 0.
        if (Const.mStatusBarHeight == 0) {
            Rect rect = new Rect();
            getWindow().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            Const.mStatusBarHeight = rect.top;                  //状态栏高度
            if (Const.mStatusBarHeight == 0) {

                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    Const.mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }

        mEditorInfo = aEditorInfo;
        mRestarting = aIsRestarting;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.provider.Settings.canDrawOverlays(this);
        }

        // If the licence check fails, neither super.onStartInputView nor any keyboard switch runs.
        if (!checkValid(checkValidHandler))
            return;

        // The slot table is resynced at each start, because permissions and enabled flags may have
        // changed since the last one.
        syncKeyboardSwitchIndexList();

        if (mVoiceRecognitionTrigger != null) {
            PPLog.debugLog(TAG, "voice input starting");
            mVoiceRecognitionTrigger.onStartInputView();
        }

        //check field input type changed
        if (mLastFieldInputType != aEditorInfo.inputType) {
            // A different input type means a new kind of field, so the keyboard will be chosen by
            // field type instead of kept after an orientation change.
            misOrientationChange = false;
            mLastFieldInputType = aEditorInfo.inputType;
        }

        mEditorInfo = aEditorInfo;
        mRestarting = aIsRestarting;

        // After a configuration change for the same kind of field, the current keyboard is
        // restarted with the new EditorInfo. If the keyboard has since been disabled in the
        // settings, the next enabled one is chosen instead.
        if (misOrientationChange) {
            PPLog.debugLog(TAG, "change orientation switch to same keyboard");
            mLastOrientation = getResources().getConfiguration().orientation;
            if (!isEnableKeyboard(mCurrentKeyboard)) {
                PPLog.debugLog(TAG, "Keyboard is disable");
                switchToNextKeyboard();
            } else {
                switchToKeyboard(mCurrentKeyboard, mEditorInfo, mRestarting);
            }
        } else {
            PPLog.debugLog(TAG, "need to check field type");
            BaseKeyboard newKeyboard = null;

            // Mail and URL modes are cleared before choosing, so a previous field's mode does not
            // carry into this one.
            if (mEnglishKeyboard != null) {
                ((EnglishKeyboard) mEnglishKeyboard).enableMailMode(false);
                ((EnglishKeyboard) mEnglishKeyboard).enableUrlMode(false);
            }

            // For example, inputType 0x21 gives class 1 (text) and variation 0x20 (email address),
            // which selects English in mail mode.
            final int variation = aEditorInfo.inputType & InputType.TYPE_MASK_VARIATION;
            PPLog.debugLog(TAG, "current variation=" + variation);

            switch (aEditorInfo.inputType & InputType.TYPE_MASK_CLASS) {
                case InputType.TYPE_NULL:
                    PPLog.debugLog(TAG, "沒有屬性的輸入, 使用 英文鍵盤. 變形設置為 : " + variation);
                    newKeyboard = mEnglishKeyboard;
                    break;

                case InputType.TYPE_CLASS_TEXT:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_TEXT");

                    //可顯示密碼或密碼,顯示英數鍵盤, 郵件/網址 顯示英數鍵盤(特定)
                    if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                        PPLog.debugLog(TAG, "     郵件地址");
                        ((EnglishKeyboard) mEnglishKeyboard).enableMailMode(true);
                        newKeyboard = mEnglishKeyboard;
                    } else if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                        PPLog.debugLog(TAG, "     網址");
                        ((EnglishKeyboard) mEnglishKeyboard).enableUrlMode(true);
                        newKeyboard = mEnglishKeyboard;
                    } else if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                            || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                        PPLog.debugLog(TAG, "     密碼或者可見密碼");
                        newKeyboard = mEnglishKeyboard;
                    } else {

                        // With no remembered keyboard, the Bluetooth keyboard is used while the
                        // companion app is not running, and the English one while it is.
                        if (mLastNormalTextFieldKeyboard == 0) {
                            PPLog.debugLog(TAG, "     預設鍵盤, 通常應該是手寫");
                            if (HWSettings.mEnableHandWriteIM) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    android.provider.Settings.canDrawOverlays(this);

                            }

                            //bluetooth keyboard / English Keyboard
                            PPLog.debugLog(TAG, "     藍牙鍵盤 / 英文鍵盤");
                            newKeyboard = !Global.mIsAppRunning ? mBluetoothKeyboard : mEnglishKeyboard;
                        } else {
                            PPLog.debugLog(TAG, "     使用前一次的鍵盤, 如果已經關閉, 切換到下一個沒有被關閉的鍵盤.");
                            // A remembered keyboard that is now disabled leads to
                            // switchToNextKeyboard. newKeyboard stays null, so no second switch
                            // happens below.
                            if (!isEnableKeyboard(getLastNormalTextFieldKeyboard(mLastNormalTextFieldKeyboard))) {
                                PPLog.debugLog(TAG, "Keyboard is disable");
                                switchToNextKeyboard();
                            } else {
                                newKeyboard = getLastNormalTextFieldKeyboard(mLastNormalTextFieldKeyboard);
                            }
                        }
                    }
                    break;

                // Number and datetime have no break and fall through to the phone case, so all
                // three classes get the phone keyboard.
                case InputType.TYPE_CLASS_NUMBER:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_NUMBER");

                case InputType.TYPE_CLASS_DATETIME:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_DATETIME");

                case InputType.TYPE_CLASS_PHONE:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_PHONE");
                    newKeyboard = mPhoneKeyboard;
                    break;

                // For an unknown class, newKeyboard stays null and the current keyboard is neither
                // changed nor restarted.
                default:
                    PPLog.debugLog(TAG, "未知屬性的輸入, 預設為 之前使用的鍵盤. aEditorInfo.inputType 為 : " + aEditorInfo.inputType);
                    break;
            }

            if (newKeyboard != null) {

                // The fullscreen keyboard can only come from the remembered code. It is kept only
                // if the setting is on and overlays may be drawn, and otherwise becomes the grid
                // keyboard. The three-argument switch below does not redirect again.
                if (newKeyboard == FreeWriterIme.this.mFullscreenHandwriteKeyboard) {
                    boolean lBoolCanDrawOverlays = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        lBoolCanDrawOverlays = android.provider.Settings.canDrawOverlays(this);
                    newKeyboard = (mUseFullscreenHandwrite && lBoolCanDrawOverlays) ? FreeWriterIme.this.mFullscreenHandwriteKeyboard : FreeWriterIme.this.mGridHandwriteKeyboard;
                }

                switchToKeyboard(newKeyboard, aEditorInfo, aIsRestarting);
            }
        }

        super.onStartInputView(aEditorInfo, aIsRestarting);

        // A picker left open from the previous field is cancelled.
        if (mKeyboardSwitchDialog != null) {
            mKeyboardSwitchDialog.cancel();
        }
        // CheckGetAccountPermission also fires a request when the permission is missing. The extra
        // prompt is shown only when the stored state for that permission is "Silence", posted 500
        // ms later so the keyboard start finishes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CheckGetAccountPermission()) {
            if ("Silence".equalsIgnoreCase(Settings.getPermissionState(FreeWriterIme.this, Manifest.permission.GET_ACCOUNTS))) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPermissionSilencePrompt();
                    }
                }, 500);
            }
        } else {
            // With the account permission settled, a leftover prompt is closed and the overlay
            // permission is checked next.
            if (mPermissionSilenceDialog != null && mPermissionSilenceDialog.isShowing())
                mPermissionSilenceDialog.cancel();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !android.provider.Settings.canDrawOverlays(FreeWriterIme.this))
            {
                mToast.setText(String.format(getResources().getString(R.string.floatingWindowPermissionRequest) , Utility.getAPPName(FreeWriterIme.this)));
                mToast.show();

                // Opens this package's overlay settings page. NEW_TASK is needed from a service,
                // and MULTIPLE_TASK with EXCLUDE_FROM_RECENTS keeps the screen out of the recent
                // tasks list.
                Intent lIntentFeedback = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                lIntentFeedback.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                lIntentFeedback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lIntentFeedback);

            }
        }
    }

    /**
     * Maps a text-capable keyboard to its code. Phone, symbol and emoji leave the code unchanged,
     * so the next ordinary text field gets the last text keyboard back.
     */
    private void setLastNormalTextFieldKeyboard(BaseKeyboard aCurrent) {
        if (aCurrent == mEnglishKeyboard) mLastNormalTextFieldKeyboard = LAST_KEYBOARD_ENG;
        else if (aCurrent == mBluetoothKeyboard) mLastNormalTextFieldKeyboard = LAST_KEYBOARD_BT;
        else if (aCurrent == mGridHandwriteKeyboard)
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_HW_GRID;
        else if (aCurrent == mFullscreenHandwriteKeyboard)
            mLastNormalTextFieldKeyboard = LAST_KEYBOARD_HW_FULL;
        else if (aCurrent == mZhuyinKeyboard) mLastNormalTextFieldKeyboard = LAST_KEYBOARD_ZY;
        else if (aCurrent == mPinyinKeyboard) mLastNormalTextFieldKeyboard = LAST_KEYBOARD_PY;
        else if (aCurrent == mCangjieKeyboard) mLastNormalTextFieldKeyboard = LAST_KEYBOARD_CAN;
        else if (aCurrent == mQKCangjieKeyboard) mLastNormalTextFieldKeyboard = LAST_KEYBOARD_QK;
    }

    /**
     * Reverse of setLastNormalTextFieldKeyboard. Code 0 or any unknown value gives null.
     */
    private BaseKeyboard getLastNormalTextFieldKeyboard(int aCurrent) {
        PPLog.releaseLog(TAG, "getLastNormalTextFieldKeyboard");

        BaseKeyboard aKeyboard = null;
        switch (aCurrent) {
            case LAST_KEYBOARD_BT:
                aKeyboard = mBluetoothKeyboard;
                break;
            case LAST_KEYBOARD_ENG:
                aKeyboard = mEnglishKeyboard;
                break;
            case LAST_KEYBOARD_HW_GRID:
                aKeyboard = mGridHandwriteKeyboard;
                break;
            case LAST_KEYBOARD_HW_FULL:
                aKeyboard = mFullscreenHandwriteKeyboard;
                break;
            case LAST_KEYBOARD_ZY:
                aKeyboard = mZhuyinKeyboard;
                break;
            case LAST_KEYBOARD_PY:
                aKeyboard = mPinyinKeyboard;
                break;
            case LAST_KEYBOARD_CAN:
                aKeyboard = mCangjieKeyboard;
                break;
            case LAST_KEYBOARD_QK:
                aKeyboard = mQKCangjieKeyboard;
                break;
        }
        return aKeyboard;
    }

    /**
     * Only the two handwriting keyboards and the four Chinese keyboards have enable flags.
     * English, Bluetooth, phone, symbol and emoji always count as enabled.
     */
    private boolean isEnableKeyboard(BaseKeyboard aKeyboard) {

        boolean aBool = true;

        if (aKeyboard == mGridHandwriteKeyboard || aKeyboard == mFullscreenHandwriteKeyboard) {
            aBool = HWSettings.mEnableHandWriteIM;
        } else if (aKeyboard == mZhuyinKeyboard) {
            aBool = HWSettings.mEnableZhuyinIM;
        } else if (aKeyboard == mPinyinKeyboard) {
            aBool = HWSettings.mEnablePinyinIM;
        } else if (aKeyboard == mCangjieKeyboard) {
            aBool = HWSettings.mEnableCangjieIM;
        } else if (aKeyboard == mQKCangjieKeyboard) {
            aBool = HWSettings.mEnableQKCangjieIM;
        }

        return aBool;
    }

    /**
     * Unless the build is lite or licence-valid and all functions are enabled, any keyboard other
     * than English is replaced by English. The switch is posted to mHandler, so it runs after this
     * evaluation returns and not inside it.
     */
    @Override
    public boolean onEvaluateInputViewShown() {

        PPLog.releaseLog(TAG, "onEvaluateInputViewShown");

        if ((Utility.isLiteVersion(this) || Settings.getLVLValid(this) != 0) && Utility.isAllFunctionsEnabled(this)) {
            // keep the current keyboard
        } else if (mCurrentKeyboard != mEnglishKeyboard) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchToKeyboard(mEnglishKeyboard);
                }
            });
        }

        boolean shown = super.onEvaluateInputViewShown();
        PPLog.releaseLog(TAG, "if Keyboard should be shown? " + shown);
        return shown;
    }

    /**
     * The permission prompt dialog is prepared here when not already showing. The screen diagonal
     * can only be measured through the picker dialog's window, so with no picker the framework's
     * default applies.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        PPLog.releaseLog(TAG, "onEvaluateFullscreenMode");
        if (mCurrentKeyboard != null) {
            if (mPermissionSilenceDialog == null || !mPermissionSilenceDialog.isShowing())
                createPermissionSilencePromptDialog();

            double lDoubleInches = 0.0;

            if (mKeyboardSwitchDialog != null)
            {
                DisplayMetrics lDisplayMetrics = new DisplayMetrics();
                mKeyboardSwitchDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);

                // pixels / dpi gives inches per side. For example, 1080x1920 at 420 dpi gives
                // 2.571 and 4.571, and sqrt(6.61 + 20.90) ≈ 5.24, so the result is treated as a
                // tablet.
                double x = Math.pow(lDisplayMetrics.widthPixels / lDisplayMetrics.xdpi, 2);
                double y = Math.pow(lDisplayMetrics.heightPixels / lDisplayMetrics.ydpi, 2);
                lDoubleInches = Math.sqrt(x + y);

                PPLog.debugLog(TAG, "onEvaluateFullscreenMode Screen inches : " + lDoubleInches);
            }

            // Above 5 inches, fullscreen mode is refused so the app's content stays visible.
            if (lDoubleInches > 5) {
                // 平板 -- 不要封鎖內容的顯示
                return false;
            }
        }
        return super.onEvaluateFullscreenMode();
    }

    /**
     * Entry point for user-driven switches. A grid handwriting request becomes fullscreen when
     * that setting is on and overlays are allowed. It reuses the EditorInfo stored by
     * onStartInputView, so that callback must have run at least once.
     */
    protected void switchToKeyboard(BaseKeyboard aKeyboard) {
        PPLog.releaseLog(TAG, "switchToKeyboard 1");

        boolean lBoolCanDrawOverlays = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            lBoolCanDrawOverlays = android.provider.Settings.canDrawOverlays(this);

        if (aKeyboard == mGridHandwriteKeyboard && mUseFullscreenHandwrite && lBoolCanDrawOverlays) {
            aKeyboard = mFullscreenHandwriteKeyboard;
        }

        switchToKeyboard(aKeyboard, mEditorInfo, mRestarting);
    }

    /**
     * Does nothing until a current keyboard exists. Otherwise it applies the pen and companion-app
     * rule, finishes the old keyboard, starts the new one, remembers it for ordinary text fields,
     * and resyncs the slot table when the keyboard actually changed.
     */
    private void switchToKeyboard(BaseKeyboard aKeyboard, EditorInfo aEditorInfo, boolean aIsRestarting) {
        PPLog.releaseLog(TAG, "switchToKeyboard 2");

        if (mCurrentKeyboard == null) {
            return;
        }

        PPLog.releaseLog(TAG, "Global.IsAppRunning = " + Global.mIsAppRunning);

        boolean lIfBluetoothKeyboard = (aKeyboard instanceof BluetoothKeyboard);

        PPLog.releaseLog(TAG, "if used BluetoothKeyboard ?  " + lIfBluetoothKeyboard);

        // English replaces the request in two cases: the companion app is running and the
        // Bluetooth keyboard was asked for, or the app is not running, a text keyboard was asked
        // for and getCPENExist() returns 0. For example, with the app stopped and no pen, Pinyin
        // becomes English.
        if ((Global.mIsAppRunning && lIfBluetoothKeyboard)
                || (!Global.mIsAppRunning
                && (aKeyboard instanceof EnglishKeyboard
                || aKeyboard instanceof GridHandwriteKeyboard
                || aKeyboard instanceof FullscreenHandwriteKeyboard
                || aKeyboard instanceof Zhuyin
                || aKeyboard instanceof Pinyin
                || aKeyboard instanceof Cangjie
                || aKeyboard instanceof QKCangjie)
                && com.zenvetia.worldpenscan.menu.Settings.getCPENExist() == 0)) {

            if (Global.mIsAppRunning == false && com.zenvetia.worldpenscan.menu.Settings.getCPENExist() != 0) {
                Toast.makeText(this, R.string.warning_bt_pen_not_paired, Toast.LENGTH_SHORT).show();
            }

            aKeyboard = mEnglishKeyboard;
        }

        // changed is taken before the reassignment. Restarting the same keyboard still runs the
        // full sequence below but skips the resync.
        final boolean changed = mCurrentKeyboard != aKeyboard;
        // Same order the framework uses: finish the view and input of the old keyboard, then
        // attach the service, initialise, create the view, start input and start the view on the
        // new one.
        mCurrentKeyboard.onFinishInputView(true);
        mCurrentKeyboard.onFinishInput();
        mCurrentKeyboard = aKeyboard;
        mCurrentKeyboard.setInputMethodService(this);
        mCurrentKeyboard.onInitializeInterface();
        mCurrentKeyboard.onCreateInputView();
        mCurrentKeyboard.onStartInput(aEditorInfo, aIsRestarting);
        mCurrentKeyboard.onStartInputView(aEditorInfo, aIsRestarting);

        // Only ordinary text fields update the remembered keyboard. The English keyboard forced
        // for an email, URL or password field is not remembered.
        if ((aEditorInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            final int variation = aEditorInfo.inputType & InputType.TYPE_MASK_VARIATION;

            if (variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    && variation != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                    && variation != InputType.TYPE_TEXT_VARIATION_URI
                    && variation != InputType.TYPE_TEXT_VARIATION_PASSWORD
                    && variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    && variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                setLastNormalTextFieldKeyboard(mCurrentKeyboard);
            }
        }

        // The slot table always excludes the current keyboard, so it must be recomputed after a
        // change.
        if (changed) {
            syncKeyboardSwitchIndexList();
        }
    }

    /**
     * Cycles to the next selectable main-list entry, wrapping within the first aKeyboardSize
     * entries and skipping slots marked -1. If the scan comes back to its start without finding
     * one, nothing happens.
     */
    public void switchToNextKeyboard() {
        PPLog.releaseLog(TAG, "switchToNextKeyboard");

        // Requests within 250 ms of the last switch are dropped, and so is any request while the
        // main list is empty.
        if ((System.currentTimeMillis() - mLastSystemTime) < EVENT_IGNORE_MS || mMainKeyboardList.size() == 0) return;
        mLastSystemTime = System.currentTimeMillis();

        int aLastIndex = 0;
        int aKeyboardSize = 0;

        // Fullscreen handwriting is not in the main list, so it cycles from the grid keyboard's
        // position. A phone, symbol or emoji keyboard gives indexOf -1, and (-1 + 1) % size makes
        // the scan start at slot 0.
        if (mCurrentKeyboard == mFullscreenHandwriteKeyboard) {
            //手寫滿版的下一個是Grid
            aLastIndex = mMainKeyboardList.indexOf(mGridHandwriteKeyboard);
        } else {
            aLastIndex = mMainKeyboardList.indexOf(mCurrentKeyboard);
        }

        if (getPackageName().contains("com.zenvetia.worldpenscan")) {

            // For the checked package, cycling covers only the first 2 entries (Bluetooth and
            // English) unless the app is running or a pen exists. For example, with English
            // current and Bluetooth's slot -1, the scan goes 0, 1, 0 and stops.
            aKeyboardSize = (Global.mIsAppRunning || (Global.mIsAppRunning == false && com.zenvetia.worldpenscan.menu.Settings.getCPENExist() != 0)) ? mMainKeyboardList.size() : 2;

        } else {
            // For other packages the full list is available only to lite builds with all functions
            // enabled, or with a valid licence. Otherwise the size is 1 and only the Bluetooth
            // slot can be reached.
            if ((Utility.isLiteVersion(this) && Utility.isAllFunctionsEnabled(this)) || Settings.getLVLValid(this) != 0) {
                aKeyboardSize = mMainKeyboardList.size();
            } else {
                aKeyboardSize = 1;
            }
        }

        // For example, with 7 entries and English (index 1) current, the scan starts at index 2,
        // the grid handwriting keyboard.
        int aIndex = (aLastIndex + 1) % aKeyboardSize;
        final int aStartIndex = aIndex;

        while (mKeyboardSwitchIndexList[aIndex] == -1) {
            aIndex = (aIndex + 1) % aKeyboardSize;

            if (aStartIndex == aIndex) {
                return;
            }
        }
        switchToKeyboard(mMainKeyboardList.get(aIndex));
    }

    /**
     * Toggles and persists the fullscreen preference, then switches through the one-argument
     * method, so the grid request becomes fullscreen when the new value is on and overlays are
     * allowed.
     */
    public void switchHandwriteFullscreen() {
        PPLog.releaseLog(TAG, "switchHandwriteFullscreen");
        mUseFullscreenHandwrite = !mUseFullscreenHandwrite;
        Settings.setUseFullScreen(this, mUseFullscreenHandwrite);
        /* 立即切換 */
        switchToKeyboard(mGridHandwriteKeyboard);
    }

    /**
     * Destroys every keyboard, drops the references, releases both settings singletons, clears the
     * engine flag and unregisters the voice trigger before the framework tears the service down.
     */
    @Override
    public void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        /**************************************************************************************************************
         * REMOVE AND CLEANUP KEYBOARD
         */
        for (BaseKeyboard keyboard : mAllKeyboardList) {
            keyboard.onDestroy();
        }

        mAllKeyboardList.clear();
        mMainKeyboardList.clear();
        mValidKeyBoardList.clear();

        mAllKeyboardList = null;
        mMainKeyboardList = null;
        mValidKeyBoardList = null;

        //Handwrite Keyboard
        mGridHandwriteKeyboard = null;
        mFullscreenHandwriteKeyboard = null;

        //English Keyboard
        mEnglishKeyboard = null;
        mBluetoothKeyboard = null;

        //Bopomofo Keyboard
        mZhuyinKeyboard = null;
        mPinyinKeyboard = null;
        mCangjieKeyboard = null;
        mQKCangjieKeyboard = null;

        //Phone Keyboard
        mPhoneKeyboard = null;

        //Symbols
        mSymbolKeyboard = null;

        //Current Keyboard
        mCurrentKeyboard = null;

        //Back Keyboard
        mLastKeyboardBeforeSymbol = null;

        Settings.releaseInstance();
        HWSettings.releaseInstance();
        mKernelInitialized = false;

        if (mVoiceRecognitionTrigger != null) {
            mVoiceRecognitionTrigger.unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Hides this keyboard first, then opens the system input method picker.
     */
    private void switchToOtherInputMethodService() {
        requestHideSelf(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }

    /**
     * 檢查是否有選擇使用該鍵盤
     *
     * @param aKeyboard
     * @return
     */
    private boolean keyboardInTable(BaseKeyboard aKeyboard) {
        return mMainKeyboardList.indexOf(aKeyboard) >= 0;
    }

    /**
     * Rewrites every slot to -1, then marks as selectable each keyboard that is in the main list,
     * allowed by permission, enabled and not current. It depends on the fixed main-list order
     * Bluetooth, English, handwriting, Zhuyin, Pinyin, Cangjie, Quick Cangjie. For example, with
     * English current, everything allowed and the app not running, the result is [0, -1, 1, 2, 3,
     * 4, 5].
     */
    private void syncKeyboardSwitchIndexList() {
        // aIndex: slot in the switch list, aValue: value written to the next selectable slot
        int aIndex = 0;
        int aValue = 0;

        //init
        for (int i = 0; i < mKeyboardSwitchIndexList.length; i++) {
            mKeyboardSwitchIndexList[i] = -1;
        }

        //defined whether has permission to get account
        final boolean lBoolGetAccountsDone =
                (Build.VERSION.SDK_INT < 23 ? true : (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));

        // The account permission counts as present below API 23. For the checked package, having
        // all functions enabled stands in for it.
        boolean lBoolIsWorldPenScanVer = false;

        if (getPackageName().toLowerCase().contains("worldpenscan"))
            lBoolIsWorldPenScanVer = Utility.isAllFunctionsEnabled(FreeWriterIme.this);

        //BT
        if (keyboardInTable(mBluetoothKeyboard)) {
            // The BT slot is kept while the app runs, so the slots stay in step with the main list.
            if (mCurrentKeyboard != mBluetoothKeyboard && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer) && !Global.mIsAppRunning) {
                // Slot 0 is hard-wired, which holds only while the Bluetooth keyboard is the first
                // list entry.
                mKeyboardSwitchIndexList[0] = 0;
                aValue++;
            }
            aIndex = 1;
        }


        //English
        if (keyboardInTable(mEnglishKeyboard)) {
            if (mCurrentKeyboard != mEnglishKeyboard) {
                mKeyboardSwitchIndexList[aIndex] = aValue;
                aValue++;
            }
            aIndex++;
        }

        //HW
        if (keyboardInTable(mGridHandwriteKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
            // The slot is skipped while either handwriting keyboard is current, because both share
            // the grid keyboard's single list position.
            if (mCurrentKeyboard != mGridHandwriteKeyboard && mCurrentKeyboard != mFullscreenHandwriteKeyboard && HWSettings.mEnableHandWriteIM) {
                mKeyboardSwitchIndexList[aIndex] = aValue;
                aValue++;
            }
            aIndex++;
        }

        //Zhuyin
        if (keyboardInTable(mZhuyinKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
            if (mCurrentKeyboard != mZhuyinKeyboard && HWSettings.mEnableZhuyinIM) {
                mKeyboardSwitchIndexList[aIndex] = aValue;
                aValue++;
            }
            aIndex++;
        }

        //Pinyin
        if (keyboardInTable(mPinyinKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
            if (mCurrentKeyboard != mPinyinKeyboard && HWSettings.mEnablePinyinIM) {
                mKeyboardSwitchIndexList[aIndex] = aValue;
                aValue++;
            }
            aIndex++;
        }

        //Cangjie
        if (keyboardInTable(mCangjieKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
            if (mCurrentKeyboard != mCangjieKeyboard && HWSettings.mEnableCangjieIM) {
                mKeyboardSwitchIndexList[aIndex] = aValue;
                aValue++;
            }
            aIndex++;
        }

        //Quick Cangjie
        if (keyboardInTable(mQKCangjieKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
            if (mCurrentKeyboard != mQKCangjieKeyboard && HWSettings.mEnableQKCangjieIM) {
                // The last slot needs no counter update. In a Japanese environment this and the
                // other Chinese checks fail, so a 3-slot table is never written past index 2.
                mKeyboardSwitchIndexList[aIndex] = aValue;
            }
        }
    }

    /**
     * Identity search of the main list. It returns -1 for keyboards not in the list, such as
     * Zhuyin in a Japanese environment or the fullscreen, phone, symbol and emoji keyboards.
     */
    private int getKeyBoardIndex(BaseKeyboard aKeyboard) {
        int aIndex = 0;
        for (BaseKeyboard keyboard : mMainKeyboardList) {
            if (aKeyboard == keyboard) {
                return aIndex;
            }
            aIndex++;
        }
        return -1;
    }

    /**
     * Shared toast created in onCreate. Because most messages reuse it, a message replaces any
     * text still showing.
     */
    private Toast mToast;

    /**
     * Builds the keyboard picker as rows of names plus a parallel itemIndexList of main-list
     * indices, always ending with the input method chooser row. It needs a current keyboard with
     * an input view, because the dialog window attaches to that view's window token; without one
     * it returns and leaves mKeyboardSwitchDialog as it was.
     */
    private void createSwitchKeyboardDialog() {
        if (mCurrentKeyboard == null || mCurrentKeyboard.getInputView() == null) return;

        PPLog.releaseLog(TAG, "createSwitchKeyboardDialog called");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);    //Base on ContextThemeWrapper

        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setNegativeButton(android.R.string.cancel, null);

        String lStrEng = getString(R.string.option_menu_item_switch_english_name);
        String lStrBluetooth = getString(R.string.option_menu_item_switch_bluetooth_name);
        String lStrZY = getString(R.string.option_menu_item_switch_zykb_name);

        // The handwriting row gets a Japanese-specific name only for the checked package in a
        // Japanese environment.
        String lStrHW = (getPackageName().contains("worldpenscan")) && Utility.isJapanEnv(this) ? getString(R.string.option_menu_item_switch_jpn_hw_name) : getString(R.string.option_menu_item_switch_hw_name);
        String lStrPY = getString(R.string.option_menu_item_switch_pinkb_name);
        String lStrCAN = getString(R.string.option_menu_item_switch_cankb_name);
        String lStrQK = getString(R.string.option_menu_item_switch_qkcankb_name);
        String lStrIME = getString(R.string.option_menu_item_switch_ime_name);

        final ArrayList<CharSequence> itemChars = new ArrayList<CharSequence>();
        // itemIndexList is static and shared, so each build clears it before adding rows.
        itemIndexList.clear();

        // Below API 23 the account permission counts as granted.
        boolean lBoolGetAccountsDone = true;

        if (Build.VERSION.SDK_INT >= 23) {
            PPLog.releaseLog(TAG, "request Read Contacts Permission. String = " + android.Manifest.permission.GET_ACCOUNTS);

            PPLog.releaseLog(TAG, "check self permission result = " + ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS));

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
                lBoolGetAccountsDone = true;
            else
                lBoolGetAccountsDone = false;

            PPLog.releaseLog(TAG, "Read Contact Permissions granted? " + lBoolGetAccountsDone);
        }

        boolean lBoolIsWorldPenScanVer = false;

        if (getPackageName().toLowerCase().contains("worldpenscan"))
            lBoolIsWorldPenScanVer = Utility.isAllFunctionsEnabled(FreeWriterIme.this);

        Log.d("20180814markLog", "Global.mIsAppRunning: " + Global.mIsAppRunning + " lBoolGetAccountsDone: " + lBoolGetAccountsDone + " lBoolIsWorldPenScanVer: " + lBoolIsWorldPenScanVer);
        if (mBluetoothKeyboard == null) Log.d("20180814markLog", "mBluetoothKeyboard==null");
        // The Bluetooth row appears only while the companion app is not running. Its index is 0
        // because it heads the main list.
        if (!Global.mIsAppRunning && mCurrentKeyboard != mBluetoothKeyboard && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
            itemChars.add(lStrBluetooth);
            itemIndexList.add(getKeyBoardIndex(mBluetoothKeyboard));
        }

        if (mCurrentKeyboard != mEnglishKeyboard) {
            itemChars.add(lStrEng);
            itemIndexList.add(getKeyBoardIndex(mEnglishKeyboard));
        }

        // The handwriting and Chinese rows need either the package's all-functions flag or this
        // condition. Without them the picker offers only Bluetooth, English and the chooser.
        boolean FDAVer = false;
        if ((!Utility.isLiteVersion(this) && Settings.getLVLValid(this) != 0) || Utility.isAllFunctionsEnabled(this)) {
            FDAVer = true;
        }

        //HW
        if (lBoolIsWorldPenScanVer || FDAVer) {
            // The grid index is stored even when fullscreen handwriting is preferred. The
            // one-argument switch used on click redirects it.
            if (mCurrentKeyboard != mGridHandwriteKeyboard && mCurrentKeyboard != mFullscreenHandwriteKeyboard && HWSettings.mEnableHandWriteIM && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
                itemChars.add(lStrHW);
                itemIndexList.add(getKeyBoardIndex(mGridHandwriteKeyboard));
            }

            //Zhuyin
            if (mCurrentKeyboard != mZhuyinKeyboard && HWSettings.mEnableZhuyinIM && mMainKeyboardList.contains(mZhuyinKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
                itemChars.add(lStrZY);
                itemIndexList.add(getKeyBoardIndex(mZhuyinKeyboard));
            }

            //Pinyin
            if (mCurrentKeyboard != mPinyinKeyboard && HWSettings.mEnablePinyinIM && mMainKeyboardList.contains(mPinyinKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
                itemChars.add(lStrPY);
                itemIndexList.add(getKeyBoardIndex(mPinyinKeyboard));
            }

            //Cangjie
            if (mCurrentKeyboard != mCangjieKeyboard && HWSettings.mEnableCangjieIM && mMainKeyboardList.contains(mCangjieKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
                itemChars.add(lStrCAN);
                itemIndexList.add(getKeyBoardIndex(mCangjieKeyboard));
            }

            //Quick Cangjie
            if (mCurrentKeyboard != mQKCangjieKeyboard && HWSettings.mEnableQKCangjieIM && mMainKeyboardList.contains(mQKCangjieKeyboard) && (lBoolGetAccountsDone || lBoolIsWorldPenScanVer)) {
                itemChars.add(lStrQK);
                itemIndexList.add(getKeyBoardIndex(mQKCangjieKeyboard));
            }
        }

        // The chooser row has no matching itemIndexList entry. That gap is how the click listener
        // tells it apart.
        itemChars.add(lStrIME);

        CharSequence[] items = new CharSequence[itemChars.size()];
        for (int i = 0; i < itemChars.size(); i++) {
            items[i] = itemChars.get(i);
        }

        builder.setItems(items, mKeyboardSwitchOnClickListener);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // mBoolReceiverUnregistered keeps the cancel, dismiss and click paths from
                // unregistering twice. The try block catches the exception Android throws for a
                // receiver that is not registered.
                if (homePressReceiver != null && mBoolReceiverUnregistered == false) {
                    PPLog.debugLog(TAG, "mHomePressReceiverIntent = " + mHomePressReceiverIntent);
                    PPLog.debugLog(TAG, "homePressReceiver = " + homePressReceiver);
                    PPLog.debugLog(TAG, "mBoolReceiverUnregistered = " + mBoolReceiverUnregistered);

                    PPLog.debugLog(TAG, "prepare to unregister homePressReceiver");
                    mBoolReceiverUnregistered = true;

                    try {
                        unregisterReceiver(homePressReceiver);

                    } catch (Exception ex) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + ex.getMessage(), ex);

                    }

                }

                // The fullscreen handwriting keyboard's alert attribute, turned off while the
                // dialog shows, is turned back on.
                if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                    keyboard.changeAlertAttribute(true);
                }
            }
        });

        // When the dialog is shown through showSwitchKeyboardMenu, this dismiss listener is
        // replaced by the one set there.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (homePressReceiver != null && mBoolReceiverUnregistered == false) {

                    mBoolReceiverUnregistered = true;

                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception ex) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + ex.getMessage(), ex);
                    }

                }

                if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                    keyboard.changeAlertAttribute(true);
                }
            }
        });

        builder.setTitle(getResources().getString(R.string.app_name_switch));

        mKeyboardSwitchDialog = builder.create();

        Window window = mKeyboardSwitchDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        View v = mCurrentKeyboard.getInputView().getRootView();
        PPLog.debugLog("20181018", "inputview v = " + v);
        // A service has no activity window, so the dialog borrows the keyboard view's token and
        // attaches as an application-attached dialog.
        lp.token = v.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // From Android P, when overlay drawing is allowed, the dialog uses the overlay window type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(FreeWriterIme.this)) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            PPLog.debugLog("Ivan20181015", "1 x \u00b5\u00f8\u00b5\u00a1\u00aa\u00ba\u00c5v\u00ad\u00ad : lp.type = " + lp.type);
        }
        PPLog.debugLog("20181018", "2 window token lp.type = " + lp.type);
        window.setAttributes(lp);
        // FLAG_ALT_FOCUSABLE_IM keeps the dialog from taking input method interaction away from
        // the field being edited.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        mKeyboardSwitchDialog.setCancelable(true);
        mKeyboardSwitchDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a fresh message-only dialog on each call, replacing any earlier instance.
     * showPermissionSilencePrompt attaches its window, listeners and button afterwards.
     */
    private void createPermissionSilencePromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);    //Base on ContextThemeWrapper

        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);

        builder.setMessage(String.format(getString(R.string.Com_permissions_manual_get_account)));

        mPermissionSilenceDialog = builder.create();

        mPermissionSilenceDialog.setCancelable(true);
        mPermissionSilenceDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Maps the clicked row to a main-list index through itemIndexList and switches to that
     * keyboard. The chooser row and any out-of-range index instead open the system input method
     * picker. In every case it then unregisters the Home receiver and dismisses the dialog.
     */
    DialogInterface.OnClickListener mKeyboardSwitchOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            boolean bSwichKeyboard = false;

            // Equivalent to reading itemIndexList at which when which is in range. For the chooser
            // row, which equals the list size and the loop finds nothing.
            for (int i = 0; i < itemIndexList.size(); i++) {
                if (i == which) {
                    Object obj = (Object) itemIndexList.get(i);
                    if (obj != null) {
                        int selected = ((Integer) obj).intValue();
                        // The bounds check guards against indices that are stale or -1 from
                        // getKeyBoardIndex.
                        if (selected >= 0 && selected < mMainKeyboardList.size()) {
                            // The fullscreen keyboard's alert attribute is restored before it may
                            // be finished by the switch.
                            if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                                final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) getCurrentKeyboard();
                                keyboard.changeAlertAttribute(true);
                            }
                            switchToKeyboard(mMainKeyboardList.get(selected));
                            bSwichKeyboard = true;
                        }
                    }
                    break;
                }
            }

            if (!bSwichKeyboard) {
                switchToOtherInputMethodService();
            }
            if (homePressReceiver != null && mBoolReceiverUnregistered == false) {

                mBoolReceiverUnregistered = true;

                try {
                    unregisterReceiver(homePressReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PPLog.debugLog(TAG, "switchHandwriteFullscreen Exception=" + ex.getMessage());
                }

            }
            dialog.dismiss();
        }
    };

    public void hideSwitchKeyboardMenu() {
        if (mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing()) {
            mKeyboardSwitchDialog.dismiss();
        }
    }

    private Intent mHomePressReceiverIntent = null;

    //監聽home鍵
    private final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    /**
     * Does nothing if the picker is already showing. Otherwise it builds the dialog, registers the
     * Home receiver, attaches show and dismiss listeners and shows it.
     */
    public void showSwitchKeyboardMenu() {
        PPLog.releaseLog(TAG, "showSwitchKeyboardMenu");
        if (mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing()) {

        } else {
            createSwitchKeyboardDialog();
            // createSwitchKeyboardDialog may return without building a dialog when no input view
            // exists yet.
            if (mKeyboardSwitchDialog == null) {
                return;
            }

            // Registration comes before showing, and the flag is reset so the cancel, click and
            // Home paths will unregister again.
            mHomePressReceiverIntent = registerReceiver(homePressReceiver, homeFilter);
            mBoolReceiverUnregistered = false;

            // While the picker shows, the fullscreen handwriting keyboard's alert attribute is
            // turned off. The dismiss listener turns it back on.
            mKeyboardSwitchDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //Avoid show DialogInterface
                    if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(false);
                    }
                }
            });

            // This replaces the builder's dismiss listener. It unregisters without checking the
            // flag, relying on the catch when the click or Home path already did it.
            mKeyboardSwitchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception e) {
                        Log.d("FreeWriterIme", "showSwitchKeyboardMenu() e: " + e.toString());
                    }

                    if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(true);
                    }
                }
            });
            mKeyboardSwitchDialog.show();
        }
    }

    /**
     * True once the Home receiver has been unregistered, and reset to false at each registration.
     * It stops the dialog listeners from unregistering twice.
     */
    private boolean mBoolReceiverUnregistered = false;

    /**
     * Reacts only to a close-system-dialogs broadcast with reason "homekey". It unregisters itself
     * when the picker is showing and then dismisses the picker.
     */
    private final BroadcastReceiver homePressReceiver	= new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // The same broadcast is sent for other reasons, such as the recent apps key. Those
                // are ignored.
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    PPLog.debugLog(TAG, "HOME Key Detected! set ConnectPdVisibility false");

                    if (mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing()) {

                        if (homePressReceiver != null) {

                            mBoolReceiverUnregistered = true;

                            try {
                                unregisterReceiver(homePressReceiver);
                            } catch (Exception ex) {
                                PPLog.debugLog(TAG, "unregisterReceiver homePressReceiver Exception=" + ex.getMessage(), ex);
                            }

                        }
                    }

                    if (mKeyboardSwitchDialog != null) {
                        mKeyboardSwitchDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Shows a prompt about the missing account permission over the English keyboard. On the lock
     * screen it only points mCurrentKeyboard at the English keyboard, without its start sequence
     * and without a dialog.
     */
    public void showPermissionSilencePrompt() {
        PPLog.releaseLog(TAG, "showPermissionGetAccountFailPrompt");

        final KeyguardManager lKeyguardManager =(KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

        if (lKeyguardManager.inKeyguardRestrictedInputMode()) {
            mCurrentKeyboard = mEnglishKeyboard;
        } else {

            // An already visible prompt is left alone, so repeated calls do not stack dialogs.
            if (mPermissionSilenceDialog != null && mPermissionSilenceDialog.isShowing()) {
                return;
            }

            createPermissionSilencePromptDialog();

            // Switching first gives the English keyboard an input view whose window token the
            // dialog can attach to.
            switchToKeyboard(mEnglishKeyboard);

            Window window = mPermissionSilenceDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            View v = mEnglishKeyboard.getInputView();
            if (v != null) {
                lp.token = v.getWindowToken();
            }

            // Without a token the dialog cannot be shown from a service, so the method returns
            // before registering the Home receiver, leaving nothing to unregister.
            if (lp.token == null) {
                return;
            }

            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // get Home key pressed message
            mHomePressReceiverIntent = registerReceiver(homePressReceiver, homeFilter);
            // The Home receiver registered here has no unregister path in this dialog's listeners.
            // It is unregistered by the receiver itself only when the picker is showing.
            mBoolReceiverUnregistered = false;

            //Dismissible
            mPermissionSilenceDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //Avoid show DialogInterface
                    if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(false);
                    }
                }
            });

            // The empty handler still gives the dialog a cancel button, which dismisses it by
            // default.
            mPermissionSilenceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            mPermissionSilenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });

            mPermissionSilenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            mPermissionSilenceDialog.show();

        }
    }

    /**
     * Closes any handwriting popup first. Without the record-audio permission it requests it (code
     * 100, handled in onRequestPermissionsResult) and stops. With it, it asks for offline speech
     * data and, if the reply carries language information, makes sure a trigger exists and starts
     * recognition.
     */
    public void startVoiceInput(BaseKeyboard aKeyboard) {
        PPLog.releaseLog(TAG, "startVoiceInput");
        PPLog.debugLog("CustomerReport_20180406", "Dismiss PopupWindow for Handwriter ");
        if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
            PPLog.debugLog("CustomerReport_20180406", "FullscreenHandwrite Dismiss PopupWindow for Handwriter ");
            FullscreenHandwriteKeyboard lFullscreenHandwriteKeyboard = (FullscreenHandwriteKeyboard) getCurrentKeyboard();
            lFullscreenHandwriteKeyboard.DismissPopup();
        } else if (getCurrentKeyboard() instanceof GridHandwriteKeyboard) {
            PPLog.debugLog("CustomerReport_20180406", "GridHandwrite Dismiss PopupWindow for Handwriter ");
            GridHandwriteKeyboard lGridHandwriteKeyboard = (GridHandwriteKeyboard) getCurrentKeyboard();
            lGridHandwriteKeyboard.DismissPopup();
        }

        int permission = PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted? " + permission);

            if (permission != PackageManager.PERMISSION_GRANTED) {

                // Request code 100 links this request to the voice branch of
                // onRequestPermissionsResult.
                PermissionHelper.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    100, getString(R.string.criticalPermissionRequest), String.format(getString(R.string.Com_permissions_record_audio_reason)),
                    R.drawable.hw_notify, new String[]{String.format(getString(R.string.Com_permissions_manual_record_audio))});

                return;

            }

        }
        if (permission == PackageManager.PERMISSION_GRANTED) {

            // Result code 1234 is passed in and checked again in the reply, so replies without
            // that code count as unsupported.
            Utility.offlineSpeechRecognitionDataExist(FreeWriterIme.this, "", 1234, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent it) {
                    PPLog.releaseLog(TAG, "it = " + it);

                    // false means no extras bundle is created when the reply has none, so result
                    // may be null and is checked below.
                    Bundle result = getResultExtras(false);

                    if (getResultCode() == 1234 && result != null && (result.containsKey("android.speech.extra.SUPPORTED_LANGUAGES") || (result.containsKey("android.speech.extra.LANGUAGE_PREFERENCE")))) {
                        List<String> languages = result.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGES");
                        String preference = result.getString("android.speech.extra.LANGUAGE_PREFERENCE");

                        if (languages != null)
                            PPLog.releaseLog(TAG, "支援的語音辨認語系有 " + languages.size());
                        else
                            PPLog.releaseLog(TAG, "支援的語音辨認語系為 0");

                        if (preference == null || preference.isEmpty()) {
                            PPLog.releaseLog(TAG, "偏好的語音辨認語系 : 不明 或者是 沒有設置");
                        } else {
                            PPLog.releaseLog(TAG, "偏好的語音辨認語系是 " + preference);
                        }

                        PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger =  " + mVoiceRecognitionTrigger);
                        if (mVoiceRecognitionTrigger != null)
                            PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger.installed? " + mVoiceRecognitionTrigger.isInstalled());
                        // A trigger created here gets a listener that also starts recognition once
                        // the voice input method becomes enabled.
                        if (mVoiceRecognitionTrigger == null || !mVoiceRecognitionTrigger.isInstalled()) {
                            VoicePermission = true;
                            if (mVoiceRecognitionTrigger == null) {
                                mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(FreeWriterIme.this);
                                mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
                                    @Override
                                    public void onVoiceImeEnabledStatusChange() {
                                        PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger.installed, Update Button State ");
                                        updateVoiceImeStatus();
                                        performVoiceInput();
                                    }
                                });
                            }
                        }

                        // Called directly as well, so recognition starts right away when the
                        // trigger is already installed.
                        performVoiceInput();

                    } else {
                        mToast.setText(getResources().getString(R.string.voice_not_supported));
                        mToast.show();
                    }
                }
            });

        } else {
            mToast.setText(String.format(getString(R.string.promptWithoutRecordAudioPermission), Utility.getAPPName(this)));
            mToast.show();
        }
    }

    /**
     * Shows a notice when the voice input method is not enabled, then starts recognition only if
     * it is installed, saving voice as enabled in the settings. Otherwise it shows the
     * not-supported message.
     */
    private void performVoiceInput() {
        if (null != mVoiceRecognitionTrigger) {

            if (mVoiceRecognitionTrigger.isInstalled())
                PPLog.releaseLog(TAG, "1 語音輸入觸發功能已經安裝");
            if (mVoiceRecognitionTrigger.isEnabled())
                PPLog.releaseLog(TAG, "1 語音輸入觸發功能已經啟用 -- 其實就是網路已經可以使用");
            else {
                PPLog.releaseLog(TAG, "1 語音輸入觸發功能不能啟用 -- 沒有離線語音辨識數據包或者網路不能使用");
                mToast.setText(getResources().getString(R.string.voice_not_enabled));
                mToast.show();
            }
        }

        if (null != mVoiceRecognitionTrigger && mVoiceRecognitionTrigger.isInstalled()) {
            PPLog.debugLog(TAG, "Voice recognition is installed");
            mVoiceRecognitionTrigger.startVoiceRecognition();
            InputMethodSettingActivity.setVoiceEnable(this, true);
        } else {
            mToast.setText(getResources().getString(R.string.voice_not_supported));
            mToast.show();
        }
    }

    /**
     * Acts only on the first run after a new version. If voice is installed and enabled, the
     * setting is turned on. If voice is not installed and the setting is on, it is turned off with
     * a notice. Otherwise the setting is left alone.
     */
    private void updateVoiceImeStatus() {
        PPLog.releaseLog(TAG, "updateVoiceImeStatus, if object allocated? " + (mVoiceRecognitionTrigger != null));
        final boolean lSettingVoiceEnable = InputMethodSettingActivity.getSettingVoiceEnable(this);

        PPLog.debugLog("CustomerReport_20180406", "Voice Input Selected?" + lSettingVoiceEnable);
        if (null == mVoiceRecognitionTrigger) {
            return;
        }

        if (mVoiceRecognitionTrigger.isInstalled()) {
            PPLog.debugLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger.isEnabled()? " + mVoiceRecognitionTrigger.isEnabled());

            if (mVoiceRecognitionTrigger.isEnabled()) {  //狀態: 安裝 且 啟用
                PPLog.debugLog(TAG, "Voice recognition is installed and enabled");
                PPLog.debugLog("CustomerReport_20180406", "Voice recognition is installed and enabled");

                // Outside the first run after a new version, the user's own choice is kept even
                // when voice becomes available.
                if (mIsNewVersionFirstRun) {  //新版初次安裝, 將語音設定=ON

                    NewInputMethodSettingActivity.setVoiceEnable(this, true);
                }

            }
        } else {  //沒有安裝
            PPLog.debugLog(TAG, "voice recognition is not installed");
            PPLog.debugLog("CustomerReport_20180406", "voice recognition is not installed");
            //如果系統沒有安裝, 但是在新版的設定
            if (NewInputMethodSettingActivity.getSettingVoiceEnable(this)) {  //Recovery to Disable

                PPLog.debugLog("CustomerReport_20180406", "mIsNewVersionFirstRun? " + mIsNewVersionFirstRun);

                // Outside the first run the setting is kept, even though recognition is not
                // installed.
                if (mIsNewVersionFirstRun) {  //初次檢查 , 如果資源未安裝, 就將語音專案設定=Diable

                    NewInputMethodSettingActivity.setVoiceEnable(this, false);
                    mToast.setText(getResources().getString(R.string.voice_not_supported));
                    mToast.show();
                }
            }
        }

    }

    /**
     * Subject to the shared 250 ms debounce. The keyboard to return to is recorded only when the
     * current one is not already the emoji keyboard, so repeated presses keep the original
     * keyboard.
     */
    public void switchToEmojiKeyboard() {
        PPLog.releaseLog(TAG, "switchToEmojiKeyboard");

        if ((System.currentTimeMillis() - mLastSystemTime) < EVENT_IGNORE_MS) return;
        else mLastSystemTime = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Toast.makeText(this, getString(R.string.Emoji_not_supported), Toast.LENGTH_LONG).show();
        } else {

            if (mCurrentKeyboard != mEmojiKeyboard) {
                mLastKeyboardBeforeEmoji = mCurrentKeyboard;
            }
            switchToKeyboard(mEmojiKeyboard);
        }

        if (mCurrentKeyboard != mEmojiKeyboard) {
            mLastKeyboardBeforeEmoji = mCurrentKeyboard;
        }
        switchToKeyboard(mEmojiKeyboard);
    }

    /**
     * Returns through the one-argument switch, so a grid handwriting keyboard may come back as
     * fullscreen.
     */
    public void emojiSwitchBack() {
        switchToKeyboard(mLastKeyboardBeforeEmoji);
    }

    /**
     * Shares mLastSystemTime with the next and emoji switches, so a symbol press within 250 ms of
     * any of them is ignored.
     */
    public void switchToSymbolKeyboard() {

        if ((System.currentTimeMillis() - mLastSystemTime) < EVENT_IGNORE_MS) {
            PPLog.debugLog(TAG, "ignore switchToSymbolKeyboard event");
            return;//symbol ignore  250ms
        } else mLastSystemTime = System.currentTimeMillis();

        if (mCurrentKeyboard != mSymbolKeyboard) {
            mLastKeyboardBeforeSymbol = mCurrentKeyboard;
        }
        switchToKeyboard(mSymbolKeyboard);
    }

    /**
     * Returns to the keyboard recorded by switchToSymbolKeyboard through the one-argument switch.
     */
    public void symbolSwitchBack() {
        switchToKeyboard(mLastKeyboardBeforeSymbol);
    }

    /**
     * Builds the dialog with the given message but does not show it. Its cancel and dismiss
     * listeners unregister the Home receiver once and restore the fullscreen handwriting alert
     * attribute.
     */
    private void createRequestRecordAudioPermissionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);    //Base on ContextThemeWrapper
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setMessage(message);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (homePressReceiver != null && mBoolReceiverUnregistered == false) {

                    mBoolReceiverUnregistered = true;

                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception ex) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + ex.getMessage(), ex);
                    }

                }

                if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                    keyboard.changeAlertAttribute(true);
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (homePressReceiver != null && mBoolReceiverUnregistered == false) {

                    mBoolReceiverUnregistered = true;

                    try {
                        unregisterReceiver(homePressReceiver);
                    } catch (Exception ex) {
                        PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + ex.getMessage(), ex);
                    }

                }

                if (FreeWriterIme.this.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    final FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) FreeWriterIme.this.getCurrentKeyboard();
                    keyboard.changeAlertAttribute(true);
                }
            }
        });

        builder.setTitle(Utility.getAPPName(this));

        mRequestRecordAudioPermissionDialog = builder.create();

        mRequestRecordAudioPermissionDialog.setCancelable(true);
        mRequestRecordAudioPermissionDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Request codes: 100 is record audio from startVoiceInput, 103 is get accounts from
     * CheckGetAccountPermission, and 102 clears a stored crash label. Only 100 and 102 change
     * state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PPLog.releaseLog(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        if (grantResults != null && grantResults.length > 0) {
            PPLog.debugLog("Ivan20180301", "onRequestPermissionsResult, grantResults[0] = " + grantResults[0]);
        }

        if (requestCode == 103) {

            if (permissions != null && permissions.length > 0) {

                int lGranted = grantResults[0];

            }

        } else if (requestCode == 100) {

            if (permissions.length > 0)
                PPLog.releaseLog(TAG, "onRequestPermissionsResult, permissions[0] = " + permissions[0] + ", Granted = " + grantResults[0]);

            // On grant the trigger is created once and the flag set. On denial the trigger is
            // unregistered and dropped, so the next voice request starts from scratch.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mVoiceRecognitionTrigger == null) {

                    mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(FreeWriterIme.this);
                    mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
                        @Override
                        public void onVoiceImeEnabledStatusChange() {
                            PPLog.releaseLog(TAG, "語音輸入已經註冊 2");
                            updateVoiceImeStatus();
                        }
                    });
                }

                VoicePermission = true;

            } else {

                VoicePermission = false;

                if (mVoiceRecognitionTrigger != null) {
                    mVoiceRecognitionTrigger.unregister(FreeWriterIme.this);
                    mVoiceRecognitionTrigger = null;
                }

                mToast.setText(String.format(getString(R.string.PermissionRequestContentMicroPhoneAccess), Utility.getAPPName(this)));
                mToast.show();
            }
        } else if (requestCode == 102) {

            // On grant the pending crash label file is cleared and the reference dropped, so it is
            // not cleared twice.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Utility.clearCrashLabel(this, mWaitRemoveCrashFile);
                mWaitRemoveCrashFile = null;
            }
        }
    }


    /**
     * Crash label file name used by the code-102 permission result and then reset to null.
     */
    private String mWaitRemoveCrashFile = null;

    /**
     * Bound to the looper of the thread that creates the service. It runs the posted keyboard
     * switch and the delayed permission prompt.
     */
    private Handler mHandler = new Handler();

    public BaseKeyboard getCurrentKeyboard() {
        return mCurrentKeyboard;
    }

    /**
     * Receives results from ValidChecker.isValid. 101 turns on lite mode with licence mode 0. 28
     * (timeout) is only logged. 103 marks the licence purchased, saves the first account name in
     * upper case when the permission allows, and restarts the current keyboard.
     */
    private Handler checkValidHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    PPLog.debugLog(TAG, "MSG_HAS_NO_PURCASED_DICT FreeWriterIme.license / Activation code : failed. ==> Lite version");
                    Const.isLiteVersion = true;
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 0);
                    break;

                case 28:
                    PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
                    break;

                case 103:
                    PPLog.debugLog(TAG, "FreeWriterIme.license check : purchased.");

                    // The account name is read only when the permission is already granted.
                    // Otherwise this call also fires the permission request.
                    if (CheckGetAccountPermission()) {
                        AccountManager accountManager = AccountManager.get(FreeWriterIme.this);
                        Account[] accounts = accountManager.getAccountsByType("com.google");
                        if (accounts != null && accounts.length > 0) {
                            PPLog.debugLog(TAG, "eMailAccounts[0]=" + accounts[0].name);
                            String eMail = accounts[0].name.toUpperCase();
                            Settings.setAccount(FreeWriterIme.this, eMail);
                        }
                    }

                    // Mode 4 is one of the two values checkValid treats as paid.
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 4);
                    Const.isLiteVersion = false;

                    //重新載入畫面, 清除 Lite Version
                    if (mCurrentKeyboard != null) {
                        mCurrentKeyboard.onFinishInputView(true);
                        mCurrentKeyboard.onFinishInput();

                        mCurrentKeyboard.setInputMethodService(FreeWriterIme.this);
                        mCurrentKeyboard.onInitializeInterface();
                        mCurrentKeyboard.onCreateInputView();
                        mCurrentKeyboard.onStartInput(mEditorInfo, mRestarting);
                        mCurrentKeyboard.onStartInputView(mEditorInfo, mRestarting);
                    }
                    break;


                default:
                    break;
            }
        }
    };

    /**
     * Handler that posts itself as its own Runnable. Each run re-checks the account permission
     * (prompting when it is missing) and hides the keyboard after 500 ms when the validity check,
     * made without a result handler, fails.
     */
    class ValidTimer extends Handler implements Runnable {
        @Override
        public void run() {

            CheckGetAccountPermission();

            if (!ValidChecker.isValid(FreeWriterIme.this, null)) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestHideSelf(0);
                    }
                }, 500);
            }
        }
    }

    /**
     * Shows the lite-version limit message in the shared toast.
     */
    public void EvaluationEnd() {
        mToast.setText(getString(R.string.lite_version_limition));
        mToast.show();
    }

    /**
     * True below API 23 or when GET_ACCOUNTS is granted. Otherwise it fires a request with code
     * 103 and returns false, so each call made while the permission is missing asks again.
     */
    private boolean CheckGetAccountPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean lBoolGetAccountsDone = (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);

            if (!lBoolGetAccountsDone) {
                PPLog.debugLog("Ivan20180312", "沒有取得聯絡人/帳號的權限, 爭取授權中");
                PermissionHelper.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    103, getString(R.string.yes), getString(R.string.no), R.drawable.hw_notify, new String[]{String.format(getString(R.string.Com_permissions_manual_get_account))});

                return false;
            }

        }

        return true;
    }

    /**
     * Recomputes Const.isLiteVersion, then runs a full validity check on the first call in a
     * process or when 24 hours have passed. Inside the window it returns true at once and defers a
     * lighter check to ValidTimer.
     */
    private boolean checkValid(final Handler handler) {
        PPLog.debugLog(TAG, "mLastCheckTime = " + mLastCheckTime);
        PPLog.debugLog(TAG, "Const.isLiteVersion = " + Const.isLiteVersion);

        // Paid means a non-lite build or licence mode 1 or 4. For example, a lite build with mode
        // 4 still counts as paid.
        boolean isPaid = !Utility.isLiteVersion(FreeWriterIme.this);

        switch (Settings.getActiveLicenseMode(FreeWriterIme.this)) {
            case 1:
            case 4:
                isPaid = true;
                break;
        }

        PPLog.debugLog(TAG, "isPaid = " + isPaid);

        Const.isLiteVersion = !isPaid;

        // Created lazily, so it is bound to the looper of the thread making the first check.
        if(mValidTimer == null)
            mValidTimer = new ValidTimer();

        // The first check in a process runs the full check with the result handler. Its result
        // decides whether onStartInputView continues.
        if (mLastCheckTime == 0) {
            mLastCheckTime = System.currentTimeMillis();
            return ValidChecker.isValid(FreeWriterIme.this, handler);
        }

        // 1000 * 60 * 60 * 24 = 86,400,000 ms. For example, 3 hours after the last full check this
        // branch is taken; after 25 hours the full check runs again.
        if (System.currentTimeMillis() - mLastCheckTime < 1000 * 60 * 60 * 24) {
            // Any pending run is removed first, so rapid field starts coalesce into one check 500
            // ms after the last.
            mValidTimer.removeCallbacks(mValidTimer);
            mValidTimer.postDelayed(mValidTimer, 500);
            return true;
        }

        // The timestamp is updated before the check, so a failing check is not repeated for
        // another 24 hours.
        mLastCheckTime = System.currentTimeMillis();
        return ValidChecker.isValid(FreeWriterIme.this, handler);
    }


}
