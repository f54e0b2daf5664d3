/*
 * Opens the dip activity whenever the phone sends a message whose path equals the launch action. A
 * static running flag is set in onCreate and cleared in onDestroy, and the boot receiver reads it
 * to decide whether to start this service.
 */
package de.allara.dipit.watch.service;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import de.allara.dipit.watch.Dipit;
import de.allara.dipit.watch.activity.DipActivity;
import de.allara.dipit.watch.data.WearableCommunicator;

/**
 * Listens for messages from the phone.
 * Launches the dip activity when a launch message is received.
 */
public class WearableDataListenerService extends WearableListenerService {
    /**
     * Lives only in process memory, so it reads false again after the process restarts.
     */
    public static boolean isRunning = false;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Log.d(getClass().getSimpleName(), "received message " + messageEvent.getPath());
        if (messageEvent.getPath().equals(WearableCommunicator.ACTION_LAUNCH)) {
            Intent intent = new Intent(Dipit.getAppContext(), DipActivity.class);
            // The application context is not an activity, so Android needs this flag to start an
            // activity from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Dipit.getAppContext().startActivity(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
}
