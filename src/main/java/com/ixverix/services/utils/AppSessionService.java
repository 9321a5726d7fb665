package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixverix.parsing.ParsingData;
import com.ixverix.utilities.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Posts the first app session (the "json" extra) on the IntentService worker and sends the parsed
 * AppSessionBean back as a local broadcast on the request's action ("rsqforfirstappSession" or
 * "checkUserAlreadyRegistered"), with a "data" bundle holding "response" and "statusCode", or
 * "error"/"message" when the request or the parse failed.
 */
public class AppSessionService extends IntentService {

    private int statusCode;

    public AppSessionService() {
        super("AppSessionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        statusCode = -1;
        Log.i("service", "url " + url);
        Bundle data = new Bundle();
        try {
            String response = doNetworkPostRequest(url, intent.getStringExtra("json"));
            Utils.log(response);
            // Parse type 26 is an app session.
            if (intent.getIntExtra("parse_type", -1) == 26) {
                data.putSerializable("response", new ParsingData().getAppSession(response));
            }
        } catch (IOException e) {
            e.printStackTrace();
            data.putBoolean("error", true);
            data.putString("message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            data.putBoolean("error", true);
        }
        data.putInt("statusCode", statusCode);

        Intent broadcastIntent = new Intent(intent.getAction());
        broadcastIntent.putExtra("data", data);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    private String doNetworkPostRequest(String url, String jsonParams) throws IOException {
        HttpResponse response = NetworkService.execute(this, new HttpPost(url), jsonParams);
        statusCode = response.getStatusLine().getStatusCode();
        return NetworkService.body(response);
    }
}
