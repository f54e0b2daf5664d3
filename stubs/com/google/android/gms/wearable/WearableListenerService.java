// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService (not served by
// Maven): the service an app declares with the com.google.android.gms.wearable.BIND_LISTENER action. The
// stand-in (WearableLink) starts it when something arrives from the other node and it is not running, and
// calls it on its own background thread, as the real service does.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements MessageApi.MessageListener, DataApi.DataListener {

    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListenerService");
        thread.start();
        handler = new Handler(thread.getLooper());
        WearableLink.serviceCreated(this);
    }

    @Override
    public void onDestroy() {
        WearableLink.serviceDestroyed(this);
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs a callback on this service's background thread. */
    void post(Runnable callback) {
        handler.post(callback);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
