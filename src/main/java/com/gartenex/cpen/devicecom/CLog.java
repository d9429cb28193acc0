/*
 * Thin wrapper over android.util.Log: errors are always logged, while debug, info and verbose
 * messages are dropped because ENABLE_LOG is false.
 */
package com.gartenex.cpen.devicecom;

import android.util.Log;

public class CLog {
	private final static boolean ENABLE_LOG = false;
	
	public static void LogE(String tag, String text) {
		Log.e(tag, text);
	}
	
	public static void LogD(String tag, String text) {
		if(ENABLE_LOG) Log.d(tag, text);
	}
	
	public static void LogI(String tag, String text) {
		if(ENABLE_LOG) Log.i(tag, text);
	}
	
	public static void LogV(String tag, String text) {
		if(ENABLE_LOG) Log.v(tag, text);
	}
}
