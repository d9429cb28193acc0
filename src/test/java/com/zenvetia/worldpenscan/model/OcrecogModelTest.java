/*
 * Tests OcrecogModel's recognition on BMP text lines drawn with java.awt. One test checks that
 * recognition yields null until the core files are copied, and the other rotates a line as the pen
 * reads it, turns it upright again and checks the words and their boxes.
 */
package com.zenvetia.worldpenscan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.zenvetia.utility.raw2bmp.raw2bmp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OcrecogModelTest {
	/**
	 * Passed unchanged as the language and direction arguments to OcrecogModel.
	 */
	private static final int ENGLISH = 0x05;
	private static final int HORIZONTAL = 1032;

	/** A line of printed text as a 24-bit BMP, drawn with a font the machine has. */
	public static byte[] printedLine(String line) throws Exception {
		// Leaves 22 px per character plus a 40 px margin at a height of 64: "Hello" gives a 150 ×
		// 64 image, wide enough for 32-point text drawn with its baseline at y 44.
		BufferedImage img = new BufferedImage(40 + 22 * line.length(), 64, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
		g.drawString(line, 16, 44);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// TYPE_3BYTE_BGR makes ImageIO write a 24-bit BMP.
		ImageIO.write(img, "bmp", out);
		return out.toByteArray();
	}

	@Test
	public void coreFilesAreCopiedBeforeRecognitionAndRemovedForANewVersion() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Removing the files first makes the test start from none, whatever an earlier test
		// copied.
		OcrecogModel.removeCoreFiles(context);
		assertFalse(OcrecogModel.isCoreFilesExist(context));
		OcrecogModel.initCore(context);
		// With the core started but no files copied, recognition is expected to give null, not an
		// empty result.
		assertNull(OcrecogModel.getRecogResult(printedLine("Hello"), ENGLISH, HORIZONTAL, 0));

		OcrecogModel.initCoreFiles(context);
		assertTrue(OcrecogModel.isCoreFilesExist(context));
		assertEquals("Hello", OcrecogModel.getRecogStrings(
				OcrecogModel.getRecogResult(printedLine("Hello"), ENGLISH, HORIZONTAL, 0)));
	}

	@Test
	public void scanPenImageIsTurnedUprightAndReadIntoWordsWithBoxes() throws Exception {
		OcrecogModel.initCoreFiles(RuntimeEnvironment.getApplication());
		// the pen reads the line column by column: its image is the page turned a quarter clockwise
		byte[] penImage = raw2bmp.PP_RotateBitmap(90, printedLine("Hello pen world"));

		// The pen name is passed with the image; the call is expected to undo the quarter turn so
		// recognition reads the line upright.
		byte[] upright = OcrecogModel.FixBitmapForNewPen(penImage, HORIZONTAL, 0, "SCANPEN-01");
		short[] result = OcrecogModel.getRecogResult(upright, ENGLISH, HORIZONTAL, 0);
		assertEquals("Hello pen world", OcrecogModel.getRecogStrings(result));

		// 64 is the height of the upright image; the boxes are checked against it below.
		ArrayList<HashMap<String, Object>> words = OcrecogModel.getWordRect(result, ENGLISH, HORIZONTAL, 64);
		assertEquals(3, words.size());
		assertEquals("pen", words.get(1).get("word"));
		RectF first = (RectF) words.get(0).get("rect");
		RectF second = (RectF) words.get(1).get("rect");
		// Ties the first box to the raw result array, whose element 1 gives its left edge.
		assertEquals(first.left, result[1], 0f);
		// Boxes must run left to right without overlap and stay within the 64-pixel height.
		assertTrue(first.right < second.left);
		assertTrue(first.top >= 0 && first.bottom <= 64);
	}
}
