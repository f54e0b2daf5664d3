package de.allara.dipit.activity;

import static de.allara.dipit.activity.SettingsActivityTest.addDip;
import static de.allara.dipit.activity.SettingsActivityTest.startSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.github.johnpersano.supertoasts.SuperToast;

import de.allara.dipit.R;
import de.allara.dipit.TestHost;
import de.allara.dipit.model.DipModel;
import de.allara.dipit.model.database.ModelPurchasedDips;
import de.allara.dipit.views.PreferenceAddView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Dip id 7 is the one the assertions expect to be shown as "Custom app".
     */
    private static final int CUSTOM_APP = 7;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so background work ends within the step that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SuperToast.cancelAllSuperToasts(); // its static queue outlives the previous test and would hold ours back
    }

    /** Starts the settings and lets the billing library connect and initialize. */
    private static SettingsActivity start() {
        // placeWidget with no ids places an empty widget.
        SettingsActivity activity = startSettings(TestHost.placeWidget());
        // Idling runs the billing setup callbacks that were posted to the main looper.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static boolean unlocked(SettingsActivity activity, int dipId) {
        GridView grid = activity.findViewById(R.id.gv_preferences_add);
        ListAdapter adapter = grid.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (((DipModel) adapter.getItem(position)).getDipId() == dipId) {
                // A fresh row view is built and its PreferenceAddView reports the purchased state;
                // a dip missing from the grid fails the test.
                return ((PreferenceAddView) adapter.getView(position, null, grid).findViewById(R.id.pav_container)).isPurchased();
            }
        }
        throw new AssertionError("dip " + dipId + " not in the add drawer");
    }

    @Test
    public void unpaidDipOpensPanelAndCancelledPurchaseKeepsItLocked() throws Exception {
        TestHost.handInBilling();
        SettingsActivity activity = start();
        View panel = activity.findViewById(R.id.pav_purchase);

        // Adding an unpaid dip opens the purchase panel, filled with the dip's title, description
        // and icon.
        addDip(activity, CUSTOM_APP);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Custom app", ((TextView) activity.findViewById(R.id.tv_purchase_title)).getText().toString());
        assertEquals("Start an app of your choice",
                ((TextView) activity.findViewById(R.id.tv_purchase_description)).getText().toString());
        assertEquals(R.drawable.ic_dip_custom_app,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_purchase_icon)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.iv_purchase_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        addDip(activity, CUSTOM_APP);
        activity.findViewById(R.id.b_purchase).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(TestHost.toastTexts().contains(activity.getString(R.string.iap_cancelled)));
        assertFalse(unlocked(activity, CUSTOM_APP));
        // A cancelled purchase leaves the purchase table empty.
        assertEquals(0, new Select().from(ModelPurchasedDips.class).execute().size());
    }

    @Test
    public void ownedProductIsRestoredSavedAndStaysUnlocked() {
        TestHost.handInBilling().own("dip_custom_app");
        SettingsActivity activity = start();

        ModelPurchasedDips saved = new Select().from(ModelPurchasedDips.class).where("dip = ?", CUSTOM_APP).executeSingle();
        assertTrue(saved != null && saved.isPurchased());
        assertTrue(unlocked(activity, CUSTOM_APP));

        TestHost.handInBilling(); // next start: the store reports nothing, the saved purchase counts
        SettingsActivity next = start();
        assertTrue(unlocked(next, CUSTOM_APP));
        addDip(next, CUSTOM_APP);
        // An unlocked dip is added directly, so the panel stays hidden.
        assertEquals(View.GONE, next.findViewById(R.id.pav_purchase).getVisibility());
    }
}
