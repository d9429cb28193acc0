/*
 * Keeps pen and scan settings in the app's default SharedPreferences behind one shared instance.
 * getInstance creates the object on its first call and returns that same object afterwards. Each
 * getter reads one key with a fixed default: "" for strings, 0 for ints and false for the boolean.
 * Each setter writes its key with apply(), so the disk write is queued while a getter called right
 * after already sees the new value in memory. getInstance must run before any getter or setter is
 * used.
 */
package com.zenvetia.blemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceInfoManager {
    private static final String BLUETOOTH_PEN_NAME = "BLUETOOTH_PEN_NAME";
    private static final String BLUETOOTH_PEN_ADDRESS = "BLUETOOTH_PEN_ADDRESS";
    private static final String BLUETOOTH_READY_KEY = "BLUETOOTH_READY_KEY";
    private static final String RECOG_HK_KEY = "RECOG_HK_KEY";
    private static final String HANDEDNESS_KEY = "HANDEDNESS_KEY";
    private static final String SCAN_IMAGE_QUALITY = "SCAN_IMAGE_QUALITY";
    private static final String PEN_FIRMWARE = "PEN_FIRMWARE";
    private static final String CPEN_IS_EXIST = "CPEN_IS_EXIST";

    /**
     * The lazily created single instance that every later getInstance call returns.
     */
    private static PreferenceInfoManager mInstance = null;

    private SharedPreferences mPreferences = null;
    /**
     * Replaced on every getInstance call, but the preferences are opened only from the context
     * passed on the first call.
     */
    private static Context mContext = null;

    private PreferenceInfoManager(Context context){
        init(context);
    }

    /**
     * Only the first call constructs the object; later calls just record the context and return
     * the existing instance.
     */
    public static PreferenceInfoManager getInstance(Context context){
        mContext = context;
        if(mInstance == null){
            mInstance = new PreferenceInfoManager(context);
        }
        return mInstance;
    }

    private void init(Context context){
        // The guard means init opens the default preferences only once for the life of the
        // instance.
        if(mPreferences == null){
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }
    public String getDeviceName(){
        return mPreferences.getString(BLUETOOTH_PEN_NAME,"");
    }
    public void setDeviceName(String deviceName){
        mPreferences.edit().putString(BLUETOOTH_PEN_NAME,deviceName).apply();
    }

    public String getDeviceAddress(){
        return mPreferences.getString(BLUETOOTH_PEN_ADDRESS,"");
    }
    /**
     * The parameter is named deviceName, but the value is stored under the pen address key.
     */
    public void setDeviceAddress(String deviceName){
        mPreferences.edit().putString(BLUETOOTH_PEN_ADDRESS,deviceName).apply();
    }
    /**
     * Returns 0 when no value has ever been stored.
     */
    public int getHandednessKey(){
        return mPreferences.getInt(HANDEDNESS_KEY, 0);
    }
    public void setHandednessKey(int hand){
        mPreferences.edit().putInt(HANDEDNESS_KEY,hand).apply();
    }



    public int getRecogHKKey(){
        return mPreferences.getInt(RECOG_HK_KEY, 0);
    }

    public void setRecogHKKey(int hand){
        mPreferences.edit().putInt(RECOG_HK_KEY,hand).apply();
    }

    public boolean getBluetoothReadyKey(){
        return mPreferences.getBoolean(BLUETOOTH_READY_KEY, false);
    }

    public void setBluetoothReadyKey(boolean key){
        mPreferences.edit().putBoolean(BLUETOOTH_READY_KEY, key).apply();
    }

    public int getScanImageQuality() {
        return mPreferences.getInt(SCAN_IMAGE_QUALITY, 0);
    }

    public void setScanImageQuality(int quality) {
        mPreferences.edit().putInt(SCAN_IMAGE_QUALITY, quality).apply();
    }


    public String getPenFirmware() {
        return mPreferences.getString(PEN_FIRMWARE,"");
    }

    public void setPenFirmware(String version) {
        mPreferences.edit().putString(PEN_FIRMWARE, version).apply();
    }

    /**
     * Stored as an int rather than a boolean, and 0 when never set.
     */
    public int getCpenIsExist() {
        return mPreferences.getInt(CPEN_IS_EXIST, 0);
    }

    public void setCpenIsExist(int isExist) {
        mPreferences.edit().putInt(CPEN_IS_EXIST, isExist).apply();
    }

}
