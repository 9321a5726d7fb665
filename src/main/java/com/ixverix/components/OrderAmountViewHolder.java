/*
 * Holds the title and amount text views of one order-amount row in a RecyclerView and fills them
 * from an OrderAmount.
 */
package com.ixverix.components;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixverix.services.object.OrderAmount;
import com.ixverix.tnb.R;

public class OrderAmountViewHolder extends RecyclerView.ViewHolder {
    private AppCompatTextView textTitle;
    private AppCompatTextView textAmount;

    public OrderAmountViewHolder(View itemView) {
        super(itemView);
        this.textTitle = (AppCompatTextView) itemView.findViewById(R.id.textTitle);
        this.textAmount = (AppCompatTextView) itemView.findViewById(R.id.textAmount);
    }

    /**
     * Runs on every rebind and overwrites both texts, so a recycled row keeps nothing from its
     * previous item.
     */
    public void bind(OrderAmount orderAmount) {
        textTitle.setText(orderAmount.getTitle());
        textAmount.setText(orderAmount.getDisplayAmount());
    }
}
