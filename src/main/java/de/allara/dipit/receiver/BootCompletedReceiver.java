/*
 * Constructs a WearableCommunicationManager from the context on each received broadcast, and keeps
 * no reference to it.
 */
package de.allara.dipit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.allara.dipit.data.WearableCommunicationManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start WearableManager
        new WearableCommunicationManager(context);
    }
}
