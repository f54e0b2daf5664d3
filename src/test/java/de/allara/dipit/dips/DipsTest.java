/*
 * Drives each dip's controller against phone data written as JSON. host() loads that data into a
 * Host, controller() builds a controller for widget id 1, and render() turns its widget view into
 * a row whose main and sub texts come back as one string. The row and the controller stay in
 * fields, so the later helpers read the row's icon, photo and extra view, and tap() asks that same
 * controller for the intent behind a tap. Each test writes its data before rendering, and the
 * rendered row reflects what the host holds at that moment.
 */
package de.allara.dipit.dips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.TestHost;
import de.allara.dipit.dips.worldtime.ClockUpdatingService;
import de.allara.dipit.host.Host;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Each dip's row and taps, as the widget runs its controller, on the host data each test gives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DipsTest {
    /**
     * Dip ids passed to DipsManager.getDipConfigurationForId.
     */
    private static final int BIRTHDAY = 1, PHONE = 2, SMS = 3, EVENT = 4, PHOTO = 5, CUSTOM_APP = 7, WORLD_TIME = 8;
    private final Context context = RuntimeEnvironment.getApplication();
    private AbstractDipController controller;
    private View row;

    /**
     * Every controller built here gets widget id 1 unless the caller sets another id with
     * withAppWidgetId.
     */
    private static AbstractDipController controller(int dip) {
        return DipsManager.getInstance().getDipConfigurationForId(dip).newControllerClassInstance().withAppWidgetId(1);
    }

    /** The host with this data, written with ' for ". */
    private static void host(String json) throws Exception {
        // Single quotes become double quotes before parsing, so the data can sit in Java strings
        // without escapes; for example {'a': 1} parses as {"a": 1}. This also turns any apostrophe
        // inside a value into a quote.
        new Host(new StringReader(json.replace('\'', '"'))).start();
    }

    private String row(int dip, String json) throws Exception {
        host(json);
        return render(controller(dip));
    }

    /** The dip's row, rendered off the main thread as the launcher's binder thread does: "main / sub". */
    private String render(AbstractDipController c) throws Exception {
        controller = c;
        // generateBaseWidgetView runs on a separate thread, and get() waits for it and rethrows
        // its failure; the result is then applied on the test thread into a fresh FrameLayout to
        // get a real view.
        row = Executors.newSingleThreadExecutor().submit(c::generateBaseWidgetView).get().apply(context, new FrameLayout(context));
        // For example, main "No calls" and sub "Your call log is empty" give "No calls / Your call
        // log is empty".
        return text(R.id.tv_main_info) + " / " + text(R.id.tv_sub_info);
    }

    private String text(int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String tap(int intentId) {
        // Uses the controller from the last render, so render must run before tap.
        Intent intent = controller.loadDataAndGetIntent(intentId);
        // Gives the intent's data URI if set, else its MIME type, else its target component; a
        // tel: intent gives "tel:0170 1234567", and a null intent gives null.
        return intent == null ? null : intent.getData() != null ? intent.getData().toString()
                : intent.getType() != null ? intent.getType() : intent.getComponent().flattenToShortString();
    }

    private boolean extraShown() {
        return row.findViewById(R.id.iv_extra).getVisibility() == View.VISIBLE;
    }

    private Bitmap photo() {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
    }

    /** The host's pictures of color #ff0000 (a gradient to dark red): the row shows that picture. */
    private boolean photoIsRed() {
        // Samples the center pixel. In pictures drawn by Host.picture the light spot lies off the
        // center, so the center shows the plain gradient.
        int center = photo().getPixel(photo().getWidth() / 2, photo().getHeight() / 2);
        // For top #ff0000 the gradient runs from red 255 down to 127 with green and blue at 0, so
        // any gradient pixel passes; the spot's white at alpha 70 lifts green and blue to about 70
        // and would fail.
        return Color.red(center) > 100 && Color.green(center) < 60 && Color.blue(center) < 60;
    }

    private int icon() {
        // The resource id the icon drawable was created from, compared against R.drawable
        // constants.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyHostGivesTheNoEntriesRows() throws Exception {
        host("{}");
        String[] rows = {"No birthdays / Add birthdays to your contacts", "No calls / Your call log is empty",
                "No messages / Your inbox is empty", "No upcoming events / Your calendar is empty",
                "No photos / Take a photo to see it here"};
        int[] dips = {BIRTHDAY, PHONE, SMS, EVENT, PHOTO};
        // All five dips render against the same empty host.
        for (int i = 0; i < dips.length; i++) {
            assertEquals(rows[i], render(controller(dips[i])));
            // Only the phone dip gives an intent on empty data, carrying the call list's MIME
            // type; the other dips return null.
            assertEquals(dips[i] == PHONE ? "vnd.android.cursor.dir/calls" : null, tap(0));
        }
    }

    @Test
    public void birthdayShowsTheNextBirthdayAndTheAgeFromEachDateForm() throws Exception {
        Calendar today = Calendar.getInstance();
        // A leading minus, the year 30 years ago, and today's month and day, so Anna's birthday is
        // today and she turns 30; Ben's "2 Jan 1980" form is read too, but today's birthday comes
        // first.
        String born = String.format(Locale.ROOT, "-%d-%2$tm-%2$td", today.get(Calendar.YEAR) - 30, today);
        assertEquals("ANNA BECKER / Turns 30", row(BIRTHDAY, "{'contacts': [{'id': 4, 'name': 'Anna Becker', 'numbers': [], 'birthday': '"
                + born + "'}, {'id': 5, 'name': 'Ben', 'numbers': [], 'birthday': '2 Jan 1980'}]}"));
        // The date tiles show today's day and short month, as "dd. Mon" in the default locale,
        // split over the big and small texts.
        assertEquals(String.format("%1$td. %1$tb", today), text(R.id.tv_photo_big) + " " + text(R.id.tv_photo_small));
        assertEquals("content://com.android.contacts/contacts/4", tap(0));
        // A "--MM-DD" birthday has no year, so no age can be derived.
        assertEquals("BEN / Age unknown", row(BIRTHDAY, "{'contacts': [{'id': 5, 'name': 'Ben', 'numbers': [], 'birthday': '"
                + String.format(Locale.ROOT, "--%1$tm-%1$td", today) + "'}]}"));
        // yesterday's birthday is next year's: the age it turns then
        Calendar born30YearsBeforeYesterday = Calendar.getInstance();
        // One day back first, then 30 years, so the 30th birthday was yesterday and the next one
        // is the 31st.
        born30YearsBeforeYesterday.add(Calendar.DAY_OF_MONTH, -1);
        born30YearsBeforeYesterday.add(Calendar.YEAR, -30);
        assertEquals("CARL / Turns 31", row(BIRTHDAY, "{'contacts': [{'id': 6, 'name': 'Carl', 'numbers': [], 'birthday': '"
                + String.format(Locale.ROOT, "%1$tY-%1$tm-%1$td", born30YearsBeforeYesterday) + "'}]}"));
    }

    @Test
    public void phoneShowsTheNewestCallWithItsTypeContactAndPhoto() throws Exception {
        // The call's number is written differently from the contact's number, yet the row names
        // the contact and shows its red photo; the older call is not shown.
        assertEquals("ANNA BECKER / 01.06. at 14:30", row(PHONE, "{'contacts': [{'id': 1, 'name': 'Anna Becker', "
                + "'numbers': ['+49 170 1234567'], 'photo': '#ff0000'}], 'calls': [{'number': '0170 1234567', "
                + "'type': 'incoming', 'date': '2025-06-01T14:30'}, {'number': '030 5550123', 'date': '2025-05-01T10:00'}]}"));
        assertEquals(R.drawable.ic_tel_incoming, icon());
        assertTrue(photoIsRed());
        assertEquals("tel:0170 1234567", tap(0));

        // A call whose number is "-2" shows as unknown, and its tap opens the call list instead of
        // dialing.
        assertEquals("Unknown number / 01.06. at 14:30", row(PHONE, "{'calls': [{'number': '-2', 'type': 'missed', 'date': '2025-06-01T14:30'}]}"));
        assertEquals(R.drawable.ic_tel_miss, icon());
        assertEquals("vnd.android.cursor.dir/calls", tap(0));
    }

    @Test
    public void smsShowsTheNewestInboxMessageAndOpensItsConversation() throws Exception {
        assertEquals("+49 151 7654321 / 01.06. at 09:05", row(SMS, "{'sms': [{'address': '+49 151 7654321', 'body': 'Late', "
                + "'date': '2025-06-01T09:05'}, {'address': '030 5550123', 'body': 'Hi', 'date': '2025-05-31T09:05'}]}"));
        // The address is URL-encoded: "+" becomes %2B and each space becomes %20.
        assertEquals("smsto:%2B49%20151%207654321", tap(0));
    }

    @Test
    public void eventShowsTheRunningEventElseTheNextOneWithItsLocation() throws Exception {
        // Times count from now: the meeting runs from 30 minutes ago to 30 minutes ahead, dinner
        // starts in an hour, and breakfast ended two hours ago; the running meeting wins over the
        // upcoming dinner.
        String shown = row(EVENT, "{'events': [{'title': 'Team meeting', 'location': 'Alexanderplatz 1', 'start': '-30m', 'end': '+30m'}, "
                + "{'title': 'Dinner', 'start': '+1h', 'end': '+2h'}, {'title': 'Breakfast', 'start': '-3h', 'end': '-2h'}]}");
        // Only the shape of the time is checked, because its value depends on when the test runs.
        assertTrue(shown, shown.matches("TEAM MEETING / \\d\\d:\\d\\d, Alexanderplatz 1"));
        assertTrue(extraShown());
        assertEquals("content://com.android.calendar/events/1", tap(0));
        // The second tap asks for directions to the event's location, URL-encoded.
        assertEquals("http://maps.google.com/maps?f=d&daddr=Alexanderplatz%201", tap(1));

        // An all-day event shows no clock time, and without a location the extra view is hidden.
        assertEquals("HOLIDAY / All day, No location", row(EVENT, "{'events': [{'title': 'Holiday', 'allDay': true, 'start': '+3d', 'end': '+4d'}]}"));
        assertTrue(!extraShown());
        // An event with no title gives an empty main text.
        assertEquals(" / All day, No location", row(EVENT, "{'events': [{'allDay': true, 'start': '+3d', 'end': '+4d'}]}"));
    }

    @Test
    public void photoShowsTheNewestPhotoWithItsPlaceAndMap() throws Exception {
        // The photo's coordinates match the listed address exactly, so the geocoder returns that
        // address and the row shows its locality and first line in capitals; the older photo is
        // ignored.
        assertEquals("BERLIN, PARISER PLATZ 1 / 01.06. at 10:15", row(PHOTO, "{'photos': [{'name': 'new.jpg', 'taken': "
                + "'2025-06-01T10:15', 'latitude': 52.5163, 'longitude': 13.3777, 'color': '#ff0000'}, {'name': 'old.jpg', 'taken': "
                + "'2025-05-01T10:15'}], 'addresses': [{'latitude': 52.5163, 'longitude': 13.3777, 'locality': 'Berlin', "
                + "'lines': ['Pariser Platz 1']}]}"));
        assertTrue(extraShown());
        assertTrue(photoIsRed());
        // Host writes photos under DCIM/Camera, and the full path before that depends on the
        // runtime.
        assertTrue(tap(0), tap(0).matches("file:///.*/DCIM/Camera/new.jpg"));
        // Coordinates appear with six decimals.
        assertEquals("geo:52.516300,13.377700", tap(1));

        assertEquals("No location / 01.06. at 10:15", row(PHOTO, "{'photos': [{'name': 'a.jpg', 'taken': '2025-06-01T10:15'}]}"));
        assertTrue(!extraShown());
    }

    @Test
    public void worldTimeShowsTheChosenZonesClockAndRefreshesEveryMinute() throws Exception {
        // A placed widget's id, so the refresh below has a widget list to update.
        int widget = TestHost.placeWidget(WORLD_TIME);
        AbstractDipController c = controller(WORLD_TIME).withAppWidgetId(widget);
        c.saveCustomData("timezone", "Asia/Tokyo");
        c.saveCustomData("city", "Tokyo");
        TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar tokyo;
        String shown;
        // Renders again whenever the minute changed while rendering, so tokyo and the shown text
        // agree on the minute.
        do {
            tokyo = Calendar.getInstance(zone);
            shown = render(c);
        } while (tokyo.get(Calendar.MINUTE) != Calendar.getInstance(zone).get(Calendar.MINUTE));
        assertEquals(String.format(Locale.ROOT, "%tR o'clock / Tokyo, Japan Standard Time", tokyo), shown);
        // both hands, white on the dip's color, along the angles of the hour and the minute
        double[] angles = {(tokyo.get(Calendar.HOUR) / 12.0 - 0.25) * 2 * Math.PI, (tokyo.get(Calendar.MINUTE) / 60.0 - 0.25) * 2 * Math.PI};
        float half = photo().getWidth() / 2f;
        for (double a : angles) {
            // Each hand is sampled at 30% of the radius from the center, along its angle.
            assertTrue(Color.red(photo().getPixel((int) (half + 0.3 * half * Math.cos(a)), (int) (half + 0.3 * half * Math.sin(a)))) > 150);
        }

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The refresh alarm repeats every 60,000 ms, one minute, and starts ClockUpdatingService.
        assertEquals(60_000L, alarm.getIntervalMs());
        assertEquals(ClockUpdatingService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        RemoteViewsService.RemoteViewsFactory list = TestHost.bindWidgetList(widget);
        // Before the change, the list's second row holds the city saved above.
        assertTrue(TestHost.rows(list).get(1).contains("Tokyo"));
        c.saveCustomData("city", "Osaka");
        // Runs the service once by hand instead of waiting for the alarm.
        Robolectric.buildService(ClockUpdatingService.class).create().startCommand(0, 1);
        // The update arrives asynchronously, so the loop idles the main looper and sleeps 20 ms,
        // up to 100 times (about two seconds), until the new city appears.
        for (int i = 0; i < 100 && !TestHost.rows(list).get(1).contains("Osaka"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(TestHost.rows(list).get(1).contains("Osaka"));
    }

    @Test
    public void customAppShowsTheChosenAppAndLaunchesIt() throws Exception {
        // The app's icon is drawn red, so photoIsRed can tell that the row shows it.
        host("{'apps': [{'package': 'com.example.notes', 'label': 'Notes', 'color': '#ff0000'}]}");
        AbstractDipController c = controller(CUSTOM_APP);
        c.saveCustomData("custom_app_package_name", "com.example.notes");
        assertEquals("NOTES / ", render(c));
        assertTrue(photoIsRed());
        // The tap targets the launcher activity that Host registers as <package>.MainActivity.
        assertEquals("com.example.notes/.MainActivity", tap(0));

        c.saveCustomData("custom_app_package_name", "com.example.uninstalled");
        // The fresh controller also has widget id 1. The saved package is not installed, so the
        // row asks for a choice and the tap gives no intent.
        assertEquals("No app chosen / Tap the dip in the settings to choose an app", render(controller(CUSTOM_APP)));
        assertEquals(null, tap(0));
    }
}
