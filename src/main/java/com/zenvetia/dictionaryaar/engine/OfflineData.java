/*
 * Static, read-only lookup of English words in a bundled SQLite table. openDB must run first; it
 * opens PPTranslateData.sqlite from the app's data directory if the file exists. getOfflinePhrase
 * then queries it, and closeDB releases the single shared connection. A word not found as typed is
 * passed through the OCR SDK's dictionary check to get a stored form, which is queried again; if
 * both lookups miss, the search word itself is returned.
 */
package com.zenvetia.dictionaryaar.engine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetia.ocr.JNIOCRSDK;

import java.io.File;

public class OfflineData {

	private static String DB_PATH;
    private static final String DATABASE_NAME = "PPTranslateData.sqlite";
    private static final String TABLE_NAME = "tbTransEng";
    private static final String LANG_EN = "English";
    private static final String LANG_CHT = "CHT";
    private static final String LANG_CHS = "CHS";
    
    /**
     * One connection shared by every caller; null until openDB finds the file, and null again
     * after closeDB.
     */
    private static SQLiteDatabase mSqlDB = null;
    private static Context mContext;
    
    /**
     * Opens only when there is no open connection, so repeated calls reuse it. A missing file
     * leaves mSqlDB null, and later queries then return null.
     */
    public static void openDB(Context aContext){
    	mContext = aContext;
    	if(mSqlDB == null || mSqlDB.isOpen() == false) {
    		DB_PATH = mContext.getApplicationInfo().dataDir + "/" + DATABASE_NAME;
    		File file = new File(DB_PATH);
    		if(file.exists()){
    			mSqlDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY+SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    		}
    	}
    }

    /**
     * Any target other than exactly zh-TW maps to the CHS column, for example zh-CN or en.
     */
    private static String convertOfflineLang (String aTargetLang){    	
       	if(aTargetLang.equals("zh-TW")) {
    		return LANG_CHT;
    	} else{    		
    		return LANG_CHS;
    	}
    }    
    
    /**
     * The target picks the column, and the lowercased word is bound as a parameter against the
     * English column. When several rows match, the last one read wins. A null or empty value, no
     * match, no connection or any SQLite error yields null.
     */
    private static String QueryDB(String aSearchWord, String aTargetLang){
    	String rslt ="";
    	String targetLang = "";
    	
    	targetLang = convertOfflineLang(aTargetLang);
    	try{   		
    		if(mSqlDB != null) {
    			String dbQueryString = "SELECT " + targetLang + " FROM " + TABLE_NAME + " WHERE "
    				+ LANG_EN + "=?";
    			Cursor dbCursor = null;
    			dbCursor = mSqlDB.rawQuery(dbQueryString, new String[]{aSearchWord.toLowerCase()});
    			while(dbCursor.moveToNext()){    				
    				rslt = dbCursor.getString(0);
    			}
    			dbCursor.close();
    		} 
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	if(rslt == null || rslt.length() == 0)
    		return null;
    	else 
    		return rslt;
    }
    /**
     * Never returns null. aDictType is passed straight to isStringInDict, whose stored form is
     * read from a 64-unit buffer up to its first zero.
     */
    public static String getOfflinePhrase( String aSearchWord, int aDictType, String aTargetLang) {
    	String rtnSearchKey = null, searchKey = null;
		short cbuf[] = new short[64];
		short cpbuf[];
		int len = 0;

		rtnSearchKey = QueryDB(aSearchWord, aTargetLang);
		if (rtnSearchKey == null) {
			len = aSearchWord.length();
			cpbuf = new short[len + 1];
			for (int i = 0; i < len; ++i)
				cpbuf[i] = (short) aSearchWord.charAt(i);
			if (JNIOCRSDK.isStringInDict(aDictType, cpbuf, cbuf) == 1) {
				searchKey = "";
				for (int i = 0; i < 64; i++) {
					if (cbuf[i] == 0)
						break;
					searchKey += String.valueOf((char) (cbuf[i]));
				}
				rtnSearchKey = QueryDB(searchKey, aTargetLang);
			}
			if(rtnSearchKey == null)
				rtnSearchKey = aSearchWord;
		}
    	return rtnSearchKey;   	
    }    
    /**
     * Nulls the field after closing so that a later openDB opens a fresh connection.
     */
    public static void closeDB(){
    	if(mSqlDB != null && mSqlDB.isOpen()== true){
    		mSqlDB.close();
    		mSqlDB=null;
    	}
    }
    
    /**
     * Only English to either Chinese variant is supported, and the language codes must match
     * exactly.
     */
    public static boolean isSupportLang(String sourceLang, String targetLang) {
    	if (sourceLang.equals("en") &&
    			(targetLang.equals("zh-CN") || targetLang.equals("zh-TW")))
    		return true;
    	else
    		return false;
    }
}
