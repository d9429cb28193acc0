/*
 * Lets the user pick one scan recognition language from a list and saves the choice at once. init
 * fills a map from language id to display label and a separate id order, moves the saved language
 * to the front, and builds a label list and a checked-state array in that same order for the
 * adapter. The click handler relies on that shared order: the clicked position indexes
 * mCurListIdOrder to find the id written to the preferences, and the checked array is reset so
 * only that position is set. The custom action bar's back area closes the screen.
 */
package com.zenvetia.worldpenscan.function;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvetia.dictionaryaar.language.RecogLangManager;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.model.ScanInputRecognizeLanguageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ScanInputLanguage extends Activity {
	
	private PreferenceWPSManager mPreferenceWPSManager;
	private final int GOOGLE = 0;
	private final String LOCAL_LANG_ENGLISH = "US";
	
	private ListView mRecogLV;
	/**
	 * One flag per list row, in the same order as mRecogListString; exactly one is true after init
	 * and after each click.
	 */
	private boolean[] mRecognizeCheckBox;
	private ScanInputRecognizeLanguageAdapter mScanInputRecognizeLanguageAdapter;
	private ArrayList<String> mRecogListString = null;
	/**
	 * Maps each language id to its localized label; every id placed in mCurListIdOrder has an
	 * entry here, so the label lookups in init find a value for each id.
	 */
	private HashMap<String, String> mLangStringSet = new HashMap<String, String>();
	/**
	 * Display order of language ids: list position i is the id at index i, so any reordering must
	 * also be applied to mRecogListString and mRecognizeCheckBox.
	 */
	public LinkedList<String> mCurListIdOrder = new LinkedList<String>();
	private String mSelectedRecogLang;
	
	private ActionBar mActionBar;
	
	private RecogLangManager mRecogLangManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.scan_input_language_layout);
		
		init();
		initClick();
		
		setActionbar();
	}

	private void init() {
		
		mRecogLV = (ListView)findViewById(R.id.listview_recog_language_select);
		
		mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);
		
		// The label map is filled before the order is built, and the label list below is made by
		// looking each id up in it.
		initRecogLang();
		initLanguageAbbreviation();
		
		// the currently selected language is shown first
		String curRecogLang = mPreferenceWPSManager.getScanInputRecogLanguage();
		// A saved id that is not in the list leaves the default order as it is. Example: in a US
		// locale the order starts es, en, ...; with ja-Hor saved it becomes ja-Hor, es, en, ...
		if(mCurListIdOrder.contains(curRecogLang)){
			mCurListIdOrder.remove(curRecogLang);
			mCurListIdOrder.addFirst(curRecogLang);
		}
		
		mRecogListString = new ArrayList<String>();
		
		for (int i = 0; i < mCurListIdOrder.size(); ++i) {
			mRecogListString.add(mLangStringSet.get(mCurListIdOrder.get(i)));
		}
		
		mRecognizeCheckBox = new boolean[mRecogListString.size()];
		for(int i = 0; i < mRecognizeCheckBox.length; ++i){
			mRecognizeCheckBox[i] = false;	
		}
		
		// Row 0 is marked as the current choice: it is the saved language when that was found
		// above, otherwise the first default entry.
		mRecognizeCheckBox[0] = true;
		
		mScanInputRecognizeLanguageAdapter = 
				new ScanInputRecognizeLanguageAdapter(this, mRecogListString, mRecognizeCheckBox);
		mRecogLV.setAdapter(mScanInputRecognizeLanguageAdapter);
		
	}

	private void initClick() {
		
		mRecogLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mRecogLV.setSelection(position);
				// Clears every other row and marks this one, keeping a single selection.
				setCheckBoxCheck(position, mRecognizeCheckBox);
				
				// The position maps back to an id through mCurListIdOrder; the id, not the label,
				// is stored, and it is written on every click with no confirm step.
				mSelectedRecogLang = mCurListIdOrder.get(position);
				mPreferenceWPSManager.setScanInputRecogLanguage(mSelectedRecogLang);
						
				if(mScanInputRecognizeLanguageAdapter != null){
					// The checked array was changed in place, so the list is refreshed to show the
					// new selection.
					mScanInputRecognizeLanguageAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets only clickItem to true and every other entry to false; a clickItem outside the array
	 * range leaves all entries false.
	 */
	private void setCheckBoxCheck(int clickItem, boolean[] inputBoolean) {
		for(int i = 0; i < inputBoolean.length; ++i){
			if(i == clickItem){
				inputBoolean[i] = true;
			}else{
				inputBoolean[i] = false;
			}
		}
	}
	
	/**
	 * The Chinese and Japanese ids each come in -Ver and -Hor forms, which are separate entries
	 * with their own labels and list rows.
	 */
	private void initRecogLang() {
		
		// Chinese
		mLangStringSet.put("zh-TW-Ver", getString(R.string.Lang_Recog_Lang_Traditional_Chinese_Ver));
		mLangStringSet.put("zh-TW-Hor", getString(R.string.Lang_Recog_Lang_Traditional_Chinese_Hor));
		mLangStringSet.put("zh-CN-Ver", getString(R.string.Lang_Recog_Lang_Simplified_Chinese_Ver));
		mLangStringSet.put("zh-CN-Hor", getString(R.string.Lang_Recog_Lang_Simplified_Chinese_Hor));
		
		// Japanese and Korean
		mLangStringSet.put("ja-Ver", getString(R.string.Lang_Recog_Lang_Japanese_Ver));
		mLangStringSet.put("ja-Hor", getString(R.string.Lang_Recog_Lang_Japanese_Hor));
		mLangStringSet.put("ko", getString(R.string.Lang_Recog_Lang_Korean));
		
		// Various language
		mLangStringSet.put("en", getString(R.string.Lang_Recog_Lang_English));
		mLangStringSet.put("fr", getString(R.string.Lang_Recog_Lang_French));
		mLangStringSet.put("de", getString(R.string.Lang_Recog_Lang_German));
		mLangStringSet.put("nl", getString(R.string.Lang_Recog_Lang_Dutch));
		mLangStringSet.put("it", getString(R.string.Lang_Recog_Lang_Italian));
		mLangStringSet.put("es", getString(R.string.Lang_Recog_Lang_Spanish));
		mLangStringSet.put("sv", getString(R.string.Lang_Recog_Lang_Swedish));
		mLangStringSet.put("pt", getString(R.string.Lang_Recog_Lang_Portuguese));
		mLangStringSet.put("no", getString(R.string.Lang_Recog_Lang_Norwegian));
		mLangStringSet.put("da", getString(R.string.Lang_Recog_Lang_Danish));
		mLangStringSet.put("fi", getString(R.string.Lang_Recog_Lang_Finnish));
		mLangStringSet.put("pl", getString(R.string.Lang_Trans_Lang_Polish));
		mLangStringSet.put("ru", getString(R.string.Lang_Trans_Lang_Russian));
		mLangStringSet.put("cs", getString(R.string.Lang_Trans_Lang_Czech));
		mLangStringSet.put("hu", getString(R.string.Lang_Trans_Lang_Hungarian));
		mLangStringSet.put("ro", getString(R.string.Lang_Trans_Lang_Romanian));
		mLangStringSet.put("sk", getString(R.string.Lang_Trans_Lang_Slovak));
		mLangStringSet.put("hr", getString(R.string.Lang_Trans_Lang_Croatian));
		mLangStringSet.put("sl", getString(R.string.Lang_Trans_Lang_Slovenian));
		mLangStringSet.put("id", getString(R.string.Lang_Trans_Lang_Indonesian));
		mLangStringSet.put("ar", getString(R.string.Lang_Trans_Lang_Arabic));
		mLangStringSet.put("vi", getString(R.string.Lang_Trans_Lang_Vietnamese));
		mLangStringSet.put("el", getString(R.string.Lang_Trans_Lang_Greek));
		mLangStringSet.put("tr", getString(R.string.Lang_Trans_Lang_Turkish));
		mLangStringSet.put("th", getString(R.string.Lang_Trans_Lang_Thai));
		mLangStringSet.put("ms", getString(R.string.Lang_Trans_Lang_Malay));
		
		// India
		mLangStringSet.put("hi", getString(R.string.Lang_Trans_Lang_Hindi));
	}

	/**
	 * Builds the default order with each id added once, so the later remove and contains calls act
	 * on a single entry.
	 */
	private void initLanguageAbbreviation() {
		// Various language
		mCurListIdOrder.addLast("en");
		mCurListIdOrder.addLast("zh-CN-Hor");
		mCurListIdOrder.addLast("zh-CN-Ver"); 
		mCurListIdOrder.addLast("zh-TW-Ver");
		mCurListIdOrder.addLast("zh-TW-Hor");   
		mCurListIdOrder.addLast("ja-Ver");
		mCurListIdOrder.addLast("ja-Hor");
		mCurListIdOrder.addLast("ko");
		mCurListIdOrder.addLast("id");
		mCurListIdOrder.addLast("fr");
		mCurListIdOrder.addLast("de");
		mCurListIdOrder.addLast("it");
		mCurListIdOrder.addLast("es");
		mCurListIdOrder.addLast("pt");
		mCurListIdOrder.addLast("nl");
		mCurListIdOrder.addLast("cs");
		mCurListIdOrder.addLast("da");
		mCurListIdOrder.addLast("fi");
		mCurListIdOrder.addLast("hu");
		mCurListIdOrder.addLast("no");
		mCurListIdOrder.addLast("pl");
		mCurListIdOrder.addLast("ro");
		mCurListIdOrder.addLast("ru");
		mCurListIdOrder.addLast("sk");
		mCurListIdOrder.addLast("sv");
		mCurListIdOrder.addLast("ar");
		mCurListIdOrder.addLast("el");
		mCurListIdOrder.addLast("vi");
		mCurListIdOrder.addLast("tr");
		mCurListIdOrder.addLast("sl");
		mCurListIdOrder.addLast("hr");
		mCurListIdOrder.addLast("th");
		mCurListIdOrder.addLast("ms");
        	mCurListIdOrder.addLast("hi");
		// in the US, Spanish is moved to the top of the list
		if (getResources().getConfiguration().locale.getCountry().equals(LOCAL_LANG_ENGLISH) ){
			mCurListIdOrder.remove("es");
			mCurListIdOrder.addFirst("es");			
		} 
		
	}
	
	private void setActionbar(){
		// When getActionBar returns null, the custom view inflated below is never attached.
		mActionBar = getActionBar(); 
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout mConvertView = (LinearLayout) mInflater.inflate(R.layout.scan_input_language_actionbar_layout, null);
		
		LinearLayout actionbarPrevious = (LinearLayout) mConvertView.findViewById(R.id.linearlayout_scan_input_previous);
		actionbarPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the activity is finished; the selection was already saved when the row was
				// clicked.
				finish();
			}
		});
		
		if(mActionBar != null){
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mConvertView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
			// A ColorDrawable of color 0 replaces the icon, and title and home are hidden so the
			// custom view fills the bar.
			mActionBar.setIcon(new ColorDrawable(0)); //reset ActionBar icon
	        mActionBar.setDisplayShowTitleEnabled(false);
	        mActionBar.setDisplayShowHomeEnabled(false);
		}
	}
}
