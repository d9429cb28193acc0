/*
 * Horizontal scroll container for the candidate buttons that reports drag position back to its
 * CandidateController, which setService must attach before touch events arrive. While disabled, it
 * consumes touches without scrolling.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.zenvetia.ppbasicsupport.PPLog;

public class CandidateView extends HorizontalScrollView {
	
	private static final String TAG = "CandidateView";	
	private CandidateController mService;
		
	public CandidateView(Context context) {
		super(context);		
	}

	public CandidateView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public void setService(CandidateController service) {		
		mService = service;
	}

	@Override
	public int computeHorizontalScrollRange() {	     		
		return super.computeHorizontalScrollRange();	     	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		PPLog.releaseLog(TAG, "onTouchEvent");
		if (!isEnabled()) {         
			return true;         
		}
         
		switch (ev.getAction()) {         
		     
			case MotionEvent.ACTION_DOWN:
				super.onTouchEvent(ev);	
				return super.onTouchEvent(ev);
		     
			// During a drag, toggles page buttons by scroll position, grows the strip within two
			// view widths of the end and records the button under the scroll offset.
			case MotionEvent.ACTION_MOVE:
				if(getScrollX()== 0){
					mService.setFrontBtn(false);
				}
				else if(getScrollX() == computeHorizontalScrollRange()-getWidth()){
					mService.setNextBtn(false);
				}
				else{
					mService.setFrontBtn(true);
					mService.setNextBtn(true);	
				}
				if(getScrollX()>= computeHorizontalScrollRange()-(getWidth()*2))
				{
					mService.addButtonToScrollView();
				}
				mService.setCurrentBtn(getScrollX());
				super.onTouchEvent(ev);
			    return super.onTouchEvent(ev);
		     
			// Returns without passing the up event to the scroll view, so its own release handling
			// does not run.
			case MotionEvent.ACTION_UP:
				invalidate();
				return true;
         
			default:
				break;
		}
         
		return super.onTouchEvent(ev);
	}

	public void frontPage(){
		PPLog.releaseLog(TAG, "frontPage");
		pageScroll(View.FOCUS_LEFT);				
	}

	public void nextPage(){
		PPLog.releaseLog(TAG, "nextPage");
		pageScroll(View.FOCUS_RIGHT);
	}

}
