/*
 * Receives app widget broadcasts for the dip widgets. Updates and option changes pass the affected
 * widget ids to a WidgetUpdaterTask. Every received intent is also handled on a new thread by
 * handleIntent. A click carrying a dip id builds that dip's controller, lets it load data and
 * starts the intent it returns. A click without a dip id can request a refresh of one widget.
 */
package de.allara.dipit.provider;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.support.annotation.NonNull;

import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.service.WidgetUpdaterTask;
import de.allara.dipit.tools.ToastNotifier;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Extra keys and action values that handleIntent reads from incoming intents.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_APPWIDGET_ID = "appwidget_id";
    public static final String ITEM_CLICK = "de.allara.dipit.ITEM_CLICK";
    public static final String EXTRA_DIP_ID = "dipid";
    public static final String EXTRA_INTENT_ID = "intent_id";
    public static final String ACTION_REFRESH_WIDGET = "refresh";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        handleUpdate(appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        handleUpdate(new int[]{appWidgetId});

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    public void handleUpdate(int[] appWidgetIds) {
        Bundle extras = new Bundle();
        // The widget ids travel to the updater task under its own key.
        extras.putIntArray(WidgetUpdaterTask.INTENT_WIDGETIDS, appWidgetIds);
        new WidgetUpdaterTask(extras, null).execute();
    }

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        // handleIntent runs on its own thread, so this method returns without waiting.
        // super.onReceive then dispatches the standard widget callbacks, such as onUpdate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleIntent(context, intent);
            }
        }).start();

        super.onReceive(context, intent);
    }

    /**
     * Fire the intent invoked on the item clicks
     */
    public static void handleIntent(Context context, final Intent intent) {
        // Only ITEM_CLICK intents are acted on; every other action ends here.
        if (intent.getAction().equals(ITEM_CLICK)) {
            int dipId = intent.getIntExtra(EXTRA_DIP_ID, -1);

            // A missing dip-id extra gives -1, which selects the refresh branch.
            if (dipId >= 0) {
                // A missing intent id defaults to 0, and a missing widget id to -1.
                int intentId = intent.getIntExtra(EXTRA_INTENT_ID, 0);
                int appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, -1);

                DipConfiguration configuration = DipsManager.getInstance().getDipConfigurationForId(dipId);
                AbstractDipController controller = configuration.newControllerClassInstance().withAppWidgetId(appWidgetId);

                // The controller picks the intent for intentId. A null result takes the toast path
                // in handleIntentDirectly.
                Intent dataLoadIntent = controller.loadDataAndGetIntent(intentId);
                handleIntentDirectly(context, dataLoadIntent);
            } else {
                String action = intent.getStringExtra(EXTRA_ACTION);
                if (action != null && action.equals(ACTION_REFRESH_WIDGET)) {
                    // This branch reads the framework's widget-id extra rather than
                    // EXTRA_APPWIDGET_ID, defaulting to INVALID_APPWIDGET_ID.
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Dipit.triggerWidgetUpdate(appWidgetId, true);
                }
            }
        }
    }

    /**
     * Fire the intent if it's available or just show a toast if it isn't
     *
     * @param intent that needs to be fired
     */
    private static void handleIntentDirectly(Context context, Intent intent) {
        // If no activity can handle the intent, the error is printed and nothing else happens.
        if (intent != null) {
            try {

                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // No intent available: show a toast only if the current user is a goat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserAGoat()) {
                ToastNotifier.showMediumToast("This action is not available for goats.");
            }
        }
    }


}
