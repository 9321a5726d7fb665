// Stand-in for the legacy Places API's PlaceBuffer: the places found by a lookup.
package com.google.android.gms.location.places;

import java.util.List;

public class PlaceBuffer {
    private final List<Place> places;

    public PlaceBuffer(List<Place> places) {
        this.places = places;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int position) {
        return places.get(position);
    }

    public void release() {
    }
}
