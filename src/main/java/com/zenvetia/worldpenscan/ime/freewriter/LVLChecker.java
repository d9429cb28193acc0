package com.zenvetia.worldpenscan.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.PreferenceObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;

import java.util.Timer;
import java.util.TimerTask;

public class LVLChecker {

	public static final String LVL_ERROR_TYPE	= "LVL_ERROR_TYPE";

	/**
	 * One fixed id for every notification, so each new licence notice replaces the previous one.
	 */
	private final static int STATUSBAR_NOTIF_ID = 1;

	private final static int DIALOG_ID_LVL_ERROR        = 0;
	private final static int DIALOG_ID_LVL_DISCARD      = 1;
	private final static int DIALOG_ID_LVL_DISCONNECT   = 2;

	static final String TAG = "LVLChecker";

	/**
	 * Static, so they are shared by every reader; the callbacks set them and myFinish clears them
	 * again, so they hold true only while a verdict is being handled.
	 */
	public static boolean mbCheckfinish	= false;
	public static boolean mbLVLCheckOK	= false;
	private Context mContext			= null;
	private LicenseCheckerCallback mLicenseCheckerCallback = null;

	private ProgressDialog myDialog = null;

	private LicenseChecker mChecker = null;
	/**
	 * Set in allow() to a reader over the policy's encrypted preferences; null until the first
	 * allow.
	 */
	private PreferenceObfuscator mPreferences = null;

	private int mLVLCheckCount = 0;

	/** Used to generate encrypted preferences; replace with the app's own salt **/
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static LVLChecker mInstance = null;
	LVLChecker(Context aContext) {

		mContext = aContext;
		String android_id = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);

		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		PPLog.debugLog(TAG,"package name = " + mContext.getPackageName());
		
		final AESObfuscator obfuscator = 
			new AESObfuscator(SALT, mContext.getPackageName(), android_id);
		
		final ServerManagedPolicy serverPolicy =
			new ServerManagedPolicy(mContext, obfuscator);
		
		// The public key comes from the billing_publickey string resource; the checker verifies
		// server responses against it.
		mChecker = new LicenseChecker(mContext, serverPolicy,mContext.getResources().getString(R.string.billing_publickey));
		
