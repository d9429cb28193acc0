package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public abstract class BaseOnLineEngine extends BaseEngine {

	protected static final int NETWORK_CONNECT_TIMEOUT = 5000; // 5 seconds
	private static final String TAG="BaseOnLineEngine";
	private static final boolean DEBUG=false;

	private static void log(String msg) {
		if(DEBUG) {
			Log.v(TAG, msg);
		}
	}

    @Override
    public Bundle doDictionary(String word, Handler h) {
        // With no connection, dictionary lookups return null while translations return an empty
        // string.
        if (!checkInternetConnection()) {
            return null;
        }
        return super.doDictionary(word, h);
    }
	
	@Override
	public String doTranslate(String word, Handler h) {
        if (!checkInternetConnection()) {
            return "";
        }
		return doGoogleTranslate(word);
	}
	
	@Override
	public String doSentenceTranslate(String text, Handler h) {
        if (!checkInternetConnection()) {
            return "";
        }
		return doGoogleTranslate(text);
	}
	
	@Override
	public abstract String getDictHtml(String word);

	@Override
	public abstract boolean isSupportLang(String orcLang, String transLang);
	
	public boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Returns true only when an active network exists and is both available and connected.
		// This method calls getActiveNetworkInfo again for each check.
		if((cm.getActiveNetworkInfo() != null)&&(cm.getActiveNetworkInfo().isAvailable())) {
			if (cm.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		}
		return false;
	}

	protected StringBuilder getWebSearchResult(String website) {
		StringBuilder result = new StringBuilder();
		HttpURLConnection conn = null;
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)";
		
		try {
			// start connection
			 website = Const.serviceUrl(website);
			 URL url = new URL(website);
			 BufferedReader br;
			 // This checks the scheme of the URL for "https". When it matches, conn stays
			 // null and the finally block does not disconnect the HTTPS
			 // connection.
			 if("https".equalsIgnoreCase(url.getProtocol())){
				 HttpsURLConnection  conns = (HttpsURLConnection) url.openConnection();
				 conns.setRequestMethod("GET");
				 conns.setRequestProperty("User-Agent", userAgent);
				 conns.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
				 conns.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
				 conns.connect();
				 br = new BufferedReader(new InputStreamReader(conns.getInputStream()));
			 }else{
				 conn = (HttpURLConnection) url.openConnection();
			     conn.setRequestMethod("GET");
				 conn.setRequestProperty("User-Agent", userAgent);
				 conn.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
				 conn.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
				 conn.connect();
				 br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			 }
			 // read the whole response
			 String line;
			 // readLine drops the line terminators, so the lines of the page are joined with no
			 // separators between them.
			 while ((line = br.readLine()) != null) {
				 result.append(line);
			 }
			 br.close();
    	} catch (SocketTimeoutException e1) {
    		// Only a timeout produces the bracketed marker that callers test for. Other IO
    		// failures return whatever text was read, possibly empty.
    		result = new StringBuilder("(" + mContext.getString(R.string.internet_disable_title) + ")");
    		e1.printStackTrace();
         } catch (IOException e2) {
             e2.printStackTrace();
         } finally {
        	 if (conn != null) {
		         conn.disconnect();
        	 }
         }
		return result;
	}

	/**
	 * Do google translation.
	 * @param word The word to be translated.
	 * @return The translated result.
	 */
	public String doGoogleTranslate(String word) {
		String result="";
		ArrayList<String> strings;
		
		strings = spliteString(word);
		
		for(String item : strings) {
			// Each chunk is a separate web request, and the results are joined with no separator
			// between them.
			result += googleTranslation(mOcrLang, mTransLang, item);
		}
		return result;
	}

	/**
	 * Do google dictionary, get the dictionary search result by Google.
	 * @param word The word to search.
	 * @return The dictionary search result which is shown by the HTML.
	 */
	public String doGoogleDictionary(String word) {
		return googleDictionary(mOcrLang, mTransLang, word);
	}
	
	/**
	 * Splite a long text into sentence-sized sub-strings.
	 * @param input the input long sentence
	 * @return The sub-string result
	 */
	public ArrayList<String> spliteString(String input){
		ArrayList<String> resultList = new ArrayList<String>();
		int rangeCount=20;
		int i=0,j,searchRange=rangeCount;
		String tmpStr;
		String inputStr;
		
		// CJK text gets '。' in place of line breaks, so each OCR line becomes its own sentence
		// chunk. Other languages join the lines with spaces.
		if(mOcrLang.indexOf("zh-CN")!=-1 || mOcrLang.indexOf("zh-TW")!=-1
				|| mOcrLang.indexOf("ja")!=-1 || mOcrLang.indexOf("ko")!=-1)
			inputStr = input.replaceAll("\n", "。");//CJK: line breaks become ideographic full stops
		else
			inputStr = input.replaceAll("\n", " ");//other languages: line breaks become spaces
		
		j=searchRange; //end of the current search window
		
		// Chunks are cut at the first full stop found in a growing window of 20 characters. For
		// "Hi. Go home now, please." the window "Hi. Go home now, plea" yields "Hi.", and the next
		// window starts right after that dot.
		while(j<inputStr.length()){
		//note: a sentence ends at "。" or "."
			tmpStr = new String(inputStr.substring(i, j).toCharArray());
			// The ideographic full stop is looked for first. An ASCII '.' only counts when the
			// window has no '。', even if the '.' comes earlier.
			int dotIdx = tmpStr.indexOf('。');
			if (dotIdx == -1) {
				dotIdx = tmpStr.indexOf('.');
			}
			if (dotIdx != -1){ //if there is a sentence end
				dotIdx = i + dotIdx + 1;
				tmpStr = new String(inputStr.substring(i, dotIdx).toCharArray());
				i = dotIdx;
				j = i + searchRange;
				resultList.add(tmpStr);
			}else{
				// When the window holds no full stop it grows by another 20 characters from the
				// same start, so a long run without one ends up as a single chunk.
				j = j + searchRange;
			}
		}
		
		// This is always true once the loop exits, so the remaining tail is always added. On empty
		// input that tail is one empty string, and a text ending in a full stop also adds an empty
		// last chunk.
		if(j>=inputStr.length()){
			j=inputStr.length();
			tmpStr = new String(inputStr.substring(i, j).toCharArray());
			resultList.add(tmpStr);
		}
		
		return resultList;
	}

	/**
	 * The implementation of getting the dictionary search result.
	 * @param ocrLang The input language code.
	 * @param transLang The output language code.
	 * @param word The word to search.
	 * @return The dictionary search result which is shown by the HTML.
	 */
	protected String googleDictionary(String ocrLang, String transLang, String word) {
		String notFound = "";
		StringBuilder result;
		String htmlResult="";
		
		// strip the -Hor/-Ver suffix from the language code
		if(ocrLang.indexOf("Hor") !=-1 || ocrLang.indexOf("Ver") != -1){
			int idx = ocrLang.lastIndexOf("-");
			char[] tmp = ocrLang.substring(0, idx).toCharArray();
			String acceptLanguage = new String(tmp);
			ocrLang = acceptLanguage;
		}
		String address = "https://translate.google.com/m?" +
				"hl=" + transLang + "&sl=" + ocrLang + "&tl=" + transLang + 
				"&ie=UTF-8&q=" + URLEncoder.encode(word);
		result = getWebSearchResult(address);
		// A timeout in getWebSearchResult returns "(" + that title + ")". That marker text is
		// handed back as the result in place of any translation.
		if(result.toString().contains(mContext.getString(R.string.internet_disable_title))){
			return result.toString();
		}
		int dir = result.indexOf("<div dir=\"ltr\" class=\"t0\">");
		if(dir == -1)
			return notFound;
		int end = result.indexOf("<form action=", dir);
		if(end == -1)
			return notFound;
		// The text is taken from the end of the opening tag up to the following "<form action=",
		// so any inner markup stays in the returned HTML.
		String interpret = new String(result.substring(dir+"<div dir=\"ltr\" class=\"t0\">".length(), end).toCharArray());
		interpret = htmlStringReplace(interpret);		
		htmlResult += interpret;
		return htmlResult;
	}

	/**
	 * The implementation of translation by Google engine.
	 * @param ocrLang The input language.
	 * @param transLang The output language.
	 * @param word The word to be translated.
	 * @return translation result.
	 */
	protected String googleTranslation(String ocrLang, String transLang, String word) {
		StringBuilder result;
		String htmlResult="";
		
		// strip the -Hor/-Ver suffix from the language code
		if(ocrLang.indexOf("Hor") !=-1 || ocrLang.indexOf("Ver") != -1){
			int idx = ocrLang.lastIndexOf("-");
			char[] tmp = ocrLang.substring(0, idx).toCharArray();
			String acceptLanguage = new String(tmp);
			ocrLang = acceptLanguage;
		}
		//for China
		String address;
		if(Utility.convertIDToCode().equals("CN")){ //CN
			address = "http://translate.google.cn/?" +
					"hl=" + transLang + "&oe=UTF8&sl=" + ocrLang + "&tl=" + transLang + 
					"&q=" + URLEncoder.encode(word);
		}else{
			address = "https://translate.google.com/?" +
					"hl=" + transLang + "&oe=UTF8&sl=" + ocrLang + "&tl=" + transLang + 
					"&q=" + URLEncoder.encode(word);
		}
		
		result = getWebSearchResult(address);
		if(result.toString().contains(mContext.getString(R.string.internet_disable_title))){
			return result.toString();
		}

		int beg = -1;
		int nl = -1;
		
		// The step of 7 only matters when nothing was parsed. After a match, idx is set to the
		// closing "</span>" and then moved 7 characters past it, the length of "</span>".
		for (int idx = 0; idx < result.length(); idx += 7) {
			beg = result.indexOf("<span title=", idx);
			nl = -1;
			// Result spans are matched by their title attribute first. The result_box span is used
			// only when no such span is left at or after idx.
			if(beg == -1){
				nl = result.indexOf("<span id=result_box", idx);
				if(nl == -1) {
					break;
				}
			}
			
			int gt;
			if (nl != -1) {
				gt = result.indexOf(">", nl);
			} else {
				gt = result.indexOf(">", beg);
			}
			if (gt == -1) {
				break;
			}
			int nl_end = result.indexOf("</span>", gt);
			if (nl_end == -1) {
				break;
			} else {
				idx = nl_end;
			}
			String interpret = new String(result.substring(gt+1, nl_end).toCharArray());
			interpret = htmlStringReplace(interpret);
			htmlResult += interpret;
		}

		return htmlResult;
	}

	/**
	 * Replace the special character in the webpage. For example, replace <code>"&lt;"</code>
	 * to <code>"<"</code> as a normal character.
	 * @param html The HTML string.
	 * @return The converted HTML string.
	 */
	public static String htmlStringReplace(String html) {
		html = html.replace("&quot;", "\"");
		html = html.replace("&apos;", "'");
		html = html.replace("&#39;", "'");
		html = html.replace("&quot;", "\"");
		// "&amp;" is decoded after the other entities, so a literal "&amp;lt;" turns into "&lt;"
		// and not "<".
		html = html.replace("&amp;", "&");
		html = html.replace("&lt;", "<");
		html = html.replace("&gt;", ">");
		html = html.replace("&nbsp;", " ");

		return html;
	}

	/**
	 * Get the OCR supported language list.
	 * @param mode The supported group.
	 * @return The supported language codes.
	 */
	public static String[] getSupportOcrLangs(int mode) {
		String[] ocrLangs;
		if (mode == 0) {
			ocrLangs = new String[]{"en", "fr", "de", "it", "es", "pt", "nl",
									"zh-TW-Hor", "zh-TW-Ver", "zh-CN-Hor", "zh-CN-Ver", "ja-Hor", "ja-Ver", "ko",
									"sv", "no", "da", "fi", "cs", "hu", "pl", "ro", "sk",
									"id", "ru", "ar", "vi", "hr", "sl", "el", "tr", "th", "ms", "hi"};
		}else {
			ocrLangs = new String[]{"en", "fr", "de", "it", "es", "pt", "nl",
									"zh-TW-Hor", "zh-TW-Ver", "zh-CN-Hor", "zh-CN-Ver", "ja-Hor", "ja-Ver", "ko",
									"sv", "no", "da", "fi", "cs", "hu", "pl", "ro", "sk",
									"id", "ru", "ar", "vi", "hr", "sl", "el", "tr", "th", "ms", "hi"};
		}
		return ocrLangs;
	}

	/**
	 * Get the Translation supported language list.
	 * @param mode The supported group.
	 * @param ocrLangCode The current OCR language code.
	 * @return The supported language codes.
	 */
	public static String[] getSupportTransLangs(int mode, String ocrLangCode) {
		String[] transLangs;
		String[] checkLangsList;
		if (mode == 0) {
			transLangs = new String[] {
					"zh-TW", "zh-CN", "ja", "ko",  "en", "fr", "de", "it", "es", "pt", "no", "fi", "cs", "sv",
	                "af", "sq", "ar", "hy", "az", "eu", "be", "bn", "bg", "ca", "hr", "da", "nl", "et", "tl", 
	                "gl", "ka", "el", "gu", "ht", "iw", "hi", "hu", "is", "id", "ga", "kn", "la", "lv", "lt", "mk", 
	                "ms", "ml", "mt", "mr", "fa", "pl", "ro", "ru", "sr", "sk", "sl", "sw", "ta", "te", "th", "tr",
	                "uk", "ur", "vi", "cy", "yi", "eo", "jw", "km", "lo", "bs", "ceb", "hmn", "mi", "ne", "ig", "su",
	                "ny", "zu", "kk", "pa", "uz", "so", "mg", "tg", "st", "mn", "ha", "my", "si", "yo"
                };
		}else {
			transLangs = new String[] {
					"zh-TW", "zh-CN", "ja", "ko",  "en", "fr", "de", "it", "es", "pt", "no", "fi", "cs", "sv",
                    "af", "sq", "ar", "hy", "az", "eu", "be", "bn", "bg", "ca", "hr", "da", "nl", "et", "tl", 
                    "gl", "ka", "el", "gu", "ht", "iw", "hi", "hu", "is", "id", "ga", "kn", "la", "lv", "lt", "mk", 
                    "ms", "ml", "mt", "mr", "fa", "pl", "ro", "ru", "sr", "sk", "sl", "sw", "ta", "te", "th", "tr",
                    "uk", "ur", "vi", "cy", "yi", "eo", "jw", "km", "lo", "bs", "ceb", "hmn", "mi", "ne", "ig", "su",
                    "ny", "zu", "kk", "pa", "uz", "so", "mg", "tg", "st", "mn", "ha", "my", "si", "yo"
					};
		}
		checkLangsList = new String[transLangs.length];
		int idx = 0;
		for (String transLang : transLangs) {
			// In mode 0 the full list is kept. Otherwise, codes contained in the OCR code are
			// skipped, which leaves null entries at the end of the array.
			if (!ocrLangCode.contains(transLang) || mode == 0) {
				checkLangsList[idx++] = transLang;
			}
		}
		return checkLangsList;
	}

}
