package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.worldpenscan.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Picker activity that lists files from an internal root and an external root in two side-by-side
 * lists and returns the chosen paths to the caller. It returns them as a String array under the
 * key PATH.
 */
public class FileExplorerMainActivity extends Activity {
	
	/**
	 * Result key under which the chosen paths are returned. The same literal "path" is also read
	 * as an input extra in onCreate.
	 */
	public static String PATH = "path";
	/**
	 * 0 means multi-select with check boxes and a confirm button. 1 means a single tap on a file
	 * returns that file at once. Every listener branches on this value together with m_Mode.
	 */
	public static int m_Choose_Mode;
	/**
	 * Static, so a value set by one launch carries over to the next launch when the extras omit
	 * it. It starts at 1, and in that case the scroll-edge toasts are installed.
	 */
	private static int m_Mode = 1;
	/**
	 * Static, and rewritten as the user descends into folders. It always ends in "/", so a child
	 * path is built by plain concatenation: "/sdcard/" + "DCIM" + "/" gives "/sdcard/DCIM/".
	 */
	private static String m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";          //内部
	private String m_External_SD_Card_Path; //外部
	/**
	 * True only after a check-all that selected every item without a cap. Capped and partial
	 * check-alls leave it false, so the next tap on the button tries to select again rather than
	 * clear.
	 */
	boolean m_Internal_Check_All , m_External_Check_All;             //内部外部判断是否已全选
	private int m_Count_Item , m_External_Count_Item;
	/**
	 * Upper bound on the total number of selected paths across both lists. It is only enforced
	 * when m_hasSetMaxCount is true.
	 */
	public int m_Max_Count;                         //限制选择档案数

	private int m_File_List_Size, m_External_File_List_Size;
	/**
	 * Remaining slots, computed as m_Max_Count minus the number already chosen. For example, a cap
	 * of 10 with 3 already chosen leaves 7. The confirm-dialog listeners read this value later, so
	 * it must not change between showing the dialog and confirming.
	 */
	private int m_Internal_fileNumber , m_External_fileNumber;				//点选的剩余可存几个

	private ArrayList<fileItem> m_File_Items_ArrayList ;
	private ArrayList<fileItem> m_External_File_Items_ArrayList ;
	
	private ArrayList<String> m_Traversed_Directories;
	private ArrayList<String> m_External_Traversed_Directories;
	private boolean  m_isFirstLevel, m_isExternalfirstLevel;
	
	/**
	 * Selection in the order it was made, shared by both lists. Each entry carries a tag "listview
	 * 0 <pos>" (internal) or "listview 1 <pos>" (external). The tag is the only way entries are
	 * found again for removal and counting, so it must stay unique per list and position.
	 */
	public ArrayList<chooseFilePath> m_All_File_Path ;
	/**
	 * True while the external list is the one shown. Both zoom buttons test this flag to decide
	 * which direction to switch.
	 */
	private boolean m_isHiddenInternalFile;

	private File m_Main_Path_File;
	private File m_External_Main_Path_File;
	
	FEExternalFileAdapter m_FEExternal_File_Adapter ;
	FileAdapter m_File_Adapter ;
	
	ListView m_Internal_SD_ListView_Show_File;
	TextView m_TextView_Item_Count,m_TextView_Ex_Item_Count;
	TextView m_Dialog_TextView_Warn;						//警告内容
	
	ImageView m_Sort_Btn, m_Ex_Sort_Btn;							//排列图案
	ImageView m_Check_All_Btn,m_Ex_Check_All_Btn;	   				//全选,全部反选
	ImageView m_View_Zoom_Btn,m_Ex_View_Zoom_Btn;

	private int m_static_Triangle_Position_Drawable;
	private int m_static_Triangle_Nagative_Drawable;
	public int m_Check_All_Drawable;              					//全选图案
	public int m_Reverse_Check_All_Drawable;             				//全部反选图案

	Dialog m_Dialog;
	Button m_Dialog_Determine_Btn,m_Dialog_Cencel_Btn;
	
	ListView m_External_SD_ListView_Show_File;
	LinearLayout m_Linear_Internal_SD_ListView,m_Linear_External_SD_ListView;

