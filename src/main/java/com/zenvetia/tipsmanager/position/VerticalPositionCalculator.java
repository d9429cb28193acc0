package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

/**
 * Portrait placement: the tips go below a target in the upper half of the screen and above a
 * target in the lower half, centred on it horizontally and kept PADDING away from the edges.
 * Without a target they are centred on the screen.
 */
public class VerticalPositionCalculator {

    /**
     * Pixel gap between target and tips, and the side margin in portrait.
     */
    public static final int PADDING = 24;

    private Target mTarget;
    private int mScreenWidth;
    private int mScreenHeight;
    private ViewGroup mContainer;

    public VerticalPositionCalculator(Target target, int screenWidth, int screenHeight, ViewGroup container) {
        mTarget = target;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mContainer = container;
    }

    public Point getContainerPosition() {
        mContainer.measure(View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mScreenHeight, View.MeasureSpec.AT_MOST));
        int width = mContainer.getMeasuredWidth();
        int height = mContainer.getMeasuredHeight();
        if (mTarget == null) {
            return new Point((mScreenWidth - width) / 2, (mScreenHeight - height) / 2);
        }
        Point center = mTarget.getPoint();
        // Example: screen 1080, container 600, target centre x 100 gives -200, which is clamped to
        // 24.
        int x = clamp(center.x - width / 2, PADDING, mScreenWidth - width - PADDING);
        int y;
        // A target in the upper half gets the tips below it.
        if (center.y < mScreenHeight / 2) {
            y = center.y + mTarget.getHeight() / 2 + PADDING;
        } else {
            y = center.y - mTarget.getHeight() / 2 - PADDING - height;
        }
        // Clamped to the screen top and bottom with no margin.
        return new Point(x, clamp(y, 0, mScreenHeight - height));
    }

    /**
     * max is applied first, so when max < min (container wider than the space) min wins.
     */
    static int clamp(int value, int min, int max) {
        if (value > max) value = max;
        if (value < min) value = min;
        return value;
    }
}
