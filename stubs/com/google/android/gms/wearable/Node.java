/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * a device on the link.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
