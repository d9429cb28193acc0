/*
 * Drives a horizontal strip of candidate buttons for the keyboard, filled either with single
 * characters (one code point per button) or with phrases, and paged with previous and next
 * buttons. setService must come first to supply the keyboard and window manager; an onInitialize
 * overload then inflates the layout and creates the first buttons, after which setData and
 * setRelationData fill the strip or reset it. mStringCandidates, mBtnCount, mCurBtn and mAddBtn
 * are shared between filling, paging and growing the strip. CandidateView calls back into
 * setFrontBtn, setNextBtn, addButtonToScrollView and setCurrentBtn while the user drags.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.handwrite.HandwriteKeyboard;

import java.util.ArrayList;

public class CandidateController {
	
	// Basic
	private WindowManager mWm;	
	/**
	 * Inflated candidate layout; null until onInitialize runs, and addButtonToScrollView(int)
	 * looks up the scroll view through it.
	 */
	private LinearLayout mCandidateLayout;	
	/**
	 * Scroll container whose child linearLayout1 holds every candidate button.
	 */
	private CandidateView mHorizontalScrollView;	
	/**
	 * Supplies the input method service used for inflating, styling and resources; set by
	 * setService.
	 */
	private BaseKeyboard mKeyboard = null; 
	/**
	 * Last text given to the strip; its length is compared with mBtnCount to decide whether more
	 * buttons are needed.
	 */
	private StringBuilder mStringCandidates;
	private final String TAG = "ChineseCandidate";
	
	/**
	 * Set while addButtonToScrollView refills after growing, so the refill keeps the current
	 * scroll position and page-button state instead of jumping back to the start.
	 */
	public boolean mAddBtn = false;
	/**
	 * Number of children in linearLayout1, refreshed after each batch of buttons is created.
	 */
	protected int mBtnCount = 0;
	/**
	 * Click handler given to candidate buttons, including buttons created later when the strip
	 * grows.
	 */
	public View.OnClickListener mListener;
		
	private Button mPreviousPageBtn;				//left side button of scrollview
	private Button mNextPageBtn;	                //right side button of scrollview
	public EditorInfo attribute;
	
	// index of the first candidate button of the current page
	private int mCurBtn = 0;
	
	private float mScale = 0;
	
	/**
	 * View with id layout inside the inflated layout; relayout and redraw are requested on it
	 * after its contents change.
	 */
	private View mCandRootView = null;

	public CandidateController() {		
	}

	/**
	 * Must run before onInitialize, because mKeyboard and mWm are read there; a null keyboard
	 * clears mKeyboard and leaves the window manager unchanged.
	 */
	public void setService(BaseKeyboard keyboard){
		PPLog.debugLog(TAG, "setService");
		mKeyboard = keyboard;
		if(null!=keyboard)
			setWindowManager((WindowManager)keyboard.getIME().getSystemService(Context.WINDOW_SERVICE));
	}	
	
	public LinearLayout getLayout(){
		return mCandidateLayout;
	}

	public void setPageButtonVisibility(boolean isVisible){
		if (isVisible) {
			mPreviousPageBtn.setVisibility(View.VISIBLE);
			mNextPageBtn.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the scroll strip can take the freed width.
			mPreviousPageBtn.setVisibility(View.GONE);
			mNextPageBtn.setVisibility(View.GONE);
		}
	}

	public void onInitialize(View.OnClickListener listener){		
		mListener = listener;						
		mCandidateLayout = (LinearLayout)mKeyboard.getIME().getLayoutInflater().inflate(R.layout.chinesekeyboard_candidate, null);		
		mCandRootView = mCandidateLayout.findViewById(R.id.layout);
		
		mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
		mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);
		mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
		mNextPageBtn.setOnClickListener(onPageBtnClickListener);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		mWm.getDefaultDisplay().getMetrics(outMetrics);
		int nWndW = outMetrics.widthPixels;
		
		int textSize = (int)mKeyboard.getIME().getResources().getDimension(R.dimen.chinese_candidate_font_size);	
		int defaultcandicatetextnumber = nWndW / textSize;
		// Creates 30 empty buttons; mCandidateLayout and mListener must already be set, since the
		// new buttons are found through the first and take the second.
		addButtonToScrollView(30);
		
		mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
		mHorizontalScrollView.setService(this);
		
		LinearLayout subLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
		// Counts every child of linearLayout1, not only the buttons just added.
		mBtnCount = subLayout.getChildCount();
		PPLog.debugLog(TAG, "mBtnCount = " + mBtnCount);		
		Typeface tf = Typeface.DEFAULT;
		
		for(int i = 0 ; i < mBtnCount ; i++){
			Button PageButton = (Button)subLayout.getChildAt(i);
			PageButton.setTypeface(tf);
			PageButton.setOnClickListener(listener);
		}
		
		mAddBtn = false;
	}	
	
	/**
	 * Same setup as the other overload, but the caller picks how many buttons to create and the
	 * typeface is left as styled.
	 */
	public void onInitialize(View.OnClickListener listener,int numberofcandidatebtn){
		mListener = listener;		
		mCandidateLayout = (LinearLayout)mKeyboard.getIME().getLayoutInflater().inflate(R.layout.chinesekeyboard_candidate, null);
		
		mCandRootView = mCandidateLayout.findViewById(R.id.layout);
		mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
		mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);
		mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
		mNextPageBtn.setOnClickListener(onPageBtnClickListener);
		
		mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
		mHorizontalScrollView.setService(this);
		
		addButtonToScrollView(numberofcandidatebtn);
		
		LinearLayout subLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
		mBtnCount = subLayout.getChildCount();
		PPLog.debugLog(TAG, "mBtnCount = " + mBtnCount);
		
		for(int i=0;i<mBtnCount;i++){
			Button PageButton = (Button)subLayout.getChildAt(i);
			PageButton.setOnClickListener(listener);
		}
		
		mAddBtn = false;
	}

	
	/**
	 * Adds empty candidate buttons to the candidate scroll view.
	 * @param CandidateSize number of buttons to add
	 */
	public void addButtonToScrollView(int CandidateSize){
		InputMethodService inputService = mKeyboard.getIME();
		CandidateView sv = (CandidateView) mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
		LinearLayout modelLinearLayout = (LinearLayout) sv.findViewById(R.id.linearLayout1);
				
		for(int i = 0; i < CandidateSize; i++) {
			Button PageButton = new Button(new ContextThemeWrapper(inputService, R.style.Key_Style), null,
					R.style.Key_Style);
			
			PageButton.setTransformationMethod(null);
			PageButton.setSingleLine();
			PageButton.setEllipsize(null);
			PageButton.setOnClickListener(mListener);
			
			PageButton.setText("");
			PageButton.setVisibility(View.VISIBLE);
			PageButton.setBackgroundDrawable(inputService.getResources().getDrawable(
                    R.drawable.key_group_normal_img));
			
			PageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));

			PageButton.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.FILL_PARENT));		
			modelLinearLayout.addView(PageButton);
		}
	}
	
	/**
	 * Clears the strip for an empty result: buttons keep their space but are hidden, the scroll
	 * returns to the start and both page buttons are disabled.
	 */
	private void reset()
	{ 
		PPLog.releaseLog(TAG,"reset");
				
		LinearLayout subLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
		for(int i = 0 ; i < subLayout.getChildCount(); i++){
			Button PageButton = (Button)subLayout.getChildAt(i);			
			PageButton.setText("");
			PageButton.setVisibility(View.INVISIBLE);			
		}
					
		mHorizontalScrollView.scrollTo(0, 0);
		mHorizontalScrollView.setSmoothScrollingEnabled(true);		
		// Disabled, CandidateView consumes touches without scrolling until new data re-enables it.
		mHorizontalScrollView.setEnabled(false);
		mCurBtn = 0;
		
		setNextBtn(false);		
		setFrontBtn(false);

		mAddBtn = false;
		
		if (null != mCandRootView) {
			PPLog.debugLog(TAG, "***** request layout, postInvalidate");
			mCandRootView.requestLayout();
			mCandRootView.postInvalidate();
		}
	}
	
	public void setFrontBtn(Boolean enable){
		mPreviousPageBtn.setEnabled(enable);	
	}
	
	public void setNextBtn(Boolean enable){
		mNextPageBtn.setEnabled(enable);	
	}
	
	/**
	 * Grows the strip by 60 buttons when the current text holds more entries than there are
	 * buttons; handwriting keyboards never grow. It expects an earlier fill to have set
	 * mStringCandidates. Example: 30 buttons and 45 characters give 90 buttons, and the refill
	 * shows all 45.
	 */
	public void addButtonToScrollView() {
		PPLog.debugLog(TAG, "addButtonToScrollView");
		if(mKeyboard instanceof HandwriteKeyboard) return;	
		
		if (mStringCandidates.length() > mBtnCount) { 
			
			// Raised before the refill so SetCandidatePopupWindow keeps the user's scroll
			// position; that method clears the flag again.
			mAddBtn = true;
			LinearLayout subLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);	
			
			for(int i = 0; i < 60; i++) {
				
				
				Button PageButton = new Button(new ContextThemeWrapper(mKeyboard.getIME(), R.style.Key_Style), null,
					R.style.Key_Style);		
				PageButton.setTransformationMethod(null);
				PageButton.setSingleLine();
				PageButton.setEllipsize(null);
				
				PageButton.setText("");
				PageButton.setVisibility(View.VISIBLE);
				
				PageButton.setBackgroundDrawable(mKeyboard.getIME().getResources().getDrawable(R.drawable.key_group_normal_img));
				
				PageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
						
				PageButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.FILL_PARENT));

				PageButton.setOnClickListener(mListener);				
				subLayout.addView(PageButton);

			}
			mBtnCount =subLayout.getChildCount();
						
			// Set candidate text again after add the button
			SetCandidatePopupWindow(mStringCandidates);
		}
	}

	/**
	 * Also records the display's scaled density in mScale.
	 */
	private void setWindowManager(WindowManager wm) {
		PPLog.debugLog(TAG, "setWindowManager");
		
		mWm = wm;
		
		DisplayMetrics mMetrics = new DisplayMetrics();
		
		mWm.getDefaultDisplay().getMetrics(mMetrics);
		mScale = mMetrics.scaledDensity;
	}
	
	/**
	 * A null array resets the strip; otherwise each code point of the array goes on its own button
	 * and touch scrolling is re-enabled.
	 */
	public void setData(char[] data)
	{
		PPLog.debugLog(TAG, "******** setData, data = " +  data);
		PPLog.debugLog(TAG,"setData");
		
		if(data!=null)
		{
			String aString = String.valueOf(data);
			PPLog.debugLog(TAG,"setData, src.length() = " + aString.length());
			StringBuilder sbBuilder = new StringBuilder();
			sbBuilder.append(aString);
			PPLog.debugLog(TAG, "******** setData, sbBuilder = " +  sbBuilder);
			SetCandidatePopupWindow(sbBuilder);
			
			mHorizontalScrollView.setEnabled(true);
		}
		else
		{
			PPLog.debugLog(TAG, "no result calling result");
			reset();
		}		
	}
	
	//Set relation phrase data
	public void setRelationData(String[] data) {
		if(data!=null)
		{
			ArrayList<String> Phrases = new ArrayList<String>();
			
			for(int i=0;i<data.length;i++)
			{
				// Only the first 30 phrases are kept; for 45 phrases, entries 30 to 44 are
				// dropped.
				if(i<30){//Max Phase Candidate is 30
					Phrases.add(data[i]);
				}
				else
					break;
			}
			
			SetCandidatePhrasePopupWindow(Phrases);
			mHorizontalScrollView.setEnabled(true);
		}
		else
		{
			reset();
		}
	}
	
	/**
	 * Walks the text one code point at a time, so a high surrogate followed by a low surrogate
	 * shares one button. Example: "A", an emoji pair and "B" is length 4 but codePointCount 3,
	 * giving three buttons while index moves 0, 1, 3, 4.
	 */
	@SuppressWarnings("deprecation")
	public void SetCandidatePopupWindow(StringBuilder srcBuilder)
	{
		mStringCandidates = srcBuilder;

		PPLog.debugLog(TAG,"SetCandidatePopupWindow Size " + srcBuilder.length());
		LinearLayout subLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
		
		PPLog.debugLog(TAG, "******** SetCandidatePopupWindow, srcBuilder.length=" + srcBuilder.length());
		String aString = srcBuilder.toString();	
		/* SurrogatePairs */
		int nlength = aString.length();
		
		int candNum = aString.codePointCount(0, nlength);
		char []data = aString.toCharArray();		
		
		PPLog.debugLog(TAG,"********setCandidatePopupWindow, codePointCount = " +candNum);
		char  a = 0;
		int index = 0;
		int i = 0;
		int totalBtnWidth = 0;
		// Stops at the smaller of button count and code point count; entries beyond the buttons
		// wait until addButtonToScrollView adds more.
		for(; i < subLayout.getChildCount() && i < candNum; i++) {

			Button PageButton = (Button)subLayout.getChildAt(i);
			a = data[index] ;
			char b = 0;
			if (Character.isHighSurrogate(a))
			{
				if (Character.isLowSurrogate(data[index + 1]))
				{
					++index;
					b = data[index];
				}
			};
			
			index++;
			if (b != 0)
			{
				int codecpoint = Character.toCodePoint(a, b);
				char[] dataa = Character.toChars(codecpoint);
				PageButton.setText(String.valueOf(dataa));
			} 
			else 
			{
				PageButton.setText(String.valueOf(a));
			}
			
			PageButton.setVisibility(View.VISIBLE);
			PageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
			CaluButtonWidthPadding(0, 12);
			PageButton.setLayoutParams(new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT, 
                     LinearLayout.LayoutParams.FILL_PARENT));
			// An unspecified measure gives each button its natural width, summed to decide whether
			// the list overflows the visible width.
			PageButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalBtnWidth += PageButton.getMeasuredWidth();
		}
		
		// Unused buttons become GONE so the scroll range covers only the shown candidates.
		for(; i < subLayout.getChildCount(); i++) 
		{
			Button PageButton = (Button)subLayout.getChildAt(i);
			PageButton.setText("");
			PageButton.setVisibility(View.GONE);
		}

		PPLog.debugLog(TAG,"in SetCandidatePopupWindow, mAddBtn = " + mAddBtn);
		
		// A new list, not a refill after growing, starts again at the first page.
		if(!mAddBtn)
		{
			PPLog.debugLog(TAG, "******** scroll to first element");
			mHorizontalScrollView.scrollTo(0, 0);
			mHorizontalScrollView.setSmoothScrollingEnabled(true);
			mCurBtn = 0;
			// Width is 0 before the first layout; in that case next-page stays enabled because the
			// overflow cannot be measured yet. Otherwise it is enabled only when the measured
			// button widths exceed the visible width.
			if (mHorizontalScrollView.getWidth() > 0 && totalBtnWidth <= mHorizontalScrollView.getWidth()) {
				setNextBtn(false);				
			}
			else{
				setNextBtn(true);
			}
			setFrontBtn(false);
		}

		mAddBtn = false;
		PPLog.debugLog(TAG, "******** mCandRootView = " + mCandRootView);
		
		if (null != mCandRootView) {
			PPLog.debugLog(TAG, "***** request layout, postInvalidate");
			mCandRootView.requestLayout();
			mCandRootView.postInvalidate();
		}

	}
	
	/**
	 * mStringCandidates is replaced by a builder whose length equals the phrase count, so the
	 * length checks in paging and growing compare phrases with buttons. Each button width is set
	 * from the text width measured with Paint plus twice the left padding; for example 100 px of
	 * text and 10 px padding give 120.
	 */
	public void SetCandidatePhrasePopupWindow(ArrayList<String> terms){
		
		PPLog.debugLog(TAG,"SetCandidatePhrasePopupWindow");
		
		char [] data = new char[terms.size()];
		mStringCandidates = new StringBuilder().append(data);
		
		PPLog.debugLog(TAG,"SetCandidatePhrasePopupWindow Size " + terms.size());
		LinearLayout subLayout = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);
		
		int totalBtnWidth = 0;
		
		Paint textPaint  = new Paint();
		int index = 0;

		for(int i = 0; i < subLayout.getChildCount() && index < terms.size(); i++) {

			Button PageButton = (Button)subLayout.getChildAt(i);		
		
			PageButton.setText(terms.get(index).toString());
			PageButton.setVisibility(View.VISIBLE);
			PageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
			CaluButtonWidthPadding(0, 12);

			PageButton.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));		
			
			textPaint.setTextSize(mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
			float textWidth = textPaint.measureText(terms.get(index).toString());
			
			totalBtnWidth = totalBtnWidth +(int)textWidth+ PageButton.getPaddingLeft()*2;
			PageButton.setWidth((int)textWidth+ PageButton.getPaddingLeft()*2) ;
			index++;

		}
		
		for(int i = index ; i < subLayout.getChildCount(); i++) {
			Button PageButton = (Button)subLayout.getChildAt(i);
			PageButton.setText("");
			PageButton.setVisibility(View.GONE);
		}

		if(!mAddBtn)
		{			
			mHorizontalScrollView.scrollTo(0, 0);  
			mHorizontalScrollView.setSmoothScrollingEnabled(true);
			mCurBtn = 0;
			
			// If the view has not been laid out yet its width is 0, so any phrase text enables
			// next-page.
			if(totalBtnWidth <= mHorizontalScrollView.getWidth() )
			   setNextBtn(false);
			else{
				setNextBtn(true);
			}			
			
			setFrontBtn(false);		
		}
		
		mAddBtn = false;
		
		PPLog.debugLog(TAG,"******** 2 mCandRootView = " + mCandRootView);
		
	}
	
	/**
	 * Type 0 returns half of the display width divided by number, with integer division first:
	 * 1080 and 12 give 90, then 45. Any other Type returns a tenth of it, truncated, so 25 gives
	 * 2.
	 */
	private int CaluButtonWidthPadding(int Type, int number) {
		int length = 0;

		if (Type == 0) { // input button width
			length = (int) (((double) (mWm.getDefaultDisplay().getWidth() / number))* 0.5);
		} else {
			length = (int) (((double) Type) * 0.1);
		}

		return length;

	}

	View.OnClickListener onPageBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Scrolls the candidate strip one page back or forward.
			PPLog.debugLog(TAG,"view height = " + view.getHeight());
			int width = 0;
			CandidateView mCandidateScrollView = mHorizontalScrollView;
			LinearLayout subLayout = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
			
			// if the click event is button front_exchange
			if (((Button)view).getId() == mPreviousPageBtn.getId()) {				

				setNextBtn(true);
				
				// Walks back from the button before mCurBtn to the first whose left edge lies more
				// than one view width left of the scroll offset, then scrolls to its right edge
				// and makes the next button current. Example: width 500 and scrollX 1200 look for
				// left below 700; a button spanning 650 to 720 gives scroll 720. Reaching a button
				// at left 0, or finding none, scrolls to the start.
				for (int ml_ViewHW = mCurBtn - 1; ml_ViewHW >= 0; ml_ViewHW--) {
					Button PageButton = null;
					PageButton = (Button) subLayout
							.getChildAt(ml_ViewHW);					
					
					if (PageButton.getLeft() < mCandidateScrollView.getScrollX()- mCandidateScrollView.getWidth()) {
						width = PageButton.getRight();
						mCurBtn = ml_ViewHW + 1;
						break;
					} else if (PageButton.getLeft() == 0) {
						mCurBtn = 0;
						width = 0;
						break;
					}					
				}
				mCandidateScrollView.scrollTo(width, mCandidateScrollView.getScrollY());

				// Previous-page stays enabled unless the scroll really reached the start.
				if (mCandidateScrollView.getScrollX() == 0) {
					PPLog.debugLog(TAG,"At Begin Position");					
					setFrontBtn(false);
				}
			}
			
			else if (((Button) view).getId() == mNextPageBtn.getId()) {				
				setFrontBtn(true);

				// Walks forward from the button after mCurBtn to the first whose right edge passes
				// the visible right edge, then scrolls so its left edge is at the start and it
				// becomes current.
				for (int ml_ViewHW = mCurBtn + 1; ml_ViewHW < subLayout.getChildCount(); ml_ViewHW++) {
					Button PageButton = null;
					PageButton = (Button) subLayout.getChildAt(ml_ViewHW);					
					
					if (PageButton.getRight() > mCandidateScrollView
							.getScrollX() + mCandidateScrollView.getWidth()) {
						width = PageButton.getLeft();
						mCurBtn = ml_ViewHW;
						break;
					} 
					else if(PageButton.getRight() == mCandidateScrollView
							.computeHorizontalScrollRange()){
						break;
					}
				}

				mCandidateScrollView.scrollTo(width, mCandidateScrollView.getScrollY());

				// Next-page is disabled at the end only when every entry already has a button.
				if ((mCandidateScrollView.getScrollX() >= mCandidateScrollView
						.computeHorizontalScrollRange() - mCandidateScrollView.getWidth()) 
						&& (mStringCandidates.length()<= mBtnCount)) {
						setNextBtn(false);					
				}
				
				// Within two view widths of the end, more buttons are added ahead of the user.
				if (mCandidateScrollView.getScrollX() >= mCandidateScrollView
						.computeHorizontalScrollRange()
						- (mCandidateScrollView.getWidth() * 2)) {					
					addButtonToScrollView();
				}
			}
		}
	};

	/**
	 * Makes current the first button whose span contains x, both ends inclusive, so a shared edge
	 * goes to the earlier button; if none contains x, mCurBtn is unchanged.
	 */
	public void setCurrentBtn(int x){
				
		PPLog.debugLog(TAG,"in setCurrentBtn");
		PPLog.debugLog(TAG,"scrollX = " +x);
		PPLog.debugLog(TAG,"mCurBtn = " +mCurBtn);
		
		LinearLayout subLayout = (LinearLayout) mHorizontalScrollView.findViewById(R.id.linearLayout1);
		
		for(int i = 0; i < subLayout.getChildCount() ; i++) {
			Button PageButton = (Button) subLayout.getChildAt(i);			
			int left = PageButton.getLeft();
			int right = PageButton.getRight();
			if(left <= x && right >=x ){
				
				mCurBtn = i;				
				break;
			}						
		}
		
		PPLog.debugLog(TAG,"new mCurBtn = " + mCurBtn);
	}
	
}
