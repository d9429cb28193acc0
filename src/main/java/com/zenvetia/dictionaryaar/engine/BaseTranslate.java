package com.zenvetia.dictionaryaar.engine;

import android.content.Context;

import com.zenvetia.dictionaryaar.Utility;

/**
 * Base of the online translators: holds the source and target language codes (Google form, e.g.
 * "en", "zh-TW") that the caller sets before asking for a result.
 */
public abstract class BaseTranslate {

	protected Context mContext;
	/**
	 * Start empty; public so the caller sets them directly before getTranslateResult.
	 */
	public String mSourceLangString = "";
	public String mTargetLangString = "";

	public BaseTranslate(Context aContext) {
		mContext = aContext;
	}

	public abstract String getTranslateResult(String searchWord, Utility.ShouldRequery shouldRequery);
}
