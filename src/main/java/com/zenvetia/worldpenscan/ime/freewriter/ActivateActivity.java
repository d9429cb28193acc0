package com.zenvetia.worldpenscan.ime.freewriter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

/**
 * Activates the FreeWriter input method: it opens the system's input method settings until the
 * method is enabled, then asks the user to pick it, and records that it is activated.
 */
public class ActivateActivity extends Activity {
	/**
	 * Saved with the instance state so that coming back from the settings screen after a
	 * recreation still counts as the second visit. Without it, the settings screen would be opened
	 * again in a loop.
	 */
	private boolean mSettingsShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mSettingsShown = savedInstanceState.getBoolean("SettingsShown");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("SettingsShown", mSettingsShown);
	}

	@Override
	protected void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		String id = getImeId(imm);
		if (id == null) {
			// Not enabled yet: the system settings enable it; back here without it, give up.
			if (!mSettingsShown) {
				mSettingsShown = true;
				startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
			} else {
				finish();
			}
			return;
		}
		PreferenceWPSManager.getInstance(this).setFreeWritterEnable(true);
		// The picker is shown only when this method is not already the default input method.
		if (!id.equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)))
			imm.showInputMethodPicker();
		finish();
	}

	/**
	 * The id of this package's input method when it is enabled, else null.
	 */
	private String getImeId(InputMethodManager imm) {
		// The first enabled input method from this package counts as this one.
		for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
			if (info.getPackageName().equals(getPackageName()))
				return info.getId();
		}
		return null;
	}
}
