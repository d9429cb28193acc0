package com.zenvetia.ppbasicsupport;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;

/**
 * The class of pplog.
 *
 */
public class PPLog {
    /**
     * 3 days in milliseconds: 1000 * 60 * 60 * 24 * 3 = 259,200,000.
     */
    private final static long mLimitation = 1000L * 60L * 60L * 24L * 3L;// 3 days

    /**
     * Define the debug enable flag
     */
    public static boolean DEBUG_ENABLE = false;

    /**
     * Define the trace enable flag
     */
    public static boolean TRACE_ENABLE = false;

    /**
     * Define the release enable flag
     */
    public static boolean RELEASE_ENABLE = true;

    /**
     * Define the error enable flag
     */
    public static boolean ERROR_ENABLE = true;

    /**
     * Define the log to file enable flag
     */
    public static boolean LOG_TO_FILE = false;

    private static String mProductName = "FreeWriterIme";

    /**
     * Evaluated once at class load. changeProductName replaces it.
     */
    public static String LogFilePrefix = Environment.getExternalStorageDirectory() + "/WorldPenScan/Log_";
    private static long mLastCheckTime = 0L;

    /**
     * Change product name.
     *
     * @param productName The product name.
     */
    public static void changeProductName( String productName ) {
        if( productName != null && productName.length() > 0 ) {
            mProductName = productName;

            // The prefix ends in "Log_" so that the cleanup filter matches these files.
            LogFilePrefix = Environment.getExternalStorageDirectory() + "/" + mProductName + "/Log_";

            File workFolder = new File( Environment.getExternalStorageDirectory() + "/" + mProductName );

            if( !workFolder.exists() ) {
                // mkdir() creates only the last folder level, and its result is ignored.
                workFolder.mkdir();
            }
        }
    }

    /**
     * Debug Log.
     *
     * @param tag     The tag.
     * @param message The debug message.
     */
    public static void debugLog(String tag, String message) {
        PPLog.debugLog(tag, message, null);
    }

    /**
     * Debug Log.
     *
     * @param tag     The tag.
     * @param message The debug message.
     * @param tr      Throwable object.
     */
    public static void debugLog(String tag, String message, Throwable tr) {
        if (DEBUG_ENABLE) {

            if (tr != null)
                Log.d(tag, message, tr);
            else
                Log.d(tag, message);

            // LogToFile checks LOG_TO_FILE itself, so file output needs both flags on.
            LogToFile(message);
        }
    }

    /**
     * Trace Log.
     *
     * @param tag     The tag.
     * @param message The trace message.
     */
    public static void traceLog(String tag, String message) {
        PPLog.traceLog(tag, message, null);
    }

    /**
     * Trace Log.
     *
     * @param tag     The tag.
     * @param message The trace message.
     * @param tr      Throwable object.
     */
    public static void traceLog(String tag, String message, Throwable tr) {
        if (TRACE_ENABLE) {
            if (tr != null)
                Log.w(tag, message, tr);
            else
                Log.w(tag, message);

            LogToFile(message);
        }
    }

    /**
     * Release Log.
     *
     * @param tag     The tag.
     * @param message The release message.
     */
    public static void releaseLog(String tag, String message) {
        releaseLog(tag, message, null);
    }

    /**
     * Release Log.
     *
     * @param tag     The tag.
     * @param message The release message.
     * @param tr      Throwable object.
     */
    public static void releaseLog(String tag, String message, Throwable tr) {
        if (RELEASE_ENABLE) {

            if (tr != null)
                Log.i(tag, message, tr);
            else
                Log.i(tag, message);

            LogToFile(message);
        }
    }

    private static boolean RemoveLogFilesOver3Days(final File dir) {
        if (dir != null && dir.exists()) {
            String todayYMD = DateTimeUtil.getCurrentDate("yyyyMMdd");
            try {
                long todayLong = DateTimeUtil.convertStringToUnixTime(todayYMD, "yyyyMMdd");
                // todayLong is UTC midnight today. Because mLastCheckTime starts at 0, the first
                // call always sweeps, and later sweeps in this process run at most once every 3
                // days.
                if (todayLong >= mLastCheckTime && todayLong - mLastCheckTime >= mLimitation) {
                    File files[] = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File parent, String filename) {
                            // Keeps only files named "Log_..." that sit directly in dir.
                            return !(filename == null || filename.isEmpty() || !filename.startsWith("Log_")) && parent.getAbsolutePath().equalsIgnoreCase(dir.getAbsolutePath());
                        }
                    });

                    if (files == null) {
                        return false;
                    }

                    for (File f : files) {
                        long lastModinfo = f.lastModified();
                        // Deletes files last modified at least 3 days before today's UTC midnight.
                        // For example, a file touched 259,200,001 ms before midnight is removed,
                        // and one touched 1 ms later is kept.
                        if (lastModinfo < todayLong && todayLong - lastModinfo >= mLimitation) {
                            f.delete();
                        }
                    }

                    mLastCheckTime = todayLong;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Always returns false, whether or not anything was deleted.
        return false;
    }

    /**
     * PPLog log message to file.
     *
     * @param message The message.
     * @return The log file path.
     */
    public static String LogToFile(String message) {
        if (LOG_TO_FILE) {
            // One file per UTC day, for example <prefix>19700102.txt.
            String filePathName = LogFilePrefix + DateTimeUtil.getCurrentDate("yyyyMMdd") + ".txt";
            File mLogFile = new File(filePathName);

            File directory = mLogFile.getParentFile();
            if (directory == null || directory.getAbsolutePath() == null || directory.getAbsolutePath().isEmpty()) {
                return "";
            }

            if (directory.exists()) {
                if (!directory.isDirectory()) {
                    return "";
                }
            } else {
                // Creates only one folder level. If the parent is missing, logging quietly returns
                // "".
                if (directory.mkdir() == false) {
                    return "";
                }
            }

            RemoveLogFilesOver3Days(directory);

            String date = DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS");
            try {
                if (!mLogFile.exists()) {
                    if (mLogFile.createNewFile() == false) {
                        return "";
                    }
                }

                FileOutputStream fos = new FileOutputStream(mLogFile, true);
                // Appended with a UTC timestamp and CRLF, using the platform default charset.
                fos.write((date + " " + message + "\r\n").getBytes());
                fos.flush();
                fos.close();

                return filePathName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Error Log.
     *
     * @param tag     The tag.
     * @param message The error message.
     */
    public static void errorLog(String tag, String message) {
        if (ERROR_ENABLE) {
            Log.e(tag, message);

            LogToFile(message);
        }
    }
}
