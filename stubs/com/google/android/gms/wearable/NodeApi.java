// Stand-in for Google Play services' com.google.android.gms.wearable.NodeApi (not served by Maven):
// the connected nodes: the other app's process while the loopback link to it is up, none otherwise.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

public interface NodeApi {

    interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
