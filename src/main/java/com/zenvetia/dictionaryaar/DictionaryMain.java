package com.zenvetia.dictionaryaar;

/**
 * The dictionary library's main entry. Holds the flags the online engines set to tell how the
 * last dictionary result was made.
 */
public class DictionaryMain {

	/** The last dictionary result came from Google alone. */
	public static boolean mPureGoogleDict = false;
	/** The last dictionary result is Google's, to be shown through its JavaScript page. */
	public static boolean mIsGoogleJavaScriptDic = false;
}
