/*
 * A keyboard view that handles long presses before the base PenKeyboardView. For some key codes it
 * plays click feedback and sends a substitute code to the action listener. For others it hands the
 * press to the active keyboard object of the FreeWriterIme context, matched by identity. A press
 * that no branch consumes falls through to the base handling. The view also redraws its keys when
 * a touch ends, drives scrolling from a Scroller, and toggles the per-key mbEnable flag.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.worldpenscan.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.List;

public class ZenvetiaSkbView extends PenKeyboardView{
	private static final String TAG = "ZenvetiaSkbView";
	
	private static final int KEYCODE_DOUBLE_LONG_PRESS = 45;
	private SoundManager mSoundManager = null;
	private Vibrator mVibrator = null;
	
	private ZenvetiaSkb mNumberKeyboard = null;
	private Context mContext = null;
	private Scroller mScroller;

	public ZenvetiaSkbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mSoundManager = SoundManager.getInstance(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mScroller = new Scroller(context);
	}

	public ZenvetiaSkbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSoundManager = SoundManager.getInstance(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mScroller = new Scroller(context);
	}

	@Override
	protected boolean onLongPress(PenKeyboard.Key key) {
		// Only the key's first code is examined, both here and in every branch below.
		int HideKeyCode = mContext.getResources().getInteger(R.integer.hide_keyboard);
		// These three branches consume the press and send a replacement code with null key codes,
		// so the base popup is not shown.
		if (key.codes[0] == HideKeyCode) {
			PlaySoundAndVibrate();
			getOnKeyboardActionListener().onKey(-110, null);
			return true;
		} else if(key.codes[0] == -201){
			PlaySoundAndVibrate();
			getOnKeyboardActionListener().onKey(-100, null);
			return true;
		} else if(key.codes[0] == -106){
			PlaySoundAndVibrate();
			getOnKeyboardActionListener().onKey(-100, null);
			return true;
		} else if (key.codes[0] == 45) {
			// The cast requires the context to be the FreeWriterIme; the keyboards are compared by
			// identity with its fields.
			FreeWriterIme ime = (FreeWriterIme) mContext;
			if (ime.mCurrentKeyboard == ime.mZhuyinKeyboard) {
				((Zhuyin)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] == -107) {
			FreeWriterIme ime = (FreeWriterIme) mContext;
			if (ime.mCurrentKeyboard == ime.mZhuyinKeyboard) {
				((Zhuyin)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mCangjieKeyboard) {
				((Cangjie)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mQKCangjieKeyboard) {
				((Cangjie)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mPinyinKeyboard) {
				((Pinyin)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mEnglishKeyboard) {
				((EnglishKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mFullscreenHandwriteKeyboard) {
				((FullscreenHandwriteKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mGridHandwriteKeyboard) {
				((GridHandwriteKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] >= 48 && key.codes[0] <= 57) { // 0~9
			FreeWriterIme ime = (FreeWriterIme) mContext;
			
			if (ime.mCurrentKeyboard == ime.mEnglishKeyboard) {
				((EnglishKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] == 44 || key.codes[0] == 46) { // ,.
			FreeWriterIme ime = (FreeWriterIme) mContext;
			if (ime.mCurrentKeyboard == ime.mEnglishKeyboard) {
				((EnglishKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			} else if (ime.mCurrentKeyboard == ime.mSymbolKeyboard) {
				// On the symbol keyboard only 44 is handled here; 46 falls through.
				if (key.codes[0] == 44) {
					((SymbolKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
					return true;
				}
			}
		} else if (key.codes[0] == 33 || key.codes[0] == 58 || key.codes[0] == 59 || key.codes[0] == 63) { // ! : ; ?
			FreeWriterIme ime = (FreeWriterIme) mContext;
			if (ime.mCurrentKeyboard == ime.mSymbolKeyboard) {
				((SymbolKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] == -1) {
			FreeWriterIme ime = (FreeWriterIme) mContext;
			
			if (ime.mCurrentKeyboard == ime.mEnglishKeyboard) {
				((EnglishKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] == -52) {
			FreeWriterIme ime = (FreeWriterIme) mContext;
			
			if (ime.mCurrentKeyboard == ime.mEnglishKeyboard) {
				((EnglishKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] == 65292 || key.codes[0] == 12290) {
			FreeWriterIme ime = (FreeWriterIme) mContext;
			
			// Both handwriting variants are handled through their shared HandwriteKeyboard type.
			if (ime.mCurrentKeyboard == ime.mFullscreenHandwriteKeyboard || ime.mCurrentKeyboard == ime.mGridHandwriteKeyboard) {
				((HandwriteKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		} else if (key.codes[0] == -401 || key.codes[0] == -800) {
			FreeWriterIme ime = (FreeWriterIme) mContext;
			if (ime.mCurrentKeyboard == ime.mFullscreenHandwriteKeyboard || ime.mCurrentKeyboard == ime.mGridHandwriteKeyboard) {
				((HandwriteKeyboard)ime.mCurrentKeyboard).onLongPress(key.codes[0]);
				return true;
			}
		}
		
		// Applies only when the shown keyboard is the same object as mNumberKeyboard; the popup is
		// set to the key's own character before the base long press runs.
		if (getKeyboard() == mNumberKeyboard) {
			if (key.codes[0] == 'P') {
				key.popupCharacters = "P";
			} else if (key.codes[0] == '0') {
				key.popupCharacters = "0";
			}
		}
		return super.onLongPress(key);
	}
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Every event is consumed regardless of the base result, and on ACTION_UP all keys are
		// redrawn.
		super.onTouchEvent(me);
		
		if (me.getAction() == MotionEvent.ACTION_UP) {
			invalidateAllKeys();
		}
		return true;
	}

	public boolean GetKeySoundEnable() {
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// A silent or vibrate ringer mode mutes the key sound; any other mode allows it.
		if (audioMgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
			return false;
		else if (audioMgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			return false;
		return true;
	}
	
	public void PlaySoundAndVibrate()
	{
		// Sound needs both the user setting and a ringer mode that allows it.
		if (Settings.getKeySound(mContext) && GetKeySoundEnable())
		{
			mSoundManager.playKeyDown();
		}
				
		// The vibrate setting is a numeric string of milliseconds, and "0" disables vibration. For
		// example, "40" gives vibrate(40). A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if (!Settings.getVibrate(mContext).equals("0")) {
			int mVibValue = Integer.valueOf(Settings.getVibrate(mContext)).intValue();
			mVibrator.vibrate(mVibValue);
		}
	}
	@Override
	public void computeScroll(){
		// While the scroll is running, each pass moves the view and posts a redraw, which calls
		// computeScroll again until the Scroller finishes.
		if(mScroller.computeScrollOffset()){
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
	
	@Override
	public void setEnabled(boolean eb){
		super.setEnabled(eb);
		// Every key of the current keyboard gets the same flag, along with the view's own enabled
		// state.
		if(mKeyboard != null){
			List<PenKeyboard.Key> keyList = mKeyboard.getKeys();
			for(int i=0;i<keyList.size();i++){
				PenKeyboard.Key key = keyList.get(i);
				key.mbEnable = eb;
			}
		}
	}
	/**
	 * Changes only keys whose first code matches, and leaves the view's enabled state untouched;
	 * duplicate codes are all updated.
	 */
	public void setEnabled(int keycode,boolean eb){
		if(mKeyboard != null){
			List<PenKeyboard.Key> keyList = mKeyboard.getKeys();
			for(int i=0;i<keyList.size();i++){
				PenKeyboard.Key key = keyList.get(i);
				if(key.codes[0]==keycode)
					key.mbEnable = eb;
			}
		}
	}
}
