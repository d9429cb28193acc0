/*
 * Static helpers for file and database copying, crash marker cleanup, device identifiers, region
 * codes and view teardown. clearCrashLabel deletes a crash file and blanks the HAS_CRASH
 * preference. When write permission is missing, it records the path in mWaitRemoveCrashFile, asks
 * through PermissionHelper and returns early, leaving the cleanup for later. backupDatabase relies
 * on safeDelete to clear its destination before copying, and getUniqueID builds its hex string
 * through byteToHex and toHexChar.
 */
package com.zenvetia.ppbasicsupport;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {

    /**
     * Renames the file to del_ plus the current milliseconds in the same folder, then deletes that
     * new name. Returns true only when both steps succeed, and false for null or a missing file.
     */
    public static boolean safeDelete(File file) {

        boolean boolDeleted = false;

        if (file != null && file.exists()) {

            File deletingFileName = new File(file.getParent() + File.separator + "del_" + Long.toString(System.currentTimeMillis()));

            boolean isRenameSuccess = file.renameTo(deletingFileName);

            if (isRenameSuccess && deletingFileName.delete())
                boolDeleted = true;
        }

        return boolDeleted;
    }

    public static boolean backupDatabase(Context context, boolean importOrExport, String oldPath) { // true: phone to external storage, false: external storage to phone
        boolean result = false;

        try {
            // Returns false without copying when the external storage root isn't writable; any
            // exception during the copy also yields false.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                String sdDBPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mySqlDB" + File.separator;
                String currentDBPath = context.getFilesDir().getParent() + File.separator + "databases" + File.separator + oldPath;
                String backupDBPath = sdDBPath + oldPath;

                if (!importOrExport) {

                    // For the reverse direction the two paths swap, so currentDB is always the
                    // source and backupDB the destination.
                    currentDBPath = sdDBPath + oldPath;
                    backupDBPath = context.getFilesDir().getParent() + File.separator + "databases" + File.separator + oldPath;

                }

                File currentDB = new File(currentDBPath);
                File backupDB = new File(backupDBPath);
                // mkdirs creates the destination's parent folders, and also the destination itself
                // as a folder. safeDelete then removes that last entry so FileOutputStream can
                // create the file in its place; an existing destination file is removed the same
                // way.
                if (!backupDB.exists()) {
                    backupDB.mkdirs();
                }
                if (backupDB.exists()) {
                    Utility.safeDelete(backupDB);
                }
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void scanMediaFile(Context context, String absFilePath) {
        // Ask the media scanner to index the file
        try {

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + absFilePath));

            context.sendBroadcast(intent);

        } catch (Exception ex) {
            PPLog.debugLog("20190402", ex.getMessage(), ex);
        }
    }

    /**
     * Holds the crash file path while a write permission request from clearCrashLabel is pending;
     * each call clears it first.
     */
    public static String mWaitRemoveCrashFile;
    public static MyExceptionHandler.ExceptionCallbackListener mExceptionCallbackHandler;


    /**
     * A null or empty path skips deletion and only blanks the preference. Below API 23 the
     * permission counts as granted. A permissionRequestCode of -1 means never ask: the file stays,
     * but the preference is still blanked.
     */
    public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback> void clearCrashLabel(T context, final String crashFilePathname, final int permissionRequestCode) {

        Utility.mWaitRemoveCrashFile = null;

        if (crashFilePathname != null && !crashFilePathname.isEmpty()) {

            boolean isWriteExternalSotragePermissionGranted = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                isWriteExternalSotragePermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (!isWriteExternalSotragePermissionGranted && permissionRequestCode != -1) {

                    Utility.mWaitRemoveCrashFile = crashFilePathname;

                    // Passes one rationale message for the one permission, matching the index
                    // PermissionHelper's activity reads. The result arrives at context's
                    // onRequestPermissionsResult with permissionRequestCode.
                    PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode,
                            context.getString(R.string.criticalPermissionRequest), String.format(context.getString(R.string.PermissionRequestContentExternalStorageWrite), context.getString(R.string.app_name)),
                            R.drawable.app_icon,
                            new String[]{
                                    String.format(context.getString(R.string.promptWithoutExternalStoragePermission), context.getString(R.string.app_name))
                            });
                    return;
                }
            }

            // Remove crash file
            if (isWriteExternalSotragePermissionGranted) {
                File crashFile = new File(crashFilePathname);
                if (crashFile.exists()) {
                    try {
                        crashFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = defaultSettings.edit();
        ed.putString("HAS_CRASH", "");
        ed.commit();
    }

    public static String getHotSpotName(Context context) { //毋須位置权限，獲取 thotspot name
        String mStrWifiHotSpotName = "";
        try {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Looks the method up by reflection. If it is absent, returns null or throws, the
            // exception is logged and the empty string is returned.
            Method getHotspotIsOpenMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wificonfiguration = (WifiConfiguration) getHotspotIsOpenMethod.invoke(wifiManager);
            mStrWifiHotSpotName = wificonfiguration.SSID;


        } catch (Exception ex) {
            PPLog.releaseLog("Dev20181023", ex.getMessage(), ex);
        }

        return mStrWifiHotSpotName;
    }

    /**
     * Maps 0..9 to '0'..'9' and 10..15 to 'a'..'f'; callers pass only a masked nibble.
     */
    private static char toHexChar(int i) {
        if ((0 <= i) && (i <= 9))
            return (char)('0' + i);
        else
            return (char)('a' + (i - 10));
    }

    private static String byteToHex(byte b) {
        int i = (int) b;
        char[] chars = new char[2];
        // Masking after the shift drops sign extension: byte -1 gives 15 for both nibbles,
        // producing "ff", and byte 45 gives "2d".
        chars[0] = toHexChar((i >>> 4) & 0x0F);
        chars[1] = toHexChar(i & 0x0F);

        return new String(chars);
    }

    /**
     * Produces 2 * deviceIDLength lowercase hex characters. With length 8, bytes 0 and 1 come from
     * the clock, bytes 2 to 5 from SecureRandom, and bytes 6 and 7 hold a checksum of bytes 0 to
     * 5. Length 4 leaves no random bytes. Lengths 2 and 3 let the checksum bytes overwrite clock
     * bytes, and lengths below 2 index out of range.
     */
    public static String getUniqueID(int deviceIDLength) {
        String uniqueID = "";
        byte[] uniqueByte = new byte[deviceIDLength];
        long milliseconds = new Date().getTime();
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.setSeed(milliseconds);
        uniqueByte[0] = (byte)(((milliseconds >> 8) % 255));
        uniqueByte[1] = (byte)((milliseconds % 255));
        for (int i = 2; i < deviceIDLength - 2; i++) {
            long nextRandom = secureRandom.nextLong();
            // % 255 keeps the sign of the long, so each byte comes from a value in -254..254
            // before the cast.
            uniqueByte[i] = (byte) (nextRandom % 255);
        }
        int checksum = 0;
        for (int i = 0; i < deviceIDLength - 2; i++) {
            // The sum uses signed bytes, so it can be negative, and Java's % then gives a negative
            // remainder. For a sum of 300, the two checksum bytes are 1 and 45.
            checksum += uniqueByte[i];
        }
        uniqueByte[deviceIDLength - 2] = (byte)((checksum >> 8) % 255);
        uniqueByte[deviceIDLength - 1] = (byte)(checksum % 255);

        for (int i = 0; i < deviceIDLength; i++)
            uniqueID += byteToHex(uniqueByte[i]);

        return uniqueID;
    }

    public static String getDefaultLanguage(Context context){
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Joins language and country with a hyphen, for example "en-US"; an empty country gives
        // "en-".
        return language+"-"+country;
    }
    public static String convertIDToCode() {
        return convertIDToCode(TimeZone.getDefault().getID());
    }

    /**
     * Splits the time zone ID on '/' and matches substrings of the first part, then, for Asia IDs,
     * of the second part, which must exist. For example, "Asia/Taipei" gives "TW" and "US/Eastern"
     * gives "US". An unmatched ID such as "Europe/London" or "Asia/Tokyo" is returned unchanged.
     */
    public static String convertIDToCode(String country1) {
        String[] country2 = country1.split("/");
        if(country2[0].contains("ROC"))
            return "TW";
        else if (country2[0].contains("Hongkong"))
            return "HK";
        else if (country2[0].contains("PRC"))
            return "CN";
        else if (country2[0].contains("Singapore"))
            return "SG";
        else if (country2[0].contains("Asia")) {
            if (country2[1].contains("Taipei"))
                return "TW";
            else if (country2[1].contains("Hong_Kong"))
                return "HK";
            else if (country2[1].contains("Macao"))
                return "HK";
            else if (country2[1].contains("Macau"))
                return "HK";
            else if(country2[1].contains("Choibalsan"))
                return "CN";
            else if(country2[1].contains("Chongqing"))
                return "CN";
            else if(country2[1].contains("Harbin"))
                return "CN";
            else if(country2[1].contains("Shanghai"))
                return "CN";
            else if(country2[1].contains("Singapore"))
                return "SG";
            else if(country2[1].contains("Kuala_Lumpur"))
                return "SG";
        } else if (country2[0].contains("America") || country2[0].contains("US") || country2[0].contains("Canada")) {
            return "US";
        }
        return country1;
    }

    /**
     * Works depth-first: it clears each background's callback, recurses into children, then
     * removes them. AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
     */
    public static void unbindDrawables(View view) {
        if(view == null){
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }
}
