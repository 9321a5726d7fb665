package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ixverix.bean.PriceBean;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.parsing.ParsingData;
import com.ixverix.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Background Service to get price details for the bottle ids in the given url.
 * The prices are optionally saved to the database and the raw response is sent
 * to the result receiver.
 * **/
public class PriceNetworkService extends IntentService {
	/**
	 * This is written by doNetworkGetRequest and read afterwards. IntentService handles one intent
	 * at a time on a single worker thread, so runs do not overlap. It stays -1 if the request
	 * never completes.
	 */
	private int statusCode=-1;
	public PriceNetworkService() {
		super("PriceNetworkService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
		try {
			String url = intent.getStringExtra("url");			
			String response = doNetworkGetRequest(url);
			// The "savePrice" extra defaults to true when absent. Prices are saved before the
			// receiver is told.
			boolean parsingPrices=intent.getBooleanExtra("savePrice", true);
			
		if(parsingPrices){
			ParsingData parsingData = new ParsingData();
			ArrayList<PriceBean> priceBeansList = parsingData.getPriceBeanList(getApplicationContext(), response, intent.getStringExtra("key"));
			PriceDatabaseUtils priceDatabaseUtils = new PriceDatabaseUtils(getApplicationContext());
			priceDatabaseUtils.savePrices(priceBeansList);
		}	
			Bundle bundle = new Bundle();
			bundle.putString("response", response);
			// "isLast" is echoed back from the request intent, defaulting to false.
			bundle.putBoolean("isLast", intent.getBooleanExtra("isLast", false));
			
			// Code 11 means HTTP 200 and code 12 means any other status. Both carry the raw
			// response. An exception anywhere means nothing is sent.
			if(receiver != null && statusCode==200){
				receiver.send(11, bundle);
			}else if(receiver != null){
				receiver.send(12, bundle);
			}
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
		 HttpClient client = new DefaultHttpClient();
		 client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.getUserAgent(this));
		 Utils.log(url);
		 HttpGet get = new HttpGet(url);
		 try {
		 HttpResponse response = client.execute(get);
		 HttpEntity resEntity = response.getEntity();
		 // The status is recorded before the body is read, so it is set even if reading the body
		 // throws.
		 statusCode=response.getStatusLine().getStatusCode();
		 return  EntityUtils.toString(resEntity);	
		 } finally {
			 client.getConnectionManager().shutdown();
		 }
	}
	
	
}
