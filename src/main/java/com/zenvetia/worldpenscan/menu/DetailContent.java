/*
 * Shows the full detail of one saved bookmark word: it renders the word's dictionary result in
 * either a WebView or a DreyeDefineView, and offers buttons for speech, external web searches and
 * switching dictionaries. Whenever cached content is missing or unusable, the code runs a fresh
 * query. The query path is fixed: setupRecogAndTransLang saves the engine mode and switches it
 * temporarily, a show-progress message is posted, and DictionaryMain.searchWord starts the search.
 * The result comes back to mHandler, which renders it, caches it under the active engine mode and
 * then restores the saved mode. The two WebViewClients close the progress dialog once pages finish
 * loading. mHandler, mCache, word, mWebContent, mDictAARId and the switch and bookmark flags are
 * shared by all of these steps.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.inventec.dreye.DreyeDefineView;
import com.zenvetia.blemanager.Global;
import com.zenvetia.dictionaryaar.DictionaryMain;
import com.zenvetia.dictionaryaar.LanguageSetting;
import com.zenvetia.dictionaryaar.PreferenceInfoManager;
import com.zenvetia.dictionaryaar.engine.GoogleTranslate;
import com.zenvetia.dictionaryaar.language.LangManager;
import com.zenvetia.dictionaryaar.language.RecogLangManager;
import com.zenvetia.dictionaryaar.language.TranslateLangManager;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.recognize.BaiduTranslate;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.BaseEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.manager.MultiEngineManager;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Expects its launch intent to carry extras holding the bookmark fields read in onCreate, and runs
 * its dictionary queries through a DictionaryMain bound to mHandler.
 */
public class DetailContent extends Activity
{
    private static final String TAG = DetailContent.class.getSimpleName();
    private static final boolean DEBUG = false;
    private WebView mWebView = null;
    private DictWordField mCurrentWord = null;
    private PreferenceInfoManager mPreferenceInfoManager = null;
    private RecogLangManager mRecogLangManager = null;
    private TranslateLangManager mTranslateLangManager = null;
    private GoogleTranslate mGoogleTranslate = null;
    private BaiduTranslate mBaiduTranslate = null;
    private PreferenceWPSManager mPreferenceWPSManager = null;
    private DictionaryMain mDictionaryMain;

    private DreyeDefineView mDrEyeDefineView = null;
    private ActionBar mActionBar;


    /**
     * Forwards to PPLog only when DEBUG is true; with DEBUG declared false, as here, nothing is
     * written.
     */
    private void log(String message)
    {
        if (DEBUG) {
            PPLog.debugLog(TAG, message);
        }
    }

    /**
     * Position of the checked item in the switch-dictionary dialog; -1 until the dialog first
     * opens, after which it keeps the user's last pick.
     */
    private int mCurrentIndex = -1;
    /**
     * Copied from the "DictNotExist" extra; when true, the first supported dictionary is used
     * instead of the bookmark's own search engine.
     */
    private boolean DictNotExist = false;
    private boolean mIsQueryDict = false;
    /**
     * Assigned a DreyeDefineView in switchView, so that type must be a WebView subclass for the
     * assignment to compile.
     */
    private WebView mActiveWebView = null;
    private TtsManager ttsManager = null;

    /**
     * The bookmark being shown; mCurrentWord refers to this same object, so changes made through
     * either name are seen by both.
     */
    private DictWordField word = new DictWordField();

    /**
     * Rendered HTML keyed by an engine or dictionary number, filled after each render or search
     * and cleared in onDestroy.
     */
    private HashMap<Integer, String> mCache = new HashMap<Integer, String>();
    private Object mSingal = new Object();

    /**
     * Gets the TtsManager lazily so that speech is available before the voice button is first
     * used.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (ttsManager == null)
        {
            ttsManager = TtsManager.getInstance(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The shared Global flag is true only between onResume and onPause of this screen.
        Global.mIsAppRunning = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Global.mIsAppRunning = false;

        // Stops any speech in progress whenever the screen leaves the foreground.
        if (ttsManager != null)
        {
            ttsManager.stopSpeak();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mCache.clear();

        // release TTS
        if (ttsManager != null)
        {
            ttsManager.stop();
            ttsManager.close();
            ttsManager = null;
        }
    }

    /**
     * Consumes both volume keys so they change the music stream with the system volume UI shown,
     * instead of whatever stream the default handling would pick; Back finishes the activity, and
     * every non-volume key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // volume keys change the music stream volume
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();  //关闭当前Activity
        }
        super.onKeyDown(keyCode, event);
        return false;
    }

    /**
     * Private message codes for showing and hiding mPw; both go through mHandler so the dialog is
     * only touched on the main thread.
     */
    private final static int MSG_ID_SHOW_PROGRESSDLG = 9000;
    private final static int MSG_ID_CLOSE_PROGRESSDLG = 9001;

