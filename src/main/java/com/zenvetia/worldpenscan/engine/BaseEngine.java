/*
 * Base for translation engines. init stores the context and language pair and loads the HTML
 * templates from the app's assets. doDictionary runs a lookup through the subclass's doTranslate,
 * isSupportLang and getDictHtml. combineHtmls then wraps the result in the header, dictionary-body
 * and footer templates. The template text is cached in fields; close() drops it, and combineHtmls
 * reloads the missing pieces on its next call. init must run before doDictionary, because loading
 * the templates and building the no-result message both read mContext.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;

import com.zenvetia.worldpenscan.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public abstract class BaseEngine{

	private static final String TAG = "BaseEngine";
	private static final boolean DEBUG = false;  

	/**
	 * Engine ids. The values are not in declaration order, and they differ from the DICTIONARY_*
	 * ids below: for example, BAIDU is 6 but DICTIONARY_ONLINE_BAIDU is 5, so the two sets can't
	 * be swapped.
	 */
	public static final int GOOGLE = 0;
	public static final int BAIDU = 6;
	public static final int COLLINS_DB = 2;
	public static final int NORNENOR_DB = 3;
	public static final int ZENVETIA_DB = 1;
    public static final int DREYE_DB = 4;
    public static final int STARDICT_DB = 5;
    public static final int LINGOESDICT_DB = 7;

    public static final int DICTIONARY_ONLINE = 0;
    public static final int DICTIONARY_ONLINE_BAIDU = 5;
    public static final int DICTIONARY_OFFLINE_YIXING = 1;
    public static final int DICTIONARY_OFFLINE_ZENVETIA = 2;
    public static final int DICTIONARY_OFFLINE_COLLINS = 3;
    public static final int DICTIONARY_OFFLINE_DR_EYE = 4;
    public static final int DICTIONARY_OFFLINE_STARDICT = 6;
    public static final int DICTIONARY_OFFLINE_LINGOESDICT = 7;
	/**
	 * Returns the translation text for the query; doDictionary passes its handler straight
	 * through.
	 */
	public abstract String doTranslate(String query, Handler handler);
    public abstract String doSentenceTranslate(String query, Handler handler);
	/**
	 * Returns an HTML fragment for the query. doDictionary calls it only when isSupportLang
	 * accepts the language pair, and combineHtmls prefers a non-empty fragment over the plain
	 * translation.
	 */
	protected abstract String getDictHtml(String source);
	public abstract boolean isSupportLang(String sourceLang, String targetLang);

    /**
     * Joins the header, the formatted dictionary body and the footer into one HTML string. Header
     * and dictionary-body templates nulled by close() are reloaded from their assets here.
     */
    protected String combineHtmls(String source, String translation, String dict) {
		if (mBodyHtml == null) {
			mBodyHtml = initFile(mBodyPath);
		}
		if(mFooterString == null){
			mFooterString = initFile(mFootPath);
		}
		if(mDictBodyHtml == null){
			mDictBodyHtml = initFile(mDictBodyPath);
		}
		if(mHeaderHtml == null){
			mHeaderHtml  = initFile(mHeaderPath);
		}
		// After close(), mFootHtml is not reloaded from Footer.html; it is set to empty, so the
		// page ends with no footer.
		if(mFootHtml == null){
			mFootHtml = "";
		}

		log("******** mHeaderHtml = "+ mHeaderHtml);

		// The %s in the header becomes a stylesheet link only for a YahooEngine whose mCurrentLang
		// is 0 or 1. For every other engine it is removed. For a YahooEngine with any other
		// mCurrentLang value it is left untouched.
		if(this instanceof YahooEngine){
			if(((YahooEngine)this).mCurrentLang == 0){
				mHeaderHtml = mHeaderHtml.replaceAll("%s", "<link rel=\"stylesheet\" type=\"text/css\" href=\"yahoo_jp.css\" />");
			}
			else if(((YahooEngine)this).mCurrentLang == 1){
				mHeaderHtml = mHeaderHtml.replaceAll("%s", "<link rel=\"stylesheet\" type=\"text/css\" href=\"yahoo_tw.css\" />");
			}
		}else{
			mHeaderHtml = mHeaderHtml.replaceAll("%s", "");
		}
		
		log("******** replaced mHeaderHtml = "+ mHeaderHtml);
		String foot = mFootHtml;
		String dictBody;
		// A non-empty dict fragment wins, and the translation is used only when dict is null or
		// empty. Example: the template "<b>%@</b>%@" becomes "<b>%s</b>%s" at load, so a title of
		// "Title" and a dict of "run" give "<b>Title</b>run".
		if(dict != null && dict.length() != 0){
			dictBody = String.format(mDictBodyHtml, mDictTitle, dict);
		}
		else{
			// When there is neither a fragment nor a translation, the localized no-result string
			// is shown in parentheses. If that resource held "No result", the body would get "(No
			// result)".
			if(translation == null || translation.length() == 0){
				translation = "(" +mContext.getString(R.string.translation_no_result) + ")";
			}
			dictBody = String.format(mDictBodyHtml,  mDictTitle, translation);
		}
		String result = new String(mHeaderHtml  + dictBody + foot);
        return result;
	}
	
	/**
	 * Set by init and read by initFile and by the no-result message, so init has to come first.
	 */
	protected Context mContext;
	/**
	 * The language pair of the latest lookup; doDictionary overwrites both fields on every call.
	 */
	protected String mOcrLang;
	protected String mTransLang;
	/**
	 * Asset names of the dictionary-body and header templates. init always resets them before
	 * loading, so values set before init are overwritten.
	 */
	protected String mDictBodyPath;
	protected String mHeaderPath;
	private String mDictBodyHtml;
	private String mBodyPath = "Body.html";
	private String mFootPath = "Footer.html";
	
	protected String mFooterString;
	/**
	 * The first argument of the dictionary-body template. It stays null unless assigned, and
	 * String.format prints a null argument as "null".
	 */
	protected String mDictTitle;
	private String mTransTitle;	
	/**
	 * Cached template text with %@ already turned into %s; these fields are null before init and
	 * after close.
	 */
	private String mBodyHtml;
	private String mHeaderHtml;
	private String mFootHtml;
	
	/**
	 * Reloads all four templates from the current asset paths and replaces any cached copies.
	 */
	protected void initFile(){
		mHeaderHtml = initFile(mHeaderPath);
		mDictBodyHtml = initFile(mDictBodyPath);
		mBodyHtml = initFile(mBodyPath);
		mFootHtml = initFile(mFootPath);
	}
	
	/**
	 * Reads the whole asset in chunks of up to 65536 chars. If the file is missing, or any other
	 * exception occurs inside the try, it returns the text read so far, which may be empty. A read
	 * failure therefore gives neither an exception nor null.
	 */
	private String initFile(String assetFileName){
		String body="";
        AssetManager mAssetManager;

		mAssetManager = mContext.getAssets();
		try {
			InputStreamReader inputReader = new InputStreamReader(mAssetManager.open(assetFileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			char[] data = new char[65536];
			int len = 0;

			while((len = bufReader.read(data)) != -1){
				String strChunk = new String(data);
				// Only the first len chars are kept, because the buffer still holds characters
				// left over from earlier, longer reads.
				String strData = strChunk.substring(0, len);
				body += new String(strData.toCharArray());
			}
			bufReader.close();
		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}catch(Exception e) {
		}
		
		// asset templates use %@ placeholders; convert them for String.format
		return body.replaceAll("%@", "%s");
	}
	
	/**
	 * Must run before any lookup; it loads all four templates right away through initFile().
	 */
	public void init(Context context, String ocrLang, String transLang){
		mHeaderPath = "Header.html";
		mDictBodyPath = "Body_dictionary.html";
		
		mContext = context;
		mOcrLang = ocrLang;
		mTransLang = transLang;
				
		initFile();
	}	
	
	/**
	 * Drops the cached templates but keeps the context and languages, so the engine stays usable;
	 * combineHtmls reloads what it needs.
	 */
	public void close(){
		mHeaderHtml = null;
		mDictBodyHtml = null;
		mBodyHtml = null;
		mFootHtml = null;
	}
	
	/**
	 * Returns the current pair. This reflects the languages of the most recent doDictionary call,
	 * not only those given to init.
	 */
	public String[] getOcrTransKey(){
		return new String[]{ mOcrLang, mTransLang};
	}
	
	/**
	 * Uses the stored languages; the four-argument form then writes them back unchanged.
	 */
	public Bundle doDictionary(String query, Handler handler){
		return doDictionary(query, mOcrLang, mTransLang, handler);
	}
	
	/**
	 * query must be non-null. Only one trailing space is trimmed, so "cat  " becomes "cat ". The
	 * bundle's data entry keeps the untrimmed original, while trans and newHtml come from the
	 * trimmed query.
	 */
	public Bundle doDictionary(String query, String ocrLang, String transLang, Handler handler){
        this.mOcrLang = ocrLang;
		this.mTransLang = transLang;
        String data = query;
		// catch word with one space after 
		if(query.endsWith(" "))
			query = query.substring(0, query.length()-1);

		String translation = doTranslate(query, handler);

		String dictHtml = "";
		// For an unsupported pair the dictionary HTML stays empty, so combineHtmls falls back to
		// the translation.
		if(isSupportLang(ocrLang, transLang))
        {
            dictHtml = getDictHtml(query);
        }
		String newDict  = combineHtmls(query, translation, dictHtml);
		Bundle b = new Bundle();
        b.putString("data", data);
        b.putString("dataLang", mOcrLang);
        // Holds the raw doTranslate result. It may be null or empty even while newHtml shows the
        // no-result text, because combineHtmls changes only its own copy.
        b.putString("trans", translation);
        b.putString("transLang", mTransLang);
        b.putString("newHtml", newDict);
		return b;
	}

	/**
	 * Recognition language codes. Several share a base code with -Hor and -Ver suffixed variants,
	 * for example zh-CN, zh-CN-Hor and zh-CN-Ver.
	 */
	public static final String RECOG_LANG_ENGLISH = "en";
	public static final String RECOG_LANG_SIMP_CHINESE = "zh-CN";
	public static final String RECOG_LANG_SIMP_CHINESE_HOR = "zh-CN-Hor";
	public static final String RECOG_LANG_SIMP_CHINESE_VER = "zh-CN-Ver";
	public static final String RECOG_LANG_TRAD_CHINESE = "zh-TW";
	public static final String RECOG_LANG_TRAD_CHINESE_HOR = "zh-TW-Hor";
	public static final String RECOG_LANG_TRAD_CHINESE_VER = "zh-TW-Ver";
	public static final String RECOG_LANG_JAP = "ja";
	public static final String RECOG_LANG_JAP_HOR = "ja-Hor";
	public static final String RECOG_LANG_JAP_VER = "ja-Ver";
	public static final String RECOG_LANG_KOREAN = "ko";
	public static final String RECOG_LANG_GERMAN = "de";
	public static final String RECOG_LANG_SPANISH = "es";
	public static final String RECOG_LANG_FRENCH = "fr";
	public static final String RECOG_LANG_ITALIAN = "it";
	public static final String RECOG_LANG_SLOVAK = "sk";
	public static final String RECOG_LANG_ROMANIAN = "ro";
	public static final String RECOG_LANG_POLISH = "pl";
	public static final String RECOG_LANG_HUNGARIAN = "hu";
	public static final String RECOG_LANG_FINNISH = "fi";
	public static final String RECOG_LANG_SWEDISH = "sv";
	public static final String RECOG_LANG_NORWEGIAN = "no";
	public static final String RECOG_LANG_DANISH = "da";
	public static final String RECOG_LANG_PORTUGUESE = "pt";
	public static final String RECOG_LANG_DUTCH = "nl";
	public static final String RECOG_LANG_TURKISH = "tr";
	public static final String RECOG_LANG_ARABIC = "ar";
    public static final String RECOG_LANG_MALAY = "ms";
    public static final String RECOG_LANG_INDONESIAN = "id";
    public static final String RECOG_LANG_RUSSIAN = "ru";
    public static final String RECOG_LANG_THAI = "th";
    public static final String RECOG_LANG_VIETNAMESE = "vi";
	public static final String RECOG_LANG_CROATIAN = "hr";
	public static final String RECOG_LANG_GREEK = "el";
	public static final String RECOG_LANG_SLOVENIAN = "sl";
	public static final String RECOG_LANG_HINDI = "hi";
	public static final String RECOG_LANG_CZECH = "cs";

	/**
	 * Translation language codes. Most have two letters, but some have three, such as ceb and hmn,
	 * so code length can't be assumed.
	 */
	public static final String TRANS_LANG_ENGLISH = "en";
	public static final String TRANS_LANG_SIMP_CHINESE = "zh-CN";
	public static final String TRANS_LANG_TRAD_CHINESE = "zh-TW";
	public static final String TRANS_LANG_JAP = "ja";
	public static final String TRANS_LANG_KOREAN = "ko";
	public static final String TRANS_LANG_GERMAN = "de";
	public static final String TRANS_LANG_FRENCH = "fr";
	public static final String TRANS_LANG_SPANISH = "es";
	public static final String TRANS_LANG_ITALIAN = "it";
	public static final String TRANS_LANG_SLOVAK = "sk";
	public static final String TRANS_LANG_ROMANIAN = "ro";
	public static final String TRANS_LANG_POLISH = "pl";
	public static final String TRANS_LANG_HUNGARIAN = "hu";
	public static final String TRANS_LANG_FINNISH = "fi";
	public static final String TRANS_LANG_SWEDISH = "sv";
	public static final String TRANS_LANG_NORWEGIAN = "no";
	public static final String TRANS_LANG_DANISH = "da";
	public static final String TRANS_LANG_PORTUGUESE = "pt";
	public static final String TRANS_LANG_DUTCH = "nl";
	public static final String TRANS_LANG_TURKISH = "tr";
	public static final String TRANS_LANG_ARABIC = "ar";
    public static final String TRANS_LANG_MALAY = "ms";
    public static final String TRANS_LANG_INDONESIAN = "id";
    public static final String TRANS_LANG_RUSSIAN = "ru";
    public static final String TRANS_LANG_ESTONIAN = "et";
    public static final String TRANS_LANG_BULGARIAN = "bg";
    public static final String TRANS_LANG_LITHUANIAN = "lt";
    public static final String TRANS_LANG_LATVIAN = "lv";
    public static final String TRANS_LANG_THAI = "th";
    public static final String TRANS_LANG_VIETNAMESE = "vi";
	public static final String TRANS_LANG_CROATIAN = "hr";
	public static final String TRANS_LANG_GREEK = "el";
	public static final String TRANS_LANG_SLOVENIAN = "sl";
	public static final String TRANS_LANG_HINDI = "hi";
	public static final String TRANS_LANG_CZECH = "cs";
	
	public static final String TRANS_LANG_AFRIKAANS    = "af";
	public static final String TRANS_LANG_ALBANIAN     = "sq";
	public static final String TRANS_LANG_ARMENIAN     = "hy";
	public static final String TRANS_LANG_AZERBAIJANI  = "az";
	public static final String TRANS_LANG_BASQUE       = "eu";
	public static final String TRANS_LANG_BELARUSIAN   = "be";
	public static final String TRANS_LANG_BENGALI      = "bn";
	public static final String TRANS_LANG_BOSNIAN      = "bs";
	public static final String TRANS_LANG_CATALAN      = "ca";
	public static final String TRANS_LANG_CEBUANO      = "ceb";
	public static final String TRANS_LANG_CHICHEWA     = "ny";
	public static final String TRANS_LANG_FILIPINO     = "tl";
	public static final String TRANS_LANG_GALICIAN     = "gl";
	public static final String TRANS_LANG_GEORGIAN     = "ka";
	public static final String TRANS_LANG_GUJARATI     = "gu";
	public static final String TRANS_LANG_HAITIANCREOLE= "ht";
	public static final String TRANS_LANG_HAUSA        = "ha";
	public static final String TRANS_LANG_HEBREW       = "iw";
	public static final String TRANS_LANG_HMONG        = "hmn";
	public static final String TRANS_LANG_ICELANDIC    = "is";
	public static final String TRANS_LANG_IGBO         = "ig";
	public static final String TRANS_LANG_IRISH        = "ga";
	public static final String TRANS_LANG_JAVANESE     = "jw";
	public static final String TRANS_LANG_KANNADA      = "kn";
	public static final String TRANS_LANG_KAZAKH       = "kk";
	public static final String TRANS_LANG_KHMER        = "km";
	public static final String TRANS_LANG_LAO          = "lo";
	public static final String TRANS_LANG_LATIN        = "la";
	public static final String TRANS_LANG_MACEDONIAN   = "mk";
	public static final String TRANS_LANG_MALAGASY     = "mg";
	public static final String TRANS_LANG_MALAYALAM    = "ml";
	public static final String TRANS_LANG_MALTESE      = "mt";
	public static final String TRANS_LANG_MAORI        = "mi";
	public static final String TRANS_LANG_MARATHI      = "mr";
	public static final String TRANS_LANG_MOGOLIAN     = "mn";
	public static final String TRANS_LANG_MYANMAR      = "my";
	public static final String TRANS_LANG_NEPALESE     = "ne";
	public static final String TRANS_LANG_PANJABI      = "pa";
	public static final String TRANS_LANG_PERSIAN      = "fa";
	public static final String TRANS_LANG_SERBIAN      = "sr";
	public static final String TRANS_LANG_SESOTHO      = "st";
	public static final String TRANS_LANG_SINHALA      = "si";
	public static final String TRANS_LANG_SOMALI       = "so";
	public static final String TRANS_LANG_SWAHILI      = "sw";
	public static final String TRANS_LANG_TAJIK        = "tg";
	public static final String TRANS_LANG_TAMIL        = "ta";
	public static final String TRANS_LANG_TELUGU       = "te";
	public static final String TRANS_LANG_UKRAINIAN    = "uk";
	public static final String TRANS_LANG_URDU         = "ur";
	public static final String TRANS_LANG_UZBEK        = "uz";
	public static final String TRANS_LANG_WELSH        = "cy";
	public static final String TRANS_LANG_YIDDISH      = "yi";
	public static final String TRANS_LANG_YORUBA       = "yo";
	public static final String TRANS_LANG_ISIZULU      = "zu";
	public static final String TRANS_LANG_BASA_SUNDA   = "su";
	
	public static final String TRANS_LANG_INTERLINGUA = "eo";
	
	/**
	 * Empty, so the log calls in combineHtmls print nothing, although their argument strings are
	 * still built.
	 */
	private void log(String log) {
	}
}
