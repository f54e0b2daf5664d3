/*
 * Drives the phone app from start to finish under Robolectric and prints each step: it reads a
 * JSON input file, hands it to Host, then goes through the launcher-started tutorial, the widget
 * configuration in SettingsActivity, the placed widget's rows and taps, and finally a set of
 * system broadcasts. start fixes that order: configure returns the widget id that widget and
 * broadcasts need, and the RemoteViewsFactory bound in widget is reused by broadcasts to check
 * whether the rows reload. The parsed input stays in the field in, so helpers can read optional
 * keys such as widgetDips, taps and worldTimeZone. Calls into the list factory run on one binder
 * thread while the main looper is pumped, and screenshots are written as PNGs under target.
 */
package de.allara.dipit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.allara.dipit.R;
import de.allara.dipit.TestHost;
import de.allara.dipit.activity.SettingsActivity;
import de.allara.dipit.activity.TutorialActivity;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.dips.weather.WeatherActivity;
import de.allara.dipit.dips.worldtime.NamedTimeZone;
import de.allara.dipit.model.DipModel;
import de.allara.dipit.model.database.ModelDipInWidget;
import de.allara.dipit.provider.WidgetProvider;
import de.allara.dipit.service.WidgetUpdaterTask;
import de.allara.dipit.views.PreferenceAddView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.allara.dipit.host.Host;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import weather.WeatherServer;

