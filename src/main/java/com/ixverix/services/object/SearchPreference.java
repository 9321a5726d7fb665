/*
 * Holds a search query string and a map of named segment values; segments can be added, replaced,
 * cleared or swapped all at once.
 */
package com.ixverix.services.object;

import java.util.HashMap;
import java.util.Map;

public class SearchPreference {

    public static String KEY = "SEARCH_PREFEENCE";

    private String query;

    private Map<String, String> segments = new HashMap<>();

    public SearchPreference(String query) {
        setQuery(query);
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, String> getSegments() {
        return segments;
    }

    public void clearSegments(){
        this.segments.clear();
    }

    /**
     * Replaces the value when the key already exists and adds a new entry otherwise, so each key
     * appears at most once. For example, adding ("color", "red") and then ("color", "white")
     * leaves one entry, "white".
     */
    public void addSegment(String key, String val){
        for (Map.Entry<String, String> entry : segments.entrySet()) {
            if(entry.getKey().equals(key)){
                entry.setValue(val);
                return;
            }
        }

        segments.put(key, val);
    }

    /**
     * Copies the given entries into a fresh map, so later changes to the caller's map do not reach
     * this one.
     */
    public void setSegments(Map<String, String> segments) {
        this.segments = new HashMap<>();

        for (Map.Entry<String, String> entry : segments.entrySet()) {
            this.segments.put(entry.getKey(), entry.getValue());
        }
    }
}
