package com.zenvetia.jni;

/**
 * Plain stand-in for the Collins entry decoder (native, not to be had). Stand-in data form: the
 * "dictionary" blob of a tbDictionary row is the entry's HTML in UTF-8, as is. getTranslate
 * copies the first size bytes into out (as far as out reaches) and returns the count copied.
 */
public class PPTranslateCollins {
	public static int getTranslate(byte[] in, int size, byte[] out) {
		int len = Math.min(Math.min(size, in.length), out.length);
		System.arraycopy(in, 0, out, 0, len);
		return len;
	}
}
