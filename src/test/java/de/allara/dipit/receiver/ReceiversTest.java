/*
 * Checks that call broadcasts reach the app's receivers and end in the right number of widget
 * updates. Each test registers the test object on the default EventBus, which counts every
 * UpdateWidgetEvent; widgetUpdatesAfterWaiting lets the main looper run, then returns and clears
 * the count, so each call measures only what happened since the previous one.
 */
package de.allara.dipit.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.common.collect.Iterables;

import de.allara.dipit.Events;
import de.allara.dipit.TestHost;
import de.allara.dipit.data.Prefs;
import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger widgetUpdates = new AtomicInteger();

    /**
     * Counts the widget updates, as the widget's list receives them.
     */
    public void onEvent(Events.UpdateWidgetEvent event) {
        // EventBus finds this handler by its onEvent name once the test object is registered.
        widgetUpdates.incrementAndGet();
    }

    @Before
    public void placeWidget() {
        // Dip 8 is the world-time dip; the updates from placing it are drained before each
        // measurement.
        TestHost.placeWidget(8);
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Keeps this test object from counting later tests' events.
        EventBus.getDefault().unregister(this);
    }

    private int widgetUpdatesAfterWaiting() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return widgetUpdates.getAndSet(0);
    }

    @Test
    public void outgoingCallUpdatesTheWidgetsAndTellsTheWearable() throws Exception {
        // Drains the updates left from placing the widget.
        widgetUpdatesAfterWaiting();
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0301234567"));

        // One outgoing call gives exactly one widget update and a WEARABLE_DATA_CHANGE broadcast.
        assertEquals(1, widgetUpdatesAfterWaiting());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "de.allara.dipit.WEARABLE_DATA_CHANGE".equals(intent.getAction())));
    }

    @Test
    public void answeredAndMissedCallsAreHandledOnceAndIdleAloneDoesNothing() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        widgetUpdatesAfterWaiting();
        // getListenersForFlags is not public, so reflection reaches it to check that the second
        // broadcast added no second call-state listener.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        assertEquals("one call state listener after two broadcasts", 1,
                Iterables.size((Iterable<?>) listeners.invoke(telephony, PhoneStateListener.LISTEN_CALL_STATE)));

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0301234567");
        assertEquals("0301234567", Prefs.getPhoneNumber());
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0301234567");
        // Ringing then off-hook is an answered call: one update; the idle after it adds none.
        assertEquals(1, widgetUpdatesAfterWaiting());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "0301234567");
        assertEquals(0, widgetUpdatesAfterWaiting());

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0301234567");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "0301234567");
        // Ringing then idle is a missed call: one update, and the ringing flag ends up false.
        assertEquals(1, widgetUpdatesAfterWaiting());
        assertEquals(false, Prefs.getEvent(Prefs.EventType.RINGING_EVENT));
    }
}
