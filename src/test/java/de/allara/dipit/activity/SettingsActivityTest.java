/*
 * Robolectric tests of SettingsActivity configuring one placed widget. Dips are added through the
 * add drawer, reordered and swiped away, and apply saves the rows in order and returns the widget
 * id. Applying with no dip shows a toast and keeps the activity open. The world-time chooser
 * filters cities and stores the chosen zone and city for the widget. The helpers startSettings and
 * addDip are package-visible and shared with PurchaseTest.
 */
package de.allara.dipit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ListAdapter;

import com.activeandroid.query.Select;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.util.Swappable;

import de.allara.dipit.R;
import de.allara.dipit.TestHost;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.model.DipModel;
import de.allara.dipit.model.database.ModelDipInWidget;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SettingsActivity startSettings(int appWidgetId) {
        // The widget id goes in the extra used when configuring a widget, and setup() then takes
        // the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Opens the add drawer and taps the dip with that id in its grid.
     */
    static void addDip(SettingsActivity activity, int dipId) {
        // The drawer is opened first. The grid skips active dips and sorts by id, so the position
        // is searched for by dip id rather than taken from it.
        activity.findViewById(R.id.fab_add_dips).performClick();
        GridView grid = activity.findViewById(R.id.gv_preferences_add);
        ListAdapter adapter = grid.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (((DipModel) adapter.getItem(position)).getDipId() == dipId) {
                View item = adapter.getView(position, null, grid);
                // A freshly built row is passed to performItemClick as a tap would; idling then
                // runs what the click posts.
                grid.performItemClick(item, position, adapter.getItemId(position));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("dip " + dipId + " not in the add drawer");
    }

    /**
     * Rows are sorted by the ordering column, so index 0 is the widget's first dip.
     */
    static List<ModelDipInWidget> savedRows(int appWidgetId) {
        return new Select().from(ModelDipInWidget.class).where("appwidget_id = ?", appWidgetId)
                .orderBy("ordering").execute();
    }

    @Test
    public void addedAndReorderedDipsAreSavedOnApply() throws Exception {
        int widgetId = TestHost.placeWidget();
        SettingsActivity activity = startSettings(widgetId);
        // Dips are added in the order 1, 3, 2, and the list keeps that order, with dip 1 at
        // position 0.
        addDip(activity, 1);
        addDip(activity, 3);
        addDip(activity, 2);

        DynamicListView dipListView = activity.findViewById(R.id.lv_dips);
        ListAdapter dipList = dipListView.getAdapter();
        assertEquals(3, dipList.getCount());
        assertEquals(1, ((DipModel) dipList.getItem(0)).getDipId());
        ((Swappable) dipList).swapItems(0, 1);
        // swiped away: the app's swipe-to-dismiss callback runs once the animation has run
        dipListView.dismiss(2);
        // Advancing the looper clock two seconds lets the dismiss animation finish. The list is
        // then [1, 3, 2] after the adds, [3, 1, 2] after the swap and [3, 1] after the dismiss.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        shadowOf(activity).clickMenuItem(R.id.action_apply);
        // Saving runs while the looper idles; the loop stops once the activity finishes, or after
        // about five seconds.
        TestHost.idleUntilFinished(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        List<ModelDipInWidget> rows = savedRows(widgetId);
        // Two rows with dip 3 first and dip 1 second match the swapped and trimmed list, and dip 3
        // is also flagged active in the settings preferences.
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(0).getDipId());
        assertEquals(1, rows.get(1).getDipId());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.PREFS_FILE_NAME, 0)
                .getBoolean("dip_active_3", false));
    }

    @Test
    public void applyWithoutDipToastsAndStays() throws Exception {
        SettingsActivity activity = startSettings(TestHost.placeWidget());

        // Apply is clicked on a widget that has no dips.
        shadowOf(activity).clickMenuItem(R.id.action_apply);
        ShadowLooper.idleMainLooper();

        assertTrue(TestHost.toastTexts().contains(activity.getString(R.string.choose_a_dip)));
        assertFalse(activity.isFinishing());
        // The result stays RESULT_CANCELED, the activity's default, because apply never set one.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void worldTimeChooserFiltersCitiesAndSavesThePick() throws Exception {
        int widgetId = TestHost.placeWidget();
        SettingsActivity activity = startSettings(widgetId);
        // Adding dip 8 opens the world-time chooser as the latest AlertDialog.
        addDip(activity, 8);

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) chooser.findViewById(R.id.et_wordclock)).setText("toky");
        ListView cities = chooser.findViewById(R.id.lv_worldclock_chooser);
        assertEquals(1, cities.getAdapter().getCount());
        // The single remaining row, Tokyo, is picked; idling lets the dialog close and the toast
        // post.
        cities.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertFalse(chooser.isShowing());
        assertTrue(TestHost.toastTexts().contains("Time zone of Tokyo chosen"));
        // A new controller bound to the same widget id reads back what the pick saved under
        // "timezone" and "city".
        AbstractDipController worldTime = DipsManager.getInstance().getDipConfigurationForId(8)
                .newControllerClassInstance().withAppWidgetId(widgetId);
        assertEquals("Asia/Tokyo", worldTime.getDipData("timezone"));
        assertEquals("Tokyo", worldTime.getDipData("city"));
    }
}
