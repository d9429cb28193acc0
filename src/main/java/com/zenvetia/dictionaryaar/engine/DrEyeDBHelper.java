/*
 * Manages the English-to-Chinese dictionary databases on disk. It checks that the traditional or
 * simplified file set is complete, downloads a zip over FTP and unpacks it, or deletes a set. The
 * constructor must run first: it stores the context that download and delete hand to the task, and
 * on a Chromebook it moves every path field under the app's data directory. Both download and
 * delete run a DownloadDeleteTask. The task holds a wake lock and a progress dialog from
 * onPreExecute to onPostExecute, does the file work in doInBackground, and reports through the
 * optional Handler and a closing alert.
 */
package com.zenvetia.dictionaryaar.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.zenvetia.dictionaryaar.Const;
import com.zenvetia.dictionaryaar.FtpManager;
import com.zenvetia.dictionaryaar.R;
import com.zenvetia.dictionaryaar.Utility;
import com.zenvetia.dictionaryaar.ZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class DrEyeDBHelper {
	/**
	 * Static, yet written by each constructor call, so the most recently built helper decides the
	 * context that download and delete use.
	 */
	private static Context mContext;
	private static final String FTP_DIR         = "/DrEye/";
    private static final String FTP_ZIP_FILE    = "dreye.zip";
    private static final String DB_EN2CHT       = "dreye_en_cht.zip";
	private static final String DB_EN2CHS       = "dreye_en_chs.zip";

    /**
     * Not final, because the constructor may repoint these four paths; the static checks and the
     * task read whatever value they hold at that moment.
     */
    public static String DREYE_PATH = Const.MAIN_PATH + "/dreye/";
    public static String DREYE_DB_PATH = Const.MAIN_PATH + "/dreye/Database/";
    public static String DREYE_DB_TRAD_PATH = Const.MAIN_PATH + "/dreye/Database/4000/";
    public static String DREYE_DB_SIMP_PATH = Const.MAIN_PATH + "/dreye/Database/0000/";
    /**
     * Name of an empty marker file created in the language folder after a successful unpack.
     */
    public static String DICT_PP = "dict_pp.dat";

    /**
     * Language codes accepted by download, delete, isDbExist and getDbFileName; any other value
     * falls into the default branch of each switch.
     */
    public static final int LANG_TRAD_CHINESE = 500;
	public static final int LANG_SIMP_CHINESE = 501;

	/**
	 * Task modes given to DownloadDeleteTask; they choose the branch in doInBackground and whether
	 * onPreExecute sets a message.
	 */
	public static final int DOWNLOAD = 0;
	public static final int DELETE = 1;
	

	public DrEyeDBHelper(Context context) {
		super();
		this.mContext = context;

		if(Utility.isChromebook(context)) {
			DREYE_PATH = mContext.getApplicationInfo().dataDir + "/dreye/";
			DREYE_DB_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/";
			DREYE_DB_TRAD_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/4000/";
			DREYE_DB_SIMP_PATH = mContext.getApplicationInfo().dataDir + "/dreye/Database/0000/";
		}
	}

	/**
	 * Returns true only if the traditional folder exists and each of its twelve files is a regular
	 * file of exactly the listed size. The first mismatch is logged and ends the check with false.
	 */
	public static boolean CheckCHTDBIntegratity(Context context) {
		boolean bRet = false;

		File file;
		File file_main_path = new File(DREYE_DB_TRAD_PATH);
		if(!file_main_path.exists()) {
			return bRet;
		}

		String[] strFileList = new String[] {
				DREYE_DB_TRAD_PATH + "" + "00010103.cod",
				DREYE_DB_TRAD_PATH + "" + "00010103.dec",
				DREYE_DB_TRAD_PATH + "" + "00010103.idx",
				DREYE_DB_TRAD_PATH + "" + "01010103.dat",
				DREYE_DB_TRAD_PATH + "" + "00010301.cod",
				DREYE_DB_TRAD_PATH + "" + "00010301.dec",
				DREYE_DB_TRAD_PATH + "" + "00010301.idx",
				DREYE_DB_TRAD_PATH + "" + "01010301.dat",
				DREYE_DB_TRAD_PATH + "" + "Database.doc",
				DREYE_DB_TRAD_PATH + "" + "dictMgr.ebd",
				DREYE_DB_TRAD_PATH + "" + "EcBig",
				DREYE_DB_TRAD_PATH + "" + "EcBig6"
		};

		// Expected byte lengths, paired by index with strFileList; an entry of 0 requires the file
		// to be empty.
		int[] length = {
				25344,			//00010103.cod
				1300,			//00010103.dec
				119892,			//00010103.idx
				991015,			//01010103.dat
				25344,			//00010301.cod
				1348,			//00010301.dec
				242580,			//00010301.idx
				5659541,		//01010301.dat
				387966,			//Database.doc
				8970,			//dictMgr.ebd
				0,				//EcBig
				0,				//EcBig6
		};

		// The bound 12 must match both arrays, so adding a file means changing all three.
		for (int i = 0; i < 12; i++) {
			file = new File(strFileList[i]);

			// The file was just constructed, so the null test never fires; the check fails on a
			// missing path, a directory, or any size difference.
			if((file == null || !file.exists() || !file.isFile() || file.length() != length[i])) {
				// Index 8 gets a second try under an upper-case extension, so on a case-sensitive
				// filesystem either spelling of the expected size passes.
				if(i==8) {	//check Database.DOC here
					strFileList[i] = DREYE_DB_TRAD_PATH + "" + "Database.DOC";
					file = new File(strFileList[i]);
					if((file.exists() && file.isFile() && file.length() == length[i])) {
						continue;
					}
				}
				// Reached only after the normal check fails and, for index 8, after both spellings
				// fail.
				Log.d("DrEyeDebug20191024", "file " + strFileList[i] + " exist? " + file.exists());
				if(file.exists()) {
					Log.d("DrEyeDebug20191024", "file " + strFileList[i] + " isFile? " + file.isFile());
					if(file.isFile()) {
						Log.d("DrEyeDebug20191024", "file " + strFileList[i] + " length = " + file.length() + ", expected length = " + (length[i]));
					}
				}
				return bRet;
			}
		}

		bRet = true;
		return bRet;
	}

	/**
	 * Same check as CheckCHTDBIntegratity, applied to the simplified folder and its eleven files.
	 */
	public static boolean CheckCHSDBIntegratity(Context context) {
		boolean bRet = false;

		File file;
		File file_main_path = new File(DREYE_DB_SIMP_PATH);
		if(!file_main_path.exists()) {
			return bRet;
		}

		String[] strFileList = new String[] {
				DREYE_DB_SIMP_PATH + "" + "00010102.cod",
				DREYE_DB_SIMP_PATH + "" + "00010102.dec",
				DREYE_DB_SIMP_PATH + "" + "00010102.idx",
				DREYE_DB_SIMP_PATH + "" + "01010102.dat",
				DREYE_DB_SIMP_PATH + "" + "00010201.cod",
				DREYE_DB_SIMP_PATH + "" + "00010201.dec",
				DREYE_DB_SIMP_PATH + "" + "00010201.idx",
				DREYE_DB_SIMP_PATH + "" + "01010201.dat",
				DREYE_DB_SIMP_PATH + "" + "Database.doc",
				DREYE_DB_SIMP_PATH + "" + "dictMgr.ebd",
				DREYE_DB_SIMP_PATH + "" + "EcGb",
		};

		int[] length = {
				25344,	//00010102.cod
				1012,	//00010102.dec
				118040,	//00010102.idx
				1527506,//01010102.dat
				25344,	//00010201.cod
				1072,	//00010201.dec
				242540,	//00010201.idx
				5753020,//01010201.dat
				253430,	//Database.doc
				9441,	//dictMgr.ebd
				0,		//EcGb
		};

		// The bound 11 must match both arrays.
		for (int i = 0; i < 11; i++) {
			file = new File(strFileList[i]);

			if((file == null || !file.exists() || !file.isFile() || file.length() != length[i])) {
				if(i==8) {	//check Database.DOC here
					strFileList[i] = DREYE_DB_SIMP_PATH + "" + "Database.DOC";
					file = new File(strFileList[i]);
					if((file.exists() && file.isFile() && file.length() == length[i])) {
						continue;
					}
				}
				Log.d("DrEyeDebug20191024", "file " + strFileList[i] + " exist? " + file.exists());
				if(file.exists()) {
					Log.d("DrEyeDebug20191024", "file " + strFileList[i] + " isFile? " + file.isFile());
					if(file.isFile()) {
						Log.d("DrEyeDebug20191024", "file " + strFileList[i] + " length = " + file.length() + ", expected length = " + length[i]);
					}
				}
				return bRet;
			}
		}

		bRet = true;
		return bRet;
	}

	/**
	 * Queues the task and returns at once; true only means it was started, and the outcome arrives
	 * through the handler and the alert.
	 */
	public boolean download(int lang, Handler handler) {
		new DownloadDeleteTask(mContext, DOWNLOAD, handler).execute(lang);
		return true;
	}

	/**
	 * get() blocks the calling thread until doInBackground ends; an interrupt or an exception
	 * inside the task leaves the result false.
	 */
	public boolean delete(int lang, Handler handler) {
		boolean result = false;

		try {
			result = new DownloadDeleteTask(mContext, DELETE, handler).execute(lang).get();		
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Inner, non-static class, so it can call the outer deleteRecursive.
	 */
	public class DownloadDeleteTask extends AsyncTask<Integer, Integer, Boolean> {
		private Context mContext;
		private int mType;
		private PowerManager.WakeLock mWakeLock;
		private ProgressDialog mProgressDialog;
		/**
		 * Set by the FTP fault callback and read in onPostExecute to choose the failure message,
		 * then reset.
		 */
		private boolean mIsDownloadError = false;
		private Handler mHandler;

		public DownloadDeleteTask(Context context, int type, Handler handler) {
			super();
			this.mType = type;
			this.mContext = context;
			this.mHandler = handler;
		}

		@Override
		protected void onPreExecute() {
			// take CPU lock to prevent CPU from going off if the user 
			// presses the power button during download
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// Released in onPostExecute.
			this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			this.mWakeLock.acquire();

			this.mProgressDialog = new ProgressDialog(mContext);
			if(mType == DOWNLOAD) {
				mProgressDialog.setMessage(mContext.getText(R.string.Com_download_db));
			}
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute
			// closes it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// An empty format hides the numeric count, leaving only the bar.
			mProgressDialog.setProgressNumberFormat(""); 
			if (!mProgressDialog.isShowing()) { 
				mProgressDialog.show();
			}	

		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			File file;
			final int lang = params[0];

			if(mType == DOWNLOAD) {
				String site;
				site = mContext.getString(R.string.Com_dict_ftp_site);
				// The host, user and password are kept Base64-encoded in string resources and
				// decoded with default flags before use.
				site = new String(Base64.decode(site, 0));

				String user;
				user = mContext.getString(R.string.Com_dict_ftp_user);
				user = new String(Base64.decode(user, 0));	
				String pass;
				pass = mContext.getString(R.string.Com_dict_ftp_pass);
				pass = new String(Base64.decode(pass, 0));	

				FtpManager ftpManager = new FtpManager();
				ftpManager.setHost(site);
				ftpManager.setLoginInfo(user, pass);

				ftpManager.connect();

				String dbFileName;

				switch(lang) {
				case LANG_TRAD_CHINESE:
					dbFileName = DB_EN2CHT;
					break;
				case LANG_SIMP_CHINESE:
					dbFileName = DB_EN2CHS;
					break;
				default:
					// An unknown language fetches a general zip rather than failing.
					dbFileName = FTP_ZIP_FILE;
					break;
				}

				// The zip is saved in the data directory root under the database file name, which
				// is where isDbExist looks.
				final String localPath = mContext.getApplicationInfo().dataDir + "/" + dbFileName;
				String remotePath = FTP_DIR + dbFileName;
				ftpManager.download(remotePath, localPath, new FtpManager.OnDownloadListener() {
					@Override
					public void onDownloading(int progress) {
						progressUpdate(progress);
					}
					@Override
					public void onDownloadFinish() {
						// The archive is unpacked into the Database folder. If that leaves no
						// language subfolder, the marker FileWriter below throws, and the
						// exception is only printed.
						File dreye_path = new File(DREYE_PATH);
						if (!dreye_path.exists()) {
							dreye_path.mkdirs();
						}

						File database_path = new File(DREYE_DB_PATH);
						if (!database_path.exists()) {
							database_path.mkdirs();
						}

						File localFile = new File(localPath);
						ZipUtils.unzipFile(localFile, database_path);

						// Chosen by file name, so any zip other than the traditional one,
						// including the fallback, writes the simplified marker.
						if(localPath.contains(DB_EN2CHT)) {
							try {
								new FileWriter(new File(DREYE_DB_TRAD_PATH, DICT_PP)).close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							try {
								new FileWriter(new File(DREYE_DB_SIMP_PATH, DICT_PP)).close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// The zip is removed once unpacked, so isDbExist turns false after a
						// completed download.
						if (localFile.exists()) {
							localFile.delete();
						}

						// Message 1 signals a finished download; a null handler simply skips the
						// notice.
						if(mHandler != null)
							mHandler.sendEmptyMessage(1);
					}
					@Override
					public void onDownloadFault() {
						// On a fault the partial zip is removed and message 3 is sent.
						mIsDownloadError = true;
						File localFile = new File(localPath);
						if (localFile.exists()) {
							localFile.delete();
						}

						if(mHandler != null)
							mHandler.sendEmptyMessage(3);
					}
				});
				// Sets the bar to full after the download call returns, whether or not the
				// transfer succeeded.
				this.progressUpdate(100);
			}
			else if(mType == DELETE){
				// An unknown language leaves file null, so nothing is deleted, yet the task still
				// returns true.
				file = null;

				switch(lang) {
				case LANG_TRAD_CHINESE:
					file = new File(DREYE_DB_TRAD_PATH);
					break;
				case LANG_SIMP_CHINESE:
					file = new File(DREYE_DB_SIMP_PATH);
					break;
				}

				if(file != null) {
					deleteRecursive(file);
				}

				this.publishProgress(100);
			}

			return true;
		}

		/**
		 * Public wrapper so the anonymous listener can reach the protected publishProgress.
		 */
		public void progressUpdate(int progress) {
			this.publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);    	            
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.mWakeLock.release();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

			// In DELETE mode no message is set, so the alert shows only the OK button.
			if(mType == DOWNLOAD) {
				if(mIsDownloadError) {
					alertDialogBuilder.setMessage(R.string.Com_download_db_fail); 
					mIsDownloadError = false;
				}
				else {
					alertDialogBuilder.setMessage(R.string.Com_download_db_complete); 
				}
			}

			alertDialogBuilder.setPositiveButton(R.string.Menu_alert_dlg_button_ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and show it
			alertDialogBuilder.show();
			// The progress dialog is closed only after the alert is shown.
			mProgressDialog.dismiss();
		}

	};

	/**
	 * Depth-first: children go before their directory, because File.delete does not remove a
	 * non-empty directory.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(child);
				}

			fileOrDirectory.delete();
		}
	}

	/**
	 * Checks only whether the downloaded zip still sits in the data directory root, not whether
	 * the unpacked database exists; both download callbacks delete that zip. The default name is
	 * one no download writes, so unknown codes give false.
	 */
	public static boolean isDbExist(Context context, int lang) {
		String path = context.getApplicationInfo().dataDir + "/";
		String fileName;
		switch (lang) {
			case LANG_TRAD_CHINESE:
				fileName = DB_EN2CHT;
				break;
			case LANG_SIMP_CHINESE:
				fileName = DB_EN2CHS;
				break;
			default:
				fileName = "zenvetia_no_file";
				break;
		}
		path = path + fileName;
		File file = new File(path);
		return file.exists();
	}

	/* Get db name */
	public static String getDbFileName(int code) {
    	// Returns null for -1 but an empty string for any other unknown code, so callers must
    	// handle both.
    	if (code == -1) {
			return null;
		}

		String fileName = "";
		switch (code) {
			case LANG_TRAD_CHINESE:
				fileName =   DB_EN2CHT;
				break;
			case LANG_SIMP_CHINESE:
				fileName = DB_EN2CHS;
				break;

		}
		return fileName;
    }

}
