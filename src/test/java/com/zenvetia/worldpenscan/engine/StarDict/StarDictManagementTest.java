/*
 * Writes small StarDict books into .tar.bz2 archives, then runs an import through the
 * StarDictManagement screen: the import button starts the file explorer, a result naming the
 * archives is fed back, and the test polls the main looper until the list shows the books. Each
 * imported book is then opened through StarDict and queried, and the first test deletes its book
 * again.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** The StarDict manager, opened as the settings open it: import a .tar.bz2 picked in the file explorer. */
@RunWith(RobolectricTestRunner.class)
public class StarDictManagementTest {

	/**
	 * The entry size has to be set before putArchiveEntry, since the tar header records it and the
	 * stream expects exactly that many bytes before closeArchiveEntry.
	 */
	private static void add(TarArchiveOutputStream tar, String name, byte[] data) throws Exception {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setSize(data.length);
		tar.putArchiveEntry(entry);
		tar.write(data);
		tar.closeArchiveEntry();
	}

	/** A one-book archive "test/test.{ifo,idx,dict.dz}" in the StarDict format. */
	public static File makeArchive(File dir, String word, String meaning) throws Exception {
		return makeArchive(dir, "test", "test/", word, meaning, true);
	}

	/** A one-book archive NAME.tar.bz2 holding FOLDER + "NAME.{ifo,idx}" and the book, gzipped (.dict.dz) or not. */
	static File makeArchive(File dir, String name, String folder, String word, String meaning, boolean gzipped) throws Exception {
		byte[] content = meaning.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		idx.write(word.getBytes(StandardCharsets.UTF_8));
		// The index entry is the word, a NUL terminator, a 32-bit offset of zero and a 32-bit
		// big-endian size; only the size's low byte is set, so the meaning must stay under 256
		// UTF-8 bytes. For 你好 the size is 6.
		idx.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, (byte) content.length });
		ByteArrayOutputStream dz = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(dz);
		gz.write(content);
		gz.close();
		// idxfilesize must equal the index written above: hello gives 5 word bytes plus 9, so 14.
		String ifo = "StarDict's dict ifo file\nversion=2.4.2\nwordcount=1\nidxfilesize=" + idx.size()
				+ "\nbookname=Test\nsametypesequence=m\n";
		File file = new File(dir, name + ".tar.bz2");
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(file)));
		add(tar, folder + name + ".ifo", ifo.getBytes(StandardCharsets.UTF_8));
		add(tar, folder + name + ".idx", idx.toByteArray());
		// The .dict.dz form holds the gzip stream; the plain form stores the meaning bytes as they
		// are.
		if (gzipped)
			add(tar, folder + name + ".dict.dz", dz.toByteArray());
		else
			add(tar, folder + name + ".dict", content);
		// Closing the tar stream also finishes the bzip2 stream and the file beneath it, so the
		// archive is complete on disk.
		tar.close();
		return file;
	}

	@After
	public void removeTheBooks() {
		// the books' folder stays the same for every test of this class loader
		Utility.deleteRecursive(new File(Const.StarDict_DIR));
	}

	@Test
	public void importedBookIsListedAndAnswers() throws Exception {
		Utility.initDir(); // the launcher makes the app's folders at start
		// Gives external storage nonzero block counts, so StatFs reads there report free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		File archive = makeArchive(Environment.getExternalStorageDirectory(), "hello", "你好");
		StarDictManagement screen = Robolectric.buildActivity(StarDictManagement.class,
				new Intent(RuntimeEnvironment.getApplication(), StarDictManagement.class)).setup().get();
		// the empty list says so in words, and no row's name stands outside the list
		assertEquals("No StarDict dictionaries", ((TextView) screen.findViewById(R.id.no_start_dict_textview)).getText().toString());
		assertNull(screen.findViewById(R.id.stardict_dictionary_name));
		screen.findViewById(R.id.dictionary_import).performClick();
		// The import button starts the file explorer for a result, limited to the .tar.bz2
		// extension.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(FileExplorerMainActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(".tar.bz2", pick.getStringExtra("fileExtension"));

		// The explorer returns the picked paths as a String array under PATH, which receiveResult
		// hands back to the screen as a successful pick.
		Intent picked = new Intent().putExtra(FileExplorerMainActivity.PATH, new String[] { archive.getPath() });
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
		ListView list = (ListView) screen.findViewById(R.id.stardict_dictionaries_listview);
		// The import finishes asynchronously; up to 250 rounds of 20 ms, about 5 s, each idling
		// the main looper so posted updates reach the adapter, ending as soon as a row appears.
		for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());

		StarInfo info = StarDict.getStarInfo(screen).get(0);
		StarDict engine = StarDict.getInstance(screen);
		// The engine is opened on the imported book's path and name, queried, then closed before
		// the screen deletes the book.
		engine.initDictFiles(info.mStarDictPath, info.mStarDictFileName);
		String html = engine.doTranslate("hello", true);
		// The page is the failure message, so a missing meaning shows what came back.
		assertTrue(html, html.contains("你好"));
		engine.close();

		// tick the book's row and delete it
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.stardict_dictionary_name).performClick();
		screen.findViewById(R.id.dictionary_delete).performClick();
		// Confirming the dialog runs the delete; idling lets the list refresh, after which both
		// the stored book list and the adapter must be empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, StarDict.getStarInfo(screen).size());
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * One book stored as plain .dict and another one folder deeper under book/ are picked
	 * together; both must be listed and answer their own word.
	 */
	@Test
	public void booksStoredUncompressedOrOneFolderDownAreImported() throws Exception {
		Utility.initDir();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		File dir = Environment.getExternalStorageDirectory();
		File plain = makeArchive(dir, "plain", "plain/", "hello", "你好", false);
		File nested = makeArchive(dir, "nested", "nested/book/", "cat", "貓", true);
		StarDictManagement screen = Robolectric.buildActivity(StarDictManagement.class,
				new Intent(RuntimeEnvironment.getApplication(), StarDictManagement.class)).setup().get();
		screen.findViewById(R.id.dictionary_import).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		Intent picked = new Intent().putExtra(FileExplorerMainActivity.PATH, new String[] { plain.getPath(), nested.getPath() });
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
		ListView list = (ListView) screen.findViewById(R.id.stardict_dictionaries_listview);
		// The wait now ends only once both rows are listed.
		for (int i = 0; i < 250 && list.getAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());

		StarDict engine = StarDict.getInstance(screen);
		for (StarInfo info : StarDict.getStarInfo(screen)) {
			engine.initDictFiles(info.mStarDictPath, info.mStarDictFileName);
			// The book's file name tells the two apart: plain answers hello, nested answers cat.
			String html = engine.doTranslate(info.mStarDictFileName.equals("plain") ? "hello" : "cat", true);
			assertTrue(html, html.contains(info.mStarDictFileName.equals("plain") ? "你好" : "貓"));
			engine.close();
		}
	}
}
