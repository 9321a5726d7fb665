/*
 * Runs one HTTP request per intent on the IntentService worker thread and broadcasts the result on
 * the intent's own action, limited to this app's package. Intents are handled one at a time, so
 * the type and statusCode fields can carry the parse type into the GET etag logic and bring the
 * HTTP status back into the broadcast bundle. GET answers for parse types 7 and 2 use etags kept
 * in IxverixPref. Bodies of parse types 10 and 26 become an AppSessionBean.
 */
package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.parsing.ParsingData;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AppSessionServiceWhenComeInForeGround extends IntentService {

	/** Status of the last request and the parse type of the current one. **/
	private int statusCode, type;

	public AppSessionServiceWhenComeInForeGround() {
		super("AppSession_Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String response = null;
		if (intent != null) {
			String url = intent.getStringExtra("url");
			boolean isPush = intent.getBooleanExtra("push", false);
			// Stored before the request because doNetworkGetRequest reads this field to choose
			// which etag to send and save.
			type = intent.getIntExtra("parse_type", -1);
			// Reset for each intent so that a failure before any response reports 0 rather than
			// the previous request's status.
			statusCode = 0;
			Bundle data;
			Log.i("scan", "url " + url);
			try {
				// 1 selects GET; any other value, including the default 2, posts the json extra.
				int requestType = intent.getIntExtra("requestType", 2);
				if (requestType == 1) {
					response = doNetworkGetRequest(intent
							.getStringExtra("url"));
				} else {
					response = doNetworkPostRequest(intent
							.getStringExtra("url"), intent
							.getStringExtra("json"));
				}
			} catch (ClientProtocolException | ParseException e) {

				// ClientProtocolException is an IOException, so catching it here first keeps it
				// out of the IOException branch below. These failures broadcast an error bundle on
				// the same action and end the intent.
				data = new Bundle();
				data.putBoolean("error", true);
				data.putString("message", e.getMessage());
				data.putInt("statusCode", statusCode);
				sendBroadcast(new Intent(intent.getAction()).setPackage(getPackageName()).putExtra("data", data));
				e.printStackTrace();
				return;
			} catch (IOException e) {
				// Other I/O failures are only printed: response stays null, and the code still
				// goes on to parsing and the normal broadcast.
				e.printStackTrace();
			}

			// The answer goes out on the request's action, which LocationReciever filters on.
			// statusCode is always added, so a listener can read the HTTP status even when parsing
			// added nothing.
			Intent brodcastIntent = new Intent(intent.getAction()).setPackage(getPackageName());
			// Reads parse_type again; it equals the type field set above.
			data = parseData(response, intent
					.getIntExtra("parse_type", -1));
			data.putInt("statusCode", statusCode);
			brodcastIntent.putExtra("data", data);
			sendBroadcast(brodcastIntent);
		}

	}

	private String doNetworkPostRequest(String url, String jsonParams)
			throws ParseException, IOException {
		HttpPost post = new HttpPost(url);
		HttpClient client = new DefaultHttpClient();

		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				Utils.getUserAgent(this));
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Accept", "application/json");
		post.setEntity(new StringEntity("http.protocol.content-charset",
				HTTP.UTF_8));
		StringEntity se = new StringEntity(jsonParams, HTTP.UTF_8);
		post.setEntity(se);

		// The POST result is the body, the app session to parse.
		HttpResponse response = client.execute(post);
		// Kept in the field so onHandleIntent can add it to the broadcast bundle.
		statusCode = response.getStatusLine().getStatusCode();
		return EntityUtils.toString(response.getEntity());
	}

	private String doNetworkGetRequest(String url) throws IOException {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,Utils.getUserAgent(this));
		Log.i("User Agent==",Utils.getUserAgent(this));
		HttpGet get = new HttpGet(url);
		IxverixPref pref = new IxverixPref(getApplicationContext());
		/** Add etag value to header for 304 checking **/
		if (type == 7 && pref.getEtagForCeller().length() > 0 && !AppConstants.surpressCache) {

			String etag = pref.getEtagForCeller();
			get.setHeader("If-None-Match", etag);

		} else if (type == 2 && pref.getEtagForVenue().length() > 0) {
			String etag = pref.getEtagForVenue();
			get.setHeader("If-None-Match", etag);

		}

		HttpResponse response = client.execute(get);
		statusCode = response.getStatusLine().getStatusCode();
		HttpEntity resEntity = response.getEntity();
		String response_str = EntityUtils.toString(resEntity);
		// Etags are saved only on a 200, so a 304 keeps the stored value. The header name is
		// matched to ETag without regard to case.
		if (statusCode == 200) {
			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase("Etag")) {
					// Types 7 and 2 each keep their own etag, so a venue answer never overwrites
					// the cellar one.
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

	private Bundle parseData(String response, int type) {

		Bundle bundle = new Bundle();
		ParsingData parser;
		AppSessionBean appSessionBean;
		try {
			parser = new ParsingData();
			// Types 10 and 26 both parse the body as an app session. Any other type returns an
			// empty bundle, which onHandleIntent still broadcasts with statusCode; for example,
			// parse_type 26 yields response plus statusCode.
			switch (type) {
			case 10:
				appSessionBean = parser.getAppSession(response);
				bundle.putSerializable("response", appSessionBean);
				break;
			case 26:
				appSessionBean = parser.getAppSession(response);
				bundle.putSerializable("response", appSessionBean);
				break;
			}
		} catch (Exception e1) {
			// parse failures leave the bundle empty
		}
		return bundle;
	}
}
