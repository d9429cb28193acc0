/*
 * Provides an English soft keyboard for an Android input method. It builds a lowercase and an
 * uppercase layout (plain, mail or URL variants), shows one in a keyboard view, and turns key
 * presses into committed text or a growing word prefix. Letters collect in mPhrasePrediction,
 * which is mirrored as composing text and sent to the JNISDK_HWR prefix lookup; the results fill
 * the candidate bar, and tapping a candidate replaces the prefix with the chosen word. Long
 * presses show a popup with a second character, and the touch listener acts on that choice when
 * the finger lifts. onInitializeInterface must build the layouts before onStartInputView inflates
 * the views, and onFinishInput drops both again.
 */
package com.zenvetia.worldpenscan.ime.freewriter.englishkeyboard;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.FreeWriterIme;
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard.Key;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb.SkbKey;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;
import com.zenvetia.worldpenscan.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.ArrayList;
import java.util.List;

// The keycodes used here are keyboard-specific, not standard Android KeyEvent codes.
public class EnglishKeyboard extends BaseKeyboard implements OnTouchListener {
    private static final int KEYCODE_ENTER = 10;
    /**
     * Private key codes for the shift-lock toggle and the symbol-keyboard switch; onLongPress and
     * onKey also compare against the literal -107 for the same symbol key.
     */
    private static final int KEYCODE_MODE_ENG_SWTICH_CASE = -105;
    private static final int KEYCODE_MODE_SYMBOL_SKB = -107;
    /**
     * Sentinel passed to handlePharsePredicion after a backspace. It is never appended to the
     * prefix, so that method only redraws the composing text and candidates for the already
     * shortened prefix.
     */
    private static final int DELETE = -599;
    private static final int KEYCODE_SPACE = 32;
    private String TAG = "EnglishKeyboard";
    public EditorInfo mAttribute;
    LinearLayout mInputView;
    ZenvetiaSkbView mEngKeyboardView;
    CandidateController mCandidate;
    // The candidate layout shown in the IME's candidates area.
    public View mCandidatelayout;
    private ZenvetiaSkb mCurKeyboard;
    private ZenvetiaSkb mEngNum_LoNum_Keyboard;
    private ZenvetiaSkb mEngNum_UpSym_Keyboard;
    private int mLastOrientation;
    /**
     * mShiftOn selects the uppercase layout. mShiftLock keeps that layout after a character is
     * typed; without the lock, onKey returns to lowercase after one character.
     */
    private boolean mShiftOn = false;
    private boolean mShiftLock = false;
    private boolean mCapsLock = false;
    /**
     * Letters typed since the last reset. This is the prefix given to the candidate lookup and, in
     * compose mode, the text shown as composing. An empty string means no word is in progress.
     */
    private String mPhrasePrediction = "";
    private boolean mEnableMailMode = false;
    private boolean mEnableUrlMode = false;
    /**
     * Raised when a letter is set as composing outside compose mode. The next onUpdateSelection
     * that sees the cursor leave the composing region clears it once instead of resetting the
     * prefix.
     */
    boolean mShowCandidate = false;
    private TextView mPreviewText = null;
    private int mPreviewTextSizeLarge = 0;
    private PopupWindow mPreviewPopup = null;
    /**
     * Text picked by the last long press, which onTouch acts on when the finger lifts. It is set
     * back to an empty string whenever the popup is dismissed.
     */
    private String SecondChoice;
    /**
     * Alternate e-mail suffixes for key -52. selected_diff_email indexes this array, so it must
     * stay 0 or 1; a long press on that key flips it.
     */
    private String[] diff_email = {".cn", ".hk"};
    private int selected_diff_email = 0;

