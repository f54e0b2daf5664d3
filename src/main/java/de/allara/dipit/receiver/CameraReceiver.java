/*
 * Runs a WidgetUpdaterTask with an empty extras bundle for each broadcast, then forwards the
 * data-change broadcast through DataUpdatedReceiver.
 */
package de.allara.dipit.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.allara.dipit.service.WidgetUpdaterTask;

public class CameraReceiver extends DataUpdatedReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = new Bundle();
        new WidgetUpdaterTask(extras, null).execute();
        super.onReceive(context, intent);
    }
}
