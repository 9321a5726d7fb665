/*
 * Answers price questions for bottles from the stored prices of the account's shipping state, and
 * starts PricePresenter fetches. The three lookup methods share one chain: bottle id, shipping
 * address, its state code, then the stored price rows. Each returns null as soon as any link is
 * null or empty. The fetch methods check for a shipping state first, except the cart fetch, and
 * the order-validation update rewrites stored prices in place.
 */
package com.ixverix.services.utils;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.widget.Toast;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.PriceBean;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.views.PriceView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottleAPI {
    /**
     * US symbols force a '.' decimal separator whatever the device locale. The pattern always
     * gives two decimals and drops a leading zero, so 19.9 formats as 19.90 and 0.5 as .50.
     */
    private final DecimalFormat priceFormat = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));
    private final Context context;

    public BottleAPI(Context context) {
        this.context = context;
    }

    /**
     * @return the allowed quantities for the bottle in the shipping state, or null
     */
    public String allowedQuantitiesForBottleID(String bottleID){

        if(bottleID == null || bottleID.length() == 0 ) return null;

        AppAddress shippingAddress = IxverixAccount.getInstance(context).getShippingAddress();

        if(shippingAddress == null) return null;

        String state = shippingAddress.getCodeStateStr();

        if(state == null || state.length() ==0) return null;

        PriceDatabaseUtils priceDB = new PriceDatabaseUtils(context);
        // Only the first row is read, even if several match the bottle and state.
        ArrayList<PriceBean> priceMap = priceDB.getAllPriceForBottleAndState(bottleID, state);

        if(priceMap == null || priceMap.size() ==0) return null;
        return priceMap.get(0).getQuantities();
    }


    /**
     * Same lookup chain as allowedQuantitiesForBottleID, returning the stored Ixverix retail price
     * instead.
     */
    public String getIxverixRetailPriceForBottleId(String bottleId){
        if(bottleId == null || bottleId.length() == 0 ) return null;

        AppAddress shippingAddress = IxverixAccount.getInstance(context).getShippingAddress();

        if(shippingAddress == null) return null;

        String state = shippingAddress.getCodeStateStr();

        if(state == null || state.length() ==0) return null;

        PriceDatabaseUtils priceDB = new PriceDatabaseUtils(context);
        ArrayList<PriceBean> priceMap = priceDB.getAllPriceForBottleAndState(bottleId, state);

        if(priceMap == null || priceMap.size() == 0) return null;
        return priceMap.get(0).getIxverixRetailPrice();
    }


    /**
     * Same lookup chain again, returning the stored average retail price.
     */
    public String getAverageRetailPriceForBottleId(String bottleId){
        if(bottleId == null || bottleId.length() == 0 ) return null;

        AppAddress shippingAddress = IxverixAccount.getInstance(context).getShippingAddress();

        if(shippingAddress == null) return null;

        String state = shippingAddress.getCodeStateStr();

        if(state == null || state.length() ==0) return null;

        PriceDatabaseUtils priceDB = new PriceDatabaseUtils(context);
        ArrayList<PriceBean> priceMap = priceDB.getAllPriceForBottleAndState(bottleId, state);

        if(priceMap == null || priceMap.size() ==0) return null;
        return priceMap.get(0).getAvgRetailPrice();
    }


public void fetchPricesForBottle(Bottle bottle, String priceKey, PriceView priceView){

    // Without a shipping state only a toast is shown, and priceView is not told, unlike in
    // fetchPricesForBottles.
    if(IxverixAccount.getInstance(context).noShippingState()){
        Toast.makeText(context, "Could not fetch price,  no shipping state", Toast.LENGTH_LONG).show();
    }

    else {
        String stateCode = IxverixAccount.getInstance(context).currentStateCode();
        PricePresenter operation = PricePresenter.getOperationWithBottle(context, priceKey, stateCode, bottle, priceView);
        operation.startFetching();
    }


}

