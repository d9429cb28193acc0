/*
 * Holds the app's shared constants: intent and preference keys, request and callback codes, menu
 * ids, size and count limits, storage paths under external storage, and JavaScript snippets run
 * inside a WebView. It also reads an optional service host from a system property and provides
 * serviceUrl, which rewrites an outside address onto that host. The path fields are built once,
 * when the class is first loaded, from the external storage directory at that moment. They are
 * non-final, so they can be reassigned at run time.
 */
package com.zenvetia.worldpenscan.utility;

import android.os.Environment;

public class Const {
    public static final String WORLD_PEN_SCAN_ACTION = "com.zenvetia.WorldPenScan.ACTION";
    public static final String BROADCAST_CODE = "code";
    public static final String BROADCAST_DATA = "data";
    public static final int  REQUEST_PAIR_BT = 1000;
    public static final int  REQUEST_FILE_SELECT = 1010;
    public static final int  REQUEST_FLOATING_WINDOW = 5987;
    /**
     * Four negative codes, from -1000 down to -1003.
     */
    public static final int BT_NOT_FOUND  = -1000;
    public static final int BT_FOUNDED    = -1001;
    public static final int BT_FINISH     = -1002;
    public static final int BT_NOT_PAIRED = -1003;
    public static final String CPENNAME = "CpenName";
    public static final String CPENADDRESS = "CpenAddress";
    public static final String CPENFIRMWARE = "CpenFirmWare";
    public static final String CPENISEXIST = "CpenIsExist";
    public static final String SHOW_IME_ACTIVATE = "ShowIMEActivate";
    
    // Preference Key
    public static final String EULA = "End-User License Agreement";
    public static final String SHOW_TIPS = "ShowTips";
    public static final String QUESTIONNAIRE = "Questionnaire";
    public static final String FIRSET_OPEN_APP = "FirstOpenApp";
    /**
     * Key under which the advertisement screen's buttons store 5 or -1.
     */
    public static final String REMIND_ME_LATER = "RemindMeLater";
    
    // CPen Pairing Setting.
    public static final int BT_CONNECT_DELAY = 60 * 1000;
    
    // ScanImage Callback Action
    public static final int CPENCALLBACK_IMAGE = 10;
    public static final int CPENCALLBACK_BUTTON = 11;
    public static final int CPENCALLBACK_SCANSTART = 12;
    public static final int CPENCALLBACK_SCANSTOP = 13;
    public static final int CPENCALLBACK_DISCONNECT = 14;
    public static final int CPENCALLBACK_CONNECT = 15;
    public static final int CPENCALLBACK_UPDATE_BATTERY = 16;
    public static final int CPENCALLBACK_UPDATE_FIRMWARE = 17;
    
    /**
     * The four direction and hand combinations take the values 0 to 3.
     */
    public static final int RIGHT_TO_LEFT_LEFT_HAND = 2;
    public static final int RIGHT_TO_LEFT_RIGHT_HAND = 3;
    public static final int LEFT_TO_RIGHT_LEFT_HAND = 1;
    public static final int LEFT_TO_RIGHT_RIGHT_HAND = 0;
    public static final int NONE = -1;
    public static final int BOTH = 2;
    
    /**
     * Menu ids run from 19 to 25, and SCANIMAGE_TOUCHED continues the sequence at 26.
     */
    public static final int MENU_ADDBOOKMARK = 19;
    public static final int MENU_BOOKMARK = 20;
    public static final int MENU_HISTORY = 21;
    public static final int MENU_VOICERECOD = 22;
    public static final int MENU_SETTINGS = 23;
    public static final int MENU_HELP = 24;
    public static final int MENU_ABOUT = 25;
    public static final int SCANIMAGE_TOUCHED = 26;
    
    // Storage paths
    public static String HOME = "/WorldPenScan";
    /**
     * Each of these paths ends in '/', so callers can append a file name directly; the strings are
     * not recomputed if the storage location changes after class load.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/";
    public static String BACKUP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Backup/";
    public static String SAVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Save/";
    public static String BOOKMARK_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Bookmark/";
    public static String EXCHANGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Exchange/";
    public static String VOICE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Voice/";
    public static String TEXT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Text/";    
    public static String TMP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/Tmp/";
    
    /**
     * Unlike the other directories, these two carry no trailing '/'. The first includes the
     * storage directory, while the second is just HOME followed by "/LingoesDict".
     */
    public static String LingoesDict_for_create_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + HOME + "/LingoesDict";
    public static String LingoesDict_DIR = HOME + "/LingoesDict";
    
    public static String StarDict_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldPenScan/StarDict/";

