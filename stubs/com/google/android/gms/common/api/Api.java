// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served by Maven):
// the token an API (here only Wearable.API) is added to a GoogleApiClient with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
