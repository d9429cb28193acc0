/*
 * Wraps the DreyeDefineView dictionary as a BaseEngine for Chinese–English lookups, with static
 * helpers that decide which target languages are enabled and whether the dictionary databases
 * exist. Three static lists, one per OCR language, hold the enabled target languages.
 * updateEnableLangs rebuilds them from default SharedPreferences and enableLang adds to one and
 * writes it back, while getSupportOcrLangs, getSupportTransLangs, isSupportLang and isEnable read
 * them. Dictionary paths are static fields of DrEyeDBHelper, which init and isDbExist overwrite on
 * Chromebooks. Lookups need setView to have supplied a view: doTranslate returns preview text,
 * while getDictHtml posts a search to the view and returns null.
 */
package com.zenvetia.worldpenscan.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.inventec.dreye.DictFlag;
import com.inventec.dreye.DreyeDefineView;
import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.FtpManager;
import com.zenvetia.worldpenscan.utility.Utility;
import com.zenvetia.worldpenscan.utility.Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DrEyeEngine extends BaseEngine {

	private static final String TAG = "DrEyeEngine";

	/**
	 * When true, log() writes every message to logcat under TAG.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Prefix of the preference keys, so the zh-TW list is stored under "DrEyeEnginezh-TW".
	 */
	private static final String KEY = "DrEyeEngine";

	/**
	 * Joined with FTP_ZIP_FILE into "/DrEye/dreye.zip" for the remote path; the file name alone is
	 * reused for the local copy in the app data directory.
	 */
	private static final String FTP_DIR = "/DrEye/";

	private static final String FTP_ZIP_FILE = "dreye.zip";

	/**
	 * Null until setView is called and again after close; while null, getDictHtml and doTranslate
	 * do no lookup.
	 */
	private DreyeDefineView mDreyeDefineView = null;

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the engine,
	 * and posted searches run there.
	 */
	private Handler mHandler = new Handler();

	// Dr.eye dictionary license
	private static final String license = "YOUR_DREYE_LICENSE_KEY";

	// target languages, per OCR language
	private static ArrayList<String> mChtTransLangs = new ArrayList<String>();

	/**
	 * Enabled target languages for zh-CN and English OCR; static, so all instances share them with
	 * mChtTransLangs.
	 */
	private static ArrayList<String> mChsTransLangs = new ArrayList<String>();

	private static ArrayList<String> mEngTransLangs = new ArrayList<String>();

	/**
	 * Sets title and an empty footer, moves the dictionary paths on Chromebooks, checks both
	 * databases and initializes the dictionary from DREYE_DB_PATH; an exception in these steps is
	 * logged and super.init still runs.
	 */
	@Override
	public void init(Context context, String ocrLang, String transLang) {
		log("connect");
		// Title is the entry at index 4 of the shared dictionary name list.
		mDictTitle = context.getResources().getStringArray(R.array.lang_dictionary_list)[4];
		mFooterString = "";
		
		// Chromebook keeps the dictionary in the app data directory.
		if(Utility.isChromebook(context)){
			DrEyeDBHelper.DREYE_PATH = mContext.getApplicationInfo().dataDir + "/dreye/";
			DrEyeDBHelper.DREYE_DB_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DrEyeDBHelper.DREYE_DB_TRAD_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DrEyeDBHelper.DREYE_DB_SIMP_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}

		log("DREYE_DB_PATH" + DrEyeDBHelper.DREYE_DB_PATH);
		
		try{
			DrEyeDBHelper.CheckCHTDBIntegratity(context);
			DrEyeDBHelper.CheckCHSDBIntegratity(context);
			// A false result is only logged, not thrown, so init goes on to the base init.
			boolean initResult = DreyeDefineView.initDictionary(context, DrEyeDBHelper.DREYE_DB_PATH, license);
			if (!initResult) {
				log("Dr.eye: Init Failed");
			}
		}catch(Exception e){
			PPLog.releaseLog("DevDebug20191024", "DrEye init fail : " + e.getMessage(), e);
		}
		super.init(context, ocrLang, transLang);
	}

	/**
	 * Clears and drops the view before the base close; lookups do nothing afterwards until setView
	 * supplies a view again.
	 */
	@Override
	public void close() {
		if (mDreyeDefineView != null) {
			mDreyeDefineView.clearView();
			mDreyeDefineView = null;
		}
		super.close();
	}

	/**
	 * True when any enabled target for ocrLang contains destLang as a substring; e.g. "zh-TW-Hor"
	 * with list ["en"] and destLang "en" gives true, and an OCR language outside zh-TW, zh-CN and
	 * en gets null from getSupportTransLangs and so false.
	 */
	@Override
	public boolean isSupportLang(String ocrLang, String destLang) {
		boolean isSupport = false;
		String[] supportLang = getSupportTransLangs(ocrLang);
		if (supportLang != null) {
			for (String lang : supportLang) {
				if (lang.contains(destLang)) {
					isSupport = true;
					break;
				}
			}
		}
		return isSupport;
	}

	// Get the original form of input word.
	private String getPrototype(String input)
	{
		// The max length of English word will be 63.
		final int MAX_WORD_LEN = 64;
		// The extra slot stays zero after the copied chars, since new Java arrays are zero-filled,
		// which ends the string for the native call.
		short[] code = new short[input.length()+1];
		for (int i = 0; i < input.length(); i ++)
		{
			// Each UTF-16 char is narrowed to a short, keeping all 16 bits.
			code[i] = (short)input.charAt(i);
		}

		String output = input;

		// Only words of ASCII letters go to the native lookup; anything else, including an empty
		// string, is returned unchanged.
		if (input.matches("[a-zA-Z]+"))
		{
			short prototype[] = new short[MAX_WORD_LEN];
			// When the native call returns 1, the prototype buffer is read back as chars; any
			// other result keeps the input.
			if (1 == JNIOCRSDK.isStringInDict(5, code, prototype))
			{
				output = "";
				// Reading stops at the first zero or after 64 slots, so a buffer with no zero
				// gives 64 characters.
				for (int i = 0; i < MAX_WORD_LEN; i++) {
					if (prototype[i] == 0)
						break;
					output += String.valueOf((char)prototype[i]);
				}
			}
		}

		return output;
	}

	/**
	 * Always returns null; with a view set, the view shows the result itself. zh-TW in either
	 * language picks ECCE_CHT before zh-CN picks ECCE_CHS, and if neither appears nothing is
	 * searched.
	 */
	@Override
	protected String getDictHtml(final String key) {
		log("getDictHtml");

		getPrototype(key);

		if (mDreyeDefineView != null) {
			// The view shows the result itself; the search runs on the handler's thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Exceptions are caught inside the runnable, so a failing search is logged
					// instead of propagating on the handler's thread.
					try{
						log("searchWord key = " + key);
						if (mOcrLang.contains("zh-TW") || mTransLang.contains("zh-TW")) {
							mDreyeDefineView.searchWord(key, DictFlag.ECCE_CHT);
						} else if (mOcrLang.contains("zh-CN") || mTransLang.contains("zh-CN")) {
							mDreyeDefineView.searchWord(key, DictFlag.ECCE_CHS);
						}
					}catch(Exception e){
						PPLog.releaseLog("DevDebug20191025", "getDictHtml, searchWord key = " + key);
						PPLog.releaseLog("DevDebug20191025", "getDictHtml, " + e.getMessage(), e);
					}

				}
			});
		}
		log("leave getDictHtml");

		return null;
	}


	/**
	 * Returns the view's preview text for orig, passing 20 as the third argument, or null when no
	 * view is set, the database is missing or fails its check, neither language names zh-TW or
	 * zh-CN, or the lookup throws.
	 */
	@Override
	public String doTranslate(final String orig, Handler handler) {
		log("doTranslate");
		
		Log.d("20170206devLog", "bf DrEyeEngine doTranslate");

		String dict = null;
		// isDbExist may delete a corrupted database and post a toast before returning false, so
		// this check can remove files.
		if (mDreyeDefineView != null && isDbExist(mDreyeDefineView.getContext(), mOcrLang, mTransLang)) {
			try{
				log("searchPreviewWord key = " + orig);
				if (mOcrLang.contains("zh-TW") || mTransLang.contains("zh-TW")) {
					dict = mDreyeDefineView.getPreviewWord(orig, DictFlag.ECCE_CHT, 20);
				} else if (mOcrLang.contains("zh-CN") || mTransLang.contains("zh-CN")) {
					dict = mDreyeDefineView.getPreviewWord(orig, DictFlag.ECCE_CHS, 20);
				}
			}catch(Exception e){
				PPLog.releaseLog("DevDebug20191025", "doTranslate, searchWord key = " + orig);
				PPLog.releaseLog("DevDebug20191025", "doTranslate, " + e.getMessage(), e);
			}
		}
		log("doTranslate result = " + dict);
		
		Log.d("20170206devLog", "af DrEyeEngine doTranslate");

		return dict;
	}

	/**
	 * Lists OCR languages that have at least one enabled target, with horizontal and vertical
	 * variants for each Chinese script; e.g. only zh-CN enabled gives ["zh-CN-Hor", "zh-CN-Ver"],
	 * and all lists empty gives an empty array.
	 */
	public static String[] getSupportOcrLangs() {
		ArrayList<String> ocrLangs = new ArrayList<String>();
		if (mChtTransLangs != null && mChtTransLangs.size() != 0) {
			ocrLangs.add("zh-TW-Hor");
			ocrLangs.add("zh-TW-Ver");
		}

		if (mChsTransLangs != null && mChsTransLangs.size() != 0) {
			ocrLangs.add("zh-CN-Hor");
			ocrLangs.add("zh-CN-Ver");
		}
		if (mEngTransLangs != null && mEngTransLangs.size() != 0) {
			ocrLangs.add("en");
		}
		
		// Sorting puts "en" first, then the zh-CN pair, then the zh-TW pair.
		Collections.sort(ocrLangs);
		String[] ocrLangSupport = new String[ocrLangs.size()];
		ocrLangSupport = ocrLangs.toArray(ocrLangSupport);
		return ocrLangSupport;
	}

	/**
	 * Matches by substring in the order zh-TW, zh-CN, en, so "zh-TW-Ver" picks the traditional
	 * list; the result is a new array, or null for any other OCR language.
	 */
	public static String[] getSupportTransLangs(String ocrLang) {
		String[] languages;
		if (ocrLang.contains("zh-TW")) {
			languages = new String[mChtTransLangs.size()];
			languages = mChtTransLangs.toArray(languages);
		} else if (ocrLang.contains("zh-CN")) {
			languages = new String[mChsTransLangs.size()];
			languages = mChsTransLangs.toArray(languages);
		} else if (ocrLang.contains("en")) {
			languages = new String[mEngTransLangs.size()];
			languages = mEngTransLangs.toArray(languages);
		} else {
			languages = null;
		}

		return languages;
	}

	public static boolean download(Context context, String lang1, String lang2, Handler handler) {
		log("download");
		// Traditional Chinese takes precedence over Simplified Chinese.
		int id = -1;
		// zh-TW in either language gives 500, otherwise zh-CN gives 501, otherwise -1 is passed
		// on; e.g. ("en", "zh-CN") gives 501.
		id = lang1.contains("zh-TW") || lang2.contains("zh-TW") ? 500 : lang1.contains("zh-CN") || lang2.contains("zh-CN") ? 501 : id;
		DrEyeDBHelper db = new DrEyeDBHelper(context);
		return db.download(id, handler);
	}

	public static boolean delete(Context context, String lang1, String lang2, Handler handler) {
		log("delete");
		// Traditional Chinese takes precedence over Simplified Chinese.
		int id = -1;
		// Same id choice as download; the result is whatever DrEyeDBHelper.delete reports.
		id = lang1.contains("zh-TW") || lang2.contains("zh-TW") ? 500 : lang1.contains("zh-CN") || lang2.contains("zh-CN") ? 501 : id;
		DrEyeDBHelper db = new DrEyeDBHelper(context);
		return db.delete(id, handler);
	}

	/**
	 * Reports whether the directory for the chosen script exists and passes its integrity check;
	 * zh-TW in either argument is checked first, then zh-CN, and any other pair such as ("en",
	 * "en") gives false. A directory that fails the check is deleted recursively and false is
	 * returned.
	 */
	public static boolean isDbExist(final Context context, String ocrLang, String transLang) {

		// Chromebook keeps the dictionary in the app data directory.
		if(Utility.isChromebook(context)){
			// These paths are static and shared with init and DrEyeDBHelper, so a Chromebook
			// context here changes where every later lookup looks.
			DrEyeDBHelper.DREYE_PATH = context.getApplicationInfo().dataDir + "/dreye/";
			DrEyeDBHelper.DREYE_DB_PATH = context.getApplicationInfo().dataDir + "/dreye/Database/";
			DrEyeDBHelper.DREYE_DB_TRAD_PATH = context.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DrEyeDBHelper.DREYE_DB_SIMP_PATH = context.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}

		Log.d(TAG, "isDbExist");
		boolean isExist = false;
		if (ocrLang.contains("zh-TW") || transLang.contains("zh-TW")) {
			File dir = new File(DrEyeDBHelper.DREYE_DB_TRAD_PATH);
			// If exists() throws, isExist stays false and the method returns false.
			try {
				isExist = dir.exists();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// A corrupted dictionary is removed so that it gets downloaded again.
			if(isExist && !DrEyeDBHelper.CheckCHTDBIntegratity(context)) {
				Utility.deleteRecursive(dir);
				// The toast is posted to the UI thread; with a non-Activity context no message
				// appears, but the directory is still deleted.
				if(context instanceof Activity){
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context,	R.string.Com_redownload_Dreye_entw_dict, Toast.LENGTH_LONG).show();
						}
					});
				}
				return false;
			}
		} else if (ocrLang.contains("zh-CN") || transLang.contains("zh-CN")) {
			File dir = new File(DrEyeDBHelper.DREYE_DB_SIMP_PATH);
			try {
				isExist = dir.exists();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(isExist && !DrEyeDBHelper.CheckCHSDBIntegratity(context)) {
				Utility.deleteRecursive(dir);

				if(context instanceof Activity){
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context,	R.string.Com_redownload_Dreye_encn_dict, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				return false;
			}
		}
		return isExist;
	}

	/**
	 * The three lists are tested first and || stops at the first true, so the disk checks, which
	 * can delete a corrupt database, run only when all lists are empty.
	 */
	public static boolean isEnable(Context context) {
		log("isEnable");
		boolean isEn = (mChtTransLangs != null && mChtTransLangs.size() != 0) || (mChsTransLangs != null && mChsTransLangs.size() != 0) || (mEngTransLangs != null && mEngTransLangs.size() != 0) || isDbExist(context, "zh-TW", "zh-TW") || isDbExist(context, "zh-CN", "zh-CN");
		log("isEnable = " + isEn);
		return isEn;
	}

	/**
	 * An absent preference gives "".split(",") = [""], which the length check skips; stored "en,"
	 * splits to ["en"], kept when isDbExist confirms its database.
	 */
	public static void updateEnableLangs(Context context) {
		log("updateEnableLangs");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String cht[] = prefs.getString(KEY + "zh-TW", "").split(",");
		mChtTransLangs.clear();
		for (int i = 0; i < cht.length; i++) {
			if (cht[i] != null && cht[i].length() != 0) {
				// For zh-TW and zh-CN the first argument already picks the database, so every
				// entry depends on that same check.
				if (isDbExist(context, "zh-TW", cht[i])) {
					log("cht add i = " + i + " = " + cht[i]);
					mChtTransLangs.add(cht[i]);
				}
			}
		}

		String chs[] = prefs.getString(KEY + "zh-CN", "").split(",");
		mChsTransLangs.clear();
		for (int i = 0; i < chs.length; i++) {
			if (chs[i] != null && chs[i].length() != 0) {
				if (isDbExist(context, "zh-CN", chs[i])) {
					log("chs add i = " + i + " = " + chs[i]);
					mChsTransLangs.add(chs[i]);
				}
			}
		}

		String eng[] = prefs.getString(KEY + "en", "").split(",");
		mEngTransLangs.clear();
		for (int i = 0; i < eng.length; i++) {
			if (eng[i] != null && eng[i].length() != 0) {
				// With "en" as OCR language the entry picks the database: "zh-TW" checks the
				// traditional one, "zh-CN" the simplified one, and any other entry is dropped.
				if (isDbExist(context, "en", eng[i])) {
					log("eng add i = " + i + " = " + eng[i]);
					mEngTransLangs.add(eng[i]);
				}
			}
		}

		// Nothing stored: fall back to the dictionaries that are installed.
		if (mChtTransLangs.isEmpty() && mChsTransLangs.isEmpty() && mEngTransLangs.isEmpty()) {
			// Each installed database enables both directions with English; e.g. only zh-CN
			// present gives zh-CN to ["en"] and en to ["zh-CN"]. These defaults are not written to
			// preferences.
			if (isDbExist(context, "zh-CN", "zh-CN")) {
				mChsTransLangs.add("en");
				mEngTransLangs.add("zh-CN");
			}
			if (isDbExist(context, "zh-TW", "zh-TW")) {
				mChtTransLangs.add("en");
				mEngTransLangs.add("zh-TW");
			}
		}

	}

	/**
	 * Adds lang2 to the list chosen by lang1, tested by substring as zh-TW, zh-CN, then en, sorts
	 * it and stores the whole list; e.g. ["en", "zh-CN"] is written as "en,zh-CN,". When lang2 is
	 * already in that list, the later conditions are tested instead, and when none adds an entry
	 * nothing is written.
	 */
	public static void enableLang(Context context, String lang1, String lang2) {
		log("enableLang");
		log("lang1 = " + lang1);
		log("lang2 = " + lang2);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String key = DrEyeEngine.KEY;
		ArrayList<String> list = null;
		if (lang1.contains("zh-TW") && !mChtTransLangs.contains(lang2)) {
			mChtTransLangs.add(lang2);
			Collections.sort(mChtTransLangs);
			key += "zh-TW";
			list = mChtTransLangs;
		} else if (lang1.contains("zh-CN") && !mChsTransLangs.contains(lang2)) {
			mChsTransLangs.add(lang2);
			Collections.sort(mChsTransLangs);
			key += "zh-CN";
			list = mChsTransLangs;
		} else if (lang1.contains("en") && !mEngTransLangs.contains(lang2)) {
			mEngTransLangs.add(lang2);
			Collections.sort(mEngTransLangs);
			key += "en";
			list = mEngTransLangs;
		}
		if (list != null && list.size() != 0) {
			log("commit");
			String value = "";
			for (String val : list) {
				value += val + ",";
			}
			log("key = " + key);
			log("value = " + value);
			editor.putString(key, value);
			// commit() writes synchronously, so the value is stored when this returns.
			editor.commit();
		}
	}

	/**
	 * Host, user and password come Base64-decoded from string resources; progress, finish and
	 * fault are forwarded to listener, which may be null.
	 */
	public static void downloadDb(Context context, final FtpManager.OnDownloadListener listener) {
		Log.d(TAG, "downloadDb");
		String url = new String(Base64.decode(context.getString(R.string.Com_dict_ftp_site),Base64.DEFAULT));
		String user = new String(Base64.decode(context.getString(R.string.Com_dict_ftp_user),Base64.DEFAULT));
		String pass = new String(Base64.decode(context.getString(R.string.Com_dict_ftp_pass),Base64.DEFAULT));
		FtpManager ftp = new FtpManager();
		ftp.setHost(url);
		ftp.setLoginInfo(user, pass);
		ftp.connect();
		final String localPath = context.getApplicationInfo().dataDir + "/" + FTP_ZIP_FILE;
		ftp.download(FTP_DIR + FTP_ZIP_FILE, localPath, new FtpManager.OnDownloadListener() {

			@Override
			public void onDownloading(int percent) {
				Log.d(TAG, "progress = " + percent);
				if (listener != null) {
					listener.onDownloading(percent);
				}
			}

			@Override
			public void onDownloadFinish() {
				Log.d(TAG, "onDownloadFinish");
				File file = new File(localPath);
				// Uses DREYE_PATH as it stands when the download finishes, so a Chromebook path
				// set earlier by init or isDbExist applies.
				File target = new File(DrEyeDBHelper.DREYE_PATH);
				log("1 if target dir " + target.toString() + " exist?" + target.exists());
				if (!target.exists()) {
					target.mkdirs();
				}
				log("2 if target dir " + target.toString() + " exist?" + target.exists());
				// The listener hears about the finish only after the unzip and the removal of the
				// zip.
				new Zip().unzip(file.getPath(), target);

				// remove zip file after update database.
				if(file.exists()) {
					file.delete();
				}
				if (listener != null) {
					listener.onDownloadFinish();
				}
			}

			@Override
			public void onDownloadFault() {
				Log.d(TAG, "onDownloadFault");
				File file = new File(localPath);

				// remove the partly downloaded zip file.
				if(file.exists()) {
					file.delete();
				}
				if (listener != null) {
					listener.onDownloadFault();
				}
			}

		});
	}

	/**
	 * Supplies the view used by getDictHtml and doTranslate; close clears it and sets it back to
	 * null.
	 */
	public void setView(DreyeDefineView view) {
		log("setView");
		mDreyeDefineView = view;
	}

	/**
	 * Static so that the static helpers can log as well.
	 */
	private static void log(String str) {
		if (DEBUG) {
			Log.d(TAG, str);
		}
	}

	/**
	 * This engine returns null for sentence translation.
	 */
	@Override
	public String doSentenceTranslate(String key, Handler handler) {
		return null;
	}
}
