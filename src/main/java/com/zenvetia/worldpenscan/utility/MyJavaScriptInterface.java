/*
 * Takes page HTML that a WebView's JavaScript passes in, cuts translation and dictionary fragments
 * out of it by plain substring search on fixed markup, and posts the outcome to mHandler as
 * Message objects. Android calls @JavascriptInterface methods on a WebView thread, not the UI
 * thread, and the Handler moves each result onto its own looper. The values stored by the setters
 * (language codes, input text, no-dictionary flag, retry labels) steer later parsing and replies,
 * so they apply to page calls made after them. showHTML2 classifies which result sections a page
 * shows and stores that classification as the retry labels. baiduContent2,
 * baiduContentWithoutAppBar2 and baiduContentSugItems post those labels instead of a result when
 * nothing usable is found. Successful baidu parses post a two-element String array, translation
 * first and dictionary second, under mWhat with arg1 set to 1.
 */
package com.zenvetia.worldpenscan.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;

/**
 * Bridge exposed to the WebView's JavaScript. Parses the pages it receives and reports the results to the given Handler.
 */
public class MyJavaScriptInterface {

    /**
     * Content flag shared by the JavaScript entry points: 1 means the current parse found
     * something and 0 means it did not, and it is copied into Message.arg1. Each sending method
     * assigns it from its own input before posting, so a value left by hasContent is replaced by
     * the next of them.
     */
    private int        mHasContent      = 0;
    /**
     * Language codes from setLanguage. They are compared with codes such as "zh", "en", "jp",
     * "kor", "ara" and "ru", in some branches by contains and in others by equalsIgnoreCase.
     */
    private String     mSrcLanguage     = "";
    private String     mDestLanguage    = "";
    private Handler    mHandler         = null;
    /**
     * When true, showHTML2 stops asking for the dictionary section: a zh page with the app bar
     * then reports 1 instead of 2, and the en/zh pairs can report 0 for a page with only the plain
     * container.
     */
    private boolean    mBoolNoDict      = false;
    /**
     * Handed back unchanged to the page script by replaceInput; it stays "" until setInput is
     * called.
     */
    private String     mInputSrc        = "";
    /**
     * Message what and arg1 posted instead of a result when baiduContent2,
     * baiduContentWithoutAppBar2 or baiduContentSugItems finds nothing to use. showHTML2 sets them
     * to R.id.check_html_results and its page classification, and baiduContentSugItems sets them
     * to that same what with flag 3 on its early failures; both start at 0.
     */
    private int        mRetryMsg        = 0;
    private int        mRetryFlag       = 0;
    /**
     * Message.what for every result message; fixed at construction.
     */
    private int        mWhat;

    /**
     * aHandler may be null, in which case every entry point still parses its input but posts
     * nothing.
     */
    public MyJavaScriptInterface(Handler aHandler, int aWhat) {
        mHandler = aHandler;
        mWhat = aWhat;
    }

    public void setLanguage(String aSrc, String aDest) {
        mSrcLanguage = aSrc;
        mDestLanguage = aDest;
    }

    /**
     * showHTML2 also calls this, so a later page classification replaces whatever a caller stored
     * here.
     */
    public void setRetryLabels(int aRetryMsg, int aRetryFlag) {
        mRetryMsg = aRetryMsg;
        mRetryFlag = aRetryFlag;
    }

    public void setInput(String aInputSrc) {
        mInputSrc = aInputSrc;
    }

    public void setNoDict(boolean aTest) {
        mBoolNoDict = aTest;
    }

    /**
     * Forwards the string untouched under mWhat: arg1 is 1 for a non-empty string and 0 for null
     * or "", and obj carries the string itself, null included.
     */
    @JavascriptInterface
    public void getTranslate(final String aString) {

        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
        } else {
            mHasContent = 1;
        }

        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = mWhat;
            lMessage.arg1 = mHasContent;
            lMessage.obj = aString;

