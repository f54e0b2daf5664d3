/*
 * Shows the contact whose birthday comes next, with name, age reached and a calendar-style
 * thumbnail with day and month, in a widget row or on a wearable. The base class runs loadData
 * once before rendering or click handling; it stores the first entry from BirthdayHelper. Every
 * display method reads that field and falls back to the dip's configured strings and a placeholder
 * image when it is null, meaning no contact has a parseable birthday.
 */
package de.allara.dipit.dips.birthday;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.tools.Image;

import java.util.Calendar;

public class BirthdayDipController extends AbstractDipController {
    private BirthdayInfo birthday;

    public BirthdayDipController(DipConfiguration dipConfiguration) {
        super(dipConfiguration);
    }

    @Override
    protected void loadData(Context context) {
        birthday = BirthdayHelper.getNextBirthday();
    }

    @Override
    protected Intent getIntent(int ignored) {
        // The intent id is ignored, so every click area opens the same contact; with no birthday
        // the base class gets null and the click does nothing.
        if (birthday == null) {
            return null;
        }

        // Appending the contact id read from CONTACT_ID to the contacts URI opens that contact.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, birthday.contactId);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    protected void setContentToWidgetViews(Context context, RemoteViews widgetItemView) {
        widgetItemView.setTextViewText(R.id.tv_main_info, getMainInfo());
        widgetItemView.setTextViewText(R.id.tv_sub_info, getSubInfo());

        widgetItemView.setImageViewBitmap(R.id.iv_photo, getCalendarThumbnail(context));
        widgetItemView.setTextViewText(R.id.tv_photo_big, getPhotoText());
        widgetItemView.setTextViewText(R.id.tv_photo_small, getPhotoSubText());
        // This dip uses no extra icon, so that view is hidden.
        widgetItemView.setViewVisibility(R.id.iv_extra, View.GONE);
    }

    private Bitmap getCalendarThumbnail(Context context) {
        if (birthday == null) {
            return Image.loadBitmap(context, R.drawable.ic_notavailable_event);
        } else {
            return Image.createCalendarThumbnailWithColor(context.getResources().getColor(R.color.birthday_color));
        }
    }

    /**
     * @return the abbreviation of the month
     */
    private String getPhotoSubText() {
        // Pattern "MMM" gives a short month name, such as "Sep" in an English locale.
        return birthday != null ? birthday.getFormattedDateField(Calendar.MONTH) : "";
    }

    /**
     * @return the day only
     */
    private String getPhotoText() {
        // Pattern "dd." gives a two-digit day with a trailing dot, for example "05." for the
        // fifth.
        return birthday != null ? birthday.getFormattedDateField(Calendar.DAY_OF_MONTH) : "";
    }

    private String getMainInfo() {
        // With no birthday the main line shows the noEntriesDescription string and the sub line
        // the noEntriesTitle string.
        return birthday != null ? birthday.name.toUpperCase() : getString("noEntriesDescription");
    }

    private String getSubInfo() {
        if (birthday == null) {
            return getString("noEntriesTitle");
        } else if (birthday.getAge() == -1) {
            return getString("noAge");
        } else {
            // The age the contact turns on the birthday shown, this year's or, if passed, next year's.
            return getString("newAge", birthday.getAge());
        }
    }

    @Override
    public WearableDipModel getWearableInfo() {
        // Called only so the base class loads the data first; its null result is ignored.
        super.getWearableInfo();
        return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(), getPhotoText(), getPhotoSubText(), dipConfiguration.getIconResourceId());
    }

    @Override
    public Bitmap getWearableImage() {
        super.getWearableImage();
        Context context = Dipit.getAppContext();
        return getCalendarThumbnail(context);
    }
}
