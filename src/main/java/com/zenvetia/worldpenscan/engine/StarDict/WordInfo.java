/*
 * Groups a word's entries into six separate Info lists; the constructor makes every list empty, so
 * callers can add to any list without a null check.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import java.util.ArrayList;

public class WordInfo {
	public ArrayList<Info> mBasicWords;
	public ArrayList<Info> mLexical;
	public ArrayList<Info> mInheritance;
	public ArrayList<Info> mSpeaking;
	public ArrayList<Info> mSpecialUsage;
	public ArrayList<Info> mReference;
	
	public WordInfo() {
		mBasicWords = new ArrayList<Info>();
		mLexical = new ArrayList<Info>();
		mInheritance = new ArrayList<Info>();
		mSpeaking = new ArrayList<Info>();
		mSpecialUsage = new ArrayList<Info>();
		mReference = new ArrayList<Info>();
	}
}
