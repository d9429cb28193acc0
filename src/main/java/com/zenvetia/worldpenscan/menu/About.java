/*
 * Shows the app's about screen: on creation it reads the package's version data, builds a combined
 * version string and writes it into the content text view through a formatted string resource,
 * then replaces the action bar with an inflated custom bar whose back area closes the activity.
 * init has to run after setContentView, because it looks up the text view in the inflated layout.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

public class About extends Activity {
	private PreferenceWPSManager mPreferenceWPSManager;

	private TextView mContentTV;

	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		init();
		setActionbar();
	}

	private void init() {
		mPreferenceWPSManager = PreferenceWPSManager.getInstance(About.this);
		mContentTV = (TextView) findViewById(R.id.textview_content);
		PackageInfo packageInfo = null;
		try {
			//Get App version from manifest
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			getPackageManager().getApplicationInfo(getPackageName(), 0);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The displayed version joins three parts with dots, in this order: versionName, the build
		// date from Utility, and the numeric versionCode.
		String versionCode = Integer.toString(packageInfo.versionCode);
		String completeVersionName = packageInfo.versionName + "."
				+ Utility.getBuildDate() + "." + versionCode;
		
		String year = Utility.getBuildYear(About.this);
		
		// The kernel line is added to the same string, so it appears on its own line inside the
		// first format argument.
		completeVersionName += "\nKernel:" + Const.OCR_Kernel;
		
		// about_message must take two format arguments: the version block first and the build year
		// second.
		mContentTV.setText(String.format(
				getString(R.string.about_message), completeVersionName, year));
	}

	private void setActionbar() {
		mActionBar = getActionBar();
		LayoutInflater mInflater = LayoutInflater
				.from(this);
		LinearLayout actionbarLayout = (LinearLayout) mInflater
				.inflate(R.layout.view_web_actionbar_layout, null);
		LinearLayout previousLyt = (LinearLayout) actionbarLayout
				.findViewById(R.id.linearlayout_view_web_previous);
		TextView titleTV = (TextView) actionbarLayout
				.findViewById(R.id.tetxview_title);
		titleTV.setText(getResources().getString(R.string.about_title));

		previousLyt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				About.this.finish();
			}
		});

		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			// The icon, title and home area are turned off, so only the custom view fills the bar.
			mActionBar.setIcon(new ColorDrawable(0x000000));
			
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}
}