/**
 * The start example (not a test): Robolectric is the phone, Host gives it the input file's data,
 * and the phone app is started the way the launcher starts it. Run: mvn -Pstart test [-Dinput=file]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.HostGeocoder.class, Host.HostWallpaper.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    // The Robolectric application that every intent, broadcast and shadow query in this class goes
    // through.
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    /** The launcher's binder thread: the list factory is called off the main thread, as Android calls it. */
    private final ExecutorService binder = Executors.newSingleThreadExecutor();
    // Set near the top of start(); list and chooseZone read it, so they must run only after that
    // assignment.
    private JsonObject in;

    @Test
    public void start() throws Exception {
        // The input path comes from the system property input and falls back to the sample file;
        // the text is read once as UTF-8 and then used twice, once for the JSON tree and once for
        // Host.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("input", "example/sample-input.json"))), "UTF-8");
        in = JsonParser.parseString(json).getAsJsonObject();
        // Host gets its own reader over the same text and is started before any activity is built,
        // so the counts printed below come from its loaded objects.
        Host host = new Host(new StringReader(json));
        host.start();
        say("host: %d contacts, %d calls, %d SMS, %d events, %d photos, %d launcher apps",
                host.objects("contacts").size(), host.objects("calls").size(), host.objects("sms").size(),
                host.objects("events").size(), host.objects("photos").size(), host.objects("apps").size());
        // The old database file is passed in before the tutorial launches, so the tutorial step
        // can report whether launching removed it.
        tutorial(host.oldDatabase());
        int widgetId = configure();
        // The weather server runs only around the widget and broadcast steps; the finally block
        // stops it even when one of those steps throws.
        WeatherServer.start(80);
        try {
            RemoteViewsFactory list = widget(widgetId);
            // The outgoing-call broadcast carries the first input call's number, or the fixed
            // fallback string when the input has no calls.
            broadcasts(list, host.objects("calls").isEmpty() ? "0301234567" : host.objects("calls").get(0).get("number").getAsString());
        } finally {
            WeatherServer.stop();
        }
    }

    /** The launcher icon: TutorialActivity, with an old version's database left or not. */
    private void tutorial(File oldDatabase) throws Exception {
        // Checked before the activity is built, because launching may remove the file; comparing
        // this with exists() afterwards gives none, still there or deleted.
        boolean hadOld = oldDatabase.exists();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // the posted work, such as a notice dialog, before the screen is read.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        LinearLayout indicator = activity.findViewById(R.id.tutorial_indicator);
        say("== Tutorial (%d pages)", pager.getAdapter().getCount());
        // The latest dialog Robolectric recorded; if one exists but is no longer showing, it is
        // reported as none.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        say("notice: %s", notice == null || !notice.isShowing() ? "none" : "\"" + shadowOf(notice).getMessage() + "\"");
        say("old databases/dipit.db: %s", !hadOld ? "none" : oldDatabase.exists() ? "still there" : "deleted");
        ImageView wallpaper = activity.findViewById(R.id.iv_wallpaper);
        say("wallpaper behind the pages: %s", wallpaper.getDrawable() == null ? "none"
                : wallpaper.getDrawable().getIntrinsicWidth() + "x" + wallpaper.getDrawable().getIntrinsicHeight());
        page(activity, pager, indicator);

        say("tap indicator \"2\"");
        // Clicks every indicator child whose text is exactly 2; each child is cast to TextView, so
        // the indicator must contain only text views.
        for (int i = 0; i < indicator.getChildCount(); i++) {
            if (((TextView) indicator.getChildAt(i)).getText().toString().equals("2")) indicator.getChildAt(i).performClick();
        }
        idle();
        page(activity, pager, indicator);

        say("swipe right (back)");
        // Direction 1 drags from left to right, which goes back to the previous page.
        swipe(pager, 1);
        page(activity, pager, indicator);

        // Draws the whole decor view into a bitmap of its current size, which relies on setup()
        // having laid the window out; a zero width or height would make createBitmap throw.
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/tutorial.png");
        Host.write(png, shot);
        say("screenshot: %s (%dx%d)", png.getPath(), shot.getWidth(), shot.getHeight());
    }

    /** The launcher places a widget and starts its configuration; the input's dips are added. */
    private int configure() throws Exception {
        TestHost.handInBilling();
        // The AppWidgetManager shadow creates a widget instance for WidgetProvider with this
        // layout and returns its new id; the configure intent carries that id as
        // EXTRA_APPWIDGET_ID.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, configure).setup().get();
        idle();
        ListView active = settings.findViewById(R.id.lv_dips);
        GridView grid = settings.findViewById(R.id.gv_preferences_add);
        say("== Widget %d placed; SettingsActivity: %d active dips", widgetId, active.getAdapter().getCount());
        say("add drawer (+): %s", drawer(grid));
        // Each widgetDips entry is a dip id; when the key is missing, list returns an empty array
        // and no dip is added.
        for (JsonElement e : list("widgetDips")) {
            int dipId = e.getAsInt();
            // Saved so that a dialog opened by this tap can be told apart, by reference, from one
            // left over from an earlier dip.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            settings.findViewById(R.id.fab_add_dips).performClick();
            ListAdapter items = grid.getAdapter();
            int position = 0;
            while (position < items.getCount() && ((DipModel) items.getItem(position)).getDipId() != dipId) position++;
            if (position == items.getCount()) {
                say("dip %d: not in the add drawer", dipId);
                continue;
            }
            // The item view is built straight from the adapter with no recycled view, so its
            // purchase badge can be read even if the grid has not laid that child out.
            View item = items.getView(position, null, grid);
            // A dip whose PreferenceAddView reports not purchased counts as locked and goes
            // through the purchase path instead of being added.
            boolean locked = !((PreferenceAddView) item.findViewById(R.id.pav_container)).isPurchased();
            grid.performItemClick(item, position, items.getItemId(position));
            idle();
            if (locked) {
                say("tap %s (paid): purchase panel \"%s\": \"%s\"", title(dipId),
                        text(settings, R.id.tv_purchase_title), text(settings, R.id.tv_purchase_description));
                // Presses buy, prints the latest toast and the drawer again, then closes the panel
                // through its close icon; continue skips the chooser check for this dip.
                settings.findViewById(R.id.b_purchase).performClick();
                idle();
                say("buy -> toast \"%s\"; nothing bought, so %s stays locked and can't be added", lastToast(), title(dipId));
                say("add drawer: %s", drawer(grid));
                settings.findViewById(R.id.iv_purchase_close).performClick();
                continue;
            }
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog different from the one saved before the tap that is also still showing
            // is handled as the world-time chooser.
            if (chooser != before && chooser.isShowing()) chooseZone(chooser);
            say("tap %s: added", title(dipId));
        }
        List<String> titles = new ArrayList<>();
        // The active list is read after all additions, so it shows the app's final set and order
        // rather than the input order.
        for (int i = 0; i < active.getAdapter().getCount(); i++) titles.add(((DipModel) active.getAdapter().getItem(i)).controller.getDipTitle());
        say("active dips: %s", String.join(", ", titles));
        // Applies through the options menu; the result code and intent are read only after
        // TestHost.idleUntilFinished returns for the activity.
        shadowOf(settings).clickMenuItem(R.id.action_apply);
        TestHost.idleUntilFinished(settings);
        say("apply -> %s", shadowOf(settings).getResultCode() == Activity.RESULT_OK ? "RESULT_OK, widget "
                + shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : "result " + shadowOf(settings).getResultCode());
        // Reads back the stored ModelDipInWidget rows for this widget, ordered by the ordering
        // column, to show what the app saved.
        List<ModelDipInWidget> rows = new Select().from(ModelDipInWidget.class).where("appwidget_id = ?", widgetId).orderBy("ordering").execute();
        for (ModelDipInWidget row : rows) say("saved row: widget %d, order %d, dip %d (%s)", row.getAppWidgetId(), row.getOrder(), row.getDipId(), title(row.getDipId()));
        return widgetId;
    }

    /** The world-time chooser: types the input zone's city and picks that zone. */
    private void chooseZone(AlertDialog chooser) throws ReflectiveOperationException {
        // The zone defaults to Europe/Berlin, and the city is the text after the last slash, so
        // America/New_York gives New_York; a zone with no slash is used whole, because lastIndexOf
        // returns -1.
        String zone = in.has("worldTimeZone") ? in.get("worldTimeZone").getAsString() : "Europe/Berlin", city = zone.substring(zone.lastIndexOf('/') + 1);
        ((EditText) chooser.findViewById(R.id.et_wordclock)).setText(city);
        ListView cities = chooser.findViewById(R.id.lv_worldclock_chooser);
        List<String> shown = new ArrayList<>();
        int pick = -1;
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            NamedTimeZone z = (NamedTimeZone) cities.getAdapter().getItem(i);
            shown.add(z.getCityName());
            // The match is on the full zone ID, not on the city shown; if several entries share
            // that ID, the last one is picked.
            if (z.timeZone.getID().equals(zone)) pick = i;
        }
        say("world-time chooser: typed \"%s\" -> %s", city, shown);
        // No entry has the zone: the dialog is dismissed and no zone is chosen.
        if (pick < 0) {
            chooser.dismiss();
            return;
        }
        // A null view with id 0 is enough for performItemClick to call the list's item click
        // listener for that position.
        cities.performItemClick(null, pick, 0);
        idle();
        say("picked %s -> toast \"%s\"", zone, lastToast());
    }

    /** The launcher updates the widget and binds its list; rows, taps, weather screen, refresh. */
    private RemoteViewsFactory widget(int widgetId) throws Exception {
        say("== Widget %d on the home screen", widgetId);
        // Sends the update broadcast straight to WidgetProvider for just this id; settle then
        // pumps the looper for about half a second so the provider's work can finish.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        settle();
        RemoteViewsFactory list = TestHost.bindWidgetList(widgetId);
        // These configurations line up with the data rows, and showRows and the tap loop both use
        // them to name rows and check dip ids.
        List<DipConfiguration> dips = DipsManager.getInstance().getDipsForAppWidgetId(widgetId);
        // The rows are stacked in a column and drawn over the widget_background colour for the
        // screenshot.
        shot(showRows(list, dips), "target/widget.png", app.getResources().getColor(R.color.widget_background));

        for (JsonElement e : list("taps")) {
            JsonObject tap = e.getAsJsonObject();
            int dipId = tap.get("dip").getAsInt();
            // extra is false when the key is missing, and then the row's main intent is used.
            boolean extra = tap.has("extra") && tap.get("extra").getAsBoolean();
            String what = title(dipId) + (extra ? " row's extra icon" : " row");
            // A tap names a row by dip id; if no configuration on this widget has that id, the tap
            // is reported and skipped.
            if (dips.stream().noneMatch(d -> d.getId() == dipId)) say("tap %s: no such row on this widget", what);
            // the extra icon's intent id: EventDipController.NAVI_INTENT, PhotoDipController.MAP_INTENT (both 1)
            else say("tap %s -> %s", what, describe(tap(widgetId, dipId, extra ? 1 : AbstractDipController.MAIN_INTENT)));
        }
        // The weather screen opens only when a configuration with id WEATHER is on the widget,
        // using the intent its main tap starts.
        if (dips.stream().anyMatch(d -> d.getId() == WEATHER)) weather(tap(widgetId, WEATHER, AbstractDipController.MAIN_INTENT));

        say("press refresh");
        // Sends the refresh PendingIntent that WidgetUpdaterTask builds for this widget; reloaded
        // then waits for the list to empty and rebinds it.
        WidgetUpdaterTask.getRefreshWidgetServicePendingIntent(app, widgetId, 1000).send();
        say("list emptied and reloaded: %s", reloaded(list) ? "yes" : "no");
        showRows(list, dips);
        return list;
    }

    // Dip id that widget compares with the widget's configurations to decide whether to open the
    // weather screen.
    private static final int WEATHER = 6;

    /** The rows as the launcher draws them (the factory called on its binder thread), printed; returns them in a column. */
    private LinearLayout showRows(RemoteViewsFactory list, List<DipConfiguration> dips) throws Exception {
        // All getViewAt calls run on the binder thread; a row that throws is stored as a String,
        // so one failing row does not stop the others from being built.
        List<Object> views = onBinder(() -> {
            List<Object> r = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                try {
                    r.add(list.getViewAt(i));
                } catch (RuntimeException e) { // a row the app fails to build: reported, the others still shown
                    r.add(e + " (at " + e.getStackTrace()[0] + ")");
                }
            }
            return r;
        });
        LinearLayout column = new LinearLayout(app);
        column.setOrientation(LinearLayout.VERTICAL);
        // Position 0 is treated as the header and the last position as the footer, so row i is
        // named from dips.get(i - 1); for example, row 2 uses dips entry 1.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof String) {
                say("row %d %s: getViewAt failed: %s", i, dips.get(i - 1).getTitle(), views.get(i));
                continue;
            }
            // apply inflates the RemoteViews into a real view under the column, so its text and
            // image views can be read like any layout.
            View row = ((RemoteViews) views.get(i)).apply(app, column);
            column.addView(row);
            if (i == 0 || i == views.size() - 1) {
                say("row %d: %s", i, i == 0 ? "header" : "footer");
                continue;
            }
            // Both photo captions are joined and trimmed; when both are empty, nothing is added to
            // the printed image part.
            String photo = (text(row, R.id.tv_photo_big) + " " + text(row, R.id.tv_photo_small)).trim();
            say("row %d %s: %s / %s | image: %s%s | extra: %s", i, dips.get(i - 1).getTitle(), text(row, R.id.tv_main_info),
                    text(row, R.id.tv_sub_info), icon(row.findViewById(R.id.iv_photo)), photo.isEmpty() ? "" : " \"" + photo + "\"",
                    icon(row.findViewById(R.id.iv_extra)));
        }
        return column;
    }

    /** A row (or its extra icon) tapped: the list's template intent filled in with the row's intent, as the launcher sends it. */
    private Intent tap(int widgetId, int dipId, int intentId) throws InterruptedException {
        // A new controller for the dip, bound to this widget id, builds the fill-in intent for the
        // given intent id: MAIN_INTENT, or 1 for the extra icon.
        Intent fillIn = DipsManager.getInstance().getDipConfigurationForId(dipId).newControllerClassInstance()
                .withAppWidgetId(widgetId).createIntent(intentId);
        // putExtras copies the fill-in's extras onto an ITEM_CLICK broadcast to WidgetProvider,
        // the way a row's fill-in is merged into the list's template; the activity the provider
        // starts is then taken from TestHost.nextStartedActivity.
        app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction(WidgetProvider.ITEM_CLICK)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtras(fillIn));
        return TestHost.nextStartedActivity();
    }

    /** The weather screen the weather row's tap starts, once its forecast is loaded. */
    private void weather(Intent started) throws Exception {
        say("tap Weather row -> %s", describe(started));
        // No intent means there is no screen to build, and describe has already printed nothing
        // started.
        if (started == null) return;
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, started).setup().get();
        LinearLayout forecast = weather.findViewById(R.id.ll_weather_forecast);
        // Polls up to 200 times, 25 ms apart (about 5 seconds), and stops as soon as the forecast
        // layout gets a child; if none arrives, the screen is printed as it is.
        for (int i = 0; i < 200 && forecast.getChildCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = weather.getWindow().getDecorView();
        say("WeatherActivity: %s, %s, %s, min/max %s, icon %s", text(screen, R.id.tv_weather_state), text(screen, R.id.tv_weather_degrees_current),
                text(screen, R.id.tv_weather_location), text(screen, R.id.tv_weather_degrees_minmax), icon(weather.findViewById(R.id.iv_weather_icon_current)));
        // Each forecast child's visible texts are collected depth-first and joined with spaces,
        // followed by its icon.
        for (int i = 0; i < forecast.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            texts(forecast.getChildAt(i), t);
            say("forecast: %s | %s", String.join(" ", t), icon(forecast.getChildAt(i).findViewById(R.id.iv_weather_forecast_icon)));
        }
        // Background 0 leaves the bitmap transparent wherever the screen draws nothing.
        shot(screen, "target/weather.png", 0);
    }

    /** The broadcasts Android sends, each to the running app; the widget's bound list reloads. */
    private void broadcasts(RemoteViewsFactory list, String number) throws Exception {
        say("== Broadcasts to the running app");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // Five broadcasts in a fixed order: calendar provider change, new picture with a content
        // URI and JPEG type, outgoing call with the number, phone state ringing, and boot
        // completed.
        Intent[] broadcasts = {
                new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI),
                new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), "image/jpeg"),
                new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING),
                new Intent(Intent.ACTION_BOOT_COMPLETED)};
        for (Intent broadcast : broadcasts) {
            // Number of WEARABLE_DATA_CHANGE broadcasts before this one is sent; a higher count
            // afterwards shows that this broadcast caused one.
            long wearable = wearableBroadcasts();
            List<String> receivers = new ArrayList<>();
            // Resolves the manifest receivers for this intent by class name; the same names are
            // the targets of the by-name resend below.
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) receivers.add(r.activityInfo.name);
            say("%s%s%s -> manifest receivers %s", broadcast.getAction(), broadcast.getData() == null ? "" : " " + broadcast.getData(),
                    broadcast.getType() == null ? "" : " " + broadcast.getType(), receivers);
            app.sendBroadcast(broadcast);
            settle();
            // After the phone-state broadcast, the TelephonyManager shadow moves the call state
            // from ringing to off-hook, which notifies any call-state listeners registered with
            // it.
            if (broadcast.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                say("call state: ringing (%s), then off-hook", number);
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
            }
            boolean reloaded = reloaded(list);
            // The resend happens only when the list did not reload, no new wearable broadcast
            // appeared, and the intent carries data or a type.
            if (!reloaded && wearableBroadcasts() == wearable && (broadcast.getData() != null || broadcast.getType() != null)) {
                // Robolectric registers manifest receivers with their filters' actions only (no <data>), so an intent
                // with data or a type matches none of them; Android delivers it to the receivers resolved above.
                say("  not delivered by Robolectric (its manifest receivers lose <data>); sent to %s by name", receivers);
                // Each copy keeps the action, data, type and extras but names the receiver class,
                // so delivery no longer depends on filter matching.
                for (String receiver : receivers) app.sendBroadcast(new Intent(broadcast).setClassName(app, receiver));
                // Waits again, up to about 3 seconds, for the rows to drop after the direct
                // delivery.
                reloaded = reloaded(list);
            }
            say("  widget rows reloaded: %s (%d rows); WEARABLE_DATA_CHANGE sent: %s%s", reloaded ? "yes" : "no", list.getCount(),
                    wearableBroadcasts() > wearable ? "yes" : "no", broadcast.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                            ? " (boot only creates the WearableCommunicationManager)" : "");
        }
    }

    // Counts every WEARABLE_DATA_CHANGE intent in the shadow's record of broadcasts sent so far;
    // the record only grows, so callers compare counts from before and after.
    private long wearableBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "de.allara.dipit.WEARABLE_DATA_CHANGE".equals(i.getAction())).count();
    }

    /** Waits for the bound list to drop its rows (UpdateWidgetEvent), then reloads it as the launcher does (onDataSetChanged). */
    private boolean reloaded(RemoteViewsFactory list) throws Exception {
        // Polls up to 150 times with 20 ms sleeps (about 3 seconds) and stops once getCount() is
        // 0; dropped holds the last check. onDataSetChanged then runs on the binder thread every
        // time, so the list is refilled whether or not the drop was seen.
        boolean dropped = false;
        for (int i = 0; i < 150 && !(dropped = list.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        onBinder(() -> {
            list.onDataSetChanged();
            return null;
        });
        return dropped;
    }

    // Runs work on the single binder thread and pumps the main looper every 10 ms until it is
    // done, so work that waits on main-thread tasks can finish; get() then returns the value or
    // rethrows a failure wrapped in ExecutionException.
    private <T> T onBinder(Callable<T> work) throws Exception {
        Future<T> result = binder.submit(work);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    // Pumps the main looper 25 times with 20 ms real sleeps, giving background threads about half
    // a second to post their results.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // A view that was never laid out (width 0) is measured at exactly the screen width with
    // unbounded height and laid out at its measured size, so the bitmap gets its natural height.
    private void shot(View view, String path, int background) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(app.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(background);
        view.draw(canvas);
        Host.write(new File(path), shot);
        say("screenshot: %s (%dx%d)", path, shot.getWidth(), shot.getHeight());
    }

    // Each item view is built anew to read its purchase badge; unpurchased items are printed as
    // title [price, locked].
    private static String drawer(GridView grid) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            PreferenceAddView badge = grid.getAdapter().getView(i, null, grid).findViewById(R.id.pav_container);
            items.add(((DipModel) grid.getAdapter().getItem(i)).controller.getDipTitle() + (badge.isPurchased() ? "" : " [" + badge.getPrice() + ", locked]"));
        }
        return String.join(", ", items);
    }

    // A missing key gives an empty array, so loops over it do nothing.
    private JsonArray list(String key) {
        return in.has(key) ? in.getAsJsonArray(key) : new JsonArray();
    }

    private static String title(int dipId) {
        return DipsManager.getInstance().getDipConfigurationForId(dipId).getTitle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // A missing view gives an empty string, and newlines become spaces so each printed line stays
    // whole.
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text == null ? "" : text.getText().toString().replace('\n', ' ');
    }

    /** An image view's picture: its drawable resource's name, or its size for a bitmap; "none" when hidden or empty. */
    private String icon(ImageView view) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getDrawable() == null) return "none";
        // getCreatedFromResId is positive only for a drawable loaded from a resource, which prints
        // its entry name; any other drawable prints its size, e.g. 96x96 picture.
        int res = shadowOf(view.getDrawable()).getCreatedFromResId();
        return res > 0 ? app.getResources().getResourceEntryName(res)
                : view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight() + " picture";
    }

    // The last text in TestHost's toast list, or an empty string when no toast was shown.
    private static String lastToast() throws ReflectiveOperationException {
        List<String> toasts = TestHost.toastTexts();
        return toasts.isEmpty() ? "" : toasts.get(toasts.size() - 1);
    }

    // Appends only the parts the intent has, e.g. started WeatherActivity when it has only a
    // component.
    private static String describe(Intent intent) {
        if (intent == null) return "nothing started";
        StringBuilder s = new StringBuilder("started");
        if (intent.getComponent() != null) s.append(' ').append(intent.getComponent().getShortClassName());
        if (intent.getAction() != null) s.append(' ').append(intent.getAction());
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        if (intent.getType() != null) s.append(' ').append(intent.getType());
        return s.toString();
    }

    /** The selected page: its number, its texts and the indicator ([n] = selected). */
    private void page(TutorialActivity activity, ViewPager pager, LinearLayout indicator) {
        int item = pager.getCurrentItem();
        // android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its page
        // fragments; when that fragment or its view is missing, the page prints no texts.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + item);
        List<String> texts = new ArrayList<>();
        if (f != null && f.getView() != null) texts(f.getView(), texts);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View v = indicator.getChildAt(i);
            String n = ((TextView) v).getText().toString();
            // The selected child prints as [n] and the others as n padded with spaces, so pages 1
            // to 3 with the first selected give [1]  2   3 after the trim.
            dots.append(v.isSelected() ? "[" + n + "] " : " " + n + "  ");
        }
        say("page %d: %s", item + 1, String.join(" | ", texts));
        say("indicator: %s", dots.toString().trim());
    }

    // Depth-first walk that collects visible, non-empty TextView texts in layout order, with
    // newlines as spaces; children of a ViewGroup are visited whatever that group's own
    // visibility.
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A finger drag across the pager: direction 1 = to the right (previous page), -1 = to the left. */
    private static void swipe(ViewPager pager, int direction) {
        // Direction 1 drags from 10% to 90% of the width along the vertical middle, and -1 goes
        // the other way; with a 720-pixel width and direction 1, x runs from 72 to 648 in ten
        // steps of 57.6.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (direction > 0 ? 0.1f : 0.9f);
        float to = pager.getWidth() * (direction > 0 ? 0.9f : 0.1f);
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // A 10 ms gap before each move gives the events later timestamps, from which the pager
            // computes a fling velocity.
            SystemClock.sleep(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    // Advances the main looper by one second, running tasks that are posted or delayed within that
    // time.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void say(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
