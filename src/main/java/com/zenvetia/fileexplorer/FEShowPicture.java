/*
 * Shows the image file named by the "filePath" intent extra in an FEImagePreview. onCreate reads
 * the extra and builds the main-thread handler; each onResume wires a touch listener on the
 * preview and starts a background decode unless one is running. The worker thread decodes the file
 * at a power-of-two sample size derived from the display size and posts a finish message, and the
 * handler passes the bitmap to the preview, which recycles it when replaced. The touch listener
 * only tracks whether a touch moved far enough to clear mIsShowActionBar.
 */
package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenvetia.worldpenscan.R;

import java.io.File;

public class FEShowPicture extends Activity
{
	private static final int MAX_DISTANCE 		= 50;

	Button m_showPropertyBtn;
	RelativeLayout m_showPropertyLayout;
		
	private GestureDetector mDetector 		= new GestureDetector(new MyGestureDetector());
	private String filePath;
	Handler mHandler;
	Handler m_HidenTool;
	private FEImagePreview mFEImagePreview 	= null;
	private Bitmap mCardBitmap 				= null;
	/**
	 * Set on the main thread before the worker starts and cleared by the handler, so overlapping
	 * resumes start only one load.
	 */
	private boolean mIsLoading 				= false;
	private boolean mIsShowActionBar        = true;
	private int mStartX                     = 0;
	private int mStartY                     = 0;
	private Animation m_BottomShowAction    = null;
	private Animation m_BottomHiddenAction  = null;
	
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
	    private static final int MIN_DISTANCE = 100;
	    private static final int MIN_VELOCITY = 1000;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// At the 2x zoom cap the fling goes straight to default handling.
			if(mFEImagePreview.isScale())
			{
			    return super.onFling(e1, e2, velocityX, velocityY);			
			}
			if (Math.abs(velocityX) > MIN_VELOCITY && !(e1.getX() - e2.getX() > MIN_DISTANCE))
			{
				float startX = e2.getX();
				float endX = e1.getX();
			}
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
		
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		
		// When the detector reports the event handled, its action becomes cancel before normal
		// dispatch, so views see the gesture end.
		if (mDetector.onTouchEvent(ev))
		{
			// if user's behavior matches a gesture, cancel the event
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_picture_layout);

