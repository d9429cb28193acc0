/*
 * A ScrollView that scrolls from drags anywhere inside it but still passes every touch on to its
 * children. It does this by feeding events to its own scroll handling without ever intercepting
 * them.
 */
package com.zenvetia.worldpenscan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollview extends ScrollView {
    private int mOldScrollY;

    public VerticalScrollview(Context context) {
        super(context);
    }

    public VerticalScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int eventAction = ev.getAction();

        // Feed down/move/cancel to the scroll handling but never intercept, so children still get the events
        switch (eventAction) {

            case MotionEvent.ACTION_DOWN:
                // ACTION_UP is not forwarded here, so a gesture only ends for the scroll handling
                // once an event reaches this view's onTouchEvent.
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(ev);
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // Returning true consumes the event, so this view keeps getting the rest of the gesture.
        return true;
    }
}
