/*
 * Shows a help page in a WebView, with a close button that calls finish(). onCreate inflates the
 * layout and wires that button. It then picks one of three page names from the country of the
 * current configuration's locale, appends the name to a fixed base, and loads the result after
 * passing it through Const.serviceUrl. onDestroy unbinds the layout's drawables and then destroys
 * the WebView.
 */
package com.zenvetia.worldpenscan.ime.freewriter.manual;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;

public class HelpActivity extends Activity {

	static private final boolean DEBUG = false;
	static private final String  TAG   = "HelpActivity";
	
	WebView mWebView   = null;
	ImageButton mCloseBtn = null;
	String mUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sensor orientation lets the page rotate with the device; onConfigurationChanged sets the
		// same value again after each change it receives.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.help);
		
		mWebView = (WebView)findViewById(R.id.ime_help_view);
		
		mCloseBtn = (ImageButton)findViewById(R.id.help_close_button);
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
            finish();
	        }			 
		});
		mUrl = "http://vendor-help.example/manual/app/WPSX_freewriter";
		Configuration config = getResources().getConfiguration();
		// Only the country code counts, compared case-insensitively: "CN" picks the CHS page, "TW"
		// or "HK" the CHT page, and anything else, including an empty country, the EN page; for
		// example a country of "hk" loads the CHT page.
		String locale = config.locale.getCountry();
		if (locale.compareToIgnoreCase("CN") == 0)
		{
			mUrl += "/WPS_Handwriting_CHS.htm";
		}	
		else if (locale.compareToIgnoreCase("TW") == 0 || locale.compareToIgnoreCase("HK") == 0)
		{
			mUrl += "/WPS_Handwriting_CHT.htm";
		}
		else
		{
			mUrl += "/WPS_Handwriting_EN.htm";
		}
		mWebView.loadUrl(com.zenvetia.worldpenscan.utility.Const.serviceUrl(mUrl));
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    this.mCloseBtn.invalidate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	@Override
	protected void onDestroy() {
		// Drawables are unbound while the views still exist, before the superclass tears down; the
		// WebView is destroyed afterwards and the field nulled so a repeated call skips it.
		Utility.unbindDrawables(findViewById(R.id.help_relative_layout));
		super.onDestroy();
		if(mWebView != null )
		{
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	/**
	 * With DEBUG false this writes nothing; setting DEBUG to true sends each message to the debug
	 * log under TAG.
	 */
	void log( String msg) { if( DEBUG ) Log.d(TAG, msg); }
}
