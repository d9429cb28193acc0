/*
 * Gathers the app's static helpers, each working on its own arguments. They convert time strings
 * between the digits-only local form and the UTC exchange form. They map language codes to display
 * strings, locales and recognizer codes, and create, copy, zip and delete files. They also scale
 * scans and their word rectangles, edit dictionary HTML by plain string replacement, and hand text
 * or files to other apps through share intents. The only state kept across calls is the last seen
 * versionCode in the default shared preferences, read and written by needReplaceFiles. Many file
 * helpers catch and print their own exceptions, so callers learn of failure only through a boolean
 * or null return where there is one.
 */
package com.zenvetia.worldpenscan.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zenvetia.ppbasicsupport.NetworkUtil;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.function.NewScanInput;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's own helpers: dates, languages, files, sharing, storage and device checks.
 */
public class Utility {
    private static final String TAG = "Utility";

    /**
     * Date of this build, the token between versionName and versionCode in the version string.
     */
    private static final String BUILD_DATE = "20261214";

    /**
     * The standard time is local time as digits only, so it sorts as text (DBHelper orders by it)
     * and can be used as a file name. The output time is UTC with "-", as written to exchange
     * files.
     */
    private static final String STANDARD_TIME_FORMAT = "yyyyMMddHHmmss";
    /**
     * Written in UTC, so a standard time of one device maps to the same output text wherever it is
     * read back by getStandardTimeFormatFromOutputTimeFormat.
     */
    private static final String OUTPUT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Must equal the authority of the FileProvider declared for the app, or
     * FileProvider.getUriForFile in getFileUri finds no provider and throws.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.zenvetia.provider.worldpenscan";
    /**
     * Key under which needReplaceFiles remembers the versionCode it last saw.
     */
    private static final String PREF_LAST_VERSION_CODE = "LastVersionCode";

    // ---------------------------------------------------------------- time

    public static String getCurrentDate() {
        // A new formatter per call because SimpleDateFormat keeps mutable state and is not safe to
        // share across threads; Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(STANDARD_TIME_FORMAT, Locale.US).format(new Date());
    }

    public static String getStandardTimeFormat() {
        return getCurrentDate();
    }

