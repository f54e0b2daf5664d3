package de.allara.dipit.application;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;

import de.allara.dipit.service.WidgetUpdaterTask;

import timber.log.Timber;

/**
 * The phone app's Application; gives static access to the application context.
 */
public class Dipit extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        ActiveAndroid.initialize(this);
        Timber.plant(new Timber.DebugTree());
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getResourceString(int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * Rebuilds the given widget; a manual refresh is one the user asked for.
     */
    public static void triggerWidgetUpdate(int appWidgetId, boolean manual) {
        WidgetUpdaterTask.manualRefresh = manual;
        Bundle extras = new Bundle();
        extras.putIntArray(WidgetUpdaterTask.INTENT_WIDGETIDS, new int[]{appWidgetId});
        new WidgetUpdaterTask(extras, null).execute();
    }
}
