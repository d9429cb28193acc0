/*
 * A callback for scroll state, passed SCROLLING (0) or SCROLL_END (1).
 */
package com.zenvetia.worldpenscan.model;

public interface  SettingScrollListener{
	static final  int SCROLLING = 0;
	static final  int SCROLL_END = 1;
	void scrollStatus(int status);
}
