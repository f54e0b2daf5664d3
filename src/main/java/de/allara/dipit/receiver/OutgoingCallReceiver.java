/*
 * Runs a WidgetUpdaterTask with an empty extras bundle for each received broadcast. It then
 * forwards the data-change broadcast through DataUpdatedReceiver.
 */
package de.allara.dipit.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.allara.dipit.service.WidgetUpdaterTask;

public class OutgoingCallReceiver extends DataUpdatedReceiver {

    private static final String TAG = OutgoingCallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialed number comes from the standard phone-number extra and is null if that extra
        // is absent.
        String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        handleOutgoingCall(context, outgoingNumber);

        super.onReceive(context, intent);
    }


    private void handleOutgoingCall(Context context, String outgoingNumber) {
        Bundle extras = new Bundle();
        new WidgetUpdaterTask(extras, null).execute();
    }

}
