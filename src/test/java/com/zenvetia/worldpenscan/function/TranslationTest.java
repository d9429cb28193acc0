/*
 * Drives the Translation screen under Robolectric against a local service. One test types Spanish
 * text and waits for the Google translation to appear in the target field. The other checks that
 * cancelling the save prompt leaves the back key asking again. Each test first clears the
 * singleton managers by reflection and points Const.SERVICE_HOST at the started server's url.
 * tearDown then clears the host and stops the server, so the next test starts from nothing.
 */
package com.zenvetia.worldpenscan.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zenvetia.stub.DictionaryStandIn;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.utility.Const;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
	/**
	 * Server started by the current test; null if a test never started one, which is why tearDown
	 * checks it.
	 */
	private ServiceStandIn mServer;

	@After
	public void tearDown() {
		// The host is static, so if it were left set, this test's address would carry over into
		// later tests.
		Const.SERVICE_HOST = null;
		if (mServer != null)
			mServer.stop();
	}

	/** The managers are singletons: start from this test's application and preferences. */
	static void freshManagers() throws Exception {
		// Each row names a class and one of its static fields; setting that field to null drops
		// the instance kept from an earlier test.
		for (Object[] f : new Object[][] {{PreferenceWPSManager.class, "mInstance"}, {Settings.class, "mSharedPref"},
				{SearchEngineManager.class, "mSearchEngineManager"}}) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			// getDeclaredField also finds non-public fields, but set on those still needs
			// setAccessible first.
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void typedTextIsTranslatedOnline() throws Exception {
		freshManagers();
		// the Google translation page (another test may have registered its own)
		ServiceStandIn.register("translate.google.com", new DictionaryStandIn.Google());
		mServer = ServiceStandIn.start(0);
		Const.SERVICE_HOST = mServer.url();
		// Google chosen in the settings
		PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication()).setTranslationEngine(0);

		Translation screen = Robolectric.buildActivity(Translation.class).setup().get();
		EditText source = screen.findViewById(R.id.translation_ocr_result);
		EditText target = screen.findViewById(R.id.translation_trans_result);
		// Spanish to English, chosen as the language screen does
		SearchEngineManager engines = screen.mEngineManager;
		// The engine's language lists are read by position, so the language codes are turned into
		// indices: es among engine 0's source languages, and en among its targets for es.
		int es = Arrays.asList(engines.getSupportedOcrLangsNameAbsoluteIdx(0)).indexOf("es");
		int en = Arrays.asList(engines.getSupportedTransLangsNameAbsoluteIdx(0, es)).indexOf("en");
		engines.setDictionaryAbsoluteIdx(null, 0, es, en);
		source.setText("hola mundo");
		// Polls at most 250 times, each time sleeping 20 ms and then running main-looper tasks up
		// to 100 ms ahead. It stops as soon as the target has text, or after about 5 seconds of
		// sleep in all.
		for (int i = 0; i < 250 && target.length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("hello world", target.getText().toString());
	}

	@Test
	public void backAsksAgainToSaveAfterThePromptIsClosedWithBack() throws Exception {
		freshManagers();
		ServiceStandIn.register("translate.google.com", new DictionaryStandIn.Google());
		mServer = ServiceStandIn.start(0);
		Const.SERVICE_HOST = mServer.url();
		Translation screen = Robolectric.buildActivity(Translation.class).setup().get();
		((EditText) screen.findViewById(R.id.translation_ocr_result)).setText("hola mundo");
		// Back with unsaved source text brings up the save prompt, which the next line reads back
		// as the latest AlertDialog.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// cancel closes the prompt the way the back key would, without pressing either of its
		// buttons.
		prompt.cancel();
		ShadowLooper.idleMainLooper();
		// the text is still unsaved, so the next back asks again
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A different dialog object shows that the second back built a new prompt instead of
		// reusing the cancelled one.
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
