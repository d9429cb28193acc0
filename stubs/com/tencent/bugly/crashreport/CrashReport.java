package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Plain stand-in for Tencent Bugly's crash reporter (a crash-reporting service that can't be had
 * here): initialising it records the app id and reports nothing.
 */
public class CrashReport {
	private static String sAppId;

	public static void initCrashReport(Context context, String appId, boolean debug) {
		sAppId = appId;
	}

	public static void initCrashReport(Context context) {
	}
}
