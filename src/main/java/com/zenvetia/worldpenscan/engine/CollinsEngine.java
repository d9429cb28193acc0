/*
 * Offline dictionary engine that looks words up in per-language-pair dictionary databases through
 * CollinsDBHelper. A source/destination pair is turned into a numeric database index, which is
 * used to open, download, delete or check that database. Static lists, one per source language,
 * hold the destination languages the user has enabled; enableLang adds to them and saves them to
 * default SharedPreferences, and updateEnableLangs reloads them, keeping only pairs whose database
 * exists. The static query methods (isEnable, getSupportTransLangs, getSupportOcrLangs,
 * isSupportLang) read these shared lists, so updateEnableLangs should run before them. Instance
 * lookups need init first, because init opens the database that close later releases.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;
import java.util.Collections;

public class CollinsEngine extends BaseOffLineEngine {
	private static final String TAG = "CollinsEngine";

	private static final boolean DEBUG = false;
	/**
	 * Prefix of every preference key; the source code is appended, so Traditional Chinese lists
	 * are stored under "CollinsEnginezh-TW".
	 */
	private static final String KEY = "CollinsEngine";

	/**
	 * Enabled destination codes per source language, shared by all instances. They are filled by
	 * updateEnableLangs and enableLang, and empty lists mean that source has no usable pair.
	 */
	private static ArrayList<String> mChtTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mChsTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mEngTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mJapTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mKorTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mFrTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mDeTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mItTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mNorTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mPlTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mPtTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mRuTransLangs 	= new ArrayList<String>();
	private static ArrayList<String> mEsTransLangs 	= new ArrayList<String>();

	/**
	 * Created and opened in init and closed in close; the lookup methods use it, so they need init
	 * to have run.
	 */
	private CollinsDBHelper mDBHelper;

	public CollinsEngine() {
	}

	@Override
	public void init (Context context, String srcLang, String dstLang) {
		// Index 3 of the dictionary name array is this engine's title; the title and empty footer
		// are set before super.init runs.
		mDictTitle = context.getResources().getStringArray(R.array.lang_dictionary_list)[3];
		mFooterString = "";
		mDBHelper = new CollinsDBHelper(context);
		// An unsupported pair yields -1, which is still passed to openDB.
		int nDBIndex = convertSupportLangs(srcLang, dstLang);
		mDBHelper.openDB(nDBIndex);
		super.init(context, srcLang, dstLang);
	}

	// Maps a language pair to the index of its dictionary database, or -1 if unsupported
	private static int convertSupportLangs (String srcLang, String dstLang) {
		// The checks are ordered, and each uses substring matching. An English source is tested
		// first, so ("en","es") gives 124 while ("es","en") falls to the second block and gives
		// 125. Spanish pairs with Chinese or Japanese give 126/127 and 108/109. Any other pair
		// keeps -1. English-to-X indexes are even and X-to-English indexes are odd; Arabic has
		// only the English-to-Arabic entry, 128.
		int nDbIndex = -1;
		if (srcLang.contains("en")) {
			if (dstLang.contains("zh-TW")) {
				nDbIndex = 100;
			} else if (dstLang.contains("zh-CN")) {
				nDbIndex = 102;
			} else if (dstLang.contains("ja")) {
				nDbIndex = 104;
			} else if (dstLang.contains("ko")) {
				nDbIndex = 106;
			} else if (dstLang.contains("fr")) {
				nDbIndex = 110;
			} else if (dstLang.contains("de")) {
				nDbIndex = 112;
			} else if (dstLang.contains("it")) {
				nDbIndex = 114;
			} else if (dstLang.contains("no")) {
				nDbIndex = 116;
			} else if (dstLang.contains("pl")) {
				nDbIndex = 118;
			} else if (dstLang.contains("pt")) {
				nDbIndex = 120;
			} else if (dstLang.contains("ru")) {
				nDbIndex = 122;
			} else if (dstLang.contains("es")) {
				nDbIndex = 124;
			} else if (dstLang.contains("ar")) {
				nDbIndex = 128;
			}
		} else if (dstLang.contains("en")) {
			if (srcLang.contains("zh-TW")) {
				nDbIndex = 101;
			} else if (srcLang.contains("zh-CN")) {
				nDbIndex = 103;
			} else if (srcLang.contains("ja")) {
				nDbIndex = 105;
			} else if (srcLang.contains("ko")) {
				nDbIndex = 107;
			} else if (srcLang.contains("fr")) {
				nDbIndex = 111;
			} else if (srcLang.contains("de")) {
				nDbIndex = 113;
			} else if (srcLang.contains("it")) {
				nDbIndex = 115;
			} else if (srcLang.contains("no")) {
				nDbIndex = 117;
			} else if (srcLang.contains("pl")) {
				nDbIndex = 119;
			} else if (srcLang.contains("pt")) {
				nDbIndex = 121;
			} else if (srcLang.contains("ru")) {
				nDbIndex = 123;
			} else if (srcLang.contains("es")) {
				nDbIndex = 125;
			}
		} else if (srcLang.contains("es")) {
			if (dstLang.contains("zh-CN")) {
				nDbIndex = 126;
			} else if (dstLang.contains("ja")) {
				nDbIndex = 108;
			}
		} else if (dstLang.contains("es")) {
			if (srcLang.contains("zh-CN")) {
				nDbIndex = 127;
			} else if (srcLang.contains("ja")) {
				nDbIndex = 109;
			}
		}

		return nDbIndex;
	}

	@Override
	public boolean isSupportLang(String srcLang, String dstLang) {
		// Looks up the enabled destinations for the source; a source code that matches none of the
		// checks gives null from getSupportTransLangs.
		String[] supportTransLang = getSupportTransLangs(srcLang);
		boolean isSupported = false;
		for (String supportLang : supportTransLang) {
			// Substring test: dstLang matches if it appears anywhere in an enabled entry. The loop
			// does not stop at the first hit, but the result is the same.
			if (supportLang.contains(dstLang)) {
				isSupported = true;
			}
		}

		return isSupported;
	}

	@Override
	public String getDictHtml(String text) {
		ArrayList<String> searchResult = mDBHelper.search(text);
		// The search result is a list, and element 3 is returned as the HTML entry; a null result,
		// such as no match, gives null.
		return searchResult != null ? searchResult.get(3) : null;
	}

	@Override
	public String doSentenceTranslate(String text, Handler handler) {
		// This engine returns null for every sentence, whatever the text or handler.
		return null;
	}

	@Override
	public String doTranslate(String text, Handler handler) {
		String target = null;
		// Same lookup as getDictHtml, but element 2 of the result is returned as the translation.
		ArrayList<String> searchResult = mDBHelper.search(text);
		if (searchResult != null) {
			target = searchResult.get(2);
		}

		return target;
}

	@Override
	public void close() {
		// The base class is closed before the dictionary database is released.
		super.close();
		mDBHelper.closeDB();
	}

	/**
	 * Builds the OCR languages from the sources that have at least one enabled destination.
	 * Chinese and Japanese each add a horizontal and a vertical variant.
	 */
	public static String[] getSupportOcrLangs() {
		ArrayList<String> ocrLangs = new ArrayList<String>();
		if (mChtTransLangs!= null && mChtTransLangs.size() != 0) {
			ocrLangs.add("zh-TW-Hor");
			ocrLangs.add("zh-TW-Ver");
		}
		if (mChsTransLangs!= null && mChsTransLangs.size() != 0) {
			ocrLangs.add("zh-CN-Hor");
			ocrLangs.add("zh-CN-Ver");
		}
		if (mJapTransLangs!= null && mJapTransLangs.size() != 0) {
			ocrLangs.add("ja-Hor");
			ocrLangs.add("ja-Ver");
		}
		if (mKorTransLangs!= null && mKorTransLangs.size() != 0) {
			ocrLangs.add("ko");
		}
		if (mEngTransLangs!= null && mEngTransLangs.size() != 0) {
			ocrLangs.add("en");
		}
		if (mFrTransLangs!= null && mFrTransLangs.size() != 0) {
			ocrLangs.add("fr");
		}
		if (mDeTransLangs!= null && mDeTransLangs.size() != 0) {
			ocrLangs.add("de");
		}
		if (mItTransLangs!= null && mItTransLangs.size() != 0) {
			ocrLangs.add("it");
		}
		if (mNorTransLangs!= null && mNorTransLangs.size() != 0) {
			ocrLangs.add("no");
		}
		if (mPlTransLangs!= null && mPlTransLangs.size() != 0) {
			ocrLangs.add("pl");
		}
		if (mPtTransLangs!= null && mPtTransLangs.size() != 0) {
			ocrLangs.add("pt");
		}
		if (mRuTransLangs!= null && mRuTransLangs.size() != 0) {
			ocrLangs.add("ru");
		}
		if (mEsTransLangs!= null && mEsTransLangs.size() != 0) {
			ocrLangs.add("es");
		}

		// Sorted by string order, so enabled English and Traditional Chinese give ["en",
		// "zh-TW-Hor", "zh-TW-Ver"].
		Collections.sort(ocrLangs);
		// With nothing enabled, this returns an empty array rather than null.
		return ocrLangs.toArray(new String[ocrLangs.size()]);
	}

	/**
	 * Returns a copy of the enabled list for the first code that srcLang contains, tested in this
	 * order; any other source gives null.
	 */
	public static String[] getSupportTransLangs(String srcLang){
		if (srcLang.contains("zh-TW")) {
			return mChtTransLangs.toArray(new String[mChtTransLangs.size()]);
		} else if (srcLang.contains("zh-CN")) {
			return mChsTransLangs.toArray(new String[mChsTransLangs.size()]);
		} else if (srcLang.contains("ja")) {
			return mJapTransLangs.toArray(new String[mJapTransLangs.size()]);
		} else if (srcLang.contains("ko")) {
			return mKorTransLangs.toArray(new String[mKorTransLangs.size()]);
		} else if (srcLang.contains("en")) {
			return mEngTransLangs.toArray(new String[mEngTransLangs.size()]);
		} else if (srcLang.contains("fr")) {
			return mFrTransLangs.toArray(new String[mFrTransLangs.size()]);
		} else if (srcLang.contains("de")) {
			return mDeTransLangs.toArray(new String[mDeTransLangs.size()]);
		} else if (srcLang.contains("it")) {
			return mItTransLangs.toArray(new String[mItTransLangs.size()]);
		} else if (srcLang.contains("no")) {
			return mNorTransLangs.toArray(new String[mNorTransLangs.size()]);
		} else if (srcLang.contains("pl")) {
			return mPlTransLangs.toArray(new String[mPlTransLangs.size()]);
		} else if (srcLang.contains("pt")) {
			return mPtTransLangs.toArray(new String[mPtTransLangs.size()]);
		} else if (srcLang.contains("ru")) {
			return mRuTransLangs.toArray(new String[mRuTransLangs.size()]);
		} else if (srcLang.contains("es")) {
			return mEsTransLangs.toArray(new String[mEsTransLangs.size()]);
		}

		return null;
	}

	public static boolean isEnable() {
		// True when at least one source language has an enabled destination.
		return !(mChtTransLangs == null || mChtTransLangs.size() == 0) ||
				!(mChsTransLangs == null || mChsTransLangs.size() == 0) ||
				!(mEngTransLangs == null || mEngTransLangs.size() == 0) ||
				!(mJapTransLangs == null || mJapTransLangs.size() == 0) ||
				!(mKorTransLangs == null || mKorTransLangs.size() == 0) ||
				!(mFrTransLangs == null || mFrTransLangs.size() == 0) ||
				!(mDeTransLangs == null || mDeTransLangs.size() == 0) ||
				!(mItTransLangs == null || mItTransLangs.size() == 0) ||
				!(mNorTransLangs == null || mNorTransLangs.size() == 0) ||
				!(mPlTransLangs == null || mPlTransLangs.size() == 0) ||
				!(mPtTransLangs == null || mPtTransLangs.size() == 0) ||
				!(mRuTransLangs == null || mRuTransLangs.size() == 0) ||
				!(mEsTransLangs == null || mEsTransLangs.size() == 0);
	}

	/**
	 * Adds enableLanguage to the list for the source in srcLang, keeps that list sorted, and saves
	 * the whole list under KEY plus the source code.
	 */
	public static void enableLang(Context context, String srcLang, String enableLanguage) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		String key = KEY;
		ArrayList<String> enableTransLangs = null;

		// If the language is already in the matching list, this branch's condition is false and
		// the later else-if branches are tried. When none of them matches, enableTransLangs stays
		// null and nothing is written. Here en is tested before ja, unlike the order in
		// getSupportTransLangs.
		if (srcLang.contains("zh-TW") && !mChtTransLangs.contains(enableLanguage)) {
			enableTransLangs = mChtTransLangs;
			enableTransLangs.add(enableLanguage);
			// Sorting before saving means the stored string, and so the order restored by
			// updateEnableLangs, is alphabetical.
			Collections.sort(enableTransLangs);
			key += "zh-TW";
		} else if (srcLang.contains("zh-CN") && !mChsTransLangs.contains(enableLanguage)) {
			enableTransLangs = mChsTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "zh-CN";
		} else if (srcLang.contains("en") && !mEngTransLangs.contains(enableLanguage)) {
			enableTransLangs = mEngTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "en";
		} else if (srcLang.contains("ja") && !mJapTransLangs.contains(enableLanguage)) {
			enableTransLangs = mJapTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "ja";
		}else if (srcLang.contains("ko") && !mKorTransLangs.contains(enableLanguage)) {
			enableTransLangs = mKorTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "ko";
		}else if (srcLang.contains("fr") && !mFrTransLangs.contains(enableLanguage)) {
			enableTransLangs = mFrTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "fr";
		}else if (srcLang.contains("de") && !mDeTransLangs.contains(enableLanguage)) {
			enableTransLangs = mDeTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "de";
		}else if (srcLang.contains("it") && !mItTransLangs.contains(enableLanguage)) {
			enableTransLangs = mItTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "it";
		}else if (srcLang.contains("no") && !mNorTransLangs.contains(enableLanguage)) {
			enableTransLangs = mNorTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "no";
		}else if (srcLang.contains("pl") && !mPlTransLangs.contains(enableLanguage)) {
			enableTransLangs = mPlTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "pl";
		}else if (srcLang.contains("pt") && !mPtTransLangs.contains(enableLanguage)) {
			enableTransLangs = mPtTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "pt";
		}else if (srcLang.contains("ru") && !mRuTransLangs.contains(enableLanguage)) {
			enableTransLangs = mRuTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "ru";
		}else if (srcLang.contains("es") && !mEsTransLangs.contains(enableLanguage)) {
			enableTransLangs = mEsTransLangs;
			enableTransLangs.add(enableLanguage);
			Collections.sort(enableTransLangs);
			key += "es";
		}

		if (enableTransLangs != null && enableTransLangs.size() != 0) {
			// Joins the list with a trailing comma, so [fr, ja] is stored as "fr,ja,".
			// updateEnableLangs reads that back with split(","), which drops the trailing empty
			// piece.
			String enableTransLangsString = "";
			for (String s : enableTransLangs) {
				enableTransLangsString += s + ",";
			}
			edit.putString(key, enableTransLangsString);
			// commit writes the value synchronously before returning.
			edit.commit();
		}
	}

	public static boolean download(Context context, String srcLang, String dstLang, Handler handler) {
		// Each call uses a fresh helper, so these static methods do not depend on an instance
		// having been initialised.
		CollinsDBHelper helper = new CollinsDBHelper(context);
		// The same pair-to-index mapping as init; an unsupported pair passes -1 to the helper.
		return helper.download(CollinsEngine.convertSupportLangs(srcLang, dstLang), handler);
	}

	public static boolean delete(Context context, String srcLang, String dstLang, Handler handler) {
		CollinsDBHelper helper = new CollinsDBHelper(context);
		return helper.delete(CollinsEngine.convertSupportLangs(srcLang, dstLang), handler);
	}

	public static boolean isDbExist(Context context, String srcLang, String dstLang) {
		// An enabled pair counts only when this check is true; updateEnableLangs relies on it to
		// drop pairs whose database is missing.
		return CollinsDBHelper.isDbExist(context, CollinsEngine.convertSupportLangs(srcLang, dstLang));
	}

	/**
	 * Rebuilds every static list from preferences. Each list is cleared first, so codes that are
	 * no longer stored, or whose database is gone, disappear from memory. The preference strings
	 * themselves are not rewritten.
	 */
	public static void updateEnableLangs(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key defaults to "", and split then yields a single empty string, which the
		// length check below skips.
		String[] chtLangs = prefs.getString(KEY + "zh-TW", "").split(",");

		mChtTransLangs.clear();
		for (int i = 0; i < chtLangs.length; i++) {
			if (chtLangs[i] == null || chtLangs[i].length() == 0) {
				continue;
			}

			// The source code is passed with the stored destination, so ("zh-TW","en") maps to
			// index 101 when the check runs.
			if (isDbExist(context, "zh-TW", chtLangs[i])) {
				mChtTransLangs.add(chtLangs[i]);
			}
		}

		String[] chsLangs = prefs.getString(KEY + "zh-CN", "").split(",");
		mChsTransLangs.clear();
		for (int i = 0; i < chsLangs.length; i++) {
			if (chsLangs[i] == null || chsLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "zh-CN", chsLangs[i])) {
				mChsTransLangs.add(chsLangs[i]);
			}
		}

		// From here the same read, clear, skip-empty and existence-filter steps repeat for each of
		// the other source languages, each under its own key suffix.
		String[] engLangs = prefs.getString(KEY + "en", "").split(",");
		mEngTransLangs.clear();
		for (int i = 0; i < engLangs.length; i++) {
			if (engLangs[i] == null || engLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "en", engLangs[i])) {
				mEngTransLangs.add(engLangs[i]);
			}
		}

		String[] japLangs = prefs.getString(KEY + "ja", "").split(",");
		mJapTransLangs.clear();
		for (int i = 0; i < japLangs.length; i++) {
			if (japLangs[i] == null || japLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "ja", japLangs[i])) {
				mJapTransLangs.add(japLangs[i]);
			}
		}

		String[] korLangs = prefs.getString(KEY + "ko", "").split(",");
		mKorTransLangs.clear();
		for (int i = 0; i < korLangs.length; i++) {
			if (korLangs[i] == null || korLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "ko", korLangs[i])) {
				mKorTransLangs.add(korLangs[i]);
			}
		}

		String[] frLangs = prefs.getString(KEY + "fr", "").split(",");
		mFrTransLangs.clear();
		for (int i = 0; i < frLangs.length; i++) {
			if (frLangs[i] == null || frLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "fr", frLangs[i])) {
				mFrTransLangs.add(frLangs[i]);
			}
		}

		String[] deLangs = prefs.getString(KEY + "de", "").split(",");
		mDeTransLangs.clear();
		for (int i = 0; i < deLangs.length; i++) {
			if (deLangs[i] == null || deLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "de", deLangs[i])) {
				mDeTransLangs.add(deLangs[i]);
			}
		}

		String[] itLangs = prefs.getString(KEY + "it", "").split(",");
		mItTransLangs.clear();
		for (int i = 0; i < itLangs.length; i++) {
			if (itLangs[i] == null || itLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "it", itLangs[i])) {
				mItTransLangs.add(itLangs[i]);
			}
		}

		String[] norLangs = prefs.getString(KEY + "no", "").split(",");
		mNorTransLangs.clear();
		for (int i = 0; i < norLangs.length; i++) {
			if (norLangs[i] == null || norLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "no", norLangs[i])) {
				mNorTransLangs.add(norLangs[i]);
			}
		}

		String[] plLangs = prefs.getString(KEY + "pl", "").split(",");
		mPlTransLangs.clear();
		for (int i = 0; i < plLangs.length; i++) {
			if (plLangs[i] == null || plLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "pl", plLangs[i])) {
				mPlTransLangs.add(plLangs[i]);
			}
		}

		String[] ptLangs = prefs.getString(KEY + "pt", "").split(",");
		mPtTransLangs.clear();
		for (int i = 0; i < ptLangs.length; i++) {
			if (ptLangs[i] == null || ptLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "pt", ptLangs[i])) {
				mPtTransLangs.add(ptLangs[i]);
			}
		}

		String[] ruLangs = prefs.getString(KEY + "ru", "").split(",");
		mRuTransLangs.clear();
		for (int i = 0; i < ruLangs.length; i++) {
			if (ruLangs[i] == null || ruLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "ru", ruLangs[i])) {
				mRuTransLangs.add(ruLangs[i]);
			}
		}

		String[] esLangs = prefs.getString(KEY + "es", "").split(",");
		mEsTransLangs.clear();
		for (int i = 0; i < esLangs.length; i++) {
			if (esLangs[i] == null || esLangs[i].length() == 0) {
				continue;
			}

			if (isDbExist(context, "es", esLangs[i])) {
				mEsTransLangs.add(esLangs[i]);
			}
		}
	}

	/**
	 * The body is empty, so calls to it have no effect.
	 */
	private static void log(String string) {
	}
}
