/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * a message as it reaches a device.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
