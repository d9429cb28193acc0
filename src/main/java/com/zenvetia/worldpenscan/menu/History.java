/*
 * Shows the user's lookup history as a list grouped by date, filters it through a search box,
 * opens a tapped entry in DetailContent, and deletes the entries currently listed. LoadTask reads
 * every history row from DBHelper off the UI thread into the shared histories field.
 * categoryByDate then splits that list into runs of consecutive same-date entries, records where
 * each run starts in categoryIndexes, and builds one SimpleAdapter per run; these become titled
 * sections of mCategoryAdapter. Typing in the search box repeats the same grouping through
 * addWordsToList, using DBHelper.searchHistory results after a 500 ms debounce. Item clicks turn a
 * list position back into an index into histories through categoryIndexes, so both must come from
 * the same grouping pass.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.model.HistoryWordField;
import com.zenvetia.worldpenscan.utility.DBHelper;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * onCreate wires the screen in the order init, initClick, setActionbar. onResume reloads the full
 * history each time the screen is resumed, and onDestroy closes the DBHelper opened in init.
 */
public class History extends Activity {
    private static final String TAG = "History";
    private static final boolean DEBUG = false;
    private TextView mNoHistoryTV;
    private ListView listView;
    private ImageButton deleteBtn;

    /**
     * Opened in init and closed in onDestroy; it is used from the UI thread and from LoadTask's
     * worker thread.
     */
    private DBHelper mDbHelper;
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    /**
     * The entries whose rows are currently shown, in row order. LoadTask replaces it with all
     * history and the search runnables with filtered results. Item clicks and the delete button
     * act on whatever it holds at that moment, so after a search, delete removes only the matching
     * entries.
     */
    private ArrayList<HistoryWordField> histories = null;

    /**
     * Holds the histories index where each date group starts, followed by a final sentinel equal
     * to histories.size(); for example dates [d1, d1, d2] give [0, 2, 3]. It is rebuilt on every
     * categoryByDate call.
     */
    private ArrayList<Integer> categoryIndexes = new ArrayList(); // Used to record which positions should be categories

    // for edit text search
    private AutoCompleteTextView mSearchText = null;

    private Bundle checkStatusBundle = new Bundle();
    /**
     * Left and right compound drawables read from the layout in init; the right one acts as the
     * clear-text icon and is shown only while the box has text.
     */
    private Drawable mSearchTextLeftDrawable = null;
    private Drawable mSearchTextRightDrawable = null;
    /**
     * Debounced search watcher: every edit toggles the clear icon and reschedules one DB query on
     * the main thread, so only the last edit within 500 ms triggers a search.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        final Handler delaySearchTimer = new Handler();
        String   searchString;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Keeps the clear icon visible only when there is text to clear; the left drawable is
            // always kept.
            if ( mSearchText.getText().toString().length() > 0 )
            {
                mSearchText.setCompoundDrawables(mSearchTextLeftDrawable, null,
                        mSearchTextRightDrawable, null);
            }
            else
            {
                mSearchText.setCompoundDrawables(mSearchTextLeftDrawable, null,
                        null, null);
            }
        }
        // Runs on the main thread 500 ms after the last edit and queries DBHelper with the latest
        // searchString. It reassigns the shared histories field before rebuilding the list, so
        // later clicks and deletes act on the filtered set.
        final Runnable delaySearchRunnable = new Runnable() {
            @Override
            public void run() {
                histories = mDbHelper.searchHistory(searchString, true);
                if (histories != null && histories.size() > 0) {
                    mSearchText.setEnabled(true);
                    deleteBtn.setEnabled(true);
                } else {
                    mSearchText.setEnabled(true);
                    deleteBtn.setEnabled(true);
                }
                // update content
                addWordsToList(histories);
            }
        };
        @Override
        public void afterTextChanged(Editable s) {
            // Saved to the field because the runnable reads it only when it fires. Each edit
            // cancels the pending search and reposts it, so typing three letters quickly runs one
            // query 500 ms after the last letter, not three.
            searchString = s.toString();
            // Restart the pending delayed search
            delaySearchTimer.removeCallbacks(delaySearchRunnable);
            // Delay to search
            delaySearchTimer.postDelayed(delaySearchRunnable, 500);
            // An emptied box also drops composing text and closes the suggestion dropdown; the
            // delayed search still runs with the empty string.
            if (searchString.isEmpty())
            {
                mSearchText.clearComposingText();
                mSearchText.dismissDropDown();
            }
        }
    };

    /**
     * Installed by LoadTask once the adapter is set, replacing the listener with the same logic
     * from initClick.
     */
    OnItemClickListener itemListener = new OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Converts the list position, which includes one title row per date group, back to an
            // index into histories by subtracting one for each group start it lies past. For rows
            // laid out as title, A, B, title, C with categoryIndexes [0, 2, 3], position 4 becomes
            // 3 (past 0), then 2 (past 2), and the loop stops at 3, giving C at index 2.
            for (Integer categoryPosition : categoryIndexes) {
                if (position > categoryPosition) {
                    // If the current position is after the category position,
                    // adjust the position to get the correct item
                    position--;
                } else if (categoryPosition > position)
                    break;
            }

