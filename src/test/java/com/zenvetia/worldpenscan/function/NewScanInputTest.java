/*
 * Drives the NewScanInput activity under Robolectric. Each test builds a fresh screen with English
 * recognition, the right-handed layout and auto-store switched on, then feeds it rotated
 * printed-line images through scanPenImage or presses its buttons and the pen button. It then
 * checks the result field, SentenceManager, dialogs, clipboard, speech, files under Const.TEXT_DIR
 * and the stored preferences. Dialogs are reached as the latest one the shadows recorded, and the
 * main looper is idled after clicks so that work posted by a click has run before the next
 * assertion.
 */
package com.zenvetia.worldpenscan.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.bralavia.libble.BluetoothLeDataConnectActive;
import com.zenvetia.utility.raw2bmp.raw2bmp;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.SentenceManager;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.model.OcrecogModelTest;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.SentenceNode;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** The scan-to-text screen as main opens it, fed pen images of printed text recognised by Tesseract. */
@RunWith(RobolectricTestRunner.class)
public class NewScanInputTest {
	private ActivityController<NewScanInput> controller;
	private NewScanInput screen;
	/**
	 * The recognised-text field; nearly every assertion reads or seeds it.
	 */
	private EditText text;

	@Before
	public void startScreen() {
		// Storage is marked mounted before the directories are created, so the file steps below
		// run as on a device that has storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// what main's InitTask does before the tiles open, and the pen main connected
		Utility.initDir();
		OcrecogModel.initCoreFiles(RuntimeEnvironment.getApplication());
		Settings.initConfig(RuntimeEnvironment.getApplication());
		Settings.setDeviceName(BluetoothLeDataConnectActive.PEN_NAME);
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication());
		// These preferences are written before buildActivity, so the screen already has them when
		// setup() creates and resumes it.
		prefs.setScanInputRecogLanguage("en");
		prefs.setHandedness(0); // right hand, left to right
		prefs.setAutoStore(1);
		// setup() runs create, start, post-create, resume and makes the window visible, so the
		// views can be clicked at once.
		controller = Robolectric.buildActivity(NewScanInput.class, new Intent()).setup();
		screen = controller.get();
		text = screen.findViewById(R.id.scaninput_ocr_result);
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	/** A printed line as the stand-in pen hands it to the screen: read column by column, turned a quarter. */
	private static byte[] penScan(String line) throws Exception {
		// Turns the rendered line a quarter turn (90) to match how the pen hands over its image.
		return raw2bmp.PP_RotateBitmap(90, OcrecogModelTest.printedLine(line));
	}

	private static void clickDialogButton(int which) {
		// Always acts on the most recent alert dialog, so a caller must open the dialog it means
		// just before calling this.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Runs whatever the click posted, such as the dismissal or a follow-up dialog, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scannedLineIsRecognisedAppendedAndBoxed() throws Exception {
		screen.scanPenImage(penScan("Hello scanning world"));

		// Each recognised line is appended with a trailing space.
		assertEquals("Hello scanning world ", text.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.frame_imageView).getVisibility());
		SentenceNode sentence = SentenceManager.get(0);
		// The sentence is split into one node per word, and their left bounds increase across the
		// line from left to right.
		assertEquals(3, sentence.words.size());
		assertEquals("world", sentence.words.get(2).data.trim());
		assertTrue(sentence.words.get(2).leftBound > sentence.words.get(1).leftBound);

