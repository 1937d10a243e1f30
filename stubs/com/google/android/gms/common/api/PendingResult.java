/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * a result, which the link here always has at hand.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
