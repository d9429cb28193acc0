/*
 * Activity screen that lists the installed Lingoes dictionaries, lets the user tick rows and
 * delete them, and imports new .ld2 files picked in a file explorer. ConstructList fills two
 * index-aligned lists, one of entries and one of tick flags, through MyAdapter. Each row's click
 * listener flips a flag and keeps mCheckedCount in step, and the delete button is enabled while
 * that count is above zero. An import starts with startActivityForResult under request code 1010,
 * and onActivityResult turns the result into paths for importDictionaries, which imports on a
 * worker thread behind a progress dialog. The worker reports failures to mHandler, and dismissing
 * the dialog rebuilds the list.
 */
package com.zenvetia.worldpenscan.engine.Lingoes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.blemanager.Global;
import com.zenvetia.dictionaryaar.PreferenceInfoManager;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.StarDict.StarInfo;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;

public class LingoesDictManagement extends Activity {
    private static final String TAG = "LingoesDictManagement";
    private static final boolean DEBUG = true;

    /**
     * What code for messages sent to mHandler when an import pass finishes; importDictionaries
     * sets it and handleMessage checks for it, so both sides must use this one constant.
     */
    public static final int IMPORT_RESULT = 5716243;

    /**
     * Number of ticked rows as counted by the row click listener; it never goes below zero,
     * ConstructList resets it, and it decides whether mDeleteBtn is enabled.
     */
    private int mCheckedCount = 0;
    /**
     * Dictionaries shown in the list, in adapter order; mLingoesDictSelected holds the tick flag
     * at the same index, and MyAdapter's add, clear and remove methods change both lists together
     * so the indexes stay aligned.
     */
    private ArrayList<StarInfo> mLingoesDictList = new ArrayList<StarInfo>();
    private ArrayList<Boolean> mLingoesDictSelected = new ArrayList<Boolean>();

    private ActionBar mActionBar;
    private TextView mNoDictTV;
    private ImageButton mImportBtn = null;
    private ImageButton mDeleteBtn = null;
    private ListView mListView = null;

    private ProgressDialog mProgressDialog = null;
    private MyAdapter mAdapter = null;

