package com.cytario.actransit.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting with SimpleDateFormat patterns, in Locale.US so that AM/PM and day
 * names read and compare the same on every device. Times are in the device's zone unless a method
 * says otherwise. Text that does not parse gives null, or itself unchanged where a String is
 * reformatted (e.g. a schedule time already cut to "HH:mm").
 */
public class DateUtility {

    /**
     * A trailing "Z" (UTC) is read as "+0000" when the pattern ends with the zone letter Z.
     */
    private static Date parse(String value, String pattern, TimeZone timeZone) {
        if (value == null) return null;
        if (pattern.endsWith("Z") && (value.endsWith("Z") || value.endsWith("z")))
            value = value.substring(0, value.length() - 1) + "+0000";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reformats value, e.g. "20200704 14:05" from "yyyyMMdd HH:mm" to "hh:mm a" gives "02:05 PM".
     */
    public static String convertDateToString(String value, String inPattern, String outPattern) {
        Date date = convertStringToDate(value, inPattern);
        return date == null ? value : convertDateToString(date, outPattern);
    }

    public static String convertDateToString(Date date, String outPattern) {
        return new SimpleDateFormat(outPattern, Locale.US).format(date);
    }

    public static Date convertStringToDate(String value, String pattern) {
        return parse(value, pattern, TimeZone.getDefault());
    }

    public static Date convertStringFormatsToDate(String value, String pattern) {
        return convertStringToDate(value, pattern);
    }

    /**
     * @return date cut to what pattern keeps, e.g. "MM-dd-yyyy" drops the time of day
     */
    public static Date convertDateToDate(Date date, String pattern) {
        return convertStringToDate(convertDateToString(date, pattern), pattern);
    }

    /**
     * @return whole minutes from start to end, negative when end is earlier; 0 if either is null
     */
    public static long getDateDifferenceInMinutes(Date start, Date end) {
        return start == null || end == null ? 0 : (end.getTime() - start.getTime()) / 60000;
    }

    public static Date getCurrentDate(String pattern) {
        return convertDateToDate(new Date(), pattern);
    }

    /**
     * @return now as "yyyy-MM-dd'T'HH:mm:ss", the form of report times sent to and read from the server
     */
    public static String getCurrentDateTimeyyyyMMddTHHmmss() {
        return convertDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * @return now as {date, time} in the two patterns
     */
    public static String[] getCurrentDateAndTimeWithFormat(String datePattern, String timePattern) {
        Date now = new Date();
        return new String[]{convertDateToString(now, datePattern), convertDateToString(now, timePattern)};
    }

    /**
     * @param dateTime a form's date and time joined, "MM-dd-yyyy" + "hh:mm:ss a"
     * @return it as "yyyy-MM-dd'T'HH:mm:ss" for the server
     */
    public static String getSelectedDateTimeInMMddyyyyhhmmssa(String dateTime) {
        return convertDateToString(dateTime, "MM-dd-yyyyhh:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Reads value as UTC (or by its own zone, when the pattern has one) and writes it in the
     * device's zone.
     */
    public static String utcTolocal(String inPattern, String outPattern, String value) {
        Date date = parse(value, inPattern, TimeZone.getTimeZone("UTC"));
        return date == null ? value : convertDateToString(date, outPattern);
    }

    /**
     * Reads value as a time of the device's zone and reformats it.
     */
    public static String tolocal(String inPattern, String outPattern, String value) {
        return convertDateToString(value, inPattern, outPattern);
    }

    /**
     * @return whether date is a real "MM-dd-yyyy" date, e.g. "07-04-2020" but not "20/4/2020"
     */
    public static boolean isValidFormatForReports(String date) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return date != null && format.parse(date, position) != null && position.getIndex() == date.length();
    }
}
