/*
 * Static helpers convert Dates to and from a 14-digit sortable text form, overwrite or shift
 * calendar fields, compare and subtract dates, and turn GMT text into local wall-clock text. Each
 * helper is independent and keeps no state between calls, building a fresh GregorianCalendar or
 * SimpleDateFormat in the JVM default time zone and locale on every call. Most helpers return
 * null, false or 0 for a null date. addToDate and isBetween have no null check.
 */
package com.tordavan.android.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Public, non-final and int: one day is 86,400,000 ms, which still fits in an int. The
     * constants build on each other, so a change to the minute value carries into the hour and day
     * values.
     */
    public static int MILLIS_IN_ONE_MINUTE = 1000 * 60;
    public static int MILLIS_IN_ONE_HOUR   = MILLIS_IN_ONE_MINUTE * 60;
    public static int MILLIS_IN_ONE_DAY    = MILLIS_IN_ONE_HOUR * 24;

    /**
     * Year down to second, all zero-padded, so string order matches time order and the text can be
     * compared or sorted as plain text.
     */
    private static final String _SQLITE_DATE_FORMAT = "yyyyMMddHHmmss";

    public static String dateToSqlite(Date date) {
        String result = null;

        if (date != null) {
            // A new formatter is made per call because SimpleDateFormat keeps internal state and
            // cannot be shared across threads. Locale.US keeps the digits ASCII, and formatting
            // uses the default time zone.
            result = new SimpleDateFormat(_SQLITE_DATE_FORMAT, Locale.US).format(date);
        }
        return result;
    }

    public static Date dateFromSqlite(String sqliteDate) throws ParseException {
        Date result = null;

        if (!StringUtils.isBlank(sqliteDate)) {
            // Parsing uses the default time zone, so text written by dateToSqlite in another zone
            // reads back shifted. Blank input gives null rather than an exception.
            result = new SimpleDateFormat(_SQLITE_DATE_FORMAT, Locale.US).parse(sqliteDate);
        }

        return result;
    }

    public static Date setDate(Date date, int year, int month, int day) {
        Date result = null;

        if (date != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            // MONTH is zero-based (0 is January), and the calendar is lenient, so out-of-range
            // values roll over: month 1 with day 30 becomes a day in March. The time of day is
            // kept from the input.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            result = cal.getTime();
        }

        return result;
    }

    public static Date setTime(Date date, int hour, int minute,
                               int second, int millisecond) {
        Date result = null;

        if (date != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            // HOUR_OF_DAY takes 0 to 23. Leniency rolls overflow into the date, so hour 24 gives
            // midnight of the next day. The year, month and day are kept from the input.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MILLISECOND, millisecond);
            result = cal.getTime();
        }

        return result;
    }

    /**
     * Every field is set, so a null date (as for "no filter date") still gives the date asked for.
     */
    public static Date setDateTime(Date date, int year, int month, int day,
                                   int hour, int minute, int second, int millisecond) {
        Calendar cal = new GregorianCalendar();
        if (date != null) {
            cal.setTime(date);
        }

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal.getTime();
    }

    public static Date addMillisToDate(Date date, int milliseconds) {
        // Each addXToDate wrapper passes one non-zero amount to addToDate, so negative values
        // subtract and the rules of addToDate apply.
        return addToDate(date, milliseconds, 0, 0, 0, 0, 0, 0);
    }

    public static Date addSecondsToDate(Date date, int seconds) {
        return addToDate(date, 0, seconds, 0, 0, 0, 0, 0);
    }

    public static Date addMinutesToDate(Date date, int minutes) {
        return addToDate(date, 0, 0, minutes, 0, 0, 0, 0);
    }

    public static Date addHoursToDate(Date date, int hours) {
        return addToDate(date, 0, 0, 0, hours, 0, 0, 0);
    }

    public static Date addDaysToDate(Date date, int days) {
        return addToDate(date, 0, 0, 0, 0, days, 0, 0);
    }

    public static Date addMonthsToDate(Date date, int months) {
        return addToDate(date, 0, 0, 0, 0, 0, months, 0);
    }

    public static Date addYearsToDate(Date date, int years) {
        return addToDate(date, 0, 0, 0, 0, 0, 0, years);
    }

    public static Date addToDate (Date date, int milliseconds, int seconds,
                                  int minutes, int hours, int days,
                                  int months, int years) {
        Calendar result = new GregorianCalendar();
        // Unlike the set helpers, there is no null guard here. Adds run from the smallest unit to
        // the largest, and each add clamps the day of month: January 31 plus one month gives the
        // last day of February.
        result.setTime(date);
        result.add(Calendar.MILLISECOND, milliseconds);
        result.add(Calendar.SECOND, seconds);
        result.add(Calendar.MINUTE, minutes);
        result.add(Calendar.HOUR_OF_DAY, hours);
        result.add(Calendar.DATE, days);
        result.add(Calendar.MONTH, months);
        result.add(Calendar.YEAR, years);

        return result.getTime();
    }

    public static boolean isBetween(Date startDate, Date endDate, Date checkDate) {
        // Both ends are excluded, so a checkDate equal to startDate or endDate gives false. Any
        // null argument throws.
        return checkDate.after(startDate) && checkDate.before(endDate);
    }

    public static boolean isToday(Date date) {
        return isSameDate(new Date(), date);
    }

    public static boolean isSameDate(Date date1, Date date2) {
        boolean result = false;

        if ((date1 != null) && (date2 != null)) {
            Calendar theDate1 = new GregorianCalendar();
            theDate1.setTime(date1);

            Calendar theDate2 = new GregorianCalendar();
            theDate2.setTime(date2);

            // Fields are read in the default time zone, so two instants on the same UTC day can
            // compare as different dates. If either date is null, the result stays false.
            if ( (theDate1.get(Calendar.YEAR) == theDate2.get(Calendar.YEAR))
                    && (theDate1.get(Calendar.MONTH) == theDate2.get(Calendar.MONTH))
                    && (theDate1.get(Calendar.DAY_OF_MONTH) == theDate2.get(Calendar.DAY_OF_MONTH)) ) {
                result = true;
            }
            else {
                result = false;
            }
        }

        return result;
    }

    public static int dateDiff(Date date1, Date date2, int calendarUnit) {
        int result = 0;

        if ( (date1 != null) && (date2 != null) ) {
            Calendar cal1 = new GregorianCalendar();
            cal1.setTime(date1);

            Calendar cal2 = new GregorianCalendar();
            cal2.setTime(date2);

            // Subtracts raw field values, not elapsed time: with Calendar.MONTH, the last day of
            // January against the first of February gives -1 after one day. Across years the field
            // wraps, so December against January gives 11. The sign is date1 minus date2.
            result = cal1.get(calendarUnit) - cal2.get(calendarUnit);
        }

        return result;
    }

    public static long dateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long result = 0L;

        if ( (date1 != null) && (date2 != null) && (timeUnit != null) ) {
            // The opposite sign from the int overload: the result is date2 minus date1. convert
            // truncates, so 90 minutes in HOURS gives 1. A null argument gives 0.
            result = timeUnit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
        }

        return result;
    }

    public static long getDiffMillis() {
        // The offset, including any daylight saving, is taken at the fixed instant passed in, not
        // at the current time, so every call returns the same value.
        return TimeZone.getDefault().getOffset(15L);
    }

    public static int getHoursOffsetFromGMTDate() {
        // Integer division drops part-hour offsets: a zone at +5:30 gives 5.
        return TimeZone.getDefault().getOffset(15L) / MILLIS_IN_ONE_HOUR;
    }

    public static String getLocalStringForGMTDate(String gmtDateString, DateFormat df) {
        String s="";

        try {
            // This changes the caller's DateFormat for good: it stays set to GMT after the call.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date gmtDate = df.parse(gmtDateString);
            // Parse as GMT, add the local offset for that instant, then format in GMT again. The
            // text comes out as local wall-clock time: with a +2 h zone, 10:00 becomes 12:00.
            long millis = gmtDate.getTime() + TimeZone.getDefault().getOffset(gmtDate.getTime());

            s = df.format(new Date(millis));
        }
        catch (ParseException pe) {
            // unparseable input yields an empty string
        }

        return s;
    }
}
