/*
 * Shows the saved bookmark list. AsyncTasks read DictWordField records from DBHelper into
 * bookmarks, and addWordsToList turns each record into a display map in mBookmarkList at the same
 * index. BookmarkAdapter draws those rows, using checkStatusBundle as the shared check state.
 * Check changes arrive through mHandler or the select-all button, and the delete and share buttons
 * act on getCheckedWords through RemoveTask and ShareTask. Typing in the search field is debounced
 * into SearchTask, and the sort dialog runs SortTask; both replace bookmarks and rebuild the
 * adapter. Tapping a row opens DetailContent once isLocalDictionaryReady finds a usable dictionary
 * in engineList, which onResume refills.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.adapter.BookmarkAdapter;
import com.zenvetia.blemanager.Global;
import com.zenvetia.exchange.ExchangeFile;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.BillingMain;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.engine.BaseEngine;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDict;
import com.zenvetia.worldpenscan.engine.ZenvetiaEngine;
import com.zenvetia.worldpenscan.engine.StarDict.StarDict;
import com.zenvetia.worldpenscan.engine.YiXingEngine;
import com.zenvetia.worldpenscan.manager.MultiEngineManager;
import com.zenvetia.worldpenscan.manager.SearchEngineManager;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Bookmark extends Activity
{
    private static final String TAG = "BookMark";
    private static final boolean DEBUG = true;

    private final int TEXT = 0, BOOKMARKS = 1;
    private final static int FILE_SELECT_CODE = 0;
    /**
     * Static, so it is shared by every instance of this activity; OpenCustomMenu dismisses one
     * that is still showing before creating its replacement.
     */
    protected static AlertDialog mSortAD;
    /**
     * mCurrentSortType is -1 until LoadTask or SortTask sets it to 0, 1 or 2, which SortTask pairs
     * with alphabet, create-time and last-used-time order. mCurrentSortIndex holds the choice
     * stored through Settings.setBookmarkSortPref.
     */
    private int mCurrentSortType = -1, mCurrentSortIndex = -1;
    /**
     * Each sort kind keeps its own direction flag, so choosing the same kind again can flip it;
     * mCurrentSortOnAscend is the copy passed to DBHelper queries. isLoading is true from
     * LoadTask.onPreExecute until its onPostExecute, and onResume starts no second LoadTask in
     * that window. inSearch gates the sort-button visibility changes in IndexAdapter.
     */
    private boolean sortByAlphabetOnAscend = true, sortByCreateTimeOnAscend = false, sortByLastUsedTimeOnAscend = false, mCurrentSortOnAscend = true, isLoading = false, inSearch = false;
    /**
     * Set true on a touch ACTION_MOVE over the list and back to false by disappearIndexer.
     * onScroll shows the letter popup only while it is true, so scrolls caused by layout or
     * adapter changes show nothing.
     */
    private boolean mIsScroll = false;
    private ActionBar mActionBar;
    /**
     * Every dialog is built in init as non-cancelable. mRefreshTaskPD is shown by ShareTask,
     * RefreshTask and SearchTask alike, so each of them dismisses it in onPostExecute.
     */
    private ProgressDialog mSavePD, mRemovePD, mImportBookMarkPD, mRefreshTaskPD, mSortTaskPD;
    private ListView mBookmarkListView;
    private BookmarkAdapter mBookmarkAdapter;
    /**
     * Display rows, one map per entry of bookmarks at the same index. addWordsToList rebuilds this
     * list completely, and the list listeners use one position to index both it and bookmarks.
     */
    private ArrayList<HashMap<String, String>> mBookmarkList = new ArrayList<HashMap<String, String>>();
    private AutoCompleteTextView searchText;
    private ImageButton selectAll, mDelete, mImportBtn, mSortMechanismIB, mShare;
    private TextView mSelectedIndex, mNoBookmarkTV;
    private LinearLayout mSelectedIndexLL;
    private DBHelper mDbHelper;
    /**
     * Full records in display order. It stays null until the first LoadTask, SearchTask or
     * SortTask assigns a DBHelper result in doInBackground. It is replaced wholesale each time;
     * only removeWordsFromList and the last-used reordering on a row tap edit it in place.
     */
    private ArrayList<DictWordField> bookmarks;
    private Handler mHandler;
    /**
     * Maps dictionary id to engine. getSupportedEngines rebuilds it on every onResume from the
     * dictionaries SearchEngineManager reports, and isLocalDictionaryReady reads only this map.
     */
    private HashMap<Integer, BaseEngine> engineList = new HashMap<Integer, BaseEngine>();
    /**
     * Keys are String.valueOf(word.id) with the value true, and unchecking removes the key, so
     * size() equals the number of checked words. The same Bundle object is handed to every
     * BookmarkAdapter, so clearing it here clears what the rows show after the next refresh.
     */
    private Bundle checkStatusBundle = new Bundle();
    private EditText editText = null;
    /**
     * mBookmarkHandler is final, so it must be assigned here rather than in onCreate. A Handler
     * built without a Looper argument binds to the Looper of the thread that constructs it, which
     * is the main thread where activities are created. Messages that LoadTask sends from its
     * background thread are therefore handled there.
     */
    public Bookmark()
    {
        mBookmarkHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // Uses the message code shared with the senders in onCreate and
                    // LoadTask.doInBackground. The Bundle carries the import outcome under
                    // ResultCode and the file name under ImportFile, and a failed import appends
                    // that name to the text.
                    case 5716243:
                        Bundle bundle = msg.getData();
                        if (bundle != null)
                        {
                            String importFile = bundle.getString("ImportFile");
                            boolean resultCode = bundle.getBoolean("ResultCode");
                            String dialogText = resultCode ? getString(R.string.bookmark_import_success) : getString(R.string.bookmark_import_fail);
                            if (!resultCode)
                            {
                                dialogText += "\n" + importFile;
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * init runs first, then a "path" extra is imported synchronously, before any view listeners
     * are wired. The LoadTask started by the following onResume therefore already reads the added
     * rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_bookmark);
        // init must come first because it creates mDbHelper, which the import below uses.
        init();
        String importFile = getIntent().getStringExtra("path");
        if (importFile != null)
        {
            log("path = " + importFile);
            // Words are read and written on the UI thread here, unlike the LoadTask import path,
            // which does the same work in doInBackground.
            ArrayList<DictWordField> results = ExchangeFile.readFile(importFile);
            boolean bookResult = true;
            if (results != null)
            {
                for (DictWordField word : results)
                {
                    if (word != null)
                    {
                        if (word.id != null)
                        {
                            log("******** word.id = " + word.id);
                        }
                        if (word.data != null)
                        {
                            log("******** word.data = " + word.data);
                        }
                    }
                    // After the first failure, the remaining words are only logged
                    if (bookResult && mDbHelper.addBookmark(word))
                    {
                        continue;
                    }
                    else
                    {
                        bookResult = false;
                    }
                }
            }

            // The outcome is posted under the same message code and Bundle keys that LoadTask
            // uses, so both import paths end in the same handler case.
            if (mBookmarkHandler != null)
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ResultCode", bookResult);
                bundle.putString("ImportFile", importFile);
                Message bookmarkMsg = mBookmarkHandler.obtainMessage();
                bookmarkMsg.what = 5716243;
                bookmarkMsg.setData(bundle);
                mBookmarkHandler.sendMessage(bookmarkMsg);
            }
        }

        // Receives row checkbox changes: what is R.id.bookmark_checkbox, arg1 is the row position
        // and obj is a Boolean, and the cast fails for anything else. The handler is passed to
        // each BookmarkAdapter, and those are only created by tasks started from onResume onward,
        // so assigning it here is early enough.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case R.id.bookmark_checkbox:
                        int pos = msg.arg1;
                        boolean isChecked = (Boolean) msg.obj;
                        updateCheckStatusList(pos, isChecked);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // initClick needs the views looked up in init. setActionbar must run before
        // OpenCustomMenu, because the sort button is found through the window only after
        // setActionbar has placed the custom view in the action bar. OpenCustomMenu returns
        // without wiring a click when that view is null.
        initClick();
        setActionbar();


        OpenCustomMenu(this, findViewById(R.id.actionbar_sort_mechanism_button));
    }

    /**
     * Builds the five progress dialogs, looks up the screen's views and opens the database helper.
     * All of this runs before initClick attaches listeners to these views.
     */
    private void init()
    {
        mRemovePD = new ProgressDialog(this);
        mRemovePD.setMessage(getResources().getString(R.string.bookmark_remove_message));
        mRemovePD.setCancelable(false);
        mRemovePD.setCanceledOnTouchOutside(false);
        mSavePD = new ProgressDialog(this);
        mSavePD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mSavePD.setMessage(getResources().getString(R.string.bookmark_saving));
        mSavePD.setCancelable(false);
        mSavePD.setCanceledOnTouchOutside(false);

        mImportBookMarkPD = new ProgressDialog(this);
        mImportBookMarkPD.setMessage(getString(R.string.bookmark_load_message) + "...");
        mImportBookMarkPD.setCancelable(false);
        mImportBookMarkPD.setCanceledOnTouchOutside(false);

        mSortTaskPD = new ProgressDialog(this);
        mSortTaskPD.setMessage(getString(R.string.bookmark_sort_message) + "...");
        mSortTaskPD.setCancelable(false);
        mSortTaskPD.setCanceledOnTouchOutside(false);

        mRefreshTaskPD = new ProgressDialog(this);
        mRefreshTaskPD.setMessage(getString(R.string.bookmark_load_message) + "...");
        mRefreshTaskPD.setCancelable(false);
        mRefreshTaskPD.setCanceledOnTouchOutside(false);


        mSelectedIndex = (TextView) findViewById(R.id.textview_show_selectedIndex);
        mSelectedIndexLL = (LinearLayout) findViewById(R.id.linearlayout_show_selectedIndex);
        // The letter popup starts hidden and is shown only by the scroll listener while a finger
        // drags the list.
        mSelectedIndexLL.setVisibility(View.INVISIBLE);
        mSelectedIndex.setVisibility(View.INVISIBLE);


        mBookmarkListView = (ListView) findViewById(R.id.bookmark_listview);

        searchText = (AutoCompleteTextView) findViewById(R.id.bookmark_search);


        mDelete = (ImageButton) findViewById(R.id.bookmark_delete);
        mImportBtn = (ImageButton) findViewById(R.id.bookmark_save);
        mShare = (ImageButton) findViewById(R.id.bookmark_share);

        mNoBookmarkTV = (TextView) findViewById(R.id.no_bookmark_textview);
        // The list has no adapter until the first LoadTask finishes; refreshListView checks for a
        // null adapter until then.
        mBookmarkListView.setAdapter(null);

        mBookmarkListView.setFastScrollEnabled(true);

        // Keeping the left and right drawables lets the text watcher drop and restore the
        // right-hand clear icon later, with the bounds these drawables already have.
        Drawable[] searchDrs = searchText.getCompoundDrawables();

        // drawables[0]为左边，drawables[1]为上边，drawables[2]为右边，drawables[3]为下边。
        mSearchTextLeftDrawable = searchDrs[0];
        mSearchTextRightDrawable = searchDrs[2];

        searchText.addTextChangedListener(mTextWatcher);

        // Import and share depend on external storage, so both start disabled when
        // Utility.isSDCardExist reports none.
        if (!Utility.isSDCardExist())
        {
            mImportBtn.setEnabled(false);
        }

        if (!Utility.isSDCardExist())
        {
            mShare.setEnabled(false);
        }
        // Created last in init. The import in onCreate and every task reach the database through
        // this helper, which onDestroy closes.
        mDbHelper = new DBHelper(this);
    }

    /**
     * Runs 500 ms after the latest scroll event, because onScroll removes any pending copy before
     * posting a new one. It hides the popup and clears mIsScroll, so a new drag is needed before
     * the popup shows again.
     */
    Runnable disappearIndexer = new Runnable() {
        @Override
        public void run()
        {
            mIsScroll = false;
            mSelectedIndexLL.setVisibility(View.INVISIBLE);
            mSelectedIndex.setVisibility(View.INVISIBLE);
        }
    };

    private void initClick()
    {



        mBookmarkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            // Shows the first character of the top visible row's word while the user drags.
            // Example: if the top row's data is "apple", the popup reads "a", keeping the case
            // because charAt does not change it. Nothing happens on an empty list.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (mBookmarkList.size() != 0 && mIsScroll)
                {
                    mHandler.removeCallbacks(disappearIndexer);
                    // firstVisibleItem indexes mBookmarkList directly because each row maps
                    // one-to-one to an entry at the same position.
                    String word = mBookmarkList.get(firstVisibleItem).get("data");
                    mSelectedIndexLL.setVisibility(View.VISIBLE);
                    mSelectedIndex.setVisibility(View.VISIBLE);
                    mSelectedIndex.setText(String.valueOf(word.charAt(0)));
                    mHandler.postDelayed(disappearIndexer, 500);
                }
            }
        });

        mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // pos indexes bookmarks, which holds the records in the same order as the rows. When
            // Settings.getCPENExist() returns 0, only a prompt appears. Otherwise the word opens
            // in DetailContent, directly when isLocalDictionaryReady succeeds or through the
            // dialog below when it does not.
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {
                Log.d("20160316alexLog","id: "+id+" pos: "+pos);
                log("pos = " + pos);

                DictWordField word = bookmarks.get(pos);
                log("word.searchEngine = " + word.searchEngine);
                log("word.webContent"+word.webContent);
                if(Settings.getCPENExist()==0)
                {
                    AlertDialog . Builder  alertDialog  =  new  AlertDialog . Builder (Bookmark. this ,R.style. ThemeAlertDialog );
                    alertDialog.setMessage(R.string.bt_prompt_msg_title);
                    alertDialog.setPositiveButton(R.string.Com_verify, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else {
                    // The dictionary the bookmark was made with is missing or lacks this language
                    // pair. dictIds lists other dictionaries for the pair and decides what the
                    // cancel button does.
                    if (!isLocalDictionaryReady(word.searchEngine, word.dataLang, word.transLang)) {
                        ArrayList<Integer> dictIds = MultiEngineManager.getSupportDictionaries(word.dataLang, word.transLang);
                        log("dictIds.size() = " + dictIds.size());
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bookmark.this, R.style.ThemeAlertDialog);
                        alertDialog.setMessage(R.string.bookmark_no_dictionary2);
                        alertDialog.setPositiveButton(R.string.ids_lvl_dialog_get_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // BillingMain opens only when there is a network connection.
                                // Offline, a second dialog explains that the network is off and
                                // nothing else changes.
                                if (Utility.checkInternetConnection(Bookmark.this)) {
                                    Intent intent = new Intent(Bookmark.this, BillingMain.class);
                                    startActivity(intent);
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bookmark.this, R.style.ThemeAlertDialog);
                                    alertDialog.setIcon(R.drawable.app_icon);
                                    alertDialog.setTitle(R.string.internet_disable_title);
                                    alertDialog.setMessage(R.string.internet_disable);
                                    alertDialog.setPositiveButton(R.string.confirm, null);
                                    alertDialog.show();
                                }
                                dialog.dismiss();
                            }
                        });
                        // The listener is chosen once, when the dialog is built. With at least one
                        // supporting dictionary, cancel still opens the word; otherwise it only
                        // closes the dialog.
                        alertDialog.setNegativeButton(R.string.Com_cancel, dictIds.size() > 0 ? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same extras as the ready path below, plus DictNotExist set to
                                // true for DetailContent.
                                Bundle bundle = new Bundle();
                                bundle.putString("id", word.id);
                                bundle.putString("data", word.data);
                                bundle.putString("dataLang", word.dataLang);
                                bundle.putString("trans", word.trans);
                                bundle.putString("transLang", word.transLang);
                                bundle.putString("searchEngine", word.searchEngine);
                                bundle.putString("webContent", word.webContent);
                                bundle.putInt("useLocalTTS", word.useLocalTTS);
                                ArrayList<Integer> supportedDicts = MultiEngineManager.getSupportDictionaries(word.dataLang, word.transLang);
                                // The detail view opens with another dictionary that supports the pair.
                                if(supportedDicts.size()>0)
                                {
                                    bundle.putBoolean("DictNotExist", true);
                                    log("******** 1 searchEngine = " + word.searchEngine + " webContent = " + word.webContent);
                                    Intent intent = new Intent();
                                    intent.setClass(Bookmark.this, DetailContent.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);

                                    String currentDate = Utility.getCurrentDate();
                                    log("mCurrentSortType = " + mCurrentSortType);
                                    // In last-used order the tapped word moves to the top of
                                    // bookmarks in memory, and RefreshTask rebuilds the rows from
                                    // that list without querying the database.
                                    if (mCurrentSortType == 2)
                                    {
                                        log("mCurrentSortType = DBHelper.ORDOR_BY_LAST_USED_TIME");
                                        bookmarks.remove(word);
                                        bookmarks.add(0, word);
                                        new RefreshTask().execute();
                                    }
                                    // The new lastUsedTime is written back with updateBookmark, so
                                    // the next load from the database keeps the word near the top
                                    // in last-used order.
                                    word.lastUsedTime = currentDate;

                                    mDbHelper.updateBookmark(word);
                                    dialog.dismiss();
                                }
                            }
                        } : new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                    } else {
                        // The dictionary is available, so the word opens in DetailContent with its
                        // stored fields and no DictNotExist flag.
                        Bundle bundle = new Bundle();
                        bundle.putString("id", word.id);
                        bundle.putString("data", word.data);
                        bundle.putString("dataLang", word.dataLang);
                        bundle.putString("trans", word.trans);
                        bundle.putString("transLang", word.transLang);
                        bundle.putString("searchEngine", word.searchEngine);
                        log("******** 2 searchEngine = " + word.searchEngine + " webContent = " + word.webContent);
                        bundle.putString("webContent", word.webContent);
                        bundle.putInt("useLocalTTS", word.useLocalTTS);
                        Intent intent = new Intent();
                        intent.setClass(Bookmark.this, DetailContent.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        log("mCurrentSortType = " + mCurrentSortType);
                        // As in the cancel path, last-used order moves the word to the top in
                        // memory and refreshes the rows, then the timestamp is saved below.
                        if (mCurrentSortType == 2) {
                            log("mCurrentSortType = DBHelper.ORDOR_BY_LAST_USED_TIME");
                            bookmarks.remove(word);
                            bookmarks.add(0, word);
                            new RefreshTask().execute();
                        }

                        String currentDate = Utility.getCurrentDate();
                        word.lastUsedTime = currentDate;
                        mDbHelper.updateBookmark(word);
                    }
                }
            }
        });

        mBookmarkListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // ACTION_DOWN hides the keyboard and clears inSearch, and ACTION_MOVE arms
                // mIsScroll for onScroll. Returning false leaves the event to the list, so
                // scrolling and item clicks still work.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN)
                {
                    inSearch = false;
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }
                if (action == MotionEvent.ACTION_MOVE)
                {
                    mIsScroll = true;
                }
                return false;
            }
        });

        // Fires when a tap lands on the clear icon at the right of the search field. It resets
        // inSearch and shows the sort button. Non-empty text is cleared and the keyboard hidden,
        // and 150 ms later a SearchTask with an empty string reloads the whole list in the current
        // sort. Returning true consumes the tap so the field does not also handle it.
        searchText.setOnTouchListener(new RightDrawableOnTouchListener(searchText) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                inSearch = false;
                mSortMechanismIB.setVisibility(View.VISIBLE);
                if (!searchText.getText().toString().isEmpty())
                {
                    searchText.clearComposingText();
                    searchText.setText("");
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    final Handler delaySearchTimer = new Handler();
                    final Runnable delaySearchRunnable = new Runnable() {
                        public void run() {
                            log("searchString = " + "");
                            new SearchTask("").execute();
                            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                        }
                    };
                    delaySearchTimer.removeCallbacks(delaySearchRunnable);
                    delaySearchTimer.postDelayed(delaySearchRunnable, 150);
                }
                return true;
            }
        });

        // The search and done keys only close the drop-down and the keyboard; the search itself
        // runs from mTextWatcher as the text changes. Returning true consumes those two actions,
        // and returning false lets every other action take its default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchText.dismissDropDown();
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Any drop-down is dismissed first. Gaining focus then forces the soft keyboard open, and
        // losing focus hides it.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v == searchText)
                {
                    searchText.dismissDropDown();
                    if (hasFocus)
                    {
                        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
                    }
                    else
                    {
                        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    }
                }
            }

        });

        // After confirmation, the checked words are collected at that moment and handed to
        // RemoveTask. The delete and share buttons and the select-all toggle are reset at once,
        // not after the task finishes.
        mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(Bookmark.this,R.style.ThemeAlertDialog);
                adb.setMessage(R.string.bookmark_delete_message);
                adb.setPositiveButton(R.string.bookmark_delete_title,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ArrayList<DictWordField> checkedWords = getCheckedWords();
                                new RemoveTask(Bookmark.this, checkedWords).execute();
                                showFuncBtn(false);
                                selectAll.setTag(false);
                                selectAll.setImageResource(R.drawable.select_all_selector);
                            }
                        });
                adb.setNegativeButton(R.string.Com_cancel, null);
                adb.show();
            }
        });

        // Opens the file explorer limited to .ppbm files; the choice comes back in
        // onActivityResult.
        mImportBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                showFileChooser();
            }
        });

        mShare.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Bookmark.this,R.style.ThemeAlertDialog);
                // No item starts selected (-1). Choice 0 shares the checked words as text and
                // choice 1 as an exchange file, so the order of R.array.bookmark_share_format must
                // match these cases.
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.bookmark_share_format), -1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ArrayList<DictWordField> checkedWords = getCheckedWords();
                                switch (which)
                                {
                                    case 0:
                                        shareText(checkedWords);
                                        break;
                                    case 1:
                                        shareBookmark(checkedWords);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        // The field starts empty, so only the left icon stays; mTextWatcher adds the clear icon
        // back as soon as text appears.
        searchText.setCompoundDrawables(mSearchTextLeftDrawable, null, null, null);
    }

    /**
     * Inflates the custom action-bar layout and wires the back, select-all and sort buttons.
     * mSortMechanismIB and selectAll are assigned only here. refreshListView,
     * setNoBookmarkTextShow, updateCheckStatusList and IndexAdapter therefore depend on this
     * having run in onCreate before any task finishes.
     */
    private void setActionbar()
    {
        mActionBar = this.getActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout ll = (LinearLayout) inflater.inflate( R.layout.bookmark_actionbar_layout, null);
        LinearLayout mPreviousPage = (LinearLayout) ll.findViewById(R.id.linearlayout_bookmark_previous);
        mSortMechanismIB = (ImageButton) ll.findViewById(R.id.actionbar_sort_mechanism_button);
        selectAll = (ImageButton) ll.findViewById(R.id.bookmark_select_all);

        mPreviousPage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        selectAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The select-all state lives in the view tag as a Boolean, and a missing tag reads
                // as false. When the state is set, a tap unchecks everything and shows the
                // select-all icon. Otherwise the tap checks every bookmark and shows the
                // select-nothing icon.
                boolean isSelected = v.getTag() != null ? (Boolean) v.getTag() : false;
                if (isSelected)
                {
                    v.setTag(false);
                    ((ImageButton) v).setImageResource(R.drawable.select_all_selector);
                    cancelallWords();
                }
                else
                {
                    v.setTag(true);
                    ((ImageButton) v).setImageResource(R.drawable.select_nothing_selector);
                    checkAllWords();
                }
            }

        });


        // getActionBar can return null, for example under a theme without an action bar. The
        // custom view is then never shown, but the fields assigned above are still set.
        if (mActionBar != null)
        {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(ll, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // A transparent ColorDrawable leaves no visible icon beside the custom view.
            mActionBar.setIcon(new ColorDrawable(0x0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * engineList is refilled on every resume, so dictionaries added in the meantime, for example
     * through BillingMain, count the next time a row is tapped. The list reloads from the database
     * unless a LoadTask is still running, and delete and share start disabled.
     */
    protected void onResume() {
        log("onResume");
        super.onResume();
        // Set true here and set false again in onPause.
        Global.mIsAppRunning = true;
        getSupportedEngines();
        if (!isLoading)
        new LoadTask(this, null).execute();
        showFuncBtn(false);
    }
    /**
     * Drops any in-progress composition and hides the keyboard so it does not stay up over the
     * next screen.
     */
    protected void onPause() {
        super.onPause();
        Global.mIsAppRunning = false;
        searchText.clearComposingText();
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the database helper created in init.
        mDbHelper.close();
        // bookmarks is null if destroyed before the first load assigns it.
        if (bookmarks != null)
            bookmarks.clear();
        // Clears the shared lists and the check Bundle and detaches the adapter, so the list view
        // no longer refers to them.
        mBookmarkList.clear();
        mBookmarkListView.setAdapter(null);
        checkStatusBundle.clear();
    }

    /**
     * Builds the sort dialog once and attaches it to the sort button's click. Each tap registers a
     * receiver for ACTION_CLOSE_SYSTEM_DIALOGS and shows the dialog, and the dismiss listener
     * unregisters it, so the receiver is live only while the dialog is up. Returns without doing
     * anything when either argument is null.
     */
    protected void OpenCustomMenu(final Context cx, final View aView)
    {
        log("******** OpenCustomMenu : cx = " + cx + " aView = " + aView);
        if (cx == null) return;
        if (aView == null) return;
        if (mSortAD != null && mSortAD.isShowing()) mSortAD.dismiss();

        final IntentFilter escKeyFilter = new IntentFilter( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );

        // Closes the sort dialog when the Home key is pressed
        final BroadcastReceiver escKeyReceiver = new BroadcastReceiver()
        {
            final String SYSTEM_DIALOG_REASON_KEY = "reason";
            final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
            @Override
            public void onReceive (Context context, Intent intent)
            {
                String action = intent.getAction();
                // Only the home-key reason dismisses the dialog, and other reasons or none leave
                // it open. Dismissing runs the dismiss listener below, which unregisters this
                // receiver.
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){
                            log("HOME Key Detected! set ConnectPdVisibility false");
                            mSortAD.dismiss();
                        }
                    }
                }
            }
        };

        final DialogInterface.OnDismissListener dimismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface view)
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example when registerReceiver failed in the click handler. The
                // catch logs it and the dialog still closes.
                try
                {
                    unregisterReceiver( escKeyReceiver );
                } catch (Exception e)
                {
                    Log.e(TAG, "unregisterReceiver homePressReceiver failure :" + e.getCause());
                    e.printStackTrace();
                }
            }
        };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bookmark.this, R.style.ThemeAlertDialog);

        // The dialog opens with the stored preference checked; the index is read once, when the
        // dialog is built.
        mCurrentSortIndex = Settings.getBookmarkSortPref();
        alertDialog.setSingleChoiceItems(getResources().getStringArray(R.array.bookmark_sort), mCurrentSortIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The choice is saved before SortTask runs. which is passed as the sort type, so
                // R.array.bookmark_sort must list alphabet, create time and last used time in the
                // order of SortTask's cases 0, 1 and 2. Picking the current kind again flips its
                // direction inside SortTask.
                mCurrentSortIndex = which;
                Settings.setBookmarkSortPref(mCurrentSortIndex);
                dialog.dismiss();
                new SortTask(Bookmark.this, which).execute();
            }
        });

        mSortAD = alertDialog.create();
        mSortAD.setOnDismissListener(dimismissListener);

        ((ImageView) aView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Registered on every tap and unregistered on every dismiss, so registrations
                    // stay paired.
                    registerReceiver( escKeyReceiver, escKeyFilter );
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mSortAD.show();
            }
        });
    }

    /**
     * whichAction 0 makes ShareTask save HTML copies and share a text summary.
     */
    private void shareText(ArrayList<DictWordField> checkedWords)
    {
        new ShareTask(this, checkedWords, 0).execute();
    }

    /**
     * whichAction 1 makes ShareTask write one exchange file and share it.
     */
    private void shareBookmark(ArrayList<DictWordField> checkedWords)
    {
        new ShareTask(this, checkedWords, 1).execute();
    }

    /**
     * Builds the launch Intent for FileExplorerMainActivity. type becomes the fileExtension
     * filter, chooseMode is 0, mode is 1, maxCount is 0, and every layout and drawable extra is 0.
     * Only fileExtension varies between calls, and the Intent is returned without being launched.
     */
    public Intent prepareExtraForExplorer(String type)
    {

        Intent extraIntent = new Intent();
        getIntent().getExtras();
        int ExpChooseMode = 0;
        int ExpMode =       1;
        int ExpMaxCount =   0;
        int mainLayout = 0;
        int adapterLayout = 0;
        int sortIconDrawable = 0;
        int fileIconDrawable = 0;
        int dirIconDrawable = 0;
        int jpgBackgroundDrawable = 0;
        int checkAllBtnDrawable = 0;
        int reverseAllBtnDrawable = 0;
        int trianglePositionDrawable = 0;
        int triangleNagativeDrawable = 0;
        String fileExtension = type;

        extraIntent.setClass(this, FileExplorerMainActivity.class);
        extraIntent.putExtra("fileExtension", fileExtension);
        extraIntent.putExtra("chooseMode", ExpChooseMode);
        extraIntent.putExtra("mode", ExpMode);
        extraIntent.putExtra("maxCount", ExpMaxCount);
        extraIntent.putExtra("mainLayout", mainLayout);
        extraIntent.putExtra("adapterLayout", adapterLayout);
        extraIntent.putExtra("sortIconDrawable", sortIconDrawable);
        extraIntent.putExtra("fileIconDrawable", fileIconDrawable);
        extraIntent.putExtra("dirIconDrawable", dirIconDrawable);
        extraIntent.putExtra("jpgBackgroundDrawable", jpgBackgroundDrawable);
        extraIntent.putExtra("checkAllBtnDrawable", checkAllBtnDrawable);
        extraIntent.putExtra("reverseAllBtnDrawable", reverseAllBtnDrawable);
        extraIntent.putExtra("trianglePositionDrawable", trianglePositionDrawable);
        extraIntent.putExtra("triangleNagativeDrawable", triangleNagativeDrawable);
        return extraIntent;
    }

    /**
     * Request code 1010 is the one onActivityResult matches. When no activity handles the Intent,
     * the exception is only printed and nothing opens.
     */
    private void showFileChooser()
    {
        Intent intent = prepareExtraForExplorer(".ppbm");

        try {
            startActivityForResult(intent,1010);
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    protected void importBookmarkFiles(String[] bookmarkList)
    {

        new LoadTask(this, bookmarkList).execute();

    }

    /**
     * Handles only request 1010 with RESULT_OK. The file list comes from the String[] under
     * FileExplorerMainActivity.PATH, and when that is absent the single path of data.getData() is
     * used instead. Either way the paths go to importBookmarkFiles, which runs a LoadTask.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("onActivityResult, requestCode = " + requestCode + " resultCode = " + resultCode);
        if (requestCode == 1010)
        {
            if(resultCode == RESULT_OK)
            {
                String[] ImportCheckList = data.getStringArrayExtra(FileExplorerMainActivity.PATH);
                if(ImportCheckList == null)
                {
                    log("可能不是來自 FileExplorer");
                    Uri uriReadyParse = data.getData();
                    if(uriReadyParse != null)
                    {
                        String uriParseString = uriReadyParse.getPath();
                        if(uriParseString != null)
                        {
                            // A one-element array lets the fallback share the multi-file import
                            // path.
                            ImportCheckList = new String[1];
                            ImportCheckList[0] = uriParseString;
                        }
                    }
                }
                if(ImportCheckList!=null) {
                    this.importBookmarkFiles(ImportCheckList);
                }
            }
        }
        // super is called for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Maps the engine name to a dictionary id with the same substring tests getDictionaryId uses
     * up to stardict. It then reports whether SearchEngineManager lists that id after refreshing
     * its list. An unmatched name gives -1, which matches only if the manager lists -1.
     */
    private boolean isHasLocalDictionary(String engineName)
    {
        log("isHasLocalDictionary");
        log("engine = " + engineName);
        int dictionaryId = -1;
        String engine = engineName.toLowerCase();
        if (engine.contains("google") || engine.contains("yahoo") || engine.contains("bing"))
        {
            dictionaryId = 0;
        }
        else if (engine.contains("collins"))
        {
            dictionaryId = 3;
        }
        else if (engine.contains("yixing"))
        {
            dictionaryId = 1;
        }
        else if (engine.contains("zenvetia"))
        {
            dictionaryId = 2;
        }
        else if (engine.contains("dr.eye") || engine.contains("dreye"))
        {
            dictionaryId = 4;
        }
        else if (engine.contains("baidu"))
        {
            dictionaryId = 5;
        }
        else if (engine.contains("stardict"))
        {
            dictionaryId = 6;
        }

        log("dictionaryId = " + dictionaryId);
        SearchEngineManager mSearchEngine  = SearchEngineManager.getInstance(this, mBookmarkListView);
        mSearchEngine.updateDictionaryList();
        int[] dictIDs = mSearchEngine.getDictionariesId();

        boolean result = false;
        for (int id : dictIDs)
        {
            log("id = " + id);
            if (id == dictionaryId)
            {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Lower-cases the name and tests substrings in a fixed order, and the first match wins.
     * Example: "Dr.Eye" becomes "dr.eye" and gives 4, "Yahoo Dictionary" gives 0, "StarDict" gives
     * 6, and a name with none of the listed substrings gives -1. A name containing two keywords
     * takes the earlier branch's id.
     */
    private int getDictionaryId(String engineName)
    {
        int dictionaryId = -1;
        String engine = engineName.toLowerCase();
        if (engine.contains("google") || engine.contains("yahoo") || engine.contains("bing"))
        {
            dictionaryId = 0;
        } else if (engine.contains("collins"))
        {
            dictionaryId = 3;
        } else if (engine.contains("yixing"))
        {
            dictionaryId = 1;
        } else if (engine.contains("zenvetia"))
        {
            dictionaryId = 2;
        } else if (engine.contains("dr.eye") || engine.contains("dreye"))
        {
            dictionaryId = 4;
        } else if (engine.contains("baidu"))
        {
            dictionaryId = 5;
        } else if (engine.contains("stardict"))
        {
            dictionaryId = 6;
        } else if (engine.contains("lingoes"))
        {
            dictionaryId = 7;
        } else
        {
            dictionaryId = -1;
        }
        log("dictionaryId = " + dictionaryId);
        return dictionaryId;
    }

    /**
     * ocrLang and transLang are only logged. The result depends on the engine name alone, through
     * getDictionaryId and the ids SearchEngineManager reports.
     */
    private boolean isHasLocalDictionary(String engineName, String ocrLang, String transLang)
    {
        log("isHasLocalDictionary with ocrLang, transLang");
        log("engine = " + engineName);
        log("ocrLang = " + ocrLang);
        log("transLang = " + transLang);
        int dictionaryId = getDictionaryId(engineName);


        SearchEngineManager mSearchEngine = SearchEngineManager.getInstance(this, mBookmarkListView);
        mSearchEngine.updateDictionaryList();
        int[] dictIDs = mSearchEngine.getDictionariesId();

        boolean result = false;
        for (int id : dictIDs)
        {
            log("id = " + id);
            if (id == dictionaryId)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Refills engineList with one engine per id that SearchEngineManager reports after
     * updateDictionaryList, fetching each through MultiEngineManager.getDictionaryForBookmark.
     * Clearing first means dictionaries that are no longer reported drop out. The returned map is
     * the field itself.
     */
    private HashMap<Integer, BaseEngine> getSupportedEngines()
    {
        engineList.clear();
        SearchEngineManager mSearchEngine = SearchEngineManager.getInstance(this, mBookmarkListView);
        mSearchEngine.updateDictionaryList();
        int[] dictIDs = mSearchEngine.getDictionariesId();
        for (int id : dictIDs)
        {
            BaseEngine engine = MultiEngineManager.getDictionaryForBookmark(id);
            engineList.put(id, engine);
        }
        return engineList;
    }

    /**
     * Resolves the name to an id, then asks the engine stored in engineList whether the language
     * pair works. YiXing, Dr.Eye and Collins check their database files with isDbExist, while
     * Zenvetia, BaiDu, StarDict and Lingoes answer through isSupportLang. An id missing from
     * engineList or mapped to null gives false, and any other engine type gives true. Example:
     * searchEngine "Collins" resolves to 3, and with a CollinsEngine stored under 3 the answer is
     * CollinsEngine.isDbExist for the pair.
     */
    private boolean isLocalDictionaryReady(String engineName, String ocrLang, String transLang)
    {
        log("isHasLocalDictionary with ocrLang, transLang");
        log("engine = " + engineName);
        log("ocrLang = " + ocrLang);
        log("transLang = " + transLang);
        int dictionaryId = getDictionaryId(engineName);
        if (engineList == null)
        {
            return false;
        }
        if (!engineList.containsKey(dictionaryId))
        {
            return false;
        }
        BaseEngine engine = engineList.get(dictionaryId);
        log("******** dictionaryID = " + dictionaryId);
        log(" BaseEngine = " + engineName.toString());
        // instanceof gives false for null, so this test works even before the null check below.
        boolean isCollinsBoolean =engine instanceof CollinsEngine;
        log(" is this a collins engine? "+isCollinsBoolean);
        if (engine == null)
        {
            return false;
        }
        if (engine instanceof YiXingEngine)
        {
            boolean bResult = YiXingEngine.isDbExist(this, ocrLang, transLang);
            log("******** YiXingEngine engine, bResult = " + bResult);
            return bResult;
        }
        else if (engine instanceof DrEyeEngine)
        {
            boolean bResult = DrEyeEngine.isDbExist(this, ocrLang, transLang);
            log("******** DrEyeEngine engine, bResult = " + bResult);
            return bResult;
        }
        else if (engine instanceof ZenvetiaEngine)
        {
            log("******** ZenvetiaEngine engine");
            boolean bResult = engine.isSupportLang(ocrLang, transLang);
            return bResult;
        }
        else if (engine instanceof BaiDuEngine)
        {
            log("******** BaiDuEngine engine");
            boolean bResult = engine.isSupportLang(ocrLang, transLang);
            return bResult;
        }
        else if (engine instanceof StarDict)
        {
            log("******** stardict engine");
            boolean bResult = engine.isSupportLang(ocrLang, transLang);
            return bResult;
        }
        else if (engine instanceof LingoesDict)
        {
            log("******** stardict engine");
            boolean bResult = engine.isSupportLang(ocrLang, transLang);
            return bResult;
        }
        else if (isCollinsBoolean)
        {
            boolean bResult = CollinsEngine.isDbExist(this, ocrLang, transLang);
            log("******** Check collins supported? "+bResult);
            return bResult;
        }

        // Engines of a type that none of the branches above names are treated as ready.
        return true;
    }



    /**
     * A null or empty bookmarks shows the no-bookmark text, clears the rows and hides the sort
     * button; otherwise the text goes and the button shows. refreshListView runs in both cases, so
     * select-all and the function buttons follow the row count.
     */
    private void setNoBookmarkTextShow()
    {
        if (bookmarks == null || bookmarks.isEmpty())
        {
            mNoBookmarkTV.setVisibility(View.VISIBLE);
            mBookmarkList.clear();
            mSortMechanismIB.setVisibility(View.INVISIBLE);
        }
        else
        {
            mNoBookmarkTV.setVisibility(View.GONE);
            mSortMechanismIB.setVisibility(View.VISIBLE);
        }
        refreshListView();
    }

    /**
     * Rebuilds every display row from result, keeping indexes aligned with it. "langs" joins the
     * source and target language names with " -> ", followed by " - " and the dictionary name when
     * DetailContent.convertEngineToId knows the engine. That id indexes
     * R.array.lang_dictionary_list, so the array order must follow those ids. A null searchEngine
     * leaves index -1 and adds no dictionary name.
     */
    private void addWordsToList(ArrayList<DictWordField> result)
    {
        log("addWordsToList");
        log("size = " + result.size());
        mBookmarkList.clear();
        for (int i = 0; i < result.size(); i++)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            DictWordField word = result.get(i);
            String[] dictionaryIdList = getResources().getStringArray(R.array.lang_dictionary_list);
            int index = -1;
            if (word.searchEngine != null)
            {
                index = DetailContent.convertEngineToId(word.searchEngine);
            }
            String appendText = "";
            if (index != -1)
            {
                appendText = " - " + dictionaryIdList[index];
            }
            map.put("langs", Utility.convertLangCodeToXMLString(this, word.dataLang) + " -> " + Utility.convertLangCodeToXMLString(this, word.transLang) + appendText);
            map.put("data", word.data);
            map.put("trans", word.trans);
            map.put("searchEngine", word.searchEngine);
            log("id = " + word.id);
            log("data = " + word.data);
            mBookmarkList.add(map);
        }
    }

    /**
     * An empty list returns without touching the database; otherwise the bookmarks are removed
     * first and then their tags.
     */
    private void removeWordsFromDB(ArrayList<DictWordField> removeWordList)
    {
        log("removeWordsFromDB");
        if (removeWordList.size() == 0)
        {
            return;
        }
        mDbHelper.removeBookmarks(removeWordList);
        mDbHelper.removeBookmarkTag(removeWordList);
    }

    /**
     * For each removed word, the scan drops the first entry of bookmarks whose id field is == to
     * the removed word's id. Setting i to the size ends that scan right after the removal, so the
     * loop never reads a shifted index. The rows are then rebuilt from the shortened list so both
     * lists stay aligned. An empty list returns before anything changes.
     */
    private void removeWordsFromList(ArrayList<DictWordField> removeWordList)
    {
        log("removeWordsFromList");
        if (removeWordList.size() == 0)
        {
            return;
        }
        for(DictWordField removeWord:removeWordList){
           for(int i = 0;i < bookmarks.size();i++){
               DictWordField oriword = bookmarks.get(i);
               if(oriword.id == removeWord.id){
                   i = bookmarks.size();
                   bookmarks.remove(oriword);
               }
           }
        }
        addWordsToList(bookmarks);
    }

    /**
     * Clears first so ids from an earlier list do not linger, then marks every loaded bookmark's
     * id as checked. Finally it enables delete and share and redraws the checkboxes.
     */
    private void checkAllWords()
    {
        checkStatusBundle.clear();
        for (DictWordField word : bookmarks)
        {
            Log.d("20180928alexLoga","String.valueOf(word.id): "+word.id);
            checkStatusBundle.putBoolean(String.valueOf(word.id), true);
        }
        showFuncBtn(true);
        refreshListView();
    }

    /**
     * Clears every check, disables delete and share and redraws the rows.
     */
    private void cancelallWords()
    {
        checkStatusBundle.clear();
        showFuncBtn(false);
        refreshListView();
    }

    /**
     * pos indexes bookmarks. Checking stores the id and unchecking removes it, so the Bundle size
     * counts checked words. Example: with three bookmarks and two checked, checking the third
     * gives size 3, equal to the list size, so select-all switches to its select-nothing icon.
     * Unchecking the last checked word gives size 0, which disables delete and share and resets
     * select-all.
     */
    private void updateCheckStatusList(int pos, boolean isChecked)
    {
        log("updateCheckStatusList");
        log("pos = " + pos);
        log("isChecked = " + isChecked);
        DictWordField word = bookmarks.get(pos);
        log("id = " + word.id);
        if (isChecked)
        {
            checkStatusBundle.putBoolean(String.valueOf(word.id), isChecked);
        }
        else
        {
            checkStatusBundle.remove(String.valueOf(word.id));
        }
        if (checkStatusBundle.size() == 0)
        {
            showFuncBtn(false);
            selectAll.setTag(false);
            selectAll.setImageResource(R.drawable.select_all_selector);
        }
        else
        {
            if (checkStatusBundle.size() == bookmarks.size())
            {
                selectAll.setTag(true);
                selectAll.setImageResource(R.drawable.select_nothing_selector);
            }
            showFuncBtn(true);
        }
    }

    /**
     * Walks bookmarks in display order and keeps the words whose id maps to true. getBoolean
     * returns false for an absent key, so unchecked words drop out. Checks on words not in the
     * current bookmarks, such as ones hidden by a search, are not included.
     */
    private ArrayList<DictWordField> getCheckedWords()
    {
        ArrayList<DictWordField> checkedWords = new ArrayList<DictWordField>();
        for (DictWordField word : bookmarks)
        {
            if (checkStatusBundle.getBoolean(String.valueOf(word.id)))
            {
                checkedWords.add(word);
            }
        }
        return checkedWords;
    }

    /**
     * Delete and share are always enabled or disabled together.
     */
    private void showFuncBtn(boolean show)
    {
        log("showFuncBtn = " + show);
        mDelete.setEnabled(show);
        mShare.setEnabled(show);
    }

    /**
     * Notifies the adapter once one exists. With no rows, select-all is reset and disabled, every
     * check is cleared, and delete and share are disabled; with rows, select-all is enabled.
     */
    private void refreshListView()
    {
        if (mBookmarkListView != null && mBookmarkAdapter != null)
        {
            mBookmarkAdapter.notifyDataSetChanged();
        }
        if (mBookmarkList.size() == 0)
        {
            selectAll.setTag(false);
            selectAll.setImageResource(R.drawable.select_all_selector);
            selectAll.setEnabled(false);
            checkStatusBundle.clear();
            showFuncBtn(false);
        }
        else
        {
            selectAll.setEnabled(true);
        }
    }

    /**
     * Debug output, sent to the log only while DEBUG is true.
     */
    private void log(String value)
    {
        if (DEBUG)
        {
            Log.d(TAG, value);
        }
    }

    /**
     * Replaces both kinds of slash with underscores, so a word cannot add directory levels to the
     * file name; example: "and/or" becomes "and_or". null stays null, and callers that concatenate
     * it get the text "null" in the name.
     */
    private static String toFileName(String part)
    {
        return part == null ? null : part.replace('/', '_').replace('\\', '_');
    }

    /**
     * Runs a debounced search on every edit and toggles the clear icon.
     */
    TextWatcher mTextWatcher = new TextWatcher()
    {

        String searchString;
        final Handler delaySearchTimer = new Handler();
        final Runnable delaySearchRunnable = new Runnable() {
            public void run() {
                log("searchString = " + searchString);
                new SearchTask(searchString).execute();
            }
        };

        // Example: typing "cat" quickly posts three runnables, and each new one cancels the last,
        // so only the search for "cat" runs. searchString is read when the runnable fires, so the
        // search always uses the latest text. Emptying the field also clears the composition and
        // closes the drop-down.
        public void afterTextChanged(Editable s)
        {
            // Debounce: search only after typing pauses for 150 ms
            searchString = s.toString();
            delaySearchTimer.removeCallbacks(delaySearchRunnable);
            delaySearchTimer.postDelayed(delaySearchRunnable, 150);
            if (searchString.isEmpty())
            {
                searchText.clearComposingText();
                searchText.dismissDropDown();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Reads the field itself rather than s. Text present shows the clear icon on the
            // right, and empty text leaves only the left icon.
            String string = searchText.getText().toString();
            if (string != null && string.length() > 0) {
                searchText.setCompoundDrawables(mSearchTextLeftDrawable, null, mSearchTextRightDrawable, null);
            } else {
                searchText.setCompoundDrawables(mSearchTextLeftDrawable, null, null, null);
            }
        }
    };

    /**
     * Captured once in init. setCompoundDrawables reuses the bounds these drawables already had as
     * compound drawables of the field.
     */
    private Drawable mSearchTextLeftDrawable = null;
    private Drawable mSearchTextRightDrawable = null;

    /**
     * Reports taps on a TextView's right compound drawable. The drawable is taken once, in the
     * constructor, so the listener must be built while the icon is still set; initClick builds it
     * before removing the icon.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
        Drawable drawable;
        private int fuzz = 10;

        public RightDrawableOnTouchListener(TextView tv) {
            final Drawable[] drawables = tv.getCompoundDrawables();
            if (drawables != null && drawables.length == 4) {
                this.drawable = drawables[2];
            }
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Only ACTION_DOWN with a captured drawable is tested. The hit zone runs horizontally
            // from the width minus the drawable width minus fuzz, to the width minus the right
            // padding plus fuzz. Vertically it covers the padded height, widened by fuzz. Example:
            // width 600, drawable 40, right padding 20 and fuzz 10 accept x from 550 to 590.
            // Misses return false so normal editing continues.
            if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final Rect bounds = drawable.getBounds();
                if (x >= (v.getWidth() - bounds.width() - fuzz) && x <= (v.getWidth() - v.getPaddingRight() + fuzz) &&
                        y >= (v.getPaddingTop() - fuzz) && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)){
                    return onDrawableTouch(event);
                }
            }
            return false;
        }

        public abstract boolean onDrawableTouch(final MotionEvent event);
    }

    /**
     * Final and assigned in the constructor; it receives import results from onCreate and
     * LoadTask.
     */
    final Handler mBookmarkHandler;

    /**
     * Shows the load dialog, then in the background imports any given files and loads the
     * bookmarks in the stored sort order. Rows and adapter are rebuilt afterwards on the UI
     * thread. Without files it only reloads.
     */
    class LoadTask extends AsyncTask<Object, Object, Object>
    {
        Context context;
        String[] bookmarkList = null;

        public LoadTask(Context context, String[] bookmarkList)
        {
            super();
            this.context = context;
            this.bookmarkList = bookmarkList;
        }

        protected void onPreExecute() {
            mImportBookMarkPD.show();
            // isLoading stays true until onPostExecute, which keeps onResume from starting a
            // second load.
            isLoading = true;
        }

        protected Object doInBackground(Object... arg)
        {
            if (bookmarkList != null)
            {
                log("******** importBookFiles : bookmarkList = " + bookmarkList + " length = " + bookmarkList.length);
                boolean bookResult = true;
                int bookFileExistCount = 0;
                int length = bookmarkList.length;
                String importFiles = "";
                // Null or empty names are skipped, but they still end up in importFiles, which
                // always holds the last array entry. Once addBookmark fails, the inner loop
                // breaks, and for every later word the false flag short-circuits addBookmark, so
                // no further word from any file is added. Example: if file A fails on its second
                // word, file B's first word is not added and its loop breaks at once.
                for (int i = 0; i < length; i++)
                {
                    String fileName = bookmarkList[i];
                    importFiles = fileName;
                    if (fileName == null || fileName.isEmpty())
                    {
                        continue;
                    }
                    bookFileExistCount++;
                    log("File Path: " + fileName);
                    ArrayList<DictWordField> words = ExchangeFile.readFile(fileName);
                    for (DictWordField word : words)
                    {
                        log("******** word.id = " + word.id);
                        log("******** word.data = " + word.data);
                        log("******** word.dataLang = " + word.dataLang);
                        log("******** word.transLang = " + word.transLang);
                        log("******** word.searchEngine = " + word.searchEngine);
                        log("******** word.webContent = " + word.webContent);

                        log(" RESULT_OK : add Bookmark : engine = " + word.searchEngine + " check result = " + word.searchEngine.toLowerCase().equals("dreye"));
                        // Any case of "dreye" is stored as "Dr.Eye"; other engine names are stored
                        // as read.
                        if (word.searchEngine.toLowerCase().equals("dreye"))
                        {
                            word.searchEngine = "Dr.Eye";
                        }
                        log(" before addBookmark, word.searchEngine = " + word.searchEngine);
                        log("******** word.id = " + word.id);
                        log("******** word.data = " + word.data);
                        if (bookResult && mDbHelper.addBookmark(word))
                        {
                            bookResult = true;
                        }
                        else
                        {
                            bookResult = false;
                        }
                        log("addBookmark result = " + bookResult);
                        if (!bookResult)
                        {
                            break;
                        }
                    }
                }
                // Sent only when at least one non-empty name was processed, with the same message
                // code and keys as the onCreate import.
                if (bookFileExistCount > 0 && mBookmarkHandler != null)
                {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ResultCode", bookResult);
                    bundle.putString("ImportFile", importFiles);
                    Message bookmarkList = mBookmarkHandler.obtainMessage();
                    bookmarkList.what = 5716243;
                    bookmarkList.setData(bundle);
                    mBookmarkHandler.sendMessage(bookmarkList);
                }
            }



            // Maps the stored preference to a sort type and its default direction: 0 is alphabet
            // ascending, 1 is create time descending and 2 is last used time descending. Each load
            // resets the direction, so a direction flipped in SortTask reverts on the next resume.
            // Any other index keeps the previous type and direction.
            mCurrentSortIndex = Settings.getBookmarkSortPref();
            switch (mCurrentSortIndex)
            {
                case 0:
                    mCurrentSortType = 0;
                    sortByAlphabetOnAscend = true;
                    mCurrentSortOnAscend = sortByAlphabetOnAscend;
                    break;
                case 1:
                    mCurrentSortType = 1;
                    sortByCreateTimeOnAscend = false;
                    mCurrentSortOnAscend = sortByCreateTimeOnAscend;
                    break;
                case 2:
                    mCurrentSortType = 2;
                    sortByLastUsedTimeOnAscend = false;
                    mCurrentSortOnAscend = sortByLastUsedTimeOnAscend;
                    break;
            }
            // bookmarks is replaced on the background thread; mBookmarkList is rebuilt in
            // onPostExecute, on the UI thread.
            bookmarks = mDbHelper.getAllBookmarks(mCurrentSortType, mCurrentSortOnAscend);

            return null;
        }

        /**
         * Rows are rebuilt from the new bookmarks, and a new BookmarkAdapter receives the rows,
         * the records, the shared check Bundle and mHandler. The sort button is enabled when there
         * are rows, and the load dialog closes last.
         */
        protected void onPostExecute(Object result)
        {
            addWordsToList(bookmarks);
            setNoBookmarkTextShow();
            Log.d("20180928alexLoga","onPostExecute bookmarks: "+bookmarks.size()+" mBookmarkList.size(): "+mBookmarkList.size());
            mBookmarkAdapter = new BookmarkAdapter(Bookmark.this, mBookmarkList, bookmarks, checkStatusBundle, mHandler);
            mBookmarkListView.setAdapter(mBookmarkAdapter);
            if (!mBookmarkList.isEmpty())
            {
                mSortMechanismIB.setEnabled(true);
                mSortMechanismIB.setVisibility(View.VISIBLE);
            }
            isLoading = false;
            if (mImportBookMarkPD != null && mImportBookMarkPD.isShowing())
                mImportBookMarkPD.dismiss();
        }
    }

    /**
     * Saves each word's webContent as an HTML file under Const.BOOKMARK_DIR while holding a
     * partial wake lock, and updates mSavePD with the progress. When share is set, it shares the
     * files afterwards.
     */
    public class SaveTask extends AsyncTask<String, Integer, String>
    {
        ArrayList<DictWordField> words;
        boolean share;
        String tempText = "";
        Activity activity;

        /**
         * Acquired in onPreExecute and released in onPostExecute, keeping the CPU awake for the
         * whole save.
         */
        PowerManager.WakeLock wl;

        public SaveTask(Activity ctx, ArrayList<DictWordField> arrayList, boolean share)
        {
            activity = ctx;
            words = arrayList;
            this.share = share;
        }

        protected void onPreExecute()
        {
            tempText = editText.getText().toString();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();
            mSavePD.show();
        }

        protected String doInBackground(String... s)
        {
            // A single word is saved under the text typed in editText; several words each go to
            // data_trans.html through toFileName.
            if (words.size() == 1 && editText != null)
            {
                String filename = Const.BOOKMARK_DIR + tempText + ".html";
                Utility.save(activity, words.get(0).webContent, filename);
                progressUpdate(100, filename);
            }
            else
            {
                for (DictWordField word : words)
                {
                    String filename = Const.BOOKMARK_DIR + toFileName(word.data) + "_" + toFileName(word.trans) + ".html";
                    Utility.save(activity, word.webContent, filename);
                    // Progress is the word's index over the word count, so four words report 0,
                    // 25, 50 and 75.
                    progressUpdate((int) ((float) (words.indexOf(word)) / (float) (words.size()) * 100), filename);
                }
            }
            return null;
        }

        public void progressUpdate(int progress, String filename)
        {
            log("progress = " + progress);
            publishProgress(progress);
        }

        /**
         * Runs on the UI thread after publishProgress, so the dialog can be touched here.
         */
        protected void onProgressUpdate(Integer... progress)
        {
            mSavePD.setProgress(progress[0]);
        }

        protected void onPostExecute(String result)
        {
            // The shared paths follow the same naming rules as doInBackground, index by index. The
            // text lists each checked word with its translation on its own line. Those words are
            // saved again before Utility.shareFiles sends the text and the paths together.
            if (share)
            {
                String[] stringList = new String[words.size()];

                if (words.size() == 1 && editText != null)
                {
                    String filename = Const.BOOKMARK_DIR + editText.getText().toString() + ".html";
                    stringList[0] = filename;
                }
                else
                {
                    for (DictWordField word : words)
                    {
                        String filename = Const.BOOKMARK_DIR + toFileName(word.data) + "_" + toFileName(word.trans) + ".html";
                        stringList[words.indexOf(word)] = filename;
                    }
                }

                String text = "";
                ArrayList<DictWordField> checkedWords = getCheckedWords();
                for (DictWordField word : checkedWords)
                {
                    String filename = Const.BOOKMARK_DIR + toFileName(word.data) + "_" + toFileName(word.trans) + ".html";
                    Utility.save(Bookmark.this, word.webContent, filename);
                    text += getString(R.string.engine_dict_title) + " : " + word.data + "\t" + getString(R.string.engine_trans_title) + " : " + word.trans + "\n";
                }
                Utility.shareFiles(Bookmark.this, text, stringList);
            }
            // The wake lock and the dialog are released whether or not anything was shared, and
            // the toast names the save folder.
            wl.release();
            mSavePD.dismiss();
            Toast.makeText(activity, getResources().getString(R.string.bookmark_save_complete) + Const.BOOKMARK_DIR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the given words from the database in the background. The in-memory list, the
     * empty-state view and the check Bundle are then updated on the UI thread.
     */
    class RemoveTask extends AsyncTask<Object, Object, Object>
    {
        ArrayList<DictWordField> words;
        Context context;

        public RemoveTask(Context context, ArrayList<DictWordField> checkedWords)
        {
            super();
            this.context = context;
            words = checkedWords;
        }

        protected void onPreExecute()
        {
            mRemovePD.show();
        }

        protected Object doInBackground(Object... arg)
        {
            // Rows are removed from the database here, off the UI thread. The in-memory list and
            // the adapter are updated in onPostExecute.
            removeWordsFromDB(words);
            return null;
        }

        /**
         * Checks are cleared after the removal because the checked words are now gone.
         */
        protected void onPostExecute(Object result)
        {
            removeWordsFromList(words);
            setNoBookmarkTextShow();
            checkStatusBundle.clear();
            // Dismiss progress dialog
            mRemovePD.dismiss();
        }
    }

    /**
     * Shares the checked words either as text plus HTML files (whichAction 0) or as one exchange
     * file (whichAction 1). path is fixed when the task is constructed, from Const.EXCHANGE_DIR,
     * the current date and .ppbm.
     */
    class ShareTask extends AsyncTask<Object, Object, Object>
    {
        ArrayList<DictWordField> words;
        Context context;
        int whichAction = -1;
        String path = Const.EXCHANGE_DIR + Utility.getCurrentDate() + ".ppbm";
        String data = "";

        public ShareTask(Context context, ArrayList<DictWordField> checkedWords, int whichAction)
        {
            super();
            this.context = context;
            words = checkedWords;
            this.whichAction = whichAction;
        }

        protected void onPreExecute()
        {
            mRefreshTaskPD.show();
        }

        protected Object doInBackground(Object... arg)
        {
            switch (whichAction)
            {
                case 0:
                    // Each word is saved as data_trans.html, and one line per word is appended to
                    // data in the form: title, colon, word, tab, title, colon, translation.
                    for (DictWordField word : words)
                    {
                        String filename = Const.BOOKMARK_DIR + toFileName(word.data) + "_" + toFileName(word.trans) + ".html";
                        Utility.save(context, word.webContent, filename);
                        data += getString(R.string.engine_dict_title) + " : " + word.data + "\t" + getString(R.string.engine_trans_title) + " : " + word.trans + "\n";
                    }
                    break;
                case 1:
                    ExchangeFile.createFile(path, words);
                    break;
            }
            return null;
        }

        /**
         * AsyncTask makes fields written in doInBackground visible here, so data and path are
         * ready when the share Intent is built.
         */
        protected void onPostExecute(Object result)
        {
            switch (whichAction)
            {
                case 0:
                    Utility.shareText(context, getString(R.string.share_bookmark_text_title), data);
                    break;
                case 1:
                    Utility.shareFile(context, path);
                    break;
            }
            mRefreshTaskPD.dismiss();
        }
    }

    /**
     * Redraws from the current bookmarks without querying the database; it is used after a row tap
     * reorders the list in memory.
     */
    class RefreshTask extends AsyncTask<Object, Object, Object>{
        public RefreshTask(){
            super();
        }

        protected void onPreExecute() {
            mRefreshTaskPD.show();
        }

        /**
         * No background work happens here; the task only runs the rebuild after the dialog shows.
         */
        protected Object doInBackground(Object... arg)
        {
            return null;
        }

        protected void onPostExecute(Object result)
        {
            addWordsToList(bookmarks);
            setNoBookmarkTextShow();
            // Dismiss progress dialog
            mRefreshTaskPD.dismiss();
        }
    }

    /**
     * Queries the bookmarks matching searchString in the current sort type and direction. An empty
     * string, as sent by the clear icon, goes through the same query. checkStatusBundle is kept,
     * so checks recorded by word id survive a search.
     */
    class SearchTask extends AsyncTask<Object, Object, Object>
    {
        String searchString ="";
        public SearchTask(String searchString){
            super();
            this.searchString = searchString;
        }

        protected void onPreExecute() {
            mRefreshTaskPD.show();
        }

        protected Object doInBackground(Object... arg)
        {
            bookmarks = mDbHelper.searchBookmark(searchString, mCurrentSortType, mCurrentSortOnAscend);
            return null;
        }

        protected void onPostExecute(Object result)
        {
            addWordsToList(bookmarks);
            setNoBookmarkTextShow();
            mBookmarkAdapter = new BookmarkAdapter(Bookmark.this, mBookmarkList, bookmarks, checkStatusBundle, mHandler);
            mBookmarkListView.setAdapter(mBookmarkAdapter);
            // Dismiss progress dialog
            mRefreshTaskPD.dismiss();
        }
    }

    /**
     * Applies a sort choice from the dialog and reloads all bookmarks in that order.
     */
    class SortTask extends AsyncTask<Object, Object, Object>
    {
        Context context;
        int sortType;

        public SortTask(Context context, int sortType)
        {
            super();
            this.context = context;
            this.sortType = sortType;
        }

        protected void onPreExecute()
        {
            mSortTaskPD.show();
        }

        protected Object doInBackground(Object... arg)
        {
            // Choosing the current sort again toggles its direction
            switch (sortType)
            {
                // Example: with alphabetical ascending active, choosing alphabet again makes it
                // descending. Choosing create time while any other sort is active starts it
                // descending (false).
                case 0:
                    if (mCurrentSortType == 0)
                    {
                        sortByAlphabetOnAscend = !sortByAlphabetOnAscend;
                    }
                    else
                    {
                        mCurrentSortType = 0;
                        sortByAlphabetOnAscend = true;
                    }
                    mCurrentSortOnAscend = sortByAlphabetOnAscend;
                    break;
                case 1:
                    if (mCurrentSortType == 1)
                    {
                        sortByCreateTimeOnAscend = !sortByCreateTimeOnAscend;
                    }
                    else
                    {
                        mCurrentSortType = 1;
                        sortByCreateTimeOnAscend = false;
                    }
                    mCurrentSortOnAscend = sortByCreateTimeOnAscend;
                    break;
                case 2:
                    if (mCurrentSortType == 2)
                    {
                        sortByLastUsedTimeOnAscend = !sortByLastUsedTimeOnAscend;
                    }
                    else
                    {
                        mCurrentSortType = 2;
                        sortByLastUsedTimeOnAscend = false;
                    }
                    mCurrentSortOnAscend = sortByLastUsedTimeOnAscend;
                    break;
            }
            log("mCurrentSortType = " + mCurrentSortType);
            log("mCurrentSortOnAscend = " + mCurrentSortOnAscend);
            bookmarks = mDbHelper.getAllBookmarks(mCurrentSortType, mCurrentSortOnAscend);
            return null;
        }

        /**
         * A fresh adapter is set so the rows show the newly ordered list.
         */
        protected void onPostExecute(Object result)
        {
            addWordsToList(bookmarks);
            setNoBookmarkTextShow();
            mBookmarkAdapter = new BookmarkAdapter(Bookmark.this, mBookmarkList, bookmarks, checkStatusBundle, mHandler);
            mBookmarkListView.setAdapter(mBookmarkAdapter);
            mSortTaskPD.dismiss();
        }
    }


    /**
     * An ArrayAdapter over the display rows that also implements SectionIndexer, grouping rows by
     * the upper-cased first letter of their word. The section maps are rebuilt on construction and
     * on each notifyDataSetChanged.
     */
    class IndexAdapter extends ArrayAdapter implements SectionIndexer
    {
        private String[] sections;
        private HashMap<Integer, Integer> sectionToPosition = new HashMap<Integer, Integer>();
        private HashMap<Integer, Integer> positionToSection = new HashMap<Integer, Integer>();
        private Context context;
        private int layoutResourceId;
        private ArrayList<HashMap<String, String>> data;

        public IndexAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data)
        {
            super(context, layoutResourceId, data);
            log("IndexAdapter");
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            calculateSectionsAndPositions();
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            log("getView");
            log("pos = " + position);
            Holder holder;

            // Views are inflated once and their children cached in a Holder tag, so recycled views
            // reuse them.
            if (convertView == null)
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
                holder = new Holder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                holder.langsText = (TextView) convertView.findViewById(R.id.item_langs);
                holder.dataText = (TextView) convertView.findViewById(R.id.item_data);
                holder.transText = (TextView) convertView.findViewById(R.id.item_trans);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }
            HashMap<String, String> dataMap = data.get(position);
            holder.langsText.setText(dataMap.get("langs"));
            holder.dataText.setText(dataMap.get("data"));
            holder.transText.setText(dataMap.get("trans"));
            log("SearchEngine : " + dataMap.get("searchEngine") + " langsText = " + dataMap.get("langs") +
                    " data = " + dataMap.get("data") + " trans = " + dataMap.get("trans"));
            // The position is stored on the checkbox because recycled views are rebound to other
            // rows; the listener reads the tag at click time.
            holder.checkBox.setTag(position);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) buttonView.getTag();
                    updateCheckStatusList(pos, isChecked);
                }
            });
            // The checked state comes from checkStatusBundle by word id, guarded in case bookmarks
            // is shorter than the rows.
            if (bookmarks != null && bookmarks.size() > position)
            {
                DictWordField word = bookmarks.get(position);
                boolean isChecked = checkStatusBundle.getBoolean(String.valueOf(word.id));
                log("isChecked = " + isChecked);
                holder.checkBox.setChecked(isChecked);
            }
            return convertView;
        }

        private class Holder
        {
            CheckBox checkBox;
            TextView langsText;
            TextView dataText;
            TextView transText;
        }

        public Object[] getSections() {
            log("getSections");
            for (Object obj : sections)
            {
                log("obj = " + obj);
            }
            return sections;

        }

        /**
         * Returns the first row of the given section.
         */
        public int getPositionForSection(int sectionIndex) {
            log("getPositionForSection");
            log("section = " + sectionIndex + " sectionToPosition = " + sectionToPosition);
            if (sectionToPosition == null)
            {
                return -1;
            }
            int position = sectionToPosition.get(sectionIndex);
            log("position = " + position);
            return position;
        }

        /**
         * Returns the section that contains the given row.
         */
        public int getSectionForPosition(int position) {
            log("getSectionForPosition");
            log("position = " + position + " positionToSection = " + positionToSection);
            if (positionToSection == null)
            {
                return -1;
            }
            int section = positionToSection.get(position);
            log("section = " + section);
            return section;
        }

        /**
         * Sections are recomputed after the base class notifies its observers.
         */
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            log("notifyDataSetChanged");
            calculateSectionsAndPositions();
        }

        // Builds the index of first letters of the word data
        private void calculateSectionsAndPositions()
        {

            // Example: rows banana, apple, bread give sections B and A, with sectionToPosition
            // {0:0, 1:1} and positionToSection {0:0, 1:1, 2:0}. A letter seen earlier keeps its
            // first section even when the rows are not in alphabetical order.
            log("Calculate");
            sectionToPosition.clear();
            positionToSection.clear();
            int section = -1;
            // Outside a search, fewer than two rows hide the sort button.
            if (!inSearch)
            {
                if (data.size() < 2)
                {
                    mSortMechanismIB.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mSortMechanismIB.setVisibility(View.VISIBLE);
                }
            }
            ArrayList<String> sectionList = new ArrayList<String>();
            for (HashMap<String, String> map : data)
            {
                String c = map.get("data").substring(0, 1).toUpperCase();
                int position = data.indexOf(map);
                log("******** c = " + c);
                if (!sectionList.contains(c))
                {
                    sectionList.add(c);
                    section++;
                    sectionToPosition.put(section, position);
                }
                log("******** section = " + section + " position = " + position);
                positionToSection.put(position, section);
            }
            sections = new String[sectionList.size()];
            sections = sectionList.toArray(sections);
        }
    }
}
