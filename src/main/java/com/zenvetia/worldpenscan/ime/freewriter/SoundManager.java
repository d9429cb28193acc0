/*
 * A lazily created single instance that plays the standard key press click through the system
 * AudioManager.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.media.AudioManager;

/**
 * Plays the key click of the keyboards through the system's sound effects.
 */
public class SoundManager {
	private static SoundManager mInstance = null;
	private final AudioManager mAudioManager;

	private SoundManager(Context context) {
		// The application context keeps the instance from holding on to an activity or service.
		mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Only the first call's context is used.
	 */
	public static SoundManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new SoundManager(context);
		return mInstance;
	}

	public void playKeyDown() {
		if (mAudioManager != null)
			mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
	}
}
