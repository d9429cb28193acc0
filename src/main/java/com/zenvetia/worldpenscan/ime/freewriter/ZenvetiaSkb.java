/*
 * Keyboard built from SkbKey objects: each key press plays a key sound and vibrates according to
 * user settings, and keys with code -3 have a shifted hit area. While keys are built from XML, the
 * key with primary code -1 is kept so setShiftKeyEnable can swap its icon. The context, sound
 * manager and vibrator are static, so each new instance replaces them for every instance.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.preference.Settings;

import java.util.List;

public class ZenvetiaSkb extends PenKeyboard {
	private static final String TAG = "ZenvetiaSkb";
	private static Context mContext = null;
	private static SoundManager mSoundManager = null;
	private static Vibrator mVibrator = null;
	private Key mShiftKey;

	public ZenvetiaSkb(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
		mContext = context;
		mSoundManager = SoundManager.getInstance(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public ZenvetiaSkb(Context context, int layoutTemplateResId,
			CharSequence characters, int columns, int horizontalPadding) {
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
		mContext = context;
		mSoundManager = SoundManager.getInstance(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
			XmlResourceParser parser) {
		Key key = new SkbKey(res, parent, x, y, parser);
		if (key.codes[0] == -1) {
			// If several keys carry code -1, the last one built is kept. setShiftKeyEnable
			// dereferences mShiftKey, so it needs such a key.
			mShiftKey = key;
		}
		return key;
	}

	public void setShiftKeyEnable(boolean bEnable) {
		if (bEnable) {
			mShiftKey.icon = mContext.getResources().getDrawable(
					R.drawable.hw_num_shift_on);
		} else {
			mShiftKey.icon = mContext.getResources().getDrawable(
					R.drawable.hw_num_shift);
		}

		mShiftKey.iconPreview = mContext.getResources().getDrawable(
				R.drawable.hw_num_shift_popup);
		if (mShiftKey.iconPreview != null) {
			mShiftKey.iconPreview.setBounds(0, 0, mShiftKey.iconPreview
					.getIntrinsicWidth(), mShiftKey.iconPreview
					.getIntrinsicHeight());
		}
	}

	/**
	 * Linear scan on the primary code only. Returns the first match, or null when nothing matches
	 * or the key list is null.
	 */
	public Key searchKey(int keyCode) {
		List<Key> keys = getKeys();
		Key mKey = null;
		if (keys != null) {
			for (int k = 0; k < keys.size(); k++) {
				if (keys.get(k).codes[0] == keyCode) {
					mKey = keys.get(k);
					break;
				}
			}
		}
		return mKey;
	}

	/**
	 * Uses the static context, so an instance must be constructed first.
	 */
	public static boolean GetKeySoundEnable() {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			return false;
		} else {
			return true;
		}
	}

	public class SkbKey extends Key {

		public Drawable mIconDrawed = null;

		public SkbKey(Resources res, Row parent, int x, int y,
				XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}

		/**
		 * A touch at y = 155 is tested as 145, so this key accepts touches up to 10 px below its
		 * lower edge and rejects the top 10 px.
		 */
		@Override
		public boolean isInside(int x, int y) {
			// Keys with code -3 get their hit area shifted by 10 pixels
			return super.isInside(x, codes[0] == -3 ? y - 10 : y);
		}

		@Override
		public void onPressed() {
			super.onPressed();
			PlaySoundAndVibrate();
		}

		@Override
		public void onReleased(boolean inside) {
			super.onReleased(inside);
		}

	}

	private void PlaySoundAndVibrate() {
		if (Settings.getKeySound(mContext)) {
			if (GetKeySoundEnable())
				mSoundManager.playKeyDown();
		}

		// The vibrate setting is a millisecond duration stored as text, and "0" turns vibration
		// off. Integer.valueOf throws on non-numeric text.
		if (!Settings.getVibrate(mContext).equals("0")) {
			int dvalue = Integer.valueOf(Settings.getVibrate(mContext));
			mVibrator.vibrate(dvalue);
		}
	}
}
