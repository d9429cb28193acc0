/*
 * Downloads dictionary data files from an FTP server into the app's private data directory, or
 * deletes them, on a background AsyncTask that holds a partial wake lock and shows a progress
 * dialog while it runs. download starts the task and returns at once, so its outcome arrives
 * through Handler messages and a closing alert; delete starts the same task and waits for its
 * Boolean. The dictionary id, LANG_CHS_ENG or LANG_CHS_JAP, decides which file names are fetched
 * or removed. The Context and the database directory live in static fields shared by every
 * instance and every task.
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

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.HandleMsgID;
import com.zenvetia.worldpenscan.utility.FtpManager;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class NornenorDBHelper {
    private static final String TAG = "NornenorDBHelper";
    private static final boolean DEBUG = false;

    /**
     * Remote directory prepended to each file name when building the FTP source path.
     */
    private static final String FTP_DIR = "/Nornenor/Android/";
    private static final String FTP_ZIP_FILE = "YiXingEngine.zip";
    public static String NORNENOR_PATH = Environment.getExternalStorageDirectory().getPath()+"/nornenor/";
    /**
     * Stays null until a task's doInBackground sets it to the app data directory plus a trailing
     * slash, so reading it before the first task runs gives null.
     */
    public static String NORNENOR_DB_PATH = null;
    public static String NORNENOR_OLD_DB_PATH = Environment.getExternalStorageDirectory().getPath()+"/nornenor/Database";

    /**
     * Dictionary type ids passed as dictTypeId; each one selects a fixed set of file names in
     * doInBackground.
     */
    public static final int LANG_CHS_ENG = 500;
    public static final int LANG_CHS_JAP = 501;

    /**
     * Static, so the Context from the most recently built helper replaces the one used by every
     * other instance.
     */
    private static Context mContext;

    /**
     * Constructor
     */
    public NornenorDBHelper(Context context) {

        mContext = context;
        Log.d("20180907devTrace", "NORNENOR_DB_PATH: " + NORNENOR_DB_PATH);
    }

    /**
     * Starts the task and returns false without waiting; success or failure is signalled later
     * through handler messages and the alert shown in onPostExecute.
     */
    public boolean download(int dictTypeId, Handler handler) {
        DownloadDeleteTask task = new DownloadDeleteTask(mContext, DownloadDeleteTask.DOWNLOAD, handler);
        task.execute(dictTypeId);
        return false;
    }

    /**
     * Blocks the calling thread on get() until the task finishes and returns its result. An
     * interruption or a failure inside the task leaves result false. onPreExecute runs on the
     * calling thread inside execute(), while progress updates and onPostExecute are posted to the
     * main thread, so when called from the main thread they run only after this method returns.
     */
    public boolean delete(int dictTypeId, Handler handler) {
        boolean result = false;
        DownloadDeleteTask task = new DownloadDeleteTask(mContext, DownloadDeleteTask.DELETE, handler);
        try {
            result = task.execute(dictTypeId).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Performs one download or one delete, chosen by type; a new instance is needed per run
     * because an AsyncTask executes once.
     */
    public class DownloadDeleteTask extends AsyncTask<Integer, Integer, Boolean> {

        public static final int DOWNLOAD = 0;
        public static final int DELETE = 1;

        PowerManager.WakeLock wl;
        int type;
        Context mContext;
        ProgressDialog pd;
        Handler mHandler;
        /**
         * Set by the FTP fault callback and read in onPostExecute to pick the failure message; the
         * returned Boolean does not carry the failure.
         */
        boolean isDownloadError = false;

        public DownloadDeleteTask(Context context, int type, Handler handler) {
            this.type = type;
            this.mContext = context;
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            // The partial wake lock acquired here keeps the CPU running during the transfer and is
            // released in onPostExecute.
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();

            pd = new ProgressDialog(mContext, R.style.ThemeAlertDialog);
            if (type == DOWNLOAD) {
                pd.setMessage(mContext.getResources().getString(R.string.download_db));
            } else if (type == DELETE) {
                pd.setMessage(mContext.getResources().getString(R.string.delete_db));
            }
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);

            if (!pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Never set to false, so the task reports true; download failures are reported only
            // through isDownloadError and MSG_DOWNLOAD_FAIL.
            Boolean success = true;
            int dictTypeId = params[0];
            // Two slots cover the largest set, the Chinese-English pair; the Japanese set fills
            // one.
            String[] db_names = new String[2];
            if (type == DOWNLOAD) {

                NORNENOR_DB_PATH = mContext.getApplicationInfo().dataDir + "/";

                if (NORNENOR_DB_PATH == null || NORNENOR_DB_PATH.isEmpty()) {
                    mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_FAIL);
                } else {

                    File path = new File(NORNENOR_DB_PATH);
                    if (!path.exists()) {
                        path.mkdirs();
                    }

                    // Host, user and password are stored Base64-encoded in string resources and
                    // decoded here before connecting.
                    String site = new String(Base64.decode(mContext.getString(R.string.Com_dict_ftp_site), Base64.DEFAULT));
                    String user = new String(Base64.decode(mContext.getString(R.string.Com_dict_ftp_user), Base64.DEFAULT));
                    String pass = new String(Base64.decode(mContext.getString(R.string.Com_dict_ftp_pass), Base64.DEFAULT));

                    FtpManager ftp = new FtpManager();
                    ftp.setHost(site);
                    ftp.setLoginInfo(user, pass);
                    ftp.connect();

                    int fileCount = 0;
                    // An unknown id leaves fileCount at 0, so the loop is skipped and progress
                    // jumps straight to 100.
                    switch (dictTypeId) {
                        case LANG_CHS_ENG:
                            db_names[fileCount++] = "cedict.dat";
                            db_names[fileCount++] = "ecdict.dat";
                            break;
                        case LANG_CHS_JAP:
                            db_names[fileCount++] = "jpdict.idx";
                            break;
                    }

                    // Copied into a final local so the anonymous fault listener can read it.
                    final int totalFiles = fileCount;
                    for (int i = 0; i < totalFiles; i++) {

                        final String filename = NORNENOR_DB_PATH + db_names[i];

                        // Download file from FTP
                        ftp.download(FTP_DIR + db_names[i],
                                filename, new FtpManager.OnDownloadListener() {

                                    @Override
                                    public void onDownloading(int percent) {
                                        Log.d(TAG, "progress = " + percent);
                                        progressUpdate(percent);
                                    }

                                    @Override
                                    public void onDownloadFinish() {
                                        Log.d(TAG, "onDownloadFinish");
                                        mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_SUCCESS);
                                    }

                                    @Override
                                    public void onDownloadFault() {
                                        Log.d(TAG, "onDownloadFault");
                                        isDownloadError = true;
                                        // Removes every file of this dictionary set, including any
                                        // that finished earlier in the loop, so a partial set is
                                        // not left behind.
                                        for (int i = 0; i < totalFiles; i++) {
                                            String filename = NORNENOR_DB_PATH + db_names[i];
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                boolean delResult = file.delete();
                                                log("remove " + filename + " " + delResult);
                                            }
                                        }
                                        mHandler.sendEmptyMessage(HandleMsgID.MSG_DOWNLOAD_FAIL);
                                    }
                                });

                        // Reached only when fileCount is at least one. Each finished file moves
                        // the bar by an equal share: with two files percent is 50, giving 50 and
                        // then 100; with one file it is 100. Per-file percentages from
                        // onDownloading also drive the same bar.
                        int percent = 100/fileCount;
                        progressUpdate(percent * (i+1));
                    }
                    progressUpdate(100);
                }
            } else if (type == DELETE) {
                // Recomputed here as well, so a delete works even if no download ran earlier in
                // this process.
                NORNENOR_DB_PATH = mContext.getApplicationInfo().dataDir + "/";
                switch (dictTypeId) {
                    case LANG_CHS_ENG:
                        // The Chinese-English set removes a .dat and a .key file for each
                        // direction, stepping the bar 25, 50, 75 and then 100 below.
                        Utility.deleteFile(NORNENOR_DB_PATH + "ecdict.dat");
                        publishProgress(25);
                        Utility.deleteFile(NORNENOR_DB_PATH + "ecdict.key");
                        publishProgress(50);
                        Utility.deleteFile(NORNENOR_DB_PATH + "cedict.dat");
                        publishProgress(75);
                        Utility.deleteFile(NORNENOR_DB_PATH + "cedict.key");
                        break;
                    case LANG_CHS_JAP:
                        Utility.deleteFile(NORNENOR_DB_PATH + "jpdict.idx");
                        break;

                }
                publishProgress(100);
            }
            return success;
        }

        /**
         * Exposes publishProgress, which is protected, to the anonymous download listener.
         */
        public void progressUpdate(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            pd.setProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Releases the lock taken in onPreExecute; this is the only release, so every run must
            // reach this method.
            wl.release();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.ThemeAlertDialog);
            alertDialog.setIcon(R.drawable.app_icon);
            if (type == DOWNLOAD) {
                if (isDownloadError) {
                    alertDialog.setMessage(R.string.billing_download_failed);
                    // Reset so that a later read of the flag on this instance does not show a
                    // stale failure.
                    isDownloadError = false;
                } else {
                    alertDialog.setMessage(R.string.download_db_complete);
                }
            } else {
                alertDialog.setMessage(R.string.delete_db_complete);
            }
            alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            // The progress dialog is dismissed after the result alert is shown, so the alert
            // appears in its place.
            pd.dismiss();
        }
    }
}
