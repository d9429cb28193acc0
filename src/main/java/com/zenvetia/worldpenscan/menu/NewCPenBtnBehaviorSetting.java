/*
 * Lets the user pick one option for each of three pen-button categories: dictionary, translation
 * and data input. Each category's options come from a string-array resource. onCreate loads the
 * layout. init then reads the three current indices from PreferenceWPSManager and shows the
 * matching array entries, and initClick makes each category row open its chooser dialog.
 * setActionbar installs a custom action bar whose back area finishes the activity. Each chooser
 * builds a fresh Dialog with two, five or seven rows; tapping row k passes index k-1 to the
 * manager's setter, shows that same array entry in the category's summary TextView, then dismisses
 * the dialog and nulls its field, while tapping the outer area dismisses it without changing
 * anything.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;

public class NewCPenBtnBehaviorSetting extends Activity {
	/**
	 * Log tag used by the catch blocks that guard dismissing an earlier dialog before a new one is
	 * built.
	 */
	private final String TAG  = "NewCPenBtnBehaviorSet";

	/**
	 * Singleton obtained in init; every read and write of the three chosen indices in this class
	 * goes through it.
	 */
	private PreferenceWPSManager mPreferenceWPSManager;

	private ActionBar mActionBar;

	/**
	 * Clickable category rows; initClick makes each one open the chooser dialog for its category.
	 */
	private LinearLayout mDictionaryLL;
	private LinearLayout mTranslationLL;
	private LinearLayout mDataInputLL;

	/**
	 * Summary labels showing the chosen entry per category; init fills them from the stored
	 * indices and each dialog row rewrites its label when tapped.
	 */
	private TextView mDictionaryTV;
	private TextView mTranslationTV;
	private TextView mDataInputTV;

	/**
	 * Current chooser for each category, or null once one of its own click listeners has dismissed
	 * it; a dialog cancelled with Back keeps its reference, because no code here nulls it on that
	 * path.
	 */
	private Dialog mDictBehaviorDialog;
	private Dialog mTransBehaviorDialog;
	private Dialog mDataInputBehaviorDialog;

	/**
	 * Sizes for the dictionary dialog's outer box, title strip and content area, rebuilt each time
	 * that dialog opens.
	 */
	private LinearLayout.LayoutParams mDictBehaviorDialogTitleParams;
	private LinearLayout.LayoutParams mDictBehaviorDialogContentParams;
	private RelativeLayout.LayoutParams mDictBehaviorDialogMainParams;

	/**
	 * Same three sizes for the translation dialog, where the outer and content heights use the
	 * five-row dimensions.
	 */
	private LinearLayout.LayoutParams mTransBehaviorTitleParams;
	private LinearLayout.LayoutParams mTransBehaviorContentParams;
	private RelativeLayout.LayoutParams mTransBehaviorMainParams;

	/**
	 * Same three sizes for the data-input dialog, where the outer and content heights use the
	 * seven-row dimensions.
	 */
	private LinearLayout.LayoutParams mDataInputBehaviorTitleParams;
	private LinearLayout.LayoutParams mDataInputBehaviorContentParams;
	private RelativeLayout.LayoutParams mDataInputBehaviorMainParams;
	
	/**
	 * Indices read once in init; dialog selections go to the manager and the summary TextViews
	 * directly, leaving these fields at the values read on creation.
	 */
	private int mBehaviorOnDict;
	private int mBehaviorOnTrans;
	private int mBehaviorOnScan;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up its views with findViewById;
		// init must run before initClick, which attaches listeners to the rows init assigns.
		setContentView(R.layout.new_pen_btn_behavior_settings_layout);
		init();
		initClick();
		setActionbar();
	}	
	
  	/**
	 * 初始畫面元件
	 */
	private void init() {

		mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);
		

		mDictionaryLL    = (LinearLayout)findViewById(R.id.dictionary_linearlayout);
		mTranslationLL   = (LinearLayout)findViewById(R.id.translation_linearlayout);
		mDataInputLL     = (LinearLayout)findViewById(R.id.data_input_linearlayout);
		
		mDictionaryTV	 = (TextView)findViewById(R.id.dictionary_sub_textview);
		mTranslationTV   = (TextView)findViewById(R.id.translation_sub_textview);
		mDataInputTV     = (TextView)findViewById(R.id.data_input_sub_textview);

		// Each stored value is used directly as an index into its string array, so it must lie
		// within that array; the dialogs only ever store 0–1, 0–4 and 0–6 respectively.
		mBehaviorOnDict  = mPreferenceWPSManager.getBehaviorDictKey();
		mBehaviorOnTrans = mPreferenceWPSManager.getBehaviorTransKey();
		mBehaviorOnScan  = mPreferenceWPSManager.getBehaviorDataInputKey();
		
		// Example: a stored dictionary index of 1 shows the second entry of
		// settings_cpenbtn_dict_list; the translation and data-input labels follow the same
		// pattern with their own arrays.
		mDictionaryTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_dict_list)[mBehaviorOnDict]);
		mTranslationTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[mBehaviorOnTrans]);
		mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[mBehaviorOnScan]);

	}

	/**
	 * 初始各種監聽事件
	 */
	private void initClick() {
		
		// Each tap opens a brand-new chooser; the show methods handle any instance still held in
		// the field.
		mDictionaryLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDictBehaviorDialog();
			}
		});
		
		mTranslationLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTransBehaviorDialog();
			}
		});
		
		mDataInputLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDataInputBehaviorDialog();
			}
		});
	}
	
	/**
	 * 設定表頭
	 */
	private void setActionbar() {
		// getActionBar returns null when the window has no action bar; the custom view is still
		// inflated and wired but is then never shown.
		mActionBar = getActionBar();

		LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflated with a null root, so the root's XML layout parameters are not applied;
		// setCustomView below supplies MATCH_PARENT in both directions instead.
		LinearLayout mCustomView = (LinearLayout) mInflater.inflate(R.layout.new_pen_btn_behavior_setting_actionbar_layout, null);

		LinearLayout mPreviousLL = (LinearLayout) mCustomView.findViewById(R.id.linearlayout_setting_previous);

		// click ActionBar 返回
		mPreviousLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only closes the activity; each selection was already handed to the manager when
				// its row was tapped, so nothing is written here.
				finish();
			}
		});

		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);// 使用自訂的 ActionBar 書籤外觀
			mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			// A transparent icon, together with hiding the title and home areas, leaves only the
			// custom view visible.
			mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}

	}

	/**
	 * 字典
	 */ 
	private void showDictBehaviorDialog() {
		// If the field still holds a dialog, such as one cancelled with Back, it is dismissed
		// before being replaced; any exception from dismiss is only logged and the new dialog is
		// built regardless.
		if (mDictBehaviorDialog != null && mDictBehaviorDialog != null) {
			try {
				mDictBehaviorDialog.dismiss();
			} catch (Exception e) {
				Log.d(TAG, "showEncyclopediaDialog() e: " + e);
			}
		}
		
		// Nothing from a prior instance is reused; every open creates a new Dialog with the
		// LodingDialog style.
		mDictBehaviorDialog = new Dialog(this, R.style.LodingDialog);
		// requestWindowFeature must come before setContentView, or Android throws; all
		// findViewById lookups below depend on the content view set next.
		mDictBehaviorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDictBehaviorDialog.setContentView(R.layout.two_choose_dialog_layout);
		mDictBehaviorDialog.show();
		// Cancelable means Back closes the dialog without running any listener below, so no index
		// is stored and the field keeps its reference.
		mDictBehaviorDialog.setCancelable(true);
		
		// RelativeLayout設定
		mDictBehaviorDialogMainParams = new RelativeLayout.LayoutParams((int) getResources()
				.getDimension(R.dimen.original_and_line_dialog_main_small_width), (int) getResources().getDimension(
				R.dimen.original_and_line_dialog_main_small_height));
		// -1 is RelativeLayout.TRUE, so the box is centered both ways, which takes effect only
		// when its parent is a RelativeLayout; getDimension returns float pixels that the int
		// casts truncate, e.g. 280.75 becomes 280.
		mDictBehaviorDialogMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mDictBehaviorDialogMainParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

		// Title區塊
		mDictBehaviorDialogTitleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));

		// Content區塊
		mDictBehaviorDialogContentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.original_and_line_dialog_content_small_height));

		// 整個dialog內容的LinearLayout
		LinearLayout mDictBehaviorDialogMainLL = (LinearLayout) mDictBehaviorDialog.findViewById(R.id.linearLayout_dialog);
		LinearLayout mDictBehaviorDialogABLL   = (LinearLayout) mDictBehaviorDialog.findViewById(R.id.linearLayout_outside);
		// The outer box gets the small width and small height, while the translation and
		// data-input dialogs use the five- and seven-row heights.
		mDictBehaviorDialogMainLL.setLayoutParams(mDictBehaviorDialogMainParams); 
		
		// title的Layout
		LinearLayout mTitleLL = (LinearLayout) mDictBehaviorDialog.findViewById(R.id.linearlayout_title);

		// Content的Layout
		LinearLayout mContentLL = (LinearLayout) mDictBehaviorDialog.findViewById(R.id.linearLayout_content);
		// Title and content strips span the full width with fixed heights from dimension
		// resources.
		mTitleLL.setLayoutParams(mDictBehaviorDialogTitleParams);
		mContentLL.setLayoutParams(mDictBehaviorDialogContentParams);

		// 設定dialog第一行的linearlayout元件
		LinearLayout mLinearLayout_first = (LinearLayout) mDictBehaviorDialog.findViewById(R.id.linearLayout_first);
		
		// 設定dialog第二行的linearlayout元件
		LinearLayout mLinearLayout_second = (LinearLayout) mDictBehaviorDialog.findViewById(R.id.linearLayout_second);
		
		// 設定dialog的文字元件
		TextView mTitleTW = (TextView) mDictBehaviorDialog.findViewById(R.id.textview_title);
		TextView mOriginalTW = (TextView) mDictBehaviorDialog.findViewById(R.id.textview_first);
		TextView mLineTW = (TextView) mDictBehaviorDialog.findViewById(R.id.textview_second);

		// Row labels use entries 0 and 1 of the same array init reads, so a row's text matches
		// what the summary will show once it is tapped.
		mTitleTW.setText(getResources().getString(R.string.settings_cpen_btn_dict));
		
		// 設定dialog第一行的文字內容
		mOriginalTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_dict_list)[0]);
		// 設定dialog第二行的文字內容
		mLineTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_dict_list)[1]);
		
		// 整個dialog視窗外圍的ABLinearLayout點擊
		mDictBehaviorDialogABLL.setOnClickListener(new View.OnClickListener() {

			// Tapping linearLayout_outside, the area around the box, closes the dialog without
			// storing a choice and nulls the field.
			@Override
			public void onClick(View v) {
				mDictBehaviorDialog.dismiss();
				mDictBehaviorDialog = null;
			}
		});

		// 第一行的點擊事件
		mLinearLayout_first.setOnClickListener(new View.OnClickListener() {
			// Row listeners read the field at click time, not a captured local, so they act on
			// whatever dialog the field holds at that moment.
			@Override
			public void onClick(View v) {
				
				// The first row stores index 0 and shows entry 0; the second row below does the
				// same with 1, so the stored number and the summary text always agree.
				mPreferenceWPSManager.setBehaviorDictKey(0);
				mDictionaryTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_dict_list)[0]);
				
				mDictBehaviorDialog.dismiss();
				mDictBehaviorDialog = null;
				
			}
		});

		// 第二行的點擊事件
		mLinearLayout_second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Second row: index 1 is stored and the second array entry shown, then the dialog
				// is dismissed and its field nulled.
				mPreferenceWPSManager.setBehaviorDictKey(1);
				mDictionaryTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_dict_list)[1]);
				
				mDictBehaviorDialog.dismiss();
				mDictBehaviorDialog = null;
				
			}
		});

	}
	
	/**
	 * 翻譯
	 */ 
	private void showTransBehaviorDialog() {
		// Same replace-before-open handling as the dictionary dialog, applied to the translation
		// chooser.
		if (mTransBehaviorDialog != null && mTransBehaviorDialog != null) {
			try {
				mTransBehaviorDialog.dismiss();
			} catch (Exception e) {
				Log.d(TAG, "showEncyclopediaDialog() e: " + e);
			}
		}

		// Same build order as the dictionary dialog (no-title feature, content view, show,
		// cancelable), but with the five-row layout.
		mTransBehaviorDialog    = new Dialog(this, R.style.LodingDialog);
		mTransBehaviorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTransBehaviorDialog.setContentView(R.layout.five_choose_dialog_layout);
		mTransBehaviorDialog.show();
		mTransBehaviorDialog.setCancelable(true);

		// RelativeLayout設定
		mTransBehaviorMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
				(int) getResources().getDimension(R.dimen.original_and_line_dialog_main_five_height));
		// Centered like the dictionary box, but its height comes from the five-row dimension so
		// all five rows fit.
		mTransBehaviorMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mTransBehaviorMainParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

		// Title區塊
		mTransBehaviorTitleParams = new LinearLayout.LayoutParams (
												    LayoutParams.MATCH_PARENT,
												    (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height)
												   );

		// Content區塊
		mTransBehaviorContentParams = new LinearLayout.LayoutParams (
														       LayoutParams.MATCH_PARENT, 
												               (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_five_height)
													          );

		// 整個dialog內容的LinearLayout
		LinearLayout mTransBehaviorDialogMainLL  = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_dialog);
		// The outer box parameters are applied before the outside area is looked up; both views
		// already exist from the content view, so this order has no effect.
		mTransBehaviorDialogMainLL.setLayoutParams(mTransBehaviorMainParams);
		LinearLayout mTransBehaviorDialogABLL    = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_outside);

		// title的Layout
		LinearLayout mTitleLL    = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearlayout_title);
		// Content的Layout
		LinearLayout mContentLL  = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_content);
		
		// The title height is shared with the other dialogs; only the content height differs,
		// taken from the five-row dimension.
		mTitleLL.setLayoutParams(mTransBehaviorTitleParams);
		mContentLL.setLayoutParams(mTransBehaviorContentParams);

		// 設定dialog第一行的linearlayout元件
		LinearLayout mLinearLayout_first = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_first);

		// 設定dialog第二行的linearlayout元件
		LinearLayout mLinearLayout_second = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_second);
		
		// 設定dialog第三行的linearlayout元件
		LinearLayout mLinearLayout_third = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_third);
		
		// 設定dialog第四行的linearlayout元件
		LinearLayout mLinearLayout_fourth = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_fourth);
		
		// 設定dialog第五行的linearlayout元件
		LinearLayout mLinearLayout_fifth = (LinearLayout) mTransBehaviorDialog.findViewById(R.id.linearLayout_fifth);

		// 設定dialog的文字元件
		TextView mTitleTW     = (TextView) mTransBehaviorDialog.findViewById(R.id.textview_title);
		// The five row labels map to entries 0–4 of settings_cpenbtn_trans_list in row order; the
		// array needs at least five entries for these lookups.
		TextView mOriginalTW  = (TextView) mTransBehaviorDialog.findViewById(R.id.textview_first);
		TextView mLineTW      = (TextView) mTransBehaviorDialog.findViewById(R.id.textview_second);
		TextView mThirdTW     = (TextView) mTransBehaviorDialog.findViewById(R.id.textview_third);
		TextView mFourthTW    = (TextView) mTransBehaviorDialog.findViewById(R.id.textview_fourth);
		TextView mFifthTW     = (TextView) mTransBehaviorDialog.findViewById(R.id.textview_fifth);
		
		mTitleTW.setText(getResources().getString(R.string.settings_cpen_btn_trans));
		
		
		// 設定dialog第一行的文字內容
		mOriginalTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[0]);
		// 設定dialog第二行的文字內容
		mLineTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[1]);
		// 設定dialog第三行的文字內容
		mThirdTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[2]);
		// 設定dialog第四行的文字內容
		mFourthTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[3]);
		// 設定dialog第五行的文字內容
		mFifthTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[4]);
		
		// 整個dialog視窗外圍的ABLinearLayout點擊
		mTransBehaviorDialogABLL.setOnClickListener(new View.OnClickListener() {

			// Dismisses without storing and nulls the field, like the dictionary dialog's outside
			// area.
			@Override
			public void onClick(View v) {
				mTransBehaviorDialog.dismiss();
				mTransBehaviorDialog = null;
			}
		});

		// 第一行的點擊事件
		mLinearLayout_first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Row n, counted from 1, shows entry n-1 and stores n-1: this first row uses 0.
				// The label is set before the store here, the reverse of the dictionary rows, and
				// neither step depends on the other.
				mTranslationTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[0]);
				mPreferenceWPSManager.setBehaviorTransKey(0);
				
				mTransBehaviorDialog.dismiss();
				mTransBehaviorDialog = null;
				
			}
		});

		// 第二行的點擊事件
		mLinearLayout_second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mTranslationTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[1]);
				mPreferenceWPSManager.setBehaviorTransKey(1);
				
				mTransBehaviorDialog.dismiss();
				mTransBehaviorDialog = null;
				
			}
		});

		// 第三行的點擊事件
		mLinearLayout_third.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Third row: entry 2 is shown and 2 is stored.
				mTranslationTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[2]);
				mPreferenceWPSManager.setBehaviorTransKey(2);
				
				mTransBehaviorDialog.dismiss();
				mTransBehaviorDialog = null;
				
			}
		});

		// 第四行的點擊事件
		mLinearLayout_fourth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mTranslationTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[3]);
				mPreferenceWPSManager.setBehaviorTransKey(3);
				
				mTransBehaviorDialog.dismiss();
				mTransBehaviorDialog = null;
				
			}
		});
		
		// 第五行的點擊事件
		mLinearLayout_fifth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Fifth row: entry 4 is shown and 4 is stored, the highest translation index this
				// screen writes.
				mTranslationTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_trans_list)[4]);
				mPreferenceWPSManager.setBehaviorTransKey(4);
				
				mTransBehaviorDialog.dismiss();
				mTransBehaviorDialog = null;
				
			}
		});
		
	}
		
	/**
	 * 資料輸入
	 */ 
	private void showDataInputBehaviorDialog() {
		// Same replace-before-open handling for the data-input chooser.
		if (mDataInputBehaviorDialog != null && mDataInputBehaviorDialog != null) {
			try {
				mDataInputBehaviorDialog.dismiss();
			} catch (Exception e) {
				Log.d(TAG, "showEncyclopediaDialog() e: " + e);
			}
		}

		// Built in the same order, with the seven-row layout; its rows map to
		// settings_cpenbtn_scan_list.
		mDataInputBehaviorDialog    = new Dialog(this, R.style.LodingDialog);
		mDataInputBehaviorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDataInputBehaviorDialog.setContentView(R.layout.seven_choose_dialog_layout);
		mDataInputBehaviorDialog.show();
		mDataInputBehaviorDialog.setCancelable(true);

		// RelativeLayout設定
		mDataInputBehaviorMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(
																R.dimen.original_and_line_dialog_main_small_width),
																(int) getResources().getDimension(R.dimen.original_and_line_dialog_main_seven_height));
		// Same centering as the other boxes; the height uses the seven-row dimension.
		mDataInputBehaviorMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		mDataInputBehaviorMainParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

		// Title區塊
		mDataInputBehaviorTitleParams = new LinearLayout.LayoutParams (
																LayoutParams.MATCH_PARENT,
																(int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height)
															  );

		// Content區塊
		mDataInputBehaviorContentParams = new LinearLayout.LayoutParams (
																LayoutParams.MATCH_PARENT, 
																(int) getResources().getDimension(R.dimen.original_and_line_dialog_content_seven_height)
															);

		// 整個dialog內容的LinearLayout
		LinearLayout mDataInputBehaviorDialogMainLL  = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_dialog);
		mDataInputBehaviorDialogMainLL.setLayoutParams(mDataInputBehaviorMainParams);
		LinearLayout mDataInputBehaviorDialogABLL    = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_outside);

		// title的Layout
		LinearLayout mTitleLL = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearlayout_title);

		// Content的Layout
		LinearLayout mContentLL  = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_content);
		// The content height comes from the seven-row dimension, while the title strip keeps the
		// shared small height.
		mTitleLL.setLayoutParams(mDataInputBehaviorTitleParams);
		mContentLL.setLayoutParams(mDataInputBehaviorContentParams);

		// 設定dialog第一行的linearlayout元件
		LinearLayout mLinearLayout_first = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_first);

		// 設定dialog第二行的linearlayout元件
		LinearLayout mLinearLayout_second = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_second);
		
		// 設定dialog第三行的linearlayout元件
		LinearLayout mLinearLayout_third = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_third);
		
		// 設定dialog第四行的linearlayout元件
		LinearLayout mLinearLayout_fourth = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_fourth);
		
		// 設定dialog第五行的linearlayout元件
		LinearLayout mLinearLayout_fifth = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_fifth);
		
		// 設定dialog第六行的linearlayout元件
		LinearLayout mLinearLayout_sixth = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_sixth);
		
		// 設定dialog第七行的linearlayout元件
		LinearLayout mLinearLayout_seven = (LinearLayout) mDataInputBehaviorDialog.findViewById(R.id.linearLayout_seven);

		// 設定dialog的文字元件
		TextView mTitleTW    = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_title);
		// Seven labels read entries 0–6 of settings_cpenbtn_scan_list, so the array needs at least
		// seven entries or these lookups throw.
		TextView mOriginalTW = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_first);
		TextView mLineTW     = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_second);
		TextView mThirdTW    = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_third);
		TextView mFourthTW   = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_fourth);
		TextView mFifthTW    = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_fifth);
		TextView mSixthTW    = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_sixth);
		TextView mSevenTW    = (TextView) mDataInputBehaviorDialog.findViewById(R.id.textview_seven);
		
		mTitleTW.setText(getResources().getString(R.string.settings_cpen_btn_scan));
		// 設定dialog第一行的文字內容
		mOriginalTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[0]);
		// 設定dialog第二行的文字內容
		mLineTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[1]);
		// 設定dialog第三行的文字內容
		mThirdTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[2]);
		// 設定dialog第四行的文字內容
		mFourthTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[3]);
		// 設定dialog第五行的文字內容
		mFifthTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[4]);
		// 設定dialog第六行的文字內容
		mSixthTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[5]);
		// 設定dialog第七行的文字內容
		mSevenTW.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[6]);
		
		// 整個dialog視窗外圍的ABLinearLayout點擊
		mDataInputBehaviorDialogABLL.setOnClickListener(new View.OnClickListener() {

			// The outside area closes the dialog without storing a choice and nulls the field.
			@Override
			public void onClick(View v) {
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;
			}
		});

		// 第一行的點擊事件
		mLinearLayout_first.setOnClickListener(new View.OnClickListener() {
			// Each of the seven row listeners shows entry k-1 in mDataInputTV and stores k-1
			// through setBehaviorDataInputKey, then dismisses the dialog and nulls its field.
			@Override
			public void onClick(View v) {
				
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[0]);
				mPreferenceWPSManager.setBehaviorDataInputKey(0);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;
				
			}
		});

		// 第二行的點擊事件
		mLinearLayout_second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[1]);
				mPreferenceWPSManager.setBehaviorDataInputKey(1);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;
				
			}
		});
		
		// 第三行的點擊事件
		mLinearLayout_third.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Third row: entry 2 is shown and 2 is stored.
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[2]);
				mPreferenceWPSManager.setBehaviorDataInputKey(2);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;

			}
		});
		
		// 第四行的點擊事件
		mLinearLayout_fourth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[3]);
				mPreferenceWPSManager.setBehaviorDataInputKey(3);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;

			}
		});
		
		// 第五行的點擊事件
		mLinearLayout_fifth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[4]);
				mPreferenceWPSManager.setBehaviorDataInputKey(4);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;

			}
		});

		// 第六行的點擊事件
		mLinearLayout_sixth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[5]);
				mPreferenceWPSManager.setBehaviorDataInputKey(5);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;

			}
		});
		
		// 第七行的點擊事件
		mLinearLayout_seven.setOnClickListener(new View.OnClickListener() {
			// Seventh row, whose view ids are linearLayout_seven and textview_seven, stores 6, the
			// highest data-input index this screen writes.
			@Override
			public void onClick(View v) {
				
				mDataInputTV.setText(getResources().getStringArray(R.array.settings_cpenbtn_scan_list)[6]);
				mPreferenceWPSManager.setBehaviorDataInputKey(6);
				
				mDataInputBehaviorDialog.dismiss();
				mDataInputBehaviorDialog = null;

			}
		});
		
		
	}
		
}
