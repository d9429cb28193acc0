package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;

import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the input method, its keyboards and its settings screens.
 */
public class Utility {

    private static final String TAG = "Utility";
    private static final String PREF_INSTALLED_VERSION = "InstalledVersionCode";

    private static boolean mCopyToEnable = false;

    public static boolean isJapanEnv(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Either the Japan country or the Japanese language is enough.
        return Locale.JAPAN.getCountry().equals(locale.getCountry())
                || Locale.JAPANESE.getLanguage().equals(locale.getLanguage());
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getAPPName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The lite builds are the ones whose Const flag is still set.
     */
    public static boolean isLiteVersion(Context context) {
        // The context is unused; the answer comes from Const alone.
        return Const.isLiteVersion;
    }

    /**
     * The WorldPenScan build has every keyboard; the other packages are limited by licence.
     */
    public static boolean isAllFunctionsEnabled(Context context) {
        return context.getPackageName().equals(Const.FREEWRITER_WORLDPENSCAN_PACKAGE);
    }

    /**
     * The full version always; the lite version until the trial count reaches its limit.
     */
    public static boolean allowEvaluation(Context context) {
        return !isLiteVersion(context) || Settings.getEvaluationCount(context) < Const.LITE_VERSION_LIMITATION;
    }

    /**
     * Counts one use of the lite version's trial; false (and the IME tells the trial has ended)
     * once the limit is reached.
     */
    public static boolean updateEvaluationCount(Context context) {
        if (!isLiteVersion(context)) {
            return true;
        }
        if (!allowEvaluation(context)) {
            // Only the IME itself is told that the trial has ended.
            if (context instanceof FreeWriterIme) {
                ((FreeWriterIme) context).EvaluationEnd();
            }
            return false;
        }
        Settings.setEvaluationCount(context, 1);
        return true;
    }

    public static void dismissPopupWindow(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Engine (PUA) code units to Unicode: each unit goes through the engine's converter and comes
     * back as a code point, written as one or two chars. Without useComplex the input is returned.
     */
    public static char[] convertUTF16toUTF32(char[] candidate, boolean useComplex) {
        if (!useComplex) {
            return candidate;
        }
        // Only the first candidate.length results are read back, one code point per input unit.
        short codeUTF16[] = new short[candidate.length * 2 + 1];
        int codeUTF32[] = new int[candidate.length * 2 + 1];
        for (int i = 0; i < candidate.length; i++) {
            codeUTF16[i] = (short) candidate[i];
        }
        JNISDK_HWR.HWRConvertUTF16_2_UTF32(codeUTF16, codeUTF32, candidate.length);
        StringBuilder newCandidate = new StringBuilder();
        for (int i = 0; i < candidate.length; i++) {
            // Each code point becomes one or two chars. Example: 3 units give 3 code points and 3
            // to 6 chars. Character.toChars throws on an invalid code point.
            newCandidate.append(Character.toChars(codeUTF32[i]));
        }
        return newCandidate.toString().toCharArray();
    }

    /**
     * Unicode to engine (PUA) code units: surrogate pairs are joined into code points, converted by
     * the engine, and one unit is kept per code point. Without useComplex the input is returned.
     */
    public static String convertUTF32toUTF16(String unicodeStr, boolean useComplex) {
        if (!useComplex) {
            return unicodeStr;
        }
        int count = unicodeStr.codePointCount(0, unicodeStr.length());
        int[] buffer32 = new int[count + 1];
        short[] buffer16 = new short[count * 2 + 1];
        // index advances by one or two chars per code point. Example: "a" followed by a
        // supplementary character has length 3 and count 2.
        for (int i = 0, index = 0; i < count; i++) {
            buffer32[i] = unicodeStr.codePointAt(index);
            index += Character.charCount(buffer32[i]);
        }
        JNISDK_HWR.HWRConvertUTF32_2_UTF16(buffer32, buffer16, count);
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < count; j++) {
            // One char is kept per code point; only the first count units are read.
            result.append((char) buffer16[j]);
        }
        return result.toString();
    }

    /**
     * Height of a key's long-press preview: twice the key, 1.5 times in portrait below medium
     * density (the rule of the keyboards' own copies).
     */
    public static int getPreviewHeightDeviceDensityDpi(Context context, PenKeyboard.Key key) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Any orientation other than landscape, including undefined, counts as portrait here.
        // Example: a 40-pixel key gives 60 below medium density and 80 otherwise.
        if (dm.densityDpi < DisplayMetrics.DENSITY_MEDIUM && !isLandscape(context)) {
            return (int) (key.height * 1.5);
        }
        return key.height * 2;
    }

