/*
 * Loads the Discover page, either from a copy cached in Hawk or from the server, and turns its
 * components into fragments. getPage reads the cache once into a field and serves a cached page
 * directly unless an update is requested. A failed refresh falls back to that cached page.
 * Requests carry the fulfiller id, the shopping zip code and the shipping coordinates, each with
 * its own fallback. The view's onResponse flag is true only for a page just fetched from the
 * server.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.UserBean;
import com.ixverix.fragment.WLDiscoverCollectionFragment;
import com.ixverix.fragment.WLDiscoverFeaturedFragment;
import com.ixverix.fragment.WLDiscoverFilterFragment;
import com.ixverix.fragment.WLDiscoverRecommendFragment;
import com.ixverix.fragment.WLDiscoverWebFragment;
import com.ixverix.services.object.Component;
import com.ixverix.services.object.DiscoverPage;
import com.ixverix.services.request.Request;
import com.ixverix.tnb.R;
import com.ixverix.views.DiscoverView;
import com.orhanobut.hawk.Hawk;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscoverPresenter extends BasePresenter<DiscoverView> {
    /**
     * In-memory copy of the cached page; it is loaded lazily and replaced after each successful
     * fetch.
     */
    private DiscoverPage page = null;

    public DiscoverPresenter(Context context, DiscoverView view) {
        super(context, view);
    }

    public void getPage(boolean withUpdate) {
        // Hawk is read only while the field is empty, so after the first load the field is used.
        if (page == null) {
            page = Hawk.get("spirited_belmont_discover_page");
        }

        // With a cached page and withUpdate false, the view gets the page at once with flag false
        // and no request is sent; with no cache, a request is sent whatever withUpdate is.
        if (page != null && !withUpdate) {
            view.onResponse(page, false);
        } else {
            Request request = new Request(context);
            // Stays 0 when neither a current nor a saved fulfiller is available, and 0 is then
            // sent.
            Integer fulfiller_id = 0;
            Fulfiller currentFulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
            if (currentFulfiller != null){
                // parseInt throws NumberFormatException for a non-numeric id. The current
                // fulfiller is saved so that later calls without one can reuse it.
                fulfiller_id = Integer.parseInt(currentFulfiller.getId());
                Hawk.put("EXTRA_FULFILLER", currentFulfiller);
            }

            // Also runs when the current fulfiller's id parses to 0, in which case the copy just
            // saved is read back.
            if (fulfiller_id==0){
                Fulfiller ft = Hawk.get("EXTRA_FULFILLER");
                if (ft != null) {
                    fulfiller_id = Integer.valueOf(ft.getId());
                }
            }

            // Default sent when there is no user or no shopping zip code.
            String zipcode = "00000";
            UserBean user = IxverixAccount.getInstance(context).getCurrentUser();
            if(user != null && user.getShopping_zipcode() != null){
                zipcode = user.getShopping_zipcode();
            }

            String longitude = null;
            String latitude = null;

            // The shipping address is preferred, and the selected shipping address is used only
            // when it is null; missing coordinates are sent as null.
            AppAddress appAddress = IxverixAccount.getInstance(context).getShippingAddress();
            if(null == appAddress){
                appAddress = IxverixAccount.getInstance(context).getSelectedShippingAddress();
            }
            if (appAddress != null){
                longitude = appAddress.getLongitude()==null ?null : String.valueOf(appAddress.getLongitude());
                latitude = appAddress.getLatitude()==null ?null : String.valueOf(appAddress.getLatitude());
            }

            Call<DiscoverPage> call = service.getDiscoverPage(fulfiller_id,
                    zipcode, longitude, latitude, request.getDeviceId(), request.getProd(), request.getVersion());

            call.enqueue(new Callback<DiscoverPage>() {
                @Override
                public void onResponse(Call<DiscoverPage> call, retrofit2.Response<DiscoverPage> response) {
                    // HTTP errors and network failures both fall back to the in-memory page with
                    // flag false, and report an error only when no page is held.
                    if (!response.isSuccessful()) {
                        if (page != null) {
                            view.onResponse(page, false);
                        } else {
                            view.onFailure(getString(R.string.common_error_msg));
                        }
                    } else {
                        DiscoverPage body = response.body();
                        // The old cached page is replaced by the fresh one, and the page field
                        // is updated too.
                        Hawk.delete("spirited_belmont_discover_page");
                        Hawk.put("spirited_belmont_discover_page", body);
                        page = body;

                        view.onResponse(body, true);
                        // The storefront refresh flag is cleared only after a successful fetch.
                        IxverixAccount.getInstance(context).setIsStoreFrontShouldRefresh(false);
                    }
                }

                @Override
                public void onFailure(Call<DiscoverPage> call, Throwable t) {
                    if (page != null) {
                        view.onResponse(page, false);
                    } else {
                        view.onFailure(getString(R.string.error_connection));
                    }
                }
            });
        }
    }

    /**
     * Replaces the list's contents with one fragment per recognised component, in component order;
     * unknown types add nothing.
     */
    public void setFragmentsFromPage(List<Fragment> discoverFragments, DiscoverPage page) {
        discoverFragments.clear();
        for (Component component : page.getComponents()) {
            Fragment fragment = null;

            switch (component.getType()) {
                case "html_content":
                    WLDiscoverWebFragment webFragment = new WLDiscoverWebFragment();
                    webFragment.setHtml(component.getHtml(), component.getHeight());
                    fragment = webFragment;
                    break;
                case "filter_link_set":
                    // Only category filter sets become fragments; getKey() is dereferenced, so it
                    // must not be null for this type.
                    if (component.getKey().equals("category")) {
                        WLDiscoverFilterFragment filterFragment = new WLDiscoverFilterFragment();
                        filterFragment.setFilters(component.getLinks(), component.getKey());
                        fragment = filterFragment;
                    }
                    break;
                case "collection_link":
                    WLDiscoverCollectionFragment collectionFragment = new WLDiscoverCollectionFragment();
                    collectionFragment.setComponent(component);
                    fragment = collectionFragment;
                    break;
                case "recommendation_list":
                    WLDiscoverRecommendFragment fm = new WLDiscoverRecommendFragment();
                    fm.setRecommendation(component.getDescription(), component.getBottles());
                    fragment = fm;
                    break;
                case "featured_item":
                    WLDiscoverFeaturedFragment featuredFragment = new WLDiscoverFeaturedFragment();
                    featuredFragment.setComponent(component);
                    fragment = featuredFragment;
                    break;
                default:
                    break;
            }
            if (fragment!=null)
                discoverFragments.add(fragment);
        }
    }
}
