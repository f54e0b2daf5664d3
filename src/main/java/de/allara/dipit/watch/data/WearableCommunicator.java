/*
 * Wraps the Wearable API for the watch as one lazily created, shared instance. It builds and
 * connects a single API client, checks for a connected node and remembers the result, and sends
 * serialized message bodies to the first connected node. It also turns received messages and image
 * data items back into objects. Each sendMessage call goes through the device check, while
 * receivers pass their events to interpretMessage or interpretDataBuffer. Connection state lives
 * in apiClientConnected, deviceConnectionStatus and node, which the callbacks update.
 */
package de.allara.dipit.watch.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import de.allara.dipit.watch.Dipit;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import timber.log.Timber;

public class WearableCommunicator {

    private static final String TAG = WearableCommunicator.class.getSimpleName();
    private static WearableCommunicator communicator = null;
    /**
     * Message paths shared with the phone side; ACTION_RESPONSE_IMAGE is also the data item path
     * that interpretDataBuffer matches.
     */
    public static final String ACTION_LAUNCH = "/launch";
    public static final String ACTION_CONFIGURE = "/request/configure";
    public static final String ACTION_REQUEST_DATA = "/request/data";
    public static final String ACTION_REQUEST_OPEN = "/request/open";
    public static final String ACTION_REQUEST_IMAGE = "/request/image";
    public static final String ACTION_RESPONSE_DATA = "/response/data";
    public static final String ACTION_RESPONSE_IMAGE = "/response/image";

    public interface WearablesScanFinishedInterface {
        public void onScanFinished(boolean isConnected);
    }

    public interface ApiClientConnectedInterface {
        public void onConnected(boolean isError);
    }

    private GoogleApiClient apiClient;
    /**
     * Set true on the first onConnected callback; a suspension or failure does not reset it.
     */
    private boolean apiClientConnected;
    /**
     * Cached outcome of the last node scan, one of the three CONNECTION_STATUS values below.
     */
    private int deviceConnectionStatus = CONNECTION_STATUS_NOT_CHECKED;
    public static int CONNECTION_STATUS_NOT_CHECKED = 0;
    public static int CONNECTION_STATUS_CONNECTED = 1;
    public static int CONNECTION_STATUS_DISCONNECTED = 2;
    /**
     * First node from the last scan that found any; sendMessage targets it.
     */
    private Node node;

    public static WearableCommunicator getInstance() {
        if (communicator == null) {
            communicator = new WearableCommunicator();
        }
        return communicator;
    }

    /**
     * Returns {@link com.google.android.gms.common.api.GoogleApiClient}.
     */
    public GoogleApiClient getApiClient(final ApiClientConnectedInterface callback) {
        // Only the first call builds and connects the client, and only its callback receives the
        // outcome: false on connect, true on suspension or failure. Later calls invoke their
        // callback at once if the client is connected, and not at all while a connection is still
        // pending.
        if (apiClient == null) {
            // Configure API client with Wearable Api.
            apiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            apiClientConnected = true;
                            callback.onConnected(false);
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            callback.onConnected(true);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            callback.onConnected(true);
                        }
                    })
                    .addApi(Wearable.API)
                    .build();

            apiClient.connect();
        } else if (apiClientConnected) {
            callback.onConnected(false);
        }
        return apiClient;
    }

    /**
     * The context the API client is built with: the app's own (the phone's communicator gives the phone's).
     */
    protected Context getContext() {
        return Dipit.getAppContext();
    }

    /**
     * Returns null until the client is connected, so callers such as the listener removal in
     * CommunicationManager can test for it.
     */
    public GoogleApiClient getApiClient() {
        return (apiClient == null || !apiClientConnected) ? null : apiClient;
    }

    /**
     * A connected status is answered from the cache without contacting the API. So is a
     * disconnected one set by a connection error while the client never connected, which keeps
     * reporting false.
     */
    public void hasConnectedDevice(final WearablesScanFinishedInterface callback) {

        // No device found through a connected client is looked for again on the next check.
        if (deviceConnectionStatus == CONNECTION_STATUS_NOT_CHECKED
                || (deviceConnectionStatus == CONNECTION_STATUS_DISCONNECTED && apiClientConnected)) {
            getApiClient(new ApiClientConnectedInterface() {
                @Override
                public void onConnected(boolean isError) {
                    if (isError) {
                        deviceConnectionStatus = CONNECTION_STATUS_DISCONNECTED;
                        callback.onScanFinished(false);
                    } else {
                        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                                List<Node> nodes = getConnectedNodesResult.getNodes();
                                // Zero nodes marks the device disconnected and keeps any earlier
                                // node; otherwise the first node becomes the target.
                                deviceConnectionStatus = nodes.size() == 0 ?
                                        CONNECTION_STATUS_DISCONNECTED : CONNECTION_STATUS_CONNECTED;
                                if (nodes.size() > 0) {
                                    node = nodes.get(0);
                                }
                                callback.onScanFinished(deviceConnectionStatus == CONNECTION_STATUS_CONNECTED);
                            }
                        });
                    }
                }
            });

        } else {
            callback.onScanFinished(deviceConnectionStatus == CONNECTION_STATUS_CONNECTED);
        }

    }

    public void sendMessage(final String path, Serializable body) {

        Log.d(getClass().getSimpleName(), "sending message " + path);
        // The body is serialized before the check, so its state at call time is what gets sent;
        // with no connected device the message is dropped.
        final byte[] data = SerializationUtils.serialize(body);

        hasConnectedDevice(new WearablesScanFinishedInterface() {
            @Override
            public void onScanFinished(boolean hasConnectedDevice) {
                if (hasConnectedDevice) {
                    // A true result only follows a scan on a connected client, and
                    // apiClientConnected is never reset, so the client passed here is not null.
                    Wearable.MessageApi.sendMessage(getApiClient(), node.getId(), path, data)
                            .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                    // we could show some error message if needed
                                }
                            });
                }
            }
        });

    }

    public Serializable interpretMessage(MessageEvent messageEvent) {
        Log.d(getClass().getSimpleName(), "received message " + messageEvent.getPath());
        // Deserializes the whole payload; CommunicationManager casts it to a list of dip models
        // for data responses.
        return (Serializable) SerializationUtils.deserialize(messageEvent.getData());
    }

    public Pair<Bitmap, Integer> interpretDataBuffer(DataEventBuffer dataEvents) {
        // Returns the first changed image item that yields an asset stream and ignores the rest of
        // the buffer, or returns null if none does.
        for (DataEvent event : dataEvents) {
            // only changed items carrying a requested image are of interest
            if (event.getType() != DataEvent.TYPE_CHANGED
                    || !event.getDataItem().getUri().getPath().equals(WearableCommunicator.ACTION_RESPONSE_IMAGE)) {
                continue;
            }
            DataItemAsset profileAsset = event.getDataItem().getAssets().get("profileImage");
            // await() blocks the calling thread until the asset's file descriptor arrives, so this
            // must not run on the UI thread.
            InputStream assetInputStream = Wearable.DataApi.getFdForAsset(apiClient, profileAsset).await().getInputStream();

            if (assetInputStream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream);
                try {
                    assetInputStream.close();
                } catch (IOException e) {
                    Timber.w(e, "Could not close the asset.");
                }
                // The item's data bytes hold the serialized column index, which becomes the pair's
                // second value for the adapter.
                return new Pair<>(
                        bitmap,
                        (Integer)
                        SerializationUtils.deserialize(event.getDataItem().getData()));
            }
            // Reached when no stream came back; the loop moves on to the next event.
            Timber.w("Requested an unknown Asset.");
        }
        return null;
    }

}
