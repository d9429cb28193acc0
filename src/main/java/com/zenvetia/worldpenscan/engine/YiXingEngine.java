/*
 * Offline dictionary engine that maps an OCR language and a translation language to one of four
 * dictionary kinds and serves lookups through native search libraries. English–Chinese lookups go
 * through ECDictSearch as GB2312 bytes, and Japanese–Chinese lookups go through JCDictSearch as
 * NUL-terminated UTF-16LE strings. init loads the data for the pair, doTranslate and getDictHtml
 * work out the kind again from mOcrLang and mTransLang on each call, and close ends the matching
 * native dictionary, so init has to come first. Static helpers report the supported languages and
 * download, delete or check the dictionary files in the NornenorDBHelper directory.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Utility;
import com.nornenor.ECDictSearch;
import com.nornenor.JCDictSearch;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

public class YiXingEngine extends BaseOffLineEngine{
	private static final boolean DEBUG = false;
	private static final String TAG = "YiXingEngine";
    
    /**Translation Types*/
    private static final int TRANSLATE_JC = 0x0;
    private static final int TRANSLATE_CJ = 0x8000;
    
    /**
     * BASIC serves short translations, ADVANCED serves Japanese HTML entries and PROFESSIONAL
     * serves English–Chinese HTML entries.
     */
    private static final int TRANSLATION_MODE_BASIC = 0x41;
    private static final int TRANSLATION_MODE_ADVANCED = 0x70;
    private static final int TRANSLATION_MODE_PROFESSIONAL = 0x7474;
    
    /** Dictionary Type*/
    private static final int DICTIONARY_CE = 0; //Chinese->English
    private static final int DICTIONARY_EC = 1; //English->Chinese
    private static final int DICTIONARY_JC = 2; //Japanese->Chinese
    private static final int DICTIONARY_CJ = 3; //Chinese->Japanese

    /**
     * replaceTagAndNewline shows any explanation line that contains one of these markers in red.
     * The trailing space keeps a word that merely ends in these letters from matching.
     */
    String[] POS = new String[]{"n. ",
            "int. ",
            "adv. ",
            "adj. ",
            "v. ",
            "vi. ",
            "vt. ",
            "conj. ",
            "prep. ",
            "num. ",
            "pron. ",
            "aux. ",
            "abbr. ",
            "phr. ",
            "art. ",
            "asp. ",
            "affix. ",
    };
    
    /**
     * An unsupported pair gives -1, which matches no case, so nothing is loaded.
     */
    private void initDataFile(String srcLang, String dstLang) {
        int index = getSuppoertDictionary(srcLang, dstLang);
        switch (index) {
        case DICTIONARY_CE:
        	initCEDataFile();
        break;
        case DICTIONARY_EC:
        	initECDataFile();
        break;
        case DICTIONARY_JC:
        case DICTIONARY_CJ:
        	initCJEdataFile();
        break;
        }
    }

    /**
     * Codes must match exactly here, unlike the substring checks elsewhere. For example
     * ("ja-Hor","zh-CN") gives DICTIONARY_JC and ("en","ja") gives -1.
     */
    private int getSuppoertDictionary (String ocrLang, String transLang) {   
        if (((ocrLang.equals("zh-CN") ||
        		ocrLang.equals("zh-CN-Hor") ||
        		ocrLang.equals("zh-CN-Ver")) &&
        		transLang.equals("en"))) {

            return DICTIONARY_CE;
        }

        if (((ocrLang.equals("en")) &&
        		transLang.equals("zh-CN"))) {

            return DICTIONARY_EC;
        }

        if (((ocrLang.equals("ja")  ||
                    ocrLang.equals("ja-Hor")  ||
                    ocrLang.equals("ja-Ver")) &&
		        transLang.equals("zh-CN"))) {

            return DICTIONARY_JC;
        }

        if (((ocrLang.equals("zh-CN")  ||
                    ocrLang.equals("zh-CN-Hor")  ||
                    ocrLang.equals("zh-CN-Ver")) &&
		        transLang.equals("ja"))) {

            return DICTIONARY_CJ;
        }

        return -1;
    }   
    
    /**
     * The raw resource is copied out only when the key file is missing, so later runs reuse the
     * copy. The native library is then started with the directory path rather than the file.
     */
    private void initCEDataFile() {
        String path_en_cn = NornenorDBHelper.NORNENOR_DB_PATH + "cedict.key";
		if(!new File(path_en_cn).exists()){
			int[] id_en = new int[1];
			id_en[0] = R.raw.cedict;
			Utility.CopyToExtern(mContext, id_en, path_en_cn, true);
		}
		ECDictSearch.IniDict(NornenorDBHelper.NORNENOR_DB_PATH.getBytes());
    }
    
    /**
     * EC starts the same ECDictSearch library from the same directory as CE and differs only in
     * which key file it copies.
     */
    private void initECDataFile() {
		String path_cn_en = NornenorDBHelper.NORNENOR_DB_PATH + "ecdict.key";
		if(!new File(path_cn_en).exists()){
			int[] id_cn = new int[1];
			id_cn[0] = R.raw.ecdict;
			Utility.CopyToExtern(mContext, id_cn, path_cn_en, true);
		}
		ECDictSearch.IniDict(NornenorDBHelper.NORNENOR_DB_PATH.getBytes());
    }
    
    /**
     * Only the directory path is given to the native Japanese dictionary.
     */
    private void initCJEdataFile() {
        final String path_jp_cn_dat = NornenorDBHelper.NORNENOR_DB_PATH;
        final String path_jp_cn_idx = path_jp_cn_dat + "jdict.idx";
        JCDictSearch.IniDictJC(path_jp_cn_dat.getBytes());
    }
	
    /**
     * English is offered only when both .dat files exist, and Chinese is offered when either
     * dictionary set exists. With every file present the sorted result is en, ja-Hor, ja-Ver,
     * zh-CN-Hor, zh-CN-Ver, and with none present it is empty.
     */
    public static String[] getSupportOcrLangs() {
    	
    	ArrayList<String> result=new ArrayList<String>();
    	
    	boolean isEnDicExist = true;
    	final String path_en_cn = NornenorDBHelper.NORNENOR_DB_PATH + "cedict.dat";
    	isEnDicExist = new File(path_en_cn).exists();
    	
    	if(isEnDicExist)
    	{    		
	        final String path_cn_en = NornenorDBHelper.NORNENOR_DB_PATH + "ecdict.dat";
	        isEnDicExist = new File(path_cn_en).exists();
    	}
        
        if(isEnDicExist)
		{
        	result.add("en");
		}
        
        boolean isJpDicExist = true;
		{
        	final String path_jpch_dat = NornenorDBHelper.NORNENOR_DB_PATH + "jpdict.idx";
        	isJpDicExist = new File(path_jpch_dat).exists();
		}
        if(isJpDicExist)
		{
        	result.add("ja-Hor");
        	result.add("ja-Ver");
		}
       
        if(isEnDicExist || isJpDicExist){
        	result.add("zh-CN-Hor");
        	result.add("zh-CN-Ver");
        }
        
        Collections.sort(result);
    	
    	return result.toArray(new String[result.size()]);
    }

    /**
     * Matching is by substring, so "zh-CN-Ver" gives {"ja","en"}. Every other source, English
     * included, gives {"zh-CN"}.
     */
    public static String[] getSupportTransLangs(final String sourceLang) {
		
		if (sourceLang.indexOf("zh-CN") != -1)
			return new String[] { "ja", "en" };
		else
			if (sourceLang.indexOf("ja") != -1)
				return new String[] { "zh-CN" };
		    else
		    	return new String[] { "zh-CN" };
    }

	@Override
	public void init(Context context, String srcLang, String dstLang) {
		// The title is element 1 of the dictionary-name array resource.
		mDictTitle = context.getResources().getStringArray(R.array.lang_dictionary_list)[1];
		mFooterString = "";
		// mContext must be set before initDataFile, because the CE and EC paths copy resources
		// through it.
		mContext = context;
		
		initDataFile(srcLang, dstLang);
		
		// The native dictionary is already loaded when the base initialisation runs.
		super.init(context, srcLang, dstLang);
	}

	@Override
	public void close() {
		// The base class closes first, and the native dictionary is then ended using the language
		// pair the engine still holds.
		super.close();
		
		int index = getSuppoertDictionary(mOcrLang, mTransLang);
		
		String path = NornenorDBHelper.NORNENOR_DB_PATH;
		
		switch(index) {
		
		case DICTIONARY_CE:
			ECDictSearch.EndDict();
			break;
		case DICTIONARY_EC:
			ECDictSearch.EndDict();
			break;
		case DICTIONARY_JC:
		case DICTIONARY_CJ:
			JCDictSearch.EndDictJC();
			break;
		default:
			break;
		}
	}	
	
	@Override
	public String doTranslate(String text, Handler handler) {
		String translation = null;
        // Both CE and EC use doCETranslate, and an unsupported pair returns null.
        int index = getSuppoertDictionary(mOcrLang, mTransLang);
        switch (index) {
        case DICTIONARY_CE:
        	translation = doCETranslate(text);
        	break;
        case DICTIONARY_EC:
        	translation = doCETranslate(text);
        	break;
        case DICTIONARY_JC:
        	translation = doCJTranslate(TRANSLATE_JC, text);
        	break;
        case DICTIONARY_CJ:
        	translation = doCJTranslate(TRANSLATE_CJ, text);
        break;
        }
        return translation;
	}
	
	@Override
	public String doSentenceTranslate(String text, Handler handler) {
		return null;
	}

	private String doCJTranslate(int requestType, String srcString) {
		String des = null;
        byte[] des_temp = null;

		// For example JC gives mode 0x41 and CJ gives 0x8041.
		int translateMode = TRANSLATION_MODE_BASIC | requestType;
		try{
            srcString.getBytes("utf-16LE");
        } catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
        // the native dictionary expects a NUL-terminated string
        srcString += '\0';
		// The native result is raw bytes, and a null from the library leaves des null.
		des_temp = JCDictSearch.TranslateWordJC(translateMode, srcString);
		try {
			// Bytes are decoded as UTF-16LE, the same encoding the request uses.
			if(des_temp != null)
				des = new String( des_temp, "utf-16LE");   
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		return des;
	}
	
	private String doCETranslate(String srcString) {
	     String des = null;
	     byte[] des_temp = null;
	     byte[] src_temp = null;

	     try {
	    	 // If GB2312 encoding fails, src_temp stays null and is passed on as null.
	    	 src_temp = srcString.getBytes("gb2312");
	     } catch(UnsupportedEncodingException e) {
	       e.printStackTrace();
	     }
	     // The same BASIC mode serves both English–Chinese directions, because ECDictSearch was
	     // loaded for the pair in init.
	     des_temp = ECDictSearch.TranslateWord(TRANSLATION_MODE_BASIC, src_temp);
	     try{
	    	 if(des_temp != null)
	    		 des = new String(des_temp, "gb2312");
	    } catch(UnsupportedEncodingException e1) {
	       e1.printStackTrace();
	     }
	     // The UI shows only the text after the first ':', so an entry like "word:meaning" yields
	     // "meaning"; a result with no ':' or a null result gives "".
	     return des!=null && des.indexOf(':')!=-1 ? des.split(":", -1)[1] : "";
	   }
    
	@Override
	public boolean isSupportLang(String srcLang, String dstLang) {
		// A target counts as supported when any listed code contains it. For example
		// ("zh-CN-Hor","en") and ("en","zh") both give true.
		String[] langs = getSupportTransLangs(srcLang);
		for(String str : langs){
			if(str.contains(dstLang))
				return true;
		}
		return false;
	}
	
	@Override
	public String getDictHtml(String text) {
		String html = null;
        // An unsupported pair returns null, while a supported pair with no entry returns ""
        // through replaceTagAndNewline.
        int index = getSuppoertDictionary(mOcrLang, mTransLang);
        switch (index) {
        case DICTIONARY_CE:
        	html= getCEDictHtml(text);
        	break;
        
        case DICTIONARY_EC:
        	html= getCEDictHtml(text);
        	break;
        	
        case DICTIONARY_JC:
        	html=getCJDictHtml(TRANSLATE_JC, text);
        	break;
        	
        case DICTIONARY_CJ:
        	html= getCJDictHtml(TRANSLATE_CJ, text);
        	break;
        }	
		return html;
	}

	private String getCJDictHtml(int requestType, String text){
		String Html=null;
		String des = null;
        byte[] des_temp = null;
		// For example CJ gives mode 0x8070.
		int translateMode = TRANSLATION_MODE_ADVANCED | requestType;
		try {
            text.getBytes("utf-16LE");
        } catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
        // The NUL-terminated text is also what replaceTagAndNewline prints as the heading.
        text += '\0';
		des_temp = JCDictSearch.TranslateWordJC(translateMode, text);
		try {
			if(des_temp != null)
				des = new String( des_temp, "utf-16LE");	
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		Html= replaceTagAndNewline(text,des);
		return Html;
	}

	private String getCEDictHtml(String text){
	     String des = null;
	     byte[] des_temp = null;
	     byte[] src_temp = null;
	     
	     try {
	    	 src_temp = text.getBytes("gb2312");
	     } catch(UnsupportedEncodingException e) {
	       e.printStackTrace();
	     }
	     // The PROFESSIONAL mode returns an entry with "@P:" and "@E:" markers, which change and
	     // replaceTagAndNewline then process.
	     des_temp = ECDictSearch.TranslateWord(TRANSLATION_MODE_PROFESSIONAL, src_temp);
	     try{
	    	 if(des_temp != null)
	    	 des = new String(des_temp, "gb2312");
	     } catch(UnsupportedEncodingException e1) {
	    	 e1.printStackTrace();
	     }
	     // change runs first so the phonetic placeholders are already IPA when the HTML heading is
	     // built. A null entry becomes "" here, and replaceTagAndNewline then returns "".
	     des=change(des);
	     des=replaceTagAndNewline(text,des);
	   
	     return des;
	   }
	
	/** Builds HTML from a raw entry: "@P:" carries the phonetics, "@E:" the explanations. */
	private String replaceTagAndNewline(String text,String des){
		if (des == null || des.length()==0) return "";

		// For example "x@P:AB@E:n. cat" splits into "x@P:AB" and "n. cat". The heading becomes
		// "<b>text [AB]</b><br>", and the red line "n. cat" follows.
		String[] strTmp=des.split("@E:");
		// Text after the "@P:" marker in the part before "@E:" becomes the bracketed phonetics;
		// without a marker the brackets stay empty.
		int pIdx = strTmp[0].indexOf("@P:");
		// pIdx + 3 skips the three characters of "@P:".
		int pStart = pIdx != -1 ? pIdx + 3 : strTmp[0].length();
		String contend="<b>"+text+" [" + strTmp[0].subSequence(pStart, strTmp[0].length())+ "]</b><br>";
		if (strTmp.length > 1) {
			// Explanation lines are split on the platform line separator.
			for (String string : strTmp[1].split(System.getProperty("line.separator"))) {
				for (String posStr : POS) {
					if (string.contains(posStr)) {
						// The leading <br> starts each part-of-speech line on a new block, set off
						// from the lines before it.
						string = "<br><font color=\"red\">" + string + "</font>";
						break;
					}
				}
				contend+= string + "<br>";
			}
		}
		return contend;
	}

	/** Replaces the ASCII placeholders in the phonetic part with IPA characters. */
	private String change(String s){
		// A null or empty entry gives "", so callers never get null back from this method.
		if (s== null || s.length()==0) return "";
		String temp="";
		String temp2="";
		 // The two arrays are parallel: each uppercase placeholder maps to the IPA character at
		 // the same index, for example 'A' to U+0251 and 'B' to U+00F0.
		 char[] EurDollar = new char[]{'A','B','E','F','G','J','O','Q','V','X','Z'};
		 char[] UniDollar = new char[]{'\u0251','\u00f0','\u025b','\u0283','\u014b','\u0292','\u0254','\u03b8','\u028c','\u00e6','\u0259'};
		 int i=0;
		 
		i=s.indexOf("@P:");
		if(i != -1)
		{
			// The phonetics end at the next '@' (the "@E:" marker), or at the end of the entry if
			// none follows.
			int end=s.indexOf("@", i+1);
			if (end == -1) end = s.length();
			temp=s.substring(i+3,end);
			temp=new String(temp.toCharArray());
			temp2=temp;
			// The loop runs 11 times, which is the length of both arrays.
			for(i =0;i<11;i++){
			 temp2=temp2.replace(EurDollar[i],UniDollar[i]);
		    }
		}
		// Every occurrence of the phonetic substring in the entry is replaced. Without "@P:", temp
		// and temp2 stay equal and the entry is returned unchanged.
		return s.replace(temp, temp2);
	}
	private static void log(String msg){
		// Because DEBUG is false, nothing is logged.
		if(DEBUG)
			Log.d(TAG, msg);
	}
	
	/** Download the Nornenor dictionary data for the language pair*/
	public static boolean download(Context context, String sourceLang, String targetLang, Handler handler) {
		
		final NornenorDBHelper helper=new NornenorDBHelper(context);
	    int subType=-1;

		// English is checked before Japanese. A pair containing neither leaves subType at -1, and
		// that value is still passed to the helper.
		if(sourceLang.contains("en")||targetLang.contains("en")) {
		    subType=500;
		}
		else if(sourceLang.contains("ja")||targetLang.contains("ja")) {
		    subType=501;
		}
		boolean result=helper.download(subType,handler);
		
		return result;
		
	}
	
	/** Delete the downloaded dictionary data*/
	public static boolean delete(Context context, String sourceLang, String targetLang, Handler handler) {
		
		final NornenorDBHelper dbHelper = new NornenorDBHelper(context);
	    int subType = -1;
		// The selection follows download, but uses the helper's named constants.
		if(sourceLang.contains("en")||targetLang.contains("en")) {
		    subType = NornenorDBHelper.LANG_CHS_ENG;
		}
		else if(sourceLang.contains("ja")||targetLang.contains("ja")) {
		    subType = NornenorDBHelper.LANG_CHS_JAP;
		}
		boolean result=dbHelper.delete(subType,handler);
		
		return result;
	}

	public static boolean isDbExist(Context context, String sourceLang, String targetLang) {
		boolean isExist=false;

		// A null source checks both dictionary sets. The English set needs both .dat files
		// present.
		if(sourceLang==null||sourceLang.contains("en")||targetLang.contains("en")) {
			final String path_en_cn = NornenorDBHelper.NORNENOR_DB_PATH + "cedict.dat";
			Log.d("DictDebug","a getDictPath: " + path_en_cn);

			isExist = new File(path_en_cn).exists();
			Log.d("DictDebug","a isExist: "+isExist);
			if (isExist) {
				final String path_cn_en = NornenorDBHelper.NORNENOR_DB_PATH + "ecdict.dat";
				isExist = new File(path_cn_en).exists();
			}
		}

		// Japanese is checked only when the English set was not found, so the result is true if
		// either set applying to the pair exists.
		if(!isExist&&(sourceLang==null||sourceLang.contains("ja")||targetLang.contains("ja"))) {
			final String path_jpch_dat = NornenorDBHelper.NORNENOR_DB_PATH + "jpdict.idx";
			Log.d("DictDebug","b getDictPath: " + path_jpch_dat);

			isExist = new File(path_jpch_dat).exists();
		}
		
		return isExist;
	}
	
	
}
