/*
 * Turns a list preference into a persisted click counter. Each click offers the next count to the
 * change listener. The count is stored and the view refreshed only if the listener accepts. The
 * parent's list dialog does not open, because onClick does not call up to it. The starting count
 * comes from storage or from the integer default in the preference's attributes. When the
 * preference is not persistent, SavedState carries the count across instance-state saves.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;

public class HWPreference extends ListPreference {
	private int mClickCounter;
	
	public HWPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.d("HWPreference", "HWPreference");
		
		// Only in a Japan environment is the summary replaced; elsewhere the summary set by the
		// attributes stays.
		if (Utility.isJapanEnv(context) == true)
			setSummary(R.string.setting_jpn_handwriting_summary);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}
	
	@Override
	protected void onClick() {
		// Example: with the counter at 4 the listener is offered 5; if it returns false the
		// counter stays 4 and nothing is persisted or redrawn.
		int newValue = mClickCounter+1;
		if (!callChangeListener(newValue)) {
			// Listener didn't like it, don't change it.
			return;
		}

		mClickCounter = newValue;
		
		// Data has changed, notify so UI can be refreshed!
		persistInt(mClickCounter);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default attribute is read as an integer, 0 when absent, and later reaches
		// onSetInitialValue as an Integer.
		return a.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// The current counter, 0 on a new object, is the fallback if no value is stored yet.
			mClickCounter = getPersistedInt(mClickCounter);
		} else {
			mClickCounter = (Integer)defaultValue;
			// Storing the default right away means the next restore finds a value.
			persistInt(mClickCounter);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference gets its count back from storage in onSetInitialValue, so only
		// the parent state is kept.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		

		final SavedState myState = new SavedState(superState);
		myState.clickCounter = mClickCounter;
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class check passes any state not made by this class to the parent unchanged.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		mClickCounter = myState.clickCounter;
		notifyChanged();
	}
	
	/**
	 * The parcel holds the parent state first and the counter after it; the Parcel constructor
	 * must read in the same order that writeToParcel writes.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int clickCounter;
		
		public SavedState(Parcel source) {
			super(source);
			clickCounter = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(clickCounter);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
					
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
