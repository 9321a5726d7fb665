/*
 * Lists search filters (WLSearchFilter items) in a row layout chosen by the caller, with each row
 * showing the filter's icon, its property name and its current value. The adapter stores the
 * context and listener and passes them to every bind. A row tap hands the bound WLSearchFilter
 * itself, not a position, to the adapter's own OnItemClickListener.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.model.WLSearchFilter;
import com.ixverix.tnb.R;

import java.util.List;

public class WLSearchFilterAdapter extends RecyclerView.Adapter<WLSearchFilterAdapter.SearchFilterViewHolder> {

    /**
     * Used only to resolve the grey color resource for the value text.
     */
    private Context context;
    private List<WLSearchFilter> searchFilters;
    private OnItemClickListener listener;
    private int rowLayout;

    public WLSearchFilterAdapter(Context context, List<WLSearchFilter> searchFilters, int rowLayout, OnItemClickListener listener) {
        this.context = context;
        this.searchFilters = searchFilters;
        this.rowLayout = rowLayout;
        this.listener = listener;
    }

    @Override
    public WLSearchFilterAdapter.SearchFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(rowLayout, parent, false);

        return new WLSearchFilterAdapter.SearchFilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchFilterViewHolder holder, int position) {
        holder.bind(context, searchFilters.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return searchFilters.size();
    }

    public interface OnItemClickListener {
        public void onItemClick(WLSearchFilter searchFilter);
    }

    /**
     * Whatever layout is passed to the adapter must contain imageFilter, textFilter and textValue
     * views, because bind writes to all three without checking for null.
     */
    static class SearchFilterViewHolder extends RecyclerView.ViewHolder {
        ImageView imageFilter;
        TextView textFilter, textValue;

        public SearchFilterViewHolder(View v) {
            super(v);
            imageFilter = (ImageView) v.findViewById(R.id.imageFilter);
            textFilter = (TextView) v.findViewById(R.id.textFilter);
            textValue = (TextView) v.findViewById(R.id.textValue);
        }

        void bind(Context context, final WLSearchFilter searchFilter, final OnItemClickListener listener) {
            imageFilter.setImageResource(searchFilter.getImageFilter());
            textFilter.setText(searchFilter.getProperty().getName());

            textValue.setText(searchFilter.getProperty().getValue());
            // The color is set on every bind, so each row's value text ends up grey whatever the
            // layout declares.
            textValue.setTextColor(ContextCompat.getColor(context,R.color.grey));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(searchFilter);
                }
            });

        }
    }
}
