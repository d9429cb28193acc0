/*
 * Turns a looked-up word into a result string by sending it to one of several dictionary engines,
 * chosen by an integer engine mode. Depending on the mode and connectivity, it can fall back to an
 * online translator or an offline phrase table. Engines, online translators and language managers
 * are supplied through constructors or setters and kept in fields that every lookup method shares.
 * setLang must be called before modes 1, 2, 3 and 4, which read the current languages, and
 * setOnlineEngine before any online call. Online calls run on a one-shot executor with a
 * millisecond timeout. An absent result is returned as "".
 */
package com.zenvetia.dictionaryaar.engine;

import android.content.Context;

import com.zenvetia.dictionaryaar.PreferenceInfoManager;
import com.zenvetia.dictionaryaar.Utility;
import com.zenvetia.dictionaryaar.language.RecogLangManager;
import com.zenvetia.dictionaryaar.language.TranslateLangManager;
import com.zenvetia.dictionaryaar.web.CombineHtml;
import com.zenvetia.recognize.BaiduTranslate;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.YiXingEngine;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DictQueryRule {
    /**
     * Timeout in milliseconds for the Baidu lookup in mode 6 and for the Google fallback in modes
     * other than 1.
     */
    public int ONLINE_TIME_OUT = 5000;
    protected RecogLangManager mRecogLangManager = null;
    protected TranslateLangManager mTranslateLangManager = null;
    protected CollinsEngine mCollinsEngine;
    protected DrEyeEngine mDrEyeEngine;
    protected StarDict mStarDictEngine;
    protected LingoesDict mLingoesDictEngine;
    private static final String TAG = "DictQueryRule";
    private Context mContext;
    private GoogleTranslate mGoogleTranslate;
    private CombineHtml mCombineHtml;
    private YiXingEngine mYiXingEngine;
    private BaiduTranslate mBaiduTranslate;
    /**
     * Timeout in milliseconds for the Google fallback in mode 1 only.
     */
    private int OFFLINE_TIME_OUT = 1000;
    private PreferenceInfoManager mPreferenceInfoManager;

    /**
     * Leaves mCombineHtml and mPreferenceInfoManager null, so getWordQueryResultExactlyEngine
     * needs an instance built with the six-argument constructor.
     */
    public DictQueryRule(Context context) {
        mContext = context;
    }

    /**
     * Besides storing the engines, builds the HTML combiner and fetches the shared preference
     * manager that getWordQueryResultExactlyEngine reads its mode from.
     */
    public DictQueryRule(Context context, CollinsEngine collinsEngine, YiXingEngine yiXingEngine, DrEyeEngine drEyeEngine, StarDict starDictEngine, LingoesDict lingoesDictEngine) {

        mContext = context;
        mCollinsEngine = collinsEngine;
        mYiXingEngine = yiXingEngine;
        mDrEyeEngine = drEyeEngine;
        mStarDictEngine = starDictEngine;
        mLingoesDictEngine = lingoesDictEngine;
        mCombineHtml = new CombineHtml(mContext);
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(mContext);
    }

    public void setOnlineEngine(GoogleTranslate googleTranslate, BaiduTranslate baiduTranslate) {
        mGoogleTranslate = googleTranslate;
        mBaiduTranslate = baiduTranslate;
    }

    public void setCollinsEngine(CollinsEngine collinsEngine) {
        mCollinsEngine = collinsEngine;
    }

    public void setYiXingEngine(YiXingEngine yiXingEngine) {
        mYiXingEngine = yiXingEngine;
    }

    public void setDrEyeEngine(DrEyeEngine drEyeEngine) {
        mDrEyeEngine = drEyeEngine;
    }

    public void setStartDictEngine(StarDict starDictEngine) {
        mStarDictEngine = starDictEngine;
    }

    public void setLingoesDictEngine(LingoesDict lingoesDictEngine) {
        mLingoesDictEngine = lingoesDictEngine;
    }

    public void setLang(RecogLangManager recogLangManager, TranslateLangManager translateLangManager) {
        mRecogLangManager = recogLangManager;
        mTranslateLangManager = translateLangManager;
    }

    /**
     * Replaces all five local engines in one call, whereas the single setters above each change
     * one.
     */
    public void setEngine(CollinsEngine collinsEngine, YiXingEngine yiXingEngine, DrEyeEngine drEyeEngine, StarDict starDictEngine, LingoesDict lingoesDictEngine) {
        mCollinsEngine = collinsEngine;
        mYiXingEngine = yiXingEngine;
        mDrEyeEngine = drEyeEngine;
        mStarDictEngine = starDictEngine;
        mLingoesDictEngine = lingoesDictEngine;

    }

    /**
     * Modes 1 to 7 are handled below, and modes 5 and 7 use their engine before any other is
     * consulted. Passing isNeedInternet as false turns off every online fallback without checking
     * connectivity.
     */
    public String getWordQueryResultbyEngine(String phrase, int engineMode, boolean isNeedInternet) {
        String result = "";

        if (phrase == null || phrase.length() == 0) {
            return result;
        }

        boolean isNetworkConnected;
		if (!isNeedInternet) {
			isNetworkConnected = false;
		} else {
			isNetworkConnected = Utility.hasInternetConnection(mContext);
		}

        String phraseResult = null;

        // In mode 1, the offline table is used only when the kernel language id is 5 and the
        // target is zh-TW or zh-CN, without regard to case.
        if (engineMode == 1) {
            int id = mRecogLangManager.getCurKernelLangID();
            String selectAbbr = mTranslateLangManager.getCurSelectLangAbbreviation();
            if (id == 5 && (selectAbbr.equalsIgnoreCase("zh-TW") || selectAbbr.equalsIgnoreCase("zh-CN"))) {
                phraseResult = OfflineData.getOfflinePhrase(phrase, mRecogLangManager.getCurKernelLangID(), mTranslateLangManager.getCurSelectLangAbbreviation());
            } else {
                phraseResult = null;
            }
            // A result equal to the input counts as untranslated. For example, if the table gives
            // "apple" back for "apple" while online, Google is tried with a 1000 ms limit.
            if (isNetworkConnected && (phraseResult == null || phraseResult.equals(phrase))) {
                phraseResult = getGooglePhrase(phrase, OFFLINE_TIME_OUT, null);
            }
            // The phrase is overwritten even when phraseResult is null, so a failed mode-1 lookup
            // ends as "" and not as the input word.
            phrase = phraseResult;
        } else if (engineMode != 5 && engineMode != 7) {
            // Modes 2, 3 and 4 each map to one local engine. Mode 6, any unknown mode and a null
            // engine all leave phraseResult null.
            if (engineMode == 2 && mCollinsEngine != null) {
                phraseResult = mCollinsEngine.doTranslate(phrase, null);
            } else if (engineMode == 3 && mYiXingEngine != null) {
                phraseResult = mYiXingEngine.doTranslate(phrase, null);
            } else if (engineMode == 4 && mDrEyeEngine != null) {
                phraseResult = mDrEyeEngine.doTranslate(phrase, null);
            }

            // When online in mode 6, the Baidu result replaces the phrase unconditionally. A
            // timeout therefore yields "" and does not fall through to Google or the offline
            // table.
            if (isNetworkConnected && engineMode == 6) {
                phraseResult = getBaiduPhrase(phrase, ONLINE_TIME_OUT, null);
                phrase = phraseResult;
            } else {
                // Google is tried only when the local engine gave nothing. This also runs for
                // unknown modes, which have no local engine.
                if (isNetworkConnected && (phraseResult == null || phraseResult.length() == 0)) {
                    phraseResult = getGooglePhrase(phrase, ONLINE_TIME_OUT, null);
                }
                // As a last resort, the offline table is used under the same language id 5 and
                // Chinese target rule. Otherwise the empty engine result becomes the answer, for
                // example mode 2 offline with Collins returning null gives "".
                if (phraseResult == null || phraseResult.length() == 0) {
                    int id2 = mRecogLangManager.getCurKernelLangID();
                    String selectAbbr2 = mTranslateLangManager.getCurSelectLangAbbreviation();
                    if (id2 == 5 && (selectAbbr2.equalsIgnoreCase("zh-TW") || selectAbbr2.equalsIgnoreCase("zh-CN"))) {
                        phrase = OfflineData.getOfflinePhrase(phrase, mRecogLangManager.getCurKernelLangID(), mTranslateLangManager.getCurSelectLangAbbreviation());
                    } else {
                        phrase = phraseResult;
                    }
                } else {
                    phrase = phraseResult;
                }
            }
        } else if (engineMode == 5 || engineMode == 7) {
            // Modes 5 and 7 have no online fallback. When the engine returns null or "", the input
            // word is kept, so StarDict missing "foo" makes the method return "foo".
            if (engineMode == 5) {
                phraseResult = mStarDictEngine.doTranslate(phrase, false);
            } else if (engineMode == 7) {
                phraseResult = mLingoesDictEngine.doTranslate(phrase, false);
            }
            if (phraseResult != null && phraseResult.length() != 0) {
                phrase = phraseResult;
            }
        }

        // Turns null and empty outcomes into "" so callers never receive null from this method.
        if (phrase != null && phrase.length() > 0)
            result = phrase;
        return result;
    }

    /**
     * The parameter hides the class name of the same spelling. The mode comes from the passed
     * manager, and online fallbacks are allowed.
     */
    public String getWordQueryResult(String phrase, PreferenceInfoManager PreferenceInfoManager) {
        String result = "";
        int engineMode = PreferenceInfoManager.getEngineMode();
        result = getWordQueryResultbyEngine(phrase, engineMode, true);
        return result;
    }

    /**
     * The same lookup as above with an explicit mode, always allowing network fallbacks.
     */
    public String getWordQueryResult(String phrase, int engineMode) {
        String result = "";
        result = getWordQueryResultbyEngine(phrase, engineMode, true);
        return result;
    }

    /**
     * A strict counterpart of getWordQueryResultbyEngine that consults only the chosen source and
     * never goes online, so no connectivity check is made.
     */
    public String getWordQueryResultbyExactlyEngine(String phrase, int engineMode) {
        String result = "";
        if (phrase == null || phrase.length() == 0) {
            return result;
        }

        String phraseResult = null;
        // Mode 1 here uses only the offline table. Outside language id 5 with a Chinese target,
        // the result is "".
        if (engineMode == 1) {
            int id = mRecogLangManager.getCurKernelLangID();
            String selectAbbr = mTranslateLangManager.getCurSelectLangAbbreviation();
            if (id == 5 && (selectAbbr.equalsIgnoreCase("zh-TW") || selectAbbr.equalsIgnoreCase("zh-CN"))) {
                phraseResult = OfflineData.getOfflinePhrase(phrase, mRecogLangManager.getCurKernelLangID(), mTranslateLangManager.getCurSelectLangAbbreviation());
            } else {
                phraseResult = null;
            }
            phrase = phraseResult;
        } else if (engineMode != 5 && engineMode != 7) {
            // Engine output is assigned directly, so an empty answer from Collins, YiXing or DrEye
            // gives "" and not the input word.
            if (engineMode == 2 && mCollinsEngine != null) {
                phrase = mCollinsEngine.doTranslate(phrase, null);
            } else if (engineMode == 3 && mYiXingEngine != null) {
                phrase = mYiXingEngine.doTranslate(phrase, null);
            } else if (engineMode == 4 && mDrEyeEngine != null) {
                phrase = mDrEyeEngine.doTranslate(phrase, null);
            } else {
                // Mode 6, unknown modes and a missing engine all reach this branch with
                // phraseResult still null, giving "".
                phrase = phraseResult;
            }

        } else {
            // Like the fallback method, modes 5 and 7 keep the input word when the engine finds
            // nothing.
            if (engineMode == 5) {
                phraseResult = mStarDictEngine.doTranslate(phrase, false);
            } else if (engineMode == 7) {
                phraseResult = mLingoesDictEngine.doTranslate(phrase, false);
            }
            if (phraseResult != null && phraseResult.length() != 0) {
                phrase = phraseResult;
            }
        }
        if (phrase != null && phrase.length() > 0)
            result = phrase;
        return result;
    }

    /**
     * Reads the engine mode from mPreferenceInfoManager, which only the six-argument constructor
     * sets.
     */
    public String getWordQueryResultExactlyEngine(String phrase) {
        String result = "";
        int engineMode = mPreferenceInfoManager.getEngineMode();
        result = getWordQueryResultbyExactlyEngine(phrase, engineMode);
        return result;
    }

    /**
     * The lookup runs on a single-use executor thread, and future.get() waits at most time_out ms
     * for it. Interruption, execution failures and a lookup that takes longer leave the result as
     * "", while any other exception yields null. mGoogleTranslate must have been set through
     * setOnlineEngine.
     */
    public String getGooglePhrase(final String phrase, int time_out, Utility.ShouldRequery shouldRequery) {
        final String searchWord = phrase;
        String result = "";
        // A new executor is made for each call and shut down in the finally block, so no thread
        // outlives the lookup.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        FutureTask<String> future =
                new FutureTask<String>(new Callable<String>() {
                    public String call() {
                        // The requery callback is passed on to the Google translator unchanged and
                        // may be null, as every call in this class passes.
                        String result = mGoogleTranslate.getTranslateResult(searchWord, shouldRequery);
                        return result;
                    }
                });
        try {
            executor.execute(future);
            result = future.get(time_out, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);
        } catch (ExecutionException e) {
            future.cancel(true);
        } catch (TimeoutException e) {
            future.cancel(true);
        } catch (Exception e) {
            result = null;
            future.cancel(true);
        } finally {

            // After cancel(true) interrupts the task, awaitTermination can wait up to time_out
            // again if the task does not stop, so one call may block for about twice time_out.
            executor.shutdown();
            try {
                executor.awaitTermination(time_out, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This follows the same executor pattern as getGooglePhrase, using mBaiduTranslate from
     * setOnlineEngine. Only interruption, execution failures and the time limit are caught, and
     * each leaves the result as "".
     */
    public String getBaiduPhrase(final String phrase, int time_out, Utility.ShouldRequery shouldRequery) {
        final String searchWord = phrase;
        String result = "";
        ExecutorService executor = Executors.newSingleThreadExecutor();
        FutureTask<String> future =
                new FutureTask<String>(new Callable<String>() {
                    public String call() {
                        // Unlike the Google call, only the word is passed on; shouldRequery is
                        // accepted but not used here.
                        String result = mBaiduTranslate.getTranslateResult(searchWord);
                        return result;
                    }
                });
        try {
            executor.execute(future);
            result = future.get(time_out, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);

        } catch (ExecutionException e) {
            // Execution failures are printed before cancelling, while interruption and timeout are
            // silent. All three leave result as "".
            e.printStackTrace();
            future.cancel(true);

        } catch (TimeoutException e) {
            future.cancel(true);

        } finally {
            // Shutdown and a bounded wait are done as in getGooglePhrase, so the worst-case
            // blocking time is again about twice time_out.
            executor.shutdown();
            try {
                executor.awaitTermination(time_out, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
