package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.zenvetia.blemanager.PreferenceInfoManager;
import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.ppbasicsupport.PrivacyPolicyActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.ActivateActivity;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.AdvertisementActivity;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.web.ViewWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// the launcher's settings screen, started as main starts it
@RunWith(RobolectricTestRunner.class)
public class NewSettingsTest {
	@Test
	public void rowsStoreTheirChoicesAndReachThePen() {
		TestStorage.freshPreferences();
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication());
		prefs.setDeviceName("ScanPen");
		prefs.setDeviceAddress("00:11:22:33:44:55");
		prefs.setScanImageQuality(1);
		prefs.setHandedness(2);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		ActivityController<NewSettings> controller = Robolectric.buildActivity(NewSettings.class, intent).setup();
		NewSettings settings = controller.get();

		int speak = prefs.getAutoSpeak();
		settings.findViewById(R.id.auto_speck_linearlayout).performClick();
		assertEquals(speak ^ 1, prefs.getAutoSpeak());

		// translation engine: Baidu is stored as 6 and shown again when the screen comes back
		settings.findViewById(R.id.translator_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_second).performClick();
		assertEquals(6, prefs.getTranslationEngine());
		controller.pause().resume();
		String baidu = settings.getResources().getStringArray(R.array.settings_translation_dictionary_list)[1];
		assertEquals(baidu, ((TextView) settings.findViewById(R.id.translator_sub_textview)).getText().toString());

		settings.findViewById(R.id.encyclopedia_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_second).performClick();
		assertEquals(1, prefs.getSearchDictionary());
		settings.findViewById(R.id.handedness_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_fourth).performClick();
		assertEquals(3, prefs.getHandedness());

		// image quality: the pen gets the handedness with the new scan setting
		settings.findViewById(R.id.image_quality_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_first).performClick();
		assertEquals(0, prefs.getScanImageQuality());
		assertEquals(3, PreferenceInfoManager.getInstance(settings).getHandednessKey());

		// pen info: forget the pen
		settings.findViewById(R.id.scan_info_linearlayout).performClick();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", prefs.getDeviceName());
		assertEquals("", prefs.getDeviceAddress());
	}

	@Test
	public void feedbackMailCarriesTheAppInformation() {
		TestStorage.freshPreferences();
		// the kernel date main reads from the OCR engine at start
		char[] engineDate = new char[128];
		JNIOCRSDK.GetEngineVersion(engineDate);
		Const.OCR_Kernel = new String(engineDate).trim().split(":")[1].trim();
		// the networks carry their type names, as on a device
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo())
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		settings.findViewById(R.id.send_feedback_linearlayout).performClick();

		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(settings.getString(R.string.settings_help_contact_us_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(settings.getString(R.string.app_name) + " 1.0."));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
	}

	@Test
	public void rowsOpenTheirPages() {
		TestStorage.freshPreferences();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		int[] rows = { R.id.about_linearlayout, R.id.instructions_linearlayout, R.id.privacy_policy_linearlayout,
				R.id.more_app_linearlayout, R.id.ime_activate_linearlayout, R.id.stardict_introduction_linearlayout,
				R.id.lingoes_introduction_linearlayout, R.id.qusetionnaire_linearlayout };
		Class<?>[] pages = { About.class, HelpActivity.class, PrivacyPolicyActivity.class, AdvertisementActivity.class,
				ActivateActivity.class, ViewWeb.class, ViewWeb.class, null };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			Intent started = shadowOf(settings).getNextStartedActivity();
			if (pages[i] != null)
				assertEquals(pages[i].getName(), started.getComponent().getClassName());
			else
				assertEquals(settings.getString(R.string.Com_setting_Questionnaire_url), started.getDataString());
			if (rows[i] == R.id.more_app_linearlayout)
				assertTrue(started.getBooleanExtra("IsFromSetting", false));
			if (rows[i] == R.id.lingoes_introduction_linearlayout) {
				assertEquals(settings.getString(R.string.lingoes_direction_address), started.getStringExtra("WEB_ADDRESS"));
				assertEquals(1, started.getIntExtra("WHO_CALL", -1));
			}
		}
	}
}
