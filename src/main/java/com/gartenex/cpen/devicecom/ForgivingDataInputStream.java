package com.gartenex.cpen.devicecom;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Forgiving DataInputStream
 * 
 * Overrides DataInputStream's read() method to automatically retry on a return of -1 (end of stream)
 * instead of:    ((DataInputStream)inputStream).read()
 *       use:     new ForgivingDataInputStream(inputStream).read()
 *  
 */
class ForgivingDataInputStream extends DataInputStream {

	protected ForgivingDataInputStream(InputStream in) {
		super(in); 
	}
	
	@Override
	public int read() {
	       try {
			while(true) {
				// On end of stream, polls available() every 200 ms and then retries the read. Any
				// exception returns 0 instead of propagating, so callers read a zero byte.
				int result = super.read();
				if (result >= 0) return result;
				while (available() == 0) {
					try{
						Thread.currentThread().sleep(200);
					}catch(Exception e) {						
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}

}
