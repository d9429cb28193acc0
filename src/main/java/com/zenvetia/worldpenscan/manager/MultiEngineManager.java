/*
 * Keeps a process-wide registry of dictionary and translation engines keyed by small integer
 * indices, and routes lookups to them. Callers mark indices as enabled, then setLangs builds and
 * initializes one engine per enabled index for a language pair and stores it in a shared map.
 * doDictionary looks the engine up there, reduces an English word to its dictionary form through
 * the native OCR library, and tags the result Bundle with the original key and an engine name.
 * getDictionary and getDictionaryForBookmark turn an index into an engine, pointing the local
 * StarDict and LingoesDict engines at the file chosen in Settings. getSupportDictionaries reports
 * which indices fit an OCR and translation language pair. Nearly all state is static, so the call
 * order enableDictionary, setLangs, doDictionary matters and the state is shared by every caller.
 */
package com.zenvetia.worldpenscan.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.engine.BaseEngine;
import com.zenvetia.worldpenscan.engine.BaseOnLineEngine;
import com.zenvetia.worldpenscan.engine.BingEngine;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.GoogleEngine;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.ZenvetiaEngine;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.StarDict.StarInfo;
import com.zenvetia.worldpenscan.engine.YahooEngine;
import com.zenvetia.worldpenscan.engine.YiXingEngine;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.utility.MyJavaScriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class MultiEngineManager {

    private static final String TAG = "MultiEngineManager";
    private static final boolean DEBUG = false;
    /**
     * Last engine returned by getDictionary, which is null when its index matched no case;
     * getCurrent exposes it.
     */
    private static BaseEngine mCurrentDict;
    /**
     * Context saved by the most recent enableDictionary call and passed to engine init and to the
     * StarDict and LingoesDict factories, so it stays null until enableDictionary has run.
     */
    private static Context mContext;
    /**
     * Initialized engines by index, filled only by setLangs; doDictionary reads only from here, so
     * an index missing from it yields a null Bundle.
     */
    private static HashMap<Integer, BaseEngine> mHashMap = new HashMap<Integer, BaseEngine>();
    /**
     * Enabled indices without duplicates, in the order they were enabled; setLangs initializes
     * engines in this order.
     */
    private static ArrayList<Integer> mEnabledDictionaries = new ArrayList<Integer>();
    private static String mSrcLang;
    private static String mDstLang;

    private int mRetryCount = 0;
    private int mIssuedRunnable = 0;
    /**
     * With 250 ms slices, a 15000 ms wait allows 15000 / 250 = 60 slices.
     */
    private int MAX_WAIT_TIME = 15000; // 15 Seconds
    private int EACH_RETRY_SLICE_TIME = 250;
    private boolean mGoOnce = false;
    private MyJavaScriptInterface mBaiduJavaScriptInterface;
    private static WebView mBrowser;
    private boolean mBoolBaiduSearchFinish = false;
    public static ArrayList<SearchEngineManager.BaiduQueryResult> mBaiduQueryResult = new ArrayList<SearchEngineManager.BaiduQueryResult>();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction needs a thread that has one.
     */
    private Handler mBaiduQueryHandler = new Handler();

    /**
     * The context is overwritten on each call, even for an index that is already enabled; repeat
     * calls do not add a second copy of the index.
     */
    public static void enableDictionary(Context context, int index){
        mContext = context;
        if(!mEnabledDictionaries.contains(index))mEnabledDictionaries.add(index);
    }

    public static void disableDictionary(int index){
        // The cast to Integer selects remove(Object), so the list drops the value index rather
        // than the element at position index. The engine is closed before its map entry is
        // removed, while it is still reachable.
        mEnabledDictionaries.remove((Integer)index);
        BaseEngine engine = mHashMap.get(index);
        if(engine!=null){
            engine.close();
            mHashMap.remove(index);
        }
    }

    /**
     * Must follow the enableDictionary calls; an index enabled later gets no engine until setLangs
     * runs again.
     */
    public static void setLangs(String srcLang,String dstLang){
        mSrcLang = srcLang;
        mDstLang = dstLang;
        // 將啟用的字典加到 hashMap 中
        for(Integer dIndex:mEnabledDictionaries){
            BaseEngine engine = null;
            // Index 0 is resolved here rather than in getDictionary: Yahoo is used when it
            // supports the pair, otherwise a new GoogleEngine, and the new engine replaces any
            // previous map entry for 0.
            if(dIndex==0){
                YahooEngine engine_Yahoo = new YahooEngine();
                if(!engine_Yahoo.isSupportLang(srcLang,dstLang))
                    engine = new GoogleEngine();
                else
                    engine = engine_Yahoo;
            }
            else{
                // getDictionary returns the cached engine if one exists, so that engine is
                // re-initialized with the new languages. As a side effect, mCurrentDict ends up as
                // the engine for the last non-zero index in the list.
                engine = getDictionary(dIndex);
            }
            // Init runs before the put, so an engine written to the map here is already set up for
            // the current language pair.
            engine.init(mContext, srcLang, dstLang);
            mHashMap.put(dIndex, engine);
        }
    }
    public static BaseEngine getCurrent() {
        return mCurrentDict;
    }

    /**
     *	將 原始資料 經過自建字典後回傳 ASCII字元
     * @param aWordSent 原始文字資訊
     * @return 自建字典回傳的文字資訊
     */
    private static String getPrototype(String aWordSent)
    {
        // 原型
        String lsPrototype = "";

        short[] laPT1 = new short[64];
        // One extra slot is left at zero so the character sequence handed to the native call ends
        // with a zero.
        short[] laPT2 = new short[aWordSent.length() + 1];

        for(int i = 0; i < aWordSent.length(); i++)
            laPT2[i] = (short) aWordSent.charAt(i);

        // 僅針對英文單字繁體中文不處理
        if(!aWordSent.matches("[a-zA-Z]+")) return aWordSent;

        int liStringStyle = 5;
        // On a return of 1, laPT1 is read as zero-terminated characters: the loop copies at most
        // 64 and stops at the first zero. Any other return leaves the word as given.
        if(JNIOCRSDK.isStringInDict(liStringStyle, laPT2, laPT1) == 1) {
            for (int i = 0; i < 64 && laPT1[i] != '\0'; i++) {
                lsPrototype += String.valueOf((char) laPT1[i]);
            }

            return lsPrototype;
        }
        else{ // 自建字典回傳的原型是空的
            lsPrototype = aWordSent;
            return lsPrototype;
        }
    }

    /**
     * The instanceof checks run in the order written and the first match wins; an engine of none
     * of these types gives an empty name. The result is what doDictionary stores under
     * "searchEngine".
     */
    private static String getCurrentEngineName(BaseEngine engine){
        return (engine instanceof BingEngine)?"Bing":
                (engine instanceof YahooEngine)?"Yahoo":
                        (engine instanceof GoogleEngine)?"Google":
                                (engine instanceof YiXingEngine)?"YiXing":
                                        (engine instanceof ZenvetiaEngine)?"Zenvetia":
                                                (engine instanceof CollinsEngine)?"Collins":
                                                        (engine instanceof DrEyeEngine)?"Dr.eye":
                                                                (engine instanceof BaiDuEngine)?"Baidu":
                                                                        (engine instanceof StarDict)?"StarDict":
                                                                                (engine instanceof LingoesDict)?"LingoesDict":"";
    }

    /**
     * Uses only engines already placed in mHashMap by setLangs; an unknown index returns null
     * without calling getPrototype.
     */
    public static Bundle doDictionary(int index, String key, Handler handler) {
        BaseEngine engine = mHashMap.get(index);
        Bundle bundle = null;
        if(engine!=null){
            log("******** original search key = " + key);
            // The engine is queried with the normalized form, but the "data" entry added below
            // keeps the key exactly as passed in.
            String prototypeKey = getPrototype(key);
            log("******** prototype of original search key = " + prototypeKey);
            // StarDict and LingoesDict take the three-argument doDictionary without the Handler;
            // every other engine is given the Handler.
            if (engine instanceof StarDict) {
                log("******** calling stardict");
                bundle = ((StarDict) engine).doDictionary(prototypeKey, mSrcLang, mDstLang);
            } else {
            	if (engine instanceof LingoesDict) {
                	log("******** calling lingoesdict");
                    bundle = ((LingoesDict) engine).doDictionary(prototypeKey, mSrcLang, mDstLang);
            	} else {
            		if (engine instanceof GoogleEngine) {
            			// Google and Baidu lookups set a flag on SearchEngineManager before making
            			// the same call as the default branch; the flag is set here and not
            			// cleared.
            			SearchEngineManager.mIsUseJavaScripeGoogle = true;
            			bundle = engine.doDictionary(prototypeKey, mSrcLang, mDstLang, handler);
            		} else {
            			if (engine instanceof BaiDuEngine){
            				SearchEngineManager.mIsUseJavaScripeBaidu = true;
            				bundle = engine.doDictionary(prototypeKey, mSrcLang, mDstLang, handler);
            			}else{
            				bundle = engine.doDictionary(prototypeKey, mSrcLang, mDstLang, handler);
            			}
            		}
                }
            }
            log("******** bundle = " + bundle);

            if (engine instanceof BaiDuEngine){
            	log("******* calling baidu engine");
            }
            // Both entries are added to whatever Bundle the engine returned: "data" holds the
            // original, unnormalized key and "searchEngine" holds the name from
            // getCurrentEngineName.
            bundle.putString("data", key);
            bundle.putString("searchEngine", getCurrentEngineName(engine));
        }
        return bundle;
    }

    /**
     * Runs the same steps as doDictionary branch for branch, including the flag setting and the
     * two Bundle entries, so a change to one needs mirroring in the other.
     */
    public static Bundle doDictionaryForBaidu(int index, String key, Handler handler) {
        BaseEngine engine = mHashMap.get(index);
        Bundle bundle = null;
        if(engine != null){
            log("******** original search key = " + key);
            String prototypeKey = getPrototype(key);
            log("******** prototype of original search key = " + prototypeKey);
            if (engine instanceof StarDict)
            {
                log("******** calling stardict");
                bundle = ((StarDict) engine).doDictionary(prototypeKey, mSrcLang, mDstLang);
            }
            else
            {
                if (engine instanceof LingoesDict)
                {
                    log("******** calling lingoesdict");
                    bundle = ((LingoesDict) engine).doDictionary(prototypeKey, mSrcLang, mDstLang);
                }
                else
                {
                    if (engine instanceof GoogleEngine) {
                        SearchEngineManager.mIsUseJavaScripeGoogle = true;
                        bundle = engine.doDictionary(prototypeKey, mSrcLang, mDstLang, handler);
                    } else {
                        if (engine instanceof BaiDuEngine){
                            SearchEngineManager.mIsUseJavaScripeBaidu = true;
                            bundle = engine.doDictionary(prototypeKey, mSrcLang, mDstLang, handler);
                        }else{
                            bundle = engine.doDictionary(prototypeKey, mSrcLang, mDstLang, handler);
                        }
                    }
                }
            }
            log("******** bundle = " + bundle);

            if (engine instanceof BaiDuEngine){
                log("******* calling baidu engine");
            }

            bundle.putString("data", key);
            bundle.putString("searchEngine", getCurrentEngineName(engine));

        }
        return bundle;
    }

    /**
     * Returns the cached engine from mHashMap when present. Otherwise it builds one without
     * storing it, so each call for an uncached index creates a new object, except for 6 and 7,
     * which come from getInstance. Indices outside 0 to 7 leave engine null. Index 0 maps to
     * Google here, without the Yahoo check done in setLangs. In every case mCurrentDict is
     * overwritten with the result.
     */
    public static BaseEngine getDictionary(int index){
        BaseEngine engine = mHashMap.get(index);
        if (engine == null) {
            switch(index) {
                case 0:
                    engine = new GoogleEngine();
                    break;
                case 1:
                    engine = new YiXingEngine();
                    break;
                case 2:
                    engine = new ZenvetiaEngine();
                    break;
                case 3:
                    engine = new CollinsEngine();
                    break;
                case 4:
                    engine = new DrEyeEngine();
                    break;
                case 5:
                    engine = new BaiDuEngine();
                    break;
                case 6:
                    engine = StarDict.getInstance(mContext);
                    StarDict starDict = (StarDict)engine;

                    // Falls back to the first installed dictionary when Settings holds no path or
                    // name, or when no entry matches both case-insensitively. For example, with
                    // three entries and the saved pair matching the third, stardictIndex becomes
                    // 2.
                    int stardictIndex = 0;
                    ArrayList<StarInfo> sStardicts = StarDict.getStarInfo();
                    String sPath = Settings.getStarDictFilePath();
                    String sFileName = Settings.getStarDictFileName();
                    if (sPath != null && sFileName != null) {
                        for(int i = 0; i < sStardicts.size(); i++) {
                            if (sPath.equalsIgnoreCase(sStardicts.get(i).mStarDictPath) && sFileName.equalsIgnoreCase(sStardicts.get(i).mStarDictFileName)) {
                                stardictIndex = i;
                                break;
                            }
                        }
                    }

                    log("******** 切換至 StarDict, 詢問使用的字典 stardictIndex = " + stardictIndex);

                    // get(stardictIndex) needs at least one entry in the list;
                    // getSupportDictionaries offers index 6 only when StarDict.getStarInfo is
                    // non-empty.
                    starDict.initDictFiles(sStardicts.get(stardictIndex).mStarDictPath, sStardicts.get(stardictIndex).mStarDictFileName);

                    break;
                case 7:

                	PPLog.releaseLog("DevDebug20191025", "初始化靈格斯字典");
                    engine = LingoesDict.getInstance(mContext);
                    LingoesDict lingoesDict = (LingoesDict) engine;

                    // Uses the same selection as the StarDict case, against the Lingoes list and
                    // the Lingoes path and file name from Settings. The chosen entry is still read
                    // through the mStarDictPath and mStarDictFileName fields of StarInfo.
                    int lingoesDictIndex = 0;
                    ArrayList<StarInfo> sLingoesDicts = LingoesDict.getLingoesInfo(mContext);
                    String sLingoesDictPath = Settings.getLingoesDictFilePath();
                    String sLingoesDictFileName = Settings.getLingoesDictFileName();
                    
                    PPLog.releaseLog("DevDebug20191025", "初始化靈格斯字典, 路徑 = " + sLingoesDictPath);
                    PPLog.releaseLog("DevDebug20191025", "初始化靈格斯字典, 字典名 = " + sLingoesDictFileName);
                    
                    if (sLingoesDictPath != null && sLingoesDictFileName != null) {
                        for(int i = 0; i < sLingoesDicts.size(); i++) {
                            if (sLingoesDictPath.equalsIgnoreCase(sLingoesDicts.get(i).mStarDictPath) && sLingoesDictFileName.equalsIgnoreCase(sLingoesDicts.get(i).mStarDictFileName)) {
                            	lingoesDictIndex = i;
                                break;
                            }
                        }
                    }

                    log("******** 切換至 LingoesDict, 詢問使用的字典 LingoesDictIndex = " + lingoesDictIndex);

                    // As for StarDict, this needs a non-empty list; getSupportDictionaries offers
                    // index 7 only when getLingoesInfo returns entries.
                    lingoesDict.initDictFiles(sLingoesDicts.get(lingoesDictIndex).mStarDictPath, sLingoesDicts.get(lingoesDictIndex).mStarDictFileName);

                    break;
            }
        }

        mCurrentDict = engine;
        return engine;
    }

    /**
     * Ignores mHashMap and leaves mCurrentDict untouched. Each call builds a new engine for
     * indices 0 to 5, and anything outside 0 to 7 returns null. This method never calls init, so
     * the engine gets no language pair from it. Index 0 always maps to Google here.
     */
    public static BaseEngine getDictionaryForBookmark(int index){
        BaseEngine engine = null;
        switch(index) {
            case 0:
                engine = new GoogleEngine();
                break;
            case 1:
                engine = new YiXingEngine();
                break;
            case 2:
                engine = new ZenvetiaEngine();
                break;
            case 3:
                engine = new CollinsEngine();
                break;
            case 4:
                engine = new DrEyeEngine();
                break;
            case 5:
                engine = new BaiDuEngine();
                break;
            case 6:
                engine = StarDict.getInstance(mContext);
                StarDict starDict = (StarDict)engine;

                // Chooses the installed StarDict entry the same way as getDictionary, defaulting
                // to the first one, and needs the list to be non-empty.
                int stardictIndex = 0;
                ArrayList<StarInfo> sStardicts = StarDict.getStarInfo();
                String sPath = Settings.getStarDictFilePath();
                String sFileName = Settings.getStarDictFileName();
                if (sPath != null && sFileName != null) {
                    for(int i = 0; i < sStardicts.size(); i++) {
                        if (sPath.equalsIgnoreCase(sStardicts.get(i).mStarDictPath) && sFileName.equalsIgnoreCase(sStardicts.get(i).mStarDictFileName)) {
                            stardictIndex = i;
                            break;
                        }
                    }
                }

                log("******** 切換至 StarDict, 詢問使用的字典 stardictIndex = " + stardictIndex);

                starDict.initDictFiles(sStardicts.get(stardictIndex).mStarDictPath, sStardicts.get(stardictIndex).mStarDictFileName);

                break;
            case 7:
                // Chooses the Lingoes entry from the saved path and file name, defaulting to the
                // first, exactly as getDictionary does for index 7.
                engine = LingoesDict.getInstance(mContext);
                LingoesDict lingoesDict = (LingoesDict)engine;

                int LingoesDictIndex = 0;
                ArrayList<StarInfo> sLingoesDict = LingoesDict.getLingoesInfo(mContext);
                String sLingoesPath = Settings.getLingoesDictFilePath();
                String sLingoesFileName = Settings.getLingoesDictFileName();
                if (sLingoesPath != null && sLingoesFileName != null) {
                    for(int i = 0; i < sLingoesDict.size(); i++) {
                        if (sLingoesPath.equalsIgnoreCase(sLingoesDict.get(i).mStarDictPath) && sLingoesFileName.equalsIgnoreCase(sLingoesDict.get(i).mStarDictFileName)) {
                        	LingoesDictIndex = i;
                            break;
                        }
                    }
                }

                log("******** 切換至 StarDict, 詢問使用的字典 LingoesDictIndex = " + LingoesDictIndex);

                lingoesDict.initDictFiles(sLingoesDict.get(LingoesDictIndex).mStarDictPath, sLingoesDict.get(LingoesDictIndex).mStarDictFileName);

                break;
            default:
                engine = null;
                break;
        }

        return engine;
    }

    /**
     * 根據 OCR 與 Trans 語系判斷目前可以使用那些字典.
     */
    public static ArrayList<Integer> getSupportDictionaries(String ocrLang, String transLang){
        // Indices are added in check order 0, 3, 1, 2, 4, 5, 6, 7, so the list is not sorted and
        // holds only the engines that pass.
        ArrayList<Integer> supportList = new ArrayList<Integer>();
        log("$$$$$$ 檢測目前語系, 線上字典是否可以支援?");
        ArrayList<String> ocrLangList = new ArrayList<String>(Arrays.asList(BaseOnLineEngine.getSupportOcrLangs(0)));
        outerloop:
        for(String ol:ocrLangList){
            // contains makes this a substring test, while the translation test below uses equals.
            // Only the first OCR entry that contains ocrLang is examined, because outerloop is
            // left after it whether or not transLang matched, so a later entry is never tried.
            if(ol.contains(ocrLang)){
                ArrayList<String> transLangList = new ArrayList<String>(Arrays.asList(BaseOnLineEngine.getSupportTransLangs(1, ocrLang)));
                for(String tl:transLangList){
                    if(tl.equals(transLang)){
                        // 0 is the generic online slot, which setLangs later resolves to Yahoo or
                        // Google.
                        supportList.add(0);
                        break outerloop;
                    }
                }
                break outerloop;
            }
        }

        log("$$$$$$ 檢測目前語系, Collins字典是否可以支援?");
        // Collins, YiXing, Zenvetia and DrEye follow the same pattern through their own static
        // language lists, adding 3, 1, 2 and 4.
        ArrayList<String> ocrLangList_Collins = new ArrayList<String>(Arrays.asList(CollinsEngine.getSupportOcrLangs()));
        outerloop:
        for(String ol:ocrLangList_Collins){
            if(ol.contains(ocrLang)){
                ArrayList<String> transLangList = new ArrayList<String>(Arrays.asList(CollinsEngine.getSupportTransLangs(ocrLang)));
                for(String tl:transLangList){
                    if(tl.equals(transLang)){
                        supportList.add(3);
                        break outerloop;
                    }
                }
                break outerloop;
            }
        }

        log("$$$$$$ 檢測目前語系, 譯星字典是否可以支援?");
        ArrayList<String> ocrLangList_YiXing = new ArrayList<String>(Arrays.asList(YiXingEngine.getSupportOcrLangs()));
        outerloop:
        for(String ol:ocrLangList_YiXing){
            if(ol.contains(ocrLang)){
                ArrayList<String> transLangList = new ArrayList<String>(Arrays.asList(YiXingEngine.getSupportTransLangs(ocrLang)));
                for(String tl:transLangList){
                    if(tl.equals(transLang)){
                        supportList.add(1);
                        break outerloop;
                    }
                }
                break outerloop;
            }
        }

        log("$$$$$$ 檢測目前語系, 基礎字典是否可以支援?");
        ArrayList<String> ocrLangList_Zenvetia = new ArrayList<String>(Arrays.asList(ZenvetiaEngine.getSupportOcrLangs()));
        outerloop:
        for(String ol:ocrLangList_Zenvetia){
            if(ol.contains(ocrLang)){
                ArrayList<String> transLangList = new ArrayList<String>(Arrays.asList(ZenvetiaEngine.getSupportTransLangs(ocrLang)));
                for(String tl:transLangList){
                    if(tl.equals(transLang)){
                        supportList.add(2);
                        break outerloop;
                    }
                }
                break outerloop;
            }
        }

        log("$$$$$$ 檢測目前語系, 譯典通字典是否可以支援?");
        ArrayList<String> ocrLangList_DrEye = new ArrayList<String>(Arrays.asList(DrEyeEngine.getSupportOcrLangs()));
        outerloop:
        for(String ol:ocrLangList_DrEye){
            if(ol.contains(ocrLang)){
                ArrayList<String> transLangList = new ArrayList<String>(Arrays.asList(DrEyeEngine.getSupportTransLangs(ocrLang)));
                for(String tl:transLangList){
                    if(tl.equals(transLang)){
                        supportList.add(4);
                        break outerloop;
                    }
                }
                break outerloop;
            }
        }

        log("$$$$$$ 檢測目前語系, 百度字典是否可以支援?");
        // Baidu uses the same pattern with its own list calls and adds 5.
        ArrayList<String> ocrLangList_BaiDu = new ArrayList<String>(
                Arrays.asList(BaiDuEngine.getSupportOcrLangs(0)));
        outerloop: for (String ol : ocrLangList_BaiDu) {
            if (ol.contains(ocrLang)) {
                ArrayList<String> transLangList = new ArrayList<String>(
                        Arrays.asList(BaiDuEngine.getSupportTransLangs(1, ocrLang)));
                for (String tl : transLangList) {
                    if (tl.equals(transLang)) {
                        supportList.add(5);
                        break outerloop;
                    }
                }
                break outerloop;
            }
        }

        log("$$$$$$ 檢測目前語系, StarDict是否可以支援?");
        // The two local dictionaries are offered whenever any files are installed; ocrLang and
        // transLang play no part in these checks.
        ArrayList<StarInfo> sStarDict = StarDict.getStarInfo();
        if (sStarDict.size() > 0) {
            supportList.add(6);
        }
        
        log("$$$$$$ 檢測目前語系, LingoesDict是否可以支援?");
        // getLingoesInfo receives the saved mContext, which is null until enableDictionary has
        // been called.
        ArrayList<StarInfo> sLingoesDict = LingoesDict.getLingoesInfo(mContext);
        if (sLingoesDict.size() > 0) {
            supportList.add(7);
        }

        return supportList;
    }

    /**
     * The body is empty, so the messages built for each log call in the class are discarded.
     */
    private static void log(String msg){
    }

    /**
     * Plain holder of a query keyword and its source and destination languages, with no behavior.
     */
    public static class BaiduQueryResult {
        public String aKeyWord;
        public String aSrcLang;
        public String aDesLang;
    }


}
