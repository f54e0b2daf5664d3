/*
 * Adds a timestamp to contact data. The date arrives either as a Date or as epoch milliseconds,
 * and milliseconds are turned into a Date through a Calendar. The formatting methods render that
 * date with patterns supplied by DataValidInfo.
 */
package de.allara.dipit.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ContactDateInfo extends ContactInfo {
    private Date mDate;

    public ContactDateInfo(String contactId, String name, String number, String photoId, String photoUri,
                           String photoThumbnailUri, Date date, boolean dataValid) {
        super(contactId, name, number, photoId, photoUri, photoThumbnailUri, dataValid);

        setDate(date);
    }

    public ContactDateInfo(String contactId, String name, String number, String photoId, String photoUri,
                           String photoThumbnailUri, long dateInMilli, boolean dataValid) {
        super(contactId, name, number, photoId, photoUri, photoThumbnailUri, dataValid);

        setDate(getDate(dateInMilli));
    }

    /**
     * Setting the default time zone does not change the instant, so 0 ms always gives the epoch
     * Date; only the formatted output depends on the zone.
     */
    private Date getDate(long dateInMilli) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(dateInMilli);

        return cal.getTime();
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * A date must already be set; a null date throws NullPointerException here.
     */
    public long getDateInMilli() {
        return getDate().getTime();
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public void setDate(long dateInMilli) {
        setDate(getDate(dateInMilli));
    }

    /**
     * Each call builds a fresh formatter from a resource pattern, so nothing is shared between
     * calls.
     */
    public String getFormatedDateComplete() {
       return getSimpleDateComplete().format(getDate());
    }

    public String getFormatedDate() {
        return getSimpleDate().format(getDate());
    }

    public String getFormatedTime() {
        return getSimpleTime().format(getDate());
    }

}
