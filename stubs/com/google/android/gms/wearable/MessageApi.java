/*
 * Stand-in for Play services' Wearable data layer and the phone-watch link (see README):
 * messages between the devices on the link, passed in memory.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final Map<MessageListener, GoogleApiClient> mListeners = new ConcurrentHashMap<>();

    public void addListener(GoogleApiClient client, MessageListener listener) {
        mListeners.put(listener, client);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Passes the message, on the main looper, to the listeners of that device's connected clients
     * and to its listener services. A device that is not on the link gets nothing.
     */
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!Wearable.sLink.contains(nodeId)) {
            return;
        }
        MessageEvent event = new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            mListeners.forEach((listener, owner) -> {
                if (owner.mNodeId.equals(nodeId) && owner.isConnected()) {
                    listener.onMessageReceived(event);
                }
            });
            for (WearableListenerService service : Wearable.sServices) {
                if (service.mNodeId.equals(nodeId)) {
                    service.onMessageReceived(event);
                }
            }
        });
    }
}
