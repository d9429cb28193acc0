/*
 * Each test builds one information page from a plain intent and checks what it shows: About's
 * text, or the address its WebView was last told to load.
 */
package com.zenvetia.worldpenscan.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenvetia.ppbasicsupport.PrivacyPolicyActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Utility;
import com.zenvetia.worldpenscan.web.ViewWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// About, the manual, the privacy policy and the dictionary introductions, started as NewSettings starts them
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
	/**
	 * The intent names only the activity; the test of the introduction page adds its own extras.
	 */
	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	@Test
	public void aboutShowsVersionBuildDateAndYear() {
		About about = Robolectric.buildActivity(About.class, intent(About.class)).setup().get();
		String text = ((TextView) about.findViewById(R.id.textview_content)).getText().toString();
		// The version must read "1.0.", then the build date, then ".300", then a newline and
		// "Kernel:".
		assertTrue(text, text.contains("1.0." + Utility.getBuildDate() + ".300\nKernel:"));
		assertTrue(text, text.contains(Utility.getBuildYear(about)));
	}

	@Test
	public void helpLoadsTheManualOfTheLocale() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent(HelpActivity.class)).setup().get();
		String url = shadowOf((WebView) help.findViewById(R.id.wps_help_view)).getLastLoadedUrl();
		// The test runs in Robolectric's default English locale, so the address expected is the
		// English manual's.
		assertEquals("http://manual.example/manual/app/WPSBT/Android/v2.2/WPSBT_ENG.htm", url);
	}

	@Test
	public void privacyPolicyLoadsThePolicyPage() {
		PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent(PrivacyPolicyActivity.class)).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.privacy_policy_ime_help_view)).getLastLoadedUrl();
		assertEquals("http://docs.example/manual/Privacy_Policy/Privacy_ENG.htm", url);
	}

	@Test
	public void introductionLoadsTheGivenAddress() {
		// The address comes from the same string resource that NewSettings' Lingoes introduction
		// row sends.
		String address = RuntimeEnvironment.getApplication().getString(R.string.lingoes_direction_address);
		Intent i = intent(ViewWeb.class).putExtra("WEB_ADDRESS", address).putExtra("WHO_CALL", 1);
		ViewWeb page = Robolectric.buildActivity(ViewWeb.class, i).setup().get();
		// The page must load exactly the address it was given in WEB_ADDRESS.
		assertEquals(address, shadowOf((WebView) page.findViewById(R.id.view_web_webview)).getLastLoadedUrl());
	}
}
