/*
 * Holds a sentence's text, its start and end offsets and the WordNode list of its words. Offsets
 * start at zero and the list starts empty.
 */
package com.zenvetia.worldpenscan.model;

import java.util.ArrayList;

public class SentenceNode {
  public String data = "";
  public int start = 0;  //offset
  public int end = 0;
  public ArrayList<WordNode> words = new ArrayList<WordNode>();
  
  public SentenceNode(String str){
    data = str;    
  }

}
