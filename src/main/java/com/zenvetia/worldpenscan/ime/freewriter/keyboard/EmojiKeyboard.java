/*
 * Each time the input view starts, a fresh view is inflated, the recent list and the saved page
 * are read, and showPage builds the keyboard for that page. showPage and onKey share mPage,
 * mRecentEmoji and mRecentCount. onKey relies on onStartInputView having created the view and the
 * keyboard, and onFinishInputView drops both.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.worldpenscan.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.List;

/**
 * Emoji keyboard: page 0 holds the most recently used emoji, the other pages fixed sets. A key
 * commits its emoji; -300/-301 turn the page, -108 goes back to the keyboard the user came from.
 * The recent emoji and the last page are kept in Settings.
 */
public class EmojiKeyboard extends BaseKeyboard
{
	private static final int KEYCODE_BACK = -108;
	private static final int KEYCODE_PREVIOUS_PAGE = -300;
	private static final int KEYCODE_NEXT_PAGE = -301;
	private static final int MAX_RECENT_EMOJI = 36;
	/**
	 * Index 0 is the recent page; page turns follow this order and wrap around.
	 */
	private static final int[] PAGES = { R.xml.emoji_page0, R.xml.emoji_page1, R.xml.emoji_page2, R.xml.emoji_page3 };

	ZenvetiaSkbView mInputView;
	ZenvetiaSkb mEmojiSkb;
	private int mPage = 1;
	private String[] mRecentEmoji = new String[ MAX_RECENT_EMOJI ];
	private int mRecentCount = 0;

	@Override
	public void onStartInputView( EditorInfo attribute, boolean restarting )
	{
		mInputView = ( ZenvetiaSkbView ) mInputMethodService.getLayoutInflater().inflate( R.layout.keyboard_view, null );
		if ( Settings.getUIStyle( mInputMethodService ) == 0 )
		{
			mInputView.mBackground = mInputMethodService.getResources().getDrawable( R.drawable.funbtn_select_img );
		}
		mInputView.setOnKeyboardActionListener( this );

		// Fills the array and returns how many entries it holds.
		mRecentCount = Settings.read_recent_emoji( mInputMethodService, mRecentEmoji, MAX_RECENT_EMOJI );
		int page = Settings.read_page_emoji( mInputMethodService );
		// Without a saved page the recent page opens only when it has something.
		showPage( page >= 0 ? page : ( mRecentCount > 0 ? 0 : 1 ) );

		mInputMethodService.setInputView( mInputView );
		super.onStartInputView( attribute, restarting );
	}

	private void showPage( int page )
	{
		// Wraps in both directions: -1 becomes 3 and 4 becomes 0. Adding the length keeps the
		// remainder non-negative.
		mPage = ( page + PAGES.length ) % PAGES.length;
		// A new keyboard is built on every turn, so the recent page's blank keys start blank and
		// take the current list.
		mEmojiSkb = new ZenvetiaSkb( mInputMethodService, PAGES[ mPage ] );
		if ( mPage == 0 )
		{
			fillRecentPage();
		}
		initKeyStyle( mEmojiSkb );
		mInputView.setKeyboard( mEmojiSkb );
		// Saved on every turn so the next start reopens this page.
		Settings.save_page_emoji( mInputMethodService, mPage );
	}

	// The blank keys (code 0) of page 0 take the recent emoji, most recent first.
	private void fillRecentPage()
	{
		List< PenKeyboard.Key > keys = mEmojiSkb.getKeys();
		int index = 0;
		for ( PenKeyboard.Key key : keys )
		{
			if ( key.codes[ 0 ] != 0 )
				continue;
			if ( index < mRecentCount )
			{
				// onKey rebuilds the committed text from this single code point.
				key.codes = new int[] { mRecentEmoji[ index ].codePointAt( 0 ) };
				key.label = mRecentEmoji[ index ];
				index++;
			}
			else
			{
				// Unfilled blanks are disabled, so the view fades them and drops their code.
				key.mbEnable = false;
			}
		}
	}

	private void addRecent( String emoji )
	{
		// At most 35 older entries follow the new one, keeping 36 in all.
		int count = Math.min( mRecentCount, MAX_RECENT_EMOJI - 1 );
		String[] recent = new String[ MAX_RECENT_EMOJI ];
		recent[ 0 ] = emoji;
		int n = 1;
		// Skips a duplicate of the new emoji. For example, [A, B, C] with B tapped becomes [B, A,
		// C], and a full list that gets a new X loses its oldest entry.
		for ( int i = 0; i < mRecentCount && n <= count; i++ )
		{
			if ( !emoji.equals( mRecentEmoji[ i ] ) )
				recent[ n++ ] = mRecentEmoji[ i ];
		}
		mRecentEmoji = recent;
		mRecentCount = n;
		Settings.save_recent_emoji( mInputMethodService, mRecentEmoji, mRecentCount );
	}

	@Override
	public void onKey( int code, int[] keyCodes )
	{
		if ( code == KEYCODE_BACK )
		{
			mInputMethodService.emojiSwitchBack();
			return;
		}
		else if ( code == KEYCODE_PREVIOUS_PAGE || code == KEYCODE_NEXT_PAGE )
		{
			showPage( mPage + ( code == KEYCODE_NEXT_PAGE ? 1 : -1 ) );
			return;
		}
		else if ( code > 0 && !isFunctionKey( code ) )
		{
			// Code points above U+FFFF become a surrogate pair of two chars.
			String emoji = new String( Character.toChars( code ) );
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			if ( ic != null )
			{
				ic.commitText( emoji, 1 );
			}
			// Recorded even when there is no input connection.
			addRecent( emoji );
			return;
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
		return mEmojiSkb;
	}

	@Override
	public void onFinishInputView( boolean finishingInput )
	{
		mInputView = null;
		mEmojiSkb = null;
		super.onFinishInputView( finishingInput );
	}

	@Override
	public void resetComposingText()
	{
	}
}
