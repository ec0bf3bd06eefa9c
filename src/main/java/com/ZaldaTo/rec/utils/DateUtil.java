/*
 * Converts epoch times, durations and date strings with SimpleDateFormat and java.sql.Timestamp,
 * and maps a month and day to a sign name from a lookup table. Each method builds its own
 * formatter; only getNowDate writes the shared static field, and it holds the class lock while
 * doing so.
 */
package com.ZaldaTo.rec.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {
    public static final String DEF_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String YMD_FORMAT = "yyyy-MM-dd";
    public static final String YMDHMS_FORMAT = "yyyy-MM-dd_HHmmss";
    private static SimpleDateFormat sdf = null;

    public static String formatDate(long time, String format) {
        if (format == null || format.length() <= 0) {
            format = DEF_FORMAT;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // A value up to Integer.MAX_VALUE is taken as seconds and scaled to milliseconds, so 1,000
        // becomes 1,000,000 ms; larger values pass through as milliseconds.
        return dateFormat.format(time <= Integer.MAX_VALUE ? 1000 * time : time);
    }

    public static String formatSec(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        // GMT keeps the local offset out, so the millisecond count prints as an elapsed time;
        // counts of 24 hours or more wrap back past zero.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(ms);
    }

    public static String formatTime(long countTime) {
        // Each unit subtracts the larger units already counted, so 3,723,000 ms gives h=1, m=2,
        // s=3 and "01:02:03". Whole days are dropped from the text, and under one hour the result
        // is only "MM:SS".
        long d = countTime / (24 * 60 * 60 * 1000);
        long h = countTime / (60 * 60 * 1000) - 24 * d;
        long m = countTime / (60 * 1000) - 24 * d * 60 - 60 * h;

        long s = countTime / 1000 - 24 * d * 60 * 60 - 60 * h * 60 - 60 * m;
        String str = "";
        if (h > 0) {
            if (h < 10) {
                str += "0" + h;
            } else {
                str += h;
            }
            str += ":";

            if (m < 10) {
                str += "0" + m;
            } else {
                str += m;
            }
            str += ":";

            if (s < 10) {
                str += "0" + s;
            } else {
                str += s;
            }
        } else {
            if (m < 10) {
                str += "0" + m;
            } else {
                str += m;
            }
            str += ":";

            if (s < 10) {
                str += "0" + s;
            } else {
                str += s;
            }
        }
        return str;
    }

    public static String getDateFormat(long countTime, String format) {
        Date date = new Date(countTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    public static synchronized String getNowDate(String format) {
        Date date = new Date();
        if (format.length() <= 0) {
            format = DEF_FORMAT;
        }
        sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    private static final int dayArr[] = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private static final String constellationArr[] = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};

    public static String getStarByMonthAndDay(int month, int day) {
        // dayArr holds the day each month's later sign starts. For month 1 and day 25, 25 is not
        // below 20, so index 1 is used. The repeated last entry covers late December. Month must
        // be 1 to 12.
        if (day < dayArr[month - 1])
            return constellationArr[month - 1];
        else
            return constellationArr[month];
    }

    public static Date strToDate(String dateStr){
        SimpleDateFormat format=new SimpleDateFormat(DEF_FORMAT);
        Date date=null;
        try {
            date=format.parse(dateStr);
        } catch (ParseException e) {
            // On a parse failure the method returns null.
            e.printStackTrace();
        }
        return date;
    }

    public static Long strToTimestamp(String strDate) {
        java.sql.Timestamp time=new java.sql.Timestamp(System.currentTimeMillis());
        try {
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form; if it throws, the
            // current time is returned.
            time=java.sql.Timestamp.valueOf(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time.getTime();
    }

    public static String videoUploadSec(long second){
        SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日   HH:mm");
        return format.format(second*1000);
    }

}
