/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * a client of the device that the host named when it was built. Play services is always there on
 * the device, so connecting succeeds.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The device that this client belongs to. */
    public final String mNodeId = Wearable.sDevice;
    private final List<ConnectionCallbacks> mCallbacks;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        mCallbacks = callbacks;
    }

    /** Connects on the main looper, then calls onConnected. */
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mConnecting) {
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        mConnected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public static class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }
}
