/*
 * Receives the list of fulfillers, with failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.Fulfiller;

import java.util.List;

public interface FulfillerView extends BaseView {
    void setFulfillers(List<Fulfiller> fulfillerList);
}
