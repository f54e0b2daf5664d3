// Stand-in for Google Play services' com.google.android.gms.wearable.Node (not served by Maven):
// a device on the wearable network; here the other app's process at the end of the loopback link.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
