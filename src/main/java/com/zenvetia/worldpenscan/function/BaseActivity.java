/*
 * Base for the pen-scan screens: it connects the Bluetooth pen manager's callbacks and a local
 * broadcast receiver to the abstract handleBitmap and handleCPenBtn hooks and to the Bluetooth
 * icon in the title bar. onCreate gets the search-engine and Bluetooth managers. onStart gets the
 * TTS manager and syncs the icon, onResume registers the receiver and may show a reconnect prompt
 * or take a wake lock, and onPause undoes both. It also builds the drop-down app menu and has
 * helpers that crop OCR word rectangles. Subclasses must assign mBluetoothView before onStart,
 * because onStart, handleConnect and handleDisconnect dereference it.
 */
package com.zenvetia.worldpenscan.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.ScanCallBack;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.ImageManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.manager.SentenceManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.menu.Bookmark;
import com.zenvetia.worldpenscan.menu.HelpActivity;
import com.zenvetia.worldpenscan.menu.History;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.menu.VoiceRecord;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Global;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseActivity extends Activity implements ScanCallBack {

    private static final String TAG = "BaseActivity";
    private static final boolean DEBUG = false;

    /**
     * Static, so it is shared by every BaseActivity instance; each menu button points it back at
     * its own window when tapped, so the home-key and item listeners act on the window shown.
     */
    protected static PopupWindow mPopupWindow = null;

    protected int popupwindowOffset = 0;
    /**
     * Set in onCreate to one tenth of the display height; for example a 1920 px display gives 192.
     */
    protected int scanImageHeight = 0;

    /**
     * Stays false in this class; subclasses can use it to track an open dialog.
     */
    protected boolean dialogShowing = false;
    /**
     * True from onPause until the next onResume.
     */
    protected boolean mIsPause = false;
    /**
     * Set in onStart when the icon's tag still says connected but the pen no longer is; onResume
     * shows the reconnect dialog once and clears the flag.
     */
    private boolean needPrompt = false;

    /**
     * Each map holds a word's RectF under the key "rect", which the rectangle helpers below read;
     * onDestroy clears the list.
     */
    protected ArrayList<HashMap<String, Object>> mWordsAndRects = null;
    /**
     * Backing strings for MyAdapter, whose getCount and getView read it, so it must be set before
     * the adapter is used.
     */
    private ArrayList<String> mList = null;

    /** bluetooth status button in title */
    protected ImageView mBluetoothView = null;
    /** word mode button in title */
    protected ImageView frameImage = null;
    /**
     * relative layout (include scan result view area and below buttons area)
     */
    protected RelativeLayout relativeLayout = null;
    /**
     * scanimage
     */
    protected CustomImageView mScanImage = null;

    protected TtsManager ttsManager = null;

    protected SearchEngineManager mEngineManager = null;

    /**
     * Bluetooth manager
     */
    protected BluetoothMain mBtManager = null;

    /**
     * Non-null only between acquireWakeLock and releaseWakeLock.
     */
    private PowerManager.WakeLock wakeLock = null;

    private MyAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // frameImage is passed as the field stands when super.onCreate runs.
        mEngineManager = SearchEngineManager.getInstance(this, frameImage);

        Display display = getWindowManager().getDefaultDisplay();
        // getHeight is the older Display API; its value in pixels drives scanImageHeight.
        int screenHeight = display.getHeight();
        scanImageHeight = screenHeight / 10;

         // Gets the shared BluetoothMain with this window, the temp directory, the app tag and the
         // Const flag for pen scanning.
         mBtManager = BluetoothMain.getInstance(this, getWindow(), Const.TMP_DIR, "WorldPenScan", Const.mIsNeedScanCpen);
         // Registers this activity so the scanPen callbacks below receive images, button presses
         // and status changes.
         mBtManager.setScanCallBackListener(this);
    }

    /**
     * 叫出選單。
     *
     * @param cx
     *            上下文。
     * @param aView
     *            選單按鈕。
     */
    protected void OpenCustomMenu(final Context cx, View aView) {
        /* Home Key 監聽器。 */
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Dismisses the shared popup when a close-system-dialogs broadcast carries the reason
        // "homekey". The button listener points mPopupWindow at this popup just before showing it,
        // so the right window closes.
        BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
            final String SYSTEM_DIALOG_REASON_KEY = "reason";
            final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            mPopupWindow.dismiss();
                        }
                    }
                }
            }
        };
        // Sizes the menu from the visible window frame: at least the full width and 30% of the
        // height, so a 1080x1800 frame gives a minimum of 1080x540.
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        View layout = this.getLayoutInflater().inflate(R.layout.custom_menu_layout, null);
        layout.setMinimumWidth(displayRectangle.width());
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.3F));

        // Focusable, so the popup takes key events and closes on outside touches. The local
        // reference keeps this activity's popup so a later tap can re-point the static field at
        // it.
        final PopupWindow popupWindow = mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));

        Button menu_bookmark = (Button) layout.findViewById(R.id.menu_bookmark_button);
        Button menu_history = (Button) layout.findViewById(R.id.menu_history_button);
        Button menu_voicerecord = (Button) layout.findViewById(R.id.menu_voicerecord_button);
        Button menu_settings = (Button) layout.findViewById(R.id.menu_settings_button);
        Button menu_help = (Button) layout.findViewById(R.id.menu_help_button);
        Button menu_about = (Button) layout.findViewById(R.id.menu_about_button);

        LinearLayout menu_layout_bookmark = (LinearLayout) layout.findViewById(R.id.menu_level_1_item_1);
        LinearLayout menu_layout_history = (LinearLayout) layout.findViewById(R.id.menu_level_1_item_2);
        LinearLayout menu_layout_voicerecord = (LinearLayout) layout.findViewById(R.id.menu_level_1_item_3);
        LinearLayout menu_layout_settings = (LinearLayout) layout.findViewById(R.id.menu_level_2_item_1);
        LinearLayout menu_layout_help = (LinearLayout) layout.findViewById(R.id.menu_level_2_item_2);
        LinearLayout menu_layout_about = (LinearLayout) layout.findViewById(R.id.menu_level_2_item_3);

        // Each show registers the home receiver, so each dismiss unregisters it. The catch absorbs
        // the IllegalArgumentException that unregisterReceiver throws when the receiver is not
        // registered.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                try {
                    unregisterReceiver(homePressReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // One listener serves every item and finds the tapped one by comparing identity against
        // the button and its row layout; only the row layouts are registered below.
        View.OnClickListener menu_item_click_listener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Dismissing first also unregisters the home receiver before the next activity or
                // dialog appears.
                mPopupWindow.dismiss();
                if (v == menu_bookmark || v == menu_layout_bookmark) {
                    intent.setClass(cx, Bookmark.class);
                    startActivity(intent);
                } else if (v == menu_history || v == menu_layout_history) {
                    intent.setClass(cx, History.class);
                    startActivity(intent);
                } else if (v == menu_voicerecord || v == menu_layout_voicerecord) {
                    // With no SD card an alert is shown, and the VoiceRecord activity is still
                    // started just after it.
                    if (!Utility.isSDCardExist()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(cx);
                        builder.setIcon(R.drawable.app_icon);
                        builder.setTitle(R.string.sdcard_not_exist_title);
                        builder.setMessage(R.string.sdcard_not_exist);
                        builder.setPositiveButton(R.string.confirm, null);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                    intent.setClass(cx, VoiceRecord.class);
                    startActivity(intent);
                } else if (v == menu_settings || v == menu_layout_settings) {
                    intent.setClass(cx, Settings.class);
                    startActivity(intent);
                } else if (v == menu_help || v == menu_layout_help) {
                    intent.setClass(cx, HelpActivity.class);
                    startActivity(intent);
                } else if (v == menu_about || v == menu_layout_about) {
                    // The about line is versionName, build date and versionCode joined by dots,
                    // such as "2.1.<build date>.35", followed by optional firmware and kernel
                    // lines.
                    String appVersion_Major;

                    TextView about = new TextView(cx);
                    PackageInfo pInfo = null;
                    String versionName = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        getPackageManager().getApplicationInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    appVersion_Major = Integer.toString(pInfo.versionCode);
                    versionName = pInfo.versionName;
                    
                    String tmp = pInfo.versionName + "." + Utility.getBuildDate() + "." + appVersion_Major;

                    String year = Utility.getBuildYear(cx);
                    
                    // The firmware line is added only while a pen is connected and the stored
                    // "CpenFirmWare" preference is non-empty.
                    if (mBtManager.isDeviceConnected()) {
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(cx);
                        String cpenFirmWare = mPrefs.getString("CpenFirmWare", null);
                        if (cpenFirmWare != null && cpenFirmWare.length() != 0) {
                            tmp += "\n" + BaseActivity.this.getString(R.string.about_cpen_firmware) + " : " + cpenFirmWare;
                        }
                    }
                    tmp += "\nKernel:" + Const.OCR_Kernel;
                    // about_message gets the version text as its first argument and the build year
                    // as its second.
                    about.setText(String.format(getString(R.string.about_message), tmp, year));
                    about.setGravity(Gravity.CENTER);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(cx);
                    dialog.setIcon(R.drawable.app_icon);
                    dialog.setTitle(getString(R.string.about_title));
                    dialog.setIcon(R.drawable.app_icon);
                    dialog.setView(about);
                    // The positive button sends app info through Settings and the negative one
                    // just closes; setCancelable(false) means the back key cannot dismiss the
                    // dialog.
                    dialog.setPositiveButton(R.string.settings_help_contact_us, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Settings.sendAppInfo(cx, BaseActivity.this.getContentResolver(), false);
                        }
                    });
                    dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        };
        menu_layout_bookmark.setOnClickListener(menu_item_click_listener);
        menu_layout_history.setOnClickListener(menu_item_click_listener);
        menu_layout_voicerecord.setOnClickListener(menu_item_click_listener);
        menu_layout_settings.setOnClickListener(menu_item_click_listener);
        menu_layout_help.setOnClickListener(menu_item_click_listener);
        menu_layout_about.setOnClickListener(menu_item_click_listener);
        // The menu button passed in must be an ImageView; it gets the click listener that opens
        // the popup.
        final ImageView imageButton = (ImageView) aView;
        assert (imageButton != null);
        // Each tap registers the home receiver again and re-points the static popup at this
        // activity's window, then drops it below the button.
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    registerReceiver(homePressReceiver, homeFilter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPopupWindow = popupWindow;
                mPopupWindow.showAsDropDown(imageButton);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The TTS manager is fetched lazily and kept until onDestroy closes it.
        if (ttsManager == null) {
            ttsManager = TtsManager.getInstance(this);
        }

        // The icon's tag records the last known connection state as a Boolean for the next
        // onStart.
        if (mBtManager.isDeviceConnected()) {
            mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_on));
            mBluetoothView.setTag(true);
        } else {
            // If the tag says true (connected when last seen) but the pen is now disconnected,
            // needPrompt becomes true. A false tag sets it false, and no tag (first start) leaves
            // it unchanged.
            Object o = mBluetoothView.getTag();
            if (o != null) {
                needPrompt = (Boolean) o;
            }
            mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
            mBluetoothView.setTag(false);
        }
    }

    @Override
    public void onPause() {
        // Pausing silences speech and undoes what onResume set up: the running flag, the local
        // receiver and the wake lock.
        if (ttsManager != null) {
            ttsManager.stopSpeak();
        }
        mIsPause = true;
        Global.IsAppRunning = false;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mReceiver);
        releaseWakeLock();
        super.onPause();
    }

    /**
     * Attaches the touch listener to the content view and wraps it in a wrap-content popup that is
     * not focusable; the caller positions and shows it.
     */
    protected PopupWindow makePopupWindow(ImageView contentView, View.OnTouchListener listener) {
        PopupWindow popupWindow;
        contentView.setOnTouchListener(listener);
        // 建立一個popupWindow
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return popupWindow;
    }

    // bluetooth status button
    View.OnTouchListener btStatusBtnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            event.getAction();
            return false;
        }
    };

    /**
     * Shown from onResume when onStart found the pen lost since the last visit.
     */
    protected void showReconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.bt_reconnect_prompt_msg_title);
        builder.setMessage(R.string.bt_reconnect_prompt_msg);
        builder.setPositiveButton(R.string.confirm, null);
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the rest of the resume work.
        Utility.doKeepActivity(this);

        mIsPause = false;
        Global.IsAppRunning = true;
        // Pairs with the unregister in onPause; broadcasts with this action reach mReceiver, which
        // dispatches on their "code" extra.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.zenvetia.WorldPenScan.ACTION");
        lbm.registerReceiver(mReceiver, intent);

        if (needPrompt) {
            needPrompt = false;
            showReconnectDialog();
        }

        // The screen wake lock is taken only if a pen is connected at resume time.
        if (mBtManager.isDeviceConnected()) {
            acquireWakeLock();
        }
    }

    /**
     * Returns the union box of all word rectangles, clamped horizontally to [0, bmpWidth] while
     * top and bottom are left as found. The list must not be empty. The seed values from the first
     * and last entries are overwritten as needed by the loop over every entry. Example: rects
     * (10,5,50,20) and (-3,8,120,30) with width 100 give (0,5,100,30).
     */
    protected RectF getOCRImageRect(ArrayList<HashMap<String, Object>> wordsAndRects, int bmpWidth) {
        RectF rect = new RectF();
        rect.left = ((RectF) wordsAndRects.get(0).get("rect")).left;
        rect.top = ((RectF) wordsAndRects.get(0).get("rect")).top;
        rect.right = ((RectF) wordsAndRects.get(wordsAndRects.size() - 1).get("rect")).right;
        rect.bottom = ((RectF) wordsAndRects.get(0).get("rect")).bottom;
        for (int i = 0; i < wordsAndRects.size(); i++) {
            if (rect.top > ((RectF) wordsAndRects.get(i).get("rect")).top)
                rect.top = ((RectF) wordsAndRects.get(i).get("rect")).top;
            if (rect.bottom < ((RectF) wordsAndRects.get(i).get("rect")).bottom)
                rect.bottom = ((RectF) wordsAndRects.get(i).get("rect")).bottom;
            if (rect.left > ((RectF) wordsAndRects.get(i).get("rect")).left)
                rect.left = ((RectF) wordsAndRects.get(i).get("rect")).left;
            if (rect.right < ((RectF) wordsAndRects.get(i).get("rect")).right)
                rect.right = ((RectF) wordsAndRects.get(i).get("rect")).right;
        }
        if (rect.left < 0)
            rect.left = 0;
        if (rect.right > bmpWidth)
            rect.right = bmpWidth;
        return rect;
    }

    /**
     * Shows each string of mList through the menu_list_item layout; getItem and getItemId both
     * return the position.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        private MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so the TextView lookup
            // happens only once per row view.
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

    /**
     * Caches the row's title TextView for reuse.
     */
    static class ViewHolder {
        public TextView title;
    }

    /**
     * Moves every word rectangle in place, so the caller's maps change, making it relative to the
     * image rectangle's top-left, then passes both to Utility.resizeRects. Example: a word at left
     * 40, top 25 in an image rect at left 10, top 5 becomes 30, 20.
     */
    protected ArrayList<HashMap<String, Object>> getNewWordsAndRects(RectF imageRectF, ArrayList<HashMap<String, Object>> wordsAndRects) {
        for (int i = 0; i < wordsAndRects.size(); i++) {
            ((RectF) wordsAndRects.get(i).get("rect")).left -= imageRectF.left;
            ((RectF) wordsAndRects.get(i).get("rect")).right -= imageRectF.left;
            ((RectF) wordsAndRects.get(i).get("rect")).top -= imageRectF.top;
            ((RectF) wordsAndRects.get(i).get("rect")).bottom -= imageRectF.top;
        }

        return Utility.resizeRects(imageRectF, wordsAndRects);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown drops the word list, closes TTS, clears ImageManager and SentenceManager,
        // unbinds the scan image's drawables and detaches the engine's receiver handler.
        if (mWordsAndRects != null) {
            mWordsAndRects.clear();
            mWordsAndRects = null;
        }

        if (ttsManager != null) {
            ttsManager.close();
            ttsManager = null;
        }

        ImageManager.clear();
        SentenceManager.clear();

        if (mScanImage != null) {
            Utility.unbindDrawables(mScanImage);
            mScanImage = null;
        }

        if (mEngineManager != null) {
            mEngineManager.setReceiverHandler(null);
        }
    }

    /**
     * Writes only when DEBUG is true.
     */
    private void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Volume keys change the media stream with the system volume UI and are consumed, and back
     * finishes the activity. In a Dictionary screen the search key fakes a down/up tap at (0,0) on
     * its search box and is consumed. Every other path passes the key to super and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            log("KEYCODE_VOLUME_DOWN");
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (this instanceof Dictionary) {
                if (this instanceof Dictionary) {
                    EditText search = (EditText) findViewById(R.id.dictionary_search);
                    if (search != null) {
                        search.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        search.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }
                return true;
            }
        }
        super.onKeyDown(keyCode, event);

        return false;
    }

    /**
     * Maps the broadcast's "code" extra to the handlers: 11 to the pen button, 14 to disconnect
     * and 15 to connect. A missing extra reads as -1, and it and any other code are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra("code", -1);
            switch (code) {
            case 11:
                handleCPenBtn();
                break;
            case 14:
                handleDisconnect();
                break;
            case 15:
                handleConnect();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Receives a scan image's raw bytes; it is called only with non-empty data.
     */
    protected abstract void handleBitmap(byte[] data);

    /** Pen scans arrive from BluetoothMain: images, the pen button and the connection state. */
    @Override
    public void scanPenImage(byte[] data) {
        // Null or zero-length scans are dropped before reaching subclasses.
        if (data != null && data.length != 0)
            handleBitmap(data);
    }

    /**
     * Same handler as broadcast code 11.
     */
    @Override
    public void scanPenButton() {
        handleCPenBtn();
    }

    @Override
    public void scanPenStatus(int status, Intent intent) {
        // Only CONNECT and DISCONNECT change the icon; other statuses and the intent are ignored.
        if (status == ScanCallBack.CONNECT) {
            handleConnect();
        } else if (status == ScanCallBack.DISCONNECT) {
            handleDisconnect();
        }
    }

    /**
     * No-op here; subclasses may override.
     */
    @Override
    public void scanPenUpdateBattery(int battery) {
    }

    /**
     * No-op here; subclasses may override.
     */
    @Override
    public void scanPenUpdateFirmware(String firmwareVersion) {
    }

    /**
     * No-op here; subclasses may override.
     */
    @Override
    public void haveMultiScanPen(ArrayList<BluetoothDevice> dev, ArrayList<Integer> rssi) {
    }

    /**
     * Called for each pen button press, whether it comes from the callback or from broadcast code
     * 11.
     */
    protected abstract void handleCPenBtn();

    /**
     * Also writes false into the tag that onStart reads to detect a lost connection.
     */
    protected void handleDisconnect() {
        mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
        mBluetoothView.setTag(false);
    }

    /**
     * The true tag lets a later onStart notice if the pen drops while the activity is away.
     */
    protected void handleConnect() {
        mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_on));
        mBluetoothView.setTag(true);
    }

    /**
     * Creates and acquires a bright-screen lock only when none is held, so repeated calls do
     * nothing.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CPenDemo");
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // Nulling the field after release lets the next acquireWakeLock create a fresh lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