    /**
     * Standard (local) time to the UTC output time; text that is not standard time is returned
     * unchanged.
     */
    public static String convertDateToUtcTime(String standardTime) {
        try {
            // Parsed in the device's default time zone, since standard time is local; the output
            // formatter below is switched to UTC, so the result differs from the input by the zone
            // offset.
            Date date = new SimpleDateFormat(STANDARD_TIME_FORMAT, Locale.US).parse(standardTime);
            SimpleDateFormat out = new SimpleDateFormat(OUTPUT_TIME_FORMAT, Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            return out.format(date);
        } catch (Exception e) {
            // Any parse failure, including null input, gives back the input itself, so already
            // converted or foreign text passes through.
            return standardTime;
        }
    }

    public static String getStandardTimeFormatFromOutputTimeFormat(String outputTime) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(OUTPUT_TIME_FORMAT, Locale.US);
            // The output text is UTC, so it must be parsed as UTC before being written back out as
            // local standard time.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat(STANDARD_TIME_FORMAT, Locale.US).format(in.parse(outputTime));
        } catch (ParseException e) {
            // Unparseable text becomes the current time rather than an error, so the caller always
            // gets a usable standard time.
            return getStandardTimeFormat();
        }
    }

    /**
     * A UTC time written as a floating-point number ("1.386E9", "1386000000.5"): seconds since
     * 1970 below 1e11, milliseconds above.
     */
    public static String correctWrongUTCTimeToStandardTimeFormat(String wrongUtcTime) {
        try {
            double value = Double.parseDouble(wrongUtcTime.trim());
            // For example "1.386E9" parses to 1386000000, below 1e11, so it is taken as seconds
            // and becomes 1386000000000 ms; "1386000000500" is above 1e11 and is used as
            // milliseconds as it is.
            long millis = (long) (value < 1e11 ? value * 1000 : value);
            return new SimpleDateFormat(STANDARD_TIME_FORMAT, Locale.US).format(new Date(millis));
        } catch (NumberFormatException e) {
            // Null input throws NullPointerException from trim, which this catch does not take;
            // only non-numeric text falls back to the current time.
            return getStandardTimeFormat();
        }
    }

    public static String convertToYYMMDD(String standardTime) {
        try {
            Date date = new SimpleDateFormat(STANDARD_TIME_FORMAT, Locale.US).parse(standardTime);
            return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
        } catch (Exception e) {
            return standardTime;
        }
    }

    public static String getBuildDate() {
        return BUILD_DATE;
    }

    public static String getBuildYear(Context context) {
        // The first four characters of the digits-only build date are its year.
        return BUILD_DATE.substring(0, 4);
    }

    // ---------------------------------------------------------------- ids, regions, languages

    public static String getUniqueID(int length) {
        return com.zenvetia.ppbasicsupport.Utility.getUniqueID(length);
    }

    public static String convertIDToCode() {
        return com.zenvetia.ppbasicsupport.Utility.convertIDToCode();
    }

    public static String convertIDToCode(String timeZoneId) {
        return com.zenvetia.ppbasicsupport.Utility.convertIDToCode(timeZoneId);
    }

    public static boolean isSimplifiedEnv() {
        // True only when the shared helper reports the code "CN".
        return convertIDToCode().equals("CN");
    }

    public static boolean isChinaRegional(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM registered in China counts even when the device locale does not; without a
        // telephony service the locale check below decides alone.
        if (tm != null && "cn".equalsIgnoreCase(tm.getSimCountryIso()))
            return true;
        return isSimplifiedEnv();
    }

    /**
     * The app's code for the device language: "zh-TW" or "zh-CN" for Chinese, else the ISO
     * language code.
     */
    public static String getCurrentLang() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Chinese is split by script: the Traditional regions TW, HK and MO, or an explicit Hant
        // script, give "zh-TW", and every other Chinese locale gives "zh-CN".
        if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("TW") || country.equals("HK") || country.equals("MO") || locale.getScript().equals("Hant"))
                return "zh-TW";
            return "zh-CN";
        } else if (language.equals("in")) {
            return "id";
        } else if (language.equals("nb")) {
            return "no";
        }
        return language;
    }

    public static String convertLangCodeToXMLString(Context context, String langCode) {
        int id;
        // A switch on a null String throws, so null is turned into "" first; it then hits the
        // default branch, which returns the original null.
        switch (langCode == null ? "" : langCode) {
            // The -Ver and -Hor keys name vertical and horizontal text in the recognition list;
            // the plain zh and ja keys map to the translation-list strings instead.
            case "zh-TW-Ver": id = R.string.Lang_Recog_Lang_Traditional_Chinese_Ver; break;
            case "zh-TW-Hor": id = R.string.Lang_Recog_Lang_Traditional_Chinese_Hor; break;
            case "zh-CN-Ver": id = R.string.Lang_Recog_Lang_Simplified_Chinese_Ver; break;
            case "zh-CN-Hor": id = R.string.Lang_Recog_Lang_Simplified_Chinese_Hor; break;
            case "ja-Ver": id = R.string.Lang_Recog_Lang_Japanese_Ver; break;
            case "ja-Hor": id = R.string.Lang_Recog_Lang_Japanese_Hor; break;
            case "zh-TW": id = R.string.Lang_Trans_Lang_Traditional_Chinese; break;
            case "zh-CN": id = R.string.Lang_Trans_Lang_Simplified_Chinese; break;
            case "ja": id = R.string.Lang_Trans_Lang_Japanese; break;
            case "ko": id = R.string.Lang_Recog_Lang_Korean; break;
            case "en": id = R.string.Lang_Recog_Lang_English; break;
            case "fr": id = R.string.Lang_Recog_Lang_French; break;
            case "de": id = R.string.Lang_Recog_Lang_German; break;
            case "nl": id = R.string.Lang_Recog_Lang_Dutch; break;
            case "it": id = R.string.Lang_Recog_Lang_Italian; break;
            case "es": id = R.string.Lang_Recog_Lang_Spanish; break;
            case "sv": id = R.string.Lang_Recog_Lang_Swedish; break;
            case "pt": id = R.string.Lang_Recog_Lang_Portuguese; break;
            case "no": id = R.string.Lang_Recog_Lang_Norwegian; break;
            case "da": id = R.string.Lang_Recog_Lang_Danish; break;
            case "fi": id = R.string.Lang_Recog_Lang_Finnish; break;
            case "pl": id = R.string.Lang_Trans_Lang_Polish; break;
            case "ru": id = R.string.Lang_Trans_Lang_Russian; break;
            case "cs": id = R.string.Lang_Trans_Lang_Czech; break;
            case "hu": id = R.string.Lang_Trans_Lang_Hungarian; break;
            case "ro": id = R.string.Lang_Trans_Lang_Romanian; break;
            case "sk": id = R.string.Lang_Trans_Lang_Slovak; break;
            case "hr": id = R.string.Lang_Trans_Lang_Croatian; break;
            case "sl": id = R.string.Lang_Trans_Lang_Slovenian; break;
            case "id": id = R.string.Lang_Trans_Lang_Indonesian; break;
            case "ar": id = R.string.Lang_Trans_Lang_Arabic; break;
            case "vi": id = R.string.Lang_Trans_Lang_Vietnamese; break;
            case "el": id = R.string.Lang_Trans_Lang_Greek; break;
            case "tr": id = R.string.Lang_Trans_Lang_Turkish; break;
            case "th": id = R.string.Lang_Trans_Lang_Thai; break;
            case "ms": id = R.string.Lang_Trans_Lang_Malay; break;
            case "hi": id = R.string.Lang_Trans_Lang_Hindi; break;
            // Unknown codes are shown as the raw code, so a newly added language still gets a
            // label, although not a translated one.
            default: return langCode;
        }
        return context.getString(id);
    }

    /**
     * The recognizer's language-pack code; the Chinese and Japanese checks match both the -Ver and
     * -Hor keys, and any unknown key gives 0.
     */
    public static int convertToOCRLang(final String src) {
        return NewScanInput.convertToOCRLang(src);
    }

    public static Locale convertToLocale(String langCode) {
        if (langCode == null || langCode.length() == 0)
            return null;
        // The -Ver and -Hor suffixes only matter to recognition, so "ja-Ver" becomes "ja" and
        // "zh-TW-Hor" becomes "zh-TW" before the lookup.
        String code = langCode.replace("-Ver", "").replace("-Hor", "");
        if (code.equals("zh-TW"))
            return Locale.TAIWAN;
        else if (code.equals("zh-CN"))
            return Locale.CHINA;
        else if (code.equals("en"))
            return Locale.US;
        // Any other code, such as "fr", becomes a language-only Locale with no country.
        return new Locale(code);
    }

    public static String getStringResult(int ttsResult) {
        switch (ttsResult) {
            case TextToSpeech.LANG_AVAILABLE: return "LANG_AVAILABLE";
            case TextToSpeech.LANG_COUNTRY_AVAILABLE: return "LANG_COUNTRY_AVAILABLE";
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE: return "LANG_COUNTRY_VAR_AVAILABLE";
            case TextToSpeech.LANG_MISSING_DATA: return "LANG_MISSING_DATA";
            case TextToSpeech.LANG_NOT_SUPPORTED: return "LANG_NOT_SUPPORTED";
            // Values that are not one of the known TextToSpeech results are still shown with their
            // number.
            default: return "UNKNOWN(" + ttsResult + ")";
        }
    }

    /**
     * Only the Google dictionary shows its online page directly, and only for a known language
     * pair.
     */
    public static boolean isOnlineDirecShowWebView(String dictName, String srcLang, String dstLang) {
        // Both language codes must be non-empty; the dictionary name is compared without regard to
        // case.
        return "google".equalsIgnoreCase(dictName) && srcLang != null && srcLang.length() > 0
                && dstLang != null && dstLang.length() > 0;
    }

    // ---------------------------------------------------------------- device and network

    public static boolean checkInternetConnection(Context context) {
        return NetworkUtil.isConnected(context);
    }

    public static boolean isChromebook(Context context) {
        PackageManager pm = context.getPackageManager();
        // Either of the two feature names counts, so a device reporting only one of them still
        // matches.
        return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isGooglePlayInstalled(Context context) {
        try {
            // Asking for the package info of the store package throws NameNotFoundException when
            // it is absent, and that is the false case.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True once for each new versionCode, so the OCR core files are copied again after an update.
     */
    public static boolean needReplaceFiles(Context context) {
        int versionCode;
        try {
            // versionCode is the deprecated int field; it stays in use here because its value is
            // what gets stored and compared.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without its own package info the method cannot compare versions, so it reports no
            // replacement.
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of -1 never equals a real versionCode, so a first install returns true.
        if (pref.getInt(PREF_LAST_VERSION_CODE, -1) == versionCode)
            return false;
        // The new code is stored before returning, so only the first call after an update returns
        // true; a caller that ignores that true will not be told again.
        pref.edit().putInt(PREF_LAST_VERSION_CODE, versionCode).apply();
        return true;
    }

    /**
     * Nornenor dictionaries installed by an older version (files in the old external folder or
     * the data folder) must be downloaded again: each one found is put on the re-download list
     * ("CE" English, "CJ" Japanese), and with deleteOld its old files are removed.
     */
    public static boolean CheckNornenorDictFiles(Context context, boolean deleteOld) {
        PreferenceWPSManager pref = PreferenceWPSManager.getInstance(context);
        // The old external folder and the app's data folder are checked, in that order, with the
        // same file names in each.
        String[] dirs = {Environment.getExternalStorageDirectory().getPath() + "/nornenor/Database/", context.getApplicationInfo().dataDir + "/"};
        boolean found = false;
        for (String dir : dirs) {
            // Either half of the English pair is enough to put "CE" on the list.
            if (new File(dir + "cedict.dat").exists() || new File(dir + "ecdict.dat").exists()) {
                pref.setRedownloadNornenorDict("CE");
                found = true;
                if (deleteOld) {
                    deleteFile(dir + "cedict.dat");
                    deleteFile(dir + "ecdict.dat");
                }
            }
            if (new File(dir + "jpdict.idx").exists()) {
                pref.setRedownloadNornenorDict("CJ");
                found = true;
                if (deleteOld)
                    deleteFile(dir + "jpdict.idx");
            }
        }
        // The stored dictionary version is reset whether or not old files were found.
        pref.setNornenorDictVersion(Const.DEFAULT_NORNENOR_DICT_VER);
        return found;
    }

    public static String getAdUrl(Context context) {
        // The query uses the app's own language code, so "zh-TW" or "id" as given by
        // getCurrentLang.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=" + getCurrentLang();
    }

    public static void doKeepActivity(Activity activity) {
        // Only the window flag is set; it stays until cleared or until the window goes away.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void unbindDrawables(View view) {
        com.zenvetia.ppbasicsupport.Utility.unbindDrawables(view);
    }

    // ---------------------------------------------------------------- storage and files

    public static boolean isSDCardExist() {
        // Read-only media counts as absent, since only MEDIA_MOUNTED is accepted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free space on external storage in MB. */
    public static double getSDCardAvailSize() {
        if (!isSDCardExist())
            return 0;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Bytes are divided by 1024*1024; for example 2147483648 free bytes give 2048.0.
        return stat.getAvailableBytes() / (1024.0 * 1024.0);
    }

    /** Free space on the device's data partition in MB. */
    public static double getDeviceSpaceAvailSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() / (1024.0 * 1024.0);
    }

    public static void initDir() {
        String[] dirs = {Const.ROOT_DIR, Const.BACKUP_DIR, Const.SAVE_DIR, Const.BOOKMARK_DIR, Const.EXCHANGE_DIR,
                Const.VOICE_DIR, Const.TEXT_DIR, Const.TMP_DIR, Const.LingoesDict_for_create_DIR, Const.StarDict_DIR};
        // mkdirs returns false for folders that already exist, and the result is ignored, so this
        // can be called on every start.
        for (String dir : dirs)
            new File(dir).mkdirs();
    }

    public static boolean isFileExist(String path) {
        // Null is treated as missing instead of throwing from new File.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file gives false without calling delete.
        return file.exists() && file.delete();
    }

    public static boolean safeDelete(File file) {
        return com.zenvetia.ppbasicsupport.Utility.safeDelete(file);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            // Children are removed first because File.delete fails on a directory that is not
            // empty.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }

            fileOrDirectory.delete();
        }
    }

    public static void copyFile(String src, String dst) {
        try {
            // The target folder is created first; the copy then runs to the end of src, and
            // copyStream closes both streams.
            new File(dst).getParentFile().mkdirs();
            copyStream(new FileInputStream(src), new FileOutputStream(dst));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips the database copy Const.ROOT_DIR/world_pen_scan.sqlite into target, reporting percent
     * done through task.progressUpdate. Returns false if the archive could not be written.
     */
    public static boolean backup(File target, com.zenvetia.worldpenscan.menu.NewSettings.BackupRestoreTask task) {
        // Only this one database file goes into the archive, under its bare name.
        File source = new File(Const.ROOT_DIR + "world_pen_scan.sqlite");
        try {
            // Creates the backup folder if it is missing, so a first backup into a new path works.
            target.getParentFile().mkdirs();
            java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(target));
            out.putNextEntry(new java.util.zip.ZipEntry(source.getName()));
            // The uncompressed file length is the progress total, so percentages follow bytes read
            // from the database.
            copyWithProgress(new FileInputStream(source), out, source.length(), task);
            out.closeEntry();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unzips the database copy from a backup made by backup into Const.ROOT_DIR. Returns false if
     * the backup holds no entry or could not be read whole.
     */
    public static boolean restore(File source, com.zenvetia.worldpenscan.menu.NewSettings.BackupRestoreTask task) {
        try {
            java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new FileInputStream(source));
            // Only the first entry is restored, whatever its name, and it always lands at the
            // database path.
            java.util.zip.ZipEntry entry = in.getNextEntry();
            if (entry != null) {
                File target = new File(Const.ROOT_DIR + "world_pen_scan.sqlite");
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                // A ZipInputStream often reports an entry size of -1 before reading; the
                // compressed archive length is then the total, and copyWithProgress caps the
                // percentage at 100 when more bytes arrive.
                copyWithProgress(in, out, entry.getSize() > 0 ? entry.getSize() : source.length(), task);
                out.close();
            }
            in.close();
            // An empty archive writes nothing and returns false.
            return entry != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyWithProgress(InputStream in, OutputStream out, long total,
                                         com.zenvetia.worldpenscan.menu.NewSettings.BackupRestoreTask task) throws java.io.IOException {
        // Reads until read returns -1; a buffer of non-zero length never gives a 0 count before
        // the end.
        byte[] buffer = new byte[8192];
        long done = 0;
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
            done += length;
            // With no task, or a total of 0 or less, progress is skipped, which also avoids
            // dividing by zero.
            if (task != null && total > 0)
                task.progressUpdate((int) Math.min(100, done * 100 / total));
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0)
            out.write(buffer, 0, length);
        // Both streams are closed here only on success; if read or write throws, the exception
        // reaches the caller with the streams still open.
        in.close();
        out.close();
    }

    /**
     * Joins the raw resources in order into one file; an existing file is kept unless replace.
     */
    private static void copyRawTo(Context context, int[] rawIds, File target, boolean replace) {
        // With replace false an existing target is kept as it is, even when it came from an older
        // build.
        if (target.exists() && !replace)
            return;
        OutputStream out = null;
        try {
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            // The resources are appended in array order, so a file split into parts is rebuilt in
            // that order.
            for (int id : rawIds) {
                InputStream in = context.getResources().openRawResource(id);
                int length;
                while ((length = in.read(buffer)) > 0)
                    out.write(buffer, 0, length);
                in.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
                // A partly written target is deleted, so a later call with replace false does not
                // keep a truncated file.
                target.delete();
            }
        }
    }

    /** Into the app's data folder (dataDir/fileName). */
    public static void CopyTo(Context context, int[] rawIds, String fileName, boolean replace) {
        // The name is taken relative to the app's own data directory.
        copyRawTo(context, rawIds, new File(context.getApplicationInfo().dataDir, fileName), replace);
    }

    /** To an absolute path. */
    public static void CopyToExtern(Context context, int[] rawIds, String absPath, boolean replace) {
        copyRawTo(context, rawIds, new File(absPath), replace);
    }

    /** Writes text (UTF-8) to path, creating its folder. */
    public static void save(Context context, String content, String path) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            // Null content writes an empty file rather than throwing.
            out.write((content == null ? "" : content).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The text (UTF-8) of a saved file, or null when it can't be read. */
    public static String onLoad(String path, Context context) {
        try {
            File file = new File(path);
            // The buffer is sized from the file length when opened, so the file is read at most to
            // that size.
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            int read = 0;
            // read may return fewer bytes than asked, so it loops; if the file shrinks and the
            // stream ends early, only the bytes read are decoded.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            in.close();
            return new String(data, 0, read, "UTF-8");
        } catch (Exception e) {
            // A missing file, a read error or a failed decode all give null.
            return null;
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            new File(path).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- images

    /** Scales a scan down to Const.LimitedWidth wide; narrower ones are returned as they are. */
    public static Bitmap resizeBMP(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= Const.LimitedWidth)
            return bitmap;
        // Height is multiplied before dividing to keep integer precision, and kept at least 1
        // because a zero height cannot be scaled; for example, a width limit of 1000 turns
        // 2000x500 into 1000x250.
        int height = Math.max(1, bitmap.getHeight() * Const.LimitedWidth / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Const.LimitedWidth, height, true);
    }

    /** Scales each "rect" by the factor resizeBMP applies to an image as wide as imageRect. */
    public static ArrayList<HashMap<String, Object>> resizeRects(RectF imageRect, ArrayList<HashMap<String, Object>> wordsAndRects) {
        // Uses the same test as resizeBMP, so rectangles are scaled exactly when the image itself
        // is.
        if (imageRect.width() <= Const.LimitedWidth)
            return wordsAndRects;
        // Float division, since imageRect.width() is a float.
        float scale = Const.LimitedWidth / imageRect.width();
        for (HashMap<String, Object> word : wordsAndRects) {
            RectF rect = (RectF) word.get("rect");
            // Each "rect" is changed in place, so the list passed in and the one returned are the
            // same objects; an entry without a RectF under "rect" throws.
            rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        }
        return wordsAndRects;
    }

    // ---------------------------------------------------------------- dictionary html

    /**
     * Puts prefix+text+suffix in the given size (px) and weight right before the first endTag
     * after anchorTag; html without the anchor is returned unchanged.
     */
    public static String insertText(String html, String anchorTag, String endTag, String text, String prefix,
                                    String suffix, String fontSize, boolean bold) {
        int anchor = html.indexOf(anchorTag);
        if (anchor == -1)
            return html;
        // The search starts after the anchor, so an endTag inside or before it is not used; with
        // no endTag the span is appended at the end.
        int end = html.indexOf(endTag, anchor + anchorTag.length());
        if (end == -1)
            end = html.length();
        String span = "<span style=\"font-size:" + fontSize + "px;font-weight:" + (bold ? "bold" : "normal") + "\">"
                + prefix + text + suffix + "</span>";
        // Example: html "<p><b>cat</b></p>", anchor "<b>", end "</b>", text "x" gives
        // "<p><b>cat<span ...>x</span></b></p>".
        return html.substring(0, end) + span + html.substring(end);
    }

    /** Gives every element opened with tag the font weight. */
    public static String replaceText(String html, String tag, String weight) {
        // tag must end with ">", which is dropped and replaced: "<b>" with "bold" becomes "<b
        // style=\"font-weight:bold\">"; tags that already carry attributes do not match.
        return html.replace(tag, tag.substring(0, tag.length() - 1) + " style=\"font-weight:" + weight + "\">");
    }

    /**
     * A card without explanation: the hidden blocks are left out, so only the title and the
     * translation remain.
     */
    public static String replaceNoExplainText(String html) {
        // (?s) lets .*? run over line breaks, and the lazy match removes each hidden div up to the
        // first "</div>" after it.
        return html.replaceAll("(?s)<div[^>]*style=\"display: none;[^\"]*\"[^>]*>.*?</div>", "");
    }

    // ---------------------------------------------------------------- sharing

    private static void startShare(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static Uri getFileUri(Context context, String path) {
        // The file must lie inside a folder that the provider's path configuration exposes,
        // otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
    }

    private static String getMimeType(String path) {
        // The extension is taken from a file URI, so names with spaces or other characters that
        // need escaping still give their extension.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The title is also the chooser title in startShare, and a null title is left out of the
        // subject.
        if (title != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startShare(context, intent, title);
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, path));
        // The receiving app gets temporary read access to the content URI; without the grant it
        // cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShare(context, intent, null);
    }

    public static void shareFiles(Context context, String text, String[] paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Null paths are skipped, so the array may have gaps.
        for (String path : paths)
            if (path != null)
                uris.add(getFileUri(context, path));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The type is "text/html" whatever the file types are, so receivers are chosen by that
        // type.
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShare(context, intent, null);
    }

    public static void shareMedia(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShare(context, intent, null);
    }
}
