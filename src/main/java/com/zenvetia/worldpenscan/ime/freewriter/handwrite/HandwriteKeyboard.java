/*
 * Keeps the shared state for handwriting keyboards: the composing text, candidate and relation
 * views, writing grid and toolbar keyboard, and configures the handwriting recognizer's box,
 * resolution and type from display metrics and user settings. Subclasses supply recognition, popup
 * handling and closing through the abstract methods. Key presses pass through onKey, which keeps
 * mComposingText in step with the editor's composing region before handing the key to
 * BaseKeyboard. Each lifecycle exit (configuration change, finishing the input view, finishing
 * input, back or delete key down) calls handleClose first. onFinishInput also releases the grid
 * view, the layout, the phrase connection and the toolbar keyboard.
 */
package com.zenvetia.worldpenscan.ime.freewriter.handwrite;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;
import com.zenvetia.worldpenscan.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

/**
 * Concrete subclasses must set mHWGridView and mToolbarKeyboard before setType and
 * onStartInputView use them.
 */
public abstract class HandwriteKeyboard extends BaseKeyboard {

    private static final String TAG = "HandwriteKeyboard";

    /**
     * Character codes that a recognizer result may carry as a gesture; processGesture compares
     * each recognized char against them.
     */
    private static final short ENTER_KEY = 0x000D;
    protected static final short SPACE_KEY = 0x0020;
    private static final short BACKSPACE_KEY = 0x0008;
    private static final short DELETE_KEY = 0x0010;

    /**
     * Selects the branch in setType; only the default branch applies unless the value is changed
     * from its initial 0.
     */
    private short mRecogMode = 0;
    protected CandidateController mCandidateView;
    protected CandidateController mRelationView;
    protected HandwriteView mHWGridView;
    protected HandwriteModel mModel;
    protected ZenvetiaSkbView mToolbarSkbView;
    protected ZenvetiaSkb mToolbarKeyboard;
    protected RecogResult mRecogResults[] = null;
    protected String mOverlapResult[] = null;
    /**
     * Mirrors the text the editor shows as composing; onKey rewrites the editor's composing region
     * from it after each delete.
     */
    public StringBuilder mComposingText = new StringBuilder();
    protected LinearLayout mHWLayout;
    protected TipsWindow mTipsWindow;

