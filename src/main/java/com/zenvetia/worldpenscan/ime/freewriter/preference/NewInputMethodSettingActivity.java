/*
 * A settings screen where the user turns individual input modes on or off: handwriting, Zhuyin,
 * Pinyin, Cangjie, quick Cangjie and voice input. In onCreate the screen copies the current flags
 * from HWSettings, and the voice preference from Settings, into fields and checkboxes. It then
 * wires each row so that a tap flips the field, the shared static flag and the checkbox together.
 * The changes stay in memory until onPause calls writeBack on both settings holders. In a Japanese
 * environment, onResume hides the Chinese input rows.
 */
package com.zenvetia.worldpenscan.ime.freewriter.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;

public class NewInputMethodSettingActivity extends Activity {

	/**
	 * Click listeners go on these row layouts, not on the checkboxes inside them.
	 */
	private LinearLayout mBluetoothPenLL;
	private LinearLayout mEnnglishLL;
	private LinearLayout mHandwritingLL;
	private LinearLayout mZhuyinLL;
	private LinearLayout mPinyinLL;
	private LinearLayout mCangjieLL;
	private LinearLayout mQkcangjieLL;
	private LinearLayout mvoiceLL;
	
	private CheckBox mHandwritingCB;
	private CheckBox mZhuyinCB;
	private CheckBox mPinyinCB;
	private CheckBox mCangjieCB;
	private CheckBox mQkcangjieCB;
	private CheckBox mVoiceCB;
	
	private TextView mHandwitingTV;

	private ActionBar mActionBar;
	
	/**
	 * These are local copies of the HWSettings enable flags. Each row handler keeps its copy, the
	 * HWSettings field and its checkbox equal.
	 */
	private boolean mHandwriting = false;
	private boolean mZhuyin = false;
	private boolean mPinyin = false;
	private boolean mCangjie = false;
	private boolean mQKCangjie = false;
	
