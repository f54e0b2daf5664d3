/*
 * Supplies an app widget's list rows: a header, one row per dip controller, then a footer. The
 * controllers are built in onDataSetChanged from the dip configurations for the widget id carried
 * by the binding intent. While the list is null, getCount reports zero, and the next
 * onDataSetChanged rebuilds it. Event bus messages either drop the list for a full rebuild or
 * invalidate one dip's controllers. The adapter listens from onCreate until onDestroy.
 */
package de.allara.dipit.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.allara.dipit.Events;
import de.allara.dipit.R;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.views.DipitRemoteViews;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WidgetListAdapter implements RemoteViewsService.RemoteViewsFactory {

    private Context context;

    /**
     * Starts true and is reset by every update event; while it is true, onDataSetChanged posts an
     * update-status event for this widget.
     */
    private boolean refreshAll = true;

    private List<AbstractDipController> controllers;
    private int appWidgetId;

    public WidgetListAdapter(Context applicationContext, Intent intent) {
        context = applicationContext;
        // A missing extra yields widget id 0.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    public void onEvent(Events.UpdateWidgetEvent event) {
        Timber.d("Event passed");
        // A null dip id means all dips. The flag is stored even when no list is loaded, so the
        // next onDataSetChanged still posts the status event.
        refreshAll = event.dipId == null;

        if (controllers == null) {
            return;
        }

        if (refreshAll) {
            reloadAll();
        } else {
            updateSingle(event.dipId);
        }
    }

    public void onEvent(Events.ReloadWidgetEvent ignored) {
        reloadAll();
    }

    public void updateAll() {
        for (AbstractDipController controller : controllers) {
            controller.invalidateData();
        }
    }

    public void reloadAll() {
        // Dropping the list makes the next onDataSetChanged build fresh controllers.
        controllers = null;
    }

    /**
     * Does nothing without a loaded list. Every controller with a matching dip id is invalidated,
     * not just the first.
     */
    public void updateSingle(int dipId) {
        // A copy of the field, which a reload on another thread may clear meanwhile.
        List<AbstractDipController> controllers = this.controllers;
        for (int i = 0; controllers != null && i < controllers.size(); i++) {
            AbstractDipController controller = controllers.get(i);
            if (controller.getDipId() == dipId) {
                controller.invalidateData();
            }
        }
    }

    public int getCount() {
        // Two rows frame the controllers. With 3 controllers the count is 5, and positions 0 and 4
        // are the header and footer.
        return controllers != null ? controllers.size()+2 : 0;
    }

    public long getItemId(int position) {
        return position;
    }

    public RemoteViews getViewAt(int position) {
        // Reads the field once, as updateSingle does, because a reload may clear it meanwhile.
        List<AbstractDipController> controllers = this.controllers;
        if (position == 0) {
            return new RemoteViews(context.getPackageName(), R.layout.item_widget_list_header);
        } else if (position == getCount()-1) {
            return new RemoteViews(context.getPackageName(), R.layout.item_widget_list_footer);
        } else if (controllers != null && position <= controllers.size()) {
            AbstractDipController controller = controllers.get(position-1);

            return controller.generateBaseWidgetView();
        } else {
            return null;
        }
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        // Counts the header, footer and controller rows as three kinds.
        return 3;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void onCreate() {
        // The list is built before registering, so later events find a loaded list.
        onDataSetChanged();
        EventBus.getDefault().register(this);
    }

    public void onDataSetChanged() {

        if (refreshAll) {
            EventBus.getDefault().post(new DipitRemoteViews.DipitUpdateStatusChanged(appWidgetId, true));
        }

        // An existing list is kept; only reloadAll or onDestroy forces a rebuild.
        if (controllers != null) {
            return;
        }

        List<DipConfiguration> configurations = DipsManager.getInstance().getDipsForAppWidgetId(appWidgetId);

        controllers = new ArrayList<>();
        for (DipConfiguration configuration : configurations) {
            // Each controller is bound to this adapter's widget id.
            controllers.add(configuration.newControllerClassInstance().withAppWidgetId(appWidgetId));
        }

        Timber.d("data update finished");
    }

    public void onDestroy() {
        controllers = null;
        EventBus.getDefault().unregister(this);
    }
}
