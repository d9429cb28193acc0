/*
 * Loads the native ppdatabase library when the class is first initialized and exposes one native
 * entry point, Protection, with its flag and error constants. Each MODE_LIMIT value is a separate
 * bit, so a caller can combine them with OR into iLimitMode; for example, MODE_LIMIT_DATE |
 * MODE_LIMIT_IMEI gives 0x0012. The error codes are negative, grouped as -10x for string problems
 * and -20x for encoding and checksum or file problems, with ERROR_NONE equal to zero.
 */
package com.zenvetia.database;

public class JNISDK_DATABASE {
	static {
		// Runs once during class initialization; if the library can't be loaded,
		// UnsatisfiedLinkError is thrown and no member of the class can be used.
		System.loadLibrary("ppdatabase");
	}
	
	// Limitation Mode
	final public static short MODE_LIMIT_TIMES			= 0x0001;
	final public static short MODE_LIMIT_DATE			= 0x0002;
	final public static short MODE_LIMIT_MODEL			= 0x0004;
	final public static short MODE_LIMIT_MANUFACTURE	= 0x0008;
	final public static short MODE_LIMIT_IMEI			= 0x0010;
	final public static short MODE_LIMIT_NAME			= 0x0020;
	
	// Total Size of the buffer
	final public static short MAX_REPRESENT_NUMBER_LENGTH = 210;
	// Size of plain text part
	final public static short MAX_PLAINTEXT_LENGTH = 84;
	
	// Return / Error code
	final public static short ERROR_NONE = 0;
	final public static short ERROR_TIMES_STRING = -100; // Limit times, but string has error
	final public static short ERROR_DATE_STRING = -101;
	final public static short ERROR_MODEL_STRING = -102;
	final public static short ERROR_MANUFACTURE_STRING = -103;
	final public static short ERROR_IMEI_STRING = -104;
	final public static short ERROR_NAME_STRING = -105;
	
	final public static short ERROR_ENCODE_STRING_EMPTY = -200; // String is required but not assigned
	
	final public static short ERROR_TIMES_CHECKSUM = -201;
	final public static short ERROR_TIMES_OPENFILE = -202;
	
	/**
	 * The char arrays carry the limit strings that match the MODE_LIMIT bits set in iLimitMode.
	 */
	public static native int Protection(byte[] sData, char[] sTimesString, char[] sModelString,
										char[] sManufactureString, char[] sIMEIString, char[] sDateString, 
										char[] sNameString, int iLimitMode, char[] sEncodeString);
}
