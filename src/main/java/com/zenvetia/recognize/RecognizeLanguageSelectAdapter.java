/*
 * Shows a list of language strings, one checkbox row each, with each row's checked state read from
 * a boolean array that the caller passes in and shares with this adapter. getView inflates a
 * caller-supplied layout or a bundled default, picked by the browse flag, and caches the row's
 * text view and checkbox in a ViewTag stored on the row. setCheckBox rewrites the shared array so
 * that at most one entry is true. The new state shows only after the list calls getView again.
 */
package com.zenvetia.recognize;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class RecognizeLanguageSelectAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private ArrayList<String> mLanguage;
	/**
	 * Indexed by list position, and getView reads mSetCheckbox[position], so the array must be at
	 * least as long as mLanguage or binding a row throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] mSetCheckbox;
	private Context mContext;
	/**
	 * Holds only the tag of the row bound most recently; each getView call overwrites it.
	 */
	private ViewTag mViewTag;
	private boolean mIsBrowse = false;
	/**
	 * A value of 0 means no custom layout was given, and getView then falls back to a bundled
	 * layout.
	 */
	private int mRecognizeLanguageSettingRecogAdapterLayout;
	private int mRecognizeLanguaheSettingRecogBrowseAdapterLayout;

	
	public RecognizeLanguageSelectAdapter( Context context , ArrayList<String> language , boolean[] checkboxBuff 
			,boolean isBrowse ,int recognizeLanguageSettingRecogAdapterLayout , int recognizeLanguaheSettingRecogBrowseAdapterLayout) {
		mContext    = context;
		mLanguage   = language;
		mInflater   = LayoutInflater.from( context );
		mSetCheckbox = checkboxBuff;
		mIsBrowse = isBrowse;
		
		mRecognizeLanguageSettingRecogAdapterLayout = recognizeLanguageSettingRecogAdapterLayout;
		mRecognizeLanguaheSettingRecogBrowseAdapterLayout = recognizeLanguaheSettingRecogBrowseAdapterLayout;
	}

	public int getCount() {
		return mLanguage.size();
	}

	public Object getItem( int position ) {
		return mLanguage.get( position );
	}

	public long getItemId( int position ) {
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent ) {
		if ( convertView == null ) {
			if(mIsBrowse){
				// Zero counts as no custom browse layout, so the bundled browse layout is inflated
				// instead.
				if (mRecognizeLanguaheSettingRecogBrowseAdapterLayout != 0)
				convertView = mInflater.inflate(mRecognizeLanguaheSettingRecogBrowseAdapterLayout, null);
				else
					convertView = mInflater.inflate(R.layout.reognize_browse_language_select_adapter_layout, null);
			}else{
				if (mRecognizeLanguageSettingRecogAdapterLayout != 0)
					convertView = mInflater.inflate(mRecognizeLanguageSettingRecogAdapterLayout, null);
				else
					convertView = mInflater.inflate(R.layout.reognize_language_select_adapter_layout, null);
			}
			
			mViewTag = new ViewTag(
					(TextView) convertView.findViewById( R.id.textView_recognize_text ),
					(CheckBox) convertView.findViewById( R.id.checkbox ));
			convertView.setTag( mViewTag );
		} else {
			mViewTag = (ViewTag) convertView.getTag();
		}

		// Making the checkbox neither clickable nor focusable leaves touches and focus to the list
		// row, so selection goes through the list's item click handling.
		mViewTag.mCheckBox.setClickable(false);
		mViewTag.mCheckBox.setTag(position);
		mViewTag.mCheckBox.setFocusable(false);
		mViewTag.printerText.setText(mLanguage.get(position));
		mViewTag.mCheckBox.setChecked(mSetCheckbox[position]);
		// mIsBrowse is fixed for the adapter's lifetime, so every row it recycles already carries
		// this colour.
		if(mIsBrowse){
			mViewTag.printerText.setTextColor(mContext.getResources().getColor(R.color.recognize_language_setting_browse_recog));
		}
		
		return convertView;
	}
	
	/** 設定勾選 txt 用  且 該勾選為唯一勾選**/
	public void setCheckBox(int position){
		// Example: length 3, position 1 gives {false, true, false}. A position outside 0..length-1
		// clears every entry.
		for(int i = 0 ; i < mSetCheckbox.length ; i++){
			if(position == i ){
				mSetCheckbox[i] = true;
			}else{
				mSetCheckbox[i] = false;
			}
		}
	}
	
	/**
	 * Per-row holder kept with setTag, so recycled rows skip findViewById.
	 */
	class ViewTag {
		TextView  printerText;
		CheckBox mCheckBox;
		public ViewTag(TextView textView_recognize_text, CheckBox checkbox ) {
			printerText=textView_recognize_text;
			mCheckBox=checkbox;
		}
	}
}
