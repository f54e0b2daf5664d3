/*
 * Reads photo metadata from the MediaStore and packs it into a PhotoInfo. Both query paths, a
 * specific content URI or the newest external image, hand their cursor to getImageInfoFromCursor.
 * That method reads only the first row, resolves a place name for the coordinates through
 * Location, and closes the cursor. It returns null when the query gives no cursor or no rows.
 */
package de.allara.dipit.dips.photo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.allara.dipit.tools.Location;
import de.allara.dipit.tools.Utils;

public class PhotoHelper {

	public static PhotoInfo getImageInfo(Context context, String file) {
		// An empty file string is the marker for the newest image.
		if (file.isEmpty())
			return getLastImageInfo(context);
		else		
			return getImageInfoInternal(context, file);
	}
	
	public static PhotoInfo getImageInfoInternal(Context context, String file) {
		Uri uri = Uri.parse(file);
		Cursor cursor = context.getContentResolver()
				.query(uri, null, null, null, null);

		return getImageInfoFromCursor(context, cursor);
	}

	public static PhotoInfo getLastImageInfo(Context context) {
		Cursor cursor = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
						"datetaken DESC");

		return getImageInfoFromCursor(context, cursor);
	}

	private static PhotoInfo getImageInfoFromCursor(Context context,
			Cursor cursor) {
		if (cursor != null && cursor.moveToNext()) {
			String filePath = cursor.getString(cursor
					.getColumnIndex("_data"));
			// A null datetaken becomes "0", so Long.parseLong yields 0 and the date is the epoch
			// instant rather than an exception.
			String date = Utils.clearNullString(
					cursor.getString(cursor
							.getColumnIndex("datetaken")),
					"0");
			int orientation = cursor.getInt(cursor
					.getColumnIndex("orientation"));
			double longitude = cursor.getDouble(cursor
					.getColumnIndex("longitude"));
			double latitude = cursor.getDouble(cursor
					.getColumnIndex("latitude"));
			String cityName = Location
					.getLocationInfo(context, latitude, longitude);

			cursor.close();
			return new PhotoInfo(filePath, orientation, longitude, latitude,
					cityName, Long.parseLong(date), true);
		}

		if (cursor != null)
			cursor.close();
		return null;
	}
}
