package com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.FreeWriterIme;
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.worldpenscan.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.List;

public abstract class ChineseBaseKeyBoard extends BaseKeyboard
{
	private final static String TAG = "ChineseBaseKeyBoard";
	
	protected static final int KEY_SPACE_STATE_SPACE = 0;
	protected static final int KEY_SPACE_STATE_COMPOSED = 1;
	protected static final int KEY_SPACE_STATE_TONE_1 = 2;
	protected static int mKeySpaceState = 0;
	
	protected static final int DELETE = -599;
	protected static final int KEYCODE_COMMA = 65292; // 65292 is the fullwidth comma
	protected static final int KEYCODE_PERIOD = 12290; // 12290 is the ideographic full stop
	protected static final int KEYCODE_ENTER = 10;
	protected static final int KEYCODE_SPACE = 32;
	protected static final int KEYCODE_PAUSE = 12289; // 12289 is Chinese Pause
	
	private static final short	 MAX_PHRASE		= 1024;
	static char[] 			 mPhrase;
	private static final int MAX_KEY_NUM = 40;	
	
	protected ZenvetiaSkbView mInputView = null;
	
	// Composing string
	protected StringBuilder mStringCandidates = new StringBuilder();
	protected StringBuilder mPhoneticStr =  new StringBuilder();
	protected int 			mInquiringKeyNum = 0;
	
	// Candidate Views
	protected CandidateController mCandidateView;
	protected CandidateController mRelationView;
	
	// Input attributes
	private EditorInfo mAttribute;
	
	// Current Keyboard
	public ZenvetiaSkb mCurrentKeyboard;
	
	// Input setting
	boolean mShowCandidate = false;
	
	char[] mKeyStatus = new char[47];
	
