/*
 * Shows a list of language strings, one checkbox row each, with the checked state read from a
 * caller-owned boolean array indexed by position. getView inflates the supplied layout, or a
 * bundled one when 0 is passed, caches the views in a ViewTag on the row, and rebinds text and
 * check state on every call. setCheckBox turns that array into a single selection, and the change
 * appears once getView runs again.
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

public class TranslationLanguageSelectAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	ArrayList<String> mLanguage;
	/**
	 * Must be at least as long as mLanguage, because getView indexes it by the row position.
	 */
	private boolean[] mSetCheckbox;
	Context mContext;
	ViewTag mViewTag;
	private int mRecognizeLanguageSettingTransAdapterLayout;

	
	public TranslationLanguageSelectAdapter( Context context , ArrayList<String> language , boolean[] checkboxBuff , int recognizeLanguageSettingTransAdapterLayout ) {
		mContext    = context;
		mLanguage   = language;
		mSetCheckbox = checkboxBuff;
		mRecognizeLanguageSettingTransAdapterLayout = recognizeLanguageSettingTransAdapterLayout;
		mInflater   = LayoutInflater.from( context );
	}

	@Override
	public int getCount() {
		return mLanguage.size();
	}

	@Override
	public Object getItem( int position ) {
		return mLanguage.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		if ( convertView == null ) {
			// 0 means no layout was supplied, so the bundled translation layout is used.
			if (mRecognizeLanguageSettingTransAdapterLayout != 0)
				convertView = mInflater.inflate(mRecognizeLanguageSettingTransAdapterLayout, null);
			else
				convertView = mInflater.inflate(R.layout.translation_language_select_adapter_layout, null);

			mViewTag = new ViewTag(
					(TextView) convertView.findViewById( R.id.textView_recognize_text ),
					(CheckBox) convertView.findViewById( R.id.checkbox ));
			convertView.setTag( mViewTag );
		} else {
			mViewTag = (ViewTag) convertView.getTag();
		}

		// A checkbox that is neither clickable nor focusable leaves taps and focus to the list
		// row, so the list's item click handling does the selecting.
		mViewTag.mCheckBox.setClickable(false);
		mViewTag.mCheckBox.setTag(position);
		mViewTag.mCheckBox.setFocusable(false);
		mViewTag.mPrinterText.setText(mLanguage.get(position));
		// The check state is read fresh on each bind, so a recycled row never keeps the state of
		// the position it showed before.
		mViewTag.mCheckBox.setChecked(mSetCheckbox[position]);
		return convertView;
	}
	
	/** 設定勾選 txt 用  且 該勾選為唯一勾選**/
	public void setCheckBox(int position){
		// The loop has no braces, and its body is the whole if/else. Example: position 2 of 4
		// gives {false, false, true, false}, and -1 clears all.
		for(int i = 0 ; i < mSetCheckbox.length ; i++)
			if(position == i ){
				mSetCheckbox[i] = true;
			}else{
				mSetCheckbox[i] = false;
			}
	}
	
	class ViewTag { //CheckBox介面中的所有元件通通放在ViewTag中
		TextView  mPrinterText;
		CheckBox mCheckBox;
		public ViewTag(TextView textView_recognize_text, CheckBox checkbox ) {
			mPrinterText=textView_recognize_text;
			mCheckBox=checkbox;
		}
	}
}
