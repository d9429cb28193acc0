/*
 * Runs the scan-pen translation screen: each scanned bitmap is straightened, cropped and passed
 * through OCR, and the recognized sentence is appended to the editable OCR box while its image
 * goes to ImageManager and its word boxes to SentenceManager. A TextWatcher on that box schedules
 * a whole-text translation on a worker thread, and the result returns to the main thread through
 * mHandler as a TRANSLATION_FINISH message that fills the translation box and may trigger an auto
 * save. The mEditByCode flag separates code-driven edits from user typing, so only user edits are
 * recorded in SentenceManager and delayed by a second. The screen also offers single-step
 * undo/redo of the last scan, loading and saving of text files, sharing, speech, and an action
 * bound to the pen's hardware button.
 */
package com.zenvetia.worldpenscan.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.BaseInputConnection;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.TrendScanPen.TrendScanPen;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.engine.BaseEngine;
import com.zenvetia.worldpenscan.manager.ImageManager;
import com.zenvetia.worldpenscan.manager.SentenceManager;
import com.zenvetia.worldpenscan.manager.TtsManager;
import com.zenvetia.worldpenscan.menu.CPenBtnBehaviorSetting;
import com.zenvetia.worldpenscan.menu.Settings;
import com.zenvetia.worldpenscan.model.OcrecogModel;
import com.zenvetia.worldpenscan.model.SentenceNode;
import com.zenvetia.worldpenscan.model.WordNode;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.FileListAdapter;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that shows the OCR result of the scan pen together with its
 * translation.
 */
public class Translation extends BaseActivity {
	/** Tag for Log. */
	private static final String TAG = "Translation";
	/** If turn on the debug mode, set it as true. else false */
	private static final boolean DEBUG = false;

	/** Message ID to notice that translation is finished. */
	private static final int TRANSLATION_FINISH = 10;
	/** The widget to represent OCR result. */
	private CustomEditText mOcrEditText;
	/** The widget to represent translation result. */
	private EditText mTransText;
	/** Used for reset button */
	private ImageButton clearButton;
	/**
	 * Built lazily in handleCPenBtn and set back to null when that dialog is answered or
	 * cancelled, so while it is non-null a further pen press does not open a second clear
	 * confirmation.
	 */
	AlertDialog.Builder clearDialog;
	/** Opens the language selection. */
	private Button mLangButton;
	/** Used for undo and redo button */
	private ImageButton mUndoRedoButton;
	/**
	 * Speaks whichever of the two text boxes has focus; enableFunctBtns turns it on only while the
	 * OCR box holds text.
	 */
	private ImageButton voiceButton;
	/** Used for save button */
	private ImageButton saveButton;
	/** User for share button. */
	private ImageButton shareButton;
	
	/**
	 * Adapter for the file-list dialog; it is given mHandler, so its delete requests arrive as
	 * R.id.delete_files messages whose arg1 indexes mTxtFiles.
	 */
	private FileListAdapter mFileListAdapter;
	/**
	 * dialogForShowFileList dismisses any earlier instance before it builds a new one.
	 */
	private Dialog mShowFileListDialog;
	
	/**
	 * Bare file names, not paths, of the listed text files; the same list is handed to
	 * mFileListAdapter, so removing an entry here and calling notifyDataSetChanged updates the
	 * list on screen.
	 */
	private ArrayList<String> mTxtFiles;
	
	
	/**
	 * Number of finished translations between auto saves, set from the preference in onResume; -1
	 * means auto store is off.
	 */
	private int mAutoStoreFrequency = -1;
	/**
	 * Counter that doAutoStore advances modulo mAutoStoreFrequency, saving when it reaches 0; -1
	 * switches auto store off.
	 */
	private int mAutoStoreCount;
	
	/**
	 * Length of the OCR text after the last change; handleBitmap adds a new sentence's length to
	 * it to enforce the 500-character cap.
	 */
	private int currentWordsCount = 0;
	/**
	 * When doing editing for EditText(mOcrEditText) by code, this variable will
	 * be true. Then reflect the corresponding changes for the images beside the
	 * EditText At this time, it need to disable the listeners for the changes
	 * of the codes.
	 */
	private boolean mEditByCode = false;
	/**
	 * Represent the status of the system is changed or not as the time left the
	 * application.
	 */
	private boolean mModified = false;
	/** Represent does redo or undo for the text. */
	private boolean mIsUndo = true;
	/** The file path of the user want to save the data. */
	private String mAutoStoreFilePath = Const.TEXT_DIR + "auto_store.txt";
	/**
	 * Path used by the next save. While it equals the auto-store path, onSave and the back-key
	 * flow treat the text as unnamed and ask for a file name.
	 */
	private String mCurrentFilePath = mAutoStoreFilePath;
	/**
	 * Refresh result of translation. When OCR result changes, update the
	 * translation result of the target EditText.
	 */
	private Thread currentTask = null;

