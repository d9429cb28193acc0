package com.zenvetia.worldpenscan.engine.StarDict;

/**
 * Plain holder for where one dictionary entry starts and how many bytes it spans.
 */
public class DictInfo {
	public int mOffset; // dictionary file start position
	public int mSize; // dictionary entry size
}
