package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerMainActivity extends Activity {
	/**
	 * Static, so the mode outlives this activity instance; the key handling below branches on both
	 * 0 and 1.
	 */
	private static int m_Mode = 1;
	private int m_File_List_Size;
	private int m_External_File_List_Size;
	private ArrayList<fileItem> m_File_Items_ArrayList;
	private ArrayList<fileItem> m_External_File_Items_ArrayList;
	private ArrayList<String> m_Traversed_Directories;
	private ArrayList<String> m_External_Traversed_Directories;
	private dialogItem[] m_Dialog_Item_For_Sort;
	private boolean m_isFirstLevel;
	private boolean m_isExternalfirstLevel;
	private boolean m_isNameDesc;
	private boolean m_isDateDesc;
	private boolean m_isExNameDesc;
	private boolean m_isExDateDesc;
	public int m_Reverse_Check_All_Drawable;
	public ArrayList<chooseFilePath> m_All_File_Path;
	public static String PATH = "path";
	ImageView m_Sort_Btn;
	ImageView m_Check_All_Btn;
	ImageView m_Ex_Sort_Btn;
	ImageView m_Ex_Check_All_Btn;
	boolean m_Internal_Check_All;
	boolean m_External_Check_All;
	LinearLayout m_Linear_Internal_SD_ListView;
	ListView m_Internal_SD_ListView_Show_File;
	ListView m_External_SD_ListView_Show_File;
	FileAdapter m_File_Adapter;
	TextView m_TextView_Item_Count;
	private int m_Count_Item;
	ListAdapter m_Adapter;
	ListAdapter m_External_Adapter;
	TextView m_TextView_Ex_Item_Count;
	private int m_External_Count_Item;
	FEExternalFileAdapter m_FEExternal_File_Adapter;

	private String m_External_SD_Card_Path;
	/**
	 * Static and trimmed in place when the user goes back, so a later instance starts from
	 * wherever the previous one left this path.
	 */
	private static String m_Internal_SD_Card_Path = Environment.getExternalStorageDirectory() + "/";
	private File m_Main_Path_File;
	private File m_External_Main_Path_File;

	/**
	 * 1 browses folders only; 0 also lets the user select files, and Back first clears a selection
	 * before leaving a level.
	 */
	public static int m_Choose_Mode = 0;
	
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

				// Each pick flips the direction for next time: the first Name or Date choice sorts
				// ascending, the next one descending. resetBitmap runs before notifyDataSetChanged
				// because rows now sit at different positions.
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0://Name
							if(m_isNameDesc == false)
							{
								Comparator<fileItem> fn = new FileNameSort();
								Collections.sort(m_File_Items_ArrayList, fn);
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

				// Same toggling as the internal list, with its own flags, so the two lists keep
				// separate sort directions.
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
        // The dialog is shown here as well as returned.
        return builder.show();
	}
	// List view 排序 的方式

	// 依照檔案名稱做升冪的排列
	public class FileNameSort implements Comparator<fileItem> {
		/**
		 * Plain String.compareTo order, so it is case-sensitive and uppercase names come before
		 * lowercase ones.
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
		 * Older items come first; equal times return 0, so Collections.sort keeps their existing
		 * order.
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
		 * Newer items come first. Like the other comparators it is applied to the whole list in
		 * place.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		if(m_Linear_Internal_SD_ListView.getVisibility() == View.VISIBLE)
		{
			if(m_Choose_Mode==1)
    		{
	    		// At the root nothing can be popped, so the activity ends with an empty path array
	    		// as its result.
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
	    		// The last traversed name is cut off from its last occurrence in both path forms.
	    		// For example "/a/b/c" with "c" popped becomes "/a/b/". The path must still
	    		// contain that name, or lastIndexOf returns -1 and substring throws.
	    		String goBack = m_Traversed_Directories.remove(m_Traversed_Directories.size() - 1);
	    		m_Main_Path_File = new File(m_Main_Path_File.toString().substring(
	    			0, m_Main_Path_File.toString().lastIndexOf(goBack)));
	    		m_Internal_SD_Card_Path = m_Internal_SD_Card_Path.substring(
	    			0, m_Internal_SD_Card_Path.lastIndexOf(goBack));
	    		
	    		// Scrolls by zero only to stop a fling that is still running before the list is
	    		// cleared and reloaded.
	    		m_Internal_SD_ListView_Show_File.smoothScrollBy(0, 0);
	    		m_File_Items_ArrayList.clear();
	    		// Reloads the parent directory; the list stays empty until the task fills it.
	    		new ReadDataAsyncTask().execute();
    		}
	    	else if(m_Choose_Mode==0)
	    	{
	    		// Selection entries are tagged "listview 0 <index>" for the internal list, so only
	    		// tags that match a current row index count. The break leaves only the inner loop.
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
	    		// Back with something selected only unchecks everything and restores the buttons;
	    		// it stays in the same folder.
	    		if(isExistInAllPathList==true)//如果檔案存在於選取的清單中
	    		{
	    			if(m_Choose_Mode==0 && m_Mode==0)
	    			{
	    				m_TextView_Item_Count.setText(m_Internal_SD_Card_Path);
	    				m_Count_Item = 0;
	    				m_File_Adapter.setRverseAllCheckList();
	    				// Clears the shared path list entries and the adapter check marks
	    				// together, so both agree that nothing is selected.
	    				setM_Internal_File_PathReverseAll();
	    				m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);
	    				m_Sort_Btn.setVisibility(View.VISIBLE);
	    				m_File_Adapter.notifyDataSetChanged();
	    				// The external list is refreshed as well because both lists draw from the
	    				// shared selection.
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
	    			// Nothing is selected: in mode 0 Back climbs one folder, and in mode 1 it
	    			// leaves at once.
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
			// The same steps as for the internal list, applied to the external card's stack, path
			// and adapter.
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
	    		// External rows use the "listview 1 <index>" tag, so internal selections are not
	    		// counted here.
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
	    				// The internal adapter may not exist yet when only the external card has
	    				// been opened.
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
	    // Keys not handled above, and Back once a selection has been cleared, return false.
	    return false;
	}
	@Override
	protected void onDestroy() {
		// Resets the counters and the check-all image, and clears the selection list, before the
		// activity is torn down.
		m_Count_Item = 0;
		m_External_Count_Item = 0;
		m_Check_All_Btn.setImageResource(m_Reverse_Check_All_Drawable);

		m_All_File_Path.clear();
		m_Sort_Btn.setVisibility(View.VISIBLE);
		super.onDestroy();
	} 
    
}
