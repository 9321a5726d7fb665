package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixverix.parsing.ParsingData;
import com.ixverix.utilities.Utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Network service for the promotional image.
 * Loads the given url, parses the promotional image url out of the response
 * and sends it to the result receiver.
 * */
public class NetworkServiceForResultReceiver  extends IntentService {

	/**
	 * "price service" is only the name of the worker thread.
	 */
	public NetworkServiceForResultReceiver() {
		super("price service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing receiver still lets the request run, but the result is then never delivered.
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
		try {
			String url = intent.getStringExtra("url");			
			String response = doNetworkGetRequest(url);
			ParsingData parsingData = new ParsingData();
			String imagePromoURL=parsingData.getPromotionalImageURL(response);
	
			Bundle bundle = new Bundle();
			bundle.putString("url", imagePromoURL);
			
			if(receiver != null){
				// Result code 18 carries the parsed promotional image URL under "url". Any
				// exception skips this, so the caller gets no result at all on failure.
				receiver.send(18, bundle);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method try to get data from network from the respective url
	 * @param url - url for the request to get Data.
	 * @return - server data.
	 */
	private String doNetworkGetRequest(String url) throws ParseException, IOException {
		 // The status code is not checked, so the body of any response is passed to the parser.
		 HttpClient client = new DefaultHttpClient();
		 try {
			 client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.getUserAgent(this));
			 HttpGet get = new HttpGet(url);
			 HttpResponse response = client.execute(get);
			 HttpEntity resEntity = response.getEntity();
			 return  EntityUtils.toString(resEntity);
		 } finally {
			 client.getConnectionManager().shutdown();
		 }
	}
	
}
