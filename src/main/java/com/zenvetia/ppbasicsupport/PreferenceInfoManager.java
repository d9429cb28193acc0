/*
 * Keeps one privacy flag in the app's default SharedPreferences through a single lazily created
 * instance, whose context is used only on the first getInstance call.
 */
package com.zenvetia.ppbasicsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// the privacy-policy choice kept in the default preferences
public class PreferenceInfoManager {
	private static final String PRIVACY_VALUE = "PRIVACY_VALUE";

	private static PreferenceInfoManager mInstance = null;
	private SharedPreferences mPreferences;

	private PreferenceInfoManager(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static PreferenceInfoManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new PreferenceInfoManager(context);
		return mInstance;
	}

	public boolean getPrivacyValue() {
		// Reads false until setPrivacyValue has stored a value.
		return mPreferences.getBoolean(PRIVACY_VALUE, false);
	}

	public void setPrivacyValue(boolean value) {
		// apply makes the new value visible to reads at once and saves it in the background.
		mPreferences.edit().putBoolean(PRIVACY_VALUE, value).apply();
	}
}