		screen.scanPenImage(penScan("second line"));
		// A second scan is added after the existing text rather than replacing it.
		assertEquals("Hello scanning world second line ", text.getText().toString());
	}

	@Test
	public void scanOverTheWordLimitIsNotAppended() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Five-character chunks stop at exactly 79995 characters (15999 repeats). Adding "Hello
		// world " (12 characters) would make 80007, which is past the 80000 named in the prompt.
		while (sb.length() < 79995)
			sb.append("word ");
		text.setText(sb);
		screen.scanPenImage(penScan("Hello world"));

		// The scan was refused, so the length is still exactly what was seeded.
		assertEquals(79995, text.length());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("80000"));
		// "clear" keeps only the new scan
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Hello world ", text.getText().toString());
	}

	@Test
	public void copyClearUndoRedoAndTextSize() throws Exception {
		text.setText("typed text");
		// Copy-all puts the whole field on the system clipboard.
		screen.findViewById(R.id.scaninput_funbtn_copyall).performClick();
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("typed text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		screen.findViewById(R.id.scaninput_funbtn_clear).performClick();
		// Clear only empties the field after its confirmation is accepted.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", text.getText().toString());

		screen.scanPenImage(penScan("Hello world"));
		// The button toggles: the first press takes the scan back out and the second restores it.
		// trim() drops the trailing space the scan leaves.
		screen.findViewById(R.id.scaninput_funbtn_undo_redo).performClick();
		assertEquals("", text.getText().toString().trim());
		screen.findViewById(R.id.scaninput_funbtn_undo_redo).performClick();
		assertEquals("Hello world", text.getText().toString().trim());

		screen.findViewById(R.id.scaninput_funbtn_text_size).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup is measured and laid out by hand at 400×60 so that the seek bar has a width to
		// map touches onto.
		popup.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		popup.layout(0, 0, 400, 60);
		SeekBar seekBar = popup.findViewById(R.id.sizePopupSeekbar);
		long now = SystemClock.uptimeMillis();
		// Down and up at x=399, the right edge of the 400-pixel layout, drag the bar to its
		// maximum.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 399, 30, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 399, 30, 0));
		// 100% is 40sp, and the size is kept for the next time
		assertEquals(100, seekBar.getProgress());
		// getTextSize() is in pixels; dividing by scaledDensity turns it back into sp.
		assertEquals(40f, text.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertEquals(100, PreferenceWPSManager.getInstance(screen).getDataInputTextSize());
	}

	@Test
	public void sharesSavesLoadsAndDeletesTextFiles() throws Exception {
		text.setText("saved words");
		screen.findViewById(R.id.scaninput_funbtn_share).performClick();
		Intent shared = shadowOf(screen).getNextStartedActivity();
		// The share may come wrapped in a chooser, so the inner send intent is taken out before
		// the text is checked.
		if (Intent.ACTION_CHOOSER.equals(shared.getAction()))
			shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("saved words", shared.getStringExtra(Intent.EXTRA_TEXT));

		screen.findViewById(R.id.scaninput_funbtn_save).performClick();
		// the file dialog: second choice saves and asks for a name
		Dialog fileDialog = ShadowDialog.getLatestDialog();
		fileDialog.findViewById(R.id.linearLayout_second).performClick();
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nameDialog).getView()).setText("notes");
		// In this name dialog it is the negative button that confirms the name and writes the
		// file.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		File saved = new File(Const.TEXT_DIR + "notes.txt");
		String content = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The saved file starts with a header that ends in a colon, followed by the field text.
		assertTrue(content, content.endsWith(":\nsaved words"));

		text.setText("");
		screen.findViewById(R.id.scaninput_funbtn_save).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.file_listview);
		// Stays -1 if "notes.txt" is not listed, so performItemClick would then fail.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("notes.txt".equals(list.getAdapter().getItem(i)))
				position = i;
		shadowOf(list).performItemClick(position);
		// Loading fills the field with the whole file, header included.
		assertEquals(content, text.getText().toString());

		text.setText("");
		screen.findViewById(R.id.scaninput_funbtn_save).performClick();
		list = ShadowDialog.getLatestDialog().findViewById(R.id.file_listview);
		// Creates the row views so that getChildAt works; the position found in the earlier
		// listing is reused here.
		shadowOf(list).populateItems();
		list.getChildAt(position).findViewById(R.id.delete_imageview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The delete icon asks first, and its positive button is labelled Delete.
		assertEquals("Delete", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(saved.exists());
	}

	@Test
	public void everyThirdChangeIsAutoStored() throws Exception {
		File autoStore = new File(Const.TEXT_DIR + "auto_store.txt");
		// Any file left by an earlier run is removed first, so that its absence after two changes
		// is meaningful.
		autoStore.delete();
		text.setText("a");
		text.setText("ab");
		// Two changes are not enough; the third one writes the field text to auto_store.txt.
		assertFalse(autoStore.exists());
		text.setText("abc");
		assertTrue(new String(Files.readAllBytes(autoStore.toPath()), StandardCharsets.UTF_8).endsWith("abc"));
	}

	@Test
	public void speaksTheText() throws Exception {
		// the system's speech engine is ready and speaks English
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// Reports the engine as initialised, as the system would once it is bound.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		screen.scanPenImage(penScan("Hello world"));
		screen.findViewById(R.id.scaninput_funbtn_voice).performClick();
		// With nothing selected, the whole field is spoken, trailing space included.
		assertEquals("Hello world ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// a word selected by dragging backwards is spoken alone
		text.setSelection(5, 0);
		screen.findViewById(R.id.scaninput_funbtn_voice).performClick();
		assertEquals("Hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void chosenLanguageIsKeptAndUsedForTheNextScan() throws Exception {
		// Opening the language list leaves this screen; pausing it records that, as a real start
		// would.
		screen.findViewById(R.id.scaninput_switch_lang).performClick();
		controller.pause();
		Intent started = shadowOf(screen).getNextStartedActivity();
		// The language list is built from the intent the screen started.
		ScanInputLanguage languages = Robolectric.buildActivity(ScanInputLanguage.class, started).setup().get();
		ListView list = languages.findViewById(R.id.listview_recog_language_select);
		// a row's box needs no word of its own: the row's words name it
		assertEquals("", ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).getText().toString());
		// The row for "de" is found through the list's id order, and clicking it stores that code
		// at once.
		shadowOf(list).performItemClick(languages.mCurListIdOrder.indexOf("de"));
		assertEquals("de", PreferenceWPSManager.getInstance(languages).getScanInputRecogLanguage());

		languages.finish();
		// Resuming the screen makes it read the stored language again before the next scan.
		controller.pause().resume();
		// German letters come through only with the German data
		screen.scanPenImage(penScan("Große Straße über"));
		assertEquals("Große Straße über ", text.getText().toString());
	}

	@Test
	public void penButtonDoesTheActionChosenInSettings() throws Exception {
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(screen);
		// the window has the focus, as on a device, so committed text reaches the field
		((ShadowViewRootImpl) Shadow.extract(text.getViewRootImpl())).callWindowFocusChanged(true);
		text.setText("one");
		text.setSelection(3);
		// Action 0 followed by action 1 on "one" with the cursor at its end leaves "one\n ".
		prefs.setBehaviorDataInputKey(0);
		screen.scanPenButton();
		shadowOf(Looper.getMainLooper()).idle();
		prefs.setBehaviorDataInputKey(1);
		screen.scanPenButton();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("one\n ", text.getText().toString());

		prefs.setBehaviorDataInputKey(5);
		screen.scanPenButton();
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		// Action 5 copies the whole field, newline and space included.
		assertEquals("one\n ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		prefs.setBehaviorDataInputKey(2);
		// Action 2 opens the clear prompt; accepting it empties the field.
		screen.scanPenButton();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", text.getText().toString());
	}
}
