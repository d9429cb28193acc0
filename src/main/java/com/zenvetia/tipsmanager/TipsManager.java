package com.zenvetia.tipsmanager;

import android.os.Handler;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Shows the queued TipsWindows one after another. Each time the user dismisses one, the caller's
 * handler gets a message with what == R.id.click_tips, and the next window is shown.
 */
public class TipsManager implements PopupWindow.OnDismissListener {

    private Handler mHandler;
    private ArrayList<TipsWindow> mTipsList = new ArrayList<TipsWindow>();
    /**
     * -1 while no window is on screen. Otherwise it is the index of the window showing.
     */
    private int mIndex = -1;

    public TipsManager(Handler handler) {
        mHandler = handler;
    }

    public void add(TipsWindow tipsWindow) {
        // The manager becomes the dismiss listener. Replacing it on a window stops the chain after
        // that window.
        tipsWindow.setOnDismissListener(this);
        mTipsList.add(tipsWindow);
    }

    /**
     * Starts with the first window not shown yet; does nothing while one is on screen.
     */
    public void play() {
        if (mIndex >= 0 && mIndex < mTipsList.size()) {
            return;
        }
        showNext();
    }

    private void showNext() {
        mIndex = -1;
        for (int i = 0; i < mTipsList.size(); ++i) {
            TipsWindow tipsWindow = mTipsList.get(i);
            if (!tipsWindow.getAlreadyExecuted()) {
                // Marked before show, so each window appears at most once even if play is called
                // again.
                tipsWindow.setAlreadyExecuted(true);
                mIndex = i;
                tipsWindow.show();
                return;
            }
        }
    }

    @Override
    public void onDismiss() {
        if (mHandler != null) {
            // Sent before the next window shows. With none left, mIndex ends at -1.
            mHandler.sendEmptyMessage(R.id.click_tips);
        }
        showNext();
    }
}
