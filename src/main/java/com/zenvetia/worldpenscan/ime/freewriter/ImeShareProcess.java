package com.zenvetia.worldpenscan.ime.freewriter;

import android.text.InputType;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ppbasicsupport.PPLog;

public class ImeShareProcess 
{
	private static final String TAG = "ImeShareProcess";
	
	private static FreeWriterIme mService;
    
	/**
	 * Whether the compose check still has to be run.
	 */
    public static boolean mIsFirstCheck = true;
	
	
	/**
	 * Cached result of CheckEnableCompose, valid only while mIsFirstCheck is false.
	 */
	private static Boolean mIsCompose = true;	
	
	/**
	 * Must be called before CheckEnableCompose, which dereferences mService without a null check.
	 */
	public static void setService(FreeWriterIme aService)
	{		
		mService = aService;		
	}
	
	/**
	 * Check the composing handle properly or not.
	 * @return true if composing text can be used in the current editor
	 */
	public static boolean CheckEnableCompose()
	{		
		if( mIsFirstCheck == false )
		{
			return mIsCompose;
		}
		
		/** strPreview : editor text after inserting a composing space
		 *  strNext    : editor text after inserting another composing space
		 */
		String strPreview = "";
		String strNext = "";
		int inputType = mService.mEditorInfo.inputType & InputType.TYPE_MASK_VARIATION;
		
		if( inputType != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS )
		{//enable compose for non email-address fields.			
			mIsCompose = true;
			mIsFirstCheck = false;
			return mIsCompose;
		}			
		
    	final ExtractedTextRequest extractedTextRequest = new ExtractedTextRequest();
	    final InputConnection inputConnection = mService.getCurrentInputConnection();

	    // The batch edit keeps the probe edits from being shown to the editor one by one; every
	    // path below must reach endBatchEdit.
	    inputConnection.beginBatchEdit();
	    inputConnection.setComposingText(" ", 1);

	    final ExtractedText extractedTextPrev = inputConnection.getExtractedText(extractedTextRequest, 1);
		inputConnection.setComposingText(" ", 1);
		final ExtractedText extractedTextNext = inputConnection.getExtractedText(extractedTextRequest, 1);			

		if (extractedTextPrev != null && extractedTextPrev.text != null) {
			strPreview = extractedTextPrev.text + "";
    	}
		if (extractedTextNext != null && extractedTextNext.text != null) {
			strNext = extractedTextNext.text + "";
    	}
		
		PPLog.debugLog(TAG, "CheckEnableCompose strNext=" + strNext + ",strPreview=" + strPreview);

		// Equal lengths, for example "a " and "a ", mean the second space replaced the first; "a "
		// and "a  " mean it was appended.
		if( strPreview.length() == strNext.length() )
    	{//length isn't changed: composing replaces the text properly
    		// Clears the probe space from the composing region.
    		inputConnection.setComposingText("", 0);
    		mIsCompose = true;
    	}
		else
    	{
    		// Removes both probe spaces left before the cursor.
    		inputConnection.deleteSurroundingText(2, 0);
    		mIsCompose = false;
    	}
	    
	    inputConnection.endBatchEdit();
		mIsFirstCheck = false;
	    
	    return mIsCompose;
	}
	 
}
