/*
 * Shows the help manual in a WebView, choosing the page from the configuration locale's country
 * code and loading it through Const.serviceUrl. It installs the same style of custom action bar as
 * the about screen, whose back area finishes the activity. Orientation is kept following the
 * sensor, the shared running flag is set while the screen is resumed, and the web view is
 * destroyed in onDestroy.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;

public class HelpActivity extends Activity {
	private WebView mHelpWebView = null;
	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation follows the sensor, and onConfigurationChanged applies this again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setContentView(R.layout.wps_help);
		mHelpWebView = (WebView) findViewById(R.id.wps_help_view);

		// The comparisons ignore case. CN selects the CHS page, TW or HK the CHT page, ja, jp or
		// jpn the JPN page, ko, kr or kor the KOR page, and any other code the ENG page.
		String str = getResources().getConfiguration().locale.getCountry();
		Log.d("HelpActivity", " localestr = " + str);
		String helpHtml = null;
		if (str.compareToIgnoreCase("CN") == 0) {
			helpHtml = "http://manual.example/manual/app/WPSBT/Android/v2.2/" + "WPSBT_CHS.htm";
		} else if ((str.compareToIgnoreCase("TW") == 0)
				|| (str.compareToIgnoreCase("HK") == 0)) {
			helpHtml = "http://manual.example/manual/app/WPSBT/Android/v2.2/" + "WPSBT_CHT.htm";
		} else if ((str.compareToIgnoreCase("ja") == 0)
				|| (str.compareToIgnoreCase("jp") == 0)
				|| (str.compareToIgnoreCase("jpn") == 0)) {
			helpHtml = "http://manual.example/manual/app/WPSBT/Android/v2.2/" + "WPSBT_JPN.htm";
		} else if ((str.compareToIgnoreCase("ko") == 0)
				|| (str.compareToIgnoreCase("kr") == 0)
				|| (str.compareToIgnoreCase("kor") == 0)) {
			helpHtml = "http://manual.example/manual/app/WPSBT/Android/v2.2/" + "WPSBT_KOR.htm";
		} else {
			helpHtml = "http://manual.example/manual/app/WPSBT/Android/v2.2/" + "WPSBT_ENG.htm";
		}

		if (mHelpWebView != null && helpHtml != null) {
			// The page address is passed through Const.serviceUrl rather than loaded as it is.
			mHelpWebView.loadUrl(Const.serviceUrl(helpHtml));
		}
		setActionbar();

	}

	private void setActionbar() {
		mActionBar = getActionBar();
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout actionbarLayout = (LinearLayout) mInflater.inflate(
				R.layout.view_web_actionbar_layout, null);

		LinearLayout previousLyt = (LinearLayout) actionbarLayout
				.findViewById(R.id.linearlayout_view_web_previous);
		TextView titleTV = (TextView) actionbarLayout
				.findViewById(R.id.tetxview_title);
		titleTV.setText(getResources().getString(R.string.menu_help_text));

		previousLyt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				HelpActivity.this.finish();
			}
		});
		// When the action bar exists, the custom view is placed at full size, and the icon, title
		// and home area are turned off.
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

			mActionBar.setIcon(new ColorDrawable(0x000000));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app as running while this screen is in the foreground; onPause clears the
		// flag.
		Global.mIsAppRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.mIsAppRunning = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Back finishes the activity directly, and the event is still passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		switch (keyCoder) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCoder, event);
	}

	@Override
	protected void onDestroy() {
		// Drawables under the web container are unbound before the superclass teardown. After it,
		// the WebView is destroyed and its reference cleared.
		Utility.unbindDrawables(findViewById(R.id.web_container));
		super.onDestroy();
		if (mHelpWebView != null) {
			mHelpWebView.destroy();
			mHelpWebView = null;
		}
	}
}
