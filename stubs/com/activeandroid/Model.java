// Stand-in for ActiveAndroid (not served by Maven): a small ORM on Android's SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of all stored classes. A subclass needs a {@link com.activeandroid.annotation.Table}
 * annotation, {@link com.activeandroid.annotation.Column} fields and a no-argument constructor.
 */
public abstract class Model {
    /** Row id in the "Id" column; null until the model is saved. */
    private Long mId;

    public Model() {
    }

    /**
     * Inserts the model as a new row, or updates its row if it has been saved or loaded before.
     */
    public final void save() {
        TableInfo table = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.open(table);
        ContentValues values = table.toValues(this);
        if (mId != null
                && db.update(table.getName(), values, TableInfo.ID + " = ?", new String[]{mId.toString()}) > 0) {
            return;
        }
        mId = db.insertOrThrow(table.getName(), null, values);
    }

    /**
     * Deletes the model's row. A later save() stores it again as a new row.
     */
    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo table = TableInfo.get(getClass());
        ActiveAndroid.open(table).delete(table.getName(), TableInfo.ID + " = ?", new String[]{mId.toString()});
        mId = null;
    }

    Long getRowId() {
        return mId;
    }

    void setRowId(Long id) {
        mId = id;
    }
}
