/*
 * Captures handwriting touches on a view, draws the ink, and packs the points into short arrays
 * for the recognizer reached through the HandwriteKeyboard held in mService. onTouchEvent feeds
 * each gesture through touch_start, RecogMode and touch_up into the current write buffer as x,y
 * pairs, with a (-1, -1) pair closing each stroke, while building Paths for display. Each pen-up
 * restarts WaitingTimer with the delay from initSetting. When it fires, run shifts the points,
 * calls mService.recognize, and either handles the result inline or posts it to mHandler on the
 * main looper. The buffers, mInputStrokeIndex and the drawing state are shared by the touch path,
 * the timer and the handler, and clearInputStroke resets them together; init must run before
 * touches so mService, the delay and the screen size are set.
 */
package com.zenvetia.worldpenscan.ime.freewriter.handwrite;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;

import java.util.ArrayList;

public class HandwriteView extends View {

	/**
	 * Used as a Runnable rather than started as a thread: postDelayed queues it on this view's
	 * message queue, so run executes on the UI thread. TwoFrame and onTouchEvent also call run
	 * directly to flush ink at once.
	 */
	private class WaitingTimer extends Thread {
		/**
		 * Snapshot of mInputStrokeIndex taken when run begins, so later index resets do not change
		 * which slot the end-marker steps touch.
		 */
		private int mIndex = 0;
		private int mInputAreaRun = 1; // left area
		/**
		 * True from startTimer until run gets a result or removeTimer cancels, so removeTimer can
		 * report whether a callback was still queued.
		 */
		public boolean mTimerPending = false;

		public WaitingTimer() {
			super();
			this.setPriority(Thread.MIN_PRIORITY);
		}

		/**
		 * Cancelling first keeps at most one queued run, so each pen-up pushes recognition back by
		 * the full delay.
		 */
		public void startTimer(long delay) {
			removeTimer();

			mTimerPending = true;
			postDelayed(this, delay);
		}

		public boolean removeTimer() {
			if (mTimerPending) {
				mTimerPending = false;
				removeCallbacks(this);
				return true;
			}
			return false;
		}

