package com.zenvetia.dictionaryaar.web;

import android.content.Context;

/**
 * Puts dictionary result pages together for the dictionary library; keeps the context its pages
 * are read from.
 */
public class CombineHtml {

	/**
	 * Kept as given for the object's lifetime.
	 */
	private Context mContext;

	public CombineHtml(Context aContext) {
		mContext = aContext;
	}
}
