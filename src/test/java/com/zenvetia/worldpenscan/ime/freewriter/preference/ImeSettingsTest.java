package com.zenvetia.worldpenscan.ime.freewriter.preference;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenvetia.worldpenscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImeSettingsTest {

	@Test
	public void inputMethodTogglesAreSaved() {
		// the running IME holds the handwriting settings
		HWSettings.getInstance(RuntimeEnvironment.getApplication(), null);
		// opened from the IME settings hub as NewPPSettingsActivity opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewInputMethodSettingActivity.class);
		ActivityController<NewInputMethodSettingActivity> screen =
				Robolectric.buildActivity(NewInputMethodSettingActivity.class, intent).setup();
		screen.get().findViewById(R.id.pinyin_linearlayout).performClick();
		screen.pause().stop().destroy();

		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("setting_ime_pinyin_key", true));
	}
}
