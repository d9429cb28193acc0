package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the licensing library's server-managed policy: keeps the last server answer in its
 * preferences (obfuscated) and allows access only after a LICENSED answer.
 */
public class ServerManagedPolicy implements Policy {
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String KEY_LAST_RESPONSE = "lastResponse";
	private final PreferenceObfuscator mPreferences;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mPreferences = new PreferenceObfuscator(sp, obfuscator);
	}

	@Override
	public void processServerResponse(int response) {
		mPreferences.putString(KEY_LAST_RESPONSE, Integer.toString(response));
		mPreferences.commit();
	}

	/**
	 * No validity period or retry grace here, unlike the library's policy.
	 */
	@Override
	public boolean allowAccess() {
		return Integer.toString(LICENSED).equals(mPreferences.getString(KEY_LAST_RESPONSE, ""));
	}
}
