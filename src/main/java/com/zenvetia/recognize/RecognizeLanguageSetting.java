/*
 * Lets the user pick a recognition language, a translation language and an engine, then hands the
 * choice back to the caller. onCreate reads options and layouts from the extras, wires the views
 * and calls setLists. The engine dialog changes mEngine and calls setLists again. Back and done
 * both end in finishWithResult, which maps the chosen recognition name back to its number through
 * the parallel ID and name lists.
 */
package com.zenvetia.recognize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Language setting of the translation screen: the recognition languages and the translation
 * languages of the current engine in two single-choice lists, and a button that switches the
 * engine (0 Google, 6 Baidu) through a dialog. The caller passes the current names, the engine
 * and its layouts in the extras; leaving the screen (back, or the done button when shown) returns
 * RESULT_OK with RECOGNIZE_STATUS 0, the recognition language's number
 * (RECOGNIZE_SETTING_RECOG_LANGUAGE_MODE_NUMBER), the translation language's name
 * (RECOGNIZE_SETTING_TRANS_LANGUAGE) and RECOGNIZE_SETTING_ENGINE.
 */
public class RecognizeLanguageSetting extends Activity {

	/**
	 * Either 0 or 6 as set by the dialog; any value other than 6 from the extras is labelled with
	 * the first engine name in setLists.
	 */
	private int mEngine;
	private int mRecogAdapterLayout, mTransAdapterLayout, mRecogBrowseAdapterLayout;
	/**
	 * Colour resource IDs, where 0 means none was passed and showEngineDialog leaves the layout's
	 * own colours.
	 */
	private int mEngineDialogLayout, mEngineDialogUpColor, mEngineDialogDownColor;
	private boolean mIsBrowse;

	/**
	 * mRecogIDs and mRecogNames are parallel: the name at index i belongs to the ID at index i,
	 * and finishWithResult relies on this to turn a name back into a number.
	 */
	private ArrayList<String> mRecogIDs, mTransIDs;
	private ArrayList<String> mRecogNames = new ArrayList<String>();
	private ArrayList<String> mTransNames = new ArrayList<String>();
	/**
	 * Rebuilt on each setLists call with exactly one entry set to true, the current choice.
	 */
	private boolean[] mRecogCheck, mTransCheck;
	/**
	 * Chosen languages kept as display names, not IDs; they may start as null when the extras lack
	 * them.
	 */
	private String mRecogLang, mTransLang;

	private ListView mRecogListView, mTransListView;
	private RecognizeLanguageSelectAdapter mRecogAdapter;
	private TranslationLanguageSelectAdapter mTransAdapter;
	private Button mEngineButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Without extras an empty bundle is used, so every lookup below falls back to its default.
		if (bundle == null)
			bundle = new Bundle();
		mRecogLang = bundle.getString("RECOGNIZE_LANGUAGE");
		mTransLang = bundle.getString("TRANSLATION_LANGUAGE");
		mEngine = bundle.getInt("LANGUAGE_ENGINE", 0);
		mIsBrowse = bundle.getBoolean("BROWSE_MODE", false);
		mRecogAdapterLayout = bundle.getInt("RECOGNIZE_LANGUAGE_SETTING_RECOG_ADAPTER_LAYOUT", 0);
		mTransAdapterLayout = bundle.getInt("RECOGNIZE_LANGUAGE_SETTING_TRANS_ADAPTER_LAYOUT", 0);
		mRecogBrowseAdapterLayout = bundle.getInt("RECOGNIZE_LANGUAGE_SETTING_RECOG_BROWSE_ADAPTER_LAYOUT", 0);
		mEngineDialogLayout = bundle.getInt("REOGNIZE_SWITCH_ENGINE_DIALOG_LAYOUT", R.layout.setting_translation_engine_dialog);
		mEngineDialogUpColor = bundle.getInt("REOGNIZE_SWITCH_ENGINE_DIALOG_UP_COLOR", 0);
		mEngineDialogDownColor = bundle.getInt("REOGNIZE_SWITCH_ENGINE_DIALOG_DOWN_COLOR", 0);

