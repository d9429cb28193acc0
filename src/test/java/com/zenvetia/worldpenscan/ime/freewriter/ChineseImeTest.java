package com.zenvetia.worldpenscan.ime.freewriter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenvetia.NativeTestRunner;
import com.zenvetia.blemanager.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Chinese keyboards and handwriting pad, driven through FreeWriterIme as the system drives it
 * while the WorldPenScan app runs.
 */
@RunWith(NativeTestRunner.class)
public class ChineseImeTest {
	private FreeWriterIme ime;
	private EditText editor;
	private EditorInfo info;

	@Before
	public void startIme() {
		Global.mIsAppRunning = true;
		// an installed app carries its signing certificate, which the recogniser is handed
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
				new android.content.pm.Signature[]{new android.content.pm.Signature("308201a2")};
		// the device has room for the engine files (1 GB free)
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 262144, 262144, 262144);
		ime = Robolectric.buildService(FreeWriterIme.class).create().get();
		// the system hands the service its window token before showing it
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
				ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, new android.os.Binder()));
		ime.onCreateInputView();
		// the client: a focused text field in an activity
		android.app.Activity client = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		editor = new EditText(client);
		client.setContentView(editor);
		editor.requestFocus();
		info = new EditorInfo();
		info.inputType = InputType.TYPE_CLASS_TEXT;
		ReflectionHelpers.setField(ime, "mStartedInputConnection", editor.onCreateInputConnection(info));
		ime.onStartInput(info, false);
		ime.onStartInputView(info, false);
	}

	@After
	public void stop() {
		Global.mIsAppRunning = false;
	}

	// the keyboard view of the shown input view that has a key with this code
	private PenKeyboardView find(View v, int code) {
		if (v instanceof PenKeyboardView && ((PenKeyboardView) v).getKeyboard() != null) {
			for (Object k : ((PenKeyboardView) v).getKeyboard().getKeys())
				if (((PenKeyboard.Key) k).codes[0] == code) return (PenKeyboardView) v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				PenKeyboardView found = find(((ViewGroup) v).getChildAt(i), code);
				if (found != null) return found;
			}
		return null;
	}

	private void press(int code) {
		View root = ReflectionHelpers.getField(ime, "mInputFrame");
		PenKeyboardView view = find(root, code);
		// keys not on the shown layout (the English one is not this test's; the switch menu is a
		// long press) go straight to the keyboard
		if (view == null) ((PenKeyboardView.OnKeyboardActionListener) ReflectionHelpers.getField(ime, "mCurrentKeyboard")).onKey(code, new int[]{code});
		else view.getOnKeyboardActionListener().onKey(code, new int[]{code});
		ShadowLooper.idleMainLooper();
	}

	// the keyboard-switch key, as often as needed; switches closer than 250 ms are dropped
	private void switchTo(Class<?> keyboard) throws InterruptedException {
		for (int i = 0; i < 8 && !keyboard.isInstance(ReflectionHelpers.getField(ime, "mCurrentKeyboard")); i++) {
			Thread.sleep(260);
			press(-106);
		}
		assertEquals(keyboard, ReflectionHelpers.getField(ime, "mCurrentKeyboard").getClass());
	}

	// the grid pad in the shown input window, then its full-screen key; returns the full-screen keyboard
	private Object openFullScreenKeyboard() throws InterruptedException {
		org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard.class);
		// the system shows the input window for the focused field
		ReflectionHelpers.setField(ime, "mInputEditorInfo", info);
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ime.showWindow(true);
		press(-800);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return ReflectionHelpers.getField(ime, "mCurrentKeyboard");
	}

	@Test
	public void pinyinNiAndSpaceCommitsNi() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Pinyin.class);
		press('n');
		press('i');
		press(32);
		assertEquals("你", editor.getText().toString());
		// choosing another candidate commits it and puts it first next time
		press('n');
		press('i');
		findButton((View) ReflectionHelpers.getField(ime, "mCandidatesFrame"), "泥").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("你泥", editor.getText().toString());
		press('n');
		press('i');
		press(32);
		assertEquals("你泥泥", editor.getText().toString());
	}

	@Test
	public void candidatesBeyondTheStripCanBePagedTo() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Pinyin.class);
		ReflectionHelpers.setField(ime, "mInputEditorInfo", info);
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ime.showWindow(true);
		press('n');
		press('i');
		press(32);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// n alone offers every character whose spelling begins with it, more than the strip shows
		press('n');
		Object strip = ReflectionHelpers.getField(ReflectionHelpers.getField(ime, "mCurrentKeyboard"), "mCandidateView");
		org.junit.Assert.assertTrue(((View) ReflectionHelpers.getField(strip, "mNextPageBtn")).isEnabled());
	}

	@Test
	public void zhuyinCangjieAndQuickCangjieCommitNi() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Zhuyin.class);
		press('s');
		press('u');
		press('3');
		press(32);
		assertEquals("你", editor.getText().toString());

		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Cangjie.class);
		press('o');
		press('n');
		press('f');
		press(32);
		assertEquals("你你", editor.getText().toString());

		// while the app runs the switch key's cycle reaches Quick Cangjie too
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.QKCangjie.class);
		press('o');
		press('f');
		press(32);
		assertEquals("你你你", editor.getText().toString());
	}

	private <T extends View> T findView(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = findView(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	// one stroke on the pad, then the pen rests past the recognition delay
	private void write(View pad, int... xy) {
		stroke(pad, xy);
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
	}

	private void stroke(View pad, int... xy) {
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int p = 2; p < xy.length; p += 2)
			for (int i = 1; i <= 8; i++)
				pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t += 10, android.view.MotionEvent.ACTION_MOVE,
						xy[p - 2] + (xy[p] - xy[p - 2]) * i / 8, xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 8, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	@Test
	public void gridPadComposesTheWrittenCharacterAndSpaceCommitsIt() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard.class);
		View pad = findView((View) ReflectionHelpers.getField(ime, "mInputFrame"),
				com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteView.class);
		write(pad, 20, 100, 200, 100);
		assertEquals("一", editor.getText().toString());
		press(32);
		assertEquals("一 ", editor.getText().toString());
		// 工 written; the pad's candidate bar offers 土 in its place
		stroke(pad, 20, 40, 200, 40);
		stroke(pad, 110, 40, 110, 160);
		write(pad, 20, 160, 200, 160);
		assertEquals("一 工", editor.getText().toString());
		View bar = ((com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController) ReflectionHelpers.getField(
				ReflectionHelpers.getField(ime, "mCurrentKeyboard"), "mCandidateView")).getLayout();
		findButton(bar, "土").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("一 土", editor.getText().toString());
		// a stroke right and then up is the space gesture
		write(pad, 20, 150, 200, 150, 200, 20);
		assertEquals("一 土 ", editor.getText().toString());
	}

	@Test
	public void strokesBegunLeftOfThePadStaySeparate() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard.class);
		View pad = findView((View) ReflectionHelpers.getField(ime, "mInputFrame"),
				com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteView.class);
		// 二, its first stroke begun just past the pad's left edge
		stroke(pad, -20, 60, -10, 60, 100, 60);
		write(pad, 15, 100, 110, 100);
		assertEquals("二", editor.getText().toString());
	}

	@Test
	public void aTapOnANearlyFullPadIsRecognised() throws Exception {
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setFullScreenMode(2);
		View pad = ReflectionHelpers.getField(openFullScreenKeyboard(), "mTempView");
		// 一 drawn slowly enough that its 2044 points fill the pad's ink nearly up, then a dot
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 100, 0));
		for (int i = 1; i < 2044; i++)
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, android.view.MotionEvent.ACTION_MOVE, 20 + i / 10f, 100, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2044, android.view.MotionEvent.ACTION_UP, 224, 100, 0));
		write(pad, 260, 150);
		assertEquals("一丶", editor.getText().toString());
	}

	private android.widget.Button findButton(View v, String text) {
		if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText()))
			return (android.widget.Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.Button found = findButton(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void followingPhrasesAfterACommitAddTheirTail() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Pinyin.class);
		press('n');
		press('i');
		press(32);
		findButton((View) ReflectionHelpers.getField(ime, "mCandidatesFrame"), "你们").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("你们", editor.getText().toString());

		// on the handwriting pad: 一 written, then 一起 from its phrase bar
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard.class);
		View pad = findView((View) ReflectionHelpers.getField(ime, "mInputFrame"),
				com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteView.class);
		write(pad, 20, 100, 200, 100);
		View bar = ((com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController) ReflectionHelpers.getField(
				ReflectionHelpers.getField(ime, "mCurrentKeyboard"), "mRelationView")).getLayout();
		findButton(bar, "一起").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("你们一起", editor.getText().toString());
	}

	@Test
	public void fullScreenPadComposesTheWrittenCharacter() throws Exception {
		Object keyboard = openFullScreenKeyboard();
		assertEquals(com.zenvetia.worldpenscan.ime.freewriter.handwrite.FullscreenHandwriteKeyboard.class, keyboard.getClass());
		// the first-use tip on the toolbar; its OK button settles it
		com.zenvetia.tipsmanager.TipsWindow tip = ReflectionHelpers.getField(keyboard, "mTipsWindow");
		((View) ReflectionHelpers.getField(tip, "mRootView")).findViewById(com.zenvetia.worldpenscan.R.id.tips_btn_OK).performClick();
		ShadowLooper.idleMainLooper();
		org.junit.Assert.assertTrue(com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.getFullScreenCheckFirstTips(ime));
		// the overlay the pen writes on
		View pad = ReflectionHelpers.getField(keyboard, "mTempView");
		write(pad, 20, 100, 200, 100);
		assertEquals("一", editor.getText().toString());
		press(32);
		assertEquals("一 ", editor.getText().toString());
	}

	@Test
	public void fullScreenFreeWritingCorrectsOneCharacterAndLearnsItsStrokes() throws Exception {
		// the handwriting settings' full-screen mode: several characters at once
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setFullScreenMode(2);
		// the learning task runs at once
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Object keyboard = openFullScreenKeyboard();
		View pad = ReflectionHelpers.getField(keyboard, "mTempView");
		// 二 then 人, side by side
		stroke(pad, 20, 60, 100, 60);
		stroke(pad, 15, 100, 110, 100);
		stroke(pad, 230, 20, 150, 150);
		write(pad, 200, 60, 280, 150);
		assertEquals("二人", editor.getText().toString());
		// 人 is picked in the buffer row and 入 chosen for it
		View buffer = ((View) ReflectionHelpers.getField(keyboard, "mMultiRecogBufferSkbView"));
		findButton(buffer, "人").performClick();
		View bar = ((com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController) ReflectionHelpers.getField(
				keyboard, "mCandidateView")).getLayout();
		findButton(bar, "入").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("二入", editor.getText().toString());
		press(32);
		// the strokes of 人 now read 入 first
		stroke(pad, 230, 20, 150, 150);
		write(pad, 200, 60, 280, 150);
		assertEquals("二入 入", editor.getText().toString());
	}

	@Test
	public void zoomIconEnlargesThePadAndTheSymbolKeyLeavesIt() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard.class);
		ReflectionHelpers.setField(ime, "mInputEditorInfo", info);
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ime.showWindow(true);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		View pad = findView((View) ReflectionHelpers.getField(ime, "mInputFrame"),
				com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteView.class);
		int small = ((View) ReflectionHelpers.getField(ReflectionHelpers.getField(ime, "mCurrentKeyboard"), "mHWLayout")).getLayoutParams().height;
		// the pad is drawn on screen, then tapped on the zoom icon in its top right corner
		pad.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(pad.getWidth(), pad.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		int x = (int) ReflectionHelpers.getField(pad, "mZoomLeft") + 2, y = (int) ReflectionHelpers.getField(pad, "mZoomTop") + 2;
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(true, com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.getUseLargePad());
		// the next start of the field's input view (a config change alone no longer restarts it)
		ime.onStartInputView(info, true);
		org.junit.Assert.assertTrue(((View) ReflectionHelpers.getField(ReflectionHelpers.getField(ime, "mCurrentKeyboard"), "mHWLayout")).getLayoutParams().height > small);

		Thread.sleep(260);
		press(-107);
		assertEquals(com.zenvetia.worldpenscan.ime.freewriter.keyboard.SymbolKeyboard.class,
				ReflectionHelpers.getField(ime, "mCurrentKeyboard").getClass());
	}

	@Test
	public void optionsKeyOpensTheSettingsWhoseRowsAreSaved() throws Exception {
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Pinyin.class);
		press(-110);
		android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		android.app.Activity settings = Robolectric.buildActivity(
				com.zenvetia.worldpenscan.ime.freewriter.preference.NewPPSettingsActivity.class, started).setup().get();
		boolean sound = com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.getKeySound(ime);
		settings.findViewById(com.zenvetia.worldpenscan.R.id.setting_sound_linearlayout).performClick();
		assertEquals(!sound, com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.getKeySound(ime));
	}

	@Test
	public void withoutAGoogleAccountTheImeAsksForOneThenActivation() {
		org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
		Intent query = null;
		for (Intent i; (i = app.getNextStartedActivity()) != null; )
			if (queryGoogleAccountActivity.class.getName().equals(i.getComponent().getClassName())) query = i;
		org.robolectric.android.controller.ActivityController<queryGoogleAccountActivity> screen =
				Robolectric.buildActivity(queryGoogleAccountActivity.class, query).setup();
		// the contacts permission is asked through the permission screen and granted
		Intent ask = null;
		for (Intent i; (i = app.getNextStartedActivity()) != null; ) ask = i;
		PermissionHelper.PermissionRequestActivity request =
				Robolectric.buildActivity(PermissionHelper.PermissionRequestActivity.class, ask).setup().get();
		String[] asked = org.robolectric.Shadows.shadowOf(request).getLastRequestedPermission().requestedPermissions;
		assertEquals(android.Manifest.permission.GET_ACCOUNTS, asked[0]);
		app.grantPermissions(asked);
		request.onRequestPermissionsResult(103, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		screen.pause().resume();
		// the account picker, then the activation screen for the chosen account
		org.robolectric.shadows.ShadowActivity.IntentForResult picker;
		do picker = org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivityForResult();
		while (picker != null && picker.requestCode != 104);
		assertEquals(104, picker.requestCode);
		org.robolectric.Shadows.shadowOf(screen.get()).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		assertEquals(ActivateActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backingOutOfTheAccountPickerClosesTheScreenWithoutAskingAgain() {
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
		org.robolectric.android.controller.ActivityController<queryGoogleAccountActivity> screen =
				Robolectric.buildActivity(queryGoogleAccountActivity.class).setup();
		org.robolectric.shadows.ShadowActivity shown = org.robolectric.Shadows.shadowOf(screen.get());
		org.robolectric.shadows.ShadowActivity.IntentForResult picker;
		do picker = shown.getNextStartedActivityForResult();
		while (picker != null && picker.requestCode != 104);
		assertEquals(104, picker.requestCode);
		// the user backs out of the picker; the screen comes back only to close
		screen.pause();
		shown.receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
		screen.resume();
		for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shown.getNextStartedActivityForResult()) != null; )
			org.junit.Assert.assertNotEquals(104, i.requestCode);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		org.junit.Assert.assertTrue(screen.get().isFinishing());
	}

	@Test
	public void fullScreenOverlappingWritingReadsCharactersWrittenOverEachOther() throws Exception {
		// the handwriting settings' full-screen mode: characters written over each other
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setFullScreenMode(1);
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setOverlapWritingState(true);
		View pad = ReflectionHelpers.getField(openFullScreenKeyboard(), "mTempView");
		// 人, then 一 over it
		stroke(pad, 120, 20, 30, 150);
		stroke(pad, 100, 60, 190, 150);
		write(pad, 20, 100, 200, 100);
		assertEquals("人一", editor.getText().toString());
		press(32);
		assertEquals("人一 ", editor.getText().toString());
	}

	// an e-mail field whose editor takes composing text as typed text; the IME probes e-mail fields for this
	private void useAnEditorWithoutComposing() {
		editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		android.view.inputmethod.InputConnection plain = new android.view.inputmethod.InputConnectionWrapper(editor.onCreateInputConnection(info), false) {
			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition) {
				return commitText(text, newCursorPosition);
			}
		};
		ReflectionHelpers.setField(ime, "mStartedInputConnection", plain);
		ImeShareProcess.mIsFirstCheck = true;
		ime.onStartInput(info, false);
		ime.onStartInputView(info, false);
	}

	@Test
	public void gridPadWordsFollowEachOtherInAnEditorWithoutComposing() throws Exception {
		// the pad's mode for words written over each other
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setWritingPadMode(1);
		useAnEditorWithoutComposing();
		switchTo(com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard.class);
		View pad = findView((View) ReflectionHelpers.getField(ime, "mInputFrame"),
				com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteView.class);
		write(pad, 20, 100, 200, 100);
		write(pad, 110, 20, 110, 180);
		assertEquals("一丨", editor.getText().toString());
	}

	@Test
	public void fullScreenOverlappingWordsFollowEachOtherInAnEditorWithoutComposing() throws Exception {
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setFullScreenMode(1);
		com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings.setOverlapWritingState(true);
		useAnEditorWithoutComposing();
		View pad = ReflectionHelpers.getField(openFullScreenKeyboard(), "mTempView");
		write(pad, 20, 100, 200, 100);
		write(pad, 110, 20, 110, 180);
		assertEquals("一丨", editor.getText().toString());
	}
}
