/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): one message
 * held in a Bundle. "from" is the sender, "notification.body" the notification text (no
 * notification part without it), every other string entry is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String FROM = "from";
    private static final String NOTIFICATION_PREFIX = "notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString(FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !FROM.equals(key) && !key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        return body != null ? new Notification(body) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
