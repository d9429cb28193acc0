/*
 * Stores dictionary lookups in two SQLite tables, bookmark and history, which share their columns
 * except the last one: lastUsedTime for bookmarks and isBookmark for history. Adding a record
 * first asks duplicateBookmark or duplicateHistory for rows with the same data, dataLang,
 * transLang and searchEngine. If one exists, the newest match is merged and updated by Word_id;
 * otherwise a new row is inserted. Searches do a prefix LIKE on data or trans and reverse the list
 * in memory for descending order. History inserts delete one old entry once more than LIMTE_COUNT
 * rows exist, and static helpers copy the database file out or back in.
 */
package com.zenvetia.worldpenscan.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.model.HistoryWordField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The database is opened lazily, so each method obtains it through getReadableDatabase or
 * getWritableDatabase.
 */
public class DBHelper extends SQLiteOpenHelper 
{
	private static final String TAG = "DBHelper";
	/**
	 * Because this is a compile-time false, every call to log below prints nothing.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Database Version
	 */
	public static final int DATABASE_VERSION = 4;
	/**
	 * Passed to SQLiteOpenHelper and to getDatabasePath, so the file copy helpers read and write
	 * the same file the helper opens.
	 */
	public static final String DATABASE_NAME = "world_pen_scan.sqlite";
	public static String DATABASE_PATH = "/data/data/" + Const.PACKAGE_NAME +"/databases/" + DATABASE_NAME;
	
	/**
	 * Used to look up string resources when merging duplicates in addBookmark and filtering
	 * results in addHistory.
	 */
	public Context mContext;
	
	private static final String BOOKMARK_TABLE = "bookmark";
	private static final String HISTORY_TABLE = "history";
	
	private static final String DROP_BOOKMARK_SQL = "DROP TABLE IF EXISTS \"" + BOOKMARK_TABLE + "\";";
	private static final String DROP_HISTORY_SQL = "DROP TABLE IF EXISTS \"" + HISTORY_TABLE + "\";";
	
	/**
	 * Sort modes for searchBookmark. NO_ORDOR and any other value outside 0 to 2 match no case of
	 * its switch, so no ORDER BY is added.
	 */
	public static final int NO_ORDOR = 4;
	public static final int ORDOR_BY_ALPHABET = 0;
	public static final int ORDOR_BY_CREATE_TIME = 1;
	public static final int ORDOR_BY_LAST_USED_TIME = 2;
		
	/**
	 * addHistory deletes one old row before inserting only when the table already holds more than
	 * this many rows.
	 */
	private static final int LIMTE_COUNT = 500;
	
	/**
	 * The array order fixes the cursor indices in duplicateBookmark: 0 is Word_id and 9 is
	 * lastUsedTime. This order differs from the table's own column order.
	 */
	private final String[] BOOKMARK_ARGS    = {"Word_id", "data", "dataLang", "trans", "transLang", "searchEngine", "webContent", "useLocalTTS", "createTime", "lastUsedTime"};              //WordField.java定義的欄位
	/**
	 * Same order as BOOKMARK_ARGS except index 9, which is isBookmark; getAllHistoryWords and
	 * duplicateHistory read by these indices.
	 */
	private final String[] HISTORY_ARGS     = {"Word_id", "data", "dataLang", "trans", "transLang", "searchEngine", "webContent", "useLocalTTS", "createTime", "isBookmark"};               //WordField.java定義的欄位
	
	/* Database Create SQL Statement */
	private static final String CREATE_BOOKMARK_SQL = "CREATE TABLE " +
	                                                  "`" + BOOKMARK_TABLE + "`" +
			                                          " ( " +
	                                                  "`_id` VARCHAR PRIMARY KEY , " +
	                                                  "`Word_id` INTEGER , " +
	                                                  "`data` VARCHAR, " +
	                                                  "`dataLang` VARCHAR , " +
	                                                  "`trans` VARCHAR , " +
	                                                  "`searchEngine` VARCHAR , " +
	                                                  "`transLang` VARCHAR , " +
			                                          "`webContent` VARCHAR , " +
	                                                  "`useLocalTTS` INTEGER , " +
			                                          "`createTime` VARCHAR, " +
	                                                  "`lastUsedTime` VARCHAR " +
	                                                  " );";

