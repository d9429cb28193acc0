/*
 * Draws a spotlight overlay: on each draw it clears a hole over up to two targets in the shape set
 * by the draw type and, for circles, centres a tinted bitmap around the hole, scaled to its size.
 * Targets give screen coordinates, so each draw first re-reads the display size and system bar
 * heights to work out a vertical offset into this view's own coordinates. Callers set the targets,
 * shape, colour and corner size before the view is drawn. An optional listener runs at the start
 * of each draw.
 */
package com.zenvetia.tipsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.utils.Utility;

public class BackgroundView extends View {

    private int mWidth, mHeight;
    int mStatusBarHeight;


    BeforeOnDrawInterface beforeOnDrawHandler;
    private Target target = null;
    private Target secondTarget = null;
    private FocusRegionType drawType = FocusRegionType.CIRCLE;
    /**
     * Corner radius in pixels, used for both axes of ROUND_RECT holes.
     */
    private int roundSize = 14;
    /**
     * Reused for every rectangle hole, so onDraw does not allocate one per frame.
     */
    private RectF rectF = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLEAR wipes the pixels under whatever shape is drawn with paint, which makes a transparent
     * hole instead of a painted shape.
     */
    private Xfermode paintMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Default tint. The constructors and setShowcaseColor build the MULTIPLY filter from it, so
     * assigning the field alone would not change the drawn colour.
     */
    private int showcaseColor = Color.parseColor("#33B5E5");
    private Paint showcasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Context mContext;
    private BitmapDrawable bd;

    Rect tempRect;

