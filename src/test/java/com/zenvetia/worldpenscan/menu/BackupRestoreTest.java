/*
 * Robolectric tests drive NewSettings through its backup and restore rows against per-test storage
 * prepared by TestStorage and Utility.initDir, with bookmarks seeded through DBHelper before the
 * activity starts. Both operations finish some time after the tap, so each test polls with
 * waitFor, idling the main looper between checks, until files or a dialog message show the
 * outcome. The first test checks that a round trip brings back a removed bookmark. The second
 * checks that a blocked backup folder and a truncated backup file each report failure and leave
 * the current bookmark in place.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenvetia.Screen;
import com.zenvetia.worldpenscan.R;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

// NewSettings' backup and restore rows, touched where they show
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupRestoreTest {
	/**
	 * Polls up to 250 times, sleeping 20 ms and then running queued main-looper tasks, so it gives
	 * up after about five seconds without failing; callers assert afterwards so that a timeout
	 * shows up as a failed assertion.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void backsUpTheBookmarksAndRestoresThem() throws Exception {
		TestStorage.useThisTestsStorage();
		Utility.initDir(); // as main does at start
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addBookmark(BookmarkTest.word("b1", "apple", "pomme"));
		db.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		Screen.tap(settings.findViewById(R.id.back_up_linearlayout));
		final File backupDir = new File(Const.BACKUP_DIR);
		// Done only once the folder holds exactly one file and no world_pen_scan.sqlite remains in
		// the root folder.
		waitFor(() -> backupDir.list().length == 1 && !new File(Const.ROOT_DIR, "world_pen_scan.sqlite").exists());
		assertEquals(1, backupDir.list().length);

		// Bookmarks are cleared after the backup, so finding "apple" later can only come from the
		// restore.
		db = new DBHelper(settings);
		db.removeAllBookmarks();
		db.close();

		Screen.tap(settings.findViewById(R.id.restore_linearlayout));
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		// The restore dialog lists backup file names, and the single backup must be its first
		// item.
		assertEquals(backupDir.list()[0], shadowOf(files).getItems()[0].toString());
		shadowOf(files).clickOnItem(0);
		// the database is read only once the task reports the restore complete
		String complete = settings.getString(R.string.settings_bookmark_restore_complete);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && complete.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		db = new DBHelper(settings);
		assertEquals("apple", db.getAllBookmarks(0, true).get(0).data);
		db.close();
	}

	/**
	 * Polls for the latest dialog to show the given string, then asserts it so a timeout reports
	 * expected and actual text.
	 */
	private static void waitForMessage(NewSettings settings, int message) throws Exception {
		String text = settings.getString(message);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(text, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void aBackupThatCantBeWrittenOrReadWholeIsReported() throws Exception {
		TestStorage.useThisTestsStorage();
		Utility.initDir();
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.addBookmark(BookmarkTest.word("b1", "apple", "pomme"));
		db.close();
		NewSettings settings = Robolectric.buildActivity(NewSettings.class,
				new Intent(RuntimeEnvironment.getApplication(), NewSettings.class)).setup().get();

		// a file in the backup folder's place: nothing can be written there
		File backupDir = new File(Const.BACKUP_DIR);
		// The folder is removed and a plain file is created at its path.
		Utility.deleteRecursive(backupDir);
		backupDir.createNewFile();
		Screen.tap(settings.findViewById(R.id.back_up_linearlayout));
		waitForMessage(settings, R.string.settings_bookmark_backup_fail);

		// a backup cut off halfway, as on a full card
		backupDir.delete();
		Screen.tap(settings.findViewById(R.id.back_up_linearlayout));
		waitForMessage(settings, R.string.settings_bookmark_backup_complete);
		// The second backup succeeds, and its only file is then cut to half its length by integer
		// division, so 4097 bytes become 2048.
		File backup = backupDir.listFiles()[0];
		byte[] whole = Files.readAllBytes(backup.toPath());
		Files.write(backup.toPath(), Arrays.copyOf(whole, whole.length / 2));
		Screen.tap(settings.findViewById(R.id.restore_linearlayout));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the bookmarks there now are asked about first
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForMessage(settings, R.string.settings_bookmark_restore_fail);

		// The bookmarks were never removed in this test, so "apple" shows that the failed restore
		// left them as they were.
		db = new DBHelper(settings);
		assertEquals("apple", db.getAllBookmarks(0, true).get(0).data);
		db.close();
	}
}
