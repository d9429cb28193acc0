/*
 * Wraps a native Lingoes dictionary library as a lookup engine. importDicts turns a .ld2 file into
 * four companion files (.inf, .idx, .hdr, .cross) under external storage, and the search methods
 * find folders that hold all four. initDictFiles opens one such set through JNISDK_Lingoes, and
 * doTranslate looks a word up and rewrites the returned markup into HTML or plain text. The open
 * flag, the dictionary path and name, and the Context are static, so every instance shares them;
 * initDictFiles must succeed before lookups return anything, and close releases the native
 * mapping. Formatted output reads string resources, so a Context has to be set through the
 * constructor or getInstance first, and a second group of helpers parses a tagged XML result with
 * DOM and flattens it into text.
 */
package com.zenvetia.worldpenscan.engine.Lingoes;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.zenvetia.Lingoes.JNISDK_Lingoes;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.BaseOnLineEngine;
import com.zenvetia.worldpenscan.engine.StarDict.Info;
import com.zenvetia.worldpenscan.engine.StarDict.StarInfo;
import com.zenvetia.worldpenscan.engine.StarDict.WordExample;
import com.zenvetia.worldpenscan.engine.StarDict.WordInfo;
import com.zenvetia.worldpenscan.engine.StarDict.WordProperty;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The fields mDictTitle, mOcrLang and mTransLang written here are not declared in this class, and
 * neither is combineHtmls, which doDictionary calls; they come from BaseOnLineEngine.
 */
public class LingoesDict extends BaseOnLineEngine {

    private static final String TAG = "LingoesDict";
    private static final boolean DEBUG = false;

    /**
     * Subfolder name searched under the app's private files directory; imports themselves are
     * written under Const.LingoesDict_DIR on external storage.
     */
    private static final String LINGOESDICT_FOLDER = "LingoesDict";
    /**
     * Keys that readInfo looks for in a lowercased line. Its substring offsets 8, 10 and 9 are the
     * lengths of these three keys, so each value starts right after the '='.
     */
    private static final String LINGOESDICT_VERSION = "version=";
    private static final String LINGOESDICT_WORDCOUNT = "wordcount=";
    private static final String LINGOESDICT_NAME = "bookname=";
    /**
     * A dictionary counts as present only when files with all four of these extensions exist;
     * importDicts has the native library produce them from one .ld2 file.
     */
    private static final String EXT_NAME_INF = ".inf";
    private static final String EXT_NAME_IDX = ".idx";
    private static final String EXT_NAME_HEADER = ".hdr";
    private static final String EXT_NAME_CROSS = ".cross";

    /**
     * Result codes for importDicts: it returns 0 on success, -1 when a listed dictionary path
     * already contains the new name, and -2 for every failure it detects.
     */
    public static final int IMPORT_ERROR_SUCCESS = 0;
    public static final int IMPORT_ERROR_DB_EXIST = -1;
    public static final int IMPORT_ERROR_IMPORT_FAILED = -2;
    public static final int IMPORT_ERROR_CONFUSED_PARAMS = -3;
    public static final int IMPORT_ERROR_SPACE_SHORTATE = -4;

    /**
     * All state is static, so every LingoesDict object sees the same open flag, dictionary
     * location and Context. The constructor also overwrites mContext, so creating a second
     * instance changes the Context the shared instance uses.
     */
    private static LingoesDict mInstance = null;
    /**
     * Set only after the native open returns 0, and cleared by close or by a failed open.
     * doTranslate returns an empty string while it is false.
     */
    private static boolean mDatabaseOpened = false;
    private static String mDictPath;
    private static String mDictFileName;
    private static Context mContext;

    public LingoesDict(Context context) {
        mContext = context;
    }

