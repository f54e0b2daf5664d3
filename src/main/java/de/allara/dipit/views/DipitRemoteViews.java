/*
 * Keeps the refresh button of a home-screen widget in step with update status, toggling a progress
 * bar and a refresh icon. Only the most recently built instance is subscribed to the default
 * EventBus, tracked in a static field. A started update only changes the visibility actions stored
 * on that instance. A finished update builds a separate RemoteViews and, one second later on the
 * main thread, partially updates the widget whose id the event carries.
 */
package de.allara.dipit.views;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.greenrobot.event.EventBus;

public class DipitRemoteViews extends RemoteViews {

    public DipitRemoteViews(String packageName, int layoutId) {
        super(packageName, layoutId);
        init();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public DipitRemoteViews(RemoteViews landscape, RemoteViews portrait) {
        super(landscape, portrait);
        init();
    }

    public DipitRemoteViews(Parcel parcel) {
        super(parcel);
        init();
    }

    /**
     * Shared by every instance in the process; it holds the one subscriber so the next constructor
     * can unsubscribe it.
     */
    private static DipitRemoteViews registered;

    /**
     * Every constructor ends here, so each new instance is registered with the default EventBus in
     * place of the one before and receives DipitUpdateStatusChanged events. One instance posts the
     * update for any finished widget.
     */
    private void init() {
        // Without this, each older instance would stay subscribed and every finished event would
        // schedule one widget update per instance.
        if (registered != null) EventBus.getDefault().unregister(registered);
        registered = this;
        EventBus.getDefault().register(this);
    }


    /**
     * Greenrobot EventBus finds this handler by its onEvent name and its parameter type.
     */
    public void onEvent(final DipitUpdateStatusChanged event) {
        if(event.updateFinished) {
            final AppWidgetManager awm = AppWidgetManager.getInstance(Dipit.getAppContext());
            // A fresh RemoteViews, not this one, so the posted update carries only the two
            // visibility actions set below.
            final RemoteViews updateViews = new RemoteViews(Dipit.getAppContext().getPackageName(), R.layout.widget_layout);

            Handler handler = new Handler(Looper.getMainLooper());
            updateViews.setViewVisibility(R.id.pb_refresh, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    awm.partiallyUpdateAppWidget(event.appWidgetId, updateViews);
                }
            }, 1000);
        }else {
            // These actions are only recorded on this instance; this method does not send them to
            // AppWidgetManager.
            setViewVisibility(R.id.pb_refresh, View.VISIBLE);
            setViewVisibility(R.id.iv_refresh, View.GONE);
        }
    }


    /**
     * The value posted to the bus: appWidgetId picks the widget and updateFinished picks the
     * branch in onEvent.
     */
    public static class DipitUpdateStatusChanged {
        public boolean updateFinished;
        public int appWidgetId;


        public DipitUpdateStatusChanged(int appWidgetId, boolean updateFinished) {
            this.updateFinished = updateFinished;
            this.appWidgetId = appWidgetId;
        }
    }
}
