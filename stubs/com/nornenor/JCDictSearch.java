package com.nornenor;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Plain stand-in for the Nornenor Japanese/Chinese dictionary library (native, not to be had).
 * IniDictJC(dir) reads "jpdict.idx" in that folder: UTF-8 text, one entry a line,
 * "word<TAB>phonetic<TAB>meaning" (Japanese and Chinese head words alike).
 * TranslateWordJC takes the word ending in NUL and answers in UTF-16LE: basic mode (0x41) the
 * meaning, other modes "@P:phonetic@E:meaning lines"; null when the word is not there.
 */
public class JCDictSearch {
	private static final HashMap<String, String[]> sEntries = new HashMap<String, String[]>();

	public static void IniDictJC(byte[] dir) {
		sEntries.clear();
		ECDictSearch.load(new File(new String(dir), "jpdict.idx"), sEntries);
	}

	public static byte[] TranslateWordJC(int mode, String word) {
		int end = word.indexOf('\0');
		String[] entry = sEntries.get(end < 0 ? word : word.substring(0, end));
		if (entry == null)
			return null;
		String meaning = entry[2].replace("\\n", System.getProperty("line.separator"));
		String result = (mode & 0x7fff) == 0x41 ? meaning : "@P:" + entry[1] + "@E:" + meaning;
		return result.getBytes(Charset.forName("UTF-16LE"));
	}

	public static void EndDictJC() {
		sEntries.clear();
	}
}
