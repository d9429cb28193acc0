/*
 * Shows two pages of symbol keys, switches between them, and commits symbols to the current input
 * connection, including paired brackets with the cursor left between the halves. When the keyboard
 * is opened from the Chinese keyboard, five punctuation codes are swapped for other code points on
 * a normal press. In either mode, a long press on those keys shows the other form in a popup
 * preview, and the touch listener on the key view commits it when the finger lifts. mCurrentSkb
 * tracks the page on screen and is what long-press lookups and getKeyboard use. onFinishInputView
 * clears the view and both pages, and onKey rebuilds a missing page on demand.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Const;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

public class SymbolKeyboard extends BaseKeyboard implements View.OnTouchListener
{
	private static final String TAG = "SymbolKeyboard";

	ZenvetiaSkb mSymbolSkb1;
	ZenvetiaSkb mSymbolSkb2;

	/**
	 * The page attached to the view; it is assigned only by setKeyboardTo and cleared on finish.
	 */
	ZenvetiaSkb mCurrentSkb;

	ZenvetiaSkbView mInputView;

	/**
	 * The key with code 10 on the current page, looked up again on every page switch so
	 * refreshEnterKeyIcon updates the key actually shown.
	 */
	ZenvetiaSkb.SkbKey mEnterKey;

	@Override
	public void onStartInputView( EditorInfo attribute, boolean restarting )
	{
		// The view and both pages are rebuilt on every start. The view must exist before
		// setKeyboardTo runs, because that method ignores calls while mInputView is null.
		mInputView = ( ZenvetiaSkbView ) mInputMethodService.getLayoutInflater().inflate( R.layout.keyboard_view, null );
		mSymbolSkb1 = new ZenvetiaSkb( mInputMethodService, R.xml.symbols_page1 );
		mSymbolSkb2 = new ZenvetiaSkb( mInputMethodService, R.xml.symbols_page2 );

		mInputView.setOnKeyboardActionListener( this );
		// The touch listener lets onTouch see the finger lift that commits a long-press choice.
		mInputView.setOnTouchListener( this );

		if ( Settings.getUIStyle( mInputMethodService ) == 0 )
		{
			mInputView.mBackground = mInputMethodService.getResources().getDrawable( R.drawable.funbtn_select_img );
		}

		initKeyStyle( mSymbolSkb1 );
		initKeyStyle( mSymbolSkb2 );

		setKeyboardTo( mSymbolSkb1 );

		mInputMethodService.setInputView( mInputView );

		super.onStartInputView( attribute, restarting );
	}

	@Override
	public void onKey( int code, int[] keyCodes )
	{
		// 先處理與 mSymbolSkb1 與 mSymbolSkb2 切換相關的功能鍵，
		// 再交給 isFunctionKey 處理
		if ( code == -108 )
		{
			mInputMethodService.symbolSwitchBack();
		}
		else if ( code == -300 )
		{
			// A page is recreated and styled when null, so setKeyboardTo is not handed a null
			// page, which it would silently ignore.
			if ( mSymbolSkb1 == null )
			{
				mSymbolSkb1 = new ZenvetiaSkb( mInputMethodService, R.xml.symbols_page1 );
				initKeyStyle( mSymbolSkb1 );
			}

			PPLog.releaseLog( TAG, "切換到一號符號鍵盤" );
			setKeyboardTo( mSymbolSkb1 );
		}
		else if ( code == -301 )
		{
			if ( mSymbolSkb2 == null )
			{
				mSymbolSkb2 = new ZenvetiaSkb( mInputMethodService, R.xml.symbols_page2 );
				initKeyStyle( mSymbolSkb2 );
			}

			PPLog.releaseLog( TAG, "切換到二號符號鍵盤" );
			setKeyboardTo( mSymbolSkb2 );
		}
		else if ( !isFunctionKey( code ) )
		{
			// Each bracket code commits both halves and then sends one left-arrow press. With
			// commitText's position 1 the cursor first lands after the closing half, and the arrow
			// moves it back between the two.
			if ( code == 0x007D ) // {}大括號
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( "{}" ), 1 );
				mInputMethodService.getCurrentInputConnection().getTextBeforeCursor( 1, 0 );
				mInputMethodService.sendDownUpKeyEvents( KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else if ( code == 0x005D ) // []中括號
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( "[]" ), 1 );
				mInputMethodService.getCurrentInputConnection().getTextBeforeCursor( 1, 0 );
				mInputMethodService.sendDownUpKeyEvents( KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else if ( code == 0x0D30 ) // 「」括號
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( "「」" ), 1 );
				mInputMethodService.getCurrentInputConnection().getTextBeforeCursor( 1, 0 );
				mInputMethodService.sendDownUpKeyEvents( KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else if ( code == 0x0F30 ) // 『』括號
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( "『』" ), 1 );
				mInputMethodService.getCurrentInputConnection().getTextBeforeCursor( 1, 0 );
				mInputMethodService.sendDownUpKeyEvents( KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else if ( code == 0x1130 ) // 【】括號
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( "【】" ), 1 );
				mInputMethodService.getCurrentInputConnection().getTextBeforeCursor( 1, 0 );
				mInputMethodService.sendDownUpKeyEvents( KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else if ( code == 0x0B30 ) // 《》括號
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( "《》" ), 1 );
				mInputMethodService.getCurrentInputConnection().getTextBeforeCursor( 1, 0 );
				mInputMethodService.sendDownUpKeyEvents( KeyEvent.KEYCODE_DPAD_LEFT );
			}
			else
			{
				// Remapping applies only when the keyboard came from the Chinese keyboard; for
				// example, code 44 becomes 65292 before being committed, and any other code passes
				// through unchanged.
				if ( mBoolFromChineseKeyBoard )
				{
					if ( code == 33 || code == 44 || code == 63 || code == 58 || code == 59 )
					{
						switch ( code )
						{
						case 44:
							code = 65292;
							break;

						case 63:
							code = 65311;
							break;

						case 33:
							code = 65281;
							break;

						case 58:
							code = 65306;
							break;

						case 59:
							code = 65307;
							break;

						}
					}

				}

				// The cast keeps the low 16 bits; every remapped value is below 65536, so none is
				// truncated.
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( ( char ) code ), 1 );
			}
		}

		super.onKey( code, keyCodes );
	}

	private boolean isLandscape()
	{
		PPLog.releaseLog( TAG, "isLandscape" );
		return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The popup height is twice the key height at medium density and above, and also in landscape
	 * at low density, but only 1.5 times the key height in portrait at low density. For example, a
	 * 60 px key gives 120 px, or 90 px in low-density portrait. Returns 0 when no window manager
	 * is available.
	 */
	private int getPreviewheightDevcesDensityDpi( PenKeyboard.Key key )
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = ( WindowManager ) mInputMethodService.getSystemService( Context.WINDOW_SERVICE );
		if ( wm != null )
		{
			wm.getDefaultDisplay().getMetrics( dm );

			int density = dm.densityDpi;
			int value;
			if ( density >= DisplayMetrics.DENSITY_HIGH )
			{
				value = isLandscape() ? key.height : key.height;
			}
			else if ( density < DisplayMetrics.DENSITY_HIGH && density >= DisplayMetrics.DENSITY_MEDIUM )
			{
				value = isLandscape() ? key.height : key.height;
			}
			else
			{
				// 低密度直向時不加倍
				if ( !isLandscape() )
				{
					return ( int ) ( key.height * 1.5 );
				}
				value = key.height;
			}
			return value * 2;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Picks the alternate text for the pressed key, closes any preview already showing, and shows
	 * a new one above the key. The chosen text is kept in SecondChoice for onTouch to commit when
	 * the finger lifts.
	 */
	public void onLongPress( int primaryCode )
	{
		final String aLongKey;

		// Outside the Chinese keyboard, the five keys offer their other character form. From the
		// Chinese keyboard, onKey already commits the remapped code on a normal press, so the long
		// press offers the plain key code instead.
		if ( !mBoolFromChineseKeyBoard )
		{
			switch ( primaryCode )
			{
			case '!':
				aLongKey = "！";
				break;
			case ',':
				aLongKey = "，";
				break;
			case '?':
				aLongKey = "？";
				break;
			case ':':
				aLongKey = "：";
				break;
			case ';':
				aLongKey = "；";
				break;
			default:
				aLongKey = "";
				break;
			}
		}
		else
		{
			if ( primaryCode == 33 || primaryCode == 44 || primaryCode == 63 || primaryCode == 58 || primaryCode == 59 )
			{
				aLongKey = String.valueOf( ( char ) primaryCode );
			}
			else
			{
				aLongKey = "";
			}
		}

		// Any existing preview is closed and its pending text cleared first, so at most one
		// preview is on screen.
		if ( mPreviewPopup != null && mPreviewPopup.isShowing() )
		{
			mPreviewPopup.dismiss();
			mPreviewPopup = null;
			SecondChoice = "";
		}

		PPLog.debugLog( TAG, "出現第二按鍵 : " + aLongKey + " mInputView = " + mInputView );

		// Keys with no alternate, or a missing view, skip the popup; the else branch clears any
		// pending choice.
		if ( !aLongKey.isEmpty() && mInputView != null )
		{
			// The key is looked up on the page currently shown, so mCurrentSkb must already be
			// set.
			ZenvetiaSkb.SkbKey key = ( ZenvetiaSkb.SkbKey ) mCurrentSkb.searchKey( primaryCode );

			mPreviewPopup = new PopupWindow( mInputView );

			// On Android P and later, with overlay permission, the popup uses the overlay window
			// type; its Y position is recomputed for that case below.
			if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays( mInputMethodService ) )
			{
				mPreviewPopup.setWindowLayoutType( WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY );
			}

			LayoutInflater inflate = ( LayoutInflater ) mInputView.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			mPreviewPopup.setInputMethodMode( PopupWindow.INPUT_METHOD_NOT_NEEDED );

			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 )
			{
				mPreviewPopup.setAttachedInDecor( false );
			}

			if ( inflate == null )
			{
				return;
			}
			mPreviewText = ( TextView ) inflate.inflate( R.layout.keyboard_key_preview, null );

			ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT );
			mPreviewText.setLayoutParams( vParams );
			mPreviewText.setTextColor( Color.BLACK );
			mPreviewText.setCompoundDrawables( null, null, null, null );
			mPreviewText.setText( aLongKey );

			// 自動調整文字大小
			int expected_size = ( int ) mInputView.getLongPressKeySize( aLongKey );

			// Both branches use the same pixel size; only multi-character text is drawn bold.
			if ( aLongKey.length() > 1 )
			{
				mPreviewText.setTextSize( TypedValue.COMPLEX_UNIT_PX, expected_size );
				mPreviewText.setTypeface( Typeface.DEFAULT_BOLD );
			}
			else
			{
				mPreviewText.setTextSize( TypedValue.COMPLEX_UNIT_PX, expected_size );
				mPreviewText.setTypeface( Typeface.DEFAULT );
			}

			PPLog.debugLog( TAG, "******** expected_size = " + expected_size );

			// Measures the preview as an exact square of expected_size pixels per side.
			int mMeasurespec = View.MeasureSpec.makeMeasureSpec( expected_size, View.MeasureSpec.EXACTLY );
			mPreviewText.measure( mMeasurespec, mMeasurespec );

			mPreviewTextSizeLarge = ( int ) mPreviewText.getTextSize();
			PPLog.debugLog( TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge );

			mPreviewPopup.setContentView( mPreviewText );

			int popupHeight = getPreviewheightDevcesDensityDpi( key );

			// The position starts at the key's corner, moves up by the popup height and down by
			// the view's preview offset, then shifts into window coordinates. For example, key.y
			// 200, popupHeight 120 and mPreviewOffset 10 give 90 before the window offset is
			// added.
			int popupPreviewX = key.x - mPreviewText.getPaddingLeft() + 0;
			int popupPreviewY = key.y - popupHeight + mInputView.mPreviewOffset;

			PPLog.debugLog( "20170921DevLogA", "SymbolKeyboard.onLongPress, mInputView = " + mInputView );
			popupPreviewX += mInputView.mOffsetInWindow[0];
			popupPreviewY += mInputView.mOffsetInWindow[1];

			int[] offsets = new int[2];
			mInputView.getLocationOnScreen( offsets );
			int mOffseth = offsets[1];

			// The width covers the key plus the text's left and right padding, and is never less
			// than 1 pixel.
			int popupWidth2 = Math.max( 1, key.width + mPreviewText.getPaddingLeft() + mPreviewText.getPaddingRight() );

			// 如果預覽的顯示高度是小於 0 的，設置一個新的
			// 避免獲取到負值
			if ( popupPreviewY + mOffseth < 0 )
			{
				if ( key.x + key.width <= mInputView.getWidth() / 2 )
				{
					popupPreviewX += ( int ) ( key.width * 2.5 );
				}
				else
				{
					popupPreviewX -= ( int ) ( key.width * 2.5 );
				}

				popupPreviewY += popupHeight;
			}

			if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays( mInputMethodService ) )
			{
				// In overlay mode, Y is rebuilt from the view's screen position minus the status
				// bar height. This replaces the value computed above, including the top-edge
				// correction, and leaves X unchanged.
				popupPreviewY = mOffseth + key.y - popupHeight - Const.mStatusBarHeight;
			}

			// The popup takes no touches, so the finger's events keep going to the key view and
			// onTouch sees the lift.
			mPreviewPopup.setTouchable( false );
			mPreviewPopup.setWidth( popupWidth2 );
			mPreviewPopup.setHeight( popupHeight );
			mPreviewPopup.showAtLocation( mInputView, Gravity.NO_GRAVITY, popupPreviewX, popupPreviewY );

			// 重設第二按鍵內容
			SecondChoice = aLongKey; // 預留資料，手指放起來時要輸出字元

		}
		else
		{
			// Clearing SecondChoice here keeps a later ACTION_UP from committing text for a key
			// with no alternate.
			mPreviewPopup = null;
			SecondChoice = "";
		}
	}

	private void setKeyboardTo( ZenvetiaSkb skb )
	{
		PPLog.releaseLog( TAG, "setKeyboardTo, mInputView = " + mInputView + ", skb = " + skb );
		// When either the page or the view is null, the call does nothing, and the current page
		// and enter key stay as they were.
		if ( skb == null || mInputView == null )
		{
			return;
		}

		// The current page changes before the enter key lookup, so the key with code 10 is
		// searched on the newly attached page.
		mCurrentSkb = skb;
		mInputView.setKeyboard( mCurrentSkb );

		// Enter 鍵 ('\n')
		mEnterKey = ( ZenvetiaSkb.SkbKey ) mCurrentSkb.searchKey( 10 );
		refreshEnterKeyIcon();
	}

	@Override
	public View getInputView()
	{
		return mInputView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard()
	{
		return mCurrentSkb;
	}

	@Override
	public void onFinishInputView( boolean finishingInput )
	{
		// After this, getInputView and getKeyboard return null until the next start.
		mInputView = null;
		mCurrentSkb = null;
		mSymbolSkb1 = null;
		mSymbolSkb2 = null;

		super.onFinishInputView( finishingInput );
	}

	/**
	 * Only ACTION_UP with a preview pending consumes the event and commits SecondChoice; every
	 * other case returns false, so the key view still handles the touch.
	 */
	@Override
	public boolean onTouch( View v, MotionEvent event )
	{

		switch ( event.getAction() )
		{
		case MotionEvent.ACTION_UP:

			PPLog.debugLog( TAG, "手指已經離開 : " + SecondChoice );

			if ( mPreviewPopup != null )
			{

				if ( SecondChoice != null && !SecondChoice.isEmpty() )
				{
					// For a one-char choice, a position of 1 leaves the cursor right after the
					// committed text.
					mInputMethodService.getCurrentInputConnection().commitText( SecondChoice, SecondChoice.length() );
					PPLog.debugLog( TAG, "******** commitText secondChoice = " + SecondChoice );
				}

				if ( mPreviewPopup.isShowing() )
				{
					mPreviewPopup.dismiss();
				}

				// The preview reference and text are cleared even when the popup was no longer
				// showing, so one lift commits at most once.
				mPreviewPopup = null;
				SecondChoice = "";

				return true;
			}
			else
			{
				return false;
			}
		// A new press, or a touch outside, closes any preview and drops its pending text without
		// committing it.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_OUTSIDE:

			if ( mPreviewPopup != null && mPreviewPopup.isShowing() )
			{
				mPreviewPopup.dismiss();
			}

			mPreviewPopup = null;
			SecondChoice = "";

			return false;

		default:
			return false;
		}
	}

	/**
	 * Symbols are committed directly, so there is no composing text to reset.
	 */
	@Override
	public void resetComposingText()
	{
	}
}
