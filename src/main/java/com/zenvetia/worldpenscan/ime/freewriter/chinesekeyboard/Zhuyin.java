package com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard;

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

import java.util.HashMap;
import java.util.List;

public class Zhuyin extends ChineseBaseKeyBoard implements View.OnTouchListener {

    int keyNumber = 0;
    private static final String TAG = "Zhuyin";
    private static final int MAX_PHONETIC_NUM = 5;
    private static final int MAX_ZHUYIN_BTN_NUM = 40;

    // Maps a physical key character to the Zhuyin symbol or tone mark it produces.
    private static HashMap<String, String> mPhoneticMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("1", "\u3105");
            put("q", "\u3106");
            put("a", "\u3107");
            put("z", "\u3108");
            put("2", "\u3109");
            put("w", "\u310a");
            put("s", "\u310b");
            put("x", "\u310c");
            put("e", "\u310d");
            put("d", "\u310e");
            put("c", "\u310f");
            put("r", "\u3110");
            put("f", "\u3111");
            put("v", "\u3112");
            put("5", "\u3113");
            put("t", "\u3114");
            put("g", "\u3115");
            put("b", "\u3116");
            put("y", "\u3117");
            put("h", "\u3118");
            put("n", "\u3119");
            put("u", "\u3127");
            put("j", "\u3128");
            put("m", "\u3129");
            put("8", "\u311a");
            put("i", "\u311b");
            put("k", "\u311c");
            put(",", "\u311d");
            put("9", "\u311e");
            put("o", "\u311f");
            put("l", "\u3120");
            put(".", "\u3121");
            put("0", "\u3122");
            put("p", "\u3123");
            put(";", "\u3124");
            put("/", "\u3125");
            put("3", "\u02c7");
            put("4", "\u02cb");
            put("6", "\u02ca");
            put("7", "\u00b7");
            put("-", "\u3126");
        }
    };

    HashMap<String, String> consonantMap = mPhoneticMap;

    public EditorInfo mAttribute;
    private int mZhuyinNum = 0;


    private char[] soundKey = {'3', '4', '6', '7', ' ',
            ' ',};
    private static final int SOUND_KEY_NUM = 5;
    private static final char ZHUYIN_TONE_0 = '*';
    private static final char ZHUYIN_TONE_1 = 9;
    private static final char ZHUYIN_TONE_2 = 10;
    private static final char ZHUYIN_TONE_3 = 12;
    private static final char ZHUYIN_TONE_4 = 13;
    private Boolean isSoundFlag;
    private char[] mZhuyinIndex = new char[MAX_PHONETIC_NUM];
    private char[] mZhuyinCandidate = new char[2048];
    private boolean mBooleanFlag = false;

    private char[] zhuyinIndexCode = {'-', ',',
            '.', '/', ';', '0',
            '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c',
            'd', 'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z'};

    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
            String sMessage = "";
            CharSequence cs = "";
            Button btn = (Button) v;
            cs = btn.getText();
            sMessage = "cs.charAt(0)=" + cs.charAt(0);
            PPLog.debugLog(TAG, sMessage);
            if(mZhuyinIndex != null){
                sMessage = "mZhuyinIndex[ " + 0 + " ] = " + (int) mZhuyinIndex[0];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 1 + " ] = " + (int) mZhuyinIndex[1];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 2 + " ] = " + (int) mZhuyinIndex[2];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 3 + " ] = " + (int) mZhuyinIndex[3];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 4 + " ] = " + (int) mZhuyinIndex[4];
                PPLog.debugLog(TAG, sMessage);
            }

            if ((cs != null) && (cs.length() > 0)) {
                RelationModel.getInstance(mInputMethodService)
                        .updateAssociate(btn.getText().toString());


                cs = cs.subSequence(1, cs.length());
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection()
                            .beginBatchEdit();

                    mInputMethodService.getCurrentInputConnection()
                            .deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(
                            cs, 1);
                    mInputMethodService.getCurrentInputConnection()
                            .endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(
                           cs, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();

                }


                setStringLengthIsZero(mStringCandidates);

                if ((cs != null) && (cs.length() > 0)) {
                    cs = cs.subSequence(cs.length() - 1, cs.length());

                    PPLog.debugLog(TAG, "lastWord = " + cs);

                    if (setRelationOnCandidates(cs)) {
                        mShowCandidate = true;
                        mInputMethodService.setCandidatesViewShown(true);
                    } else {
                        mShowCandidate = false;
                        PPLog.debugLog(TAG, "2 reInit");
                        reInit();
                    }
                } else {
                    mShowCandidate = false;
                    reInit();
                }
            }
        }
    };

    View.OnClickListener onbtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            PPLog.debugLog(TAG, "onbtnClickListener : onClick");
            String sMessage = "";
            CharSequence cs = "";
            Button btn = (Button) v;
            cs = btn.getText();
            sMessage = "cs.charAt(0)=" + cs.charAt(0);
            PPLog.debugLog(TAG, sMessage);
            if(mZhuyinIndex != null){
                sMessage = "mZhuyinIndex[ " + 0 + " ] = " + (int) mZhuyinIndex[0];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 1 + " ] = " + (int) mZhuyinIndex[1];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 2 + " ] = " + (int) mZhuyinIndex[2];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 3 + " ] = " + (int) mZhuyinIndex[3];
                PPLog.debugLog(TAG, sMessage);
                sMessage = "mZhuyinIndex[ " + 4 + " ] = " + (int) mZhuyinIndex[4];
                PPLog.debugLog(TAG, sMessage);
            }

            if ((cs != null) && (cs.length() > 0)) {
                CandidateView topLL = (CandidateView) mCandidateView.getLayout()
                        .findViewById(R.id.ChineseCandidateScrollView);
                LinearLayout ll = (LinearLayout) topLL
                        .findViewById(R.id.linearLayout1);

                // Picking anything but the first candidate teaches the engine the user's preference.
                if (btn != ll.getChildAt(0)) {
                    PPLog.debugLog(TAG, "not first candidate button");

                    JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mZhuyinIndex);
                }

                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection()
                            .beginBatchEdit();

                    mInputMethodService.getCurrentInputConnection()
                            .deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(
                            cs, 1);
                    mInputMethodService.getCurrentInputConnection()
                            .endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(cs,
                            1);

                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }

                setStringLengthIsZero(mStringCandidates);

                PPLog.debugLog(TAG, "3 reInit");
                reInit();

                if ((cs != null) && (cs.length() > 0)) {
                    if (setRelationOnCandidates(cs)) {
                        PPLog.debugLog(TAG, "show relation view");
                        mShowCandidate = true;
                        mInputMethodService.setCandidatesViewShown(true);
                    } else {
                        mShowCandidate = false;
                    }
                }
            }
        }
    };


    private boolean isLandscape() {
        PPLog.releaseLog(TAG, "isLandscape");

        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key key) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(
                Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(metrics);
        int iDevicesDensityDpi = metrics.densityDpi;
        int previewheight = (int) (1.5 * key.height);

        if (iDevicesDensityDpi >= 240) {
            if (isLandscape())
            {
                previewheight = key.height;
            } else
            {
                previewheight = key.height;
            }
        } else if ((iDevicesDensityDpi < 240 && iDevicesDensityDpi >= 160)) {
            if (isLandscape())
            {
                previewheight = key.height;
            } else
            {
                previewheight = key.height;
            }
        } else
        {
            if (isLandscape())
            {
                previewheight = key.height;
            } else
            {
                return (int) (1.5 * key.height);
            }
        }
        return 2 * previewheight;
    }

    public void onLongPress(int primaryCode) {

        PPLog.releaseLog(TAG, "onLongPress");

        String tmp = "";
        switch (primaryCode) {
            case -107:
                tmp = "\u263a";
                SecondChoice = tmp;
                PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = " + tmp);

                break;
            case 45:
                tmp = "/";
                break;
            default:
                tmp = "";
                break;
        }

        if ((mPreviewPopup != null) && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        if (!tmp.isEmpty() && (mInputView != null)) {
            ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurrentKeyboard
                    .searchKey(primaryCode);
            mPreviewPopup = new PopupWindow(mInputView);

            if ((Build.VERSION.SDK_INT >= 28) && (Settings.canDrawOverlays(mInputMethodService))) {
                mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }

            LayoutInflater inflater = (LayoutInflater) mInputView.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPreviewPopup.setInputMethodMode(
                    PopupWindow.INPUT_METHOD_NOT_NEEDED);
            if (Build.VERSION.SDK_INT >= 22) {
                mPreviewPopup.setAttachedInDecor(false);
            }

            View shiftBtn = null;
            if (!"\u263a".equalsIgnoreCase(tmp)) {
                mPreviewText = (TextView) inflater.inflate(
                        R.layout.keyboard_key_preview, null);

                ViewGroup.LayoutParams organizationParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mPreviewText.setLayoutParams(organizationParams);

                mPreviewText.setTextColor(Color.BLACK);

                mPreviewText.setCompoundDrawables(null, null, null, null);
                if (("/").equalsIgnoreCase(tmp)) {
                    mPreviewText.setText("ㄥ");
                } else {
                    mPreviewText.setText(tmp);
                }

                int[] attrs = {com.zenvetia.worldpenscan.R.attr.keyPopupTextSize};
                TypedArray a = mInputMethodService.obtainStyledAttributes(attrs);
                int px = a.getDimensionPixelSize(0, 30);
                a.recycle();

                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, px);
                mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
                mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY));
                mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
                PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);

                mPreviewPopup.setContentView(mPreviewText);

                shiftBtn = mPreviewText;
            } else {
                ImageView preview = (ImageView) inflater.inflate(
                        R.layout.keyboard_key_preview_image, null);
                shiftBtn = preview;

                ViewGroup.LayoutParams organizationParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                preview.setLayoutParams(organizationParams);

                Drawable icon = null;
                if ("\u263a".equalsIgnoreCase(tmp)) {
                    icon = mInputMethodService.getResources().getDrawable(
                            R.drawable.emoji_popup);
                }

                if (icon != null) {
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(),
                            icon.getIntrinsicHeight());
                }
                preview.setImageDrawable(icon);
                mPreviewPopup.setContentView(preview);
            }

            int mPreviewOffset = mInputView.mPreviewOffset;
            int mPreviewHeight = getPreviewheightDevcesDensityDpi(key);
            int popupPreviewX = key.x - shiftBtn.getPaddingLeft() + 0;
            int popupPreviewY = key.y - mPreviewHeight + mPreviewOffset;

            popupPreviewX += mInputView.mOffsetInWindow[0];
            popupPreviewY += mInputView.mOffsetInWindow[1];

            int offset = 0;
            int[] windowLocation = new int[2];
            mInputView.getLocationOnScreen(windowLocation);
            offset = windowLocation[1];

            int popupWidth = Math.max(1,
                    (key.width + shiftBtn.getPaddingLeft() + shiftBtn.getPaddingRight()));

            // Keep the preview on screen when it would go above the top edge.
            if ((popupPreviewY + offset) < 0) {
                if ((key.x + key.width) <= mInputView.getWidth() / 2) {
                    popupPreviewX += (int) (key.width * 2.5);
                } else {
                    popupPreviewX -= (int) (key.width * 2.5);
                }

                popupPreviewY += mPreviewHeight;
            }

            if (((Build.VERSION.SDK_INT >= 28) && (Settings.canDrawOverlays(mInputMethodService)))) {
                popupPreviewY = offset + key.y - mPreviewHeight - Const.mStatusBarHeight;
            }

            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(mPreviewHeight);
            mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY,
                    popupPreviewX, popupPreviewY);
            SecondChoice = tmp;
        } else {
            mPreviewPopup = null;
            SecondChoice = "";
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
                if ((mPreviewPopup != null) && (SecondChoice != null)) {
                    PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);

                    if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
                        onKey(-107, null);
                    } else {
                        onKey(SecondChoice.codePointAt(0), null);
                    }

                    if (mPreviewPopup.isShowing()) {
                        mPreviewPopup.dismiss();
                    }
                    mPreviewPopup = null;
                    SecondChoice = "";
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PPLog.releaseLog(TAG, "Zhuyin onCreate");
        Manager.copyCoreFileForZhuyin( mInputMethodService);
        isSoundFlag = false;
        if (mInputMethodService == null) {
            PPLog.debugLog(TAG, "mInputMethodService==null");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);


        PPLog.debugLog(TAG, "1 reInit");
        reInit();
    }

    @Override
    public void onInitializeInterface() {
        JNISDK_SKB.SkbDisconnect();

        String phoData = mInputMethodService.getApplicationInfo().dataDir
                + "/ppb5zy.bin";
        String phoAIData = mInputMethodService.getApplicationInfo().dataDir
                + "/ppb5zy_ai.bin";
        int iConnectResult = JNISDK_SKB.SkbConnect(phoData.getBytes(),
                phoAIData.getBytes());

        String tmp = "skbConnectResult=" + iConnectResult;
        PPLog.debugLog(TAG, tmp);

        super.onInitializeInterface();

        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_zhuyin_layout);

        mCandidateView.onInitialize(onbtnClickListener);
        mRelationView.onInitialize(onRelationBtnClickListener);
        initKeyIndex(zhuyinIndexCode);

        initKeyStyle(mCurrentKeyboard);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd, int candidatesStart,
                                  int candidatesEnd) {
        PPLog.debugLog(TAG, "onUpdateSelection");

        PPLog.debugLog(TAG, "oldSelStart = " + oldSelStart);
        PPLog.debugLog(TAG, "oldSelEnd = " + oldSelEnd);
        PPLog.debugLog(TAG, "newSelStart = " + newSelStart);
        PPLog.debugLog(TAG, "newSelEnd = " + newSelEnd);
        PPLog.debugLog(TAG, "candidatesStart = " + candidatesStart);
        PPLog.debugLog(TAG, "candidatesEnd = " + candidatesEnd);
        PPLog.debugLog(TAG, "mShowCandidate = " + mShowCandidate);
        // The cursor moved away from the composing text: commit it and reset.
        if ((candidatesEnd != candidatesStart) && (candidatesStart >= 0)
                && (candidatesEnd > 0)) {
            PPLog.debugLog(TAG, "check 1");
            if ((newSelStart != candidatesEnd) || (newSelEnd != candidatesEnd)) {

                InputConnection ic = mInputMethodService
                        .getCurrentInputConnection();
                PPLog.debugLog(TAG, "check 2, ic = " + ic);
                if (ic != null) {
                    ic.finishComposingText();
                }

                setStringLengthIsZero(mStringCandidates);

                reInit();
            }
        }
        PPLog.debugLog(TAG, "onUpdateSelection done");

        PPLog.debugLog("Alex 測試", "onUpdateSelection, 使用 mReletionView");

        if( mRelationView!=null)
        {
            if( mRelationView.getLayout() !=null)
            {
                if (mRelationView.getLayout().getChildCount() > 0) {
                    if( mRelationView.getLayout().getChildAt(0) != null) {
                        PPLog.debugLog(TAG, "mRelationView is shown? " + mRelationView.getLayout().getChildAt(0).isShown());
                    }
                }
            }
        }

    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        RelationModel.getInstance(mInputMethodService).initASWSDK(950);

        enableAllKeys();

        mInputView.setKeyboard(mCurrentKeyboard);
        mInputView.setOnTouchListener(this);

        super.onStartInputView(attribute, restarting);
    }

    @Override
    public void onFinishInput() {
        PPLog.debugLog(TAG, "on FinishInput");

        if ((mInputMethodService != null)
                && (mInputMethodService.getCurrentInputConnection() != null)) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }



        PPLog.debugLog(TAG, "5 reInit");
        reInit();

        super.onFinishInput();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        PPLog.debugLog(TAG, "onKey, primaryCode = " + primaryCode);
        switch (primaryCode) {
            case -5:
                if (handleBackspace()) {
                    super.onKey(primaryCode, keyCodes);
                }
                break;
            case -107:
                PPLog.debugLog(TAG, "切換到符號數字鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToSymbolKeyboard();
                break;

            case 9786:
                PPLog.debugLog(TAG, "切換到表情符號鍵盤");
                mInputMethodService.getCurrentInputConnection().finishComposingText();
                mInputMethodService.switchToEmojiKeyboard();
                break;

            default:
                int keyNumber = countDisableKeyNum(mKeyStatus, MAX_ZHUYIN_BTN_NUM);
                if (isFunctionKey(primaryCode)
                        && ((primaryCode != KEYCODE_SPACE) || (mPhoneticStr.length() <= 0) || (keyNumber == 40))) {
                    if ((primaryCode == KEYCODE_SPACE) && (mPhoneticStr.length() > 0)) {
                        // Space commits the first candidate.
                        if (mStringCandidates.length() > 0) {

                            String commit = mStringCandidates.substring(0, 1);

                            if (!ImeShareProcess.CheckEnableCompose()) {
                                mInputMethodService.getCurrentInputConnection()
                                        .beginBatchEdit();

                                mInputMethodService.getCurrentInputConnection()
                                        .deleteSurroundingText(
                                                mPhoneticStr.length(), 0);
                                mInputMethodService.getCurrentInputConnection()
                                        .commitText(commit, 1);
                                mInputMethodService.getCurrentInputConnection()
                                        .endBatchEdit();
                            } else {
                                mInputMethodService.getCurrentInputConnection().commitText(commit,
                                        1);
                            }

                            setStringLengthIsZero(mStringCandidates);

                            reInit();

                            {
                                if (setRelationOnCandidates(commit)) {
                                    mShowCandidate = true;
                                    mInputMethodService.setCandidatesViewShown(true);
                                } else {
                                    mShowCandidate = false;
                                }
                            }
                            return;
                        }
                    } else {
                        mInputMethodService.getCurrentInputConnection().finishComposingText();
                        super.onKey(primaryCode, keyCodes);
                    }
                    PPLog.debugLog(TAG, "6 reInit");
                    reInit();
                } else {
                    PPLog.debugLog(TAG, "handZhuyin keyNumber " + keyNumber);
                    if ((keyNumber == MAX_ZHUYIN_BTN_NUM)) {
                        clearZhuyinIndexArr();
                        setStringLengthIsZero(mPhoneticStr);
                        addKeyIndexToZhuyinIndexArray(primaryCode);
                    } else {
                        addKeyIndexToZhuyinIndexArray(primaryCode);
                    }
                    mShowCandidate = true;
                    getResultCandidates(primaryCode);
                    if (mCandidateView != null) {
                        mInputMethodService
                                .setCandidatesView(mCandidateView.getLayout());
                        mCandidateView
                                .SetCandidatePopupWindow(mStringCandidates);
                        mInputMethodService.setCandidatesViewShown(true);
                    }
                }

                break;
        }
    }

    private void addKeyIndexToZhuyinIndexArray(int primaryCode) {
        try {
            // After the first symbol, the '-' key stands for the '/' symbol.
            if ((mPhoneticStr != null) && (mPhoneticStr.length() != 0)
                    && (primaryCode == 45)) {
                primaryCode = 47;
            }
            char zhuyinIndex = getKeyindex(primaryCode);
            mZhuyinIndex[mInquiringKeyNum] = zhuyinIndex;

            if (zhuyinIndex != ZHUYIN_TONE_0) {
                mPhoneticStr
                        .append(consonantMap.get(String.valueOf((char) primaryCode)));
            } else {

                mPhoneticStr
                        .append(" ");
            }

            PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray mPhoneticStr len " + mPhoneticStr.length());
            mInquiringKeyNum++;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getResultCandidates(int primaryCode) {
        PPLog.debugLog(TAG, "setResultOnInputText() zhuyin");
        StringBuilder builder = new StringBuilder();

        try {
            PPLog.debugLog(TAG, "mPhoneticStr.length = " + mPhoneticStr.length());

            if ((mPhoneticStr != null) && (MAX_PHONETIC_NUM > mPhoneticStr.length())) {

                int zhuyinNumber = JNISDK_SKB.SkbGetResult(mZhuyinIndex,
                        mZhuyinCandidate, mKeyStatus);

                PPLog.debugLog(TAG, "zhuyinNumber = " + zhuyinNumber);
                if (zhuyinNumber > 0) {
                    mZhuyinNum = zhuyinNumber;

                    builder = builder.append(mZhuyinCandidate);
                    setStringLengthIsZero(mStringCandidates);

                    String rst = builder.substring(0, zhuyinNumber);

                    mStringCandidates.append(rst);

                    handleKey(mKeyStatus, MAX_ZHUYIN_BTN_NUM, true);

                    int keyNumber = countDisableKeyNum(mKeyStatus, MAX_ZHUYIN_BTN_NUM);
                    if (mPhoneticStr.length() >= 0
                            && keyNumber < MAX_ZHUYIN_BTN_NUM) {
                        ChangeKeySpaceLabel(2);
                    } else if (keyNumber >= MAX_ZHUYIN_BTN_NUM) {
                        ChangeKeySpaceLabel(1);
                    }
                    mInputView.invalidateAllKeys();

                    // All keys disabled: the syllable is complete, show the first candidate.
                    if (keyNumber == MAX_ZHUYIN_BTN_NUM) {
                        if (!ImeShareProcess.CheckEnableCompose()) {
                            mInputMethodService
                                    .getCurrentInputConnection()
                                    .deleteSurroundingText(
                                            (mPhoneticStr.length() - 1), 0);
                            setStringLengthIsZero(mPhoneticStr);
                            mPhoneticStr.append(String.valueOf(mStringCandidates.charAt(0)));
                        }

                            mInputMethodService.getCurrentInputConnection().setComposingText(
                                    String.valueOf(mStringCandidates.charAt(
                                            0)), 1);

                    } else {
                        PPLog.debugLog(TAG, "keyNumber = " + keyNumber);
                        if (!ImeShareProcess
                                .CheckEnableCompose()) {
                            String ft = consonantMap.get(String.valueOf((char) primaryCode));
                            if (primaryCode != DELETE) {
                                mInputMethodService.getCurrentInputConnection().setComposingText(ft, 1);
                            }
                        } else {
                            mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public int countDisableKeyNum(char[] arr, int arrCount) {
        int i = 0;
        int count = 0;
        for (i = 0; arrCount > i; i++) {
            if (arr[i] == '\0') {
                count++;
            }
        }


        return count;
    }

    public boolean handleBackspace() {

        PPLog.debugLog(TAG, "handleBackspace() zhuyin");
        int length = mPhoneticStr.length();

        try {
            if (isSoundFlag) {
                setStringLengthIsZero(mStringCandidates);
                mInputMethodService.getCurrentInputConnection().setComposingText("",
                        1);
                PPLog.debugLog(TAG, "7 reInit");
                reInit();
                isSoundFlag = false;
                return false;
            }

            if ((mPhoneticStr == null) || (mPhoneticStr.length() == 0)) {
                mInputMethodService.setCandidatesViewShown(false);
                setStringLengthIsZero(mStringCandidates);


                return true;
            }

            if (length > 1) {



                mPhoneticStr.delete(length - 1, length);

                if (mInquiringKeyNum > 0) {
                    mInquiringKeyNum--;
                    mZhuyinIndex[mInquiringKeyNum] = 0;
                }

                setStringLengthIsZero(mStringCandidates);

                mShowCandidate = true;
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection()
                            .deleteSurroundingText(1, 0);
                }

                getResultCandidates(DELETE);


                mCandidateView.SetCandidatePopupWindow(mStringCandidates);
            } else if (length == 1) {
                if (mInquiringKeyNum > 0) {
                    mZhuyinIndex[mInquiringKeyNum] = 0;
                    mInquiringKeyNum--;
                }
                setStringLengthIsZero(mStringCandidates);
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection()
                            .deleteSurroundingText(1, 0);
                }

                mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                PPLog.debugLog(TAG, "8 reInit");
                reInit();
                return false;
            } else {
                setStringLengthIsZero(mPhoneticStr);
                mInputMethodService.setCandidatesViewShown(false);
                return false;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public void reInit() {
        PPLog.debugLog(TAG, "reInit body");

        isSoundFlag = false;
        clearZhuyinIndexArr();
        handleKey(mKeyStatus, MAX_ZHUYIN_BTN_NUM, false);

        if (mCurrentKeyboard != null) {
            enableAllKeys();

        }
        ChangeKeySpaceLabel(0);

        super.reInit();
    }

    public void clearZhuyinIndexArr() {
        PPLog.debugLog(TAG, "clearZhuyinIndexArr");
        try {
            if (mZhuyinIndex.length > 0) {
                for (int i = 0; i < MAX_PHONETIC_NUM; ++i) {
                    mZhuyinIndex[i] = 0;
                }
            }
            mInquiringKeyNum = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public char getKeyindex(int primaryCode) {
        char keyCode = 0;
        char mappingCode = 0;
        try {

            int searchResult = searchKey(soundKey, SOUND_KEY_NUM,
                    (char) primaryCode);
            keyCode = (char) primaryCode;

            if (primaryCode >= (char) 97 && primaryCode <= (char) 122) {
                mappingCode = (char) primaryCode;
                mappingCode = (char) (mappingCode - 32);
                keyCode = (char) JNISDK_SKB.SkbGetKeyIndex(mappingCode);
            } else if (searchResult >= 0) {
                isSoundFlag = true;
                if ('3' == (keyCode)) {
                    keyCode = ZHUYIN_TONE_1;
                } else if ('4' == (keyCode)) {
                    keyCode = ZHUYIN_TONE_2;
                } else if ('6' == (keyCode)) {
                    keyCode = ZHUYIN_TONE_3;
                } else if ('7' == (keyCode)) {
                    keyCode = ZHUYIN_TONE_4;
                } else {
                    PPLog.debugLog(TAG, "ZHUYIN_TONE_0");
                    keyCode = ZHUYIN_TONE_0;
                }
            } else {
                mappingCode = (char) primaryCode;
                keyCode = (char) JNISDK_SKB.SkbGetKeyIndex(mappingCode);
            }
        } catch (Exception e) {
            keyCode = ' ';
            e.printStackTrace();
        }
        return keyCode;
    }

    // Sentinel search: the item is stored at arr[arrayCount], so arr needs one spare slot.
    public int searchKey(char[] arr, int arrayCount, char item) {
        int i = 0;
        try {
            arr[arrayCount] = item;
            while (item != arr[i]) {
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return (i < (arrayCount)) ? i : -1 ;
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentKeyboard;
    }

    public void enableAllKeys() {
        if (mCurrentKeyboard == null) {
            PPLog.debugLog(TAG, "enableAllKeys : mCurrentKeyboard = null");
            return;
        }

        try {
            ZenvetiaSkb.SkbKey key = null;
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int index = keyIndex[i];
                key = (ZenvetiaSkb.SkbKey) keys.get(index);

                key.mbEnable = true;

                if (key.codes[0] == 51) {
                    key.label = null;
                    key.icon = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_03_word_g);

                    key.iconPreview = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_03_word_popup);
                    if (key.iconPreview != null) {
                        key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                    }

                    key.mbEnable = false;
                } else if (key.codes[0] == 52) {
                    key.label = null;
                    key.icon = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_04_word_g);

                    key.iconPreview = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_04_word_popup);
                    if (key.iconPreview != null) {
                        key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                    }

                    key.mbEnable = false;
                } else if (key.codes[0] == 54) {
                    key.label = null;
                    key.icon = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_06_word_g);

                    key.iconPreview = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_06_word_popup);
                    if (key.iconPreview != null) {
                        key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                    }

                    key.mbEnable = false;
                } else if (key.codes[0] == 55) {
                    key.label = null;
                    key.icon = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_07_word_g);

                    key.iconPreview = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_07_word_popup);
                    if (key.iconPreview != null) {
                        key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                    }

                    key.mbEnable = false;
                } else if (key.codes[0] == 45) {
                    key.icon = mInputMethodService.getResources().getDrawable(
                            R.drawable.phonetic_btn_42_word);

                    key.iconPreview = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_42_word_popup_2);
                    if (key.iconPreview != null) {
                        key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                    }

                    key.mbEnable = true;
                } else {
                    key.icon = null;

                    key.label = mLabel[index];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleKey(char[] arrKeyStatus, int LenghtKeyStatus,
                          boolean booleanFlag) {
        PPLog.debugLog(TAG, "handleKey : Start");

        if (arrKeyStatus == null) {
            PPLog.debugLog(TAG, "handleKey : arrKeyStatus = null");
            return;
        }

        if (mCurrentKeyboard == null) {
            PPLog.debugLog(TAG, "handleKey : mCurrentKeyboard = null");
            return;
        }
        mBooleanFlag = booleanFlag;

        try {

            ZenvetiaSkb.SkbKey key = null;
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int index = keyIndex[i];
                key = (ZenvetiaSkb.SkbKey) keys.get(index);

                if (key == null) {
                    String sMessage = " i = " + i;
                    PPLog.debugLog(TAG, sMessage);
                    sMessage = "index = " + index;
                    PPLog.debugLog(TAG, sMessage);
                }

                if ((i == 0) && (arrKeyStatus[3] == '\u0001')) {
                    key.mbEnable = true;
                    SwitchZhuyinKeyIcon(key, true);
                } else if (arrKeyStatus[i] == '\0') {
                    key.label = null;
                    key.mbEnable = false;

                    SwitchZhuyinKeyIcon(key, false);
                } else {

                    key.mbEnable = true;
                    char primaryCode = (char) key.codes[0];

                    if ((primaryCode == '3')
                            || (primaryCode == '4')
                            || (primaryCode == '6')
                            || (primaryCode == '7')
                            || (primaryCode == '-')) {
                        key.icon = null;
                        key.label = null;
                        SwitchZhuyinKeyIcon(key, true);
                    } else {
                        key.label = mLabel[index];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PPLog.debugLog(TAG, "handleKey : End");
    }

    private void SwitchZhuyinKeyIcon(ZenvetiaSkb.SkbKey key, boolean iVisible) {
        final Context context = mInputMethodService;

        switch (key.codes[0]) {
            case ';':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_31_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_31_word_g);
                    key.mbEnable = false;
                }

                break;
            case ',':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_39_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;

                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_39_word_g);
                    key.mbEnable = false;
                }
                break;
            case '-':
                PPLog.debugLog(TAG, "45, mBooleanFlag = " + mBooleanFlag + ", bEnable = " + iVisible);
                if (iVisible) {
                    if (mBooleanFlag) {
                        key.icon = context.getResources().getDrawable(
                                R.drawable.phonetic_btn_41_word_1);
                        key.iconPreview = mInputMethodService.getResources()
                                .getDrawable(R.drawable.phonetic_btn_41_word_popup);
                        if (key.iconPreview != null) {
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                        }
                        mBooleanFlag = false;
                    } else {
                        key.icon = context.getResources().getDrawable(
                                R.drawable.phonetic_btn_41_word);
                    }
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word_g);
                    key.mbEnable = false;
                }
                break;
            case '.':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_40_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;

                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_40_word_g);
                    key.mbEnable = false;
                }
                break;
            case '/':
                PPLog.debugLog(TAG, "47");
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word);
                    key.iconPreview = mInputMethodService.getResources()
                            .getDrawable(R.drawable.phonetic_btn_41_word_popup);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word_g);
                    key.mbEnable = false;
                }
                break;
            case '0':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_10_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_10_word_g);
                    key.mbEnable = false;
                }
                break;
            case '1':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_01_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_01_word_g);
                    key.mbEnable = false;
                }
                break;
            case '2':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_02_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_02_word_g);
                    key.mbEnable = false;
                }
                break;
            case '3':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_03_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_03_word_g);
                    key.mbEnable = false;
                }

                break;
            case '4':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_04_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_04_word_g);
                    key.mbEnable = false;
                }
                break;
            case '5':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_05_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_05_word_g);
                    key.mbEnable = false;
                }
                break;
            case '6':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_06_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_06_word_g);
                    key.mbEnable = false;
                }
                break;
            case '7':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_07_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_07_word_g);
                    key.mbEnable = false;
                }
                break;
            case '8':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_08_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_08_word_g);
                    key.mbEnable = false;
                }
                break;
            case '9':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_09_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_09_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'a':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_22_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_22_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'b':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_36_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_36_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'c':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_34_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_34_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'd':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_24_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_24_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'e':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_14_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_14_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'f':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_25_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_25_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'g':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_26_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_26_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'h':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_27_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_27_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'i':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_19_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_19_word_g);
                    key.mbEnable = false;
                }

                break;
            case 'j':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_28_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_28_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'k':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_29_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_29_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'l':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_30_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_30_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'm':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_38_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_38_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'n':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_37_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_37_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'o':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_20_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_20_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'p':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_21_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_21_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'q':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_12_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_12_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'r':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_15_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_15_word_g);
                    key.mbEnable = false;
                }
                break;
            case 's':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_23_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_23_word_g);
                    key.mbEnable = false;
                }
                break;
            case 't':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_16_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_16_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'u':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_18_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_18_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'v':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_35_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_35_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'w':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_13_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_13_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'x':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_33_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_33_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'y':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_17_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;

                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_17_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'z':
                if (iVisible) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_32_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_32_word_g);
                    key.mbEnable = false;
                }
                break;
            default:
                break;
        }
    }
}
