/*
 * Holds constants and a few mutable static settings used across the keyboard: request codes,
 * custom key codes, size limits, layout height ratios, package identifiers and small integer
 * enumerations grouped in nested classes. ROOT_DIR is the only value computed at runtime; it is
 * resolved once when the class is first loaded. Fields without final (isLiteVersion,
 * MAX_FILE_SIZE, the package names and variant indices, mStatusBarHeight) can be reassigned by any
 * caller, and every reader then sees the last value written.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.os.Environment;

public class Const {

    public static boolean isLiteVersion = true;

    /**
     * Limit in bytes: 10 × 1024 × 1024 = 10,485,760; the L suffix makes the product a long.
     */
    public static long MAX_FILE_SIZE = 10/*MBs*/ * 1024 * 1024L;

    // Account picker request code.
    public static final int ACTIVITY_REQUEST_ACCOUNT_PICKER = 104;
    /**
     * Request codes sent with permission requests, so the result callback can tell which request
     * is answering; 100 to 103 each stand for one permission purpose.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_REMOVE_CRASH_LOG = 102;
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 103;
    // for in app full license purchase
    public static final int REQ_PURCHASE_FULL_LICENSE           = 101;

    /**
     * Key codes for the soft keyboard; the negative ones can never equal a Java char, which is
     * never negative, while 10 equals the newline character.
     */
    public static final int KEYCODE_ENTER = 10;
    public static final int KEYCODE_MODE_MAIN_SKB = -108;
    public static final int KEYCODE_MODE_SWITCH_CHINESE = -106;
    public static final int KEYCODE_SWITCH_WORD_WIDTH = -107;
    public static final int KEYCODE_MODE_SWITCH_IME = -960;
    public static final int KEYCODE_SWITCH_SKB = -100;
    public static final int KEYCODE_MODE_WORD_WIDTH = -109;
    public static final int KEYCODE_OPTIONS = -110;

    /**
     * One mebibyte, 1,048,576; the int product fits in int before it is widened to long.
     */
    public static final long VALUE_1M = 1024 * 1024;
    public static final String BORIS_DEBUG_TAG = "20170921BorisLogA";
    public static final boolean NEED_SAVE_DEBUG_INK = true;

    public static final short MAX_CANDIDATE_NUM = 15;
    public static final short MAX_MULTI_RECOG_RESULT = 8; // max number of results for multi recognition

    /**
     * Height ratios, each a fraction below 1; the pairs differ by state (SMALL, EXPAND) or by
     * orientation (PORT, LAND).
     */
    public final static double HW_AREA_HEIGHT_RATIO         = 0.5;
    public final static double HW_AREA_HEIGHT_RATIO_SMALL   = 0.35;
    public final static double CANDIDATE_NORMAL_HEIGHT_RATIO    = 0.068;
    public final static double CANDIDATE_EXPAND_HEIGHT_RATIO    = 0.3;
    public final static double ENGHW_PORT_AREA_HEIGHT_RATIO         = 0.3;
    public final static double ENGHW_LAND_AREA_HEIGHT_RATIO         = 0.375;
    public final static double ENGHW_PORT_CANDIDATE_HEIGHT_RATIO    = 0.068;
    public final static double ENGHW_LAND_CANDIDATE_HEIGHT_RATIO    = 0.125;

    /**
     * Ends with a slash, so a file name can be appended directly.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FreeWriter/";

    /**
     * Starts at 0 and keeps that value until some caller stores a height.
     */
    public static int mStatusBarHeight = 0;

    public static String FREEWRITER_LITE_PLAY_PACKAGE = "com.zenvetia.ime.freewriter.play";
    public static String FREEWRITER_LITE_CN_PACKAGE = "com.zenvetia.ime.freewriter.cn";
    public static String FREEWRITER_OFFICIAL_PACKAGE = "com.zenvetia.ime.freewriter";
    public static String FREEWRITER_WORLDPENSCAN_PACKAGE ="com.zenvetia.worldpenscan";

    /**
     * Variant indices 0 to 3, in the same order as the four package names above.
     */
    public static int FREEWRITER_LITE_PLAY = 0;
    public static int FREEWRITER_LITE_CN = 1;
    public static int FREEWRITER_OFFICIAL = 2;
    public static int FREEWRITER_WORLDPENSCAN = 3;

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    // Key label used to switch to the emoji keyboard.
    public static final String TOEMOJIKEYBOARD = "\u263a";

    public static final int LITE_VERSION_LIMITATION = 300;

    // Handler message codes of the licence check (the codes of model.HandleMessageID).
    public static final int MSG_NETWORK_CONNECT_TIMEOUT = 28;
    public static final int MSG_IS_PAID_VERSION = 103;

    /**
     * 24 × 3600 × 1000 = 86,400,000 fits in int, but the 30-day value of 2,592,000,000 is larger
     * than Integer.MAX_VALUE (2,147,483,647), so the next constant starts with 24L to force long
     * arithmetic.
     */
    public static final long MAX_RECHECK_DAYS_1 = 24*3600*1000; // ms. 1 day

    public static final long MAX_RECHECK_DAYS_30 = 24L*3600*1000*30; // ms. 30 day

    // Chinese type
    public static final int CHINESE_TYPE_HW = 0;
    /**
     * Values 0 to 3 here and 4 and 5 for the English types below are all distinct, so one int can
     * name any of the six input types.
     */
    public static final int CHINESE_TYPE_ZY = 1;
    public static final int CHINESE_TYPE_PIN = 2;
    public static final int CHINESE_TYPE_CAN = 3;

    // English type
    public static final int ENGLISH_TYPE_ENGKB = 4;
    public static final int ENGLISH_TYPE_ENGCON = 5;

    public static final class Activate {
        public final static int BIND_NONE   = 0;
        public final static int BIND_GMAIL  = 1;
        public final static int BIND_DEVICE = 2;
    }

    /**
     * Licence modes numbered 0 to 5, with NONE as 0.
     */
    public static final class LICENSE_MODE {
        public static final int NONE = 0;
        public static final int CODE = 1;
        public static final int CHINA = 2;
        public static final int CHUNGHWA = 3;
        public static final int PLAY = 4;
        public static final int AMAZON = 5;
    }

    /**
     * Recognition types held as shorts, with 0 meaning unknown.
     */
    public static final class RECOG {

        public static final short TYPE_UNKNOW = 0;
        public static final short TYPE_ALL = 1;
        public static final short TYPE_ABC = 2;
        public static final short TYPE_123 = 3;

    }

    public static final class LicenseCheckMechanism {
        public static final int USE_NONE = 0;
        public static final int USE_LVL = 1;
        public static final int USE_ACTIVATE_CODE = 2;
    }

    /**
     * ITEM lists every product id offered for purchase; at present it holds only LICENSE_FULL.
     */
    public static final class IAP {
        /* Item id for the full licence product. */
        final public static String LICENSE_FULL = "freewriter_license";

        /* Item list for in app purchase */
        final public static String[] ITEM = {
                LICENSE_FULL
        };
    }

    /**
     * ALL (2) covers both scripts at once, not a third script.
     */
    public static final class RESULT {
        public final static int TRADITIONAL         = 0;
        public final static int SIMPLIFIED          = 1;
        public final static int ALL                 = 2;//all : simplified and traditional
    }

    public final static String PERMISSION_RATIONAL = "Rational";
    public final static String PERMISSION_SILENCE = "Silence";

}
