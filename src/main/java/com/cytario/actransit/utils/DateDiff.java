package com.cytario.actransit.utils;

import java.util.Date;

/**
 * The device time in the form of prediction times, for minute differences against them.
 */
public class DateDiff {

    /**
     * @return now as "yyyyMMdd HH:mm"
     */
    public static String getCurrentDate() {
        return DateUtility.convertDateToString(new Date(), "yyyyMMdd HH:mm");
    }
}
