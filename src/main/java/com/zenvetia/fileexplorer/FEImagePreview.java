/*
 * Shows one bitmap in a pannable, zoomable view and draws it through a display matrix built as
 * base, then zoom, then offset. setCardImage or resetCardImage takes ownership of a bitmap,
 * recycles the one it replaces and fits it to the view with the base matrix. Touch handling then
 * edits the zoom matrix for double taps and pinches, and the offset matrix for drags. Every onDraw
 * runs centerImage first, which adds a correcting translation to the offset matrix so the image
 * stays centered or flush with the view edges.
 */
package com.zenvetia.fileexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zenvetia.worldpenscan.R;

public class FEImagePreview extends RelativeLayout
{
	private static final int MAX_DISTANCE 	= 50;
	private int mLastXTouchPos 				= 0;
	private int mLastYTouchPos 				= 0;	
	FEShowPicture FE						= new FEShowPicture();
	private Bitmap mBitmap 					= null;
	private Matrix mBaseMatrix 				= new Matrix();
	private Matrix mOffsetMatrix 			= new Matrix();
	private Matrix mDisplayMatrix 			= new Matrix();
	private Matrix mZoomMatrix 				= new Matrix();
	private Paint mPaint 					= new Paint();
	/**
	 * Touch state set in onTouchEvent: 0 idle, 1 one-finger drag, 2 pinch.
	 */
	private int mTouchMode 					= 0;
	private PointF mTouchStart 				= new PointF();
	private PointF mMidStart 				= new PointF();
	private float mOldDist 					= 0F;
	private float mNewDist 					= 0F;
	/**
	 * Zoom factor held in the zoom matrix, kept between 1 and 2 by onTouchEvent; setZoomIn and
	 * setZoomOut scale the offset matrix and leave it untouched.
	 */
	private float mScale 					= 1F;
	/**
	 * Margins left by the fit in setBaseMatrix, read back as absolute values by getOffsetX and
	 * getOffsetY.
	 */
	private float mOffsetDeltaY 			= 0F;
	private float mOffsetDeltaX 			= 0F;

	/**
	 * Time in milliseconds of the last tap that did not complete a double tap, -1 before the
	 * first; an ACTION_DOWN within 250 ms of it counts as a double tap.
	 */
	public long mLastTouchTime 				= -1;
	private Bitmap mAnimationBitmap 		= null;
	private boolean mIsZoomIn 				= false;
	private int nNumberPoints 				= 0;
	public boolean CanZoom 					= true;
	private int mStartX 					= 0;
	private int mStartY 					= 0;		
	
	public FEImagePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawColor(getResources().getColor(R.color.Image_Preview_Background_Color));
		if (mBitmap == null)
		{
			return;
		}
		
