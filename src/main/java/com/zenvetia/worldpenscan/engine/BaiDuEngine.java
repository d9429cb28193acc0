/*
 * Looks up words and sentences through the Baidu web translation endpoint and turns its JSON reply
 * into HTML for a dictionary page. searchBaiDu builds the request from the mapped OCR and target
 * languages, fetches it through the base engine, and hands the text to the inner BaiDuParser,
 * whose parse() yields a plain translation and a dictionary HTML block. Those two results are
 * copied into static fields shared by every instance, and doDictionary and doTranslate read them
 * right after getDictHtml returns. combineHtmls then wraps the dictionary block in header and body
 * templates that are loaded lazily from assets. init must run first, because it stores the Context
 * that asset loading and resource strings depend on and it sets the language pair that every
 * request is built from.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenvetia.worldpenscan.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiDuEngine extends BaseOnLineEngine {
    private static final String TAG = "BaiDuEngine";
    /**
     * Gates every call in log(); while it is true, each step of a lookup, including the raw reply,
     * is written to logcat.
     */
    private static final boolean DEBUG = true;
    /**
     * Static, so it is shared by every BaiDuEngine: searchBaiDu stores the latest translation
     * here, and doDictionary and doTranslate set it to null before a lookup and read it right
     * after getDictHtml returns.
     */
    private static String mTranslatedString = "";
    /**
     * Companion to mTranslatedString, holding the dictionary HTML of the latest lookup, or the
     * bracketed no-network text when the reply signalled no connection.
     */
    private static String mDictionaryString = "";

    /**
     * Inner, non-static class, so it can reach the engine's mContext for the no-network message.
     * Each instance handles one reply: construct it with the raw text, call parse(), then read
     * translatedString and dictionaryString, which stay empty strings until parse runs.
     */
    public class BaiDuParser {
        private String jsonString = "";
        private String translatedString = "";
        private String dictionaryString = "";

        public BaiDuParser(String str) {
            jsonString = str;
        }

        public String stringByExampleSentence(HashMap<String, Object> exampleSentence) {
            String mStrExampleSentence = "";
            return mStrExampleSentence;
        }

        /**
         * build html string from parts element in simple_means/symbols
         *
         * @param simpleMeansSymbol JSONObject object
         * @return String html text
         */
        public String meaningHtmlBySimpleMeansSymbol(JSONObject simpleMeansSymbol) {
            // Builds one paragraph per entry of parts, made of a bold part label followed by its
            // meanings. Example: parts [{"part":"n.","means":["cat","pet"]}] gives
            // <p><b>n.</b><span>cat</span>;&nbsp;<span>pet</span>;&nbsp;</p> wrapped in a
            // dictionary-comment div.
            String meaningHtml = "";

            JSONArray partElements = null;
            try {
                partElements = simpleMeansSymbol.getJSONArray("parts");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            log("找尋 simple_means\\symbols\\parts = " + partElements);
            // Stays 0 when parts is missing or unreadable, so the loop is skipped and an empty
            // string is returned.
            int parts_length = 0;

            if (partElements != null) {
                parts_length = partElements.length();
            }

            log(" partElements length = " + parts_length);

            for (int i = 0; i < parts_length; i++) {
                JSONObject partsObj = null;

                try {
                    partsObj = partElements.getJSONObject(i);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }

                if (partsObj != null) {
                    String part = null;
                    String part_name = null;

                    meaningHtml += "<p>";

                    try {
                        part = partsObj.getString("part");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    // part_name is read only as a fallback when part is absent; if both are
                    // missing, the paragraph gets no bold label.
                    if (part == null) {
                        try {
                            part_name = partsObj.getString("part_name");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }

                    log("找尋 simple_means\\symbols\\parts\\part(or part_name) = "
                            + ((part != null) ? part : part_name));

                    if (part != null) {
                        meaningHtml += "<b>" + TextUtils.htmlEncode(part) + "</b>";
                    } else if (part_name != null) {
                        meaningHtml += "<b>" + TextUtils.htmlEncode(part_name) + "</b>";
                    }

                    JSONArray meansArray = null;

                    try {
                        meansArray = partsObj.getJSONArray("means");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    log("找尋 simple_means\\symbols\\parts\\means = " + meansArray);

                    if (meansArray != null) {

                        // each mean is either a JSONObject holding "word_mean" or a plain string
                        String mean_string = null;

                        for (int j = 0; j < meansArray.length(); j++) {
                            Object meansObj = null;

                            try {
                                meansObj = meansArray.get(j);
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }

                            // Reset on every pass so that an unreadable or unexpected entry does
                            // not repeat the previous meaning.
                            mean_string = null;

                            if (meansObj instanceof JSONObject) {
                                try {
                                    mean_string = ((JSONObject) meansObj).getString("word_mean");
                                } catch (JSONException exp) {
                                    exp.printStackTrace();
                                }
                            } else if (meansObj instanceof String) {
                                mean_string = (String) meansObj;
                            }

                            log(" 取得 mean_string = " + mean_string);

                            if (mean_string != null) {
                                // Every meaning, the last one included, ends with ";&nbsp;" as a
                                // separator.
                                meaningHtml += "<span>" + TextUtils.htmlEncode(mean_string) + "</span>" + ";&nbsp;";
                            }
                        }
                        meaningHtml += "</p>";
                    }
                }
            }

            // The wrapper is added only when something was written, so an empty result stays an
            // empty string that callers can concatenate without leaving an empty div.
            if (meaningHtml.length() > 0) {
                meaningHtml = "<div class=\"dictionary-comment\">" + meaningHtml + "</div>";
            }

            return meaningHtml;
        }

        /**
         * build phonetic html from symbols element in simple_means
         */
        public String zhPhoneticHtmlBySimpleMeansSymbol(JSONObject symbolsElement) {
            // Returns null rather than an empty string when nothing could be rendered, and
            // stringBySimpleMeans relies on that null to leave the phonetics out of the title.
            String phoneticHtml = "";

            String word_symbol = null;

            if (symbolsElement.has("word_symbol")) {
                try {
                    word_symbol = symbolsElement.getString("word_symbol");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            log("尋找 simple_means\\symbols\\word_symbol = " + word_symbol);

            // The generic word_symbol is shown in brackets with no language label, ahead of any
            // labeled transcriptions.
            if (word_symbol != null) {
                phoneticHtml += "<span class=\"phonetic-transcription\">" + "<span>["
                        + TextUtils.htmlEncode(word_symbol) + "]</span>" + "</span>";
            }

            // The check and the reads both use the "ph_en"/"ph_am" keys. A symbol that holds only
            // one of them just logs a JSONException for the missing entry.
            if (symbolsElement.has("ph_en") || symbolsElement.has("ph_am")) {
                // Maps each phonetic key to the label shown before it. The loop walks this map's
                // keys, not the symbol's, so these two keys are the only ones ever rendered here.
                JSONObject jsonObj = new JSONObject();

                try {
                    jsonObj.put("ph_en", "英");
                    jsonObj.put("ph_am", "美");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }

                Iterator<String> it = jsonObj.keys();

                while (it.hasNext()) {
                    String phonetic = it.next();
                    String word_value = null;

                    try {
                        word_value = symbolsElement.getString(phonetic);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    if (word_value != null) {
                        String word_name = null;

                        try {
                            word_name = jsonObj.getString(phonetic);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        // word_name comes from the fixed label map, so only the value taken from
                        // the reply is HTML-encoded.
                        phoneticHtml += "<span class=\"phonetic-transcription\">" + "<span>["
                                + word_name + "]</span>" + "<b>[" + TextUtils.htmlEncode(word_value)
                                + "]</b>" + "</span>";
                    }
                }
            }

            if (phoneticHtml.length() > 0) {
                phoneticHtml = "<div class=\"dictionary-spell\">" + phoneticHtml + "</div>";
            } else {
                phoneticHtml = null;
            }

            return phoneticHtml;
        }

        /**
         * build exchange string from simple_means element
         */
        public String stringBySimpleMeansExchanges(JSONObject exchangeElement) {
            String exchangeStrCN = "";
            // Gives the label for each inflection key. A key missing from this map gets an empty
            // label, because the failed lookup leaves key_name as "".
            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("word_third", "第三人称单数：");
                jsonObj.put("word_done", "过去分词：");
                jsonObj.put("word_pl", "复数：");
                jsonObj.put("word_est", "最高级：");
                jsonObj.put("word_ing", "现在进行时：");
                jsonObj.put("word_er", "比较级：");
                jsonObj.put("word_past", "过去式：");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            // A null exchange element yields an empty string, so no exchange markup is produced at
            // all.
            if (exchangeElement != null) {
                exchangeStrCN += "<div class=\"dictionary-exchange\">";

                String word_status = null;

                Iterator<String> it = exchangeElement.keys();

                while (it.hasNext()) {
                    word_status = it.next();

                    Object value = null;

                    try {
                        value = exchangeElement.get(word_status);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    // Only array values are rendered, and each element becomes its own span.
                    // Example: {"word_pl":["cats"]} gives a span holding the plural label followed
                    // by cats.
                    if (value instanceof JSONArray) {
                        JSONArray valueArray = (JSONArray) value;

                        int length = valueArray.length();

                        for (int i = 0; i < length; i++) {
                            String word_status_str = "";

                            try {
                                word_status_str = valueArray.getString(i);
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }

                            String key_name = "";

                            try {
                                key_name = jsonObj.getString(word_status);
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }

                            exchangeStrCN += "<span>" + key_name
                                    + TextUtils.htmlEncode(word_status_str) + "</span>";
                        }
                    }
                }
            }
            return exchangeStrCN;
        }

        /**
         * build English meaning string from simple_means
         */
        public String stringBySimpleMeans(JSONObject simpleMeans) {
            // Assembles the non-Japanese dictionary page from simple_means: a title with the word
            // and its phonetics, the meanings of the symbols, and an optional inflection block.
            String meanString = "";

            if (simpleMeans == null) {
                return meanString;
            }

            JSONArray symbolElements = null;

            try {
                symbolElements = simpleMeans.getJSONArray("symbols");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            if (symbolElements != null) {
                log("找到 simple_means\\symbols, " + symbolElements + " length = "
                        + symbolElements.length());
            }

            // With no symbols there is no page. The empty string returned here makes parse fall
            // back to the encoded plain translation.
            if ((symbolElements == null) || symbolElements.length() < 1) {
                return meanString;
            }

            String word_name = null;

            try {
                word_name = simpleMeans.getString("word_name");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            log("尋找到 simple_means\\word_name = " + word_name);

            int symbols_length = symbolElements.length();

            String phoneticHtml = "";
            String meaningHtml = "";

            // Each pass replaces both strings, so when there are several symbols, only the last
            // entry's phonetics and meanings reach the page.
            for (int i = 0; i < symbols_length; i++) {

                JSONObject symbols = null;

                try {
                    symbols = symbolElements.getJSONObject(i);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }

                phoneticHtml = zhPhoneticHtmlBySimpleMeansSymbol(symbols);
                meaningHtml = meaningHtmlBySimpleMeansSymbol(symbols);
            }

            String titleHtml = "";

            // The title block is skipped only when both the word name and the phonetics are
            // missing; either one alone still produces it.
            if (word_name != null || phoneticHtml != null) {
                titleHtml += "<div class=\"dictionary-title clearfix\">" + "<h3 class=\"strong\">"
                        + ((word_name != null) ? TextUtils.htmlEncode(word_name) : "") + "</h3>"
                        + ((phoneticHtml != null) ? phoneticHtml : "") + "</div>";
            }

            String exchangeHtml = "";

            if (simpleMeans.has("exchange")) {
                // ("exchange": {"word_third":XXX, "word_done":XXX, ....})
                try {
                    exchangeHtml = stringBySimpleMeansExchanges(simpleMeans.getJSONObject("exchange"));
                } catch (JSONException exp) {
                    exp.printStackTrace();
                    exchangeHtml = null;
                }
            }

            // The title and meanings sit inside dictionary-output, the exchange block follows
            // inside output-bd, and a fixed source tip closes the page.
            meanString = "<div class=\"output-mod dictionary-wrap\"><div class=\"simple-dict\">"
                    + "<div class=\"output-bd\">"
                    + "<div class=\"dictionary-output\">"
                    + titleHtml
                    + meaningHtml
                    + "</div>"
                    + exchangeHtml
                    + "</div>"
                    + "<div class=\"output-hd clearfix\">"
                    + "<div class=\"output-tip\">以上结果来自<a href=\"http://cp.iciba.com/\">金山词霸</a></div></div>"
                    + "</div>" + "</div>";

            return meanString;
        }

        /**
         * Chooses the layout by language. When either side is "jp", which MappingLangForEngine
         * sends for Japanese, the reply is read as src, voice and content. Any other pair expects
         * a simple_means object and yields "" when that object is missing or unreadable.
         */
        public String stringByDictResult(JSONObject dict_result_obj, String fromLang,
                                         String toLang) {

            String dict_resultStrCN = "";

            if (toLang.equalsIgnoreCase("jp") || fromLang.equalsIgnoreCase("jp")) {
                dict_resultStrCN = jpStringByDictResult(dict_result_obj);
            } else {

                JSONObject simple_means_obj = null;

                if (dict_result_obj.has("simple_means")) {
                    try {
                        simple_means_obj = dict_result_obj.getJSONObject("simple_means");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    if (simple_means_obj == null) {
                        return dict_resultStrCN;
                    }
                    log("找到 simple_means");
                } else {
                    log("沒有處理的格式");
                    return dict_resultStrCN;
                }

                dict_resultStrCN = stringBySimpleMeans(simple_means_obj);
            }

            return dict_resultStrCN;
        }

        /**
         * Builds the Japanese page: the src word and its voice transcriptions form the title, and
         * content supplies the meanings. It returns null for a null or empty object, and parse
         * then falls back to the plain translation.
         */
        public String jpStringByDictResult(JSONObject dict_result_obj) {

            String dict_resultStr = null;

            if (dict_result_obj == null || dict_result_obj.length() < 1) {
                return dict_resultStr;
            }

            String src = null;

            try {
                src = dict_result_obj.getString("src");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            JSONArray voice_array = null;

            try {
                voice_array = dict_result_obj.getJSONArray("voice");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            String voice_html = null;

            if (voice_array != null) {
                voice_html = jpPhoneticHtmlByDictResultVoice(voice_array);
            }

            JSONArray content_array = null;

            try {
                content_array = dict_result_obj.getJSONArray("content");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            // Called even when content is missing; a null array yields "", so the page is then
            // just the title.
            String content_html = meaningHtmlByDictResultContent(content_array);

            String titleHtml = "";

            // As in stringBySimpleMeans, the title is left out only when both the word and the
            // transcriptions are absent.
            if (src != null || voice_html != null) {
                titleHtml += "<div class=\"dictionary-title clearfix\">" + "<h3 class=\"strong\">"
                        + ((src != null) ? TextUtils.htmlEncode(src) : "") + "</h3>"
                        + ((voice_html != null) ? voice_html : "") + "</div>";
            }

            dict_resultStr = "<div class=\"output-mod dictionary-wrap\"><div class=\"simple-dict\">"
                    + "<div class=\"output-bd\">"
                    + "<div class=\"dictionary-output\">"
                    + titleHtml
                    + content_html
                    + "</div></div>"
                    + "<div class=\"output-hd clearfix\"></div></div></div>";

            return dict_resultStr;
        }

        /**
         * build html string from content element in dict_result
         *
         * @param contentElements array
         * @return String html text
         */
        public String meaningHtmlByDictResultContent(JSONArray contentElements) {
            // For each content[i].mean[j], writes one paragraph: the bold pre text, then every key
            // of the cont object (its keys, not its values) as a span. Example:
            // {"pre":"v.","cont":{"go":1}} gives <p><b>v.</b><span>go</span>; &nbsp;</p>.
            String meaningHtml = "";

            if (contentElements != null) {
                int content_length = contentElements.length();
                for (int i = 0; i < content_length; i++) {
                    JSONObject contentElement = null;

                    try {
                        contentElement = contentElements.getJSONObject(i);
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    // Entries that are not objects are skipped instead of ending the whole walk.
                    if (contentElement == null) {
                        continue;
                    }

                    JSONArray meanElements = null;

                    try {
                        meanElements = contentElement.getJSONArray("mean");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                    int means_length = 0;

                    if (meanElements != null) {
                        means_length = meanElements.length();
                    }

                    for (int j = 0; j < means_length; j++) {
                        JSONObject meansObj = null;

                        try {
                            meansObj = meanElements.getJSONObject(j);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        if (meansObj == null) {
                            continue;
                        }

                        meaningHtml += "<p>";

                        String pre_string = null;

                        try {
                            pre_string = meansObj.getString("pre");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        if (pre_string != null) {
                            meaningHtml += "<b>" + TextUtils.htmlEncode(pre_string) + "</b>";
                        }

                        JSONObject contObj = null;

                        try {
                            contObj = meansObj.getJSONObject("cont");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        if (contObj != null) {
                            Iterator<String> it = contObj.keys();

                            if (it != null) {
                                while (it.hasNext()) {
                                    meaningHtml += "<span>" + TextUtils.htmlEncode(it.next()) + "</span>"
                                            + "; &nbsp;";
                                }
                            }
                        }

                        meaningHtml += "</p>";
                    }
                }
            }

            if (meaningHtml.length() > 0) {
                meaningHtml = "<div class=\"dictionary-comment\">" + meaningHtml + "</div>";
            }

            return meaningHtml;
        }

        public String jpPhoneticHtmlByDictResultVoice(JSONArray voiceArray) {
            // Returns null when the array is null or produces no spans, which jpStringByDictResult
            // treats as having no transcription.
            String phoneticHtmlJP = null;

            if (voiceArray == null) {
                return phoneticHtmlJP;
            }

            // Label map for the voice keys. phonic maps to an empty label because it is rendered
            // separately, without brackets.
            JSONObject jsonObj = new JSONObject();

            try {

                jsonObj.put("phonic", "");
                jsonObj.put("en_phonic", "英");
                jsonObj.put("us_phonic", "美");

            } catch (JSONException exp) {
                exp.printStackTrace();
            }

            String key = "";
            String key_string = "";
            String value_string = "";
            String phonetic = "";
            int length = voiceArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject voiceJSON = null;

                try {
                    voiceJSON = voiceArray.getJSONObject(i);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }

                if (voiceJSON == null) {
                    continue;
                }

                Iterator<String> it = voiceJSON.keys();

                while (it.hasNext()) {
                    // Reset for each key, so an unknown key gets an empty "[]" label and a missing
                    // value leaves an empty bold element rather than the previous entry's text.
                    key_string = "";
                    value_string = "";

                    key = it.next();

                    // The plain phonic value is shown unlabeled. Every other key is shown as a
                    // bracketed label followed by its value in bold.
                    if (key.equals("phonic")) {
                        String ph = null;

                        try {
                            ph = voiceJSON.getString(key);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        if (ph == null) {
                            ph = "";
                        }

                        phonetic += "<span class=\"phonetic-transcription\">" + "<span>"
                                + TextUtils.htmlEncode(ph) + "</span>" + "</span>";
                    } else {
                        try {
                            key_string = jsonObj.getString(key);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        try {
                            value_string = voiceJSON.getString(key);
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        if (key_string == null) {
                            key_string = "";
                        }

                        if (value_string == null) {
                            value_string = "";
                        }
                        phonetic += "<span class=\"phonetic-transcription\">" + "<span>["
                                + key_string + "]</span>" + "<b>" + TextUtils.htmlEncode(value_string) + "</b>"
                                + "</span>";
                    }

                }
            }

            if (phonetic.length() > 0) {
                phoneticHtmlJP = "<div class=\"dictionary-spell\">" + phonetic + "</div>";
            }

            return phoneticHtmlJP;
        }

        /**
         * Produces one of three outcomes. Empty or unparsable text clears both results. An "error"
         * member produces an error block with an empty translation. Otherwise the translation
         * comes from trans_result.data[0].dst and the dictionary block from dict_result, falling
         * back to the encoded translation.
         */
        public void parse() {
            log("in parse : jsonString = " + jsonString);

            JSONObject result = null;

            if (jsonString != null && !jsonString.isEmpty()) {

                try {
                    result = new JSONObject(jsonString);
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            // A reply that is not JSON, including any non-JSON text from the fetch, leaves both
            // results empty, so callers show their no-result text.
            if (result == null) {
                translatedString = "";
                dictionaryString = "";
                return;
            }

            if (result.has("error")) {
                String error_code = null;

                try {
                    error_code = result.getString("error");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }

                String error_msg = null;

                if (result.has("msg")) {
                    try {
                        error_msg = result.getString("msg");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }

                // When error cannot be read as a string, only the empty output frame in the else
                // branch is stored, and translatedString keeps its initial "".
                if (error_code != null) {
                    // 翻譯過程發生錯誤, 以 title 告知, 沒有翻譯結果;
                    log("error_code = " + error_code);

                    if (error_msg != null) {
                        log("error_msg = " + error_msg);
                    }

                    // The language pair and query of an error reply are only logged and do not
                    // appear in the output.
                    String from = "";
                    if (result.has("from")) {
                        try {
                            from = result.getString("from");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }
                    log("fromLanguage = " + from);

                    String to = "";
                    if (result.has("to")) {
                        try {
                            to = result.getString("to");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }
                    log("toLanguage = " + to);

                    String query = null;

                    if (result.has("query")) {
                        try {
                            query = result.getString("query");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                    }

                    log("query = " + query);

                    // 百度翻譯平台錯誤代碼
                    String error_msg_rec = "";

                    // Known codes add an explanatory suffix, and 999 reuses the app's no-network
                    // string, which needs mContext. Any other code leaves the suffix empty.
                    if (error_code.equalsIgnoreCase("52001")) {
                        error_msg_rec = "逾時, 請調整文本字符長度";
                    } else if (error_code.equalsIgnoreCase("52002")) {
                        error_msg_rec = "翻譯系統錯誤";
                    } else if (error_code.equalsIgnoreCase("52003")) {
                        error_msg_rec = "未授權的用戶"
                                + "【請檢查是否將" + " api key " + "輸入錯誤】";
                    } else if (error_code.equalsIgnoreCase("999")) {
                        if (mContext != null) {
                            error_msg_rec = mContext
                                    .getString(R.string.internet_disable_title);
                        }
                    }

                    // 翻譯引擎錯誤代碼
                    String title = "error code : " + TextUtils.htmlEncode(error_code);
                    String error_msg_text = "";
                    // The suffix is shown only next to the service's own msg. With no msg, the
                    // block holds just the code title.
                    if (error_msg != null) {
                        error_msg_text = TextUtils.htmlEncode(error_msg) + " : " + error_msg_rec;
                    }
                    String translatedStrCN = "";
                    String dictionaryStr = "<div class=\"dictionary-title clearfix\">"
                            + "<h3 class=\"strong\">" + title + "</h3>" + error_msg_text
                            + "</div>";
                    String dictionaryStrCN = "<div class=\"output-mod dictionary-wrap\">"
                            + "<div class=\"simple-dict\">" + "<div class=\"output-bd\">"
                            + "<div class=\"dictionary-output\">" + dictionaryStr + "</div>"
                            + "</div></div></div>";

                    // An error leaves the translation empty, so callers that read
                    // mTranslatedString show their no-result placeholder instead.
                    translatedString = translatedStrCN;
                    dictionaryString = dictionaryStrCN;

                } else {
                    // Empty frame for an unreadable error code. Because this branch never reaches
                    // the fallback below, dictionaryString stays this frame.
                    dictionaryString = "<div class=\"output-mod dictionary-wrap\">"
                            + "<div class=\"simple-dict\">" + "<div class=\"output-bd\">"
                            + "<div class=\"dictionary-output\">" + "</div>" + "</div></div></div>";
                }
            } else {

                JSONObject trans_result = null;

                // A success reply has no error member. trans_result gives the language pair passed
                // on to stringByDictResult, and data gives the translation.
                if (result.has("trans_result")) {
                    try {
                        trans_result = result.getJSONObject("trans_result");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }

                String from = "";
                String to = "";

                if (trans_result != null) {
                    if (trans_result.has("from")) {
                        try {
                            from = trans_result.getString("from");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                        log("fromLanguage = " + from);
                    }

                    if (trans_result.has("to")) {
                        try {
                            to = trans_result.getString("to");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }
                        log("toLanguage = " + to);
                    }

                    if (trans_result.has("data")) {
                        JSONArray data_array = null;

                        try {
                            data_array = trans_result.getJSONArray("data");
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                        // Only the first data entry is used, so the dst of any later entries is
                        // ignored.
                        if (data_array != null && data_array.length() > 0) {
                            JSONObject data = null;

                            try {
                                data = data_array.getJSONObject(0);
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }

                            if (data != null) {
                                if (data.has("dst")) {
                                    try {
                                        translatedString = data.getString("dst");
                                    } catch (JSONException exp) {
                                        exp.printStackTrace();
                                    }

                                    log("translatedString = " + translatedString);
                                }
                            }
                        }
                    }
                }

                if (result.has("dict_result")) {
                    Object dict_result_obj = null;

                    try {
                        dict_result_obj = result.get("dict_result");
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                    // dict_result can arrive as an object or as an array. An array is handled
                    // through its first element, and anything else clears the dictionary string so
                    // the fallback below applies.
                    if (dict_result_obj != null && dict_result_obj instanceof JSONObject) {
                        log("dict_result is an JSONObject!");
                        dictionaryString = stringByDictResult((JSONObject) dict_result_obj, from,
                                to);
                    } else if (dict_result_obj != null && dict_result_obj instanceof JSONArray) {
                        log("dict_result is an JSONArray!");
                        Object element0 = null;
                        if (((JSONArray) dict_result_obj).length() > 0) {
                            try {
                                element0 = ((JSONArray) dict_result_obj).get(0);
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }
                        }

                        if (element0 != null && element0 instanceof JSONObject) {
                            log("First Element is JSONObject, maybe it is correct?");
                            dictionaryString = stringByDictResult((JSONObject) element0,
                                    from, to);
                        } else if (element0 != null) {
                            log("Still element 0 is a JSONArray!?");
                            dictionaryString = null;
                        } else {
                            log("empty JSONArray dict_result[]");
                            dictionaryString = null;
                        }
                    } else {
                        dictionaryString = null;
                    }
                }

                // Whenever no dictionary page was built, the plain translation is HTML-encoded and
                // used as the dictionary content. Example: the translation a<b becomes a&lt;b.
                if (dictionaryString == null || dictionaryString.isEmpty()) {
                    dictionaryString = TextUtils.htmlEncode(translatedString);
                }

                log("dictionaryString = " + dictionaryString);

            }
        }
    }

    /**
     * Asset file names. The header and dictionary-body names are instead assigned in init.
     */
    private String mBodyPath = "Body.html";
    private String mFootPath = "Footer.html";
    protected String mHeaderPath;
    protected String mDictBodyPath;

    /**
     * Template caches filled by combineHtmls on first use and then kept for the life of the
     * instance; null means the template has not been loaded yet.
     */
    private String mHeaderHtml = null;
    private String mDictBodyHtml = null;
    private String mBodyHtml = null;
    private String mFootHtml = null;

    /**
     * Set by init. initFile and the no-result and no-network strings all read it, so init must run
     * before any lookup or page build.
     */
    private Context mContext = null;

    @Override
    public void init(Context context, String curOcr, String likeTrans) {
        // Records the language pair before anything else, since searchBaiDu builds the from and to
        // parameters from these fields.
        setCurrentLang(curOcr, likeTrans);
        // The dictionary title is entry 5 of the lang_dictionary_list array, and combineHtmls
        // inserts it as the first template argument.
        mDictTitle = context.getResources().getStringArray(
                R.array.lang_dictionary_list)[5];
        mContext = context;

        mHeaderPath = "Header_Baidu.html";
        mDictBodyPath = "BodyDictionary_Baidu.html";
        mFooterString = "";
        // The superclass init runs after this engine's own fields and template names are assigned.
        super.init(context, curOcr, likeTrans);
    }

    /**
     * Type 0 gives the short list of English, Chinese and Japanese layouts, and any other type
     * gives the full list. A new array is built on each call.
     */
    public static String[] getSupportOcrLangs(int type) {
        String[] baiduOnlineOcrLangs = null;

        if (type == 0) {
            baiduOnlineOcrLangs = new String[]{
                    "en", "zh-CN-Hor", "zh-CN-Ver", "ja-Hor", "ja-Ver"
            };
        } else {
            baiduOnlineOcrLangs = new String[]{
                    "en", "zh-CN-Hor", "zh-CN-Ver", "ja-Hor", "ja-Ver",
                    "ar", "de", "ru", "fr", "ko", "pt", "es", "it", "el", "nl"
            };
        }

        return baiduOnlineOcrLangs;
    }

    /**
     * Type 0 offers fixed targets that depend on the OCR language: English gets Chinese, Japanese
     * or Thai; a Japanese layout gets English; a Chinese layout gets English or Thai. Other types
     * offer the full list minus the OCR language itself.
     */
    public static String[] getSupportTransLangs(int type, String curOCRLang) {
        String[] baiduOnlineTransLangs = null;
        if (type == 0) {
            if (curOCRLang.equals("en")) {
                baiduOnlineTransLangs = new String[]{
                        "zh-CN", "ja", "th"
                };
            } else if (curOCRLang.indexOf("ja") != -1) {
                baiduOnlineTransLangs = new String[]{
                        "en"
                };
            } else if (curOCRLang.indexOf("zh-CN") != -1) {
                log("百度字典 : 選擇中英/中泰 : 發現字串 index = "
                        + curOCRLang.indexOf("zh-CN"));
                baiduOnlineTransLangs = new String[]{
                        "en", "th"
                };
            }
        } else {
            baiduOnlineTransLangs = new String[]{
                    "en", "zh-CN", "fr", "ja", "th", "el",
                    "ar", "ko", "it", "de", "nl", "ru", "pt", "es"
            };
        }

        // A target is kept when type is 0, or when the OCR string does not contain it as a
        // substring. Example: type 1 with zh-CN-Hor drops only zh-CN, leaving 13 of the 14
        // targets.
        String[] resultsLangs = new String[baiduOnlineTransLangs.length];
        int i = 0;
        for (String lang : baiduOnlineTransLangs) {
            if (!curOCRLang.contains(lang) || type == 0) {
                resultsLangs[i] = lang;
                i++;
            }
        }

        // only the languages kept, without the empty slots of the ones left out
        return Arrays.copyOf(resultsLangs, i);
    }

    /**
     * Accepts a pair when the source contains one of the known codes and the target equals one of
     * them. Thai is accepted only as a target.
     */
    @Override
    public boolean isSupportLang(String from, String to) {
        log("BaiDuEngine : isSupportLang");

        // from is matched by substring so that layout variants such as ja-Ver or zh-CN-Hor pass,
        // while to must match exactly.
        if ((from.contains("ja") || from.equals("zh-TW")
                || from.contains("zh-CN") || from.contains("en")
                || from.contains("ar") || from.contains("ru")
                || from.contains("es") || from.contains("ko")
                || from.contains("fr") || from.contains("pt")
                || from.contains("de") || from.contains("it")
                || from.contains("el") || from.contains("nl"))
                && (to.equals("ja") || to.equals("zh-TW")
                || to.equals("zh-CN") || to.equals("en") || to.equals("ar")
                || to.equals("ru") || to.equals("es") || to.equals("ko")
                || to.equals("fr") || to.equals("th") || to.equals("pt")
                || to.equals("de") || to.equals("it")
                || to.equals("el") || to.equals("nl"))) {

            // 來源語言已包含目標語言時不做翻譯
            if (from.contains(to)) {
                // Example: from zh-CN-Hor with to zh-CN returns false here, while the same source
                // with to en returns true.
                return false;
            }

            log("ocrLang = " + from + " transLang = " + to);
            return true;
        }

        return false;
    }

    @Override
    public String getDictHtml(String key) {
        // Runs the full online lookup. Besides returning the dictionary HTML, it refreshes the
        // static translation and dictionary fields.
        return getDictByLang(key);
    }

    /**
     * Reads an asset as text in chunks of up to 65536 chars and returns it with %@ turned into %s.
     * A missing file, or any other exception, returns whatever text was read before the failure,
     * which may be "".
     */
    private String initFile(String filename) {
        log("initFile = " + filename);

        char[] buf = new char[65536];
        int len = 0;
        String output = "";
        AssetManager am = mContext.getAssets();
        try {
            InputStreamReader isr = new InputStreamReader(am.open(filename));
            BufferedReader reader = new BufferedReader(isr);

            while ((len = reader.read(buf)) != -1) {
                log("len = " + len);
                // buf still holds stale chars from earlier reads past len, so only the first len
                // chars of the chunk are appended.
                String tmpString = new String(buf);
                String tmpString1 = new String(
                        tmpString.substring(0, len).toCharArray());

                log("tmp length = " + tmpString1.length());

                output += tmpString1;
            }

            reader.close();

            log("output = " + output);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        // Converts the template placeholders into the form String.format expects, so that
        // combineHtmls can fill them.
        return output.replaceAll("%@", "%s");
    }

    /**
     * Builds the final page as header, then dictionary body, then an empty foot. The templates are
     * loaded once and cached; the dictionary body receives the title and the content through
     * String.format.
     */
    @Override
    protected String combineHtmls(String inputKey, String translateKey,
                                  String dictKey) {

        log("trans = " + translateKey);

        if (mBodyHtml == null) {
            mBodyHtml = initFile(mBodyPath);
        }
        log("mBodyHtml = " + mBodyHtml);

        if (mFooterString == null) {
            mFooterString = initFile(mFootPath);
        }

        if (mDictBodyHtml == null) {
            mDictBodyHtml = initFile(mDictBodyPath);
        }
        log("mDictBodyHtml = " + mDictBodyHtml);

        if (mHeaderHtml == null) {
            mHeaderHtml = initFile(mHeaderPath);
        }

        if (mFootHtml == null) {
            mFootHtml = "";
        }

        // Strips every placeholder from the header, so the header takes no arguments and is stored
        // back without them.
        mHeaderHtml = mHeaderHtml.replaceAll("%s", "");

        String foot = mFootHtml;

        String dictContent = dictKey;

        // Content falls back first to the encoded translation, then to a bracketed no-result
        // message. Example: with an empty dictKey and a translation of hello, the body shows
        // hello.
        if ((dictKey == null) || (dictKey.length() == 0)) {

            if ((translateKey == null) || (translateKey.length() == 0)) {
                // 代表意外狀況, 意外結束卻沒有結果, 防呆一下
                dictContent = "(" + mContext.getString(R.string.translation_no_result)
                        + ")";
            } else {
                dictContent = TextUtils.htmlEncode(translateKey);
            }

        }

        // After initFile's conversion, the dictionary-body template is expected to take two string
        // arguments: the title first, then the content.
        String dictBody = String.format(mDictBodyHtml, mDictTitle, dictContent);

        String newHtml = new String(mHeaderHtml + dictBody + foot);

        return newHtml;
    }

    /**
     * Stores the language pair first, so this lookup uses the languages passed in rather than the
     * ones set by init.
     */
    @Override
    public Bundle doDictionary(String inputKey, String curOcr,
                               String likeTrans, Handler handler) {
        mOcrLang = curOcr;
        mTransLang = likeTrans;

        String newKey = inputKey;

        // Drops a single trailing space. The two-argument overload drops another, so "cat  " ends
        // up as "cat".
        if (newKey.endsWith(" ")) {
            newKey = newKey.substring(0, newKey.length() - 1);
        }
        log("newKey = '" + newKey + "'");
        return doDictionary(newKey, handler);
    }

    /**
     * Runs one lookup and packs the input, the languages, the translation and the finished page
     * into a Bundle. Unsupported pairs skip the network and show the no-result text.
     */
    @Override
    public Bundle doDictionary(String inputKey, Handler handler) {
        String translateKey = null;
        String dictKey = null;

        // Cleared first so that a lookup which sets nothing cannot leave the previous word's
        // translation in place.
        mTranslatedString = null;
        mDictionaryString = null;

        String newKey = inputKey;

        if (newKey.endsWith(" ")) {
            newKey = newKey.substring(0, newKey.length() - 1);
        }

        log("newKey = '" + newKey + "'");

        log("enter1");
        if (isSupportLang(mOcrLang, mTransLang)) {
            dictKey = getDictHtml(newKey);

            // Valid only because getDictHtml has just run searchBaiDu, which writes the static
            // field as a side effect.
            translateKey = mTranslatedString;
            log("百度字典結果 = " + translateKey);

        } else {
            dictKey = "";
            translateKey = "";
        }

        // An empty translation is replaced by the bracketed no-result text, and that text is what
        // goes into the Bundle's trans entry.
        if ((translateKey == null) || (translateKey.length() == 0)) {
            translateKey = "(" + mContext.getString(R.string.translation_no_result) + ")";
        }

        String htmlString = combineHtmls(newKey, translateKey, dictKey);

        Bundle bundle = new Bundle();

        // data holds the caller's original input with any trailing spaces, while the page was
        // built from the trimmed key.
        bundle.putString("data", inputKey);
        bundle.putString("dataLang", mOcrLang);
        bundle.putString("trans", translateKey);
        bundle.putString("transLang", mTransLang);
        bundle.putString("newHtml", htmlString);

        return bundle;
    }

    /**
     * Splits the input with spliteString, looks up each piece in order and joins the translations
     * without any separator. It returns null, without any lookup, when checkInternetConnection
     * reports no network.
     */
    @Override
    public String doTranslate(String inputKey, Handler handler) {

        mTranslatedString = null;
        mDictionaryString = null;

        boolean isInternetOK = checkInternetConnection();

        if (!isInternetOK) {
            log("no network detected");
            return null;
        }

        String trans = "";
        ArrayList<String> keys = spliteString(inputKey);
        for (String key : keys) {
            getDictHtml(key);
            // Reads the static field that this piece's getDictHtml call has just filled, so the
            // order of the two calls matters.
            trans += mTranslatedString;
        }

        log("百度翻譯結果 = " + trans);

        return trans;
    }

    @Override
    public String doSentenceTranslate(String inputKey, Handler handler) {
        // Sentence translation takes the same path as word translation.
        return doTranslate(inputKey, handler);
    }

    /**
     * Turns the app's language codes into the codes the service expects. Example: ja-Hor becomes
     * jp, zh-TW-Ver becomes zh, ko becomes kor, and any unlisted code is passed through unchanged.
     */
    public static String MappingLangForEngine(String in) {

        String out = "";

        if (in.equals("ja") || in.equals("ja-Hor") || in.equals("ja-Ver")
                || in.equals("ja")) {
            out = "jp";
        } else if (in.equals("zh-TW") || in.equals("zh-TW-Hor")
                || in.equals("zh-TW-Ver") || in.equals("zh-TW")
                || in.equals("zh-CN") || in.equals("zh-CN-Hor")
                || in.equals("zh-CN-Ver") || in.equals("zh-CN")) {
            out = "zh";
        } else if (in.equals("ar") || in.equals("ar")) {
            out = "ara";
        } else if (in.equals("es") || in.equals("es")) {
            out = "spa";
        } else if (in.equals("ko") || in.equals("ko")) {
            out = "kor";
        } else if (in.equals("fr") || in.equals("fr")) {
            out = "fra";
        } else if (in.equals("ru") || in.equals("ru")) {
            out = "ru";
        } else if (in.equals("de") || in.equals("de")) {
            out = "de";
        } else if (in.equals("pt") || in.equals("pt")) {
            out = "pt";
        } else if (in.equals("it") || in.equals("it")) {
            out = "it";
        } else if (in.equals("en") || in.equals("en")) {
            out = "en";
        } else if (in.equals("th")) {
            out = "th";
        } else {
            out = in;
        }

        log("input lang = " + in + " mapping to " + out);

        return out;

    }

    /**
     * Stores the pair used by later searches; doDictionary with languages overwrites the same
     * fields.
     */
    private void setCurrentLang(String from, String to) {
        log("setCurrentLang : ocrLang = " + from + ", transLang = " + to);
        mOcrLang = from;
        mTransLang = to;
    }

    private String getDictByLang(String key) {

        return searchBaiDu(key);
    }

    /**
     * Fetches and parses one query. It updates both static result fields and returns the
     * dictionary HTML, or returns null for an empty key without touching those fields.
     */
    private String searchBaiDu(String inputKey) {

        // http://fanyi.baidu.com/v2transapi?

        // from=en&to=zh&query=translation&translatetype=realtime
        String urlTransAPIBase = "http://fanyi.baidu.com/v2transapi?";
        String urlstring = null;

        if (inputKey == null || inputKey.length() == 0) {
            return null;
        }

        // The one-argument encode uses the platform default charset and turns spaces into plus
        // signs.
        String queryKey = URLEncoder.encode(inputKey);

        // Example: en to zh-CN with the key good day gives
        // from=en&to=zh&query=good+day&translatetype=realtime.
        urlstring = urlTransAPIBase + "from="
                + MappingLangForEngine(mOcrLang) + "&to="
                + MappingLangForEngine(mTransLang) + "&query=" + queryKey
                + "&translatetype=realtime";

        log("searchBaiDu urlstring..... " + urlstring);

        String StrHtml = getWebSearchResult(urlstring).toString();

        String noInternet = "";

        if (mContext != null) {
            noInternet = mContext
                    .getString(R.string.internet_disable_title);
        } else {
            log("mContext == null?!");
        }

        log("noInternet = " + noInternet);

        log("StrHtml = " + StrHtml);

        // A response containing the app's no-network text is taken as a failed fetch: both fields
        // get that text in brackets, and the raw response is returned without parsing.
        if (noInternet != null && StrHtml != null
                && StrHtml.contains(noInternet)) {
            log(" 無網路的字串的位置 = " + StrHtml.indexOf(noInternet));
            mTranslatedString = "(" + noInternet + ")";
            mDictionaryString = "(" + noInternet + ")";
            return StrHtml;
        }

        log("baiduparser create");
        // A fresh parser per reply, because its result fields hold only one response.
        BaiDuParser baiduParser = new BaiDuParser(StrHtml);
        log("parser = " + baiduParser.toString());
        baiduParser.parse();

        log("dictionaryString = " + baiduParser.dictionaryString);
        log("translatedString " + baiduParser.translatedString);

        mTranslatedString = baiduParser.translatedString;
        mDictionaryString = baiduParser.dictionaryString;

        return baiduParser.dictionaryString;

    }

    /**
     * Runs the same request and parse as searchBaiDu but returns only the translation, leaving the
     * static result fields untouched. On a no-network response it returns the raw response.
     */
    public String TestBaiDu(String inputKey) {

        // http://fanyi.baidu.com/v2transapi?

        // from=en&to=zh&query=translation&translatetype=realtime
        String urlTransAPIBase = "http://fanyi.baidu.com/v2transapi?";
        String urlstring = null;

        if (inputKey == null || inputKey.length() == 0) {
            return null;
        }

        String queryKey = URLEncoder.encode(inputKey);

        urlstring = urlTransAPIBase + "from="
                + MappingLangForEngine(mOcrLang) + "&to="
                + MappingLangForEngine(mTransLang) + "&query=" + queryKey
                + "&translatetype=realtime";

        log("TestBaiDu urlstring..... " + urlstring);

        String StrHtml = getWebSearchResult(urlstring).toString();

        String noInternet = "";

        if (mContext != null) {
            noInternet = mContext
                    .getString(R.string.internet_disable_title);
        } else {
            log("mContext == null?!");
        }

        log("noInternet = " + noInternet);

        if (noInternet != null && StrHtml != null
                && StrHtml.contains(noInternet)) {
            return StrHtml;
        }

        log("baiduparser create");
        BaiDuParser baiduParser = new BaiDuParser(StrHtml);
        log("parser = " + baiduParser.toString());
        baiduParser.parse();

        log("dictionaryString = " + baiduParser.dictionaryString);
        log("translatedString " + baiduParser.translatedString);

        return baiduParser.translatedString;

    }

    /**
     * Cuts text between two markers. With including_start true, it returns what lies strictly
     * between the start marker and the first end marker. Example: <a>x</a> with the markers <a>
     * and </a> gives x, while false gives <a>x</a, ending one char short of the end marker.
     */
    @SuppressWarnings("unused")
    private String findHtmlStringByTag(String inputString, String start_tag,
                                       String end_tag, boolean including_start) {

        String outputString = "";

        int start_pos = inputString.indexOf(start_tag);
        if (start_pos != -1) {

            // The end marker is searched from the start of the string, not after the start marker.
            int end_pos = inputString.indexOf(end_tag);
            if (end_pos != -1) {
                if (including_start) {
                    outputString = inputString.substring(start_pos
                            + start_tag.length(), end_pos);

                    outputString = new String(outputString.toCharArray());

                } else {
                    outputString = new String(inputString.substring(start_pos,
                            end_pos + end_tag.length() - 1).toCharArray());
                }

                if (DEBUG) {
                    log("findHtmlStringByTag RESULT= " + outputString);
                }
            }

        }

        return outputString;
    }

    /**
     * Removes the first span from firstTag through the next secTag found after it, both included,
     * and rewrites the builder in place. Example: a<x>b</x>c becomes ac. The builder is left
     * unchanged when either marker is missing.
     */
    @SuppressWarnings("unused")
    private void removeTag(StringBuilder stringBuilder, String firstTag,
                           String secTag) {
        if (firstTag != null && DEBUG) {
            log("removeTag firstTag= " + firstTag);
        }
        if (secTag != null && DEBUG) {
            log("removeTag secTag= " + secTag);
        }

        String bufferString = stringBuilder.toString();

        int firstTagIndex = bufferString.indexOf(firstTag);

        if (DEBUG) {
            log("firstTagIndex = " + firstTagIndex);
        }

        if (firstTagIndex == -1) {
            return;
        }

        // The search starts past the first marker, so a second marker that overlaps the first one
        // is not matched.
        int secTagIndex = bufferString.indexOf(secTag, firstTagIndex
                + firstTag.length());

        if (DEBUG) {
            log("subString = " + bufferString.substring(bufferString.length()
                    - 10));
            log("secTagIndex = " + secTagIndex);
        }

        if (secTagIndex != -1) {
            if (DEBUG) {
                log("removeTag firstTagIndex= " + firstTagIndex
                        + ",secTagIndex= " + secTagIndex);
            }

            String temp1 = new String(bufferString.substring(0, firstTagIndex)
                    .toCharArray());

            String temp2 = new String(bufferString.substring(secTagIndex
                    + secTag.length()).toCharArray());

            if (DEBUG) {
                log("removeTag temp1= " + temp1);
                log("removeTag temp2= " + temp2);
            }

            stringBuilder.delete(0, stringBuilder.length());

            stringBuilder.append(temp1).append(temp2);
        }
    }

    /**
     * Shared by the static helpers and the inner parser; it writes only while DEBUG is true.
     */
    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

}
