// Stand-in for Google Play services' com.google.android.gms.wearable.DataItemAsset (not served by Maven):
// a reference, held by a received DataItem, to an asset whose bytes DataApi.getFdForAsset reads.
package com.google.android.gms.wearable;

public interface DataItemAsset {
    String getId();
}
