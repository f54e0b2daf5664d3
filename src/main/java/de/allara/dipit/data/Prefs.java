/*
 * Reads and writes two private SharedPreferences files. One is the settings file, which holds a
 * per-dip active flag. The other is "call.prefs", which holds the call's time, its phone number
 * and one boolean per EventType, keyed by the enum constant's name. Every write is committed
 * synchronously before the method returns.
 */
package de.allara.dipit.data;

import android.content.Context;
import android.content.SharedPreferences;

import de.allara.dipit.activity.SettingsActivity;
import de.allara.dipit.application.Dipit;

/**
 * Shared preferences of the app: the dips chosen last in the settings, and the state of the call
 * that is ringing, kept between phone state callbacks.
 */
public class Prefs {
    private static final String PREFS_CALL = "call.prefs";
    private static final String KEY_DATE = "call_date";
    private static final String KEY_PHONE_NUMBER = "call_phone_number";

    public enum EventType {
        RINGING_EVENT, OFFHOOK_EVENT
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return Dipit.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean isDipActive(int dipId) {
        // The key is "dip_active_" plus the id, e.g. "dip_active_3"; a dip never saved reads as
        // inactive.
        return getSharedPreferences(SettingsActivity.PREFS_FILE_NAME).getBoolean("dip_active_" + dipId, false);
    }

    public static void saveDate() {
        // Stores the current wall-clock time in milliseconds; getDateInMilli returns 0 until this
        // has run.
        getSharedPreferences(PREFS_CALL).edit().putLong(KEY_DATE, System.currentTimeMillis()).commit();
    }

    public static long getDateInMilli() {
        return getSharedPreferences(PREFS_CALL).getLong(KEY_DATE, 0);
    }

    public static void savePhoneNumber(String phoneNumber) {
        getSharedPreferences(PREFS_CALL).edit().putString(KEY_PHONE_NUMBER, phoneNumber).commit();
    }

    public static String getPhoneNumber() {
        // Returns "" when no number has been saved.
        return getSharedPreferences(PREFS_CALL).getString(KEY_PHONE_NUMBER, "");
    }

    public static void setEvent(EventType event, boolean value) {
        // The key is the constant's name, so renaming an EventType constant loses its stored flag.
        getSharedPreferences(PREFS_CALL).edit().putBoolean(event.name(), value).commit();
    }

    public static boolean getEvent(EventType event) {
        return getSharedPreferences(PREFS_CALL).getBoolean(event.name(), false);
    }

    public static void resetAllEvents() {
        // A single editor sets every EventType flag to false and commits them together.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_CALL).edit();
        for (EventType event : EventType.values()) {
            editor.putBoolean(event.name(), false);
        }
        editor.commit();
    }
}
