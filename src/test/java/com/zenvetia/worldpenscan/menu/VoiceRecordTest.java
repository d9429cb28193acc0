/*
 * Robolectric tests drive the VoiceRecord activity. The first stubs a mounted card with free
 * blocks registered through ShadowStatFs. It toggles recording twice, writing known bytes into the
 * temporary file that the activity holds in mFilePath. It then saves through the name dialog,
 * saves again with the suggested name, and checks which files the list dialog offers. The second
 * checks the empty name and zeroed timer on launch.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

// the voice memo screen of the dictionary's popup menu
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
	/**
	 * Depth-first search that returns the first EditText in a view tree, or null if there is none;
	 * it reaches the save dialog's name field.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void recordsSavesAndListsAMemo() throws Exception {
		TestStorage.useThisTestsStorage();
		Utility.initDir(); // as main does at start
		// a mounted card with room to spare
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// A .txt file and an empty .wav are placed beforehand; the list must offer the .wav and
		// leave out the .txt.
		new File(Const.VOICE_DIR, "notes.txt").createNewFile();
		new File(Const.VOICE_DIR, "older.wav").createNewFile();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceRecord.class);
		VoiceRecord voiceRecord = Robolectric.buildActivity(VoiceRecord.class, intent).setup().get();
		voiceRecord.findViewById(R.id.voicerecord_record).performClick();
		// what the microphone wrote to the temporary file
		File recorded = new File((String) ReflectionHelpers.getField(voiceRecord, "mFilePath"));
		byte[] sound = { 1, 2, 3, 4 };
		Files.write(recorded.toPath(), sound);
		// The second click stops the recording before saving.
		voiceRecord.findViewById(R.id.voicerecord_record).performClick();

		voiceRecord.findViewById(R.id.voicerecord_finish).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(voiceRecord.getString(R.string.save_file_name), shadowOf(save).getTitle().toString());
		// Checking the title against a literal as well as the resource ties this test to the
		// English strings.
		assertEquals("Save file", shadowOf(save).getTitle().toString());
		findEditText(save.getWindow().getDecorView()).setText("memo");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Posted work is run before the file is read back.
		ShadowLooper.idleMainLooper();
		assertArrayEquals(sound, Files.readAllBytes(new File(Const.VOICE_DIR, "memo.3gpp").toPath()));
		// saved again under the name it suggests
		voiceRecord.findViewById(R.id.voicerecord_finish).performClick();
		// Accepting without typing a name must overwrite memo.3gpp with the same bytes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(sound, Files.readAllBytes(new File(Const.VOICE_DIR, "memo.3gpp").toPath()));

		voiceRecord.findViewById(R.id.voicerecord_list).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// the recorder writes 3GPP, and a memo saved under the older name is still offered
		java.util.List<String> items = new java.util.ArrayList<>();
		for (CharSequence item : shadowOf(list).getItems())
			items.add(item.toString());
		// Sorted because the order of the dialog's items is not asserted, only their set.
		java.util.Collections.sort(items);
		assertEquals(java.util.List.of("memo.3gpp", "older.wav"), items);
	}

	@Test
	public void opensWithNoNameAndTheTimerAtZero() {
		// as the dictionary's popup menu starts it
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), VoiceRecord.class);
		VoiceRecord voiceRecord = Robolectric.buildActivity(VoiceRecord.class, intent).setup().get();
		// The intent carries no extras, so the name field must start empty.
		assertEquals("", ((TextView) voiceRecord.findViewById(R.id.voicerecord_filename)).getText().toString());
		// the form the timer is written in
		assertEquals("00:00", ((TextView) voiceRecord.findViewById(R.id.voicerecord_timer)).getText().toString());
	}
}
