/*
 * Runs the grid handwriting mode of an input method service: a writing pad, a toolbar keyboard
 * under it, and one popup window that holds a candidate strip, a relation strip of associated
 * words and a symbol keyboard. Ink from the pad goes through recognize into the HandwriteModel
 * singleton. The results are decoded to characters, shown in the strips, and written to the editor
 * as composing text built up in mComposingText. Clicking a candidate swaps it in and updates the
 * model, while clicking a relation appends it and commits. onStartInputView rebuilds every view
 * and the popup, and onFinishInput and handleClose null them again, which is why most callbacks
 * check for null. A long press on some toolbar keys opens a preview popup whose value is held in
 * SecondChoice until onTouch sees the finger lift.
 */
package com.zenvetia.worldpenscan.ime.freewriter.handwrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.ArrayList;

public class GridHandwriteKeyboard extends HandwriteKeyboard implements View.OnTouchListener {

    /**
     * Key code that onKey compares primaryCode with to treat the key as space (character code 32),
     * which ends the current composition.
     */
    private static final short SPACE_KEY = 32;

    private static final String TAG = "GridHandwriteKeyboard";

    /**
     * Overlay-permission dialog built in onKey or onTouch; it is kept in this field so that a
     * dialog still showing is dismissed before a new one is created.
     */
    private AlertDialog mDialog;
    /**
     * View which inflates sbk xml.
     */
    private LinearLayout mInputView = null;

    /**
     * Holds the candidate, relation and symbol panels. It is created in onStartInputView and set
     * to null in onFinishInput, so every dismiss and placement call has to cope with null.
     */
    private PopupWindow mCandidateRelationPopupWindow;

    /**
     * When true, the next processRecogResult(RecogResult[]) skips showing candidates once and
     * clears the flag instead, but it still writes the composing text.
     */
    private boolean mChangeHWArea = false;

    /**
     * Selects which entry of mRecogResults is re-shown after a candidate click, and, plus one,
     * where relation text is inserted into mComposingText. showCandidateAndRelation(String[]) sets
     * it back to 0.
     */
    private int mCurrentBufferIndex = 0;

    /**
     * Result of ImeShareProcess.CheckEnableCompose from onStartInput. When it is false, every
     * rewrite of the composing text first deletes mComposingText.length() characters before the
     * cursor, so the text written for the previous buffer is removed before the new one goes in.
     */
    private boolean mUseComposing = true;

