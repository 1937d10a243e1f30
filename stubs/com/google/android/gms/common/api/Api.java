/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * names an API that a client is built with; Wearable.API is the one here.
 */
package com.google.android.gms.common.api;

public final class Api {
}
