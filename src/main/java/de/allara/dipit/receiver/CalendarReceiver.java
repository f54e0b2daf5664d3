/*
 * Runs a WidgetUpdaterTask for each received broadcast, then lets DataUpdatedReceiver send the
 * data-change broadcast.
 */
package de.allara.dipit.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.allara.dipit.service.WidgetUpdaterTask;

public class CalendarReceiver extends DataUpdatedReceiver {

    private static final String TAG = CalendarReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras bundle stays empty, so no widget ids are passed.
        Bundle extras = new Bundle();
        new WidgetUpdaterTask(extras, null).execute();
        super.onReceive(context, intent);
    }
}
