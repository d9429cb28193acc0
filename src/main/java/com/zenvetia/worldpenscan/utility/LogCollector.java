/*
 * Captures the device log through the logcat command and turns it into a crash report. collect()
 * dumps the whole log into mLastLogs, and sendLog(), sendLogFile() and generateLogFile() then
 * build the same text from it: header, blank line, phone info, then one log line per line.
 * collect() must run first, because sendLog() and sendLogFile() do nothing while mLastLogs is
 * empty. hasForceCloseHappened() runs its own error-only dump and uses SharedPreferences to
 * remember which crash traces it has already seen.
 */
package com.zenvetia.worldpenscan.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenvetia.worldpenscan.R;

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

    /**
     * Separator placed between header, phone info and log lines in every report.
     */
    public static final String LINE_SEPARATOR =
        System.getProperty("line.separator");
    private static final String LOG_TAG = LogCollector.class.getSimpleName();
    private String mPackageName;

    /**
     * Lines from the last collect(); every send and write method reads this list.
     */
    private ArrayList<String> mLastLogs;
    private Pattern mPattern;
    private SharedPreferences mPrefs;
    private Context mContext;

    public LogCollector(Context context) {
        mContext = context;
        mPackageName = mContext.getPackageName();
        // Matches AndroidRuntime error lines whose stack frame is in this app's package, with the
        // package's dots escaped so they match literally. Group 1 captures everything before
        // "E/AndroidRuntime", which in "time" format is the line's timestamp and serves as the key
        // for one crash.
        mPattern = Pattern.compile(String.format("(.*)E\\/AndroidRuntime" +
            "\\(\\s*\\d+\\)\\:\\s*at\\s%s.*", mPackageName.replace(".", "\\.")));
        mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
        mLastLogs = new ArrayList<String>();
    }

    /**
     * Runs "logcat -d -v <format>", adds "-b <buffer>" and the filter specs when given, and
     * appends every output line to outLogList after clearing it. For example, the call in
     * hasForceCloseHappened() runs "logcat -d -v time *:E". A null format becomes "time".
     */
    private void collectLog(List<String> outLogList, String format,
        String buffer, String[] filterSpecs) {
        String line;
        BufferedReader reader = null;
        List<String> list = outLogList;

        list.clear();
        ArrayList<String> filter = new ArrayList<String>();
        if (format == null) {
            format = "time";
        }

        filter.add("-v");
        filter.add(format);

        if (buffer != null) {
            filter.add("-b");
            filter.add(buffer);
        }

        if (filterSpecs != null) {
            for (String spec : filterSpecs) {
                filter.add(spec);
            }
        }

        try {
            ArrayList<String> cmdline = new ArrayList<String>();
            cmdline.add("logcat");
            // -d makes logcat dump the current log and exit, so the read loop below reaches end of
            // stream instead of waiting.
            cmdline.add("-d");
            cmdline.addAll(filter);
            Process process = Runtime.getRuntime().exec(
                cmdline.toArray(new String[0]));

            reader =
                new BufferedReader(new InputStreamReader(process
                    .getInputStream()));

            while ((line = reader.readLine()) != null) {
                list.add(line);
            }

        } catch (IOException e) {
            // On an I/O error, the list keeps whatever lines were read before the failure.
            Log.e(LOG_TAG, String.format("collectAndSendLog failed - format:"
                + "%s, buffer:%s, filterSpecs:%s", format, buffer, filterSpecs
                ), e);
        }
    }

    /**
     * Returns true only if at least one matching crash line has a key not yet stored. Each new key
     * is stored at once, so the same crash makes this return true only once, and repeated lines
     * with the same key count once.
     */
    public boolean hasForceCloseHappened() {
        String[] filter = {"*:E"};

        List<String> list = new ArrayList<String>();
        collectLog(list, "time", null, filter);
        if (list.size() > 0) {
            Matcher matcher;
            SharedPreferences prefs = mPrefs;
            boolean ret = false;
            String newKey;
            for (String line : list) {
                matcher = mPattern.matcher(line);
                if (matcher.matches() == true) {
                    newKey = matcher.group(1);
                    if (prefs.getBoolean(newKey, false) == false) {
                        // commit() writes synchronously, so the key is saved before this method
                        // returns.
                        prefs.edit().putBoolean(newKey, true).commit();
                        ret = true;
                    }
                }
            }
            return ret;
        }
        return false;
    }

    private String collectPhoneInfo() {
        return String.format("Carrier:%s\nModel:%s\nFirmware:%s\n", Build.BRAND,
            Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * Replaces mLastLogs with a full dump in "time" format from logcat's default buffers, and
     * returns whether any line was captured.
     */
    public boolean collect() {
        ArrayList<String> list = mLastLogs;
        collectLog(list, null, null, null);
        return (list.size() > 0);
    }

    /**
     * Opens a mail app addressed to the recipient with the report as the body. It does nothing if
     * collect() captured no lines, and it shows a toast when no app can handle the mailto intent.
     */
    public void sendLog(String to, String subject, String header) {
        ArrayList<String> list = mLastLogs;
        if (list.size() > 0) {
            Uri uri = Uri.parse("mailto:" + to);
            StringBuilder builder = new StringBuilder(header);
            builder.append(LINE_SEPARATOR);
            String phoneString = collectPhoneInfo();
            builder.append(LINE_SEPARATOR).append(phoneString);

            for (String line : list) {
                builder.append(LINE_SEPARATOR).append(line);
            }

            String body = builder.toString();

            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                Toast.makeText(mContext, R.string.Com_Not_Support,
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True when at least one activity on the device resolves the intent.
     */
    private boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
            PackageManager.GET_ACTIVITIES);
        return (list.size() > 0);
    }
    /**
     * Writes the header, the phone info and the collected log lines to path, for the caller to
     * attach. Returns false when the file cannot be written.
     */
    public boolean generateLogFile(String header, String path) {
        // Unlike the send methods, this writes the file even when mLastLogs is empty; the file
        // then holds only the header and phone info.
        StringBuilder builder = new StringBuilder(header);
        builder.append(LINE_SEPARATOR);
        builder.append(LINE_SEPARATOR).append(collectPhoneInfo());
        for (String line : mLastLogs) {
            builder.append(LINE_SEPARATOR).append(line);
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(path));
            out.write(builder.toString());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the report to path, then starts a share chooser with the file attached. Returns true
     * once a chooser is started, and false when there are no log lines or no app can take the
     * intent.
     */
    public boolean sendLogFile(String to, String subject, String text,
        String header, String path) {
        ArrayList<String> list = mLastLogs;
        if (list.size() > 0) {
            StringBuilder builder = new StringBuilder(header);
            builder.append(LINE_SEPARATOR);
            String phoneString = collectPhoneInfo();
            builder.append(LINE_SEPARATOR).append(phoneString);

            for (String line : list) {
                builder.append(LINE_SEPARATOR).append(line);
            }

            String body = builder.toString();
            try {
                FileWriter fstream = new FileWriter(path);
                BufferedWriter out = new BufferedWriter(fstream);
                out.write(body);
                out.close();
            } catch (IOException e) {
                // A failed write is only printed; the attachment below is still added if a file
                // already exists at path.
                e.printStackTrace();
            }

            // Recipients.
            String[] recipient = { to };
            // Intent
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, recipient);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                if (new File(path).exists()) {
                    // FileProvider.getUriForFile throws IllegalArgumentException unless path lies
                    // under a directory configured for this authority.
                    intent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                    mContext,
                                    "com.zenvetia.provider.worldpenscan",
                                    new File(path)));
                }
                // The Gmail package is tried first; when no matching activity is found, the
                // package restriction is removed and any app that accepts ACTION_SEND is offered.
                intent.setPackage("com.google.android.gm");
                // The wildcard type is set before the availability checks, because an ACTION_SEND
                // intent without a type may resolve no activity.
                intent.setType("*/*");
                if (isIntentAvailable(mContext, intent) == true) {
                    mContext.startActivity(Intent.createChooser(intent, null));
                    return true;
                }
                intent.setPackage(null);
                if (isIntentAvailable(mContext, intent) == true) {
                    mContext.startActivity(Intent.createChooser(intent, null));
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                Toast.makeText(mContext, R.string.Com_Not_Support,
                    Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }

    /**
     * Linear scan of installed applications for an exact package-name match.
     */
    public Boolean isPackageExists(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = mContext.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }



}
