package com.zenvetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The rows of a preference screen as its list shows them, categories included. */
public final class PreferenceRows {
	private PreferenceRows() {
	}

	/**
	 * Checks that every row the screen lists has a title in words: not its setting's key, no '_', and not the
	 * name of a string in lower-case words ("Settings scan auto store key"), the form a string holds
	 * until someone gives it words.
	 */
	public static void assertTitlesInWords(PreferenceActivity screen) {
		// Runs queued main-looper work so the adapter holds every row the screen adds while it is
		// created.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Set<String> names = new HashSet<>();
		// Only names starting lower-case count, with '_' as spaces: settings_scan_auto_store_key
		// becomes "settings scan auto store key" and matches that title lower-cased.
		for (Field name : com.zenvetia.worldpenscan.R.string.class.getFields())
			if (Character.isLowerCase(name.getName().charAt(0)))
				names.add(name.getName().replace('_', ' '));
		ListAdapter rows = screen.getListView().getAdapter();
		// An empty list would pass the loop below without checking anything.
		assertTrue("no rows", rows.getCount() > 0);
		for (int i = 0; i < rows.getCount(); i++) {
			Preference row = (Preference) rows.getItem(i);
			// A null title becomes "null" here, which the next check rejects.
			String title = String.valueOf(row.getTitle());
			// a category's key may be its title: the code finds it by that string
			assertFalse(title + " is its key", title.equals(row.getKey()) && !(row instanceof PreferenceCategory));
			assertFalse("row " + i + " reads " + title, title.isEmpty() || title.equals("null") || title.contains("_")
					|| names.contains(title.toLowerCase(Locale.ROOT)));
		}
	}
}
