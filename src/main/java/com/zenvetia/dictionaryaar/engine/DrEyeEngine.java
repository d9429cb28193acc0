/*
 * Wraps the DreyeDefineView dictionary as a BaseEngine. init points the static DrEyeDBHelper paths
 * at the app's internal data directory on Chromebooks, checks both database copies and initialises
 * DreyeDefineView; setView must then supply the view that getDictHtml and doTranslate query. Each
 * lookup picks the traditional or simplified dictionary flag from whichever of the OCR or
 * translation language contains zh-TW or zh-CN, and retries with a base form from the OCR SDK when
 * the raw word fails. The static helpers check, download, delete and validate the database
 * folders, and enableLang keeps per-OCR-language lists of translation languages in static lists
 * mirrored to shared preferences.
 */
package com.zenvetia.dictionaryaar.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.inventec.dreye.DictFlag;
import com.inventec.dreye.DreyeDefineView;
import com.zenvetia.dictionaryaar.Const;
import com.zenvetia.dictionaryaar.R;
import com.zenvetia.dictionaryaar.Utility;
import com.zenvetia.dictionaryaar.VersionManage;
import com.zenvetia.ocr.JNIOCRSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DrEyeEngine extends BaseEngine {
	public static final String DREYE_LICENSE = "YOUR_DREYE_LICENSE_KEY";
	private static final String FTP_DIR = "/DrEye/";
	private static final String FTP_ZIP_FILE = "dreye.zip";

	private static final String KEY = "DrEyeEngine";
	/**
	 * Reset to false by getDictHtml and set to true by the main-thread handler once the posted
	 * search has sent message 328.
	 */
	private boolean queryDictDone = false;

	/**
	 * Sorted translation-language lists shared by every instance, one per OCR language family;
	 * enableLang fills them and getSupportTransLangs reads them.
	 */
	private static ArrayList<String> mChtTransLangs = new ArrayList<String>();
	private static ArrayList<String> mChsTransLangs = new ArrayList<String>();
	private static ArrayList<String> mEngTransLangs = new ArrayList<String>();

	/**
	 * Supplied through setView; lookups do nothing while it is null, and close clears it on the
	 * main thread.
	 */
	private DreyeDefineView mDreyeDefineView;

	/**
	 * Bound to the main looper so view calls posted from any thread run on the UI thread; message
	 * 328 marks the end of a posted dictionary search.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg){
			if (msg.what == 328) {
                Log.i("test", "dreye dict search message issued");
				queryDictDone = true;
			}
		}
	};

	/**
	 * Order matters: the Chromebook path overrides must be set before the integrity checks and
	 * initDictionary read DrEyeDBHelper.DREYE_DB_PATH. A failure in any of the three steps is
	 * logged and swallowed, so super.init still runs even when the dictionary could not be
	 * initialised.
	 */
	public void init(Context aContext, String aOcrLang, String aTransLang) {
		// Chromebook uses internal storage to load DrEye dict database
		if (Utility.isChromebook(aContext)) {
			DrEyeDBHelper.DREYE_PATH = aContext.getApplicationInfo().dataDir + "/dreye/";
			DrEyeDBHelper.DREYE_DB_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DrEyeDBHelper.DREYE_DB_TRAD_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DrEyeDBHelper.DREYE_DB_SIMP_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}

		try {
			DrEyeDBHelper.CheckCHTDBIntegratity(aContext);
			DrEyeDBHelper.CheckCHSDBIntegratity(aContext);
			DreyeDefineView.initDictionary(aContext, DrEyeDBHelper.DREYE_DB_PATH, DREYE_LICENSE);
		} catch (Exception e) {
			Log.d("DevDebug20191024", "DrEye init fail : " + e.getMessage(), e);
		}
		super.init(aContext, aOcrLang, aTransLang);
	}

	/**
	 * The base engine is closed first; the view cleanup is posted to the handler because the view
	 * has to be touched on the main thread.
	 */
	public void close() {
		 super.close();
		if(mDreyeDefineView != null)
		{
			// Clear the view's cache and history on the main thread before dropping it
			mHandler.post(new Runnable() {
				public void run() {
					// Rechecked inside the runnable because two close calls can queue two
					// cleanups, and the second then finds the field already null.
					if (mDreyeDefineView == null)
						return;
					mDreyeDefineView.clearCache(true);
					mDreyeDefineView.clearHistory();
					mDreyeDefineView.loadUrl("");
					mDreyeDefineView = null;
				}
			});
		}
	}

	/**
	 * Uses a substring match, not equality: transLang passes when any stored language contains it,
	 * so a stored "zh-TW" accepts the query "zh". An OCR language with no list, or an empty list,
	 * gives false.
	 */
	public boolean isSupportLang(String ocrLang, String transLang) {
		String[] transLangs = getSupportTransLangs(ocrLang);
		if (transLangs != null) {
			for (String lang : transLangs) {
				if (lang.contains(transLang)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the word's UTF-16 units into a short array and asks JNIOCRSDK.isStringInDict with
	 * dictionary 5 for a stored form, which it writes into a 64-unit buffer. The result is read up
	 * to the first zero or the 64th unit, whichever comes first. Any other case returns the word
	 * unchanged.
	 */
	private String getPrototype(String searchWord)
	{
		short cbuf[] = new short[64];
		short cpbuf[];
		int len = 0;
		String result = "";

		len = searchWord.length();
		// The extra slot keeps its default value of 0 and terminates the string for the native
		// call.
		cpbuf = new short[len+1];
		for(int i = 0; i < len; ++i)
			cpbuf[i] = (short) searchWord.charAt(i);

		// Because && short-circuits, a word that is not purely ASCII letters, such as "e-mail" or
		// "café", never reaches the native call.
		if(searchWord.matches("[a-zA-Z]+") && JNIOCRSDK.isStringInDict(5, cpbuf, cbuf) == 1)
		{
			for(int i = 0; i < 64; i++)
			{
				if(cbuf[i] == 0)
					break;
				result += String.valueOf((char)(cbuf[i]));
			}
			return result;
		}
		else
			return searchWord;
	}

	/**
	 * Resolves the base form on the calling thread, then posts the search to the main thread,
	 * where the view renders it. The method itself returns null, and completion is signalled only
	 * by message 328 setting queryDictDone. When neither language contains zh-TW or zh-CN, no
	 * search runs but the message is still sent.
	 */
	public String getDictHtml(final String aSearchWord) {
		final String key = aSearchWord;
		final String searchOriginPhrase = getPrototype(key);
		// Cleared before posting so that a true left over from an earlier search is not read as
		// this one finishing.
		queryDictDone = false;
		if(mDreyeDefineView != null)
		{
			mHandler.post(new Runnable() {
				public void run() {
					try
					{
						// zh-TW is tested before zh-CN, so a pair naming both uses the traditional
						// dictionary.
						if (mOcrLang.contains("zh-TW") || mTransLang.contains("zh-TW"))
						{
							mDreyeDefineView.searchWord(searchOriginPhrase, DictFlag.ECCE_CHT);
						} else if (mOcrLang.contains("zh-CN") || mTransLang.contains("zh-CN"))
						{
							mDreyeDefineView.searchWord(searchOriginPhrase, DictFlag.ECCE_CHS);
						}
					} catch (Exception ex)
					{
						Log.d("DevDebug20191025", "dictionary module " + "getDictHtml" + ", searchWord key = " + searchOriginPhrase);
						Log.d("DevDebug20191025", "dictionary module " + "getDictHtml" + ", " + ex.getMessage(), ex);
					}
					// Sent after the try/catch, so a search that throws still marks the query as
					// done.
					mHandler.sendEmptyMessage(328);
				}
			});
		} else
		{
			return null;
		}
		return null;
	}

	/**
	 * This engine offers no sentence translation; callers always get null.
	 */
	@Override
	public String doSentenceTranslate(String userInput) {
		return null;
	}

	/**
	 * Runs synchronously on the calling thread and asks the view for a preview, passing 20. If
	 * that yields null or empty, it retries once with getPrototype's base form, but only when that
	 * form differs from the key. The result is null when the view is unset or neither language
	 * contains a Chinese variant.
	 */
	public String doTranslate(String aSearchWord) {
		final String key = aSearchWord;
		String translateContent = null;
		if(mDreyeDefineView != null)
		{
			try
			{
				if (mOcrLang.contains("zh-TW") || mTransLang.contains("zh-TW"))
				{
					translateContent = mDreyeDefineView.getPreviewWord(key, DictFlag.ECCE_CHT, 20);
				} else if (mOcrLang.contains("zh-CN") || mTransLang.contains("zh-CN"))
				{
					translateContent = mDreyeDefineView.getPreviewWord(key, DictFlag.ECCE_CHS, 20);
				}
			} catch (Exception ex)
			{
				Log.d("DevDebug20191025", "dictionary module " + "doTranslate" + ", searchWord key = " + key);
				Log.d("DevDebug20191025", "dictionary module " + "doTranslate" + ", " + ex.getMessage(), ex);
			}
			// An exception in the first lookup leaves translateContent null, so a failed lookup
			// also triggers the base-form retry.
			if (translateContent == null || translateContent.isEmpty())
			{
				String searchOriginPhrase = getPrototype(key);
				if (!searchOriginPhrase.equals(key))
				{
					try
					{
						if (mOcrLang.contains("zh-TW") || mTransLang.contains("zh-TW"))
						{
							translateContent = mDreyeDefineView.getPreviewWord(searchOriginPhrase, DictFlag.ECCE_CHT, 20);
						} else if (mOcrLang.contains("zh-CN") || mTransLang.contains("zh-CN"))
						{
							translateContent = mDreyeDefineView.getPreviewWord(searchOriginPhrase, DictFlag.ECCE_CHS, 20);
						}
					} catch (Exception ex)
					{
						Log.d("DevDebug20191025", "2 dictionary module " + "doTranslate" + ", searchWord key = " + key);
						Log.d("DevDebug20191025", "2 dictionary module " + "doTranslate" + ", " + ex.getMessage(), ex);
					}
				}
			}
		}
		return translateContent;
	}

	/**
	 * Only the OCR language picks the list, testing zh-TW, then zh-CN, then en. Any other language
	 * returns null rather than an empty array. toArray fills a separate array, so callers cannot
	 * alter the shared lists through it.
	 */
	private static String[] getSupportTransLangs(String aOcrLang) {
		String[] transLangs = null;
		if (aOcrLang.contains("zh-TW")) {
			transLangs = new String[mChtTransLangs.size()];
			transLangs = mChtTransLangs.toArray(transLangs);
		} else if (aOcrLang.contains("zh-CN")) {
			transLangs = new String[mChsTransLangs.size()];
			transLangs = mChsTransLangs.toArray(transLangs);
		} else if (aOcrLang.contains("en")) {
			transLangs = new String[mEngTransLangs.size()];
			transLangs = mEngTransLangs.toArray(transLangs);
		}
		return transLangs;
	}

	/**
	 * Delegates to a new DrEyeDBHelper; aDictType selects the database, and aHandler is passed
	 * through to the helper unchanged.
	 */
	public static boolean download(Context aContext, int aDictType, Handler aHandler) {
		boolean result = false;
		DrEyeDBHelper drEyehelper = new DrEyeDBHelper(aContext);
		result = drEyehelper.download(aDictType, aHandler);

		return result;
	}

	/**
	 * Maps the pair to type 500 when either side contains zh-TW, else to 501 when either side
	 * contains zh-CN. These are the codes convertSupportLangs gives for en_cht and en_chs.
	 * Otherwise -1 is passed on to the helper.
	 */
	public static boolean delete(Context aContext, String ocrLang, String transLang, Handler aHandler) {
		boolean result = false;
		int dictType = -1;

		if (ocrLang.contains("zh-TW") || transLang.contains("zh-TW")) {
			dictType = 500;
		} else if (ocrLang.contains("zh-CN") || transLang.contains("zh-CN")) {
			dictType = 501;
		}

		DrEyeDBHelper drEyehelper = new DrEyeDBHelper(aContext);
		result = drEyehelper.delete(dictType, aHandler);

		return result;
	}

	/**
	 * True when the path exists, whether it is a file or a folder.
	 */
	private static boolean checkFile(Context aContext, String aFileFolderPath) {
		File file = new File(aFileFolderPath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Applies the same Chromebook path overrides as init, then deletes DrEyeDBHelper.DICT_PP
	 * inside aFileFolderPath. It returns false when that file is absent, otherwise whatever
	 * Utility.safeDelete reports.
	 */
	public static boolean removeWDictKeyFile(Context aContext, String aFileFolderPath)
	{
		if(Utility.isChromebook(aContext))
		{
			DrEyeDBHelper.DREYE_PATH = aContext.getApplicationInfo().dataDir + "/dreye/";
			DrEyeDBHelper.DREYE_DB_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DrEyeDBHelper.DREYE_DB_TRAD_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DrEyeDBHelper.DREYE_DB_SIMP_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}

		File f = new File(aFileFolderPath, DrEyeDBHelper.DICT_PP);
		if(f.exists())
			return Utility.safeDelete(f);
		return false;
	}

	/**
	 * Performs the same deletion without the Chromebook path setup, so the static DrEyeDBHelper
	 * paths are left as they are.
	 */
	public static boolean removeWDictKeyFile(String aFileFolderPath)
	{
		File f = new File(aFileFolderPath, DrEyeDBHelper.DICT_PP);
		if(f.exists())
			return Utility.safeDelete(f);
		return false;
	}

	/**
	 * In the Const.mIsWorldictionary build, application versions 3, 4 and 5 get false at once.
	 * Otherwise, zh-TW paired with en either way round, or an OCR language containing en_cht,
	 * checks the traditional folder; the zh-CN equivalents or en_chs check the simplified one.
	 * Pairs matching neither give false.
	 */
	public static boolean isDbExist(final Context aContext, String aOcrLang, String aTargetLang) {
		// Chromebook uses internal storage to load DrEye dict database
		if (Utility.isChromebook(aContext)) {
			DrEyeDBHelper.DREYE_PATH = aContext.getApplicationInfo().dataDir + "/dreye/";
			DrEyeDBHelper.DREYE_DB_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DrEyeDBHelper.DREYE_DB_TRAD_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DrEyeDBHelper.DREYE_DB_SIMP_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}
		boolean result = false;

		if (Const.mIsWorldictionary) {
			int applicationVersion  = VersionManage.getApplicationVersion(aContext);
			if (applicationVersion == 3 || applicationVersion == 4 || applicationVersion == 5) {
				result = false;
				return result;
			}
		}

		if ((aOcrLang.contains("zh-TW") && aTargetLang.contains("en")) 
				|| (aTargetLang.contains("zh-TW") && aOcrLang.contains("en"))
				||
				aOcrLang.contains("en_cht")) {
			result = checkFile(aContext, DrEyeDBHelper.DREYE_DB_TRAD_PATH );
			File dreyeDBFile = new File(DrEyeDBHelper.DREYE_DB_TRAD_PATH);
			// The integrity check runs only when the folder exists. A corrupt folder is deleted
			// recursively so that the next check reports it missing.
			if (result && (DrEyeDBHelper.CheckCHTDBIntegratity(aContext) == false)) {
				Utility.deleteRecursive(dreyeDBFile);
				result = false;
				// A toast needs the UI thread, so it goes through runOnUiThread; a context that is
				// not an Activity skips the message.
				if (aContext instanceof Activity)
				{
					((Activity) aContext).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(aContext, R.string.Com_redownload_Dreye_entw_dict, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} else if ((aOcrLang.contains("zh-CN") && aTargetLang.contains("en"))
				||
				(aTargetLang.contains("zh-CN") && aOcrLang.contains("en"))
				||
				aOcrLang.contains("en_chs")) {
			result = checkFile(aContext, DrEyeDBHelper.DREYE_DB_SIMP_PATH);
			File dreyeDBFile = new File(DrEyeDBHelper.DREYE_DB_SIMP_PATH);
			if (result && (DrEyeDBHelper.CheckCHSDBIntegratity(aContext) == false)) {
				Utility.deleteRecursive(dreyeDBFile);
				result = false;
				if (aContext instanceof Activity)
				{
					((Activity) aContext).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(aContext, R.string.Com_redownload_Dreye_encn_dict, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

		return result;
	}

	/**
	 * Applies the same version gate as isDbExist, then returns true when either the traditional or
	 * the simplified folder exists. Unlike isDbExist, it runs no integrity check.
	 */
	public static boolean isDreyeDBExist(final Context aContext) {
		// Chromebook uses internal storage to load DrEye dict database
		if (Utility.isChromebook(aContext)) {
			DrEyeDBHelper.DREYE_PATH = aContext.getApplicationInfo().dataDir + "/dreye/";
			DrEyeDBHelper.DREYE_DB_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DrEyeDBHelper.DREYE_DB_TRAD_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DrEyeDBHelper.DREYE_DB_SIMP_PATH = aContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}
		boolean result = false;

		if (Const.mIsWorldictionary) {
			int applicationVersion  = VersionManage.getApplicationVersion(aContext);
			if (applicationVersion == 3 || applicationVersion == 4 || applicationVersion == 5) {
				result = false;
				return result;
			}
		}

		boolean chtExist = checkFile(aContext, DrEyeDBHelper.DREYE_DB_TRAD_PATH);
		boolean chsExist = checkFile(aContext, DrEyeDBHelper.DREYE_DB_SIMP_PATH);
		if (chtExist || chsExist) {
			result = true;
		}
		File dictTchFile = new File(DrEyeDBHelper.DREYE_DB_TRAD_PATH);
		File dictSchFile = new File(DrEyeDBHelper.DREYE_DB_SIMP_PATH);
		if (result && (dictTchFile.exists() || dictSchFile.exists())) {
			result = true;
		}else{
			result = false;
		}

		return result;
	}

	/**
	 * Adds transLang to the list chosen by the OCR language, re-sorts it and stores the whole list
	 * in default shared preferences under KEY plus the language, as a comma-terminated string; for
	 * example, [en, ja] becomes "en,ja,".
	 */
	public void enableLang(Context aContext, String ocrLang, String transLang) {
		SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(aContext).edit();
		String langsKey = null, transLangsValue = null;
		ArrayList<String> langs = null;

		// A list that already holds transLang makes its branch false, so the next else-if is
		// tested. When no branch adds anything, langs stays null and nothing is written.
		if (ocrLang.contains("zh-TW") && !mChtTransLangs.contains(transLang)) {
			mChtTransLangs.add(transLang);
			Collections.sort(mChtTransLangs);
			langsKey = KEY + "zh-TW"; 
			langs = mChtTransLangs;
		} else if (ocrLang.contains("zh-CN") && !mChsTransLangs.contains(transLang)) {
			mChsTransLangs.add(transLang);
			Collections.sort(mChsTransLangs);
			langsKey = KEY + "zh-CN"; 
			langs = mChsTransLangs;
		} else if (ocrLang.contains("en") && !mEngTransLangs.contains(transLang)) {
			mEngTransLangs.add(transLang);
			Collections.sort(mEngTransLangs);
			langsKey = KEY + "en"; 
			langs = mEngTransLangs;
		}

		if (langs != null && langs.size() != 0) {
			transLangsValue = "";
			Iterator<String> iterator = langs.iterator();
			while(iterator.hasNext()) {
				transLangsValue += iterator.next() + ',';
			}
			sharedPrefEdit.putString(langsKey, transLangsValue);
			// commit writes synchronously before returning.
			sharedPrefEdit.commit();
		}
	}

	/**
	 * Must be called before getDictHtml or doTranslate can look anything up; passing null disables
	 * them.
	 */
	public void setView(DreyeDefineView aDreyeView) {
		mDreyeDefineView = aDreyeView;
	}

	/**
	 * Matches exactly: en_cht gives 500 and en_chs gives 501, the same codes delete derives, and
	 * anything else gives -1.
	 */
	public static int convertSupportLangs(String OcrLang) {
		if (OcrLang.equals("en_chs")) {
			return 501;
		} else if (OcrLang.equals("en_cht")) {
			return 500;
		}

		return -1;
	}
}
