package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// NewSettings' "button action" row and the screen it opens
@RunWith(RobolectricTestRunner.class)
public class PenButtonTest {
	@Test
	public void choicesAreStoredForTheScreensThatReadThem() {
		TestStorage.freshPreferences();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		settings.findViewById(R.id.button_action_linearlayout).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(NewCPenBtnBehaviorSetting.class.getName(), started.getComponent().getClassName());

		NewCPenBtnBehaviorSetting pen = Robolectric.buildActivity(NewCPenBtnBehaviorSetting.class, started).setup().get();
		pen.findViewById(R.id.translation_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_third).performClick();
		pen.findViewById(R.id.data_input_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_seven).performClick();

		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(pen);
		assertEquals(2, prefs.getBehaviorTransKey());
		assertEquals(6, prefs.getBehaviorDataInputKey());
		// the old screens read the same keys
		assertEquals(2, CPenBtnBehaviorSetting.getBehaviorOnTrans(pen));
		assertEquals(6, CPenBtnBehaviorSetting.getBehaviorOnScan(pen));
		assertEquals(pen.getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[2],
				((TextView) pen.findViewById(R.id.translation_sub_textview)).getText().toString());
	}
}