	/**
	 * When false, the cap is ignored and check-all marks every item directly, with no dialog.
	 */
	private boolean m_hasSetMaxCount;
	Button m_Determine_Btn;							 		    //传回选取的路径

	/**
	 * Edge-toast latches. A toast fires only when the list reaches an edge while its flag is true,
	 * and the flag is re-armed only after the list leaves that edge. This gives one toast per
	 * arrival instead of one per scroll event.
	 */
	boolean m_isInternalTop, m_isExternalTop, m_isInternalDown, m_isExternalDown;

	/**
	 * One selected file. The path is what gets returned. The position and tag tie the entry back
	 * to a row of whichever list it came from.
	 */
	public class chooseFilePath {
		String usr_choosePath;
		int mPosition;
		String mforSortString;

		/**
		 * The position is the row index at the moment of selection. It is not updated if the list
		 * is later reread or sorted.
		 */
		chooseFilePath(String usr_choosePath, int mPosition, String mforSortString) {
			this.usr_choosePath = usr_choosePath;
			this.mPosition = mPosition;
			this.mforSortString = mforSortString;
		}
	}

	/**
	 * One row of a file list. The type is compared against "dir", "image" and "file". setCheck
	 * mirrors the row's check box in the adapter's copy.
	 */
	public class fileItem {
		String path;
		String fileName;
		String date;
		Bitmap iv;
		long dataTime;
		String type;
		boolean setCheck;

		fileItem(String path, String fileName, String date, Bitmap iv, long dataTime, String type, boolean setCheck) {
			this.path = path;
			this.fileName = fileName;
			this.date = date;
			this.iv = iv;
			this.dataTime = dataTime;
			this.type = type;
			this.setCheck = setCheck;
		}

		@Override
		public String toString() {
			// The adapter or any sorting by string form sees only the name, not the full path.
			return fileName;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// This must run before any content view is set, otherwise the window feature request is
		// rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
		
		Bundle bundle = this.getIntent().getExtras();
		Log.d("FileExplorerLog", "m_Define_External_SDcard_Path: " + m_External_SD_Card_Path);
		// Without extras, nothing from the caller is applied and the fields keep their defaults.
		// The static mode values keep whatever an earlier launch left in them.
		if(bundle != null){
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
		}
		
		initDrawable();
		init();
		
		// If the caller's start folder does not exist, fall back to the device's primary external
		// storage root, keeping the trailing slash.
		if(!m_Main_Path_File.exists()){
			Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEcanNotFindExternalSD), Toast.LENGTH_SHORT).show();
			m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/"; //回到预设的路径
			m_Main_Path_File = new File(m_Internal_SD_Card_Path);
		}

		if(m_Mode == 1){
			//内部档案
			m_Internal_SD_ListView_Show_File.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {		
					// Fires only on arrival at the top: the latch is cleared here and re-armed
					// below once the first visible row is no longer 0.
					if(firstVisibleItem == 0 && m_isInternalTop) {
						Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEtop), Toast.LENGTH_SHORT).show();
						m_isInternalTop = false;
					}
					
					if(firstVisibleItem != 0){
						m_isInternalTop = true;
					}
					
