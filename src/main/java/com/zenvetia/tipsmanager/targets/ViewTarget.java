/*
 * Holds a highlight target that is either a live view or a fixed rectangle. The mode depends only
 * on whether an activity was supplied. With one, every getter reads the view's current window
 * position and size on each call. Without one, they return the stored bounds. refreshTarget looks
 * the view up again by id, so it does nothing for targets built from a View object or from bounds.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class ViewTarget implements Target {

    private View mView = null;
    private Activity activity = null;
    private Integer mViewId = null;
    private View mParentView = null;

    private int mLeft = 0;
    private int mTop = 0;
    private int mRight = 0;
    private int mBottom = 0;

    /**
     * Leaves activity null, which puts every getter into fixed-bounds mode. Because no id is set,
     * refreshTarget never uses parentView here.
     */
    public ViewTarget(int left, int top, int right, int bottom, View parentView) {
        mParentView = parentView;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public ViewTarget(int viewId, Activity activity) {
        mView = activity.findViewById(viewId);
        this.activity = activity;
        mViewId = viewId;
    }

    public ViewTarget(int viewId, Activity activity, View parentView) {
        mParentView = parentView;
        mView = parentView.findViewById(viewId);
        this.activity = activity;
        mViewId = viewId;
    }

    /**
     * No id is stored, so refreshTarget keeps this exact view. A null activity here would switch
     * the getters to the all-zero bounds.
     */
    public ViewTarget(View view, Activity activity) {
        this.mView = view;
        this.activity = activity;
    }

    @Override
    public void refreshTarget() {
        if (activity != null && mViewId != null) {
            if (mParentView != null) {
                mView = mParentView.findViewById(mViewId);
            } else {
                mView = activity.findViewById(mViewId);
            }
        }
    }

    @Override
    public Point getPoint() {
        int xLocation;
        int yLocation;
        if (activity != null) {
            int[] location = new int[2];
            mView.getLocationInWindow(location);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From 90 to 179 degrees the offsets swap width and height. A view at (100, 200)
                // sized 80x40 yields (100 - 20, 200 + 40) = (80, 240).
                int rotation = (int) mView.getRotation() % 360;
                if (rotation < 0) {
                    rotation += 360;
                }

                if (rotation >= 0 && rotation < 90) {
                    xLocation = location[0] + mView.getWidth() / 2;
                    yLocation = location[1] + mView.getHeight() / 2;
                } else if (rotation >= 90 && rotation < 180) {
                    xLocation = location[0] - mView.getHeight() / 2;
                    yLocation = location[1] + mView.getWidth() / 2;
                } else if (rotation >= 180 && rotation < 270) {
                    xLocation = location[0] - mView.getWidth() / 2;
                    yLocation = location[1] - mView.getHeight() / 2;
                } else {
                    xLocation = location[0] + mView.getHeight() / 2;
                    yLocation = location[1] - mView.getWidth() / 2;
                }
            } else {
                xLocation = location[0] + mView.getWidth() / 2;
                yLocation = location[1] + mView.getHeight() / 2;
            }
        } else {
            // Fixed-bounds mode returns the top-left corner, not the centre that the view branch
            // computes.
            xLocation = mLeft;
            yLocation = mTop;
        }
        return new Point(xLocation, yLocation);
    }

    @Override
    public Rect getRect() {
        if (activity != null) {
            int[] location = new int[2];
            mView.getLocationInWindow(location);
            // Built from the current window position plus the current size, so it follows layout
            // changes but takes no account of rotation.
            return new Rect(location[0], location[1], location[0] + mView.getWidth(), location[1] + mView.getHeight());
        } else {
            return new Rect(mLeft, mTop, mRight, mBottom);
        }
    }

    @Override
    public int getWidth() {
        if (activity != null) {
            return mView.getWidth();
        }
        return mRight - mLeft;
    }

    @Override
    public int getHeight() {
        if (activity != null) {
            return mView.getHeight();
        }
        return mBottom - mTop;
    }

}//END: ViewTarget
