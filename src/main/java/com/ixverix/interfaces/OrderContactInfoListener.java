package com.ixverix.interfaces;

import com.ixverix.model.WLContactInfo;

/**
 * Interface to manage callback for contact info in order checkout
 */

public interface OrderContactInfoListener {
    /**
     * Receives the saved contact info as a WLContactInfo.
     */
    void onContactInfoSaved(WLContactInfo wlContactInfo);
}
