package com.zenvetia;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Shadows;

/**
 * A finger on a rendered screen: a test class that uses it runs with
 * {@code @Config(qualifiers = Screen.PHONE)} and {@code @GraphicsMode(NATIVE)}, so that text has
 * its real height and the window is laid out at 480x800 px.
 */
public final class Screen {
	/**
	 * At mdpi one dp is one px, so this qualifier gives the 480x800 px window.
	 */
	public static final String PHONE = "w480dp-h800dp-mdpi";
	/** The least height of a row that a finger can touch, in px at mdpi */
	public static final int FINGER = 40;

	private Screen() {
	}

	/**
	 * Brings the view into its window (scrolling where it stands in a scroll view), checks that it
	 * shows, at a height a finger can touch, and touches its middle with a down and an up event sent
	 * to its window's root view.
	 */
	public static void tap(View view) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** As {@link #tap(View)}, at a point of the view (px from its top left), e.g. a key of a keyboard view. */
	public static void tap(View view, float atX, float atY) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// immediate is true so the scroll lands without animation and is in place after the next
		// idle.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// A view without an id (0 or below) has no resource name, so messages use its toString.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
		assertTrue(name + " is not shown", view.isShown());
		assertTrue(name + " is " + view.getHeight() + " px high", view.getHeight() >= FINGER);
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		View root = view.getRootView();
		// The location is in the root's coordinates, so adding the point gives where the root must
		// receive the touch.
		float x = xy[0] + atX, y = xy[1] + atY;
		assertTrue(name + " lies outside its window at " + x + "," + y,
				x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		// The up keeps the down's time and comes 50 ms later, well under a long press.
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		// Recycled only after both dispatches have returned.
		down.recycle();
		up.recycle();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
