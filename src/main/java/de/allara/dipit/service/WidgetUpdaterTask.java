/*
 * Rebuilds the RemoteViews of home-screen widgets on a background thread. Widget ids come from the
 * bundle's INTENT_WIDGETIDS array, or from every widget of WidgetProvider when that array is
 * absent. For each id it does the following: wires the refresh, help and configure buttons; sets a
 * click template and a RemoteViewsService adapter for the list; posts EventBus events; pushes the
 * views; and tells the manager the list data changed. The PendingIntent factories are public and
 * static and need no task instance.
 */
package de.allara.dipit.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.allara.dipit.Events;
import de.allara.dipit.R;
import de.allara.dipit.activity.SettingsActivity;
import de.allara.dipit.activity.TutorialActivity;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.provider.DipitRemoteViewService;
import de.allara.dipit.provider.WidgetProvider;
import de.allara.dipit.views.DipitRemoteViews;
import de.greenrobot.event.EventBus;

public class WidgetUpdaterTask extends AsyncTask<Void, Void, Void> {
    /**
     * The button request codes are added to the widget id, so each widget gets its own
     * PendingIntent. The help code is used as is.
     */
    private static final int HELP_ACTIVITY_REQ_ID = 2000;
    private static final int CONFIGURE_ACTIVITY_REQ_ID = 3000;
    private static final int REFRESH_REQ_ID = 1000;
    /**
     * Bundle key for an int[] of widget ids to update instead of all widgets.
     */
    public static final String INTENT_WIDGETIDS = "appwidgetids";

    private Bundle bundle;
    /**
     * A null dipId means a full update; only then does setLoadingIcon post a status event. The
     * value is forwarded in every UpdateWidgetEvent.
     */
    private Integer dipId;

    public static boolean manualRefresh = false;

    public WidgetUpdaterTask(Bundle bundle, Integer dipId) {
        // A null bundle becomes an empty one, so loadAppWidgetIds can call getIntArray safely. An
        // empty bundle yields null there, which means every widget is updated.
        this.bundle = bundle != null ? bundle : new Bundle();
        this.dipId = dipId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = Dipit.getAppContext();

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // An empty id array makes the loop below do nothing.
        int[] appWidgetIds = loadAppWidgetIds(context, widgetManager);

        for (int appWidgetId : appWidgetIds) {

            // A new RemoteViews is built for each widget because its PendingIntents and adapter
            // intent carry that widget's id.
            RemoteViews updateViews = new DipitRemoteViews(context.getPackageName(), R.layout.widget_layout);

            setButtonClickListeners(context, appWidgetId, updateViews);
            setTemplateClickListeners(context, appWidgetId, updateViews);
            setupRemoteViewAdapter(context, appWidgetId, updateViews);
            // Posts DipitUpdateStatusChanged with false for this widget, but only when no single
            // dip is targeted.
            setLoadingIcon(appWidgetId);
            // Posted once per widget id, each time with the same dipId.
            EventBus.getDefault().post(new Events.UpdateWidgetEvent(dipId));
            widgetManager.updateAppWidget(appWidgetId, updateViews);
            // Makes the host ask the list's factory to refill its data. Without this call,
            // updating the views alone may keep the old rows.
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_widget_view);
        }
        return null;
    }

    private void setLoadingIcon(int appWidgetId) {
        if (this.dipId == null) {
            EventBus.getDefault().post(new DipitRemoteViews.DipitUpdateStatusChanged(appWidgetId, false));
        }
    }

    private void setupRemoteViewAdapter(Context context, int appWidgetId, RemoteViews updateViews) {
        Intent svcIntent = new Intent(context, DipitRemoteViewService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the widget id is copied into the data URI. This makes
        // each widget's adapter intent distinct; otherwise all widgets could share one list
        // factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        updateViews.setRemoteAdapter(R.id.lv_widget_view, svcIntent);
        // tv_loading_widget is shown while the list has no items.
        updateViews.setEmptyView(R.id.lv_widget_view, R.id.tv_loading_widget);
    }

    private int[] loadAppWidgetIds(Context context, AppWidgetManager widgetManager) {
        // Explicit ids from the bundle take priority over asking the manager.
        int[] appWidgetIds = bundle.getIntArray(INTENT_WIDGETIDS);
        if (appWidgetIds == null)
            appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        return appWidgetIds;
    }

    private void setTemplateClickListeners(Context context, int appWidgetId, RemoteViews updateViews) {
        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.setAction(WidgetProvider.ITEM_CLICK);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Sets a template for list item clicks; each item's fill-in intent is merged into it. The
        // request code is the same for every widget.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setPendingIntentTemplate(R.id.lv_widget_view, clickPendingIntent);
    }

    private void setButtonClickListeners(Context context, int appWidgetId, RemoteViews updateViews) {
        //refresh
        updateViews.setOnClickPendingIntent(R.id.fl_refresh, getRefreshWidgetServicePendingIntent(context, appWidgetId, REFRESH_REQ_ID));

        //Help
        updateViews.setOnClickPendingIntent(R.id.fl_help, getHelpActivityPendingIntent(context, HELP_ACTIVITY_REQ_ID));

        //Configuration
        updateViews.setOnClickPendingIntent(R.id.fl_configure, getConfigureActivityPendingIntent(context, appWidgetId, CONFIGURE_ACTIVITY_REQ_ID));
    }

    /**
     * A refresh is sent as an ITEM_CLICK broadcast to WidgetProvider, with EXTRA_ACTION set to
     * ACTION_REFRESH_WIDGET rather than using a separate action.
     */
    public static PendingIntent getRefreshWidgetServicePendingIntent(Context context, int appWidgetId, int reqId) {
        Intent i = new Intent(context, WidgetProvider.class);
        i.setAction(WidgetProvider.ITEM_CLICK);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra(WidgetProvider.EXTRA_ACTION, WidgetProvider.ACTION_REFRESH_WIDGET);
        // The request code is reqId plus the widget id; for example, 1000 for widget 7 gives 1007.
        // Each widget therefore keeps its own PendingIntent, and FLAG_UPDATE_CURRENT rewrites only
        // that widget's extras.
        return PendingIntent.getBroadcast(context, reqId + appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getConfigureActivityPendingIntent(Context context, int appWidgetId, int reqId) {
        Intent i = new Intent(context, SettingsActivity.class);
        i.putExtra(SettingsActivity.ARGUMENT_APPWIDGETID, appWidgetId);
        // The id is stored under both SettingsActivity's own key and the standard AppWidgetManager
        // key.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // With flags 0, an existing matching PendingIntent is returned unchanged, extras included.
        return PendingIntent.getActivity(context, reqId + appWidgetId, i, 0);
    }

    public static PendingIntent getHelpActivityPendingIntent(Context context, int reqId) {
        Intent intent = TutorialActivity.getTutorialActivityIntent(context);
        // The tutorial intent does not depend on a widget, so one fixed request code serves every
        // widget.
        return PendingIntent.getActivity(context, reqId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
