package com.zenvetia.ime.hwr;

/**
 * Static bindings to the native handwriting recognition library; signatures must match the
 * exported native symbols.
 */
public class JNISDK_HWR {
    static {
        // Loaded once on first use of the class; a missing library makes every native method here
        // unusable.
        System.loadLibrary("pphwrsdk");
    }

    /**
     *  &#047; ----------------------------------------
     *  &#047; Define code page for Chinese HWR
     *  &#047; ----------------------------------------
     */
    public static final int TRADITIONAL_CHINESE				=(950);/* Traditional Chinese code page */
    public static final int SIMPLIFIED_CHINESE				=(936);/* Simplified Chinese code page */

    /**
     *  &#047; ----------------------------------------
     *  &#047; Extension for Traditional/Simplified Chinese HWR
     *  &#047; ----------------------------------------
     */
    public static final int SIMPLIFIED_ONLY_TYPE       =0x1000;
    public static final int TRADITIONAL_ONLY_TYPE      =0x2000;

    /**
     * ALL_TYPE and VALID_TYPE share 0x07FF, the OR of bits 1 through 1024; the Hiragana, Katakana,
     * Pinyin and supplementary HK bits lie outside it.
     */
    public static final int ALL_TYPE				=0x07FF;
    public static final int VALID_TYPE				=0x07FF;/* Accept all characters for recognize. */
    /**
     * FULL_TYPE is 0 while HALF_TYPE and LOWER_ALPHA_TYPE are both 1, so these two names cannot be
     * told apart by value.
     */
    public static final int FULL_TYPE				=(0);
    public static final int HALF_TYPE				=(1);/* Return half symbols */
    public static final int LOWER_ALPHA_TYPE		=(1);/* Return lower-case alphabets only */
    public static final int UPPER_ALPHA_TYPE		=(2);/* Return upper-case alphabets only */
    /**
     * ALPHA_TYPE is 3, the OR of LOWER_ALPHA_TYPE 1 and UPPER_ALPHA_TYPE 2.
     */
    public static final int ALPHA_TYPE				=(3);/* Return both lower-case and upper-case alphabets */
    public static final int NUMERIC_TYPE			=(4);/* Return numeric characters only */
    public static final int NUMA_TYPE				=(4);
    public static final int GENERAL_PUNCT_TYPE		=(8);/* Return general punctuations only */
    public static final int EXTEND_PUNCT_TYPE		=(16);/* Return extended punct. */
    public static final int GENERAL_SYMBOL_TYPE		=(32);/* Return mathematical symbols only */
    public static final int EXTEND_SYMBOL_TYPE		=(64);/* Return elementary symbols only */
    /**
     * 0x78 is the OR of 8, 16, 32 and 64, the two punctuation bits and the two symbol bits.
     */
    public static final int SYMBOL_TYPE				=(0x78);/* Return all symbols */
    public static final int GESTURE_TYPE            =(128);/* Return gesture characters only */

    public static final int RADICAL_TYPE			=(256);/* Return radical characters only */
    public static final int CHINESE_1_TYPE			=(512);/* Return 1st level Chinese characters */
    public static final int CHINESE_2_TYPE			=(1024);/* Return 2nd level Chinese characters. (Merging 1st,2nd,3rd levels into the same candidates.)  */
    /**
     * HANGUL_TYPE, KSC_TYPE, IN_KSC_TYPE and HK_TYPE all equal 2048, so a flag holding that bit
     * matches every one of them.
     */
    public static final int HANGUL_TYPE				=(2048);/* Return Hangul characters only */
    public static final int KSC_TYPE                =(2048);/* Return Hangul characters only */

    public static final int IN_KSC_TYPE				=(2048);

    public static final int HIRA_TYPE				=(16384);/* Return Japaese Hiragana characters only */
    public static final int KATA_TYPE				=(32768);/* Return Japaese Katakana characters only */
    public static final int PINYIN_LOWER_TYPE			=(4096);
    public static final int PINYIN_UPPER_TYPE			=(8192);
    public static final int HK_TYPE                 =(2048);
    public static final int SUPPLEMENT_HK_TYPE	    =(0x040000);

    /**
     *  &#047; ----------------------------------------
     *  &#047; Define code page for Korean HWR
     *  &#047; ----------------------------------------
     */
    public static final int HANGEUL_JOHAB				=1361;/* Korean (Johab) code page */
    public static final int HANGEUL_TongHabHyung		=949;/* Korean Tong-Hap-Hyung code page */
    /**
     *  &#047; ----------------------------------------
     *  &#047; Define code page for Japanese HWR
     *  &#047; ----------------------------------------
     */
    public static final int JPN_SHIFT_JIS				=(932);/* Japanese code page */
    /**
     *  /* ----------------------------------------
     *  * Now support double byte Trad Chinese and
     *  * Simp Chinese in the same HWR
     *  /* ---------------------------------------- */
    public static final int TC_SC_COMBINATION			=(1024);
    /**
     * Phrase region values are single bits, so several regions can be ORed into one byte; 0 means
     * none.
     */
    public static final byte UNKNOWN_PHRASE  	=(0);
    public static final byte TAIWAN_PHRASE 		=(1);
    public static final byte HONGKONG_PHRASE		=(2);
    public static final byte MAINLAND_PHRASE			=(4);
    public static final byte JAPAN_PHRASE				=(8);
    public static final byte KOREAN_PHRASE			=(16);


