/*
 * Builds the share text "Enjoying …" for a bottle and puts a bottle's message, link and label
 * picture into a Bundle of Facebook share parameters.
 */
package com.ixverix.social;

import android.app.Activity;
import android.os.Bundle;

import com.ixverix.bean.Bottle;

public class SocialSharingMessages {
    public static String shareMessageForBottle(Bottle bottle) {
        String tweetText = unTrimmedShareMessageForBottle(bottle);
        // Text longer than 106 characters is cut to 102 and gets "..." appended. Example: a
        // 120-character message becomes 105 characters, while a 106-character one is kept whole.
        if (tweetText.length() > 106) {
            tweetText = tweetText.substring(0, 102);
            tweetText = tweetText + "...";
        }
        return tweetText;
    }

    public static String unTrimmedShareMessageForBottle(Bottle bottle) {
        String shareText;
        // The wine name is used only when it is non-null and non-empty; otherwise the grape and
        // winery are used.
        if (bottle != null && bottle.getWine_name() != null && bottle.getWine_name().length() > 0) {
            shareText = "Enjoying " + bottle.getWine_name();
        } else {
            // Without a wine name, the grape and winery name are joined with a space between
            // them.
            shareText = "Enjoying " + bottle.getGrape() + " " + bottle.getWinery_name();
        }
        return shareText;
    }

    public static void shareBottleViaFacebook(final Bottle bottle, Activity ctx) {
        final Bundle bundle = new Bundle();
        bundle.putString("message", shareMessageForBottle(bottle));
        String bottleUrl = bottle.getBottle_url();
        String bottle_lable = bottle.getLabel();
        bundle.putString("message", shareMessageForBottle(bottle));
        // Link and picture are added only when the bottle has a non-empty URL or label.
        if (bottleUrl != null && bottleUrl.length() > 0) {
            bundle.putString("link", bottleUrl);
        }

        if (bottle_lable != null && bottle_lable.length() > 0) {
            bundle.putString("picture", bottle_lable);
        }
    }
}
