/*
 * Shows one bitmap scaled to the view height, lets the user drag it sideways, highlights a
 * rectangle on it and reports taps as bitmap positions. setImageBitmap keeps a private copy,
 * builds mMatrix from the scale and a centering offset, and gives ImageView no drawable, so onDraw
 * paints the copy itself through mMatrix. Touch moves feed scrollByDirection, which clamps the
 * translation. A tap is mapped back through the inverse matrix to a bitmap x and sent to the
 * handler set by setReceiverHandler. drawRect and scrollTo take bitmap coordinates and go through
 * the same matrix.
 */
package com.zenvetia.worldpenscan.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    private static final String TAG = "CustomImageView";
    private static final boolean DEBUG = false;

    /**
     * Last x seen during a drag; each ACTION_MOVE scrolls by the change since this value.
     */
    private float mX = 0;
    /**
     * Where the finger went down, used on ACTION_UP to tell a tap from a drag.
     */
    private float mTouchDownX = 0;
    private Bitmap mCurrentBmp = null;
    /**
     * View height divided by bitmap height, set by setImageBitmap and reused by scrollTo when it
     * rebuilds the matrix.
     */
    private float mScale;
    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint();
    private Handler mDictHandler = null;
    /**
     * Highlight rectangle in bitmap coordinates; while null, none is drawn.
     */
    private RectF mRect;


    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mCurrentBmp == null || mCurrentBmp.isRecycled())
            return;

        canvas.drawBitmap(mCurrentBmp, mMatrix, mPaint);

        if (mRect != null) {
            RectF destRect = new RectF();
            // mRect is in bitmap coordinates, so it goes through the same matrix as the bitmap and
            // follows its scale and scroll.
            mMatrix.mapRect(destRect, mRect);
            drawRect(canvas, destRect, Color.RED, 3);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            super.setImageBitmap(bm);

            // The held bitmap is a copy made in this method, so it is recycled here; the bitmap
            // the caller passed in is not touched.
            if (mCurrentBmp != null && !mCurrentBmp.isRecycled()) {
                final Bitmap bmp = mCurrentBmp;
                mCurrentBmp = null;
                log("********* recycle bitmap = " + bmp.toString());
                bmp.recycle();
            }
        } else {
            log("bm != null, but call super to setImageBitmap as null");
            // ImageView itself gets no drawable; onDraw paints mCurrentBmp through mMatrix
            // instead.
            super.setImageBitmap(null);

            mMatrix.reset();
            mPaint = new Paint();
            float h = bm.getHeight();
            float w = bm.getWidth();

            float vh = this.getHeight();
            float vw = this.getWidth();

            // fit the bitmap to the view height
            mScale = vh / h;

            mMatrix.setScale(mScale, mScale);

            // center horizontally when the scaled bitmap is narrower than the view
            int dx = 0;
            // Example: a 300x100 bitmap in an 800x200 view gives mScale 2, a scaled width of 600
            // and dx (800 - 600) / 2 = 100; a bitmap wider than the view keeps dx 0, so its left
            // edge starts at the view's left.
            if (vw > w * mScale) {
                dx = (int) ((vw - (w * mScale)) / 2.0f);
            }
            mMatrix.postTranslate(dx, 0);

            if (mCurrentBmp != null && !mCurrentBmp.isRecycled()) {
                final Bitmap bmp = mCurrentBmp;
                mCurrentBmp = null;
                bmp.recycle();
            }

            // An immutable copy is kept, using ARGB_8888 when the source reports no config, so
            // recycling this copy later leaves the caller's bitmap alone.
            mCurrentBmp = bm.copy(bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        float x = event.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            mX = x;
            mTouchDownX = x;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // The delta since the last event is applied and then mX advances, so the image moves
            // by the finger's travel unless clamped.
            scrollByDirection(x - mX);
            mX = x;
            break;
        }
        case MotionEvent.ACTION_UP: {
            // treat a short horizontal movement as a click and report the bitmap x coordinate
            if (Math.abs(x - mTouchDownX) < 10) {
                float[] srcPoint = new float[] { x, 0 };
                float[] dstPoint = new float[2];
                Matrix inverse = new Matrix();
                // Inverting undoes both scale and scroll: with mScale 2 and a translation of -100,
                // a tap at view x 300 gives bitmap x (300 + 100) / 2 = 200.
                mMatrix.invert(inverse);
                inverse.mapPoints(dstPoint, srcPoint);
                
                Bundle data = new Bundle();
                data.putFloat("x", dstPoint[0]);
                // Sent as message what 26 with the bitmap x under key "x"; nothing is sent when no
                // handler is set.
                sendMessageToDictionary(26, data);
            }
            break;
        }
        }

        // Every event is consumed, so the view keeps receiving the MOVE and UP events of the
        // gesture.
        return true;
    }

    public void scrollByDirection(float distanceX) {
        if (mCurrentBmp == null)
            return;

        // Scrolling applies only when the scaled bitmap is at least as wide as the view.
        if (distanceX != 0 && mCurrentBmp.getWidth() * mScale >= getWidth()) {
            RectF srcRect = new RectF(0.0f, 0.0f, mCurrentBmp.getWidth(), mCurrentBmp.getHeight());
            RectF destRect = new RectF();
            mMatrix.mapRect(destRect, srcRect);
            
            if (destRect.right < getWidth())
                return;

            // clamp the scroll so the bitmap edges stay within the view
            if (distanceX > 0) {
                // Example with view width 800 and the bitmap spanning -100 to 1100: a drag of +150
                // becomes +100, so the left edge stops at 0, and a drag of -400 becomes -300, so
                // the right edge stops at 800.
                if (destRect.left + distanceX > 0) {
                    distanceX = -destRect.left;
                }
            } else {
                float right = destRect.right - getWidth();
                if (right + distanceX < 0) {
                    distanceX = -right;
                }
            }

            mMatrix.postTranslate(distanceX, 0);
            invalidate();
        }
    }

    public void scrollTo(float posX) {
        if (mCurrentBmp == null)
            return;

        // A bitmap narrower than the view stays where setImageBitmap centered it.
        if (mCurrentBmp.getWidth() * mScale < getWidth()) {
            invalidate();
            return;
        }

        float[] srcPoint = new float[] { posX, 0 };
        float[] dstPoint = new float[2];
        // The matrix is rebuilt from the scale alone, dropping any scroll and centering offset, so
        // posX maps to posX * mScale; scrolling back by that amount puts bitmap x posX at the
        // view's left edge, subject to the clamp.
        mMatrix.reset();
        mMatrix.setScale(mScale, mScale);
        mMatrix.mapPoints(dstPoint, srcPoint);
        scrollByDirection(-dstPoint[0]);
    }

    /**
     * The rectangle is given in bitmap coordinates and kept until replaced; passing null removes
     * the highlight.
     */
    public void drawRect(RectF rect) {
        mRect = rect;
        invalidate();
    }

    /**
     * Draws an outline from four lines of the given width; the local paint shadows the field, so
     * the paint used for the bitmap is unchanged.
     */
    private void drawRect(Canvas canvas, RectF rect, int color, int width) {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, mPaint);
        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, mPaint);
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, mPaint);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, mPaint);
    }

    /**
     * Handler that receives tap messages; while it is null, taps send nothing.
     */
    public void setReceiverHandler(Handler receiver) {
        mDictHandler = receiver;
    }
    
    private void sendMessageToDictionary(int what, Bundle data) {
        if (mDictHandler != null) {
            Message msg = mDictHandler.obtainMessage();
            msg.what = what;
            
            if (data != null)
                msg.setData(data);
            
            mDictHandler.sendMessage(msg);
        }
    }
    
    private void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