            // The index is valid only while categoryIndexes was built from the same list now held
            // in histories.
            HistoryWordField histroyField = histories.get(position);

            // Copies each field DetailContent is opened with into the intent extras; these keys
            // are what the detail screen receives.
            Bundle bundle = new Bundle();
            bundle.putString("id", histroyField.id);
            bundle.putString("data", histroyField.data);
            bundle.putString("dataLang",
                    histroyField.dataLang);
            bundle.putString("trans", histroyField.trans);
            bundle.putString("transLang",
                    histroyField.transLang);
            bundle.putString("searchEngine",
                    histroyField.searchEngine);
            bundle.putString("webContent",
                    histroyField.webContent);
            bundle.putInt("useLocalTTS",
                    histroyField.useLocalTTS);

            Intent intent = new Intent();
            intent.setClass(History.this, DetailContent.class);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    };
    private ActionBar mActionBar;
    /**
     * Supplies the date header row for each category, reusing a recycled TextView when one is
     * passed back and inflating the title layout otherwise.
     */
    private CategoryAdapter mCategoryAdapter = new CategoryAdapter(this) {
        @Override
        protected View getTitleView(String title, int index, View convertView, ViewGroup parent) {
            TextView v;
            if (convertView == null) {
                v = (TextView) getLayoutInflater().inflate(R.layout.menu_history_category_title, null);
            } else {
                v = (TextView) convertView;
            }
            v.setText(title);
            return v;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_history);
        init();
        initClick();
        setActionbar();
    }

    private void init() {
        mNoHistoryTV = (TextView) findViewById(R.id.no_history_textview);
        listView = (ListView) findViewById(R.id.history_listview);
        // No adapter is set until LoadTask finishes, so the list is empty while the progress
        // dialog shows.
        listView.setAdapter(null);

        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(itemListener);

        log("******** mTextWatcher = " + mTextWatcher);
        mSearchText = (AutoCompleteTextView) findViewById(R.id.history_searchss);
        mDbHelper = new DBHelper(this);

        // All search box wiring is skipped if the layout has no such view.
        if (null != mSearchText) {
            mSearchText
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {

                            // Search or Done only closes the dropdown and keyboard, and consumes
                            // the action; filtering itself is driven by the text watcher. Other
                            // actions return false so default handling runs.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH
                                    || actionId == EditorInfo.IME_ACTION_DONE) {
                                mSearchText.dismissDropDown();
                                ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
                                        .hideSoftInputFromWindow(
                                                mSearchText.getWindowToken(), 0);
                                return true;
                            }

                            return false;
                        }
                    });

            mSearchText
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Gaining focus forces the keyboard open and losing focus hides it;
                            // the dropdown is closed in both cases.
                            if (v == mSearchText) {
                                mSearchText.dismissDropDown();
                                if (hasFocus) {
                                    InputMethodManager imm = (InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE));
                                    imm.showSoftInput(mSearchText,
                                            InputMethodManager.SHOW_FORCED);
                                } else {
                                    ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
                                            .hideSoftInputFromWindow(
                                                    mSearchText.getWindowToken(),
                                                    0);
                                }
                            }
                        }
                    });

            // Reads the left and right drawables (indices 0 and 2) before the calls below change
            // them; the text watcher later restores the right one as the clear icon.
            Drawable temp[] = mSearchText.getCompoundDrawables();

            mSearchTextLeftDrawable = temp[0];
            mSearchTextRightDrawable = temp[2];

            mSearchText.addTextChangedListener(mTextWatcher);
            // The listener takes the right drawable in its constructor, so it has to be built
            // while that drawable is still set, before the setCompoundDrawables call below removes
            // it.
            mSearchText
                    .setOnTouchListener(new RightDrawableOnTouchListener(
                            mSearchText) {
                        @Override
                        public boolean onDrawableTouch(final MotionEvent event) {
                            ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
                                    .hideSoftInputFromWindow(
                                            mSearchText.getWindowToken(), 0);
                            String searchString = mSearchText.getText()
                                    .toString();
                            // Only a non-empty box is cleared and the touch consumed; with an
                            // empty box it returns false and the text view handles the touch
                            // normally. setText("") also fires the text watcher, which schedules
                            // its own empty search.
                            if (searchString != null && !searchString.isEmpty()) {
                                mSearchText.clearComposingText();
                                mSearchText.setText("");
                                Handler delaySearchTimer = new Handler();
                                final Runnable delaySearchRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reloads with an empty query. Unlike the watcher's
                                        // runnable, it disables the search box and delete button
                                        // when nothing comes back.
                                        histories = mDbHelper.searchHistory("",
                                                true);
                                        if (histories != null && histories.size() > 0) {
                                            mSearchText.setEnabled(true);
                                            deleteBtn.setEnabled(true);
                                        } else {
                                            mSearchText.setEnabled(false);
                                            deleteBtn.setEnabled(false);
                                        }
                                        // update content
                                        addWordsToList(histories);
                                    }
                                };
                                delaySearchTimer.removeCallbacks(delaySearchRunnable);
                                // Delay to search
                                delaySearchTimer.postDelayed(delaySearchRunnable, 500);
                                return true;
                            }
                            return false;
                        }
                    });

            // Starts with the clear icon hidden, since the box is empty.
            mSearchText.setCompoundDrawables(mSearchTextLeftDrawable, null,
                    null, null);
        }
    }

    private void initClick() {
        // Any press on the list shows the delete button and hides the keyboard; it returns false
        // so scrolling and item clicks still go through.
        listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteBtn.setVisibility(View.VISIBLE);
                    ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
                            .hideSoftInputFromWindow(
                                    mSearchText.getWindowToken(), 0);
                }
                return false;
            }
        });
        // Uses the same position mapping as itemListener; LoadTask replaces this listener with
        // itemListener when it installs the adapter.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                for (Integer categoryPosition : categoryIndexes) {
                    if (position > categoryPosition) {
                        // If the current position is after the category position,
                        // adjust the position to get the correct item
                        position--;
                    } else if (categoryPosition > position)
                        break;
                }

                HistoryWordField histroyField = histories.get(position);

                Bundle bundle = new Bundle();
                bundle.putString("id", histroyField.id);
                bundle.putString("data", histroyField.data);
                bundle.putString("dataLang",
                        histroyField.dataLang);
                bundle.putString("trans", histroyField.trans);
                bundle.putString("transLang",
                        histroyField.transLang);
                bundle.putString("searchEngine",
                        histroyField.searchEngine);
                bundle.putString("webContent",
                        histroyField.webContent);
                bundle.putInt("useLocalTTS",
                        histroyField.useLocalTTS);

                Intent intent = new Intent();
                intent.setClass(History.this, DetailContent.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    private void setActionbar()
    {
        // Null when the window has no action bar; in that case the custom bar with the delete and
        // back controls is built but never shown.
        mActionBar = this.getActionBar();

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout actionbarLayout = (LinearLayout) inflater
                .inflate(R.layout.history_actionbar_layout, null);
        LinearLayout previousLayout = (LinearLayout) actionbarLayout.findViewById(R.id.linearlayout_history_previous);
        deleteBtn = (ImageButton) actionbarLayout.findViewById(R.id.history_clear_button);

        // Disabled until LoadTask finds history; the search paths toggle it afterwards.
        deleteBtn.setEnabled(false);
        OnClickListener clearnBtnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                log("clearnBtnClickListener");
                // Asks for confirmation before deleting; the cancel button or a touch outside
                // dismisses the dialog with no changes.
                AlertDialog.Builder builder = new AlertDialog.Builder(History.this, R.style.ThemeAlertDialog);
                builder.setIcon(R.drawable.app_icon);
                builder.setTitle(R.string.history_remove_title);
                builder.setMessage(R.string.history_delete_message);
                builder.setCancelable(true);

                builder.setPositiveButton( R.string.history_remove_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is shown and dismissed within this same UI-thread
                        // callback, around the synchronous removeHistories call.
                        ProgressDialog pDialog = new ProgressDialog(History.this);
                        pDialog.setCancelable(false);
                        pDialog.setCanceledOnTouchOutside(false);
                        pDialog.setIcon(R.drawable.app_icon);
                        pDialog.setTitle(getString(R.string.history_remove_title));
                        pDialog.setMessage(getString(R.string.history_remove_message));
                        pDialog.show();

                        // remove the currently listed histories
                        if (histories != null && histories.size() > 0) {
                            // Deletes only the entries now held in histories, so after a search it
                            // removes just the filtered matches, not the whole history.
                            mDbHelper.removeHistories(histories);
                        }

                        pDialog.dismiss();

                        // Reloads the full history asynchronously, then clears the search box;
                        // setText("") also triggers the watcher, which 500 ms later rebuilds the
                        // list from searchHistory for an empty query.
                        new LoadTask(History.this).execute();
                        mSearchText.dismissDropDown();
                        mSearchText.clearComposingText();
                        mSearchText.setText("");
                        ((InputMethodManager)(getSystemService( Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(mSearchText.getWindowToken(),0);

                        dialog.dismiss();
                    }
                } );

                builder.setNegativeButton( R.string.Com_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } );

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        };

        deleteBtn.setOnClickListener(clearnBtnClickListener);

        // The back area in the custom bar finishes the Activity.
        previousLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                History.this.finish();
            }
        });

        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(
                    actionbarLayout,
                    new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
            // A transparent icon plus hidden title and home leaves only the custom layout visible
            // in the bar.
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared Global.mIsAppRunning flag while this screen is resumed; onPause clears
        // it.
        Global.mIsAppRunning = true;
        // A new LoadTask runs on every resume, so the list restarts from the full history rather
        // than the last search result.
        new LoadTask(this).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.mIsAppRunning = false;
        // Drops composing text and hides the keyboard before the screen leaves the foreground.
        mSearchText.clearComposingText();
        ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
                .hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the DBHelper created in init.
        mDbHelper.close();
    }

    /**
     * Touch listener that calls onDrawableTouch only for an ACTION_DOWN landing on the view's
     * right compound drawable, widened by fuzz pixels; the subclass decides what that tap does and
     * whether it is consumed.
     */
    public abstract class RightDrawableOnTouchListener implements
            OnTouchListener {
        /**
         * Tolerance in pixels added around the hit area on each side.
         */
        private int fuzz = 10;
        Drawable drawable;

        public RightDrawableOnTouchListener(TextView view) {
            super();
            Drawable[] drawables = view.getCompoundDrawables();
            // Index 2 of getCompoundDrawables is the right drawable; if none is set, drawable
            // stays null and onTouch never triggers.
            if (drawables != null && drawables.length == 4) {
                this.drawable = drawables[2];
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && drawable != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Rect bounds = drawable.getBounds();
                // The hit box runs from the drawable's left edge to the right padding edge, and
                // over the padded height, each side widened by fuzz. With width 400, drawable
                // width 40, right padding 10 and fuzz 10, x must lie from 350 to 400.
                if (x >= (v.getWidth() - bounds.width() - fuzz)
                        && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
                        && y >= (v.getPaddingTop() - fuzz)
                        && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {
                    return onDrawableTouch(event);
                }
            }
            // Touches outside the box return false so the view handles them as usual.
            return false;
        }

        public abstract boolean onDrawableTouch(final MotionEvent event);

    }

    /**
     * Loads the full history off the UI thread behind a modal progress dialog, then rebuilds the
     * grouped list on the UI thread. It is started from onResume and after a deletion.
     */
    class LoadTask extends AsyncTask<Object, Object, Object> {
        ProgressDialog pd;
        Context context;

        public LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            pd = ProgressDialog
                    .show(context, context
                            .getString(R.string.history_load_title), context
                            .getString(R.string.history_load_message), true,
                            false);
        }

        /**
         * Runs on a worker thread and writes the shared histories field, which onPostExecute then
         * reads on the UI thread.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // 歷史紀錄
            histories = mDbHelper.getAllHistoryWords();
            for (HistoryWordField field : histories) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Old sections are cleared before the new list is handed over, so no stale category
            // remains.
            mCategoryAdapter.removeAllEntries();
            mCategoryAdapter.setHistories(histories);
            if (histories != null && histories.size() > 0) {
                mSearchText.setEnabled(true);
                deleteBtn.setEnabled(true);
                mNoHistoryTV.setVisibility(View.GONE);
            } else {
                mSearchText.setEnabled(false);
                deleteBtn.setEnabled(false);
                mNoHistoryTV.setVisibility(View.VISIBLE);
            }
            // Grouping also rebuilds categoryIndexes, which the loop below and later item clicks
            // rely on.
            ArrayList<SimpleAdapter> categorys = categoryByDate(histories);

            // Each adapter's index in the returned list equals its group number, so
            // categoryIndexes at that index is the group's first entry. That entry's date becomes
            // the section title.
            for (SimpleAdapter adapter : categorys) {
                int adpIndex = categorys.indexOf(adapter);
                int pos = categoryIndexes.get(adpIndex);
                HistoryWordField historyField = histories.get(pos);
                String category = Utility.convertToYYMMDD(historyField.createTime);

                mCategoryAdapter.addCategory(category, adapter);
            }

            log("******** LoadTask done");

            // The adapter and click listener are installed only now, once the data is ready.
            listView = (ListView) findViewById(R.id.history_listview);
            listView.setAdapter(mCategoryAdapter);
            listView.setOnItemClickListener(itemListener);
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Splits histories into runs of consecutive entries whose Utility.convertToYYMMDD strings are
     * equal. One date in two separated runs yields two groups, so the list needs to be ordered by
     * time to get one group per day. It returns one SimpleAdapter per run, in order, and rebuilds
     * categoryIndexes as a side effect; an empty list yields no adapters and categoryIndexes [0].
     */
    private ArrayList<SimpleAdapter> categoryByDate(ArrayList<HistoryWordField> histories) {
        ArrayList<SimpleAdapter> SimpleAdapterWithCategory = new ArrayList<SimpleAdapter>();
        categoryIndexes.clear();
        int categoryCount = 0;
        // Starts empty so the first entry always opens a new group.
        String lastTime = "";
        for (HistoryWordField field : histories) {
            String dateTime = Utility.convertToYYMMDD(field.createTime);
            if (!lastTime.equals(dateTime)) {

                // Set category position
                categoryIndexes.add(histories.indexOf(field));
                lastTime = dateTime;
                categoryCount++;
            }
        }

        // This sentinel end index lets group i span categoryIndexes[i] up to categoryIndexes[i+1].
        // For [0, 2, 3], group 0 holds entries 0 and 1 and group 1 holds entry 2.
        categoryIndexes.add(histories.size());

        for (int i = 0; i < categoryCount; i++) {
            ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
            // The langs, data and trans keys of each row map bind to the item layout's three text
            // views; searchEngine is stored in the map but not bound.
            SimpleAdapter sa = new SimpleAdapter(this, aList,
                    R.layout.menu_history_item, new String[] { "langs", "data",
                    "trans" }, new int[] { R.id.item_langs,
                    R.id.item_data, R.id.item_trans });
            log("categoryIndexes count = " + categoryIndexes.size() + " i = " + i);
            int start = categoryIndexes.get(i);
            int end = categoryIndexes.get(i+1);
            log("start = " + start + " end = " + end);
            for (int j = start; j < end; j++) {

                HistoryWordField field = histories.get(j);

                HashMap<String, String> hm = new HashMap<String, String>();

                // Create dictionary string like "English - Oxford",
                // dependon on user using whiich dictionary to query
                int dictResId = -1;
                String dictName = "";

                // -1 means no dictionary suffix; a known search engine maps to an index into
                // lang_dictionary_list.
                if (field.searchEngine != null) {
                    dictResId = DetailContent.convertEngineToId(field.searchEngine);
                }

                String[] tempArray4String = getResources().getStringArray(
                        R.array.lang_dictionary_list);
                if (dictResId != -1) {
                    dictName = tempArray4String[dictResId];
                }

                String langsText = "";

                // The label reads "source -> target", with " - " and the dictionary name appended
                // when one was found.
                if (dictResId == -1) {
                    langsText = Utility.convertLangCodeToXMLString(this,
                            field.dataLang)
                            + " -> "
                            + Utility
                            .convertLangCodeToXMLString(this, field.transLang);
                } else {
                    langsText = Utility.convertLangCodeToXMLString(this,
                            field.dataLang)
                            + " -> "
                            + Utility.convertLangCodeToXMLString(this, field.transLang)
                            + " - " + dictName;
                }

                hm.put("langs", langsText);
                hm.put("data", field.data);
                hm.put("trans", field.trans);
                hm.put("searchEngine", field.searchEngine);

                aList.add(hm);
            }
            SimpleAdapterWithCategory.add(sa);
        }
        return SimpleAdapterWithCategory;
    }

     /**
      * Rebuilds the sections from search results the same way LoadTask does; an empty list just
      * clears the adapter and shows the no-history text. Section titles are read from the
      * histories field, so callers pass that same list, as the search runnables do.
      */
     private void addWordsToList(ArrayList<HistoryWordField> histories) {
         if(histories.size() == 0) {
             mNoHistoryTV.setVisibility(View.VISIBLE);
             mCategoryAdapter.removeAllEntries();
         } else {
             mNoHistoryTV.setVisibility(View.GONE);
             mCategoryAdapter.removeAllEntries();
             mCategoryAdapter.setHistories(histories);
             ArrayList<SimpleAdapter> categorys = categoryByDate(histories);
             for (SimpleAdapter adapter : categorys) {
                 int adpIndex = categorys.indexOf(adapter);
                 int pos = categoryIndexes.get(adpIndex);
                 HistoryWordField historyField = this.histories.get(pos);
                 String category = Utility.convertToYYMMDD(historyField.createTime);
                 mCategoryAdapter.addCategory(category, adapter);
                 // Notifies after each added category so the list picks up every section.
                 mCategoryAdapter.notifyDataSetChanged();
             }
         }
    }

    private void refreshListView() {
        mCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * ArrayAdapter over row maps that also provides a fast-scroll index keyed by the first letter
     * of each row's data.
     */
    class  IndexAdapter  extends ArrayAdapter implements SectionIndexer {
        private Context context;
        private int layoutResourceId;
        private ArrayList<HashMap<String, String>> data;

        private String[] sections;
        private HashMap<Integer, Integer> sectionToPosition;
        private HashMap<Integer, Integer> positionToSection;

        /**
         * The context must be an Activity, because getView casts it to obtain a layout inflater.
         */
        public IndexAdapter(Context context, int layoutResourceId,
                        ArrayList<HashMap<String, String>> data) {
            super(context, layoutResourceId, data);
            sectionToPosition = new HashMap<Integer, Integer>();
            positionToSection = new HashMap<Integer, Integer>();
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            calculateSectionsAndPositions();
        }

        @Override
        public void notifyDataSetChanged() {
            // Sections are recomputed after a data change so the index keeps matching the rows.
            super.notifyDataSetChanged();
            calculateSectionsAndPositions();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;

            // View-holder pattern: a newly inflated row caches its child views in its tag, and
            // recycled rows read them back.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new Holder();
                holder.AddorRemoveBookmark = (ImageView) convertView
                        .findViewById(R.id.history_add_or_remove_bookmark);
                holder.langsText = (TextView) convertView
                        .findViewById(R.id.item_langs);
                holder.dataText = (TextView) convertView
                        .findViewById(R.id.item_data);
                holder.transText = (TextView) convertView
                        .findViewById(R.id.item_trans);

                convertView.setTag(holder);
            }
            // 重複使用
            else {
                holder = (Holder) convertView.getTag();
            }

            HashMap<String, String> map = data.get(position);
            holder.langsText.setText(map.get("langs"));
            holder.dataText.setText(map.get("data"));
            holder.transText.setText(map.get("trans"));

            log("SearchEngine : " + map.get("dictName") + " langsText = "
                    + map.get("langs") + " data = " + map.get("data")
                    + " trans = " + map.get("trans"));

            return convertView;
        }

        private class Holder {
            ImageView AddorRemoveBookmark;
            TextView langsText;
            TextView dataText;
            TextView transText;
        }

        @Override
        public Object[] getSections() {
            for (String s : sections) {
            }

            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the first row of the given section.
            return sectionToPosition.get(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            // positionToSection holds entries only for the first row of each section.
            return positionToSection.get(position);
        }

        /**
         * Creates sections and positions
         */
        private void calculateSectionsAndPositions() {
            // Sections are the upper-cased first letters of data, in order of first appearance.
            // For example, rows "apple", "bee", "ant" give sections A and B starting at rows 0 and
            // 1. Every data value must be non-null and non-empty for substring(0, 1).
            sectionToPosition.clear();
            positionToSection.clear();
            ArrayList<String> sectionsList = new ArrayList<String>();

            int sectionCount = 0;

            for (HashMap<String, String> content : data) {
                // Append data to sectionsList
                String firstLetter = content.get("data").substring(0, 1).toUpperCase();
                if (!sectionsList.contains(firstLetter)) {
                    sectionsList.add(firstLetter);

                    // indexOf returns the first equal map, which is this row when all rows differ.
                    int sectionPosition = data.indexOf(content);

                    sectionToPosition.put(sectionCount, sectionPosition);
                    positionToSection.put(sectionPosition, sectionCount);

                    sectionCount++;
                }
            }

            sections = new String[sectionsList.size()];
            sectionsList.toArray(sections);

        }
    }

    /**
     * Writes to logcat only when DEBUG is true; with DEBUG set to false, every call does nothing.
     */
    private void log(String message) {
        if (DEBUG) {
            Log.i(TAG, message);
        }
    }
}