		Bundle extras 		    = getIntent().getExtras();
		// Requires extras; getExtras returns null when the intent has none, and this call would
		// then throw.
		filePath 			    = extras.getString("filePath");
		init();
		// Created here on the main thread, before onResume can start a load that posts to it.
		initHandler();

	}
	
	protected void onResume()
	{
		super.onResume();
        setComponentControl();
	    // Runs on every resume. The mIsLoading guard below skips it while a load is still running.
	    loadBusinessCard();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
        if (mCardBitmap != null)
        {
            mCardBitmap.recycle();
            mCardBitmap = null;
        }
		
        if (mFEImagePreview != null)
    	{    	   	
        	mFEImagePreview.clear();
    	}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back recycles the loaded bitmap, then falls through to default handling; the
				// search key is consumed and does nothing.
				if (mCardBitmap != null)
				{
					mCardBitmap.recycle();
					mCardBitmap = null;
				}
				break;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public void initHandler()
	{
		// The no-argument Handler binds to the creating thread's looper, here the main thread, so
		// setCardImage runs on the UI thread.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{

				if (msg.what == R.id.udm_loadbusinesscard_finish)
				{
					// After a failed load mCardBitmap may be null and the preview is left as is;
					// mIsLoading clears either way so a later resume can retry.
					if (mCardBitmap != null && mFEImagePreview != null)
					{
					    mFEImagePreview.resetScale();//set current scale to 1;	
						mFEImagePreview.setCardImage(mCardBitmap);
					}

					mIsLoading = false;
					setEnableComponent(false);
				}
			}
		};
	}
	
	private void loadBusinessCard()
	{
		if (mIsLoading)
		{
			return;
		}

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				if (mCardBitmap != null)
				{
					// The preview still draws this bitmap and recycles it when the new one is set.
					mCardBitmap = null;
				}

				try
				{
					Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

					mCardBitmap = loadBitmapFromFile(filePath,
							display.getHeight(), display.getWidth());
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// Sent even after an exception, so the loading flag always clears.
				mHandler.obtainMessage(R.id.udm_loadbusinesscard_finish)
						.sendToTarget();
			}
		});

		mIsLoading = true;
		t.start();
	}
	
	private void setEnableComponent(boolean setUnclickable)
	{
		// Looks the preview up again and calls setEnabled with the argument, which the finish
		// handler passes as false.
		mFEImagePreview = ((FEImagePreview) findViewById(R.id.image_preview_layout));
		if (mFEImagePreview != null)
		{
			mFEImagePreview.setEnabled(setUnclickable);
			mFEImagePreview.setHandler(m_HidenTool);
		}
	}	
	
	private void setComponentControl()
	{
		mFEImagePreview = ((FEImagePreview) findViewById(R.id.image_preview_layout));
		
		if (mFEImagePreview != null)
		{
            mFEImagePreview.setHandler(m_HidenTool);
			mFEImagePreview.requestFocus();
			
                mFEImagePreview.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                	// A touch that moves 50 px or more on either axis from its ACTION_DOWN point
                	// clears mIsShowActionBar, and ACTION_DOWN sets it again. Example: down at
                	// (100,100), move to (130,160): max(30,60)=60, so it clears.
                	if(event.getAction() == MotionEvent.ACTION_UP)
                	{
                		if (mIsShowActionBar)
                		{
    						int mEndX = (int) event.getX();
	    					int mEndY = (int) event.getY();
		    				if (Math.max(Math.abs(mEndX - mStartX),
			    					Math.abs(mEndY - mStartY)) >= MAX_DISTANCE) 
        					{
	    						mIsShowActionBar = false;
		    				}
    					}	
                	}
		    		else if(event.getAction() == MotionEvent.ACTION_MOVE)
			    	{						
					int mEndX = (int) event.getX();
					int mEndY = (int) event.getY();

					if (Math.max(Math.abs(mEndX - mStartX),
							Math.abs(mEndY - mStartY)) >= MAX_DISTANCE)
					{
						mIsShowActionBar = false;
					}
				    }
                    else if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                    	mIsShowActionBar = true;
    					mStartX = (int) event.getX();
    					mStartY = (int) event.getY();
                    }
    				// Returning false leaves the event for the preview's own onTouchEvent.
    				return false;
                }
            });
		}
	}
	
	private void init()
	{
	}
	

	private Bitmap loadBitmapFromFile(String filePath , int height , int width) throws Exception
	{
		Bitmap bitmap = null;

		File file = new File(filePath);

		if (file.exists())
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode fills only outWidth and outHeight, no pixels, so the sample size is
			// found without allocating the full image.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(filePath, options);

			int scale = getScale(options, height, width);
			scale = get2Square(scale);

			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(filePath, options);			
		}

		// Null when the file does not exist.
		return bitmap;
	}
	
	private int getScale(BitmapFactory.Options options, int height, int width)
	{
		int a;
		// get picture size

		int w = options.outWidth;
		int h = options.outHeight;

		// Long side is matched to long side, so height and width may be passed in either order.
		// Example: a 4000x3000 image on a 1920x1080 display gives 4000/1920=2.08 and
		// 3000/1080=2.78, rounded up to 3.
		a = Math.max(w, h);
		int b = Math.min(w, h);
		int c;
		c = Math.max(height, width);
		int d = Math.min(height, width);

		float b1 = (float) a / (float) c;
		float b2 = (float) b / (float) d;

		float sC = Math.max(b1, b2);
		int iScale = (int) Math.ceil(sC);

		return iScale;
	}
	
	// Largest power of two below the value (at least 1)
	private int get2Square(int value)
	{
		if (value >= 0)
		{
			int power = 1;

			// Example: 3 stops at power 2 and returns 2, so the image above decodes at sample size
			// 2 to 2000x1500; 4 also returns 2, 5 returns 4, and 0, 1 or 2 return 1.
			while (Math.pow(2, power) < value)
			{
				power++;
			}
			power = (int) Math.pow(2, power - 1);
			return power;
		}
		else
		{
			return 1;
		}
	}



}
