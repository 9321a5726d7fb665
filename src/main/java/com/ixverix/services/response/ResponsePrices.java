/*
 * Gson answer whose JSON bottles array is read into PriceBean prices, next to the status and error
 * keys inherited from Resp.
 */
package com.ixverix.services.response;

import com.ixverix.bean.PriceBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponsePrices extends Resp{

    @SerializedName("bottles")
    private List<PriceBean> prices;

    public List<PriceBean> getPrices() {
        return prices;
    }
}
