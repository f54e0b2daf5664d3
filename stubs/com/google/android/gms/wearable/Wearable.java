// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable (not served by Maven):
// the entry points of the wearable data layer, all served by the loopback link in WearableLink.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final MessageApi MessageApi = WearableLink.APIS;
    public static final DataApi DataApi = WearableLink.APIS;
    public static final NodeApi NodeApi = WearableLink.APIS;

    private Wearable() {
    }
}
