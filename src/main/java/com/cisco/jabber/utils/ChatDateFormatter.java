package com.cisco.jabber.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.cisco.im.intune.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utility for formatting message dates in a user-friendly way.
 * <p/>
 * A date can be formatted like "Today", "Yesterday", "Monday", ... "07/01/2016" ...
 * <p/>
 * Dates are formatted based on the current system local date
 */
public final class ChatDateFormatter {

    /**
     * Same as formatRelativeDateInZone with the system default time zone.
     */
    public static String formatRelativeDate(Context context, long dateInMillis) {
        return formatRelativeDateInZone(context, dateInMillis, null);
    }

    /**
     * Formats the given date as follows:
     * Today, Yesterday, "Week day name", full format date
     * <p/>
     * Example:
     * Today, Yesterday, Monday, 07/16/2017
     *
     * @param context      context
     * @param dateInMillis date to format in milliseconds
     * @param tzCurrent    timezone to be used instead of current defined by system
     * @return formatted date according to two rules: <p/>
     *         <p>1) if the date is not older one week [ Today, Yesterday, Week day name ]<p/>
     *         <p>2) otherwise provide full date representation according to user's locale</p>
     */
    public static String formatRelativeDateInZone(Context context, long dateInMillis, TimeZone tzCurrent) {

        String dateString;

        // A null tzCurrent means the system default zone. The message's year, month and day are
        // read in this zone, so one instant can fall on different days in different zones.
        Calendar messageCalendar;
        if (tzCurrent == null) {
            messageCalendar = Calendar.getInstance();
        } else {
            messageCalendar = Calendar.getInstance(tzCurrent);
        }
        // Only YEAR, MONTH and DAY_OF_MONTH are read from these calendars below, so time-of-day
        // fields never affect the result.
        messageCalendar.setTimeInMillis(dateInMillis);      // special cal to be formatted

        dateString = formatRelativeCalendar(context, messageCalendar, tzCurrent);

        return dateString;
    }

    /**
     * Only YEAR, MONTH and DAY_OF_MONTH are read from these calendars below, so time-of-day fields
     * never affect the result.
     */
    public static String formatRelativeCalendar(Context context,
                                                Calendar messageCalendar, TimeZone tzCurrent) {

        Calendar currentCalendar = startOfDayCalendar(tzCurrent);       // special cal containing the current time

        // dates set to start of the day
        Calendar messageDateOnly = new GregorianCalendar(
                messageCalendar.get(Calendar.YEAR),
                messageCalendar.get(Calendar.MONTH),
                messageCalendar.get(Calendar.DAY_OF_MONTH));

        // All day-only calendars are built the same way, as midnight of the given date, so
        // compareTo returning 0 means the same calendar date.
        Calendar currentlDateOnly = new GregorianCalendar(
                currentCalendar.get(Calendar.YEAR),
                currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH));

        Calendar yesterDayOnly = startOfDayCalendar(tzCurrent);     // special cal for yesterday time
        // add() rolls over month and year, e.g. March 1 becomes the last day of February.
        yesterDayOnly.add(Calendar.DATE, -1);

        Calendar yesterDayDateOnly = new GregorianCalendar(
                yesterDayOnly.get(Calendar.YEAR),
                yesterDayOnly.get(Calendar.MONTH),
                yesterDayOnly.get(Calendar.DAY_OF_MONTH));


        // week definition is dynamic, based on the current day.
        Calendar oneWeekAgoDateOnly = startOfDayCalendar(tzCurrent);

        // The lower bound is exactly seven days before today, with no week-start adjustment.
        // Example: today is Wed 10th, so the bound is Wed 3rd; only the 4th to the 8th (strictly
        // after the bound, strictly before yesterday) get day names, and the 3rd gets a full date.
        oneWeekAgoDateOnly.add(Calendar.DATE, -7);
        GregorianCalendar oneWeekAgoShiftedToFirstDayOfWeek =
                new GregorianCalendar(
                        oneWeekAgoDateOnly.get(Calendar.YEAR),
                        oneWeekAgoDateOnly.get(Calendar.MONTH),
                        oneWeekAgoDateOnly.get(Calendar.DAY_OF_MONTH));

        // operating with user's time zone
        String stringToShow = null;

