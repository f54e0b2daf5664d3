/*
 * Shows the current time of a chosen zone as a widget, wearable data and a drawn clock face.
 * loadData reads the saved zone and city into a WorldTimeInfo, which every text and drawing method
 * reads. getPhoto uses it without a null check, so loadData must run first.
 * setContentToWidgetViews fills the widget and schedules a repeating alarm that starts
 * ClockUpdatingService. onDipSelected opens a searchable TimeZoneAdapter dialog and saves the
 * picked zone and city under the same keys loadData reads.
 */
package de.allara.dipit.dips.worldtime;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.tools.Image;
import de.allara.dipit.tools.ToastNotifier;

import java.util.Calendar;

public class WorldTimeDipController extends AbstractDipController {

    /**
     * These keys are written in onDipSelected and read back in loadData.
     */
    private static final String TIMEZONE = "timezone";
    private static final String CITY = "city";
    private WorldTimeInfo timeInfo;
    private String timeZone;
    private String city;

    public WorldTimeDipController(DipConfiguration dip) {
        super(dip);
    }

    @Override
    protected void loadData(Context context) {
        // The defaults apply until the user has picked a zone.
        timeZone = getDipData(TIMEZONE, "Europe/Berlin");
        city = getDipData(CITY, "Berlin");
        timeInfo = new WorldTimeInfo(context, city, timeZone);
    }

