package com.zenvetia.fileexplorer;

import android.graphics.PointF;
import android.view.MotionEvent;

// file explorer helpers for the two-finger zoom of the picture preview
public class FECommonUtility {
	/** Distance between the first two pointers */
	public static float getSpacing(MotionEvent event) {
		// Needs at least two pointers down. Points (0,0) and (3,4) give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Middle point between the first two pointers */
	public static void getMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// Written into the given point rather than returned; (0,0) and (4,6) give (2,3).
		point.set(x / 2, y / 2);
	}
}
