/*
 * Registers a push notification token by wrapping it in a nested object sent under the "device"
 * key, next to the inherited device fields. The token is fixed at construction.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestDevice extends Request {

    @Expose
    @SerializedName("device")
    private Device device;

    public RequestDevice(Context c, String pushNotificationToken) {
        super(c);
        device = new Device(pushNotificationToken);
    }

    /**
     * Nested holder so the token is sent as "device": {"push_notification_token": ...}.
     */
    private static class Device {
        @SerializedName("push_notification_token")
        private String pushNotificationToken;

        public Device(String pushNotificationToken) {
            this.pushNotificationToken = pushNotificationToken;
        }

        public void setPushNotificationToken(String pushNotificationToken) {
            this.pushNotificationToken = pushNotificationToken;
        }
    }
}
