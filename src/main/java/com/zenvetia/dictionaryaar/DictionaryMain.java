package com.zenvetia.dictionaryaar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.inventec.dreye.DreyeDefineView;
import com.zenvetia.dictionaryaar.engine.GoogleTranslate;
import com.zenvetia.dictionaryaar.language.RecogLangManager;
import com.zenvetia.dictionaryaar.language.TranslateLangManager;
import com.zenvetia.recognize.BaiduTranslate;
import com.zenvetia.worldpenscan.manager.MultiEngineManager;

/**
 * Entry of the dictionary module for the detail page: chooses a dictionary by its module id
 * (0 Google, 1 Zenvetia, 2 Collins, 3 Nornenor, 4 Dr.eye, 5 StarDict, 6 Baidu, 7 Lingoes) and looks a
 * word up through the app's MultiEngineManager, posting {plain result, page HTML}. Also holds the
 * flags the online engines set to tell how the last dictionary result was made.
 */
public class DictionaryMain {

    /** The last dictionary result came from Google alone. */
    public static boolean mPureGoogleDict = false;
    /** The last dictionary result is Google's, to be shown through its JavaScript page. */
    public static boolean mIsGoogleJavaScriptDic = false;

    /**
     * Static, so one value holds for every DictionaryMain in the process.
     */
    private static String mStoragePath = "";
    private static String mMainPath = "";
    private static DreyeDefineView mDreyeView = null;

    private Context mContext;
    private Handler mHandler;
    private int mCopyFinishId;
    private int mOutOfMemoryId;
    private RecogLangManager mRecogLangManager;
    private TranslateLangManager mTranslateLangManager;
    private int mEngineIndex = 0;

    public DictionaryMain(Context context, Handler handler, int copyFinishId, int outOfMemoryId) {
        mContext = context;
        mHandler = handler;
        mCopyFinishId = copyFinishId;
        mOutOfMemoryId = outOfMemoryId;
        mRecogLangManager = new RecogLangManager(context);
        mTranslateLangManager = new TranslateLangManager(context);
        // Creates the shared preferences instance now, so the static
        // PreferenceInfoManager.getEngineMode has preferences to read.
        PreferenceInfoManager.getInstance(context);
    }

    public static void setStoragePath(String path) {
        mStoragePath = path;
    }

    public static void setMainPath(String path) {
        mMainPath = path;
    }

    public static void setDreyeView(DreyeDefineView view) {
        mDreyeView = view;
    }

    public PreferenceInfoManager getPreferenceInfoManager() {
        return PreferenceInfoManager.getInstance(mContext);
    }

    public GoogleTranslate getGoogleTranslate() {
        // Each call makes a new translator, so languages set on one are not seen by the next.
        return new GoogleTranslate(mContext);
    }

    public BaiduTranslate getBaiduTranslate() {
        return new BaiduTranslate(mContext);
    }

    public RecogLangManager getRecogLangManager() {
        return mRecogLangManager;
    }

    public TranslateLangManager getTranslateLangManager() {
        return mTranslateLangManager;
    }

    /** The app's engine index (R.array.lang_dictionary_list order) of a module dictionary id */
    private static int toEngineIndex(int dictId) {
        // For example Zenvetia 1 gives 2 and Nornenor 3 gives 1; StarDict 5 and Baidu 6 swap.
        // Google 0, Dr.eye 4 and Lingoes 7 keep their number.
        switch (dictId) {
            case 1: return 2;
            case 2: return 3;
            case 3: return 1;
            case 5: return 6;
            case 6: return 5;
            default: return dictId;
        }
    }

    public void initEngine(String srcLang, String dstLang, int dictId, int subKernelType) {
        // searchWord uses the index saved here, so call this first.
        mEngineIndex = toEngineIndex(dictId);
        mRecogLangManager.initRecogLanguage(dictId, subKernelType);
        MultiEngineManager.enableDictionary(mContext, mEngineIndex);
        MultiEngineManager.setLangs(srcLang, dstLang);
    }

    /** Looks the word up off the UI thread; posts what with arg1 0 and obj {plain, html}. */
    public void searchWord(final String word, final Handler handler, final int what, int searchType) {
        // Copied so a later initEngine cannot change a look-up already started.
        final int engineIndex = mEngineIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = MultiEngineManager.doDictionary(engineIndex, word, handler);
                // With no bundle the plain result is null and the HTML empty; a message is still
                // posted, so the caller always gets a reply.
                String[] result = new String[] { null, "" };
                if (bundle != null) {
                    result[0] = bundle.getString("trans");
                    result[1] = bundle.getString("newHtml");
                }
                // Goes to the handler passed in, not the one given to the constructor.
                handler.obtainMessage(what, 0, 0, result).sendToTarget();
            }
        }).start();
    }
}
