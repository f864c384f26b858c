package welnevan.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DateUtils {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared static instance serves all
     * callers.
     */
    private static final DateTimeFormatter FORMATTER_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter FORMATTER_SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 86,400,000 ms per day, which still fits in an int.
     */
    private static final int DAY_MILLS = 1000 * 60 * 60 * 24;

    /**
     * format local date time.
     * @param localDateTime local date time.
     */
    public static String formatTime(final LocalDateTime localDateTime) {
        if (null == localDateTime) {
            return null;
        }
        return FORMATTER_MILLIS.format(localDateTime);
    }

    /**
     * 根据时间戳和时区转换为格式化的时间字符串
     *
     * @param timestamp 时间戳
     * @param zoneId 时区
     * @return 格式化后的时间字符串
     */
    public static String formatTime(long timestamp, ZoneId zoneId) {
        // A null zone falls back to the system default. For example, 0 in UTC gives "1970-01-01
        // 00:00:00.000".
        return FORMATTER_MILLIS.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId == null ? ZoneId.systemDefault() : zoneId));
    }

    /**
     * format local date time.
     * @param localDateTime local date time.
     */
    public static String formatTime2(final LocalDateTime localDateTime) {
        if (null == localDateTime) {
            return null;
        }
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime);
    }

    public static String formatTime(long timestamp, String timeZoneId, String pattern) {
        // 创建 Instant 对象
        Instant instant = Instant.ofEpochMilli(timestamp);
        // 创建时区对象
        ZoneId zoneId = ZoneId.of(timeZoneId);
        // 转换为 LocalDateTime 对象
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zoneId);

        // 定义日期时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, Locale.US);

        // 格式化日期时间
        return localDateTime.format(formatter);
    }

    /**
     * get start of day timestamp mills
     *
     * @return timestamp mills.
     */
    public static long getStartOfDayTimestamp() {
        ZoneId zoneId = ZoneId.systemDefault();
        // Both the current date and its start of day use the system default zone.
        LocalDate currentDate = LocalDate.now();
        ZonedDateTime startOfDay = currentDate.atStartOfDay(zoneId);
        return startOfDay.toInstant().toEpochMilli();
    }

    /**
     * get day stamp
     *
     * @param millTimestamp mills stamp
     * @return long
     */
    public static long getDayStamp(long millTimestamp) {
        // Integer division counts whole days since the epoch on a UTC basis, e.g. 86,400,000 gives
        // 1. Negative input truncates toward zero.
        return millTimestamp / DAY_MILLS;
    }

    /**
     * 将日期字符串转换为秒级时间戳，解析失败时返回默认值
     *
     * @param dateStr yyyy-MM-dd HH:mm:ss
     * @return 时间戳
     */
    public static long getTimeStampSecond(String dateStr) {
        try {
            // The text is read in the system default zone. Any failure, including null input,
            // returns the fixed fallback below instead of throwing.
            return LocalDateTime.parse(dateStr, FORMATTER_SECOND)
                    .atZone(ZoneId.systemDefault())
                    .toEpochSecond();
        } catch (Exception e) {
            log.error("Cannot get time stamp string, the invalid date format is yyyy-MM-dd HH:mm:ss, please check!");
            return 1577808000L;
        }
    }

    /**
     * sleep a period time for thread
     * @param mills milliseconds
     */
    public static void sleep(int mills) {
        try {
            // An interrupt is logged and kept set for the caller, and the method then returns early.
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            log.error("Sleep error ", e);
            Thread.currentThread().interrupt();
        }
    }
}
