/*
 * Tests the Dictionary screen: typed and scanned lookups, speech, the choice of dictionary and
 * languages, web search buttons, the lookup limit without a pen, the popup menu and the phone
 * layout. The static helpers choose, start, lookUp and html are shared with DictionaryEnginesTest.
 * choose writes the Dictionary0 preferences that start's screen reads, and lookUp runs a search
 * and polls the WebView's last loadDataWithBaseURL. forgetManager clears the SearchEngineManager
 * singleton and other static state before and after each test, so each screen reads its
 * preferences afresh.
 */
package com.zenvetia.worldpenscan.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvetia.Screen;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.NornenorDBHelper;
import com.zenvetia.worldpenscan.engine.ZenvetiaEngine;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.menu.Bookmark;
import com.zenvetia.worldpenscan.menu.HelpActivity;
import com.zenvetia.worldpenscan.menu.History;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.menu.VoiceRecord;
import com.zenvetia.worldpenscan.utility.Utility;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.model.OcrecogModelTest;
import com.zenvetia.worldpenscan.utility.DBHelper;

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
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/** The Dictionary screen, started the way the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

	/** Makes absolute dictionary id the one in use, with the given pair first in its history. */
	static void choose(int dictId, String historyKey, String ocr, String trans) {
		// commit rather than apply, so the values are stored before the call returns and start
		// sees them.
		Context app = RuntimeEnvironment.getApplication();
		// Keys are built from historyKey: choose(2, "zenvetia", "en", "zh-TW") writes
		// zenvetiaHistoryOcrKey0=en and zenvetiaHistoryTransKey0=zh-TW.
		app.getSharedPreferences("Dictionary0", 0).edit().putInt("Dictionary_Index", dictId)
				.putString(historyKey + "HistoryOcrKey0", ocr).putString(historyKey + "HistoryTransKey0", trans).commit();
	}

	/**
	 * Builds the activity through create, start, postCreate and resume, leaving out the visible()
	 * step that setup() would add.
	 */
	static Dictionary start() {
		// Not made visible: the screen's layout listener asks for a new layout on every pass.
		return Robolectric.buildActivity(Dictionary.class, new Intent(RuntimeEnvironment.getApplication(), Dictionary.class))
				.create().start().postCreate(null).resume().get();
	}

	/** Types the word, presses the keyboard's search key and waits for the lookup's page. */
	static String lookUp(Dictionary screen, String word) throws Exception {
		EditText search = (EditText) screen.findViewById(R.id.dictionary_search);
		search.setText(word);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		WebView page = (WebView) screen.findViewById(R.id.dictionary_webView);
		// Up to 200 rounds of 20 ms; a page counts as finished once its HTML contains </body>,
		// otherwise the last HTML, possibly null, is returned.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String html = html(page);
			if (html != null && html.contains("</body>"))
				return html;
			Thread.sleep(20);
		}
		return html(page);
	}

	static String html(WebView page) {
		// Returns the data of the last loadDataWithBaseURL call, or null if the WebView got none.
		ShadowWebView.LoadDataWithBaseURL last = shadowOf(page).getLastLoadDataWithBaseURL();
		return last == null ? null : last.data;
	}

	/**
	 * Runs both before and after each test, so a screen never reuses a manager built for another
	 * test's preferences.
	 */
	@Before
	@After
	public void forgetManager() throws Exception {
		Field f = SearchEngineManager.class.getDeclaredField("mSearchEngineManager");
		f.setAccessible(true);
		f.set(null, null);
		SearchEngineManager.mIsUseJavaScripeGoogle = false;
		Settings.setEvaluationCount(0); // the count outlives a test's preferences
		NornenorDBHelper.NORNENOR_DB_PATH = null; // set from this test's app folder
	}

	@Test
	public void typedWordIsLookedUpShownAndKeptInHistory() throws Exception {
		// Index 2 with history key zenvetia, en to zh-TW; apple is expected to come back as 蘋果.
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		String html = lookUp(screen, "Apple");
		assertTrue(html, html.contains("蘋果"));
		DBHelper db = new DBHelper(screen);
		ArrayList<HistoryWordField> history = db.getAllHistoryWords();
		assertEquals(1, history.size());
		// The history keeps the word as typed, capital A included.
		assertEquals("Apple", history.get(0).data);

		// The same button toggles the bookmark, so the count goes to 1 and then back to 0.
		screen.findViewById(R.id.web_add_bookmark).performClick();
		assertEquals(1, db.getAllBookmarks(DBHelper.ORDOR_BY_CREATE_TIME, true).size());
		screen.findViewById(R.id.web_add_bookmark).performClick();
		assertEquals(0, db.getAllBookmarks(DBHelper.ORDOR_BY_CREATE_TIME, true).size());
	}

	@Test
	public void penScanIsReadAndItsWordLookedUp() throws Exception {
		// what main's start does before the tiles open
		Utility.initDir();
		// Loads the recognition core files that scanPenImage needs.
		OcrecogModel.initCoreFiles(RuntimeEnvironment.getApplication());
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		// The bitmap holds a printed line reading apple; the recognised text fills the search
		// field, and the lookup that follows is polled below.
		screen.scanPenImage(OcrecogModelTest.printedLine("apple"));
		assertEquals("apple", ((EditText) screen.findViewById(R.id.dictionary_search)).getText().toString());
		WebView page = (WebView) screen.findViewById(R.id.dictionary_webView);
		String html = null;
		for (int i = 0; i < 200 && (html == null || !html.contains("</body>")); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			html = html(page);
		}
		assertTrue(html, html.contains("蘋果"));
	}

	@Test
	public void wordIsSpokenAfterLookupAndByTheVoiceButton() throws Exception {
		// Clearing TtsManager's singleton makes this screen create a new TextToSpeech, whose init
		// listener is then called by hand.
		Field f = TtsManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A SUCCESS init and an available US English locale let speech go ahead.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		lookUp(screen, "apple"); // auto-speak is on by default
		assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		((EditText) screen.findViewById(R.id.dictionary_search)).setText("book");
		// The voice button speaks whatever the field holds at that moment, here book.
		screen.findViewById(R.id.dictionary_voice).performClick();
		assertEquals("book", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void chosenDictionaryAndLanguagesAreKept() throws Exception {
		// No choose here, so the screen starts from default preferences.
		Dictionary screen = start();
		screen.findViewById(R.id.dictionary_switch_lang).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SelectLangs.class.getName(), next.getComponent().getClassName());
		SelectLangs select = Robolectric.buildActivity(SelectLangs.class, next).setup().get();
		ListView dicts = (ListView) select.findViewById(R.id.select_langs_dictionary);
		// The Zenvetia row is found from the manager's list of names, and the zh-CN row by its
		// display string, not by fixed positions.
		int zenvetia = java.util.Arrays.asList(((SearchEngineManager) SearchEngineManager.getInstance(select, null)).getDictionariesName()).indexOf("Zenvetia");
		dicts.performItemClick(null, zenvetia, zenvetia);
		ListView trans = (ListView) select.findViewById(R.id.select_langs_trans);
		int chs = -1;
		for (int i = 0; i < trans.getAdapter().getCount(); i++)
			if (trans.getAdapter().getItem(i).equals(Utility.convertLangCodeToXMLString(select, "zh-CN")))
				chs = i;
		trans.performItemClick(null, chs, chs);
		Thread.sleep(200); // the manager writes its file on a thread of its own

		// Dropping the manager makes the second screen read the saved choice from storage; 书 in
		// the answer shows that zh-CN is in use.
		forgetManager();
		Dictionary again = start();
		assertTrue(SearchEngineManager.getInstance(again, null).getCurrentEngine() instanceof ZenvetiaEngine);
		assertEquals("zh-CN", SearchEngineManager.getInstance(again, null).getCurrentLang()[1]);
		assertTrue(lookUp(again, "book").contains("书"));
	}

	@Test
	public void webSearchButtonsOpenTheBrowser() {
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		// A resolve entry for this exact wiki URL lets the screen's startActivity find a browser;
		// the started intent's data must match it.
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.m.wikipedia.org/wiki/apple"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "Browser";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(browser, info);
		((EditText) screen.findViewById(R.id.dictionary_search)).setText("apple");
		screen.findViewById(R.id.dictionary_wiki_search).performClick();
		assertEquals(browser.getData(), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void withoutAPenLookupsStopAfter300() throws Exception {
		// With no pen and a count of 299, the lookup of pen still answers; the next one, book,
		// shows bt_pen_must_be_paired and adds no history row.
		Settings.initConfig(RuntimeEnvironment.getApplication());
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication());
		prefs.setCPENExist(0); // no pen ever paired
		Settings.setEvaluationCount(299);
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		assertTrue(lookUp(screen, "pen").contains("筆"));
		EditText search = (EditText) screen.findViewById(R.id.dictionary_search);
		search.setText("book");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		String message = screen.getString(R.string.bt_pen_must_be_paired);
		boolean shown = false;
		for (int i = 0; i < 100 && !shown; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			// Every shown dialog is checked; String.valueOf turns the CharSequence message into a
			// string for the comparison.
			for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
				shown |= d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		// The failure message includes the pen flag and the count, to show why no dialog appeared.
		assertTrue("pen " + Settings.getCPENExist() + " count " + Settings.getEvaluationCount(), shown);
		// Only pen reached the history, so the blocked lookup left nothing behind.
		assertEquals(1, new DBHelper(screen).getAllHistoryWords().size());
	}

	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void popupMenuOpensTheMenuScreens() {
		// The popup window is static on BaseActivity; its content view is read once and reused for
		// every tap.
		Dictionary screen = start();
		View menu = BaseActivity.mPopupWindow.getContentView();
		int[] items = { R.id.menu_level_1_item_1, R.id.menu_level_1_item_2, R.id.menu_level_1_item_3,
				R.id.menu_level_2_item_1, R.id.menu_level_2_item_2 };
		Class<?>[] screens = { Bookmark.class, History.class, VoiceRecord.class, Settings.class, HelpActivity.class };
		// a choice closes the menu: it is opened again for the next one
		for (int i = 0; i < items.length; i++) {
			screen.findViewById(R.id.menu_imageButton).performClick();
			Screen.tap(menu.findViewById(items[i]));
			// Each menu item pairs with the screen class at the same index.
			assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		screen.findViewById(R.id.menu_imageButton).performClick();
		// The last item opens a dialog titled about_title rather than a screen.
		Screen.tap(menu.findViewById(R.id.menu_level_2_item_3));
		assertEquals(screen.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Measures and lays the screen out at the phone's size by hand, as its window would be shown,
	 * and checks that each view shows inside it at a height a finger can touch.
	 */
	private static void fitFingers(Dictionary screen, int... ids) {
		View window = screen.getWindow().getDecorView();
		DisplayMetrics phone = screen.getResources().getDisplayMetrics();
		// EXACTLY specs force the decor view to the display's size, and layout at the origin
		// places the views as a window of that size would.
		window.measure(MeasureSpec.makeMeasureSpec(phone.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(phone.heightPixels, MeasureSpec.EXACTLY));
		window.layout(0, 0, phone.widthPixels, phone.heightPixels);
		for (int id : ids) {
			View view = screen.findViewById(id);
			int[] xy = new int[2];
			// Each view must be visible, at least Screen.FINGER high, and have its top-left corner
			// at or past 0,0 with its far edges within the display's width and height.
			view.getLocationInWindow(xy);
			// The failure message names the view, its position and its size.
			String where = screen.getResources().getResourceEntryName(id) + " at " + xy[0] + "," + xy[1] + " is " + view.getWidth() + "x" + view.getHeight();
			assertTrue(where, view.getVisibility() == View.VISIBLE && view.getHeight() >= Screen.FINGER && xy[0] >= 0 && xy[1] >= 0
					&& xy[0] + view.getWidth() <= phone.widthPixels && xy[1] + view.getHeight() <= phone.heightPixels);
		}
	}

	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchFieldButtonsAndPageFitThePhone() throws Exception {
		// Index 2 with en to zh-TW, as in the lookup test, so apple returns a page.
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		fitFingers(screen, R.id.dictionary_search, R.id.dictionary_switch_lang, R.id.menu_imageButton, R.id.dictionary_voice,
				R.id.dictionary_bookmark, R.id.dictionary_google_search, R.id.dictionary_wiki_search, R.id.dictionary_youtube_search,
				R.id.lang_billing_button);
		// The search field starts empty, before any lookup.
		assertEquals("", ((EditText) screen.findViewById(R.id.dictionary_search)).getText().toString());
		lookUp(screen, "Apple");
		// the word's bookmark button and the clear button show once a word is found
		fitFingers(screen, R.id.web_add_bookmark, R.id.cardholder_button_clear);
		// a WebView leaves its frame to its engine, which Robolectric lacks: the height it takes is its measured one
		assertTrue(screen.findViewById(R.id.dictionary_webView).getMeasuredHeight() > 0);
	}
}
