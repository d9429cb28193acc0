package com.zenvetia.fileexplorer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

// finds the storage roots the file explorer lists; every path ends with "/"
public class FEStorageOptions {
	/** Root of the removable card, or the primary storage root when there is none */
	public static String determineStorageOptions() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// The variable may list several paths separated by ":"; the first readable directory
			// wins.
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (dir.isDirectory() && dir.canRead())
					return dir.getAbsolutePath() + "/";
			}
		}
		return Environment.getExternalStorageDirectory() + "/";
	}

	/** Roots of the storages the app can write to, the primary one first */
	public static String[] getInternalSDcardPath(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory() + "/");
		File[] dirs = context.getExternalFilesDirs(null);
		// Entry 0 is on the primary storage, already added above. Entries can be null for storage
		// not currently mounted.
		for (int i = 1; dirs != null && i < dirs.length; i++) {
			if (dirs[i] == null)
				continue;
			String path = dirs[i].getAbsolutePath();
			int index = path.indexOf("/Android/data/");
			// "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234/". A path that
			// starts with "/Android/data/" is kept whole.
			paths.add((index > 0 ? path.substring(0, index) : path) + "/");
		}
		return paths.toArray(new String[0]);
	}
}
