/*
 * Robolectric tests of the pen button's action settings and their effect. The first test reaches
 * NewCPenBtnBehaviorSetting through NewSettings and picks a choice for three screens by its
 * visible label. It checks that CPenBtnBehaviorSetting reads the same stored values, then calls
 * scanPenButton on NewScanInput, NewTranslation and Dictionary to see the copy, clear and speak
 * choices take effect. forgetSpeechEngine runs before and after every test, clearing TtsManager's
 * static instance, and the second test builds the older settings screen directly.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.Screen;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.function.Dictionary;
import com.zenvetia.worldpenscan.function.NewScanInput;
import com.zenvetia.worldpenscan.function.NewTranslation;
import com.zenvetia.worldpenscan.manager.TtsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Locale;

// NewSettings' "button action" row, the screen it opens (rows touched where they show), and the pen button on the screens that read the choice
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenButtonTest {
	@Before
	@After
	public void forgetSpeechEngine() {
		// the app keeps one speech engine for its life: each test is a new app
		ReflectionHelpers.setStaticField(TtsManager.class, "instance", null);
	}

	/** Touches a row to open its list of choices and taps the one with that label. */
	private static void pick(Activity pen, int row, String label) {
		Screen.tap(pen.findViewById(row));
		ArrayList<View> found = new ArrayList<>();
		// The label search runs over the latest dialog's whole window, and exactly one match is
		// required, so the label must be unique there.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		((View) found.get(0).getParent()).performClick();
	}

	@Test
	public void choicesPickedByTheirLabelsAreWhatThePenButtonDoes() {
		TestStorage.freshPreferences();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		Screen.tap(settings.findViewById(R.id.button_action_linearlayout));
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(NewCPenBtnBehaviorSetting.class.getName(), started.getComponent().getClassName());

		NewCPenBtnBehaviorSetting pen = Robolectric.buildActivity(NewCPenBtnBehaviorSetting.class, started).setup().get();
		pick(pen, R.id.data_input_linearlayout, "Copy all");
		pick(pen, R.id.translation_linearlayout, "Clear");
		pick(pen, R.id.dictionary_linearlayout, "Speak the word");
		assertEquals("Clear", ((TextView) pen.findViewById(R.id.translation_sub_textview)).getText().toString());
		// the old screens read the same keys
		assertEquals(1, CPenBtnBehaviorSetting.getBehaviorOnTrans(pen));
		assertEquals(5, CPenBtnBehaviorSetting.getBehaviorOnScan(pen));

		NewScanInput scan = Robolectric.buildActivity(NewScanInput.class, new Intent()).setup().get();
		((EditText) scan.findViewById(R.id.scaninput_ocr_result)).setText("scanned text");
		// With "Copy all" chosen, the pen button must put the whole OCR result on the clipboard.
		scan.scanPenButton();
		ClipboardManager clipboard = (ClipboardManager) scan.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("scanned text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		NewTranslation translation = Robolectric.buildActivity(NewTranslation.class, new Intent()).setup().get();
		EditText source = translation.findViewById(R.id.translation_ocr_result);
		source.setText("hola");
		translation.scanPenButton();
		// Clearing asks for confirmation first; the looper is idled after the positive button so
		// the field is empty when it is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", source.getText().toString());

		// The lifecycle steps are called one by one, through resume and without making the window
		// visible.
		Dictionary dictionary = Robolectric.buildActivity(Dictionary.class, new Intent()).create().start().postCreate(null).resume().get();
		// The test marks the engine ready itself before adding Spanish and pressing the button.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the dictionary starts from Spanish
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
		((EditText) dictionary.findViewById(R.id.dictionary_search)).setText("libro");
		dictionary.scanPenButton();
		// The word spoken must be the text of the search field.
		assertEquals("libro", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void oldScreenRowsAreTitledInWords() {
		TestStorage.freshPreferences();
		// no screen starts it: the manifest's own entry
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CPenBtnBehaviorSetting.class);
		com.zenvetia.PreferenceRows.assertTitlesInWords(Robolectric.buildActivity(CPenBtnBehaviorSetting.class, intent).setup().get());
	}
}
