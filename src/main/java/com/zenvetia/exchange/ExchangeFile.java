/*
 * Converts between the app's word entries (DictWordField) and a protobuf bookmark file. init
 * stores the platform name, the OS release, the app label and a version string in static fields.
 * createFile stamps each item with those values, maps the dictionary name to an enum and writes
 * the whole message to a path. readFile parses such a file back, drops one item type, turns enums
 * back into display names and language names into short codes, and normalises the time text. init
 * must run before createFile, because createFile reads the fields that init sets.
 */
package com.zenvetia.exchange;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.zenvetia.exchange.BookmarkProtos.Bookmarks.Item;
import com.zenvetia.exchange.BookmarkProtos.Bookmarks.Item.Dictionary;
import com.zenvetia.exchange.BookmarkProtos.Bookmarks.Item.Type;
import com.zenvetia.worldpenscan.model.DictWordField;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ExchangeFile {
	private static final boolean DEBUG = false;
	private static String TAG = "ExchangeFile";
	/**
	 * Written as the version of every item that createFile produces; readFile never reads it back.
	 */
	private static final int VERSION_2 = 100;
	private static String platform;
	private static String OS;
	private static String appVersion;
	private static String appName;
	/**
	 * Kept from init for the life of the process; in this class only init reads it.
	 */
	private static Context mContext;
	
	public static void init(Context context){
		mContext = context;
		PackageInfo pi = null;
		ApplicationInfo pkgi = null;
		PackageManager pm = mContext.getPackageManager();
		try {
			// Both lookups use this app's own package name, so the results describe the running
			// app itself.
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			pkgi = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Example: a versionName of "2.1" and a build date text D give "2.1.D".
		appVersion = "" + pi.versionName + "." + Utility.getBuildDate();
		appName = (String) pm.getApplicationLabel(pkgi);
		
		//obtain OS verison
		OS = Build.VERSION.RELEASE;
		
		//obtain platform
		platform = "Android";
	}

	public static void createFile(String file, ArrayList<DictWordField> wordFields){
		BookmarkProtos.Bookmarks.Builder bookmarks = BookmarkProtos.Bookmarks.newBuilder();
		for(DictWordField wordField:wordFields){
			
			// An empty or null time is filled in on the caller's own DictWordField object, so that
			// entry keeps the current date after the call returns.
			if(wordField.createTime == null || wordField.createTime.length() == 0)
				wordField.createTime = Utility.getCurrentDate();
			if(wordField.lastUsedTime == null || wordField.lastUsedTime.length() == 0)
				wordField.lastUsedTime = Utility.getCurrentDate();
				
				
			// Every item repeats the same platform, OS, app version and app name from init, and
			// both times pass through Utility.convertDateToUtcTime before they are stored.
			bookmarks.addItem(
	        	BookmarkProtos.Bookmarks.Item.newBuilder().setVersion(VERSION_2).setPlatform(platform).setOS(OS)
	        	.setAppVerison(appVersion).setAppName(appName).setDictionary(convertDictionary(wordField.searchEngine))
	        	.setSrcLang(wordField.dataLang).setDstLang(wordField.transLang).setOriginalData(wordField.data)
	        	.setTranslatedData(wordField.trans).setDictContent(wordField.webContent)
	        	.setIdentify(wordField.id).setCreateTime(Utility.convertDateToUtcTime(wordField.createTime))
	        	.setLastUsedTime(Utility.convertDateToUtcTime(wordField.lastUsedTime))
	        	.build()
	        );
		}
		// An empty list still builds and writes a message that has no items.
		BookmarkProtos.Bookmarks mBookmarks = bookmarks.build();
        writeFile(mBookmarks, file);
	}
	
	/**
	 * Matching ignores case and looks for a substring, and the first match in this order wins.
	 * "nornenor" also maps to YIXING, and both "dreye" and "dr.eye" map to DREYE. Any name that
	 * matches nothing becomes NONE, and dictionary must not be null.
	 */
	private static Dictionary convertDictionary(String dictionary){
		Dictionary dict = Dictionary.NONE;
        if(dictionary.toLowerCase().contains("google"))
        	dict = Dictionary.GOOGLE;
        else if(dictionary.toLowerCase().contains("baidu"))
        	dict = Dictionary.BAIDU;
        else if(dictionary.toLowerCase().contains("bing"))
        	dict = Dictionary.BING;
        else if(dictionary.toLowerCase().contains("yahoo"))
        	dict = Dictionary.YAHOO;
        else if(dictionary.toLowerCase().contains("zenvetia"))
        	dict = Dictionary.ZENVETIA;
        else if(dictionary.toLowerCase().contains("yixing") || dictionary.toLowerCase().contains("nornenor"))
        	dict = Dictionary.YIXING;
        else if(dictionary.toLowerCase().contains("collins"))
        	dict = Dictionary.COLLINS;
        else if(dictionary.toLowerCase().contains("dreye"))
        	dict = Dictionary.DREYE;
        else if(dictionary.toLowerCase().contains("dr.eye"))
        	dict = Dictionary.DREYE;
        else if(dictionary.toLowerCase().contains("stardict"))
        	dict = Dictionary.STARDICT;
        else if(dictionary.toLowerCase().contains("lingoes"))
        	dict = Dictionary.LINGOES;
        return dict;
	}
	
	/**
	 * The reverse mapping gives display names; NONE or any value not listed gives an empty string.
	 * A round trip can change the text: "Dr.Eye" maps to DREYE and comes back as "Dreye", and
	 * "nornenor" comes back as "Yixing".
	 */
	private static String convertDictionary(Dictionary dictionary){
		String dict = "";
        if(dictionary == Dictionary.GOOGLE)
        	dict = "Google";
        else if(dictionary == Dictionary.BAIDU)
        	dict = "BaiDu";
        else if(dictionary == Dictionary.BING)
        	dict = "Bing";
        else if(dictionary == Dictionary.YAHOO)
        	dict = "Yahoo";
        else if(dictionary == Dictionary.ZENVETIA)
        	dict = "Zenvetia";
        else if(dictionary == Dictionary.YIXING)
        	dict = "Yixing";
        else if(dictionary == Dictionary.COLLINS)
        	dict = "Collins";
        else if(dictionary == Dictionary.DREYE)
        	dict = "Dreye";
        else if(dictionary == Dictionary.STARDICT)
        	dict = "StarDict";
        else if(dictionary == Dictionary.LINGOES)
        	dict = "Lingoes";
        return dict;
	}
	
	private static void writeFile(BookmarkProtos.Bookmarks mBookmarks, String file){
		File mFile = new File(file);
		try {
			// A missing file is created first, and FileOutputStream truncates an existing one, so
			// the file ends up holding only this message.
			if(!mFile.exists())
				mFile.createNewFile();
			FileOutputStream out = new FileOutputStream(mFile);
			mBookmarks.writeTo(out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps an English language name to a short code by exact, case-sensitive match; countryName
	 * must not be null.
	 */
	public static String convertCountryName(String countryName){
		String country = "";
		if(countryName.equals("Afrikaans")){
			country = "af";//Afrikaans (South Africa)
		}else if(countryName.equals("Albanian")){
			country = "sq";//Albanian (Albania)
		}else if(countryName.equals("Armenian")){
			country = "hy";//Armenian (Armenia)
		}else if(countryName.equals("Basque")){
			country = "eu";//Basque (Spain)
		}else if(countryName.equals("Azerbaijani")){
			country = "az";//Azerbaijani (Azerbaijan)
		}else if(countryName.equals("Belarusian")){
			country = "be";//Belarusian (Belarus)
		}else if(countryName.equals("Bulgarian")){
			country = "bg";//Bulgarian (Bulgaria)
		}else if(countryName.equals("Catalan")){
			country = "ca";//Catalan (Spain)
		}else if(countryName.equals("Croatian")){
			country = "hr";//Croatian (Croatia)
		}else if(countryName.equals("Czech")){
			country = "cs";//Czech (Czech Republic)
		}else if(countryName.equals("Estonian")){
			country = "et";//Estonian (Estonia)
		}else if(countryName.equals("Filipino")){
			country = "tl";//Filipino (Philippines)
		}else if(countryName.equals("Galician")){
			country = "gl";//Galician (Spain)
		}else if(countryName.equals("Georgian")){
			country = "ka";//Georgian (Georgia)
		}else if(countryName.equals("Greek")){
			country = "el";//Greek (Greece)
		}else if(countryName.equals("Haitian Creole")){
			country = "ht";//Haitian Creole 
		}else if(countryName.equals("Hindi")){
			country = "hi";//Hindi (India)
		}else if(countryName.equals("Hungarian")){
			country = "hu";//Hungarian (Hungary)
		}else if(countryName.equals("Icelandic")){
			country = "is";//Icelandic (Iceland)
		}else if(countryName.equals("Indonesian")){
			country = "id";//Indonesian (Indonesia)
		}else if(countryName.equals("Irish")){
			country = "ga";//Irish (Ireland)
		}else if(countryName.equals("Latin")){
			country = "la";//Latin
		}else if(countryName.equals("Latvian")){
			country = "lv";//Latvian (Latvia)
		}else if(countryName.equals("Lithuanian")){
			country = "lt";//Lithuanian (Lithuania)
		}else if(countryName.equals("Macedonian")){
			country = "mk";//Macedonian (Macedonia)
		}else if(countryName.equals("Malay")){
			country = "ms";//Malay (Malaysia)
		}else if(countryName.equals("Maltese")){
			country = "mt";//Maltese (Malta)
		}else if(countryName.equals("Romanian")){
			country = "ro";//Romanian (Romania)
		}else if(countryName.equals("Serbian")){
			country = "sr";//Serbian (Serbia)
		}else if(countryName.equals("Slovak")){
			country = "sk";//Slovak (Slovakia)
		}else if(countryName.equals("Slovenian")){
			country = "sl";//Slovenian (Slovenia)
		}else if(countryName.equals("Swahili")){
			country = "sw";//Swahili (Kenya)
		}else if(countryName.equals("Thai")){
			country = "th";//Thai (Thailand)
		}else if(countryName.equals("Turkish")){
			country = "tr";//Turkish (Turkey)
		}else if(countryName.equals("Ukrainian")){
			country = "uk";//Ukrainian (Ukraine)
		}else if(countryName.equals("Vietnamese")){
			country = "vi";//Vietnamese (Vietnam)
		}else if(countryName.equals("Welsh")){
			country = "cy";//Welsh (United Kingdom)
		}else{
			// Any name not listed passes through with every "-Ver" and "-Hor" removed. For
			// example, "ja-Hor" becomes "ja", and "Latin-Ver" becomes "Latin" rather than "la",
			// because the matching runs before the stripping.
			String countryName_temp = countryName.replace("-Ver", "");
			countryName_temp = countryName_temp.replace("-Hor", "");
			country = countryName_temp;
		}
		// This logs on every call; DEBUG does not gate it.
		Log.d(TAG, "CountryName = " + countryName + " ==> CountryCode = " + country);
		return country;
	}
	
	/**
	 * Returns an empty list, never null, when the file is missing or cannot be parsed, because the
	 * IOException is only printed and mBookmarks stays null.
	 */
	public static ArrayList<DictWordField> readFile(String file){
		BookmarkProtos.Bookmarks mBookmarks = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			mBookmarks = BookmarkProtos.Bookmarks.parseFrom(fis);
			
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<DictWordField> wordFields = new ArrayList<DictWordField>();
		
		if(mBookmarks != null){
			for(Item item: mBookmarks.getItemList()){
				DictWordField wordField;
				// Items whose type has the same enum name as Type.valueOf(2) are left out of the
				// result entirely.
				if(item.getType().name().equals(Type.valueOf(2).name()))
					continue;
				wordField = new DictWordField();
				// The stored identify is not read back; each imported entry gets a fresh id from
				// Utility.getUniqueID(10).
				wordField.id = Utility.getUniqueID(10);
				wordField.data = item.getOriginalData();
				// Language names pass through convertCountryName, so "Greek" in the file is stored
				// as "el".
				wordField.dataLang = convertCountryName(item.getSrcLang());
				wordField.trans = item.getTranslatedData();
				wordField.transLang = convertCountryName(item.getDstLang());
				// The enum becomes a display name such as "BaiDu", or an empty string for NONE.
				wordField.searchEngine = convertDictionary(item.getDictionary());
				wordField.webContent = item.getDictContent();
				
				// Time text that contains "-" is read as the output format. Text that contains
				// "e", "E" or "." is sent through the UTC correction. Any other text is copied
				// unchanged.
				if(item.getCreateTime() == null || item.getCreateTime().length() ==0){
					// With no stored time, the entry falls back to
					// Utility.getStandardTimeFormat().
					wordField.createTime = Utility.getStandardTimeFormat();
				}else {
					String date = item.getCreateTime();
					// The order of the checks matters: text containing both "-" and "E" takes this
					// first branch.
					if(date.contains("-")){
						wordField.createTime	= Utility.getStandardTimeFormatFromOutputTimeFormat(date);
					}else if(date.contains("e") || date.contains("E")){
						wordField.createTime	= Utility.correctWrongUTCTimeToStandardTimeFormat(date);
					}else if(date.contains(".") || date.contains(".")){
						wordField.createTime	= Utility.correctWrongUTCTimeToStandardTimeFormat(date);
					}else{
						wordField.createTime = item.getCreateTime();
					}
				}
				
				// Protobuf string getters return an empty string rather than null for unset
				// fields, so the length test is what catches a missing time.
				if(item.getLastUsedTime() == null || item.getLastUsedTime().length() ==0){
					// Without its own time, lastUsedTime copies the createTime resolved above,
					// including that fallback.
					wordField.lastUsedTime = wordField.createTime;
				}else {
					String date = item.getLastUsedTime();
					if(date.contains("-")){
						wordField.lastUsedTime = Utility.getStandardTimeFormatFromOutputTimeFormat(date);
					}else if(date.contains("e") || date.contains("E")){
						wordField.lastUsedTime = Utility.correctWrongUTCTimeToStandardTimeFormat(date);
					}else if(date.contains(".") || date.contains(".")){
						wordField.lastUsedTime = Utility.correctWrongUTCTimeToStandardTimeFormat(date);
					}else{
						wordField.lastUsedTime = item.getLastUsedTime();
					}
				}
				
				// Every imported entry has useLocalTTS set to 0, since the file carries no such
				// field.
				wordField.useLocalTTS = 0;
				wordFields.add(wordField);
			}
		}
		return wordFields; 
	}
}
