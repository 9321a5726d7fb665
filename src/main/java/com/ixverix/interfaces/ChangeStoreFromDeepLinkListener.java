/*
 * The two outcomes of changing store from a deep link: an active Fulfiller passed with its
 * WLDeeplink, or inactive.
 */
package com.ixverix.interfaces;

import com.ixverix.bean.Fulfiller;
import com.ixverix.model.WLDeeplink;

public interface ChangeStoreFromDeepLinkListener {
    void onDeepLinkFulfillerActive(Fulfiller fulfiller, WLDeeplink wlDeepLink);
    void onFulfillerInactive();
}
