/*
 * Chooses among eight dictionary engines, identified by absolute ids 0 to 7, and keeps for each
 * engine a most-recent-first history of OCR and translation languages, stored in
 * SharedPreferences. Engines whose data is missing are dropped from the list. Most lookups call
 * the current BaseEngine and post its result to mDictHandler as MSG_UPDATE_DICTIONARY. BaiDuEngine
 * lookups instead load a page into a hidden WebView, then poll it through the HTML_OUT JavaScript
 * interface until a result reaches mSearchEngineManagerHandler or the retry limit posts a
 * no-result message. Whole-text translation splits the input into chunks, translates them one
 * after another and sends the joined text to the caller's handler. getSupportedOcrLangsName must
 * run before getSupportedTransLangsName, because the latter reads the OCR list the former stores.
 */
package com.zenvetia.worldpenscan.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import com.zenvetia.dictionaryaar.PreferenceInfoManager;
import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.engine.BaseEngine;
import com.zenvetia.worldpenscan.engine.BaseOnLineEngine;
import com.zenvetia.worldpenscan.engine.BingEngine;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.GoogleEngine;
import com.zenvetia.worldpenscan.engine.NornenorDBHelper;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.ZenvetiaEngine;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.StarDict.StarInfo;
import com.zenvetia.worldpenscan.engine.YahooEngine;
import com.zenvetia.worldpenscan.engine.YiXingEngine;
import com.zenvetia.worldpenscan.function.SelectLangs;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.MyJavaScriptInterface;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * There is a single instance, created by getInstance; mCurrentEngine and mActiveView are static,
 * so every holder of the instance shares the engine and view most recently set.
 */
public class SearchEngineManager {

	/**
	 * Messages with this what carry a Bundle (data, dataLang, trans, transLang, searchEngine,
	 * webContent) and, when a result exists, a String[3] of the two language keys and the keyword.
	 */
	public static final int MSG_UPDATE_DICTIONARY = 100;
	public static final int MSG_UPDATE_LANG = 101;
	/**
	 * With 250 ms slices, the 15 s budget allows 15000 / 250 = 60 polls, which is the value
	 * mMaxLimit holds.
	 */
	private final int MAX_WAIT_TIME = 15 * 1000;
	private final int EACH_RETRY_SLICE_TIME = 250;

	private static SearchEngineManager mSearchEngineManager;
	private static BaseEngine mCurrentEngine;
	private static View mActiveView;
	private Handler mDictHandler;
	/**
	 * Names of the engines left after filtering, parallel to mDictIds, so position i names engine
	 * mDictIds[i].
	 */
	private String[] mDictNames;
	/**
	 * Absolute engine id (0..7), not a list position; it is persisted as Dictionary_Index and
	 * mapped back to a position by updateDictionaryList.
	 */
	private int mCurrentDictionaryIndex = 0;
	/**
	 * Position of the current engine within the filtered lists mDictNames and mDictIds.
	 */
	private int mDictListIndex = 0;
	/**
	 * The StarDict and Lingoes entry indexes start at -1 and are not changed in this class.
	 */
	private int mCurrentStarDictDBIndex = -1;
	private int mCurrentLingoesDictDBIndex = -1;
	/**
	 * Number of polls issued for the current page query; every branch compares it with mMaxLimit
	 * before loading more JavaScript.
	 */
	private int mRetryCount = 0;
	/**
	 * Count of checkBaiduResultRunnable posts still pending, so that the runnable reposts itself
	 * only when no other copy is queued.
	 */
	private int mIssuedRunnable = 0;
	/**
	 * Cleared and refilled with exactly one entry on each baiduTranslate call, holding the mapped
	 * languages and the keyword of the current query.
	 */
	public static ArrayList<BaiduQueryResult> mBaiduQueryResult = new ArrayList<BaiduQueryResult>();

	/**
	 * mDictIds holds the filtered absolute ids, while mTotalDictIds holds all eight;
	 * MappingAbsolutetoRelativeDictIndex goes through the second to reach the first.
	 */
	private int[] mDictIds = null;
	private int[] mTotalDictIds;
	private String[] mTotalDictNames;

	/**
	 * mKey is the keyword sent to the page, after the trailing space is trimmed; mOrgKey is the
	 * text the caller passed, before getPrototype rewrote it, and is what the result reports as
	 * data.
	 */
	private String mKey;
	private String mOrgKey;
	private Handler mCallerHandler;
	private Context mContext;
	/**
	 * Chunks still waiting for whole-text translation; the head is the chunk in progress and is
	 * removed when its result or its failure arrives.
	 */
	private ArrayList<String> mSentences;
	private String mCurrentOcrLang = "";
	private String mCurrentTransLang = "";
	private String[] mSupportedOcrLangs;
	private String[] mSupportedTransLangs;
	/**
	 * Per-query page state, reset in baiduTranslate: mGoOnce lets only one resource event start
	 * polling, and mBoolBaiduSearchFinish makes sure only the first result or failure is
	 * delivered.
	 */
	private boolean mIsPageFinish = false;
	private boolean mIsTranslateBaidu = false;
	private boolean mGoOnce = false;
	private boolean mBoolBaiduSearchFinish = false;
	/**
	 * Joined translation of the chunks finished so far in whole-text mode.
	 */
	private String mTranslationResultForBaidu = "";
	private WebView mBrowser;
	public static boolean mIsUseJavaScripeBaidu = false;
	public static boolean mIsUseJavaScripeGoogle = false;
	private MyJavaScriptInterface mBaiduJavaScriptInterface;
	/**
	 * HTML templates read from assets on every query; the body's %s placeholder receives the
	 * translation or the no-result text.
	 */
	private String mBaiduHeader = "";
	private String mBaiduBody = "";

	private static final boolean DEBUG = false;
	private static final String TAG = "SearchEngineManager";

	/**
	 * Preference file name, built from the context's class name plus the mode, so each mode keeps
	 * its own history and engine choice.
	 */
	private String STORAGE_NAME = "";
	/**
	 * -1 means no mode has been applied yet; the constructor turns it into 0.
	 */
	private int mMode = -1;
//保存辨識語系歷史紀錄
	private ArrayList<String> onLineHistoryOcrLangs = null;
	private ArrayList<String> onLineHistoryTransLangs = null;
	/**
	 * Each history list is stored one entry per key, as the prefix followed by the slot number,
	 * for example onLineHistoryOcrKey0 for the most recent entry.
	 */
	private String onLineHistoryOcrKey = "onLineHistoryOcrKey";
	private String onLineHistoryTransKey = "onLineHistoryTransKey";

	private ArrayList<String> yixingHistoryOcrLangs = null;
	private ArrayList<String> yixingHistoryTransLangs = null;
	private String yixingHistoryOcrKey = "yixingHistoryOcrKey";
	private String yixingHistoryTransKey = "yixingHistoryTransKey";

	private ArrayList<String> zenvetiaHistoryOcrLangs = null;
	private ArrayList<String> zenvetiaHistoryTransLangs = null;
	private String zenvetiaHistoryOcrKey = "zenvetiaHistoryOcrKey";
	private String zenvetiaHistoryTransKey = "zenvetiaHistoryTransKey";

	private ArrayList<String> collinsHistoryOcrLangs = null;
	private ArrayList<String> collinsHistoryTransLangs = null;
	private String collinsHistoryOcrKey = "collinsHistoryOcrKey";
	private String collinsHistoryTransKey = "collinsHistoryTransKey";

	private ArrayList<String> drEyeHistoryOcrLangs = null;
	private ArrayList<String> drEyeHistoryTransLangs = null;
	private String drEyeHistoryOcrKey = "drEyeHistoryOcrKey";
	private String drEyeHistoryTransKey = "drEyeHistoryTransKey";

	private ArrayList<String> BaiDuHistoryOcrLangs = null;
	private ArrayList<String> BaiDuHistoryTransLangs = null;
	private String BaiDuHistoryOcrKey = "BaiDuHistoryOcrKey";
	private String BaiDuHistoryTransKey = "BaiDuHistoryTransKey";

	private ArrayList<String> stardictHistoryOcrLangs = null;
	private ArrayList<String> stardictHistoryTransLangs = null;
	private String stardictHistoryOcrKey = "stardictHistoryOcrKey";
	private String stardictHistoryTransKey = "stardictHistoryTransKey";

	private ArrayList<String> lingoesdictHistoryOcrLangs = null;
	private ArrayList<String> lingoesdictHistoryTransLangs = null;
	private String lingoesdictHistoryOcrKey = "lingoesdictHistoryOcrKey";
	private String lingoesdictHistoryTransKey = "lingoesdictHistoryTransKey";
//設定符典list
	private String mDictionaryKey = "mDictionaryKey";
	/**
	 * Delay in milliseconds between polls; equal to EACH_RETRY_SLICE_TIME, so 60 polls span
	 * roughly 15 s.
	 */
	private int mRetryInterval = 250;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the manager; all polling runnables go through it and are removed in bulk once a
	 * result arrives.
	 */
	private Handler mBaiduQueryHandler = new Handler();

	/**
	 * 15000 / 250 = 60 polls at most per query.
	 */
	private int mMaxLimit =
			MAX_WAIT_TIME / EACH_RETRY_SLICE_TIME;

	/**
	 * Languages and keyword of the query in flight, kept in the static list mBaiduQueryResult.
	 */
	static public class BaiduQueryResult {
		public String aDesLang;
		public String aKeyWord;
		public String aSrcLang;
	}

