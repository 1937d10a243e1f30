/*
 * Bridges Wearable events to UpdateBatteryInfo by starting it with command intents. A change in
 * connected nodes sends "connected" when any node remains and "disconnected" when none do, which
 * makes that service stop itself. A message on the battery path is decoded from its DataMap, and
 * its command, status and level are passed on as extras.
 */
package com.elvodex.lightwatchface;

import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

public class WatchFaceWearableListenerService extends WearableListenerService {
    static final String TAG = "WearableListener";
    static final String BATT_PREFIX = "/elvodex/light-watchface/battery";
    static final String BATT_STS = "status";
    static final String BATT_LVL = "level";
    static final String BATT_CMD = "command";
    static final String BATT_CONNECTED = "connected";
    static final String BATT_DISCONNECTED = "disconnected";

    public WatchFaceWearableListenerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConnectedNodes(List<Node> connectedNodes) {
        if (connectedNodes.size() > 0) {
            startService(new Intent(this, UpdateBatteryInfo.class).putExtra(BATT_CMD, BATT_CONNECTED));
        } else {
            startService(new Intent(this, UpdateBatteryInfo.class).putExtra(BATT_CMD, BATT_DISCONNECTED));
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(BATT_PREFIX)) {
            DataMap dmap = DataMap.fromByteArray(messageEvent.getData());
            // The remote command is forwarded as is; UpdateBatteryInfo acts on "get", taking the
            // status and level here as the other side's values.
            startService(new Intent(this, UpdateBatteryInfo.class)
                    .putExtra(BATT_CMD, dmap.getString(BATT_CMD))
                    .putExtra(BATT_STS, dmap.getInt(BATT_STS))
                    .putExtra(BATT_LVL, dmap.getInt(BATT_LVL)));
        }
    }

}
