/*
 * Maps a curation status string to the six display texts shown for a bottle in the cellar and cork
 * views. It also lists those six slot names, so callers can walk a returned map in a fixed order.
 * Each call builds a new HashMap, so a caller can change its result without affecting later calls.
 * The two methods share no state; they line up only because every recognized status fills exactly
 * the six keys that getCurationKeys returns.
 */
package com.ixverix.utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class CurationTexts {

    /**
     * Compares key against eight status strings with equals, so matching is case-sensitive and a
     * null key throws NullPointerException. An unrecognized key returns an empty map rather than
     * null. Values such as "bottle_name", "bottle_rating" and "bottle_region" are returned as
     * those literal strings, and an empty string marks a slot with no text.
     */
    public static HashMap<String,String> getCurationText(String key){
        HashMap<String, String> curationTexts = new HashMap<>();
        // The price_requested and concierge_requested branches differ only in the status label
        // used for cellar_second_line and cork_price_ribbon.
        if(key.equals("price_requested"))
        {
            curationTexts.put("cellar_first_line", "bottle_name");
            curationTexts.put("cellar_second_line", "Price Requested");
            curationTexts.put("cork_first_line", "bottle_name");
            curationTexts.put("cork_second_line", "bottle_rating");
            curationTexts.put("cork_third_line", "");
            curationTexts.put("cork_price_ribbon", "Price Requested");
        }
        else if(key.equals("concierge_requested"))
        {
            curationTexts.put("cellar_first_line", "bottle_name");
            curationTexts.put("cellar_second_line", "Concierge Requested");
            curationTexts.put("cork_first_line", "bottle_name");
            curationTexts.put("cork_second_line", "bottle_rating");
            curationTexts.put("cork_third_line", "");
            curationTexts.put("cork_price_ribbon", "Concierge Requested");
        }
        else if(key.equals("awaiting_curation"))
        {
            curationTexts.put("cellar_first_line", "Wine awaiting curation");
            curationTexts.put("cellar_second_line", "");
            curationTexts.put("cork_first_line", "Wine awaiting curation");
            curationTexts.put("cork_second_line", "");
            curationTexts.put("cork_third_line", "Your wine has been sent to our curation team. We will notify you when we find your wine");
            curationTexts.put("cork_price_ribbon", "");
        }
        else if(key.equals("unrecognizable"))
        {
            curationTexts.put("cellar_first_line", "Not Recognized");
            curationTexts.put("cellar_second_line", "");
            curationTexts.put("cork_first_line", "Could not identify wine");
            curationTexts.put("cork_second_line", "");
            curationTexts.put("cork_third_line", "We're sorry but we could not identify your wine from the image submitted.");
            curationTexts.put("cork_price_ribbon", "");
        }
        else if(key.equals("not_for_sale"))
        {
            // not_for_sale and resolved share every slot except cork_price_ribbon, which reads
            // "Request Price" only for not_for_sale.
            curationTexts.put("cellar_first_line", "bottle_name");
            curationTexts.put("cellar_second_line", "bottle_region");
            curationTexts.put("cork_first_line", "bottle_name");
            curationTexts.put("cork_second_line", "bottle_rating");
            curationTexts.put("cork_third_line", "");
            curationTexts.put("cork_price_ribbon", "Request Price");
        }
        else if(key.equals("resolved"))
        {
            curationTexts.put("cellar_first_line", "bottle_name");
            curationTexts.put("cellar_second_line", "bottle_region");
            curationTexts.put("cork_first_line", "bottle_name");
            curationTexts.put("cork_second_line", "bottle_rating");
            curationTexts.put("cork_third_line", "");
            curationTexts.put("cork_price_ribbon", "");
        }
        else if(key.equals("scan_failed"))
        {
            // scan_failed is the only status that fills all six slots with non-empty text.
            curationTexts.put("cellar_first_line", "Not Recognized");
            curationTexts.put("cellar_second_line", "Wine awaiting curation");
            curationTexts.put("cork_first_line", "Wine Not Recognized");
            curationTexts.put("cork_second_line", "Submitted for manual matching");
            curationTexts.put("cork_third_line", "Your wine has been sent to our curation team. We will notify you when we find your wine");
            curationTexts.put("cork_price_ribbon", "Request Price");
        }
        else if(key.equals("offline_search"))
        {
            curationTexts.put("cellar_first_line", "Wine awaiting match");
            curationTexts.put("cellar_second_line", "Your offline search will be manually match");
            curationTexts.put("cork_first_line", "Wine awaiting match");
            curationTexts.put("cork_second_line", "");
            curationTexts.put("cork_third_line", "Your offline search will be manually match");
            curationTexts.put("cork_price_ribbon", "");
        }
        return curationTexts;
    }

    /**
     * Returns a new list of the six slot names in a fixed order. For example, reading
     * getCurationText("resolved") in this order yields bottle_name, bottle_region, bottle_name,
     * bottle_rating, then two empty strings.
     */
    public static ArrayList<String> getCurationKeys(){
        ArrayList<String> curationKeys = new ArrayList<>();
        curationKeys.add("cellar_first_line");
        curationKeys.add("cellar_second_line");
        curationKeys.add("cork_first_line");
        curationKeys.add("cork_second_line");
        curationKeys.add("cork_third_line");
        curationKeys.add("cork_price_ribbon");
        return curationKeys;
    }
}
