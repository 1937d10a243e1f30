/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * the devices that a device sees on the link.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = seenFrom(client.mNodeId);
        return new PendingResult<>(() -> nodes);
    }

    /** The other devices on the link; none while this one is off it. */
    List<Node> seenFrom(String nodeId) {
        List<Node> nodes = new ArrayList<>();
        if (Wearable.sLink.contains(nodeId)) {
            for (String id : Wearable.sLink) {
                if (!id.equals(nodeId)) {
                    nodes.add(() -> id);
                }
            }
        }
        return nodes;
    }
}
