package com.ixverix.services.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixverix.activity.MyWinesActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;
import com.urbanairship.UAirship;

/**
 * This is a utility class for having common method for push and UrlScheme Handling
 * */
public class PushUtils {
	/**
	 * This entry point for the for the urlhandler push
	 * This method will use to load respective tab based on the url schem
	 * @param payLoadURL - url from the push payload or the url scheme.
	 * */
	public static boolean handleOpenURL(String payLoadURL,boolean queryOnly, boolean isPush, Context context) {
		// The method returns true only when a known type with a path is dispatched, or when
		// queryOnly is set and both type and path are present.
		boolean isHandled = false;

		if (payLoadURL == null) {
			// A null URL clears the stored scheme and returns false. Otherwise the raw URL is
			// stored before any parsing.
			AppConstants.NOTIFICATIONURL_SCHEME="";
			return isHandled;
		}

		AppConstants.NOTIFICATIONURL_SCHEME=payLoadURL;
		String type = "";
		String path = "";
		String query = "";
		try {
			// scheme://type/path/query

			String[] url_schem = payLoadURL.split("//");
			String schemPrepend = url_schem[0].replace(":", "").replace("\"", "").trim();
			String[] type_path_query_array = null;
			if (url_schem[1] != null && url_schem[1].contains("/")) {
				type_path_query_array = url_schem[1].split("/");
				if (type_path_query_array.length == 2) {
					type = type_path_query_array[0];
					path = type_path_query_array[1];
					if(path.contains(":")){
						path = path.replace(":", "").trim();
					}
				} else if (type_path_query_array.length == 3) {
					type = type_path_query_array[0];
					path = type_path_query_array[1];
					query = type_path_query_array[2].replace("\"", "").trim();
				}
			} else if (url_schem[0] != null && !url_schem[0].contains("/")) {
				type = url_schem[1].replace("\"", "");
			}

			if (type != null && type.length() > 0 && path != null && path.length() > 0) {
			
				// Only "promo_code" pairs, matched case-insensitively, are used. Pairs without
				// exactly one "=" are skipped. The code is saved even when queryOnly is set.
				if (query.length() > 0) {
					String[] queries = query.split("&");
					for (String param : queries) {
						String[] xyz = param.split("=");
						if (xyz.length == 2) {
							String key = xyz[0];
							String key1 = xyz[1];
							if (key.equalsIgnoreCase("promo_code")) {
								// Save the promo code //
								loadPromoCode(key1,context);
							}
						}
					}
				}
			
				// With queryOnly set, the method returns after promo handling and opens nothing.
				if (queryOnly) {
					return true;
				}

				isHandled = true;
				if (type.equalsIgnoreCase("wine_list")) {
					// logging 
					if(isPush){
						Utils.becons("OpenWineListNotification");
					}else{
						Utils.becons("urlSchemeOpenWineList");
					}  
					// With only two segments the query is empty, so path "abc" gives
					// ".../abc/.xml".
					String venuURL = AppURLs.buildUrl(path + "/" + query + ".xml");
					loadRemoteRecomendationList(venuURL,context);
				} else if (type.equalsIgnoreCase("cork")) {
					// logging 
					if(isPush){
						Utils.becons("OpenCorkNotification");
					}else{
						Utils.becons("urlSchemeOpenCork");
					}
					String corkURL = AppURLs.buildUrl(path + "/" + query + ".xml");
					loadRemoteCorkUrlHandler(corkURL,context);
				} else if (type.equalsIgnoreCase("bottle")) {
					// logging   
					if(isPush){
						Utils.becons("OpenBottleNotification");
					}else{
						Utils.becons("urlSchemeOpenBottle");
					}    
					String bottleURL = AppURLs.buildUrl(path + "/" + query + ".xml");
					loadRemoteBottleUrlHandler(bottleURL,context);
				} else if (type.equalsIgnoreCase("not_found")) {
					// logging 
					Utils.becons("ImageSearchNotFound");
					String corkURL = AppURLs.buildUrl(path + "/" + query + ".xml");
					loadRemoteCorkUrlHandler(corkURL,context);
				} else if (type.equalsIgnoreCase("curation_request_matched")) {
				if(isPush){
					Utils.becons("OpenCurationRequestMatchedNotification");
				}else{
					Utils.becons("urlSchemeOpenCurationRequestMatched");
				}
					// The path is used as the cork id and the query is ignored.
					loadRemoteNotificationCork(path,context);
				}else{
					// An unknown type with a path returns false, even though a promo code may
					// already be saved.
					isHandled = false;
					// type not understood
				}
			} else {
				 // Without a path, the result stays false even when a screen is opened. "cellar",
				 // "cart" and "camera" match case-sensitively, and "wine_lists" does not.
				 if (type != null && type.length() > 0) {
					if (type.equals("cellar")) {
						// logging 
						if(isPush){
							Utils.becons("OpenCellarNotification");
						}else{
							Utils.becons("urlSchemeOpenCellar");
						}
						goToCellar(context);
					}else if (type.equals("cart")) {
						// logging 
						if(isPush){
							Utils.becons("OpenCartNotification");
						}else{
							Utils.becons("urlSchemeOpenCart");
						}
						goToWineCart();
					}else if(type.equals("camera")) {
						Utils.becons("OpenCamera");
						goToWineScan();
					}else if(type.equalsIgnoreCase("wine_lists")) {
						Utils.becons("OpenWineListIndex");
						goToWineLists();
					}
				}
			}
		} catch (Exception e) {
			// Any parsing or navigation exception turns the result into false.
			isHandled = false;
		}
		return isHandled;
	}

