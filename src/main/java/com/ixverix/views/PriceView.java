/*
 * Reports a price fetch as it runs: each updated bottle, then completion or failure.
 */
package com.ixverix.views;

import com.ixverix.bean.Bottle;

public interface PriceView {
    void priceFetchUpdated(Bottle bottle);

    void priceFetchFinished();

    void priceFetchFailed();
}
