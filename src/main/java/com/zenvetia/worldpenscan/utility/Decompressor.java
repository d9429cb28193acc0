/*
 * Contract for extracting a named archive into a directory, with or without a password.
 */
package com.zenvetia.worldpenscan.utility;

import java.io.File;

public interface Decompressor {
    public boolean unzip(String zipFullName, File unzipDir);
    public boolean unzip(String zipFullName, File unzipDir, String password);
}
