/*
 * Acts as the phone process for WatchStart: it loads the input into Host, saves the
 * wear-compatible, unpaid dips from widgetDips under widget id -1 together with a world-time zone
 * and city, then opens the wearable link. It then loops Peer, and once the watch connects it
 * creates a WearableCommunicationManager; each round also prints any activity the app started. The
 * loop ends after 7500 rounds, or once 100 rounds have passed after the watch has left.
 */
package de.allara.dipit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableLink;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.allara.dipit.data.WearableCommunicationManager;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.host.Host;
import de.allara.dipit.model.database.ModelDipData;
import de.allara.dipit.model.database.ModelDipInWidget;
import de.allara.dipit.watch.Peer;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import weather.WeatherServer;

/** The phone process of the watch's start (WatchStart): host data, the wearable's dips, the link; prints what it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {Host.HostGeocoder.class, Host.HostWallpaper.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStartPhone {

    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("input", "example/sample-input.json"))), "UTF-8");
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        new Host(new StringReader(json)).start();
        List<String> titles = new ArrayList<>();
        for (JsonElement e : in.getAsJsonArray("widgetDips")) {
            DipConfiguration dip = DipsManager.getInstance().getDipConfigurationForId(e.getAsInt());
            // A dip is kept only if it exists, is wear-compatible and is not paid; its order is
            // the number kept so far, so kept dips are numbered 0, 1, 2 in input order.
            if (dip != null && dip.isWearCompatible() && !dip.isPaid()) {
                new ModelDipInWidget(-1, dip.getId(), titles.size()).save();
                titles.add(dip.getTitle());
            }
        }
        // The zone defaults to Europe/Berlin; the saved city is the text after the last slash with
        // underscores turned into spaces, so America/New_York gives New York.
        String zone = in.has("worldTimeZone") ? in.get("worldTimeZone").getAsString() : "Europe/Berlin";
        new ModelDipData("timezone", zone, -1, 8).save();
        new ModelDipData("city", zone.substring(zone.lastIndexOf('/') + 1).replace('_', ' '), -1, 8).save();
        say("phone: dips for the wearable (widget -1): %s", String.join(", ", titles));
        WeatherServer.start(80);
        WearableLink.open(app);
        say("phone: waiting for the watch");
        boolean connected = false;
        // left counts down only after the watch has connected and then gone, so at most 100 more
        // rounds run after it leaves; the 7500 cap ends the loop when no watch comes.
        for (int i = 0, left = 100; i < 7500 && left > 0; i++) {
            boolean up = !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
            if (up && !connected) {
                connected = true;
                say("phone: watch connected");
                new WearableCommunicationManager(app); // as on boot
            }
            if (connected && !up) left--; // the watch left: 4 s more for what it asked last
            // Each round takes at most one started activity off the shadow's queue and prints its
            // component, action, data, type and widget id, where present.
            Intent s = shadowOf(app).getNextStartedActivity();
            if (s != null) say("phone: started%s%s%s%s%s", part(s.getComponent() == null ? null : s.getComponent().getShortClassName()),
                    part(s.getAction()), part(s.getDataString()), part(s.getType()), s.hasExtra(WIDGET) ? " for widget id " + s.getIntExtra(WIDGET, 0) : "");
            Peer.loop();
        }
        say("phone: %s", connected ? "the watch left" : "no watch came");
        WeatherServer.stop();
    }

    private static final String WIDGET = AppWidgetManager.EXTRA_APPWIDGET_ID;

    // null gives an empty string, and anything else gets a leading space, so absent parts leave no
    // gaps in the printed line.
    private static String part(String text) {
        return text == null ? "" : " " + text;
    }

    static void say(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
