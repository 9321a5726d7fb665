/*
 * Receives venues as an ArrayList, with failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.Venues;

import java.util.ArrayList;

public interface VenuesView extends BaseView {
    void setVenues(ArrayList<Venues> venuesArrayList);
}
