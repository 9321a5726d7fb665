package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.bean.WineVenue;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.StateDBUtils;
import com.ixverix.database.VenueDBUtils;
import com.ixverix.parsing.ImageScanParser;
import com.ixverix.parsing.ParsingData;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Generic worker for the IxverixApi requests: one request per intent on the IntentService worker
 * thread. "requestType" 1 is GET, 3 is PUT and anything else (or none) is POST with the "json"
 * extra as the body. The answer is parsed by "parse_type", stored where the screens read it, and
 * sent back as a local broadcast on the request's own action with a "data" bundle ("response",
 * "statusCode", and "error"/"message" on failure).
 */
public class NetworkService extends IntentService {

    /** Status of the last request and the parse type of the current one. **/
    private int statusCode, type;

    public NetworkService() {
        super("NetworkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        type = intent.getIntExtra("parse_type", -1);
        statusCode = -1;
        Log.i("service", "url " + url);
        Bundle data;
        try {
            String response;
            int requestType = intent.getIntExtra("requestType", 2);
            if (requestType == 1) {
                response = doNetworkGetRequest(url);
            } else if (requestType == 3) {
                response = doNetworkJsonRequest(new HttpPut(url), intent.getStringExtra("json"));
            } else {
                response = doNetworkJsonRequest(new HttpPost(url), intent.getStringExtra("json"));
            }
            Utils.log(response);
            data = parseData(url, response, type);
        } catch (IOException e) {
            e.printStackTrace();
            data = new Bundle();
            data.putBoolean("error", true);
            data.putString("message", e.getMessage());
        }
        data.putInt("statusCode", statusCode);

        // The screens register their receivers with LocalBroadcastManager on the request's action.
        Intent broadcastIntent = new Intent(intent.getAction());
        broadcastIntent.putExtra("data", data);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Runs one request with the app's user agent and a 10 s connect timeout; a POST or PUT sends
     * the json as its body. The other services send their requests through it as well.
     */
    static HttpResponse execute(Context context, HttpRequestBase request, String json) throws IOException {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.getUserAgent(context));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        if (request instanceof HttpEntityEnclosingRequestBase) {
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Accept", "application/json");
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(json != null ? json : "", HTTP.UTF_8));
        }
        return client.execute(request);
    }

    /** The answer's body whatever its status, so an error answer carries the server's message. */
    static String body(HttpResponse response) throws IOException {
        HttpEntity resEntity = response.getEntity();
        return resEntity != null ? EntityUtils.toString(resEntity) : "";
    }

    private String doNetworkJsonRequest(HttpEntityEnclosingRequestBase request, String jsonParams) throws IOException {
        HttpResponse response = execute(this, request, jsonParams);
        statusCode = response.getStatusLine().getStatusCode();
        return body(response);
    }

