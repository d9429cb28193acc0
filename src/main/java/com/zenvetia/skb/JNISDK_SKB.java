/*
 * Declares static entry points into a native library loaded when the class first initializes, with
 * size limits and integer status codes: zero for success and negative values for failures.
 */
package com.zenvetia.skb;

public class JNISDK_SKB {

	static {
		// Runs once on first use of the class, so none of the native methods can be called before
		// this load; if the library is missing, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("ppskb");
	}

	public static final int MAXBUTTONNUM = 47;
	public static final int MAXCANDIDATENUM = 2048;
	public static final int ZENVETIA_INPUTMAX = 8;

	//error code
	public static final int ERR_SUCC = 0;
	public static final int ERR_MAPFILE = -1;
	public static final int ERR_FILEPATH = -2;
	public static final int ERR_INITDATA = -3;
	public static final int ERR_AI_INITDATA = -4;
	public static final int ERR_MEMORY = -5;
	public static final int ERR_KEY_ARRAY = -6;
	public static final int ERR_KEY_ARRAY_LENGTH = -7;

	public static native int SkbConnect(byte[] mapfile,byte[] initializedata);

	public static native int SkbGetKeyIndex(char buttonselect);

	public static native int SkbGetResult(char[] button_map, char[] button_len, char[] total_button);

	public static native void SkbDisconnect();

	public static native int UpdateAIRecord(char updateindex, char[] isis_rawdata);

	public static native int RemoveAIRecord(char isis_rawdata_record, char[] isis_rawdata);

}
