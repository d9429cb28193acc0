package com.zenvetia.fileexplorer;

import android.os.AsyncTask;

// a thumbnail task started for one list row, kept so it can be cancelled when the row is reused
public class FERecordTask {
	/**
	 * Package-private, read directly by the explorer code in this package.
	 */
	int position;
	AsyncTask asyncTask;

	public FERecordTask(int position, AsyncTask task) {
		this.position = position;
		this.asyncTask = task;
	}
}
