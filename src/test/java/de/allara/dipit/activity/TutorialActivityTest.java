/*
 * Robolectric tests of the tutorial screen. The first launches it and checks that the page
 * indicator has one numbered child per pager page, and that its selection follows both a tap on a
 * child and a direct page change. The second puts a file at the old database path. It then checks
 * that the first launch shows the update notice and deletes the file, and that the next launch
 * shows nothing.
 */
package de.allara.dipit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.allara.dipit.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void showsPagesWithIndicatorThatFollowsTapsAndSwipes() {
        // setupActivity drives the activity through create, start and resume, so the pager and
        // indicator are already built when they are looked up.
        TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        LinearLayout indicator = activity.findViewById(R.id.tutorial_indicator);

        int pages = pager.getAdapter().getCount();
        assertTrue(pages >= 2);
        assertEquals(pages, indicator.getChildCount());
        // Labels are one-based: the child at index 1 reads "2".
        assertEquals("2", ((TextView) indicator.getChildAt(1)).getText().toString());
        assertTrue(indicator.getChildAt(0).isSelected());

        indicator.getChildAt(1).performClick();
        // Runs whatever the click posted to the main looper before the pager and the indicator are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(indicator.getChildAt(1).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());

        // Passing false switches pages without a smooth scroll, and the indicator follows without
        // idling the looper.
        pager.setCurrentItem(0, false);
        assertTrue(indicator.getChildAt(0).isSelected());
        assertFalse(indicator.getChildAt(1).isSelected());
        // With no old database on disk, no notice dialog has appeared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void oldDatabaseGivesTheNoticeOnceAndIsDeleted() throws Exception {
        // The path is built from the parent of the files directory, the same place
        // Host.oldDatabase uses.
        File oldDatabase = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "databases/dipit.db");
        oldDatabase.getParentFile().mkdirs();
        assertTrue(oldDatabase.createNewFile());

        Robolectric.setupActivity(TutorialActivity.class);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_destroyed_widgets),
                shadowOf(notice).getMessage().toString());
        assertFalse(oldDatabase.exists());

        // Clears the recorded dialog, so the null check below sees only the second launch; the
        // file is already gone by then.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(TutorialActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