	protected int[] keyIndex = null;
	protected CharSequence mLabel[] = new CharSequence[MAX_KEY_NUM];
	
	
// ==========================================================================
// Set string length zero.
// ==========================================================================
	public void setStringLengthIsZero(StringBuilder str)
	{
		try
		{
			if(str != null)
			{
				if(str.length() != 0)
					str.setLength(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	@Override
	public void onInitializeInterface() 
	{
		PPLog.debugLog(TAG, "onInitializeInterface");

		mInputView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.chineseboardview, null);
		if (Settings.getUIStyle(mInputMethodService) == 0)
			mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
		mInputView.setOnKeyboardActionListener(this);
		mCandidateView = new CandidateController();
		mRelationView = new CandidateController();
		PPLog.debugLog("Dev 測試","ChineseBaseKeyBoard.onInitializeInterface, mRelationView 已經配置.");
		
		mCandidateView.setService(this);
		mRelationView.setService(this);

		WindowManager mWM = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE); 
		DisplayMetrics metrics = new DisplayMetrics();
		mWM.getDefaultDisplay().getMetrics(metrics);
		
		if(mCandidateView.getLayout() != null)
		{
			CandidateView horizontalScrollView= (CandidateView) 
					mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
			LinearLayout ll = (LinearLayout)horizontalScrollView.findViewById(R.id.linearLayout1);
			
			for( int i= 0 ; i<ll.getChildCount(); i++)
			{
				 unbindDrawables((Button) ll.getChildAt(i));
			}
			ll.removeAllViews();
		}

		if( mRelationView.getLayout() != null) 
		{
			CandidateView horizontalScrollView= (CandidateView) 
					mRelationView.getLayout().findViewById(R.id.ChineseCandidateScrollView);	
			LinearLayout ll = (LinearLayout)horizontalScrollView.findViewById(R.id.linearLayout1);
			 
			 for( int i= 0 ; i<ll.getChildCount(); i++)
			 {
				 unbindDrawables((Button) ll.getChildAt(i));
			 }
			 ll.removeAllViews();
		}
		super.onInitializeInterface();
	}

	protected void initKeyIndex(final char[] vChar)
	{
		if(keyIndex == null)
			keyIndex  = new int[vChar.length];
		List<PenKeyboard.Key> keylist = mCurrentKeyboard.getKeys();
		if(mLabel.length < keylist.size())
			mLabel = new CharSequence[keylist.size()];
		for(int i=0;i<vChar.length;i++)
		{
			for(int j=0;j<keylist.size();j++)
			{
				PenKeyboard.Key k = keylist.get(j);
				if((char)k.codes[0] == vChar[i])
				{
					keyIndex[i] = j;
					mLabel[j]=k.label;
					j=keylist.size(); 
				}
			}
		}
	}	
	
	
	
	public void reInit()
	{

		setStringLengthIsZero(mPhoneticStr);
		setStringLengthIsZero(mStringCandidates);

		mInputMethodService.setCandidatesViewShown(false);
		if(mInputView == null)
		{
			mInputView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.chineseboardview, null);
			if (Settings.getUIStyle(mInputMethodService) == 0)
				mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
			mInputView.setOnKeyboardActionListener(this);
		}
		mInputView.invalidateAllKeys();
		
		for(int i=0;i<mKeyStatus.length;i++)
		{
			mKeyStatus[i] = '\u0001';
		}
		

		
		if (mCandidateView != null)
		{
			PPLog.debugLog(TAG, "mCandidateView = " + mCandidateView.toString() + " real view = " + mCandidateView.getLayout());
    		mInputMethodService.setCandidatesView(mCandidateView.getLayout());
		}
	}


	
	
	public boolean setRelationOnCandidates(CharSequence lastPhrase)
	{
		PPLog.debugLog(TAG, "setRelationOnCandidates");
		mInputMethodService.setCandidatesView(mRelationView.getLayout());
		RelationModel relationModel = RelationModel.getInstance(mInputMethodService);
		String relateCharList[] = relationModel.getAssociate(String.valueOf(lastPhrase.charAt(0)));
		
		// 處理associate候選字
		if(relateCharList != null)
		{
			PPLog.debugLog(TAG, "relations result set");
			mRelationView.setRelationData(relateCharList);
			return true;
		}
		return false;
	}	
	
	@Override
	public FreeWriterIme getIME()
	{
		return mInputMethodService;
	}
	
	@Override
	public void onStartInputView	(EditorInfo attribute, boolean restarting)
	{		
		setKeyBoardSource(true);
		
		// 在中文鍵盤啟動時設定語音開關
		boolean voicePreferenceEnable = true;
		if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE))
			voicePreferenceEnable = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
		else
			voicePreferenceEnable = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);

		enableVoice(mCurrentKeyboard,voicePreferenceEnable);

		mAttribute = attribute;

		super.onStartInputView(attribute, restarting);
		mInputView.closing();

		mInputMethodService.setCandidatesView(mCandidateView.getLayout());
		mInputMethodService.setInputView(mInputView);
		
		mInputMethodService.setCandidatesViewShown(false);

		setStringLengthIsZero(mPhoneticStr);
		setStringLengthIsZero(mStringCandidates);
		// 進輸入法後要判斷一次
		ImeShareProcess.mIsFirstCheck = true;
	}

	public void onFinishInputView(boolean finishingInput) 
	{
		PPLog.debugLog(TAG, "onFinishInputView");
				
		if (mCandidateView != null)
	    {
			CandidateView horizontalScrollView= (CandidateView)
					  mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);

			LinearLayout ll = (LinearLayout)horizontalScrollView.findViewById(R.id.linearLayout1);
			PPLog.debugLog(TAG, "******** mCandidateView.getLayout() = "+mCandidateView.getLayout() + " horizontalScrollView = " + horizontalScrollView);
			PPLog.debugLog(TAG, "******** ll = "+ll);
			  
			for( int i= 0 ; i<ll.getChildCount(); i++)
			{
				 unbindDrawables((Button) ll.getChildAt(i));
			 }
				
			ll.removeAllViews();
	    }
		 mCandidateView = null;

		 PPLog.debugLog("Dev 測試","onFinishInputView, 正在釋放 mRelationView 的資源");			 
		 if(mRelationView != null)
		 {
			 CandidateView horizontalScrollView= (CandidateView) 
					 mRelationView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
			 	
			 LinearLayout ll = (LinearLayout)horizontalScrollView.findViewById(R.id.linearLayout1);
			 
			 for( int i= 0 ; i<ll.getChildCount(); i++)
			 {
				 unbindDrawables((Button) ll.getChildAt(i));
			 }
			 ll.removeAllViews();
		 }
		 
		 
		 mRelationView  = null;
		 
		 PPLog.debugLog("Dev 測試","ChineseBaseKeyBoard.onFinishInputView, 已經將 mRelationView 設置為 null.");
		 		 		
	}

	private void unbindDrawables(View view)
	{
    if (view.getBackground() != null)
    {
	       view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup)
	    {
	       for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	       {
	           unbindDrawables(((ViewGroup) view).getChildAt(i));
	       }
	       ((ViewGroup) view).removeAllViews();
	    }
	 }	
	
	@Override
	public void onFinishInput() 
	{
		mInputView.closing();
		
		// 不需要的 Canddiate 如果佔有資源應該要消除
		mInputView = null;
		mCurrentKeyboard = null;

		 JNISDK_SKB.SkbDisconnect();
	     JNISDK_ASW.PhraseDisconnect();	
	}	

	@Override
	public void onDestroy()
	{
		JNISDK_SKB.SkbDisconnect();
		super.onDestroy();
	}

	@Override
	public void resetComposingText()
	{
		PPLog.releaseLog(TAG, "resetComposingText");
		
		
		reInit();
		
	}
	
	protected void ChangeKeySpaceLabel(int state)
	{
		if(mCurrentKeyboard == null)
			return;
		PenKeyboard.Key key = mCurrentKeyboard.searchKey(KEYCODE_SPACE);
		if(key == null)
			return;
		
		mKeySpaceState = state;
		switch(state)
		{
			case KEY_SPACE_STATE_SPACE:
				key.label = mInputMethodService.getString(R.string.key_space);
				break;
			case KEY_SPACE_STATE_COMPOSED:
				key.label = mInputMethodService.getString(R.string.key_composed);
				break;
			case KEY_SPACE_STATE_TONE_1:
				key.label = mInputMethodService.getString(R.string.key_tone_1);
				break;
			default:
				key.label = mInputMethodService.getString(R.string.key_space);
				break;
		}
	}
}
