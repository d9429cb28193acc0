/*
 * Binds a list of file, folder and image entries to list rows, showing each entry's name, date,
 * check state, parent folder and 1-based order among the chosen paths. Image rows show a cached
 * thumbnail, or a loading icon while a background task decodes a small sampled bitmap and stores
 * it in a per-position cache. Pending tasks are recorded per ImageView so a recycled row cancels
 * work started for its previous position, and resetBitmap cancels everything and drops the cache.
 * The remaining public methods change the setCheck flags on the shared entry list, which the
 * caller reads back through getBooleanArray.
 */
package com.zenvetia.fileexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {
	/**
	 * Thumbnail cache indexed by list position, created lazily in getView with the list size at
	 * that moment and set back to null by resetBitmap.
	 */
	Bitmap [] m_Bitmap = null;
	/**
	 * Holder of the row most recently bound in getView; setShowClickBox acts on this holder, so it
	 * only affects the row being bound when called from there.
	 */
	ViewTag  m_ViewTag ;
	Message m_Msg;
	ArrayList<FileExplorerMainActivity.fileItem> m_FileItem_Arraylist ;
	Handler m_Handler_Show_Pic;
	final BitmapFactory.Options options = new BitmapFactory.Options();
    int m_Listview_Id;
    int m_Adapter_Layout ;
    private LayoutInflater  m_Inflater ;
    ArrayList<FileExplorerMainActivity.chooseFilePath> m_Choose_File_Path_Array;
    /**
     * Thumbnail tasks still pending, each recorded with its position, so they can be cancelled
     * when their ImageView is reused or the cache is reset.
     */
    private ArrayList<FERecordTask> m_Tasks;
    private Bitmap m_Loading_Icon;
    
     
   public FileAdapter(Context context, ArrayList<FileExplorerMainActivity.fileItem> fileItemArrayList ,  
           Handler mHandler_Show_Pic ,  ArrayList<FileExplorerMainActivity.chooseFilePath> chooseFilePath_Array,
           int listview_id ,int adapter_layout ){	  
		m_Inflater = LayoutInflater.from( context );
		m_FileItem_Arraylist = fileItemArrayList ;
		m_Handler_Show_Pic= mHandler_Show_Pic ;
		m_Choose_File_Path_Array= chooseFilePath_Array;
		m_Listview_Id= listview_id;  
		// A layout id of 0 selects the default row layout.
		if( adapter_layout == 0 )
		      m_Adapter_Layout = R.layout.file_adapter_layout; 
		else m_Adapter_Layout = adapter_layout;
		m_Tasks = new ArrayList<FERecordTask>();
        // Decoded once here and shared by every image row while its thumbnail loads.
        m_Loading_Icon = BitmapFactory.decodeResource(context.getResources(),  FileExplorerMainActivity.global_Jpg_Background_Drawable);
	}
	@Override
	public int getCount() {
		return m_FileItem_Arraylist.size(); //返回檔案跟資料夾長度
	}

	@Override
	public Object getItem(int position) {		
		// Returns the entry's date rather than the entry itself.
		return m_FileItem_Arraylist.get(position).date;
	}

	@Override
	public long getItemId(int id) { 
		return id;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        if( m_Bitmap == null) {
        	// Sized from the list at first use; after resetBitmap the next call rebuilds it for
        	// the current list length.
        	m_Bitmap = new  Bitmap[m_FileItem_Arraylist.size()] ;
        	for( int i=0; i<m_Bitmap.length; i++)    m_Bitmap[i]= null;
        }
		//首先加载adapter布局并且实例化控件
		if(convertView==null){
			convertView=m_Inflater.inflate(m_Adapter_Layout, null) ;
			m_ViewTag = new ViewTag(
				(ImageView )convertView.findViewById(R.id.imageView_show_pic), //ImageView 顯示的圖片
				(TextView)convertView.findViewById(R.id.textView_file_name),  // Show file Name
				(TextView)convertView.findViewById(R.id.textView_file_date), // Show file Date
				(CheckBox )convertView.findViewById(R.id.checkBox),  //點選box
				(TextView) convertView.findViewById(R.id.textView_select_count) ,  // Show fileorder
				(TextView) convertView.findViewById(R.id.textView_forShowPath)  ,  // Show Path for search mode 
				(RelativeLayout) convertView.findViewById(R.id.relativeLayout_adapter)   // The adapter background
				);
			convertView.setTag(m_ViewTag);		
		}else{
			m_ViewTag=(ViewTag) convertView.getTag();
		}		
		m_ViewTag.check.setClickable(false);
		String Tag_str = "listview " +m_Listview_Id+ " " + position;
		
		int FileOrder = -1;
		// Scanning from the end means the last match kept is the lowest index, so a path chosen
		// twice shows its first position; index 0 is displayed as "1".
		for (int i = m_Choose_File_Path_Array.size() - 1; i >= 0; i--) {
			if (m_FileItem_Arraylist.get(position).path
					.equals(m_Choose_File_Path_Array.get(i).usr_choosePath)) {
				FileOrder = i;
			}
		}

		if(FileOrder<0)
			{
			//隐藏
			    m_ViewTag.fileorder.setVisibility(View.INVISIBLE);
			}
			else
			{
			//显示序号
				m_ViewTag.fileorder.setText(FileOrder+1+"");
				m_ViewTag.fileorder.setVisibility(View.VISIBLE);
			}

		//设置图标监听事件
		m_ViewTag.iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					m_Msg = new Message();			
					m_Msg.what =R.id.show_internal_pic;
					// The tag holds the row position, set further down on every bind, so a
					// recycled view reports its current row rather than the one it was inflated
					// for.
					m_Msg.arg1 =(Integer) v.getTag();
					m_Handler_Show_Pic.sendMessage(m_Msg);
			 }
		});
	 
		m_ViewTag.check.setTag(position); 
		m_ViewTag.iv.setTag(position); 
		m_ViewTag.check.setFocusable(false);
		setShowClickBox(FileExplorerMainActivity.m_Choose_Mode);
		m_ViewTag.showpath.setVisibility(View.INVISIBLE);
		// Any pending thumbnail load for this recycled ImageView belongs to its previous row.
		removeUnUsedTask(m_ViewTag.iv) ;
		//判断当文件的类型是否是文件夹 ,是顯示dir圖 ，不要顯示check box
		if(m_FileItem_Arraylist.get(position).type.equals("dir"))
		{
			// Folders show a fixed icon, and their path label stays hidden from the earlier step.
			m_ViewTag.iv.setImageResource( FileExplorerMainActivity.global_Dir_Icon_Drawable) ;
		    m_ViewTag.check.setVisibility(View.GONE);
			//判断当文件的类型是否是文件 ,是的話顯示file圖
		}
		else if(m_FileItem_Arraylist.get(position).type.equals("file"))
		{
			{
				String tempFile = m_FileItem_Arraylist.get(position).path;
				String convert_to_folder = tempFile;
				// Keeps the parent folder, e.g. "/sdcard/DCIM/a.jpg" shows "/sdcard/DCIM"; a path
				// without "/" is shown whole.
				int pos = convert_to_folder.lastIndexOf("/");  
				if(pos!=-1)
				{
					convert_to_folder = convert_to_folder.substring(0,pos);

				}
				m_ViewTag.showpath.setText(convert_to_folder);
				m_ViewTag.showpath.setVisibility(View.VISIBLE);
			}
			m_ViewTag. iv.setImageResource(FileExplorerMainActivity.global_File_Icon_Drawable );
	    }
		//判断当文件的类型是否是image ,是的話顯示顯示圖片縮圖
		else if(m_FileItem_Arraylist.get(position).type.equals("image"))
		{
			{
				String tempFile = m_FileItem_Arraylist.get(position).path;
				String convert_to_folder = tempFile;
				int pos = convert_to_folder.lastIndexOf("/");  
				if(pos!=-1)
				{
					convert_to_folder = convert_to_folder.substring(0,pos);

				}
				m_ViewTag.showpath.setText(convert_to_folder);
				m_ViewTag.showpath.setVisibility(View.VISIBLE);
			}
			//必须先移除不需要用到的引用。 因為 thread 裡面用到 imageview 當傳入變數，如果回圈沒移除, 當重新滑動時 thread　使用的 imageview 變成重複的， 就不正確。  
			removeUnUsedTask(m_ViewTag.iv) ;  
			
			//set icon
			if(m_Bitmap!=null)
			{
				if( m_Bitmap[position] != null ) {
					//// 直接将缩略图存入
					m_ViewTag.iv.setImageBitmap(m_Bitmap[position]);
				} else {
					// Loading icon shown until the task's onPostExecute replaces it; the thread
					// pool lets several rows decode at once.
					m_ViewTag.iv.setImageBitmap(m_Loading_Icon);
					ReadImageTask task = new ReadImageTask(m_ViewTag.iv,position);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					m_Tasks.add(new FERecordTask(position, task));
				}
			} 
	    }
		//Set =m_Adapter_Layout文件名字
		m_ViewTag.filename.setText(m_FileItem_Arraylist.get(position).fileName); 
		//Set = m_Adapter_Layout文件日期
		m_ViewTag.filedate.setText(m_FileItem_Arraylist.get(position).date); 
		//写入m_Adapter_Layout checkBox狀態
		m_ViewTag.check.setChecked(m_FileItem_Arraylist.get(position).setCheck); 
		// Mode 1 hides the checkbox and order label even when the steps above made them visible.
		if(FileExplorerMainActivity.m_Choose_Mode==1 )
		{
			 m_ViewTag.check.setVisibility(View.INVISIBLE);
			 m_ViewTag.fileorder.setVisibility(View.INVISIBLE);
		}
		return convertView ;
	}
	
	
	//****************  	縮圖相關 *************************
	private class ReadImageTask extends AsyncTask<ImageView,Void,Bitmap> {
		public ImageView mImage;
		private int mPosition;
		private String mPath;
		public ReadImageTask(ImageView image, int position){
		mImage =image;
		mPosition = position ;
		// The path is captured here on the UI thread so the background work never reads the shared
		// list.
		mPath = m_FileItem_Arraylist.get(position).path;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			  
		}

		@Override
		protected Bitmap doInBackground(ImageView... imageviews) {
			return FEloadBitmapFromFile(mPath, 50 , 50  ); 
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// Runs on the UI thread; a cancelled task gets onCancelled instead, so a reused
			// ImageView is not overwritten. A missing file stores null and clears the image.
			m_Bitmap[mPosition] = bitmap;
			mImage.setImageBitmap(bitmap);
		}

	}
	private void removeUnUsedTask(ImageView image) {
		if(m_Tasks==null)
			return ;

		// Matches are collected first and removed afterwards, because removing from m_Tasks inside
		// the for-each loop would throw ConcurrentModificationException.
		ArrayList<FERecordTask> removable = new ArrayList<FERecordTask>();
		for( FERecordTask task: m_Tasks)
		{
			ReadImageTask readImageTask = (ReadImageTask)   task.asyncTask ;
 
			if(   readImageTask.mImage.equals(image) ) 
			{
				removable.add(task);
				// Passing true also interrupts the decode if it is already running.
				task.asyncTask.cancel(true);
			}
		}
		for( FERecordTask task: removable )
		{
			m_Tasks.remove(task);
		}
	}
	//    縮圖相關   重置縮圖圖片
	public void resetBitmap() { 
		for( FERecordTask task: m_Tasks )
		{
			task.asyncTask.cancel(true);
		}
		m_Tasks.clear();
	  	// Dropping the cache makes the next getView allocate a fresh array sized to the current
	  	// list.
	  	m_Bitmap = null;
	}
	//當點選開啟勾選項目模式
	public void setShowClickBox(int ShowClickBoxType)
	{
		if(ShowClickBoxType==0)
		{
			m_ViewTag. check.setVisibility(View.VISIBLE);
		}
		else if(ShowClickBoxType==1)
		{	
			m_ViewTag. check.setVisibility(View.INVISIBLE);
		}
	}
	//當點選全选Menu所產生的動作 全選檔案勾選(除了資料夾不算)
	public void setCheckAllCheckList()
	{  
		for(int i=0;i<m_FileItem_Arraylist.size();i++)
		{
			m_FileItem_Arraylist.get(i).setCheck=(m_FileItem_Arraylist.get(i).type==("dir"))?false:true;	
		}
	}
	//當點選search全选Menu所產生的動作 全選檔案勾選
	public void setSearchCheckAllCheckList()
	{  
		for(int i=0;i<m_FileItem_Arraylist.size();i++)
		{
			m_FileItem_Arraylist.get(i).setCheck=true;
		}
	}
	/**
	 * Type 1 checks the first num entries of any kind, so num must not exceed the list size. Type
	 * 0 checks the first num image or file entries and skips folders; for example dir, image,
	 * file, image with num 2 checks indexes 1 and 2, and num 0 checks nothing.
	 */
	public void setSearchCheckAllCheckListForLimit(int num, int type)
	{
		if(type==1)
		{
		   for(int i=0;i<num;i++)
		   {
			   m_FileItem_Arraylist.get(i).setCheck=true;
		   }
		}
		else if(type==0)
		{
			Log.d("wwwwwwwwww", "mode==0 length: "+num );
			int loopTime = 0;	
			if(loopTime!=num)
			{

					for(int j=0; j<m_FileItem_Arraylist.size(); j++)
					{
						Log.d("wwwwwwwwww", "j: "+j);
						if(m_FileItem_Arraylist.get(j).type.equals("image") || m_FileItem_Arraylist.get(j).type.equals("file")){
		 					Log.d("wwwwwwwwww", "type=image || type==file j:"+j+" i: "+loopTime );
							m_FileItem_Arraylist.get(j).setCheck=true;
							loopTime++;
							if(loopTime==num) { break; }
						}
					}
			}
		}	
	}
	//Set checkBox點選動作
	public void setClickCheckBox(int i)
	{
		   // Toggles one entry; the row shows the change only when getView binds it again.
		   m_FileItem_Arraylist.get(i).setCheck=  !  m_FileItem_Arraylist.get(i).setCheck ;
	}
	//Set checkBox點選動作,開啟設置為false
	public void setClickCheckBoxToFalse(int i)
	{
		   m_FileItem_Arraylist.get(i).setCheck=   false ;
	}
	//取消全部檔案勾選
	public void setRverseAllCheckList()
	{
		for(int i=0;i<m_FileItem_Arraylist.size();i++)
		{
			m_FileItem_Arraylist.get(i).setCheck= false;
		}
	}

	//回傳呼叫端清單，並處理清單狀態使用
 	public ArrayList<FileExplorerMainActivity.fileItem> getBooleanArray()
	{		
		// Returns the same list the adapter displays, so changes made by the caller appear on the
		// next bind.
		return m_FileItem_Arraylist ;
	}
	/**
	 * Row view holder stored as the inflated view's tag so findViewById runs only once per
	 * inflated view.
	 */
	class ViewTag {
	 ImageView iv ;
	 TextView filename ;	    
	 TextView filedate ;	    
	 CheckBox check ;
	 TextView fileorder ; 
	 TextView showpath;
	 RelativeLayout relativeLayout_adapter; 
	 
	 public ViewTag (ImageView iv,TextView filename,TextView filedate,CheckBox check,TextView fileorder, TextView showpath, RelativeLayout relativeLayout_adapter)
	   {
		  this.iv=iv;this.filename=filename;this.filedate=filedate;this.check=check; this.fileorder = fileorder;
		  this.showpath = showpath;
		  this.relativeLayout_adapter = relativeLayout_adapter;
	   }
	}
	
 
