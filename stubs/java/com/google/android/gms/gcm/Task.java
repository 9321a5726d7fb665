// Stand-in for Google Play services' GCM Network Manager Task: a job identified by its tag.
package com.google.android.gms.gcm;

public abstract class Task {
    private final String tag;

    Task(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
