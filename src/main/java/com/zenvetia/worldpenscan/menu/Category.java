package com.zenvetia.worldpenscan.menu;

import android.widget.Adapter;

// one titled group of rows in a CategoryAdapter
public class Category {
	private String mTitle;
	private Adapter mAdapter;

	/**
	 * Both values are stored as given, and neither can be changed after construction.
	 */
	public Category(String title, Adapter adapter) {
		mTitle = title;
		mAdapter = adapter;
	}

	public String getTitle() {
		return mTitle;
	}

	public Adapter getAdapter() {
		return mAdapter;
	}
}
