package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
	@Test
	public void listOffersTheSavedRecordings() throws Exception {
		TestStorage.useThisTestsStorage();
		new File(Const.VOICE_DIR).mkdirs();
		new File(Const.VOICE_DIR, "memo.wav").createNewFile();
		new File(Const.VOICE_DIR, "notes.txt").createNewFile();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceRecord.class);
		VoiceRecord voiceRecord = Robolectric.buildActivity(VoiceRecord.class, intent).setup().get();
		voiceRecord.findViewById(R.id.voicerecord_list).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(dialog).getItems().length);
		assertEquals("memo.wav", shadowOf(dialog).getItems()[0].toString());
	}
}