    @Override
    protected Intent getIntent(int position) {
        // This returns null until loadData has run.
        if (timeInfo == null) {
            return null;
        }
        // Packages are tried in order, and the first one with a launch intent wins. If none is
        // installed, the method returns null.
        String[] packages = {
                "com.android.deskclock",
                "com.htc.android.worldclock",
                "com.google.android.deskclock",
                "com.motorola.blur.alarmclock",
                "com.sec.android.app.clockpackage",
                "com.sonyericsson.organizer",};
        for (String packageName : packages) {
            Intent intent = Dipit.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    protected void setContentToWidgetViews(Context context, RemoteViews remoteViews) {
        remoteViews.setTextViewText(R.id.tv_main_info, getMainInfo());
        remoteViews.setTextViewText(R.id.tv_sub_info, getSubInfo());
        remoteViews.setImageViewBitmap(R.id.iv_photo, getPhoto(false));
        remoteViews.setViewVisibility(R.id.iv_extra, View.GONE);

        // Create an intent to the ClockUpdatingService
        Intent serviceIntent = new Intent(context, ClockUpdatingService.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this service with request
        // code 0. Only the newest one stays valid after each widget refresh.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The update frequency
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setup time for first execution
        Calendar calendar = Calendar.getInstance();
        // These steps move the start to the next whole minute plus 1 ms, so 10:42:37.500 becomes
        // 10:43:00.001. Calendar is lenient by default, so minute 59 + 1 rolls over: 10:59:20
        // becomes 11:00:00.001.
        calendar.set(Calendar.MILLISECOND, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 1);

        // INTERVAL_FIFTEEN_MINUTES is 900000 ms, and 900000 / 15 = 60000 ms, so the alarm repeats
        // once a minute. RTC alarms do not wake a sleeping device.
        manager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15, pendingIntent);
    }

    private String getSubInfo() {
        // This yields an empty string before loadData, otherwise the city plus the zone's display
        // name in the default locale.
        return timeInfo == null ? "" : timeInfo.city + ", " + timeInfo.getLocalisedTimezone();
    }

    private String getMainInfo() {
        return timeInfo == null ? "" : timeInfo.getCurrentTime();
    }

    /**
     * forWatch sizes the thumbnail from the watch dimension. Otherwise the Image helper's default
     * size is used.
     */
    public Bitmap getPhoto(boolean forWatch) {
        Bitmap thumb;
        if (forWatch) {
            Resources resources = Dipit.getAppContext().getResources();
            thumb = Image.createCalendarThumbnailWithColor(resources.getColor(R.color.worldtime_color), resources.getDimensionPixelSize(R.dimen.watch_bitmap_size));
        } else {
            thumb = Image.createCalendarThumbnailWithColor(Dipit.getAppContext().getResources().getColor(R.color.worldtime_color));
        }
        Canvas canvas = new Canvas(thumb);
        // must be calculated reverse way
        // the positive x axis starts at the right point e.g. 3 o'clock
        // but we need the axis start on top e.g. 12 o'clock
        double start = ((double) (timeInfo.getHour() % 12)) / 12 * 2 * Math.PI - Math.PI / 2;
        // same for the minutes
        double startMinutes = ((double) timeInfo.getMinutes()) / 60 * 2 * Math.PI - Math.PI / 2;
        // the opposite start arc
        double end = start - Math.PI;
        double endMinutes = startMinutes - Math.PI;
        // draw lines around the center point
        float centerX = ((float) canvas.getWidth()) / 2;
        // Hand lengths are fractions of half the width: width 200 gives center 100, minute hand
        // 80, hour hand 60 and tail 10.
        float lengthMinutes = 0.8F * centerX;
        float lengthHour = 0.6F * centerX;
        float endLength = 0.1F * centerX;
        // paint on canvas
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setAntiAlias(true);
        // draw hour
        canvas.drawLine(
                calculateXPosition(end, centerX, endLength), // start x
                calculateYPosition(end, centerX, endLength), // start y
                calculateXPosition(start, centerX, lengthHour), // end x
                calculateYPosition(start, centerX, lengthHour), // end y
                paint);
        // The minute hand is drawn thinner than the hour hand.
        paint.setStrokeWidth(3);
        // draw minutes
        canvas.drawLine(
                calculateXPosition(endMinutes, centerX, endLength), // start x
                calculateYPosition(endMinutes, centerX, endLength), // start y
                calculateXPosition(startMinutes, centerX, lengthMinutes), // end x
                calculateYPosition(startMinutes, centerX, lengthMinutes), // end y
                paint);
        return thumb;
    }

    /**
     * angle is in radians, measured clockwise from 3 o'clock on screen.
     */
    private float calculateXPosition(double angle, float centerX, float length) {
        // Screen y grows downward, so a positive sine moves the point down. That makes increasing
        // angles turn clockwise.
        return (float) (centerX + length * Math.cos(angle));
    }

    private float calculateYPosition(double angle, float centerX, float length) {
        return (float) (centerX + length * Math.sin(angle));
    }

    @Override
    public WearableDipModel getWearableInfo() {
        super.getWearableInfo();
        // The result is built only from this dip's main and sub info. The third and fourth text
        // fields are left empty.
        return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(), "", "", dipConfiguration.getIconResourceId());
    }

    @Override
    public Bitmap getWearableImage() {
        super.getWearableImage();
        // This draws the clock face at watch size.
        return getPhoto(true);
    }

    @Override
    public void onDipSelected(Context context) {
        // A new adapter is built on each selection, so the full zone list is rebuilt each time.
        final TimeZoneAdapter timeZoneAdapter = new TimeZoneAdapter();

        LayoutInflater inflater = LayoutInflater.from(Dipit.getAppContext());
        View view = inflater.inflate(R.layout.worldclock_chooser, null);

        final EditText searchTextField = ((EditText) view.findViewById(R.id.et_wordclock));
        searchTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The list is re-filtered on every text change, always from the full list.
                timeZoneAdapter.filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        ListView lvWorldTime = (ListView) view.findViewById(R.id.lv_worldclock_chooser);
        lvWorldTime.setAdapter(timeZoneAdapter);

        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString("dialogTitle")).setView(view);
        // show both creates and displays the dialog. The dialog is kept so the click handler can
        // dismiss it.
        Dialog dialog = builder.show();
        // set on click listener from dialog
        lvWorldTime.setOnItemClickListener((adapterView, itemView, position, id) -> {
                // position indexes the currently filtered list, which is the list getItem reads from.
                final NamedTimeZone item = timeZoneAdapter.getItem(position);
                // Only the ID and city are updated here. timeInfo keeps the old zone until
                // loadData runs again.
                timeZone = item.timeZone.getID();
                city = item.getCityName();
                ToastNotifier.showMediumToast(getString("timeZoneChosen", city));
                saveCustomData(CITY, city);
                saveCustomData(TIMEZONE, timeZone);
                dialog.dismiss();
        });
        // The search field gets focus so typing filters right away.
        searchTextField.requestFocus();
    }
}
