/*
 * Shows one web page inside the app under a custom action bar whose title depends on the caller
 * code. onCreate reads both extras, configures the WebView and loads the address through
 * Const.serviceUrl, then builds the bar. The back key walks back through the page history before
 * leaving. onDestroy detaches the WebView from its holder and destroys it.
 */
package com.zenvetia.worldpenscan.web;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;

/**
 * Shows the page given by the "WEB_ADDRESS" extra; "WHO_CALL" names the caller: 0 StarDict
 * introduction, 1 Lingoes introduction.
 */
public class ViewWeb extends Activity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_web);

		// This may be null when the extra is absent; then no page is loaded, but the screen and
		// the bar still show.
		String url = getIntent().getStringExtra("WEB_ADDRESS");
		// This defaults to 0, so a missing extra gives the StarDict title.
		int whoCall = getIntent().getIntExtra("WHO_CALL", 0);

		mWebView = (WebView) findViewById(R.id.view_web_webview);
		WebSettings webSettings = mWebView.getSettings();
		// A wide viewport with overview mode lays the page out at its own width and zooms it out
		// to fit the screen.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing links
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());
		if (url != null)
			mWebView.loadUrl(Const.serviceUrl(url));

		// Any value other than 1, such as 0 or 2, gives the StarDict title.
		setActionbar(whoCall == 1 ? R.string.lingoes_dictionaries_management : R.string.stardict_dictionaries_management);
	}

	private void setActionbar(int titleId) {
		ActionBar actionBar = getActionBar();
		// The bar is inflated without a parent; setCustomView below gives it layout params that
		// fill the bar's width and height.
		LinearLayout viewWeb_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_web_actionbar_layout, null);
		LinearLayout viewWeb_previous = (LinearLayout) viewWeb_layout.findViewById(R.id.linearlayout_view_web_previous);
		TextView viewWeb_title = (TextView) viewWeb_layout.findViewById(R.id.tetxview_title);
		viewWeb_title.setText(getResources().getString(titleId));
		viewWeb_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Without an action bar the layout is built but never shown, so its back area cannot be
		// reached.
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(viewWeb_layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the pages visited in this WebView; only when there is no
		// earlier page does the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// After the superclass call, the WebView is removed from view_web_holder first and only
		// then destroyed.
		super.onDestroy();
		((LinearLayout) findViewById(R.id.view_web_holder)).removeView(mWebView);
		mWebView.destroy();
	}
}
