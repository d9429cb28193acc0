package com.zenvetia.recognize;

import android.content.Context;

import java.util.ArrayList;

/**
 * Recognition and translation languages of the translation screen. A recognition language is
 * known by its code ("en", "zh-TW-Hor", "ja-Ver"...) and by its number, the OCR kernel's language
 * ID: the kernel number of the language (dictionaryaar RecogLangManager.getCurKernelLangID), with
 * 0x10000 added for horizontal and 0x40000 for vertical Chinese and Japanese (e.g. "zh-TW-Hor" is
 * 0x10001, "zh-TW-Ver" 0x40001, "en" 5). Translation languages use the plain codes ("zh-TW",
 * "en"). The list type is the engine mode: 6 is Baidu's list, anything else Google's full list.
 */
public class RecogLangManager {

	/**
	 * The order here is the order shown. Every Baidu code is also in this list, which
	 * getTranslationLanguageID searches for all list types.
	 */
	private static final String[] GOOGLE_TRANS_LANGS = {"en", "zh-TW", "zh-CN", "ja", "ko", "id", "fr", "de",
			"it", "es", "pt", "nl", "cs", "da", "fi", "hu", "no", "pl", "ro", "ru", "sk", "sv", "ar", "el", "vi", "tr",
			"sl", "hr", "th", "ms", "hi"};
	private static final String[] BAIDU_TRANS_LANGS = {"en", "zh-TW", "zh-CN", "ja", "ko", "fr", "de", "it", "es",
			"pt", "nl", "ru", "ar", "el", "th", "ms"};

	private static com.zenvetia.dictionaryaar.language.RecogLangManager recogList(Context context, int listType) {
		com.zenvetia.dictionaryaar.language.RecogLangManager manager =
				new com.zenvetia.dictionaryaar.language.RecogLangManager(context);
		// Any list type other than 6 builds the Google list, 0.
		manager.initRecogLanguage(listType == 6 ? 6 : 0);
		return manager;
	}

	/** The recognition language codes of a list, in list order. */
	public static ArrayList<String> getRecognizeLanguageIDs(Context context, int listType) {
		return new ArrayList<String>(recogList(context, listType).getCurShowListIdOrder());
	}

	/** Display name of a recognition language code. */
	public static String getRecognizeLanguage(Context context, String recogLangId) {
		// Names come from list 0; a code with no name there is returned as it is.
		String name = recogList(context, 0).getLangString(recogLangId);
		return name == null ? recogLangId : name;
	}

	/** The number (OCR kernel language ID) of a recognition language code. */
	public static int getRecognizeLanguageNumber(String recogLangId) {
		int kernelId = com.zenvetia.dictionaryaar.language.RecogLangManager.getCurKernelLangID(recogLangId);
		// Only kernels 1 to 3 get the flag, and any code not ending "-Ver" counts as horizontal.
		// Kernel 1 gives 0x10001, or 0x40001 for "-Ver"; "en", kernel 5, stays 5.
		if (kernelId >= 1 && kernelId <= 3)
			return (recogLangId.endsWith("-Ver") ? 0x40000 : 0x10000) | kernelId;
		return kernelId;
	}

	/**
	 * The recognition language of a number as {code, display name}. vertical 0 asks for the
	 * vertical and 1 for the horizontal form of Chinese and Japanese; -1 keeps the number's own.
	 * A bare kernel number of those languages gives the horizontal form; an unknown number gives
	 * the list's first language.
	 */
	public static String[] changeRecognizeLanguage(Context context, int recogLangNumber, int listType, int vertical) {
		ArrayList<String> ids = getRecognizeLanguageIDs(context, listType);
		String code = null;
		for (String id : ids) {
			if (getRecognizeLanguageNumber(id) == recogLangNumber) {
				code = id;
				break;
			}
		}
		// Second pass compares the low 16 bits against non-vertical codes, so a bare 1 finds
		// "zh-TW-Hor" (0x10001 & 0xFFFF = 1).
		if (code == null) {
			for (String id : ids) {
				if (!id.endsWith("-Ver") && (getRecognizeLanguageNumber(id) & 0xFFFF) == (recogLangNumber & 0xFFFF)) {
					code = id;
					break;
				}
			}
		}
		// An empty list would throw IndexOutOfBoundsException here.
		if (code == null)
			code = ids.get(0);
		// For example 0x10001 with vertical 0 gives "zh-TW-Ver". Codes without a suffix, such as
		// "en", are unchanged.
		if (vertical == 0 && code.endsWith("-Hor"))
			code = code.replace("-Hor", "-Ver");
		else if (vertical == 1 && code.endsWith("-Ver"))
			code = code.replace("-Ver", "-Hor");
		return new String[]{code, getRecognizeLanguage(context, code)};
	}

	/** The translation language codes of a list, in list order. */
	public static ArrayList<String> getTranslationLanguageIDs(int listType) {
		ArrayList<String> ids = new ArrayList<String>();
		for (String id : listType == 6 ? BAIDU_TRANS_LANGS : GOOGLE_TRANS_LANGS)
			ids.add(id);
		return ids;
	}

	/** Display name of a translation language code; an unknown code is returned as it is. */
	public static String getTranslationLanguage(Context context, String transLangId) {
		// These three take translation names instead of recognition-list names.
		if ("zh-TW".equals(transLangId))
			return context.getString(R.string.Lang_Trans_Lang_Traditional_Chinese);
		if ("zh-CN".equals(transLangId))
			return context.getString(R.string.Lang_Trans_Lang_Simplified_Chinese);
		if ("ja".equals(transLangId))
			return context.getString(R.string.Lang_Trans_Lang_Japanese);
		return getRecognizeLanguage(context, transLangId);
	}

	/** The translation language code of a display name, or null if no language has that name. */
	public static String getTranslationLanguageID(Context context, String transLang) {
		// Searches the Google list whatever the list type, and the first matching name wins.
		for (String id : GOOGLE_TRANS_LANGS)
			if (getTranslationLanguage(context, id).equals(transLang))
				return id;
		return null;
	}
}