    private String doNetworkGetRequest(String url) throws IOException {
        HttpGet get = new HttpGet(url);
        IxverixPref pref = new IxverixPref(getApplicationContext());
        /** Add etag value to header for 304 checking **/
        if (type == 7 && pref.getEtagForCeller().length() > 0 && !AppConstants.surpressCache) {
            get.setHeader("If-None-Match", pref.getEtagForCeller());
        } else if (type == 2 && pref.getEtagForVenue().length() > 0) {
            get.setHeader("If-None-Match", pref.getEtagForVenue());
        }

        HttpResponse response = execute(this, get, null);
        statusCode = response.getStatusLine().getStatusCode();
        String response_str = body(response);
        // Etags are saved only on a 200, so a 304 keeps the stored value.
        if (statusCode == 200) {
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equalsIgnoreCase("Etag")) {
                    if (type == 7) {
                        pref.saveEtagForCeller(header.getValue());
                    }
                    if (type == 2) {
                        pref.saveEtagForVenue(header.getValue());
                    }
                }
            }
        }
        return response_str;
    }

    /**
     * Parses the answer by parse type and stores what the screens read back from the database. A
     * 304 is passed on with nothing parsed. A parse failure sets "error", so the receivers show
     * their error dialog instead of reading a missing response.
     */
    private Bundle parseData(String url, String response, int type) {
        Bundle bundle = new Bundle();
        if (statusCode == 304) {
            return bundle;
        }
        ParsingData parser = new ParsingData();
        try {
            switch (type) {
            case 1:
                // login: {"ok":0,"errors":[...]} becomes "error"/"message"
                if (!parser.checkError(getApplicationContext(), response, bundle)) {
                    UserBean user = parser.getUserData(response);
                    bundle.putSerializable("response", user);
                }
                break;
            case 6:
            case 1231:
                // sign-up: the screen shows the server's error text itself
                bundle.putSerializable("response", parser.getUserData(response));
                break;
            case 5:
                bundle.putSerializable("response", parser.getFBUser(response));
                break;
            case 9:
                bundle.putSerializable("response", parser.getGPUser(response));
                break;
            case 8:
                bundle.putString("response", parser.setForgotPass(response));
                break;
            case 2:
                if (statusCode == 200) {
                    ArrayList<WineVenue> venues = parser.parseWineVenuList(response);
                    VenueDBUtils.deleteAllVenues(getApplicationContext());
                    VenueDBUtils.saveVenues(getApplicationContext(), venues);
                    bundle.putSerializable("response", venues);
                } else {
                    bundle.putBoolean("error", true);
                }
                break;
            case 3:
                // WineGridFragment reads the list back by its wine list url
                if (statusCode == 200) {
                    BottleDBUtils.saveVenueBottles(getApplicationContext(), url, response);
                    bundle.putSerializable("response", parser.getBottleList(getApplicationContext(), response));
                } else {
                    bundle.putBoolean("error", true);
                }
                break;
            case 4:
                BottleList bottleList = parser.getBottleList(getApplicationContext(), response);
                if (bottleList == null) {
                    bundle.putBoolean("error", true);
                } else {
                    bundle.putSerializable("response", bottleList);
                }
                break;
            case 7:
                if (statusCode == 200) {
                    ArrayList<Bottle> bottles = parser.getMyWine(getApplicationContext(), response);
                    BottleDBUtils.deleteAllMyWines(getApplicationContext());
                    BottleDBUtils.saveMyWines(getApplicationContext(), bottles);
                    bundle.putSerializable("response", bottles);
                } else {
                    bundle.putBoolean("error", true);
                }
                break;
            case 10:
                bundle.putSerializable("response", parser.getAppSession(response));
                break;
            case 27:
                // profile: no screen listens, the session is stored
                AppSessionBean appSession = parser.getAppSession(response);
                SessionDBUtils.saveAppSession(getApplicationContext(), appSession);
                bundle.putSerializable("response", appSession);
                break;
            case 12:
                // 200 carries the matched bottle, 202 the receipt id to poll with
                if (statusCode == 200) {
                    bundle.putString("from", "response");
                    bundle.putSerializable("response",
                            new ImageScanParser(getApplicationContext(), response).getBottle());
                } else if (statusCode == 202) {
                    bundle.putString("from", "uuid");
                    bundle.putString("response", response.trim());
                } else {
                    bundle.putBoolean("error", true);
                }
                break;
            case 19:
                ArrayList<State> states = parser.getStates(response);
                if (states != null && states.size() > 0) {
                    for (State state : states) {
                        state.setShipToState(true);
                    }
                    StateDBUtils.saveStates(getApplicationContext(), states);
                }
                bundle.putSerializable("response", states);
                break;
            case 23:
                // wrong wine: the bottles of the winery
                BottleList wineryBottles = parser.getBottleList(getApplicationContext(), response);
                if (wineryBottles != null) {
                    bundle.putSerializable("wrong_wine", wineryBottles.getBottels());
                }
                break;
            case 24:
                // fetch venue: places near the bottle's location
                bundle.putSerializable("response", parser.venueParser(response));
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putBoolean("error", true);
            if (type == 7) {
                // Drop the cellar ETag so the next refresh fetches the full list again.
                new IxverixPref(getApplicationContext()).saveEtagForCeller("");
            }
        }
        return bundle;
    }
}
