// Stand-in for ActiveAndroid (not served by Maven): a small ORM on Android's SQLite.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query: {@code new Select().from(Type.class).where("col = ?", value).execute()}.
 */
public final class Select {
    public Select() {
    }

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}
