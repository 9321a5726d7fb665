// Stand-in for the Facebook SDK's GraphRequest: reaches no host. A "me" path is answered from the access
// token's own profile fields; the callback runs on the main thread, as the real async request's does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                if (accessToken != null && graphPath != null && graphPath.startsWith("me")) {
                    json = new JSONObject(accessToken.profile);
                }
                if (callback != null) {
                    callback.onCompleted(new GraphResponse(json));
                }
            }
        });
    }
}
