/*
 * Plain record of one StarDict dictionary's path, file name, name, word count and version.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

public class StarInfo {
	public String mStarDictPath;
  public String mStarDictFileName;
  public String mStarDictName;
  public String mStarWordCount;
  public String mStarVersion;
}
