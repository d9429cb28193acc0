package com.zenvetia.worldpenscan.function;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that tells its handler (message 1000) when the cursor or selection moves, so the screen
 * can show the scan image of the sentence under the cursor.
 */
public class CustomEditText extends EditText {

    /**
     * Must differ from the other message codes the same handler receives.
     */
    public static final int EDITTEXT_CURSOR_CHANGE = 1000;

    private Handler mHandler = null;

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Called from the constructor too, before a handler is set.
        if (mHandler != null) {
            // One message per change and no positions are sent. The handler must read the
            // selection itself.
            mHandler.sendEmptyMessage(EDITTEXT_CURSOR_CHANGE);
        }
    }
}
