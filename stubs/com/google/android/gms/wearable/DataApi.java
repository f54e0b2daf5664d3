// Stand-in for Google Play services' com.google.android.gms.wearable.DataApi (not served by Maven):
// data items (path, payload, assets) put by one node and delivered to the other; added listeners get them
// on the main thread; getFdForAsset reads a received asset's bytes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.InputStream;

public interface DataApi {

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    interface DataItemResult {
        /** null when the item could not be put (no node connected). */
        DataItem getDataItem();
    }

    interface GetFdForAssetResult {
        /** null when the asset is unknown. */
        InputStream getInputStream();
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, DataItemAsset asset);

    void addListener(GoogleApiClient client, DataListener listener);

    void removeListener(GoogleApiClient client, DataListener listener);
}
