/*
 * Defines distinct int codes for telling download, delete and language-swap outcomes apart in
 * messages.
 */
package com.zenvetia.worldpenscan.model;

public class HandleMsgID {
	public static final int MSG_DOWNLOAD_SUCCESS = 0x00000001;
	public static final int MSG_DICT_DELETE_SUCCESS = 0x00000002;

	public static final int MSG_DOWNLOAD_FAIL = 0x00000003;

	public static final int MSG_DICT_UILANG_EXCHANGE = 0x00000004;


}