    /**
     * Shared LingoesDict from getInstance, used both to delete and to import dictionaries.
     */
    private LingoesDict mLingoesDict = null;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper and
     * can show dialogs in response to messages posted by the import worker thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == IMPORT_RESULT) {
                Bundle b = msg.getData();

                if (b != null) {
                    String filename = b.getString("ImportFile");
                    int code = b.getInt("ResultCode");
                    // obj carries the paths whose import returned a code other than 0 or -1, as
                    // collected by importDictionaries.
                    ArrayList<String> existList = (ArrayList<String>) msg.obj;

                    boolean isNotEmpty = false;
                    if((existList != null) && (!existList.isEmpty())) {
                        isNotEmpty = true;
                    }
                    // The failure dialog appears only when at least one path failed; for example,
                    // two failed paths give a message of two lines, each ending in a newline.
                    if (isNotEmpty) {
                        String list = "";
                        for(int i = 0; i < existList.size(); i++) {
                            String path = existList.get(i);
                            list += path + "\n";
                        }
                        new AlertDialog.Builder(LingoesDictManagement.this)
                                .setTitle(R.string.bookmark_import_fail)
                                .setMessage(list)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        }).show();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lingoesdict_management);
        // init must run before initClick, because initClick attaches listeners to the views and
        // the adapter that init looks up and creates.
        init();
        initClick();
        setActionbar();
    }

    private void init() {
        mCheckedCount = 0;
        mLingoesDict = LingoesDict.getInstance(this);
        // One progress dialog serves every import; neither back nor an outside touch cancels it,
        // so it stays up until the worker thread dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIcon(R.drawable.app_icon);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Dismissal marks the end of an import, so the list is rebuilt here to show newly imported
        // dictionaries.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ConstructList();
                mAdapter.notifyDataSetChanged();
            }
        });
        mNoDictTV = (TextView)findViewById(R.id.no_lingoes_dict_textview);
        mImportBtn = (ImageButton) findViewById(R.id.dictionary_import);
        mDeleteBtn = (ImageButton) findViewById(R.id.dictionary_delete);
        mListView = (ListView) findViewById(R.id.lingoes_dictionaries_listview);
        // The adapter is created before ConstructList runs, because ConstructList fills it.
        mAdapter = new MyAdapter(this);
        mListView.setAdapter(mAdapter);
        mDeleteBtn.setEnabled(false);
        ConstructList();
    }

    private void initClick() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Copies the row's current CheckedTextView state into the selection flag for that
                // position; it does not change mCheckedCount.
                CheckedTextView ctv = v.findViewById(R.id.stardict_dictionary_name);
                boolean isChecked = ctv.isChecked();
                mLingoesDictSelected.set(position, isChecked);
                log("******** after toogled : selected dictionary pos = " + position + " id = " + id + " checked? " + isChecked);
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LingoesDictManagement.this);
                builder.setIcon(R.drawable.app_icon);
                builder.setTitle(R.string.bookmark_delete_title);
                builder.setMessage(R.string.bookmark_delete_message);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // The selected dictionary and the engine mode are read once before
                                // the loop, so each ticked entry is compared against the values as
                                // they were when the user confirmed.
                                PreferenceWPSManager manager = PreferenceWPSManager.getInstance(LingoesDictManagement.this);
                                String oldLingoesDictFileName = manager.getLingoesDictFileName();
                                String oldLingoesDictFilePath = manager.getLingoesDictFilePath();

                                PreferenceInfoManager infoManager = PreferenceInfoManager.getInstance(LingoesDictManagement.this);
                                String selectLingoesDictFileName = infoManager.getSelectLingoesDictFileName();
                                String selectLingoesDictFilePath = infoManager.getSelectLingoesDictFilePath();
                                String selectLingoesDictName = infoManager.getSelectLingoesDictName();
                                int engineMode = infoManager.getEngineMode();
                                // Walks the flags by index; mLingoesDictList has the same length,
                                // so position i in both lists refers to the same dictionary.
                                for(int i = 0; i < mLingoesDictSelected.size(); i++) {
                                    StarInfo starInfo = mLingoesDictList.get(i);
                                    log("delete dictionary : " + starInfo.mStarDictName);
                                    boolean checked = mLingoesDictSelected.get(i);
                                    if(checked) {
                                        boolean delete = mLingoesDict.deleteDict(starInfo);
                                        log("******** dict "  + starInfo.mStarDictName + " deleted? " + delete);
                                        // engine mode 7: the Lingoes dictionary is the active engine
                                        if(engineMode == 7 &&
                                                (starInfo.mStarDictFileName.equalsIgnoreCase(selectLingoesDictFileName) &&
                                                        (starInfo.mStarDictPath.equalsIgnoreCase(selectLingoesDictFilePath)) &&
                                                        (starInfo.mStarDictName.equalsIgnoreCase(selectLingoesDictName)))) {
                                            // The deleted dictionary was the one in use, so its
                                            // file name, path and name are blanked in both
                                            // preference stores; the match needs file name, path
                                            // and name all equal, ignoring case.
                                            manager.setLingoesDictFileName("");
                                            manager.setLingoesDictFilePath("");
                                            infoManager.setSelectLingoesDictFilePath("");
                                            infoManager.setSelectLingoesDictFileName("");
                                            infoManager.setSelectLingoesDictName("");

                                            // Falls back to engine mode 6 when
                                            // Utility.isSimplifiedEnv() is true and to 0
                                            // otherwise.
                                            int method = Utility.isSimplifiedEnv() ? 6 : 0;
                                            infoManager.setEngineMode(method);
                                        }
                                    }
                                }
                                // Rebuilds from the dictionaries still installed, which also
                                // clears every tick, resets mCheckedCount and disables the delete
                                // button.
                                ConstructList();
                            }
                        });
                // The no button has no listener, so the dialog just closes and nothing is deleted.
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        mImportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the file explorer limited to the .ld2 extension; its result comes back to
                // onActivityResult under request code 1010.
                Intent intent = prepareExtraForExplorer(LingoesDictManagement.this, ".ld2");
                try {
                    startActivityForResult(intent, 1010);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setActionbar() {
        mActionBar = getActionBar();
        LayoutInflater inflator = LayoutInflater.from(LingoesDictManagement.this);
        View customView = inflator.inflate(R.layout.lingoesdict_management_actionbar_layout, null);

        // Tapping the back area in the custom bar finishes the activity.
        LinearLayout mBackButtonLL = (LinearLayout) customView
                .findViewById(R.id.linearlayout_lingoesdict_management_previous);
        mBackButtonLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (mActionBar != null) {
            // the customized action bar layout
            mActionBar.setDisplayShowCustomEnabled(true);

            mActionBar.setCustomView(customView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            // A transparent icon plus a hidden title and home leave only the custom layout
            // visible.
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }


    /*
     * Rebuilds the dictionary list from the installed Lingoes dictionaries
     * and resets the selection state.
     */
    private void ConstructList() {
        // clear empties both lists together and notifies the list view, so the rebuild starts from
        // zero rows.
        mAdapter.clear();
        mCheckedCount = 0;
        if (mDeleteBtn != null) {
            mDeleteBtn.setEnabled(false);
        }
        // Each installed dictionary is added through addStarInfo, which pairs it with an unticked
        // flag.
        ArrayList<StarInfo> stardictInfo =  LingoesDict.getLingoesInfo(LingoesDictManagement.this);
        log("dict count = " + stardictInfo.size());

        for (int i = 0; i < stardictInfo.size(); i++) {
            StarInfo starinfo = stardictInfo.get(i);
            mAdapter.addStarInfo(starinfo);
            mAdapter.notifyDataSetChanged();
        }
        mListView.requestLayout();
        mListView.invalidate();

        // With no dictionaries the list is hidden and the empty-state text is shown; when at least
        // one exists, the reverse applies.
        if((stardictInfo == null) || (stardictInfo.isEmpty())) {
            mListView.setVisibility(View.GONE);
            mNoDictTV.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mNoDictTV.setVisibility(View.GONE);
        }

    }

    /**
     * Builds an explicit intent for FileExplorerMainActivity in single-select activity mode,
     * passing filterPostfix as the fileExtension extra, for example ".ld2" from the import button;
     * every layout and drawable extra is 0.
     */
    public static Intent prepareExtraForExplorer(final Activity activity,
            String filterPostfix) {
        Intent intent = new Intent();
        Bundle extras = activity.getIntent().getExtras();

        intent.setClass(activity, FileExplorerMainActivity.class);
        // 設定限制副檔名
        intent.putExtra("fileExtension", filterPostfix);
        // 0 : single select
        intent.putExtra("chooseMode", 0);

        // 1-> Activity mode
        intent.putExtra("mode", 1);

        // max count : 0-> unlimited
        intent.putExtra("maxCount", 0);

        // related layout
        intent.putExtra("mainLayout", 0);
        intent.putExtra("adapterLayout", 0);

        // related icons
        // sort
        intent.putExtra("sortIconDrawable", 0);
        // file
        intent.putExtra("fileIconDrawable", 0);
        // folder
        intent.putExtra("dirIconDrawable", 0);
        // enable background
        intent.putExtra("jpgBackgroundDrawable", 0);
        // all / none / reverse button
        intent.putExtra("checkAllBtnDrawable", 0);
        intent.putExtra("reverseAllBtnDrawable", 0);
        // triangle sign
        intent.putExtra("trianglePositionDrawable", 0);
        intent.putExtra("triangleNagativeDrawable", 0);
        return intent;
    }

    /**
     * Shows a two-item chooser between local import and Dropbox import; either choice starts an
     * activity for result with request code 1010 on the given activity, so that activity's
     * onActivityResult receives the pick.
     */
    static public void GeneralSelectImportSource(final Activity activity, final String postFix) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.app_icon);

        String dropboxImportTitle = activity.getString(R.string.import_document);

        builder.setCancelable(true);
        builder.setTitle(dropboxImportTitle);

        final String item1 = activity.getString(R.string.local_import);
        final String item2 = activity.getString(R.string.dropbox_import);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add(item1);
        arrayAdapter.add(item2);
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String option = arrayAdapter.getItem(which);

                // Options are told apart by comparing the tapped label with the Dropbox label,
                // ignoring case; any other label goes to the local file explorer.
                if (item2.equalsIgnoreCase(option)) {
                    // getLaunchIntentForPackage returns null when the Dropbox app is not
                    // installed, which leads to the toast below.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.dropbox.android");
                    String mimeType = "file/*." + postFix;
                    if (intent != null) {
                        try {
                            intent.setType(mimeType);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // The launch intent is reused with its action changed to ACTION_PICK
                            // and the openable category added.
                            intent.setAction(Intent.ACTION_PICK);
                            activity.startActivityForResult(intent, 1010);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(activity, activity.getString( R.string.dropbox_not_installed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = prepareExtraForExplorer(activity, postFix);

                    try {
                        activity.startActivityForResult(intent, 1010);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // The chooser closes after either option has been started.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Imports each non-empty path on a new worker thread while the progress dialog is shown. Paths
     * whose import code is neither 0 nor -1 are gathered and sent to msgHandler as one
     * IMPORT_RESULT message, which is sent only when at least one non-empty path was seen. At the
     * end the worker dismisses the dialog, which triggers the list rebuild in the dismiss
     * listener.
     */
    protected void importDictionaries(final String[] pathArray, final Handler msgHandler) {
        // A dialog still showing from an earlier pass is dismissed first, which also rebuilds the
        // list through the dismiss listener, before it is retitled and shown again.
        if(mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog.setTitle(getString(R.string.busy));
        String message = getString(R.string.dictionary_importing);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper, which Android requires before a Handler
                // can be created on that thread.
                Looper.prepare();
                String filePath = "";

                int leng = pathArray.length;
                int import_count = 0;

                // Local reference to the shared LingoesDict, used for every import in this pass.
                LingoesDict ld = mLingoesDict;
                int result = 0;

                ArrayList<String> existList = new ArrayList<String>();
                for (int i = 0; i < leng; i++) {
                    filePath = pathArray[i];
                    if ((filePath != null) && (!filePath.isEmpty())) {
                        import_count++;
                        String message = getString(R.string.import_stardict);
                        int index = filePath.lastIndexOf("/");
                        if (index == -1) {
                            message += "\n" + filePath;
                        } else {
                            message += "\n" + filePath.substring(index + 1);
                        }
                        log("******** prepare for StarDict = " + filePath);
                        // remove "tar" extension
                        int endIndex = filePath.lastIndexOf(".tar");
                        if(endIndex < 0) {
                            endIndex = filePath.length();
                        }
                        String dbName = filePath.substring(0, endIndex);
                        log("******** dbName = " + dbName);
                        result = ld.importDicts(LingoesDictManagement.this, filePath, dbName);
                        // Result codes as logged: 0 success, -1 already exists, -2 failure, -3 bad
                        // parameters, -4 not enough space.
                        if(result == 0) {
                            log("******** import success");
                        } else if(result == -1) {
                            log("******** db already Exist");
                        } else if(result == -2) {
                            log("******** import fail");
                        } else if(result == -3) {
                            log("******** import confused params");
                        }
                        if(result == -4) {
                            log("******** import space not enough");
                        }
                        // An existing dictionary (-1) counts as success here; every other non-zero
                        // code, including codes not logged above, puts the name in the failure
                        // list.
                        if((result != 0) && (result != -1)) {
                            existList.add(dbName);
                        }
                    }
                }

                // ResultCode and ImportFile carry only the last values of result and filePath from
                // the loop, while the failure list in obj covers the whole pass.
                if ((import_count > 0) && (msgHandler != null)) {
                    log("******** send success message,  leng = " + leng + " import_count = " + import_count);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ResultCode", result);
                    bundle.putString("ImportFile", filePath);
                    Message msg = msgHandler.obtainMessage();
                    msg.what = IMPORT_RESULT;
                    msg.obj = existList;
                    msg.setData(bundle);
                    msgHandler.sendMessage(msg);
                }

                // Dismissing here fires the dismiss listener, which rebuilds the list.
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        String[] pathArray = null;
        // Only a successful result for request 1010 is handled; anything else goes straight to the
        // superclass.
        if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            // FileExplorerMainActivity returns its picks as a string array under its PATH key.
            pathArray = data.getStringArrayExtra(FileExplorerMainActivity.PATH);

            if (pathArray == null) {
                log("可能不是來自 FileExplorerMainActivity");
                // from other application
                Uri uri = data.getData();
                log("******** 1 uri = " + uri);
                // For other pickers the data Uri's path becomes a one-element array; a null Uri or
                // a null path leaves pathArray null.
                if (uri != null) {
                    String gotPath = uri.getPath();
                    log("******** 1 path = " + gotPath);
                    if (gotPath != null) {
                        pathArray = new String[] {gotPath};
                    }
                }
            }

            if (pathArray != null) {
                log("******** multi_selection : length = " + pathArray.length);
            } else {
                log("******** multi_seleciton : null");
            }

            // The import starts only for a non-empty array, with its results reported to mHandler.
            if (pathArray != null && pathArray.length > 0) {
                importDictionaries(pathArray, mHandler);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared Global running flag whenever this screen leaves the foreground.
        Global.mIsAppRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adapter over the outer activity's two lists; it keeps no data of its own, so getCount and
     * getView read mLingoesDictList and mLingoesDictSelected directly.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private Context mContext = null;

        private MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public int getCount() {
            return mLingoesDictList.size();
        }

        /**
         * Appends the entry with an unticked flag so that both lists grow together; always returns
         * 0.
         */
        public int addStarInfo(StarInfo sdd) {
            mLingoesDictList.add(sdd);
            mLingoesDictSelected.add(false);
            return 0;
        }

        public void clear() {
            mLingoesDictList.clear();
            mLingoesDictSelected.clear();
            notifyDataSetChanged();
        }

        /**
         * Removes the first entry equal to sdd together with the flag at the same index; returns
         * -1 if the entry is absent and 0 otherwise, and does not notify the list view.
         */
        public int removeStarInfo(StarInfo sdd) {
            int index = mLingoesDictList.indexOf(sdd);
            if (index == -1) {
                return -1;
            } else {
                mLingoesDictList.remove(index);
                mLingoesDictSelected.remove(index);
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the StarInfo, as getItemId also does.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the views of one cached row; position is rewritten on every bind, so a recycled
         * row acts on the entry it currently shows.
         */
        class ViewHolder {
            public CheckedTextView title;
            public int position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.stardict_dictionary_list_item, null);
                holder.title = (CheckedTextView) convertView.findViewById(R.id.stardict_dictionary_name);

                // add listener function
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View source) {
                        // The holder is read from the tag on the CheckedTextView's parent, so the
                        // text view must sit directly in the inflated row root that carries the
                        // tag.
                        ViewHolder holder = (ViewHolder) ((View) source.getParent()).getTag();
                        log("tag = " + holder);
                        if (holder != null) {
                            boolean checked;
                            int position = holder.position;
                            CheckedTextView ctv = holder.title;
                            // Flips the flag: a ticked row becomes unticked and any other state
                            // becomes ticked, with the view and the list updated together.
                            if (mLingoesDictSelected.get(position) != null &&
                                    mLingoesDictSelected.get(position) == true) {
                                ctv.setChecked(false);
                                log("checked true position = " + position + " converted to false");
                                mLingoesDictSelected.set(position, false);
                            } else {
                                ctv.setChecked(true);
                                log("checked false position = " + position + " converted to true");
                                mLingoesDictSelected.set(position, true);
                            }
                            checked = mLingoesDictSelected.get(position);
                            log("******** check result " + mLingoesDictSelected.get(position));
                            // mCheckedCount follows each flip, going up on a tick and down on an
                            // untick but never below zero; for example, ticking two rows and then
                            // unticking one leaves 1, which keeps delete enabled.
                            if (checked) {
                                mCheckedCount++;
                            } else {
                                if (mCheckedCount > 0) {
                                    mCheckedCount--;
                                }
                            }
                            log("******** checked = " + checked + " mCheckedCount = " + mCheckedCount);
                            if (mCheckedCount > 0) {
                                mDeleteBtn.setEnabled(true);
                            } else {
                                mDeleteBtn.setEnabled(false);
                            }
                        }
                    }
                });
                // The holder is stored on the row root, where the click listener above finds it.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every bind sets the text, tick and position from the lists, so a recycled row shows
            // this position's state and not the state of the row it came from.
            String dictName = mLingoesDictList.get(position).mStarDictName;
            boolean checked = mLingoesDictSelected.get(position);
            log("******** dictName = " + dictName+ " Checked? = " + checked);
            holder.title.setText(dictName);
            holder.title.setChecked(checked);
            holder.position = position;
            return convertView;
        }
    }

    /**
     * Writes to logcat under TAG only while DEBUG is true, which it is as declared.
     */
    private void log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
