/*
 * Shows the app's online privacy policy and asks the user to accept it. The activity picks a
 * policy page from the locale's country and loads it in a WebView, with the layout's buttons
 * hidden. The static promptForPrivacyPolicy shows a non-cancelable accept-or-refuse dialog
 * whenever the stored privacy flag is false. Its link button opens this activity when a network is
 * connected. The static mDialog is shared between calls, so a new prompt replaces one still
 * showing.
 */
package com.zenvetia.ppbasicsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class PrivacyPolicyActivity extends Activity {

    private static final String TAG = "PrivacyPolicyActivity";
    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;
    private Button mAcceptBtn;
    private Button mRejectBtn;
    /**
     * Static, so it outlives the activity that showed it; each new prompt dismisses a prior one
     * still showing, and the accept and refuse buttons clear it.
     */
    private static AlertDialog mDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setContentView(R.layout.privacy_policy_help);

        mWebView = (WebView) findViewById(R.id.privacy_policy_ime_help_view);

        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);
        mAcceptBtn = (Button) findViewById(R.id.btn_accept_terms);
        mRejectBtn = (Button) findViewById(R.id.btn_reject_terms);

        // The accept, reject and close buttons from the layout stay hidden; only the page is
        // shown.
        mAcceptBtn.setVisibility(View.GONE);
        mRejectBtn.setVisibility(View.GONE);
        mCloseBtn.setVisibility(View.GONE);

        mUrl = "http://docs.example/manual/Privacy_Policy";

        // Matched case-insensitively, so for example "hk" or "HK" selects Privacy_CHT.htm. Any
        // unlisted country, such as "US", falls back to Privacy_ENG.htm.
        String country = this.getResources().getConfiguration().locale.getCountry();
        if (country.compareToIgnoreCase("CN") == 0) {
            mUrl += "/Privacy_CHS.htm";
        } else if (country.compareToIgnoreCase("TW") == 0 || country.compareToIgnoreCase("HK") == 0) {
            mUrl += "/Privacy_CHT.htm";
        } else if (country.compareToIgnoreCase("JA") == 0 || country.compareToIgnoreCase("JP") == 0 || country.compareToIgnoreCase("JAP") == 0) {
            mUrl += "/Privacy_JP.htm";
        } else if (country.compareToIgnoreCase("KO") == 0 || country.compareToIgnoreCase("KR") == 0 || country.compareToIgnoreCase("KOR") == 0) {
            mUrl += "/Privacy_KR.htm";
        } else {
            mUrl += "/Privacy_ENG.htm";
        }

        mWebView.loadUrl(com.zenvetia.worldpenscan.utility.Const.serviceUrl(mUrl));           //加载在线网页
    }

    @Override
    public void onPause() {
        super.onPause();
        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies sensor-driven orientation after the change is handled.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onDestroy() {

        // Detaches background drawables and removes child views while the layout still exists,
        // before the WebView itself is destroyed and dropped.
        Utility.unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Returns the flag as read before any dialog is shown, so it is false whenever the prompt
     * appears, even if the user accepts later; work that must follow acceptance goes in r.
     * Accepting stores true and runs r on a new background thread unless the activity is
     * finishing. Refusing stores false, finishes this activity and those below it with the same
     * affinity, then exits the process.
     */
    protected static boolean promptForPrivacyPolicy(final Activity activity, @Nullable final Runnable r) {
        final boolean HAS_PRIVACY_STATEMENT_ACCEPTED;
        HAS_PRIVACY_STATEMENT_ACCEPTED = PreferenceInfoManager.getInstance(activity).getPrivacyValue();
        if (!HAS_PRIVACY_STATEMENT_ACCEPTED) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout privacyPolicyStatement = (LinearLayout) layoutInflater.inflate(R.layout.prompt_for_privace_policy, null);
            TextView msgView = (TextView) privacyPolicyStatement.findViewById(R.id.textView_prompt_for_privacy_policy);

            msgView.setText(activity.getString(R.string.Com_Prompt_for_Privacy_Policy_message));

            Button btnLaunchVisitingPrivacyPolicy = (Button) privacyPolicyStatement.findViewById(R.id.btn_launch_privacy_policy_display);

            mDialog = new AlertDialog.Builder(activity)
                    .setView(privacyPolicyStatement)
                    .setPositiveButton(activity.getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            PreferenceInfoManager.getInstance(activity).setPrivacyValue(true);

                            if (r != null) {
                                if (!activity.isFinishing()) {
                                    Thread thread = new Thread(r);
                                    thread.start();
                                }
                            }

                            mDialog = null;
                        }
                    }).setNegativeButton(activity.getString(R.string.eula_refuse), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            PreferenceInfoManager.getInstance(activity).setPrivacyValue(false);

                            mDialog = null;

                            activity.finishAffinity();
                            System.exit(0);
                        }
                    }).setCancelable(false).create();

            // The link button is optional in the layout. Opening the policy dismisses the prompt
            // without storing an answer, so the flag stays false and the next call prompts again.
            // With no network, only a short toast appears and the prompt stays.
            if (btnLaunchVisitingPrivacyPolicy != null) {
                btnLaunchVisitingPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (NetworkUtil.isConnected(activity) == true) {
                            Intent intent = new Intent();

                            intent.setClass(activity, PrivacyPolicyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            activity.startActivity(intent);

                            mDialog.dismiss();
                        } else {
                            if (!activity.isFinishing()) {
                                Toast.makeText(activity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // A finishing activity can't host the dialog, so it stays unshown although mDialog
            // still references it.
            if (!activity.isFinishing()) {
                mDialog.show();
            }
        }

        return HAS_PRIVACY_STATEMENT_ACCEPTED;
    }

}
