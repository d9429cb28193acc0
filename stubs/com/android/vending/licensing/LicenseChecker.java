package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play licence checker (a licence server that can't be had here): the
 * server never grants a licence, so every check is answered with dontAllow (after the policy
 * records the refusal), on the main thread as the real checker's callbacks arrive.
 */
public class LicenseChecker {
	private final Policy mPolicy;

	/**
	 * The key is ignored here; the library rejects a malformed one.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mPolicy.processServerResponse(Policy.NOT_LICENSED);
				callback.dontAllow();
			}
		});
	}
}
