/*
 * Runs Android runtime permission requests through a helper activity and hands the outcome to the
 * caller's own onRequestPermissionsResult. requestPermissions wraps the caller in a ResultReceiver
 * on its main looper. It packs that receiver, the permissions, the request code and the rationale
 * messages into Intent extras, then starts PermissionRequestActivity in a new task. In onStart the
 * activity shows a rationale dialog for each permission that the system says needs one. It issues
 * the system request once all of them are confirmed, or at once when none is shown, sends each
 * result back through the receiver and finishes 300 ms later.
 */
package com.zenvetia.ppbasicsupport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getSimpleName();
    /**
     * Keys shared by the Intent extras written in requestPermissions and read in onStart, and by
     * the result Bundle sent back through the receiver.
     */
    public static String PermissionsResultReceiver = "PERMISSIONS_RESULT_RECEIVER";
    public static String RequestedPermissions = "REQUESTED_PERMISSIONS";
    public static String PermissionsGrantResults = "PERMISSIONS_GRANT_RESULTS";
    public static String PermissionsRequestResultCode = "PERMISSIONS_REQUEST_RESULT_CODE";
    public static String PermissionRequestRationalMessages = "PERMISSIONS_RATIONAL_MESSAGES";
    /**
     * Holds the receiver built by the latest requestPermissions call; each call replaces it.
     */
    static ResultReceiver mResultReceiver;

    public static class PermissionRequestActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
        private AlertDialog mRationalMessageDialog;
        ResultReceiver resultReceiver;
        String[] permissions;
        int requestCode;
        private boolean mBooleanNoDismiss = false;
        /**
         * Position in permissions while onStart loops; it also indexes the rationale message
         * array, so the two arrays must line up entry for entry.
         */
        private int mPermissionIndex = 0;
        /**
         * Set once the system request is issued; onPause reads it to decide whether to queue a
         * finish.
         */
        private boolean mBoolRequestIssued = false;
        /**
         * Counts positive clicks on rationale dialogs; the system request is issued only once this
         * reaches the number of rationale dialogs shown.
         */
        private int mConfirmedAgain = 0;
        /**
         * Copied from the local count after the loop ends; the click listeners read it only after
         * onStart returns, so it is already set when they compare against it.
         */
        private int mRationalDialogCount = 0;

        /**
         * Called by the system with the real outcome, and also by a rationale dialog's negative
         * button with a single permission marked PERMISSION_DENIED. After the Bundle goes to the
         * caller, any pending finish is removed and one new finish is queued, so several results
         * within 300 ms finish the activity only once.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            mBooleanNoDismiss = false;
            Bundle bundle = new Bundle();
            bundle.putStringArray(RequestedPermissions, permissions);
            bundle.putIntArray(PermissionsGrantResults, grantResults);

            if (resultReceiver != null)
                resultReceiver.send(requestCode, bundle);

            if (mRationalMessageDialog != null) {
                mRationalMessageDialog.dismiss();
                mRationalMessageDialog = null;
            }

            if (mHandler != null && mFinishRunnable != null) {
                mHandler.removeCallbacks(mFinishRunnable);
                mHandler.postDelayed(mFinishRunnable, 300);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            this.resultReceiver = getIntent().getParcelableExtra(PermissionsResultReceiver);
            this.permissions = getIntent().getStringArrayExtra(RequestedPermissions);
            this.requestCode = getIntent().getIntExtra(PermissionsRequestResultCode, 0);

            String[] permissionRationalMessages = getIntent().getStringArrayExtra(PermissionRequestRationalMessages);

            mPermissionIndex = 0;
            mConfirmedAgain = 0;

            int shownRationalDialogCount = 0;
            for (final String permission: permissions) {
                // With permissions {A, B} where only B needs a rationale, one dialog is shown
                // using message index 1, because mPermissionIndex still advances past A.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PermissionRequestActivity.this);
                    builder.setCancelable(false);

                    builder.setIcon(R.drawable.app_icon);

                    builder.setMessage(permissionRationalMessages[this.mPermissionIndex]);

                    builder.setNegativeButton(R.string.buttonTitlePermissionDenied, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onRequestPermissionsResult(requestCode, new String[] {permission}, new int[]{PackageManager.PERMISSION_DENIED});
                        }
                    });

                    builder.setPositiveButton(getString(R.string.buttonTitlePermissionGranted), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBooleanNoDismiss = false;
                            // Example: two dialogs shown gives a target of 2. The first confirm
                            // brings the count to 1 and waits; the second brings it to 2 and
                            // requests the whole permissions array, not only the permissions that
                            // had a dialog.
                            mConfirmedAgain++;

                            // Request once every rationale dialog has been confirmed
                            if (mConfirmedAgain > 0 && mConfirmedAgain >= mRationalDialogCount) {
                                mBoolRequestIssued = true;
                                ActivityCompat.requestPermissions(PermissionRequestActivity.this, permissions, requestCode);
                            }
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();

                            finish();
                        }
                    });

                    builder.setTitle(getResources().getString(R.string.app_name));

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);

                    alertDialog.show();

                    shownRationalDialogCount++;
                }

                mPermissionIndex++;
            }
            mRationalDialogCount = shownRationalDialogCount;

            if (shownRationalDialogCount == 0) {
                // No rationale needed, request the permissions directly.
                mBoolRequestIssued = true;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // The activity finishes 300 ms later only when it is paused before any request is
            // issued and before any rationale is confirmed. Once the system request is issued, for
            // example while its dialog covers this activity, nothing is queued here.
            if (!mBoolRequestIssued && mConfirmedAgain == 0)
                mHandler.postDelayed(mFinishRunnable, 300);
        }

        /**
         * Bound to the constructing thread's looper. Together with mFinishRunnable it forms the
         * single delayed-finish path shared by onPause and onRequestPermissionsResult.
         */
        Handler mHandler = new Handler();
        Runnable mFinishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
    }

    /**
     * The type bound makes the caller both a Context, to start the activity, and the callback for
     * results. FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity Context.
     */
    public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback>void requestPermissions(T context, final String[] permissions, int requestCode, final String title, final String message, int resourceId, final String[] permissionMessages) {
        mResultReceiver = new ResultReceiver(new Handler(context.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                PPLog.releaseLog(TAG, "onReceiveResult, resultCode = " + resultCode);
                // Runs on the caller's main looper, so the callback runs on that thread;
                // resultCode is the request code the activity passed to send.
                String[] permissions = resultData.getStringArray(RequestedPermissions);
                int[] grantResults = resultData.getIntArray(PermissionsGrantResults);

                ((ActivityCompat.OnRequestPermissionsResultCallback)context).onRequestPermissionsResult(resultCode, permissions, grantResults);
            }
        };

        Intent mRedirectIntent = new Intent(context, PermissionRequestActivity.class);
        mRedirectIntent.putExtra(PermissionsResultReceiver, mResultReceiver);
        mRedirectIntent.putExtra(RequestedPermissions, permissions);
        mRedirectIntent.putExtra(PermissionsRequestResultCode, requestCode);
        mRedirectIntent.putExtra(PermissionRequestRationalMessages, permissionMessages);

        mRedirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mRedirectIntent);
    }

}
