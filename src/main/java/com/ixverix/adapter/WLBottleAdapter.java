/*
 * Shows receipt rows of ordered bottles, each as a quantity-and-name label plus a line total. Rows
 * come either from an order item list or from cart entries copied into new OrderItem objects, so
 * both sources bind through the same holder, which parses the stored quantity and per-bottle price
 * to work out the total.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.OrderItem;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CurrencyUtils;

import java.util.ArrayList;
import java.util.List;

public class WLBottleAdapter extends RecyclerView.Adapter<WLBottleAdapter.WLBottleViewHolder> {

    /**
     * The first constructor stores the caller's list itself, not a copy.
     */
    private ArrayList<OrderItem> orderItems;

    public WLBottleAdapter(ArrayList<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public WLBottleAdapter(List<CartEntry> entries) {
        ArrayList<OrderItem> items = new ArrayList<>();
        for (CartEntry entry : entries) {
            OrderItem item = new OrderItem();
            item.setBottle_id(entry.getBottle_id());
            item.setBottle_name(entry.getWine_name());
            item.setPrice_per_bottle(entry.getPrice_per_bottle());
            // Quantity is stored as text because bind parses it back with Integer.valueOf, where a
            // non-numeric value would throw NumberFormatException.
            item.setQuantity(String.valueOf(entry.getQuantity()));
            items.add(item);
        }

        this.orderItems = items;
    }

    @Override
    public WLBottleAdapter.WLBottleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_settings_orders_receipt, parent, false);
        return new WLBottleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WLBottleAdapter.WLBottleViewHolder holder, int position) {
        holder.bind(orderItems.get(position));
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    static class WLBottleViewHolder extends RecyclerView.ViewHolder {

        TextView textCountAndWine;
        TextView textPrice;

        public WLBottleViewHolder(View v) {
            super(v);
            textCountAndWine = (TextView) v.findViewById(R.id.textCountAndWine);
            textPrice = (TextView) v.findViewById(R.id.textPrice);
        }

        void bind(OrderItem orderItem) {
            textCountAndWine.setText("(" + orderItem.getQuantity() + ") " + orderItem.getBottle_name());
            // price is stored in cents
            float price = (Float.valueOf(orderItem.getPrice_per_bottle()) * (Integer.valueOf(orderItem.getQuantity()))) / 100;
            textPrice.setText(CurrencyUtils.toCurrency(price));
        }
    }
}
