package com.zenvetia.tipsmanager;

import android.content.Context;

/**
 * Called by BackgroundView at the start of each onDraw, before the targets are refreshed.
 */
public interface BeforeOnDrawInterface {
    /**
     * Runs before the targets refresh, so changes show this frame.
     */
    void OnBeforeDraw(Context context);
}