    /**
     * Builds both layouts from the mail, URL or plain resource pair, and mail mode wins if both
     * flags are set. enableMailMode or enableUrlMode must therefore be called before this runs to
     * take effect. The method then creates the candidate controller wired to onbtnClickListener,
     * starts on the lowercase layout, and labels key -52 with the stored suffix index, which must
     * be 0 or 1.
     */
    @Override
    public void onInitializeInterface() {
        int layout;

        if (mEnableMailMode) {
            layout = R.xml.eng_num_lomail_mode2;
            mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService, layout);

            layout = R.xml.eng_num_upmail_mode2;
            mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService, layout);
        } else if (mEnableUrlMode){
            layout = R.xml.eng_num_lourl_mode2;
            mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService, layout);

            layout = R.xml.eng_num_upurl_mode2;
            mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService, layout);
        } else {
            layout = R.xml.eng_num_lonum_mode2;
            mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService, layout);

            layout = R.xml.eng_num_upsym_mode2;
            mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService, layout);
        }
        initKeyStyle(mEngNum_LoNum_Keyboard);
        initKeyStyle(mEngNum_UpSym_Keyboard);

        ImeShareProcess.setService(mInputMethodService);
        mCandidate = new CandidateController();
        mCandidate.setService(this);

        mCandidate.onInitialize(onbtnClickListener, 30);

        mCurKeyboard = mEngNum_LoNum_Keyboard;

        selected_diff_email = HWSettings.getSelectedEmailArea(mInputMethodService);
        // The lookup can return null on a layout that has no -52 key, so the label is only set
        // when the key exists.
        SkbKey key = (SkbKey) mCurKeyboard.searchKey(-52);
        if (key != null) {
            key.label = diff_email[selected_diff_email];
        }
        // When no input view has been inflated yet, this only clears the shift flags;
        // onStartInputView puts the layout on the view later.
        resetShiftStatus();
    }

    /**
     * Read only by onInitializeInterface, so a change takes effect the next time the layouts are
     * built; enableUrlMode works the same way.
     */
    public void enableMailMode(boolean enable) {
        mEnableMailMode = enable;
    }

    public void enableUrlMode(boolean enable) {
        mEnableUrlMode = enable;
    }

    public void switchUrlKeys() {
        PPLog.releaseLog(TAG, "switchUrlKeys");
        try {
            List<Key> keys = mCurKeyboard.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                SkbKey key = (SkbKey) keys.get(i);
                key.mbEnable = true;

                if (key.codes[0] == 49) {
                    PPLog.debugLog(TAG, "key.codes[0] == 49");
                    key.label = "www.";
                    PPLog.debugLog(TAG, "key.label = " + key.label);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole view tree on every start. A new container and keyboard view are inflated
     * and given the current layout, with this object as key and touch listener, and the candidate
     * layout is installed. The voice key follows the voice setting from one of two settings
     * screens; which screen is used depends on whether the package name contains the package
     * constant.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        PPLog.releaseLog(TAG, "onStartInputView");
        PPLog.debugLog(TAG, "******** EditorInfo = " + attribute.toString());
        PPLog.debugLog(TAG, "******** restarting = " + restarting);
        PPLog.debugLog(TAG, "******** if(mInputMethodService.getCurrentInputConnection()!=null)? " + mInputMethodService.getCurrentInputConnection());
        setKeyBoardSource(false);

        // Custom enable voice input
        boolean enabled = false;
        if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            enabled = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        } else {
            enabled = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }

        enableVoice(mCurKeyboard, enabled);

        // Kept for onKey and the candidate click handler, which both read its inputType, so it
        // must be set before the first key press or candidate click.
        mAttribute = attribute;

        mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.sbk, null);
        mEngKeyboardView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.keyboard_view, null);

        PPLog.debugLog("20170921KaylenLogA", "EnglishKeyboard.onStartInputView, mEngKeyboardView = " + mEngKeyboardView);
        // UI style 0 gets a black keyboard background; onLongPress and handleShift use the same
        // check to pick the dark key drawables.
        if (Settings.getUIStyle(mInputMethodService) == 0) {
            mEngKeyboardView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
        }

        mEngKeyboardView.setKeyboard(mCurKeyboard);
        mEngKeyboardView.setOnKeyboardActionListener(this);
        mEngKeyboardView.setOnTouchListener(this);
        mCandidatelayout = mCandidate.getLayout();
        mInputMethodService.setCandidatesView(mCandidatelayout);
        mInputView.addView(mEngKeyboardView);
        PPLog.debugLog(TAG, "setInputView");
        mInputMethodService.setInputView(mInputView);

        // Drops any prefix left from the previous field and hides the candidate bar.
        onEngPhraseReset();

        // While the keyguard restricts input, the keys whose codes come from the switch_keyboard
        // and voice_input resources are disabled; otherwise they are enabled.
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            PPLog.debugLog(TAG, "KeyGuard locked.");
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.switch_keyboard), false);
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.voice_input), false);
        } else {
            PPLog.debugLog(TAG, "KeyGuard NOT locked.");
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.switch_keyboard), true);
            mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.voice_input), true);
        }

        super.onStartInputView(attribute, restarting);
        ImeShareProcess.mIsFirstCheck = true;
    }

    /**
     * Dispatches in a fixed order. The shortcut codes -48 to -52 commit fixed strings. Delete,
     * shift, the caps toggle, the emoji key (9786) and the symbol key come next. Any code that
     * isFunctionKey rejects is then typed as a character, and everything else resets the prefix
     * and goes to the base class. For example, 'a' in a plain text field goes to
     * handlePharsePredicion, but in a password, URI or e-mail field it is committed at once.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        PPLog.debugLog(TAG, "onKey = " + (char) primaryCode);
        PPLog.debugLog(TAG, "Hexof(onKey) = " + Integer.toHexString(primaryCode));

        // Composing text is finished first so the shortcut string is added after it rather than
        // replacing it. For -52 the string is the selected suffix, so after one long press on that
        // key it is diff_email[1].
        if (primaryCode <= -48 && primaryCode >= -52) {
            if (mInputMethodService.getCurrentInputConnection() != null) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }

            switch (primaryCode) {
                case -52:
                    if (mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().commitText(diff_email[selected_diff_email], 1);
                    }
                    break;

                case -51:
                    if (mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().commitText(".tw", 1);
                    }
                    break;

                case -50:
                    if (mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().commitText(".com", 1);
                    }
                    break;

                case -49:
                    if (mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().commitText("gmail", 1);
                    }
                    break;

                case -48:
                    if (mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().commitText("www.", 1);
                    }
                    break;
            }
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_DELETE");
            onhandleDelete();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_SHIFT");
            // A tap on shift always clears the lock. After a long-press lock (mShiftOn true), the
            // tap toggles mShiftOn to false and returns to lowercase.
            mShiftLock = false;
            handleShift();
            refreshEnterKeyIcon();
        } else if (primaryCode == KEYCODE_MODE_ENG_SWTICH_CASE) {
            PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_MODE_ENG_SWTICH_CASE");
            handleCapsLock();
            refreshEnterKeyIcon();
        } else if (primaryCode == 9786) {
            PPLog.debugLog(TAG, "切換到表情符號鍵盤");
            if (mInputMethodService.getCurrentInputConnection() != null) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
            mInputMethodService.switchToEmojiKeyboard();
        } else if (primaryCode == KEYCODE_MODE_SYMBOL_SKB) {
            PPLog.debugLog(TAG, "切換到符號數字鍵盤");
            mInputMethodService.getCurrentInputConnection().finishComposingText();
            mInputMethodService.switchToSymbolKeyboard();
        } else if (!isFunctionKey(primaryCode)) {
            // Password, URI and e-mail variations skip prediction and commit the character; other
            // fields feed it into the prefix handler.
            int variation = mAttribute.inputType & InputType.TYPE_MASK_VARIATION;
            if ((variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                    (variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ||
                    (variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                    (variation == InputType.TYPE_TEXT_VARIATION_URI) ||
                    (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
                    (variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
                // Process number and symbol directly.
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
                    PPLog.debugLog(TAG, "onKey = " + (char) primaryCode);
                    PPLog.debugLog(TAG, "Hexof(onKey) = " + Integer.toHexString(primaryCode));
                }
            } else {
                handlePharsePredicion(primaryCode);
            }

            // One-shot shift: after a character is typed with shift on but not locked, the
            // lowercase layout is restored.
            if (!mShiftLock && mShiftOn) {
                resetShiftStatus();
            }
        } else {
            // Other function keys end the word in progress before the base class handles them.
            onEngPhraseReset();
            super.onKey(primaryCode, keyCodes);
        }
    }

    /**
     * Empties the candidate bar's button row, drops the controller and saves the chosen e-mail
     * suffix index so onInitializeInterface can restore it. With mCandidate null,
     * searchEngHWPredictionString returns early until onInitializeInterface creates a new
     * controller.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        if (mCandidate != null) {
            // The button row is reached through the candidate layout's scroll view and cleared, so
            // no candidates from this session remain in it.
            LinearLayout mCandidatesLinearLayout = (LinearLayout) (((CandidateView)mCandidate.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1));
            mCandidatesLinearLayout.removeAllViews();
            mCandidate = null;

        }
        HWSettings.setSelectedEmailArea(selected_diff_email);
    }

    /**
     * A configuration change ends the word in progress after the base class has handled the
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onEngPhraseReset();
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurKeyboard;
    }

    /**
     * Sends a press and then a release of an Android key code to the editor; onhandleDelete uses
     * it with KEYCODE_DEL when no prefix is pending.
     */
    @Override
    public void keyDownUp(int keyEventCode) {
        mInputMethodService.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        mInputMethodService.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    private boolean isLandscape() {
        PPLog.releaseLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Derives the popup height from the key height and screen density. At medium density and
     * above, both orientations give twice the key height, so a 60 px key yields 120. Below medium
     * density, portrait returns 1.5 times the height without doubling (90 for 60 px), and
     * landscape returns twice it.
     */
    private int getPreviewheightDevcesDensityDpi(Key key) {
        final DisplayMetrics dm = new DisplayMetrics();
        android.view.WindowManager wm = (android.view.WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        int g_previewheight;
        int devicesDensityDpi = dm.densityDpi;
        if (devicesDensityDpi >= DisplayMetrics.DENSITY_HIGH) {
            g_previewheight = isLandscape() ? key.height : key.height;
        } else if ((devicesDensityDpi < DisplayMetrics.DENSITY_HIGH) && (devicesDensityDpi >= DisplayMetrics.DENSITY_MEDIUM)) {
            g_previewheight = isLandscape() ? key.height : key.height;
        } else {
            if (!isLandscape()) {
                return (int) (key.height * 1.5);
            }
            g_previewheight = key.height;
        }
        return 2 * g_previewheight;
    }

    /**
     * Maps a long-pressed key to its second choice. Digits, comma and period map to a symbol (for
     * example '2', code 50, gives "@"), shift locks the uppercase layout, the symbol key offers ☺,
     * and key -52 toggles the e-mail suffix. If there is text, a popup showing it is placed over
     * the key, and the text is stored in SecondChoice for onTouch to act on at release.
     */
    public void onLongPress(int primaryCode) {
        String tmp = "";

        // The long press ends any word in progress, so the second choice is committed on its own.
        onEngPhraseReset();

        if (primaryCode == 48) {
            tmp = ">";
        } else if (primaryCode == 49) {
            tmp = "!";
        } else if (primaryCode == 50) {
            tmp = "@";
        } else if (primaryCode == 51) {
            tmp = "/";
        } else if (primaryCode == 52) {
            tmp = "_";
        } else if (primaryCode == 53) {
            tmp = "-";
        } else if (primaryCode == 54) {
            tmp = "+";
        } else if (primaryCode == 55) {
            tmp = "=";
        } else if (primaryCode == 56) {
            tmp = ":";
        } else if (primaryCode == 57) {
            tmp = "<";
        } else if (primaryCode == 44) {//,
            tmp = "?";
        } else if (primaryCode == 46) {// .
            tmp = "'";
        } else if (primaryCode == -1) {
            mShiftLock = true;
            mShiftOn = false;
            handleShift();

            SkbKey key = (SkbKey) mCurKeyboard.searchKey(-1);

            if (Settings.getUIStyle(mInputMethodService) == 0) {
                key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_keyboard_key_dark_normal_on);
            } else {
                key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_select_img);
            }
        } else if (primaryCode == -107) {
            tmp = "☺";
            SecondChoice = "☺";
            PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = " + tmp);
        } else if (primaryCode == -52) {
            // Flips the index between the two suffixes, 0 to 1 and 1 to 0. The key label changes
            // at once and the popup shows the new suffix.
            selected_diff_email = (selected_diff_email + 1) % 2;
            tmp = diff_email[selected_diff_email];
            SecondChoice = tmp;

            SkbKey key = (SkbKey) mCurKeyboard.searchKey(-52);
            if (key != null) {
                key.label = diff_email[selected_diff_email];
            }
        }

        // Only one popup is kept open; a leftover one is dismissed and its choice discarded before
        // a new one is built.
        if (null != mPreviewPopup && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        PPLog.debugLog(TAG, "出現第二按鍵 : " + tmp + " mEngKeyboardView = " + mEngKeyboardView);

        // With nothing to show, or with the view gone after onFinishInput, no popup is created and
        // no choice is pending.
        if (tmp.isEmpty() || null == mEngKeyboardView) {

            mPreviewPopup = null;
            SecondChoice = "";
        } else {
            SkbKey key = (SkbKey) mCurKeyboard.searchKey(primaryCode);

            // The popup is anchored to the keyboard view.
            mPreviewPopup = new PopupWindow(mEngKeyboardView);
            // On Android 9 and above with overlay permission, show the popup as an overlay window
            if (Build.VERSION.SDK_INT >= 28) {
                if (android.provider.Settings.canDrawOverlays(mInputMethodService)) {
                    mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
            }

            LayoutInflater inflate = (LayoutInflater) mEngKeyboardView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The popup takes no text input of its own.
            mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

            if (Build.VERSION.SDK_INT >= 22) {
                mPreviewPopup.setAttachedInDecor(false);
            }
            View previewText = null;
            // ☺ is shown as the emoji_popup image; any other text goes into a text view.
            if ("☺".equalsIgnoreCase(tmp)) {
                ImageView previewTextImage = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
                previewText = previewTextImage;
                previewTextImage.setLayoutParams(new LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                Drawable emojiImage = null;
                if ("☺".equalsIgnoreCase(tmp)) {
                    emojiImage = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                }
                if (null != emojiImage) {
                    emojiImage.setBounds(0, 0, emojiImage.getIntrinsicWidth(), emojiImage.getIntrinsicHeight());
                }
                previewTextImage.setImageDrawable(emojiImage);
                mPreviewPopup.setContentView(previewText);
            } else {
                mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null);
                LayoutParams popupLayout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mPreviewText.setLayoutParams(popupLayout);
                mPreviewText.setTextColor(Color.BLACK);
                mPreviewText.setCompoundDrawables(null, null, null, null);
                mPreviewText.setText(tmp);
                // The font size comes from the keyboard view for this text. Multi-character text
                // such as an e-mail suffix is drawn bold, and single characters use the default
                // face.
                int expected_size = (int) mEngKeyboardView.getLongPressKeySize(tmp);
                if (tmp.length() > 1) {
                    mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
                    mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
                    mPreviewText.setTypeface(Typeface.DEFAULT);
                }
                PPLog.debugLog(TAG, "******** expected_size = " + expected_size);

                // Measured as a fixed square of expected_size on both axes before the resulting
                // text size is read into mPreviewTextSizeLarge.
                mPreviewText.measure(
                        View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));
                mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
                PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
                mPreviewPopup.setContentView(mPreviewText);
                previewText = mPreviewText;
            }

            // The popup's left edge lines up with the key minus the preview's left padding. Its
            // top is raised by the popup height, moved by the view's preview offset, and both are
            // then shifted by the view's offset in its window. For example, a key at (100, 20)
            // with height 120, offset 0 and no padding gives (100, -100) before the window offset.
            int mPreviewOffset = mEngKeyboardView.mPreviewOffset;
            int mPreviewHeight = getPreviewheightDevcesDensityDpi(key);

            int popupPreviewX = key.x - previewText.getPaddingLeft() + 0;
            int popupPreviewY = key.y - mPreviewHeight + mPreviewOffset;

            PPLog.debugLog("20170921KaylenLogA", "EnglishKeyboard.onLongPress, mEngKeyboardView = " + mEngKeyboardView);
            popupPreviewX += mEngKeyboardView.mOffsetInWindow[0];
            popupPreviewY += mEngKeyboardView.mOffsetInWindow[1];

            int[] loc = new int[2];
            mEngKeyboardView.getLocationOnScreen(loc);
            int mScreenY = loc[1];
            // Width covers the key plus the preview's side padding and is never below 1 px.
            int popupWidth = Math.max(1, key.width + previewText.getPaddingLeft() + previewText.getPaddingRight());

            // If the popup would start above the screen top, it moves 2.5 key widths toward the
            // keyboard's centre and back down to the key's row. For a 40 px key at x 0 on a 400 px
            // view, 40 <= 200, so the popup shifts right by 100.
            if (popupPreviewY + mScreenY < 0) {
                // No room above the key: show the popup beside it, towards the middle of the keyboard
                if (key.x + key.width <= mEngKeyboardView.getWidth() / 2) {
                    popupPreviewX += (int) (key.width * 2.5);
                } else {
                    popupPreviewX -= (int) (key.width * 2.5);
                }
                popupPreviewY += mPreviewHeight;
            }

            // With an overlay window, Y is rebuilt from screen coordinates minus the status bar
            // height, replacing the earlier vertical adjustments; X keeps its adjustments.
            if (Build.VERSION.SDK_INT >= 28 &&
                    android.provider.Settings.canDrawOverlays(mInputMethodService)) {

                popupPreviewY = key.y - mPreviewHeight + mScreenY - Const.mStatusBarHeight;

            }

            // The popup receives no touch events itself.
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(mPreviewHeight);
            mPreviewPopup.showAtLocation(mEngKeyboardView, Gravity.NO_GRAVITY, popupPreviewX, popupPreviewY);
            SecondChoice = tmp;
        }
    }


    public InputConnection getCurrentInputConnection() {
        return mInputMethodService.getCurrentInputConnection();
    }

    /**
     * Logs the value and forwards it to the service; onEngPhraseReset hides the candidate bar and
     * handlePharsePredicion shows it through here.
     */
    public void setCandidatesViewShown(boolean shown) {
        PPLog.releaseLog(TAG, "setCandidatesViewShown, receive value = " + shown);
        mInputMethodService.setCandidatesViewShown(shown);
    }

    public Object getSystemService(String str) {
        return mInputMethodService.getSystemService(str);
    }

    /**
     * Clears both shift flags and, once an input view exists, puts the lowercase layout back on
     * the view with its shift key off. After onFinishInput, or before the first onStartInputView,
     * only the flags change.
     */
    private void resetShiftStatus() {
        PPLog.releaseLog(TAG, "resetShiftStatus");
        mShiftOn = false;
        mShiftLock = false;
        if (null == mInputView) {
            return;
        }
        mCurKeyboard = mEngNum_LoNum_Keyboard;
        mCurKeyboard.setShiftKeyEnable(false);
        mEngKeyboardView.setKeyboard(mCurKeyboard);
    }

    /**
     * Toggles mShiftOn and moves to the matching layout, and the voice setting is applied to the
     * new layout as well. The shift key on the layout being left gets the "off" drawable for the
     * current UI style. Callers that want the key lit, such as the shift long press, set its
     * background afterwards.
     */
    private void handleShift() {
        PPLog.releaseLog(TAG, "handleShift");
        if (null == mInputView) {
            return;
        }
        PPLog.debugLog(TAG, "******** 1 now mShiftOn is " + mShiftOn + " mShiftLock = " + mShiftLock);
        mShiftOn = !mShiftOn;
        PPLog.debugLog(TAG, "******** 2 now mShiftOn is " + mShiftOn + " mShiftLock = " + mShiftLock);

        SkbKey key = (SkbKey) mCurKeyboard.searchKey(-1);

        if (Settings.getUIStyle(mInputMethodService) == 0) {
            key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_keyboard_key_dark_normal_off);
        } else {
            key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_select_img);
        }

        if (mShiftOn) {
            mCurKeyboard = mEngNum_UpSym_Keyboard;
        } else {
            mCurKeyboard = mEngNum_LoNum_Keyboard;
        }
        // Custom enable voice input
        boolean enabled = false;
        if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            enabled = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        } else {
            enabled = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }

        enableVoice(mCurKeyboard, enabled);

        mCurKeyboard.setShiftKeyEnable(mShiftOn);
        mEngKeyboardView.setKeyboard(mCurKeyboard);
    }

    /**
     * Redraws the current layout with its shift key state taken from mShiftOn, then flips
     * mCapsLock; the current layout does not change.
     */
    private void handleCapsLock() {
        mCurKeyboard.setShiftKeyEnable(mShiftOn);

        mEngKeyboardView.setKeyboard(mCurKeyboard);
        mCapsLock = !mCapsLock;
    }

    /**
     * Acts only while a composing region exists: a non-negative start, a positive end, and the two
     * differ. If the selection is anywhere other than collapsed at the region's end, for example
     * after a tap earlier in the text, the composition is finished. The prefix is then reset,
     * unless mShowCandidate was raised by the last letter, in which case only that flag is
     * cleared.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        if (candidatesEnd == candidatesStart || candidatesStart < 0 || candidatesEnd <= 0)
            return;
        if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
            InputConnection ic = mInputMethodService.getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
                if (!mShowCandidate) {
                    onEngPhraseReset();
                } else {
                    mShowCandidate = false;
                }
            }
        }
    }

    /**
     * Releases both layouts and both views, so onInitializeInterface and onStartInputView must run
     * again before the keyboard is shown. onLongPress and handleShift detect the missing view and
     * skip their work.
     */
    @Override
    public void onFinishInput() {
        PPLog.debugLog("20170921KaylenLogA", "EnglishKeyboard.onFinishInput, mEngKeyboardView 會被設置為 null");
        mEngNum_LoNum_Keyboard = null;
        mEngNum_UpSym_Keyboard = null;
        if (null != mEngKeyboardView) {
            mEngKeyboardView.closing();
        }
        mEngKeyboardView = null;
        mInputView = null;
        super.onFinishInput();
    }

    /**
     * Backspace works on the prefix first. With one character left, that character is removed from
     * the editor (deleted, or the composing text cleared in compose mode) and the word is reset.
     * With more, the last character is dropped, one character is deleted from the editor outside
     * compose mode, and handlePharsePredicion(DELETE) redraws the result. For example, "cat"
     * becomes "ca" and candidates for "ca" are looked up. With no prefix, an ordinary delete key
     * event is sent.
     */
    private void onhandleDelete() {
        if (mPhrasePrediction.length() == 1) {
            if (!ImeShareProcess.CheckEnableCompose()) {
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
                }
            } else {
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                }
            }
            onEngPhraseReset();
        } else if (mPhrasePrediction.length() > 1) {
            mPhrasePrediction = mPhrasePrediction.substring(0, mPhrasePrediction.length() - 1);
            mPhrasePrediction = new String(mPhrasePrediction);
            PPLog.debugLog(TAG, "onhandleDelete mPhrasePrediction=" + mPhrasePrediction);
            if (!ImeShareProcess.CheckEnableCompose()) {
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                }
            }

            handlePharsePredicion(DELETE);
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL);
        }
    }

    /**
     * Ends a word: pending composing text is kept as committed text, then the candidate bar is
     * hidden and the prefix cleared. With an empty prefix the editor is left alone, but the bar is
     * still hidden.
     */
    public void onEngPhraseReset() {
        if (mInputMethodService == null)
            return;
        if (mPhrasePrediction != null && mPhrasePrediction.length() > 0) {
            if (mInputMethodService.getCurrentInputConnection() != null) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
        }
        setCandidatesViewShown(false);
        mPhrasePrediction = "";
    }

    /**
     * Digits and the listed punctuation are committed at once, after any prefix is finished so
     * that both the word and the symbol remain. Any other character is appended to
     * mPhrasePrediction (the DELETE sentinel excepted), shown and looked up. In compose mode the
     * whole prefix is the composing text; otherwise only the newest character is set as composing
     * and mShowCandidate is raised. Typing 'c' then 'a' in compose mode leaves "ca" composing with
     * candidates for "ca".
     */
    public void handlePharsePredicion(int primaryCode) {
        PPLog.debugLog(TAG, "handlePharsePredicion");
        if (mInputMethodService == null) {
            PPLog.debugLog(TAG, "mInputMethodService is null");
            return;
        }
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic == null) {
            PPLog.debugLog(TAG, "Current Input Connection is null");
            return;
        }

        String stringKey = String.valueOf((char) primaryCode);
        if (primaryCode >= '0' && primaryCode <= '9') {
            if (mPhrasePrediction.length() >= 1) {
                ic.finishComposingText();
                onEngPhraseReset();
            }
            ic.commitText(stringKey, stringKey.length());
            return;
        }
        else if (primaryCode == '.'
                || primaryCode == ','
                || primaryCode == '!'
                || primaryCode == '@'
                || primaryCode == '/'
                || primaryCode == 95//'_'
                || primaryCode == '-'
                || primaryCode == '+'
                || primaryCode == '='
                || primaryCode == ':'
                || primaryCode == '<'
                || primaryCode == '>'
                || primaryCode == '?'
                || primaryCode == '\'') {
            if (mPhrasePrediction.length() >= 1) {
                ic.finishComposingText();
                onEngPhraseReset();
            }
            ic.commitText(stringKey, stringKey.length());
            return;
        } else {

            // The bar is shown before the lookup fills it.
            setCandidatesViewShown(true);
            if (primaryCode != DELETE)
                mPhrasePrediction += stringKey;

            if (ImeShareProcess.CheckEnableCompose()) {
                ic.setComposingText(mPhrasePrediction, 1);
            } else {
                mShowCandidate = true;
                if (primaryCode != DELETE)
                    ic.setComposingText(stringKey, 1);
            }
            searchEngHWPredictionString(mPhrasePrediction);
        }
    }

    /**
     * A one-character prefix is offered as the only candidate without calling the engine. Longer
     * prefixes are passed as a zero-terminated char array to HWRGetCorrectPrefixString, which
     * fills a 1500-char buffer. The words parsed from it go to the candidate popup, or the prefix
     * itself if none were found. The method returns at once while the controller is cleared.
     */
    public void searchEngHWPredictionString(String key) {

        if (mCandidate == null) {
            return;
        }
        PPLog.debugLog(TAG, "searchEngHWPrefixString Enter = " + key.length());

        PPLog.debugLog(TAG, "searchEngHWPrefixString Enter = " + key);
        ArrayList<String> list = new ArrayList<String>();

        if (key.length() == 1) {

            list.add(key);
            mCandidate.SetCandidatePhrasePopupWindow(list);
            return;
        }

        // Both limits are passed to the engine as they are; separately, the parsing loop caps the
        // list at 25 entries.
        short maxCount = 15;
        short randomtNum = 15;
        char[] data = new char[1500];
        char[] tmpkey = MyCharSequenceToCharArray(key);

        PPLog.debugLog(TAG, "tmpkey = " + String.valueOf(tmpkey));
        PPLog.debugLog(TAG, "calling HWRGetCorrectPrefixString");
        JNISDK_HWR.HWRGetCorrectPrefixString(tmpkey, data, maxCount, randomtNum);

        PPLog.debugLog(TAG, "HWRGetCorrectPrefixString returned");
        int i;
        String strDic = "";
        char dot = 0;
        char resultLen = (char) data.length;

        // Results are separated by control characters (1..0x1e) and terminated by 0
        for (i = 0; i < resultLen && list.size() < 25; i++) {

            PPLog.debugLog(TAG, "After HWRGetCorrectPrefixString forloop " + i);
            PPLog.debugLog(TAG, "After HWRGetCorrectPrefixString list size " + list.size());
            PPLog.debugLog(TAG, "After HWRGetCorrectPrefixString Content " + (int) data[i] + "," + data[i]);
            // A separator closes the word collected so far and starts a new one. Characters before
            // the first separator are skipped because dot is still 0. For a buffer
            // 1,'c','a','t',1,'c','a','r',0 the list becomes "cat", "car".
            if (data[i] <= 0x1e && data[i] != 0) {

                dot = data[i];

                PPLog.debugLog(TAG, "Find " + strDic);
                if (strDic.length() > 0) {

                    list.add(strDic);
                }
                strDic = "";

            } else if (data[i] == 0) {

                if (strDic.length() > 0) {

                    list.add(strDic);
                }
                break;
            } else {

                if (dot > 0) {

                    PPLog.debugLog(TAG, "After HWRGetprefixString Current " + strDic);
                    strDic = strDic + data[i];

                    PPLog.debugLog(TAG, "After HWRGetPrefixString Current2 " + strDic);
                }
            }
        }
        PPLog.debugLog(TAG, "leave parsing result, list size = " + list.size() + ", i = " + i + ", strDic = " + strDic + ", strDic.size = " + strDic.length());

        // When parsing yields nothing, the typed prefix itself is offered, so the popup always
        // gets at least one entry.
        if (list.size() == 0) {
            list.add(key);
        }
        PPLog.debugLog(TAG, "SetCandidatePhrasePopupWindow, list size = " + list.size());
        mCandidate.SetCandidatePhrasePopupWindow(list);
    }

    /**
     * Copies the text into an array one longer than its length, leaving the last slot 0 as a
     * terminator, so "cat" gives {'c','a','t',0}. Empty input yields null.
     */
    private char[] MyCharSequenceToCharArray(CharSequence cs) {

        if (cs.length() == 0)

            return null;
        char[] c = new char[cs.length() + 1];
        for (int i = 0; i < cs.length() + 1; i++)

            c[i] = 0;
        for (int i = 0; i < cs.length(); i++)

            c[i] = cs.charAt(i);

        return c;
    }

    /**
     * Handles a tap on a candidate button by replacing the prefix with the button's text. In
     * password, URI and e-mail fields the word is used as it is; elsewhere a space is appended
     * when auto-space is on. Outside compose mode, the prefix's length in characters is deleted
     * before the cursor and the word committed inside one batch edit. For example, prefix "helo"
     * and "hello" with auto-space deletes 4 and commits "hello ". In compose mode the word becomes
     * the composing text and is finished.
     */
    OnClickListener onbtnClickListener = new OnClickListener() {

        public void onClick(View v) {

            Button b = (Button) v;
            CharSequence text = b.getText();
            if (null == text || text.length() <= 0) {
                return;
            }

            int variation = mAttribute.inputType & InputType.TYPE_MASK_VARIATION;
            String commitStr;
            if ((variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) ||

                    (variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ||

                    (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||

                    (variation == InputType.TYPE_TEXT_VARIATION_URI) ||

                    (variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)||

                    (variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
                commitStr = text.toString();
            } else {
                if (Settings.getAutoSpace(mInputMethodService))
                    commitStr = text.toString() + " ";
                else
                    commitStr = text.toString();
            }

            if (!ImeShareProcess.CheckEnableCompose()) {
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                }

                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
                }

                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().commitText(commitStr, 1);
                }

                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                }
            } else {
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().setComposingText(commitStr, 1);
                }
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
            }
            onEngPhraseReset();
        }
    };

    @Override
    public FreeWriterIme getIME() {
        return mInputMethodService;
    }

    /**
     * Forgets the prefix without touching the editor or the candidate bar, unlike
     * onEngPhraseReset.
     */
    @Override
    public void resetComposingText() {
        mPhrasePrediction = "";
    }

    /**
     * Completes long presses. When the finger lifts with a popup pending, the stored choice is
     * acted on and the event consumed, so the keyboard view does not also handle the release as a
     * normal key. The symbol switch label opens the symbol keyboard, ☺ goes through onKey as code
     * point 9786, and any other text is committed. A touch outside the window only closes the
     * popup; any other event returns false and is left to the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        PPLog.debugLog("Kaylen20180917", "******** Action = " + event.getAction());

        // Finger lifted: apply the long-press second choice
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PPLog.debugLog(TAG, "手指已經離開 : " + SecondChoice);

            if (null != mPreviewPopup) {
                // Second choice is the symbol switch key
                if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
                    onKey(KEYCODE_MODE_SYMBOL_SKB, null);
                } else if ("☺".equalsIgnoreCase(SecondChoice)) {
                    onKey(SecondChoice.codePointAt(0), null);
                    if (mPreviewPopup.isShowing()) {
                        mPreviewPopup.dismiss();
                    }
                    mPreviewPopup = null;
                    SecondChoice = "";

                    return true;
                } else {
                    mInputMethodService.getCurrentInputConnection().commitText(SecondChoice, SecondChoice.length());
                    PPLog.debugLog(TAG, "******** commitText secondChoice = " + SecondChoice);
                }

                if (mPreviewPopup.isShowing()) {
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";

                return true;
            }
        }

        // Touch outside the window: dismiss the popup
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            PPLog.debugLog("Kaylen20180917", "******** ACTION_OUTSIDE");
            PPLog.debugLog("Kaylen20180917", "******** mPreviewPopup = " + mPreviewPopup);
            PPLog.debugLog("Kaylen20180917", "******** SecondChoice = " + SecondChoice);

            if (null != mPreviewPopup) {
                if (mPreviewPopup.isShowing()) {
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";

                return true;
            }
        }

        return false;
    }
}
