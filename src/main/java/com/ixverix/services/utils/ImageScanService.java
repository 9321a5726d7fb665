/*
 * An IntentService that uploads one scanned picture and its metadata as a multipart POST, then
 * reports the server's reply on the EventBus. onHandleIntent runs on the service's worker thread.
 * It reads the extras, calls doRequest, which blocks until the upload finishes, deletes the local
 * picture, and posts the raw body as a ResponseImageScanEvent. The body is kept only for a 202
 * status, so any failure or other status reaches subscribers as an empty string.
 */
package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixverix.event.ResponseImageScanEvent;
import com.ixverix.services.request.Request;
import com.ixverix.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.greenrobot.eventbus.EventBus;

public class ImageScanService extends IntentService {

	/**
	 * The name passed to super names the IntentService worker thread; intents are handled one at a
	 * time on it.
	 */
	public ImageScanService() {
		super("Image Scanning");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String url = intent.getStringExtra("url"), params = intent
				.getStringExtra("params");
		// The extras are filled by IxverixApi.reqForImageScan; ship_to_state may be null there and
		// is handled as optional in doRequest.
		String path = intent.getStringExtra("path");

		String created_date = intent.getStringExtra("created_date");
		String format = intent.getStringExtra("format");
		String prod = intent.getStringExtra("prod");
		String tnb = intent.getStringExtra("tnb");
		String device_id = intent.getStringExtra("device_id");
		String version = intent.getStringExtra("version");
		String ship_to_state = intent.getStringExtra("ship_to_state");
		Log.i("scan", "url "+url);
		Log.i("scan", "path "+path);
		// The call blocks this worker thread for up to the 30-second timeouts set in doRequest and
		// returns "" on any exception or non-202 status.
		String response = doRequest(url, path, created_date, format, prod, tnb, device_id, version, ship_to_state);

		Bundle result = parseData(response);
		// The bundle goes back into the received intent only; the event posted below carries the
		// raw string instead.
		intent.putExtra("data", result);

		Utils.log(response);
		
		Log.i("scan", "response "+response);
		
		// The scanned picture is only needed for the upload
		File f = new File(path);
		// The picture is deleted whether the upload succeeded or not, and the existence check
		// skips a path that is already gone.
		if (f.exists()) {
			f.delete();
		}

		// Subscribers must treat an empty response as a failed scan, since doRequest gives no
		// other error signal.
		EventBus.getDefault().post(new ResponseImageScanEvent(response));

	}

	private String doRequest(String url, String path, String created_date, String format, String prod,
			String tnb, String device_id, String version, String ship_to_state) {
		HttpResponse response;
		String resultResponse = "";

		// The file name is the text after the last '/', and the extension is the text after its
		// last '.'. For example, "/x/scan.jpg" gives "scan.jpg", then "jpg", then "image/jpg". A
		// name with no dot yields the whole name as the extension.
		String imageName = path.substring(path.lastIndexOf("/") + 1);
		String attachmentName = "photo";
		String ext = imageName.substring(imageName.lastIndexOf(".") + 1);
		String mimeType = "image/" + ext;
		
		try {
			// Set HTTP parameters
			File media = new File(path);
			URI uri = new URI(url);
			HttpParams httpParameters = new BasicHttpParams();
			// The connect timeout and the read timeout are both 30 s. A timeout surfaces as an
			// IOException and ends in the empty result.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(uri);

			ContentBody fileBody = new FileBody(media, mimeType);

			// This boundary must match the one written into the Content-Type header below;
			// changing one without the other makes the parts unreadable to the server.
			MultipartEntity mpEntity = new MultipartEntity(
					null, "Boundary+0xAbCdEfGbOuNdArY",
					null);

			// Every text field except ship_to_state is added unconditionally, so these extras are
			// expected to be set by the caller.
			ContentBody strcreated_date = new StringBody(created_date);
			mpEntity.addPart("client_created_at", strcreated_date);

			ContentBody strformat = new StringBody(format);
			mpEntity.addPart("format", strformat);

			ContentBody strprod = new StringBody(prod);
			mpEntity.addPart("prod", strprod);

			ContentBody strtnb = new StringBody(tnb);
			mpEntity.addPart("tnb", strtnb);

			ContentBody strdevice_id = new StringBody(device_id);
			mpEntity.addPart("device_id", strdevice_id);

			ContentBody strversion = new StringBody(version);
			mpEntity.addPart("version", strversion);

			if (ship_to_state != null) {
				ContentBody strship_to_state = new StringBody(ship_to_state);
				mpEntity.addPart("ship_to_state", strship_to_state);
			}

			// The photo part is appended after all text fields.
			mpEntity.addPart(attachmentName, fileBody);

			httpPost.addHeader("Content-Type",
					"multipart/mixed;boundary=Boundary+0xAbCdEfGbOuNdArY");
			Request request = new Request(getApplicationContext());
			httpPost.addHeader("User-Agent", Utils.getUserAgent(getApplicationContext()));
			httpPost.setEntity(mpEntity);

			InputStream inputStream = null;
			try {
			response = httpClient.execute(httpPost);
			inputStream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder builder = new StringBuilder();
			String line = null;

			int statuscode = response.getStatusLine().getStatusCode();
			// Only 202 Accepted is read; any other status leaves resultResponse as "" even if the
			// server sent a body.
			if(statuscode == 202)
			{
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				resultResponse = builder.toString();
			}
			} finally {
				// A new client is built per call, so its connection manager is shut down here on
				// every path. The stream is then closed, and an IOException from close is caught
				// by the outer handler.
				httpClient.getConnectionManager().shutdown();
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}

		return resultResponse;
	}

	/**
	 * The response is not parsed: it is stored unchanged under the "response" key.
	 */
	private Bundle parseData(String response) {

		Bundle resData = new Bundle();

		resData.putString("response", response);

		return resData;
	}

}
