/*
 * Robolectric tests of the Settings preference screen: each seeds preferences, and for the backup
 * storage too, before building the activity through its full lifecycle. They then read row
 * summaries, drive rows through their listeners, and wait for the bookmark backup to land on disk.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

// the old settings screen, opened from the dictionary's popup menu
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void showsTheStoredEngineAndBacksUpTheBookmarks() throws Exception {
		// Const reads external storage once per class loader, so its paths are moved to this
		// test's storage before initDir creates the folders there.
		TestStorage.useThisTestsStorage();
		Utility.initDir(); // as main does at start
		PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication()).setTranslationEngine(6);
		// The engine is stored before initConfig and before the activity is built, so the screen
		// should open with engine 6 summarized as Baidu.
		Settings.initConfig(RuntimeEnvironment.getApplication());
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// One bookmark gives the backup a non-empty database to write.
		db.addBookmark(BookmarkTest.word("b1", "apple", "pomme"));
		db.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		ListPreference engine = (ListPreference) settings.findPreference(settings.getString(R.string.settings_translation_online_key));
		assertEquals("Baidu", engine.getSummary());

		ListPreference hand = (ListPreference) settings.findPreference(settings.getString(R.string.settings_scan_handedness_key));
		// Calling the listener directly stands for the user picking "3": the summary should become
		// element 3 of the handedness array, and the static getter should return 3.
		hand.getOnPreferenceChangeListener().onPreferenceChange(hand, "3");
		assertEquals(settings.getResources().getStringArray(R.array.settings_handedness_list)[3], hand.getSummary());
		assertEquals(3, Settings.getHandednessPref());

		Preference backup = settings.findPreference(settings.getString(R.string.settings_bookmark_backup_key));
		backup.getOnPreferenceClickListener().onPreferenceClick(backup);
		File backupDir = new File(Const.BACKUP_DIR);
		// The backup is awaited, not assumed done: poll up to 250 × 20 ms = 5 s until the backup
		// folder holds a file and world_pen_scan.sqlite is gone from ROOT_DIR, idling the main
		// looper so posted work can run.
		for (int i = 0; i < 250 && (backupDir.list().length == 0 || new File(Const.ROOT_DIR, "world_pen_scan.sqlite").exists()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, backupDir.list().length);
		assertEquals(true, new File(Const.BACKUP_DIR, backupDir.list()[0]).length() > 0);
	}

	@Test
	public void rowsAreTitledInWords() {
		TestStorage.freshPreferences();
		// Settings keeps its own static preference holder, so it is cleared too, so that nothing
		// from an earlier test in this class loader leaks in.
		org.robolectric.util.ReflectionHelpers.setStaticField(Settings.class, "mSharedPref", null);
		// a pen was paired: its image quality row shows too
		PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication()).setDeviceName("Scan pen");
		PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication()).setDeviceAddress("00:11:22:33:44:55");
		Settings.initConfig(RuntimeEnvironment.getApplication());
		// as the dictionary's popup menu starts it
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), Settings.class);
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		org.junit.Assert.assertNotNull(settings.findPreference(settings.getString(R.string.settings_scan_image_quality_key)));
		com.zenvetia.PreferenceRows.assertTitlesInWords(settings);
	}
}
