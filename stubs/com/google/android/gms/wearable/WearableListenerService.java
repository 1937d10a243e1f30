/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * a service that hears its device's messages and the devices that it sees on the link, from when
 * it is created until it is destroyed.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class WearableListenerService extends Service {
    /** The device that this service was made on. */
    final String mNodeId = Wearable.sDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.sServices.add(this);
    }

    @Override
    public void onDestroy() {
        Wearable.sServices.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
