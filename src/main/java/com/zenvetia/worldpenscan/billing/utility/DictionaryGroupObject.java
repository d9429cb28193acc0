/*
 * Header row for the dictionary list: it holds an unchanging title and always reports itself as a
 * group.
 */
package com.zenvetia.worldpenscan.billing.utility;

public class DictionaryGroupObject implements DictionaryObject {
	private final String title;
	public DictionaryGroupObject(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	@Override
    public boolean isDictionaryGroup() {
        return true;
    }
}