		mPaint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// Runs before drawing so drags and zooms are corrected on every frame; it posts to the
		// offset matrix, and the matrix fetched next already includes the correction.
		centerImage(true,true);		
		if (!mBitmap.isRecycled())
		{
			canvas.drawBitmap(mBitmap, getImageViewMatrix(), mPaint);
		}
	}
	
	private boolean m_isHiddenTool = false;
	private Handler m_HidenTool ;
	public void setHandler(Handler m)
	{
		m_HidenTool = m;
	}
	private boolean misDoubleClick = false;
	private boolean mIsScale = false;
	private boolean mIsShowActionBar = true;
	private boolean mCanDoubleClick = true;
	public void setDoubleClick(boolean setDoubleClick)
	{
	    mCanDoubleClick = setDoubleClick;
	}
	public boolean isScale()
	{
	    // True only at the 2x cap, which is the value the activity's fling handling checks.
	    return mScale >=2;
	}
	public void resetScale()
	{
	    // Only the factor is reset; the zoom matrix keeps its scale until the next double tap,
	    // pinch or resetImage.
	    mScale = 1;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(mBitmap != null)
		{		
			int xPos 			= (int) event.getX();
			int yPos 			= (int) event.getY();
			int deltaX 			= 0;
			int deltaY 			= 0;
			
            switch (event.getAction() & MotionEvent.ACTION_MASK )
            {
				// One Finger
				case MotionEvent.ACTION_DOWN:
				    nNumberPoints = 1;
					mLastXTouchPos = xPos;
					mLastYTouchPos = yPos;
					mOldDist = FECommonUtility.getSpacing(event);
					mTouchStart.set(event.getX(), event.getY());
					mTouchMode = 1;
					mStartX = (int) event.getX();
					mStartY = (int) event.getY();
					// While zoomed the parent is told not to intercept, so the drag stays with
					// this view; otherwise the parent may take the gesture.
					if (mIsScale)
					{
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					else
					{
						getParent().requestDisallowInterceptTouchEvent(false);
					}
					long currentTime = System.currentTimeMillis();
					// Double tap toggles between normal and 2x zoom
					if (mLastTouchTime != -1 && (currentTime - mLastTouchTime) < 250)
					{
						// Example: a tap at t=1000 stores the time; a second at t=1200 is 200 ms
						// later, so a scale of 1 becomes 2, applied about the view center, and a
						// scale of 2 would return to 1.
						if (mScale >= 2)
						{
							mScale = 1;
						    mIsScale = false;
						} 
						else
						{
							mScale = 2;
                            mIsScale = true;
						}

						mZoomMatrix.reset();
						mZoomMatrix.postScale(mScale, mScale, getWidth() / 2,
								getHeight() / 2);
						invalidate();
					}
					else
					{
						mLastTouchTime = currentTime;
					}

					float[] values = { xPos, yPos };
					mDisplayMatrix.mapPoints(values);
					Log.d("xy",mScale+"  "+xPos+","+yPos+" "+values[0]+","+values[1]);
					break;

				// More than one finger
				case MotionEvent.ACTION_POINTER_DOWN:
					nNumberPoints++;
				    mOldDist = FECommonUtility.getSpacing(event);
					FECommonUtility.getMidPoint(mMidStart, event);
					// A spacing of 10 or less keeps the previous mode, so a pinch only starts once
					// the value exceeds 10.
					if (mOldDist > 10)
					{
						mTouchMode = 2;
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					Log.d("FEImagePreview", "MotionEvent.ACTION_POINTER_UP");
					// Mode 0 stops both drag and pinch, so the remaining finger moves nothing
					// until a new ACTION_DOWN.
					mTouchMode = 0;
					getParent().requestDisallowInterceptTouchEvent(false);
					break;

				case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
				    nNumberPoints = 0;
					break;

				case MotionEvent.ACTION_MOVE:
					// Drag
					if(nNumberPoints==2)
					{
	                    getParent().requestDisallowInterceptTouchEvent(true);						
					}	
					if (mTouchMode == 1)
					{
						// A stored position of 0 is taken as no previous point, so this move
						// yields no delta.
						if(mLastXTouchPos==0)
						{
							deltaX = 0;
							deltaY = 0;																		
						}
						
						else
						{
							deltaX 			= xPos - mLastXTouchPos;
							deltaY 			= yPos - mLastYTouchPos;
						}
						mLastXTouchPos 	= xPos;
						mLastYTouchPos 	= yPos;
						
						if (deltaX == 0 && deltaY == 0)
						{
							Log.d("DRAG","else");
						} 
						else
						{
							
							RectF rect = new RectF(0,0,(float)mBitmap.getWidth(),(float)mBitmap.getHeight());
							Matrix m = getImageViewMatrix();
							if(m!=null)
							{
								m.mapRect(rect);
							}
							// The bitmap is mapped through the current display matrix; panning is
							// allowed only when it overflows the view in width or height, and the
							// next draw's centerImage pulls any exposed edge back.
							if(rect.width() > getWidth() || rect.height()> getHeight())
							{
								Log.d("DRAG",mScale+"  "+rect.left+","+rect.top+" "+deltaX);
								mOffsetMatrix.postTranslate(deltaX, deltaY);
							}
							else
							{
								Log.d("DRAG","else");
								// This break leaves the switch, not just the if; the redraw after
								// the switch still runs.
								break;
							}
						}
						
					}
					
					// Zooming
					else if( mTouchMode == 2 )
					{
						mNewDist = FECommonUtility.getSpacing(event);
						float deltaDist = Math.abs(mNewDist - mOldDist);
						// Both the spacing and its change must exceed 10, so small jitter does not
						// zoom. Example: spacing 200 to 260 gives a ratio of 1.3 and lifts a scale
						// of 1 to 1.3; with the clamp at 1 and the cap at 2 the factor stays
						// within 1 to 2.
						if (mNewDist > 10.0f && deltaDist >10) 
						{
						    mIsScale = true;
						    float scale = mNewDist/mOldDist;
							mScale += scale-1;
				
							if (mScale > 4.0f)
							{
								mScale = 4.0f;
								mIsScale = true;
							}
							if (mScale < 1.0f)
							{
								mScale = 1.0f;
								mIsScale = false;
							}
							
							if (mScale >= 2) {
                                mScale = 2.0f;
                            }

							mZoomMatrix.reset();
							// The zoom matrix is rebuilt, not compounded, because mScale already
							// holds the total; the pivot is the pinch start's x and the view's
							// vertical center.
							mZoomMatrix.postScale(mScale, mScale, mMidStart.x, getHeight()/2);
							// Storing the new spacing makes the next ratio relative to this move,
							// so the scale grows step by step.
							mOldDist = mNewDist;
				                        
						}
											
						break;
					}
					break;				
            }
		}
		// Returning true consumes every event, even with no bitmap, so this view receives the rest
		// of each gesture.
		invalidate();
		return true;
	}
	
	public void resetImage()
	{
	    // Rebuilds the fit for the current bitmap with zoom and panning cleared; with no bitmap
	    // setBaseMatrix returns early and the base matrix stays identity.
	    mScale = 1.0F;
	    mBaseMatrix.reset();
        mOffsetMatrix.reset();							
		mZoomMatrix.reset();
		
		setBaseMatrix(mBitmap, mBaseMatrix);
        invalidate();
	}
	
	public void setZoomIn(boolean zoomIn)
	{
		mIsZoomIn = zoomIn;
	}
	
	/**
	 * A different bitmap recycles the current one first, so callers must not draw the old one
	 * afterwards; passing the same bitmap only refits it, and null is ignored. Unlike setCardImage
	 * this also clears the zoom matrix.
	 */
	public void resetCardImage(Bitmap bitmap)
	{
		if (bitmap != null) 
		{
			if (mBitmap != bitmap) 
			{
				if (mBitmap != null && !mBitmap.isRecycled()) 
				{
					mBitmap.recycle();
					mBitmap = null;
				}
				
				mBitmap = bitmap;
			}
			
			mBaseMatrix.reset();
			mOffsetMatrix.reset();							
			mZoomMatrix.reset();
				
			setBaseMatrix(mBitmap, mBaseMatrix);
				
			if (mIsZoomIn) 
			{
				setZoomIn();
			}
			else
			{
			    invalidate();	
			}
		}
	}
	
	public void clear() 
	{
		// Recycles both bitmaps; afterwards onDraw paints only the background until a new bitmap
		// is set.
		if (mAnimationBitmap != null && !mAnimationBitmap.isRecycled()) 
		{
			mAnimationBitmap.recycle();
			mAnimationBitmap = null;
		}

		if (mBitmap != null && !mBitmap.isRecycled()) 
		{
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	/**
	 * Same ownership rule as resetCardImage, but the zoom matrix is kept, so a prior pinch or
	 * double-tap zoom still applies to the new image. A null bitmap resets only the base matrix,
	 * and the current bitmap is then drawn without the fit scale.
	 */
	public void setCardImage(Bitmap bitmap)
	{
		if (bitmap != null) 
		{
			if (mBitmap != bitmap) 
			{
				if (mBitmap != null && !mBitmap.isRecycled()) 
				{
					mBitmap.recycle();
					mBitmap = null;
				}

				mBitmap = bitmap;
			}

			setBaseMatrix(bitmap, mBaseMatrix);			
			mOffsetMatrix.reset();
			if (mIsZoomIn) 
			{
				setZoomIn();
			} 
			else 
			{
				invalidate();
			}
		}
		else
		{
			mBaseMatrix.reset();
			invalidate();
		}
	}
	
	public boolean setZoomIn()
	{
		if (mBitmap != null) 
		{
			// Doubles about the view center in the offset matrix, not via mScale, so calls
			// compound: two calls give 4x. Returns false with no bitmap.
			mOffsetMatrix.postScale(2f, 2f, getWidth() / 2f, getHeight() / 2f);
			invalidate();
			return true;
		}

		return false;
	}
	
	public boolean setZoomOut() 
	{
		if (mBitmap != null) 
		{
			// Halves about the view center; once the image is smaller than the view, the next draw
			// recenters it.
			mOffsetMatrix.postScale(0.5f, 0.5f, getWidth() / 2f, getHeight() / 2f);
			invalidate();
			return true;
		}

		return false;
	}
	
	/**
	 * Fits the bitmap into the view and centers it.
	 */
	private void setBaseMatrix(Bitmap bitmap, Matrix matrix)
	{
		if (bitmap == null) 
		{
			return;
		}
		
		// Needs a laid-out view: before layout both sizes are 0, giving a scale of 0. Example:
		// view 1080x1920 and bitmap 2160x1440 give scale min(0.5, 1.33)=0.5, a 1080x720 image,
		// offsetX 0 and offsetY 600.
		float viewWidth 	= getWidth();
		float viewHeight 	= getHeight();
				
		float scale 		= Math.min(viewWidth / (float) bitmap.getWidth(),
				viewHeight / (float) bitmap.getHeight());
		float offsetX 		= (viewWidth - bitmap.getWidth() * scale) / 2f;
		float offsetY 		= (viewHeight - bitmap.getHeight() * scale) / 2f;
		
		mOffsetDeltaY		= offsetY;
		mOffsetDeltaX		= offsetX;
		
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
	}
	
	/**
	 * Keeps the image centered when smaller than the view, or its edges
	 * aligned to the view's edges when larger.
	 */
	protected void centerImage(boolean horizontal, boolean vertical)
	{
		if (mBitmap == null) 
		{
			return;
		}
		float offsetX 						= 0;
		float offsetY 						= 0;
		RectF rect 							= new RectF(0, 0, (float)mBitmap.getWidth(), (float)mBitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		
		// When zoomed and an edge lies exactly on the view's edge, interception is allowed again
		// so the parent can take the gesture.
		if(mIsScale && (rect.right == getWidth() || rect.left == 0))
		{
		    getParent().requestDisallowInterceptTouchEvent(false);
		}
		
				
		float width 						= rect.width();
		float height 						= rect.height();

		int viewWidth 						= getWidth();
		int viewHeight 						= getHeight();
		
		if (horizontal) 
		{
			// Example with view width 1080: an 800-wide image at left 100 gets offsetX
			// (1080-800)/2-100=40, moving it to 140, the centered spot; a 1200-wide image at left
			// 50 gets -50 so its left edge meets the view's.
			if (width < viewWidth) 
			{
				offsetX 					= (viewWidth - width) / 2 - rect.left;				
			} 
			else if (rect.left > 0) 
			{				
				offsetX 					= -rect.left;
			} 
			else if (rect.right < viewWidth) 
			{
				offsetX 					= viewWidth - rect.right;
			}
		}

		if (vertical) 
		{
			if (height < viewHeight) 
			{
				offsetY 					= (viewHeight - height) / 2 - rect.top;
			} 
			else if (rect.top > 0) 
			{
				offsetY 					= -rect.top;
			} 
			else if (rect.bottom < viewHeight) 
			{
				offsetY 					= viewHeight - rect.bottom;				
			}	
		}		
		
		// Posted onto the offset matrix, so the correction persists into later frames and drags.
		mOffsetMatrix.postTranslate(offsetX, offsetY);		
	}
	
	protected Matrix getImageViewMatrix()
	{
		// Order matters: the bitmap is first fitted, then zoomed about view coordinates, then
		// shifted by drags and centering. The shared matrix is rebuilt on each call, so caller
		// changes last only until the next call.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}      
    
    public int getOffsetX()
    {       
            // Absolute margins from the last setBaseMatrix fit, such as 0 and 600 in its example;
            // zooms and drags do not update them.
            return (int) Math.abs(mOffsetDeltaX);
       
    }
    
    public int getOffsetY()
    {       
            return (int) Math.abs(mOffsetDeltaY);

    }   
    
    public int getMatrixHeight()
    {
    	// Multiplies the raw bitmap height by mScale, without the base fit scale; a bitmap must be
    	// set or this throws NullPointerException.
    	return (int)(mScale * (float)(mBitmap.getHeight()));       
    }
    
    public int getMatrixWidth()
    {
    	return (int)(mScale * (float)(mBitmap.getWidth()));
    }        
}
