// Stand-in for Segment's Analytics client: reaches no host. Every call is kept in memory as a small
// payload map ("type" plus its fields) in `payloads`, for tests to read.
package com.segment.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {

    public enum LogLevel { NONE, INFO, DEBUG, VERBOSE }

    public final List<Map<String, Object>> payloads = new ArrayList<>();
    private final String tag;
    private String userId;

    private Analytics(String tag) {
        this.tag = tag;
    }

    public void track(String event) {
        track(event, new Properties());
    }

    public void track(String event, Properties properties) {
        record("track", "event", event, "properties", properties);
    }

    public void screen(String name) {
        record("screen", "name", name, "properties", new Properties());
    }

    public void identify(String userId, Traits traits, Options options) {
        this.userId = userId;
        record("identify", "userId", userId, "traits", traits);
    }

    /**
     * This flush does nothing, since nothing is queued; Segment's client uploads its queued events
     * when flushed.
     */
    public void flush() {
    }

    /**
     * Only the user id is cleared here, while Segment's reset also clears the stored traits and
     * anonymous id.
     */
    public void reset() {
        userId = null;
    }

    private void record(String type, String key, Object value, String dataKey, Object data) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", type);
        payload.put("tag", tag);
        payload.put("userId", userId);
        payload.put(key, value);
        payload.put(dataKey, data);
        payloads.add(payload);
    }

    public static class Builder {
        private String tag;

        public Builder(Context context, String writeKey) {
            tag = writeKey;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * This and the next three Builder settings are ignored here, while Segment's builder
         * applies them to the client it builds.
         */
        public Builder logLevel(LogLevel logLevel) {
            return this;
        }

        public Builder trackApplicationLifecycleEvents() {
            return this;
        }

        public Builder collectDeviceId(boolean collect) {
            return this;
        }

        public Builder trackAttributionInformation() {
            return this;
        }

        public Analytics build() {
            return new Analytics(tag);
        }
    }
}
