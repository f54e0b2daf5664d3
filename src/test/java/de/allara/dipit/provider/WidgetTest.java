/*
 * Drives the home-screen widget under Robolectric as a launcher would. TestHost places a widget
 * with chosen dips and binds its list, tapRow sends the broadcast a row tap produces, and press
 * waits for the widget's update to wire a button before clicking it. The tests check the rows'
 * text and order, what a tap or button starts, that a refresh reloads changed dip data, and how
 * many partial updates reach the launcher.
 */
package de.allara.dipit.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.allara.dipit.R;
import de.allara.dipit.TestHost;
import de.allara.dipit.activity.SettingsActivity;
import de.allara.dipit.activity.TutorialActivity;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.service.WidgetUpdaterTask;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final int PHONE = 2, SMS = 3, WORLD_TIME = 8;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the dip's controller bound to one widget, so the intents it makes and the custom data
     * it saves belong to that widget.
     */
    private static AbstractDipController controller(int dipId, int widgetId) {
        return DipsManager.getInstance().getDipConfigurationForId(dipId).newControllerClassInstance().withAppWidgetId(widgetId);
    }

    /**
     * A row tap, as the launcher sends it: the list's template with the row's fill-in intent.
     */
    private void tapRow(int dipId, int widgetId) {
        Intent fillIn = controller(dipId, widgetId).createIntent(AbstractDipController.MAIN_INTENT);
        // The fill-in's extras go into an ITEM_CLICK intent aimed at WidgetProvider, as the
        // launcher merges the list's template with a row's fill-in.
        context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction(WidgetProvider.ITEM_CLICK).putExtras(fillIn));
    }

    /**
     * Presses one of the widget's buttons as the launcher shows it, once the widget's update has wired it.
     */
    private void press(int widgetId, int buttonId) throws InterruptedException {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        // Polls up to 100 times, about 2 s, idling the main looper so the pending widget update
        // can post its views; then it clicks anyway, and the test's assertions catch a button that
        // was never wired.
        for (int i = 0; i < 100 && !launcher.getViewFor(widgetId).findViewById(buttonId).hasOnClickListeners(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        launcher.getViewFor(widgetId).findViewById(buttonId).performClick();
    }

    @Test
    public void showsTheWidgetsDipsInOrderAndStartsATappedRowsIntent() throws Exception {
        int widgetId = TestHost.placeWidget(WORLD_TIME, PHONE);
        List<String> rows = TestHost.rows(TestHost.bindWidgetList(widgetId));

        // Four rows for two dips: the first and last are empty, and the world-time and phone rows
        // follow the order passed to placeWidget.
        assertEquals(4, rows.size());
        assertEquals("", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("\\d\\d:\\d\\d o'clock / Berlin, .+"));
        assertEquals("No calls / Your call log is empty", rows.get(2));
        assertEquals("", rows.get(3));

        tapRow(PHONE, widgetId);
        // The phone dip's row starts the call log, identified by its MIME type.
        assertEquals("vnd.android.cursor.dir/calls", TestHost.nextStartedActivity().getType());
    }

    @Test
    public void tapOnADipWithoutDataStartsNothing() throws Exception {
        int widgetId = TestHost.placeWidget(SMS);
        tapRow(SMS, widgetId);
        assertNull(TestHost.nextStartedActivity());
    }

    @Test
    public void refreshReloadsTheRows() throws Exception {
        int widgetId = TestHost.placeWidget(WORLD_TIME);
        RemoteViewsService.RemoteViewsFactory list = TestHost.bindWidgetList(widgetId);
        assertTrue(TestHost.rows(list).get(1).contains("Berlin"));
        controller(WORLD_TIME, widgetId).saveCustomData("city", "Tokyo");
        // Saving the city alone leaves the bound list's rows unchanged.
        assertTrue(TestHost.rows(list).get(1).contains("Berlin"));

        press(widgetId, R.id.fl_refresh);
        // Waits up to about 2 s for the refresh to empty the list; onDataSetChanged then reloads
        // it with the new city.
        for (int i = 0; i < 100 && list.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        list.onDataSetChanged();
        assertTrue(TestHost.rows(list).get(1).contains("Tokyo"));
        assertTrue(WidgetUpdaterTask.manualRefresh);
    }

    /** The launcher's AppWidgetManager, counting the partial updates that the app pushes. */
    @Implements(AppWidgetManager.class)
    public static class CountingLauncher extends ShadowAppWidgetManager {
        /**
         * Static and atomic because Robolectric creates the shadow while the test reads the count;
         * it keeps its value across tests.
         */
        static final AtomicInteger partialUpdates = new AtomicInteger();

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            partialUpdates.incrementAndGet();
        }
    }

    @Test
    @Config(shadows = CountingLauncher.class)
    public void aLoadedListEndsTheRefreshesWithOneUpdate() throws Exception {
        int widgetId = TestHost.placeWidget(WORLD_TIME);
        press(widgetId, R.id.fl_refresh);
        press(widgetId, R.id.fl_refresh);
        // About 1 s for both refreshes to settle; the counter is reset after it, so only updates
        // from binding the list count.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        CountingLauncher.partialUpdates.set(0);
        TestHost.bindWidgetList(widgetId);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Binding the loaded list must end in exactly one partial update, however many refreshes
        // came before.
        assertEquals(1, CountingLauncher.partialUpdates.get());
    }

    @Test
    public void helpAndConfigureButtonsStartTheirScreens() throws Exception {
        int widgetId = TestHost.placeWidget(WORLD_TIME);
        press(widgetId, R.id.fl_help);
        assertEquals(TutorialActivity.class.getName(), TestHost.nextStartedActivity().getComponent().getClassName());

        press(widgetId, R.id.fl_configure);
        Intent configure = TestHost.nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), configure.getComponent().getClassName());
        // The configure screen must get this widget's id; 0 is only the default for a missing
        // extra.
        assertEquals(widgetId, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