    /**
     * Creates the shared instance on the first call. A later non-null context replaces the stored
     * one, while null keeps the earlier Context.
     */
    public static LingoesDict getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LingoesDict(context);
        }
        if(context!=null){
            mContext = context;
        }
        return mInstance;
    }

    /**
     * Returns the values last passed to initDictFiles; both are null before the first call.
     */
    public String[] getDictPathAndName(){
        return new String[]{mDictPath,mDictFileName};
    }

    /**
     * Opens the dictionary whose four files sit directly in dictPath and whose names begin with
     * dictFileName. It returns 0 when the native open succeeds and -9999 otherwise, which covers a
     * missing folder, fewer than four matching files, and any exception. dictPath is joined to the
     * file names with no separator, so it must end with one: "dict/" plus "en.idx" gives
     * "dict/en.idx".
     */
    public int initDictFiles(String dictPath,String dictFileName) {
        // generic failure code returned when the dictionary could not be opened
        int i = -9999;
        try {
            // The path and name are stored before any check, so getDictPathAndName reports them
            // even when opening fails.
            mDictPath = dictPath;
            mDictFileName = dictFileName;
            File dir = new File(mDictPath);
            if (dir.isDirectory()) {
                File[] dicts = dir.listFiles();
                String inf = null;
                String idx = null;
                String hdr = null;
                String cross = null;
                // startsWith is a prefix test: with dictFileName "en", a file named "english.idx"
                // also matches. A later match of the same extension replaces an earlier one.
                for (File dict : dicts) {
                    if (dict.getName() != null && dict.getName().endsWith(EXT_NAME_INF) && dict.getName().startsWith(mDictFileName)) {
                        inf = dict.getName();
                    } else if (dict.getName() != null && dict.getName().endsWith(EXT_NAME_IDX) && dict.getName().startsWith(mDictFileName)) {
                        idx = dict.getName();
                    } else if (dict.getName() != null && dict.getName().endsWith(EXT_NAME_HEADER) && dict.getName().startsWith(mDictFileName)) {
                        hdr = dict.getName();
                    } else if (dict.getName() != null && dict.getName().endsWith(EXT_NAME_CROSS) && dict.getName().startsWith(mDictFileName)) {
                        cross = dict.getName();
                    }
                    // Checked after each file, so the native open runs as soon as the fourth kind
                    // of file is seen and the rest of the listing is not examined. A failed open
                    // ends the search with the failure code; no other files are tried.
                    if (!(idx == null || inf == null || hdr == null || cross == null)) {
                        if (JNISDK_Lingoes.openIdxFileAndInflatedFileMapping((dictPath + hdr), (dictPath + idx), (dictPath + cross), (dictPath + inf)) == 0) {
                            mDatabaseOpened = true;
                            // The title is the entry at index 7 of the localized dictionary list,
                            // and it is set only when a Context is available.
                            if (mContext != null)
                                mDictTitle = mContext.getResources().getStringArray(R.array.lang_dictionary_list)[7];
                            return 0;
                        }
                        mDatabaseOpened = false;
                        return i;
                    }
                }
                return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    public void close() {
        // Guarded so the native close runs only for a mapping this class opened; a second call
        // does nothing.
        if (mDatabaseOpened) {
            JNISDK_Lingoes.closeIdxFileAndInflatedFileMapping();
            mDatabaseOpened = false;
        }
    }

    /**
     * Converts the .ld2 file at inputPath into the four companion files, inside an external import
     * subfolder named after the file, and returns one of the IMPORT_ERROR codes. For inputPath
     * "/d/en.ld2" the files become en/en.inf, en/en.idx, en/en.hdr and en/en.cross under the
     * import directory.
     */
    public int importDicts(Context context,String inputPath,String filterPath){
        // This first test is case-sensitive, so "EN.LD2" is rejected here even though the later
        // extension check ignores case.
        int startPos = inputPath.lastIndexOf(".ld2");
        if (startPos < 0) return IMPORT_ERROR_IMPORT_FAILED;

        startPos = inputPath.lastIndexOf(File.separator);
        if (startPos < 0) return IMPORT_ERROR_IMPORT_FAILED;

        // Takes the text between the last separator and the last ".ld2"; "/d/en.ld2" gives "en".
        String ld2FileNewName = inputPath.substring(startPos + 1, inputPath.lastIndexOf(".ld2"));

        String dictPath = "";

        dictPath = ld2FileNewName;

        // contains is a substring test on the whole stored path. Any listed dictionary whose path
        // includes the new name anywhere therefore counts as existing and stops the import.
        ArrayList<StarInfo> lingoesList = getLingoesInfo(context);
        if (lingoesList.size() > 0) {
            for (StarInfo info : lingoesList) {
                if (info.mStarDictPath.contains(dictPath)) {
                    return IMPORT_ERROR_DB_EXIST;
                }
            }
        }

        String lingoesDictDirectoryName = "";
        String ld2FileName = inputPath.substring(inputPath.lastIndexOf("/") + 1, inputPath.lastIndexOf(".ld2"));
        lingoesDictDirectoryName = ld2FileName;

        // deleteDir removes empty folders only: it stops at the first file, which it leaves, so
        // the dictionaries imported before stay. The mkdirs call below recreates what it removed.
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/");
        file.mkdirs();

        //Clear the import directory before generating the new dictionary
        deleteDir(file);

        // The text after the last '.' must be .ld2 in any case; "/d/en.ld2.bak" passes the first
        // test but fails here.
        String inputFileName = inputPath.substring(inputPath.lastIndexOf('.'));
        if (!inputFileName.equalsIgnoreCase(".LD2"))
            return IMPORT_ERROR_IMPORT_FAILED;

        // Reuses an existing subfolder whose name differs only in case, so "EN" is written into a
        // folder already called "en".
        lingoesDictDirectoryName = getLingoesDictDirectoryName(new File(Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/"), lingoesDictDirectoryName);
        file = new File(Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/", lingoesDictDirectoryName);
        file.mkdirs();

        String infPath = Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/" + lingoesDictDirectoryName + "/" + lingoesDictDirectoryName + EXT_NAME_INF;
        String idxPath = Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/" + lingoesDictDirectoryName + "/" + lingoesDictDirectoryName + EXT_NAME_IDX;
        String hdrPath = Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/" + lingoesDictDirectoryName + "/" + lingoesDictDirectoryName + EXT_NAME_HEADER;
        String crossPath = Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/" + lingoesDictDirectoryName + "/" + lingoesDictDirectoryName + EXT_NAME_CROSS;

        //Generate data to sdcard
        File infFile = new File(infPath);
        File idxFile = new File(idxPath);
        File hdrFile = new File(hdrPath);
        File crossFile = new File(crossPath);
        // Each file is created empty first. A failure to create one is only printed, and the
        // native call below still runs.
        try {
            infFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            idxFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            hdrFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            crossFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The native call fills the four files. Its return value is not read, so success is judged
        // only by the file sizes below.
        JNISDK_Lingoes.generateInflatedAndIndexFileWithLD2File(inputPath, infPath, hdrPath, idxPath, crossPath);
        infFile = new File(infPath);
        idxFile = new File(idxPath);
        hdrFile = new File(hdrPath);
        crossFile = new File(crossPath);

        // Success needs non-empty .inf, .idx and .hdr files; the size of the .cross file is not
        // checked. On failure all four files and their folder are deleted, so the search methods
        // find no partial dictionary.
        if (infFile.length() > 0 && idxFile.length() > 0 && hdrFile.length() > 0) {
            return IMPORT_ERROR_SUCCESS;
        } else {
            file = infFile.getParentFile();
            Utility.safeDelete(infFile);
            Utility.safeDelete(idxFile);
            Utility.safeDelete(hdrFile);
            Utility.safeDelete(crossFile);
            Utility.safeDelete(file);
            return IMPORT_ERROR_IMPORT_FAILED;
        }
    }

    /**
     * Returns the name of the first subfolder of importDirectory that equals dictFileName ignoring
     * case. It returns dictFileName itself when nothing matches or the folder cannot be listed.
     */
    private String getLingoesDictDirectoryName(File importDirectory, String dictFileName) {
        if (importDirectory == null || importDirectory.listFiles() == null)
            return dictFileName;

        String directoryName = "";
        //Scan sub directories to check if there is a the same name directory existing?
        File[] subdirectorys = importDirectory.listFiles();
        for (File subdirectory : subdirectorys) {
            if (!subdirectory.isDirectory())
                continue;
            directoryName = subdirectory.getName();
            if (directoryName == null)
                continue;
            if (directoryName.compareToIgnoreCase(dictFileName) == 0) {
                return directoryName;
            }
        }
        return dictFileName;
    }

    /**
     * Reports whether a folder tree holds all four dictionary file types. When the external import
     * directory exists, its answer is final; the app's private LingoesDict folder is searched only
     * when the external one is missing or has the same path.
     */
    public static boolean isLingoesDBExist(Context context) {
        String applicationPath = context.getFilesDir().getAbsolutePath();
        String externalPath = Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/";

        //SDCard
        if (!externalPath.equalsIgnoreCase(applicationPath)) {
            File sdcard = new File(externalPath);
            if (sdcard.exists()) {
                return searchLingoesDBFiles(sdcard);
            }
        }

        //Application Path
        File application = new File(applicationPath, LINGOESDICT_FOLDER);
        if (application.exists()) {
            return searchLingoesDBFiles(application);
        }
        return false;
    }

    /**
     * Recursively checks one directory and returns true as soon as a subfolder qualifies, or this
     * folder alone has a file of each of the four extensions. The base names need not match, and
     * the flags are local to each call, so files spread over different folders never add up.
     */
    private static boolean searchLingoesDBFiles(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            boolean infFile = false, idxFile = false, hdrFile = false, crossFile = false;
            for (File file : files) {
                if (file.isDirectory()) {
                    if (searchLingoesDBFiles(file))
                        return true;
                } else if (file.getName() != null && file.getName().endsWith(EXT_NAME_INF)) {
                    infFile = true;
                } else if (file.getName() != null && file.getName().endsWith(EXT_NAME_IDX)) {
                    idxFile = true;
                } else if (file.getName() != null && file.getName().endsWith(EXT_NAME_HEADER)) {
                    hdrFile = true;
                } else if (file.getName() != null && file.getName().endsWith(EXT_NAME_CROSS)) {
                    crossFile = true;
                }
                if (infFile && idxFile && hdrFile && crossFile)
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects every complete dictionary: the private folder first, only when a Context is given,
     * then external storage. A dictionary present in both places appears twice, and importDicts
     * relies on this list to detect duplicates.
     */
    public static ArrayList<StarInfo> getLingoesInfo(Context context) {
        ArrayList<StarInfo> infoList = new ArrayList<StarInfo>();
        String applicationPath = "";
        String externalPath = Environment.getExternalStorageDirectory().toString() + "/" + Const.LingoesDict_DIR + "/";

        if (context != null) {
            applicationPath = context.getFilesDir().getAbsolutePath();

            //Application
            if (!applicationPath.equalsIgnoreCase(externalPath)) {
                File application = new File(applicationPath, LINGOESDICT_FOLDER);
                if (application.exists()) {
                    searchLingoesInfo(application, infoList);
                }
            }
        }
        //SDCard
        File sdcard = new File(externalPath);
        if (sdcard.exists()) {
            searchLingoesInfo(sdcard, infoList);
        }
        return infoList;
    }

    /**
     * Reads key=value lines from an .inf stream. Each line is lowercased before matching, so the
     * stored values are lowercase too: "BookName= My Dict" gives mStarDictName "my dict". The
     * first key found on a line wins, later lines overwrite earlier values, and closing the reader
     * also closes the stream.
     */
    private static StarInfo readInfo(InputStream is) throws Exception {
        StarInfo info = new StarInfo();

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String s;
        while ((s = br.readLine()) != null) {
            if (s != null) {
                s = s.toLowerCase();
                if (s != null) {

                    int subPos = s.indexOf(LINGOESDICT_VERSION);
                    if (subPos >= 0) {
                        info.mStarVersion = s.substring(subPos + 8).trim();
                        continue;
                    }

                    subPos = s.indexOf(LINGOESDICT_WORDCOUNT);
                    if (subPos >= 0) {
                        info.mStarWordCount = s.substring(subPos + 10).trim();
                        continue;
                    }

                    subPos = s.indexOf(LINGOESDICT_NAME);
                    if (subPos >= 0) {
                        info.mStarDictName = s.substring(subPos + 9).trim();
                        continue;
                    }
                }
            }
        }
        br.close();

        return info;
    }

    /**
     * Adds one StarInfo for each base name that has all four companion files in the same folder,
     * and recurses into subfolders. fileNameList is per folder, so a base name is listed once per
     * folder even though each of its four files is visited. A file such as ".hidden" has an empty
     * base name and is skipped.
     */
    private static void searchLingoesInfo(File dir, ArrayList<StarInfo> infoList) {
        if (dir.isDirectory()) {
            ArrayList<String> fileNameList = new ArrayList<String>();

            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    searchLingoesInfo(file, infoList);
                } else {
                    int extParamStartPos = file.getName().lastIndexOf(".");
                    if (extParamStartPos != -1) {
                        String fileName = file.getName().substring(0, extParamStartPos);
                        if (fileName != null && fileName.length() > 0 && !fileNameList.contains(fileName)) {
                            // path is the parent folder, cut at the last '/' of the file's path.
                            // mStarDictPath keeps a trailing slash so file names can be joined to
                            // it directly, as initDictFiles expects.
                            String path = file.getPath().substring(0, file.getPath().lastIndexOf("/"));
                            //A dictionary needs all four files
                            boolean infFile = new File(path, fileName + EXT_NAME_INF).exists();
                            boolean idxFile = new File(path, fileName + EXT_NAME_IDX).exists();
                            boolean hdrFile = new File(path, fileName + EXT_NAME_HEADER).exists();
                            boolean crossFile = new File(path, fileName + EXT_NAME_CROSS).exists();
                            if (infFile && idxFile && hdrFile && crossFile) {
                                StarInfo starInfo = new StarInfo();
                                starInfo.mStarDictFileName = fileName;
                                starInfo.mStarDictName = fileName;
                                starInfo.mStarDictPath = path + "/";
                                fileNameList.add(fileName);
                                infoList.add(starInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the children depth-first before the folder itself. A plain file is never deleted: it
     * returns false, which makes every enclosing call return false at once. A null argument also
     * returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return Utility.safeDelete(dir);
        } else {
            return false;
        }
    }

    /**
     * Turns the native lookup markup into HTML (withFormat) or plain text. The formatted path is a
     * chain of literal String.replace calls, each working on the previous output, followed by
     * regex removals, so the order of the steps matters.
     */
    public String newParsingLingoesXMLResult(String resultFromJni, boolean withFormat) {

        if (withFormat) {
            String noTagString = resultFromJni;

            Pattern p = Pattern.compile("<[^>n]+?/>");
            Matcher m = p.matcher(resultFromJni);
            if (m.find()) {
                for (int j = 0; j < m.groupCount(); j++) {
                    String strReplace = m.group(j);
                    noTagString = noTagString.replace(strReplace, "");
                }
            }
            noTagString = noTagString.replace(
                    "<![CDATA[", "").replace("]]>", "").replace(
                    "<x K=\"", "<font color=\"").replace("</x>", "</font>").replace(
                    "<Y O=\"", "<a href=").replace("<Y>", "<a>").replace(
                    "</Y>", "</a>").replace("<\u00c3>", "<span style=\"font-size:8pt;\">").replace(
                    "</\u00c3>", "</span>").replace("<\u00c5>", "<span style=\"font-size:12pt;\">").replace(
                    "</\u00c5>", "</span>").replace("<g>", "<strong>").replace(
                    "</g>", "</strong>").replace("<\u00cd P=\"", "<div style=\"").replace(
                    "</\u00cd>", "</div>").replace("<\u00d4 P=\"", "<span style=\"").replace(
                    "</\u00d4>\"", "<span>");

            if (noTagString.contains("<\u00d2>")) {
                noTagString = noTagString
                        .replace("<F>", "<div align=\"right\">").replace("</F>", "</div>")
                        .replace("<E>", "<div>").replace("</E>", "</div>")
                        .replace("<U>", "<div style=\"color:#c00000\">").replace("</U>", "</div>")
                        .replace("<M>", "<div style=\"color:#009900\">").replace("</M>", "</div>")
                        .replace("<Q>", "<li>").replace("</Q>", "</li>")
                        .replace("<W>", "<div style=\"color:#009999\">").replace("</W>", "</div>")
                        .replace("<R>", "<p>").replace("</R>", "</p>")
                        .replace("<\u00ef>", "<li>").replace("</\u00ef>", "</li>")
                        .replace("<h>", "<em>").replace("</h>", "</em>")
                        .replace("<l>", "<sup>").replace("</l>", "</sup>")
                        .replace("<n />", "<br />")
                        .replace("[?s]", "Synonym:")
                        .replace("[?a]", "Antonym:")
                        .replace("<u />", "<br>");
            } else {
                noTagString = noTagString
                        .replace("<F>", "<div>").replace("</F>", "</div>")
                        .replace("<E>", "<div>").replace("</E>", "</div>")
                        .replace("<U>", "<div style=\"color:#c00000\">").replace("</U>", "</div>")
                        .replace("<M>", "<div style=\"color:#009900\">").replace("</M>", "</div>")
                        .replace("<Q>", "<li>").replace("</Q>", "</li>")
                        .replace("<W>", "<div style=\"color:#009999\">").replace("</W>", "</div>")
                        .replace("<R>", "<p>").replace("</R>", "</p>")
                        .replace("<\u00ef>", "<li>").replace("</\u00ef>", "</li>")
                        .replace("<h>", "<em>").replace("</h>", "</em>")
                        .replace("<l>", "<sup>").replace("</l>", "</sup>")
                        .replace("<n />", "<br />")
                        .replace("[?s]", "Synonym:")
                        .replace("[?a]", "Antonym:")
                        .replace("<u />", "<br>");
            }
            p = Pattern.compile("<a href=\\\"dict://.*?\\\">");
            m = p.matcher(resultFromJni);
            if (m.find()) {
                for (int j = 0; j < m.groupCount(); j++) {
                    String strReplace = m.group(j);
                    noTagString = noTagString.replace(strReplace, "<a>");
                }
            }
            noTagString = noTagString
                    .replace("<\u00d2>", "").replace("</\u00d2>", "")
                    .replace("<\u00d3>", "").replace("</\u00d3>", "")
                    .replace("<\u00d5>", "").replace("</\u00d5>", "")
                    .replace("<\u00d6>", "").replace("</\u00d6>", "")
                    .replace("<\u00db>", "")
                    .replace("<C>", "").replace("</C>", "")
                    .replace("<N>", "").replace("</N>", "")
                    .replace("<H>", "").replace("</H>", "")
                    .replace("<K>", "").replace("</K>", "")
                    .replace("<T>", "").replace("</T>", "")
                    .replace("<J", "").replace("</J>", "");
            if (mContext == null) {
                Log.d("20161027debugLog","mContext==null");
            } else {
                Log.d("20161027debugLog","mContext!=null");
            }
            // A formatted call reads these strings through mContext and cannot get past this line
            // without one. Each heading replaces the attribute marker and the '>' after it, so
            // every related-usage, idiom or phrase section starts with its localized heading and a
            // line break.
            String lingoes_inheritance_usage=mContext.getResources().getString(R.string.lingoes_inheritance_usage);
            String lingoes_idioms=mContext.getResources().getString(R.string.lingoes_idioms);
            String lingoes_common_phrases=mContext.getResources().getString(R.string.lingoes_common_phrases);
            noTagString = noTagString.replace("D=\"[?related]\">", lingoes_inheritance_usage+": <br>").replace("D=\"[?phrases]\">", lingoes_idioms+": <br>").replace("D=\"[?phrase]\">", lingoes_common_phrases+": <br>");

            // remove self-closing tags starting with <\u00cb
            p = Pattern.compile("<\u00cb.*?/>");
            m = p.matcher(noTagString);
            // appendReplacement copies the text between matches and puts one space for each match,
            // and appendTail adds whatever follows the last match. '.' does not cross line breaks,
            // so a tag split over two lines stays.
            StringBuffer stringBuffer = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(stringBuffer, " ");
            }
            m.appendTail(stringBuffer);
            noTagString = stringBuffer.toString();

            // remove <img ...> tag
            p = Pattern.compile("<img.*?/>");
            m = p.matcher(noTagString);
            // Runs the same replace-with-space pass for self-closing <img> tags.
            StringBuffer stringBuf = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(stringBuf, " ");
            }
            m.appendTail(stringBuf);
            noTagString = stringBuf.toString();

            return noTagString;
        } else {
            // remove all xml tag
            Pattern p = Pattern.compile("<.*?>");
            // Each tag, from '<' to the nearest following '>', becomes one space: "<b>cat</b>"
            // gives " cat ".
            Matcher m = p.matcher(resultFromJni);
            StringBuffer stringBuffer = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(stringBuffer, " ");
            }
            m.appendTail(stringBuffer);
            String noTagString = stringBuffer.toString().replace("]]>", "");
            return noTagString;
        }
    }

    /**
     * Looks up data in the open dictionary and returns the parsed result, as HTML or as plain
     * text. An empty string comes back when no dictionary is open, when the native call returns
     * null, or when it returns no bytes.
     */
    public String doTranslate(String data, boolean withFormat) {
        if (!mDatabaseOpened) {
            return "";
        }
        String api_result = "";
        byte[] bresult = JNISDK_Lingoes.lookUpPhrases(data);
        if (bresult != null) {
            try {
                api_result = new String(bresult, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Parsing is skipped for an empty result, so the Context-dependent formatting code is
        // never reached when nothing was found.
        if (!api_result.isEmpty()) {
            api_result = newParsingLingoesXMLResult(api_result, withFormat);
        }
        return api_result;
    }

    /**
     * Replaces a fixed set of entities. &nbsp; becomes ':'. Because &amp; is handled before &lt;
     * and &gt;, the text "&amp;lt;" ends up as "<".
     */
    private String transferXml(String result) {
        result = result.replace("&nbsp;", ":");
        result = result.replace("&amp;", "&");
        result = result.replace("&quot;", "\"");
        result = result.replace("&lt;", "<");
        result = result.replace("&gt;", ">");

        return result;
    }

    /**
     * Flattens one DOM text value for getContent. First a fixed list of literal tags is deleted.
     * Then whole <x K="...">...</x> and <span class=...>...</span> elements are removed with their
     * content, anchor opening tags are removed with their content kept, and <h>...</h> pairs are
     * deleted along with their content.
     */
    private String filterString(String orgString) {
        String result = orgString;
        result = result.replace("<![CDATA[", "");
        result = result.replace("]]>", "");
        result = result.replace("<hr/>", "");
        result = result.replace("<p/>", "");
        result = result.replace("<n />", "");
        result = result.replace("<br/>", "");
        result = result.replace("<div>", "");
        result = result.replace("</div>", "");
        result = result.replace("<DIV>", "");
        result = result.replace("</DIV>", "");
        result = result.replace("<ul>", "");
        result = result.replace("</ul>", "");
        result = result.replace("<li>", "");
        result = result.replace("</li>", "");
        result = result.replace("<i>", "");
        result = result.replace("</i>", "");
        result = result.replace("<dd>", "");
        result = result.replace("</dd>", "");
        result = result.replace("<dl>", "");
        result = result.replace("</dl>", "");
        result = result.replace("<b>", "");
        result = result.replace("</b>", "");
        result = result.replace("<u>", "");
        result = result.replace("</u>", "");

        StringBuilder strBuilder = new StringBuilder(result);

        removeSpecialTag(strBuilder, "<x K=\"", "</x>");
        while (strBuilder.toString().contains("<span class="))
            removeSpecialTag(strBuilder, "<span class=", "</span>");
        while (strBuilder.toString().contains("<a herf="))
            removeSpecialTag(strBuilder, "<a herf=");
        while (strBuilder.toString().contains("<a href="))
            removeSpecialTag(strBuilder, "<a href=");
        removeTag(strBuilder, "<h>", "</h>");

        result = strBuilder.toString();
        //Drop closing anchors left behind after removing the opening tags
        result = result.replace("</a>", "");

        return result;
    }

    /**
     * Unwraps each tagStart...tagEnd element and keeps only its content: with tagStart <x K=" and
     * tagEnd </x>, the text <x K="red">hot</x> becomes hot. The buffer is rebuilt after each
     * change and searched again from its start.
     */
    private static void replaceSpecialTag(StringBuilder address, String tagStart, String tagEnd){
        int start, end, close;
        String checkString = address.toString();

        while (checkString.contains(tagStart) && checkString.contains(tagEnd)) {

            start = checkString.indexOf(tagStart);
            close = checkString.substring(start, checkString.length() -1).indexOf(">");

            end = close - start;

            if (start != -1) {
                end = checkString.indexOf(tagEnd, (start + end));
                if (end != -1) {
                    String startStr = checkString.substring(0, start);
                    String contentTag = checkString.substring(start + close + 1, end);
                    String endStr = checkString.substring(end + tagEnd.length(), checkString.length());
                    startStr = String.valueOf(startStr.toCharArray());
                    String contentStr = String.valueOf(contentTag.toCharArray());
                    endStr = String.valueOf(endStr.toCharArray());
                    address.delete(0, address.length());
                    address.append(startStr).append(contentStr).append(endStr);
                }
            }

            checkString = address.toString();
        }
    }

    /**
     * Deletes each opening tag that begins with tagStart, up to its first '>', and keeps the text
     * after it: "go <a href=x>here" becomes "go here". The offset of '>' is counted from the tag's
     * start, which is why the kept tail begins at start + end + 1.
     */
    private static void removeSpecialTag(StringBuilder address, String tagStart){
        int start, end;
        String checkString = address.toString();

        while (checkString.contains(tagStart)) {

            start = checkString.indexOf(tagStart);
            end = checkString.substring(start, checkString.length() -1).indexOf(">");

            if (start != -1) {

                String startStr = checkString.substring(0, start);
                String endStr = checkString.substring(start + end + 1, checkString.length());
                startStr = String.valueOf(startStr.toCharArray());
                endStr = String.valueOf(endStr.toCharArray());
                address.delete(0, address.length());
                address.append(startStr).append(endStr);
            }

            checkString = address.toString();
        }
    }

    /**
     * Deletes each element from tagStart to the end of the next tagEnd after the opening tag,
     * content included: "<span class=a>x</span>y" becomes "y". It keeps going while both strings
     * occur in the buffer.
     */
    private static void removeSpecialTag(StringBuilder address, String tagStart,String tagEnd){
        int start, end;
        String checkString = address.toString();

        while(checkString.contains(tagStart) && checkString.contains(tagEnd)) {

            start = checkString.indexOf(tagStart);
            end = checkString.substring(start, checkString.length() -1).indexOf(">");

            end = end - start;

            if (start != -1) {
                end = checkString.indexOf(tagEnd, (start + end));
                if (end != -1) {
                    String startStr = checkString.substring(0, start);
                    String endStr = checkString.substring(end + tagEnd.length(), checkString.length());
                    startStr = String.valueOf(startStr.toCharArray());
                    endStr = String.valueOf(endStr.toCharArray());
                    address.delete(0, address.length());
                    address.append(startStr).append(endStr);
                }
            }
            checkString = address.toString();
        }
    }

    /**
     * Deletes a tagStart...tagEnd pair together with everything between them. The closing tag is
     * searched for from just past the opening one, so "a<h>b</h>c" becomes "ac".
     */
    private static void removeTag(StringBuilder address, String tagStart, String tagEnd){
        int start, end;
        String checkString = address.toString();

        while (checkString.contains(tagStart) && checkString.contains(tagEnd)) {

            start = checkString.indexOf(tagStart);

            if (start != -1) {
                end = checkString.indexOf(tagEnd, (start + tagStart.length()));
                if (end != -1) {
                    String startStr = checkString.substring(0, start);
                    String endStr = checkString.substring(end + tagEnd.length(), checkString.length());
                    startStr = String.valueOf(startStr.toCharArray());
                    endStr = String.valueOf(endStr.toCharArray());
                    address.delete(0, address.length());
                    address.append(startStr).append(endStr);
                }
            }

            checkString = address.toString();
        }
    }

    /**
     * Concatenates the text of each Info in list order: the original word, the phonetic, then for
     * each property its name, explications, related words and example sentence pairs. Null or
     * empty pieces are skipped, and each piece passes through filterString. With withFormat each
     * piece is wrapped in <p>; without it each piece goes on a new line, except the word, which
     * gets no leading newline. Every Info ends with an empty paragraph or a blank line.
     */
    private String getContent(ArrayList<Info> infoList, boolean withFormat) {
        String result = "";

        for (Info info : infoList) {
            if (info.mOrgWord != null && info.mOrgWord.length() > 0) {
                if (withFormat) {
                    result += ("<p>" + filterString(info.mOrgWord) + "</p>");
                } else {
                    result += filterString(info.mOrgWord);
                }
            }
            if (info.mPhonetic != null && info.mPhonetic.length() > 0) {
                if (withFormat) {
                    result += ("<p>" + filterString(info.mPhonetic) + "</p>");
                } else {
                    result += ("\n" + filterString(info.mPhonetic));
                }
            }

            for (WordProperty aProlist : info.mProperties) {
                if (aProlist.mProperty != null && aProlist.mProperty.length() > 0) {
                    if (withFormat) {
                        result += ("<p>" + filterString(aProlist.mProperty) + "</p>");
                    } else {
                        result += ("\n" + filterString(aProlist.mProperty));
                    }
                }
                for (String s : aProlist.mExplication) {
                    if (s != null && s.length() > 0) {
                        if (withFormat) {
                            result += ("<p>" + filterString(s) + "</p>");
                        } else {
                            result += ("\n" + filterString(s));
                        }
                    }
                }
                for (String s : aProlist.mRelatedWords) {
                    if (s != null && s.length() > 0) {
                        if (withFormat) {
                            result += ("<p>" + filterString(s) + "</p>");
                        } else {
                            result += ("\n" + filterString(s));
                        }
                    }
                }


                for (WordExample anExample : aProlist.mExamples) {
                    if (anExample.mOrgSentence != null && anExample.mOrgSentence.length() > 0) {
                        if (withFormat) {
                            result += ("<p>" + filterString(anExample.mOrgSentence) + "</p>");
                        } else {
                            result += ("\n" + filterString(anExample.mOrgSentence));
                        }
                    }
                    if (anExample.mTransSentence != null && anExample.mTransSentence.length() > 0) {
                        if (withFormat) {
                            result += ("<p>" + filterString(anExample.mTransSentence) + "</p>");
                        } else {
                            result += ("\n" + filterString(anExample.mTransSentence));
                        }
                    }
                }
            }
            if (withFormat)
                result += ("<p></p>");
            else
                result += "\n\n";
        }
        return result;
    }


    private WordInfo DOMParser(InputStream resultStream) {
        WordInfo wordInfo = new WordInfo();

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // With this feature the parser refuses any input that has a DOCTYPE declaration; a
                // parser without the feature continues with its defaults.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(resultStream);
            Element docRoot = doc.getDocumentElement();
            // Any other root tag leaves the WordInfo empty.
            if (docRoot.getTagName() != null && docRoot.getTagName().equals("C")) {
                NodeList speechList = docRoot.getElementsByTagName("E");
                retrieveSpeechData(speechList, wordInfo.mSpeaking);

                NodeList propertyList = docRoot.getElementsByTagName("H");
                retrievePropertyData(propertyList, wordInfo.mBasicWords);

                NodeList translateList = docRoot.getElementsByTagName("N");
                retrieveTranslateData(translateList, wordInfo.mBasicWords);

                NodeList lexicalList = docRoot.getElementsByTagName("I");
                retrieveLexicalData(lexicalList, wordInfo.mLexical);

                NodeList wordpropertyList = docRoot.getElementsByTagName("P");
                retrieveWordPropertyData(wordpropertyList, wordInfo.mLexical);

                NodeList explicationList = docRoot.getElementsByTagName("F");
                retrieveExplicationData(explicationList, wordInfo.mSpecialUsage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wordInfo;
    }

    /**
     * getElementsByTagName on an element returns its descendants only. An entry is therefore made
     * for each E nested inside an E, not for the outer E itself, and each one becomes an Info
     * whose phonetic is that element's first child value.
     */
    private void retrieveSpeechData(NodeList speechList, ArrayList<Info> orgList) {
        for (int i = 0; i < speechList.getLength(); i++) {
            Element elem = (Element) speechList.item(i);
            NodeList phoneticList = elem.getElementsByTagName("E");
            for (int j = 0; j < phoneticList.getLength(); j++) {
                Info info = new Info();
                Element phonetic = (Element) phoneticList.item(j);
                info.mPhonetic = phonetic.getFirstChild().getNodeValue();
                orgList.add(info);
            }
        }
    }

    /**
     * Each M under an H becomes its own Info, holding a single WordProperty with that text as the
     * property name; several M values are not grouped into one Info.
     */
    private void retrievePropertyData(NodeList propertyList, ArrayList<Info> orgList) {
        for (int i = 0; i < propertyList.getLength(); i++) {
            Element elem = (Element) propertyList.item(i);
            NodeList mList = elem.getElementsByTagName("M");
            for (int j = 0; j < mList.getLength(); j++) {
                Info info = new Info();
                WordProperty wordProperty = new WordProperty();
                Element property = (Element) mList.item(j);
                wordProperty.mProperty = property.getFirstChild().getNodeValue();
                info.mProperties.add(wordProperty);
                orgList.add(info);
            }
        }
    }

    /**
     * Each Q under an N becomes an Info whose mOrgWord is the element's first child value. A Q
     * with no child throws, and DOMParser catches the exception.
     */
    private void retrieveTranslateData(NodeList translateList, ArrayList<Info> orgList) {
        for (int i = 0; i < translateList.getLength(); i++) {
            Element elem = (Element) translateList.item(i);
            NodeList qList = elem.getElementsByTagName("Q");
            for (int j = 0; j < qList.getLength(); j++) {
                Info info = new Info();
                Element word = (Element) qList.item(j);
                info.mOrgWord = word.getFirstChild().getNodeValue();
                orgList.add(info);
            }
        }
    }

    private void retrieveLexicalData(NodeList lexicalList, ArrayList<Info> orgList) {
        for (int i = 0; i < lexicalList.getLength(); i++) {
            Element elem = (Element) lexicalList.item(i);
            NodeList dList = elem.getElementsByTagName("N");
            for (int j = 0; j < dList.getLength(); j++) {
                Info info = new Info();
                WordProperty wordProperty = new WordProperty();
                Element relatedWord = (Element) dList.item(j);
                wordProperty.mRelatedWords.add(relatedWord.getFirstChild().getNodeValue());
                info.mProperties.add(wordProperty);
                orgList.add(info);
            }
        }
    }

    /**
     * Works like retrieveLexicalData, but reads U elements under P.
     */
    private void retrieveWordPropertyData(NodeList wordpropertyList, ArrayList<Info> orgList) {
        for (int i = 0; i < wordpropertyList.getLength(); i++) {
            Element elem = (Element) wordpropertyList.item(i);
            NodeList uList = elem.getElementsByTagName("U");
            for (int j = 0; j < uList.getLength(); j++) {
                Info info = new Info();
                WordProperty wordProperty = new WordProperty();
                Element relatedWord = (Element) uList.item(j);
                wordProperty.mRelatedWords.add(relatedWord.getFirstChild().getNodeValue());
                info.mProperties.add(wordProperty);
                orgList.add(info);
            }
        }
    }

    /**
     * Each K under an F becomes an Info with one WordProperty that holds the text as an
     * explication.
     */
    private void retrieveExplicationData(NodeList explicationList, ArrayList<Info> orgList) {
        for (int i = 0; i < explicationList.getLength(); i++) {
            Element elem = (Element) explicationList.item(i);
            NodeList kList = elem.getElementsByTagName("K");
            for (int j = 0; j < kList.getLength(); j++) {
                Info info = new Info();
                WordProperty wordProperty = new WordProperty();
                Element explicationWord = (Element) kList.item(j);
                wordProperty.mExplication.add(explicationWord.getFirstChild().getNodeValue());
                info.mProperties.add(wordProperty);
                orgList.add(info);
            }
        }
    }

    /**
     * Mode 0 returns a shorter list, and any other mode adds further codes such as pt, nl and ru.
     * Chinese and Japanese appear twice, with Hor and Ver suffixes, and a new array is built on
     * each call.
     */
    public static String[] getSupportOcrLangs(int engineMode) {
        if (engineMode == 0) {
            String[] ocrcLang = new String[]{"en", "fr", "de", "it", "es", "zh-TW-Hor", "zh-TW-Ver", "zh-CN-Hor", "zh-CN-Ver", "ja-Hor", "ja-Ver", "ko",
                    "ar", "vi"};
            return ocrcLang;
        } else {
            String[] ocrLang = new String[]{"en", "fr", "de", "it", "es", "pt", "nl", "zh-TW-Hor", "zh-TW-Ver", "zh-CN-Hor", "zh-CN-Ver", "ja-Hor", "ja-Ver",
                    "ko", "sv", "no", "da", "fi", "cs", "hu", "pl", "ro", "sk", "id", "ru", "ar", "vi", "hr", "sl", "el", "tr"};

            return ocrLang;
        }
    }

    /**
     * Always returns an array of ten. In mode 0 it holds all ten targets; otherwise it holds only
     * the codes that are not a substring of ocrLang, with null in the unused slots. For mode 1 and
     * ocrLang "zh-TW-Hor", "zh-TW" is dropped and the last slot is null. A null ocrLang throws in
     * any mode, because contains is evaluated first.
     */
    public static String[] getSupportTransLangs(int engineMode, String ocrLang) {
        String[] transLangs = new String[]{"zh-TW", "zh-CN", "ja", "ko", "fr", "de", "it", "es", "ar", "vi"};
        String[] result = new String[10];
        int index = 0;

        for (String transLang : transLangs) {
            if (!ocrLang.contains(transLang) || engineMode == 0) {
                result[index] = transLang;
                index++;
            }
        }
        return result;
    }

    @Override
    public boolean isSupportLang(String srclang, String desLang) {
        return true;    //support  all language.
    }

    @Override
    public String getDictHtml(String word) {
        String result = "";
        result = doTranslate(word, true);
        return result;
    }

    /**
     * Deletes a folder tree depth-first. Because success && ... short-circuits, no further item is
     * tried after the first failed delete, and the folder itself is kept. The result is true only
     * when everything was removed.
     */
    public boolean delete_dir(File dir) {

        File[] items = dir.listFiles();
        boolean success = true;

        for (File item : items) {

            if (item.isDirectory()) {
                success = success && delete_dir(item);
            } else {
                success = success && Utility.safeDelete(item);
            }
        }

        if (success) {
            success = success && Utility.safeDelete(dir);
        }

        return success;
    }

    /**
     * Deletes the whole folder at mStarDictPath, not only the files named mStarDictFileName; the
     * name is only checked for being non-empty. Returns false when the path or name is missing or
     * the path is not a folder.
     */
    public boolean deleteDict(StarInfo info) {

        String filePath = info.mStarDictPath;
        String fileName = info.mStarDictFileName;

        if (filePath == null || filePath.isEmpty() || fileName == null || fileName.isEmpty()) {
            return false;
        }

        boolean isSuccess = true;

        File del_Dir = new File(filePath);

        if (!del_Dir.isDirectory()) {
            return false;
        }

        // An empty folder is deleted directly. Otherwise its contents go first, with the same
        // short-circuit rule as delete_dir, and the folder is deleted only if every item was.
        if (del_Dir.list().length == 0) {
            isSuccess = Utility.safeDelete(del_Dir);
            return isSuccess;
        } else {

            File[] files = del_Dir.listFiles();

            for (File m_file : files) {

                if (m_file.isDirectory()) {
                    isSuccess = isSuccess && delete_dir(m_file);
                } else if (m_file.isFile()) {
                    isSuccess = isSuccess && Utility.safeDelete(m_file);
                }
            }

            if (isSuccess) {
                isSuccess = isSuccess && Utility.safeDelete(del_Dir);
            }
            return isSuccess;
        }
    }

    /**
     * Runs two lookups, plain text and HTML, and merges the HTML with the plain result through
     * combineHtmls; the plain result is stored under "trans". The languages are kept in mOcrLang
     * and mTransLang for the one-argument overload. Exactly one trailing space is dropped before
     * the lookup: "cat " searches "cat", while "cat  " searches "cat ". The "data" entry keeps the
     * text as given.
     */
    public Bundle doDictionary(String data, String dataLang, String transLang) {
        mOcrLang = dataLang;
        mTransLang = transLang;
        String newDataToSearch = data;
        if (data.endsWith(" ")) {
            newDataToSearch = data.substring(0, data.length() - 1);
        }
        String officialResult = doTranslate(newDataToSearch, false);
        String newHtml = doTranslate(newDataToSearch, true);
        newHtml = combineHtmls(newDataToSearch, officialResult,newHtml);
        Bundle datas = new Bundle();
        datas.putString("data", data);
        datas.putString("dataLang", dataLang);
        datas.putString("trans", officialResult);
        datas.putString("transLang", transLang);
        datas.putString("newHtml", newHtml);
        return datas;
    }

    /**
     * Reuses the languages from the last three-argument call; before any such call it passes
     * whatever mOcrLang and mTransLang already hold.
     */
    public Bundle doDictionary(String data) {
        return doDictionary(data, mOcrLang, mTransLang);
    }

}
