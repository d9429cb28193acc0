/*
 * Serves as the shared base for this input method's soft keyboards. It takes key events from
 * PenKeyboardView, maps the control key codes to actions on the FreeWriterIme service or on the
 * current InputConnection, and leaves other codes to subclasses. onStartInput and onStartInputView
 * record the editor's imeOptions, which then restyle the enter and symbol keys on the layout that
 * the subclass returns from getKeyboard. The options dialog is attached to the input view's window
 * token. While it is open, a home-press receiver is registered, and a shared flag makes sure the
 * receiver is unregistered only once. setInputMethodService must run before the other calls,
 * because most methods dereference mInputMethodService without checking it.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.FreeWriterIme;
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboardView;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewPPSettingsActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.PPSettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the input view, the key layout and the composing-text reset. This class
 * supplies the common key dispatch, the key restyling and the options dialog.
 */
public abstract class BaseKeyboard implements PenKeyboardView.OnKeyboardActionListener{
    protected FreeWriterIme mInputMethodService;
    /**
     * Static, so every keyboard instance sees the editor from the most recent onStartInput, even
     * after switching to another subclass.
     */
    protected static EditorInfo mCurrentEditor;
    /**
     * Static and written only by onUpdateSelection, which stores the new selection end.
     */
    protected static int mCurrentCursorPos;
    /**
     * Static, so a value set through one instance's setKeyBoardSource is read by every instance.
     */
    protected static boolean mBoolFromChineseKeyBoard = false; // From Chinese keyboard or not

    private final static String TAG = "BaseKeyboard";
    /**
     * Matches the broadcast the system sends when system dialogs close, which carries the
     * "homekey" reason when the home key is pressed.
     */
    private final IntentFilter mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    /**
     * Set to true by each unregister site before it calls unregisterReceiver, so later sites for
     * the same registration skip it. showOptionsMenu resets it to false right after registering.
     */
    private boolean mBoolReceiverUnregistered;
    /**
     * Holds the current editor's imeOptions for refreshEnterKeyIcon. It starts at 0, which selects
     * the default enter icon.
     */
    private int mLastImeOption = 0;

    /**
     * Stores the return value of registerReceiver, which is null unless a sticky broadcast matches
     * the filter.
     */
    private Intent mHomePressReceiverIntent = null;

