/*
 * Drives the watch app's DipActivity under Robolectric on a small round screen, with a Peer
 * playing the phone, and checks both the messages the watch sends and the views it shows. Each
 * test closes its Peer through try-with-resources. Peer.forget runs with the application before
 * and after every test. Waits are bounded polls: Peer.loop runs up to 100 times until the awaited
 * view or node appears, and the assertion after the loop fails if it never does.
 */
package de.allara.dipit.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableLink;

import de.allara.dipit.TestHost;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.watch.activity.DipActivity;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The watch app's DipActivity with a phone played by a Peer, and with no phone. */
@RunWith(WatchRunner.class)
@Config(qualifiers = "w192dp-h192dp-round-xhdpi")
public class WatchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forget() throws ReflectiveOperationException {
        Peer.forget(app);
    }

    @Test
    public void showsThePagesThePhoneAnswers() throws Exception {
        try (Peer phone = new Peer("phone")) {
            // setup() takes the activity through create, start and resume, so the watch's data
            // request should already be waiting for phone.next.
            DipActivity watch = Robolectric.buildActivity(DipActivity.class).setup().get();
            assertNotNull("the watch asks for the dips", phone.next("/request/data"));
            ArrayList<WearableDipModel> dips = new ArrayList<>();
            dips.add(new WearableDipModel(app, "Anna Becker", "Incoming call at 10:15", "", "", R.drawable.ic_tel_incoming));
            // The event dip has no subtitle but has a day and a month, unlike the call dip.
            dips.add(new WearableDipModel(app, "Team meeting", "", "14.", "Jun", R.drawable.ic_dip_event));
            phone.send("/response/data", dips, null, null);

            Peer.Frame ask = phone.next("/request/image");
            // Images are requested by page index, and 0 is the first dip, which is the page shown
            // first.
            assertEquals("the first page asks for its image", 0, ask.body);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The answer names page 0 and the "profileImage" key, and carries the bytes of a 40 by
            // 40 PNG.
            phone.send("/response/image", 0, "profileImage", png.toByteArray());

            for (int i = 0; i < 100 && image(shown(watch)) == null; i++) Peer.loop();
            // The two dips plus the configure page give 3 columns in row 0.
            assertEquals("a page per dip and the configure page", 3, watch.adapter.getColumnCount(0));
            assertEquals("ANNA BECKER", text(shown(watch), R.id.tv_dip_title));
            assertEquals("Incoming call at 10:15", text(shown(watch), R.id.tv_dip_subtitle));
            assertNotNull("the image arrived", image(shown(watch)));
        }
    }

    @Test
    public void launchFromThePhoneStartsTheDipPages() throws Exception {
        try (Peer phone = new Peer("phone")) {
            // No activity runs in this test, so the link is opened by hand before the phone sends
            // /launch.
            WearableLink.open(app);
            phone.send("/launch", null, null, null);
            Intent started = TestHost.nextStartedActivity();
            assertNotNull("the watch starts its dip pages", started);
            assertEquals(DipActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void showsTheConnectionErrorWithoutAPhoneAndFindsThePhoneThatComesLater() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once, so the watch,
        // pointed there by the property, finds nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
            System.setProperty(WearableLink.PORT_PROPERTY, String.valueOf(port));
        }
        DipActivity watch = Robolectric.buildActivity(DipActivity.class).setup().get();
        String error = app.getString(R.string.connection_error);
        for (int i = 0; i < 100 && !error.equals(text(shown(watch), R.id.tv_connecting_message)); i++) Peer.loop();
        // The property is cleared only after the error has shown or the 100 rounds are spent.
        System.clearProperty(WearableLink.PORT_PROPERTY);
        assertEquals(error, text(shown(watch), R.id.tv_connecting_message));
        assertEquals(View.VISIBLE, shown(watch).findViewById(R.id.iv_connection_error).getVisibility());

        // The phone now appears on the same port the watch was pointed at.
        try (Peer phone = new Peer("phone", port)) {
            // Waits until the watch's Wearable API reports a connected node before opening the
            // activity again.
            for (int i = 0; i < 100 && Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty(); i++) Peer.loop();
            Robolectric.buildActivity(DipActivity.class).setup();
            assertNotNull("the watch opened again asks the phone", phone.next("/request/data"));
        }
    }

    /**
     * Returns the first VISIBLE child of the pager, which is the current page. If no child is
     * visible it returns the pager itself, so the lookups still search every page.
     */
    private static View shown(DipActivity watch) {
        ViewGroup pager = watch.findViewById(R.id.gvp_main);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return pager;
    }

    /**
     * Gives null when the page has no iv_dip view, as on a page without a dip.
     */
    private static Object image(View page) {
        ImageView image = page.findViewById(R.id.iv_dip);
        return image == null ? null : image.getDrawable();
    }

    private static String text(View page, int id) {
        TextView view = page.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
