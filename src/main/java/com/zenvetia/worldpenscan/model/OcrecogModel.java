package com.zenvetia.worldpenscan.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.util.Log;

import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.utility.raw2bmp.raw2bmp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * OCR model over the JNIOCRSDK engine. The core files are the assets under "ocr/", copied into the
 * app's files folder, where the engine is started from. A recognition result is the engine's
 * short[]: [0] word count, then for each word left, top, right, bottom, length and its chars, so
 * result[1] is the left x of the first word.
 */
public class OcrecogModel {
	private static final String TAG = "OcrecogModel";
	private static final String CORE_ASSET_DIR = "ocr";

	private static File getCoreDir(Context context) {
		return new File(context.getFilesDir(), CORE_ASSET_DIR);
	}

	public static void removeCoreFiles(Context context) {
		// listFiles gives null when the folder is missing or unreadable, so nothing is deleted
		// then.
		File[] files = getCoreDir(context).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		// Only plain files were removed above; this folder delete fails if anything else is left
		// inside.
		getCoreDir(context).delete();
	}

	public static boolean isCoreFilesExist(Context context) {
		try {
			String[] names = context.getAssets().list(CORE_ASSET_DIR);
			// An empty or unlistable asset folder counts as not installed.
			if (names == null || names.length == 0) {
				return false;
			}
			for (String name : names) {
				// Only the presence of each file is checked, not its size or content, so a
				// truncated copy still passes.
				if (!new File(getCoreDir(context), name).isFile()) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// 將核心檔從assets複製到app目錄，再啟動引擎
	public static void initCoreFiles(Context context) {
		File dir = getCoreDir(context);
		dir.mkdirs();
		AssetManager am = context.getAssets();
		try {
			for (String name : am.list(CORE_ASSET_DIR)) {
				InputStream in = am.open(CORE_ASSET_DIR + "/" + name);
				OutputStream out = new FileOutputStream(new File(dir, name));
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "copy core files failed", e);
			// A failed copy is wiped so isCoreFilesExist reports false and the engine is never
			// started on a partial set.
			removeCoreFiles(context);
			return;
		}
		// Reached only after every asset was copied.
		initCore(context);
	}

	public static void initCore(Context context) {
		int ret = JNIOCRSDK.InitOCR(getCoreDir(context).getPath());
		// The engine's return code is only logged; callers are not told whether the start worked.
		Log.d(TAG, "initCore " + ret);
	}

	/**
	 * Turns the pen image upright for the flow orientation (1032 horizontal, 1033 vertical) and
	 * hand setting, for pens whose name has "SCANPEN"; others are passed on as they are.
	 */
	public static byte[] FixBitmapForNewPen(byte[] img, int orient, int hand, String deviceName) {
		if (img == null || deviceName == null || !deviceName.contains("SCANPEN")) {
			return img;
		}
		// Any orient other than 1033 takes the horizontal branch below.
		if (orient == 1033) {
			switch (hand) {
			case 0:
			case 2:
				return raw2bmp.PP_RotateBitmap(90, img);
			default:
				return raw2bmp.PP_RotateBitmap(270, img);
			}
		}
		switch (hand) {
		case 1:
			// The image is rotated first, then mirrored; swapping the two gives a different image.
			return raw2bmp.PP_MirrorBitmap(raw2bmp.PP_RotateBitmap(270, img), 1);
		case 2:
			return raw2bmp.PP_RotateBitmap(90, img);
		default:
			return raw2bmp.PP_RotateBitmap(270, img);
		}
	}

	public static short[] getRecogResult(byte[] bmp, int ocrLang, int orient, int hand) {
		return JNIOCRSDK.RecognizeImage(bmp, ocrLang, orient);
	}

	/** Words with their boxes ("word" String, "rect" RectF), boxes kept inside the image height. */
	public static ArrayList<HashMap<String, Object>> getWordRect(short[] result, int ocrLang,
			int orient, int bmpHeight) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int pos = 1;
		// Each word takes 5 + len shorts, so with two 3-char words the first starts at 1 and the
		// second at 9.
		for (int i = 0; i < result[0]; i++) {
			// Top and bottom are clamped to the image height; left and right are used as the
			// engine gives them.
			RectF rect = new RectF(result[pos], Math.max(0, result[pos + 1]), result[pos + 2],
					Math.min(bmpHeight, result[pos + 3]));
			int len = result[pos + 4];
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("word", wordAt(result, pos + 5, len));
			map.put("rect", rect);
			list.add(map);
			pos += 5 + len;
		}
		return list;
	}

	/** The whole text; words are joined by a space except between CJK characters. */
	public static String getRecogStrings(short[] result) {
		StringBuilder sb = new StringBuilder();
		int pos = 1;
		for (int i = 0; i < result[0]; i++) {
			int len = result[pos + 4];
			String word = wordAt(result, pos + 5, len);
			// No space is added only when both the last char so far and the word's first char are
			// CJK. Every word must have at least one char.
			if (sb.length() > 0 && !(isCJK(sb.charAt(sb.length() - 1)) && isCJK(word.charAt(0)))) {
				sb.append(' ');
			}
			sb.append(word);
			pos += 5 + len;
		}
		return sb.toString();
	}

	private static String wordAt(short[] result, int start, int len) {
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			// Each short is taken as one UTF-16 code unit.
			chars[i] = (char) result[start + i];
		}
		return new String(chars);
	}

	private static boolean isCJK(char c) {
		Character.UnicodeScript s = Character.UnicodeScript.of(c);
		return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
				|| s == Character.UnicodeScript.KATAKANA;
	}
}
