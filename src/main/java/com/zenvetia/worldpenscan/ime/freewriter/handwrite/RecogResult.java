/*
 * Holds one recognized group: num candidate characters with their parallel AI index values, plus
 * the first and last stroke it covers.
 */
package com.zenvetia.worldpenscan.ime.freewriter.handwrite;

public class RecogResult {
	public char[] mAI;
	public char[] mCandidate;
	public int num;
	public short first_stroke;
	public short last_stroke;
	
	public RecogResult(int num) {
		this.num = 0;
		this.num = num;
		mCandidate = new char[num];
		mAI = new char[num];
	}
	
	public void resetData(){
		for(int i=0; i<mCandidate.length; i++){
			mCandidate[i] = mAI[i] = 0;
		}
	}
}
