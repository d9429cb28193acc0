package com.android.vending.licensing;

import android.content.SharedPreferences;

/**
 * Stand-in for the licensing library's preference wrapper: values are stored obfuscated.
 */
public class PreferenceObfuscator {
	private final SharedPreferences mPreferences;
	private final Obfuscator mObfuscator;
	private SharedPreferences.Editor mEditor;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		mPreferences = sp;
		mObfuscator = o;
	}

	public void putString(String key, String value) {
		if (mEditor == null)
			mEditor = mPreferences.edit();
		mEditor.putString(key, mObfuscator.obfuscate(value));
	}

	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return mObfuscator.unobfuscate(value);
		} catch (IllegalArgumentException e) {
			return defValue;
		}
	}

	public void commit() {
		if (mEditor != null) {
			mEditor.commit();
			mEditor = null;
		}
	}
}