	/**
	 * This field is static, so every instance shares it and other classes can read it without an
	 * activity. Both setVoiceEnable and the voice row handler update it.
	 */
	public static boolean mIsVoiceServiceEnable = true;
	/**
	 * This is an instance field, so it starts true for each new activity instance, and the voice
	 * check in init runs once per creation.
	 */
	private boolean mFirstCheckVoice = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_input_method_settings);
		// init must run before initClick, because initClick calls setOnClickListener on the row
		// views that init looks up.
		init();
		initClick();
		setActionbar();
	}

	private void init() {
		mBluetoothPenLL = (LinearLayout) this.findViewById(R.id.bluetooth_pen_linearlayout);
		mEnnglishLL = (LinearLayout) this.findViewById(R.id.english_linearlayout);
		mHandwritingLL = (LinearLayout) this.findViewById(R.id.handwriting_linearlayout);
		mZhuyinLL = (LinearLayout) this.findViewById(R.id.zhuyin_linearlayout);
		mPinyinLL = (LinearLayout) this.findViewById(R.id.pinyin_linearlayout);
		mCangjieLL = (LinearLayout) this.findViewById(R.id.cangjie_linearlayout);
		mQkcangjieLL = (LinearLayout) this.findViewById(R.id.qkcangjie_linearlayout);
		mvoiceLL = (LinearLayout) this.findViewById(R.id.voice_linearlayout);
		
		mHandwritingCB = (CheckBox) this.findViewById(R.id.handwriting_checkbox);
		mZhuyinCB = (CheckBox) this.findViewById(R.id.zhuyin_checkbox);
		mPinyinCB = (CheckBox) this.findViewById(R.id.pinyin_checkbox);
		mCangjieCB = (CheckBox) this.findViewById(R.id.cangjie_checkbox);
		mQkcangjieCB = (CheckBox) this.findViewById(R.id.qkcangjie_checkbox);
		mVoiceCB = (CheckBox) this.findViewById(R.id.voice_checkbox);
		
		mHandwitingTV = (TextView) this.findViewById(R.id.handwriting_textView);
		
		// The flags are read only here, from onCreate. Changes made to HWSettings elsewhere while
		// this screen is open do not show until a new instance is created.
		mHandwriting = HWSettings.mEnableHandWriteIM;
		mZhuyin = HWSettings.mEnableZhuyinIM;
		mPinyin = HWSettings.mEnablePinyinIM;
		mCangjie = HWSettings.mEnableCangjieIM;
		mQKCangjie = HWSettings.mEnableQKCangjieIM;
		
		if (Utility.isJapanEnv(this)) {
			mHandwitingTV.setText(R.string.ime_settings_jpn_handwriting);
		} else {
			mHandwitingTV.setText(R.string.ime_settings_handwriting);
		}

		// check voice status
		if (mFirstCheckVoice) {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				mIsVoiceServiceEnable = false;
			} else {
				mIsVoiceServiceEnable = true;
			}
			// The stored preference decides the final value. setVoiceEnable then writes it back to
			// Settings and updates the static field.
			mIsVoiceServiceEnable = Settings.getVoice(this);
			setVoiceEnable(this, mIsVoiceServiceEnable);
			mFirstCheckVoice = false;
		}
		
		// The checkboxes are set after the voice check, so mVoiceCB shows the value read from
		// Settings.
		mHandwritingCB.setChecked(mHandwriting);
		mZhuyinCB.setChecked(mZhuyin);
		mPinyinCB.setChecked(mPinyin);
		mCangjieCB.setChecked(mCangjie);
		mQkcangjieCB.setChecked(mQKCangjie);
		mVoiceCB.setChecked(mIsVoiceServiceEnable);
	}

	private void initClick() {
		mHandwritingLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The order is field, then the shared HWSettings flag, then the checkbox. Nothing
				// is saved until onPause. The Zhuyin, Pinyin, Cangjie and quick Cangjie rows
				// follow the same pattern.
				mHandwriting = !mHandwriting;
				HWSettings.mEnableHandWriteIM = mHandwriting;
				mHandwritingCB.setChecked(mHandwriting);
			}
		});
		
		mZhuyinLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mZhuyin = !mZhuyin;
				HWSettings.mEnableZhuyinIM = mZhuyin;
				mZhuyinCB.setChecked(mZhuyin);
			}
		});
		
		mPinyinLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPinyin = !mPinyin;
				HWSettings.mEnablePinyinIM = mPinyin;
				mPinyinCB.setChecked(mPinyin);
			}
		});
		
		mCangjieLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCangjie = !mCangjie;
				HWSettings.mEnableCangjieIM = mCangjie;
				mCangjieCB.setChecked(mCangjie);
			}
		});
		
		mQkcangjieLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQKCangjie = !mQKCangjie;
				HWSettings.mEnableQKCangjieIM = mQKCangjie;
				mQkcangjieCB.setChecked(mQKCangjie);
			}
		});
		
		mvoiceLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Voice goes through Settings.setVoice instead of HWSettings, and it updates the
				// static field directly rather than through setVoiceEnable.
				mIsVoiceServiceEnable = !mIsVoiceServiceEnable;
				Settings.setVoice(NewInputMethodSettingActivity.this, mIsVoiceServiceEnable);
				mVoiceCB.setChecked(mIsVoiceServiceEnable);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// The Japanese environment hides the four Chinese input rows. The other branch leaves row
		// visibility as it is.
		if (Utility.isJapanEnv(this)) {
			mHandwitingTV.setText(getString(R.string.ime_settings_jpn_handwriting));
			mZhuyinLL.setVisibility(View.GONE);
			mPinyinLL.setVisibility(View.GONE);
			mCangjieLL.setVisibility(View.GONE);
			mQkcangjieLL.setVisibility(View.GONE);
		} else {
			mHandwitingTV.setText(getString(R.string.ime_settings_handwriting));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// save setting
		Settings.writeBack();
		// Both holders are flushed on every pause, so toggles are saved whether the user leaves
		// through the back row, the back key or another app.
		HWSettings.writeBack();
	}

	private void setActionbar() {
		mActionBar = this.getActionBar();
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout is inflated with a null parent, so the layout parameters are supplied
		// explicitly to setCustomView below.
		LinearLayout actionbar = (LinearLayout) inflater
				.inflate(R.layout.input_method_setting_actionbar_layout, null);
		LinearLayout back = (LinearLayout) actionbar
				.findViewById(R.id.linearlayout_setting_previous);
		// This custom back row stands in for the hidden home button and finishes the activity.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewInputMethodSettingActivity.this.finish();
			}
		});

		// getActionBar returns null when the theme has no action bar. In that case the back row is
		// built but never shown.
		if (null != mActionBar) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(actionbar, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT));
			mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	public static boolean getSettingVoiceEnable(Context context) {
		// This reads Settings, not mIsVoiceServiceEnable, so the result does not depend on this
		// activity having been created.
		return Settings.getVoice(context);
	}

	public static void setVoiceEnable(Context context, boolean mode) {
		// This keeps the static field and the Settings value in step. It is public and static, so
		// callers outside init can use it too.
		mIsVoiceServiceEnable = mode;
		Settings.setVoice(context, mode);
	}
}