    // Dictionary Index
    public static final String DICTIONARY_INDEX = "Dictionary_Index";
    
    // Tab Index
    public static final int TAB_DICTIONARY = 0;
    public static final int TAB_TRANSLATION = 1;
    public static final int TAB_SCANINPUT = 2;
    
    public static final int LimitedWidth = 1500;
    
    public static final int HAS_DICT    = 1;
    public static final int WITHOUT_DICT   = 0;
    
    public static final int SDCARD_LIMIT_SIZE = 10;
    public static final int CPEN_TRANS_WORDS_LIMIT = 500;
    public static final int CPEN_SCAN_WORDS_LIMIT = 40000;
    
    public static final int BOOKMARK_SHARE_FILE_LIMIT = 30;
    
    public static int DEFAULT_NORNENOR_DICT_VER = 1;

    public static String PACKAGE_NAME = "com.zenvetia.worldpenscan";
    
    // Connect Time Out
    public static final int NETWORK_CONNECT_TIMEOUT = 15 * 1000;

    public static final int MSG_NETWORK_NOT_AVAILABLE = 5722692;
    public static final int MSG_EVALUATION_LIMIT_REACHED = 5722691;

    // WebView JavaScript Interface
    public static final String GET_HTML_JAVASCRIPT = "javascript:window.HTML_OUT.showHTML2('<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>', document.getElementById('j-textarea').value);";
    /**
     * Like GET_HTML_JAVASCRIPT, each snippet is a javascript: URL for loadUrl that calls a method
     * on window.HTML_OUT, so it works only in a WebView exposing an object under that name; it
     * passes page markup and the current value of the element with id j-textarea. Indexing [0]
     * takes the first element with that class; if there is none, the script throws inside the page
     * and no callback is made.
     */
    public static final String BAIDU_TARGET_JAVASCRIPT_GET_FIRST_SUG_ITEM = "javascript:window.HTML_OUT.baiduContentSugItems(document.getElementsByClassName('sug-wrap')[0].innerHTML, document.getElementById('j-textarea').value);";
    public static final String BAIDU_CLEAR_SOURCE_INPUT_JAVASCRIPT = "javascript:document.getElementsByClassName('j-clearBtn')[0].click();";
    public static final String BAIDU_TARGET_JAVASCRIPT_EN_TO_CH = "javascript:window.HTML_OUT.baiduContent2(document.getElementsByClassName('fanyi-sfr-container with-middle-app-bar')[0].innerHTML, document.getElementById('j-textarea').value);";
    public static final String BAIDU_TARGET_JAVASCRIPT_WITHOUT_APP_BAR = "javascript:window.HTML_OUT.baiduContentWithoutAppBar2(document.getElementsByClassName('fanyi-sfr-container')[0].innerHTML, document.getElementById('j-textarea').value);";

    public static boolean mIsNeedScanCpen = false;
    
    public static final int TEST_SUG_ITEM = 3;
    
    public static final int DICTIONARY_SEARCH_COUNT_BEFORE_PAIRED = 300;
    
    public static String OCR_Kernel = "";

    /**
     * Host of the outside web services (translation, dictionaries, tracker, downloads), from the
     * system property "worldpenscan.service.host" (for example "http://127.0.0.1:8089"); when it
     * is not set the addresses the code names are used as they are.
     */
    public static String SERVICE_HOST = System.getProperty("worldpenscan.service.host");

    /**
     * Points an outside service's address at SERVICE_HOST when that setting is given: the scheme
     * is replaced and the original host becomes the first path segment, so
     * "https://a.example.com/x?q=1" goes to SERVICE_HOST + "/a.example.com/x?q=1". A browser never
     * sends a fragment ("#..."), so it also goes along as the query parameter "fragment" for the
     * stand-in's pages.
     */
    public static String serviceUrl(String url) {
        // Returns the input unchanged when no host is configured (null or empty) or when url is
        // null.
        if (SERVICE_HOST == null || SERVICE_HOST.length() == 0 || url == null)
            return url;
        // Only the scheme and "://" are dropped; an address without "://" is kept whole, so "h/p"
        // becomes SERVICE_HOST + "/h/p".
        int start = url.indexOf("://");
        String rest = start < 0 ? url : url.substring(start + 3);
        int hash = rest.indexOf('#');
        if (hash >= 0)
            rest = rest.substring(0, hash) + (rest.lastIndexOf('?', hash) < 0 ? "?" : "&") + "fragment="
                    + android.net.Uri.encode(rest.substring(hash + 1)) + rest.substring(hash);
        // There is exactly one '/' between host and path only when SERVICE_HOST itself has no
        // trailing '/'.
        return SERVICE_HOST + "/" + rest;
    }
    
}
