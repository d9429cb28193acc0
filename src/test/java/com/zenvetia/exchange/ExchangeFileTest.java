/*
 * Checks how ExchangeFile handles bookmark exchange files. One test writes a DictWordField list
 * with createFile and reads it back with readFile. The other builds a file directly with the
 * BookmarkProtos builders to feed readFile the time forms that other writers use. Both fix the
 * default time zone to Asia/Taipei, because stored times are converted to local time; the @After
 * method restores the zone.
 */
package com.zenvetia.exchange;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvetia.worldpenscan.model.DictWordField;

/** A bookmark exchange file (.ppbm) as Bookmark exports and imports it. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The zone is captured when the instance is created, before either test changes the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void writtenFileReadsBackWithTimesAndDictionary() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		// ExchangeFile gets the application context before createFile is used.
		ExchangeFile.init(RuntimeEnvironment.getApplication());
		DictWordField word = new DictWordField();
		word.id = "0001";
		word.data = "apple";
		word.dataLang = "en";
		word.trans = "蘋果";
		word.transLang = "zh-TW";
		word.searchEngine = "Google Translate";
		word.webContent = "<html>apple</html>";
		word.createTime = "20240102030405";
		word.lastUsedTime = "20240203040506";
		ArrayList<DictWordField> words = new ArrayList<DictWordField>();
		words.add(word);
		// The file is named after the creation time and given the .ppbm extension.
		String path = tmp.getRoot() + "/20240102030405.ppbm";
		ExchangeFile.createFile(path, words);

		DictWordField read = ExchangeFile.readFile(path).get(0);
		assertEquals("apple", read.data);
		assertEquals("蘋果", read.trans);
		assertEquals("zh-TW", read.transLang);
		// The engine reads back as "Google" even though "Google Translate" was written; this
		// assertion fixes that mapping.
		assertEquals("Google", read.searchEngine);
		assertEquals("<html>apple</html>", read.webContent);
		// Both times come back in the same 14-digit local form they were written in.
		assertEquals("20240102030405", read.createTime);
		assertEquals("20240203040506", read.lastUsedTime);
	}

	/** Times from other writers: UTC text with "-", a floating epoch, plain standard digits, none. */
	@Test
	public void readsEachTimeFormIntoStandardLocalTime() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		BookmarkProtos.Bookmarks.Builder file = BookmarkProtos.Bookmarks.newBuilder();
		// The text 2024-01-01 16:00:00 read as UTC is 2024-01-02 00:00:00 in Taipei (UTC+8).
		// 1.7041248E9 seconds is the same instant, so both fields expect 20240102000000.
		file.addItem(item("2024-01-01 16:00:00", "1.7041248E9"));
		// Plain 14-digit text passes unchanged, and the empty last-used time takes the creation
		// time, as the assertions on item 1 show.
		file.addItem(item("20240105060708", ""));
		// 1704124800000.0 is the same instant counted in milliseconds, so the creation time again
		// reads 20240102000000; the digits of the last-used time pass unchanged.
		file.addItem(item("1704124800000.0", "20240301000000"));
		File path = tmp.newFile("other.ppbm");
		try (FileOutputStream out = new FileOutputStream(path)) {
			file.build().writeTo(out);
		}

		ArrayList<DictWordField> read = ExchangeFile.readFile(path.getPath());
		assertEquals("20240102000000", read.get(0).createTime);
		assertEquals("20240102000000", read.get(0).lastUsedTime);
		assertEquals("20240105060708", read.get(1).createTime);
		assertEquals("20240105060708", read.get(1).lastUsedTime);
		assertEquals("20240102000000", read.get(2).createTime);
		assertEquals("20240301000000", read.get(2).lastUsedTime);
	}

	private static BookmarkProtos.Bookmarks.Item item(String createTime, String lastUsedTime) {
		// Every field other than the two times has a fixed value, so the items differ only in
		// their times.
		return BookmarkProtos.Bookmarks.Item.newBuilder().setOriginalData("w").setTranslatedData("t")
				.setSrcLang("en").setDstLang("Japanese-Ver").setDictionary(BookmarkProtos.Bookmarks.Item.Dictionary.BING)
				.setCreateTime(createTime).setLastUsedTime(lastUsedTime).build();
	}
}
