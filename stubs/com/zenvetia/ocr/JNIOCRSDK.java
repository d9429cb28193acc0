package com.zenvetia.ocr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the maker's native OCR engine (libocr, JNI), which can't be had: recognition is
 * handed on to Debian's Tesseract (`tesseract IMAGE - -l LANG CONFIG`, package tesseract-ocr and
 * its tesseract-ocr-LANG data packages) and its TSV output is returned as the engine's short[]
 * result that OcrecogModel reads:
 * [0] word count, then for each word: left, top, right, bottom, length, the word's UTF-16 chars.
 * Language IDs are the kernel's (OcrecogModel callers' convertToOCRLang); flow 1033 (vertical)
 * takes Tesseract's vertical models where it has them.
 * Dictionary part: a working replacement over the public StarDict format. generateDictionaryIndex
 * checks a StarDict .idx (entries "word\0" + 32-bit big-endian offset + 32-bit big-endian size)
 * and writes it as the ".pp" index (same layout); openDictionary loads a .pp index and opens the
 * .dict it points into; queryWordInfoMulti gives up to 3 (offset, size) pairs of the entries whose
 * head word equals the word (letter case aside); queryContent reads an entry's bytes.
 * isStringInDict (the word-form lookup of the engine's own word lists) is a plain stand-in: it
 * finds no base form and answers 0.
 */
public class JNIOCRSDK {
	public static final int OCR_FLOW_VERTICAL = 0x0409;

	private static final String TESSERACT = "tesseract";
	private static String sCoreDir = null;

	/**
	 * Fills the buffer with "Tesseract:tesseract VERSION leptonica-VERSION", the form main's
	 * getKernalDate splits on ':' and the feedback mail reads as three words.
	 */
	public static void GetEngineVersion(char[] version) {
		String line = "";
		try {
			List<String> out = run(new String[] { TESSERACT, "--version" });
			for (int i = 0; i < out.size() && i < 2; i++) {
				line += " " + out.get(i).trim();
			}
		} catch (IOException e) {
		}
		String text = "Tesseract:" + line.trim();
		text.getChars(0, Math.min(text.length(), version.length), version, 0);
	}

	/** Takes the folder of the core files (the engine's config); 0 when it is there, else -1. */
	public static int InitOCR(String coreDir) {
		if (!new File(coreDir, "pen.cfg").isFile()) {
			sCoreDir = null;
			return -1;
		}
		sCoreDir = coreDir;
		return 0;
	}

	/**
	 * Recognizes a BMP/PNG file image. Returns null when the engine is not initialised, the
	 * language data is missing or Tesseract fails.
	 */
	public static short[] RecognizeImage(byte[] image, int langId, int flowOrient) {
		if (sCoreDir == null || image == null) {
			return null;
		}
		File img = new File(sCoreDir, "scan.img");
		try {
			FileOutputStream out = new FileOutputStream(img);
			out.write(image);
			out.close();
			List<String> tsv = run(new String[] { TESSERACT, img.getPath(), "-", "-l",
					tessLang(langId, flowOrient == OCR_FLOW_VERTICAL),
					new File(sCoreDir, "pen.cfg").getPath() });
			if (tsv.isEmpty() || !tsv.get(0).startsWith("level")) {
				return null;
			}
			ArrayList<Short> result = new ArrayList<Short>();
			result.add((short) 0);
			int words = 0;
			for (String row : tsv) {
				// level page_num block_num par_num line_num word_num left top width height conf text
				String[] col = row.split("\t", 12);
				if (col.length < 12 || !"5".equals(col[0])) {
					continue;
				}
				String text = col[11].trim();
				if (text.length() == 0) {
					continue;
				}
				int left = Integer.parseInt(col[6]);
				int top = Integer.parseInt(col[7]);
				result.add((short) left);
				result.add((short) top);
				result.add((short) (left + Integer.parseInt(col[8])));
				result.add((short) (top + Integer.parseInt(col[9])));
				result.add((short) text.length());
				for (int i = 0; i < text.length(); i++) {
					result.add((short) text.charAt(i));
				}
				words++;
			}
			result.set(0, (short) words);
			short[] arr = new short[result.size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = result.get(i);
			}
			return arr;
		} catch (IOException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		} finally {
			img.delete();
		}
	}

	private static String tessLang(int langId, boolean vertical) {
		switch (langId) {
		case 0x10001: return vertical ? "chi_tra_vert" : "chi_tra";
		case 0x10002: return vertical ? "chi_sim_vert" : "chi_sim";
		case 0x10003: return vertical ? "jpn_vert" : "jpn";
		case 0x04: return "kor";
		case 0x06: return "fra";
		case 0x07: return "deu";
		case 0x08: return "nld";
		case 0x09: return "ita";
		case 0x0A: return "spa";
		case 0x0B: return "swe";
		case 0x0C: return "por";
		case 0x0D: return "nor";
		case 0x0E: return "dan";
		case 0x0F: return "fin";
		case 0x10: return "tur";
		case 0x11: return "rus";
		case 0x12: return "pol";
		case 0x13: return "hun";
		case 0x14: return "slv";
		case 0x15: return "ron";
		case 0x16: return "ces";
		case 0x17: return "slk";
		case 0x18: return "hrv";
		case 0x19: return "ell";
		case 0x1B: return "ind";
		case 0x1C: return "ara";
		case 0x1E: return "vie";
		case 0x1F: return "msa";
		case 0x20: return "tha";
		case 0x21: return "hin";
		default: return "eng";
		}
	}

	private static List<String> run(String[] cmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		List<String> lines = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			lines.add(line);
		}
		r.close();
		try {
			if (p.waitFor() != 0) {
				lines.clear();
			}
		} catch (InterruptedException e) {
			lines.clear();
		}
		return lines;
	}

	// Dictionary part (StarDict books and word forms), see the class comment.
	private static TreeMap<String, List<int[]>> sIndex;
	private static RandomAccessFile sDict;

	public static int isStringInDict(int dictType, short[] word, short[] prototype) {
		return 0;
	}

	private static TreeMap<String, List<int[]>> readIndex(byte[] data) {
		TreeMap<String, List<int[]>> index = new TreeMap<String, List<int[]>>();
		int pos = 0;
		while (pos < data.length) {
			int end = pos;
			while (end < data.length && data[end] != 0)
				end++;
			if (end + 8 >= data.length)
				return null;
			String word = new String(data, pos, end - pos, StandardCharsets.UTF_8).toLowerCase();
			int offset = readInt(data, end + 1);
			int size = readInt(data, end + 5);
			List<int[]> list = index.get(word);
			if (list == null)
				index.put(word, list = new ArrayList<int[]>());
			list.add(new int[] { offset, size });
			pos = end + 9;
		}
		return index;
	}

	private static int readInt(byte[] b, int p) {
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	public static int generateDictionaryIndex(byte[] idxPath, byte[] ppPath) {
		try {
			byte[] data = Files.readAllBytes(new File(new String(idxPath, StandardCharsets.UTF_8)).toPath());
			if (data.length == 0 || readIndex(data) == null)
				return -1;
			Files.write(new File(new String(ppPath, StandardCharsets.UTF_8)).toPath(), data);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public static int openDictionary(byte[] ppPath, byte[] dictPath) {
		closeDictionary();
		try {
			sIndex = readIndex(Files.readAllBytes(new File(new String(ppPath, StandardCharsets.UTF_8)).toPath()));
			sDict = new RandomAccessFile(new String(dictPath, StandardCharsets.UTF_8), "r");
			return sIndex == null ? -1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public static void closeDictionary() {
		sIndex = null;
		try {
			if (sDict != null)
				sDict.close();
		} catch (Exception e) {
		}
		sDict = null;
	}

	public static int queryWordInfoMulti(char[] word, int[] offsetSizePairs) {
		if (sIndex == null)
			return 0;
		List<int[]> hits = sIndex.get(new String(word).trim().toLowerCase());
		int count = 0;
		if (hits != null) {
			for (int[] hit : hits) {
				if (2 * count + 1 >= offsetSizePairs.length)
					break;
				offsetSizePairs[2 * count] = hit[0];
				offsetSizePairs[2 * count + 1] = hit[1];
				count++;
			}
		}
		return count;
	}

	public static int queryContent(int offset, int size, byte[] out) {
		if (sDict == null)
			return -1;
		try {
			sDict.seek(offset);
			sDict.readFully(out, 0, Math.min(size, out.length));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