    /**
     * Handles a click on a candidate button.
     */
    View.OnClickListener onNewCandidateBtnClickListener = new View.OnClickListener() {
        // Outside writing pad mode 1, a click on any button except the first reorders the
        // recognition results and the composing text around the chosen character. In mode 1 the
        // text is committed at once. Both paths then load relations for the clicked text.
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            String candidate = button.getText().toString();

            // With the PUA converter setting on, the displayed text is mapped back through
            // convertCode3216 so the character matches the form the model uses in updateAI.
            candidate = convertCode3216(candidate);
            char[] candidateStr = candidate.subSequence(0,
                    candidate.length()).toString().toCharArray();
            InputConnection ic = mInputMethodService.getCurrentInputConnection();

            if (HWSettings.getWritingPadMode() != 1) {
                HandwriteModel model = HandwriteModel.getInstance();
                LinearLayout ll = mCandidateView.getLayout();
                CandidateView candidateView = (CandidateView) ll
                        .findViewById(R.id.ChineseCandidateScrollView);
                LinearLayout linearLayout1 = (LinearLayout) candidateView
                        .findViewById(R.id.linearLayout1);

                // The first button of the strip holds the current top candidate, which is the text
                // already sitting at the start of mComposingText.
                Button tempBtn = (Button) linearLayout1.getChildAt(0);

                if (button != tempBtn) {
                    // adjust data
                    candidate = tempBtn.getText().toString();
                    candidate = convertCode3216(candidate);
                    char[] tempStr = candidate.subSequence(0, candidate.length()).toString()
                            .toCharArray();
                    linearLayout1.findViewById(button.getId());
                    // Position of the clicked button in the strip, which is also its index into
                    // the mCandidate and mAI arrays of the first result. Example: for candidates
                    // A, B, C and a click on C, clickIndex is 2 and updateAI receives A with
                    // mAI[0], C with mAI[2], and the pad's stroke data.
                    int clickIndex = linearLayout1.indexOfChild(button);
                    model.updateAI(tempStr[0], (short) mRecogResults[0].mAI[0], candidateStr[0],
                            (short) mRecogResults[0].mAI[clickIndex], mHWGridView.mInputStrokeAI);
                    // Replaces only the leading characters that belong to the old top candidate.
                    // Example: buffer "AX", old top "A", clicked "C" gives "CX".
                    mComposingText.replace(0, tempBtn.getText().toString().length(),
                            button.getText().toString());

                    if (!mUseComposing) {
                        ic.beginBatchEdit();

                        ic.deleteSurroundingText(mComposingText.length(), 0);

                        ic.endBatchEdit();
                    }

                    ic.setComposingText(mComposingText, 1);
                    // Swapping entries 0 and clickIndex in both arrays keeps candidate and score
                    // aligned and makes the chosen character the new top. With candidates A, B, C
                    // and index 2, the order becomes C, B, A.
                    if (mRecogResults != null) {
                        char charTemp = mRecogResults[0].mCandidate[0];
                        mRecogResults[0].mCandidate[0] = mRecogResults[0].mCandidate[clickIndex];
                        mRecogResults[0].mCandidate[clickIndex] = charTemp;

                        charTemp = mRecogResults[0].mAI[0];
                        mRecogResults[0].mAI[0] = mRecogResults[0].mAI[clickIndex];
                        mRecogResults[0].mAI[clickIndex] = charTemp;
                    }
                }

                // Re-shows the candidates of the buffer at mCurrentBufferIndex in their new order,
                // converted to UTF-32 form according to the PUA setting.
                if (mRecogResults != null) {
                    boolean useComplex = HWSettings.getPUAConverter(mInputMethodService);
                    char[] candidateArray = mRecogResults[mCurrentBufferIndex].mCandidate;
                    char[] newResult = Utility.convertUTF16toUTF32(candidateArray, useComplex);
                    showCandidateAndRelation(newResult, mRecogResults[mCurrentBufferIndex].num);
                }
            } else {
                // In pad mode 1 the clicked text goes straight into the editor, and the buffer and
                // strips are cleared.
                ic.commitText(button.getText(), 1);
                resetComposingText();
                ic.finishComposingText();
                resetAllKeybar();
            }

            // Relations are looked up from the raw button text rather than the converted
            // candidate. If none are found, the composition is ended and the strips are cleared.
            String str = button.getText().toString();
            candidate = str.subSequence(0, str.length()).toString();
            String[] result = convertRelations(candidate);
            if (result != null && result.length > 0) {
                mRelationView.setRelationData(result);
            } else {
                resetComposingText();
                ic.finishComposingText();
                resetAllKeybar();
            }
        }
    };

    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the wait-writing setting on, ink that is still pending on the pad is dropped
            // before the relation is used.
            if (HWSettings.getWaitWriting()) {
                mHWGridView.clearInputStroke();
            }
            // step1: update associate engine
            Button button = (Button) v;
            CharSequence str = button.getText();
            // The button text must hold at least two characters, because the first is dropped and
            // only the rest is inserted. Example: "ABC" inserts "BC".
            if (str == null || str.length() < 2)
                return;
            // Drop the first character of the button text.
            str = str.subSequence(1, str.length());
            if (str == null || str.length() <= 0)
                return;

            // The associate model gets the whole button text, including the first character that
            // is left out of the insert.
            updateAssociate(button.getText().toString());

            // step2: add associate word
            final InputConnection ic = mInputMethodService.getCurrentInputConnection();

            if (!mUseComposing) {
                ic.beginBatchEdit();

                ic.deleteSurroundingText(mComposingText.length(), 0);

                ic.endBatchEdit();
            }

            // In pad mode 1 the relation is appended at the end. Otherwise it goes right after the
            // character at mCurrentBufferIndex. Example: buffer "AC", index 0, relation "B" gives
            // "ABC". An empty buffer simply receives the text.
            if (HWSettings.getWritingPadMode() == 1) {
                mHWGridView.clearInputStroke();

                mComposingText.insert(mComposingText.length(), str);
            } else {
                if (mComposingText.length() == 0)
                    mComposingText.insert(0, str);
                else
                    mComposingText.insert(mCurrentBufferIndex + 1, str);
            }

            // The buffer is only written to the editor when evaluation is allowed or all functions
            // are enabled. Otherwise it is just logged, and finishComposingText below still runs.
            if (!Utility.allowEvaluation(mInputMethodService)
                    && !Utility.isAllFunctionsEnabled(mInputMethodService)) {
                PPLog.debugLog(TAG, "ComposingText not allowed");
            } else {
                ic.setComposingText(mComposingText, 1);
            }

            // Commits whatever composing text the editor holds before the local buffer and the
            // strips are cleared.
            ic.finishComposingText();

            resetComposingText();

            resetAllKeybar();

            // step3: add relation
            String[] result = convertRelations(str);
            if (result != null && result.length > 0) {
                mRelationView.setRelationData(result);
            }
        }
    };

    @Override
    void setCheckFirstTips(boolean aChecked) {
        // Stores the first-tips flag for the pad in Settings.
        Settings.setPadCheckFirstTips(mInputMethodService, aChecked);
    }

    @Override
    boolean getCheckFirstTips() {
        boolean lCheckFirstTips = false;

        // When there is no service or the input view is hidden, the tip is reported as already
        // checked, so nothing is shown while input is ending. Otherwise the stored setting
        // decides.
        if (mInputMethodService == null || mInputMethodService.isInputViewShown() == false) {
            PPLog.debugLog("Tester20180725", "getCheckFirstTips, 任務已經結束或者即將結束, 所以不檢查 語音按鈕的 Tips");
            lCheckFirstTips = true;
        } else
            lCheckFirstTips = Settings.getPadCheckFirstTips(mInputMethodService);

        return lCheckFirstTips;
    }

    @Override
    protected void viewActionDown() {
        PPLog.releaseLog(TAG, "viewActionDown");
        // Runs on a pad touch-down. The composition is committed unless wait-writing is on and the
        // canvas still holds ink. In that case the editor's composing region is left open while
        // the local buffer, strips and popup are still cleared.
        final InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (!HWSettings.getWaitWriting()) {
            // not finish handwriting
            ic.finishComposingText();
        } else {
            boolean isInkEmpty = mHWGridView != null && mHWGridView.isEmptyCanvas();
            if (isInkEmpty) {
                ic.finishComposingText();
            }
        }
        resetComposingText();
        resetAllKeybar();

        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
    }

    /**
     * Places the candidate/relation popup just above the toolbar keyboard by giving showAtLocation
     * an offset taken from screen coordinates, with mHWLayout supplying the window.
     */
    protected void adjustPopupWindowLocation() {
        PPLog.releaseLog(TAG, "AdjustPopupWindowLocation");
        if (null == mCandidateRelationPopupWindow) {
            return;
        }

        int popupHeight;
        int xOffset;
        int yOffset;
        int[] viewLocation = new int[2];
        int[] popupGridLocation = new int[2];
        int gravityDirection;

        // The content has to be measured without limits to learn the popup height before the
        // window is shown.
        mCandidateRelationPopupWindow.getContentView().measure(
                View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupHeight = mCandidateRelationPopupWindow.getContentView()
                .getMeasuredHeight();
        mToolbarSkbView.getLocationOnScreen(viewLocation);
        mHWGridView.getLocationOnScreen(popupGridLocation);
        xOffset = 0;
        // Example: toolbar at screen y 1500, grid at y 1000 and a popup 200 high give yOffset 300,
        // measured from the top.
        yOffset = viewLocation[1] - popupGridLocation[1] - popupHeight;
        gravityDirection = Gravity.LEFT | Gravity.TOP;

        // Make window located at mToolbarKeyboard when landscape mode
        if (Utility.isLandscape(mInputMethodService) && 0 == hasOnScreenNavigation()) {
            yOffset = mToolbarKeyboard.getHeight();
            gravityDirection = Gravity.LEFT | Gravity.BOTTOM;
        }

        // The popup is shown only while the root input view is on screen.
        if (null != mInputView && mInputView.isShown()) {
            mCandidateRelationPopupWindow.showAtLocation(mHWLayout,
                    gravityDirection, xOffset, yOffset);
        }
    }

    @Override
    protected void showCandidateAndRelation(char[] candidateStr, int validNum) {

        if (null == mCandidateView || null == mRelationView)
            return;

        if (mCandidateRelationPopupWindow == null)
            return;

        if (null == mToolbarKeyboard)
            return;

        for (char c : candidateStr)
            PPLog.debugLog("Tester20180301", "Candidate : " + c + ", value = 0x" + Integer.toHexString(c));

        // codePointAt joins a leading surrogate pair, so relations are looked up for the whole
        // first character and not just half of it.
        String str = String.copyValueOf(candidateStr);
        int codePoint = str.codePointAt(0);
        str = String.valueOf(Character.toChars(codePoint));
        String[] result = convertRelations(str.subSequence(0,
                str.length()));
        mCandidateView.setData(candidateStr);
        mRelationView.setRelationData(result);

        adjustPopupWindowLocation();
    }

    @Override
    public RecogResult[] recognize(short[] ink) {
        mModel = HandwriteModel.getInstance();

        // If the evaluation count cannot be updated, ink slots 4 and 5 are overwritten before the
        // ink reaches the model.
        if (!Utility.updateEvaluationCount(mInputMethodService)) {
            ink[4] = -1;
            ink[5] = 0;
        }

        mRecogResults = mModel.singleRecognize(getSignatureString(), ink);

        if (mRecogResults != null)
            processRecogResult(mRecogResults);

        return mRecogResults;
    }

    public void setChangeHWArea(boolean value) {
        // Setting this to true makes the next recognition skip its candidate display once.
        mChangeHWArea = value;
    }

    /**
     * Shows whole-word results from processRecogResult(char[]). The first word becomes the new
     * composing text and buffer index 0, and relations are looked up for its last character.
     */
    private void showCandidateAndRelation(String[] candidateStr) {
        PPLog.debugLog(TAG, "showCandidateAndRelation");
        if (null == mCandidateView || null == mRelationView)
            return;

        mCandidateView.setRelationData(candidateStr);

        final InputConnection ic = mInputMethodService.getCurrentInputConnection();
        // Without composing support, the old buffer text is deleted from before the cursor before
        // the buffer is replaced.
        if ((ic != null) && !mUseComposing) {
            ic.beginBatchEdit();

            ic.deleteSurroundingText(mComposingText.length(), 0);

            ic.endBatchEdit();
        }

        mComposingText = new StringBuilder(candidateStr[0]);

        // finishComposingText runs first, so any earlier composing region is committed before the
        // new word opens a fresh one.
        if (ic != null)
            ic.finishComposingText();

        if (ic != null)
            ic.setComposingText(mComposingText, 1);

        mCurrentBufferIndex = 0;

        PPLog.debugLog(TAG, "******** used for associate, codePoint = "
                + Integer.toHexString(candidateStr[0]
                        .codePointBefore(candidateStr[0].length())));
        // codePointBefore(length) takes the final code point, keeping a trailing surrogate pair
        // whole. Example: the word "AB" gives relations for "B".
        String str = String.copyValueOf(Character
                .toChars(candidateStr[0]
                        .codePointBefore(candidateStr[0]
                                .length())));
        String[] result = convertRelations(str.subSequence(0,
                str.length()));

        mRelationView.setRelationData(result);

        adjustPopupWindowLocation();
    }

    @Override
    public char[] recognize(short[] ink, short resultCount,
            char[] candidates) {
        String signature;
        PPLog.releaseLog(TAG, "recognize");
        if (mModel == null || ink == null) {
            return null;
        }
        try {
            if (!Utility.updateEvaluationCount(mInputMethodService)) {
                ink[4] = -1;
                ink[5] = 0;
                resultCount = 1;
            }
            signature = getSignatureString();
            return mModel.repeatInkRecognize(signature, ink, resultCount,
                    candidates);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void processRecogResult(char[] candidateStr) {
        // Parses a flat result buffer into words, using the layout the comment below describes,
        // and shows them through showCandidateAndRelation(String[]) when at least one is found.
        PPLog.debugLog(TAG, "result length = " + (candidateStr != null ? candidateStr.length : 0));

        // Each entry: [length][word chars ...][extra data of the same length]
        ArrayList<String> candidates = new ArrayList<String>();
        String word = null;
        if (candidateStr != null) {
            int i = 0, j = 0, k = 0;
            boolean useComplex = HWSettings
                    .getPUAConverter(mInputMethodService);
            PPLog.debugLog("Tester20180312", "不可见字元解决方案使用? " + useComplex);

            // Example: {2,'A','B',x,y,1,'C',z,0}. At i=0 the length is 2, giving "AB", and i moves
            // to 5. There the length is 1, giving "C", and i moves to 8, where the NUL stops the
            // loop. The result is ["AB","C"].
            while (i < candidateStr.length) {
                if (candidateStr[i] == '\0')
                    break;
                word = "";
                int wordLength = candidateStr[i];
                // An entry whose characters would reach the end of the array is not read; its word
                // stays empty and is skipped, but i still moves past it.
                if ((i + wordLength + 1) < candidateStr.length) {
                    // With the PUA converter on, each UTF-16 unit is sent to the native converter
                    // on its own and appended as the code point it returns.
                    if (useComplex) {
                        short[] tempResult = new short[16];
                        int[] pResult = new int[16];
                        for (k = 0; k < wordLength; k++) {
                            tempResult[0] = (short) candidateStr[i + 1 + k];
                            JNISDK_HWR.HWRConvertUTF16_2_UTF32(tempResult, pResult, 1);
                            word += String.valueOf(Character.toChars(pResult[0]));
                        }
                    } else {
                        for (j = 0; j < wordLength; j++) {
                            word += candidateStr[i + 1 + j];
                        }
                    }
                }

                PPLog.debugLog(TAG, "word = " + word);
                // Skips the length slot, the word, and the extra block of the same length that
                // follows it.
                i = i + wordLength * 2 + 1;
                if (word.length() != 0)
                    candidates.add(word);
            }
        }

        PPLog.debugLog(TAG, "processRecogResult(char[]) : candidates.size = "
                + candidates.size());
        resetComposingText();
        if (candidates.size() > 0) {
            showCandidateAndRelation(candidates.toArray(new String[candidates.size()]));
        }
    }

    @Override
    protected void processRecogResult(RecogResult[] results) {
        PPLog.debugLog(TAG, "processRecogResult");
        if (results == null) {
            resetComposingText();
            final InputConnection ic = mInputMethodService
                    .getCurrentInputConnection();
            if (ic != null)
                ic.finishComposingText();
            return;
        }

        int resultCount = results.length;
        boolean useComplex = HWSettings.getPUAConverter(mInputMethodService);

        // Only the last result's candidate list is displayed, converted according to the PUA
        // setting.
        char[] candidateStr = Utility.convertUTF16toUTF32(
                results[resultCount - 1].mCandidate, useComplex);
        resetComposingText();

        int num = results[resultCount - 1].num;
        PPLog.debugLog(TAG, "candidateStr num=" + num);
        PPLog.debugLog(TAG, "candidateStr[0] =" + candidateStr[0]);
        // When there is exactly one candidate and it equals that specific code, it is replaced
        // before the gesture check.
        if ((num == 1) && (candidateStr[0] == 0x9F98)) {
            PPLog.debugLog(TAG, "Inking data is not enough!!!!");
            candidateStr[0] = 0x60;
        }
        // If processGesture consumes the first candidate, no candidates or composing text are
        // written for this ink.
        boolean isGesture = processGesture(candidateStr[0]);
        if (!isGesture) {
            PPLog.debugLog(TAG, "mChangeHWArea = " + mChangeHWArea + ",num = "
                    + num);
            if (!mChangeHWArea) {
                showCandidateAndRelation(candidateStr, num);
            } else { // area changed
                setChangeHWArea(false);
            }

            PPLog.debugLog(TAG, "resultCount = " + resultCount);

            // send out word 1 by 1
            for (int a = 0; a < resultCount; a++) {
                String aString = String
                        .valueOf(results[a].mCandidate[0]);
                char[] bufferUTF32 = Utility.convertUTF16toUTF32(
                        aString.toCharArray(), useComplex);
                aString = String.copyValueOf(bufferUTF32);
                appendComposingText(aString);

            }

            PPLog.debugLog(TAG, "before finish, mComposingText = "
                    + mComposingText);

            // The editor's current composing region is committed before the new buffer is written
            // as the next one.
            final InputConnection ic = mInputMethodService
                    .getCurrentInputConnection();
            if (ic != null)
                ic.finishComposingText();

            PPLog.debugLog(TAG, "after finish, mComposingText = "
                    + mComposingText);

            final InputConnection ic2 = mInputMethodService
                    .getCurrentInputConnection();
            if (ic2 != null
                    && !ic2.setComposingText(mComposingText, 1)) {
                PPLog.debugLog(TAG, "the connection is invalid!");
            }
        }
    }

    @Override
    public void onInitializeInterface() {
        PPLog.debugLog(TAG, "onInitializeInterface");

        // The toolbar view is inflated here, before super.onInitializeInterface runs. UI style 0
        // gives it the selectable key background.
        mToolbarSkbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater()
                .inflate(R.layout.handwritingview, null);

        if (Settings.getUIStyle(mInputMethodService) == 0)
            mToolbarSkbView.mBackground = mInputMethodService.getResources()
                    .getDrawable(R.drawable.funbtn_select_img);

        super.onInitializeInterface();
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        PPLog.debugLog(TAG, "onStartInput");

        // The service is registered with ImeShareProcess before it is asked whether composing is
        // possible. If that check throws, the error is logged and mUseComposing keeps its previous
        // value.
        if (mInputMethodService != null) {
            ImeShareProcess.setService(mInputMethodService);
            try {
                mUseComposing = ImeShareProcess.CheckEnableCompose();
            } catch (Exception e) {
                PPLog.releaseLog(TAG,
                        "才 onStartInput, IME Service 就發生問題? " + e.getMessage(), e);
            }
        }

        super.onStartInput(attribute, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        PPLog.debugLog(TAG, "onStartInputView");
        // A new root view is inflated on each start, because onFinishInput removes and drops the
        // old one.
        mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(
                R.layout.sbk, null);

        // The toolbar keyboard comes from handwriting_mode2. This object receives its key actions,
        // and its touches are also routed to onTouch (set further down) so long-press previews can
        // be handled.
        mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_mode2);

        mToolbarSkbView.setPreviewEnabled(true);
        initKeyStyle(mToolbarKeyboard);
        mToolbarSkbView.setKeyboard(mToolbarKeyboard);
        mToolbarSkbView.setOnKeyboardActionListener(this);

        /**
         * add the handwrite layout
         */
        double layoutHeightPercentage;
        mHWLayout = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(
                R.layout.handwriting_grid, null);

        /**
         * increase the writing area in landscape
         */
        if(Utility.isPortrait(mInputMethodService) && HWSettings.getUseLargePad() == false)
            layoutHeightPercentage = 0.35;
        else
            layoutHeightPercentage = 0.5;

        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);

        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int displayHeight = size.y;

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (displayHeight * layoutHeightPercentage));

        /* set the layout size*/
        mHWLayout.setLayoutParams(lp);

        /* get children */
        mHWGridView = (HandwriteView) mHWLayout.getChildAt(0);

        int layoutH = (int) (wm.getDefaultDisplay().getHeight() * layoutHeightPercentage);
        // The pad is initialized with the full display width and the same height fraction used for
        // the layout.
        mHWGridView.init(this, wm.getDefaultDisplay().getWidth(), layoutH);

        // The symbol keyboard shares this object as its key listener and shows no key previews.
        ZenvetiaSkb skbSymbols = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_symbols);

        ZenvetiaSkbView symbolsSbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater()
                .inflate(R.layout.handwriting_symbol_view, null);

        symbolsSbView.setKeyboard(skbSymbols);

        symbolsSbView.setOnKeyboardActionListener(this);
        symbolsSbView.setPreviewEnabled(false);

        // Two controllers share one class: this one shows recognition candidates, and the relation
        // controller below shows associated words, each with its own click listener.
        mCandidateView = new CandidateController();
        mCandidateView.setService(this);
        mCandidateView.onInitialize(onNewCandidateBtnClickListener);

        mRelationView = new CandidateController();
        mRelationView.setService(this);
        mRelationView.onInitialize(onRelationBtnClickListener);

        // Writing pad mode 2 switches the pad to two frames.
        if (HWSettings.getWritingPadMode() == 2) {
            mHWGridView.setTwoFrame(true);
        } else {
            mHWGridView.setTwoFrame(false);
        }

        LinearLayout container = new LinearLayout(mInputMethodService);

        // Portrait: a top row splits 0.75 to candidates (10dp right margin) and 0.25 to symbols,
        // and the relation strip sits full width underneath. Both strips hide their page buttons.
        if (Utility.isPortrait(mInputMethodService))
        {
            LinearLayout.LayoutParams lptoptc = new LinearLayout.LayoutParams(
                                                                     0,          // width
                                                       LayoutParams.MATCH_PARENT, // height
                                                                   0.75f        // weight
            );

            int unit = (int) TypedValue.applyDimension(
                                                      TypedValue.COMPLEX_UNIT_DIP,
                                                      10,
                                                      mInputMethodService.getResources().getDisplayMetrics()
            );

            lptoptc.setMargins(0,     // left
                               0,     // top
                            unit,     // right
                               0      // bottom
            );

            mCandidateView.getLayout().setLayoutParams(lptoptc);

            mCandidateView.setPageButtonVisibility(false);
            mRelationView.setPageButtonVisibility(false);

            LinearLayout.LayoutParams lptopsbv = new LinearLayout.LayoutParams(
                                                                       0,          // width
                                                                       LayoutParams.MATCH_PARENT,  // height
                                                                       0.25f       // weight
            );

            symbolsSbView.setLayoutParams(lptopsbv);

            LinearLayout topContainer = new LinearLayout(mInputMethodService);
            topContainer.setOrientation(LinearLayout.HORIZONTAL);
            topContainer.setBackgroundColor(Color.BLACK);
            topContainer.setWeightSum(1);
            topContainer.addView(mCandidateView.getLayout());
            topContainer.addView(symbolsSbView);

            container.setOrientation(LinearLayout.VERTICAL);
            container.addView(topContainer);
            container.addView(mRelationView.getLayout());
        }
        else // Landscape
        {
            // Landscape: one row split 0.35 candidates, 0.5 relations and 0.15 symbols out of a
            // weight sum of 1, with a 14dp right margin after each strip.
            LinearLayout.LayoutParams lptc = new LinearLayout.LayoutParams(
                                                                   0,          // width
                                                     LayoutParams.MATCH_PARENT, // height
                                                                 0.35f        // weight
            );

            int unit = (int) TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    14,
                                                    mInputMethodService.getResources().getDisplayMetrics()
            );

            lptc.setMargins(0,     // left
                            0,     // top
                         unit,     // right
                            0      // bottom
            );

            mCandidateView.getLayout().setLayoutParams(lptc);

            mCandidateView.setPageButtonVisibility(false);

            LinearLayout.LayoutParams lprc = new LinearLayout.LayoutParams(
                                                                  0,           // width
                                                    LayoutParams.MATCH_PARENT, // height
                                                                0.5f         // weight
            );

            lprc.setMargins(0,     // left
                            0,     // top
                         unit,     // right
                            0      // bottom
            );

            mRelationView.getLayout().setLayoutParams(lprc);

            mRelationView.setPageButtonVisibility(false);

            LinearLayout.LayoutParams lpsymbolsView = new LinearLayout.LayoutParams(
                                                                            0,          // width
                                                              LayoutParams.MATCH_PARENT,  // height
                                                                          0.15f         // weight
            );

            symbolsSbView.setLayoutParams(lpsymbolsView);

            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setBackgroundColor(Color.BLACK);
            container.setWeightSum(1);
            container.addView(mCandidateView.getLayout());
            container.addView(mRelationView.getLayout());
            container.addView(symbolsSbView);
        }

        // The popup is full width and as tall as its content, and it is only shown later by
        // adjustPopupWindowLocation.
        mCandidateRelationPopupWindow = new PopupWindow(
                                                    container,
                                                  LayoutParams.MATCH_PARENT,
                                                  LayoutParams.WRAP_CONTENT
        );

        // The popup is set not to need the input method, and on API 22 and later it is not
        // attached in the decor.
        mCandidateRelationPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            mCandidateRelationPopupWindow.setAttachedInDecor(false);

        mCandidateRelationPopupWindow.setOutsideTouchable(true);

        mToolbarSkbView.setOnTouchListener(this);

        // The pad is added before the toolbar, so it comes first in the root view.
        if (mInputView != null) {
            mInputView.addView(mHWLayout);
            mInputView.addView(mToolbarSkbView);
        }

        // The root must be set as the input view before the superclass startup runs.
        mInputMethodService.setInputView(mInputView);

        super.onStartInputView(editorInfo, restarting);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With the PUA converter on, splits the string into code points (joining valid surrogate
     * pairs), converts them natively from UTF-32 to UTF-16, and rebuilds one char per code point.
     * Example: "A" followed by a surrogate pair gives a count of 2 and a two-char result. With the
     * setting off, the string is returned unchanged.
     */
    private String convertCode3216(String unicodeStr) {
        boolean useComplex = HWSettings.getPUAConverter(mInputMethodService);
        if (useComplex) {
            short[] buffer16 = new short[(unicodeStr.length() * 2) + 1];
            int[] buffer32 = new int[(unicodeStr.length() * 2) + 1];
            char[] str = unicodeStr.toCharArray();
            char tempChar, tempSurrogate;
            int len = unicodeStr.length();
            int count = unicodeStr.codePointCount(0, len);
            int index = 0;
            for (int i = 0; i < count; i++) {
                tempSurrogate = 0;

                tempChar = str[index];
                if (Character.isHighSurrogate(tempChar)) {
                    if (Character.isLowSurrogate(str[index + 1])) {
                        index++;
                        tempSurrogate = str[index];
                    }
                }
                index++;

                if (tempSurrogate != 0) // merge two in one
                    buffer32[i] = Character.toCodePoint(tempChar, tempSurrogate);
                else
                    buffer32[i] = (int) tempChar;
            }

            JNISDK_HWR.HWRConvertUTF32_2_UTF16(buffer32, buffer16, count);

            String tempStr = "";
            for (int j = 0; j < count; j++) {
                tempChar = (char) buffer16[j];
                // Masking with 0xffff turns the short back into an unsigned 16-bit value, so each
                // converted entry becomes exactly one char.
                tempStr += String.valueOf(Character.toChars(tempChar & 0xffff));
            }
            unicodeStr = tempStr;
        }

        return unicodeStr;
    }

    private void updateAssociate(String uString) {
        // Converts the text to UTF-16 form according to the PUA setting before the relation
        // model's associate data is updated.
        RelationModel model = RelationModel.getInstance(mInputMethodService);
        boolean useComplex = HWSettings.getPUAConverter(mInputMethodService);
        String newString = Utility.convertUTF32toUTF16(uString, useComplex);
        model.updateAssociate(newString);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd, int candidatesStart,
            int candidatesEnd) {

        // Reacts only while a non-empty composing region exists. If either selection bound is
        // moved off its end (example: composing span 5–7 with the cursor moved to 3), the
        // composition is committed and the strips and popup are cleared.
        if (candidatesEnd != candidatesStart
                && candidatesStart >= 0
                && candidatesEnd > 0) {
            if (newSelStart != candidatesEnd
                    || newSelEnd != candidatesEnd) {
                final InputConnection ic = mInputMethodService.getCurrentInputConnection();
                if (ic != null) {
                    ic.finishComposingText();
                    if (mComposingText != null) {
                        resetAllKeybar();
                        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Each key press first clears pad ink. Candidate and relation key ranges are read from
        // resources, with codes running downward from the _1 value to the _8 value. Most branches
        // fall through to super.onKey at the end, but delete and the -800 key return early.
        final InputConnection ic = mInputMethodService.getCurrentInputConnection();

        Resources res = mInputMethodService.getResources();
        int cand1 = res.getInteger(R.integer.candidate_1);
        int cand8 = res.getInteger(R.integer.candidate_8);
        int rel1 = res.getInteger(R.integer.relation_1);
        int rel8 = res.getInteger(R.integer.relation_8);

        if (mHWGridView != null) {
            mHWGridView.clearInputStroke();
        }

        // Space only ends the composition when the buffer is non-empty. Either way, the key still
        // reaches super.onKey below.
        if (primaryCode == SPACE_KEY
                && mComposingText.length() > 0) {
            // finish the current composition on space
            resetComposingText();
            ic.finishComposingText();
            resetAllKeybar();
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
        } else {
            if (primaryCode <= cand1 && primaryCode >= cand8) {
                // quit it as we shall choose a candidate now.
            } else if (primaryCode <= rel1 && primaryCode >= rel8) {
                // quit it as we shall choose a relation now.
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {

                // Removes the last buffered character and rewrites the composing text. Once the
                // buffer is empty, the composition is finished and the strips are cleared. With an
                // empty buffer, the key goes to super.onKey instead.
                if (mComposingText.length() > 0) {
                    // mComposingText not allowed
                    if (!mUseComposing) {
                        ic.beginBatchEdit();

                        ic.deleteSurroundingText(mComposingText.length(), 0);
                        ic.endBatchEdit();
                    }
                    deleteLastComposingChar();

                    ic.setComposingText(mComposingText, 1);

                    if (mComposingText.length() == 0) {
                        resetComposingText();

                        ic.finishComposingText();

                        resetAllKeybar();
                    }
                } else {
                    super.onKey(primaryCode, keyCodes);
                }

                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
                // Returning here stops super.onKey from running a second time for the delete key.
                return;
            } else if (primaryCode == 10) { // enter
                // Enter clears the buffer and popup without calling finishComposingText, then
                // passes on to super.onKey.
                resetComposingText();
                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
            } else if (primaryCode == 9786) { // emoji key
                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

                resetComposingText();
                ic.finishComposingText();
                resetAllKeybar();

                mInputMethodService.switchToEmojiKeyboard();
            } else if (primaryCode == -107) { // symbol switch
                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

                resetComposingText();
                ic.finishComposingText();
                resetAllKeybar();

                mInputMethodService.switchToSymbolKeyboard();
            }

            else if (primaryCode == -800) { // speech input / fullscreen key
                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

                resetComposingText();
                ic.finishComposingText();
                resetAllKeybar();

                // On API 23 and later, an app that lacks the draw-over-other-apps permission gets
                // a non-cancelable dialog whose button opens the overlay settings for this package
                // in a new task. The full-screen switch then happens whether or not the dialog is
                // shown.
                boolean bReqFloating = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    bReqFloating = !android.provider.Settings.canDrawOverlays(mInputMethodService);

                if (bReqFloating) { // 詢問是否導向 答應權限的地方, 或是取消
                    AlertDialog.Builder builder = new AlertDialog.Builder(mInputMethodService);
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.setting_logo);
                    builder.setMessage(String.format(mInputMethodService.getString(R.string.floatingWindowPermissionRequest), Utility.getAPPName(mInputMethodService)));
                    builder.setPositiveButton(R.string.buttonTitlePermissionGranted, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + mInputMethodService.getPackageName()));

                            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            mInputMethodService.startActivity(intent);
                        }
                    });

                    // Only one permission dialog is kept, so one still showing is dismissed before
                    // a new one is made.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    mDialog = builder.create();
                    attachToInputView(mDialog);
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.show();
                }
                mInputMethodService.switchHandwriteFullscreen();
                return;
            } else if (isFunctionKey(primaryCode))
                ;
            else {
                // Any other key first commits the pending composition, then commits the key code
                // as a single character.
                resetComposingText();
                ic.finishComposingText();
                resetAllKeybar();
                ic.commitText(String.valueOf((char) primaryCode), 1);
                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
            }
        }

        super.onKey(primaryCode, keyCodes);
    }

    @Override
    public void onFinishInput() {
        PPLog.debugLog(TAG, "onFinishInput");
        // Detaches every child from the root before handleClose recycles the pad. Nulling the
        // root, popup and controllers makes the next onStartInputView rebuild them.
        if (mInputView != null)
            mInputView.removeAllViews();
        handleClose();
        mInputView = null;
        mCandidateRelationPopupWindow = null;
        mCandidateView = null;
        mRelationView = null;
        PPLog.debugLog("Tester 測試", "GridHandwriteKeyboard.onFinishInput, mRelationView 被設置為 null.");
        super.onFinishInput();
    }
    @Override
    public Context getApplicationContext() {
        // The service itself serves as the application context.
        return mInputMethodService;
    }

    @Override
    public InputMethodService getInputMethodService() {
        return mInputMethodService;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key and the delete key both close the handwriting views before the event goes
        // to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                || keyCode == KeyEvent.KEYCODE_DEL) {
            handleClose();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void handleClose() {
        PPLog.releaseLog(TAG, "handleClose");
        // Clears the pad's strokes before it is recycled and dropped. Then it commits the
        // composition and empties the strips while the controllers still exist, and only after
        // that sets them to null.
        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

        if (mHWGridView != null) {
            mHWGridView.clearInputStroke(); // give up strokes collection when
                                            // keyboard handleClose.
            mHWGridView.recycle();
            mHWGridView = null;
        }
        if (mInputMethodService.getCurrentInputConnection() != null)
            mInputMethodService.getCurrentInputConnection().finishComposingText();

        resetAllKeybar();

        if (mToolbarSkbView != null)
            mToolbarSkbView.closing();

        mCandidateView = null;
        mRelationView = null;
        PPLog.debugLog("Tester 測試", "GridHandwriteKeyboard.handleClose, mRelationView 被設置為 null.");
    }

    @Override
    protected void resetAllKeybar() {
        // Each controller is checked for null because handleClose and onFinishInput can drop them
        // before this runs.
        if (mCandidateView != null) {
            mCandidateView.setData(null);
        }
        if (mRelationView != null) {
            mRelationView.setRelationData(null);
        }
        resetComposingText();
    }

    @Override
    public void DismissPopup() {
        // Hides the popup, commits any composing text, and clears the strips and buffer.
        PPLog.debugLog("CustomerReport_20180409", "GridHandwriteKeyboard.DismissPopup");

        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
        if (mInputMethodService.getCurrentInputConnection() != null)
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        resetAllKeybar();
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mToolbarKeyboard;
    }

    @Override
    public void onLongPress(int aPrimaryCode) {
        PPLog.releaseLog(TAG, "onLongPress : 長按, 按鍵為 : aPrimaryCode = " + aPrimaryCode);

        if (mHWGridView != null) {
            mHWGridView.clearInputStroke();
        }

        final InputConnection ic = mInputMethodService.getCurrentInputConnection();
        resetComposingText();
        ic.finishComposingText();
        resetAllKeybar();
        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

        String slValue = "";

        ZenvetiaSkbView lSkbView = null;
        ZenvetiaSkb     lSkb     = null;

        switch (aPrimaryCode) {
            case 65292: // '，'
                slValue = "？";
                break;

            case 12290: // '。'
                slValue = "！";
                break;

            case -107: // symbol switch
                lSkbView = mToolbarSkbView;
                lSkb = mToolbarKeyboard;

                slValue = "☺";
                SecondChoice = slValue;
                break;

            case -800: // 長按語音輸入按鈕
            case -401:
                PPLog.debugLog(TAG, "長按語音輸入按鈕");

                lSkbView = mToolbarSkbView;
                lSkb = mToolbarKeyboard;

                // Both speech codes store the text form of -800, which onTouch and the preview
                // code check against.
                slValue = Integer.toString(-800);
                SecondChoice = slValue;
                break;
        }

        // Keys other than symbol switch and speech input commit their long-press character directly
        if (aPrimaryCode != -107 && aPrimaryCode != -401 && aPrimaryCode != -800) {
            ic.commitText(slValue, 1);
            return;
        } else
            PPLog.debugLog(TAG, "長按語音輸入按鈕");

        // Any preview already open is closed before a new one is built.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        // If no view or value was set, nothing is shown and SecondChoice just keeps the value.
        if (slValue.isEmpty() || lSkbView == null) {
            mPreviewPopup = null;
            SecondChoice = slValue;
            return;
        }

        // The preview is placed over the key found by its code; if the key is not found, no
        // preview appears.
        ZenvetiaSkb.SkbKey previewKey = (ZenvetiaSkb.SkbKey) lSkb.searchKey(aPrimaryCode);
        if (previewKey == null) {
            return;
        }

        mPreviewPopup = new PopupWindow(lSkbView);

        // On API 28 and later, with the overlay permission, the preview window uses the
        // application overlay type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(mInputMethodService))
            mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            mPreviewPopup.setAttachedInDecor(false);

        LayoutInflater inflate = (LayoutInflater) lSkbView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View previewView;

        // The emoji value and the -800 value are shown as pictures from drawables, and any other
        // value is shown as bold text.
        if ("☺".equalsIgnoreCase(slValue)
                ||
            Integer.toString(-800).equalsIgnoreCase(slValue)) { // use image
            Drawable bgDraw = null;

            if ("☺".equalsIgnoreCase(slValue)) {
                bgDraw = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                bgDraw.setBounds(0, 0, bgDraw.getIntrinsicWidth(),
                        bgDraw.getIntrinsicHeight());
            } else if (Integer.toString(-800).equalsIgnoreCase(slValue)) {
                bgDraw = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen_popup);
            }

            ImageView imageView = (ImageView) inflate.inflate(
                    R.layout.keyboard_key_preview_image, null);

            previewView = imageView;
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            imageView.setImageDrawable(bgDraw);

            mPreviewPopup.setContentView(previewView);
        } else { // use text
            int popupTextSize = 30;
            int[] attrs = new int[]{R.attr.keyPopupTextSize};
            TypedArray typedArray = mInputMethodService.obtainStyledAttributes(attrs);
            // The text size comes from the theme's keyPopupTextSize in pixels, falling back to 30,
            // and the text view is measured as an exact square of that size.
            popupTextSize = typedArray.getDimensionPixelSize(0, 30);
            typedArray.recycle();
            mPreviewText = (TextView) inflate.inflate(
                    R.layout.keyboard_key_preview, null);

            mPreviewText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mPreviewText.setTextColor(Color.BLACK);
            mPreviewText.setCompoundDrawables(null, null, null, null); // 清掉原有的圖示

            mPreviewText.setText(slValue);

            mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, popupTextSize);
            mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);

            mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(popupTextSize, View.MeasureSpec.EXACTLY),
                                 View.MeasureSpec.makeMeasureSpec(popupTextSize, View.MeasureSpec.EXACTLY));

            mPreviewPopup.setContentView(mPreviewText);
            previewView = mPreviewText;
        }

        int popupPreviewX = 0;
        int popupPreviewY = 0;

        int mPopupPreviewOffsetY = lSkbView.mPreviewOffset;

        int lPreviewHeight = Utility.getPreviewHeightDeviceDensityDpi(mInputMethodService, previewKey);

        // The starting position is the key's corner minus the preview padding, moved up by the
        // preview height, then shifted by the preview offset and the view's offset in its window.
        // The width is at least 1 pixel.
        popupPreviewX += previewKey.x - previewView.getPaddingLeft();
        popupPreviewY = previewKey.y - lPreviewHeight + mPopupPreviewOffsetY;

        int popupWidth = Math.max(1, previewKey.width + previewView.getPaddingLeft() + previewView.getPaddingRight());

        popupPreviewX += lSkbView.mOffsetInWindow[0];
        popupPreviewY += lSkbView.mOffsetInWindow[1];


        //The Y of Popup Window
        int []screenLocation = new int[2];
        lSkbView.getLocationOnScreen(screenLocation);

        int popupWindowPosY = popupPreviewY + screenLocation[1];
        // If the preview would start above the screen, it is moved 2.5 key widths sideways toward
        // the middle and lowered by its own height. Example: an 80-pixel key in the left half
        // moves 200 pixels right.
        if (popupWindowPosY < 0) {
            // The popup would go above the screen, so put it beside the key instead
            if ((previewKey.x + previewKey.width) <= (lSkbView.getWidth() / 2))
                popupPreviewX += (int) (previewKey.width * 2.5);
            else
                popupPreviewX -= (int) (previewKey.width * 2.5);
            popupPreviewY += lPreviewHeight;
        }

        // For an overlay-type window, y is recomputed in screen coordinates, less the status bar
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(mInputMethodService))
            popupPreviewY = previewKey.y+screenLocation[1]-lPreviewHeight- Const.mStatusBarHeight;

        // The preview takes no touches, so the finger's release reaches the toolbar view, which
        // onTouch handles.
        mPreviewPopup.setTouchable(false);
        mPreviewPopup.setWidth(popupWidth);
        mPreviewPopup.setHeight(lPreviewHeight);
        mPreviewPopup.showAtLocation(lSkbView, Gravity.NO_GRAVITY,
                popupPreviewX, popupPreviewY);

        SecondChoice = slValue;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on finger release while a long-press preview exists, and carries out the
        // stored SecondChoice. The symbol label runs the -107 key, the emoji value opens the emoji
        // keyboard, the -800 value may ask for the overlay permission and then switches to full
        // screen, and any other value is committed as text. Handled events return true.
        if (event.getAction() == MotionEvent.ACTION_UP && mPreviewPopup != null) {

            if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
                onKey(-107, null);
            } else if ("☺".equalsIgnoreCase(SecondChoice)) {
                if (mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
                mInputMethodService.switchToEmojiKeyboard();
                return true;
            } else if (Integer.toString(-800).equalsIgnoreCase(
                    SecondChoice)) {
                if (mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";

                boolean bReqFloating = false;
                // Same permission dialog as in onKey: shown on API 23 and later when overlays
                // cannot be drawn, and the full-screen switch follows either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    bReqFloating = !android.provider.Settings.canDrawOverlays(mInputMethodService);

                if (bReqFloating) { // 詢問是否導向 答應權限的地方, 或是取消
                    AlertDialog.Builder builder = new AlertDialog.Builder(mInputMethodService);
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.setting_logo);
                    builder.setMessage(String.format(mInputMethodService.getString(R.string.floatingWindowPermissionRequest), Utility.getAPPName(mInputMethodService)));
                    builder.setPositiveButton(R.string.buttonTitlePermissionGranted, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + mInputMethodService.getPackageName()));

                            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            mInputMethodService.startActivity(intent);
                        }
                    });

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    mDialog = builder.create();
                    attachToInputView(mDialog);
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.show();
                }
                mInputMethodService.switchHandwriteFullscreen();
                return true;
            } else {
                // The second argument moves the cursor by the text's length relative to the end of
                // the inserted text.
                mInputMethodService.getCurrentInputConnection().commitText(
                        SecondChoice, SecondChoice.length());
            }

            if (mPreviewPopup.isShowing()) {
                mPreviewPopup.dismiss();
            }

            // The preview and its value are cleared so the next release is not taken as a choice.
            mPreviewPopup = null;
            SecondChoice = "";

            return true;
        }

        return false; // 沒反應到, 所以傳給下一個
    }
}
