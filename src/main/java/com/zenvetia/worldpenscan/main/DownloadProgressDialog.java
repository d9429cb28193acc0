package com.zenvetia.worldpenscan.main;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog shown while the separate C-Pen APK downloads.
 */
public class DownloadProgressDialog extends ProgressDialog {
	/**
	 * Only passes the theme through; all dialog behaviour is the platform ProgressDialog's.
	 */
	public DownloadProgressDialog(Context context, int theme) {
		super(context, theme);
	}
}
