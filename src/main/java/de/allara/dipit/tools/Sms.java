/*
 * Looks up the thread id of an SMS with the given address and exactly this body, using the sms
 * content provider. Returns 0 when nothing matches or the query gives no cursor.
 */
package de.allara.dipit.tools;

import android.database.Cursor;
import android.net.Uri;

import de.allara.dipit.application.Dipit;

public class Sms {
    public static int findThreadId(String phoneNumber, String message) {
        String selection = "address=? AND body=?";
        // String.valueOf turns null into the text "null", so no selection argument is ever null.
        String[] selectionArgs = new String[]{String.valueOf(phoneNumber), String.valueOf(message)};
        Uri smsUri = Uri.parse("content://sms");
        int threadId = 0;

        Cursor cursor = Dipit.getAppContext().getContentResolver().query(smsUri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return threadId;
        }

        try {
            if (cursor.moveToFirst()) {
                // When several messages match, the first row returned is used.
                threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
            }
        } finally {
            // The cursor is closed in finally even if reading the column throws.
            cursor.close();
        }

        return threadId;
    }
}
