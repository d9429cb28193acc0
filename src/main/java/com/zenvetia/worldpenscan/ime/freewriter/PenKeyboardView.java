/*
 * Touch handling stays with the platform view; this subclass wraps the keyboard model, the
 * listener and the drawing. setKeyboard keeps the model as a PenKeyboard.
 * setOnKeyboardActionListener puts a wrapper in front of the caller's listener that drops onKey
 * for keys whose mbEnable is false. onDraw repaints every key from the model on each pass, so a
 * change to a key's flag or background shows on the next redraw. mOffsetInWindow is refreshed on
 * layout and on long press, so overrides of onLongPress(PenKeyboard.Key) see the current value.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

/**
 * The view of a PenKeyboard. Touches, long presses and key previews are the platform
 * KeyboardView's; this view draws the keys itself so that the backgrounds set by the keyboards
 * (mBackground, mKeyBackground, Key.keyBackground) and the disabled keys show, and it drops the
 * key codes of disabled keys.
 */
public class PenKeyboardView extends KeyboardView {

	/**
	 * Set from outside; when present it is stretched over the whole view beneath the keys.
	 */
	public Drawable mBackground = null;
	/**
	 * Null when the style has no keyBackground; keys without a background of their own are then
	 * drawn without one.
	 */
	public Drawable mKeyBackground = null;
	public int mPreviewOffset = 0;
	// The view's offset in its window, filled when the view is laid out and before a long press.
	public int[] mOffsetInWindow = new int[2];
	protected PenKeyboard mKeyboard = null;

	private OnKeyboardActionListener mListener = null;
	/**
	 * Fallback text sizes in pixels, kept when the style gives none: 18 for one-character labels,
	 * 14 for longer ones.
	 */
	private int mKeyTextSize = 18;
	private int mLabelTextSize = 14;
	private int mKeyTextColor = 0xFF000000;
	private final Paint mPaint = new Paint();

	public interface OnKeyboardActionListener extends KeyboardView.OnKeyboardActionListener {
	}

	public PenKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public PenKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Each attribute is read through its own one-entry array, so index 0 is always that
		// attribute.
		mKeyBackground = readAttr(context, attrs, defStyle, android.R.attr.keyBackground).getDrawable(0);
		mKeyTextSize = readAttr(context, attrs, defStyle, android.R.attr.keyTextSize).getDimensionPixelSize(0, mKeyTextSize);
		mLabelTextSize = readAttr(context, attrs, defStyle, android.R.attr.labelTextSize).getDimensionPixelSize(0, mLabelTextSize);
		mKeyTextColor = readAttr(context, attrs, defStyle, android.R.attr.keyTextColor).getColor(0, mKeyTextColor);
		mPreviewOffset = readAttr(context, attrs, defStyle, android.R.attr.keyPreviewOffset).getDimensionPixelOffset(0, 0);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	private static TypedArray readAttr(Context context, AttributeSet attrs, int defStyle, int attr) {
		return context.obtainStyledAttributes(attrs, new int[] { attr }, defStyle, 0);
	}

	@Override
	public void setKeyboard(Keyboard keyboard) {
		// A keyboard that is not a PenKeyboard fails here with a ClassCastException before the
		// platform view receives it.
		mKeyboard = (PenKeyboard) keyboard;
		super.setKeyboard(keyboard);
	}

	@Override
	public PenKeyboard getKeyboard() {
		return mKeyboard;
	}

	public void setOnKeyboardActionListener(final OnKeyboardActionListener listener) {
		mListener = listener;
		super.setOnKeyboardActionListener(listener == null ? null : new OnKeyboardActionListener() {
			public void onPress(int primaryCode) { listener.onPress(primaryCode); }
			public void onRelease(int primaryCode) { listener.onRelease(primaryCode); }
			public void onKey(int primaryCode, int[] keyCodes) {
				// A disabled key still reports press and release; only its key code is dropped.
				if (isKeyEnabled(primaryCode)) listener.onKey(primaryCode, keyCodes);
			}
			public void onText(CharSequence text) { listener.onText(text); }
			public void swipeLeft() { listener.swipeLeft(); }
			public void swipeRight() { listener.swipeRight(); }
			public void swipeDown() { listener.swipeDown(); }
			public void swipeUp() { listener.swipeUp(); }
		});
	}

