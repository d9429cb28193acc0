package com.zenvetia.dictionaryaar.language;

/**
 * Whether the languages chosen for a lookup are kept as the recently used pair; a lookup made for
 * another screen (a bookmark's detail page) turns it off.
 */
public class LangManager {

    /**
     * Static, so turning it off affects every later lookup until it is set true again.
     */
    public static boolean mIsNeedSaveRecentRecogAndTransLang = true;

    public static void isNeedSaveRecentRecogAndTransLang(boolean isNeed) {
        mIsNeedSaveRecentRecogAndTransLang = isNeed;
    }
}
