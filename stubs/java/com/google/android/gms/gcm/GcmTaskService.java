// Stand-in for Google Play services' GcmTaskService: a plain Service; the stand-in
// GcmNetworkManager never starts it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
