package com.android.vending.licensing;

/**
 * Stand-in for the callback of the Google Play licensing library (a licence server that can't be
 * had here); the stand-in LicenseChecker always answers dontAllow.
 */
public interface LicenseCheckerCallback {

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	void connectFailed();

	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}
}
