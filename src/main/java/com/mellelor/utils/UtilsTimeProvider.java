/*
 * Works out the bounds of days, weeks, months, quarters and years as epoch milliseconds, using the
 * device's default time zone and calendar, and formats timestamps as text. Each kind of bound has
 * one core method that takes a timestamp and an offset in whole units. The other variants pass
 * now() or an offset of zero, and the tail of the class only adds more names for them. A start is
 * 00:00:00.000 of the first day. Day, month, quarter and year ends are 23:59:59.999 of the last
 * day, so a start and end pair brackets the whole period inclusively. Week and quarter ends are
 * built from the matching start computation.
 */
package com.mellelor.utils;

import app.posservice.app.R;

import com.mellelor.App;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class UtilsTimeProvider {

    public static long getDayStart(int dayOffset) {
        return getDayStartOffset(now(), dayOffset);
    }

    public static long getDayStartOf(long timestamp) {
        return getDayStartOffset(timestamp, 0);
    }

    /**
     * The offset counts calendar days rather than 24-hour spans, because it is added before the
     * clock is reset. For example, 14:30:25.123 with offset -1 gives 00:00:00.000 of the previous
     * day.
     */
    public static long getDayStartOffset(long timestamp, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // Milliseconds are reset on their own because the six-argument set below writes only year
        // through second.
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding DAY_OF_MONTH rolls over month and year ends, so the last day of a month plus one
        // becomes the first of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0
        );

        return calendar.getTimeInMillis();
    }

    public static long getDayStartNow() {
        return getDayStart(0);
    }

    public static long getDayEnd(int dayOffset) {
        return getDayEndOffset(now(), dayOffset);
    }

    public static long getDayEndOf(long timestamp) {
        return getDayEndOffset(timestamp, 0);
    }

    /**
     * Follows the same steps as getDayStartOffset, but fills in 23:59:59 and 999 ms, the last
     * millisecond of the shifted day.
     */
    public static long getDayEndOffset(long timestamp, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                23,
                59,
                59
        );

        return calendar.getTimeInMillis();
    }

    public static long getDayEndNow() {
        return getDayEnd(0);
    }

    public static long getWeekStart(int weekOffset) {
        return getWeekStartAt(now(), weekOffset);
    }

    public static long getWeekStartOf(long startOfTime) {
        return getWeekStartAt(startOfTime, 0);
    }

    public static long getWeekStartAt(long timestamp, int weekOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MILLISECOND, 0);
        // The first weekday comes from the calendar's default locale, so a week starts on Sunday
        // or Monday depending on the device.
        int firstDayOfWeek = calendar.getFirstDayOfWeek();

        // Идем в прошлое к первому дню недели
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            // This takes at most six steps back. A Thursday, with Monday as the first day, takes
            // three steps.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        // Сдвигаем на нужное количество недель
        calendar.add(Calendar.DAY_OF_MONTH, 7 * weekOffset);

        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0
        );

        return calendar.getTimeInMillis();
    }

    public static long getWeekStartNow() {
        return getWeekStart(0);
    }

    public static long getWeekEnd(int weekOffset) {
        return getWeekEndAt(now(), weekOffset);
    }

    public static long getWeekEndOf(long timestamp) {
        return getWeekEndAt(timestamp, 0);
    }

    public static long getWeekEndAt(long timestamp, int weekOffset) {
        Calendar calendar = Calendar.getInstance();
        // Starts from the week start, so the offset and the locale's first weekday apply in the
        // same way. Six days forward is the last day of that week.
        calendar.setTimeInMillis(getWeekStartAt(timestamp, weekOffset));
        calendar.add(Calendar.DAY_OF_MONTH, 6);

        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR, 23);

        return calendar.getTimeInMillis();
    }

    public static long getWeekEndNow() {
        return getWeekEnd(0);
    }

    public static long getMonthStart(int monthOffset) {
        return getMonthStartAt(now(), monthOffset);
    }

    public static long getMonthStartOf(long timestamp) {
        return getMonthStartAt(timestamp, 0);
    }

    public static long getMonthStartAt(long timestamp, int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding months clamps a day past the end of the new month, so the 31st moving into a
        // 30-day month lands on the 30th. This has no effect here because the day is then set to
        // 1.
        calendar.add(Calendar.MONTH, monthOffset);
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                1,
                0,
                0,
                0
        );
        return calendar.getTimeInMillis();
    }

    public static long getMonthStartNow() {
        return getMonthStart(0);
    }

    public static long getMonthEnd(int monthOffset) {
        return getMonthEndOffset(now(), monthOffset);
    }

    public static long getMonthEndOf(long timestamp) {
        return getMonthEndOffset(timestamp, 0);
    }

    public static long getMonthEndOffset(long timestamp, int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.add(Calendar.MONTH, monthOffset);
        // getActualMaximum is read after the month shift, so it gives the length of the target
        // month. February gives 28, or 29 in a leap year.
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                23,
                59,
                59
        );
        return calendar.getTimeInMillis();
    }

    public static String getMonthNameOf(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return getMonthName(calendar.get(Calendar.MONTH));
    }

    /**
     * Expects a Calendar month number, where 0 is January, and picks that entry from the localized
     * name array. The modulo wraps larger numbers, so 12 maps back to the first entry of a
     * twelve-item array. If there are no names, the number itself is returned as text.
     */
    public static String getMonthName(int monthNumber) {

        String[] monthLocales = App.getAppResources().getStringArray(R.array.arr_month_name);

        if (monthLocales != null && monthLocales.length > 0) {
            return monthLocales[monthNumber % monthLocales.length];

        } else {
            return String.valueOf(monthNumber);
        }
    }

    public static long getMonthEndNow() {
        return getMonthEnd(0);
    }

    public static long getQuarterStart(int quarterOffset) {
        return getQuarterStartAt(now(), quarterOffset);
    }

    public static long getQuarterStartAt(long timestamp, int quarterOffset) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MILLISECOND, 0);
        // Walks back one month at a time to the first month of the quarter, taking at most two
        // steps. May steps once to April.
        while (true) {
            int month = calendar.get(Calendar.MONTH);
            if (month == Calendar.JANUARY ||
                    month == Calendar.APRIL ||
                    month == Calendar.JULY ||
                    month == Calendar.OCTOBER) {
                break;
            }
            calendar.add(Calendar.MONTH, -1);
        }
        // A May timestamp with offset 1 gives July, and with offset -1 gives January, before the
        // day is set to the 1st.
        calendar.add(Calendar.MONTH, quarterOffset * 3);

        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                1,
                0,
                0,
                0
        );

        return calendar.getTimeInMillis();
    }

    public static long getQuarterStartNow() {
        return getQuarterStart(0);
    }

    public static long getQuarterEnd(int quarterOffset) {
        return getQuarterEndAt(now(), quarterOffset);
    }

    public static long getQuarterEndAt(long timestamp, int quarterOffset) {

        Calendar calendar = Calendar.getInstance();
        // The quarter start plus two months is the first day of the quarter's last month, for
        // example April 1 becomes June 1. Its month end, June 30 23:59:59.999, is the last
        // millisecond of the quarter.
        calendar.setTimeInMillis(getQuarterStartAt(timestamp, quarterOffset));
        calendar.add(Calendar.MONTH, 2);
        calendar.setTimeInMillis(getMonthEndOf(calendar.getTimeInMillis()));

        return calendar.getTimeInMillis();
    }

    public static long getQuarterEndNow() {
        return getQuarterEnd(0);
    }

    public static long getYearStart(int yearOffset) {
        return getYearStartAt(now(), yearOffset);
    }

    public static long getYearStartAt(long timestamp, int yearOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.YEAR, yearOffset);
        calendar.set(
                calendar.get(Calendar.YEAR),
                0, // Set first month of year
                1, // Set first day of month
                0,
                0,
                0
        );

        return calendar.getTimeInMillis();
    }

    public static long getYearStartNow() {
        return getYearStart(0);
    }

    public static long getYearEnd(int yearOffset) {
        return getYearEndAt(now(), yearOffset);
    }

    /**
     * December always has 31 days, so the fixed month 11 and day 31 give the last day of any year
     * without asking the calendar.
     */
    public static long getYearEndAt(long timestamp, int yearOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.YEAR, yearOffset);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(
                calendar.get(Calendar.YEAR),
                11, // Set last month of year
                31, // Set last day of month
                23,
                59,
                59
        );
        return calendar.getTimeInMillis();
    }

    public static long getYearEndNow() {
        return getYearEnd(0);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getNowSeconds() {
        // Integer division drops the leftover milliseconds.
        return now() / 1000;
    }

    public static long getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken at the current instant, so it includes daylight saving time when
        // active. A zone two hours ahead of UTC gives 7200000.
        return tz.getOffset(now());
    }

    public static long getTimeZoneOffsetSeconds() {
        return getTimeZoneOffset() / 1000;
    }

    public static String formatDateTimeShort(Long timestamp) {
        // A null timestamp gives the literal text "null" instead of throwing, and the formatters
        // below do the same.
        if (timestamp == null) {
            return "null";
        }

        Date date = new Date(timestamp);
        // The output is day.month.year followed by hour-minute in parentheses. The US locale keeps
        // the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy(HH-mm)", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * Example: 01.01 - 07.01
     */
    public static String formatDateRange(Long timestamp) {
        if (timestamp == null) {
            return "null";
        }

        Date startDate = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());

        // The second date is the last day of the week containing timestamp. For a mid-week
        // timestamp, the range therefore covers only the rest of that week.
        long startWeek = UtilsTimeProvider.getWeekEndOf(timestamp);
        Date endDate = new Date(startWeek);

        return format.format(startDate) + " - " + format.format(endDate);
    }

    public static String formatDateTime(Long timestamp) {
        if (timestamp == null) {
            return "null";
        }

        Date date = new Date(timestamp);
        // Z appends the zone's numeric offset, such as +0200.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatUtcTimestamp(Long timestamp) {
        if (timestamp == null) {
            return "null";
        }

        // The input is in seconds, not milliseconds. The milliseconds text is a fixed .000Z
        // because whole seconds carry no fraction, and the zone is forced to UTC so the trailing Z
        // holds.
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Every method from here to the end only delegates to a method above under another name, with
     * the same result.
     */
    public static long getDayStart() {
        return getDayStartNow();
    }

    public static long getDayEnd() {
        return getDayEndNow();
    }

    public static long dayStart(int dayOffset) {
        return getDayStart(dayOffset);
    }

    /**
     * The int overload treats its argument as a day offset, so getDayStartAt(1) is the start of
     * tomorrow.
     */
    public static long getDayStartAt(int dayOffset) {
        return getDayStart(dayOffset);
    }

    /**
     * The long overload treats its argument as a timestamp, so getDayStartAt(1L) is the start of
     * the day containing epoch millisecond 1, not tomorrow.
     */
    public static long getDayStartAt(long timestamp) {
        return getDayStartOf(timestamp);
    }

    public static long toDayStart(long timestamp) {
        return getDayStartOf(timestamp);
    }

    public static long dayEnd(int dayOffset) {
        return getDayEnd(dayOffset);
    }

    public static long getDayEndAt(int dayOffset) {
        return getDayEnd(dayOffset);
    }

    public static long startOfDay(long timestamp) {
        return getDayStartOf(timestamp);
    }

    public static long endOfDay(long timestamp) {
        return getDayEndOf(timestamp);
    }

    public static long toDayEnd(long timestamp) {
        return getDayEndOf(timestamp);
    }

    public static long todayStart() {
        return getDayStartNow();
    }

    public static long getTodayStart() {
        return getDayStartNow();
    }

    public static long todayEnd() {
        return getDayEndNow();
    }

    public static long getTodayEnd() {
        return getDayEndNow();
    }

    public static long weekStart() {
        return getWeekStartNow();
    }

    public static long getThisWeekStart() {
        return getWeekStartNow();
    }

    public static long weekEnd() {
        return getWeekEndNow();
    }

    public static long getThisWeekEnd() {
        return getWeekEndNow();
    }

    public static long monthStart() {
        return getMonthStartNow();
    }

    public static long getThisMonthStart() {
        return getMonthStartNow();
    }

    public static long monthEnd() {
        return getMonthEndNow();
    }

    public static long getThisMonthEnd() {
        return getMonthEndNow();
    }

    public static long getMonthEndAt(int monthOffset) {
        return getMonthEnd(monthOffset);
    }

    public static long quarterStart() {
        return getQuarterStartNow();
    }

    public static long quarterEnd() {
        return getQuarterEndNow();
    }

    public static long yearStart() {
        return getYearStartNow();
    }

    public static long yearEnd() {
        return getYearEndNow();
    }

    public static String monthName(long timestamp) {
        return getMonthNameOf(timestamp);
    }

    public static String weekLabel(long timestamp) {
        return formatDateRange(timestamp);
    }

    /** Server time in seconds, used when the server did not send its own. */
    public static long getServerTime() {
        return getNowSeconds();
    }

    /** A date in seconds, as the ISO UTC text the server uses. */
    public static String formatDate(long seconds) {
        return formatUtcTimestamp(seconds);
    }
}
