package de.allara.dipit.watch;

import android.app.Application;
import android.content.Context;

/**
 * The watch app's Application; keeps its context for code that has none at hand.
 */
public class Dipit extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
