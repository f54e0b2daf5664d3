// Stand-in for ActiveAndroid (not served by Maven): a small ORM on Android's SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table name and columns of a model class, read once from its annotations, and the code that
 * moves models to and from rows. Used by {@link com.activeandroid.query.From}; not for the app.
 */
public final class TableInfo {
    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<>();

    private final String name;
    private final String createSql;
    private final Map<String, Field> columns = new HashMap<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        name = table.name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !columns.containsKey(column.name())) {
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                    sql.append(", ").append(column.name()).append(' ').append(sqlType(field));
                }
            }
        }
        createSql = sql.append(')').toString();
    }

    static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    String getName() {
        return name;
    }

    String getCreateSql() {
        return createSql;
    }

    /**
     * Runs "SELECT * FROM table [WHERE where] [ORDER BY orderBy] [LIMIT limit]" with args bound
     * to the where clause's question marks, and builds a model from each row.
     */
    public static <T extends Model> List<T> query(Class<T> type, String where, Object[] args,
                                                  String orderBy, String limit) {
        TableInfo table = get(type);
        SQLiteDatabase db = ActiveAndroid.open(table);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.name);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = db.rawQueryWithFactory(new Binder(args), sql.toString(), null, null);
        try {
            while (cursor.moveToNext()) {
                T model = type.newInstance();
                table.load(model, cursor);
                result.add(model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Cannot build " + type.getName() + " from a row", e);
        } finally {
            cursor.close();
        }
        return result;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Object value = column.getValue().get(model);
                if (value == null) {
                    values.putNull(column.getKey());
                } else if (value instanceof Boolean) {
                    values.put(column.getKey(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(column.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column.getKey(), (Long) value);
                } else {
                    values.put(column.getKey(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private void load(Model model, Cursor cursor) throws IllegalAccessException {
        model.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            int index = cursor.getColumnIndex(column.getKey());
            Field field = column.getValue();
            Class<?> type = field.getType();
            if (index < 0 || (cursor.isNull(index) && type.isPrimitive())) {
                continue;
            }
            if (cursor.isNull(index)) {
                field.set(model, null);
            } else if (type == String.class) {
                field.set(model, cursor.getString(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(model, cursor.getLong(index) != 0);
            } else if (type == long.class || type == Long.class) {
                field.set(model, cursor.getLong(index));
            } else {
                field.set(model, cursor.getInt(index));
            }
        }
    }

    /**
     * Only String, int, long, boolean and their boxes are accepted here. ActiveAndroid itself also
     * maps types such as double, float and Date, which this stub rejects with an
     * IllegalArgumentException.
     */
    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName() + " of " + field);
    }

    /**
     * Binds query arguments with their own types (numbers and booleans as integers, null as NULL)
     * rather than as strings.
     */
    private static final class Binder implements SQLiteDatabase.CursorFactory {
        private final Object[] args;

        Binder(Object[] args) {
            this.args = args == null ? new Object[0] : args;
        }

        /**
         * Each argument is bound with its own type. ActiveAndroid's queries instead pass their
         * arguments as strings, so a comparison against an INTEGER column can behave differently.
         */
        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                SQLiteQuery query) {
            for (int i = 0; i < args.length; i++) {
                bind(query, i + 1, args[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }

        private static void bind(SQLiteProgram program, int index, Object arg) {
            if (arg == null) {
                program.bindNull(index);
            } else if (arg instanceof Boolean) {
                program.bindLong(index, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof Integer || arg instanceof Long || arg instanceof Short
                    || arg instanceof Byte) {
                program.bindLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Number) {
                program.bindDouble(index, ((Number) arg).doubleValue());
            } else {
                program.bindString(index, arg.toString());
            }
        }
    }
}
