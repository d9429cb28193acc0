/*
 * Robolectric tests of the History activity, backed by real DBHelper storage. word() builds
 * en-to-fr history rows that carry a small page and the same create and last-used time.
 * waitForList polls until the list adapter holds an exact row count, and that count includes date
 * headers as well as words. The tests cover grouping by date, starring a word, opening a word in
 * DetailContent, searching, clearing the listed words, the empty notice and, on a phone screen,
 * reaching the search field and a star.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.Screen;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.utility.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * lastUsedTime is set equal to createTime, so whichever of the two the list groups by, a row
	 * falls under the date of that one value.
	 */
	private static HistoryWordField word(String id, String data, String trans, String createTime) {
		HistoryWordField w = new HistoryWordField();
		w.id = id;
		w.data = data;
		w.trans = trans;
		w.dataLang = "en";
		w.transLang = "fr";
		w.searchEngine = "Google";
		w.webContent = "<p>" + trans + "</p>";
		w.createTime = createTime;
		w.lastUsedTime = createTime;
		return w;
	}

	private static ListView waitForList(History history, int rows) throws InterruptedException {
		ListView list = history.findViewById(R.id.history_listview);
		// Up to 100 passes of 20 ms, about two seconds; a null adapter counts as not ready, and
		// the list is returned whether or not the count was reached.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return list;
	}

	@Test
	public void groupsByDateStarsAndOpensAWord() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addHistory(word("h1", "apple", "pomme", "20240102093000"));
		db.addHistory(word("h2", "pear", "poire", "20240105100000"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), History.class);
		History history = Robolectric.buildActivity(History.class, intent).setup().get();
		// The two words have different dates, so there are four rows: two headers, each followed
		// by its word.
		ListView list = waitForList(history, 4);
		// newest first: a date header, its word, the next header, its word
		assertEquals("2024/01/05", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("2024/01/02", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());

		// Row 3 is "apple", the word under the older header; tapping its star adds it to the
		// bookmarks.
		list.getAdapter().getView(3, null, list).findViewById(R.id.history_add_or_remove_bookmark).performClick();
		assertEquals(1, db.getAllBookmarks(0, true).size());
		assertEquals("apple", db.getAllBookmarks(0, true).get(0).data);

		// Clicking the same row opens DetailContent with that row's word and search engine as
		// extras.
		shadowOf(list).performItemClick(3);
		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(DetailContent.class.getName(), detail.getComponent().getClassName());
		assertEquals("apple", detail.getStringExtra("data"));
		assertEquals("Google", detail.getStringExtra("searchEngine"));
	}

	@Test
	public void searchesAndClearsTheListedWords() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addHistory(word("h1", "apple", "pomme", "20240102093000"));
		// Both words fall on the same day, so the list holds three rows: one header and two words.
		db.addHistory(word("h2", "pear", "poire", "20240102100000"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), History.class);
		History history = Robolectric.buildActivity(History.class, intent).setup().get();
		waitForList(history, 3);
		((TextView) history.findViewById(R.id.history_searchss)).setText("pe");
		// Advances the main looper clock by 500 ms so that work the text change posted with a
		// delay can run.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		// "pe" matches only "pear", which leaves its header and the word itself.
		ListView list = waitForList(history, 2);
		assertEquals(2, list.getAdapter().getCount());

		// clear removes only the listed word
		history.getActionBar().getCustomView().findViewById(R.id.history_clear_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// An empty query to searchHistory returns every stored word, which here must be only
		// "apple".
		assertEquals(1, db.searchHistory("", true).size());
		assertEquals("apple", db.searchHistory("", true).get(0).data);

		// a search that finds nothing says so in words
		((TextView) history.findViewById(R.id.history_searchss)).setText("zz");
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		// "zz" matches nothing, so the adapter must become empty before the notice is checked.
		waitForList(history, 0);
		TextView notice = history.findViewById(R.id.no_history_textview);
		assertTrue(notice.isShown());
		assertEquals("No history", notice.getText().toString());
	}

	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchFieldAndStarsStayInReachUnder25Words() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// All 25 words share one date, so the list holds 26 rows.
		for (int i = 0; i < 25; i++)
			db.addHistory(word("h" + i, "word" + i, "mot" + i, "20240102093000"));
		History history = Robolectric.buildActivity(History.class, new Intent(RuntimeEnvironment.getApplication(), History.class)).setup().get();
		ListView list = waitForList(history, 26); // a date header and its words

		Screen.tap(history.findViewById(R.id.history_searchss));
		// Tapping the search field must bring up the soft keyboard.
		assertTrue(shadowOf((InputMethodManager) history.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		// Child 0 is the date header, so child 1 is the first word and its star.
		Screen.tap(list.getChildAt(1).findViewById(R.id.history_add_or_remove_bookmark));
		assertEquals(1, db.getAllBookmarks(0, true).size());
	}
}
