package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A region of the screen the tips point at: its centre point, its bounds and their size.
 */
public interface Target {
    void refreshTarget();

    /**
     * Centre in screen pixels. Calculators offset from it by half the width or height.
     */
    Point getPoint();

    Rect getRect();

    int getWidth();

    int getHeight();
}
