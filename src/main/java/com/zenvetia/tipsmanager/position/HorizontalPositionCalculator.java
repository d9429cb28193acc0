package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

/**
 * Landscape placement: the tips go right of a target in the left half of the screen and left of
 * a target in the right half, centred on it vertically. Without a target they are centred on the
 * screen.
 */
public class HorizontalPositionCalculator {

    private Target mTarget;
    private int mScreenWidth;
    private int mScreenHeight;
    private ViewGroup mContainer;

    public HorizontalPositionCalculator(Target target, int screenWidth, int screenHeight, ViewGroup container) {
        mTarget = target;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mContainer = container;
    }

    public Point getContainerPosition() {
        // AT_MOST gives the container its wrapped size, capped at the screen. The size must be
        // known before placing.
        mContainer.measure(View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mScreenHeight, View.MeasureSpec.AT_MOST));
        int width = mContainer.getMeasuredWidth();
        int height = mContainer.getMeasuredHeight();
        if (mTarget == null) {
            return new Point((mScreenWidth - width) / 2, (mScreenHeight - height) / 2);
        }
        Point center = mTarget.getPoint();
        int padding = VerticalPositionCalculator.PADDING;
        int x;
        // A target left of the middle gets the tips on its right.
        if (center.x < mScreenWidth / 2) {
            x = center.x + mTarget.getWidth() / 2 + padding;
        } else {
            // Example: screen 1920, target centre 1500, target width 200, container 400 gives x =
            // 1500 - 100 - 24 - 400 = 976.
            x = center.x - mTarget.getWidth() / 2 - padding - width;
        }
        int y = VerticalPositionCalculator.clamp(center.y - height / 2, 0, mScreenHeight - height);
        // Sideways the tips may touch the screen edge. Vertical placement keeps PADDING from the
        // sides.
        return new Point(VerticalPositionCalculator.clamp(x, 0, mScreenWidth - width), y);
    }
}
