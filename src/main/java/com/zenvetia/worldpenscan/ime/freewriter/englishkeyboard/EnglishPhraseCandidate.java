/*
 * Builds an English word prefix from keyboard input and offers matching words in the candidate
 * bar, all through static state shared by every handler. Key codes enter through
 * handlePharsePredicion, which commits digits and some punctuation at once but appends other
 * characters to mPhrasePrediction and runs a candidate search. The search asks JNISDK_HWR for a
 * packed buffer of words, splits it into a list and writes the list onto the bar's buttons.
 * Picking a candidate, space or delete then edits or resets the prefix. Each edit goes either
 * through composing text or through direct deletes and commits, as
 * ImeShareProcess.CheckEnableCompose() decides, and setService must run first because most methods
 * dereference mService.
 */
package com.zenvetia.worldpenscan.ime.freewriter.englishkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.ImeShareProcess;

import java.util.ArrayList;

/**
 * Handles English phrase prediction for the keyboard: tracks the typed prefix
 * and shows matching candidates in the candidate bar.
 */
public class EnglishPhraseCandidate {
	/**
	 * Sentinel code that onhandleDelete passes to handlePharsePredicion; being negative it matches
	 * neither the digit nor the punctuation test, so it reaches the prefix branch, where it is
	 * never appended but still re-runs the search.
	 */
	private static final int DELETE = -599;
	private static final String TAG = "EnglishPhraseCandidate";
	public static EditorInfo attribute;
	private static EnglishKeyboard mService = null;
	/**
	 * The word typed so far; empty means no word is in progress. It is cleared only by
	 * onEngPhraseReset.
	 */
	static String mPhrasePrediction = "";

	public static void setService(EnglishKeyboard service) {
		mService = service;
	}
	public static void onhandleDelete(){
	    	Log.i("ZenveTia", "******** onhandleDelete, ");
	    	// A one-character prefix is removed from the editor as a whole, either by emptying the
	    	// composing text or by deleting the characters before the cursor, and the word then
	    	// ends.
	    	if (mPhrasePrediction.length()== 1){
				Log.i("ZenveTia", "******** onhandleDelete, mPhrasePrediction.length() = 1");
	    		if(!ImeShareProcess.CheckEnableCompose()){
	    			mService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
	    		}else{
					mService.getCurrentInputConnection().setComposingText("", 1);
				}
				onEngPhraseReset();
	    	} else if (mPhrasePrediction.length() > 1 ){
				Log.i("ZenveTia", "******** onhandleDelete, mPhrasePrediction.length() > 1");
	    		// A longer prefix loses its last character, so "help" becomes "hel". In compose
	    		// mode the DELETE pass below rewrites the composing text to the shorter prefix.
	    		mPhrasePrediction = mPhrasePrediction.substring(0, mPhrasePrediction.length() - 1);
	    		if(!ImeShareProcess.CheckEnableCompose()){
	    			mService.getCurrentInputConnection().deleteSurroundingText(1, 0);
	    		}
	    		handlePharsePredicion(DELETE);	    		
	    	}else{
				Log.i("ZenveTia", "******** onhandleDelete, mPhrasePrediction.length() <= 0");
	    		// With no prefix, the key is sent as an ordinary delete to the editor.
	    		mService.keyDownUp(KeyEvent.KEYCODE_DEL);
	    	}
	    }
	    
	     /**
	      * The word is ended before the key's character is committed, so a space never joins the
	      * prefix.
	      */
	     public static void onhandleSpace( int primaryCode ){
		Log.i("ZenveTia", "******** onhandleSpace, ");
			onEngPhraseReset();
			mService.getCurrentInputConnection().commitText(String.valueOf((char)primaryCode), 1);			
	     }
	    
	     public static void onEngPhraseReset(){
		 	Log.i("ZenveTia", "******** onEngPhraseReset, mPhrasePrediction.length() = " + mPhrasePrediction.length());
		 	// finishComposingText is skipped when no word is in progress; the view is hidden and
		 	// the prefix cleared in either case.
		 	if (mPhrasePrediction.length()>0){
		 		mService.getCurrentInputConnection().finishComposingText();
		 	}
	    	mService.setCandidatesViewShown(false);
			mPhrasePrediction = "";
	    }
	    
