// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent (not served by Maven):
// a message that came from the other node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
