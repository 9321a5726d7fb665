// Stand-in for Firebase Messaging's RemoteMessage: reaches no host; a push message built from a
// Bundle as a push intent carries it: "from", the notification body under "gcm.notification.body"
// (or "gcm.n.body"), and every other string extra as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
                        && !key.startsWith("gcm.")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    /** Null when the message carries no notification, as with a data-only push. */
    public Notification getNotification() {
        String body = bundle.getString("gcm.notification.body", bundle.getString("gcm.n.body"));
        return body == null ? null : new Notification(body);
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
