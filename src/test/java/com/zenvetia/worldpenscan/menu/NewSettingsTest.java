/*
 * Robolectric tests of NewSettings on a phone-sized screen with native graphics. Each test seeds
 * or clears PreferenceWPSManager, taps rows through Screen.tap and reads the results back from the
 * same manager or from the intents the activity starts. The first test walks the switches, the
 * list dialogs, image quality, which also writes handedness into PreferenceInfoManager, and
 * forgetting the pen; the second checks the feedback mail; the third checks the page each row
 * opens.
 */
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bralavia.libble.BluetoothLeDataConnectActive;
import com.zenvetia.Screen;
import com.zenvetia.blemanager.PreferenceInfoManager;
import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.ppbasicsupport.PrivacyPolicyActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.IntSupplier;

// the launcher's settings screen, started as main starts it; each row touched where it shows
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewSettingsTest {
	@Test
	public void rowsStoreTheirChoicesAndReachThePen() {
		TestStorage.freshPreferences();
		PreferenceWPSManager prefs = PreferenceWPSManager.getInstance(RuntimeEnvironment.getApplication());
		// A pen name and address are seeded so that the pen info row has a pen to forget at the
		// end.
		prefs.setDeviceName(BluetoothLeDataConnectActive.PEN_NAME);
		prefs.setDeviceAddress("00:11:22:33:44:55");
		// Quality 1 and handedness 2 are seeded so that the later picks, which store 0 and 3, are
		// visible changes.
		prefs.setScanImageQuality(1);
		prefs.setHandedness(2);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		ActivityController<NewSettings> controller = Robolectric.buildActivity(NewSettings.class, intent).setup();
		NewSettings settings = controller.get();

		int speak = prefs.getAutoSpeak();
		Screen.tap(settings.findViewById(R.id.auto_speck_linearlayout));
		// XOR with 1 flips 0 to 1 and 1 to 0, so the row must store the opposite of the value it
		// held before.
		assertEquals(speak ^ 1, prefs.getAutoSpeak());
		// the other switches: the box turns and the row stores its state
		int[] rows = { R.id.auto_store_linearlayout, R.id.traditional_chinese_linearlayout, R.id.hk_voice_linearlayout };
		int[] boxes = { R.id.auto_store_checkbox, R.id.traditional_chinese_checkbox, R.id.hk_voice_checkbox };
		// The getters line up by index with rows and boxes: the traditional Chinese row is read
		// through getRecogHK and the HK voice row through getRecogHKVoice.
		IntSupplier[] stored = { prefs::getAutoStore, prefs::getRecogHK, prefs::getRecogHKVoice };
		for (int i = 0; i < rows.length; i++) {
			CheckBox box = settings.findViewById(boxes[i]);
			boolean was = box.isChecked();
			Screen.tap(settings.findViewById(rows[i]));
			assertEquals(!was, box.isChecked());
			// A box that was checked must store 0 after the tap, and an unchecked one must store
			// 1.
			assertEquals(was ? 0 : 1, stored[i].getAsInt());
		}

		// translation engine: Baidu is stored as 6 and shown again when the screen comes back
		Screen.tap(settings.findViewById(R.id.translator_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_second).performClick();
		assertEquals(6, prefs.getTranslationEngine());
		// Pausing and resuming brings the screen back, and its label is then read from what was
		// stored.
		controller.pause().resume();
		// Item 1 of the list is checked because the second choice was tapped.
		String baidu = settings.getResources().getStringArray(R.array.settings_translation_dictionary_list)[1];
		assertEquals(baidu, ((TextView) settings.findViewById(R.id.translator_sub_textview)).getText().toString());

		Screen.tap(settings.findViewById(R.id.encyclopedia_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_second).performClick();
		// The encyclopedia and handedness lists store the tapped position: the second item gives 1
		// and the fourth gives 3.
		assertEquals(1, prefs.getSearchDictionary());
		Screen.tap(settings.findViewById(R.id.handedness_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_fourth).performClick();
		assertEquals(3, prefs.getHandedness());

		// image quality: the pen gets the handedness with the new scan setting
		Screen.tap(settings.findViewById(R.id.image_quality_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_first).performClick();
		assertEquals(0, prefs.getScanImageQuality());
		// Handedness is picked before image quality, so the value sent with the scan setting must
		// be the 3 just chosen.
		assertEquals(3, PreferenceInfoManager.getInstance(settings).getHandednessKey());

		// pen info: forget the pen
		Screen.tap(settings.findViewById(R.id.scan_info_linearlayout));
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button forgets the pen; the looper is idled so any posted work finishes
		// before both fields are read back empty.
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
		// The engine fills a 128-char buffer; the text after the first colon, trimmed, becomes the
		// kernel date, so the reply must contain a colon or index 1 throws.
		JNIOCRSDK.GetEngineVersion(engineDate);
		Const.OCR_Kernel = new String(engineDate).trim().split(":")[1].trim();
		// the networks carry their type names, as on a device
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each NetworkInfo gets a type name: "WIFI" for the Wi-Fi type and "MOBILE" for every
		// other type.
		for (NetworkInfo info : cm.getAllNetworkInfo())
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		Screen.tap(settings.findViewById(R.id.send_feedback_linearlayout));

		// The feedback row starts a chooser that wraps the ACTION_SEND mail intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(settings.getString(R.string.settings_help_contact_us_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject must begin with the app name, a space and "1.0.".
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(settings.getString(R.string.app_name) + " 1.0."));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
	}

	@Test
	public void rowsOpenTheirPages() {
		TestStorage.freshPreferences();
		// a voice-data installer is on the phone
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "com.google.android.tts";
		installer.activityInfo.name = "InstallVoiceData";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSettings.class);
		NewSettings settings = Robolectric.buildActivity(NewSettings.class, intent).setup().get();
		int[] rows = { R.id.about_linearlayout, R.id.instructions_linearlayout, R.id.privacy_policy_linearlayout,
				R.id.more_app_linearlayout, R.id.ime_activate_linearlayout, R.id.stardict_introduction_linearlayout,
				R.id.lingoes_introduction_linearlayout, R.id.qusetionnaire_linearlayout, R.id.manage_stardict_linearlayout,
				R.id.manage_lingoes_linearlayout };
		// Pages line up by index with rows; null marks the questionnaire row, which opens its URL
		// instead of naming an activity.
		Class<?>[] pages = { About.class, HelpActivity.class, PrivacyPolicyActivity.class, AdvertisementActivity.class,
				ActivateActivity.class, ViewWeb.class, ViewWeb.class, null, StarDictManagement.class,
				LingoesDictManagement.class };
		for (int i = 0; i < rows.length; i++) {
			Screen.tap(settings.findViewById(rows[i]));
			// getNextStartedActivity removes the intent it returns, so each tap's intent is read
			// only once.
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
		// The download row is checked after the loop because it starts an action rather than a
		// named page.
		Screen.tap(settings.findViewById(R.id.download_voice_data_linearlayout));
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());
	}
}
