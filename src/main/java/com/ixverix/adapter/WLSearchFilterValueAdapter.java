/*
 * Lists the segment values for one search filter, one row per item, with the value name and an
 * optional count label. Although the class is typed by T, bind casts each item to SegmentValue, so
 * any other item type throws ClassCastException. The context is captured from the first parent in
 * onCreateViewHolder and used later by bind to format the count. setValueEnabled turns count
 * labels on or off for rows bound after the call.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;

import java.text.MessageFormat;
import java.util.List;

/**
 * Assigns ordinal values to each item in the list
 * View holder's bind method takes in the ordinal value
 * <p>When a view is clicked, listener.onItemClick is called which contains
 * the view holder's position (same as the ordinal value)</p>
 * @param <T> class type of items in the list
 */
public class WLSearchFilterValueAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ROW_LAYOUT = R.layout.wl_row_segment_value;

    private Context context;
    private List<T> list;
    private OnItemClickListener listener;
    /**
     * When false, bind writes an empty count label even for values that have a count.
     */
    private boolean valueEnabled = true;

    public WLSearchFilterValueAdapter(List<T> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public WLSearchFilterValueAdapter<T>.MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
        private TextView textCount;

        MainViewHolder(View v) {
            super(v);

            textName = (TextView) v.findViewById(R.id.textName);
            textCount  = (TextView) v.findViewById(R.id.textCount);
            // Made visible once per holder. bind changes only its text, so an empty label leaves
            // the view visible but blank.
            textCount.setVisibility(View.VISIBLE);
        }

        void bind(final int position) {
            // The handler captures the position passed to bind, so the listener receives the index
            // the row had when it was last bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position);
                }
            });

            SegmentValue data = (SegmentValue) list.get(position);

            textName.setText(data.getName());

            // The count is placed into the label_count string with MessageFormat only when counts
            // are enabled and the value has one. Otherwise the label is emptied, so a recycled row
            // does not keep another value's count.
            String countLabel = valueEnabled && data.getCount() != null ?
                    MessageFormat.format(context.getString(R.string.label_count), data.getCount())
                    : "";
            textCount.setText(countLabel);
        }

    }
}
