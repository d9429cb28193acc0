/*
 * Holds one dictionary entry: original word, phonetic text and its list of properties.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import java.util.ArrayList;

public class Info {
	public String mOrgWord;
	public String mPhonetic;
	public ArrayList<WordProperty> mProperties;
	
	public Info() {
		mProperties = new ArrayList<WordProperty>();
	}	
}
