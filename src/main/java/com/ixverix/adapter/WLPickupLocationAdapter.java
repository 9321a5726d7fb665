/*
 * Lists pickup locations (Fulfiller objects) in a RecyclerView and marks the one whose id matches
 * the current pickup id with a check image. Each bound row shows the name and a city-plus-distance
 * line. Its info icon opens a full-screen location info dialog, and a row tap is reported to the
 * OnItemClickListener supplied by the owner. The adapter stores the fragment manager, list,
 * selected id and listener and passes them into every bind call, so changes made through the
 * setters reach a row only when it is rebound.
 */
package com.ixverix.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.bean.Fulfiller;
import com.ixverix.fragment.WLBagPickupLocationInfoDialogFragment;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.List;

public class WLPickupLocationAdapter extends RecyclerView.Adapter<WLPickupLocationAdapter.PickupLocationViewHolder> {

    private FragmentManager fm;
    private List<Fulfiller> fulfillers;
    private OnItemClickListener listener;
    private String currentPickupId;

    public WLPickupLocationAdapter(FragmentManager fm, List<Fulfiller> fulfillers, String currentPickupId, OnItemClickListener listener){
        this.fm = fm;
        this.fulfillers = fulfillers;
        this.currentPickupId  = currentPickupId;
        this.listener = listener;
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller must call a
     * notify method for visible rows to redraw.
     */
    public void setFulfillers(List<Fulfiller> fulfillers) {
        this.fulfillers = fulfillers;
    }

    /**
     * Only stored here; visible rows keep their old check mark until they are rebound, for example
     * after notifyDataSetChanged.
     */
    public void setSelectedFulfillerId(String selectedFulfillerId) {
        this.currentPickupId = selectedFulfillerId;
    }

    @Override
    public WLPickupLocationAdapter.PickupLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wl_row_bag_pickup_locations, parent, false);

        return new WLPickupLocationAdapter.PickupLocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PickupLocationViewHolder holder, int position) {
        holder.bind(fm, fulfillers.get(position), currentPickupId, listener);
    }

    @Override
    public int getItemCount() {
        return fulfillers.size();
    }

    public interface OnItemClickListener {
        public void onItemClick(Fulfiller fulfiller);
    }

    static class PickupLocationViewHolder extends RecyclerView.ViewHolder {
        TextView textStoreName, textStoreAddress;
        ImageView imageI;
        ImageView imageV;

        public PickupLocationViewHolder(View v) {
            super(v);
            textStoreName = (TextView) v.findViewById(R.id.textStoreName);
            textStoreAddress = (TextView) v.findViewById(R.id.textStoreAddress);
            imageV = (ImageView) v.findViewById(R.id.imageV);
            imageI = (ImageView) v.findViewById(R.id.imageI);
        }

        void bind(final FragmentManager fm, final Fulfiller fulfiller, String currentPickupId, final OnItemClickListener listener) {

            imageI.setOnClickListener(new View.OnClickListener() {
                WLBagPickupLocationInfoDialogFragment fragment;

                @Override
                public void onClick(View v) {
                    // Reuses any dialog already registered under the PickupLocationInfo tag
                    // instead of creating a new one, and calls show only when that instance is not
                    // already added, so a tap while the dialog is open adds no second copy.
                    fragment = (WLBagPickupLocationInfoDialogFragment) fm.findFragmentByTag("PickupLocationInfo");
                    if (fragment == null) {
                        fragment = WLBagPickupLocationInfoDialogFragment.newInstance(fulfiller);
                        fragment.setStyle(WLBagPickupLocationInfoDialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                    }

                    if (!fragment.isAdded() && !fragment.isVisible()) {
                        fragment.show(fm, "PickupLocationInfo");
                    }

                }
            });

            textStoreName.setText(fulfiller.getName());
            // A blank distance is shown as 0. Otherwise the string is parsed, and a non-numeric
            // value throws NumberFormatException. For example, "3.14159" becomes "3.14" through
            // %.2f before it goes into pickup_city_distance with the city.
            double distance = 0;
            String rawDistance = fulfiller.getDistance();
            if (!StringUtils.isBlank(rawDistance)) {
                distance = Double.parseDouble(rawDistance);
            }
            textStoreAddress.setText(itemView.getContext().getString(R.string.pickup_city_distance, fulfiller.getCity(), String.format("%.2f", distance)));

            // Only the row whose id equals currentPickupId shows imageV. GONE is set explicitly in
            // every other case because a recycled holder may still be showing the check from an
            // earlier row.
            if (fulfiller.getId().equals(currentPickupId)) {
                imageV.setVisibility(View.VISIBLE);
            } else {
                imageV.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(fulfiller);
                }
            });

        }

    }

}
