package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenvetia.Screen;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

// NewSettings' "button action" row and the screen it opens, their rows touched where they show
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenButtonTest {
	@Test
	public void choicesAreStoredForTheScreensThatReadThem() {
		TestStorage.freshPreferences();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		Screen.tap(settings.findViewById(R.id.button_action_linearlayout));
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(NewCPenBtnBehaviorSetting.class.getName(), started.getComponent().getClassName());

		NewCPenBtnBehaviorSetting pen = Robolectric.buildActivity(NewCPenBtnBehaviorSetting.class, started).setup().get();
		Screen.tap(pen.findViewById(R.id.dictionary_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_second).performClick();
		Screen.tap(pen.findViewById(R.id.translation_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_third).performClick();
		Screen.tap(pen.findViewById(R.id.data_input_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_seven).performClick();

		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(pen);
		assertEquals(1, prefs.getBehaviorDictKey());
		assertEquals(2, prefs.getBehaviorTransKey());
		assertEquals(6, prefs.getBehaviorDataInputKey());
		// the old screens read the same keys
		assertEquals(2, CPenBtnBehaviorSetting.getBehaviorOnTrans(pen));
		assertEquals(6, CPenBtnBehaviorSetting.getBehaviorOnScan(pen));
		assertEquals(pen.getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[2],
				((TextView) pen.findViewById(R.id.translation_sub_textview)).getText().toString());
	}
}
