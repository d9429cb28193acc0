/*
 * Keeps the languages a recognition or dictionary screen can offer in two structures that must
 * agree: a map from language code to a label read from string resources, and an ordered list of
 * codes whose first entry is the current selection. initRecogLanguage rebuilds both from a
 * dictionary type and LanguageSetting.mVersion. Versions 0 and 1 split Chinese and Japanese into
 * "-Hor" and "-Ver" entries, while versions 7 and 8 use one plain code each. The add…Phrase
 * methods append single languages later, and setLatestUsedLang or setLatestUsedBasicLang move a
 * code to the front. Readers turn the front code into a label, a search language string or a
 * numeric kernel ID, and static helpers apply the same mappings to any code.
 */
package com.zenvetia.dictionaryaar.language;

import android.content.Context;

import com.zenvetia.dictionaryaar.LanguageSetting;
import com.zenvetia.dictionaryaar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Subclass of BasicLangManager; mContext, used throughout, is inherited and supplies both the
 * string resources and the device locale.
 */
public class RecogLangManager extends BasicLangManager {

    /**
     * Maps each offered code to its label, read from string resources at init time. Every code in
     * mCurListIdOrder is expected to have a key here, because getLangString looks up the list's
     * front code in this map. The init methods fill both structures with the same set of codes;
     * HashMap keeps no order, so display order comes only from the list.
     */
    public HashMap<String, String> mLangStringSet = new HashMap<String, String>();
    /**
     * Codes in display order. Position 0 is the current selection, which
     * getCurSelectLangAbbreviation and every method built on it read, so reordering this list is
     * how a selection is made. Orientation variants are separate entries, so one language can take
     * two positions.
     */
    public LinkedList<String> mCurListIdOrder = new LinkedList<String>();
    /**
     * Compared with the device locale's country, not its language, when the full list is built.
     */
    public static final String LOCAL_LANG_ENGLISH = "US";

    /**
     * Only hands the context to the superclass. Both structures stay empty until initRecogLanguage
     * or an add method runs, so until then most readers return "" or their fallback value.
     */
    public RecogLangManager(Context context) {
        super(context);
    }

    /**
     * Position-based read. An index outside 0..size-1 throws IndexOutOfBoundsException, and the
     * same position can name a different code after setLatestUsedLang reorders the list.
     */
    public String getLangStringByListOrder(int index) {
        return mCurListIdOrder.get(index);
    }

    /**
     * Matches a language regardless of orientation suffix and case. With the version 1 list, the
     * input " ZH-tw " is trimmed and lowercased to "zh-tw", and the entry "zh-TW-Ver" is stripped
     * to "zh-TW"; they are equal ignoring case, so the result is true. Null or empty input, or an
     * empty list, gives false.
     */
    public boolean containsLang(String lang) {
        boolean contain = false;
        if (mCurListIdOrder != null && !mCurListIdOrder.isEmpty() && lang != null
                && !lang.isEmpty()) {
            // equalsIgnoreCase follows, so the lowercasing never changes the outcome. Trimming
            // does: " en " matches "en".
            lang = lang.trim().toLowerCase();
            for (String cur_lang : mCurListIdOrder) {
                // The stripped form is a new string held in the loop variable; the list entries
                // stay unchanged.
                cur_lang = cur_lang.replace("-Hor", "").replace("-Ver", "");
                if (cur_lang.equalsIgnoreCase(lang)) {
                    contain = true;
                    break;
                }
            }
        }
        return contain;
    }

