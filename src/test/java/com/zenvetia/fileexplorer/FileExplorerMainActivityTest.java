/*
 * Drives FileExplorerMainActivity under Robolectric as a picker of files by extension.
 * startExplorer sends the extras its callers send, sets the activity up and polls until the list
 * adapter has rows. Each test first creates files under external storage. The tests then check
 * that only the matching files are listed, and follow either a pick to the result intent or a tap
 * on a picture to the preview activity it starts.
 */
package com.zenvetia.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.zenvetia.worldpenscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerMainActivityTest {
	/** Started with the extras the callers send (Bookmark.prepareExtraForExplorer); waits for the list */
	private static FileExplorerMainActivity startExplorer(String extension) throws InterruptedException {
		Intent intent = new Intent().putExtra("fileExtension", extension).putExtra("chooseMode", 0)
				.putExtra("mode", 1).putExtra("maxCount", 0);
		// Every layout and drawable extra the callers send is present, each with the value 0.
		for (String key : new String[] { "mainLayout", "adapterLayout", "sortIconDrawable", "fileIconDrawable",
				"dirIconDrawable", "jpgBackgroundDrawable", "checkAllBtnDrawable", "reverseAllBtnDrawable",
				"trianglePositionDrawable", "triangleNagativeDrawable" })
			intent.putExtra(key, 0);
		// The component is set by class name with the app's package.
		intent.setClassName("com.zenvetia.worldpenscan", FileExplorerMainActivity.class.getName());
		ActivityController<FileExplorerMainActivity> controller = Robolectric.buildActivity(FileExplorerMainActivity.class, intent).setup();
		FileExplorerMainActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.listView_show);
		// The list fills after setup returns, so this waits up to 100 rounds of 20 ms (about 2 s),
		// running the main looper each round. It returns even if the list is still empty, and the
		// test's own assertions then report it.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	@Test
	public void listsTheMatchingFilesAndReturnsThePickedPath() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "fe_test");
		dir.mkdirs();
		File wanted = new File(dir, "words.ppbm");
		wanted.createNewFile();
		new File(dir, "notes.txt").createNewFile();

		FileExplorerMainActivity activity = startExplorer(".ppbm");
		ListView list = activity.findViewById(R.id.listView_show);
		// notes.txt does not match .ppbm, so words.ppbm is the only row.
		assertEquals(1, list.getAdapter().getCount());

		// A click at position 0 with a null view picks the row; the determine button then finishes
		// with RESULT_OK and the picked paths under PATH.
		list.performItemClick(null, 0, 0);
		activity.findViewById(R.id.button_determine).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new String[] { wanted.getPath() },
				shadowOf(activity).getResultIntent().getStringArrayExtra(FileExplorerMainActivity.PATH));
	}

	@Test
	public void previewsAPicture() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "fe_pictures");
		dir.mkdirs();
		File picture = new File(dir, "page.jpg");
		picture.createNewFile();

		FileExplorerMainActivity activity = startExplorer(".jpg");
		ListView list = activity.findViewById(R.id.listView_show);
		// The row view is built straight from the adapter, and clicking its picture icon starts
		// FEShowPicture with the file's path as filePath.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_show_pic).performClick();
		ShadowLooper.idleMainLooper();
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(FEShowPicture.class.getName(), preview.getComponent().getClassName());
		assertEquals(picture.getPath(), preview.getStringExtra("filePath"));
	}
}
