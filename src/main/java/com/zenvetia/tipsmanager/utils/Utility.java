/*
 * Reads the pixel sizes of the system status and navigation bars from the platform's dimen
 * resources, and sizes the circle that encloses a target.
 */
package com.zenvetia.tipsmanager.utils;

import android.content.Context;
import android.content.res.Resources;

import com.zenvetia.tipsmanager.targets.Target;

public class Utility {

    public static int getStatusBarHeight(Context context) {
        return getAndroidDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getAndroidDimen(context, "navigation_bar_height");
    }

    private static int getAndroidDimen(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 for an unknown name, so a platform without the dimen yields 0
        // instead of throwing.
        int resourceId = res.getIdentifier(name, "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Radius of the circle that encloses the target: half its diagonal.
     */
    public static float caculateRadius(Target target) {
        int width = target.getWidth();
        int height = target.getHeight();
        // E.g. a 60 by 80 target has diagonal sqrt(3600 + 6400) = 100, so radius 50.
        return (float) (Math.sqrt(width * width + height * height) / 2);
    }
}
