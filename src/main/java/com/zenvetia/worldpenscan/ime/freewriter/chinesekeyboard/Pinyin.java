/*
 * Implements a pinyin Chinese keyboard on top of ChineseBaseKeyBoard. Letter keys build up
 * mPhoneticStr and a matching array of engine key indexes. JNISDK_SKB turns that array into
 * candidate characters and fills mKeyStatus, and mKeyStatus decides which letter keys stay enabled
 * for the next press. A tap on a candidate, or a press of space, commits a character and then asks
 * for relation candidates that follow it. onInitializeInterface must connect the engine and build
 * the keyboard before onStartInputView attaches it, and reInit puts the shared phonetic state back
 * to empty.
 */
package com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import java.util.List;

public class Pinyin extends ChineseBaseKeyBoard implements View.OnTouchListener {
    private static final String TAG = "Pinyin";
    /**
     * Capacity of mPinyinIndex and the longest phonetic string getResultCandidates will send to
     * the engine.
     */
    private static final int MAX_PHONETIC_NUM = 6;
    private static final int MAX_PINYIN_BTN_NUM = 26;
    private static final int PINYIN_KEY_NUM = 46;
    /**
     * Offset into mKeyStatus of the first letter key's flag: key position 0 reads slot 10 and
     * position 25 reads slot 35.
     */
    private static final int PINYIN_STATUS_START = 10;
    /**
     * Exclusive upper bound of the status slots counted by countDisableKeyNum, so slots 10 through
     * 35 (26 flags, one per letter) are examined.
     */
    private static final int STATUS_LENGTH = 36;
    private static final int KEYCODE_DELETE = -5;
    private static final int RELATION_MODE = 1;
    /**
     * Number of candidates from the last lookup that returned any; onKey uses a value above zero
     * to decide that space should commit a candidate instead of acting as a plain space.
     */
    public int mPinyinNum = 0;
    /**
     * Count of disabled letter keys as measured at the start of the last letter press; 26 means no
     * letter can extend the current syllable.
     */
    public int keyNumber = 0;