	@Override
	protected OnKeyboardActionListener getOnKeyboardActionListener() {
		return mListener;
	}

	/**
	 * Looks the code up by each key's first code. The first match decides, and a code found on no
	 * key, or no keyboard at all, counts as enabled.
	 */
	private boolean isKeyEnabled(int code) {
		if (mKeyboard != null) {
			List<PenKeyboard.Key> keys = mKeyboard.getKeys();
			for (PenKeyboard.Key key : keys) {
				if (key.codes[0] == code) return key.mbEnable;
			}
		}
		return true;
	}

	@Override
	protected final boolean onLongPress(Keyboard.Key key) {
		// Refreshed here as well because the view may have moved since its last layout.
		getLocationInWindow(mOffsetInWindow);
		return onLongPress((PenKeyboard.Key) key);
	}

	protected boolean onLongPress(PenKeyboard.Key key) {
		return super.onLongPress(key);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		getLocationInWindow(mOffsetInWindow);
	}

	/**
	 * Text size in pixels for the preview of a long-pressed key showing the given text.
	 */
	public float getLongPressKeySize(String text) {
		// Same rule as the labels in onDraw: "ab" gets mLabelTextSize, while "a" or null gets
		// mKeyTextSize.
		return (text != null && text.length() > 1) ? mLabelTextSize : mKeyTextSize;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mBackground != null) {
			mBackground.setBounds(0, 0, getWidth(), getHeight());
			mBackground.draw(canvas);
		}
		if (mKeyboard == null) return;
		List<PenKeyboard.Key> keys = mKeyboard.getKeys();
		for (PenKeyboard.Key key : keys) {
			canvas.save();
			// Each key is drawn in its own coordinates, with the origin at its top left corner
			// inside the padding; restore undoes the shift.
			canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
			Drawable background = key.keyBackground != null ? key.keyBackground : mKeyBackground;
			if (background != null) {
				background.setState(key.getCurrentDrawableState());
				background.setBounds(0, 0, key.width, key.height);
				background.draw(canvas);
			}
			// Disabled keys are painted at 80 of 255, about a third opacity.
			int alpha = key.mbEnable ? 255 : 80;
			if (key.label != null) {
				String label = key.label.toString();
				mPaint.setColor(mKeyTextColor);
				mPaint.setAlpha(alpha);
				mPaint.setTextSize(label.length() > 1 ? mLabelTextSize : mKeyTextSize);
				mPaint.setTypeface(label.length() > 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				// Centres the baseline. Ascent is negative, so with height 60, ascent -14 and
				// descent 4 the baseline is (60 + 14 - 4) / 2 = 35.
				canvas.drawText(label, key.width / 2f,
						(key.height - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
			} else if (key.icon != null) {
				// Icons are capped to the key's size and centred, and an unknown intrinsic size
				// falls back to the key's size. An icon 80 pixels wide on a key 60 pixels wide
				// gets width 60 and left 0.
				int w = Math.min(key.icon.getIntrinsicWidth() > 0 ? key.icon.getIntrinsicWidth() : key.width, key.width);
				int h = Math.min(key.icon.getIntrinsicHeight() > 0 ? key.icon.getIntrinsicHeight() : key.height, key.height);
				int left = (key.width - w) / 2, top = (key.height - h) / 2;
				key.icon.setBounds(left, top, left + w, top + h);
				key.icon.setAlpha(alpha);
				key.icon.draw(canvas);
			}
			canvas.restore();
		}
	}
}
