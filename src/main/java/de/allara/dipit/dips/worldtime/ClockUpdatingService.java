package de.allara.dipit.dips.worldtime;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import de.allara.dipit.service.WidgetUpdaterTask;

/**
 * This service updates the world time widget every minute.
 * The service is started by the alarm manager which is set up
 * by the world time widget.
 */
public class ClockUpdatingService extends IntentService {

    /**
     * IntentService requires a worker thread name; this one is only used for that thread.
     */
    public ClockUpdatingService() {
        super("ClockUpdatingService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called once per alarm delivery, on the IntentService worker thread.
        new WidgetUpdaterTask(null, 8).execute();
    }
}
