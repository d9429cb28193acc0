/*
 * Unpacks a bzip2-compressed tar archive in two stages: the bzip2 stream is decompressed into an
 * intermediate file, which is then passed to Tar.unzip for extraction into the given directory.
 * The two overloads differ only in where that intermediate file is written. The result is true
 * only when both stages finish; the intermediate file is deleted on success and left on disk
 * otherwise.
 */
package com.zenvetia.worldpenscan.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class BZip2 implements Decompressor{
	/**
	 * Writes the intermediate file at targetFile followed by the input's base name minus ".bz2",
	 * with no separator added: zipFile "/d/pkg.tar.bz2" and targetFile "/t/" give "/t/pkg.tar". A
	 * name without ".bz2" makes lastIndexOf return -1, and substring then throws an unchecked
	 * exception that the IOException handler does not catch.
	 */
	@Override
	public boolean unzip(String zipFile, File Location, String targetFile) {
		
		BufferedInputStream bufferedinputstream = null;
		try {
			FileInputStream fileinputstream = new FileInputStream(zipFile);
			bufferedinputstream = new BufferedInputStream(fileinputstream);
		}catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing input file returns false before any output file is created.
            return false;
        }
		
		try {
			BZip2CompressorInputStream bZip2CompressorInputStream;
			bZip2CompressorInputStream = new BZip2CompressorInputStream(bufferedinputstream);
            String strOutputFile = targetFile + zipFile.substring(zipFile.lastIndexOf("/") + 1, zipFile.lastIndexOf(".bz2"));
            FileOutputStream fileoutputstream = new FileOutputStream(strOutputFile);
            BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 4096);	
            byte buf[] = new byte[4096];
            while(true) {
                // Copies in 4096-byte chunks; read returns -1 only at the end of the decompressed
                // data, and a short count is written as it is.
                int realLength = bZip2CompressorInputStream.read(buf, 0, 4096);
                if(realLength == -1) {
                    break;
                }
                bufferedoutputstream.write(buf, 0, realLength);
            }
            // The buffered output is flushed and closed before Tar opens the file, so none of its
            // last bytes are still held in memory.
            bufferedoutputstream.flush();
            bufferedoutputstream.close();
            fileoutputstream.close();
            bZip2CompressorInputStream.close();
            
            Decompressor tar = new Tar();
            boolean bSuccess = tar.unzip(strOutputFile, Location);
            // The intermediate tar is removed only when extraction succeeded, so a failed run
            // leaves it on disk.
            if(bSuccess){
				File file = new File(strOutputFile);
	            if (file.exists()) 
	            	file.delete();
			}
            return bSuccess;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Same pipeline, but the intermediate file sits beside the input: "/d/pkg.tar.bz2" becomes
	 * "/d/pkg.tar".
	 */
	@Override
	public boolean unzip(String zipFile, File Location) {
		
		BufferedInputStream bufferedinputstream = null;
		try {
			FileInputStream fileinputstream = new FileInputStream(zipFile);
			bufferedinputstream = new BufferedInputStream(fileinputstream);
        } catch (FileNotFoundException e) {	
            e.printStackTrace();
            return false;
        }
		
		try {
			BZip2CompressorInputStream bZip2CompressorInputStream;
			bZip2CompressorInputStream = new BZip2CompressorInputStream(bufferedinputstream);
            String strOutputFile = zipFile.substring(0, zipFile.lastIndexOf(".bz2"));
            FileOutputStream fileoutputstream = new FileOutputStream(strOutputFile);
            BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 4096);	
            byte buf[] = new byte[4096];
            while(true) {
                int realLength = bZip2CompressorInputStream.read(buf, 0, 4096);
                if(realLength == -1) {
                    break;
                }
                bufferedoutputstream.write(buf, 0, realLength);
            }
            bufferedoutputstream.flush();
            bufferedoutputstream.close();
            fileoutputstream.close();
            bZip2CompressorInputStream.close();
            Decompressor tar = new Tar();
            boolean bSuccess = tar.unzip(strOutputFile, Location);
            if(bSuccess){
				File file = new File(strOutputFile);
	            if (file.exists()) 
	            	file.delete();
			}
            return bSuccess;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
		return false;
	}
	
	@SuppressWarnings("unused")
	private void _dirChecker(String dir) {
		File f = new File(dir);
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