	/**
	 * Receives check_html_results, whose arg1 picks the page extraction to run next, and
	 * baidu_translation_results, which carries what the JavaScript interface extracted.
	 */
	private final Handler mSearchEngineManagerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.id.check_html_results) {
				switch (msg.arg1) {
					// -1: the page layout is not known yet, so the whole document is fetched again
					// through showHTML2. Like every case, this ends the query with a no-result
					// message once 60 polls have been used.
					case -1:
						if (mRetryCount >= mMaxLimit) {
							PostBaiduNoResultMessage();
						} else {
							mBrowser.loadUrl("javascript:window.HTML_OUT.showHTML2('<head>'+ " +
									"document.getElementsByTagName('html')[0].innerHTML+'</head>', " +
									"document.getElementById('j-textarea').value);");
						}
						break;

					// 0: the result sits in the container without the middle app bar; its inner
					// HTML and the textarea input go to baiduContentWithoutAppBar2.
					case 0:
						if (mRetryCount >= mMaxLimit) {
							PostBaiduNoResultMessage();
						} else {
							String params =
							"(document.getElementsByClassName('fanyi-sfr-container')[0].innerHTML, " +
									"document.getElementById('j-textarea').value);";

							mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContentWithoutAppBar2" + params);
						}
						break;
					// 1 and 2 read the container that has the middle app bar; case 2 checks the
					// same limit with the test reversed.
					case 1:
						if (mRetryCount >= mMaxLimit) {
							PostBaiduNoResultMessage();
						} else {
							mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContent2" +
									"(document.getElementsByClassName('fanyi-sfr-container with-middle-app-bar')[0].innerHTML, " +
									"document.getElementById('j-textarea').value);");
						}
						break;
					case 2:
						if (mRetryCount < mMaxLimit) {
							mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContent2(" +
									"document.getElementsByClassName('fanyi-sfr-container with-middle-app-bar')[0].innerHTML, " +
									"document.getElementById('j-textarea').value);");
						} else {
							PostBaiduNoResultMessage();
						}
						break;
					// 3: only the suggestion list holds an answer; it is the only case here that
					// counts a poll itself.
					case 3:
						Log.d("Milo20180205", "TEST_SUG_ITEM, 只要取得一個結果:翻譯, 進行解析");
						if (mRetryCount < mMaxLimit) {
							mRetryCount++;
							mBrowser.loadUrl("javascript:window.HTML_OUT.baiduContentSugItems(" + "document.getElementsByClassName" +
											"('sug-wrap')[0].innerHTML, " + "document.getElementById('j-textarea').value);");
						} else {
							PostBaiduNoResultMessage();
						}
						break;
					default:
						break;
				}

			} else if (msg.what == R.id.baidu_translation_results) {
				Log.d("20180222samLiogaa", " R.id.baidu_translation_results mBoolBaiduSearchFinish: " + mBoolBaiduSearchFinish);
				// Only the first outcome of a query is handled: pending polls are dropped and the
				// flag makes later callbacks and PostBaiduNoResultMessage do nothing until
				// baiduTranslate resets it.
				if (mBoolBaiduSearchFinish == false) {
					mBaiduQueryHandler.removeCallbacksAndMessages(null);
					mBoolBaiduSearchFinish = true;

					String[] results = new String[2];

					// arg1 0 means nothing was extracted; the translation stays empty and the page
					// shows the translation_no_result text.
					if (msg.arg1 == 0) {
						results[0] = "";
						mBaiduBody = mBaiduBody.replace("%s", mContext.getResources().
								getString(R.string.translation_no_result));
						results[1] = new String(mBaiduHeader + mBaiduBody);
					} else {
						String[] result = (String[]) msg.obj;
						String translation;

						// The second extracted field is preferred for display; when it is null or
						// empty the first is used, for example {"dog", ""} shows "dog". The first
						// field is always the one reported as trans.
						if (result[1] == null || result[1].isEmpty() || result[1].equals("")) {
							translation = result[0];
						} else {
							translation = result[1];
						}

						results[0] = result[0];

						// replace changes every %s in the body; since baiduTranslate rereads the
						// template for each query, the placeholder is present again.
						mBaiduBody = mBaiduBody.replace("%s", translation);
						results[1] = new String(mBaiduHeader + mBaiduBody);
					}
					// In whole-text mode the chunk's text is appended, the chunk is dropped from
					// the queue, and either the next chunk is started or the joined text is
					// delivered.
					if (mIsTranslateBaidu) { //整句翻譯
						if (results[0] == null) {
							results[0] = "";
						}
						mTranslationResultForBaidu += results[0];
						mSentences.remove(0);
						if (!mSentences.isEmpty()) {
							String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
							String aDesLang = OcrTransKey[0];
							String aSrcLang = OcrTransKey[1];
							String keyword = mSentences.get(0);

							// Starts the next chunk; its result comes back into this same branch,
							// so the chunks run strictly one at a time in queue order.
							baiduTranslate(mContext, aDesLang, aSrcLang, keyword,
									mSearchEngineManagerHandler,
									R.id.baidu_translation_results, true);
						} else {
							mIsTranslateBaidu = false;
							String SentencesTranslation = mTranslationResultForBaidu;
							Bundle b = new Bundle();
							log("進行整句翻譯 : " + SentencesTranslation);
							b.putString("transResult", SentencesTranslation);

							Message message = new Message();
							// The caller's handler receives the joined text under the key
							// transResult.
							message.what = 0x0a;
							message.setData(b);
							mCallerHandler.sendMessage(message);
							// Cleared after delivery so the next whole-text translation starts
							// from an empty string.
							mTranslationResultForBaidu = "";
						}
					} else {
						// In dictionary mode the result is sent in the same form doDictionary uses
						// for the other engines, so the receiver handles every engine alike.
						String[] dictArgs = new String[3];
						String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
						String aDesLang = OcrTransKey[0];
						String aSrcLang = OcrTransKey[1];
						String keyword = mKey;
						dictArgs[0] = aDesLang;
						dictArgs[1] = aSrcLang;
						dictArgs[2] = keyword;

						Message message = new Message();
						message.obj = dictArgs;

						Bundle b = new Bundle();
						String data = mOrgKey;
						String dataLang = mCurrentEngine.getOcrTransKey()[0];
						String trans = results[0];
						String transLang = mCurrentEngine.getOcrTransKey()[1];
						String newHtml = results[1];
						String searchEngine = getCurrentEngineName();

						b.putString("data", data);
						b.putString("dataLang", dataLang);
						b.putString("trans", trans);
						b.putString("transLang", transLang);
						b.putString("searchEngine", searchEngine);
						b.putString("webContent", newHtml);
						sendMessageToDictionary(MSG_UPDATE_DICTIONARY, b, message.obj);
					}
				}
			}
		}
	};

	/**
	 * Each run releases its own pending count, asks the page for its HTML and, when no other copy
	 * is queued and fewer than 60 polls were used, posts itself again 250 ms later; a finished
	 * query cancels the loop.
	 */
	private Runnable checkBaiduResultRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIssuedRunnable > 0) {
				mIssuedRunnable--;
			}
			if (!mBoolBaiduSearchFinish) {
				mBrowser.loadUrl("javascript:window.HTML_OUT.showHTML2('<head>'+ " +
						"document.getElementsByTagName('html')[0].innerHTML+'</head>', " +
						"document.getElementById('j-textarea').value);");
				// The pending count blocks a second chain when onLoadResource has already posted a
				// copy, which keeps at most one poll in flight.
				if ((mIssuedRunnable <= 0) && (mRetryCount < mMaxLimit)) {
					mIssuedRunnable += 1;
					mRetryCount += 1;
					mBaiduQueryHandler.postDelayed(checkBaiduResultRunnable, mRetryInterval);
				}
			} else {
				mBaiduQueryHandler.removeCallbacks(checkBaiduResultRunnable);
			}
		}
	};

	/**
	 * Does nothing until setReceiverHandler has supplied a handler; the bundle and obj are
	 * attached only when non-null, so a message may carry only what.
	 */
	private void sendMessageToDictionary(int what, Bundle bundle, Object obj) {
		if (mDictHandler != null) {
			Message message = mDictHandler.obtainMessage();
			message.what = what;

			if (bundle != null) {
				message.setData(bundle);
			}

			if (obj != null) {
				message.obj = obj;
			}

			mDictHandler.sendMessage(message);
		}
	}

	/**
	 * Ends the current query exactly like an empty result, guarded by the same flag, so a timeout,
	 * SSL error or load error after a delivered result changes nothing.
	 */
	private void PostBaiduNoResultMessage() {
		if (mBoolBaiduSearchFinish == false) {

			mBaiduQueryHandler.removeCallbacksAndMessages(null);
			mBoolBaiduSearchFinish = true;

			String[] results = new String[2];

			// A failed chunk adds an empty string, so the whole-text result simply lacks that
			// chunk, and the remaining chunks still run.
			if (mIsTranslateBaidu) { //整句翻譯
				results[0] = "";
				mTranslationResultForBaidu += results[0];
				mSentences.remove(0);
				if (!mSentences.isEmpty()) {
					String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
					String aDesLang = OcrTransKey[0];
					String aSrcLang = OcrTransKey[1];
					String keyword = mSentences.get(0);

					baiduTranslate(mContext, aDesLang, aSrcLang, keyword,
							mSearchEngineManagerHandler,
							R.id.baidu_translation_results, true);

				} else {
					mIsTranslateBaidu = false;
					String SentencesTranslation = mTranslationResultForBaidu;
					Bundle b = new Bundle();
					log("進行整句翻譯 : " + SentencesTranslation);
					b.putString("transResult", SentencesTranslation);

					Message message = new Message();
					message.what = 0x0a;
					message.setData(b);
					mCallerHandler.sendMessage(message);
				}
			} else {
				// Dictionary mode reports an empty translation, and the page body shows the
				// translation_no_result text.
				results[0] = "";

				mBaiduBody = mBaiduBody.replace("%s", mContext.getResources().
						getString(R.string.translation_no_result));
				results[1] = new String(mBaiduHeader + mBaiduBody);

				String[] dictArgs = new String[3];
				String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
				String aDesLang = OcrTransKey[0];
				String aSrcLang = OcrTransKey[1];
				String keyword = mKey;
				dictArgs[0] = aDesLang;
				dictArgs[1] = aSrcLang;
				dictArgs[2] = keyword;

				Message message = new Message();
				message.obj = dictArgs;

				Bundle b = new Bundle();
				String data = mOrgKey;
				String dataLang = mCurrentEngine.getOcrTransKey()[0];
				String trans = results[0];
				String transLang = mCurrentEngine.getOcrTransKey()[1];
				String newHtml = results[1];
				String searchEngine = getCurrentEngineName();

				b.putString("data", data);
				b.putString("dataLang", dataLang);
				b.putString("trans", trans);
				b.putString("transLang", transLang);
				b.putString("searchEngine", searchEngine);
				b.putString("webContent", newHtml);
				sendMessageToDictionary(MSG_UPDATE_DICTIONARY, b, message.obj);
			}
		}
	}

	/**
	 * Starts polling once the loaded page reports progress 100 for a resource other than
	 * about:blank; mGoOnce lets this happen once per query.
	 */
	WebViewClient WordTransSearch = new WebViewClient() {

		@Override
		public void onLoadResource(WebView aView, String url) {
			Log.d("Milo20180109", "onLoadResource: aView.getProgress() = " + aView.getProgress());
			super.onLoadResource(aView, url);

			if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("about:blank")) {
				if (aView.getProgress() >= 100) {
					if (mGoOnce == false) {
						mGoOnce = true;
						if (mRetryCount < mMaxLimit) {
							mRetryCount += 1;
							mIssuedRunnable += 1;
							mBaiduQueryHandler.postDelayed(checkBaiduResultRunnable, mRetryInterval);
						}

					}
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load; this client posts no failure message of its
			// own.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from following navigations the page starts; loadUrl
			// calls made by this class still load.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mIsPageFinish == false) {
				mIsPageFinish = true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
	};


	/**
	 * Client set by baiduTranslate; how it starts polling depends on mMode.
	 */
	WebViewClient WordSearch = new WebViewClient() {

		@Override
		public void onLoadResource(WebView aView, String url) {
			super.onLoadResource(aView, url);

			switch (mMode) {
				// Mode 0 starts polling when a resource whose URL begins with the translation
				// request address built by Const.serviceUrl loads, that is, when the page has sent
				// its query.
				case 0:
						if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("about:blank")) {

							Log.d("20180222samLiogaa", "onLoadResource 1 mRetryCount: " + mRetryCount);

							if (url.startsWith(Const.serviceUrl("https://fanyi.baidu.com/basetrans")) && mGoOnce == false) {
								Log.d("20180222samLiogaa", "onLoadResource 2");
								mGoOnce = true;
								// Here the poll is counted before the limit check, so the first
								// poll is already number one.
								mRetryCount += 1;
								if (mRetryCount < mMaxLimit) {
									mIssuedRunnable += 1;
									mBaiduQueryHandler.postDelayed(checkBaiduResultRunnable, mRetryInterval);
								}
							} else {
								Log.d("20180222samLiogaa", "onLoadResource 3");
							}

						}
					break;

				// Mode 1 waits for page progress 100 instead, as WordTransSearch does.
				case 1:
					if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("about:blank")) {
						if (aView.getProgress() >= 100) {
							if (mGoOnce == false) {
								mGoOnce = true;
								if (mRetryCount < mMaxLimit) {
									mRetryCount += 1;
									mIssuedRunnable += 1;
									mBaiduQueryHandler.postDelayed(checkBaiduResultRunnable, mRetryInterval);
								}

							}
						}
					}
					break;
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

			Log.d("20180222samLiogaa", "onReceivedSslError: " + error.toString());

			handler.cancel();
			// Cancels the load and ends the query with no result, so the receiver is not left
			// waiting for the poll limit.
			PostBaiduNoResultMessage();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any reported load error ends the query at once with the no-result message.
			PostBaiduNoResultMessage();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Log.d("20180222samLiogaa", "onPageFinished() " + "mIsPageFinish: " + mIsPageFinish);

			// In mode 0 the first page finish clears mGoOnce, so a later request resource can
			// start another polling chain; mIsPageFinish goes back to false only in
			// baiduTranslate.
			switch (mMode) {
				case 0:
					if (mIsPageFinish == false) {
						mIsPageFinish = true;
						mGoOnce = false;
					}
					break;
				case 1:
					if (mIsPageFinish == false) {
						mIsPageFinish = true;
					}
					break;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
	};

	
	/**
	 * Clears the joined whole-text translation without touching the chunk queue.
	 */
	public void resetBaiduResult(){
		mTranslationResultForBaidu="";
	}

	/**
	 * Runs once from getInstance. mActiveView is set before InitializeData because switchEngine
	 * reads it, and the WebView is created afterwards since engine setup does not use it.
	 */
	private SearchEngineManager(Context aContext, View aActiveView) {
		log("in Constructor");
		mContext = aContext;
		mActiveView = aActiveView;
		// The Nornenor data lives in the app's data folder, where its download puts it.
		NornenorDBHelper.NORNENOR_DB_PATH = aContext.getApplicationInfo().dataDir + "/";

		// mMode starts at -1 in a new instance, so construction always initializes mode 0.
		if (mMode == -1) {
			mMode = 0;
		}

		InitializeData(mMode);

		// The hidden page lives in this WebView; baiduTranslate casts mContext to Activity, so the
		// context given to getInstance has to be an Activity.
		mBrowser = new WebView(mContext); //用來做翻譯及單字解釋

		// Passive mixed content is allowed on API 21 and above because the default there blocks
		// http resources inside the https Baidu page. Active http content such as scripts stays
		// blocked.
		if (Build.VERSION.SDK_INT >= 21) {
			mBrowser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		mBrowser.setWebChromeClient(new WebChromeClient());

		// The interface posts baidu_translation_results to this manager's handler; baiduTranslate
		// registers it under the name HTML_OUT that the injected scripts call.
		mBaiduJavaScriptInterface = new MyJavaScriptInterface(mSearchEngineManagerHandler, R.id.baidu_translation_results);
	}

	/**
	 * Only the first call's context is kept; later calls only replace the active view used by
	 * switchEngine and the picker dialogs.
	 */
	public static SearchEngineManager getInstance(Context aContext, View aActiveView) {
		if (mSearchEngineManager == null) {
			mSearchEngineManager = new SearchEngineManager(aContext, aActiveView);
		}
		mActiveView = aActiveView;
		return mSearchEngineManager;
	}

	/**
	 * Returns {0, 1, ..., 7}; updateDictionaryList pairs these ids by position with
	 * R.array.lang_dictionary_list.
	 */
	private int[] getSupportedEngines() {
		int[] supportedEngines = new int[8];
		for (int i = 0; i < 8; i++) {
			supportedEngines[i] = i;
		}
		return supportedEngines;
	}

	/**
	 * Loads the stored state for aMode, seeds empty histories with locale defaults, builds the
	 * filtered engine list, switches to the chosen engine and saves.
	 */
	private void InitializeData(int aMode) {
		// For example, an activity class named MainActivity in mode 0 gives the file
		// MainActivity0.
		STORAGE_NAME = mContext.getClass().getSimpleName() + aMode;

		mDictIds = getSupportedEngines();

		initConfig();

		// Seeding for the online engine: an "en" locale gives OCR "es" and translation "en"; any
		// other locale, such as "fr", adds only translation "fr", because addHistoryLang skips a
		// null language.
		if (onLineHistoryOcrLangs.size() == 0 && onLineHistoryTransLangs.size() == 0) {
			String language = Utility.getCurrentLang();
			String trans = null;
			if (language.equals("en")) {
				trans = "es";
			}
			addHistoryLang(0, trans, language);
		}

		// YiXing seeding: a zh-CN locale or a time zone code containing CN gives en to the locale
		// language, a ja locale gives zh-CN to ja, and anything else gives zh-CN to en.
		if (yixingHistoryOcrLangs.size() == 0 && yixingHistoryTransLangs.size() == 0) {
			String language = Utility.getCurrentLang();
			String sysCountry = TimeZone.getDefault().getID();
			sysCountry = Utility.convertIDToCode(sysCountry);

			String trans = null;
			String ocr = null;

			if (language.equals("zh-CN") || sysCountry.contains("CN")) {
				ocr = "en";
				trans = language;
			} else if (language.equals("ja")) {
				ocr = "zh-CN";
				trans = "ja";
			} else {
				ocr = "zh-CN";
				trans = "en";
			}
			addHistoryLang(1, ocr, trans);
		}

		// Zenvetia and DrEye histories are seeded only for zh-CN or zh-TW locales, with en as OCR
		// and the locale as translation; for others they stay empty until an engine switch.
		if (zenvetiaHistoryOcrLangs.size() == 0 && zenvetiaHistoryTransLangs.size() == 0) {
			String language = Utility.getCurrentLang();
			String trans = null;
			if (language.equals("zh-CN") || language.equals("zh-TW")) {
				if (language.equals("zh-CN")) {
					trans = "zh-CN";
				} else {
					trans = "zh-TW";
				}
				addHistoryLang(2, "en", trans);
			}

		}
		if (drEyeHistoryOcrLangs.size() == 0 && drEyeHistoryTransLangs.size() == 0) {

			String language = Utility.getCurrentLang();

			if (language.equals("zh-CN") || language.equals("zh-TW")) {
				String trans = null;
				if (language.equals("zh-CN")) {
					trans = "zh-CN";
				} else {
					trans = "zh-TW";
				}

				addHistoryLang(4, "en", trans);
			}
		}

		// Baidu history is seeded only for a zh-CN locale.
		if (BaiDuHistoryOcrLangs.size() == 0 && BaiDuHistoryTransLangs.size() == 0) {
			String language = Utility.getCurrentLang();

			if (language.equals("zh-CN")) {
				addHistoryLang(5, "en", language);
			}
		}

		if (stardictHistoryOcrLangs.size() == 0 && stardictHistoryTransLangs.size() == 0) {
			String language = Utility.getCurrentLang();
			String sysCountry = TimeZone.getDefault().getID();
			sysCountry = Utility.convertIDToCode(sysCountry);

			// StarDict and Lingoes histories get only the locale as translation language; the OCR
			// side stays empty.
			addHistoryLang(6, null, language);
		}

		if (lingoesdictHistoryOcrLangs.size() == 0 && lingoesdictHistoryTransLangs.size() == 0) {
			String language = Utility.getCurrentLang();
			String sysCountry = TimeZone.getDefault().getID();
			sysCountry = Utility.convertIDToCode(sysCountry);

			addHistoryLang(7, null, language);
		}



		// The full name list is kept in mTotalDictNames before updateDictionaryList replaces
		// mDictNames with the filtered one.
		mTotalDictNames = mDictNames = mContext.getResources().getStringArray(R.array.lang_dictionary_list);

		mDictListIndex = updateDictionaryList();

		// The OCR list must be built first: getSupportedTransLangsName strips the region from
		// mSupportedOcrLangs[0] to know which translation languages apply.
		mSupportedOcrLangs = getSupportedOcrLangsName(mDictListIndex);

		mSupportedTransLangs = getSupportedTransLangsName(mDictListIndex, 0);

		log("xxxxxxxx mSupportedOcrLangs = " + mSupportedOcrLangs[0]);
		log("xxxxxxxx mSupportedTransLangs = " + mSupportedTransLangs[0]);
		log("xxxxxxxx mDictIds.size = " + mDictIds.length + " mDictListIndex = " + mDictListIndex);

		// The first entry of each list is the most recent supported language; switchEngine also
		// moves both to the front of that engine's history.
		switchEngine(mActiveView, mDictIds[mDictListIndex], mSupportedOcrLangs[0], mSupportedTransLangs[0]);

		// Persists the seeded histories so they are not seeded again next time.
		saveConfig();
	}

	/**
	 * Checks which engines have data, rebuilds the filtered name and id lists, and returns the
	 * filtered position of mCurrentDictionaryIndex. For example, with YiXing and Collins
	 * unavailable the ids become {0,2,4,5,6,7}, and a current id of 4 gives position 2.
	 */
	public int updateDictionaryList() {
		int temp_dict_index = mCurrentDictionaryIndex;
		CollinsEngine.updateEnableLangs(mContext);
		boolean collins_avaliable = CollinsEngine.isEnable();

		DrEyeEngine.updateEnableLangs(mContext);
		boolean drEye_avaliable = DrEyeEngine.isEnable(mContext);

		// Each flag decides whether one optional id stays in the list: 1 YiXing, 3 Collins, 4
		// DrEye, 6 StarDict, 7 Lingoes; ids 0, 2 and 5 are always kept.
		boolean dbExist = YiXingEngine.isDbExist(null, null, null);
		boolean starDictAvailable = !StarDict.getStarInfo(mContext).isEmpty();
		boolean lingoesDictAvailable = !LingoesDict.getLingoesInfo(mContext).isEmpty();

		mDictNames = mContext.getResources().getStringArray(R.array.lang_dictionary_list);

		mTotalDictIds = mDictIds = getSupportedEngines();
		mTotalDictNames = mDictNames;

		// The filtered size is the full count minus one for each unavailable engine, so the arrays
		// match what the loop below copies.
		int j = mTotalDictNames.length;

		if (!dbExist) {
			j--;
		}

		if (!collins_avaliable) {
			j--;
		}

		if (!drEye_avaliable) {
			j--;
		}

		if (!starDictAvailable) {
			j--;
		}

		if (!lingoesDictAvailable) {
			j--;
		}

		String[] temp_dict = new String[j];
		int[] temp_dict_ids = new int[j];

		j = 0;
		for (int i = 0; i < mDictNames.length; i++) {
			// An entry is copied unless its id belongs to an unavailable engine.
			if (collins_avaliable || mDictIds[i] != 3)
				if (drEye_avaliable || mDictIds[i] != 4)
					if (dbExist || mDictIds[i] != 1)
						if (starDictAvailable || mDictIds[i] != 6)
							if (lingoesDictAvailable || mDictIds[i] != 7) {
								temp_dict[j] = mDictNames[i];
								temp_dict_ids[j] = mDictIds[i];
								j++;
							}
		}

		// Replaces the absolute id with its filtered position when the id is still present.
		for (int i = 0; i < j; i++) { //if restore back, change new temp_dict_index
			if (temp_dict_ids[i] == temp_dict_index) {
				temp_dict_index = i;
				break;
			}
		}
		log("SearchEngineManager : 1 updateDictionaryList : temp_dict_index = " + temp_dict_index + " mCurrentDictionaryIndex = " + mCurrentDictionaryIndex + " j = " + j);
		// When no match was found, temp_dict_index still holds the absolute id; only when that is
		// not less than the filtered count are it and mCurrentDictionaryIndex reset to 0.
		if (temp_dict_index >= j) {
			temp_dict_index = mCurrentDictionaryIndex = 0;
		}
		log("SearchEngineManager : 2 updateDictionaryList : temp_dict_index = " + temp_dict_index + " mCurrentDictionaryIndex = " + mCurrentDictionaryIndex + " j = " + j + " absID = " + temp_dict_ids[temp_dict_index]);

		mDictNames = temp_dict;
		mDictIds = temp_dict_ids;

		log("updateDictionaryList : mCurrentDictionaryIndex = " + mCurrentDictionaryIndex + " temp_dict_index = " + temp_dict_index);
		return temp_dict_index;
	}

	/**
	 * Linear search from absolute id to filtered position; returns -1 when the engine was filtered
	 * out.
	 */
	public int getDictIDs(int aDictID) {
		log("getDictIDS");
		log("aDictID = " + aDictID);

		for (int i = 0; i < mDictIds.length; i++) {
			log("mDictIds[" + i + "] = " + mDictIds[i]);
			if (mDictIds[i] == aDictID) {
				return i;
			}
		}

		return -1;
	}

	public void setReceiverHandler(Handler aDicHandler) {
		mDictHandler = aDicHandler;
	}

	/**
	 * Returns the internal filtered array itself, which the next updateDictionaryList replaces.
	 */
	public String[] getDictionariesName() {
		return mDictNames;
	}

	public int[] getDictionariesId() {
		return mDictIds;
	}

	/**
	 * On a change, the outgoing mode's state is saved under its own file before InitializeData
	 * switches to the new file. mMode is set only afterwards, so the saveConfig inside
	 * InitializeData still sees the old mode.
	 */
	public void setMode(int aMode) {
		log("******** mMode = " + mMode + " mode = " + aMode);

		if (mMode != aMode) {
			if (mMode != -1) {
				saveConfig();
			}
			InitializeData(aMode);
		}

		mMode = aMode;
	}


	/**
	 * aAbsDictIndex indexes mTotalDictIds and so must be 0..7; the result is the filtered
	 * position, or -1 when that engine is not offered.
	 */
	private int MappingAbsolutetoRelativeDictIndex(int aAbsDictIndex) {
		int i;
		for (i = 0; i < mDictIds.length; i++) {
			if (mDictIds[i] == mTotalDictIds[aAbsDictIndex]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Replaces every history list with a new empty one, reads the stored engine id and mirrors it
	 * into PreferenceInfoManager, then reloads each history from its numbered keys.
	 */
	private void initConfig() {
		onLineHistoryOcrLangs = new ArrayList<String>();
		onLineHistoryTransLangs = new ArrayList<String>();
		yixingHistoryOcrLangs = new ArrayList<String>();
		yixingHistoryTransLangs = new ArrayList<String>();
		zenvetiaHistoryOcrLangs = new ArrayList<String>();
		zenvetiaHistoryTransLangs = new ArrayList<String>();
		collinsHistoryOcrLangs = new ArrayList<String>();
		collinsHistoryTransLangs = new ArrayList<String>();
		drEyeHistoryOcrLangs = new ArrayList<String>();
		drEyeHistoryTransLangs = new ArrayList<String>();
		BaiDuHistoryOcrLangs = new ArrayList<String>();
		BaiDuHistoryTransLangs = new ArrayList<String>();
		stardictHistoryOcrLangs = new ArrayList<String>();
		stardictHistoryTransLangs = new ArrayList<String>();
		lingoesdictHistoryOcrLangs = new ArrayList<String>();
		lingoesdictHistoryTransLangs = new ArrayList<String>();

		SharedPreferences configs =
				mContext.getSharedPreferences(STORAGE_NAME, 0);

		String language = Utility.getCurrentLang();
		String sysCountry = Utility.convertIDToCode();

		// Default engine when none is stored: for country code CN, 1 if YiXing has en-to-locale
		// data and 5 otherwise; for Taiwan or traditional Chinese locales, 4 if DrEye is enabled
		// and 0 otherwise; 0 everywhere else.
		int defaultIndex = 0;

		if (sysCountry.equals("CN")) {
			if (YiXingEngine.isDbExist(null, "en", language)) {
				defaultIndex = 1;
			} else {
				defaultIndex = 5;
			}
		} else if (Locale.getDefault().equals(Locale.TAIWAN) || Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)) {
			if (DrEyeEngine.isEnable(mContext)) {
				defaultIndex = 4;
			} else {
				defaultIndex = 0;
			}
		}
		mCurrentDictionaryIndex = configs.getInt("Dictionary_Index", defaultIndex);
		log("STORAGE_NAME = " + STORAGE_NAME + " mCurrentDictionaryIndex = " + mCurrentDictionaryIndex);

//      設定辨識引擎
		Log.d("20180719samloga","setEngineMode b");
		// Maps the absolute id to the engine mode stored in PreferenceInfoManager: 0 to 0, 1 to 3,
		// 2 to 1, 3 to 2, 4 to 4, 5 to 6; ids 6 and 7 leave the stored mode unchanged.
		PreferenceInfoManager mPreferenceInfoManager = PreferenceInfoManager.getInstance(mContext);
		switch (mCurrentDictionaryIndex) {
			case 0:
				mPreferenceInfoManager.setEngineMode(0);
				break;
			case 1:
				mPreferenceInfoManager.setEngineMode(3);
				break;
			case 2:
				mPreferenceInfoManager.setEngineMode(1);
				break;
			case 3:
				mPreferenceInfoManager.setEngineMode(2);
				break;
			case 4:
				mPreferenceInfoManager.setEngineMode(4);
				break;
			case 5:
				mPreferenceInfoManager.setEngineMode(6);
				break;
		}

		// Only slots 0..5 are read back for every engine group. saveConfig writes up to seven
		// slots for every group.
		for (int i = 0; i < 6; i++) {
			// Missing keys return null and are skipped, so each list keeps slot order, most recent
			// first.
			String key = onLineHistoryOcrKey + i;
			String value = configs.getString(key, null);
			if (value != null) {
				onLineHistoryOcrLangs.add(value);
			}
			key = onLineHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				onLineHistoryTransLangs.add(value);
			}

			key = yixingHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				yixingHistoryOcrLangs.add(value);
			}
			key = yixingHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				yixingHistoryTransLangs.add(value);
			}
			key = zenvetiaHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				zenvetiaHistoryOcrLangs.add(value);
			}
			key = zenvetiaHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				zenvetiaHistoryTransLangs.add(value);
			}

			key = collinsHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				collinsHistoryOcrLangs.add(value);
			}
			key = collinsHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				collinsHistoryTransLangs.add(value);
			}

			key = drEyeHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				drEyeHistoryOcrLangs.add(value);
			}
			key = drEyeHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				drEyeHistoryTransLangs.add(value);
			}

			key = BaiDuHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				BaiDuHistoryOcrLangs.add(value);
			}
			key = BaiDuHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				BaiDuHistoryTransLangs.add(value);
			}

			key = stardictHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				stardictHistoryOcrLangs.add(value);
			}
			key = stardictHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				stardictHistoryTransLangs.add(value);
			}

			key = lingoesdictHistoryOcrKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				lingoesdictHistoryOcrLangs.add(value);
			}
			key = lingoesdictHistoryTransKey + i;
			value = configs.getString(key, null);
			if (value != null) {
				lingoesdictHistoryTransLangs.add(value);
			}
		}
	}

	/**
	 * Dictionary_Index is written only in mode 0; the filtered position is written in every mode.
	 * Each history entry goes to prefix plus index, so slot 0 always holds the most recent
	 * language.
	 */
	public void saveConfig() {
		SharedPreferences configs = mContext.getSharedPreferences(STORAGE_NAME, 0);
		final SharedPreferences.Editor editor = configs.edit();
		if (mMode == 0) {
			editor.putInt("Dictionary_Index", mCurrentDictionaryIndex);

		}
		editor.putInt(mDictionaryKey, mDictListIndex);

		String tag = null;
		String value = null;
		for (int i = 0; i < onLineHistoryOcrLangs.size(); i++) {
			value = onLineHistoryOcrLangs.get(i);
			tag = onLineHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < onLineHistoryTransLangs.size(); i++) {
			value = onLineHistoryTransLangs.get(i);
			tag = onLineHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < yixingHistoryOcrLangs.size(); i++) {
			value = yixingHistoryOcrLangs.get(i);
			tag = yixingHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < yixingHistoryTransLangs.size(); i++) {
			value = yixingHistoryTransLangs.get(i);
			tag = yixingHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < zenvetiaHistoryOcrLangs.size(); i++) {
			value = zenvetiaHistoryOcrLangs.get(i);
			tag = zenvetiaHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < zenvetiaHistoryTransLangs.size(); i++) {
			value = zenvetiaHistoryTransLangs.get(i);
			tag = zenvetiaHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < collinsHistoryOcrLangs.size(); i++) {
			value = collinsHistoryOcrLangs.get(i);
			tag = collinsHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < collinsHistoryTransLangs.size(); i++) {
			value = collinsHistoryTransLangs.get(i);
			tag = collinsHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < drEyeHistoryOcrLangs.size(); i++) {
			value = drEyeHistoryOcrLangs.get(i);
			tag = drEyeHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < drEyeHistoryTransLangs.size(); i++) {
			value = drEyeHistoryTransLangs.get(i);
			tag = drEyeHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < BaiDuHistoryOcrLangs.size(); i++) {
			value = BaiDuHistoryOcrLangs.get(i);
			tag = BaiDuHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < BaiDuHistoryTransLangs.size(); i++) {
			value = BaiDuHistoryTransLangs.get(i);
			tag = BaiDuHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < stardictHistoryOcrLangs.size(); i++) {
			value = stardictHistoryOcrLangs.get(i);
			tag = stardictHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < stardictHistoryTransLangs.size(); i++) {
			value = stardictHistoryTransLangs.get(i);
			tag = stardictHistoryTransKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < lingoesdictHistoryOcrLangs.size(); i++) {
			value = lingoesdictHistoryOcrLangs.get(i);
			tag = lingoesdictHistoryOcrKey + i;
			editor.putString(tag, value);
		}

		for (int i = 0; i < lingoesdictHistoryTransLangs.size(); i++) {
			value = lingoesdictHistoryTransLangs.get(i);
			tag = lingoesdictHistoryTransKey + i;
			editor.putString(tag, value);
		}

		// commit runs on a new thread, so the caller returns before the write is done; the editor
		// is final so the thread can use it.
		new Thread(new Runnable() {
			public void run() {
				editor.commit();
			}
		}).start();
	}

	/**
	 * Rebuilds the filtered list and switches engine only when that rebuild reset
	 * mCurrentDictionaryIndex, which happens when the stored engine falls outside the new list;
	 * returns the absolute id.
	 */
	public int getCurrentDictId() {
		int previous_dict_index = mCurrentDictionaryIndex;

		String prevDictName = getCurrentEngineName();
		mDictListIndex = updateDictionaryList();

		if (previous_dict_index != mCurrentDictionaryIndex) {

			mSupportedOcrLangs = getSupportedOcrLangsName(mDictListIndex);

			mSupportedTransLangs = getSupportedTransLangsName(mDictListIndex, 0);

			switchEngine(mActiveView, mDictIds[mDictListIndex],
					mSupportedOcrLangs[0], mSupportedTransLangs[0]);
		}

		return mCurrentDictionaryIndex;
	}

	/**
	 * Rebuilds the filtered list and compares the name at the old and new positions; if a
	 * different engine now sits there, its languages are reloaded and the engine switched.
	 * mDictListIndex must be valid in the old list.
	 */
	public int getCurrentDictIndex() {
		String prevDictName = mDictNames[mDictListIndex];
		mDictListIndex = updateDictionaryList();

		if (!prevDictName.equals(mDictNames[mDictListIndex])) {
			mSupportedOcrLangs = getSupportedOcrLangsName(mDictListIndex);

			mSupportedTransLangs = getSupportedTransLangsName(mDictListIndex, 0);

			switchEngine(mActiveView, mDictIds[mDictListIndex],
					mSupportedOcrLangs[0], mSupportedTransLangs[0]);
		}

		return mDictListIndex;
	}

	/**
	 * Chooses the dictionary at list position aDictListIndex with the languages at aOcrIndex and
	 * aTransIndex of the lists last built by getSupportedOcrLangsName and
	 * getSupportedTransLangsName, makes that pair the most recent and saves the choice.
	 */
	public void setDictionary(View aView, int aDictListIndex, int aOcrIndex, int aTransIndex) {
		mDictListIndex = aDictListIndex;
		// The absolute id is stored so a later filtering can find the same engine even when its
		// position moves.
		mCurrentDictionaryIndex = mDictIds[aDictListIndex];
		switchEngine(aView, mDictIds[aDictListIndex], mSupportedOcrLangs[aOcrIndex], mSupportedTransLangs[aTransIndex]);
		saveConfig();
	}

	/** setDictionary by the engine's absolute index; an engine filtered out falls back to the first. */
	public void setDictionaryAbsoluteIdx(View aView, int aAbsDictIndex, int aOcrIndex, int aTransIndex) {
		int mapped_dict_index = MappingAbsolutetoRelativeDictIndex(aAbsDictIndex);
		if (mapped_dict_index < 0) {
			mapped_dict_index = 0;
		}
		setDictionary(aView, mapped_dict_index, aOcrIndex, aTransIndex);
	}

	/**
	 * An engine that is not offered falls back to the first filtered engine.
	 */
	public String[] getSupportedOcrLangsNameAbsoluteIdx(int aAbsDictIndex) {
		log("getSupportedOcrLangsNameAbsoluteIdx");
		int mapped_dict_index;
		log("dictIndex = " + aAbsDictIndex);
		mapped_dict_index = MappingAbsolutetoRelativeDictIndex(aAbsDictIndex);
		if (mapped_dict_index < 0) { //map to default dictionary
			mapped_dict_index = 0;
		}

		log("mapped dictIndex = " + mapped_dict_index);
		return getSupportedOcrLangsName(mapped_dict_index);
	}

	/**
	 * Orders the engine's OCR languages: history entries the engine supports come first in recency
	 * order, then the other supported languages in engine order. For example, history [ja, en]
	 * with support [en, fr, ja] gives [ja, en, fr].
	 */
	public String[] getSupportedOcrLangsName(int aDictIndex) {
		String[] ocrLangsList;

		// This local array shadows the field and only holds the same reference.
		int[] mDictIds;

		ArrayList<String> historyOcrLangsList;

		mDictIds = this.mDictIds;
		// An out-of-range position falls back to the first filtered engine.
		if (aDictIndex >= mDictIds.length) {
			// Set the default value to switch the corresponding engine.
			aDictIndex = 0;
		}
		switch (mDictIds[aDictIndex]) {
			case 0:
				log("@@@@@@ 取用預設線上字典的辨識語系");
				ocrLangsList = BaseOnLineEngine.getSupportOcrLangs(SelectLangs.getCurrentMode());
				historyOcrLangsList = onLineHistoryOcrLangs;
				break;
			case 1:
				log("@@@@@@ 取用中軟譯星的辨識語系");
				ocrLangsList = YiXingEngine.getSupportOcrLangs();
				historyOcrLangsList = yixingHistoryOcrLangs;
				break;
			case 2:
				log("@@@@@@ 取用基礎字典的辨識語系");
				ocrLangsList = ZenvetiaEngine.getSupportOcrLangs();
				historyOcrLangsList = zenvetiaHistoryOcrLangs;
				break;
			case 3:
				log("@@@@@@ 取用Collins的辨識語系");
				CollinsEngine.updateEnableLangs(mContext);
				ocrLangsList = CollinsEngine.getSupportOcrLangs();
				historyOcrLangsList = collinsHistoryOcrLangs;
				break;
			case 4:
				log("@@@@@@ 取用譯典通字典的辨識語系");
				ocrLangsList = DrEyeEngine.getSupportOcrLangs();
				historyOcrLangsList = drEyeHistoryOcrLangs;
				break;
			case 5:
				log("@@@@@@ 取用百度線上字典的辨識語系");
				ocrLangsList = BaiDuEngine.getSupportOcrLangs(SelectLangs.getCurrentMode());
				historyOcrLangsList = BaiDuHistoryOcrLangs;
				break;
			case 6:
				log("@@@@@@ 取用STARDICT的辨識語系");
				ocrLangsList = StarDict.getSupportOcrLangs(SelectLangs.getCurrentMode());
				historyOcrLangsList = stardictHistoryOcrLangs;
				break;
			case 7:
				log("@@@@@@ 取用LingoesDICT的辨識語系");
				ocrLangsList = LingoesDict.getSupportOcrLangs(SelectLangs.getCurrentMode());
				historyOcrLangsList = lingoesdictHistoryOcrLangs;
				break;
			default:
				ocrLangsList = null;
				historyOcrLangsList = null;
				break;
		}
		ArrayList<String> languageList = new ArrayList<String>();

		for (int h = 0; h < historyOcrLangsList.size(); h++) {
			for (int l = 0; l < ocrLangsList.length; l++) {
				if (ocrLangsList[l] != null) {
					if (ocrLangsList[l].equals(historyOcrLangsList.get(h))) {
						// The indexOf check keeps duplicates in the history from being added
						// twice.
						if (languageList.indexOf(ocrLangsList[l]) == -1) {
							languageList.add(historyOcrLangsList.get(h));
							break;
						}
					}
				}
			}
		}

		for (String lang : ocrLangsList) {
			if (lang != null) {
				// Languages already placed from the history are not added again.
				if (historyOcrLangsList.indexOf(lang) == -1) {
					languageList.add(lang);
				}
			}
		}

		// Also stored in the field, so setDictionary's aOcrIndex and getSupportedTransLangsName's
		// aOcrIndex refer to this array.
		mSupportedOcrLangs = languageList.toArray(new String[languageList.size()]);

		return mSupportedOcrLangs;
	}

	/**
	 * Returns the translation list built by the most recent getSupportedTransLangsName call.
	 */
	public String[] getSupportedTransLangsName() {
		return mSupportedTransLangs;
	}

	/**
	 * Maps the absolute id like the OCR version; aAbsOcrIndex is used as is, as an index into the
	 * current mSupportedOcrLangs.
	 */
	public String[] getSupportedTransLangsNameAbsoluteIdx(int aAbsDictIndex, int aAbsOcrIndex) {
		int mapped_dict_index;

		mapped_dict_index = MappingAbsolutetoRelativeDictIndex(aAbsDictIndex);
		if (mapped_dict_index < 0) { //map to default dictionary
			mapped_dict_index = 0;
		}

		return getSupportedTransLangsName(mapped_dict_index, aAbsOcrIndex);
	}

	/**
	 * Same ordering as the OCR list, history first, for the translation languages the engine
	 * offers for the chosen OCR language.
	 */
	public String[] getSupportedTransLangsName(int aDictIndex, int aOcrIndex) {

		String ocrPureName;

		// The part after the last dash is dropped before the engine is asked, for example zh-TW
		// becomes zh and en stays en.
		int offset = mSupportedOcrLangs[aOcrIndex].lastIndexOf("-");
		if (offset != -1) {
			ocrPureName = new String(mSupportedOcrLangs[aOcrIndex].substring(0, offset).toCharArray());
		} else {
			ocrPureName = mSupportedOcrLangs[aOcrIndex];
		}

		String[] transLangsList;
		ArrayList<String> historyTransLangsList;

		int[] mDictIds = this.mDictIds;
		if (aDictIndex >= mDictIds.length) {
			// Set the default value to switch the corresponding engine.
			aDictIndex = 0;
		}
		switch (mDictIds[aDictIndex]) {

			case 0:
				transLangsList = BaseOnLineEngine.getSupportTransLangs(SelectLangs.getCurrentMode(), ocrPureName);
				historyTransLangsList = onLineHistoryTransLangs;
				break;
			case 1:
				transLangsList = YiXingEngine.getSupportTransLangs(ocrPureName);
				historyTransLangsList = yixingHistoryTransLangs;
				break;
			case 2:
				transLangsList = ZenvetiaEngine.getSupportTransLangs(ocrPureName);
				historyTransLangsList = zenvetiaHistoryTransLangs;
				break;
			case 3:
				transLangsList = CollinsEngine.getSupportTransLangs(ocrPureName);
				historyTransLangsList = collinsHistoryTransLangs;
				break;
			case 4:
				transLangsList = DrEyeEngine.getSupportTransLangs(ocrPureName);
				historyTransLangsList = drEyeHistoryTransLangs;
				break;
			case 5:
				transLangsList = BaiDuEngine.getSupportTransLangs(SelectLangs.getCurrentMode(), ocrPureName);
				historyTransLangsList = BaiDuHistoryTransLangs;
				break;
			case 6:
				transLangsList = StarDict.getSupportTransLangs(SelectLangs.getCurrentMode(), ocrPureName);
				historyTransLangsList = stardictHistoryTransLangs;
				break;
			case 7:
				transLangsList = LingoesDict.getSupportTransLangs(SelectLangs.getCurrentMode(), ocrPureName);
				historyTransLangsList = lingoesdictHistoryTransLangs;
				break;
			default:
				transLangsList = null;
				historyTransLangsList = null;
				break;
		}

		ArrayList<String> languageList = new ArrayList<String>();

		for (int h = 0; h < historyTransLangsList.size(); h++) {
			for (int l = 0; l < transLangsList.length; l++) {
				if (transLangsList[l] != null) {
					if (transLangsList[l].equals(historyTransLangsList.get(h))) {
						if (languageList.indexOf(transLangsList[l]) == -1) {
							languageList.add(historyTransLangsList.get(h));
							break;
						}
					}
				}
			}
		}

		for (String lang : transLangsList) {
			if (lang != null) {
				if (historyTransLangsList.indexOf(lang) == -1) {
					languageList.add(lang);
				}
			}
		}

		// Stored so setDictionary's aTransIndex refers to this array.
		mSupportedTransLangs = languageList.toArray(new String[languageList.size()]);

		return mSupportedTransLangs;
	}

	/**
	 * Builds a zero-terminated array of UTF-16 units from the key (the extra last element stays 0)
	 * and, for an all-letter key the native dictionary recognises, returns the form it wrote into
	 * the 64-unit buffer, read up to the first 0. Any other key is returned unchanged.
	 */
	private String getPrototype(String key) {
		short[] prototype = new short[64];
		short[] str = new short[key.length() + 1];
		for (int i = 0; i < key.length(); i++) {
			str[i] = (short) key.charAt(i);
		}

		// The whole key must be ASCII letters, so "run " with a trailing space or "3D" goes
		// straight back without calling the native library.
		if (key.matches("[a-zA-Z]+") && JNIOCRSDK.isStringInDict(5, str, prototype) == 1) {
			String temp = "";
			for (int i = 0; i < 64; i++) {
				if (prototype[i] == 0) {
					break;
				}
				temp += String.valueOf((char) prototype[i]);
			}
			key = temp;
		}

		return key;
	}

	/**
	 * Looks up key with the current engine. Local engines return a Bundle that is repackaged at
	 * once; the Baidu engine returns nothing here and its result arrives later through
	 * mSearchEngineManagerHandler.
	 */
	public void doDictionary(String key) {
		Log.d("20180222samLiogaa", "doDictionary key: " + key);
		mOrgKey = key;

		log("******** original search key = " + mOrgKey);

		key = getPrototype(key);

		log("******** prototype of original search key = " + key);

		// When Settings.getCPENExist() returns 0, lookups are counted: at a count of 299 the
		// lookup runs and the count becomes 300, and from then on each call sends only what
		// 5722691 to the receiver and returns.
		if (Settings.getCPENExist() == 0) {
			int count = Settings.getEvaluationCount();
			if (count >= 300) {
				sendMessageToDictionary(5722691, null, null);
				return;
			} else {
				Settings.setEvaluationCount(++count);
			}
		}

		Bundle b = null;

		boolean isTranslateBaidu = false;

		// Sets the static flags read elsewhere and defers the lookup to baiduTranslate below.
		if (mCurrentEngine instanceof BaiDuEngine) {
			log("使用百度字典進行 字典查詢");
			mIsUseJavaScripeBaidu = true;
			isTranslateBaidu = true;
		} else if (mCurrentEngine instanceof StarDict) {
			log("使用 StarDict 進行 字典查詢");
			b = ((StarDict) mCurrentEngine).doDictionary(key);
		} else if (mCurrentEngine instanceof LingoesDict) {
			log("使用 StarDict 進行 字典查詢");
			b = ((LingoesDict) mCurrentEngine).doDictionary(key);
		} else {
			if (mCurrentEngine instanceof YahooEngine) {
				log("使用預設線上字典進行 YahooEngine 字典查詢");
				Log.d("20160620samLog", "YahooEngine");
				b = mCurrentEngine.doDictionary(key, mDictHandler);
			} else {
				if (mCurrentEngine instanceof GoogleEngine) {
					log("使用預設線上字典進行 GoogleEngine 字典查詢");
					Log.d("20160620samLog", "a GoogleEngine");
					mIsUseJavaScripeGoogle = true;
					b = mCurrentEngine.doDictionary(key, mDictHandler);
				} else {
					log("使用預設線上字典進行 字典查詢");
					b = mCurrentEngine.doDictionary(key, mDictHandler);
				}
			}
		}

		// One trailing space is trimmed, so "apple " becomes "apple" while "apple  " keeps one
		// space.
		if (isTranslateBaidu) {
			String keystring;
			if (key.length() > 0 && key.lastIndexOf(" ") == key.length() - 1) { //delete blank at the end
				keystring = key.substring(0, key.length() - 1);
			} else {
				keystring = key;
			}
			String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
			String aDesLang = OcrTransKey[0];
			String aSrcLang = OcrTransKey[1];
			String keyword = keystring;

			baiduTranslate(mContext, aDesLang, aSrcLang, keyword,
					mSearchEngineManagerHandler,
					R.id.baidu_translation_results, false);

		} else {
			// The engine's newHtml becomes webContent, and data is replaced with mOrgKey so the
			// receiver shows the text as the caller passed it.
			if (b != null) {
				String keystring;
				if (key.length() > 0 && key.lastIndexOf(" ") == key.length() - 1) { //delete blank at the end
					keystring = key.substring(0, key.length() - 1);
				} else {
					keystring = key;
				}
				String[] dictArgs = new String[3];
				String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
				String aDesLang = OcrTransKey[0];
				String aSrcLang = OcrTransKey[1];
				String keyword = keystring;
				dictArgs[0] = aDesLang;
				dictArgs[1] = aSrcLang;
				dictArgs[2] = keyword;

				Message message = new Message();
				message.obj = dictArgs;

				String data = b.getString("data");
				String dataLang = b.getString("dataLang");
				String trans = b.getString("trans");
				String transLang = b.getString("transLang");
				String newHtml = b.getString("newHtml");

				Bundle b1 = new Bundle();
				data = mOrgKey;
				String searchEngine = getCurrentEngineName();
				b1.putString("data", data);
				b1.putString("dataLang", dataLang);
				b1.putString("trans", trans);
				b1.putString("transLang", transLang);
				b1.putString("searchEngine", searchEngine);
				b1.putString("webContent", newHtml);
				sendMessageToDictionary(MSG_UPDATE_DICTIONARY, b1, message.obj);
			} else {
				// With no engine result, the receiver gets MSG_UPDATE_DICTIONARY with neither
				// bundle nor obj.
				sendMessageToDictionary(MSG_UPDATE_DICTIONARY, null, null);
			}
		}
	}

	/**
	 * Work is posted to the UI thread because WebView calls must run there; mContext must
	 * therefore be an Activity. Each call starts a fresh query: the input is cleared, the
	 * interface registered, the state reset and the templates reloaded before the new page is
	 * loaded.
	 */
	private void baiduTranslate(Context aContext, String aSrcLang,
								String aDesLang, String aKeyword,
								Handler aHandler, int aWhat, boolean aNoDict) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String keyword = aKeyword;

				mBaiduJavaScriptInterface.setInput("");
				// Presses the clear button of the page already loaded before the new address is
				// loaded.
				mBrowser.loadUrl("javascript:document.getElementsByClassName('j-clearBtn')[0].click();");
				mBrowser.getSettings().setJavaScriptEnabled(true);
				mBrowser.getSettings().setDefaultTextEncodingName("utf-8");
				mBrowser.addJavascriptInterface(mBaiduJavaScriptInterface,
						"HTML_OUT");
				mBaiduJavaScriptInterface.setNoDict(aNoDict);
				mBaiduJavaScriptInterface.setInput(keyword);

				Log.d("20180222samLiogaa", "baiduTranslate mMode: " + mMode);

				mBrowser.setWebViewClient(WordSearch);

				// The reset must come before loadUrl, so that onLoadResource and the polls of the
				// new page start from zero retries and a cleared finish flag.
				mIsPageFinish = false;
				mBaiduQueryResult.clear();
				String srcLang = BaiDuEngine.MappingLangForEngine(aSrcLang);
				String desLang = BaiDuEngine.MappingLangForEngine(aDesLang);
				BaiduQueryResult CurrentResult = new BaiduQueryResult();
				CurrentResult.aSrcLang = srcLang;
				CurrentResult.aDesLang = desLang;
				CurrentResult.aKeyWord = keyword;
				mBaiduQueryResult.add(CurrentResult);
				mGoOnce = false;
				mRetryCount = 0;
				mBoolBaiduSearchFinish = false;
				mIssuedRunnable = 0;
				mKey = keyword;
				// Templates are reread for each query because the previous result replaced the
				// body's %s.
				mBaiduHeader = initFile(mContext, "Header_Baidu.html");

				mBaiduBody = initFile(mContext, "BodyDictionary_Baidu.html");
				mBaiduJavaScriptInterface.setLanguage(srcLang, desLang);
				// Uri.encode percent-encodes the keyword, for example "hello world" becomes
				// hello%20world, so it fits in the page address.
				String keywordUtf8 = Uri.encode(keyword);

				mBrowser.loadUrl(Const.serviceUrl("https://fanyi.baidu.com/#" + BaiDuEngine.MappingLangForEngine(aSrcLang) + "/" + BaiDuEngine.MappingLangForEngine(aDesLang) + "/" + keywordUtf8));
			}
		});

	}

	/**
	 * Reads an asset in chunks of up to 65536 characters and turns each %@ placeholder into %s for
	 * the handler to fill. If reading fails, the text read so far, possibly an empty string, is
	 * returned.
	 */
	private String initFile(Context aContext, String aFilePath) {
		AssetManager assets = aContext.getAssets();

		BufferedReader reader = null;
		String file = "";

		try {
			InputStreamReader isr = new InputStreamReader(assets.open(aFilePath));
			reader = new BufferedReader(isr);
			char[] buffer = new char[1024 * 64];

			int n;
			while ((n = reader.read(buffer)) != -1) {
				String tempStr = new String(buffer);
				// Only the first n characters of the buffer belong to this read; the rest may be
				// left over from an earlier chunk.
				file += new String(tempStr.substring(0, n).toCharArray());
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			String err = e.getMessage();
		}

		return file.replaceAll("%@", "%s");
	}

	/**
	 * Both branches hand the text to the current engine and return its result.
	 */
	public String doTranslate(String key, Handler aHandler) {
		if (mCurrentEngine instanceof BaiDuEngine) {
			return mCurrentEngine.doTranslate(key, aHandler);
		} else {
			return mCurrentEngine.doTranslate(key, aHandler);
		}
	}

	/**
	 * Switches the handler into whole-text mode and starts the first chunk; later chunks are
	 * chained from the result handler, and the joined text is posted to aHandler. spliteString
	 * always returns at least one chunk, so empty text still sends one query with an empty
	 * keyword.
	 */
	public void doTranslateForBaidu(String key, Handler aHandler) {
		mIsTranslateBaidu = true;
		mCallerHandler = aHandler;
		mSentences = spliteString(key);
		String keyword = "";
		if (!mSentences.isEmpty()) {
			keyword = mSentences.get(0);
		}
		String[] OcrTransKey = mCurrentEngine.getOcrTransKey();
		String aDesLang = OcrTransKey[0];
		String aSrcLang = OcrTransKey[1];

		baiduTranslate(mContext, BaiDuEngine.MappingLangForEngine(aDesLang), BaiDuEngine.MappingLangForEngine(aSrcLang), keyword,
				mSearchEngineManagerHandler, R.id.baidu_translation_results, true);
	}

	/**
	 * True only when Utility.convertIDToCode() returns CN.
	 */
	private static boolean isSimplfiedEnv() {
		boolean isCN = false;
		String sysCountry = Utility.convertIDToCode();
		if (sysCountry.equals("CN")) {
			isCN = true;
		}
		return isCN;
	}

	/**
	 * Offers each StarDict entry as name and version. Picking one loads its files and saves path
	 * and name in Settings, where switchEngine looks for them next time. The dialog is shown 500
	 * ms after being posted on view; with no view it is dismissed without being shown.
	 */
	private void getSelectedStartDict(View view, final ArrayList<StarInfo> starInfo, final StarDict starDict) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.app_icon);

		builder.setTitle("Select StartDict");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice);

		for (StarInfo info : starInfo) {
			adapter.add(info.mStarDictName + " " + info.mStarVersion);
		}

		builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				starDict.initDictFiles(starInfo.get(which).mStarDictPath, starInfo.get(which).mStarDictFileName);
				Settings.setStarDictFilePath(starInfo.get(which).mStarDictPath);
				Settings.setStarDictFileName(starInfo.get(which).mStarDictFileName);

				log("Dict Name : " + starInfo.get(which).mStarDictName);
				dialog.dismiss();
			}
		});

		final AlertDialog mPw = builder.create();
		Runnable mPendingRunnable = new Runnable() {
			public void run() {
				mPw.show();
			}
		};

		if (view != null) {
			view.postDelayed(mPendingRunnable, 500);
		} else {
			mPw.dismiss();
		}
	}

	/**
	 * Same picker for Lingoes entries, saving the choice under the Lingoes keys in Settings.
	 */
	private void getSelectedLingoesDict(View view, final ArrayList<StarInfo> lingoesInfo, final LingoesDict lingoesDict) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.app_icon);

		builder.setTitle("Select LingoesDict");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice);

		for (StarInfo info : lingoesInfo) {
			adapter.add(info.mStarDictName + " " + info.mStarVersion);
		}

		builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				lingoesDict.initDictFiles(lingoesInfo.get(which).mStarDictPath, lingoesInfo.get(which).mStarDictFileName);
				Settings.setLingoesDictFilePath(lingoesInfo.get(which).mStarDictPath);
				Settings.setLingoesDictFileName(lingoesInfo.get(which).mStarDictFileName);

				log("Dict Name : " + lingoesInfo.get(which).mStarDictName);
				dialog.dismiss();
			}
		});

		final AlertDialog mPw = builder.create();
		Runnable mPendingRunnable = new Runnable() {
			public void run() {
				mPw.show();
			}
		};

		if (view != null) {
			view.postDelayed(mPendingRunnable, 500);
		} else {
			mPw.dismiss();
		}
	}

	/**
	 * Closes the current engine, creates the one for dictid, initialises it with both languages
	 * and moves them to the front of that engine's history. For id 0, YahooEngine is used when it
	 * supports the pair and GoogleEngine otherwise.
	 */
	private void switchEngine(int dictid, String ocrLang, String transLang) {
		if (mCurrentEngine != null) {
			mCurrentEngine.close();
		}

		switch (dictid) {
			case 0:
				YahooEngine yahooEngine = new YahooEngine();
				Locale current = mContext.getResources().getConfiguration().locale;
				String country = current.getCountry();

				if (yahooEngine.isSupportLang(ocrLang, transLang)) {
					mCurrentEngine = yahooEngine;
				} else {
					mCurrentEngine = new GoogleEngine();
				}
				break;
			case 1:
				mCurrentEngine = new YiXingEngine();
				break;
			case 2:
				mCurrentEngine = new ZenvetiaEngine();
				break;
			case 3:
				mCurrentEngine = new CollinsEngine();
				break;
			case 4:
				mCurrentEngine = new DrEyeEngine();
				break;
			case 5:
				mCurrentEngine = new BaiDuEngine();
				break;
			case 6:
				mCurrentEngine = StarDict.getInstance(mContext);
				StarDict starDict = (StarDict) mCurrentEngine;

				ArrayList<StarInfo> starInfo = StarDict.getStarInfo(mContext);

				int stardictIndex = 0;
				String preStarDictFilePath = Settings.getStarDictFilePath();
				String preStarDictFileName = Settings.getStarDictFileName();

				// The saved StarDict file is matched by path and name, ignoring case; without a
				// match the first entry is used.
				if (preStarDictFilePath != null && preStarDictFileName != null) {
					for (int i = 0; i < starInfo.size(); i++) {
						if (preStarDictFilePath.equalsIgnoreCase(starInfo.get(i).mStarDictPath) &&
								preStarDictFileName.equalsIgnoreCase(starInfo.get(i).mStarDictFileName)) {
							stardictIndex = i;
							break;
						}
					}
				}

				log("******** 切換至 StarDict, 詢問使用的字典 stardictIndex = " + stardictIndex);

				// Needs at least one StarDict entry; id 6 stays in the filtered list only when
				// getStarInfo is non-empty.
				starDict.initDictFiles(starInfo.get(stardictIndex).mStarDictPath, starInfo.get(stardictIndex).mStarDictFileName);

				break;
		}

		mCurrentEngine.init(mContext, ocrLang, transLang);
		addHistoryLang(dictid, ocrLang, transLang);
	}

	/**
	 * Same as the version above, with view supplied for the picker dialogs and a branch for
	 * Lingoes id 7.
	 */
	private void switchEngine(View view, int dictid, String ocrLang, String transLang) {
		if (mCurrentEngine != null) {
			mCurrentEngine.close();
		}

		switch (dictid) {
			case 0:
				YahooEngine yahooEngine = new YahooEngine();
				Locale current = mContext.getResources().getConfiguration().locale;
				String country = current.getCountry();

				if (yahooEngine.isSupportLang(ocrLang, transLang)) {
					mCurrentEngine = yahooEngine;
				} else {
					mCurrentEngine = new GoogleEngine();
				}
				break;
			case 1:
				mCurrentEngine = new YiXingEngine();
				break;
			case 2:
				mCurrentEngine = new ZenvetiaEngine();
				break;
			case 3:
				mCurrentEngine = new CollinsEngine();
				break;
			case 4:
				mCurrentEngine = new DrEyeEngine();
				break;
			case 5:
				mCurrentEngine = new BaiDuEngine();
				break;
			case 6:
				mCurrentEngine = StarDict.getInstance(mContext);
				StarDict starDict = (StarDict) mCurrentEngine;

				ArrayList<StarInfo> starInfo = StarDict.getStarInfo(mContext);

				int stardictIndex = 0;
				String preStarDictFilePath = Settings.getStarDictFilePath();
				String preStarDictFileName = Settings.getStarDictFileName();

				if (preStarDictFilePath != null && preStarDictFileName != null) {
					for (int i = 0; i < starInfo.size(); i++) {
						if (preStarDictFilePath.equalsIgnoreCase(starInfo.get(i).mStarDictPath) &&
								preStarDictFileName.equalsIgnoreCase(starInfo.get(i).mStarDictFileName)) {
							stardictIndex = i;
							break;
						}
					}
				}

				log("******** 切換至 StarDict, 詢問使用的字典 stardictIndex = " + stardictIndex);
				if (stardictIndex < 0) {
					if (starInfo.size() > 1) { //if have more than one start dictionary then let user select one
						getSelectedStartDict(view, starInfo, starDict);
					}
				} else {
					// Loads the matched StarDict entry, or the first one when none matched.
					starDict.initDictFiles(starInfo.get(stardictIndex).mStarDictPath, starInfo.get(stardictIndex).mStarDictFileName);
				}
				break;
			case 7:
				mCurrentEngine = LingoesDict.getInstance(mContext);
				LingoesDict lingoesDict = (LingoesDict) mCurrentEngine;

				ArrayList<StarInfo> lingoesInfo = LingoesDict.getLingoesInfo(mContext);

				int lingoesIndex = 0;
				String preLingoesDictFilePath = Settings.getLingoesDictFilePath();
				String preLingoesDictFileName = Settings.getLingoesDictFileName();

				if (preLingoesDictFilePath != null && preLingoesDictFileName != null) {
					for (int i = 0; i < lingoesInfo.size(); i++) {
						if (preLingoesDictFilePath.equalsIgnoreCase(lingoesInfo.get(i).mStarDictPath) &&
								preLingoesDictFileName.equalsIgnoreCase(lingoesInfo.get(i).mStarDictFileName)) {
							lingoesIndex = i;
							break;
						}
					}
				}

				log("******** 切換至 LINGOESDICT, 詢問使用的字典 LingoesDictIndex = " + lingoesIndex);
				if (lingoesIndex < 0) {
					if (lingoesInfo.size() > 1) { //if have more than one start dictionary then let user select one
						getSelectedLingoesDict(view, lingoesInfo, lingoesDict);
					}
				} else {
					// Loads the matched Lingoes entry, or the first one; id 7 is offered only when
					// getLingoesInfo is non-empty.
					lingoesDict.initDictFiles(lingoesInfo.get(lingoesIndex).mStarDictPath, lingoesInfo.get(lingoesIndex).mStarDictFileName);
				}
				break;
		}

		mCurrentEngine.init(mContext, ocrLang, transLang);
		addHistoryLang(dictid, ocrLang, transLang);
	}

	/**
	 * Like the view version, except that the caller picks the StarDict or Lingoes entry through
	 * dataLangIndex; a negative index opens the picker only when there are two or more entries,
	 * and otherwise loads no files.
	 */
	private void switchEngine(View view, int dictid, String ocrLang, String transLang, int dataLangIndex) {
		if (mCurrentEngine != null) {
			mCurrentEngine.close();
		}

		switch (dictid) {
			case 0:
				YahooEngine yahooEngine = new YahooEngine();
				Locale current = mContext.getResources().getConfiguration().locale;
				String country = current.getCountry();
				if (yahooEngine.isSupportLang(ocrLang, transLang)) {
					mCurrentEngine = yahooEngine;
				} else {

					mCurrentEngine = new GoogleEngine();
				}
				break;
			case 1:
				mCurrentEngine = new YiXingEngine();
				break;
			case 2:
				mCurrentEngine = new ZenvetiaEngine();
				break;
			case 3:
				mCurrentEngine = new CollinsEngine();
				break;
			case 4:
				mCurrentEngine = new DrEyeEngine();
				break;
			case 5:
				mCurrentEngine = new BaiDuEngine();
				break;

			case 6:
				mCurrentEngine = StarDict.getInstance(mContext);
				StarDict starDict = (StarDict) mCurrentEngine;

				ArrayList<StarInfo> starInfo = StarDict.getStarInfo(mContext);

				log("******** 切換至 StarDict, 詢問使用的字典 stardictIndex = " + dataLangIndex);
				if (dataLangIndex < 0) {
					if (starInfo.size() > 1) { //if have more than one start dictionary then let user select one
						getSelectedStartDict(view, starInfo, starDict);
					}
				} else {
					starDict.initDictFiles(starInfo.get(dataLangIndex).mStarDictPath, starInfo.get(dataLangIndex).mStarDictFileName);
				}
				break;
			case 7:
				mCurrentEngine = LingoesDict.getInstance(mContext);
				LingoesDict lingoesDict = (LingoesDict) mCurrentEngine;

				ArrayList<StarInfo> lingoesInfo = LingoesDict.getLingoesInfo(mContext);

				log("******** 切換至 StarDict, 詢問使用的字典 stardictIndex = " + dataLangIndex);
				if (dataLangIndex < 0) {
					if (lingoesInfo.size() > 1) { //if have more than one start dictionary then let user select one
						getSelectedLingoesDict(view, lingoesInfo, lingoesDict);
					}
				} else {
					lingoesDict.initDictFiles(lingoesInfo.get(dataLangIndex).mStarDictPath, lingoesInfo.get(dataLangIndex).mStarDictFileName);
				}
				break;
		}

		mCurrentEngine.init(mContext, ocrLang, transLang);
		addHistoryLang(dictid, ocrLang, transLang);
	}

	/**
	 * Label sent as searchEngine with each result; engine types not listed give an empty string.
	 */
	private String getCurrentEngineName() {
		if (mCurrentEngine instanceof BingEngine) {
			return "Bing";
		} else if (mCurrentEngine instanceof YahooEngine) {
			return "Yahoo";
		} else if (mCurrentEngine instanceof GoogleEngine) {
			return "Google";
		} else if (mCurrentEngine instanceof YiXingEngine) {
			return "YiXing";
		} else if (mCurrentEngine instanceof ZenvetiaEngine) {
			return "Zenvetia";
		} else if (mCurrentEngine instanceof CollinsEngine) {
			return "Collins";
		} else if (mCurrentEngine instanceof DrEyeEngine) {
			return "Dr.eye";
		} else if (mCurrentEngine instanceof BaiDuEngine) {
			return "Baidu";
		} else if (mCurrentEngine instanceof StarDict) {
			return "StarDict";
		} else if (mCurrentEngine instanceof LingoesDict) {
			return "LingoesDict";
		}

		return "";
	}

	public BaseEngine getCurrentEngine() {
		return mCurrentEngine;
	}

	/**
	 * Moves each non-null language to the front of the engine's list, removing an earlier copy,
	 * and drops the eighth entry so at most 7 remain. For example, [en, ja] plus fr gives [fr, en,
	 * ja], and then adding ja gives [ja, fr, en].
	 */
	private void addHistoryLang(int index, String ocrLang, String transLang) {
		ArrayList<String> ocrList = null;
		ArrayList<String> transList = null;

		switch (index) {
			case 0:
				ocrList = onLineHistoryOcrLangs;
				transList = onLineHistoryTransLangs;
				break;
			case 1:
				ocrList = yixingHistoryOcrLangs;
				transList = yixingHistoryTransLangs;
				break;
			case 2:
				ocrList = zenvetiaHistoryOcrLangs;
				transList = zenvetiaHistoryTransLangs;
				break;
			case 3:
				ocrList = collinsHistoryOcrLangs;
				transList = collinsHistoryTransLangs;
				break;
			case 4:
				ocrList = drEyeHistoryOcrLangs;
				transList = drEyeHistoryTransLangs;
				break;
			case 5:
				ocrList = BaiDuHistoryOcrLangs;
				transList = BaiDuHistoryTransLangs;
				break;
			case 6:
				ocrList = stardictHistoryOcrLangs;
				transList = stardictHistoryTransLangs;
				break;
			case 7:
				ocrList = lingoesdictHistoryOcrLangs;
				transList = lingoesdictHistoryTransLangs;
				break;
			default:
				break;
		}

		if (ocrLang != null) {
			if (ocrList.indexOf(ocrLang) != -1) {
				ocrList.remove(ocrLang);
			}
			ocrList.add(0, ocrLang);
		}

		if (transLang != null) {
			if (transList.indexOf(transLang) != -1) {
				transList.remove(transLang);
			}
			transList.add(0, transLang);
		}
		// Each call adds at most one entry per list, so removing the single entry at index 7 keeps
		// both lists at 7 or fewer.
		final int HISTORY_LENGTH = 7;
		if (ocrList.size() > HISTORY_LENGTH) {
			ocrList.remove(HISTORY_LENGTH);
		}

		if (transList.size() > HISTORY_LENGTH) {
			transList.remove(HISTORY_LENGTH);
		}
	}

	/**
	 * Rebuilds both language lists for the current engine, which also replaces mSupportedOcrLangs
	 * and mSupportedTransLangs, and returns their first entries. It also sets mCurrentOcrLang,
	 * which spliteString reads, so it is called before whole-text translation.
	 */
	public String[] getCurrentLang() {
		String[] lang = null;
		log("mCurrentDictionaryIndex = " + mCurrentDictionaryIndex);
		String[] ocrLangsList = getSupportedOcrLangsNameAbsoluteIdx(mCurrentDictionaryIndex);
		mCurrentOcrLang = ocrLangsList[0];
		String[] transLangsList = getSupportedTransLangsNameAbsoluteIdx(mCurrentDictionaryIndex, 0);
		mCurrentTransLang = transLangsList[0];
		lang = new String[]{mCurrentOcrLang, mCurrentTransLang};
		return lang;
	}

	/**
	 * Cuts text into chunks of at least 20 characters that end at a sentence mark where possible.
	 * Newlines become the ideographic full stop when the OCR language contains zh-CN, zh-TW, ja or
	 * ko, and become spaces otherwise.
	 */
	public ArrayList<String> spliteString(String originText) {
		ArrayList<String> Sentences = new ArrayList<String>();
		String resText = "";

		if (mCurrentOcrLang.indexOf("zh-CN") != -1 || mCurrentOcrLang.indexOf("zh-TW") != -1 || mCurrentOcrLang.indexOf("ja") != -1 || mCurrentOcrLang.indexOf("ko") != -1) {
			resText = originText.replaceAll("\n", "。");
		} else {
			resText = originText.replaceAll("\n", " ");
		}

		int startIndex = 0;
		int searchCount = 20;
		int endIndex = searchCount;
		// Looks for the first ideographic full stop, else the first period, within the window from
		// startIndex; if there is one the chunk ends there, otherwise the window grows by 20. For
		// 30 characters with a period at index 8: [0,9) is cut, the window [9,29) has no period
		// and grows to 49, and [9,30) becomes the last chunk.
		while (endIndex < resText.length()) {
			String word = new String(resText.substring(startIndex, endIndex).toCharArray());
			int splitIndex = word.indexOf('。');
			if (splitIndex == -1) {
				splitIndex = word.indexOf('.');
			}
			if (splitIndex != -1) {
				word = new String(resText.substring(startIndex, startIndex + splitIndex + 1).toCharArray());
				startIndex += splitIndex + 1;
				endIndex = startIndex + searchCount;
				Sentences.add(word);
			} else {
				endIndex += searchCount;
			}
		}

		// The loop exits only once endIndex has reached the text length, so the remainder, even an
		// empty one, is always added as the last chunk.
		if (endIndex >= resText.length()) {
			String word = new String(resText.substring(startIndex, resText.length()).toCharArray());
			Sentences.add(word);
		}

		return Sentences;
	}

	/**
	 * Writes to the Android log only when DEBUG is true, and DEBUG is the constant false.
	 */
	private void log(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
