/*
 * Online dictionary engine that only sets its title and footer and leaves the rest to
 * BaseOnLineEngine; it accepts every language pair and returns an empty dictionary page.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.util.Log;

import com.zenvetia.worldpenscan.R;

public class GoogleEngine extends BaseOnLineEngine {

    private final String TAG = "GoogleEngine";

    /**
     * False, so log() writes nothing.
     */
    private final boolean DEBUG = false;

    @Override
    public void init(Context context, String ocrLang, String transLang) {
        mDictTitle = context.getResources().getStringArray(R.array.lang_dictionary_list)[0];
        mFooterString = context.getResources().getString(R.string.dictionary_support_by_google).toString();
        super.init(context, ocrLang, transLang);
    }

    @Override
    public boolean isSupportLang(String ocrLang, String destLang) {
        return true;
    }

    @Override
    public String getDictHtml(String key) {
        return "";
    }

    private void log(String str) {
        if (DEBUG) {
            Log.d(TAG, str);
        }
    }
}
