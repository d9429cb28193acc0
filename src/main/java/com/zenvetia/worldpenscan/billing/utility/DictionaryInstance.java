/*
 * Entry row for the dictionary list: it holds a public, unchanging title and subtitle and never
 * reports itself as a group.
 */
package com.zenvetia.worldpenscan.billing.utility;

public class DictionaryInstance implements DictionaryObject {
	public final String title;
	public final String subtitle;
	public DictionaryInstance(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}
	
	@Override
    public boolean isDictionaryGroup() {
        return false;
    }
}
