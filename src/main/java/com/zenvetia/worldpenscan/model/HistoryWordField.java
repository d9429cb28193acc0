/*
 * A dictionary entry record with an added int bookmark flag.
 */
package com.zenvetia.worldpenscan.model;

public class HistoryWordField extends DictWordField{

	public int isBookmark;
}
