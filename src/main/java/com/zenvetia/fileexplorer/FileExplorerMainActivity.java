/*
 * Lets the user browse two storage roots in two panes, one visible at a time: an internal path and
 * one reported by FEStorageOptions. It returns the picked file paths as a string array under PATH
 * with RESULT_OK. Intent extras choose multi or single selection, a one-level folder listing or a
 * recursive search of all matching files, an optional limit on picks, and the layouts and
 * drawables. ReadDataAsyncTask and ExternalReadDataAsyncTask fill the two row lists off the UI
 * thread and attach the adapters; m_Show_ClickBox_Handler re-enables a pane after loading and
 * opens picture previews. Every tap, check-all, back press and confirm works on the shared
 * m_All_File_Path list, whose keys "listview <pane> <row>" tie each pick to a row position, then
 * refreshes both adapters.
 */
package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.zenvetia.worldpenscan.R;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerMainActivity extends Activity {
	
	private final String TAG = "FileExplorerLog";
	/**
	 * Values for m_Mode. In mode 0 one folder level is listed at a time, folders included, and
	 * tapping a folder descends into it. In mode 1 the whole tree under the root is searched
	 * recursively and only matching files are listed. The code below compares m_Mode against the
	 * literals 0 and 1 rather than these names.
	 */
	public static final int LIST_FOLDER_MODE = 0;
	public static final int LIST_FILES_MODE = 1;
	/**
	 * Values for m_Choose_Mode. With 0 any number of files can be checked, and the confirm button
	 * returns them all. With 1 the first file tapped is returned at once, and init hides the
	 * confirm and check-all buttons.
	 */
	public static final int LIST_SELECT_MULTI = 0;
	public static final int LIST_SELECT_SINGLE = 1;
	public static final int REQUESTCODE = 1000;
	/**
	 * Ids passed to showDialog by the two sort buttons and matched by the cases 1000 and 1001 in
	 * onCreateDialog. The first builds the sort dialog for the internal pane, the second for the
	 * external pane.
	 */
	private static final int DIALOG_LOAD_FILE = 1000;
	private static final int DIALOG_LOAD_EXTERNAL_FILE = 1001;
	/**
	 * Static, so every instance in the process shares the value and it carries over from one
	 * launch to the next. initProperty replaces it only when the caller passes 0 or 1; otherwise
	 * the previous value stays.
	 */
	private static int m_Mode = LIST_FILES_MODE;
	/**
	 * Read everywhere as 0 or 1. Bundle.getInt returns 0 for a missing key, so a caller that omits
	 * the extra gets multi-selection.
	 */
	public static int m_Choose_Mode;
	/**
	 * Keys under which the caller puts its settings in the starting intent. onCreate reads them
	 * with the same literal strings, so renaming a constant here alone does not change what is
	 * read.
	 */
	public static String CHOOSEMODE = "chooseMode";
	public static String FILEEXTENTION = "fileExtension";
	/**
	 * Filter suffix used by judgeFileV2 with String.endsWith, so it matches case-sensitively and
	 * may include the dot. When it ends with "jpg", matching files get type "image" and can be
	 * previewed; otherwise they get type "file".
	 */
	private static String m_File_Extension = ".jpg";
	/**
	 * Also the key of the string array put into the result intent on every exit path.
	 */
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
	 * Root of the internal pane. The default ends in "/" because child paths are built by plain
	 * concatenation of this string and a file name. Static, so it is shared across instances;
	 * initProperty overwrites it when extras are present, a folder tap appends to it, and back
	 * trims it.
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
	
	/**
	 * Selection list shared by both panes and handed to both adapters as the same object. Each
	 * entry keeps the absolute path, the row position and a key: "listview 0 i" for internal row
	 * i, "listview 1 i" for external row i. Every add, remove and count below matches on these
	 * keys, which stay tied to row positions, not to files.
	 */
	public ArrayList<chooseFilePath>  m_All_File_Path = new ArrayList<chooseFilePath>();
	
	/**
	 * Filled in init from FEStorageOptions.determineStorageOptions and then handled like the
	 * internal path: it grows on descent and shrinks on back.
	 */
	private String m_External_SD_Card_Path = "";
	
	/**
	 * The separator judgeFile searches for.
	 */
	private char m_Dot = '.';
	/**
	 * True while the external pane is shown and the internal one is gone. Both zoom buttons read
	 * it to decide which way to switch.
	 */
	private boolean m_isHiddenInternalFile = false;

	/**
	 * Set when every file of the pane has been checked without a limit, either by check-all or by
	 * taps reaching the file count. The next check-all press then clears that pane instead of
	 * selecting.
	 */
	boolean m_Internal_Check_All = false;
	boolean m_External_Check_All = false;
	/**
	 * Running count of checked files in each pane, used without a limit to detect when every file
	 * is checked. Folder taps, clear-all and back reset it to 0.
	 */
	private int m_Count_Item = 0;
	private int m_External_Count_Item = 0;
	
	/**
	 * Edge flags for the scroll toasts. A flag is armed when the list leaves the top or bottom and
	 * consumed when it returns, so each arrival shows one toast rather than one per scroll event.
	 */
	boolean m_isInternalTop = false;
	boolean m_isExternalTop = false;
	boolean m_isInternalDown = false;
	boolean m_isExternalDown = false;
	
	private int m_Internal_Already_Select = 0;
	private int m_External_Already_Select = 0;

	private boolean m_isFull;
	/**
	 * Free slots for a limited check-all: m_Max_Count minus the picks already held by the other
	 * pane. The warning dialog's confirm listener reads the field later, so it must still hold the
	 * value computed on the same click.
	 */
	private int m_Internal_fileNumber;
	private int m_External_fileNumber;
	
	/**
	 * Step between progress updates while a folder loads: the number of listed entries divided by
	 * 100 with integer division, set in setFileListLengthForCheckAll. For 250 entries the step is
	 * 2; below 100 entries it is 0.
	 */
	private int m_for_set_Progress;
	private int m_External_for_set_Progress;
	
	/**
	 * Row icons. Zero means not supplied, and initDrawable swaps in the bundled drawables.
	 */
	public static int global_File_Icon_Drawable = 0;
	public static int global_Dir_Icon_Drawable = 0;
	public static int global_Jpg_Background_Drawable = 0;
	/**
	 * Two arrow images swapped between the two zoom buttons whenever the panes switch, so each
	 * button shows which way it toggles.
	 */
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

	/**
	 * Number of matching files, folders excluded, in the current folder of each pane.
	 * setFileListLengthForCheckAll counts only while the value is 0, which is why every folder
	 * change resets it to 0 first.
	 */
	private int m_File_List_Size = 0;
	private int m_External_File_List_Size = 0;
	
	/**
	 * Rows shown by each pane. The loaders append to them off the UI thread, and the item handlers
	 * index them by row position.
	 */
	private ArrayList<fileItem> m_File_Items_ArrayList = new ArrayList<fileItem>();
	private ArrayList<fileItem> m_External_File_Items_ArrayList = new ArrayList<fileItem>();
	/**
	 * Stack of folder names descended into in each pane. Back pops the last one and trims it from
	 * the path; an empty stack means the pane is at its root.
	 */
	private ArrayList<String> m_Traversed_Directories = new ArrayList<String>();
	private ArrayList<String> m_External_Traversed_Directories = new ArrayList<String>();
	
	/**
	 * The two entries of the sort dialog, name and date, rebuilt from R.array.bookmark_sort each
	 * time a sort button is pressed.
	 */
	private dialogItem[] m_Dialog_Item_For_Sort = new dialogItem[2];
	
	/**
	 * One warning dialog reused by every over-limit check-all. The click listeners of its buttons
	 * are replaced on each use, so they act on the values of the latest click.
	 */
	Dialog m_Dialog;
	Button m_Dialog_Determine_Btn;
	Button m_Dialog_Cencel_Btn;
	TextView m_Dialog_TextView_Warn;
	
	TextView m_TextView_Item_Count;
	TextView m_TextView_Ex_Item_Count;

	Button m_Determine_Btn;
	TextView m_Show_InternalSD_Bar;
	TextView m_Show_ExternalSD_Bar;
	
	/**
	 * Row layout handed to both adapters; 0 when the caller gave none.
	 */
	private int m_Adapter_Layout;
	private int m_Main_Layout;
	/**
	 * Upper bound on the number of entries in m_All_File_Path, so it counts picks from both panes
	 * together. It only applies while m_hasSetMaxCount is true.
	 */
	public int m_Max_Count;
	public int m_Check_All_Drawable;
	public int m_Reverse_Check_All_Drawable;
	
	private boolean m_isFirstLevel = true;
	private boolean m_isExternalfirstLevel = true;	
	
	/**
	 * Sort toggles, one per pane and key. Choosing the same key again flips between ascending and
	 * descending.
	 */
	private boolean m_isNameDesc = false;
	private boolean m_isDateDesc = false;
	private boolean m_isExNameDesc = false;
	private boolean m_isExDateDesc = false;
	
	 /**
	  * True only when the caller passed a positive max count. With 0 or a negative value, picks
	  * are unlimited.
	  */
	 private boolean m_hasSetMaxCount;
	 /**
	  * Set by hasFile when any matching file lies under the searched folder. Every
	  * setFileListLengthForCheckAll call clears it at its end, so each call starts from false.
	  */
	 private boolean m_hasTakeFile;
	
	/**
	 * Sort dialog entry; ArrayAdapter shows it through toString.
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
	 * One list row. type is "dir", "image" or "file", and every handler uses it to tell folders
	 * from selectable files. dataTime holds the last-modified time in milliseconds for sorting and
	 * date its formatted text. setCheck is the checkbox state that the item handlers read back
	 * through the adapter's getBooleanArray.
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

		public String toString() {
			return fileName;
		}
	}

	/**
	 * One pick. mforSortString is the "listview <pane> <row>" key used to find, count and remove
	 * the entry; usr_choosePath is what the result intent returns.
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


	/**
	 * Setup runs in a fixed order. First initProperty or the default layout, because that is where
	 * setContentView happens. Then initDrawable, whose ids init applies to the buttons. Then init,
	 * which finds the views the listeners below are attached to. The internal pane is loaded last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which initProperty or the else branch calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
		
		Bundle bundle = this.getIntent().getExtras();
		// Logged before init runs, so it still shows the initial empty string.
		Log.d("FileExplorerLog", "m_Define_External_SDcard_Path: " + m_External_SD_Card_Path);
		if(bundle != null){
			// Missing integer extras come back as 0. initProperty reads 0 as "use the default" for
			// layouts and drawables and as "no limit" for the count. It also stores 0 into both
			// modes, so a missing mode extra selects one-level listing.
			String define_sdcard_path = bundle.getString("path");
			Log.d("FileExplorerLog", "path: " + define_sdcard_path);
			initProperty(
					define_sdcard_path,
					bundle.getString("fileExtension"),
					bundle.getInt("chooseMode"),
					bundle.getInt("mode"),
					bundle.getInt("maxCount"),
					bundle.getInt("mainLayout"),
					bundle.getInt("adapterLayout"),
					bundle.getInt("sortIconDrawable"),
					bundle.getInt("fileIconDrawable"),
					bundle.getInt("dirIconDrawable"),
					bundle.getInt("jpgBackgroundDrawable"),
					bundle.getInt("checkAllBtnDrawable"),
					bundle.getInt("reverseAllBtnDrawable"),
					bundle.getInt("trianglePositionDrawable"),
					bundle.getInt("triangleNagativeDrawable"));
		}else{
			setContentView(R.layout.activity_file_exploer_main);
		}
		
		initDrawable();
		init();
		
		// When the configured internal root does not exist, a toast is shown and the primary
		// external storage directory is used instead. m_Main_Path_File was already built in init,
		// so it is rebuilt here.
		if(!m_Main_Path_File.exists()){
			Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEcanNotFindExternalSD), Toast.LENGTH_SHORT).show();
			m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/"; //回到预设的路径
			m_Main_Path_File = new File(m_Internal_SD_Card_Path);
		}

		// The top and bottom toasts are only wired in mode 1.
		if(m_Mode == 1){
			//内部档案
			m_Internal_SD_ListView_Show_File.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {		
					// Trace: scrolling down sets m_isInternalTop. Coming back to row 0 shows the
					// top toast once and clears the flag, so later onScroll calls at row 0 stay
					// silent.
					if(firstVisibleItem == 0 && m_isInternalTop) {
						Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEtop), Toast.LENGTH_SHORT).show();
						m_isInternalTop = false;
					}
					
					if(firstVisibleItem != 0){
						m_isInternalTop = true;
					}
					
					// Mirrors the top test. The toast fires only after the list has been away from
					// its end, so a list that fits on one screen never shows it.
					if(((firstVisibleItem + visibleItemCount) == totalItemCount) && m_isInternalDown){
						Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEdown), Toast.LENGTH_SHORT).show();
						m_isInternalDown =false;
					}
					
					if((firstVisibleItem + visibleItemCount) != totalItemCount){
						m_isInternalDown = true;
					}
				}
			});
			
			//外部档案
			m_External_SD_ListView_Show_File.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if(firstVisibleItem == 0 && m_isExternalTop) {
						Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEtop), Toast.LENGTH_SHORT).show();
						m_isExternalTop = false;
					}
					
					if(firstVisibleItem != 0){
						m_isExternalTop = true;
					}
					
					if(((firstVisibleItem + visibleItemCount) == totalItemCount) && m_isExternalDown){
						Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEdown), Toast.LENGTH_SHORT).show();
						m_isExternalDown =false;
					}
					
					if((firstVisibleItem + visibleItemCount) != totalItemCount){
						m_isExternalDown = true;
					}
				}
			});
			
		}

		
		//决定
		m_Determine_Btn.setOnClickListener(new View.OnClickListener() {					
			// Returns every picked path in pick order under PATH. With nothing picked, the array
			// holds one empty string, so the caller always receives a non-null array and
			// RESULT_OK.
			@Override
			public void onClick(View v) {								//传回路径
				if(!m_All_File_Path.isEmpty()){
					String[] getFilePath = new String[m_All_File_Path.size() ];  
					for(int i = 0 ; i < m_All_File_Path.size() ;i++){
						getFilePath[i] =  m_All_File_Path.get(i).usr_choosePath;		
					}
					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					bundle.putStringArray(PATH, getFilePath);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}else{
					String[] getFilePath = {""};  
					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					bundle.putStringArray(PATH, getFilePath);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
				
		//内外部切换
		m_View_Zoom_Btn.setOnClickListener(new View.OnClickListener() {					
			// Toggles from the internal pane to the external one or back. The first switch to
			// external finds m_FEExternal_File_Adapter null and starts ExternalReadDataAsyncTask,
			// which creates it; later switches only swap visibility. The four branches per
			// direction cover the pairs of m_Choose_Mode and m_Mode and differ in which headers,
			// check-all and sort buttons they touch.
			@Override
			public void onClick(View v) {
				if(!m_isHiddenInternalFile){   //内部状态
					if(m_FEExternal_File_Adapter == null){							//外部尚未读取
						// If the external root is missing, only a toast is shown and the internal
						// pane stays.
						if(!m_External_Main_Path_File.exists()){
							Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEcanExternalSDEmpty), Toast.LENGTH_SHORT).show();
						}else if(m_Choose_Mode == 0 && m_Mode == 0){
							// Restores the internal header to the current path before that pane is
							// hidden.
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							// Recounts the external folder and sets the external check-all
							// visibility before the pane appears. ExternalReadDataAsyncTask
							// repeats this in mode 0.
							setFileListLengthForCheckAll(1);
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);	
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
							
						}else if(m_Choose_Mode == 1 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
						}else if(m_Choose_Mode == 0 && m_Mode == 1){
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
							
						}else if(m_Choose_Mode == 1 && m_Mode == 1){
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
							
						}
					}else{  //外部已读取，直接切换过去
						if(m_Choose_Mode == 0 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							// Looks for any key naming an external row within the current list.
							// The break leaves only the inner loop, so the outer loop still visits
							// every entry.
							if(!m_All_File_Path.isEmpty()){
								boolean getContains = false;
								for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
									for(int j = m_External_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
										String listviewChrmTo = "listview 1 " + j ;
										if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
											getContains = true;
											break;  
										}
									}
								}
								if(getContains){   //已选的路径中有外部的档案
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);	
								}else{
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
								}
							}else{
								m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							}
							
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
						}else if(m_Choose_Mode == 1 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);	
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
						}else if(m_Choose_Mode == 0 && m_Mode == 1){
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							if(!m_All_File_Path.isEmpty()){
								boolean getContains = false;
								for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
									for(int j = m_External_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
										String listviewChrmTo = "listview 1 " + j ;
										if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
											getContains = true;
											break;  
										}
									}
								}
								if(getContains){   //已选的路径中有外部的档案
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
								}else{
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
								}
							}else{
								m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							}
							
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
						}else if(m_Choose_Mode == 1 && m_Mode == 1){
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
						}
					}	
				}else if(m_FEExternal_File_Adapter != null){       //外部状态，切回内部
					if(m_Choose_Mode == 0 && m_Mode == 0){
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
						
						m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						// Recounts the internal folder so the internal check-all matches the
						// current internal picks.
						setFileListLengthForCheckAll(0);
						
						if(!m_All_File_Path.isEmpty()){
							boolean getContains = false;
							for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
								for(int j = m_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
									String listviewChrmTo = "listview 0 " + j ;
									if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
										getContains = true;
										break;
									}
								}
							}
							// The internal sort is hidden while internal rows are picked, because
							// a sort would reorder the rows those position keys name.
							if(getContains){   //已选的路径中有内部的档案
								m_Sort_Btn.setVisibility(View.INVISIBLE);
							}else{
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}
						}else{
							m_Sort_Btn.setVisibility(View.VISIBLE);
						}
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
						
						m_isHiddenInternalFile = false;
					}else if(m_Choose_Mode == 1 && m_Mode == 0){
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
						
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						m_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
						
						m_isHiddenInternalFile = false;
					}else if(m_Choose_Mode == 0 && m_Mode == 1){
						Log.d("FileExplorerLog","多選 and 搜尋整個資料匣模式");

						m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						setFileListLengthForCheckAll(0);
						
						if(!m_All_File_Path.isEmpty()){
							boolean getContains = false;
							for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
								for(int j = m_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
									String listviewChrmTo = "listview 0 " + j ;
									if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
										getContains = true;
										break;
									}
								}
							}						
							if(getContains){   //已选的路径中有内部的档案
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}else{
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}
						}else{
							m_Sort_Btn.setVisibility(View.VISIBLE);
						}
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
						
						m_isHiddenInternalFile = false;
						// In this mode the internal check-all is shown again on return.
						m_Check_All_Btn.setVisibility(View.VISIBLE);
					}else if(m_Choose_Mode == 1 && m_Mode == 1){
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						m_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);

						m_isHiddenInternalFile = false;
					}
				}	
			}
		});	
		
		//外部的内外部切换
		m_Ex_View_Zoom_Btn.setOnClickListener(new View.OnClickListener() {					
			// Same switch as the internal zoom button, wired to the arrow in the external header.
			// In mode 0 multi-selection it keeps the external sort hidden while external rows are
			// picked.
			@Override
			public void onClick(View v) {
				if(!m_isHiddenInternalFile){   //内部状态
					if(m_FEExternal_File_Adapter == null){							//外部尚未读取
						if(!m_External_Main_Path_File.exists()){
							Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEcanExternalSDEmpty), Toast.LENGTH_SHORT).show();
						}else if(m_Choose_Mode == 0 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);	
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
							
						}else if(m_Choose_Mode == 1 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
						}else if(m_Choose_Mode == 0 && m_Mode == 1){
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
							
						}else if(m_Choose_Mode == 1 && m_Mode == 1){
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
							new ExternalReadDataAsyncTask().execute();
							
						}
					}else{  //外部已读取，直接切换过去
						if(m_Choose_Mode == 0 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							
							if(!m_All_File_Path.isEmpty()){
								boolean getContains = false;
								for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
									for(int j = m_External_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
										String listviewChrmTo = "listview 1 " + j ;
										if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
											getContains = true;
											break;
										}
									}
								}
								// External picks keep the external sort hidden, since their keys
								// name row positions.
								if(getContains){   //已选的路径中有外部的档案
									m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
								}else{
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
								}
							}else{
								m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							}
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
							
							//切换
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
						}else if(m_Choose_Mode == 1 && m_Mode == 0){
							m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
							
							m_isHiddenInternalFile = true;
							
							//切换
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
						}else if(m_Choose_Mode == 0 && m_Mode == 1){
							m_Check_All_Btn.setVisibility(View.INVISIBLE);
							setFileListLengthForCheckAll(1);
							
							if(!m_All_File_Path.isEmpty()){
								boolean getContains = false;
								for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
									for(int j = m_External_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
										String listviewChrmTo = "listview 1 " + j ;
										if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
											getContains = true;
											break;
										}
									}
								}
								if(getContains){   //已选的路径中有外部的档案
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
								}else{
									m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
								}
							}else{
								m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							}
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
							
							//切换
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
						}else if(m_Choose_Mode == 1 && m_Mode == 1){
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							
							m_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
							m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

							m_isHiddenInternalFile = true;
							
							//切换
							m_Linear_Internal_SD_ListView.setVisibility(View.GONE);
							m_Linear_External_SD_ListView.setVisibility(View.VISIBLE);	
						}
					}	
				}else if(m_FEExternal_File_Adapter != null){       //外部状态，切回内部
					if(m_Choose_Mode == 0 && m_Mode == 0){
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
						
						setFileListLengthForCheckAll(0);
						
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						if(!m_All_File_Path.isEmpty()){
							boolean getContains = false;
							for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
								for(int j = m_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
									String listviewChrmTo = "listview 0 " + j ;
									if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
										getContains = true;
										break;
									}
								}
							}						
							
							if(getContains){   //已选的路径中有内部的档案
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}else{
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}
						}else{
							m_Sort_Btn.setVisibility(View.VISIBLE);
						}
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
						
						m_isHiddenInternalFile = false;
					}else if(m_Choose_Mode == 1 && m_Mode == 0){
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
						
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						
						m_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
						
						m_isHiddenInternalFile = false;
					}else if(m_Choose_Mode == 0 && m_Mode == 1){
						setFileListLengthForCheckAll(0);
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						
						if(!m_All_File_Path.isEmpty()){
							boolean getContains = false;
							for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
								for(int j = m_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
									String listviewChrmTo = "listview 0 " + j ;
									if(m_All_File_Path.get(i).mforSortString.equals(listviewChrmTo)){
										getContains = true;
										break;
									}
								}
							}						
							if(getContains){   //已选的路径中有内部的档案
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}else{
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}
						}else{
							m_Sort_Btn.setVisibility(View.VISIBLE);
						}
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);
						
						m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
						m_Check_All_Btn.setVisibility(View.VISIBLE);
						
						m_isHiddenInternalFile = false;
					}else if(m_Choose_Mode == 1 && m_Mode == 1){
						m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
						
						m_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_Linear_Internal_SD_ListView.setVisibility(View.VISIBLE);
						m_Linear_External_SD_ListView.setVisibility(View.GONE);	
						m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);
						m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);

						m_isHiddenInternalFile = false;
					}
				}	
			}
		});	
				
		//内部全选
		m_Check_All_Btn.setOnClickListener(new View.OnClickListener(){    
			// Internal check-all; only the multi-selection modes have branches. Without a limit,
			// presses alternate between select-all and clear-all through m_Internal_Check_All.
			// With a limit, it computes the free slots and selects every file if they fit;
			// otherwise it asks through m_Dialog whether to select only up to the limit. That path
			// leaves m_Internal_Check_All false, so the next press selects again.
			@Override
			public void onClick(View arg0) {
				if(m_Choose_Mode == 0 && m_Mode == 0){
					if(!m_Internal_Check_All){        //剩余全选				
						if(m_hasSetMaxCount){
							if(!m_All_File_Path.isEmpty()){
								// Counts the external picks, so the free slots are the limit minus
								// what the other pane holds. Example: limit 10 with 3 external
								// picks leaves 7. With 5 internal files all are selected; with 7
								// or more, the dialog offers 7.
								m_Internal_fileNumber = search_Internal_And_External_All_File(1 , 0);
								m_Internal_fileNumber = m_Max_Count - m_Internal_fileNumber;
								// The comparison is strict, so a file count equal to the free
								// slots also goes to the dialog.
								if(get_Internal_File_Size_For_MaxCount() < m_Internal_fileNumber){
									//剩余全选
									m_TextView_Item_Count.setText(" Select All ");
									// setM_Internal_File_PathAll first drops all internal keys and
									// then re-adds every file, so earlier internal picks are not
									// duplicated.
									setM_Internal_File_PathAll();
									m_Sort_Btn.setVisibility(View.INVISIBLE);
									
									m_File_Adapter.setCheckAllCheckList();
									m_Internal_Check_All = false;
									
									m_File_Adapter.notifyDataSetChanged();
									if(m_FEExternal_File_Adapter != null)
										m_FEExternal_File_Adapter.notifyDataSetChanged();
								}else{
									//超过上限，询问是否只选到上限
									Log.d("FileExplorerLog","//已經有點選項目 m_Internal_fileNumber: " + m_Internal_fileNumber);
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Internal_fileNumber + getResources().getString(R.string.FEunit) + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
									m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {				
											// Replaces the internal picks with the first
											// m_Internal_fileNumber files in row order.
											setM_Internal_File_PathAll_For_MaxCount(m_Internal_fileNumber ,0);
											
											m_Sort_Btn.setVisibility(View.INVISIBLE);
											
											m_Internal_Check_All = false;
											m_File_Adapter.setRverseAllCheckList();
											m_File_Adapter.setSearchCheckAllCheckListForLimit(m_Internal_fileNumber , 0);        
											m_File_Adapter.notifyDataSetChanged();
											if(m_FEExternal_File_Adapter != null)
												m_FEExternal_File_Adapter.notifyDataSetChanged();
											m_Dialog.dismiss();
										}
									});
									m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											m_Dialog.dismiss();
										}
									});
								}
							}else{
								// No picks yet, so the whole limit is free.
								if(get_Internal_File_Size_For_MaxCount() < m_Max_Count){      //没有点选项目
									setM_Internal_File_PathAll();	
									
									m_TextView_Item_Count.setText(" Select All ");
									m_Sort_Btn.setVisibility(View.INVISIBLE);
									
									m_File_Adapter.setCheckAllCheckList();
									m_Internal_Check_All = false;
									
									m_File_Adapter.notifyDataSetChanged();
									if(m_FEExternal_File_Adapter != null)
										m_FEExternal_File_Adapter.notifyDataSetChanged();
								}else{
									//没有点选项目			
									Log.d("FileExplorerLog","//沒有點選項目 m_Internal_fileNumber: " + m_Internal_fileNumber);
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Max_Count + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
					    			m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {				
					    					setM_Internal_File_PathAll_For_MaxCount(m_Max_Count ,0);
					    					
					    					m_Sort_Btn.setVisibility(View.INVISIBLE);
					    					
					    					m_File_Adapter.setSearchCheckAllCheckListForLimit(m_Max_Count ,0);
					    					
					    					m_Internal_Check_All = false;
					    					m_File_Adapter.notifyDataSetChanged();
											if(m_FEExternal_File_Adapter != null)
												m_FEExternal_File_Adapter.notifyDataSetChanged();
					    					
					    					m_Dialog.dismiss();
					    				}
					    			});
					    			m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {
					    					m_Dialog.dismiss();
					    				}
					    			});
								}
							}
						}else{
							// Without a limit every file is picked, and the flag is set so the
							// next press clears.
							m_Count_Item = m_File_List_Size;
							m_TextView_Item_Count.setText(" Select All ");
							setM_Internal_File_PathAll();  
							
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_File_Adapter.setCheckAllCheckList();
							m_Check_All_Btn.setImageResource(m_Check_All_Drawable);
							m_Internal_Check_All = true;
							
							m_File_Adapter.notifyDataSetChanged();
							if(m_FEExternal_File_Adapter != null)
								m_FEExternal_File_Adapter.notifyDataSetChanged();
						}
					}else{							//已全选 --> 全部反选
						// Clears only the internal keys; external picks stay in m_All_File_Path.
						m_Count_Item = 0;
						
						m_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
						m_File_Adapter.setRverseAllCheckList();
						setM_Internal_File_PathReverseAll();
						m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
						m_Internal_Check_All = false;
						m_File_Adapter.notifyDataSetChanged();
						if(m_FEExternal_File_Adapter != null)
							m_FEExternal_File_Adapter.notifyDataSetChanged();
					}
				}else if(m_Choose_Mode == 0 && m_Mode == 1){
					if(!m_Internal_Check_All){												//全选
						if(m_hasSetMaxCount){
							if(!m_All_File_Path.isEmpty()){
								// Mode 1 variant. It counts external picks over the combined row
								// range of both lists and compares the row count directly, since
								// the recursive list holds files only.
								m_Internal_fileNumber = search_Internal_And_External_All_File(1 , 1);
								m_Internal_fileNumber = m_Max_Count - m_Internal_fileNumber;   //剩余可选的数量
								if(m_File_Items_ArrayList.size() < m_Internal_fileNumber){
									//剩余全选
									setM_Internal_File_PathAll();
									
									m_TextView_Item_Count.setText(" Select All ");
									m_Sort_Btn.setVisibility(View.INVISIBLE);
									m_File_Adapter.setSearchCheckAllCheckList();
									m_Internal_Check_All = false;
									
									m_File_Adapter.notifyDataSetChanged();
									if(m_FEExternal_File_Adapter != null)
										m_FEExternal_File_Adapter.notifyDataSetChanged();
								}else{
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Internal_fileNumber + getResources().getString(R.string.FEunit) + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
									m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {		
											setM_Internal_File_PathAll_For_MaxCount(m_Internal_fileNumber , 1);
											
											m_Sort_Btn.setVisibility(View.INVISIBLE);
											
											m_Internal_Check_All = false;
											m_File_Adapter.setRverseAllCheckList();
											m_File_Adapter.setSearchCheckAllCheckListForLimit(m_Internal_fileNumber , 1);        
											m_File_Adapter.notifyDataSetChanged();
											if(m_FEExternal_File_Adapter != null)
												m_FEExternal_File_Adapter.notifyDataSetChanged();
											m_Dialog.dismiss();
										}
									});
									m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											m_Dialog.dismiss();
										}
									});
								}
							}else{									//m_All_File_Path is empty
								if(m_File_Items_ArrayList.size() < m_Max_Count){    
									setM_Internal_File_PathAll();
									
									m_TextView_Item_Count.setText(" Select All ");
									m_Sort_Btn.setVisibility(View.INVISIBLE);
									
									m_File_Adapter.setSearchCheckAllCheckList();
									m_Internal_Check_All = false;
									
									m_File_Adapter.notifyDataSetChanged();
									if(m_FEExternal_File_Adapter != null)
										m_FEExternal_File_Adapter.notifyDataSetChanged();
								}else{
									//没有点选项目			
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Max_Count + getResources().getString(R.string.FEunit) + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
					    			m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {				
					    					setM_Internal_File_PathAll_For_MaxCount(m_Max_Count , 1);
											Log.d("FileExplorerLog", "沒有點選項目 m_static_Max_Count: " + m_Max_Count);
					    					
					    					m_Sort_Btn.setVisibility(View.INVISIBLE);
					    					
					    					m_File_Adapter.setSearchCheckAllCheckListForLimit(m_Max_Count , 1);
					    					m_Internal_Check_All = false;

					    					m_File_Adapter.notifyDataSetChanged();
											if(m_FEExternal_File_Adapter != null)
												m_FEExternal_File_Adapter.notifyDataSetChanged();
					    					
					    					m_Dialog.dismiss();
					    				}
					    			});
					    			m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {
					    					m_Dialog.dismiss();
					    				}
					    			});
								}
							}
						}else{			
							m_Count_Item = m_File_Items_ArrayList.size() - 1;
							m_TextView_Item_Count.setText(String.valueOf(m_File_Items_ArrayList.size()));
							setM_Internal_File_PathAll();
							
							m_File_Adapter.setSearchCheckAllCheckList();
							m_Check_All_Btn.setImageResource(m_Check_All_Drawable);
							m_Internal_Check_All = true;
							
							m_File_Adapter.notifyDataSetChanged();
							if(m_FEExternal_File_Adapter != null)
								m_FEExternal_File_Adapter.notifyDataSetChanged();
						}
					}else{							//已全选 --> 全部反选
						m_Count_Item = 0;
						m_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_TextView_Item_Count.setText("");
						m_File_Adapter.setRverseAllCheckList();
						setM_Internal_File_PathReverseAll();
						m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
						m_Internal_Check_All = false;
				
						m_File_Adapter.notifyDataSetChanged();
						if(m_FEExternal_File_Adapter != null)
							m_FEExternal_File_Adapter.notifyDataSetChanged();
						
					}
				}
				
			}
		});
		
		//外部全选
		m_Ex_Check_All_Btn.setOnClickListener(new View.OnClickListener(){    
			// External check-all, mirroring the internal one with the pane roles swapped. Mode 0
			// keeps its free slots in m_Internal_fileNumber, mode 1 in m_External_fileNumber.
			@Override
			public void onClick(View arg0) {
				if(m_Choose_Mode == 0 && m_Mode == 0){
					if(!m_External_Check_All){        //剩余全选	
						if(m_hasSetMaxCount){
							if(!m_All_File_Path.isEmpty()){
								// Counts the internal picks to find the slots left for external
								// files.
								m_Internal_fileNumber = search_Internal_And_External_All_File( 0 , 0);
								m_Internal_fileNumber = m_Max_Count - m_Internal_fileNumber;
								if(get_External_File_Size_For_MaxCount() < m_Internal_fileNumber){
									//剩余全选
									m_TextView_Item_Count.setText(" Select All ");
									setM_External_File_PathAll();
									
									m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
									
									m_FEExternal_File_Adapter.setCheckAllCheckList();
									m_External_Check_All = false;
									
									m_FEExternal_File_Adapter.notifyDataSetChanged();
									if(m_File_Adapter != null)
										m_File_Adapter.notifyDataSetChanged();
								}else{
									//超过上限，询问是否只选到上限
									Log.d("FileExplorerLog","//已經有點選項目 m_Internal_fileNumber: " + m_Internal_fileNumber);
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Internal_fileNumber + getResources().getString(R.string.FEunit) + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
									m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {			
											setM_External_File_PathAll_For_MaxCount(m_Internal_fileNumber ,0);
											
											m_Sort_Btn.setVisibility(View.INVISIBLE);
											
											m_External_Check_All = false;
											m_FEExternal_File_Adapter.setRverseAllCheckList();
											m_FEExternal_File_Adapter.setSearchCheckAllCheckListForLimit(m_Internal_fileNumber , 0);        
											m_FEExternal_File_Adapter.notifyDataSetChanged();
											if(m_File_Adapter != null)
												m_File_Adapter.notifyDataSetChanged();
											m_Dialog.dismiss();
										}
									});
									m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											m_Dialog.dismiss();
										}
									});
								}
							}else{
								if(get_External_File_Size_For_MaxCount() < m_Max_Count){      //没有点选项目
									setM_External_File_PathAll();	
									
									m_TextView_Item_Count.setText(" Select All ");
									m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
									
									m_FEExternal_File_Adapter.setCheckAllCheckList();
									m_External_Check_All = false;
									
									m_FEExternal_File_Adapter.notifyDataSetChanged();
									if(m_File_Adapter != null)
										m_File_Adapter.notifyDataSetChanged();
								}else{
									//没有点选项目			
									Log.d("FileExplorerLog","//沒有點選項目 m_Internal_fileNumber: " + m_Internal_fileNumber);
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Max_Count + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
					    			m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {				
					    					setM_External_File_PathAll_For_MaxCount(m_Max_Count , 0);
					    					
					    					m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
					    					
					    					m_FEExternal_File_Adapter.setSearchCheckAllCheckListForLimit(m_Max_Count , 0);
					    					
					    					m_External_Check_All = false;
					    					m_FEExternal_File_Adapter.notifyDataSetChanged();
					    					if(m_File_Adapter != null)
					    						m_File_Adapter.notifyDataSetChanged();
					    					
					    					m_Dialog.dismiss();
					    				}
					    			});
					    			m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {
					    					m_Dialog.dismiss();
					    				}
					    			});
								}
							}
						}else{
							m_External_Count_Item = m_External_File_List_Size;
							
							m_TextView_Ex_Item_Count.setText(" Select All");
							setM_External_File_PathAll();
							
							m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
							
							m_FEExternal_File_Adapter.setCheckAllCheckList();
							m_Ex_Check_All_Btn.setImageResource(m_Check_All_Drawable);
							m_External_Check_All = true;
							
							if(m_File_Adapter != null)
								m_File_Adapter.notifyDataSetChanged();
							m_FEExternal_File_Adapter.notifyDataSetChanged();
						}
					}else{							//已全选 --> 全部反选
						// Clears only the external keys.
						m_External_Count_Item = 0;
						m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
						m_FEExternal_File_Adapter.setRverseAllCheckList();
						setM_External_File_PathReverseAll();
						m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
						m_External_Check_All = false;
						if(m_File_Adapter != null)
							m_File_Adapter.notifyDataSetChanged();
						m_FEExternal_File_Adapter.notifyDataSetChanged();
					}
				}else if(m_Choose_Mode == 0 && m_Mode == 1){
					if(!m_External_Check_All){												//全选
						if(m_hasSetMaxCount){
							if(!m_All_File_Path.isEmpty()){
								int m_Internal_File_size = m_File_Items_ArrayList.size();
								int m_External_File_size = m_External_File_Items_ArrayList.size();
								// Counts internal picks over the combined row range, so the free
								// slots are the limit minus the internal picks.
								m_External_fileNumber = search_Internal_And_External_All_File(0 , 1);
								m_External_fileNumber = m_Max_Count - m_External_fileNumber;   //剩余可选的数量
								if(m_External_File_Items_ArrayList.size() < m_External_fileNumber){
									//剩余全选
									setM_External_File_PathAll();
									
									m_TextView_Item_Count.setText(" Select All ");
									m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
									m_FEExternal_File_Adapter.setSearchCheckAllCheckList();
									m_External_Check_All = false;
									
									m_FEExternal_File_Adapter.notifyDataSetChanged();
									if(m_File_Adapter != null)
										m_File_Adapter.notifyDataSetChanged();
								}else{
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_External_fileNumber + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
									m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {		
											setM_External_File_PathAll_For_MaxCount(m_External_fileNumber , 1);
											
											m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
											m_FEExternal_File_Adapter.setRverseAllCheckList();
											m_FEExternal_File_Adapter.setSearchCheckAllCheckListForLimit(m_External_fileNumber , 1);        
											m_External_Check_All = false;
											m_FEExternal_File_Adapter.notifyDataSetChanged();
											if(m_File_Adapter != null)
												m_File_Adapter.notifyDataSetChanged();
											m_Dialog.dismiss();
										}
									});
									m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											m_Dialog.dismiss();
										}
									});
								}
							}else{									//m_All_File_Path is empty
								if(m_External_File_Items_ArrayList.size() < m_Max_Count){    
									setM_External_File_PathAll();
									
									m_TextView_Item_Count.setText(" Select All ");
									m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
									
									m_FEExternal_File_Adapter.setSearchCheckAllCheckList();
									m_External_Check_All = false;
									
									m_FEExternal_File_Adapter.notifyDataSetChanged();
									if(m_File_Adapter != null)
										m_File_Adapter.notifyDataSetChanged();
								}else{
									//没有点选项目			
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Max_Count + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
					    			m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {				
					    					setM_External_File_PathAll_For_MaxCount(m_Max_Count , 1);
					    					Log.d("FileExplorerLog", "//沒有點選項目 EX_m_static_Max_Count: " + m_Max_Count);
					    					
					    					m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
					    					
					    					m_FEExternal_File_Adapter.setSearchCheckAllCheckListForLimit(m_Max_Count , 1);
					    					m_External_Check_All = false;

					    					m_FEExternal_File_Adapter.notifyDataSetChanged();
					    					if(m_File_Adapter != null){			
					    							m_File_Adapter.notifyDataSetChanged();
					    					}
					    					m_Dialog.dismiss();
					    				}
					    			});
					    			m_Dialog_Cencel_Btn.setOnClickListener(new View.OnClickListener() {
					    				@Override
					    				public void onClick(View arg0) {
					    					m_Dialog.dismiss();
					    				}
					    			});
								}
							}
						}else{			
							m_External_Count_Item = m_External_File_Items_ArrayList.size() - 1;
							m_TextView_Ex_Item_Count.setText(String.valueOf(m_External_File_Items_ArrayList.size()));
							setM_External_File_PathAll();
							
							m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							m_FEExternal_File_Adapter.setSearchCheckAllCheckList();
							m_Ex_Check_All_Btn.setImageResource(m_Check_All_Drawable);
							m_External_Check_All = true;
							
							if(m_File_Adapter != null)
								m_File_Adapter.notifyDataSetChanged();
							m_FEExternal_File_Adapter.notifyDataSetChanged();
						}
					}else{							//已全选 --> 全部反选
						m_External_Count_Item = 0;
						m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
						
						m_TextView_Ex_Item_Count.setText("");
						m_FEExternal_File_Adapter.setRverseAllCheckList();
						setM_External_File_PathReverseAll();
						m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
						m_External_Check_All = false;
						if(m_File_Adapter != null)
							m_File_Adapter.notifyDataSetChanged();
						m_FEExternal_File_Adapter.notifyDataSetChanged();
					}
				}
			}
		});
	
		//sort 排序键
		m_Sort_Btn.setOnClickListener(new View.OnClickListener() {
			// loadDialog must run before showDialog, because onCreateDialog binds the m_Adapter
			// that loadDialog builds.
			@Override
			public void onClick(View v) {
				loadDialog();
				showDialog(1000);
			}
		});
		
		//sort 排序键
		m_Ex_Sort_Btn.setOnClickListener(new View.OnClickListener() {
			// External counterpart; builds m_External_Adapter for dialog id 1001.
			@Override
			public void onClick(View v) {
				loadDialogExternal();
				showDialog(1001);
			}
		});
		
		// External row taps. Mode 0 multi-selection toggles file checks or descends into folders.
		// Mode 0 single selection returns a tapped file at once or descends. Mode 1
		// multi-selection toggles checks, and mode 1 single selection returns the tapped file.
		// Each toggle updates m_All_File_Path and refreshes both adapters, because both read the
		// shared list.
		m_External_SD_ListView_Show_File.setOnItemClickListener(new AdapterView.OnItemClickListener() {       //外部
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				if(m_Choose_Mode == 0 && m_Mode == 0){
					if(m_Choose_Mode == 0 && !(m_External_File_Items_ArrayList.get(position).type.equals("dir"))){        //点到档案
						// Rows as held by the adapter; their setCheck tells whether the tapped
						// file is already checked.
						ArrayList<fileItem> getCheckCheckBox_list_Icon = m_FEExternal_File_Adapter.getBooleanArray();	
						
						if(m_External_File_Items_ArrayList.get(position).type.equals("image") || m_External_File_Items_ArrayList.get(position).type.equals("file")){		
							if(m_hasSetMaxCount){
								if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
									// Removes the entry whose key names this row.
									String sortedTempString = "listview 1 " + position ;
									for(int i = 0 ; i < m_All_File_Path.size() ;i++){
										if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
											m_All_File_Path.remove(i);
										}
									}
									// search_Internal_And_External_All_File(1, 0) counts the
									// external keys that remain. When none do, the external sort
									// can be offered again.
									if(search_Internal_And_External_All_File(1 , 0) == 0){
										m_Ex_Sort_Btn.setVisibility(View.VISIBLE);  //出现
									}else{
										// A check-all left flagged with its button hidden is reset
										// and shown, so the pane can be selected again.
										if(m_External_Check_All){
											if(m_Ex_Check_All_Btn.getVisibility() != View.VISIBLE){
												m_External_Check_All = false;
												m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
											}
										}
										
										m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);  //消失
									}
									m_FEExternal_File_Adapter.setClickCheckBox(position);      						//取消勾勾
								}else{            //原无勾勾，已达上限则放弃勾选
									// The limit applies to the shared list, so it counts picks
									// from both panes. Example: with limit 3, two internal picks
									// and one external pick, any further tap is refused and the
									// limit toast is shown.
									if(m_All_File_Path.size() == m_Max_Count){
										m_FEExternal_File_Adapter.setClickCheckBoxToFalse(position);
									}else{
										m_FEExternal_File_Adapter.setClickCheckBox(position);        //勾选
									}
									
									if(m_All_File_Path.size() == m_Max_Count){             //达到上限才Toast
										Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEupperlimit) + m_Max_Count + getResources().getString(R.string.FEunit), Toast.LENGTH_SHORT).show();
									}else{
										// A new pick hides the external sort, because a sort would
										// move rows under the recorded keys.
										m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
										String sortedTempString = "listview 1 " + position ;
										m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
									}
								}
								
								if(m_External_Count_Item != m_External_File_Items_ArrayList.size()-1){
									m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
									m_TextView_Ex_Item_Count.setText("All Files");
								}
								
								if(m_File_Adapter != null)
									m_File_Adapter.notifyDataSetChanged();
								m_FEExternal_File_Adapter.notifyDataSetChanged();		
							}else{
								if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
									if(m_External_Check_All){
										m_External_Check_All = false;
									}
									String sortedTempString = "listview 1 " + position ;
									for(int i = 0 ; i < m_All_File_Path.size() ;i++){
										if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
											m_All_File_Path.remove(i);
										}
									}
									// Without a limit, the counter tracks checked files. Reaching
									// m_External_File_List_Size marks the pane fully checked and
									// switches the check-all image.
									m_External_Count_Item = m_External_Count_Item - 1;
									
									if(m_External_Count_Item == 0){
										m_Ex_Sort_Btn.setVisibility(View.VISIBLE);  //出现
									}
								}else{
									m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
									String sortedTempString = "listview 1 " + position ;
									m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
									m_External_Count_Item = m_External_Count_Item + 1;
								}
								
								if(m_External_Count_Item == m_External_File_List_Size){       //全部都已勾选
									m_Ex_Check_All_Btn.setImageResource(m_Check_All_Drawable);
									m_External_Check_All = true;
									
									m_TextView_Ex_Item_Count.setText(" Select All ");
								}else{
									m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
									m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
								}
								
								m_FEExternal_File_Adapter.setClickCheckBox(position);        //勾选
								
								if(m_File_Adapter != null)
									m_File_Adapter.notifyDataSetChanged();
								m_FEExternal_File_Adapter.notifyDataSetChanged();		
							}
						}
						
					}else{															//点档案夹
						// Folder tap. The list stays disabled until onPostExecute sends
						// check_external_dir, so a second tap cannot start another load over the
						// half-filled list. External picks are dropped first because their keys
						// name rows of the folder being left.
						m_External_SD_ListView_Show_File.setEnabled(false);									//锁list防呆
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);			//现在路径显示
						m_External_Count_Item = 0;									//归零位置
						setM_External_File_PathReverseAll();
						m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable); // 改图
						m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
					
						if(m_File_Adapter != null)
							m_File_Adapter.notifyDataSetChanged();
						// The row name is resolved against the current path, and only an existing
						// folder is entered.
						if(new File(m_External_SD_Card_Path , m_External_File_Items_ArrayList.get(position).fileName).isDirectory()){
							m_isExternalfirstLevel = false;
							m_External_File_List_Size = 0;								//进入下一个目录后，文件列表大小归零	
							m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
							
							// Pushes the name so back can trim it from both paths. The path gains
							// a trailing "/" for the next concatenation, and the rows are cleared
							// before the loader appends new ones.
							m_External_Traversed_Directories.add(m_External_File_Items_ArrayList.get(position).fileName);	//记录所有走访过的目录名称
							m_External_Main_Path_File = new File(m_External_SD_Card_Path + m_External_File_Items_ArrayList.get(position).fileName);
							m_External_SD_Card_Path = m_External_SD_Card_Path + m_External_File_Items_ArrayList.get(position).fileName + "/";
							m_External_File_Items_ArrayList.clear();
							new ExternalReadDataAsyncTask().execute();	
						}
					}
				}else if(m_Choose_Mode == 1 && m_Mode == 0){
					// Single selection: a file tap records it and finishes with RESULT_OK and the
					// recorded paths.
					if(m_Choose_Mode == 1 && !(m_External_File_Items_ArrayList.get(position).type.equals("dir"))){        //点到档案，直接传回
						
						if(m_External_File_Items_ArrayList.get(position).type.equals("image") || m_External_File_Items_ArrayList.get(position).type.equals("file")){		            		
							String sortedTempString = "listview 1 " + position ;
							m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
							
							String[] getFilePath = new String[m_All_File_Path.size() ];  
							
							for(int i = 0 ; i < m_All_File_Path.size() ;i++){
								getFilePath[i] =  m_All_File_Path.get(i).usr_choosePath;			
							}
							
						Bundle bundle = new Bundle();
						Intent intent = new Intent();
						bundle.putStringArray(PATH, getFilePath);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
						}
					}else{                    //点档案夹
						m_External_SD_ListView_Show_File.setEnabled(false);									//锁list防呆
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);				//现在路径显示
						
						m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
						
						if(new File(m_External_SD_Card_Path , m_External_File_Items_ArrayList.get(position).fileName).isDirectory()){
							m_isExternalfirstLevel = false;
							m_External_File_List_Size = 0;								//进入下一个目录后，文件列表大小归零
							m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable); // 改图
							
							m_External_Traversed_Directories.add(m_External_File_Items_ArrayList.get(position).fileName);	//记录所有走访过的目录名称
							m_External_Main_Path_File = new File(m_External_SD_Card_Path + m_External_File_Items_ArrayList.get(position).fileName);
							m_External_SD_Card_Path = m_External_SD_Card_Path + m_External_File_Items_ArrayList.get(position).fileName + "/";
							m_External_File_Items_ArrayList.clear();
							new ExternalReadDataAsyncTask().execute();	
						}
					}
				}else if(m_Choose_Mode == 0 && m_Mode == 1){
					// No folder check here, since the recursive search lists files only.
					ArrayList<fileItem> getCheckCheckBox_list_Icon = m_FEExternal_File_Adapter.getBooleanArray();	
					if(m_hasSetMaxCount){
						if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
							String sortedTempString = "listview 1 " + position ;
							for(int i = 0 ; i < m_All_File_Path.size() ;i++){
								if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
									m_All_File_Path.remove(i);
								}
							}
							if(search_Internal_And_External_All_File(1 , 1) == 0){
								m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							}else{
								if(m_External_Check_All){
									if(m_Ex_Check_All_Btn.getVisibility() != View.VISIBLE){
										m_External_Check_All = false;
										m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
									}
								}
								
								m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
							}
							m_FEExternal_File_Adapter.setClickCheckBox(position);      						//取消勾勾
						}else{            //原无勾勾，已达上限则放弃勾选
							if(m_All_File_Path.size() == m_Max_Count){
								m_FEExternal_File_Adapter.setClickCheckBoxToFalse(position);
							}else{
								m_FEExternal_File_Adapter.setClickCheckBox(position);        //勾选
							}
							
							if(m_All_File_Path.size() == m_Max_Count){             //达到上限才Toast
								Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEupperlimit) + m_Max_Count + getResources().getString(R.string.FEunit), Toast.LENGTH_SHORT).show();
							}else{
								m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
								String sortedTempString = "listview 1 " + position ;
								m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
							}
							
						}if(m_External_Count_Item != m_External_File_Items_ArrayList.size()-1){
							m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
							m_TextView_Ex_Item_Count.setText("All Files");
						}
						
						if(m_File_Adapter != null)
							m_File_Adapter.notifyDataSetChanged();
						m_FEExternal_File_Adapter.notifyDataSetChanged();	
					}else{					
						if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
							if(m_External_Check_All){
								m_External_Check_All = false;
							}
							String sortedTempString = "listview 1 " + position ;
							for(int i = 0 ; i < m_All_File_Path.size() ;i++){
								if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
									m_All_File_Path.remove(i);
								}
							}
							m_External_Count_Item = m_External_Count_Item - 1;
							
							if(m_External_Count_Item == 0){
								m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
							}
						}
						else{
							String sortedTempString = "listview 1 " + position ;
							m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
							m_External_Count_Item = m_External_Count_Item + 1;
							
						}if(m_External_Count_Item == m_External_File_Items_ArrayList.size()){       //全部都已勾选
							m_Ex_Check_All_Btn.setImageResource(m_Check_All_Drawable);
							m_External_Check_All = true;
						}else{
							m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
						}
						
						m_FEExternal_File_Adapter.setClickCheckBox(position);        //勾选
						
						if(m_File_Adapter != null)
							m_File_Adapter.notifyDataSetChanged();
						m_FEExternal_File_Adapter.notifyDataSetChanged();
						
						//计算外部已选的数量
						int sameCount = 0;
						// Counts the external picks by key prefix and shows the number in the
						// external header, or nothing when there are none.
						for(int i = 0 ; i < m_All_File_Path.size() ; i++){
							if(m_All_File_Path.get(i).mforSortString.contains("listview 1")){
								sameCount = sameCount + 1; 							
							}
						}
						if(sameCount == 0){
							m_TextView_Ex_Item_Count.setText("");
						}else{
							m_TextView_Ex_Item_Count.setText(String.valueOf(sameCount));
						}						
					}
				}else if(m_Choose_Mode == 1 && m_Mode == 1){
					// Single selection in mode 1: every row is a file, so any tap returns.
					String sortedTempString = "listview 1 " + position ;
					m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
					
					String[] getFilePath = new String[m_All_File_Path.size() ];  
					
					for(int i = 0 ; i < m_All_File_Path.size() ;i++){
						getFilePath[i] =  m_All_File_Path.get(i).usr_choosePath;			
					}				
					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					bundle.putStringArray(PATH, getFilePath);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		// Internal row taps, mirroring the external handler with the "listview 0" keys and the
		// internal fields and counters.
		m_Internal_SD_ListView_Show_File.setOnItemClickListener(new AdapterView.OnItemClickListener(){      //内部
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
			
				if(m_Choose_Mode == 0 && m_Mode == 0){
					if(m_Choose_Mode == 0 && !(m_File_Items_ArrayList.get(position).type.equals("dir"))){        //点到档案
						ArrayList<fileItem> getCheckCheckBox_list_Icon = m_File_Adapter.getBooleanArray();	
						
						if(m_File_Items_ArrayList.get(position).type.equals("image") || m_File_Items_ArrayList.get(position).type.equals("file")){		
							if(m_hasSetMaxCount){
								if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
									String sortedTempString = "listview 0 " + position ;
									for(int i = 0 ; i < m_All_File_Path.size() ;i++){
										if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
											m_All_File_Path.remove(i);
										}
									}
									// Counts the internal keys that remain; at zero the internal
									// sort is offered again.
									if(search_Internal_And_External_All_File(0 , 0) == 0){
										m_Sort_Btn.setVisibility(View.VISIBLE);  //出现
									}else{
										if(m_Internal_Check_All){
											if(m_Check_All_Btn.getVisibility() != View.VISIBLE){
												m_Internal_Check_All = false;
												m_Check_All_Btn.setVisibility(View.VISIBLE);
											}
										}
										
										m_Sort_Btn.setVisibility(View.INVISIBLE);  //消失
									}
									m_File_Adapter.setClickCheckBox(position);      						//取消勾勾
								}else{            //原无勾勾，已达上限则放弃勾选
									if(m_All_File_Path.size() == m_Max_Count){
										m_File_Adapter.setClickCheckBoxToFalse(position);
									}else{
										m_File_Adapter.setClickCheckBox(position);        //勾选
									}
									
									if(m_All_File_Path.size() == m_Max_Count){             //达到上限才Toast
										Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEupperlimit) + m_Max_Count + getResources().getString(R.string.FEunit), Toast.LENGTH_SHORT).show();
									}else{
										m_Sort_Btn.setVisibility(View.INVISIBLE);
										String sortedTempString = "listview 0 " + position ;
										m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(position).path ,position , sortedTempString));
									}
								}
								
								if(m_Count_Item != m_File_Items_ArrayList.size()-1){
									m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
									m_TextView_Item_Count.setText("All Files");
								}
								
								m_File_Adapter.notifyDataSetChanged();
								if(m_FEExternal_File_Adapter != null)
									m_FEExternal_File_Adapter.notifyDataSetChanged();		
							}else{
								if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
									if(m_Internal_Check_All){
										m_Internal_Check_All = false;
									}
									String sortedTempString = "listview 0 " + position ;
									for(int i = 0 ; i < m_All_File_Path.size() ;i++){
										if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
											m_All_File_Path.remove(i);
										}
									}
									m_Count_Item = m_Count_Item - 1;
									
									if(m_Count_Item == 0){
										m_Sort_Btn.setVisibility(View.VISIBLE);
									}
								}else{
									m_Sort_Btn.setVisibility(View.INVISIBLE);
									String sortedTempString = "listview 0 " + position ;
									m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(position).path ,position , sortedTempString));
									m_Count_Item = m_Count_Item + 1;
								}
								
								if(m_Count_Item == m_File_List_Size){       //全部都已勾选
									m_Check_All_Btn.setImageResource(m_Check_All_Drawable);
									m_Internal_Check_All = true;
									
									m_TextView_Item_Count.setText(" Select All ");
								}else{
									m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
									m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
								}
								
								m_File_Adapter.setClickCheckBox(position);        //勾选
								m_File_Adapter.notifyDataSetChanged();
								if(m_FEExternal_File_Adapter != null)
									m_FEExternal_File_Adapter.notifyDataSetChanged();		
							}
						}
						
					}else{															//点档案夹
						// Folder tap. The list stays disabled until the check_internal_dir
						// message, and internal picks are dropped because their keys name rows of
						// the folder being left.
						m_Internal_SD_ListView_Show_File.setEnabled(false);									//锁list防呆
						
						m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
						
						m_Count_Item = 0;								//归零位置
						setM_Internal_File_PathReverseAll();
						m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable); // 改图
						m_Sort_Btn.setVisibility(View.VISIBLE);

						if(m_FEExternal_File_Adapter != null)
							m_FEExternal_File_Adapter.notifyDataSetChanged();
						if(new File(m_Internal_SD_Card_Path , m_File_Items_ArrayList.get(position).fileName).isDirectory()){
							m_isFirstLevel = false;
							m_File_List_Size = 0;								//进入下一个目录后，文件列表大小归零	
							m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
							
							m_Traversed_Directories.add(m_File_Items_ArrayList.get(position).fileName);	//记录所有走访过的目录名称
							m_Main_Path_File = new File(m_Internal_SD_Card_Path + m_File_Items_ArrayList.get(position).fileName);
							m_Internal_SD_Card_Path = m_Internal_SD_Card_Path + m_File_Items_ArrayList.get(position).fileName + "/";
							m_File_Items_ArrayList.clear();
							new ReadDataAsyncTask().execute();
						}
					}
				}else if(m_Choose_Mode == 1 && m_Mode == 0){
					if(m_Choose_Mode == 1 && !(m_File_Items_ArrayList.get(position).type.equals("dir"))){        //点到档案，直接传回
						
						if(m_File_Items_ArrayList.get(position).type.equals("image") || m_File_Items_ArrayList.get(position).type.equals("file")){		            		
							m_Sort_Btn.setVisibility(View.INVISIBLE);
							String sortedTempString = "listview 0 " + position ;
							m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(position).path ,position , sortedTempString));
							
							String[] getFilePath = new String[m_All_File_Path.size() ];  
							
							for(int i = 0 ; i < m_All_File_Path.size() ;i++){
								getFilePath[i] =  m_All_File_Path.get(i).usr_choosePath;			
							}
							
							Bundle bundle = new Bundle();
							Intent intent = new Intent();
							bundle.putStringArray(PATH, getFilePath);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
						}
					}else{                    //点档案夹
						m_Internal_SD_ListView_Show_File.setEnabled(false);									//锁list防呆
						
						m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
						
						m_Sort_Btn.setVisibility(View.VISIBLE);

						if(new File(m_Internal_SD_Card_Path , m_File_Items_ArrayList.get(position).fileName).isDirectory()){
							m_isFirstLevel = false;
							m_File_List_Size = 0;								//进入下一个目录后，文件列表大小归零
							m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable); // 改图
							
							m_Traversed_Directories.add(m_File_Items_ArrayList.get(position).fileName);	//记录所有走访过的目录名称
							m_Main_Path_File = new File(m_Internal_SD_Card_Path + m_File_Items_ArrayList.get(position).fileName);
							m_Internal_SD_Card_Path = m_Internal_SD_Card_Path + m_File_Items_ArrayList.get(position).fileName + "/";
							m_File_Items_ArrayList.clear();
							new ReadDataAsyncTask().execute();
						}
					}
				}else if(m_Choose_Mode == 0 && m_Mode == 1){
					ArrayList<fileItem> getCheckCheckBox_list_Icon = m_File_Adapter.getBooleanArray();	
					if(m_hasSetMaxCount){
						if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
							String sortedTempString = "listview 0 " + position ;
							for(int i = 0 ; i < m_All_File_Path.size() ;i++){
								if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
									m_All_File_Path.remove(i);
								}
							}
							if(search_Internal_And_External_All_File(0 , 1) == 0){
								m_Sort_Btn.setVisibility(View.VISIBLE);  //出现
							}else{
								if(m_Internal_Check_All){
									if(m_Check_All_Btn.getVisibility() != View.VISIBLE){
										m_Internal_Check_All = false;
										m_Check_All_Btn.setVisibility(View.VISIBLE);
									}
								}

								m_Sort_Btn.setVisibility(View.INVISIBLE);  //消失
							}
							m_File_Adapter.setClickCheckBox(position);      						//取消勾勾
						}else{            //原无勾勾，已达上限则放弃勾选
							if(m_All_File_Path.size() == m_Max_Count){
								m_File_Adapter.setClickCheckBoxToFalse(position);
							}else{
								m_File_Adapter.setClickCheckBox(position);        //勾选
							}

							if(m_All_File_Path.size() == m_Max_Count){             //达到上限才Toast
								Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEupperlimit) + m_Max_Count + getResources().getString(R.string.FEunit), Toast.LENGTH_SHORT).show();
							}else{
								m_Sort_Btn.setVisibility(View.INVISIBLE);
								String sortedTempString = "listview 0 " + position ;
								m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(position).path ,position , sortedTempString));
							}
						}if(m_Count_Item != m_File_Items_ArrayList.size()-1){
							m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
							m_TextView_Item_Count.setText("All Files");
						}

						m_File_Adapter.notifyDataSetChanged();
						if(m_FEExternal_File_Adapter != null)
							m_FEExternal_File_Adapter.notifyDataSetChanged();		
					}else{
						if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
							if(m_Internal_Check_All){
								m_Internal_Check_All = false;
							}
							String sortedTempString = "listview 0 " + position ;
							for(int i = 0 ; i < m_All_File_Path.size() ;i++){
								if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
									m_All_File_Path.remove(i);
								}
							}
							m_Count_Item = m_Count_Item - 1;

							if(m_Count_Item == 0){
								m_Sort_Btn.setVisibility(View.VISIBLE);
							}
						}else{
							String sortedTempString = "listview 0 " + position ;
							m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(position).path ,position , sortedTempString));
							m_Count_Item = m_Count_Item + 1;
						}if(m_Count_Item == m_File_Items_ArrayList.size()){       //全部都已勾选
							m_Check_All_Btn.setImageResource(m_Check_All_Drawable);
							m_Internal_Check_All = true;
						}else{
							m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
						}

						m_File_Adapter.setClickCheckBox(position);        //勾选
						m_File_Adapter.notifyDataSetChanged();
						if(m_FEExternal_File_Adapter != null)
							m_FEExternal_File_Adapter.notifyDataSetChanged();			
						
						String sortedTempString = "listview 0 " + position ;
						//计算内部已选的数量
						int sameCount = 0;
						// Counts the internal picks by key prefix for the internal header.
						for(int i = 0 ; i < m_All_File_Path.size() ; i++){
							if(m_All_File_Path.get(i).mforSortString.contains("listview 0")){
								sameCount = sameCount + 1; 							
							}
						}
						if(sameCount == 0){
							m_TextView_Item_Count.setText("");
						}else{
							m_TextView_Item_Count.setText(String.valueOf(sameCount));
						}
					}	
				}else if(m_Choose_Mode == 1 && m_Mode == 1){
					String sortedTempString = "listview 0 " + position ;
					m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(position).path ,position , sortedTempString));

					String[] getFilePath = new String[m_All_File_Path.size() ];  

					for(int i = 0 ; i < m_All_File_Path.size() ;i++){
						getFilePath[i] =  m_All_File_Path.get(i).usr_choosePath;			
					}				
					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					bundle.putStringArray(PATH, getFilePath);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		// Loads the internal root. The external pane is loaded on the first switch to it.
		ReadDataAsyncTask readDataAsyncTask = new ReadDataAsyncTask();
		readDataAsyncTask.execute();
	}

    /**
     * Counts entries of m_All_File_Path whose key is "listview <listview> i" for i in a row range.
     * With chooseAllModel 1 the range covers the sum of both list sizes; with 0 it covers the
     * named pane's list; any other value returns 0. Example: keys "listview 0 2", "listview 1 0"
     * and "listview 0 7", internal size 5, external size 4. For listview 0, model 0 tries rows 0
     * to 4 and returns 1, while model 1 tries rows 0 to 8 and returns 2. Every key is compared
     * with every row.
     */
    public int search_Internal_And_External_All_File(int listview, int chooseAllModel) {
        int fileLength = 0;
        if (chooseAllModel == 1) {
            // sort keys look like "listview <listviewId> <item position>"
            fileLength = 0;
            String x;

            int totalSize = m_File_Items_ArrayList.size() + m_External_File_Items_ArrayList.size();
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
     * Replaces all internal picks with every file row. Entries with internal keys are removed
     * first, then each image or file row is added with its key, skipping folder rows. The outer
     * loop runs from the end, so a removal never shifts an entry not yet visited.
     */
    private void setM_Internal_File_PathAll() {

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
                m_All_File_Path.add(new chooseFilePath(m_File_Items_ArrayList.get(i).path, i, x));
            }
        }
    }


    /**
     * Number of selectable rows, folders excluded; check-all compares it with the free slots.
     */
    private int get_External_File_Size_For_MaxCount() {
        int j = 0;
        for (fileItem fileItem : m_External_File_Items_ArrayList) {
            if (fileItem.type.equals("image") || fileItem.type.equals("file")) j++;
        }
        return j;
    }

    private int get_Internal_File_Size_For_MaxCount() {
        int j = 0;
        for (fileItem fileItem : m_File_Items_ArrayList) {
            if (fileItem.type.equals("image") || fileItem.type.equals("file")) j++;
        }
        return j;
    }

    /**
     * Clears the external picks and adds up to m_MaxCount external files in row order. With
     * chooseAllModel 1 it takes rows 0 to m_MaxCount-1, which are all files in the recursive list;
     * the calls above reach it only when the list has at least that many rows. With 0 it skips
     * folders: for rows dir, dir, a, b, c, d and a limit of 3 it adds a, b and c, and the count
     * check ends both loops.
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

        if (chooseAllModel == 1) {
            String x;
            for (int i = 0; i < m_MaxCount; i++) {
                if (m_External_File_Items_ArrayList.get(i).type.equals("image") || m_External_File_Items_ArrayList.get(i).type.equals("file")) {
                    x = "listview 1 " + i;
                    m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(i).path, i, x));
                }
            }
        } else if (chooseAllModel == 0) {
            int i = 0;
            String x;
            while (true) {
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
     * Internal counterpart of setM_External_File_PathAll_For_MaxCount, with the same two modes and
     * keys "listview 0 i".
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
     * Removes every entry whose key names a row of the current internal list, leaving external
     * picks in place. It iterates from the end so removals do not shift unvisited entries.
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
     * External counterpart of setM_Internal_File_PathAll: drops the external keys, then adds every
     * image or file row with key "listview 1 i".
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
     * Removes every entry whose key names a row of the current external list, leaving internal
     * picks in place.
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
     * Extension test by characters. file_extend takes every character after the first dot and must
     * match m_File_Extension character by character, case-sensitively and with equal length. For
     * "photo.tar.gz" the part compared is "tar.gz". For a name without a dot, j stays 0, so
     * everything after the first character is compared.
     */
    private boolean judgeFile(String s) {
        int j = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == m_Dot) {
                j = i;
                break;
            }
        }
        // ++j steps past the dot before the length is taken, so the dot itself is not copied.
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
     * Extension test used by the loaders. A null or empty m_File_Extension accepts every name;
     * otherwise the name must end with it exactly. With ".jpg", "a.jpg" passes and "A.JPG" does
     * not.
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

    /**
     * Builds the UI-thread handler shared with the adapters. Preview messages carry the row in
     * arg1 and open FEShowPicture only for non-folder rows while the extension ends in "jpg". The
     * two check_..._dir messages re-enable the list view that a folder tap disabled.
     */
    public void setHandler() {
        m_Show_ClickBox_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.show_internal_pic) {
                    if (m_File_Extension.endsWith("jpg")) {
                        if (!m_File_Items_ArrayList.get(msg.arg1).type.equals("dir")) {
                            Intent mintent = new Intent();
                            Bundle bundle = new Bundle();
                            // The filePath extra is added only while that pane's list is visible.
                            if (m_Internal_SD_ListView_Show_File.getVisibility() == View.VISIBLE) {
                                bundle.putString("filePath", m_File_Items_ArrayList.get(msg.arg1).path);
                            }
                            mintent.putExtras(bundle);
                            mintent.setClass(FileExplorerMainActivity.this, FEShowPicture.class);
                            startActivity(mintent);
                        }
                    }
                } else if (msg.what == R.id.show_external_pic) {
                    if (m_File_Extension.endsWith("jpg")) {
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
     * Copies the launch settings into fields. A null path falls back to the primary external
     * storage directory, and a null extension keeps the current one. Modes other than 0 or 1 keep
     * the static value. A positive count enables the limit, while a negative one only shows a
     * warning toast. It also sets the content view, so it has to run before init looks up views;
     * zero drawables are left at 0 for initDrawable.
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
                              int checkAllDrawable,
                              int reverseCheckAllDrawable,
                              int static_Triangle_Position_Drawable,
                              int static_Triangle_Nagative_Drawable) {

        // A supplied path is used as given. Child paths are built by concatenation, so it needs
        // its trailing "/".
        if (internal_SD_Card_Path != null) m_Internal_SD_Card_Path = internal_SD_Card_Path;
        else
            m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";


        if (file_Extension != null) m_File_Extension = file_Extension;

        if (choose_Mode == 0 || choose_Mode == 1) m_Choose_Mode = choose_Mode;//just assign values
        if (mode == 0 || mode == 1) m_Mode = mode;


        // Zero leaves m_hasSetMaxCount false and picks unlimited.
        if (max_Count > 0) {
            this.m_Max_Count = max_Count;
            m_hasSetMaxCount = true;

        } else if (max_Count < 0) {
            Toast.makeText(this, getResources().getString(R.string.FEsetMaxountWarn), Toast.LENGTH_SHORT).show();
        }

        // init looks up the same view ids in a caller layout as in the default one.
        if (activity_File_Explorer_Layout != 0) {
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
     * Fills every drawable still 0 with a bundled default. Must run after initProperty and before
     * init, which applies them to the buttons.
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
        // This default comes from a different R class than the others.
        if (m_static_Triangle_Nagative_Drawable == 0)  m_static_Triangle_Nagative_Drawable = com.zenvetia.recognize.R.drawable.triangle_nagative;
    }

	/**
	 * Sets up both roots and the views. When FEStorageOptions reports the same path as the
	 * internal root, the internal root is replaced by the first entry of getInternalSDcardPath, if
	 * there is one. It then finds the views, hides the external pane and its buttons, and hides
	 * confirm and check-all for single selection. It builds the handler before any loader hands it
	 * on, and builds the warning dialog once.
	 */
	private void init() {
		m_External_SD_Card_Path = FEStorageOptions.determineStorageOptions();
		// Exact string comparison, so the two paths must match character for character, trailing
		// "/" included.
		if (m_External_SD_Card_Path.equals(m_Internal_SD_Card_Path)) {
			String[] s = FEStorageOptions.getInternalSDcardPath(FileExplorerMainActivity.this);
			if (s != null) {
				if (s.length >= 1) {
					m_Internal_SD_Card_Path = s[0];
				}
			}
		}
		m_External_Main_Path_File = new File(m_External_SD_Card_Path);
		m_Main_Path_File = new File(m_Internal_SD_Card_Path);
		m_TextView_Item_Count = (TextView) findViewById(R.id.textView_item_count);
		m_TextView_Ex_Item_Count = (TextView) findViewById(R.id.textView_ex_item_count);
		m_Ex_Check_All_Btn = (ImageView) findViewById(R.id.imageView_button_ex_clickAll);
		m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
		m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
		m_Ex_Sort_Btn = (ImageView) findViewById(R.id.imageView_ex_Sort);
		m_Ex_Sort_Btn.setImageResource(m_Sort_Icon_Drawable);
		m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
		m_Ex_View_Zoom_Btn = (ImageView) findViewById(R.id.imageView_ex_view_zoom);
		m_Ex_View_Zoom_Btn.setImageResource(m_static_Triangle_Position_Drawable);

		m_Check_All_Btn = (ImageView) findViewById(R.id.imageView_button_clickAll);
		m_Sort_Btn = (ImageView) findViewById(R.id.imageView_Sort);
		m_View_Zoom_Btn = (ImageView) findViewById(R.id.imageView_view_zoom);
		m_View_Zoom_Btn.setImageResource(m_static_Triangle_Nagative_Drawable);

		m_Internal_SD_ListView_Show_File = (ListView) findViewById(R.id.listView_show);
		m_External_SD_ListView_Show_File = (ListView) findViewById(R.id.listView_ex_show);
		m_Linear_Internal_SD_ListView = (LinearLayout) findViewById(R.id.linearlayout_internalSD_listview);
		m_Linear_External_SD_ListView = (LinearLayout) findViewById(R.id.linearlayout_externalSD_listview);
		m_Linear_External_SD_ListView.setVisibility(View.GONE);
		m_Determine_Btn = ((Button) findViewById(R.id.button_determine));
		m_Check_All_Btn.setVisibility(View.VISIBLE);
		m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
		m_Sort_Btn.setImageResource(m_Sort_Icon_Drawable);
		if (m_Choose_Mode == 1) {
			m_Determine_Btn.setVisibility(View.GONE);
			m_Check_All_Btn.setVisibility(View.INVISIBLE);
			m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
		}
		setHandler();

		m_Dialog = new Dialog(FileExplorerMainActivity.this);
		m_Dialog.setContentView(R.layout.dialog_show_warn_layout);
		m_Dialog_Determine_Btn = (Button) m_Dialog.findViewById(R.id.dialog_Btn_determine);
		m_Dialog_Cencel_Btn = (Button) m_Dialog.findViewById(R.id.dialog_Btn_cancel);

		m_Dialog_TextView_Warn = (TextView) m_Dialog.findViewById(R.id.dialog_TV_Sentence);
		m_Dialog.setTitle(getResources().getString(R.string.FEwarn));
	}

	/**
	 * Recursive test for whether any matching file lies under path, skipping folders whose names
	 * start with a dot. It sets m_hasTakeFile on the first match, and the guard at the top then
	 * stops further descent, so later folders are not read.
	 */
	private void hasFile(File path) {
		if (!m_hasTakeFile) {
			if ((path.exists()) && (!path.getName().startsWith("."))) {
				if (path.getPath().isEmpty()) {
					return;
				}
				File[] allFiles = path.listFiles();
				if (allFiles == null) {
					return;
				}

				FilenameFilter filter = new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						m_Select_File = new File(dir, filename);
						if (((m_Select_File.isFile()) || (m_Select_File.isDirectory())) && (!m_Select_File.isHidden())) {
							return true;
						}
						return false;
					}
				};

				// Depth-first: each subfolder is searched before the loop reaches later entries.
				for (File f : allFiles) {
					if (f.isDirectory()) {
						hasFile(f);
					} else {
						if (judgeFileV2(f.getName())) {
							m_hasTakeFile = true;
						}
					}
				}

			}
		}
		return;
	}

	// 搜尋SD卡全部檔案 (SDCard: 0 內建, 1 外接)
	public void searchInternalAllFile(File path, int SDCard) {
		// Mode 1 loader. It walks the tree under path depth-first and appends every matching file,
		// never a folder, to the internal list for SDCard 0 or the external list for 1. Folders
		// whose names start with a dot are skipped. A StackOverflowError from a very deep tree
		// ends the walk with whatever was found so far. It runs inside doInBackground, so the
		// lists are filled before the adapter is attached.
		try {
			if (path.exists()) { // 確認路徑存在
				if (path.getName().startsWith(".")) {
					return;
				}
				if (path.getPath().isEmpty()) {
					return;
				}
				File[] allFiles = path.listFiles(); // 建立一個files陣列來放需要的檔案
				if (allFiles == null) {
					return;
				}

				for (File f : allFiles) {
					if (f.isDirectory()) {
						searchInternalAllFile(f, SDCard);
					} else {
						try {
							if (judgeFileV2(f.getName())) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							// With a jpg extension, rows get type "image" so the handler may
							// preview them; otherwise they get "file".
							if (m_File_Extension.endsWith("jpg")) {
								// If SD is Internal
								if (SDCard == 0)
									m_File_Items_ArrayList.add(new fileItem(f.getPath(), f.getName(), sdf.format(f.lastModified()), null, f.lastModified(), "image", false));
								// If SD is external
								else if (SDCard == 1)
									m_External_File_Items_ArrayList.add(new fileItem(f.getPath(), f.getName(), sdf.format(f.lastModified()), null, f.lastModified(), "image", false));
							} else {
								if (SDCard == 0)
									m_File_Items_ArrayList.add(new fileItem(f.getPath(), f.getName(), sdf.format(f.lastModified()), null, f.lastModified(), "file", false));
								else if (SDCard == 1)
									m_External_File_Items_ArrayList.add(new fileItem(f.getPath(), f.getName(), sdf.format(f.lastModified()), null, f.lastModified(), "file", false));
							}
						}
					} catch (Exception e) {
						Toast.makeText(this, getResources().getString(R.string.FEcanExternalSDEmpty), Toast.LENGTH_SHORT).show();
					}
					}
				}
			}
		} catch (StackOverflowError e) {
		}
	}

	// 取得目錄中的檔案總和，並依此設定全選按鈕的顯示
	private void setFileListLengthForCheckAll(int SD_Card) {
		// Counts the matching files of one pane's current folder into m_File_List_Size or
		// m_External_File_List_Size. It then decides whether that pane's check-all is visible and
		// sets the progress step from the number of entries. hasFile runs first, so mode 1 can
		// show check-all when any file lies deeper.
		if (SD_Card == 0) { // 設定取得listview的檔案數目function 目的是為確認內建SD卡
			if (m_Main_Path_File.exists()) { // 如果路徑存在
				hasFile(m_Main_Path_File);
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						m_Select_File = new File(dir, filename);
						if (((m_Select_File.isFile()) || (m_Select_File.isDirectory())) && (!m_Select_File.isHidden())) {
							return true;
						}
						return false;
					}
				};
				String[] files = m_Main_Path_File.list(filter); // 用files 陣列去裝所有符合條件的路徑
				ArrayList<String> checkedName = new ArrayList<String>();
				// Counting only runs from 0. If the size was not reset, no files are counted,
				// checkedName stays empty and the progress step becomes 0.
				if (m_File_List_Size == 0) { // 初始meauer =0 作為初始值 檔案count
					for (String s : files) {
						File file = new File(m_Main_Path_File, s);
						if (file.isDirectory()) {
							checkedName.add(s);
						} else {
							if (judgeFileV2(s)) {
								checkedName.add(s);
								m_File_List_Size++;
							}
						}
					}
				}
				// Without a limit: mode 1 shows check-all when any matching file exists under the
				// root, mode 0 when the current folder holds one.
				if (!m_hasSetMaxCount) {
					if (m_Choose_Mode == 0) {
						if (m_Mode == 1) {
							if (!m_hasTakeFile) {
								m_Check_All_Btn.setVisibility(View.INVISIBLE);
							} else {
								m_Check_All_Btn.setVisibility(View.VISIBLE);
							}
						} else if (m_Mode == 0) {
							if (m_File_List_Size == 0) { // 如果該目錄的count無檔案
								m_Check_All_Btn.setVisibility(View.INVISIBLE); // 如果無檔案便將全選全消的按鈕設為不可見
							} else { // 如果該目錄的count有檔案
								m_Check_All_Btn.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					Log.d("eiojwh", "m_Mode: " + m_Mode + " m_File_List_Size: " + m_File_List_Size + " m_Internal_Check_All: " + m_Internal_Check_All);
					if (m_Choose_Mode == 0) {
						// With a limit, isCanReverse counts internal picks over the combined
						// range. Check-all is shown while the pane has files and is not marked
						// fully checked, or when every row is picked so it can clear them;
						// otherwise check-all and sort are both hidden.
						int isCanReverse = search_Internal_And_External_All_File(0, 1);
						if (m_Mode == 1) {
							if ((m_hasTakeFile) && (!m_Internal_Check_All)) {
								m_Check_All_Btn.setVisibility(View.VISIBLE);
							}
							else {
								if ((isCanReverse == m_File_Items_ArrayList.size()) && (m_File_List_Size != 0)) {
									m_Check_All_Btn.setVisibility(View.VISIBLE);
								} else {
									m_Check_All_Btn.setVisibility(View.INVISIBLE);
									m_Sort_Btn.setVisibility(View.INVISIBLE);
								}
							}
						} else if (m_Mode == 0) {
							if((m_File_List_Size != 0) && (!m_Internal_Check_All)) {
								m_Check_All_Btn.setVisibility(View.VISIBLE);
							} else {
								if ((isCanReverse == m_File_Items_ArrayList.size()) && (m_File_List_Size != 0)) {
									Log.d("eiojwh", " true");
									m_Check_All_Btn.setVisibility(View.VISIBLE);
								} else {
									Log.d("eiojwh", " false");
									m_Check_All_Btn.setVisibility(View.INVISIBLE);
									m_Sort_Btn.setVisibility(View.INVISIBLE);
								}
							}
						}
					}

				}
				// Example: 250 entries give a step of 2; fewer than 100 give 0, which publishes on
				// every file.
				m_for_set_Progress = checkedName.size() / 100;
			}
		} else if (SD_Card == 1) { // 設定取得listview的檔案數目function 目的是為確認外接SD卡
			if (m_External_Main_Path_File.exists()) {
				hasFile(m_External_Main_Path_File);
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						m_External_Select_File = new File(dir, filename);
						if (((m_External_Select_File.isFile()) || (m_External_Select_File.isDirectory())) && (!m_External_Select_File.isHidden())) {
							return true;
						}
						return false;
					}
				};
				String[] files = m_External_Main_Path_File.list(filter);
				ArrayList<String> checkedName = new ArrayList<String>();
				if (m_External_File_List_Size == 0) {
					for (String s : files) {
						File file = new File(m_External_Main_Path_File, s);
						if (file.isDirectory()) {
							checkedName.add(s);
						} else {
							if (judgeFileV2(s)) {
								checkedName.add(s);
								m_External_File_List_Size++;
							}
						}
					}
				}
				Log.d("FileExplorerLog", "1");
				if (m_hasSetMaxCount) {
					if (m_Choose_Mode == 0) {
						int isCanReverse = search_Internal_And_External_All_File(1, 1);
						if (m_Mode == 1) {
							if ((m_hasTakeFile) && (!m_External_Check_All)) {
								Log.d("FileExplorerLog", "if (m_External_File_List_Size != 0 || m_External_Check_All)" + m_External_Check_All);
								m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
							} else {
								Log.d("FileExplorerLog", "if (m_External_File_List_Size == 0 || m_External_Check_All)" + m_External_Check_All + "m_External_File_List_Size: " + m_External_File_List_Size + " isCanReverse: " + isCanReverse);
								if ((isCanReverse == m_External_File_Items_ArrayList.size()) && (m_External_File_List_Size != 0)) {
									m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
								} else
									m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
							}

						} else if (m_Mode == 0) {
							if((m_External_File_List_Size != 0) && (!m_External_Check_All)) {
								Log.d("FileExplorerLog", "if (m_External_File_List_Size != 0 || m_External_Check_All)" + m_External_Check_All);
								m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
							} else {
								Log.d("FileExplorerLog", "if (m_External_File_List_Size == 0 || m_External_Check_All)" + m_External_Check_All + "m_External_File_List_Size: " + m_External_File_List_Size + " isCanReverse: " + isCanReverse);
								if ((isCanReverse == m_External_File_Items_ArrayList.size()) && (m_External_File_List_Size != 0)) {
									m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
								} else
									m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
							}
						}
					}
				} else {
					if (m_Choose_Mode == 0) {
						if (m_Mode == 1) {
							if (!m_hasTakeFile) {
								m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
								m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
							} else
								m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
						} else if (m_Mode == 0) {
							if (m_External_File_List_Size == 0) {
								m_Ex_Check_All_Btn.setVisibility(View.INVISIBLE);
								m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
							} else
								m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
						}
					}
				}
				m_External_for_set_Progress = checkedName.size() / 100;
			}
		}

		// Cleared so the next call searches again.
		m_hasTakeFile = false;
	}

	// 根據圖片的大小去縮小圖片
	private Bitmap FEloadBitmapFromFile(String path, int w, int h) {
		// Two-pass decode. The first pass, with inJustDecodeBounds, only fills outWidth and
		// outHeight. The second decodes with a power-of-two inSampleSize and RGB_565, which uses
		// two bytes per pixel. Returns null when the file does not exist.
		if ((new File(path)).exists()) {
			BitmapFactory.Options b = new BitmapFactory.Options();
			b.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(path, b);

			// Example: a 4000x3000 image for 200x150 gives a scale of 20, which FEget2Square turns
			// into 16.
			b.inSampleSize = FEget2Square(FEgetScale(b, w, h));
			b.inJustDecodeBounds = false;
			b.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(path, b);

			return bitmap;
		}
		return null;
	}

	// 根據option裡的大小及指定的大小 去計算壓縮比的一個方法
	private int FEgetScale(BitmapFactory.Options opt, int width, int height) {
		// Ratio of image to target, comparing longer side with longer side and shorter with
		// shorter, then taking the larger and rounding up. For 4000x3000 into 200x150: 4000/200 =
		// 20 and 3000/150 = 20, result 20. For 1000x300 into 200x150 it is max(5, 2) = 5.
		int bmpwidth = opt.outWidth;
		int bmpheight = opt.outHeight;
		int maxnum = Math.max(bmpwidth, bmpheight);
		int minnum = Math.min(bmpwidth, bmpheight);
		float sizeMax = (float) maxnum / (float) Math.max(width, height);
		float sizeMin = (float) minnum / (float) Math.min(width, height);
		return (int) Math.ceil(Math.max(sizeMax, sizeMin));
	}

	// 求小於該數的最大2的次方數（最小為1）
	private int FEget2Square(int num) {
		// Trace for 20: power goes 2, 4, 8, 16, 32 while i goes 1 to 5, and 2^(5-1) = 16. For 3 it
		// returns 2; any value up to 2, including 0 and negatives, returns 1.
		int count = 1;
		if (num >= 0) {
			int power = (int) Math.pow(2.0D, 1);
			int i = 1;
			for (; power < num; power = (int) Math.pow(2.0D, i)) {
				i++;
			}
			count = (int) Math.pow(2.0D, i - 1);
		}
		return count;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_file_exploer_main, menu);
		return true;
	}

	/**
	 * The settings item is consumed with no action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 資料夾大小 (KB)
	 * */
	public long getFolderSize(File folder) throws Exception {
		// Recursive total of file lengths in bytes, divided by 1024 with integer division, so 1500
		// bytes report as 1.
		long foldersize = 0;
		File[] filelist = folder.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			if (filelist[i].isDirectory()) {
				foldersize += getFolderSize(filelist[i]);
			} else {
				foldersize += filelist[i].length();
			}
		}
		return foldersize / 1024;
	}

	/**
	 * 建立內建SD卡排序選項對話窗的adapter
	 * */
	public void loadDialog() {
		// Rebuilds the two sort entries and the internal sort adapter.
		String[] dialog_cont = getResources().getStringArray(R.array.bookmark_sort);
		m_Dialog_Item_For_Sort[0] = new dialogItem(dialog_cont[0]);
		m_Dialog_Item_For_Sort[1] = new dialogItem(dialog_cont[1]);

		m_Adapter = new ArrayAdapter<dialogItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, m_Dialog_Item_For_Sort) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				return view;
			}
		};
	}

	/**
	 * 建立外接SD卡排序選項對話窗的adapter
	 * */
	public void loadDialogExternal() {
		// External counterpart, used for id 1001. It shares m_Dialog_Item_For_Sort with the
		// internal adapter.
		String[] dialog_cont = getResources().getStringArray(R.array.bookmark_sort);
		m_Dialog_Item_For_Sort[0] = new dialogItem(dialog_cont[0]);
		m_Dialog_Item_For_Sort[1] = new dialogItem(dialog_cont[1]);

		m_External_Adapter = new ArrayAdapter<dialogItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, m_Dialog_Item_For_Sort) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				return view;
			}
		};
	}
	
	/**
	 * Builds the sort dialog for id 1000 (internal) or 1001 (external). Entry 0 sorts by name and
	 * entry 1 by modification time. Each choice flips its toggle, so picking the same entry again
	 * reverses the order. Sorting reorders the pane's rows in place, so a key "listview p i"
	 * recorded earlier afterwards names whatever row sits at i.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(m_Dialog_Item_For_Sort == null)
    		return builder.create();
    	
		
    	//將Dialog顯示出來
        switch(id) {
		case 1000:
			// 設置Title的圖示
			builder.setIcon(R.drawable.app_icon);
			// 設置Title的內容
			builder.setTitle(getResources().getString(R.string.settings_bookmark_sort));
			// 設置一般項目
			builder.setAdapter(m_Adapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0://Name
							if(m_isNameDesc == false)
							{
								Comparator<fileItem> fn = new FileNameSort();
								Collections.sort(m_File_Items_ArrayList, fn);
								// resetBitmap is called on the adapter before it is told the data
								// changed.
								m_File_Adapter.resetBitmap();
								m_File_Adapter.notifyDataSetChanged();
								m_isNameDesc = true;
							}
							else
							{
								Comparator<fileItem> fnd = new FileNameSortDesc();
								Collections.sort(m_File_Items_ArrayList, fnd);
								m_File_Adapter.resetBitmap();
								m_File_Adapter.notifyDataSetChanged();
								m_isNameDesc = false;
							}	
							break;
					case 1://Date Modifed
							if(m_isDateDesc == false)
							{
								Comparator<fileItem> fd = new FileDateSort();
								Collections.sort(m_File_Items_ArrayList, fd);
								m_File_Adapter.resetBitmap();
								m_File_Adapter.notifyDataSetChanged();
								m_isDateDesc = true;
							}
							else
							{
								Comparator<fileItem> ffd = new FileDateSortDesc();
								Collections.sort(m_File_Items_ArrayList, ffd);
								m_File_Adapter.resetBitmap();
								m_File_Adapter.notifyDataSetChanged();
								m_isDateDesc = false;
							}
							
							break;
						
					}		
					}
			});
			break;
		case 1001:
			// 設置Title的圖示
			builder.setIcon(R.drawable.app_icon);
			// 設置Title的內容
			builder.setTitle(getResources().getString(R.string.settings_bookmark_sort));
			// 設置一般項目
			builder.setAdapter(m_External_Adapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0://Name
							if(m_isExNameDesc == false)
							{
								Comparator<fileItem> fn = new FileNameSort();
								Collections.sort(m_External_File_Items_ArrayList, fn);
								m_FEExternal_File_Adapter.resetBitmap();
								m_FEExternal_File_Adapter.notifyDataSetChanged();
								m_isExNameDesc = true;
							}
							else
							{
								Comparator<fileItem> fnd = new FileNameSortDesc();
								Collections.sort(m_External_File_Items_ArrayList, fnd);
								m_FEExternal_File_Adapter.resetBitmap();
								m_FEExternal_File_Adapter.notifyDataSetChanged();
								m_isExNameDesc = false;
							}	
							break;
					case 1://Date Modifed
							if(m_isExDateDesc== false)
							{
								Comparator<fileItem> fd = new FileDateSort();
								Collections.sort(m_External_File_Items_ArrayList, fd);
								m_FEExternal_File_Adapter.resetBitmap();
								m_FEExternal_File_Adapter.notifyDataSetChanged();
								m_isExDateDesc = true;
							}
							else
							{
								Comparator<fileItem> ffd = new FileDateSortDesc();
								Collections.sort(m_External_File_Items_ArrayList, ffd);
								m_FEExternal_File_Adapter.resetBitmap();
								m_FEExternal_File_Adapter.notifyDataSetChanged();
								m_isExDateDesc = false;
							}
							
							break;
						
					}		
					}
			});
		default:
			break;
		}
        return builder.show();
	}
	// List view 排序 的方式

	// 依照檔案名稱做升冪的排列
	public class FileNameSort implements Comparator<fileItem> {
		/**
		 * String.compareTo orders by UTF-16 code units, so it is case-sensitive: "B.jpg" sorts
		 * before "a.jpg".
		 */
		public int compare(fileItem item1,fileItem item2) {
			if(item1.fileName.compareTo(item2.fileName)<0)
				return -1;
			else if(item1.fileName.compareTo(item2.fileName)>0)
				return 1;
			else
				return 0;
		}
	}
	// 依照檔案名稱做降冪的排列
	public class FileNameSortDesc implements Comparator<fileItem> {
		/**
		 * Same comparison with the signs swapped, so names run from last to first.
		 */
		public int compare(fileItem item1,fileItem item2) {
			if(item1.fileName.compareTo(item2.fileName)>0)
				return -1;
			else if(item1.fileName.compareTo(item2.fileName)<0)
				return 1;
			else
				return 0;
		}
	}
	// 依照檔案日期做升冪的排列
	public class FileDateSort implements Comparator<fileItem> {
		/**
		 * Orders by dataTime, oldest first. Equal times return 0, and Collections.sort is stable,
		 * so such rows keep their earlier order.
		 */
		public int compare(fileItem item1,fileItem item2) {
			long data_time1 = 0, data_time2 = 0;
			
    		if(!"".equals(item1.dataTime))
    			data_time1 = item1.dataTime;
    		
    		if(!"".equals(item2.dataTime))
    			data_time2 = item2.dataTime;
    		if (data_time1 > data_time2) {
    		    return 1;
    		} else if (data_time1 < data_time2) {
    		    return -1;
    		} else {
    		    return 0;
    		}
		}
	}
	// 依照檔案日期做降冪的排列
	public class FileDateSortDesc implements Comparator<fileItem> {
		/**
		 * Newest first; equal times keep their order.
		 */
		public int compare(fileItem item1,fileItem item2) {
			long data_time1 = 0, data_time2 = 0;
			
    		if(!"".equals(item1.dataTime))
    			data_time1 = item1.dataTime;
    		
    		if(!"".equals(item2.dataTime))
    			data_time2 = item2.dataTime;
    		if (data_time1 > data_time2) {
    		    return -1;
    		} else if (data_time1 < data_time2) {
    		    return 1;
    		} else {
    		    return 0;
    		}
		}
	}
	
	/**
	 * Back key. The visible pane decides which fields are used. In single selection, back at the
	 * root returns one empty path and finishes; elsewhere it goes up one folder. In
	 * multi-selection, the first back clears the pane's picks if it has any. Otherwise mode 0 goes
	 * up, or finishes at the root, and mode 1 finishes at once. Handled steps return false without
	 * calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// Internal pane visible; the else branch repeats the steps with the external fields.
		if(m_Linear_Internal_SD_ListView.getVisibility() == View.VISIBLE)
		{
			if(m_Choose_Mode==1)
    		{
	    		if(m_Traversed_Directories.isEmpty())
	    		{
	    			m_isFirstLevel = true;
		    		String[] filepath = {""};
					Bundle bundle = new Bundle();
					Intent mIntent = new Intent();
					bundle.putStringArray(PATH, filepath);
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					this.finish();
	    			return super.onKeyDown(keyCode, event);
	    		}
	    		m_File_List_Size = 0;
	    		m_Count_Item = 0;
	    		// Trace: path "/sd/DCIM/Camera/" with stack DCIM, Camera pops "Camera" and cuts at
	    		// its last occurrence, giving "/sd/DCIM/". The same cut on m_Main_Path_File yields
	    		// a string ending in "/", which java.io.File drops.
	    		String goBack = m_Traversed_Directories.remove(m_Traversed_Directories.size() - 1);
	    		m_Main_Path_File = new File(m_Main_Path_File.toString().substring(
	    			0, m_Main_Path_File.toString().lastIndexOf(goBack)));
	    		m_Internal_SD_Card_Path = m_Internal_SD_Card_Path.substring(
	    			0, m_Internal_SD_Card_Path.lastIndexOf(goBack));
	    		
	    		m_Internal_SD_ListView_Show_File.smoothScrollBy(0, 0);
	    		m_File_Items_ArrayList.clear();
	    		new ReadDataAsyncTask().execute();
    		}
	    	else if(m_Choose_Mode==0)
	    	{
	    		// Looks for any pick whose key names a row of the current internal list.
	    		boolean isExistInAllPathList = false; 
	    		if(!m_All_File_Path.isEmpty())
	    		{
	    			for(int j = m_All_File_Path.size() -1; j>=0 ; j--)
	    			{
	    	    			for(int i = m_File_Items_ArrayList.size()-1; i >=0;i--)
			    			{
		    				if(m_All_File_Path.get(j).mforSortString.equals("listview 0 " + i))
		    				{
		    					isExistInAllPathList = true;
		    					break;
		    				}
			    			}
	    			}
	    		}
	    		if(isExistInAllPathList==true)//如果檔案存在於選取的清單中
	    		{
	    			if(m_Choose_Mode==0 && m_Mode==0)
	    			{
	    				m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
	    				m_Count_Item = 0;
	    				m_File_Adapter.setRverseAllCheckList();
	    				setM_Internal_File_PathReverseAll();
	    				m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
	    				m_Sort_Btn.setVisibility(View.VISIBLE);
	    				m_File_Adapter.notifyDataSetChanged();
	    				if(m_FEExternal_File_Adapter!=null)
	    					m_FEExternal_File_Adapter.notifyDataSetChanged(); 
	    			}
	    			else if(m_Choose_Mode==0 && m_Mode==1)
	    			{
	    				m_TextView_Item_Count.setText("");
	    				m_Count_Item = 0;
	    				setM_Internal_File_PathReverseAll();
	    				m_Internal_Check_All = false;
	    				m_File_Adapter.setRverseAllCheckList();
	    				m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
	    				m_Check_All_Btn.setVisibility(View.VISIBLE);
	    				m_Sort_Btn.setVisibility(View.VISIBLE);
	    				m_File_Adapter.notifyDataSetChanged();
	    				if(m_FEExternal_File_Adapter!=null)
	    					m_FEExternal_File_Adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else//如果檔案不存在於選取的清單中
	    		{
	    			if(m_Choose_Mode==0 && m_Mode==0)
	    			{
	    				if(m_Traversed_Directories.isEmpty())
	    	    		{
	    					m_isFirstLevel = true;
	    		    		String[] filepath = {""};
    						Bundle bundle = new Bundle();
    						Intent mIntent = new Intent();
    						bundle.putStringArray(PATH, filepath);
    						mIntent.putExtras(bundle);
    						setResult(RESULT_OK, mIntent);
    						this.finish();
	    			    	return super.onKeyDown(keyCode, event);
	    	    		}
	    	    		m_File_List_Size = 0;
	    	    		m_Count_Item = 0;
	    	    		String goBack = m_Traversed_Directories.remove(m_Traversed_Directories.size() - 1);
	    	    		m_Main_Path_File = new File(m_Main_Path_File.toString().substring(
	    	    			0, m_Main_Path_File.toString().lastIndexOf(goBack)));
	    	    		m_Internal_SD_Card_Path = m_Internal_SD_Card_Path.substring(
	    	    			0, m_Internal_SD_Card_Path.lastIndexOf(goBack));
	    	    		
	    	    		m_Internal_SD_ListView_Show_File.smoothScrollBy(0, 0);
	    	    		m_File_Items_ArrayList.clear();
	    	    		new ReadDataAsyncTask().execute();
	    			}
	    			else if(m_Choose_Mode==0 && m_Mode==1)
		    		{
    					String[] filepath = {""};
						Bundle bundle = new Bundle();
						Intent mIntent = new Intent();
						bundle.putStringArray(PATH, filepath);
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						this.finish();
		    			return super.onKeyDown(keyCode, event);
		    		}
	    		}
	    	}

		}
		else
		{
			// External pane, same steps with the external stack, paths and loader.
			if(m_Choose_Mode==1)
    		{
	    		if(m_External_Traversed_Directories.isEmpty())
	    		{
	    			m_isExternalfirstLevel = true;
		    		String[] filepath = {""};
					Bundle bundle = new Bundle();
					Intent mIntent = new Intent();
					bundle.putStringArray(PATH, filepath);
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					this.finish();
	    			return super.onKeyDown(keyCode, event);
	    		}
	    		m_External_File_List_Size = 0;
	    		m_External_Count_Item = 0;
	    		String goBack = m_External_Traversed_Directories.remove(m_External_Traversed_Directories.size() - 1);
	    		m_External_Main_Path_File = new File(m_External_Main_Path_File.toString().substring(
	    			0, m_External_Main_Path_File.toString().lastIndexOf(goBack)));
	    		m_External_SD_Card_Path = m_External_SD_Card_Path.substring(
	    			0, m_External_SD_Card_Path.lastIndexOf(goBack));
	    		
	    		m_External_SD_ListView_Show_File.smoothScrollBy(0, 0);
	    		m_External_File_Items_ArrayList.clear();
	    		new ExternalReadDataAsyncTask().execute();
    		}
	    	else if(m_Choose_Mode==0)
	    	{
	    		boolean isExistInAllPathList = false; 
	    		if(!m_All_File_Path.isEmpty())
	    		{
	    			for(int j = m_All_File_Path.size() -1; j>=0 ; j--)
	    			{
	    	    			for(int i = m_External_File_Items_ArrayList.size()-1; i >=0;i--)
			    			{
		    				if(m_All_File_Path.get(j).mforSortString.equals("listview 1 " + i))
		    				{
		    					isExistInAllPathList = true;
		    					break;
		    				}
			    			}
	    			}
	    		}
	    		if(isExistInAllPathList==true)//如果檔案存在於選取的清單中
	    		{
	    			if(m_Choose_Mode==0 && m_Mode==0)
	    			{
	    				m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);
	    				m_External_Count_Item = 0;
	    				setM_External_File_PathReverseAll();
	    				m_FEExternal_File_Adapter.setRverseAllCheckList();
	    				m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
	    				m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
	    				if(m_File_Adapter!=null)
	    					m_File_Adapter.notifyDataSetChanged();
	    				m_FEExternal_File_Adapter.notifyDataSetChanged(); 
	    			}
	    			else if(m_Choose_Mode==0 && m_Mode==1)
	    			{
	    				m_TextView_Ex_Item_Count.setText("");
	    				m_External_Count_Item = 0;
	    				m_External_Check_All = false;
	    				m_FEExternal_File_Adapter.setRverseAllCheckList();
	    				setM_External_File_PathReverseAll();
	    				m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
	    				m_Ex_Check_All_Btn.setVisibility(View.VISIBLE);
	    				m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
	    				if(m_File_Adapter!=null)
	    					m_File_Adapter.notifyDataSetChanged();
	    				m_FEExternal_File_Adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else//如果檔案不存在於選取的清單中
	    		{
	    			if(m_Choose_Mode==0 && m_Mode==0)
	    			{
	    				if(m_External_Traversed_Directories.isEmpty())
	    	    		{
	    					m_isExternalfirstLevel = true;
	    		    		String[] filepath = {""};
    						Bundle bundle = new Bundle();
    						Intent mIntent = new Intent();
    						bundle.putStringArray(PATH, filepath);
    						mIntent.putExtras(bundle);
    						setResult(RESULT_OK, mIntent);
    						this.finish();
	    			    	return super.onKeyDown(keyCode, event);
	    	    		}
	    	    		m_External_File_List_Size = 0;
	    	    		m_External_Count_Item = 0;
	    	    		String goBack = m_External_Traversed_Directories.remove(m_External_Traversed_Directories.size() - 1);
	    	    		m_External_Main_Path_File = new File(m_External_Main_Path_File.toString().substring(
	    	    			0, m_External_Main_Path_File.toString().lastIndexOf(goBack)));
	    	    		m_External_SD_Card_Path = m_External_SD_Card_Path.substring(
	    	    			0, m_External_SD_Card_Path.lastIndexOf(goBack));
	    	    		
	    	    		m_External_SD_ListView_Show_File.smoothScrollBy(0, 0);
	    	    		m_External_File_Items_ArrayList.clear();
	    	    		new ExternalReadDataAsyncTask().execute();
	    			}
	    			else if(m_Choose_Mode==0 && m_Mode==1)
		    		{
	    				String[] filepath = {""};
						Bundle bundle = new Bundle();
						Intent mIntent = new Intent();
						bundle.putStringArray(PATH, filepath);
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						this.finish();
		    			return super.onKeyDown(keyCode, event);
		    		}
	    		}
	    	}
		}
	    // Reached after going up a folder or clearing picks.
	    return false;
	}
	/**
	 * Resets the counters and clears the selection list that both adapters share before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		m_Count_Item = 0;
		m_External_Count_Item = 0;
		m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);

		m_All_File_Path.clear();
		m_Sort_Btn.setVisibility(View.VISIBLE);
		super.onDestroy();
	}

    /**
     * AsyncTask object of load internal file
     */
    class ReadDataAsyncTask extends AsyncTask<Void, Integer, String> {
        /**
         * Loader for the internal pane. onPreExecute, on the UI thread, builds a new FileAdapter
         * over the shared row and selection lists and detaches the list view. doInBackground fills
         * m_File_Items_ArrayList, and onPostExecute attaches the adapter and closes the progress
         * dialog. Rows are only appended, so every caller empties the list first.
         */
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            m_File_Adapter = new FileAdapter(FileExplorerMainActivity.this, m_File_Items_ArrayList, m_Show_ClickBox_Handler, m_All_File_Path, 0, m_Adapter_Layout);
            m_Internal_SD_ListView_Show_File.setAdapter(null);
            mDialog = new ProgressDialog(FileExplorerMainActivity.this, R.style.transparentDialog);
            mDialog.setMessage(getString(R.string.bookmark_load_message));
            mDialog.setCancelable(false);
            // Mode 0 recounts the folder first, which also sets the m_for_set_Progress used below,
            // and shows a horizontal bar. Mode 1 has no total and shows a spinner.
            if (m_Mode == 0){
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
                            m_Select_File = new File(dir, filename);
                            return ((m_Select_File.isFile() || m_Select_File.isDirectory())&& !m_Select_File.isHidden());
                        }
                    };
                    // get file from path directive
                    String file_list[] = m_Main_Path_File.list(filter);
                    // File.list returns null when the path is not a readable folder; an empty
                    // array keeps the loops below valid.
                    if (file_list == null) file_list = new String[0];
                    m_Filter_File = new ArrayList<String>();
                    // get file from file directive
                    for (String file : file_list) {
                        File n_file = new File(m_Main_Path_File, file);
                        if(n_file.isDirectory())
                            m_Filter_File.add(file);
                        else{ // is file
                            // Folders are always kept so the user can descend; files are kept only
                            // when their names match.
                            if (judgeFileV2(file)){
                                m_Filter_File.add(file);
                            }
                        }
                    }

                    int publishProgressValue = 1;
                    int lastForProgressValue = 0;
                    for (int i = 0; i < m_Filter_File.size(); i++) {
                        // add directories
                        File fileitem = new File(m_Main_Path_File, m_Filter_File.get(i));
                        if(fileitem.isDirectory()){
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            // add to array list
                            m_File_Items_ArrayList.add(new fileItem(m_Internal_SD_Card_Path + m_Filter_File.get(i), m_Filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(),"dir",false));
                        }else{
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            if (m_File_Extension.endsWith("jpg")){
                                // add to array list
                                m_File_Items_ArrayList.add(new fileItem(m_Internal_SD_Card_Path + m_Filter_File.get(i), m_Filter_File.get(i),sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "image",false));
                            } else {
                                // add to array list
                                m_File_Items_ArrayList.add(new fileItem(m_Internal_SD_Card_Path + m_Filter_File.get(i), m_Filter_File.get(i),sdf.format(fileitem.lastModified()), null, fileitem.lastModified(),"file",false));
                            }

                            // Progress is published for the first file, and the next file
                            // publishes too while lastForProgressValue is still 0. After that, a
                            // value is published only when more than m_for_set_Progress rows have
                            // passed. With all rows files and a step of 2, that gives rows 0, 1,
                            // 4, 7 and so on.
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
                    // The recursive search fills the rows; no progress is published in this mode.
                    searchInternalAllFile(m_Main_Path_File, 0);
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
            // doInBackground returns "ok" on every path.
            if (result.equals("ok")) {
                if (m_Mode == 0){
                    // Rows become visible once the adapter is attached here, after the background
                    // fill. The message re-enables the list view disabled by a folder tap.
                    m_Internal_SD_ListView_Show_File.setAdapter(m_File_Adapter);
                    m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
                    Message message = new Message();
                    message.what = R.id.check_internal_dir;
                    m_Show_ClickBox_Handler.sendMessage(message);
                } else if (m_Mode == 1){
                    // In mode 1 no message is sent.
                    m_Internal_SD_ListView_Show_File.setAdapter(m_File_Adapter);
                }

                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        }
    };

    /**
     * External loader, with the same steps as ReadDataAsyncTask over the external fields. Its
     * progress dialog has a title and icon, and it is dismissed outside the result check.
     */
    class ExternalReadDataAsyncTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            m_FEExternal_File_Adapter = new FEExternalFileAdapter(FileExplorerMainActivity.this, m_External_File_Items_ArrayList, m_Show_ClickBox_Handler, m_All_File_Path, 1, m_Adapter_Layout);
            m_External_SD_ListView_Show_File.setAdapter(null);
            mDialog = new ProgressDialog(FileExplorerMainActivity.this);
            mDialog.setIcon(R.drawable.app_icon);
            mDialog.setTitle(R.string.bookmark_load_title);
            mDialog.setMessage(getString(R.string.bookmark_load_message));
            mDialog.setCancelable(false);
            if (m_Mode == 0){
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
                            m_External_Select_File = new File(dir, filename);
                            return ((m_External_Select_File.isFile() || m_External_Select_File.isDirectory()) && !m_External_Select_File.isHidden());
                        }
                    };
                    // get file from path directive
                    String file_list[] = m_External_Main_Path_File.list(filter);
                    // File.list returns null when the path is not a readable folder; the empty
                    // array keeps the loops valid.
                    if (file_list == null) file_list = new String[0];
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
                            if (m_File_Extension.endsWith("jpg")) {
                                // add to array list
                                m_External_File_Items_ArrayList.add(new fileItem(m_External_SD_Card_Path + m_External_filter_File.get(i), m_External_filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "image", false));
                            } else {
                                // add to array list
                                m_External_File_Items_ArrayList.add(new fileItem(m_External_SD_Card_Path + m_External_filter_File.get(i), m_External_filter_File.get(i), sdf.format(fileitem.lastModified()), null, fileitem.lastModified(), "file", false));
                            }

                            // Same throttling as the internal loader, driven by
                            // m_External_for_set_Progress.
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
                    message.what = R.id.check_external_dir;
                    m_Show_ClickBox_Handler.sendMessage(message);
                } else if (m_Mode == 1) {
                    m_External_SD_ListView_Show_File.setAdapter(m_FEExternal_File_Adapter);
                }
            }
            mDialog.dismiss();
        }
    };
}
