/*
 * Answers requests from a paired wearable and pushes dip data to it. Controllers for the
 * wearable's configured dips are cached in dipControllers: each incoming message loads them lazily
 * through loadDips, and a local ACTION_DATA_CHANGE broadcast rebuilds them and sends fresh data.
 * The message path chooses what happens next: send the list of wearable models, send one
 * controller's image, open one controller's main intent through WidgetProvider, or open
 * SettingsActivity for the wearable id. The receiver registered in onCreate also relays
 * ACTION_LAUNCH to the wearable. isRunning is set true in onCreate and false in onDestroy.
 */
package de.allara.dipit.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import de.allara.dipit.activity.SettingsActivity;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.data.WearableCommunicator;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.provider.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class WearableDataListenerService extends WearableListenerService {
    private static final String TAG = WearableDataListenerService.class.getSimpleName();
    public static final String ACTION_DATA_CHANGE = "de.allara.dipit.WEARABLE_DATA_CHANGE";
    public static final String ACTION_LAUNCH = "de.allara.dipit.LAUNCH_WEAR_APP";
    /**
     * Static, so it is shared by every instance: true after onCreate, false after onDestroy.
     */
    public static boolean isRunning = false;

    /**
     * Holds controllers in the order DipsManager returns their configurations. An index sent by
     * the wearable is a position in this list, so the order must match the list last sent by
     * sendDipData.
     */
    private List<AbstractDipController> dipControllers = new ArrayList<>();
    /**
     * Registered in onCreate and unregistered in onDestroy. Its filter admits only
     * ACTION_DATA_CHANGE and ACTION_LAUNCH.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_DATA_CHANGE)) {
                // The forced reload drops the cached controllers, so configuration changes are
                // picked up before the data is built and sent.
                loadDips(true);
                sendDipData();
            } else if (action.equals(ACTION_LAUNCH)) {
                WearableCommunicator.getInstance().sendMessage(WearableCommunicator.ACTION_LAUNCH, null);
                // Closing system dialogs dismisses overlays such as the notification shade after
                // the launch message is sent.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
    };

    /**
     * Rebuilds only when the cache is empty or forceRefresh is true; otherwise the existing
     * controllers are reused. If no dip is configured, the list stays empty and every call queries
     * DipsManager again.
     */
    protected void loadDips(boolean forceRefresh) {
        if (dipControllers.size() == 0 || forceRefresh) {
            // Clearing before refilling keeps a forced reload from appending duplicates.
            dipControllers.clear();
            // Uses the same wearable id that the configure request passes to SettingsActivity.
            List<DipConfiguration> configurations = DipsManager.getInstance().getDipsForAppWidgetId(SettingsActivity.WEARABLE_ID);
            for (DipConfiguration configuration : configurations) {
                // Each controller is bound to WEARABLE_ID, so it works for the wearable rather
                // than for a home-screen widget id.
                dipControllers.add(configuration.newControllerClassInstance().withAppWidgetId(SettingsActivity.WEARABLE_ID));
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        Context context = Dipit.getAppContext();
        // Makes sure the list is filled before the index lookups below; does nothing when
        // controllers are already cached.
        loadDips(false);

        if (messageEvent.getPath().equals(WearableCommunicator.ACTION_REQUEST_DATA)) {
            sendDipData();
        } else if (messageEvent.getPath().equals(WearableCommunicator.ACTION_REQUEST_IMAGE)) {
            // The decoded payload is cast to Integer and used as a list index. An index outside
            // the list throws IndexOutOfBoundsException, and null fails when it is unboxed.
            Integer index = (Integer) WearableCommunicator.getInstance().interpretMessage(messageEvent);
            Bitmap photo = dipControllers.get(index).getWearableImage();
            // The image is sent together with the same index, so the receiver can match it to the
            // model it asked about.
            WearableCommunicator.getInstance().sendAsset(photo, index);
        } else if (messageEvent.getPath().equals(WearableCommunicator.ACTION_REQUEST_OPEN)) {
            Integer index = (Integer) WearableCommunicator.getInstance().interpretMessage(messageEvent);
            Intent intent = dipControllers.get(index).createIntent(AbstractDipController.MAIN_INTENT);
            WidgetProvider.handleIntent(context, intent);
        } else if (messageEvent.getPath().equals(WearableCommunicator.ACTION_CONFIGURE)) {
            Intent i = new Intent(this, SettingsActivity.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SettingsActivity.WEARABLE_ID);
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Builds one WearableDipModel per controller, in list order, and sends them all in a single
     * ACTION_RESPONSE_DATA message.
     */
    private void sendDipData() {
        // Collecting the wearable info and sending the message run off the calling thread, over a
        // copy of the list, so that a forced loadDips meanwhile does not change it under the loop.
        final List<AbstractDipController> controllers = new ArrayList<>(dipControllers);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<WearableDipModel> data = new ArrayList<WearableDipModel>();
                for (AbstractDipController dipController : controllers) {
                    data.add(dipController.getWearableInfo());
                }
                WearableCommunicator.getInstance().sendMessage(WearableCommunicator.ACTION_RESPONSE_DATA, data);
            }
        }).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DATA_CHANGE);
        filter.addAction(ACTION_LAUNCH);
        // This registration is paired with unregisterReceiver in onDestroy; without that call the
        // receiver would leak when the service stops.
        registerReceiver(receiver, filter);
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        isRunning = false;
    }

    /**
     * Only delegates to the superclass; peer changes trigger no work here.
     */
    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
    }
}
