/*
 * Shows discover regions as single-text rows using a row layout chosen by the caller. Each row
 * reports the tapped region object, rather than a position, through the adapter's own
 * OnItemClickListener interface. onBindViewHolder hands each holder the region and the listener.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.model.WLDiscoverRegion;
import com.ixverix.tnb.R;

import java.util.List;

public class WLDiscoverRegionAdapter extends RecyclerView.Adapter<WLDiscoverRegionAdapter.DiscoverRegionViewHolder> {

    private List<WLDiscoverRegion> discoverRegions;
    /**
     * Layout resource inflated for every row; it must contain a TextView with id
     * textDiscoverRegion.
     */
    private int rowLayout;
    private OnItemClickListener listener;

    public WLDiscoverRegionAdapter(List<WLDiscoverRegion> discoverRegions, int rowLayout, OnItemClickListener listener) {
        this.discoverRegions = discoverRegions;
        this.rowLayout = rowLayout;
        this.listener = listener;
    }

    @Override
    public DiscoverRegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(rowLayout, parent, false);
        return new DiscoverRegionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DiscoverRegionViewHolder holder, int position) {
        holder.bind(discoverRegions.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return discoverRegions.size();
    }

    /**
     * Static holder, so it gets the listener through bind instead of from the adapter.
     */
    static class DiscoverRegionViewHolder extends RecyclerView.ViewHolder {

        TextView textRegion;

        public DiscoverRegionViewHolder(View v) {
            super(v);
            textRegion = (TextView) v.findViewById(R.id.textDiscoverRegion);
        }

        void bind(final WLDiscoverRegion discoverRegion, final OnItemClickListener listener) {
            textRegion.setText(discoverRegion.getRegion());
            // A new click listener on each bind replaces the previous region's listener when the
            // view is recycled.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(discoverRegion);
                }
            });
        }
    }

    /**
     * Receives the region object of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(WLDiscoverRegion discoverRegion);
    }
}
