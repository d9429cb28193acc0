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

	@org.junit.After
	public void forgetFileProviderRoots() {
		// FileProvider keeps the roots of the first test's folders for the whole run
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
				androidx.core.content.FileProvider.class, "sCache")).clear();
	}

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
		settings.findViewById(R.id.ime_help_linearlayout).performClick();
		com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity help = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity.class, shadowApp.getNextStartedActivity()).setup().get();
		org.junit.Assert.assertEquals("http://vendor-help.example/manual/app/WPSX_freewriter/WPS_Handwriting_EN.htm",
				org.robolectric.Shadows.shadowOf((android.webkit.WebView) help.findViewById(R.id.ime_help_view)).getLastLoadedUrl());

		settings.findViewById(R.id.ime_feedback_linearlayout).performClick();

		// the permission screen asks, the user grants
		Intent ask = shadowApp.getNextStartedActivity();
		com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity request = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity.class, ask).setup().get();
		String[] asked = org.robolectric.Shadows.shadowOf(request).getLastRequestedPermission().requestedPermissions;
		org.junit.Assert.assertArrayEquals(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		shadowApp.grantPermissions(asked);
		request.onRequestPermissionsResult(101, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		Intent chooser = shadowApp.getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		org.junit.Assert.assertEquals(app.getString(R.string.setting_pp_ime_feedback_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		android.net.Uri log = (android.net.Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		org.junit.Assert.assertEquals("com.zenvetia.provider.worldpenscan", log.getAuthority());
	}

	@Test
	public void handwritingScreenStoresTheFullScreenMode() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		NewPPSettingsActivity settings = Robolectric.buildActivity(NewPPSettingsActivity.class,
				new Intent(app, NewPPSettingsActivity.class)).setup().get();
		org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(app);
		while (shadowApp.getNextStartedActivity() != null) ;
		settings.findViewById(R.id.handwriting_linearlayout).performClick();
		ActivityController<PPHWSettingsActivity> hw =
				Robolectric.buildActivity(PPHWSettingsActivity.class, shadowApp.getNextStartedActivity()).setup();
		android.preference.Preference mode = hw.get().getPreferenceScreen()
				.findPreference(app.getString(R.string.setting_handwriting_multi_recog_key));
		mode.getOnPreferenceClickListener().onPreferenceClick(mode);
		// "Free writing", the third choice
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_third).performClick();
		hw.pause();

		org.junit.Assert.assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("FullScreenMode", 0));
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
		settings.findViewById(R.id.ime_feedback_linearlayout).performClick();
		com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity request = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.PermissionHelper.PermissionRequestActivity.class,
				shadowApp.getNextStartedActivity()).setup().get();
		// denied with "don't ask again": the system offers no rationale any more
		request.onRequestPermissionsResult(101, new String[]{storage}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		org.junit.Assert.assertEquals("Silence", Settings.getPermissionState(app, storage));

		while (shadowApp.getNextStartedActivity() != null) ;
		settings.findViewById(R.id.ime_feedback_linearlayout).performClick();
		org.junit.Assert.assertNull(shadowApp.getNextStartedActivity());
	}
}
