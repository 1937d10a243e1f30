/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * the entry to the data layer, and the link itself, in this process. The host names the device
 * that clients and listener services belong to, and brings devices onto the link or takes them off.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Wearable {
    public static final Api API = new Api();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    /** Host side: the device that clients and listener services made from now on belong to. */
    public static volatile String sDevice = "device";

    static final Set<String> sLink = ConcurrentHashMap.newKeySet();
    static final List<WearableListenerService> sServices = new CopyOnWriteArrayList<>();

    private Wearable() {
    }

    /** Host side: brings a device onto the link or takes it off; listener services hear it. */
    public static void setOnLink(String nodeId, boolean on) {
        if (on ? sLink.add(nodeId) : sLink.remove(nodeId)) {
            for (WearableListenerService service : sServices) {
                service.onConnectedNodes(NodeApi.seenFrom(service.mNodeId));
            }
        }
    }
}
