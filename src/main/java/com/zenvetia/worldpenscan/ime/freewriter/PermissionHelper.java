/*
 * Requests runtime permissions for a context that also receives the results. requestPermissions
 * reads each permission's stored state from Settings. If every permission is "Silence", it sends
 * an all-denied result through the static ResultReceiver. Otherwise it starts
 * PermissionRequestActivity, passing the receiver, permissions, request code and rationale
 * messages as intent extras. The activity asks for one permission at a time, using mIndex to track
 * its place, and sends each result back through that receiver. The receiver then calls the
 * context's onRequestPermissionsResult on its main looper. Settings stores "Rational" once the
 * user accepts a rationale dialog, and "Silence" once a permission is denied after that and the
 * system no longer offers a rationale.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.ArrayList;

// 權限
public class PermissionHelper {

	/**
	 * Keys for the intent extras and Bundle entries that requestPermissions,
	 * PermissionRequestActivity and the receiver all share.
	 */
	public static String  PermissionsResultReceiver     = "PERMISSIONS_RESULT_RECEIVER";
	public static String  RequestedPermissions          = "REQUESTED_PERMISSIONS";
	public static String  PermissionsGrantResults       = "PERMISSIONS_GRANT_RESULTS";
	public static String  PermissionsRequestResultCode  = "PERMISSIONS_REQUEST_RESULT_CODE";
	public static String  PermissionRequestRationalMessages = "PERMISSIONS_RATIONAL_MESSAGES";
	private static final String TAG = "PermissionHelper";

	/**
	 * Static and replaced on every requestPermissions call, so only the most recent caller's
	 * receiver gets results from a newly started activity.
	 */
	static ResultReceiver mResultReceiver;

	/**
	 * Shows the permission UI through PermissionRequestActivity unless every permission is
	 * marked "Silence"; in that case denials are reported straight to the context's callback.
	 */
	public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback> void requestPermissions(final T context, String[] permissions, int requestCode, String title, String message, int DenyTimes, String[] rationalMessages){

		//Create a resultReceiver to get the result of requestPermission from PermissionRequestActivity
		mResultReceiver = new ResultReceiver(new Handler(context.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// resultCode is the code given to send(), which is always the request code, so it
				// reaches the callback as its requestCode argument.
				PPLog.releaseLog(TAG, "onReceiveResult, resultCode = " + resultCode);
				String requestedPermissions[];
				int grantResults[];

				requestedPermissions = resultData.getStringArray(RequestedPermissions);
				grantResults = resultData.getIntArray(PermissionsGrantResults);

				((ActivityCompat.OnRequestPermissionsResultCallback)context).onRequestPermissionsResult(resultCode, requestedPermissions, grantResults);
			}
		};

		// Entries start at 0, which equals PERMISSION_GRANTED, and only silenced ones become
		// PERMISSION_DENIED; the array is read only in the all-silenced branch.
		int [] grantResults = new int[permissions.length];
		for( int i = 0; i < permissions.length; i++ )
		{
			grantResults[i] = 0;
		}
		// The activity is skipped only when every permission is marked "Silence".
		boolean bAllSilence = permissions.length > 0;
		// Example: permissions {A, B} where A is "Silence" and B has another state gives
		// bAllSilence false, so the activity handles both and reports A as denied itself. An empty
		// array also takes the activity branch.
		for (int i = 0; i < permissions.length; i++) {
			String mStrValue = Settings.getPermissionState(context, permissions[i]);
			PPLog.debugLog("Alex20180312", "權限 = " + permissions[i] + ", 之前的狀態是? " + mStrValue);

			// Calling equalsIgnoreCase on the literal means a null state simply counts as not
			// silenced.
			if( "Silence".equalsIgnoreCase(mStrValue) ) {
				grantResults[i] = PackageManager.PERMISSION_DENIED;
			} else {
				bAllSilence = false;
			}
		}

		PPLog.debugLog("Alex20180312", "需要啟動授權介面麼? " + !bAllSilence);
		if( !bAllSilence ) {
			Intent intent = new Intent(context, PermissionRequestActivity.class);
			intent.putExtra(PermissionsResultReceiver, mResultReceiver);
			intent.putExtra(RequestedPermissions, permissions);
			intent.putExtra(PermissionsRequestResultCode, requestCode);
			intent.putExtra(PermissionRequestRationalMessages, rationalMessages);
			// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, because
			// startActivity from such a context requires it.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			PPLog.debugLog("Alex20180312", "正在啟動授權介面");
			// If the start fails, the failure is only logged and the callback never receives a
			// result.
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				PPLog.debugLog("Alex20180312", "Cannot start Activity", e);
			}
		} else{
			// Report the silenced permissions as denied without showing any UI
			ArrayList<String> permissionsNotYetRequested = new ArrayList<String>();

			// In this branch every entry is denied, so the list ends up holding all the requested
			// permissions.
			for( int i = 0; i < permissions.length; i++ )
			{
				if( PackageManager.PERMISSION_DENIED == grantResults[i] )
				{
					permissionsNotYetRequested.add(permissions[i]);
				}
			}
			permissionsNotYetRequested.trimToSize();


			if( permissionsNotYetRequested.size() > 0 ) {
				String[] strArrayNotYetRequested = new String[permissionsNotYetRequested.size()];
				int[] intArrayNotYetRequested = new int[permissionsNotYetRequested.size()];

				for (int i = 0; i < permissionsNotYetRequested.size(); i++) {
					strArrayNotYetRequested[i] = permissionsNotYetRequested.get(i);
					intArrayNotYetRequested[i] = PackageManager.PERMISSION_DENIED;
				}

				Bundle mBundle = new Bundle();
				mBundle.putStringArray(RequestedPermissions, strArrayNotYetRequested);
				mBundle.putIntArray(PermissionsGrantResults, intArrayNotYetRequested);

				if (mResultReceiver != null) {
					// With a Handler attached, ResultReceiver.send posts the delivery, so the
					// callback runs later on the main looper rather than inside this call.
					mResultReceiver.send(requestCode, mBundle);
				}
			}
		}
	}



	/**
	 * Handles the permissions one by one. mIndex points at the next unasked position, and
	 * mBooleanNoDismiss marks that a dialog or system request is waiting, so that its result
	 * continues the walk.
	 */
	public static class PermissionRequestActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
		String[] permissions;
		int requestCode;
		int mIndex;
		String[] mRationalMessages;

		private boolean mBooleanNoDismiss = false;

		ResultReceiver resultReceiver;
		Handler handler = new Handler();

		Runnable finishRunnable = new Runnable() {
			@Override
			public void run() {
				PPLog.debugLog("Alex20180312", "PermissionRequestActivity 結束任務.");
				finish();
			}
		};

		@Override
		public void onRequestPermissionsResult(int code, String[] premissions, int[] grantResults) {

			PPLog.debugLog("Alex20180312", "onRequestPermissionsResult, requestCode = " + code);

			// The flag is read and cleared together. When requestRemainingPermissions reports a
			// silenced permission directly, the flag is false, so this call does not recurse and
			// the caller's loop moves on.
			boolean bPending = mBooleanNoDismiss;
			mBooleanNoDismiss = false;

			Bundle mBundle = new Bundle();
			for( int i = 0; i < premissions.length; i++ )
			{
				if( PackageManager.PERMISSION_GRANTED == grantResults[i] ) {
					continue;
				}
				// Only denied permissions reach here. A state of "Rational" means the user
				// accepted the explanation and has still denied the permission.
				String mStrValue = Settings.getPermissionState(this, premissions[i]);
				if( "Rational".equalsIgnoreCase(mStrValue) ) {
					PPLog.releaseLog(PermissionHelper.TAG, "需要再次說服使用者授權 : " + premissions[i]);
					// Denied again after the rationale while the system no longer offers it: the
					// permission is not asked for again.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, premissions[i]))
						Settings.setPermissionState(this, premissions[i], "Silence");
				}
			}
			mBundle.putStringArray(RequestedPermissions, premissions);
			mBundle.putIntArray(PermissionsGrantResults, grantResults);

			PPLog.debugLog("Alex201800312","PermissionRequestActivity.onRequestPermissionsResult, send to receiver");
			// Each call carries a single permission, so the caller's callback runs once per
			// permission, not once per batch.
			if (resultReceiver != null) {
				resultReceiver.send(code, mBundle);
			}
			PPLog.debugLog("Alex201800312","PermissionRequestActivity.onRequestPermissionsResult, calling finish");

			final String TAG = "Alex20180312";
			PPLog.debugLog(TAG, "要求授權結束, Handler = " + handler + ", r = " + finishRunnable);

			// Once every permission has been handled, pending callbacks are removed and the
			// activity closes 500 ms after the last result; otherwise the next one is asked.
			if (bPending && mIndex < permissions.length) {
				requestRemainingPermissions();
			} else if (mIndex >= permissions.length && handler != null && finishRunnable != null) {
				// Removing earlier finish posts means only one finish happens, 500 ms after the
				// final result.
				handler.removeCallbacksAndMessages(null);
				PPLog.debugLog(TAG, "要求授權結束, 500ms 之後結束");
				handler.postDelayed(finishRunnable, 500);
			}
		}

		@Override
		protected void onStart() {
			super.onStart();
			PPLog.debugLog("Alex20180312", "開始進行授權");

			// onStart runs each time the activity becomes visible, and each run rereads the extras
			// and restarts the walk at the first permission.
			resultReceiver = getIntent().getParcelableExtra(PermissionsResultReceiver);
			permissions = getIntent().getStringArrayExtra(RequestedPermissions);
			requestCode = getIntent().getIntExtra(PermissionsRequestResultCode, 0);
			mRationalMessages = getIntent().getStringArrayExtra(PermissionRequestRationalMessages);
			mIndex = 0;
			requestRemainingPermissions();
		}

		private void requestRemainingPermissions() {
			// Messages are indexed by permission position, so a shown rationale needs an entry at
			// that index.
			String[] permissionRequestRationalMessages = mRationalMessages;

			//Identify missing permissions
			int index = mIndex;
			while( index < permissions.length ) {
				final String permission = permissions[index];
				// mIndex moves past this permission before any asynchronous step, so the later
				// result resumes at the next one.
				mIndex = index + 1;
				PPLog.debugLog("Alex20180312", "目前要求的權限是 : " + permission);
				//Check which permission we must request
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					mBooleanNoDismiss = true;

					final int mIntRequestCode = requestCode;

					AlertDialog.Builder mMsgDialog = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
					mMsgDialog.setIcon(R.drawable.play_icon);
					mMsgDialog.setMessage(permissionRequestRationalMessages[index]);
					mMsgDialog.setNegativeButton(R.string.buttonTitlePermissionDenied, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onRequestPermissionsResult(mIntRequestCode, new String[] {permission}, new int[] { PackageManager.PERMISSION_DENIED });
						}
					});
					mMsgDialog.setPositiveButton(this.getString(R.string.buttonTitlePermissionGranted), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// 儲存整個權限設定是否已詢問使用者
							Settings.setPermissionState(PermissionRequestActivity.this, permission, "Rational");
							ActivityCompat.requestPermissions(PermissionRequestActivity.this, new String[]{permission}, mIntRequestCode);
						}
					});
					// Cancelling closes the activity without sending results for the permissions
					// not yet asked.
					mMsgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					});
					mMsgDialog.setTitle(Utility.getAPPName(this));
					AlertDialog mMsg = mMsgDialog.create();
					mMsg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					mMsg.show();
					// The walk pauses here until a button produces a result.
					return;

				} else {
					String mStrValue = Settings.getPermissionState(this, permission);
					// 權限未被設為靜默，直接要求授權
					if (!"Silence".equalsIgnoreCase(mStrValue)) {
						mBooleanNoDismiss = true;
						ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
						return;
					} else {
						// 權限已被設為靜默, 回報權限設定為拒絕
						onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] { PackageManager.PERMISSION_DENIED });
					}
				}

				// Reached only after a silenced permission is reported, so the loop moves straight
				// on to the next permission.
				index++;
			}
		}

		@Override
		public void onPause()
		{
			super.onPause();

			PPLog.debugLog("Alex20180312", "PermissionRequestActivity.onPause executed. mBooleanNoDismiss = " + mBooleanNoDismiss);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}
	}
}
