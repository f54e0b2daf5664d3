package de.allara.dipit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.ManagerSuperToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.android.vending.billing.PlayBillingStandIn;

import de.allara.dipit.model.database.ModelDipInWidget;
import de.allara.dipit.provider.DipitRemoteViewService;
import de.allara.dipit.provider.WidgetProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests read off the host: the texts of the toasts shown or waiting, and waiting for work the
 * app does in the background.
 */
public class TestHost {

    public static List<String> toastTexts() throws ReflectiveOperationException {
        Method getInstance = ManagerSuperToast.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field queue = ManagerSuperToast.class.getDeclaredField("mQueue");
        queue.setAccessible(true);
        List<String> texts = new ArrayList<>();
        for (SuperToast toast : (Iterable<SuperToast>) queue.get(getInstance.invoke(null))) {
            texts.add(toast.getText().toString());
        }
        return texts;
    }

    /**
     * Places a widget as a launcher does, with these dips in this order.
     */
    public static int placeWidget(int... dipIds) {
        int widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(WidgetProvider.class, R.layout.widget_layout);
        for (int i = 0; i < dipIds.length; i++) {
            new ModelDipInWidget(widgetId, dipIds[i], i).save();
        }
        return widgetId;
    }

    /**
     * Binds the widget's list to the app's RemoteViewsService, as the launcher does.
     */
    public static RemoteViewsService.RemoteViewsFactory bindWidgetList(int widgetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DipitRemoteViewService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(DipitRemoteViewService.class)
                .onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    /**
     * The list's rows as the launcher shows them: each row's main and sub info ("" for header and
     * footer).
     */
    public static List<String> rows(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            TextView main = row.findViewById(R.id.tv_main_info);
            TextView sub = row.findViewById(R.id.tv_sub_info);
            rows.add(main == null ? "" : main.getText() + " / " + sub.getText());
        }
        return rows;
    }

    /**
     * The intent the app started within a few seconds, or null.
     */
    public static Intent nextStartedActivity() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Hands the billing stand-in in for the intent the billing library binds; returns it so a test may own().
     */
    public static PlayBillingStandIn handInBilling() {
        PlayBillingStandIn billing = new PlayBillingStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                PlayBillingStandIn.bindIntent(), PlayBillingStandIn.COMPONENT, billing);
        return billing;
    }

    /**
     * Runs the main looper until the activity finishes, while its background work goes on.
     */
    public static void idleUntilFinished(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
