/*
 * Manages local dictionary database files for two Chinese variants: it fetches a zip over FTP and
 * unpacks it, deletes one variant's folder, and checks that a folder holds every expected file at
 * its exact byte size. The constructor stores the context in a static field and, on Chromebook,
 * points the static path fields at the app data directory. Download and delete each build a
 * DownloadDeleteTask, which holds a wake lock and shows a progress dialog while it works in the
 * background, then shows a result dialog. The two static checks rebuild only their own path before
 * testing.
 */
package com.zenvetia.worldpenscan.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.HandleMsgID;
import com.zenvetia.worldpenscan.utility.FtpManager;
import com.zenvetia.worldpenscan.utility.Utility;
import com.zenvetia.worldpenscan.utility.Zip;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class DrEyeDBHelper {

	/**
	 * Default root on external storage. These static paths are shared by every instance and by the
	 * static checks, and the constructor, the task and the checks may overwrite them.
	 */
	public static String DREYE_PATH = Environment.getExternalStorageDirectory().getPath() + "/dreye/";
	public static String DREYE_DB_PATH = Environment.getExternalStorageDirectory().getPath() + "/dreye/Database/";

	/**
	 * Each language folder sits under DREYE_DB_PATH, which is where the downloaded zip is
	 * unpacked, so the checks only pass if the zip yields these subfolders.
	 */
	public static String DREYE_DB_TRAD_PATH = Environment.getExternalStorageDirectory().getPath() + "/dreye/Database/4000/";
	public static String DREYE_DB_SIMP_PATH = Environment.getExternalStorageDirectory().getPath() + "/dreye/Database/0000/";

	private static final String FTP_ZIP_FILE = "dreye.zip";
	private static final String FTP_DIR = "/DrEye/";

	private static final String TAG = "DrEyeDBHelper";
	private static final boolean DEBUG = false;

	/**
	 * 語言代碼
	 */
	public static final int LANG_TRAD_CHINESE = 500;
	/**
	 * Values passed as the lang argument; any other value downloads FTP_ZIP_FILE and deletes
	 * nothing.
	 */
	public static final int LANG_SIMP_CHINESE = 501;

	/**
	 * Static, so the newest instance's context replaces any earlier one for all instances.
	 */
	private static Context mContext;
	

	/**
	 * 建構子
	 */
	public DrEyeDBHelper(Context context) {

		mContext = context;

		/**
		 * 在chromebook記憶體位置變更
		 */
		if(Utility.isChromebook(mContext))
		{
			// Rewrites all four shared paths to the app's private data directory; instances
			// created earlier see the change too.
			DREYE_PATH = mContext.getApplicationInfo().dataDir + "/dreye/";
			DREYE_DB_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DREYE_DB_TRAD_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DREYE_DB_SIMP_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}
	}

	
	/**
	 * 做下載的動作
	 *
	 * @param lang - See LANG_* constants
	 * @return always false
	 */
	public boolean download(int lang, Handler mHandler) {
	
		// execute returns at once, so the caller learns the outcome only through the success or
		// failure message sent to mHandler.
		DownloadDeleteTask task = new DownloadDeleteTask(mContext, DownloadDeleteTask.DOWNLOAD, mHandler);
				task.execute(lang);
		return false;
	}

	
	/**
	 * 做刪除的動作
	 *
	 * @param lang - See LANG_* constants
	 * @param mHandler 
	 * @return true - if process is completed.
	 */
	public boolean delete(int lang, Handler mHandler) {

		DownloadDeleteTask task = new DownloadDeleteTask(mContext, DownloadDeleteTask.DELETE, mHandler);
		boolean result = false;
		try {
			// get() waits for doInBackground to finish and returns its result; an interruption or
			// execution failure is printed and leaves result false.
			result = task.execute(lang).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * 做下載或刪除資料
	 * 繼承 AsyncTask.
	 */
	public class DownloadDeleteTask extends AsyncTask<Integer, Integer, Boolean> {
		public static final int DOWNLOAD = 0;
		public static final int DELETE = 1;
		int type = DOWNLOAD;
		Context mContext;
		PowerManager.WakeLock wl;
		ProgressDialog pd;
		Handler mHandler;
		/**
		 * Set by the FTP fault callback, then read and reset in onPostExecute to pick the failure
		 * message.
		 */
		boolean isDownloadError = false;

		/**
		 * (建構子)
		 * @param context
		 * @param type
		 * @param mHandler 
		 */

		public DownloadDeleteTask(Context context, int type, Handler mHandler) {
			this.type = type;
			this.mContext = context;
			this.mHandler = mHandler;
		}

		@Override
		protected void onPreExecute() {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

			// A partial wake lock keeps the CPU running during the work; it is released only in
			// onPostExecute.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":WPSX_DreyeDBHelperDownload");
			wl.acquire();

			pd = new ProgressDialog(mContext);
			pd.setIcon(R.drawable.app_icon);
			if (type == DOWNLOAD){
				pd.setMessage(mContext.getResources().getString(R.string.download_db));
			}
			else {
				if (type == DELETE){
					pd.setMessage(mContext.getResources().getString(R.string.delete_db));
				}
			}
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The user cannot dismiss the dialog; only onPostExecute closes it.
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			if (!pd.isShowing()) {
				pd.show();
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			/**
			 * 在chromebook記憶體位置變更
			 */
			if(Utility.isChromebook(mContext))
			{
				// Repeats the constructor's Chromebook path change with this task's context before
				// any path is used.
				DREYE_PATH = mContext.getApplicationInfo().dataDir + "/dreye/";
				DREYE_DB_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/";
				DREYE_DB_TRAD_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
				DREYE_DB_SIMP_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
			}
			
			/**
			 * 取得語言設定
			 */
			final int lang = params[0];
			if (type == DOWNLOAD) {

				// Host, user and password are stored Base64-encoded in string resources and
				// decoded here with the platform default charset.
				String Com_dict_ftp_site = new String(Base64.decode(mContext.getString(R.string.Com_dict_ftp_site), Base64.DEFAULT));
				String Com_dict_ftp_user = new String(Base64.decode(mContext.getString(R.string.Com_dict_ftp_user), Base64.DEFAULT));
				String Com_dict_ftp_pass = new String(Base64.decode(mContext.getString(R.string.Com_dict_ftp_pass), Base64.DEFAULT));

				/**
				 * 連線到FTP server
				 */
				FtpManager mFtpManager = new FtpManager();
				mFtpManager.setHost(Com_dict_ftp_site);
				mFtpManager.setLoginInfo(Com_dict_ftp_user, Com_dict_ftp_pass);
				mFtpManager.connect();
				
				String ZIP_FILE_NAME;

				// Example: lang 501 fetches /DrEye/dreye_en_chs.zip into dataDir/dreye_en_chs.zip.
				switch(lang){
					case LANG_TRAD_CHINESE:
						ZIP_FILE_NAME = "dreye_en_cht.zip";
						break;
					case LANG_SIMP_CHINESE:
						ZIP_FILE_NAME = "dreye_en_chs.zip";
						break;
					default:
						ZIP_FILE_NAME = FTP_ZIP_FILE;
						break;
				}

			 	/**
				 * (從dictionary伺服器上)取得指定的zip檔案，解壓到DREYE_DB_PATH
				 */
				String localPath = mContext.getApplicationInfo().dataDir + "/" + ZIP_FILE_NAME;
				// On finish the listener makes sure the root and Database folders exist, unzips
				// into Database, removes the local zip and posts MSG_DOWNLOAD_SUCCESS. On a fault
				// it removes any partial zip, flags the error and posts MSG_DOWNLOAD_FAIL.
				mFtpManager.download(FTP_DIR + ZIP_FILE_NAME, localPath, new FtpManager.OnDownloadListener() {
					@Override
					public void onDownloading(int value) {
						Log.d(TAG, "progress = " + value);
						progressUpdate(value);
					}

					@Override
					public void onDownloadFinish() {
						Log.d(TAG, "onDownloadFinish getDataDirectory=" + mContext.getApplicationInfo().dataDir);
						Log.d(TAG, "onDownloadFinish localPath=" + localPath);
						Log.d(TAG, "onDownloadFinish DREYE_PATH=" + DREYE_PATH);
						Log.d(TAG, "onDownloadFinish DREYE_DB_PATH=" + DREYE_DB_PATH);
						File zipFile = new File(localPath);
						File dreyeFolder = new File(DREYE_PATH);
						File databaseFolder = new File(DREYE_DB_PATH);
						// mkdir creates a single level only, so the root folder must be made
						// before Database.
						if(dreyeFolder.exists() == false)
							dreyeFolder.mkdir();
						if(databaseFolder.exists() == false)
							databaseFolder.mkdir();
						
						new Zip().unzip(zipFile.getPath(), databaseFolder);
						if (zipFile.exists()) {
							zipFile.delete();
						}
						mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_SUCCESS);
					}

					@Override
					public void onDownloadFault() {
						Log.d(TAG, "onDownloadFault");
						isDownloadError = true;
						File zipFile = new File(localPath);
						if (zipFile.exists()) {
							zipFile.delete();
						}
						mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_FAIL);
					}
				});


				// Sets the bar to full once download returns, whatever the outcome.
				progressUpdate(100);
			}
			else if (type == DELETE) {

				/**
				 * 刪除字典檔
				 */
				
				File file = null;
				
				// Any other language code leaves file null, so nothing is removed, yet the task
				// still returns true and reports that the delete is complete.
				switch(lang){
					case LANG_TRAD_CHINESE:
						file = new File(DREYE_DB_TRAD_PATH);	//刪除繁體字典
						break;
					case LANG_SIMP_CHINESE:
						file = new File(DREYE_DB_SIMP_PATH);	//刪除簡體字典
						break;
				}
				
				if (file != null)
					Utility.deleteRecursive(file);

				publishProgress(100);
			}
			// Both branches return true; a download failure is reported only through
			// isDownloadError and the handler message.
			return true;
		}

		/**
		 * 更新進度 (百分比)
		 */
		public void progressUpdate(int value) {
			// Forwards a percentage from the download listener to publishProgress, which delivers
			// it to onProgressUpdate on the main thread.
			publishProgress(value);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the first value is used, as a percentage against the dialog's default maximum
			// of 100.
			pd.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Releases the lock taken in onPreExecute before any dialog work.
			wl.release();

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.ThemeAlertDialog);
			builder.setIcon(R.drawable.app_icon);

			if (type == DOWNLOAD) {
				if(isDownloadError)
				{
					builder.setMessage(R.string.billing_download_failed);
					isDownloadError = false;
				}
				else
				{
					builder.setMessage(R.string.download_db_complete);
				}
			}
			else {
				builder.setMessage(R.string.delete_db_complete);
			}

			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			// The progress dialog is closed only after the result dialog is shown.
			pd.dismiss();

		}
	}

	/**
	 * 確定繁體資料是否完整
	 */
	public static boolean CheckCHTDBIntegratity(Context context) {
		/**
		 * 在chromebook記憶體位置變更
		 */
		if(Utility.isChromebook(context))
		{
			// Only the traditional path is rebuilt here, so this check gets the Chromebook
			// location even when no instance has been constructed.
			DREYE_DB_TRAD_PATH = context.getApplicationInfo().dataDir + "/dreye/Database/4000/";
		}
		File parentFolder = new File(DREYE_DB_TRAD_PATH);
		if(parentFolder.exists() == false)
			return false;
		String fileNames[] = new String[]
				{
						DREYE_DB_TRAD_PATH + "00010103.cod",
						DREYE_DB_TRAD_PATH + "00010103.dec",
						DREYE_DB_TRAD_PATH + "00010103.idx",
						DREYE_DB_TRAD_PATH + "01010103.dat",

						DREYE_DB_TRAD_PATH + "00010301.cod",
						DREYE_DB_TRAD_PATH + "00010301.dec",
						DREYE_DB_TRAD_PATH + "00010301.idx",
						DREYE_DB_TRAD_PATH + "01010301.dat",

						DREYE_DB_TRAD_PATH + "Database.doc",
						DREYE_DB_TRAD_PATH + "dictMgr.ebd",
						DREYE_DB_TRAD_PATH + "EcBig",
						DREYE_DB_TRAD_PATH + "EcBig6"
		};
		
		// Exact expected byte lengths, matched to fileNames by index; a file of any other size
		// fails. The last two entries expect 0, so those files must exist and be empty.
		long fileSizes[] = new long[]
				{ 
						25344,
						1300,
						119892,
						991015,

						25344,
						1348,
						242580,
						5659541,

						387966,
						8970,
						0,
						0
		};
		// Returns false at the first missing, non-regular or wrongly sized file. Example: if
		// 01010103.dat has 991014 bytes, the check stops at i = 3 and returns false.
		for(int i = 0; i < fileNames.length; i++) {

			String fileName = fileNames[i];
			File file = new File(fileName);
			if (file.exists() == false || file.isFile() == false || file.length() != fileSizes[i]) 
			{
				// Index 8 also accepts an upper-case extension, but still requires the exact size.
				if(i == 8) //i = 8，為 DREYE_DB_TRAD_PATH + "Database.doc"，改查大寫副檔名
				{
					fileName = DREYE_DB_TRAD_PATH + "Database.DOC";
					file = new File(fileName);
					if (file.exists() == true && file.isFile() == true && file.length() == fileSizes[i]) 
					{
						continue;
					}
				}
				
				// Logs which of the three conditions failed before rejecting the folder.
				PPLog.releaseLog("DevDebug20191024", "file " + fileName + " exist? " + file.exists());
				if(file.exists() == true)
				{
					PPLog.releaseLog("DevDebug20191024", "file " + fileName + " isFile? " + file.isFile());
					if(file.isFile() == true)
					{
						PPLog.releaseLog("DevDebug20191024", "file " + fileName + " length = " + file.length() + ", expected length = " + fileSizes[i]);
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 確定簡體資料是否完整
	 * */
	public static boolean CheckCHSDBIntegratity(Context context) {

		/**
		 * 在chromebook記憶體位置變更
		 */
		if(Utility.isChromebook(context))
		{
			// Only the simplified path is rebuilt, mirroring the traditional check.
			DREYE_DB_SIMP_PATH = context.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}
		
		File parentFolder = new File(DREYE_DB_SIMP_PATH);
		if(parentFolder.exists() == false)
			return false;
		String fileNames[] = new String[]
				{
						DREYE_DB_SIMP_PATH + "00010102.cod",
						DREYE_DB_SIMP_PATH + "00010102.dec",
						DREYE_DB_SIMP_PATH + "00010102.idx",
						DREYE_DB_SIMP_PATH + "01010102.dat",

						DREYE_DB_SIMP_PATH + "00010201.cod",
						DREYE_DB_SIMP_PATH + "00010201.dec",
						DREYE_DB_SIMP_PATH + "00010201.idx",
						DREYE_DB_SIMP_PATH + "01010201.dat",

						DREYE_DB_SIMP_PATH + "Database.doc",
						DREYE_DB_SIMP_PATH + "dictMgr.ebd",
						DREYE_DB_SIMP_PATH + "EcGb"
		};
		
		// The simplified set has 11 entries, one fewer than the traditional set, but Database.doc
		// is still at index 8, which the fallback below relies on.
		long fileSizes[] = new long[]
				{ 
						25344,
						1012,
						118040,
						1527506,
	
						25344,
						1072,
						242540,
						5753020,
	
						253430,
						9441,
						0
		};

		for(int i = 0; i < fileNames.length; i++) {

			String fileName = fileNames[i];
			File file = new File(fileName);
			if (file.exists() == false || file.isFile() == false || file.length() != fileSizes[i]) 
			{
				// Same upper-case fallback as the traditional check, tied to index 8 of this list.
				if(i == 8) //i = 8，為 DREYE_DB_SIMP_PATH + "Database.doc"，改查大寫副檔名
				{
					fileName = DREYE_DB_SIMP_PATH + "Database.DOC";
					file = new File(fileName);
					if (file.exists() == true && file.isFile() == true && file.length() == fileSizes[i]) 
					{
						continue;
					}
				}
				
				PPLog.releaseLog("DevDebug20191024", "file " + fileName + " exist? " + file.exists());
				if(file.exists() == true)
				{
					PPLog.releaseLog("DevDebug20191024", "file " + fileName + " isFile? " + file.isFile());
					if(file.isFile() == true)
					{
						PPLog.releaseLog("DevDebug20191024", "file " + fileName + " length = " + file.length() + ", expected length = " + fileSizes[i]);
					}
				}
				return false;
			}
		}
		return true;
	}

}
