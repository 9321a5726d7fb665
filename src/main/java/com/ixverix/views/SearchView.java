/*
 * Receives a wine search response and a list of segments, with failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.services.response.ResponseSearchWines;
import com.ixverix.services.response.Segment;

import java.util.List;

public interface SearchView extends BaseView {
    void onResponse(ResponseSearchWines mResponseSearch);

    void setSegments(List<Segment> segments);
}
