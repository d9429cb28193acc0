/*
 * Checks FreeWriter's activation flow under Robolectric. On setup, while the input method is not
 * yet enabled, the activity opens the system input-method settings and the PreferenceWPSManager
 * flag stays false. Once the shadow InputMethodManager lists FreeWriterIme as enabled, a pause and
 * resume makes the activity record the flag and finish.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

	@Test
	public void activationEnablesTheInputMethodThenRecordsIt() {
		ActivityController<ActivateActivity> controller = Robolectric.buildActivity(ActivateActivity.class).setup();
		ActivateActivity activity = controller.get();
		// not enabled yet: the system's input method settings open
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(PreferenceWPSManager.getInstance(activity).getFreeWritterEnable());

		// the user enables FreeWriter there and comes back
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The enabled list gets one entry with this app's package and FreeWriterIme's class, as
		// the system lists it after the user switches FreeWriter on.
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
				activity.getPackageName(), FreeWriterIme.class.getName(), "FreeWriter", null)));
		// Pause then resume is the return from the settings screen, the point at which the
		// activity looks again.
		controller.pause().resume();
		assertTrue(PreferenceWPSManager.getInstance(activity).getFreeWritterEnable());
		assertTrue(activity.isFinishing());
	}
}