		/**
		 * Picks one of two paths. The small-pad or two-frame path recognizes the whole buffer and
		 * may clear it here. The full-screen and overlap path finishes through messages to
		 * mHandler.
		 */
		public void run() {
			// Settings are read once so the whole run works with one consistent mode even if
			// preferences change meanwhile.
			boolean themeWaitWriting = HWSettings.getWaitWriting();
			boolean fullScreenMode = mIsFullScreen;
			RecogResult[] result = null;

			// The buffer is null after recycle; only the index is reset then.
			if (mInputStroke == null) {
				mInputStrokeIndex = 0;
				return;
			}

			if ((mTwoFrame && !fullScreenMode)
					|| (!fullScreenMode && (HWSettings.getWritingPadMode() == 0))) {
				// Small Pad keyboard or two frames
				mIndex = mInputStrokeIndex;
				mInputStrokePtr = mInputStroke;
				mInputAreaRun = mInputArea;

				// Nothing written yet or no keyboard attached: unless wait-writing keeps ink, the
				// pad is simply cleared.
				if (mInputStrokeIndex == 0 || mService == null) {
					if (!themeWaitWriting) {
						clearInputStroke();
					}

					return;
				}

				// 修正最後一筆劃兩點重疊
				if (mIndex >= 1 && mInputStrokePtr != null) {
					// When the last pair written starts with -1, its second value becomes 0, so
					// the closing (-1, -1) from touch_up is handed over as (-1, 0).
					if (mInputStrokePtr[mIndex - 2] == -1) {
						mInputStrokePtr[mIndex - 1] = (short) 0;
					}
				}

				// 修正最後兩個為-1, 與 0
				// 避免最後一筆劃結束後立刻寫入下一個筆劃, 漏接了第二筆劃
				if (null != mInputStrokePtr) {
					mInputStrokePtr[MAX_STROKE - 2] = (short) -1;
					mInputStrokePtr[MAX_STROKE - 1] = (short) 0;
				}

				// The type passed to the service follows the small-pad mode setting: mode 2
				// selects 1, every other mode selects 0.
				if (HWSettings.getWritingPadMode() == 2) {
					mService.setType(1);
				} else {
					mService.setType(0);
				}

				if (null != mInputStrokePtr) {
					// Shifts every point by |mMinX|, |mMinY|. mMinX and mMinY start at 0 and only
					// take smaller values, so they are 0 or negative. For example, mMinX = -12
					// moves x = -12 to 0 and x = 30 to 42. Stroke-end pairs (-1, -1) and
					// segmentation pairs (-1, 0) are skipped.
					for (int i = 0; i < mInputStrokePtr.length; i += 2) {
						int j = i + 1;
						if (null == mInputStrokePtr) {
							return;
						}

						if (mInputStrokePtr[i] == -1 && (mInputStrokePtr[j] == 0 || mInputStrokePtr[j] == -1)) {
							// Segmentation Code
						} else {
							mInputStrokePtr[i] += Math.abs(mMinX);
							mInputStrokePtr[j] += Math.abs(mMinY);
						}
					}
				}

				// Outside wait-writing the index is reset before recognition, so a stroke started
				// while the recognizer works writes from slot 0.
				if (!themeWaitWriting) {
					mInputStrokeIndex = 0;
				}

				if (!interrupted() && null != mInputStrokePtr) {
					result = mService.recognize(mInputStrokePtr);

					if (!interrupted() && null != result && null != mInputStrokePtr) {
						mTimerPending = false;
						if (null != mInputStrokePtr) {
							// Copies all MAX_STROKE slots, not only the written ones, into
							// mInputStrokeAI.
							for (int i = 0; i < MAX_STROKE; i++) {
								if (mInputStrokeAI != null) {
									mInputStrokeAI[i] = mInputStrokePtr[i];
								}
							}
						}

						if (themeWaitWriting) {
							if (null != mInputStrokePtr) {
								// In wait-writing mode the ink is kept, and the slot before mIndex
								// is set back to -1, turning the (-1, 0) end pair from above into
								// (-1, -1) again.
								mInputStrokePtr[(mIndex - 1)] = -1;
							}
						} else {
							clearInputStroke();

							if (mTwoFrame) {
								// mInputAreaRun was captured at the start of run; if the active
								// frame differs now, the composing text is finished and the key
								// bar reset before further input.
								if (mInputAreaRun != mInputArea) {
									mService.resetComposingText();

									InputMethodService ims = mService.getInputMethodService();
									InputConnection ic = ims.getCurrentInputConnection();
									if (ic != null) {
										ic.finishComposingText();
									}
									mService.resetAllKeybar();
								}
							}
						}
					}
				}
			} else { // Full screen keyboard
				// Without a keyboard the pad is cleared through the handler rather than directly.
				if (mService == null) {
					sendMessage(MSG_CLEAR_INPUT_DATA, null);
					return;
				}

				// The type depends on the full-screen mode setting, or on small-pad mode 1 when
				// not full screen; other small-pad modes keep the type set before.
				if (fullScreenMode) {
					// Full Screen Handwriting keyboard width stroke-timeout
					if (HWSettings.getFullScreenMode() == 0) {
						// Single character recognition
						mService.setType(0);
					} else { // Free Writing for Full screen mode
						mService.setType(2);
					}
				} else {
					// SmallPad Handwriting keyboard in AI mode, width stroke-timeout
					if (HWSettings.getWritingPadMode() == 1) {
						mService.setType(3);
					}
				}

				if (interrupted()) {
					return;
				}

				// Full-screen modes other than 1 recognize the whole buffer and hand RecogResult[]
				// to the handler under MSG_UPDATE_BUFFER_FOR_MULTI; the handler then clears the
				// pad.
				if (fullScreenMode && (HWSettings.getFullScreenMode() != 1)) {
					// Full Screen Mode
					mIndex = mInputStrokeIndex;
					mInputStrokePtr = mInputStroke;

					// 修正最後兩個為-1, 與 0
					// 避免最後一筆劃結束後立刻寫入下一個筆劃, 漏接了第二筆劃
					if (mIndex >= 2 && mInputStrokePtr != null) {
						// Same end-pair rewrite as in the small-pad path, guarded by mIndex >= 2
						// so the read at mIndex - 2 stays in range.
						if (mInputStrokePtr[mIndex - 2] == -1) {
							mInputStrokePtr[mIndex - 1] = (short) 0;
						}
					}

					if (null != mInputStrokePtr) {
						mInputStrokePtr[MAX_STROKE - 2] = (short) -1;
						mInputStrokePtr[MAX_STROKE - 1] = (short) 0;
					}

					if (interrupted()) {
						return;
					}

					if (null != mInputStrokePtr) {
						for (int i = 0; i < mInputStrokePtr.length; i += 2) {
							int j = i + 1;
							if (null == mInputStrokePtr) {
								return;
							}

							// Here only the x value is checked, so every pair starting with -1,
							// whether (-1, -1) or (-1, 0), is left unshifted.
							if (mInputStrokePtr[i] != -1) {
								mInputStrokePtr[i] += Math.abs(mMinX);
								mInputStrokePtr[j] += Math.abs(mMinY);
							}
						}
					}

					if (!interrupted() && null != mInputStrokePtr) {
						result = mService.recognize(mInputStrokePtr);

						if (!interrupted() && null != mInputStrokeAI && result != null) {
							if (null != mInputStrokePtr) {
								for (int i = 0; i < MAX_STROKE; i++) {
									if (mInputStrokeAI != null) {
										mInputStrokeAI[i] = mInputStrokePtr[i];
									}
								}

								if (null != result) {
									Bundle bundle = new Bundle();
									// The array goes into a Bundle so it can cross to mHandler,
									// which runs on the main looper.
									bundle.putSerializable("result", result);
									sendMessage(MSG_UPDATE_BUFFER_FOR_MULTI, bundle);
								} else {
									sendMessage(MSG_CLEAR_INPUT_DATA, null);
								}
							}
						}
					}

					return;
				} else if ((mScreenInches > 5)) {
					// for 5 inch above
					int nSize = Math.min(mWidth, mHeight) / 2;
					mService.setOverlapWriteBox((mWidth - nSize) / 2, (mHeight - nSize) / 2,
							(mWidth + nSize) / 2, (mHeight + nSize) / 2);
				} else {
					// for 5 inch below
					int nSize = Math.min(mWidth, mHeight) / 2;
					int nDe = nSize / 4 * 3;
					mService.setOverlapWriteBox(mWidth / 2 - nDe, mHeight / 2 - nDe, mWidth / 2 + nDe, mHeight / 2
							+ nDe);
				}

				short sStrokeIndex;
				// mIsTimeoutRecognize starts as true, so the index is mLastStroke + 1; after
				// clearInputStroke mLastStroke is -1, giving 0.
				if (mIsTimeoutRecognize) {
					sStrokeIndex = (short) (mLastStroke + 1);
				} else {
					sStrokeIndex = 1000;
				}

				// This path reads mInputStrokePtr as last assigned, not re-read from mInputStroke.
				if (interrupted() || mInputStrokePtr == null) {
					sendMessage(MSG_CLEAR_INPUT_DATA, null);
					return;
				}

				// if overlapping writing selected in full screen keyboard mode
				char[] result2 = mService.recognize(mInputStrokePtr, sStrokeIndex, mRecogResult);
				if (null != result2) {
					mRecogResult = result2;
					Bundle bundle = new Bundle();
					bundle.putCharArray("result", result2);
					sendMessage(MSG_UPDATE_BUFFER, bundle);
				} else {
					sendMessage(MSG_CLEAR_INPUT_DATA, null);
				}
			}
		}
	}

	/**
	 * Serves as frame inset, border stroke width and corner radius at once.
	 */
	private static final short BORDER_SIZE = 3;

	private static final String TAG = "HandwritingView";

	private static final boolean TRAIL = false;
	private static final String TRIAL_STRING = "Sample Inkpad for Android 4.0 with Demo Device";
	private static final int RECT_OFFSET = 10;

	private static final short THRESHOLD = 0;
	private static final short PEN_WIDTH = 1;
	/**
	 * Length of each stroke buffer in shorts, so room for 2048 x,y pairs. The last two slots
	 * receive the (-1, 0) terminator before each recognition.
	 */
	private static final short MAX_STROKE = 4096;
	/**
	 * Size of the segmentation output; touch_start reads only its first two entries.
	 */
	private static final short MAX_STROKE_RESULT = 50;

