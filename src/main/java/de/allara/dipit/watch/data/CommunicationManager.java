/*
 * Runs the watch side of the exchange for one DipActivity. Construction starts a device check. A
 * connected result registers the message and data listeners, asks the phone for the dip list and
 * starts the listener service if it is not running. The list request repeats on a backoff timer
 * until any message arrives. A data response hands the list to the adapter, and image data items
 * are forwarded by column. onDestroy must be called to stop the timer and unregister the
 * listeners.
 */
package de.allara.dipit.watch.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.watch.activity.DipActivity;
import de.allara.dipit.watch.service.WearableDataListenerService;

import java.util.ArrayList;

public class CommunicationManager implements WearableCommunicator.WearablesScanFinishedInterface,
    MessageApi.MessageListener, DataApi.DataListener {

    private static final String TAG = CommunicationManager.class.getSimpleName();
    private int connectionAttempt = 0;
    /**
     * Delays in milliseconds between list requests, indexed by connectionAttempt.
     */
    private int[] connectionBackoffs = new int[] { 1000, 2000, 4000, 4000, 8000 };

    private DipActivity ctx;
    /**
     * Created on the constructing thread, so retries run on that thread's looper.
     */
    private Handler backoffHandler = new Handler();

    public CommunicationManager(DipActivity context) {
        ctx = context;

        WearableCommunicator.getInstance().hasConnectedDevice(this);
    }

    @Override
    public void onScanFinished(boolean isConnected) {
        if (isConnected) {
            Wearable.MessageApi.addListener(WearableCommunicator.getInstance().getApiClient(), this);
            Wearable.DataApi.addListener(WearableCommunicator.getInstance().getApiClient(), this);
            requestDips();
            if (!WearableDataListenerService.isRunning) {
                // ensure listener service is active
                Intent intent = new Intent(ctx, WearableDataListenerService.class);
                ctx.startService(intent);
            }
        } else {
            // When no device is found, the failure is shown only if the layout callback has
            // already created the adapter.
            if (ctx != null && ctx.adapter != null) {
                ctx.adapter.notifyConnectionFailed();
            }
        }
    }

    private void requestDips() {
        // The index is capped at the last delay, so the sixth and later requests reuse 8000 ms.
        // From the fourth request on (index 3, delay 4000 ms), each retry also shows the
        // connection error before sending again.
        if (connectionAttempt >= connectionBackoffs.length) {
            connectionAttempt--;
        }
        if (connectionAttempt >= 3) {
            ctx.adapter.notifyConnectionFailed();
        }
        WearableCommunicator.getInstance().sendMessage(WearableCommunicator.ACTION_REQUEST_DATA, null);
        backoffHandler.postDelayed(retryConnection, connectionBackoffs[connectionAttempt]);
        connectionAttempt++;

    }

    private Runnable retryConnection = new Runnable() {
        @Override
        public void run() {
            requestDips();
        }
    };

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        ArrayList<WearableDipModel> messages = (ArrayList) WearableCommunicator.getInstance().interpretMessage(messageEvent);
        // Any incoming message cancels the pending retry, not only a data response; the body is
        // deserialized before the path is checked.
        backoffHandler.removeCallbacks(retryConnection);

        if (messageEvent.getPath().equals(WearableCommunicator.ACTION_RESPONSE_DATA)) {
            // The list is assigned on the listener's thread; only the notify, which also clears
            // the cached images, runs on the UI thread.
            ctx.adapter.messages = messages;
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ctx.adapter.notifyDataSetChanged();
                }
            });
        }

    }

    public void requestImage(int position) {
        WearableCommunicator.getInstance().sendMessage(WearableCommunicator.ACTION_REQUEST_IMAGE, position);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Pair<Bitmap, Integer> data = WearableCommunicator.getInstance().interpretDataBuffer(dataEvents);
        // no image among the events
        if (data == null) {
            return;
        }
        ctx.adapter.onDataLoaded(data.second, data.first);
    }

    public void onDestroy() {
        backoffHandler.removeCallbacks(retryConnection);
        // the listeners were only added with a connected client
        if (WearableCommunicator.getInstance().getApiClient() != null) {
            Wearable.MessageApi.removeListener(WearableCommunicator.getInstance().getApiClient(), this);
            Wearable.DataApi.removeListener(WearableCommunicator.getInstance().getApiClient(), this);
        }
    }

}
