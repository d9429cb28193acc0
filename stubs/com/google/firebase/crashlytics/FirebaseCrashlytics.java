package com.google.firebase.crashlytics;

/**
 * Plain stand-in for Firebase Crashlytics (a crash-reporting service that can't be had here): it
 * keeps the collection switch the app sets and reports nothing.
 */
public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
	private boolean mCollectionEnabled;

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		mCollectionEnabled = enabled;
	}
}
