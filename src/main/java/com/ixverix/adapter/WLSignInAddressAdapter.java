package com.ixverix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adapter for address search subtask allthat displays a list of search results for user-entry based address search subtask of sign-in
 * based on the Google Places API.
 */
public class WLSignInAddressAdapter extends RecyclerView.Adapter<WLSignInAddressAdapter.PickupLocationViewHolder>
                      implements Filterable {

    private List<AppAddress> appAddressResults;

    private GoogleApiClient googleApiClient;

    private LatLngBounds bounds;

    private AutocompleteFilter placeFilter;

    private PickAddressListener listener;

    private Context context;

    private IxverixAccount ixverixAccount;

    public WLSignInAddressAdapter(List<AppAddress> searchResults,
                           GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter
    , Context context, PickAddressListener listener) {
        this.appAddressResults = searchResults;
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.placeFilter = filter;
        this.listener = listener;
        this.context = context;

        ixverixAccount = IxverixAccount.getInstance(context);
    }


    /**
     * Helper method to clear the adapter's data and update result differently
     */
    private void setAppAddressResults(List<AppAddress> appAddressResults) {
        // The list is refilled in place rather than swapped, so the adapter keeps the list object
        // it already holds; a null on either side leaves it unchanged.
        if (this.appAddressResults != null && appAddressResults != null) {
            this.appAddressResults.clear();
            this.appAddressResults.addAll(appAddressResults);
        }
    }

    /**
     * Clear the result set from the adapter.
     */
    public void clear() {
        if (appAddressResults != null) {
            // The old size is read before clearing, so the removal notice covers every row that
            // was on screen.
            int size = getItemCount();
            appAddressResults.clear();
            notifyItemRangeRemoved(0, size);

            // Every string contains the empty string, so after a clear all saved and previously
            // used addresses are shown again.
            addPreviousAddressToSearchResults(appAddressResults, "");
            notifyItemRangeInserted(0, getItemCount());
        }
    }

    /**
     * Appends local matches to results in a fixed order: saved addresses (type 1), then previously
     * used ones (type 2). Matching is a case-insensitive substring test on the full text. The
     * constraint must not be null. The type is set on the objects the account returns, not on copies.
     */
    public void addPreviousAddressToSearchResults (List<AppAddress> results, CharSequence constraint){
        if(results != null){
            ArrayList<AppAddress> previousAddress = ixverixAccount.getPreviousAddresses();

            ArrayList<AppAddress> appAddresses = ixverixAccount.getShippingAddresses();

            AppAddress shippingAddress = ixverixAccount.getShippingAddress();

            //check if shipping address is not empty
            if(StringUtils.isBlank(shippingAddress.getStreetAddress1Str())){
                shippingAddress = null;
            }

            // The single shipping address is only considered when there is no list of shipping
            // addresses.
            if(appAddresses != null && !appAddresses.isEmpty()){
                for(AppAddress appAddress : appAddresses){
                    //check if the result address contains the constraint value
                    if(appAddress.getPredictionFullText().toLowerCase().contains(constraint.toString().toLowerCase())){
                        //set it as saved address
                        appAddress.setType(1);
                        results.add(appAddress);
                    }
                }
            }else if(shippingAddress != null) {
                if (shippingAddress.getPredictionFullText().toLowerCase().contains(constraint.toString().toLowerCase())) {
                    shippingAddress.setType(1);
                    results.add(shippingAddress);
                }
            }


            if(previousAddress != null && !previousAddress.isEmpty()){
                for(AppAddress appAddress : previousAddress){
                    if(appAddress.getPredictionFullText().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        //set it as previously used address
                        appAddress.setType(2);
                        results.add(appAddress);
                    }
                }
            }


        }
    }





    /**
     * Set the bounds for restricting the autocomplete query.
     */
    public void setBounds(LatLngBounds bounds) {
        // Takes effect on the next autocomplete query only.
        this.bounds = bounds;
    }

    @Override
    public PickupLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_signin_address, parent, false);
        return new PickupLocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PickupLocationViewHolder holder, int position) {
        holder.bind(appAddressResults.get(position), listener);
    }


    @Override
    public int getItemCount() {
        return appAddressResults.size();
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint returns an empty result with count 0, so publishResults falls
                // back to clear(). The rows shown are left alone here, off the UI thread; a null
                // list from getAutocomplete republishes them.
                if(constraint != null){
                    List<AppAddress> found = getAutocomplete(constraint);
                    results.values = found;
                    results.count = found != null ? found.size() : getItemCount();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The rows found off the UI thread replace the shown ones here; a null list leaves
                // them as they are. The listener hears the count before the list is refreshed.
                if (results != null && results.count > 0) {
                    setAppAddressResults((List<AppAddress>) results.values);
                }
                listener.onReceivePredictions(results == null ? 0 : results.count);

                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // No predictions and no local matches still leaves the saved and previous
                    // addresses in the list.
                    clear();
                }
            }
        };
    }

    /**
     * Submits an autocomplete query to the Google Places API and returns the local matches and
     * predictions in a new list, or null when the query did not run or failed.
     */
    private List<AppAddress> getAutocomplete(CharSequence constraint) {
        // When the client is not connected the list is left as it was, so the filter republishes
        // the previous results.
        if (googleApiClient.isConnected()) {
            Utils.log( "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint.toString(),
                            bounds, placeFilter);

            // This method should have been called off the main UI thread. Block and wait for at most
            // 60s for a result from the API.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Utils.loge("Error getting autocomplete prediction API call: " + status.toString());
                // The buffer is released on the failure path too; only the success path reaches
                // the release at the end.
                autocompletePredictions.release();
                return null;
            }

            Utils.log("Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            // Convert the predictions into address items.
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // A fresh list holds the results; publishResults copies it into the shown one. The
            // local matches are added first so they sit above the predictions and take part in
            // the place-id check.
            List<AppAddress> found = new ArrayList<>(autocompletePredictions.getCount());

            addPreviousAddressToSearchResults(found, constraint);

            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();

                // toString drops the style spans, so only plain text is stored.
                AppAddress appAddress = new AppAddress(prediction.getPlaceId(), prediction.getFullText(new StyleSpan(Typeface.NORMAL)).toString(),
                        prediction.getPrimaryText(new StyleSpan(Typeface.BOLD)).toString(),
                        prediction.getSecondaryText(new StyleSpan(Typeface.NORMAL)).toString());

                // A prediction whose place id is already in the list is skipped, so a saved
                // address is not shown twice.
                if(!isHasContainSamePlaceId(found, appAddress)) {
                    found.add(appAddress);
                }
            }

            // Buffer release
            autocompletePredictions.release();
            return found;
        } else {
            Utils.loge("Google API client is not connected for autocomplete query.");
        }
        return null;
    }

    /**
     * Check if current list has same place id with appAddress to be added to the list
     * @param results list to check
     * @param appAddress item to add
     * @return true if contains same place id, otherwise false
     */
    private boolean isHasContainSamePlaceId(List<AppAddress> results, AppAddress appAddress){
        // Entries with a blank place id never count as a match. This is a linear scan over the
        // current results.
        for(AppAddress address : results){
            if(!StringUtils.isBlank(address.getPlaceId())){
                if(address.getPlaceId().equals(appAddress.getPlaceId())){
                    return true;
                }
            }
        }

        return false;
    }

    public AppAddress getItem(int position) {
        return appAddressResults.get(position);
    }

    public interface PickAddressListener{
        void onItemClick(AppAddress appAddress);
        void onReceivePredictions(int count);
    }

    static class PickupLocationViewHolder extends RecyclerView.ViewHolder {
        TextView textFullName;
        TextView textStreet;
        TextView textCityState;
        ImageView imageI;


        PickupLocationViewHolder(View v) {
            super(v);
            textFullName = (TextView) v.findViewById(R.id.textFullName);
            textStreet = (TextView) v.findViewById(R.id.textStreet);
            textCityState = (TextView) v.findViewById(R.id.textCityState);
            imageI = (ImageView) v.findViewById(R.id.imageI);

        }

        void bind(final AppAddress appAddress, final PickAddressListener listener) {

            final String name = appAddress.getFirstNameStr();
            final String street = appAddress.getPredictionPrimaryText();
            final String cityState = appAddress.getPredictionSecondaryText();

            textFullName.setText(name);
            // The name row collapses when there is no name, which is the usual case for plain
            // predictions.
            textFullName.setVisibility(StringUtils.isBlank(name) ? View.GONE : View.VISIBLE);

            textStreet.setText(street);
            textCityState.setText(cityState);

            // 0 is a plain prediction, 1 a saved address, 2 a previously used one. Any other value
            // keeps the icon the recycled view last showed.
            switch (appAddress.getType()){
                case 0:
                    imageI.setImageResource(R.drawable.ic_pin_location);
                    break;
                case 1:
                    imageI.setImageResource(R.drawable.ic_pin_star);
                    break;
                case 2:
                    imageI.setImageResource(R.drawable.ic_prev_used);
                    break;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(appAddress);
                }
            });


        }
    }
}