    /**
     * Runs on the main thread: the first if-chain toggles the progress dialog, and the second
     * chain, checked for every message, handles search results and timeouts.
     */
    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_ID_SHOW_PROGRESSDLG) {
                // Checks isShowing before show or dismiss, so repeated show or close messages from
                // several WebView callbacks do nothing extra.
                if (mPw != null) {
                    if (!mPw.isShowing()) {
                        mPw.show();
                    }
                }
            } else if (msg.what == MSG_ID_CLOSE_PROGRESSDLG) {
                if (mPw != null) {
                    if (mPw.isShowing()) {
                        mPw.dismiss();
                    }
                }
            }

            if (msg.what == Const.MSG_NETWORK_NOT_AVAILABLE)
            {
                // ignored
            } else if (msg.what == R.id.dictionary_search_timeout) { // connect timeout
                Toast.makeText(DetailContent.this, getString(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();
            } else if (msg.what == R.id.dictionaryaar_search_word_result) {
                // Only a successful result (arg1 0 with a non-null array) replaces the fields.
                // Otherwise mWebContent stays as the search path left it, and every path sets it
                // to null before calling searchWord.
                if (msg.arg1 == 0 && msg.obj != null) {
                    // Element 0 is the plain result text and element 1 is the HTML body.
                    String aStringArray[] = (String[]) msg.obj;

                    if (aStringArray[0] != null) {
                        mSearchWordResult = aStringArray[0];
                    } else {
                        mSearchWordResult = null;
                    }

                    if (aStringArray[1] != null) {
                        mWebContent = aStringArray[1];
                        // A blank HTML body falls back to the plain text wrapped in a div; for
                        // example, result "apple" with body "  " becomes "<div>apple</div>".
                        if (mWebContent.trim().isEmpty()) {
                            mWebContent = "<div>" + mSearchWordResult + "</div>";
                        }
                    } else {
                        mWebContent = null;
                    }
                }

                /*
                 * 在 mWebContent 字串中, 如果有 "tlid-gender" (性別) 字串,
                 * 就找到該 DIV element: tlid-gender-promo gender-promo, 將它隱藏.
                 */
                boolean isContainsGender = mWebContent != null && mWebContent.contains("tlid-gender");
                // Sets the matched gender-promo div to display: none and reserializes the whole
                // document. This runs only when the content has the marker, which also keeps null
                // content away from Jsoup.
                if (isContainsGender && !mWebContent.equals("")) {
                    Document document = Jsoup.parse(mWebContent);
                    Elements divGenderPromo = document.select("div.tlid-gender-promo.gender-promo");
                    divGenderPromo.removeAttr("style");
                    divGenderPromo.attr("style", "display: none;");
                    mWebContent = document.outerHtml();
                }
                // Saves the processed HTML on the word so that the cache and bookmark updates
                // below store the same content that is shown.
                word.webContent = mWebContent;
                /*
                 * 詞典為 google 且該語言組合需直接顯示線上翻譯時,
                 * 改載入 Google 線上翻譯網頁, 否則顯示查詢到的內容.
                 */
                String dictWPSName = "";
                // mDictAARId 0 is the dictionary id the rest of this class treats as the google
                // one; every other id is passed on as "other".
                if (mDictAARId == 0) {
                    dictWPSName = "google";
                } else {
                    dictWPSName = "other";
                }

                // For language pairs the utility marks as direct online display, the online
                // translate page for the word replaces the returned content, and the define view
                // is hidden.
                if (Utility.isOnlineDirecShowWebView(dictWPSName, word.dataLang, word.transLang)) {
                    if (mDrEyeDefineView != null) {
                        mDrEyeDefineView.setVisibility(View.GONE);
                    }
                    if (mWebView != null) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    mWebView.getSettings().setDefaultTextEncodingName("utf-8");
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.loadUrl(Const.serviceUrl("https://translate.google.com/?sl=" + word.dataLang + "&tl=" + word.transLang + "&text=" + word.data + "&op=translate"));
                    mWebView.requestFocus();
                } else {
                    showGoogleDicWebView(mWebContent, mPreferenceInfoManager.getEngineMode());
                }

                // Reads the engine mode after setupRecogAndTransLang has switched it to the
                // queried dictionary id, so the cache key is that id; the mode is restored further
                // down, which is why this read has to come first.
                int engineMode = mPreferenceInfoManager.getEngineMode();
                MappingDictionaryAAR2EngineId(engineMode);
                mCache.put(engineMode, word.webContent);

                // update the web content saved with the bookmark
                if (mBoolUpdateBookmark) {
                    // Writes the new content into every bookmark that duplicateBookmark returns
                    // for this word, then clears the flag so later results from other dictionaries
                    // do not change the bookmark.
                    DBHelper db = new DBHelper(DetailContent.this);
                    for (DictWordField stored : db.duplicateBookmark(word)) {
                        stored.webContent = word.webContent;
                        db.updateBookmark(stored);
                    }

                    db.close();
                    mBoolUpdateBookmark = false;
                }

                // Puts back the engine mode saved in setupRecogAndTransLang, so a temporary switch
                // for this screen does not stay in the shared preference.
                if (mIsSwitchSearchEngine) {
                    if (mPreferenceInfoManager != null) {
                        mPreferenceInfoManager.setEngineMode(mLastEngineMode);
                    }
                    mIsSwitchSearchEngine = false;
                }
            }
        }
    };

    /**
     * Engine mode in effect before the latest temporary switch; restored by mHandler after the
     * result arrives.
     */
    private int mLastEngineMode = 0;
    private Object mSyncObject = new Object();

    /**
     * Gets DictionaryMain ready to query dictionary dictID for srcLang to transLang. It marks the
     * engine switch as temporary and refreshes the language managers. Call it right before
     * searchWord.
     */
    private void setupRecogAndTransLang(int dictID, String srcLang, String transLang) {
        // Turns off saving these languages as recently used, so queries from the detail screen
        // leave the user's recent-language list unchanged.
        LangManager.isNeedSaveRecentRecogAndTransLang(false);
        // The saved mode has to be read before setEngineMode below overwrites it, or the restore
        // in mHandler would bring back the temporary id.
        mLastEngineMode = mPreferenceInfoManager.getEngineMode();

        mDictionaryMain.initEngine(srcLang, transLang, dictID, 0);
        mIsSwitchSearchEngine = true;
        mPreferenceInfoManager.setEngineMode(dictID);

        LanguageSetting.setVersion(0);

        // Takes the managers again after initEngine, since the old references may no longer be the
        // ones DictionaryMain uses.
        mRecogLangManager = mDictionaryMain.getRecogLangManager();
        mTranslateLangManager = mDictionaryMain.getTranslateLangManager();
        // Records the basic form of each language code as the most recent one used by recognition
        // and by translation.
        mRecogLangManager.setLatestUsedLang(mRecogLangManager.getLangStrUsedBasicLang(srcLang));
        mTranslateLangManager.setLatestUsedLang(mTranslateLangManager.getLangStrUsedBasicLang(transLang));
    }

    /**
     * Shows the Dr.eye view for engine mode 4, otherwise loads the content into the web view.
     */
    private void showGoogleDicWebView(String aContent, int aEngineMode)
    {
        if (aEngineMode == 4) {
            if (mDrEyeDefineView != null)
                mDrEyeDefineView.setVisibility(View.VISIBLE);
            if (mWebView != null)
                mWebView.setVisibility(View.GONE);
        }
        else {
            mWebView.loadDataWithBaseURL("file:///android_asset/dict/", aContent, "text/html", "utf-8", null);
            if (mDrEyeDefineView != null)
                mDrEyeDefineView.setVisibility(View.GONE);
            if (mWebView != null)
                mWebView.setVisibility(View.VISIBLE);
        }
    }

    private ProgressDialog mPw = null;

    /**
     * Builds DictionaryMain and the views, reads the bookmark from the extras, then posts the
     * first render or query to the WebView. Because the runnable runs only after onCreate returns,
     * setActionBar finishes first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_bookmark_detail);
        // Storage and main paths are set before DictionaryMain is built, since its constructor may
        // use them for its core files.
        DictionaryMain.setStoragePath("WorldPenScan");
        DictionaryMain.setMainPath(Environment.getExternalStorageDirectory().toString());
        mDictionaryMain = new DictionaryMain(this, mHandler, R.id.core_file_copy_finish, R.id.core_file_copy_out_of_memory);
        mPreferenceInfoManager = mDictionaryMain.getPreferenceInfoManager();

        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);
        // On the first dictionary use the default engine mode is 6 for the CN country code and 0
        // for all others. Dictionary id 6 maps to engine index 5, the index convertEngineToId
        // gives for names containing "baidu".
        if (mPreferenceWPSManager.getIsFirstUseDictionary()) {
            String countryCode = Utility.convertIDToCode();
            if (countryCode.equals("CN")) {
                mPreferenceInfoManager.setEngineMode(6);
            } else {
                mPreferenceInfoManager.setEngineMode(0);
            }
        }
        mGoogleTranslate = mDictionaryMain.getGoogleTranslate();
        mBaiduTranslate = mDictionaryMain.getBaiduTranslate();
        mRecogLangManager = mDictionaryMain.getRecogLangManager();
        mTranslateLangManager = mDictionaryMain.getTranslateLangManager();

        // Built once and not cancelable, so the user cannot dismiss it while a query is running;
        // only the close message hides it.
        if (mPw == null) {
            mPw = new ProgressDialog(this, R.style.SimpleProgressDialog);
            mPw.setMessage("");
            mPw.setTitle("");
            mPw.setCancelable(false);
        }

        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);

        mWebView = (WebView) findViewById(R.id.detail_webview);
        mDrEyeDefineView = (DreyeDefineView) findViewById(R.id.detail_dreye_view);

        // Both views get their WebViewClient here, so every page load on either view runs through
        // the progress-closing callbacks below.
        if (mWebView != null) {
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(PPWebViewClient);
        }

        if (mDrEyeDefineView != null) {
            mDrEyeDefineView.setWebViewClient(PPDreyeWebViewClient);
            // Registers the define view with DictionaryMain, which can then show engine-mode-4
            // results in it.
            DictionaryMain.setDreyeView(mDrEyeDefineView);
        }

        mActiveWebView = mWebView;

        // getExtras must return a Bundle, and "data", "dataLang", "transLang" and "searchEngine"
        // must be present for the searches, URLs and dialog below.
        Intent i = getIntent();
        Bundle b = i.getExtras();
        word.id = b.getString("id");
        word.data = b.getString("data");
        word.dataLang = b.getString("dataLang");
        word.trans = b.getString("trans");
        word.transLang = b.getString("transLang");
        word.searchEngine = b.getString("searchEngine");
        word.webContent = b.getString("webContent");
        word.useLocalTTS = b.getInt("useLocalTTS");
        mCurrentWord = word;
        initViews();
        DictNotExist = b.getBoolean("DictNotExist");
        // Deferred with post so the query starts after the activity is set up.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (DictNotExist) {
                    ArrayList<Integer> dicts = MultiEngineManager.getSupportDictionaries(word.dataLang, word.transLang);
                    // The supported-dictionary list holds engine indexes and has to be non-empty,
                    // because get(0) would throw otherwise.
                    int aDefaultDict = dicts.get(0);

                    // In this branch the bookmark is not updated, since the shown dictionary is
                    // not the bookmark's own engine.
                    mBoolUpdateBookmark = false;
                    word.webContent = mCache.get(aDefaultDict);

                    // Converts the engine index to a dictionary id; for example index 1 becomes id
                    // 3 and index 5 becomes id 6.
                    int aEngineID = MappingEngineId2DictionaryAAR(aDefaultDict);
                    mDictAARId = aEngineID;

                    // search again when there is no usable cached web content
                    if (word.webContent == null || word.webContent.contains(getString(R.string.internet_disable_title)) || word.webContent.contains(getString(R.string.translation_no_result))) {
                        // Clears both result fields so that a failed result leaves nothing stale
                        // for mHandler to render.
                        mWebContent = null;
                        mSearchWordResult = null;
                        setupRecogAndTransLang(aEngineID, word.dataLang, word.transLang);

                        Message msgShowProgess = mHandler.obtainMessage(MSG_ID_SHOW_PROGRESSDLG, null);
                        mHandler.sendMessage(msgShowProgess);

                        mDictionaryMain.searchWord(word.data, mHandler, R.id.dictionaryaar_search_word_result, 0);
                    } else {
                        // Here aEngineID is dict id
                        showGoogleDicWebView(word.webContent, aEngineID);
                        mCache.put(aDefaultDict, word.webContent);
                    }
                }
                else {
                    // Uses the bookmark's saved engine name; this needs a non-null "searchEngine"
                    // extra, or toLowerCase would throw.
                    int id = convertEngineToId(word.searchEngine);
                    word.webContent = mCache.get(id);

                    int aEngineID = MappingEngineId2DictionaryAAR(id);
                    mDictAARId = aEngineID;

                    // search again when there is no usable cached web content
                    if (word.webContent == null || word.webContent.contains(getString(R.string.internet_disable_title)) || word.webContent.contains(getString(R.string.translation_no_result))) {
                        // A fresh result from the bookmark's own engine will be written back to
                        // the matching stored bookmarks by mHandler.
                        mBoolUpdateBookmark = true;
                        mWebContent = null;
                        mSearchWordResult = null;
                        setupRecogAndTransLang(aEngineID, word.dataLang, word.transLang);

                        Message msgShowProgess = mHandler.obtainMessage(MSG_ID_SHOW_PROGRESSDLG, null);
                        mHandler.sendMessage(msgShowProgess);

                        mDictionaryMain.searchWord(word.data, mHandler, R.id.dictionaryaar_search_word_result, 0);
                    } else {
                        // Here aEngineID is dict id
                        showGoogleDicWebView(word.webContent, aEngineID);
                        mCache.put(id, word.webContent);
                    }
                }
            }
        });
        setActionBar();
    }

    /**
     * Wires the speech, web-search, encyclopedia, video and switch-dictionary buttons. Icons and
     * target URLs depend on the country code and on preference values.
     */
    private void initViews()
    {
        // 判斷有無SD卡
        ImageButton voiceBtn = (ImageButton) findViewById(R.id.bookmark_detail_voice);
        // Speech needs the SD card, so the voice button is disabled when none is found.
        if (!Utility.isSDCardExist())
        {
            voiceBtn.setEnabled(false);
        }
        voiceBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (ttsManager == null)
                    ttsManager = TtsManager.getInstance(DetailContent.this);

                // Speaks the bookmark text in its source language through the shared TtsManager,
                // creating one if onDestroy or no onStart has left it null.
                ttsManager.doSpeak(mCurrentWord.data, mCurrentWord.dataLang, DetailContent.this, true, 0);
            }
        });

        ImageButton googleBtn = (ImageButton) findViewById(R.id.bookmark_detail_google);
        // The icon follows the CN country code first, then the translation dictionary setting,
        // where 0 shows the Google logo and any other value shows the Baidu logo.
        String countryCode = Utility.convertIDToCode();
        if (countryCode.equals("CN")) {
            googleBtn.setImageResource(R.drawable.baidu_logo_selector);
        } else if (Settings.getTranslationDictionary() == 0) {
            googleBtn.setImageResource(R.drawable.google_logo_selector);
        } else {
            googleBtn.setImageResource(R.drawable.baidu_logo_selector);
        }

        googleBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String data = mCurrentWord.data;
                String urlStr;
                String countryCode = Utility.convertIDToCode();
                // The click always uses the country code, not the dictionary setting. CN opens
                // Baidu mobile search; all others open Google mobile search with the source
                // language as the hl parameter.
                if (countryCode.equals("CN")) {
                    String integet_failed = "(" + getResources().getString(R.string.internet_disable_title) + ")";
                    urlStr = String.format("http://m.baidu.com/s?word=%s", data);
                } else {
                    String integet_failed = "(" + getResources().getString(R.string.internet_disable_title) + ")";
                    String terms_str = String.format("http://www.google.com/m/search?hl=%s&q=%s&num=10&pws=0", mCurrentWord.dataLang, data);
                    urlStr = terms_str;
                }

                if (urlStr.length() > 0)
                {
                    Uri uri = Uri.parse(urlStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    PackageManager pm = getPackageManager();
                    // Starts the browser intent only when some activity can handle it, which
                    // avoids ActivityNotFoundException on devices without a browser.
                    if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                        startActivity(intent);
                }
            }
        });

        ImageButton wikiBtn = (ImageButton) findViewById(R.id.bookmark_detail_wiki);
        if (mPreferenceWPSManager.getSearchDictionary() == 0) {
            wikiBtn.setImageResource(R.drawable.wiki_logo_selector);
        } else {
            wikiBtn.setImageResource(R.drawable.ne_logo_selector);
        }

        wikiBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String dataLang = mCurrentWord.dataLang;
                // Shortens regional codes to the bare language for the encyclopedia host; for
                // example "zh-TW" becomes "zh", giving zh.m.wikipedia.org, and "ja-JP" becomes
                // "ja".
                if(dataLang.contains("zh"))
                    dataLang = "zh";
                else if(dataLang.contains("ja"))
                    dataLang = "ja";

                String data = mCurrentWord.data;
                String urlStr;
                // A search-dictionary preference of 0 means Wikipedia, in line with the icon
                // choice above; any other value opens the alternate encyclopedia search URL.
                if (mPreferenceWPSManager.getSearchDictionary() != 0) {
                    String integet_failed = "(" + getResources().getString(R.string.internet_disable_title) + ")";
                    String terms_str = String.format("http://www.ne.se/s\u00f6k/?t=uppslagsverk&q=%s", data);
                    urlStr = terms_str;
                } else {
                    String terms_str = String.format("http://%s.m.wikipedia.org/wiki/%s", dataLang, data);
                    urlStr = terms_str;
                }

                if (urlStr.length() > 0)
                {
                    Uri uri = Uri.parse(urlStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    PackageManager pm = getPackageManager();
                    if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                        startActivity(intent);
                }
            }
        });

        ImageButton youtubeBtn = (ImageButton) findViewById(R.id.bookmark_detail_youtube);

        // The icon and the target follow the same rule: CN gets the alternate video logo and
        // search URL, and all others get YouTube mobile search.
        String countryCode1 = Utility.convertIDToCode();
        if (countryCode1.equals("CN")) {
            youtubeBtn.setImageResource(R.drawable.youku_logo_selector);
        }

        youtubeBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String urlStr;
                String countryCode = Utility.convertIDToCode();
                if (countryCode.equals("CN")) {
                    String terms_str = String.format("http://www.soku.com/m/y/video?q=%s", mCurrentWord.data);
                    urlStr = terms_str;
                } else {
                    String terms_str = String.format("http://m.youtube.com/#/results?q=%s", mCurrentWord.data);
                    urlStr = terms_str;
                }
                if (urlStr.length() > 0)
                {
                    Uri uri = Uri.parse(urlStr);

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    PackageManager pm = getPackageManager();
                    if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                        startActivity(intent);
                }
            }
        });

        // Switch Dictionary button
        ImageButton _switchDictBtn = (ImageButton) findViewById(R.id.bookmark_detail_switch_dict);
        _switchDictBtn.setOnClickListener(dictBtnListener);
    }

    /**
     * Replaces the action bar with a custom layout whose previous area finishes the activity. The
     * icon is set to a fully transparent drawable, and the title and home elements are hidden.
     */
    private void setActionBar() {
        mActionBar = getActionBar();
        LinearLayout aLinearLayout = (LinearLayout) LayoutInflater.from(DetailContent.this).inflate(R.layout.detail_content_actionbar_layout, null);
        LinearLayout aPrevLayout = (LinearLayout) aLinearLayout.findViewById(R.id.linearlayout_detail_content_previous);

        aPrevLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(aLinearLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setIcon(new ColorDrawable(0x00000000));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Shows the define view for a DrEyeEngine and the plain WebView for any other engine. The
     * WebView is blanked first so the previous page does not remain, and mActiveWebView is updated
     * to match.
     */
    private void switchView(BaseEngine aEngine)
    {
        if (aEngine instanceof DrEyeEngine) {
            ((DrEyeEngine) aEngine).setView(mDrEyeDefineView);
            mDrEyeDefineView.setVisibility(View.VISIBLE);
            // Loading about:blank does not open the progress dialog, because PPWebViewClient skips
            // that URL.
            mWebView.loadUrl("about:blank");
            mWebView.setVisibility(View.GONE);
            mActiveWebView = mDrEyeDefineView;
        }
        else {
            mDrEyeDefineView.setVisibility(View.GONE);
            mWebView.loadUrl("about:blank");
            mWebView.setVisibility(View.VISIBLE);
            mActiveWebView = mWebView;
        }
    }

    /**
     * Converts a dictionary id to an engine index by swapping 1→2, 2→3, 3→1 and 5↔6. Ids 0, 4, 7
     * and any value outside 0 to 7 map to themselves. It is the exact inverse of
     * MappingEngineId2DictionaryAAR; for example id 3 gives index 1, and index 1 maps back to id
     * 3.
     */
    private int MappingDictionaryAAR2EngineId(int aID) // from dict id to dict inx
    {
        switch (aID) {
            case 0:
                return 0;

            case 1:
                return 2;

            case 2:
                return 3;

            case 3:
                return 1;

            case 4:
                return 4;

            case 5:
                return 6;

            case 6:
                return 5;

            case 7:
                return 7;

            default:
                return aID;
        }
    }

    /**
     * Converts an engine index, meaning a position in lang_dictionary_list and the kind of number
     * convertEngineToId returns, to the dictionary id that DictionaryMain.initEngine and
     * setEngineMode take. For example index 2 gives id 1, and index 6 gives id 5.
     */
    private int MappingEngineId2DictionaryAAR(int aInx)// from dict inx to dict id
    {
        switch (aInx) {
            case 0:
                return 0;

            case 1:
                return 3;

            case 2:
                return 1;

            case 3:
                return 2;

            case 4:
                return 4;

            case 5:
                return 6;

            case 6:
                return 5;

            case 7:
                return 7;

            default:
                return aInx;
        }
    }

    /**
     * Opens a single-choice list of the dictionaries that support the word's language pair;
     * picking one re-runs the query with that dictionary.
     */
    View.OnClickListener dictBtnListener = new View.OnClickListener() {
        String[] items = null;

        @Override
        public void onClick(View v) {
            // Each entry is an engine index and is used directly as a position in the
            // lang_dictionary_list string array.
            ArrayList<Integer> aValidDicts = MultiEngineManager.getSupportDictionaries(word.dataLang, word.transLang);
            String[] aDictArray = getResources().getStringArray(R.array.lang_dictionary_list);

            // The bookmark's own engine marks the checked item on first open; this needs
            // word.searchEngine to be non-null.
            int dictID = convertEngineToId(
                    word.searchEngine); // search dict ID as word.searchEngine
            items = new String[aValidDicts.size()];

            int aSelectDict = -1;
            // For example, with valid indexes [0, 3, 5] and a bookmark engine index of 3, the
            // items are the names at 0, 3 and 5, and aSelectDict becomes 1.
            for (int inx = 0; inx < items.length; inx++) {
                items[inx] = aDictArray[aValidDicts.get(inx)];

                if (aValidDicts.get(inx) == dictID) {
                    aSelectDict = inx;
                }
            }


            // Only the first opening takes the preselection from the bookmark; later openings keep
            // the user's last choice.
            if (mCurrentIndex == -1) {
                mCurrentIndex = aSelectDict;
            }

            // If the bookmark's engine is not among the supported dictionaries and nothing was
            // chosen before, no dialog is shown.
            if (mCurrentIndex == -1) {  // non applied dict
                return;
            }

            AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(DetailContent.this);
            alertbBuilder.setIcon(R.drawable.app_icon);
            alertbBuilder.setSingleChoiceItems(items, mCurrentIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty word skips the search, but the dialog is still dismissed.
                            if (word != null && word.data.length() != 0) {
                                // search dict ID
                                String[] arySearchEngine = getResources().getStringArray(R.array.lang_dictionary_list);
                                ArrayList<String> searchEngineLt = new ArrayList<String>(Arrays.asList(arySearchEngine));
                                String selectEngine = items[which];
                                // Maps the chosen name back to its engine index by looking it up
                                // in the full name array. If a name appears twice, indexOf gives
                                // its first position.
                                int inxSearchEngine = searchEngineLt.indexOf(selectEngine);
                                int id = MappingEngineId2DictionaryAAR(inxSearchEngine);

                                // mDictAARId decides whether mHandler treats the result as the
                                // google dictionary, so it must be set before the result arrives.
                                mDictAARId = id;
                                mCurrentIndex = which;

                                // initial searching value
                                mWebContent = null;
                                mSearchWordResult = null;
                                setupRecogAndTransLang(id, word.dataLang, word.transLang);

                                Message msgShowProgess = mHandler.obtainMessage(MSG_ID_SHOW_PROGRESSDLG, null);
                                mHandler.sendMessage(msgShowProgess);

                                mDictionaryMain.searchWord(word.data, mHandler, R.id.dictionaryaar_search_word_result, 0);
                            }

                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = alertbBuilder.create();//构造对话框
            alert.show();//显示对话框

        }
    };

    /**
     * Client for the main WebView. It shows progress when a real page starts loading and closes it
     * at full progress or on finish. It also stops the view from following links.
     */
    WebViewClient PPWebViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(android.webkit.WebView p1, String p2) {
            super.onLoadResource(p1, p2);
            // Closes the dialog as soon as any resource load sees the page at 100% progress, which
            // can be before onPageFinished.
            if (p1.getProgress() >= 100) {
                Message msgCloseProgess = mHandler.obtainMessage(MSG_ID_CLOSE_PROGRESSDLG, null);
                mHandler.sendMessage(msgCloseProgess);

                PPLog.debugLog("測試載入次數", "其他的WebView, 結束顯示忙碌, 因為資源載入已經達到 100%");
            }
        }


        @Override
        public void onPageCommitVisible(android.webkit.WebView p1, String p2) {
            super.onPageCommitVisible(p1, p2);
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String aURL, Bitmap favicon) {
            PPLog.debugLog("測試載入次數", "其他的WebView, onPageStarted, aUrl = " + aURL);

            // Skips the blank URL and the asset base URL used for local content.
            if (!"about:blank".equalsIgnoreCase(aURL) && !"file:///android_asset/dict/".equalsIgnoreCase(aURL)) {
                mHandler.sendEmptyMessage(MSG_ID_SHOW_PROGRESSDLG);
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String aURL) {
            super.onPageFinished(view, aURL);
            // Blank pages from switchView do not close the dialog, so a dialog opened for a query
            // stays until that query's own page finishes.
            if (!"about:blank".equalsIgnoreCase(aURL)) {
                Message msgCloseProgess = mHandler.obtainMessage(MSG_ID_CLOSE_PROGRESSDLG, null);
                mHandler.sendMessage(msgCloseProgess);
            }
        }

        // Returning true tells the WebView that the host handled the URL; nothing else is done
        // here, so links tapped inside the content are not followed.
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String aURL) {
            return true;
        }
    };

    /**
     * Client for the define view. It never opens the progress dialog, but it closes it at full
     * progress, when a page becomes visible or when a page finishes. Blank pages are ignored in
     * the last two cases.
     */
    WebViewClient PPDreyeWebViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(android.webkit.WebView p1, String p2) {
            super.onLoadResource(p1, p2);
            PPLog.debugLog("測試載入次數", "DrEyeWebView.onLoadResource, progress = " + p1.getProgress());

            if (p1.getProgress() >= 100) {
                Message msgCloseProgess = mHandler.obtainMessage(MSG_ID_CLOSE_PROGRESSDLG, null);
                mHandler.sendMessage(msgCloseProgess);

                PPLog.debugLog("測試載入次數", "DrEyeWebView 結束顯示忙碌, 因為資源載入已經達到 100%");
            }
        }

        @Override
        public void onPageCommitVisible(android.webkit.WebView p1, String p2) {
            super.onPageCommitVisible(p1, p2);

            PPLog.debugLog("測試載入次數", "DrEyeWebView.onPageCommitVisible");
            // Closes the dialog at first visible paint, which can happen before onPageFinished
            // fires.
            if (!"about:blank".equalsIgnoreCase(p2)) {
                Message msgCloseProgess = mHandler.obtainMessage(MSG_ID_CLOSE_PROGRESSDLG, null);
                mHandler.sendMessage(msgCloseProgess);

                PPLog.debugLog("測試載入次數", "DrEyeWebView.onPageCommitVisible 結束顯示忙碌");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String aURL) {
            PPLog.debugLog("測試載入次數", "DrEyeWebView.shouldOverrideUrlLoading");

            return true;
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String aURL, Bitmap favicon) {
            PPLog.debugLog("測試載入次數", "DrEyeWebView.onPageStarted, aURL = " + aURL);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String aURL) {
            super.onPageFinished(view, aURL);

            PPLog.debugLog("測試載入次數", "DrEyeWebView.onPageFinished, aURL = " + aURL);
            if (!"about:blank".equalsIgnoreCase(aURL)) {
                Message msgCloseProgess = mHandler.obtainMessage(MSG_ID_CLOSE_PROGRESSDLG, null);
                mHandler.sendMessage(msgCloseProgess);

                PPLog.debugLog("測試載入次數", "DrEyeWebView 結束顯示忙碌");
            }
        }
    };

    /**
     * Maps an engine name to an engine index by case-insensitive substring checks in a fixed
     * order, where the first match wins. google, bing and yahoo give 0; "Collins English"
     * lowercases to "collins english" and gives 3; both "dr.eye" and "dreye" give 4. A name with
     * no match gives -1, and a null name throws at toLowerCase.
     */
    public static int convertEngineToId (String aEngine){
        String aName = aEngine.toLowerCase();
        if (aName.contains("google")) {
            return 0;
        }

        if (aName.contains("bing")) {
            return 0;
        }

        if (aName.contains("yahoo")) {
            return 0;
        }

        if (aName.contains("zenvetia")) {
            return 2;
        }

        if (aName.contains("yixing")) {
            return 1;
        }

        if (aName.contains("collins")) {
            return 3;
        }

        if (aName.contains("dr.eye")) {
            return 4;
        }

        if (aName.contains("dreye")) {
            return 4;
        }

        if (aName.contains("baidu")) {
            return 5;
        }

        if (aName.contains("stardict")) {
            return 6;
        }

        if (aName.contains("lingoes")) {
            return 7;
        }

        return -1;
    }

    /**
     * Plain result text from the latest successful search; it is used as the fallback body when
     * the HTML is blank.
     */
    private String mSearchWordResult = null;
    /**
     * HTML from the latest search, rendered and cached by mHandler; set to null before every
     * query.
     */
    private String mWebContent = null;
    /**
     * Set by setupRecogAndTransLang to make mHandler restore mLastEngineMode after the next
     * result.
     */
    private boolean mIsSwitchSearchEngine = false;
    /**
     * When true, the next result in mHandler is written into the stored bookmarks; it is cleared
     * once that is done.
     */
    private boolean mBoolUpdateBookmark = false;
    /**
     * Dictionary id of the current query, compared with 0 in mHandler to choose the "google" name.
     */
    private int mDictAARId = 0;   // google dict
}
