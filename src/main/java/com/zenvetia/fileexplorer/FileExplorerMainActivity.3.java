package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvetia.worldpenscan.R;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity
{
    public ArrayList<chooseFilePath> m_All_File_Path;

    private char m_Dot;

    private static String m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";

    public static int global_File_Icon_Drawable;
    public static int global_Dir_Icon_Drawable;
    public static int global_Jpg_Background_Drawable;
    public static int m_Choose_Mode;
    private static String m_File_Extension = ".jpg";
    private static int m_Mode = 1;
    public int m_Max_Count;
    private boolean m_hasSetMaxCount;

    private int m_Adapter_Layout;
    private int m_Sort_Icon_Drawable;
    public int m_Check_All_Drawable;
    public int m_Reverse_Check_All_Drawable;
    private int m_static_Triangle_Position_Drawable;
    private int m_static_Triangle_Nagative_Drawable;

    ListView m_Internal_SD_ListView_Show_File;
    ListView m_External_SD_ListView_Show_File;

    private ArrayList<fileItem> m_File_Items_ArrayList;
    private ArrayList<fileItem> m_External_File_Items_ArrayList;

    public Handler m_Show_ClickBox_Handler;


    /* For Sorting */
    public class chooseFilePath {
        String usr_choosePath;
        int mPosition;
        String mforSortString;

        chooseFilePath(String usr_choosePath, int mPosition, String mforSortString) {
            this.usr_choosePath = usr_choosePath;
            this.mPosition = mPosition;
            this.mforSortString = mforSortString;
        }
    }

    /**
     * Counts entries of m_All_File_Path whose sort key matches a row of the given list. With
     * chooseAllModel 1 the row index runs over the combined size of both lists but the key still
     * uses only the given listview id; with 0 it runs over that list alone. Any other model, or a
     * listview other than 0 or 1 in model 0, returns 0.
     */
    public int search_Internal_And_External_All_File(int listview, int chooseAllModel) {
        int fileLength = 0;
        if (chooseAllModel == 1) {
            // sort keys look like "listview <listviewId> <item position>"
            fileLength = 0;
            String x;

            // Example: 3 internal and 5 external items give totalSize 8, so keys "listview 1 0"
            // through "listview 1 7" are tried.
            int totalSize = m_File_Items_ArrayList.size() + m_External_File_Items_ArrayList.size();
            // Each key is compared against every entry, so the cost is rows times entries; a
            // duplicated key is counted once per copy.
            for (int i = 0; i < totalSize; i++)
                for (int k = 0; k < m_All_File_Path.size(); k++) {
                    x = "listview " + listview + " " + i;
                    if (m_All_File_Path.get(k).mforSortString.equals(x))
                        fileLength++;
                }

            return fileLength;
        } else if (chooseAllModel == 0) {


            fileLength = 0;
            String x;
            if (listview == 0) {
                for (int i = 0; i < m_File_Items_ArrayList.size(); i++) {
                    x = "listview " + listview + " " + i;
                    for (int k = 0; k < m_All_File_Path.size(); k++) {
                        Log.d("FileExplorerLog", "m_All_File_Path.get(" + k + ").mforSortString.equals(x): " + m_All_File_Path.get(k).mforSortString + " i: " + i);
                        if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                            fileLength++;
                            Log.d("FileExplorerLog", "去掉外部or內部資料後所能點選的數量 fileLength: " + fileLength);
                        }
                    }
                }

            } else if (listview == 1) {
                for (int i = 0; i < m_External_File_Items_ArrayList.size(); i++) {
                    x = "listview " + listview + " " + i;
                    for (int k = 0; k < m_All_File_Path.size(); k++) {
                        Log.d("FileExplorerLog", "m_All_File_Path.get(" + k + ").mforSortString.equals(x): " + m_All_File_Path.get(k).mforSortString + " i: " + i);
                        if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                            fileLength++;
                            Log.d("FileExplorerLog", "去掉外部or內部資料後所能點選的數量 fileLength: " + fileLength);
                        }
                    }
                }
            }
            return fileLength;
        } else {
            return fileLength;
        }
    }

    /**
     * Replaces every internal ("listview 0 ...") entry with one entry per internal item of type
     * "image" or "file"; directories and other types never enter the selection.
     */
    private void setM_Internal_File_PathAll() {

        // Walks entries backwards so remove(k) does not shift entries not yet visited; the break
        // stops after the first matching row because one entry has only one key.
        if (!m_All_File_Path.isEmpty()) {
            String x;
            for (int k = m_All_File_Path.size() - 1; k >= 0; k--) {
                for (int i = m_File_Items_ArrayList.size() - 1; i >= 0; i--) {
                    x = "listview 0 " + i;
                    if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                        m_All_File_Path.remove(k);
                        break;
                    }
                }
            }
        }
        String x;
        for (int i = 0; i < m_File_Items_ArrayList.size(); i++) {
            if (m_File_Items_ArrayList.get(i).type.equals("image") || m_File_Items_ArrayList.get(i).type.equals("file")) {
                x = "listview 0 " + i;
                // The stored position is the row index in m_File_Items_ArrayList, so keys and
                // positions stay valid only while that list keeps its order.
                m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(i).path, i, x));
            }
        }
    }


    /**
     * Counts external items that can be selected, i.e. of type "image" or "file".
     */
    private int get_External_File_Size_For_MaxCount() {
        int j = 0;
        for (fileItem fileItem : m_External_File_Items_ArrayList) {
            if (fileItem.type.equals("image") || fileItem.type.equals("file")) j++;
        }
        return j;
    }

    /**
     * Counts internal items that can be selected, i.e. of type "image" or "file".
     */
    private int get_Internal_File_Size_For_MaxCount() {
        int j = 0;
        for (fileItem fileItem : m_File_Items_ArrayList) {
            if (fileItem.type.equals("image") || fileItem.type.equals("file")) j++;
        }
        return j;
    }

    /**
     * Drops all external entries, then adds up to m_MaxCount external entries. Internal entries
     * are left as they are.
     */
    public void setM_External_File_PathAll_For_MaxCount(int m_MaxCount, int chooseAllModel) {
        if (!m_All_File_Path.isEmpty()) {
            String x;
            for (int k = m_All_File_Path.size() - 1; k >= 0; k--) {
                for (int i = m_External_File_Items_ArrayList.size() - 1; i >= 0; i--) {
                    x = "listview 1 " + i;
                    if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                        m_All_File_Path.remove(k);
                        break;
                    }
                }
            }
        }

        // Model 1 reads rows 0 to m_MaxCount - 1 directly, so m_MaxCount must not exceed the
        // external list size or get(i) throws; rows of other types are skipped but still use up
        // the count, so fewer than m_MaxCount may be added.
        if (chooseAllModel == 1) {
            String x;
            for (int i = 0; i < m_MaxCount; i++) {
                if (m_External_File_Items_ArrayList.get(i).type.equals("image") || m_External_File_Items_ArrayList.get(i).type.equals("file")) {
                    x = "listview 1 " + i;
                    m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(i).path, i, x));
                }
            }
        } else if (chooseAllModel == 0) {
            // Model 0 adds selectable rows in order until exactly m_MaxCount are added. If the
            // list has fewer selectable rows than m_MaxCount the for loop restarts from row 0 and
            // adds the same rows again; if it has none, or m_MaxCount is negative, the while loop
            // never ends.
            int i = 0;
            String x;
            while (true) {
                // A m_MaxCount of 0 adds nothing.
                if (i == m_MaxCount) break;
                for (int j = 0; j < m_External_File_Items_ArrayList.size(); j++) {
                    Log.d("FileExplorerLog", "j: " + j);
                    if (m_External_File_Items_ArrayList.get(j).type.equals("image") || m_External_File_Items_ArrayList.get(j).type.equals("file")) {
                        x = "listview 1 " + j;
                        m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(j).path, j, x));
                        i++;
                        if (i == m_MaxCount) break;
                    }
                }
            }
        }
    }

    /**
     * Same as the external version but for the internal list and "listview 0" keys; the same
     * bounds on m_MaxCount apply.
     */
    public void setM_Internal_File_PathAll_For_MaxCount(int m_MaxCount, int chooseAllModel) {
        if (!m_All_File_Path.isEmpty()) {
            String x;
            for (int k = m_All_File_Path.size() - 1; k >= 0; k--) {
                for (int i = m_File_Items_ArrayList.size() - 1; i >= 0; i--) {
                    x = "listview 0 " + i;
                    if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                        m_All_File_Path.remove(k);
                        break;
                    }
                }
            }
        }

        if (chooseAllModel == 1) {
            String x;
            for (int i = 0; i < m_MaxCount; i++) {
                if (m_File_Items_ArrayList.get(i).type.equals("image") || m_File_Items_ArrayList.get(i).type.equals("file")) {
                    x = "listview 0 " + i;
                    m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(i).path, i, x));
                }
            }
        } else if (chooseAllModel == 0) {
            int i = 0;
            String x;
            while (true) {
                if (i == m_MaxCount) break;
                for (int j = 0; j < m_File_Items_ArrayList.size(); j++) {
                    Log.d("FileExplorerLog", "j: " + j);
                    if (m_File_Items_ArrayList.get(j).type.equals("image") || m_File_Items_ArrayList.get(j).type.equals("file")) {
                        x = "listview 0 " + j;
                        m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(j).path, j, x));
                        i++;
                        if (i == m_MaxCount) break;
                    }
                }
            }
        }
    }


    /**
     * Removes every internal entry from the selection, leaving external entries; nothing happens
     * on an empty selection.
     */
    public void setM_Internal_File_PathReverseAll() {
        String x;
        for (int k = m_All_File_Path.size() - 1; k >= 0; k--) {
            for (int i = m_File_Items_ArrayList.size() - 1; i >= 0; i--) {
                x = "listview 0 " + i;
                if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                    m_All_File_Path.remove(k);
                    break;
                }
            }
        }
    }


    /**
     * Replaces every external ("listview 1 ...") entry with one entry per external item of type
     * "image" or "file".
     */
    public void setM_External_File_PathAll() {
        if (!m_All_File_Path.isEmpty()) {
            String x;
            for (int k = m_All_File_Path.size() - 1; k >= 0; k--) {
                for (int i = m_External_File_Items_ArrayList.size() - 1; i >= 0; i--) {
                    x = "listview 1 " + i;
                    if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                        m_All_File_Path.remove(k);
                        break;
                    }
                }
            }
        }

        String x;
        for (int i = 0; i < m_External_File_Items_ArrayList.size(); i++) {
            if (m_External_File_Items_ArrayList.get(i).type.equals("image") || m_External_File_Items_ArrayList.get(i).type.equals("file")) {
                x = "listview 1 " + i;
                m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(i).path, i, x));
            }
        }
    }


    /**
     * Removes every external entry from the selection, leaving internal entries.
     */
    public void setM_External_File_PathReverseAll() {
        String x;
        for (int k = m_All_File_Path.size() - 1; k >= 0; k--) {
            for (int i = m_External_File_Items_ArrayList.size() - 1; i >= 0; i--) {
                x = "listview 1 " + i;
                if (m_All_File_Path.get(k).mforSortString.equals(x)) {
                    m_All_File_Path.remove(k);
                    break;
                }
            }
        }
    }


    /**
     * Compares the text after the first m_Dot in s with m_File_Extension, character by character.
     * With no m_Dot, j stays 0 and the text after the first character is compared. Since
     * m_File_Extension defaults to ".jpg" with its dot, the two lengths differ by default unless
     * the extension is set without the dot.
     */
    private boolean judgeFile(String s) {
        int j = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == m_Dot) {
                j = i;
                break;
            }
        }
        // The pre-increment moves j past the dot; for "a.jpg" j becomes 2 and the array holds 3
        // chars. An empty s makes the length -1 and throws NegativeArraySizeException.
        char[] file_extend = new char[s.length() - ++j];
        for (int i = 0; i < file_extend.length; i++) {
            file_extend[i] = s.charAt(j);
            j++;
        }

        char[] extend_name = new char[m_File_Extension.length()];
        for (int i = 0; i < m_File_Extension.length(); i++) {
            extend_name[i] = m_File_Extension.charAt(i);
        }
        if (file_extend.length == extend_name.length) {
            int len = 0;
            for (int m = 0; m < file_extend.length; m++) {
                if (file_extend[m] == extend_name[m])
                    len++;
            }
            if (len == file_extend.length) return true;
        }
        return false;
    }

    /**
     * Suffix match against m_File_Extension, which is compared including any dot it holds. A null
     * or empty extension accepts every name.
     */
    private boolean judgeFileV2(String s) {
        if (m_File_Extension == null) {
            return true;
        } else if (m_File_Extension.isEmpty()) {
            return true;
        } else {
            if (s.endsWith(m_File_Extension))
                return true;
        }
        return false;
    }

    public void setHandler() {
        // Handler for list clicks. msg.arg1 carries the row index in the list named by msg.what
        // and must be in range for that list.
        m_Show_ClickBox_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.show_internal_pic) {
                    // Preview only opens when the extension is exactly "jpg", without a dot; with
                    // the default ".jpg" no preview is started.
                    if (m_File_Extension.equals("jpg")) {
                        if (!m_File_Items_ArrayList.get(msg.arg1).type.equals("dir")) {
                            Intent mintent = new Intent();
                            Bundle bundle = new Bundle();
                            // If the list is not visible the intent is still sent, with no
                            // "filePath" extra.
                            if (m_Internal_SD_ListView_Show_File.getVisibility() == View.VISIBLE) {
                                bundle.putString("filePath", m_File_Items_ArrayList.get(msg.arg1).path);
                            }
                            mintent.putExtras(bundle);
                            mintent.setClass(FileExplorerMainActivity.this, FEShowPicture.class);
                            startActivity(mintent);
                        }
                    }
                } else if (msg.what == R.id.show_external_pic) {
                    if (m_File_Extension.equals("jpg")) {
                        if (!m_External_File_Items_ArrayList.get(msg.arg1).type.equals("dir")) {
                            Intent mintent = new Intent();
                            Bundle bundle = new Bundle();
                            if (m_External_SD_ListView_Show_File.getVisibility() == View.VISIBLE) {
                                bundle.putString("filePath", m_External_File_Items_ArrayList.get(msg.arg1).path);
                            }
                            mintent.putExtras(bundle);
                            mintent.setClass(FileExplorerMainActivity.this, FEShowPicture.class);
                            startActivity(mintent);
                        }
                    }
                } else if (msg.what == R.id.check_external_dir) {
                    m_External_SD_ListView_Show_File.setEnabled(true);
                } else if (msg.what == R.id.check_internal_dir) {
                    m_Internal_SD_ListView_Show_File.setEnabled(true);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Stores caller options. Zero for a layout or drawable means "use default", filled in later by
     * initDrawable; the static fields are shared by all instances and the last call wins.
     */
    private void initProperty(String internal_SD_Card_Path, String file_Extension,
                              int choose_Mode,
                              int mode,
                              int max_Count,
                              int activity_File_Explorer_Layout,
                              int adapter_Layout,
                              int sort_Icon_Drawable,
                              int defaultFileIconDrawable,
                              int defaultDirIconDrawable,
                              int defaultJpgBackgroundDrawable,
                              int reverseCheckAllDrawable,
                              int checkAllDrawable,
                              int static_Triangle_Position_Drawable,
                              int static_Triangle_Nagative_Drawable) {

        // A null path falls back to the external storage root, always with a trailing "/".
        if (internal_SD_Card_Path != null) m_Internal_SD_Card_Path = internal_SD_Card_Path;
        else
            m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";


        // A null extension keeps the previous value, which is static and so may come from an
        // earlier instance.
        if (file_Extension != null) m_File_Extension = file_Extension;

        // Values other than 0 or 1 are ignored and the previous value stays.
        if (choose_Mode == 0 || choose_Mode == 1) m_Choose_Mode = choose_Mode;//just assign values
        if (mode == 0 || mode == 1) m_Mode = mode;


        // Only a positive count is stored and marks the limit as set; 0 is ignored silently and a
        // negative value only shows a warning.
        if (max_Count > 0) {
            this.m_Max_Count = max_Count;
            m_hasSetMaxCount = true;

        } else if (max_Count < 0) {
            Toast.makeText(this, getResources().getString(R.string.FEsetMaxountWarn), Toast.LENGTH_SHORT).show();
        }

        if (activity_File_Explorer_Layout != 0) {
            // setContentView must run here, before any view lookups that depend on this layout.
            setContentView(activity_File_Explorer_Layout);
        } else if (activity_File_Explorer_Layout == 0) {
            setContentView(R.layout.activity_file_exploer_main);
        }
        if (adapter_Layout != 0) m_Adapter_Layout = adapter_Layout;
        else m_Adapter_Layout = 0;

        if (sort_Icon_Drawable != 0) m_Sort_Icon_Drawable = sort_Icon_Drawable;
        else m_Sort_Icon_Drawable = 0;

        if (defaultFileIconDrawable != 0) global_File_Icon_Drawable = defaultFileIconDrawable;
        else global_File_Icon_Drawable = 0;

        if (defaultDirIconDrawable != 0) global_Dir_Icon_Drawable = defaultDirIconDrawable;
        else global_Dir_Icon_Drawable = 0;

        if (defaultJpgBackgroundDrawable != 0) global_Jpg_Background_Drawable = defaultJpgBackgroundDrawable;
        else global_Jpg_Background_Drawable = 0;

        if (reverseCheckAllDrawable != 0) {
            m_Reverse_Check_All_Drawable = reverseCheckAllDrawable;
            Log.d("FileExplorerLog", "checkAllDrawable: " + reverseCheckAllDrawable);
        } else m_Reverse_Check_All_Drawable = 0;

        if (checkAllDrawable != 0) m_Check_All_Drawable = checkAllDrawable;
        else m_Check_All_Drawable = 0;

        if (static_Triangle_Position_Drawable != 0) m_static_Triangle_Position_Drawable = static_Triangle_Position_Drawable;
        else m_static_Triangle_Position_Drawable = 0;

        if (static_Triangle_Nagative_Drawable != 0)  m_static_Triangle_Nagative_Drawable = static_Triangle_Nagative_Drawable;
        else  m_static_Triangle_Nagative_Drawable = 0;


    }


    /**
     * Replaces each drawable still 0 with a built-in resource; it must run after initProperty,
     * otherwise the zeros initProperty writes would overwrite these defaults.
     */
    private void initDrawable() {
        if (m_Check_All_Drawable == 0) m_Check_All_Drawable = R.drawable.all_n;
        if (m_Reverse_Check_All_Drawable == 0)
            m_Reverse_Check_All_Drawable = R.drawable.uncheckall_n;

        if (global_Dir_Icon_Drawable == 0) global_Dir_Icon_Drawable = R.drawable.directory_icon;
        if (global_File_Icon_Drawable == 0) global_File_Icon_Drawable = R.drawable.file_icon;
        if (global_Jpg_Background_Drawable == 0)
            global_Jpg_Background_Drawable = R.drawable.pic_icon;

        if (m_Sort_Icon_Drawable == 0) m_Sort_Icon_Drawable = R.drawable.sort;

        if (m_static_Triangle_Position_Drawable == 0) m_static_Triangle_Position_Drawable = R.drawable.triangle_position;
        if (m_static_Triangle_Nagative_Drawable == 0)  m_static_Triangle_Nagative_Drawable = com.zenvetia.recognize.R.drawable.triangle_nagative;
    }



    /**
     * One row of a list. type is compared against "dir", "image" and "file" elsewhere in this
     * class; only "image" and "file" can be selected.
     */
    public class fileItem {
        String fileName;//path file name
        String path;//file path
        String date;

        Bitmap iv;//image
        long dataTime;
        boolean setCheck;
        String type;

        fileItem(String path, String fn, String date, Bitmap iv,
                 long dataTime, String type, boolean setCheck) {
            this.path = path;
            this.fileName = fn;
            this.date = date;
            this.iv = iv;
            this.dataTime = dataTime;
            this.type = type;
            this.setCheck = setCheck;
        }

        /**
         * The adapter text for the row is the file name.
         */
        @Override
        public String toString() {
            return fileName;
        }
    }
}
