/*
 * Holds a city label and a zone ID and computes time values from a fresh Calendar in that zone on
 * each call, so results reflect the moment of the call. An unrecognised ID falls back to GMT
 * through TimeZone.getTimeZone.
 */
package de.allara.dipit.dips.worldtime;

import android.content.Context;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WorldTimeInfo implements Serializable {

    public String timeZone;
    public String city;

    public WorldTimeInfo(Context ctx, String city, String timeZone) {
        this.timeZone = timeZone;
        this.city = city;
    }

    public String getCurrentTime() {
        Calendar calendar = getCalendar();
        // The time is 24-hour and zero-padded, so 9:05 becomes "09:05 " followed by the localized
        // oclock string.
        return twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE))
                + " " + Dipit.getAppContext().getResources().getString(R.string.oclock);
    }

    private Calendar getCalendar() {
        // Each call builds a new Calendar, so separate getHour and getMinutes calls can straddle a
        // minute boundary.
        return Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    }

    private String twoDigits(int n) {
        return (n < 10) ? "0" + String.valueOf(n) : String.valueOf(n);
    }

    public String getLocalisedTimezone() {
        return TimeZone.getTimeZone(timeZone).getDisplayName(Locale.getDefault());
    }

    public int getHour() {
        return getCalendar().get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes() {
        return getCalendar().get(Calendar.MINUTE);
    }
}
