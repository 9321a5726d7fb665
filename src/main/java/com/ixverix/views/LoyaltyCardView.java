/*
 * Receives the loyalty card once it is set, with failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.LoyaltyCard;

public interface LoyaltyCardView extends BaseView {
    void onLoyaltyCardSet(LoyaltyCard loyaltyCard);
}
