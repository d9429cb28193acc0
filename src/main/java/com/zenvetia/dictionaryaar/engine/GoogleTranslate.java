/*
 * Web translation backend on BaseTranslate. Both lookups need non-empty source and target language
 * strings and delegate the network work to WebDict. When the result is the literal "connect time
 * out", they flag the caller's ShouldRequery. getDicResult also sets static DictionaryMain flags
 * and chooses between searchYahooCHT2 and searchGoogleDic based on the language pair and whether
 * the device is in the Korean time zone.
 */
package com.zenvetia.dictionaryaar.engine;

import android.content.Context;

import com.zenvetia.dictionaryaar.DictionaryMain;
import com.zenvetia.dictionaryaar.Utility;
import com.zenvetia.dictionaryaar.WebDict;

public class GoogleTranslate extends BaseTranslate {

	/**
	 * Read once in the constructor, so a later time-zone change is not seen by this instance.
	 */
	private boolean mIsKoreanTimeTone = false;

	public GoogleTranslate(Context aContext) {
		super(aContext);
		mIsKoreanTimeTone = Utility.IsKoreanTimeZone();
	}

	@Override
	public String getTranslateResult(String searchWord, Utility.ShouldRequery shouldRequery) {
		String ret = "";

		if (mSourceLangString != null && mSourceLangString.length() > 0 &&
				mTargetLangString != null && mTargetLangString.length() > 0) {
			ret = WebDict.searchGoogleTran(mSourceLangString, mTargetLangString, searchWord, shouldRequery);

			if (ret != null && ret.length() > 0)
				if (ret.equals("connect time out"))
					if (shouldRequery != null){
						shouldRequery.setRequery(true);
					}
		}
		
		return ret;
	}

	/**
	 * searchYahooCHT2 is used only for English with Traditional Chinese outside the Korean time
	 * zone, and it clears mPureGoogleDict; every other case calls searchGoogleDic. A null, empty
	 * or timeout result is retried once with searchGoogleDic.
	 */
	public String getDicResult(String searchWord, boolean isNetwork, Utility.ShouldRequery shouldRequery) {
		String ret = "";

		if (mSourceLangString != null && mSourceLangString.length() > 0 &&
				mTargetLangString != null && mTargetLangString.length() > 0) {
			if (!mIsKoreanTimeTone && usingYahooCHT()) {
				DictionaryMain.mPureGoogleDict = false;
				ret = WebDict.searchYahooCHT2(searchWord);
			} else if (!mIsKoreanTimeTone && !usingBingKr()) {
				DictionaryMain.mIsGoogleJavaScriptDic = true;
				DictionaryMain.mPureGoogleDict = true;
				ret = WebDict.searchGoogleDic(mSourceLangString, mTargetLangString, searchWord);
			} else {
				DictionaryMain.mIsGoogleJavaScriptDic = true;
				DictionaryMain.mPureGoogleDict = true;
				ret = WebDict.searchGoogleDic(mSourceLangString, mTargetLangString, searchWord);
			}
		}
		
		if (ret == null || ret.isEmpty() || (ret.length() > 0 && ret.equals("connect time out"))){
			DictionaryMain.mIsGoogleJavaScriptDic = true;
			ret = WebDict.searchGoogleDic(mSourceLangString, mTargetLangString, searchWord);
		}

		// A null or timeout result after the retry becomes "" with a requery request, so callers
		// never see the timeout marker from this method.
		if (ret == null || ret.equals("connect time out")) {
			ret = "";
			if (shouldRequery != null){
				shouldRequery.setRequery(true);
			}
		}
		return ret;
	}

	public boolean usingYahooJP() {
		if(mSourceLangString == null || mSourceLangString.length() <= 0)
			return false;
		if(mTargetLangString == null || mTargetLangString.length() <= 0)
			return false;
		if (mSourceLangString.equals("en") && mTargetLangString.equals("ja")) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for en to zh-TW or zh-TW to en; zh-CN pairs give false.
	 */
	public boolean usingYahooCHT() {
		if(mSourceLangString == null || mSourceLangString.length() <= 0)
			return false;
		if(mTargetLangString == null || mTargetLangString.length() <= 0)
			return false;
		if ((mSourceLangString.equals("en") && mTargetLangString.equals("zh-TW"))
			||
		    (mSourceLangString.equals("zh-TW") && mTargetLangString.equals("en"))
		    ||
			(mSourceLangString.equals("en") && mTargetLangString.equals("zh-TW"))
			||
			(mSourceLangString.equals("en") && mTargetLangString.equals("zh-TW"))) {
			return true;
		}
		return false;
	}
	/**
	 * Korean on either side counts, whatever the other language is.
	 */
	public boolean usingBingKr() {
		if(mSourceLangString == null || mSourceLangString.length() <= 0)
			return false;
		if(mTargetLangString == null || mTargetLangString.length() <= 0)
			return false;
		if (mSourceLangString.equals("ko") || mTargetLangString.equals("ko")) {
			return true;
		}
		return false;
	}
}
