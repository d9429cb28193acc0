/*
 * Extracts every entry of a zip archive into a target directory, creating parent directories as
 * needed. Entries whose canonical path would fall outside the target are skipped. An open or read
 * failure returns false, and a failed file extraction deletes the partly written file.
 */
package com.zenvetia.worldpenscan.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip implements Decompressor {

	@SuppressWarnings("deprecation")
	@Override
	public boolean unzip(String aZipFilepath, File aTargetDir) {
		FileInputStream fin;
		try {
			fin = new FileInputStream(aZipFilepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		ZipInputStream zin = new ZipInputStream(fin);
		ZipEntry ze = null;

		try {
			// The trailing separator makes the prefix check below exact: with target "/data/out",
			// "/data/outside/x" is rejected, though it begins with "/data/out".
			String targetPath = aTargetDir.getCanonicalPath() + File.separator;
			while ((ze = zin.getNextEntry()) != null) {
				String path = aTargetDir + File.separator + ze.getName();

				// Skip entries that would end up outside the target directory
				if (!new File(path).getCanonicalPath().startsWith(targetPath)) {
					continue;
				}

				if (ze.isDirectory()) {
					_dirChecker(path);
				} else {
					String fileFolder = path.substring(0, path
							.lastIndexOf(File.separator));

					_dirChecker(fileFolder);
					FileOutputStream fout = new FileOutputStream(path);
					BufferedOutputStream out = new BufferedOutputStream(fout,
							4096);
					int len;
					byte buf[] = new byte[4096];
					try {
						while ((len = zin.read(buf, 0, 4096)) != -1) {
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
					fout.close();
					zin.closeEntry();
				}
			}
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void _dirChecker(String path) {

		File dir = new File(path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

	}

	@Override
	public boolean unzip(String aZipFilepath, File aTargetDir, String password) {
		return false;
	}

}
