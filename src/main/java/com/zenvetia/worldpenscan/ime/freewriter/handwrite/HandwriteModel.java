/*
 * Wraps the native handwriting recognizer in JNISDK_HWR as a lazily created singleton whose native
 * candidate count is set to 15 on creation. The setters forward the writing box, recognition type
 * and resolution straight to the native side. The recognition methods pass ink as short arrays
 * scanned in pairs, where a (-1, 0) pair marks the end, and unpack the flat char buffers the
 * native code fills into RecogResult objects. updateAI runs learning from a user's correction on
 * an AsyncTask and ignores new requests while one is running.
 */
package com.zenvetia.worldpenscan.ime.freewriter.handwrite;

import android.os.AsyncTask;
import android.os.Environment;

import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HandwriteModel {
	private static final String TAG = "HandwritingModel";

	private static final short MAX_PHRASE = 1024;
	
	private static HandwriteModel mInstance;
	
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while true, updateAI discards its request
	 * instead of queueing it.
	 */
	private boolean mIsUpdatingAi = false;
	
	/**
	 * Applies one correction: weakens the old character's record when it has one, then strengthens
	 * the new character's record or builds one if it has none.
	 */
	private class AiUpdateTask extends AsyncTask<Void,Void,Void>{
		
		private short[] inputStrokes;

		private char oldChar;
		private char newChar;
		private short oldAIIndex;
		private short newAIIndex;

		public AiUpdateTask(char oldChar, short oldAIIndex, char newChar, short newAIIndex,short[] inputStrokes) {
			this.oldChar = oldChar;
			this.oldAIIndex = oldAIIndex;
			this.newChar = newChar;
			this.newAIIndex = newAIIndex;
			this.inputStrokes = inputStrokes;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// An index of -1 means the old character has no record, so there is nothing to reduce.
			if (oldAIIndex != -1) {
				JNISDK_HWR.HWRReduceRecordEx(oldChar, oldAIIndex, inputStrokes);
			}

			if (newAIIndex == -1) {
				int result = JNISDK_HWR.HWRBuildAIRecord(newChar, 0, inputStrokes);
				// A nonzero build result leads to HWRDo_AI_Regress; only when that returns a
				// positive count is the build retried, and only once.
				if (result != 0) {
					int ai_count = JNISDK_HWR.HWRDo_AI_Regress();
					if (ai_count > 0) {
						result = JNISDK_HWR.HWRBuildAIRecord(newChar, 0, inputStrokes);
					}
				}
			} else {
				JNISDK_HWR.HWREnhanceRecordEx(newChar, newAIIndex, inputStrokes);
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIsUpdatingAi = true;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mIsUpdatingAi = false;
		}
		
	}
	
	
	private HandwriteModel() {
		
	}


	/**
	 * Not synchronized, so the first call should come from a single thread; HWRSetCandidateNum
	 * runs only when the instance is first created.
	 */
	public static HandwriteModel getInstance() {
		if (mInstance == null) {
			mInstance = new HandwriteModel();
			JNISDK_HWR.HWRSetCandidateNum((short) 15);
		}

		return mInstance;
	}


	public void setBox(int viewStartX, int viewStartY, int viewEndX, int viewEndY) {
		PPLog.debugLog(TAG, "HandwriteModel, setBox, left = " + viewStartX
				+ " top = " + viewStartY + " right = " + viewEndX
				+ " bottom = " + viewEndY);
		
		JNISDK_HWR.HWRSetBox(viewStartX, viewStartY, viewEndX, viewEndY);
	}

	public void setType(int value) {
		PPLog.debugLog(TAG, "setType value = 0x" + Integer.toHexString(value));
		JNISDK_HWR.HWRSetType(value);
	}

	public void setResolution(int minWidth, int minHeight) {
		PPLog.debugLog(TAG, "setResolution, width = " + minWidth + " height = " + minHeight);		
		JNISDK_HWR.HWRSetResolution(minWidth, minHeight);
	}

	/**
	 * The returned count is only logged; the caller gets the whole 256-char buffer and must find
	 * where the candidates end itself.
	 */
	public char[] repeatInkRecognize(String keepuh, short[] inverseline) {
	    char []candidate = new char[256];
	    int Num = 0;
	    Num = JNISDK_HWR.PPHWROverlapWrite(inverseline, candidate, (short)1, keepuh.getBytes());		
	    PPLog.debugLog(TAG, "Recog Num " + Num);
		return candidate;
	}
	
	/**
	 * Trims the ink to its end marker and passes it to PPHWRProcessOverlap, which writes into the
	 * caller's candidate array.
	 */
	public char[] repeatInkRecognize(String keepuh, short[] inverseline, short lastStroke, char []candidate) {
		PPLog.releaseLog(TAG, "repeatInkRecognize 2");
		int status = 0;
		Verify(inverseline);
		try {			
			short[] temp;			
			int length = inverseline.length;
			int index = length - 1;
			// locate the (-1, 0) end-of-ink marker
			for(int i=0; i<inverseline.length; i+=2){
				if(inverseline[i] == -1 && inverseline[i+1] == 0){
					index = i + 1;
					break;
				}
			}
			PPLog.debugLog(TAG, "length = " + length + " index = " + index);
			
			// Example: ink [5, 6, -1, 0, -1, 0] gives index 3 from the first loop, and this loop
			// keeps 3 because positions 2 and 3 hold -1 and 0.
			for(int i=index; i>=1; i--){
				if((inverseline[i] == 0 && inverseline[i-1] == -1) || inverseline[i] == -1){
					index = i;
					break;				
				}			
			}
			
			PPLog.debugLog(TAG, " rechecked index = " + index);
			PPLog.debugLog(TAG, "lastStroke = " + lastStroke);
			
			// Copies the first index values; Java zero-fills the rest, so for the example temp
			// becomes [5, 6, -1] followed by ten zeros.
			temp = new short[index + 10];
			System.arraycopy(inverseline, 0, temp, 0, index);
			int i = index;
			// This check only logs; it neither changes temp nor stops the native call.
			while(i<index+8){
				if(temp[i] != 0){
					PPLog.debugLog(TAG, "format error! last 8 word is not 0! i = " + i + " value = " + temp[i]);
					break;
				}
				i++;
			}
			if(i >= index+8)
				PPLog.debugLog(TAG, "format check ok");
			
			
			PPLog.debugLog(TAG, "ink saved, index = " + index + " last Stroke = " + lastStroke);
			status = JNISDK_HWR.PPHWRProcessOverlap(temp, lastStroke, candidate, (short)1, keepuh.getBytes());
			PPLog.debugLog(TAG, "Process Overlap returned. status = " + status);
		} catch (Exception e) {
			PPLog.releaseLog(TAG, e.getMessage(), e);
		}
	    PPLog.debugLog(TAG, "Recog Num " + status);
		// This one native status becomes null so callers can tell it apart from a filled array;
		// after an exception status is still 0 and the array is returned.
		if (status == 0xFFFFFFE2) {
			return null;
		}
		return candidate;
	}
	
	public void recordInputStroke(short []inverseline, short lastStroke){
		try{
			String stroke = "";
			String path = (Environment.getExternalStorageDirectory()).getAbsolutePath() + "/InputStroke/";
			File file1 = new File(path);
			if(!file1.exists()){
				file1.mkdirs();
			}
			// Each file is named by the current date and lastStroke, and FileOutputStream
			// overwrites a file that already has that name.
			path =path + Utility.getCurrentDate() + "_lastStroke=" + lastStroke + ".txt";
			
			for(short item : inverseline)
				stroke = stroke + item + " ";
			
			PPLog.debugLog(TAG, "path = " + path);
			File file = new File(path);
			if(!file.exists()){
				file.createNewFile();			
			}
			OutputStream os = new FileOutputStream(file);			
			byte []data = stroke.getBytes("UTF-8");
			os.write(data);
			os.flush();
			os.close();
		}catch (FileNotFoundException e) {
			PPLog.releaseLog(TAG, e.getMessage(), e);
		}catch (IOException e) {
			PPLog.releaseLog(TAG, e.getMessage(), e);
		}
		catch (Exception e) {
		PPLog.debugLog(TAG, e.getMessage(), e);
	}
	}

	public RecogResult[] singleRecognize(String keepuh, short[] singleline) {
		RecogResult[] obj = null;
		PPLog.releaseLog(TAG, "singleRecognize");
		
		Utility.saveInkdata(singleline);
		
		// The native call fills Num pairs of (character, AI index); for example Num = 2 with [a,
		// 3, b, 7] gives mCandidate [a, b] and mAI [3, 7].
		char[] candidate = new char[31];
		int Num = 0;
		try {
			Num = JNISDK_HWR.HWRRecognize(singleline, candidate, keepuh.getBytes());			
			PPLog.debugLog(TAG, "HWRRecognize Num " + Num);
			if (Num > 0) {
				obj = new RecogResult[1];
				obj[0] = new RecogResult(Num);
				int index = 0;
				int j = 0;
				while (index < Num * 2) {
					obj[0].mCandidate[j] = candidate[index];
					obj[0].mAI[j] = candidate[index + 1];
					index += 2;
					j++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when Num is zero or less, or when the native call throws.
		return obj;
	}
	
	/**
	 * True only if a (-1, 0) pair starts at an even offset; it also saves the ink as a side
	 * effect.
	 */
	private boolean Verify(short []mInverseline) {
		boolean result = false;
		Utility.saveInkdata(mInverseline);
		for(int i=0; i<mInverseline.length; i+=2){
			if(mInverseline[i] == -1 && mInverseline[i+1] == 0){
				result = true;
				break;
			} 
		}
		return result;
	}
	public RecogResult[] multiRecognize(String keepuh, short[] multilines) {
		RecogResult[] obj = null;
		final int MULTI_LINE_AMOUNT = 30;
		char[] candidate = new char[11 * MULTI_LINE_AMOUNT + 1];
		short[] parse = new short[6 * MULTI_LINE_AMOUNT];
		
		int groupNum = -1;
		
		Verify(multilines);
		
		PPLog.debugLog(TAG, "HWRProcessStrokes");
		Utility.saveInkdata(multilines);
		JNISDK_HWR.HWRProcessStrokes(multilines);
		PPLog.debugLog(TAG, "HWRProcessStrokes done, HWRFinalProcess");
		// The returned group count is only logged; the loop below takes the count from
		// candidate[0].
		groupNum = JNISDK_HWR.HWRFinalProcess(candidate, parse, keepuh.getBytes());
		PPLog.debugLog(TAG, "HWRFinalProcess done, candidateGroupNum = " + groupNum);

		int k = 0;
		
		// Buffer layout: the group count, then for each group its count n followed by n
		// (character, AI index) pairs; for example [2, 1, x, 4, 2, y, 5, z, 6] yields [x] and [y,
		// z].
		char totalNum = candidate[k++];
		PPLog.debugLog(TAG, "Recog Num " + (int) totalNum);
		if (totalNum > 0) {
		    obj = new RecogResult[totalNum];
		    for (int i = 0; i < totalNum; i++) {
		    	obj[i] = new RecogResult(candidate[k++]);
		    	for (int j = 0; j < obj[i].num; j++) {
		    		obj[i].mCandidate[j] = candidate[k++];
		    		obj[i].mAI[j] = candidate[k++];
		    	}
		    	// parse gives six shorts per group, and only the first two, the group's first and
		    	// last stroke, are read here.
		    	obj[i].first_stroke = parse[i*6+0];
	            obj[i].last_stroke = parse[i*6+1];
		    }	
		    PPLog.debugLog(TAG, "parseIndex=" + k);	    
		}
		return obj;
	}


	public void updateAI(char oldChar, short oldAIIndex, char newChar, short newAIIndex, short []inputStrokes) {
		if (mIsUpdatingAi)
			return;
		
		// AsyncTask.execute must be called on the main thread, which is also where onPreExecute
		// sets the busy flag.
		new AiUpdateTask(oldChar, oldAIIndex, newChar, newAIIndex, inputStrokes).execute();
	}
}
