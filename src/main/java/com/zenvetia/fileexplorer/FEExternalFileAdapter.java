/*
 * Binds a shared list of file items to list rows, showing a folder icon, a file icon or a
 * thumbnail image for each row, plus name, date, parent folder, check state and selection order.
 * getView recycles row views through ViewTag, starts a background ReadImageTask for each image row
 * without a cached thumbnail, and records it in m_Tasks so removeUnUsedTask can cancel it when the
 * ImageView is rebound. Thumbnails live in m_Bitmap, indexed by position. resetBitmap drops that
 * cache, and tasks still holding the old array discard their result. The check methods change the
 * setCheck flags in the caller's list in place, so the caller must refresh the list afterwards.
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

/**
 * Checkbox state is read from and written to the fileItem objects themselves, and selection order
 * comes from the shared choose-path list.
 */
public class FEExternalFileAdapter extends BaseAdapter {
	private final String TAG = "FileExplorerLog";
	Message m_Msg;
	/**
	 * Thumbnail cache, one slot per list position, allocated lazily by getView and nulled by
	 * resetBitmap.
	 */
	Bitmap[] m_Bitmap = null;
	final BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * Holds the tag of the row bound most recently, which setShowClickBox acts on.
	 */
	ViewTag m_ViewTag;
	private LayoutInflater mInflater;
	ArrayList<FileExplorerMainActivity.fileItem> m_FileItem_Arraylist;
	Handler m_Handler_Show_Pic;
	ArrayList<FileExplorerMainActivity.chooseFilePath> m_Choose_File_Path_Array;
	int m_Listview_Id;
	int m_Adapter_Layout;

