package com.zenvetia.worldpenscan.utility;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Extracts a tar file into targetDir, creating parent directories as needed.
 */
public class Tar implements Decompressor {

    @SuppressWarnings("deprecation")
    @Override
    public boolean unzip(String zipFilepath, File targetDir) {
        FileInputStream fin;
        Log.d("20160323devLog", "Tar aTargetDir.getAbsolutePath(): " + targetDir.getAbsolutePath() );
        try {
            // The trailing separator stops a sibling directory such as "/out2" from passing the
            // prefix check for "/out".
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            fin = new FileInputStream(zipFilepath);
            TarArchiveInputStream tin = new TarArchiveInputStream(fin);
            TarArchiveEntry tarEntry = null;

            // Entries are handled in stream order. tin.read returns only the current entry's
            // bytes, ending with -1 at the entry boundary.
            while ((tarEntry = tin.getNextTarEntry()) != null) {

                String path = targetDir + File.separator + tarEntry.getName();
                Log.d("20160323devLog", "Tar path: " + path );
                // Skip entries that would end up outside the target directory
                if (!new File(path).getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                if (tarEntry.isDirectory()) {
                    _dirChecker(path);
                } else {
                    // The parent folder is created first, because the archive may list a file
                    // before its directory entry, or omit that entry.
                    String fileFolder = path.substring(0, path
                            .lastIndexOf(File.separator));

                    Log.d("20160323devLog", "Tar fileFolder: " + fileFolder );
                    _dirChecker(fileFolder);
                    FileOutputStream fos = new FileOutputStream(path);
                    BufferedOutputStream out = new BufferedOutputStream(fos,
                            4096);
                    int len;
                    byte buf[] = new byte[4096];
                    try {
                        while ((len = tin.read(buf, 0, 4096)) != -1) {
                            out.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        out.close();
                        new File(path).delete();
                        return false;
                    } finally {
                        out.flush();
                        out.close();
                    }
                    fos.close();

                }
            }
            tin.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, files already extracted are kept, and the input stream is not closed.
            return false;
        }

        return true;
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
