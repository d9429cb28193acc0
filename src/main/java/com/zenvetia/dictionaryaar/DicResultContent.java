package com.zenvetia.dictionaryaar;

/**
 * One dictionary's result for the online dictionary page: its HTML, whether the page shows it in
 * the web view, and the engine that made it.
 */
public class DicResultContent {
	/**
	 * Public fields start as null, false and 0 until the caller fills them.
	 */
	public String mHtml;
	public boolean mShowWeb;
	public int mEngine;
}
