/*
 * List adapter that shows a list of file name strings, one row per entry, each with a delete icon.
 * Recycled rows keep their views in a ViewTag holder. Tapping the icon sends the construction-time
 * handler a message whose what is R.id.delete_files and whose arg1 is the row position.
 */
package com.zenvetia.worldpenscan.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter 
{
	private ArrayList<String> mFiles;
	private LayoutInflater mInflater;
	private Context mContext;
	private Handler mFileListEditHandler;
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private ViewTag mViewTag;
	
	public FileListAdapter(Context context, ArrayList<String> files, Handler fileListEditHandler) 
	{
		mContext = context;
		mFiles = files;
		mInflater = LayoutInflater.from(mContext);
		mFileListEditHandler = fileListEditHandler;
	}

	@Override
	public int getCount() 
	{
		return mFiles.size();
	}
		 
	@Override
	public Object getItem(int position) 
	{
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
			// Positions double as ids, so ids change when the list changes.
			return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null)
		{				
			// Inflated without a parent, then the holder is attached as the row's tag for reuse.
			convertView = mInflater.inflate(R.layout.file_listview_adapter_layout, null);
			TextView fileText = (TextView) convertView.findViewById(R.id.textView_file_text);
			ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.delete_imageview);
			mViewTag = new ViewTag(fileText , deleteBtn);
			convertView.setTag(mViewTag);
		}
		else
		{
			mViewTag = (ViewTag)convertView.getTag();			
		}
		mViewTag.fileText.setText(mFiles.get(position));
		mViewTag.deleteBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Message msg = new Message();
				msg.what = R.id.delete_files;
				// The position is read from the icon's tag at click time, so a recycled row
				// reports the position it was last bound to.
				msg.arg1 = Integer.class.cast(v.getTag());
				mFileListEditHandler.sendMessage(msg);
			}
		});
		// Set on every bind, including reused rows, so the tag always matches the row's current
		// position.
		mViewTag.deleteBtn.setTag(Integer.valueOf(position));
		return convertView;
				
	}
	
	class ViewTag
	{
		TextView fileText;
		ImageView deleteBtn;
		
		public ViewTag(TextView fileText, ImageView deleteBtn)
		{
			this.fileText = fileText;
			this.deleteBtn = deleteBtn;
		}		
	}
	
	
}
