/*
 * Shows the running or next calendar event in a widget and on a wearable. loadData stores the
 * event CalendarEventHelper picks for the present time in eventInfo, and every getter reads that
 * field. When the field is null the getters fall back to "no entries" texts and a placeholder
 * image. Tapping the entry opens the event in the calendar. When the event has a location, an
 * extra icon opens driving directions to it.
 */
package de.allara.dipit.dips.event;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.tools.Image;

import org.apache.commons.lang3.StringUtils;

public class EventDipController extends AbstractDipController {

    /**
     * Any intentId other than this one falls through to the default case, which opens the event
     * itself.
     */
    private static final int NAVI_INTENT = 1;
    private CalendarEventInfo eventInfo;

    public EventDipController(DipConfiguration dipConfiguration) {
        super(dipConfiguration);
    }

    @Override
    protected void loadData(Context context) {
        eventInfo = CalendarEventHelper.getCurrentCalendarEventInfo(context, System.currentTimeMillis());
    }

    @Override
    protected Intent getIntent(int intentId) {
        switch (intentId) {
            case NAVI_INTENT:
                return eventInfo == null ? null :
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(String.format("http://maps.google.com/maps?f=d&daddr=%s", Uri.encode(eventInfo.getEventLocation()))));
            default:
                return eventInfo == null ? null :
                        new Intent(Intent.ACTION_VIEW,
                                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventInfo.getEventID()));
        }
    }

    @Override
    protected void setContentToWidgetViews(Context context, RemoteViews widgetViews) {
        widgetViews.setTextViewText(R.id.tv_main_info, getMainInfo());
        widgetViews.setTextViewText(R.id.tv_sub_info, getSubInfo(true));
        widgetViews.setImageViewBitmap(R.id.iv_photo, getCalendarThumbnail(context));
        widgetViews.setTextViewText(R.id.tv_photo_big, getPhotoText());
        widgetViews.setTextViewText(R.id.tv_photo_small, getPhotoSubText());
        setExtraIntent(widgetViews);
    }

    private void setExtraIntent(RemoteViews widgetViews) {
        // StringUtils.isEmpty is true for both null and "", so the navigation icon appears only
        // for a non-empty location.
        if (eventInfo == null || StringUtils.isEmpty(eventInfo.getEventLocation())) {
            widgetViews.setViewVisibility(R.id.iv_extra, View.GONE);
        } else {
            widgetViews.setImageViewResource(R.id.iv_extra, R.drawable.ic_navi);
            widgetViews.setViewVisibility(R.id.iv_extra, View.VISIBLE);
            widgetViews.setOnClickFillInIntent(R.id.iv_extra, createIntent(NAVI_INTENT));
        }
    }

    private String getPhotoSubText() {
        // The day and month texts are drawn over the calendar thumbnail, so both are empty when
        // there is no event.
        return eventInfo == null ? "" : eventInfo.getFormattedStartMonth();
    }

    private String getPhotoText() {
        return eventInfo == null ? "" : eventInfo.getFormattedStartDay();
    }

    private String getMainInfo() {
        return eventInfo == null ? getString("noEntriesTitle") : eventInfo.getEventTitle().toUpperCase();
    }

    private Bitmap getCalendarThumbnail(Context context) {
        Bitmap bitmap;
        if (eventInfo == null) {
            bitmap = Image.loadBitmap(context, R.drawable.ic_notavailable_event);
        } else {
            // The thumbnail is tinted with the event's calendar color.
            bitmap = Image.createCalendarThumbnailWithColor(eventInfo.getCalendarColor());
        }

        return bitmap;
    }

    /**
     * With addLocation true, a location line is always included, using the noLocation text when
     * the location is empty. With false and an empty location, only the time is shown. Example, an
     * all-day event without a location: the widget shows subInfo(allDay, noLocation), while the
     * wearable shows subInfoShort(allDay).
     */
    private String getSubInfo(boolean addLocation) {
        if (eventInfo == null) {
            return getString("noEntriesDescription");
        }

        String location = (eventInfo.getEventLocation().isEmpty())
                ?   getString("noLocation")
                :   eventInfo.getEventLocation();

        String time = (eventInfo.isAllDay())
                ?   getString("allDay")
                :   eventInfo.getFormatedStartTime();

        return (eventInfo.getEventLocation().isEmpty() && !addLocation) ?
                getString("subInfoShort", time)
                :   getString("subInfo", time, location);
    }

    @Override
    public WearableDipModel getWearableInfo() {
        super.getWearableInfo();
        // Passes false so the wearable text leaves out the "no location" placeholder.
        return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(false), getPhotoText(), getPhotoSubText(), dipConfiguration.getIconResourceId());
    }

    @Override
    public Bitmap getWearableImage() {
        super.getWearableImage();
        return getCalendarThumbnail(Dipit.getAppContext());
    }
}
