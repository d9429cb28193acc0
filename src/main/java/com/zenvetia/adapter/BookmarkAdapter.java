/*
 * Feeds a list view with bookmark rows built from a list of string maps, each showing languages,
 * word and translation text plus a checkbox. Checkbox state is read from a Bundle keyed by the id
 * of the DictWordField at the same index, and each toggle is sent as a message to the supplied
 * Handler instead of being stored here. The two update methods only replace references, so the
 * caller keeps the Bundle and list current and must refresh the view itself.
 */
package com.zenvetia.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.DictWordField;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private Bundle mCheckStatusBundle = new Bundle();

	private ArrayList<HashMap<String, String>> mBookmarkData;
	private ArrayList<DictWordField> mBookmarks;

	private ArrayList<String> mSize;
	private ViewTag mViewTag;
	private Handler mHandler;

	public BookmarkAdapter(Context context,
						   ArrayList<HashMap<String, String>> bookmarkData,
						   ArrayList<DictWordField> bookmarks,
						   Bundle checkStatusBundle,
						   Handler handler) {
		this.mContext = context;
		this.mBookmarkData = bookmarkData;
		this.mBookmarks = bookmarks;
		this.mCheckStatusBundle = checkStatusBundle;
		this.mHandler = handler;
		mInflater = LayoutInflater.from(context);
	}

	public void updateCheckStatusBundle(Bundle bundle) {
		this.mCheckStatusBundle = bundle;
	}

	public void updateBookmark(ArrayList<DictWordField> bookmarks) {
		this.mBookmarks = bookmarks;
	}

	@Override
	public int getCount() {
		return mBookmarkData.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookmarkData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			// Inflation and view lookup happen only for new rows; recycled rows reuse the ViewTag
			// stored on the view.
			convertView = mInflater.inflate(R.layout.menu_bookmark_item, null);
			mViewTag = new ViewTag(
					(TextView) convertView.findViewById(R.id.item_langs),
					(TextView) convertView.findViewById(R.id.item_data),
					(TextView) convertView.findViewById(R.id.item_trans),
					(CheckBox) convertView.findViewById(R.id.item_checkbox));
			convertView.setTag(mViewTag);
		} else {
			mViewTag = (ViewTag) convertView.getTag();
		}

		if (mBookmarkData.size() != 0) {
			HashMap<String, String> data = mBookmarkData.get(position);

			mViewTag.mLangsText.setText(data.get("langs"));
			mViewTag.mDataText.setText(data.get("data"));
			mViewTag.mTransText.setText(data.get("trans"));
			// The listener reads the row index from this tag, so a recycled checkbox always
			// reports the row it currently shows.
			mViewTag.mCheckBox.setTag(position);
			// Because the listener is attached before setChecked below, restoring a recycled row's
			// state also posts a message whenever the box's state changes.
			mViewTag.mCheckBox.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							// the row index is carried in the checkbox tag
							int position = (Integer) buttonView.getTag();
							Message msg = new Message();
							msg.what = R.id.bookmark_checkbox;
							msg.arg1 = position;
							msg.obj = isChecked;
							mHandler.sendMessage(msg);
						}
					});

			// The bookmark list can be null or shorter than the row data; then the checkbox keeps
			// whatever state the recycled view had.
			if(mBookmarks != null && mBookmarks.size() > position) {
				DictWordField word = mBookmarks.get(position);
				// A DictWordField with id 42 is looked up under key "42"; a missing key yields
				// false.
				boolean isChecked = mCheckStatusBundle.getBoolean(String.valueOf(word.id));
				mViewTag.mCheckBox.setChecked(isChecked);
			}

		}

		return convertView;
	}


	class ViewTag {
		public ViewTag(TextView langs, TextView data, TextView trans, CheckBox checkBox) {
			this.mLangsText = langs;
			this.mDataText = data;
			this.mTransText = trans;
			this.mCheckBox = checkBox;
		}

		TextView mLangsText;
		TextView mDataText;
		TextView mTransText;
		CheckBox mCheckBox;
	}
}