	/**
	 * This method will use to redirect user to the camera page for the camera url scheme.*/
	private static void goToWineScan() {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push_to_camera");

		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		// The Urban Airship application context is used instead of a passed context, which is why
		// NEW_TASK is required. CLEAR_TOP reuses an existing MyWinesActivity.
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

	/**
	 * This method will use to redirect user to the wine lists tab.*/
	private static void goToWineLists() {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push_to_winelists");
		// "index" selects the tab: 0 for wine view and cellar, 1 for lists, 3 for the cart.
		bundle.putInt("index", 1);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

	/**
	 * This methos will use to load remote Notification Cork
	 * @param corkId - get information from notification
	 * */
	private static void loadRemoteNotificationCork(String corkId,Context context) {
		String bottleURL = AppURLs.buildUrl("corks/" + corkId + ".xml");
		loadRemoteCorkUrlHandler(bottleURL,context);
	}

	/**
	 * This method will handle the bottle url pushes
	 * @param bottleURL - bottle url from notification
	 */
	private static void loadRemoteBottleUrlHandler(final String bottleURL,Context context) {
		// When a login view is needed, the push is dropped without opening anything.
		boolean isLoginNeeded = IxverixAccount.getInstance(context).needToShowLoginView();
		if (!isLoginNeeded) {
			goToMywine(bottleURL,context);
		}
	}

	/**
	 * This method will handle the Cork url pushes
	 * @param corkURL - cork url from notification*/
	private static void loadRemoteCorkUrlHandler(final String corkURL,Context context) {
		boolean isLoginNeeded = IxverixAccount.getInstance(context).needToShowLoginView();
		if (!isLoginNeeded) {
			goToMywineWithCork(corkURL,context);
		}
	}

	/**
	 * This method will handle the recommendation  url pushes
	 * @param venuURL - venue wine url from notification*/
	private static void loadRemoteRecomendationList(final String venuURL,Context context) {
		boolean isLoginNeeded = IxverixAccount.getInstance(context).needToShowLoginView();
		// An empty URL is ignored as well.
		if (!isLoginNeeded && venuURL != null && venuURL.length() > 0) {
			goToWineList(venuURL,context);
		}

	}

	/**
	 * This method will used to save promo code
	 * @param promoCode - promo code to save it temporary on shared pref.
	 * */
	private static void loadPromoCode(final String promoCode,Context context) {
		// A null or empty code is ignored and leaves any stored promo code as it is.
		if (promoCode != null && promoCode.length() > 0) {
			IxverixPref ixverixPref = new IxverixPref(context);
			ixverixPref.setEmailPromoCode(promoCode);
		}
	}

	/**
	 * This method will be used to go to wine view page -- MYWINE TAB Activity with bottle url information
	 * @param url - bottle url,publish the respective fragment screen from MyWine Tab menu.*/
	private static void goToMywine(String url,Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push");
		bundle.putString("url", url);
		bundle.putInt("index", 0);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

	private static void goToCellar(Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push_To_cellar");
		bundle.putString("url","");
		bundle.putInt("index", 0);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

	/**
	 * This method will be used to go to wine view page -- MYWINE TAB Activity with cork url information
	 * @param url - cork url,publish the respective fragment screen from MyWine Tab menu.*/
	private static void goToMywineWithCork(String url,Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push_for_cork");
		bundle.putString("url", url);
		bundle.putInt("index", 0);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

	/**
	 * This method will be used to go to the CART TAB of the MyWine Activity.*/
	private static void goToWineCart() {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push_for_cart");
		bundle.putString("url", "");
		bundle.putInt("index", 3);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);

	}

	/**
	 * This method will be used to go to wine view page -- MYWINE TAB Activity with venue wine list information
	 * @param url - wine_list url,publish the respective fragment screen from MyWine Tab menu.*/
	private static void goToWineList(String url,Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("from", "push_to_list");
		bundle.putString("url", url);
		bundle.putInt("index", 1);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.putExtras(bundle);
		launch.setClass(UAirship.shared().getApplicationContext(), MyWinesActivity.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

}
