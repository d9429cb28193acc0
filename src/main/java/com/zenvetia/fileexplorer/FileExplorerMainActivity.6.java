package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Hosts both storage panes. Internal-storage state and external-storage state are kept in parallel
 * fields, and each pane is loaded by its own AsyncTask. m_Mode decides whether a load lists one
 * folder (0) or searches the whole tree (1).
 */
public class FileExplorerMainActivity extends Activity {

    /**
     * Layout variant passed to the file adapters
     */
    private int m_Adapter_Layout;
    /**
     * Number of items between two progress updates
     */
    private int m_for_set_Progress;
    /**
     * Number of items between two progress updates
     */
    private int m_External_for_set_Progress;
    /**
     * FileAdapter object
     */
    FileAdapter m_File_Adapter;
    /**
     * Handler object for exchange message to adapter
     */
    public Handler m_Show_ClickBox_Handler;
    /**
     * Variable for get checked file path
     */
    public ArrayList<chooseFilePath> m_All_File_Path;

    /**
     * ListView object of internalSD file
     */
    ListView m_Internal_SD_ListView_Show_File;
    /**
     * ListView object of externalSD file
     */
    ListView m_External_SD_ListView_Show_File;
    /**
     * TextView object
     */
    TextView m_TextView_Item_Count;
    /**
     * TextView object
     */
    TextView m_TextView_Ex_Item_Count;

    /**
     * Mode = 0 : folder mode
     * Mode = 1 : search mode
     */
    private static int m_Mode = 1;
    /**
     * ArrayList object for internalSD file
     */
    private ArrayList<fileItem> m_File_Items_ArrayList;
    /**
     * Variable for search all file
     */
    private static String m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";
    /**
     * ArrayList<String> object
     */
    ArrayList<String> m_Filter_File;
    /**
     * File object
     */
    private File m_Main_Path_File, m_Select_File;
    /**
     * Variable for file extension
     */
    private static String m_File_Extension = ".jpg";


    // externalSD
    /**
     * ArrayList object for externalSD file
     */
    private ArrayList<fileItem> m_External_File_Items_ArrayList;
    /**
     * FEExternalFileAdapter object
     */
    FEExternalFileAdapter m_FEExternal_File_Adapter;
    /**
     * Variable for search all file
     **/
    private String m_External_SD_Card_Path;
    /**
     * ArrayList<String> object
     */
    ArrayList<String> m_External_filter_File;
    /**
     * File object
     */
    private File m_External_Main_Path_File, m_External_Select_File;

    /**
     * Structure of choose file path
     */
    public class chooseFilePath {
        /**
         * Path of the checked entry. Instances are collected in m_All_File_Path, which is shared
         * with both adapters.
         */
        String usr_choosePath;
        int mPosition;
        String mforSortString;

        /**
         * Position and sort key are stored exactly as given, so callers keep them consistent with
         * the list they came from.
         */
        chooseFilePath(String _usr_choosePath, int _mPosition, String _mforSortString) {
            usr_choosePath = _usr_choosePath;
            mPosition = _mPosition;
            mforSortString = _mforSortString;
        }
    }

    /**
     * Is to show file name
     */
    public class dialogItem {
        String text;

        dialogItem(String _text) {
            this.text = _text;
        }

        /**
         * Returns the bare text, so a list or dialog that shows this item prints the file name as
         * it is.
         */
        public String toString() {
            return text;
        }
    }

    /* ---- Define comparator for sorting ---- */
    public class FileNameSort implements Comparator<fileItem> {
        /**
         * Ascending order by fileName, using String.compareTo, which is case-sensitive and by code
         * unit. Equal names return 0, so a stable sort keeps their original order.
         */
        public int compare(fileItem lhs, fileItem rhs) {
            if (lhs.fileName.compareTo(rhs.fileName) < 0)
                return -1;
            else if (lhs.fileName.compareTo(rhs.fileName) > 0)
                return 1;
            return 0;
        }
    }

