/*
 * Runs BluetoothMain under Robolectric through connecting, searching, pairing, losing the link,
 * changing settings and moving data with a pen. setUp clears the static singletons so each test
 * starts fresh, binds BluetoothService by hand and starts the pen service through BluetoothMain.
 * The anonymous ScanCallBack records every status, image, button press, battery level, firmware
 * version and pen list into fields that the asserts read. A test typically calls connectPen,
 * reports pens to the registered LE scan callbacks with advertise, then lets the main looper run
 * for simulated seconds with idle before checking the recorded status sequence.
 * BluetoothLeDataConnectActive is driven through static calls to take the pen out of range, set
 * its battery voltage, feed it pages and press its button.
 */
package com.zenvetia.blemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.bralavia.libble.BluetoothLeDataConnectActive;
import com.zenvetia.utility.raw2bmp.raw2bmp;
import com.zenvetia.worldpenscan.utility.Const;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The pen jobs through BluetoothMain as main drives it. The test plays the host: it binds the
 * service as Android does, reports the stand-in pen to the LE scan and moves the pen.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMainTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every status passed to scanPenStatus, in order; most asserts compare this whole list.
	 */
	private final List<Integer> statuses = new ArrayList<>();
	private final List<byte[]> images = new ArrayList<>();
	private final List<Integer> batteries = new ArrayList<>();
	private String firmware;
	private int buttons;
	private ArrayList<BluetoothDevice> multiPens;
	private Activity activity;
	private BluetoothAdapter adapter;
	private BluetoothMain bm;

	private final ScanCallBack callBack = new ScanCallBack() {
		public void scanPenStatus(int status, Intent data) { statuses.add(status); }
		public void scanPenImage(byte[] data) { images.add(data); }
		public void scanPenButton() { buttons++; }
		public void scanPenUpdateBattery(int battery) { batteries.add(battery); }
		public void scanPenUpdateFirmware(String version) { firmware = version; }
		public void haveMultiScanPen(ArrayList<BluetoothDevice> dev, ArrayList<Integer> rssi) { multiPens = dev; }
	};

	@Before
	public void setUp() throws Exception {
		// the stack keeps its state in statics for the app's life: start each test as a new app
		for (Class<?> c : new Class<?>[]{BluetoothMain.class, BluetoothManager.class, PreferenceInfoManager.class, TrendScanPen.class}) {
			// Each listed class keeps its singleton in a static mInstance; clearing it keeps one
			// test's connection from leaking into the next.
			setStatic(c, "mInstance", null);
		}
		setStatic(BluetoothManager.class, "mBluetoothAdapter", null);
		// These two statics are set back here because a test may change them, for example through
		// the quality setting.
		setStatic(TrendScanPen.class, "mScanParam", (byte) 0x10);
		setStatic(TrendScanPen.class, "mDecodeDpi", 300);
		BluetoothManager.mIsPairing = BluetoothManager.mIsBLEDiscover = false;

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric reports no LE feature by default, and without it connectPen fails at once,
		// as the BLE test shows.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		// Robolectric does not bind services by itself; this hands the started service's binder to
		// any bindService call for that component.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, BluetoothService.class), service.onBind(null));

		bm = BluetoothMain.getInstance(activity, activity.getWindow(), Const.TMP_DIR, "WorldPenScan", Const.mIsNeedScanCpen);
		bm.setScanCallBackListener(callBack);
		bm.startScanPenService();
		// A zero-second idle runs the tasks already posted to the main looper without moving the
		// clock.
		idle(0);
	}

	@After
	public void tearDown() {
		// Put back in range so the disconnect, and the next test, are not affected by a test that
		// left the pen out of range.
		BluetoothLeDataConnectActive.setInRange(true);
		bm.disconnectScanPen();
		idle(1);
	}

	@Test
	public void findsConnectsAndReconnectsTheStoredPen() {
		bm.connectPen(0);
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		// The full status sequence for a successful search and connect is 0, 7, 4.
		assertEquals(List.of(0, 7, 4), statuses);
		assertTrue(bm.isDeviceConnected());
		// A successful connect stores the pen's name and address in the preferences.
		PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(activity);
		assertEquals(BluetoothLeDataConnectActive.PEN_NAME, prefs.getDeviceName());
		assertEquals(BluetoothLeDataConnectActive.PEN_ADDRESS, prefs.getDeviceAddress());

		bm.disconnectScanPen();
		idle(1);
		statuses.clear();
		bm.connectPen(0);
		// A second pen is reported first, yet the sequence is the same, so the stored address is
		// picked over other pens.
		advertise("SCANPEN-77", "5C:F8:21:00:00:77");
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		assertEquals(List.of(0, 7, 4), statuses);
	}

	@Test
	public void severalPensAreListedAndThePickedOneConnects() {
		bm.connectPen(0);
		advertise("SCANPEN-77", "5C:F8:21:00:00:77");
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		// With no stored pen and two in reach, both are handed to the listener instead of
		// connecting.
		assertEquals(2, multiPens.size());
		assertFalse(bm.isPairing());

		// The list keeps the advertising order, so index 1 is the second pen advertised.
		bm.selectBLEDevice(multiPens.get(1));
		idle(4);
		assertEquals(List.of(0, 7, 4), statuses);
	}

	@Test
	public void noPenFoundEndsTheSearch() {
		bm.connectPen(0);
		idle(4);
		assertEquals(List.of(ScanCallBack.SCAN_NOT_FOUND), statuses);
		assertFalse(bm.isPairing());
	}

	@Test
	public void withoutBleOrServiceTheConnectFails() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		bm.connectPen(0);
		idle(4);
		assertEquals(List.of(ScanCallBack.SCAN_NOT_FOUND), statuses);

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// With the service reference gone the pen is still found (7), but the connect fails.
		Global.mBtService = null;
		statuses.clear();
		bm.connectPen(0);
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		assertEquals(List.of(0, 7, ScanCallBack.CONNECT_FAIL), statuses);
	}

	@Test
	public void aPenThatNeverAnswersTimesOut() {
		bm.connectPen(0);
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		BluetoothLeDataConnectActive.setInRange(false);
		// Out of range after being found: only 0 and 7 arrive within the first four seconds.
		idle(4);
		assertEquals(List.of(0, 7), statuses);
		// The timeout status is reported within the next 60 simulated seconds.
		idle(60);
		assertEquals(List.of(0, 7, ScanCallBack.SCAN_TIMEOUT), statuses);
	}

	@Test
	public void lostLinkForgetAndBluetoothOff() {
		connect();
		BluetoothLeDataConnectActive.setInRange(false);
		idle(1);
		assertEquals(ScanCallBack.DISCONNECT, (int) statuses.get(statuses.size() - 1));
		assertFalse(bm.isDeviceConnected());

		BluetoothLeDataConnectActive.setInRange(true);
		statuses.clear();
		// Mode 1 reconnects the stored pen without a scan, so no advertise is needed.
		bm.connectPen(1);
		idle(1);
		assertEquals(List.of(ScanCallBack.CONNECT), statuses);

		bm.closeBluetooth();
		idle(1);
		assertEquals(ScanCallBack.DISCONNECT, (int) statuses.get(statuses.size() - 1));
		// closeBluetooth turns the adapter itself off, not just the link.
		assertFalse(adapter.isEnabled());

		shadowOf(adapter).setEnabled(true);
		// The adapter is turned back on before forgetting the pen; afterwards the stored name is
		// empty.
		assertTrue(bm.forgetBluetoothScanPen(activity));
		assertEquals("", PreferenceInfoManager.getInstance(activity).getDeviceName());
	}

	@Test
	public void batteryAndFirmwareReachTheListener() {
		BluetoothLeDataConnectActive.setBatteryVoltage(3800);
		connect();
		// A voltage of 3800 is reported as 50 when connected, together with the firmware version.
		assertEquals(List.of(50), batteries);
		assertEquals("1.02", firmware);

		// hourly poll; a reading above the pen's maximum counts as full
		BluetoothLeDataConnectActive.setBatteryVoltage(4300);
		idle(3601);
		assertEquals(List.of(50, 100), batteries);
		// The voltage is set back to 4200 because this setting stays in place for later tests.
		BluetoothLeDataConnectActive.setBatteryVoltage(4200);
	}

	@Test
	public void scannedImageAndButtonArrive() throws Exception {
		connect();
		File page = page(40, 12);
		// A page the pen accepts is delivered as one image, rotated; turning it 270 degrees gives
		// the page's pixels back.
		assertTrue(BluetoothLeDataConnectActive.scan(page.getPath()));
		idle(2);
		assertEquals(1, images.size());
		assertSamePixels(ImageIO.read(page), raw2bmp.PP_RotateBitmap(270, images.get(0)), 1);

		BluetoothLeDataConnectActive.pressButton();
		idle(1);
		assertEquals(1, buttons);
		// A button press reaches only the button callback and adds no image.
		assertEquals(1, images.size());
	}

	@Test
	public void fullPenMemoryIsStillReadOut() throws Exception {
		connect();
		File page = page(20, 8);
		for (int i = 0; i < 4; i++) {
			assertTrue(BluetoothLeDataConnectActive.scan(page.getPath()));
		}
		// A fifth page is refused, so the pen holds four; all four are still read out.
		assertFalse(BluetoothLeDataConnectActive.scan(page.getPath()));
		idle(3);
		assertEquals(4, images.size());
	}

	@Test
	public void highQualityReachesThePenOnReconnect() throws Exception {
		connect();
		// Changing these settings drops the link, and the new quality takes effect on the next
		// connect.
		bm.setSettingParameter(1, 0, BluetoothMain.SCAN_QULITY_600);
		idle(1);
		assertEquals(ScanCallBack.DISCONNECT, (int) statuses.get(statuses.size() - 1));
		PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(activity);
		assertEquals(1, prefs.getHandednessKey());
		assertEquals(1, prefs.getScanImageQuality());

		statuses.clear();
		bm.connectPen(0);
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		assertEquals(List.of(0, 7, 4), statuses);
		File page = page(20, 8);
		BluetoothLeDataConnectActive.scan(page.getPath());
		idle(2);
		byte[] bmp = raw2bmp.PP_RotateBitmap(270, images.get(0));
		// At this quality the image is twice as wide and twice as high as the page, each source
		// pixel becoming a 2x2 block.
		assertSamePixels(ImageIO.read(page), bmp, 2);
		// Bytes 38 to 40 are the low three bytes of the BMP header's horizontal resolution in
		// pixels per metre; 23622 is 600 dots per inch, since 600 / 0.0254 rounds to 23622.
		assertEquals(23622, bmp[38] & 0xff | (bmp[39] & 0xff) << 8 | (bmp[40] & 0xff) << 16);
	}

	@Test
	public void anotherPenFoundWhilePausedEndsTheSearch() {
		searchWhilePaused("SCANPEN-77");
	}

	@Test
	public void noPenFoundWhilePausedEndsTheSearch() {
		searchWhilePaused(null);
	}

	/**
	 * Pausing the listener during a search must still end it, whether another pen answers or none
	 * does; isPairing then turns false.
	 */
	private void searchWhilePaused(String otherPen) {
		connect();
		bm.disconnectScanPen();
		idle(1);
		bm.connectPen(0);
		bm.pausePenListener();
		if (otherPen != null) {
			advertise(otherPen, "5C:F8:21:00:00:77");
		}
		idle(4);
		assertFalse(bm.isPairing());
	}

	@Test
	public void onlyThePenIsPairedWithoutAsking() {
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("5C:F8:21:00:00:55");
		shadowOf(phone).setName("Phone");
		BluetoothDevice pen = ShadowBluetoothDevice.newInstance("5C:F8:21:00:00:02");
		shadowOf(pen).setName("WorldPenScan-02");
		for (BluetoothDevice device : new BluetoothDevice[]{phone, pen}) {
			// A pairing request is broadcast for each device; only the one named like the pen gets
			// a pin set, and the other is left for the user.
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		idle(0);
		assertNull(shadowOf(phone).getPin());
		assertArrayEquals("1234".getBytes(), shadowOf(pen).getPin());
	}

	private void connect() {
		bm.connectPen(0);
		// Connects the stored-format pen the same way the connect test does and checks that the
		// link is up.
		advertise(BluetoothLeDataConnectActive.PEN_NAME, BluetoothLeDataConnectActive.PEN_ADDRESS);
		idle(4);
		assertTrue(bm.isDeviceConnected());
	}

	/** The host's part: a pen in reach answers the LE scan that BluetoothLeScanActive started. */
	private void advertise(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			// Each registered LE scan callback gets the device with a signal strength of -60 and
			// an empty scan record.
			cb.onLeScan(device, -60, new byte[0]);
		}
	}

	/** A page with a dark word-like pattern on white. */
	private File page(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The top three and bottom three rows stay white; in between, a pixel is dark when
				// (7x+3y) mod 5 is 0 or 1, about two in five.
				boolean ink = y > 2 && y < height - 3 && (x * 7 + y * 3) % 5 < 2;
				image.setRGB(x, y, ink ? 0x202020 : 0xf0f0f0);
			}
		}
		File file = tmp.newFile("page" + width + ".png");
		ImageIO.write(image, "png", file);
		return file;
	}

	private static void assertSamePixels(BufferedImage expected, byte[] bmp, int scale) throws Exception {
		BufferedImage got = ImageIO.read(new ByteArrayInputStream(bmp));
		assertEquals(expected.getWidth() * scale, got.getWidth());
		assertEquals(expected.getHeight() * scale, got.getHeight());
		int[] want = new int[got.getWidth() * got.getHeight()];
		int[] have = new int[want.length];
		for (int y = 0; y < got.getHeight(); y++) {
			for (int x = 0; x < got.getWidth(); x++) {
				// Only the lowest byte, the blue channel, is compared; x / scale and y / scale map
				// each output pixel back to its source pixel when the image is enlarged.
				want[y * got.getWidth() + x] = expected.getRGB(x / scale, y / scale) & 0xff;
				have[y * got.getWidth() + x] = got.getRGB(x, y) & 0xff;
			}
		}
		assertArrayEquals(want, have);
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by that many seconds, running every task posted or
		// delayed within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		// The fields are private statics, so reflection is needed to reset them between tests.
		f.setAccessible(true);
		f.set(null, value);
	}
}
