/*
 * View that receives a list of T items, plus failures through BaseView.
 */
package com.ixverix.views;

import java.util.List;

public interface BaseListView<T> extends BaseView {
    void setWineVenues(List<T> wineVenues);
}
