/*
 * Builds and drives a fullscreen handwriting input layout, in which the user writes on transparent
 * canvases laid over the screen above a compact strip of keys. onStartInputView assembles the
 * strip from top to bottom: a buffer row with move-cursor keys, the candidate, relation and symbol
 * area, and the toolbar. It also creates two HandwriteView canvases, and a delayed timer later
 * places them in popup windows once the strip has a measured height. Recognition runs in one of
 * three ways chosen by HWSettings.getFullScreenMode(), and each result becomes composing text,
 * candidate buttons, relation words and, in mode 2, one buffer button per recognised character.
 * mRecogResults, mComposingText and mCurrentBufferIndex are shared by the click listeners and
 * onKey, so a candidate pick always applies to the buffer position selected last.
 * onFinishInputView releases the views and nulls them, so the next onStartInputView must rebuild
 * everything.
 */
package com.zenvetia.worldpenscan.ime.freewriter.handwrite;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.ArrayList;

/**
 * The class is registered as the touch listener of the symbol view and the toolbar view, so that a
 * long-press preview opened by onLongPress is acted on when the finger lifts.
 */
public class FullscreenHandwriteKeyboard extends HandwriteKeyboard implements View.OnTouchListener {
    private static final String TAG = "FHK";
    /**
     * Posts the popup setup 500 ms after onStartInputView. The delay lets the input view be laid
     * out first, so its height can be subtracted from the visible display.
     */
    private FullscreenPopupDelayShowTimer mPopupDelayShowTimer = new FullscreenPopupDelayShowTimer();
    private LinearLayout mInputView;
    /**
     * Height given to the writing canvases: the visible display height minus the height of the key
     * strip. The first value, taken in onStartInputView, uses a view that has not been laid out
     * and so has height 0. The timer's run recomputes it after layout.
     */
    private int mFullscreenHWGridHeight;
    /**
     * Reused buffer that getWindowVisibleDisplayFrame fills in onStartInputView and in the timer's
     * run.
     */
    Rect mVisibleDisplayRect = new Rect();
    /**
     * Popup that holds mHWGridView and is sized to the whole visible rectangle. The timer shows it
     * and dismisses it at once, and an ACTION_DOWN on mTempView shows it again.
     */
    protected PopupWindow mFullscreenHWPopupWindow;
    /**
     * Popup that holds mTempView, sized to the display width by mFullscreenHWGridHeight. It stays
     * visible until the input view finishes or a dismiss call closes it.
     */
    private PopupWindow mFullscreenTempPopupWindow;
    /**
     * Controller for the per-character buffer row. It is kept only in full-screen mode 2; in the
     * other modes it is set to null after its layout is added, and every buffer helper checks for
     * null first.
     */
    private CandidateController mMultiRecogBufferKeyboard;
    /**
     * Inner scroll view of the buffer row. It is assigned only in mode 2, and
     * onMultiRecogBufferBtnClickListener reads its first child to find which button was pressed.
     */
    private CandidateView mMultiRecogBufferSkbView;
    private ZenvetiaSkb mMoveCursorKeyboard;
    private ZenvetiaSkbView mMoveCursorKeyboardView;
    private static final long MAX_POPUPTIME = 50;
    private static final int LANDSCAPE_RELATION_START_INDEX = 6;

    private static final int LANDSCAPE_CANDIDATE_NUM = 4;
    private static final int LANDSCAPE_RELATION_NUM = 4;

    /**
     * Position in mRecogResults and mComposingText that candidate clicks act on. It is reset to 0
     * at each onStartInputView and moved by buffer clicks, buffer key codes, setBufferWords and
     * delete.
     */
    private int mCurrentBufferIndex = 0;
    /**
     * Backgrounds of the buffer buttons, captured before any highlighting. Only element 0 is used
     * to restore non-selected buttons.
     */
    private Drawable[] mBufferNormalKeyBackground = null;
    /**
     * Read again at each onStartInput. When it is false, the handlers first delete as many
     * characters before the cursor as mComposingText holds, then call setComposingText.
     */
    private boolean mUseComposing = true;
    private int mSelectedButton = 0;
    /**
     * Number of buffer buttons that currently hold a character. setBufferKeyDownDrawable resets
     * backgrounds only up to this count.
     */
    private int mActiveButtons = 0;
    /**
     * When true, the two canvases are cross-wired so a touch on one is replayed on the other. When
     * false, both canvases are given this keyboard directly.
     */
    private static boolean DoubleDraw=true;
    private TextView mPreviewText = null;
    private int mPreviewTextSizeLarge = 0;
    private PopupWindow mPreviewPopup = null;

    private ZenvetiaSkb mSymbolKeyboard;
    private ZenvetiaSkbView mSymbolSkbView;
    /**
     * Text or marker of the preview opened by the last long press. onTouch reads it at ACTION_UP
     * to decide whether to commit text or switch keyboards, then clears it.
     */
    private String SecondChoice;
    /**
     * Second full-screen canvas, hosted in mFullscreenTempPopupWindow. It shows the mode name at
     * the bottom and, with DoubleDraw, forwards its touches to mHWGridView.
     */
    private HandwriteView mTempView;
    private PopupWindow mTipsPopup;


