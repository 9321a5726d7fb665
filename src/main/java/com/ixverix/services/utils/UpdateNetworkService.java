package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.ixverix.bean.Bottle;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.parsing.ParsingData;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AppConstants;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Refreshes the stored My Wine list (parse type 7) in the background once the cork request queue
 * has emptied. It broadcasts nothing: the cellar screens read my_wine. RequestQueueDBUtils and
 * SaveRemoveNetworkService stop it when a new cork request is queued, so a refresh does not
 * overwrite local changes that have not been sent yet.
 */
public class UpdateNetworkService extends IntentService {

    private int statusCode;

    public UpdateNetworkService() {
        super("UpdateNetworkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        Log.i("service", "url " + url);
        try {
            String response = doNetworkGetRequest(url);
            // A 304 (cellar not modified) keeps the stored list.
            if (statusCode == 200 && intent.getIntExtra("parse_type", -1) == 7) {
                ArrayList<Bottle> bottles = new ParsingData().getMyWine(getApplicationContext(), response);
                BottleDBUtils.deleteAllMyWines(getApplicationContext());
                BottleDBUtils.saveMyWines(getApplicationContext(), bottles);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Drop the cellar ETag so the next refresh fetches the full list again.
            new IxverixPref(getApplicationContext()).saveEtagForCeller("");
        }
    }

    private String doNetworkGetRequest(String url) throws IOException {
        HttpGet get = new HttpGet(url);
        IxverixPref pref = new IxverixPref(getApplicationContext());
        /** Add etag value to header for 304 checking **/
        if (pref.getEtagForCeller().length() > 0 && !AppConstants.surpressCache) {
            get.setHeader("If-None-Match", pref.getEtagForCeller());
        }

        HttpResponse response = NetworkService.execute(this, get, null);
        statusCode = response.getStatusLine().getStatusCode();
        String response_str = NetworkService.body(response);
        if (statusCode == 200) {
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equalsIgnoreCase("Etag")) {
                    pref.saveEtagForCeller(header.getValue());
                }
            }
        }
        return response_str;
    }
}
