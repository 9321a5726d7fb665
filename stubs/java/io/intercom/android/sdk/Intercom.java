// Stand-in for the Intercom SDK: reaches no host and shows nothing (the conversation screens start
// nothing). The identity, user attributes and launcher visibility the app sets are kept in memory for
// tests to read.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {

    public enum Visibility { GONE, VISIBLE }

    private static Intercom client;

    public Visibility launcherVisibility = Visibility.VISIBLE;
    public Registration registration;
    public final Map<String, Object> userAttributes = new HashMap<>();

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static Intercom client() {
        if (client == null) {
            client = new Intercom();
        }
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    public void registerUnidentifiedUser() {
        registration = null;
    }

    public void updateUser(UserAttributes attributes) {
        userAttributes.putAll(attributes.attributes);
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public void handlePushMessage() {
    }

    public void displayConversationsList() {
    }

    public void displayMessageComposer() {
    }

    public void displayMessageComposer(String initialMessage) {
    }

    public int getUnreadConversationCount() {
        return 0;
    }
}
