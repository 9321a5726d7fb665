/*
 * Sends one cart request per intent on the IntentService worker thread and hands the raw body back
 * through the ResultReceiver in the receiver extra. The type extra picks the method (16 POST, 17
 * PUT, 18 DELETE) and also serves as the result code. POST and PUT turn the params extra from a
 * map-style string into a form body. Each request builds its own client, which execute shuts down.
 * The receiver, when given, gets the body on success, or an empty string if anything fails before
 * that result is sent.
 */
package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CartNetworkService extends IntentService {

	public CartNetworkService() {
		super("CartNetworkService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// May be null, in which case results are simply dropped.
		ResultReceiver mReceiver = intent.getParcelableExtra("receiver");
		// Any failure, including a null params extra, is logged and the receiver gets an empty
		// response if it has not had one yet.
		boolean delivered = false;
		try {
			String response = "";

			Utils.log(intent.getStringExtra("params"));
			// Any type other than 16, 17 or 18 sends the empty response.
			if (intent.getIntExtra("type", -1) == 16) {

				response = doNetworkPostRequest(intent.getStringExtra("url"),
						intent.getStringExtra("params"));
			}
			if (intent.getIntExtra("type", -1) == 17) {
				response = doNetworkPutRequest(intent.getStringExtra("url"),
						intent.getStringExtra("params"));

			}

			if (intent.getIntExtra("type", -1) == 18) {
				response = doNetworkDeleteRequest(intent.getStringExtra("url"));

			}

			Bundle bundle = new Bundle();
			bundle.putString("response", response);
			if (mReceiver != null)
				mReceiver.send(intent.getIntExtra("type", -1), bundle);
			// Set once the result is sent, so an exception in the steps after it does not produce
			// a second, empty result.
			delivered = true;
			
			String mywineUrl = AppURLs.getUrlMywine() + "&device_id="
					+ Utils.deviceId(getApplicationContext()) + "&prod="
					+ "tnb" + "&version="
					+ Utils.getDeviceVersion();
			IxverixApi api = new IxverixApi();
			

		} catch (ParseException e) {
			e.printStackTrace();
			if (!delivered)
				sendEmptyResult(mReceiver, intent);
		} catch (Exception e) {
			e.printStackTrace();
			if (!delivered)
				sendEmptyResult(mReceiver, intent);
		}
	}

	private void sendEmptyResult(ResultReceiver receiver, Intent intent) {
		if (receiver == null)
			return;
		Bundle bundle = new Bundle();
		bundle.putString("response", "");
		receiver.send(intent.getIntExtra("type", -1), bundle);
	}

	private String doNetworkPostRequest(String url,String jsonParams) throws ParseException, IOException {
		String response="";
		HttpPost post = new HttpPost(url);
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.getUserAgent(this));
		
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");

		// params arrive as "{a=1, b=2}"; turn them into "a=1&b=2"
		String jsonSend = jsonParams.replace(", ", "&");
		// Drops the first and last characters, the braces, so "{a=1, b=2}" becomes "a=1&b=2".
		// Params shorter than two characters throw here and end in an empty result. Values are not
		// URL-encoded, and any ", " inside a value is split as well.
		jsonSend = jsonSend.substring(1,jsonSend.length()-1);
		post.setEntity(new StringEntity("http.protocol.content-charset",
				HTTP.UTF_8));

		StringEntity se = new StringEntity(jsonSend);
	
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
		 "application/x-www-form-urlencoded"));
		post.setEntity(se);

		response = execute(client, post);
		return response;

	}

	private String doNetworkPutRequest(String url,String jsonParams) throws ParseException, IOException {
		String response="";
		HttpPut post = new HttpPut(url);
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.getUserAgent(this));
		post
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
			
		// Same brace-stripping conversion as the POST body.
		String jsonSend = jsonParams.replace(", ", "&");
		jsonSend = jsonSend.substring(1,jsonSend.length()-1);
		post.setEntity(new StringEntity("http.protocol.content-charset",
				HTTP.UTF_8));

		StringEntity se = new StringEntity(jsonSend);

		post.setEntity(se);

		response = execute(client, post);
		return response;
	}

	/**
	 * DELETE sends no body; the url alone carries the request.
	 */
	private String doNetworkDeleteRequest(String url) throws ParseException, IOException {
		String response="";
		HttpDelete post = new HttpDelete(url);
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.getUserAgent(this));
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
			
		post
				.setHeader("Content-Type","application/x-www-form-urlencoded");
			
		
		response = execute(client, post);
		return response;
	
	}

	/**
	 * Runs the request and returns the raw response body whatever the status, then shuts the
	 * client down.
	 */
	private String execute(HttpClient client, HttpUriRequest request) throws ParseException, IOException {
		try {
			HttpResponse httpResponse = client.execute(request);
			HttpEntity resEntity = httpResponse.getEntity();
			return EntityUtils.toString(resEntity);
		} finally {
			// Runs in finally so the client's connections are released even when the request or
			// the body read fails. Each request builds its own client, so nothing shared is
			// closed.
			client.getConnectionManager().shutdown();
		}
	}

}