    protected TipsManager mTipsManager = null;
    /**
     * On a click_tips message, marks the first-use tips as checked. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    protected Handler mShowTipsHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == R.id.click_tips){
                setCheckFirstTips(true);
            }
            return false;
        }
    });
    protected boolean mHasShowTips = false;

    /**
     * Reads the full height of the default display in pixels, so the system bars are included in
     * the result.
     */
    private int GetScreenHeightInPixel() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.heightPixels;
    }

    /**
     * Looks up the platform's status_bar_height dimen by name and returns 0 when the resource id
     * is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        Resources res = mInputMethodService.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Estimates the height taken by on-screen navigation as screen height minus status bar minus
     * decor view height. For example, 1920 - 63 - 1700 gives 157. The result is 0 while the
     * window's root view is not shown.
     */
    public int hasOnScreenNavigation() {
        int result = 0;
        View rootView = mInputMethodService.getWindow().getWindow().getDecorView();
        int realHeight = rootView.getHeight();
        if(rootView.isShown())
            result = GetScreenHeightInPixel()- getStatusBarHeight() - realHeight;
        return result;
    }

    // Configures the recognizer's writing box, resolution and character set for the current mode.
    public void setType(int handWriteBoxType) {
        // Fetches the model singleton on every call and returns without changes if it or the grid
        // view is missing. Note that hwBoxWidth comes from the view's half height and hwBoxHeight
        // from its half width.
        mModel = HandwriteModel.getInstance();
        if (mModel == null || mHWGridView == null) {
            return;
        }

        int hwBoxWidth = mHWGridView.getHalfHeight();
        int hwBoxHeight = mHWGridView.getHalfWidth();
        boolean waitingWriteingTime = HWSettings.getWaitWriting();

        if (mRecogMode == 2) {
            if (!waitingWriteingTime) {
                mModel.setType(131);
            }
            else { // for waiting writeing time
                mModel.setType(3);
            }

            mModel.setBox(0, hwBoxWidth, hwBoxHeight, hwBoxWidth*2);

        } else if (mRecogMode == 3) {
            if (!waitingWriteingTime) {
                mModel.setType(252);
            } else {
                mModel.setType(124);
            }

            mModel.setBox(hwBoxHeight, hwBoxWidth, hwBoxHeight*2, hwBoxWidth*2);

        } else {
            // Density turns the box size in dp-scaled units into the resolution passed to the
            // recognizer.
            DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();
            if (handWriteBoxType == 0) {

                mModel.setBox(0, 0, hwBoxWidth * 2, hwBoxWidth * 2);

            } else if (handWriteBoxType == 1) {

                mModel.setBox(0, 0, hwBoxWidth * 2, hwBoxWidth * 2);

            } else if (handWriteBoxType == 3) {

                // For box type 3 the resolution is the square box side times density; with
                // hwBoxWidth 150 and density 2, the box is 300 by 300 and the resolution 600 by
                // 600.
                int hwBoxSize = hwBoxWidth * 2;
                mModel.setBox(0, 0, hwBoxSize, hwBoxSize);
                mModel.setResolution((int)(hwBoxSize * dm.density), (int)(hwBoxSize * dm.density));

            } else {

                int hwBoxSize = hwBoxWidth * 2;
                mModel.setBox(0, 0, hwBoxSize, hwBoxSize);
                // Uses the smaller of twice hwBoxHeight and the box side. With hwBoxWidth 150,
                // hwBoxHeight 100 and density 2, the box is 300 by 300 and the resolution 400 by
                // 400.
                int hwBoxMinSize = hwBoxHeight * 2 < hwBoxSize ? hwBoxHeight * 2 : hwBoxSize;
                mModel.setResolution((int)(hwBoxMinSize * dm.density), (int)(hwBoxMinSize * dm.density));

            }

            // Outside a Japan environment the type depends on the recognize-result setting and the
            // HKSCS supplement. In this branch the wait-writing setting gives the same type either
            // way.
            if (Utility.isJapanEnv(mInputMethodService)) {

                mModel.setType(51199);
            } else {

                boolean supHKSCS = HWSettings.getSupplementHKSCS(mInputMethodService);
                // A setting value other than 0, 1 or 2 leaves the model type unchanged from any
                // earlier call.
                switch (HWSettings.getRecognizeResult()) {

                    case 0: {
                        if (!waitingWriteingTime) {
                            if (supHKSCS)
                                mModel.setType(274183);
                            else
                                mModel.setType(12039);
                        } else {
                            if (supHKSCS)
                                mModel.setType(274183);
                            else
                                mModel.setType(12039);
                        }
                        break;
                    }

                    case 1: {
                        if (!waitingWriteingTime) {
                            mModel.setType(5895);
                        } else {
                            mModel.setType(5895);
                        }
                        break;
                    }

                    case 2: {
                        if (!waitingWriteingTime) {
                            if (supHKSCS)
                                mModel.setType(265991);
                            else
                                mModel.setType(3847);
                        } else {
                            if (supHKSCS)
                                mModel.setType(265991);
                            else
                                mModel.setType(3847);
                        }
                        break;
                    }
                }
            }
        }
    }

    public abstract void DismissPopup();

    public abstract RecogResult[] recognize(short[] strokes);

    public char[] recognize(short strokesArr[], short mStrokeCount,
            char outputChs[]) {
        return null;
    }

    /**
     * Maps recognizer gesture codes to keyboard key codes; returns false so callers can treat the
     * char as ordinary text. Backspace and the delete code both send the delete key (-5).
     */
    protected boolean processGesture(char gesture) {
        // Returns true when the gesture was consumed by sending a key through BaseKeyboard.onKey,
        // which bypasses this class's composing-text handling in onKey.
        boolean ret = true;
        if (gesture == BACKSPACE_KEY) {
            super.onKey(-5, null);

        } else if (gesture == DELETE_KEY) {
            super.onKey(-5, null);

        } else if (gesture == ENTER_KEY) {
            super.onKey(KEYCODE_ENTER, null);

        } else if (gesture == SPACE_KEY) {
            super.onKey(KEYBOARD_SPACE, null);
        } else {
            ret = false;
        }
        return ret;

    }

    protected abstract void viewActionDown();

    /**
     * Fetches the signing certificates of this app's own package and returns the first one as a
     * hex character string.
     */
    protected String getSignatureString() {
        Signature[] sigs;
        try {
            PackageManager pm = mInputMethodService.getPackageManager();
            sigs = pm.getPackageInfo(mInputMethodService.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sigs = null;
        }
        return sigs[0].toCharsString();
    }

    /**
     * Passes the overlap-writing box straight to the native recognizer with no scaling.
     */
    public void setOverlapWriteBox(int x, int y, int width, int height) {
        JNISDK_HWR.HWRSetBox(x, y, width, height);
    }

    public void setOverlapWriteResolution(int x, int y) {
        // Uses the smaller side for both values, but only the first is scaled by density. For
        // example, x 300, y 200 and density 2 yield HWRSetResolution(400, 200).
        int dpi = x < y ? x : y;
        DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();
        JNISDK_HWR.HWRSetResolution((int)(dpi * dm.density), dpi);
    }

    public int getOverlapWriteSegmentInk(short[] strokes, short cStrokes,
            short cVertexes, char[] ok, char[] result) {
        // The package signature string is sent to the native segmenter as bytes in the platform
        // default charset on every call.
        final String signatureByRelease = getSignatureString();
        return JNISDK_HWR.PPHWROverlapWriteSegmentInk(strokes, cStrokes, cVertexes, ok, result, signatureByRelease.getBytes());
    }

    public abstract void onLongPress(int key);

    protected abstract void showCandidateAndRelation(char[] strTemp, int resultNum);

    protected abstract void processRecogResult(RecogResult[] recogResult);

    /**
     * HWSettings is initialized with the window manager and the current locale's country before
     * BaseKeyboard.onCreate runs, so later setting reads see this locale.
     */
    public void onCreate() {

        WindowManager wm = (WindowManager)mInputMethodService.getSystemService(Context.WINDOW_SERVICE);

        HWSettings.getInstance(mInputMethodService, wm);
        HWSettings.setLocaleSetting(mInputMethodService.getResources()
                .getConfiguration().locale.getCountry());
        super.onCreate();
    }

    public void onInitializeInterface() {
        // Inflates the toolbar view fresh each time the interface is initialized; UI style 0 also
        // gives it a selection background.
        mToolbarSkbView = (ZenvetiaSkbView)mInputMethodService.getLayoutInflater().inflate(R.layout.handwritingview, null);

        if (Settings.getUIStyle(mInputMethodService) == 0) {
            mToolbarSkbView.mBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
        }
        super.onInitializeInterface();
    }

    /**
     * Returns null here; subclasses are expected to provide the actual view.
     */
    public View getInputView() {
        return null;
    }

    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // Re-initializes the phrase SDK with -1 on every input start before the voice key state is
        // chosen.
        setKeyBoardSource(true);
        RelationModel.getInstance(mInputMethodService).initASWSDK(-1);

        boolean voiceCanbeEnable = false;
        // The voice setting is read from a different settings activity depending on whether the
        // package name contains the worldpenscan package constant.
        if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {

            voiceCanbeEnable = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }
        else {

            voiceCanbeEnable = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }
        enableVoice(mToolbarKeyboard, voiceCanbeEnable);
        super.onStartInputView(attribute, restarting);
    }

    /**
     * Rewrites one toolbar key in place, so the same key toggles between voice input (-401) and
     * full-screen toggling (-800) across calls. Needs mHWGridView to be non-null when voice is
     * disabled.
     */
    protected void enableVoice(ZenvetiaSkb skb, boolean enable) {
        // The key is either the voice key (-401) or the full-screen toggle key (-800).
        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) skb.searchKey(-401);

        if (key == null) {
            key = (ZenvetiaSkb.SkbKey) skb.searchKey(-800);
        }

        if (key != null) {
            // With voice disabled, the icon reflects the grid's current full-screen state, showing
            // the action that pressing the key would take.
            if (!enable) {
                if (mHWGridView.mIsFullScreen) {
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen);
                    key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen_popup);
                }
                else {
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen);
                    key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen_popup);
                }

                // The preview drawable must have bounds set before it is drawn as a popup, so it
                // is sized to its intrinsic dimensions.
                key.iconPreview.setBounds(0, 0,
                        key.iconPreview.getIntrinsicWidth(),
                        key.iconPreview.getIntrinsicHeight());
                key.codes = new int[] {
                    -800
                };

            } else {
                key.icon = mInputMethodService.getResources().getDrawable(R.drawable.voice_keyboard_mic);
                key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.voice_subtype_mic);
                key.iconPreview.setBounds(0, 0,
                        key.iconPreview.getIntrinsicWidth(),
                        key.iconPreview.getIntrinsicHeight());
                key.codes = new int[] {
                    -401
                };
            }
        }
    }

    /**
     * Closing pending handwriting UI before the base class reacts avoids popups tied to the old
     * configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        handleClose();
        super.onConfigurationChanged(newConfig);
    }

    public void onFinishInputView(boolean finishingInput) {
        handleClose();
        super.onFinishInputView(finishingInput);
    }

    abstract void setCheckFirstTips(boolean boolean1);
    protected abstract void resetAllKeybar();
    abstract boolean getCheckFirstTips();

    /**
     * Requires an active input connection. It is dereferenced for space, delete and enter without
     * a null check.
     */
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        boolean isSendingChar = false;
        if (primaryCode == 32) // space
        {
            // Space commits the current composing text as it stands in the editor and clears the
            // local copy and the key bars before falling through to BaseKeyboard.
            this.resetComposingText();
            ic.finishComposingText();
            this.resetAllKeybar();

            isSendingChar = mComposingText.length() > 0 ? true : false;
            if (isSendingChar) {
                return;
            }
        }
        else if (primaryCode == -5) { // delete key

            // A delete with composing text is consumed here. It trims the local text and pushes it
            // back as the composing region, with cursor position 1 placing the cursor after it,
            // and BaseKeyboard never sees the key.
            if (mComposingText.length() > 0) {
                this.deleteLastComposingChar();
                ic.setComposingText(mComposingText, 1); // replace composing.

                if (mComposingText.length() == 0) { // reset the key bars once the composing text is empty.
                    this.resetAllKeybar();
                }
                return;
            }
        }
        else if (primaryCode == 10) { // enter

            // Enter commits the composing region first, so the base class's enter acts after the
            // text is fixed.
            ic.finishComposingText();
        }

        // Every key not consumed above, including delete with empty composing text, reaches
        // BaseKeyboard.
        super.onKey(primaryCode, keyCodes);
    }

    protected void appendComposingText(String str) {
        mComposingText.append(str);
    }

    /**
     * Removes one code point from the end. A trailing low surrogate is deleted first, then its
     * high surrogate, so a character outside the BMP goes away whole. The buffer must not be
     * empty.
     */
    protected void deleteLastComposingChar() {
        StringBuilder sb = mComposingText;
        sb.codePointBefore(sb.length());
        boolean lowSurrogate = Character.isLowSurrogate(sb.charAt(sb.length() - 1));
        if (lowSurrogate) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.charAt(sb.length() - 1);
        sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Returns association candidates for the last character of text, or null when none are found.
     * Text must not be empty.
     */
    protected String[] convertRelations(CharSequence text) {
        String[] relations = null;
        RelationModel relation = RelationModel.getInstance(mInputMethodService);

        final boolean isPUAOn = HWSettings.getPUAConverter(mInputMethodService);
        // In PUA mode the last code point is converted through the native UTF-32 to UTF-16
        // routine. Only the first UTF-16 unit of the result is used as the lookup key.
        if (isPUAOn) {

            String str = String.valueOf(text);
            int beforeCursorCodepoint = str.codePointBefore(str.length());
            int[] beforeCursorCodepointArray = new int[16];
            beforeCursorCodepointArray[0] = beforeCursorCodepoint;
            short beforeCursorCodeportUTF16[] = new short[16];
            JNISDK_HWR.HWRConvertUTF32_2_UTF16(beforeCursorCodepointArray,
                    beforeCursorCodeportUTF16, 1);

            String associate[] = relation.getAssociate(String.valueOf(Character
                    .toChars(beforeCursorCodeportUTF16[0] & 0xFFFF)));

            // A null associate array counts as zero entries, leaving relations null.
            final int cAssociate = associate == null ? 0 : associate.length;
            if (cAssociate > 0) {
                relations = new String[cAssociate];

                for (int i = 0; i < cAssociate; i++) {
                    // Each associate is converted from UTF-16 to UTF-32 through Utility before
                    // being returned.
                    relations[i] = String.copyValueOf(Utility
                            .convertUTF16toUTF32(associate[i].toCharArray(),
                                    true));
                }
            }

        }
        else {
            // Without PUA conversion, only the last UTF-16 unit is used. For a character outside
            // the BMP, that unit is the low surrogate alone.
            CharSequence temp = text.subSequence(text.length() - 1, text.length());
            relations = relation.getAssociate(String.valueOf(temp));
        }
        return relations;
    }

    public void resetComposingText() {
        mComposingText.setLength(0);
    }

    public void onPress(int primaryCode) {
        super.onPress(primaryCode);
    }

    /**
     * The order matters. handleClose runs while the grid view and layout still exist, and then
     * they are recycled and dropped. A later input start needs the subclass to rebuild
     * mHWGridView, mHWLayout and mToolbarKeyboard.
     */
    public void onFinishInput() {
        handleClose();

        if(mHWGridView != null){
            mHWGridView.recycle();
            mHWGridView = null;
        }

        if(mHWLayout != null){
            mHWLayout.removeAllViews();
            mHWLayout = null;
        }

        // Disconnects the phrase SDK that onStartInputView re-initializes on the next input start.
        JNISDK_ASW.PhraseDisconnect();
        mToolbarKeyboard = null;

        super.onFinishInput();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public Context getApplicationContext() {
        return mInputMethodService;
    }

    public InputMethodService getInputMethodService() {
        return mInputMethodService;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and delete key-downs close the handwriting UI but are still passed on to the base
        // class, so they are not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
            handleClose();

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from every lifecycle exit and some key-downs. Implementations must cope with repeated
     * calls and with views already released by onFinishInput.
     */
    protected abstract void handleClose();
}
