/*
 * Schedules a wake-up alarm at a time derived from a birthday or a calendar event. Both overloads
 * build the same service PendingIntent, request code 1000 with FLAG_UPDATE_CURRENT. Because the
 * PendingIntents match, AlarmManager replaces a pending alarm instead of adding a second one.
 * setAlarm uses exact timing on KitKat and later.
 */
package de.allara.dipit.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.allara.dipit.dips.birthday.BirthdayInfo;
import de.allara.dipit.dips.event.CalendarEventHelper;
import de.allara.dipit.dips.event.CalendarEventInfo;
import de.allara.dipit.service.WidgetUpdaterTask;

public class AlarmHelper {

    /**
     * Returns false for null. Otherwise it schedules one day (86,400,000 ms) after
     * birthdayInfo.date; for example, a date at midnight fires at the next midnight.
     */
    private static boolean checkAndSetUpdateAlarm(Context context, BirthdayInfo birthdayInfo) {
        if (birthdayInfo == null) {
            return false;
        }
        long time = birthdayInfo.date.getTime() + AlarmManager.INTERVAL_DAY;

        // Create the update event for the next birthday
        PendingIntent pendingIntent = createServicePendingIntent(context, WidgetUpdaterTask.class, 1000);
        setAlarm(context, time, pendingIntent);

        return true;
    }

    public static boolean checkAndSetUpdateAlarm(Context context, CalendarEventInfo calendarEventInfo) {
        // calendarEventInfo must not be null, since it is dereferenced at once. Invalid data
        // returns false and schedules nothing.
        if (calendarEventInfo.isDataValid()) {
            // The alarm time is computed relative to the current wall-clock time.
            long time = CalendarEventHelper.getAlarmTimeForNextCalendarEvent(context, calendarEventInfo, System.currentTimeMillis());

            // Create the update event for the end of the event
            PendingIntent pendingIntent = createServicePendingIntent(context, WidgetUpdaterTask.class, 1000);
            setAlarm(context, time, pendingIntent);

            return true;
        }

        return false;
    }

    private static void setAlarm(Context context, long timeInUTC, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set() may be delayed and batched by the system; setExact fires at the
        // requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP takes epoch milliseconds and wakes the device when the alarm fires.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInUTC, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInUTC, pendingIntent);
        }
    }

    private static PendingIntent createServicePendingIntent(Context context, Class cls, int reqId) {
        Intent intent = new Intent(context, cls);
        // The same class and request code give a matching PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes its extras.
        return PendingIntent.getService(context, reqId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
