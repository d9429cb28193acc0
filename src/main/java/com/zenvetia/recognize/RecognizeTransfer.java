package com.zenvetia.recognize;

import android.content.Context;
import android.os.Handler;

import com.zenvetia.dictionaryaar.engine.GoogleTranslate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the translation screen's recognition language, translation language and engine, and
 * translates text online: engine 0 through Google (dictionaryaar GoogleTranslate), engine 6
 * through Baidu (BaiduTranslate). divideTranslation works on one background thread, so results
 * arrive in the order the texts were given; each is posted to the handler as msg.obj (a String,
 * or null when the service could not be reached).
 */
public class RecognizeTransfer {

	/**
	 * A reply equal to this text counts as a failed line, the same as null.
	 */
	private static final String TIME_OUT = "connect time out";

	private Context mContext;
	private int mEngineMode;
	private Handler mHandler;
	private int mWhat;

	private String mRecognizeID = "en";
	private int mRecognizeLanguageID = 5;
	private String mTranslationLanguageID = "en";

	/**
	 * One thread, so one text is translated at a time and results arrive in submission order.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private GoogleTranslate mGoogleTranslate;
	private BaiduTranslate mBaiduTranslate;

	public RecognizeTransfer(Context context, int engineMode) {
		mContext = context;
		mEngineMode = engineMode;
		mGoogleTranslate = new GoogleTranslate(context);
		mBaiduTranslate = new BaiduTranslate(context);
	}

	/** Results of divideTranslation are posted to handler with what. */
	public void setHandler(Handler handler, int what) {
		mHandler = handler;
		mWhat = what;
	}

	public void setEngineMode(int engineMode) {
		mEngineMode = engineMode;
	}

	/** The recognition language code, e.g. "en" or "zh-TW-Hor". */
	public String getRecognizeID() {
		return mRecognizeID;
	}

	/** The recognition language's number (OCR kernel ID), see RecogLangManager. */
	public int getRecognizeLanguageID() {
		return mRecognizeLanguageID;
	}

	/** The number of a recognition code; plain Chinese or Japanese codes take the horizontal form. */
	public int getDefineIDFromRecognizeID(String recognizeID) {
		if (recognizeID.equals("zh-TW") || recognizeID.equals("zh-CN") || recognizeID.equals("ja"))
			recognizeID = recognizeID + "-Hor";
		return RecogLangManager.getRecognizeLanguageNumber(recognizeID);
	}

	/** Sets the recognition language by number, from the current engine's list; returns its name. */
	public String setRecognizeLanguage(int defineID) {
		// lang[0] is the language code and lang[1] its display name.
		String[] lang = RecogLangManager.changeRecognizeLanguage(mContext, defineID, mEngineMode, -1);
		mRecognizeID = lang[0];
		mRecognizeLanguageID = RecogLangManager.getRecognizeLanguageNumber(lang[0]);
		return lang[1];
	}

	/** The translation language code, e.g. "zh-TW". */
	public String getTranslationLanguageID() {
		return mTranslationLanguageID;
	}

	public void setTranslationLanguageID(String transLangID) {
		mTranslationLanguageID = transLangID;
	}

	/** Sets the translation language by its display name; an unknown name changes nothing. */
	public void setTranslationLanguage(String transLang) {
		String id = RecogLangManager.getTranslationLanguageID(mContext, transLang);
		if (id != null)
			mTranslationLanguageID = id;
	}

	/**
	 * Translates text in the background, line by line, and posts the joined result. A line the
	 * service could not translate makes the whole result null.
	 */
	public void divideTranslation(final String text) {
		// The settings are copied at call time. Changes made after the call do not affect texts
		// already queued.
		final int engineMode = mEngineMode;
		final String recognizeID = mRecognizeID;
		final String translationID = mTranslationLanguageID;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String result = translate(text, engineMode, recognizeID, translationID);
				// Read once, so a Release on the UI thread between the check and the send cannot
				// leave a null handler.
				Handler handler = mHandler;
				if (handler != null)
					handler.obtainMessage(mWhat, result).sendToTarget();
			}
		});
	}

	private String translate(String text, int engineMode, String recognizeID, String translationID) {
		StringBuilder result = new StringBuilder();
		// split drops trailing empty strings, so "a\n\n" gives only the line "a". Inner blank
		// lines stay: "a\n\nb" yields three lines.
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				result.append('\n');
			// Blank lines are not sent to the service. The separator appended above keeps their
			// place.
			if (lines[i].trim().length() == 0)
				continue;
			String line;
			if (engineMode == 6) {
				// The shared translator fields are set per line. They are only written on the
				// executor thread.
				mBaiduTranslate.mSourceLangString = com.zenvetia.dictionaryaar.language.RecogLangManager
						.getCurBaiduSearchLangStringId(mContext, recognizeID);
				mBaiduTranslate.mTargetLangString = com.zenvetia.dictionaryaar.language.RecogLangManager
						.getCurBaiduSearchLangStringId(mContext, translationID);
				line = mBaiduTranslate.getTranslateResult(lines[i]);
			} else {
				mGoogleTranslate.mSourceLangString = com.zenvetia.dictionaryaar.language.RecogLangManager
						.getCurGoogleSearchLangStringId(mContext, recognizeID);
				mGoogleTranslate.mTargetLangString = com.zenvetia.dictionaryaar.language.RecogLangManager
						.getCurGoogleSearchLangStringId(mContext, translationID);
				line = mGoogleTranslate.getTranslateResult(lines[i], null);
			}
			// One failed line abandons the whole text, and null is posted.
			if (line == null || line.equals(TIME_OUT))
				return null;
			result.append(line);
		}
		return result.toString();
	}

	/** Stops translating; results still under way are dropped. */
	public void Release() {
		mHandler = null;
		// shutdownNow interrupts the running job and drops queued ones. A later divideTranslation
		// is rejected by the executor.
		mExecutor.shutdownNow();
	}

	public void Release1() {
		Release();
	}
}
