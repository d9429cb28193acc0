/*
 * Drives the main activity under Robolectric. setUp prepares the host for each test: it clears
 * singletons and static flags by reflection, gives the data directory ample space, mounts external
 * storage, turns the location providers on, enables Bluetooth LE, binds BluetoothService and
 * points Const.SERVICE_HOST at a local ServiceStandIn server, which tearDown stops. Each test
 * starts main through start, then acts on its views, dialogs and the pen scan callbacks, and
 * checks what main shows and which activities it asks to start. The helpers read Robolectric's
 * shadows: latestAlert and dismissAll work on the shown dialogs, and nextStarted and clearStarted
 * on the queue of started intents. idle advances the paused main looper in virtual time, while
 * waitFor also sleeps in real time so that other threads can finish.
 */
package com.zenvetia.worldpenscan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bralavia.libble.BluetoothLeDataConnectActive;
import com.zenvetia.Screen;
import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.BluetoothManager;
import com.zenvetia.blemanager.BluetoothService;
import com.zenvetia.blemanager.TrendScanPen;
import com.zenvetia.stub.DownloadStandIn;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.stub.TrackerStandIn;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.function.Dictionary;
import com.zenvetia.worldpenscan.function.NewTranslation;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.menu.Bookmark;
import com.zenvetia.worldpenscan.menu.History;
import com.zenvetia.worldpenscan.menu.NewSettings;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.utility.AdvertisementActivity;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.TipActivityV110;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The launcher as Android starts it. The test plays the host: storage, location, Bluetooth with
 * the stand-in pen, and the local stand-ins of the web services.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Created new for each test and deleted afterwards; the bookmark-import and download tests
	 * keep their files under it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Robolectric application, set in setUp and used for strings, system services and
	 * preferences.
	 */
	private Context context;
	/**
	 * Local web service started in setUp and stopped in tearDown.
	 */
	private ServiceStandIn services;
	/**
	 * Holds the controller of the last activity that start built, so a test can pause and resume
	 * that same activity; a second start replaces it.
	 */
	private ActivityController<main> controller;

	@Before
	public void setUp() throws Exception {
		// The cached preference singleton is set to null so that no instance from an earlier test
		// carries over into this one.
		setStatic(PreferenceWPSManager.class, "mInstance", null);
		// FileProvider keeps the roots of the first app it served; this test's storage is new
		((java.util.Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
		// The Bluetooth-side singletons are cleared the same way, through one mInstance field per
		// class in this array.
		for (Class<?> c : new Class<?>[]{BluetoothMain.class, BluetoothManager.class, TrendScanPen.class,
				com.zenvetia.blemanager.PreferenceInfoManager.class}) {
			setStatic(c, "mInstance", null);
		}
		// The cached adapter, the settings preferences and the pairing and BLE-discovery flags are
		// static as well; clearing them lets each test begin with no pairing or discovery in
		// progress.
		setStatic(BluetoothManager.class, "mBluetoothAdapter", null);
		setStatic(Settings.class, "mSharedPref", null);
		setStatic(BluetoothManager.class, "mIsPairing", false);
		setStatic(BluetoothManager.class, "mIsBLEDiscover", false);

		context = RuntimeEnvironment.getApplication();
		// Registers equal total, free and available block counts for the data directory; the
		// low-storage test registers 100 instead of 100000 so that main reports too little space.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both location providers are on by default; when they are off, main asks for location
		// before it opens a Bluetooth-gated screen, as the tiles test shows.
		setLocation(true);
		// Declares Bluetooth LE support and turns the default adapter on, so that the pen code
		// finds a usable adapter.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Creates the real BluetoothService and hands its binder to Robolectric, so that a
		// bindService call from main for this component connects to this instance.
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothService.class), service.onBind(null));

		// With port 0 the server takes any free port. Its URL becomes the host the app calls, and
		// the tracker hit list is emptied so that only this test's hits count.
		services = ServiceStandIn.start(0);
		Const.SERVICE_HOST = services.url();
		TrackerStandIn.HITS.clear();
	}

	@After
	public void tearDown() {
		// Const.SERVICE_HOST is static, so it is reset before the server goes away.
		Const.SERVICE_HOST = null;
		services.stop();
	}

	/**
	 * Checks the first launch end to end: the home tiles show, the battery is hidden and the
	 * switch is off; then the advert and the four-page tips start in that order, the OCR core
	 * files get installed, and a second launch starts nothing and keeps a stored setting.
	 */
	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstStartShowsHomeScreenTipsAndAdvertThenInitialisesTheOcrEngine() throws Exception {
		// as on a phone, only declared screens can be started
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Because checkActivities(true) makes a start of an undeclared activity throw, the two
		// starts checked below also prove that both screens are declared.
		main activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dict_RelativeLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.trans_RelativeLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.datainput_RelativeLayout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cpen_battery).getVisibility());
		// The switch's tag holds its on state: FALSE until a pen connects and TRUE afterwards, as
		// the pen test checks.
		assertEquals(Boolean.FALSE, activity.findViewById(R.id.main_bt_switch_btn).getTag());

		// Started intents come back in the order main asked for them, so the advert must precede
		// the tips.
		Intent advert = nextStarted(activity);
		assertEquals(AdvertisementActivity.class.getName(), advert.getComponent().getClassName());
		Intent tips = nextStarted(activity);
		assertEquals(TipActivityV110.class.getName(), tips.getComponent().getClassName());
		assertEquals(4, tips.getIntegerArrayListExtra("TIP_IMAGE_LIST").size());
		// the tips are paged through; the close button shows on the last one and closes them
		TipActivityV110 tip = Robolectric.buildActivity(TipActivityV110.class, tips).setup().visible().get();
		ViewPager pager = tip.findViewById(R.id.tip_main_frame);
		View close = tip.getWindow().getDecorView().findViewById(R.id.linearlayout_tip_down);
		// One indicator child per tip image, matching the four images in the extra.
		assertEquals(4, ((ViewGroup) tip.getWindow().getDecorView().findViewById(R.id.tip_main_indicator)).getChildCount());
		// The loop checks that close is hidden on pages 0, 1 and 2 and moves one page on each
		// time, so after it the pager stands on page 3, the last one.
		for (int page = 1; page < 4; page++) {
			assertFalse(close.isShown());
			pager.setCurrentItem(page);
			// Lets the page change settle before the next check.
			idle(1);
		}
		// Taps the close row, which is shown now that the last page is current.
		Screen.tap(close);
		assertTrue(tip.isFinishing());

		// Polls for up to 20 seconds for the OCR core files, running the main looper between
		// checks, since the setup may finish off the main thread.
		waitFor(() -> OcrecogModel.isCoreFilesExist(context));
		assertTrue(Const.OCR_Kernel.length() > 0);

		// a later start of the app (a new process) shows neither the tips nor the advert again and
		// keeps the settings that only a first run converts
		PreferenceWPSManager.getInstance(context).setScanInputRecogLanguage("ja");
		// Nulling the cached settings preferences stands for a new process that must read them
		// again; the "ja" value just written stays in storage.
		setStatic(Settings.class, "mSharedPref", null);
		main again = start(new Intent(Intent.ACTION_MAIN));
		// No started intent at all: neither the advert nor the tips come back.
		assertNull(nextStarted(again));
		assertEquals("ja", PreferenceWPSManager.getInstance(context).getScanInputRecogLanguage());
	}

	/**
	 * With only 100 blocks registered, main stops at start with an error dialog offering contact
	 * and confirm buttons, and no OCR core files get installed.
	 */
	@Test
	public void lowStorageStopsTheStartWithTheInitialisingError() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
		start(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = latestAlert();
		assertEquals(context.getString(R.string.initializing_error), shadowOf(dialog).getMessage().toString());
		assertEquals(context.getString(R.string.settings_help_contact_us),
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals(context.getString(R.string.confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(OcrecogModel.isCoreFilesExist(context));
	}

	/**
	 * Gated tiles check location first and then whether a pen is connected or was ever paired
	 * before their screen opens; the three top icons open their screens without any gate.
	 */
	@Test
	public void tilesAndIconsOpenTheirScreensThroughThePenGates() {
		main activity = start(new Intent(Intent.ACTION_MAIN));
		// Drops the advert and tips started at launch and their dialogs, so the next intent and
		// the latest dialog come from this test's taps.
		clearStarted(activity);
		dismissAll();

		// location off: the tap asks for location and is not used up
		setLocation(false);
		// The intent queue is not checked after this tap; the same tile is tapped again once
		// location is back on.
		activity.findViewById(R.id.dict_RelativeLayout).performClick();
		idle(1);
		assertEquals(context.getString(R.string.Com_Enable_Location_Service_To_Use_Bluetooth),
				shadowOf(latestAlert()).getMessage().toString());
		setLocation(true);

		// pen not connected: a warning first, then the dictionary opens on cancel
		activity.findViewById(R.id.dict_RelativeLayout).performClick();
		idle(1);
		assertEquals(context.getString(R.string.bt_warning_msg), shadowOf(latestAlert()).getMessage().toString());
		// Also pins the English wording of the warning under the default locale.
		assertEquals("Bluetooth is off or the scan pen is not connected. Turn on Bluetooth to use the pen.",
				shadowOf(latestAlert()).getMessage().toString());
		// The negative button dismisses the warning and still opens the dictionary.
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Dictionary.class.getName(), nextStarted(activity).getComponent().getClassName());

		// a pen never paired: translation asks for one and opens nothing
		activity.findViewById(R.id.trans_RelativeLayout).performClick();
		idle(1);
		// setPenExist has not been called yet, so translation refuses until a pen has been paired
		// once.
		assertEquals(context.getString(R.string.bt_pen_must_be_paired), shadowOf(latestAlert()).getMessage().toString());
		assertNull(nextStarted(activity));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// A value of 1 records that a pen was paired; with it the translation tile opens directly,
		// although no pen is connected.
		PreferenceWPSManager.getInstance(context).setPenExist(1);
		activity.findViewById(R.id.trans_RelativeLayout).performClick();
		idle(1);
		assertEquals(NewTranslation.class.getName(), nextStarted(activity).getComponent().getClassName());

		// The settings, history and bookmark icons need neither location nor a pen.
		activity.findViewById(R.id.setting_imageview).performClick();
		assertEquals(NewSettings.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.findViewById(R.id.history_imageview).performClick();
		assertEquals(History.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.findViewById(R.id.bookmark_imageview).performClick();
		assertEquals(Bookmark.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	/**
	 * Covers the switch with no stored pen, a search that finds the pen, battery alerts in the
	 * foreground and the background, and the back key ending in exit with the pen disconnected.
	 */
	@Test
	public void penSwitchConnectsShowsBatteryAndBackKeyOffersExit() {
		main activity = start(new Intent(Intent.ACTION_MAIN));
		dismissAll();
		// no pen stored yet: the switch explains the pen, and "next" searches for it; with no pen
		// in reach the search ends "none found", and the switch can start a second one
		for (int search = 0; search < 2; search++) {
			// Each pass taps the switch and confirms the help dialog, which starts a search. Only
			// the first pass lets 4 seconds of looper time run out to reach "none found"; the
			// second search stays open for the advertisement below.
			activity.findViewById(R.id.main_bt_switch_btn).performClick();
			idle(1);
			assertEquals(context.getString(R.string.cpen_help_messager), shadowOf(latestAlert()).getMessage().toString());
			click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
			if (search == 0) {
				idle(4);
				assertEquals(context.getString(R.string.bluetooth_none_found), shadowOf(latestAlert()).getMessage().toString());
				click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
			}
		}
		// Hands the pen, named and addressed by the library's pen constants, to every registered
		// LE scan callback, that is, to the open second search.
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		// Once connected, the switch reads on, the battery shows, and the pen's name and the
		// paired flag of 1 are stored.
		assertEquals(Boolean.TRUE, activity.findViewById(R.id.main_bt_switch_btn).getTag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cpen_battery).getVisibility());
		assertEquals(BluetoothLeDataConnectActive.PEN_NAME, PreferenceWPSManager.getInstance(context).getDeviceName());
		assertEquals(1, PreferenceWPSManager.getInstance(context).getPenExist());

		dismissAll();
		// Level 10 while the activity is in the foreground yields a dialog.
		activity.scanPenUpdateBattery(10);
		assertEquals(context.getString(R.string.cpen_battery_10), shadowOf(latestAlert()).getMessage().toString());
		assertEquals("The scan pen battery is at 10% or less. Please charge the pen soon.", context.getString(R.string.cpen_battery_10));

		// in the background a low battery becomes a notification
		controller.pause();
		// With the activity paused, level 5 goes to the notification manager instead of a dialog;
		// index 0 reads the first active notification.
		activity.scanPenUpdateBattery(5);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(context.getString(R.string.cpen_battery_5),
				nm.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		controller.resume();

		dismissAll();
		// The back key does not finish at once: it asks about Bluetooth, and the neutral button
		// both finishes main and leaves the pen disconnected.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = latestAlert();
		assertEquals(context.getString(R.string.bt_disable_msg), shadowOf(exit).getMessage().toString());
		click(exit, DialogInterface.BUTTON_NEUTRAL);
		idle(1);
		assertTrue(activity.isFinishing());
		assertFalse(BluetoothMain.getInstance(activity, activity.getWindow(), Const.TMP_DIR, "WorldPenScan", false).isDeviceConnected());
	}

	/**
	 * Opening a .ppbm file with ACTION_VIEW makes main ask whether to import bookmarks; confirming
	 * starts Bookmark with the file's path in the "path" extra.
	 */
	@Test
	public void aBookmarkFileOpenedWithTheAppGoesToBookmarkImport() throws Exception {
		File ppbm = tmp.newFile("words.ppbm");
		main activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(ppbm)));
		AlertDialog importDialog = null;
		// Other dialogs may also be shown, so the list of shown dialogs is searched for the import
		// message, and the last match wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && context.getString(R.string.import_bookmark).equals(
					String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				importDialog = (AlertDialog) d;
		}
		assertNotNull(importDialog);
		// Drops intents started at launch so that the next one comes from the confirm.
		clearStarted(activity);
		click(importDialog, DialogInterface.BUTTON_POSITIVE);
		Intent bookmark = nextStarted(activity);
		assertEquals(Bookmark.class.getName(), bookmark.getComponent().getClassName());
		assertEquals(ppbm.getPath(), bookmark.getStringExtra("path"));
	}

	/**
	 * With "WorldPenScan-01" stored as the device name, main reports to the tracker, offers the
	 * separate app, downloads it from the served tree and starts the package installer.
	 */
	@Test
	public void anOldWorldPenScanPenDownloadsAndInstallsTheSeparateApp() throws Exception {
		// Where the app is expected to save the download on external storage.
		File apk = new File(Environment.getExternalStorageDirectory(), "WorldPenScanApk/wpsx_20181204.apk");
		// The served copy lives under tmp, whose root becomes DownloadStandIn.sRoot below.
		File served = new File(tmp.getRoot(), "public/Download/WorldPenScan/WPS_Android/300/wpsx_20181204.apk");
		served.getParentFile().mkdirs();
		// Seven bytes, so a saved length of 7 shows that the whole file arrived.
		Files.write(served.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
		DownloadStandIn.sRoot = tmp.getRoot();
		PreferenceWPSManager.getInstance(context).setDeviceName("WorldPenScan-01");
		try {
			main activity = start(new Intent(Intent.ACTION_MAIN));
			// Waits for the first tracker hit, whose url must contain "_CPEN".
			waitFor(() -> !TrackerStandIn.HITS.isEmpty());
			assertTrue(TrackerStandIn.HITS.get(0).get("url").contains("_CPEN"));

			AlertDialog update = null;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only the first 8 characters of the download message are compared, so the rest of
				// the text does not affect the match.
				if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage())
						.startsWith(context.getString(R.string.Com_download_cpen_version).substring(0, 8)))
					update = (AlertDialog) d;
			}
			assertNotNull(update);
			clearStarted(activity);
			click(update, DialogInterface.BUTTON_POSITIVE);
			// Waits up to 20 seconds for all 7 bytes, then for the install intent.
			waitFor(() -> apk.length() == 7);
			Intent install = waitForStarted(activity);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			// the installer takes it only from an app that asks to install packages
			assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
		} finally {
			// sRoot is static, so it is set back to "downloads" even when an assert fails.
			DownloadStandIn.sRoot = new File("downloads");
		}
	}

	/**
	 * setup takes main through create, start and resume and makes it visible; one second of looper
	 * time then runs the work posted at start.
	 */
	private main start(Intent intent) {
		controller = Robolectric.buildActivity(main.class, intent).setup();
		idle(1);
		return controller.get();
	}

	/**
	 * Sets the GPS and network providers together, so the two always agree.
	 */
	private void setLocation(boolean on) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/**
	 * Builds a device with the given address and name and passes it to each registered LE scan
	 * callback with RSSI -60 and an empty scan record; with no callback registered, nothing
	 * happens.
	 */
	private static void advertise(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(device, -60, new byte[0]);
		}
	}

	/**
	 * Returns null when no dialog has been shown, and the cast throws if the latest dialog is not
	 * an AlertDialog.
	 */
	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the button, then gives the looper a second to run what the click posted.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(1);
	}

	/**
	 * Dismisses every shown dialog and resets the shadow's record, so latestAlert afterwards sees
	 * only dialogs shown later.
	 */
	private static void dismissAll() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
		ShadowDialog.reset();
	}

	/**
	 * Takes the next started intent off the shadow's queue, or null when none is left; each call
	 * consumes one intent.
	 */
	private static Intent nextStarted(main activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Empties the queue by reading until null.
	 */
	private static void clearStarted(main activity) {
		while (nextStarted(activity) != null) {
		}
	}

	/**
	 * The one-element array carries the intent out of the lambda, which cannot assign a local
	 * variable.
	 */
	private static Intent waitForStarted(main activity) {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = nextStarted(activity)) != null);
		return found[0];
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		// The limit is 20 seconds of wall-clock time; past it the assert fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Advances the paused main looper's clock by whole seconds and runs the tasks due in that
	 * span, without waiting in real time.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Reads a private static field; the null target works only for static fields.
	 */
	private static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Writes a private static field; setUp clears the singletons and flags this way.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
