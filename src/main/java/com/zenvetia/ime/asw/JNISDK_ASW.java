package com.zenvetia.ime.asw;

/**
 * Static bindings to the native phrase association library; every method is a native call, so
 * signatures must match the exported symbols exactly.
 */
public class JNISDK_ASW {
    static {
        // Runs once when the class is first used; if the library is missing, the class fails to
        // initialize and no method here can be called.
        System.loadLibrary("ppaswsdk");
    }

    /**
     *  &#047; ----------------------------------------
     *  &#047; Define code page for Chinese ASW
     *  &#047; ----------------------------------------
     */
    public static final int TRADITIONAL_CHINESE			=950;/* Traditional Chinese code page */
    public static final int SIMPLIFIED_CHINESE				=936;/* Simplified Chinese code page */
    /**
     *  &#047; ----------------------------------------
     *  &#047; Define code page for Korean ASW
     *  &#047; ----------------------------------------
     */
    public static final int HANGEUL_JOHAB					=1361;/* Korean (Johab) code page */
    public static final int HANGEUL_TongHabHyung			=949;/* Korean Tong-Hap-Hyung code page */
    /**
     *  &#047; ----------------------------------------
     *  &#047; Define code page for Japanese ASW
     *  &#047; ----------------------------------------
     */
    public static final int JPN_SHIFT_JIS					=932;/* Japanese code page */
    /**
     *  /* ----------------------------------------
     *  * Now support double byte Trad Chinese and
     *  * Simp Chinese in the same ASW
     *  /* ---------------------------------------- */
    public static final int TC_SC_COMBINATION				=(1024);

    public  static native long PhraseAssociateChars(char[] key, char[] chRet, char[] numRet);
    public  static native long PhraseAssociateCharsV2(char[] key, char[] chRet);
    /**
     * The cp argument takes one of the code page constants below; folder paths are passed as byte
     * arrays rather than Java strings.
     */
    public  static native int PhraseConnect(int cp, byte[] phraseFolder, byte[] phraseUserFolder);
    public  static native boolean PhraseDisconnect();
    public  static native int UpdateAIRecord(char[] key, char[] Context);
    public  static native int RemoveAIRecord(char[] key, char[] Context);
}
