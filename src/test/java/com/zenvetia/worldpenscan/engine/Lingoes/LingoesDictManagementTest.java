/*
 * Opens LingoesDictManagement through an intent and checks its empty state and that the import
 * button asks the file explorer for .ld2 files. It then feeds two picked files back, one at a
 * time, as activity results. After each result it polls LingoesDict.getLingoesInfo until the count
 * grows, so the second import starts only after the first has finished. Finally the list shows two
 * rows, and the engine, set to the Fruit dictionary, renders apple as HTML.
 */
package com.zenvetia.worldpenscan.engine.Lingoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.StarDict.StarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The Lingoes manager, opened as the settings open it: import .ld2 files picked in the file explorer. */
@RunWith(RobolectricTestRunner.class)
public class LingoesDictManagementTest {

	@Test
	public void importedDictionariesAreAllListedAndAnswer() throws Exception {
		// Both files go in the external storage root; each .ld2 here is text: a title line, then a
		// word and its markup separated by a tab.
		File dir = Environment.getExternalStorageDirectory();
		File first = new File(dir, "Animals.ld2");
		Files.write(first.toPath(), "Animals\ncat\t<C><F><H><M>n.</M></H><g>cat</g> 貓</F></C>\n".getBytes(StandardCharsets.UTF_8));
		File second = new File(dir, "Fruit.ld2");
		Files.write(second.toPath(), "Fruit\napple\t<C><F><H><M>n.</M></H><g>apple</g> 蘋果</F></C>\n".getBytes(StandardCharsets.UTF_8));

		LingoesDictManagement screen = Robolectric.buildActivity(LingoesDictManagement.class,
				new Intent(RuntimeEnvironment.getApplication(), LingoesDictManagement.class)).setup().get();
		// the empty list says so in words, and no row's name stands outside the list
		assertEquals("No Lingoes dictionaries", ((TextView) screen.findViewById(R.id.no_lingoes_dict_textview)).getText().toString());
		assertNull(screen.findViewById(R.id.stardict_dictionary_name));
		screen.findViewById(R.id.dictionary_import).performClick();
		// The request intent is kept because receiveResult must be given that same intent to route
		// the result back to the screen.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(".ld2", pick.getStringExtra("fileExtension"));

		// one file after the other: an import keeps the dictionaries imported before it
		for (File file : new File[] { first, second }) {
			// before is read again for each file, so each wait ends when that file's import adds a
			// row.
			int before = LingoesDict.getLingoesInfo(screen).size();
			// The explorer returns paths as a String array under its PATH key; each result here
			// carries one path.
			Intent picked = new Intent().putExtra(FileExplorerMainActivity.PATH, new String[] { file.getPath() });
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
			// Up to 250 rounds of 20 ms for each file; the import runs off the test thread, so the
			// main looper is idled between checks.
			for (int i = 0; i < 250 && LingoesDict.getLingoesInfo(screen).size() == before; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// One more idle lets the list's adapter take in the last import before it is counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.lingoes_dictionaries_listview);
		assertEquals(2, list.getAdapter().getCount());

		ArrayList<StarInfo> infos = LingoesDict.getLingoesInfo(screen);
		LingoesDict engine = LingoesDict.getInstance(screen);
		// Only the info whose file name is Fruit initialises the engine, so apple is looked up in
		// that dictionary.
		for (StarInfo info : infos) {
			if (info.mStarDictFileName.equals("Fruit"))
				engine.initDictFiles(info.mStarDictPath, info.mStarDictFileName);
		}
		String html = engine.doTranslate("apple", true);
		// The markup must come out as HTML with the word inside strong tags, next to its
		// translation.
		assertTrue(html, html.contains("<strong>apple</strong>") && html.contains("蘋果"));
	}
}
