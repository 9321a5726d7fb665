/*
 * Sends one queued bottle request per intent on the IntentService worker thread, and the "type"
 * extra picks POST (13), PUT (14) or DELETE (15). Each HTTP helper stores the status in
 * statusCode, and onHandleIntent reads it to decide what happens to the request's row in the
 * database queue. If rows remain, it broadcasts the queue action so RequestQueueReceiver sends the
 * next one. Once the queue is empty it clears the cellar ETag and asks IxverixApi for a my-wine
 * refresh. The response, status code and any parsed ids go back to the optional ResultReceiver.
 */
package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.ixverix.bean.BottleRequest;
import com.ixverix.database.RequestQueueDBUtils;
import com.ixverix.parsing.AddToCellerParser;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SaveRemoveNetworkService extends IntentService {
    /**
     * Holds the status of the last request the helpers sent; it is 0 until a helper has run and is
     * not reset between intents.
     */
    private int statusCode;

    public SaveRemoveNetworkService() {
        super("SaveRemoveNetworkService");
    }

    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");

        // Identifies the queued row that is deleted or updated once the outcome is known.
        String timeStamp = intent.getStringExtra("timeStamp");
        Log.i("service","url "+intent.getStringExtra("url"));
        String response = "";
        boolean startQueueAgain = false;
        try {
            // A missing or unknown type (default -1) matches no branch, so no request is sent and
            // response stays "".
            if (intent.getIntExtra("type", -1) == 13) {
                response = doNetworkPostRequest(intent.getStringExtra("url"), intent.getStringExtra("params"), intent.getStringExtra("labelkey"));
            } else if (intent.getIntExtra("type", -1) == 14) {
                response = doNetworkPutRequest(intent.getStringExtra("url"), intent.getStringExtra("params"), intent.getStringExtra("labelkey"));
            } else if (intent.getIntExtra("type", -1) == 15) {
                response = doNetworkDeleteRequest(intent.getStringExtra("url"));
            }

            Bundle bundle = new Bundle();
            bundle.putString("response", response);
            Log.i("service", "response " + response);

            // Cleared as soon as the request has come back, whatever the status.
            RequestQueueReceiver.isRequestQueueRunning = false;
            // From here on the catch blocks do not rebroadcast, because each branch below already
            // restarts the queue or refreshes. An exception thrown by a helper before this line
            // leaves the row in place, so the broadcast in the catch resends the same head
            // request.
            startQueueAgain = true;
            // 200, 201 and 204 count as success; the row is removed before the remaining count is
            // checked.
            if (statusCode == 201 || statusCode == 200 || statusCode == 204) {
                //Remove the request from db
                RequestQueueDBUtils.deleteRequest(getApplicationContext(), timeStamp);
                // Uses a broadcast to the receiver instead of sending the next request here, so
                // each request runs through its own intent.
                if (RequestQueueDBUtils.getRequestCount(getApplicationContext()) > 0) {
                    //Restart the queue again with next request
                    Intent requestIntent = new Intent();
                    requestIntent.setAction("com.ixverix.spirited_gourmet.bottlerequestqueue");
                    sendBroadcast(requestIntent);
                }
                else{
                    // Queue now empty: the cellar ETag is reset to "", then the my-wine list is
                    // requested with the device id and version appended to the URL.
                    new IxverixPref(getApplicationContext()).saveEtagForCeller("");
                    String url= AppURLs.getUrlMywine()+"&device_id="+Utils.deviceId(getApplicationContext())+"&prod=tnb&version="+Utils.getDeviceVersion();
                    IxverixApi api= new IxverixApi();
                    api.reqUpdateMyWine(getApplicationContext(),url);
                }
                // Element 0 of the parser data is returned as "bottle_id" and element 1 as
                // "cark_id"; a DELETE with an empty body skips this.
                if (response != null && response.length() > 0) {

                    AddToCellerParser addCellerparser = new AddToCellerParser(getApplicationContext(), response);
                    bundle.putString("bottle_id", addCellerparser.getData()[0]);
                    bundle.putString("cark_id", addCellerparser.getData()[1]);

                }

            } else if (statusCode >= 400 && statusCode <= 499) {
                // Any 4xx removes the request without a retry, with the same follow-up as success
                // but without parsing ids.
                RequestQueueDBUtils.deleteRequest(getApplicationContext(), timeStamp);
                if (RequestQueueDBUtils.getRequestCount(getApplicationContext()) > 0) {
                    //Restart the queue again with next request
                    Intent requestIntent = new Intent();
                    requestIntent.setAction("com.ixverix.spirited_gourmet.bottlerequestqueue");
                    sendBroadcast(requestIntent);
                }
                else{
                    new IxverixPref(getApplicationContext()).saveEtagForCeller("");
                    String url= AppURLs.getUrlMywine()+"&device_id="+Utils.deviceId(getApplicationContext())+"&prod=tnb&version="+Utils.getDeviceVersion();
                    IxverixApi api= new IxverixApi();
                    api.reqUpdateMyWine(getApplicationContext(),url);
                }

            } else {
                // Any other status (0, 3xx, 5xx) takes this branch. The attempt count is read from
                // the head row, and the row is updated by timeStamp, so the request being
                // processed is expected to be first in the queue.
                BottleRequest request = RequestQueueDBUtils.getFirstRequest(getApplicationContext());
                // Below 3 the count goes up and the row stays at the head, so the next broadcast
                // resends it; at 3 it is dropped. Example: a stored attempt of 2 becomes 3, and
                // the next failure deletes it.
                if (request.getAttempt() < 3) {
                    RequestQueueDBUtils.updateRequest(getApplicationContext(), timeStamp, request.getAttempt() + 1);
                } else {
                    RequestQueueDBUtils.deleteRequest(getApplicationContext(), timeStamp);
                }
                //If any request pending
                if (RequestQueueDBUtils.getRequestCount(getApplicationContext()) > 0) {
                    //Restart the queue again with next request

                    Intent requestIntent = new Intent();
                    requestIntent.setAction("com.ixverix.spirited_gourmet.bottlerequestqueue");
                    sendBroadcast(requestIntent);
                }
                else{
                    new IxverixPref(getApplicationContext()).saveEtagForCeller("");
                    String url= AppURLs.getUrlMywine()+"&device_id="+Utils.deviceId(getApplicationContext())+"&prod=tnb&version="+Utils.getDeviceVersion();
                    // Only on this path is UpdateNetworkService stopped before the my-wine refresh
                    // starts.
                    stopService(new Intent(getApplicationContext(), UpdateNetworkService.class));
                    IxverixApi api= new IxverixApi();
                    api.reqUpdateMyWine(getApplicationContext(),url);
                }

            }
            bundle.putInt("statuscode", statusCode);

            if (receiver != null) {
                // The request type is used as the result code, so the receiver can tell which
                // operation the bundle answers.
                receiver.send(intent.getIntExtra("type", -1), bundle);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            // The request failed before an outcome was handled, so the queue is restarted to try
            // it again.
            if (!startQueueAgain) {
                Intent requestIntent = new Intent();
                requestIntent.setAction("com.ixverix.spirited_gourmet.bottlerequestqueue");
                sendBroadcast(requestIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!startQueueAgain) {
                Intent requestIntent = new Intent();
                requestIntent.setAction("com.ixverix.spirited_gourmet.bottlerequestqueue");
                sendBroadcast(requestIntent);
            }
        }
    }

    /**
     * Sends params as a form-encoded POST body and optionally adds the label image; returns the
     * response body and sets statusCode.
     */
    private String doNetworkPostRequest(String url, String params, String labelkey) throws ParseException, IOException {

        HttpPost post = new HttpPost(url);
        HttpClient client = new DefaultHttpClient();
        // Limits only the connect phase to 10 seconds; no read timeout is set.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // params is expected in the form "{a=1, b=2}": joining on ", " and removing the first and
        // last characters gives "a=1&b=2". Values themselves are not URL-encoded here, and a value
        // containing ", " would also be split.
        String s = params.replace(", ", "&");
        s = s.substring(1, s.length() - 1);

        if (labelkey != null) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(labelkey.replace("file://", ""));

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Recompressed as JPEG at quality 100 before Base64 encoding.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                String labledata = Base64.encodeToString(data, Base64.DEFAULT).trim();
                //remove the spaces in it
                if (labledata.length() >= 0) {
                    // Base64.DEFAULT wraps lines, so newlines are removed before the data URI is
                    // URL-encoded and appended as cork[label_inline].
                    labledata = labledata.replace(" ", "+").replace("\n", "");
                    labledata = URLEncoder.encode("data:image/jpg;base64," + labledata, "UTF-8");
                    String extraParams = "&cork[label_inline]=" + labledata;
                    s = s + extraParams;
                }
            } catch (Exception e) {
                // If the image fails to decode or encode, the request is still sent without it.
                e.printStackTrace();
            }
        }

        post.setEntity(new StringEntity("http.protocol.content-charset", "UTF-8"));

        StringEntity se = new StringEntity(s);
        se.setContentEncoding(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1"));
        post.setEntity(se);
        HttpResponse response = client.execute(post);
        // The status is recorded before the body is read, so it is set even if reading the body
        // throws.
        statusCode = response.getStatusLine().getStatusCode();

        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Same body handling as the POST, but it also sets the app user agent and adds no charset
     * entity.
     */
    private String doNetworkPutRequest(String url, String params, String labelkey) throws ParseException, IOException {
        HttpPut put = new HttpPut(url);
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.useragent", Utils.getUserAgent(this));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        put.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        String s = params.replace(", ", "&");
        s = s.substring(1, s.length() - 1);
        if (labelkey != null) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(labelkey.replace("file://", ""));

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                String labledata = Base64.encodeToString(data, Base64.DEFAULT).trim();
                //remove the spaces in it
                if (labledata.length() >= 0) {
                    labledata = labledata.replace(" ", "+").replace("\n", "");
                    labledata = URLEncoder.encode("data:image/jpg;base64," + labledata, "UTF-8");
                    String extraParams = "&cork[label_inline]=" + labledata;
                    s = s + extraParams;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        StringEntity se = new StringEntity(s);
        se.setContentEncoding(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1"));
        put.setEntity(se);
        HttpResponse response = client.execute(put);
        statusCode = response.getStatusLine().getStatusCode();

        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Sends a DELETE with XML headers and no body; a response without an entity yields "".
     */
    private String doNetworkDeleteRequest(String url) throws ParseException, IOException {
        HttpDelete httpDelete = new HttpDelete(url);
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.useragent", Utils.getUserAgent(this));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        httpDelete.setHeader("Content-Type", "application/xml");
        httpDelete.setHeader("Accept", "application/xml");
        try {
            HttpResponse response = client.execute(httpDelete);
            statusCode = response.getStatusLine().getStatusCode();

            return response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
        } finally {
            // The connection manager is shut down even if execute throws; the POST and PUT helpers
            // do not do this.
            client.getConnectionManager().shutdown();
        }
    }
}
