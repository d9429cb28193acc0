package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerMainActivity extends Activity {
	
	private final String TAG = "FileExplorerLog";
	/**
	 * The list modes and the select modes both use 0 and 1. LIST_FOLDER_MODE and LIST_SELECT_MULTI
	 * are both 0, so only compare a value against constants from its own pair.
	 */
	public static final int LIST_FOLDER_MODE = 0;
	public static final int LIST_FILES_MODE = 1;
	public static final int LIST_SELECT_MULTI = 0;
	public static final int LIST_SELECT_SINGLE = 1;
	/**
	 * REQUESTCODE and DIALOG_LOAD_FILE are both 1000. They are different id spaces, one for
	 * activity requests and one for dialog ids, so the clash is harmless. Keep them apart if one
	 * is ever reused in the other role.
	 */
	public static final int REQUESTCODE = 1000;
	private static final int DIALOG_LOAD_FILE = 1000;
	private static final int DIALOG_LOAD_EXTERNAL_FILE = 1001;
	/**
	 * Static, so every instance of this activity shares one listing mode. A change made by one
	 * instance is seen by the next one. It starts in file mode.
	 */
	private static int m_Mode = LIST_FILES_MODE;
	public static int m_Choose_Mode;
	public static String CHOOSEMODE = "chooseMode";
	public static String FILEEXTENTION = "fileExtension";
	/**
	 * Static default extension used for filtering. Like m_Mode, it is shared across instances.
	 */
	private static String m_File_Extension = ".jpg";
	public static String PATH = "path";
	public static final String MAINLAYOUT = "mainLayout";
	public static final String ADAPTERLAYOUT = "adapterLayout";
	public static String MAXCOUNT = "maxCount";
	public static String MODE = "mode";
	public static String SORTICONDRAWABLE = "sortIconDrawable";
	private int m_Sort_Icon_Drawable = 0;
	public static String CHECKALLBTNDRAWABLEE = "checkAllBtnDrawable";
	public static String REVERSEALLBTNDRAWABLEE = "reverseAllBtnDrawable";
	/**
	 * This is resolved once, when the class loads. It is not refreshed if storage changes later.
	 * The trailing "/" lets file names be appended directly, so "IMG.jpg" becomes the storage root
	 * followed by "/IMG.jpg".
	 */
	private static String m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";
	
	//-----------------------------------------------------
	//------            *  Handler *------------------------
	//-----------------------------------------------------
	public Handler m_Show_ClickBox_Handler =  null;

	ListView m_Internal_SD_ListView_Show_File;
	ListView m_External_SD_ListView_Show_File;
	
	ListAdapter m_Adapter;
	ListAdapter m_External_Adapter;

	private File m_Main_Path_File;
	private File m_Select_File;
	private File m_External_Main_Path_File;
	private File m_External_Select_File;
	
	public ArrayList<chooseFilePath>  m_All_File_Path = new ArrayList<chooseFilePath>();
	
	private String m_External_SD_Card_Path = "";
	
	private char m_Dot = '.';
	private boolean m_isHiddenInternalFile = false;

	boolean m_Internal_Check_All = false;
	boolean m_External_Check_All = false;
	private int m_Count_Item = 0;
	private int m_External_Count_Item = 0;
	
	boolean m_isInternalTop = false;
	boolean m_isExternalTop = false;
	boolean m_isInternalDown = false;
	boolean m_isExternalDown = false;
	
	private int m_Internal_Already_Select = 0;
	private int m_External_Already_Select = 0;

	private boolean m_isFull;
	private int m_Internal_fileNumber;
	private int m_External_fileNumber;
	
	private int m_for_set_Progress;
	private int m_External_for_set_Progress;
	
	/**
	 * Public static icon ids are shared by every instance and every adapter. Setting one from any
	 * instance changes it for all of them.
	 */
	public static int global_File_Icon_Drawable = 0;
	public static int global_Dir_Icon_Drawable = 0;
	public static int global_Jpg_Background_Drawable = 0;
	private int m_static_Triangle_Position_Drawable = 0;
	private int m_static_Triangle_Nagative_Drawable = 0;
	public static String FILEICONDRAWABLE = "fileIconDrawable";
	public static String DIEICONDRAWABLE = "dirIconDrawable";
	public static String JPGBACKGROUNDDRAWABLE = "jpgBackgroundDrawable";
	public static String TRIANGLEPOSITIONDRAWABLE = "trianglePositionDrawable";
	public static String TRIANGLENAGETIVEDRAWABLE = "triangleNagativeDrawable";

	ImageView m_Check_All_Btn;
	ImageView m_Ex_Check_All_Btn;
	
	ImageView m_Sort_Btn;
	ImageView m_Ex_Sort_Btn;
	
	ImageView m_View_Zoom_Btn;
	ImageView m_Ex_View_Zoom_Btn;
	
	FileAdapter m_File_Adapter;
	FEExternalFileAdapter m_FEExternal_File_Adapter;

	LinearLayout m_Linear_Internal_SD_ListView;
	LinearLayout m_Linear_External_SD_ListView;
	
	ArrayList<String> m_Filter_File;
	ArrayList<String> m_External_filter_File;

	private int m_File_List_Size = 0;
	private int m_External_File_List_Size = 0;
	
	private ArrayList<fileItem> m_File_Items_ArrayList = new ArrayList<fileItem>();
	private ArrayList<fileItem> m_External_File_Items_ArrayList = new ArrayList<fileItem>();
	private ArrayList<String> m_Traversed_Directories = new ArrayList<String>();
	private ArrayList<String> m_External_Traversed_Directories = new ArrayList<String>();
	
	/**
	 * Fixed at two sort entries. Both slots are null until they are filled, so do not read them
	 * before that.
	 */
	private dialogItem[] m_Dialog_Item_For_Sort = new dialogItem[2];
	
	Dialog m_Dialog;
	Button m_Dialog_Determine_Btn;
	Button m_Dialog_Cencel_Btn;
	TextView m_Dialog_TextView_Warn;
	
	TextView m_TextView_Item_Count;
	TextView m_TextView_Ex_Item_Count;

	Button m_Determine_Btn;
	TextView m_Show_InternalSD_Bar;
	TextView m_Show_ExternalSD_Bar;
	
	private int m_Adapter_Layout;
	private int m_Main_Layout;
	public int m_Max_Count;
	public int m_Check_All_Drawable;
	public int m_Reverse_Check_All_Drawable;
	
	private boolean m_isFirstLevel = true;
	private boolean m_isExternalfirstLevel = true;	
	
	private boolean m_isNameDesc = false;
	private boolean m_isDateDesc = false;
	private boolean m_isExNameDesc = false;
	private boolean m_isExDateDesc = false;
	
	 private boolean m_hasSetMaxCount;
	 private boolean m_hasTakeFile;
	
	/**
	 * toString returns the label, so any list that renders items through toString shows this text.
	 */
	public class dialogItem{
		String text;
		
		dialogItem( String _text){
			text = _text;
		}
		
		public String toString(){
			return text;
		}
	}
	
	/**
	 * One row in a file listing. dataTime holds the raw time used for date sorting, while date is
	 * the display string. setCheck carries the row's selection state.
	 */
	public class fileItem {
		String path = "";
		String fileName = "";
		String date = "";
		Bitmap iv = null;
		long dataTime;
		String type;
		boolean setCheck = false;

		fileItem(String apath,String afileName, String adate, Bitmap aiv, long aTime, String aType, boolean bSetCheck) {
			this.path = apath;
			this.fileName = afileName;
			this.date = adate;
			this.iv = aiv;
			this.dataTime = aTime;
			this.type = aType;
			this.setCheck = bSetCheck;
		}

		/**
		 * Returning only the name keeps toString-based list rendering showing the file name rather
		 * than the full path.
		 */
		public String toString() {
			return fileName;
		}
	}

	/**
	 * One chosen file. The entry keeps the position it was picked from and a separate string used
	 * as its sort key.
	 */
	public class chooseFilePath{
		String usr_choosePath;
		int mPosition;
		String mforSortString;
		
		chooseFilePath(String _usr_choosePath, int _mPosition, String _mforSortString){
			usr_choosePath = _usr_choosePath;
			mPosition = _mPosition;
			mforSortString = _mforSortString;
		}
	}
}
