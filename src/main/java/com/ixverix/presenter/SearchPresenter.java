/*
 * Runs wine searches and fetches facet segments through a service call that returns raw JSON,
 * which is parsed with Gson into ResponseSearchWines for a SearchView. prepareSearchRequest builds
 * the shared query map from the account's state, zip code and fulfiller, with fixed fallbacks,
 * plus device data, and SearchPreference segments are merged over it. Category segments are cached
 * with Hawk and reused while the first cached segment has values. Static helpers edit a
 * SearchPreference's segment map, where sorting lives under the "sort" key and maps to a list
 * position.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.UserBean;
import com.ixverix.services.object.SearchPreference;
import com.ixverix.services.request.Request;
import com.ixverix.services.response.ResponseSearchWines;
import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.SearchView;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchPresenter extends BasePresenter<SearchView> {

    /**
     * The sort values map to positions 0 to 4 in getCurrentSortingPosition, in the order listed
     * here.
     */
    public static final String SORT_RELEVANCE = "relevance";
    public static final String SORT_RATING = "rating";
    public static final String SORT_PRICE_LOW = "price_low";
    public static final String SORT_PRICE_HIGH = "price_high";
    public static final String SORT_NAME = "name";
    private static final String SORT_KEY = "sort";
    /**
     * Rebuilt by prepareSearchRequest and by the URL search each time they run.
     */
    private Request request;

    public SearchPresenter(Context context, SearchView view) {
        super(context, view);
    }

    /**
     * The query and then the segments overwrite the defaults, so a "sort" segment such as "rating"
     * is sent as the sort parameter.
     */
    public void searchWines(SearchPreference searchPreference) {
        Map<String, String> queryParam = prepareSearchRequest();
        queryParam.put("query",searchPreference.getQuery());
        queryParam.putAll(searchPreference.getSegments());
        Call<String> call = service.searchWines(queryParam);
        handleSearchWineCall(call);

    }

    /**
     * The URL is passed to the service as it is, and no default parameter map is added.
     */
    public void searchWines(String url) {
        request = new Request(context);
        Call<String> call = service.searchWines(url);
        handleSearchWineCall(call);
    }

    private void handleSearchWineCall(Call<String> call) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(getString(R.string.common_error_msg));
                    return;
                } else {
                    String body = response.body();
                    Gson gson = new Gson();
                    ResponseSearchWines responseSearchWines = gson.fromJson(body,ResponseSearchWines.class);



                    view.onResponse(responseSearchWines);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                view.onFailure(getString(R.string.error_connection));
            }
        });
    }

    /**
     * The cache counts as usable only if the list is non-empty and its first segment is non-null
     * with a non-empty value list. Otherwise an empty fallback list is passed to the request.
     */
    public void getBottleCategories() {
        String key = "CATEGORIES";
        List<Segment> segmentList = Hawk.get(key);
        if (segmentList != null && !segmentList.isEmpty() && segmentList.get(0) != null && segmentList.get(0).getValues() != null && !segmentList.get(0).getValues().isEmpty()) {
            view.setSegments(segmentList);
        } else {
            segmentList = new ArrayList<>();
            Map<String, String> queryParam = prepareSearchRequest();
            Utils.log("params : " + queryParam);
            Call<String> call = service.searchWines(queryParam);
            handleGetSegmentCall(call, segmentList, key);
            Utils.log("getBottleCategories--1");
        }
    }

    /**
     * Results are stored under "GENERAL_SEGMENT" but never read back here, so every call goes to
     * the network.
     */
    public void getSegments(SearchPreference searchPreference) {
        Map<String, String> queryParam = prepareSearchRequest();
        queryParam.putAll(searchPreference.getSegments());
        Call<String> call = service.searchWines(queryParam);
        handleGetSegmentCall(call, new ArrayList<>(), "GENERAL_SEGMENT");
    }

    /**
     * On an HTTP error or a parse error, the view gets the fallback list. On a network failure, it
     * gets the fallback only if non-empty, and since both callers pass empty lists, an error
     * message is shown instead.
     */
    private void handleGetSegmentCall(Call<String> call, List<Segment> segmentList, String key) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.setSegments(segmentList);
                    return;
                } else {
                    String body = response.body();
                    try {
                        Gson gson = new Gson();
                        ResponseSearchWines responseSearchWines = gson.fromJson(body, ResponseSearchWines.class);
                        // Parsed segments are cached under the given key before the view gets
                        // them, so later getBottleCategories calls can use the cache.
                        Hawk.put(key, responseSearchWines.getSegments());
                        view.setSegments(responseSearchWines.getSegments());
                    } catch (Exception e) {
                        view.setSegments(segmentList);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (segmentList.size() > 0) {
                    view.setSegments(segmentList);
                } else {
                    view.onFailure(getString(R.string.error_connection));
                }
            }
        });
    }

    /**
     * Supplies the common parameters for every search. A null state code is replaced by a fixed
     * code, and the zip code and fulfiller id get fixed defaults when the account has none. A
     * non-numeric fulfiller id makes Integer.parseInt throw NumberFormatException.
     */
    private Map<String, String> prepareSearchRequest() {
        String ship_to_state = "";
        request = new Request(context);
        ship_to_state = IxverixAccount.getInstance(context).currentStateCode();
        if (ship_to_state == null) {
            ship_to_state = "MA";
        }
        String shopping_zipcode = "00000";
        UserBean userBean = IxverixAccount.getInstance(context).getCurrentUser();
        if (userBean != null && userBean.getShopping_zipcode() != null) {
            shopping_zipcode = userBean.getShopping_zipcode();
        }
        int fulfillerId = 199;
        Fulfiller fulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
        if (fulfiller != null) {
            fulfillerId = Integer.parseInt(fulfiller.getId());
        }

        Map<String,String> param = new HashMap<>();
        // The empty query is the default for segment requests; searchWines overwrites it.
        param.put("query","");
        param.put("ship_to_state",ship_to_state);
        param.put("shopping_zipcode",shopping_zipcode);
        param.put("faceted","true");
        param.put("fulfiller_id", ""+fulfillerId);
        param.put("device_id",request.getDeviceId());
        param.put("prod",request.getProd());
        param.put("version",""+request.getVersion());

        return param;
    }


    /**
     * Current Sorting of wine result, default by Relevance
     *
     */
    public static String getCurrentSorting(SearchPreference searchPreference){
        // The stored value is returned as it is, so an unknown value passes through and later maps
        // to position 0.
        String sort = SORT_RELEVANCE;
        Set<Map.Entry<String, String>> segmentSet = searchPreference.getSegments().entrySet();
        for(Map.Entry<String,String> me:segmentSet){
            if (me.getKey().equals(SORT_KEY)){
                sort = me.getValue();
                break;
            }
        }
        return sort;
    }
    /**
     * For example, a "price_high" sort gives position 3, and no sort entry gives 0 for relevance.
     */
    public static int getCurrentSortingPosition(SearchPreference searchPreference){
        int pos;
        String sort = getCurrentSorting(searchPreference);
        switch (sort){
            case SORT_RATING :
                pos = 1;
                break;
            case SORT_PRICE_LOW :
                pos = 2;
                break;
            case SORT_PRICE_HIGH :
                pos = 3;
                break;
            case SORT_NAME :
                pos = 4;
                break;
            default:
                pos = 0;
        }
        return pos;
    }


    /**
     * Methods for changing SearchPreference inside a preference class without dependencies
     */


    public  static void addSegmentPreference(SearchPreference searchPreference, Segment key, SegmentValue value){
        // The segment's name becomes the parameter key and the chosen value its value.
        searchPreference.addSegment(key.getName(),value.getValue());
    }

    public  static void addSegmentPreference(SearchPreference searchPreference, String key, String value){
        searchPreference.addSegment(key,value);
    }

    /**
     * Removal is by segment name, so every value stored under that name goes.
     */
    public static void removeSegmentPreference(SearchPreference searchPreference, Segment key){
        searchPreference.getSegments().remove(key.getName());
    }

    /**
     * Sorting is stored as an ordinary segment, so searchWines sends it with the other segment
     * parameters.
     */
    public static void addSortingPreference(SearchPreference searchPreference, String value){
        searchPreference.addSegment(SORT_KEY,value);
    }

    public static void setQueryPreference(SearchPreference searchPreference,String query){
        // Only this helper checks for a null preference; the others dereference it directly.
        if (searchPreference != null)
            searchPreference.setQuery(query);
    }

    public static SearchPreference getPreference(){
        // Hawk returns null when nothing is stored under the key.
        return Hawk.get(SearchPreference.KEY);
    }
    public static void clearPreference(){
    }
    public static void clearPreference(String keyName){
        new SearchPreference(keyName);
    }
    /**
     * Removes each segment's name from the preference, then empties the passed list itself, so the
     * caller's list is changed too.
     */
    public static void clearFilters(SearchPreference searchPreference,List<Segment> segments){
        for (Segment segment:segments){
            searchPreference.getSegments().remove(segment.getName());
        }
        segments.clear();
    }
}
