package com.zenvetia.dictionaryaar;

import com.zenvetia.worldpenscan.utility.Const;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Online translation and dictionary look-ups. Language codes are given in Google's form ("en",
 * "zh-TW", "ja"...); Baidu's are made from them by MappingLangForBaidu. Each call returns the
 * result text, "connect time out" when the service did not answer in time, or null when it could
 * not be reached.
 */
public class WebDict {

	/**
	 * Returned in place of null so callers can tell a timeout from no answer.
	 */
	private static final String TIME_OUT = "connect time out";
	/**
	 * Applies to connecting and to each read separately, so a slow reply can take longer than 10 s
	 * in all.
	 */
	private static final int TIMEOUT_MS = 10000;

	private static final String GOOGLE_TRANSLATE_URL = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t";
	private static final String GOOGLE_DIC_URL = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&dt=bd";
	private static final String BAIDU_TRANSLATE_URL = "https://fanyi.baidu.com/transapi?";
	private static final String BAIDU_DIC_URL = "https://fanyi.baidu.com/transapi?source=dict";
	private static final String YAHOO_CHT_URL = "https://tw.dictionary.search.yahoo.com/search?p=";
	private static final String YAHOO_JP_URL = "https://dic.search.yahoo.co.jp/search?p=";

	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(Const.serviceUrl(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// A non-200 status gives null, the same as a service that could not be reached.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end; with a non-empty buffer it never returns 0.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Runs on timeouts too; the exception then reaches the caller's catch.
			conn.disconnect();
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			return text;
		}
	}

	/**
	 * Google sentence translation: the answer's first array holds one [translation, source, ...]
	 * entry per segment, joined here.
	 */
	public static String searchGoogleTran(String src, String dst, String text, Utility.ShouldRequery shouldRequery) {
		try {
			// Only the text is URL-encoded; src and dst go in as given.
			String body = get(GOOGLE_TRANSLATE_URL + "&sl=" + src + "&tl=" + dst + "&q=" + encode(text));
			if (body == null)
				return null;
			// For example [[["Hola ","Hello ",null],["mundo","world",null]],...] gives "Hola
			// mundo". Segments are joined with no separator.
			JSONArray segments = new JSONArray(body).getJSONArray(0);
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < segments.length(); i++)
				result.append(segments.getJSONArray(i).getString(0));
			return result.toString();
		} catch (SocketTimeoutException e) {
			return TIME_OUT;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Baidu sentence translation: the answer's "data" holds one {dst, src} entry per line; a
	 * non-zero status gives "error".
	 */
	public static String searchBaiduTran(String src, String dst, String text) {
		try {
			// BAIDU_TRANSLATE_URL ends in "?", so the first parameter takes no "&".
			String body = get(BAIDU_TRANSLATE_URL + "from=" + MappingLangForBaidu(src) + "&to=" + MappingLangForBaidu(dst)
					+ "&query=" + encode(text));
			if (body == null)
				return null;
			JSONObject json = new JSONObject(body);
			// A missing status counts as -1 and so as "error".
			if (json.optInt("status", -1) != 0)
				return "error";
			JSONArray data = json.getJSONArray("data");
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < data.length(); i++) {
				// Lines are joined by "\n": data [{"dst":"a"},{"dst":"b"}] gives "a\nb".
				if (i > 0)
					result.append('\n');
				result.append(data.getJSONObject(i).getString("dst"));
			}
			return result.toString();
		} catch (SocketTimeoutException e) {
			return TIME_OUT;
		} catch (Exception e) {
			return null;
		}
	}

	/** Google dictionary entry for a word, as the service answers it. */
	public static String searchGoogleDic(String src, String dst, String text) {
		try {
			// The raw JSON body is returned unparsed, so only I/O errors need catching.
			return get(GOOGLE_DIC_URL + "&sl=" + src + "&tl=" + dst + "&q=" + encode(text));
		} catch (SocketTimeoutException e) {
			return TIME_OUT;
		} catch (IOException e) {
			return null;
		}
	}

	/** Baidu dictionary entry for a word, as the service answers it. */
	public static String searchBaiduDic(String src, String dst, String text) {
		try {
			// BAIDU_DIC_URL already carries a query, hence the leading "&".
			return get(BAIDU_DIC_URL + "&from=" + MappingLangForBaidu(src) + "&to=" + MappingLangForBaidu(dst)
					+ "&query=" + encode(text));
		} catch (SocketTimeoutException e) {
			return TIME_OUT;
		} catch (IOException e) {
			return null;
		}
	}

	/** Yahoo (Taiwan) English/Chinese dictionary page for a word. */
	public static String searchYahooCHT2(String text) {
		try {
			return get(YAHOO_CHT_URL + encode(text));
		} catch (SocketTimeoutException e) {
			return TIME_OUT;
		} catch (IOException e) {
			return null;
		}
	}

	/** Yahoo Japan dictionary page for a word. */
	public static String searchYahooJPDic(String text) {
		try {
			return get(YAHOO_JP_URL + encode(text));
		} catch (SocketTimeoutException e) {
			return TIME_OUT;
		} catch (IOException e) {
			return null;
		}
	}

	/** Baidu's own code for a Google-form language code; codes Baidu shares are kept. */
	public static String MappingLangForBaidu(String lang) {
		// A null code gives "", sent as an empty parameter. For example "zh-TW" gives "cht" and
		// "en" stays "en".
		if (lang == null)
			return "";
		switch (lang) {
			case "zh-CN":
				return "zh";
			case "zh-TW":
				return "cht";
			case "ja":
				return "jp";
			case "ko":
				return "kor";
			case "fr":
				return "fra";
			case "es":
				return "spa";
			case "ar":
				return "ara";
			case "ms":
				return "may";
			default:
				return lang;
		}
	}
}