	/**
	 * Sentinel for the minimum edges of mMaxLeft, mMaxTop, mStartRectX and mStartRectY, meaning no
	 * ink region recorded yet.
	 */
	private static final int MAX_POSITION = 0xFFFF;
	private static final int SWITCH_OFFSET = 5;

	/**
	 * Message codes for mHandler: char[] overlap result, RecogResult[] full-screen result, and
	 * clear.
	 */
	private static final int MSG_UPDATE_BUFFER = 100;
	private static final int MSG_UPDATE_BUFFER_FOR_MULTI = 101;
	private static final int MSG_CLEAR_INPUT_DATA = 102;

	private static final boolean DEBUG_INK = false;

	private WaitingTimer mTimer = new WaitingTimer();
	/**
	 * Recognition delay in milliseconds after pen-up. It stays 0 until initSetting maps the
	 * write-delay setting.
	 */
	private short mDelayTime = 0;

	private boolean mTwoFrame = false;

	/**
	 * Two buffers, one per frame in two-frame mode. mInputStroke is where touches write;
	 * mInputStrokePtr is what the timer hands to the recognizer.
	 */
	private short[] mInputStroke1 = new short[MAX_STROKE];
	private short[] mInputStroke2 = new short[MAX_STROKE];
	public short[] mInputStrokeAI = new short[MAX_STROKE];
	private short[] mInputStroke = mInputStroke1;
	private short[] mInputStrokePtr = mInputStroke1;
	/**
	 * Number of shorts written into mInputStroke, which is also the next write slot; it is always
	 * even because values are written in pairs.
	 */
	private short mInputStrokeIndex = 0;
	/**
	 * Points in the stroke being drawn; touch_start resets it and touch_up uses it to detect a
	 * single tap.
	 */
	private short mInputStrokeNum = 0;

	private boolean mIsTimeoutRecognize = true;

	/**
	 * Smallest x and y seen in moves. They start at 0, so they hold 0 or a negative value that run
	 * adds back as an offset.
	 */
	private float mMinX = 0;
	private float mMinY = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * mHalfWidth is the split line InputArea uses between the left and right frame.
	 */
	private int mHalfWidth = 0;
	private int mHalfHeight = 0;

	/**
	 * 0 before any stroke, 1 for the left frame, 2 for the right frame.
	 */
	private int mInputArea = 0;

	private int mFontSize = getResources().getDimensionPixelSize(R.dimen.bottom_text_font_size);
	private int mTrailFontSize = getResources().getDimensionPixelSize(R.dimen.trail_font_size);

	private int mBottomTextX;
	private int mBottomTextY;
	public String mBottomString;

	// Zoom icon
	private boolean mIsSwitchLargePad = false;
	private int mZoomLeft = getResources().getDimensionPixelSize(R.dimen.zoom_left);
	private int mZoomTop = getResources().getDimensionPixelSize(R.dimen.zoom_top);
	private int mZoomRight = getResources().getDimensionPixelSize(R.dimen.zoom_right);
	private int mZoomBottom = getResources().getDimensionPixelSize(R.dimen.zoom_bottom);

	private final Paint mPaint = new Paint();
	private final Paint mPenPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Paint mBackgroundPaint = new Paint();
	private final Paint mTextPaint = new Paint();

	/**
	 * Drawn points in order, with a (-1, -1) pair appended at each pen-up; ACTION_MOVE reads the
	 * last entry as the previous point, and isEmptyCanvas tests the size.
	 */
	private final ArrayList<Float> mXs = new ArrayList<Float>();
	private final ArrayList<Float> mYs = new ArrayList<Float>();

	/**
	 * Start is the ACTION_DOWN point and end the latest event point; invalidateDownRect pads them
	 * into a dirty box.
	 */
	private int mStartRectX = MAX_POSITION;
	private int mStartRectY = MAX_POSITION;
	private int mEndRectX = 0;
	private int mEndRectY = 0;

	/**
	 * Union of every padded stroke box since the last clear; clearInputStroke invalidates it and
	 * then resets it to MAX_POSITION and 0.
	 */
	private int mMaxTop = MAX_POSITION;
	private int mMaxLeft = MAX_POSITION;
	private int mMaxBottom = 0;
	private int mMaxRight = 0;

	private RectF mDirtyRect = new RectF();
	public boolean mIsFullScreen = false;
	public int mFullScreenColor = 0xA07F7F7F;

	/**
	 * Path of the ink being drawn; in non-overlap modes it keeps collecting strokes across
	 * pen-downs.
	 */
	private Path mQuadPath = null;

	private Bitmap mGridBackgroundBitmap = null;
	private Canvas mBackgroundCanvas = null;

	/**
	 * Last overlap recognition result, passed back to the recognizer and to segmentation.
	 */
	private char[] mRecogResult = new char[MAX_STROKE * 2];
	private char[] mInputStrokeResult = new char[MAX_STROKE_RESULT];

	/**
	 * Index of the last stroke handed to the overlap recognizer; -1 means none since the last
	 * clear.
	 */
	private short mLastStroke = -1;
	private short mInputStrokeCount = 0;

	private double mScreenInches = 0;

	/**
	 * Finished stroke paths in overlap mode. Each Gradient in mGradientList is an inclusive range
	 * of indices into this list, newest range first, and mCountOfGradient caps how many ranges
	 * onDraw fades.
	 */
	private ArrayList<Path> mAllDrawPaths = new ArrayList<Path>();
	private int mCountOfGradient = 2;
	private final ArrayList<Gradient> mGradientList = new ArrayList<Gradient>();

	private HandwriteKeyboard mService;

	private Drawable mMinMode = null;
	private Drawable mMaxMode = null;

	private boolean mIsChangeLayout = false;

	private Context mContext = null;

	public void writeInkDataForDebug() {
	}

	class Gradient {
		int mBegin = 0;
		int mEnd = 0;

		public Gradient(int begin, int end) {
			mBegin = begin;
			mEnd = end;
		}
	}

