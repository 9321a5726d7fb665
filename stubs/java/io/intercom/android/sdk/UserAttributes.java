// Stand-in for the Intercom SDK's UserAttributes: custom attributes of the user, kept in memory.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {

    final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();

        public Builder withCustomAttribute(String key, Object value) {
            attributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(attributes);
        }
    }
}
