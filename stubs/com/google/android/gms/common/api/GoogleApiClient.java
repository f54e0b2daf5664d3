// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not served by Maven):
// the client of the wearable data layer. connect() opens this process's end of the loopback link to the
// other app (see com.google.android.gms.wearable.WearableLink) and then calls onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableLink;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Builds even with no API added, unlike Play services, which throws
         * IllegalArgumentException; without Wearable.API every connect() here fails.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final boolean wearable;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context == null ? null : builder.context.getApplicationContext();
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        wearable = builder.apis.contains(Wearable.API);
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // Opening the link may wait a moment for the peer's greeting: done off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = wearable && context != null && WearableLink.open(context);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        connected = ok;
                        if (ok) {
                            for (ConnectionCallbacks c : callbacks) {
                                c.onConnected(null);
                            }
                        } else {
                            // The failure code is always NETWORK_ERROR here, whatever the cause,
                            // whereas Play services reports the actual error.
                            ConnectionResult result = new ConnectionResult(ConnectionResult.NETWORK_ERROR);
                            for (OnConnectionFailedListener l : failedListeners) {
                                l.onConnectionFailed(result);
                            }
                        }
                    }
                });
            }
        }, "GoogleApiClient-connect").start();
    }

    /**
     * Only clears the flag, leaving the loopback link open so the other process still sees this
     * node, unlike Play services, which releases the connection.
     */
    public void disconnect() {
        connected = false;
    }
}
