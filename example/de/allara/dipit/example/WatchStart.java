/*
 * Runs the watch app's DipActivity under WatchRunner and prints what each page shows, while
 * WatchStartPhone serves the phone side in another process. It opens the wearable link, loops Peer
 * until a node is connected, then launches DipActivity the way a launcher does and keeps looping
 * Peer while the pages fill. Each page is printed and a screenshot of the first is written; when
 * there are at least two pages, the first and last are tapped before the link is closed.
 */
package de.allara.dipit.example;

import static de.allara.dipit.example.WatchStartPhone.say;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableLink;

import de.allara.dipit.host.Host;
import de.allara.dipit.watch.Peer;
import de.allara.dipit.watch.R;
import de.allara.dipit.watch.WatchRunner;
import de.allara.dipit.watch.activity.DipActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The watch app's start (not a test), its peer the phone process WatchStartPhone; the command: README.md. */
@RunWith(WatchRunner.class)
@Config(sdk = 35, qualifiers = "w192dp-h192dp-round-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

    @Test
    public void start() throws Exception {
        WearableLink.open(RuntimeEnvironment.getApplication());
        say("watch: waiting for the phone");
        // Up to 3000 Peer.loop rounds while no node is connected; the activity is launched even if
        // none ever shows up.
        for (int i = 0; i < 3000 && Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty(); i++) Peer.loop();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        DipActivity watch = Robolectric.buildActivity(DipActivity.class, launch).setup().get();
        GridViewPager pager = watch.findViewById(R.id.gvp_main);
        // Up to 500 rounds until the adapter has messages or the visible page shows a connection
        // error.
        for (int i = 0; i < 500 && watch.adapter.messages == null && text(page(pager), R.id.tv_connection_error).isEmpty(); i++) Peer.loop();
        for (int i = 0; i < 50; i++) Peer.loop(); // answers to asks repeated while waiting
        // Pages are the columns of row 0, so the page count is that row's column count.
        int pages = watch.adapter.getColumnCount(0);
        say("== Watch (DipActivity): %d page(s)", pages);
        for (int c = 0; c < pages; c++) {
            pager.setCurrentItem(0, c);
            View page = page(pager);
            ImageView image = page.findViewById(R.id.iv_dip), type = page.findViewById(R.id.iv_dip_type);
            // Up to 100 rounds for the page's image to arrive; a page without that view is a
            // connecting or error page and prints its messages instead.
            for (int i = 0; i < 100 && image != null && image.getDrawable() == null; i++) Peer.loop();
            if (image == null) {
                say("page %d: %s", c + 1, (text(page, R.id.tv_connecting_message) + " " + text(page, R.id.tv_connection_error)).trim());
                continue;
            }
            // The type icon is named by the resource it was loaded from; a missing drawable prints
            // none.
            String icon = type.getDrawable() == null ? "none"
                    : watch.getResources().getResourceEntryName(shadowOf(type.getDrawable()).getCreatedFromResId());
            say("page %d: %s / %s | photo texts: \"%s\" \"%s\" | icon: %s | image: %s", c + 1, text(page, R.id.tv_dip_title),
                    text(page, R.id.tv_dip_subtitle), text(page, R.id.tv_photo_big), text(page, R.id.tv_photo_small), icon,
                    image.getDrawable() == null ? "none" : "arrived");
        }
        pager.setCurrentItem(0, 0);
        for (int i = 0; i < 10; i++) Peer.loop();
        View decor = watch.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        say("screenshot: %s", Host.write(new File("target/watch.png"), shot));
        // Taps only the first and last page, and only when there are at least two, so with 4 pages
        // it taps 1 and 4.
        for (int c : pages > 1 ? new int[]{0, pages - 1} : new int[0]) {
            pager.setCurrentItem(0, c);
            say("watch: tap page %d (%s%s)", c + 1, text(page(pager), R.id.tv_dip_title), text(page(pager), R.id.tv_connecting_message));
            for (int i = 0; i < 25; i++) Peer.loop(); // that line reaches the console first
            page(pager).performClick();
            for (int i = 0; i < 75; i++) Peer.loop();
        }
        WearableLink.close(RuntimeEnvironment.getApplication());
    }

    /**
     * The first visible child of the pager, or the pager itself when no child is visible, so
     * lookups on the result still work.
     */
    private static View page(GridViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return pager;
    }

    private static String text(View page, int id) {
        TextView view = page.findViewById(id);
        // A missing or hidden view gives an empty string, which the connection wait above uses to
        // tell whether an error is shown.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString().replace('\n', ' ');
    }
}
