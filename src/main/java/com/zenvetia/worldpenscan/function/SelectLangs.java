/*
 * Three chained single-choice lists: the chosen dictionary decides which recognition languages are
 * offered, and the dictionary together with the recognition language decides the target languages.
 * Picking a row rebuilds every list below it and checks each rebuilt list's first row. Each tap
 * then sends the dictionary index, the recognition index and the target position to the engine
 * manager. mDictIndex and mOcrIndex are shared by the click listeners and the show methods, so
 * they hold the rows that are currently checked. The static mode must be set before the activity
 * is created, since onCreate hands it to the engine manager only once.
 */
package com.zenvetia.worldpenscan.function;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.utility.Utility;

/**
 * Lets the user choose the dictionary, the recognition language and the target language of the
 * screen that opened it (mode 0 dictionary, 1 translation, 2 scan input). Each tap is kept at once
 * through SearchEngineManager.setDictionary; the caller reads it back in onResume.
 */
public class SelectLangs extends Activity {
	/**
	 * Static, so it outlives instances; setCurrentMode must run before the activity starts for the
	 * mode to take effect.
	 */
	private static int mCurrentMode = 0;

	private SearchEngineManager mEngineManager;
	private ListView mDictList;
	private ListView mOcrList;
	private ListView mTransList;
	private String[] mOcrLangs;
	private String[] mTransLangs;
	private int mDictIndex;
	private int mOcrIndex;

	public static void setCurrentMode(int mode) {
		mCurrentMode = mode;
	}

	public static int getCurrentMode() {
		return mCurrentMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_langs);
		mDictList = (ListView) findViewById(R.id.select_langs_dictionary);
		mOcrList = (ListView) findViewById(R.id.select_langs_ocr);
		mTransList = (ListView) findViewById(R.id.select_langs_trans);

		mEngineManager = SearchEngineManager.getInstance(this, mDictList);
		mEngineManager.setMode(mCurrentMode);
		// The dictionary checked at first is the manager's current one; the recognition and target
		// lists then open at their first row.
		mDictIndex = mEngineManager.getCurrentDictIndex();
		showList(mDictList, mEngineManager.getDictionariesName(), mDictIndex, false);
		showOcrLangs();

		mDictList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDictIndex = position;
				// Rebuilt first so mOcrIndex is reset to 0 before it is sent; otherwise the old
				// dictionary's language index would go with the new dictionary.
				showOcrLangs();
				mEngineManager.setDictionary(mDictList, mDictIndex, mOcrIndex, 0);
			}
		});
		mOcrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mOcrIndex = position;
				// The new target list checks row 0, which is why 0 is sent as the target.
				showTransLangs(0);
				mEngineManager.setDictionary(mDictList, mDictIndex, mOcrIndex, 0);
			}
		});
		mTransList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mEngineManager.setDictionary(mDictList, mDictIndex, mOcrIndex, position);
			}
		});
	}

	/** The lists come history first, so the current language is at position 0. */
	private void showOcrLangs() {
		mOcrLangs = mEngineManager.getSupportedOcrLangsName(mDictIndex);
		mOcrIndex = 0;
		showList(mOcrList, mOcrLangs, 0, true);
		showTransLangs(0);
	}

	private void showTransLangs(int checked) {
		mTransLangs = mEngineManager.getSupportedTransLangsName(mDictIndex, mOcrIndex);
		showList(mTransList, mTransLangs, checked, true);
	}

	private void showList(ListView list, String[] items, int checked, boolean isLang) {
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			// Language codes become display names; dictionary names are shown as they are.
			names[i] = isLang ? Utility.convertLangCodeToXMLString(this, items[i]) : items[i];
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(checked, true);
	}
}
