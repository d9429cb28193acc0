package com.zenvetia.Lingoes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Lingoes .ld2 library (native, not to be had). Stand-in .ld2 form: UTF-8
 * text, first line the dictionary's title, then one entry a line "word<TAB>entry markup" (the
 * markup as the real library hands it out, e.g. "<C><F><H><M>int.</M></H><g>hello</g> 你好</F></C>").
 * generateInflatedAndIndexFileWithLD2File writes the title into .hdr, the words one a line into
 * .idx, the markups one a line (same order) into .inf and leaves .cross empty;
 * openIdxFileAndInflatedFileMapping reads them back (0 = opened); lookUpPhrases answers the markup
 * of a word in UTF-8, or null.
 */
public class JNISDK_Lingoes {
	private static List<String> sWords;
	private static List<String> sEntries;

	public static int generateInflatedAndIndexFileWithLD2File(String ld2, String inf, String hdr, String idx, String cross) {
		try {
			List<String> lines = Files.readAllLines(new File(ld2).toPath(), StandardCharsets.UTF_8);
			if (lines.isEmpty())
				return -1;
			List<String> words = new ArrayList<String>();
			List<String> entries = new ArrayList<String>();
			for (String line : lines.subList(1, lines.size())) {
				String[] parts = line.split("\t", 2);
				if (parts.length == 2) {
					words.add(parts[0]);
					entries.add(parts[1]);
				}
			}
			if (words.isEmpty())
				return -1;
			Files.write(new File(hdr).toPath(), lines.get(0).getBytes(StandardCharsets.UTF_8));
			Files.write(new File(idx).toPath(), words, StandardCharsets.UTF_8);
			Files.write(new File(inf).toPath(), entries, StandardCharsets.UTF_8);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public static int openIdxFileAndInflatedFileMapping(String hdr, String idx, String cross, String inf) {
		try {
			sWords = Files.readAllLines(new File(idx).toPath(), StandardCharsets.UTF_8);
			sEntries = Files.readAllLines(new File(inf).toPath(), StandardCharsets.UTF_8);
			return sWords.size() == sEntries.size() ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public static byte[] lookUpPhrases(String word) {
		if (sWords == null)
			return null;
		for (int i = 0; i < sWords.size(); i++)
			if (sWords.get(i).equalsIgnoreCase(word.trim()))
				return sEntries.get(i).getBytes(StandardCharsets.UTF_8);
		return null;
	}

	public static void closeIdxFileAndInflatedFileMapping() {
		sWords = null;
		sEntries = null;
	}
}
