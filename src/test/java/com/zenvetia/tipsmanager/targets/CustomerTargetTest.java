/*
 * Places a 100×40 view with margins 10 and 20 in a FrameLayout, lets layout run, and checks that a
 * CustomerTarget built from the view's id reports its window bounds, centre and size.
 */
package com.zenvetia.tipsmanager.targets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A tips target made from a view found in its parent, as the tips overlay reads it. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTargetTest {

	@Test
	public void aViewFoundInItsParentGivesItsBounds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		View view = new View(activity);
		view.setId(7);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 40);
		params.leftMargin = 10;
		params.topMargin = 20;
		parent.addView(view, params);
		activity.setContentView(parent);
		// Running the main looper lays the views out; before that the view has no position or
		// size.
		ShadowLooper.idleMainLooper();
		int[] at = new int[2];
		view.getLocationInWindow(at);

		CustomerTarget target = new CustomerTarget(7, activity, parent);
		assertEquals(new Rect(at[0], at[1], at[0] + 100, at[1] + 40), target.getRect());
		// The point is the centre: half of 100 and half of 40 added to the corner, so x+50 and
		// y+20.
		assertEquals(new Point(at[0] + 50, at[1] + 20), target.getPoint());
		assertEquals(100, target.getWidth());
		assertEquals(40, target.getHeight());
	}
}
