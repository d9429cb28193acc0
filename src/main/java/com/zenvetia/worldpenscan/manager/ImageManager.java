/*
 * Keeps a static, app-wide history of up to ten bitmaps with single-step undo and redo. Once ten
 * are held, addImage evicts and recycles the oldest. Undo moves the newest into a one-slot discard
 * and returns the one now on top. Redo appends that discarded bitmap again.
 */
package com.zenvetia.worldpenscan.manager;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ImageManager {
	
	private static ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();
	private static Bitmap mDiscardBitmap = null;
	
	public static void addImage(Bitmap bitmap){
		// At ten entries, index 0 is dropped first, so adding an eleventh leaves the second
		// through eleventh.
		if(mBitmapList.size() == 10){
			Bitmap bmp = mBitmapList.get(0);
			mBitmapList.remove(0);
			if(bmp != null && !bmp.isRecycled()){
				bmp.recycle();
			}
		}
		mBitmapList.add(bitmap);
	}
	
	public static int totalImageCount(){
		return mBitmapList.size();
	}
	
	public static Bitmap get(int index){
		if(index < 0){
			return null;
		}
		
		// An index at or past the size throws IndexOutOfBoundsException; only negative indexes
		// return null.
		return mBitmapList.get(index);
	}

	public static void clear(){
		for(Bitmap bmp: mBitmapList){
    		if(bmp != null && !bmp.isRecycled()){
    			bmp.recycle();
    		}
    	}
    	
    	mBitmapList.clear();
	}
	
	public static Bitmap Undo(){		
		int index = totalImageCount() - 1;
		if (index < 0){
			return null;
		}
		mDiscardBitmap = mBitmapList.get(index);
		mBitmapList.remove(index);
		// Undoing the only entry empties the list, so this returns null while the discard slot
		// holds that bitmap.
		if (index == 0){
			return null;
		}
		else {
			return mBitmapList.get(index - 1);
		}
	}
	
	public static Bitmap Redo() {
		if (mDiscardBitmap == null){
			return null;
		}
		addImage(mDiscardBitmap);
		Bitmap tmp = mDiscardBitmap;
		mDiscardBitmap = null;
		
		return tmp;
	}
}
