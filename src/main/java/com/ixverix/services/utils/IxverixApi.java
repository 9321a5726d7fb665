/*
 * A stateless helper that turns each app request into an explicit Intent for a background service
 * and starts it; nothing is returned, so results arrive only through those services or a passed
 * ResultReceiver. Most calls set a "url" extra plus some of "json", "params", "requestType",
 * "parse_type" or "type". Each call that sets requestType 2 or 3 also sends a json extra. Calls
 * with requestType 1 put any arguments into the URL itself. The numeric extras are passed through
 * unchanged, and several calls share a value, such as parse_type 26 for three session calls.
 */
package com.ixverix.services.utils;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;

import java.util.List;

import org.apache.http.NameValuePair;

public class IxverixApi {

	/**
	 * Sends the login json with requestType 2 and parse_type 1, unlike the Google and Facebook
	 * logins below, which set no requestType.
	 */
	public void reqLogIn(Context mContext, String json) {
		Utils.log("reqLogIn");
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspLogIn");
		i.putExtra("json", json);
		i.putExtra("requestType", 2);
		i.putExtra("url", AppURLs.getUrlLogin());
		i.putExtra("parse_type", 1);
		mContext.startService(i);
	}

	/**
	 * Has the same shape as reqLogIn but sets no requestType extra and uses parse_type 9.
	 */
	public void reqGPLogIn(Context mContext, String json) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqgpLogIn");
		i.putExtra("json", json);
		i.putExtra("url", AppURLs.getUrlGooglepluslogin());
		i.putExtra("parse_type", 9);
		mContext.startService(i);
	}

	/**
	 * Uses the same URL and parse_type as reqFBSignUP, so only the action string tells the two
	 * apart.
	 */
	public void reqFBLogIn(Context mContext, String json) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqfbLogIn");
		i.putExtra("json", json);
		i.putExtra("url", AppURLs.getUrlFblogin());
		i.putExtra("parse_type", 5);
		mContext.startService(i);
	}

	public void reqFBSignUP(Context mContext, String json) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqfbsignup");
		i.putExtra("json", json);
		i.putExtra("url", AppURLs.getUrlFblogin());
		i.putExtra("parse_type", 5);
		mContext.startService(i);
	}

	/**
	 * Sets no requestType; the json body goes to the signup URL, which doUpdateUserDetails also
	 * builds on.
	 */
	public void doReqSignUp(Context mContext, String json) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspsignup");
		i.putExtra("json", json);
		i.putExtra("url", AppURLs.getUrlSignup());
		i.putExtra("parse_type", 6);
		mContext.startService(i);
	}

	public void reqVenueList(Context mContext) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspVenueList");
		i.putExtra("requestType", 1);
		i.putExtra("url", AppURLs.getUrlWineVenueList());
		i.putExtra("parse_type", 2);
		mContext.startService(i);
	}

	public void reqForgotPassword(Context mContext, String json) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqforgotpass");
		i.putExtra("json", json);
		i.putExtra("requestType", 2);
		i.putExtra("url", AppURLs.getUrlForgotpass());
		i.putExtra("parse_type", 8);
		mContext.startService(i);
	}

	/**
	 * params must be an already encoded query string without a leading '?'. For example, "a=1&b=2"
	 * gives getUrlAppSession() + "?a=1&b=2".
	 */
	public void reqForAppSession(Context mContext, String params) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqappSession");
		i.putExtra("url", AppURLs.getUrlAppSession() + "?" + params);
		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 10);
		mContext.startService(i);
	}

	/**
	 * Uses the same URL as reqForAppSession but sets no action and uses parse_type 27.
	 */
	public void reqForProfile(Context mContext, String params) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.putExtra("url", AppURLs.getUrlAppSession() + "?" + params);
		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 27);
		mContext.startService(i);
	}
	
	/**
	 * Goes to AppSessionService rather than NetworkService, and the session data travels in the
	 * json extra, not the query.
	 */
	public void reqForFirstAppSession(Context mContext, String params) {
		Intent i = new Intent(mContext, AppSessionService.class);
		i.setAction("com.ixverix.webservices.rsqforfirstappSession");
		i.putExtra("url", AppURLs.getUrlOfFirstAppSession());
		i.putExtra("json", params);
		i.putExtra("parse_type", 26);
		mContext.startService(i);
	}

	/**
	 * This foreground variant targets its own service and adds an empty "type" and requestType 2.
	 */
	public void reqForFirstAppSessionWhenAppComeInForeGround(
			Context mContext, String params) {
		Intent i = new Intent(mContext, AppSessionServiceWhenComeInForeGround.class);
		i.setAction("com.ixverix.spirited_gourmet.first_app_session");
		i.putExtra("url", AppURLs.getUrlOfFirstAppSession());
		i.putExtra("type", "");
		i.putExtra("json", params);
		i.putExtra("requestType", 2);
		i.putExtra("parse_type", 26);
		mContext.startService(i);
	}
	
	/**
	 * Shares the service, URL and parse_type 26 with reqForFirstAppSession; only the action
	 * differs.
	 */
	public void reqForCheckUserAlreadyRegistered(Context mContext, String params) {
		Intent i = new Intent(mContext, AppSessionService.class);
		i.setAction("com.ixverix.webservices.checkUserAlreadyRegistered");
		i.putExtra("url", AppURLs.getUrlOfFirstAppSession());
		i.putExtra("json", params);
		i.putExtra("parse_type", 26);
		mContext.startService(i);
	}

	
	/**
	 * Builds the same query URL as reqForAppSession but sends it to the foreground session
	 * service.
	 */
	public void reqForAppSessionWhenComeForeGround(Context mContext,
			String params) {
		Intent i = new Intent(mContext, AppSessionServiceWhenComeInForeGround.class);
		i.setAction("com.ixverix.spirited_gourmet.app_session");
		i.putExtra("url", AppURLs.getUrlAppSession() + "?" + params);
		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 10);
		mContext.startService(i);
	}

	/**
	 * The caller supplies the full URL, and isPush is passed through as the "push" extra.
	 */
	public void reqWineGrid(Context mContext, String url, boolean isPush) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspWineGrid");
		i.putExtra("requestType", 1);
		i.putExtra("url", url);
		i.putExtra("push", isPush);
		i.putExtra("parse_type", 3);
		mContext.startService(i);
	}

	public void doReqMyWine(Context mContext, String url) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspmywine");
		i.putExtra("requestType", 1);
		i.putExtra("url", url);
		i.putExtra("parse_type", 7);
		mContext.startService(i);
	}

	/**
	 * Matches doReqMyWine exactly except for the added push=true extra.
	 */
	public void doReqPushMyWine(Context mContext, String url) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspmywine");
		i.putExtra("requestType", 1);
		i.putExtra("url", url);
		i.putExtra("push", true);
		i.putExtra("parse_type", 7);
		mContext.startService(i);
	}

	public void reqSearchWines(Context mContext, String json) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rspSearchWines");
		i.putExtra("json", json);
		i.putExtra("requestType", 2);
		i.putExtra("url", AppURLs.getUrlSearchWines());
		i.putExtra("parse_type", 4);
		mContext.startService(i);
	}

	/**
	 * A null context makes this a no-op. Otherwise the ResultReceiver, key, isLast and savePrice
	 * are passed through for PriceNetworkService to use.
	 */
	public void reqFetchPrices(Context mContext, String params,
			ResultReceiver res, String key, boolean isLast, boolean savePrice) {
		if (mContext != null) {
			Intent i = new Intent(mContext, PriceNetworkService.class);
			i.putExtra("url", AppURLs.getUrlPrice() + "?" + params);
			i.putExtra("receiver", res);
			i.putExtra("key", key);
			i.putExtra("isLast", isLast);
			i.putExtra("savePrice", savePrice);
			mContext.startService(i);
		}

	}

	/**
	 * params is sent as the list's string form. For a standard list of BasicNameValuePair this is
	 * "[a=1, b=2]".
	 */
	public void reqPostCart(Context mContext, List<NameValuePair> params) {
		Intent i = new Intent(mContext, CartNetworkService.class);
		i.putExtra("url", AppURLs.getUrlPostPutDeleteCart());
		i.putExtra("params", params.toString());
		i.putExtra("type", 16);
		mContext.startService(i);
	}

	public void reqPutCart(Context mContext, List<NameValuePair> params,
			CartItem cartItem) {
		Intent i = new Intent(mContext, CartNetworkService.class);
		// The PUT target is the cart URL followed by "/" and the item's unique identifier.
		i.putExtra("url", AppURLs.getUrlPostPutDeleteCart() + "/"
				+ cartItem.getUniqueIdentifire());
		i.putExtra("params", params.toString());
		i.putExtra("type", 17);
		mContext.startService(i);
	}

	public void reqDeleteCart(Context mContext, List<NameValuePair> params,
			CartItem cartItem) {
		Intent i = new Intent(mContext, CartNetworkService.class);
		// The list string is reshaped into a query-like segment. For example, "[a=1, b=2]" becomes
		// "[a=1&b=2]" and then "a=1&b=2". A value containing ", " is split the same way. An empty
		// list, "[]", gives "", so the URL ends with "/".
		String paramsStr = params.toString();
		paramsStr = paramsStr.replace(", ", "&");
		paramsStr = paramsStr.substring(1, paramsStr.length() - 1);
		i.putExtra("url", AppURLs.getUrlPostPutDeleteCart() + "/"
				+ cartItem.getUniqueIdentifire() + "/" + paramsStr);
		i.putExtra("type", 18);
		mContext.startService(i);
	}

	/**
	 * requestType 3 with the json body. For example, id "42" gives getUrlSignup() + "/42.json".
	 */
	public void doUpdateUserDetails(Context mContext, String json, String id) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.putExtra("json", json);
		i.putExtra("requestType", 3);
		i.putExtra("url", AppURLs.getUrlSignup() + "/" + id + ".json");
		i.putExtra("parse_type", 1231);
		mContext.startService(i);

	}

	/**
	 * Order-related calls go to OrderService, which receives only a url and the numeric extras
	 * here.
	 */
	public void reqFetchBraintreeKey(Context mContext) {
		Intent i = new Intent(mContext, OrderService.class);
		i.putExtra("url", AppURLs.getUrlBraintreeKey());
		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 20);
		mContext.startService(i);
	}

	public void reqRemoteStates(Context mContext) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.putExtra("url", AppURLs.getUrlRemoteStates());
		i.putExtra("parse_type", 19);
		i.putExtra("requestType", 1);
		mContext.startService(i);
	}

	/**
	 * Sends the order json to the verify URL. reqPostOrder sends the same kind of payload with
	 * parse_type 23.
	 */
	public void reqPostVerifyOrder(Context mContext, String order) {
		Intent i = new Intent(mContext, OrderService.class);
		i.putExtra("url", AppURLs.getUrlPostVerifyOrder());
		i.putExtra("json", order);
		i.putExtra("requestType", 2);
		i.putExtra("parse_type", 21);
		mContext.startService(i);

	}

	public void reqPostOrder(Context mContext, String order) {
		Intent i = new Intent(mContext, OrderService.class);
		i.putExtra("url", AppURLs.getUrlPostOrder());
		i.putExtra("json", order);
		i.putExtra("requestType", 2);
		i.putExtra("parse_type", 23);
		mContext.startService(i);
	}

	/**
	 * buildUrl gets a relative path with its query. For example, id "7" gives
	 * "orders/7.json?device_id=...&prod=tnb&version=...". The values are appended without
	 * encoding.
	 */
	public void reqPollOrder(Context mContext, String id) {
		Intent i = new Intent(mContext, OrderService.class);
		i.putExtra(
				"url",
				AppURLs.buildUrl("orders/" + id + ".json" + "?" + "device_id="
						+ Utils.deviceId(mContext) + "&" + "prod=tnb" + "&"
						+ "version=" + Utils.getDeviceVersion()));

		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 24);
		mContext.startService(i);
	}

	/**
	 * The query matches reqPollOrder, but it is appended to the full history URL. The action comes
	 * from OrderPresenter so the result can be matched to that presenter's request.
	 */
	public void reqPurchaseHistory(Context mContext) {
		Intent i = new Intent(mContext, OrderService.class);
		i.setAction(OrderPresenter.ACTION_GET_PURCHASE_HISTORY);
		i.putExtra(
				"url",
				AppURLs.getUrlGetPurchaseHistory() + "?" + "device_id="
						+ Utils.deviceId(mContext) + "&" + "prod=tnb" + "&"
						+ "version=" + Utils.getDeviceVersion());
		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 22);
		mContext.startService(i);
	}

	/**
	 * Targets UpdateNetworkService, reusing the my-wine parse_type 7.
	 */
	public void reqUpdateMyWine(Context mContext, String url) {
		Intent i = new Intent(mContext, UpdateNetworkService.class);
		i.putExtra("requestType", 1);
		i.putExtra("url", url);
		i.putExtra("parse_type", 7);
		mContext.startService(i);
	}

	/**
	 * The bottle is sent both as separate id extras and as its toString form under "bottle_data",
	 * alongside the caller's params and label key.
	 */
	public void reqPostCork(Context mContext, String params,
			ResultReceiver res, String key, Bottle bottle, String timestamp) {
		Intent i = new Intent(mContext, SaveRemoveNetworkService.class);
		i.putExtra("url", AppURLs.getUrlPostPutDeleteCork());
		i.putExtra("receiver", res);
		i.putExtra("params", params);
		i.putExtra("labelkey", key);
		i.putExtra("bottle_id", bottle.getBottle_id());
		i.putExtra("cork_id", bottle.getCork_id());
		i.putExtra("uuid", bottle.getUUID());
		i.putExtra("bottle_data", bottle.toString());
		i.putExtra("timeStamp", timestamp);
		i.putExtra("type", 13);
		mContext.startService(i);

	}

	/**
	 * The cork is addressed by bottle.generateUniqueId(). The argument order here is bottle then
	 * key, the reverse of reqPostCork.
	 */
	public void reqPutCork(Context mContext, String params, ResultReceiver res,
			Bottle bottle, String key, String timestamp) {
		Intent i = new Intent(mContext, SaveRemoveNetworkService.class);
		i.putExtra("url", AppURLs.getUrlPostPutDeleteCork() + "/"
				+ bottle.generateUniqueId());
		i.putExtra("receiver", res);
		i.putExtra("params", params);
		i.putExtra("labelkey", key);
		i.putExtra("bottle_id", bottle.getBottle_id());
		i.putExtra("cork_id", bottle.getCork_id());
		i.putExtra("uuid", bottle.getUUID());
		i.putExtra("bottle_data", bottle.toString());
		i.putExtra("timeStamp", timestamp);
		i.putExtra("type", 14);
		mContext.startService(i);

	}

	/**
	 * Unlike the POST and PUT calls, this sends no label key, body params or bottle_data; params
	 * go into the query after format=xml.
	 */
	public void reqDeleteCork(Context mContext, String params,
			ResultReceiver res, Bottle bottle, String timestamp) {
		Intent i = new Intent(mContext, SaveRemoveNetworkService.class);
		i.putExtra("url", AppURLs.getUrlPostPutDeleteCork() + "/"
				+ bottle.generateUniqueId() + "?format=xml&" + params);
		i.putExtra("receiver", res);
		i.putExtra("bottle_id", bottle.getBottle_id());
		i.putExtra("cork_id", bottle.getCork_id());
		i.putExtra("uuid", bottle.getUUID());
		i.putExtra("timeStamp", timestamp);
		i.putExtra("type", 15);
		mContext.startService(i);

	}

	/**
	 * The image path is read from IxverixPref.getDealPic(), not taken from an argument.
	 * ImageScanService deletes that file after the upload.
	 */
	public void reqForImageScan(Context mContext, String created_date,
			String format, String prod, String tnb, String device_id,
			String version, String ship_to_state) {
		IxverixPref ixverixPref = new IxverixPref(mContext);
		Intent i = new Intent(mContext, ImageScanService.class);
		i.setAction("com.ixverix.webservices.rsqimgscan");
		i.putExtra("path", ixverixPref.getDealPic());
		i.putExtra("url", AppURLs.getUrlImgScan());
		i.putExtra("created_date", created_date);
		i.putExtra("format", format);
		i.putExtra("prod", prod);
		i.putExtra("tnb", tnb);
		i.putExtra("device_id", device_id);
		i.putExtra("version", version);
		// A null ship_to_state is stored as is, and ImageScanService then leaves that part out of
		// the upload.
		i.putExtra("ship_to_state", ship_to_state);
		mContext.startService(i);

	}

	/**
	 * params is joined to the URL with no separator, just before ".xml". For example, "abc" gives
	 * getUrlImgScanWithUuid() + "abc.xml".
	 */
	public void reqForImageScanWithUuid(Context mContext, String params) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqimgscanwithuuid");
		i.putExtra("url", AppURLs.getUrlImgScanWithUuid() + params + ".xml");
		i.putExtra("requestType", 1);
		i.putExtra("from", "scan");
		i.putExtra("parse_type", 12);
		mContext.startService(i);

	}

	/**
	 * A null context makes this a no-op. deal_id is appended directly to the promotional image
	 * URL, and the result goes to the receiver.
	 */
	public void reqPromotionalImage(Context mContext, ResultReceiver res,
			String deal_id) {
		if (mContext != null) {
			Intent i = new Intent(mContext, NetworkServiceForResultReceiver.class);
			i.putExtra("receiver", res);
			i.putExtra("url", AppURLs.getUrlPromotionalImage() + deal_id);
			mContext.startService(i);
		}
	}

	/**
	 * Despite its name, params must be the complete request URL.
	 */
	public void reqWrongWine(Context mContext, String params) {
		Intent i = new Intent(mContext, NetworkService.class);
		i.setAction("com.ixverix.webservices.rsqwrongwine");
		i.putExtra("url", params);
		i.putExtra("requestType", 1);
		i.putExtra("parse_type", 23);
		mContext.startService(i);

	}

	/**
	 * Here too params is used as the complete URL, with parse_type 24, the same value reqPollOrder
	 * uses.
	 */
	public void reqForFetchVenue(Context mContext, String params) {
		Intent broadcast = new Intent(mContext, NetworkService.class);
		broadcast.setAction("com.ixverix.webservices.rsqfetchvenue");
		broadcast.putExtra("url", params);
		broadcast.putExtra("requestType", 1);
		broadcast.putExtra("parse_type", 24);
		mContext.startService(broadcast);
	}

	/**
	 * The coordinates are passed as doubles under "lat" and "longi" for LocationService.
	 */
	public void doreqLocation(Context mContext, double latitude, double longitude) {
		Intent intent = new Intent(mContext, LocationService.class);
		intent.putExtra("lat", latitude);
		intent.putExtra("longi", longitude);
		mContext.startService(intent);
	}
}
