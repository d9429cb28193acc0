/*
 * Provides a phone-number keypad for the input method. Each time the input view starts, it
 * inflates a fresh key view, loads the phone layout, styles it and installs it as the service's
 * input view, then defers to the base class. Key presses that are not function keys are committed
 * straight to the current input connection, with two special codes rewritten to a comma and a
 * semicolon. The view and layout are dropped when the input view finishes, so getInputView and
 * getKeyboard return null between sessions.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

public class PhoneKeyboard extends BaseKeyboard
{
	private static final int KEYCODE_PHONE_W = 0x57;
	private static final int KEYCODE_PHONE_P = 0x50;

	ZenvetiaSkbView mInputView;
	ZenvetiaSkb mPhoneSkb;

	@Override
	public void onStartInputView( EditorInfo attribute, boolean restarting )
	{
		// A new view and layout are built on every start, so nothing from a previous session
		// carries over.
		mInputView = ( ZenvetiaSkbView ) mInputMethodService.getLayoutInflater().inflate( R.layout.keyboard_view, null );
		mPhoneSkb = new ZenvetiaSkb( mInputMethodService, R.xml.phone_mode2 );

		// Only UI style 0 replaces the view's background drawable; other styles leave mBackground
		// as the view set it.
		if ( Settings.getUIStyle( mInputMethodService ) == 0 )
		{
			mInputView.mBackground = mInputMethodService.getResources().getDrawable( R.drawable.funbtn_select_img );
		}

		initKeyStyle( mPhoneSkb );
		mInputView.setKeyboard( mPhoneSkb );
		mInputView.setOnKeyboardActionListener( this );
		mInputMethodService.setInputView( mInputView );

		super.onStartInputView( attribute, restarting );
	}

	@Override
	public void onKey( int code, int[] keyCodes )
	{
		// Function keys are not committed here, but every code, function or not, still reaches
		// super.onKey afterwards.
		if ( !isFunctionKey( code ) )
		{
			if ( code == KEYCODE_PHONE_P )
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( ',' ), 1 );
			}
			else if ( code == KEYCODE_PHONE_W )
			{
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( ';' ), 1 );
			}
			else
			{
				// The cast keeps only the low 16 bits of code, so each code is committed as one
				// char.
				mInputMethodService.getCurrentInputConnection().commitText( String.valueOf( ( char ) code ), 1 );
			}
		}

		super.onKey( code, keyCodes );
	}

	@Override
	public View getInputView()
	{
		return mInputView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard()
	{
		return mPhoneSkb;
	}

	@Override
	public void onFinishInputView( boolean finishingInput )
	{
		mInputView = null;
		mPhoneSkb = null;

		super.onFinishInputView( finishingInput );
	}

	/**
	 * Keys are committed directly, so there is no composing text to reset.
	 */
	@Override
	public void resetComposingText()
	{
	}
}
