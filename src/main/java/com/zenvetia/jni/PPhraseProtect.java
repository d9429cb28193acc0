/*
 * Loads the native PhraseProtect library and exposes its phrase-information lookup.
 */
package com.zenvetia.jni;

import android.content.Context;

public class PPhraseProtect    {
    static{
        System.loadLibrary("PhraseProtect");
    }

    public static native String[] getPhraseInfo(Context context);

}
