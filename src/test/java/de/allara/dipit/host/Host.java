/*
 * Loads a JSON description of a phone's data and exposes it to the app through Android's usual
 * channels. Contacts, calls, messages, events and photos become HostProvider tables registered on
 * the authorities the app queries. Installed apps, location, phone type and wallpaper go through
 * Robolectric's shadows. start() must run after the constructor and before the code under test
 * reads anything; each step reads one top-level key and adds nothing when that key is absent.
 * Addresses go into a static list, the only state shared with the HostGeocoder shadow. Pictures
 * are drawn by picture() and saved by write() where a file path is needed.
 */
package de.allara.dipit.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The host's part: the phone's data from the input file, served the way Android serves it
 * (providers on the authorities the app queries, Robolectric's shadows for the rest).
 */
public class Host {
    /**
     * Filled by places() and read by HostGeocoder; being static, it outlives one Host and is
     * refilled on each start.
     */
    static final List<Address> ADDRESSES = new ArrayList<>();
    final JsonObject in;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instant for every relative time, so "+1h" and "-30m" in the same input count from the
     * same moment.
     */
    final long now = System.currentTimeMillis();

    /**
     * The host's data, as JSON (example/sample-input.json shows every part).
     */
    public Host(Reader input) {
        in = JsonParser.parseReader(input).getAsJsonObject();
    }

    public void start() throws IOException {
        // Grants the read, location and wallpaper permissions before any data is loaded, so the
        // app's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALENDAR, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SET_WALLPAPER);
        contacts();
        calls();
        sms();
        events();
        photos();
        places();
        apps();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type is the position of the "telephony" value in this list, "gsm" by default,
        // so gsm gives 1; an unknown name gives -1.
        shadowOf(tm).setPhoneType(Arrays.asList("none", "gsm", "cdma", "sip").indexOf(str(in, "telephony", "gsm")));
        JsonArray w = in.getAsJsonArray("wallpaper");
        if (w != null) {
            // The wallpaper has the display's size, with the top color from the array's first
            // entry and the bottom color from its last; a one-entry array gives a single color.
            WallpaperManager.getInstance(app).setBitmap(picture(app.getResources().getDisplayMetrics().widthPixels,
                    app.getResources().getDisplayMetrics().heightPixels, w.get(0).getAsString(), w.get(w.size() - 1).getAsString()));
        }
    }

    private void contacts() throws IOException {
        // data holds phone and birthday rows, lookup holds one row per number, and photos holds
        // one row per contact that has a photo.
        List<ContentValues> data = new ArrayList<>(), lookup = new ArrayList<>(), photos = new ArrayList<>();
        for (JsonObject c : objects("contacts")) {
            // Each contact needs an id and a numbers array; the id keys its rows in all three
            // tables.
            long id = c.get("id").getAsLong();
            String name = str(c, "name", null), photo = null;
            if (c.has("photo")) {
                // The photo URI points into the display_photo table, whose _data column holds the
                // JPEG written below.
                photo = "content://" + ContactsContract.AUTHORITY + "/display_photo/" + id;
                File f = new File(app.getExternalCacheDir(), "host/contact_" + id + ".jpg");
                photos.add(values("_id", id, "_data", write(f, picture(256, 256, str(c, "photo", null), null))));
            }
            // A contact with an empty numbers array gets no phone_lookup row; only its birthday,
            // if any, is stored.
            for (JsonElement n : c.getAsJsonArray("numbers")) {
                data.add(values("contact_id", id, "display_name", name, "mimetype", Phone.CONTENT_ITEM_TYPE,
                        "data1", n.getAsString(), "data2", Phone.TYPE_MOBILE));
                // The match key from HostProvider.minMatch is stored beside the number, and photo
                // columns stay null without a photo.
                lookup.add(values("_id", id, "display_name", name, "number", n.getAsString(), "min_match",
                        HostProvider.minMatch(n.getAsString()), "photo_id", photo == null ? null : id,
                        "photo_uri", photo, "photo_thumb_uri", photo));
            }
            if (c.has("birthday")) {
                // The birthday string is stored exactly as given, so each date form in the input
                // reaches the app unchanged.
                data.add(values("contact_id", id, "display_name", name, "mimetype", Event.CONTENT_ITEM_TYPE,
                        "data1", str(c, "birthday", null), "data2", Event.TYPE_BIRTHDAY));
            }
        }
        HostProvider p = provider(ContactsContract.AUTHORITY);
        p.table("data", "_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name, mimetype, data1, data2", data);
        p.table("phone_lookup", "_id INTEGER, display_name, number, min_match, photo_id, photo_uri, photo_thumb_uri", lookup);
        p.table("display_photo", "_id INTEGER PRIMARY KEY, _data", photos);
    }

    private void calls() {
        List<ContentValues> rows = new ArrayList<>();
        // A call type is its index here: incoming 1, outgoing 2, missed 3, and any other name
        // gives -1. Defaults are number "", date one minute ago and duration 0.
        List<String> types = Arrays.asList("", "incoming", "outgoing", "missed");
        for (JsonObject c : objects("calls")) {
            rows.add(values("number", str(c, "number", ""), "date", time(str(c, "date", "-1m")),
                    "duration", c.has("duration") ? c.get("duration").getAsLong() : 0L,
                    "type", types.indexOf(str(c, "type", "incoming")), "new", 1));
        }
        provider(CallLog.AUTHORITY).table("calls",
                "_id INTEGER PRIMARY KEY, number, date INTEGER, duration INTEGER, type INTEGER, new INTEGER", rows);
    }

    private void sms() {
        List<ContentValues> rows = new ArrayList<>();
        Map<String, Integer> threads = new HashMap<>();
        for (JsonObject s : objects("sms")) {
            String address = str(s, "address", "");
            // Thread ids count up from 1, in order of first appearance, one per match key; two
            // messages from the same number share a thread.
            Integer thread = threads.get(HostProvider.minMatch(address));
            if (thread == null) threads.put(HostProvider.minMatch(address), thread = threads.size() + 1);
            // Every message is stored unread with type 1.
            rows.add(values("thread_id", thread, "address", address, "body", str(s, "body", ""),
                    "date", time(str(s, "date", "-1m")), "read", 0, "type", 1));
        }
        HostProvider p = provider("sms");
        p.table("sms", "_id INTEGER PRIMARY KEY, thread_id INTEGER, address, body, date INTEGER, read INTEGER, type INTEGER", rows);
        // The column text is a SELECT over sms rows of type 1, which covers every row written
        // above.
        p.table("inbox", "AS SELECT * FROM sms WHERE type = 1", new ArrayList<ContentValues>());
    }

    private void events() {
        List<ContentValues> rows = new ArrayList<>();
        for (JsonObject e : objects("events")) {
            boolean allDay = e.has("allDay") && e.get("allDay").getAsBoolean();
            // start defaults to an hour from now and end defaults to start, so an event with no
            // times has zero length and begins in an hour.
            long start = time(str(e, "start", "+1h")), end = time(str(e, "end", str(e, "start", "+1h")));
            // Every event goes to calendar 1 and is not marked deleted; a default color is used
            // when none is given.
            rows.add(values("calendar_id", 1, "calendar_color", Color.parseColor(str(e, "color", "#1e88e5")),
                    "title", str(e, "title", null), "description", str(e, "description", ""),
                    "eventLocation", str(e, "location", null), "dtstart", allDay ? utcDay(start) : start,
                    "dtend", allDay ? utcDay(end) : end, "allDay", allDay ? 1 : 0, "deleted", 0));
        }
        provider(CalendarContract.AUTHORITY).table("events", "_id INTEGER PRIMARY KEY, calendar_id INTEGER, "
                + "calendar_color INTEGER, title, description, eventLocation, dtstart INTEGER, dtend INTEGER, "
                + "allDay INTEGER, deleted INTEGER", rows);
    }

    private void photos() throws IOException {
        List<ContentValues> rows = new ArrayList<>();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (JsonObject p : objects("photos")) {
            long taken = time(str(p, "taken", "-1h"));
            // Without a name, the file is named after its taken time in milliseconds, as
            // "<taken>.jpg".
            String path = write(new File(camera, str(p, "name", taken + ".jpg")), picture(640, 480, str(p, "color", "#90a4ae"), null));
            rows.add(values("_data", path, "_display_name", new File(path).getName(), "mime_type", "image/jpeg",
                    "datetaken", taken, "date_added", taken / 1000, "orientation", p.has("orientation") ? p.get("orientation").getAsInt() : 0,
                    "latitude", p.has("latitude") ? p.get("latitude").getAsDouble() : null,
                    "longitude", p.has("longitude") ? p.get("longitude").getAsDouble() : null));
        }
        provider(MediaStore.AUTHORITY).table("external_images_media", "_id INTEGER PRIMARY KEY, _data, _display_name, "
                + "mime_type, datetaken INTEGER, date_added INTEGER, orientation INTEGER, latitude REAL, longitude REAL", rows);
    }

    private void places() {
        // Cleared first, so addresses from an earlier start do not stay.
        ADDRESSES.clear();
        for (JsonObject a : objects("addresses")) {
            Address address = new Address(Locale.GERMAN);
            address.setLatitude(a.get("latitude").getAsDouble());
            address.setLongitude(a.get("longitude").getAsDouble());
            address.setLocality(str(a, "locality", null));
            JsonArray lines = a.getAsJsonArray("lines");
            // lines is optional; each entry becomes the address line at its index.
            for (int i = 0; lines != null && i < lines.size(); i++) address.setAddressLine(i, lines.get(i).getAsString());
            ADDRESSES.add(address);
        }
        JsonObject l = in.getAsJsonObject("location");
        // Without a "location" key, no position is simulated.
        if (l == null) return;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes to every provider, with 20 m accuracy and current times, so any
        // provider the app asks reports this position.
        for (String provider : lm.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(l.get("latitude").getAsDouble());
            location.setLongitude(l.get("longitude").getAsDouble());
            location.setAccuracy(20);
            location.setTime(now);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(location);
        }
    }

    private void apps() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (JsonObject a : objects("apps")) {
            String pkg = str(a, "package", null);
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The label falls back to the package name.
            info.applicationInfo.nonLocalizedLabel = str(a, "label", pkg);
            pm.installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            // The launcher activity is <package>.MainActivity, labelled like the app, and gets a
            // MAIN/LAUNCHER filter so that a launch intent for the package can resolve to it.
            pm.addActivityIfNotPresent(main).nonLocalizedLabel = info.applicationInfo.nonLocalizedLabel;
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, launcher);
            // A 96 px icon drawn in the app's color, or in the default color when none is given.
            pm.setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), picture(96, 96, str(a, "color", "#78909c"), null)));
        }
    }

    /** An app's old-version database, left behind in databases/dipit.db when the input asks for it. */
    public File oldDatabase() {
        File f = new File(app.getFilesDir().getParent(), "databases/dipit.db");
        // Unless "oldDatabase" is true, only the path is returned and nothing is created.
        if (!in.has("oldDatabase") || !in.get("oldDatabase").getAsBoolean()) return f;
        f.getParentFile().mkdirs();
        // Creates a version-3 database holding one widget_dips table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        old.execSQL("CREATE TABLE widget_dips (widget_id INTEGER, dip_id INTEGER, position INTEGER)");
        old.setVersion(3);
        old.close();
        return f;
    }

    /** The Geocoder answers with the input's addresses near the asked position. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> near = new ArrayList<>();
            for (Address a : ADDRESSES) {
                // Within 0.01 degrees on both axes counts as near: asking at 52.5163, 13.3777
                // matches an address at that point, but not one 0.02 degrees north of it.
                if (Math.abs(a.getLatitude() - latitude) < 0.01 && Math.abs(a.getLongitude() - longitude) < 0.01) near.add(a);
            }
            // At most maxResults addresses, in input order.
            return near.subList(0, Math.min(maxResults, near.size()));
        }
    }

    /** Robolectric keeps the wallpaper set with setBitmap; getDrawable hands it out, as Android does. */
    @Implements(WallpaperManager.class)
    public static class HostWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Only the system wallpaper is read; without one the result is null.
            Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return wallpaper == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
        }
    }

    private HostProvider provider(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // Each call builds and creates a new provider under package "android" for the given
        // authority.
        info.packageName = "android";
        return Robolectric.buildContentProvider(HostProvider.class).create(info).get();
    }

    public List<JsonObject> objects(String key) {
        List<JsonObject> list = new ArrayList<>();
        // A missing key gives an empty list; entries that are present must be JSON objects.
        if (in.has(key)) for (JsonElement e : in.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    static String str(JsonObject o, String key, String fallback) {
        // A missing key and a JSON null both give the fallback.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** "-45m", "+2h", "-3d" from now, or a local "2025-06-01T14:30". */
    long time(String s) {
        // The relative form is a sign, digits and a unit of minutes, hours or days; "-45m" gives
        // now - 45 × 60,000 = now - 2,700,000 ms.
        if (s.matches("[+-]\\d+[mhd]")) {
            char unit = s.charAt(s.length() - 1);
            return now + Long.parseLong(s.substring(0, s.length() - 1)) * (unit == 'm' ? 60_000L : unit == 'h' ? 3_600_000L : 86_400_000L);
        }
        try {
            // Otherwise the string is read as a date and time to the minute in the default time
            // zone; anything else fails with IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time: " + s);
        }
    }

    /** All-day events start at UTC midnight of their local day, as the calendar provider keeps them. */
    static long utcDay(long time) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(time);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The local year, month and day are set on a cleared UTC calendar: 00:30 on day D in UTC+2
        // is 22:30 UTC on day D-1, yet this returns 00:00 UTC on day D.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    /**
     * Arguments alternate key and value; an odd count fails on the missing value.
     */
    static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object o = kv[i + 1];
            // Long, Integer and Double keep their types, null becomes SQL null, and anything else
            // is stored as its string.
            if (o == null) v.putNull(k);
            else if (o instanceof Long) v.put(k, (Long) o);
            else if (o instanceof Integer) v.put(k, (Integer) o);
            else if (o instanceof Double) v.put(k, (Double) o);
            else v.put(k, o.toString());
        }
        return v;
    }

    /** A picture: a gradient from top to bottom (default: top darkened) with a soft light spot. */
    static Bitmap picture(int w, int h, String top, String bottom) {
        int t = Color.parseColor(top);
        // Without a bottom color, each channel of the top is halved: #ff0000 gives rgb(127, 0, 0).
        int b = bottom != null ? Color.parseColor(bottom) : Color.rgb(Color.red(t) / 2, Color.green(t) / 2, Color.blue(t) / 2);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A vertical gradient from the top color at y 0 to the bottom color at y h; CLAMP holds
        // the end colors beyond that range.
        paint.setShader(new LinearGradient(0, 0, 0, h, t, b, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        paint.setColor(Color.argb(70, 255, 255, 255));
        // The light spot is white at alpha 70, centered at 70% of the width and 30% of the height,
        // with a radius of 18% of the shorter side.
        canvas.drawCircle(w * 0.7f, h * 0.3f, Math.min(w, h) * 0.18f, paint);
        return bitmap;
    }

    public static String write(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG for names ending in ".png", JPEG at quality 90 otherwise; parent folders are
            // created first and the file's path is returned.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }
}
