package com.priveren.bp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * "yyyy-MM-dd HH:mm:ss" in local time to milliseconds; 0 when the text does not parse.
     */
    public static long dateToStamp(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String stampToDate(long stamp, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(stamp));
    }

    /**
     * Zero-padded yyyy-MM-dd, e.g. 1985, 3, 7 gives "1985-03-07".
     */
    public static String getBirthday(int year, int month, int day) {
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    /**
     * Day of the week of a "yyyy-MM-dd" date, Monday 1 to Sunday 7; 0 when the text does not
     * parse.
     */
    public static int dayForWeek(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (ParseException e) {
            return 0;
        }
        // Calendar counts Sunday 1 to Saturday 7.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return day == 0 ? 7 : day;
    }
}
