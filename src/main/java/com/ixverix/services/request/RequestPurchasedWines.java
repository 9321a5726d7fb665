/*
 * Carries the list of bottle ids for purchased wines along with the device fields.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class RequestPurchasedWines extends Request {

    /**
     * Has no SerializedName, so any serialization uses the field name itself.
     */
    private List<String> bottleIds;

    public RequestPurchasedWines(Context c) {
        super(c);
    }

    public void setBottleIds(List<String> ids) {
        bottleIds = ids;
        Utils.log("***>>> bottle ids : " + ids);
    }

    public List<String> getBottleIds() {
        // Returns a new empty list on null without storing it, so items added to that list are
        // lost.
        if (bottleIds == null) {
            return new ArrayList<String>();
        } else {
            return bottleIds;
        }
    }
}