	/**
	 * In both tables searchEngine comes before transLang. SELECT * readers therefore use index 5
	 * for searchEngine and 6 for transLang, and index 0 is _id, which no insert here sets.
	 */
	private static final String CREATE_HISTORY_SQL = "CREATE TABLE " +
			                                         "`" + HISTORY_TABLE + "`" +
	                                                 " ( " +
	                                                 "`_id` VARCHAR PRIMARY KEY , " +
	                                                 "`Word_id` INTEGER , " +              //查詢詞彙的id
	                                                 "`data` VARCHAR , " +                 //查詢詞彙的內容
	                                                 "`dataLang` VARCHAR , " +             //查詢詞彙的語言種類(手寫,OCR)
	                                                 "`trans` VARCHAR , " +                //查詢詞彙的結果
	                                                 "`searchEngine` VARCHAR , " +     //查詢時所使用的Search engine
	                                                 "`transLang` VARCHAR , " +            //查詢詞彙結果的語言種類
			                                         "`webContent` VARCHAR , " +           //查詢此詞彙取得的web content
	                                                 "`useLocalTTS` INTEGER , " +
			                                         "`createTime` VARCHAR , " +
	                                                 "`isBookmark` INTEGER" +
	                                                 " );";
	
	/**
	 * Both indexes cover data, the first column of every duplicate and removal lookup.
	 */
	private static final String CREATE_BOOKMARK_INDEX = "CREATE INDEX idx_Bookmark ON `"+BOOKMARK_TABLE+"`(data);";
	private static final String CREATE_HISTORY_INDEX = "CREATE INDEX idx_History ON `"+HISTORY_TABLE+"`(data);";
	
	public static SQLiteDatabase mOpenDb;
	
	
	/*************************************************************************
	 *  Constructor method(建構子)
	 *************************************************************************/
	public DBHelper(Context mainActivity)
	{
		// SQLiteOpenHelper runs onCreate or onUpgrade when the database is first opened, not here.
		super(mainActivity, DATABASE_NAME, null, DATABASE_VERSION);
		
		mContext = mainActivity;
	}
	
	
	/*************************************************************************
	 *  When database is created for the first time, this function will be called.
	 *************************************************************************/
	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
		//Create the database table.(bookmark & history)
		db.execSQL(CREATE_BOOKMARK_SQL);
		// The tables must exist before the indexes below can be created on them.
		db.execSQL(CREATE_HISTORY_SQL);
		
