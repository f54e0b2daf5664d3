// Stand-in for ActiveAndroid (not served by Maven): a small ORM on Android's SQLite.
package com.activeandroid;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the one database, "activeandroid.db", and its transactions.
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "activeandroid.db";
    private static final int DATABASE_VERSION = 1;

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    /** Tables known to exist in the current database; replaced whenever the database is. */
    private static Set<String> sCreatedTables;

    private ActiveAndroid() {
    }

    /**
     * Opens the database for this application. Calling it again for the same application does
     * nothing; for another application (as in tests) the old database is closed and the new
     * application's one is used.
     */
    public static synchronized void initialize(Context context) {
        Context appContext = context instanceof Application ? context : context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (sHelper != null && sContext == appContext) {
            return;
        }
        if (sHelper != null) {
            sHelper.close();
        }
        sContext = appContext;
        sHelper = new Helper(appContext);
        sCreatedTables = Collections.synchronizedSet(new HashSet<String>());
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    private static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * Returns the database with the table of the given model created. No lock is held while SQL
     * runs, so a transaction on another thread cannot deadlock with this one.
     */
    static SQLiteDatabase open(TableInfo table) {
        SQLiteDatabase db;
        Set<String> created;
        synchronized (ActiveAndroid.class) {
            db = getDatabase();
            created = sCreatedTables;
        }
        if (!created.contains(table.getName())) {
            db.execSQL(table.getCreateSql());
            // Inside a transaction the creation could still be rolled back, so it is only
            // remembered outside one.
            if (!db.inTransaction()) {
                created.add(table.getName());
            }
        }
        return db;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created on first use of each model class.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version so far.
        }
    }
}
