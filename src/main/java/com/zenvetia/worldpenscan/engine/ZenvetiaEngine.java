/*
 * Offline phrase engine from English OCR to Simplified or Traditional Chinese, backed by a SQLite
 * file. After the base init, init copies five raw resources into PPTranslateData.sqlite and opens
 * it through zenvetiaOfflineData; close reverses this after the base close. Dictionary pages and
 * translations both come from getOfflinePhrase with the current target language.
 */
package com.zenvetia.worldpenscan.engine;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.zenvetiaOfflineData;
import com.zenvetia.worldpenscan.utility.Utility;

public class ZenvetiaEngine extends BaseOffLineEngine {

  private static final String TAG = "ZenvetiaEngine";
  
  private static final boolean DEBUG = false;
  
  @Override
  public void init(Context context, String ocrLang, String transLang) {
    mDictTitle = context.getResources().getStringArray(R.array.lang_dictionary_list)[2];
    mFooterString = "";
    
    super.init(context, ocrLang, transLang);

    // The five parts are passed in this order to Utility.CopyTo under the single target file name.
    int[] dataSet = new int[] { R.raw.jacky_phrase_offline1, R.raw.jacky_phrase_offline2,
        R.raw.jacky_phrase_offline3, R.raw.jacky_phrase_offline4, R.raw.jacky_phrase_offline5 };
    String file = "PPTranslateData.sqlite";
    Utility.CopyTo(context, dataSet, file, true);
    zenvetiaOfflineData.openDB(context);
  }

  @Override
  public void close() {
    super.close();
    zenvetiaOfflineData.closeDB();
  }
  
  @Override
  public boolean isSupportLang(String ocrLang, String destLang) {
    boolean isSupport = false;
    
    // Exact matches only: "en" to "zh-CN" or "zh-TW"; e.g. "zh-TW" to "en" gives false, unlike the
    // substring tests in DrEyeEngine.
    if( ocrLang.equals( "en" ) ) {
      if( destLang.equals( "zh-CN" ) || 
          destLang.equals( "zh-TW" ) ) {
        isSupport = true;
      } else {
        log("destLang , unbelivable.");
      }
    } else {
      log("unbelivable.");
    }
    return isSupport;
  }

  public static String [] getSupportOcrLangs() {
      String[] languages = { "en" };
    return languages;
  }

  public static String [] getSupportTransLangs(String ocrLang) {
    String[] languages = { "zh-CN", "zh-TW" };
    return languages;
  }
  
  @Override
  public String getDictHtml(final String key)
  {
    // The dictionary page is the same phrase text as doTranslate, with no handler.
    return doTranslate(key, null);
  }
  
  @Override
  public String doTranslate(String key, final Handler handler) {
    return zenvetiaOfflineData.getOfflinePhrase(key, 5, mTransLang);
  }
  
  private void log(String str)
  {
    if (DEBUG) {
      Log.d(TAG, str);
    }
  }

  @Override
  public String doSentenceTranslate(String key, final Handler handler) {
    return null;
  }
}
