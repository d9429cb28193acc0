/*
 * Looks up a word in online dictionary search pages and returns a trimmed HTML fragment for
 * display. init picks a language mode from the source and target codes, and getDictHtml uses that
 * mode to send the word to the Japanese or the Traditional Chinese search. Each search fetches the
 * page as one string, returns early on an offline or no-match marker, and otherwise cuts out the
 * result region between known markers and strips unwanted blocks with removeTag. isSupportLang
 * states which language pairs the engine accepts.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.util.Log;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import java.net.HttpURLConnection;
import javax.net.ssl.HttpsURLConnection;

public class YahooEngine extends BaseOnLineEngine {

    private final String TAG = "YahooEngine";
    private final boolean DEBUG = false;

    public static final int LANG_JP = 0;
    public static final int LANG_TW = 1;

    /**
     * Stays -1 when no mode matches in setCurrentLang, and getDictByLang then returns an empty
     * string.
     */
    public int mCurrentLang = -1;

    public YahooEngine() {
    }

    @Override
    public void init(Context context, String fromLang, String toLang) {
        setCurrentLang(fromLang, toLang);
        mDictTitle = context.getResources().getStringArray(R.array.lang_dictionary_list)[0];
        mFooterString = context.getResources().getString(R.string.dictionary_support_by_yahoo).toString();
        super.init(context, fromLang, toLang);
    }

    @Override
    public boolean isSupportLang(String fromLang, String toLang) {
        if (fromLang.equals("ja") || fromLang.equals("ja-Hor") || fromLang.equals("ja-Ver")) {
            if (toLang.equals("ja")) {
                return true;
            }

        } else if (toLang.equals("ja")) {
            if (fromLang.equals("zh-TW") ||
                    fromLang.equals("zh-TW-Hor") ||
                    fromLang.equals("zh-TW-Ver") ||
                    fromLang.equals("en")) {
                return true;
            }

        } else if (fromLang.equals("zh-TW") ||
                fromLang.equals("zh-TW-Hor") ||
                fromLang.equals("zh-TW-Ver")) {
            if (toLang.equals("en")) {
                return true;
            }

        } else if (fromLang.equals("en") && toLang.equals("zh-TW")) {
            return true;

        }
        return false;
    }

    @Override
    public String getDictHtml(String w) {
        String result = getDictByLang(w);
        return result;
    }

    private String selectHeaderByLang(String from, String to) {
        String header = "";
        if (from.equals("ja") || from.equals("ja-Hor") || from.equals("ja-Ver") ||
                to.equals("ja")) {
            header = "Header_YahooJP.html";
        } else if (from.equals("zh-TW") ||
                from.equals("zh-TW-Hor") ||
                from.equals("zh-TW-Ver") ||
                to.equals("zh-TW")) {
            header = "Header_YahooTW.html";
        }
        return header;
    }

    private void setCurrentLang(String fromLang, String toLang) {
        // Japanese wins when either side matches it, so zh-TW to ja selects LANG_JP, not LANG_TW;
        // an unmatched pair leaves the mode unchanged.
        if (fromLang.equals("ja") || fromLang.equals("ja-Hor") || fromLang.equals("ja-Ver") ||
                (toLang.equals("ja"))) {
            mCurrentLang = LANG_JP;
        } else if (fromLang.equals("zh-TW") ||
                fromLang.equals("zh-TW-Hor") ||
                fromLang.equals("zh-TW-Ver") ||
                toLang.equals("zh-TW")) {
            mCurrentLang = LANG_TW;
        }
    }

    private String getDictByLang(String w) {
        String raw_data = "";
        if (mCurrentLang == LANG_JP) {
            raw_data = searchYahooJPDic(w);
        } else if (mCurrentLang == LANG_TW) {
            raw_data = searchYahooCHT2(w);
        }
        return raw_data;
    }

    private String searchYahooJPDic(String w) {
        String pronNoteU = "";
        String targetU = "https://dic.yahoo.co.jp/search/?ei=UTF-8&p=" +
                URLEncoder.encode(w);
        StringBuilder sb = getWebSearchResult(targetU);
        // An offline page containing the localized internet-disabled title is returned whole, so
        // the caller displays it as is.
        if (sb.toString().contains(mContext.getString(R.string.internet_disable_title))) {
            return sb.toString();
        } else if (sb.indexOf("<id class=\"NoRes\">") != -1) {
            // Not Found
            return "";
        } else {
            // Collects numbered result sections 1 through 13 in order, each from its start comment
            // up to one character before its end comment. A missing start or end marker skips that
            // section, and if none are found the result is an empty string.
            for (int i = 1; i < 14; i++) {
                String dsStartTag = String.format("<!-- DSm%d -->", i);
                String dsEndTag = String.format("<!-- /DSm%d -->", i);
                int start = sb.indexOf(dsStartTag);
                if (start != -1) {
                    int end = sb.indexOf(dsEndTag);
                    if (end != -1) {
                        pronNoteU += new String(sb.substring(start, end - 1).toCharArray());
                    }
                }
            }
        }
        return pronNoteU;
    }

    private String searchYahooCHT(String w) {
        String pronNoteU = null;
        if (w != null && w.length() != 0) {
            String targetE = "https://tw.dictionary.search.yahoo.com/search?ei=UTF-8&nojs=1&p=" +
                    URLEncoder.encode(w);
            Log.i("ZenveTia", "******** urlString = " + targetE);
            StringBuilder sb = getWebSearchResult(targetE);
            if (sb.toString().contains(mContext.getString(R.string.internet_disable_title))) {
                return sb.toString();
            } else {
                if (sb.length() > 0 && sb.indexOf("無法找到符合") == -1) {
                    String source = sb.toString();
                    String start_keyword = "<div id=\"cols\"><div id=\"left\">";
                    String end_keyword = "</div><div id=\"right\">";
                    String parsed_html = findHtmlStringByTag(source, start_keyword, end_keyword, true);
                    StringBuilder builder = new StringBuilder(parsed_html);
                    String removeTag1 = "<ol class=\" reg searchCenterBottom\">";
                    String removeTag2 = "</div></li></ol>";
                    removeTag(builder, removeTag1, removeTag2);
                    removeTag1 = "<ol class=\" reg searchBottom\">";
                    removeTag2 = "</div></div></li></ol>";
                    removeTag(builder, removeTag1, removeTag2);
                    parsed_html = String.format("<body>\n<div id=\"provider\" style=\"margin-top: 40px; margin-right: 40px; position: absolute; top: 0; right: 0;\"><span class=\"sprt logo\" style=\"background-image: url(http://l.yimg.com/pv/i/all/vertical/dictionary/tw_srp_metro_dictionary_201404171929.png); background-position: -21px -140px; width: 17px; height: 16px; background-repeat: no-repeat; vertical-align: top; display: inline-block; text-align: right; font-size: 13px; \"></span><a href=\"http://yun.dreye.com/ews/index_dict.php\" class=\"article_source\" target=\"_blank\" style=\"text-align: right; font-size: 11px; color: rgb(160, 160, 160);\">Dr.eye 譯典通</a></div>\n%s\n</body>", builder.toString());
                    pronNoteU = htmlStringReplace(parsed_html);
                }
                return pronNoteU;
            }
        }
        return pronNoteU;
    }

    private String searchYahooCHT2(String w) {
        String pronNoteU = null;
        // A null or empty word returns null without any request; an empty response or the page's
        // no-match phrase also returns null.
        if (w != null && w.length() != 0) {
            String targetE = "https://tw.dictionary.search.yahoo.com/search?ei=UTF-8&nojs=1&p=" +
                    URLEncoder.encode(w);
            StringBuilder sb = getSecureWebSearchResult(targetE);
            if (sb.length() > 0 && sb.indexOf("無法找到符合") == -1) {
                String source = sb.toString();
                // If this start marker or the end marker is missing, findHtmlStringByTag yields an
                // empty string and only that is passed to htmlStringReplace. This also happens for
                // the INTERNET_ERROR text returned on a timeout.
                String start_keyword = "<div id=\"cols\"><div id=\"sprTp\"></div><div id=\"left\">";
                String end_keyword = "<div id=\"right\">";
                String parsed_html = findHtmlStringByTag(source, start_keyword, end_keyword, true);
                StringBuilder builder = new StringBuilder(parsed_html);
                String removeTag1 = "<ol class=\"reg searchCenterBottom\">";
                String removeTag2 = "</div></li></ol>";
                removeTag(builder, removeTag1, removeTag2);
                removeTag1 = "<ol class=\"reg searchCenterBottomAds\">";
                removeTag2 = "</div></li></ol>";
                removeTag(builder, removeTag1, removeTag2);
                removeTag1 = "<ol class=\"reg searchBottom\">";
                removeTag2 = "</div></li></ol>";
                removeTag(builder, removeTag1, removeTag2);

                // remove redundant word link
                do {
                    // removeTag deletes only the first match per call, so the loop repeats until a
                    // pass leaves the text unchanged, which removes every matching link.
                    StringBuilder preBuilder = new StringBuilder(builder.toString());
                    removeTag1 = "<a style=\"color: #324FE1;\" href=\"https://tw.dictionary.search.yahoo.com/search;";
                    removeTag2 = "</a>";
                    removeTag(builder, removeTag1, removeTag2);
                    if (builder.toString().equalsIgnoreCase(preBuilder.toString())) {
                        break;
                    }
                } while (true);

                pronNoteU = htmlStringReplace(builder.toString());
            }
            return pronNoteU;
        }
        return pronNoteU;
    }

    /**
     * Lines are joined with no separators, so markers that span a line break in the page are still
     * matched. Timeouts are 5 seconds for both connect and read. A timeout replaces the body with
     * INTERNET_ERROR; any other exception returns whatever was read before it, possibly an empty
     * builder.
     */
    private StringBuilder getSecureWebSearchResult(String urlString) {

        StringBuilder sb = new StringBuilder();
        URL url = null;
        String line = "";
        HttpURLConnection con = null;

        try {
            url = new URL(Const.serviceUrl(urlString));
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5 * 1000);
            con.setReadTimeout(5 * 1000);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent",  "Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/604.1.34 (KHTML, like Gecko) Version/11.0 Mobile/15A5341f Safari/604.1");
            con.connect();
            InputStream inputStream = con.getInputStream();
            BufferedReader reader;
            if (inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            }
        } catch (SocketTimeoutException e) {
            sb = new StringBuilder("INTERNET_ERROR");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return sb;
    }

    /**
     * Uses the first start marker and the first end marker in the whole source; the end is not
     * searched for after the start. With alignOut true both markers are excluded: for source
     * "<p>hi</p>", start "<p>" and end "</p>" the result is substring(3, 5), which is "hi". Either
     * marker missing gives an empty string.
     */
    private String findHtmlStringByTag(String source, String start_keyword, String end_keyword, boolean alignOut) {
        int start_index = -1;
        int end_index = -1;
        int keyword_size = start_keyword.length();
        String dest = "";
        start_index = source.indexOf(start_keyword);
        if (start_index != -1) {
            end_index = source.indexOf(end_keyword);
            if (end_index != -1) {
                if (alignOut == true) {
                    dest = new String(source.substring(start_index + keyword_size, end_index).toCharArray());
                } else {
                    dest = new String(source.substring(start_index, (end_index + end_keyword.length() - 1)).toCharArray());
                }
            }
        }
        return dest;
    }

    /**
     * Deletes the first span from removeTag1 through the end of removeTag2, searching for
     * removeTag2 only after removeTag1. For "a[x]b[y]c" with tags "[" and "]" the result is
     * "ab[y]c". If either tag is missing, the builder is left unchanged.
     */
    private void removeTag(StringBuilder builder, String removeTag1, String removeTag2) {
        String stringBuffer = builder.toString();
        int remove_start = stringBuffer.indexOf(removeTag1);
        if (remove_start != -1) {
            int remove_end = stringBuffer.indexOf(removeTag2, remove_start + removeTag1.length());
            if (remove_end != -1) {
                String s1 = new String(stringBuffer.substring(0, remove_start).toCharArray());
                String s2 = new String(stringBuffer.substring(remove_end + removeTag2.length()).toCharArray());
                builder.delete(0, builder.length());
                builder.append(s1).append(s2);
            }
        }
    }

    private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