    /**
     * Like containsLang, but it returns every matching position instead of stopping at the first.
     * After the full list is built under version 1 with no reordering, "zh-CN" matches "zh-CN-Hor"
     * at 1 and "zh-CN-Ver" at 2, giving [1, 2]. A plain code such as "fr" gives one index. No
     * match or bad input gives an empty list, never null.
     */
    public ArrayList<Integer> containsTransLang(String lang) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        if (mCurListIdOrder != null && !mCurListIdOrder.isEmpty() && lang != null
                && !lang.isEmpty()) {
            lang = lang.trim().toLowerCase();
            for (int i = 0; i < mCurListIdOrder.size(); i++) {
                String cur_lang = mCurListIdOrder.get(i);
                cur_lang = cur_lang.replace("-Hor", "").replace("-Ver", "");
                if (cur_lang.equalsIgnoreCase(lang)) {
                    // These indices describe the list as it is now and shift when
                    // setLatestUsedLang moves an entry.
                    array.add(Integer.valueOf(i));
                }
            }
        }
        return array;
    }

    /**
     * Makes a code the current selection by moving it to the front. Null and codes not already
     * listed are ignored, so this never adds a language. For ["en", "ko", "fr"], passing "fr"
     * gives ["fr", "en", "ko"]. The argument must match an entry exactly, including any "-Hor" or
     * "-Ver" suffix.
     */
    public void setLatestUsedLang(String langStr) {
        if (langStr != null) {
            if (mCurListIdOrder.contains(langStr)) {
                // remove drops only the first equal entry and addFirst puts it back at position 0,
                // so a list without duplicates keeps the same size.
                mCurListIdOrder.remove(langStr);
                mCurListIdOrder.addFirst(langStr);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter the order and selection seen
     * by every other method here.
     */
    public LinkedList<String> getCurShowListIdOrder() {
        return mCurListIdOrder;
    }

    /**
     * Label of the current selection. An empty map gives "". A front code with no key in a
     * non-empty map gives null from HashMap.get.
     */
    public String getLangString() {
        if (mLangStringSet.isEmpty())
            return "";
        return mLangStringSet.get(getCurSelectLangAbbreviation());
    }

    /**
     * Label for a given code. A null code or an empty map gives "", and an unknown code gives
     * null.
     */
    public String getLangString(String langAbbreviation) {
        if (langAbbreviation == null || mLangStringSet.isEmpty())
            return "";
        return mLangStringSet.get(langAbbreviation);
    }

    /**
     * The current selection is just the list's first entry. It is "" when nothing is loaded, and
     * the kernel and search lookups treat that as unmatched.
     */
    public String getCurSelectLangAbbreviation() {
        if (mCurListIdOrder.isEmpty())
            return "";
        return mCurListIdOrder.getFirst();
    }

    /**
     * Returns the code at the given index, not the selection. The check only guards an empty list;
     * any other out-of-range index throws IndexOutOfBoundsException.
     */
    public String getCurSelectLangAbbreviation(int index) {
        if (mCurListIdOrder.isEmpty())
            return "";
        return mCurListIdOrder.get(index);
    }

    /**
     * Maps short codes to list entries. "zh" and "cn" become the horizontal Chinese entries, and
     * "ja" or "jp" becomes "ja-Hor". Anything else is returned unchanged, so "fr" stays "fr". The
     * result always uses the version 0/1 entry form, whatever LanguageSetting.mVersion is. lang
     * must be non-null because equals is called on it.
     */
    public static String getBillingVaildLang(String lang) {

        String result = "";

        // The comparisons are exact and case-sensitive, so "ZH" falls to the last branch and is
        // returned as is.
        if (lang.equals("zh"))
            result = "zh-TW-Hor";
        else if (lang.equals("cn"))
            result = "zh-CN-Hor";
        else if (lang.equals("ja") || lang.equals("jp"))
            result = "ja-Hor";
        else
            result = lang;

        return result;
    }

    /**
     * Rebuilds both the label map and the ordered list. dictType 1 gives English only and 6 gives
     * the fifteen-language recognition set; every other value, 0 included, gives the full list.
     * Both init steps clear their structure first, so earlier additions and reordering are lost.
     * The front entry resets to "en", or to "es" under the US locale rule for the full list.
     */
    public void initRecogLanguage(int dictType) {
        switch (dictType) {
            case 1:
                // Both init steps must run with the same type so that every listed code has a
                // label; neither one reads the other's structure.
                initLanguageString(1);
                initLanguageAbbreviation(1);
                break;
            case 6:
                initLanguageString(6);
                initLanguageAbbreviation(6);
                break;
            default:
                initLanguageString(0);
                initLanguageAbbreviation(0);
                break;
        }
    }

    /**
     * dictType chooses the lists exactly as in the one-argument form, through the same three
     * cases.
     */
    public void initRecogLanguage(int dictType, int subKernelType) {
        switch (dictType) {
            case 1:
                initLanguageString(1);
                initLanguageAbbreviation(1);
                break;
            case 6:
                initLanguageString(6);
                initLanguageAbbreviation(6);
                break;
            default:
                initLanguageString(0);
                initLanguageAbbreviation(0);
                break;
        }
    }

    /**
     * Uses substring tests, so orientation variants such as "zh-CN-Hor" and "ja-Ver" pass as well
     * as plain codes. The accepted languages are the same fifteen that dictType 6 loads. A null
     * argument throws NullPointerException.
     */
    public boolean isSupportRecogBaidu(String language) {

        boolean bSupport = false;

        bSupport = language.contains("zh-CN") || language.contains("ja") || language.contains
                ("zh-TW") || language.contains("ko")
                || language.contains("en") || language.contains("fr") || language.contains("de")
                || language.contains("nl")
                || language.contains("it") || language.contains("es") || language.contains("pt")
                || language.contains("ru")
                || language.contains("ar") || language.contains("el") || language.contains("th");
        return bSupport;
    }

    /**
     * Fills the code-to-label map for one dictionary type. The clear runs only for types 0, 1 and
     * 6, the only values initRecogLanguage passes, so the map always starts empty on that path. A
     * LanguageSetting.mVersion other than 0, 1, 7 or 8 adds no Chinese or Japanese entries, while
     * the remaining languages are still added.
     */
    private void initLanguageString(int dictType) {
        if (dictType == 0 || dictType == 6 || dictType == 1)
            mLangStringSet.clear();

        switch (dictType) {
            // full language list
            case 0: {
                // Versions 0 and 1 use separate horizontal and vertical keys with Lang_Recog_
                // labels. Versions 7 and 8 use one plain key per language with Lang_Trans_ labels.
                // The keys chosen here must match the entries initLanguageAbbreviation lists under
                // the same version.
                switch (LanguageSetting.mVersion) {
                    case 0:
                    case 1: {
                        mLangStringSet.put("zh-TW-Ver", mContext.getString(R.string
                                .Lang_Recog_Lang_Traditional_Chinese_Ver));
                        mLangStringSet.put("zh-TW-Hor", mContext.getString(R.string
                                .Lang_Recog_Lang_Traditional_Chinese_Hor));
                        mLangStringSet.put("zh-CN-Ver", mContext.getString(R.string
                                .Lang_Recog_Lang_Simplified_Chinese_Ver));
                        mLangStringSet.put("zh-CN-Hor", mContext.getString(R.string
                                .Lang_Recog_Lang_Simplified_Chinese_Hor));
                        mLangStringSet.put("ja-Ver", mContext.getString(R
                                .string.Lang_Recog_Lang_Japanese_Ver));
                        mLangStringSet.put("ja-Hor", mContext.getString(R
                                .string.Lang_Recog_Lang_Japanese_Hor));
                        break;
                    }
                    case 7:
                    case 8: {
                        mLangStringSet.put("zh-TW", mContext.getString(R
                                .string.Lang_Trans_Lang_Traditional_Chinese));
                        mLangStringSet.put("zh-CN", mContext.getString(R.string
                                .Lang_Trans_Lang_Simplified_Chinese));

                        mLangStringSet.put("ja", mContext.getString(R
                                .string.Lang_Trans_Lang_Japanese));

                        break;
                    }
                }

                // This shared part is added for every version. With versions 0 and 1 the map ends
                // with 34 keys; with 7 and 8 it ends with 31.
                mLangStringSet.put("ko", mContext.getString(R.string
                        .Lang_Recog_Lang_Korean));
                mLangStringSet.put("en", mContext.getString(R.string
                        .Lang_Recog_Lang_English));
                mLangStringSet.put("fr", mContext.getString(R.string
                        .Lang_Recog_Lang_French));
                mLangStringSet.put("de", mContext.getString(R.string
                        .Lang_Recog_Lang_German));
                mLangStringSet.put("nl", mContext.getString(R.string
                        .Lang_Recog_Lang_Dutch));
                mLangStringSet.put("it", mContext.getString(R.string
                        .Lang_Recog_Lang_Italian));
                mLangStringSet.put("es", mContext.getString(R.string
                        .Lang_Recog_Lang_Spanish));
                mLangStringSet.put("sv", mContext.getString(R.string
                        .Lang_Recog_Lang_Swedish));
                mLangStringSet.put("pt", mContext.getString(R.string
                        .Lang_Recog_Lang_Portuguese));
                mLangStringSet.put("no", mContext.getString(R.string
                        .Lang_Recog_Lang_Norwegian));
                mLangStringSet.put("da", mContext.getString(R.string
                        .Lang_Recog_Lang_Danish));
                mLangStringSet.put("fi", mContext.getString(R.string
                        .Lang_Recog_Lang_Finnish));
                mLangStringSet.put("pl", mContext.getString(R.string
                        .Lang_Trans_Lang_Polish));
                mLangStringSet.put("ru", mContext.getString(R.string
                        .Lang_Trans_Lang_Russian));
                mLangStringSet.put("cs", mContext.getString(R.string
                        .Lang_Trans_Lang_Czech));
                mLangStringSet.put("hu", mContext.getString(R.string
                        .Lang_Trans_Lang_Hungarian));
                mLangStringSet.put("ro", mContext.getString(R.string
                        .Lang_Trans_Lang_Romanian));
                mLangStringSet.put("sk", mContext.getString(R.string
                        .Lang_Trans_Lang_Slovak));
                mLangStringSet.put("hr", mContext.getString(R.string
                        .Lang_Trans_Lang_Croatian));
                mLangStringSet.put("sl", mContext.getString(R.string
                        .Lang_Trans_Lang_Slovenian));
                mLangStringSet.put("id", mContext.getString(R.string
                        .Lang_Trans_Lang_Indonesian));
                mLangStringSet.put("ar", mContext.getString(R.string
                        .Lang_Trans_Lang_Arabic));
                mLangStringSet.put("vi", mContext.getString(R.string
                        .Lang_Trans_Lang_Vietnamese));
                mLangStringSet.put("el", mContext.getString(R.string
                        .Lang_Trans_Lang_Greek));
                mLangStringSet.put("tr", mContext.getString(R.string
                        .Lang_Trans_Lang_Turkish));
                mLangStringSet.put("th", mContext.getString(R.string
                        .Lang_Trans_Lang_Thai));
                mLangStringSet.put("ms", mContext.getString(R.string
                        .Lang_Trans_Lang_Malay));
                mLangStringSet.put("hi", mContext.getString(R.string
                        .Lang_Trans_Lang_Hindi));
                break;
            }
            // English only
            case 1: {
                // The English-only type gives a single key, matching the one-entry list.
                mLangStringSet.put("en", mContext.getString(R.string
                        .Lang_Recog_Lang_English));
                break;
            }
            // recognition languages
            case 6: {
                // Same version split as the full list, with the Chinese pairs put in a different
                // order. HashMap ignores insertion order, so display is unaffected.
                switch (LanguageSetting.mVersion) {
                    case 0:
                    case 1: {
                        mLangStringSet.put("zh-CN-Ver", mContext.getString(R
                                .string.Lang_Recog_Lang_Simplified_Chinese_Ver));

                        mLangStringSet.put("zh-CN-Hor", mContext.getString(R
                                .string.Lang_Recog_Lang_Simplified_Chinese_Hor));

                        mLangStringSet.put("zh-TW-Ver", mContext.getString(R
                                .string.Lang_Recog_Lang_Traditional_Chinese_Ver));

                        mLangStringSet.put("zh-TW-Hor", mContext.getString(R
                                .string.Lang_Recog_Lang_Traditional_Chinese_Hor));

                        mLangStringSet.put("ja-Ver", mContext.getString(R
                                .string.Lang_Recog_Lang_Japanese_Ver));
                        mLangStringSet.put("ja-Hor", mContext.getString(R
                                .string.Lang_Recog_Lang_Japanese_Hor));
                        break;
                    }
                    case 7:
                    case 8: {
                        mLangStringSet.put("zh-CN", mContext.getString(R
                                .string.Lang_Trans_Lang_Simplified_Chinese));

                        mLangStringSet.put("zh-TW", mContext.getString(R
                                .string.Lang_Trans_Lang_Traditional_Chinese));

                        mLangStringSet.put("ja", mContext.getString(R
                                .string.Lang_Trans_Lang_Japanese));
                        break;
                    }
                }

                // Twelve shared languages follow, giving 18 keys under versions 0 and 1 and 15
                // under 7 and 8.
                mLangStringSet.put("ko", mContext.getString(R.string
                        .Lang_Recog_Lang_Korean));
                mLangStringSet.put("en", mContext.getString(R.string
                        .Lang_Recog_Lang_English));
                mLangStringSet.put("fr", mContext.getString(R.string
                        .Lang_Recog_Lang_French));
                mLangStringSet.put("de", mContext.getString(R.string
                        .Lang_Recog_Lang_German));
                mLangStringSet.put("nl", mContext.getString(R.string
                        .Lang_Recog_Lang_Dutch));
                mLangStringSet.put("it", mContext.getString(R.string
                        .Lang_Recog_Lang_Italian));
                mLangStringSet.put("es", mContext.getString(R.string
                        .Lang_Recog_Lang_Spanish));
                mLangStringSet.put("pt", mContext.getString(R.string
                        .Lang_Recog_Lang_Portuguese));
                mLangStringSet.put("ru", mContext.getString(R.string
                        .Lang_Trans_Lang_Russian));
                mLangStringSet.put("ar", mContext.getString(R.string
                        .Lang_Trans_Lang_Arabic));
                mLangStringSet.put("el", mContext.getString(R.string
                        .Lang_Trans_Lang_Greek));
                mLangStringSet.put("th", mContext.getString(R.string
                        .Lang_Trans_Lang_Thai));
                break;
            }
        }
    }

    /**
     * Builds the ordered list for one dictionary type from exactly the codes initLanguageString
     * labels for that type and version. Insertion order is the display order, and the first entry
     * added becomes the initial selection.
     */
    private void initLanguageAbbreviation(int dictType) {

        // As in initLanguageString, the clear applies only to types 0, 1 and 6. Any other type
        // keeps the old entries and, having no matching case, adds none.
        if (dictType == 0 || dictType == 6 || dictType == 1)
            mCurListIdOrder.clear();
        switch (dictType) {
            // full language list
            case 0: {
                // English goes first, so it is the default selection unless the locale rule below
                // moves Spanish ahead of it.
                mCurListIdOrder.addLast("en");
                switch (LanguageSetting.mVersion) {
                    case 0:
                    case 1: {
                        // Horizontal comes before vertical for simplified Chinese, but after it
                        // for traditional Chinese and Japanese. Position-based callers and
                        // containsTransLang indices see this order.
                        mCurListIdOrder.addLast("zh-CN-Hor");
                        mCurListIdOrder.addLast("zh-CN-Ver");
                        mCurListIdOrder.addLast("zh-TW-Ver");
                        mCurListIdOrder.addLast("zh-TW-Hor");
                        mCurListIdOrder.addLast("ja-Ver");
                        mCurListIdOrder.addLast("ja-Hor");
                        break;
                    }
                    case 7:
                    case 8: {
                        mCurListIdOrder.addLast("zh-CN");
                        mCurListIdOrder.addLast("zh-TW");
                        mCurListIdOrder.addLast("ja");
                        break;
                    }
                }
                // These are the remaining 27 languages in display order. Any change here shifts
                // the indices that containsTransLang returns and getLangStringByListOrder reads.
                mCurListIdOrder.addLast("ko");
                mCurListIdOrder.addLast("id");
                mCurListIdOrder.addLast("fr");
                mCurListIdOrder.addLast("de");
                mCurListIdOrder.addLast("it");
                mCurListIdOrder.addLast("es");
                mCurListIdOrder.addLast("pt");
                mCurListIdOrder.addLast("nl");
                mCurListIdOrder.addLast("cs");
                mCurListIdOrder.addLast("da");
                mCurListIdOrder.addLast("fi");
                mCurListIdOrder.addLast("hu");
                mCurListIdOrder.addLast("no");
                mCurListIdOrder.addLast("pl");
                mCurListIdOrder.addLast("ro");
                mCurListIdOrder.addLast("ru");
                mCurListIdOrder.addLast("sk");
                mCurListIdOrder.addLast("sv");
                mCurListIdOrder.addLast("ar");
                mCurListIdOrder.addLast("el");
                mCurListIdOrder.addLast("vi");
                mCurListIdOrder.addLast("tr");
                mCurListIdOrder.addLast("sl");
                mCurListIdOrder.addLast("hr");
                mCurListIdOrder.addLast("th");
                mCurListIdOrder.addLast("ms");
                mCurListIdOrder.addLast("hi");
                // US locale puts Spanish at the top
                if (mContext.getResources().getConfiguration().locale.getCountry()
                        .equals(LOCAL_LANG_ENGLISH)) {
                    // Removing before addFirst keeps "es" from appearing twice. The list then
                    // starts ["es", "en", ...] and Spanish becomes the current selection.
                    mCurListIdOrder.remove("es");
                    mCurListIdOrder.addFirst("es");
                }
                break;
            }
            // English only
            case 1: {
                // Single entry, so for this type the selection is always "en".
                mCurListIdOrder.addLast("en");
                break;
            }
            // recognition languages
            case 6: {
                // The recognition type also starts with English, and no locale reordering applies,
                // so "en" stays the initial selection.
                mCurListIdOrder.addLast("en");

                switch (LanguageSetting.mVersion) {
                    case 0:
                    case 1: {
                        mCurListIdOrder.addLast("zh-CN-Hor");
                        mCurListIdOrder.addLast("zh-CN-Ver");
                        mCurListIdOrder.addLast("zh-TW-Ver");
                        mCurListIdOrder.addLast("zh-TW-Hor");
                        mCurListIdOrder.addLast("ja-Ver");
                        mCurListIdOrder.addLast("ja-Hor");
                        break;
                    }
                    case 7:
                    case 8: {
                        mCurListIdOrder.addLast("zh-CN");
                        mCurListIdOrder.addLast("zh-TW");
                        mCurListIdOrder.addLast("ja");
                        break;
                    }
                }

                // These are the remaining eleven languages; together with the Chinese and Japanese
                // entries above they form the set isSupportRecogBaidu accepts.
                mCurListIdOrder.addLast("ko");
                mCurListIdOrder.addLast("fr");
                mCurListIdOrder.addLast("de");
                mCurListIdOrder.addLast("it");
                mCurListIdOrder.addLast("es");
                mCurListIdOrder.addLast("pt");
                mCurListIdOrder.addLast("nl");
                mCurListIdOrder.addLast("ru");
                mCurListIdOrder.addLast("ar");
                mCurListIdOrder.addLast("el");
                mCurListIdOrder.addLast("th");
                break;
            }
        }
    }

    /**
     * Appends traditional Chinese in the current version's form: vertical then horizontal entries
     * for versions 0 and 1, one plain entry for 7 and 8, nothing for other versions. The map put
     * replaces any earlier label, but the list append has no presence check. Calling this while
     * the codes are already listed therefore puts them in the list twice.
     */
    public void addChtPhrase(){

        switch (LanguageSetting.mVersion) {
            case 0:
            case 1: {
                mLangStringSet.put("zh-TW-Ver", mContext.getString(R.string
                        .Lang_Recog_Lang_Traditional_Chinese_Ver));
                mLangStringSet.put("zh-TW-Hor", mContext.getString(R.string
                        .Lang_Recog_Lang_Traditional_Chinese_Hor));

                // Same vertical-then-horizontal order the init lists use for traditional Chinese.
                mCurListIdOrder.addLast("zh-TW-Ver");
                mCurListIdOrder.addLast("zh-TW-Hor");
                break;
            }
            case 7:
            case 8: {
                mLangStringSet.put("zh-TW", mContext.getString(R
                        .string.Lang_Trans_Lang_Traditional_Chinese));

                mCurListIdOrder.addLast("zh-TW");
                break;
            }
        }
    }

    /**
     * Makes sure English exists in both structures, checking each one separately. A newly added
     * "en" goes to the front and so becomes the current selection; an "en" already listed keeps
     * its position.
     */
    public void addEnPhrase(){

        if(!mLangStringSet.containsKey("en")) {
            mLangStringSet.put("en", mContext.getString(R.string
                    .Lang_Recog_Lang_English));
        }

        // Checked apart from the map, so a list that already holds "en" gets no second copy even
        // when the label was missing.
        if(!mCurListIdOrder.contains("en")) {
            mCurListIdOrder.addFirst("en");
        }
    }

    /**
     * Adds the simplified Chinese entries for the current version, vertical before horizontal for
     * versions 0 and 1. Each list append happens only when its map key was absent, so repeated
     * calls add nothing. This relies on the map and list holding the same codes: a code listed
     * without a label would be appended again.
     */
    public void addChsPhrase(){

        switch (LanguageSetting.mVersion) {
            case 0:
            case 1: {

                if(!mLangStringSet.containsKey("zh-CN-Ver")) {
                    mLangStringSet.put("zh-CN-Ver", mContext.getString(R.string
                            .Lang_Recog_Lang_Simplified_Chinese_Ver));
                    mCurListIdOrder.addLast("zh-CN-Ver");
                }

                if(!mLangStringSet.containsKey("zh-CN-Hor")) {
                    mLangStringSet.put("zh-CN-Hor", mContext.getString(R.string
                            .Lang_Recog_Lang_Simplified_Chinese_Hor));
                    mCurListIdOrder.addLast("zh-CN-Hor");
                }

                break;
            }
            case 7:
            case 8: {
                if(!mLangStringSet.containsKey("zh-CN")) {
                    mLangStringSet.put("zh-CN", mContext.getString(R.string
                            .Lang_Trans_Lang_Simplified_Chinese));
                    mCurListIdOrder.addLast("zh-CN");
                }
                break;
            }
        }
    }

    /**
     * Same guarded pattern as addChsPhrase, for Japanese: "ja-Ver" then "ja-Hor" for versions 0
     * and 1, "ja" for 7 and 8, and no change for other versions.
     */
    public void addJapanPhrase(){

        switch (LanguageSetting.mVersion) {
            case 0:
            case 1: {

                if(!mLangStringSet.containsKey("ja-Ver")) {
                    mLangStringSet.put("ja-Ver", mContext.getString(R.string
                            .Lang_Recog_Lang_Japanese_Ver));
                    mCurListIdOrder.addLast("ja-Ver");
                }

                if(!mLangStringSet.containsKey("ja-Hor")) {
                    mLangStringSet.put("ja-Hor", mContext.getString(R.string
                            .Lang_Recog_Lang_Japanese_Hor));
                    mCurListIdOrder.addLast("ja-Hor");
                }

                break;
            }
            case 7:
            case 8: {
                if(!mLangStringSet.containsKey("ja")) {
                    mLangStringSet.put("ja", mContext.getString(R.string
                            .Lang_Trans_Lang_Japanese));
                    mCurListIdOrder.addLast("ja");
                }
                break;
            }
        }
    }

    /**
     * Unconditional add: the label is replaced, and "ko" is appended even if it is already listed,
     * so a second call leaves two "ko" entries. The French through Russian adders below behave the
     * same way.
     */
    public void addKoreanPhrase(){
        mLangStringSet.put("ko", mContext.getString(R.string
                .Lang_Recog_Lang_Korean));

        mCurListIdOrder.addLast("ko");
    }

    /**
     * Stores the Lang_Trans_ French string, while initLanguageString stores the Lang_Recog_ one,
     * so after this call the map holds the Lang_Trans_ label. "fr" is appended without a check.
     */
    public void addFrenchPhrase(){
        mLangStringSet.put("fr", mContext.getString(R
                .string.Lang_Trans_Lang_French));

        mCurListIdOrder.addLast("fr");
    }

    /**
     * Stores the Lang_Trans_ German string, replacing any Lang_Recog_ label init stored, and
     * appends "de" without a check.
     */
    public void addGermanPhrase(){
        mLangStringSet.put("de", mContext.getString(R
                .string.Lang_Trans_Lang_German));

        mCurListIdOrder.addLast("de");
    }

    /**
     * Uses the same Lang_Recog_ label as the init methods and appends "it" without a duplicate
     * check.
     */
    public void addItalianPhrase(){
        mLangStringSet.put("it", mContext.getString(R.string
                .Lang_Recog_Lang_Italian));

        mCurListIdOrder.addLast("it");
    }

    /**
     * Norwegian is only in the full list. This adds it with the label that list uses and appends
     * "no" without looking for an existing entry.
     */
    public void addNorwegianPhrase(){
        mLangStringSet.put("no", mContext.getString(R.string
                .Lang_Recog_Lang_Norwegian));

        mCurListIdOrder.addLast("no");
    }

    /**
     * Polish uses the Lang_Trans_ label, as in the full list, and is appended without a check.
     */
    public void addPolishPhrase(){
        mLangStringSet.put("pl", mContext.getString(R.string
                .Lang_Trans_Lang_Polish));

        mCurListIdOrder.addLast("pl");
    }

    public void addPortuguesePhrase(){
        mLangStringSet.put("pt", mContext.getString(R.string
                .Lang_Recog_Lang_Portuguese));

        mCurListIdOrder.addLast("pt");
    }

    /**
     * The Russian label matches the one init uses for both types 0 and 6; the append is
     * unconditional.
     */
    public void addRussianPhrase(){
        mLangStringSet.put("ru", mContext.getString(R.string
                .Lang_Trans_Lang_Russian));

        mCurListIdOrder.addLast("ru");
    }

    /**
     * Unlike the Korean through Russian adders, the map key here guards both the label and the
     * append, so "es" is added at the end at most once.
     */
    public void addSpanishPhrase(){
        if(!mLangStringSet.containsKey("es")) {
            mLangStringSet.put("es", mContext.getString(R.string
                    .Lang_Recog_Lang_Spanish));

            mCurListIdOrder.addLast("es");
        }
    }

    /**
     * Maps a code to the search language string held in string resources. Each set of Chinese or
     * Japanese forms gives one result, so "zh-TW-Ver", "zh-TW-Hor" and "zh-TW" all read
     * GoogleLanguageID_ChineseTraditional. Unmatched codes give "", and lang must be non-null.
     */
    public static String getCurGoogleSearchLangStringId(Context context, String lang) {

        String result = "";
        if (lang.equals("zh-CN") || lang.equals("zh-CN-Hor") || lang.equals("zh-CN-Ver"))
            result = context.getResources().getString(R.string.GoogleLanguageID_ChineseSimplified);
        else if (lang.equals("zh-TW") || lang.equals("zh-TW-Hor") || lang.equals("zh-TW-Ver"))
            result = context.getResources().getString(R.string.GoogleLanguageID_ChineseTraditional);
        else if (lang.equals("ja") || lang.equals("ja-Hor") || lang.equals("ja-Ver"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Japanese);
        else if (lang.equals("ko"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Korean);
        else if (lang.equals("fr"))
            result = context.getResources().getString(R.string.GoogleLanguageID_French);
        else if (lang.equals("de"))
            result = context.getResources().getString(R.string.GoogleLanguageID_German);
        else if (lang.equals("nl"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Dutch);
        else if (lang.equals("it"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Italian);
        else if (lang.equals("es"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Spanish);
        else if (lang.equals("sv"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Swedish);
        else if (lang.equals("pt"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Portuguese);
        else if (lang.equals("no"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Norwegian);
        else if (lang.equals("da"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Danish);
        else if (lang.equals("fi"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Finnish);
        else if (lang.equals("en"))
            result = context.getResources().getString(R.string.GoogleLanguageID_English);
        else if (lang.equals("ru"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Russian);
        else if (lang.equals("pl"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Polish);
        else if (lang.equals("id"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Indonesian);
        else if (lang.equals("ar"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Arabic);
        else if (lang.equals("vi"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Vietnamese);
        else if (lang.equals("el"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Greek);
        else if (lang.equals("tr"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Turkish);
        else if (lang.equals("cs"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Czech);
        else if (lang.equals("hu"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Hungarian);
        else if (lang.equals("ro"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Romanian);
        else if (lang.equals("sk"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Slovak);
        else if (lang.equals("hr"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Croatian);
        else if (lang.equals("sl"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Slovenian);
        else if (lang.equals("th"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Thai);
        else if (lang.equals("ms"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Malay);
        else if (lang.equals("hi"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Hindi);
        else
            result = "";

        return result;
    }


    /**
     * Instance form for the current selection. An empty list passes "", which matches no branch
     * and gives "".
     */
    public String getCurGoogleSearchLangStringId(){
        String lang = getCurSelectLangAbbreviation();
        return getCurGoogleSearchLangStringId(mContext,lang);
    }

    /**
     * Same lookup over fewer languages, so codes such as "sv", "pl" or "hi" give "" here. It reads
     * the same GoogleLanguageID_ resources as the Google form, so a code both accept gets the same
     * string from each.
     */
    public static String getCurBaiduSearchLangStringId(Context context, String lang) {

        String result = "";
        if (lang.equals("zh-CN") || lang.equals("zh-CN-Hor") || lang.equals("zh-CN-Ver"))
            result = context.getResources().getString(R.string.GoogleLanguageID_ChineseSimplified);
        else if (lang.equals("zh-TW") || lang.equals("zh-TW-Hor") || lang.equals("zh-TW-Ver"))
            result = context.getResources().getString(R.string.GoogleLanguageID_ChineseTraditional);
        else if (lang.equals("ja") || lang.equals("ja-Hor") || lang.equals("ja-Ver"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Japanese);
        else if (lang.equals("ko"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Korean);
        else if (lang.equals("fr"))
            result = context.getResources().getString(R.string.GoogleLanguageID_French);
        else if (lang.equals("de"))
            result = context.getResources().getString(R.string.GoogleLanguageID_German);
        else if (lang.equals("nl"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Dutch);
        else if (lang.equals("it"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Italian);
        else if (lang.equals("es"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Spanish);
        else if (lang.equals("pt"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Portuguese);
        else if (lang.equals("en"))
            result = context.getResources().getString(R.string.GoogleLanguageID_English);
        else if (lang.equals("ru"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Russian);
        else if (lang.equals("ar"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Arabic);
        else if (lang.equals("el"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Greek);
        else if (lang.equals("th"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Thai);
        else if (lang.equals("ms"))
            result = context.getResources().getString(R.string.GoogleLanguageID_Malay);
        else
            result = "";

        return result;
    }

    /**
     * Reads the current selection; an empty list or a code outside this subset gives "".
     */
    public String getCurBaiduSearchLangStringId() {
        String lang = getCurSelectLangAbbreviation();
        return getCurBaiduSearchLangStringId(mContext, lang);
    }

    /**
     * Converts the selected code into the kernel's numeric language ID. The IDs are not in list
     * order, for example "tr" is 16 and "el" is 25. Orientation variants share one ID. Anything
     * unmatched, including "" from an empty list, falls back to 5, the same value as
     * "en".
     */
    public int getCurKernelLangID(){

        // Each test calls getCurSelectLangAbbreviation again, so the result depends only on the
        // front entry at call time. The tests run top to bottom and the first match returns.
        if(getCurSelectLangAbbreviation().equals("zh-TW-Hor")
                || getCurSelectLangAbbreviation().equals("zh-TW-Ver")
                || getCurSelectLangAbbreviation().equals("zh-TW"))
            return 1;
        else if(getCurSelectLangAbbreviation().equals("zh-CN-Hor")
                || getCurSelectLangAbbreviation().equals("zh-CN-Ver")
                || getCurSelectLangAbbreviation().equals("zh-CN"))
            return 2;
        else if(getCurSelectLangAbbreviation().equals("ja-Ver")
                || getCurSelectLangAbbreviation().equals("ja-Hor")
                || getCurSelectLangAbbreviation().equals("ja"))
            return 3;
        else if(getCurSelectLangAbbreviation().equals("ko"))
            return 4;
        else if(getCurSelectLangAbbreviation().equals("en"))
            return 5;
        else if(getCurSelectLangAbbreviation().equals("fr"))
            return 6;
        else if(getCurSelectLangAbbreviation().equals("de"))
            return 7;
        else if(getCurSelectLangAbbreviation().equals("nl"))
            return 8;
        else if(getCurSelectLangAbbreviation().equals("it"))
            return 9;
        else if(getCurSelectLangAbbreviation().equals("es"))
            return 10;
        else if(getCurSelectLangAbbreviation().equals("sv"))
            return 11;
        else if(getCurSelectLangAbbreviation().equals("pt"))
            return 12;
        else if(getCurSelectLangAbbreviation().equals("no"))
            return 13;
        else if(getCurSelectLangAbbreviation().equals("da"))
            return 14;
        else if(getCurSelectLangAbbreviation().equals("fi"))
            return 15;
        else if(getCurSelectLangAbbreviation().equals("ru"))
            return 17;
        else if(getCurSelectLangAbbreviation().equals("pl"))
            return 18;
        else if(getCurSelectLangAbbreviation().equals("id"))
            return 27;
        else if(getCurSelectLangAbbreviation().equals("ar"))
            return 28;
        else if(getCurSelectLangAbbreviation().equals("vi"))
            return 30;
        else if(getCurSelectLangAbbreviation().equals("el"))
            return 25;
        else if(getCurSelectLangAbbreviation().equals("tr"))
            return 16;
        else if(getCurSelectLangAbbreviation().equals("cs"))
            return 22;
        else if(getCurSelectLangAbbreviation().equals("hu"))
            return 19;
        else if(getCurSelectLangAbbreviation().equals("ro"))
            return 21;
        else if(getCurSelectLangAbbreviation().equals("sk"))
            return 23;
        else if(getCurSelectLangAbbreviation().equals("hr"))
            return 24;
        else if(getCurSelectLangAbbreviation().equals("sl"))
            return 20;
        else if(getCurSelectLangAbbreviation().equals("th"))
            return 32;
        else if(getCurSelectLangAbbreviation().equals("ms"))
            return 31;
        else if(getCurSelectLangAbbreviation().equals("hi"))
            return 33;
        else
            return 5;
    }

    /**
     * Static form of the mapping for any code. A null code gives 5. This form also maps "ms" to
     * 31, as the instance method does.
     */
    public static int getCurKernelLangID(String language){

        // Checked first because calling equals on a null receiver would throw.
        if(language == null)
            return 5;

        // Example: "ja-Ver" fails the zh-TW and zh-CN tests and returns 3 from the third branch.
        // "ko-KR" matches nothing and falls through to 5.
        if(language.equals("zh-TW-Hor") ||
                language.equals("zh-TW-Ver") ||
                language.equals("zh-TW"))
            return 1;
        else if(language.equals("zh-CN-Hor") ||
                language.equals("zh-CN-Ver") ||
                language.equals("zh-CN"))
            return 2;
        else if(language.equals("ja-Ver") ||
                language.equals("ja-Hor") ||
                language.equals("ja"))
            return 3;
        else if(language.equals("ko"))
            return 4;
        else if(language.equals("en"))
            return 5;
        else if(language.equals("fr"))
            return 6;
        else if(language.equals("de"))
            return 7;
        else if(language.equals("nl"))
            return 8;
        else if(language.equals("it"))
            return 9;
        else if(language.equals("es"))
            return 10;
        else if(language.equals("sv"))
            return 11;
        else if(language.equals("pt"))
            return 12;
        else if(language.equals("no"))
            return 13;
        else if(language.equals("da"))
            return 14;
        else if(language.equals("fi"))
            return 15;
        else if(language.equals("ru"))
            return 17;
        else if(language.equals("pl"))
            return 18;
        else if(language.equals("id"))
            return 27;
        else if(language.equals("ar"))
            return 28;
        else if(language.equals("vi"))
            return 30;
        else if(language.equals("el"))
            return 25;
        else if(language.equals("tr"))
            return 16;
        else if(language.equals("cs"))
            return 22;
        else if(language.equals("hu"))
            return 19;
        else if(language.equals("ro"))
            return 21;
        else if(language.equals("sk"))
            return 23;
        else if(language.equals("hr"))
            return 24;
        else if(language.equals("sl"))
            return 20;
        else if(language.equals("th"))
            return 32;
        else if(language.equals("ms"))
            return 31;
        else if(language.equals("hi"))
            return 33;
        else
            return 5;
    }

    /**
     * Takes a plain language code, turns it into the list entry form for the current version and
     * makes that entry the selection. Under versions 0 and 1, "zh-CN" becomes "zh-CN-Hor", so the
     * horizontal variant is chosen; under 7 and 8 the plain code is used. An unknown code, or
     * Chinese or Japanese under any other version, leaves strLang empty. That value matches no
     * entry the init and add methods create, so the order is unchanged.
     */
    @Override
    public void setLatestUsedBasicLang(String lang) {

        String strLang = "";

        // The switch handles only the Chinese and Japanese codes, whose entry form depends on the
        // version.
        switch (LanguageSetting.mVersion) {
            case 0:
            case 1:
                if(lang.equals("zh-CN"))
                    strLang = "zh-CN-Hor";
                else if(lang.equals("zh-TW"))
                    strLang = "zh-TW-Hor";
                else if(lang.equals("ja"))
                    strLang = "ja-Hor";
                break;
            case 7:
            case 8:
                if(lang.equals("zh-CN"))
                    strLang = "zh-CN";
                else if(lang.equals("zh-TW"))
                    strLang = "zh-TW";
                else if(lang.equals("ja"))
                    strLang = "ja";
                break;
        }

        // This chain runs for every version. For a Chinese or Japanese code none of its tests
        // match, so the value set by the switch is kept; other codes map to themselves, e.g. "fr"
        // stays "fr".
        if(lang.equals("ko"))
            strLang = "ko";
        else if(lang.equals("en"))
            strLang = "en";
        else if(lang.equals("fr"))
            strLang = "fr";
        else if(lang.equals("de"))
            strLang = "de";
        else if(lang.equals("nl"))
            strLang = "nl";
        else if(lang.equals("it"))
            strLang = "it";
        else if(lang.equals("es"))
            strLang = "es";
        else if(lang.equals("sv"))
            strLang = "sv";
        else if(lang.equals("pt"))
            strLang = "pt";
        else if(lang.equals("no"))
            strLang = "no";
        else if(lang.equals("da"))
            strLang = "da";
        else if(lang.equals("fi"))
            strLang = "fi";
        else if(lang.equals("ru"))
            strLang = "ru";
        else if(lang.equals("pl"))
            strLang = "pl";
        else if(lang.equals("id"))
            strLang = "id";
        else if(lang.equals("ar"))
            strLang = "ar";
        else if(lang.equals("vi"))
            strLang = "vi";
        else if(lang.equals("el"))
            strLang = "el";
        else if(lang.equals("tr"))
            strLang = "tr";
        else if(lang.equals("cs"))
            strLang = "cs";
        else if(lang.equals("hu"))
            strLang = "hu";
        else if(lang.equals("ro"))
            strLang = "ro";
        else if(lang.equals("sk"))
            strLang = "sk";
        else if(lang.equals("hr"))
            strLang = "hr";
        else if(lang.equals("sl"))
            strLang = "sl";
        else if(lang.equals("th"))
            strLang = "th";
        else if(lang.equals("ms"))
            strLang = "ms";
        else if(lang.equals("hi"))
            strLang = "hi";

        // A code missing from the current list, such as "sv" after dictType 6, is ignored here
        // too.
        setLatestUsedLang(strLang);
    }

    /**
     * Returns the list entry form of a plain code without changing the selection. For example,
     * "ja" gives "ja-Hor" under version 1 and "ja" under version 8. Unlike setLatestUsedBasicLang,
     * versions other than 0, 1, 7 and 8 return "" at once, even for "en", and any unmatched code
     * also gives "".
     */
    @Override
    public String getLangStrUsedBasicLang(String lang) {

        String strLang = "";

        switch (LanguageSetting.mVersion) {
            case 0:
            case 1:
                if(lang.equals("zh-CN"))
                    return strLang = "zh-CN-Hor";
                else if(lang.equals("zh-TW"))
                    return strLang = "zh-TW-Hor";
                else if(lang.equals("ja"))
                    return strLang = "ja-Hor";
                // The break reaches the shared chain below only when the code was not Chinese or
                // Japanese.
                break;
            case 7:
            case 8:
                if(lang.equals("zh-CN"))
                    return strLang = "zh-CN";
                else if(lang.equals("zh-TW"))
                    return strLang = "zh-TW";
                else if(lang.equals("ja"))
                    return strLang = "ja";
                break;
            // Versions outside the four handled ones return here, before the shared chain.
            default:
                return strLang;
        }

        // Plain codes map to themselves, so "fr" under version 7 passes the switch and returns
        // "fr" here.
        if(lang.equals("ko"))
            return strLang = "ko";
        else if(lang.equals("en"))
            return strLang = "en";
        else if(lang.equals("fr"))
            return strLang = "fr";
        else if(lang.equals("de"))
            return strLang = "de";
        else if(lang.equals("nl"))
            return strLang = "nl";
        else if(lang.equals("it"))
            return strLang = "it";
        else if(lang.equals("es"))
            return strLang = "es";
        else if(lang.equals("sv"))
            return strLang = "sv";
        else if(lang.equals("pt"))
            return strLang = "pt";
        else if(lang.equals("no"))
            return strLang = "no";
        else if(lang.equals("da"))
            return strLang = "da";
        else if(lang.equals("fi"))
            return strLang = "fi";
        else if(lang.equals("ru"))
            return strLang = "ru";
        else if(lang.equals("pl"))
            return strLang = "pl";
        else if(lang.equals("id"))
            return strLang = "id";
        else if(lang.equals("ar"))
            return strLang = "ar";
        else if(lang.equals("vi"))
            return strLang = "vi";
        else if(lang.equals("el"))
            return strLang = "el";
        else if(lang.equals("tr"))
            return strLang = "tr";
        else if(lang.equals("cs"))
            return strLang = "cs";
        else if(lang.equals("hu"))
            return strLang = "hu";
        else if(lang.equals("ro"))
            return strLang = "ro";
        else if(lang.equals("sk"))
            return strLang = "sk";
        else if(lang.equals("hr"))
            return strLang = "hr";
        else if(lang.equals("sl"))
            return strLang = "sl";
        else if(lang.equals("th"))
            return strLang = "th";
        else if(lang.equals("ms"))
            return strLang = "ms";
        else if(lang.equals("hi"))
            return strLang = "hi";

        return strLang;
    }

    /**
     * Static check that a code belongs to the recognisable languages; it does not consult the
     * loaded list. Chinese and Japanese use substring tests, so "zh-TW-Ver" and plain "ja" both
     * match, while every other language needs an exact match. "ms" is not among them and returns
     * false, as does " fr" with a leading space. lang must be non-null.
     */
    public static boolean containsRecogLang(String lang) {
        return lang.contains("zh-TW") || lang.contains("zh-CN") || lang.contains("ja") || lang.equals
                ("ko")
                || lang.equals("en") || lang.equals("fr") || lang.equals("de") || lang.equals("nl")
                || lang.equals("it")
                || lang.equals("es") || lang.equals("sv") || lang.equals("pt") || lang.equals("no")
                || lang.equals("da")
                || lang.equals("fi") || lang.equals("ru") || lang.equals("pl") || lang.equals("id")
                || lang.equals("ar")
                || lang.equals("vi") || lang.equals("el") || lang.equals("tr") || lang.equals("cs")
                || lang.equals("hu")
                || lang.equals("ro") || lang.equals("sk") || lang.equals("hr") || lang.equals("sl")
                || lang.equals("th")
                || lang.equals("hi");
    }

}
