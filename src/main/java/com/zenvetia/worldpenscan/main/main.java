/*
 * Runs the app's home screen. onCreate sets up crash reporting, data paths, preferences,
 * analytics, views and a settings migration keyed on version code, then starts InitTask to prepare
 * directories and OCR core files, after a 60 MB free-space check when files must be copied.
 * onResume gets the shared BluetoothMain, registers this activity as its ScanCallBack and may
 * auto-connect the pen; scanPenStatus then keeps the switch tag, battery icon and progress dialogs
 * in step. A tile tap stores 0, 1 or 2 in mCurrentFunction, which checkToEveryMainFunction and
 * goToFunctionActivity consume and reset to -1. Files opened through a VIEW intent are imported on
 * worker threads that report through mStarDictHandler.
 */
package com.zenvetia.worldpenscan.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.Global;
import com.zenvetia.blemanager.ScanCallBack;
import com.zenvetia.dictionaryaar.PreferenceInfoManager;
import com.zenvetia.exchange.ExchangeFile;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.piwikaar.PiwikObject;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.BillingMain;
import com.zenvetia.worldpenscan.billing.ProductInfo;
import com.zenvetia.worldpenscan.billing.utility.IabHelper;
import com.zenvetia.worldpenscan.billing.utility.IabResult;
import com.zenvetia.worldpenscan.billing.utility.Inventory;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
import com.zenvetia.worldpenscan.engine.YiXingEngine;
import com.zenvetia.worldpenscan.function.Dictionary;
import com.zenvetia.worldpenscan.function.NewScanInput;
import com.zenvetia.worldpenscan.function.NewTranslation;
import com.zenvetia.worldpenscan.ime.freewriter.ActivateActivity;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.menu.Bookmark;
import com.zenvetia.worldpenscan.menu.History;
import com.zenvetia.worldpenscan.menu.NewSettings;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.BLEDevicesListAdapter;
import com.zenvetia.worldpenscan.model.HandleMsgID;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.utility.AdvertisementActivity;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.TipActivityV110;
import com.zenvetia.worldpenscan.utility.Utility;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class main extends Activity implements ScanCallBack {
    /**
     * Handed to PiwikObject in setPiwikInfo as the host that trace requests are sent to.
     */
    private final String TRACE_SERVER_ADDRESS = "tracker.example";
    /**
     * Base name, without the .apk suffix, used for both the saved package path under
     * WorldPenScanApk and the last segment of the download URL. onResume checks for the same file
     * with the name written out in full, so the two must change together.
     */
    private final String CPEN_APK_NAME = "wpsx_20181204";

    /**
     * Gates log(). Because it is a compile-time true constant, every log() call writes to Logcat
     * under TAG.
     */
    private static final boolean DEBUG = true;

    private final String TAG = "WorldpenscanX_main";

    /**
     * Public and static, so any code that can see this class can post to it. A new handler is
     * built in each onCreate. It only reacts to R.id.bluetooth_disconnect, where it closes the
     * connect dialog, turns the switch off and hides the battery icon.
     */
    public static Handler mMainHandler;
    /**
     * The current function selector.
     */
    private int mCurrentFunction = -1;

    /**
     * It is for showing BT switch warning Message.
     */
    private boolean mIsFistWarnning = true;

    /**
     * It judged AP was pause.
     */
    private boolean mIsPause = false;

    /**
     * It is for showing permission dialog.
     */
    private boolean mHasShowPermissionDialog = false;

    /**
     * Static flag that mBroadcastReceiver clears whenever a data (0x0F) or write-error (0x0E)
     * command arrives.
     */
    private static boolean mConnectCommandIssued = false;
    /**
     * Static, so it outlives one activity instance. onCreate resets it to true. While it is true,
     * onResume starts the pen service and the posted runnable may auto-connect or show connection
     * help; both paths set it false once they have acted. A switch tap that starts a connection
     * also clears it.
     */
    private static boolean misFirstOpenApp = true;

    /**
     * Sub view on main screen.
     */
    private ImageButton mSwitchIB;
    /**
     * Hidden whenever the pen is not connected. It becomes visible through UpdateBatteryInfo and
     * the CONNECT status, and its visibility before an update decides how low-battery warnings are
     * chosen.
     */
    private ImageView mBatteryIV;
    /**
     * Each function tile stores its index in mCurrentFunction on click: 0 for dictionary, 1 for
     * translation, 2 for scan input.
     */
    private RelativeLayout mDictionaryRL;
    private RelativeLayout mTranslationRL;
    private RelativeLayout mScanInputRL;
    /**
     * Top-bar shortcuts that open NewSettings, History and Bookmark directly, with no pen or
     * Bluetooth check.
     */
    private ImageView mSettingIV;
    private ImageView mHistoryIV;
    private ImageView mBookmarkIV;

    /**
     * It is the menu list.
     */
    private ArrayList<String> mList = null;

    /**
     * It is Connect, Disconnect bluetooth loading dialog.
     */
    private ProgressDialog mConnectProgressDialog;
    /**
     * It is discover bluetooth loading dialog.
     */
    private ProgressDialog mDiscoverProgressDialog;

    /**
     * Update app and leave app dialogs.
     */
    private AlertDialog mUpdateAppAlertDialog = null;
    /**
     * Built in onResume when the downloaded package already exists. It is kept in a field so a
     * later resume does not stack a second copy while one is showing.
     */
    private AlertDialog mLeaveAppAlertDialog = null;

    private AlertDialog mAlertPd = null;

    private AlertDialog mDialog;

    /**
     * It is want you connect cpen data.
     */
    private AlertDialog mAskConnetAD = null;

    /**
     * It is connect Scan Pen timeout warning message.
     */
    private AlertDialog mTimeoutDialog = null;

    /**
     * It is connect Scan Pen timeout warning message.
     */
    private AlertDialog mTimeoutAD = null;

    /**
     * It is Scan Pen warning message for Scan, Dictionary, Translation.
     */
    private AlertDialog mWarningAD = null;

    /**
     * Redownload nornenor dictionary dialog.
     */
    private AlertDialog mRedownloadNornenorAD = null;

    /**
     * Check Scan Pen make sure it was paired when BT swtich don't open.
     */
    private AlertDialog mPromptDialog = null;

    /**
     * It is pop bluetooth pen not found dialog.
     */
    private AlertDialog mDNotFoundAD = null;

    /**
     * It is pop scan pen connect error dialog.
     */
    private AlertDialog mPenConnectErrorAD = null;

    /**
     * It is pop scan pen battery low dialog.
     */
    private AlertDialog mPenLowBatteryAD = null;

    /**
     * Menu list adapter.
     */
    private MyAdapter mAdapter = null;

    // It is Loading Dialog
    private ProgressDialog mPw;

    /**
     * Spinner that InitTask shows during background setup. onDestroy dismisses it if the activity
     * ends while it is still up.
     */
    private ProgressDialog mPd;

    /**
     * Built during field initialisation on the main thread, so it is bound to the main looper. It
     * is only used to remove pending timeOutRunnable callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Nornenor product information.
     */
    private ProductInfo mProductinfo = null;

    /**
     * Static root of the window, set in initViews. Import runnables are posted on it so they run
     * on the UI thread.
     */
    private static View mRootView;

    /**
     * Fixed id, so each battery notification replaces the previous one instead of adding another.
     */
    private static int mNotificationId = 3000;

    private static final int RC_REQUEST = 10001; // arbitrary number
    private static boolean licenseResult;

    /*
     * Preference
     */
    private PreferenceWPSManager mPreferenceWPSManager;

    /**
     * Piwik object.
     */
    private PiwikObject mPiwikObject;

    /**
     * True when the location check in init failed. onResume then builds mAskConnetAD the first
     * time the check passes, so the help dialog exists only after that check has succeeded once.
     */
    private boolean mMustShowADFirst;
    /**
     * Shared pen manager obtained in onResume, so it is null until the first resume. onDestroy,
     * onKeyDown and the dialog button handlers call it directly and depend on a resume having
     * happened first.
     */
    private BluetoothMain mBluetoothMain;

    private boolean mIsBindedSuccess;

    /**
     * It is IME receive go home receiver intent.
     */
    private Intent mHomePressReceiverIntent = null;

    /**
     * IntentFilter for CLOSE_SYSTEM_DIALOGS, it can monitor home and recent key.
     */
    private final IntentFilter homeFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");

    /**
     * IME view.
     */
    private View mImeView = null;

    /**
     * Bluetooth service instance.
     */
    private Intent mBtIntent;

    /**
     * Public static flag set by showAD when the advertisement activity starts. While it is true,
     * the first-open connection help in onResume is skipped.
     */
    public static boolean mIsShowAD = false;

    /**
     * The index of nornenor dictionarie re-download.
     */
    private int mReDownloadDictIndex;

    /**
     * Re-download nornenor dictionaries.
     */
    private String[] mRedownloadDict;

    /**
     * Billing inventory callback. On failure it logs the result and returns; on success only the
     * first log line is written.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("20180909devLog", "onQueryInventoryFinished Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d("20180909devLog", "onQueryInventoryFinished Failed to query inventory.");
                log("Failed to query inventory: " + result);

                return;
            }
        }
    };

    /**
     * Created on the main thread during construction, so its messages are handled on the UI
     * thread. Worker threads that import dictionaries and YiXingEngine downloads report back here.
     */
    final Handler mStarDictHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Nornenor dictionary download success
                case HandleMsgID.MSG_DOWNLOAD_SUCCESS: {
                    // mReDownloadDictIndex counts down through mRedownloadDict.
                    // checkNornenorRedownload offers the last entry, and each success here offers
                    // the one before it until index 0. With three entries, the dialogs appear for
                    // indexes 2, 1 and 0, and a fourth success stops.
                    Log.d("20180909devLog", "MSG_DOWNLOAD_SUCCESS mReDownloadDictIndex: " + mReDownloadDictIndex);

                    if (mReDownloadDictIndex != 0) {
                        mReDownloadDictIndex--;

                        showReDownloadDialog(mRedownloadDict[mReDownloadDictIndex]);
                    }

                    // After each successful download, the engine mode is set to 3 when the restore
                    // preference is on. The cancel paths of showReDownloadDialog set it to 0
                    // instead.
                    if (mPreferenceWPSManager.getRestoreNornenorEngine()) {
                        PreferenceInfoManager instance = PreferenceInfoManager.getInstance(main.this);
                        instance.setEngineMode(3);
                    }

                    break;
                }

                // Nornenor dictionary download fail
                case HandleMsgID.MSG_DOWNLOAD_FAIL: {
                    Log.d("20180909devLog", "MSG_DOWNLOAD_FAIL");

                    break;
                }

                // Dictionary import finished
                case StarDictManagement.IMPORT_RESULT: {
                    // The import threads put ResultCode and ImportFile in the bundle. Codes map to
                    // text as 0 success, -1 already exists, -2 fail, -3 params error and -4 out of
                    // space; any other code leaves the status text empty, but the toast still
                    // shows with the file path.
                    Bundle extras = msg.getData();
                    if (extras != null) {
                        String importFile = extras.getString("ImportFile");

                        int result = extras.getInt("ResultCode");
                        String resultString = "";
                        if (result == -4) {
                            resultString = "out of space";
                        } else if (result == 0) {
                            resultString = "success";
                        } else if (result == -1) {
                            resultString = "already exists";
                        } else if (result == -2) {
                            resultString = "fail";
                        } else if (result == -3) {
                            resultString = "params error";
                        }
                        resultString = "Import Result : " + resultString + "\n" + importFile;
                        Toast.makeText(getBaseContext(), resultString, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Built with a main-thread Handler, so results arrive on the UI thread. Codes -1003 and -1000
     * drop any pending function choice and show the pen as disconnected.
     */
    private ResultReceiver mBluetoothReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == -1003 || resultCode == -1000) {
                mCurrentFunction = -1;
                updateBtSwitchBtn(false);
                mBatteryIV.setVisibility(View.INVISIBLE);
            } else if (resultCode == -1002) {
                if (!resultData.isEmpty()) {
                    resultData.getString("DeviceName");
                    resultData.getString("DeviceAddress");
                }
            }
        }
    };

    /**
     * Order matters here. init runs first because it creates mPreferenceWPSManager, which later
     * steps read. The settings migration runs before InitTask loads the config. Returning early on
     * low space skips every step after the check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics outside China, Bugly inside China
        boolean isChinaReg = Utility.isChinaRegional(this);
        // Only one crash reporter is enabled, chosen by Utility.isChinaRegional.
        if (!isChinaReg) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } else {
            CrashReport.initCrashReport(getApplicationContext(), getString(R.string.Com_Bugly_AppID), false);
            CrashReport.initCrashReport(getApplicationContext());
        }

        setContentView(R.layout.main);

        // Reset on each creation, because the static value may still be false from an earlier
        // instance in the same process.
        misFirstOpenApp = true;

        // Replaced on every onCreate, so the static field always points to the handler of the
        // newest instance.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.bluetooth_disconnect) {
                    setConnectProgressDialogVisibility(false);
                    updateBtSwitchBtn(false);
                    mBatteryIV.setVisibility(View.INVISIBLE);
                }
                super.handleMessage(msg);
            }
        };

        // On Chromebooks the data directories move under the app's private files dir. This must
        // happen before init and InitTask create or read anything under the Const paths.
        if (Utility.isChromebook(this)) {
            resetPath();
        }
        init();

        initViews();
        initClick();

        checkVersionForUpdateHandednessValue();

        // needReplaceFiles flags the first run of a new app version. In that case the old OCR core
        // files are deleted so InitTask copies them fresh.
        boolean isNewVersionFirstRun = Utility.needReplaceFiles(this);
        Log.d("20180910devLogaaa", "mIsNewVersionFirstRun: " + isNewVersionFirstRun);
        if (isNewVersionFirstRun) {
            OcrecogModel.removeCoreFiles(this);
        }

        boolean isCoreFilesExist = OcrecogModel.isCoreFilesExist(this);
        boolean isCopyFilesRequired;
        // A copy is needed when core files are missing or this is a new version's first run. In
        // the else branch isNewVersionFirstRun is already false, so the copy flag is false there
        // too.
        if (!isCoreFilesExist || isNewVersionFirstRun) {
            isCopyFilesRequired = true;
        } else {
            isCopyFilesRequired = isNewVersionFirstRun;
        }

        if (isCopyFilesRequired) {
            // Only check space available when need core file
            int sizeLeft = (int) Utility.getDeviceSpaceAvailSize();

            // PrepareOCREngine logs this value as megabytes. Any value below 60 blocks setup: 45,
            // for example, shows a non-cancelable error dialog, and both of its buttons finish the
            // activity.
            if (sizeLeft < 60) {
                // We have not enough space for recognition database copy
                // Create error dialog to notify user
                AlertDialog.Builder build = new AlertDialog.Builder(main.this, R.style.ThemeAlertDialog);
                build.setMessage(main.this.getString(R.string.initializing_error));
                build.setNeutralButton(R.string.settings_help_contact_us, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Settings.sendAppInfo(main.this, getContentResolver(), false);

                        // Close main activity, for prevent more exception
                        finish();
                    }
                });
                build.setPositiveButton(R.string.confirm, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                build.setCancelable(false);
                build.show();

                // Setup stops here for this instance. InitTask, the quick-start tips, the
                // advertisement and the questionnaire do not run.
                return;
            }
        }

        // A missing SD card only produces a toast; setup continues.
        if (!Utility.isSDCardExist()) {
            Toast.makeText(this, getResources().getString(R.string.sdcard_not_exist_title),
                    Toast.LENGTH_SHORT).show();
        }

        // Runs directory creation, OCR core setup and config loading off the UI thread. Its
        // spinner blocks input until onPostExecute.
        InitTask initTask = new InitTask(isCopyFilesRequired);
        initTask.execute();

        // If there isn't connect to cpen, we will be display tuto.
        if (!Const.mIsNeedScanCpen && mPreferenceWPSManager.getPenExist() == 0) {
            showQuickStartTip(this);
        }

        // showAD may set mIsShowAD, which the first-open help logic in onResume reads. onCreate
        // always finishes before onResume, so that value is in place in time.
        showAD();

        showQuestionnaire();

    }

    /**
     * It is reset data path.
     */
    private void resetPath() {
        // Data path.
        Const.ROOT_DIR = this.getFilesDir() + "/WorldPenScan/";
        Const.BACKUP_DIR = this.getFilesDir() + "/WorldPenScan/Backup/";
        Const.SAVE_DIR = this.getFilesDir() + "/WorldPenScan/Save/";
        Const.BOOKMARK_DIR = this.getFilesDir() + "/WorldPenScan/Bookmark/";
        Const.EXCHANGE_DIR = this.getFilesDir() + "/WorldPenScan/Exchange/";
        Const.VOICE_DIR = this.getFilesDir() + "/WorldPenScan/Voice/";
        Const.TEXT_DIR = this.getFilesDir() + "/WorldPenScan/Text/";
        Const.TMP_DIR = this.getFilesDir() + "/WorldPenScan/Tmp/";
        // LingoesDict_for_create_DIR puts Const.HOME under the files dir, while LingoesDict_DIR
        // keeps Const.HOME on its own, so the two paths differ after this reset.
        Const.LingoesDict_for_create_DIR = this.getFilesDir() + Const.HOME + "/LingoesDict";
        Const.LingoesDict_DIR = Const.HOME + "/LingoesDict";
        Const.StarDict_DIR = this.getFilesDir() + "/WorldPenScan/StarDict/";
    }

    /**
     * Creates the preference manager first because setPiwikInfo and setTrace read it. It also
     * prebuilds the shared loading dialog and the package-download prompt that onResume may show
     * later.
     */
    private void init() {
        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);

        setPiwikInfo();
        setTrace();

        // Check location status
        PPLog.releaseLog("DevDebug20191108", "main.init CheckLocationStatus");
        // When the location check passes, the connection-help dialog is built now. Otherwise
        // mMustShowADFirst defers it to the first onResume where the check succeeds.
        if (Eula.CheckLocationStatus(this, false)) {
            mMustShowADFirst = false;
            initAskConnectAD();
        } else {
            mMustShowADFirst = true;
        }

        // Shared loading dialog for dictionary imports. It is non-cancelable and is closed only by
        // the import threads, onPause or onDestroy.
        mPw = new ProgressDialog(this);
        mPw.setCancelable(false);
        mPw.setCanceledOnTouchOutside(false);

        // Record visible area of main activity.
        Rect r = new Rect();
        View rootView = getWindow().getDecorView();
        rootView.getWindowVisibleDisplayFrame(r);

        // processExtraData needs mPw from the step above, because its import buttons show that
        // dialog.
        processExtraData();

        Utility.doKeepActivity(this);

        // Fills Const.OCR_Kernel from the native engine before any OCR work runs.
        getKernalDate();

        // Built here but shown only from onResume, when the saved device name contains
        // WorldPenScan and the package file is absent. Cancel closes the activity; download starts
        // DownloadCpenApkTask.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(String.format(getResources().getString(R.string.Com_download_cpen_version),
                com.zenvetia.worldpenscan.ime.freewriter.Utility.getAPPName(this)));
        alertDialog.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mUpdateAppAlertDialog.dismiss();
                finish();
            }
        });
        alertDialog.setPositiveButton(R.string.download_db, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DownloadCpenApkTask task = new DownloadCpenApkTask();
                task.execute();

                mUpdateAppAlertDialog.dismiss();
            }
        });
        mUpdateAppAlertDialog = alertDialog.create();

    }

    /**
     * Builds a browser-style agent string from the device model and OS release, plus the screen
     * size as width x height (for example 1080x1920), and hands both to the analytics object with
     * the ids below.
     */
    private void setPiwikInfo() {
        mPiwikObject = PiwikObject.getInstance(this);

        String deviceName = android.os.Build.MODEL;
        // Get device os version
        String vString = "Android " + Build.VERSION.RELEASE;

        final String deviceOSInfo = "Mozilla/5.0 (Linux; " + vString + "; " + deviceName + ")";
        Display display = getWindowManager().getDefaultDisplay();
        int width;
        int height;
        width = display.getWidth();
        height = display.getHeight();

        final String res = String.valueOf(width) + "x" + String.valueOf(height);

        // Get previous generated unique ID, if we never got it, generated one
        String savedUniqueID;
        // An empty stored id means none has been generated yet. A new one is saved so later
        // launches reuse it, while setUniqueID gets a fresh value on every launch.
        if (mPreferenceWPSManager.getPiwiKUserID().equals("")) {
            savedUniqueID = Utility.getUniqueID(10);
            mPreferenceWPSManager.setPiwiKUserID(savedUniqueID);
        } else {
            savedUniqueID = mPreferenceWPSManager.getPiwiKUserID();
        }

        final String idsite = "1";

        mPiwikObject.setDeviceInfo(deviceOSInfo);
        mPiwikObject.setRes(res);
        mPiwikObject.setUserID(savedUniqueID);
        mPiwikObject.setUniqueID(Utility.getUniqueID(10));
        mPiwikObject.setIDSite(idsite);
        mPiwikObject.setTraceServerAddress(TRACE_SERVER_ADDRESS);
    }

    /**
     * Sends one trace per launch, and only when the saved device name contains WorldPenScan. The
     * URL path carries the app's versionName after a v prefix, followed by the HW_CPEN segment.
     */
    private void setTrace() {
        PackageInfo packageInfo = null;
        try {
            // If the package lookup fails, packageInfo stays null and no trace is sent.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null && mPreferenceWPSManager.getDeviceName().contains("WorldPenScan")) {
            String temp = "https://WPSX";
            temp += "/Android";
            temp += "/v" + packageInfo.versionName;
            temp += "/HW";
            temp += "_CPEN";
            temp += "/";

            mPiwikObject.setURL(temp);

            mPiwikObject.sendTrace();
        }
    }

    /**
     * Runs only when the stored dictionary version differs from the default.
     * CheckNornenorDictFiles decides whether files must be fetched again, and the comma-separated
     * preference names the products to offer.
     */
    private void checkNornenorRedownload() {
        if (mPreferenceWPSManager.getNornenorDictVersion() != Const.DEFAULT_NORNENOR_DICT_VER) {
            boolean isNeedReDownload = Utility.CheckNornenorDictFiles(this, true);
            Log.d("20180909devLog", "checkNornenorRedownload() isNeedReDownload: " + isNeedReDownload);
            if (isNeedReDownload) {
                String reDownloaddict = mPreferenceWPSManager.getRedownloadNornenorDict();
                Log.d("20180909devLog", "checkNornenorRedownload() reDownloaddict: " + reDownloaddict);

                // A value without commas becomes a one-element array: "A" gives ["A"] and "A,B"
                // gives ["A","B"]. An empty preference gives one empty entry, which
                // showReDownloadDialog ignores.
                if (reDownloaddict.contains(",")) {
                    mRedownloadDict = reDownloaddict.split(",");
                } else {
                    mRedownloadDict = new String[]{reDownloaddict};
                }
                Log.d("20180909devLog", "checkNornenorRedownload() mRedownloadDict length: " + mRedownloadDict.length);

                // The index starts one past the end and is decremented before use, so the last
                // product is offered first. mStarDictHandler then walks the rest downward after
                // each successful download.
                mReDownloadDictIndex = mRedownloadDict.length;
                if (mRedownloadDict != null && mRedownloadDict.length > 0) {
                    Log.d("20180909devLog", "checkNornenorRedownload() mRedownloadDict.length: " + mRedownloadDict.length);
                    mReDownloadDictIndex--;
                    Log.d("20180909devLog", "checkNornenorRedownload() mReDownloadDictIndex: " + mReDownloadDictIndex);
                    showReDownloadDialog(mRedownloadDict[mReDownloadDictIndex]);
                }
            }
        }
    }

    /**
     * Runs on every return to this screen. It gets BluetoothMain, syncs the switch and battery
     * with the live connection, then posts the auto-connect decision so it runs after the current
     * UI work has finished.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check location status
        PPLog.releaseLog("DevDebug20191108", "main.onResume CheckLocationStatus");
        // Builds the deferred help dialog the first time the location check passes.
        if (Eula.CheckLocationStatus(this, true)) {
            if (mMustShowADFirst) {
                mMustShowADFirst = false;
                initAskConnectAD();
            }
        }

        // setScanCallBackListener directs pen events to this instance. It must come before any
        // connectPen call below, so the resulting statuses reach scanPenStatus.
        mBluetoothMain = BluetoothMain.getInstance(this, getWindow(), Const.TMP_DIR, "WorldPenScan", Const.mIsNeedScanCpen);
        mBluetoothMain.setScanCallBackListener(this);

        // The scan service starts only while misFirstOpenApp is true, that is, until the first
        // auto-connect or help prompt has run in this process.
        if (misFirstOpenApp) {
            mBluetoothMain.startScanPenService();
        }

        if (mTimeoutAD != null && mTimeoutAD.isShowing()) {
            mTimeoutAD.dismiss();
        }

        boolean status = (Boolean) mSwitchIB.getTag();
        // Reflects the live connection state, which may have changed while another activity was on
        // top.
        if (mBluetoothMain.isDeviceConnected()) {
            updateBtSwitchBtn(true);

            UpdateBatteryInfo(mBluetoothMain.getBattery());
        } else {
            updateBtSwitchBtn(false);
            mBatteryIV.setVisibility(View.INVISIBLE);
        }

        Utility.doKeepActivity(main.this);
        mIsPause = false;

        // Dialog helpers read this flag to decide whether to attach to this activity or to the IME
        // window. It is true between onResume and onPause.
        Global.mIsAppRunning = true;

        // Re-Scan bluetooth status.
        main.this.getWindow().getDecorView().findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                boolean isPairing = mBluetoothMain.isPairing();
                boolean isConnectFinish = mBluetoothMain.isConnectActionFinish();
                boolean isSupportBluetooth = mBluetoothMain.isBlueToothEnable();
                boolean isAutoConnect = mBluetoothMain.getIsAutoConnect();
                String deviceName = mPreferenceWPSManager.getDeviceName();

                boolean isChangeImageQuality = mPreferenceWPSManager.getIsChangeImageQuality();

                Log.d("20180906devLog", "isPairing: " + isPairing + " isConnectFinish: " + isConnectFinish + " isSupportBluetooth: " + isSupportBluetooth + " isAutoConnect: " + isAutoConnect);
                Log.d("20180906devLog", "deviceName: " + deviceName);

                // Auto-connect runs once per process start, and only when all of these hold:
                // Bluetooth enabled, no pairing in progress, previous connect finished,
                // auto-connect on, a remembered device name, and first open. Afterwards
                // auto-connect is turned off in BluetoothMain.
                if (isSupportBluetooth && !isPairing && isConnectFinish && isAutoConnect && !deviceName.isEmpty() && misFirstOpenApp) {
                    try {
                        setDiscoverProgressDialogVisibility(true);
                        mBluetoothMain.connectPen(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    misFirstOpenApp = false;

                    if (!misFirstOpenApp) {
                        mBluetoothMain.setIsAutoConnect(false);
                    }
                } else if (isChangeImageQuality) {
                    mPreferenceWPSManager.setIsChangeImageQuality(false);
                    try {
                        setDiscoverProgressDialogVisibility(true);
                        mBluetoothMain.connectPen(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("20180906devLog", "b misFirstOpenApp: " + misFirstOpenApp + " mBluetoothMain.isConnectActionFinish(): " + mBluetoothMain.isConnectActionFinish());
                    if (mAskConnetAD != null) {
                        Log.d("20180906devLog", "mBluetoothMain.isDeviceConnected(): " + mBluetoothMain.isDeviceConnected() + " mAskConnetAD.isShowing(): " + mAskConnetAD.isShowing());
                    }
                    Log.d("20180906devLog", "mIsShowAD: " + mIsShowAD);

                    // Otherwise, on first open with no advertisement shown and no connect in
                    // progress, connection help is offered if the pen is not connected. First-open
                    // handling ends here either way.
                    if (misFirstOpenApp && !mIsShowAD && mBluetoothMain.isConnectActionFinish()) {
                        if (!mBluetoothMain.isDeviceConnected() && mAskConnetAD != null && !mAskConnetAD.isShowing()) {
                            showBtHelp();
                        }

                        misFirstOpenApp = false;
                    }
                }

                // For a WorldPenScan device on a build where Const.mIsNeedScanCpen is off, the
                // user is sent either to a quit-only dialog, when the package is already
                // downloaded, or to the download prompt from init.
                if (mPreferenceWPSManager.getDeviceName().contains("WorldPenScan") && !Const.mIsNeedScanCpen) {
                    // Same directory and file name that DownloadCpenApkTask writes to.
                    File file = new File(Environment.getExternalStorageDirectory() + "/WorldPenScanApk/wpsx_20181204.apk");
                    if (file.exists()) {
                        if (mLeaveAppAlertDialog == null || !mLeaveAppAlertDialog.isShowing()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(main.this, R.style.ThemeAlertDialog);
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(getString(R.string.Com_already_download_cpen_version));
                            alertDialog.setPositiveButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mLeaveAppAlertDialog.dismiss();
                                    finish();
                                }
                            });

                            mLeaveAppAlertDialog = alertDialog.create();
                            mLeaveAppAlertDialog.show();
                        }
                    } else {
                        // init always creates this dialog, so it is non-null here.
                        if (!mUpdateAppAlertDialog.isShowing()) {
                            mUpdateAppAlertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Dismisses the import dialog before the window goes to the background; an import thread's
     * later dismiss then finds it hidden.
     */
    @Override
    protected void onPause() {
        if (mPw.isShowing()) {
            mPw.dismiss();
        }

        super.onPause();

        log("@@@@@@@@ 1 連線逾時處理程序移除");
        mIsPause = true;

        // Dialog helpers now fall back to the IME window until the next onResume.
        Global.mIsAppRunning = false;
    }

    /**
     * Disconnects the pen if it is connected and releases drawables. mBluetoothMain is expected to
     * have been set by an earlier onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mHasShowPermissionDialog = false;

        if (mPd != null && mPd.isShowing()) {
            mPd.dismiss();
        }

        if (mPw != null && mPw.isShowing()) {
            mPw.dismiss();
        }

        if (mBluetoothMain.isConnect()) {
            mBluetoothMain.disconnectScanPen();
        }

        // Release resource
        Utility.unbindDrawables(findViewById(R.id.RootView));

        Log.d("20180814devLog", "bf onDestroy Global.mIsAppRunning: " + Global.mIsAppRunning);
        Global.mIsAppRunning = false;
        Log.d("20180814devLog", "af onDestroy Global.mIsAppRunning: " + Global.mIsAppRunning);

        System.gc();
    }

    /**
     * The versionCode file in the app data dir holds one int written with DataOutputStream. It is
     * written only when absent and never rewritten here, so its value stays that of whichever run
     * created it. A stored code below 33 runs convertOldSettings, and below 64 runs
     * convertToNewSharePref.
     */
    private void checkVersionForUpdateHandednessValue() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String VersionFilename = getApplicationInfo().dataDir + "/versionCode";

        File versionFile = new File(VersionFilename);
        boolean convertOldSttings = false;
        boolean convertToNewSharePref = false;

        try {
            // No file yet: the current code is saved and both conversions run.
            if (!versionFile.exists()) {
                FileOutputStream fileOut = new FileOutputStream(versionFile);
                new DataOutputStream(fileOut).writeInt(versionCode);
                fileOut.close();

                if (!convertOldSttings) {
                    convertOldSttings = true;
                }
                convertToNewSharePref = true;
            } else {
                FileInputStream fileIn = new FileInputStream(versionFile);
                int storedVersionCode = new DataInputStream(fileIn).readInt();
                fileIn.close();

                // Example: a stored 40 skips convertOldSettings (40 is not below 33) but runs
                // convertToNewSharePref (40 is below 64).
                if (storedVersionCode < 33) {
                    convertOldSttings = true;
                }

                if (storedVersionCode < 64) {
                    convertToNewSharePref = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (convertOldSttings) {
            Settings.convertOldSettings(this);
        }

        if (convertToNewSharePref) {
            Settings.convertToNewSharePref(this);
        }
    }

    /**
     * Get kernel date.
     */
    private static void getKernalDate() {
        // The native call fills a 128-char buffer. trim() strips the trailing NUL padding, and the
        // text between the first and second colon, trimmed, becomes Const.OCR_Kernel: "Ver: 1.2"
        // gives "1.2", and "a:b:c" gives "b". The string must contain a colon for index 1 to
        // exist.
        char[] engineDate = new char[128];
        JNIOCRSDK.GetEngineVersion(engineDate);
        Const.OCR_Kernel = String.valueOf(new String(engineDate).trim().split(":")[1]).trim();
    }

    /**
     * Queries the DATA column for the URI and returns the first row's value. On API 11 and below
     * it uses managedQuery; otherwise a CursorLoader is loaded synchronously on the calling
     * thread. The URI must match at least one row.
     */
    public static String getRealPathFromUri(Activity activity, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        if (Build.VERSION.SDK_INT <= 11) {
            cursor = activity.managedQuery(contentUri, proj, null, null, null);
        } else {
            CursorLoader cursorLoader = new CursorLoader(activity, contentUri, proj, null, null, null);
            cursor = cursorLoader.loadInBackground();
        }

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Builds the file-explorer intent from the given intent's data and type. The extension is the
     * type text after the first dot, so "x.ld2" gives "ld2"; a type with no dot is kept whole
     * because indexOf returns -1 and substring starts at 0.
     */
    public Intent prepareExtraForExplorer(Intent intent) {
        String type = intent.getType();

        if (type != null) {
            int index = type.indexOf(".");
            type = type.substring(index + 1, type.length());
        }

        log("******** prepare type = " + type);

        Intent galleryIntent = new Intent();
        Bundle bundle = getIntent().getExtras();

        galleryIntent.setClass(this, FileExplorerMainActivity.class);
        galleryIntent.setData(intent.getData());
        galleryIntent.putExtra("fileExtension", type);
        galleryIntent.putExtra("chooseMode", 0);
        galleryIntent.putExtra("mode", 1);
        galleryIntent.putExtra("maxCount", 0);
        galleryIntent.putExtra("mainLayout", 0);
        galleryIntent.putExtra("adapterLayout", 0);
        galleryIntent.putExtra("sortIconDrawable", 0);
        galleryIntent.putExtra("fileIconDrawable", 0);
        galleryIntent.putExtra("dirIconDrawable", 0);
        galleryIntent.putExtra("jpgBackgroundDrawable", 0);
        galleryIntent.putExtra("checkAllBtnDrawable", 0);
        galleryIntent.putExtra("reverseAllBtnDrawable", 0);
        galleryIntent.putExtra("trianglePositionDrawable", 0);
        galleryIntent.putExtra("triangleNagativeDrawable", 0);
        return galleryIntent;
    }

    /**
     * Static counterpart of the onCreate checks for callers that hold only a Context. It resets
     * the kernel string, runs only the old-settings conversion, clears old core files on a new
     * version's first run, and tests free space. It returns false only when a copy is needed and
     * less than 60 MB remain, after showing a dialog whose buttons leave the caller running. It
     * does not copy any files itself.
     */
    public static boolean PrepareOCREngine(final Context aContext) {
        //Reset ocr kernal data
        getKernalDate();

        int versionCode = 0;
        try {
            versionCode = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
            Log.i("20151116OcrLog", "******** ap versionCode = " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Shares the versionCode file with checkVersionForUpdateHandednessValue. Whichever runs
        // first on a fresh install creates it, and the other then reads that stored value.
        String VersionFilename = aContext.getApplicationInfo().dataDir + "/versionCode";
        File versionFile = new File(VersionFilename);
        boolean convertOldSttings = false;
        try {
            if (!versionFile.exists()) {
                FileOutputStream fileOut = new FileOutputStream(versionFile);
                new DataOutputStream(fileOut).writeInt(versionCode);
                fileOut.close();

                if (!convertOldSttings) {
                    convertOldSttings = true;
                }
            } else {
                FileInputStream fileIn = new FileInputStream(versionFile);
                int storedVersionCode = new DataInputStream(fileIn).readInt();
                fileIn.close();

                if (storedVersionCode < 33) {
                    convertOldSttings = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (convertOldSttings) {
            Settings.convertOldSettings(aContext);
        }

        // When a new version runs for the first time, remove the old core files
        // so they are copied again
        boolean isNewVersionFirstRun = Utility.needReplaceFiles(aContext);
        Log.i("20151116OcrLog", "******** OCR new version detected? " + isNewVersionFirstRun);
        if (isNewVersionFirstRun) {
            Log.i("20151116OcrLog", "******** OCR new version detected, remove old CoreFiles ");
            OcrecogModel.removeCoreFiles(aContext);
        }

        boolean isCoreFilesExist = OcrecogModel.isCoreFilesExist(aContext);

        Log.i("20151116OcrLog", "******** OCR core files exists? " + isCoreFilesExist);
        boolean isCopyFilesRequired;
        if (!isCoreFilesExist || isNewVersionFirstRun) {
            isCopyFilesRequired = true;
        } else {
            isCopyFilesRequired = isNewVersionFirstRun;
        }

        if (isCopyFilesRequired) {
            // Only check space available when need core file
            int sizeLeft = (int) Utility.getDeviceSpaceAvailSize();


            Log.i("20151116OcrLog", "******** OCR AvailableSpace =  " + sizeLeft + " MB");
            if (sizeLeft < 60) {
                // We have not enough space for recognition database copy
                // Create error dialog to notify user
                AlertDialog.Builder build = new AlertDialog.Builder(aContext, R.style.ThemeAlertDialog);
                build.setMessage(aContext.getString(R.string.initializing_error));
                build.setNeutralButton(R.string.settings_help_contact_us, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Settings.sendAppInfo(aContext, aContext.getContentResolver(), false);

                    }
                });
                build.setPositiveButton(R.string.confirm, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing and close info dialog
                    }
                });
                build.setCancelable(false);
                build.show();

                return false;
            }
        }

        if (!Utility.isSDCardExist()) {
            Log.i("20151116OcrLog", "******** OCR SDCard Not Exist");
            Toast.makeText(aContext, aContext.getResources().getString(R.string.sdcard_not_exist_title),
                    Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /**
     * Handle intent date and prompt to import link date for file.(ppbm bookmark file, tar.bz2 stardict file, ld2 lingoes file)
     */
    private void processExtraData() {
        getIntent().getDataString();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // True for a VIEW action or a stored HaveUri flag. In every other launch the data is
        // dropped, so a plain launch never prompts.
        final boolean isFirstRuning = settings.getBoolean("HaveUri", false) || Intent.ACTION_VIEW.equals(getIntent().getAction());
        Uri data = getIntent().getData();

        if (isFirstRuning) {
            getIntent().removeExtra("HaveUri");
        } else {
            data = null;
        }
        final String action = getIntent().getAction();

        // The HaveUri reset is saved with commit(), which writes synchronously, so it runs on a
        // separate thread.
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("HaveUri", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                editor.commit();
            }
        }).start();

        if (data != null) {
            final String path = data.getPath();
            AlertDialog.Builder build = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
            build.setIcon(R.drawable.app_icon);
            // Matching uses a substring of the lower-cased path, so "x.PPBM" and "a.ppbm.bak" both
            // take the bookmark branch.
            if (path.toLowerCase().contains(".ppbm")) {
                build.setMessage(R.string.import_bookmark)
                        .setPositiveButton(R.string.stardict_dictionaries_import,
                                new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent import_bookmark = new Intent();
                                        import_bookmark.putExtra("path", path);
                                        import_bookmark.setClass(main.this, Bookmark.class);
                                        main.this.startActivity(import_bookmark);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.Com_cancel,
                                new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
            } else if (path.toLowerCase().contains(".tar.bz2")) {
                String msg = getString(R.string.import_stardict);
                // Only the last path segment is shown: "/sdcard/dict/foo.tar.bz2" shows
                // "foo.tar.bz2", and a path with no slash is shown whole.
                int index = path.lastIndexOf("/");
                if (index == -1) {
                    msg += "\n" + path;
                } else {
                    msg += "\n" + path.substring(index + 1);
                }
                build.setMessage(msg)
                        .setPositiveButton(R.string.stardict_dictionaries_import, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                final StarDict starDict = StarDict.getInstance(getBaseContext());
                                // dbName is the full path up to the last ".tar":
                                // "/sdcard/dict/foo.tar.bz2" gives "/sdcard/dict/foo".
                                int index = path.lastIndexOf(".tar");
                                final String dbName = path.substring(0, index);

                                // The runnable resets and shows mPw on the UI thread, then hands
                                // the import to a worker thread. It is posted on mRootView with a
                                // one-second delay.
                                Runnable showloading = new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mPw.isShowing()) {
                                            mPw.dismiss();
                                        }
                                        mPw.setTitle(getString(R.string.busy));
                                        mPw.setMessage(getString(R.string.dictionary_importing));

                                        if (!mPw.isShowing()) {
                                            if (!mPw.isShowing()) {
                                                mPw.show();
                                            }

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Gives this worker thread its own looper, which
                                                    // code running on it needs in order to create a
                                                    // Handler.
                                                    Looper.prepare();
                                                    int ret = starDict.importDicts(path, dbName);

                                                    if (ret == 0) {
                                                        log("******** import success");
                                                    } else if (ret == -1) {
                                                        log("******** db already Exist");
                                                    } else if (ret == -2) {
                                                        log("******** import fail");
                                                    } else if (ret == -3) {
                                                        log("******** import confused params");
                                                    }

                                                    // refresh
                                                    Handler handler = mStarDictHandler;
                                                    // Results reach the UI only through
                                                    // mStarDictHandler, which shows the toast. Codes
                                                    // that are not logged above still produce a message.
                                                    if (handler != null) {
                                                        Bundle data = new Bundle();
                                                        data.putInt("ResultCode", ret);
                                                        data.putString("ImportFile", path);

                                                        Message msg = handler.obtainMessage();
                                                        msg.what = StarDictManagement.IMPORT_RESULT;
                                                        msg.setData(data);
                                                        handler.sendMessage(msg);
                                                    }

                                                    // Dismissed from the worker after the result message
                                                    // has been queued, so the toast and the closing
                                                    // dialog happen together.
                                                    if (mPw.isShowing()) {
                                                        mPw.dismiss();
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                };

                                mRootView.postDelayed(showloading, 1000);
                            }// end of confirm Button on click

                        }).setNegativeButton(R.string.no, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            } else if (path.toLowerCase().contains(".ld2")) {
                String msg = getString(R.string.import_lingoes);
                int index = path.lastIndexOf("/");
                if (index == -1) {
                    msg += "\n" + path;
                } else {
                    msg += "\n" + path.substring(index + 1);
                }
                build.setMessage(msg)
                        .setPositiveButton(R.string.stardict_dictionaries_import, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                log("******** prepare for StarDict = " + path);
                                final LingoesDict lingoesDict = LingoesDict.getInstance(getBaseContext());
                                // Here the lookup lower-cases the path, so ".LD2" also matches:
                                // "/d/Foo.LD2" gives dbName "/d/Foo".
                                int index = path.toLowerCase().lastIndexOf(".ld2");
                                final String dbName = path.substring(0, index);
                                log("******** dbName = " + dbName);

                                Runnable showloading = new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mPw.isShowing()) {
                                            mPw.dismiss();
                                        }
                                        mPw.setTitle(getString(R.string.busy));
                                        mPw.setMessage(getString(R.string.dictionary_importing));

                                        if (!mPw.isShowing()) {
                                            if (!mPw.isShowing()) {
                                                mPw.show();
                                            }

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Looper.prepare();
                                                    // LingoesDict.importDicts also takes the activity.
                                                    // Its result codes are logged and forwarded the same
                                                    // way as StarDict's.
                                                    int ret = lingoesDict.importDicts(main.this, path, dbName);

                                                    if (ret == 0) {
                                                        log("******** import success");
                                                    } else if (ret == -1) {
                                                        log("******** db already Exist");
                                                    } else if (ret == -2) {
                                                        log("******** import fail");
                                                    } else if (ret == -3) {
                                                        log("******** import confused params");
                                                    }

                                                    // refresh
                                                    Handler handler = mStarDictHandler;
                                                    if (handler != null) {
                                                        Bundle data = new Bundle();
                                                        data.putInt("ResultCode", ret);
                                                        data.putString("ImportFile", path);

                                                        Message msg = handler.obtainMessage();
                                                        msg.what = StarDictManagement.IMPORT_RESULT;
                                                        msg.setData(data);
                                                        handler.sendMessage(msg);
                                                    }

                                                    if (mPw.isShowing()) {
                                                        mPw.dismiss();
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                };

                                mRootView.postDelayed(showloading, 1000);
                            }// end of confirm Button on click

                        }).setNegativeButton(R.string.no, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            }
        }
    }

    /**
     * When the running activity is reused, the new intent replaces the old one before
     * processExtraData reads getIntent(). A file opened while the app is running is then offered
     * for import.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        log("onNewIntent");

        super.onNewIntent(intent);
        log("call super, do nothing .");

        setIntent(intent);
        processExtraData();
    }

    /**
     * Initialize main layout UI
     */
    private void initViews() {
        // Main function selector
        mDictionaryRL = (RelativeLayout) findViewById(R.id.dict_RelativeLayout);
        mTranslationRL = (RelativeLayout) findViewById(R.id.trans_RelativeLayout);
        mScanInputRL = (RelativeLayout) findViewById(R.id.datainput_RelativeLayout);

        // Button, battry control
        mSwitchIB = (ImageButton) findViewById(R.id.main_bt_switch_btn);
        mBatteryIV = (ImageView) findViewById(R.id.cpen_battery);
        mSettingIV = (ImageView) findViewById(R.id.setting_imageview);
        mHistoryIV = (ImageView) findViewById(R.id.history_imageview);
        mBookmarkIV = (ImageView) findViewById(R.id.bookmark_imageview);

        // Default Hide battery icon
        mBatteryIV.setVisibility(View.INVISIBLE);

        // Default turn off bluetooth button
        updateBtSwitchBtn(false);

        // Main background image
        final ImageView imageView = (ImageView) findViewById(R.id.main_bg_imageview);

        /*
        Crop the background picture when the view is wider than the ratio below.
        The view size is only known after layout, so wait for it.
         */
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // Width to height ratio of the view
                final float ratio = (float) imageView.getWidth() / (float) imageView.getHeight();

                // Wider views are cropped to fill. A 1080x1080 view has ratio 1.0, above the
                // threshold, so it uses CENTER_CROP; a 1080x1920 view (0.5625) keeps the scale
                // type from the layout.
                if (ratio > 0.866426f) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        });

        // getRootView returns the window's top view, stored statically so import runnables can be
        // posted on it.
        mRootView = imageView.getRootView();
    }

    /**
     * Set click listeners of the main screen views.
     */
    private void initClick() {
        // Acts only when no pen is connected. If the previous attempt has finished and a device is
        // remembered, it reconnects and turns auto-connect off. If it has finished but no device
        // is remembered, it shows connection help. A tap while connected, or while a connect is
        // still running, does nothing.
        mSwitchIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PPLog.releaseLog("DevDebug20191108", "main.mSwitchIB.onClick CheckLocationStatus");
                if (!Eula.CheckLocationStatus(main.this, true)) {
                    return;
                }

                boolean isPairing = mBluetoothMain.isPairing();
                boolean isConnectFinish = mBluetoothMain.isConnectActionFinish();
                boolean isSupportBluetooth = mBluetoothMain.isBlueToothEnable();
                boolean isAutoConnect = mBluetoothMain.getIsAutoConnect();
                String deviceName = mPreferenceWPSManager.getDeviceName();

                if (!mBluetoothMain.isDeviceConnected()) {
                    if (isConnectFinish && deviceName != null && !deviceName.isEmpty()) {
                        try {
                            setDiscoverProgressDialogVisibility(true);
                            mBluetoothMain.connectPen(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        misFirstOpenApp = false;

                        if (!misFirstOpenApp) {
                            mBluetoothMain.setIsAutoConnect(false);
                        }
                    } else if (mBluetoothMain.isConnectActionFinish() && !mBluetoothMain.isDeviceConnected()) {
                        showBtHelp();
                    }

                }
            }
        });

        // mCurrentFunction works as a lock. While a choice is pending (not -1), taps on any tile
        // are ignored until goToFunctionActivity or a dialog callback resets it.
        mDictionaryRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentFunction != -1)
                    return;

                mCurrentFunction = 0;
                checkToEveryMainFunction();
            }
        });

        mTranslationRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentFunction != -1)
                    return;

                mCurrentFunction = 1;
                checkToEveryMainFunction();
            }
        });

        mScanInputRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentFunction != -1)
                    return;

                mCurrentFunction = 2;
                checkToEveryMainFunction();
            }
        });

        mSettingIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setting = new Intent();
                setting.setClass(main.this, NewSettings.class);
                main.this.startActivity(setting);
            }
        });

        mHistoryIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setClass(main.this, History.class);
                main.this.startActivity(intent);
            }
        });

        mBookmarkIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setClass(main.this, Bookmark.class);
                main.this.startActivity(intent);
            }
        });

    }

    /**
     * Check bluetooth status and determine to enter which function.
     */
    private void checkToEveryMainFunction() {
        // The switch tag is the Boolean set by updateBtSwitchBtn, so it mirrors the last known
        // connection state. With the pen off, the first attempt shows the warning. mIsFistWarnning
        // then stays false until the user chooses Enable, so after Cancel, later taps open the
        // function directly. A failed location check drops the choice.
        if (!((Boolean) mSwitchIB.getTag())) {
            if (mIsFistWarnning) {
                PPLog.releaseLog("DevDebug20191108", "main.checkToEveryMainFunction CheckLocationStatus");
                if (Eula.CheckLocationStatus(main.this, true)) {
                    mIsFistWarnning = false;
                    // Show message dialog.
                    showWarningDialog();
                } else {
                    mCurrentFunction = -1;
                }

                return;
            }
        }

        goToFunctionActivity();
    }

    /**
     * Shwow AD.
     */
    private void showAD() {
        // A FirstOpenApp value of 0 means the ad is due. RemindMeLater counts down by one per
        // launch and makes the ad due when it reaches 0; the default -1 never counts. Example: a
        // stored 2 becomes 1 (not due), then 0 (due). A stored 0 stays 0, so from then on the ad
        // is due on every launch.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main.this);
        final SharedPreferences.Editor editor = settings.edit();
        int isFirstOpenApp = settings.getInt("FirstOpenApp", 0);
        int remindLaterCount = settings.getInt("RemindMeLater", -1);
        log("isFirstOpenApp = " + isFirstOpenApp);
        log("remindLaterCount = " + remindLaterCount);
        if (remindLaterCount > 0) {
            remindLaterCount--;
        }
        if (remindLaterCount == 0) {
            isFirstOpenApp = 0;
        }
        editor.putInt("RemindMeLater", remindLaterCount);

        // Without a network connection the ad is skipped and FirstOpenApp is left unchanged, so
        // the ad is tried again on the next launch.
        if (isFirstOpenApp == 0 && Utility.checkInternetConnection(this)) {
            mIsShowAD = true;

            String html = Utility.getAdUrl(main.this);
            log("html = " + html);
            Intent intent = new Intent();
            intent.setClass(this, AdvertisementActivity.class);
            startActivity(intent);

            editor.putInt("FirstOpenApp", 1);
        } else {
            log("*************** AD activity not runned, is " + isFirstOpenApp);
        }

        // commit() writes synchronously, so it runs on a separate thread. Both counters are saved
        // together.
        new Thread(new Runnable() {
            @Override
            public void run() {
                editor.commit();
                log("commit");
            }
        }).start();
    }

    /**
     * Show Questionnaire.
     */
    private void showQuestionnaire() {
        // Launch counter: the survey page opens when the stored count is exactly 11, which is the
        // twelfth launch counting from 0. The count keeps growing afterwards, so the page opens at
        // most once, and it is not retried if the device was offline at that launch.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main.this);
        final SharedPreferences.Editor editor = settings.edit();

        // Count to show
        int totalCount = settings.getInt("Questionnaire", 0);
        if (totalCount == 11) { // show the questionnaire once the count reaches 11
            boolean isInternetConnectivity = Utility.checkInternetConnection(main.this);
            if (isInternetConnectivity) {
                try {
                    String url = getString(R.string.Com_setting_Questionnaire_url);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ++totalCount;

        editor.putInt("Questionnaire", totalCount);

        new Thread(new Runnable() {
            @Override
            public void run() {
                editor.commit();
            }
        }).start();
    }

    /**
     * Settings must be instanced before the tips flag is read. The flag is cleared before the tips
     * start, so they show at most once per reset. The four images are passed in list order as
     * TIP_IMAGE_LIST.
     */
    private void showQuickStartTip(Context context) {
        Settings.createInstance(context);
        if (!Settings.getTipsVisibility()) {
            return;
        } else {
            Settings.setTipsVisibility(false);
        }

        ArrayList<Integer> resList = new ArrayList<Integer>();
        int deviceId = R.drawable.wpsbt_tips1;
        resList.add(deviceId);

        deviceId = R.drawable.wpsbt_tips2;
        resList.add(deviceId);

        deviceId = R.drawable.wpsbt_tips3;
        resList.add(deviceId);

        deviceId = R.drawable.wpsbt_tips4;
        resList.add(deviceId);

        Intent tipActivityIntent = new Intent(context, TipActivityV110.class);
        tipActivityIntent.putIntegerArrayListExtra("TIP_IMAGE_LIST", resList);
        context.startActivity(tipActivityIntent);
    }

    /**
     * Opens ActivateActivity with a FromAP marker unless Settings reports the activation screen as
     * hidden.
     */
    private void showIMEActivate(Context context) {
        if (!Settings.getIMEActivateVisibility()) {
            return;
        }

        Intent activateIntent = new Intent(context, ActivateActivity.class);
        activateIntent.putExtra("FromAP", "FromAP");
        context.startActivity(activateIntent);
    }

    /**
     * initBilling runs on every start, so the enabled Collins languages are refreshed whenever the
     * screen becomes visible.
     */
    @Override
    public void onStart() {
        log("onStart");
        super.onStart();

        initBilling();
    }

    /**
     * Update enabled Collins dictionary languages.
     */
    private void initBilling() {
        CollinsEngine.updateEnableLangs(this);
    }

    /**
     * Copies in 1 KB chunks until read returns -1 and logs the byte total. It neither flushes nor
     * closes either stream; the caller owns both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        int total = 0;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }

        Log.d("WorldpenscanX_main", "total copied size = " + total);
    }

    /**
     * Request code 1010 with RESULT_OK carries the selected paths under
     * FileExplorerMainActivity.PATH. Each path is queued as a StarDict import, and a null array
     * does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // If Explore got the selected file(s), then import them
        if (requestCode == 1010 && resultCode == RESULT_OK) {
            String[] importFiles = data.getStringArrayExtra(FileExplorerMainActivity.PATH);

            if (importFiles == null) {
                return;
            }

            for (int i = 0; i < importFiles.length; i++) {
                final String path = importFiles[i];

                String msg = getString(R.string.import_stardict);
                int index = path.lastIndexOf("/");
                if (index == -1) {
                    msg += "\n" + path;
                } else {
                    msg += "\n" + path.substring(index + 1);
                }

                log("******** prepare for StarDict = " + path);
                final StarDict starDict = StarDict.getInstance(this);
                // Each path must contain ".tar": "dict/foo.tar.bz2" gives dbName "dict/foo".
                String dbName = path.substring(0, path.lastIndexOf(".tar"));

                log("******** dbName = " + dbName);

                // Copied into a final local so the runnable can capture it.
                final String confirmDbName = dbName;
                Runnable showloading = new Runnable() {

                    @Override
                    public void run() {
                        if (mPw.isShowing()) {
                            mPw.dismiss();
                        }
                        mPw.setTitle("Busy");
                        mPw.setMessage("StartDict Dictionary importing ...");

                        if (!mPw.isShowing()) {
                            if (!mPw.isShowing()) {
                                mPw.show();
                            }

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    int ret = starDict.importDicts(path, confirmDbName);

                                    if (ret == 0) {
                                        log("******** import success");
                                    } else if (ret == -1) {
                                        log("******** db already Exist");
                                    } else if (ret == -2) {
                                        log("******** import fail");
                                    } else if (ret == -3) {
                                        log("******** import confused params");
                                    }

                                    // refresh
                                    Handler handler = mStarDictHandler;
                                    if (handler != null) {
                                        Bundle data = new Bundle();
                                        data.putInt("ResultCode", ret);
                                        data.putString("ImportFile", path);

                                        Message msg = handler.obtainMessage();
                                        msg.what = StarDictManagement.IMPORT_RESULT;
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                    }

                                    if (mPw.isShowing()) {
                                        mPw.dismiss();
                                    }
                                }
                            }).start();
                        }
                    }
                };

                // Posted without delay. With several files, each runnable dismisses and re-shows
                // mPw and starts its own worker, so the imports run at the same time and the first
                // one to finish closes the dialog.
                mRootView.post(showloading);
            }
        }
    }

    /**
     * Show bluetooth pen not found dialog.
     */
    private void BtNotFoundDialog() {

        AlertDialog.Builder build = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        build.setMessage(R.string.bluetooth_none_found);
        build.setIcon(R.drawable.app_icon);
        build.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        build.setPositiveButton(R.string.confirm, null);
        // Any dialog still showing from an earlier call is dismissed first, so only one not-found
        // dialog is visible.
        if (mDNotFoundAD != null && mDNotFoundAD.isShowing()) {
            mDNotFoundAD.dismiss();
        }
        mDNotFoundAD = build.create();
        mDNotFoundAD.show();
    }

    /**
     * Timeout choices. Reconnect tells BluetoothMain the attempt timed out and calls connectPen(1)
     * with the connect spinner. Pair forgets the pen and calls connectPen(0) if that succeeds,
     * otherwise shows a toast. Cancel closes discovery and disconnects.
     */
    private void scanBluetoothNotFound() {
        AlertDialog.Builder bleNotFoundDlg = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        bleNotFoundDlg.setMessage(R.string.cpen_timeout_message);
        bleNotFoundDlg.setCancelable(false);
        bleNotFoundDlg.setPositiveButton(R.string.cpen_reconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

        bleNotFoundDlg.setNegativeButton(R.string.cpen_do_pair, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                boolean isUnpair = mBluetoothMain.forgetBluetoothScanPen(main.this);
                if (isUnpair) {
                    mBluetoothMain.connectPen(0);
                } else {
                    Toast.makeText(main.this, R.string.cpen_open_error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        bleNotFoundDlg.setNeutralButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                setDiscoverProgressDialogVisibility(false);
                mBluetoothMain.disconnectScanPen();
                dialog.dismiss();
            }
        });

        mTimeoutDialog = bleNotFoundDlg.create();
        mTimeoutDialog.show();
    }

    /**
     * Connection timeout task, does nothing.
     */
    Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Command 0x0E is a scan pen write error, command 0x0F is scan pen data.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = null;
            int readErrorCode = 0;
            // A missing code extra reads as -1 and matches neither branch.
            int cmdCode = intent.getIntExtra("code", -1);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main.this);
            SharedPreferences.Editor editor = settings.edit();

            // Incoming data shows the pen link works. A pending function choice goes ahead, any
            // timeout dialog closes, pending timeouts are removed and the switch shows on.
            if (cmdCode == 0x0F) // command is bluetooth data
            {
                mConnectCommandIssued = false;

                if (mCurrentFunction != -1) {

                    if ((mWarningAD != null) && mWarningAD.isShowing()) {

                        mWarningAD.dismiss();
                        mWarningAD = null;
                    }
                    goToFunctionActivity();
                }

                if (mTimeoutAD != null && mTimeoutAD.isShowing()) {
                    mTimeoutAD.dismiss();
                }

                if (mHandler != null) {
                    mHandler.removeCallbacks(timeOutRunnable);
                }

                updateBtSwitchBtn(true);

            } else if (cmdCode == 0x0E) {
                if (Global.mBtService != null) {
                    intent.putExtra("code", 0x0E);
                }

                updateBtSwitchBtn(false);
                mBatteryIV.setVisibility(View.INVISIBLE);

                bundle = intent.getBundleExtra("data");

                if (bundle != null) {
                    readErrorCode = bundle.getInt("StatusCode", 0);

                    if (mTimeoutAD != null && mTimeoutAD.isShowing()) {
                        mTimeoutAD.dismiss();
                    }

                    if (mHandler != null) {
                        mHandler.removeCallbacks(timeOutRunnable);
                    }

                    mConnectCommandIssued = false;

                    BtPenConnectErrorDialog();
                }
            }
        }
    };

    /**
     * Show connect scan pen fail AD.
     */
    private void BtPenConnectErrorDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        build.setMessage(R.string.cpen_open_error_msg);
        build.setPositiveButton(R.string.confirm, null);
        build.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // Replaces any error dialog still showing, so repeated failures leave one dialog.
        if (mPenConnectErrorAD != null && mPenConnectErrorAD.isShowing()) {
            mPenConnectErrorAD.dismiss();
        }
        mPenConnectErrorAD = build.create();
        mPenConnectErrorAD.show();
    }

    /**
     * Show connection help message
     */
    private void initAskConnectAD() {
        // Builds the help dialog without showing it. Next starts discovery with the spinner and
        // connects; Cancel stops scanning and disconnects. The dialog is non-cancelable, so one of
        // the two buttons must be used. The handlers read mBluetoothMain only when clicked, so
        // building it before onResume works.
        AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        ad.setMessage(R.string.cpen_help_messager);
        ad.setCancelable(false);

        ad.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDiscoverProgressDialogVisibility(true);
                mBluetoothMain.connectPen(0);
                dialog.dismiss();
            }
        });

        ad.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBluetoothMain.stopScanPen();
                mBluetoothMain.disconnectScanPen();
                dialog.dismiss();
            }
        });

        mAskConnetAD = ad.create();
    }

    /**
     * Show BT connect Message
     */
    public void showBtHelp() {
        // Dismisses any showing copy before showing it again. In the foreground it shows over this
        // activity unless the activity is finishing. In the background it needs mImeView's window
        // token; without it, it returns without showing.
        if (mAskConnetAD == null) {
            initAskConnectAD();
        }
        if (mAskConnetAD != null && mAskConnetAD.isShowing()) {
            mAskConnetAD.dismiss();
        }

        if (Global.mIsAppRunning) {
            if (!isFinishing()) {
                mAskConnetAD.show();
            } else {
                mAskConnetAD.dismiss();
            }
        } else {
            // App is in background, show the dialog over the IME view.
            if (mImeView == null) {
                log("Ime View is null, do not display AlertDialog.");
                return;
            } else {
                log("IME discovery");
            }

            Window window = mAskConnetAD.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            // The token ties the dialog's window to the IME view's window, and the attached-dialog
            // type lets it be shown while this activity is not in front.
            lp.token = mImeView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mAskConnetAD.setCanceledOnTouchOutside(false);
            mAskConnetAD.show();
        }
    }

    /**
     * With true, builds a new spinner on each call and shows it. Its cancel paths stop scanning,
     * disconnect and clear the field. In the background with no IME view, the field is cleared and
     * nothing shows. With false, scanning stops only if the dialog was showing, and the field is
     * always cleared.
     */
    private void setDiscoverProgressDialogVisibility(boolean visibility) {
        if (visibility) {
            mDiscoverProgressDialog = new ProgressDialog(main.this, R.style.ThemeAlertDialog);
            mDiscoverProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDiscoverProgressDialog.setMessage(getString(R.string.bluetooth_scanning));
            mDiscoverProgressDialog.setCancelable(false);
            mDiscoverProgressDialog.setCanceledOnTouchOutside(false);
            mDiscoverProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mBluetoothMain.stopScanPen();
                    mBluetoothMain.disconnectScanPen();
                    mDiscoverProgressDialog = null;
                    dialog.dismiss();
                }
            });
            mDiscoverProgressDialog.setButton(getResources().getString(R.string.Com_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBluetoothMain.stopScanPen();
                    mBluetoothMain.disconnectScanPen();
                    mDiscoverProgressDialog = null;
                    dialog.dismiss();
                }
            });
            if (!Global.mIsAppRunning) {
                if (mImeView == null) {
                    mDiscoverProgressDialog = null;
                    return;
                }

                Window window = mDiscoverProgressDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();

                lp.token = mImeView.getWindowToken();
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

                window.setAttributes(lp);
            }
        }

        if (visibility && mDiscoverProgressDialog != null) {
            if (!mDiscoverProgressDialog.isShowing()) {
                mDiscoverProgressDialog.show();
            }
        } else {
            if (mDiscoverProgressDialog != null) {
                if (mDiscoverProgressDialog.isShowing()) {
                    mBluetoothMain.stopScanPen();
                    mDiscoverProgressDialog.dismiss();
                }
                mDiscoverProgressDialog = null;
            }
        }
    }

    /**
     * This dialog box is displayed for connecting scan pen
     * and will turn off this dialog when connect success or fail
     * It depends on value to show or unshow connect progress dialog, if you value is true will show progress dialog
     * otherwize will unshow dialog
     *
     * @param value if you value is true will show progress dialog
     */
    public void setConnectProgressDialogVisibility(boolean value) {
        // Mirrors the discover dialog, but hiding it does not stop scanning, and its cancel button
        // only disconnects. In the background without an IME view, nothing is shown and the field
        // stays null.
        if (value) {
            mConnectProgressDialog = new ProgressDialog(main.this, R.style.ThemeAlertDialog);

            mConnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectProgressDialog.setTitle(R.string.bluetooth_connect_title);
            mConnectProgressDialog.setMessage(getString(R.string.bluetooth_connect));
            mConnectProgressDialog.setCancelable(false);
            mConnectProgressDialog.setCanceledOnTouchOutside(false);
            mConnectProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBluetoothMain.disconnectScanPen();
                            mConnectProgressDialog = null;
                            dialog.dismiss();
                        }
                    });

            if (!Global.mIsAppRunning) {
                if (mImeView == null) {
                    mConnectProgressDialog = null;
                    return;
                }

                Window window = mConnectProgressDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();

                lp.token = mImeView.getWindowToken();
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                window.setAttributes(lp);
            }
        }

        if (value && mConnectProgressDialog != null) {
            if (!mConnectProgressDialog.isShowing()) {
                mConnectProgressDialog.show();
            }
        } else {
            if (mConnectProgressDialog != null) {
                if (mConnectProgressDialog.isShowing()) {
                    mConnectProgressDialog.dismiss();
                }
                mConnectProgressDialog = null;
            }
        }
    }

    /**
     * Show bt switch un open message when you pitch into, dictionary, translation, setting, return activity.
     */
    private void showWarningDialog() {
        // Shown when a function is picked while the switch is off. Enable resets the warning flag,
        // drops the choice and starts discovery. Cancel goes to the chosen function anyway and
        // leaves mIsFistWarnning false. Back-cancel drops the choice. Every path clears
        // mWarningAD.
        AlertDialog.Builder bleNotFoundDlg = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        bleNotFoundDlg.setMessage(R.string.bt_warning_msg);
        bleNotFoundDlg.setPositiveButton(R.string.setting_enabled, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                mIsFistWarnning = true;
                setDiscoverProgressDialogVisibility(true);
                mBluetoothMain.connectPen(0);

                mCurrentFunction = -1;
                mWarningAD = null;
            }
        });
        bleNotFoundDlg.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                goToFunctionActivity();

                mWarningAD = null;
            }
        });
        bleNotFoundDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCurrentFunction = -1;
                mWarningAD = null;
            }
        });

        mWarningAD = bleNotFoundDlg.create();
        mWarningAD.show();
    }

    /**
     * Show re-download Dialog.
     *
     * @param aDictName : Pass dictionary product name.
     */
    private void showReDownloadDialog(String aDictName) {
        // Names ending in CE map to the first product array and all others to the second; an empty
        // name shows nothing. Download passes the product's two languages and mStarDictHandler to
        // YiXingEngine, whose success message moves on to the next product. Cancel or back sets
        // engine mode 0 when the restore preference is on.
        Log.d("20180909devLog", "showReDownloadDialog() aDictName: " + aDictName);

        if (!aDictName.isEmpty()) {
            mProductinfo = null;
            if (aDictName.endsWith("CE")) {
                mProductinfo = getProductInfo(getResources().getStringArray(R.array.billing_nornenor_product_1));
            } else {
                mProductinfo = getProductInfo(getResources().getStringArray(R.array.billing_nornenor_product_2));
            }

            AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);

            if (mProductinfo != null) {
                ad.setMessage(String.format(getString(R.string.Com_redownload_nornenor_dict), mProductinfo.name));
            } else {
                // will never occur case
                ad.setMessage(String.format(getString(R.string.Com_redownload_nornenor_dict), ""));
            }
            ad.setPositiveButton(R.string.download_db, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    YiXingEngine.download(main.this, mProductinfo.lang1, mProductinfo.lang2, mStarDictHandler);
                    dialog.dismiss();

                    mRedownloadNornenorAD = null;
                }
            });

            ad.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mPreferenceWPSManager.getRestoreNornenorEngine()) {
                        PreferenceInfoManager instance = PreferenceInfoManager.getInstance(main.this);
                        instance.setEngineMode(0);
                    }

                    dialog.dismiss();

                    mRedownloadNornenorAD = null;
                }
            });
            ad.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mPreferenceWPSManager.getRestoreNornenorEngine()) {
                        PreferenceInfoManager instance = PreferenceInfoManager.getInstance(main.this);
                        instance.setEngineMode(0);
                    }

                    dialog.dismiss();

                    mRedownloadNornenorAD = null;
                }
            });

            mRedownloadNornenorAD = ad.create();
            if (!mRedownloadNornenorAD.isShowing()) {
                mRedownloadNornenorAD.show();
            }
        }
    }

    /**
     * Show must be connect pen message.
     */
    private void showPromptDialog() {
        // Says a paired pen is required. Connect drops the choice and shows connection help if no
        // connect is running, the pen is not connected and the help dialog is not already up.
        // Back-cancel only drops the choice.
        AlertDialog.Builder bleNotFoundDlg = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
        bleNotFoundDlg.setMessage(R.string.bt_pen_must_be_paired);
        bleNotFoundDlg.setPositiveButton(R.string.Com_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mCurrentFunction = -1;
                mPromptDialog = null;

                if (mBluetoothMain.isConnectActionFinish() && !mBluetoothMain.isDeviceConnected() && (mAskConnetAD == null || !mAskConnetAD.isShowing())) {
                    showBtHelp();
                }
            }
        });

        bleNotFoundDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCurrentFunction = -1;
                dialog.dismiss();
                mPromptDialog = null;
            }
        });

        mWarningAD = bleNotFoundDlg.create();
        if (!mWarningAD.isShowing()) {
            mWarningAD.show();
        }
    }

    /**
     * Maps a product string array by position: 0 name, 1 summary, 2 productID, then 4 to 12 for
     * productTitle through lang2; index 3 is not read. The array needs at least 13 entries. The
     * category is the second entry of billing_product_category.
     */
    private ProductInfo getProductInfo(String[] aProduct) {
        ProductInfo info = new ProductInfo();
        info.catrgory = (getResources().getStringArray(R.array.billing_product_category))[1];
        info.name = aProduct[0];
        info.summary = aProduct[1];
        info.productID = aProduct[2];
        info.title = getString(R.string.billing_dictionary_explain);

        info.productTitle = aProduct[4];
        info.wordCount = aProduct[5];
        info.version = aProduct[6];
        info.size = aProduct[7];
        info.price = aProduct[8];
        info.depiction = aProduct[9];
        info.sample = aProduct[10];
        info.lang1 = aProduct[11];
        info.lang2 = aProduct[12];

        return info;
    }

    /**
     * Dictionary opens with or without a pen. Translation and scan input need a recorded pen;
     * otherwise the pen-required prompt shows. Any non-zero stored value counts as a pen, so 2
     * behaves like 1. mCurrentFunction is reset to -1 in every case, which unlocks the tiles.
     */
    private void goToFunctionActivity() {
        int penExist = 0;

        if (mPreferenceWPSManager.getPenExist() == 0) {
            penExist = 0;
        } else {
            penExist = 1;
        }

        Intent function = new Intent();

        switch (mCurrentFunction) {
            case 0: {
                // Dictionary Mode
                function.setClass(main.this, Dictionary.class);
                startActivity(function);
                break;
            }
            case 1: {
                // Translation Mode
                if (penExist == 0) {
                    showPromptDialog();
                } else {
                    function.setClass(main.this, NewTranslation.class);
                    startActivity(function);
                }
                break;
            }
            case 2: {
                // Scan Input Mode
                if (penExist == 0) {
                    showPromptDialog();
                } else {
                    function.setClass(main.this, NewScanInput.class);
                    startActivity(function);
                }
                break;
            }
            default:
                break;
        }

        mCurrentFunction = -1;
    }

    /**
     * Show battery low battery message dialog.
     *
     * @param status : Battery Show ID
     * @param msg    : Message show
     */
    private void BtPenBatteryLowDlg(boolean status, String msg) {
        AlertDialog.Builder bleNotFoundDlg = new AlertDialog.Builder(this);
        bleNotFoundDlg.setIcon(R.drawable.app_icon);
        bleNotFoundDlg.setMessage(msg);
        bleNotFoundDlg.setPositiveButton(this.getResources().getString(R.string.confirm), null);
        // Replaces any battery warning still showing, so repeated reports leave a single dialog.
        if (mPenLowBatteryAD != null && mPenLowBatteryAD.isShowing()) {
            mPenLowBatteryAD.dismiss();
        }
        mPenLowBatteryAD = bleNotFoundDlg.create();
        mPenLowBatteryAD.show();
    }

    /**
     * update battery infomtion.
     *
     * @param aBattery the battery value
     */
    private void UpdateBatteryInfo(int aBattery) {
        // Picks the icon by band: 1–25, 26–50, 51–75, otherwise full; 0 or below falls into the 50
        // band. Warning text is chosen only within 1–25. On the first report after the icon was
        // hidden, any level warns for its band, so 18 gives the 25 text. While the icon is already
        // visible, only exactly 5, 10 or 25 warn.
        int beforeBt;
        String batteryMsg = null;

        beforeBt = mBatteryIV.getVisibility() == View.VISIBLE ? 1 : 0;
        mBatteryIV.setVisibility(View.VISIBLE);

        if (0 < aBattery && aBattery <= 25) {
            if (beforeBt == 0) {
                if (aBattery <= 5) {
                    batteryMsg = getString(R.string.cpen_battery_5);
                } else if (aBattery <= 10) {
                    batteryMsg = getString(R.string.cpen_battery_10);
                } else if (aBattery <= 25) {
                    batteryMsg = getString(R.string.cpen_battery_25);
                }
            } else {
                if (aBattery == 5) {
                    batteryMsg = getString(R.string.cpen_battery_5);
                } else if (aBattery == 10) {
                    batteryMsg = getString(R.string.cpen_battery_10);
                } else if (aBattery == 25) {
                    batteryMsg = getString(R.string.cpen_battery_25);
                }
            }
            mBatteryIV.setImageResource(R.drawable.cpen_battery_25);
        } else if (aBattery <= 50) {
            mBatteryIV.setImageResource(R.drawable.cpen_battery_50);
        } else if (aBattery <= 75) {
            mBatteryIV.setImageResource(R.drawable.cpen_battery_75);
        } else {
            mBatteryIV.setImageResource(R.drawable.cpen_battery_100);
        }

        // In the background (after onPause) the warning goes to a notification; otherwise it shows
        // as a dialog.
        if (batteryMsg != null) {
            if (mIsPause) {
                showNotification(batteryMsg);
            } else {
                BtPenBatteryLowDlg(true, batteryMsg);
            }
        }
    }

    // Show Notification
    @SuppressWarnings("deprecation")
    public void showNotification(String aMessage) {
        // Builds an ongoing notification whose content intent is empty. The deprecated
        // getNotification() result is the one posted, with FLAG_AUTO_CANCEL added. The fixed id
        // makes each call replace the last.
        Notification.Builder builder = null;

        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder = new Notification.Builder(this);
        builder.setAutoCancel(false);
        builder.setTicker(getString(R.string.app_name) + ": " + aMessage);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(aMessage);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());

        builder.build();

        Notification notification = null;
        notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(mNotificationId, notification);
    }

    /**
     * turn bluetooth switch on and off
     * when CPEN has already connected will be to turn on BT switch or turn off.
     * It depends on boolean value to turn on or turn off BT switch, if you value is true that is will be turn on.
     *
     * @param value if you value is true is mean BT switch thought turn on.
     */
    private void updateBtSwitchBtn(boolean value) {
        // The Boolean tag is the state record that onResume and checkToEveryMainFunction read
        // back, so it must be set before either runs. initViews sets it to false at start-up.
        mSwitchIB.setTag(value);

        if (value) {
            mSwitchIB.setImageResource(R.drawable.bt_switch_on_selector);
        } else {
            mSwitchIB.setImageResource(R.drawable.bt_switch_off_selector);
        }
    }

    /**
     * Status codes from BluetoothMain, named by the log tags: 0 scan finished, 1 not found, 2
     * timeout, 3 error, 4 connected, 5 disconnected, 6 connect failed, 7 connecting. Any other
     * code is ignored.
     */
    @Override
    public void scanPenStatus(int aStatus, Intent intent) {
        String deviceName = "";
        String deviceAddress = "";

        Log.d("20180731devLoga", "scanPenStatus aStatus :" + aStatus);

        switch (aStatus) {
            case 0:
                Log.d("20180906devLog", "SCAN_FINISH");

                setDiscoverProgressDialogVisibility(false);

                // The finish intent must carry a DATA bundle with DEVICE_INFO holding the name at
                // index 0 and the address at index 1.
                if (intent != null) {
                    Bundle bundle = intent.getBundleExtra("DATA");
                    String[] deviceInfo = bundle.getStringArray("DEVICE_INFO");

                    deviceName = deviceInfo[0];
                    deviceAddress = deviceInfo[1];

                    Log.d("20180905devLog", "deviceName: " + deviceName);
                }

                mCurrentFunction = -1;
                updateBtSwitchBtn(false);
                mBatteryIV.setVisibility(View.INVISIBLE);

                break;
            case 1:
                Log.d("20180906devLog", "SCAN_NOT_FOUND");

                setDiscoverProgressDialogVisibility(false);
                BtNotFoundDialog();
                break;
            case 2:
                Log.d("20180906devLog", "SCAN_TIMEOUT");

                setConnectProgressDialogVisibility(false);
                scanBluetoothNotFound();
                break;
            case 3:
                Log.d("20180906devLog", "SCAN_ERROR");

                setDiscoverProgressDialogVisibility(false);

                if (intent != null) {
                    Bundle bundle = intent.getBundleExtra("DATA");
                    // Error codes 1 to 3 map to not-supported, enable-error and not-available
                    // toasts; other codes show nothing.
                    int errorCode = bundle.getInt("BLUETOOTH_ERROR_CODE");

                    switch (errorCode) {
                        case 1:
                            Toast.makeText(this, R.string.bluetooth_not_support, Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(this, R.string.bluetooth_enable_error, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                break;
            case 4:
                Log.d("20180906devLog", "CONNECT");

                setConnectProgressDialogVisibility(false);
                updateBtSwitchBtn(true);
                // Saving the name, the address and a pen-exist value of 1 enables later
                // auto-connect and the translation and scan-input functions, and stops the
                // quick-start tips from being shown.
                mPreferenceWPSManager.setDeviceName(mBluetoothMain.getDeviceName());

                mPreferenceWPSManager.setDeviceAddress(mBluetoothMain.getDeviceAddress());
                mPreferenceWPSManager.setPenExist(1);

                mBatteryIV.setVisibility(View.VISIBLE);

                break;

            case 5:
                Log.d("20180906devLog", "DISCONNECT");

                setConnectProgressDialogVisibility(false);

                updateBtSwitchBtn(false);
                mBluetoothMain.disconnectScanPen();
                mBatteryIV.setVisibility(View.INVISIBLE);

                if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) {
                    mTimeoutDialog.dismiss();
                }

                Toast.makeText(this, R.string.Com_disconnect, Toast.LENGTH_SHORT).show();

                break;
            case 6:
                Log.d("20180906devLog", "CONNECT_FAIL");

                setConnectProgressDialogVisibility(false);
                BtPenConnectErrorDialog();

                break;
            case 7:
                Log.d("20180906devLog", "CONNECTING");

                setConnectProgressDialogVisibility(true);

                break;
        }
    }

    /**
     * Lists the pens found together with their signal values. A tap hands the chosen device to
     * BluetoothMain; cancel closes discovery and disconnects. It follows the same foreground and
     * IME-window display rule as showBtHelp.
     */
    @Override
    public void haveMultiScanPen(ArrayList<BluetoothDevice> aListBLEDevices, ArrayList<Integer> aListBLERSSI) {
        final BLEDevicesListAdapter bleDevicesListAdapter = new BLEDevicesListAdapter(this, aListBLEDevices, aListBLERSSI);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);

        b.setTitle("BLE Device Scan");

        b.setAdapter(bleDevicesListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothDevice device = bleDevicesListAdapter.getDevice(which);
                mBluetoothMain.selectBLEDevice(device);
            }
        });

        b.setCancelable(false);

        AlertDialog ad = b.create();

        ad.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDiscoverProgressDialogVisibility(false);
                mBluetoothMain.disconnectScanPen();
                dialog.dismiss();
            }
        });

        if (Global.mIsAppRunning) {
            if (!isFinishing()) {
                ad.show();
            }
        } else {
            // App is in background, show the dialog over the IME view.
            if (mImeView == null) {
                return;
            }

            Window window = ad.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.token = mImeView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            ad.setCanceledOnTouchOutside(false);
            ad.show();
        }
    }

    /**
     * Image and button events are only logged on this screen.
     */
    @Override
    public void scanPenImage(byte[] image) {
        Log.d("20180731devLoga", "scanPenImage");
    }

    @Override
    public void scanPenButton() {
        Log.d("20180731devLoga", "scanPenButton");
    }

    @Override
    public void scanPenUpdateBattery(int aValue) {
        UpdateBatteryInfo(aValue);
    }

    /**
     * The firmware string is stored only while the pen is connected.
     */
    @Override
    public void scanPenUpdateFirmware(String firmwareVersion) {
        if (mBluetoothMain != null && mBluetoothMain.isConnect()) {
            mPreferenceWPSManager.setDeviceFirmware(firmwareVersion);
        }
    }

    /**
     * Initializes directories, OCR core and settings in background.
     */
    public class InitTask extends AsyncTask<Object, Object, Object> {
        /**
         * Chosen in onCreate: true copies core files with initCoreFiles, false loads the existing
         * ones with initCore.
         */
        boolean mIsNeedCopyCoreFile = false;

        public InitTask(boolean aIsNeedCopyCoreFile) {
            mIsNeedCopyCoreFile = aIsNeedCopyCoreFile;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is up before any work
            // starts.
            mPd = new ProgressDialog(main.this, R.style.ThemeAlertDialog);
            mPd.setIcon(R.drawable.app_icon);
            mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPd.setMessage(main.this.getResources().getString(R.string.initializing));
            mPd.setCancelable(false);
            mPd.setCanceledOnTouchOutside(false);

            if (mPd != null && !mPd.isShowing()) {
                mPd.show();
            }
        }

        @Override
        protected Object doInBackground(Object... task) {
            // Creates the data directories before the OCR, config and exchange setup runs.
            Utility.initDir();

            if (mIsNeedCopyCoreFile) {
                //OCR engine init
                OcrecogModel.initCoreFiles(main.this);
            } else {
                //OCR engine init
                OcrecogModel.initCore(main.this);
            }

            Settings.initConfig(main.this);

            ExchangeFile.init(main.this);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (mPd != null && mPd.isShowing()) {
                mPd.dismiss();
                mPd = null;
            }

            log("if database ready? " + OcrecogModel.isCoreFilesExist(main.this));

            // Runs on the UI thread after background setup. The DrEye prompt appears only when
            // Settings records a pen (getCPENExist non-zero) and no DrEye dictionary is enabled;
            // download then checks the network before opening BillingMain.
            DrEyeEngine.updateEnableLangs(getApplicationContext());

            // We will show get CPEN message only for users using Scanner Pen
            if (Settings.getCPENExist() != 0) {
                // Prompt to download when the DrEye dictionary is not enabled
                if (!DrEyeEngine.isEnable(main.this)) {
                    AlertDialog.Builder bleNotFoundDlg = new AlertDialog.Builder(main.this, R.style.ThemeAlertDialog);
                    bleNotFoundDlg.setMessage(main.this.getString(R.string.no_payment_dreye_dictionary));
                    bleNotFoundDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    bleNotFoundDlg.setPositiveButton(R.string.common_download_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (!Utility.checkInternetConnection(main.this)) {
                                // If the internet is unreachable, show unreachable dialog
                                AlertDialog.Builder connectFailDlg = new AlertDialog.Builder(main.this, R.style.ThemeAlertDialog);
                                connectFailDlg.setMessage(R.string.internet_disable);
                                connectFailDlg.setPositiveButton(R.string.confirm, null);
                                connectFailDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                });
                                connectFailDlg.show();
                            } else {
                                // Or, enter Google billing page
                                Intent intiMainIntent = new Intent(main.this, BillingMain.class);
                                main.this.startActivity(intiMainIntent);
                            }
                        }
                    });
                    bleNotFoundDlg.setNegativeButton(R.string.common_later, null);
                    bleNotFoundDlg.show();
                }
            }
        }
    }

    /**
     * Adapter for the menu list.
     */
    public class MyAdapter extends BaseAdapter {
        /**
         * Reads mList, which must be set before the adapter is used. getItem returns the position
         * itself, and recycled rows reuse the ViewHolder stored as the view's tag.
         */
        private LayoutInflater mInflater = null;

        private MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.menu_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.menu_option);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mList.get(position));
            return convertView;
        }
    }

    public class DownloadCpenApkTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Horizontal progress whose maximum is set to the content length.
         */
        DownloadProgressDialog mProgressDialog;
        /**
         * Set only when the bytes copied match the content length, or when the server sent no
         * length.
         */
        boolean mDownloadOk = false;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new DownloadProgressDialog(main.this, R.style.ThemeAlertDialog);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(main.this.getString(R.string.download_db));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            OutputStream output = null;
            // Any earlier download is deleted first, so a stale or partial file does not survive
            // into this attempt.
            File file = new File(Environment.getExternalStorageDirectory() + "/WorldPenScanApk/" + CPEN_APK_NAME + ".apk");
            if (file.exists()) {
                file.delete();
            }

            try {
                // get URL content
                PackageInfo packageInfo = null;

                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The app's version code becomes the URL folder: code 125 puts the package under a
                // 125 folder. The address is then passed through Const.serviceUrl.
                String appVerMinorString = Integer.toString(packageInfo.versionCode);
                Log.d("20181029devLogaaa", "appVersion_Minor: " + appVerMinorString);

                String verHttp = "https://downloads.example/public/Download/WorldPenScan/WPS_Android/";
                String verTail = "/" + CPEN_APK_NAME + ".apk";
                String appURLString = verHttp + appVerMinorString + verTail;
                URL url = new URL(Const.serviceUrl(appURLString));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // getContentLength returns -1 when the length is unknown, and in that case
                // mDownloadOk accepts any total.
                int fileLength = connection.getContentLength();
                mProgressDialog.setMax(fileLength);

                // download the file
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = connection.getInputStream();

                    try {
                        createSDDir(Environment.getExternalStorageDirectory() + "/WorldPenScanApk");

                        file = creatSDFile(Environment.getExternalStorageDirectory() + "/WorldPenScanApk/" + CPEN_APK_NAME + ".apk");
                        output = new FileOutputStream(file);

                        byte data[] = new byte[4096];
                        int count;
                        int total = 0;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            log("a write");
                            // publishProgress hands each running total to onProgressUpdate on the
                            // UI thread.
                            publishProgress(total);
                            output.write(data, 0, count);
                        }
                        output.flush();
                        // Example: a 5,000,000-byte response copied in full gives a total of
                        // 5,000,000 and success. A cut-off stream leaves a smaller total, and
                        // onPostExecute deletes the file.
                        mDownloadOk = fileLength < 0 || total == fileLength;
                    } catch (Exception e) {
                        log("e: " + e);
                        e.printStackTrace();
                    } finally {
                        try {
                            output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached only for an HTTP 200 response. Any other status skips the copy and
                    // leaves mDownloadOk false.
                    input.close();
                    connection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * On failure the partial file is removed and nothing is installed. On API 24 and above,
         * the package is shared through FileProvider with a read grant, because file URIs passed
         * to other apps are rejected there; older versions use the file URI directly.
         */
        @Override
        protected void onPostExecute(Void unused) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            File file = new File(Environment.getExternalStorageDirectory() + "/WorldPenScanApk/" + CPEN_APK_NAME + ".apk");
            if (!mDownloadOk) {
                if (file.exists()) {
                    file.delete();
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(main.this, "com.zenvetia.provider.worldpenscan", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            startActivity(intent);
        }

        /**
         * mkdir creates only the last directory level, and its result is ignored.
         */
        public File createSDDir(String dirName) {
            File dir = new File(dirName);
            dir.mkdir();
            return dir;
        }

        /**
         * createNewFile returns false if the file exists. doInBackground has already deleted any
         * old copy before this runs.
         */
        public File creatSDFile(String fileName) throws IOException {
            File file = new File(fileName);
            file.createNewFile();
            return file;
        }
    }

    /**
     * View tag.
     */
    public static class ViewHolder {
        /**
         * The title of item.
         */
        public TextView title;
    }

    /**
     * To show message for debug.
     *
     * @param msg message
     */
    private void log(String msg) {
        // DEBUG is a constant, so every call logs unconditionally.
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Search opens bookmarks. Back always shows a confirm dialog instead of leaving. With a pen
     * connected, it offers exit (disconnect and close Bluetooth), disconnect-and-leave, or cancel;
     * otherwise it offers exit or cancel. Other keys go to super, but false is returned whatever
     * super returns.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent intent = new Intent();

            intent.setClass(main.this, Bookmark.class);
            main.this.startActivity(intent);

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBluetoothMain.isConnect()) {
                AlertDialog.Builder bdr = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);

                bdr.setMessage(R.string.bt_disable_msg);
                bdr.setOnCancelListener(new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                bdr.setPositiveButton(R.string.app_exist_msg_title, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mBluetoothMain.isConnect()) {
                            mBluetoothMain.disconnectScanPen();
                        }

                        // Bluetooth is closed only for the full exit choice; the disconnect choice
                        // leaves it open.
                        mBluetoothMain.closeBluetooth();

                        dialog.dismiss();

                        Utility.unbindDrawables(findViewById(R.id.RootView));
                        finish();
                    }
                });
                bdr.setNeutralButton(R.string.Com_disconnect, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mBluetoothMain.isConnect()) {
                            mBluetoothMain.disconnectScanPen();
                        }

                        Utility.unbindDrawables(findViewById(R.id.RootView));
                        finish();
                    }
                });
                bdr.setNegativeButton(R.string.Com_cancel, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                bdr.show();
            } else {
                // End the Activity
                AlertDialog.Builder bdr = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
                bdr.setMessage(R.string.app_exist_msg);
                bdr.setPositiveButton(R.string.app_exist_msg_title, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                bdr.setNegativeButton(R.string.Com_cancel, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                bdr.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                bdr.show();
            }

            return true;
        }

        super.onKeyDown(keyCode, event);

        return false;
    }

    private void connectCPen(boolean isPairing) {

    }

    private void bindBtService() {

    }

}
