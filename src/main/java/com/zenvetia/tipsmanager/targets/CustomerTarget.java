/*
 * Holds a highlight target whose rectangle is fixed when it is built, as {left, top, right,
 * bottom}. The rectangle is either copied from a view's window bounds or passed in. getRect,
 * getWidth and getHeight read only that array. getPoint combines it with the view's current
 * rotation to place the anchor point. refreshTarget looks the view up again by id but leaves the
 * rectangle unchanged.
 */
package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class CustomerTarget implements Target {

    private View mView = null;
    private android.app.Activity activity = null;
    private Integer mViewId = null;
    private View mParentView = null;

    /**
     * Window-coordinate bounds in the order {left, top, right, bottom}. Every getter indexes it in
     * that order, so a passed array needs at least four entries.
     */
    private int mRectXY[] = null;

    /**
     * Takes the view's bounds in its window, as they stand now, as the fixed rectangle.
     */
    public CustomerTarget(int viewId, android.app.Activity activity, View parentView) {
        mParentView = parentView;
        mView = parentView.findViewById(viewId);
        this.activity = activity;
        mViewId = viewId;
        int[] location = new int[2];
        // The view must exist under parentView or this throws. Before layout it reports zero size,
        // giving an empty rectangle. At (10, 20) with size 100x40 the array becomes {10, 20, 110,
        // 60}.
        mView.getLocationInWindow(location);
        mRectXY = new int[]{location[0], location[1], location[0] + mView.getWidth(), location[1] + mView.getHeight()};
    }

    /**
     * No parent view is kept, so refreshTarget finds the view through the activity. The array is
     * stored as it is passed.
     */
    public CustomerTarget(int viewId, android.app.Activity activity, int[] rectXY) {
        this.mView = activity.findViewById(viewId);
        this.activity = activity;
        this.mViewId = viewId;
        this.mRectXY = rectXY;
    }

    @Override
    public void refreshTarget() {
        if (activity != null && mViewId != null) {
            if(mParentView != null) {
                mView = mParentView.findViewById(mViewId);
            }else {
                mView = activity.findViewById(mViewId);
            }
        }
    }

    @Override
    public Point getPoint() {
        int xLocation;
        int yLocation;

        int[] partLocation = new int[2];
        mView.getLocationInWindow(partLocation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Rotation is truncated to whole degrees and folded into 0..359, so -90 becomes 270
            // and takes the last branch.
            int rotation = (int) mView.getRotation() % 360;
            if (rotation < 0) {
                rotation += 360;
            }

            if (rotation >= 0 && rotation < 90) {
                xLocation = mRectXY[0] + (mRectXY[2] - mRectXY[0]) / 2;
                yLocation = mRectXY[1] + (mRectXY[3] - mRectXY[1]) / 2;
            } else if (rotation >= 90 && rotation < 180) {
                // From 90 to 179 degrees, width and height swap roles around the stored top-left.
                // {10, 20, 110, 60} gives (10 - 20, 20 + 50) = (-10, 70).
                xLocation = mRectXY[0] - (mRectXY[3] - mRectXY[1]) / 2;
                yLocation = mRectXY[1] + (mRectXY[2] - mRectXY[0]) / 2;
            } else if (rotation >= 180 && rotation < 270) {
                xLocation = mRectXY[0] - (mRectXY[2] - mRectXY[0]) / 2;
                yLocation = mRectXY[1] - (mRectXY[3] - mRectXY[1]) / 2;
            } else {
                xLocation = mRectXY[0] + (mRectXY[3] - mRectXY[1]) / 2;
                yLocation = mRectXY[1] - (mRectXY[2] - mRectXY[0]) / 2;
            }
        } else {
            xLocation = mRectXY[0] + (mRectXY[2] - mRectXY[0]) / 2;
            yLocation = mRectXY[1] + (mRectXY[3] - mRectXY[1]) / 2;
        }

        return new Point(xLocation, yLocation);
    }

    @Override
    public Rect getRect() {
        int[] partLocation = new int[2];
        mView.getLocationInWindow(partLocation);

        return new Rect(mRectXY[0], mRectXY[1], mRectXY[2], mRectXY[3]);
    }

    @Override
    public int getWidth() {
        return mRectXY[2] - mRectXY[0];
    }

    @Override
    public int getHeight() {
        return mRectXY[3] - mRectXY[1];
    }

}//END: CustomerTarget
