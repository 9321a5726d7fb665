/*
 * Receives a discover page, flagged when it came from a swipe call.
 */
package com.ixverix.views;

import com.ixverix.services.object.DiscoverPage;

public interface DiscoverView extends BaseView{
    void onResponse(DiscoverPage discoverPage, boolean isSwipeCall);
}
