/*
 * BaseListView specialised to WineVenue, so setWineVenues takes WineVenue items.
 */
package com.ixverix.views;

import com.ixverix.bean.WineVenue;

public interface WineVenuesView extends BaseListView<WineVenue> {
}
