/*
 * A FrameLayout that, when built from a Context alone, keeps that context and runs init, which
 * calls the empty setAnimator and then fetches the window service with fresh layout parameters.
 */
package com.zenvetia.recognize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class AnimationManager extends FrameLayout{
    private Context mContext;

    private WindowManager wManager;
	private WindowManager.LayoutParams wmParams;

    public AnimationManager(Context context) {
        super(context);
        mContext = context;
    init();
    }

    public AnimationManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {

        setAnimator();
        getWindowManager();
    }


	public void getWindowManager(){
		wManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wmParams = new WindowManager.LayoutParams();
		// Top-left gravity makes any x and y later set in these parameters count from the screen's
		// top-left corner.
		wmParams.gravity = Gravity.TOP|Gravity.LEFT;
	}

    public void setAnimator(){

    }

}
