package com.zenvetia.dictionaryaar.language;

import android.content.Context;

import java.util.LinkedList;

/**
 * The translation language list. Translation languages have no orientation forms, so a basic code
 * ("zh-TW", "en"...) is its own list code. The first entry is the selected language.
 */
public class TranslateLangManager extends BasicLangManager {

    /**
     * Most recent first. Each code appears at most once, because setLatestUsedLang removes a code
     * before re-adding it.
     */
    public LinkedList<String> mCurListIdOrder = new LinkedList<String>();

    public TranslateLangManager(Context context) {
        super(context);
    }

    public String getCurSelectLangAbbreviation() {
        return mCurListIdOrder.isEmpty() ? "" : mCurListIdOrder.getFirst();
    }

    /** Moves the code to the head of the list, which makes it the current selection. */
    public void setLatestUsedLang(String langStr) {
        // Null or empty codes are ignored and the selection stays. Otherwise [en, ja] with "ja"
        // becomes [ja, en].
        if (langStr != null && langStr.length() > 0) {
            mCurListIdOrder.remove(langStr);
            mCurListIdOrder.addFirst(langStr);
        }
    }

    @Override
    public void setLatestUsedBasicLang(String lang) {
        setLatestUsedLang(getLangStrUsedBasicLang(lang));
    }

    @Override
    public String getLangStrUsedBasicLang(String lang) {
        // Null becomes "", which setLatestUsedLang then ignores.
        return lang == null ? "" : lang;
    }
}
