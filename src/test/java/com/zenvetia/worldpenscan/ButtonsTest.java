/*
 * Renders each function screen at the phone size with native graphics and checks that its buttons
 * can be told apart. For image buttons, the colour at pixel (8,8) of each image must differ from
 * every other listed button on that screen. For the advertisement, its two buttons must show
 * different non-empty words, and a tap on the remind button must finish the screen. Before opening
 * the screens, the test points Const.SERVICE_HOST at a local service, mounts external storage and
 * runs the main screen's directory, OCR core and config set-up; @After clears the host and stops
 * the service.
 */
package com.zenvetia.worldpenscan;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenvetia.Screen;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
import com.zenvetia.worldpenscan.function.Dictionary;
import com.zenvetia.worldpenscan.function.NewScanInput;
import com.zenvetia.worldpenscan.function.NewTranslation;
import com.zenvetia.worldpenscan.function.ScanInput;
import com.zenvetia.worldpenscan.ime.freewriter.manual.HelpActivity;
import com.zenvetia.worldpenscan.menu.Bookmark;
import com.zenvetia.worldpenscan.menu.DetailContent;
import com.zenvetia.worldpenscan.menu.History;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.menu.VoiceRecord;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.utility.AdvertisementActivity;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The function buttons of each screen, rendered at 480x800: each shows a word or an image of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screen.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonsTest {
	/**
	 * Each test must start the service, because stopService calls stop on it without a null check.
	 */
	private ServiceStandIn service;

	@After
	public void stopService() {
		// The host is reset to null, so later tests no longer send their lookups to this service.
		Const.SERVICE_HOST = null;
		service.stop();
	}

	private static Activity start(Class<? extends Activity> screen, Intent intent) {
		// setClass replaces any component on the given intent and keeps its extras; setup runs the
		// activity through resume and makes it visible.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** Each button shows a solid image whose colour no other of these buttons shows. */
	private static void assertToldApart(Activity screen, int... ids) {
		Map<Integer, String> shown = new HashMap<Integer, String>();
		for (int id : ids) {
			String name = screen.getResources().getResourceEntryName(id);
			Drawable image = ((ImageButton) screen.findViewById(id)).getDrawable();
			assertNotNull(name + " shows no image", image);
			// One pixel near the top left stands for the whole image, which relies on each image
			// being a single solid colour. The cast throws if the image is not a BitmapDrawable.
			// put returns the earlier button's name when two colours match, which fails the check.
			int colour = ((BitmapDrawable) image).getBitmap().getPixel(8, 8);
			assertNull(name + " looks like another button", shown.put(colour, name));
		}
	}

	@Test
	public void everyButtonShowsAWordOrAnImageOfItsOwn() throws Exception {
		// the lookups the screens start go to the local stand-in of the web services
		service = ServiceStandIn.start(0);
		Const.SERVICE_HOST = service.url();
		// what main's InitTask does before the tiles open
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Utility.initDir();
		OcrecogModel.initCoreFiles(RuntimeEnvironment.getApplication());
		Settings.initConfig(RuntimeEnvironment.getApplication());

		// Each call starts a fresh screen and checks only the buttons listed for it; NewScanInput
		// lists seven buttons here.
		assertToldApart(start(NewScanInput.class, new Intent()), R.id.scaninput_funbtn_copyall, R.id.scaninput_funbtn_clear,
				R.id.scaninput_funbtn_undo_redo, R.id.scaninput_funbtn_voice, R.id.scaninput_funbtn_save, R.id.scaninput_funbtn_share,
				R.id.scaninput_funbtn_text_size);
		assertToldApart(start(ScanInput.class, new Intent()), R.id.menu_imageButton, R.id.scaninput_funbtn_copyall, R.id.scaninput_funbtn_clear,
				R.id.scaninput_funbtn_undo_redo, R.id.scaninput_funbtn_voice, R.id.scaninput_funbtn_save, R.id.scaninput_funbtn_share);
		assertToldApart(start(NewTranslation.class, new Intent()), R.id.translation_funbtn_clear, R.id.translation_funbtn_undo_redo,
				R.id.translation_funbtn_voice, R.id.translation_funbtn_save, R.id.translation_funbtn_share, R.id.translation_funbtn_text_size);
		// not made visible: its layout listener asks for a new layout on every pass
		Activity dictionary = Robolectric.buildActivity(Dictionary.class, new Intent(RuntimeEnvironment.getApplication(), Dictionary.class))
				.create().start().postCreate(null).resume().get();
		// Nine buttons are checked, including the menu and billing buttons, on the resumed
		// activity.
		assertToldApart(dictionary, R.id.menu_imageButton, R.id.web_add_bookmark, R.id.dictionary_show_langbtn, R.id.dictionary_voice, R.id.dictionary_bookmark,
				R.id.dictionary_google_search, R.id.dictionary_wiki_search, R.id.dictionary_youtube_search, R.id.lang_billing_button);
		assertToldApart(start(Bookmark.class, new Intent()), R.id.bookmark_delete, R.id.bookmark_save, R.id.bookmark_share,
				R.id.actionbar_sort_mechanism_button, R.id.bookmark_select_all);
		// the extras History and Bookmark send
		Intent word = new Intent().putExtra("id", "b1").putExtra("data", "apple").putExtra("dataLang", "en").putExtra("trans", "pomme")
				.putExtra("transLang", "fr").putExtra("searchEngine", "Google").putExtra("webContent", "<p>pomme</p>").putExtra("useLocalTTS", 0);
		// DetailContent is started with the word extras built above.
		assertToldApart(start(DetailContent.class, word), R.id.bookmark_detail_voice, R.id.bookmark_detail_google, R.id.bookmark_detail_wiki,
				R.id.bookmark_detail_youtube, R.id.bookmark_detail_switch_dict);
		assertToldApart(start(VoiceRecord.class, new Intent()), R.id.voicerecord_record, R.id.voicerecord_play, R.id.voicerecord_delete,
				R.id.voicerecord_share, R.id.voicerecord_list, R.id.voicerecord_finish);
		// Both dictionary managers are checked on the same two ids within their own layouts.
		assertToldApart(start(StarDictManagement.class, new Intent()), R.id.dictionary_import, R.id.dictionary_delete);
		assertToldApart(start(LingoesDictManagement.class, new Intent()), R.id.dictionary_import, R.id.dictionary_delete);
		assertToldApart(start(History.class, new Intent()), R.id.history_clear_button);
		assertToldApart(start(HelpActivity.class, new Intent()), R.id.help_close_button);

		Activity ad = start(AdvertisementActivity.class, new Intent());
		// These are text buttons, so they are compared by their words rather than by image colour.
		String remind = ((Button) ad.findViewById(R.id.ad_remind_button)).getText().toString();
		String skip = ((Button) ad.findViewById(R.id.ad_skip_button)).getText().toString();
		assertTrue("the advertisement's buttons show no word", remind.length() > 0 && skip.length() > 0);
		assertNotEquals(remind, skip);
		// Screen.tap also checks that the button shows, is at least 40 px high and lies inside its
		// window before touching it.
		Screen.tap(ad.findViewById(R.id.ad_remind_button));
		assertTrue(ad.isFinishing());
	}
}
