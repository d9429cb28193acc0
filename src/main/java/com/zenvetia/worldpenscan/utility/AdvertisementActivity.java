/*
 * Shows a web page from the address Utility.getAdUrl gives, routed through Const.serviceUrl, with
 * two buttons that each store a value under the REMIND_ME_LATER preference and close the screen.
 * onCreate wires the buttons, hides them when the launching intent carries IsFromSetting as true,
 * sets up and loads the WebView, then installs a custom action bar whose back area closes the
 * screen. The hardware back key walks the page history before closing. onResume and onPause toggle
 * the shared Global.mIsAppRunning flag, onResume also clears main.mIsShowAD, and onDestroy tears
 * the WebView down.
 */
package com.zenvetia.worldpenscan.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.main.main;

public class AdvertisementActivity extends Activity {

	private final String TAG = "Advertisement";
	private final boolean DEBUG = false;
	
	/**
	 * Kept in a field because onKeyDown reads its history and onDestroy must detach and destroy
	 * it.
	 */
	private WebView mWebView;
    private LinearLayout webViewPlaceholder = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_layout);
		
		// Defaults to false, so the button row stays visible unless the caller passes true.
		final boolean isFromSetting = getIntent().getBooleanExtra("IsFromSetting", false);
		Button remindMeLater = (Button)findViewById(R.id.ad_remind_button);
		remindMeLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AdvertisementActivity.this);
		        final SharedPreferences.Editor mEditor = mPrefs.edit();
		        // The editor is filled on the UI thread and only the commit runs on a new thread,
		        // so finish() below does not wait for the disk write.
		        mEditor.putInt(Const.REMIND_ME_LATER, 5);
		        Thread storeSharedPreferencesThread = new Thread(new Runnable() {
		            public void run() {
		                mEditor.commit();
		            }
		        });
		        storeSharedPreferencesThread.start();
				finish();
			}
		});
		Button skipAdBtn = (Button)findViewById(R.id.ad_skip_button);
		skipAdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AdvertisementActivity.this);
		        final SharedPreferences.Editor mEditor = mPrefs.edit();
		        // Same pattern as the remind button, but stores -1 instead of 5.
		        mEditor.putInt(Const.REMIND_ME_LATER, -1);
		        Thread storeSharedPreferencesThread = new Thread(new Runnable() {
		            public void run() {
		                mEditor.commit();
		            }
		        });
		        storeSharedPreferencesThread.start();
				finish();
			}
		});
		if(isFromSetting){
			LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.ad_button_linerlayout);
			buttonLayout.setVisibility(View.GONE);
		}
		
        mWebView = (WebView) findViewById(R.id.ad_webView);
        webViewPlaceholder = (LinearLayout) findViewById(R.id.ad_webView_holder);
		String url ;
		url = Utility.getAdUrl(this);
        WebSettings webSettings = mWebView.getSettings();
        // Overview mode together with a wide viewport lays the page out at its own width and
        // starts it zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        mWebView.loadUrl(Const.serviceUrl(url));
        
        setActionbar();
	}
	
	private ActionBar mActionBar;
	private void setActionbar() {
        mActionBar = getActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated with no parent, so its layout params are supplied when it is set as the custom
        // view below.
        LinearLayout viewWeb_layout = (LinearLayout)mInflater.inflate(R.layout.view_web_actionbar_layout, null);
        LinearLayout viewWeb_previous = (LinearLayout)viewWeb_layout.findViewById(R.id.linearlayout_view_web_previous);
        TextView viewWeb_title = (TextView) viewWeb_layout.findViewById(R.id.tetxview_title);
        viewWeb_title.setText(getResources().getString(R.string.settings_help_new_appinfo));
        viewWeb_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // getActionBar() returns null when the theme has no action bar; then the inflated bar and
        // its click listener are never shown.
        if (mActionBar != null) {
	        mActionBar.setDisplayShowCustomEnabled(true);
	        mActionBar.setCustomView(viewWeb_layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
	        // If use owner draw, we should setIcon(transparent) to hide logo
	        mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
	        mActionBar.setDisplayShowTitleEnabled(false);
	        mActionBar.setDisplayShowHomeEnabled(false);
	    }
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back goes one page back while the WebView has history, otherwise closes; returning true
	   // consumes the key so the default back handling does not also run.
	   if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
		    if (mWebView.canGoBack()) {
		    	mWebView.goBack();
		    } else {
		    	finish();
		    }
		    return true;
	   }
	    return super.onKeyDown(keyCode, event);
    }

	@Override
    protected void onResume() {
        super.onResume();
        Global.mIsAppRunning = true;
        main.mIsShowAD = false;
    }
    
	@Override
    protected void onPause() {
    	super.onPause();
    	Global.mIsAppRunning = false;
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
        Utility.unbindDrawables(mWebView);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // The WebView is detached from its holder before destroy(), which the platform expects to
        // be called on a view already removed from the hierarchy.
        webViewPlaceholder.removeView(mWebView);
        mWebView.removeAllViews();
        mWebView.destroy();
        // Only a request to the runtime; a collection is not guaranteed.
        System.gc();
	}

	private void log(String msg) {
		// DEBUG is a constant false, so this writes nothing.
		if (DEBUG) 
			Log.d(TAG, "Engine " + msg);
	}
}
