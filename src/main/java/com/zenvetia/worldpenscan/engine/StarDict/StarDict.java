/*
 * Manages StarDict-format dictionaries: it imports archives into the StarDict folder, finds
 * installed books, opens one through the native JNIOCRSDK layer, and turns looked-up entries into
 * HTML or plain text. importDicts unpacks a .zip or .bz2 archive, converts each .idx into a native
 * .pp index and inflates .dz data. The search methods count a folder as holding a book when it has
 * .dict, .pp and .ifo files. initDictFiles stores the static path and base name that getInfoProp
 * reads, and opens the native dictionary, which close releases. doTranslate gets raw entry bytes
 * from the native layer, splits them into lines, and rewrites structured entries as XML; DOMParser
 * and retrieveData load that XML into WordInfo objects, and getContent flattens them.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zenvetia.ocr.JNIOCRSDK;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.BaseOnLineEngine;
import com.zenvetia.worldpenscan.utility.BZip2;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Decompressor;
import com.zenvetia.worldpenscan.utility.GZip;
import com.zenvetia.worldpenscan.utility.Zip;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StarDict extends BaseOnLineEngine {
	/**
	 * Static, so getInstance and the constructor both overwrite it; the last context passed in is
	 * the one used to read resources.
	 */
	private static Context mContext = null;
	private static final String TAG = "StarDict";
	private static final String EXT_NAME = ".pp";
	private static final boolean DEBUG = false;
	private static final String STARDICT_NAME = "bookname=";
	private static final String STARDICT_FOLDER = "StarDict";
	private static final String STARDICT_WORDCOUNT = "wordcount=";
	private static final String STARDICT_VERSION = "version=";
	/**
	 * Return codes of importDicts: zero is success and each failure is a distinct negative value.
	 */
	public static final int IMPORT_ERROR_SUCCESS = 0;
	public static final int IMPORT_ERROR_DB_EXIST = -1;
	public static final int IMPORT_ERROR_IMPORT_FAILED = -2;
	public static final int IMPORT_ERROR_CONFUSED_PARAMS = -3;
	public static final int IMPORT_ERROR_SPACE_SHORTATE = -4;
	private static StarDict mInstance = null;
	/**
	 * Set by initDictFiles and read by getInfoProp, which joins them by plain string
	 * concatenation, so the path must end with a separator.
	 */
	private static String mDictPath;
	private static String mDictFileName;
	

	
	/**
	 * Lazy singleton. It is created once, but every call replaces the shared context, so later
	 * callers' contexts take effect.
	 */
	public static StarDict getInstance(Context ctx){
		if(mInstance == null){
			mInstance = new StarDict(ctx);
		}
		mContext = ctx;
		return mInstance;
	}
	
	/**
	 * Scans one directory for a .dict and a .pp whose names begin with the given base name, then
	 * opens that pair natively. Matching is by prefix, so any file whose name starts with the base
	 * name qualifies. All exceptions are printed and swallowed, so the caller gets no signal when
	 * nothing opens.
	 */
	public void initDictFiles(String path,String filename){
		try {
			mDictPath = path;
			mDictFileName = filename;
			File dir = new File(mDictPath);
			if (dir.isDirectory()) {
				String pp = null;
				String dict = null;
				for (File file : dir.listFiles()) {
					if(file.getName() != null
						&& (file.getName().endsWith(".dict") == true)
						&& (file.getName().startsWith(mDictFileName) == true)){
						dict = file.getName();
					}
					else if(file.getName() != null
						&& (file.getName().endsWith(".pp") == true)
						&& (file.getName().startsWith(mDictFileName) == true)){
						pp = file.getName();
					}
					
					// The check runs after each file, so the dictionary opens as soon as both
					// names have been seen, whatever order listFiles returns them in, and the loop
					// stops there.
					if (pp != null && dict != null) {
						String PPpath = mDictPath + pp;
						String DictPath = mDictPath + dict;
						// Paths go to native code as bytes in the platform default charset.
						JNIOCRSDK.openDictionary(PPpath.getBytes(), DictPath.getBytes());
						if(mContext != null)
							mDictTitle = mContext.getResources().getStringArray(R.array.lang_dictionary_list)[6];
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts with an empty footer; the dictionary title is set only once initDictFiles opens a
	 * book.
	 */
	public StarDict(Context context) {
		mContext = context;
		mFooterString = "";
	}

	/**
	 * Releases the native dictionary and clears the title; initDictFiles must run again before the
	 * next lookup.
	 */
	@Override
	public void close() {
		JNIOCRSDK.closeDictionary();
		mDictTitle = "";
	}

	/**
	 * Reads <path><name>.ifo line by line and returns the value of the first line whose key equals
	 * N exactly. Lines are split on '=' and used only when they give exactly two parts, so
	 * "bookname=a=b" is skipped. An IOException from the closing call in the catch block still
	 * propagates to the caller.
	 */
	public String getInfoProp(String N) throws IOException {
		BufferedReader reader = null;
		try {
			String filename = mDictPath + mDictFileName + ".ifo";
			reader = new BufferedReader(new FileReader(filename));
			String line = reader.readLine();
			while (line != null) {
				String[] prop = line.split("=");
				if (prop.length == 2 && prop[0].equals(N)) {
					reader.close();
					return prop[1];
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (reader != null)
				reader.close();
		}

		// Returned when the key is absent or the file cannot be read.
		return "UNKNOWN";
	}

	/**
	 * Imports one archive. It checks free space, decompresses into Const.StarDict_DIR, finds the
	 * folder it produced, builds a native .pp from each .idx, then inflates .dz files to decide
	 * whether the import succeeded. Each failure path cleans up what it can and returns one of the
	 * IMPORT_ERROR codes.
	 */
	public int importDicts(String aFilePath, String aDictName) {
		log("******** importDicts : aFilePath = " + aFilePath + " aDictName = " + aDictName);
		
		if (aFilePath == null || aDictName == null
				|| aFilePath.isEmpty() || aDictName.isEmpty())
			return IMPORT_ERROR_IMPORT_FAILED;
		
		String starDir = "";
		// Derives the expected folder name from the archive name: "/dl/book.tar.bz2" becomes
		// "book.tar.bz2", ".tar" is found at index 4, and "book" remains; "/dl/book.zip" has no
		// ".tar", so the last dot gives "book".
		String tmpFileName = aFilePath.substring(aFilePath.lastIndexOf("/") + 1);
		int tarPos = tmpFileName.lastIndexOf(".tar");
		if (tarPos < 0)
			tarPos = tmpFileName.lastIndexOf(".");
		if (tarPos >= 0)
			tmpFileName = tmpFileName.substring(0, tarPos);
		starDir = tmpFileName;
		File outDir = new File(Const.StarDict_DIR);

		File fin = new File(aFilePath);
		
		log("******** importDicts : fin = " + fin);
		
		long zipSize = (fin != null) ? fin.length() : 0;
		File fdir = new File(Const.StarDict_DIR);
		
		log("******** importDicts : fdir = " + fdir);

		// Free space is block size times available blocks on external storage. With 4096-byte
		// blocks and 25,000 free blocks that is 102,400,000 bytes, so a 40 MB archive needing 120
		// MB is rejected.
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long dirSize = (long) statFs.getBlockSize()
				* (long) statFs.getAvailableBlocks();
		fdir.getFreeSpace();

		log("******** importDicts : dirSize = " + dirSize + " zipSize = " + zipSize);

		// Require three times the archive size in free space
		if (zipSize * 3l > dirSize)
			return IMPORT_ERROR_SPACE_SHORTATE;

		String filename = aFilePath;
		outDir.mkdirs();
		Decompressor unzip = null;

		String extStr = null;
		// Only the text after the last dot counts, so "book.tar.bz2" yields ".bz2" and goes to
		// BZip2; any other extension leaves unzip null.
		int pos = filename.lastIndexOf('.');
		extStr = filename.substring(pos);

		if (extStr.equals(".zip")) {
			unzip = new Zip();
		} else if (extStr.equals(".bz2")) {
			unzip = new BZip2();
		}

		if (unzip != null) {
			File unzipTargetDir = new File(Const.StarDict_DIR);
			boolean bunzip = false;
			// BZip2 also receives Const.TMP_DIR as a working folder, while Zip extracts straight
			// into the target.
			if (unzip instanceof BZip2) {
				bunzip = unzip.unzip(filename, unzipTargetDir, Const.TMP_DIR);
			} else {
				bunzip = unzip.unzip(filename, unzipTargetDir);
			}
			// On failure only the temporary file named by deleteTmpFile is removed; partly
			// extracted files stay in place.
			if (bunzip == false) {
				deleteTmpFile(aFilePath);

				log(unzip instanceof BZip2 ? "fail 1" : "fail 2");

				return IMPORT_ERROR_IMPORT_FAILED;
			}
			else
				starDir = getStarDictDirectoryName(unzipTargetDir,starDir);

			log("******** getDirName = " + starDir);

			unzipTargetDir = new File(Const.StarDict_DIR, starDir);

			log("******** unzipTargetDir = " + unzipTargetDir.getAbsolutePath());

			// Collects .idx files at any depth below the book folder, since archives may nest the
			// book in subfolders.
			ArrayList<String> getIndexName = getStarDictIndexName(unzipTargetDir);

			Log.d("20160323devLog", "StartDict getDirName: " + starDir);
			for(int i = 0; i < getIndexName.size(); i++){
				Log.d("20160323devLog", "StartDict getIndexNames.get(" + i + "): " + getIndexName.get(i));
			}
			
			if (getIndexName != null && getIndexName.size() > 0) {
				for (String getIndexPath : getIndexName) {
					// For ".../book/book.idx" this gives the name "book", the folder ".../book"
					// and the output ".../book/book.pp".
					String getFileName = getIndexPath.substring(getIndexPath.lastIndexOf("/") + 1, getIndexPath.lastIndexOf(".idx"));
					String getPath = getIndexPath.substring(0, getIndexPath.lastIndexOf("/"));
					String getOutputPath = getPath + File.separator + getFileName + ".pp";

					log("******** getFileName = " + getFileName);
					log("******** getPath = " + getPath);
					log("******** getOutputPath = " + getOutputPath);

					// An existing .pp means this book was imported before. The freshly unpacked
					// .dict.dz and .idx are removed, and the method returns at once without
					// processing any remaining .idx files.
					if (databaseExist(getOutputPath)) {
						log("******** database exist in " + getOutputPath);

						String getDzFilePath = getPath + File.separator + getFileName + ".dict.dz";

						log("******** getDzFilePath = " + getDzFilePath);

						File dzFile = new File(getDzFilePath);
						if (dzFile.exists())
							dzFile.delete();

						String getIdxFilePath = getPath + File.separator + getFileName + ".idx";

						log("******** getIdxFilePath = " + getIdxFilePath);

						File idxFile = new File(getIdxFilePath);
						if (idxFile.exists())
							idxFile.delete();

						log("fail 3");

						return IMPORT_ERROR_DB_EXIST;
					}

					String getInputPath = getPath + File.separator + getFileName + ".idx";

					log("******** getInputPath = " + getInputPath);

					// Native conversion of the .idx into the .pp index; zero means success.
					int generateRet = JNIOCRSDK.generateDictionaryIndex(getInputPath.getBytes(),getOutputPath.getBytes());

					log("******** generateDictionaryIndex = " + generateRet);

					// Once converted, the .idx is no longer needed, so it is deleted.
					if (generateRet == 0) {
						File inputIndex = new File(getInputPath);
						
						if(inputIndex.exists())
							inputIndex.delete();

						log("******** check x");

					} else {
						// On failure the partial .pp and the whole unpacked folder are removed,
						// but the loop goes on with any remaining paths.
						File outputpp = new File(getOutputPath);
						if(outputpp.exists())
							outputpp.delete();

						deleteAll(unzipTargetDir);

						log("******** check x2");
					}
				}

				log("******** check x3");

				Log.d("20160323devLog", "StartDict unzipTargetDir.getAbsolutePath(): " + unzipTargetDir.getAbsolutePath());
				
				// Success depends only on finding usable dictionary data: a .dz that inflates or a
				// plain .dict somewhere under the folder.
				if (checkStarDictDZ(unzipTargetDir) == true) {
					deleteTmpFile(aFilePath);

					log("success 5");

					return IMPORT_ERROR_SUCCESS;
				}

				log("******** check x4");


				deleteAll(unzipTargetDir);
				deleteTmpFile(aFilePath);

				log("fail 6");

				return IMPORT_ERROR_IMPORT_FAILED;
			} else {
				// No .idx was found, so the unpacked folder is not a usable book and is removed.
				deleteAll(unzipTargetDir);
				deleteTmpFile(aFilePath);

				log("fail 4");

				return IMPORT_ERROR_IMPORT_FAILED;
			}
		} else {

			// Reached for extensions other than .zip and .bz2; nothing has been extracted, so
			// there is nothing to clean up.
			log("fail 7");

			return IMPORT_ERROR_IMPORT_FAILED;
		}
	}

	/**
	 * Returns the name of the first direct subfolder that equals starDir ignoring case, keeping
	 * its on-disk casing; otherwise returns starDir unchanged. For example, "Book" is returned for
	 * the stem "book".
	 */
	private String getStarDictDirectoryName(File unzipTargetDir, String starDir) {
		if (unzipTargetDir != null && unzipTargetDir.listFiles() != null) {
			for (File file : unzipTargetDir.listFiles()) {
				if (file.isDirectory()) {
					String dirName = file.getName();

					if (dirName != null && 
						dirName.compareToIgnoreCase(starDir) == 0) {
						return dirName;
					}
				}
			}
		}
		return starDir;
	}

	/**
	 * Depth-first delete: children are removed before their directory, because File.delete fails
	 * on a non-empty directory. Does nothing if the path is missing.
	 */
	private void deleteAll(File unzipTargetDir) {
		if (unzipTargetDir.exists() == false)
			return;
		if (unzipTargetDir.isFile()) {
			unzipTargetDir.delete();
			return;
		}

		File files[] = unzipTargetDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			deleteAll(files[i]);
		}

		unzipTargetDir.delete();
	}

	/**
	 * Returns the absolute paths of every .idx at any depth, or an empty list for a null or
	 * unreadable folder; it never returns null.
	 */
	private ArrayList<String> getStarDictIndexName(File unzipTargetDir) {//recursive due to subdir
		log("******** getStarDictIndexName");

		ArrayList<String> getFiles = new ArrayList<String>();
		if (unzipTargetDir != null && unzipTargetDir.listFiles() != null) {
			for (File files : unzipTargetDir.listFiles()) {
				if (files.isDirectory() == false) {
					String name = files.getName();

					if (name != null && name.endsWith(".idx")) {
						getFiles.add(files.getAbsolutePath());

					}
				} else {
					ArrayList<String> subFiles = getStarDictIndexName(files);

					if (subFiles != null && subFiles.size() > 0)
						getFiles.addAll(subFiles);
				}
			}
		}

		log("******** getStarDictIndexName : getFiles = " + getFiles + " size = " + getFiles.size());

		return getFiles;
	}

	/**
	 * For a ".tar.bz2" path it deletes the path with that suffix removed, so "/d/book.tar.bz2"
	 * removes "/d/book" and "/d/book-journal". For any other path it deletes the path itself plus
	 * "<path>-journal". Missing files are skipped.
	 */
	private void deleteTmpFile(String aFilePath) {
		int pos = aFilePath.lastIndexOf(".tar.bz2");

		if (pos < 0) {
			pos = aFilePath.length();
			log("******** deleteTmpFile = " + aFilePath);
		}

		String tmpFileName = aFilePath.substring(0, pos);
		
		File toBeDel = new File(tmpFileName);
		if (toBeDel.exists())
			toBeDel.delete();
		String journalFileName = tmpFileName + "-journal";
		
		toBeDel = new File(journalFileName);
		if (toBeDel.exists())
			toBeDel.delete();
	}

	private boolean databaseExist(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	/**
	 * Reports whether any folder under Const.StarDict_DIR holds a complete book; false if that
	 * folder does not exist.
	 */
	public static boolean isStarDBExist(Context context) {
		context.getFilesDir().getAbsolutePath();
		String dir = Const.StarDict_DIR;
		File file = new File(dir);
		if (file.exists()) {
			return searchStarDBFiles(file);
		}
		return false;
	}

	/**
	 * Recursive search that returns true at the first directory holding a .dict, a .pp and a .ifo
	 * file. The flags are local to each call, so the three files must sit in the same directory,
	 * though their stems need not match.
	 */
	private static boolean searchStarDBFiles(File file) {

		boolean hasPPFile = false;
		boolean hasIdxFile = false;
		boolean hasIfoFile = false;

		if (file.isDirectory()) {
			for (File inner : file.listFiles()) {

				if (inner.isDirectory()) {
					if (searchStarDBFiles(inner)) {
						return true;
					}
				} else {
					if (inner.getName() != null && inner.getName().endsWith(".dict")) {
						hasIdxFile = true;
					} else if (inner.getName() != null
							&& inner.getName().endsWith(".pp")) {
						hasPPFile = true;
					} else if (inner.getName() != null
							&& inner.getName().endsWith(".ifo")) {
						hasIfoFile = true;
					}

					if(hasIdxFile && hasPPFile && hasIfoFile){
						return true;
					}else{
						continue;
					}
					
				}
			}
		}
		return false;
	}
	
	/**
	 * Lists the complete books under Const.StarDict_DIR, or returns an empty list when the folder
	 * does not exist.
	 */
	public static ArrayList<StarInfo> getStarInfo(Context appContext){

		ArrayList<StarInfo> list = new ArrayList<StarInfo>();
		String dir = Const.StarDict_DIR;
		File file = new File(dir);
		if (file.exists()) {
			searchStarInfo(file, list);
		}
		return  list;
	}
	
	/**
	 * Same search as the overload taking a Context.
	 */
	public static ArrayList<StarInfo> getStarInfo(){

		ArrayList<StarInfo> list = new ArrayList<StarInfo>();
		String dir = Const.StarDict_DIR;
		File file = new File(dir);
		if (file.exists()) {
			searchStarInfo(file, list);
		}
		return  list;
	}
	/**
	 * Parses .ifo text into a StarInfo. Each line fills at most one field, checked in the order
	 * version, wordcount, bookname. A later line for the same key overwrites an earlier one. The
	 * caller closes the stream passed in, but the reader is also closed here.
	 */
	private static StarInfo readInfo(InputStream in) throws Exception{
		StarInfo info = new StarInfo();
		BufferedReader read = new BufferedReader(
				new InputStreamReader(in));
		String s;
		String s1;
		while((s = read.readLine()) != null){
			if(s == null)
				continue;
			// The whole line is lowercased, so values come back lowercased too: "bookname=My Book"
			// gives "my book".
			s1 = s.toLowerCase();
			if(s1 == null)
				continue;
			int index = s1.indexOf(STARDICT_VERSION);
			if(index >= 0){
				info.mStarVersion = s1.substring(index+STARDICT_VERSION.length()).trim();
				continue;
			}
			index = s1.indexOf(STARDICT_WORDCOUNT);//wordcount=
			if(index >= 0){
				info.mStarWordCount = s1.substring(index+STARDICT_WORDCOUNT.length()).trim();
				continue;
			}
			index = s1.indexOf(STARDICT_NAME);//bookname=
			if(index >= 0){
				info.mStarDictName = s1.substring(index+STARDICT_NAME.length()).trim();
			}
		}
		read.close();
		return info;
	}
	/**
	 * Walks every folder and adds one StarInfo for each file stem that has .dict, .pp and .ifo
	 * siblings. searchedName stops the three files of one book from adding it three times within a
	 * directory.
	 */
	private static void searchStarInfo(File file, ArrayList<StarInfo> list){//all folders
		boolean hasIdxFile = false;
		boolean hasPPFile = false;
		boolean hasIfoFile = false;
		
		if (file.isDirectory()) {
			ArrayList<String> searchedName = new ArrayList<String>();
			StarInfo starInfo = new StarInfo();
			for (File files : file.listFiles()) {

				if (files.isDirectory()) {
					searchStarInfo(files, list);
				} else {
					// The stem is the name before the last dot, so "book.dict.dz" gives
					// "book.dict"; files without a dot are skipped.
					int pos = files.getName().lastIndexOf(".");
					if (pos == -1) continue;
					String fn = files.getName().substring(0, pos);
					if (fn == null || fn.length() <= 0 || searchedName.contains(fn) == true)
						continue;

					// The parent is cut at the last '/', which assumes forward-slash paths as on
					// Android.
					String path = files.getPath().substring(0, files.getPath().lastIndexOf("/"));
					File dictFile = new File(path, fn + ".dict");
					hasIdxFile = dictFile.exists();
					dictFile = new File(path, fn + ".pp");
					hasPPFile = dictFile.exists();
					dictFile = new File(path, fn + ".ifo");
					hasIfoFile = dictFile.exists();

					// The path is stored with a trailing '/', so "/x/StarDict/book/book.ifo" gives
					// "/x/StarDict/book/", and deleteDict can append file names directly.
					if (hasIfoFile) {
						try {
							FileInputStream fis = new FileInputStream(dictFile);

							starInfo = readInfo(fis);
							
							int index = files.getPath().lastIndexOf("/");
							starInfo.mStarDictPath = files.getPath().substring(0, index+1);
							
							fis.close();

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					
					// Only complete books are recorded, and the stem becomes the file name later
					// used by deleteDict and initDictFiles.
					if(hasIdxFile && hasPPFile && hasIfoFile){
						
						starInfo.mStarDictFileName = fn;
						
						searchedName.add(fn);
						list.add(starInfo);
						
						log("******** getStarInfo : name = " + starInfo.mStarDictName + " path = " + starInfo.mStarDictPath);
						log("******** getStarInfo : FileName = " + starInfo.mStarDictFileName);
					}else{
						continue;
					}
				}
			}
		}
	}
	
	/**
	 * Recursively deletes a file or directory tree. It returns false for null and stops at the
	 * first child that cannot be deleted, leaving the rest in place.
	 */
	public boolean deleteDir(File dir){

		if(dir != null){
			if(dir.isDirectory()){
				String[] children = dir.list();
				for(int i = 0; i<children.length; i++){
					boolean success = deleteDir(new File(dir, children[i]));
					if(!success){
						return false;
					}
				}
			}
			return dir.delete();
		}else{
			return false;
		}
		
	}
	
	/**
	 * Deletes one book's .pp, .dict and .ifo from its folder, then removes the folder if nothing
	 * else is left. Returns false if the folder cannot be listed.
	 */
	public boolean deleteDict(StarInfo dict){
		
		boolean bsuccess = true;
		
		String dir = dict.mStarDictPath;
		String fname = dict.mStarDictFileName;

		log("******** deleteDict : dir = " + dir + " name = " + fname);

		File checkDir = new File(dir);
		if (checkDir.isDirectory() == false) {
			log("******** dir cannot be open");
			return false;
		}

		// A folder that is already empty is simply removed, and its result returned.
		String children[] = checkDir.list();
		if (children.length == 0) {
			log("******** delete empty dir");
			return checkDir.delete();
		}

		String getPath = dir + fname + ".pp";
		String getDictPath = dir + fname + ".dict";
		String getIfoPath = dir + fname + ".ifo";
		File ppfile = new File(getPath);

		log("******** delete " + getPath + " exists? " + ppfile.exists());

		// The deletes run in the order .pp, .dict, .ifo; because of the bsuccess check, the first
		// failure skips the remaining files.
		if(ppfile.delete() == true)
			bsuccess = true;
		else
			bsuccess = false;

		log("********  result = " + bsuccess);

		ppfile = new File(getDictPath);
		
		log("******** delete " + getDictPath + " exists? " + ppfile.exists());
		
		if (bsuccess && ppfile.delete() == true)
			bsuccess = true;
		else
			bsuccess = false;

		log("********  result = " + bsuccess);

		ppfile = new File(getIfoPath);
		log("******** delete " + getIfoPath + " exists? " + ppfile.exists());
		if (bsuccess && ppfile.delete() == true)
			bsuccess = true;
		else
			bsuccess = false;

		log("********  result = " + bsuccess);

		// Other files may share the folder, so it is removed only when the listing comes back
		// empty; that delete's result replaces bsuccess.
		children = checkDir.list();
		log("******** left dir size = " + children.length);

		if (children == null || children.length == 0) {
			bsuccess = checkDir.delete();

		}

		return bsuccess;
	}
	
	/**
	 * Inflates every .dz below the folder and deletes each .dz that inflates. The result tracks
	 * the last relevant entry in listing order: a .dz that inflates or a .dict sets it true, and a
	 * .dz that fails resets it to false. A subfolder can only set it true.
	 */
	private boolean checkStarDictDZ(File unzipTargetDir) {
		
		boolean dzExists = false;
		
		if (unzipTargetDir != null) {
			File[] allFiles = unzipTargetDir.listFiles();
			if (allFiles == null)
				return false;
			
			for (File files : allFiles) {
				if (files.isDirectory() == false) {
					String name = files.getName();
					
					if (name != null && name.endsWith(".dz")) {
						boolean bUnzip = false;
						
						GZip gzip = new GZip();
						bUnzip = gzip.unzip(files.getAbsolutePath(), new File(files.getPath()));
						
						if(bUnzip) {
							File toBeDel = new File(files.getAbsolutePath());
							if (toBeDel.exists())
								toBeDel.delete();
							
							dzExists = true;
						}
						else {
							dzExists = false;
						}
					} else if (name != null && name.endsWith(".dict")) {
						dzExists = true; // the book is stored uncompressed
					}
				} else if (checkStarDictDZ(files)) {
					dzExists = true;
				}
			}
		}
		
		if (dzExists)
			return true;
		else
			return false;
		
	}

	/**
	 * Asks the native dictionary for a base form of the word and falls back to the word itself.
	 * Only words made entirely of ASCII letters are sent, so "running" may be looked up but
	 * "don't" is returned unchanged.
	 */
	private String getPrototype(String OrgWord){
		short infotypes[] = new short[64];
		// One extra slot stays zero, so the native side gets a zero-terminated array of UTF-16
		// units.
		short str[] = new short[OrgWord.length()+1];
		for(int i = 0; i < OrgWord.length(); i ++){
			short val = (short)OrgWord.charAt(i);
			str[i] = val;
		}
		String prototype = OrgWord;
		int bHasProto = 0;
		if(OrgWord.matches("[a-zA-Z]+"))
			bHasProto = JNIOCRSDK.isStringInDict(5, str, infotypes);
		if(bHasProto == 1){
			prototype = "";
			int pos = 0;
			// The answer is read up to the first zero unit or 64 units, whichever comes first.
			while(pos < 64 && infotypes[pos] != 0){
				prototype += String.valueOf((char)infotypes[pos]);
				pos ++;
			}
		}
		return prototype;
	}
	
	
	/**
	 * Looks up a word and packs the input, both languages, the translation and combined HTML into
	 * a Bundle under the keys "data", "dataLang", "trans", "transLang" and "newHtml". Also records
	 * the languages for the one-argument overload.
	 */
	public Bundle doDictionary(String data, String ocrLanguage, String transLanguage) {
		String trans = "";
		String htmlData = "";
		
		mOcrLang = ocrLanguage;
		mTransLang = transLanguage;
		
		String word = data;
		// Drops one trailing space, so "apple " is looked up as "apple"; "apple  " still keeps one
		// space.
		if(data.length() > 0 && data.lastIndexOf(" ")==data.length()-1)
			word = data.substring(0, data.length()-1);
		
		trans = doTranslate(word, true);
		htmlData = doTranslate(word,true);
		String newHtml = combineHtmls(word,trans,htmlData);
		
		Bundle result = new Bundle();
		result.putString("data", data);
		result.putString("dataLang", mOcrLang);
		result.putString("trans", trans);
		result.putString("transLang", mTransLang);
		result.putString("newHtml", newHtml);


		return result;
	}
	
	/**
	 * Reuses the languages from the previous three-argument call; both are inherited fields.
	 */
	public Bundle doDictionary(String data){
		return doDictionary(data, mOcrLang,mTransLang);
	}

	private boolean isCheckXml(String str) {
		// Always treats the line as XML
		str.contains("<\\");
		return true;
	}
	
	/**
	 * Builds the text for every hit the native query returns. Each hit's bytes are split into
	 * lines at newline or NUL. Plain lines become <p> paragraphs, or are newline-joined when html
	 * is false. Entries marked as XML, or ending in a </type> block, are rewritten into WordBlock
	 * XML and rendered through DOMParser and getContent.
	 */
	public String doTranslate(String data, boolean html){
		String result = "";	
		// Holds (offset, length) pairs filled natively: pos[2*i] is the offset and pos[2*i+1] the
		// length, so the six slots fit three hits.
		int[] pos = new int[6];
		int cnt = JNIOCRSDK.queryWordInfoMulti(data.toCharArray(), pos);
		if(html)log("******** stardict : queryWordInfo returned(must be 0) : "+cnt);
		
			for(int i=0; i<cnt; i++) {		
				// One extra byte stays zero, so the whole-buffer decoding below has a NUL at the
				// end.
				byte[] buffer = new byte[pos[2*i+1]+1];
				 JNIOCRSDK.queryContent(pos[2*i], pos[2*i+1], buffer);
	
				int lastCRLF = 0;
				int lastLen = 0;
				String stmp = "";
				boolean isXml = false;
				try {
					// lastLen counts the delimiter and is decremented before decoding to leave it
					// out. For "ab\ncd": at j=2 the string "ab" is taken, lastCRLF becomes 3, and
					// "cd", with no delimiter inside the length, is left for the code after the
					// loop.
					for (int j = 0; j < pos[2 * i + 1]; j++) {
						lastLen++;
						if (buffer[j] == 0x0A || buffer[j] == 0) {
							stmp = new String(buffer, lastCRLF, --lastLen, "UTF-8");
							
							// Once any line opens the dictionary's block tag, the entry is handled
							// as XML, and in HTML mode later lines are no longer added as
							// paragraphs.
							if(stmp.startsWith("<单词解释块>")){
								isXml = true;
							}
							Log.d("20160909devLog", "isXml: " + isXml);
							if(!isCheckXml(stmp)){
								stmp = stmp.replaceAll("<<", "[").replaceAll(">>", "]")
										.replaceAll("<", "[").replaceAll(">", "]");
							}
							// In text mode lines are added even after the XML marker, so text
							// results hold the raw lines as well as the parsed content appended
							// below.
							if (html && !isXml) {
								result += ("<p>"+stmp+"</p>");
							} else if(!html){
								if(result.length() > 0){
									result += ("\n"+stmp);
								}else{
									result = stmp;
								}
							}
							
							lastCRLF = j+1;
							lastLen = 0;
						}
					}
					
					String xmlData = null;
					// The whole buffer is decoded again, not just the current line, so the XML
					// covers the full entry.
					if(isXml){
						stmp = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + new String(buffer, "UTF-8");

						// trim also strips the trailing NUL from the extra buffer byte, which
						// would otherwise follow the closing tag.
						stmp = stmp.trim();
						
						// Map the dictionary's Chinese tag names to the ones the parser expects
						stmp = stmp.replace("单词解释块>", "WordBlock>");
						// Each pattern is a tag name followed by '>' with no '<', so one replace
						// renames both the opening and the closing tag. Opening tags that carry
						// attributes are listed separately because the space before the attribute
						// keeps the plain form from matching them.
						stmp = stmp.replace("基本词义>", "BasicMeaning>");
						stmp = stmp.replace("词性变化>", "Lexical>");
						stmp = stmp.replace("继承用法>", "Inheritance>");
						stmp = stmp.replace("习惯用语>", "Speaking>");
						stmp = stmp.replace("特殊用法>", "SpecialUsage>");
						stmp = stmp.replace("参考词汇>", "ReferenceGlossary>");
						stmp = stmp.replace("单词项>", "WordEntries>");
						stmp = stmp.replace("单词原型 索引类型='数字'>",
								"WordPrototype>");
						stmp = stmp.replace("单词原型>", "WordPrototype>");
						stmp = stmp.replace("单词音标>", "WordPhonetic>");
						stmp = stmp.replace("词典音标>", "DictPhonetic>");
						stmp = stmp.replace("单词词性>", "WordSpeech>");
						stmp = stmp.replace("<解释项 索引类型='圆点'>", "<ExplainItems>");
						stmp = stmp.replace("解释项>", "ExplainItems>");
						stmp = stmp.replace("例句 索引类型='数字'>", "ExampleType>");
						stmp = stmp.replace("<例句>", "<ExampleType>");
						stmp = stmp.replace("</例句>", "</ExampleType>");
						stmp = stmp.replace("例句原型>", "ExampleOrg>");
						stmp = stmp.replace("例句解释>", "ExampleTran>");
						stmp = stmp.replace("相关词>", "RelatedWords>");
						stmp = stmp.replace("预解释>", "ExplainItems>");
						xmlData = stmp;
					} else if (lastLen > 0) {
						// Text after the last line break
						stmp = new String(buffer, lastCRLF, lastLen, "UTF-8");
						// A trailing segment holding "</type>" is wrapped in an invented
						// WordBlock/BasicMeaning/WordEntries skeleton with its tags renamed, so it
						// can go through the same parser.
						if (stmp.contains("</type>")) {
							Log.d("20160909devLogaaa", "cc");
							String starType = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n <WordBlock>\n <BasicMeaning>\n <WordEntries>\n";
							stmp = (starType + new String(buffer, "UTF-8")).trim();
							stmp = stmp.replace("type>", "WordPrototype>");
							stmp = stmp.replace("wordgroup>", "WordPhonetic>");
							stmp = stmp.replace("word>", "DictPhonetic>");
							stmp = stmp.replace("gloss>", "ExplainItems>");
							// Closes the three wrapper elements opened in starType, innermost
							// first.
							String endTag = "</WordEntries>";
							endTag = endTag + "</BasicMeaning>";
							endTag = endTag + "</WordBlock>";
							xmlData = stmp + endTag;
						} else {
							// Otherwise the trailing segment is plain text and is joined to the
							// result with a newline.
							if (result.length() > 0) {
								result += "\n";
							}
							result += stmp;
						}
					}
					
					if (xmlData != null) {
						InputStream inputStream = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
						
						WordInfo wordinfo = DOMParser(inputStream);
						
						stmp = xmlData;
						// DOMParser returns a non-null object even when parsing fails, so the raw
						// XML set just above is replaced: sections with entries are rendered in a
						// fixed order, and a parse that finds nothing yields an empty string.
						if(wordinfo != null){
							if(wordinfo.mBasicWords.size()>0){
								stmp = getContent(wordinfo.mBasicWords, html);
							}
							else
								stmp = "";
							if(wordinfo.mLexical.size()>0)
								stmp += getContent(wordinfo.mLexical, html);
							if(wordinfo.mInheritance.size()>0)
								stmp += getContent(wordinfo.mInheritance, html);
							if(wordinfo.mSpeaking.size()>0)
								stmp += getContent(wordinfo.mSpeaking, html);
							if(wordinfo.mSpecialUsage.size()>0)
								stmp += getContent(wordinfo.mSpecialUsage, html);
							if(wordinfo.mReference.size()>0)
								stmp += getContent(wordinfo.mReference, html);
						}
						
						try {
							inputStream.close();
						} catch (Exception e) {
							e.getMessage();
						}
						
						result = result + stmp;
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		
		return result;
	}
	
	/**
	 * Copies the stream to "logTest<num>.xml" under /mnt/sdcard in 1 KB chunks. The output is
	 * closed by the inner finally and the input by the outer one, even when the write fails.
	 */
	private void saveXML(InputStream inputStream, int num) {
		try{
			File xmlFile = new File("/mnt/sdcard/", "logTest"+num+".xml");
			OutputStream outputStream = new FileOutputStream(xmlFile);
			try {
				try {
					int len = 0;
					byte[] buffer = new byte[1024];
					while ((len = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
					}
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Flattens entries as word, phonetic, then for each property its part of speech, explanations,
	 * related words and example pairs, skipping empty strings. In text mode every item after the
	 * word starts on a new line, and each entry ends with a blank line; in HTML mode each item is
	 * its own paragraph.
	 */
	private String getContent(ArrayList<Info> Words, boolean html){
		String str = "";
		for(Info word:Words){
			if(word.mOrgWord != null && word.mOrgWord.length() > 0){
				str += html ? "<p>" + word.mOrgWord + "</p>"
						: word.mOrgWord;
			}
			if(word.mPhonetic != null && word.mPhonetic.length() > 0){
				str += html ? "<p>" + word.mPhonetic + "</p>"
						: "\n" + word.mPhonetic;
			}
			for(WordProperty property : word.mProperties){
				if(property.mProperty != null && property.mProperty.length() > 0){
					str += html ? "<p>" + property.mProperty + "</p>"
							: "\n" + property.mProperty;
				}
				for(String explication : property.mExplication){
					if(explication != null && explication.length() > 0){
						str += html ? "<p>" + explication + "</p>"
								: "\n" + explication;
					}
				}
				for(String relatedWord : property.mRelatedWords){
					if(relatedWord != null && relatedWord.length() > 0){
						str += html ? "<p>" + relatedWord + "</p>"
								: "\n" + relatedWord;
					}
				}
				for(WordExample wordExample : property.mExamples){
					if(wordExample.mOrgSentence != null && wordExample.mOrgSentence.length() > 0){
						str += html ? "<p>" + wordExample.mOrgSentence + "</p>"
								: "\n" + wordExample.mOrgSentence;
					}
					if(wordExample.mTransSentence != null && wordExample.mTransSentence.length() > 0){
						str += html ? "<p>" + wordExample.mTransSentence + "</p>"
								: "\n" + wordExample.mTransSentence;
					}
				}
			}
			// Separates entries, so two words render as "a...\n\nb...\n\n" in text mode.
			str += html ? "<p>\n\n</p>" : "\n\n";
		}
		return str;
	}

	/**
	 * Parses the XML into a WordInfo. The root must be WordBlock, otherwise an empty WordInfo
	 * comes back; any parse error is printed and also yields the partly or wholly empty object.
	 */
	private WordInfo DOMParser(InputStream input) {
		WordInfo wordinfo = new WordInfo();
		NodeList nodeList;

		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		Document doc;
		Element root;
		
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();

			doc = docBuilder.parse(input);
			root = doc.getDocumentElement();
			// getElementsByTagName searches all descendants, so each section is found at any depth
			// below the root.
			if(root.getTagName() != null && root.getTagName().equals("WordBlock")){
				nodeList = root.getElementsByTagName("BasicMeaning");
				
				retrieveData(nodeList, wordinfo.mBasicWords);
				
				nodeList = root.getElementsByTagName("Lexical");
				retrieveData(nodeList, wordinfo.mLexical);
				nodeList = root.getElementsByTagName("Inheritance");
				retrieveData(nodeList, wordinfo.mInheritance);
				nodeList = root.getElementsByTagName("Speaking");
				retrieveData(nodeList, wordinfo.mSpeaking);
				nodeList = root.getElementsByTagName("SpecialUsage");
				retrieveData(nodeList, wordinfo.mSpecialUsage);
				nodeList = root.getElementsByTagName("ReferenceGlossary");
				retrieveData(nodeList, wordinfo.mReference);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return wordinfo;

	}
	
	/**
	 * Builds one Info for each WordEntries element inside the given section elements. An Info is
	 * kept only when it received a word, a phonetic or a filled property.
	 */
	private void retrieveData(NodeList nodeList, ArrayList<Info> Words){
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elem = (Element) nodeList.item(i);
			NodeList wordEntries = elem.getElementsByTagName("WordEntries");
			
			for (int j = 0; j < wordEntries.getLength(); j++) {
				Info word = new Info();
				Element elemInfo = (Element)wordEntries.item(j);
				boolean ret = false;
				NodeList wordInfo = elemInfo.getElementsByTagName("WordPrototype");
				for(int k = 0; k < wordInfo.getLength(); k ++){
					Element wordElem = (Element) wordInfo.item(k);
					// If a tag repeats, the last one wins. getFirstChild is assumed to be the
					// element's text node.
					word.mOrgWord = wordElem.getFirstChild().getNodeValue();
					ret = true;
				}
				wordInfo = elemInfo.getElementsByTagName("WordPhonetic");
				for(int k = 0; k < wordInfo.getLength(); k ++){
					Element wordElem = (Element) wordInfo.item(k);
					NodeList wordSub = wordElem.getElementsByTagName("DictPhonetic");
					for(int l = 0; l < wordSub.getLength(); l ++){
						Element subElem = (Element) wordSub.item(l);
						word.mPhonetic = subElem.getFirstChild().getNodeValue();
						ret = true;
					}
				}
				// All parts of speech, explanations, related words and examples of one entry go
				// into a single WordProperty; only its part-of-speech text is overwritten by
				// repeats.
				boolean fillProperty = false;
				WordProperty property = new WordProperty();
				wordInfo = elemInfo.getElementsByTagName("WordSpeech");
				for(int k = 0; k < wordInfo.getLength(); k ++){
					Element wordElem = (Element) wordInfo.item(k);
					property.mProperty = wordElem.getFirstChild().getNodeValue();
					fillProperty = true;
				}
				wordInfo = elemInfo.getElementsByTagName("ExplainItems");
				for(int k = 0; k < wordInfo.getLength(); k ++){
					Element wordElem = (Element) wordInfo.item(k);
					property.mExplication.add(wordElem.getFirstChild().getNodeValue());
					fillProperty = true;
				}
				wordInfo = elemInfo.getElementsByTagName("RelatedWords");
				for(int k = 0; k < wordInfo.getLength(); k ++){
					Element wordElem = (Element) wordInfo.item(k);
					property.mRelatedWords.add(wordElem.getFirstChild().getNodeValue());
					fillProperty = true;
				}
				wordInfo = elemInfo.getElementsByTagName("ExampleType");
				for(int k = 0; k < wordInfo.getLength(); k ++){
					WordExample wordExample = new WordExample();
					boolean fillExample = false;
					Element wordElem = (Element) wordInfo.item(k);
					NodeList wordSub = wordElem.getElementsByTagName("ExampleOrg");
					for(int l = 0; l < wordSub.getLength(); l ++){
						Element subElem = (Element) wordSub.item(l);
						wordExample.mOrgSentence = subElem.getFirstChild().getNodeValue();
						fillExample = true;
					}
					wordSub = wordElem.getElementsByTagName("ExampleTran");
					for(int l = 0; l < wordSub.getLength(); l ++){
						Element subElem = (Element) wordSub.item(l);
						wordExample.mTransSentence = subElem.getFirstChild().getNodeValue();
						fillExample = true;
					}
					// An example is kept only if it has an original or a translated sentence, and
					// keeping it marks the property as filled.
					if(fillExample){
						property.mExamples.add(wordExample);
						fillProperty = true;
					}
				}
				if(fillProperty){
					word.mProperties.add(property);
					ret = true;
				}
				if(ret){
					Words.add(word);
				}
			}
		}
	}
	
	/**
	 * Index 0 gives the shorter list of 14 codes; any other index gives the longer list of 31,
	 * which adds languages such as pt, nl and ru.
	 */
	public static String[] getSupportOcrLangs(int index) {
		String[] langs = { "en", "fr", "de", "it", "es",
				"zh-TW-Hor", "zh-TW-Ver",
				"zh-CN-Hor", "zh-CN-Ver",
				"ja-Hor", "ja-Ver",
				"ko",
				"ar", "vi"};
		if (index == 0) {
			return langs;
		} else {
			return new String[]{ "en", "fr", "de", "it", "es", "pt", "nl",
					"zh-TW-Hor", "zh-TW-Ver",
					"zh-CN-Hor", "zh-CN-Ver",
					"ja-Hor", "ja-Ver",
					"ko",
					"sv", "no", "da", "fi",
					"cs", "hu", "pl", "ro", "sk",
					"id", "ru",
					"ar", "vi",
					"hr", "sl", "el",
					"tr"};
		}
	}

	/**
	 * Lists the target languages, leaving out any code contained in ocrLang unless index is 0. For
	 * index 1 and "zh-TW-Hor", "zh-TW" is left out.
	 */
	public static String[] getSupportTransLangs(int index, String ocrLang) {
		String[] langs = {"zh-TW", "zh-CN", "ja", "ko",
				"fr", "de", "it", "es",
				"ar", "vi"};
		// The array always has ten slots, so each skipped language leaves a null at the end; in
		// the example above the last slot is null.
		String[] retLangs = new String[langs.length];
		int addCount = 0;
		// Index 0 keeps every language; otherwise the OCR language is left out
		for (int lang_index = 0; lang_index < langs.length; lang_index++) {
			if (ocrLang.contains(langs[lang_index]) == false || index == 0) {
				retLangs[addCount] = langs[lang_index];
				addCount++;
			}
		}
		return retLangs;
	}

	/**
	 * Accepts every language pair; the arguments are only logged.
	 */
	@Override
	public boolean isSupportLang(String ocrlang, String translang) {
		log("isSupportLang");
		log("ocrLang = " + ocrlang);
		log("transLang = " + translang);
		return true;
	}

	/**
	 * Returns the HTML rendering of doTranslate for the given text.
	 */
	@Override
	public String getDictHtml(String data) {
		log("getDictHtml");
		return doTranslate(data,true);
	}
	/**
	 * Always reports success; nothing is converted here.
	 */
	public boolean convertToSqlite(){
		return true;
	}
	/**
	 * DEBUG is a false compile-time constant, so these messages are not written.
	 */
	private static void log(String message) {
		if (DEBUG) Log.d(TAG, message);
	}

}
