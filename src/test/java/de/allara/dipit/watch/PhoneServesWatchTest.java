/*
 * Plays the watch against the phone app: the Peer listens on a loopback port, WearableLink.open
 * connects the app to it, and the test sends requests and waits for the answering frames. One test
 * checks the data list, a dip's image and an open request; the other checks that ACTION_LAUNCH
 * sends /launch.
 */
package de.allara.dipit.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.google.android.gms.wearable.WearableLink;

import de.allara.dipit.TestHost;
import de.allara.dipit.host.Host;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.model.database.ModelDipInWidget;
import de.allara.dipit.service.WearableDataListenerService;

import java.io.StringReader;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone app serves its wearable dips (widget id -1) to a watch played by a Peer. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServesWatchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forget() throws ReflectiveOperationException {
        // Runs before and after each test, so one test's link and cached communicators never reach
        // the next.
        Peer.forget(app);
    }

    @Test
    public void answersDataImageAndOpen() throws Exception {
        // Starts the host with an empty JSON configuration.
        new Host(new StringReader("{}")).start();
        // Widget id -1 holds the wearable dips; the list is expected in the order of the last
        // argument.
        new ModelDipInWidget(-1, 2, 0).save(); // phone: no calls
        new ModelDipInWidget(-1, 8, 1).save(); // world time: a clock picture
        try (Peer watch = new Peer("watch")) {
            // Must follow new Peer, which sets the port the app connects to.
            WearableLink.open(app);
            watch.send("/request/data", null, null, null);
            Peer.Frame data = watch.next("/response/data");
            assertNotNull("the phone answers /request/data", data);
            List<WearableDipModel> dips = (List<WearableDipModel>) data.body;
            assertEquals(2, dips.size());
            assertEquals("No calls", dips.get(0).title);
            assertTrue(dips.get(1).subtitle.startsWith("Berlin"));

            // Asks for the image of index 1, the world-time clock; the answer echoes the index and
            // carries the picture as the profileImage asset.
            watch.send("/request/image", 1, null, null);
            Peer.Frame image = watch.next("/response/image");
            assertNotNull("the phone answers /request/image", image);
            assertEquals(1, image.body);
            byte[] png = image.assets.get("profileImage");
            assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);

            // Opening index 0, the phone dip, starts the call log.
            watch.send("/request/open", 0, null, null);
            Intent started = TestHost.nextStartedActivity();
            assertNotNull("the phone opens the dip", started);
            assertEquals("vnd.android.cursor.dir/calls", started.getType());
        }
    }

    @Test
    public void launchBroadcastLaunchesTheWatchApp() throws Exception {
        try (Peer watch = new Peer("watch")) {
            WearableLink.open(app);
            // The service is created before the broadcast, and the test relies on it to turn
            // ACTION_LAUNCH into /launch.
            Robolectric.buildService(WearableDataListenerService.class).create();
            app.sendBroadcast(new Intent(WearableDataListenerService.ACTION_LAUNCH));
            assertNotNull("the phone sends /launch", watch.next("/launch"));
        }
    }
}
