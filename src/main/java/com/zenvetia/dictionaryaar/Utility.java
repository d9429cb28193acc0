package com.zenvetia.dictionaryaar;

import android.content.Context;

import com.zenvetia.ppbasicsupport.NetworkUtil;

import java.util.TimeZone;

/**
 * Helpers of the dictionary library: time-zone checks and the requery flag handed to online
 * look-ups.
 */
public class Utility {

	public static boolean hasInternetConnection(Context context) {
		return NetworkUtil.isConnected(context);
	}

	/**
	 * True when the device runs on Korean time (Asia/Seoul), where the Korean dictionary sources
	 * are preferred.
	 */
	public static boolean IsKoreanTimeZone() {
		// IDs are compared exactly. "ROK" is the older tz database alias of Asia/Seoul.
		String id = TimeZone.getDefault().getID();
		return id.equals("Asia/Seoul") || id.equals("ROK");
	}

	/**
	 * Handed to an online look-up, which sets it when the service timed out and the query should
	 * be sent again.
	 */
	public static class ShouldRequery {
		private boolean mRequery = false;

		public void setRequery(boolean requery) {
			mRequery = requery;
		}
	}
}
