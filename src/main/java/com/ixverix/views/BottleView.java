/*
 * Receives one fetched bottle, or a message when fetching it failed.
 */
package com.ixverix.views;

import com.ixverix.bean.Bottle;

public interface BottleView {
    void setBottle(Bottle bottle);
    void onFailureGetBottle(String msg);
}
