/*
 * Formats and parses times as yyyy-MM-dd HH:mm:ss in the device time zone, whole seconds only.
 */
package com.telvovex.posonline.szb.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    private static SimpleDateFormat format() {
        // A new formatter per call, since SimpleDateFormat is not safe to share between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static String getStringDate() {
        return getStringFromLong(System.currentTimeMillis());
    }

    public static String getStringFromLong(long millis) {
        return format().format(new Date(millis));
    }

    public static long getLongFromString1(String time) {
        try {
            return format().parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }

    // 服务器的时间形如 2017-01-01T12:00:00.123，去掉 T 和毫秒
    public static long convertTimeToLong(String time) {
        String t = time.replace("T", " ");
        // Strings of 19 characters or fewer pass through after the T swap; an unparseable one
        // raises IllegalArgumentException carrying the text.
        return getLongFromString1(t.length() > 19 ? t.substring(0, 19) : t);
    }
}
