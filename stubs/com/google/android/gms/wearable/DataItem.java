// Stand-in for Google Play services' com.google.android.gms.wearable.DataItem (not served by Maven):
// a received data item: its uri (wear://<node>/<path>), payload and named assets.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.Map;

public interface DataItem {
    Uri getUri();

    byte[] getData();

    Map<String, DataItemAsset> getAssets();
}
