/*
 * Follows phone call state so the widgets refresh after a call that rang. Each broadcast replaces
 * the registered call-state listener and then forwards a data-change broadcast. The listener
 * stores ringing, with its time and number, and answering as flags in Prefs. On off-hook or idle
 * it reads and clears both flags, and runs a WidgetUpdaterTask only if ringing had been recorded.
 */
package de.allara.dipit.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.allara.dipit.application.Dipit;
import de.allara.dipit.data.Prefs;
import de.allara.dipit.model.CallInfo;
import de.allara.dipit.service.WidgetUpdaterTask;

import timber.log.Timber;

public class IncommingCallReceiver extends DataUpdatedReceiver {

    private static final String TAG = IncommingCallReceiver.class.getSimpleName();
    /**
     * Static, so it outlives each receiver instance and the previous listener can be unregistered.
     */
    private static InternalPhoneStateListener callStateListener;

    @Override
    public void onReceive(final Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        // The listener of the broadcast before is replaced, so one listener handles the calls.
        if (callStateListener != null)
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener = new InternalPhoneStateListener();

        telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        super.onReceive(context,intent);
    }

    private class InternalPhoneStateListener extends PhoneStateListener {

        public InternalPhoneStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    // The date and number stored here are what checkAndHandleCall reads back
                    // later.
                    Prefs.saveDate();
                    Prefs.savePhoneNumber(incomingNumber);
                    Prefs.setEvent(Prefs.EventType.RINGING_EVENT, true);
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    // The flag is set before the check, so an answered call counts as INCOMMING in
                    // this same pass.
                    Prefs.setEvent(Prefs.EventType.OFFHOOK_EVENT, true);

                    checkAndHandleCall();
                    break;
                }

                case TelephonyManager.CALL_STATE_IDLE: {
                    checkAndHandleCall();
                    break;
                }
            }
        }

        private void checkAndHandleCall() {
            boolean ringingEvent = Prefs.getEvent(Prefs.EventType.RINGING_EVENT);
            boolean offhookEvent = Prefs.getEvent(Prefs.EventType.OFFHOOK_EVENT);

            // Clearing before acting means a later IDLE after an answered call finds no ringing
            // flag and only logs, so the update runs once.
            Prefs.resetAllEvents();

            if (ringingEvent) {
                // Ringing then idle gives MISSED; ringing then off-hook gives INCOMMING. An
                // off-hook without prior ringing, as on an outgoing call, takes the else branch.
                CallInfo.CallType callType = offhookEvent ? CallInfo.CallType.INCOMMING : CallInfo.CallType.MISSED;
                String phoneNumber = Prefs.getPhoneNumber();
                long currentDate = Prefs.getDateInMilli();
                handleIncomingCall(Dipit.getAppContext(), phoneNumber, callType, currentDate);
            } else {
                Timber.d(TAG, "call already handled"); //$NON-NLS-1$
            }


        }


        private void handleIncomingCall(Context context, String incomingNumber, CallInfo.CallType callType,
                                        long currentDate) {
            // The extras bundle is empty, so the task gets no widget ids.
            Bundle extras = new Bundle();
            new WidgetUpdaterTask(extras, null).execute();
        }

    }

}