    /**
     * Defining descending comparator for file name
     */
    public class FileNameSortDesc implements Comparator<fileItem> {
        /**
         * The mirror of FileNameSort: a larger name comes first, and equal names still return 0.
         */
        public int compare(fileItem lhs, fileItem rhs) {
            if (lhs.fileName.compareTo(rhs.fileName) > 0)
                return -1;
            else if (lhs.fileName.compareTo(rhs.fileName) < 0)
                return 1;
            return 0;
        }
    }

    /**
     * Defining comparator for file date
     */
    public class FileDateSort implements Comparator<fileItem> {
        /**
         * Ascending by dataTime, the lastModified value in epoch milliseconds. Older entries come
         * first and equal times tie at 0.
         */
        public int compare(fileItem lhs, fileItem rhs) {
            long lhsDateLong = "".equals(lhs.dataTime) ? 0 : lhs.dataTime;
            long rhsDateLong = "".equals(rhs.dataTime) ? 0 : rhs.dataTime;
            if (lhsDateLong > rhsDateLong) {
                return 1;
            }
            if (lhsDateLong < rhsDateLong) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Defining descending comparator for file date
     */
    public class FileDateSortDesc implements Comparator<fileItem> {
        /**
         * Descending by dataTime, so the newest entry comes first.
         */
        public int compare(fileItem lhs, fileItem rhs) {
            long lhsDateLong = "".equals(lhs.dataTime) ? 0 : lhs.dataTime;
            long rhsDateLong = "".equals(rhs.dataTime) ? 0 : rhs.dataTime;
            if (lhsDateLong > rhsDateLong) {
                return -1;
            }
            if (lhsDateLong < rhsDateLong) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * fileItem object
     */
    public class fileItem {
        /** The path of file.**/
        String path;
        /** The file name. **/
        String fileName;
        /** The date of file.**/
        String date;
        /** The icon of file. **/
        Bitmap iv;
        /** The datetime of file. **/
        long dataTime;
        /** The type of file. (ex: folder or file or image). **/
        String type;
        /** Check file. **/
        boolean setCheck;

        /**
         * Every field is stored as given. The loaders pass a null icon, "dir", "image" or "file"
         * as the type, and false for the check state.
         */
        fileItem(String _path, String _fileName, String _date, Bitmap _iv, long _dataTime, String _type, boolean _setCheck) {
            this.path = _path;
            this.fileName = _fileName;
            this.date = _date;
            this.iv = _iv;
            this.dataTime = _dataTime;
            this.type = _type;
            this.setCheck = _setCheck;
        }

        public String toString() {
            return fileName;
        }
    }

    /**
     * AsyncTask object of load internal file
     */
    class ReadDataAsyncTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            // The adapter is built here, before the background work starts, around the same list
            // that doInBackground fills. Side 0 marks the internal pane, and the adapter is
            // attached to the ListView only in onPostExecute.
            m_File_Adapter = new FileAdapter(FileExplorerMainActivity.this, m_File_Items_ArrayList, m_Show_ClickBox_Handler, m_All_File_Path, 0, m_Adapter_Layout);
            mDialog = new ProgressDialog(FileExplorerMainActivity.this, R.style.transparentDialog);
            mDialog.setMessage(getString(R.string.bookmark_load_message));
            mDialog.setCancelable(false);
            // Folder mode shows a horizontal bar that is driven by publishProgress. Search mode
            // has no count to report, so it uses a spinner.
            if (m_Mode == 0){
                // Resets the internal pane's check-all length before a new listing fills the list.
                setFileListLengthForCheckAll(0);
                mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDialog.show();
            } else if (m_Mode == 1){
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            if (m_Mode == 0){
                if(m_Main_Path_File.exists()){
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String filename) {
                            // As a side effect of the filter, m_Select_File ends up holding the
                            // last entry tested. Only files and directories that are not hidden
                            // pass.
                            m_Select_File = new File(dir, filename);
                            return ((m_Select_File.isFile() || m_Select_File.isDirectory())&& !m_Select_File.isHidden());
                        }
                    };
                    // get file from path directive
                    String file_list[] = m_Main_Path_File.list(filter);
                    m_Filter_File = new ArrayList<String>();
                    // get file from file directive
                    for (String file : file_list) {
                        File n_file = new File(m_Main_Path_File, file);
                        if(n_file.isDirectory())
                            m_Filter_File.add(file);
                        else{ // is file
                            if (judgeFileV2(file)){
                                m_Filter_File.add(file);
                            }
                        }
                    }

                    // Progress starts at 1, and every publish raises it by one before sending.
                    int publishProgressValue = 1;
                    int lastForProgressValue = 0;
                    for (int i = 0; i < m_Filter_File.size(); i++) {
                        // add directories
                        File fileitem = new File(m_Main_Path_File, m_Filter_File.get(i));
                        // Directories are listed without sending progress. Only files count
                        // towards the bar.
                        if(fileitem.isDirectory()){
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            // add to array list
                            m_File_Items_ArrayList.add(new fileItem(m_Internal_SD_Card_Path + m_Filter_File.get(i), m_Filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(),"dir",false));
                        }else{
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            if (m_File_Extension.equals("jpg")){
                                // add to array list
                                m_File_Items_ArrayList.add(new fileItem(m_Internal_SD_Card_Path + m_Filter_File.get(i), m_Filter_File.get(i),sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "image",false));
                            } else {
                                // add to array list
                                m_File_Items_ArrayList.add(new fileItem(m_Internal_SD_Card_Path + m_Filter_File.get(i), m_Filter_File.get(i),sdf.format(fileitem.lastModified()), null, fileitem.lastModified(),"file",false));
                            }

                            // Throttles progress updates. While lastForProgressValue is still 0,
                            // every file publishes. After that, a file publishes only when more
                            // than m_for_set_Progress items have passed since the last publish.
                            // For example, with a step of 10 and the last publish at i=3, the next
                            // one is at i=14.
                            if (lastForProgressValue == 0){
                                lastForProgressValue = i;
                                publishProgress(++publishProgressValue);
                            } else {
                                if (i - lastForProgressValue <= m_for_set_Progress)
                                    continue;
                                lastForProgressValue = i;
                                publishProgress(++publishProgressValue);
                            }
                        }
                    }

                }
            }
            else if (m_Mode == 1){
                // search all file
                if(m_Main_Path_File.exists()){
                    // Search mode hands the whole walk to searchInternalAllFile, with 0 for the
                    // internal side.
                    searchInternalAllFile(m_Main_Path_File, 0);
                }
            }
            // Always "ok". onPostExecute acts only on this value.
            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                if (m_Mode == 0){
                    // The adapter is attached only after loading ends, so the list is never shown
                    // half-filled.
                    m_Internal_SD_ListView_Show_File.setAdapter(m_File_Adapter);
                    m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
                    // Tells the handler that the internal listing is ready, so that it can update
                    // the check-box state.
                    Message message = new Message();
                    message.what = R.id.check_internal_dir;
                    m_Show_ClickBox_Handler.sendMessage(message);
                } else if (m_Mode == 1){
                    m_Internal_SD_ListView_Show_File.setAdapter(m_File_Adapter);
                }

                // The dialog is dismissed only on the "ok" path, and only if it is still showing.
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        }
    };

