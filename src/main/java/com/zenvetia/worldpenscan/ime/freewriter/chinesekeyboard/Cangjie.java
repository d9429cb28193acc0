package com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;
import com.zenvetia.worldpenscan.ime.freewriter.Manager;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.RelationModel;

import java.util.HashMap;
import java.util.List;

/**
 * Much of the working state (mPhoneticStr, mStringCandidates, mKeyStatus, mInquiringKeyNum,
 * keyIndex, mLabel, the popup fields) is inherited from ChineseBaseKeyBoard. Touch handling is
 * registered on the input view so that releasing a finger after a long press can commit the
 * popup's choice.
 */
public class Cangjie extends ChineseBaseKeyBoard implements View.OnTouchListener {

    private static final int MAX_CANGJIE_BTN_NUM = 26;
    private static final String TAG = "Cangjie";
    /**
     * Static table from each lowercase letter to its radical glyph. It builds the visible radical
     * string (for example typing 'a' then 'b' appends "日" then "月", so mPhoneticStr reads "日月"),
     * and its glyphs match the labels set in SwitchCangjieKeyIcon.
     */
    private static HashMap<String, String> mPhoneticMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("q", "手");
            put("a", "日");
            put("z", "重");
            put("w", "田");
            put("s", "尸");
            put("x", "難");
            put("e", "水");
            put("d", "木");
            put("c", "金");
            put("r", "口");
            put("f", "火");
            put("v", "女");
            put("t", "廿");
            put("g", "土");
            put("b", "月");
            put("y", "卜");
            put("h", "竹");
            put("n", "弓");
            put("u", "山");
            put("j", "十");
            put("m", "一");
            put("i", "戈");
            put("k", "大");
            put("o", "人");
            put("l", "中");
            put("p", "心");
        }
    };

    /**
     * Engine key indices for the radicals typed so far, kept zero-terminated. Because
     * addKeyIndexToArray also zeroes the slot after each write, the eight slots hold at most seven
     * codes plus the terminator.
     */
    char[] mCangjieIndex = new char[8];
    /**
     * Output buffer filled by SkbGetResult. Only the first count characters returned by that call
     * are read; anything after them is ignored.
     */
    char[] mCangjieCandidate = new char[2048];
    protected static final int CANGJIE_KEY_NUM = 26;
    /**
     * Written by onKey with the number of disabled letter keys. getResultCandidates declares a
     * local variable with the same name, so that method leaves this field unchanged.
     */
    public int keyNumber = 0;
    /**
     * Holds the last positive candidate count returned by the engine. A lookup that returns zero
     * leaves it untouched.
     */
    public int mCangjieNum = 0;
    /**
     * Refers to the same static map object as mPhoneticMap, so a change through either name is
     * seen by every instance.
     */
    HashMap<String, String> consonantMap = mPhoneticMap;
    /**
     * Mirrors the view's shift state after setShift. getResultCandidates reads
     * mInputView.isShifted() directly rather than this field.
     */
    private boolean mShift = false;
    // character codes of the letter keys, in keyboard row order
    int[] mkeyboardKeyCodes = new int[]{
            'q',
            'w',
            'e',
            'r',
            't',
            'y',
            'u',
            'i',
            'o',
            'p',
            'a',
            's',
            'd',
            'f',
            'g',
            'h',
            'j',
            'k',
            'l',
            'x',
            'c',
            'v',
            'b',
            'n',
            'm'
    };
    /**
     * Keys committed straight to the editor without going through the engine: the digits 0–9, the
     * full-width comma, the ideographic full stop and the full-width question mark. Pressing one
     * first finishes any composing text and resets the code state.
     */
    int[] mNumberKeyCodes = new int[]{
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            (int) '\uFF0C',
            (int) '\u3002',
            (int) '\uFF1F'
    };

    /**
     * Calls Manager.copyCoreFileForCangjie with the service; the name suggests it prepares the
     * engine files. The null check on the service runs only after that call has been made.
     */
    @Override
    public void onCreate() {
        PPLog.releaseLog(TAG, "Cangjie onCreate");
        Manager.copyCoreFileForCangjie(mInputMethodService);
        if (mInputMethodService == null) {
            PPLog.debugLog(TAG, "mInputMethodService==null");
        }
    }

    /**
     * The 25 lowercase codes 'a' to 'y' handed to initKeyIndex in onInitializeInterface, which
     * fills the inherited keyIndex array that handleKey and enableAllKeys walk.
     */
    private char[] cangjieIndexCode = new char[]{
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y'
    };

    /**
     * Reconnects the native engine to the two database files in the app's data directory, then
     * builds the keyboard from R.xml.chinese_cangjie_layout and wires the candidate and relation
     * views to this class's click listeners. initKeyIndex and initKeyStyle run last, because they
     * need mCurrentKeyboard to exist.
     */
    @Override
    public void onInitializeInterface() {
        // Disconnecting first means a repeated call replaces any earlier engine session instead of
        // opening a second one.
        JNISDK_SKB.SkbDisconnect();
        String strDB = mInputMethodService.getApplicationInfo().dataDir + "/pphkcj.bin";
        String strAIDB = mInputMethodService.getApplicationInfo().dataDir + "/pphkcj_ai.bin";
        // The paths are passed as byte arrays encoded with the platform default charset, so the
        // engine receives the raw path bytes without a terminator added here.
        JNISDK_SKB.SkbConnect(strDB.getBytes(), strAIDB.getBytes());
        super.onInitializeInterface();
        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_cangjie_layout);
        mCandidateView.onInitialize(onbtnClickListener);
        mRelationView.onInitialize(onRelationBtnClickListener);
        initKeyIndex(cangjieIndexCode);
        initKeyStyle(mCurrentKeyboard);
    }

    /**
     * Handles the cursor or selection moving away from an active composing region. For example,
     * with candidates from 3 to 5 and the new selection collapsed at 5, nothing happens; a tap
     * that moves it to 2 commits the composing text as it stands and drops the pending code and
     * candidates.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        // A region is only treated as active when it is non-empty, starts at 0 or later and ends
        // after 0. An empty region (start == end) or the -1 values used for "no composing" skip
        // the whole check.
        if ((candidatesEnd != candidatesStart) && (candidatesStart >= 0) &&
                (candidatesEnd > 0)) {
            if ((newSelStart != candidatesEnd) ||
                    (newSelEnd != candidatesEnd)) {
                InputConnection conn =
                        mInputMethodService.getCurrentInputConnection();
                if (conn != null) {
                    conn.finishComposingText();
                }
                setStringLengthIsZero(mStringCandidates);
                reInit();
            }
        }
    }

    /**
     * Finishes any composing text before resetting, so a half-typed code is committed rather than
     * lost when the editor loses focus. Both the service and its connection are null-checked
     * because the connection may already be gone.
     */
    @Override
    public void onFinishInput() {
        PPLog.debugLog(TAG, "onFinishInput");
        if ((mInputMethodService != null) && (mInputMethodService.getCurrentInputConnection() != null)) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        reInit();
        super.onFinishInput();
    }

    /**
     * Any configuration change, such as a rotation, drops the code in progress and restores every
     * key.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reInit();
    }

    /**
     * Clears the engine code array and its counter, re-enables the keys and sets the space key
     * label back to mode 0 before the base class resets its own state. getResultCandidates
     * switches that label to mode 1 while candidates exist.
     */
    @Override
    public void reInit() {
        clearCangjieIndexArr();
        if (mCurrentKeyboard != null) {
            enableAllKeys();
        }
        ChangeKeySpaceLabel(0);
        super.reInit();
    }

    /**
     * Toggles shift relative to what the view currently shows, not relative to mShift, so the two
     * cannot drift apart after the view changes its own state.
     */
    protected void setShift() {
        if (mInputView.isShifted()) {
            mShift = false;
        } else {
            mShift = true;
        }
        mInputView.setShifted(mShift);
    }

    /**
     * Swaps the shift key's icon between the normal and shifted drawables and always sets the same
     * preview icon. The preview bounds are set to its intrinsic size so the preview draws at its
     * natural size.
     */
    private void setKeyboardShift(boolean mIsShift) {
        PPLog.debugLog(TAG, "setKeyboardShift");
        PenKeyboard.Key tmpkey = mCurrentKeyboard.searchKey(Keyboard.KEYCODE_SHIFT);
        if (mIsShift) {
            tmpkey.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick_shift);
        } else {
            tmpkey.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick);
        }
        tmpkey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick_popup);
        if (tmpkey.iconPreview != null) {
            tmpkey.iconPreview.setBounds(0, 0, tmpkey.iconPreview.getIntrinsicWidth(),
                    tmpkey.iconPreview.getIntrinsicHeight());
        }
    }

    /**
     * Prepares the relation model with the argument 950 before showing the keyboard, restores all
     * keys and registers this class as the touch listener that onTouch relies on for long-press
     * popups.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        RelationModel.getInstance(mInputMethodService).initASWSDK(950);
        enableAllKeys();
        mInputView.setKeyboard(mCurrentKeyboard);
        mInputView.setOnTouchListener(this);
        super.onStartInputView(info, restarting);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            // Switching keyboards commits any composing text first, so text being built in Cangjie
            // is not left composing under the symbol keyboard.
            case -107: // symbol keyboard key
                PPLog.debugLog(TAG, "切換到符號數字鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToSymbolKeyboard();
                break;
            case Keyboard.KEYCODE_SHIFT:
                setShift();
                break;
            case Keyboard.KEYCODE_DELETE:
                // handleBackspace returns true only when no radicals are pending. Only then does
                // the base class get the delete key, so a backspace during composition removes a
                // radical instead of editor text.
                if (handleBackspace()) {
                    super.onKey(primaryCode, keyCodes);
                }
                break;
            // 9786 is the code point of "☺", the same string that onLongPress puts in
            // SecondChoice; releasing that long-press popup therefore lands here through onTouch.
            case 9786: // emoji keyboard key
                PPLog.debugLog(TAG, "切換到表情符號鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToEmojiKeyboard();
                break;
            default:
                int j = 0;
                boolean isValidNumCodes = false;
                //找到與keyCodes 相同
                for (j = 0; j < mNumberKeyCodes.length; j++) {
                    // A matching digit or punctuation code is committed as a single character
                    // after the composition is finished and the code state reset. Execution then
                    // continues to the function-key and letter checks, and the letter loop is
                    // skipped through isValidNumCodes.
                    if (primaryCode == mNumberKeyCodes[j]) {
                        isValidNumCodes = true;
                        mInputMethodService.getCurrentInputConnection().finishComposingText();
                        reInit();
                        mInputMethodService.getCurrentInputConnection().commitText(
                                String.valueOf((char) primaryCode), 1);
                        break;
                    }
                }

                // For a space with radicals pending, the first candidate is committed. Any other
                // function key, or a space with nothing pending, finishes composing and falls to
                // the base class. A space with radicals but no candidates does neither and only
                // resets.
                if (isFunctionKey(primaryCode)) {
                    //handle space
                    if (primaryCode == KEYCODE_SPACE && mPhoneticStr.length() > 0) {
                        String comm;
                        // Example: after "日月" with candidates "明朋…", space commits "明". In
                        // non-compose mode the two radicals already in the editor are deleted
                        // first, inside a batch edit so the editor sees one change.
                        if (mStringCandidates.length() > 0) {
                            comm = mStringCandidates.substring(0, 1);
                            if (!ImeShareProcess.CheckEnableCompose()) {
                                mInputMethodService.getCurrentInputConnection()
                                        .beginBatchEdit();
                                mInputMethodService.getCurrentInputConnection()
                                        .deleteSurroundingText(mPhoneticStr.length(), 0);
                                mInputMethodService.getCurrentInputConnection()
                                        .commitText(comm, 1);
                                mInputMethodService.getCurrentInputConnection()
                                        .endBatchEdit();
                            } else {
                                mInputMethodService.getCurrentInputConnection()
                                        .commitText(comm, 1);
                            }
                            setStringLengthIsZero(mStringCandidates);
                            reInit();
                            // After a commit the just-committed text seeds a relation lookup. If
                            // related words exist, the candidate bar stays open showing them
                            // instead of closing.
                            if (setRelationOnCandidates(comm)) {
                                mShowCandidate = true;
                                mInputMethodService.setCandidatesViewShown(true);
                            } else {
                                mShowCandidate = false;
                            }
                            // Returns here so the reInit and break shared by the other
                            // function-key paths do not run a second time over the relation
                            // candidates just shown.
                            return;
                        }
                    } else {
                        mInputMethodService.getCurrentInputConnection().finishComposingText();
                        super.onKey(primaryCode, keyCodes);
                    }
                    // Every function-key path that reaches this point ends with the code state
                    // reset, even when the base class handled the key.
                    reInit();
                    break;
                }

                // mkeyboardKeyCodes holds 25 letters and 'z' is not among them, so a 'z' code
                // never reaches the engine through this loop.
                if (isValidNumCodes == false) {
                    for (j = 0; j < mkeyboardKeyCodes.length; j++) {
                        if (primaryCode == mkeyboardKeyCodes[j]) {
                            // Counts the letter keys whose engine status is 0. A result of 26
                            // means the previous code had no possible continuation, as set by the
                            // last getResultCandidates.
                            keyNumber = this.countDisableKeyNum(mKeyStatus, 26);
                            PPLog.debugLog(TAG, "keyNumber=" + keyNumber);
                            // When every key was disabled, the previous code is complete and its
                            // first candidate is already composing, so the new letter starts a
                            // fresh code with an empty index array and radical string.
                            if (keyNumber == 26) {
                                clearCangjieIndexArr();
                                setStringLengthIsZero(mPhoneticStr);
                                addKeyIndexToArray(primaryCode);
                            } else {
                                addKeyIndexToArray(primaryCode);
                            }
                            mShowCandidate = true;
                            // The lookup has to follow addKeyIndexToArray, because the engine
                            // reads the updated mCangjieIndex; the candidate view is then attached
                            // and filled with the new mStringCandidates.
                            getResultCandidates(primaryCode);
                            if (mCandidateView != null) {
                                mInputMethodService.setCandidatesView(mCandidateView.getLayout());
                            }

                            if (mCandidateView != null) {
                                mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                            }
                            mInputMethodService.setCandidatesViewShown(true);
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Sends the current code array to the engine, copies the first count characters of the result
     * into mStringCandidates and applies the returned key status to the keyboard. It then decides
     * what composing text to show: the first candidate when no key can follow, otherwise the
     * radical (or the whole radical string in compose mode). With no results it discards the code
     * and re-enables all keys. Any exception is printed and leaves state as far as it got.
     */
    public void getResultCandidates(int primaryCode) {
        PPLog.debugLog(TAG, "getResultCandidates() cangjie");
        PPLog.debugLog(TAG, "mPhoneticStr.length=== " + mPhoneticStr.length());
        // An empty radical string hides the candidate bar, but the lookup below still runs with
        // whatever the index array holds.
        if (mPhoneticStr.length() == 0) {
            mInputMethodService.setCandidatesViewShown(false);
        }
        StringBuilder comm = new StringBuilder();
        try {
            // Codes longer than eight radicals skip the engine; the else branch then clears the
            // index array while mPhoneticStr and the candidates stay as they are.
            if (mPhoneticStr != null && 8 >= mPhoneticStr.length()) {
                int cangjieNumber = 0;
                PPLog.debugLog(TAG, "beforre :mCangjieIndex==  " + mCangjieIndex.length);
                if (mInputView.isShifted()) {
                    // The engine writes candidates into mCangjieCandidate and per-key flags into
                    // mKeyStatus, and returns the candidate count; 0 or less is treated as no
                    // match.
                    cangjieNumber = JNISDK_SKB.SkbGetResult(mCangjieIndex, mCangjieCandidate, mKeyStatus);
                } else {
                    cangjieNumber = JNISDK_SKB.SkbGetResult(mCangjieIndex, mCangjieCandidate, mKeyStatus);
                }
                PPLog.debugLog(TAG, "cangjieNumber==  " + cangjieNumber);
                if (cangjieNumber > 0) {
                    mCangjieNum = cangjieNumber;
                    // The whole 2048-character buffer is appended and then cut to the returned
                    // count. For example, a count of 3 keeps only the first three characters as
                    // the new candidate string.
                    comm.append(mCangjieCandidate);
                    setStringLengthIsZero(mStringCandidates);
                    String temp = new String(comm.substring(0, cangjieNumber));
                    mStringCandidates.append(temp);
                    // Key status is applied before counting, so handleKey greys out the disabled
                    // letters and the count below reflects the same array.
                    handleKey(mKeyStatus, CANGJIE_KEY_NUM);
                    int keyNumber = countDisableKeyNum(mKeyStatus, CANGJIE_KEY_NUM);
                    ChangeKeySpaceLabel(1);
                    mInputView.invalidateAllKeys();
                    PPLog.debugLog(TAG, "keyNumber==  " + keyNumber);
                    // With all 26 keys disabled no radical can follow, so the first candidate
                    // replaces the radicals as composing text.
                    if (keyNumber == 26) {
                        mInputMethodService.getCurrentInputConnection().setComposingText(
                                String.valueOf(mStringCandidates.charAt(0)), 1);
                    } else {
                        // In non-compose mode only the radical of the pressed key is set as
                        // composing text. When called from backspace with the DELETE code, the
                        // composing text is left as handleBackspace arranged it.
                        if (!ImeShareProcess.CheckEnableCompose()) {
                            String tmp = consonantMap.get(
                                    String.valueOf((char) primaryCode));
                            // -599 marks a call coming from backspace handling
                            if (primaryCode != DELETE) {
                                mInputMethodService.getCurrentInputConnection().setComposingText(tmp, 1);
                            }
                        } else {
                            mInputMethodService.getCurrentInputConnection().setComposingText(
                                    mPhoneticStr.toString(), 1);
                        }
                    }
                } else {
                    // No candidates: the code, the radical string and the composing text are
                    // discarded and every key becomes available again, so the user starts over.
                    clearCangjieIndexArr();
                    setStringLengthIsZero(mPhoneticStr);
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                    enableAllKeys();
                }
            } else {
                // Assigning the candidate builder to the local has no effect outside this method.
                comm = mStringCandidates;
                clearCangjieIndexArr();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes the last radical and returns whether the base class should treat backspace as a
     * normal delete. Only the empty case returns true: candidates are hidden and cleared, so onKey
     * forwards the key. Every other branch returns false after adjusting composition.
     */
    public boolean handleBackspace() {
        PPLog.debugLog(TAG, "mPhoneticStr.length==  " + mPhoneticStr.length());
        boolean cString1 = false;
        int lengthPhonetic = mPhoneticStr.length();
        // mPhoneticStr.length() was already read just above, so this null test only guards the
        // branches after it.
        if (mPhoneticStr == null || mPhoneticStr.length() == 0) {
            mInputMethodService.setCandidatesViewShown(false);
            setStringLengthIsZero(mStringCandidates);
            return true;
        } else if (lengthPhonetic > 1) {
            PPLog.debugLog(TAG, "lengthPhonetic > 1");
            int keyNumber = countDisableKeyNum(mKeyStatus, CANGJIE_KEY_NUM);
            PPLog.debugLog(TAG, "keyNumber = " + keyNumber);
            // If every key is disabled, the first candidate is the composing text; one backspace
            // clears it and resets the whole code instead of removing one radical.
            if (keyNumber == CANGJIE_KEY_NUM) {
                mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                reInit();
            } else {
                // Removes the last radical glyph; each letter appended exactly one glyph, so this
                // matches one key press.
                mPhoneticStr.delete(lengthPhonetic - 1, lengthPhonetic);
                // The count is decremented before zeroing, so the last stored code is erased and
                // becomes the new terminator. Example: codes [c1, c2, 0] with count 2 become [c1,
                // 0, 0] with count 1.
                if (mInquiringKeyNum > 0) {
                    mInquiringKeyNum--;
                    mCangjieIndex[mInquiringKeyNum] = 0;
                }
                setStringLengthIsZero(mStringCandidates);
                mShowCandidate = true;
                // In non-compose mode the radical was placed in the editor, so one character
                // before the cursor is deleted to match the removed glyph.
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                }
                // Re-runs the lookup with the shorter code. -599 tells getResultCandidates not to
                // set a radical as composing text in non-compose mode.
                getResultCandidates(-599);
                mCandidateView.SetCandidatePopupWindow(mStringCandidates);
            }
        } else if (lengthPhonetic == 1) {
            PPLog.debugLog(TAG, "lengthPhonetic = 1");
            // Here the slot at the current count (the terminator) is zeroed before decrementing;
            // reInit below clears the whole array anyway.
            if (mInquiringKeyNum > 0) {
                mCangjieIndex[mInquiringKeyNum] = 0;
                mInquiringKeyNum--;
            }
            setStringLengthIsZero(mStringCandidates);
            if (!ImeShareProcess.CheckEnableCompose()) {
                mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
            }
            mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
            reInit();
        } else {
            setStringLengthIsZero(mPhoneticStr);
            mInputMethodService.setCandidatesViewShown(false);
        }
        // Stays false on every path except the empty-input return above.
        return cString1;
    }

    /**
     * Handles a tap on a related-word button shown after a commit. The full label goes to
     * RelationModel.updateAssociate, and everything after its first character is committed to the
     * editor. The last committed character then seeds the next relation lookup, so the user can
     * keep chaining related words until none are found.
     */
    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
            Button cButton = (Button) v;
            CharSequence cs = cButton.getText();
            if (cs == null || cs.length() <= 0)
                return;
            PPLog.debugLog(TAG, "cs.charAt(0)=" + cs.charAt(0));
            RelationModel rm = RelationModel.getInstance(mInputMethodService);
            // The associate update receives the full label, including the leading character that
            // is dropped before committing.
            rm.updateAssociate(cButton.getText().toString());

            // With a four-character label the last three are committed. A one-character label
            // leaves an empty sequence, which the length check below handles by closing the
            // relations.
            cs = cs.subSequence(1, cs.length());// ignore leading code
            // The deletion length is the current radical string, which is normally empty after the
            // preceding commit had reset state.
            if (!ImeShareProcess.CheckEnableCompose()) {
                mInputMethodService.getCurrentInputConnection()
                        .beginBatchEdit();
                mInputMethodService.getCurrentInputConnection()
                        .deleteSurroundingText(mPhoneticStr.length(), 0);
                mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                mInputMethodService.getCurrentInputConnection().endBatchEdit();
            } else {
                mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
            setStringLengthIsZero(mStringCandidates);
            if (cs.length() > 0) {
                // Only the final committed character is used for the next lookup; for a committed
                // "ABC", relations are fetched for "C".
                cs = cs.subSequence(cs.length() - 1, cs.length());
                if (setRelationOnCandidates(cs)) { // has relations
                    mShowCandidate = true;
                    mInputMethodService.setCandidatesViewShown(true);
                } else {
                    mShowCandidate = false;
                    reInit();
                }
            } else {
                mShowCandidate = false;
                reInit();
            }
        }
    };

    /**
     * Handles a tap on a candidate character. It reports the choice to the engine when it was not
     * the first candidate, commits the text (removing radicals already placed in non-compose
     * mode), resets the code state and offers related words for the committed text.
     */
    View.OnClickListener onbtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PPLog.debugLog(TAG, "onbtnClickListener : onClick");
            Button button = (Button) v;
            CharSequence cs = null;
            cs = button.getText();
            if (cs == null || cs.length() <= 0)
                return;

            CandidateView cCandidateScrollView =
                    (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
            LinearLayout firstLinelayout = (LinearLayout) cCandidateScrollView.findViewById(R.id.linearLayout1);
            // Only the first child of the first row counts as the default choice; any other button
            // is passed to UpdateAIRecord along with the current code.
            if (button != firstLinelayout.getChildAt(0)) {
                PPLog.debugLog(TAG, "not first candidate button");
                // This must come before reInit below, which zeroes mCangjieIndex; afterwards the
                // engine would receive an empty code.
                JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mCangjieIndex);
            }
            // The deletion uses mPhoneticStr.length() while it still holds the typed radicals,
            // which is why the commit happens before the reset.
            if (!ImeShareProcess.CheckEnableCompose()) {
                mInputMethodService.getCurrentInputConnection()
                        .beginBatchEdit();
                mInputMethodService.getCurrentInputConnection()
                        .deleteSurroundingText(mPhoneticStr.length(), 0);
                mInputMethodService.getCurrentInputConnection()
                        .commitText(cs, 1);
                mInputMethodService.getCurrentInputConnection()
                        .endBatchEdit();
            } else {
                mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
            setStringLengthIsZero(mStringCandidates);
            reInit();
            // Relation lookup uses the whole committed text, unlike the relation listener, which
            // uses only the last character.
            if (setRelationOnCandidates(cs)) {
                mShowCandidate = true;
                mInputMethodService.setCandidatesViewShown(true);
            } else {
                mShowCandidate = false;
            }
        }
    };

    /**
     * Appends one key press to both views of the code: the engine index into mCangjieIndex and the
     * radical glyph into mPhoneticStr. Example: pressing 'q' adds the engine index for 'Q' and
     * appends "手".
     */
    private void addKeyIndexToArray(int primaryCode) {
        PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:primaryCode==  " + primaryCode);
        char keyIndex = getKeyindex(primaryCode);
        PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:keyIndex==  " + Integer.toString(keyIndex));
        // Writes at the current count, advances it and zeroes the next slot, so the array stays
        // zero-terminated. The count must be below 7 before the call for the terminator write to
        // stay inside the eight slots.
        mCangjieIndex[mInquiringKeyNum++] = keyIndex;
        mCangjieIndex[mInquiringKeyNum] = 0;
        // For a code without a table entry the lookup gives null, which StringBuilder.append adds
        // as the text "null".
        String tmp = consonantMap.get(String.valueOf((char) primaryCode));
        mPhoneticStr.append(tmp);
    }

    /**
     * Asks the engine for the key index of a key code. Lowercase letters are shifted by 32 to
     * uppercase first, so 'q' (113) is sent as 'Q' (81); all other codes are passed unchanged.
     */
    public char getKeyindex(int keycode) {
        char keyIndex = (char) 0;
        try {
            if (keycode >= 'a' && keycode <= 'z') {
                // the engine expects upper-case letters
                char primaryCode = (char) (keycode - 32);
                PPLog.debugLog(TAG, "char primaryCode== " + primaryCode);
                keyIndex = (char) JNISDK_SKB.SkbGetKeyIndex(primaryCode);
            } else {
                keyIndex = (char) JNISDK_SKB.SkbGetKeyIndex((char) keycode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed engine call yields a space character instead of an index, which
            // addKeyIndexToArray stores like any other code.
            return ' ';
        }
        return keyIndex;
    }


    @Override
    public View getInputView() {
        return mInputView;
    }


    /**
     * Counts the entries equal to 0 among the first CANGJIE_KEY_NUM (26) entries of keyStatus, so
     * the array needs at least 26 slots. The num argument does not change the range, and a result
     * of 26 means no key is enabled.
     */
    public int countDisableKeyNum(char[] keyStatus, int num) {
        int number = 0;
        for (int i = 0; i < CANGJIE_KEY_NUM; i++) {
            if (keyStatus[i] == 0) {
                number++;
            }
        }
        return number;
    }

    /**
     * Resets every slot, not just the used ones, and the counter, so the next code starts at slot
     * 0 with a zeroed array.
     */
    public void clearCangjieIndexArr() {
        if (mCangjieIndex.length > 0) {
            for (int i = 0; i < mCangjieIndex.length; i++) {
                mCangjieIndex[i] = 0;
            }
        }
        mInquiringKeyNum = 0;
    }

    /**
     * Empties the radical string and resets the counter but leaves mCangjieIndex contents in
     * place.
     */
    public void clearString() {
        if (mPhoneticStr != null) {
            mPhoneticStr.setLength(0);
        }
        mInquiringKeyNum = 0;
    }

    @Override
    public void setStringLengthIsZero(StringBuilder builder) {
        if (builder != null) {
            builder.setLength(0);
        }
    }


    /**
     * Applies an engine status array to the keys listed in the inherited keyIndex: status[i]
     * decides the key at keyIndex[i]. A 0 removes the label and shows the grey icon; any other
     * value restores the label from mLabel and the radical text. An exception part way through
     * leaves the earlier keys updated and the rest unchanged.
     */
    public void handleKey(char[] keyStatus, int num) {
        try {
            List<PenKeyboard.Key> keySet = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int keyIndex = this.keyIndex[i];
                ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keySet.get(keyIndex);
                // The label is cleared before the icon swap so the disabled key shows only the
                // grey drawable.
                if (keyStatus[i] == 0) {
                    key.label = null;
                    key.mbEnable = false;
                    SwitchCangjieKeyIcon(key, false);
                } else {
                    key.mbEnable = true;
                    key.label = mLabel[keyIndex];
                    SwitchCangjieKeyIcon(key, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the resting layout: most keys get their label back and lose any icon, the 'x' key
     * (code 120) shows its grey icon and stays disabled, and the shift key is disabled with no
     * label. The 'x' key can only become active through handleKey when the engine status enables
     * it.
     */
    public void enableAllKeys() {
        try {
            List<PenKeyboard.Key> keySet = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int keyIndex = this.keyIndex[i];
                ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keySet.get(keyIndex);
                key.mbEnable = true;
                if (key.codes[0] == 120) {  //x
                    key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_x_g);
                    key.mbEnable = false;
                } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                    key.label = null;
                    key.mbEnable = false;
                } else {
                    if (key.icon != null) {
                        key.icon = null;
                    }
                    key.label = mLabel[keyIndex];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets one key to its enabled or disabled look by its primary code. Enabled means no icon, the
     * radical text as label and mbEnable true; disabled means the current icon is kept in
     * mIconDrawed, a key-specific grey drawable is shown and mbEnable is false. The comma (44) and
     * period (46) codes are handled the same way.
     */
    private void SwitchCangjieKeyIcon(ZenvetiaSkb.SkbKey key, boolean index) {
        Context context = mInputMethodService;
        switch (key.codes[0]) {
            case 113: // 手
                if (index) {
                    key.icon = null;
                    key.label = "手";
                    key.mbEnable = true;
                } else {
                    // The icon shown before greying is kept in mIconDrawed, and the enabled branch
                    // sets icon to null instead of restoring it.
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_q_g);
                    key.mbEnable = false;
                }
                break;

            case 119: // 田
                if (index) {
                    key.icon = null;
                    key.label = "田";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_w_g);
                    key.mbEnable = false;
                }
                break;


            case 101: // 水
                if (index) {
                    key.icon = null;
                    key.label = "水";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_e_g);
                    key.mbEnable = false;
                }
                break;

            case 114: // 口
                if (index) {
                    key.icon = null;
                    key.label = "口";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_r_g);
                    key.mbEnable = false;
                }
                break;

            case 116: // 廿
                if (index) {
                    key.icon = null;
                    key.label = "廿";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_t_g);
                    key.mbEnable = false;
                }
                break;

            case 121: // 卜
                if (index) {
                    key.icon = null;
                    key.label = "卜";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_y_g);
                    key.mbEnable = false;
                }
                break;

            case 117: // 山
                if (index) {
                    key.icon = null;
                    key.label = "山";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_u_g);
                    key.mbEnable = false;
                }
                break;

            case 105: // 戈
                if (index) {
                    key.icon = null;
                    key.label = "戈";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_i_g);
                    key.mbEnable = false;
                }
                break;

            case 111: // 人
                if (index) {
                    key.icon = null;
                    key.label = "人";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_o_g);
                    key.mbEnable = false;
                }
                break;

            case 112: // 心
                if (index) {
                    key.icon = null;
                    key.label = "心";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_p_g);
                    key.mbEnable = false;
                }
                break;

            case 97: // 日
                if (index) {
                    key.icon = null;
                    key.label = "日";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_a_g);
                    key.mbEnable = false;
                }
                break;

            case 115: // 尸
                if (index) {
                    key.icon = null;
                    key.label = "尸";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_s_g);
                    key.mbEnable = false;
                }
                break;

            case 100: // 木
                if (index) {
                    key.icon = null;
                    key.label = "木";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_d_g);
                    key.mbEnable = false;
                }
                break;

            case 102: // 火
                if (index) {
                    key.icon = null;
                    key.label = "火";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_f_g);
                    key.mbEnable = false;
                }
                break;

            case 103: // 土
                if (index) {
                    key.icon = null;
                    key.label = "土";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_g_g);
                    key.mbEnable = false;
                }
                break;

            case 104: // 竹
                if (index) {
                    key.icon = null;
                    key.label = "竹";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_h_g);
                    key.mbEnable = false;
                }
                break;

            case 106: // 十
                if (index) {
                    key.icon = null;
                    key.label = "十";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_j_g);
                    key.mbEnable = false;
                }
                break;


            case 107: // 大
                if (index) {
                    key.icon = null;
                    key.label = "大";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_k_g);
                    key.mbEnable = false;
                }
                break;

            // This is the 'x' key that enableAllKeys disables by default; here it is enabled only
            // when the engine status asks for it.
            case 120: // 難
                if (index) {
                    key.icon = null;
                    key.label = "難";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_x_g);
                    key.mbEnable = false;
                }
                break;

            case 99: // 金
                if (index) {
                    key.icon = null;
                    key.label = "金";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_c_g);
                    key.mbEnable = false;
                }
                break;

            case 118: // 女
                if (index) {
                    key.icon = null;
                    key.label = "女";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_v_g);
                    key.mbEnable = false;
                }
                break;

            case 98: // 月
                if (index) {
                    key.icon = null;
                    key.label = "月";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_b_g);
                    key.mbEnable = false;
                }
                break;

            case 110: // 弓
                if (index) {
                    key.icon = null;
                    key.label = "弓";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_n_g);
                    key.mbEnable = false;
                }
                break;

            case 109: // 一
                if (index) {
                    key.icon = null;
                    key.label = "一";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_m_g);
                    key.mbEnable = false;
                }
                break;

            // The comma and period keys use ASCII codes but show full-width glyphs as labels.
            case 44: // ，
                if (index) {
                    key.icon = null;
                    key.label = "，";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_comm_g);
                    key.mbEnable = false;
                }
                break;

            case 46: // 。
                if (index) {
                    key.icon = null;
                    key.label = "。";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_domm_g);
                    key.mbEnable = false;
                }
                break;

            case 108: // 中
                if (index) {
                    key.icon = null;
                    key.label = "中";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.cangjie_l_g);
                    key.mbEnable = false;
                }
                break;
            // Keys with any other code keep their current look; handleKey still sets their label
            // and enabled flag beforehand.
            default:
                break;
        }
    }

    /**
     * Completes a long press. When the finger lifts while a preview popup holds a choice, the
     * choice is sent through onKey, the popup is dismissed and the event is consumed. Every other
     * event returns false so the keyboard view handles it normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        PPLog.debugLog(TAG, "Cangjie, onTouch");
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PPLog.debugLog(TAG, "Cangjie, onTouch, ACTION_UP, SecondChoice = " + SecondChoice);
            PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
            if ((mPreviewPopup != null) && (SecondChoice != null) && (false == SecondChoice.isEmpty())) {
                PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);
                PPLog.debugLog(TAG, "******** SecondChoice.codePointAt(0) = " + SecondChoice.codePointAt(0));
                // A choice equal to the symbol-switch label string is routed as the symbol key
                // code -107; otherwise its first code point is used, so "☺" becomes 9786 and opens
                // the emoji keyboard.
                if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
                    onKey(-107, null);
                } else {
                    onKey(SecondChoice.codePointAt(0), null);
                }
                if (mPreviewPopup.isShowing()) {
                    mPreviewPopup.dismiss();
                }
                // Clearing both the popup and SecondChoice keeps a later ACTION_UP from firing the
                // same choice twice.
                mPreviewPopup = null;
                SecondChoice = "";
                return true;
            }
        }
        return false;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentKeyboard;
    }

    private boolean isLandscape() {
        PPLog.releaseLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the popup height from the key height and screen density. At 160 dpi or more it is
     * twice the key height in either orientation; below 160 dpi it is twice the height in
     * landscape and 1.5 times in portrait. Example: an 80-pixel key gives 160, or 120 in
     * low-density portrait.
     */
    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key key) {
        int previewheight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi >= 240) {
            if (isLandscape()) {
                previewheight = key.height;
            } else {
                previewheight = key.height;
            }
        } else if (metrics.densityDpi < 240 && metrics.densityDpi >= 160) {
            if (isLandscape()) {
                previewheight = key.height;
            } else {
                previewheight = key.height;
            }
        } else {
            if (isLandscape()) {
                previewheight = key.height;
            } else {
                // Returned directly so the 1.5 factor is not doubled by the final return.
                return (int) (key.height * 1.5);
            }
        }
        return previewheight * 2;
    }

    /**
     * Shows a preview popup above a long-pressed key and stores its choice in SecondChoice for
     * onTouch to commit. Only the symbol key (-107) produces a choice, "☺", so other keys just
     * dismiss any open popup and return. The popup sits one preview height above the key, or
     * beside the key when that would leave the screen.
     */
    public void onLongPress(int primaryCode) {
        PPLog.releaseLog(TAG, "onLongPress");
        String tmp = "";
        switch (primaryCode) {
            case -107: // symbol keyboard key
                tmp = "☺";
                SecondChoice = tmp;
                PPLog.debugLog(TAG, "KEYCODE_SYMBOL" +
                        " long press detected, tmp = " + tmp);
                break;
            default:
                break;
        }
        // An already open popup is closed and forgotten before a new one is built, so at most one
        // preview exists at a time.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        if (tmp.isEmpty() || (mInputView == null)) {
            mPreviewPopup = null;
            SecondChoice = "";
            return;
        }

        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurrentKeyboard.searchKey(primaryCode);

        View previewView;
        ImageView mPreviewImage;

        mPreviewPopup = new PopupWindow(mInputView);
        // On Android 9 and later with overlay permission, the popup uses the application-overlay
        // window type, and its vertical position is later computed in screen coordinates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean canDraw = Settings.canDrawOverlays(mInputMethodService);
            if (canDraw) {
                mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
        }

        LayoutInflater mInflater =
                (LayoutInflater) mInputView.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup takes no input-method interaction and, from API 22, is not limited to the
        // decor, so it can extend past the keyboard view's window.
        mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        if (Build.VERSION.SDK_INT >= 22) {
            mPreviewPopup.setAttachedInDecor(false);
        }
        // Text previews get their own measured TextView; "☺" is the only choice produced above, so
        // in practice the image branch is taken.
        if (!"☺".equalsIgnoreCase(tmp)) {
            mPreviewText =
                    (TextView) mInflater.inflate(R.layout.keyboard_key_preview,
                            null);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPreviewText.setLayoutParams(lp);

            mPreviewText.setTextColor(Color.BLACK);
            mPreviewText.setCompoundDrawables(null, null, null, null);

            if (tmp.equalsIgnoreCase("/")) {
                mPreviewText.setText("ㄥ");  // 選字視窗 preview 不要呈現 / 符號
            } else {
                mPreviewText.setText(tmp);
            }
            int[] attrs = new int[]{R.attr.keyPopupTextSize};
            TypedArray a = mInputMethodService.obtainStyledAttributes(attrs);
            int popupTextSize = 0;

            popupTextSize = a.getDimensionPixelSize(0, 30);
            a.recycle();
            mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    popupTextSize);
            mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);

            mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            mPreviewText.measure(
                    View.MeasureSpec.makeMeasureSpec(popupTextSize,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(popupTextSize,
                            View.MeasureSpec.EXACTLY));
            // Records the TextView's text size in pixels as converted by setTextSize.
            mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
            PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
            mPreviewPopup.setContentView(mPreviewText);
            previewView = mPreviewText;
        } else {
            mPreviewImage =
                    (ImageView) mInflater.inflate(R.layout.keyboard_key_preview_image,
                            null);
            previewView = mPreviewImage;
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPreviewImage.setLayoutParams(lp);
            Drawable emoji = null;
            if ("☺".equalsIgnoreCase(tmp)) {
                emoji =
                        mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
            }
            if (emoji != null) {
                emoji.setBounds(0, 0, emoji.getIntrinsicWidth(),
                        emoji.getIntrinsicHeight());
            }
            mPreviewImage.setImageDrawable(emoji);
            mPreviewPopup.setContentView(previewView);
        }
        int popupPreviewOffsetY = mInputView.mPreviewOffset;
        int previewHeight = getPreviewheightDevcesDensityDpi(key);
        int popupPreviewX = 0;
        int popupPreviewY = 0;
        int[] windowLocation = new int[2];
        popupPreviewX = key.x;
        popupPreviewX -= previewView.getPaddingLeft();
        popupPreviewX += 0;
        // Position in window coordinates: key.x minus the preview's left padding, and key.y minus
        // the preview height plus the preview offset. Both are then shifted by the view's offset
        // in its window.
        popupPreviewY = key.y - previewHeight;
        popupPreviewY += popupPreviewOffsetY;
        popupPreviewX += mInputView.mOffsetInWindow[0];
        popupPreviewY += mInputView.mOffsetInWindow[1];
        mInputView.getLocationOnScreen(windowLocation);
        int mPopupPreviewOffsetY = windowLocation[1];
        int previewWidth =
                Math.max(1,
                        key.width + previewView.getPaddingLeft()
                                + previewView.getPaddingRight());
        // popup would go above the screen: move it beside the key instead
        if (popupPreviewY + mPopupPreviewOffsetY < 0) {
            // Example: key.x 0, width 100, previewHeight 160, key.y 0 with the view at the screen
            // top gives y -160. That is off screen, so the popup moves 250 pixels right (the key
            // is in the left half) and down by 160 to y 0.
            if (key.x + key.width <= mInputView.getWidth() / 2) {
                popupPreviewX += (int) (key.width * 2.5);
            } else {
                popupPreviewX -= (int) (key.width * 2.5);
            }
            popupPreviewY += previewHeight;
        }
        int pixelX = popupPreviewX;
        int pixelY = popupPreviewY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean canDraw = Settings.canDrawOverlays(mInputMethodService);
            if (canDraw) {
                // With overlay permission the y value is recomputed in screen space: the view's
                // screen top plus key.y minus the preview height minus Const.mStatusBarHeight.
                // This replaces any off-screen adjustment of y made above.
                pixelY = mPopupPreviewOffsetY + key.y - previewHeight - Const.mStatusBarHeight;
            }
        }
        // Non-touchable, so touches pass to the keyboard view and reach onTouch.
        mPreviewPopup.setTouchable(false);
        mPreviewPopup.setWidth(previewWidth);
        mPreviewPopup.setHeight(previewHeight);
        mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY,
                pixelX, pixelY);
        // Set after the popup is shown, since the dismissal paths above reset it to empty.
        SecondChoice = tmp;
    }
}
