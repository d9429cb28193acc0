/*
 * Opens each of fourteen screens in turn, taps the row whose id stands at the same index in rows,
 * and checks that the screen is finishing, so the two arrays must keep the same length and order.
 * Before the loop the test makes the preferences fresh, creates the directories and points
 * Const.SERVICE_HOST at a local server; tearDown clears the host and stops the server.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zenvetia.Screen;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.BillingMain;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
import com.zenvetia.worldpenscan.function.NewScanInput;
import com.zenvetia.worldpenscan.function.NewTranslation;
import com.zenvetia.worldpenscan.function.ScanInputLanguage;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewPPSettingsActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.PPHWSettingsActivity;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The back row of each screen's bar, touched where it shows, closes the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackRowsTest {
	/**
	 * Set inside the test and stopped in tearDown.
	 */
	private ServiceStandIn mServer;

	@After
	public void tearDown() {
		Const.SERVICE_HOST = null;
		mServer.stop();
	}

	@Test
	public void backRowsCloseTheirScreens() throws Exception {
		TestStorage.freshPreferences();
		Utility.initDir(); // as main does at start
		// DetailContent looks its word up again on the web
		mServer = ServiceStandIn.start(0);
		Const.SERVICE_HOST = mServer.url();
		// Every screen gets the same intent; the extras are the ones DetailContent needs, and the
		// other screens receive them too.
		Class<?>[] screens = { BillingMain.class, Bookmark.class, DetailContent.class, History.class,
				NewInputMethodSettingActivity.class, LingoesDictManagement.class, NewCPenBtnBehaviorSetting.class,
				NewSettings.class, NewPPSettingsActivity.class, PPHWSettingsActivity.class, ScanInputLanguage.class,
				StarDictManagement.class, NewTranslation.class, NewScanInput.class };
		// Several settings screens share linearlayout_setting_previous, and NewTranslation and
		// NewScanInput share linearlayout_dictionary_previous.
		int[] rows = { R.id.linearlayout_billing_previous, R.id.linearlayout_bookmark_previous,
				R.id.linearlayout_detail_content_previous, R.id.linearlayout_history_previous,
				R.id.linearlayout_setting_previous, R.id.linearlayout_lingoesdict_management_previous,
				R.id.linearlayout_setting_previous, R.id.linearlayout_setting_previous, R.id.linearlayout_setting_previous,
				R.id.linearlayout_setting_previous, R.id.linearlayout_scan_input_previous,
				R.id.linearlayout_stardict_management_previous, R.id.linearlayout_dictionary_previous,
				R.id.linearlayout_dictionary_previous };
		for (int i = 0; i < screens.length; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens[i])
					// the extras History and Bookmark send DetailContent
					.putExtra("id", "b1").putExtra("data", "apple").putExtra("dataLang", "en").putExtra("trans", "pomme")
					.putExtra("transLang", "fr").putExtra("searchEngine", "Google").putExtra("webContent", "pomme");
			// asSubclass checks that each class is an Activity before building it; setup takes the
			// screen to resumed and visible.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			// The row is looked up from the decor view, so it is found whether it sits in the
			// content or in the action bar.
			Screen.tap(screen.getWindow().getDecorView().findViewById(rows[i]));
			// The screen's simple name is the failure message, naming the screen that stayed open.
			assertTrue(screens[i].getSimpleName(), screen.isFinishing());
		}
	}
}