	public FEExternalFileAdapter(Context context,
			ArrayList<FileExplorerMainActivity.fileItem> booleanArray,
			Handler handler_Show_Pic,
			ArrayList<FileExplorerMainActivity.chooseFilePath> aChoose_File_Path_Array,
			int aListview_Id, int aAdapter_Layout) {
		mInflater = LayoutInflater.from(context);
		m_FileItem_Arraylist = booleanArray;
		m_Handler_Show_Pic = handler_Show_Pic;
		m_Choose_File_Path_Array = aChoose_File_Path_Array;
		m_Listview_Id = aListview_Id;
		// A layout of 0 selects the default row layout.
		if (aAdapter_Layout == 0) {
			this.m_Adapter_Layout = R.layout.file_adapter_layout;
		} else {
			this.m_Adapter_Layout = aAdapter_Layout;
		}

		// for loadBitmapTask
		m_Tasks = new ArrayList<FERecordTask>();

		// for loading icon
		m_Loading_Icon = BitmapFactory.decodeResource(context.getResources(),
				FileExplorerMainActivity.global_Jpg_Background_Drawable);
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class ViewTag {
		ImageView iv;
		TextView filename;
		TextView filedate;
		CheckBox check;
		TextView fileorder;
		TextView showpath;// for search box, append path
		RelativeLayout relativeLayout_adapter;

		public ViewTag(ImageView i, TextView f, TextView t, CheckBox c,
				TextView fo, TextView s, RelativeLayout r) {
			this.iv = i;
			this.filename = f;
			this.filedate = t;
			this.check = c;
			this.fileorder = fo;
			this.showpath = s;
			this.relativeLayout_adapter = r;
		}
	}

	@Override
	public int getCount() {
		return m_FileItem_Arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the item's date string rather than the item.
		return m_FileItem_Arraylist.get(position).date;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For load bitmap worker
		if (m_Bitmap == null) {
			// The cache size is fixed to the list size at first bind. After the list changes,
			// resetBitmap lets the next bind allocate a matching array.
			m_Bitmap = new Bitmap[m_FileItem_Arraylist.size()];
			for (int i = 0; i < m_Bitmap.length; i++)
				m_Bitmap[i] = null;
		}
		// ---------- For load Bitmap

		ViewTag view_tag = null;
		View convertView_tmp = convertView;
		if (convertView_tmp == null) {
			convertView_tmp = mInflater.inflate(m_Adapter_Layout, null);
			view_tag = new ViewTag(
					(ImageView) convertView_tmp
							.findViewById(R.id.imageView_show_pic),
					(TextView) convertView_tmp
							.findViewById(R.id.textView_file_name),
					(TextView) convertView_tmp
							.findViewById(R.id.textView_file_date),
					(CheckBox) convertView_tmp.findViewById(R.id.checkBox),
					(TextView) convertView_tmp
							.findViewById(R.id.textView_select_count),
					(TextView) convertView_tmp
							.findViewById(R.id.textView_forShowPath),
					(RelativeLayout) convertView_tmp
							.findViewById(R.id.relativeLayout_adapter));
			convertView_tmp.setTag(view_tag);
			// setShowClickBox below relies on this being the row now being bound.
			this.m_ViewTag = view_tag;
		} else {
			view_tag = (ViewTag) convertView.getTag();
			this.m_ViewTag = view_tag;
		}
		view_tag.check.setClickable(false);

		int listview_pos = position;

		// set float check box which page it is at
		String pageIndexNumberString = "listview " + this.m_Listview_Id + " "
				+ String.valueOf(listview_pos);

		// show the order in which this file was chosen
		int file_order = -1;
		// Scanning from the end means the lowest matching index wins. If a path is chosen at
		// indexes 1 and 3, file_order ends as 1 and the row shows "2".
		for (int i = this.m_Choose_File_Path_Array.size() - 1; i >= 0; i--) {
			String name = this.m_FileItem_Arraylist.get(listview_pos).path;
			if (name.equals(this.m_Choose_File_Path_Array.get(i).usr_choosePath)) {
				file_order = i;
			}
		}

		if (file_order < 0) {
			view_tag.fileorder.setVisibility(View.INVISIBLE);
		} else {
			view_tag.fileorder.setText("" + (file_order + 1));
			view_tag.fileorder.setVisibility(View.VISIBLE);
		}
		// ---------- For this adapter show different listview and page

		// picture click listener
		view_tag.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_Msg = new Message();
				m_Msg.what = R.id.show_external_pic;
				// The position stored as the tag further down, so the handler learns which row's
				// picture was tapped.
				m_Msg.arg1 = (Integer) v.getTag();
				m_Handler_Show_Pic.sendMessage(m_Msg);
			}
		});

		int p = position;
		view_tag.check.setTag(p);
		view_tag.iv.setTag(p);

		// reverse to focus to listview for click
		view_tag.check.setFocusable(false);

		// set show or unshow check box
		setShowClickBox(FileExplorerMainActivity.m_Choose_Mode);
		view_tag.showpath.setVisibility(View.INVISIBLE);
		// Recycled rows reuse the ImageView, so any pending load aimed at it is cancelled before
		// the row is rebound. Otherwise an older row's thumbnail could appear here.
		removeUnUsedTask(view_tag.iv);

		// display icon or real image
		if (this.m_FileItem_Arraylist.get(p).type == "dir") {
			view_tag.iv
					.setImageResource(FileExplorerMainActivity.global_Dir_Icon_Drawable);
			// Folders cannot be checked, so their check box takes no space.
			view_tag.check.setVisibility(View.GONE);
		} else if (this.m_FileItem_Arraylist.get(p).type == "file") {
			String strPath = this.m_FileItem_Arraylist.get(p).path;
			// Shows the parent folder. "/sdcard/DCIM/a.jpg" yields "/sdcard/DCIM", and a path with
			// no slash is shown whole.
			int strSplitIndex = strPath.lastIndexOf("/");
			String strPathShow = "";
			if (!(strSplitIndex == -1))
				strPathShow = strPath.substring(0, strSplitIndex);
			else
				strPathShow = strPath;

			view_tag.showpath.setText(strPathShow);
			view_tag.showpath.setVisibility(View.VISIBLE);

			view_tag.iv
					.setImageResource(FileExplorerMainActivity.global_File_Icon_Drawable);
		} else if (this.m_FileItem_Arraylist.get(p).type == "image") {
			String strPath = this.m_FileItem_Arraylist.get(p).path;
			int strSplitIndex = strPath.lastIndexOf("/");
			String strPathShow = "";
			if (!(strSplitIndex == -1))
				strPathShow = strPath.substring(0, strSplitIndex);
			else
				strPathShow = strPath;

			view_tag.showpath.setText(strPathShow);
			view_tag.showpath.setVisibility(View.VISIBLE);

			// ---------- For load bitmap
			removeUnUsedTask(view_tag.iv);
			if (m_Bitmap != null) {
				if (m_Bitmap[p] != null) {
					view_tag.iv.setImageBitmap(m_Bitmap[p]);
				} else {
					// Shows the placeholder until the task decodes the thumbnail. Each task is
					// recorded so it can be cancelled if this ImageView is rebound first.
					view_tag.iv.setImageBitmap(m_Loading_Icon);
					ReadImageTask readImageTask = new ReadImageTask(
							view_tag.iv, p);
					readImageTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new ImageView[0]);
					m_Tasks.add(new FERecordTask(p, readImageTask));
				}
			}
		}

		view_tag.filename.setText(this.m_FileItem_Arraylist.get(p).fileName);
		view_tag.filedate.setText(this.m_FileItem_Arraylist.get(p).date);
		view_tag.check.setChecked(this.m_FileItem_Arraylist.get(p).setCheck);

		// hide check box and order in single choose mode
		if (FileExplorerMainActivity.m_Choose_Mode == 1) {
			view_tag.check.setVisibility(View.INVISIBLE);
			view_tag.fileorder.setVisibility(View.INVISIBLE);
		}

		return convertView_tmp;
	}

	public void setShowClickBox(int choose) {
		// Needs getView to have run at least once, since m_ViewTag is set there. Other values
		// leave visibility unchanged.
		if (choose == 0)
			this.m_ViewTag.check.setVisibility(View.VISIBLE);
		else if (choose == 1)
			this.m_ViewTag.check.setVisibility(View.INVISIBLE);
	}

	public void setCheckAllCheckList() {
		for (int i = 0; i < m_FileItem_Arraylist.size(); i++) {
			// Folders are always cleared here, while every other type is checked.
			if (this.m_FileItem_Arraylist.get(i).type != "dir") {
				this.m_FileItem_Arraylist.get(i).setCheck = true;

			} else {
				this.m_FileItem_Arraylist.get(i).setCheck = false;
			}
		}
	}

	public void setSearchCheckAllCheckList() {
		for (int i = 0; i < m_FileItem_Arraylist.size(); i++) {
			this.m_FileItem_Arraylist.get(i).setCheck = true;
		}
	}

	/**
	 * With aChooseAmount 1 the first aLimitFileCount items are checked whatever their type, which
	 * needs aLimitFileCount to be no larger than the list size.
	 */
	public void setSearchCheckAllCheckListForLimit(int aLimitFileCount,
			int aChooseAmount) {
		if (aChooseAmount == 1) {
			for (int i = 0; i < aLimitFileCount; i++) {
				this.m_FileItem_Arraylist.get(i).setCheck = true;
			}
		} else if (aChooseAmount == 0) {
			int count = 0;
			Log.d(TAG, "mode==0 length: " + aLimitFileCount);
			// A single pass checks image and file items until the count is reached. If there are
			// fewer image or file items than aLimitFileCount, all of them are checked.
			if (count != aLimitFileCount) {
				// With limit 2 and items [dir, image, file, image], indexes 1 and 2 are checked
				// and the loop stops.
				for (int j = 0; j < m_FileItem_Arraylist.size(); j++) {

					Log.d(TAG, "j: " + j);
					if (this.m_FileItem_Arraylist.get(j).type.equals("image")
							|| this.m_FileItem_Arraylist.get(j).type
									.equals("file")) {
						Log.d(TAG, "type=image || type==file j:" + j + " i: "
								+ count);
						this.m_FileItem_Arraylist.get(j).setCheck = true;
						count++;
					}
					if (count == aLimitFileCount) {
						break;
					}
				}
			}
		}
	}

	public void setClickCheckBox(int p) {
		this.m_FileItem_Arraylist.get(p).setCheck = !this.m_FileItem_Arraylist
				.get(p).setCheck;
	}

	public void setClickCheckBoxToFalse(int p) {
		this.m_FileItem_Arraylist.get(p).setCheck = false;
	}

	public void resetBitmap() {
		// Tasks created before this keep the old array in mCache, so their results are dropped in
		// onPostExecute.
		m_Bitmap = null;
	}

	public void setRverseAllCheckList() {
		for (int i = 0; i < m_FileItem_Arraylist.size(); i++) {
			this.m_FileItem_Arraylist.get(i).setCheck = false;
		}
	}

	public ArrayList<FileExplorerMainActivity.fileItem> getBooleanArray() {
		return this.m_FileItem_Arraylist;
	}

	// ---------- For load Bitmap

	// Load bitmap from file
	private Bitmap FEloadBitmapFromFile(String path, int resizeWidth,
			int resizeHeight) {
		// Returns null for a missing file. That null then lands in the cache, so the next bind of
		// the row starts a new load.
		if ((new File(path)).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into options, which feed the sample size
			// for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = FEget2Square(FEgetScale(options, resizeWidth,
					resizeHeight));
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel, half of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeFile(path, options);
		} else
			return null;
	}

	private int FEgetScale(BitmapFactory.Options options, int initWidth,
			int initHeight) {
		final int acturalWidth = options.outWidth;
		final int acturalHeight = options.outHeight;
		// Takes the larger of long-side and short-side ratios, rounded up. A 4000x3000 image
		// against 50x50 gives max(80, 60) = 80.
		return (int) Math.ceil(Math.max(
				(float) Math.max(acturalWidth, acturalHeight)
						/ (float) Math.max(initWidth, initHeight),
				(float) Math.min(acturalWidth, acturalHeight)
						/ (float) Math.min(initWidth, initHeight)));
	}

	/**
	 * Returns the largest power of two strictly below scale, with a minimum of 1. 80 gives 64, 4
	 * gives 2, and 2, 1, 0 or negatives give 1.
	 */
	private int FEget2Square(int scale) {
		int flag = 1;
		if (scale < 0)
			return 1;
		while (Math.pow(2, flag) < scale) {
			flag++;
		}
		flag = (int) Math.pow(2, flag - 1);

		return flag;
	}

	private class ReadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
		public ImageView mImage = null;
		private int mPosition;
		/**
		 * Captures the cache in use at creation, so a later resetBitmap can be detected.
		 */
		private final Bitmap[] mCache = m_Bitmap;
		private final String mPath;

		public ReadImageTask(ImageView image, int position) {
			mImage = image;
			mPosition = position;
			mPath = m_FileItem_Arraylist.get(position).path;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			// Decodes off the UI thread toward a 50x50 thumbnail.
			return FEloadBitmapFromFile(mPath, 50, 50);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// Runs on the UI thread, and skips a result decoded for a cache that has since been
			// replaced.
			if (mCache != m_Bitmap)
				return;
			m_Bitmap[mPosition] = result;
			mImage.setImageBitmap(result);
		}
	}

	// for loadbitmaptask
	private ArrayList<FERecordTask> m_Tasks = null;
	private Bitmap m_Loading_Icon = null;

	private void removeUnUsedTask(ImageView image) {
		if (m_Tasks == null)
			return;
		ArrayList<FERecordTask> arraylistTmp = new ArrayList<FERecordTask>();
		for (FERecordTask taskTmp : m_Tasks) {
			// Only tasks bound to this exact ImageView are collected. A cancelled task does not
			// reach onPostExecute, so it never writes into the reused view.
			if (((ReadImageTask) taskTmp.asyncTask).mImage.equals(image)) {
				arraylistTmp.add(taskTmp);
				taskTmp.asyncTask.cancel(true);
			}
		}
		// Removal is done after the scan, because removing from m_Tasks while iterating it would
		// throw ConcurrentModificationException.
		for (FERecordTask taskTmp : arraylistTmp) {
			m_Tasks.remove(taskTmp);
		}
	}
}
