/*
 * Acts as a thread's uncaught-exception handler: for a non-null throwable it writes the stack
 * traces through PPLog's file log, logs a fatal release message, shows a short toast from a helper
 * thread, notifies an optional listener, waits three seconds, finishes the Activity or stops the
 * Service held as context, and exits the process. The listener and the output path are static, so
 * every instance shares them, and the last constructor given a listener replaces it for all
 * instances.
 */
package com.zenvetia.ppbasicsupport;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The class of my exception handler.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String LABEL = "HAS_CRASH";

    public interface ExceptionCallbackListener {
        public void onExceptionCaught(String moduleMessage);
    }

    private static final String TAG = "MyExceptionHandler";

    private Context mContext;

    /**
     * Path of the last crash file; it stays null until external storage is found mounted, and an
     * empty string means file logging was off.
     */
    private static String mOutputFile;

    private Object mSharedPreferenceUpdated = new Object();

    /**
     * Static, so the two-argument constructor sets it for every instance, while the one-argument
     * constructor leaves any earlier listener in place.
     */
    private static ExceptionCallbackListener mCallbackListener;

    /**
     * Instantiates a new my exception handler.
     *
     * @param context the context
     */
    public MyExceptionHandler(Context context) {
        mContext = context;
    }

    /**
     * Instantiates a new my exception handler.
     *
     * @param context the context
     * @param acl     the exception callback listener
     */
    public MyExceptionHandler(Context context, ExceptionCallbackListener acl) {
        mContext = context;
        mCallbackListener = acl;
    }

    /**
     * Handle exception.
     *
     * @param e       the e
     * @param context the context
     * @return true, if successful
     */
    public synchronized static boolean handleException(Throwable e, final Context context) {
        Logger.getLogger(context.getPackageName());

        // A null throwable returns false, which makes uncaughtException skip the listener, the
        // pause and the exit.
        if (e == null) {
            return false;
        }
        writeCrashInfoToFile(e);

        String cause = "";
        for (final StackTraceElement ste : e.getStackTrace()) {
            cause += ste.toString() + "\n";
        }

        String errMsg = "Message: " + e.getMessage() + " LocalizedMessage: " + e.getLocalizedMessage() + " \n" +
                " Cause: " + e.getCause() + " \n StackTrace: " + cause;
        PPLog.releaseLog(TAG, "FATAL EXCEPTION: " + errMsg, e);

        // A Toast needs a thread with a Looper; this thread prepares one and then blocks in loop
        // so the toast can be shown while the crashing thread goes on.
        new Thread() {
            public void run() {
                Looper.prepare();
                Toast.makeText(context, "!! process error..",
                        Toast.LENGTH_SHORT)
                        .show();

                Looper.loop();
            }
        }.start();

        return true;
    }

    /**
     * Write crash info to file.
     *
     * @param e the e
     * @return the string
     */
    private static String writeCrashInfoToFile(Throwable e) {
        Map<String, String> infos = new HashMap<>();
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        // Each cause in the chain is printed again as a separate trace after the outer one.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();

        sb.append(writer.toString());
        // When storage is not mounted, mOutputFile keeps its previous value and that value is
        // returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (PPLog.LOG_TO_FILE) {
                mOutputFile = PPLog.LogToFile(sb.toString());
            } else {
                mOutputFile = "";
            }
        }

        return mOutputFile;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        PPLog.debugLog(TAG, "uncaughtException Handler, mContext = " + mContext + ", mOutputFile = " + mOutputFile);
        if (handleException(e, mContext)) {
            if (mCallbackListener != null) {
                mCallbackListener.onExceptionCaught(e.toString());
            }
            try {
                // The three-second pause comes before finish and exit, giving the toast thread
                // that long to show its message.
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
            }

            if( mContext instanceof Activity ) {
                Activity activity = (Activity) mContext;
                activity.finish( );
            } else if( mContext instanceof Service) {
                Service service = (Service)mContext;
                Application app = service.getApplication();
                // Stops the service with an Intent naming its own class, built on the application
                // context.
                app.stopService(new Intent(app.getApplicationContext(), ((Service) mContext).getClass()));
            }

            // Exits with status 2 after the Activity or Service step, so the process ends
            // whichever kind of context was given.
            System.exit(2);
        }
    }
}
