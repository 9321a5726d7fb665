/*
 * Lists search segments (filter groups), each showing the segment's display name, its selected
 * value and an optional icon. Items are cast to Segment in bind despite the generic T, so the list
 * must hold Segment objects. A tap passes the bound position to the shared OnItemClickListener.
 * setValueEnabled controls whether selected values appear on rows bound after the call.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.services.response.Segment;
import com.ixverix.tnb.R;

import java.util.List;

/**
 * Assigns ordinal values to each item in the list
 * View holder's bind method takes in the ordinal value
 * <p>When a view is clicked, listener.onItemClick is called which contains
 * the view holder's position (same as the ordinal value)</p>
 * @param <T> class type of items in the list
 */
public class WLSearchSegmentAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ROW_LAYOUT = R.layout.wl_row_search_filter;

    private Context context;
    private List<T> list;
    private OnItemClickListener listener;
    private boolean valueEnabled = true;

    public WLSearchSegmentAdapter(List<T> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public WLSearchSegmentAdapter<T>.MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(ROW_LAYOUT, parent, false);

        return new MainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MainViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setValueEnabled(boolean enabled) {
        this.valueEnabled = enabled;
    }

    class MainViewHolder extends RecyclerView.ViewHolder {
        private TextView textName;
        private TextView textValue;
        private ImageView imageFilter;

        MainViewHolder(View v) {
            super(v);

            textName = (TextView) v.findViewById(R.id.textFilter);
            textValue = (TextView) v.findViewById(R.id.textValue);
            imageFilter = (ImageView) v.findViewById(R.id.imageFilter);

            // INVISIBLE rather than GONE, so the icon keeps its space in the layout whether or not
            // a segment has an image.
            imageFilter.setVisibility(View.INVISIBLE);
        }

        void bind(final int position) {
            // The handler keeps the position passed to bind, so the listener receives the index
            // from the row's last bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position);
                }
            });

            Segment data = (Segment) list.get(position);

            textName.setText(data.getDisplayName());

            String selectedValue = "";
            // The selected value is shown only when one exists and values are enabled. The empty
            // default also clears any text left over in a recycled row.
            if (data.getSelectedValue() != null && valueEnabled) {
                selectedValue = data.getSelectedValue();
            }
            textValue.setText(selectedValue);

            // An image resource id of 0 is treated as no icon, and the view is set back to
            // INVISIBLE so a recycled holder does not keep an earlier icon.
            if (data.getImageResId() != 0) {
                imageFilter.setImageResource(data.getImageResId());
                imageFilter.setVisibility(View.VISIBLE);
            } else {
                imageFilter.setVisibility(View.INVISIBLE);
            }
        }

    }
}