    /**
     * The 26 letters handed to initKeyIndex, which builds keyIndex; enableAllKeys reads this array
     * in step with keyIndex for its log lines.
     */
    private char[] pinyinIndexCode = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n', 'o', 'p',
            'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z'};

    /**
     * Engine key indexes of the letters typed so far, filled in order at mInquiringKeyNum and
     * zeroed by clearPinyinIndexArr; unused slots stay 0.
     */
    char[] mPinyinIndex = new char[MAX_PHONETIC_NUM];
    /**
     * Output buffer that JNISDK_SKB.SkbGetResult fills with candidate characters; only the first
     * count it returns is read.
     */
    char[] mPinyinCandidate = new char[2048];

    /**
     * Handles taps on relation (associated-phrase) buttons. The committed text skips the label's
     * first character, and the label's last character seeds the next relation lookup: a
     * three-character label commits its last two and looks up its third.
     */
    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
            Button btn = (Button) v;
            CharSequence cs = btn.getText();
            PPLog.debugLog(TAG, "cs.charAt(0)=" + cs.charAt(0));
            if (mPinyinIndex != null) {
                for (int i = 0; i < mPinyinIndex.length; i++) {
                    PPLog.debugLog(TAG, "mPinyinIndex[ " + i + " ] = " + mPinyinIndex[i]);
                }
            }
            if (cs != null && cs.length() > 0) {
                // The full label goes to RelationModel before the commit, so the model sees the
                // whole phrase, including the leading character.
                RelationModel.getInstance(mInputMethodService).updateAssociate(btn.getText().toString());
                // Commit the text after the first character
                CharSequence relationText = cs.subSequence(1, cs.length());
                // Without compose mode the typed letters sit in the editor as plain text, so
                // mPhoneticStr.length() characters before the cursor are removed and the text is
                // committed inside one batch edit; in compose mode the composing region is
                // replaced and then fixed.
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(relationText, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(relationText, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                setStringLengthIsZero(mStringCandidates);
                if (relationText.length() > 0) {
                    // Look up relations for the last committed character
                    CharSequence lastChar = relationText.subSequence(relationText.length() - 1, relationText.length());
                    // When no relation exists for that character, the candidate bar is dropped and
                    // all input state is reset.
                    if (setRelationOnCandidates(lastChar)) {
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
        }
    };

    /**
     * Handles taps on candidate buttons: commits the tapped text in place of the typed letters,
     * resets the pinyin state, and then offers relation candidates for what was committed.
     */
    View.OnClickListener onbtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PPLog.debugLog(TAG, "onbtnClickListener : onClick");
            Button btn = (Button) v;
            CharSequence cs = btn.getText();
            if (cs != null && cs.length() > 0) {
                PPLog.debugLog(TAG, "cs.charAt(0)=" + cs.charAt(0));
                // The candidate row is looked up on each tap; its first child is the engine's
                // default choice, which the comparison below relies on.
                LinearLayout candidateLayout = (LinearLayout) ((CandidateView) mCandidateView.getLayout()
                        .findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
                PPLog.debugLog(TAG, "cs.charAt(0)=" + cs.charAt(0));
                if (mPinyinIndex != null) {
                    for (int i = 0; i < mPinyinIndex.length; i++) {
                        PPLog.debugLog(TAG, "mPinyinIndex[ " + i + " ] = " + (int) mPinyinIndex[i]);
                    }
                }
                // Record the choice when a candidate other than the first one is picked
                if (btn != candidateLayout.getChildAt(0)) {
                    PPLog.debugLog(TAG, "not first candidate button");
                    // Only the first character of the label and the current index array go to the
                    // engine record, so the record is tied to the letters that produced this
                    // candidate.
                    JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mPinyinIndex);
                }
                // The same two commit paths as the relation handler: delete the raw letters and
                // commit in a batch edit, or replace and finish the composing text.
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                setStringLengthIsZero(mStringCandidates);
                // The reset runs before the relation lookup, so the lookup's result alone decides
                // whether the candidate bar stays shown.
                reInit();
                if (setRelationOnCandidates(cs)) {
                    mShowCandidate = true;
                    mInputMethodService.setCandidatesViewShown(true);
                } else {
                    mShowCandidate = false;
                }
            }
        }
    };

    @Override
    public void onFinishInput() {
        // Commit any pending text
        if ((mInputMethodService != null) && (mInputMethodService.getCurrentInputConnection() != null)) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        reInit();
        super.onFinishInput();
    }

    @Override
    public void reInit() {
        clearPinyinIndexArr();
        // mCurrentKeyboard is null until onInitializeInterface has run, so key updates are skipped
        // before that.
        if (mCurrentKeyboard != null) {
            handleKey(mKeyStatus, MAX_PINYIN_BTN_NUM);
            enableAllKeys();
        }
        // Mode 0 is the idle space label; getResultCandidates switches it to RELATION_MODE once
        // candidates exist.
        ChangeKeySpaceLabel(0);
        super.reInit();
    }

    @Override
    public void onCreate() {
        // Copies the engine's core files through Manager during creation, which happens before
        // onInitializeInterface opens the engine.
        super.onCreate();
        PPLog.releaseLog("Pinyin", "Pinyin onCreate");
        Manager.copyCoreFileForPinyin(mInputMethodService);
        if (mInputMethodService == null)
            PPLog.debugLog(TAG, "mInputMethodService==null");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change drops any half-typed syllable by resetting.
        super.onConfigurationChanged(newConfig);
        reInit();
    }

    @Override
    public void onInitializeInterface() {

        String szDataFileName = "ppgbpy.bin", szAIDataFileName = "ppgbpy_ai.bin";
        // Disconnects first, so a repeat call does not leave an earlier engine connection open.
        JNISDK_SKB.SkbDisconnect();
        String szACDataFileName = mInputMethodService.getApplicationInfo().dataDir + "/" + szDataFileName;
        String szAIDataFileNameFullPatch = mInputMethodService.getApplicationInfo().dataDir + "/" + szAIDataFileName;
        // The paths are passed as raw bytes in the platform default charset; the result is only
        // logged, and a failed connect does not stop setup.
        int skbConnectResult = JNISDK_SKB.SkbConnect(szACDataFileName.getBytes(), szAIDataFileNameFullPatch.getBytes());
        PPLog.debugLog(TAG, "skbConnectResult=" + skbConnectResult);
        super.onInitializeInterface();
        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_pinyin_layout);
        mCandidateView.onInitialize(onbtnClickListener);
        mRelationView.onInitialize(onRelationBtnClickListener);
        // initKeyIndex fills keyIndex from the letter table; initKeyStyle and the later key loops
        // index the keyboard's key list through it.
        initKeyIndex(pinyinIndexCode);
        initKeyStyle(mCurrentKeyboard);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // A composing region exists when its start is at or above 0, its end is above 0 and the
        // two differ. If the selection is anything but a cursor at its end (for example, region 4
        // to 6 with the cursor at 2), the input is ended and reset.
        if (candidatesEnd != candidatesStart && candidatesStart >= 0 && candidatesEnd > 0 &&
                (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            //Candidates are shown and has any changed selected string
            //mInputMethodService.getCurrentInputConnection() may be null
            InputConnection ic = mInputMethodService.getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
            setStringLengthIsZero(mStringCandidates);
            reInit();
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // This value is passed as it stands to RelationModel.initASWSDK on every start of input.
        int user = 936;
        RelationModel.getInstance(mInputMethodService).initASWSDK(user);
        enableAllKeys();
        mInputView.setKeyboard(mCurrentKeyboard);
        // Registering this class as the touch listener lets onTouch see finger-up events and
        // release the long-press preview.
        mInputView.setOnTouchListener(this);
        super.onStartInputView(attribute, restarting);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        switch (primaryCode) {
            case -107:// switch to symbol num keyboard
                PPLog.debugLog(TAG, "切換到符號數字鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToSymbolKeyboard();
                break;
            case 9786://Emoji
                PPLog.debugLog(TAG, "切換到表情符號鍵盤");
            mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToEmojiKeyboard();
                // Emoji characters are commited directly by the Emoji Keyboard itself.
                break;
            case KEYCODE_DELETE:
                // handleBackspace returns true only when there was no phonetic input (or it
                // failed); only then does the base class perform a normal delete.
                if (handleBackspace())
                    super.onKey(primaryCode, keyCodes);
                break;
            case KEYCODE_PERIOD://。
            case KEYCODE_COMMA://，
                // Any composing text is fixed and the state is reset before the punctuation is
                // committed, so the mark lands after the composed text.
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                reInit();
                mInputMethodService.getCurrentInputConnection().commitText(
                        String.valueOf((char) primaryCode), 1);
                break;
            default:
                if (isFunctionKey(primaryCode)) {
                    // Read before the composing text is finished, because reInit and the later
                    // steps do not change mPinyinNum.
                    boolean hasPinyinInput = (mPinyinNum > 0) ? true : false;
                    // Finishing here commits whatever is composing. After a complete syllable,
                    // getResultCandidates has already made the first candidate the composing text,
                    // so it is now in the editor.
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                    if (primaryCode == KEYCODE_SPACE && hasPinyinInput) {
                        if (primaryCode == KEYCODE_SPACE && hasPinyinInput) {
                            if (mStringCandidates.length() > 0) {
                                String firstCand1 = mStringCandidates.substring(0, 1);
                                // With all 26 letter keys disabled the candidate is already
                                // committed by the finish above, so the raw letters are replaced
                                // only when the syllable was still open.
                                int zhuyin_key_num = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
                                if(zhuyin_key_num!=MAX_PINYIN_BTN_NUM) {
                                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                                    mInputMethodService.getCurrentInputConnection().commitText(firstCand1, 1);
                                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                                }
                                setStringLengthIsZero(mStringCandidates);
                                reInit();
                                if (setRelationOnCandidates(firstCand1)) {
                                    mShowCandidate = true;
                                    mInputMethodService.setCandidatesViewShown(true);
                                } else {
                                    mShowCandidate = false;
                                }
                                // Returns early so the reInit after the function-key branch does
                                // not run a second time and wipe the relation candidates just
                                // shown.
                                return;
                            } else {
                                super.onKey(primaryCode, keyCodes);
                            }
                        }
                    } else {
                        super.onKey(primaryCode, keyCodes);
                    }
                    reInit();
                    break;
                } else if ((primaryCode >= 48)
                        && (primaryCode <= 57)) {
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                    reInit();
                    mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
                } else {// 輸入注音
                    // All 26 letters disabled means the previous syllable was complete, so this
                    // letter starts a new one: the index array and mPhoneticStr are cleared first.
                    keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
                    PPLog.debugLog(TAG, "handZhuyin keyNumber " + keyNumber);
                    if (keyNumber == MAX_PINYIN_BTN_NUM) {// 如果清空 , 則開始計算新注音
                        clearPinyinIndexArr();
                        setStringLengthIsZero(mPhoneticStr);
                        addKeyIndexToPinyinIndexArray(primaryCode);
                    } else {// 繼續計算注音
                        addKeyIndexToPinyinIndexArray(primaryCode);
                    }
                    // Candidates are recomputed on each letter, and the candidate view is attached
                    // again before its popup text is set.
                    mShowCandidate = true;
                    getResultCandidates(primaryCode);
                    if (mCandidateView != null) {
                        mInputMethodService.setCandidatesView(mCandidateView.getLayout());
                        mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                    }
                    mInputMethodService.setCandidatesViewShown(true);
                }
                break;
        }
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    /**
     * Counts zero flags in status slots 10 to 35, giving 0 to 26. If every flag is zero, the
     * result equals MAX_PINYIN_BTN_NUM, which callers read as "no letter can follow".
     */
    public int countDisableKeyNum(char[] max_zhuyin_btn, int max_btn_num) {
        int countKey = 0;
        for (int i = PINYIN_STATUS_START; i < STATUS_LENGTH; i++) {
            if (max_zhuyin_btn[i] == 0) {
                countKey++;
            }
        }
        return countKey;
    }

    /**
     * Zeroes all six index slots and rewinds mInquiringKeyNum, so the next letter is stored at
     * slot 0.
     */
    public void clearPinyinIndexArr() {
        try {
            if (mPinyinIndex.length > 0) {
                for (int i = 0; i < MAX_PHONETIC_NUM; i++) {
                    mPinyinIndex[i] = 0;
                }
            }
            mInquiringKeyNum = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 如果有作中文注音計算
    private void addKeyIndexToPinyinIndexArray(int primaryCode) {
        PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:primaryCode==  " + primaryCode);
        char kdx = getKeyindex(primaryCode);
        PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:keyIndex==  " + kdx);
        try {
            mPinyinIndex[mInquiringKeyNum] = kdx;
            mPhoneticStr.append((char) primaryCode);
            mInquiringKeyNum++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 計算候選字.只能接受中文的注音碼.
    public void getResultCandidates(int primaryCode) {
        String SuggestionStr = "";
        PPLog.debugLog(TAG, "getResultCandidates()" + " pinyin");
        PPLog.debugLog(TAG, "mPhoneticStr.length = " + mPhoneticStr.length());
        StringBuilder command = new StringBuilder();
        try {
            // Strings longer than six letters never reach the engine; the index array is cleared
            // instead.
            if (mPhoneticStr != null && (MAX_PHONETIC_NUM >= mPhoneticStr.length())) {
                PPLog.debugLog(TAG, "beforre :mPinyinIndex==  " + mPinyinIndex.toString());
                // The engine reads mPinyinIndex and writes both mPinyinCandidate and mKeyStatus;
                // the return value is used as the number of valid candidate characters.
                int PinyinNumber = JNISDK_SKB.SkbGetResult(mPinyinIndex, mPinyinCandidate, mKeyStatus);
                PPLog.debugLog(TAG, "pinyinNumber==  " + PinyinNumber);
                if (PinyinNumber > 0) {
                    // 如果有字
                    mPinyinNum = PinyinNumber;// 保存候選字個數
                    // The whole 2048-char buffer is appended and then cut to the returned count: a
                    // result of 5 keeps the first five characters.
                    SuggestionStr = command.append(mPinyinCandidate).substring(0, PinyinNumber);
                    setStringLengthIsZero(mStringCandidates);
                    mStringCandidates.append(SuggestionStr);

                    // 圖片灰色處理
                    handleKey(mKeyStatus, MAX_PINYIN_BTN_NUM);
                    int keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
                    ChangeKeySpaceLabel(RELATION_MODE);
                    mInputView.invalidateAllKeys();
                    PPLog.debugLog(TAG, "getResultCandidates keyNumber==  " + keyNumber);
                    // 計算候選字後,如果能清空
                    if (keyNumber == MAX_PINYIN_BTN_NUM) {
                        // In non-compose mode, all but one of the letters before the cursor are
                        // deleted, and mPhoneticStr becomes just the first candidate. A later
                        // delete of mPhoneticStr.length() therefore removes one character. In both
                        // modes the first candidate becomes the composing text.
                        if (!ImeShareProcess.CheckEnableCompose()) {
                            mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length() - 1, 0);
                            setStringLengthIsZero(mPhoneticStr);
                            mPhoneticStr.append(String.valueOf(mStringCandidates.charAt(0)));
                        }
                        mInputMethodService.getCurrentInputConnection().setComposingText(String.valueOf(mStringCandidates.charAt(0)), 1);
                    } else {
                        if (!ImeShareProcess.CheckEnableCompose()) {
                            String candidateCommitText = String.valueOf((char) primaryCode);
                            // -599 marks a recalculation after backspace
                            if (primaryCode != DELETE)
                                mInputMethodService.getCurrentInputConnection().setComposingText(candidateCommitText, 1);
                        } else {
                            mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);
                        }
                    }

                } else// 计算結果為0,表示此次輸入不正確，清除所有
                {
                    // A zero count means the engine rejected the letters, so both the index array
                    // and the phonetic string are emptied.
                    clearPinyinIndexArr();
                    setStringLengthIsZero(mPhoneticStr);
                }
            } else {
                clearPinyinIndexArr();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the engine's key index for a key code, as a char. Letters are passed in upper case,
     * so 'b' (98) is looked up as 'B' (66).
     */
    public char getKeyindex(int primaryCode) {
        // Lower-case letters are looked up by their upper-case code
        int ikreturn = -1;
        char kdx = (char) 0;
        try {
            if (primaryCode >= 97 && primaryCode <= 122) {
                ikreturn = JNISDK_SKB.SkbGetKeyIndex((char) (primaryCode - 32));
            } else {
                ikreturn = JNISDK_SKB.SkbGetKeyIndex((char) primaryCode);
            }
            // The int result is narrowed to a char, and this char is what ends up in mPinyinIndex.
            kdx = (char) ikreturn;
        } catch (Exception e) {
            e.printStackTrace();
            // If the engine call throws, a space character is used as the index instead.
            kdx = ' ';
        }
        return kdx;
    }

    /**
     * Deletes one step of pinyin input. Returns false when it consumed the delete and true when
     * the base class should delete normally.
     */
    public boolean handleBackspace() {
        int length = mPhoneticStr.length();
        try {
            // With no phonetic input the candidate bar is hidden and true lets the editor delete a
            // real character.
            if (mPhoneticStr == null || mPhoneticStr.length() == 0) {
                mInputMethodService.setCandidatesViewShown(false);
                setStringLengthIsZero(mStringCandidates);
                return true;
            }
            if (length > 1) {
                int keyNumber = this.countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
                PPLog.debugLog(TAG, "keyNumber = " + keyNumber);
                // A complete syllable (all letter keys disabled) is removed at once by clearing
                // the composing text and resetting, not letter by letter.
                if (keyNumber == MAX_PINYIN_BTN_NUM) {
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                    reInit();
                } else {
                    // Drops the last letter and its index slot, removes that letter from the
                    // editor in non-compose mode, then asks for candidates again.
                    mPhoneticStr.delete(length - 1, length);
                    if (mInquiringKeyNum > 0) {
                        mInquiringKeyNum--;
                        mPinyinIndex[mInquiringKeyNum] = 0;
                    }
                    setStringLengthIsZero(mStringCandidates);
                    mShowCandidate = true;
                    if (!ImeShareProcess.CheckEnableCompose())
                        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                    // DELETE is passed as the key code so getResultCandidates does not put a
                    // letter back as composing text.
                    getResultCandidates(DELETE);
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                }

            } else if (length == 1) {
                // Removing the only letter leaves no syllable, so the composing text is cleared
                // and all state is reset.
                if (mInquiringKeyNum > 0) {
                    mPinyinIndex[mInquiringKeyNum] = 0;
                    mInquiringKeyNum--;
                }
                setStringLengthIsZero(mStringCandidates);
                if (!ImeShareProcess.CheckEnableCompose())
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                reInit();
            } else {
                setStringLengthIsZero(mPhoneticStr);
                mInputMethodService.setCandidatesViewShown(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    //Enable all letter keys; u, v and i start out disabled
    public void enableAllKeys() {
        try {
            // Each key is found through keyIndex; u, v and i get grey icons with no label and stay
            // disabled, while every other key loses any icon and gets its label back from mLabel.
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int index = keyIndex[i];
                ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keys.get(index);
                key.mbEnable = true;
                PPLog.debugLog(TAG, "keys.get[" + i + "].label = " + key.label);
                PPLog.debugLog(TAG, "IndexCode[" + i + "] = " + pinyinIndexCode[i]);
                PPLog.debugLog(TAG, "keyIndex[" + i + "] = " + keyIndex[i]);
                if (key.codes[0] == 117) {  //pinyin - u / ü
                    key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_u_g);
                    key.mbEnable = false;
                } else if (key.codes[0] == 118) { //pinyin - v / ü
                    key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_v_g);
                    key.mbEnable = false;
                } else if (key.codes[0] == 105) { //pinyin - i
                    key.label = null;
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_i_g);
                    key.mbEnable = false;
                } else {
                    if (key.icon != null) {
                        key.icon = null;
                    }
                    key.label = mLabel[index];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies engine status to the letter keys. Position i reads keyStatus[i + 10]: zero disables
     * the key and shows its grey icon, anything else enables it with its label.
     */
    public void handleKey(char[] keyStatus, int max_btn_num) {
        try {
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int index = keyIndex[i];
                ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keys.get(index);
                // Positions follow keyIndex, so the status array's letter order must match the
                // order used to build keyIndex.
                if (keyStatus[i + PINYIN_STATUS_START] == 0) {
                    key.label = null;
                    key.mbEnable = false;

                    SwitchPinyinKeyIcon(key, false);
                } else {
                    key.mbEnable = true;
                    key.label = mLabel[index];

                    SwitchPinyinKeyIcon(key, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a key's look by its code. Codes 44 and 46 (ASCII ',' and '.') and 97 to 122 ('a' to
     * 'z') either get a text label with no icon or a grey drawable while disabled. Any other code
     * is left unchanged.
     */
    private void SwitchPinyinKeyIcon(ZenvetiaSkb.SkbKey key, boolean enable) {
        Context context = mInputMethodService;

        switch (key.codes[0]) {
            case 44: // pinyin' comm
                if (enable) {
                    key.icon = null;
                    key.label = "，";
                    key.mbEnable = true;
                } else {
                    // The icon in use before greying is kept in mIconDrawed.
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_comm_g);
                    key.mbEnable = false;
                }
                break;
            case 46: // pinyin' domm
                if (enable) {
                    key.icon = null;
                    key.label = "。";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_domm_g);
                    key.mbEnable = false;
                }
                break;
            case 97: // pinyin_a
                if (enable) {
                    key.icon = null;
                    key.label = "a";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_a_g);
                    key.mbEnable = false;
                }
                break;
            case 98: // pinyin_b
                if (enable) {
                    key.icon = null;
                    key.label = "b";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_b_g);
                    key.mbEnable = false;
                }
                break;
            case 99: // pinyin_c
                if (enable) {
                    key.icon = null;
                    key.label = "c";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_c_g);
                    key.mbEnable = false;
                }
                break;
            case 100: // pinyin_d
                if (enable) {
                    key.icon = null;
                    key.label = "d";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_d_g);
                    key.mbEnable = false;
                }
                break;
            case 101: // pinyin_e
                if (enable) {
                    key.icon = null;
                    key.label = "e";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_e_g);
                    key.mbEnable = false;
                }
                break;
            case 102: // pinyin_f
                if (enable) {
                    key.icon = null;
                    key.label = "f";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_f_g);
                    key.mbEnable = false;
                }
                break;
            case 103: // pinyin_g
                if (enable) {
                    key.icon = null;
                    key.label = "g";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_g_g);
                    key.mbEnable = false;
                }
                break;
            case 104: // pinyin_h
                if (enable) {
                    key.icon = null;
                    key.label = "h";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_h_g);
                    key.mbEnable = false;
                }
                break;
            case 105: // pinyin_i
                if (enable) {
                    key.icon = null;
                    key.label = "i";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_i_g);
                    key.mbEnable = false;
                }
                break;
            case 106: // pinyin_j
                if (enable) {
                    key.icon = null;
                    key.label = "j";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_j_g);
                    key.mbEnable = false;
                }
                break;
            case 107: // pinyin_k
                if (enable) {
                    key.icon = null;
                    key.label = "k";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_k_g);
                    key.mbEnable = false;
                }
                break;
            case 108: // pinyin_l
                if (enable) {
                    key.icon = null;
                    key.label = "l";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_l_g);
                    key.mbEnable = false;
                }
                break;
            case 109: // pinyin_m
                if (enable) {
                    key.icon = null;
                    key.label = "m";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_m_g);
                    key.mbEnable = false;
                }
                break;
            case 110: // pinyin_n
                if (enable) {
                    key.icon = null;
                    key.label = "n";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_n_g);
                    key.mbEnable = false;
                }
                break;
            case 111: // pinyin_o
                if (enable) {
                    key.icon = null;
                    key.label = "o";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_o_g);
                    key.mbEnable = false;
                }
                break;
            case 112: // pinyin_p
                if (enable) {
                    key.icon = null;
                    key.label = "p";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_p_g);
                    key.mbEnable = false;
                }
                break;
            case 113: // pinyin_q
                if (enable) {
                    key.icon = null;
                    key.label = "q";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_q_g);
                    key.mbEnable = false;
                }
                break;
            case 114: // pinyin_r
                if (enable) {
                    key.icon = null;
                    key.label = "r";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_r_g);
                    key.mbEnable = false;
                }
                break;
            case 115: // pinyin_s
                if (enable) {
                    key.icon = null;
                    key.label = "s";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_s_g);
                    key.mbEnable = false;
                }
                break;
            case 116: // pinyin_t
                if (enable) {
                    key.icon = null;
                    key.label = "t";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_t_g);
                    key.mbEnable = false;
                }
                break;
            case 117: // pinyin_u/ü
                if (enable) {
                    key.icon = null;
                    key.label = "u";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_u_g);
                    key.mbEnable = false;
                }
                break;
            case 118: // pinyin_v/ü
                if (enable) {
                    key.icon = null;
                    key.label = "v";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_v_g);
                    key.mbEnable = false;
                }
                break;
            case 119: // pinyin_w
                if (enable) {
                    key.icon = null;
                    key.label = "w";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_w_g);
                    key.mbEnable = false;
                }
                break;
            case 120: // pinyin_x
                if (enable) {
                    key.icon = null;
                    key.label = "x";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_x_g);
                    key.mbEnable = false;
                }
                break;
            case 121: // pinyin_y
                if (enable) {
                    key.icon = null;
                    key.label = "y";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_y_g);
                    key.mbEnable = false;
                }
                break;
            case 122: // pinyin_z
                if (enable) {
                    key.icon = null;
                    key.label = "z";
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(R.drawable.pinyin_z_g);
                    key.mbEnable = false;
                }
                break;
        }
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentKeyboard;
    }

    private boolean isLandscape() {
        PPLog.debugLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Preview height from screen density and orientation: twice the key height, except low-density
     * portrait, which uses 1.5 times. A 60 px key gives 120 px, or 90 px in that case.
     */
    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key key) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            if (isLandscape()) {
                return key.height * 2;
            } else {
                return key.height * 2;
            }
        } else if (densityDpi < DisplayMetrics.DENSITY_HIGH && densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            if (isLandscape()) {
                return key.height * 2;
            } else {
                return key.height * 2;
            }
        } else {
            if (isLandscape()) {
                return key.height * 2;
            } else {
                return (int) (key.height * 1.5);
            }
        }
    }

    @SuppressLint("NewApi")
    public void onLongPress(int primaryCode) {
        PPLog.debugLog(TAG, "onLongPress");
        String tmp = "";
        // Only code -107 produces a preview value; any other code ends with no popup and an empty
        // SecondChoice.
        if(primaryCode == -107){
            tmp = "\u263a";
            SecondChoice = tmp;
            PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = " + tmp);
        }

        // A preview that is still open is always closed first, so at most one popup exists at a
        // time.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }
        if ((tmp.isEmpty()) || (mInputView == null)) {
            mPreviewPopup = null;
            SecondChoice = "";
            return;
        }

        // The key is found again by its code to get its position and size for placing the popup.
        ZenvetiaSkb.SkbKey popupKey = (ZenvetiaSkb.SkbKey) getKeyboard().searchKey(primaryCode);
        mPreviewPopup = new PopupWindow(mInputView);

        // On API 28 and up with overlay permission, the popup is made an overlay window; the Y
        // coordinate below is then recomputed in screen terms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Settings.canDrawOverlays(mInputMethodService)) {
            mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        LayoutInflater layoutInflater = (LayoutInflater) mInputView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View previewView;
        // The popup must not take input-method focus, or it could interfere with the keyboard
        // window it floats over.
        mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Show the popup window without decoration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mPreviewPopup.setAttachedInDecor(false);
        }
        // Values other than this one are shown as bold black text, with "/" shown as a different
        // glyph; this one is shown as an image.
        if (!"\u263a".equalsIgnoreCase(tmp)) {
            mPreviewText = (TextView) layoutInflater.inflate(R.layout.keyboard_key_preview, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            mPreviewText.setLayoutParams(params);
            mPreviewText.setTextColor(Color.BLACK);
            mPreviewText.setCompoundDrawables(null, null, null, null);
            if (tmp.equalsIgnoreCase("/")) {
                mPreviewText.setText("ㄥ");
            } else {
                mPreviewText.setText(tmp);
            }

            int[] attrs = new int[]{R.attr.keyPopupTextSize};
            TypedArray a = mInputMethodService.obtainStyledAttributes(attrs);
            // This result is not used.
            // Falls back to 30 px when the theme does not define the attribute.
            int fontSize = a.getDimensionPixelSize(0, 30);
            a.recycle();
            mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
            mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(fontSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fontSize, View.MeasureSpec.EXACTLY));

            // The text size after setTextSize is read back only for logging.
            mPreviewTextSizeLarge = (int)mPreviewText.getTextSize();
            PPLog.debugLog(TAG, "******** 文字大小為 : "+mPreviewTextSizeLarge);

            mPreviewPopup.setContentView(mPreviewText);
            previewView = mPreviewText;

        } else {
            ImageView mImagePreviewText = (ImageView) layoutInflater.inflate(R.layout.keyboard_key_preview_image, null);
            previewView = mImagePreviewText;
            mImagePreviewText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            Drawable dr = null;
            if("\u263a".equalsIgnoreCase(tmp)) {
                dr = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
            }
            if(dr != null) {
                dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            }
            mImagePreviewText.setImageDrawable(dr);
            mPreviewPopup.setContentView(previewView);
        }

        int previewOffset = mInputView.mPreviewOffset;
        int mPreviewHeight = getPreviewheightDevcesDensityDpi(popupKey);
        // The popup starts at the key's x minus the view's left padding, and sits one preview
        // height above the key's top edge. For key.y 300, height 120 and offset 0, Y is 180 before
        // the window offsets are added.
        int popupPreviewX = popupKey.x - previewView.getPaddingLeft() + 0;
        int popupPreviewY = popupKey.y - mPreviewHeight + previewOffset;

        int[] offsets = mInputView.mOffsetInWindow;
        popupPreviewX += offsets[0];
        popupPreviewY += offsets[1];

        int[] location = new int[2];
        mInputView.getLocationOnScreen(location);
        int screenY = location[1];

        int popupWidth = Math.max(1, (popupKey.width + previewView.getPaddingLeft() + previewView.getPaddingRight()));

        if ((popupPreviewY + screenY) < 0) {
            // If the popup cannot be shown above the key, put it on the side
            if ((popupKey.x + popupKey.width) <= (mInputView.getWidth() / 2)) {
                // Moves 2.5 key widths toward the keyboard's middle: keys in the left half push
                // right, and others push left. The popup is then lowered by its own height, back
                // to the key's row.
                popupPreviewX += (int) (popupKey.width * 2.5);// key.width;
            } else {
                popupPreviewX -= (int) (popupKey.width * 2.5);// key.width;
            }
            popupPreviewY += mPreviewHeight;
        }

        // As an overlay window the popup is placed in screen coordinates
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Settings.canDrawOverlays(mInputMethodService)) {
            // Screen Y of the key minus the preview height, less the status bar height.
            popupPreviewY = screenY + popupKey.y - mPreviewHeight - Const.mStatusBarHeight;
        }

        // A non-touchable popup lets the finger-up event reach the keyboard view and onTouch.
        mPreviewPopup.setTouchable(false);
        mPreviewPopup.setWidth(popupWidth);
        mPreviewPopup.setHeight(mPreviewHeight);
        mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, popupPreviewX,popupPreviewY);
        SecondChoice = tmp;

    }

    /**
     * Releases the long-press preview on finger-up. It turns SecondChoice into a key press, closes
     * the popup and clears the value.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
            if (mPreviewPopup != null && SecondChoice != null) {
                PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);
                String symbolEmojiStr = mInputMethodService.getResources().getString(R.string.symbol_switch_label);
                // A value equal to the symbol-switch label becomes code -107. Any other value is
                // sent as its first code point. For the emoji value that is 9786, which onKey
                // handles as the emoji switch.
                if (symbolEmojiStr.equals(SecondChoice)) {
                    onKey(-107, null);
                } else {
                    onKey(SecondChoice.codePointAt(0), null);
                }
                if (mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
                // Returning true consumes this up event only when a preview was released;
                // otherwise false leaves the event to the keyboard view.
                return true;
            }
        }
        return false;
    }
}
