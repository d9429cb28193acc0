/*
 * Holds a word's text, its start and end offsets and a float x-axis distance for its left edge.
 */
package com.zenvetia.worldpenscan.model;

public class WordNode {
  public String data = "";
  public int start = 0;  //offset
  public int end = 0;
  public float leftBound = 0f; //X axis distance
  
  public WordNode(String str){
    data = str;
  }

}
