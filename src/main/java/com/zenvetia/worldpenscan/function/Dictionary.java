/*
 * Runs the dictionary screen: a word comes either from a pen scan, which handleBitmap passes
 * through OCR and splits into words with rectangles, or from the search field, and the text
 * watchers send each change to delaySearchRunnable, which starts dictRunnable on a worker thread
 * to query the current engine. Engine results and scraped page fragments come back as messages to
 * mHandler on the UI thread. That handler renders the HTML into the result view, saves the word to
 * history through DBHelper, updates the bookmark toggle and may speak the word aloud. Google and
 * Baidu translations come from loading their pages in off-screen WebViews, whose JavaScript bridge
 * named HTML_OUT posts extracted fragments back to mHandler; the Baidu page is polled in 250 ms
 * slices for at most 60 retries. A lookup keeps the non-cancelable progress dialog up until a
 * result, a 30-second timeout, a no-network message or onPause dismisses it.
 */
package com.zenvetia.worldpenscan.function;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inventec.dreye.DreyeDefineView;
import com.zenvetia.exchange.ExchangeFile;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.BillingMain;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.engine.BaseEngine;
import com.zenvetia.worldpenscan.engine.BingEngine;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.GoogleEngine;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.ZenvetiaEngine;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.YahooEngine;
import com.zenvetia.worldpenscan.engine.YiXingEngine;
import com.zenvetia.worldpenscan.manager.MultiEngineManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.menu.CPenBtnBehaviorSetting;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.MyJavaScriptInterface;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dictionary extends BaseActivity {
    // Debug
    private static final boolean DEBUG = true;
    /**
     * Set by switchView to whichever view is showing results: the DreyeDefineView (which must be a
     * WebView subtype for this assignment to compile) or the plain result WebView.
     */
    private static WebView mActiveWebView = null;

    /**
     * These three statics are overwritten from the String[] carried by MSG_UPDATE_DICTIONARY when
     * a page-scraping engine is active, and mKey is also set by baiduTranslate. The -Hor/-Ver
     * orientation suffix is stripped before they are put into translator requests.
     */
    public static String mOcrLang = ""; // ex: en-Hor
    public static String mTransLang = ""; // ex: zh-TW-Ver
    public static String mKey = "";

    /**
     * mWebView shows ordinary results. mBrowser is an off-screen view reused for every Baidu
     * request. mBrowserForGoogle is replaced by a new WebView on each googleTranslate call.
     */
    private WebView mWebView;
    private WebView mBrowser;
    private WebView mBrowserForGoogle;
    private DreyeDefineView mDrEyeDefineView;
    private EditText mSearchText;
    private ImageButton dictButton;
    private ImageButton voiceButton;
    private ImageButton googleSearch;
    private ImageButton wikiSearch;
    private ImageButton youtubeSearch;
    private Button mLangButton;
    private ProgressDialog mPw;
    private DBHelper mDBHelper;
    private HistoryWordField mHistoryWord;
    private final String TAG = "Dictionary";
    /**
     * Runs on the UI thread. Every caller removes pending delaySearchRunnable callbacks before
     * posting, so at most one lookup is queued at a time.
     */
    private final Handler delaySearchTimer = new Handler();
    /**
     * Index into mWordsAndRects of the word now in the search field. It stays -1 until a scan
     * produces words, and clear() resets it.
     */
    private int mCurrentWordIndex = -1;
    /**
     * Delay in milliseconds before the next-word step of the pen button is applied. It is removed
     * and reposted on each press, so rapid presses collapse into one update.
     */
    private int EVENT_IGNORE_MS = 250;
    /**
     * Dictionary id captured when the language chooser opens. updateLangButton compares it with
     * the current id to decide whether to search again.
     */
    private int oldDictIndex = -1;
    /**
     * One-shot flag that handleBitmap and handleCPenBtn set before changing the search text.
     * mTextWatcher consumes it and starts the lookup at once instead of waiting for the user.
     */
    private boolean mDoDictByCPenBtn = false;
    /**
     * Set on every edit by mTextWatcher and cleared by delaySearchRunnable. The layout listener
     * uses it to start a lookup when the keyboard closes after an edit.
     */
    private boolean mIsNewKeyword = false;
    /**
     * Set by updateLangButton when the OCR-language part of the button label changes. updateLang
     * then clears the scan and text instead of searching again, and resets it afterwards.
     */
    private boolean mIsChangeOcr = false;
    /**
     * Set by DictTask when its result will arrive through the Google or Baidu page path. The
     * result handlers then build the history record from mMultiEngineBundle instead of mWord and
     * clear the flag.
     */
    private boolean mIsMultiEngigne = false;
    /**
     * Lets WordSearch.onPageFinished reset mGoOnce only once per Baidu request. It is set back to
     * false when use_baidu_translation starts a new request.
     */
    public boolean mIsPageFinish = false;
    /**
     * Loop condition of TimerThread. setTimer writes it from the UI thread and the worker thread,
     * and TimerThread clears it itself when a timeout is reported.
     */
    private boolean mIsSearching = false;
    private long mStartTime;
    /**
     * Holds the transliteration from a get_phonetics message until the next Google result merges
     * it into the page. It is then reset to empty so a later word does not inherit it.
     */
    private String mGooglePhonetics = "";

    /**
     * Translation text of the last MSG_UPDATE_DICTIONARY result, handed to doWebSearch as
     * transWord.
     */
    private String mActiveTrans = "";
    /**
     * These four fields hold the header and body HTML templates for Google and Baidu. They are
     * reloaded from assets before each request because the body's %s placeholder is replaced in
     * place by the result.
     */
    private String mGoogleHeader = "";
    private String mGoogleBody = "";
    private String mBaiduHeader = "";
    private String mBaiduBody = "";
    private String mHtml = "";
    /**
     * Translation from the last MSG_UPDATE_DICTIONARY bundle. It is inserted above the Google card
     * and stored as the translation field of history records.
     */
    private String mTransContent = "";
    /**
     * The engine's own webContent from the last MSG_UPDATE_DICTIONARY. It is copied to mHtml when
     * a Google or Baidu scrape reports arg1 == 0.
     */
    private String mAnotherWebContent = "";
    /**
     * Written by DictTask.doInBackground on a worker thread and read later on the UI thread,
     * either by onPostExecute or by the Google/Baidu result handlers in multi-engine mode.
     */
    private Bundle mMultiEngineBundle = null;
    private ImageButton mBookMarkButton = null;
    private AlertDialog mNoNetWorkPd = null;
    private AlertDialog mMustPairedPd = null;
    /**
     * Word the bookmark button acts on. While it is null, clicks on the bookmark button do
     * nothing.
     */
    private HistoryWordField mSearchResultWord = null;
    /**
     * A single record reused for main-engine results. Each MSG_UPDATE_DICTIONARY or Google/Baidu
     * result overwrites its fields in place, so mHistoryWord and mSearchResultWord may point at
     * this same object.
     */
    HistoryWordField mWord = new HistoryWordField();
    private ImageButton mClearButton;
    private ImageButton mShowLangBtn;

    public Dictionary() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById, and initViews must run before initLangs
        // because updateLangButton reads mLangButton.
        super.onCreate(savedInstanceState);
        log("onCreate");
        setContentView(R.layout.main_dictionary);
        final View activityRootView = findViewById(R.id.RootView);
        //防止游標被蓋到 反之按下鍵盤 回到原本位置
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The root view height minus the activity view height approximates the area taken
                // by the soft keyboard. For example, 1920 − 1100 = 820 exceeds 100, so the
                // keyboard counts as open: the language button is hidden and the search button
                // shown.
                int heightDiff = activityRootView.getRootView().getHeight()
                        - activityRootView.getHeight();
                if (heightDiff > 100) {
                    mLangButton.setVisibility(View.GONE);
                    mShowLangBtn.setVisibility(View.VISIBLE);
                } else {//鍵盤回到原本位置的時候
                    mLangButton.setVisibility(View.VISIBLE);
                    mShowLangBtn.setVisibility(View.GONE);
                    // When the keyboard is closed and the text has changed since the last lookup,
                    // a lookup is posted at once, or everything is cancelled if the field is
                    // empty.
                    if (mIsNewKeyword) {
                        String searchString = mSearchText.getText()
                                .toString();
                        if (searchString.length() == 0) {
                            if (mPw.isShowing()) {
                                mPw.dismiss();
                            }
                            delaySearchTimer.removeCallbacks(delaySearchRunnable);
                            setFunctBtnsEnable(false);
                        } else {
                            delaySearchTimer.removeCallbacks(delaySearchRunnable);
                            delaySearchTimer.postDelayed(delaySearchRunnable, 0);
                            setFunctBtnsEnable(true);
                        }
                    }
                }
                // Forces another layout pass so the swapped button visibility takes effect at
                // once.
                activityRootView.requestLayout();
                activityRootView.invalidate();
            }
        });
        mDBHelper = new DBHelper(this);
        mBrowser = new WebView(this);
        initViews();
        initLangs();
    }

    /**
     * Shows the bookmark toggle and picks its icon from the database state. An empty result from
     * duplicateBookmark means no bookmark matches the word, so the normal icon is used; otherwise
     * the pressed icon is shown.
     */
    private void ShowBookMarkButton(HistoryWordField word) {
        if (mDBHelper != null && mBookMarkButton != null) {
            mBookMarkButton.setVisibility(View.VISIBLE);

            if (mDBHelper.duplicateBookmark(word).isEmpty()) {
                mBookMarkButton.setImageResource(R.drawable.bookmarktag_normal);
            } else {
                mBookMarkButton.setImageResource(R.drawable.bookmarktag_down);
            }
        }
    }

    /**
     * Hides the toggle and drops mSearchResultWord, so clicks are ignored until a new result calls
     * ShowBookMarkButton.
     */
    private void ResetAndHideBookMarkButton() {
        mBookMarkButton.setTag(null);
        mBookMarkButton.setImageResource(R.drawable.bookmarktag_normal);
        mBookMarkButton.setVisibility(View.INVISIBLE);
        mSearchResultWord = null;
    }

    /**
     * Performs the same steps as ResetAndHideBookMarkButton.
     */
    private void HideBookMarkButton() {
        mBookMarkButton.setTag(null);
        mBookMarkButton.setImageResource(R.drawable.bookmarktag_normal);
        mBookMarkButton.setVisibility(View.INVISIBLE);
        mSearchResultWord = null;
    }

    private void initViews() {
        // relativeLayout, frameImage, mBluetoothView, mScanImage, scanImageHeight, mEngineManager
        // and the other fields not declared in this class belong to BaseActivity.
        relativeLayout = (RelativeLayout) findViewById(R.id.scanimage_layout);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, scanImageHeight));
        frameImage = (ImageView) findViewById(R.id.frame_imageView);
        frameImage.setVisibility(View.INVISIBLE);
        mBluetoothView = (ImageView) findViewById(R.id.bluetooth_status);
        mScanImage = (CustomImageView) findViewById(R.id.scan_image);
        // Touches on the scan image reach mHandler as SCANIMAGE_TOUCHED, which maps the x position
        // to a word.
        mScanImage.setReceiverHandler(mHandler);
        log("mWebView");
        mWebView = (WebView) findViewById(R.id.dictionary_webView);
        mDrEyeDefineView = (DreyeDefineView) findViewById(R.id.dictionary_dreye_view);
        mBookMarkButton = (ImageButton) findViewById(R.id.web_add_bookmark);
        mBookMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = mBookMarkButton.getTag();

                // A click only has an effect after a result has set mSearchResultWord; addBookMark
                // then toggles the bookmark state.
                if (mSearchResultWord == null) {
                    return;
                } else {
                    addBookMark();
                    log("bookmark added.");
                }
            }
        });
        log("mSearchText");
        mSearchText = (EditText) findViewById(R.id.dictionary_search);
        mSearchText.addTextChangedListener(mTextWatcher);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView searchText, int actionId,
                                          KeyEvent event) {
                boolean ret = false;
                // Only the keyboard's search action is consumed; any other action returns false so
                // the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ResetAndHideBookMarkButton();
                    String searchString = searchText.getText().toString();
                    if (searchString.length() == 0) {
                        if (mPw.isShowing()) {
                            mPw.dismiss();
                        }
                        delaySearchTimer.removeCallbacks(delaySearchRunnable);
                        setFunctBtnsEnable(false);
                    } else {
                        delaySearchTimer.removeCallbacks(delaySearchRunnable);
                        delaySearchTimer.postDelayed(delaySearchRunnable, 0);
                        setFunctBtnsEnable(true);
                    }
                    // Drops the highlight rectangle, since a typed word is not tied to any scanned
                    // word.
                    mScanImage.drawRect(null);
                    ret = true;
                }
                return ret;
            }

        });

        mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View aView, boolean aHasFocus) {
                if (aView == mSearchText) {
                    if (aHasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard visible while the field has focus; losing
                        // focus hides it through the window token.
                        imm.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                    }
                }
            }
        });

        // This second watcher only updates the clear button. mClearButton is assigned further
        // down, which works because the callback only fires on later text changes.
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence aString, int aStart, int aCount, int aAfter) {
            }

            @Override
            public void onTextChanged(CharSequence aString, int aStart, int aBefore, int aCount) {
                String getSearchKeyword = String.valueOf(aString);

                // Have search keyword
                if (getSearchKeyword.length() > 0) {
                    mClearButton.setBackgroundResource(R.drawable.cardholder_search_button_gone);
                    mClearButton.setVisibility(View.VISIBLE);
                    mClearButton.bringToFront();
                } else {
                    mClearButton.setBackgroundResource(R.drawable.cardholder_search_button);
                    mClearButton.setVisibility(View.GONE);
                    mClearButton.clearFocus();
                }
            }
        });

        mClearButton = (ImageButton) findViewById(R.id.cardholder_button_clear);
        if (mClearButton != null) {
            mClearButton.bringToFront();
            mClearButton.setVisibility(View.GONE);
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    mSearchText.setText("");
                    ResetAndHideBookMarkButton();
                }
            });
        }

        mShowLangBtn = (ImageButton) findViewById(R.id.dictionary_show_langbtn);
        mShowLangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, blanks the result view and dismisses any progress before
                // reposting the lookup for the current text. An empty field does nothing apart
                // from resetting the bookmark toggle.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                log("afterTextChanged");
                String searchString = mSearchText.getText().toString();
                ResetAndHideBookMarkButton();
                if (searchString.length() > 0) {
                    delaySearchTimer.removeCallbacks(delaySearchRunnable);
                    mWebView.loadUrl("about:blank");
                    if (mPw.isShowing()) {
                        mPw.dismiss();
                    }
                    delaySearchTimer.postDelayed(delaySearchRunnable, 0);
                    setFunctBtnsEnable(true);
                    mScanImage.drawRect(null);
                }
            }
        });

        mLangButton = (Button) findViewById(R.id.dictionary_switch_lang);
        mLangButton.setOnClickListener(langBtnListener);

        voiceButton = (ImageButton) findViewById(R.id.dictionary_voice);
        voiceButton.setOnClickListener(voiceBtnListener);

        dictButton = (ImageButton) findViewById(R.id.dictionary_bookmark);
        dictButton.setOnClickListener(dictBtnListener);
        // The dictionary picker stays disabled until text is present; setFunctBtnsEnable toggles
        // it together with the other action buttons.
        dictButton.setEnabled(false);
        googleSearch = (ImageButton) findViewById(R.id.dictionary_google_search);
        googleSearch.setOnClickListener(webSearchBtnListener);

        wikiSearch = (ImageButton) findViewById(R.id.dictionary_wiki_search);
        wikiSearch.setOnClickListener(webSearchBtnListener);

        setSearchEngineIcon();
        setTransEngineIcon();

        youtubeSearch = (ImageButton) findViewById(R.id.dictionary_youtube_search);
        youtubeSearch.setOnClickListener(webSearchBtnListener);
        // When Utility.convertIDToCode returns CN, the video button uses the Youku icon, and
        // doWebSearch then opens a Youku search instead of YouTube.
        if (Utility.convertIDToCode().equals("CN")) {
            youtubeSearch.setImageResource(R.drawable.youku_logo_selector);
        } else {
            youtubeSearch.setImageResource(R.drawable.youtube_logo_selector);
        }

        billingBtn = (ImageButton) findViewById(R.id.lang_billing_button);
        billingBtn.setOnClickListener(billingBtnListener);

        mEngineManager.setReceiverHandler(mHandler);
        // The dialog is not cancelable, so it disappears only when code dismisses it: on a result,
        // timeout, no network, an empty search or onPause.
        mPw = new ProgressDialog(this);
        mPw.setIcon(R.drawable.app_icon);
        mPw.setCancelable(false);
        setFunctBtnsEnable(false);
        mBrowser = new WebView(this);
        // Allows mixed secure and insecure content in the off-screen browser on Android 5.0 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBrowser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mBrowser.setWebChromeClient(new WebChromeClient());
        super.OpenCustomMenu(this, findViewById(R.id.menu_imageButton));
    }

    private void setSearchEngineIcon() {
        // A setting of 0 shows the Wikipedia icon and any other value shows the alternate
        // encyclopedia icon. doWebSearch makes the same choice when this button is clicked.
        int searchDictionary = Settings.getSearchDictionary();
        if (searchDictionary == 0) {
            wikiSearch.setImageResource(R.drawable.wiki_logo_selector);
        } else {
            wikiSearch.setImageResource(R.drawable.ne_logo_selector);
        }
    }

    private void setTransEngineIcon() {
        // In the CN region the button always shows Baidu; elsewhere a translation setting of 0
        // shows Google and any other value shows Baidu, the same branches doWebSearch follows.
        if (Utility.convertIDToCode().equals("CN")) {
            googleSearch.setImageResource(R.drawable.baidu_logo_selector);
        } else {
            int transDictionary = Settings.getTranslationDictionary();
            if (transDictionary == 0) {
                googleSearch.setImageResource(R.drawable.google_logo_selector);
            } else {
                googleSearch.setImageResource(R.drawable.baidu_logo_selector);
            }
        }
    }

    private void initLangs() {
        log("initLangs");
        // Mode 0 is the dictionary mode used here. Engines that need extra setup get it before the
        // first lookup: a view for one engine type, and dictionary files for the two file-based
        // types, but only when both the path and the file name are non-empty.
        SelectLangs.setCurrentMode(0);
        mEngineManager.setMode(0);
        BaseEngine currentEngine = mEngineManager.getCurrentEngine();
        if (currentEngine instanceof DrEyeEngine) {
            ((DrEyeEngine) currentEngine).setView(mDrEyeDefineView);
        }
        if (currentEngine instanceof StarDict) {
            String aPath = Settings.getStarDictFilePath();
            String aDictFileName = Settings.getStarDictFileName();
            if (aPath != null && !aPath.isEmpty() && aDictFileName != null && !aDictFileName.isEmpty()) {
                ((StarDict) currentEngine).initDictFiles(aPath, aDictFileName);
            }
        }
        if (currentEngine instanceof LingoesDict) {
            String aPath = Settings.getLingoesDictFilePath();
            String aDictFileName = Settings.getLingoesDictFileName();
            if (aPath != null && !aPath.isEmpty() && aDictFileName != null && !aDictFileName.isEmpty()) {
                ((LingoesDict) currentEngine).initDictFiles(aPath, aDictFileName);
            }
        }
        updateLangButton();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Cancels queued work before the screen goes away: focus, pending lookup and progress. A
        // running lookup thread is then interrupted, the code spins until it has ended, and the
        // reference is cleared.
        super.onPause();
        mSearchText.clearFocus();
        delaySearchTimer.removeCallbacks(delaySearchRunnable);
        if (mPw.isShowing()) {
            mPw.dismiss();
        }
        synchronized (this) {
            if (currentTask != null) {
                log("currentTask != null");
                currentTask.interrupt();
                while (currentTask.isAlive()) {
                }
                currentTask = null;
                log("currentTask = null");
            }
        }
    }

    /**
     * Enables or disables the voice, dictionary picker and three web-search buttons together. They
     * are enabled only while the search field has text.
     */
    private void setFunctBtnsEnable(Boolean enable) {
        voiceButton.setEnabled(enable);
        dictButton.setEnabled(enable);
        googleSearch.setEnabled(enable);
        wikiSearch.setEnabled(enable);
        youtubeSearch.setEnabled(enable);
    }

    /**
     * Runs on the thread started by delaySearchRunnable. Operator precedence makes the condition
     * (id != 0 && id != 5) || connected, so only dictionaries 0 and 5 need a network check. For
     * example, id 3 skips the check, while id 0 with no connection posts
     * MSG_NETWORK_NOT_AVAILABLE.
     */
    Runnable dictRunnable = new Runnable() {
        public void run() {
            log("mEngineManager.getCurrentDictId() == "
                    + mEngineManager.getCurrentDictId());
            if (mEngineManager.getCurrentDictId() != 0
                    && mEngineManager.getCurrentDictId() != 5
                    || Utility.checkInternetConnection(Dictionary.this)) {
                if (mSearchText != null && mSearchText.getText() != null) {
                    String searchString = mSearchText.getText()
                            .toString();
                    log("searchString = " + searchString);
                    if (searchString.length() == 0) {
                        return;
                    }
                    mHistoryWord = null;
                    if (mEngineManager != null) {
                        mEngineManager.setReceiverHandler(mHandler);
                        // doDictionary returns before the result arrives; the engine manager
                        // reports back through mHandler. The timer thread starts after the call to
                        // catch searches that take 30 seconds or more.
                        mEngineManager.doDictionary(searchString);
                        // 計算搜尋時間
                        mStartTime = System.currentTimeMillis();
                        setTimer(true);
                        new Thread(new TimerThread()).start();
                    }
                }
            } else {
                if (mPw.isShowing()) {
                    mPw.dismiss();
                }
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = Const.MSG_NETWORK_NOT_AVAILABLE;
                    mHandler.sendMessage(msg);
                }
                return;
            }
        }
    };

    /**
     * Posted on the UI thread by every lookup trigger. It runs these steps in order: stop any
     * previous lookup thread and wait for it to end, create a new one, switch to the engine's
     * result view, start the thread, show progress and hide the keyboard. Id 4 only changes which
     * message is logged.
     */
    final Runnable delaySearchRunnable = new Runnable() {
        public void run() {
            boolean bDrEyeUsed = false;
            if (mEngineManager != null) {
                if (mEngineManager.getCurrentDictId() == 4) {
                    bDrEyeUsed = true;
                } else {
                    bDrEyeUsed = false;
                }
            }

            synchronized (this) {
                if (bDrEyeUsed) {
                    log("DrEyeView Used");
                } else {
                    log("General WebView used");
                }

                if (currentTask != null) {
                    log("currentTask != null");
                    currentTask.interrupt();
                    log("hold be");
                    while (currentTask.isAlive()) {
                    }
                    log("hold");
                    currentTask = null;
                    log("currentTask = null");
                }
                // The thread is created inside the lock but started after switchView, so the
                // result view is blanked before any result can arrive.
                currentTask = new Thread(dictRunnable);
            }
            switchView(mEngineManager.getCurrentEngine());
            currentTask.start();
            // Clearing the flag stops the keyboard-closed branch of the layout listener from
            // posting this lookup a second time.
            mIsNewKeyword = false;
            if (!mPw.isShowing()) {
                if (mWebView == null) {
                    mWebView = (WebView) findViewById(R.id.dictionary_webView);
                }
                if (!mPw.isShowing()) {
                    mPw.show();
                }
            }
            setFunctBtnsEnable(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
    };

    /**
     * Thread running dictRunnable. It is cleared when MSG_UPDATE_DICTIONARY arrives, so a later
     * lookup does not wait on a thread that has already delivered its result.
     */
    private Thread currentTask = null;
    /**
     * Every asynchronous result reaches the UI thread here, dispatched on msg.what: engine
     * updates, Google and Baidu scrape results, Baidu polling checks, scan touches, network errors
     * and timeouts.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage = " + msg.what);
            // Sent by the JavaScript bridge created in googleTranslate. In both branches arg1 == 0
            // means no scraped HTML is used: the engine's own page is shown instead.
            if (msg.what == R.id.google_translation_results) {
                setTimer(false);
                if (mIsMultiEngigne) {
                    SearchEngineManager.mIsUseJavaScripeGoogle = false;
                    mIsMultiEngigne = false;
                    // The page DictTask fetched, stored under newHtml, is shown, and a history
                    // record is built from the same bundle. The bookmark flag is taken from
                    // whether a matching bookmark already exists.
                    if (msg.arg1 == 0) {
                        String tempWebContent = mMultiEngineBundle
                                .getString("newHtml");
                        if (mMultiEngineBundle != null) {
                            HistoryWordField word = new HistoryWordField();
                            word.id = Utility.getUniqueID(10);
                            word.data = mMultiEngineBundle.getString("data");
                            word.dataLang = ExchangeFile.convertCountryName(mMultiEngineBundle
                                    .getString("dataLang"));
                            word.trans = mMultiEngineBundle.getString("trans");
                            word.transLang = ExchangeFile.convertCountryName(mMultiEngineBundle
                                    .getString("transLang"));
                            word.searchEngine = convertDictName(mMultiEngineBundle
                                    .getString("searchEngine"));
                            word.webContent = mMultiEngineBundle
                                    .getString("newHtml");
                            word.useLocalTTS = 0;
                            word.createTime = Utility.getCurrentDate();
                            word.lastUsedTime = Utility.getCurrentDate();

                            if (mDBHelper.duplicateBookmark(word).isEmpty()) {
                                word.isBookmark = 0;
                            } else {
                                word.isBookmark = 1;
                            }

                            if (ttsManager != null && ttsManager.isSupportLocalTts(word.transLang)) {
                                word.useLocalTTS = 1;
                            }

                            if (mDBHelper.addHistory(word)) {
                                mHistoryWord = word;
                            }
                            log("要設立書籤的內容 = " + mSearchResultWord);
                            mSearchResultWord = word;
                            ShowBookMarkButton(word);
                        }
                        if (Settings.getAutoSpeakref() == 1) {
                            if (ttsManager == null) {
                                ttsManager = TtsManager.getInstance(Dictionary.this);
                            }
                            String[] orcAndTransLang = mEngineManager.getCurrentLang();
                            if (!ttsManager.isSpeaking()) {
                                ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, false);
                            }
                        }
                        showWebView(Dictionary.this, tempWebContent, mWebView);
                    } else {
                        String googleResult = "";
                        if (mMultiEngineBundle != null) {
                            googleResult = mMultiEngineBundle
                                    .getString("trans");
                        }
                        String temp = (String) msg.obj;
                        // Scraped card HTML is cleaned before use. A card without gt-cd-pos is
                        // treated as having no explanation entries and is passed through
                        // Utility.replaceNoExplainText.
                        temp = filterHtmlTag(temp);
                        boolean hasExplain = true;

                        if (!temp.contains("gt-cd-pos")) {
                            hasExplain = false;
                            temp = Utility.replaceNoExplainText(temp);
                        }

                        String phoneticsText = temp, finalText;

                        // The translation is inserted into the gt-cd-tl block at size 20. The end
                        // marker is <div> when explanation entries exist and </div> when they do
                        // not.
                        if (!googleResult.equals("")) {
                            if (hasExplain) {
                                phoneticsText = Utility.insertText(temp, "<div class=\"gt-cd-tl\">", "<div>",
                                        googleResult, "　", "", "20", true);
                            } else {
                                phoneticsText = Utility.insertText(temp, "<div class=\"gt-cd-tl\">", "</div>",
                                        googleResult, "　", "", "20", true);
                            }
                        }

                        // The phonetics go into the same block at size 16, between slashes. Their
                        // end marker follows the translation's choice unless there is no
                        // translation, in which case it is chosen again by hasExplain.
                        if (!mGooglePhonetics.equals("")) {
                            if (!googleResult.equals("")) {
                                finalText = Utility.insertText(phoneticsText, "<div class=\"gt-cd-tl\">", "<div>",
                                        mGooglePhonetics, "&nbsp&nbsp/", "/", "16", false);
                            } else {
                                if (!hasExplain) {
                                    finalText = Utility.insertText(phoneticsText, "<div class=\"gt-cd-tl\">", "</div>",
                                            mGooglePhonetics, "&nbsp&nbsp/", "/", "16", false);
                                } else {
                                    finalText = Utility.insertText(phoneticsText, "<div class=\"gt-cd-tl\">", "<div>",
                                            mGooglePhonetics, "&nbsp&nbsp/", "/", "16", false);
                                }
                            }
                            // String.replace substitutes every %s in the freshly loaded body
                            // template with the assembled card.
                            mGoogleBody = mGoogleBody.replace("%s", finalText);
                        } else {
                            mGoogleBody = mGoogleBody.replace("%s", phoneticsText);
                        }

                        // With no entries, no translation and no phonetics, nothing useful was
                        // scraped, so the engine's own HTML is shown instead.
                        if (!hasExplain && googleResult.equals("") && mGooglePhonetics.equals("")) {
                            mHtml = new String(mMultiEngineBundle.getString("newHtml"));
                        } else {
                            mHtml = new String(mGoogleHeader + mGoogleBody);
                            // A card carrying the hidden-block marker gets its gt-cd-t element
                            // changed through Utility.replaceText.
                            if (mHtml.contains("<div class=\"gt-cd gt-cd-mbd gt-cd-baf\" style=\"display: none;")) {
                                String finalResult = Utility.replaceText(mHtml, "<div class=\"gt-cd-t\">", "normal");
                                mHtml = finalResult;
                            }
                        }
                        // Cleared here so phonetics from this word cannot leak into the next
                        // Google result.
                        mGooglePhonetics = "";
                        showWebView(Dictionary.this, mHtml, mWebView);
                        if (mMultiEngineBundle != null) {
                            HistoryWordField word = new HistoryWordField();
                            word.id = Utility.getUniqueID(10);
                            word.data = mMultiEngineBundle.getString("data");
                            word.dataLang = ExchangeFile.convertCountryName(mMultiEngineBundle
                                    .getString("dataLang"));
                            word.trans = mMultiEngineBundle.getString("trans");
                            word.transLang = ExchangeFile.convertCountryName(mMultiEngineBundle
                                    .getString("transLang"));
                            word.searchEngine = convertDictName(mMultiEngineBundle
                                    .getString("searchEngine"));
                            word.webContent = mHtml;
                            word.useLocalTTS = 0;
                            word.createTime = Utility.getCurrentDate();
                            word.lastUsedTime = Utility.getCurrentDate();

                            if (mDBHelper.duplicateBookmark(word).isEmpty()) {
                                word.isBookmark = 0;
                            } else {
                                word.isBookmark = 1;
                            }

                            if (ttsManager != null && ttsManager.isSupportLocalTts(word.transLang)) {
                                word.useLocalTTS = 1;
                            }

                            if (mDBHelper.addHistory(word)) {
                                mHistoryWord = word;
                            }
                            log("要設立書籤的內容 = " + mSearchResultWord);
                            mSearchResultWord = word;
                            ShowBookMarkButton(word);
                        }
                    }
                } else {
                    SearchEngineManager.mIsUseJavaScripeGoogle = false;
                    if (msg.arg1 == 0) {
                        // Shows the main engine's page kept in mWord. mHtml takes the copy saved
                        // as mAnotherWebContent so the history record below stores that page.
                        showWebView(Dictionary.this, mWord.webContent, mWebView);
                        mWebView.requestFocus();
                        mHtml = new String(mAnotherWebContent);
                    } else {
                        // In single-engine mode the translation comes from the last
                        // MSG_UPDATE_DICTIONARY bundle, not from a DictTask bundle.
                        String googleResult = mTransContent;
                        String temp = (String) msg.obj;
                        temp = filterHtmlTag(temp);
                        String finalText = "";
                        boolean hasExplain = true;

                        if (!temp.contains("gt-cd-pos")) {
                            hasExplain = false;
                            temp = Utility.replaceNoExplainText(temp);
                        }

                        String phoneticsText = temp;

                        if (!googleResult.equals("")) {
                            if (hasExplain) {
                                phoneticsText = Utility.insertText(temp, "<div class=\"gt-cd-tl\">", "<div>",
                                        googleResult, "　", "", "20", true);
                            } else {
                                phoneticsText = Utility.insertText(temp, "<div class=\"gt-cd-tl\">", "</div>",
                                        googleResult, "　", "", "20", true);
                            }
                        }

                        if (!mGooglePhonetics.equals("")) {
                            if (!googleResult.equals("")) {
                                finalText = Utility.insertText(phoneticsText, "<div class=\"gt-cd-tl\">", "<div>",
                                        mGooglePhonetics, "&nbsp&nbsp/", "/", "16", false);
                            } else {
                                if (!hasExplain) {
                                    finalText = Utility.insertText(phoneticsText, "<div class=\"gt-cd-tl\">", "</div>",
                                            mGooglePhonetics, "&nbsp&nbsp/", "/", "16", false);
                                } else {
                                    finalText = Utility.insertText(phoneticsText, "<div class=\"gt-cd-tl\">", "<div>",
                                            mGooglePhonetics, "&nbsp&nbsp/", "/", "16", false);
                                }
                            }
                            mGoogleBody = mGoogleBody.replace("%s", finalText);
                        } else {
                            mGoogleBody = mGoogleBody.replace("%s", phoneticsText);
                        }

                        if (!hasExplain && googleResult.equals("") && mGooglePhonetics.equals("")) {
                            mHtml = new String(mWord.webContent);
                        } else {
                            mGoogleBody = mGoogleBody.replace("%s", finalText);
                            mHtml = new String(mGoogleHeader + mGoogleBody);
                            if (mHtml.contains("<div class=\"gt-cd gt-cd-mbd gt-cd-baf\" style=\"display: none;")) {
                                String finalResult = Utility.replaceText(mHtml, "<div class=\"gt-cd-t\">", "normal");
                                mHtml = finalResult;
                            }
                        }
                        mGooglePhonetics = "";
                        showWebView(Dictionary.this, mHtml, mWebView);
                    }

                    // result from google translate
                    BaseEngine currentEngine = mEngineManager.getCurrentEngine();
                    String engine = "";
                    if (currentEngine instanceof BingEngine) {
                        engine = "Bing";
                    } else if (currentEngine instanceof YahooEngine) {
                        engine = "Yahoo";
                    } else if (currentEngine instanceof GoogleEngine) {
                        engine = "Google";
                    } else if (currentEngine instanceof YiXingEngine) {
                        engine = "YiXing";
                    } else if (currentEngine instanceof ZenvetiaEngine) {
                        engine = "Zenvetia";
                    } else if (currentEngine instanceof CollinsEngine) {
                        engine = "Collins";
                    } else if (currentEngine instanceof DrEyeEngine) {
                        engine = "Dr.eye";
                    } else if (currentEngine instanceof BaiDuEngine) {
                        engine = "Baidu";
                    } else if (currentEngine instanceof StarDict) {
                        engine = "StarDict";
                    }

                    // mWord is refilled from the statics set when the Google path was chosen.
                    // isBookmark starts at 0 here without a duplicate check, while
                    // ShowBookMarkButton still picks the icon from the database.
                    mWord.id = Utility.getUniqueID(10);
                    mWord.data = mKey;
                    mWord.dataLang = ExchangeFile.convertCountryName(mOcrLang);
                    mWord.trans = mTransContent;
                    mWord.transLang = ExchangeFile.convertCountryName(mTransLang);
                    mWord.searchEngine = convertDictName(engine);
                    mWord.webContent = mHtml;
                    mWord.useLocalTTS = 0;
                    mWord.createTime = Utility.getCurrentDate();
                    mWord.lastUsedTime = Utility.getCurrentDate();
                    mWord.isBookmark = 0;
                    ShowBookMarkButton(mWord);
                    if (ttsManager != null && ttsManager.isSupportLocalTts(mWord.transLang)) {
                        mWord.useLocalTTS = 1;
                    }
                    if (mDBHelper.addHistory(mWord)) {
                        mHistoryWord = mWord;
                    }

                    log("要設立書籤的內容 = " + mSearchResultWord);
                    mSearchResultWord = mWord;

                    if (Settings.getAutoSpeakref() == 1) {
                        if (ttsManager == null) {
                            ttsManager = TtsManager.getInstance(Dictionary.this);
                        }
                        String[] orcAndTransLang = mEngineManager.getCurrentLang();
                        if (!ttsManager.isSpeaking()) {
                            ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, false);
                        }
                    }

                    log("########## word.webContent = " + mWord.webContent);
                    log("########## if hide bookmark button? " + (mWord.webContent.contains(getString(R.string.translation_no_result)) || mWord.webContent.isEmpty()));
                    // A result that is empty or contains the localized no-result text cannot be
                    // bookmarked, so the toggle is hidden again.
                    if (mWord.webContent.isEmpty() || mWord.webContent.contains(getString(R.string.translation_no_result))) {
                        ResetAndHideBookMarkButton();
                    }
                }
                if (mPw.isShowing()) {
                    mPw.dismiss();
                }
                setTimer(false);
            } else if (msg.what == R.id.get_phonetics) {
                if (msg.obj != null) {
                    mGooglePhonetics = (String) msg.obj;
                }
            } else if (msg.what == R.id.use_google_translation) {
                // Templates are reloaded for each request because the previous result already
                // replaced their %s placeholder. Orientation suffixes are then stripped, for
                // example zh-TW-Ver becomes zh-TW.
                mGoogleHeader = initFile(Dictionary.this, "Header_Google.html");
                mGoogleBody = initFile(Dictionary.this, "BodyDictionary_Google.html");
                String transLangg = mTransLang;
                if (transLangg.contains("-Ver") || transLangg.contains("-Hor")) {
                    transLangg = transLangg.replace("-Ver", "").replace("-Hor", "");
                }
                String ocrLang = mOcrLang;
                if (ocrLang.contains("-Ver") || ocrLang.contains("-Hor")) {
                    ocrLang = ocrLang.replace("-Ver", "").replace("-Hor", "");
                }
                googleTranslate(Dictionary.this, ocrLang, transLangg, mKey, mHandler, R.id.google_translation_results);
            } else if (msg.what == R.id.use_baidu_translation) {
                // Resetting mIsPageFinish lets WordSearch.onPageFinished re-arm mGoOnce once for
                // this request. The timeout timer is restarted, since this request is separate
                // from the engine lookup.
                mIsPageFinish = false;
                mStartTime = System.currentTimeMillis();
                setTimer(true);
                new Thread(new TimerThread()).start();
                mBaiduHeader = initFile(Dictionary.this, "Header_Baidu.html");
                mBaiduBody = initFile(Dictionary.this, "BodyDictionary_Baidu.html");
                String transLangg = mTransLang;
                if (transLangg.contains("-Ver") || transLangg.contains("-Hor")) {
                    transLangg = transLangg.replace("-Ver", "").replace("-Hor", "");
                }
                String ocrLang = mOcrLang;
                if (ocrLang.contains("-Ver") || ocrLang.contains("-Hor")) {
                    ocrLang = ocrLang.replace("-Ver", "").replace("-Hor", "");
                }
                baiduTranslate(Dictionary.this, ocrLang, transLangg, mKey, mHandler, R.id.baidu_translation_results);
            } else if (msg.what == R.id.baidu_translation_results) {
                setTimer(false);
                // Several polling paths can post this message. mBoolBaiduSearchFinish makes only
                // the first one count, and removing all callbacks on mBaiduQueryHandler stops the
                // polling chain.
                if (!mBoolBaiduSearchFinish) {
                    mBaiduQueryHandler.removeCallbacksAndMessages(null);
                    mBoolBaiduSearchFinish = true;

                    String[] searchResult;
                    searchResult = new String[2];
                    String[] langs = mEngineManager.getCurrentLang();
                    BaseEngine currentEngine = mEngineManager.getCurrentEngine();
                    String engine = "";

                    // Maps the current engine's class to the label stored with history records, as
                    // in the Google branch.
                    if (currentEngine instanceof BingEngine) {
                        engine = "Bing";
                    } else if (currentEngine instanceof YahooEngine) {
                        engine = "Yahoo";
                    } else if (currentEngine instanceof GoogleEngine) {
                        engine = "Google";
                    } else if (currentEngine instanceof YiXingEngine) {
                        engine = "YiXing";
                    } else if (currentEngine instanceof ZenvetiaEngine) {
                        engine = "Zenvetia";
                    } else if (currentEngine instanceof CollinsEngine) {
                        engine = "Collins";
                    } else if (currentEngine instanceof DrEyeEngine) {
                        engine = "Dr.eye";
                    } else if (currentEngine instanceof BaiDuEngine) {
                        engine = "Baidu";
                    } else if (currentEngine instanceof StarDict) {
                        engine = "StarDict";
                    }

                    if (mIsMultiEngigne) {
                        SearchEngineManager.mIsUseJavaScripeBaidu = false;
                        mIsMultiEngigne = false;
                        // arg1 == 0 arrives when polling gave up or found nothing. The body is
                        // then filled with the localized no-result text and the translation is
                        // stored as empty.
                        if (msg.arg1 == 0) {
                            searchResult[0] = "";
                            mBaiduBody = mBaiduBody.replace("%s", getResources().getString(R.string.translation_no_result));
                            String mHtml = new String(mBaiduHeader + mBaiduBody);
                            searchResult[1] = mHtml;

                            String tempWebContent = searchResult[1];
                            HistoryWordField word = new HistoryWordField();
                            word.id = Utility.getUniqueID(10);
                            word.data = mSearchText.getText().toString();
                            word.dataLang = ExchangeFile.convertCountryName(langs[0]);
                            word.trans = searchResult[0];
                            word.transLang = ExchangeFile.convertCountryName(langs[1]);
                            word.searchEngine = convertDictName(engine);
                            word.webContent = searchResult[1];
                            word.useLocalTTS = 0;
                            word.createTime = Utility.getCurrentDate();
                            word.lastUsedTime = Utility.getCurrentDate();

                            if (mDBHelper.duplicateBookmark(word).isEmpty()) {
                                word.isBookmark = 0;
                            } else {
                                word.isBookmark = 1;
                            }

                            if (ttsManager != null && ttsManager.isSupportLocalTts(word.transLang)) {
                                word.useLocalTTS = 1;
                            }
                            if (mDBHelper.addHistory(word)) {
                                mHistoryWord = word;
                            }
                            log("要設立書籤的內容 = " + mSearchResultWord);
                            mSearchResultWord = word;
                            ShowBookMarkButton(word);

                            if (Settings.getAutoSpeakref() == 1) {
                                if (ttsManager == null) {
                                    ttsManager = TtsManager.getInstance(Dictionary.this);
                                }
                                String[] orcAndTransLang = mEngineManager.getCurrentLang();
                                boolean canSpeak = true;
                                // Auto-speak is skipped with a toast when checkBaiduSpeak rejects
                                // the OCR language code.
                                if (!checkBaiduSpeak(orcAndTransLang[0])) { // Baidu does not offer audio for this language
                                    canSpeak = false;
                                }
                                if (canSpeak) {
                                    if (!ttsManager.isSpeaking()) {
                                        ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, false);
                                    }
                                } else {
                                    Toast.makeText(Dictionary.this, R.string.tts_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                            showWebView(Dictionary.this, tempWebContent, mWebView);
                        } else {
                            // Otherwise msg.obj is a String[] holding the translation first and
                            // the body HTML second.
                            String[] result = (String[]) msg.obj;
                            searchResult[0] = result[0];
                            String temp = result[1];

                            mBaiduBody = mBaiduBody.replace("%s", temp);
                            String mHtml = new String(mBaiduHeader + mBaiduBody);
                            showWebView(Dictionary.this, mHtml, mWebView);

                            HistoryWordField word = new HistoryWordField();
                            word.id = Utility.getUniqueID(10);
                            word.data = mSearchText.getText().toString();
                            word.dataLang = ExchangeFile.convertCountryName(langs[0]);
                            word.trans = searchResult[0];
                            word.transLang = ExchangeFile.convertCountryName(langs[1]);
                            word.searchEngine = convertDictName(engine);
                            word.webContent = mHtml;
                            word.useLocalTTS = 0;
                            word.createTime = Utility.getCurrentDate();
                            word.lastUsedTime = Utility.getCurrentDate();

                            if (mDBHelper.duplicateBookmark(word).isEmpty()) {
                                word.isBookmark = 0;
                            } else {
                                word.isBookmark = 1;
                            }

                            if (ttsManager != null && ttsManager.isSupportLocalTts(word.transLang)) {
                                word.useLocalTTS = 1;
                            }
                            if (mDBHelper.addHistory(word)) {
                                mHistoryWord = word;
                            }
                            log("要設立書籤的內容 = " + mSearchResultWord);
                            mSearchResultWord = word;
                            ShowBookMarkButton(word);
                        }
                    } else {
                        SearchEngineManager.mIsUseJavaScripeBaidu = false;
                        // As in the Google branch, arg1 == 0 falls back to the main engine's page
                        // saved by MSG_UPDATE_DICTIONARY.
                        if (msg.arg1 == 0) {
                            showWebView(Dictionary.this, mWord.webContent, mWebView);
                            mWebView.requestFocus();
                            mHtml = new String(mAnotherWebContent);
                        } else {
                            String[] result = (String[]) msg.obj;
                            searchResult[0] = result[0];
                            String temp = result[1];

                            mBaiduBody = mBaiduBody.replace("%s", temp);
                            String mHtml = new String(mBaiduHeader + mBaiduBody);
                            showWebView(Dictionary.this, mHtml, mWebView);
                        }

                        // result from baidu translate
                        mWord.id = Utility.getUniqueID(10);
                        mWord.data = mKey;
                        mWord.dataLang = ExchangeFile.convertCountryName(mOcrLang);
                        mWord.trans = mTransContent;
                        mWord.transLang = ExchangeFile.convertCountryName(mTransLang);
                        mWord.searchEngine = convertDictName(engine);
                        mWord.webContent = mHtml;
                        mWord.useLocalTTS = 0;
                        mWord.createTime = Utility.getCurrentDate();
                        mWord.lastUsedTime = Utility.getCurrentDate();
                        mWord.isBookmark = 0;
                        ShowBookMarkButton(mWord);
                        if (ttsManager != null && ttsManager.isSupportLocalTts(mWord.transLang)) {
                            mWord.useLocalTTS = 1;
                        }
                        if (mDBHelper.addHistory(mWord)) {
                            mHistoryWord = mWord;
                        }
                        log("要設立書籤的內容 = " + mSearchResultWord);
                        mSearchResultWord = mWord;

                        if (Settings.getAutoSpeakref() == 1) {
                            if (ttsManager == null) {
                                ttsManager = TtsManager.getInstance(Dictionary.this);
                            }
                            String[] orcAndTransLang = mEngineManager.getCurrentLang();
                            if (!ttsManager.isSpeaking()) {
                                ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, false);
                            }
                        }

                        log("########## word.webContent = " + mWord.webContent);
                        log("########## if hide bookmark button? " + (mWord.webContent.contains(getString(R.string.translation_no_result)) || mWord.webContent.isEmpty()));
                        if (mWord.webContent.isEmpty() || mWord.webContent.contains(getString(R.string.translation_no_result))) {
                            ResetAndHideBookMarkButton();
                        }
                    }

                    if (mPw.isShowing()) {
                        mPw.dismiss();
                    }
                    // Blanks the off-screen browser so the next Baidu request starts from an empty
                    // page.
                    mBrowser.loadUrl("about:blank");
                }
            } else if (msg.what == R.id.check_html_results) {
                // Sent back by the JavaScript bridge while the Baidu page is being read. arg1
                // selects which page layout to query next. Once mRetryCount reaches MAX_WAIT_TIME
                // / EACH_RETRY_SLICE_TIME, which is 15000 / 250 = 60, any case reports an empty
                // Baidu result instead.
                switch (msg.arg1) {
                    case -1: {
                        if (mRetryCount >= (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                            Message message = new Message();
                            message.what = R.id.baidu_translation_results;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                        } else {
                            mBrowser.loadUrl("javascript:window.HTML_OUT.showHTML2(" +
                                    "'<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>', " +
                                    "document.getElementById('j-textarea').value);");
                        }
                        break;
                    }
                    case 1: {
                        if (mRetryCount >= (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                            Message message = new Message();
                            message.what = R.id.baidu_translation_results;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                        } else {
                            // Reads the result container of the layout that has a middle app bar,
                            // together with the current input text, so the bridge can match the
                            // result to the query.
                            mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContent2(" +
                                    "document.getElementsByClassName('fanyi-sfr-container with-middle-app-bar')[0].innerHTML, " +
                                    "document.getElementById('j-textarea').value);");
                        }
                        break;
                    }
                    case 2: {
                        if (mRetryCount >= (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                            Message message = new Message();
                            message.what = R.id.baidu_translation_results;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                        } else {
                            mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContent2(" +
                                    "document.getElementsByClassName('fanyi-sfr-container with-middle-app-bar')[0].innerHTML, " +
                                    "document.getElementById('j-textarea').value);");
                        }
                        break;
                    }
                    case 0: {
                        if (mRetryCount >= (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                            Message message = new Message();
                            message.what = R.id.baidu_translation_results;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                        } else {
                            // The container class here has no app-bar qualifier. Control then
                            // continues into case 3.
                            mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContentWithoutAppBar2(" +
                                    "document.getElementsByClassName('fanyi-sfr-container')[0].innerHTML, " +
                                    "document.getElementById('j-textarea').value);");
                        }
                        // continues with the suggestion-item check below
                    }
                    case 3: {
                        // TEST_SUG_ITEM, 只要取得一個結果:翻譯
                        Log.d("Pat20180205", "TEST_SUG_ITEM, 只要取得一個結果:翻譯, 進行解析");
                        if (mRetryCount >= (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                            Message message = new Message();
                            message.what = R.id.baidu_translation_results;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);
                        } else {
                            // Only this case advances mRetryCount. Cases -1, 1 and 2 re-query
                            // without counting, so they reach the limit only through increments
                            // made elsewhere.
                            mRetryCount++;
                            // 取得建議的第1個搜尋項目:翻譯
                            mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContentSugItems(" +
                                    "document.getElementsByClassName('sug-wrap')[0].innerHTML, " +
                                    "document.getElementById('j-textarea').value);");
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (msg.what == SearchEngineManager.MSG_UPDATE_DICTIONARY) {
                Log.d("20160322kimLogbb", "10");
                log("MSG_UPDATE_DICTIONARY");
                // The engine has delivered its result, so later lookups no longer need to
                // interrupt this thread.
                currentTask = null;

                Message msga = new Message();

                // When the engine manager has flagged the Google or Baidu page path, msg.obj
                // carries the source language, target language and keyword, in that order, for the
                // follow-up scrape.
                if (SearchEngineManager.mIsUseJavaScripeGoogle) {
                    if (msg.obj != null) {
                        String[] OcrTranLangKey = (String[]) msg.obj;

                        mOcrLang = OcrTranLangKey[0];
                        mTransLang = OcrTranLangKey[1];
                        mKey = OcrTranLangKey[2];
                    }
                } else if (SearchEngineManager.mIsUseJavaScripeBaidu && msg.obj != null) {
                    String[] OcrTranLangKey = (String[]) msg.obj;

                    mOcrLang = OcrTranLangKey[0];
                    mTransLang = OcrTranLangKey[1];
                    mKey = OcrTranLangKey[2];
                }

                Bundle bundle = msg.getData();
                // The bundle fills the shared mWord and keeps separate copies of the translation
                // and page in mTransContent and mAnotherWebContent, which the Google/Baidu
                // handlers use as fallbacks.
                if (bundle != null) {
                    mWord.id = Utility.getUniqueID(10);
                    mWord.data = bundle.getString("data");
                    mWord.dataLang = ExchangeFile.convertCountryName(bundle.getString("dataLang"));
                    mWord.trans = bundle.getString("trans");
                    mTransContent = bundle.getString("trans");
                    mWord.transLang = ExchangeFile.convertCountryName(bundle.getString("transLang"));
                    mWord.searchEngine = convertDictName(bundle.getString("searchEngine"));
                    mWord.webContent = bundle.getString("webContent");
                    mAnotherWebContent = bundle.getString("webContent");
                    mWord.useLocalTTS = 0;
                    mWord.createTime = Utility.getCurrentDate();
                    mWord.lastUsedTime = Utility.getCurrentDate();
                    mWord.isBookmark = 0;
                    msga.obj = mWord;
                    mActiveTrans = mWord.trans;

                    // A result for a word the user has since replaced is dropped without being
                    // displayed or saved to history.
                    boolean isStillTheSearchText = false;
                    if (mWord != null && mWord.data != null && mSearchText != null && mSearchText.getText() != null) {
                        if (mWord.data.equals(mSearchText.getText().toString())) {
                            isStillTheSearchText = true;
                        }
                    }

                    if (isStillTheSearchText) {
                        // On the Google path the page is not shown yet, because the merged Google
                        // card will replace it. Auto-speak is also skipped then, because the
                        // Google handler speaks after merging.
                        if (!SearchEngineManager.mIsUseJavaScripeGoogle) {
                            showWebView(Dictionary.this, mWord.webContent, mWebView);
                            mWebView.requestFocus();
                        }
                        boolean hideBookmarkButton = false;
                        // The toggle stays hidden when the page is empty or contains the localized
                        // no-result or no-internet text.
                        if (mWord.webContent.contains(getString(R.string.translation_no_result)) ||
                                mWord.webContent.contains(getString(R.string.internet_disable_title)) ||
                                mWord.webContent.isEmpty()) {
                            hideBookmarkButton = true;
                        }
                        if (!hideBookmarkButton) {
                            ShowBookMarkButton(mWord);
                        }

                        if (ttsManager != null && ttsManager.isSupportLocalTts(mWord.transLang)) {
                            mWord.useLocalTTS = 1;
                        }
                        if (mDBHelper.addHistory(mWord)) {
                            mHistoryWord = mWord;
                        }
                        log("要設立書籤的內容 = " + mSearchResultWord);
                        mSearchResultWord = mWord;

                        if (Settings.getAutoSpeakref() == 1 && !SearchEngineManager.mIsUseJavaScripeGoogle) {
                            if (ttsManager == null) {
                                ttsManager = TtsManager.getInstance(Dictionary.this);
                            }
                            String[] orcAndTransLang = mEngineManager.getCurrentLang();
                            if (!ttsManager.isSpeaking()) {
                                ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, false);
                            }
                        }

                        log("########## word.webContent = " + mWord.webContent);
                        log("########## if hide bookmark button? " + (mWord.webContent.contains(getString(R.string.translation_no_result)) || mWord.webContent.isEmpty()));
                        if (mWord.webContent.isEmpty() || mWord.webContent.contains(getString(R.string.translation_no_result))) {
                            ResetAndHideBookMarkButton();
                        }
                    }
                }

                // On the Google path the progress dialog and timer stay active while the Google
                // page is scraped; otherwise the lookup is finished here.
                if (SearchEngineManager.mIsUseJavaScripeGoogle) {
                    msga.what = R.id.use_google_translation;
                    mHandler.sendMessage(msga);
                } else {
                    setTimer(false);
                    if (mPw.isShowing()) {
                        mPw.dismiss();
                    }
                }
            } else if (msg.what == Const.SCANIMAGE_TOUCHED) {
                log("SCANIMAGE_TOUCHED");
                Bundle bundle = msg.getData();
                // Only the horizontal touch position is used. The first word whose rectangle spans
                // x = touchedX is chosen, so overlapping rectangles favour the earlier word.
                float touchedX = bundle.getFloat("x");
                log("touchedX = " + touchedX);
                if (mWordsAndRects == null) {
                    return;
                }
                for (int i = 0; i < mWordsAndRects.size(); i++) {
                    RectF rect = (RectF) mWordsAndRects.get(i).get("rect");
                    String wordString = (String) mWordsAndRects.get(i).get("word");
                    if (touchedX >= rect.left && touchedX <= rect.right) {
                        log("word = " + wordString);
                        mCurrentWordIndex = i;
                        Log.e(TAG, "setText SCANIMAGE_TOUCHED");
                        // With mDoDictByCPenBtn false, mTextWatcher only enables the buttons here.
                        // The lookup is then started by the keyboard-closed branch of the layout
                        // listener, which sees mIsNewKeyword.
                        mSearchText.setText(wordString);
                        mScanImage.drawRect(rect);
                        return;
                    }
                }
            } else if (msg.what == 5722691) {
                if (mPw.isShowing()) {
                    mPw.dismiss();
                }
                mMustPairedPd = showMustPairedForFurtherUse(mMustPairedPd);
            } else if (msg.what == Const.MSG_NETWORK_NOT_AVAILABLE) {
                if (mPw.isShowing()) {
                    mPw.dismiss();
                }
                mNoNetWorkPd = showNoNetWork(mNoNetWorkPd);
            } else if (msg.what == R.id.dictionary_search_timeout) {
                if (mPw.isShowing()) {
                    mPw.dismiss();
                }
                // Sent by TimerThread once a search has run for 30 seconds. Only a toast is shown;
                // the search itself is not cancelled.
                Toast.makeText(Dictionary.this, getString(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Busy-loops while mIsSearching is true, measuring time from mStartTime. At 30 seconds it
     * posts the timeout message and clears the flag, which ends the loop. A 30,500 ms elapsed time
     * gives {0, 0, 30}, which triggers the timeout.
     */
    private class TimerThread implements Runnable {
        @Override
        public void run() {
            while (mIsSearching) {
                long function_EndTime = System.currentTimeMillis();
                long showTime = function_EndTime - mStartTime;
                int[] time = getRecordTime(showTime);
                Log.d("20180226kimLog", "time[2]: " + time[2]);
                if (time[2] >= 30) {
                    Message msg = new Message();
                    msg.what = R.id.dictionary_search_timeout;
                    mHandler.sendMessage(msg);
                    setTimer(false);
                    mStartTime = 0;
                }
            }

        }
    }

    private void setTimer(boolean aIsStart) {
        mIsSearching = aIsStart;
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        String searchString;

        // Every edit hides the bookmark toggle and marks the keyword as new. The lookup starts at
        // once only when the text came from the pen (mDoDictByCPenBtn); typed text just enables
        // the buttons and waits for the search key, the keyboard closing or the show-language
        // button.
        public void afterTextChanged(Editable s) {
            log("afterTextChanged");
            searchString = s.toString();
            mIsNewKeyword = true;
            ResetAndHideBookMarkButton();

            if (mDoDictByCPenBtn) {
                mDoDictByCPenBtn = false;
                delaySearchTimer.removeCallbacks(delaySearchRunnable);
                if (searchString.length() == 0) {
                    // When the field is emptied, the result area is reset to the plain WebView if
                    // the Dr.eye engine had replaced it, and then blanked.
                    BaseEngine currentEngine = MultiEngineManager.getCurrent();
                    if (currentEngine instanceof DrEyeEngine) {
                        mDrEyeDefineView.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    mWebView.loadUrl("about:blank");
                    if (mPw.isShowing()) {
                        mPw.dismiss();
                    }
                    setFunctBtnsEnable(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                } else {
                    int time = 0;
                    delaySearchTimer.postDelayed(delaySearchRunnable, time);
                    setFunctBtnsEnable(true);
                }
                mScanImage.drawRect(null);
            } else {
                mDoDictByCPenBtn = false;
                delaySearchTimer.removeCallbacks(delaySearchRunnable);
                if (searchString.length() == 0) {
                    BaseEngine currentEngine = MultiEngineManager.getCurrent();
                    if (currentEngine instanceof DrEyeEngine) {
                        mDrEyeDefineView.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    mWebView.loadUrl("about:blank");
                    if (mPw.isShowing()) {
                        mPw.dismiss();
                    }
                    setFunctBtnsEnable(false);
                } else {
                    setFunctBtnsEnable(true);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    View.OnClickListener langBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            log("langBtnListener onClick");
            // The dictionary id is recorded before SelectLangs opens; when this screen resumes,
            // updateLang compares it with the new id to decide whether to search again.
            Intent intent = new Intent();
            intent.putExtra("langMode", Dictionary.class.getName());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Dictionary.this);
            oldDictIndex = mEngineManager.getCurrentDictId();
            intent.setClass(Dictionary.this, SelectLangs.class);
            startActivity(intent);
        }
    };

    View.OnClickListener voiceBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            log("voiceBtnListener onClick");
            boolean canSpeak = true;
            BaseEngine currentEngine = mEngineManager.getCurrentEngine();
            // For the Baidu engine, speaking is only allowed when checkBaiduSpeak accepts the OCR
            // language; otherwise a failure toast is shown.
            if (currentEngine instanceof BaiDuEngine) {
                String[] lang = currentEngine.getOcrTransKey();
                if (!checkBaiduSpeak(lang[0])) { // Baidu does not offer audio for this language
                    canSpeak = false;
                }
            }
            if (canSpeak) {
                if (mSearchText == null
                        || mSearchText.getText().length() == 0) {
                    return;
                }
                String[] orcAndTransLang = mEngineManager.getCurrentLang();

                if (ttsManager == null) {
                    ttsManager = TtsManager.getInstance(Dictionary.this);
                }
                // The true flag here differs from the false used by auto-speak after results.
                ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, true);
            } else {
                Toast.makeText(Dictionary.this, R.string.tts_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener bookmarkBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            addBookMark();
        }
    };

    View.OnClickListener billingBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Billing opens only when a pen has been registered (getCPENExist non-zero) and the
            // network is up; otherwise the matching dialog is shown.
            if (Settings.getCPENExist() != 0) {
                if (Utility.checkInternetConnection(Dictionary.this)) {
                    Intent intent = new Intent(Dictionary.this, BillingMain.class);
                    startActivity(intent);
                } else {
                    mNoNetWorkPd = showNoNetWork(mNoNetWorkPd);
                }
            } else {
                mMustPairedPd = showMustPairedForFurtherUse(mMustPairedPd);
            }
        }
    };

    /**
     * Toggles the bookmark state of mHistoryWord, which is only set when addHistory succeeded. The
     * in-memory flag and the icon change only when the database call succeeds, and the history row
     * is then updated with whatever flag results.
     */
    private void addBookMark() {
        log("bookmarkBtnListener onClick");
        String data = mSearchText.getText().toString();
        if (data.length() == 0 || mHistoryWord == null) {
            return;
        }
        log("addBookMark : search Engine = "
                + mHistoryWord.searchEngine);
        log("addBookMark : isBookmark? = "
                + (mHistoryWord.isBookmark == 1));
        if (mHistoryWord.isBookmark == 1) {
            if (mDBHelper.removeBookmark(mHistoryWord)) {
                mHistoryWord.isBookmark = 0;
                mBookMarkButton.setImageResource(R.drawable.bookmarktag_normal);
            }
        } else {
            if (mDBHelper.addBookmark(mHistoryWord)) {
                mHistoryWord.isBookmark = 1;
                mBookMarkButton.setImageResource(R.drawable.bookmarktag_down);
            }
        }
        log("mHistoryWord.isBookmark = " + mHistoryWord.isBookmark);
        mDBHelper.updateHistory(mHistoryWord);
    }

    /**
     * Matches the code exactly, with and without orientation suffixes. For example, zh-TW-Hor and
     * ko are accepted, while zh-HK or it are not.
     */
    private boolean checkBaiduSpeak(String aLang) {
        boolean canSpeak = false;

        if (aLang.equals("zh-TW-Hor")) {
            canSpeak = true;
        } else if (aLang.equals("zh-TW-Ver")) {
            canSpeak = true;
        } else if (aLang.equals("zh-CN-Hor")) {
            canSpeak = true;
        } else if (aLang.equals("zh-CN-Ver")) {
            canSpeak = true;
        } else if (aLang.equals("ja-Hor")) {
            canSpeak = true;
        } else if (aLang.equals("ja-Ver")) {
            canSpeak = true;
        } else if (aLang.equals("ko")) {
            canSpeak = true;
        } else if (aLang.equals("en")) {
            canSpeak = true;
        } else if (aLang.equals("fr")) {
            canSpeak = true;
        } else if (aLang.equals("de")) {
            canSpeak = true;
        } else if (aLang.equals("es")) {
            canSpeak = true;
        } else if (aLang.equals("pt")) {
            canSpeak = true;
        } else if (aLang.equals("ru")) {
            canSpeak = true;
        } else if (aLang.equals("ar")) {
            canSpeak = true;
        } else if (aLang.equals("th")) {
            canSpeak = true;
        } else if (aLang.equals("ar")) {
            canSpeak = true;
        } else if (aLang.equals("zh-TW")) {
            canSpeak = true;
        } else if (aLang.equals("zh-CN")) {
            canSpeak = true;
        } else if (aLang.equals("ja")) {
            canSpeak = true;
        } else if (aLang.equals("th")) {
            canSpeak = true;
        }

        return canSpeak;
    }

    private AlertDialog showNoNetWork(AlertDialog oldDialog) {
        log("show No Network");
        // The previous dialog is dismissed first so repeated errors do not stack dialogs. The
        // caller stores the returned dialog for the next call.
        if (oldDialog != null) {
            oldDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.internet_disable_title);
        builder.setMessage(R.string.internet_disable);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.show();
    }

    public void doWebSearch(View v, String searchWord, String transWord) {
        int id = v.getId();
        // Only the OCR code has its orientation suffix removed. For example, ja-Ver becomes ja,
        // while the target code is used exactly as returned.
        String ocrLang = mEngineManager.getCurrentLang()[0].replace("-Hor", "").replace("-Ver", "");
        String transLang = mEngineManager.getCurrentLang()[1];
        log("onInternetSearchButtonClick Locale.getDefault() " + Locale.getDefault());
        String htmlPath = "";
        String s = "(" + getResources().getString(R.string.internet_disable_title) + ")";
        switch (id) {
            case R.id.dictionary_bookmark:
                // A zh-TW code on either side selects the Taiwan dictionary search, a ja code
                // selects the Japanese one, and any other pair goes to the Bing translator with
                // both codes.
                if (ocrLang.contains("zh-TW") || transLang.contains("zh-TW")) {
                    htmlPath = String.format("http://tw.dictionary.search.yahoo.com/search?ei=UTF-8&nojs=1&p=%s",
                            searchWord);
                } else if (ocrLang.contains("ja") || transLang.contains("ja")) {
                    htmlPath = String.format("https://dic.yahoo.co.jp/search/?ei=UTF-8&p=%s", searchWord);
                } else {
                    htmlPath = String.format("http://www.bing.com/translator?text=%s&from=%s&to=%s", searchWord,
                            ocrLang, transLang);
                }
                log("htmlPath = " + htmlPath);
                break;
            case R.id.dictionary_google_search:
                if (Utility.convertIDToCode().equals("CN")) {
                    htmlPath = String.format("http://m.baidu.com/s?word=%s", searchWord);
                } else if (Settings.getTranslationDictionary() == 0) {
                    htmlPath = String.format("http://www.google.com/m/search?hl=%s&q=%s&num=10&pws=0", ocrLang,
                            searchWord);
                } else {
                    htmlPath = String.format("http://m.baidu.com/s?word=%s", searchWord);
                }
                break;
            case R.id.dictionary_wiki_search:
                if (Settings.getSearchDictionary() == 0) {
                    // Wikipedia subdomains use bare codes, so zh-TW becomes zh and ja-JP becomes
                    // ja; other codes such as en are used as they are.
                    if (ocrLang.contains("zh")) {
                        ocrLang = "zh";
                    } else if (ocrLang.contains("ja")) {
                        ocrLang = "ja";
                    }
                    htmlPath = String.format("http://%s.m.wikipedia.org/wiki/%s", ocrLang, searchWord);
                } else {
                    Log.d("20160322kimLog", "a");
                    htmlPath = String.format("http://www.ne.se/sök/?t=uppslagsverk&q=%s", searchWord);
                }
                break;
            case R.id.dictionary_youtube_search:
                if (Utility.convertIDToCode().equals("CN")) {
                    htmlPath = String.format("http://www.soku.com/m/y/video?q=%s", searchWord);
                } else {
                    htmlPath = String.format("http://m.youtube.com/#/results?q=%s", searchWord);
                }
                break;
            default:
                break;
        }
        log("onInternetSearchButtonClick htmlPath= " + htmlPath);
        // The intent is started only when resolveActivity finds a handler, so a device with no
        // browser ignores the click instead of throwing ActivityNotFoundException.
        if (htmlPath.length() > 0) {
            Uri uri = Uri.parse(htmlPath);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                startActivity(it);
            }
        }
    }

    /**
     * Case-insensitive match: Dr.eye or DR.EYE both become Dreye, and any other name is returned
     * unchanged.
     */
    private String convertDictName(String oldName) {
        String newName;

        if (oldName.toLowerCase().contains("dr.eye")) {
            newName = "Dreye";
        } else {
            newName = oldName;
        }

        return newName;
    }

    View.OnClickListener webSearchBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            String data = mSearchText.getText().toString();
            doWebSearch(v, data, mActiveTrans);
        }
    };
    View.OnClickListener dictBtnListener = new View.OnClickListener() {
        String[] items = null;

        public void onClick(View v) {
            // Lists the dictionaries that support the current language pair. dictIds holds
            // absolute ids that index lang_dictionary_list.
            String[] langs = mEngineManager.getCurrentLang();
            ArrayList<Integer> dictIds = MultiEngineManager.getSupportDictionaries(langs[0], langs[1]);
            String[] dictNames = getResources().getStringArray(R.array.lang_dictionary_list);
            items = new String[dictIds.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = dictNames[dictIds.get(i)];
            }
            log("notifyDataSetChanged");
            // 建立AlertDialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Dictionary.this);
            dialogBuilder.setIcon(R.drawable.app_icon);
            int value = 0;
            int DictAbsIdx = mEngineManager.getCurrentDictId();
            // Finds the position of the current dictionary in the list to preselect it. For
            // example, dictIds [0, 3, 5] with current id 3 gives value 1. If the current id is
            // absent, value ends at the list size.
            for (value = 0; value < dictIds.size(); value++) {
                int index = dictIds.get(value);
                if (index == DictAbsIdx) {
                    break;
                }
            }
            // 在AlertDialog中放入清單
            dialogBuilder.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ResetAndHideBookMarkButton();
                    if (mSearchText != null
                            && mSearchText.getText().length() != 0) {
                        String dictName = items[which];
                        String[] dictNames = getResources().getStringArray(R.array.lang_dictionary_list);
                        // Maps the chosen name back to its absolute id by position in the full
                        // array; this relies on the names in that array being distinct.
                        int dictId = new ArrayList<String>(Arrays.asList(dictNames)).indexOf(dictName);
                        log("dictName = " + dictName);
                        log("dictId = " + dictId);
                        log("mSearchText = " + mSearchText.getText().toString());
                        // As in dictRunnable, only dictionary 0 needs a network check here.
                        if (dictId != 0
                                || Utility.checkInternetConnection(Dictionary.this)) {
                            DictTask task = new DictTask(dictId, mSearchText
                                    .getText().toString());
                            task.execute();
                        } else {
                            mNoNetWorkPd = showNoNetWork(mNoNetWorkPd);
                        }
                    }
                    dialog.dismiss();
                }
            });

            // 顯示AlertDialog
            dialogBuilder.create().show();
        }

    };

    /**
     * Runs one user-picked dictionary once for the current text without changing the main engine.
     * Google and Baidu page results are handed to mHandler, and any other engine's HTML is shown
     * and saved directly.
     */
    private class DictTask extends AsyncTask<Integer, Integer, Boolean> {
        private int engineId;
        private boolean isBaidu = false;
        private String keyWord = null;
        private String webContent = null;
        private String[] langs = null;

        public DictTask(int engineId, String keyWord) {
            this.engineId = engineId;
            this.keyWord = keyWord;
        }

        @Override
        protected void onPreExecute() {
            if (!mPw.isShowing()) {
                mPw.show();
            }

            // These calls run on the UI thread before the background query: they show progress,
            // enable the chosen engine with the current language pair, note whether it is Baidu
            // and switch to the right result view.
            langs = mEngineManager.getCurrentLang();
            webContent = null;
            MultiEngineManager.enableDictionary(Dictionary.this, engineId);
            MultiEngineManager.setLangs(langs[0], langs[1]);
            BaseEngine dict = MultiEngineManager.getDictionary(engineId);
            if (dict instanceof BaiDuEngine) {
                isBaidu = true;
            }
            switchView(dict);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            log("webContent = " + webContent);
            log("keyWord = " + keyWord);
            // webContent was set to null in onPreExecute, so this condition always holds and every
            // non-Baidu engine is queried. Baidu is queried later through the page path.
            if (webContent == null
                    || webContent
                    .contains(getString(R.string.internet_disable_title))
                    || webContent
                    .contains(getString(R.string.translation_no_result))) {
                if (!isBaidu) {
                    mMultiEngineBundle = MultiEngineManager.doDictionary(
                            engineId, keyWord, mHandler);
                    webContent = mMultiEngineBundle
                            .getString("newHtml");
                    if (webContent == null) {
                        webContent = "";
                    }
                    // A null or empty page becomes the localized no-result text in parentheses.
                    if (webContent.length() == 0) {
                        webContent = "("
                                + getString(R.string.translation_no_result)
                                + ")";
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                // The two page-scraping paths set mIsMultiEngigne so their result handlers build
                // history from mMultiEngineBundle. They also leave progress showing for the
                // handler to dismiss.
                if (SearchEngineManager.mIsUseJavaScripeGoogle) {
                    mIsMultiEngigne = true;
                    mHandler.sendEmptyMessage(R.id.use_google_translation);
                } else if (isBaidu) {
                    mIsMultiEngigne = true;
                    mHandler.sendEmptyMessage(R.id.use_baidu_translation);
                } else {
                    showWebView(Dictionary.this, webContent, mWebView);
                    if (mMultiEngineBundle != null) {
                        HistoryWordField word = new HistoryWordField();
                        word.id = Utility.getUniqueID(10);
                        word.data = mMultiEngineBundle
                                .getString("data");
                        word.dataLang = ExchangeFile.convertCountryName(mMultiEngineBundle
                                .getString("dataLang"));
                        word.trans = mMultiEngineBundle
                                .getString("trans");
                        word.transLang = ExchangeFile.convertCountryName(mMultiEngineBundle
                                .getString("transLang"));
                        word.searchEngine = convertDictName(mMultiEngineBundle
                                .getString("searchEngine"));
                        word.webContent = mMultiEngineBundle.getString("newHtml");
                        word.useLocalTTS = 0;
                        word.createTime = Utility.getCurrentDate();
                        word.lastUsedTime = Utility.getCurrentDate();

                        if (mDBHelper.duplicateBookmark(word).isEmpty()) {
                            word.isBookmark = 0;
                        } else {
                            word.isBookmark = 1;
                        }

                        if (ttsManager != null && ttsManager.isSupportLocalTts(word.transLang)) {
                            word.useLocalTTS = 1;
                        }
                        if (mDBHelper.addHistory(word)) {
                            mHistoryWord = word;
                        }

                        log("要設立書籤的內容 = " + mSearchResultWord);
                        mSearchResultWord = word;
                        ShowBookMarkButton(word);
                    }
                    if (Settings.getAutoSpeakref() == 1) {
                        if (ttsManager == null) {
                            ttsManager = TtsManager.getInstance(Dictionary.this);
                        }
                        String[] orcAndTransLang = mEngineManager.getCurrentLang();
                        // Stops any speech in progress before speaking, whereas the other
                        // auto-speak paths skip speaking if speech is already running.
                        ttsManager.stopSpeak();
                        ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], Dictionary.this, false);
                    }
                }
            } else {
                webContent = "(" + getString(R.string.translation_no_result) + ")";
                showWebView(Dictionary.this, webContent, mWebView);
                ResetAndHideBookMarkButton();
            }
            if (mPw.isShowing()) {
                if (!SearchEngineManager.mIsUseJavaScripeGoogle && !isBaidu) {
                    mPw.dismiss();
                }
            }
        }
    }

    /**
     * Inserts a quoted span containing aInsetKey just before the first aEndTag that follows the
     * first aFirstTag. For "a<x>b</x>c" with <x> and </x>, the result is "a<x>b" + span + "</x>c".
     * A missing tag gives index -1 and substring throws.
     */
    private String insetText(String aMainText, String aFirstTag, String aEndTag, String aInsetKey) {
        int frontText = aMainText.indexOf(aFirstTag);
        String rearText = aMainText.substring(frontText);
        int rearIndex = rearText.indexOf(aEndTag);
        String rear = rearText.substring(rearIndex);
        String insertText = "<div>「<span class=\"gt-card-ttl-txt\" style=\"direction: ltr;\">" + aInsetKey
                + "</span>」</div>";
        String NewText = insertText + rear;
        String frontOne = aMainText.substring(0, frontText);
        String frontTwo = rearText.substring(0, rearIndex);
        String front = frontOne + frontTwo;
        String result = front + NewText;
        return result;
    }

    // Removes the "cd-expand-label" spans from the translated html
    public static String filterHtmlTag(String str) {
        // <span+ accepts the text span, and the inner text may not contain '>', so spans with
        // nested tags are left alone. For example, a span with class cd-expand-label and text more
        // is removed entirely, text included.
        String regxp = "<span+\\s+class=\"cd-expand-label\">+([^>]*)</span>";
        Pattern pattern = Pattern.compile(regxp);
        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        boolean found = matcher.find();
        while (found) {
            matcher.appendReplacement(sb, "");
            found = matcher.find();
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private void googleTranslate(Context aContext, String aSrcLang, String aDesLang, String aKeyword, Handler aHandler, int aWhat) {
        Log.d("20180402kimLoga", "googleTranslate");
        // A new off-screen WebView is made on each call. Its HTML_OUT bridge posts results to
        // aHandler with aWhat (google_translation_results) or get_phonetics.
        mBrowserForGoogle = new WebView(aContext);
        mBrowserForGoogle.getSettings().setJavaScriptEnabled(true);
        mBrowserForGoogle.addJavascriptInterface(new MyJavaScriptInterface(aHandler, aWhat), "HTML_OUT");
        Log.d("20180330kimLoga", "a googleTranslate");

        mBrowserForGoogle.setWebViewClient(new WebViewClient() {
            // Redirects are loaded inside the same hidden view so the scrape keeps the page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("20180330kimLoga", "onPageFinished");
                // Two bridge calls run after each page finish: one for the transliteration element
                // and one for the first gt-cc-l card. Their results reach mHandler as
                // get_phonetics and the translation result.
                mBrowserForGoogle.loadUrl("javascript:HTML_OUT.getPhonetics(" +
                        "document.getElementsByClassName('tlid-transliteration-content transliteration-content')[0]" +
                        ".innerHTML);");
                mBrowserForGoogle.loadUrl("javascript:HTML_OUT.getTranslate(" +
                        "document.getElementsByClassName('gt-cc-l')[0].innerHTML);");
            }
        });

        // The fragment has the form source/target/keyword, for example en/zh-TW/apple, and the
        // keyword is also passed as the hl parameter.
        mBrowserForGoogle.loadUrl(Const.serviceUrl("https://translate.google.com/m/translate?hl="
                + aKeyword + "#" + aSrcLang + "/" + aDesLang + "/" + aKeyword));
        Log.d("20180410kimLoga", "aa");
    }

    private void baiduTranslate(Context aContext, String aSrcLang, String aDesLang, String aKeyword, Handler aHandler, int aWhat) {
        MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(aHandler, aWhat);
        myJavaScriptInterface.setInput("");
        // Clicks the page's clear button so text left from the previous query cannot be read as
        // the new input.
        mBrowser.loadUrl("javascript:document.getElementsByClassName('j-clearBtn')[0].click();");
        myJavaScriptInterface.setNoDict(false);
        myJavaScriptInterface.setInput(aKeyword);
        // The shared query list is cleared and then holds only this request, with languages mapped
        // to Baidu's codes.
        SearchEngineManager.mBaiduQueryResult.clear();
        SearchEngineManager.BaiduQueryResult query = new SearchEngineManager.BaiduQueryResult();
        mBrowser.getSettings().setJavaScriptEnabled(true);
        mBrowser.getSettings().setDefaultTextEncodingName("utf-8");

        String src = BaiDuEngine.MappingLangForEngine(aSrcLang);
        String dest = BaiDuEngine.MappingLangForEngine(aDesLang);
        query.aSrcLang = src;
        query.aDesLang = dest;
        query.aKeyWord = aKeyword;
        SearchEngineManager.mBaiduQueryResult.add(query);
        // Polling state is reset before the page loads, because WordSearch.onLoadResource may
        // start polling as soon as the translation request is seen.
        mGoOnce = false;
        mRetryCount = 0;
        mBoolBaiduSearchFinish = false;
        mIssuedRunnable = 0;
        mKey = aKeyword;
        myJavaScriptInterface.setLanguage(src, dest);
        mBrowser.addJavascriptInterface(myJavaScriptInterface, "HTML_OUT");
        mBrowser.setWebViewClient(WordSearch);
        mBrowser.loadUrl(Const.serviceUrl("https://fanyi.baidu.com/#" + BaiDuEngine.MappingLangForEngine(aSrcLang)
                + "/" + BaiDuEngine.MappingLangForEngine(aDesLang) + "/" + aKeyword));
    }

    private String initFile(Context aContext, String aPath) {
        AssetManager assetManager = aContext.getAssets();
        String output = "";
        InputStreamReader isr;

        try {
            // Reads the asset in 64 KB chunks. Only the first len characters of each buffer are
            // appended, so stale characters from an earlier, longer read are not copied. A missing
            // file or read error leaves an empty or partial string.
            isr = new InputStreamReader(assetManager.open(aPath));
            BufferedReader reader = new BufferedReader(isr);
            char[] buf = new char[65536];
            String tmp;
            String tmp1;
            if (reader != null) {
                while (true) {
                    int len = reader.read(buf);
                    if (len == -1)
                        break;
                    tmp = new String(buf);
                    tmp1 = new String(tmp.substring(0, len).toCharArray());
                    output += tmp1;
                }
                reader.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.getMessage();
        }

        // Converts %@ placeholders to %s, for example <p>%@</p> becomes <p>%s</p>, so the handlers
        // can fill them with String.replace.
        output = output.replaceAll("%@", "%s");

        return output;
    }

    /**
     * Loads HTML with the asset folder as base URL, so relative stylesheet and image references
     * resolve to bundled files. Returning true from shouldOverrideUrlLoading keeps links in a
     * result from navigating the view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void showWebView(final Context aContext, String aHtml,
                                   WebView aWebView) {
        aWebView.getSettings().setDefaultTextEncodingName("utf-8");
        aWebView.getSettings().setJavaScriptEnabled(true);
        aWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("20161026kimLog", "Dictionary shouldOverrideUrlLoading");
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        aWebView.loadDataWithBaseURL("file:///android_asset/", aHtml,
                "text/html", "utf-8", null);
    }

    /**
     * Dismisses any earlier pairing dialog and returns the new one for the caller to store.
     */
    private AlertDialog showMustPairedForFurtherUse(AlertDialog oldDialog) {
        if (oldDialog != null) {
            oldDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.EmergencyStop);
        builder.setMessage(R.string.bt_pen_must_be_paired); // 必須配對連接才能使用此功能
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.show();
    }

    /**
     * Runs on resume, after a possible visit to the language chooser. If the dictionary or
     * language label changed, a new OCR language clears the scan and text, and otherwise the
     * current text is searched again. With nothing changed and an empty field, the result view is
     * just blanked.
     */
    private void updateLang() {
        log("updateLang");
        if (updateLangButton()) {
            log("dict changed, Search again");
            if (mIsChangeOcr) {
                Log.d("20160322kimLogbb", "a1");
                clear();
            } else if (mSearchText.length() > 0) {
                Log.d("20160322kimLogbb", "2");
                delaySearchTimer.removeCallbacks(delaySearchRunnable);
                delaySearchTimer.postDelayed(delaySearchRunnable, 0);
                setFunctBtnsEnable(true);
            } else {
                Log.d("20160322kimLogbb", "3");
                clear();
            }
        } else {
            Log.d("20160322kimLogbb", "4");
            String searchString = mSearchText.getText().toString();
            if (searchString.length() == 0) {
                Log.d("20160322kimLogbb", "5");
                mWebView.loadUrl("about:blank");
                Log.e(TAG, "setText MSG_UPDATE_LANG");
            }
        }
        mIsChangeOcr = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
        // Dictionary mode is reapplied on every resume before updateLang reads the engine's
        // language pair.
        mEngineManager.setMode(0);
        updateLang();
        // Re-highlights the current scanned word, but only if the search field still holds that
        // word.
        if (mWordsAndRects != null && mWordsAndRects.size() != 0) {
            RectF rect = (RectF) mWordsAndRects.get(mCurrentWordIndex).get(
                    "rect");
            nextRect = rect;
            String wordString = (String) mWordsAndRects.get(mCurrentWordIndex)
                    .get("word");
            nextWord = wordString;
            log("nextWord = " + nextWord);
            log("mSearchText = " + mSearchText.getText().toString());
            if (nextWord != null
                    && nextWord.equals(mSearchText.getText().toString())) {
                mScanImage.drawRect(nextRect);
            }
        }
        setSearchEngineIcon();
        setTransEngineIcon();
    }

    /**
     * Blanks the plain WebView and shows either the Dr.eye define view, after binding it to the
     * engine, or the plain WebView, so stale results never stay visible during a new lookup.
     */
    private void switchView(BaseEngine currentEngine) {
        log("switchView");
        if (currentEngine instanceof DrEyeEngine) {
            ((DrEyeEngine) currentEngine).setView(mDrEyeDefineView);
            mDrEyeDefineView.setVisibility(View.VISIBLE);
            mWebView.loadUrl("about:blank");
            mWebView.setVisibility(View.GONE);
            mActiveWebView = mDrEyeDefineView;
        } else {
            mDrEyeDefineView.setVisibility(View.GONE);
            mWebView.loadUrl("about:blank");
            mWebView.setVisibility(View.VISIBLE);
            mActiveWebView = mWebView;
        }
    }

    /**
     * Resets the scan state: blank views, no words or rectangles, empty field (which runs
     * mTextWatcher), default background and index -1.
     */
    private void clear() {
        mWebView.loadUrl("about:blank");
        mDrEyeDefineView.loadUrl("about:blank");
        if (mWordsAndRects != null && mWordsAndRects.size() != 0) {
            mWordsAndRects.clear();
        }
        mSearchText.setText("");
        relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
        frameImage.setVisibility(View.INVISIBLE);
        mScanImage.setImageBitmap(null);
        mCurrentWordIndex = -1;
    }

    /**
     * Returns true when a new search is needed. The label update is posted, so the old label is
     * still readable for comparison. For example, "English > French" splits into two parts and is
     * compared with the new names; dictionaries 6 and 7 always return true.
     */
    private Boolean updateLangButton() {
        log("updateLangButton");
        final int DictIndex = mEngineManager.getCurrentDictId();
        log("oldDictIndex = " + oldDictIndex);
        log("DictIndex = " + DictIndex);
        mEngineManager.saveConfig();
        // When the old label does not split into exactly two parts on " > " (for example the "(
        // name )" form), the languages count as unchanged, although mIsChangeOcr is still set
        // because the whole label differs from ocrString.
        String[] oldOrcAndTransLang = mLangButton.getText().toString().split(" > ");
        String[] orcAndTransLang = mEngineManager.getCurrentLang();
        final String ocrString = Utility.convertLangCodeToXMLString(this,
                orcAndTransLang[0]);
        final String transString = Utility.convertLangCodeToXMLString(this,
                orcAndTransLang[1]);
        mLangButton.post(new Runnable() {
            public void run() {
                Log.d("20161011kimLog", "DictIndex: " + DictIndex);
                // Dictionaries 6 and 7 show the dictionary name in parentheses instead of the
                // target language.
                if (DictIndex == 6 || DictIndex == 7) {
                    String[] dictNames = getResources().getStringArray(R.array.lang_dictionary_list);
                    mLangButton.setText(ocrString + " ( " + dictNames[DictIndex] + " ) ");
                } else {
                    mLangButton.setText(ocrString + " > " + transString);
                }
            }
        });
        if (!oldOrcAndTransLang[0].equals(ocrString)) {
            mIsChangeOcr = true;
        }
        Log.d("20160322kimloga", "ocrString: " + ocrString + " transString: " + transString);
        for (int i = 0; i < oldOrcAndTransLang.length; i++) {
            Log.d("20160322kimloga", "oldOrcAndTransLang[" + i + "]: " + oldOrcAndTransLang[i]);
        }

        if (!(DictIndex == 7 || DictIndex == 6) && oldDictIndex == DictIndex &&
                (oldOrcAndTransLang.length != 2 || (oldOrcAndTransLang[0].equals(ocrString) && oldOrcAndTransLang[1]
                        .equals(transString)))) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are released and drawables unbound before the database is closed and any progress
        // dialog is dismissed.
        mBookMarkButton.setTag(null);
        mBookMarkButton = null;
        dictButton = null;
        voiceButton = null;
        googleSearch = null;
        wikiSearch = null;
        youtubeSearch = null;
        mWebView = null;
        mSearchText = null;
        mLangButton = null;
        Utility.unbindDrawables(findViewById(R.id.RootView));
        System.gc();
        mDBHelper.close();
        if (mPw != null && mPw.isShowing()) {
            mPw.dismiss();
        }
    }

    // 繪製log訊息
    private void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }

    /**
     * Splits milliseconds into hours, minutes within the hour and seconds within the minute. For
     * example, 3,725,000 ms gives {1, 2, 5}.
     */
    private int[] getRecordTime(long aTimer) {
        int[] time = {(int) (aTimer / (1000 * 60 * 60)),
                (int) (aTimer / (1000 * 60) % 60),
                (int) (aTimer / 1000 % 60)};
        return time;

    }

    /**
     * Set by handleCPenBtn or onResume and read by delayNextWordRunnable when it runs.
     */
    private RectF nextRect;
    private String nextWord;
    /**
     * Applies the word chosen by the pen button. mDoDictByCPenBtn is already set, so the text
     * change starts the lookup at once, and the view scrolls to 10 px left of the word.
     */
    private Runnable delayNextWordRunnable = new Runnable() {
        public void run() {
            log("set nextWord");
            mSearchText.setText(nextWord);
            mScanImage.drawRect(nextRect);
            mScanImage.scrollTo(nextRect.left - 10);
        }
    };

    private Handler delayNextWordTimer = new Handler();

    /**
     * Handles a pen scan. The image is fixed for the pen and handedness, saved, and decoded back
     * from the temporary BMP for display, while OCR runs on the fixed bytes. The recognized words
     * and rectangles are then cropped and remapped to the displayed image, and the first word is
     * put into the search field to start a lookup.
     */
    @Override
    protected void handleBitmap(byte[] aData) {
        Log.d("20170602kimLog", "Dictionary handleBitmap");
        log("handleBitmap");

        String[] orcAndTransLang = mEngineManager.getCurrentLang();
        log("orcAndTransLang[0] = " + orcAndTransLang[0]);
        int orcLang = Utility.convertToOCRLang(orcAndTransLang[0]);
        int iFlowOrient = 0x0408;

        // 0408(1032) OCRFlow_Horizontal
        // 0409(1033) OCRFlow_Vertical

        if (orcAndTransLang[0].indexOf("Ver") != -1) {
            iFlowOrient = 0x0409;
        }

        int iHand = Settings.getHandednessPref();
        // Uses the scan bytes, flow orientation, handedness and device name; OCR reads these
        // bytes, not the decoded bitmap.
        byte[] data_new = OcrecogModel.FixBitmapForNewPen(aData, iFlowOrient, iHand, Settings.getDeviceName());
        RectF rect = null;

        mBtManager.saveBMP(data_new);
        log("fixed bitmap saved");

        String bmpPath = Const.TMP_DIR + "WorldPenScan.bmp";
        Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);

        if (bitmap == null) {
            Toast.makeText(this, R.string.cpen_scan_error_msg, Toast.LENGTH_SHORT).show();
        } else {
            // For right-handed vertical scans only the displayed bitmap is rotated 180 degrees.
            if (iHand == 0) { //右利
                if (iFlowOrient == 0x0409) { //Vertical
                    //rotate bitmap
                    Matrix matrix = new Matrix();
                    matrix.setRotate(180);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                }
            }

            short[] result = null;
            log("Start OCR");
            result = OcrecogModel.getRecogResult(data_new, orcLang, iFlowOrient, iHand);
            log("End OCR");

            if (result != null) {
                mWordsAndRects = OcrecogModel.getWordRect(result, orcLang,
                        iFlowOrient, bitmap.getHeight());
                if (mWordsAndRects.size() != 0) {
                    mCurrentWordIndex = 0;
                    log("word = "
                            + mWordsAndRects.get(mCurrentWordIndex).get("word")
                            .toString());

                    String word = (String) mWordsAndRects.get(mCurrentWordIndex)
                            .get("word");
                    // A one-character first word is skipped for languages other than Chinese,
                    // Korean and Japanese. For example, ["I", "like"] in en selects "like"; with a
                    // single word, (0 + 1) % 1 keeps index 0.
                    if (word.length() == 1 && (!orcAndTransLang[0].contains("zh")) && (!orcAndTransLang[0].contains("ko")) && (!orcAndTransLang[0].contains("ja"))) {
                        mCurrentWordIndex = (mCurrentWordIndex + 1) % mWordsAndRects.size();
                        word = (String) mWordsAndRects.get(mCurrentWordIndex)
                                .get("word");
                    }
                    RectF imageRectF = getOCRImageRect(mWordsAndRects, bitmap.getWidth());
                    // The crop's left edge is pulled to result[1] − 3 if that is smaller, then
                    // clamped at 0 so createBitmap never gets a negative x.
                    if (result[1] - 3 < imageRectF.left) {
                        imageRectF.left = result[1] - 3;
                    }

                    if (imageRectF.left < 0) {
                        imageRectF.left = 0;
                    }

                    log("left = " + (int) imageRectF.left);
                    log("width = " + (int) imageRectF.width());
                    log("newBitmap width = " + bitmap.getWidth());

                    bitmap = Bitmap.createBitmap(bitmap, (int) imageRectF.left, (int) imageRectF.top
                            , (int) imageRectF.width(), (int) imageRectF.height());
                    // Rectangles are shifted into the cropped image's coordinates, so highlights
                    // and scrolling match the displayed bitmap.
                    mWordsAndRects = getNewWordsAndRects(imageRectF, mWordsAndRects);
                    rect = (RectF) mWordsAndRects.get(mCurrentWordIndex).get("rect");
                    Log.e(TAG, "setText handleBitmap");
                    // lets the text watcher start the lookup for this word
                    mDoDictByCPenBtn = true;

                    mSearchText.setText(word);
                }
            }
            // Runs whenever decoding succeeded, even if OCR found no words; rect then stays null
            // and nothing is highlighted.
            bitmap = Utility.resizeBMP(bitmap);
            relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
            frameImage.setVisibility(View.VISIBLE);
            mScanImage.setImageBitmap(bitmap);
            mScanImage.drawRect(rect);
            if (rect != null) {
                float val = rect.left - 10;
                log("sroll view, val = " + val);
                mScanImage.scrollTo(val);
            }
        }
    }

    @Override
    protected void handleCPenBtn() {
        // Button presses are ignored while the screen is paused. The behavior setting picks either
        // next word (0) or speak (1).
        if (!mIsPause) {
            log("handleCPenBtn");
            int index = CPenBtnBehaviorSetting.getBehaviorOnDict(this);
            switch (index) {
                case 0:
                    /**
                     * When user click CPen button to goto next word, ignore all pending dictionary task exclude that
                     * task associate with EditText.setText.
                     */
                    if (!mPw.isShowing()) {
                        setTimer(false);
                        log("next word");
                        mDoDictByCPenBtn = true;
                        // EditText.setText引發的任務暫不清除

                        if (mWordsAndRects == null || mWordsAndRects.size() == 0) {
                            return;
                        }

                        // Cycles through the scanned words and wraps at the end. For example, with
                        // 3 words, index 2 becomes 0.
                        mCurrentWordIndex = (mCurrentWordIndex + 1)
                                % mWordsAndRects.size();

                        RectF rect = (RectF) mWordsAndRects.get(mCurrentWordIndex).get("rect");
                        nextRect = rect;
                        String wordString = (String) mWordsAndRects.get(mCurrentWordIndex).get("word");
                        nextWord = wordString;
                        Log.e(TAG, "setText handleCPenBtn");
                        delayNextWordTimer.removeCallbacks(delayNextWordRunnable);
                        if (mPw.isShowing()) {
                            mPw.dismiss();
                        }
                        // Posting with a delay after removing the pending runnable means a burst
                        // of presses yields one text change for the last chosen word.
                        delayNextWordTimer.postDelayed(delayNextWordRunnable, EVENT_IGNORE_MS);
                    }
                    break;
                case 1:
                    log("voice");
                    // Speaks the current text in the OCR language and does nothing when the field
                    // is empty.
                    if (mSearchText.getText().length() == 0) {
                        return;
                    }
                    String[] orcAndTransLang = mEngineManager.getCurrentLang();
                    if (ttsManager == null) {
                        ttsManager = TtsManager.getInstance(this);
                    }
                    ttsManager.doSpeak(mSearchText.getText().toString(), orcAndTransLang[0], this, true);
                    break;
                default:
                    break;
            }
        }
    }

    private ImageButton billingBtn;
    /**
     * The counters for Baidu polling: mRetryCount counts the attempts made, and mIssuedRunnable
     * counts the checks posted but not yet run.
     */
    private int mRetryCount;
    private int mIssuedRunnable;
    /**
     * Polling stops after MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME = 60 counted attempts, checking
     * every 250 ms.
     */
    private int MAX_WAIT_TIME = 15000;
    private int EACH_RETRY_SLICE_TIME = 250;

    /**
     * Makes polling start once per page load, when the first translation request resource is seen.
     * It is reset by the first onPageFinished and by baiduTranslate.
     */
    private boolean mGoOnce = false;
    /**
     * The WebViewClient used by the off-screen Baidu browser. Returning true in
     * shouldOverrideUrlLoading keeps redirects from navigating it, and SSL errors cancel the load.
     */
    WebViewClient WordSearch = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView aWebView, String aURL) {
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String aURL, Bitmap favicon) {
        }

        @Override
        public void onLoadResource(WebView aView, String aUrl) {
            super.onLoadResource(aView, aUrl);
            if (aUrl != null) {
                if (!aUrl.isEmpty() && !aUrl.equalsIgnoreCase("about:blank")) {
                    // Seeing the page's translation request is the signal that a result is on its
                    // way, so the first check is scheduled one slice later.
                    if (aUrl.startsWith(Const.serviceUrl("https://fanyi.baidu.com/basetrans"))) {
                        if (!mGoOnce) {
                            Log.d("TestFlow", "檢查基礎翻譯項目以及字典項目");
                            mGoOnce = true;
                            mRetryCount++;
                            if (mRetryCount < (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                                mIssuedRunnable++;
                                mBaiduQueryHandler.postDelayed(checkBaiduResultRunnable, EACH_RETRY_SLICE_TIME);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView aWebView, String aURL) {
            if (!mIsPageFinish) {
                mIsPageFinish = true;
                mGoOnce = false;
            }
        }
    };

    private void PostBaiduNoResultMessage() {
    }

    /**
     * A UI-thread handler that carries only the Baidu polling runnables, so
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private Handler mBaiduQueryHandler = new Handler();

    /**
     * Set to false by baiduTranslate and to true by the first Baidu result message. It stops
     * further checks and duplicate results.
     */
    private boolean mBoolBaiduSearchFinish = false;
    /**
     * Each run asks the page, through the bridge, for its full HTML and the current input. A new
     * check is scheduled only when no other check is pending and the attempt limit has not been
     * reached, so a single chain of checks runs 250 ms apart.
     */
    private Runnable checkBaiduResultRunnable = new Runnable() {
        public void run() {
            if (mIssuedRunnable > 0) {
                mIssuedRunnable--;
            }

            if (!mBoolBaiduSearchFinish) {
                mBrowser.loadUrl("javascript:window.HTML_OUT.showHTML2(" +
                        "'<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>', " +
                        "document.getElementById('j-textarea').value);");
                if (mIssuedRunnable <= 0) {
                    if (mRetryCount < (MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME)) {
                        mIssuedRunnable++;
                        mRetryCount++;
                        mBaiduQueryHandler.postDelayed(checkBaiduResultRunnable, EACH_RETRY_SLICE_TIME);
                    }
                }
            } else {
                mBaiduQueryHandler.removeCallbacks(checkBaiduResultRunnable);
            }
        }
    };
}
