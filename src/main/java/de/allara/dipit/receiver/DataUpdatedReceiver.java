/*
 * Re-sends every received broadcast as WearableDataListenerService.ACTION_DATA_CHANGE. The
 * calendar, camera and call receivers call this after their own work.
 */
package de.allara.dipit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.allara.dipit.service.WearableDataListenerService;

public class DataUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(WearableDataListenerService.ACTION_DATA_CHANGE);
        context.sendBroadcast(i);
    }
}
