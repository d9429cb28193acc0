package com.zenvetia.recognize;

import android.content.Context;

/**
 * Base of the sentence translators: holds the source and target language codes (Google form, e.g.
 * "en", "zh-TW") that RecognizeTransfer sets before asking for a result.
 */
public abstract class BaseTranslate {

	protected Context mContext;
	/**
	 * Start empty; only subclasses and this package set them.
	 */
	protected String mSourceLangString = "";
	protected String mTargetLangString = "";

	public BaseTranslate(Context context) {
		mContext = context;
	}

	public abstract String getTranslateResult(String strText);
}
