/*
 * Acts as a JavaScript bridge for a WebView that shows a translation page: the page's script
 * passes its HTML back through the annotated callbacks. Those callbacks cut the translation and
 * details out of the HTML with plain string searches for fixed tag texts, then post the outcome to
 * the Handler given at construction. showHTML and showHTML2 classify the page layout and post it
 * under R.id.check_html_result, and showHTML2 also stores that what/arg1 pair as the retry labels
 * that baiduContent2 and baiduContentWithoutAppBar2 send when they find nothing. The mHasContent
 * flag is shared between callbacks, so hasContent must run before getTranslate for a result to be
 * posted. setLanguage and setInput should be called before the page calls back, because the
 * language codes decide which tags are searched and the input is matched against
 * SearchEngineManager.mBaiduQueryResult.
 */
package com.zenvetia.recognize;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvetia.worldpenscan.manager.SearchEngineManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyJavaScriptInterface {
    /**
     * Holds 1 when the last callback found usable content and 0 otherwise; the value outlives each
     * call, so getTranslate reports whatever hasContent or a baidu* callback left here.
     */
    private int mHasContent = 0;
    /**
     * These hold the Message what and arg1 that are posted in place of a result when baiduContent2
     * or baiduContentWithoutAppBar2 fail to match; showHTML2 overwrites them with its own check
     * result, and both stay 0 until something sets them.
     */
    private int mRetryMsg = 0;
    private int mRetryFlag = 0;
    private String mSrcLanguage = "";
    private String mDestLanguage = "";
    private String mInputSrc = "";
    private Handler mHandler = null;
    /**
     * This is the what code for every result message; retry messages and the showHTML checks use
     * other codes.
     */
    private int mWhat;

    public MyJavaScriptInterface(Handler handler,int what){
        mHandler = handler;
        mWhat = what;
    }

    public void setRetryLabels(int msg, int flag){
        mRetryMsg = msg;
        mRetryFlag = flag;
    }

    /**
     * The codes are compared with values such as zh, en, ara, jp and kor to choose which tags are
     * searched; the empty defaults match none of them.
     */
    public void setLanguage(String sour,String dest){
        mSrcLanguage = sour;
        mDestLanguage = dest;
    }

    public void setInput(String input){
        mInputSrc = input;
    }

    /**
     * When true, showHTML2 skips its first branch and can take the second for zh/en pairs; nothing
     * else in this class reads it.
     */
    private boolean mBoolNoDict = false;
    public void setNoDict(boolean noDict){
        mBoolNoDict = noDict;
    }



    //replace input text
    @android.webkit.JavascriptInterface
    public String replaceInput(){
        // Script on the page reads the text to translate from here; it is whatever setInput last
        // stored, or empty by default.
        return mInputSrc;
    }

    public String getDestLanguage(){
        return mDestLanguage;
    }

    public String getSrcLanguage(){
        return mSrcLanguage;
    }


    /**
     * The path is built once, when the class loads, from the external storage root; LogToFile
     * appends ".txt" to it, and since the field is public and non-final, reassigning it redirects
     * later writes.
     */
    public static String LogFilePrefix = Environment.getExternalStorageDirectory() + "/aaaaa";

    /**
     * Appends one line to the log file, creating the file and its immediate parent directory if
     * needed, and gives up silently when either cannot be made.
     */
    public static void LogToFile(String logString) {
        String myRecognizeLogFilename = LogFilePrefix + ".txt";
        File logFile = new File(myRecognizeLogFilename);
        String ParentFilePath = logFile.getParent();
        // A null or empty parent means nothing is written at all.
        if (ParentFilePath != null && !ParentFilePath.isEmpty()) {
            File ParentFilePathFolder = new File(ParentFilePath);
            // If the parent exists but is a file, the log cannot go under it; mkdir creates only
            // the last directory level, so a missing grandparent also ends the call silently.
            if (ParentFilePathFolder.exists() && ParentFilePathFolder.isDirectory() == false) {
                return;
            } else if (ParentFilePathFolder.exists() == false && (ParentFilePathFolder.mkdir() == false)) {
                return;
            }
            try {
                if (logFile.exists() == false) {
                    if (logFile.createNewFile() == false)
                        return;
                }
                // The stream opens in append mode, so each call adds one CRLF-terminated line;
                // getBytes uses the platform default charset.
                FileOutputStream fos = new FileOutputStream(logFile, true);
                String in = logString + "\r\n";
                fos.write(in.getBytes());
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String err = e.getMessage();
                Log.d("DevDebug20190903", "找不到檔案, " + err);
            } catch (IOException ex) {
                ex.printStackTrace();
                String err = ex.getMessage();
                Log.d("DevDebug20190903", "IO 錯誤, " + err);
            }
        }
    }

    /**
     * Posts mWhat with arg1 set to mHasContent and attaches result as obj only when the flag is 1.
     * This method never sets the flag to 1 itself: null or empty text forces 0, and otherwise the
     * value left by an earlier hasContent call decides.
     */
    @android.webkit.JavascriptInterface
    public void getTranslate(String result){
        if(result == null || result.length() == 0){
            mHasContent = 0;
        }
        // Nothing is posted when no Handler was given.
        if(mHandler != null){
            Message message = new Message();
            message.what = mWhat;
            message.arg1 = mHasContent;
            if(mHasContent == 1){
                message.obj = result;
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * The flag starts at 1 and falls back to 0 for null or empty text, so "abc" leaves 1 and ""
     * leaves 0; nothing is posted here.
     */
    @android.webkit.JavascriptInterface
    public void hasContent(String result){
        mHasContent = 1;
        if(result == null || result.length() == 0){
            mHasContent = 0;
        }

    }

    /**
     * Parses a full result page for one input word and posts mWhat with String[]{translate,
     * details}, or an empty string when a keyword matched but held no content, or else the retry
     * labels. h marks the fontS page variant. The input, after &amp; and &quot; are decoded and it
     * is trimmed, must equal some aKeyWord in SearchEngineManager.mBaiduQueryResult, ignoring
     * case. inputText must be non-null once the page passes the first checks, because replace is
     * called on it.
     */
    @android.webkit.JavascriptInterface
    public void baiduContent2(String result, String inputText){
        String translate = "";
        String details = "";
        SearchEngineManager.BaiduQueryResult baiduQueryResult = null;
        mHasContent = 1;

        if(result == null || result.length() == 0) {
            mHasContent = 0;
        }else {
            String strSug = "<div class=\"extend-title j-extendTitle extend-style\">";
            String endSug = "</div>";

            String HVT = findHtmlContextByTag(result, strSug, endSug, false);

            String str = "<div class=\"j-concise-trans concise-trans fontS\">";
            boolean h = result.contains(str);
            // The page counts only if a copy-button anchor is present: the plain copy-btn anchor
            // is accepted with or without the fontS marker, the fontS-copybtn anchor only together
            // with it.
            if( (h && (result.contains("<a href=\"javascript:void(0)\" class=\"copy-btn fontS-copybtn\"></a>")
                    || result.contains("<a href=\"javascript:void(0)\" class=\"copy-btn\"></a>"))
                            || result.contains("<a href=\"javascript:void(0)\" class=\"copy-btn\"></a>")
                    ) ) {

                String strStart = "<section class=\"translatein j-translatein\">";
                String strEnd = "</section>";
                // This takes everything between the first translatein section tag and the first
                // </section> after it; an empty slice means there is no translation block.
                String HTML = findHtmlContextByTag(result, strStart, strEnd, false);
                if (HTML == null || HTML.isEmpty()) {
                    mHasContent = 0;
                } else {
                    String matchKey = "<div class=\"show-allst\">";
                    // Both 0 and -1 count as missing here, since the test is offset > 0.
                    int offset = result.indexOf("<div class=\"transoper\" id=\"j-transoper\">");

                    if (offset > 0) {
                        inputText = inputText.replace("&amp;", "&");

                        inputText = inputText.replace("&quot;", "\"").trim();

                        for (SearchEngineManager.BaiduQueryResult r : SearchEngineManager.mBaiduQueryResult) {
                            int start = 0;
                            String tc = "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\">";
                            // The concise-trans search starts 40 characters past the j-transoper
                            // div, and the fontS variant searches the shorter class prefix
                            // instead. start does not depend on r, so it is the same on every
                            // pass: if it is missing, no entry can match and each pass only sets
                            // the flag to 0.
                            start = result.indexOf(tc, offset + 40);
                            if (h) {
                                tc = "<div class=\"j-concise-trans concise-trans";
                                start = result.indexOf(tc, offset + 40);
                            }
                            if (start > 0) {
                                String aKey = r.aKeyWord;
                                if (aKey != null) {
                                    aKey = aKey.trim();
                                    // The first entry whose trimmed keyword equals the decoded
                                    // input wins; for example, the input "&quot;hi&quot; " becomes
                                    // "hi" in quotes and matches the keyword "HI" in quotes.
                                    if (aKey.equalsIgnoreCase(inputText)) {
                                        baiduQueryResult = r;
                                        break;
                                    }
                                }
                            } else {
                                mHasContent = 0;
                            }
                        }

                        if (baiduQueryResult != null) {
                            if (!h) {
                                // In the plain variant, translate is the first trans-content
                                // paragraph inside the first concise-trans div, and details is the
                                // extend-content block from the visible translateout section, read
                                // up to its last </div> so nested divs stay inside.
                                translate = findHtmlContextByTag(HTML, "<div class=\"j-concise-trans concise-trans\">", "</div>", false);
                                translate = findHtmlContextByTag(translate, "<p class=\"trans-content\">", "</p>", false);
                                matchKey = "<section class=\"translateout j-transOut\" style=\"display: block;\">";
                                details = findHtmlContextByTag(result, matchKey, "</section>", false);
                                details = findHtmlContextByTag(details, "<div class=\"extend-content j-extendContent\">", "</div>", true);
                                // These calls drop the first show-allst block and the first
                                // show-all block, each up to its first </div>, then turn hidden
                                // list items into plain <li> tags.
                                details = removeTag(details, "<div class=\"show-allst\">", "</div>");
                                details = removeTag(details, "<div class=\"show-all\">", "</div>");

                                matchKey = "<li style=\"display: none;\">";
                                if(details.contains(matchKey)) {
                                    matchKey = "<li>";
                                    details = replaceTag(details, "<li style=\"display: none;\">", matchKey);
                                }

                            }else {
                                // In the fontS variant the slice runs to the last </div> of the
                                // section, and the translation is read from the sound button's
                                // data-sound attribute, with entities decoded; details simply
                                // repeats it.
                                translate = findHtmlContextByTag(HTML, "<div class=\"j-concise-trans concise-trans", "</div>", true);
                                if (translate == null || translate.isEmpty()) {
                                    mHasContent = 0;
                                } else {
                                    translate = findHtmlContextByTag(translate, "<a class=\"sound-btn fontS-soundbtn\" data-sound=\"", "\" data-langs=", false);
                                    if(translate != null) {
                                        translate = translate.replace("&amp;", "&");

                                        translate = translate.replace("&quot;", "\"");
                                    }
                                    details = translate;
                                }
                            }

                        }else {
                            mHasContent = 0;
                            translate = "";
                            details = "";
                        }
                    }
                    else{
                        mHasContent = 0;
                    }
                }
            }else {
                mHasContent = 0;
            }
        }

        if(mHandler != null){
            Message message = new Message();
            message.what = mWhat;
            message.arg1 = mHasContent;
            if(mHasContent == 1){
                // Zero-width styles in details are widened to 50px before posting.
                if(details != null && details.contains("width: 0px")){
                    details = details.replace("width: 0px","width: 50px");
                }
                String[] s = new String[]{translate,details};
                message.obj = s;
            }
            else if(baiduQueryResult != null){
                message.obj = "";
            }
            else{
                // With no match, the message is relabelled with the stored retry what and arg1 and
                // carries no obj; for example, after showHTML2 posted check_html_result with arg1
                // 2, this posts check_html_result with arg1 2 again.
                message.what = mRetryMsg;
                message.arg1 = mRetryFlag;
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * Follows the same flow as baiduContent2, but the tags depend on mDestLanguage and details is
     * not read from a separate section: it repeats translate, or stays empty for jp and kor in the
     * plain variant.
     */
    @android.webkit.JavascriptInterface
    public void baiduContentWithoutAppBar2(String result, String inputText){
        String translate = "";
        String details = "";
        SearchEngineManager.BaiduQueryResult baiduQueryResult = null;
        mHasContent = 1;

        if(result == null || result.length() == 0) {
            mHasContent = 0;
        }else {
            String endSug = "</div>";

            String HVT = findHtmlContextByTag(result, "<div class=\"sug-wrap j-sug\">", endSug, false);
            HVT = findHtmlContextByTag(result, "<div class=\"extend-title j-extendTitle extend-style\">", "</div>", false);

            String str = "<div class=\"j-concise-trans concise-trans fontS\">";
            boolean h = result.contains(str);
            if( (h && (result.contains("<a href=\"javascript:void(0)\" class=\"copy-btn fontS-copybtn\"></a>")
                    || result.contains("<a href=\"javascript:void(0)\" class=\"copy-btn\"></a>"))
                    || result.contains("<a href=\"javascript:void(0)\" class=\"copy-btn\"></a>")
            ) ) {

                String strStart = "<section class=\"translatein j-translatein\">";
                String strEnd = "</section>";
                String HTML = findHtmlContextByTag(result, strStart, strEnd, false);
                if (HTML == null || HTML.isEmpty()) {
                    mHasContent = 0;
                } else {
                    String matchKey = "<div class=\"transoper\" id=\"j-transoper\">";
                    int offset = result.indexOf(matchKey);
                    if (offset > 0) {
                        inputText = inputText.replace("&amp;", "&");


                        inputText = inputText.replace("&quot;", "\"").trim();

                        for (SearchEngineManager.BaiduQueryResult r : SearchEngineManager.mBaiduQueryResult) {
                            int start = 0;
                            String tc = "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\"";
                            // The start marker depends on the target language: ara looks for the
                            // trans-content paragraph in the fontS or plain div, jp and kor look
                            // for the phonetic-output structure, and others for the plain
                            // trans-content paragraph. For the fontS variant the marker is then
                            // replaced by the shorter class prefix whatever the language.
                            if(mDestLanguage.equalsIgnoreCase("ara")){
                                if(h == true){
                                    tc="<div class=\"j-concise-trans concise-trans fontS\"><p class=\"trans-content\"";
                                }else {
                                    tc="<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\"";
                                }
                            }
                            else if(mDestLanguage.equalsIgnoreCase("jp") || mDestLanguage.equalsIgnoreCase("kor")) {
                                tc="<div class=\"j-concise-trans concise-trans\"><div class=\"phonetic-output\"><div class=\"phonetic-output-item\"><em class=\"phonetic-output-pinyin\">";
                            }
                            else {
                                tc = "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\">";
                            }
                            start = result.indexOf(tc, offset + 40);
                            if (h) {
                                tc = "<div class=\"j-concise-trans concise-trans";
                                start = result.indexOf(tc, offset + 40);
                            }
                            if (start > 0) {
                                String aKey = r.aKeyWord;
                                if (aKey != null) {
                                    aKey = aKey.trim();
                                    if (aKey.equalsIgnoreCase(inputText)) {
                                        baiduQueryResult = r;
                                        break;
                                    }
                                }
                            } else {
                                mHasContent = 0;
                            }
                        }

                        if (baiduQueryResult != null) {
                            if (h == false) {
                                // For the plain variant, ara reads the right-to-left styled
                                // paragraph, jp and kor join every phonetic-output-cnt span, and
                                // other languages read the plain paragraph, falling back to the
                                // concise-padding div when the plain div yields nothing.
                                if(mDestLanguage.contains("ara")){
                                    translate = findHtmlContextByTag(HTML, "<div class=\"j-concise-trans concise-trans\">", "</div>", false);
                                    translate = findHtmlContextByTag(translate, "<p class=\"trans-content\" style=\"margin-left:25px;margin-right:0;text-align:right;direction:rtl;\">", "</p>", false);
                                    details = translate;

                                }else if(mDestLanguage.contains("jp") || mDestLanguage.contains("kor")){
                                    translate = parseHtmlContentForTranslation(mDestLanguage, HTML);
                                }else {
                                    translate = findHtmlContextByTag(HTML, "<div class=\"j-concise-trans concise-trans\">", "</div>", false);
                                    if (translate.equals("")) {
                                        translate = findHtmlContextByTag(HTML, "<div class=\"j-concise-trans concise-trans concise-padding\">", "</div>", false);
                                    }
                                    translate = findHtmlContextByTag(translate, "<p class=\"trans-content\">", "</p>", false);
                                    details = translate;
                                }
                            }else {
                                translate = findHtmlContextByTag(HTML, "<div class=\"j-concise-trans concise-trans", "</div>", true);
                                if (translate == null || translate.isEmpty()) {
                                    mHasContent = 0;
                                } else {
                                    // For the fontS variant, ara reads the styled paragraph, other
                                    // targets except zh, jp and kor read the plain paragraph, and
                                    // zh, jp and kor read the sound button's data-sound value.
                                    if(mDestLanguage.equalsIgnoreCase("ara")) {
                                        translate = findHtmlContextByTag(translate, "<p class=\"trans-content\" style=\"margin-left:25px;margin-right:0;text-align:right;direction:rtl;\">", "</p>", false);
                                    }
                                    else if(!mDestLanguage.equalsIgnoreCase("zh") && !mDestLanguage.equalsIgnoreCase("jp") && !mDestLanguage.equalsIgnoreCase("kor")) {
                                        translate = findHtmlContextByTag(translate, "<p class=\"trans-content\">", "</p>", false);
                                    }
                                    else{
                                        translate = findHtmlContextByTag(translate, "<a class=\"sound-btn fontS-soundbtn\" data-sound=\"", "\" data-langs=", false);
                                    }

                                    if(translate != null) {
                                        translate = translate.replace("&amp;", "&");

                                        translate = translate.replace("&quot;", "\"");
                                    }
                                    details = translate;
                                }
                            }

                        }else {
                            mHasContent = 0;
                            translate = "";
                            details = "";
                        }
                    }
                    else{
                        mHasContent = 0;
                    }
                }
            }else {
                mHasContent = 0;
            }
        }

        if(mHandler != null){

            Message message = new Message();
            message.what = mWhat;
            message.arg1 = mHasContent;
            // An empty translation sends the message down the retry branch even when a keyword
            // matched, because both the flag and the match are cleared; arg1 was already copied
            // above, but the retry branch overwrites it.
            if(translate == null || translate.isEmpty()){
                mHasContent = 0;
                baiduQueryResult = null;
            }

            if(mHasContent == 1){
                String[] s = new String[]{translate, details};
                message.obj = s;
            }
            else if(baiduQueryResult != null){
                message.obj = "";
            }
            else{
                message.what = mRetryMsg;
                message.arg1 = mRetryFlag;
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * Concatenates the text of each phonetic-output-cnt span found after each phonetic-output-item
     * div, scanning on from the end of the previous span; two items whose spans hold "ab" and "cd"
     * give "abcd". The loop stops at the first missing item, span or </span>, and a match at index
     * 0 is treated as missing.
     */
    private String parseHtmlContentForTranslation(String jpkor, String HTML) {
        String result = "";
        int offset = 0;
        do {
            String key = "<div class=\"phonetic-output-item\">";
            offset = HTML.indexOf(key, offset);
            if (offset > 0) {
                offset = offset + key.length();
                key = "<span class=\"phonetic-output-cnt\">";
                int start = HTML.indexOf(key, offset);
                if (start > 0) {
                    start = start + key.length();
                    key = "</span>";
                    int end = HTML.indexOf(key, start);
                    if (end > 0) {
                        String output = HTML.substring(start, end);
                        result = result + output;
                        Log.d("Dev20180221","Reuslt = " + result);
                        // Resuming after the closing </span> keeps the next search from finding
                        // the same item again.
                        offset = end + key.length();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }while (offset < HTML.length());

        return result;
    }

    /**
     * Classifies the page under R.id.check_html_result and stores that what/arg1 pair as the retry
     * labels. arg1 is 2 when zh is on one side, mBoolNoDict is false and the app-bar marker is
     * present. It is 0 for a zh/en pair with mBoolNoDict set and the container present, and 0 for
     * any pair other than en to zh or a zh to en page with the container. It is 1 when zh is on
     * one side and the app-bar marker is present, and -1 otherwise.
     */
    @android.webkit.JavascriptInterface
    public void showHTML2(String result, String text){
        if (mHandler != null) {
            Message message = new Message();

            message.what = R.id.check_html_result;
            // For source en, target zh and mBoolNoDict false, a page with the app-bar marker gets
            // 2. With neither marker the first two tests fail, the third is false because en to zh
            // is excluded, and the fourth needs the marker, so arg1 is -1.
            if((mDestLanguage.equalsIgnoreCase("zh") || mSrcLanguage.equalsIgnoreCase("zh")) && !mBoolNoDict && result.contains("fanyi-sfr-container with-middle-app-bar") && result.contains("fanyi-sfr-container")) {
                message.arg1 = 2;
            }
            else if((mDestLanguage.equalsIgnoreCase("zh") || mSrcLanguage.equalsIgnoreCase("zh"))
                 && (mDestLanguage.equalsIgnoreCase("en") || mSrcLanguage.equalsIgnoreCase("en"))
                 && mBoolNoDict
                 && result.contains("fanyi-sfr-container")
            ) {
                message.arg1 = 0;
            }
            else if(!((mDestLanguage.equalsIgnoreCase("zh") && mSrcLanguage.equalsIgnoreCase("en"))
                 || (mDestLanguage.equalsIgnoreCase("en") && mSrcLanguage.equalsIgnoreCase("zh") && result.contains("fanyi-sfr-container"))
                 )
            ){
                message.arg1 = 0;
            }
            else if((mDestLanguage.equalsIgnoreCase("zh") || mSrcLanguage.equalsIgnoreCase("zh")) && result.contains("fanyi-sfr-container with-middle-app-bar")) {
                    message.arg1 = 1;
            }
            else{
                message.arg1 = -1;
            }
            // Stored so that a later failed match in baiduContent2 or baiduContentWithoutAppBar2
            // reposts this same check result.
            setRetryLabels(message.what, message.arg1);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Returns the text strictly between the first tagStart and the first tagEnd after it, or the
     * last one when last is true, and returns "" when tagStart is absent. For HTML "x<b>hi</b>"
     * with "<b>" and "</b>", the slice from index 1 is "<b>hi</b>" and the end tag sits at 5, so
     * the result is substring(3, 5), which is "hi".
     */
    private String findHtmlContextByTag(String HTML,String tagStart,String tagEnd, boolean last){
        String res = "";
        int offset = HTML. indexOf(tagStart);
        if(offset != -1){
            HTML =  HTML.substring(offset);
            int end= 0;
            if(last)
                end= HTML. lastIndexOf(tagEnd);
            else
                end= HTML.indexOf(tagEnd);
            res = HTML.substring(tagStart.length(), end);
        }
        return res;
    }

    /**
     * Cuts out the first tagStart and everything through the first tagEnd after it, and leaves
     * HTML unchanged if either is missing. For "a<x>b</y>c" with "<x>" and "</y>", offset is 1 and
     * the end tag is found at 5, so "a" and "c" join to give "ac".
     */
    private String removeTag(String HTML,String tagStart,String tagEnd){

        int offset = HTML. indexOf(tagStart);
        if(offset != -1){
            int end= HTML. indexOf(tagEnd,offset + tagStart.length());

            if(end != -1){
                String firstHalf = HTML.substring(0,offset);
                String secondHalf = HTML.substring(end + tagEnd.length());
                HTML = String.valueOf(firstHalf.toCharArray()) + String.valueOf(secondHalf.toCharArray());
            }
        }
        return HTML;
    }

    /**
     * Replaces every occurrence, not just the first; the tagEnd argument is the replacement text.
     */
    private String replaceTag(String HTML,String tagStart,String tagEnd){
        HTML = HTML.replace(tagStart,tagEnd);
        return HTML;
    }


    /**
     * This single-argument parse has no copy-button, keyword or offset checks, so any non-empty
     * page counts as content even when every slice comes back empty. A null or empty page posts
     * arg1 0 with that same value as obj.
     */
    @android.webkit.JavascriptInterface
    public void baiduContent(String result){
        mHasContent = 1;
        String translate = "";
        String details = "";

        if(result == null || result.length() == 0) {
            mHasContent = 0;
        }
        else {
            String strSug = "<div class=\"extend-title j-extendTitle extend-style\">";
            String endSug = "</div>";
            String HVT = findHtmlContextByTag(result, strSug, endSug, false);

            String str = "<section class=\"translatein j-translatein\">";
            String strEnd = "</section>";
            String HTML = findHtmlContextByTag(result, str, strEnd, false);
            str = "<div class=\"j-concise-trans concise-trans\">";
            strEnd = "</div>";
            translate = findHtmlContextByTag(HTML, str, strEnd, false);
            str = "<p class=\"trans-content\">";
            strEnd = "</p>";
            translate = findHtmlContextByTag(translate, str, strEnd, false);


            str = "<section class=\"translateout j-transOut\" style=\"display: block;\">";
            strEnd = "</section>";
            HTML = findHtmlContextByTag(result, str, strEnd, false);

            str = "<div class=\"extend-content j-extendContent\">";
            strEnd = "</div>";
            details = findHtmlContextByTag(HTML, str, strEnd, true);
            details = removeTag(details,"<div class=\"show-allst\">","</div>");
            details = removeTag(details,"<div class=\"show-all\">","</div>");
            str = "<li style=\"display: none;\">";
            if(details.contains(str)) {
              str = "<li>";
                details = replaceTag(details, "<li style=\"display: none;\">", str);
            }
        }

        if(mHandler != null){

            Message message = new Message();
            message.what = mWhat;
            message.arg1 = mHasContent;
            if(mHasContent == 1){
                String[] s = new String[]{translate,details};
                message.obj = s;
            }
            else{
                message.obj = result;
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * Extracts only the translation, and the same string fills both array slots; a null or empty
     * page posts arg1 0 with the page itself as obj.
     */
    @android.webkit.JavascriptInterface
    public void baiduContentWithoutAppBar(String result){
        mHasContent = 1;
        String translate = "";

        if(result == null || result.length() == 0) {
            mHasContent = 0;
        }
        else {
            String str1 = "<section class=\"translatein j-translatein\">";
            String strEnd1 = "</section>";
            String HTML = findHtmlContextByTag(result, str1, strEnd1, false);
            str1 = "<div class=\"j-concise-trans concise-trans\">";
            strEnd1 = "</div>";
            String temp = findHtmlContextByTag(HTML, str1, strEnd1, false);
            String str = "";
            // ara reads the right-to-left styled paragraph, and jp and kor read only the first
            // phonetic-output-cnt span, where the two-argument version joins all spans; other
            // targets fall back to the concise-padding div when the plain concise-trans div yields
            // nothing.
            if(mDestLanguage.contains("ara")) {
                str = "<p class=\"trans-content\" style=\"margin-left:25px;margin-right:0;text-align:right;direction:rtl;\">";
                translate = findHtmlContextByTag(temp, str, "</p>", false);
            }
            else {
                if (mDestLanguage.contains("jp") || mDestLanguage.contains("kor")) {
                    str = "<span class=\"phonetic-output-cnt\">";
                    translate = findHtmlContextByTag(temp, str, "</span>", false);
                }
                else {
                    str = "<p class=\"trans-content\">";
                    translate = findHtmlContextByTag(temp, str, "</p>", false);
                    if (temp.equals("")) {
                        str = "<div class=\"j-concise-trans concise-trans concise-padding\">";
                        translate = findHtmlContextByTag(HTML, str, "</div>", false);
                        str = "<p class=\"trans-content\">";
                        translate = findHtmlContextByTag(translate, str, "</p>", false);
                    }
                }
            }
        }

        if(mHandler != null){

            Message message = new Message();
            message.what = mWhat;
            message.arg1 = mHasContent;
            if(mHasContent == 1){
                String[] s = new String[]{translate,translate};
                message.obj = s;
            }
            else{
                message.obj = result;
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * Posts a layout check under R.id.check_html_result that ignores the languages: arg1 is 2 when
     * the app-bar class string appears, 0 when only fanyi-sfr-container appears, and -1 when
     * neither does. Unlike showHTML2, it leaves the retry labels untouched.
     */
    @android.webkit.JavascriptInterface
    public void showHTML(String result){
        if (mHandler != null) {
            Message message = new Message();
            message.what = R.id.check_html_result;
            if(result.contains("fanyi-sfr-container with-middle-app-bar") && result.contains("fanyi-sfr-container")) {
                message.arg1 = 2;
            }
            else if(result.contains("fanyi-sfr-container with-middle-app-bar")) {
                message.arg1 = 1;
            }
            else if(result.contains("fanyi-sfr-container")) {
                message.arg1 = 0;
            }
            else{
                message.arg1 = -1;
            }
            mHandler.sendMessage(message);
        }
    }

}
