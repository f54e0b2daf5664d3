package de.allara.dipit.watch.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.allara.dipit.watch.data.WearableCommunicator;

/**
 * Receives the boot complete event and asks the {@link de.allara.dipit.watch.data.WearableCommunicator}
 * whether a device is connected. The listener service is started if a device is connected or the
 * service is not running yet.
 */
public class BootCompletedReceiver extends BroadcastReceiver implements
        WearableCommunicator.WearablesScanFinishedInterface {
    private static final String TAG = BootCompletedReceiver.class.getSimpleName();
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Kept for onScanFinished, which gets no context but must start the service.
        this.context = context;
        WearableCommunicator.getInstance().hasConnectedDevice(this);
    }


    @Override
    public void onScanFinished(boolean connectedNodes) {
        // Starts unless the service already runs and no device is connected.
        if (connectedNodes || !WearableDataListenerService.isRunning) {
            Intent intent = new Intent(context, WearableDataListenerService.class);
            context.startService(intent);
        }
    }
}