    /**
     * The external-storage counterpart of ReadDataAsyncTask. It fills
     * m_External_File_Items_ArrayList, uses side 1 and has its own progress step.
     */
    class ExternalReadDataAsyncTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            // Side 1 marks the external pane. The adapter shares the handler and m_All_File_Path
            // with the internal one.
            m_FEExternal_File_Adapter = new FEExternalFileAdapter(FileExplorerMainActivity.this, m_External_File_Items_ArrayList, m_Show_ClickBox_Handler, m_All_File_Path, 1, m_Adapter_Layout);
            mDialog = new ProgressDialog(FileExplorerMainActivity.this);
            mDialog.setIcon(R.drawable.app_icon);
            mDialog.setTitle(R.string.bookmark_load_title);
            mDialog.setMessage(getString(R.string.bookmark_load_message));
            mDialog.setCancelable(false);
            if (m_Mode == 0){
                // Resets the external pane's check-all length before relisting.
                setFileListLengthForCheckAll(1);
                mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                Log.d("FileExplorerLog", "show dialog");
                mDialog.show();
            } else if (m_Mode == 1){
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            if (m_Mode == 0) {
                if (m_External_Main_Path_File.exists()) {
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String filename) {
                            // Same as the internal filter, but m_External_Select_File is the field
                            // left holding the last entry tested.
                            m_External_Select_File = new File(dir, filename);
                            return ((m_External_Select_File.isFile() || m_External_Select_File.isDirectory()) && !m_External_Select_File.isHidden());
                        }
                    };
                    // get file from path directive
                    String file_list[] = m_External_Main_Path_File.list(filter);
                    m_External_filter_File = new ArrayList<String>();
                    // get file from file directive
                    for (String file : file_list) {
                        File n_file = new File(m_External_Main_Path_File, file);
                        if (n_file.isDirectory())
                            m_External_filter_File.add(file);
                        else { // is file
                            if (judgeFileV2(file)) {
                                m_External_filter_File.add(file);
                            }
                        }
                    }

                    // Same counting as the internal loader: the count starts at 1, and the step is
                    // m_External_for_set_Progress.
                    int publishProgressValue = 1;
                    int lastForExternalProgressValue = 0;
                    for (int i = 0; i < m_External_filter_File.size(); i++) {
                        // add directories
                        File fileitem = new File(m_External_Main_Path_File, m_External_filter_File.get(i));
                        if (fileitem.isDirectory()) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            // add to array list
                            m_External_File_Items_ArrayList.add(new fileItem(m_External_SD_Card_Path + m_External_filter_File.get(i), m_External_filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "dir", false));
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            if (m_File_Extension.equals("jpg")) {
                                // add to array list
                                m_External_File_Items_ArrayList.add(new fileItem(m_External_SD_Card_Path + m_External_filter_File.get(i), m_External_filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "image", false));
                            } else {
                                // add to array list
                                m_External_File_Items_ArrayList.add(new fileItem(m_External_SD_Card_Path + m_External_filter_File.get(i), m_External_filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "file", false));
                            }

                            // Publishes while the last index is 0. After that, it publishes only
                            // when more than m_External_for_set_Progress items have passed since
                            // the last publish.
                            if (lastForExternalProgressValue == 0){
                                lastForExternalProgressValue = i;
                                publishProgress(++publishProgressValue);
                            } else {
                                if (i - lastForExternalProgressValue <= m_External_for_set_Progress)
                                    continue;
                                lastForExternalProgressValue = i;
                                publishProgress(++publishProgressValue);
                            }

                        }
                    }

                }
            } else if (m_Mode == 1) {
                // search all file
                if (m_External_Main_Path_File.exists()) {
                    // Both modes share searchInternalAllFile. Passing 1 routes the results to the
                    // external side.
                    searchInternalAllFile(m_External_Main_Path_File, 1);
                }
            }
            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                if (m_Mode == 0) {
                    m_External_SD_ListView_Show_File.setAdapter(m_FEExternal_File_Adapter);
                    m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
                    Message message = new Message();
                    // Tells the handler that the external listing is ready.
                    message.what = R.id.check_external_dir;
                    m_Show_ClickBox_Handler.sendMessage(message);
                } else if (m_Mode == 1) {
                    m_External_SD_ListView_Show_File.setAdapter(m_FEExternal_File_Adapter);
                }
            }
            // Unlike the internal task, this dismisses the dialog whatever the result string is,
            // and without checking isShowing.
            mDialog.dismiss();
        }
    };

}