// 將SD卡的圖檔讀成縮圖 .  縮小圖尺寸的計算Method為FEgetScale
	private Bitmap FEloadBitmapFromFile(String filename, int width, int height) {
				
				Bitmap bitmap = null;
				
				// A missing file returns null without decoding.
				if (new File(filename).exists()) {
					
						BitmapFactory.Options options = new BitmapFactory.Options();
						// First pass reads only the image size into outWidth and outHeight without
						// allocating pixels.
						options.inJustDecodeBounds = true; 
						BitmapFactory.decodeFile(filename, options);
						
						int scale = FEgetScale(options, width, height);
						options.inSampleSize = FEget2Square(scale);
						options.inJustDecodeBounds = false;				
						// RGB_565 uses two bytes per pixel instead of four, halving the
						// thumbnail's memory.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						bitmap = BitmapFactory.decodeFile(filename, options);
				}
				return bitmap;
		}
	/**
	 * Compares long side to long side and short side to short side and rounds the larger ratio up;
	 * a 4000x3000 image against 50x50 gives max(80, 60) = 80.
	 */
	private int FEgetScale(BitmapFactory.Options options, int width, int height) {

	    int original_W = options.outWidth; 
	    int original_H = options.outHeight;
	    // 長邊對長邊、短邊對短邊，取較大的比例
	    float longScale = (float) Math.max(original_W, original_H) / Math.max(width, height);
	    float shortScale = (float) Math.min(original_W, original_H) / Math.min(width, height);
 
		return (int)Math.ceil(Math.max(longScale, shortScale));
	}
	/**
	 * Returns the largest power of two strictly below scale, or 1 when scale is 2 or less. For 80:
	 * power goes 2, 4, 8, 16, 32, 64, 128 with x reaching 7, so the result is 2^6 = 64 and a
	 * 4000x3000 image decodes at about 62x46.
	 */
	private int FEget2Square(int scale) {
		
		int result = 1;
		
		// A negative scale, as from sizes that could not be read, falls back to full-size
		// sampling.
		if (scale < 0) {
			result = 1;
			return result;
		}
		
		int power = (int)Math.pow(2,1);
		int x = 1;

		while ( power < scale ) {
			x++;
			power = (int)Math.pow(2,x);
		}
		
		result = (int)Math.pow(2,x-1);
		
		return result;
	}
}