        // Today and yesterday are tested before the day-name range, and yesterday is also excluded
        // from that range by before().
        if (currentlDateOnly.compareTo(messageDateOnly) == 0) {
            // current date
            stringToShow = context.getString(R.string.today);
        } else if (yesterDayDateOnly.compareTo(messageDateOnly) == 0) {
            // yesterday
            stringToShow = context.getString(R.string.yesterday);
        } else if (messageDateOnly.after(oneWeekAgoShiftedToFirstDayOfWeek)
                && messageDateOnly.before(yesterDayDateOnly)) {
            // week day name (if not older than one week and not equal today or yesterday)

            int value = currentCalendar.getFirstDayOfWeek();

            // this is in {1, 7} range and not depend on locale
            value = messageDateOnly.get(Calendar.DAY_OF_WEEK);

            // DAY_OF_WEEK is always 1..7 here, so the -1 result is never passed to getString.
            int weekDayResID = weekdayStringRes(value);
            stringToShow = context.getString(weekDayResID);

        } else {
            // in all other cases this is just full date
            stringToShow = formatDate(context, messageCalendar.getTimeInMillis());
        }

        return stringToShow;
    }

    /**
     * Current time in the given or default zone with hour, minute and second cleared; milliseconds
     * are left, which is harmless because callers read only date fields.
     */
    private static Calendar startOfDayCalendar(TimeZone tzCurrent) {
        Calendar startOfDay;

        if (tzCurrent == null) {
            startOfDay = Calendar.getInstance();
        } else {
            startOfDay = Calendar.getInstance(tzCurrent);
        }

        // this resets time information to start of day (hours, minutes, seconds)
        // time of the day does not matter in this case
        startOfDay.clear(Calendar.HOUR);
        startOfDay.clear(Calendar.MINUTE);
        startOfDay.clear(Calendar.SECOND);
        startOfDay.clear(Calendar.HOUR_OF_DAY);

        return startOfDay;
    }

    /**
     * Format date with the locale's short date format, for example: 05/08/2016
     *
     * @param context      context
     * @param dateInMillis date to format in millis
     * @return date in the locale's short date format
     */
    public static String formatDate(Context context, long dateInMillis) {
        // Uses the user's locale short date format and the default time zone.
        Date messageDate = new Date(dateInMillis);
        return DateFormat.getDateFormat(context).format(messageDate);
    }

    /**
     * @param dayOfWeek index of the day (the range is [1-7], see {@link Calendar} class)
     * @return string resource ID for given day of week or -1 if provided parameter is out of range
     */
    private static int weekdayStringRes(int dayOfWeek) {
        //1 == Sunday
        int weekDayResID = -1;


        // Any value outside 1..7 falls through and returns -1, which is not a valid resource ID.
        switch (dayOfWeek) {

            case 1:
                weekDayResID = R.string.sunday;
                break;
            case 2:
                weekDayResID = R.string.monday;
                break;
            case 3:
                weekDayResID = R.string.tuesday;
                break;
            case 4:
                weekDayResID = R.string.wednesday;
                break;
            case 5:
                weekDayResID = R.string.thursday;
                break;
            case 6:
                weekDayResID = R.string.friday;
                break;
            case 7:
                weekDayResID = R.string.saturday;
                break;
        }

        return weekDayResID;
    }

    /**
     * Format date and time
     * For:
     * - Today: only time
     * - past date: date + time
     *
     * @param context      context
     * @param dateInMillis date to format in millis
     * @return time only if the date is today, otherwise relative date and time
     */
    public static String formatDateAndTime(Context context, long dateInMillis) {
        // "Today" is detected by comparing with the localized string, so this depends on
        // formatRelativeDate returning exactly R.string.today. Example: a message from yesterday
        // gives "Yesterday 11:23 AM".
        String dateString = formatRelativeDate(context, dateInMillis);

        String timeStringOnly = formatTime(context, dateInMillis);

        if (context.getString(R.string.today).equals(dateString)) {
            dateString = timeStringOnly;
        } else {
            dateString += " " + timeStringOnly;
        }

        return dateString;

    }

    /**
     * Format time with the locale's time format, for example: 11:23 AM
     *
     * @param context      context
     * @param dateInMillis date (time) to format in millis
     * @return time in the locale's time format
     */
    public static String formatTime(Context context, long dateInMillis) {
        Date messageDate = new Date(dateInMillis);
        return DateFormat.getTimeFormat(context).format(messageDate);
    }

    /**
     * Format date or time
     * For:
     * - Today: only time
     * - past date: relative date only
     *
     * @param context      context
     * @param dateInMillis date to format in millis
     * @return time only if the date is today, otherwise relative date
     */
    public static String formatDateOrTime(Context context, long dateInMillis) {
        // Same string comparison as formatDateAndTime: today shows only the time, any other day
        // shows only the relative date.
        String dateString = context.getString(R.string.today);
        String relativeString = ChatDateFormatter.formatRelativeDate(context, dateInMillis);
        //if message received today then show time only
        if (dateString.equals(relativeString)) {
            dateString = ChatDateFormatter.formatTime(context, dateInMillis);
        } else {
            dateString = relativeString;
        }

        return dateString;
    }

}
