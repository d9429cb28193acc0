/*
 * Opens the input method's settings screens on a phone-sized native-graphics layout, taps their
 * rows and checks what the default SharedPreferences, the static Settings holder, the dialogs and
 * the started intents show afterwards. Activities are built by hand from the intents that the
 * application shadow recorded, so most tests first empty that queue after setup; the next intent
 * taken is then the one caused by the tap. The keyboard-toggle, hub, help, feedback, handwriting
 * and permission screens are covered. The @After step clears static caches tied to one test's
 * storage, so the next test binds them again to its own application.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenvetia.Screen;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeSettingsTest {

	/**
	 * Runs after each test; without it later tests would reuse cached paths and holders from an
	 * earlier test's folders.
	 */
	@org.junit.After
	public void forgetFileProviderRoots() {
		// FileProvider keeps the roots of the first test's folders for the whole run
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
				androidx.core.content.FileProvider.class, "sCache")).clear();
		// nor a preference holder bound to this test's storage
		org.robolectric.util.ReflectionHelpers.setStaticField(PreferenceWPSManager.class, "mInstance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.zenvetia.worldpenscan.menu.Settings.class, "mSharedPref", null);
	}

	@Test
	public void inputMethodTogglesAreSaved() {
		// the running IME holds the handwriting settings and its own
		HWSettings.getInstance(RuntimeEnvironment.getApplication(), null);
		Settings.getInstance(RuntimeEnvironment.getApplication(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		// opened from the IME settings hub as NewPPSettingsActivity opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewInputMethodSettingActivity.class);
		ActivityController<NewInputMethodSettingActivity> screen =
				Robolectric.buildActivity(NewInputMethodSettingActivity.class, intent).setup();
		// each keyboard's row switches it
		int[][] rows = {{R.id.handwriting_linearlayout, R.id.handwriting_checkbox}, {R.id.zhuyin_linearlayout, R.id.zhuyin_checkbox},
				{R.id.pinyin_linearlayout, R.id.pinyin_checkbox}, {R.id.cangjie_linearlayout, R.id.cangjie_checkbox},
				{R.id.qkcangjie_linearlayout, R.id.qkcangjie_checkbox}, {R.id.voice_linearlayout, R.id.voice_checkbox}};
		String[] keys = {"setting_ime_handwrite_key", "setting_ime_zhuyin_key", "setting_ime_pinyin_key", "setting_ime_cangjie_key",
				"setting_ime_qkcangjie_key", "Voice"};
		// The start state is recorded, so the test holds whatever the defaults are.
		boolean[] was = new boolean[rows.length];
		for (int i = 0; i < rows.length; i++) {
			android.widget.CheckBox box = screen.get().findViewById(rows[i][1]);
			was[i] = box.isChecked();
			Screen.tap(screen.get().findViewById(rows[i][0]));
			// The key is the failure message, so a broken row names itself.
			assertEquals(keys[i], !was[i], box.isChecked());
		}
		// The stored values are read only after the screen's lifecycle ends, so anything saved on
		// pause or later has happened.
		screen.pause().stop().destroy();

		android.content.SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Pinyin starts on, so one tap must have stored false.
		assertFalse(stored.getBoolean("setting_ime_pinyin_key", true));
		for (int i = 0; i < rows.length; i++)
			assertEquals(keys[i], !was[i], stored.getBoolean(keys[i], was[i]));
		// Drops the Settings holder made above so the next test builds its own.
		Settings.releaseInstance();
	}

	@Test
	public void hubRowsAnswerATouch() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// a pen was paired: its details and image quality rows show
		PreferenceWPSManager.getInstance(app).setDeviceName("Scan pen");
		PreferenceWPSManager.getInstance(app).setDeviceAddress("00:11:22:33:44:55");
		// opened from the IME's options key as BaseKeyboard.launchSettings opens it
		NewPPSettingsActivity settings = Robolectric.buildActivity(NewPPSettingsActivity.class,
				new Intent(app, NewPPSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
		org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(app);
		while (shadowApp.getNextStartedActivity() != null) ;

		// the toggles: key sound is stored at once, auto space and Hong Kong characters in the settings
		android.widget.CheckBox sound = settings.findViewById(R.id.setting_sound_checkbox);
		boolean was = sound.isChecked();
		Screen.tap(settings.findViewById(R.id.setting_sound_linearlayout));
		assertEquals(!was, sound.isChecked());
		// The fallback is the old value, so the toggle counts only if it was written at once.
		assertEquals(!was, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Sound", was));
		android.widget.CheckBox space = settings.findViewById(R.id.space_checkbox);
		was = space.isChecked();
		Screen.tap(settings.findViewById(R.id.space_title_linearlayout));
		assertEquals(!was, space.isChecked());
		assertEquals(!was, Settings.getAutoSpace(app));
		android.widget.CheckBox hk = settings.findViewById(R.id.recog_hk_checkbox);
		was = hk.isChecked();
		Screen.tap(settings.findViewById(R.id.recog_hk_linearlayout));
		assertEquals(!was, hk.isChecked());
		// The Hong Kong choice is stored as 1 when on and 0 when off.
		assertEquals(was ? 0 : 1, Settings.getRecogHKPref());

		// the choice dialogs open under their titles
		int[][] choices = {{R.id.keyboard_style_linearlayout, R.string.setting_pp_ime_keyboard_style_title},
				{R.id.image_quality_linearlayout, R.string.Image_Quality}, {R.id.scan_handedness_linearlayout, R.string.settings_scan_handedness}};
		for (int[] row : choices) {
			Screen.tap(settings.findViewById(row[0]));
			assertEquals(app.getString(row[1]), ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
					.findViewById(R.id.textview_title)).getText().toString());
		}
		Screen.tap(settings.findViewById(R.id.pen_detail_linearlayout));
		// The message is the stored name and address on two lines.
		assertEquals("Scan pen\n00:11:22:33:44:55", org.robolectric.Shadows.shadowOf(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the keyboard toggles and About are screens of their own
		Screen.tap(settings.findViewById(R.id.ime_settings_linearlayout));
		// The keyboard toggles and About rows start their own activities instead of opening
		// dialogs.
		assertEquals(NewInputMethodSettingActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		Screen.tap(settings.findViewById(R.id.ime_about_linearlayout));
		assertEquals(com.zenvetia.worldpenscan.menu.About.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpPageAndFeedbackMailWithTheLog() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// a mail app is installed
		Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage("com.google.android.gm").setType("*/*");
		android.content.pm.ResolveInfo gmail = new android.content.pm.ResolveInfo();
		gmail.activityInfo = new android.content.pm.ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "Compose";
		org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, gmail);

		NewPPSettingsActivity settings = Robolectric.buildActivity(NewPPSettingsActivity.class,
				new Intent(app, NewPPSettingsActivity.class)).setup().get();
		org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(app);
		while (shadowApp.getNextStartedActivity() != null) ;
		// the help row opens the handwriting manual page for the locale
		Screen.tap(settings.findViewById(R.id.ime_help_linearlayout));
		// Robolectric does not launch started activities, so the help screen is built from the
		// recorded intent.
		com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity help = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity.class, shadowApp.getNextStartedActivity()).setup().get();
		// The English handwriting manual page is loaded, matching the test's locale.
		org.junit.Assert.assertEquals("http://vendor-help.example/manual/app/WPSX_freewriter/WPS_Handwriting_EN.htm",
				org.robolectric.Shadows.shadowOf((android.webkit.WebView) help.findViewById(R.id.ime_help_view)).getLastLoadedUrl());

		Screen.tap(settings.findViewById(R.id.ime_feedback_linearlayout));

		// the permission screen asks, the user grants
		Intent ask = shadowApp.getNextStartedActivity();
		com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity request = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity.class, ask).setup().get();
		String[] asked = org.robolectric.Shadows.shadowOf(request).getLastRequestedPermission().requestedPermissions;
		org.junit.Assert.assertArrayEquals(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		shadowApp.grantPermissions(asked);
		// Request code 101 with a grant lets the feedback step go on to the mail chooser.
		request.onRequestPermissionsResult(101, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		Intent chooser = shadowApp.getNextStartedActivity();
		// The chooser wraps the mail intent in EXTRA_INTENT.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		org.junit.Assert.assertEquals(app.getString(R.string.setting_pp_ime_feedback_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		android.net.Uri log = (android.net.Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// The log goes as a content Uri from the app's FileProvider authority, not as a file path.
		org.junit.Assert.assertEquals("com.zenvetia.provider.worldpenscan", log.getAuthority());
	}

	/** The handwriting settings, opened from the IME settings hub's handwriting row */
	private static ActivityController<PPHWSettingsActivity> openHandwritingSettings() {
		// Returns the controller after setup but before pause, so the caller decides when the
		// screen saves.
		android.app.Application app = RuntimeEnvironment.getApplication();
		NewPPSettingsActivity settings = Robolectric.buildActivity(NewPPSettingsActivity.class,
				new Intent(app, NewPPSettingsActivity.class)).setup().get();
		org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(app);
		while (shadowApp.getNextStartedActivity() != null) ;
		Screen.tap(settings.findViewById(R.id.handwriting_linearlayout));
		return Robolectric.buildActivity(PPHWSettingsActivity.class, shadowApp.getNextStartedActivity()).setup();
	}

	@Test
	public void handwritingScreenStoresTheFullScreenMode() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ActivityController<PPHWSettingsActivity> hw = openHandwritingSettings();
		android.preference.Preference mode = hw.get().getPreferenceScreen()
				.findPreference(app.getString(R.string.setting_handwriting_multi_recog_key));
		// The click listener is called directly rather than tapping the preference row.
		mode.getOnPreferenceClickListener().onPreferenceClick(mode);
		// "Free writing", the third choice
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_third).performClick();
		hw.pause();

		org.junit.Assert.assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("FullScreenMode", 0));
	}

	@Test
	public void handwritingRowsAreTitledInWords() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// the kernel list's value as stored under its old generated text
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.setting_handwriting_kernel_key), "Hw kernel lists 1").commit();
		ActivityController<PPHWSettingsActivity> hw = openHandwritingSettings();
		com.zenvetia.PreferenceRows.assertTitlesInWords(hw.get());
		// the defaults read as words: blue ink, a 0.6 s wait, the Traditional Chinese kernel
		android.preference.PreferenceScreen rows = hw.get().getPreferenceScreen();
		assertEquals("Blue", rows.findPreference(app.getString(R.string.setting_handwriting_colorimg_key)).getSummary().toString());
		assertEquals("0.6 seconds", rows.findPreference(app.getString(R.string.setting_handwriting_timedelay_key)).getSummary().toString());
		android.preference.ListPreference kernel = org.robolectric.util.ReflectionHelpers.getField(hw.get(), "mHWKernelPref");
		assertEquals("Traditional Chinese", kernel.getSummary().toString());
		hw.pause();
		// After pause the old text has been stored again as the int index 0, the Traditional
		// Chinese kernel.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("hw_kernel_key", -1));
	}

	@Test
	public void aPermissionDeniedAgainAfterItsRationaleIsNotAskedForAgain() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// the rationale was shown and accepted once
		Settings.setPermissionState(app, storage, "Rational");
		NewPPSettingsActivity settings = Robolectric.buildActivity(NewPPSettingsActivity.class,
				new Intent(app, NewPPSettingsActivity.class)).setup().get();
		org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(app);
		while (shadowApp.getNextStartedActivity() != null) ;
		Screen.tap(settings.findViewById(R.id.ime_feedback_linearlayout));
		com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity request = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity.class,
				shadowApp.getNextStartedActivity()).setup().get();
		// denied with "don't ask again": the system offers no rationale any more
		request.onRequestPermissionsResult(101, new String[]{storage}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		org.junit.Assert.assertEquals("Silence", Settings.getPermissionState(app, storage));

		while (shadowApp.getNextStartedActivity() != null) ;
		Screen.tap(settings.findViewById(R.id.ime_feedback_linearlayout));
		// With the state at "Silence", a second tap starts nothing, neither the permission screen
		// nor the chooser.
		org.junit.Assert.assertNull(shadowApp.getNextStartedActivity());
	}
}
