/*
 * Runs the Bookmark activity against bookmarks added with DBHelper and exchange files written with
 * ExchangeFile. word builds a bookmark with fixed languages, engine and times, waitForRows polls
 * until the list's adapter holds an exact count, and row reads a row's "data" value. The tests
 * cover importing a file picked in the file explorer and one handed over by path, sharing a
 * selection, sorting, searching, deleting, checks that follow their words through a search,
 * closing before the first load, reaching the controls with 25 rows, and the notice for an empty
 * list.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.Screen;
import com.zenvetia.exchange.ExchangeFile;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
	/**
	 * Only id, word and translation vary between calls; the web content wraps the translation in a
	 * paragraph, and creation and last-use times are equal.
	 */
	static DictWordField word(String id, String data, String trans) {
		DictWordField w = new DictWordField();
		w.id = id;
		w.data = data;
		w.trans = trans;
		w.dataLang = "en";
		w.transLang = "fr";
		w.searchEngine = "Google";
		w.webContent = "<p>" + trans + "</p>";
		w.createTime = "20240102093000";
		w.lastUsedTime = "20240102093000";
		w.useLocalTTS = 0;
		return w;
	}

	/**
	 * Makes up to 150 rounds, 20 ms apart with the main looper run each time, until an adapter
	 * with exactly the wanted rows exists; after about 3 seconds the assert fails instead of
	 * hanging.
	 */
	private static ListView waitForRows(Activity bookmark, int rows) throws InterruptedException {
		ListView list = bookmark.findViewById(R.id.bookmark_listview);
		for (int i = 0; i < 150 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(rows, list.getAdapter().getCount());
		return list;
	}

	@Test
	public void importsAPickedExchangeFileAndSharesTheSelection() throws Exception {
		TestStorage.useThisTestsStorage();
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addBookmark(word("b1", "apple", "pomme"));
		// The exchange file goes under Const.ROOT_DIR, and its parent is created in case the
		// directory is missing.
		File exchange = new File(Const.ROOT_DIR, "words.ppbm");
		exchange.getParentFile().mkdirs();
		ArrayList<DictWordField> words = new ArrayList<DictWordField>();
		words.add(word("b2", "pear", "poire"));
		// as main does at start
		Utility.initDir();
		// ExchangeFile is initialised with the context before createFile writes the one-word file.
		ExchangeFile.init(RuntimeEnvironment.getApplication());
		ExchangeFile.createFile(exchange.getPath(), words);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bookmark.class);
		Bookmark bookmark = Robolectric.buildActivity(Bookmark.class, intent).setup().get();
		// Before the import only b1, apple, is listed from the database.
		waitForRows(bookmark, 1);

		// import: the file explorer is asked for .ppbm files and answers with the picked path
		bookmark.findViewById(R.id.bookmark_save).performClick();
		// The explorer is started for a result; receiveResult answers it the way the explorer
		// would, with a one-path array under FileExplorerMainActivity.PATH.
		Intent explorer = shadowOf(bookmark).getNextStartedActivityForResult().intent;
		assertEquals(FileExplorerMainActivity.class.getName(), explorer.getComponent().getClassName());
		assertEquals(".ppbm", explorer.getStringExtra("fileExtension"));
		shadowOf(bookmark).receiveResult(explorer, Activity.RESULT_OK,
				new Intent().putExtra(FileExplorerMainActivity.PATH, new String[] { exchange.getPath() }));
		// The imported pear joins apple: two rows, and two bookmarks in the database.
		waitForRows(bookmark, 2);
		assertEquals(2, db.getAllBookmarks(0, true).size());

		// select all, share as a .ppbm file
		bookmark.getActionBar().getCustomView().findViewById(R.id.bookmark_select_all).performClick();
		// With both rows selected, share offers a choice, and item 1 is taken; the asserts below
		// show it writes a .ppbm file.
		bookmark.findViewById(R.id.bookmark_share).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		Intent share = null;
		// The share may start only after background work, so it is polled like the rows.
		for (int i = 0; i < 150 && share == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			share = shadowOf(bookmark).getNextStartedActivity();
		}
		// What starts is a chooser, and the ACTION_SEND it wraps sits in EXTRA_INTENT.
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Exactly one file in the exchange directory, holding both words.
		File[] shared = new File(Const.EXCHANGE_DIR).listFiles();
		assertEquals(1, shared.length);
		assertEquals(2, ExchangeFile.readFile(shared[0].getPath()).size());
	}

	@Test
	public void importsTheFileMainHandsOver() throws Exception {
		// Run first, as in the previous test, before ExchangeFile is used.
		Utility.initDir();
		ExchangeFile.init(RuntimeEnvironment.getApplication());
		File exchange = new File(Const.EXCHANGE_DIR, "opened.ppbm");
		ArrayList<DictWordField> words = new ArrayList<DictWordField>();
		words.add(word("b3", "plum", "prune"));
		words.add(word("b4", "fig", "figue"));
		ExchangeFile.createFile(exchange.getPath(), words);

		// main starts Bookmark with the opened file's path
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bookmark.class).putExtra("path", exchange.getPath());
		Bookmark bookmark = Robolectric.buildActivity(Bookmark.class, intent).setup().get();
		// Both words show with no tap, so the import runs from the path extra alone.
		waitForRows(bookmark, 2);
	}

	/**
	 * Adapter items are maps, and a row's word is under the "data" key.
	 */
	private static String row(ListView list, int position) {
		return ((java.util.HashMap<?, ?>) list.getAdapter().getItem(position)).get("data").toString();
	}

	@Test
	public void sortsSearchesAndDeletes() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addBookmark(word("b1", "pear", "poire"));
		db.addBookmark(word("b2", "apple", "pomme"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bookmark.class);
		Bookmark bookmark = Robolectric.buildActivity(Bookmark.class, intent).setup().get();
		ListView list = waitForRows(bookmark, 2);
		// The first load lists apple before pear, although pear was added first.
		assertEquals("apple", row(list, 0));

		// the alphabet sort chosen again turns to descending
		bookmark.getActionBar().getCustomView().findViewById(R.id.actionbar_sort_mechanism_button).performClick();
		// Item 0 of the sort menu is taken as the alphabet sort.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Polls until pear leads, for at most 150 rounds of 20 ms.
		for (int i = 0; i < 150 && !"pear".equals(row(list, 0)); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("pear", row(list, 0));

		((android.widget.EditText) bookmark.findViewById(R.id.bookmark_search)).setText("ap");
		// Runs 150 ms of looper time so that work scheduled by the text change can fire before the
		// rows are polled.
		ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
		list = waitForRows(bookmark, 1);
		assertEquals("apple", row(list, 0));

		// Select all takes only the visible row, apple; after the delete only pear, hidden by the
		// search, is left in the database.
		bookmark.getActionBar().getCustomView().findViewById(R.id.bookmark_select_all).performClick();
		bookmark.findViewById(R.id.bookmark_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 150 && db.getAllBookmarks(0, true).size() != 1; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("pear", db.getAllBookmarks(0, true).get(0).data);
	}

	@Test
	public void aSearchShowsOnlyTheChecksOfItsOwnWords() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addBookmark(word("b1", "apple", "pomme"));
		db.addBookmark(word("b2", "pear", "poire"));
		Bookmark bookmark = Robolectric.buildActivity(Bookmark.class, new Intent(RuntimeEnvironment.getApplication(), Bookmark.class)).setup().get();
		ListView list = waitForRows(bookmark, 2);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.item_checkbox)).performClick();

		((android.widget.EditText) bookmark.findViewById(R.id.bookmark_search)).setText("pe");
		// apple was checked before the search; pear, the only row left, must be unchecked, because
		// a check belongs to its word and not to the row position.
		ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);
		list = waitForRows(bookmark, 1);
		assertEquals("pear", row(list, 0));
		assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.item_checkbox)).isChecked());
	}

	@Test
	public void closesBeforeTheFirstLoadEnds() {
		// the load never gets to run
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The overridden executor drops every task, so destroy runs while the load is still
		// pending; the test passes if nothing throws.
		Robolectric.buildActivity(Bookmark.class, new Intent(RuntimeEnvironment.getApplication(), Bookmark.class)).setup().destroy();
	}

	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchAndButtonsStayInReachUnder25Bookmarks() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // import and share need it
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// Fills the list with 25 rows before checking that the search box and buttons still
		// respond to taps.
		for (int i = 0; i < 25; i++)
			db.addBookmark(word("b" + i, "word" + i, "mot" + i));
		Bookmark bookmark = Robolectric.buildActivity(Bookmark.class, new Intent(RuntimeEnvironment.getApplication(), Bookmark.class)).setup().get();
		ListView list = waitForRows(bookmark, 25);
		// a row's box needs no word of its own: the row's words name it
		assertEquals("", ((CheckBox) list.getChildAt(0).findViewById(R.id.item_checkbox)).getText().toString());

		// A tap on the search box must raise the soft keyboard.
		Screen.tap(bookmark.findViewById(R.id.bookmark_search));
		assertTrue(shadowOf((InputMethodManager) bookmark.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		// delete and share wait for a choice: select all gives it
		Screen.tap(bookmark.getActionBar().getCustomView().findViewById(R.id.bookmark_select_all));
		Screen.tap(bookmark.findViewById(R.id.bookmark_delete));
		assertEquals(bookmark.getString(R.string.bookmark_delete_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Screen.tap(bookmark.findViewById(R.id.bookmark_share));
		// With all rows selected, share offers exactly two items.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Save starts the file explorer for a result, as in the import test.
		Screen.tap(bookmark.findViewById(R.id.bookmark_save));
		assertEquals(FileExplorerMainActivity.class.getName(), shadowOf(bookmark).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void noBookmarksSaySoInWords() throws Exception {
		// With no bookmarks the adapter reaches zero rows, and the notice reads "No bookmarks"
		// under the default locale.
		Bookmark bookmark = Robolectric.buildActivity(Bookmark.class, new Intent(RuntimeEnvironment.getApplication(), Bookmark.class)).setup().get();
		waitForRows(bookmark, 0);
		TextView notice = bookmark.findViewById(R.id.no_bookmark_textview);
		assertTrue(notice.isShown());
		assertEquals("No bookmarks", notice.getText().toString());
	}
}
