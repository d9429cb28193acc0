/*
 * Decompresses a single gzip file into a file next to it, named by dropping the last extension,
 * and reports success as a boolean. If the input cannot be opened, the method returns false at
 * once; a read or write error is printed and also gives false.
 */
package com.zenvetia.worldpenscan.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class GZip implements Decompressor {

    @SuppressWarnings("deprecation")
    @Override
    public boolean unzip(String zipFilepath, File targetDir) {
        BufferedInputStream in;
        BufferedOutputStream out;
        GzipCompressorInputStream gzipIn;
        FileInputStream fin;
        FileOutputStream fos;
        boolean result = true;

        try {
            fin = new FileInputStream(zipFilepath);
            in = new BufferedInputStream(fin);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            gzipIn = new GzipCompressorInputStream(in);
            // The output path is the input path up to its last '.', so "dict/words.db.gz" becomes
            // "dict/words.db"; any file already there is overwritten.
            String outputLastPartPath = zipFilepath.substring(0, zipFilepath
                    .lastIndexOf("."));
            fos = new FileOutputStream(outputLastPartPath);
            out = new BufferedOutputStream(fos, 4096);
            int len;
            byte buf[] = new byte[4096];
            // Copies 4096 bytes at a time until read returns -1 at the end of the decompressed
            // data.
            while ((len = gzipIn.read(buf, 0, 4096)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            fos.close();
            gzipIn.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private void _dirChecker(String dir) {
        File f = new File(dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    @Override
    public boolean unzip(String zipFilepath, File targetDir, String password) {
        return false;
    }
}
