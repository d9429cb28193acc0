/*
 * Declares native init, byte-array conversion and exit calls, loading their library at class load.
 */
package com.nornenor;

public class TransCE {
	public native int TransInit ( byte[] dllname);
	public native byte[]  TransStr ( byte[] src);
	public native void TransExit ();
	
	static {
		System.loadLibrary("transcegb");
	}	
}
