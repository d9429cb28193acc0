/*
 * Drives the input method service the way a host would, then checks which keyboard it picks and
 * what reaches the text field. setUp resets the static state that outlives a test, builds the
 * service, gives its window a token and creates its input view. focus() binds a fresh EditText's
 * connection through the service's own InputMethod interface and shows the window. Tests press key
 * codes on whatever keyboard is current, then read the field's text and the key events recorded by
 * the wrapping connection. Several tests set Global.mIsAppRunning, which tearDown clears so the
 * next test starts with the app closed.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import com.bralavia.libble.BluetoothLeDataConnectActive;
import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.BluetoothManager;
import com.zenvetia.blemanager.BluetoothService;
import com.zenvetia.blemanager.PreferenceInfoManager;
import com.zenvetia.blemanager.TrendScanPen;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.KeyEvent;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;

import com.zenvetia.NativeTestRunner;
import com.zenvetia.Screen;
import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BluetoothKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.EmojiKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewPPSettingsActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(NativeTestRunner.class)
public class FreeWriterImeTest {
	/**
	 * The Robolectric application, used as the context for system services, granted permissions
	 * and the queue of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt by every setUp, so no keyboard or switch timing carries over between tests.
	 */
	private FreeWriterIme ime;
	/**
	 * Replaced on each focus() call, so text() only sees what was typed since the last focus.
	 */
	private EditText field;
	private Activity activity;
	// key events the input method sends to the field
	private final List<String> keys = new ArrayList<>();

	/**
	 * Robolectric's StatFs shadow counts 4096-byte blocks, so 100000 available blocks make about
	 * 409.6 MB.
	 */
	@Before
	public void setUp() {
		// 400 MB free, above the 12 MB the engines need
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
		// a new process: no keyboard remembered, no pen stack yet
		ReflectionHelpers.setStaticField(FreeWriterIme.class, "mLastNormalTextFieldKeyboard", 0);
		// A zero last-check time makes the licence check due on the first focus, which
		// licenceIsCheckedOnceADay relies on.
		ReflectionHelpers.setStaticField(FreeWriterIme.class, "mLastCheckTime", 0L);
		// Each test starts as the lite version; the licence test expects the check to turn this
		// off.
		Const.isLiteVersion = true;
		// These singletons are static and would otherwise keep the previous test's application and
		// state.
		for (Class<?> c : new Class<?>[] { BluetoothMain.class, BluetoothManager.class, PreferenceInfoManager.class, TrendScanPen.class })
			ReflectionHelpers.setStaticField(c, "mInstance", null);
		ReflectionHelpers.setStaticField(BluetoothManager.class, "mBluetoothAdapter", null);
		// create() runs only onCreate, so the input view has to be made by hand further down.
		ime = Robolectric.buildService(FreeWriterIme.class).create().get();
		// as on a device, the service's views are inflated in the service's own context
		ReflectionHelpers.setField(ime, "mInflater", LayoutInflater.from(app).cloneInContext(ime));
		// the host gives the input method its window token
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
				ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
		// Called after the inflater swap, so the views it builds use the service's own context.
		ime.onCreateInputView();
		// Hosts the EditText fields that focus() puts in place one at a time.
		activity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void tearDown() {
		// A static flag; left true it would change the keyboard the next test's plain field gets.
		Global.mIsAppRunning = false;
	}

	// the field gets focus: the host binds its connection, then starts input and the input view
	private BaseKeyboard focus(int inputType) {
		// A new field each time, so earlier text never leaks into the next assertion.
		field = new EditText(activity);
		field.setInputType(inputType);
		activity.setContentView(field);
		field.requestFocus();
		// The keyboard choice in the tests follows this inputType, passed to startInput below.
		EditorInfo info = new EditorInfo();
		info.inputType = inputType;
		keys.clear();
		// With mutable set to true, each key event is logged as action:keyCode before being passed
		// on; a cursor-left press logs "0:21" then "1:21" (ACTION_DOWN 0, ACTION_UP 1,
		// KEYCODE_DPAD_LEFT 21).
		InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(new EditorInfo()), true) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				keys.add(event.getAction() + ":" + event.getKeyCode());
				return super.sendKeyEvent(event);
			}
		};
		// The connection is bound before input starts, the order in which a host calls these.
		InputMethod host = (InputMethod) ime.onCreateInputMethodInterface();
		host.bindInput(new InputBinding(connection, null, 0, 0));
		host.startInput(connection, info);
		// the user asked for the input method: its window shows and its input view starts
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ime.showWindow(true);
		// Runs the work posted while the view starts, so the keyboard returned is the settled one.
		ShadowLooper.idleMainLooper();
		return ime.getCurrentKeyboard();
	}

	private String text() {
		return field.getText().toString();
	}

	/**
	 * The keyboard is looked up on every press, because a press can switch it; the code is also
	 * the only entry of the codes array.
	 */
	private void press(int code) {
		ime.getCurrentKeyboard().onKey(code, new int[] { code });
		// Lets posted commits and keyboard switches finish before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void keyboardFollowsFieldAndAppState() {
		// A phone field gets the phone keyboard here with the app closed.
		assertTrue(focus(InputType.TYPE_CLASS_PHONE) instanceof PhoneKeyboard);
		// a plain field with the app closed gets the scan-pen keyboard, with the app open English
		assertTrue(focus(InputType.TYPE_CLASS_TEXT) instanceof BluetoothKeyboard);
		Global.mIsAppRunning = true;
		assertTrue(focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) instanceof EnglishKeyboard);
	}

	@Test
	public void switchKeyCyclesAndOptionsKeyOpensSettings() {
		focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The email field opens on the English keyboard, as the next test shows, so -106 moves it
		// on to the scan-pen one.
		press(-106);
		// without the app or a paired pen only the scan-pen and English keyboards take turns
		assertTrue(ime.getCurrentKeyboard() instanceof BluetoothKeyboard);
		// the switch menu lists the other keyboards, English first
		press(-100);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(ime.getCurrentKeyboard() instanceof EnglishKeyboard);
		// -110 opens the options menu; its first item starts the settings hub, which the
		// application shadow records.
		press(-110);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, NewPPSettingsActivity.class), started.getComponent());
	}

	@Test
	public void englishTypingShiftPredictionShortcutsAndLongPress() {
		EnglishKeyboard english = (EnglishKeyboard) focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The English input view is a group whose first child is the key view.
		ZenvetiaSkbView view = (ZenvetiaSkbView) ((ViewGroup) english.getInputView()).getChildAt(0);
		// -1 is shift; after it the keyboard has an upper-case Q key.
		press(-1);
		assertNotNull(((ZenvetiaSkb) view.getKeyboard()).searchKey('Q'));
		press('Q');
		// -50 appends ".com" after the typed Q.
		press(-50);
		assertEquals("Q.com", text());
		// a long press on 2 offers @, lifting the finger commits it
		view.onLongPress(((ZenvetiaSkb) view.getKeyboard()).searchKey('2'));
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("Q.com@", text());

		// With the app open, a plain field gets English with a candidate row.
		Global.mIsAppRunning = true;
		focus(InputType.TYPE_CLASS_TEXT);
		press('t');
		press('h');
		ViewGroup candidates = ime.getWindow().getWindow().getDecorView().findViewById(R.id.linearLayout1);
		// If "this" is not offered, word stays null and performClick throws, failing the test.
		Button word = null;
		for (int i = 0; i < candidates.getChildCount(); i++)
			if ("this".equals(((Button) candidates.getChildAt(i)).getText().toString()))
				word = (Button) candidates.getChildAt(i);
		word.performClick();
		// The candidate takes the place of the typed "th" and is followed by a space.
		assertEquals("this ", text());
	}

	@Test
	public void symbolAndEmojiKeyboardsCommitTheirKeys() throws InterruptedException {
		Global.mIsAppRunning = true;
		focus(InputType.TYPE_CLASS_TEXT);
		// -107 switches to the symbol keyboard.
		press(-107);
		assertTrue(ime.getCurrentKeyboard() instanceof SymbolKeyboard);
		// 0x5D is ']', yet the field gets the whole pair.
		press(0x5D);
		// the bracket pair is followed by a cursor step back between its halves
		assertEquals("[]", text());
		assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_DPAD_LEFT,
				KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_DPAD_LEFT), keys);
		press(-108);
		// keyboard switches closer than 250 ms apart are dropped
		Thread.sleep(260);
		press(9786);
		assertTrue(ime.getCurrentKeyboard() instanceof EmojiKeyboard);
		// 0x1F600 lies above U+FFFF, so it is committed as a two-char surrogate pair.
		press(0x1F600);
		assertEquals("[]\uD83D\uDE00", text());
	}

	@Test
	public void voiceKeyStartsSpeechRecognizer() throws Exception {
		Global.mIsAppRunning = true;
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// the recogniser answers the language query and takes the recognition intent
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = new Bundle();
				extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("en-US")));
				setResultExtras(extras);
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
		android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "speech.recognizer";
		recognizer.activityInfo.name = "speech.recognizer.Recognize";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);

		focus(InputType.TYPE_CLASS_TEXT);
		// -401 is the voice key.
		press(-401);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
		// the recogniser hands back what it heard: the best result is committed
		PendingIntent results = started.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
		results.send(app, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("hello there", "hello their"))));
		ShadowLooper.idleMainLooper();
		assertEquals("hello there", text());
	}

	@Test
	public void scanPenConnectsAndItsScanIsCommittedWordByWord() throws Exception {
		// the host: Bluetooth and location on, overlays allowed, the pen service bound
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowSettings.setCanDrawOverlays(true);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		// Makes the IME's bindService call connect to this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));

		assertTrue(focus(InputType.TYPE_CLASS_TEXT) instanceof BluetoothKeyboard);
		// no pen yet: after a moment the keyboard offers to look for one
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A device with the pen's name and address is handed to every registered LE scan callback,
		// at -60 dBm with an empty scan record.
		BluetoothDevice pen = ShadowBluetoothDevice.newInstance(BluetoothLeDataConnectActive.PEN_ADDRESS);
		shadowOf(pen).setName(BluetoothLeDataConnectActive.PEN_NAME);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
			cb.onLeScan(pen, -60, new byte[0]);
		// Four seconds of looper time for the connection to finish.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		// the user scans a printed line: the whole line is committed
		BufferedImage line = new BufferedImage(600, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = line.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 600, 120);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
		g.drawString("hello world", 20, 80);
		g.dispose();
		File page = new File(app.getCacheDir(), "line.png");
		ImageIO.write(line, "png", page);
		assertTrue(BluetoothLeDataConnectActive.scan(page.getPath()));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The line is committed with a trailing space.
		assertEquals("hello world ", text());
		// single-word mode: a scan gives its first word, the pen button swaps it for the next one
		ime.getCurrentKeyboard().getInputView().findViewById(R.id.bluetooth_fullscreen_toggle).performClick();
		assertTrue(BluetoothLeDataConnectActive.scan(page.getPath()));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("hello world hello ", text());
		BluetoothLeDataConnectActive.pressButton();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("hello world world ", text());
		// a tap on a word of the scan puts it in place of the shown word
		tapScannedWord(0);
		assertEquals("hello world hello ", text());
		tapScannedWord(1);
		assertEquals("hello world world ", text());
		// the punctuation row beside the scan
		ime.getCurrentKeyboard().getInputView().findViewById(R.id.bluetooth_symbol_2).performClick();
		assertEquals("hello world world \u3002", text());
	}

	// the scan image reports a tap at the middle of the word's box, in the image's pixels
	private void tapScannedWord(int index) {
		View display = ime.getCurrentKeyboard().getInputView().findViewById(R.id.bluetooth_display_view);
		List<java.util.Map<String, Object>> words = ReflectionHelpers.getField(ime.getCurrentKeyboard(), "mWordsAndRects");
		Bundle tap = new Bundle();
		tap.putFloat("x", ((android.graphics.RectF) words.get(index).get("rect")).centerX());
		ReflectionHelpers.callInstanceMethod(display, "sendMessageToDictionary",
				ReflectionHelpers.ClassParameter.from(int.class, com.zenvetia.worldpenscan.utility.Const.SCANIMAGE_TOUCHED), ReflectionHelpers.ClassParameter.from(Bundle.class, tap));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Phone qualifiers and native graphics give the views real sizes, so Screen.tap lands on them.
	 */
	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanPenKeyboardControlsLieInItsWindowAndAnswerTouches() {
		ViewGroup keyboard = (ViewGroup) focus(InputType.TYPE_CLASS_TEXT).getInputView();
		// single-word mode hides the punctuation row; the language button offers the languages
		Screen.tap(keyboard.findViewById(R.id.bluetooth_fullscreen_toggle));
		assertEquals(View.GONE, keyboard.findViewById(R.id.symbol_layout).getVisibility());
		Screen.tap(keyboard.findViewById(R.id.bluetooth_language_spinner));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() > 1);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// the toolbar under the keyboard, key by key: IME, space, Del, Enter, Hide, Next (the
		// picker, the editor action and hiding are the host's part, not seen here)
		ZenvetiaSkbView toolbar = (ZenvetiaSkbView) keyboard.getChildAt(keyboard.getChildCount() - 1);
		for (int code : new int[] { -960, ' ', -5, '\n', -3, -106 }) {
			Keyboard.Key key = null;
			// A plain scan of the key list; the last key carrying the code wins.
			for (Object o : toolbar.getKeyboard().getKeys())
				if (((Keyboard.Key) o).codes[0] == code)
					key = (Keyboard.Key) o;
			assertNotNull("toolbar key " + code, key);
			// Key coordinates are relative to the keyboard inside the view's padding, hence the
			// padding offsets.
			Screen.tap(toolbar, toolbar.getPaddingLeft() + key.x + key.width / 2f, toolbar.getPaddingTop() + key.y + key.height / 2f);
		}
		assertEquals(" ", text());
		// Del is the only key in the row that is sent as a down/up key event pair.
		assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_DEL), keys);
		// The last tap, Next, leaves the scan-pen keyboard for English.
		assertTrue(ime.getCurrentKeyboard() instanceof EnglishKeyboard);
	}

	@Test
	public void noKeyboardWithoutRoomForTheEngines() {
		// 8 MB free, the engines need 12
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 2048, 2048);
		FreeWriterIme full = Robolectric.buildService(FreeWriterIme.class).create().get();
		// No input view was created and no keyboard was set.
		assertNull(full.getCurrentKeyboard());
		assertEquals(app.getString(R.string.ime_error_miss_corefiles), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licenceIsCheckedOnceADay() {
		focus(InputType.TYPE_CLASS_PHONE);
		// the licence check answers: the full version is taken
		assertFalse(Const.isLiteVersion);
		// The licence mode the check stored is 4.
		assertEquals(4, Settings.getActiveLicenseMode(app));
		Settings.setActiveLicenseMode(app, 0);
		// A second focus within the same day does not rerun the check, so the 0 set above stays.
		focus(InputType.TYPE_CLASS_NUMBER);
		assertEquals(0, Settings.getActiveLicenseMode(app));
	}

	@Test
	@Config(qualifiers = Screen.PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void vibrationChosenInSettingsIsFeltOnKeys() {
		NewPPSettingsActivity settings = Robolectric.setupActivity(NewPPSettingsActivity.class);
		// Tapping the vibrate row opens a dialog with the choices as rows.
		Screen.tap(settings.findViewById(R.id.vibrate_linearlayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_fourth).performClick();
		ZenvetiaSkbView view = (ZenvetiaSkbView) focus(InputType.TYPE_CLASS_PHONE).getInputView();
		((ZenvetiaSkb) view.getKeyboard()).searchKey('5').onPressed();
		// The fourth choice gives 40 ms on a key press.
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
