/*
 * Tests the NewTranslation activity under Robolectric against a ServiceStandIn server started for
 * each test. Both a system property and Const.SERVICE_HOST point at that server, and setUp clears
 * the static preference holders so that every test starts as a first launch. Tests set any
 * preferences first and then call startScreen. They type into or scan into the source field and
 * use awaitResult, which advances the main looper past the typing delay and polls for the reply.
 * They then check the target field, toasts, dialogs, saved files, speech and stored preferences.
 * tearDown shuts down the screen and the server and clears both host settings.
 */
package com.zenvetia.worldpenscan.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenvetia.recognize.RecognizeLanguageSetting;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.OcrecogModel;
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
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The translation screen as main opens it (no extras), translating through the stand-in Google
 * and Baidu services on 127.0.0.1. On first use the device language (English) is the target and
 * Spanish the source, with Google.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTranslationTest {
	/**
	 * A new server for each test, stopped in tearDown.
	 */
	private ServiceStandIn service;
	private ActivityController<NewTranslation> controller;
	private NewTranslation screen;
	/**
	 * source is the recognised text and result is the translation written by the screen.
	 */
	private EditText source, result;

	@Before
	public void setUp() throws Exception {
		// Started before the screen exists, so its url is known when the host is set.
		service = ServiceStandIn.start(0);
		// Both the property and the constant are set so the screen sees the server's url whichever
		// one it reads.
		System.setProperty("worldpenscan.service.host", service.url());
		Const.SERVICE_HOST = service.url();
		// the app keeps its preferences in statics for its life: start each test as a new app
		setStatic(PreferenceWPSManager.class, "mInstance", null);
		// Clearing the cached shared preferences as well as the manager instance forces both to be
		// loaded again for the next screen.
		setStatic(Settings.class, "mSharedPref", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// what main's InitTask does before the tiles open
		Utility.initDir();
		OcrecogModel.initCoreFiles(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Null when a test fails before startScreen has run.
		if (controller != null)
			controller.pause().stop().destroy();
		service.stop();
		// Clears both host settings so that the next test sets its own server.
		System.clearProperty("worldpenscan.service.host");
		Const.SERVICE_HOST = null;
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField throws NoSuchFieldException when the name does not match, which fails
		// the test in setUp.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Google with the recognition language of that number and the translation language given. */
	private static void useLanguages(int recognizeNumber, String translation) {
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication());
		// Turning first use off means the engine and languages set here are the ones the screen
		// starts with.
		prefs.setIsFirstUseTranslate(false);
		// Engine 0 is Google in these tests; the Baidu choice below is stored as 6.
		prefs.setTranslationEngine(0);
		prefs.setGoogleRecognizeLanguage(recognizeNumber);
		prefs.setGoogleTranslateLanguage(translation);
	}

	private void startScreen() {
		// Built with an empty intent, as main opens it, so the screen falls back on the stored
		// preferences.
		controller = Robolectric.buildActivity(NewTranslation.class, new Intent()).setup();
		screen = controller.get();
		source = screen.findViewById(R.id.translation_ocr_result);
		result = screen.findViewById(R.id.translation_trans_result);
	}

	/** Lets the typing delay pass and waits for the translation to come back. */
	private void awaitResult(String expected) throws InterruptedException {
		// The one-second advance of the looper clock lets the typing delay expire and the request
		// go out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Then up to 250 rounds of 20 ms, about 5 s of real time, are spent waiting for the
		// network reply. Each round idles the looper so that a posted result reaches the field.
		for (int i = 0; i < 250 && !expected.equals(result.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails with the last text seen if the reply never matched.
		assertEquals(expected, result.getText().toString());
	}

	/** A line of printed text as the pen hands it over: a 24-bit BMP. */
	private static byte[] printedLine(String line) throws Exception {
		// The width grows by 22 px per character plus a 40 px margin. For "hola mañana" (11
		// characters) that is 40 + 242 = 282 px, by 64 px high. The three-byte BGR type makes the
		// BMP 24-bit.
		BufferedImage img = new BufferedImage(40 + 22 * line.length(), 64, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
		// Drawn from x=16 on a baseline of 44, which keeps 32-point glyphs inside the 64-pixel
		// height.
		g.drawString(line, 16, 44);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "bmp", out);
		return out.toByteArray();
	}

	private static void clickDialogButton(int which) {
		// Always acts on the most recent alert dialog, then idles so that the click's posted work
		// has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedTextIsTranslatedAndOfflineShowsTheMessage() throws Exception {
		startScreen();
		// On first use the button shows source > target, here Spanish to English.
		assertEquals("Spanish > English", ((Button) screen.findViewById(R.id.translation_switch_lang)).getText().toString());
		source.setText("hola mundo");
		awaitResult("hello world");

		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next edit only raises the toast and the earlier translation
		// stays on screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		source.setText("hola");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(screen.getString(R.string.internet_disable_title), ShadowToast.getTextOfLatestToast());
		assertEquals("hello world", result.getText().toString());
	}

	@Test
	public void sameLanguageIsCopiedAcross() throws Exception {
		// horizontal Traditional Chinese to Traditional Chinese: the orientation is no difference
		useLanguages(0x10001, "zh-TW");
		startScreen();
		// The server is stopped, so the matching text can only come from copying the source
		// across, not from a request.
		service.stop();
		source.setText("你好，世界");
		awaitResult("你好，世界");
	}

	@Test
	public void languagesAndEngineChosenInTheSettingAreKeptAndUsed() throws Exception {
		startScreen();
		screen.findViewById(R.id.translation_switch_lang).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The language button opens the recognise-language setting.
		assertEquals(RecognizeLanguageSetting.class.getName(), intent.getComponent().getClassName());

		Activity setting = Robolectric.buildActivity(RecognizeLanguageSetting.class, intent).setup().get();
		setting.findViewById(R.id.recognize_language_setting_engine).performClick();
		// Picking Baidu in the engine dialog is what makes the stored engine 6 below.
		ShadowDialog.getLatestDialog().findViewById(R.id.translation_engine_baidu).performClick();
		ListView recog = setting.findViewById(R.id.recognize_language_setting_recog_listview);
		ListView trans = setting.findViewById(R.id.recognize_language_setting_trans_listview);
		shadowOf(recog).performItemClick(indexOf(recog, "English"));
		shadowOf(trans).performItemClick(indexOf(trans, "Traditional Chinese"));
		// Back finishes the setting and leaves its result code and intent behind.
		setting.onBackPressed();
		assertTrue(setting.isFinishing());

		// The two activities are built separately, so the setting's result is passed to the screen
		// by hand.
		shadowOf(screen).receiveResult(intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		assertEquals("English > Traditional Chinese", ((Button) screen.findViewById(R.id.translation_switch_lang)).getText().toString());
		source.setText("good morning");
		// The translation now comes from the Baidu path with the new pair.
		awaitResult("好早晨");

		// the next visit starts with the same choice
		controller.pause().stop().destroy();
		startScreen();
		assertEquals("English > Traditional Chinese", ((Button) screen.findViewById(R.id.translation_switch_lang)).getText().toString());
		// A fresh screen shows the same pair, read back from the stored preferences.
		assertEquals(6, PreferenceWPSManager.getInstance(screen).getTranslationEngine());
	}

	private static int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i)))
				return i;
		// Names the missing entry, so a renamed language shows up clearly in the failure.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void scanIsTranslatedThenUndoneByThePenButton() throws Exception {
		// first use on an English phone: printed Spanish
		startScreen();
		screen.scanPenImage(printedLine("hola mañana"));
		// The scanned line lands in the source with a trailing space, and the translation follows.
		assertEquals("hola mañana ", source.getText().toString());
		awaitResult("hello morning");

		// pen button action 0: undo, then redo
		screen.scanPenButton();
		// With the stored action, the first press takes the scan back out and the second puts it
		// back.
		assertEquals("", source.getText().toString());
		screen.scanPenButton();
		assertEquals("hola mañana ", source.getText().toString());
	}

	@Test
	public void savedFileHoldsBothTextsAndLoadsBack() throws Exception {
		startScreen();
		source.setText("hola");
		awaitResult("hello");
		screen.findViewById(R.id.translation_funbtn_save).performClick();
		Dialog fileDialog = ShadowDialog.getLatestDialog();
		fileDialog.findViewById(R.id.linearLayout_second).performClick();
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nameDialog).getView()).setText("trans");
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		File saved = new File(Const.TEXT_DIR + "trans.txt");
		String content = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The file holds the source language label and text, then the target language label and
		// translation, with no trailing newline.
		assertEquals(screen.getString(R.string.ocr_lang) + " Spanish:\nhola\n" + screen.getString(R.string.trans_lang)
				+ " English:\nhello", content);

		screen.findViewById(R.id.translation_funbtn_clear).performClick();
		AlertDialog clearDialog = ShadowAlertDialog.getLatestAlertDialog();
		// the prompt asks in words and its button says what it does
		assertEquals("Clear all the text?", screen.getString(R.string.clear_message));
		assertEquals(screen.getString(R.string.clear_message), shadowOf(clearDialog).getMessage().toString());
		assertEquals("Clear", screen.getString(R.string.clear_title));
		assertEquals(screen.getString(R.string.clear_title), clearDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", source.getText().toString());
		screen.findViewById(R.id.translation_funbtn_save).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.file_listview);
		shadowOf(list).performItemClick(indexOf(list, "trans.txt"));
		// Loading puts the whole saved file into the source field and closes the file dialog.
		assertEquals(content, source.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		source.setText("");
		screen.findViewById(R.id.translation_funbtn_save).performClick();
		list = ShadowDialog.getLatestDialog().findViewById(R.id.file_listview);
		// Creates the row views so that the delete icon of the found row can be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(indexOf(list, "trans.txt")).findViewById(R.id.delete_imageview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Delete", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming Delete removes the file from disk.
		assertFalse(saved.exists());
	}

	@Test
	public void penButtonDoesTheActionChosenInSettings() throws Exception {
		startScreen();
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(screen);
		// the window has the focus, as on a device, so committed text reaches the field
		((ShadowViewRootImpl) Shadow.extract(source.getViewRootImpl())).callWindowFocusChanged(true);
		source.setText("holamundo");
		// Cursor between "hola" and "mundo"; action 4 inserts a space there.
		source.setSelection(4);
		prefs.setBehaviorTransKey(4);
		screen.scanPenButton();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hola mundo", source.getText().toString());

		prefs.setBehaviorTransKey(1);
		screen.scanPenButton();
		// the prompt closed with back comes again on the next press
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		screen.scanPenButton();
		// The next press opens the prompt again, and this time accepting it clears the field.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", source.getText().toString());
	}

	@Test
	public void scanOverTheLimitAsksAgainAfterThePromptIsClosedWithBack() throws Exception {
		startScreen();
		StringBuilder sb = new StringBuilder();
		// 99 chunks make 495 characters; the scan's "hola mañana " (12 characters) would bring it
		// to 507, over the 500 in the prompt.
		while (sb.length() < 495)
			sb.append("hola ");
		source.setText(sb);
		screen.scanPenImage(printedLine("hola mañana"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().contains("500"));
		prompt.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		screen.scanPenImage(printedLine("hola mañana"));
		// A second refused scan builds a new prompt rather than reusing the cancelled one.
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void speechIsRefusedOnlyWhereBaiduHasNoVoice() throws Exception {
		// Registering German lets the speech engine accept the source language set below.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
		useLanguages(7, "en");
		startScreen();
		// the speech engine reports itself ready, as Android does once it is bound
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		source.setText("hallo");
		screen.findViewById(R.id.translation_funbtn_voice).performClick();
		// The speech engine gets the source text as typed.
		assertEquals("hallo", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// Baidu has no Italian voice
		shadowOf(Looper.getMainLooper()).idle();
		// The first screen is closed so that a new one starts with the Baidu setting written next.
		controller.pause().stop().destroy();
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication());
		prefs.setTranslationEngine(6);
		prefs.setBaiduRecognizeLanguageID(9);
		startScreen();
		source.setText("ciao");
		screen.findViewById(R.id.translation_funbtn_voice).performClick();
		// Speech is refused with a toast instead of being sent to the engine; the toast must match
		// both the resource and the literal wording.
		assertEquals(screen.getString(R.string.tts_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("This text cannot be read aloud.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyThirdTranslationIsAutoStored() throws Exception {
		File autoStore = new File(Const.TEXT_DIR + "auto_store.txt");
		autoStore.delete();
		startScreen();
		source.setText("hola");
		awaitResult("hello");
		source.setText("hola mundo");
		awaitResult("hello world");
		// Two translations write nothing; the third appends both texts to auto_store.txt.
		assertFalse(autoStore.exists());
		source.setText("mundo");
		awaitResult("world");
		String content = new String(Files.readAllBytes(autoStore.toPath()), StandardCharsets.UTF_8);
		// The stored entry ends with the source text, then the target label and the translation,
		// in the same layout as a saved file.
		assertTrue(content, content.endsWith(":\nmundo\n" + screen.getString(R.string.trans_lang) + " English:\nworld"));
	}

	@Test
	public void shareSendsBothTextsAndTextSizeIsKept() throws Exception {
		startScreen();
		source.setText("hola");
		awaitResult("hello");
		screen.findViewById(R.id.translation_funbtn_share).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Here the share always comes as a chooser, and the send intent inside it carries the
		// text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(screen.getString(R.string.ocr_lang) + " Spanish:\nhola\n" + screen.getString(R.string.trans_lang)
				+ " English:\nhello", send.getStringExtra(Intent.EXTRA_TEXT));

		screen.findViewById(R.id.translation_funbtn_text_size).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		// Laid out at 400×60 so that a touch at x=399 drags the bar to its maximum.
		popup.layout(0, 0, 400, 60);
		SeekBar seekBar = popup.findViewById(R.id.sizePopupSeekbar);
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 399, 30, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 399, 30, 0));
		// 100% is 40sp for both texts, and the size is kept for the next time
		float scaled = screen.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(40f, source.getTextSize() / scaled, 0.01f);
		assertEquals(40f, result.getTextSize() / scaled, 0.01f);
		// The chosen size is stored under the translation screen's own key, separate from the scan
		// screen's.
		assertEquals(100, PreferenceWPSManager.getInstance(screen).getTranslationTextSize());
	}
}
