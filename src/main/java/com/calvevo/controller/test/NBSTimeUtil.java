package com.calvevo.controller.test;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * @description 时间戳格式化工具类，格式化结果也用于文件名，不含 ':' 和 '/'
 */
public class NBSTimeUtil {
    // 精确到毫秒，如 20240102_030405_678
    private static final DateTimeFormatter TIMESTAMP_MSEC_FORMATTER = DateTimeFormat.forPattern("yyyyMMdd_HHmmss_SSS");
    // 精确到秒，如 20240102_030405
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
    // 加上年份后的 logcat 时间戳，如 2024-01-02 03:04:05.678
    private static final DateTimeFormatter YEAR_TIMESTAMP_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static String formatTimeStampMsec(long ms) {
        return TIMESTAMP_MSEC_FORMATTER.print(ms);
    }

    public static String formatTimeStamp(long ms) {
        return TIMESTAMP_FORMATTER.print(ms);
    }

    /**
     * 给 logcat 的时间戳 "MM-dd HH:mm:ss.SSS" 加上年份（同 NBSLogCatTrack）
     */
    public static String addYearToTimestamp(String timestamp) {
        return DateTime.now().year().getAsString() + "-" + timestamp;
    }

    /**
     * 带年份的时间戳与任务开始时间（毫秒）之差，单位毫秒
     */
    public static long getDeltaTime(long taskStart, String yearTimestamp) {
        return YEAR_TIMESTAMP_FORMATTER.parseMillis(yearTimestamp) - taskStart;
    }
}
