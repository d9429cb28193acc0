/*
 * Robolectric tests of DetailContent, the screen opened for one word and its translation. Each
 * test starts a local HTTP service through ServiceStandIn and points Const.SERVICE_HOST at it, so
 * the lookup address the activity loads begins with that service's url(). tearDown clears the
 * host, stops the service if mServer was set and registers the plain Google handler again.
 * opened() builds the launch intent and loaded() waits for the WebView's first load. The first
 * test follows one lookup into the stored bookmark, then tries the dictionary switch, the voice
 * button and the Wikipedia button; the second checks that the buttons can be tapped on a
 * phone-sized screen.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.zenvetia.Screen;
import com.zenvetia.stub.DictionaryStandIn;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DetailContentTest {
	/**
	 * Holds the service started by the running test; it stays null if a test never starts one, and
	 * tearDown checks for that.
	 */
	private ServiceStandIn mServer;

	@After
	public void tearDown() {
		// Cleared first because the host is a static field the activity reads when it builds
		// lookup addresses.
		Const.SERVICE_HOST = null;
		if (mServer != null)
			mServer.stop();
		// the counting page below stands in for the shared stand-in only in this test
		ServiceStandIn.register("translate.google.com", new DictionaryStandIn.Google());
	}

	/** The extras History and Bookmark send for a word with no page kept */
	private static Intent opened() {
		// The id "b1" matches the bookmark the first test stores, and the empty webContent leaves
		// the activity with no page, so it looks the word up.
		return new Intent(RuntimeEnvironment.getApplication(), DetailContent.class)
				.putExtra("id", "b1").putExtra("data", "apple").putExtra("dataLang", "en")
				.putExtra("trans", "pomme").putExtra("transLang", "fr").putExtra("searchEngine", "Google")
				.putExtra("webContent", "").putExtra("useLocalTTS", 0);
	}

	/** Waits until the page of the word's new lookup is loaded. */
	private static WebView loaded(DetailContent detail) throws InterruptedException {
		WebView page = detail.findViewById(R.id.detail_webview);
		// Polls up to 250 times at 20 ms, about five seconds, idling the main looper on each pass
		// so posted work can run; the page is returned even if nothing loaded, leaving the failure
		// to the caller's assertion.
		for (int i = 0; i < 250 && shadowOf(page).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return page;
	}

	@Test
	public void requeriesTheWordAndStoresTheNewPage() throws Exception {
		TestStorage.freshPreferences();
		// the Google translation pages, counting the lookups
		final AtomicInteger lookups = new AtomicInteger();
		// The handler counts every request before answering with the usual Google page, so the
		// test can tell when a click caused a new lookup.
		ServiceStandIn.register("translate.google.com", exchange -> {
			lookups.incrementAndGet();
			new DictionaryStandIn.Google().handle(exchange);
		});
		// Started only after the handler is registered, so the first request is already counted.
		mServer = ServiceStandIn.start(0);
		Const.SERVICE_HOST = mServer.url();

		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		DictWordField stored = BookmarkTest.word("b1", "apple", "pomme");
		// An empty page here lets the test see the activity write the fetched page back into row
		// "b1".
		stored.webContent = "";
		db.addBookmark(stored);

		DetailContent detail = Robolectric.buildActivity(DetailContent.class, opened()).setup().get();
		WebView page = loaded(detail);
		// The address is the service host, the site name as a path, sl taken from dataLang "en",
		// tl from transLang "fr" and text from data "apple".
		assertEquals(mServer.url() + "/translate.google.com/?sl=en&tl=fr&text=apple&op=translate", shadowOf(page).getLastLoadedUrl());
		// Fetches the same address over HTTP to confirm that the service answers with the
		// translation.
		assertTrue(new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("pomme"));
		// Only one bookmark exists, so the first row is "b1".
		DictWordField updated = db.getAllBookmarks(0, true).get(0);
		assertTrue(updated.webContent, updated.webContent.contains("pomme"));
		// Writing the new page must leave the row's creation time at this value.
		assertEquals("20240102093000", updated.createTime);

		// another dictionary from the list looks the word up again
		detail.findViewById(R.id.bookmark_detail_switch_dict).performClick();
		AlertDialog dictionaries = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getResources().getStringArray(R.array.lang_dictionary_list)[0], shadowOf(dictionaries).getItems()[0].toString());
		// The count is read before the click, so the loop below waits for exactly one new request.
		int before = lookups.get();
		shadowOf(dictionaries).clickOnItem(0);
		for (int i = 0; i < 250 && lookups.get() == before; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// One tap on the first dictionary must cause one lookup, not zero and not two.
		assertEquals(before + 1, lookups.get());

		// the voice button speaks the word in its language, once the system's speech engine is ready
		ShadowTextToSpeech.addLanguageAvailability(Utility.convertToLocale("en"));
		// The test delivers SUCCESS to the engine's listener itself, after marking English
		// available, so the voice button finds a ready engine.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		detail.findViewById(R.id.bookmark_detail_voice).performClick();
		assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// the encyclopedia button opens the word's Wikipedia page
		Intent wiki = new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.m.wikipedia.org/wiki/apple"));
		// A browser is registered for exactly this view intent so the package manager can resolve
		// it; the started intent's data is then compared.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(wiki, browser);
		detail.findViewById(R.id.bookmark_detail_wiki).performClick();
		assertEquals(wiki.getData(), shadowOf(detail).getNextStartedActivity().getData());
	}

	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageLeavesItsButtonsInReach() throws Exception {
		mServer = ServiceStandIn.start(0);
		Const.SERVICE_HOST = mServer.url();
		DetailContent detail = Robolectric.buildActivity(DetailContent.class, opened()).setup().get();
		// a WebView leaves its frame to its engine, which Robolectric lacks: the height it takes is its measured one
		assertTrue(loaded(detail).getMeasuredHeight() > 0);
		// The dictionary switch is tapped last, so its list is the latest dialog when the final
		// assertion reads it.
		int[] buttons = { R.id.bookmark_detail_voice, R.id.bookmark_detail_google, R.id.bookmark_detail_wiki,
				R.id.bookmark_detail_youtube, R.id.bookmark_detail_switch_dict };
		for (int id : buttons)
			Screen.tap(detail.findViewById(id));
		assertEquals(detail.getResources().getStringArray(R.array.lang_dictionary_list)[0],
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
	}
}