	/**
	 * The pen starts red with width 4; initSetting later replaces color and width from the
	 * settings.
	 */
	public HandwriteView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		initPen(mPenPaint, Color.RED);

		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);

		mBackgroundPaint.setAntiAlias(true);

		mTextPaint.setColor(0xC00000FF);
		mTextPaint.setStrokeWidth(BORDER_SIZE);
		mTextPaint.setTextSize(mFontSize);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mInputStrokeIndex = 0;
		mInputArea = 0;
		for (int i = 0; i < mRecogResult.length; i++) {
			mRecogResult[i] = 0;
		}

		// Views skip onDraw by default when they set this flag; clearing it makes the ink and
		// frame render.
		setWillNotDraw(false);

		mMinMode = getResources().getDrawable(R.drawable.shrink_pad);
		mMaxMode = getResources().getDrawable(R.drawable.enlarge_pad);
		mIsSwitchLargePad = HWSettings.getUseLargePad();
	}

	private void initPen(Paint pen, int color) {
		pen.setColor(color);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeJoin(Paint.Join.ROUND);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setStrokeWidth(4f);
		pen.setAntiAlias(true);
	}

	/**
	 * Repaints the background, frame borders, the portrait zoom icon and the bottom label. Two
	 * frames split at mWidth / 2: with mWidth 600 and BORDER_SIZE 3, the left frame spans x 3 to
	 * 297 and the right 303 to 597.
	 */
	public void drawBorder(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		if (mGridBackgroundBitmap != null) {
			mGridBackgroundBitmap.eraseColor(Color.TRANSPARENT);
		}

		final int height = mHeight;
		if (mIsFullScreen) {
			canvas.drawColor(mFullScreenColor);
		} else {
			canvas.drawColor(0xFFD8D8D8);
		}

		final RectF border = new RectF();

		if (!(mIsFullScreen)) {
			mBorderPaint.setColor(0xFFA8A8A8);
			mBorderPaint.setStrokeWidth(BORDER_SIZE);

			final int s = BORDER_SIZE;

			if (mTwoFrame) {
				final float left_frame_right = (mWidth / 2) - BORDER_SIZE;
				final float bottom = height - BORDER_SIZE;

				border.set(s, s, left_frame_right, bottom);
				canvas.drawRoundRect(border, BORDER_SIZE, BORDER_SIZE, mBorderPaint);

				final float right_frame_left = (mWidth / 2) + BORDER_SIZE;
				final float right_frame_right = mWidth - BORDER_SIZE;

				border.set(right_frame_left, s, right_frame_right, bottom);
				canvas.drawRoundRect(border, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
			} else {
				border.set(s, s, mWidth - BORDER_SIZE, height - BORDER_SIZE);
				canvas.drawRoundRect(border, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
			}

			// Zoom icon
			mZoomLeft = BORDER_SIZE;
			mZoomRight = mWidth + BORDER_SIZE;
			mZoomBottom = height + BORDER_SIZE;
			mZoomBottom = height - BORDER_SIZE;

			// The zoom icon is drawn only in portrait. Its right edge is getRight() - 5 and its
			// left edge one icon width plus 5 further left; isLargePadMode hit-tests these bounds.
			if (Utility.isPortrait(mContext)) {
				mZoomRight = getRight() - SWITCH_OFFSET;
				if (mIsSwitchLargePad) {
					mZoomLeft = mZoomRight - mMinMode.getIntrinsicWidth() - SWITCH_OFFSET;
					mZoomBottom = mZoomTop + mMinMode.getIntrinsicHeight();
					mMinMode.setBounds(new Rect(mZoomLeft, mZoomTop, mZoomRight, mZoomBottom));
					mMinMode.draw(canvas);
				} else {
					mZoomLeft = mZoomRight - mMaxMode.getIntrinsicWidth() - SWITCH_OFFSET;
					mZoomBottom = mZoomTop + mMaxMode.getIntrinsicHeight();
					mMaxMode.setBounds(new Rect(mZoomLeft, mZoomTop, mZoomRight, mZoomBottom));
					mMaxMode.draw(canvas);
				}
			}
		} else {
			// Full screen gets a white outline, then the same rectangle moved up-left by one pixel
			// in black as a shadow.
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(BORDER_SIZE - 1);
			border.set(BORDER_SIZE, BORDER_SIZE, mWidth - BORDER_SIZE, height - BORDER_SIZE);
			canvas.drawRoundRect(border, BORDER_SIZE, BORDER_SIZE, mBorderPaint);

			// draw border shadow
			mBorderPaint.setColor(Color.BLACK);
			border.offset(-1, -1);
			canvas.drawRoundRect(border, BORDER_SIZE, BORDER_SIZE, mBorderPaint);
		}

		// draw key name
		if (mBottomString != null && mBottomString.length() > 0) {
			// Text paint is center-aligned, so x is the view center; the baseline sits half a font
			// size above the bottom.
			mBottomTextX = mWidth / 2;
			mBottomTextY = height - (mFontSize / 2);

			canvas.drawText(mBottomString, mBottomTextX, mBottomTextY, mTextPaint);
		}
	}

	/**
	 * Draws the frame, then, only in overlap writing, the finished paths, then the stroke in
	 * progress on top.
	 */
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		drawBorder(canvas);

		if (NotForOverlapWriting() || (mAllDrawPaths == null || mAllDrawPaths.size() == 0)) {
		} else {
			// Each Gradient range is drawn in the pen color with falling alpha. The first gets
			// (int)(255 * 0.3) = 76, the second 0.1 gives 25, and the next would reach 0 and be
			// skipped.
			float nTrans = 0.3f;
			int color = 0x00000000;
			switch (HWSettings.getPenColor()) {
			case 1:
				color = 0x00FF0000;
				break;
			case 2:
				color = 0x0000FF00;
				break;
			case 3:
				color = 0x000000FF;
				break;
			case 4:
				color = 0x00FFFF00;
				break;
			}

			int nPathIndex = 0;
			int nGradientIndex = 0;
			Path pPath = null;

			// paint semi-transparent color
			for (; nGradientIndex < mGradientList.size() && nGradientIndex < mCountOfGradient; nGradientIndex++) {
				Gradient pGradient = mGradientList.get(nGradientIndex);

				int colorWithTrans = (color & 0x00FFFFFF) + ((int) (255 * nTrans) << 24);
				if (nTrans > 0.01) {
					mPenPaint.setColor(colorWithTrans);
					for (int i = pGradient.mBegin; i <= pGradient.mEnd && i < mAllDrawPaths.size(); i++) {
						pPath = mAllDrawPaths.get(i);
						if (pPath != null) {
							canvas.drawPath(pPath, mPenPaint);
						}
					}
					// After a faded range the paint is made opaque again, so later paths draw at
					// full alpha.
					mPenPaint.setColor(color + 0xFF000000);
				}
				// nPathIndex moves past the highest range end seen, so the opaque loop below
				// starts after every faded path.
				if (nPathIndex < pGradient.mEnd + 1) {
					nPathIndex = pGradient.mEnd + 1;
				}

				nTrans -= 0.2;
				if (nTrans < 0) {
					nTrans = 0;
				}
			}

			// paint remaining paths opaque
			for (int nIndex = nPathIndex; nIndex < mAllDrawPaths.size(); nIndex++) {
				pPath = mAllDrawPaths.get(nIndex);
				if (pPath != null) {
					canvas.drawPath(pPath, mPenPaint);
				}
			}
		}

		if (mQuadPath != null) {
			canvas.drawPath(mQuadPath, mPenPaint);
		}
	}

	/**
	 * Must be called before touches: it attaches the keyboard, applies delay and pen settings, and
	 * resets to the first buffer.
	 */
	public void init(HandwriteKeyboard service, int orientation, int mode) {
		mService = service;
		initSetting();

		mInputArea = 0;
		mInputStrokeIndex = 0;

		mInputStrokePtr = mInputStroke = mInputStroke1;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Screen diagonal in inches from pixels and dpi. For example 1080 by 1920 pixels at 420
		// dpi gives about 2.57 and 4.57 inches, so a diagonal of about 5.25.
		mScreenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes come straight from the measure specs, before the superclass settles the measured
		// size.
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHalfWidth = mWidth / 2;
		mHalfHeight = mHeight / 2;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Resets every piece of ink and recognition state at once, so the timer, touch handling and
	 * drawing all start over together.
	 */
	public void clearInputStroke() {
		// The overlap recognizer is finalized only when overlap writing is active.
		if (!NotForOverlapWriting()) {
			JNISDK_HWR.PPHWRFinalProcessOverlap();
		}

		mLastStroke = -1;
		mInputStrokeCount = 0;
		mGradientList.clear();
		mAllDrawPaths.clear();

		for (int i = 0; i < MAX_STROKE_RESULT; i++) {
			mInputStrokeResult[i] = 0;
		}

		for (int i = 0; i < mRecogResult.length; i++) {
			mRecogResult[i] = 0;
		}

		mTimer.removeTimer();
		mXs.clear();
		mYs.clear();

		// The old ink region is invalidated before its bounds are reset, so it gets redrawn empty.
		if (mMaxLeft != MAX_POSITION || mMaxTop != MAX_POSITION || mMaxRight != 0 || mMaxBottom != 0) {
			invalidate(mMaxLeft, mMaxTop, mMaxRight, mMaxBottom);
			mMaxLeft = MAX_POSITION;
			mMaxTop = MAX_POSITION;
			mMaxRight = 0;
			mMaxBottom = 0;
		}

		mStartRectX = MAX_POSITION;
		mStartRectY = MAX_POSITION;
		mEndRectX = 0;
		mEndRectY = 0;

		if (mInputStrokePtr != null) {
			// Clears up to and including mInputStrokeIndex, which also wipes the slot just past
			// the last written value when that slot is inside the buffer.
			for (int i = 0; i <= mInputStrokeIndex && i < mInputStrokePtr.length; i++) {
				mInputStrokePtr[i] = (short) 0;
			}
		}

		mInputStrokeIndex = 0;

		if (mQuadPath != null) {
			mQuadPath.reset();
		}

		mQuadPath = null;

		mDirtyRect.set(0, 0, mWidth, mHeight);
		invalidateRect();
	}

	/**
	 * Write delay maps setting n to 200 * (n + 1) ms, so setting 4 gives 1000 ms; values outside 0
	 * to 9 keep the previous delay.
	 */
	private void initSetting() {
		// Initial duration of Write Delay
		switch (HWSettings.getWriteDelay()) {
		case 0:
			mDelayTime = 200;
			break;
		case 1:
			mDelayTime = 400;
			break;
		case 2:
			mDelayTime = 600;
			break;
		case 3:
			mDelayTime = 800;
			break;
		case 4:
			mDelayTime = 1000;
			break;
		case 5:
			mDelayTime = 1200;
			break;
		case 6:
			mDelayTime = 1400;
			break;
		case 7:
			mDelayTime = 1600;
			break;
		case 8:
			mDelayTime = 1800;
			break;
		case 9:
			mDelayTime = 2000;
			break;
		default:
			break;
		}

		// Initial duration of Pen Color
		switch (HWSettings.getPenColor()) {
		case 0:
			mPenPaint.setColor(Color.BLACK); // 黑色
			break;
		case 1:
			mPenPaint.setColor(Color.RED); // 紅色
			break;
		case 2:
			mPenPaint.setColor(Color.GREEN); // 綠色
			break;
		case 3:
			mPenPaint.setColor(Color.BLUE); // 藍色
			break;
		case 4:
			mPenPaint.setColor(Color.YELLOW); // 黃色
			break;
		}

		// Initial duration of Pen Width
		switch (HWSettings.getPenWidth()) {
		case 0:
			mPenPaint.setStrokeWidth(2f);
			break;
		case 1:
			mPenPaint.setStrokeWidth(4f);
			break; // default
		case 2:
			mPenPaint.setStrokeWidth(6f);
			break;
		case 3:
			mPenPaint.setStrokeWidth(12f);
			break;
		case 4:
			mPenPaint.setStrokeWidth(18f);
			break;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Appends a pair while at least one more pair fits before the two reserved slots, truncating
	 * floats, for example 123.7 to 123. When no room is left it writes -1 end markers instead.
	 */
	private void RecogMode(float x, float y) {
		if (mInputStroke != null) {
			if (mInputStrokeIndex < (MAX_STROKE - 2)) {

				mInputStroke[mInputStrokeIndex++] = (short) x;
				mInputStroke[mInputStrokeIndex++] = (short) y;
				mInputStrokeNum = (short) (mInputStrokeNum + 1);

			} else {
				if ((mInputStroke[mInputStrokeIndex - 1] != -1)
						&& (mInputStroke[mInputStrokeIndex - 2] != -1)) {
					mInputStroke[mInputStrokeIndex++] = -1;
				}

				mInputStroke[mInputStrokeIndex++] = -1;
			}
		}
	}

	/**
	 * Starts a stroke. In full-screen overlap mode it first sends the write box and view size to
	 * the service.
	 */
	private void touch_start(float x, float y) {
		if (mInputStroke == null) {
			return;
		}

		if (HWSettings.getOverlapWritingState() && (HWSettings.getFullScreenMode() == 1)) {
			if (mService != null) {
				int nSize = Math.min(mWidth, mHeight) / 2;
				if (mScreenInches > 5) {
					mService.setOverlapWriteBox((mWidth - nSize) / 2, (mHeight - nSize) / 2,
							(mWidth + nSize) / 2, (mHeight + nSize) / 2);
				} else {
					int nDe = nSize / 4 * 3;
					mService.setOverlapWriteBox(mWidth / 2 - nDe, mHeight / 2 - nDe, mWidth / 2
							+ nDe, mHeight / 2 + nDe);
				}

				mService.setOverlapWriteResolution(mWidth, mHeight);
			}
		}

		mInputStrokeNum = 0;
		RecogMode(x, y);

		mXs.add(x);
		mYs.add(y);

		// Overlap mode with strokes already done: the recognizer segments ink at the pen-down
		// point. On success the first two result entries give the finished stroke range, recorded
		// as the newest Gradient; otherwise mLastStroke just advances.
		if (!NotForOverlapWriting() && (mService != null)) {
			if (mInputStrokeCount > 0 && (Utility.allowEvaluation(mContext) || Utility.isAllFunctionsEnabled(mContext))) {
				int nStartStroke = 0;
				int nEndStroke = 0;
				if (0 == mService.getOverlapWriteSegmentInk(mInputStrokePtr, (short) x, (short) y,
						mRecogResult, mInputStrokeResult)) {
					nStartStroke = Integer.valueOf(mInputStrokeResult[0]);
					nEndStroke = Integer.valueOf(mInputStrokeResult[1]);
					mLastStroke = (short) nEndStroke;
					mGradientList.add(0, new Gradient(nStartStroke, nEndStroke));
				} else {
					mLastStroke++;
				}
			}
		}
	}

	/**
	 * Closes the current stroke. A single-point stroke gets a second point 2 pixels lower, so (50,
	 * 80) adds (50, 82). Then a (-1, -1) end pair is appended unless the last pair already holds
	 * -1.
	 */
	private void touch_up() {
		if (mInputStroke != null && mInputStrokeIndex > 0) {
			if (mInputStrokeNum == 1) {
				// a single-point stroke gets a second point just below it
				short lastX = mInputStroke[mInputStrokeIndex - 2];
				short lastY = (short) (2 + mInputStroke[mInputStrokeIndex - 1]);
				mInputStroke[mInputStrokeIndex++] = lastX;
				mInputStroke[mInputStrokeIndex++] = lastY;
			}

			if ((mInputStroke[mInputStrokeIndex - 1] != -1)
					&& (mInputStroke[mInputStrokeIndex - 2] != -1)) {
				mInputStroke[mInputStrokeIndex++] = -1;
				mInputStroke[mInputStrokeIndex++] = -1;
			}
			
			mInputStrokeCount++;
		}
	}

	/**
	 * Only x decides: with mHalfWidth 300, x = 300 is the left area 1 and x = 301 the right area
	 * 2.
	 */
	public int InputArea(float x, float y) {
		int currentInputArea;

		// 2: right area, 1: left area
		if (x > mHalfWidth) {
			currentInputArea = 2;
		} else {
			currentInputArea = 1;
		}

		return currentInputArea;
	}

	/**
	 * Zeroes the whole left buffer; the write index and stroke count are shared by both buffers,
	 * so they reset too.
	 */
	public void InitStroke1() {
		for (int i = 0; i < MAX_STROKE; i++) {

			if (mInputStroke1 != null) {
				mInputStroke1[i] = 0;
			}
		}

		mInputStrokeIndex = 0;
		mInputStrokeCount = 0;
	}

	public void InitStroke2() {
		for (int i = 0; i < MAX_STROKE; i++) {

			if (mInputStroke2 != null) {
				mInputStroke2[i] = 0;
			}
		}

		mInputStrokeIndex = 0;
		mInputStrokeCount = 0;
	}

	/**
	 * Chooses the write buffer for the touched frame in two-frame mode. When the frame changes
	 * while ink exists, run is called before mInputStroke is switched, so it recognizes the old
	 * frame's buffer. The new frame's buffer is then zeroed.
	 */
	public void TwoFrame(float x, float y) {
		if (mTwoFrame && (mService instanceof GridHandwriteKeyboard)) {
			final int currentInputArea = InputArea(x, y);

			if (currentInputArea == 1) {
				// Current Stroke is Left Area
				if (mInputArea == 0) {
					mInputArea = currentInputArea;
					InitStroke1();
				} else if (mInputArea != 0 && mInputArea != currentInputArea) {
					if (mInputStrokeIndex > 0) {
						((GridHandwriteKeyboard) mService).setChangeHWArea(true);
						mTimer.run();
					}

					mInputArea = currentInputArea;
					InitStroke1();
				}

				mInputStroke = mInputStroke1;

			} else {
				// Current Stroke is Right Area
				if (mInputArea == 0) {
					mInputArea = currentInputArea;
					InitStroke2();
				} else if (mInputArea != 0 && mInputArea != currentInputArea) {
					if (mInputStrokeIndex > 0) {
						((GridHandwriteKeyboard) mService).setChangeHWArea(true);
						mTimer.run();
					}

					mInputArea = currentInputArea;
					InitStroke2();
				}

				mInputStroke = mInputStroke2;
			}
		} else {
			mInputStroke = mInputStroke1;
		}
	}

	/**
	 * Same buffer choice as TwoFrame, but a frame change returns false instead of flushing ink;
	 * otherwise true.
	 */
	public boolean HistorySameFrame(boolean bFrame, float x, float y) {
		if (bFrame && (mService instanceof GridHandwriteKeyboard)) {
			final int currentInputArea = InputArea(x, y);

			if (currentInputArea == 1) {
				// Current Stroke is Left Area
				if (mInputArea == 0) {
					mInputArea = currentInputArea;
					InitStroke1();
				} else if ((mInputArea != 0) && (mInputArea != currentInputArea)) {
					return false;
				}

				mInputStroke = mInputStroke1;

			} else {
				// Current Stroke is Right Area
				if (mInputArea == 0) {
					mInputArea = currentInputArea;
					InitStroke2();
				} else if ((mInputArea != 0) && (mInputArea != currentInputArea)) {
					return false;
				}

				mInputStroke = mInputStroke2;
			}
		} else {
			mInputStroke = mInputStroke1;
		}

		return true;
	}

	/**
	 * isLargeMode is not read; the new pad size is already saved in HWSettings, and the IME's
	 * configuration handler is run to rebuild the layout.
	 */
	private boolean updateLayout(boolean isLargeMode) {
		if (mService instanceof GridHandwriteKeyboard) {
			Configuration configuration = getResources().getConfiguration();
			mService.getIME().onConfigurationChanged(configuration);
		}

		return true;
	}

	/**
	 * Returns true and flips and saves the large-pad flag when a touch lands in the zoom icon's
	 * area, from mZoomLeft to the view width and from 0 to mZoomBottom. This only happens while
	 * the buffer is empty.
	 */
	public boolean isLargePadMode(float x, float y) {
		boolean setLayout = true;

		if ((mInputStrokeIndex == 0) && !mIsSwitchLargePad && (x >= mZoomLeft) && (x <= mWidth)
				&& (y >= 0) && (y <= mZoomBottom)) {
			// switch to large mode
			mIsSwitchLargePad = true;
			PPLog.debugLog(TAG, "************ mIsSwitchLargePad = " + mIsSwitchLargePad);
			HWSettings.setUseLargePad(mIsSwitchLargePad);
			HWSettings.writeBack();
		} else if ((mInputStrokeIndex == 0) && (mIsSwitchLargePad) && (x >= mZoomLeft)
				&& (x <= mWidth) && (y >= 0) && (y <= mZoomBottom)) {
			PPLog.debugLog(TAG, "******************** to small pad");

			mIsSwitchLargePad = false;
			HWSettings.setUseLargePad(mIsSwitchLargePad);
			HWSettings.writeBack();
		} else {
			setLayout = false;
		}

		return setLayout;
	}

	/**
	 * Pads the stroke box by 10 pixels, clamps it to the view, and grows mMax* to include it.
	 * Start (5, 40) and end (100, 90) give (0, 30, 110, 100).
	 */
	private void invalidateDownRect() {
		int inkLeft = mStartRectX - RECT_OFFSET;
		int inkTop = mStartRectY - RECT_OFFSET;
		int inkRight = mEndRectX + RECT_OFFSET;
		int inkBottom = mEndRectY + RECT_OFFSET;

		if (inkLeft < 0) {
			inkLeft = 0;
		}
		if (inkTop < 0) {
			inkTop = 0;
		}
		if (inkRight > getRight()) {
			inkRight = getRight();
		}

		if (inkBottom > getBottom()) {
			inkBottom = getBottom();
		}

		if (mMaxTop > inkTop) {
			mMaxTop = inkTop;
		}
		if (mMaxLeft > inkLeft) {
			mMaxLeft = inkLeft;
		}
		if (mMaxBottom < inkBottom) {
			mMaxBottom = inkBottom;
		}
		if (mMaxRight < inkRight) {
			mMaxRight = inkRight;
		}

		invalidate();
	}

	private void invalidateRect() {
		invalidate();
	}

	/**
	 * Overlap writing is on only without two frames and with mode 1 of the setting for the current
	 * screen: full-screen mode when full screen, writing-pad mode otherwise.
	 */
	private boolean NotForOverlapWriting() {
		if (mTwoFrame || (mIsFullScreen && HWSettings.getFullScreenMode() != 1)
				|| (!mIsFullScreen && HWSettings.getWritingPadMode() != 1)) {
			return true;
		}

		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		final boolean mTwoFrameLocal = mTwoFrame;
		final float x = event.getX();
		final float y = event.getY();

		// Every event updates the end corner of the stroke box.
		mEndRectX = (int) x;
		mEndRectY = (int) y;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new pen-down cancels any pending recognition, so strokes written within the delay
			// join the same input.
			mTimer.removeTimer();

			mStartRectX = mEndRectX;
			mStartRectY = mEndRectY;

			// A tap on the zoom icon claims the whole gesture: moves are ignored and ACTION_UP
			// applies the layout change.
			if (Utility.isPortrait(mContext) && !mIsFullScreen) {
				mIsChangeLayout = isLargePadMode(x, y);
				if (mIsChangeLayout) {
					break;
				}
			}

			// A pen-down in the other frame ends the previous input; in landscape that input is
			// recognized first.
			if (HWSettings.getWaitWriting() || Utility.isLandscape(mContext)) {
				int currentInputArea = InputArea(x, y);
				if (mInputArea != 0 && mInputArea != currentInputArea) {
					if (Utility.isLandscape(mContext)) {
						mTimer.run();
					}

					clearInputStroke();
				}
			}

			if (mService != null) {
				mService.viewActionDown();
			}

			TwoFrame(x, y);

			// Non-overlap modes keep one Path across strokes; overlap mode starts a new Path per
			// stroke, which ACTION_UP stores in mAllDrawPaths.
			if (NotForOverlapWriting()) {
				if (mQuadPath == null) {
					mQuadPath = new Path();
				} else {
				}
			} else {
				mQuadPath = null;
				mQuadPath = new Path();
			}

			mQuadPath.moveTo(x, y);
			// The one-pixel segment makes a plain tap visible as a dot.
			mQuadPath.lineTo(x + 1, 1 + y);

			if (!HistorySameFrame(mTwoFrameLocal, x, y)) {
				invalidateDownRect();
				break;
			}

			if (mInputStrokeIndex < MAX_STROKE - 2) {
				if (mBackgroundCanvas != null) {
					mBackgroundCanvas.drawPoint(x, y, mPenPaint);
				}

				mDirtyRect.set(x - RECT_OFFSET, y - RECT_OFFSET, x + RECT_OFFSET, y + RECT_OFFSET);
				invalidateRect();

				touch_start(x, y);

				if (!mIsSwitchLargePad) {
					invalidateDownRect();
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsChangeLayout) {
				break;
			}

			// Moves that leave the active frame only repaint and record nothing.
			if (mTwoFrameLocal && (mService instanceof GridHandwriteKeyboard)) {
				int currentInputArea = InputArea(x, y);
				if (mInputArea != currentInputArea) {
					invalidateRect();
					break;
				}
			} else {
			}

			// 修正超過筆劃個數
			if (mInputStrokeIndex < MAX_STROKE - 2 && mInputStroke != null) {
				float lastX = 0;
				float lastY = 0;

				if (mXs.size() == 0) {
					lastX = x;
				} else {
					lastX = mXs.get(mXs.size() - 1);
				}

				if (mYs.size() == 0) {
					lastY = y;
				} else {
					lastY = mYs.get(mYs.size() - 1);
				}

				// A -1 entry is the pen-up marker from the last stroke, so it is not used as a
				// dirty-rect corner.
				if (lastX != -1 && lastY != -1) {
					mDirtyRect.set(lastX, lastY, lastX, lastY);
				}

				if (mXs.size() >= 2) {
					mDirtyRect.union(mXs.get(mXs.size() - 2), mYs.get(mYs.size() - 2));
				}

				float dx = 0;
				if (mXs.size() > 0) {
					dx = Math.abs(x - lastX);
				}

				float dy = 0;
				if (mYs.size() > 0) {
					dy = Math.abs(y - lastY);
				}

				if (mInputStroke != null) {
					float d = dx + dy;
					// THRESHOLD is 0, so any change in position is recorded and a repeated
					// identical point is skipped.
					if (mXs.size() < 0 || d > THRESHOLD) {
						RecogMode(x, y);

						mXs.add(x);
						mYs.add(y);

						// Curving through the previous point to the midpoint smooths the line
						// between samples.
						float midX = (lastX + x) / 2;
						float midY = (lastY + y) / 2;

						mQuadPath.quadTo(lastX, lastY, midX, midY);

						mDirtyRect.union(x, y);

						mMinX = Math.min(mMinX, x);
						mMinY = Math.min(mMinY, y);

						invalidateRect();
					}
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			if (mIsChangeLayout) {
				updateLayout(mIsSwitchLargePad);
				mIsChangeLayout = false;
				break;
			}

			// In two frames, a lift over the other frame closes the stroke and starts the timer
			// without storing the path.
			if (mTwoFrameLocal && !HistorySameFrame(mTwoFrameLocal, x, y)) {
				// fix double frame overwrite mTimer
				if (mInputStrokeIndex < MAX_STROKE - 2) {
					touch_up();
				}

				mXs.add((float) -1.);
				mYs.add((float) -1.);

				mTimer.startTimer(mDelayTime);

				invalidateRect();
				break;
			}

			// 修正超過筆劃個數
			if (mInputStrokeIndex < MAX_STROKE - 2) {
				if (mQuadPath != null) {
					mAllDrawPaths.add(mQuadPath);
				}

				touch_up();

				mXs.add(x);
				mYs.add(y);

				invalidateRect();

				if (mBackgroundCanvas != null) {
					if (mQuadPath != null) {
						mBackgroundCanvas.drawPath(mQuadPath, mPenPaint);
					}

					// mQuadPath is dropped only when mBackgroundCanvas exists; otherwise it stays,
					// and ACTION_DOWN extends it in non-overlap modes.
					mQuadPath = null;
				}

				mDirtyRect.setEmpty();
			}

			// The (-1, -1) pair marks the pen-up for the next move's previous-point lookup.
			mXs.add((float) -1.);
			mYs.add((float) -1.);

			mTimer.startTimer(mDelayTime);

			break;
		case MotionEvent.ACTION_CANCEL:
		default:
			break;
		}

		// Returning true keeps every later event of the gesture coming to this view.
		return true;
	}

	private void sendMessage(int what, Bundle data) {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;

			if (data != null) {
				msg.setData(data);
			}

			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Applies results on the main thread. The char[] overlap result and the RecogResult[]
	 * full-screen result both first finish composing text and reset the key bars. They are then
	 * given to the matching keyboard type, and the pad is cleared.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_BUFFER:
				Bundle bundle = msg.getData();

				char[] str = bundle.getCharArray("result");
				if (str == null || (mService == null)) {
					break;
				}

				mService.resetComposingText();

				InputMethodService ims = mService.getInputMethodService();
				if (ims != null) {
					InputConnection ic = ims.getCurrentInputConnection();
					if (ic != null) {
						ic.finishComposingText();
					}
				}
				mService.resetAllKeybar();

				if (mService instanceof FullscreenHandwriteKeyboard) {
					((FullscreenHandwriteKeyboard) mService).processRecogResult(str);
				} else if (mService instanceof GridHandwriteKeyboard) {
					((GridHandwriteKeyboard) mService).processRecogResult(str);
				}

				// Kept so the next overlap recognition receives this result as its previous one.
				mRecogResult = str;

				if (mIsTimeoutRecognize) {
					clearInputStroke();
					invalidate();
				}

				break;
			case MSG_UPDATE_BUFFER_FOR_MULTI:
				Bundle mBundle = msg.getData();
				RecogResult[] result = (RecogResult[]) mBundle.getSerializable("result");
				mService.resetComposingText();
				InputMethodService multiIms = mService.getInputMethodService();
				InputConnection multiIc = (multiIms != null) ? multiIms.getCurrentInputConnection() : null;
				if (multiIc != null) {
					multiIc.finishComposingText();
				}
				mService.resetAllKeybar();

				if ((mService instanceof FullscreenHandwriteKeyboard) && result != null) {
					mService.processRecogResult(result);
				}
				clearInputStroke();
				invalidate();

				break;
			case MSG_CLEAR_INPUT_DATA:
				clearInputStroke();
				invalidate();

				break;
			default:
				break;
			}
		}
	};

	public int getHalfHeight() {
		return mHalfHeight;
	}

	public int getHalfWidth() {
		return mHalfWidth;
	}

	/**
	 * Pen-up markers also count, so the canvas is empty only when no point has been recorded since
	 * the last clear.
	 */
	public boolean isEmptyCanvas() {
		return (mXs.size() == 0) ? true : false;
	}

	/**
	 * Nulling the buffers makes run and touch_start return early afterwards.
	 */
	public void recycle() {
		if (mTimer.isAlive()) {
			mTimer.interrupt();
		}

		if (mGridBackgroundBitmap != null) {
			mGridBackgroundBitmap.recycle();
			mGridBackgroundBitmap = null;
		}

		mInputStrokeCount = 0;
		mLastStroke = -1;
		mBackgroundCanvas = null;

		mInputStroke1 = null;
		mInputStrokeAI = null;
		mInputStroke = null;
		mInputStrokePtr = null;
	}

	public void setTwoFrame(boolean bFrame) {
		mTwoFrame = bFrame;
	}
}
