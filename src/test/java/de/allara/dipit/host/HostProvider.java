package de.allara.dipit.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The host's provider for one authority (contacts, call log, SMS, calendar, media): an in-memory
 * SQLite database with a table (or view) per path, content://auth/a/b -> table a_b, an empty
 * path -> the authority's name. One more path segment selects rows: by _id, or for a table with
 * a min_match column (phone_lookup) by the number's last 7 digits, as Android matches numbers.
 * The caller's projection, selection, arguments and sort order run as SQL.
 */
public class HostProvider extends ContentProvider {
    final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Creates table (or "VIEW name AS ...") with the given Android column names and fills it. */
    void table(String name, String columns, List<ContentValues> rows) {
        db.execSQL(columns.startsWith("AS ") ? "CREATE VIEW " + name + " " + columns
                : "CREATE TABLE " + name + " (" + columns + ")");
        for (ContentValues row : rows) db.insertOrThrow(name, null, row);
    }

    /** {table, where, key} for the uri, or null when no table serves it. */
    private String[] resolve(Uri uri) {
        List<String> seg = uri.getPathSegments();
        for (int n = seg.size(); n >= Math.max(0, seg.size() - 1); n--) {
            String table = (n == 0 ? uri.getAuthority() : TextUtils.join("_", seg.subList(0, n))).replaceAll("\\W", "_");
            Cursor info = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            boolean exists = false, minMatch = false;
            while (info.moveToNext()) {
                exists = true;
                minMatch |= info.getString(1).equals("min_match");
            }
            info.close();
            if (!exists) continue;
            if (n == seg.size()) return new String[]{table, null};
            String key = seg.get(n);
            return new String[]{table, minMatch ? "min_match = ?" : "_id = ?", minMatch ? minMatch(key) : key};
        }
        return null;
    }

    /** The row key's argument first, then the caller's. */
    private static String[] args(String[] t, String[] args) {
        return t[1] == null ? args : DatabaseUtils.appendSelectionArgs(new String[]{t[2]}, args == null ? new String[0] : args);
    }

    static String minMatch(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.substring(Math.max(0, digits.length() - 7));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = resolve(uri);
        if (t == null) return null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        return qb.query(db, projection, DatabaseUtils.concatenateWhere(t[1], selection), args(t, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = resolve(uri);
        return t == null ? null : ContentUris.withAppendedId(uri, db.insert(t[0], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = resolve(uri);
        return t == null ? 0 : db.update(t[0], values, DatabaseUtils.concatenateWhere(t[1], selection), args(t, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = resolve(uri);
        return t == null ? 0 : db.delete(t[0], DatabaseUtils.concatenateWhere(t[1], selection), args(t, args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row's file (its _data column), e.g. content://com.android.contacts/display_photo/1. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            if (c != null) c.close();
        }
    }
}
