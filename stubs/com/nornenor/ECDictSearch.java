package com.nornenor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Plain stand-in for the Nornenor English/Chinese dictionary library (native, not to be had).
 * IniDict(dir) reads "ecdict.dat" and "cedict.dat" in that folder: UTF-8 text, one entry a line,
 * "word<TAB>phonetic<TAB>meaning" (meaning lines separated by "\n" written as two characters).
 * TranslateWord answers in GB2312: basic mode (0x41) "word:meaning", other modes
 * "word@P:phonetic@E:meaning lines"; null when the word is not there.
 */
public class ECDictSearch {
	private static final HashMap<String, String[]> sEntries = new HashMap<String, String[]>();

	public static void IniDict(byte[] dir) {
		sEntries.clear();
		String path = new String(dir);
		for (String name : new String[] { "ecdict.dat", "cedict.dat" })
			load(new File(path, name), sEntries);
	}

	static void load(File file, HashMap<String, String[]> entries) {
		if (!file.exists())
			return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\t", 3);
				if (parts.length == 3)
					entries.put(parts[0].toLowerCase(), parts);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String answer(String[] entry, int mode) {
		if ((mode & 0x7fff) == 0x41)
			return entry[0] + ":" + entry[2].replace("\\n", " ");
		return entry[0] + "@P:" + entry[1] + "@E:" + entry[2].replace("\\n", System.getProperty("line.separator"));
	}

	public static byte[] TranslateWord(int mode, byte[] word) {
		Charset gb = Charset.forName("GB2312");
		String[] entry = sEntries.get(new String(word, gb).trim().toLowerCase());
		return entry == null ? null : answer(entry, mode).getBytes(gb);
	}

	public static void EndDict() {
		sEntries.clear();
	}
}
