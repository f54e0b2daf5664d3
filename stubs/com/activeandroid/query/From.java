// Stand-in for ActiveAndroid (not served by Maven): a small ORM on Android's SQLite.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query on one model's table. Values are bound to the where clause's question marks, never
 * written into the SQL.
 */
public final class From<T extends Model> {
    private final Class<T> type;
    private String where;
    private final List<Object> args = new ArrayList<>();
    private String orderBy;

    From(Class<T> type) {
        this.type = type;
    }

    /**
     * Adds a condition such as "col = ?"; a second call is joined to the first with AND.
     */
    public From<T> where(String clause, Object... args) {
        where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
        if (args != null) {
            this.args.addAll(Arrays.asList(args));
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public List<T> execute() {
        return TableInfo.query(type, where, args.toArray(), orderBy, null);
    }

    /**
     * Returns the first matching model, or null if none matches.
     */
    public T executeSingle() {
        List<T> result = TableInfo.query(type, where, args.toArray(), orderBy, "1");
        return result.isEmpty() ? null : result.get(0);
    }
}
