/*
 * Runs each dictionary engine through the Dictionary screen. A test either writes tiny data for
 * one engine (a SQLite table, tab-separated .dat files, sized files plus words.txt, a StarDict
 * archive or an .ld2 file) or starts a ServiceStandIn server for the online engines. It then
 * selects the engine with DictionaryTest.choose, starts the screen and checks the HTML or history
 * row that a search gives. reset clears the SearchEngineManager singleton and several static
 * settings before and after every test. The Google and Baidu tests also fetch the page a WebView
 * was told to load and replay by hand what its scripts would do.
 */
package com.zenvetia.worldpenscan.function;

import static com.zenvetia.worldpenscan.function.DictionaryTest.choose;
import static com.zenvetia.worldpenscan.function.DictionaryTest.lookUp;
import static com.zenvetia.worldpenscan.function.DictionaryTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.inventec.dreye.DreyeDefineView;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeDBHelper;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.NornenorDBHelper;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagementTest;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.MyJavaScriptInterface;
import com.zenvetia.worldpenscan.utility.Utility;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Each dictionary engine answering in the Dictionary screen from small data made here. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryEnginesTest {
	/**
	 * Set by online and stopped in reset; it stays null for the offline tests.
	 */
	private ServiceStandIn mServer;

	/**
	 * Runs both before and after each test: clearing the singleton by reflection makes the next
	 * getInstance build a new manager from the preferences that test wrote.
	 */
	@Before
	@After
	public void reset() throws Exception {
		Field f = SearchEngineManager.class.getDeclaredField("mSearchEngineManager");
		f.setAccessible(true);
		f.set(null, null);
		SearchEngineManager.mIsUseJavaScripeGoogle = false;
		SearchEngineManager.mIsUseJavaScripeBaidu = false;
		// Clearing SERVICE_HOST keeps an offline test from reaching a server left by an earlier
		// one.
		Const.SERVICE_HOST = null;
		NornenorDBHelper.NORNENOR_DB_PATH = null; // set from this test's app folder
		Settings.setEvaluationCount(0); // the count outlives a test's preferences
		if (mServer != null)
			mServer.stop();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private void online() throws Exception {
		// start(0) takes a free port; its url becomes the service host the online engines query.
		mServer = ServiceStandIn.start(0);
		Const.SERVICE_HOST = mServer.url();
	}

	/** Waits for the lookup's history row, for engines whose page comes later or elsewhere. */
	private static HistoryWordField searchAndWaitForHistory(Dictionary screen, String word) throws Exception {
		EditText search = (EditText) screen.findViewById(R.id.dictionary_search);
		search.setText(word);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return history(screen);
	}

	private static HistoryWordField history(Dictionary screen) throws Exception {
		// Up to 200 rounds: it idles first so queued work runs, then reads the history, and
		// returns null if no row appears in that time.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ArrayList<HistoryWordField> rows = new DBHelper(screen).getAllHistoryWords();
			if (!rows.isEmpty())
				return rows.get(0);
			Thread.sleep(20);
		}
		return null;
	}

	/** An en->zh-TW Collins database with one entry, enabled as the store enables it. */
	private static void collinsData() {
		// The database is made under the name collins_dict_en_zh.db in the app's data folder; the
		// dictionary column holds the UTF-8 bytes of the HTML shown for the word.
		File db = new File(app().getApplicationInfo().dataDir, "collins_dict_en_zh.db");
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("CREATE TABLE tbDictionary(id INTEGER, keyword TEXT, trans TEXT, extra TEXT, dictionary BLOB)");
		ContentValues row = new ContentValues();
		row.put("id", 1);
		row.put("keyword", "apple");
		row.put("trans", "蘋果");
		row.put("extra", "");
		row.put("dictionary", "<b>apple</b> 蘋果；蘋果樹".getBytes(StandardCharsets.UTF_8));
		d.insert("tbDictionary", null, row);
		d.close();
		CollinsEngine.updateEnableLangs(app()); // the lists are static: read this test's preferences
		// Enabling en to zh-TW is what lets choose select this engine for that pair.
		CollinsEngine.enableLang(app(), "en", "zh-TW");
	}

	@Test
	public void collins() throws Exception {
		collinsData();
		// Index 3 with history key collins; the page must carry 蘋果樹, which only the dictionary
		// column holds.
		choose(3, "collins", "en", "zh-TW");
		String html = lookUp(start(), "apple");
		assertTrue(html, html.contains("蘋果樹"));
	}

	@Test
	public void chooseDictionaryDialogLooksUpInTheChosenOne() throws Exception {
		collinsData();
		// Starts on index 2, which answers apple as <div>蘋果</div>; the bookmark button then opens
		// a chooser, and picking Collins repeats the lookup there.
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		assertTrue(lookUp(screen, "apple").contains("<div>蘋果</div>"));
		screen.findViewById(R.id.dictionary_bookmark).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The Collins row is found by its label, not by a fixed position in the chooser.
		int collins = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Collins".equals(list.getAdapter().getItem(i)))
				collins = i;
		shadowOf(dialog).clickOnItem(collins);
		WebView page = (WebView) screen.findViewById(R.id.dictionary_webView);
		String html = null;
		// Polls until the page from the second lookup carries 蘋果樹, which the first answer lacked.
		for (int i = 0; i < 200 && (html == null || !html.contains("蘋果樹")); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			html = DictionaryTest.html(page);
		}
		assertTrue(html, html.contains("蘋果樹"));
	}

	@Test
	public void nornenor() throws Exception {
		// The files go in the app's data folder, from which NORNENOR_DB_PATH is set once it has
		// been reset to null.
		String dir = app().getApplicationInfo().dataDir + "/";
		// The ecdict line holds a literal backslash-n; the assertion expects the text after it,
		// int. 喂, in a red font, and the transcription shown in brackets as [həlɔ].
		Files.write(new File(dir, "ecdict.dat").toPath(), "hello\thZlO\t你好\\nint. 喂\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "cedict.dat").toPath(), "书\tshu\tbook\n".getBytes(StandardCharsets.UTF_8));
		choose(1, "yixing", "en", "zh-CN");
		String html = lookUp(start(), "hello");
		assertTrue(html, html.contains("[həlɔ]") && html.contains("<font color=\"red\">int. 喂</font>"));
	}

	@Test
	public void drEye() throws Exception {
		// The files are made directly in DREYE_DB_TRAD_PATH, with the same names and sizes the
		// download test zips.
		File dir = new File(DrEyeDBHelper.DREYE_DB_TRAD_PATH);
		dir.mkdirs();
		String[] names = { "00010103.cod", "00010103.dec", "00010103.idx", "01010103.dat", "00010301.cod", "00010301.dec",
				"00010301.idx", "01010301.dat", "Database.doc", "dictMgr.ebd", "EcBig", "EcBig6" };
		long[] sizes = { 25344, 1300, 119892, 991015, 25344, 1348, 242580, 5659541, 387966, 8970, 0, 0 };
		for (int i = 0; i < names.length; i++) {
			// setLength gives each file its size without writing any content.
			RandomAccessFile f = new RandomAccessFile(new File(dir, names[i]), "rw");
			f.setLength(sizes[i]);
			f.close();
		}
		Files.write(new File(dir, "words.txt").toPath(), "apple\t蘋果\t<b>apple</b> 蘋果（名詞）\n".getBytes(StandardCharsets.UTF_8));
		DrEyeEngine.enableLang(app(), "en", "zh-TW");
		choose(4, "drEye", "en", "zh-TW");
		Dictionary screen = start();
		// The answer is drawn in a separate DreyeDefineView, so the test waits for the history
		// row, whose trans is the second column of words.txt.
		HistoryWordField word = searchAndWaitForHistory(screen, "apple");
		assertEquals("蘋果", word.trans);
		shadowOf(Looper.getMainLooper()).idle();
		DreyeDefineView view = (DreyeDefineView) screen.findViewById(R.id.dictionary_dreye_view);
		assertTrue(DictionaryTest.html(view).contains("蘋果（名詞）"));
	}

	@Test
	public void starDict() throws Exception {
		// initDir, and StatFs figures of 1000 blocks of 1000 bytes, all free, set up external
		// storage; importDicts must then return 0.
		Utility.initDir();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		File archive = StarDictManagementTest.makeArchive(Environment.getExternalStorageDirectory(), "hello", "你好");
		assertEquals(0, StarDict.getInstance(app()).importDicts(archive.getPath(), "test"));
		choose(6, "stardict", "en", "zh-TW");
		String html = lookUp(start(), "hello");
		assertTrue(html, html.contains("<h3>StarDict</h3><div>你好</div>"));
		// languages chosen for it are read back when the app starts again
		choose(6, "stardict", "en", "fr");
		// reset drops the manager, so the second start builds it again from stored choices, and
		// the target language read back must be fr.
		reset();
		start();
		assertEquals("fr", SearchEngineManager.getInstance(app(), null).getCurrentLang()[1]);
	}

	@Test
	public void lingoes() throws Exception {
		File ld2 = new File(Environment.getExternalStorageDirectory(), "Fruit.ld2");
		Files.write(ld2.toPath(), "Fruit\napple\t<C><F><H><M>n.</M></H><g>apple</g> 蘋果</F></C>\n".getBytes(StandardCharsets.UTF_8));
		// The Lingoes file is imported directly, without its management screen, and the import
		// must return 0.
		assertEquals(0, LingoesDict.getInstance(app()).importDicts(app(), ld2.getPath(), ld2.getPath()));
		choose(7, "lingoesdict", "en", "zh-TW");
		String html = lookUp(start(), "apple");
		assertTrue(html, html.contains("<h3>Lingoes</h3>") && html.contains("<strong>apple</strong>") && html.contains("蘋果"));
	}

	@Test
	public void yahoo() throws Exception {
		// Index 0 with en to zh-TW queries the server that online started.
		online();
		choose(0, "onLine", "en", "zh-TW");
		String html = lookUp(start(), "apple");
		assertTrue(html, html.contains("蘋果"));
	}

	/** The page the WebView was told to load, as its scripts see it (no script runs here). */
	private static Document served(WebView page, String url) throws Exception {
		// Up to 200 rounds until the shadow's last loaded URL equals the expected one; the assert
		// after the loop reports the URL actually loaded.
		for (int i = 0; i < 200 && !url.equals(shadowOf(page).getLastLoadedUrl()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// Jsoup fetches the same URL from the local server, with a 5000 ms timeout; with pretty
		// printing off, html() returns the markup without reformatting.
		Document doc = Jsoup.parse(new URL(url), 5000);
		doc.outputSettings().prettyPrint(false);
		return doc;
	}

	@Test
	public void google() throws Exception {
		online();
		// Engine 0 with en to fr is answered by Google, as the history row's searchEngine shows.
		choose(0, "onLine", "en", "fr");
		Dictionary screen = start();
		HistoryWordField word = searchAndWaitForHistory(screen, "apple");
		assertEquals("Google", word.searchEngine);
		assertEquals("pomme", word.trans);
		// then its dictionary page, whose script hands the card in gt-cc-l to the app
		Field f = Dictionary.class.getDeclaredField("mBrowserForGoogle");
		f.setAccessible(true);
		Document doc = served((WebView) f.get(screen),
				mServer.url() + "/translate.google.com/m/translate?hl=apple&fragment=en%2Ffr%2Fapple#en/fr/apple");
		assertTrue(doc.html(), doc.selectFirst(".gt-cc-l").html().contains("pomme"));
	}

	/** As the WebView would, the client hears of each resource the page loads: its basetrans request starts the poll. */
	private static void assertPolledAfterResources(WebView page, Document doc) {
		// onLoadResource is called for each element with a src attribute, in document order;
		// idling 250 ms then gives the poll time to load its javascript: URL.
		WebViewClient client = shadowOf(page).getWebViewClient();
		for (Element resource : doc.select("[src]"))
			client.onLoadResource(page, resource.absUrl("src"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.HTML_OUT.showHTML2("));
	}

	@Test
	public void baiduChosenInTheDictionaryDialogPollsItsPage() throws Exception {
		online();
		choose(0, "onLine", "en", "zh-CN");
		Dictionary screen = start();
		((EditText) screen.findViewById(R.id.dictionary_search)).setText("hello");
		screen.findViewById(R.id.dictionary_bookmark).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Baidu".equals(list.getAdapter().getItem(i)))
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		// Here the page is the screen's own mBrowser; the test below reads the WebView held by
		// SearchEngineManager instead.
		Field f = Dictionary.class.getDeclaredField("mBrowser");
		f.setAccessible(true);
		WebView page = (WebView) f.get(screen);
		assertPolledAfterResources(page, served(page, mServer.url() + "/fanyi.baidu.com/?fragment=en%2Fzh%2Fhello#en/zh/hello"));
	}

	@Test
	public void baiduIsAskedThroughItsPage() throws Exception {
		online();
		// Index 5 selects the BaiDu engine directly, with no chooser.
		choose(5, "BaiDu", "en", "zh-CN");
		Dictionary screen = start();
		EditText search = (EditText) screen.findViewById(R.id.dictionary_search);
		search.setText("hello");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Field f = SearchEngineManager.class.getDeclaredField("mBrowser");
		f.setAccessible(true);
		WebView page = (WebView) f.get(SearchEngineManager.getInstance(screen, null));
		Document doc = served(page, mServer.url() + "/fanyi.baidu.com/?fragment=en%2Fzh%2Fhello#en/zh/hello");
		assertPolledAfterResources(page, doc);
		// the polling script hands the result container and the typed word to the page's reader
		((MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("HTML_OUT")).baiduContent2(
				doc.selectFirst(".fanyi-sfr-container.with-middle-app-bar").html(), doc.getElementById("j-textarea").val());
		// The history row's trans comes from the content handed to baiduContent2.
		assertEquals("你好", history(screen).trans);
		String shown = DictionaryTest.html((WebView) screen.findViewById(R.id.dictionary_webView));
		// No %s may remain on the page, so the shown HTML must have had its placeholder filled.
		assertTrue(shown, shown.contains("你好") && !shown.contains("%s"));
	}

	@Test
	public void baiduLooksUpAnEmptyWord() {
		// Called directly with an empty word, the bundle's data must be an empty string rather
		// than null.
		BaiDuEngine engine = new BaiDuEngine();
		engine.init(app(), "en", "zh-CN");
		Bundle bundle = engine.doDictionary("", "en", "zh-CN", null);
		assertEquals("", bundle.getString("data"));
	}
}
