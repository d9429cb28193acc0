package com.inventec.dreye;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plain stand-in for the Dr.eye SDK's result view (SDK not to be had): a WebView that shows the
 * entry it finds. Stand-in data form: initDictionary(context, dbPath, licence) remembers dbPath;
 * the entries of a flag are in dbPath + "4000/words.txt" (ECCE_CHT) or "0000/words.txt"
 * (ECCE_CHS), UTF-8, one a line "word<TAB>short translation<TAB>entry HTML". The licence string
 * is not checked by the stand-in.
 */
public class DreyeDefineView extends WebView {
	private static String sDbPath;

	public DreyeDefineView(Context context) {
		super(context);
	}

	public DreyeDefineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static boolean initDictionary(Context context, String dbPath, String licence) {
		sDbPath = dbPath;
		return dbPath != null && new File(dbPath).isDirectory();
	}

	private static String[] find(String word, int flag) {
		if (sDbPath == null || word == null)
			return null;
		File file = new File(sDbPath, (flag == DictFlag.ECCE_CHT ? "4000" : "0000") + "/words.txt");
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.split("\t", 3);
				if (parts.length == 3 && parts[0].equalsIgnoreCase(word.trim()))
					return parts;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public void searchWord(String word, int flag) {
		String[] entry = find(word, flag);
		loadDataWithBaseURL(null, entry == null ? "" : entry[2], "text/html", "utf-8", null);
	}

	public String getPreviewWord(String word, int flag, int maxLength) {
		String[] entry = find(word, flag);
		if (entry == null)
			return null;
		return entry[1].length() > maxLength ? entry[1].substring(0, maxLength) : entry[1];
	}
}
