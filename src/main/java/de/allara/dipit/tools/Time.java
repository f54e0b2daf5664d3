/*
 * Date helpers. They turn epoch milliseconds into Date, format dates with patterns from string
 * resources or fixed patterns, and move Joda DateTime values between zones. Overloads that take
 * milliseconds go through getDate in the default time zone. Each java.text format call builds a
 * new SimpleDateFormat, so no formatter instance is shared between calls. The Joda formatter is
 * immutable and held statically.
 */
package de.allara.dipit.tools;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Time {
    /**
     * Prints the short weekday, short month, day, year, 24-hour time and zone name.
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("E,MMM d yyyy HH:mm:ss zz");

    public static Date getDate(long timeInMilliSec) {
        return getDate(timeInMilliSec, TimeZone.getDefault());
    }
    
    public static Date getDate(long timeInMilliSec, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(timeInMilliSec);

        return cal.getTime();
    }

    public static Date getDate(String timeInMilliSec) {
        // Parses decimal milliseconds, for example "86400000" for one day after the epoch.
        // Non-numeric text throws NumberFormatException.
        return getDate(Long.parseLong(timeInMilliSec));
    }

    public static String getFormatedDateComplete(long dateInMilli) {
        return Time.getFormatedDateComplete(new Date(dateInMilli));
    }

    public static String getFormatedDateComplete(Date date) {
        // The pattern comes from the simple_date_complete string resource, so it can differ per
        // resource configuration.
        return Time.getSimpleDateComplete().format(date);
    }

    public static String getFormatedDate(Date date) {
        return getSimpleDate().format(date);
    }

    public static String getFormatedTime(Date date) {
        return getSimpleTime().format(date);
    }

    public static String getFormatedDate(long dateInMilli) {
        // Millisecond overloads interpret the instant in the default time zone.
        return getFormatedDate(getDate(dateInMilli));
    }

    public static String getFormatedTime(long dateInMilli) {
        return getFormatedTime(getDate(dateInMilli));
    }

    public static String getFormatedMonth(Date date) {
        return getSimpleMonth().format(date);
    }

    public static String getFormatedDay(Date date) {
        return getSimpleDay().format(date);
    }

    public static String getFormatedDay(long dateInMilli) {
        return getFormatedDay(Time.getDate(dateInMilli));
    }

    public static String getFormatedMonth(long dateInMilli) {
        return getFormatedMonth(Time.getDate(dateInMilli));
    }

    public static String getFormatedDateTimeComplete(DateTime dateTime) {
        // The DateTime is printed in its own zone.
        return dateTime.toString(dateTimeFormatter);
    }

    public static String getFormatedDateTimeComplete(LocalDateTime dateTime) {
        return dateTime.toString(dateTimeFormatter);
    }

    public static DateTime getLocalTime(long dateInMilli, String timeZoneID) {
        // The instant is first read in the default zone. An unknown zone id makes
        // DateTimeZone.forID throw IllegalArgumentException.
        return getLocalTime(new DateTime(dateInMilli), DateTimeZone.forID(timeZoneID));
    }
    public static DateTime convertToLocalTime(long dateTime, String timeZoneID) {
        long offsetMilliSec = DateTimeZone.forID(timeZoneID).getOffset(new DateTime());
        long delta = dateTime + offsetMilliSec;

        long localDateTime = delta - DateTimeZone.getDefault().getOffset(new DateTime());

        return null;
    }

    public static DateTime getLocalTime(DateTime inputDateTime, DateTimeZone inputDateTimeZone) {
        // The instant stays the same and only the displayed fields change. For example, 12:00 UTC
        // moved to Europe/Berlin shows 13:00 in winter.
        DateTime outDateTime = inputDateTime.toDateTime(DateTimeZone.getDefault());
        outDateTime = outDateTime.withZone(inputDateTimeZone);

        return outDateTime;
    }

    public static SimpleDateFormat getSimpleDateComplete() {
        // Uses the default locale for month and day names.
        return new SimpleDateFormat(Dipit.getResourceString(R.string.simple_date_complete));
    }

    public static SimpleDateFormat getSimpleDate() {
        return new SimpleDateFormat(Dipit.getResourceString(R.string.simple_date));
    }

    public static SimpleDateFormat getSimpleTime() {
        return new SimpleDateFormat(Dipit.getResourceString(R.string.simple_time));
    }

    public static SimpleDateFormat getSimpleMonth() {
        // Fixed pattern: short month name, for example "Mar" in an English locale.
        return new SimpleDateFormat("MMM");
    }

    public static SimpleDateFormat getSimpleDay() {
        // Two-digit day followed by a dot, for example "05.".
        return new SimpleDateFormat("dd.");
    }
}
