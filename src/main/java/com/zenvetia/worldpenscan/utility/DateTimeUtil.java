/*
 * Static time helpers that return epoch milliseconds, either from the current clock or by parsing
 * a string with a caller-supplied pattern.
 */
package com.zenvetia.worldpenscan.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

	public static long getCurrentUnixTime() 
	{
		return System.currentTimeMillis();
	}
	
	public static long convertStringToUnixTime(String time, String format) throws ParseException 
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		// Parsing in UTC with the US locale makes the result independent of the device's time zone
		// and language.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    Date date = null;
	     
	    date = sdf.parse(time);
	    long unixtime = (date == null) ? 0 : date.getTime();
		 
		return unixtime;
	}
}