		//create Index(idx_Bookmark & idx_History)
		db.execSQL(CREATE_BOOKMARK_INDEX);
		db.execSQL(CREATE_HISTORY_INDEX);	
	}
	
	/*************************************************************************
	 *  When there is a upgrade motion, this function will be called.
	 *************************************************************************/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{	
		// Any version increase drops both tables, so every stored bookmark and history row is lost
		// when DATABASE_VERSION is raised.
		db.execSQL(DROP_BOOKMARK_SQL);
		db.execSQL(DROP_HISTORY_SQL);
		onCreate(db);		
	}
	
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Add bookmark to bookmark table.<p>
	 *  
	 *  @param   DictWordField addBookmarkField: the input bookmark object.
	 *  @return  True: add successful, False: add failure.                     
	 *************************************************************************/
	public boolean addBookmark(DictWordField addBookmarkField) 
	{
		// Cannot add bookmark with empty content.
		if(addBookmarkField == null) 
		{
			// A null record is rejected before any database access.
			return false;
		}
		else if(addBookmarkField.trans == null)
		{
			// A null translation is rejected, but an empty one is accepted.
			return false;
		}
		
		//Handle duplication of bookmark
		ArrayList<DictWordField> duplicateArrayList = new ArrayList<DictWordField>();
		// Matches come back sorted by createTime DESC, so index 0 below is the newest existing
		// bookmark with the same key.
		duplicateArrayList = duplicateBookmark(addBookmarkField);
		
		if(duplicateArrayList.size() != 0)//Someone has the same bookmark
		{
			// The new webContent replaces the stored one only when it contains this resource
			// string; otherwise the stored page is kept.
			String htmlPath = mContext.getResources().getString(R.string.engine_dict_title);
			DictWordField duplicateArrayListField = duplicateArrayList.get(0);
			// An empty translation keeps the stored one, so a failed lookup does not wipe an
			// earlier result.
			if(addBookmarkField.trans.length() != 0) //有翻譯結果
			{
				duplicateArrayListField.trans = addBookmarkField.trans;
			}
			if(addBookmarkField.webContent.indexOf(htmlPath) != -1)  //有裝Dictionary
			{
				duplicateArrayListField.webContent = addBookmarkField.webContent;
			}
			// Both timestamps are always taken from the new record, which moves the bookmark in
			// time-ordered listings.
			duplicateArrayListField.createTime = addBookmarkField.createTime;
			duplicateArrayListField.lastUsedTime = addBookmarkField.lastUsedTime;
			
			// The update is keyed on the matched row's Word_id, so any other bookmark rows sharing
			// that Word_id are overwritten too.
			return updateBookmark(duplicateArrayListField);
		}
		else //不需要處理duplication bookmark
		{
			//insert the new field.
			SQLiteDatabase bookmark_db = getWritableDatabase();
			long result;
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("Word_id", addBookmarkField.id);
			contentValues.put("data", addBookmarkField.data);
			contentValues.put("dataLang", addBookmarkField.dataLang);
			contentValues.put("trans", addBookmarkField.trans);
			contentValues.put("transLang", addBookmarkField.transLang);
			contentValues.put("searchEngine", addBookmarkField.searchEngine);		
			contentValues.put("webContent", addBookmarkField.webContent);
			contentValues.put("useLocalTTS", addBookmarkField.useLocalTTS);
			contentValues.put("createTime", addBookmarkField.createTime);
			contentValues.put("lastUsedTime", addBookmarkField.lastUsedTime);
			
			result = bookmark_db.insert(BOOKMARK_TABLE, null, contentValues);
			// SQLiteDatabase.insert returns -1 when the row could not be inserted.
			if(result != -1)
				return true;
			else
				return false;
		}
	}
	


	/**
	 * Rewrites every bookmark row whose Word_id equals the record's id, leaving Word_id itself
	 * unchanged. It returns true when at least one row changed and never inserts.
	 */
	public boolean updateBookmark(DictWordField updateBookmarkField) 
	{
		SQLiteDatabase bookmark_db = getWritableDatabase();
		String WHERE_CLAUSE = "Word_id = ?";
		String[] whereArgs = new String[] { String.valueOf(updateBookmarkField.id) };
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("data", updateBookmarkField.data);
		
		contentValues.put("dataLang", updateBookmarkField.dataLang);
		contentValues.put("trans", updateBookmarkField.trans);
		contentValues.put("transLang", updateBookmarkField.transLang);
		contentValues.put("searchEngine", updateBookmarkField.searchEngine);		
		contentValues.put("webContent", updateBookmarkField.webContent);
		contentValues.put("useLocalTTS", updateBookmarkField.useLocalTTS);
		contentValues.put("createTime", updateBookmarkField.createTime);
		contentValues.put("lastUsedTime", updateBookmarkField.lastUsedTime);
		
		boolean b = bookmark_db.update(BOOKMARK_TABLE, contentValues, WHERE_CLAUSE, whereArgs) != 0;		
		
		return b;
	}
	
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Remove this bookmark from bookmark table.<p>
	 *  
	 *  @param   DictWordField removeBookmarkField: the input bookmark object.
	 *  @return  True: remove successful, False: remove failure.                     
	 *************************************************************************/
	public boolean removeBookmark(DictWordField removeBookmarkField)
	{		
		// Unlike removeBookmarks, this matches on the four duplicate-key columns, so every
		// bookmark with that key is removed whatever its Word_id.
		log("******** removeBookmark");
		int row = 0;
		SQLiteDatabase bookmark_db =getWritableDatabase();		
		String WHERE_CLAUSE = "data = ? AND dataLang = ? AND transLang = ? AND searchEngine = ?";
		String[] whereArgs = new String[] { String.valueOf(removeBookmarkField.data), String.valueOf(removeBookmarkField.dataLang),
				String.valueOf(removeBookmarkField.transLang), String.valueOf(removeBookmarkField.searchEngine) };
		// delete returns the number of rows removed, so false means nothing matched.
		row = bookmark_db.delete(BOOKMARK_TABLE, WHERE_CLAUSE, whereArgs);
		log("******** removeBookmark row = " + row);
		return row != 0;			
	}
	
	/**
	 * All deletes run in one transaction. The returned count is the number of list items that
	 * removed at least one row, not the total rows deleted.
	 */
	public int removeBookmarks(ArrayList<DictWordField> arrlistBookmark) 
	{		
		int row = 0;
		SQLiteDatabase bookmark_db =getWritableDatabase();
		bookmark_db.beginTransaction();
		
		for(int i = 0 ; i < arrlistBookmark.size() ; i++ )
		{
			DictWordField field = arrlistBookmark.get(i);
			
			int tempRow = bookmark_db.delete(BOOKMARK_TABLE, "Word_id = ?", new String[] { String.valueOf(field.id) });
			if(tempRow != 0) row++;
		}
		// Marking the transaction successful before endTransaction is what commits the deletes.
		bookmark_db.setTransactionSuccessful();
		bookmark_db.endTransaction();
		
		return row;
	}
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Return all of the bookmark items.<p>
	 *  
	 *  @return  ArrayList<DictWordField> : all bookmarks.                     
	 *************************************************************************/
	public ArrayList<DictWordField> getAllBookmarks(int ordor_by, boolean ascend) 
	{		
		// An empty input becomes the pattern "%", which matches every row whose data or trans is
		// not null.
		ArrayList<DictWordField> ArrayList = searchBookmark("", ordor_by, ascend); //select all bookmarks.
		
		return ArrayList;
	}
	
	
	public void removeAllBookmarks() 
	{
		SQLiteDatabase bookmark_db = this.getWritableDatabase();
		
		// A null where clause deletes every row of the table.
		bookmark_db.delete(BOOKMARK_TABLE, null, null);
	}
	
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Return the result of search bookmarks.<p>
	 *  
	 *  @param <b>input:</b> the input keyword.  
	 *  @param <b>ordor_by:</b> sort result by createTime or lastUsedTime or alpha.           
	 *************************************************************************/
	public ArrayList<DictWordField> searchBookmark(final String input, int ordor_by, boolean ascend) 
	{		
		String orderBy = "";
		// For example, ORDOR_BY_ALPHABET sorts "apple" before "Banana", because NOCASE ignores
		// ASCII case.
		switch(ordor_by)
		{
		case ORDOR_BY_ALPHABET:
			orderBy = "ORDER BY data COLLATE NOCASE";
			break;
		case ORDOR_BY_CREATE_TIME:
			orderBy = "ORDER BY createTime";
			break;
		case ORDOR_BY_LAST_USED_TIME:
			orderBy = "ORDER BY lastUsedTime";
			break;				
		}
		
		Cursor cursor = null;
		SQLiteDatabase bookmark_db = this.getReadableDatabase();
		
		// Prefix match: for input "ca" the pattern is "ca%", matching "cat" in either data or
		// trans. A % or _ typed in input also acts as a wildcard.
		String query_string = "SELECT * FROM "
				+ BOOKMARK_TABLE
				+ " WHERE "
				+ "data like ? "
				+ " or "
				+ "trans like ? ";
		
		// createTime and lastUsedTime are VARCHAR columns, so time ordering compares text, not
		// numbers.
		query_string += orderBy;

		cursor = bookmark_db.rawQuery(query_string, new String[] { input + "%", input + "%" });
		
		// On an empty result moveToFirst fails, and the loop below runs zero times.
		cursor.moveToFirst();					
		ArrayList<DictWordField> bookmarksArrayList = new ArrayList<DictWordField>();

		for(int i = 0 ; i < cursor.getCount() ; i++ )
		{	
			DictWordField word = new DictWordField();
			
			// Indices follow the table's column order, where 0 is the unused _id.
			word.id             = cursor.getString(1);		
			word.data           = cursor.getString(2);
			word.dataLang       = cursor.getString(3);
			word.trans          = cursor.getString(4);
			word.transLang      = cursor.getString(6);
			word.searchEngine   = cursor.getString(5);
			word.webContent     = cursor.getString(7);
			word.useLocalTTS    = cursor.getInt(8);
			word.createTime     = cursor.getString(9);			
			word.lastUsedTime   = cursor.getString(10);
			
			bookmarksArrayList.add(word);
			cursor.moveToNext();
		}
		
		cursor.close();

		// Descending order is produced by reversing the ascending list. For example, [a, b, c]
		// becomes [c, b, a], and the same list object is refilled and returned.
		if(!ascend)
		{
			ArrayList<DictWordField> reversedArrayList = new ArrayList<DictWordField>();
			
			for(int i=bookmarksArrayList.size()-1 ; i >= 0 ;i--)
			{
				reversedArrayList.add(bookmarksArrayList.get(i));
			}
			
			bookmarksArrayList.clear();
			
			for(DictWordField field : reversedArrayList)
			{
				bookmarksArrayList.add(field);				
			}		
			
			reversedArrayList.clear();
			
		}
				
		return bookmarksArrayList;
	}
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Return the result of search histories.<p>
	 *  
	 *  @param <b>input:</b> the input keyword.  
	 *  @param <b>ascend:</b> keep createTime ascending order, otherwise reverse it.           
	 *************************************************************************/
	public ArrayList<HistoryWordField> searchHistory(final String input, boolean ascend) 
	{		
		// History is always sorted by createTime; only the ascend flag changes the direction.
		String orderBy = "ORDER BY createTime";
		Cursor cursor = null;
		SQLiteDatabase bookmark_db = this.getReadableDatabase();
		
		String query_string = "SELECT * FROM " + HISTORY_TABLE 
				+ " WHERE "
				+ "data like ? "
				+ " or "
				+ "trans like ? ";
		
		query_string += orderBy;
		cursor = bookmark_db.rawQuery(query_string, new String[] { input + "%", input + "%" }); //查詢要像input條件的所有history
		
		cursor.moveToFirst();					
		ArrayList<HistoryWordField> histroriesArrayList = new ArrayList<HistoryWordField>();
		
		log("******** History cursor.getCount() = " + cursor.getCount() );
		
		for(int i = 0 ; i < cursor.getCount() ; i++ )
		{	
			HistoryWordField word = new HistoryWordField();
			
			word.id             = cursor.getString(1);
			word.data           = cursor.getString(2);
			word.dataLang       = cursor.getString(3);
			word.trans          = cursor.getString(4);
			word.transLang      = cursor.getString(6);
			word.searchEngine   = cursor.getString(5);
			word.webContent     = cursor.getString(7);
			word.useLocalTTS    = cursor.getInt(8);
			word.createTime     = cursor.getString(9);
			// History rows have no lastUsedTime column, so it mirrors createTime.
			word.lastUsedTime   = word.createTime;
			// Index 10 in the history table is isBookmark.
			word.isBookmark     = cursor.getInt(10);			
			
			histroriesArrayList.add(word);
			cursor.moveToNext();
		}

		cursor.close();
		
		if(!ascend)
		{
			ArrayList<HistoryWordField> reversedArrayList = new ArrayList<HistoryWordField>();
			
			for(int i=histroriesArrayList.size()-1 ; i >= 0 ;i--)
			{
				reversedArrayList.add(histroriesArrayList.get(i));
			}
			
			histroriesArrayList.clear();
			
			for(HistoryWordField field : reversedArrayList)
			{
				histroriesArrayList.add(field);				
			}		
			
			reversedArrayList.clear();
			
		}
				
		return histroriesArrayList;
	}
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Replace single quote to percent.<p>
	 *  @param <b>input:</b> the input keyword.  
	 *************************************************************************/
	private String replaceSingleQuote(String data)
	{
		// Only the first quote's position is tested. "'abc" becomes "abc", while "it's" becomes
		// "it%s". For an empty string both sides equal -1, so it is returned unchanged.
		if(data.indexOf("'") == 0 || data.indexOf("'") == data.length()-1) //quote located at the begin or the end.
		{
			data = data.replace("'", "");
		}
		else if(data.contains("'"))
		{
			data = data.replace("'", "%");
		}
		return data;
	}
	
	
	/*************************************************************************
	 *  <p><strong>Function:</strong> Add history to history table.<p>
	 *  
	 *  @param   HistoryWordField addHistoryField: the input history object.
	 *  @return  True: add successful, False: add failure.                     
	 *************************************************************************/
	public boolean addHistory(HistoryWordField addHistoryField) 
	{				
		// Cannot add history with empty content.
		if(addHistoryField == null) 
					return false;
		
		// Null translations are rejected, and so are results containing the internet-disabled
		// message, so those error texts never enter history.
		if(addHistoryField.trans == null) 
			return false;
		else if(addHistoryField.trans != null &&  addHistoryField.trans.contains(mContext.getString(R.string.internet_disable_title))) 
			return false;
		
		// The newest history row with the same key, if any, is merged instead of adding a second
		// row.
		ArrayList<HistoryWordField> duplicateArrayList = new ArrayList<HistoryWordField>();
		duplicateArrayList = duplicateHistory(addHistoryField);
		
		if(duplicateArrayList.size() != 0)//someone has the same history
		{
			String htmlPath = mContext.getResources().getString(R.string.engine_dict_title);
			
			HistoryWordField duplicateArrayListField = duplicateArrayList.get(0);
			if(addHistoryField.trans.length() != 0) //有翻譯結果
			{
				duplicateArrayListField.trans = addHistoryField.trans;
			}
			if(addHistoryField.webContent.indexOf(htmlPath) != -1)  //有裝Dictionary
			{
				duplicateArrayListField.webContent = addHistoryField.webContent;
			}
			// Only createTime is refreshed; isBookmark keeps the stored value because the new
			// record's flag is not copied.
			duplicateArrayListField.createTime = addHistoryField.createTime;
			
			// updateHistory runs the duplicate lookup again and rewrites the rows with this
			// Word_id.
			return updateHistory(duplicateArrayListField);
		}
		else //沒有重複的history
		{
			//Get all history.
			ArrayList<HistoryWordField> historyField = getAllHistoryWords();
			int historyCnt = historyField.size();
			
			//The amount of history is 500. Remove the oldest history.
			if(historyCnt > LIMTE_COUNT)
			{
				int arrIndex = historyCnt - 1;
				HistoryWordField removeField = historyField.get(arrIndex);
				removeHistory(removeField);
			}		
			
			//insert the new field.
			SQLiteDatabase history_db = getWritableDatabase();
			long result;
			ContentValues contentValues = new ContentValues();
			contentValues.put("Word_id", addHistoryField.id);		
			contentValues.put("data", addHistoryField.data);
			contentValues.put("dataLang", addHistoryField.dataLang);
			contentValues.put("trans", addHistoryField.trans);
			contentValues.put("transLang", addHistoryField.transLang);
			contentValues.put("searchEngine", addHistoryField.searchEngine);		
			contentValues.put("webContent", addHistoryField.webContent);
			contentValues.put("useLocalTTS", addHistoryField.useLocalTTS);
			contentValues.put("createTime", addHistoryField.createTime);
			contentValues.put("isBookmark", addHistoryField.isBookmark);
			
			// SQLiteDatabase.insert returns -1 on failure, which is reported as false.
			result = history_db.insert(HISTORY_TABLE, null, contentValues);
			if(result != -1)
				return true;
			else
				return false;
		}
		
	}
	



	 
	/*************************************************************************
	 *  <p><strong>Function:</strong> Remove this history from history table.<p>
	 *  
	 *  @param   HistoryWordField removeHistoryField: the input history object.{id}
	 *  @return  The number of removed rows.                     
	 *************************************************************************/
	public int removeHistory(HistoryWordField removeHistoryField) 
	{
		// Deletes every history row with this Word_id and returns how many were removed.
		SQLiteDatabase history_db =getWritableDatabase();
		int row = 0;
		row = history_db.delete(HISTORY_TABLE, "Word_id = ?", new String[] { String.valueOf(removeHistoryField.id) });
		return row;
	}
	
	/**
	 * Same transaction pattern as removeBookmarks. The count is the number of items that deleted
	 * at least one row.
	 */
	public int removeHistories(ArrayList<HistoryWordField> arrHistoryField) 
	{
		SQLiteDatabase history_db =getWritableDatabase();
		int row = 0;
		history_db.beginTransaction();
		
		for(HistoryWordField field : arrHistoryField)
		{
			int tempRow = history_db.delete(HISTORY_TABLE, "Word_id = ?", new String[] { String.valueOf(field.id) });
			if(tempRow != 0) row++;
		}
		history_db.setTransactionSuccessful();
		history_db.endTransaction();
		return row;
	}
	
	public void removeAllHistories() 
	{
		SQLiteDatabase history_db = this.getWritableDatabase();
		history_db.delete(HISTORY_TABLE, null, null);
	}
	
	public ArrayList<HistoryWordField> getAllHistoryWords() 
	{		
		SQLiteDatabase history_db = this.getReadableDatabase();
		
		ArrayList<HistoryWordField> historysArrayList = new ArrayList<HistoryWordField>();
		
		// With the HISTORY_ARGS projection, the indices below follow that array, not the table
		// order. lastUsedTime is not filled in here.
		Cursor allValues = history_db.query(HISTORY_TABLE, HISTORY_ARGS, null, null, null, null, "createTime DESC", null); //查詢table的所有內容
		allValues.moveToFirst();
		
		for(int i = 0 ; i < allValues.getCount() ; i++ )
		{	
			HistoryWordField word = new HistoryWordField();
			
			word.id             = allValues.getString(0);			
			word.data           = allValues.getString(1);
			word.dataLang       = allValues.getString(2);
			word.trans          = allValues.getString(3);
			word.transLang      = allValues.getString(4);
			word.searchEngine   = allValues.getString(5);
			word.webContent     = allValues.getString(6);
			word.useLocalTTS    = allValues.getInt(7);
			word.createTime     = allValues.getString(8);
			word.isBookmark     = allValues.getInt(9);
					
			historysArrayList.add(word);
			allValues.moveToNext();
		}
		
		allValues.close();
		
		return historysArrayList;
	}
	
	public boolean updateHistory(HistoryWordField updateHistoryField) 
	{		
		ArrayList<HistoryWordField> duplicateArrayList = new ArrayList<HistoryWordField>();
		// If a row with the same four-column key exists, its Word_id overwrites the caller's id,
		// so the argument object is changed in place.
		duplicateArrayList = duplicateHistory(updateHistoryField);
		
		if(duplicateArrayList.size() > 0) //有重複的history
		{
			updateHistoryField.id = duplicateArrayList.get(0).id;
		}
		
		SQLiteDatabase history_db = getWritableDatabase();
		String WHERE_CLAUSE = "Word_id = ?";
		String[] whereArgs = new String[] { String.valueOf(updateHistoryField.id) };
		
		ContentValues contentValues = new ContentValues();
	
		contentValues.put("data", updateHistoryField.data);
		contentValues.put("dataLang", updateHistoryField.dataLang);
		contentValues.put("trans", updateHistoryField.trans);
		contentValues.put("transLang", updateHistoryField.transLang);
		contentValues.put("searchEngine", updateHistoryField.searchEngine);		
		contentValues.put("webContent", updateHistoryField.webContent);
		contentValues.put("useLocalTTS", updateHistoryField.useLocalTTS);
		contentValues.put("createTime", updateHistoryField.createTime);
		contentValues.put("isBookmark", updateHistoryField.isBookmark);
		
		// Returns false when no row has that Word_id; no row is inserted in that case.
		boolean b = history_db.update(HISTORY_TABLE, contentValues, WHERE_CLAUSE, whereArgs) != 0;		
		
		return b;
	}

	/**
	 * Clears isBookmark on history rows whose Word_id equals each given bookmark's id. The boolean
	 * false is bound as 0, which the getInt readers see.
	 */
	public int removeBookmarkTag(ArrayList<DictWordField> arrlistBookmark) 
	{
		SQLiteDatabase history_db =getWritableDatabase();
		int row = 0;
		history_db.beginTransaction();
		
		for(DictWordField field : arrlistBookmark)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("isBookmark", false);
			int tempRow = history_db.update(HISTORY_TABLE, contentValues, "Word_id = ?", new String[] { String.valueOf(field.id) });
			if(tempRow != 0) row++;
		}
		history_db.setTransactionSuccessful();
		history_db.endTransaction();
		
		return row;
	}
	
	/**
	 * Returns bookmarks with the same data, dataLang, transLang and searchEngine, newest
	 * createTime first. A null key field becomes the text "null" through String.valueOf and so
	 * does not match NULL columns.
	 */
	public ArrayList<DictWordField> duplicateBookmark(DictWordField duplicateBookmarkField)
	{
		ArrayList<DictWordField> duplicateBookmarksArray = new ArrayList<DictWordField>();
		String data = duplicateBookmarkField.data;
		
		SQLiteDatabase bookmark_db = this.getReadableDatabase();
		String WHERE_CLAUSE = "data = ? AND dataLang = ? AND transLang = ? AND searchEngine = ?";
		String[] whereArgs = new String[] { String.valueOf(data), String.valueOf(duplicateBookmarkField.dataLang),
				String.valueOf(duplicateBookmarkField.transLang), String.valueOf(duplicateBookmarkField.searchEngine) };
		
		Cursor cursor = bookmark_db.query(BOOKMARK_TABLE, BOOKMARK_ARGS, WHERE_CLAUSE, whereArgs, null, null, "createTime DESC", null);
		cursor.moveToFirst();
		
		for(int i = 0 ; i < cursor.getCount() ; i++ )
		{	
			HistoryWordField duplicateField = new HistoryWordField();
			
			// Indices follow BOOKMARK_ARGS: 0 is Word_id and 9 is lastUsedTime.
			duplicateField.id             = cursor.getString(0);			
			duplicateField.data           = cursor.getString(1);
			duplicateField.dataLang       = cursor.getString(2);
			duplicateField.trans          = cursor.getString(3);
			duplicateField.transLang      = cursor.getString(4);
			duplicateField.searchEngine   = cursor.getString(5);
			duplicateField.webContent     = cursor.getString(6);
			duplicateField.useLocalTTS    = cursor.getInt(7);
			duplicateField.createTime     = cursor.getString(8);
			duplicateField.lastUsedTime   = cursor.getString(9);
			
			duplicateBookmarksArray.add(duplicateField);
			cursor.moveToNext();
		}

		cursor.close();
		return duplicateBookmarksArray;
	}
	
	/**
	 * The history counterpart of duplicateBookmark, with the same key columns and newest-first
	 * order. Index 9 holds isBookmark.
	 */
	public ArrayList<HistoryWordField> duplicateHistory(HistoryWordField duplicateHistoryField)
	{
		ArrayList<HistoryWordField> duplicateHistoriesArray = new ArrayList<HistoryWordField>();
		String data = duplicateHistoryField.data;
		
		
		SQLiteDatabase history_db = this.getReadableDatabase();
		String WHERE_CLAUSE = "data = ? AND dataLang = ? AND transLang = ? AND searchEngine = ?";
		String[] whereArgs = new String[] { String.valueOf(data), String.valueOf(duplicateHistoryField.dataLang),
				String.valueOf(duplicateHistoryField.transLang), String.valueOf(duplicateHistoryField.searchEngine) };
		
		Cursor cursor = history_db.query(HISTORY_TABLE, HISTORY_ARGS, WHERE_CLAUSE, whereArgs, null, null, "createTime DESC", null);
		cursor.moveToFirst();
		
		for(int i = 0 ; i < cursor.getCount() ; i++ )
		{	
			HistoryWordField duplicateField = new HistoryWordField();
			
			duplicateField.id             = cursor.getString(0);			
			duplicateField.data           = cursor.getString(1);
			duplicateField.dataLang       = cursor.getString(2);
			duplicateField.trans          = cursor.getString(3);
			duplicateField.transLang      = cursor.getString(4);
			duplicateField.searchEngine   = cursor.getString(5);
			duplicateField.webContent     = cursor.getString(6);
			duplicateField.useLocalTTS    = cursor.getInt(7);
			duplicateField.createTime     = cursor.getString(8);
			duplicateField.isBookmark     = cursor.getInt(9);
			
			duplicateHistoriesArray.add(duplicateField);
			cursor.moveToNext();
		}

		cursor.close();
		
		return duplicateHistoriesArray;
	}
	/**
	 * Copies the database file byte for byte to destPath, creating it if needed. Returns false on
	 * an error, which is printed; the streams stay open if an exception is thrown.
	 */
	public static boolean copyDBTo(Context mainActivity,String destPath)
	{
		InputStream input;

		try 
		{			
			input = new FileInputStream (mainActivity.getDatabasePath(DATABASE_NAME));
			File outFile = new File(destPath);
			// createNewFile leaves an existing file alone, and FileOutputStream then truncates it,
			// so the old contents are replaced.
			outFile.createNewFile();			
			OutputStream output = new FileOutputStream(outFile);
			
			byte[] buffer = new byte[1024];
	        int length;
	        // read returns -1 at end of file, which ends the loop; each pass writes only the bytes
	        // actually read.
	        while ((length = input.read(buffer)) > 0){
	            output.write(buffer, 0, length);
	        }
	 
	        //Close the streams
	        output.flush();
	        output.close();
	        input.close();
	        return true;
		}		
		catch (FileNotFoundException e) 
		{
			
			e.printStackTrace();
		} 
		catch (IOException e) 
		{		
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Overwrites the live database file with sourcePath, and returns false if that fails. An
	 * already open helper is not reopened here, so it keeps its existing connection.
	 */
	public static boolean restoreDBFrom(Context mainActivity,String sourcePath)
	{
		InputStream input;
		
		try 
		{
			
			input = new FileInputStream (new File(sourcePath));
			
			// Writes over the file that the helper opens under DATABASE_NAME.
			File outFile = mainActivity.getDatabasePath(DATABASE_NAME);
			outFile.createNewFile();
			
			// Opening the stream truncates the current database file before any bytes are copied.
			OutputStream output = new FileOutputStream(outFile);
			
			byte[] buffer = new byte[1024];
	        int length;
	        while ((length = input.read(buffer)) > 0){
	            output.write(buffer, 0, length);
	        }
	 
	        //Close the streams
	        output.flush();
	        output.close();
	        input.close();  
	        return true;
		}		
		catch (FileNotFoundException e) 
		{
			
			e.printStackTrace();
		} 
		catch (IOException e) 
		{		
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Debug output under TAG; it is printed only when DEBUG is true.
	 */
	private static void log( String sMsg) 
	{
		if (DEBUG) 
		{
			Log.d(TAG, sMsg);
		}
	}
	 
}