    @Override
    public void onInitializeInterface() {
        // Closes both canvas popups before the base class rebuilds the interface, so no canvas
        // window from the previous setup stays on screen.
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
        Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
        super.onInitializeInterface();
    }


    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // The compose setting depends on the service, so the service is handed to ImeShareProcess
        // before CheckEnableCompose is read.
        ImeShareProcess.setService(mInputMethodService);
        mUseComposing = ImeShareProcess.CheckEnableCompose();
        PPLog.debugLog(TAG, "mUseComposing=" + mUseComposing);
        super.onStartInput(attribute, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Service.WINDOW_SERVICE);
        // A new editor starts with the buffer at its first position. The cursor is taken from the
        // editor's initial selection end.
        mCurrentBufferIndex = 0;
        mCurrentEditor = attribute;
        mCurrentCursorPos = attribute.initialSelEnd;
        // The layout is inflated only as a container: removeAllViews empties it, and the rows
        // below are then added in order from top to bottom.
        mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.sbk, null);
        if ( mInputView != null ) {
            mInputView.removeAllViews();
        }
        // Closes canvases left from a previous session; the timer started at the end of this
        // method recreates or resizes them.
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
        Utility.dismissPopupWindow(mFullscreenTempPopupWindow);

        int fullScreenMode = HWSettings.getFullScreenMode();
        // The buffer-row layout loses its first child here. Index 0 then receives the
        // candidate-controller layout, which pushes the move-cursor view to index 1, where the
        // code below expects it.
        LinearLayout topLayout = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.handwriting_buffer_row, null);
        topLayout.setBackgroundColor(Color.BLACK);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setWeightSum(1);
        topLayout.removeViewAt(0);
        Resources r = mInputMethodService.getResources();
        LayoutParams params;
        float pxPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        // A weight of 1/2 against a weight sum of 1 gives the buffer area half the row; params2
        // gives the other half to the move-cursor keys.
        params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f / 2);
        // Buffer related code.
        if (fullScreenMode == 2) {
            // Mode 2 writes several characters at once, so this controller keeps one button per
            // recognised character. The argument 6 is passed to onInitialize as given.
            mMultiRecogBufferKeyboard = new CandidateController();
            mMultiRecogBufferKeyboard.setService(this);
            mMultiRecogBufferKeyboard.onInitialize(onMultiRecogBufferBtnClickListener,6);
            mMultiRecogBufferKeyboard.setPageButtonVisibility(false);
            mMultiRecogBufferKeyboard.getLayout().setPadding(0, 0, (int) pxPadding, 0);
            mMultiRecogBufferKeyboard.getLayout().setLayoutParams(params);
            topLayout.addView(mMultiRecogBufferKeyboard.getLayout(), 0);

            // The buffer's button container is the second child of the layout just inserted at
            // index 0. Each button's background is saved before setBufferKeyDownDrawable starts
            // swapping it.
            mMultiRecogBufferSkbView = (CandidateView) ((LinearLayout)topLayout.getChildAt(0)).getChildAt(1);
            LinearLayout multiBufferLayout = (LinearLayout) mMultiRecogBufferSkbView.getChildAt(0);
            final int bufferButtonCount = multiBufferLayout.getChildCount();
            mBufferNormalKeyBackground = new Drawable[bufferButtonCount];
            for ( int i = 0; i < bufferButtonCount; ++i ) {
                mBufferNormalKeyBackground[i] = multiBufferLayout.getChildAt(i).getBackground();
            }

        } else {
            // Outside mode 2 the layout is still added so the half-width slot exists, but the
            // controller reference is dropped. setBufferWords and resetAllKeybar then skip the
            // buffer.
            mMultiRecogBufferKeyboard = new CandidateController();
            mMultiRecogBufferKeyboard.setService(this);
            mMultiRecogBufferKeyboard.onInitialize(onMultiRecogBufferBtnClickListener,0);
            mMultiRecogBufferKeyboard.setPageButtonVisibility(false);
            mMultiRecogBufferKeyboard.getLayout().setPadding(0, 0, (int) pxPadding, 0);
            mMultiRecogBufferKeyboard.getLayout().setLayoutParams(params);
            topLayout.addView(mMultiRecogBufferKeyboard.getLayout(), 0);
            mMultiRecogBufferKeyboard = null;
        }

        LayoutParams params2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f / 2);
        // Index 1 holds the move-cursor view because of the earlier removeViewAt(0) and addView at
        // index 0. Its keys reach onKey through the keyboard action listener.
        mMoveCursorKeyboardView = (ZenvetiaSkbView) topLayout.getChildAt(1);
        mMoveCursorKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_move_cursor_continuous);
        PPLog.debugLog(TAG, "mMoveCursorKeyboard = " + mMoveCursorKeyboard);
        mMoveCursorKeyboardView.setKeyboard(mMoveCursorKeyboard);
        PPLog.debugLog(TAG, "mMoveCursorKeyboardView width: " + mMoveCursorKeyboardView.getWidth());
        mMoveCursorKeyboardView.setOnKeyboardActionListener(this);
        mMoveCursorKeyboardView.setPreviewEnabled(false);
        mMoveCursorKeyboardView.setLayoutParams(params2);

        mInputView.addView(topLayout);


        // Candidate and relation code.
        // C & R
        mCandidateView = new CandidateController();
        mCandidateView.setService(this);
        // Mode 1 uses onNewCandidateBtnClickListener, which commits the tapped candidate at once.
        // The other modes use onCandidateBtnClickListener, which swaps the candidate into the
        // composing text at mCurrentBufferIndex.
        if(HWSettings.getFullScreenMode()!= 1) {
            mCandidateView.onInitialize(onCandidateBtnClickListener);
        }
        else{
            mCandidateView.onInitialize(onNewCandidateBtnClickListener);
        }
        mRelationView = new CandidateController();
        mRelationView.setService(this);
        mRelationView.onInitialize(onRelationBtnClickListener);

        // symbol
        mSymbolSkbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.handwriting_symbol_view, null);
        // Symbol keys reach onKey through the action listener. Their raw touches reach onTouch,
        // which ends a long-press preview.
        mSymbolKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_symbols);
        mSymbolSkbView.setKeyboard(mSymbolKeyboard);
        mSymbolSkbView.setOnKeyboardActionListener(this);
        mSymbolSkbView.setOnTouchListener(this);
        Resources resources = mInputMethodService.getResources();
        // In portrait, candidates (3/4) and symbols (1/4) share one row and relations get a
        // full-width row below. In landscape, candidates 0.35, relations 0.5 and symbols 0.15
        // share a single row with 14 dp padding.
        if (Utility.isPortrait(mInputMethodService)) {
            LinearLayout mLayout = new LinearLayout(mInputMethodService);
            mLayout.setBackgroundColor(Color.BLACK);
            mLayout.setOrientation(LinearLayout.HORIZONTAL);
            mLayout.setWeightSum(1);
            params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f*3/4);

            pxPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            mCandidateView.getLayout().setPadding(0, 0, (int) pxPadding, 0);
            mCandidateView.getLayout().setLayoutParams(params);
            mCandidateView.setPageButtonVisibility(false);

            LayoutParams params3 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f*1/4);
            mSymbolSkbView.setLayoutParams(params3);

            mLayout.addView(mCandidateView.getLayout());
            mLayout.addView(mSymbolSkbView);
            mInputView.addView(mLayout);

            DisplayMetrics displaymetrics = mInputMethodService.getResources().getDisplayMetrics();
            LayoutParams params5 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mRelationView.getLayout().setLayoutParams(params5);
            mRelationView.setPageButtonVisibility(false);
            // The minimum of 50 is in pixels, since setMinimumHeight takes pixels and no density
            // conversion is applied.
            mRelationView.getLayout().setMinimumHeight(50);
            mInputView.addView(mRelationView.getLayout());
        } else {
            LinearLayout mLayout = new LinearLayout(mInputMethodService);
            mLayout.setBackgroundColor(Color.BLACK);
            mLayout.setOrientation(LinearLayout.HORIZONTAL);
            mLayout.setWeightSum(1);
            params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f*0.35f);

            pxPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics());

            mCandidateView.getLayout().setPadding(0, 0, (int) pxPadding, 0);
            mCandidateView.getLayout().setLayoutParams(params);
            mCandidateView.setPageButtonVisibility(false);

            LayoutParams relationParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f*1/2);
            mRelationView.getLayout().setPadding(0, 0, (int) pxPadding, 0);
            mRelationView.getLayout().setLayoutParams(relationParams);
            mRelationView.setPageButtonVisibility(false);

            LayoutParams params3 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f*0.15f);
            mSymbolSkbView.setLayoutParams(params3);

            mLayout.addView(mCandidateView.getLayout());
            mLayout.addView(mRelationView.getLayout());
            mLayout.addView(mSymbolSkbView);
            mInputView.addView(mLayout);
        }

        // The inherited toolbar view gets the fullscreen toolbar layout. Its keys come back to
        // onKey and onLongPress, and its touches come back to onTouch for preview release.
        mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_fullscreen);
        initKeyStyle(mToolbarKeyboard);
        mToolbarSkbView.setPreviewEnabled(true);
        mToolbarSkbView.setKeyboard(mToolbarKeyboard);
        mToolbarSkbView.setOnKeyboardActionListener(this);
        mToolbarSkbView.setOnTouchListener(this);
        mInputView.addView(mToolbarSkbView);


        // mInputView has only just been built and has not been measured, so getHeight() is 0 here.
        // The canvas height therefore equals the full visible height until the timer recomputes
        // it.
        mInputMethodService.getWindow().getWindow().getDecorView().getWindowVisibleDisplayFrame(mVisibleDisplayRect);
        mFullscreenHWGridHeight = mVisibleDisplayRect.height() - mInputView.getHeight();
        // The main canvas is transparent, marked full screen, and bound to this keyboard, so its
        // strokes are what get recognised.
        mHWGridView = (HandwriteView) mInputMethodService.getLayoutInflater().inflate(R.layout.fullscreen_input, null);
        mHWGridView.mIsFullScreen = true;
        mHWGridView.mFullScreenColor = Color.TRANSPARENT;
        mHWGridView.setBackgroundDrawable(null);
        mHWGridView.init(FullscreenHandwriteKeyboard.this, windowManager.getDefaultDisplay().getWidth(), mFullscreenHWGridHeight);

        // The bottom label comes from setting_fullscreen_mode_list at the index equal to the mode;
        // for example, mode 2 shows entry 2. A mode other than 0, 1 or 2 leaves the label
        // unchanged.
        mTempView=(HandwriteView) mInputMethodService.getLayoutInflater().inflate(R.layout.fullscreen_input, null);
        String[] fullMode = mInputMethodService.getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        mTempView.setBackgroundDrawable(null);
        if ( HWSettings.getFullScreenMode() == 2 ) {
            mTempView.mBottomString = fullMode[2];
        } else if ( HWSettings.getFullScreenMode() == 0 ) {
            mTempView.mBottomString = fullMode[0];
        } else if ( HWSettings.getFullScreenMode() == 1 ) {
            mTempView.mBottomString = fullMode[1];
        }
        mTempView.setBackgroundDrawable(null);
        mTempView.mIsFullScreen = true;

        // With DoubleDraw, mTempView is initialised without a keyboard and only mirrors ink, so
        // recognition flows through mHWGridView alone.
        if (DoubleDraw) {
            mTempView.init(null, windowManager.getDefaultDisplay().getWidth(), mFullscreenHWGridHeight);

            mTempView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The timer shows mFullscreenHWPopupWindow and dismisses it right away, so a
                    // new touch on the temp canvas shows it again before the event is replayed on
                    // the main canvas.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if ( mFullscreenHWPopupWindow != null ) {
                            PPLog.debugLog(TAG, "show popup window while onTouch");
                            mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView, Gravity.TOP | Gravity.LEFT, 0, -mFullscreenHWGridHeight);
                        }
                    }

                    if (mHWGridView != null)
                        mHWGridView.onTouchEvent(event);

                    // Returning false lets mTempView's own onTouchEvent run too, so ink is drawn
                    // on both canvases.
                    return false;
                }
            });

            // The main canvas echoes its touches back to mTempView only while wait-writing is on.
            // Returning false keeps the grid's own handling.
            mHWGridView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (HWSettings.getWaitWriting()) {
                        if (mTempView != null) {
                            mTempView.onTouchEvent(event);
                        }
                    }

                    return false;
                }
            });
        }else{
            //--------For compatible----
            mTempView.init(FullscreenHandwriteKeyboard.this, windowManager.getDefaultDisplay().getWidth(), mFullscreenHWGridHeight);
        }

        // The view is installed before resetAllKeybar and the base class start, which operate on
        // the bars just built.
        mInputMethodService.setInputView(mInputView);
        resetAllKeybar();
        super.onStartInputView(attribute, restarting);
        // Cancels any pending popup setup from an earlier start and schedules a new one.
        mPopupDelayShowTimer.startTimer(500);
        if(mInputView!=null) {
            // Asks for a layout pass after the current message, once the service has attached the
            // new view.
            mInputView.post(new Runnable() {
                @Override
                public void run() {
                    if (mInputView != null) {
                        mInputView.requestLayout();
                    }
                }
            });
        }

        // The first-use tip is posted only on API 23 and later. onFinishInputView removes it, so
        // it cannot run after teardown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            long delay = 500;
            PPLog.debugLog(TAG, "onStartInputView : popup window show delay = " + delay);
            if(mInputView!=null) {
                mInputView.postDelayed(showOneTipsRunnable, delay);
            }
        }


    }

    @Override
    protected void resetAllKeybar() {
        if (mCandidateView != null) {
            mCandidateView.setData(null);
        }
        if (mRelationView != null) {
            mRelationView.setData(null);
        }

        if (mMultiRecogBufferKeyboard != null) {
            setKeybarLabel(mMultiRecogBufferKeyboard, 0, null, 0);
        }

        resetBufferKeyDownDrawable(true);

        resetComposingText();
    }

    @Override
    public void DismissPopup(){
        PPLog.debugLog("CustomerReport_20180409", "FullscreenHandwriteKeyboard.DismissPopup");
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
        Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
        if ( mInputMethodService.getCurrentInputConnection() != null )
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        resetAllKeybar();
    }

    /**
     * Used outside mode 1. Tapping a non-top candidate trains the recogniser with the swap,
     * replaces the buffer character in the composing text, and reorders mRecogResults so the
     * chosen candidate becomes the top one.
     */
    OnClickListener onCandidateBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (HWSettings.getWaitWriting()) {
                mHWGridView.clearInputStroke();
                mTempView.clearInputStroke();
            }

            Button btn = (Button) v;
            String candidate = btn.getText().toString();
            // With the PUA converter on, the button text is mapped back to the recogniser's code
            // space before use. Otherwise it is used unchanged.
            String convertedCandidate = convertCode3216(candidate);
            CharSequence candidate1 = convertedCandidate.subSequence(0, convertedCandidate.length());


            if (candidate1 != null && candidate1.length() > 0) {
                // Update AI with selected candidate.
                HandwriteModel hwDrawKB = HandwriteModel.getInstance();
                View mLayout = mCandidateView.getLayout();
                CandidateView mCandidateBar = (CandidateView) mLayout.findViewById(R.id.ChineseCandidateScrollView);


                // Modify candidate to new order and set back to candidate view if needed.
                LinearLayout candidateLinearLayout = (LinearLayout) mCandidateBar.findViewById(R.id.linearLayout1);
                Button topBtn = (Button) candidateLinearLayout.getChildAt(0);
                // Tapping the top candidate changes nothing in the text or the results; only
                // showCandidateAndRelation at the end runs.
                if (btn != topBtn)    // If not the top candidate.
                {
                    String topCandidate = topBtn.getText().toString();
                    String convertedTopCandidate = convertCode3216(topCandidate);
                    CharSequence topCandidate1 = convertedTopCandidate.subSequence(0, convertedTopCandidate.length());

                    // A button's position in the candidate row equals its index in mCandidate and
                    // mAI for the current buffer position.
                    int newIndex = candidateLinearLayout.indexOfChild(btn);
                    final int mode = HWSettings.getFullScreenMode();
                    // In mode 2 the training ink is limited to the strokes of the current
                    // character, using first_stroke and last_stroke; mode 0 passes the whole
                    // stroke array.
                    if (mode == 2) {

                        char swapCand = topCandidate1.charAt(0);
                        short swapScore = (short) mRecogResults[mCurrentBufferIndex].mAI[0];
                        char swapCandBackup = candidate1.charAt(0);
                        short swapScoreBackup = (short) mRecogResults[mCurrentBufferIndex].mAI[newIndex];
                        hwDrawKB.updateAI(swapCand, swapScore, swapCandBackup, swapScoreBackup,
                                getStrokeArrayByIndex(mHWGridView.mInputStrokeAI,
                                        mRecogResults[mCurrentBufferIndex].first_stroke, mRecogResults[mCurrentBufferIndex].last_stroke));

                    } else if (mode == 0) {
                        hwDrawKB.updateAI(topCandidate1.charAt(0), (short) mRecogResults[mCurrentBufferIndex].mAI[0],
                                candidate1.charAt(0), (short) mRecogResults[mCurrentBufferIndex].mAI[newIndex],
                                mHWGridView.mInputStrokeAI);

                    } else {
                        // Error, should not go to here.
                        PPLog.debugLog(TAG, "Bug! It should not be here! for Single/Multi Character(s) in FullScreen");
                    }

                    // Replaces the old top candidate inside the composing text. Example: composing
                    // "ABC", mCurrentBufferIndex 1, top "B", chosen "X" gives "AXC".
                    mComposingText.replace(mCurrentBufferIndex, mCurrentBufferIndex + topCandidate.length(), candidate);
                    InputConnection ic = mInputMethodService.getCurrentInputConnection();
                    if (!mUseComposing) {
                        ic.beginBatchEdit();
                        ic.deleteSurroundingText(mComposingText.length(), 0);
                        ic.endBatchEdit();
                    }
                    ic.setComposingText(mComposingText, 1);

                    // Set candidate view to new candidate.
                    final char[] mBufferWords = mComposingText.toString().toCharArray();
                    // This candidate data is replaced again by showCandidateAndRelation at the end
                    // of the click, which refills from the reordered results.
                    mCandidateView.setData(mBufferWords);

                    // Highlight the current character of buffer.
                    setKeybarLabel(mMultiRecogBufferKeyboard, mCurrentBufferIndex, mBufferWords, mBufferWords.length);

                    // Swaps the chosen candidate into slot 0 and its score into mAI[0], keeping
                    // both arrays aligned. A later click then treats the choice as the top
                    // candidate.
                    char temp = mRecogResults[mCurrentBufferIndex].mCandidate[0];
                    mRecogResults[mCurrentBufferIndex].mCandidate[0] =
                            mRecogResults[mCurrentBufferIndex].mCandidate[newIndex];
                    mRecogResults[mCurrentBufferIndex].mCandidate[newIndex] = temp;

                    char state = mRecogResults[mCurrentBufferIndex].mAI[0];
                    mRecogResults[mCurrentBufferIndex].mAI[0] =
                            mRecogResults[mCurrentBufferIndex].mAI[newIndex];
                    mRecogResults[mCurrentBufferIndex].mAI[newIndex] = state;
                }

                // Refreshes the candidate and relation rows from the current buffer position's
                // results.
                if (mRecogResults != null)
                    showCandidateAndRelation(mRecogResults[mCurrentBufferIndex].mCandidate,
                            mRecogResults[mCurrentBufferIndex].num);
            }
        }
    };

    // Multi-recognize buffer.
    OnClickListener onMultiRecogBufferBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Selecting a buffer character moves mCurrentBufferIndex to it and shows its
            // candidates. Nothing happens before any recognition result exists.
            if (HWSettings.getWaitWriting()) {
                mHWGridView.clearInputStroke();
                mTempView.clearInputStroke();
            }


            if (mRecogResults == null) {
                return;
            }

            int newIndex = 0;
            Button btn = (Button) v;
            CharSequence btnText = btn.getText();

            LinearLayout multiBufferLayout = (LinearLayout) mMultiRecogBufferSkbView.getChildAt(0);
            int bufferButtonCount = multiBufferLayout.getChildCount();

            // Only buttons that have a result are searchable. Example: 3 results and 6 buttons
            // limit the search to the first 3.
            bufferButtonCount = Math.min(mRecogResults.length, bufferButtonCount);
            if (btnText != null && btnText.length() > 0) {
                for (; newIndex < bufferButtonCount; ++newIndex) {
                    if (multiBufferLayout.getChildAt(newIndex) == v) {
                        break;
                    }
                }
                // A button outside the searched range falls back to the last valid index. Example:
                // with 3 results, pressing button 5 leaves newIndex at 3, so index 2 is used.
                if (newIndex < bufferButtonCount) {
                    mCurrentBufferIndex = newIndex;
                } else {
                    mCurrentBufferIndex = bufferButtonCount - 1;
                }

                if (mRecogResults != null) {
                    showCandidateAndRelation(mRecogResults[mCurrentBufferIndex].mCandidate,
                            mRecogResults[mCurrentBufferIndex].num);
                    setBufferKeyDownDrawable(mCurrentBufferIndex);
                }
            }
        }
    };


    /**
     * Mode 1 path: the tapped candidate is committed at once. Then relation words for that
     * candidate are shown so that writing can chain on.
     */
    OnClickListener onNewCandidateBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mHWGridView != null) {
                PPLog.debugLog(TAG, "clear input stroke mHWGridView");
                mHWGridView.clearInputStroke();
            }
            if (mTempView != null) {
                PPLog.debugLog(TAG, "clear input stroke mTempView");
                mTempView.clearInputStroke();
            }

            Button btn = (Button) v;
            CharSequence candidate = btn.getText();
            InputConnection ic = mInputMethodService.getCurrentInputConnection();
            if (ic != null) {
                // commitText replaces any active composing region with the candidate, so the
                // recognised top character is overwritten, not kept.
                ic.commitText(candidate, 1);
            }
            resetComposingText();
            if (ic != null) {
                ic.finishComposingText();
            }

            resetAllKeybar();
            // Bars are cleared first; the relation row is refilled only when the lookup returns at
            // least one word.
            String[] relationWords = convertRelations(candidate);

            if ((relationWords != null) && (relationWords.length > 0)) {
                mRelationView.setRelationData(relationWords);
            }


        }

    };

    /**
     * Sends a chosen relation word to RelationModel for learning. With the PUA converter on, each
     * character is first mapped through the native UTF-32 to UTF-16 conversion and rebuilt one
     * 16-bit unit per character.
     */
    private void updateAssociate(String word) {

        RelationModel aiHWRemapping = RelationModel.getInstance(mInputMethodService);
        String rule;
        if (HWSettings.getPUAConverter(mInputMethodService) == true) {
            PPLog.debugLog(TAG, "******** value = " + word);
            // Both arrays hold 2n+1 entries for a word of n chars. Only the first n entries are
            // filled and converted.
            short[] codeUTF16 = new short[word.length() * 2 + 1];
            int codeUTF32[] = new int[word.length() * 2 + 1];
            for (int i = 0; i < word.length(); i++)
                codeUTF32[i] = word.codePointAt(i);
            JNISDK_HWR.HWRConvertUTF32_2_UTF16(codeUTF32, codeUTF16, word.length());
            rule = "";
            for (int i = 0; i < word.length(); i++)
                rule = rule + String.copyValueOf(Character.toChars(codeUTF16[i] & 0xffff));
            aiHWRemapping.updateAssociate(rule);
        } else
            aiHWRemapping.updateAssociate(word);
    }

    /**
     * Appends the tail of a relation word to the composing text, commits it, then shows relations
     * for the whole committed text. Exceptions are logged and the click is dropped.
     */
    OnClickListener onRelationBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (HWSettings.getWaitWriting()) {
                    mHWGridView.clearInputStroke();
                    mTempView.clearInputStroke();
                }
                Button btn = (Button) v;
                CharSequence btnText = btn.getText();

                // Relation buttons need at least two characters. The text inserted is everything
                // after the first character, with trailing NUL characters removed;
                // showCandidateAndRelation(String[]) appends such a NUL.
                if (btnText == null || btnText.length() < 2) {
                    return;
                }
                // Drop the first char and any trailing '\0' chars.
                btnText = btnText.subSequence(1, btnText.length());
                while (btnText.charAt(
                        btnText.length() - 1) == '\0') {
                    btnText = btnText.subSequence(0, btnText.length() - 1);
                }

                if (btnText != null && btnText.length() > 0) {
                    // The full button text, including its first character, is sent to
                    // updateAssociate, while only the trimmed tail goes into the text.
                    String value = btn.getText().toString();
                    updateAssociate(value);
                    InputConnection ic = mInputMethodService.getCurrentInputConnection();
                    if (!mUseComposing) {
                        if (ic != null) {
                            ic.beginBatchEdit();
                            ic.deleteSurroundingText(mComposingText.length(), 0);
                            ic.endBatchEdit();
                        }
                    }
                    PPLog.debugLog(TAG, "mHWGridView.mFullscreen ? " + mHWGridView.mIsFullScreen);
                    PPLog.debugLog(TAG, "mTempView.mFullscreen ? " + mTempView.mIsFullScreen);
                    PPLog.debugLog(TAG, "overlap writing ? " + HWSettings.getOverlapWritingState());
                    PPLog.debugLog(TAG, "full screen mode = ? " + HWSettings.getFullScreenMode());
                    PPLog.debugLog(TAG, "mCurrentBufferIndex = " + mCurrentBufferIndex);

                    // In mode 1 with overlap writing on both canvases, the tail is appended to the
                    // end. Otherwise it goes after the current buffer position: composing "AB",
                    // index 0, tail "xy" gives "AxyB".
                    if ((mHWGridView.mIsFullScreen == true) && (mTempView.mIsFullScreen == true) && (HWSettings.getOverlapWritingState() == true) && (HWSettings.getFullScreenMode() == 1)) {
                        mHWGridView.clearInputStroke();
                        mTempView.clearInputStroke();
                        mComposingText.insert(mComposingText.length(), btnText);
                    } else {
                        if (mComposingText.length() == 0) {
                            mComposingText.insert(0, btnText);
                        } else {
                            mComposingText.insert(mCurrentBufferIndex + 1, btnText);
                        }
                    }
                    // A snapshot is taken before resetComposingText empties the buffer, so the
                    // relation lookup below still sees the committed text.
                    CharSequence result = mComposingText.subSequence(0, mComposingText.length());
                    // The composing text is pushed to the editor only when evaluation is allowed
                    // or all functions are enabled. finishComposingText then commits whatever the
                    // editor holds.
                    boolean results = Utility.allowEvaluation(mInputMethodService);
                    boolean allFunction = Utility.isAllFunctionsEnabled(mInputMethodService);
                    if (results || allFunction) {
                        if (ic != null)
                            ic.setComposingText(mComposingText, 1);
                    } else {
                        PPLog.debugLog(TAG, "setComposingText not allowed");
                    }
                    if (ic != null) {
                        ic.finishComposingText();
                    }

                    resetComposingText();
                    resetAllKeybar();

                    RelationModel ai = RelationModel.getInstance(mInputMethodService);
                    PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, calling convertRelations with word = " + result);
                    String[] relationWords = convertRelations(result);

                    if ((relationWords != null) && (relationWords.length > 0)) {
                        mRelationView.setRelationData(relationWords);
                    }
                }
            } catch (Exception e) {
                PPLog.releaseLog(TAG, "發生錯誤", e);
            }
        }

    };
    /**
     * Set by both recognize overloads: true means the stroke-by-stroke repeat recogniser is used,
     * false means a whole-ink single or multi recognition.
     */
    boolean bRepeatRecongize = false;
    /**
     * Shows the first-use tip, pointing at a toolbar key, once per install. It quits when the
     * input view is no longer shown.
     */
    private final Runnable showOneTipsRunnable=new Runnable() {

        @Override
        public void run() {
            mShowTipsHandler.removeCallbacks(showOneTipsRunnable);
            if ( mInputMethodService == null || mInputMethodService.isInputViewShown() == false ) {
                return;
            }
            //first show tips !!
            boolean firstShow = getCheckFirstTips();
            // getCheckFirstTips returns true when the tip was already marked shown or the view is
            // gone, so only a false result shows it.
            if (!firstShow) {
                if (mTipsManager == null) {
                    mTipsManager = new TipsManager(mShowTipsHandler);
                }
                // title and value are parallel arrays with one entry each; the loop below creates
                // one TipsWindow per entry.
                final String[] title = {""};
                final String[] value = {
                        mInputMethodService.getString(R.string.Tip1_long_press_to_writing_pad),
                };
                // The tip's anchor key is searched by code -401, with -800 as the fallback; the
                // loop below takes its width and height.
                ZenvetiaSkb.SkbKey mainTargetKey = (ZenvetiaSkb.SkbKey) mToolbarKeyboard.searchKey(-401);
                if (mainTargetKey == null) {
                    mainTargetKey = (ZenvetiaSkb.SkbKey) mToolbarKeyboard.searchKey(-800);
                }
                final ZenvetiaSkb.SkbKey key = mainTargetKey;
                // Posted to the toolbar view so that getLocationOnScreen runs on the UI thread
                // after layout.
                mToolbarSkbView.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < title.length; ++i) {
                            mTipsWindow = new TipsWindow(mInputMethodService);
                            mTipsWindow.setTitle(title[i]);
                            mTipsWindow.setDescription(value[i]);

                            int position[] = new int[2];
                            mToolbarSkbView.getLocationOnScreen(position);
                            // The target box spans 3.5 to 4.5 key widths from the toolbar's left
                            // edge and half to one and a half key heights down. Example: toolbar
                            // at (0,1000) with a 100×80 key gives (350,1040)-(450,1120).
                            mTipsWindow.setMainTarget(new ViewTarget(
                                    position[0] + key.width*3 + key.width/2,
                                    position[1] + key.height/2,
                                    position[0] + key.width*3 + key.width*3/2,
                                    position[1] + key.height*3/2
                                    ,mToolbarSkbView));
                            mTipsWindow.setMainTargetVisible(true);
                            mTipsWindow.setButtonDismiss(true);
                            mTipsManager.add(mTipsWindow);
                        }
                        mTipsManager.play();
                    }
                });
            }
        }
    };


    /**
     * Whole-ink recognition. Mode 1 returns null here, because that mode uses the overload with a
     * stroke index. Mode 2 recognises several characters and mode 0 one; the result is stored in
     * mRecogResults for the click handlers.
     */
    @Override
    public RecogResult[] recognize(short[] strokes) {
        int fullScreenMode = HWSettings.getFullScreenMode();
        PPLog.debugLog(TAG, "full screen mode = ? " + fullScreenMode);
        PPLog.debugLog(TAG, "overlap write = " + HWSettings.getOverlapWritingState());

        if (fullScreenMode == 1) {
            bRepeatRecongize = true;
        } else {
            bRepeatRecongize = false;
        }
        PPLog.debugLog(TAG, "bRepeatRecognize = " + bRepeatRecongize);

        try {

            if (!bRepeatRecongize)    // Not repeat recognition.
            {
                // When the evaluation count cannot be updated, entries 4 and 5 of the stroke array
                // are overwritten before recognition, so the array must hold at least six values.
                if (!Utility.updateEvaluationCount(mInputMethodService)) {
                    strokes[4] = -1;
                    strokes[5] = 0;
                }

                if (fullScreenMode == 2) {
                    PPLog.debugLog(TAG, "multi recog");
                    mRecogResults = mModel.multiRecognize(getSignatureString(), strokes);
                } else {
                    PPLog.debugLog(TAG, "single recog");
                    mRecogResults = mModel.singleRecognize(getSignatureString(), strokes);
                }

                return mRecogResults;
            }
            return null;

        } catch (Exception e) {

            // On an exception the previous mRecogResults is returned unchanged and stays in use.
            PPLog.releaseLog(TAG, e.getMessage(), e);
            return mRecogResults;

        }
    }

    /**
     * Repeat recognition, used while writing continues. It runs only when bRepeatRecongize is
     * true, and returns null when the model or strokes are missing or the native call throws.
     */
    @Override
    public char[] recognize(
            short[] strokes,
            short currentStrokeIndex,
            char[] candidate) {
        PPLog.releaseLog(TAG, "recognize");
        // This overload only ever sets the flag to true. When mode 1 with overlap is off, it keeps
        // whatever value the other recognize overload set last.
        if (((HWSettings.getFullScreenMode() == 1) && (HWSettings.getOverlapWritingState()))) {
            bRepeatRecongize = true;
        }

        PPLog.debugLog(TAG, "bRepeatRecognize = " + bRepeatRecongize);

        if (bRepeatRecongize) {
            if (mModel == null || strokes == null) {
                return null;
            }

            char[] tmpCandidate = null;
            try {
                PPLog.debugLog(TAG, "calling repeatInkRecognize");
                if (!Utility.updateEvaluationCount(mInputMethodService)) {
                    strokes[4] = -1;
                    strokes[5] = 0;
                }
                tmpCandidate = mModel.repeatInkRecognize(getSignatureString(), strokes, currentStrokeIndex, candidate);
                PPLog.debugLog(TAG, "repeatInkRecognize done");
            } catch (Exception e) {
                PPLog.releaseLog(TAG, e.getMessage());

                e.printStackTrace();
            }

            PPLog.debugLog(TAG, "lastStroke = " + currentStrokeIndex);
            return tmpCandidate;
        }
        //If we should not repeat the recognition, return NULL
        else {
            PPLog.debugLog(TAG, "in repeat recognize function, but not for repeat recognition!");
            return null;
        }
    }

    /**
     * Fills the candidate row with the converted candidates and the relation row from the first
     * raw candidate. That first code point is cut to 16 bits: 0x1F600 & 0xffff gives 0xF600.
     */
    @Override
    protected void showCandidateAndRelation(char[] candidates, int num) {
        PPLog.releaseLog(TAG, "showCandidateAndRelation");
        if (mCandidateView == null) {
            return;
        }
        if (mRelationView == null) {
            return;
        }
        try {
            char[] newCandidates = convertCode(candidates);
            mCandidateView.setData(newCandidates);
            String[] relationWords;
            if (HWSettings.getPUAConverter(mInputMethodService)) {
                String topCandidate = String.copyValueOf(Character.toChars(String.valueOf(candidates).codePointAt(0) & 0xffff));
                relationWords = convertRelations(topCandidate.subSequence(0, topCandidate.length()));
            } else {
                String topCandidate = String.valueOf(Character.toChars(String.valueOf(candidates).codePointAt(0) & 0xffff));
                relationWords = convertRelations(topCandidate.subSequence(0, topCandidate.length()));
            }
            // Any exception from conversion or lookup, such as an empty candidate array, is logged
            // and leaves the rows as already set.
            mRelationView.setRelationData(relationWords);
        } catch (Exception e) {
            PPLog.releaseLog(TAG, "showCandidateAndRelation exception, " + e.getMessage(), e);
        }
    }

    /**
     * Overlap-writing path: the candidates are whole strings. The first becomes the composing
     * text, and relations come from its last code point; with the PUA converter they are converted
     * and NUL-terminated.
     */
    private void showCandidateAndRelation(String[] candidates) {
        PPLog.releaseLog(TAG, "showCandidateAndRelation");
        if (mCandidateView == null) {
            return;
        }
        if (mRelationView == null) {
            return;
        }
        RelationModel ai = RelationModel.getInstance(mInputMethodService);
        mCandidateView.setRelationData(candidates);
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (!mUseComposing) {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(mComposingText.length(), 0);
            ic.endBatchEdit();
        }
        // Replaces, not appends: the composing buffer becomes exactly the top candidate.
        // candidates must hold at least one entry.
        mComposingText = new StringBuilder(candidates[0]);    // Top candidate placed into composing buffer.
        ic.setComposingText(mComposingText, 1);

        // Associate
        String lastReturnedCandidate = candidates[0];  // Get the last char of top candidate.
        // codePointBefore at the string length returns the last code point, keeping a surrogate
        // pair whole.
        lastReturnedCandidate = String.copyValueOf(Character.toChars(lastReturnedCandidate.codePointBefore(lastReturnedCandidate.length())));
        String[] relationWords = convertRelations(lastReturnedCandidate.subSequence(0, lastReturnedCandidate.length()));
        int numRelation = 0;
        if (relationWords != null)
            numRelation = relationWords.length;

        if ((HWSettings.getPUAConverter(mInputMethodService) == true) && (numRelation != 0)) {
            String[] relationfive = new String[numRelation];
            short codeUTF16[] = new short[16]; // UTF-16
            int codeUTF32[] = new int[16];    // UTF-32
            for (int i = 0; i < numRelation; i++) {
                String value = relationWords[i];
                int k;
                // At most 16 chars of each relation word are converted; each entry is the code
                // point at that char index, truncated to 16 bits.
                for (k = 0; k < value.length() && k < 16; k++) {
                    codeUTF16[k] = (short) value.codePointAt(k);
                }
                JNISDK_HWR.HWRConvertUTF16_2_UTF32(codeUTF16, codeUTF32, k);
                relationfive[i] = "";
                for (k = 0; k < value.length(); k++) {
                    relationfive[i] = relationfive[i] + String.valueOf(Character.toChars(codeUTF32[k]));
                }
                // A trailing NUL is appended to each converted word; onRelationBtnClickListener
                // strips trailing NULs before inserting.
                relationfive[i] = relationfive[i] + String.copyValueOf(Character.toChars(0));
            }
            mRelationView.setRelationData(relationfive);
        } else
            mRelationView.setRelationData(relationWords);
    }

    /**
     * Parses the overlap recogniser's packed output, in which each record is a length char L
     * followed by L text chars and then L more chars that are skipped. Parsing stops at a NUL in a
     * length position or at the array end.
     */
    public void processRecogResult(char[] result) {    // used for overlap writing.
        int len = result.length;
        PPLog.debugLog(TAG, "result length = " + len);
        PPLog.debugLog(TAG, "processRecogResult(char[] result");
        int begin = 0;
        int value_len = 0;
        String value_str = "";
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);


        ArrayList<String> results = new ArrayList<String>();
        int i = 0;

        // Example: [2,'a','b',x,y,1,'c',z,0] yields "ab" (next record at 5), then "c" (next at 8),
        // then stops at the NUL.
        while ((begin < len)) {
            if (result[begin] == '\0') {
                break;
            }

            value_len = (int) result[begin++];
            value_str = "";
            short[] codeUTF16 = new short[16]; // UTF-16
            int[] codeUTF32 = new int[16];    // UTF-32
            boolean convert = HWSettings.getPUAConverter(mInputMethodService);
            // A record whose text would reach the last array element is not read, so it yields an
            // empty string and is dropped.
            if (begin + value_len < len) {
                for (i = 0; i < value_len; ++i) {
                    if (convert == true) {
                        codeUTF16[0] = (short) result[begin + i];
                        JNISDK_HWR.HWRConvertUTF16_2_UTF32(codeUTF16, codeUTF32, 1);
                        value_str += String.valueOf(Character.toChars(codeUTF32[0]));
                    } else {
                        PPLog.debugLog(TAG, "******** result[index + 1 + i] = 0x" + Integer.toHexString(result[begin + i]));
                        value_str += result[begin + i];
                    }

                }
            }

            // The pointer already moved past the length char; adding 2L skips the text and its
            // equal-length tail, landing on the next length char.
            begin += value_len * 2;

            if (value_str.length() != 0) {
                results.add(value_str);
            }

        }

        // Non-empty results are stored in mOverlapResult and shown; no results set it to null.
        if (results.size() != 0) {
            mOverlapResult = results.toArray(new String[results.size()]);
            showCandidateAndRelation(mOverlapResult);
        } else {
            mOverlapResult = null;
        }

        // Redraws all toolbar keys after mOverlapResult changes.
        mToolbarSkbView.invalidateAllKeys();
    }

    /**
     * Maps recogniser candidates for display when the PUA converter is on. Each char is converted
     * through the native UTF-16 to UTF-32 call and expanded with Character.toChars, so results
     * above 0xFFFF become two chars and the output can be longer than the input.
     */
    private char[] convertCode(char[] candidate) {    //UTF16 to UTF32
        // With the converter off, the same array instance is returned, so callers that write into
        // the result also change the caller's array.
        char[] candidate_new = candidate;
        short codeUTF16[] = new short[candidate.length * 2 + 1]; // UTF-16
        int codeUTF32[] = new int[candidate.length * 2 + 1];    // UTF-32
        boolean convert = HWSettings.getPUAConverter(mInputMethodService);
        if (convert) {
            for (int i = 0; i < candidate.length; i++) {
                codeUTF16[i] = (short) Character.codePointAt(candidate, i);
                PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, oldvalue[" + i + "]=0x" + Integer.toHexString((int) codeUTF16[i]));
            }
            JNISDK_HWR.HWRConvertUTF16_2_UTF32(codeUTF16, codeUTF32, candidate.length);
            String newCandidate = "";
            for (int i = 0; i < candidate.length; i++) {
                PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, newvalue[" + i + "]=0x" + Integer.toHexString(codeUTF32[i]));
                newCandidate += String.valueOf(Character.toChars(codeUTF32[i]));
            }
            PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, candidate = " + newCandidate);
            candidate_new = newCandidate.toCharArray();
        }
        return candidate_new;
    }

    /**
     * Reverse mapping used on button text: surrogate pairs are joined into code points and passed
     * to the native UTF-32 to UTF-16 call. Each output unit is masked to 16 bits, so the result
     * has one char per code point.
     */
    private String convertCode3216(String candidate) { //UTF32 to UTF16
        String tmpChar = "";
        String candidate_new = candidate;
        int codeUTF32[] = new int[candidate.length() * 2 + 1];    // UTF-32
        short codeUTF16[] = new short[candidate.length() * 2 + 1];    // UTF-16


        boolean convert = HWSettings.getPUAConverter(mInputMethodService);
        if (convert) {
            char[] strChars = candidate.toCharArray();
            int realLen = candidate.length();    // For surrogate pairs.
            int count = candidate.codePointCount(0, realLen);

            int newIdx = 0;    // For surrogate pairs.
            // newIdx walks the char array while i counts code points: a high surrogate followed by
            // a low one consumes two chars, and any other char consumes one.
            for (int i = 0; i < count; ++i) {
                char high = strChars[newIdx];
                char low = 0;    // For surrogate pairs.
                if (Character.isHighSurrogate(high)) {
                    int tmpIdx = newIdx + 1;
                    if (Character.isLowSurrogate(strChars[tmpIdx])) {
                        low = strChars[tmpIdx];
                        newIdx++;
                    }

                }
                newIdx++;
                if (low != 0) {
                    codeUTF32[i] = Character.toCodePoint(high, low);
                } else {
                    codeUTF32[i] = high;
                }

            }
            JNISDK_HWR.HWRConvertUTF32_2_UTF16(codeUTF32, codeUTF16, count);
            String newCandidate = "";
            for (int i = 0; i < count; i++) {
                tmpChar = String.valueOf(Character.toChars(codeUTF16[i] & 0xffff));
                newCandidate += tmpChar.subSequence(0, tmpChar.length());
            }

            candidate_new = newCandidate;
        }
        return candidate_new;
    }


    /**
     * Handles whole-ink results. It commits to nothing yet: it shows candidates for the last
     * character and rebuilds the composing text and buffer from every character's top candidate.
     */
    @Override
    protected void processRecogResult(RecogResult[] recogResults) {
        PPLog.releaseLog(TAG, "processRecogResult");
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
        if (recogResults == null)
            return;
        final int recogResultsLen = recogResults.length;
        // The candidate row shows the last element's candidates, matching setBufferWords, which
        // selects the last buffer position.
        char[] candidateStr = recogResults[recogResultsLen - 1].mCandidate;
        candidateStr = convertCode(candidateStr);
        int candidate_num = recogResults[recogResultsLen - 1].num;
        resetComposingText();
        PPLog.debugLog(TAG, "candidateStr num=" + candidate_num);
        PPLog.debugLog(TAG, "candidateStr[0] =" + candidateStr[0]);
        // A single candidate equal to this marker is logged as too little ink and replaced by a
        // backtick before gesture handling. With the converter off, convertCode returns the same
        // array, so the stored result is changed too.
        if (candidate_num == 1 && candidateStr[0] == '\u9f98') {
            PPLog.debugLog(TAG, "Inking data is not enough!!!!");
            candidateStr[0] = '`';
        }

        // When processGesture consumes the top character, no candidates or composing text are
        // produced.
        boolean result = processGesture(candidateStr[0]);

        if (!result) {
            // Show associate words and set top character into composing buffer.
            showCandidateAndRelation(recogResults[recogResultsLen - 1].mCandidate,
                    candidate_num);

            // Get top candidate for keybar.
            String tmpBufferWords = "";
            // Each result's top candidate is converted and appended both to the composing text and
            // to the buffer label string, so both hold the same characters in order.
            for (int i = 0; i < recogResultsLen; ++i) {
                candidateStr = convertCode(String.valueOf(recogResults[i].mCandidate[0]).toCharArray());
                char[] allCandidates = String.copyValueOf(candidateStr).toCharArray();
                tmpBufferWords += String.copyValueOf(allCandidates);
                appendComposingText(String.copyValueOf(allCandidates));

            }
            InputConnection ic = mInputMethodService.getCurrentInputConnection();
            ic.setComposingText(mComposingText, 1);
            final char[] mBufferWords = tmpBufferWords.toCharArray();

            setBufferWords(mBufferWords);
        }
    }

    // Buffer
    protected void setKeybarLabel(CandidateController keybar, int selected, final char[] labels, int length) {
        // A null keybar, as outside mode 2, is ignored. labels selects the texts and selected the
        // current button.
        if (keybar == null)
            return;
        keybar.setData(labels);
        keybar.setCurrentBtn(selected);
    }

    /**
     * Labels the buffer row with the recognised characters and selects the last one. It grows the
     * row when there are more characters than buttons.
     */
    protected void setBufferWords(final char[] words) {
        PPLog.releaseLog(TAG, "setBufferWords");
        if (mMultiRecogBufferKeyboard == null) {
            PPLog.debugLog(TAG, "mMultiRecogBufferKeyboard==null");
            return;
        } else if (words == null) {
            setKeybarLabel(mMultiRecogBufferKeyboard, 0, null, 0);
            return;
        }

        View layout = mMultiRecogBufferKeyboard.getLayout();
        CandidateView mCandidateBar = (CandidateView) layout.findViewById(R.id.ChineseCandidateScrollView);
        LinearLayout candidateLinearLayout = (LinearLayout) mCandidateBar.findViewById(R.id.linearLayout1);

        int oldButtonNumber = candidateLinearLayout.getChildCount();
        String tmpWords = String.copyValueOf(words);
        // Buttons are counted in code points, so a surrogate pair uses one button.
        int newButtonNumber = tmpWords.codePointCount(0,tmpWords.length());

        // Extra room is the shortfall plus 10. Example: 4 buttons and 7 characters add 13 buttons.
        if(oldButtonNumber < newButtonNumber){
            int dimission = newButtonNumber - oldButtonNumber;
            dimission += 10;
            mMultiRecogBufferKeyboard.addButtonToScrollView(dimission);
        }

        // The last character becomes current, so the next candidate pick applies to the most
        // recently written character.
        mCurrentBufferIndex = newButtonNumber - 1;
        setKeybarLabel(mMultiRecogBufferKeyboard, 0, words, newButtonNumber);

        mActiveButtons = newButtonNumber;    // Number of buttons holding characters.
        mSelectedButton = mCurrentBufferIndex;
        setBufferKeyDownDrawable(mSelectedButton);
    }

    private void resetBufferKeyDownDrawable(boolean resetToZero) {
        PPLog.releaseLog(TAG, "resetBufferKeyDownDrawable");
        if (mBufferNormalKeyBackground != null && mMultiRecogBufferKeyboard != null) {
            View layout = mMultiRecogBufferKeyboard.getLayout();
            CandidateView mCandidateBar = (CandidateView) layout.findViewById(R.id.ChineseCandidateScrollView);
            LinearLayout candidateLinearLayout = (LinearLayout) mCandidateBar.findViewById(R.id.linearLayout1);


            // Every button, used or not, gets the first saved background back. This runs only when
            // mode 2 captured the backgrounds.
            final int notHighlightBtnCount = candidateLinearLayout.getChildCount();
            for (int i = 0; i < notHighlightBtnCount; ++i) {
                candidateLinearLayout.getChildAt(i).setBackground(mBufferNormalKeyBackground[0]);
            }
            mCandidateBar.invalidate();
        }
    }

    /**
     * Highlights one buffer button and restores the saved background on the active others.
     * mMultiRecogBufferKeyboard is not null-checked, so callers must be in mode 2, and the index
     * must be below the button count.
     */
    private void setBufferKeyDownDrawable(int currentBufferIndex) {
        PPLog.releaseLog(TAG, "setBufferKeyDownDrawable");
        PPLog.debugLog(TAG, "currentBufferIndex = " + currentBufferIndex);

        View layout = mMultiRecogBufferKeyboard.getLayout();
        CandidateView mCandidateBar = (CandidateView) layout.findViewById(R.id.ChineseCandidateScrollView);
        LinearLayout candidateLinearLayout = (LinearLayout) mCandidateBar.findViewById(R.id.linearLayout1);


        int btnCount = candidateLinearLayout.getChildCount();

        PPLog.debugLog(TAG, "in setBufferKeyDownDrawable : btnCount = " + btnCount);
        // Only buttons holding characters are reset. Example: 16 buttons with 3 active reset at
        // most indexes 0 to 2.
        btnCount = ((mActiveButtons > btnCount) ? btnCount : mActiveButtons);
        PPLog.debugLog(TAG, "******** btnCount = " + btnCount);

        for (int i = 0; i < btnCount; ++i) {
            if (i == currentBufferIndex)    // If it's the selected button, don't reset the background.
                continue;
            else {
                if (mBufferNormalKeyBackground != null) {
                    PPLog.debugLog(TAG, "********mBufferNormalKeyBackground[0] = " + mBufferNormalKeyBackground[0]);
                    candidateLinearLayout.getChildAt(i).setBackgroundDrawable(mBufferNormalKeyBackground[0]);
                }
            }
        }

        // The selected button is set last, so it ends up with the pressed background even when the
        // loop skipped it.
        candidateLinearLayout.getChildAt(currentBufferIndex).setBackgroundResource(R.drawable.candidate_btn_bg_down);
    }

    @Override
    protected void handleClose() {
        PPLog.releaseLog(TAG, "handleClose");
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
        Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
        if ( mHWGridView != null ) {
            mHWGridView.clearInputStroke();
        }
        if ( mInputMethodService.getCurrentInputConnection() != null ) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        resetAllKeybar();
        if ( mToolbarSkbView != null )
            mToolbarSkbView.closing();
    }

    /**
     * Dispatches keys from the toolbar, move-cursor and symbol keyboards. Most branches commit or
     * clear the composing text before acting, and every path except the early returns ends by
     * passing the key to the base class.
     */
    @Override
    public void onKey(
            int key2,
            int[] keyCodesLen) {
        // Key-code ranges come from integer resources on every call. The pairs are bounds of
        // ranges, and each test accepts codes between its two values.
        Resources resouces = mInputMethodService.getResources();
        final int MAX_CANDIDATE_NUMBER = resouces.getInteger(R.integer.candidate_1);
        final int MIN_CANDIDATE_NUMBER = resouces.getInteger(R.integer.candidate_8);
        final int MAX_RELATION_NUMBER = resouces.getInteger(R.integer.relation_1);
        final int MIN_RELATION_NUMBER = resouces.getInteger(R.integer.relation_8);
        final int MAX_BUFFER_VALUE = resouces.getInteger(R.integer.buffer_mode_char1);
        final int MIN_BUFFER_VALUE = resouces.getInteger(R.integer.buffer_mode_char8);
        final int MOVE_CURSOR_LEFT = resouces.getInteger(R.integer.move_cursor_left);
        final int MOVE_CURSOR_RIGHT = resouces.getInteger(R.integer.move_cursor_right);
        final int MOVE_CURSOR_UP = resouces.getInteger(R.integer.move_cursor_up);
        final int MOVE_CURSOR_DOWN = resouces.getInteger(R.integer.move_cursor_down);
        // With wait-writing on, any key press discards ink not yet recognised on both canvases.
        if (HWSettings.getWaitWriting()) {

            if (mHWGridView != null)
                mHWGridView.clearInputStroke();
            if (mTempView != null)
                mTempView.clearInputStroke();
        }

        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        // Without an input connection the key is dropped entirely, including the base-class
        // handling at the end.
        if ( ic == null ) {
            PPLog.debugLog(TAG, "******** FHK : 0 ic == null");
            return;
        }

        // Space with pending text commits it without inserting anything here. The key still goes
        // on to the base class at the end.
        if ((key2 == 32) && (mComposingText.length() > 0)) {            // "Space" key is pressed.
            resetComposingText();
            if ( ic != null ) {
                ic.finishComposingText();
            } else {
                PPLog.debugLog(TAG, "onKey : ic == null");
            }

            resetAllKeybar();


            Utility.dismissPopupWindow(mFullscreenHWPopupWindow);

        } else if (key2 == MOVE_CURSOR_LEFT || key2 == MOVE_CURSOR_RIGHT || key2 == MOVE_CURSOR_UP || key2 == MOVE_CURSOR_DOWN){
            PPLog.debugLog(TAG, "ic = " + ic + " mCurrentEditor + " + mCurrentEditor);
            // Arrow keys are sent as D-pad key events. The selection values read here are only
            // logged; the pending composing text is committed after the move.
            if(ic != null) {
                int selectionStart = mCurrentEditor.initialSelStart;
                int selectionEnd = mCurrentEditor.initialSelEnd;
                if (mCurrentEditor.label != null) {
                    int length = mCurrentEditor.label.length();
                    PPLog.debugLog(TAG, "mCurrentEditor.label = " + mCurrentEditor.label + " length = " + length);
                }
                PPLog.debugLog(TAG, "********* onCursorMove, Start = " + selectionStart + " End = " + selectionEnd);
                PPLog.debugLog(TAG, "********* mCurrentCursorPos = " + mCurrentCursorPos);

                if (key2 == MOVE_CURSOR_LEFT) {    // For Left Arrow.
                    CharSequence tmpSequence = ic.getTextBeforeCursor(1, 0);
                    if (tmpSequence != null) {
                        Log.d(TAG, "******** text = " + tmpSequence);
                    }
                    mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                } else if (key2 == MOVE_CURSOR_RIGHT) {    // For Right Arrow.
                    CharSequence tmpSequence = ic.getTextAfterCursor(1, 0);
                    if (tmpSequence != null) {
                        Log.d(TAG, "******** text = " + tmpSequence);
                    }

                    mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                } else if (key2 == MOVE_CURSOR_UP) {
                    mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
                } else {        //Arrow Down
                    mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
                }

            }
            resetComposingText();
            if ( ic != null ) {
                ic.finishComposingText();
            } else {
                PPLog.debugLog(TAG, "******** FHK : 2 ic == null");
            }
            resetAllKeybar();
            Utility.dismissPopupWindow(mFullscreenHWPopupWindow);

        } else if (((key2 <= MAX_CANDIDATE_NUMBER) && (key2 >= MIN_CANDIDATE_NUMBER)) ||    // Candidate area.
                ((key2 <= MAX_RELATION_NUMBER) && (key2 >= MIN_RELATION_NUMBER))) {    // Relation area.
            // Nothing to do here; handled by the candidate and relation views.
        } else if (key2 <= MAX_BUFFER_VALUE && key2 >= MIN_BUFFER_VALUE) {    // Buffer area.
            // Buffer key codes count from buffer_mode_char1: that code selects index 0, and each
            // step further selects the next. mRecogResults must already hold that many entries.
            PPLog.debugLog(TAG, "click on buffer");
            mCurrentBufferIndex = Math.abs(key2 - MAX_BUFFER_VALUE);
            showCandidateAndRelation(mRecogResults[mCurrentBufferIndex].mCandidate,
                    mRecogResults[mCurrentBufferIndex].num);
            setBufferKeyDownDrawable(mCurrentBufferIndex);
        } else if (key2 == Keyboard.KEYCODE_DELETE) {
            // Delete removes one character of pending text and refreshes the bars for the new last
            // character. With no pending text, the base class handles it; both sub-branches return
            // without the final base call.
            if (mComposingText.length() > 0) {
                if (!mUseComposing) {
                    if (ic != null) {
                        ic.beginBatchEdit();
                    }
                    if (ic != null) {
                        ic.deleteSurroundingText(mComposingText.length(), 0);
                    }
                    if (ic != null) {
                        ic.endBatchEdit();
                    }
                }
                deleteLastComposingChar();
                if (ic != null) {
                    ic.setComposingText(mComposingText, 1);
                }
                if (mComposingText.length() > 0) {
                    // In overlap mode 1 the stored results do not map to composing positions, so
                    // the rows are simply emptied.
                    if (HWSettings.getFullScreenMode() == 1 && HWSettings.getOverlapWritingState() == true) {        // If current mode is "Repeatably writing".
                        PPLog.debugLog(TAG, "onKey : Delete");
                        mCandidateView.setData(null);
                        mRelationView.setData(null);
                    } else {

                        if (mRecogResults != null) {

                            // The buffer position moves to the new last character, whose stored
                            // candidates are shown. setBufferWords then relabels the buffer from
                            // the shortened text.
                            mCurrentBufferIndex = mComposingText.length() - 1;
                            char[] tmpCandidates = mRecogResults[mCurrentBufferIndex].mCandidate;

                            if (tmpCandidates != null) {
                                showCandidateAndRelation(tmpCandidates,
                                        mRecogResults[mCurrentBufferIndex].num);
                            }

                            setBufferWords(mComposingText.toString().toCharArray());
                        }

                    }
                } else {
                    resetAllKeybar();
                }
            } else {    // No composing text.
                resetAllKeybar();
                super.onKey(key2, keyCodesLen);
            }
            return;
        } else if (key2 == 10) {
            // Key 10 empties the local buffer and bars without calling finishComposingText, then
            // goes on to the base class.
            resetComposingText();
            resetAllKeybar();
        } else if (key2 == 9786) {
            PPLog.debugLog(TAG, "切換到表情符號鍵盤");
            // Commits pending text before switching, so nothing stays in composing state on the
            // emoji keyboard. The -107 branch does the same for the symbol keyboard.
            resetComposingText();
            if (ic != null) {
                ic.finishComposingText();
            }
            resetAllKeybar();
            mInputMethodService.switchToEmojiKeyboard();
        } else if (key2 == -107) {
            PPLog.debugLog(TAG, "切換到符號數字鍵盤");
            resetComposingText();
            if (ic != null) {
                ic.finishComposingText();
            }
            resetAllKeybar();
            mInputMethodService.switchToSymbolKeyboard();
        } else if (!isFunctionKey(key2)) {
            // Any other printable key commits pending text first, then commits the key code itself
            // as one char.
            resetComposingText();
            if ( ic != null ) {
                ic.finishComposingText();
            }
            resetAllKeybar();
            if ( ic != null ) {
                char label = (char) key2;
                String word = String.valueOf(label);
                ic.commitText(word, 1);
            }
        }
        super.onKey(key2, keyCodesLen);
    }

    @Override
    void setCheckFirstTips(boolean isFirst) {
        // Stores the flag in Settings, so the fullscreen tip is shown once across sessions.
        Settings.setFullScreenCheckFirstTips(mInputMethodService, isFirst);
        if ( mTipsPopup != null )
            mTipsPopup.dismiss();
    }

    @Override
    boolean getCheckFirstTips() {
        // When the view is gone, true is returned so that showOneTipsRunnable treats the tip as
        // already shown and skips it.
        if ( mInputMethodService != null && mInputMethodService.isInputViewShown() == true ) {
            return Settings.getFullScreenCheckFirstTips(mInputMethodService);
        } else {
            PPLog.debugLog("Dev20180725", "getCheckFirstTips, 任務已經結束或者即將結束, 所以不檢查 語音按鈕的 Tips");
            return true;
        }
    }

    /**
     * Decides on touch-down whether pending text is committed. In modes other than 2, an empty
     * temp canvas commits it; otherwise it is committed when wait-writing is off or the canvas is
     * empty. The local buffer and bars are cleared in every case.
     */
    @Override
    protected void viewActionDown(){
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if(ic == null){
            return;
        }
        if ((mTempView.mIsFullScreen == true) && (HWSettings.getFullScreenMode() != 2) && (mTempView.isEmptyCanvas() == true)) {

            PPLog.debugLog(TAG, "finishCompositingText 0");
            if (ic != null)
                ic.finishComposingText();
        } else {
            boolean isEmpty = HWSettings.getWaitWriting() == false ||
                    mTempView.isEmptyCanvas() == true;
            if (isEmpty) {
                if(HWSettings.getWaitWriting() == false)
                    PPLog.debugLog(TAG, "finishCompositingText 1");
                else
                    PPLog.debugLog(TAG, "finishCompositingText 2");

                if (ic != null)
                    ic.finishComposingText();
            }
        }

        resetComposingText();
        resetAllKeybar();
    }


    /**
     * Cuts strokes startIdx to endIdx-1 out of an ink array of coordinate pairs, where each stroke
     * ends with a pair starting with -1. Indexes past the ink raise
     * ArrayIndexOutOfBoundsException.
     */
    private short[] getStrokeArrayByIndex(short[] strokes, int startIdx, int endIdx) {
        if (strokes == null)
            return null;

        // Seek to start
        int ptr = 0;
        // Skips whole strokes: scan pair by pair to the -1 pair, then step over it to the next
        // stroke's first pair.
        for (int i = 0; i < startIdx; ++i) {
            while (strokes[ptr] != -1)
                ptr += 2;
            ptr += 2;
        }
        // Seek to end
        int endPtr = ptr;
        // Each pass steps one pair, then scans to the next -1. After k passes endPtr sits on the
        // terminator of stroke startIdx+k-1.
        for (int i = 0; i < endIdx - startIdx; ++i) {
            endPtr += 2;
            while (strokes[endPtr] != -1)
                endPtr += 2;

        }
        // The copy runs through the terminator pair and its second value, and the final slot is
        // then forced to 0. Example: [1,2,3,4,-1,0,5,6,-1,0,7,8,-1,0], start 1, end 2 gives
        // [5,6,-1,0].
        endPtr += 1;

        int newSize = endPtr - ptr;
        short[] newStrokes = new short[newSize + 1];
        System.arraycopy(strokes, ptr, newStrokes, 0, newSize + 1);
        newStrokes[newSize] = 0;
        return newStrokes;
    }

    /**
     * Called with true, it shows the temp canvas and briefly shows and hides the main canvas, as
     * the timer does. With false it hides both.
     */
    public void changeAlertAttribute(boolean isFullScreenWrite) {
        if (isFullScreenWrite) {
            if ( mFullscreenTempPopupWindow != null ) {
                mFullscreenTempPopupWindow.showAtLocation(mToolbarSkbView, Gravity.TOP | Gravity.LEFT, 0,
                        -mFullscreenHWGridHeight);
            }
            if ( mFullscreenHWPopupWindow != null ) {
                mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView, Gravity.TOP | Gravity.LEFT, 0,
                        -mFullscreenHWGridHeight);
            }
            if ( mFullscreenHWPopupWindow != null ) {
                mFullscreenHWPopupWindow.dismiss();
            }

        } else {
            if ( mFullscreenTempPopupWindow != null )
                mFullscreenTempPopupWindow.dismiss();
            if ( mFullscreenHWPopupWindow != null )
                mFullscreenHWPopupWindow.dismiss();
        }
    }


    @Override
    public void onFinishInputView(boolean finishingInput) {
        if(mInputView!=null) {
            // The pending tip is cancelled first, so it cannot run against views released below.
            mInputView.removeCallbacks(showOneTipsRunnable);
        }
        PPLog.releaseLog(TAG, "onFinishInputView");

        if ( mTipsPopup != null ) {
            if ( mTipsPopup.isShowing() ) {
                Utility.dismissPopupWindow(mTipsPopup);
            }
            mTipsPopup = null;
        }
        Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
        Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
        // Nulling both popups makes the next timer run create new windows around the new canvases.
        mFullscreenHWPopupWindow = null;
        mFullscreenTempPopupWindow = null;

        if ( mInputView != null )
            mInputView.removeAllViews();
        mInputView = null;

        // Canvases and the toolbar view are released and nulled; onStartInputView inflates new
        // canvases on the next start.
        if ( mHWGridView != null ) {
            mHWGridView.recycle();
            mHWGridView = null;
        }
        if ( mTempView != null ) {
            mTempView.recycle();
            mTempView = null;
        }
        if ( mToolbarSkbView != null ) {
            mToolbarSkbView.closing();
            mToolbarSkbView = null;
        }
        if ( mPreviewPopup != null && mPreviewPopup.isShowing() == true ) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        // Bars are nulled, so resetAllKeybar and showCandidateAndRelation skip them until
        // onStartInputView creates new ones.
        mCandidateView = null;
        mRelationView = null;

        PPLog.debugLog("Dev 測試", "FullscreenHandwriteKeyboard.onFinishInputView, mRelationView 被設置為 null.");
        mCurrentEditor = null;
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        PPLog.releaseLog(TAG, "onFinishInput");
        // getKeyboard returns null from here until onStartInputView loads the toolbar keyboard
        // again.
        mToolbarKeyboard = null;

        if ( mInputView != null )
            mInputView.removeAllViews();
        mInputView = null;
        super.onFinishInput();
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mToolbarKeyboard;
    }

    private boolean isLandscape() {
        PPLog.releaseLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Height of the long-press preview. It is twice the key height in every case except portrait
     * below 160 dpi, which uses 1.5 times: a 60 px key at 120 dpi gives 90. A null key gives 0.
     */
    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key Key) {
        if (Key == null)
            return 0;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mInputMethodService.getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        if (densityDpi >= 240)
        {
            if (isLandscape())
                return Key.height * 2;
            else
                return Key.height * 2;
        } else if (240 > densityDpi && densityDpi >= 160)
        {
            if (isLandscape())
                return Key.height * 2;
            else
                return Key.height * 2;
        } else
        {
            if (isLandscape())
                return Key.height * 2;
            else
                return (int) (Key.height * 1.5);
        }
    }

    /**
     * Long press commits pending text and clears bars, then opens a preview above the pressed key
     * for the codes listed in the switch. Other codes return after the commit and open nothing.
     */
    @Override
    public void onLongPress(int primaryCode) {
        if (HWSettings.getWaitWriting()) {
            if (mHWGridView != null)
                mHWGridView.clearInputStroke();
            if (mTempView != null)
                mTempView.clearInputStroke();
        }
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic == null) {
            PPLog.debugLog("FHK", "onLongPres, ic == null");
            return;
        }
        resetComposingText();
        if (ic != null) {
            ic.finishComposingText();
        }

        resetAllKeybar();

        // Symbol keys preview on the symbol view by default. The -107, -800 and -401 cases
        // redirect to the toolbar view and keyboard.
        ZenvetiaSkbView thePopupWinView = mSymbolSkbView;
        ZenvetiaSkb theTargetKeyBoard = mSymbolKeyboard;
        String theText = String.valueOf(primaryCode);
        switch (primaryCode) {
            case 12290:
                theText = "\uff01";
                break;
            case 65292:
                theText = "\uff1f";
                break;
            case -107:
                thePopupWinView = mToolbarSkbView;
                theTargetKeyBoard = mToolbarKeyboard;
                theText = "\u263a";
                SecondChoice = "\u263a";
                break;
            case -800:
            case -401:
                thePopupWinView = mToolbarSkbView;
                theTargetKeyBoard = mToolbarKeyboard;
                theText = Integer.toString(-800);
                SecondChoice = theText;
                break;
            default:
                return;
        }
        // Only one preview exists at a time, so an open one is closed and its pending choice
        // dropped.
        if ( mPreviewPopup != null && mPreviewPopup.isShowing() == true ) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        if (theText.isEmpty() == true || thePopupWinView == null) {
            mPreviewPopup = null;
            SecondChoice = "";
        } else {
            // The key is looked up by primaryCode in the chosen keyboard, and the position math
            // below reads its x, y, width and height.
            ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) theTargetKeyBoard.searchKey(primaryCode);
            mPreviewPopup = new PopupWindow(thePopupWinView);
            // On API 28 and later the preview uses the overlay window type only when overlay
            // permission is granted. The vertical position below changes with the same test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                boolean canDrawOverlays = android.provider.Settings.canDrawOverlays(mInputMethodService);
                if (canDrawOverlays == true){
                    mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
            }
            final LayoutInflater inflater = (LayoutInflater) thePopupWinView.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);


            View pView = null;

            // The preview never takes keyboard focus, so the editor keeps its input connection.
            mPreviewPopup.setInputMethodMode( PopupWindow.INPUT_METHOD_NOT_NEEDED);

            int CurApiVersion=Build.VERSION.SDK_INT;
            if(CurApiVersion>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                mPreviewPopup.setAttachedInDecor(false);
            }

            PPLog.debugLog(TAG, "******** tmp = " + theText + " condition !Const.TOEMOJIKEYBOARD.equalsIgnoreCase(tmp) = " + !"\u263a".equalsIgnoreCase(theText));
            // The emoji marker and the -800 marker preview as images; every other text is shown as
            // bold text.
            if ("\u263a".equalsIgnoreCase(theText) || Integer.toString(-800).equalsIgnoreCase(theText)) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.keyboard_key_preview_image, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                Drawable icon;
                if("\u263a".equalsIgnoreCase(theText)){
                    icon = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                } else if(Integer.toString(-800).equalsIgnoreCase(theText)){

                    icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen_popup);
                } else {
                    icon = null;
                }
                if (icon != null)
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                imageView.setImageDrawable(icon);
                mPreviewPopup.setContentView(imageView);
                pView = imageView;

            } else {
                this.mPreviewText = (TextView) inflater.inflate(R.layout.keyboard_key_preview, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.mPreviewText.setLayoutParams(params);
                this.mPreviewText.setTextColor(Color.BLACK);
                this.mPreviewText.setCompoundDrawables(null, null, null, null);
                this.mPreviewText.setText(theText);

                int[] popupTextSize = new int[]{R.attr.keyPopupTextSize};

                TypedArray yTypedArray;
                // The attribute at index 0 is read from the theme with a default of 30.
                yTypedArray = mInputMethodService.obtainStyledAttributes(popupTextSize);
                // 30 is the fallback when the theme lacks keyPopupTextSize. The typed array is
                // recycled right after reading.
                int Default = 30;
                int dialog_text_size = yTypedArray.getDimensionPixelSize(0, Default);
                yTypedArray.recycle();
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, dialog_text_size);
                mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);

                int expected_size = dialog_text_size;
                PPLog.debugLog(TAG, "******** expected_size = " + expected_size);
                // The text view is measured as a square of the text size before the final text
                // size is read back.
                mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));
                mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
                PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
                mPreviewPopup.setContentView(mPreviewText);
                pView = mPreviewText;
            }

            PPLog.debugLog(TAG, "******** pView = " + pView + " valid? " + pView.getSystemUiVisibility());
            PPLog.debugLog(TAG, "******** primaryCode = " + primaryCode + " key = " + key + " targetKeyBoard = " + theTargetKeyBoard);
            int popupPreviewX = 0;
            int popupPreviewY = 0;
            //get previewPopup Height
            int previewheight = getPreviewheightDevcesDensityDpi(key);

            // Starts above the key: its x minus the preview padding, its y minus the preview
            // height plus the view's preview offset, then shifted by the view's offset in its
            // window.
            popupPreviewX += key.x - pView.getPaddingLeft();
            popupPreviewY += key.y - previewheight + thePopupWinView.mPreviewOffset;
            popupPreviewX += thePopupWinView.mOffsetInWindow[0];
            popupPreviewY += thePopupWinView.mOffsetInWindow[1];

            int[] windowOffset = new int[2];
            thePopupWinView.getLocationOnScreen(windowOffset);

            int previewWidth = Math.max(1, key.width + pView.getPaddingLeft() + pView.getPaddingRight());
            // If the preview would start above the top of the screen, it moves 2.5 key widths away
            // from the key, rightward for keys in the left half, and down by one preview height.
            if (popupPreviewY + windowOffset[1] < 0) {
                if (key.x + key.width <= thePopupWinView.getWidth() / 2) {
                    popupPreviewX += (int) (key.width * 2.5);
                } else {
                    popupPreviewX -= (int) (key.width * 2.5);
                }
                popupPreviewY += previewheight;
            }
            int popupWindowY;
            boolean canDrawOverlays = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canDrawOverlays = android.provider.Settings.canDrawOverlays(mInputMethodService);
            }
            // With the overlay window type, y is measured from the screen: the view's screen y
            // plus the key y, minus the preview height and the status bar height.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && canDrawOverlays){
                popupWindowY = windowOffset[1] + key.y - previewheight - Const.mStatusBarHeight;
            } else {
                popupWindowY = popupPreviewY;
            }
            // The preview is not touchable, so the finger stays on the key view and its ACTION_UP
            // reaches onTouch.
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(previewWidth);
            mPreviewPopup.setHeight(previewheight);
            mPreviewPopup.showAtLocation(thePopupWinView, Gravity.NO_GRAVITY, popupPreviewX, popupWindowY);
            SecondChoice = theText;

        }
    }
    /**
     * Finishes a long-press preview when the finger lifts. It either switches keyboard or commits
     * the previewed text, and returns true so the key view does not also handle that release.
     */
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        if ( event.getAction() == MotionEvent.ACTION_UP && mPreviewPopup != null ) {
            PPLog.debugLog(TAG, "文字釋放 : " + SecondChoice);
            Resources resources = mInputMethodService.getResources();
            String symbol_label = resources.getString(R.string.symbol_switch_label);
            // The symbol-switch label goes through onKey with -107, which commits pending text
            // before switching. The preview is closed afterwards.
            if ( symbol_label.equals(SecondChoice) ) {
                FullscreenHandwriteKeyboard.this.onKey(-107, null);
            } else if("\u263a".equalsIgnoreCase(SecondChoice)){
                if(mPreviewPopup.isShowing()){
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";
                mInputMethodService.switchToEmojiKeyboard();
                return true;
            } else if(Integer.toString(-800).equalsIgnoreCase(SecondChoice)){
                if(mPreviewPopup.isShowing()){
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";
                mInputMethodService.switchHandwriteFullscreen();
                return true;
            }
            else{
                // Any other previewed text is committed with newCursorPosition equal to its own
                // length.
                InputConnection ic = FullscreenHandwriteKeyboard.this.mInputMethodService.getCurrentInputConnection();
                ic.commitText(SecondChoice, SecondChoice.length());
            }
            if ( mPreviewPopup.isShowing() )
                mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";

            // Without an open preview, or for other actions, false is returned and the view
            // handles the touch normally.
            return true;
        }
        return false;
    }

    /**
     * Handler that runs itself once after a delay to create, size and show the canvas popups. It
     * needs mInputView, mTempView and mHWGridView from onStartInputView.
     */
    private class FullscreenPopupDelayShowTimer extends Handler implements Runnable {

        /**
         * Set on start and cleared only by removeTimer, so after the timer has run, removeTimer
         * still returns true once.
         */
        private boolean mTimerPending = false;

        /**
         * Cancelling first means repeated starts leave only the latest delay pending.
         */
        public void startTimer(long delay) {
            PPLog.debugLog(TAG, "Popupwindow startTimer ");

            removeTimer();
            mTimerPending = true;
            postDelayed(this, delay);
        }

        public boolean removeTimer() {
            if (mTimerPending) {
                mTimerPending = false;
                removeCallbacks(this);
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            // Nothing is set up when the window or input view is no longer shown; the timer is not
            // rescheduled.
            if ( mInputMethodService.getWindow().isShowing() == false ) {
                PPLog.debugLog(TAG, "mInputMethodService.getWindow().isShowing return false");
                return;
            }
            if ( mInputView == null ) {
                PPLog.debugLog(TAG, "mInputView==null");
                return;
            }
            if ( mInputView.isShown() == false ) {
                PPLog.debugLog(TAG, "mInputView.isShown()==false");
                return;
            }
            if (mHWGridView != null) {
                PPLog.debugLog(TAG, "Popupwindow HW Fulscreen ");
                // By now the key strip has been laid out, so the canvas height is the visible
                // height minus the real strip height.
                mInputMethodService.getWindow().getWindow().getDecorView().getWindowVisibleDisplayFrame(mVisibleDisplayRect);
                mFullscreenHWGridHeight = mVisibleDisplayRect.height() - mInputView.getHeight();

                // Existing popups are resized, not rebuilt, and get the current canvases as
                // content again.
                if (mFullscreenTempPopupWindow == null) {

                    mFullscreenTempPopupWindow = new PopupWindow(mTempView, mVisibleDisplayRect.width(), mFullscreenHWGridHeight);
                    mFullscreenTempPopupWindow.setBackgroundDrawable(null);
                    int CurApiVersion=Build.VERSION.SDK_INT;
                    if(CurApiVersion>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mFullscreenTempPopupWindow.setAttachedInDecor(false);
                    }
                } else {
                    mFullscreenTempPopupWindow.setWidth(mVisibleDisplayRect.width());
                    mFullscreenTempPopupWindow.setHeight(mFullscreenHWGridHeight);
                }

                mFullscreenTempPopupWindow.setContentView(mTempView);
                if (mFullscreenHWPopupWindow == null) {
                    mFullscreenHWPopupWindow = new PopupWindow(mHWGridView, mVisibleDisplayRect.width(), mVisibleDisplayRect.height());
                    mFullscreenHWPopupWindow.setBackgroundDrawable(null);
                    int CurApiVersion=Build.VERSION.SDK_INT;
                    if(CurApiVersion>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mFullscreenHWPopupWindow.setAttachedInDecor(false);
                    }
                } else {
                    mFullscreenHWPopupWindow.setWidth(mVisibleDisplayRect.width());
                    mFullscreenHWPopupWindow.setHeight(mVisibleDisplayRect.height());
                }
                mFullscreenHWPopupWindow.setContentView(mHWGridView);

                PPLog.debugLog(TAG, "show popup window onStartInputView");
                // Below API 26 the system-alert window type is used, and the application-overlay
                // type from API 26 on; both popups get the same type.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mFullscreenTempPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                } else {
                    mFullscreenTempPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                // Both popups use x 0 and y equal to minus the canvas height, taking the toolbar
                // view only as the anchor for showAtLocation.
                mFullscreenTempPopupWindow.showAtLocation(mToolbarSkbView, Gravity.TOP | Gravity.LEFT, 0, -mFullscreenHWGridHeight);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mFullscreenHWPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                } else {
                    mFullscreenHWPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView, Gravity.TOP | Gravity.LEFT, 0, -mFullscreenHWGridHeight);
                // The main canvas popup is hidden right after being shown; the temp canvas's
                // ACTION_DOWN listener shows it again on the next touch.
                mFullscreenHWPopupWindow.dismiss();
            }
        }
    }

}