	/** When click Clear button will call this. */
	View.OnClickListener clearBtnListener = new View.OnClickListener() {
		// Asks for confirmation before clear(); the "no" button only closes the dialog.
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(Translation.this);
			dialog.setIcon(R.drawable.app_icon);
			dialog.setTitle(R.string.clear_title);
			dialog.setMessage(R.string.clear_message);
			dialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							clear();
						}
					});
			dialog.setNegativeButton(R.string.no, null);
			dialog.show();
		}
	};
	/** When click Undo/Redo button, will call this. */
	View.OnClickListener undoBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			undoAndRedo();
		}
	};
	
	View.OnClickListener voiceBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// If neither text box has focus, the press does nothing.
			if(mOcrEditText.isFocused()){
				ocrVoiceSpeak();				
			}else if(mTransText.isFocused()){				
				transVoiceSpeak();
			}
			
		}	
	};
	

	/** When click save button will call this. */
	View.OnClickListener saveBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Without an SD card only an information dialog is shown and no file action is
			// offered.
			if (!Utility.isSDCardExist()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Translation.this);
				builder.setIcon(R.drawable.app_icon);
				builder.setTitle(R.string.sdcard_not_exist_title);
				builder.setMessage(R.string.sdcard_not_exist);
				builder.setPositiveButton(R.string.confirm, null);
				builder.show();
			} else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						Translation.this);
				dialogBuilder.setIcon(R.drawable.app_icon);
				dialogBuilder.setTitle(R.string.file_function_title);
				final String items[] = getResources().getStringArray(
						R.array.file_function);
				// No data in OCR result box will go to display file list directly from folder
				if (mOcrEditText.getText().toString().length() == 0)
					onShowFileList();
				else{
				// With text present, index 0 of R.array.file_function opens the file list and
				// index 1 saves; a checked item of -1 leaves nothing preselected.
				dialogBuilder.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									onShowFileList();
									break;
								case 1:
									onSave();
									break;
								}
								dialog.dismiss();
							}
						});

				dialogBuilder.create().show();
				}
			}
		}
	};
	/**
	 * Share the texts from OCR result and translation result. When click the
	 * button will call the method.
	 */
	View.OnClickListener shareBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// No data in OCR result box will not share
			if (mOcrEditText.getText().toString().length() != 0){
				/* Get current used language */
				String orcAndTransLang[] = mEngineManager.getCurrentLang();
				// Shared text layout: OCR language label, a colon and newline, the OCR text, a
				// newline, then the translation language label, a colon and newline, and the
				// translated text. saveCurrentData writes the same layout.
				String data = getString(R.string.ocr_lang)
						+ " "
						+ Utility.convertLangCodeToXMLString(Translation.this,
								orcAndTransLang[0]) + ":\n"
						+ mOcrEditText.getText().toString()
						+ "\n"
						+ getString(R.string.trans_lang)
						+ " "
						+ Utility.convertLangCodeToXMLString(Translation.this,
								orcAndTransLang[1]) + ":\n"
						+ mTransText.getText().toString();
				Utility.shareText(Translation.this, null, data);
			}
		}
	};
	/** Open select language menu. */
	View.OnClickListener langBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// On return, onResume runs updateLang, which clears the screen or re-translates
			// depending on what changed.
			Intent intent = new Intent();
			intent.setClass(Translation.this, SelectLangs.class);
			startActivity(intent);
		}
	};
	/** Refresh translation results. */
	Runnable transRunnable = new Runnable() {
		// Runs on the worker thread created by delayTranslateRunnable. The Baidu engine is given
		// mHandler and nothing more is done here; any other engine returns its result directly,
		// and that result is wrapped in a TRANSLATION_FINISH message under the key "transResult"
		// so the text box is updated on the main thread by mHandler.
		public void run() {
			if (mOcrEditText != null && mOcrEditText.getText() != null){
				log("進行整句翻譯 : " + String.valueOf(mOcrEditText));
				BaseEngine baseEngine = mEngineManager.getCurrentEngine();
				// 進行翻譯
				if(baseEngine instanceof BaiDuEngine){
					mEngineManager.doTranslateForBaidu(
							mOcrEditText.getText().toString(), mHandler);
				}else{
					// The returned string may be null; the handler treats null or the literal
					// "null" as a connection failure.
					String mCurXmlAbpath = mEngineManager.doTranslate(mOcrEditText.getText().toString(), null);
					// 將整句翻譯的結果另外塞到另一個handle message, 連結到原本的預留流程進行顯示
					Bundle bundle = new Bundle();
					log("進行整句翻譯 : " + mCurXmlAbpath);
					bundle.putString("transResult", mCurXmlAbpath);
					Message msg = mHandler.obtainMessage();
					msg.what = TRANSLATION_FINISH;
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}
				
		}
	};
	/** The timer to refresh OCR result. */
	TextWatcher editTextChangedListener = new TextWatcher() {
		/** The timer will triggered after one second when text changes. */
		final Handler delaySearchTimer = new Handler();
		/** The runner to refresh OCR result. */
		final Runnable delayTranslateRunnable = new Runnable() {
			// Runs on the main thread after the watcher's delay. Without a network connection it
			// shows only a toast, no worker starts, and the translation box keeps its previous
			// text.
			public void run() {
				// Warning the user if there is lack of network connection
				if (!Utility.checkInternetConnection(Translation.this)) {					
					Toast.makeText(Translation.this, getText(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();					
					log("Internet is not available."); 					
				}else{
					// The lock here is this Runnable. An earlier translation thread is interrupted
					// and waited on until it has stopped before the replacement thread is created.
					synchronized(this){
						if(currentTask != null){
							currentTask.interrupt();
							while(currentTask.isAlive()){}
							currentTask = null;
						}
						currentTask = new Thread(transRunnable);
					}		
					currentTask.start();
				}
			
			}
		};

		// Empty text resets the sentence and image managers, the Baidu result, the translation
		// box, the pending timer, the buttons and the preview image. Non-empty text from the user
		// is forwarded to SentenceManager and translated 1000 ms later, while code edits are
		// translated with no delay. removeCallbacks runs first in both cases, so rapid changes
		// collapse into one translation: three keystrokes 300 ms apart give a single translation
		// one second after the last.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.length() == 0) {

				SentenceManager.clear();
				ImageManager.clear();
				mEngineManager.resetBaiduResult();
				mTransText.setText("");
				delaySearchTimer.removeCallbacks(delayTranslateRunnable);
				enableFunctBtns(false);
				relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
				frameImage.setVisibility(View.INVISIBLE);
				mScanImage.setImageBitmap(null);

			} else {
				enableFunctBtns(true);
				int time = 0;
				if (!mEditByCode) {
					SentenceManager.TextChanged(s, start, before, count);
					// After a user edit, the single-step undo/redo history no longer matches the
					// text, so the button is disabled.
					enableUndoRedoBtn(false);
					time = 1000;
				}
				delaySearchTimer.removeCallbacks(delayTranslateRunnable);
				delaySearchTimer.postDelayed(delayTranslateRunnable, time);
			}

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Runs for code edits as well, so clear() and file loading reset mModified after their own
		// setText calls.
		public void afterTextChanged(Editable s) {

			currentWordsCount = s.length();
			
			mModified = true;
		}

	};

	/**
	 * This handler can dispatch the messages sent from other parts of the
	 * system.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A delete request from the adapter: arg1 is the index into mTxtFiles. The file is
			// deleted only on "yes", and the list entry is removed whether or not File.delete
			// succeeded.
			if (msg.what == R.id.delete_files) {
				final int index = msg.arg1;
				new AlertDialog.Builder(Translation.this)
						.setTitle(R.string.voicerecord_delete_tltle)
						.setMessage(mTxtFiles.get(index))
						.setPositiveButton(R.string.yes,
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										File aTemp = new File(Const.TEXT_DIR
												+ mTxtFiles.get(index));
										boolean success = aTemp.delete();
										Log.d("FileListDelete", "success: " + success + " aTemp path: " + aTemp.getPath());
										mTxtFiles.remove(index);
										mFileListAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton(R.string.no,
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Only when the user clicks "Yes",
										// it will be deleted.
									}
								}).show();

			}  else if (msg.what == 101) {
			} else if (msg.what == TRANSLATION_FINISH) {
				// 清除mCurXmlAbpath，準備重新整句翻譯
				currentTask = null;
				// A null result or the literal "null" shows the connectivity toast, and an empty
				// result shows the no-result toast. Otherwise the text is shown only if the OCR
				// box still has text, so a result that arrives after the box was cleared is
				// dropped. Each shown result then counts toward auto store.
				String transResult = msg.getData().getString("transResult");
				if (transResult == null || transResult.equals("null")) {
					Toast.makeText(Translation.this, getText(R.string.internet_disable_title), Toast.LENGTH_SHORT).show();	
				} else if (transResult.length() == 0 || transResult.isEmpty()) {
					Toast.makeText(
							Translation.this,
							getText(R.string.translation_no_result),
							Toast.LENGTH_SHORT).show();
				} else {
					log("TRANSLATION_FINISH : mOcrEditText = " + String.valueOf(mOcrEditText));
					log("TRANSLATION_FINISH : mTransText = " + String.valueOf(mTransText));
					if ((mTransText != null && mOcrEditText.length() > 0) )  {
						mTransText.setText(transResult);
						//When the translation finished, it will notify the AutoStore part to check.
						doAutoStore();
					}
				}
			} else if (msg.what == CustomEditText.EDITTEXT_CURSOR_CHANGE) {// Snap to OCR word
				// A cursor move in the OCR box selects the matching scan image and scrolls it to
				// the word under the cursor. When SentenceManager.hasBuffer is set, node 0 is text
				// typed before the first scan and has no image, so image indexes are one lower: a
				// cursor in node 2 shows image 1.
				int sni = SentenceManager.GetSentenceIndex(mOcrEditText
						.getSelectionStart());
				// convert to real image index
				int imageIndex = sni;
				if (SentenceManager.hasBuffer) {
					imageIndex--;
				}
				// -1 means the cursor lies outside every sentence, and the image is left
				// unchanged.
				if (sni != -1) {
					Bitmap bmp = ImageManager.get(imageIndex);
					if (bmp != null) {
						mScanImage.setImageBitmap(bmp);
					}
					SentenceNode node = SentenceManager.get(sni);
					// get relative index
					int val = mOcrEditText.getSelectionStart() - node.start;
					// X座標加上句末的校正
					if (val == node.data.length())
						val--;
					// 找出目前點選到node or word or mapping?
					int wordIdx = SentenceManager.GetWordIndex(node, val);
					// When the offset falls between words, the character before it is tried. The
					// view scrolls to the word's left bound minus 10 so a margin stays visible.
					if (wordIdx != -1) {
						WordNode wn = node.words.get(wordIdx);
						// 相容舊有的code
						mScanImage.scrollTo(wn.leftBound - 10.0F);
					} else {
						wordIdx = SentenceManager.GetWordIndex(node, val - 1);
						if (wordIdx != -1) {
							WordNode wn = node.words.get(wordIdx);
							// 相容舊有的code
							mScanImage.scrollTo(wn.leftBound - 10.0F);
						}
					}
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SelectLangs.setCurrentMode(1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_translation);

		// relativeLayout, frameImage, mScanImage and scanImageHeight belong to the base class; the
		// scan area is given a fixed height.
		relativeLayout = (RelativeLayout) findViewById(R.id.scanimage_layout);
		relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, scanImageHeight));

		frameImage = (ImageView) findViewById(R.id.frame_imageView);
		frameImage.setVisibility(android.view.View.INVISIBLE);
		mBluetoothView = (ImageView) findViewById(R.id.bluetooth_status);

		mScanImage = (CustomImageView) findViewById(R.id.scan_image);
		mOcrEditText = (CustomEditText) findViewById(R.id.translation_ocr_result);
		// The watcher is attached before any other code sets text, so every later change,
		// including loads and scans, goes through it.
		mOcrEditText.addTextChangedListener(editTextChangedListener);
		mOcrEditText.setHandler(mHandler);
		mOcrEditText.requestFocus();

		InputFilter[] FilterArray = new InputFilter[1];
		// Caps the OCR box at 500 characters, the same figure handleBitmap uses as limitCount
		// before appending a scan.
		FilterArray[0] = new InputFilter.LengthFilter(500);
		mOcrEditText.setFilters(FilterArray);

		clearButton = (ImageButton) findViewById(R.id.translation_funbtn_clear);
		clearButton.setOnClickListener(clearBtnListener);

		mUndoRedoButton = (ImageButton) findViewById(R.id.translation_funbtn_undo_redo);
		mUndoRedoButton.setOnClickListener(undoBtnListener);
		// Undo/redo stays disabled until the first scan calls enableUndoRedoBtn(true).
		enableUndoRedoBtn(false);

		voiceButton = (ImageButton) findViewById(R.id.translation_funbtn_voice);
		voiceButton.setOnClickListener(voiceBtnListener);
		
		
		saveButton = (ImageButton) findViewById(R.id.translation_funbtn_save);
		saveButton.setOnClickListener(saveBtnListener);

		shareButton = (ImageButton) findViewById(R.id.translation_funbtn_share);
		shareButton.setOnClickListener(shareBtnListener);

		mLangButton = (Button) findViewById(R.id.translation_switch_lang);
		mLangButton.setOnClickListener(langBtnListener);
		mTransText = (EditText) findViewById(R.id.translation_trans_result);
		// Clear, share and voice stay disabled until the OCR box has text; the save button is
		// never disabled here.
		enableFunctBtns(false);

		/* Initial the engine for translation */
		mEngineManager.setMode(1);
		// 選擇字典
		SelectTranslationDictionary();
		// The engine manager sends its messages to mHandler, the same handler that receives
		// TRANSLATION_FINISH.
		mEngineManager.setReceiverHandler(mHandler);

		// Open the custom menu.
		super.OpenCustomMenu(this, findViewById(R.id.menu_imageButton));		
		// The returned change flag is ignored here; onResume uses it through updateLang.
		updateLangButton();
				
		
		
	}

	
	/**
	 * 依偏好設定,選擇字典來源
	 */
	private void SelectTranslationDictionary() {
		// A stored value of 6 selects the engine at absolute index 5, and -1 means nothing is
		// stored yet and picks that engine only when isSimplifiedEnv is true. Every other value
		// selects index 0. When nothing was stored, the value written back (1 or 0) is what later
		// calls read instead of -1.
		Settings.initConfig(this);
		int ExpectedDictionary = Settings.getTranslationDictionary();
		log("ExpectedDictionary = " + ExpectedDictionary);
		// 百度 線上翻譯
		if (ExpectedDictionary == 6
				|| (ExpectedDictionary == -1 && isSimplifiedEnv()) ) {
			log("****** 百度 線上翻譯");
			// 初始化 SetBaiDuEngine
			mEngineManager
					.getSupportedOcrLangsNameAbsoluteIdx(5);
			mEngineManager
					.getSupportedTransLangsNameAbsoluteIdx(
							5, 0);
			mEngineManager
					.setDictionaryAbsoluteIdx(mLangButton,
							5, 0, 0);
			
			if (ExpectedDictionary == -1) {
				Settings.setTranslationDictionary(1);
			}
		}
		// 谷歌線上翻譯
		else {
			log("****** 谷歌 線上翻譯");
			// 初始化 SetGoogleEngine
			mEngineManager
					.getSupportedOcrLangsNameAbsoluteIdx(0);
			mEngineManager
					.getSupportedTransLangsNameAbsoluteIdx(
							0, 0);
			mEngineManager
					.setDictionaryAbsoluteIdx(mLangButton,
							0, 0, 0);
			
			if (ExpectedDictionary == -1) {
				Settings.setTranslationDictionary(0);
			}
		}
	}
	private boolean isSimplifiedEnv() {
		// True only when Utility.convertIDToCode returns exactly "CN".
		return Utility.convertIDToCode().equals("CN");
	}

	@Override
	public void onPause() {
		// Interrupts any running translation worker and spins until it has ended, so no worker
		// from this screen keeps running while it is paused.
		super.onPause();

		synchronized(Translation.this){
			if(currentTask != null){
				currentTask.interrupt();
				while(currentTask.isAlive()){}
				currentTask = null;
			}
		}
		
	}
	
	/** OCR Word Speak **/  
	private void ocrVoiceSpeak() {
		// Speaks the selection when one exists and otherwise the whole OCR text. min and max
		// handle a selection made backwards: start 8 and end 3 speak characters 3 to 7. Unlike
		// transVoiceSpeak, this needs ttsManager to exist already. Under the Baidu engine, only
		// languages accepted by checkBaiduSpeak are spoken and any other shows a failure toast.
		int start, end;
		/** Ocr Speak won't work if any word no exist on Result Text. */
		if (mOcrEditText.getText().toString().length() != 0) {
			/* Get current used language */
			String orcAndTransLang[] = mEngineManager.getCurrentLang();
			start = mOcrEditText.getSelectionStart();
			end = mOcrEditText.getSelectionEnd();
			String ocrTextString = mOcrEditText.getText().toString();
			String stringToSpeak = ocrTextString;
			if(start != end)
				stringToSpeak = new String(ocrTextString.substring(Math.min(start, end), Math.max(start, end)).toCharArray());
			
			if (orcAndTransLang != null && ttsManager != null) {
				BaseEngine baseEngine = mEngineManager.getCurrentEngine();
				boolean canSpeak = true;
				if(baseEngine instanceof BaiDuEngine){
					canSpeak = checkBaiduSpeak(orcAndTransLang[0]);					
				}
				if(canSpeak)
					ttsManager.doSpeak(stringToSpeak, orcAndTransLang[0], this, true); 
				else
					Toast.makeText(this, R.string.tts_failed, Toast.LENGTH_SHORT).show();

			}
			
		}
	}
	
	/** Trans Word Speak **/
	private void transVoiceSpeak() {
		int start, end;
		/** Trans Speak won't work if any word no exist on Result Text. */
		if (mTransText.getText().toString().length() != 0) {
			/* Get current used language */
			String orcAndTransLang[] = mEngineManager.getCurrentLang();
			start = mTransText.getSelectionStart();
			end = mTransText.getSelectionEnd();
			String transTextString = mTransText.getText().toString();
			String stringToSpeak = transTextString;
			if(start != end)
				stringToSpeak = new String(transTextString.substring(Math.min(start, end), Math.max(start, end)).toCharArray());
		
			// Creates the speech manager on first use if the base class has not already done so.
			if (ttsManager == null)
				ttsManager = TtsManager.getInstance(this);
			BaseEngine baseEngine = mEngineManager.getCurrentEngine();
			boolean canSpeak = true;
			if(baseEngine instanceof BaiDuEngine){
				canSpeak = checkBaiduSpeak(orcAndTransLang[1]);					
			}
			if(canSpeak)
				ttsManager.doSpeak(stringToSpeak, orcAndTransLang[1], this, true); 
			else
				Toast.makeText(this, R.string.tts_failed, Toast.LENGTH_SHORT).show();
			
		}
	}

		
	/**
	 * Accepts only the listed language codes for speech under the Baidu engine and returns false
	 * for any other; a_Lang must be non-null because equals is called on it.
	 */
	private boolean checkBaiduSpeak(String a_Lang) {
		boolean ret = false;
		
		if (a_Lang.equals("zh-TW-Hor")) {
			ret = true;
		} else if (a_Lang.equals("zh-TW-Ver")) {
			ret = true;
		} else if (a_Lang.equals("zh-CN-Hor")) {
			ret = true;
		} else if (a_Lang.equals("zh-CN-Ver")) {
			ret = true;
		} else if (a_Lang.equals("ja-Hor")) {
			ret = true;
		} else if (a_Lang.equals("ja-Ver")) {
			ret = true;
		} else if (a_Lang.equals("ko")) {
			ret = true;
		} else if (a_Lang.equals("en")) {
			ret = true;
		} else if (a_Lang.equals("fr")) {
			ret = true;
		} else if (a_Lang.equals("de")) {
			ret = true;
		} else if (a_Lang.equals("es")) {
			ret = true;
		} else if (a_Lang.equals("pt")) {
			ret = true;
		} else if (a_Lang.equals("ru")) {
			ret = true;
		} else if (a_Lang.equals("ar")) {
			ret = true;
		} else if (a_Lang.equals("th")) {
			ret = true;
		} else if (a_Lang.equals("ar")) {
			ret = true;
		} else if (a_Lang.equals("zh-TW")) {
			ret = true;
		} else if (a_Lang.equals("zh-CN")) {
			ret = true;
		} else if (a_Lang.equals("ja")) {
			ret = true;
		} else if (a_Lang.equals("th")) {
			ret = true;
		}
		
		return ret;

	}
	
	/**
	 * If the OCR language changed, everything is cleared. Otherwise the OCR text is set to itself
	 * under mEditByCode, so the watcher schedules an immediate re-translation without recording
	 * anything in SentenceManager, and the old translation is blanked first.
	 */
	private void updateLang() {

		if (updateLangButton()) {
			// 詞彙或者是語系改變，清除狀況
			clear();
		} else {
			mEditByCode = true;
			// 需要重新翻譯，建立新的顯示文字
			mOcrEditText.setText(mOcrEditText.getText().toString());
			mTransText.setText("");
			mEditByCode = false;
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Preference 0 turns auto store off and 1 saves every third translation. Any other value
		// leaves the previous settings. With both fields at 3, the counter runs 1, 2, 0, so the
		// first save follows the third translation after resume.
		switch(Settings.getAutoStorePref()){
		case 0:
			mAutoStoreFrequency = -1;
			mAutoStoreCount = -1;
			break;
		case 1:
			mAutoStoreFrequency = 3;	
			mAutoStoreCount = 3;
			break;
		}	
		relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
		// The dictionary is selected again on every resume so changes made in settings or
		// SelectLangs take effect before updateLang compares languages.
		SelectTranslationDictionary();
		updateLang();
		
	}

	// Add for click "reset"
	/** Reset the status of the system. */
	private void clear() {
			// Resets both managers, the Baidu result, both text boxes, the undo button, the
			// preview and speech. The watcher's empty-text branch does not check mEditByCode, so
			// it still runs for the setText(""). Resetting mCurrentFilePath makes the next save
			// ask for a name.
			mEngineManager.resetBaiduResult();		
			ImageManager.clear();
			SentenceManager.clear();
			mEditByCode = true;
			mOcrEditText.setText("");
			mTransText.setText("");
			mEditByCode = false;
			mUndoRedoButton.setImageResource(R.drawable.undo_selector);
			mUndoRedoButton.setEnabled(false);
			relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
			frameImage.setVisibility(android.view.View.INVISIBLE);
			mScanImage.setImageBitmap(null);
			mCurrentFilePath = mAutoStoreFilePath;
			if (ttsManager != null){
				ttsManager.stopSpeak();
			}
			mModified = false;
		
		
	}

	/**
	 * Single-step toggle: undo cuts the last scanned sentence off the end of the OCR text, and
	 * redo appends it back. mEditByCode keeps the watcher from recording these edits and makes it
	 * translate at once. Example: "hello world " (12 chars) with undoLen 6 becomes "hello ". A
	 * length larger than the text is clamped to 0.
	 */
	private void undoAndRedo() {
		mEditByCode = true;
		if (mIsUndo) {
			mEngineManager.resetBaiduResult();
			int undoLen = SentenceManager.Undo();
			Bitmap bmp = ImageManager.Undo();
			relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
			if (bmp != null) {
				frameImage.setVisibility(android.view.View.VISIBLE);
				mScanImage.setImageBitmap(bmp);
			}

			String text = mOcrEditText.getText().toString();
			int newEnd = text.length() - undoLen;
			if (newEnd < 0)
				newEnd = 0;

			text = text.substring(0, newEnd);
			mOcrEditText.setText(text);
		} else {
			String reDoString = SentenceManager.Redo();

			Bitmap bmp = ImageManager.Redo();
			relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
			if (bmp != null) {
				frameImage.setVisibility(android.view.View.VISIBLE);
				mScanImage.setImageBitmap(bmp);
			}
			mOcrEditText.append(reDoString);
		}
		mEditByCode = false;
		// switch mIsUndo
		mIsUndo = mIsUndo ? false : true;
		// Update button icon
		if (mIsUndo) {
			mUndoRedoButton.setImageResource(R.drawable.undo_selector);
		} else {
			mUndoRedoButton.setImageResource(R.drawable.redo_selector);
		}
		// Puts the cursor at the end so the next scan is appended after the visible text.
		mOcrEditText.setSelection(mOcrEditText.getText().length());

	}

	/**
	 * Lists names in Const.TEXT_DIR that are not directories and contain "txt" anywhere, so
	 * "notes.txt" and "txtlog.bin" both match. A folder that cannot be listed, or that has no
	 * match, produces a message dialog instead.
	 */
	private void onShowFileList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Translation.this);
		builder.setIcon(R.drawable.app_icon);
		builder.setTitle(R.string.select_file);
		

		File dir = new File(Const.TEXT_DIR);
		
		ArrayList<String> txtFiles = new ArrayList<String>();
		String[] files = dir.list();
		if (files != null) {
			for(final String filePath : files){
				final File file = new File(Const.TEXT_DIR + filePath);
				if(!file.isDirectory() && filePath.indexOf("txt") != -1){
					txtFiles.add(filePath);
				}
			}
		}
		if (files == null || txtFiles.size() == 0) {
			builder.setMessage(R.string.no_file);
			builder.setNeutralButton(R.string.confirm, null);
			builder.show();
		} else {

			dialogForShowFileList(txtFiles);

		}
	}

	/**
	 * Shows the file list in an untitled dialog; a tap on the outer layout closes it.
	 */
	protected void dialogForShowFileList(ArrayList<String> aTxtFiles) {

		if (mShowFileListDialog != null) {
			try {
				if (mShowFileListDialog != null) {
					mShowFileListDialog.dismiss();
				}
			} catch (Exception e) {
				log("PagesView dialogForDeletePages() e: " + e);
			}
		}

		mShowFileListDialog = new Dialog(this, R.style.LodingDialog);
		mShowFileListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mShowFileListDialog.setContentView(R.layout.file_list_dialog);
		mShowFileListDialog.show();
		mShowFileListDialog.setCancelable(true);

		LinearLayout outside = (LinearLayout) mShowFileListDialog.findViewById(R.id.linearLayout_outside);
		ListView fileLise = (ListView) mShowFileListDialog.findViewById(R.id.file_listview);

		mTxtFiles = aTxtFiles;
		mFileListAdapter = new FileListAdapter(
				Translation.this,
				aTxtFiles,
				mHandler);
		fileLise.setAdapter(mFileListAdapter);
		outside.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mShowFileListDialog.dismiss();

			}
		});

		// Clears the screen, lists the folder again and opens the entry at the tapped position.
		// The text is loaded as a user edit, so the watcher records it in SentenceManager and
		// translates after one second. The loaded file becomes the save target, and mModified is
		// reset after the watcher has set it.
		fileLise.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					final AdapterView<?> parent,
					final View view, final int position,
					final long id) {
				clear();
				File dir = new File(Const.TEXT_DIR);
				String[] files = dir.list();
				ArrayList<String> txtFiles = new ArrayList<String>();
				for(final String filePath : files){
					final File file = new File(Const.TEXT_DIR + filePath);
					if(!file.isDirectory() && filePath.indexOf("txt") != -1){
						txtFiles.add(filePath);
					}
				}
				mCurrentFilePath = Const.TEXT_DIR
						+ txtFiles.get(position);
				String getContent = Utility.onLoad(mCurrentFilePath,
						Translation.this);
				if (getContent != null) {
					mOcrEditText.setText(getContent);
					mOcrEditText.setSelection(mOcrEditText.getText().length());
				}
				mModified = false;
				mShowFileListDialog.dismiss();
			}
		});
	}

	/**
	 * An unnamed text asks for a file name, prefilled by Utility.getCurrentDate. Both buttons
	 * write Const.TEXT_DIR + name + ".txt", and the positive one also shares that file. A text
	 * that already has a file overwrites that file.
	 */
	private void onSave() {
		if (mCurrentFilePath == null || mCurrentFilePath.length() == 0
				|| mCurrentFilePath.equals(mAutoStoreFilePath)) {
			AlertDialog.Builder editDialog = new AlertDialog.Builder(
					Translation.this);
			editDialog.setIcon(R.drawable.app_icon);
			editDialog.setTitle(getString(R.string.save_file_name));
			final EditText editText = new EditText(Translation.this);
			String fileName = Utility.getCurrentDate();
			editText.setText(fileName);
			editDialog.setView(editText);
			editDialog.setPositiveButton(getString(R.string.save_and_share),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String path = Const.TEXT_DIR
									+ editText.getText().toString() + ".txt";
							saveCurrentData(path, false);
							Utility.shareFile(
									Translation.this,
									path);
						}
					});
			
			editDialog.setNegativeButton(getString(R.string.save),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String path = Const.TEXT_DIR
									+ editText.getText().toString() + ".txt";
							saveCurrentData(path, false);
						}
					});
			editDialog.show();
		} else {
			saveCurrentData(mCurrentFilePath, false);
		}
	}

	/**
	 * Makes path the current file, including for auto saves. An auto save leaves mModified set, so
	 * leaving the screen still offers to save.
	 */
	private void saveCurrentData(String path, boolean isAutoStore) {
		mCurrentFilePath = path;

		/* Get current used language */
		String orcAndTransLang[] = mEngineManager.getCurrentLang();
		String data = getString(R.string.ocr_lang)
				+ " "
				+ Utility
						.convertLangCodeToXMLString( Translation.this,
								orcAndTransLang[0]) + ":\n"
				+ mOcrEditText.getText().toString() + "\n"
				+ getString(R.string.trans_lang) + " "
				+ Utility.convertLangCodeToXMLString(
						Translation.this, orcAndTransLang[1]) + ":\n"
				+ mTransText.getText().toString();
		Utility.save(Translation.this, data, path);
		if (!isAutoStore)
			mModified = false;
	}

	/**
	 * Add the recognized sentence into target EditText and the memory manage
	 * for reset
	 * 
	 * @param sentence
	 *            The recognized sentence.
	 * @param wordsAndRects
	 */
	private void addSentence(String sentence,
			ArrayList<HashMap<String, Object>> wordsAndRects) {
		// When the first sentence arrives and the box already holds typed text, that text becomes
		// node 0 and hasBuffer is set, which shifts image indexes by one in the cursor handler.
		// The sentence is appended under mEditByCode, so the watcher schedules an immediate
		// translation without recording the change.
		if (SentenceManager.nodeCount() == 0) {
			String text = mOcrEditText.getText().toString();
			// Here is use to check the text has blank or not.
			if (text.length() > 0) {
				// if contian some text, add empty and then set the mixed
				// sentence
				SentenceNode node = new SentenceNode(text);
				SentenceManager.add(node);
				SentenceManager.hasBuffer = true;
			}
		}
		/* Get current used language */
		String ocrLang = mEngineManager.getCurrentLang()[0];
		// Replace special character
		if (!ocrLang.contains("zh-TW") && !ocrLang.contains("zh-CN")
				&& !ocrLang.contains("ja") && !ocrLang.contains("ko"))
			sentence = replaceSymbol(sentence);
		// mEditByCode = true; means do not triggle the TextChangeListener
		mEditByCode = true;
		// add sentence into EditText in the end of the OCR result.
		mOcrEditText.append(sentence);
		mOcrEditText.setSelection(mOcrEditText.getText().length());
		// re-set mEditByCode = false;
		mEditByCode = false;
		// add the recognized sentence with the corresponding image into mem
		// manager.
		// 新增整句
		SentenceManager.add(sentence, wordsAndRects);
		// 整理整句
		SentenceManager.CalculateHeadAndTailOfSentence();
		// append an blank string after the recognized sentence.

		if (!ocrLang.contains("zh-TW") && !ocrLang.contains("zh-CN")
				&& !ocrLang.contains("ja")) {
			// For languages other than zh and ja, a space follows each sentence unless it ends in
			// '-', so a word split across scans joins the next scan. This append runs with
			// mEditByCode false, so the watcher treats it as a user edit and replaces the
			// immediate translation with one delayed by 1000 ms.
			if (sentence.length() != 0) {
				if (sentence.charAt(sentence.length() - 1) != '-') {
					mOcrEditText.append(" ");
				}
			}
		}

	}

	/**
	 * Replace some invalid character for the symbols of OCR.
	 * 
	 * @param src
	 *            The string need to check.
	 * @return Still the string that has been replaced the char.
	 */
	private String replaceSymbol(String src) {
		// Replaces each listed full-width mark with its ASCII form, so "Hi，there。" becomes
		// "Hi,there.". None of the patterns are regex metacharacters.
		String result = src;
		return result.replaceAll("，", ",").replaceAll("：", ":")
				.replaceAll("；", ";").replaceAll("．", ".").replaceAll("。", ".")
				.replaceAll("（", "(").replaceAll("）", ")");
	}

	@Override
	protected void handleBitmap(byte[] aData) {

		long StartTime = System.currentTimeMillis();
		String orcAndTransLang[] = mEngineManager.getCurrentLang();
		int orcLang = Utility.convertToOCRLang(orcAndTransLang[0]);

		// 1033 is passed when the OCR language code contains "Ver", and 1032 otherwise.
		int Orient = 1032;
		if (orcAndTransLang[0].indexOf("Ver") != -1) {
			Orient = 1033;
		}
		int iFlowOrient = Orient;

		int iHand = Settings.getHandednessPref();
		byte[] data_new = OcrecogModel.FixBitmapForNewPen(aData, iFlowOrient,
				iHand, Settings.getDeviceName());
		// The straightened image is saved, then decoded again from Const.TMP_DIR +
		// "WorldPenScan.bmp". If that file cannot be decoded, only an error toast is shown.
		TrendScanPen.saveBMP(data_new);
		log("fixed bitmap saved");

		String bmpPath = Const.TMP_DIR + "WorldPenScan.bmp";
		Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);
		log("bitmap = " + bitmap);
		if (bitmap == null) {
			Toast.makeText(this, getText(R.string.cpen_scan_error_msg),
					Toast.LENGTH_SHORT).show();
		} else {
			// 如果是右手且是直書,需旋轉180度
			if (iHand == 0
					&& iFlowOrient == 1033) {
				Matrix matrix = new Matrix();
				matrix.setRotate(180);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, false);
			}

			log("calling getRecogResult");
			// Recognition runs on data_new; the 180-degree rotation above affects only the bitmap
			// used for display and cropping.
			short result[] = OcrecogModel.getRecogResult(data_new, orcLang,
					iFlowOrient, iHand);
			log("getRecogResult return " + result);
			long EndTime = System.currentTimeMillis();
			long total_time = EndTime - StartTime;
			log("開始辨識計時 : EndTime = " + EndTime + " StartTime = " + StartTime
					+ " total_time = " + total_time + " ms, 約 " + (total_time / 1000)
					+ " sec");

			if (result != null) {
				mWordsAndRects = OcrecogModel.getWordRect(result, orcLang,
						iFlowOrient, bitmap.getHeight());
				if (mWordsAndRects.size() != 0) {
					// 從mWordsAndRects取得裁切後的影像
					RectF imageRectF = getOCRImageRect(mWordsAndRects, bitmap.getWidth());

					// The crop rectangle comes from the word boxes, its left edge is extended to
					// result[1] - 3 when that lies further left, and it is clamped at 0. Example:
					// rectangle left 40 and result[1] 20 give a left of 17. The word boxes are
					// then shifted into the cropped image's coordinates.
					if (result[1] - 3 < imageRectF.left)
						imageRectF.left = result[1] - 3;

					if (imageRectF.left < 0)
						imageRectF.left = 0;

					// 可以裁切了
					bitmap = Bitmap.createBitmap(bitmap,
												 (int) (imageRectF.left),
												 (int) (imageRectF.top),
												 (int) (imageRectF.width()),
												 (int) (imageRectF.height()));
					// 需要要調整mWordsAndRects內的矩形座標
					mWordsAndRects = getNewWordsAndRects(imageRectF, mWordsAndRects);
				} // End if (mWordsAndRects.size() != 0) {
			}
			// The resized image is shown and written to Recognized.bmp even when recognition
			// returned nothing.
			Bitmap newBitmap = Utility.resizeBMP(bitmap);

			relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
			frameImage.setVisibility(android.view.View.VISIBLE);

			String RecognizedbmpPath = Const.TMP_DIR + "Recognized.bmp";
			Utility.saveBitmap(newBitmap, RecognizedbmpPath);

			mScanImage.setImageBitmap(newBitmap);
			
			if (result != null) {
				/* 為了多點Trans功能, 需將換行符號移除 */
				String sentence = OcrecogModel.getRecogStrings(result);
				final int limitCount = 500;
				// Example: 480 existing characters plus a 30-character scan gives 510, over 500,
				// so the user is asked to clear first. "Yes" empties the boxes and managers but
				// keeps the file path and Baidu result, then adds the new scan. dialogShowing
				// stops repeated scans from stacking dialogs, and every exit resets it. The return
				// skips the normal append.
				if(currentWordsCount + sentence.length() > limitCount){
					// final copies used by the dialog listener
					final Bitmap newBitmapp = newBitmap;
					final short[] resultt = result;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Translation.this);
					builder.setIcon(R.drawable.app_icon);
					builder.setTitle(R.string.clear_title);
					builder.setMessage(String.format(getResources().getString(R.string.cpen_scan_words_limit), limitCount));
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ImageManager.clear();
									SentenceManager.clear();
									mEditByCode = true;
									mOcrEditText.setText("");
									mTransText.setText("");
									mEditByCode = false;
									mUndoRedoButton.setImageResource(R.drawable.undo_selector);
									mUndoRedoButton.setEnabled(false);
									if (resultt != null) {
										/* 為了多點Trans功能, 需將換行符號移除 */
										String sentence = OcrecogModel.getRecogStrings(resultt);								

										addSentence(sentence, mWordsAndRects);
										ImageManager.addImage(newBitmapp);
										enableUndoRedoBtn(true);
									}
									dialogShowing = false;
								}
							});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {				
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dialogShowing = false;
						}
					});						
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialogShowing = false;
						}
					});
					if(!dialogShowing){
						builder.show();
						dialogShowing = true;
					}
					return;
				}
				
				Log.d("TranslationScan", "sentence: " + sentence);
				// Normal path: append the text, store its image, and enable undo, which also
				// resets the toggle to undo mode.
				addSentence(sentence, mWordsAndRects);
				ImageManager.addImage(newBitmap);
				enableUndoRedoBtn(true);
			}
		}
	}

	private void doAutoStore() {
		// Each finished translation advances the counter, and it saves on reaching 0. Until a
		// named file is opened or saved, the save goes to auto_store.txt.
		if(mAutoStoreCount == -1) return; // OFF
		mAutoStoreCount = (mAutoStoreCount + 1) % mAutoStoreFrequency;
		if (mAutoStoreCount == 0) {
			saveCurrentData(mCurrentFilePath, true);
		}

	}

	/**
	 * Enable some buttons when result have been available for display.
	 * 
	 * @param enable
	 *            When the result have been get and display on the screen, then
	 *            enable them.
	 */
	private void enableFunctBtns(boolean enable) {
		// The save button is not part of this group, so it stays usable with an empty box to open
		// files.
		clearButton.setEnabled(enable);
		shareButton.setEnabled(enable);
		voiceButton.setEnabled(enable);
	}

	private void enableUndoRedoBtn(boolean enable) {
		// Enabling always resets the toggle to undo mode; disabling leaves mIsUndo as it was.
		if (enable) {
			mIsUndo = true;
			mUndoRedoButton.setImageResource(R.drawable.undo_selector);
		}
		mUndoRedoButton.setEnabled(enable);
	}

	/**
	 * Update the language button if the ocr or target language has been changed
	 * 
	 * @return If the ocr language has been changed, return ture; else return
	 *         false.
	 */
	private Boolean updateLangButton() {
		// The old label is read before the new one is posted, and the post runs after this method
		// returns, so the comparison uses the previous text. It returns true only when the old
		// label had exactly two " > " parts and its OCR part differs. Changing "English >
		// Japanese" to "English > French" returns false, so updateLang only re-translates.
		mEngineManager.saveConfig();
		String[] oldOrcAndTransLang = mLangButton.getText().toString()
				.split(" > ");
		/* Get current used language */
		String orcAndTransLang[] = mEngineManager.getCurrentLang();
		final String ocrString = Utility.convertLangCodeToXMLString(
				Translation.this, orcAndTransLang[0]);
		final String transString = Utility.convertLangCodeToXMLString(
				Translation.this, orcAndTransLang[1]);
		log("uupdateLangeButton : ocrString = " + ocrString + " transString = "+ transString);
		// Flush the button as asyn
		mLangButton.post(new Runnable() {
			@Override
			public void run() {
				mLangButton.setText(ocrString + " > " + transString);
			}
		});

		return (oldOrcAndTransLang.length == 2 && !oldOrcAndTransLang[0]
				.equals(ocrString));

	}

	// Add for click the return-key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With unsaved, non-empty text, the back key asks whether to save. mModified is cleared up
		// front and restored on cancel. "Yes" follows the same naming rules as onSave and then
		// finishes, and "No" drops the current path and finishes. Returning true consumes the key;
		// in every other case the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			String ocrData = mOcrEditText.getText().toString();
			// If nothing in OCR result page, user can return to "Lauacher"
			// directly.
			if (mModified && ocrData.length() != 0) {
				mModified = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Translation.this);
				builder.setIcon(R.drawable.app_icon);
				builder.setTitle(R.string.save_file_name);
				builder.setMessage(R.string.save_file_modifed);
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									if (mCurrentFilePath == null
											|| mCurrentFilePath.length() == 0
											|| mCurrentFilePath
													.equals(mAutoStoreFilePath)) {
										AlertDialog.Builder editDialog = new AlertDialog.Builder(
												Translation.this);
										editDialog.setIcon(R.drawable.app_icon);
										editDialog
												.setTitle(getString(R.string.save_file_name));
										final EditText editText = new EditText(
												Translation.this);
										String fileName = Utility.getCurrentDate();
										editText.setText(fileName);
										editDialog.setView(editText);
										editDialog
												.setPositiveButton(
														getString(R.string.save_and_share),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																String path = Const.TEXT_DIR
																		+ editText
																				.getText()
																				.toString()
																		+ ".txt";
																saveCurrentData(
																		path, false);
																Utility.shareFile(
																		Translation.this,
																		path);
																finish();
															}
														});

										editDialog
												.setNegativeButton(
														getString(R.string.save),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																String path = Const.TEXT_DIR
																		+ editText
																				.getText()
																				.toString()
																		+ ".txt";
																saveCurrentData(
																		path, false);
																finish();
															}
														});
										editDialog.show();
									} else {
										saveCurrentData(mCurrentFilePath, false);
										finish();
									}
								}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mCurrentFilePath = null;
								dialog.dismiss();
								finish();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mModified = true;
					}
				});
				builder.show();

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Drops the view references and unbinds drawables under the root view after the base class
		// has been destroyed.
		super.onDestroy();
		
		mLangButton = null;
		mTransText = null;
		voiceButton = null;
		mOcrEditText = null;
		mUndoRedoButton = null;
		clearButton = null;
		saveButton = null;
		shareButton = null;
		Utility.unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}

	@Override
	protected void handleCPenBtn() {
		// 如果處於辨識狀態(Grab status)與語言設定頁面(language setting status)等狀態,會因為底層
		// mEditByCode不為 false,造成重複按按鈕無效的情況.所以把pause功能開啟,讓狀態不會進到這裡去.	
		if(!mIsPause){	
		// The setting picks the pen button's action: 0 undo/redo when enabled, 1 a clear
		// confirmation with at most one open at a time, 2 or 3 speak the OCR or translated text
		// when speech exists, and 4 insert a space at the cursor. The insert is a normal edit, so
		// the watcher records it and translates after one second. Nothing happens while mIsPause
		// is set.
		int index = CPenBtnBehaviorSetting.getBehaviorOnTrans(Translation.this);
		switch(index){
		case 0:
		if (mUndoRedoButton.isEnabled()) {			
				undoAndRedo();
		}
		break;
		case 1:
			if(clearDialog == null){				
				clearDialog = new AlertDialog.Builder(Translation.this);
				clearDialog.setIcon(R.drawable.app_icon);
				clearDialog.setTitle(R.string.clear_title);
				clearDialog.setMessage(R.string.clear_message);
				clearDialog.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								clear();
								clearDialog = null;
							}
						});
				clearDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
						clearDialog = null;
					}
				});
				clearDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						clearDialog = null;
					}
				});
				clearDialog.show();
			}
			
			break;
			
		case 2:
			if(ttsManager != null)
			ocrVoiceSpeak();
			break;
			
		case 3:
			if(ttsManager != null)
			transVoiceSpeak();
			break;
		case 4:
			mOcrEditText.getSelectionStart();
			int end = mOcrEditText.getSelectionStart();			
			// commitText with newCursorPosition 1 places the cursor just after the inserted space.
			BaseInputConnection bic = new BaseInputConnection(mOcrEditText, false);
			String stringToPut = " "; 
			if(bic != null)
				bic.commitText(stringToPut, 1);					
			break;
		default:
			break;
		
		} 
	}
	}

	/** The auxiliary tool for log. */
	private void log(String string) {
		// Output appears only when DEBUG is true; with it false, every log call is a no-op.
		if (DEBUG) {
			Log.d(TAG, string);
		}
	}
}
