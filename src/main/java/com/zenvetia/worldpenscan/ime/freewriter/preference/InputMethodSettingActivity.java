/*
 * Shows a settings screen of checkboxes that turn the handwriting, Zhuyin, Pinyin, Cangjie and
 * QKCangjie input methods on or off, plus a voice checkbox. onCreate inflates the preferences,
 * finds each checkbox and sets it from the static HWSettings flags. An inner listener copies each
 * change back into those flags at once. The voice checkbox is read from Settings on creation and
 * saved through Settings.setVoice and Settings.writeBack in onPause. onResume retitles the
 * handwriting entry and, in a Japan environment, removes the other method checkboxes.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Manager;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;

public class InputMethodSettingActivity extends PreferenceActivity {
    
    private final String TAG = "IMSA";
    /**
     * Because DEBUG is false, log() and the debug line in updatePreference2 never print.
     */
    private final boolean DEBUG = false;

    private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
    
    private ActionBar mActionBar;
    
    private CheckBoxPreference mEnableHandWritePref = null;
    private CheckBoxPreference mEnableCangjiePref = null;
    private CheckBoxPreference mEnableQKCangjiePref = null;
    private CheckBoxPreference mEnablePinyinPref = null;
    private CheckBoxPreference mEnableZhuyinPref = null;
    private CheckBoxPreference mVoicePref = null;
    /**
     * Static, so it lives for the whole process: once onCreate clears it, later instances of this
     * activity skip the voice check block.
     */
    public static boolean mFirstCheckVoice = true;
    /**
     * Static flag that setVoiceEnable updates, so it holds the last value saved through that
     * method.
     */
    public static boolean mIsVoiceServiceEnable = true;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below rely on the preferences this inflates. Each cast assumes the key is
        // declared as a CheckBoxPreference, and a missing key gives null and then a
        // NullPointerException on the next call.
        addPreferencesFromResource(R.xml.settings_input_methods);

        setActionbar();

        final PreferenceScreen prefScreen = getPreferenceScreen();
        
        mEnableHandWritePref = (CheckBoxPreference) prefScreen
                .findPreference(getString(R.string.setting_ime_handwrite_key));
        // The listener finds out which checkbox fired by comparing references with these fields,
        // so each field must be assigned before any change event can arrive.
        mEnableHandWritePref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceClickListener());
        // The initial state comes from the static HWSettings flag rather than from the
        // preference's own stored value.
        mEnableHandWritePref.setChecked(HWSettings.mEnableHandWriteIM);
        if (Utility.isJapanEnv(this))
            mEnableHandWritePref.setTitle(R.string.ime_settings_jpn_handwriting);
        else
            mEnableHandWritePref.setTitle(R.string.ime_settings_handwriting);

        mEnableZhuyinPref = (CheckBoxPreference) prefScreen
                .findPreference(getString(R.string.setting_ime_zhuyin_key));
        mEnableZhuyinPref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceClickListener());
        mEnableZhuyinPref.setChecked(HWSettings.mEnableZhuyinIM);
        
        mEnablePinyinPref = (CheckBoxPreference) prefScreen
                .findPreference(getString(R.string.setting_ime_pinyin_key));
        mEnablePinyinPref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceClickListener());
        mEnablePinyinPref.setChecked(HWSettings.mEnablePinyinIM);
        
        mEnableCangjiePref = (CheckBoxPreference) prefScreen
                .findPreference(getString(R.string.setting_ime_cangjie_key));
        mEnableCangjiePref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceClickListener());
        mEnableCangjiePref.setChecked(HWSettings.mEnableCangjieIM);

        mEnableQKCangjiePref = (CheckBoxPreference) prefScreen
                .findPreference(getString(R.string.setting_ime_qkcangjie_key));
        mEnableQKCangjiePref.setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceClickListener());
        mEnableQKCangjiePref.setChecked(HWSettings.mEnableQKCangjieIM);
        
        // The voice checkbox gets no change listener; its state is read and saved only in onPause.
        mVoicePref = (CheckBoxPreference) prefScreen
        .findPreference(getString(R.string.setting_voice_key));
        
        // Runs at most once per process, guarded by the static mFirstCheckVoice.
        if (mFirstCheckVoice) {
            Intent voiceRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(voiceRecognitionIntent, 0);
            if (activities.size() == 0) {
                //There is no voice recognition service.
                mIsVoiceServiceEnable = false;
            } else {
                mIsVoiceServiceEnable = true;
            }
            
            // The value kept is the one read back from Settings.getVoice. It then goes through
            // setVoiceEnable, which stores it in Settings and in the static field.
            mIsVoiceServiceEnable = Settings.getVoice(this);
            InputMethodSettingActivity.setVoiceEnable(this, mIsVoiceServiceEnable);
            
            mFirstCheckVoice = false;
        }
        
        mVoicePref.setChecked(InputMethodSettingActivity.getSettingVoiceEnable(this));
        
        // When Manager.Settings_Voice_Enable is false, the voice checkbox is removed from its
        // group, then the group itself is removed from the screen. mVoicePref still points to the
        // detached checkbox, so onPause can still read it.
        if (!Manager.Settings_Voice_Enable) {
            ((PreferenceGroup)prefScreen.findPreference(getString(R.string.setting_voice_title))).removePreference(mVoicePref);
            prefScreen.removePreference(prefScreen.findPreference(getString(R.string.setting_voice_title)));
        }
    }
    
    /**
     * Replaces the standard action bar content with a custom layout whose "previous" region closes
     * the activity. If getActionBar returns null, the layout is inflated but never shown.
     */
    private void setActionbar() {
        mActionBar = getActionBar();
        LayoutInflater inflater= LayoutInflater.from(this);
        LinearLayout customview = (LinearLayout)inflater.inflate(R.layout.input_method_setting_actionbar_layout, null);
        LinearLayout previousRegion = (LinearLayout)customview.findViewById(R.id.linearlayout_setting_previous);
        previousRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(customview, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }
    
    /**
     * Removes the preference with this key from the group if it is present. The null check makes
     * repeat calls harmless, for example on each later onResume after the first removal.
     */
    public void updatePreference2(PreferenceGroup prefScreen, String key) {
        Preference preference = prefScreen.findPreference(key);
        if(preference == null) return;
        if (DEBUG) Log.d(TAG, "remove preference key: " + key);
        prefScreen.removePreference(preference);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        final PreferenceScreen prefScreen = getPreferenceScreen();
        
        // Runs on every resume, so the title follows the current result of Utility.isJapanEnv.
        mEnableHandWritePref = (CheckBoxPreference) prefScreen
                .findPreference(getString(R.string.setting_ime_handwrite_key));
        if (Utility.isJapanEnv(this)) {
            mEnableHandWritePref.setTitle(R.string.ime_settings_jpn_handwriting);
            
            // These removals last for this activity instance. The fields set in onCreate keep
            // referring to the removed checkboxes.
            updatePreference2(prefScreen, getString(R.string.setting_ime_zhuyin_key));
            updatePreference2(prefScreen, getString(R.string.setting_ime_pinyin_key));
            updatePreference2(prefScreen, getString(R.string.setting_ime_cangjie_key));
            updatePreference2(prefScreen, getString(R.string.setting_ime_qkcangjie_key));
            
        } else
            mEnableHandWritePref.setTitle(R.string.ime_settings_handwriting);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saves the voice state on every pause. setVoice must come before writeBack so the new
        // value is included when Settings writes back.
        Settings.setVoice(this, mVoicePref.isChecked());
        Settings.writeBack();
    }
    
    private final class InputMethodListPrefOnPreferenceClickListener implements Preference.OnPreferenceChangeListener {
        /**
         * A CheckBoxPreference passes a Boolean as newValue. Returning true lets the checkbox take
         * and keep the new state, and changes from any other preference are accepted without
         * touching HWSettings.
         */
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final Boolean after = (Boolean) newValue;
        
            if (preference == mEnableHandWritePref) {
                HWSettings.mEnableHandWriteIM = after;
            } else if (preference == mEnableZhuyinPref) {
                HWSettings.mEnableZhuyinIM = after;
            } else if (preference == mEnablePinyinPref) {
                HWSettings.mEnablePinyinIM = after;
            } else if (preference == mEnableCangjiePref) {
                HWSettings.mEnableCangjieIM = after;
            } else if (preference == mEnableQKCangjiePref) {
                HWSettings.mEnableQKCangjieIM = after;
            }

            return true;
        }
    }
    
    /**
     * Reads straight from Settings and does not consult mIsVoiceServiceEnable.
     */
    public static boolean getSettingVoiceEnable(Context context) {
        return Settings.getVoice(context);
    }
    
    /**
     * Keeps the static field and the value stored in Settings in step.
     */
    public static void setVoiceEnable(Context context, boolean enable) {
        mIsVoiceServiceEnable = enable;
        
        Settings.setVoice(context, enable);
    }
}
