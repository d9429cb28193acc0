/*
 * An activity that shows pen-scanned text in an editable box, together with the scanned image the
 * text came from. Each scan reaches handleBitmap, which runs recognition and crops the image to
 * the recognised words. It then appends the sentence to the edit box and records the sentence and
 * image with SentenceManager and ImageManager, so that one-step undo/redo and cursor-to-image
 * scrolling can use them. A TextWatcher keeps those managers, the button states, the modified flag
 * and auto-store in step with every edit. Save, open, delete and share of .txt files under
 * Const.TEXT_DIR are reached through dialogs, and the back key asks to save unsaved changes.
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
import android.text.ClipboardManager;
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
import com.zenvetia.worldpenscan.manager.ImageManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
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

public class ScanInput extends BaseActivity {

    private static final String TAG = "ScanInput";
    private static final boolean DEBUG = true;

    private ImageButton clearButton;
    AlertDialog.Builder clearDialog;
    private ImageButton copyAllButton;
    AlertDialog.Builder copyAllDialog;
    private ImageButton mUndoRedoButton;
    private ImageButton voiceButton;
    private ImageButton saveButton;
    private ImageButton shareButton;

    private Button mLangButton;

    private CustomEditText mOcrEditText;
    private FileListAdapter mFileListAdapter;
    private ArrayList<String> mTxtFiles;
    /**
     * Auto-store period in text changes; -1 means auto-store is off, and it is set in onResume
     * from the preference.
     */
    private int mAutoStoreFrequency = -1;
    /**
     * Change counter for auto-store; -1 disables doAutoStore, otherwise it cycles modulo
     * mAutoStoreFrequency.
     */
    private int mAutoStoreCount;
    private int currentWordsCount = 0;

    /**
     * Set to true around edits made by this class so the TextWatcher does not report them to
     * SentenceManager or disable undo/redo; reset to false right after each such edit.
     */
    private boolean mEditByCode = false;
    /**
     * Whether the next press of the undo/redo button undoes (true) or redoes (false); it flips
     * after every undoAndRedo call and is reset to true whenever undo is re-enabled.
     */
    private boolean mIsUndo = true;
    /**
     * Set by afterTextChanged on any text change and cleared after a manual save, a file load or
     * clear; the back key uses it to decide whether to prompt for saving.
     */
    private boolean mModified = false;

    private String mAutoStoreFilePath = Const.TEXT_DIR + "auto_store.txt";
    /**
     * While this still equals the auto-store path, saving asks the user for a file name; after a
     * save or load it holds that file, so later auto-stores overwrite it.
     */
    private String mCurrentFilePath = mAutoStoreFilePath;

    private SearchEngineManager mEngineManager = null;
    private Dialog mShowFileListDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Puts SelectLangs into mode 2 before the base class is created; the search engine manager
        // below is also set to mode 2.
        SelectLangs.setCurrentMode(2);

        super.onCreate(savedInstanceState);
        log("onCreate");

        setContentView(R.layout.main_scaninput);
        relativeLayout = (RelativeLayout)findViewById(R.id.scanimage_layout);
        // The scan image area is sized to scanImageHeight, a field inherited from BaseActivity.
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scanImageHeight));
        frameImage = (ImageView)findViewById(R.id.frame_imageView);
        frameImage.setVisibility(View.INVISIBLE);
        mBluetoothView = (ImageView)findViewById(R.id.bluetooth_status);
        mScanImage = (CustomImageView)findViewById(R.id.scan_image);

        mOcrEditText = (CustomEditText)findViewById(R.id.scaninput_ocr_result);
        mOcrEditText.addTextChangedListener(editTextChangedListener);
        // The edit text posts cursor-change messages (what == 1000) to mHandler, which scrolls the
        // scan image to the word under the cursor.
        mOcrEditText.setHandler(mHandler);
        mOcrEditText.requestFocus();

        copyAllButton = (ImageButton)findViewById(R.id.scaninput_funbtn_copyall);
        copyAllButton.setOnClickListener(copyAllBtnListener);

        clearButton = (ImageButton)findViewById(R.id.scaninput_funbtn_clear);
        clearButton.setOnClickListener(clearBtnListener);

        mUndoRedoButton = (ImageButton)findViewById(R.id.scaninput_funbtn_undo_redo);
        mUndoRedoButton.setOnClickListener(undoBtnListener);
        // Undo/redo and the other function buttons start disabled because there is no text yet;
        // the TextWatcher and handleBitmap enable them later.
        enableUndoRedoBtn(false);

        voiceButton = (ImageButton)findViewById(R.id.scaninput_funbtn_voice);
        voiceButton.setOnClickListener(voiceBtnListener);

        saveButton = (ImageButton)findViewById(R.id.scaninput_funbtn_save);
        saveButton.setOnClickListener(saveBtnListener);

        shareButton = (ImageButton)findViewById(R.id.scaninput_funbtn_share);
        shareButton.setOnClickListener(shareBtnListener);

        mLangButton = (Button)findViewById(R.id.scaninput_switch_lang);
        mLangButton.setOnClickListener(langBtnListener);

        enableFunctBtns(false);

        mEngineManager = SearchEngineManager.getInstance(this, relativeLayout);
        mEngineManager.setMode(2);

        // Finds the position of the locale's OCR name in the engine's list of supported OCR names,
        // comparing case-insensitively; when there is no match, the index falls back to 0. For
        // example, a "ja" locale looks up "ja-Hor".
        String ocrLang = GetLangString();    //Translate current locale to SupportedOcrName
        String[] SupportedOcrName = mEngineManager.getSupportedOcrLangsName(0);
        int i;
        for(i = 0; i < SupportedOcrName.length; i++) {
            if (ocrLang.equalsIgnoreCase(SupportedOcrName[i])) {
                break;
            }
        }
        if (i >= SupportedOcrName.length) {
            i = 0;
        }

        // Set scanner input default lang
        int default_Lang = Settings.getScanInputLang();
        // The locale-derived index is passed only when the stored scan-input language setting is
        // 0; the setting is then written as 1, so later creations pass index 0 instead.
        if (default_Lang == 0) {
            mEngineManager.getSupportedTransLangsName(0, i);
            mEngineManager.setDictionary(relativeLayout, 0, i, 0);
        }
        else {
            mEngineManager.getSupportedTransLangsName(0, 0);
            mEngineManager.setDictionary(relativeLayout, 0, 0, 0);
        }
        Settings.setScanInputLang(1);

        // Lets the engine manager post messages to this activity's handler; onDestroy sets the
        // receiver back to null.
        mEngineManager.setReceiverHandler(mHandler);

        super.OpenCustomMenu(this, findViewById(R.id.menu_imageButton));
        updateLangButton();
    }

    /**
     * Maps the current UI locale code to the OCR language name used in the engine's supported
     * list: Chinese and Japanese get a "-Hor" suffix, the listed European and other codes map to
     * themselves, and any other locale falls back to "en".
     */
    private String GetLangString(){
        String ocrLang;
        String localLang = Utility.getCurrentLang();

        if (localLang.equals("zh-TW")) {
            ocrLang = "zh-TW-Hor";
        }
        else if (localLang.equals("zh-CN")) {
            ocrLang = "zh-CN-Hor";
        }
        else if (localLang.equals("ja")) {
            ocrLang = "ja-Hor";
        }
        else if (localLang.equals("fr")) {
            ocrLang = "fr";
        }
        else if (localLang.equals("de")) {
            ocrLang = "de";
        }
        else if (localLang.equals("it")) {
            ocrLang = "it";
        }
        else if (localLang.equals("es")) {
            ocrLang = "es";
        }
        else if (localLang.equals("pt")) {
            ocrLang = "pt";
        }
        else if (localLang.equals("nl")) {
            ocrLang = "nl";
        }
        else if (localLang.equals("ko")) {
            ocrLang = "ko";
        }
        else if (localLang.equals("sv")) {
            ocrLang = "sv";
        }
        else if (localLang.equals("no")) {
            ocrLang = "no";
        }
        else if (localLang.equals("da")) {
            ocrLang = "da";
        }
        else if (localLang.equals("fi")) {
            ocrLang = "fi";
        }
        else if (localLang.equals("cs")) {
            ocrLang = "cs";
        }
        else if (localLang.equals("hu")) {
            ocrLang = "hu";
        }
        else if (localLang.equals("pl")) {
            ocrLang = "pl";
        }
        else if (localLang.equals("ro")) {
            ocrLang = "ro";
        }
        else if (localLang.equals("sk")) {
            ocrLang = "sk";
        }
        else if (localLang.equals("id")) {
            ocrLang = "id";
        }
        else if (localLang.equals("ru")) {
            ocrLang = "ru";
        }
        else if (localLang.equals("ar")) {
            ocrLang = "ar";
        }
        else if (localLang.equals("vi")) {
            ocrLang = "vi";
        }
        else if (localLang.equals("hr")) {
            ocrLang = "hr";
        }
        else if (localLang.equals("sl")) {
            ocrLang = "sl";
        }
        else if (localLang.equals("el")) {
            ocrLang = "el";
        }
        else if (localLang.equals("tr")) {
            ocrLang = "tr";
        }
        else{
            ocrLang = "en";
        }
        return ocrLang;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Speaks the selected text, or all the text when nothing is selected, in the current OCR
     * language; it does nothing when the box is empty, and it creates the TtsManager the first
     * time it is needed.
     */
    private void ocrVoiceSpeak () {
        if (mOcrEditText.getText().toString().length() != 0) {
            String[] orcAndTransLang = mEngineManager.getCurrentLang();
            int startSelection = mOcrEditText.getSelectionStart();
            int endSelection = mOcrEditText.getSelectionEnd();
            String content;
            String ocrTextString = mOcrEditText.getText().toString();
            // Selection start can be after the end when the user drags backwards, so min and max
            // order the bounds before taking the substring.
            if (startSelection == endSelection) {
                content = ocrTextString;
            } else {
                content = new String(ocrTextString.substring(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection)).toCharArray());
            }
            log("content="+content+"ttsManager="+ttsManager+"orcAndTransLang[0]="+orcAndTransLang[0]);
            if (ttsManager == null) {
                ttsManager = TtsManager.getInstance(this);
            }
            ttsManager.doSpeak(content, orcAndTransLang[0], this, true);
        }
    }

    /**
     * Copies the whole text to the clipboard and shows a confirmation dialog; empty text is
     * skipped without touching the clipboard.
     */
    private void copyAll () {
        String data = mOcrEditText.getText().toString();
        if(data == null || data.length() ==0) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(data);

        // The builder is kept in a field and the dialog is shown only while that field is null,
        // which stops repeated copies from stacking dialogs; the confirm button sets the field
        // back to null.
        if(copyAllDialog == null) {
            copyAllDialog = new AlertDialog.Builder(ScanInput.this);
            copyAllDialog.setIcon(R.drawable.app_icon);
            copyAllDialog.setTitle(R.string.copy_all_title);
            copyAllDialog.setMessage(R.string.copy_all_message);
            copyAllDialog.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    copyAllDialog = null;
                }
            });
            copyAllDialog.show();
        }
    }

    /**
     * Called on each non-empty text change; it saves to mCurrentFilePath on every
     * mAutoStoreFrequency-th call.
     */
    private void doAutoStore() {
        if(mAutoStoreCount == -1) {
            return;
        }
        log("mAutoStoreCount = " + mAutoStoreCount);
        log("mAutoStoreFrequency = " + mAutoStoreFrequency);
        // With frequency 3, the counter starts at 3 and then runs (3+1)%3=1, 2, 0, so the third
        // change saves, and after that every third change saves again.
        mAutoStoreCount = (mAutoStoreCount + 1) % mAutoStoreFrequency;
        if(mAutoStoreCount == 0) {
            saveCurrentData(mCurrentFilePath, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Get AutoStorePref
        switch (Settings.getAutoStorePref()) {
            // Preference 0 turns auto-store off by setting both values to -1; preference 1 saves
            // every 3 changes, and the counter is primed to the frequency so the first save comes
            // on the third change. Any other value leaves the previous settings unchanged.
            case 0:
                mAutoStoreFrequency = -1;
                mAutoStoreCount = -1;
                break;
            case 1:
                mAutoStoreFrequency = 3;
                mAutoStoreCount = mAutoStoreFrequency;
                break;
            default:
                break;
        }

        relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
        updateLangButton();
    }

    //==========================handle copy all clear undo redo==================================
    private void clear() {
        // Empties the scan history, the text and the image, stops speech, and points saving back
        // at the auto-store file.
        ImageManager.clear();
        SentenceManager.clear();
        // The flag keeps the empty setText from being reported to SentenceManager; the empty
        // branch of the watcher still clears the managers and disables the function buttons.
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

        // mModified is reset after setText because afterTextChanged has just set it to true.
        mCurrentFilePath = mAutoStoreFilePath;
        mModified = false;
    }

    /**
     * Toggles between undoing and redoing the last scanned sentence and its image, with
     * mEditByCode set so the watcher does not treat the change as a user edit.
     */
    private void undoAndRedo() {
        mEditByCode = true;
        int newEnd;
        Bitmap bmp;
        String reDoString;

        // Undo removes as many characters from the end of the text as SentenceManager reports for
        // the last sentence.
        if (mIsUndo) {
            int undoLen = SentenceManager.Undo();
            bmp = ImageManager.Undo();

            relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);

            if(bmp != null) {
                frameImage.setVisibility(View.VISIBLE);
                mScanImage.setImageBitmap(bmp);
            }

            String text = mOcrEditText.getText().toString();
            // For example, a 20-character text with an undo length of 8 keeps the first 12
            // characters; the result is clamped at 0 so a length larger than the text empties the
            // box instead of throwing.
            newEnd = text.length() - undoLen;
            if (newEnd < 0){
                newEnd = 0;
            }

            text = text.substring(0, newEnd);
            mOcrEditText.setText(text);
        }
        else {
            reDoString = SentenceManager.Redo();
            bmp = ImageManager.Redo();

            relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);

            if(bmp != null) {
                frameImage.setVisibility(View.VISIBLE);
                mScanImage.setImageBitmap(bmp);
            }
            mOcrEditText.append(reDoString);
        }

        mEditByCode = false;
        // Flips the mode and swaps the button icon, so the same button next performs the opposite
        // action; the cursor is then moved to the end of the text.
        mIsUndo = !mIsUndo;
        if (mIsUndo) {
            mUndoRedoButton.setImageResource(R.drawable.undo_selector);
        }
        else {
            mUndoRedoButton.setImageResource(R.drawable.redo_selector);
        }
        mOcrEditText.setSelection(mOcrEditText.getText().length());
    }

    /**
     * Shows a custom dialog listing the given .txt file names; any dialog still open from before
     * is dismissed first. Tapping outside the list closes it, and each row's delete control
     * reaches mHandler through the adapter.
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
        mFileListAdapter = new FileListAdapter(this, mTxtFiles, mHandler);
        fileLise.setAdapter(mFileListAdapter);

        outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowFileListDialog.dismiss();
            }
        });

        fileLise.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the current session before loading, which also resets mCurrentFilePath
                // and stops speech.
                clear();

                //Get file name list
                File dir = new File(Const.TEXT_DIR);
                String[] files = dir.list();
                ArrayList<String> txtFiles = new ArrayList<String>();

                for (String filePath : files) {
                    File file = new File(Const.TEXT_DIR + filePath);
                    if ((!file.isDirectory()) && (filePath.indexOf("txt") != -1)) {
                        txtFiles.add(filePath);
                    }
                }

                // The directory is listed and filtered again with the same rule as onShowFileList,
                // and the clicked position indexes that fresh list, so the position only matches
                // if the directory has not changed since the dialog opened.
                mCurrentFilePath = Const.TEXT_DIR + txtFiles.get(position);
                String getContent = Utility.onLoad(mCurrentFilePath, ScanInput.this);
                if (getContent != null) {
                    mOcrEditText.setText(getContent);
                    mOcrEditText.setSelection(mOcrEditText.getText().length());
                }
                // The loaded text is set while mEditByCode is false, so the watcher reports it to
                // SentenceManager and marks it modified; mModified is cleared afterwards because
                // the file content is unchanged.
                mModified = false;

                mShowFileListDialog.dismiss();
            }
        });
    }

    /**
     * Lists entries in Const.TEXT_DIR that are not directories and whose names contain "txt"
     * anywhere. If there are none, or the directory cannot be listed, a no-file message is shown;
     * otherwise the file list dialog opens.
     */
    private void onShowFileList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.select_file);

        //Get file name list
        File dir = new File(Const.TEXT_DIR);
        String[] files = dir.list();
        ArrayList<String> txtFiles = new ArrayList<String>();

        if (files != null) {
            for (String filePath : files) {
                File file = new File(Const.TEXT_DIR + filePath);
                Log.d("20160615devLog", "file path: " + file.getPath());
                // Matching is by substring, so a name such as "notes.txt.bak" also counts as a
                // text file.
                if ((!file.isDirectory()) && (filePath.indexOf("txt") != -1)) {
                    log("filePath = " + filePath);
                    txtFiles.add(filePath);
                }
            }
        }

        // dir.list() returns null when the directory is missing or unreadable; that case gets the
        // same no-file message as an empty list.
        if ((files == null) || (txtFiles.size() == 0)) {
            builder.setMessage(R.string.no_file);
            builder.setNeutralButton(R.string.confirm, null);
            builder.show();

        } else {
            dialogForShowFileList(txtFiles);
        }
    }

    /**
     * Saves the text. When no real file is chosen yet (the path is null, empty or the auto-store
     * file), the user is asked for a name; otherwise the current file is overwritten.
     */
    private void onSave() {
        if ((mCurrentFilePath == null) || (mCurrentFilePath.length() == 0) || mCurrentFilePath.equals(mAutoStoreFilePath)) {
            AlertDialog.Builder editDialog = new AlertDialog.Builder(ScanInput.this);
            editDialog.setIcon(R.drawable.app_icon);
            editDialog.setTitle(getString(R.string.save_file_name));

            final EditText editText = new EditText(this);
            // The suggested name is the current date from Utility, and ".txt" is appended to
            // whatever the user leaves in the field.
            String fileName = Utility.getCurrentDate();
            editText.setText(fileName);
            editDialog.setView(editText);

            // The positive button saves and then shares the file; the negative button saves only.
            editDialog.setPositiveButton(getString(R.string.save_and_share), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    final String path = Const.TEXT_DIR + editText.getText().toString() + ".txt";
                    saveCurrentData(path, false);
                    Utility.shareFile(ScanInput.this, path);
                }
            });

            editDialog.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    final String path = Const.TEXT_DIR + editText.getText().toString() + ".txt";
                    saveCurrentData(path, false);
                }
            });

            editDialog.show();

        } else {
            saveCurrentData(mCurrentFilePath, false);
        }
    }

    /**
     * Writes the text to path with a header line naming the OCR language, and makes path the
     * current file, so later auto-stores go to it too.
     */
    private void saveCurrentData (String path, boolean isAutoStore) {
        log("saveCurrentData");
        log("path = " + path);
        log("isAutoStore = " + isAutoStore);
        // Assigning before saving means an auto-store writes back to the same path, and a manual
        // save redirects all later auto-stores to the newly chosen file.
        mCurrentFilePath = path;

        String[] orcAndTransLang = mEngineManager.getCurrentLang();
        // The file content is the localized OCR-language label, a space, the language's display
        // string, a colon, a newline and then the text.
        String data = getString(R.string.ocr_lang)  + " " + Utility.convertLangCodeToXMLString(this, orcAndTransLang[0]) +
                ":\n" + mOcrEditText.getText().toString();
        Utility.save(this, data, path);

        if(!isAutoStore) {
            mModified = false;
        }
    }

    //==========================handle copy all clear undo redo==================================

    private void enableFunctBtns(boolean enable) {
        // Save is left out here, so it stays usable with an empty text box, where it opens the
        // file list.
        copyAllButton.setEnabled(enable);
        clearButton.setEnabled(enable);
        shareButton.setEnabled(enable);
        voiceButton.setEnabled(enable);
    }

    /**
     * Enabling always resets the mode to undo and shows the undo icon; disabling only greys out
     * the button and keeps the current mode.
     */
    private void enableUndoRedoBtn(boolean enable) {
        if(enable) {
            mIsUndo = true;
            mUndoRedoButton.setImageResource(R.drawable.undo_selector);
        }
        mUndoRedoButton.setEnabled(enable);
    }

    /**
     * Saves the engine configuration, shows the current OCR language on the button, and sets the
     * edit box length limit for that language.
     */
    private void updateLangButton() {
        mEngineManager.saveConfig();
        String[] orcAndTransLang = mEngineManager.getCurrentLang();

        final String ocrString = Utility.convertLangCodeToXMLString(this, orcAndTransLang[0]);
        // The text is set through post, so it is applied on the button's UI thread queue and not
        // synchronously.
        mLangButton.post(new Runnable() {
            public void run() {
                mLangButton.setText(ocrString);
            }
        });

        // Languages whose codes contain "zh", "ko" or "ja" are capped at 40000 characters and all
        // others at 80000; handleBitmap uses the same limits to decide when to warn.
        int limitCount = 40000;
        if(!orcAndTransLang[0].contains("zh") && !orcAndTransLang[0].contains("ko") && !orcAndTransLang[0].contains("ja")) {
            limitCount = 80000;
        }
        InputFilter[] FilterArray;
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(limitCount);

        mOcrEditText.setFilters(FilterArray);
    }

    /**
     * When there are unsaved changes and the box is not empty, the back key asks whether to save
     * before finishing. Answering yes goes through the same naming logic as onSave, and no
     * finishes without saving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("Back key pressed");
            String ocrData = mOcrEditText.getText().toString();
            // Without changes, or with empty text, the key goes to the base class unchanged.
            if(!mModified || (ocrData.length() == 0)) {
                ret = super.onKeyDown(keyCode, event);
            } else {
                // The flag is cleared before the dialog is shown, so a second back press while the
                // dialog is open goes straight to the base class; cancelling the dialog sets the
                // flag again.
                mModified = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.app_icon);
                builder.setTitle(R.string.save_file_name);
                builder.setMessage(R.string.save_file_modifed);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if ((mCurrentFilePath == null) || (mCurrentFilePath.length() == 0) || mCurrentFilePath.equals(mAutoStoreFilePath)) {
                            AlertDialog.Builder editDialog = new AlertDialog.Builder(ScanInput.this);
                            editDialog.setIcon(R.drawable.app_icon);
                            editDialog.setTitle(getString(R.string.save_file_name));

                            final EditText editText = new EditText(ScanInput.this);
                            String fileName = Utility.getCurrentDate();
                            editText.setText(fileName);
                            editDialog.setView(editText);

                            editDialog.setPositiveButton(getString(R.string.save_and_share), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    final String path = Const.TEXT_DIR + editText.getText().toString() + ".txt";
                                    saveCurrentData(path, false);
                                    Utility.shareFile(ScanInput.this, path);
                                    ScanInput.this.finish();
                                }
                            });

                            editDialog.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    final String path = Const.TEXT_DIR + editText.getText().toString() + ".txt";
                                    saveCurrentData(path, false);
                                    ScanInput.this.finish();
                                }
                            });
                            editDialog.show();

                        } else {
                            saveCurrentData(mCurrentFilePath, false);
                            ScanInput.this.finish();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Answering no also drops the current file path before finishing.
                        mCurrentFilePath = null;
                        dialog.dismiss();
                        ScanInput.this.finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mModified = true;
                    }
                });
                builder.show();
                ret = true;
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLangButton = null;
        mOcrEditText = null;
        voiceButton = null;
        mUndoRedoButton = null;
        clearButton = null;
        saveButton = null;
        shareButton = null;
        Utility.unbindDrawables(findViewById(R.id.RootView));
        System.gc();

        if (mEngineManager != null){
            // Stops the engine manager from posting to this activity's handler after the activity
            // is destroyed.
            mEngineManager.setReceiverHandler(null);
        }
    }

    /**
     * Runs one scan: it corrects the raw bytes, saves them as a BMP, decodes the file, runs
     * recognition, and crops the image to the words found. It shows the image and appends the
     * recognised sentence, unless doing so would pass the length limit, in which case it asks
     * whether to clear and start over.
     */
    @Override
    protected void handleBitmap(byte[] aData) {
        Log.d("20170602devLog", "ScanInput handleBitmap");
        log("handleBitmap");

        String[] orcAndTransLang = mEngineManager.getCurrentLang();
        int orcLang = Utility.convertToOCRLang(orcAndTransLang[0]);
        int Orient = 1032;
        Log.d("20170602devLog", "Orient: " + Orient);
        // The orientation code changes from 1032 to 1033 when the OCR language name contains
        // "Ver"; the same code is passed to the bitmap correction, the rotation check and
        // recognition.
        if (orcAndTransLang[0].contains("Ver")) {
            Orient = 1033;
        }

        log("orcAndTransLang[0] = " + orcAndTransLang[0]);

        Bitmap newBitmap;

        int iFlowOrient = Orient;
        int iHand = Settings.getHandednessPref();
        Log.d("20170602devLog", "iHand: " + iHand);

        // The corrected bytes are written by TrendScanPen.saveBMP and read back from the fixed
        // file name in Const.TMP_DIR; if the decode fails, a scan-error toast is shown and nothing
        // else changes.
        byte[] data_new = OcrecogModel.FixBitmapForNewPen(aData, iFlowOrient, iHand, Settings.getDeviceName());
        TrendScanPen.saveBMP(data_new);

        log("fixed bitmap saved");

        String bmpPath = Const.TMP_DIR + "WorldPenScan.bmp";
        Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);

        if (bitmap == null) {
            Toast.makeText(this, this.getText(R.string.cpen_scan_error_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // The decoded image is turned 180 degrees only when the handedness setting is 0 and the
        // orientation code is 1033.
        if (iHand == 0) {
            if (iFlowOrient == 1033) {
                Matrix matrix = new Matrix();
                matrix.setRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
        }

        short[] result = OcrecogModel.getRecogResult(data_new, orcLang, iFlowOrient, iHand);
        if (result != null) {
            mWordsAndRects = OcrecogModel.getWordRect(result, orcLang, iFlowOrient, bitmap.getHeight());

            // The image is cropped to the bounding box of the recognised words, and its left edge
            // is pulled back to result[1]-3 when that is further left. For example, with result[1]
            // = 50 and a box left of 60, the crop starts at 47; a negative value is clamped to 0.
            if (mWordsAndRects.size() != 0) {
                // crop
                RectF imageRectF = getOCRImageRect(mWordsAndRects, bitmap.getWidth());

                //Check CPen scanned image completely
                if ((result[1] - 3) < imageRectF.left) {
                    imageRectF.left = result[1] - 3;
                }

                if (imageRectF.left < 0) {
                    imageRectF.left = 0;
                }

                // After cropping, the word rectangles are shifted by getNewWordsAndRects so they
                // match the cropped image's coordinates.
                bitmap = Bitmap.createBitmap(bitmap, (int) (imageRectF.left),
                        (int) (imageRectF.top), (int) (imageRectF.width()), (int) (imageRectF.height()));

                // update mWordsAndRects
                mWordsAndRects = getNewWordsAndRects(imageRectF, mWordsAndRects);
            }
        }

        // The image is resized and shown even when recognition returned nothing, so a failed read
        // still shows what was scanned.
        newBitmap = Utility.resizeBMP(bitmap);

        relativeLayout.setBackgroundResource(R.drawable.scanimage_bg);
        frameImage.setVisibility(View.VISIBLE);
        mScanImage.setImageBitmap(newBitmap);

        String sentence;
        if (result != null) {
            sentence = OcrecogModel.getRecogStrings(result);
            log("sentence = " + sentence);

            int limitCount = 40000;
            if (!orcAndTransLang[0].contains("zh") && !orcAndTransLang[0].contains("ko") && !orcAndTransLang[0].contains("ja")) {
                limitCount = 80000;
            }
            log("limitCount = " + limitCount);
            // currentWordsCount is the text length recorded by afterTextChanged. For example, with
            // an 80000 limit, 79990 existing characters and a 20-character sentence, the sum of
            // 80010 brings up the limit dialog instead of appending.
            if ((currentWordsCount + sentence.length()) > limitCount) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanInput.this);
                builder.setIcon(R.drawable.app_icon);
                builder.setMessage(String.format(getResources().getString(R.string.cpen_scan_words_limit), limitCount));

                // Yes clears the text and history with the watcher suppressed, then adds the new
                // sentence and image as a fresh start; no and cancel drop this scan's text.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ImageManager.clear();
                        SentenceManager.clear();
                        mEditByCode = true;
                        mOcrEditText.setText("");
                        mEditByCode = false;
                        mUndoRedoButton.setImageResource(R.drawable.undo_selector);
                        mUndoRedoButton.setEnabled(false);
                        if (result != null) {
                            String sentence = OcrecogModel.getRecogStrings(result);
                            log("sentence = " + sentence);

                            addSentence(sentence, mWordsAndRects);
                            ImageManager.addImage(newBitmap);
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

                // dialogShowing keeps scans that arrive while the dialog is open from stacking
                // more dialogs; the flag is cleared by each button and by cancel.
                if(!dialogShowing) {
                    builder.show();
                    dialogShowing = true;
                }

            } else {
                // The sentence is added before its image, so the image and sentence lists grow
                // together, with the image list one behind when a buffer node exists.
                addSentence(sentence, mWordsAndRects);
                ImageManager.addImage(newBitmap);
                enableUndoRedoBtn(true);
            }
        }
    }

    /**
     * Appends a recognised sentence to the edit box and records it with its word rectangles in
     * SentenceManager.
     */
    private void addSentence(String aSentence, ArrayList<HashMap<String, Object>> aWordsAndRects) {

        log("addSentence");
        // If the history is empty but the box already has text, such as typed or loaded text, that
        // text is stored first as a buffer node with no image. hasBuffer makes the cursor handler
        // subtract one when mapping a sentence index to an image.
        if (SentenceManager.nodeCount() == 0) {
            String text = mOcrEditText.getText().toString();

            if (text.length() > 0) {
                SentenceNode node = new SentenceNode(text);
                SentenceManager.add(node);
                SentenceManager.hasBuffer = true;
            }
        }

        // Languages other than Traditional Chinese, Simplified Chinese, Japanese and Korean get
        // full-width punctuation converted to ASCII.
        String ocrLang = mEngineManager.getCurrentLang()[0];
        //replace full-width symbols for non-CJK languages
        if (!(ocrLang.contains("zh-TW") || ocrLang.contains("zh-CN") || ocrLang.contains("ja") || ocrLang.contains("ko"))) {
            aSentence = replaceSymbol(aSentence);
        }

        // The flag must be set before the append, or the watcher would report the new text to
        // SentenceManager as a user edit and disable undo.
        mEditByCode = true; // Must before mOcrEditText.append(aSentence)
        mOcrEditText.append(aSentence);
        mOcrEditText.setSelection(mOcrEditText.getText().length());
        mEditByCode = false;

        SentenceManager.add(aSentence, aWordsAndRects);
        SentenceManager.CalculateHeadAndTailOfSentence();

        // A trailing space separates sentences for languages other than Traditional Chinese,
        // Simplified Chinese and Japanese, unless the sentence ends with a hyphen. This space is
        // appended with mEditByCode false, so the watcher reports it to SentenceManager and
        // disables undo, and handleBitmap then re-enables undo after this call.
        if (!(ocrLang.contains("zh-TW") || ocrLang.contains("zh-CN") || ocrLang.contains("ja")) &&
                (aSentence.length() != 0 && aSentence.charAt(aSentence.length() - 1) != '-')) {
            mOcrEditText.append(" ");
        }
    }

    /**
     * Each pattern is a single full-width character with no regex meaning, so replaceAll acts as a
     * literal replacement here.
     */
    private String replaceSymbol(String src) {
        String result = src;
        result = result.replaceAll("，", ","); //ff0c  -> 002c
        result = result.replaceAll("：", ":");  //ff1a -> 003a
        result = result.replaceAll("；", ";");  //ff1b -> 003b
        result = result.replaceAll("．", ".");  //ff0e -> 002e
        result = result.replaceAll("。", ".");  //3002 -> 002e
        result = result.replaceAll("（", "("); //ff08 -> 0028
        result = result.replaceAll("）", ")"); //ff09 -> 0029
        return result;
    }

    /**
     * Runs the action configured for the pen's button while the activity is not paused: newline,
     * space, clear with confirmation, undo/redo, speak, or copy all; any other setting value does
     * nothing.
     */
    @Override
    protected void handleCPenBtn () {
        if (!mIsPause) {
            log("handleCPenBtn");
            int index = CPenBtnBehaviorSetting.getBehaviorOnScan(this);
            log("handleCPenBtn, index = " + index);
            switch (index) {
                // Newline and space are committed through an input connection, which inserts at
                // the cursor and moves the cursor to just after the inserted text.
                case 0:
                    log("Next Line");
                    int start = mOcrEditText.getSelectionStart();
                    int end = mOcrEditText.getSelectionStart();
                    BaseInputConnection bic = new BaseInputConnection(mOcrEditText, false);
                    log("start = " + start);
                    log("end = " + end);
                    String enter = "\n";
                    if(bic != null) {
                        bic.commitText(enter, 1);
                    }
                    break;
                case 1:
                    log("Insert Space");
                    start = mOcrEditText.getSelectionStart();
                    end = mOcrEditText.getSelectionStart();
                    bic = new BaseInputConnection(mOcrEditText, false);
                    log("start = " + start);
                    log("end = " + end);
                    String space = " ";
                    if(bic != null) {
                        bic.commitText(space, 1);
                    }
                    break;
                case 2:
                    log("Clear");
                    // The dialog is shown only while the field is null, so repeated presses do not
                    // stack dialogs; each button and cancel sets the field back to null.
                    if(clearDialog == null) {
                        clearDialog = new AlertDialog.Builder(ScanInput.this);
                        clearDialog.setIcon(R.drawable.app_icon);
                        clearDialog.setTitle(R.string.clear_title);
                        clearDialog.setMessage(R.string.clear_message);
                        clearDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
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
                case 3:
                    log("Undo/Redo");
                    // Follows the on-screen button's state, so the pen cannot undo when the button
                    // is disabled.
                    if(mUndoRedoButton.isEnabled()) {
                        undoAndRedo();
                    }
                    break;
                case 4:
                    log("Voice");
                    // Speech from the pen button runs only after a TtsManager exists, for example
                    // after the voice button has been used once.
                    if (ttsManager != null) {
                        ocrVoiceSpeak();
                    }
                    break;
                case 5:
                    log("Copy All");
                    copyAll();
                    break;
                default:
                    break;
            }
        }
    }

    private void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }

    /**
     * Keeps the managers, buttons, auto-store and modified flag in step with every text change,
     * whether typed or set by code.
     */
    TextWatcher editTextChangedListener = new TextWatcher(){
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Emptying the text clears the scan history and image and disables the function
            // buttons, whether or not mEditByCode is set.
            if (s.length() == 0) {
                ImageManager.clear();
                SentenceManager.clear();
                enableFunctBtns(false);
                relativeLayout.setBackgroundResource(R.drawable.scanimage_default_bg);
                frameImage.setVisibility(View.INVISIBLE);
                mScanImage.setImageBitmap(null);

            } else {
                enableFunctBtns(true);
                // Only user edits reach SentenceManager.TextChanged, and they disable undo/redo
                // because the recorded sentence lengths may no longer match the text.
                if(!mEditByCode) {
                    log("onTextChanged");
                    log("CharSequence = " + s);
                    log("start = " + start);
                    log("before = " + before);
                    log("count = " + count);
                    SentenceManager.TextChanged(s, start, before, count);
                    enableUndoRedoBtn(false);
                }
                // Auto-store counts every non-empty change, including code edits such as appended
                // scans.
                doAutoStore();
            }
        }

        public void afterTextChanged(Editable s) {
            // The stored length is the character count that handleBitmap checks against the limit.
            currentWordsCount = s.length();
            mModified = true;
        }
    };

    View.OnClickListener copyAllBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            copyAll();
        }
    };

    /**
     * Clearing from the on-screen button always asks for confirmation; a new builder is made on
     * each press.
     */
    View.OnClickListener clearBtnListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(ScanInput.this);
            dialog.setIcon(R.drawable.app_icon);
            dialog.setTitle(R.string.clear_title);
            dialog.setMessage(R.string.clear_message);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    clear();
                }
            });
            dialog.setNegativeButton(R.string.no, null);
            dialog.show();
        }
    };

    View.OnClickListener undoBtnListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            undoAndRedo();
        }
    };

    View.OnClickListener voiceBtnListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            ocrVoiceSpeak();
        }};

    View.OnClickListener saveBtnListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            // Without external storage, only a message is shown. With empty text, the file list
            // opens directly; otherwise the user chooses between opening a file (item 0) and
            // saving (item 1).
            if (!Utility.isSDCardExist()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanInput.this);
                builder.setIcon(R.drawable.app_icon);
                builder.setTitle(R.string.sdcard_not_exist_title);
                builder.setMessage(R.string.sdcard_not_exist);
                builder.setPositiveButton(R.string.confirm, null);
                builder.show();
            }else{
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ScanInput.this);
                dialogBuilder.setIcon(R.drawable.app_icon);
                dialogBuilder.setTitle(R.string.file_function_title);
                String[] items = getResources().getStringArray(R.array.file_function);

                if (mOcrEditText.getText().toString().length() == 0) {
                    onShowFileList();
                } else {
                    dialogBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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

    View.OnClickListener shareBtnListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            if (mOcrEditText.getText().toString().length() != 0) {
                Utility.shareText(ScanInput.this, null,
                        mOcrEditText.getText().toString());
            }
        }};

    View.OnClickListener langBtnListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            log("langBtnListener onClick");
            Intent intent = new Intent();
            intent.setClass(ScanInput.this, SelectLangs.class);

            log("start selectlangs");
            ScanInput.this.startActivity(intent);
        }};

    /**
     * Handles cursor-change messages from the edit box and delete requests from the file list
     * adapter.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Finds the sentence under the cursor, shows its image, and scrolls the image to
                // the word under the cursor, 10 pixels left of that word's bound.
                case 1000:
                    log("EDITTEXT_CURSOR_CHANGE");
                    int wordIndex;
                    int val;
                    int sentenceIndex = -1;
                    if(mOcrEditText != null) {
                        log("mOcrEditText.getSelectionStart() = " + mOcrEditText.getSelectionStart());
                    }

                    if(mOcrEditText != null) {
                        sentenceIndex = SentenceManager.GetSentenceIndex(mOcrEditText.getSelectionStart());
                        log("sentenceIndex = " + sentenceIndex);
                        int imageIndex = sentenceIndex;

                        // The buffer node has no image, so sentence 1 maps to image 0 while
                        // hasBuffer is set.
                        if (SentenceManager.hasBuffer) {
                            imageIndex--;
                        }

                        if(sentenceIndex != -1) {
                            log("SentenceIndex = " + sentenceIndex);
                            log("ImageIndex = " + imageIndex);
                            Bitmap bmp = ImageManager.get(imageIndex);
                            if (bmp != null) {
                                mScanImage.setImageBitmap(bmp);
                            }
                            SentenceNode sentenceNode = SentenceManager.get(sentenceIndex);
                            // The offset is made relative to the sentence start, and a cursor just
                            // past the end is moved back one. For example, start 10, length 5 and
                            // cursor 15 give 5, which becomes 4, the last character.
                            val = mOcrEditText.getSelectionStart() - sentenceNode.start;
                            if (val == sentenceNode.data.length()) {
                                val--;
                            }
                            log("### val = " + val);
                            wordIndex = SentenceManager.GetWordIndex(sentenceNode, val);
                            if (wordIndex != -1) {
                                WordNode wordNode = sentenceNode.words.get(wordIndex);
                                mScanImage.scrollTo((wordNode.leftBound - 10.f));
                            } else {
                                // When no word contains the offset, such as on a space between
                                // words, the character before it is tried.
                                wordIndex = SentenceManager.GetWordIndex(sentenceNode, val - 1);
                                if (wordIndex != -1) {
                                    WordNode wordNode = sentenceNode.words.get(wordIndex);
                                    mScanImage.scrollTo((wordNode.leftBound - 10.f));
                                }
                            }
                            log("wordIndex = " + wordIndex);
                            log("sentenceNode.words.size() = " + sentenceNode.words.size());
                        }
                    }
                    break;


                    // msg.arg1 is the row index in mTxtFiles; after confirmation, the file is
                    // deleted, its name is removed from the list, and the adapter is refreshed.
                    case R.id.delete_files:
                    final int index = msg.arg1;

                    new AlertDialog.Builder(ScanInput.this).setTitle(R.string.voicerecord_delete_tltle).setMessage(mTxtFiles.get(index))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    File aTemp = new File(Const.TEXT_DIR + mTxtFiles.get(index));
                                    // The name is removed from the list whether or not the delete
                                    // succeeded; the result is only logged.
                                    boolean success = aTemp.delete();
                                    Log.d("20160615devLoga", "success: " + success + " aTemp path: " + aTemp.getPath());
                                    mTxtFiles.remove(index);
                                    mFileListAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    break;
            }
        }
    };

}
