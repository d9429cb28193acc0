package com.google.android.voiceime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

/**
 * Working replacement for Google's voice IME trigger library (not served by any repository): it
 * starts Android's speech recogniser (RecognizerIntent.ACTION_RECOGNIZE_SPEECH) and commits the
 * best result to the field of the input method, at once if it is bound or when its input view
 * starts again.
 */
public class VoiceRecognitionTrigger {

	public interface Listener {
		void onVoiceImeEnabledStatusChange();
	}

	private static final String ACTION_RESULT = "com.google.android.voiceime.RESULT";

	private final InputMethodService mInputMethodService;
	private Listener mListener;
	private String mPendingResult;
	private boolean mLastInstalled;

	private final BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && !results.isEmpty()) {
				mPendingResult = results.get(0);
				commitPendingResult();
			}
		}
	};

	public VoiceRecognitionTrigger(InputMethodService inputMethodService) {
		mInputMethodService = inputMethodService;
		mLastInstalled = isInstalled();
	}

	public void register(Listener listener) {
		mListener = listener;
		IntentFilter filter = new IntentFilter(ACTION_RESULT);
		if (Build.VERSION.SDK_INT >= 33)
			mInputMethodService.registerReceiver(mResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			mInputMethodService.registerReceiver(mResultReceiver, filter);
	}

	public void unregister(Context context) {
		mListener = null;
		try {
			context.unregisterReceiver(mResultReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	/**
	 * Commits a result that arrived while no field was bound, and tells the listener when the
	 * recogniser was installed or removed since the last look.
	 */
	public void onStartInputView() {
		commitPendingResult();
		boolean installed = isInstalled();
		if (installed != mLastInstalled) {
			mLastInstalled = installed;
			if (mListener != null)
				mListener.onVoiceImeEnabledStatusChange();
		}
	}

	public boolean isInstalled() {
		return !mInputMethodService.getPackageManager()
				.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/**
	 * The recogniser works over the network.
	 */
	public boolean isEnabled() {
		ConnectivityManager cm = (ConnectivityManager) mInputMethodService
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return isInstalled() && info != null && info.isConnected();
	}

	public void startVoiceRecognition() {
		Intent result = new Intent(ACTION_RESULT).setPackage(mInputMethodService.getPackageName());
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
		PendingIntent pending = PendingIntent.getBroadcast(mInputMethodService, 0, result, flags);

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pending);
		intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, new Bundle());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mInputMethodService.startActivity(intent);
	}

	private void commitPendingResult() {
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (mPendingResult != null && ic != null) {
			ic.commitText(mPendingResult, 1);
			mPendingResult = null;
		}
	}
}