    /**
     * Asks the speech recogniser for its languages with an ordered broadcast; the receiver gets the
     * result, resultCode being the initial code.
     */
    public static void offlineSpeechRecognitionDataExist(Context context, String language, int resultCode,
            BroadcastReceiver receiver) {
        Intent intent = RecognizerIntent.getVoiceDetailsIntent(context);
        // getVoiceDetailsIntent returns null when no recognizer offers language details; the
        // generic action is sent instead.
        if (intent == null) {
            intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        }
        if (language != null && !language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        // The receiver is called last, after every other receiver has had its turn at the result.
        context.sendOrderedBroadcast(intent, null, receiver, null, resultCode, null, null);
    }

    /**
     * Clears the crash label and removes the crash file once the write permission is granted.
     */
    public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback> void clearCrashLabel(T context,
            String crashFilePathname) {
        com.zenvetia.ppbasicsupport.Utility.clearCrashLabel(context, crashFilePathname, -1);
    }

    public static String getCurrentDate() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Writes the ink as text, one "x,y" pair a line, to Const.ROOT_DIR when debug ink saving is on.
     */
    public static void saveInkdata(short[] ink) {
        if (!Const.NEED_SAVE_DEBUG_INK || ink == null) {
            return;
        }
        File dir = new File(Const.ROOT_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // The input is read in x,y pairs, and an odd trailing value is dropped. The (-1, 0) pair
        // is written and then ends the output. Example: {1,2,-1,0,5,6} writes two lines.
        for (int i = 0; i + 1 < ink.length; i += 2) {
            text.append(ink[i]).append(',').append(ink[i + 1]).append('\n');
            if (ink[i] == -1 && ink[i + 1] == 0) {
                break;
            }
        }
        try {
            // The file is overwritten on each call.
            FileOutputStream out = new FileOutputStream(new File(dir, "debugink.ink"));
            out.write(text.toString().getBytes());
            out.close();
        } catch (IOException e) {
            PPLog.debugLog(TAG, "saveInkdata: " + e);
        }
    }

    /**
     * True on the first run of a newly installed version; the current version code is stored.
     */
    public static boolean needReplaceFiles(Context context) {
        // Stays 0 when the package info cannot be read.
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PPLog.debugLog(TAG, "needReplaceFiles: " + e);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // contains() keeps the first run true even when versionCode is 0, the default value of
        // getInt.
        if (pref.contains(PREF_INSTALLED_VERSION) && pref.getInt(PREF_INSTALLED_VERSION, 0) == versionCode) {
            return false;
        }
        // Any change counts, a downgrade included. Because the new code is stored now, later calls
        // return false until the version changes again.
        pref.edit().putInt(PREF_INSTALLED_VERSION, versionCode).apply();
        return true;
    }

    public static void setCopyToEnable(boolean enable) {
        mCopyToEnable = enable;
    }

    public static int CopyTo(Context context, int rawId, String dstName) {
        return CopyTo(context, new int[]{rawId}, dstName, false);
    }

    public static int CopyTo(Context context, int rawId, String dstName, boolean force) {
        return CopyTo(context, new int[]{rawId}, dstName, force);
    }

    public static int CopyTo(Context context, int[] rawIds, String dstName) {
        return CopyTo(context, rawIds, dstName, false);
    }

    /**
     * Copies the raw resources, one after another, into dataDir/dstName when copying is enabled,
     * the file is missing, or force is set. Returns 1 when the file was written, else 0.
     */
    private static int CopyTo(Context context, int[] rawIds, String dstName, boolean force) {
        File dst = new File(context.getApplicationInfo().dataDir, dstName);
        // The copy is skipped only when the global flag is off, force is off and the file already
        // exists. The flag keeps its value until setCopyToEnable changes it.
        if (!mCopyToEnable && !force && dst.exists()) {
            return 0;
        }
        byte[] buffer = new byte[8192];
        try {
            // The destination is truncated, and the resources are appended in array order.
            OutputStream out = new FileOutputStream(dst);
            try {
                for (int rawId : rawIds) {
                    InputStream in = context.getResources().openRawResource(rawId);
                    try {
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            PPLog.debugLog(TAG, "CopyTo " + dstName + ": " + e);
            // A partly written file is removed, so the next call sees it missing and copies again.
            dst.delete();
            return 0;
        }
        return 1;
    }

    /**
     * Date of the installed build as yyMMdd.
     */
    public static String getBuildTime(Context context) {
        return new SimpleDateFormat("yyMMdd", Locale.US).format(new Date(getBuildMillis(context)));
    }

    public static String getBuildYear(Context context) {
        return new SimpleDateFormat("yyyy", Locale.US).format(new Date(getBuildMillis(context)));
    }

    private static long getBuildMillis(Context context) {
        try {
            // lastUpdateTime is the install or last update time of the package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the current time, so the date is today's.
            return System.currentTimeMillis();
        }
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that startActivity could launch for this
        // intent.
        return context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void unbindDrawables(View view) {
        com.zenvetia.ppbasicsupport.Utility.unbindDrawables(view);
    }
}
