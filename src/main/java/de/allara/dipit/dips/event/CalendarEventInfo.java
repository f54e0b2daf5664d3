/*
 * Holds one calendar event as picked by CalendarEventHelper: ID, calendar color, title,
 * description, location, all-day flag, and start and end in provider milliseconds. The validity
 * flag goes to DataValidInfo. Every field has a public setter, and the formatting getters derive
 * their text from the start time only.
 */
package de.allara.dipit.dips.event;

import de.allara.dipit.model.DataValidInfo;
import de.allara.dipit.tools.Time;

public class CalendarEventInfo extends DataValidInfo {

    private long mEventID;
    private int mCalendarColor;
    private String mEventTitle;
    private String mEventDescription;
    private String mEventLocation;
    private boolean mIsAllDay;
    private long mStartDateInMilli;
    private long mEndDateInMilli;

    /**
     * Each value is routed through its setter, so logic added to a setter also applies at
     * construction. With isDataValid false the helper passes placeholder values, such as ID -1 and
     * start Long.MAX_VALUE.
     */
    public CalendarEventInfo(long eventID, int calendarColor, String title, String description, String location, boolean allDay, long startDate, long endDate, boolean isDataValid) {
        super(isDataValid);
        setEventID(eventID);
        setCalendarColor(calendarColor);
        setEventTitle(title);
        setEventDescription(description);
        setEventLocation(location);
        setAllDay(allDay);
        setStartDateInMilli(startDate);
        setEndDateInMilli(endDate);
    }

    public void setEventID(long id) {
        mEventID = id;
    }

    public long getEventID() {
        return mEventID;
    }

    /**
     * The ID as decimal text, for use where a string key is needed.
     */
    public String getEventIDStr() {
        return String.valueOf(mEventID);
    }

    public String getEventTitle() {
        return mEventTitle;
    }

    public void setEventTitle(String title) {
        this.mEventTitle = title;
    }

    public String getEventDescription() {
        return mEventDescription;
    }

    public void setEventDescription(String mEventDescription) {
        this.mEventDescription = mEventDescription;
    }

    public String getEventLocation() {
        return mEventLocation;
    }

    public void setEventLocation(String mEventLocation) {
        this.mEventLocation = mEventLocation;
    }

    public boolean isAllDay() {
        return mIsAllDay;
    }

    public void setAllDay(boolean allDay) {
        this.mIsAllDay = allDay;
    }

    public long getStartDateInMilli() {
        return mStartDateInMilli;
    }

    public void setStartDateInMilli(long mStartDateInMilli) {
        this.mStartDateInMilli = mStartDateInMilli;
    }

    public long getEndDateInMilli() {
        return mEndDateInMilli;
    }

    public void setEndDateInMilli(long mEndDateInMilli) {
        this.mEndDateInMilli = mEndDateInMilli;
    }

    /**
     * The four formatted getters below all delegate the start time to the Time helpers; none of
     * them formats the end time.
     */
    public String getFormatedStartDate() {
        return Time.getFormatedDate(getStartDateInMilli());
    }

    public String getFormatedStartTime() {
        return Time.getFormatedTime(getStartDateInMilli());
    }

    public String getFormattedStartDay() {
        return Time.getFormatedDay(getStartDateInMilli());
    }

    public String getFormattedStartMonth() {
        return Time.getFormatedMonth(getStartDateInMilli());
    }

    public int getCalendarColor() {
        return mCalendarColor;
    }

    public void setCalendarColor(int color) {
        mCalendarColor = color;
    }

    @Override
    public String toString() {
        // Covers every field of this class but not the validity flag held by DataValidInfo.
        return "CalendarEventInfo{" +
                "mEventID=" + mEventID +
                ", mCalendarColor=" + mCalendarColor +
                ", mEventTitle='" + mEventTitle + '\'' +
                ", mEventDescription='" + mEventDescription + '\'' +
                ", mEventLocation='" + mEventLocation + '\'' +
                ", mIsAllDay=" + mIsAllDay +
                ", mStartDateInMilli=" + mStartDateInMilli +
                ", mEndDateInMilli=" + mEndDateInMilli +
                '}';
    }
}
