package com.zenvetia.dictionaryaar.language;

import android.content.Context;

/**
 * Base of the language lists: keeps the context that names are read from and declares the mapping
 * from a basic language code ("zh-CN", "en"...) to the list's own code.
 */
public abstract class BasicLangManager {

    /**
     * Kept as given for this object's lifetime.
     */
    protected Context mContext;

    public BasicLangManager(Context context) {
        mContext = context;
    }

    public abstract void setLatestUsedBasicLang(String lang);

    /**
     * Maps a basic code to this list's code; TranslateLangManager returns it unchanged.
     */
    public abstract String getLangStrUsedBasicLang(String lang);
}
