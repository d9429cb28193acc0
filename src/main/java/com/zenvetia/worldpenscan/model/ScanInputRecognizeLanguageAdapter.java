/*
 * Lists language names, each row with a checkbox that mirrors the boolean array entry at the same
 * index. The array must be at least as long as the list. setCheckBox turns the array into a single
 * selection. The adapter does not refresh itself, so the checkboxes change only when the list
 * redraws.
 */
package com.zenvetia.worldpenscan.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;

public class ScanInputRecognizeLanguageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mLanguage;
	private LayoutInflater mInflater;
    private ViewTag mViewTag;
	private boolean []mSetCheckbox;
	
	public ScanInputRecognizeLanguageAdapter(Context argContext, ArrayList<String> argArray, boolean []setcheckbox){
		mContext = argContext;
		mLanguage = argArray;
		mInflater = LayoutInflater.from(argContext);
		mSetCheckbox = setcheckbox;
	}
	
	public int getCount() {
		return mLanguage.size();
	}

	public Object getItem(int position) {		
		return mLanguage.get(position);
	}

	public long getItemId(int position) {
		
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.dictionaryaar_language_setting_select_adapter_layout, null);
			mViewTag = new ViewTag((TextView)convertView.findViewById(R.id.textView_recognize_text),(CheckBox)convertView.findViewById(R.id.checkbox));
			convertView.setTag(mViewTag);

		}else{
			mViewTag = (ViewTag)convertView.getTag();
		}
		// The checkbox takes no clicks or focus, so a tap goes to the list row and the row's click
		// handler decides the selection.
		mViewTag.mCheckBox.setClickable(false);
		// Tags the checkbox with its row index so the row can be found from the view.
		mViewTag.mCheckBox.setTag(position);
		mViewTag.mCheckBox.setFocusable(false);
		
		mViewTag.printerText.setText(mLanguage.get(position));
		mViewTag.mCheckBox.setChecked(mSetCheckbox[position]);

		return convertView;
	}
	

	public void setCheckBox(int position){
		// Clears every entry except the chosen one. For example, setCheckBox(2) on four entries
		// gives {false,false,true,false}, and a position out of range clears them all.
		for(int i = 0; i < mSetCheckbox.length; i++){
			mSetCheckbox[i] = (position == i) ? true : false;
		}
	}

	class ViewTag {
		TextView printerText;
		CheckBox mCheckBox;
		public ViewTag(TextView textView, CheckBox checkBox){
			this.printerText = textView;
			this.mCheckBox = checkBox;
		}
	}
}