public void reloadAllSavedPrices() {

    if(!IxverixAccount.getInstance(context).noShippingState()){

        // Stored prices are deleted before the state code and wine list are checked. With an empty
        // state code or no saved wines, the method therefore returns with no prices stored.
        PriceDatabaseUtils.deleteAllPrices(context);

        ArrayList<Bottle> wineList = BottleDBUtils.getMyWines(context);
        String stateCode = IxverixAccount.getInstance(context).currentStateCode();

        if(stateCode != null && stateCode.length() > 0) {
            if(wineList == null || wineList.size() == 0) return;
            // Refetches prices for every saved wine with an empty key and no view, so no view
            // hears of the result.
            PricePresenter operation = PricePresenter.getOperationWithBottles(context, "", stateCode, wineList, null);
            operation.startFetching();
        }
    }
}

    public void fetchCartBottlesForKey(ArrayList<CartItem> wineCart, String cartPriceKey, PriceView priceView)
    {
        // Unlike the other fetches, this one does not check for a shipping state; the current
        // state code is passed as it is.
        String code = IxverixAccount.getInstance(context).currentStateCode();
        PricePresenter operation = PricePresenter.getOperationWithCart(context, wineCart, code, cartPriceKey, priceView);
        operation.startFetching();
    }

    /**
     * Without a shipping state, the view, if one is given, gets priceFetchFailed. Otherwise the
     * fetched prices are saved when saveToDatabase is true.
     */
    public void fetchPricesForBottles(ArrayList<Bottle> bottles, String priceKey, PriceView priceView, boolean saveToDatabase){
            if(IxverixAccount.getInstance(context).noShippingState()){
                if(priceView != null) priceView.priceFetchFailed();
            }
            else {
                String stateCode = IxverixAccount.getInstance(context).currentStateCode();
                PricePresenter operation = PricePresenter.getOperationWithBottles(context, "", stateCode, bottles, priceView);
                // This flag leaves it to the presenter whether fetched prices are written to the
                // price database.
                operation.setSavePrice(saveToDatabase);
                operation.startFetching();
            }
    }

    /**
     * Overwrites the Ixverix retail price only for bottles already stored for the current state.
     * Unknown bottles and non-positive prices are skipped.
     */
    public void updateCurrentStatePricesFromOrderValidationItems(Context pContext, JSONArray items) throws JSONException {
        // Reads the account through pContext rather than the context given to the constructor.
        String stateCode = IxverixAccount.getInstance(pContext).currentStateCode();
        if(items == null || items.length() == 0 || stateCode == null || stateCode.length() == 0){
            return ;
        }

        PriceDatabaseUtils priceDB = new PriceDatabaseUtils(pContext);
        // Map from bottle id to stored price; a null map ends the method with nothing changed.
        HashMap<String, PriceBean> existingPriceMap = priceDB.getAllPricesForState(pContext, stateCode);
        // If the state is already saved locally, then update the saved one that we retrieve from order validation
        if(existingPriceMap == null){
            return ;
        }
        ArrayList<PriceBean> newPrices = new ArrayList<PriceBean>();
        for(int i=0; i<items.length(); i++){
            JSONObject obj = items.getJSONObject(i);
            // getJSONObject throws JSONException for a non-object entry, which leaves the method
            // before anything is saved.
            if(obj == null) continue;
            String bottleID = obj.optString("bottle_id");
            // optString gives an empty string for a missing bottle_id, so such entries are
            // skipped.
            if(bottleID == null || bottleID.length() <= 0) continue;
            PriceBean bean = existingPriceMap.get(bottleID);
            if(bean == null) continue;

            // optInt gives 0 for a missing or non-numeric price, which the check below skips.
            int price = obj.optInt("price_per_bottle");
            if(price <= 0) continue;
            // price_per_bottle is in cents
            float retailPrice = price / 100.0f;
            // For example, 1999 cents becomes 19.99 and is stored as the string 19.99 on the bean
            // taken from the map; the row's other fields are kept.
            bean.setIxverixRetailPrice(priceFormat.format(retailPrice));
            newPrices.add(bean);
        }


        try {
            // Save failures are only printed, and an empty list is still passed when no item
            // matched.
            priceDB.savePrices(newPrices);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
