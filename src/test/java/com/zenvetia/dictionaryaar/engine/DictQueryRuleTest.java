/*
 * Builds a one-row English phrase table on disk, opens it through OfflineData, and drives
 * DictQueryRule with English as the recognition language and a target language set per test. The
 * tests check which answer each engine mode gives: the table's column for the target, the word as
 * given when the table lacks it, or an empty string, also when stubbed online engines never answer
 * in time.
 */
package com.zenvetia.dictionaryaar.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetia.dictionaryaar.Utility;
import com.zenvetia.dictionaryaar.language.RecogLangManager;
import com.zenvetia.dictionaryaar.language.TranslateLangManager;
import com.zenvetia.recognize.BaiduTranslate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Word look-ups of the dictionary library: the offline phrase table (OfflineData) and its online fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class DictQueryRuleTest {
	private DictQueryRule mRule;
	private TranslateLangManager mTrans;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// The table must exist before OfflineData.openDB runs, so the file is written and closed
		// first; its single row maps hello to a simplified and a traditional column.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getApplicationInfo().dataDir + "/PPTranslateData.sqlite", null);
		db.execSQL("CREATE TABLE tbTransEng(English TEXT, CHS TEXT, CHT TEXT)");
		db.execSQL("INSERT INTO tbTransEng VALUES('hello', '你好', '哈囉')");
		db.close();
		OfflineData.openDB(context);

		RecogLangManager recog = new RecogLangManager(context);
		recog.initRecogLanguage(0);
		recog.setLatestUsedLang("en");
		mTrans = new TranslateLangManager(context);
		mRule = new DictQueryRule(context);
		mRule.setLang(recog, mTrans);
	}

	@After
	public void tearDown() {
		OfflineData.closeDB();
	}

	@Test
	public void offlineTableAnswersInTheTargetsColumn() {
		mTrans.setLatestUsedLang("zh-TW");
		// Hello still finds the lowercase row, and with zh-TW the CHT column answers; a word the
		// table lacks comes back unchanged.
		assertEquals("哈囉", mRule.getWordQueryResultbyEngine("Hello", 1, false));
		assertEquals("unknown", mRule.getWordQueryResultbyEngine("unknown", 1, false));
	}

	@Test
	public void missingLocalEngineFallsBackToOfflineTable() {
		mTrans.setLatestUsedLang("zh-CN");
		assertEquals("你好", mRule.getWordQueryResultbyEngine("hello", 2, false));
		// The exact variant has no table fallback, so the same word and mode give an empty string.
		assertEquals("", mRule.getWordQueryResultbyExactlyEngine("hello", 2));
	}

	/**
	 * Sleeps 60 s, far past the test's 10 s limit, so the test passes only if the look-up stops
	 * waiting on it.
	 */
	private static String stall() {
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			// cancelled by the look-up that gave up on it
		}
		return "late";
	}

	@Test(timeout = 10000)
	public void aStalledOnlineServiceEndsAtTheTimeLimit() {
		Context context = RuntimeEnvironment.getApplication();
		mRule.setOnlineEngine(new GoogleTranslate(context) {
			@Override
			public String getTranslateResult(String searchWord, Utility.ShouldRequery shouldRequery) {
				return stall();
			}
		}, new BaiduTranslate(context) {
			@Override
			public String getTranslateResult(String strText) {
				return stall();
			}
		});
		// Both look-ups below wait on a stalled engine, so this limit, not the 60 s sleep, decides
		// when they return.
		mRule.ONLINE_TIME_OUT = 200;
		mTrans.setLatestUsedLang("zh-TW");
		// Baidu (mode 6) gives no answer; Google, the fallback of a missing engine, gives way to the table
		assertEquals("", mRule.getWordQueryResultbyEngine("hello", 6, true));
		// The stalled online call gives way, and the table's traditional column still answers.
		assertEquals("哈囉", mRule.getWordQueryResultbyEngine("hello", 2, true));
	}
}
