/*
 * Formats dates for the JSON that XBRL files are made from: getTimeStr gives the yyyy-MM-dd text
 * of a posting date, and getDateString formats a date in the pattern its caller names.
 */
package kd.fi.evp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description 日期格式化工具类
 */
public class DateFomatUtils {

    /**
     * 日期转为 yyyy-MM-dd 文本
     */
    public static String getTimeStr(Date date) {
        return getDateString(date, "yyyy-MM-dd");
    }

    /**
     * 日期按给定格式转为文本
     */
    public static String getDateString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
