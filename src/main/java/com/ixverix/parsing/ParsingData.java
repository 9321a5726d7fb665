/*
 * Turns raw server response strings into the app's bean objects. Most methods read JSON with
 * org.json. Two methods hand the text to BottleListParser or MyWineParser, which can throw SAX and
 * parser-configuration errors, so they work as XML parsers. Every call builds fresh beans from its
 * own input; the only shared state is the mJsonobject field, which getUserData, getFBUser and
 * getGPUser overwrite on each call. Some methods pass JSONException up to the caller, while others
 * catch their failures and return null, an empty list or a one-item placeholder list.
 */
package com.ixverix.parsing;

import android.content.Context;
import android.os.Bundle;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.GetReverseGeoCoding;
import com.ixverix.bean.Order;
import com.ixverix.bean.OrderItem;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.bean.Venues;
import com.ixverix.bean.WineVenue;
import com.ixverix.tnb.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ParsingData {

	/**
	 * Holds the last object parsed by getUserData, getFBUser or getGPUser, so it is overwritten on
	 * every one of those calls.
	 */
	private JSONObject mJsonobject;
	private JSONArray mJsonArray;
	
	/**
	 * Builds a UserBean from a response whose "ok" flag chooses between a "data" object and an
	 * "errors" array. Malformed JSON, or a missing "data", "short_bio" or "errors" key on the
	 * branch taken, throws JSONException.
	 */
	public UserBean getUserData(String result) throws JSONException,NullPointerException {
		mJsonobject = new JSONObject(result);
		UserBean mUserData = new UserBean();

		// optString yields "" for a missing key, so a response without "ok" is never null here and
		// falls into the error branch below.
		String temp = mJsonobject.optString("ok");
		mUserData.setOk(temp);

		
		temp = mJsonobject.optString("activate");
		mUserData.setActivation(temp);

		
		// Only the exact string "1" counts as success; optString turns a numeric 1 into "1", but
		// "true" or "01" go to the error branch.
		if (mUserData.getOk().equals("1")) {
			JSONObject mDataJson = mJsonobject.getJSONObject("data");

			temp = mDataJson.optString("_id");
			mUserData.set_id(temp);

			temp = mDataJson.optString("user_name");
			mUserData.setUser_name(temp);

			temp = mDataJson.optString("gender");
			mUserData.setGender(temp);

			
			temp = mDataJson.optString("zipcode");
			mUserData.setZipcode(temp);

			// Unlike its neighbours this uses getString, so a missing short_bio throws
			// JSONException and abandons the whole parse.
			temp = mDataJson.getString("short_bio");
			mUserData.setShort_bio(temp);

			temp = mDataJson.optString("following_count");
			mUserData.setFollowing_count(temp);
			
			temp = mDataJson.optString("follower_count");
			mUserData.setFollower_count(temp);

			temp = mDataJson.optString("visible");
			mUserData.setVisible(temp);

			temp = mDataJson.optString("followers_only");
			mUserData.setFollowers_only(temp);

			temp = mDataJson.optString("rating_count");
			mUserData.setRating_count(temp);

			temp = mDataJson.optString("cellar_count");
			mUserData.setCellar_count(temp);
			
			temp = mDataJson.optString("avatar_url");
			mUserData.setAvatar_url(temp);

			temp = mDataJson.optString("anonymous");
			mUserData.setAnonymous(temp);

			temp = mDataJson.optString("email");
			mUserData.setEmail(temp);
	
			temp = mDataJson.optString("auto_accept_follow_request");
			mUserData.setAuto_accept_follow_request(temp);

			temp = mDataJson.optString("auto_follow");
			mUserData.setAuto_follow(temp);

			temp = mDataJson.optString("cellar_updates_visible");
			mUserData.setCellar_updates_visible(temp);

			temp = mDataJson.optString("notifications");
			mUserData.setNotifications(temp);

			temp = mDataJson.optString("glasses_per_week");
			mUserData.setGlasses_per_week(temp);

			temp = mDataJson.optString("income");
			mUserData.setIncome(temp);

		} else {
			JSONArray jsonArray = mJsonobject.getJSONArray("errors");

			// Each error string is handed to setErrormsg in array order; an empty array sets
			// nothing.
			for (int mindex = 0; mindex < jsonArray.length(); mindex++) {
				mUserData.setErrormsg(jsonArray.getString(mindex));
			}

		}
		return mUserData;

	}

	/**
	 * Parses every entry of the top-level "data" array with parseWineVenu, keeping array order. A
	 * single malformed venue throws and no list is returned.
	 */
	public ArrayList<WineVenue> parseWineVenuList(String result)	throws JSONException, NullPointerException {
		ArrayList<WineVenue> venuelist = new ArrayList<WineVenue>();

		JSONObject objJson = new JSONObject(result);
		JSONArray dataJson = objJson.getJSONArray("data");

		for (int i = 0; i < dataJson.length(); i++) {
			// getString turns each array element back into JSON text, which parseWineVenu then
			// parses again into its own JSONObject.
			venuelist.add(parseWineVenu(dataJson.getString(i)));
		}
		return venuelist;

	}

	/**
	 * All nine keys are read with getString, so a venue lacking any of them, such as
	 * "wine_list_url", throws JSONException.
	 */
	public WineVenue parseWineVenu(String result) throws JSONException {

		WineVenue mWineVenue = new WineVenue();
		JSONObject objJson = new JSONObject(result);

		mWineVenue.setBannerImage(objJson.getString("banner"));
		mWineVenue.setBannerUrl(objJson.getString("banner_url"));

		mWineVenue.setLabel(objJson.getString("name"));

		mWineVenue.setLattitude(objJson.getString("latitude"));
		mWineVenue.setLongitude(objJson.getString("longitude"));

		mWineVenue.setVenueImage(objJson.getString("list_image"));
		mWineVenue.setVenueAddress(objJson.getString("address"));
		mWineVenue.setVenueType(objJson.getString("venue_type"));
		mWineVenue.setWineListUrl(objJson.getString("wine_list_url"));

		return mWineVenue;
	}

	/**
	 * Reads a user from a flat JSON object. The eight top-level keys are required and throw if
	 * absent, while the shipping address and its fields are optional.
	 */
	public UserBean getFBUser(String result) throws JSONException,NullPointerException {
		mJsonobject = new JSONObject(result);
		UserBean mUserData = new UserBean();

		String temp = mJsonobject.getString("id");
		mUserData.set_id(temp);

		temp = mJsonobject.getString("user_name");
		mUserData.setUser_name(temp);

		temp = mJsonobject.getString("email");
		mUserData.setEmail(temp);

		temp = mJsonobject.getString("cork_count");
		mUserData.setCork_count(temp);

		temp = mJsonobject.getString("has_password");
		mUserData.setHas_password(temp);

		temp = mJsonobject.getString("has_facebook_connect");
		mUserData.setHas_facebook_connect(temp);

		temp = mJsonobject.getString("has_google_plus");
		mUserData.setHas_google_plus(temp);

		temp = mJsonobject.getString("open_view");
		mUserData.setOpen_view(temp);

		// optJSONObject returns null when the key is missing or is not an object, and the shipping
		// fields are then left unset.
		JSONObject jObj = mJsonobject.optJSONObject("shipping_address");
		if (jObj != null) {
			temp = jObj.optString("full_name");
			mUserData.setShipping_full_name(temp);

			temp = jObj.optString("city");
			mUserData.setShipping_city(temp);

			temp = jObj.optString("email");
			mUserData.setShipping_email(temp);

			// Here the phone number goes through setPhone_number, whereas getAppSession stores the
			// same key with setShipping_phone_number.
			temp = jObj.optString("phone_number");
			mUserData.setPhone_number(temp);

			temp = jObj.optString("state");
			mUserData.setShipping_state(temp);

			temp = jObj.optString("street");
			mUserData.setShipping_street(temp);

			temp = jObj.optString("zipcode");
			mUserData.setShipping_zipcode(temp);

		}

		return mUserData;

	}

	/**
	 * Performs the same field-by-field reading as getFBUser, with the same required top-level keys
	 * and the same optional shipping block.
	 */
	public UserBean getGPUser(String result) throws JSONException,NullPointerException {
		mJsonobject = new JSONObject(result);
		UserBean mUserData = new UserBean();

		String temp = mJsonobject.getString("id");
		mUserData.set_id(temp);

		temp = mJsonobject.getString("user_name");
		mUserData.setUser_name(temp);

		temp = mJsonobject.getString("email");
		mUserData.setEmail(temp);

		temp = mJsonobject.getString("cork_count");
		mUserData.setCork_count(temp);

		temp = mJsonobject.getString("has_password");
		mUserData.setHas_password(temp);

		temp = mJsonobject.getString("has_facebook_connect");
		mUserData.setHas_facebook_connect(temp);

		temp = mJsonobject.getString("has_google_plus");
		mUserData.setHas_google_plus(temp);

		temp = mJsonobject.getString("open_view");
		mUserData.setOpen_view(temp);

		JSONObject jObj = mJsonobject.optJSONObject("shipping_address");
		if (jObj != null) {
			temp = jObj.optString("full_name");
			mUserData.setShipping_full_name(temp);

			temp = jObj.optString("city");
			mUserData.setShipping_city(temp);

			temp = jObj.optString("email");
			mUserData.setShipping_email(temp);

			temp = jObj.optString("phone_number");
			mUserData.setPhone_number(temp);

			temp = jObj.optString("state");
			mUserData.setShipping_state(temp);

			temp = jObj.optString("street");
			mUserData.setShipping_street(temp);

			temp = jObj.optString("zipcode");
			mUserData.setShipping_zipcode(temp);

		}

		return mUserData;

	}

	/**
	 * Returns null when BottleListParser throws an IO, parser-configuration or SAX error; any
	 * other exception reaches the caller.
	 */
	public BottleList getBottleList(Context context, String mResponse) {

		BottleList bottleList = null;
		try {
			BottleListParser bottleListParser = new BottleListParser(context,	mResponse);
			bottleList = bottleListParser.getBottleList();

		} catch (IOException e1) {

			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {

			e1.printStackTrace();
		} catch (SAXException e1) {

			e1.printStackTrace();
		}
		return bottleList;
	}

	/**
	 * Returns null in three cases: the parser could not be built, it produced no list, or the list
	 * is empty. Otherwise it returns the bottles sorted by Bottle's natural ordering, which
	 * Collections.sort requires to be Comparable.
	 */
	public ArrayList<Bottle> getMyWine(Context mContext, String result) {

		MyWineParser myWineParser = null;
		try {
			myWineParser = new MyWineParser(mContext, result);
		} catch (IOException e1) {

			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {

			e1.printStackTrace();
		} catch (SAXException e1) {

			e1.printStackTrace();
		}
		// Staying null, rather than becoming an empty list, is how callers can tell that there
		// were no cellar bottles.
		ArrayList<Bottle> cellarBottles = null;
		if (myWineParser != null
				&& myWineParser.getBottleList() != null
				&& myWineParser.getBottleList().size() != 0) {
			cellarBottles = myWineParser.getBottleList();
			Collections.sort(cellarBottles);
		}

		return cellarBottles;
	}

	/**
	 * Returns true only when the response has an "ok" that reads as the integer 0. In that case it
	 * writes "error"=true and a "message" into the bundle, which must therefore be non-null. A
	 * response without "ok" returns false even if it carries errors.
	 */
	public boolean checkError(Context context, String response, Bundle bundle) throws JSONException {

		JSONObject mObj = new JSONObject(response);
		if (mObj.has("ok")) {
			// getInt coerces the string "0" to 0, but a non-numeric value such as "no" throws
			// JSONException.
			if (mObj.getInt("ok") == 0) {
				bundle.putBoolean("error", true);
				JSONArray jArray = mObj.getJSONArray("errors");
				if (jArray.length() > 0) {
					// Only the first error is shown; with an empty array the app's generic message
					// resource is used instead.
					bundle.putString("message", jArray.getString(0));
				} else {
					bundle.putString("message", context.getResources().getString(R.string.common_error_msg));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the raw "ok" value as text, so a numeric 1 comes back as "1"; a missing key throws
	 * JSONException.
	 */
	public String setForgotPass(String result) throws JSONException {

		JSONObject mObj = new JSONObject(result);
		return mObj.getString("ok");
	}

	/**
	 * Creates one PriceBean for each element of "bottles", in order, and stamps every bean with
	 * the caller's keyString. Each of the six getString keys is required, so one incomplete bottle
	 * fails the whole call.
	 */
	public ArrayList<PriceBean> getPriceBeanList(Context context,String response, String keyString) throws JSONException {
		
		JSONObject mObj = new JSONObject(response);
		JSONArray jBottleArray = mObj.getJSONArray("bottles");
		ArrayList<PriceBean> priceBeanList = new ArrayList<PriceBean>();
		
		for (int i = 0; i < jBottleArray.length(); i++) {
			PriceBean mPriceBean = new PriceBean();

			JSONObject object = jBottleArray.getJSONObject(i);
			mPriceBean.setBottleId(object.getString("bottle_id"));
			mPriceBean.setIxverixRetailPrice(object.getString("ixverix_retail_price"));
			mPriceBean.setAvgRetailPrice(object.getString("average_retail_price"));
			mPriceBean.setShippingSpeed(object.getString("shipping_speed"));
			mPriceBean.setPromotionalImage(object.getString("promotional_image"));
			mPriceBean.setPromotionalText(object.getString("promotional_text"));
			// When "quantities" is a JSON array, optString yields its text, for example "[1,2,3]";
			// the brackets become spaces and trim leaves "1,2,3". A missing key stays "".
			String tmpStr = object.optString("quantities");
			if(tmpStr !=null && tmpStr.length()>0)
			{
				tmpStr = tmpStr.replace('[', ' ').replace(']', ' ').trim();
			}
			mPriceBean.setQuantities(tmpStr);
			
			// The shipping address is looked up again for every bottle, and the same state code is
			// copied onto every bean whenever the address and its code are non-null.
			AppAddress address =  IxverixAccount.getInstance(context).getShippingAddress();
			if(address!=null)
			{
				String stateCodeStr = address.getCodeStateStr();
				if(stateCodeStr !=null && stateCodeStr.length()>=0)
				{
					mPriceBean.setStateCode(stateCodeStr);
				}
			}
			
			mPriceBean.setPriceFetchKey(keyString);
			priceBeanList.add(mPriceBean);

		}

		return priceBeanList;
	}

	/**
	 * Every field is read with optString or optJSONObject, so missing keys become "" or are
	 * skipped; only malformed JSON throws.
	 */
	public AppSessionBean getAppSession(String result) throws JSONException {

		AppSessionBean mUserData = new AppSessionBean();
		JSONObject objResponsJson = new JSONObject(result);
		String temp = objResponsJson.optString("id");
		mUserData.setId(temp);

		temp = objResponsJson.optString("user_name");
		mUserData.setUser_name(temp);

		temp = objResponsJson.optString("email");
		mUserData.setEmail(temp);

		temp = objResponsJson.optString("cork_count");
		mUserData.setCork_count(temp);

		temp = objResponsJson.optString("has_password");
		mUserData.setHas_password(temp);

		temp = objResponsJson.optString("has_facebook_connect");
		mUserData.setHas_facebook_connect(temp);

		temp = objResponsJson.optString("has_google_plus");
		mUserData.setHas_google_plus(temp);

		temp = objResponsJson.optString("open_view");
		mUserData.setOpen_view(temp);

		JSONObject objUserAddress = objResponsJson
				.optJSONObject("shipping_address");
		if (objUserAddress != null) {
			temp = objUserAddress.optString("full_name");
			mUserData.setShipping_full_name(temp);

			temp = objUserAddress.optString("street");
			mUserData.setShipping_street(temp);

			temp = objUserAddress.optString("city");
			mUserData.setShipping_city(temp);

			temp = objUserAddress.optString("state");
			mUserData.setShipping_state(temp);
			
			temp = objUserAddress.optString("zipcode");
			mUserData.setShipping_zipcode(temp);
			
			temp = objUserAddress.optString("email");
			mUserData.setShipping_email(temp);
			
			temp = objUserAddress.optString("phone_number");
			mUserData.setShipping_phone_number(temp);

			
		}
		return mUserData;

	}

	/**
	 * Begins with an empty list, which is returned unchanged if BottleListParser throws one of the
	 * three caught exceptions.
	 */
	public List<Bottle> getImageScanResult(Context context, String response) {

		List<Bottle> bottles = new ArrayList<Bottle>();
		try {
			BottleListParser bottleListParser = new BottleListParser(context,response);
			BottleList bottleList = bottleListParser.getBottleList();
			bottles = bottleList.getBottels();

		} catch (IOException e1) {

			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {

			e1.printStackTrace();
		} catch (SAXException e1) {

			e1.printStackTrace();
		}
		return bottles;
	}

	/**
	 * Returns the response text unchanged; the context is not used.
	 */
	public String getImageScanBottle(Context mContext, String response) {

		return response;

	}

	/**
	 * The local mJsonobject hides the field of the same name, so this call leaves the shared field
	 * untouched.
	 */
	public String getPromotionalImageURL(String response) throws JSONException, NullPointerException {

		JSONObject mJsonobject = new JSONObject(response);
		return mJsonobject.getString("promotional_image");
	}

	/**
	 * Returns null for null or empty input, and also on any JSON error, which discards states
	 * already read. Otherwise each state requires both "name" and "abbr".
	 */
	public ArrayList<State> getStates(String mResult) {
		ArrayList<State> mStateArray = null;
		if (mResult != null && mResult.length() > 0) {
			try {
				JSONObject mJob = new JSONObject(mResult);
				JSONArray mArray = mJob.getJSONArray("states");
				mStateArray = new ArrayList<State>();
				int mLength = mArray.length();
				for (int i = 0; i < mLength; i++) {
					mStateArray.add(new State(mArray.getJSONObject(i).getString("name"), mArray.getJSONObject(i).getString("abbr")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Resetting to null drops a partly filled list, so a caller never sees a truncated
				// set of states.
				mStateArray = null;
			}
		}
		return mStateArray;
	}

	
	
	/**
	 * Order-level fields come from the "data" object via optString and default to "". The "items"
	 * array and the four fields of each item are required and throw JSONException when missing.
	 */
	public Order orderParser(String result) throws JSONException {

		Order order = new Order();
		JSONObject objJSON = new JSONObject(result);
		JSONObject objOrder = objJSON.getJSONObject("data");

		String temp = objOrder.optString("created_at");
		order.setCreated_at(temp);

		temp = objOrder.optString("order_id");
		order.setOrder_id(temp);
		
		temp = objOrder.optString("status");
		order.setStatus(temp);

		temp = objOrder.optString("result");
		order.setResult(temp);
		
		temp = objOrder.optString("name");
		order.setName(temp);
		
		
		temp = objOrder.optString("street1");
		order.setStreet1(temp);
		
		temp = objOrder.optString("street2");
		order.setStreet2(temp);
		
		temp = objOrder.optString("city");
		order.setCity(temp);
		
		temp = objOrder.optString("state");
		order.setState(temp);
		
		temp = objOrder.optString("zip");
		order.setZip(temp);
		
		temp = objOrder.optString("sub_total");
		order.setSub_total(temp);
		
		temp = objOrder.optString("tax");
		order.setTax(temp);
		
		
		
		temp = objOrder.optString("shipping");
		order.setShipping(temp);
		
		temp = objOrder.optString("discount");
		order.setDiscount(temp);
		
		temp = objOrder.optString("total");
		order.setTotal(temp);
		
		temp = objOrder.optString("promo_code");
		order.setPromo_code(temp);
		
		
		JSONArray orderItemArray = objOrder.getJSONArray("items");

		ArrayList<OrderItem> OrderItemList = new ArrayList<OrderItem>();

		for (int mindex = 0; mindex < orderItemArray.length(); mindex++) {
			OrderItem orderItem = new OrderItem();
			JSONObject orderItemJson = orderItemArray.getJSONObject(mindex);

			temp = orderItemJson.getString("bottle_id");
			orderItem.setBottle_id(temp);

			temp = orderItemJson.getString("bottle_name");
			orderItem.setBottle_name(temp);

			temp = orderItemJson.getString("quantity");
			orderItem.setQuantity(temp);

			temp = orderItemJson.getString("price_per_bottle");
			orderItem.setPrice_per_bottle(temp);

			OrderItemList.add(orderItem);

		}

		order.setOrderItems(OrderItemList);
		return order;
	}

	/**
	 * Applies orderParser's per-order reading to each element of the "data" array, keeping array
	 * order. One malformed order or item throws and returns no history at all.
	 */
	public ArrayList<Order> purchaseHistoryParser(String result) throws JSONException {

		ArrayList<Order> OrderList = new ArrayList<Order>();
		
		JSONObject objJson = new JSONObject(result);
		
		JSONArray jsonArray = objJson.getJSONArray("data");
		
		for(int index = 0;index<jsonArray.length();index++){
			
		Order order = new Order();
		JSONObject objOrder = jsonArray.getJSONObject(index);

		String temp = objOrder.optString("created_at");
		order.setCreated_at(temp);

		temp = objOrder.optString("order_id");
		order.setOrder_id(temp);
		

		temp = objOrder.optString("status");
		order.setStatus(temp);
		

		temp = objOrder.optString("result");
		order.setResult(temp);
		
		
		temp = objOrder.optString("name");
		order.setName(temp);
		
		
		temp = objOrder.optString("street1");
		order.setStreet1(temp);
		
		temp = objOrder.optString("street2");
		order.setStreet2(temp);
		
		temp = objOrder.optString("city");
		order.setCity(temp);
		
		temp = objOrder.optString("state");
		order.setState(temp);
		
		temp = objOrder.optString("zip");
		order.setZip(temp);
		
		temp = objOrder.optString("sub_total");
		order.setSub_total(temp);
		
		temp = objOrder.optString("tax");
		order.setTax(temp);
		
		temp = objOrder.optString("shipping");
		order.setShipping(temp);
		
		temp = objOrder.optString("discount");
		order.setDiscount(temp);
		
		temp = objOrder.optString("total");
		order.setTotal(temp);
		
		temp = objOrder.optString("promo_code");
		order.setPromo_code(temp);
		
		JSONArray orderItemArray = objOrder.getJSONArray("items");

		ArrayList<OrderItem> OrderItemList = new ArrayList<OrderItem>();

		for (int mindex = 0; mindex < orderItemArray.length(); mindex++) {
			OrderItem orderItem = new OrderItem();
			JSONObject orderItemJson = orderItemArray.getJSONObject(mindex);

			temp = orderItemJson.getString("bottle_id");
			orderItem.setBottle_id(temp);

			temp = orderItemJson.getString("bottle_name");
			orderItem.setBottle_name(temp);

			temp = orderItemJson.getString("quantity");
			orderItem.setQuantity(temp);

			temp = orderItemJson.getString("price_per_bottle");
			orderItem.setPrice_per_bottle(temp);

			OrderItemList.add(orderItem);

		}
		order.setOrderItems(OrderItemList);
		
		OrderList.add(order);
	}

		
		return OrderList;

	}

	/**
	 * Never returns null. On a non-200 meta code or a JSON error the result is a list holding one
	 * empty Venues; otherwise it holds that placeholder plus each venue found in the nested
	 * responses.
	 */
	public ArrayList<Venues> venueParser(String location) {
		ArrayList<Venues> venuesList;
		try {

			JSONObject responseJson = new JSONObject(location);

			JSONObject responseCode = responseJson.getJSONObject("meta");

			// getString coerces a numeric code, so 200 becomes "200" and passes the check below.
			String res_code = responseCode.getString("code");

			if (!res_code.equals("200")) {

				venuesList = new ArrayList<Venues>();
				Venues venue = new Venues();
				venuesList.add(venue);
				return venuesList;
			}

			JSONObject JsonVenue = responseJson.getJSONObject("response");

			JSONArray responses = JsonVenue.getJSONArray("responses");
			venuesList = new ArrayList<Venues>();
			// the list always starts with an empty placeholder venue
			Venues venue = new Venues();
			venuesList.add(venue);
			for (int index = 0; index < responses.length(); index++) {

				
				JSONObject jsonObj = responses.getJSONObject(index);
				JSONArray venueArray = null;
				// A sub-response without "response" or "venues" is logged and skipped by the null
				// check below, rather than failing the whole list.
				try {

					JSONObject obj_json = jsonObj.getJSONObject("response");

					venueArray = obj_json.getJSONArray("venues");

				} catch (Exception e) {
					e.printStackTrace();
				}
				if (venueArray == null) {
					continue;
				}

				for (int mindex = 0; mindex < venueArray.length(); mindex++) {

					venue = new Venues();

					JSONObject obj_venue = venueArray.getJSONObject(mindex);

					String temp = obj_venue.optString("id");
					venue.setId(temp);

					temp = obj_venue.optString("name");
					venue.setName(temp);

					// getJSONObject throws when "location" is missing; that exception reaches the
					// outer catch, which discards every venue already collected.
					JSONObject objlocation = obj_venue.getJSONObject("location");
					
					temp = objlocation.optString("address");
					venue.setAddress(temp);
					
					temp = objlocation.optString("lat");
					venue.setLat(temp);
					
					temp = objlocation.optString("lng");
					venue.setLng(temp);
					
					temp = objlocation.optString("distance");
					venue.setDistance(temp);
					
					temp = objlocation.optString("cc");
					venue.setCc(temp);
					
					temp = objlocation.optString("city");
					venue.setCity(temp);
					
					temp = objlocation.optString("state");
					venue.setState(temp);
					
					temp = objlocation.optString("country");
					venue.setCountry(temp);
					
					venuesList.add(venue);

				}

			}
			// The sort uses Venues' natural ordering and covers every entry in the list, the
			// placeholder included.
			Collections.sort(venuesList);
			return venuesList;
		} catch (JSONException e) {

			e.printStackTrace();

			venuesList = new ArrayList<Venues>();
			Venues venue = new Venues();
			venuesList.add(venue);
		}

		return venuesList;
	}

	/**
	 * Ignores the response and always returns null.
	 */
	public GetReverseGeoCoding getLocation(String response) {

		return null;
	}

}
