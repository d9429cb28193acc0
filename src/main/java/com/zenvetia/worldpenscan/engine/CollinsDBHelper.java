/*
 * Maps numeric language-pair codes to SQLite dictionary files in the app's data directory, opens
 * one read-only, and looks up a keyword, turning each matching row's stored blob into a UTF-8
 * string through a native call. For English-source pairs, a lookup that finds nothing is retried
 * once with the word that the OCR engine's dictionary check hands back. DownloadDeleteTask fetches
 * or removes a pair's file together with its reverse-direction partner off the UI thread, showing
 * a progress dialog and holding a wake lock meanwhile. The database handle, directory and file
 * name are static, so all instances share one open database, and openDB must succeed before search
 * can return anything.
 */
package com.zenvetia.worldpenscan.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;

import com.zenvetia.jni.PPTranslateCollins;
import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.HandleMsgID;
import com.zenvetia.worldpenscan.utility.FtpManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class CollinsDBHelper {

	private static final String TAG = "CollinsDBHelper";
	private static final boolean DEBUG = false;
	
	/**
	 * Codes come in pairs: an even value is one direction and the next odd value its reverse, e.g.
	 * 100 for EnToCht and 101 for ChtToEn. DownloadDeleteTask relies on this to find a file's
	 * partner by adding 1 to even codes and subtracting 1 from odd ones.
	 */
	public static final int	lang_EnToCht	=	100;
	public static final int	lang_ChtToEn	=	101;
	public static final int	lang_EnToChs	=	102;
	public static final int	lang_ChsToEn	=	103;
	public static final int	lang_EnToJa		=	104;
	public static final int	lang_JaToEn		=	105;
	public static final int	lang_EnToKr		=	106;
	public static final int	lang_KrToEn		=	107;
	public static final int	lang_EsToJa		=	108;	
	public static final int	lang_JaToEs		=	109;	
	public static final int	lang_EnToFr		=	110;
	public static final int	lang_FrToEn		=	111;
	public static final int	lang_EnToDe		=	112;
	public static final int	lang_DeToEn		=	113;
	public static final int	lang_EnToIt		=	114;
	public static final int	lang_ItToEn		=	115;
	public static final int	lang_EnToNo		=	116;	
	public static final int	lang_NoToEn		=	117;	
	public static final int	lang_EnToPl		=	118;
	public static final int	lang_PlToEn		=	119;
	public static final int	lang_EnToPt		=	120;
	public static final int	lang_PtToEn		=	121;
	public static final int	lang_EnToRu		=	122;
	public static final int	lang_RuToEn		=	123;
	public static final int	lang_EnToEs		=	124;
	public static final int	lang_EsToEn		=	125;
	public static final int	lang_EsToChs	=	126;
	public static final int	lang_ChsToEs	=	127;
	public static final int	lang_EnToAr		=	128;
	public static final int	lang_ArToEn		=	129;
	
	/**
	 * Each file name belongs to exactly one language code; getDbFileName and isDbExist both hold
	 * the same code-to-file mapping, so a new pair must be added to both switches.
	 */
	private static final String file_EnToCht = "collins_dict_en_zh.db";
	private static final String file_ChtToEn = "collins_dict_zh_en.db";
	private static final String file_EnToChs = "collins_dict_en_cn.db";
	private static final String file_ChsToEn = "collins_dict_cn_en.db";
	private static final String file_EnToJa = "collins_dict_en_ja.db";
	private static final String file_JaToEn = "collins_dict_ja_en.db";
	private static final String file_EnToKr = "collins_dict_en_kr.db";
	private static final String file_KrToEn = "collins_dict_kr_en.db";
	private static final String file_EsToJa = "collins_dict_es_jp.db";
	private static final String file_JaToEs = "collins_dict_jp_es.db";

	private static final String file_EnToFr = "collins_dict_en_fr.db";
	private static final String file_FrToEn = "collins_dict_fr_en.db";
	private static final String file_EnToDe = "collins_dict_en_de.db";
	private static final String file_DeToEn = "collins_dict_de_en.db";

	private static final String file_EnToIt = "collins_dict_en_it.db";
	private static final String file_ItToEn = "collins_dict_it_en.db";
	private static final String file_EnToNo = "collins_dict_en_no.db";
	private static final String file_NoToEn = "collins_dict_no_en.db";

	private static final String file_EnToPl = "collins_dict_en_pl.db";
	private static final String file_PlToEn = "collins_dict_pl_en.db";
	private static final String file_EnToPt = "collins_dict_en_pt.db";
	private static final String file_PtToEn = "collins_dict_pt_en.db";

	private static final String file_EnToRu = "collins_dict_en_ru.db";
	private static final String file_RuToEn = "collins_dict_ru_en.db";
	private static final String file_EnToEs = "collins_dict_en_es.db";
	private static final String file_EsToEn = "collins_dict_es_en.db";

	private static final String file_EsToChs = "collins_dict_es_cn.db";
	private static final String file_ChsToEs = "collins_dict_cn_es.db";
	
	private static final String file_EnToAr = "collins_dict_en_ar.db";
	private static final String file_ArToEn = "collins_dict_ar_en.db";


	/**
	 * Set by openDB and read by isCurrenLangEnglish to decide whether search may use the OCR
	 * fallback; stays 0 until openDB is first called.
	 */
	private int currentLangs = 0; 
	/**
	 * Overwritten on every openDB call, so these always describe the most recently requested
	 * database, even when opening it failed.
	 */
	private static String DATABASE_NAME;
	private static String DB_PATH;
	/**
	 * Application data directory with a trailing slash; set by the constructor or lazily by
	 * isDbExist, so the static existence check also works before any instance exists.
	 */
	private static String DB_DIR; 
	/**
	 * Table read by queryDB; FTP_DIR is the remote folder that is prefixed to a file name to build
	 * its download path.
	 */
	private static String TABLE_NAME = "tbDictionary";    
	private static String FTP_DIR = "/Collins/";    
	
	private int recongID = 5;	//recognizer ID passed to the OCR dictionary lookup
	
	private static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	
    /**
     * Static, so every helper instance sees and closes the same handle.
     */
    private static SQLiteDatabase mDB = null; 
    private static Context mContext;

	/**
	 * Because mContext is static, the most recently constructed helper's context is the one all
	 * instances use.
	 */
	public CollinsDBHelper( Context context ){
		mContext = context;
		DB_DIR = mContext.getApplicationInfo().dataDir + "/";
	}

	/**
	 * A code of -1 is rejected before any state changes; any other code first records the type and
	 * path, so a later failure still leaves currentLangs pointing at the new pair.
	 */
	public boolean openDB( int type ) {
		if( type == -1)
			return false;
		
		currentLangs = type;
		DATABASE_NAME = getDbFileName(type);
		DB_PATH = DB_DIR + DATABASE_NAME;
		
		// The previous handle is released before a new one is assigned; if the file is missing,
		// mDB stays null and the method returns false.
		closeDB();
		
		File file = new File(DB_PATH);
		if( file.exists() ){
			// Opened read-only since lookups never write, and without localized collators so no
			// locale setup is done on open.
			mDB = SQLiteDatabase.openDatabase( DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY );
		}
		return mDB == null ? false : true;
	}

	/**
	 * Safe to call repeatedly: the handle is closed and cleared only when it is non-null and still
	 * open.
	 */
	public void closeDB(){
		if( mDB != null && mDB.isOpen() ){
			mDB.close();
			mDB = null;
		}
	}

	
	/**
	 * Returns a flat list of four strings per matching row, or null when neither the direct lookup
	 * nor the fallback finds anything.
	 */
	public ArrayList<String> search(String keyword){
		ArrayList<String> resultList;
		
		resultList = queryDB(keyword);
		if( resultList == null ){
			if( isCurrenLangEnglish() ){
				int len;
				String newKeyword;
				// Keyword characters are copied as UTF-16 code units; the untouched tail stays 0
				// and serves as the terminator for the native call.
				short[] Buf_Input = new short[1530];
				short[] Buf_Output = new short[1530];
								
				for( int i = 0; i < keyword.length(); i++ ){
					Buf_Input[i] = (short)keyword.charAt(i);
				}
				
				// Only a return value of 1 is treated as having produced an alternative word in
				// Buf_Output; any other value leaves the result null.
				len = JNIOCRSDK.isStringInDict( recongID, Buf_Input, Buf_Output );
		        if( len == 1 ){
		        	newKeyword="";
		        	// Reads the zero-terminated alternative word, stopping at the first 0 or after
		        	// 1530 units.
		        	for( int i = 0; i < 1530 ; i++ ){
		    			if( Buf_Output[i] == 0 )
		    				break;
		    			else
		    				newKeyword += (char)Buf_Output[i];
		    		}
		        	
		        	// Second and last attempt; the result may still be null.
		        	resultList	= queryDB(newKeyword);
		        }
			}
		}
		
    	return resultList;
	}
	
	
	/**
	 * Returns false at once whatever the outcome; completion is reported later through the handler
	 * messages and the alert dialog shown in onPostExecute.
	 */
	public boolean download( int type, Handler handler ){
		// spawn a task to execute the download, and a dialog to block UI
		DownloadDeleteTask task = new DownloadDeleteTask( mContext, DownloadDeleteTask.DOWNLOAD, handler );
		task.execute( type );
		return false;
	}

	
	/**
	 * Waits on get() for the task's Boolean, so the caller is held until doInBackground finishes;
	 * false is returned if the wait is interrupted or the task throws.
	 */
	public boolean delete( int type, Handler handler ){
		// spawn a task to execute the delete, and a dialog to block UI
		boolean done =false;
		
		DownloadDeleteTask task = new DownloadDeleteTask( mContext, DownloadDeleteTask.DELETE, handler );
		try {
			done = task.execute( type ).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return done;
	}
	
	
	private  ArrayList<String> queryDB( String keyword ) {		
		byte[] 	contentBuf;
		byte[]	HTML_buf;		
		int 	oriSize;
		
		ArrayList<String> resultList = new ArrayList<String>();
		try{
			if( mDB != null ){
		        // The keyword is bound as a LIKE pattern, so % or _ in it act as wildcards, and
		        // NOCASE ignores ASCII case. length(hex(blob))/2 yields the blob's byte count
		        // because hex doubles it, e.g. a 10-byte blob gives 20 hex characters, hence 10.
		        // The computed column lands at index 5 only if the table has five columns, with
		        // the blob at index 4.
		        Cursor cursor = mDB.rawQuery("SELECT *,length(hex(dictionary))/2 FROM " + TABLE_NAME + " WHERE keyword like ? COLLATE NOCASE", new String[] { keyword });
		        while( cursor.moveToNext() ){
		        	// Per row the order is column 1, column 3, column 2, then the decoded content;
		        	// callers read the list in groups of four.
		        	resultList.add(cursor.getString(1));	//keyword
		        	resultList.add(cursor.getString(3));
		        	resultList.add(cursor.getString(2));
		        					        		       
		        	contentBuf = cursor.getBlob(4);
		        	oriSize = cursor.getInt(5);
		        	// The output buffer is sized at the compressed length plus 4 bytes, and
		        	// oriSize passes the blob's byte count to the native decoder.
		        	HTML_buf = new byte[contentBuf.length + 4];
		        	PPTranslateCollins.getTranslate(contentBuf, oriSize, HTML_buf);
		        	
					resultList.add(new String(HTML_buf, "utf-8"));
		        }
		        cursor.close();
			}
		}catch(Exception e){
		}
		// Any exception is swallowed, keeping rows added before it; an empty list becomes null so
		// callers only need to test for null.
		return resultList.size() == 0 ? null : resultList;		
	}

	
	/**
	 * Only the codes listed here count as English-source and enable the OCR fallback in search.
	 */
	private boolean isCurrenLangEnglish() {
		boolean result;
		
		switch( currentLangs ){			
			case lang_EnToCht:
			case lang_EnToChs:
			case lang_EnToJa:
			case lang_EnToKr:		
			case lang_EnToFr:
			case lang_EnToDe:
			case lang_EnToIt:
			case lang_EnToNo:
			case lang_EnToPl:
			case lang_EnToPt:
			case lang_EnToRu:
			case lang_EnToEs:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}
	
	
	/**
	 * Static twin of getDbFileName plus an existence check, usable without an instance; it fills
	 * in DB_DIR from the given context if no constructor has run yet.
	 */
	public static boolean isDbExist( Context context, int type ){		
		String dbFileName;
		switch( type ){
			case lang_EnToCht:
				dbFileName = file_EnToCht;
				break;	
			case lang_ChtToEn:
				dbFileName = file_ChtToEn;
				break;	
			case lang_EnToChs:
				dbFileName = file_EnToChs;
				break;	
			case lang_ChsToEn:
				dbFileName = file_ChsToEn;
				break;					
			case lang_EnToJa:
				dbFileName = file_EnToJa;
				break;	
			case lang_JaToEn:
				dbFileName = file_JaToEn;
				break;	
			case lang_EnToKr:
				dbFileName = file_EnToKr;
				break;	
			case lang_KrToEn:
				dbFileName = file_KrToEn;
				break;					
			case lang_EsToJa:
				dbFileName = file_EsToJa;
				break;	
			case lang_JaToEs:
				dbFileName = file_JaToEs;
				break;					

			case lang_EnToFr:
				dbFileName = file_EnToFr;
				break;	
			case lang_FrToEn:
				dbFileName = file_FrToEn;
				break;	
			case lang_EnToDe:
				dbFileName = file_EnToDe;
				break;	
			case lang_DeToEn:
				dbFileName = file_DeToEn;
				break;					
			case lang_EnToIt:
				dbFileName = file_EnToIt;
				break;	
			case lang_ItToEn:
				dbFileName = file_ItToEn;
				break;	
			case lang_EnToNo:
				dbFileName = file_EnToNo;
				break;	
			case lang_NoToEn:
				dbFileName = file_NoToEn;
				break;	
			case lang_EnToPl:
				dbFileName = file_EnToPl;
				break;	
			case lang_PlToEn:
				dbFileName = file_PlToEn;
				break;	
			case lang_EnToPt:
				dbFileName = file_EnToPt;
				break;	
			case lang_PtToEn:
				dbFileName = file_PtToEn;
				break;	
			case lang_EnToRu:
				dbFileName = file_EnToRu;
				break;	
			case lang_RuToEn:
				dbFileName = file_RuToEn;
				break;	
			case lang_EnToEs:
				dbFileName = file_EnToEs;
				break;	
			case lang_EsToEn:
				dbFileName = file_EsToEn;
				break;	
			case lang_EsToChs:
				dbFileName = file_EsToChs;
				break;	
			case lang_ChsToEs:
				dbFileName = file_ChsToEs;
				break;	
			case lang_EnToAr:
				dbFileName = file_EnToAr;
				break;	
			case lang_ArToEn:
				dbFileName = file_ArToEn;
				break;					
			default:
				dbFileName = "";
				break;
		}
		
		if( DB_DIR == null ){
			DB_DIR = context.getApplicationInfo().dataDir + "/";
		}
		
		File file = new File( DB_DIR + dbFileName );
		return file.exists();
	}

	
	/**
	 * -1 yields null and any other unknown code yields an empty string, so callers get just DB_DIR
	 * when building a path from it.
	 */
	private String getDbFileName( int type ){
		if( type == -1)
			return null;		
		
		String dbFileName;
		switch( type ){
			case lang_EnToCht:
				dbFileName = file_EnToCht;
				break;	
			case lang_ChtToEn:
				dbFileName = file_ChtToEn;
				break;	
			case lang_EnToChs:
				dbFileName = file_EnToChs;
				break;	
			case lang_ChsToEn:
				dbFileName = file_ChsToEn;
				break;					
			case lang_EnToJa:
				dbFileName = file_EnToJa;
				break;	
			case lang_JaToEn:
				dbFileName = file_JaToEn;
				break;	
			case lang_EnToKr:
				dbFileName = file_EnToKr;
				break;	
			case lang_KrToEn:
				dbFileName = file_KrToEn;
				break;					
			case lang_EsToJa:
				dbFileName = file_EsToJa;
				break;	
			case lang_JaToEs:
				dbFileName = file_JaToEs;
				break;					

			case lang_EnToFr:
				dbFileName = file_EnToFr;
				break;	
			case lang_FrToEn:
				dbFileName = file_FrToEn;
				break;	
			case lang_EnToDe:
				dbFileName = file_EnToDe;
				break;	
			case lang_DeToEn:
				dbFileName = file_DeToEn;
				break;					
			case lang_EnToIt:
				dbFileName = file_EnToIt;
				break;	
			case lang_ItToEn:
				dbFileName = file_ItToEn;
				break;	
			case lang_EnToNo:
				dbFileName = file_EnToNo;
				break;	
			case lang_NoToEn:
				dbFileName = file_NoToEn;
				break;	
			case lang_EnToPl:
				dbFileName = file_EnToPl;
				break;	
			case lang_PlToEn:
				dbFileName = file_PlToEn;
				break;	
			case lang_EnToPt:
				dbFileName = file_EnToPt;
				break;	
			case lang_PtToEn:
				dbFileName = file_PtToEn;
				break;	
			case lang_EnToRu:
				dbFileName = file_EnToRu;
				break;	
			case lang_RuToEn:
				dbFileName = file_RuToEn;
				break;	
			case lang_EnToEs:
				dbFileName = file_EnToEs;
				break;	
			case lang_EsToEn:
				dbFileName = file_EsToEn;
				break;	
			case lang_EsToChs:
				dbFileName = file_EsToChs;
				break;	
			case lang_ChsToEs:
				dbFileName = file_ChsToEs;
				break;	
			case lang_EnToAr:
				dbFileName = file_EnToAr;
				break;	
			case lang_ArToEn:
				dbFileName = file_ArToEn;
				break;	
				
			default:
				dbFileName = "";
				break;
		}
		return dbFileName;
	}
	
	
	/**
	 * Input is one language code, progress is a percentage from 0 to 100, and the field type
	 * selects DOWNLOAD or DELETE.
	 */
	public class DownloadDeleteTask extends AsyncTask<Integer, Integer, Boolean> {
		public static final int DOWNLOAD = 0;
		public static final int DELETE = 1;		
		/**
		 * Set by either download's fault callback, then read and reset in onPostExecute so the
		 * task's alert reports failure.
		 */
		boolean isDownloadError = false;
		ProgressDialog pd;
		PowerManager.WakeLock wl;
		
		int type;
		Handler mHandler;
		/**
		 * Shadows the outer static context; everything inside the task uses the context passed to
		 * the constructor.
		 */
		Context mContext;
		
	    public DownloadDeleteTask( Context context, int action, Handler handler ){
	    	type = action;
	    	mContext = context;
	    	mHandler = handler;
	    }
	    
	    
	    @Override
	    protected void onPreExecute(){
	    	// A partial wake lock is held from here until onPostExecute so the CPU keeps running
	    	// during the transfer.
	    	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);  
	        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");  
	        wl.acquire();  
	          
	        // blocking UI when downloading file  
	        pd = new ProgressDialog( mContext );
	        pd.setIcon(R.drawable.app_icon );
	        if( type == DOWNLOAD )
	        	pd.setMessage( mContext.getResources().getString( R.string.download_db ) );
	        else if( type == DELETE)
	        	pd.setMessage( mContext.getResources().getString( R.string.delete_db ) );
	        
	        // A horizontal bar with the default maximum of 100 matches the percentage values, and
	        // it cannot be dismissed by the user while work is running.
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pd.setCancelable(false);
	        pd.setCanceledOnTouchOutside(false);
	        if( !pd.isShowing() ){
	        	pd.show();
	        } 
	    }  
	  
	  
	    
	    @Override  
	    protected Boolean doInBackground(Integer... types) {
	    	String dbFileName;
	    	String dbFileName_PAIR;
	    	String dbFileName_TMP;
	    	String dbFilePath_DATA;
	    	String dbFilePath_DATA_PAIR;
	    	final String dbFilePath_DATA_TMP;
            String ftpPath;
            final String ftpPath_PAIR;
            
            
	    	FtpManager ftpManager;
	    	// Only the first argument is used; both branches derive the partner code from it.
	    	int langType = types[0];

	    	
	    	if( type == DOWNLOAD ){
	        	String ftpSite=null;
	    		String ftpUser=null;
	    		String ftpPwd=null;

	    		// Host, user and password are kept as Base64 resource strings and decoded at
	    		// runtime.
	    		ftpSite = new String(Base64.decode(mContext.getString( R.string.Com_dict_ftp_site ), Base64.DEFAULT));    		
	    		ftpUser = new String(Base64.decode(mContext.getString( R.string.Com_dict_ftp_user ), Base64.DEFAULT));
	    		ftpPwd = new String(Base64.decode(mContext.getString( R.string.Com_dict_ftp_pass ), Base64.DEFAULT));
	    		
	    		// Both downloads write to the same temporary file and rename it only on finish, so
	    		// a partial file never appears under the real name that isDbExist and openDB
	    		// check.
	    		dbFileName_TMP = "tmp.db";
	    		dbFilePath_DATA_TMP = DB_DIR + dbFileName_TMP;
	    		
	    		ftpManager = new FtpManager();
	    		ftpManager.setHost(ftpSite);
	    		ftpManager.setLoginInfo( ftpUser, ftpPwd );
	    		ftpManager.connect();
	    		
	    		dbFileName = getDbFileName( langType );
            	dbFilePath_DATA = DB_DIR + dbFileName;
            	ftpPath = FTP_DIR + dbFileName;	            
            	// An already present file is skipped and progress jumps straight to the halfway
            	// mark.
            	if( !isDbExist( mContext, langType ) ){
            		ftpManager.download( ftpPath, dbFilePath_DATA_TMP, new FtpManager.OnDownloadListener() {
						@Override
						public void onDownloadFinish() {
							File tmpDb = new File(dbFilePath_DATA_TMP);
							File oDB = new File(dbFilePath_DATA);

							if (tmpDb.exists()) {
								tmpDb.renameTo(oDB);
							}
						}

						@Override
						public void onDownloading(int progress) {
							// The first file fills the bar's lower half, e.g. 60 percent
							// downloaded shows as 30.
							progressUpdate(progress / 2);
						}

						@Override
						public void onDownloadFault() {
							File tmpDb = new File(dbFilePath_DATA_TMP);
							if (tmpDb.exists()) {
								tmpDb.delete();
							}
							isDownloadError = true;
						}
					});
            	}else{
            		progressUpdate(50);
            	}

            	
            	// Switches to the reverse-direction partner, e.g. 102 becomes 103 and 103 becomes
            	// 102.
            	if( (langType % 2) == 0){
            		langType = langType + 1;
            	}else{
            		langType = langType - 1;
            	}
            		
        		dbFileName_PAIR = getDbFileName( langType );
            	dbFilePath_DATA_PAIR = DB_DIR + dbFileName_PAIR;
            	ftpPath_PAIR = FTP_DIR + dbFileName_PAIR;


            	if( !isDbExist( mContext, langType ) ){
            		ftpManager.download( ftpPath_PAIR, dbFilePath_DATA_TMP, new FtpManager.OnDownloadListener() {
						@Override
						public void onDownloadFinish() {
							File tmpDb = new File(dbFilePath_DATA_TMP);
							File oDB = new File(dbFilePath_DATA_PAIR);

							if (tmpDb.exists()) {
								tmpDb.renameTo(oDB);
							}
							// Success or failure is sent to the handler only from the partner
							// download or its already-present branch; the first file's callbacks
							// send no messages.
							mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_SUCCESS);
						}

						@Override
						public void onDownloading(int progress) {
							// The partner fills the upper half, e.g. 60 percent shows as 80.
							progressUpdate(progress / 2 + 50);
						}

						@Override
						public void onDownloadFault() {
							File tmpDb = new File(dbFilePath_DATA_TMP);
							if (tmpDb.exists()) {
								tmpDb.delete();
							}
							mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_FAIL);
							isDownloadError = true;
						}
					});
            	}else{
            		mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_SUCCESS);
            		progressUpdate(100);
            	}
	    	}else if( type == DELETE ){
	    		// Deletes the selected file and then its partner, reporting 50 and then 100; a
	    		// missing file is simply skipped.
	    		dbFileName = getDbFileName( langType );
            	dbFilePath_DATA = DB_DIR + dbFileName;
            		            	
            	File file = new File( dbFilePath_DATA );
        		if( file.exists() ){
        			file.delete();
        		}
            	
	    		publishProgress(50);            	
            	
				if ((langType % 2) == 0) {
					langType = langType + 1;
				} else {
					langType = langType - 1;
				}
				
				dbFileName_PAIR = getDbFileName( langType );
            	dbFilePath_DATA_PAIR = DB_DIR + dbFileName_PAIR;
            	
            	file = new File( dbFilePath_DATA_PAIR );
        		if( file.exists() ){
        			file.delete();
        		}
        		
	    		publishProgress(100);
	    	}
			// Always true; download problems surface through isDownloadError and the handler
			// messages rather than through this result.
			return true;  
	    }  
	  
	    /**
	     * Used by the download listeners to report percentages through publishProgress.
	     */
	    public void progressUpdate( int progress ){  
	        publishProgress(  progress );  
	    }  
	  
	    @Override  
	    protected void onProgressUpdate(Integer... progress) {  
	        // Runs on the UI thread, so updating the dialog here is allowed.
	        pd.setProgress( progress[0] );  
	    }  
	       
	    @Override  
	    protected void onPostExecute(Boolean result) {  
	       
	        // The wake lock is released first, then the alert text is chosen by action and by
	        // isDownloadError.
	        wl.release();  
	        AlertDialog.Builder mDialog = new AlertDialog.Builder( mContext, R.style.ThemeAlertDialog );;
	        mDialog.setIcon(R.drawable.app_icon);
	        
	        if( type == DOWNLOAD ){
	        	if( isDownloadError ){
	        		mDialog.setMessage( R.string.billing_download_failed );
	        		isDownloadError = false;
	        	}else{
	        		mDialog.setMessage( R.string.download_db_complete );
	        	}
	        }else
	        	mDialog.setMessage( R.string.delete_db_complete );
	        
	        mDialog.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which ) {
                    dialog.dismiss();  
                }
            });
	            
	        mDialog.show();
	        // The progress dialog is dismissed only after the completion alert has been shown.
	        pd.dismiss();  
	    }  
	}	
	
    /**
     * The body is empty, so calls produce no output.
     */
    private static void log( String text ){
    }
}
