package de.allara.dipit.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import de.allara.dipit.model.ContactInfo;
import de.allara.dipit.tools.Utils;

/**
 * Finds the contact that a phone number belongs to.
 */
public class ContactHelper {

    /**
     * A number that matches no contact gives the contact id ContactInfo.NO_CONTACT and the number
     * itself. The photo uri is "" when there is no photo.
     */
    public static ContactInfo getContactInfo(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID,
                PhoneLookup.PHOTO_URI, PhoneLookup.PHOTO_THUMBNAIL_URI};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        ContactInfo contactInfo = new ContactInfo(ContactInfo.NO_CONTACT, phoneNumber, phoneNumber, "", "", "");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactInfo = new ContactInfo(cursor.getString(0), cursor.getString(1), phoneNumber,
                        Utils.clearNullString(cursor.getString(2)), Utils.clearNullString(cursor.getString(3)),
                        Utils.clearNullString(cursor.getString(4)));
            }
            cursor.close();
        }
        return contactInfo;
    }
}
