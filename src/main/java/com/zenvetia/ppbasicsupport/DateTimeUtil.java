package com.zenvetia.ppbasicsupport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The class of date time util.
 *
 */
public class DateTimeUtil {
    /**
     * Define the log tag
     */
    private final static String TAG = DateTimeUtil.class.getSimpleName();

    /**
     * Gets the current unix time.
     * <p>
     *
     * @return The current unix time.
     */
    public static long getCurrentUnixTime() {
        // Returns milliseconds, not seconds. Every other method here takes and returns this
        // millisecond scale.
        return System.currentTimeMillis();
    }

    /**
     * Gets the current date with specified pattern and time zone.
     *
     * @param pattern  The pattern.
     * @param timeZone The time zone.
     * @return The date in string.
     */
    public static String getCurrentDate(String pattern, TimeZone timeZone) {
        // Locale.US keeps month and day names and digits the same whatever the device locale is. A
        // new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Gets the current date with specified pattern in UTC time zone.
     *
     * @param pattern The pattern.
     * @return The date in string.
     */
    public static String getCurrentDate(String pattern) {
        // Defaults to UTC, not the device zone, so the same instant gives the same text on every
        // device.
        return getCurrentDate(pattern, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Changes the date format
     *
     * @param date              The date.
     * @param inputPattern      The input pattern.
     * @param inputTimeZone     The input time zone.
     * @param transformPattern  The transform pattern.
     * @param transformTimeZone The transform time zone.
     * @return The transformed date in string.
     * @throws ParseException
     */
    public static String changeDateFormat(String date, String inputPattern,
                                          TimeZone inputTimeZone,
                                          String transformPattern, TimeZone transformTimeZone) throws ParseException {
        SimpleDateFormat inDateFormat = new SimpleDateFormat(inputPattern, Locale.US);
        inDateFormat.setTimeZone(inputTimeZone);
        SimpleDateFormat outDateFormat = new SimpleDateFormat(transformPattern, Locale.US);
        outDateFormat.setTimeZone(transformTimeZone);

        // parse() reads from the start of the string and ignores any trailing text. A string that
        // does not match inputPattern throws ParseException to the caller.
        return outDateFormat.format(inDateFormat.parse(date));
    }

    /**
     * Changes the date format with specified pattern and in UTC time zone.
     *
     * @param date             The date.
     * @param inputPattern     The input pattern.
     * @param transformPattern The transform pattern.
     * @return The transformed date in string.
     * @throws ParseException
     */
    public static String changeDateFormat(String date, String inputPattern, String transformPattern) throws ParseException {
        return changeDateFormat(date, inputPattern, TimeZone.getTimeZone("UTC"), transformPattern, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Converts string to unix time.
     *
     * @param date    The date.
     * @param pattern The pattern.
     * @return The unix time of the date, or 0 if it could not be parsed.
     * @throws ParseException
     */
    public static long convertStringToUnixTime(String date, String pattern) throws ParseException {
        SimpleDateFormat outDateFormat = new SimpleDateFormat(pattern, Locale.US);
        // The text is read as UTC, so a date-only pattern gives UTC midnight. For example,
        // "19700102" with "yyyyMMdd" gives 86400000.
        outDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = outDateFormat.parse(date);
        if (d == null) {
            return 0;
        } else {
            return d.getTime();
        }
    }

    /**
     * Converts date to string in specified pattern and time zone.
     *
     * @param date     The date.
     * @param pattern  The pattern.
     * @param timeZone The time zone.
     * @return The date in string.
     */
    public static String convertDateToString(Date date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Converts date to string in specified pattern and UTC time zone.
     *
     * @param date    The date.
     * @param pattern The pattern.
     * @return The date in string.
     */
    public static String convertDateToString(Date date, String pattern) {
        return convertDateToString(date, pattern, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Converts unix time to string in specified pattern and time zone.
     *
     * @param unixTime The unix time.
     * @param pattern  The pattern.
     * @param timeZone The time zone.
     * @return The date in string.
     */
    public static String convertUnixTimeToString(long unixTime, String pattern, TimeZone timeZone) {
        // unixTime is in milliseconds, matching Date(long).
        return convertDateToString(new Date(unixTime), pattern, timeZone);
    }

    /**
     * Converts unix time to string in specified pattern and UTC time zone.
     *
     * @param unixTime The unix time.
     * @param pattern  The pattern.
     * @return The date in string.
     */
    public static String convertUnixTimeToString(long unixTime, String pattern) {
        return convertUnixTimeToString(unixTime, pattern, TimeZone.getTimeZone("UTC"));
    }
}
