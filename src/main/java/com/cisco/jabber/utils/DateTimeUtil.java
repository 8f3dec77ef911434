/*
 * Turns epoch-millisecond timestamps and calendars into display strings. Recent days get a
 * relative label (today, yesterday or a weekday name), and other days get a date in the device's
 * locale format. It also formats clock times, durations and chat timestamps. formatTimestamp feeds
 * formatRelativeDate, which compares only year, month and day against calendars built from the
 * start of the current day and falls back to formatDate for anything else. Dates and times are
 * formatted by Android's DateFormat helpers for the given context.
 */
package com.cisco.jabber.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.cisco.im.intune.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

    /**
     * A null time zone uses the device default, the same zone getDayStart uses for the reference
     * days.
     */
    public static String formatTimestamp(Context context, long when, TimeZone timeZone) {
        Calendar thenTm = (timeZone == null) ? Calendar.getInstance() : Calendar.getInstance(timeZone);
        thenTm.setTimeInMillis(when);
        return formatRelativeDate(context, thenTm, timeZone);
    }

    /**
     * Comparisons use GregorianCalendars holding only year, month and day, so the time of day
     * never affects which label is chosen.
     */
    public static String formatRelativeDate(Context context, Calendar thenTm, TimeZone timeZone) {

        Calendar nowTm = getDayStart(timeZone);

        Calendar thenCal = new GregorianCalendar(thenTm.get(Calendar.YEAR), thenTm.get(Calendar.MONTH),
                thenTm.get(Calendar.DATE));

        Calendar nowCal = new GregorianCalendar(nowTm.get(Calendar.YEAR), nowTm.get(Calendar.MONTH),
                nowTm.get(Calendar.DATE));

        // Yesterday and the week boundary are each derived from a fresh day start, and
        // Calendar.add rolls across month and year ends: 1 March minus one day gives the last day
        // of February.
        Calendar yesterTm = getDayStart(timeZone);
        yesterTm.add(Calendar.DATE, -1);
        Calendar yesterCal = new GregorianCalendar(yesterTm.get(Calendar.YEAR), yesterTm.get(Calendar.MONTH),
                yesterTm.get(Calendar.DATE));

        Calendar weekTm = getDayStart(timeZone);
        weekTm.add(Calendar.DATE, -7);
        Calendar weekCal = new GregorianCalendar(weekTm.get(Calendar.YEAR), weekTm.get(Calendar.MONTH),
                weekTm.get(Calendar.DATE));

        if (nowCal.compareTo(thenCal) == 0) {
            return context.getString(R.string.today);
        }
        if (yesterCal.compareTo(thenCal) == 0) {
            return context.getString(R.string.yesterday);
        }
        // Both bounds are strict, so only dates 2 to 6 days ago get a weekday name. On the 10th,
        // the 4th to the 8th qualify, while the 3rd and older, and any future date, fall through
        // to formatDate.
        if (thenCal.after(weekCal) && thenCal.before(yesterCal)) {
            int firstDayOfWeek = nowTm.getFirstDayOfWeek();
            int dayOfWeek = thenCal.get(Calendar.DAY_OF_WEEK);
            return context.getString(getWeekdayStringRes(dayOfWeek));
        }
        return (formatDate(context, thenTm.getTimeInMillis()));
    }

    /**
     * @return format duration for time
     */
    public static String formatDuration(long seconds) {
        // Peels off whole hours, then whole minutes. For example, 3725 gives 1 hour, leaves 125,
        // which gives 2 minutes and 5 seconds, so the result is "01:02:05". Hours are not capped
        // at 24, and above 99 the hour field grows past two digits.
        int hour = 0;
        int minute = 0;
        if (seconds >= 3600) {
            hour = (int) (seconds / 3600);
            seconds = seconds - hour * 3600;
        }
        if (seconds >= 60) {
            minute = (int) (seconds / 60);
            seconds = seconds - minute * 60;
        }
        int second = (int) seconds;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Clears the time-of-day fields of the current moment; callers read only year, month and day
     * from the result.
     */
    private static Calendar getDayStart(TimeZone timeZone) {
        Calendar day = (timeZone == null) ? Calendar.getInstance() : Calendar.getInstance(timeZone);
        day.clear(Calendar.HOUR);
        day.clear(Calendar.MINUTE);
        day.clear(Calendar.SECOND);
        day.clear(Calendar.HOUR_OF_DAY);
        return day;
    }

    public static String getDayOfMonth() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public static String getCurrentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public static String formatDate(Context context, long whenMills)
    {
        return formatDateOnly(context, whenMills);
    }

    /**
     * Maps Calendar DAY_OF_WEEK constants to weekday string resources; any other value yields 0.
     */
    private static int getWeekdayStringRes(int value) {
        switch (value) {
            case Calendar.SUNDAY:
                return R.string.sunday;
            case Calendar.MONDAY:
                return R.string.monday;
            case Calendar.TUESDAY:
                return R.string.tuesday;
            case Calendar.WEDNESDAY:
                return R.string.wednesday;
            case Calendar.THURSDAY:
                return R.string.thursday;
            case Calendar.FRIDAY:
                return R.string.friday;
            case Calendar.SATURDAY:
                return R.string.saturday;
        }
        return 0;
    }

    public static String formatDateOnly(Context context, long when) {
        Date whenDate = new Date(when);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(whenDate);
    }

    public static String formatDateAndTime(Context context, long when) {
        // Joins the locale date and the locale time with a single space.
        return String.format("%s %s", formatDateOnly(context, when), formatTimeOnly(context, when));
    }

    public static String formatTimeOnly(Context context, long when) {
        Date date = new Date(when);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        return timeFormat.format(date);
    }

    public static String formatTime(Context context, long timestamp)
    {
        return formatTimeOnly(context, timestamp);
    }

    /**
     * A timestamp from today shows only its clock time; other days keep the relative label or
     * date. Today is detected by comparing against the localized today string.
     */
    public static String formatChatTimestamp(Context context, long when) {
        final String today = context.getString(R.string.today);
        String timestamp = formatTimestamp(context, when, null);
        if (today.equals(timestamp)) {
            return formatTime(context, when);
        }
        return timestamp;
    }
}