    // Dismisses the options dialog when the home key closes the system dialogs.
    private final BroadcastReceiver mHomePressReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            // Ignores any other action that reaches this receiver.
            String action = receiverIntent.getAction();
            if (!action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                return;

            String reason = receiverIntent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
                    // The flag is set before dismiss so the dismiss listener, which dismiss
                    // triggers, sees it already set and does not unregister a second time.
                    if (mHomePressReceiver != null && mBoolReceiverUnregistered == false) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mOptionsDialog.dismiss();
                }
            }
        }
    };

    // Tell the virtual keyboard is from Chinese keyboard or not.
    public void setKeyBoardSource(boolean isFromChineseKeyBoard) {
        mBoolFromChineseKeyBoard = isFromChineseKeyBoard;
    }

    public boolean getKeyBoardSource() {
        return mBoolFromChineseKeyBoard;
    }

    public void onFinishInput() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onFinishInputView(boolean finishingInput) {
        // Dialog and menu are closed off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
                    mOptionsDialog.dismiss();
                }
                // Copies the field into a local so the null check and the call use the same
                // reference even if the field changes meanwhile.
                FreeWriterIme service = mInputMethodService;
                if (service != null) {
                    service.hideSwitchKeyboardMenu();
                }
            }
        }).start();

        // The preview popup is dismissed on the calling thread. The reference is then cleared, so
        // a later preview must create a new popup.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
        mPreviewPopup = null;
        // Resets the second-choice text to empty for the next input session.
        SecondChoice = "";
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Returns null here; subclasses that build their own view override it.
     */
    public View onCreateInputView() {
        return null;
    }

    public abstract View getInputView();

    public abstract void resetComposingText();

    /**
     * May return null, in which case getEnterKey and getSymbolKey also return null.
     */
    protected abstract ZenvetiaSkb getKeyboard();

    /**
     * Key codes matched by onKey and isFunctionKey. Enter (10) and space (32) use the same values
     * as the '\n' and ' ' character codes.
     */
    protected static final int KEYCODE_ENTER = 10;
    protected static final int KEYBOARD_SPACE = 32;
    protected static final int KEYCODE_SWITCH_KEYBOARD = -106;

    protected static final int VOICE_INPUT = -401;

    protected static final int KEYCODE_SYMBOL = -107;

    protected static final int KEYCODE_SWITCH_FULLSCREEN = -800;

    /**
     * Codes handled only inside this class and not visible to subclasses.
     */
    private static final int KEYCODE_DELETE = -5;
    private static final int KEYCODE_CANCEL = -3;
    private static final int KEYCODE_SWITCH_KEYBOARD_MENU = -100;
    private static final int KEYCODE_OPTIONS = -110;

    /**
     * Preview text view and its large text size, shared with subclasses that draw key previews.
     */
    protected TextView mPreviewText = null;
    protected int mPreviewTextSizeLarge = 0;

    protected PopupWindow mPreviewPopup = null;

    /**
     * Returns null when there is no layout or when the layout has no key with code 10.
     */
    private ZenvetiaSkb.SkbKey getEnterKey() {
        ZenvetiaSkb keyboard = getKeyboard();
        if (keyboard == null)
            return null;

        return (ZenvetiaSkb.SkbKey) keyboard.searchKey(KEYCODE_ENTER);
    }

    protected ZenvetiaSkb.SkbKey getSymbolKey() {
        ZenvetiaSkb keyboard = getKeyboard();
        if (keyboard == null) return null;
        return (ZenvetiaSkb.SkbKey)keyboard.searchKey(KEYCODE_SYMBOL);
    }

    /**
     * Every visual field of the enter key is cleared first, so nothing from the previous editor's
     * action carries over. Exactly one label or icon is then set. Needs mInputMethodService to be
     * non-null for getResources.
     */
    protected void refreshEnterKeyIcon() {
        Resources r = mInputMethodService.getResources();

        ZenvetiaSkb.SkbKey enterKey = getEnterKey();
        if (enterKey == null) return;

        enterKey.popupCharacters = null;
        enterKey.popupResId = 0;
        enterKey.text = null;
        enterKey.iconPreview = null;
        enterKey.icon = null;
        enterKey.label = null;

        // With IME_FLAG_NO_ENTER_ACTION set, the plain enter icon is shown
        int action = (mLastImeOption & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));
        // Example: IME_ACTION_SEARCH (3) combined with IME_FLAG_NO_FULLSCREEN masks to 3 and gets
        // the search icon. IME_ACTION_UNSPECIFIED (0), IME_ACTION_NONE (1) and IME_ACTION_PREVIOUS
        // (7) match no case and get the default enter icon.
        switch (action) {
            case EditorInfo.IME_ACTION_GO:
                enterKey.label = r.getString(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                enterKey.label = r.getString(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                enterKey.label = r.getString(R.string.label_done_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                // Bounds are set to the drawable's intrinsic size so the key preview has a size to
                // draw with. The label cases leave both icons null.
                enterKey.iconPreview
                        = r.getDrawable(R.drawable.hw_search_popup);
                enterKey.iconPreview.setBounds(0, 0,
                        enterKey.iconPreview.getIntrinsicWidth(),
                        enterKey.iconPreview.getIntrinsicHeight());
                enterKey.icon = r.getDrawable(R.drawable.hw_search);
                break;
            case EditorInfo.IME_ACTION_SEND:
                enterKey.label = r.getString(R.string.label_send_key);
                break;
            default:
                enterKey.iconPreview
                        = r.getDrawable(R.drawable.handwriting_ico_enter_popup);
                enterKey.iconPreview.setBounds(0, 0,
                        enterKey.iconPreview.getIntrinsicWidth(),
                        enterKey.iconPreview.getIntrinsicHeight());
                enterKey.icon = r.getDrawable(R.drawable.hw_enter);
                break;
        }
    }

    /**
     * Shows or hides the voice key and resizes the space key to match. If the layout has no key
     * with code -401, the key with code -800 takes the voice slot. Nothing happens when either key
     * is missing.
     */
    protected void enableVoice(ZenvetiaSkb skb, boolean enabled) {
        ZenvetiaSkb.SkbKey voiceKey
                = (ZenvetiaSkb.SkbKey) skb.searchKey(VOICE_INPUT);
        if (voiceKey == null)
            voiceKey = (ZenvetiaSkb.SkbKey) skb.searchKey(KEYCODE_SWITCH_FULLSCREEN);

        ZenvetiaSkb.SkbKey spaceKey
                = (ZenvetiaSkb.SkbKey) skb.searchKey(KEYBOARD_SPACE);

        if (voiceKey == null || spaceKey == null)
            return;

        if (!enabled) {
            voiceKey.icon = null;
            voiceKey.iconPreview = null;
            // Zero height hides the voice key. The space key then moves onto the voice key's x and
            // takes on its width.
            voiceKey.height = 0;

            // The x comparison keeps repeated disable calls from widening the space key again.
            // Example: voice at x=100, width 80, and space at x=180, width 300, becomes space at
            // x=100, width 380. A second call finds equal x values and changes nothing.
            if (spaceKey.x != voiceKey.x) {
                spaceKey.x = voiceKey.x;
                spaceKey.width += voiceKey.width;
            }

        } else {
            voiceKey.icon = mInputMethodService.getResources()
                    .getDrawable(R.drawable.general_voice_keyboard_mic);

            voiceKey.iconPreview = mInputMethodService.getResources()
                    .getDrawable(R.drawable.general_voice_subtype_mic);

            voiceKey.iconPreview.setBounds(0, 0,
                    voiceKey.iconPreview.getIntrinsicWidth(),
                    voiceKey.iconPreview.getIntrinsicHeight());

            // Gives the voice key back a visible height, copied from the space key, after a
            // disable call had set it to zero.
            voiceKey.height = spaceKey.height;

            // Space width is set to 1.5 times the voice width rather than restored to any earlier
            // value. Example: voice at x=100, width 80, gives space x=180 and width 120.
            spaceKey.x = voiceKey.x + voiceKey.width;
            spaceKey.width = (int) (voiceKey.width * 1.5);
        }
    }

    /**
     * Records the editor's options and the editor itself as input starts, before any view is
     * shown.
     */
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        mLastImeOption = attribute.imeOptions;
        mCurrentEditor = attribute;
    }

    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // Options are read again here, because the view can start for an editor whose options
        // differ from the last onStartInput.
        this.mLastImeOption = attribute.imeOptions;

        if (mInputMethodService != null) {
            // The enter key is refreshed before the symbol-key lookup, so it is updated even when
            // the layout has no symbol key and the method returns early.
            refreshEnterKeyIcon();
            ZenvetiaSkb.SkbKey symbolKey = this.getSymbolKey();
            if (symbolKey == null) return;
            // The label is cleared so the key draws only its icon. Both drawables get intrinsic
            // bounds before use.
            symbolKey.label = null;
            symbolKey.icon = this.mInputMethodService.getResources()
                    .getDrawable(R.drawable.emoji_symbol_numa_normal);
            symbolKey.iconPreview = this.mInputMethodService.getResources()
                    .getDrawable(R.drawable.symbol_numa_popup);

            symbolKey.icon.setBounds(0, 0,
                    symbolKey.icon.getIntrinsicWidth(),
                    symbolKey.icon.getIntrinsicHeight());
            symbolKey.iconPreview.setBounds(0, 0,
                    symbolKey.iconPreview.getIntrinsicWidth(),
                    symbolKey.iconPreview.getIntrinsicHeight());
        }
    }

    /**
     * Also replaces the toast with a new one built on the given service as its context, so the
     * toast never refers to an earlier service.
     */
    public void setInputMethodService(FreeWriterIme inputMethodService) {
        this.mInputMethodService = inputMethodService;
        if( mToast != null ){
            mToast =null;
        }
        if( mToast == null){
            mToast = Toast.makeText(inputMethodService, R.string.app_name, Toast.LENGTH_LONG);
        }
    }

    public InputMethodService getIME() {
        return mInputMethodService;
    }

    /**
     * Passes the current service to ImeShareProcess through its static setter.
     */
    public void onInitializeInterface() {
        ImeShareProcess.setService(mInputMethodService);
    }


    /**
     * Finishes composing text when the cursor leaves the end of the composing region. Example:
     * with candidates 5..8, a new selection of 8..8 keeps composing, but 3..3 commits the
     * composing span as it stands. With no composing region both bounds are -1, so the outer check
     * fails.
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        mCurrentCursorPos = newSelEnd;

        if (candidatesEnd != candidatesStart) {
            if (candidatesStart >= 0 && candidatesEnd > 0 && !(newSelStart == candidatesEnd && newSelEnd == candidatesEnd)) {
                InputConnection ic = this.mInputMethodService.getCurrentInputConnection();
                if (ic != null) {
                    ic.finishComposingText();
                }
            }
        }
    }

    /**
     * Sends a down event and then an up event, so the editor sees a full key press. Does nothing
     * when there is no input connection.
     */
    public void keyDownUp(int keyEventCode) {
        InputConnection ic = this.mInputMethodService.getCurrentInputConnection();
        if (ic == null) return;
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * Dispatches the control key codes; any other code reaches the default branch and is ignored
     * here. Only the space case uses ic, because delete gets its own connection through keyDownUp.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();

        switch (primaryCode) {
            case KEYCODE_DELETE: // Delete
                keyDownUp(KeyEvent.KEYCODE_DEL);
                break;
            case KEYCODE_CANCEL: // Escape key
                handleClose();
                // Flag 0 asks the service to hide the keyboard even if it was shown explicitly.
                mInputMethodService.requestHideSelf(0);
                break;
            case KEYCODE_ENTER:
                // InputMethodService.sendKeyChar runs the editor's default action for '\n' if
                // there is one, and otherwise sends enter key events. This matches the action
                // shown on the enter key.
                mInputMethodService.sendKeyChar('\n');
                break;
            case KEYBOARD_SPACE:
                if (ic != null) {
                    // The new cursor position of 1 places the cursor after the committed space.
                    ic.commitText(" ", 1);
                }
                break;
            case KEYCODE_SWITCH_KEYBOARD_MENU:
                mInputMethodService.showSwitchKeyboardMenu();
                break;
            case KEYCODE_SYMBOL:
                mInputMethodService.switchToSymbolKeyboard();
                break;
            case VOICE_INPUT:
                FullscreenHandwriteKeyboard keyboard;
                // Turns off the fullscreen handwriting keyboard's alert attribute before voice
                // input starts. This keyboard is passed to startVoiceInput as the caller.
                if (mInputMethodService.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    keyboard = (FullscreenHandwriteKeyboard) mInputMethodService.getCurrentKeyboard();
                    keyboard.changeAlertAttribute(false);
                }
                mInputMethodService.startVoiceInput(this);
                break;
            case KEYCODE_OPTIONS:
                showOptionsMenu();
                break;
            case KEYCODE_SWITCH_KEYBOARD:
                mInputMethodService.switchToNextKeyboard();
                break;
            case KEYCODE_SWITCH_FULLSCREEN:
                // On API 23 and later, without overlay permission, a dialog offers to open the
                // overlay-permission screen. show does not block, so the switch to fullscreen
                // below runs right after, whether or not permission exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(mInputMethodService)) {
                        AlertDialog.Builder delteDialog = new AlertDialog.Builder(mInputMethodService);
                        delteDialog.setCancelable(false);
                        delteDialog.setIcon(R.drawable.setting_logo);

                        String message = String.format( mInputMethodService.getString(R.string.floatingWindowPermissionRequest), Utility.getAPPName(mInputMethodService));
                        delteDialog.setMessage(message);

                        delteDialog.setPositiveButton(R.string.buttonTitlePermissionGranted,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int paramInt) {
                                        dialog.dismiss();
                                        // The "package:" URI opens the settings page for this app
                                        // only.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mInputMethodService.getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                        // started from a service context rather than an activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mInputMethodService.startActivity(intent);
                                    }
                                });

                        // Any earlier permission dialog is dismissed first, so at most one is
                        // showing.
                        if (null != mDialog && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }

                        mDialog = delteDialog.create();
                        // Attaching the dialog to the input view's token before show gives it a
                        // window to appear over, which a service context lacks.
                        attachToInputView(mDialog);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                }

                mInputMethodService.switchHandwriteFullscreen();

                break;
            default:
                break;
        }
    }

    /**
     * Attaches a dialog to the input view's window token, as the options dialog is, because an
     * input service has no activity token.
     */
    protected void attachToInputView(Dialog dialog) {
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null && getInputView() != null) {
            WindowManager.LayoutParams dialogLp = dialogWindow.getAttributes();
            dialogLp.token = getInputView().getRootView().getWindowToken();
            dialogLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            dialogWindow.setAttributes(dialogLp);
        }
    }

    /**
     * Returns true for each of the ten codes that onKey handles, and for -109.
     */
    protected boolean isFunctionKey(int keyCode) {

        return keyCode == KEYCODE_SWITCH_FULLSCREEN ||
                keyCode == VOICE_INPUT ||
                keyCode == KEYCODE_SWITCH_KEYBOARD_MENU ||
                keyCode == KEYCODE_DELETE ||
                keyCode == KEYCODE_CANCEL ||
                keyCode == KEYCODE_ENTER ||
                keyCode == KEYBOARD_SPACE ||
                keyCode == KEYCODE_OPTIONS ||
                keyCode == -109 ||
                keyCode == KEYCODE_SYMBOL ||
                keyCode == KEYCODE_SWITCH_KEYBOARD;
    }

    /**
     * Empty listener callbacks; subclasses override the ones they need.
     */
    @Override
    public void onText(CharSequence text) {
    }

    /**
     * Returns false so the key event is not consumed here; subclasses may override.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }


    /**
     * The overlay-permission dialog, kept so a new one can dismiss the previous one.
     */
    private AlertDialog mDialog;

    /**
     * Shared with the home-press receiver and onFinishInputView, which both dismiss it when it is
     * showing.
     */
    protected Dialog mOptionsDialog;
    protected Toast mToast;

    /**
     * Shows the options menu with the settings and input-method switching items.
     */
    private void showOptionsMenu() {
        if (mOptionsDialog == null || !mOptionsDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mInputMethodService);
            builder.setCancelable(true);
            builder.setIcon(R.drawable.setting_logo);
            builder.setNegativeButton(android.R.string.cancel, null);

            String name = mInputMethodService.getString(R.string.option_menu_item_setting_name);
            String name2 = mInputMethodService.getString(R.string.option_menu_item_switch_ime_name);

            ArrayList<String> list = new ArrayList<String>();
            list.add(name);
            list.add(name2);

            // setItems takes an array, so the list is copied into one.
            CharSequence[] items = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++) {
                items[i] = list.get(i);
            }

            // When the dialog is canceled, it is dismissed as well, so this listener and the
            // dismiss listener both run. The shared flag limits the unregister to the first of
            // them.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    if (mHomePressReceiver != null && mBoolReceiverUnregistered == false) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Restores the alert attribute that the show listener turned off.
                    if (mInputMethodService.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) mInputMethodService.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(true);
                    }
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mHomePressReceiver != null && mBoolReceiverUnregistered == false) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (mInputMethodService.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) mInputMethodService.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(true);
                    }

                }
            });

            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (mHomePressReceiver != null && mBoolReceiverUnregistered == false) {
                        mBoolReceiverUnregistered = true;
                        try {
                            mInputMethodService.unregisterReceiver(mHomePressReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Dismissing fires the dismiss listener, which finds the flag already set and
                    // only sets the alert attribute again.
                    dialog.dismiss();

                    if (mInputMethodService.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) mInputMethodService.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(true);
                    }

                    // Handles actions which be chosen from options-menu
                    switch (item) {
                        case 0: {
                            if (mHomePressReceiver != null && mBoolReceiverUnregistered == false) {
                                mBoolReceiverUnregistered = true;
                                try {
                                    mInputMethodService.unregisterReceiver(mHomePressReceiver);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The keyboard is hidden before the settings activity or the
                            // input-method picker opens over the editor.
                            mInputMethodService.requestHideSelf(0);
                            launchSettings();
                            break;
                        }
                        case 1: {
                            if (mHomePressReceiver != null && mBoolReceiverUnregistered == false) {
                                mBoolReceiverUnregistered = true;
                                try {
                                    mInputMethodService.unregisterReceiver(mHomePressReceiver);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            mInputMethodService.requestHideSelf(0);
                            // Gets the InputMethodManager system service to show the system picker
                            // for choosing another input method.
                            InputMethodManager imeSettings
                                    = (InputMethodManager) mInputMethodService.getSystemService(
                                    FreeWriterIme.INPUT_METHOD_SERVICE);
                            if (imeSettings != null) {
                                imeSettings.showInputMethodPicker();
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
            });

            String appName = Utility.getAPPName(mInputMethodService);
            builder.setTitle(appName);

            // If the window exists but has no attributes, the method returns without showing the
            // dialog or registering the receiver.
            mOptionsDialog = builder.create();
            Window window = mOptionsDialog.getWindow();
            WindowManager.LayoutParams lp = null;
            if (window != null) {
                lp = window.getAttributes();
                if (lp == null)
                    return;
            }

            // Uses the input view's root window token so the dialog can be added from a service.
            if (getInputView() != null) {
                View wt = getInputView().getRootView();
                if (wt != null && lp != null) {
                    lp.token = wt.getWindowToken();
                }
            }

            // Without a token the dialog cannot be attached, so the method returns before
            // registering the receiver.
            if (lp != null && lp.token == null)
                return;

            if (lp != null) {
                PPLog.debugLog("Alex20181015", "視窗的權限 : " + "lp.type = " + lp.type);
                PPLog.debugLog("Alex20181015", "視窗的權限 : " + "lp.type = " + lp.type);
                // Attached-dialog type by default. On API 28 and later, when overlay permission is
                // granted, the overlay type is used instead.
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Settings.canDrawOverlays(mInputMethodService))
                    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            PPLog.debugLog("Alex20181015", "y 視窗的權限 : " + "lp.type = " + lp.type);

            window.setAttributes(lp);
            // Because the dialog window is focusable, FLAG_ALT_FOCUSABLE_IM marks it as a window
            // that does not need to interact with an input method.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Registration happens only after every early return, so the receiver is never left
            // registered without a dialog that could unregister it. The flag is reset so the next
            // close unregisters it.
            mHomePressReceiverIntent = mInputMethodService.registerReceiver(mHomePressReceiver, mHomeFilter);
            mBoolReceiverUnregistered = false;

            // Turns off the fullscreen handwriting keyboard's alert attribute while the dialog is
            // visible. The cancel, dismiss and click handlers turn it back on.
            mOptionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (mInputMethodService.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                        FullscreenHandwriteKeyboard keyboard = (FullscreenHandwriteKeyboard) mInputMethodService.getCurrentKeyboard();
                        keyboard.changeAlertAttribute(false);
                    }
                }
            });
            mOptionsDialog.setCanceledOnTouchOutside(true);
            mOptionsDialog.show();
        }
    }

    /**
     * Starts settings from the context of the IME window's decor view, with FLAG_ACTIVITY_NEW_TASK
     * because that context is not an activity. The lowercased package name picks the activity: one
     * containing FREEWRITER_WORLDPENSCAN_PACKAGE gets NewPPSettingsActivity, and any other gets
     * PPSettingsActivity.
     */
    private void launchSettings() {
        Intent settingsIntent = new Intent();

        Window window = mInputMethodService.getWindow().getWindow();
        View v = window.getDecorView();
        Context c = v.getContext();

        String packageName = mInputMethodService.getPackageName().toLowerCase();
        if (packageName.contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            settingsIntent.setClass(c, NewPPSettingsActivity.class);
        } else {
            settingsIntent.setClass(c, PPSettingsActivity.class);
        }

        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(settingsIntent);
    }

    /**
     * When the UI style setting is 0, every key on the layout gets the funbtn_select_img
     * background. For any other style the keys are left unchanged. The setting is read again for
     * each key.
     */
    public void initKeyStyle(ZenvetiaSkb skb) {
        List<PenKeyboard.Key> province_keys = skb.getKeys();
        for (int i = 0; i < province_keys.size(); ++i) {
            PenKeyboard.Key key = province_keys.get(i);
            if (com.zenvetia.worldpenscan.ime.freewriter.preference.Settings.getUIStyle(mInputMethodService) == 0)
                key.keyBackground
                        = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
        }
    }

    /**
     * Second-choice text shared with subclasses; onFinishInputView resets it to an empty string.
     */
    protected String SecondChoice;

    /**
     * Called by the cancel key just before the service hides the keyboard.
     */
    private void handleClose() {
    }
}
