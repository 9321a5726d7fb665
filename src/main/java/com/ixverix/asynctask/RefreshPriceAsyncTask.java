/*
 * Copies prices from stored vintages onto the given bottles, changing them in place on a
 * background thread. For each bottle, the first vintage found for its wine id supplies the retail
 * price. For a bottle whose curation state is resolved, it also supplies a display price formatted
 * with a "$" symbol. Progress is published with the bottle's index.
 */
package com.ixverix.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.ixverix.bean.Bottle;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLVintage;

import java.util.List;

public class RefreshPriceAsyncTask extends AsyncTask<Void, Integer, Boolean>
{
    private List<Bottle> bottles;
    private Context context;
    public RefreshPriceAsyncTask(Context context, List<Bottle> bottles)
    {
        this.bottles = bottles;
        this.context = context;
    }
 
    @Override
    protected Boolean doInBackground(Void... btls)
    {
        try{
        for (int i = 0; i < bottles.size(); i++) {
            Bottle b = bottles.get(i);
            List<WLVintage> vintages = VintageDbUtils.getVintagesForWine(context, b.getWine_id());
            if (vintages != null && !vintages.isEmpty()) {
                WLVintage v = vintages.get(0);
                b.setIxverix_retail_price(v.getPrice());
                if(b.isCurationState_Resolved()){
                	b.setDisplayPrice(v.getDisplayPrice("$", false));
                }
                
            }
            publishProgress(i);
        }
        }catch(Exception e){}
        return true;
    }
}
