/*
 * Tests the JNISDK_HWR handwriting calls under NativeTestRunner with drawn strokes. connect builds
 * the core file from eight raw parts, deletes the learning file and connects, then sets 15
 * candidates and a 300x300 box. ink packs strokes into the flat short layout, and single reads the
 * candidate characters returned by HWRRecognize. The tests cover recognition by input type and
 * learning, splitting ink that holds several characters, cutting overlapped writing, and English
 * prefix completion.
 */
package com.zenvetia.ime.hwr;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenvetia.NativeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(NativeTestRunner.class)
public class JNISDK_HWRTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same bytes are passed to every recognition call.
	 */
	private final byte[] signature = "sig".getBytes();

	// joins ppenbig0..7 into ppenbig.bin as Manager.copyCoreFileForHWR does and connects as FreeWriterIme does
	private void connect() throws Exception {
		String dir = context.getApplicationInfo().dataDir + "/";
		// The parts are appended in order 0 to 7 into one file, replacing any earlier ppenbig.bin.
		try (OutputStream out = new FileOutputStream(dir + "ppenbig.bin")) {
			for (int i = 0; i < 8; i++) {
				try (InputStream in = context.getResources().openRawResource(
						context.getResources().getIdentifier("ppenbig" + i, "raw", context.getPackageName()))) {
					in.transferTo(out);
				}
			}
		}
		// The learning file is deleted, so each connect starts without records from an earlier
		// test.
		new File(dir + "ai.dat").delete();
		assertEquals(0, JNISDK_HWR.HWRConnect((dir + "ppenbig.bin").getBytes(), true, (dir + "ai.dat").getBytes(), false, null, false, null));
		JNISDK_HWR.HWRSetCandidateNum((short) 15);
		JNISDK_HWR.HWRSetBox(0, 0, 300, 300);
	}

	// strokes of (x, y) points given as flat pairs, in the IME's ink layout
	private static short[] ink(int[]... strokes) {
		short[] ink = new short[4096];
		int k = 0;
		for (int[] s : strokes) {
			for (int v : s) ink[k++] = (short) v;
			// Each stroke ends with the pair -1,-1, and the last pair's second value is then set
			// to 0. For example, ink(HORIZONTAL) is eight coordinates followed by -1, 0. At least
			// one stroke is required, because with none k - 1 is -1.
			ink[k++] = -1;
			ink[k++] = -1;
		}
		ink[k - 1] = 0;
		return ink;
	}

	/**
	 * The first stroke runs left to right across the middle of the box and the second top to
	 * bottom down its centre, so together they draw a cross.
	 */
	private static final int[] HORIZONTAL = { 20, 100, 80, 102, 150, 101, 250, 100 };
	private static final int[] VERTICAL = { 150, 20, 151, 100, 150, 200, 149, 280 };

	private String single(short[] ink) {
		// Candidates come back as pairs of chars, so a character is taken from every even slot, up
		// to the returned count n.
		char[] out = new char[31];
		int n = JNISDK_HWR.HWRRecognize(ink, out, signature);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append(out[2 * i]);
		return s.toString();
	}

	@Test
	public void recognisesStrokeShapesByTypeAndLearns() throws Exception {
		connect();
		JNISDK_HWR.HWRSetType(12039); // traditional Chinese with letters and digits
		assertEquals("一", single(ink(HORIZONTAL)).substring(0, 1));
		// The cross alone gives the candidates 十 and t.
		assertEquals("十t", single(ink(HORIZONTAL, VERTICAL))); // no symbols in this type
		JNISDK_HWR.HWRSetType(JNISDK_HWR.NUMERIC_TYPE);
		assertEquals("1", single(ink(VERTICAL)));
		JNISDK_HWR.HWRSetType(JNISDK_HWR.ALPHA_TYPE);
		assertEquals("\b", single(ink(new int[] { 250, 100, 150, 101, 20, 100 }))); // backspace gesture

		// the user picks t for 十: the next recognition offers it first, with its AI index
		short[] strokes = ink(HORIZONTAL, VERTICAL);
		assertEquals(0, JNISDK_HWR.HWRBuildAIRecord('t', 0, strokes));
		JNISDK_HWR.HWRSetType(12039);
		char[] out = new char[31];
		// Now there are two candidates: t comes first with its AI index 0 in the next slot, then
		// 十, and slot 3 holds 0xFFFF.
		assertEquals(2, JNISDK_HWR.HWRRecognize(strokes, out, signature));
		assertEquals("t0十", "" + out[0] + (int) out[1] + out[2]);
		assertEquals(0xFFFF, out[3]);
	}

	@Test
	public void multiCharacterInkIsSplitLeftToRight() throws Exception {
		connect();
		JNISDK_HWR.HWRSetType(3847);
		char[] out = new char[331];
		short[] groups = new short[180];
		// The third stroke lies right of the 300-wide box (x 320 to 480), so the ink holds the
		// cross and a separate horizontal line.
		JNISDK_HWR.HWRProcessStrokes(ink(HORIZONTAL, VERTICAL, new int[] { 320, 150, 400, 151, 480, 150 }));
		// The returned count is 2; out[0] repeats it and out[2] holds the first character.
		assertEquals(2, JNISDK_HWR.HWRFinalProcess(out, groups, signature));
		assertEquals(2, out[0]);
		assertEquals('十', out[2]);
		// The group array is checked at slots 0, 1, 6 and 7, which read 0, 2, 2 and 3.
		assertEquals("0 2 2 3", groups[0] + " " + groups[1] + " " + groups[6] + " " + groups[7]);
	}

	@Test
	public void overlappedCharactersAreCutWhereNoEntryContinues() throws Exception {
		connect();
		JNISDK_HWR.HWRSetType(3847);
		// The overlap state is reset before segmenting begins.
		JNISDK_HWR.PPHWRFinalProcessOverlap();
		char[] range = new char[2];
		short[] three = ink(HORIZONTAL, HORIZONTAL);
		// Two horizontal strokes return 1, and the range is not checked; adding a third returns 0
		// and sets the range to 0-2.
		assertEquals(1, JNISDK_HWR.PPHWROverlapWriteSegmentInk(three, (short) 20, (short) 100, new char[64], range, signature));
		three = ink(HORIZONTAL, HORIZONTAL, HORIZONTAL);
		assertEquals(0, JNISDK_HWR.PPHWROverlapWriteSegmentInk(three, (short) 20, (short) 100, new char[64], range, signature));
		assertEquals("0-2", (int) range[0] + "-" + (int) range[1]);

		char[] out = new char[256];
		// Four horizontal strokes then a vertical, with 3 and 1 as the short arguments, give two
		// results: 三十 at offset 1 and 三t at offset 6, with out[10] equal to 0.
		assertEquals(2, JNISDK_HWR.PPHWRProcessOverlap(ink(HORIZONTAL, HORIZONTAL, HORIZONTAL, HORIZONTAL, VERTICAL), (short) 3, out, (short) 1, signature));
		assertEquals("三十", new String(out, 1, 2));
		assertEquals("三t", new String(out, 6, 2));
		assertEquals(0, out[10]);
	}

	@Test
	public void predictsEnglishWordsFromThePrefix() throws Exception {
		connect();
		char[] out = new char[1500];
		// Up to 15 completions are asked for "Wh"; five come back, each preceded by \1, and the
		// string ends at the first NUL.
		assertEquals(5, JNISDK_HWR.HWRGetCorrectPrefixString("Wh\0".toCharArray(), out, (short) 15, (short) 15));
		assertEquals("\1What\1When\1Where\1Which\1Who", new String(out, 0, new String(out).indexOf(0)));
	}
}
