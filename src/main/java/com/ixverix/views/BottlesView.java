/*
 * Receives a list of bottles, with failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.Bottle;

import java.util.List;

public interface BottlesView extends BaseView {
    void setBottles(List<Bottle> bottles);
}
