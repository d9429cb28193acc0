/*
 * Runs the ScanInput screen under Robolectric and hands it an image of a printed line as a pen
 * scan, then checks that the recognised words end up in the result field.
 */
package com.zenvetia.worldpenscan.function;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.model.OcrecogModelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanInputTest {

	@Test
	public void penScanIsReadIntoTheText() throws Exception {
		// Drops the singleton managers kept from earlier tests, so the screen builds them from
		// this test's application.
		TranslationTest.freshManagers();
		OcrecogModel.initCoreFiles(RuntimeEnvironment.getApplication());
		ScanInput screen = Robolectric.buildActivity(ScanInput.class).setup().get();

		// the pen's scan reaches the screen through BluetoothMain's ScanCallBack
		screen.scanPenImage(OcrecogModelTest.printedLine("Hello pen world"));
		// Runs the main looper's queued tasks so the recognised text is posted to the field before
		// the field is read.
		ShadowLooper.idleMainLooper();
		EditText text = screen.findViewById(R.id.scaninput_ocr_result);
		// Trimmed so that only the recognised words are compared, not any surrounding whitespace.
		assertEquals("Hello pen world", text.getText().toString().trim());
	}
}
