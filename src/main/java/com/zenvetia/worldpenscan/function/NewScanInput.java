/*
 * Receives scan images and button presses from a Bluetooth pen, recognizes the text in each image
 * and appends it to an editable text box while showing the cropped scan above it. Images flow
 * through scanPenImage into handleBitmap, which fixes, recognizes and crops the bitmap.
 * addSentence then appends the text and records it in the static SentenceManager, while
 * ImageManager keeps the image. Caret moves come back through mHandler to show the matching image
 * and word. mEditByCode marks edits made by code, so the TextWatcher forwards only other edits to
 * SentenceManager. Toolbar buttons, pen-button actions and dialogs save, load, share, copy, clear,
 * undo, redo and speak the text.
 */
package com.zenvetia.worldpenscan.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvetia.blemanager.BluetoothMain;
import com.zenvetia.blemanager.Global;
import com.zenvetia.blemanager.ScanCallBack;
import com.zenvetia.piwikaar.PiwikObject;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.main.main;
import com.zenvetia.worldpenscan.manager.ImageManager;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.manager.SentenceManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.model.SentenceNode;
import com.zenvetia.worldpenscan.model.TextPopupSeekBar;
import com.zenvetia.worldpenscan.model.WordNode;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.FileListAdapter;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NewScanInput extends Activity implements ScanCallBack{
	
	private static final String 					TAG			= "ScanInput";
	private static final boolean 					DEBUG 		= true;

	private LinearLayout 					mPreviousLL						= null;
	private PiwikObject 					mPiwikObject					= null;
	/**
	 * Auto-store period, counted in text changes; -1 means off. onResume sets it from the stored
	 * setting, and doAutoStore uses it as the modulus for mAutoStoreCount.
	 */
	private int								mAutoStoreFrequency				= -1;
	/**
	 * Text length after the latest change, set in afterTextChanged. handleBitmap adds the new
	 * sentence's length to it to enforce the character limit before appending.
	 */
	private int								currentWordsCount				= 0;
	/**
	 * Counts text changes toward the next auto-save; -1 disables auto-store and makes doAutoStore
	 * return at once.
	 */
	private int 							mAutoStoreCount 				= 0;
	private HashMap<String, String> 		mLangStringSet 					= null;
	/**
	 * True while this class changes the text itself, so the TextWatcher skips
	 * SentenceManager.TextChanged and leaves undo/redo enabled. Each setter resets it to false
	 * right after its edit.
	 */
	private boolean 						mEditByCode 					= false;
	/**
	 * Which action the undo/redo button performs next. undoAndRedo flips it after each use, and
	 * enableUndoRedoBtn(true) resets it to undo.
	 */
	private boolean 						mIsUndo 						= true;
	/**
	 * Set by every text change in afterTextChanged, including changes made by code. It is cleared
	 * by a manual save, a file load and clear(). The back paths prompt to save only when it is
	 * true and the text is non-empty.
	 */
	private boolean							mModified						= false;
	private String 							mAutoStoreFilePath				= Const.TEXT_DIR + "auto_store.txt";
	/**
	 * File the text was last saved to or loaded from; it starts at the auto-store file, and
	 * clear() resets it to that file.
	 */
	private String 							mCurrentFilePath				= mAutoStoreFilePath;
	/**
	 * Current recognition language code, such as "en" or "zh-TW-Ver", set by updateLangButton. It
	 * picks the engine language, orientation, length limit, punctuation conversion, trailing-space
	 * rule and speech language.
	 */
	private String							mCurListIdOrder 				= null;
	private BluetoothMain 					mBluetoothMain 					= null;
	private int 							mTextSizeFromSeekBarSize		= 0;
	private Button	 						mLangButton						= null;
	private CustomImageView 				mScanImage 						= null;
	private CustomEditText 					mOcrEditText 					= null;
	private TextPopupSeekBar 				mTextPopupSeekBar 				= null;
	private ImageButton 					copyAllButton					= null;
	private ImageButton  					clearButton						= null;
	private ImageButton  					saveButton 						= null;
	private ImageButton 					shareButton 					= null;
	private ImageButton 					voiceButton 					= null;
	private ImageButton 					mUndoRedoButton 				= null;
	private ImageButton                     mTextScaleButton                = null;
	private Dialog 							mShowFileListDialog				= null;
	private Dialog 							mFileDialog 					= null;
	private PreferenceWPSManager 			mPreferenceWPSManager			= null;
	private PopupWindow						mTextPopupWindow				= null;
	private View							mTextPopupWindowLayout			= null;
	private AlertDialog.Builder 			copyAllDialog 					= null;
	private AlertDialog.Builder             clearDialog                     = null;
	private static PopupWindow				mPopupWindow					= null;
	private ArrayList<String>		 		mTxtFiles						= null;
	private FileListAdapter					mFileListAdapter				= null;
	private String							mRecogLanguage					= null;
	/**
	 * Last sentence appended by addSentence, spoken by pen-button action 6 while it still appears
	 * in the text.
	 */
	private String							mSingleSentence					= null;
	private int 							popupwindowOffset 				= 0;
	/**
	 * Keeps handleBitmap from stacking a second character-limit dialog while one is open.
	 */
	private boolean 						dialogShowing 					= false;
	/**
	 * True between onPause and onResume; handleCPenBtn ignores pen buttons while it is set.
	 */
	private boolean 						mIsPause 						= false;
	/**
	 * Set in onResume when the status icon's tag still reads connected but the pen is not. It is
	 * checked at the start of onResume, so the reconnect prompt appears on the following resume.
	 */
	private boolean 						mIsBluetoothDisconnect 			= false;
	private Handler 						mHandler 						= null;
	/**
	 * Word entries from the last recognition, each a map whose "rect" key holds the word's RectF.
	 * After cropping, the rects are relative to the cropped image.
	 */
	private ArrayList<HashMap<String,Object>>      mWordsAndRects           = null;
	private ArrayList<String>       		mList                            = null;
	private ImageView 						mBluetoothView 					= null;
	private ImageView 						frameImage 						= null;
	private RelativeLayout 					relativeLayout 					= null;
	private TtsManager 						ttsManager 						= null;
	private PowerManager.WakeLock 			wakeLock 						= null;
	private LinearLayout.LayoutParams 		mFileDialogTitleParams			= null;
	private LinearLayout.LayoutParams 		mFileDialogContentParams		= null;
	private RelativeLayout.LayoutParams 	mFileDialogMainParams			= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_main_scaninput);
		// Handles two message kinds on the main thread: a delete request from FileListAdapter with
		// the list index in arg1, and a caret move posted by CustomEditText through the handler
		// set in init.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.delete_files) {
					final int index = msg.arg1;
					// Asks for confirmation, showing the file name. On confirm the file under
					// TEXT_DIR is deleted, its entry is removed from mTxtFiles and the adapter is
					// refreshed, whatever delete returned.
					new AlertDialog.Builder(NewScanInput.this, R.style.ThemeAlertDialog)
					.setMessage(mTxtFiles.get(index))
					.setPositiveButton(R.string.voicerecord_delete_tltle, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							File aTemp = new File(Const.TEXT_DIR + mTxtFiles.get(index));
							Boolean success = aTemp.delete();
							Log.d("20160615devLoga","success: " + success + " aTemp path: " + aTemp.getPath());
							mTxtFiles.remove(index);
							mFileListAdapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					})
					.show();
				} else if (msg.what == CustomEditText.EDITTEXT_CURSOR_CHANGE) {
					log("EDITTEXT_CURSOR_CHANGE");
					if (mOcrEditText != null) {
						log("mOcrEditText.getSelectionStart() = " + mOcrEditText.getSelectionStart());
					}
					// mOcrEditText is nulled in onDestroy, so a cursor message that arrives late
					// stops here.
					if (mOcrEditText == null) {
						return;
					}
					int SentenceIndex = SentenceManager.GetSentenceIndex(mOcrEditText.getSelectionStart());
					log("sentenceIndex = " + SentenceIndex);
					// When hasBuffer is set, sentence 0 is text that was in the box before the
					// first scan and has no image, so image indices trail sentence indices by one.
					// For example, a caret in sentence 2 shows image 1.
					int ImageIndex = SentenceManager.hasBuffer ? (SentenceIndex - 1) : SentenceIndex;
					if (SentenceIndex == -1) {
						return;
					}
					log("SentenceIndex = " + SentenceIndex);
					log("ImageIndex = " + ImageIndex);
					Bitmap bmp = ImageManager.get(ImageIndex);
					if (bmp != null) {
						mScanImage.setImageBitmap(bmp);
					}
					SentenceNode sentenceNode = SentenceManager.get(SentenceIndex);
					// val is the caret's offset inside the sentence; a caret just past the last
					// character is moved back onto it. For a sentence starting at 10 with data
					// "Hello", a caret at 15 gives val 5, which becomes 4.
					int val = mOcrEditText.getSelectionStart() - sentenceNode.start;
					if (val == sentenceNode.data.length()) {
						val -= 1;
					}
					log("### val = " + val);
					int wordIndex = SentenceManager.GetWordIndex(sentenceNode, val);
					WordNode word = null;
					// When no word contains val, such as a caret on a gap between words, the
					// lookup is retried one character earlier. A found word's left bound minus 10
					// is scrolled to, so the word shows a little in from the image's left edge.
					if (wordIndex != -1) {
						word = sentenceNode.words.get(wordIndex);
						mScanImage.scrollTo(word.leftBound - 10);
					} else {
						wordIndex = SentenceManager.GetWordIndex(sentenceNode, val - 1);
						if (wordIndex != -1) {
							word = sentenceNode.words.get(wordIndex);
							mScanImage.scrollTo(word.leftBound - 10);
						}
					}
					log("wordIndex = " + wordIndex);
					log("sentenceNode.words.size() = " + sentenceNode.words.size());
				}
				else {
					// Any other message code is ignored.
					@SuppressWarnings("unused")
					int step = msg.what;
				}	
			}
		};
		// init must run first, because initClick attaches listeners to the views and popup that
		// init looks up and creates.
		init();
		initClick();
	}
	
	private void init() {
        // Shared speech manager. ocrVoiceSpeak and pen action 6 get it again if onDestroy has
        // nulled it.
        if (ttsManager == null) {
			ttsManager = TtsManager.getInstance(this);
		}
        mPiwikObject = PiwikObject.getInstance(this);
        initRecogLang();
        mPreferenceWPSManager = PreferenceWPSManager.getInstance(this);
        mTextSizeFromSeekBarSize = mPreferenceWPSManager.getDataInputTextSize();
        // Registering this activity as the ScanCallBack routes pen status, images and button
        // presses to scanPenStatus, scanPenImage and scanPenButton. TMP_DIR and "WorldPenScan"
        // also form the bitmap path that handleBitmap decodes after saveBMP.
        mBluetoothMain = BluetoothMain.getInstance(this, getWindow(), Const.TMP_DIR, "WorldPenScan", Const.mIsNeedScanCpen);
        mBluetoothMain.setScanCallBackListener(this);
		mPreviousLL = (LinearLayout) findViewById(R.id.linearlayout_dictionary_previous);
		mLangButton = (Button) findViewById(R.id.scaninput_switch_lang);
		mScanImage = (CustomImageView) findViewById(R.id.scan_image);
		mOcrEditText = (CustomEditText) findViewById(R.id.scaninput_ocr_result);
		copyAllButton = (ImageButton) findViewById(R.id.scaninput_funbtn_copyall);
		clearButton = (ImageButton) findViewById(R.id.scaninput_funbtn_clear);
		mUndoRedoButton = (ImageButton) findViewById(R.id.scaninput_funbtn_undo_redo);
		voiceButton = (ImageButton) findViewById(R.id.scaninput_funbtn_voice);
		saveButton = (ImageButton) findViewById(R.id.scaninput_funbtn_save);
		shareButton = (ImageButton) findViewById(R.id.scaninput_funbtn_share);
		mTextScaleButton = (ImageButton) findViewById(R.id.scaninput_funbtn_text_size);
		frameImage = (ImageView) findViewById(R.id.frame_imageView);
		mBluetoothView = (ImageView) findViewById(R.id.bluetooth_status);
		relativeLayout = (RelativeLayout) findViewById(R.id.scanimage_layout);
		frameImage.setVisibility(View.INVISIBLE);
		// CustomEditText posts EDITTEXT_CURSOR_CHANGE to this handler, which drives the image and
		// word tracking in onCreate.
		mOcrEditText.setHandler(mHandler);
		mOcrEditText.requestFocus();
		
        // Buttons start disabled. The TextWatcher enables the function buttons once text exists,
        // and handleBitmap enables undo/redo after a scan.
        enableUndoRedoBtn(false);
        enableFunctBtns(false);

		// Builds the text-size popup; its seek bar is tied to mOcrEditText and starts at the size
		// stored in preferences.
		mTextPopupWindowLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_size_popupwindow_layout,null);
		mTextPopupWindow = new PopupWindow(mTextPopupWindowLayout, (int)getResources().getDimension(R.dimen.stroke_popup_width_size), (int)getResources().getDimension(R.dimen.stroke_popup_height_size));
		mTextPopupSeekBar = (TextPopupSeekBar) mTextPopupWindowLayout.findViewById(R.id.sizePopupSeekbar);
		mTextPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mTextPopupWindow.setOutsideTouchable(true);
		mTextPopupSeekBar.setTextSizeValue(mOcrEditText, null);
		mTextPopupSeekBar.setProgress(mTextSizeFromSeekBarSize);
	}
	
	private void initClick() {
		mOcrEditText.addTextChangedListener(editTextChangedListener);

		// Leaving with modified, non-empty text asks whether to save. The flag is cleared before
		// asking and set back if the dialog is cancelled, as in onKeyDown. Modified but empty
		// text, or unmodified text, just stops speech and finishes.
		mPreviousLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mModified) {
					if (mOcrEditText.getText().toString().length() == 0) {
						if (ttsManager != null) {
							ttsManager.stopSpeak();
						}
						finish();
					} else {
						mModified = false;
						AlertDialog.Builder dialog = new AlertDialog.Builder(NewScanInput.this , R.style.ThemeAlertDialog);
						dialog.setMessage(R.string.save_file_modifed);
						dialog.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									// A second dialog takes a file name prefilled with the current
									// date. Both of its buttons save, one also shares, and both
									// then finish.
									AlertDialog.Builder builder = new AlertDialog.Builder(NewScanInput.this , R.style.ThemeAlertDialog);
									final EditText editText = new EditText(NewScanInput.this);
									editText.setText(Utility.getCurrentDate());
									builder.setView(editText);
									builder.setPositiveButton(getString(R.string.save_and_share), 
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (ttsManager != null) {
												ttsManager.stopSpeak();
											}
											// A typed name such as "memo" becomes TEXT_DIR +
											// "memo.txt"; saveCurrentData also makes it the
											// current file.
											String filepath = Const.TEXT_DIR + editText.getText().toString() + ".txt";
											saveCurrentData(filepath, false);
											Utility.shareFile(NewScanInput.this, filepath);
											finish();
										}
									});
									builder.setNegativeButton(getString(R.string.save),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											if (ttsManager != null) {
												ttsManager.stopSpeak();
											}
											String filepath = Const.TEXT_DIR + editText.getText().toString() + ".txt";
											saveCurrentData(filepath, false);
											finish();
										}
									});
									builder.show();
								}
							});
						dialog.setNegativeButton(R.string.Com_cancel,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								if (ttsManager != null) {
									ttsManager.stopSpeak();
								}
								// Cancel here discards the text: nothing is saved and the activity
								// finishes.
								mCurrentFilePath = null;
								dialog.dismiss();
								finish();
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mModified = true;
							}
						});
						dialog.show();
					}
				} else {
					if (ttsManager != null) {
						ttsManager.stopSpeak();
					}
					finish();
				}
			}
		});

		copyAllButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				copyAll();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(NewScanInput.this , R.style.ThemeAlertDialog);
				dialog.setMessage(R.string.clear_message);
				dialog.setPositiveButton(R.string.clear_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clear();
					}
				});
				dialog.setNegativeButton(R.string.Com_cancel, null);
				dialog.show();
			}
		});

		mUndoRedoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoAndRedo();
			}
		});

		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ocrVoiceSpeak();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without storage only a message is shown. With empty text there is nothing to
				// save, so the saved-file list opens directly; otherwise a two-choice dialog
				// offers opening the list or saving.
				if (!Utility.isSDCardExist()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(NewScanInput.this, R.style.ThemeAlertDialog);
					dialog.setMessage(R.string.sdcard_not_exist);
					dialog.setPositiveButton(R.string.confirm, null);
					dialog.show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(NewScanInput.this , R.style.ThemeAlertDialog);
					String[] array = getResources().getStringArray(R.array.file_function);
					if (mOcrEditText.getText().toString().length() == 0) {
						onShowFileList();
					} else {
						showFileDialog();
					}
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is not shared, and any speech is stopped before sharing.
				if (mOcrEditText.getText().toString().length() == 0) {
					return;
				}
				if (ttsManager != null) {
					ttsManager.stopSpeak();
				}
				Utility.shareText(NewScanInput.this, null, mOcrEditText.getText().toString());
			}
		});

        mTextScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the text-size popup under the button, shifted 19 pixels to the right.
                mTextPopupWindow.showAsDropDown(mTextScaleButton, 19, 0, 0);
            }
        });
		
		mLangButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen language is read back by updateLangButton, which onResume calls when
				// this activity returns to the front.
				Intent intent = new Intent();
				intent.setClass(NewScanInput.this, ScanInputLanguage.class);
				startActivity(intent);
			}
		});

        mTextPopupSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Only the final position is stored, when the drag ends; onProgressChanged does
            	// nothing here.
            	mTextSizeFromSeekBarSize = seekBar.getProgress();
            	mPreferenceWPSManager.setDataInputTextSize(mTextSizeFromSeekBarSize);
            	mTextPopupSeekBar.setProgress(mTextSizeFromSeekBarSize);
            }
        });
		
	}
	
	
	/**
	 * Sends one usage trace per scan. The orientation suffix is stripped from the language code,
	 * so "ja-Ver" becomes "ja". That code and the app's version name then form the URL passed to
	 * PiwikObject.
	 */
	private void setTrace() {
        String extra = mCurListIdOrder;
        
        if (mCurListIdOrder.contains("-Hor")) {
        	extra = mCurListIdOrder.replace("-Hor", "");
        }
        if (mCurListIdOrder.contains("-Ver")) {
        	extra = mCurListIdOrder.replace("-Ver", "");
        }
        PackageInfo info = null;
        try {
        	info = this.getPackageManager().getPackageInfo(
        			this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        mPiwikObject.setURL("https://WPSX/Android/v" + info.versionName+"/ScanText/" + extra);
        mPiwikObject.sendTrace();
    }

	
	
	/**
	 * Any earlier file dialog is dismissed first, so at most one exists; errors from dismiss are
	 * only logged.
	 */
	private void showFileDialog() {
        if (mFileDialog != null) {
            if (mFileDialog != null) {
                try {
                	mFileDialog.dismiss();
                } catch (Exception e) {
                	Log.d(TAG, "showFileDialog() e: " + e);
                }
            }
        }
        mFileDialog = new Dialog(this, R.style.LodingDialog);
        mFileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除標題
        mFileDialog.setContentView(R.layout.two_choose_dialog_layout);  //自定義的佈局
        mFileDialog.show();
        mFileDialog.setCancelable(true);
        // The dialog box and its title and content rows are sized from dimension resources, and
        // the box is centred.
        mFileDialogMainParams = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width),
                                                                (int)getResources().getDimension(R.dimen.original_and_line_dialog_main_small_height));
        mFileDialogMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mFileDialogMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mFileDialogTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));
        mFileDialogContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.original_and_line_dialog_content_small_height));
        LinearLayout linearLayout_outside = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearLayout_dialog = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_dialog);
        linearLayout_dialog.setLayoutParams(mFileDialogMainParams);
        LinearLayout linearLayout_title = (LinearLayout) mFileDialog.findViewById(R.id.linearlayout_title);
        LinearLayout linearLayout_content = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_content);
        linearLayout_title.setLayoutParams(mFileDialogTitleParams);
        linearLayout_content.setLayoutParams(mFileDialogContentParams);
        LinearLayout linearLayout_first = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_first);
        LinearLayout linearLayout_second = (LinearLayout) mFileDialog.findViewById(R.id.linearLayout_second);
        TextView textView_title = (TextView) mFileDialog.findViewById(R.id.textview_title);
        TextView textView_first = (TextView) mFileDialog.findViewById(R.id.textview_first);
        TextView textView_second = (TextView) mFileDialog.findViewById(R.id.textview_second);
        textView_title.setText(getResources().getString(R.string.file_function_title));
        textView_first.setText(getResources().getStringArray(R.array.file_function)[0]);
        textView_second.setText(getResources().getStringArray(R.array.file_function)[1]);
        
        // Tapping the area outside the box closes the dialog; each of the two options also closes
        // it after running.
        linearLayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileDialog.dismiss();
                mFileDialog = null;
            }
        });
        
        linearLayout_first.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onShowFileList();
				mFileDialog.dismiss();
                mFileDialog = null;
			}
		});
        
        linearLayout_second.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSave();
				mFileDialog.dismiss();
                mFileDialog = null;
			}
		});
    }
	

	/**
	 * Maps each recognition language code to the label shown on the language button; Chinese and
	 * Japanese have separate vertical and horizontal entries. Keys must match the codes from
	 * GetLangString and preferences, or updateLangButton gets null for the label.
	 */
	private void initRecogLang() {
		mLangStringSet = new HashMap<String, String>();
		mLangStringSet.put("zh-TW-Ver", getString(R.string.Lang_Recog_Lang_Traditional_Chinese_Ver));
		mLangStringSet.put("zh-TW-Hor", getString(R.string.Lang_Recog_Lang_Traditional_Chinese_Hor));
		mLangStringSet.put("zh-CN-Ver", getString(R.string.Lang_Recog_Lang_Simplified_Chinese_Ver));
		mLangStringSet.put("zh-CN-Hor", getString(R.string.Lang_Recog_Lang_Simplified_Chinese_Hor));
		mLangStringSet.put("ja-Ver", getString(R.string.Lang_Recog_Lang_Japanese_Ver));
		mLangStringSet.put("ja-Hor", getString(R.string.Lang_Recog_Lang_Japanese_Hor));
		mLangStringSet.put("ko", getString(R.string.Lang_Recog_Lang_Korean));
		mLangStringSet.put("en", getString(R.string.Lang_Recog_Lang_English));
		mLangStringSet.put("fr", getString(R.string.Lang_Recog_Lang_French));
		mLangStringSet.put("de", getString(R.string.Lang_Recog_Lang_German));
		mLangStringSet.put("nl", getString(R.string.Lang_Recog_Lang_Dutch));
		mLangStringSet.put("it", getString(R.string.Lang_Recog_Lang_Italian));
		mLangStringSet.put("es", getString(R.string.Lang_Recog_Lang_Spanish));
		mLangStringSet.put("sv", getString(R.string.Lang_Recog_Lang_Swedish));
		mLangStringSet.put("pt", getString(R.string.Lang_Recog_Lang_Portuguese));
		mLangStringSet.put("no", getString(R.string.Lang_Recog_Lang_Norwegian));
		mLangStringSet.put("da", getString(R.string.Lang_Recog_Lang_Danish));
		mLangStringSet.put("fi", getString(R.string.Lang_Recog_Lang_Finnish));
		mLangStringSet.put("pl", getString(R.string.Lang_Trans_Lang_Polish));
		mLangStringSet.put("ru", getString(R.string.Lang_Trans_Lang_Russian));
		mLangStringSet.put("cs", getString(R.string.Lang_Trans_Lang_Czech));
		mLangStringSet.put("hu", getString(R.string.Lang_Trans_Lang_Hungarian));
		mLangStringSet.put("ro", getString(R.string.Lang_Trans_Lang_Romanian));
		mLangStringSet.put("sk", getString(R.string.Lang_Trans_Lang_Slovak));
		mLangStringSet.put("hr", getString(R.string.Lang_Trans_Lang_Croatian));
		mLangStringSet.put("sl", getString(R.string.Lang_Trans_Lang_Slovenian));
		mLangStringSet.put("id", getString(R.string.Lang_Trans_Lang_Indonesian));
		mLangStringSet.put("ar", getString(R.string.Lang_Trans_Lang_Arabic));
		mLangStringSet.put("vi", getString(R.string.Lang_Trans_Lang_Vietnamese));
		mLangStringSet.put("el", getString(R.string.Lang_Trans_Lang_Greek));
		mLangStringSet.put("tr", getString(R.string.Lang_Trans_Lang_Turkish));
		mLangStringSet.put("th", getString(R.string.Lang_Trans_Lang_Thai));
		mLangStringSet.put("ms", getString(R.string.Lang_Trans_Lang_Malay));
		mLangStringSet.put("hi", getString(R.string.Lang_Trans_Lang_Hindi));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utility.doKeepActivity(this);
		mIsPause = false;
		Global.mIsAppRunning = true;
        // Registered here and unregistered in onPause, so pen broadcasts are handled only while
        // the activity is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.zenvetia.WorldPenScan.ACTION"));
		if (mIsBluetoothDisconnect) {
			mIsBluetoothDisconnect = false;
			showReconnectDialog();
		}
		// While the pen is connected, the screen is kept on and the stored handedness, sensitivity
		// and image quality are pushed to the pen on each resume.
		if (mBluetoothMain.isDeviceConnected()) {
			acquireWakeLock();
			int hand = mPreferenceWPSManager.getHandedness();
			int sensitivity = mPreferenceWPSManager.getRecogHK();
			int imageQuality = mPreferenceWPSManager.getScanImageQuality();
			mBluetoothMain.setSettingParameter(hand, sensitivity, imageQuality);					
		}
		
		// Setting 0 turns auto-store off. Setting 1 saves on every third text change: the count
		// restarts at 3, and doAutoStore turns it into 1, 2, then 0, which saves. Other values
		// keep the previous state.
		int storage = Settings.getAutoStorePref();
		switch (storage) {
		case 0:
			mAutoStoreFrequency = -1;
			mAutoStoreCount = -1;
			break;
		case 1:
			mAutoStoreFrequency = 3;
			mAutoStoreCount = 3;
			break;
		default:
			break;
		}
		relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
		
		// The icon's tag records the connection state, so a later resume can tell that the pen was
		// lost.
		if (mBluetoothMain.isDeviceConnected()) {
			log("onStart Device is connected, light on");
			mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_on));
			mBluetoothView.setTag(Boolean.valueOf(true));
		} else {
			Object tag = mBluetoothView.getTag();
			if (tag != null) {
				mIsBluetoothDisconnect = ((Boolean) tag).booleanValue();
			}
			mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
			mBluetoothView.setTag(Boolean.valueOf(false));
		}
		// Rereads the recognition language, which may have changed in the language screen.
		updateLangButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("onPause");
		// Stops speech, makes pen buttons ignored, stops broadcast handling and releases the
		// screen wake lock until the next resume.
		if (ttsManager != null) {
			ttsManager.stopSpeak();
		}
		mIsPause = true;
		Global.mIsAppRunning = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		// ImageManager and SentenceManager hold static state, so they are cleared here rather than
		// carried into the next instance.
		super.onDestroy();
		log("onDestroy");
		if (mWordsAndRects != null){
			mWordsAndRects.clear();
			mWordsAndRects = null;
		}
		if (ttsManager != null) {
			ttsManager.close();
			ttsManager= null;
		}
		ImageManager.clear();
		SentenceManager.clear();
		if (mScanImage != null) {
			Utility.unbindDrawables(mScanImage);
			mScanImage = null;
		}
		mLangButton = null;
		mOcrEditText = null;
		voiceButton = null;
		mUndoRedoButton = null;
		clearButton = null;
		saveButton = null;
		shareButton = null;
		Utility.unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}
	
	private void showReconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
		builder.setMessage(R.string.bt_reconnect_prompt_msg);
		builder.setPositiveButton(R.string.confirm, null);
		builder.show();
	}
	
	/**
	 * Acquires at most one screen-bright wake lock; a call while one exists does nothing.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CPenDemo");
			wakeLock.acquire();
		}
	}
	
	/**
	 * Nulling the field lets the next resume acquire a fresh lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	

	
	/**
	 * Same naming dialog as the leave prompt, but the activity stays open after saving.
	 */
	private void onSave() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
		final EditText editText = new EditText(this);
		editText.setText(Utility.getCurrentDate());
		builder.setView(editText);
		builder.setPositiveButton(getString(R.string.save_and_share),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String filepath = Const.TEXT_DIR + editText.getText().toString() + ".txt";
					saveCurrentData(filepath, false);
					Utility.shareFile(NewScanInput.this, filepath);
				}
			});
		builder.setNegativeButton(getString(R.string.save),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					String filepath = Const.TEXT_DIR + editText.getText().toString() + ".txt";
					saveCurrentData(filepath, false);
				}
			});
		builder.show();
	}
	
	/**
	 * Collects plain files in TEXT_DIR whose name contains "txt" anywhere, such as "memo.txt". A
	 * missing directory gives a null list and, like an empty one, shows a no-file message.
	 */
	private void onShowFileList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
		File file = new File(Const.TEXT_DIR);
		String[] list = file.list();
		ArrayList<String> al = new ArrayList<String>();
		File txtFile;
		for (int i = 0; list != null && i < list.length; i++) {
			txtFile = new File(Const.TEXT_DIR + list[i]);
			Log.d("20160615devLog","file path: " + txtFile.getPath());
			if (!txtFile.isDirectory() && list[i].indexOf("txt") != -1) {
				String filePath = list[i];
				log("filePath = " + filePath);
				al.add(filePath);
			}
		}
		if (list != null && al.size() != 0) {
			dialogForShowFileList(al);
		} else {	
			builder.setMessage(R.string.no_file);
			builder.setPositiveButton(R.string.confirm, null);
			builder.show();
		}
	}

	/**
	 * The parameter shadows the field. It is stored in the field so the delete handler removes
	 * entries from the same list the adapter shows.
	 */
	protected void dialogForShowFileList(ArrayList<String> mTxtFiles) {
		if (mShowFileListDialog != null) {
			if (mShowFileListDialog != null) {
				try {
					mShowFileListDialog.dismiss();
				}catch(Exception e) {
					log("PagesView dialogForDeletePages() e: " + e);
				}
			}
		}
		mShowFileListDialog = new Dialog(NewScanInput.this, R.style.LodingDialog);
		mShowFileListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mShowFileListDialog.setContentView(R.layout.file_list_dialog);
		mShowFileListDialog.show();
		mShowFileListDialog.setCancelable(true);
		LinearLayout linearlayout_outsize = (LinearLayout) mShowFileListDialog.findViewById(R.id.linearLayout_outside);
		ListView listview = (ListView) mShowFileListDialog.findViewById(R.id.file_listview);
		this.mTxtFiles = mTxtFiles;
		mFileListAdapter = new FileListAdapter(NewScanInput.this, mTxtFiles, mHandler);
		listview.setAdapter(mFileListAdapter);
		
		linearlayout_outsize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mShowFileListDialog.dismiss();
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The current text and sentence history are cleared before loading. The directory
				// is listed again with the same filter, and the clicked position indexes that new
				// list, so it relies on the listing keeping the order the dialog shows.
				clear();
				File file = new File(Const.TEXT_DIR);
				String[] list = file.list();
				ArrayList<String> al = new ArrayList<String>();
				File txtFile;
				for (int i = 0; i < list.length; i++) {
					txtFile = new File(Const.TEXT_DIR + list[i]);
					if (!txtFile.isDirectory() && list[i].indexOf("txt") != -1) {
						al.add(list[i]);
					}
				}
				mCurrentFilePath = Const.TEXT_DIR + al.get(position);
				String dataStr = Utility.onLoad(mCurrentFilePath, NewScanInput.this);

				if (dataStr != null) {
					mOcrEditText.setText(dataStr);
					mOcrEditText.setSelection(mOcrEditText.getText().length());
					mAutoStoreCount = 0;
				}
				// Must follow setText, because afterTextChanged sets mModified for the loaded text
				// too.
				mModified = false;
				mShowFileListDialog.dismiss();
			}
		});
	}

	/**
	 * Speaks the selection, or the whole text when nothing is selected; min and max handle a
	 * selection made backwards.
	 */
	private void ocrVoiceSpeak() {
		if (mOcrEditText.getText().toString().length() == 0) {
			return;
		}
		int start = mOcrEditText.getSelectionStart();
		int end = mOcrEditText.getSelectionEnd();
		String speechSrc = mOcrEditText.getText().toString();
		char[] dst;
		if (start == end) {
			dst = speechSrc.toCharArray();
		} else {
			dst = speechSrc.substring(Math.min(start, end), Math.max(start, end)).toCharArray();
		}
		String strSpeech = new String(dst);
		if (ttsManager == null) {
			ttsManager = TtsManager.getInstance(this);
		}
		ttsManager.doSpeak(strSpeech, mCurListIdOrder, NewScanInput.this, true, 0);
		
		
	}
	
	/**
	 * Toggles between undoing and redoing the last scanned sentence, one step each way.
	 * mEditByCode keeps the TextWatcher from treating these edits as user edits, which would
	 * disable the button.
	 */
	private void undoAndRedo() {
		int undoCount;
		String backSrc;
		mEditByCode = true;
		if (mIsUndo) { // 回復動作
			undoCount = SentenceManager.Undo();
			Bitmap bmp = ImageManager.Undo();
			relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
			if (bmp != null) {
				frameImage.setVisibility(View.VISIBLE);
				mScanImage.setImageBitmap(bmp);
			}
			// Undo removes the last undoCount characters. With 20 characters and undoCount 6, the
			// first 14 remain; a count above the length leaves empty text.
			String currentStr = mOcrEditText.getText().toString();
			int backTo = currentStr.length() - undoCount;
			backTo = (backTo < 0) ? 0 : backTo;
			backSrc = currentStr.substring(0, backTo);
			mOcrEditText.setText(backSrc);
		} else { // 取消回復動作
			// Redo appends the string SentenceManager returns and shows the matching image again.
			backSrc = SentenceManager.Redo();
			Bitmap bmp = ImageManager.Redo();
			relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
			if (bmp != null) {
				frameImage.setVisibility(View.VISIBLE);
				mScanImage.setImageBitmap(bmp);
			}
			mOcrEditText.append(backSrc);
		}
		mEditByCode = false;
		mIsUndo = !mIsUndo;
		if (mIsUndo == true) {
			mUndoRedoButton.setImageResource(R.drawable.undo_selector);
		} else {
			mUndoRedoButton.setImageResource(R.drawable.redo_selector);
		}
		mOcrEditText.setSelection(mOcrEditText.getText().length());
	}

	/**
	 * Resets the text, sentence and image history, undo button, image area and speech, and points
	 * saving back at the auto-store file. mModified is cleared after setText because the
	 * TextWatcher sets it.
	 */
	private void clear() {
		ImageManager.clear();
		SentenceManager.clear();
		mEditByCode = true;
		mOcrEditText.setText("");
		mEditByCode = false;
		mUndoRedoButton.setImageResource(R.drawable.undo_selector);
		mUndoRedoButton.setEnabled(false);
		relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
		frameImage.setVisibility(View.INVISIBLE);
		mScanImage.setImageBitmap(null);
		if (ttsManager != null) {
			ttsManager.stopSpeak();
		}
		mCurrentFilePath = mAutoStoreFilePath;
		mModified = false;
	}
	
	@SuppressWarnings("deprecation")
	private void copyAll() {
		// Copies the whole text through the older text ClipboardManager. The confirmation builder
		// stays in the field until its OK button clears it; while it is set, later copies still
		// happen but show no message.
		String ocrResult = mOcrEditText.getText().toString();
		if (ocrResult != null && ocrResult.length() != 0) {			
	        ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	        copy.setText(ocrResult); 
			if (copyAllDialog == null) {
				copyAllDialog = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
				copyAllDialog.setMessage(R.string.copy_all_message);
				copyAllDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						copyAllDialog = null;
					}
				});
				copyAllDialog.show();
			}
		}
	}
	
	/**
	 * Called on each change that leaves text; with a period of 3, the file is written on every
	 * third such change. The save passes isAutoStore true, so mModified stays set and the leave
	 * prompt still appears.
	 */
	private void doAutoStore() {
		if (mAutoStoreCount == -1) {
			return;
		}
		log("mAutoStoreCount = " + mAutoStoreCount);
		log("mAutoStoreFrequency = " + mAutoStoreFrequency);
		++mAutoStoreCount;
		mAutoStoreCount = mAutoStoreCount % mAutoStoreFrequency;
		if (mAutoStoreCount == 0) {
			saveCurrentData(mAutoStoreFilePath, true);
		}
	}

	/**
	 * Writes a header line, made of the ocr_lang label, a space, the language name and ":", then a
	 * newline and the text. The path becomes mCurrentFilePath; only manual saves clear mModified.
	 */
	private void saveCurrentData(String filepath, boolean isAutoStore) {
		log("saveCurrentData");
		log("path = " + filepath);
		log("isAutoStore = " + isAutoStore);
		mCurrentFilePath = filepath;
		String data = getString(R.string.ocr_lang)
				+ " "
				+ Utility.convertLangCodeToXMLString(this, mCurListIdOrder) + ":\n"
				+ mOcrEditText.getText().toString();
		Utility.save(this, data, filepath);
		if (isAutoStore == false) {
			mModified = false;
		}
	}
	
	/**
	 * Picks the default recognition code from the device language. Chinese and Japanese default to
	 * horizontal, and an unmatched language gives "en".
	 */
	private String GetLangString() {
		String str = Utility.getCurrentLang();
		String val = "en";
		if (str.equals("zh-TW") == true) {
			val = "zh-TW-Hor";
		} else if (str.equals("zh-CN") == true) {
			val = "zh-CN-Hor";
		} else if (str.equals("ja") == true) {
			val = "ja-Hor";
		} else if (str.equals("fr") == true) {
			val = "fr";
		} else if (str.equals("de") == true) {
			val = "de";
		} else if (str.equals("it") == true) {
			val = "it";
		} else if (str.equals("es") == true) {
			val = "es";
		} else if (str.equals("pt") == true) {
			val = "pt";
		} else if (str.equals("nl") == true) {
			val = "nl";
		} else if (str.equals("ko") == true) {
			val = "ko";
		} else if (str.equals("sv") == true) {
			val = "sv";
		} else if (str.equals("no") == true) {
			val = "no";
		} else if (str.equals("da") == true) {
			val = "da";
		} else if (str.equals("fi") == true) {
			val = "fi";
		} else if (str.equals("cs") == true) {
			val = "cs";
		} else if (str.equals("hu") == true) {
			val = "hu";
		} else if (str.equals("pl") == true) {
			val = "pl";
		} else if (str.equals("ro") == true) {
			val = "ro";
		} else if (str.equals("sk") == true) {
			val = "sk";
		} else if (str.equals("id") == true) {
			val = "id";
		} else if (str.equals("ru") == true) {
			val = "ru";
		} else if (str.equals("ar") == true) {
			val = "ar";
		} else if (str.equals("vi") == true) {
			val = "vi";
		} else if (str.equals("hr") == true) {
			val = "hr";
		} else if (str.equals("sl") == true) {
			val = "sl";
		} else if (str.equals("el") == true) {
			val = "el";
		} else if (str.equals("tr") == true) {
			val = "tr";
		} else if (str.equals("th") == true) {
			val = "th";
		} else if (str.equals("ms") == true) {
			val = "ms";
		} else if (str.equals("hi") == true) {
			val = "hi";
		}
		
		return val;
	}

	/**
	 * Enabling also resets the button to undo mode; disabling keeps the current icon and mode.
	 */
	private void enableUndoRedoBtn(boolean isEnable) {
		if (isEnable) {
			mIsUndo = true;
			mUndoRedoButton.setImageResource(R.drawable.undo_selector);
		}
		mUndoRedoButton.setEnabled(isEnable);
	}
	
	private void enableFunctBtns(boolean isEnable) {
		copyAllButton.setEnabled(isEnable);
		clearButton.setEnabled(isEnable);
		shareButton.setEnabled(isEnable);
		voiceButton.setEnabled(isEnable);
	}
	
	private void updateLangButton()
	{
		// An empty stored value means no language was chosen yet, so the device default is
		// computed and stored.
		String value = mPreferenceWPSManager.getScanInputRecogLanguage();
		if (value.equals("")) {
			mCurListIdOrder = GetLangString();
		    mPreferenceWPSManager.setScanInputRecogLanguage(mCurListIdOrder);
		}else
		{
			mCurListIdOrder = value;
		}
		mRecogLanguage = mLangStringSet.get(mCurListIdOrder);
		mLangButton.setText(mRecogLanguage);
		int maxLength;
		// The limit is 40000 characters for codes containing "zh", "ko" or "ja" and 80000
		// otherwise; handleBitmap checks the same limits before appending.
		if (mCurListIdOrder.contains("zh") || mCurListIdOrder.contains("ko") || mCurListIdOrder.contains("ja")) {
			maxLength = 40000;
		} else {
			maxLength = 80000;
		}
		InputFilter[] filterArray = new InputFilter[1];
	    filterArray[0] = new InputFilter.LengthFilter(maxLength);
		mOcrEditText.setFilters(filterArray);
	}
	
	/**
	 * Empty text resets the sentence and image history and blanks the image, whoever emptied it.
	 * Non-empty text enables the function buttons. Only edits not marked by mEditByCode go to
	 * SentenceManager.TextChanged and disable undo/redo, while auto-store counts each change that
	 * leaves text.
	 */
	TextWatcher editTextChangedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() == 0) {
				ImageManager.clear();
				SentenceManager.clear();
				enableFunctBtns(false);
				relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
				frameImage.setVisibility(View.INVISIBLE);
				mScanImage.setImageBitmap(null);
			} else {
				enableFunctBtns(true);
				if (mEditByCode == false) {
					log("onTextChanged");
					log("CharSequence = " + s);
					log("start = " + start);
					log("before = " + before);
					log("count = " + count);
					SentenceManager.TextChanged(s, start, before, count);
					enableUndoRedoBtn(false);
				}
				doAutoStore();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs for code edits as well, which is why callers that set text clear mModified
			// afterwards.
			currentWordsCount = s.length();
			mModified = true;
		}
	};

	// 根據文字的範圍取得外接matr
	protected RectF getOCRImageRect(ArrayList<HashMap<String, Object>> wordsAndRects,
			int imageW) {
		// Returns the smallest rectangle holding every word rect, and the list must be non-empty.
		// For rects (5,2,20,10) and (25,1,40,12) it gives left 5, top 1, right 40, bottom 12. Left
		// is clamped to 0 and right to imageW; top and bottom are not clamped.
		RectF rectf = new RectF();
		rectf.left = ((RectF) wordsAndRects.get(0).get("rect")).left;
		rectf.top = ((RectF) wordsAndRects.get(0).get("rect")).top;
		rectf.right = ((RectF) wordsAndRects.get(wordsAndRects.size() - 1)
				.get("rect")).right;
		rectf.bottom = ((RectF) wordsAndRects.get(0).get("rect")).bottom;

		for (int i = 0; i < wordsAndRects.size(); i++) {
			if (rectf.top > ((RectF) wordsAndRects.get(i).get("rect")).top) {
				rectf.top = ((RectF) wordsAndRects.get(i).get("rect")).top;
			}
			if (rectf.bottom < ((RectF) wordsAndRects.get(i).get("rect")).bottom) {
				rectf.bottom = ((RectF) wordsAndRects.get(i).get("rect")).bottom;
			}

			if (rectf.left > ((RectF) wordsAndRects.get(i).get("rect")).left) {
				rectf.left = ((RectF) wordsAndRects.get(i).get("rect")).left;
			}
			if (rectf.right < ((RectF) wordsAndRects.get(i).get("rect")).right) {
				rectf.right = ((RectF) wordsAndRects.get(i).get("rect")).right;
			}
		}

		if (rectf.left < 0) {
			rectf.left = 0;
		}
		if (rectf.right > imageW) {
			rectf.right = imageW;
		}
		return rectf;
	}

	// 文字在crop過後，要對應到新的bmp上
	protected ArrayList<HashMap<String, Object>> getNewWordsAndRects(
			RectF newrect, ArrayList<HashMap<String, Object>> wordsAndRects) {
		// Shifts each rect in place into the crop's coordinates, so the RectF objects in the
		// caller's list change too. With crop left 5 and top 1, (25,1,40,12) becomes (20,0,35,11).
		// Utility.resizeRects then produces the returned list.
		for (int i = 0; i < wordsAndRects.size(); i++){
			((RectF)wordsAndRects.get(i).get("rect")).left = (((RectF)wordsAndRects.get(i).get("rect")).left - newrect.left);
			((RectF)wordsAndRects.get(i).get("rect")).right = (((RectF)wordsAndRects.get(i).get("rect")).right - newrect.left);
			((RectF)wordsAndRects.get(i).get("rect")).top = (((RectF)wordsAndRects.get(i).get("rect")).top - newrect.top);
			((RectF)wordsAndRects.get(i).get("rect")).bottom = (((RectF)wordsAndRects.get(i).get("rect")).bottom - newrect.top);
		}
		return Utility.resizeRects(newrect, wordsAndRects);
	}
	
	/**
	 * Appends one recognized sentence and registers it with SentenceManager along with its word
	 * rects. If SentenceManager is empty but the box already holds text, that text is first added
	 * as a buffer node so sentence offsets match the box; hasBuffer then shifts image indices in
	 * the cursor handler.
	 */
	private void addSentence(final String strSentence, ArrayList<HashMap<String,Object>> arWordsAndRects)
	{
		log("addSentence");
		// 如果是空的就append原本內容
		if (SentenceManager.nodeCount() == 0) {
			String oldString = mOcrEditText.getText().toString();
			if (oldString.length() > 0) {
				SentenceManager.add(new SentenceNode(oldString));
				SentenceManager.hasBuffer = true;
			}
		}
		
		String backSrc = null;
		
		// Full-width punctuation is converted only for languages other than Chinese, Japanese and
		// Korean.
		String sLang = mCurListIdOrder;
		if (!sLang.contains("zh-TW") && !sLang.contains("zh-CN")
				&& !sLang.contains("ja") && !sLang.contains("ko")) {
			backSrc = replaceSymbol(strSentence);
		} else {
			backSrc = strSentence;
		}
		mSingleSentence = backSrc;
		mEditByCode = true;
		mOcrEditText.append(backSrc);
		mOcrEditText.setSelection(mOcrEditText.getText().length());
		mEditByCode = false;
		SentenceManager.add(backSrc, arWordsAndRects);
		SentenceManager.CalculateHeadAndTailOfSentence();
		// 如果是外國語系，就自動在最後加一個空白
		if (!sLang.contains("zh-TW") && !sLang.contains("zh-CN")
				&& !sLang.contains("ja")) {
			// Korean text also gets the trailing space. The space is appended outside mEditByCode,
			// so the TextWatcher passes it to SentenceManager.TextChanged as an ordinary edit and
			// disables undo/redo; handleBitmap enables it again afterwards. A sentence ending in
			// "-" gets no space, so it joins the next scan directly.
			if(backSrc.length() != 0){
				if(backSrc.charAt(backSrc.length()-1) != '-'){
					mOcrEditText.append(" ");
				}
			}
		}
	}
	
	// 把全形的符號換成半形的
	private String replaceSymbol(final String src)
	{
		// replaceAll takes a regex, but none of these full-width characters is a regex
		// metacharacter, so each one is replaced literally; both "．" and "。" become ".".
		String dst = src;
		dst = dst.replaceAll("，", ",");
		dst = dst.replaceAll("：", ":");
		dst = dst.replaceAll("；", ";");
		dst = dst.replaceAll("．", ".");
		dst = dst.replaceAll("。", ".");
		dst = dst.replaceAll("（", "(");
		dst = dst.replaceAll("）", ")");
		return dst;
	}
	
	private void handleBitmap(byte[] bytQImage) {
		setTrace();
		log("handleBitmap");
		
		// The engine language ID and orientation come from the language code; codes containing
		// "Ver" use the vertical orientation value.
		int langPack = convertToOCRLang(mCurListIdOrder);
		int iOrient = 1032;
        Log.d("20170602devLog","Orient: "+iOrient);
		if (mCurListIdOrder.contains("Ver")) {
			iOrient = 1033;
		}
		int iHand 	= mPreferenceWPSManager.getHandedness();
        Log.d("20170602devLog","iHand: "+iHand);
		
		// The fixed bytes are written by saveBMP and decoded from TMP_DIR + "WorldPenScan.bmp",
		// the directory and name given to BluetoothMain in init. If decoding fails, the scan is
		// dropped with a toast.
		byte[] fixedBytes = OcrecogModel.FixBitmapForNewPen(bytQImage, iOrient, iHand, Settings.getDeviceName());
		mBluetoothMain.saveBMP(fixedBytes);
		log("fixed bitmap saved");
		final Bitmap recogImage = BitmapFactory.decodeFile(Const.TMP_DIR + "WorldPenScan" + ".bmp");
		if (recogImage == null) {
			Toast.makeText(this, getResources().getString(R.string.cpen_scan_error_msg), Toast.LENGTH_SHORT).show();
			return;
		}
		Bitmap croppedImage = recogImage;
		// For handedness 0 with vertical text, the displayed bitmap is rotated 180 degrees;
		// recognition still runs on fixedBytes.
		if (iHand == 0 && iOrient == 1033) {
			Matrix matR = new Matrix();
			matR.setRotate(180);
			croppedImage = Bitmap.createBitmap(recogImage, 0, 0, 
					recogImage.getWidth(), recogImage.getHeight(), matR, false);
		}

		short[] outtextAddr = OcrecogModel.getRecogResult(fixedBytes, langPack, iOrient, iHand);
		final short[] recogResult = outtextAddr;
		// A null result leaves the uncropped image on screen and appends no text.
		if (outtextAddr != null) {
			mWordsAndRects = OcrecogModel.getWordRect(outtextAddr, langPack, iOrient, croppedImage.getHeight());
	        
			if (mWordsAndRects.size() != 0) {
				RectF newRectF = getOCRImageRect(mWordsAndRects, croppedImage.getWidth());
				// The crop's left edge moves out to recogResult[1] minus 3 when that lies further
				// left, then is clamped at 0. For example, a box left of 12 with recogResult[1] of
				// 8 becomes 5.
				if (recogResult[1]-3 < newRectF.left){
					newRectF.left = recogResult[1]-3;
				}

				if (newRectF.left < 0)
					newRectF.left = 0;
				// crop image
				croppedImage = Bitmap.createBitmap(croppedImage, (int) newRectF.left,
						(int) newRectF.top, (int) newRectF.width(), (int) newRectF.height());
				mWordsAndRects = getNewWordsAndRects(newRectF, mWordsAndRects);
			}
		}
		// The resized bitmap is both displayed and stored in ImageManager for the cursor handler
		// and undo/redo.
		final Bitmap newBitmap = Utility.resizeBMP(croppedImage);
		relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
		frameImage.setVisibility(View.VISIBLE);
		mScanImage.setImageBitmap(newBitmap);
		if(recogResult != null){
			String sTemp = OcrecogModel.getRecogStrings(recogResult);
			log("sentence = " + sTemp);
			int maxLength;
			if (mCurListIdOrder.contains("zh") || mCurListIdOrder.contains("ko") || mCurListIdOrder.contains("ja")) {
				maxLength = 40000;
			} else {
				maxLength = 80000;
			}
			log("limitCount = " + maxLength);
			// currentWordsCount is the length before this scan. Over the limit, the dialog offers
			// clearing everything and then adding this scan; cancel drops the scan's text.
			if (currentWordsCount + sTemp.length() > maxLength) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
				builder.setMessage(String.format(getResources().getString(R.string.cpen_scan_words_limit), maxLength));
				builder.setPositiveButton(R.string.clear_title,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears as clear() does, but keeps the current file path and modified
						// state.
						ImageManager.clear();
						SentenceManager.clear();
						mEditByCode = true;
						mOcrEditText.setText("");
						mEditByCode = false;
						mUndoRedoButton.setImageResource(R.drawable.undo_selector);
						mUndoRedoButton.setEnabled(false);
						if (recogResult != null) {
							String sTemp = OcrecogModel.getRecogStrings(recogResult);
							log("sentence = " + sTemp);
							addSentence(sTemp, mWordsAndRects);
							ImageManager.addImage(newBitmap);
							enableUndoRedoBtn(true);
						}
						dialogShowing = false;
					}
				});
				builder.setNegativeButton(R.string.Com_cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialogShowing = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialogShowing = false;
					}
				});
				// Scans that arrive while the limit dialog is open are dropped without a second
				// dialog; dialogShowing is reset by either button or by cancelling.
				if (!dialogShowing) {
					builder.show();
					dialogShowing = true;
				}
			} else{
				addSentence(sTemp, mWordsAndRects);
				ImageManager.addImage(newBitmap);
				enableUndoRedoBtn(true);
			}
		}
	}
	
	
	/**
	 * Turns the status icon off, records the lost connection in its tag, disconnects the pen and
	 * tells the main screen through its static handler.
	 */
	private void handleDisconnect() {
		mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
		mBluetoothView.setTag(Boolean.valueOf(false));
		mBluetoothMain.disconnectScanPen();
		main.mMainHandler.sendEmptyMessage(R.id.bluetooth_disconnect);
	}
	
	private void handleConnect() {
		mBluetoothView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_on));
		mBluetoothView.setTag(Boolean.valueOf(true));			
	}
	
	/**
	 * Runs the action chosen in preferences for a pen button press, whether it comes from the
	 * direct callback or a broadcast; presses are ignored while paused.
	 */
	private void handleCPenBtn() {
		if (mIsPause) {
			return;
		}
		log("handleCPenBtn");
		int index = PreferenceWPSManager.getInstance(NewScanInput.this).getBehaviorDataInputKey();
		log("handleCPenBtn, index = " + index);
		switch (index) {
		// Inserts a line break at the cursor. A new cursor position of 1 places the cursor
		// right after the inserted character.
		case 0: // 換行
			int start = mOcrEditText.getSelectionStart();
			int end = mOcrEditText.getSelectionStart();
			// Commits through an input connection at the caret. This is not marked by mEditByCode,
			// so the TextWatcher sends it to SentenceManager and disables undo/redo.
			InputConnection inputConnectionA = new BaseInputConnection(mOcrEditText, false);
			inputConnectionA.commitText("\n", 1);
			log("Next Line start = " + start);
			log("Next Line end = " + end);
			break;
		case 1: // 插入空白
			start = mOcrEditText.getSelectionStart();
			end = mOcrEditText.getSelectionStart();
			InputConnection inputConnectionB = new BaseInputConnection(mOcrEditText, false);
			inputConnectionB.commitText(" ", 1);
			log("Insert Space start = " + start);
			log("Insert Space end = " + end);
			break;
		case 2: // 刪除動作
			log("Clear");
			// Asks only when the text has something other than whitespace. clearDialog stays set
			// while the dialog is open and each exit clears it, so repeated presses do not stack
			// dialogs.
			if (mOcrEditText.getText().toString().trim().isEmpty() == false){
				if(clearDialog == null){
					clearDialog = new AlertDialog.Builder(this, R.style.ThemeAlertDialog);
					clearDialog.setMessage(R.string.clear_message);
					clearDialog.setPositiveButton(R.string.clear_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clear();
							clearDialog = null;
						}
					});
					clearDialog.setNegativeButton(R.string.Com_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearDialog = null;
						}
					});
					clearDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							clearDialog = null;
						}
					});
					clearDialog.show();
				}
			}			
			break;
		case 3: // 反悔反悔
			log("Undo/Redo");
			// Follows the button's enabled state, so the pen cannot undo after a user edit.
			if (mUndoRedoButton.isEnabled()){
				undoAndRedo();
			}
			break;
		case 4: // 播放聲音
			log("Voice");
			if (ttsManager != null) {
				ocrVoiceSpeak();
			}
			break;
		case 5:
			log("Copy All");
			copyAll();
			break;
		case 6:
			log("單句發音");
			// Speaks only the last scanned sentence, and only while that text still appears in the
			// box; case 6 then falls through to the default break.
			if (mSingleSentence != null && mOcrEditText.getText().toString().contains(mSingleSentence)) {
				if (ttsManager == null) {
					ttsManager = TtsManager.getInstance(this);
				}
				ttsManager.doSpeak(mSingleSentence, mCurListIdOrder, NewScanInput.this, true, 0);
			}
		default:
			break;
		}
	}
	
	/**
	 * Maps a language code to the recognition engine's language ID. Chinese and Japanese codes
	 * match by substring, so both orientation variants give the same ID. The rest must match
	 * exactly, and an unknown code gives 0.
	 */
	public static int convertToOCRLang(final String src)
	{
		if (src.indexOf("zh-TW") != -1) {
			return 0x10001;
		} else if (src.indexOf("zh-CN") != -1) {
			return 0x10002;
		} else if (src.indexOf("ja") != -1) {
			return 0x10003;
		} else if (src.equals("ko")) {
			return 0x04;
		} else if (src.equals("en")) {
			return 0x05;
		} else if (src.equals("fr")) {
			return 0x06;
		} else if (src.equals("de")) {
			return 0x07;
		} else if (src.equals("it")) {
			return 0x09;
		} else if (src.equals("es")) {
			return 0x0A;
		} else if (src.equals("pt")) {
			return 0x0C;
		} else if (src.equals("no")) {
			return 0x0D;
		} else if (src.equals("cs")) {
			return 0x16;
		} else if (src.equals("fi")) {
			return 0x0F;
		} else if (src.equals("sv")) {
			return 0x0B;
		} else if (src.equals("nl")) {
			return 0x08;
		} else if (src.equals("da")) {
			return 0x0E;
		} else if (src.equals("hu")) {
			return 0x13;
		} else if (src.equals("hr")) {
			return 0x18;
		} else if (src.equals("pl")) {
			return 0x12;
		} else if (src.equals("ro")) {
			return 0x15;
		} else if (src.equals("sk")) {
			return 0x17;
		} else if (src.equals("sl")) {
			return 0x14;
		} else if (src.equals("ru")) {
			return 0x11;
		} else if (src.equals("id")) {
			return 0x1B;
		} else if (src.equals("ar")) {
			return 0x1C;
		} else if (src.equals("vi")) {
			return 0x1E;
		} else if (src.equals("el")) {
			return 0x19;
		} else if (src.equals("tr")) {
			return 0x10;
		} else if (src.equals("th")) {
			return 0x20;
		} else if (src.equals("ms")) {
			return 0x1F;
		} else if (src.equals("hi")) {
			return 0x21;
		}
		return 0x00;
	}

	private void log(final String string) {
		// Logs under TAG only when DEBUG is set.
		if (DEBUG) {
			Log.d(TAG, string);
		}
	}

	@Override
	public void haveMultiScanPen(ArrayList<BluetoothDevice> arrayList,ArrayList<Integer> arrayList1) 
	{
	}

	@Override
	public void scanPenStatus(int status, Intent data) {
		// Status 4 shows the pen as connected and 5 runs the disconnect handling; other statuses
		// are ignored.
		switch(status){
		case 4:
			handleConnect();
			break;
		case 5:
			handleDisconnect();
			break;
		}
	}

	@Override
	public void scanPenUpdateBattery(int battery) {
		
	}

	@Override
	public void scanPenUpdateFirmware(String version) {
		
	}

	@Override
	public void scanPenImage(byte[] image) {
		// Null or empty images are ignored.
		if (image != null){
			if (image.length != 0){
				handleBitmap(image);
			}
		}
	}

	@Override
	public void scanPenButton() {
		handleCPenBtn();
	}
	
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Broadcast codes 15, 14 and 11 run the same connect, disconnect and button handling
        	// as the direct callbacks. A missing code reads as -1 and is ignored.
        	int code = intent.getIntExtra("code", -1);
            switch (code) {
            case 15:
            	handleConnect();
                break;
            case 14:
            	handleDisconnect();
                break;
            case 11:
            	handleCPenBtn();
                break;
            }
        }
    };
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved, non-empty text shows the same save prompt as the on-screen back
        // control and consumes the key; otherwise speech stops and default handling proceeds.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (mModified && mOcrEditText.getText().toString().length() != 0) {
				// The flag is cleared before asking and set again when the dialog is cancelled, so a
				// second back press after cancelling asks again.
				mModified = false;
				AlertDialog.Builder dialog = new AlertDialog.Builder(this , R.style.ThemeAlertDialog);
				dialog.setMessage(R.string.save_file_modifed);
				dialog.setPositiveButton(R.string.save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
		    				AlertDialog.Builder builder = new AlertDialog.Builder(NewScanInput.this , R.style.ThemeAlertDialog);
		    				final EditText editText = new EditText(NewScanInput.this);
		    				editText.setText(Utility.getCurrentDate());
		    				builder.setView(editText);
		    				builder.setPositiveButton(getString(R.string.save_and_share), 
		    						new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						if (ttsManager != null) {
		    							ttsManager.stopSpeak();
		    						}
		    						String filepath = Const.TEXT_DIR + editText.getText().toString() + ".txt";
		    						saveCurrentData(filepath, false);
		    						Utility.shareFile(NewScanInput.this, filepath);
		    	        			finish();
		    					}
		    				});
		    				builder.setNegativeButton(getString(R.string.save),
		    						new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog,int which) {
		    						if (ttsManager != null) {
		    							ttsManager.stopSpeak();
		    						}
		    						String filepath = Const.TEXT_DIR + editText.getText().toString() + ".txt";
		    						saveCurrentData(filepath, false);
		    	        			finish();
		    					}
		    				});
		    				builder.show();
						}
					});
				dialog.setNegativeButton(R.string.Com_cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						if (ttsManager != null) {
							ttsManager.stopSpeak();
						}
						mCurrentFilePath = null;
						dialog.dismiss();
	        			finish();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mModified = true;
					}
				});
				dialog.show();
				return true;
			}
			if (ttsManager != null) {
				ttsManager.stopSpeak();
			}
        }
    	return super.onKeyDown(keyCode, event);
    }
}
