/*
 * Translates text and looks up words through WebDict, using the source and target language codes
 * held by the base class. getTranslateResult sends text to the Baidu translation search.
 * getDicResult picks a dictionary by language pair and falls back to Baidu when the chosen one
 * fails. Both return an empty string when either language code is missing.
 */
package com.zenvetia.recognize;

import android.content.Context;

import com.zenvetia.dictionaryaar.WebDict;

public class BaiduTranslate extends BaseTranslate {
    private static final String TAG = "BaiduTranslate";

    private static final boolean DEBUG = false;
    
    /**
     * When true, getDicResult skips the Japanese and Traditional Chinese checks and goes straight
     * to the Google dictionary.
     */
    private boolean mIsKoreanTimeTone = false;
    
    public BaiduTranslate(Context context) {
        super(context);
    }

    // Get translation from Baidu translation
    @Override
    public String getTranslateResult(String strText){
        String strTransResult2 = "";
        // Both codes must be non-empty, otherwise no search is made and the empty string is
        // returned.
        if (mSourceLangString != null && mSourceLangString.length() > 0 &&
            mTargetLangString != null && mTargetLangString.length() > 0) {
            strTransResult2 = WebDict.searchBaiduTran(mSourceLangString, mTargetLangString, strText);
            // A literal "error" reply becomes empty so callers see one value for no result, while
            // a null reply is returned unchanged.
            if(strTransResult2 != null && (strTransResult2.length()>0 && strTransResult2.equals("error"))) {
                strTransResult2 = "";
            }
        }
        return strTransResult2;
    }
    
    public boolean usingYahooJP(){
        if (mSourceLangString == null || mSourceLangString.length() <= 0 || 
            mTargetLangString == null || mTargetLangString.length() <= 0) {
            return false;
        }
        if(mSourceLangString.equals("ja")|| 
           mTargetLangString.equals("ja")){
            return true;
        }
        return false;        
    }

    public boolean usingYahooCHT() {
        if (mSourceLangString == null || mSourceLangString.length() <= 0 || 
            mTargetLangString == null || mTargetLangString.length() <= 0) {
            return false;
        }
        // Only the two directions between en and zh-TW qualify, so en to zh-CN gives false.
        if((mSourceLangString.equals("en") && mTargetLangString.equals("zh-TW")) || 
           (mSourceLangString.equals("zh-TW") && mTargetLangString.equals("en"))) {
            return true;
        }        
        return false;        
    }

    public boolean usingBingKr(){
        if (mSourceLangString == null || mSourceLangString.length() <= 0 || 
            mTargetLangString == null || mTargetLangString.length() <= 0) {
            return false;
        }        
        if(mSourceLangString.equals("ko")|| 
           mTargetLangString.equals("ko")){
            return true;
        }
        return false;
    }
    
    public boolean checkBingDicSupport(){
        if(mSourceLangString == null || mSourceLangString.length() <= 0 || 
           mTargetLangString == null || mTargetLangString.length() <= 0) {
            return false;
        }
        // True only when English is on one side and one of the eight listed languages is on the
        // other, e.g. en to fr or de to en, while fr to de or en to en give false.
        if(mTargetLangString.equals("zh-TW") || 
           mTargetLangString.equals("zh-CN") ||
           mTargetLangString.equals("ja") ||
           mTargetLangString.equals("ko")||
           mTargetLangString.equals("fr") ||
           mTargetLangString.equals("de") ||
           mTargetLangString.equals("it") ||
           mTargetLangString.equals("es") ){
            if(mSourceLangString.equals("en")){
                return true;                   
            }            
        } else if (mSourceLangString.equals("zh-TW") ||
                   mSourceLangString.equals("zh-CN") ||
                   mSourceLangString.equals("ja") ||
                   mSourceLangString.equals("ko")||
                   mSourceLangString.equals("fr") ||
                   mSourceLangString.equals("de") ||
                   mSourceLangString.equals("it") ||
                   mSourceLangString.equals("es")) {
            if(mTargetLangString.equals("en")) {
                return true;
            }
        }
        return false;
    }

    public String getDicResult(String strText){
        String strDicResult = "";
        
        if (mSourceLangString == null || mSourceLangString.length() <= 0 ||
            mTargetLangString == null || mTargetLangString.length() <= 0) {
            return strDicResult;
        }

        // Records whether Baidu was already queried so the fallback does not repeat the same
        // search.
        boolean usingBaiduDict = true;
        // Order matters: ja to ko matches the Japanese branch first, so Google is used for Korean
        // only when neither side is Japanese, unless mIsKoreanTimeTone forces it.
        if(!mIsKoreanTimeTone && usingYahooJP()) {
            strDicResult = WebDict.searchYahooJPDic(strText);
            usingBaiduDict = false;
        } else if(!mIsKoreanTimeTone && usingYahooCHT()) {
            strDicResult = WebDict.searchYahooCHT2(strText);
            usingBaiduDict = false;
        } else if(mIsKoreanTimeTone || usingBingKr()) {
            strDicResult = WebDict.searchGoogleDic(mSourceLangString, mTargetLangString, strText);
            usingBaiduDict = false;
        } else {
            strDicResult = WebDict.searchBaiduDic(mSourceLangString, mTargetLangString, strText);
        }
        
        // Only null or the exact text "connect time out" triggers the fallback, and any other
        // reply is returned as is.
        if(strDicResult == null || (strDicResult.length()>0 && strDicResult.equals("connect time out"))) {
            // If another dictionary failed, fall back to the Baidu dictionary
            if(!usingBaiduDict){
                strDicResult =  WebDict.searchBaiduDic(mSourceLangString, mTargetLangString, strText);
            }
            // If Baidu fails the same way, callers get an empty string rather than null or the
            // time-out text.
            if(strDicResult == null || (strDicResult.length()>0 && strDicResult.equals("connect time out"))) {
                strDicResult = "";
            }
        }
        
        return strDicResult;
    }
}
