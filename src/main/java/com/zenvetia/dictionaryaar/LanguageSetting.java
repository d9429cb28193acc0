package com.zenvetia.dictionaryaar;

/**
 * Language setting of the dictionary module. mVersion is the product version the language lists
 * are built for (0 and 1 list Chinese and Japanese by orientation, 7 and 8 by plain code).
 */
public class LanguageSetting {

    /**
     * Static, so one version holds for the whole process; starts at 0.
     */
    public static int mVersion = 0;

    public static void setVersion(int version) {
        mVersion = version;
    }
}