	     /**
	      * Replaces the typed prefix with the clicked button's text, so "hel" becomes "hello "
	      * outside password fields.
	      */
	     public static void onEngPhraseCandidateClick(View v) {	    	
	    	Button btn = (Button)v;
	    	CharSequence cs = btn.getText();
	    	// Append a space after the chosen word unless the field is a password field
			int variation = mService.mAttribute.inputType & EditorInfo.TYPE_MASK_VARIATION;		
			String strSend;
			if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
				|| variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				|| variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD){
				strSend = cs.toString();
				
			} else {
				strSend = cs.toString()+" ";
				
			}
	    	// Direct mode deletes as many characters before the cursor as the prefix holds, which
	    	// assumes those are exactly the prefix letters; the batch makes the delete and commit
	    	// one editor change.
	    	if(!ImeShareProcess.CheckEnableCompose()){
    			mService.getCurrentInputConnection().beginBatchEdit();
    			mService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
    			mService.getCurrentInputConnection().commitText(strSend, 1);
    			mService.getCurrentInputConnection().endBatchEdit();
				log("ImeShareProcess.CheckEnableCompose() == " +ImeShareProcess.CheckEnableCompose());
    		}else{
    			mService.getCurrentInputConnection().setComposingText(strSend, 1);
				mService.getCurrentInputConnection().finishComposingText();
				log("ImeShareProcess.CheckEnableCompose() == " +ImeShareProcess.CheckEnableCompose());
    		}
	    	onEngPhraseReset();
	    }
	    
	     public static void handlePharsePredicion(int primaryCode){
		 	Log.i("ZenveTia", "******** handlePharsePredicion, primaryCode = " + primaryCode);
	    	String StrWord = String.valueOf((char)primaryCode);
	        // Codes 48 to 57 are ASCII '0' to '9'. They end any word in progress and are committed
	        // directly.
	        if(primaryCode>=48&&primaryCode<=57){
		    if (mPhrasePrediction.length()>=1){
	    		mService.getCurrentInputConnection().finishComposingText();
	    		onEngPhraseReset();
		    }
	    	mService.getCurrentInputConnection().commitText(StrWord, StrWord.length());	    		    	
	    }
	    else if(primaryCode==46||primaryCode==44||primaryCode==33||primaryCode==64||primaryCode==47||primaryCode==95||
	    		primaryCode==45||primaryCode==43||primaryCode==61||primaryCode==58||primaryCode==60||primaryCode==62||primaryCode==63||primaryCode==39){
	    	// The listed codes are the ASCII characters . , ! @ / _ - + = : < > ? and the
	    	// apostrophe, handled like digits.
	    	if (mPhrasePrediction.length()>=1){
	    		mService.getCurrentInputConnection().finishComposingText();
	    		onEngPhraseReset();
	    	}
	    	mService.getCurrentInputConnection().commitText(StrWord, StrWord.length());
	    }
	    else{	    	
	    	// Every other code extends the word. Compose mode shows the whole prefix as composing
	    	// text, while direct mode sets only the new character.
	    	mService.setCandidatesViewShown(true); 
            if(primaryCode!=DELETE)
            		mPhrasePrediction += StrWord;
            if(ImeShareProcess.CheckEnableCompose()){
    			mService.getCurrentInputConnection().setComposingText(mPhrasePrediction, 1);
    		}else{
    			if(primaryCode!=DELETE)
    			    mService.getCurrentInputConnection().setComposingText(StrWord, 1);
    		}
	    	searchEngHWPredictionString(mPhrasePrediction); 			
		}	    	
	}
	    
	     public static void searchEngHWPredictionString(String cs ){
		ArrayList<String> list = new ArrayList<String>();
		// A single-character prefix becomes its own only candidate, with no native call.
		if( cs.length() == 1 ){
			list.add( cs );
			SetCandidatePhrasePopupWindow( list );
			return;
		}
		char[] newPfefixString  = new char[1500];		
		char[] tmpkey           = null;
		tmpkey = MyCharSequenceToCharArray( cs );			
		// The prefix goes in zero-terminated, and the native call fills a 1500-char buffer with
		// candidate words.
		JNISDK_HWR.HWRGetCorrectPrefixString( tmpkey, newPfefixString, (short) 15, (short) 15 );
		int len = 0;
		String strDic = "";
		// Entries are preceded by a control character (1..0x1E); a zero ends the list
		for( int i = 0; ( i < 1500 ) && ( list.size() < 25 ); i++ )
		{
			// A character from 1 to 0x1E starts a new entry and flushes the one before it, and a
			// zero flushes and stops. Text before the first marker is dropped. For example,
			// {5,'h','e','l','l','o',3,'h','e','y',0} yields "hello" and "hey". At 25 entries the
			// loop stops, and any partial entry is lost.
			if( newPfefixString[i] <= 0x1E && newPfefixString[i] != 0 )
			{
				len = newPfefixString[i];
				if (strDic.length()>0)
					list.add( strDic );
				strDic = "";
			}
			else if (newPfefixString[i] == 0)
			{
				if (strDic.length()>0)
					list.add( strDic );
				break;
			}
			else if( len > 0 )
            {
				strDic += newPfefixString[i];
            }
		}
		// If nothing is parsed, the prefix itself is the candidate, so the bar is never left
		// empty.
		if( list.size() == 0 ){
			list.add( cs );
		}
		SetCandidatePhrasePopupWindow( list );
	}
	    
	     /**
	      * Fills the first min(button count, list size) buttons; words past the button count are
	      * dropped and unused buttons are blanked and hidden. Every child is cast to Button.
	      */
	     public static void SetCandidatePhrasePopupWindow( ArrayList<String> list ){
		HorizontalScrollView scrollview = (HorizontalScrollView) mService.mCandidatelayout.findViewById(R.id.EngHWCandidateScrollViewPhrase);
		LinearLayout ll = (LinearLayout) scrollview.getChildAt(0);
	    
	    WindowManager windowManager;	
		windowManager = (WindowManager)mService.getSystemService(Context.WINDOW_SERVICE);				
		
		int i = 0;
		for (i=0;i<ll.getChildCount() && i<list.size();i++){
			Button btn = (Button) ll.getChildAt(i);
			btn.setTextColor(Color.WHITE);
			btn.setSingleLine(true);
			btn.setTransformationMethod(null);
	        btn.setEllipsize(null);
			btn.setText(list.get(i).toString());
			btn.setVisibility(View.VISIBLE);
			// With width 0 the padding is half a twelfth of the display width, so a 1080-pixel
			// display gives 1080 / 12 * 0.5 = 45 pixels per side.
			int Padding = CaluButtonWidthPadding(0, 12);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
			btn.setLayoutParams(params);

			btn.setPadding(Padding, btn.getPaddingTop(), Padding, btn.getPaddingBottom());
		}
		for (;i<ll.getChildCount();i++){
			Button btn = (Button) ll.getChildAt(i);
			btn.setText("");
			btn.setVisibility(View.GONE);
		}
		// Scrolls back to the start so the first candidate is visible.
		scrollview.scrollTo(0, 0);

	}
	     
	     /**
	      * Returns a copy with one trailing zero, so "abc" gives {'a','b','c',0}. Empty input
	      * gives null.
	      */
	     private static char[] MyCharSequenceToCharArray( CharSequence cs ){
		char[] tmpkey;
		if( cs.length() == 0 ){
			tmpkey = null;
		}
		else{
			tmpkey = new char[cs.length() + 1];
			for( int i = 0; i < cs.length() + 1; i++ ){
				tmpkey[i] = (char) 0;
			}
			for( int i = 0; i < cs.length(); i++ ){
				tmpkey[i] = cs.charAt( i );
			}
		}
		return tmpkey;
	}
	     /**
	      * The integer division runs before the 0.5 multiply. A nonzero width returns 10 percent
	      * of it, so 200 gives 20.
	      */
	     private static int CaluButtonWidthPadding(int width, int buttoncount){
		WindowManager wm = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
		if(width == 0)
			return (int)(wm.getDefaultDisplay().getWidth()/buttoncount*0.5);
		else
			return (int)(0.1*width);
	}
	    
	    
	     /**
	      * The body is empty, so messages passed here produce no output.
	      */
	     private static void log( final String msg ) {
	}
}
