// Stand-in for Google Play services' GcmNetworkManager: reaches no host and runs nothing; it only
// keeps the scheduled tasks by tag until they are cancelled.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    private static GcmNetworkManager instance;

    private final Map<String, Task> scheduled = new HashMap<>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        scheduled.put(task.getTag(), task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        scheduled.remove(tag);
    }
}
