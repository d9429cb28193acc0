/*
 * Captures the device log by running logcat as a child process and turns it into a crash report.
 * hasForceCloseHappened scans error-level lines for a runtime stack frame from this app and
 * records each distinct line prefix in a private preferences file, so the same crash is reported
 * only once. collect fills the in-memory mLastLogs buffer. sendLog and sendLogFile then put that
 * buffer, after the comment and device build fields, into an email intent. collect must run before
 * either send method, because both do nothing while the buffer is empty.
 */
package com.zenvetia.dictionaryaar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {

    private static final String LOG_TAG = LogCollector.class.getSimpleName();
    private Context mContext;
    private String mPackageName;
    /**
     * Matches a whole line from the AndroidRuntime error tag whose message is a stack frame "at
     * <package>..."; group 1 captures everything before the E/AndroidRuntime marker, which in the
     * time format is the timestamp, and that text becomes the duplicate key.
     */
    private Pattern mPattern;
    private SharedPreferences mPrefs;
    private ArrayList<String> mLastLogs;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public LogCollector(Context context) {

        mContext = context;
        mPackageName = context.getPackageName();
        // Dots in the package name are escaped so they match only literal dots; for example, a.b
        // becomes a\.b in the pattern.
        mPattern = Pattern.compile(String.format("(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*", mPackageName
                .replace(".", "\\.")));
        // A separate private preferences file, so the crash keys stored here never mix with other
        // settings.
        mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
        mLastLogs = new ArrayList<String>();

    }

    private void collectLog(List<String> lines, String format, String buffer, String[] filterSpecs) {
        // The list is cleared first, so afterwards it holds only this run's output.
        lines.clear();


        List<String> cmds = new ArrayList<String>();
        if (format == null)
            format = "time";
        cmds.add("-v");
        cmds.add(format);
        if (buffer != null) {
            cmds.add("-b");
            cmds.add(buffer);
        }
        if (filterSpecs != null) {
            for (String filterSpec : filterSpecs) {
                cmds.add(filterSpec);
            }
        }
        try {
            ArrayList<String> cmdList = new ArrayList<String>();
            cmdList.add("logcat");
            // -d dumps the current log and exits instead of following it, so the read loop below
            // ends when the process closes its output.
            cmdList.add("-d");
            cmdList.addAll(cmds);

            Process logcatProcess = Runtime.getRuntime().exec(cmdList.toArray(new String[]{}));
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));


            String line = null;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }

        } catch (IOException e) {
            // On failure, any lines already read stay in the list, and the caller learns of the
            // error only through an empty or short result.
            Log.e(LOG_TAG, String.format("collectAndSendLog failed - format:%s, buffer:%s, filterSpecs:%s", format,
                    buffer, filterSpecs), e);
        }

    }

    /**
     * Detect if a force-close has happened. We search for a pattern like this:
     * <p/>
     * (.*)E\/AndroidRuntime\(\s*\d+\)\:\s*at\spackageName.*
     * <p/>
     * So the test captures the line just before the stacktrace. This line is
     * stored an preference. Hoping that's enough to detect duplicate detection.
     * <p/>
     */
    public boolean hasForceCloseHappened() {

        // "*:E" sets every tag to error level, so only error lines come back.
        final String LOG_ERROR_FILTER = "*:E";

        String[] filters = new String[]{LOG_ERROR_FILTER};

        ArrayList<String> errorLog = new ArrayList<String>();

        collectLog(errorLog, "time", null, filters);


        if (errorLog.size() > 0) {
            boolean hasFE = false;

            for (String l : errorLog) {
                Matcher m = mPattern.matcher(l);
                if (m.matches()) {
                    String firstCause = m.group(1);
                    // If a prefix was recorded by an earlier call, it counts as known and does not
                    // set hasFE.
                    boolean known = mPrefs.getBoolean(firstCause, false);
                    if (!known) {
                        // commit writes synchronously, so the mark is on disk even if the app is
                        // killed right after.
                        mPrefs.edit().putBoolean(firstCause, true).commit();
                        hasFE = true;
                    }
                }
            }

            // The loop does not stop at the first match, so every new prefix in this dump gets
            // recorded before returning true.
            return (hasFE);
        } else {
            return (false);
        }
    }

    private String collectPhoneInfo() {
        String logText = null;

        StringBuilder sb = new StringBuilder();

        // Phone info
        sb.append("Carrier:").append(Build.BRAND).append("\n");
        sb.append("Model:").append(Build.MODEL).append("\n");
        sb.append("Firmware:").append(Build.VERSION.RELEASE).append("\n");

        logText = sb.toString();
        return logText;
    }

    /**
     * Collect the logcat into memory for a later send.
     *
     * @return True if any log line was collected.
     */
    public boolean collect() {
        boolean result = false;
        // An alias, not a copy: collectLog clears and refills mLastLogs directly, replacing any
        // earlier capture.
        ArrayList<String> actualLogs = mLastLogs;
        collectLog(actualLogs, null, null, null);

        if (actualLogs.size() > 0) {
            result = true;
        }

        return (result);
    }

    public void sendLog(String emailAddress, String subject, String comment) {
        ArrayList<String> actualLogs = mLastLogs;
        if (actualLogs.size() > 0) {
            // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
            Uri uri = Uri.parse("mailto:" + emailAddress);
            StringBuilder sb = new StringBuilder(comment);
            // The body is the comment, a blank line, the device fields, then each log line on its
            // own line.
            sb.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(collectPhoneInfo());

            // Log File (logcat capture)
            for (String l : actualLogs) {
                sb.append(LINE_SEPARATOR).append(l);
            }

            String text = sb.toString();

            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Unlike sendLogFile, nothing here checks first whether an activity can handle the
            // intent.
            mContext.startActivity(intent);
        }

    }

    private boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        // True when at least one activity resolves the intent.
        return list.size() > 0;
    }

    /**
     * The body text goes into the email itself, while the comment, device fields and log go into
     * the file at logFileName. Returns true only when a chooser was started.
     */
    public boolean sendLogFile(String emailAddress, String subject, String text, String comment, String logFileName) {
        boolean result = false;
        ArrayList<String> actualLogs = mLastLogs;
        if (actualLogs.size() > 0) {
            StringBuilder sb = new StringBuilder(comment);
            sb.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(collectPhoneInfo());

            // Log File (logcat capture)
            for (String l : actualLogs) {
                sb.append(LINE_SEPARATOR).append(l);
            }

            String log = sb.toString();
            // Write the log into the file
            try {
                // Overwrites any existing file. A write failure is only printed, and the
                // attachment step below then depends on whether the file exists.
                FileWriter fw = new FileWriter(logFileName);

                BufferedWriter bw = new BufferedWriter(fw);

                bw.write(log);
                bw.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Prepare an email and send the file as an attached
            final String[] email = {emailAddress};
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, email);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            // Append the file to this email message
            File file = new File(logFileName);
            if (file.exists()) {
                // The authority must match a FileProvider declared in the manifest and the file
                // must sit under one of its paths, otherwise getUriForFile throws
                // IllegalArgumentException.
                final Uri uri = FileProvider.getUriForFile(mContext, "com.zenvetia.provider.worldictionary", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);

            }

            // The first attempt is restricted to the single mail app package named here.
            intent.setPackage("com.google.android.gm");
            // A wildcard MIME type lets any handler of ACTION_SEND match, whatever the attachment
            // type.
            intent.setType("*/*");
            // Send it only if Gmail App is installed
            boolean intentAvailable = isIntentAvailable(mContext, intent);
            if (intentAvailable) {
                mContext.startActivity(Intent.createChooser(intent, null));
                result = true;
            } else {
                // Send with any intent that is able to handle it
                intent.setPackage(null);
                boolean intentCreated = isIntentAvailable(mContext, intent);
                if (intentCreated) {
                    mContext.startActivity(Intent.createChooser(intent, null));
                    result = true;
                }
            }
        }
        return (result);
    }
}
