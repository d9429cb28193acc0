/*
 * Runs the pen-scan translation screen. Scans arrive through the ScanCallBack methods.
 * handleBitmap corrects, recognizes and crops each one, and addSentence appends its text to the
 * OCR field, while SentenceManager and ImageManager keep matching per-sentence records for undo,
 * redo and cursor-to-preview lookup. A TextWatcher on that field schedules translation through
 * RecognizeTransfer, and results come back on mHandler to fill the translation field and drive
 * auto-save. Every change the code makes to the OCR field is wrapped in mEditByCode so the watcher
 * translates at once instead of treating it as typing, and engine and language pairs live in
 * PreferenceWPSManager and are reloaded on each onResume.
 */
package com.zenvetia.worldpenscan.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.BaseInputConnection;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.Global;
import com.zenvetia.blemanager.ScanCallBack;
import com.zenvetia.piwikaar.PiwikObject;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.recognize.RecogLangManager;
import com.zenvetia.recognize.RecognizeLanguageSetting;
import com.zenvetia.recognize.RecognizeTransfer;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.main.main;
import com.zenvetia.worldpenscan.manager.ImageManager;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.SentenceManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.model.SentenceNode;
import com.zenvetia.worldpenscan.model.TextPopupSeekBar;
import com.zenvetia.worldpenscan.model.WordNode;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.FileListAdapter;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NewTranslation extends Activity implements ScanCallBack {

    private static final String TAG = "Translation";
    private static final boolean DEBUG = false;

    private static final String SETTINGS_CONFS_TRANSLATION_DICTIONARY = "TranslationDictionary";
    /**
     * Translation engine selector. init and SelectTranslationDictionary only ever set 0 or 6, and
     * onActivityResult takes whatever the language screen returns. The value picks which stored
     * pair of language preferences is read and written, and under 6 speech is limited to the
     * languages listed in checkBaiduSpeak.
     */
    private int mEngineMode = 0;

    /**
     * Non-null while the pen button's clear prompt is open. handleCPenBtn checks it so repeated
     * presses do not stack a second prompt, and each outcome of that prompt (clear, cancel button,
     * cancel) sets it back to null.
     */
    private AlertDialog.Builder clearDialog;

    private BluetoothMain mBluetoothMain;
    private RecognizeTransfer mRecognizeTransfer;

    private RelativeLayout relativeLayout;
    private ImageView frameImage;
    private CustomImageView mScanImage;
    private CustomEditText mOcrEditText;
    private EditText mTransText;
    private Button mLangButton;
    private ImageView mBluetoothView;

    private ImageButton mUndoRedoButton, clearButton, shareButton, saveButton, voiceButton;
    private ImageButton mTextSizeButton;
    private LinearLayout mPreviousLL;

    /**
     * Number of translation results between auto-saves. onResume sets it to 3 or -1 from the
     * auto-store preference, and doAutoStore uses it as the modulus.
     */
    private int mAutoStoreFrequency = -1;//-1代表不做自動儲存
    /**
     * Counter advanced by doAutoStore. A value of -1 disables auto-save; otherwise a save happens
     * each time the counter wraps to 0.
     */
    private int mAutoStoreCount;
    private int mRealWindowWidth, mRealWindowHeight;
    private int mRealWindowWidthDpi, mRealWindowHeightDpi;

    /**
     * Length of the OCR field after its last change, kept by afterTextChanged. handleBitmap adds a
     * new sentence's length to it to enforce the same 500-character cap that the field's
     * LengthFilter applies to typing.
     */
    private int currentWordsCount = 0;
    private int scanImageHeight = 0;
    /**
     * Message code for translation results carried in a Bundle under "transResult".
     * R.id.translate_results carries them in msg.obj instead, and mHandler treats both the same
     * way.
     */
    private static final int TRANSLATION_FINISH = 10;
    /**
     * True only while this class itself changes the OCR field. The TextWatcher then skips
     * SentenceManager.TextChanged, leaves undo enabled and translates with no delay. The flag is
     * set before and cleared after each setText or append because the watcher runs synchronously
     * inside those calls.
     */
    private boolean mEditByCode = false;
    /**
     * Set by every change to the OCR field. The back-key and previous-button prompts ask to save
     * only while it is true, and manual saves and file loads clear it.
     */
    private boolean mModified = false;
    /**
     * Flipped after each press in undoAndRedo, so the button alternates one undo with one redo.
     * enableUndoRedoBtn(true) puts it back to undo.
     */
    private boolean mIsUndo = true;// 記錄現在為undo OR redo
    /**
     * Set in onStart when the pen was connected at the previous start but is not now. onResume
     * shows the reconnect prompt once and clears it.
     */
    private boolean mIsBluetoothDisconnect = false;
    /**
     * True between onPause and onResume. handleCPenBtn ignores pen button presses while it is set.
     */
    private boolean mIsPause = false;
    /**
     * Guards the over-limit dialog in handleBitmap so further scans while it is open do not show
     * another one. Each of the dialog's buttons and its cancel listener reset it.
     */
    private boolean dialogShowing = false;

    /**
     * Default target of auto-save. onSave and the exit prompts treat this path the same as having
     * no path and ask the user for a file name.
     */
    private String mAutoStoreFilePath = Const.TEXT_DIR + "auto_store.txt";
    /**
     * File that auto-save and a plain save write to. saveCurrentData sets it to the file it
     * writes, loading a file sets it to that file, clear resets it to the auto-store file, and
     * discarding on exit sets it to null.
     */
    private String mCurrentFilePath = mAutoStoreFilePath;

    /**
     * Word rectangles from the latest scan. When a crop is made they are shifted into the cropped
     * image's coordinates by getNewWordsAndRects before SentenceManager.add receives them.
     */
    private ArrayList<HashMap<String, Object>> mWordsAndRects = null;

    /**
     * Held only while resumed with a connected pen. acquireWakeLock creates it once, and
     * releaseWakeLock drops the reference so the next resume makes a new one.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private Thread currentTask = null;

    private TtsManager ttsManager = null;

    /**
     * Text-size popup shown under the text-size button. Its seek bar position is stored as the
     * translation text size.
     */
    private PopupWindow mTextPopupWindow;
    private View mTextPopupWindowLayout;
    private TextPopupSeekBar mTextPopupSeekBar;

    private PreferenceWPSManager mPreferenceWPSManager;
    private PiwikObject mPiwikObject;
    /**
     * Seek bar position last saved as the translation text size. init restores it into the popup's
     * seek bar.
     */
    private int mTextSizeFromSeekBarSize;

    private Dialog mFileDialog;
    private RelativeLayout.LayoutParams mFileDialogMainParams;
    private LinearLayout.LayoutParams mFileDialogTitleParams, mFileDialogContentParams;
    private Dialog mShowFileListDialog;
    /**
     * File names shown by the open file-list dialog. A delete message from the adapter indexes
     * into this list, so the handler removes the same entry the row showed.
     */
    private ArrayList<String> mTxtFiles;
    private FileListAdapter mFileListAdapter;

    Runnable transRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOcrEditText != null && mOcrEditText.getText() != null) {
                log("進行整句翻譯 : " + mOcrEditText);
                String recogText = mOcrEditText.getText().toString().trim();
                mRecognizeTransfer.divideTranslation(recogText);
            }
        }
    };

    /**
     * Drives translation from the OCR field. Every non-empty change reschedules
     * delayTranslateRunnable, so a burst of typing yields one translation one second after the
     * last keystroke. An emptied field resets the screen instead.
     */
    TextWatcher editTextChangedListener = new TextWatcher() {
        final Handler delaySearchTimer = new Handler();
        // Runs on the main thread through delaySearchTimer. Without a network connection it shows
        // a toast and stops. Otherwise it sends a trace and then either copies or translates the
        // trimmed OCR text.
        final Runnable delayTranslateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!Utility.checkInternetConnection(NewTranslation.this)) {
                    Toast.makeText(NewTranslation.this, getResources().getString(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();
                    log("Internet is not available.");
                    return;
                }
                if (mOcrEditText != null && mOcrEditText.getText() != null) {
                    log("進行整句翻譯 : " + mOcrEditText);
                    setTrace();
                    String recogText = mOcrEditText.getText().toString().trim();
                    String ocrLang = mRecognizeTransfer.getRecognizeID();
                    String transLang = mRecognizeTransfer.getTranslationLanguageID();
                    // Orientation suffixes are removed before the comparison below. For example,
                    // "ja-Ver" and "ja" then count as the same language, and the text is copied
                    // rather than sent for translation.
                    if (ocrLang.contains("-Hor"))
                        ocrLang = ocrLang.replace("-Hor", "");
                    if (ocrLang.contains("-Ver"))
                        ocrLang = ocrLang.replace("-Ver", "");
                    if (transLang.contains("-Hor"))
                        transLang = transLang.replace("-Hor", "");
                    if (transLang.contains("-Ver"))
                        transLang = transLang.replace("-Ver", "");
                    // 辨識語言與翻譯語言相同時直接複製
                    if (ocrLang.equals(transLang)) {
                        copyOcrToTrans(recogText);
                    } else {
                        // The result is expected back on mHandler under the code registered with
                        // setHandler in init.
                        mRecognizeTransfer.divideTranslation(recogText);
                    }
                }
            }
        };

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int delay = 0;
            // An emptied field, whether emptied by the user or by clear(), drops all sentence and
            // image history, the translation and the scan preview, and cancels any pending
            // translation. Nothing new is scheduled.
            if (s.length() == 0) {
                SentenceManager.clear();
                ImageManager.clear();
                mTransText.setText("");
                delaySearchTimer.removeCallbacks(delayTranslateRunnable);
                enableFunctBtns(false);
                relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
                frameImage.setVisibility(View.INVISIBLE);
                mScanImage.setImageBitmap(null);
                return;
            }
            enableFunctBtns(true);
            // user edits wait a second before translating, edits by code translate at once
            if (!mEditByCode) {
                // Typed edits are passed to SentenceManager so its records follow the text. Undo
                // stays disabled until the next scan enables it again.
                SentenceManager.TextChanged(s, start, before, count);
                enableUndoRedoBtn(false);
                delay = 1000;
            }
            // Removing the pending run first means only the most recent change schedules one.
            delaySearchTimer.removeCallbacks(delayTranslateRunnable);
            delaySearchTimer.postDelayed(delayTranslateRunnable, delay);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Cached here for the 500-character check in handleBitmap, which runs outside the
            // watcher.
            currentWordsCount = s.length();
            mModified = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Main-thread receiver for three kinds of message: delete requests from the file-list adapter,
     * cursor moves from CustomEditText, and translation results. Messages whose what is 101 are
     * dropped.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.delete_files) {
                // arg1 is the row position in mTxtFiles. The file is deleted only after the user
                // confirms, then the same index is removed from the list and the adapter is
                // refreshed.
                final int position = msg.arg1;
                new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog)
                        .setMessage(mTxtFiles.get(position))
                        .setPositiveButton(R.string.voicerecord_delete_tltle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File file = new File(Const.TEXT_DIR + mTxtFiles.get(position));
                                Log.d("20160615devLoga", "success: " + file.delete() + " aTemp path: " + file.getPath());
                                mTxtFiles.remove(position);
                                mFileListAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            } else if (msg.what != 101) {
                // currentTask is cleared to mark that no translation task is running.
                if (msg.what == TRANSLATION_FINISH) {
                    currentTask = null;
                    String transResult = msg.getData().getString("transResult");
                    // The literal string "null" counts as a failure just like a real null and
                    // shows the no-connection toast. An empty string shows the no-result toast
                    // instead.
                    if (transResult != null && !transResult.equals("null")) {
                        if (transResult.length() == 0 || transResult.isEmpty()) {
                            Toast.makeText(NewTranslation.this, getResources().getString(R.string.translation_no_result), Toast.LENGTH_SHORT).show();
                        } else {
                            log("TRANSLATION_FINISH : mOcrEditText = " + mOcrEditText);
                            log("TRANSLATION_FINISH : mTransText = " + mTransText);
                            // The result is dropped if the OCR field was emptied in the meantime,
                            // so a late answer cannot refill a cleared screen. Each accepted
                            // result counts toward auto-save.
                            if (mTransText != null && mOcrEditText.length() > 0) {
                                mTransText.setText(transResult);
                                doAutoStore();
                            }
                        }
                    } else {
                        Toast.makeText(NewTranslation.this, getResources().getString(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == CustomEditText.EDITTEXT_CURSOR_CHANGE) {
                    // 依游標位置顯示對應的掃描圖並捲動到該單字
                    int sentenceIndex = SentenceManager.GetSentenceIndex(mOcrEditText.getSelectionStart());
                    // When addSentence wrapped existing text into a buffer sentence at index 0,
                    // that sentence has no image, so sentence n maps to image n-1. For example, a
                    // cursor in the first scanned sentence gives sentence 1 and image 0.
                    int imageIndex = SentenceManager.hasBuffer ? sentenceIndex - 1 : sentenceIndex;
                    // -1 means the cursor lies in no sentence, so nothing is shown.
                    if (sentenceIndex == -1)
                        return;
                    Bitmap image = ImageManager.get(imageIndex);
                    if (image != null) {
                        mScanImage.setImageBitmap(image);
                    }
                    SentenceNode node = SentenceManager.get(sentenceIndex);
                    // offset is the cursor position relative to the sentence start. At the end of
                    // the sentence it equals the data length, so it is moved back one to point at
                    // the last character.
                    int offset = mOcrEditText.getSelectionStart() - node.start;
                    if (offset == node.data.length())
                        offset--;
                    // If the offset falls between words, for example on a space, the search is
                    // retried one character earlier. scrollTo receives the word's left bound minus
                    // 10.
                    int wordIndex = SentenceManager.GetWordIndex(node, offset);
                    if (wordIndex != -1) {
                        WordNode word = node.words.get(wordIndex);
                        mScanImage.scrollTo(word.leftBound - 10.0f);
                    } else {
                        offset--;
                        wordIndex = SentenceManager.GetWordIndex(node, offset);
                        if (wordIndex != -1) {
                            WordNode word = node.words.get(wordIndex);
                            mScanImage.scrollTo(word.leftBound - 10.0f);
                        }
                    }
                } else if (msg.what == R.id.translate_results) {
                    // Handled the same way as TRANSLATION_FINISH, but the result string arrives in
                    // msg.obj.
                    String transResult = (String) msg.obj;
                    currentTask = null;
                    if (transResult != null && !transResult.equals("null")) {
                        if (transResult.length() == 0 || transResult.isEmpty()) {
                            Toast.makeText(NewTranslation.this, getResources().getString(R.string.translation_no_result), Toast.LENGTH_SHORT).show();
                        } else {
                            if (mTransText != null && mOcrEditText.length() > 0) {
                                mTransText.setText(transResult);
                                doAutoStore();
                            }
                        }
                    } else {
                        Toast.makeText(NewTranslation.this, getResources().getString(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        SelectLangs.setCurrentMode(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_translation);

        // init runs after setContentView because it looks up the views. initClick runs after init
        // because it attaches listeners to those views.
        init();

        initClick();

    }

    /**
     * Gets the speech manager if none is held and syncs the Bluetooth icon. The icon's tag holds
     * the connection state seen at the previous start. If the pen is now off and the tag was true,
     * mIsBluetoothDisconnect is set so that onResume shows the reconnect prompt.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ttsManager == null)
            ttsManager = TtsManager.getInstance(this);

        if (mBluetoothMain.isDeviceConnected()) {
            mBluetoothView.setImageDrawable(getResources().getDrawable(
                    R.drawable.bluetooth_on));
            mBluetoothView.setTag(true);
        } else {
            Object aTemp = mBluetoothView.getTag();
            if (aTemp != null)
                mIsBluetoothDisconnect = (boolean) aTemp;
            mBluetoothView.setImageDrawable(getResources().getDrawable(
                    R.drawable.bluetooth_off));
            mBluetoothView.setTag(false);
        }
    }

    /**
     * Builds the text-size popup, picks the translation engine, creates the pen and recognition
     * objects, and sets first-run languages. It then finds the views and hooks up the OCR field's
     * watcher, handler and length limit.
     */
    private void init() {
        mPreferenceWPSManager = PreferenceWPSManager
                .getInstance(NewTranslation.this);
        mPiwikObject = PiwikObject.getInstance(NewTranslation.this);
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(
                localDisplayMetrics);
        Display localDisplay = getWindowManager().getDefaultDisplay();
        mRealWindowWidth = localDisplay.getWidth();
        mRealWindowHeight = localDisplay.getHeight();
        mRealWindowWidthDpi = (int) (localDisplayMetrics.widthPixels / localDisplayMetrics.density);
        mRealWindowHeightDpi = (int) (localDisplayMetrics.heightPixels / localDisplayMetrics.density);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTextPopupWindowLayout = inflater.inflate(
                R.layout.text_size_popupwindow_layout, null);
        mTextPopupWindow = new PopupWindow(mTextPopupWindowLayout,
                (int) getResources().getDimension(
                        R.dimen.stroke_popup_width_size), (int) getResources()
                .getDimension(R.dimen.stroke_popup_height_size));

        mTextPopupSeekBar = (TextPopupSeekBar) mTextPopupWindowLayout
                .findViewById(R.id.sizePopupSeekbar);
        // 須設置一個透明的背景，不然popWindow彈出後無法響應dismiss事件
        mTextPopupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        mTextPopupWindow.setOutsideTouchable(true);

        // On first use the engine follows the device region code: 6 for "CN" and 0 otherwise, and
        // the choice is stored. Later runs read the stored value, where -1 means none stored. Any
        // value other than 0 or 6 leaves mEngineMode at its initial 0.
        if (mPreferenceWPSManager.getIsFirstUseTranslate()) {
            // 簡體環境預設為baidu
            if (Utility.convertIDToCode().equals("CN")) {
                mEngineMode = 6;
            } else {

                mEngineMode = 0;
            }
            mPreferenceWPSManager.setTranslationEngine(mEngineMode);
        } else {
            int aTemp = mPreferenceWPSManager.getTranslationEngine();
            PPLog.releaseLog("DevDebug20191106", "found Remembered engine Mode = " + aTemp);

            if (aTemp == -1) {
                if (Utility.isSimplifiedEnv())
                    aTemp = 6;
                else
                    aTemp = 0;
            }


            switch (aTemp) {
                case 0:
                    mEngineMode = 0;
                    break;
                case 6:
                    mEngineMode = 6;
                    break;
            }


        }

        mTextSizeFromSeekBarSize = mPreferenceWPSManager
                .getTranslationTextSize();
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();

        // The pen manager reports scans, button presses and status changes through this activity's
        // ScanCallBack methods.
        mBluetoothMain = BluetoothMain.getInstance(this, getWindow(),
                Const.TMP_DIR, "WorldPenScan", Const.mIsNeedScanCpen);
        mBluetoothMain.setScanCallBackListener(this);

        scanImageHeight = height / 10;

        // RecognizeTransfer is built with the engine chosen above and is given mHandler for
        // translation results.
        mRecognizeTransfer = new RecognizeTransfer(this, mEngineMode);
        mRecognizeTransfer.setHandler(mHandler, R.id.translate_results);

        // First use only: the translation language is the device language, and the recognition
        // language is English, or Spanish when the device language is English. For example, device
        // "fr" gives en > fr. The pair is stored under the current engine and the first-use flag
        // is cleared, so both first-use blocks run once.
        if (mPreferenceWPSManager.getIsFirstUseTranslate()) {
            String transLang = Utility.getCurrentLang();
            String orcLang;

            if (transLang.equals("en"))
                orcLang = "es";
            else
                orcLang = "en";

            Log.d("20181009devLog", "orcLang: " + orcLang);
            int defineID = mRecognizeTransfer
                    .getDefineIDFromRecognizeID(orcLang);
            Log.d("20181009devLog", "defineID: " + defineID + " localLang: " + transLang);
            mRecognizeTransfer.setRecognizeLanguage(defineID);
            mRecognizeTransfer.setTranslationLanguageID(transLang);
            Log.d("20181009devLog", "defineID: " + defineID + "localLang: " + transLang);


            switch (mEngineMode) {
                case 0:
                    mPreferenceWPSManager.setGoogleRecognizeLanguage(defineID);
                    mPreferenceWPSManager.setGoogleTranslateLanguage(mRecognizeTransfer.getTranslationLanguageID());
                    break;
                case 6:
                    mPreferenceWPSManager.setBaiduRecognizeLanguageID(defineID);
                    mPreferenceWPSManager.setBaiduTranslateLanguage(mRecognizeTransfer.getTranslationLanguageID());
                    break;
                default:
                    break;
            }

            mPreferenceWPSManager.setIsFirstUseTranslate(false);

        }

        // 500 characters caps what can be typed. handleBitmap applies the same limit to scans with
        // its own prompt.
        InputFilter[] filters = {new InputFilter.LengthFilter(500)};

        relativeLayout = (RelativeLayout) findViewById(R.id.scanimage_layout);
        frameImage = (ImageView) findViewById(R.id.frame_imageView);
        mBluetoothView = (ImageView) findViewById(R.id.bluetooth_status);
        mScanImage = (CustomImageView) findViewById(R.id.scan_image);
        mOcrEditText = (CustomEditText) findViewById(R.id.translation_ocr_result);
        clearButton = (ImageButton) findViewById(R.id.translation_funbtn_clear);
        mUndoRedoButton = (ImageButton) findViewById(R.id.translation_funbtn_undo_redo);
        voiceButton = (ImageButton) findViewById(R.id.translation_funbtn_voice);
        saveButton = (ImageButton) findViewById(R.id.translation_funbtn_save);
        shareButton = (ImageButton) findViewById(R.id.translation_funbtn_share);
        mLangButton = (Button) findViewById(R.id.translation_switch_lang);
        mTransText = (EditText) findViewById(R.id.translation_trans_result);
        mTextSizeButton = (ImageButton) findViewById(R.id.translation_funbtn_text_size);
        mPreviousLL = (LinearLayout) findViewById(R.id.linearlayout_dictionary_previous);

        Log.d("20180820devloga", "mTextSizeFromSeekBarSize: " + mTextSizeFromSeekBarSize);

        mTextPopupSeekBar.setTextSizeValue(mOcrEditText, mTransText);
        mTextPopupSeekBar.setProgress(mTextSizeFromSeekBarSize);

        //===========================Listener==========================================
        // CustomView的ocr editText

        mOcrEditText.addTextChangedListener(editTextChangedListener);

        // CustomEditText posts EDITTEXT_CURSOR_CHANGE to this handler, which then scrolls the scan
        // preview to the word at the cursor.
        mOcrEditText.setHandler(mHandler);


        mOcrEditText.requestFocus();

        mOcrEditText.setFilters(filters);

        // Undo stays off until the first scan gives it something to undo. The other function
        // buttons stay off until the field has text.
        mUndoRedoButton.setEnabled(false);

        enableFunctBtns(false);

    }

    /**
     * Attaches the button, popup and seek bar listeners. It depends on the views and objects that
     * init set up.
     */
    private void initClick() {
        // Clearing wipes the text, the sentence and image history and the preview, so the user is
        // asked to confirm first.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder myBuilder = new AlertDialog.Builder(
                        NewTranslation.this, R.style.ThemeAlertDialog);
                myBuilder.setMessage(R.string.clear_message);
                myBuilder.setPositiveButton(R.string.clear_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                clear();
                            }
                        });
                myBuilder.setNegativeButton(R.string.Com_cancel, null);
                myBuilder.show();
            }
        });

        mUndoRedoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoAndRedo();
            }
        });

        // Speaks from whichever text field has focus. With neither field focused, nothing happens.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOcrEditText.isFocused()) {
                    ocrVoiceSpeak();
                } else if (mTransText.isFocused()) {
                    transVoiceSpeak();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving and loading need external storage, so without it only a notice is shown.
                if (!Utility.isSDCardExist()) {
                    AlertDialog.Builder myBuilder = new AlertDialog.Builder(
                            NewTranslation.this, R.style.ThemeAlertDialog);
                    myBuilder.setMessage(R.string.sdcard_not_exist);
                    myBuilder.setPositiveButton(R.string.confirm, null);
                    myBuilder.show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);
                String[] fileFunction = getResources().getStringArray(R.array.file_function);

                // With an empty OCR field there is nothing to save, so the button goes straight to
                // the file list for loading. Otherwise a two-choice dialog offers load or save.
                if (mOcrEditText.getText().toString().length() == 0) {
                    onShowFileList();
                } else {
                    showFileDialog();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares text in the same layout that saveCurrentData writes: the source label and
                // text, then the target label and translation. Nothing is shared when the OCR
                // field is empty.
                String OCRText = mOcrEditText.getText().toString();
                String resultText = mTransText.getText().toString();
                if (OCRText.length() == 0)
                    return;

                String lang1 = mRecognizeTransfer.getRecognizeID();
                String lang2 = mRecognizeTransfer.getTranslationLanguageID();

                if (ttsManager != null)
                    ttsManager.stopSpeak();

                String shareText = getString(R.string.ocr_lang) + " " + Utility.convertLangCodeToXMLString(NewTranslation.this, lang1) + ":" + "\n" +
                        OCRText + "\n" + getString(R.string.trans_lang) + " " + Utility.convertLangCodeToXMLString(NewTranslation.this, lang2) + ":" + "\n" +
                        resultText;

                Utility.shareText(NewTranslation.this, null, shareText);

            }
        });

        mTextSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is shown under the button, shifted 19 pixels to the right.
                mTextPopupWindow.showAsDropDown(mTextSizeButton, 19, 0, 0);
            }
        });
        mLangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ttsManager != null) {
                    ttsManager.stopSpeak();
                }

                int recogLangNumber = mRecognizeTransfer.getRecognizeLanguageID();
                String transLangID = mRecognizeTransfer.getTranslationLanguageID();//語言ID
                String transLang = RecogLangManager.getTranslationLanguage(NewTranslation.this, transLangID);//語言
                //進入語言設定畫面
                int vertical = -1;
                String recogLang = mRecognizeTransfer.getRecognizeID();
                if (recogLang.contains("-Ver"))
                    vertical = 0;
                else if (recogLang.contains("-Hor"))
                    vertical = 1;

                recogLang = RecogLangManager.changeRecognizeLanguage(NewTranslation.this, recogLangNumber, 0, vertical)[1];
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("RECOGNIZE_LANGUAGE", recogLang);
                bundle.putString("TRANSLATION_LANGUAGE", transLang);
                bundle.putInt("LANGUAGE_ENGINE", mEngineMode);
                bundle.putInt("WHICH_APP", 2);
                bundle.putInt("ACTIONBAR_LAYOUT", R.layout.recognize_aar_language_setting_actionbar_layout);
                bundle.putInt("RECOGNIZE_LANGUAGE_SETTING_LAYOUT", R.layout.recognize_aar_language_setting_layout);
                bundle.putInt("RECOGNIZE_LANGUAGE_SETTING_RECOG_ADAPTER_LAYOUT", R.layout.translation_recognize_adapter_layout);   
                bundle.putInt("RECOGNIZE_LANGUAGE_SETTING_TRANS_ADAPTER_LAYOUT", R.layout.translation_recognize_adapter_layout);
                bundle.putInt("RECOGNIZE_LANGUAGE_SETTING_RECOG_BROWSE_ADAPTER_LAYOUT", 0);
                bundle.putInt("REOGNIZE_SWITCH_ENGINE_DIALOG_LAYOUT", R.layout.setting_translation_engine_dialog);
                bundle.putInt("REOGNIZE_SWITCH_ENGINE_DIALOG_UP_COLOR", R.color.worldpenscan_recognize_edidtext);
                bundle.putInt("REOGNIZE_SWITCH_ENGINE_DIALOG_DOWN_COLOR", R.color.worldpenscan_drawer_text_font_selector);
                bundle.putBoolean("BROWSE_MODE", false);
                bundle.putBoolean("REOGNIZE_LANGUAGE_SETTING_DONE_BUTTON", false);
                bundle.putBoolean("REOGNIZE_LANGUAGE_TRANSLATION_ENGINE_CHANGE_OR_NOT", false);
                intent.putExtras(bundle);
                intent.setClass(NewTranslation.this, RecognizeLanguageSetting.class);
                // The settings screen's answer comes back to onActivityResult under request code
                // 2000.
                startActivityForResult(intent, 2000);
            }
        });

        // Leaves the screen the same way the back key does: with unsaved text it asks whether to
        // save, discard or stay.
        mPreviousLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String OCRText = mOcrEditText.getText().toString();

                // mModified is cleared before the prompt and set again when the prompt is cancelled,
                // so a later back press asks again.
                if (mModified && OCRText.length() != 0) {
                    mModified = false;
                    AlertDialog.Builder myBuilder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);
                    myBuilder.setMessage(R.string.save_file_modifed);
                    myBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //存檔
                            if (mCurrentFilePath == null
                                    || mCurrentFilePath.length() == 0
                                    || (mCurrentFilePath.equals(mAutoStoreFilePath))) {
                                //彈出 輸入檔案名稱對話視窗
                                AlertDialog.Builder myBuilder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);

                                // There is no real file yet (null or empty path, or the auto-store
                                // file), so a name is asked for, prefilled with the current date.
                                // The file goes to TEXT_DIR with ".txt" added; for example,
                                // entering "notes" saves TEXT_DIR + "notes.txt".
                                final EditText name = new EditText(NewTranslation.this);
                                name.setText(Utility.getCurrentDate());
                                myBuilder.setView(name);

                                myBuilder.setPositiveButton(getString(R.string.save_and_share), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (ttsManager != null)
                                            ttsManager.stopSpeak();

                                        //儲存檔案
                                        String saveFileName = Const.TEXT_DIR + name.getText().toString() + ".txt";
                                        saveCurrentData(saveFileName, false);

                                        Utility.shareFile(NewTranslation.this, saveFileName);
                                        finish();
                                    }
                                });

                                myBuilder.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (ttsManager != null)
                                            ttsManager.stopSpeak();

                                        //儲存檔案
                                        String saveFileName = Const.TEXT_DIR + name.getText().toString() + ".txt";
                                        saveCurrentData(saveFileName, false);
                                        finish();
                                    }
                                });

                                myBuilder.show();
                            } else {//不是第一次存檔,則直接寫入檔案
                                if (ttsManager != null)
                                    ttsManager.stopSpeak();
                                //儲存檔案
                                saveCurrentData(mCurrentFilePath, false);
                                finish();
                            }
                        }
                    });
                    // Discarding clears the current path and leaves without saving.
                    myBuilder.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ttsManager != null)
                                ttsManager.stopSpeak();
                            mCurrentFilePath = null;
                            dialog.dismiss();
                            finish();
                        }
                    });
                    myBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mModified = true;
                        }
                    });
                    myBuilder.show();
                } else {
                    if (ttsManager != null)
                        ttsManager.stopSpeak();
                    finish();
                }
            }
        });

        // ACTION_OUTSIDE reaches this interceptor because the popup is set as outside-touchable.
        // The touch is consumed after the popup is dismissed.
        mTextPopupWindow
                .setTouchInterceptor(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            if (mTextPopupWindow.isShowing())
                                mTextPopupWindow.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

        mTextPopupSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only the final position is stored and re-applied when the drag ends.
                    // onProgressChanged does nothing here.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mTextSizeFromSeekBarSize = seekBar.getProgress();
                        Log.d("20180820devLoga", "s mTextSizeFromSeekBarSize: " + mTextSizeFromSeekBarSize);
                        mPreferenceWPSManager
                                .setTranslationTextSize(mTextSizeFromSeekBarSize);
                        mTextPopupSeekBar.setProgress(mTextSizeFromSeekBarSize);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                    }
                });

    }

    /**
     * Sends an analytics trace for each translation. The URL carries the app version name, the
     * engine label (empty for modes other than 0 and 6), and the source and target languages with
     * orientation suffixes removed.
     */
    private void setTrace() {
        String engineTrace = "";
        switch (mEngineMode) {
            case 0:
                engineTrace = "ONLINE";
                break;
            case 6:
                engineTrace = "BAIDU";
                break;
        }

        String ocrLang = mRecognizeTransfer.getRecognizeID();
        String transLang = mRecognizeTransfer.getTranslationLanguageID();
        if (ocrLang.contains("-Hor"))
            ocrLang = ocrLang.replace("-Hor", "");
        if (ocrLang.contains("-Ver"))
            ocrLang = ocrLang.replace("-Ver", "");
        if (transLang.contains("-Hor"))
            transLang = transLang.replace("-Hor", "");
        if (transLang.contains("-Ver"))
            transLang = transLang.replace("-Ver", "");
        PackageManager manager = this.getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo.versionName == null)
            Log.d("20180911devLogaa", "pInfo.versionName==null");
        if (ocrLang == null)
            Log.d("20180911devLogaa", "ocrLang==null");
        if (transLang == null)
            Log.d("20180911devLogaa", "transLang==null");
        mPiwikObject.setURL("https://WPSX/Android/v" + pInfo.versionName + "/Translate/"
                + engineTrace + "/" + "From_" + ocrLang + "/To_" + transLang);
        mPiwikObject.sendTrace();
    }

    /**
     * Shows a custom two-row dialog: the first row opens the file list and the second saves. Any
     * earlier instance is dismissed first, and the field is set to null whenever a row or the
     * outside area closes the dialog.
     */
    private void showFileDialog() {

        if (mFileDialog != null && mFileDialog != null) {
            try {

                mFileDialog.dismiss();
            } catch (Exception e) {
                Log.d(TAG, "showFileDialog() e: " + e);
            }
        }

        mFileDialog = new Dialog(NewTranslation.this, R.style.LodingDialog);
        mFileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mFileDialog.setContentView(R.layout.two_choose_dialog_layout);
        mFileDialog.show();
        mFileDialog.setCancelable(true);

        //大的黑底
        mFileDialogMainParams = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(
                        R.dimen.original_and_line_dialog_main_small_width),
                (int) getResources().getDimension(
                        R.dimen.original_and_line_dialog_main_small_height));


        // -1 is the value of RelativeLayout.TRUE, so the dialog box is centered both horizontally
        // and vertically.
        mFileDialogMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        mFileDialogMainParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        mFileDialogTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                (int) getResources().getDimension(
                        R.dimen.original_and_line_dialog_title_small_height));
        mFileDialogContentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                (int) getResources().getDimension(
                        R.dimen.original_and_line_dialog_content_small_height));

        LinearLayout outsideLayout = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_outside);

        //黑底
        LinearLayout mainLayout = (LinearLayout) mFileDialog
                .findViewById(R.id.linearLayout_dialog);

        mainLayout.setLayoutParams(mFileDialogMainParams);
        LinearLayout titleLayout = (LinearLayout) mFileDialog
                .findViewById(R.id.linearlayout_title);

        LinearLayout contentLayout = (LinearLayout) mFileDialog
                .findViewById(R.id.linearLayout_content);

        titleLayout.setLayoutParams(mFileDialogTitleParams);
        contentLayout.setLayoutParams(mFileDialogContentParams);

        LinearLayout first = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_first);
        LinearLayout second = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_second);

        TextView title = (TextView) mFileDialog.findViewById(R.id.textview_title);
        TextView textviewFirst = (TextView) mFileDialog.findViewById(R.id.textview_first);
        TextView textviewSecond = (TextView) mFileDialog.findViewById(R.id.textview_second);

        title.setText(getResources().getString(R.string.file_function_title));
        // Both row labels come from the file_function array: entry 0 is load and entry 1 is save,
        // matching the click handlers below.
        textviewFirst.setText(getResources().getStringArray(R.array.file_function)[0]);
        textviewSecond.setText(getResources().getStringArray(R.array.file_function)[1]);

        outsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileDialog.dismiss();
                mFileDialog = null;

            }
        });

        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowFileList();
                mFileDialog.dismiss();
                mFileDialog = null;
            }
        });

        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
                mFileDialog.dismiss();
                mFileDialog = null;
            }
        });

    }

    /**
     * Re-reads the stored engine on every resume and loads that engine's stored language pair into
     * RecognizeTransfer and the language button. The engine is pushed to RecognizeTransfer only
     * when it differs from mEngineMode.
     */
    private void SelectTranslationDictionary() {
        Settings.initConfig(this);
        int iSaveTranslateDictionaryValue = mPreferenceWPSManager
                .getTranslationEngine();
        boolean isChangeEngine = false;
        PPLog.releaseLog("DevDebug20191106","mPreferenceWPSManager.getTranslationEngine = "+iSaveTranslateDictionaryValue);
        // -1 means no engine is stored. The default then follows Utility.isSimplifiedEnv: 6 when
        // true, 0 otherwise. Values other than 0 and 6 keep the current mode.
        if (iSaveTranslateDictionaryValue == -1) {
            if (Utility.isSimplifiedEnv())
                iSaveTranslateDictionaryValue = 6;
            else
                iSaveTranslateDictionaryValue = 0;
        }
        switch (iSaveTranslateDictionaryValue) {
            case 0:
                if (mEngineMode != 0) {
                    mEngineMode = 0;
                    isChangeEngine = true;
                }
                break;
            case 6:
                if (mEngineMode != 6) {
                    mEngineMode = 6;
                    isChangeEngine = true;
                }
                break;


        }

        int recoglanguage = 0;
        String translanguage = "en";
        String ocrString = "en";
        switch (mEngineMode) {
            case 0:
                recoglanguage = mPreferenceWPSManager.getGoogleRecognizeLanguageID();
                translanguage = mPreferenceWPSManager.getGoogleTranslateLanguage();
                break;
            case 6:
                recoglanguage = mPreferenceWPSManager.getBaiduRecognizeLanguageID();
                translanguage = mPreferenceWPSManager.getBaiduTranslateLanguage();
                break;
        }
        // setRecognizeLanguage's return value becomes the left side of the " > " button label.
        ocrString = mRecognizeTransfer.setRecognizeLanguage(recoglanguage);
        mRecognizeTransfer.setTranslationLanguageID(translanguage);
        String transString = Utility.convertLangCodeToXMLString(NewTranslation.this, translanguage);

        Log.d("20180926devLoglog", "SelectTranslationDictionary ocrString: " + ocrString);
        Log.d("20180926devLoglog", "SelectTranslationDictionary mEngineMode: " + mEngineMode);
        Log.d("20180926devLoglog", "SelectTranslationDictionary transString: " + transString);
        if (isChangeEngine) {
            mRecognizeTransfer.setEngineMode(mEngineMode);
        }
        mLangButton.setText(ocrString + " > " + transString);
    }

    private boolean isSimplifiedEnv() {
        return Utility.convertIDToCode().equals("CN");
    }

    /**
     * Stops any running translation thread, speech and the wake lock. mIsPause makes handleCPenBtn
     * ignore pen buttons until onResume runs again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The thread is interrupted and waited on until it ends, and only then is the reference
        // dropped.
        synchronized (this) {
            if (currentTask != null) {
                currentTask.interrupt();
                while (currentTask.isAlive()) ;
                currentTask = null;
            }
        }
        if (ttsManager != null) {
            ttsManager.stopSpeak();
        }
        mIsPause = true;
        Global.mIsAppRunning = false;
        releaseWakeLock();
    }

    /**
     * Keeps the screen bright while a pen is connected. Only one lock is created at a time, and
     * releaseWakeLock in onPause drops it.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CPenDemo");
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Speaks the selected part of the OCR text, or all of it when there is no selection, in the
     * recognition language.
     */
    private void ocrVoiceSpeak() {
        if (mOcrEditText.getText().toString().length() == 0) {
            return;
        }
        String selectedText = "";
        String recognizeID = mRecognizeTransfer.getRecognizeID();
        boolean canVoiceSpeak = false;
        int selectionStart = mOcrEditText.getSelectionStart();
        int selectionEnd = mOcrEditText.getSelectionEnd();
        String text = mOcrEditText.getText().toString();//content
        if (selectionStart == selectionEnd) {
            selectedText = text;
        } else {
            // A selection can run backwards, so the bounds are put in order. For example, start 8
            // and end 3 copy characters 3 to 7, five in all.
            char[] dst = new char[Math.abs(selectionEnd - selectionStart)];
            text.getChars(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), dst, 0);
            selectedText = new String(dst);
        }

        //true enable false disable
        if (recognizeID != null && ttsManager != null) {
            // Under engine 6, only languages accepted by checkBaiduSpeak are spoken; others show
            // the failure toast. Nothing happens when no speech manager is held.
            canVoiceSpeak = (mEngineMode == 6 && !checkBaiduSpeak(recognizeID)) ? false : true;
            if (canVoiceSpeak) {
                ttsManager.doSpeak(selectedText, recognizeID, this, true, mEngineMode);
            } else {
                Toast.makeText(NewTranslation.this, R.string.tts_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shown from onResume after onStart found that the pen dropped since the previous start.
     */
    private void showReconnectDialog() {
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(
                NewTranslation.this, R.style.ThemeAlertDialog);
        myBuilder.setMessage(R.string.bt_reconnect_prompt_msg);
        myBuilder.setPositiveButton(R.string.confirm, null);
        myBuilder.show();
    }

    /**
     * Works like ocrVoiceSpeak but for the translation field and language, and it creates the
     * speech manager if none is held.
     */
    private void transVoiceSpeak() {
        String selectedText = "";
        String language = mRecognizeTransfer.getTranslationLanguageID();

        if (mTransText.getText().toString().length() == 0) {
            return;
        }
        int selectionStart = mTransText.getSelectionStart();
        int selectionEnd = mTransText.getSelectionEnd();
        String text = mTransText.getText().toString();
        if (selectionStart == selectionEnd) {
            selectedText = text;
        } else {
            char[] dst = new char[Math.abs(selectionEnd - selectionStart)];
            text.getChars(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), dst, 0);
            selectedText = new String(dst);
        }

        if (ttsManager == null)
            ttsManager = TtsManager.getInstance(this);
        //true enable false disable
        boolean canVoiceSpeak = (mEngineMode == 6 && !checkBaiduSpeak(language)) ? false : true;
        if (canVoiceSpeak) {
            ttsManager.doSpeak(selectedText, language, this, true, mEngineMode);
        } else {
            Toast.makeText(NewTranslation.this, R.string.tts_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // Baidu 支援語音的語言
    private boolean checkBaiduSpeak(String language) {
        // Only exact matches count, which is why both the orientation-suffixed and the plain forms
        // are listed. For example, "ja-Ver" and "ja" pass, but "it" does not.
        return language.equals("zh-TW-Hor") || language.equals("zh-TW-Ver") || language.equals("zh-CN-Hor") || language.equals("zh-CN-Ver") || language.equals("ja-Hor") ||
                language.equals("ja-Ver") || language.equals("ko") || language.equals("en") || language.equals("fr") || language.equals("de") || language.equals("es") ||
                language.equals("pt") || language.equals("ru") || language.equals("ar") || language.equals("th") || language.equals("ar") || language.equals("zh-TW") ||
                language.equals("zh-CN") || language.equals("ja") || language.equals("th");
    }


    private void updateLang() {
        if (updateLangButton()) {
            // 語言改變清空內容
            clear();
        } else {
            mEditByCode = true;
            mOcrEditText.setText(mOcrEditText.getText().toString());
            mTransText.setText("");
            mEditByCode = false;
        }
    }

    /**
     * Reapplies pen, auto-save and engine settings each time the screen returns, since other
     * screens may have changed them while it was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("20180619devLoga", "onResume b ");
        Utility.doKeepActivity(this);

        mIsPause = false;
        Global.mIsAppRunning = true;
        int handEdness = 0;
        int recogHK = 1;
        int scanQuality = 1;
        // Set by onStart when the pen dropped while the screen was away.
        if (mIsBluetoothDisconnect) {
            mIsBluetoothDisconnect = false;
            showReconnectDialog();
        }
        // Handedness, recogHK and scan quality are sent to the pen only when it is connected, and
        // only then is the wake lock taken.
        if (mBluetoothMain.isDeviceConnected()) {
            acquireWakeLock();
            handEdness = mPreferenceWPSManager.getHandedness();
            recogHK = mPreferenceWPSManager.getRecogHK();
            scanQuality = mPreferenceWPSManager.getScanImageQuality();
            mBluetoothMain.setSettingParameter(handEdness, recogHK, scanQuality);
        }
        int aTemp = Settings.getAutoStorePref();
        // Preference 0 disables auto-save, and 1 saves on every third translation result, as
        // traced in doAutoStore. Other values leave the previous setting.
        switch (aTemp) {
            case 0:
                mAutoStoreFrequency = -1;//不使用自動儲存
                mAutoStoreCount = -1;
                break;
            case 1:
                mAutoStoreFrequency = 3;
                mAutoStoreCount = 3;
                break;
        }
        relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
        // Runs last so the language button shows the pair for the engine currently stored.
        SelectTranslationDictionary();
    }

    /**
     * Resets the screen to its starting state. The text is emptied with mEditByCode set, so the
     * watcher's empty-field branch runs without recording an edit. The path returns to the
     * auto-store file so the next save asks for a name, and mModified is cleared so leaving does
     * not prompt.
     */
    private void clear() {
        ImageManager.clear();
        SentenceManager.clear();
        mEditByCode = true;
        mOcrEditText.setText("");
        mTransText.setText("");
        mEditByCode = false;
        mUndoRedoButton.setImageResource(R.drawable.undo_selector);
        mUndoRedoButton.setEnabled(false);
        relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
        frameImage.setVisibility(View.INVISIBLE);
        mScanImage.setImageBitmap(null);
        if (ttsManager != null) {
            ttsManager.stopSpeak();
        }
        mCurrentFilePath = mAutoStoreFilePath;
        mModified = false;
    }

    /**
     * Toggles between removing the last scanned sentence and restoring it. Undo asks
     * SentenceManager how many characters to drop and truncates the field by that much: for
     * example, 20 characters with 7 removed leaves the first 13, and the length is clamped at 0.
     * Redo appends the text SentenceManager returns. Both steps also move ImageManager and show
     * the returned image, if there is one.
     */
    private void undoAndRedo() {
        Bitmap aImage = null;
        String aResult = "";
        int aLengthDelete = 0;

        // These edits are made by code, so the watcher translates at once, skips
        // SentenceManager.TextChanged and leaves undo enabled.
        mEditByCode = true;
        if (mIsUndo) {
            aLengthDelete = SentenceManager.Undo();
            aImage = ImageManager.Undo();
            relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
            if (aImage != null) {
                frameImage.setVisibility(View.VISIBLE);
                mScanImage.setImageBitmap(aImage);
            }
            int srcLen = mOcrEditText.getText().toString().length();
            srcLen -= aLengthDelete;
            if (srcLen < 0)
                srcLen = 0;
            aResult = mOcrEditText.getText().toString()
                    .substring(0, srcLen);
            mOcrEditText.setText(aResult);
        } else {
            aResult = SentenceManager.Redo();
            aImage = ImageManager.Redo();

            relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
            if (aImage != null) {
                frameImage.setVisibility(View.VISIBLE);
                mScanImage.setImageBitmap(aImage);
            }
            mOcrEditText.append(aResult);
        }
        mEditByCode = false;

        // The icon shows what the next press will do.
        mIsUndo = !mIsUndo;
        if (mIsUndo) {
            mUndoRedoButton.setImageResource(R.drawable.undo_selector);
        } else {
            mUndoRedoButton.setImageResource(R.drawable.redo_selector);
        }
        mOcrEditText.setSelection(mOcrEditText.getText().length());
    }

    /**
     * Lists the files in TEXT_DIR whose names contain "txt" anywhere, skipping directories; for
     * example, "notes.txt" and "txtdata.bin" both match. If the directory cannot be listed or
     * nothing matches, a no-file notice is shown instead of the list.
     */
    private void onShowFileList() {

        AlertDialog.Builder myBuilder = new AlertDialog.Builder(
                NewTranslation.this, R.style.ThemeAlertDialog);
        String[] files = new File(Const.TEXT_DIR).list();
        ArrayList<String> mTxtFiles = new ArrayList<>();
        if (files != null) {
            for (String name : files) {
                if (new File(Const.TEXT_DIR + name).isDirectory())
                    continue;
                if (name.indexOf("txt") != -1) {
                    mTxtFiles.add(name);
                }
            }
        }
        if (files == null || mTxtFiles.size() == 0) {
            myBuilder.setMessage(R.string.no_file);
            myBuilder.setPositiveButton(R.string.confirm, null);
            myBuilder.show();
            return;
        }

        dialogForShowFileList(mTxtFiles);

    }

    /**
     * Shows the given names in a list dialog. The list is also stored in the mTxtFiles field, and
     * the adapter gets mHandler, so R.id.delete_files messages can index into the same list.
     */
    protected void dialogForShowFileList(final ArrayList<String> mTxtFiles) {

        if (mShowFileListDialog != null && mShowFileListDialog != null) {
            try {

                mShowFileListDialog.dismiss();
            } catch (Exception e) {
                log("PagesView dialogForDeletePages() e: " + e);
            }
        }

        mShowFileListDialog = new Dialog(this, R.style.LodingDialog);
        mShowFileListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mShowFileListDialog.setContentView(R.layout.file_list_dialog);
        mShowFileListDialog.show();
        mShowFileListDialog.setCancelable(true);

        final LinearLayout outsideLayout = (LinearLayout) mShowFileListDialog.findViewById(R.id.linearLayout_outside);
        final ListView fileListView = (ListView) mShowFileListDialog.findViewById(R.id.file_listview);
        this.mTxtFiles = mTxtFiles;
        mFileListAdapter = new FileListAdapter(NewTranslation.this, mTxtFiles, mHandler);
        fileListView.setAdapter(mFileListAdapter);

        outsideLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShowFileListDialog.dismiss();
            }
        });
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Loading replaces the current work, so the screen is cleared first. The tapped
                // position is applied to a fresh directory listing built with the same filter as
                // onShowFileList.
                clear();
                String[] files = new File(Const.TEXT_DIR).list();
                ArrayList<String> mTxtFiles = new ArrayList<String>();
                for (String name : files) {
                    if (new File(Const.TEXT_DIR + name).isDirectory())
                        continue;
                    if (name.indexOf("txt") != -1) {
                        mTxtFiles.add(name);
                    }
                }
                mCurrentFilePath = Const.TEXT_DIR + mTxtFiles.get(position);

                String resultText = Utility.onLoad(mCurrentFilePath, NewTranslation.this);

                if (resultText != null) {
                    // This setText runs without mEditByCode, so the loaded text is handled as a
                    // user edit. SentenceManager.TextChanged receives it, and translation follows
                    // one second later.
                    mOcrEditText.setText(resultText);
                    mOcrEditText.setSelection(mOcrEditText.getText()
                            .length());
                }

                // afterTextChanged set mModified during the load. It is cleared here so an
                // unchanged loaded file does not prompt on exit.
                mModified = false;
                mShowFileListDialog.dismiss();

            }
        });
    }

    /**
     * Writes straight to the current file when there is one. For a new document (no path, or the
     * auto-store file) it asks for a name prefilled with the date, then saves and optionally
     * shares. Unlike the exit prompts, it does not finish the activity.
     */
    private void onSave() {
        if (mCurrentFilePath == null || mCurrentFilePath.length() == 0
                || (mCurrentFilePath.equals(mAutoStoreFilePath))) {
            //彈出 輸入檔案名稱對話視窗
            AlertDialog.Builder myBuilder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);

            final EditText name = new EditText(NewTranslation.this);
            name.setText(Utility.getCurrentDate());
            myBuilder.setView(name);

            myBuilder.setPositiveButton(getString(R.string.save_and_share), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //儲存檔案
                    String saveFileName = Const.TEXT_DIR + name.getText().toString() + ".txt";
                    saveCurrentData(saveFileName, false);

                    Utility.shareFile(NewTranslation.this, saveFileName);
                }
            });

            myBuilder.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //儲存檔案
                    String saveFileName = Const.TEXT_DIR + name.getText().toString() + ".txt";
                    saveCurrentData(saveFileName, false);

                }
            });

            myBuilder.show();
        } else {//不是第一次存檔,則直接寫入檔案
            //儲存檔案
            saveCurrentData(mCurrentFilePath, false);
        }
    }

    /**
     * Writes both texts with their language labels to saveFileName and makes that file the current
     * one, so later auto-saves also go there. Auto-saves leave mModified set, so leaving still
     * asks about saving.
     */
    private void saveCurrentData(String saveFileName, boolean isAutoSave) {
        mCurrentFilePath = saveFileName;
        String recogText = mOcrEditText.getText().toString();
        String transText = mTransText.getText().toString();
        String lang1 = mRecognizeTransfer.getRecognizeID();
        String lang2 = mRecognizeTransfer.getTranslationLanguageID();
        // The layout is: the OCR label and source language name, a colon and a newline, the OCR
        // text and a newline, then the translation label and target language in the same form,
        // followed by the translation.
        String fileTitle = getString(R.string.ocr_lang) + " " + Utility.convertLangCodeToXMLString(NewTranslation.this, lang1) + ":" + "\n" +
                recogText + "\n" + getString(R.string.trans_lang) + " " + Utility.convertLangCodeToXMLString(NewTranslation.this, lang2) + ":" + "\n" +
                transText;
        Utility.save(this, fileTitle,
                saveFileName);
        if (isAutoSave == false)
            mModified = false;
    }

    /**
     * 將OCR辨識的字串放入Trans字串中
     */
    private void copyOcrToTrans(String oText) {

        mTransText.setText(oText);

    }

    /**
     * 加入句子
     */
    private void addSentence(String sSentence,
                             ArrayList<HashMap<String, Object>> oWordsAndRects) {
        // When the first scan arrives after text was typed or loaded, that text becomes sentence 0
        // and hasBuffer is set. That sentence has no image, which is why the cursor handler
        // subtracts one from the sentence index.
        if (SentenceManager.nodeCount() == 0) {
            String oText = mOcrEditText.getText().toString();
            if (oText.length() > 0) {
                SentenceNode oOriginalSentence = new SentenceNode(oText);
                SentenceManager.add(oOriginalSentence);
                SentenceManager.hasBuffer = true;
            }
        }

        String recogLang = mRecognizeTransfer.getRecognizeID();
        // Outside Chinese, Japanese and Korean recognition, full-width punctuation is changed to
        // ASCII; for example, "Hi，there。" becomes "Hi,there.".
        if (!recogLang.contains("zh-TW") && !recogLang.contains("zh-CN") && !recogLang.contains("ja") && !recogLang.contains("ko"))
            sSentence = replaceSymbol(sSentence);

        // Appended by code, so the watcher schedules translation with no delay and leaves
        // SentenceManager alone. The sentence is recorded by the add call that follows.
        mEditByCode = true;
        mOcrEditText.append(sSentence);
        mOcrEditText.setSelection(mOcrEditText.getText().length());
        mEditByCode = false;
        SentenceManager.add(sSentence, oWordsAndRects);
        //  句子頭尾辨識 (單字連結)
        SentenceManager.CalculateHeadAndTailOfSentence();

        // Except for Chinese and Japanese, a space separates sentences unless the sentence ends in
        // '-'. This append runs with mEditByCode false, so the watcher treats it as typing: it
        // passes the space to SentenceManager.TextChanged, disables undo and reschedules
        // translation one second later. handleBitmap enables undo again afterward.
        if (!recogLang.contains("zh-TW") && !recogLang.contains("zh-CN") && !recogLang.contains("ja")) {

            if (sSentence.length() != 0
                    && sSentence.charAt(sSentence.length() - 1) != '-')
                mOcrEditText.append(" ");
        }
    }

    /**
     * Each replaceAll pattern is a single full-width character with no regex meaning, so every
     * call is a plain character replacement.
     */
    private String replaceSymbol(String str) {
        return str.replaceAll("，", ",").replaceAll("：", ":")
                .replaceAll("；", ";").replaceAll("．", ".").replaceAll("。", ".")
                .replaceAll("（", "(").replaceAll("）", ")");
    }

    /**
     * Turns one pen scan into text and a preview. The raw data is corrected, saved and decoded for
     * display, then recognized. The preview is cropped to the recognized words, and the sentence
     * is appended unless it would push the field past 500 characters.
     */
    private void handleBitmap(byte[] data) {
        long startRecogTime = System.currentTimeMillis();

        String ocrLangs = mRecognizeTransfer.getRecognizeID();
        int ocrLangsInt = mRecognizeTransfer.getRecognizeLanguageID();
        // 直書語言改用辨識引擎支援的ID
        if (ocrLangsInt == 262145) {
            ocrLangsInt = 65537;
        } else if (ocrLangsInt == 262146) {
            ocrLangsInt = 65538;
        } else if (ocrLangsInt == 262147) {
            ocrLangsInt = 65539;
        }

        // 指定辨識語言
        int mRecogOrientId = 1032;// 水平行為辨識語言
        Log.d("20181002devLog", "ocrLangs: " + ocrLangs);
        // Any recognition ID containing "Ver" switches the orientation to 1033; all others keep
        // 1032.
        if (ocrLangs.indexOf("Ver") != -1)
            mRecogOrientId = 1033;// 否則為垂直行為辨識語言
        int handEdness = mPreferenceWPSManager.getHandedness();
        // The corrected bytes are both saved for display and sent to recognition. The preview is
        // decoded from the TMP_DIR file named after the base name given to BluetoothMain in init.
        byte[] bitmapData = OcrecogModel.FixBitmapForNewPen(data, mRecogOrientId, handEdness, Settings.getDeviceName());

        mBluetoothMain.saveBMP(bitmapData);
        log("fixed bitmap saved");
        Bitmap bitmap = BitmapFactory.decodeFile(Const.TMP_DIR + "WorldPenScan.bmp");
        log("bitmap = " + bitmap);
        // A file that cannot be decoded ends the scan with an error toast, and no text or image is
        // added.
        if (bitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.cpen_scan_error_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // With handedness 0 and vertical orientation, only the preview is rotated 180 degrees.
        // Recognition still receives the unrotated bytes.
        if (handEdness == 0) {
            if (mRecogOrientId == 1033) {
                Matrix matrix = new Matrix();
                matrix.setRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, false);
            }
        }
        Log.d("20181002devLog","bitmap.getWidth(): "+bitmap.getWidth()+" bitmap.getHeight(): "+bitmap.getHeight());
        log("calling getRecogResult");
        short[] recogResult = OcrecogModel.getRecogResult(bitmapData,
                ocrLangsInt, mRecogOrientId, handEdness);

        log("getRecogResult return " + recogResult);

        long endRecogTime = System.currentTimeMillis();
        long duration = endRecogTime - startRecogTime;
        log("開始辨識計時 : EndTime = " + endRecogTime + " StartTime = " + startRecogTime
                + " total_time = " + duration + " ms, 約 " + (duration / 1000) + " sec");
        // With no recognition result, the full preview stays shown and no text is added.
        if (recogResult != null) {
            mWordsAndRects = OcrecogModel.getWordRect(recogResult, ocrLangsInt,
                    mRecogOrientId, bitmap.getHeight());

            if (mWordsAndRects.size() != 0) {
                // The crop starts from the union of all word rectangles. recogResult[1] minus 3
                // can move its left edge further left, and the left edge is floored at 0.
                RectF rect = getOCRImageRect(mWordsAndRects, bitmap.getWidth());
                if ((recogResult[1] - 3) < rect.left)
                    rect.left = recogResult[1] - 3;
                if (rect.left < 0)
                    rect.left = 0;

                int tCropWidth = (int) rect.width();
                int tCropHeight = (int) rect.height();

                // A width or height that is not positive, or not larger than its offset, is
                // replaced by the offset plus 100, and then both are clamped to the bitmap. For
                // example, on a 320-pixel-wide image, left 150 with width 120 becomes 250, then
                // 320 - 150 = 170.
                if (tCropWidth <= 0 || tCropWidth <= rect.left) {
                    tCropWidth = (int) rect.left + 100;
                }

                if (tCropHeight <= 0 || tCropHeight <= rect.top) {
                    tCropHeight = (int) rect.top + 100;
                }

                if ((rect.top + tCropHeight) > bitmap.getHeight()) {
                    tCropHeight = Math.abs(bitmap.getHeight() - (int) rect.top);
                }

                if ((rect.left + tCropWidth) > bitmap.getWidth()) {
                    tCropWidth = Math.abs(bitmap.getWidth() - (int) rect.left);
                }

                bitmap = Bitmap.createBitmap(bitmap, (int) rect.left, (int) rect.top, tCropWidth, tCropHeight);
                // Word rectangles are moved into the cropped image's coordinates so that they line
                // up with the preview used for cursor scrolling.
                mWordsAndRects = getNewWordsAndRects(rect, mWordsAndRects);
            }
        }

        // The resized preview is saved as Recognized.bmp in TMP_DIR, shown on screen, and later
        // added to ImageManager for undo and cursor lookup.
        Bitmap newBitmap = Utility.resizeBMP(bitmap);
        relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
        frameImage.setVisibility(View.VISIBLE);
        Utility.saveBitmap(newBitmap, Const.TMP_DIR + "Recognized.bmp");
        mScanImage.setImageBitmap(newBitmap);
        if (recogResult != null) {
            final String sentence = OcrecogModel.getRecogStrings(recogResult);
            final short[] result = recogResult;
            final Bitmap newImage = newBitmap;
            boolean isOverLimit = false;

            // For example, 480 characters already present plus a 30-character sentence gives 510,
            // which is over the limit, so the user is asked whether to clear and start over with
            // this scan.
            if ((currentWordsCount + sentence.length()) > 500) {
                isOverLimit = true;
            }

            if (isOverLimit == true) {
                AlertDialog.Builder myBuilder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);
                myBuilder.setMessage(String.format(getResources().getString(R.string.cpen_scan_words_limit), 500));
                // Clearing empties everything by code, then adds this scan's sentence and image as
                // the first entry.
                myBuilder.setPositiveButton(R.string.clear_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImageManager.clear();
                        SentenceManager.clear();
                        mEditByCode = true;
                        mOcrEditText.setText("");
                        mTransText.setText("");
                        mEditByCode = false;
                        mUndoRedoButton.setImageResource(R.drawable.undo_selector);
                        mUndoRedoButton.setEnabled(false);

                        if (result != null) {
                            String strResult = OcrecogModel.getRecogStrings(result);
                            addSentence(strResult, mWordsAndRects);
                            ImageManager.addImage(newImage);
                            enableUndoRedoBtn(true);
                        }

                        dialogShowing = false;
                    }
                });
                myBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogShowing = false;
                    }
                });
                myBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
                // Scans that arrive while the dialog is open are dropped rather than stacking
                // another dialog.
                if (!dialogShowing) {
                    myBuilder.show();
                    dialogShowing = true;
                }
            } else {

                Log.d("20160314devLog", "sentence: " + sentence);
                // The text is added before the image so sentence and image indexes stay in step.
                // Undo is then enabled in undo mode.
                addSentence(sentence, mWordsAndRects);
                ImageManager.addImage(newBitmap);
                enableUndoRedoBtn(true);
            }
        }
    }

    /**
     * @param wordsAndRects rect為每個字的unionRect
     * @return 回傳所有Words的totalRect
     */
    private RectF getOCRImageRect(
            ArrayList<HashMap<String, Object>> wordsAndRects, int imageWidth) {
        // Seeds the rectangle from the first word (with the right edge from the last word), then
        // widens it to cover every word, so the list must not be empty. Only left and right are
        // clamped to the image here; handleBitmap clamps the height.
        RectF totalRect = new RectF();
        totalRect.left = ((RectF) wordsAndRects.get(0).get("rect")).left;
        totalRect.top = ((RectF) wordsAndRects.get(0).get("rect")).top;
        totalRect.right = ((RectF) wordsAndRects.get(wordsAndRects.size() - 1)
                .get("rect")).right;
        totalRect.bottom = ((RectF) wordsAndRects.get(0).get("rect")).bottom;

        Log.d("20190520devHloga", "rect: "+totalRect);

        for (int j = 0; j < wordsAndRects.size(); j++) {
            if (totalRect.top > ((RectF) wordsAndRects.get(j).get("rect")).top) {
                totalRect.top = ((RectF) wordsAndRects.get(j).get("rect")).top;
            }
            if (totalRect.bottom < ((RectF) wordsAndRects.get(j).get("rect")).bottom) {
                totalRect.bottom = ((RectF) wordsAndRects.get(j).get("rect")).bottom;
            }
            if (totalRect.left > ((RectF) wordsAndRects.get(j).get("rect")).left) {
                totalRect.left = ((RectF) wordsAndRects.get(j).get("rect")).left;
            }
            if (totalRect.right < ((RectF) wordsAndRects.get(j).get("rect")).right) {
                totalRect.right = ((RectF) wordsAndRects.get(j).get("rect")).right;
            }
        }

        if (totalRect.left < 0) {
            totalRect.left = 0;
        }

        if (totalRect.right > imageWidth) {
            totalRect.right = imageWidth;
        }
        Log.d("20190520devHloga", "after rect: "+totalRect);
        return totalRect;
    }

    /**
     * 取出所有單字,計算每個單字的RectF位置
     */
    private ArrayList<HashMap<String, Object>> getNewWordsAndRects(RectF rect,
                                                                   ArrayList<HashMap<String, Object>> wordsAndRects) {

        // Shifts each word rectangle in place by the crop origin; for example, a word at left 60
        // with crop left 40 moves to 20. The list then goes to Utility.resizeRects together with
        // the crop rectangle.
        for (int i = 0; i < wordsAndRects.size(); i++) {
            ((RectF) wordsAndRects.get(i).get("rect")).left = ((RectF) wordsAndRects
                    .get(i).get("rect")).left - rect.left;
            ((RectF) wordsAndRects.get(i).get("rect")).right = ((RectF) wordsAndRects
                    .get(i).get("rect")).right - rect.left;
            ((RectF) wordsAndRects.get(i).get("rect")).top = ((RectF) wordsAndRects
                    .get(i).get("rect")).top - rect.top;
            ((RectF) wordsAndRects.get(i).get("rect")).bottom = ((RectF) wordsAndRects
                    .get(i).get("rect")).bottom - rect.top;
        }
        return Utility.resizeRects(rect, wordsAndRects);
    }

    /**
     * Called after each accepted translation. With frequency 3, the count starts at 3 from
     * onResume and then goes 1, 2, 0, so every third result auto-saves to the current file. A
     * count of -1 skips saving.
     */
    private void doAutoStore() {
        if (mAutoStoreCount != -1) {
            mAutoStoreCount = (mAutoStoreCount + 1) % mAutoStoreFrequency;
            if (mAutoStoreCount == 0) {
                saveCurrentData(mCurrentFilePath, true);
            }
        }
    }

    /**
     * Save is not in this group, so with an empty field the save button still opens the file list.
     */
    private void enableFunctBtns(boolean enable) {

        clearButton.setEnabled(enable);
        shareButton.setEnabled(enable);
        voiceButton.setEnabled(enable);

    }

    /**
     * Enabling also returns to undo mode, so after a scan the first press removes that scan.
     */
    private void enableUndoRedoBtn(boolean enable) {
        if (enable) {
            mIsUndo = true;
            mUndoRedoButton.setImageResource(R.drawable.undo_selector);
        }
        mUndoRedoButton.setEnabled(enable);
    }

    private Boolean updateLangButton() {

        String langButtonText = mLangButton.getText().toString();
        final String langButtonArray[] = langButtonText.split(" > ");


        String recogLang = mRecognizeTransfer.getRecognizeID();
        String transLang = mRecognizeTransfer.getTranslationLanguageID();
        final String ocrString = Utility.convertLangCodeToXMLString(NewTranslation.this, recogLang);
        final String transString = Utility.convertLangCodeToXMLString(NewTranslation.this, transLang);


        log("uupdateLangeButton : ocrString = " + ocrString + " transString = " + transString);

        mLangButton.post(new Runnable() {
            @Override
            public void run() {
                mLangButton.setText(ocrString + " > " + transString);
            }
        });
        if (langButtonArray.length == 2 && !langButtonArray[0].equals(ocrString)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Back with unsaved text asks whether to save, discard or stay, and consumes the key.
     * Otherwise speech stops and the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String OCRText = mOcrEditText.getText().toString();

            if (mModified && OCRText.length() != 0) {
                mModified = false;
                AlertDialog.Builder myBuilder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);
                myBuilder.setMessage(R.string.save_file_modifed);
                myBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //存檔
                        if (mCurrentFilePath == null
                                || mCurrentFilePath.length() == 0
                                || (mCurrentFilePath.equals(mAutoStoreFilePath))) {
                            //彈出 輸入檔案名稱對話視窗
                            AlertDialog.Builder myBuilder = new AlertDialog.Builder(NewTranslation.this, R.style.ThemeAlertDialog);

                            final EditText name = new EditText(NewTranslation.this);
                            name.setText(Utility.getCurrentDate());
                            myBuilder.setView(name);

                            myBuilder.setPositiveButton(getString(R.string.save_and_share), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ttsManager != null)
                                        ttsManager.stopSpeak();

                                    //儲存檔案
                                    String saveFileName = Const.TEXT_DIR + name.getText().toString() + ".txt";
                                    saveCurrentData(saveFileName, false);

                                    Utility.shareFile(NewTranslation.this, saveFileName);
                                    finish();
                                }
                            });

                            myBuilder.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ttsManager != null)
                                        ttsManager.stopSpeak();

                                    //儲存檔案
                                    String saveFileName = Const.TEXT_DIR + name.getText().toString() + ".txt";
                                    saveCurrentData(saveFileName, false);
                                    finish();
                                }
                            });

                            myBuilder.show();
                        } else {//不是第一次存檔,則直接寫入檔案
                            saveCurrentData(mCurrentFilePath, false);
                            finish();
                        }
                    }
                });
                myBuilder.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ttsManager != null)
                            ttsManager.stopSpeak();
                        mCurrentFilePath = null;
                        dialog.dismiss();
                        finish();
                    }
                });
                myBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mModified = true;
                    }
                });
                myBuilder.show();
                // Returning true keeps the default back handling from closing the screen while the
                // prompt is open.
                return true;
            }
            if (ttsManager != null)
                ttsManager.stopSpeak();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the static sentence and image stores, closes speech, releases recognition, unbinds
     * view drawables and nulls the view fields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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
        mLangButton = null;
        mTransText = null;
        voiceButton = null;
        mOcrEditText = null;
        mUndoRedoButton = null;
        clearButton = null;
        saveButton = null;
        shareButton = null;

        if (mRecognizeTransfer != null)
            try {
                mRecognizeTransfer.Release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        mRecognizeTransfer = null;
        Utility.unbindDrawables(findViewById(R.id.RootView));
        System.gc();
    }

    /**
     * Shows the pen as off, disconnects it and sends bluetooth_disconnect to the main screen's
     * handler.
     */
    private void handleDisconnect() {
        mBluetoothView.setImageDrawable(getResources().getDrawable(
                R.drawable.bluetooth_off));
        mBluetoothView.setTag(false);
        mBluetoothMain.disconnectScanPen();
        main.mMainHandler.sendEmptyMessage(R.id.bluetooth_disconnect);
    }

    private void handleConnect() {
        mBluetoothView.setImageDrawable(getResources().getDrawable(
                R.drawable.bluetooth_on));
        mBluetoothView.setTag(true);
    }

    /**
     * Maps the pen's button to the action chosen in the stored preference: 0 undoes or redoes when
     * available, 1 shows the clear prompt when the OCR text is not blank, 2 speaks the OCR text, 3
     * speaks the translation, and 4 inserts a space at the cursor. Other values do nothing.
     */
    protected void handleCPenBtn() {
        if (mIsPause)
            return;
        int aTemp = PreferenceWPSManager.getInstance(this).getBehaviorTransKey();

        switch (aTemp) {
            case 0:
                if (mUndoRedoButton.isEnabled()) {
                    undoAndRedo();
                }
                break;
            case 1:
                if (!mOcrEditText.getText().toString().trim().isEmpty() && clearDialog == null) {
                    clearDialog = new AlertDialog.Builder(
                            NewTranslation.this, R.style.ThemeAlertDialog);
                    clearDialog.setMessage(R.string.clear_message);
                    clearDialog.setPositiveButton(R.string.clear_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    clear();
                                    clearDialog = null;
                                }
                            });
                    clearDialog.setNegativeButton(R.string.Com_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface arg0, int arg1) {
                                    clearDialog = null;
                                }
                            });
                    clearDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            clearDialog = null;
                        }
                    });
                    clearDialog.show();
                }
                break;
            case 2:
                if (ttsManager != null)
                    ocrVoiceSpeak();
                break;
            case 3:
                if (ttsManager != null)
                    transVoiceSpeak();
                break;
            case 4:
                int cursorPosition = mOcrEditText.getSelectionStart();
                BaseInputConnection textFieldInputConnection = new BaseInputConnection(mOcrEditText, false);
                int selectStart = mOcrEditText.getSelectionStart();
                // This inserts a space at the cursor. A newCursorPosition of 1 is
                // counted relative to the end of the committed text.
                textFieldInputConnection.commitText(" ", 1);
                break;
        }
    }

    /**
     * Handles request 2000 from the language button. Status 0 applies the returned engine and
     * languages; status 1 changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("20180619devLoga", "onActivityResult");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2000:
                    int STATUS = data.getExtras().getInt("RECOGNIZE_STATUS");
                    switch (STATUS) {
                        case 0:
                            int recogLangNumber = data.getExtras().getInt(
                                    "RECOGNIZE_SETTING_RECOG_LANGUAGE_MODE_NUMBER");

                            String transLang = data.getExtras().getString("RECOGNIZE_SETTING_TRANS_LANGUAGE");
                            mEngineMode = data.getExtras().getInt("RECOGNIZE_SETTING_ENGINE");
                            mRecognizeTransfer.setEngineMode(mEngineMode);
                            //此行為語言名稱
                            String recogLang = mRecognizeTransfer.setRecognizeLanguage(recogLangNumber);
                            Log.d("20180926devLoglog", "mTranslationLanguage: " + transLang);
                            Log.d("20180926devLoglog", "mEngineMode: " + mEngineMode);
                            Log.d("20180926devLoglog", "ocrString: " + recogLang);
                            if (transLang != null) {
                                mRecognizeTransfer.setTranslationLanguage(transLang);
                            }
                            // The right side of the label is the translation value exactly as it
                            // came back in the result.
                            mLangButton.setText(recogLang + " > " + transLang);
                            Log.d("20180926devLoglog", "b mRecognizeTransfer.getTranslationLanguageID(): " + mRecognizeTransfer.getTranslationLanguageID());
                            boolean bTempisChangeLanguage = false;
                            boolean bTempisChangeTranslation = false;//是否更變辭典

                            String aTempTrans;
                            int aTempID;
                            // The stored pair for the engine is compared with the new one before
                            // being overwritten. A new recognition language clears everything. A
                            // change of translation language alone empties the translation and,
                            // when online with text present, translates the current text again.
                            switch (mEngineMode) {
                                case 0:
                                    aTempTrans = mPreferenceWPSManager.getGoogleTranslateLanguage();
                                    aTempID = mPreferenceWPSManager.getGoogleRecognizeLanguageID();

                                    bTempisChangeTranslation = !aTempTrans.equals(mRecognizeTransfer.getTranslationLanguageID());
                                    bTempisChangeLanguage = aTempID != recogLangNumber;
                                    mPreferenceWPSManager.setGoogleRecognizeLanguage(recogLangNumber);
                                    mPreferenceWPSManager.setGoogleTranslateLanguage(mRecognizeTransfer.getTranslationLanguageID());
                                    Settings.setTranslationDictionary(0);
                                    break;
                                case 6:
                                    aTempTrans = mPreferenceWPSManager.getBaiduTranslateLanguage();
                                    aTempID = mPreferenceWPSManager.getBaiduRecognizeLanguageID();

                                    bTempisChangeTranslation = !aTempTrans.equals(mRecognizeTransfer.getTranslationLanguageID());
                                    bTempisChangeLanguage = aTempID != recogLangNumber;
                                    mPreferenceWPSManager.setBaiduRecognizeLanguageID(recogLangNumber);
                                    mPreferenceWPSManager.setBaiduTranslateLanguage(mRecognizeTransfer.getTranslationLanguageID());
                                    Settings.setTranslationDictionary(6);
                                    break;
                            }
                            if (bTempisChangeLanguage) {
                                clear();
                            } else if (bTempisChangeTranslation) {
                                mTransText.setText("");
                                if (!Utility.checkInternetConnection(NewTranslation.this)) {
                                    Toast.makeText(NewTranslation.this, getResources().getString(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();
                                    log("Internet is not available.");
                                    return;
                                }
                                if (mOcrEditText != null && mOcrEditText.getText() != null && mOcrEditText.getText().toString().length() > 0) {
                                    log("進行整句翻譯 : " + mOcrEditText);
                                    setTrace();
                                    String recogText = mOcrEditText.getText().toString().trim();
                                    mRecognizeTransfer.divideTranslation(recogText);
                                }
                            }
                            break;

                        case 1:
                            Log.d("20180926devLoglog", "onActivityResult 2");
                            break;

                    }
                    break;
            }
        }
    }

    @Override
    public void haveMultiScanPen(ArrayList<BluetoothDevice> arg0,
                                 ArrayList<Integer> arg1) {

    }

    @Override
    public void scanPenButton() {
        handleCPenBtn();

    }

    @Override
    public void scanPenImage(byte[] data) {
        if (data != null && data.length != 0)
            handleBitmap(data);

    }

    /**
     * Status 4 shows the pen as connected and 5 as disconnected; other statuses are ignored.
     */
    @Override
    public void scanPenStatus(int status, Intent intent) {
        switch (status) {
            case 4: {
                handleConnect();
                break;
            }
            case 5: {
                handleDisconnect();
                break;

            }
        }
    }

    @Override
    public void scanPenUpdateBattery(int arg0) {

    }

    @Override
    public void scanPenUpdateFirmware(String arg0) {

    }

    private int getTextScaleSize(int progress) {
        return (int) (10 + (progress * 30.0f / 100.0f));
    }

    private void log(String msg) {
    }

}
