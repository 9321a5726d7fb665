package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.bean.Order;
import com.ixverix.tnb.R;

import java.util.ArrayList;

/**
 * The order history: one row per order with its date, number, total and status. A tap hands the
 * order to the listener.
 */
public class WLOrdersAdapter extends RecyclerView.Adapter<WLOrdersAdapter.ViewHolder> {

    public interface OnItemClickListener {
        public void onItemClick(Order order);
    }

    private final ArrayList<Order> orders;
    private final OnItemClickListener listener;

    public WLOrdersAdapter(ArrayList<Order> orders, OnItemClickListener listener) {
        this.orders = orders;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_order, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Order order = orders.get(position);
        holder.textOrderDate.setText(order.getFormattedCreatedAt());
        holder.textOrderId.setText(order.getOrder_id());
        holder.textOrderTotal.setText(order.getDisplayTotal());
        holder.textStatus.setText(order.getStatus());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(order);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textOrderDate;
        final TextView textOrderId;
        final TextView textOrderTotal;
        final TextView textStatus;

        ViewHolder(View itemView) {
            super(itemView);
            textOrderDate = (TextView) itemView.findViewById(R.id.textOrderDate);
            textOrderId = (TextView) itemView.findViewById(R.id.textOrderId);
            textOrderTotal = (TextView) itemView.findViewById(R.id.textOrderTotal);
            textStatus = (TextView) itemView.findViewById(R.id.textStatus);
        }
    }
}