    /**
     *  &#047; ----------------------------------------
     *  &#047; Application Type
     *  &#047; ----------------------------------------
     */
    public static final int APP_TYPE_FREEWRITER       =1;
    public static final int APP_TYPE_WORLDPENSCAN       =2;


    /**
     *  &#047; ----------------------------------------
     *  &#047; HWRDo_AI_Regress() or HWRDo_AI_Regress_Multi() Error Code
     *  &#047; ----------------------------------------
     */
    public static final int AI_OK                     =0;/* Regress AI Parameters successfully */
    public static final int AI_OVERFLOW               =1;/* AI data overflow */
    public static final int UNABLE_DO_AI			  =2;/* function can't be performed since less than Mininum Data size */
    public static final int AI_DISABLE			  =3;

    /**
     * 65536 bytes of AI data; AI_OVERFLOW is the error code named for exceeding the AI data
     * capacity.
     */
    public static final int AI_DATA_SIZE              =(65536);


    /**
     * typeFlag is an OR of the *_TYPE bits above, for example ALPHA_TYPE | NUMERIC_TYPE = 7.
     */
    public static   native int HWRSetType(int typeFlag);

    public static native int HWRProcessStrokes(short strokes[]);
    public static native short HWRRemoveAIRecord(char ambiguous);
    public static native short HWRBuildAIRecord(char ambiguous,int index,short strokes[]);
    public static native short HWRBuildAIRecord_Multi(short ambiguous[],int index,short strokes[]);
    public static native short HWREnhanceRecordEx(char ambiguous,short candidatePos,short strokes[]);
    public static native short HWREnhanceRecordEx_Multi(short ambiguous[],short candidatePos,short strokes[]);
    public static native short HWRReduceRecordEx(char ambiguous,short candidatePos,short strokes[]);
    public static native short HWRReduceRecordEx_Multi(short ambiguous[],short candidatePos,short strokes[]);
    public static native short HWRBuildDictRecord(short strokes[]);
    public static native short HWRDo_AI_Regress();
    public static native short HWRDo_AI_Regress_Multi();
    public static native short HWRDoUserDictRegress();
    public static native short HWRRemoveAllAIRecord();
    public static native int HWRRecognize(short strokes[],char result[],byte[] info);
    public static  native short HWRRecognize_Multi(short strokes[],char result[],byte[] info);
    /**
     * @param x  - width of resolution
     * @param y  - height of resolution
     */
    public static native void HWRSetResolution(int x,int y);

    public static native int HWRProcessStrokes_for_Alpha(short strokes[],char result[],byte[] info);
    public static native int	HWRFinalProcess_for_Alpha(char []info);
    public static native int HWRFinalProcess(char[] result, short[] strokes, byte[] info);
    public static native int HWRFinalProcessLines(char[] result, short[] strokes, byte[] info);
    public static native int PPHWROverlapWrite(short overlapStrokes[],char result[],short maxReturnNo,byte[] info);
    public static native int PPHWROverlapWriteSegmentInk(short overlapStrokes[],short segmentPolicy,short xEdge,char result[],char info[],byte[] pad);
    public static native int PPHWRProcessOverlap(short overlapStrokes[],short maxCandNo,char result[],short requestIndex,byte[] info);
    public static native int PPHWRFinalProcessOverlap();

    /**
     * Each folder path is passed as bytes, each paired with a flag that says whether that data set
     * is loaded.
     */
    public static native int HWRConnect(byte []dat_fold, boolean bInitDtbData, byte []sz_User_Dat_Fold, boolean bInitUserdata, byte []sz_AI_Dat_Fold, boolean bInitAIdata, byte []sz_AP_Dat_Fold);
    public static native  void HWRDisconnect();
    public static native int SetAppType(short app_type);
    public static native int HWRSetCandidateNum(short max_num);
    public static native int HWRSetBox(int x, int y, int w, int h);
    public static native short HWRSetShapeMode(int shapeMode);
    public static native int GetVersion( char[] info);
    public static native short HWRGetPrefixString(char[] Prefix, char[] Suffix, short suffixLen);
    public static native short HWRGetCorrectPrefixString( char[] Prefix, char[] Suffix, short suffixLen, short LanguageType);
    public static native int HWRSurrogate_2_UTF32( short[] inputArray, int[] utf32Array, int nInputSize);
    public static native int HWRUTF32_2_Surrogate(int[] utf32Array, short[] outputArray, int nOutputSize);
    public static native short HWRConvertUTF16_2_UTF32(short[] inputArray, int[] outputArray, int nOutputSize);
    public static native short HWRConvertUTF32_2_UTF16(int[] inputArray, short[] outputArray, int nOutputSize);

}
