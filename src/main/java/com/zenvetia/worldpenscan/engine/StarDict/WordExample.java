/*
 * Pairs an example sentence with its translated sentence.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

public class WordExample {
	public String mOrgSentence;
	public String mTransSentence;
}
