/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which no registry
 * here serves: a message made from its sender and its data map.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * The real class is built from a Bundle or its Builder, not this constructor.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = new HashMap<>(data);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
