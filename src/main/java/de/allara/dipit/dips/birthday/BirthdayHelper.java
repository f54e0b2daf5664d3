/*
 * Finds birthdays in the Android contacts provider and orders them by how soon each falls from
 * today. getContactsBirthdayCursor queries the data table for birthday events, getAllBirthdays
 * turns each row into a BirthdayInfo, drops rows whose date does not parse and sorts the rest so
 * the nearest upcoming date comes first, and getNextBirthday takes the head of that list.
 */
package de.allara.dipit.dips.birthday;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import de.allara.dipit.application.Dipit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class BirthdayHelper {
    private static final String TAG = BirthdayHelper.class.getSimpleName();

    public static BirthdayInfo getNextBirthday() {
        List<BirthdayInfo> birthdays = getAllBirthdays();
        // Null when no contact has a readable birthday; the controller treats null as its empty
        // state.
        return birthdays.size() == 0 ? null : birthdays.get(0);
    }

    public static List<BirthdayInfo> getAllBirthdays() {
        List<BirthdayInfo> birthdays = new ArrayList<BirthdayInfo>();

        Cursor cursor = getContactsBirthdayCursor();
        // A null cursor or one with no rows gives an empty list, and in the empty case the cursor
        // is still closed.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return birthdays;
        }

        int bDayColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
        int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        while (cursor.moveToNext()) {
            try {
                birthdays.add(new BirthdayInfo(cursor.getString(nameColumn), cursor.getString(bDayColumn), cursor.getLong(contactIdColumn)));
            } catch (BirthdayInfo.DateNotParsedException e) {
                // A contact whose date matches none of BirthdayInfo's formats is logged and left
                // out, so the rest of the list is still built.
                Timber.e("DateParse Exception: " + e.toString());
            }
        }
        cursor.close();

        // Calendar.MONTH counts from 0 for January, the same scale getDateField returns.
        final int curDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        final int curMonth = Calendar.getInstance().get(Calendar.MONTH);

        // upcoming birthdays first: dates already passed this year are moved behind the rest
        Collections.sort(birthdays, new Comparator<BirthdayInfo>() {

            @Override
            public int compare(BirthdayInfo lhs, BirthdayInfo rhs) {
                int dayOfMonth1 = lhs.getDateField(Calendar.DAY_OF_MONTH);
                int dayOfMonth2 = rhs.getDateField(Calendar.DAY_OF_MONTH);
                int month1 = lhs.getDateField(Calendar.MONTH);
                int month2 = rhs.getDateField(Calendar.MONTH);

                // Example with today 10 March (month 2, day 10): 20 March keeps month 2, 1 January
                // becomes 12 and 5 March becomes 14, so they sort as 20 March, 1 January, 5 March;
                // a birthday today is not shifted and comes first.
                if (month1 < curMonth || (month1 == curMonth && dayOfMonth1 < curDayOfMonth)) {
                    month1 += 12;
                }

                if (month2 < curMonth || (month2 == curMonth && dayOfMonth2 < curDayOfMonth)) {
                    month2 += 12;
                }

                int monthCompareResult = Integer.valueOf(month1).compareTo(month2);
                if (monthCompareResult != 0) {
                    return monthCompareResult;
                } else {
                    // When the shifted months are equal, the day decides; equal dates keep cursor
                    // order because Collections.sort is stable.
                    return Integer.valueOf(dayOfMonth1).compareTo(dayOfMonth2);
                }
            }

        });

        return birthdays;
    }


    private static Cursor getContactsBirthdayCursor() {

        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final String[] projection = {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Event.START_DATE
        };
        // The MIME type is passed as a bound argument, while the integer birthday type is written
        // straight into the clause text.
        String where =
                ContactsContract.Data.MIMETYPE + "= ? AND " +
                        ContactsContract.CommonDataKinds.Event.TYPE + "=" +
                        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        final String[] selectionArgs = {
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        };

        ContentResolver cr = Dipit.getAppContext().getContentResolver();
        return cr.query(uri, projection, where, selectionArgs, null);


    }

}
