/*
 * Writes bookmark and history rows through DBHelper and reads them back in the app's Robolectric
 * database, with ids and stamps from Utility. The checks cover the round trip of the fields and
 * the newest-first order of history.
 */
package com.zenvetia.worldpenscan.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.model.HistoryWordField;

/** A bookmark and history rows stored the way Dictionary stores them, stamped by Utility. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/**
	 * Fills every stored field, so one helper serves both field types through the bound T. The
	 * translation is the data plus "-t", so a read-back can be told apart from the input.
	 */
	private static <T extends DictWordField> T word(T w, String data, String time) {
		w.id = Utility.getUniqueID(10);
		w.data = data;
		w.dataLang = "en";
		w.trans = data + "-t";
		w.transLang = "ja";
		w.searchEngine = "Google";
		w.webContent = "<html/>";
		w.createTime = time;
		w.lastUsedTime = time;
		return w;
	}

	@Test
	public void bookmarkIsStoredAndRead() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		String now = Utility.getCurrentDate();
		// addBookmark reports success as true.
		assertTrue(db.addBookmark(word(new DictWordField(), "apple", now)));

		ArrayList<DictWordField> all = db.getAllBookmarks(DBHelper.ORDOR_BY_CREATE_TIME, true);
		assertEquals(1, all.size());
		assertEquals("apple-t", all.get(0).trans);
		assertEquals(now, all.get(0).createTime);
		db.close();
	}

	@Test
	public void historyListsNewestFirst() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// A fixed stamp earlier than the current one, so the newest-first order is known.
		assertTrue(db.addHistory(word(new HistoryWordField(), "older", "20231231235959")));
		assertTrue(db.addHistory(word(new HistoryWordField(), "newer", Utility.getCurrentDate())));

		ArrayList<HistoryWordField> all = db.getAllHistoryWords();
		assertEquals("newer", all.get(0).data);
		assertEquals("older", all.get(1).data);
		// The stamp is read back unchanged and can be shown in slashed form.
		assertEquals("2023/12/31", Utility.convertToYYMMDD(all.get(1).createTime));
		db.close();
	}
}
