/*
 * Shows search suggestion strings, one wl_row_search_suggestion row per string. A row tap reports
 * the position the row was last bound at to the OnItemClickListener. The listener is optional, and
 * when it is absent taps do nothing.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.tnb.R;

import java.util.List;

/**
 * Assigns ordinal values to each item in the list
 * View holder's bind method takes in the ordinal value
 * <p>When a view is clicked, listener.onItemClick is called which contains
 * the view holder's position (same as the ordinal value)</p>
 */
public class WLSearchSuggestionAdapter extends RecyclerView.Adapter<WLSearchSuggestionAdapter.SearchCategoryViewHolder> {

    private static final int ROW_LAYOUT = R.layout.wl_row_search_suggestion;

    /**
     * Kept by reference with no setter, so updating the suggestions means changing this list, or
     * building a new adapter, and then notifying the RecyclerView.
     */
    private List<String> list;
    private OnItemClickListener listener;

    public WLSearchSuggestionAdapter (List<String> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SearchCategoryViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public WLSearchSuggestionAdapter.SearchCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ROW_LAYOUT, parent, false);

        return new WLSearchSuggestionAdapter.SearchCategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class SearchCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView textName;

        SearchCategoryViewHolder(View v) {
            super(v);

            textName = (TextView) v.findViewById(R.id.textName);

        }

        void bind(final int position) {
            // The listener receives the position captured here, which stays the row's bind-time
            // index until the row is bound again.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position);
                }
            });

            String data = list.get(position);
            textName.setText(data);
        }

    }
}
