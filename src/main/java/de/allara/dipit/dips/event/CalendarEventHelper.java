/*
 * Queries the calendar provider's events table and holds no state of its own.
 * getCurrentCalendarEventInfo picks the one event to show at a given time, preferring a running
 * event over an upcoming one. getAlarmTimeForNextCalendarEvent takes that chosen event and returns
 * when the display should next change. That is the earliest start of another event inside it, or
 * otherwise its end. Each method opens and closes its own cursor.
 */
package de.allara.dipit.dips.event;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import de.allara.dipit.tools.Utils;

import java.util.Date;

public class CalendarEventHelper {

    private static final String TAG = CalendarEventHelper.class.getSimpleName();

    public static CalendarEventInfo getCurrentCalendarEventInfo(Context ctx, long currentTime) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = CalendarContract.Events.CONTENT_URI;
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_COLOR,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.DELETED};
        // Keeps the events not yet ended at currentTime: the running ones and those to come.
        String selection = CalendarContract.Events.DTEND + ">= ?";
        // currentTime is passed as a selection argument, so the provider compares it against DTEND
        // as a bound value.
        Cursor cursor = cr.query(uri, projection, selection, new String[]{String.valueOf(currentTime)}, null);
        // An empty result leaves isAfterLast true, so the method returns null. Callers treat null
        // as "no entries".
        if (cursor == null || cursor.isAfterLast()) {
            if (cursor != null) cursor.close();
            return null;
        }

        // Start is seeded with Long.MAX_VALUE so the first upcoming row always compares as earlier
        // and gets picked. isDataValid stays false if every row is skipped, for example when all
        // are marked deleted.
        long currentEventID = -1;
        int currentEventCalendarColor = 0;
        String currentEventTitle = "";
        String currentEventDescription = "";
        String currentEventLocation = "";
        boolean currentEventIsAllDay = false;
        long currentEventStartTime = Long.MAX_VALUE;
        long currentEventEndTime = 0;
        boolean isCurrentEventTakingPlace = false;
        boolean isDataValid = false;

        while (cursor.moveToNext()) {
            long eventID = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
            int eventCalendarColor = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_COLOR));
            String eventTitle = Utils.clearNullString(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
            // Unlike title and location, the description is not passed through clearNullString, so
            // it may be null.
            String eventDescription = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
            String eventLocation = Utils.clearNullString(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
            long eventStartTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            long eventEndTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
            boolean eventIsAllDay = Utils.intToBool(cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)));
            boolean eventIsDeleted = Utils.intToBool(cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.DELETED)));
            // Both ends are inclusive: an event counts as running exactly at its start and at its
            // end.
            boolean isEventTakingPlace = isInsideIntervall(eventStartTime, eventEndTime, currentTime);

            // a running event is preferred over an upcoming one; otherwise the earliest event wins
            if (!eventIsDeleted
                    && eventEndTime >= currentTime && (isEventTakingPlace ?
                    (!isCurrentEventTakingPlace || currentEventStartTime <= eventStartTime) :
                    (!isCurrentEventTakingPlace && eventStartTime <= currentEventStartTime))
                    ) {
                // Among running events, the one that started latest is kept, and a tie lets the
                // later row replace the earlier one. Example at 10:00 with rows A 9:00–11:00, B
                // 9:30–10:30 and C 12:00–13:00: A is taken, then B replaces it. C never displaces
                // a running event.
                isDataValid = true;
                currentEventID = eventID;
                currentEventCalendarColor = eventCalendarColor;
                currentEventTitle = eventTitle;
                currentEventDescription = eventDescription;
                currentEventLocation = eventLocation;
                currentEventIsAllDay = eventIsAllDay;
                currentEventStartTime = eventStartTime;
                currentEventEndTime = eventEndTime;
                isCurrentEventTakingPlace = isEventTakingPlace;
            }


        }

        cursor.close();

        // An info object is returned even when no row qualified. It then carries isDataValid
        // false, ID -1 and start Long.MAX_VALUE.
        return new CalendarEventInfo(currentEventID, currentEventCalendarColor, currentEventTitle,
                currentEventDescription, currentEventLocation, currentEventIsAllDay,
                currentEventStartTime, currentEventEndTime, isDataValid);
    }

    private static boolean isInsideIntervall(long start, long end, long value) {
        return (value >= start && value <= end);
    }

    public static long getAlarmTimeForNextCalendarEvent(Context ctx, CalendarEventInfo currentEvent, long currentTime) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = CalendarContract.Events.CONTENT_URI;
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_COLOR,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.DELETED};
        // The bound is the wall clock at the moment the query is built, not the currentTime
        // parameter. It is written into the selection string as a literal.
        String selection = CalendarContract.Events.DTSTART + ">=" + new Date().getTime();
        Cursor cursor = cr.query(uri, projection, selection, null, null);
        // Seeding with the current event's end means the alarm falls at that end when no other
        // event starts inside it. currentEvent must therefore be non-null. Example: current
        // 9:00–11:00, now 9:15, another event starting 10:00 gives 10:00; with none it gives
        // 11:00.
        long nextEventStartTime = currentEvent.getEndDateInMilli();
        // A null cursor skips the loop, and the current event's end is returned.
        while (cursor != null && cursor.moveToNext()) {
            long eventID = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
            int eventCalendarColor = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_COLOR));
            String eventTitle = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            String eventDescription = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
            String eventLocation = Utils.clearNullString(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
            long eventStartTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            long eventEndTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
            boolean eventIsAllDay = Utils.intToBool(cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)));
            boolean eventIsDeleted = Utils.intToBool(cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.DELETED)));
            // an event starting during the current event and in the future triggers the alarm
            if (!eventIsDeleted && eventStartTime > currentEvent.getStartDateInMilli() && eventStartTime < currentEvent.getEndDateInMilli() && eventStartTime > currentTime
                    && eventStartTime < nextEventStartTime) {
                // With several matches the earliest start wins.
                nextEventStartTime = eventStartTime;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return nextEventStartTime;
    }
}
