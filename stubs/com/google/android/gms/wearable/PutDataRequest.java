// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest (not served by Maven):
// a data item to put on the wearable network: a path, a payload and named assets.
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;

public class PutDataRequest {
    private final String path;
    private byte[] data;
    private final Map<String, Asset> assets = new LinkedHashMap<>();

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("A data item path must start with '/': " + path);
        }
        return new PutDataRequest(path);
    }

    public String getPath() {
        return path;
    }

    public PutDataRequest setData(byte[] payload) {
        data = payload;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest putAsset(String key, Asset asset) {
        assets.put(key, asset);
        return this;
    }

    public Map<String, Asset> getAssets() {
        return assets;
    }
}
