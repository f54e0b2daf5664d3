package de.allara.dipit.data;

import android.content.Context;
import android.content.Intent;

import de.allara.dipit.service.WearableDataListenerService;

/**
 * Asks on creation whether a wearable is connected and, if so, starts the phone's
 * {@link WearableDataListenerService} unless it already runs.
 */
public class WearableCommunicationManager implements WearableCommunicator.WearablesScanFinishedInterface {

    private final Context context;

    public WearableCommunicationManager(Context context) {
        this.context = context.getApplicationContext();
        WearableCommunicator.getInstance().hasConnectedDevice(this);
    }

    @Override
    public void onScanFinished(boolean isConnected) {
        if (isConnected && !WearableDataListenerService.isRunning) {
            context.startService(new Intent(context, WearableDataListenerService.class));
        }
    }
}
