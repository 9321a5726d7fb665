/*
 * Shows a list of order amounts, one row each, and leaves the filling of each row to
 * OrderAmountViewHolder.bind. A null or empty list gives zero rows, and getList returns the same
 * list object the adapter reads.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.components.OrderAmountViewHolder;
import com.ixverix.services.object.OrderAmount;
import com.ixverix.tnb.R;

import java.util.List;

public class WLOrderDetailAdapter extends RecyclerView.Adapter<OrderAmountViewHolder> {

    private List<OrderAmount> amounts;

    public WLOrderDetailAdapter(List<OrderAmount> amounts) {
        this.amounts = amounts;
    }

    private boolean isItemsEmpty() {
        // Treats a null list as empty, so getItemCount never dereferences null.
        return (amounts == null) || amounts.isEmpty();
    }

    @Override
    public OrderAmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.wl_row_order_amount, parent, false);
        return new OrderAmountViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OrderAmountViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so a null list is never read here.
        holder.bind(amounts.get(position));
    }

    @Override
    public int getItemCount() {
        return isItemsEmpty() ? 0 : amounts.size();
    }

    public List<OrderAmount> getList() {
        // Returns the adapter's own list object, not a copy.
        return amounts;
    }
}
