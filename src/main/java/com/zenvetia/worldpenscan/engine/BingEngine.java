/*
 * Provides an online engine that pairs English with a fixed set of other languages. isSupportLang
 * decides which OCR and translation pairs are offered. Dictionary lookups go through the inherited
 * Google dictionary path, and translation uses the inherited Google translation. init reads the
 * dictionary title and footer from resources before passing the context and languages to the base
 * class. searchBingDic fetches a Microsoft Translator dictionary page through getWebSearchResult
 * and decodes the percent-encoded definition embedded in it.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenvetia.worldpenscan.R;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class BingEngine extends BaseOnLineEngine {

    private static final boolean DEBUG=false;
    private final String TAG="BingEngine";

    private void log(String msg) {
        if(DEBUG) {
            Log.v(TAG, msg);
        }
    }

    @Override
    public void init(Context c, String ol, String tl) {
    	String[] dicStr = c.getResources().getStringArray(R.array.lang_dictionary_list);
    	mDictTitle = dicStr[0];
    	mFooterString = c.getResources().getString(R.string.dictionary_support_by_bing);
    	super.init(c, ol, tl);
    }

    @Override
    public boolean isSupportLang(String orcLang, String transLang) {
        // Exactly one side must be English. For example, ("zh-CN-Ver", "en") misses the first
        // branch because "en" is not in the target list, then matches the second branch through
        // contains. ("ja-Hor", "en") fails because Japanese is compared with equals. Arabic counts
        // only on SDK 11 or newer.
        if (orcLang != null && orcLang.length() > 0 && transLang != null && transLang.length() > 0) {
            if (transLang.equals("zh-TW") || transLang.equals("zh-CN") || transLang.equals("ja") || transLang.equals("ko")
                    || transLang.equals("fr") || transLang.equals("de") || transLang.equals("it") || transLang.equals("es") || transLang.equals("vi")
                    || (Build.VERSION.SDK_INT >= 11 && transLang.equals("ar")) ) {
            	//EN-OUT will not, the OCR language must be EN as input.
                if (orcLang.equals("en")) {
                    return true;
                }
            }else if ((orcLang.contains("zh-TW") 
            		|| orcLang.contains("zh-CN") 
            		|| orcLang.equals("ja") || orcLang.equals("ko")
                    || orcLang.equals("fr") 
                    || orcLang.equals("de") 
                    || orcLang.equals("it") 
                    || orcLang.equals("es") 
                    || orcLang.equals("vi")
                    || (Build.VERSION.SDK_INT >= 11 && orcLang.equals("ar")) )
            		&& transLang.equals("en")) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public String getDictHtml(String word) {
    	return doGoogleDictionary(word);
    }

    /** Looks up a word in the Microsoft Translator online dictionary. **/
    private String searchBingDic(String word) {
        // Chinese codes with suffixes such as "zh-TW-Hor" are matched by indexOf and replaced
        // whole; all other codes pass through unchanged.
        String from = mOcrLang, to = mTransLang;
        // Bing dictionary uses zh-CHT/zh-CHS for Chinese
		if(mTransLang.indexOf("zh-TW")!=-1) {
			to = "zh-CHT";
		}else if(mTransLang.indexOf("zh-CN")!=-1) {
			to = "zh-CHS";
		}
		if(mOcrLang.indexOf("zh-TW")!=-1) {
			from = "zh-CHT";
		}else if(mOcrLang.indexOf("zh-CN")!=-1) {
			from = "zh-CHS";
		}
		
        StringBuilder html = null;

        // The from is the language from Onscreen Scan, the to is the language of the tag from interface
        final String searchUrl = "http://www.microsofttranslator.com/dictionary.ashx?text=" 
        		+ URLEncoder.encode(word) + "&from=" + from + "&to=" + to;
        html = getWebSearchResult(searchUrl);
        // A timeout leaves the bracketed offline notice in the builder, and that notice is
        // returned as the result without being parsed.
        if(html.toString().contains(mContext.getString(R.string.internet_disable_title))){
        	return html.toString();
        }
        
        // Try to get word definitions for maximal 3 times
        for (int i = 0; i < 3; i++) {
            // An IOException leaves the builder empty, so an empty page triggers up to three more
            // fetches, four requests in all.
            if (html.length() == 0) {
                html = getWebSearchResult(searchUrl);
            } else {
                break;
            }
        }

        //start to parse the content to get the correct result
        final String notFound = "";
        int idx,end;

        // Extract the decodeURIComponent(...) argument
        idx = html.indexOf("(decodeURIComponent(\"");
        if (idx == -1) {
            return notFound;
        }
        end = html.indexOf("\"));");
        if (end == -1) {
            return notFound;
        }
        // Takes the text from just after the opening quote of the decodeURIComponent argument up
        // to the first "\"));" in the page, then percent-decodes it with the platform default
        // charset.
        String interpret = new String(html.substring(idx+"(decodeURIComponent(\"".length(), end).toCharArray());
        interpret = URLDecoder.decode(interpret);
        return interpret;
    }
}