    private int showcaseLeft;
    private int showcaseTop;
    /**
     * Holds the last scaled bitmap. Each circular draw recycles it before making the next one, and
     * both targets share it.
     */
    private Bitmap b;
    private float radius;
    float targetWidth;
    float targetHeight;
    int sourceWidth, sourceHeight;
    int two_radius;
    float scale_rate;

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Source bitmap for the circle decoration. The cast throws ClassCastException if the
        // resource does not load as a BitmapDrawable.
        bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.cling_bleached);
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor,
                PorterDuff.Mode.MULTIPLY));
        display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
        // Must be created here because onDraw refills this point without allocating one.
        p = new Point();
        display.getSize(p);
        mScreenHeight = p.y;
        mNavigationBarHeight = Utility.getNavigationBarHeight(mContext);
        mStatusBarHeight = Utility.getStatusBarHeight(mContext);
    }


    /**
     * Same setup as the attribute constructor, for creating the view in code.
     */
    public BackgroundView(Context context) {
        super(context);
        mContext = context;
        bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.cling_bleached);
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor,
                PorterDuff.Mode.MULTIPLY));
        display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
        p = new Point();
        display.getSize(p);
        mScreenHeight = p.y;
        mNavigationBarHeight = Utility.getNavigationBarHeight(mContext);
        mStatusBarHeight = Utility.getStatusBarHeight(mContext);
    }


    public void setOnBeforeDrawListener(BeforeOnDrawInterface beforeOnDrawHandler) {
        this.beforeOnDrawHandler = beforeOnDrawHandler;
    }

    public int getRoundSize() {
        return roundSize;
    }

    public void setRoundSize(int roundSize) {
        this.roundSize = roundSize;
    }

    public void setShowcaseColor(int showcaseColor) {
        this.showcaseColor = showcaseColor;
        // The filter holds the colour it was built with, so it is rebuilt to take effect. The view
        // is not invalidated here, so the new colour shows on the next draw.
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor,
                PorterDuff.Mode.MULTIPLY));
    }

    public int getShowcaseColor() {
        return showcaseColor;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setSecondTarget(Target target) {
        this.secondTarget = target;
    }

    public FocusRegionType getDrawType() {
        return drawType;
    }

    public void setDrawType(FocusRegionType drawType) {
        this.drawType = drawType;
    }

    public Target getTarget() {
        return this.target;
    }

    int mOffset;
    int mViewHeight;
    Display display;
    Point p;
    int mScreenHeight;
    int mNavigationBarHeight;

    @Override
    protected void onDraw(Canvas canvas) {

        // Called before any metrics or targets are read, so changes the listener makes to targets
        // or draw settings apply to this frame.
        if (beforeOnDrawHandler != null)
            beforeOnDrawHandler.OnBeforeDraw(mContext);

        // Re-read on every draw, so a changed display size or bar height is picked up on the next
        // draw.
        display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(p);
        mScreenHeight = p.y;
        mNavigationBarHeight = Utility.getNavigationBarHeight(mContext);
        mStatusBarHeight = Utility.getStatusBarHeight(mContext);
        mViewHeight = canvas.getHeight();

        // vertical shift between screen coordinates of the targets and this view
        if (mViewHeight == mScreenHeight + mNavigationBarHeight) {
            mOffset = 0;
        } else if (mViewHeight == mScreenHeight) {
            mOffset = 0;
        } else if (mViewHeight == mScreenHeight - mStatusBarHeight) {
            // Example: a screen height of 1920 and a status bar of 72 with a view 1848 tall give
            // an offset of 72, so a target at screen y 500 is drawn at view y 428.
            mOffset = mStatusBarHeight;
        } else if (mViewHeight < mScreenHeight) {
            // Any other shorter view is treated as aligned to the screen bottom: a screen of 1920
            // and a view of 1700 give an offset of 220.
            mOffset = mScreenHeight - mViewHeight;
        } else {
            // A taller view that does not match the navigation-bar case gets no shift.
            mOffset = 0;
        }



        if (target != null) {
            // Lets the target recompute its point and rectangle before they are read below.
            target.refreshTarget();
            if (drawType == FocusRegionType.CIRCLE) {
                radius = Utility.caculateRadius(target);
                sourceWidth = bd.getIntrinsicWidth();
                sourceHeight = bd.getIntrinsicHeight();
                // Scales the source so that 372/800 of its width spans the hole's diameter. A
                // source 800 wide gives two_radius 372, and radius 93 gives a scale of 186/372 =
                // 0.5, so the bitmap becomes 400 wide and half the source height.
                two_radius = (int) (sourceWidth * 372f / 800f);
                scale_rate = ((radius * 2) / (float) two_radius);
                targetWidth = sourceWidth * scale_rate;
                targetHeight = sourceHeight * scale_rate;

                if (b != null) {
                    b.recycle();
                    b = null;
                }
                // Filtering is off (last argument false) and the float sizes are truncated to int.
                // A size that truncates to zero makes createScaledBitmap throw
                // IllegalArgumentException.
                b = Bitmap.createScaledBitmap(bd.getBitmap(), (int) targetWidth, (int) targetHeight, false);
                paint.setXfermode(paintMode);
                canvas.drawCircle(target.getPoint().x, (float) target.getPoint().y - mOffset, radius, paint);

                // Centres the bitmap on the target point and shifts it by the same offset as the
                // hole.
                showcaseLeft = target.getPoint().x - b.getWidth() / 2;
                showcaseTop = target.getPoint().y - b.getHeight() / 2 - mOffset;
                canvas.drawBitmap(b, showcaseLeft, showcaseTop, showcasePaint);
            } else {
                if (drawType == FocusRegionType.ROUND_RECT) {
                    tempRect = target.getRect();

                    rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                    paint.setXfermode(paintMode);
                    canvas.drawRoundRect(rectF, roundSize, roundSize, paint);

                } else {
                    // Any draw type other than CIRCLE and ROUND_RECT falls through to a
                    // sharp-cornered rectangle.
                    tempRect = target.getRect();

                    rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                    paint.setXfermode(paintMode);
                    canvas.drawRect(rectF, paint);

                }
            }
        }

        // Drawn after the first target with the same draw type and offset. The shared working
        // fields, including radius, rectangle and bitmap, are overwritten here.
        if (secondTarget != null) {
            secondTarget.refreshTarget();
            if (drawType == FocusRegionType.CIRCLE) {
                radius = Utility.caculateRadius(secondTarget);
                sourceWidth = bd.getIntrinsicWidth();
                sourceHeight = bd.getIntrinsicHeight();
                two_radius = (int) (sourceWidth * 372f / 800f);
                scale_rate = ((radius * 2) / (float) two_radius);
                targetWidth = sourceWidth * scale_rate;
                targetHeight = sourceHeight * scale_rate;
                if (b != null) {
                    b.recycle();
                    b = null;
                }
                b = Bitmap.createScaledBitmap(bd.getBitmap(), (int) targetWidth, (int) targetHeight, false);

                paint.setXfermode(paintMode);
                canvas.drawCircle(secondTarget.getPoint().x, (float) secondTarget.getPoint().y - mOffset, radius, paint);

                showcaseLeft = secondTarget.getPoint().x - b.getWidth() / 2;
                showcaseTop = secondTarget.getPoint().y - b.getHeight() / 2 - mOffset;
                canvas.drawBitmap(b, showcaseLeft, showcaseTop, showcasePaint);
            } else {
                if (drawType == FocusRegionType.ROUND_RECT) {
                    tempRect = secondTarget.getRect();

                    rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                    paint.setXfermode(paintMode);
                    canvas.drawRoundRect(rectF, roundSize, roundSize, paint);

                } else {
                    tempRect = secondTarget.getRect();
                    rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                    paint.setXfermode(paintMode);
                    canvas.drawRect(rectF, paint);

                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes from the specs whatever their mode, so the view measures to exactly the
        // size its parent passes.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }
}