		// The activity layout must contain the action bar container and the list and button IDs
		// used below.
		setContentView(bundle.getInt("RECOGNIZE_LANGUAGE_SETTING_LAYOUT", R.layout.recognize_aar_language_setting_layout));
		ViewGroup actionBar = (ViewGroup) findViewById(R.id.recognize_language_setting_actionbar);
		// Attaching the action bar layout to the container (attachToRoot true) is what lets
		// findViewById find the back and done buttons next, so this inflate must come first.
		LayoutInflater.from(this).inflate(bundle.getInt("ACTIONBAR_LAYOUT",
				R.layout.recognize_aar_language_setting_actionbar_layout), actionBar, true);
		findViewById(R.id.recognize_language_setting_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		View done = findViewById(R.id.recognize_language_setting_done);
		// The done button is shown only when the caller sets this flag; otherwise it is GONE and
		// back is the only way out.
		done.setVisibility(bundle.getBoolean("REOGNIZE_LANGUAGE_SETTING_DONE_BUTTON", false) ? View.VISIBLE : View.GONE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

		mRecogListView = (ListView) findViewById(R.id.recognize_language_setting_recog_listview);
		mTransListView = (ListView) findViewById(R.id.recognize_language_setting_trans_listview);
		mEngineButton = (Button) findViewById(R.id.recognize_language_setting_engine);
		mEngineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEngineDialog();
			}
		});
		mRecogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the clicked name, not the index; the adapter is given the new position
				// and then redrawn.
				mRecogLang = mRecogNames.get(position);
				mRecogAdapter.setCheckBox(position);
				mRecogAdapter.notifyDataSetChanged();
			}
		});
		mTransListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTransLang = mTransNames.get(position);
				mTransAdapter.setCheckBox(position);
				mTransAdapter.notifyDataSetChanged();
			}
		});
		// Called last because it needs the list views and engine button looked up above.
		setLists();
	}

	/**
	 * Fills both lists for the current engine. The chosen languages stay chosen when the engine's
	 * lists have them; otherwise the first language of the list is taken.
	 */
	private void setLists() {
		// Engine 6 takes index 1 of the names array, any other engine index 0; e.g. mEngine 0
		// shows names[0].
		mEngineButton.setText(getResources().getStringArray(R.array.settings_translation_dictionary_list)[mEngine == 6 ? 1 : 0]);
		mRecogIDs = RecogLangManager.getRecognizeLanguageIDs(this, mEngine);
		mTransIDs = RecogLangManager.getTranslationLanguageIDs(mEngine);
		mRecogNames.clear();
		for (String id : mRecogIDs)
			mRecogNames.add(RecogLangManager.getRecognizeLanguage(this, id));
		mTransNames.clear();
		for (String id : mTransIDs)
			mTransNames.add(RecogLangManager.getTranslationLanguage(this, id));
		// This fallback also covers null names from the extras; both ID lists must be non-empty
		// for get(0) to succeed.
		if (!mRecogNames.contains(mRecogLang))
			mRecogLang = mRecogNames.get(0);
		if (!mTransNames.contains(mTransLang))
			mTransLang = mTransNames.get(0);
		mRecogCheck = new boolean[mRecogNames.size()];
		mTransCheck = new boolean[mTransNames.size()];
		// indexOf returns the first match, so with duplicate names the first of them is checked.
		mRecogCheck[mRecogNames.indexOf(mRecogLang)] = true;
		mTransCheck[mTransNames.indexOf(mTransLang)] = true;
		// Fresh adapters on every call, so an engine switch replaces both lists together with
		// their check arrays.
		mRecogAdapter = new RecognizeLanguageSelectAdapter(this, mRecogNames, mRecogCheck, mIsBrowse,
				mRecogAdapterLayout, mRecogBrowseAdapterLayout);
		mTransAdapter = new TranslationLanguageSelectAdapter(this, mTransNames, mTransCheck, mTransAdapterLayout);
		mRecogListView.setAdapter(mRecogAdapter);
		mTransListView.setAdapter(mTransAdapter);
	}

	private void showEngineDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(mEngineDialogLayout);
		String[] names = getResources().getStringArray(R.array.settings_translation_dictionary_list);
		TextView google = (TextView) dialog.findViewById(R.id.translation_engine_google);
		TextView baidu = (TextView) dialog.findViewById(R.id.translation_engine_baidu);
		google.setText(names[0]);
		baidu.setText(names[1]);
		// the current engine is shown in the down colour, the other in the up colour
		if (mEngineDialogUpColor != 0)
			(mEngine == 6 ? google : baidu).setTextColor(getResources().getColorStateList(mEngineDialogUpColor, null));
		// As above, a colour of 0 leaves the text colour from the dialog layout.
		if (mEngineDialogDownColor != 0)
			(mEngine == 6 ? baidu : google).setTextColor(getResources().getColorStateList(mEngineDialogDownColor, null));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any view but the Baidu one means engine 0; picking the current engine only
				// closes the dialog and keeps the lists and selection.
				int engine = v.getId() == R.id.translation_engine_baidu ? 6 : 0;
				dialog.dismiss();
				if (engine != mEngine) {
					mEngine = engine;
					setLists();
				}
			}
		};
		google.setOnClickListener(listener);
		baidu.setOnClickListener(listener);
		dialog.show();
	}

	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("RECOGNIZE_STATUS", 0);
		data.putExtra("RECOGNIZE_SETTING_RECOG_LANGUAGE_MODE_NUMBER",
				RecogLangManager.getRecognizeLanguageNumber(mRecogIDs.get(mRecogNames.indexOf(mRecogLang))));
		// Unlike the recognition language, the translation language is returned as its display
		// name.
		data.putExtra("RECOGNIZE_SETTING_TRANS_LANGUAGE", mTransLang);
		data.putExtra("RECOGNIZE_SETTING_ENGINE", mEngine);
		// Both exits report RESULT_OK; the screen has no cancel path.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// super is not called; finishWithResult sets the result and finishes the activity itself.
		finishWithResult();
	}
}
