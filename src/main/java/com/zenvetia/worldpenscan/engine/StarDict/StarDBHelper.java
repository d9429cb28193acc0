/*
 * Wraps a single-table SQLite database that stores dictionary rows as word and definition text,
 * with no key or uniqueness rule, so one word can have several rows. getInstance shares one helper
 * and builds a new one whenever a different database name is asked for. The static insert writes
 * into a database the caller has already opened. query returns every definition for a word, each
 * followed by "##": two rows "x" and "y" give "x##y##", and no match gives "".
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StarDBHelper extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "dict";
    public static final String COL_WORD = "Word";
    public static final String COL_DEFINITION = "Definition";
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
    		                        + " (" + COL_WORD + " TEXT, "
                                    + COL_DEFINITION + " TEXT);";	
    
    private final Context mContext;
    private static StarDBHelper mInstance = null;
    private static String mDictName;
    private final String SEPERATOR = "##";
    
    /**
     * Compares against the name of the most recently built helper, so callers that switch between
     * two names get a fresh helper on each switch; the application context keeps the static
     * instance from holding the caller's Activity.
     */
    public static StarDBHelper getInstance(Context aContext, String aDBName) {
    	if (mInstance == null || !aDBName.equals(mDictName)) 
    		mInstance = new StarDBHelper(aContext.getApplicationContext(), aDBName);
    	
    	return mInstance;    	
    }

    private StarDBHelper(Context context, String aDBName)                                                               
    {
        super(context, aDBName, null, DATABASE_VERSION);
        mContext = context;
        mDictName = aDBName;
    }
	
	/**
	 * True unless SQLiteDatabase.insert reports -1, its failure value; the caller owns aDB and its
	 * transaction.
	 */
	static boolean insert(SQLiteDatabase aDB, String aWord, String aDefinition) {
		long rowID = 0;
		if (aDB != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(COL_WORD, aWord);
			initialValues.put(COL_DEFINITION, aDefinition);
			
			rowID = aDB.insert(TABLE_NAME, null, initialValues);
		}
		
		return rowID != -1;		
	}
	
	/**
	 * Matches COL_WORD exactly through a bound argument, then closes both the cursor and the
	 * database before returning.
	 */
	public String query(String aKey) {
		SQLiteDatabase mySQLiteDatabase = getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		if (mySQLiteDatabase != null) {
			Cursor mCursor = mySQLiteDatabase.query(TABLE_NAME, new String[] { COL_DEFINITION },
	                COL_WORD + "=?", new String[] { aKey }, null, null, null);
			
			while (mCursor.moveToNext()) {
		        sb.append(mCursor.getString(0));
		        sb.append(SEPERATOR);
			}
			
			mCursor.close();
			mySQLiteDatabase.close();
		}
		
		return sb.toString();
	}

    @Override
    public void onCreate(SQLiteDatabase db) { 
    	// Runs only when the database file is first created; with the version fixed at 1,
    	// onUpgrade is never reached.
    	db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing currently
    }
}
