/*
 * Row type for the dictionary list; isDictionaryGroup picks header or entry handling.
 */
package com.zenvetia.worldpenscan.billing.utility;

public interface DictionaryObject {       
	boolean isDictionaryGroup();
}