		if(myDialog != null) {
			myDialog.dismiss();
		}
	}

	/**
	 * Only the first caller's context is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static LVLChecker getInstance(Context aContext) {
		if(mInstance == null) {
			mInstance = new LVLChecker(aContext);
		}
		return mInstance;
	}

	/**
	 * Receives the checker's verdict; its failure paths pass type 0 (application error), 1
	 * (unlicensed) or 2 (connect failed) to ShowStatusBar and ShowToastDlg.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {
			PPLog.releaseLog(TAG,"allow");
			mbCheckfinish = true;
			String android_id = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			SharedPreferences preferences = mContext.getSharedPreferences("com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
			mPreferences = new PreferenceObfuscator(preferences, new AESObfuscator(SALT, mContext.getPackageName(), android_id));

			String pkg = mPreferences.getString("applicationpackagename", "");
			
			// The match ignores case; a missing key returns the default, and any mismatch starts
			// another check through exeLVLThread instead of finishing.
			if(mContext.getPackageName().compareToIgnoreCase(pkg) == 0) {
				if(myDialog != null) {
					myDialog.dismiss();
				}
				mbLVLCheckOK = true;
				com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.setLVLValid(mContext, 1);
				myFinish();
			} else {
				exeLVLThread();
			}
		}

		/**
		 * Unlike dontAllow and connectFailed, this leaves the stored validity untouched and only
		 * reports type 0.
		 */
		public void applicationError( ApplicationErrorCode errorCode) {
			PPLog.releaseLog(TAG,"applicationError");
			mbCheckfinish = true;
			mbLVLCheckOK = false;
			if(myDialog != null) {
				myDialog.dismiss();
			}
			ShowStatusBar(0);
			ShowToastDlg(0);
			myFinish();
		}

		public void dontAllow() {
			PPLog.releaseLog(TAG,"dontAllow");
			mbCheckfinish = true;
			mbLVLCheckOK = false;
			if(myDialog != null) {
				myDialog.dismiss();
			}
			com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.setLVLValid(mContext, 0);
			ShowStatusBar(1);
			ShowToastDlg(1);
			myFinish();
		}

		/**
		 * Also called directly from checkLVL on the caller's thread when no Google account exists;
		 * stores validity 0 and reports type 2.
		 */
		public void connectFailed() {
			PPLog.debugLog(TAG,"connectFailed");
			mbCheckfinish = true;
			mbLVLCheckOK = false;
			if(myDialog != null) {
				myDialog.dismiss();
			}
			com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.setLVLValid(mContext, 0);
			ShowStatusBar(2);
			ShowToastDlg(2);
			myFinish();
		}
	}

	/**
	 * After a failure, schedules updateInputViewShown 500 ms later on a Timer thread, but only
	 * when the context is the input method service; then clears both flags so the next checkLVL
	 * starts fresh.
	 */
	private void myFinish() {
		PPLog.debugLog(TAG,"myFinish, mbLVLCheckOK=" + mbLVLCheckOK);
		if (mbLVLCheckOK == false) {
			Timer timer = new Timer();
			TimerTask mCheckTask = new TimerTask() {
				@Override
				public void run() {
					if (mContext instanceof FreeWriterIme) {
						((FreeWriterIme) mContext).updateInputViewShown();
					}
				}
			};
			timer.schedule(mCheckTask, 500);
		}
		mbCheckfinish = false;
		mbLVLCheckOK = false;

	}
	/**
	 * Type 0 uses the error title for all three texts, 1 the unlicensed title and body, 2 the
	 * error title with the error body; any other value leaves all three null.
	 */
	private void ShowStatusBar(int type) {
		String ticker	= null;
		String title	= null;
		String content	= null;
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		switch(type) {
		case 0:	// application error
			ticker	= mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
			title	= mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
			content	= mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
			break;
		case 1: // Unlicensed
			ticker	= mContext.getResources().getString(R.string.ids_lvl_statusbar_unlicensed_title);
			title	= mContext.getResources().getString(R.string.ids_lvl_statusbar_unlicensed_title);
			content = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_body);
			break;
		case 2: // connect failed
			ticker	= mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
			title	= mContext.getResources().getString(R.string.ids_lvl_statusbar_error_title);
			content	= mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
			break;
		}
		long when = System.currentTimeMillis();
		Context context = mContext.getApplicationContext();
		NotificationCompat.Builder m = new NotificationCompat.Builder(context);
		Intent notificationIntent = new Intent(mContext, LVLShowError.class);
		// Tapping the notice opens LVLShowError, and setAutoCancel removes it afterwards.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		Notification n = m.setContentIntent(contentIntent).setSmallIcon(R.drawable.hw_notify).setTicker(ticker).setWhen(when).setAutoCancel(true).setContentTitle(title).setContentText(content).build();

		nm.notify(STATUSBAR_NOTIF_ID, n);

	}

	/**
	 * Types 0 and 2 show the same error text and 1 the unlicensed text; any other type shows an
	 * empty toast.
	 */
	private void ShowToastDlg(int type) {
		String message = "";
		switch(type) {
		case 0:
			message	= mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
			break;
		case 1:
			message = mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_body);
			break;
		case 2:
			message	= mContext.getResources().getString(R.string.ids_lvl_dialog_unlicensed_error_body);
			break;

		}
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Builds one of three dialogs by DIALOG_ID; each of its buttons, and the back key, ends in
	 * myFinish.
	 */
	private void CreateAlertDlg(int type) {

		AlertDialog my_alert_dlg = null;
		switch(type) {
		case DIALOG_ID_LVL_ERROR:
			my_alert_dlg = new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.setting_logo)
			.setTitle(R.string.ids_lvl_dialog_error_title)
			.setCancelable(false)
			.setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
			.setPositiveButton(R.string.ids_lvl_dialog_get_button, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://market.android.com/details?id=" + mContext.getPackageName() ) );
					// resolveActivity guards startActivity, so the store page opens only when some
					// app can handle the intent, which avoids ActivityNotFoundException.
					if ( mContext.getPackageManager().resolveActivity( marketIntent, PackageManager.MATCH_DEFAULT_ONLY ) != null ) {
						mContext.startActivity( marketIntent );
					}
					myFinish();
				}
			})
			.setNegativeButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					myFinish();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// setCancelable(false) stops back from cancelling the dialog, so this listener
					// dismisses it itself; returning false leaves the key event unconsumed.
					if(KeyEvent.KEYCODE_BACK== keyCode) {
						dialog.dismiss();
						myFinish();
					}
					return false;
				}
			})
			.create();

			break;

		case DIALOG_ID_LVL_DISCARD:

			my_alert_dlg = new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.setting_logo)
			.setTitle(R.string.ids_lvl_dialog_unlicensed_title)
			.setCancelable(false)
			.setMessage(R.string.ids_lvl_dialog_unlicensed_body)
			.setPositiveButton(R.string.ids_lvl_dialog_get_button, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://market.android.com/details?id=" + mContext.getPackageName() ) );
					if ( mContext.getPackageManager().resolveActivity( marketIntent, PackageManager.MATCH_DEFAULT_ONLY ) != null ) {
						mContext.startActivity( marketIntent );
					}
					myFinish();
				}
			})
			.setNegativeButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					myFinish();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(KeyEvent.KEYCODE_BACK== keyCode) {
						dialog.dismiss();
						myFinish();
					}
					return false;
				}
			})
			.create();

			break;

		case DIALOG_ID_LVL_DISCONNECT:

			my_alert_dlg = new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.setting_logo)
			.setTitle(R.string.ids_lvl_dialog_error_title)
			.setCancelable(false)
			.setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
			.setPositiveButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					myFinish();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(KeyEvent.KEYCODE_BACK== keyCode) {
						dialog.dismiss();
						myFinish();
					}
					return false;
				}
			})
			.create();
			my_alert_dlg.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Scans every account; a type counts when, after lower-casing, it contains the Google account
	 * type, for example com.google.
	 */
	public void checkLVL() {
		PPLog.debugLog(TAG,"checkLVL");
		mbCheckfinish = false;
		mbLVLCheckOK = false;
		Account[] acc =  AccountManager.get(mContext).getAccounts();
		boolean bGoogleAccount = false;
		for(int i = 0; i < acc.length; i++) {
			Account ac = acc[i];
			String type = ac.type;
			if (type.toLowerCase().contains(Const.GOOGLE_ACCOUNT_TYPE)) {
				bGoogleAccount = true;
			}
		}
		
		if (bGoogleAccount) {
			exeLVLThread();
		} else {
			// Runs synchronously, so without a Google account the failure notice appears before
			// checkLVL returns.
			mLicenseCheckerCallback.connectFailed();
		}
	}

	/**
	 * checkAccess runs on a fresh thread, so the caller returns at once and the verdict arrives
	 * later through mLicenseCheckerCallback.
	 */
	private void exeLVLThread() {
		if(myDialog != null) {
			myDialog.dismiss();
		}
		Thread thread = new Thread() {
			public void run() {
				try {
					PPLog.debugLog(TAG,"mLicenseCheckerCallback = " + mLicenseCheckerCallback);
					mChecker.checkAccess(mLicenseCheckerCallback);
				} catch (Exception e) {
					// An exception raised while the check starts is logged and treated as a
					// failure: mbLVLCheckOK is still false, so myFinish schedules the refresh.
					PPLog.releaseLog(TAG,e.getMessage(), e);
					if(myDialog != null)
						myDialog.dismiss();
					myFinish();
				}
			}
		};
		thread.start();
	}
}
