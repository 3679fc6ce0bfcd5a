/*
 * Thin date helpers over Commons Lang for formatting, parsing and day starts.
 */
package com.x.base.core.project.tools;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateTools {

    private DateTools() {
    }

    public static String format(Date date, String pattern) {
        return DateFormatUtils.format(date, pattern);
    }

    public static Date parse(String str, String pattern) throws Exception {
        // Throws if str does not match pattern.
        return DateUtils.parseDate(str, pattern);
    }

    /** The start of the day of date, moved by days days. */
    public static Date floorDate(Date date, int days) {
        // E.g. 2024-01-02 10:15 with days 1 gives 2024-01-03 00:00, in the default time zone.
        return DateUtils.addDays(DateUtils.truncate(date, Calendar.DATE), days);
    }
}
