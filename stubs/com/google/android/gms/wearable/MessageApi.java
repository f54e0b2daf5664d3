// Stand-in for Google Play services' com.google.android.gms.wearable.MessageApi (not served by Maven):
// one-way messages (path + bytes) to a node; added listeners get the other node's messages on the main thread.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface MessageApi {

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    interface SendMessageResult {
        /** -1 when the message could not be sent (no such node connected). */
        int getRequestId();
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    void addListener(GoogleApiClient client, MessageListener listener);

    void removeListener(GoogleApiClient client, MessageListener listener);
}