            mHandler.sendMessage(lMessage);
        }
    }

    @JavascriptInterface
    public String replaceInput() {
        return mInputSrc;
    }

    /**
     * Only records the flag; no message is posted.
     */
    @JavascriptInterface
    public void hasContent(final String aString) {
        mHasContent = 1;
        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
        }
    }

    /**
     * Posts under R.id.get_phonetics rather than mWhat, with no arg1, and only for a non-empty
     * string; null or "" sends nothing at all.
     */
    @JavascriptInterface
    public void getPhonetics(final String aString) {

        if (aString != null && aString.length() > 0) {

            if (mHandler != null) {
                Message lMessage = new Message();
                lMessage.what = R.id.get_phonetics;
                lMessage.obj = aString;

                mHandler.sendMessage(lMessage);

            }
        }
    }

    /**
     * Takes the first trans-content paragraph of the translatein section as the translation and
     * the extend-content block of the visible translateout section as dictionary HTML, then posts
     * both under mWhat. Null or empty input posts arg1 0 with the input itself as obj.
     */
    @JavascriptInterface
    public void baiduContent(String aString) {

        String lTransContent = "";
        String lDictContent = "";

        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
        } else {

            mHasContent = 1;
            String lTitle = "<div class=\"extend-title j-extendTitle extend-style\">";
            String lTitleEnd = "</div>";

            lTitle = findHtmlContextByTag(aString, lTitle, lTitleEnd, false);

            //翻譯內容
            String lHtmlBegin = "<section class=\"translatein j-translatein\">";
            String lHtmlEnd = "</section>";

            // Each lookup works on the output of the one before it, narrowing translatein section,
            // then concise-trans div, then trans-content paragraph. A missing tag at any step
            // yields "", so the translation can come out empty while arg1 is still 1.
            lTitle = findHtmlContextByTag(aString, lHtmlBegin, lHtmlEnd, false);

            String lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
            String lBackEndTag = "</div>";
            String lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);

            String lTransBeginTag = "<p class=\"trans-content\">";
            String lTransEndTag = "</p>";

            lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);

            //查字典內容
            lHtmlBegin = "<section class=\"translateout j-transOut\" style=\"display: block;\">";
            lTransEndTag = "</section>";

            lTitle = findHtmlContextByTag(aString, lHtmlBegin, lTransEndTag, false);

            lBackBeginTag = "<div class=\"extend-content j-extendContent\">";
            lBackEndTag = "</div>";
            // Passing true ends the block at the last "</div>" in the section, so divs nested
            // inside extend-content stay whole instead of being cut at the first closing tag.
            lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, true);

            // removeTag handles one occurrence, so only the first show-allst and first show-all
            // div are dropped; after that every list item hidden with display: none becomes a
            // plain li.
            lTitleBackStr = removeTag(lTitleBackStr, "<div class=\"show-allst\">", "</div>");
            lTitleBackStr = removeTag(lTitleBackStr, "<div class=\"show-all\">", "</div>");

            lTitleBackStr = replaceTag(lTitleBackStr, "<li style=\"display: none;\">", "<li>");

            lDictContent = lTitleBackStr;

        }

        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = mWhat;
            lMessage.arg1 = mHasContent;
            
            // On success obj is a String[2] {translation, dictionary}; on failure it is the input
            // itself, which the receiver must accept as null or "".
            if (mHasContent==1){
                String[] lResultArray=new String[2];
                lResultArray[0]=lTransContent;
                lResultArray[1]=lDictContent;
                lMessage.obj = lResultArray;
            }else {
                lMessage.obj = aString;
            }

            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Like baiduContent, but first checks that the page shows a translation tied to one of the
     * BaiduQueryResult entries in SearchEngineManager.mBaiduQueryResult, and on failure posts the
     * retry labels instead of an empty result. aInputSource is dereferenced once the page passes
     * the section checks, so it must be non-null for a non-empty page.
     */
    @JavascriptInterface
    public void baiduContent2(String aString, String aInputSource) {

        SearchEngineManager.BaiduQueryResult lFoundResult= null;
        
        String lTransContent = "";
        String lDictContent = "";

        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
        } else {

            mHasContent = 1;
            String lTitle = "<div class=\"extend-title j-extendTitle extend-style\">";
            String lTitleEnd = "</div>";

            lTitle = findHtmlContextByTag(aString, lTitle, lTitleEnd, false);
            // Whole-sentence translation results are wrapped in the fontS section
            boolean lHasChineseSubTranslationResult=false;
            String lChineseSubResultTag="<div class=\"j-concise-trans concise-trans fontS\">";
            String l2ndVeriTag="<a href=\"javascript:void(0)\" class=\"copy-btn fontS-copybtn\"></a>";
            String l2ndVeriTag2 = "<a href=\"javascript:void(0)\" class=\"copy-btn\"></a>";
            // A whole-sentence result needs both the fontS concise-trans div and one of the two
            // copy-button anchors. The plain copy button alone, without the fontS div, marks an
            // ordinary result and still lets the method go on.
            if (aString.contains(lChineseSubResultTag)){
                if (aString.contains(l2ndVeriTag) || aString.contains(l2ndVeriTag2)){
                    lHasChineseSubTranslationResult=true;    
                }
            }
            
            // Parsing continues only for a whole-sentence page or one holding the plain copy
            // button; otherwise arg1 ends at 0 and, with no query found, the retry labels are
            // posted.
            if ( !lHasChineseSubTranslationResult && !aString.contains(l2ndVeriTag2)) {
                // 不包含翻譯結果
                mHasContent=0;
            }else {
                
                //翻譯內容，完整的翻譯區段
                String lHtmlBegin = "<section class=\"translatein j-translatein\">";
                String lHtmlEnd = "</section>";
                lTitle = findHtmlContextByTag(aString, lHtmlBegin, lHtmlEnd, false);
                if (lTitle==null || lTitle.isEmpty()){
                    mHasContent=0;
                }else {

                    // 來源關鍵字
                    int lBeginIndex = aString.indexOf("<div class=\"transoper\" id=\"j-transoper\">");
                    Log.d("Ivo20180109", "翻譯內容已經鎖定");

                    // indexOf gives -1 when the transoper div is absent, and a match at index 0 is
                    // also rejected by this test.
                    if (lBeginIndex > 0) {

                        //明確評估最接近正解的字串
                        String lSubString = aInputSource.replace("&amp;", "&");
                        lSubString = lSubString.replace("&quot;", "\"");
                        lSubString = lSubString.trim();

                        // Last query whose keyword matches the input, used when no target language is found
                        SearchEngineManager.BaiduQueryResult lKeywordMatch = null;
                        int lHtmlContentEnd;
                        // Walks the entries in list order. Every position searched below depends
                        // only on the page, not on lQuery, so the one per-query test is whether
                        // data-langs for that entry's aDesLang appears after the sound button; the
                        // first entry whose language appears wins and ends the loop.
                        for (SearchEngineManager.BaiduQueryResult lQuery : SearchEngineManager.mBaiduQueryResult) {

                            if (lQuery.aKeyWord != null && lQuery.aKeyWord.trim().equalsIgnoreCase(lSubString)) {
                                lKeywordMatch = lQuery;
                            }

                            String lStartTag = "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\">";
                            // lBeginIndex + 40 skips the 40-character opening tag <div
                            // class="transoper" id="j-transoper">, so the search starts right
                            // after it.
                            lHtmlContentEnd = aString.indexOf(lStartTag, lBeginIndex + 40);

                            if (lHasChineseSubTranslationResult) {
                                // For a whole-sentence page the marker is cut to the bare class
                                // prefix so the fontS variants of the div also match;
                                // lStartTag.length() below then measures this shorter marker.
                                lStartTag="<div class=\"j-concise-trans concise-trans";
                                lHtmlContentEnd = aString.indexOf(lStartTag, lBeginIndex + 40);
                            }
                            
                            if (lHtmlContentEnd > 0) {
                                Log.d("Ivo20180109", "找到翻譯節區");

                                String lDictBeginLabel = "<a class=\"sound-btn\"";
                                // The sound button is searched from the end of the start marker,
                                // so a sound button earlier in the page is never picked up.
                                int lSoundBtnIndex = aString.indexOf(lDictBeginLabel, lHtmlContentEnd + lStartTag.length());
                                if (lHasChineseSubTranslationResult) {
                                    lDictBeginLabel = "<a class=\"sound-btn fontS-soundbtn\" data-sound=\"";
                                    lSoundBtnIndex = aString.indexOf(lDictBeginLabel, lHtmlContentEnd + lStartTag.length());
                                }

                                if (lSoundBtnIndex > 0) {
                                    Log.d("Ivo20180109", "找到翻譯結果的節區");

                                    // %1s is a minimum width of 1, not an argument index: "en"
                                    // gives data-langs="en">, an empty aDesLang becomes a single
                                    // space and a null one the text null.
                                    String lLangLabel = String.format("data-langs=\"%1s\">", lQuery.aDesLang);

                                    if (aString.indexOf(lLangLabel, lSoundBtnIndex + lDictBeginLabel.length()) > 0) {
                                        Log.d("Ivo20180109", "找到目標語系, aDesLang = " + lQuery.aDesLang);
                                        
                                        lFoundResult = lQuery;
                                        break;
                                    } else {
                                        Log.d("Ivo20180109", "找不到翻譯內容發音按鈕的節區裡的目標語系");
                                        // A miss sets arg1 to 0 but the loop moves on to the next
                                        // entry; a later hit or the keyword fallback below sets it
                                        // back to 1.
                                        mHasContent=0;
                                    }
                                } else {
                                    Log.d("Ivo20180109", "找不到翻譯內容發音按鈕的節區");
                                    mHasContent=0;
                                }
                            } else {
                                Log.d("Ivo20180109", "找不到翻譯內容的節區");
                                mHasContent=0;
                            }
                        }

                        // Without a language match, the keyword match is used instead;
                        // lKeywordMatch is overwritten on every equal keyword, so the last
                        // matching entry in the list wins.
                        if (lFoundResult == null) {
                            lFoundResult = lKeywordMatch;
                        }
                        if (lFoundResult != null) {
                            mHasContent = 1;
                        }

                        if (lFoundResult!=null){
                            
                            String lTransBeginTag = "<p class=\"trans-content\">";
                            String lTransEndTag = "</p>";
                            
                            // Ordinary result: the translation comes from the first trans-content
                            // paragraph, and the dictionary from the visible translateout section,
                            // cleaned like baiduContent and then further.
                            if (!lHasChineseSubTranslationResult) {
                                String lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
                                String lBackEndTag = "</div>";
                                String lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);

                                lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                                Log.d("Ivo20180109", "一般翻譯結果 = " + lTransContent);

                                //查字典內容，完整的翻譯區段
                                lHtmlBegin = "<section class=\"translateout j-transOut\" style=\"display: block;\">";
                                lTransEndTag = "</section>";

                                lTitle = findHtmlContextByTag(aString, lHtmlBegin, lTransEndTag, false);

                                lBackBeginTag = "<div class=\"extend-content j-extendContent\">";
                                lBackEndTag = "</div>";
                                lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, true);

                                lTitleBackStr = removeTag(lTitleBackStr, "<div class=\"show-allst\">", "</div>");
                                lTitleBackStr = removeTag(lTitleBackStr, "<div class=\"show-all\">", "</div>");

                                lTitleBackStr = replaceTag(lTitleBackStr, "<li style=\"display: none;\">", "<li>");

                                // Further cleanup, in this order: every label element from "
                                // <label>" to ".</label> ", leading spaces included, is removed,
                                // then the first st-head div, then each part-name span gets its
                                // text wrapped in strong with &nbsp; padding.
                                lTitleBackStr = removeTagRepeat(lTitleBackStr, "  <label>", ".</label> ");
                                lTitleBackStr = removeTag(lTitleBackStr, "<div class=\"st-head\">", "</div>");
                                lTitleBackStr = addSpaceForAttributesRepeat(lTitleBackStr, "<span class=\"part-name\">", "</span>");

                                lDictContent = lTitleBackStr;
                                Log.d("Ivo20180321", "查字典結果 = " + lDictContent);
                                
                            } else {

                                String lBackBeginTag = "<div class=\"j-concise-trans concise-trans";
                                String lBackEndTag = "</div>";
                                // Whole-sentence path: the concise-trans prefix runs to the last
                                // </div> of the translatein section, and the translation is read
                                // from the data-sound attribute of the fontS sound button rather
                                // than from a paragraph.
                                String lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, true);

                                if (lTitleBackStr==null || lTitleBackStr.isEmpty()){
                                    lTransContent = "";
                                    mHasContent=0;
                                }else {
                                    lTransBeginTag = "<a class=\"sound-btn fontS-soundbtn\" data-sound=\"";
                                    lTransEndTag = "\" data-langs=";
                                    lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                                    
                                    // The attribute value is HTML-escaped, so &amp; and &quot; are
                                    // turned back into & and a double quote; any other entity
                                    // stays as it is.
                                    lTransContent = lTransContent.replace("&amp;", "&");
                                    lTransContent = lTransContent.replace("&quot;", "\"");
                                    Log.d("Ivo20180109", "整句翻譯結果 = " + lTransContent);

                                    // For a whole sentence both array slots carry the same text.
                                    lDictContent = lTransContent;    
                                }
                            }

                        }else {
                            lTransContent = "";
                            lDictContent = "";
                            mHasContent=0;
                        }
                    } else {
                        lTransContent = "";
                        lDictContent = "";
                        mHasContent=0;
                    }
                }
            }
        }

        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = mWhat;
            lMessage.arg1 = mHasContent;

            Log.d("Ivo20180109", "baiduContent, mHasContent = " + mHasContent);
            
            if (mHasContent == 1) {

                // String.replace changes every "width: 0px" in the dictionary HTML, not only the
                // first.
                if (lDictContent!=null && lDictContent.contains("width: 0px")){
                    lDictContent= lDictContent.replace("width: 0px","width: 50px");
                }
                Log.d("Ivo20180109", "baiduContent, 翻譯結果 = " + lTransContent);
                Log.d("Ivo20180109", "baiduContent, 字典結果 = " + lDictContent);
                String[] lResultArray=new String[2];
                lResultArray[0]=lTransContent;
                lResultArray[1]=lDictContent;
                lMessage.obj = lResultArray;
            } else {
                // arg1 is 0 here. With a matched entry the receiver gets mWhat and an empty
                // string; without one, what and arg1 become the retry labels and obj stays null,
                // so the receiver is sent back to the page check.
                if (lFoundResult != null) {
                    lMessage.obj = "";
                } else {
                    lMessage.what = mRetryMsg;
                    lMessage.arg1 = mRetryFlag;
                }
            }

            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Parses a page with no dictionary area: only a translation is extracted, and both array slots
     * receive it. The path is picked by contains tests on mDestLanguage, checked in order: "ara",
     * then "jp" or "kor", then every other code.
     */
    @JavascriptInterface
    public void baiduContentWithoutAppBar(String aString) {
        String lTransContent = "";
        String lDictContent = "";
        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
        } else {

            mHasContent = 1;
            //翻譯內容
            String lHtmlBegin = "<section class=\"translatein j-translatein\">";
            String lHtmlEnd = "</section>";

            String lTitle = findHtmlContextByTag(aString, lHtmlBegin, lHtmlEnd, false);

            String lBackBeginTag;
            String lBackEndTag;

            String lTitleBackStr;
            String lTransBeginTag;
            String lTransEndTag;

                // Arabic output sits in a paragraph with an inline right-to-left style, so the
                // opening tag has to match that style string exactly.
                if (mDestLanguage.contains("ara")) {
                    lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
                    lBackEndTag = "</div>";
                    lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);
    
                    lTransBeginTag = "<p class=\"trans-content\" style=\"margin-left:25px;margin-right:0;text-align:right;direction:rtl;\">";
                    lTransEndTag = "</p>";
                    lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                }else if (mDestLanguage.contains("jp") || mDestLanguage.contains("kor")) {
                    lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
                    lBackEndTag = "</div>";
                    lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);

                    // Only the first phonetic-output-cnt span is read here, whereas
                    // baiduContentWithoutAppBar2 joins all of them through
                    // parseHtmlContentForTranslation.
                    lTransBeginTag = "<span class=\"phonetic-output-cnt\">";
                    lTransEndTag = "</span>";
                    lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                } else {
                    // lDictTitle repeats the lookup already done for lTitle on the same input, so
                    // both hold the same section.
                    String lDictTitle = findHtmlContextByTag(aString, lHtmlBegin, lHtmlEnd, false);
                    lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
                    lBackEndTag = "</div>";
                    lTitleBackStr = findHtmlContextByTag(lDictTitle, lBackBeginTag, lBackEndTag, false);

                    // Pages that add concise-padding to the class don't match the exact opening
                    // tag above; this second lookup covers that form.
                    if (lTitleBackStr.equals("")) {
                        lBackBeginTag = "<div class=\"j-concise-trans concise-trans concise-padding\">";
                        lBackEndTag = "</div>";
                        lTitleBackStr = findHtmlContextByTag(lDictTitle, lBackBeginTag, lBackEndTag, false);
                    }

                    lTransBeginTag = "<p class=\"trans-content\">";
                    lTransEndTag = "</p>";
                    lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                }
                // arg1 stays 1 even when every lookup failed, so a non-empty page can post {"",
                // ""}.
                lDictContent = lTransContent;

        }

        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = mWhat;
            lMessage.arg1 = mHasContent;
            if (mHasContent==1){
                String[] lResultArray=new String[2];
                lResultArray[0]=lTransContent;
                lResultArray[1]=lDictContent;
                lMessage.obj = lResultArray;
            }else {
                lMessage.obj = aString;
            }

            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Translation-only counterpart of baiduContent2: the page must show a translation block, and
     * one stored entry's keyword must equal aInputSource; the text is then picked by destination
     * language. A result that ends up empty is turned into a retry message.
     */
    @JavascriptInterface
    public void baiduContentWithoutAppBar2(String aString, String aInputSource) {

        SearchEngineManager.BaiduQueryResult lFoundResult= null;
        
        String lTransContent = "";
        String lDictContent = "";

        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
        } else {

            // The suggestion block is only logged here; its lookup result is not used otherwise.
            Log.d("Ivo20180206", "建議詞組的內容為 : "  + findHtmlContextByTag(aString, "<div class=\"sug-wrap j-sug\">", "</div>", false));
            
            mHasContent = 1;
            String lTitle = "<div class=\"extend-title j-extendTitle extend-style\">";
            String lTitleEnd = "</div>";

            lTitle = findHtmlContextByTag(aString, lTitle, lTitleEnd, false);
            // Whole-sentence translation results are wrapped in the fontS section
            boolean lHasChineseSubTranslationResult=false;
            String lChineseSubResultTag="<div class=\"j-concise-trans concise-trans fontS\">";
            String l2ndVeriTag="<a href=\"javascript:void(0)\" class=\"copy-btn fontS-copybtn\"></a>";
            String l2ndVeriTag2 = "<a href=\"javascript:void(0)\" class=\"copy-btn\"></a>";
            if (aString.contains(lChineseSubResultTag)){
                if (aString.contains(l2ndVeriTag) || aString.contains(l2ndVeriTag2)){
                    lHasChineseSubTranslationResult=true;    
                }
            }
            
            if ( !lHasChineseSubTranslationResult && !aString.contains(l2ndVeriTag2)) {
                // 不包含翻譯結果
                mHasContent=0;
            }else {
                
                //翻譯內容，完整的翻譯區段
                String lHtmlBegin = "<section class=\"translatein j-translatein\">";
                String lHtmlEnd = "</section>";
                lTitle = findHtmlContextByTag(aString, lHtmlBegin, lHtmlEnd, false);
                if (lTitle==null || lTitle.isEmpty()){
                    mHasContent=0;
                }else {

                    // 來源關鍵字
                    int lBeginIndex = aString.indexOf("<div class=\"transoper\" id=\"j-transoper\">");
                    Log.d("Ivo20180109", "翻譯內容已經鎖定, beginIndex = " + lBeginIndex);

                    if (lBeginIndex > 0) {

                        //明確評估最接近正解的字串
                        String lSubString = aInputSource.replace("&amp;", "&");
                        lSubString = lSubString.replace("&quot;", "\"");
                        lSubString = lSubString.trim();

                        int lHtmlContentEnd;
                        for (SearchEngineManager.BaiduQueryResult lQuery : SearchEngineManager.mBaiduQueryResult) {

                            String lStartTag = "";
                            
                            //翻譯目標語系為阿拉伯語是一個特例
                            if (mDestLanguage.equalsIgnoreCase("ara")){
                                if (lHasChineseSubTranslationResult){
                                    if (mSrcLanguage.equalsIgnoreCase("jp") && mDestLanguage.equalsIgnoreCase("ru")){
                                        lStartTag = "<div class=\"j-concise-trans concise-trans fontS concise-padding\"><p class=\"trans-content\"";
                                    }else {
                                        lStartTag = "<div class=\"j-concise-trans concise-trans fontS\"><p class=\"trans-content\"";
                                    }
                                    
                                }else {
                                    lStartTag = "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\"";    
                                }
                            }else if (mDestLanguage.equalsIgnoreCase("jp") || mDestLanguage.equalsIgnoreCase("kor")){
                                lStartTag = "<div class=\"j-concise-trans concise-trans\"><div class=\"phonetic-output\"><div class=\"phonetic-output-item\"><em class=\"phonetic-output-pinyin\">";    
                            }else {
                                
                                if (mSrcLanguage.equalsIgnoreCase("jp") && mDestLanguage.equalsIgnoreCase("ru")){
                                    lStartTag = "<div class=\"j-concise-trans concise-trans fontS concise-padding\"><p class=\"trans-content\"";
                                }else {
                                    lStartTag = "<div class=\"j-concise-trans concise-trans\"><p class=\"trans-content\">";
                                }
                            }

                            lHtmlContentEnd = aString.indexOf(lStartTag, lBeginIndex + 40);

                            // As in baiduContent2, a whole-sentence page replaces the chosen
                            // marker with the bare class prefix.
                            if (lHasChineseSubTranslationResult) {
                                lStartTag="<div class=\"j-concise-trans concise-trans";
                                lHtmlContentEnd = aString.indexOf(lStartTag, lBeginIndex + 40);
                            }

                            Log.d("Ivo20180109", "翻譯內容已經鎖定, 是整句翻譯嗎? = " + lHasChineseSubTranslationResult);
                            Log.d("Ivo20180109", "翻譯內容已經鎖定, key3Index = " + lHtmlContentEnd);
                            Log.d("Ivo20180109", "翻譯內容已經鎖定, Key3 = " + lStartTag);

                            if (lHtmlContentEnd > 0) {
                                // This debug line checks aKeyWord for null before calling trim on it.
                                Log.d("Ivo20180119", "字串是否相等? " + (lQuery.aKeyWord != null && lQuery.aKeyWord.trim().equalsIgnoreCase(lSubString)));

                                // Unlike baiduContent2, matching is by keyword alone and the first
                                // equal keyword wins; if the marker is found but no keyword
                                // matches, arg1 stays 1 until the check after the loop sets it to
                                // 0.
                                if (lQuery.aKeyWord != null && lQuery.aKeyWord.trim().equalsIgnoreCase(lSubString)) {
                                    lFoundResult = lQuery;
                                    break;
                                }
                            } else {
                                // The marker position does not depend on lQuery, so if it is
                                // missing for one entry it is missing for all of them and every
                                // pass lands here.
                                mHasContent=0;
                            }
                        }
                        
                        Log.d("Ivo20180119", "foundQuery? " + lFoundResult);

                        if (lFoundResult!=null){

                            if (lHasChineseSubTranslationResult) {

                                String lBackBeginTag = "<div class=\"j-concise-trans concise-trans";
                                String lBackEndTag = "</div>";
                                String lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, true);

                                if (lTitleBackStr==null || lTitleBackStr.isEmpty()){
                                    lTransContent = "";
                                    mHasContent=0;
                                }else {
                                    String lTransBeginTag;
                                    String lTransEndTag;
                                    // Whole-sentence text comes from the right-to-left paragraph
                                    // for "ara", from the data-sound attribute for "zh", "jp" and
                                    // "kor", and from the plain trans-content paragraph for any
                                    // other target.
                                    if (mDestLanguage.equalsIgnoreCase("ara")){

                                        lTransBeginTag = "<p class=\"trans-content\" style=\"margin-left:25px;margin-right:0;text-align:right;direction:rtl;\">";
                                        lTransEndTag = "</p>";
                                        lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);

                                    }else if ( mDestLanguage.equalsIgnoreCase("zh") || mDestLanguage.equalsIgnoreCase("jp") || mDestLanguage.equalsIgnoreCase("kor")){

                                        lTransBeginTag = "<a class=\"sound-btn fontS-soundbtn\" data-sound=\"";
                                        lTransEndTag = "\" data-langs=";
                                        
                                        lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);

                                    }else {
                                        lTransBeginTag = "<p class=\"trans-content\">";
                                        lTransEndTag = "</p>";
                                        
                                        lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                                    }

                                    if (lTransContent!=null){
                                        lTransContent = lTransContent.replace("&amp;", "&");
                                        lTransContent = lTransContent.replace("&quot;", "\"");        
                                    }


                                    Log.d("Ivo20180109", "整句翻譯結果 = " + lTransContent);

                                    lDictContent = lTransContent;
                                }

                            } else if (mDestLanguage.contains("ara")) {
                                
                                // From here on the language tests use contains rather than
                                // equalsIgnoreCase, so any code containing "ara", "jp" or "kor"
                                // takes these branches.
                                String lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
                                String lBackEndTag = "</div>";
                                String lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);

                                String lTransBeginTag = "<p class=\"trans-content\" style=\"margin-left:25px;margin-right:0;text-align:right;direction:rtl;\">";
                                String lTransEndTag = "</p>";
                                lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                                lDictContent = lTransContent;


                            } else if (mDestLanguage.contains("jp") || mDestLanguage.contains("kor")) {
                                
                                // All phonetic-output-cnt spans in the section are joined into one
                                // string; no dictionary text is sent for these targets.
                                lTransContent = parseHtmlContentForTranslation(mDestLanguage, lTitle);
                                lDictContent = "";

                            } else {
                                String lBackBeginTag = "<div class=\"j-concise-trans concise-trans\">";
                                String lBackEndTag = "</div>";
                                String lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);

                                // Same concise-padding fallback as in baiduContentWithoutAppBar.
                                if (lTitleBackStr.equals("")) {
                                    lBackBeginTag = "<div class=\"j-concise-trans concise-trans concise-padding\">";
                                    lBackEndTag = "</div>";
                                    lTitleBackStr = findHtmlContextByTag(lTitle, lBackBeginTag, lBackEndTag, false);

                                }

                                String lTransBeginTag = "<p class=\"trans-content\">";
                                String lTransEndTag = "</p>";
                                lTransContent = findHtmlContextByTag(lTitleBackStr, lTransBeginTag, lTransEndTag, false);
                                lDictContent = lTransContent;
                            }

                        }else {
                            lTransContent = "";
                            lDictContent = "";
                            mHasContent=0;
                        }
                    } else {
                        lTransContent = "";
                        lDictContent = "";
                        mHasContent=0;
                    }

                }
            }

        }

        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = mWhat;
            lMessage.arg1 = mHasContent;

            Log.d("IvoCheckTime", "baiduContentWithoutAppBar, mHasContent = " + mHasContent);
            Log.d("IvoCheckTime", "baiduContentWithoutAppBar, translateContext = " + lTransContent);
            Log.d("IvoCheckTime", "baiduContentWithoutAppBar, dictionaryContext = " + lDictContent);

            // A match with an empty translation is turned into a failure: arg1 was already copied
            // above, but clearing lFoundResult sends control to the retry branch, which overwrites
            // both what and arg1.
            if (lTransContent==null || lTransContent.isEmpty()){
                mHasContent=0;
                lFoundResult=null;
            }
            
            if (mHasContent == 1) {
                Log.d("Ivo20180109", "baiduContentWithoutAppBar, translateContext = " + lTransContent);
                Log.d("Ivo20180109", "baiduContentWithoutAppBar, dictionaryContext = " + lDictContent);
                String[] lResultArray=new String[2];
                lResultArray[0]=lTransContent;
                lResultArray[1]=lDictContent;
                lMessage.obj = lResultArray;
            } else {
                if (lFoundResult != null) {
                    lMessage.obj = "";
                } else {
                    lMessage.what = mRetryMsg;
                    lMessage.arg1 = mRetryFlag;
                }
            }

            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Joins, without separators, the text of each phonetic-output-cnt span that follows a
     * phonetic-output-item div, scanning left to right; items holding "ab" and "cd" give "abcd".
     * An index of 0 counts as not found, and the scan stops at the first item missing its span or
     * closing tag, returning what it has gathered so far.
     */
    private String parseHtmlContentForTranslation(String aDestLang, String aHtmlContent){
        String lResult = "";
        int lBeginIndex=0;
        do {
                    
                
            // 啟始位置 
            String lStartTag = "<div class=\"phonetic-output-item\">";
            int lHtmlContentEnd = aHtmlContent.indexOf(lStartTag, lBeginIndex);
            if (lHtmlContentEnd <= 0 ){
                return lResult;
            }
            // Searching for the span from just past the item tag ties each span to this item or a
            // later one, never an earlier one.
            lHtmlContentEnd = lHtmlContentEnd + lStartTag.length();

            // 結果位置
            lStartTag = "<span class=\"phonetic-output-cnt\">";
            lHtmlContentEnd = aHtmlContent.indexOf(lStartTag, lHtmlContentEnd);

            if (lHtmlContentEnd <= 0 ){
                return lResult;
            }else {
                lHtmlContentEnd = lHtmlContentEnd + lStartTag.length();
                
                // 結束位置
                String lEndTag="</span>";
                int lEndIndex = aHtmlContent.indexOf(lEndTag, lHtmlContentEnd);
                
                if (lEndIndex <= 0){
                    return lResult;
                }
                
                lResult = lResult + aHtmlContent.substring(lHtmlContentEnd, lEndIndex);
                Log.d("Ivo20180221", "Reuslt = " + lResult);

                // The next pass starts after this span's closing tag; the loop also ends once that
                // position reaches the end of the string.
                lBeginIndex = lEndIndex + lEndTag.length();
            }

        } while (lBeginIndex < aHtmlContent.length());
        
        return lResult;
    }

    /**
     * Reports under R.id.check_html_results which container marker the page holds. The app-bar
     * marker contains "fanyi-sfr-container", so a page with it passes the first test and gives 2;
     * a page with only the plain marker gives 0, and one with neither gives -1. aString must be
     * non-null whenever a Handler is set.
     */
    @JavascriptInterface
    public void showHTML(final String aString) {
        Log.d("20180108danlog", "showHTML");
        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = R.id.check_html_results;

            if (aString.contains("fanyi-sfr-container with-middle-app-bar") && aString.contains("fanyi-sfr-container")) {
                lMessage.arg1 = 2;
            } else if (aString.contains("fanyi-sfr-container with-middle-app-bar")) {
                lMessage.arg1 = 1;
            } else if (aString.contains("fanyi-sfr-container")) {
                lMessage.arg1 = 0;
            } else {
                lMessage.arg1 = -1;
            }

            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Language-aware version of showHTML: arg1 is 2 (translation and dictionary), 1 (dictionary
     * only), 0 (translation only) or -1 (nothing yet), and the what/arg1 pair is stored as the
     * retry labels.
     */
    @JavascriptInterface
    public void showHTML2(final String aString, final String aInputSource) {
        Log.d("Ivo20180109", "ShowHTML2, aInputSource = " + aInputSource);
        if (mHandler != null) {
            Message lMessage = new Message();
            lMessage.what = R.id.check_html_results;

            // 2 needs zh on either side, mBoolNoDict false and the app-bar marker, which itself
            // contains the plain marker.
            if ((mDestLanguage.equalsIgnoreCase("zh") || mSrcLanguage.equalsIgnoreCase("zh"))
                && !mBoolNoDict && aString.contains("fanyi-sfr-container with-middle-app-bar") && aString.contains("fanyi-sfr-container")) {
                Log.d("Ivo20180109", "必須同時取得翻譯與字典結果");
                lMessage.arg1 = 2;
            } else if ((mDestLanguage.equalsIgnoreCase("zh") || mSrcLanguage.equalsIgnoreCase("zh")) && aString.contains("fanyi-sfr-container with-middle-app-bar")) {
                Log.d("Ivo20180109", "只需取得字典結果");
                lMessage.arg1 = 1;
            } else if (((mDestLanguage.equalsIgnoreCase("zh") || mSrcLanguage.equalsIgnoreCase("zh"))
                        && (mDestLanguage.equalsIgnoreCase("en") || mSrcLanguage.equalsIgnoreCase("en"))
                        && mBoolNoDict && aString.contains("fanyi-sfr-container")) || !((mDestLanguage.equalsIgnoreCase("zh")
                                    && mSrcLanguage.equalsIgnoreCase("en")) || (mDestLanguage.equalsIgnoreCase("en")
                                                && mSrcLanguage.equalsIgnoreCase("zh") && aString.contains("fanyi-sfr-container")))) {
                // Among cases not caught above, this branch is taken for any pair other than en to
                // zh and zh to en whatever the page holds. en to zh needs mBoolNoDict and the
                // plain marker; zh to en needs either both of those or no plain marker at all.
                // Example: src "en", dest "zh", mBoolNoDict false, page with only the plain marker
                // gives -1.
                Log.d("Ivo20180109", "只需取得翻譯結果");
                lMessage.arg1 = 0;
            } else {
                Log.d("Ivo20180109", "甚麼都還沒有拿到");
                lMessage.arg1 = -1;
            }

            // Storing the pair makes it the message that later failures in baiduContent2,
            // baiduContentWithoutAppBar2 and baiduContentSugItems post back.
            setRetryLabels(lMessage.what, lMessage.arg1);

            mHandler.sendMessage(lMessage);
        }
    }

    /**
     * Reads the page's suggestion drop-down and posts the meaning of its first suggestion in both
     * array slots. Failures before the visible drop-down is found set the retry labels to
     * R.id.check_html_results with flag 3; later failures post whatever retry labels are already
     * stored.
     */
    @JavascriptInterface
    public void baiduContentSugItems(String aString, String aInputSource) {

        mHasContent = 1;
        String lTransContent = "";
        String lDictContent = "";

        Log.d("Ivo20180207", "baiduContentSugItems, aHtml = " + aString);
        Log.d("Ivo20180207", "baiduContentSugItems, aInputSource = " + aInputSource);

        if (aString == null || aString.length() == 0) {
            mHasContent = 0;
            mRetryMsg = R.id.check_html_results;
            mRetryFlag = 3;
        } else {

            String lWordBeginTag = "<div class=\"sug-wrap j-sug\">";
            String lWordEndTag = "</div>";
            String lWordTitle = findHtmlContextByTag(aString, lWordBeginTag, lWordEndTag, false);

            // This first lookup matches the opening tag written with its class only, and a
            // display: none inside that block means the list is hidden.
            if (lWordTitle == null || lWordTitle.contains("display: none") || lWordTitle.isEmpty()) {
                mHasContent = 0;
                mRetryMsg = R.id.check_html_results;
                mRetryFlag = 3;
            } else {
                
                // The visible drop-down is found by its full inline style string, character for
                // character; any other rendering of that style gives "" and arg1 0.
                String lSubBeginTag = "<div class=\"sug-wrap j-sug\" style=\"display: block; transform-origin: 0px 0px 0px; opacity: 1; transform: scale(1, 1);\">";
                lWordTitle = findHtmlContextByTag(aString, lSubBeginTag, lWordEndTag, false);

                if (lWordTitle == null || lWordTitle.length() <= 0) {
                    mHasContent = 0;
                } else {
                    lWordBeginTag = "<div class=\"sug-box\">";
                    // The box ends at " </a></div>", leading space included, and the first sug-box
                    // is the one read.
                    lWordEndTag = " </a></div>";
                    lWordTitle = findHtmlContextByTag(lWordTitle, lWordBeginTag, lWordEndTag, false);

                    if (lWordTitle == null || lWordTitle.length() <= 0) {
                        mHasContent = 0;
                    } else {
                        lWordBeginTag = "<span class=\"sug-word\">";
                        lWordEndTag = "</span>";
                        findHtmlContextByTag(lWordTitle, lWordBeginTag, lWordEndTag, false);
                        
                        // Both result slots carry the suggestion meaning
                        lWordBeginTag = "<span class=\"sug-mean\">";
                        lWordEndTag = "</span>";
                        // If the suggestion has no sug-mean span both slots get "" while arg1
                        // stays 1.
                        lDictContent = findHtmlContextByTag(lWordTitle, lWordBeginTag, lWordEndTag, false);
                        lTransContent = lDictContent;
                    }
                }
            }

        }

        if (mHandler != null) {
            // obtainMessage takes a Message from the shared pool already targeted at mHandler; it
            // still has to be sent below.
            final Message lMessage = mHandler.obtainMessage();
            lMessage.what = mWhat;
            lMessage.arg1 = mHasContent;

            if (mHasContent == 1) {
                String[] lResultArray=new String[2];
                lResultArray[0]=lTransContent;
                lResultArray[1]=lDictContent;
                lMessage.obj = lResultArray;
            } else {
                // A failure replaces both what and arg1, and obj stays null.
                lMessage.what = mRetryMsg;
                lMessage.arg1 = mRetryFlag;
            }

            mHandler.sendMessage(lMessage);
        }

    }

    /**
     * Returns the text between the first aBeginTag and the following aEndTag (the first one, or
     * with aIsLastEndTag the last one in the rest of the string), tags excluded, or "" when the
     * begin tag is absent. Example: "<p>ab</p>" with "<p>" and "</p>" finds the end at 5 in the
     * substring and gives "ab". It never returns null, but aSrcString must not be null.
     */
    private String findHtmlContextByTag(String aSrcString, String aBeginTag, String aEndTag, boolean aIsLastEndTag) {
        String lResultStr = "";

        int lindexBegin = aSrcString.indexOf(aBeginTag);
        if (lindexBegin != -1) {
            String lSubStr = aSrcString.substring(lindexBegin);

            int lIndexEnd = 0;
            if (!aIsLastEndTag) {
                lIndexEnd = lSubStr.indexOf(aEndTag);
            } else {
                lIndexEnd = lSubStr.lastIndexOf(aEndTag);
            }

            // No end tag after the begin tag: nothing to extract
            if (lIndexEnd >= aBeginTag.length()) {
                // If the first end-tag occurrence overlaps the begin tag itself, the result is ""
                // rather than a later occurrence.
                lResultStr = lSubStr.substring(aBeginTag.length(), lIndexEnd);
            }
        }

        return lResultStr;
    }
    
    /**
     * Cuts out the first aBeginTag together with everything up to and including the next aEndTag
     * after it, and gives the input back unchanged if either tag is missing. Example: "a<b>x</b>c"
     * with "<b>" and "</b>" finds the end at 5 and gives "ac".
     */
    private String removeTag(String aSrcString, String aBeginTag, String aEndTag){
        String lResultStr = aSrcString;

        int lindexBegin = aSrcString.indexOf(aBeginTag);
        if (lindexBegin != -1) {

            int lIndexEnd = aSrcString.indexOf(aEndTag, aBeginTag.length() + lindexBegin);
            if (lIndexEnd != -1) {

                String lLeftString = aSrcString.substring(0, lindexBegin);
                String lRightString = aSrcString.substring(lIndexEnd + aEndTag.length());

                lResultStr=String.valueOf(lLeftString.toCharArray()) + String.valueOf(lRightString.toCharArray());
            }
        }
        
        return lResultStr;
    }
    
    /**
     * Wraps the text of every aBeginTag...aEndTag pair in "<strong>&nbsp;...&nbsp;</strong>". It
     * loops until a pass leaves the string unchanged, comparing without regard to case.
     */
    private String addSpaceForAttributesRepeat(String aSrcString, String aBeginTag, String aEndTag){
        String lResultStr = aSrcString;
        String lTargetString = aSrcString;
        int lindexBegin=0;
        do {
            // lindexBegin carries the search position across passes, so each pass looks for the
            // next pair after the one just wrapped rather than rewrapping the first.
            lindexBegin = lTargetString.indexOf(aBeginTag, lindexBegin);
            if (lindexBegin != -1) {

                int lIndexEnd = lTargetString.indexOf(aEndTag, aBeginTag.length() + lindexBegin);
                if (lIndexEnd != -1) {

                    String lLeftString = lTargetString.substring(0, lindexBegin);
                    String lRightString = lTargetString.substring(lIndexEnd + aEndTag.length());
                    String lTargetStr = lTargetString.substring(lindexBegin + aBeginTag.length(), lIndexEnd);
                    
                    lResultStr = String.valueOf(lLeftString.toCharArray()) + aBeginTag + "<strong>" + "&nbsp;" + lTargetStr + "&nbsp;" + "</strong>" + aEndTag + String.valueOf(lRightString.toCharArray());
                    // Example with the 24-character part-name tag and the 7-character "</span>":
                    // for <span class="part-name">n.</span> at index 0 the end tag is at 26 and
                    // the text "n." is 2 long, so the next search starts at 26 + 7 + 2 + 29 = 64.
                    lindexBegin = lIndexEnd + aEndTag.length() + lTargetStr.length();
                    
                    // "<strong>&nbsp;" is 14 chars and "&nbsp;</strong>" is 15 chars. If the
                    // inserted markup changes, these counts must change with it, or the search
                    // will restart inside text it already wrapped.
                    lindexBegin = lindexBegin + 14 + 15;   // <strong>&nbsp;   + &nbsp;</strong> 
                }
            }
            
            // Each wrap makes the string longer, so a found pair always makes the two differ; when
            // no further pair is found lResultStr still equals lTargetString and the loop ends.
            if (lResultStr!=null && !lResultStr.equalsIgnoreCase(lTargetString)){
                lTargetString = lResultStr;    
            }else {
                break;
            }
            
        }while (true);
        
        return lResultStr;
    }

    /**
     * Applies removeTag until a pass changes nothing, so every begin-to-end span is removed, left
     * to right. Ignoring case cannot hide a removal, because removing a non-empty span changes the
     * length.
     */
    private String removeTagRepeat(String aSrcString, String aBeginTag, String aEndTag) {
        String lResultStr = aSrcString;
        String lTargetString = aSrcString;
        do {
            lResultStr = removeTag(lTargetString, aBeginTag, aEndTag);
            
            if (lResultStr!=null && !lResultStr.equalsIgnoreCase(lTargetString)){
                lTargetString = lResultStr;    
            }else {
                break;
            }
        }while (true);
        return lResultStr;
    }
    
    /**
     * Replaces every occurrence of aBeginTag with aEndTag; the third argument is replacement text,
     * not a closing tag.
     */
    private String replaceTag(String aSrcString, String aBeginTag, String aEndTag){
        return aSrcString.replace(aBeginTag, aEndTag);
    }


}
