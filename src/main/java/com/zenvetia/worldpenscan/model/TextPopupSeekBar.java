/*
 * A seek bar whose progress sets the text size of up to two TextViews given through
 * setTextSizeValue. The base class always gets the internal listener
 * mOnSeekBarChangeListenerForPopup. The listener a caller passes is stored apart and receives each
 * event forwarded first. So callers can observe changes without removing the resizing.
 */
package com.zenvetia.worldpenscan.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

public class TextPopupSeekBar extends AppCompatSeekBar {
    private View mView;
    private TextView mSrcTV;
    private TextView mDestTV;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public static final int SHOW = 0;
    public static final int DISMISS = 1;

    public TextPopupSeekBar(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        // Installs the internal listener with no outside listener. The field initializer has
        // already run here because field initializers run right after the super constructor
        // returns.
        setOnSeekBarChangeListener(null);


    }

    public void setView(View paramView) {
        this.mView = paramView;
    }

    public void setTextSizeValue(TextView srcTV, TextView destTV){
        this.mSrcTV = srcTV;
        this.mDestTV = destTV;
    }


    /**
     * Forwards each event to the caller's listener, if any, and then resizes both target views,
     * skipping any that is null.
     */
    private OnSeekBarChangeListener mOnSeekBarChangeListenerForPopup = new OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean islocalchange) {
            if(mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, islocalchange);
            }

            int textSizevalue = getTextScaleSize(progress);
            if (mSrcTV != null) {
                mSrcTV.setTextSize(textSizevalue);
            }
            if (mDestTV != null) {
                mDestTV.setTextSize(textSizevalue);
            }
            Log.d("20180820devloga","onProgressChanged progress: "+ progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            if(mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            // Applies the size for the current progress as soon as a drag starts, so the text
            // shows the size before the thumb moves.
            int textSizevalue = getTextScaleSize(seekBar.getProgress());
            if (mSrcTV != null) {
                mSrcTV.setTextSize(textSizevalue);
            }
            if (mDestTV != null) {
                mDestTV.setTextSize(textSizevalue);
            }
            Log.d("20180820devloga","onStartTrackingTouch" );
        }
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        }
    };

    /**
     * Overrides the base method so a caller cannot replace the internal listener. The argument,
     * which may be null, only becomes the forwarding target.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mOnSeekBarChangeListener) {
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListenerForPopup);
        this.mOnSeekBarChangeListener = mOnSeekBarChangeListener;
    }

    /**
     * Maps progress linearly from 10 at 0 to 40 at 100 and cuts off the fraction. For example, 50
     * gives 10 + 1500/100 = 25 and 33 gives 10 + 9.9 = 19. TextView.setTextSize reads the value in
     * sp.
     */
    private int getTextScaleSize(int Percent) {
        int startSize = 10;
        int variableSpace = 30;
        int textSize = (int) (startSize + ((float) Percent * variableSpace / 100));
        return textSize;
    }


}
