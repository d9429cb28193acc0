package com.zenvetia.worldpenscan.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.utility.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The Dictionary screen, started the way the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

	/** Makes absolute dictionary id the one in use, with the given pair first in its history. */
	static void choose(int dictId, String historyKey, String ocr, String trans) {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Dictionary0", 0).edit().putInt("Dictionary_Index", dictId)
				.putString(historyKey + "HistoryOcrKey0", ocr).putString(historyKey + "HistoryTransKey0", trans).commit();
	}

	static Dictionary start() {
		// Not made visible: the screen's layout listener asks for a new layout on every pass.
		return Robolectric.buildActivity(Dictionary.class, new Intent(RuntimeEnvironment.getApplication(), Dictionary.class))
				.create().start().postCreate(null).resume().get();
	}

	/** Types the word, presses the keyboard's search key and waits for the lookup's page. */
	static String lookUp(Dictionary screen, String word) throws Exception {
		EditText search = (EditText) screen.findViewById(R.id.dictionary_search);
		search.setText(word);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		WebView page = (WebView) screen.findViewById(R.id.dictionary_webView);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String html = html(page);
			if (html != null && html.contains("</body>"))
				return html;
			Thread.sleep(20);
		}
		return html(page);
	}

	static String html(WebView page) {
		ShadowWebView.LoadDataWithBaseURL last = shadowOf(page).getLastLoadDataWithBaseURL();
		return last == null ? null : last.data;
	}

	@After
	public void forgetManager() throws Exception {
		Field f = SearchEngineManager.class.getDeclaredField("mSearchEngineManager");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void typedWordIsLookedUpShownAndKeptInHistory() throws Exception {
		choose(2, "zenvetia", "en", "zh-TW");
		Dictionary screen = start();
		String html = lookUp(screen, "Apple");
		assertTrue(html, html.contains("蘋果"));
		ArrayList<HistoryWordField> history = new DBHelper(screen).getAllHistoryWords();
		assertEquals(1, history.size());
		assertEquals("Apple", history.get(0).data);
	}
}