					// The bottom is reached when first plus visible equals total. For example,
					// first 12 plus visible 8 equals 20 rows. An empty or fully visible list
					// satisfies this on the first callback.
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
					// Same one-shot top and bottom latches as the internal list, kept in separate
					// flags so each list toasts on its own.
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
			@Override
			public void onClick(View v) {								//传回路径
				// Confirm button: copies the selection paths in selection order into the result.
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
			@Override
			public void onClick(View v) {
				// While the internal list is showing, the external list is read lazily the first
				// time the user switches to it. A non-null external adapter is the sign that it
				// has already been read.
				if(!m_isHiddenInternalFile){   //内部状态
					if(m_FEExternal_File_Adapter == null){							//外部尚未读取
						// A missing external root only produces a toast. The view stays on the
						// internal list and no read is started.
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
							
							// The flag is set before the async read starts, so a second tap during
							// loading takes the switch-back branch.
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
							
							// The search below scans every selected entry against every external
							// row tag. Every outcome currently shows the external sort button;
							// only the check is kept.
							if(!m_All_File_Path.isEmpty()){
								boolean getContains = false;
								for(int i = m_All_File_Path.size() - 1 ; i >= 0 ;i--){
									for(int j = m_External_File_Items_ArrayList.size()-1 ;j >= 0 ;j--){
										// Tags use the row index, so a match means a selection
										// exists for that row index of the external list.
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
						setFileListLengthForCheckAll(0);
						
						// In this mode, if any internal row is already selected, the internal sort
						// button stays hidden.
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
							// When sorting is hidden, reordering rows cannot detach the stored
							// positions from their rows.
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
						// In this branch the internal check-all button is shown again after
						// switching back. The single-select and mode-0 switch-back branches do not
						// restore it.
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
			@Override
			public void onClick(View v) {
				// Second toggle with the same states as the first one. The order of steps differs
				// slightly, and in the mode-0 already-loaded case the external sort button is
				// hidden when external selections exist.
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
								// Hidden when any external row is selected, so sorting cannot move
								// rows away from their recorded positions.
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
			@Override
			public void onClick(View arg0) {
				// Internal check-all. The first tap selects, within the cap if one is set. A tap
				// while fully selected clears the list.
				if(m_Choose_Mode == 0 && m_Mode == 0){
					if(!m_Internal_Check_All){        //剩余全选				
						if(m_hasSetMaxCount){
							if(!m_All_File_Path.isEmpty()){
								// The argument pair selects which count the helper returns. The
								// result is subtracted from the cap to get the slots still free.
								m_Internal_fileNumber = search_Internal_And_External_All_File(1 , 0);
								m_Internal_fileNumber = m_Max_Count - m_Internal_fileNumber;
								// Strictly less than the remaining slots: when the list size
								// equals the remaining count, the dialog still asks before
								// selecting up to the limit.
								if(get_Internal_File_Size_For_MaxCount() < m_Internal_fileNumber){
									//剩余全选
									m_TextView_Item_Count.setText(" Select All ");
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
									// The dialog is shared by every check-all path. Its buttons
									// get new listeners each time it opens, so a confirm always
									// runs the action for the request that opened it.
									m_Dialog.show();
									String warnMessage = getResources().getString(R.string.FEwarnsentence) + m_Internal_fileNumber + getResources().getString(R.string.FEunit) + getResources().getString(R.string.FEwhetherContinue);
									m_Dialog_TextView_Warn.setText(warnMessage);
									m_Dialog_Determine_Btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {				
											// On confirm, the existing checks are cleared first
											// and then the first N rows are checked, where N is
											// the remaining slots. For example, 7 remaining
											// selects 7 rows.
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
								// No prior selection, so the whole cap is available: select all
								// when the list is smaller, otherwise ask.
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
							// Without a cap, every row is selected and the all-selected flag is
							// set, so the next tap clears them.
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
						// Clearing resets the count, unchecks every row and removes this list's
						// entries from the selection. The sort button is shown again because no
						// stored positions need protecting.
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
								m_Internal_fileNumber = search_Internal_And_External_All_File(1 , 1);
								m_Internal_fileNumber = m_Max_Count - m_Internal_fileNumber;   //剩余可选的数量
								// Mode 1 compares against the raw row count rather than the helper
								// used in mode 0.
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
							// The count is set to size minus 1 while the header shows the full
							// size. Later equality checks against size minus 1 depend on this
							// offset.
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
						
						// Mode 1 shows an empty header instead of the path when nothing is
						// selected.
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
			@Override
			public void onClick(View arg0) {
				// External check-all mirrors the internal one. It is tagged for list 1 and reuses
				// the internal remaining-slot field in mode 0.
				if(m_Choose_Mode == 0 && m_Mode == 0){
					if(!m_External_Check_All){        //剩余全选	
						if(m_hasSetMaxCount){
							if(!m_All_File_Path.isEmpty()){
								// The reversed argument pair (0 versus 1 for internal) picks the
								// count relevant to the external side.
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
											// The external selection is capped at the remaining
											// slots computed when the dialog opened.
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
							// The external count is set to the external list size, so the per-tap
							// equality check later reads the list as fully selected.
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
								// Sizes of both lists at the time of the tap. The cap comparison
								// below uses only the external size.
								int m_Internal_File_size = m_File_Items_ArrayList.size();
								int m_External_File_size = m_External_File_Items_ArrayList.size();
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
							
							// Unlike the internal counterpart, the external sort button stays
							// visible after an uncapped select-all.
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
			@Override
			public void onClick(View v) {
				// Sort for the internal list. The dialog is prepared before being shown with id
				// 1000; the external sort uses id 1001.
				loadDialog();
				showDialog(1000);
			}
		});
		
		//sort 排序键
		m_Ex_Sort_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDialogExternal();
				showDialog(1001);
			}
		});
		
		// External row taps. Behavior depends on both modes: multi-select toggles a check,
		// single-select returns immediately, and folders are entered.
		m_External_SD_ListView_Show_File.setOnItemClickListener(new AdapterView.OnItemClickListener() {       //外部
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				if(m_Choose_Mode == 0 && m_Mode == 0){
					// Only "image" and "file" rows can be checked. A row of any other non-dir type
					// is ignored.
					if(m_Choose_Mode == 0 && !(m_External_File_Items_ArrayList.get(position).type.equals("dir"))){        //点到档案
						ArrayList<fileItem> getCheckCheckBox_list_Icon = m_FEExternal_File_Adapter.getBooleanArray();	
						
						if(m_External_File_Items_ArrayList.get(position).type.equals("image") || m_External_File_Items_ArrayList.get(position).type.equals("file")){		
							if(m_hasSetMaxCount){
								// Checked state is read from the adapter's list, not from this
								// activity's copy, because the adapter owns the check marks.
								if(getCheckCheckBox_list_Icon.get(position).setCheck){         //原已勾选，取消勾选
									// The tag is rebuilt from the row position and must match the
									// one stored when the row was selected.
									String sortedTempString = "listview 1 " + position ;
									for(int i = 0 ; i < m_All_File_Path.size() ;i++){
										if(m_All_File_Path.get(i).mforSortString.equals(sortedTempString)){
											m_All_File_Path.remove(i);
										}
									}
									// Once no relevant selections remain, sorting is allowed
									// again. Otherwise it stays hidden so positions stay valid.
									if(search_Internal_And_External_All_File(1 , 0) == 0){
										m_Ex_Sort_Btn.setVisibility(View.VISIBLE);  //出现
									}else{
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
									// At the cap, a new tap forces the box off instead of toggling
									// it, and the path is not added.
									if(m_All_File_Path.size() == m_Max_Count){
										m_FEExternal_File_Adapter.setClickCheckBoxToFalse(position);
									}else{
										m_FEExternal_File_Adapter.setClickCheckBox(position);        //勾选
									}
									
									// The size is tested again after the box update. Nothing in
									// between changes the selection, so both tests agree and only
									// one of "toast" or "add" happens.
									if(m_All_File_Path.size() == m_Max_Count){             //达到上限才Toast
										Toast.makeText(FileExplorerMainActivity.this, getResources().getString(R.string.FEupperlimit) + m_Max_Count + getResources().getString(R.string.FEunit), Toast.LENGTH_SHORT).show();
									}else{
										m_Ex_Sort_Btn.setVisibility(View.INVISIBLE);
										String sortedTempString = "listview 1 " + position ;
										m_All_File_Path.add(new chooseFilePath(m_External_File_Items_ArrayList.get(position).path ,position , sortedTempString));
									}
								}
								
								// The comparison uses size minus 1 to match the offset set by
								// uncapped check-all in mode 1.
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
									// The uncapped path tracks the count by hand. It must move in
									// step with every add and remove, or the all-selected test
									// below drifts.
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
								
								// Mode 0 compares with the recorded list size. Mode 1 compares
								// with the live row count.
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
						// The list is disabled so further taps cannot index into rows that are
						// about to be cleared and reread.
						m_External_SD_ListView_Show_File.setEnabled(false);									//锁list防呆
						m_TextView_Ex_Item_Count.setText(m_External_SD_Card_Path);			//现在路径显示
						m_External_Count_Item = 0;									//归零位置
						// Entering a folder drops this list's selections, because stored positions
						// refer to rows of the old folder.
						setM_External_File_PathReverseAll();
						m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable); // 改图
						m_Ex_Sort_Btn.setVisibility(View.VISIBLE);
					
						if(m_File_Adapter != null)
							m_File_Adapter.notifyDataSetChanged();
						// Only a real directory on disk is entered. If the check fails, the list
						// stays disabled and the old rows remain.
						if(new File(m_External_SD_Card_Path , m_External_File_Items_ArrayList.get(position).fileName).isDirectory()){
							m_isExternalfirstLevel = false;
							m_External_File_List_Size = 0;								//进入下一个目录后，文件列表大小归零	
							m_Ex_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
							
							// The trail of entered folder names. Going back up depends on it
							// matching the path segments appended below.
							m_External_Traversed_Directories.add(m_External_File_Items_ArrayList.get(position).fileName);	//记录所有走访过的目录名称
							// The path grows by name plus "/". For example, "/mnt/ext/" plus
							// "Pics" gives "/mnt/ext/Pics/". The rows are cleared before the
							// reread so no stale entries show.
							m_External_Main_Path_File = new File(m_External_SD_Card_Path + m_External_File_Items_ArrayList.get(position).fileName);
							m_External_SD_Card_Path = m_External_SD_Card_Path + m_External_File_Items_ArrayList.get(position).fileName + "/";
							m_External_File_Items_ArrayList.clear();
							new ExternalReadDataAsyncTask().execute();	
						}
					}
				}else if(m_Choose_Mode == 1 && m_Mode == 0){
					// Single-select: a file tap appends the file and returns at once, so the
					// result holds any earlier selections plus this one.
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
					// Mode 1 has no folder branch here. Every tapped row goes through the
					// check-box logic whatever its type.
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
					// Single-select without folders: any tapped row is returned immediately.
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
		
		// Internal row taps mirror the external handler with tag "listview 0" and the internal
		// fields.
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
									// The argument pair asks for the count relevant to the
									// internal side. Zero re-enables sorting.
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
								
								// All rows are selected once the hand-kept count reaches the
								// recorded list size. Then the button shows its all-selected
								// image.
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
						m_Internal_SD_ListView_Show_File.setEnabled(false);									//锁list防呆
						
						m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
						
						m_Count_Item = 0;								//归零位置
						// Entering a folder clears internal selections, because their positions
						// belong to the folder being left.
						setM_Internal_File_PathReverseAll();
						m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable); // 改图
						m_Sort_Btn.setVisibility(View.VISIBLE);

						if(m_FEExternal_File_Adapter != null)
							m_FEExternal_File_Adapter.notifyDataSetChanged();
						// Resolves the tapped name against the current path, which ends in "/",
						// before descending.
						if(new File(m_Internal_SD_Card_Path , m_File_Items_ArrayList.get(position).fileName).isDirectory()){
							m_isFirstLevel = false;
							m_File_List_Size = 0;								//进入下一个目录后，文件列表大小归零	
							m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
							
							m_Traversed_Directories.add(m_File_Items_ArrayList.get(position).fileName);	//记录所有走访过的目录名称
							// Updates the file used for reading and the path string together, so
							// both point at the new folder before the reread starts.
							m_Main_Path_File = new File(m_Internal_SD_Card_Path + m_File_Items_ArrayList.get(position).fileName);
							m_Internal_SD_Card_Path = m_Internal_SD_Card_Path + m_File_Items_ArrayList.get(position).fileName + "/";
							m_File_Items_ArrayList.clear();
							new ReadDataAsyncTask().execute();
						}
					}
				}else if(m_Choose_Mode == 1 && m_Mode == 0){
					if(m_Choose_Mode == 1 && !(m_File_Items_ArrayList.get(position).type.equals("dir"))){        //点到档案，直接传回
						
						if(m_File_Items_ArrayList.get(position).type.equals("image") || m_File_Items_ArrayList.get(position).type.equals("file")){		            		
							// Hidden just before returning. The activity finishes right after, so
							// this only matters if finishing is delayed.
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
						
						// This tag is built but not used by the counting below, which matches on
						// the "listview 0" prefix alone.
						String sortedTempString = "listview 0 " + position ;
						//计算内部已选的数量
						int sameCount = 0;
						// Counts internal selections by tag prefix. A prefix match cannot confuse
						// lists, because the next character after "listview " is the list digit.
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

		// The first internal read starts only after every listener is attached, so a row cannot be
		// tapped before its handler exists.
		ReadDataAsyncTask readDataAsyncTask = new ReadDataAsyncTask();
		readDataAsyncTask.execute();
	}
}
