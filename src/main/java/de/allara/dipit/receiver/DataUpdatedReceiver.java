package de.allara.dipit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base class for the data receivers; it relays each event as the WEARABLE_DATA_CHANGE broadcast.
 */
public class DataUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent("de.allara.dipit.WEARABLE_DATA_CHANGE");
        context.sendBroadcast(i);
    }
}
