package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class FileExplorerMainActivity extends Activity {

	public static int m_Choose_Mode;
	private static String m_File_Extension = ".jpg";
	private static int m_Mode = 1;
	private static String m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";
	LinearLayout m_Linear_Internal_SD_ListView, m_Linear_External_SD_ListView;
	ListView m_Internal_SD_ListView_Show_File;
	ListView m_External_SD_ListView_Show_File;
	ImageView m_Check_All_Btn;
	ImageView m_Sort_Btn;
	ImageView m_View_Zoom_Btn;// Z字
	Button m_Determine_Btn;
	ListAdapter m_Adapter;
	ListAdapter m_External_Adapter;
	private ArrayList<fileItem> m_File_Items_ArrayList;
	private ArrayList<fileItem> m_External_File_Items_ArrayList;
	private dialogItem[] m_Dialog_Item_For_Sort;

	private String m_External_SD_Card_Path;
	ImageView m_Ex_Check_All_Btn;
	ImageView m_Ex_Sort_Btn;
	ImageView m_Ex_View_Zoom_Btn;// Z字
	boolean m_Internal_Check_All = false; // 偵測是否全部勾選
	boolean m_External_Check_All = false; // 偵測是否全部勾選
	private int m_Sort_Icon_Drawable;// 排序按鈕的圖示
	public int m_Reverse_Check_All_Drawable;// 全選按鈕的圖示
	private int m_static_Triangle_Position_Drawable;
	private int m_static_Triangle_Nagative_Drawable;
	private int m_for_set_Progress;
	private int m_External_for_set_Progress;
	TextView m_TextView_Item_Count;
	TextView m_TextView_Ex_Item_Count;
	private int m_File_List_Size = 0;
	private int m_External_File_List_Size = 0;
	private boolean m_hasSetMaxCount;
	private boolean m_hasTakeFile;

	Button m_Dialog_Determine_Btn;
	Button m_Dialog_Cencel_Btn;
	TextView m_Dialog_TextView_Warn;
	Dialog m_Dialog;

	private File m_Main_Path_File;
	private File m_External_Main_Path_File;
	private File m_Select_File;
	private File m_External_Select_File;

	public class dialogItem {
		String text;

		dialogItem(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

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
			return fileName;
		}
	}

	private void init() {
		m_External_SD_Card_Path = FEStorageOptions.determineStorageOptions();
		// When the external path detected equals the default internal path, there is no separate
		// card. The internal path is then replaced by the first path FEStorageOptions reports, if
		// it reports any.
		if (m_External_SD_Card_Path.equals(m_Internal_SD_Card_Path)) {
			String[] s = FEStorageOptions.getInternalSDcardPath(FileExplorerMainActivity.this);
			if (s != null) {
				if (s.length >= 1) {
					m_Internal_SD_Card_Path = s[0];
				}
			}
		}
		m_External_Main_Path_File = new File(m_External_SD_Card_Path);
		// This is built after the possible replacement above, so it follows the corrected internal
		// path.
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
		// The external list starts hidden and only the internal list is shown at first.
		m_Linear_External_SD_ListView.setVisibility(View.GONE);
		m_Determine_Btn = ((Button) findViewById(R.id.button_determine));
		m_Check_All_Btn.setVisibility(View.VISIBLE);
		m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
		m_Sort_Btn.setImageResource(m_Sort_Icon_Drawable);
		// Mode 1 hides the confirm button and both check-all buttons. The check-all logic later
		// only acts when m_Choose_Mode is 0.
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

	private void hasFile(File path) {
		// Once any matching file has been found, every further call returns at once. This stops
		// the recursive scan at the first hit instead of walking the whole tree.
		if (!m_hasTakeFile) {
			// Folders whose names start with "." are never descended into.
			if ((path.exists()) && (!path.getName().startsWith("."))) {
				if (path.getPath().isEmpty()) {
					return;
				}
				File[] allFiles = path.listFiles();
				// listFiles returns null for unreadable folders or I/O errors. Such a folder is
				// skipped instead of aborting the scan.
				if (allFiles == null) {
					return;
				}

				FilenameFilter filter = new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						// The last name tested is kept in m_Select_File as a side effect of
						// filtering.
						m_Select_File = new File(dir, filename);
						if (((m_Select_File.isFile()) || (m_Select_File.isDirectory())) && (!m_Select_File.isHidden())) {
							return true;
						}
						return false;
					}
				};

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
		try {
			// Recursively collects matching files into the internal list (SDCard 0) or the
			// external list (SDCard 1). Any other value adds nothing.
			if (path.exists()) { // 確認路徑存在
				// Names starting with "." are skipped, which also covers hidden folders.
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
						// A failure on a single file shows a toast, and the loop continues with
						// the next file.
						try {
							if (judgeFileV2(f.getName())) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							if (m_File_Extension.equals("jpg")) {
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
		if (SD_Card == 0) { // 設定取得listview的檔案數目function 目的是為確認內建SD卡
			if (m_Main_Path_File.exists()) { // 如果路徑存在
				hasFile(m_Main_Path_File);
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Only visible regular files and folders pass the filter, so hidden
						// entries are left out of files.
						m_Select_File = new File(dir, filename);
						if (((m_Select_File.isFile()) || (m_Select_File.isDirectory())) && (!m_Select_File.isHidden())) {
							return true;
						}
						return false;
					}
				};
				String[] files = m_Main_Path_File.list(filter); // 用files 陣列去裝所有符合條件的路徑
				ArrayList<String> checkedName = new ArrayList<String>();
				// Counting happens only while the size is still 0, so repeated calls do not add to
				// it again. Only matching files directly in the root folder are counted, not those
				// in subfolders. Folders go into checkedName but are not counted.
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
				// Before the maximum count is set, m_Mode 1 shows the check-all button whenever a
				// matching file exists anywhere below the root. m_Mode 0 shows it only when the
				// root itself holds matching files.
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
						// After the maximum count is set, the button also stays visible when every
						// scanned item is already checked, so that the selection can be reversed.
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
				// Integer division gives one progress step per 100 entries. For example, 250
				// entries give 2, and fewer than 100 give 0.
				m_for_set_Progress = checkedName.size() / 100;
			}
		} else if (SD_Card == 1) { // 設定取得listview的檔案數目function 目的是為確認外接SD卡
			if (m_External_Main_Path_File.exists()) {
				hasFile(m_External_Main_Path_File);
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Same filter as the internal card, but it keeps the last name tested in
						// the external field.
						m_External_Select_File = new File(dir, filename);
						if (((m_External_Select_File.isFile()) || (m_External_Select_File.isDirectory())) && (!m_External_Select_File.isHidden())) {
							return true;
						}
						return false;
					}
				};
				String[] files = m_External_Main_Path_File.list(filter);
				ArrayList<String> checkedName = new ArrayList<String>();
				// Same rule as the internal card: only root-level matching files are counted, and
				// only once.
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
				// The branches here are in the reverse order from the internal card, with the set
				// case first, but they apply the same visibility rules.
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
				// One progress step per 100 external entries, rounded down.
				m_External_for_set_Progress = checkedName.size() / 100;
			}
		}

		// m_hasTakeFile is cleared after each use, so the next call scans again instead of reusing
		// the previous card's answer.
		m_hasTakeFile = false;
	}

	// 根據圖片的大小去縮小圖片
	private Bitmap FEloadBitmapFromFile(String path, int w, int h) {
		// Returns null when the file does not exist. The two-pass decode below needs the real
		// image size before it can pick a sample size.
		if ((new File(path)).exists()) {
			BitmapFactory.Options b = new BitmapFactory.Options();
			// A bounds-only decode returns no bitmap. It only fills outWidth and outHeight, which
			// FEgetScale reads next.
			b.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(path, b);

			// The sample size is rounded down to a power of two, so the decoded image stays at
			// least as large as w by h on both sides. For a 4000x3000 image and a 400x300 target,
			// the scale is 10, the sample size is 8, and the result is 500x375.
			b.inSampleSize = FEget2Square(FEgetScale(b, w, h));
			b.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. This halves thumbnail
			// memory but drops the alpha channel.
			b.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(path, b);

			return bitmap;
		}
		return null;
	}

	// 根據option裡的大小及指定的大小 去計算壓縮比的一個方法
	private int FEgetScale(BitmapFactory.Options opt, int width, int height) {
		int bmpwidth = opt.outWidth;
		int bmpheight = opt.outHeight;
		// The long side of the image is compared with the long side of the target, and the short
		// side with the short side. This makes the ratio independent of orientation.
		int maxnum = Math.max(bmpwidth, bmpheight);
		int minnum = Math.min(bmpwidth, bmpheight);
		float sizeMax = (float) maxnum / (float) Math.max(width, height);
		float sizeMin = (float) minnum / (float) Math.min(width, height);
		// Taking the larger of the two ratios and rounding up means neither side ends up smaller
		// than the target before power-of-two rounding. For example, 4000/400 = 10 and 3000/300 =
		// 10 give 10.
		return (int) Math.ceil(Math.max(sizeMax, sizeMin));
	}

	// 求小於該數的最大2的次方數（最小為1）
	private int FEget2Square(int num) {
		// Returns the largest power of two strictly below num. For example, 5 gives 4, 4 gives 2,
		// and 10 gives 8. Zero, negatives, 1 and 2 all give 1, so inSampleSize is never below 1.
		int count = 1;
		if (num >= 0) {
			int power = (int) Math.pow(2.0D, 1);
			int i = 1;
			// Loop exit condition: power is 2^i and has reached or passed num. The answer is
			// therefore the previous power, 2^(i-1).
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
		long foldersize = 0;
		File[] filelist = folder.listFiles();
		// Sums file sizes through all subfolders. Each level divides its total by 1024 with
		// integer truncation.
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
		String[] dialog_cont = getResources().getStringArray(R.array.bookmark_sort);
		// The bookmark_sort array needs at least two entries. m_Dialog_Item_For_Sort must already
		// be allocated with room for two items before this is called.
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
		String[] dialog_cont = getResources().getStringArray(R.array.bookmark_sort);
		m_Dialog_Item_For_Sort[0] = new dialogItem(dialog_cont[0]);
		m_Dialog_Item_For_Sort[1] = new dialogItem(dialog_cont[1]);

		// This adapter shares m_Dialog_Item_For_Sort with the internal adapter, so loading one
		// dialog rewrites the items the other one displays.
		m_External_Adapter = new ArrayAdapter<dialogItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, m_Dialog_Item_For_Sort) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				return view;
			}
		};
	}

}
