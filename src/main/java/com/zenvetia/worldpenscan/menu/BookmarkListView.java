/*
 * A ListView subclass that can force its fast-scroll section index to be rebuilt after the
 * adapter's data changes.
 */
package com.zenvetia.worldpenscan.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class BookmarkListView extends ListView {

	public BookmarkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookmarkListView(Context context) {
		super(context);
	}

	/**
	 * Turns fast scroll off, notifies the underlying adapter (unwrapping any wrapper first), turns
	 * fast scroll back on, then replays onSizeChanged with the current size. The adapter must be a
	 * BaseAdapter, or the cast fails.
	 */
	public void invalidateSectionIndexer() {
		super.setFastScrollEnabled(false);
		ListAdapter adapter = this.getAdapter();
		BaseAdapter a;

		if (adapter instanceof WrapperListAdapter) {
			a = (BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
		} else {
			a = (BaseAdapter) adapter;
		}
		a.notifyDataSetChanged();
		super.setFastScrollEnabled(true);
		int vw = this.getWidth();
		int vh = this.getHeight();
		super.onSizeChanged(vw, vh, vw, vh);
	}
}
