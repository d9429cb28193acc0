/*
 * An abstract adapter that flattens titled sections into one list: each section adds a header row,
 * followed by the rows of its own adapter. Positions, items and view types are resolved by walking
 * the sections and subtracting each section's size (its count plus one). Subclasses supply the
 * header view through getTitleView. Each item row gets a bookmark toggle image whose state comes
 * from the histories list, which must be set and must line up with the item rows in order. Tapping
 * the image flips the flag and writes the change through DBHelper.
 */
package com.zenvetia.worldpenscan.menu;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.utility.DBHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryAdapter extends BaseAdapter {
	private final static String TAG = "CategoryAdapter";
	private final static boolean DEBUG = false;

	/**
	 * titlePos caches the flat position of each header. It is recomputed only in addCategory.
	 */
	private List<Category> categories = new ArrayList<Category>();
	private List<Integer> titlePos = new ArrayList<Integer>();
	private Context mContext;
	private ArrayList<HistoryWordField> histories;

	private View.OnClickListener isBookmarkListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			HistoryWordField history = (HistoryWordField) view.getTag();
			history.isBookmark = (history.isBookmark + 1) % 2; // 1 -> 0, 0 -> 1
			view.setTag(history);
			boolean isBookmark = (history.isBookmark == 1);
			updateImage((ImageView) view, isBookmark);
			// A fresh DBHelper is opened on each tap and closed at the end. updateHistory runs
			// first, and then the bookmark is added or removed.
			DBHelper db = new DBHelper(mContext);
			db.updateHistory(history);

			if (isBookmark) {
				db.addBookmark(history);
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.bookmark_add_message),
						Toast.LENGTH_SHORT).show();

			} else {
				db.removeBookmark(history);
			}
			db.close();
		}
	};

	public CategoryAdapter(Context context) {
		this.mContext = context;

	}

	/**
	 * histories is cleared in place, so the list passed to setHistories is emptied too.
	 */
	public void removeAllEntries() {
		categories.clear();
		titlePos.clear();
		if (histories != null) {
			histories.clear();
			notifyDataSetChanged();
		}
		notifyDataSetInvalidated();
	}

	public void addCategory(String title, Adapter adapter) {
		categories.add(new Category(title, adapter));
		if (DEBUG)
			log("Add Category " + title + categories.size());
		CalculateTitlePos();
	}

	/**
	 * Example: sections with 3 and 2 items give header positions 0 and 4 (0 + 1 + 3).
	 */
	private void CalculateTitlePos() {
		titlePos.clear();
		int pos = 0;
		for (Category category : categories) {
			titlePos.add(pos);
			pos += 1;
			pos += category.getAdapter().getCount();
		}
		if (DEBUG) {
			for (int p : titlePos) {
				log("title pos:" + p);
			}
		}
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Category category : categories) {
			total += category.getAdapter().getCount() + 1; // Add extra 1 for
															// category title.
		}
		return total;
	}

	/**
	 * Position 0 within a section returns the Category itself, and any other position returns that
	 * section's item at position-1. With sizes 3 and 2, position 5 skips the first section (size
	 * 4), becomes 1, and returns item 0 of the second section. Positions past the end return null.
	 */
	@Override
	public Object getItem(int position) {
		for (Category category : categories) {
			if (position == 0)
				return category;
			int size = category.getAdapter().getCount() + 1;
			if (position < size)
				return category.getAdapter().getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// There is one shared header type plus the type count of every section.
		int cnt = 1; // Add extra 1 for category title.
		for (Category category : categories) {
			if (DEBUG) {
				log("getViewTypeCount title:" + category.getTitle() + " cnt:"
						+ category.getAdapter().getViewTypeCount());
			}
			cnt += category.getAdapter().getViewTypeCount();
		}
		return cnt;
	}

	/**
	 * Section types are shifted by 1 plus the type counts of earlier sections. For example, if the
	 * first section has 2 types, they map to 1 and 2, and the second section's type 0 maps to 3.
	 * Any header returns 0, and a position past the end returns -1.
	 */
	@Override
	public int getItemViewType(int position) {
		int offset = 1; // Add extra 1 for all sections identifier
		for (Category category : categories) {
			if (position == 0) {
				return 0; // Identifier for the whole section
			}

			int size = category.getAdapter().getCount() + 1;
			if (position < size) {
				return offset
						+ category.getAdapter().getItemViewType(position - 1);
			}
			position -= size;
			offset += category.getAdapter().getViewTypeCount();
		}
		return -1;
	}

	/**
	 * Headers go to getTitleView with their section index. For item rows, sectionNum counts the
	 * headers up to and including the current one, so listPosition - sectionNum is the index into
	 * histories. With sections of 3 and 2 items, flat position 5 gives 5 - 2 = 3.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// histories is indexed by the overall position minus the section headers
		final int listPosition = position;
		int sectionNum = 0;
		ImageView isBookmarkImg = null;
		for (Category category : categories) {
			if (position == 0) {
				return getTitleView(category.getTitle(), sectionNum,
						convertView, parent);
			}
			int size = category.getAdapter().getCount() + 1; // +1 for the
																// section
																// header
			if (position < size) {
				convertView = category.getAdapter().getView(position - 1,
						convertView, parent);
				// Every item view must contain the history_add_or_remove_bookmark image. The
				// history placed in its tag is what the click listener reads and rewrites.
				isBookmarkImg = (ImageView) convertView
						.findViewById(R.id.history_add_or_remove_bookmark);
				sectionNum += 1;
				updateImage(isBookmarkImg,
						(histories.get(listPosition - sectionNum).isBookmark == 1));
				isBookmarkImg.setOnClickListener(isBookmarkListener);
				isBookmarkImg.setTag(histories.get(listPosition - sectionNum));
				break;
			}
			position -= size;
			sectionNum += 1;
		}

		return convertView;
	}

	private void updateImage(ImageView isBookmarkImg, boolean isBookmark) {
		isBookmarkImg
				.setImageDrawable((isBookmark) ? mContext.getResources()
						.getDrawable(R.drawable.bookmark_tag_checked)
						: mContext.getResources().getDrawable(
								R.drawable.bookmark_tag_unchecked));
	}

	protected abstract View getTitleView(String title, int pos,
			View convertView, ViewGroup parents);

	/**
	 * Header rows are disabled so they cannot be clicked or selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		for (int p : titlePos) {
			if (p == position)
				return false; // Disable section header
		}
		return true;
	}

	public void setHistories(ArrayList<HistoryWordField> histories) {
		this.histories = histories;
	}

	private void log(String msg) {
		if (DEBUG)
			Log.i(TAG, msg);
	}
}
