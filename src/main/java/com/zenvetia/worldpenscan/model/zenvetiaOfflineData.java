/*
 * Looks up translations in a read-only SQLite file in the app's data directory. Each call picks
 * the simplified or traditional Chinese column by language and matches the lowercased English
 * text. The database handle and context are static and shared, so openDB must run before lookups
 * and closeDB releases the handle. If a lookup finds nothing, getOfflinePhrase asks the native
 * JNIOCRSDK dictionary routine for another form of the text and retries. In the end it returns the
 * query itself.
 */
package com.zenvetia.worldpenscan.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.zenvetia.ocr.JNIOCRSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class zenvetiaOfflineData {
	private static final String TAG = "OfflineData";
    private static final boolean DEBUG = false;



	public static final String lang_CHS = "CHS";
	public static final String lang_CHT = "CHT";
	public static final String lang_EN = "English";
	static String DB_PATH;
	static final String DATABASE_NAME = "PPTranslateData.sqlite";
	static final String TABLE_NAME = "tbTransEng";
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	static SQLiteDatabase mdb;
	static Context mContext;


	public static void openDB(Context context) {
		log("DB open");
		mContext = context;
		// The database file is expected at the app's data directory plus the fixed file name.
		DB_PATH = mContext.getApplicationInfo().dataDir + "/" + DATABASE_NAME;

		File dbFile = new File(DB_PATH);
		String sdFilePath = SDCARD_PATH + "/" + DATABASE_NAME;

		// Opens only when no open handle exists and the file is present. Otherwise mdb may stay
		// null, and queries then log and return null. The handle is read-only and opened without
		// localized collators.
		if ((mdb == null || !mdb.isOpen()) && (dbFile.exists())) {
			log("DB open  path=" + DB_PATH);
			mdb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	}

	/**
	 * Copies fsrc to dest in 1 KiB chunks; an existing dest is truncated by FileOutputStream. I/O
	 * errors only print a stack trace and are not rethrown, so the caller cannot tell a failed
	 * copy.
	 */
	public static void copyDBTo(String dest, File fsrc) {
		File fdest = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			fdest = new File(dest);
			is = new FileInputStream(fsrc);
			fdest.createNewFile();
			os = new FileOutputStream(fdest);

			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private void onDestroy() {
		mContext = null;
	}

	private static String convertOfflineLang(String lang) {
		// Only "zh-TW" selects the traditional column; any other code selects simplified, and a
		// null lang throws.
		if (lang.equals("zh-TW")) {
			return lang_CHT;
		} else {
			return lang_CHS;
		}
	}

	private static String QueryDB(String strQuery, String lang) {
		String result = "";

		String tLang = convertOfflineLang(lang);

		try {
			if (mdb != null) {
				// The column and table names come from constants, and the query text is passed as
				// a bound parameter.
				String sql = "SELECT " + tLang + " FROM " + TABLE_NAME + " WHERE " + lang_EN + "=?";

				Cursor mCursor = mdb.rawQuery(sql, new String[] { strQuery.toLowerCase() });
				// If several rows match, the last one read wins.
				while (mCursor.moveToNext()) {
					result = mCursor.getString(0);
				}
				mCursor.close();

			} else {
				log("mdb is null");
			}
		} catch (Exception e) {
		}
		// An empty value, a missing handle or a swallowed exception all give null.
		if (result == null || result.length() == 0)
			return null;
		else
			return result;
	}

	public static String getOfflinePhrase(String strQuery, int SK_DictHandle, String lang){
		String result = null;

    	result = QueryDB(strQuery, lang);

    	if (result == null) {
		// Fixed 1530-slot buffers: the query must fit, and the unused slots stay zero.
		short[] phrase = new short[1530];
		short[] phrase2 = new short[1530];
		for(int i=0; i<strQuery.length(); i++){
			phrase2[i] = (short)strQuery.charAt(i);
		}

    	int is_valid = JNIOCRSDK.isStringInDict(SK_DictHandle, phrase2, phrase);

    	// The output buffer is read only when the native call returns 1.
    	if (is_valid == 1) {
    		int i = 0;
    		String newStrQuery = "";
	    	// Reads up to the first zero or 1530 characters; for example {'r','u','n',0,…} gives
	    	// "run".
	    	while( (i < 1530) && (phrase[i] != 0) ){
	    		newStrQuery += String.valueOf((char)phrase[i]);
	    		i++;
	    	}
	    	result = QueryDB(newStrQuery, lang);	
    	}
    	
    	// When neither lookup hits, the original query is returned, so the result is never null
    	// for a non-null query.
    	if (result == null) {
			result = strQuery;
		}
	}
    	
    	return result;
	}
	
	public static void closeDB() {
		if (mdb != null && mdb.isOpen()) {
			mdb.close();
			// Clearing the handle lets a later openDB open the file again.
			mdb = null;
        }
	}
	private static void log(String log) {
        if (DEBUG) {
        	if (log != null) {
	            int maxLogSize = 1000;
	            // When DEBUG is on, splits the message into 1000-character chunks; for example,
	            // 2500 characters log [0,1000), [1000,2000) and [2000,2500).
	            for(int i = 0; i <= log.length() / maxLogSize; i++) {
	                int start = i * maxLogSize;
	                int end = (i+1) * maxLogSize;
	                end = end > log.length() ? log.length() : end;
	                Log.e(TAG, log.substring(start, end));
	            }
        	}
        }
    }
	
}
