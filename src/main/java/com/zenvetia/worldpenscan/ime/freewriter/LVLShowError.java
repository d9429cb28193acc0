/*
 * Shows one of three licence dialogs, chosen by the integer extra LVL_ERROR_TYPE of the launching
 * intent, and finishes the activity once the user answers or presses back. The constructor starts
 * myThread, which posts a message through EHandler. Handling that message calls myShowDlg, which
 * reads the extra and calls showDialog, and the framework then builds the dialog in
 * onCreateDialog. The dialog IDs double as the extra's accepted values.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.zenvetia.worldpenscan.R;

public class LVLShowError extends Activity {

	static final String TAG = "LVLShowError";

	private myThread mShowThread = null;

	// dialog ID
	private static final int DIALOG_ID_LVL_ERROR = 0;
	private static final int DIALOG_ID_LVL_DISCARD = 1;
	private static final int DIALOG_ID_LVL_DISCONNECT = 2;

	class myThread extends Thread {
		private EHandler mHandler;

		@Override
		public void run() {
			Looper looper;

			// This thread is started from the constructor without Looper.prepare, so myLooper()
			// returns null here and the handler binds to the main looper, putting the dialog work
			// on the UI thread.
			looper = Looper.myLooper();

			// Without a looper on this thread, post to the main thread instead
			Looper mainLooper = Looper.getMainLooper();
			if (looper == null) {
				mHandler = new EHandler(mainLooper);
			} else {
				mHandler = new EHandler(looper);
			}
			mHandler.removeMessages(0);
			// EHandler ignores the message's what value and shows the dialog for any message it
			// receives.
			Message message = mHandler.obtainMessage(1);
			mHandler.sendMessage(message);
		}
	}

	class EHandler extends Handler {
		public EHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			myShowDlg();
		}
	}

	/**
	 * The dialog is requested through a queued handler message rather than directly. The main
	 * thread handles that message only after it finishes its current work, so myShowDlg does not
	 * run inside the constructor.
	 */
	public LVLShowError() {
		mShowThread = new myThread();
		mShowThread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this the first time each ID is shown. ERROR and DISCONNECT share a
		// title and message, DISCARD uses the unlicensed text, and DISCONNECT offers only a quit
		// button.
		switch (id) {
		case DIALOG_ID_LVL_ERROR:
			return new AlertDialog.Builder(
					this)
					.setIcon(R.drawable.setting_logo)
					.setTitle(R.string.ids_lvl_dialog_error_title)
					.setCancelable(false)
					.setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
					.setPositiveButton(R.string.ids_lvl_dialog_get_button,
							new DialogInterface.OnClickListener() {
								// Opens this package's store listing. Before starting it,
								// resolveActivity with MATCH_DEFAULT_ONLY checks that some
								// default-category activity can handle the view intent. The
								// activity finishes whether or not the page opened.
								public void onClick(DialogInterface dialog,
										int which) {
									final Intent intent_browser = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/details?id="
													+ getPackageName()));
									if (getPackageManager().resolveActivity(
											intent_browser,
											PackageManager.MATCH_DEFAULT_ONLY) != null) {
										startActivity(intent_browser);
									}
									finish();
								}
							})
					.setNegativeButton(R.string.ids_lvl_dialog_quit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setOnKeyListener(new OnKeyListener() {
						// setCancelable(false) stops back from cancelling the dialog, so this
						// listener handles back itself by dismissing and finishing. Returning
						// false leaves the key event unconsumed.
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								dialog.dismiss();
								finish();
								break;
							}
							return false;
						}
					}).create();

		case DIALOG_ID_LVL_DISCARD:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.setting_logo)
					.setTitle(R.string.ids_lvl_dialog_unlicensed_title)
					.setCancelable(false)
					.setMessage(R.string.ids_lvl_dialog_unlicensed_body)
					.setPositiveButton(R.string.ids_lvl_dialog_get_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									final Intent intent_browser = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/details?id="
													+ getPackageName()));
									if (getPackageManager().resolveActivity(
											intent_browser,
											PackageManager.MATCH_DEFAULT_ONLY) != null) {
										startActivity(intent_browser);
									}
									finish();
								}
							})
					.setNegativeButton(R.string.ids_lvl_dialog_quit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								dialog.dismiss();
								finish();
								break;
							}
							return false;
						}
					}).create();

		case DIALOG_ID_LVL_DISCONNECT:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.setting_logo)
					.setTitle(R.string.ids_lvl_dialog_error_title)
					.setCancelable(false)
					.setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
					.setPositiveButton(R.string.ids_lvl_dialog_quit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								dialog.dismiss();
								finish();
								break;
							}
							return false;
						}
					}).create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * An absent extra defaults to the error dialog. A value outside 0 to 2 is passed on and falls
	 * through to super.onCreateDialog.
	 */
	private void myShowDlg() {
		Intent intent;
		intent = getIntent();
		int errorType = intent.getIntExtra("LVL_ERROR_TYPE",
				DIALOG_ID_LVL_ERROR);
		showDialog(errorType);
	}
}
