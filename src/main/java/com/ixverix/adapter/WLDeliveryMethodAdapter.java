/*
 * Shows fulfillment options (delivery, pickup, shipping) as radio rows and keeps their checked and
 * hidden state in the OrderEstimate objects themselves. The screen drives that state through
 * setChecked, uncheck, uncheckAll and setEnabled, each of which changes the estimates and then
 * asks RecyclerView to rebind the affected rows; setEstimates instead diffs the new list against
 * the current one. Binding reads the model back into the radio, texts and colours, and row taps go
 * to OnItemClickListener.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixverix.services.object.OrderEstimate;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.List;

public class WLDeliveryMethodAdapter extends RecyclerView.Adapter<WLDeliveryMethodAdapter.ItemViewHolder> {

    private Context context;
    /**
     * The constructor's list is kept and later cleared and refilled in place by setEstimates, so
     * the caller's list object changes along with the adapter.
     */
    private List<OrderEstimate> estimates;
    private OnItemClickListener listener;

    public WLDeliveryMethodAdapter(Context context, List<OrderEstimate> estimates, OnItemClickListener listener) {
        this.context = context;
        this.estimates = estimates;
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_bag_delivery_method, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(context, estimates.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return estimates.size();
    }

    public void setEstimates(List<OrderEstimate> estimates) {

        // The diff compares the list held now with the incoming one; rows are matched by
        // fulfillment method and compared field by field in EstimatesCallback.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new EstimatesCallback(this.estimates, estimates));
        diffResult.dispatchUpdatesTo(this);

        this.estimates.clear();
        this.estimates.addAll(estimates);
    }

    /**
     * Makes the given estimate the only checked one: every other row is unchecked and redrawn,
     * then the matching row is checked. Example: with delivery, pickup, shipping and pickup
     * passed, rows 0 and 2 are unchecked, checked becomes 1 and row 1 is set. With several equal
     * entries the last one is checked; an estimate not in the list changes nothing.
     */
    public void setChecked(OrderEstimate estimate) {
        if (estimates.contains(estimate)) {
            int checked = 0;

            for (int i = 0; i < estimates.size(); i++) {
                if (!estimates.get(i).equals(estimate)) {
                    estimates.get(i).setChecked(false);
                    notifyItemChanged(i);
                } else {
                    checked = i;
                }
            }

            estimates.get(checked).setChecked(true);
            notifyItemChanged(checked);
        }
    }

    /**
     * Unchecks only the first entry equal to the estimate and redraws just that row.
     */
    public void uncheck(OrderEstimate estimate) {
        if (estimates.contains(estimate)) {
            for (int i = 0; i < estimates.size(); i++) {
                if (estimates.get(i).equals(estimate)) {
                    estimates.get(i).setChecked(false);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public void uncheckAll() {
        for (OrderEstimate oe : estimates) {
            oe.setChecked(false);
        }

        // Redraws every row, so each radio and subtitle colour is rebuilt from the cleared flags.
        notifyItemRangeChanged(0, estimates.size());
    }

    /**
     * The flag is set on the passed object, and the row at the index of the first equal entry is
     * redrawn; when shouldHide is true, the holder's setEnabled hides that row.
     */
    public void setEnabled(boolean shouldHide, OrderEstimate estimate) {
        if (estimates.contains(estimate)) {
            int index = estimates.indexOf(estimate);
            estimate.setShouldHide(shouldHide);
            notifyItemChanged(index);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        RadioButton radioButton;
        TextView textTitle;
        TextView textSubtitle;
        TextView textCost;

        ItemViewHolder(View v) {
            super(v);
            radioButton = v.findViewById(R.id.radioButton);
            textTitle = v.findViewById(R.id.textTitle);
            textSubtitle = v.findViewById(R.id.textSubtitle);
            textCost = v.findViewById(R.id.textCost);
        }

        /**
         * Each bind builds one listener and attaches it to both the radio and the whole row, so
         * either tap takes the same path. A fulfillment method other than the three known ones
         * gets a listener that does nothing.
         */
        void bind(Context context, final OrderEstimate estimate, final OnItemClickListener listener) {
            View.OnClickListener itemViewListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            };

            switch (estimate.getFulfillmentMethod()) {
                case "delivery":
                    itemViewListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on the row while the radio is unchecked calls performClick,
                            // which checks the radio and runs this same listener again, now on the
                            // checked branch; a tap on the radio itself arrives already checked.
                            if (!radioButton.isChecked()) {
                                radioButton.performClick();
                                return;
                            }
                            // If the model does not have this option checked, the radio is put
                            // back so it shows the model's state before the listener is told.
                            if (!estimate.isChecked()) {
                                radioButton.setChecked(false);
                            }
                            listener.onLocalDeliveryClicked(estimate);
                        }
                    };
                    break;
                case "pickup":
                    itemViewListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean pickupLocationRequired = listener.isPickupLocationRequired();
                            if (!radioButton.isChecked()) {
                                radioButton.performClick();
                            } else {
                                // uncheck resolves to the adapter's method; it redraws this row,
                                // so the radio falls back to the model's unchecked state.
                                if (pickupLocationRequired && !estimate.isChecked()) {
                                    uncheck(estimate);
                                }
                                listener.onPickupClicked();
                            }
                        }
                    };
                    break;
                case "shipping":
                    itemViewListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!radioButton.isChecked()) {
                                radioButton.performClick();
                            } else {
                                // The tap alone never leaves shipping checked: the radio is
                                // cleared before the listener is called, and a later bind shows
                                // whatever the model then holds.
                                radioButton.setChecked(false);
                                listener.onShipItClicked();
                            }
                        }
                    };
                    break;
            }

            radioButton.setOnClickListener(itemViewListener);
            itemView.setOnClickListener(itemViewListener);

            // setChecked runs first so the radio reflects the model before setEnabled reads
            // radioButton.isChecked().
            setChecked(context, estimate);
            setEnabled(context, estimate, listener);

            textTitle.setText(estimate.getTitle());
            textCost.setText(estimate.getCost());
        }

        /**
         * Subtitle precedence: the default text for the method, replaced by a non-blank error,
         * which is replaced in turn by a non-blank subtitle. Example: error "Too far" with
         * subtitle "Ready in 1 hr" shows "Ready in 1 hr". A null estimate changes nothing.
         */
        void setChecked(Context context, OrderEstimate estimate) {
            if (estimate != null) {
                String subtitle = "";
                switch (estimate.getFulfillmentMethod()) {
                    case "delivery":
                        subtitle = context.getString(R.string.label_choose_delivery_options);
                        break;
                    case "pickup":
                        subtitle = context.getString(R.string.title_select_a_store);
                        break;
                    case "shipping":
                        subtitle = context.getString(R.string.label_choose_shipping_address);
                        break;
                }

                radioButton.setChecked(estimate.isChecked());
                if (!StringUtils.isBlank(estimate.getError())) {
                    subtitle = estimate.getError();
                }
                if (!StringUtils.isBlank(estimate.getSubtitle())) {
                    subtitle = estimate.getSubtitle();
                }
                textCost.setText(estimate.getCost());
                textSubtitle.setText(subtitle);
                // setEnabled may later override this colour on disabled or unchecked rows.
                if (estimate.isChecked()) {
                    textSubtitle.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    textSubtitle.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }
        }

        /**
         * A hidden estimate collapses the row to GONE and returns early, so colours and the
         * refresh callback are left untouched. allowed is true when either getAllowed or
         * getEnableSelection is true; both are unboxed here, so they must be non-null. A null
         * estimate counts as not allowed.
         */
        private void setEnabled(Context context, OrderEstimate estimate, OnItemClickListener listener) {
            boolean allowed = false;
            if (estimate != null) {

                if (estimate.isShouldHide()) {
                    itemView.setVisibility(View.GONE);
                    return;
                } else {
                    itemView.setVisibility(View.VISIBLE);
                }
                allowed = estimate.getAllowed() || estimate.getEnableSelection();

            }

            // an allowed option that is already checked needs no refresh
            if (!allowed || !radioButton.isChecked()) {
                textCost.setVisibility(View.VISIBLE);

                // A not-allowed row loses its cost text and has its radio and subtitle redrawn
                // from the model before the disabled colours are applied.
                if (!allowed) {
                    textCost.setVisibility(View.GONE);
                    setChecked(context, estimate);
                }

                itemView.setClickable(allowed);
                radioButton.setEnabled(allowed);

                int color = allowed ? ContextCompat.getColor(context, R.color.darkGrey) : ContextCompat.getColor(context, R.color.disabledText);
                textTitle.setTextColor(color);
                textSubtitle.setTextColor(color);
                textCost.setTextColor(color);

                // Called on every bind of a row that is not allowed or not checked, so one layout
                // pass can trigger it several times.
                listener.onDeliveryOptionRefreshed();
            } else {
                // Subtitle colour is left alone here, so the accent set by setChecked stays on the
                // checked row.
                textCost.setVisibility(View.VISIBLE);
                itemView.setClickable(true);
                radioButton.setEnabled(true);

                int color = ContextCompat.getColor(context, R.color.darkGrey);
                textTitle.setTextColor(color);
                textCost.setTextColor(color);
            }

        }
    }

    class EstimatesCallback extends DiffUtil.Callback {

        private List<OrderEstimate> oldList;
        private List<OrderEstimate> newList;

        EstimatesCallback(List<OrderEstimate> oldList, List<OrderEstimate> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Two entries with the same fulfillment method are treated as the same row.
            return oldList.get(oldItemPosition).getFulfillmentMethod().equals(newList.get(newItemPosition).getFulfillmentMethod());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            OrderEstimate oldData = oldList.get(oldItemPosition);
            OrderEstimate newData = newList.get(newItemPosition);

            // Cost and error are compared ignoring case; each old value must be non-null because
            // equals is called on it.
            return oldData.getCost().equalsIgnoreCase(newData.getCost()) &&
                    oldData.getTime().equals(newData.getTime()) &&
                    oldData.getAllowed().equals(newData.getAllowed()) &&
                    oldData.getComplete().equals(newData.getComplete()) &&
                    oldData.getError().equalsIgnoreCase(newData.getError()) &&
                    oldData.getTitle().equals(newData.getTitle()) &&
                    oldData.getSubtitle().equals(newData.getSubtitle()) &&
                    oldData.getEnableSelection().equals(newData.getEnableSelection())
                    ;
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            OrderEstimate oldData = oldList.get(oldItemPosition);
            OrderEstimate newData = newList.get(newItemPosition);

            Bundle payload = new Bundle();

            if (!oldData.getCost().equals(newData.getCost())) {
                payload.putString("cost", newData.getCost());
            }
            if (!oldData.getTime().equals(newData.getTime())) {
                payload.putString("time", newData.getTime());
            }
            if (!oldData.getAllowed().equals(newData.getAllowed())) {
                payload.putBoolean("allowed", newData.getAllowed());
            }
            if (!oldData.getComplete().equals(newData.getComplete())) {
                payload.putBoolean("complete", newData.getComplete());
            }
            if (!oldData.getError().equalsIgnoreCase(newData.getError())) {
                payload.putString("error", newData.getError());
            }
            if (!oldData.getTitle().equals(newData.getTitle())) {
                payload.putString("title", newData.getTitle());
            }
            if (!oldData.getSubtitle().equals(newData.getSubtitle())) {
                payload.putString("subtitle", newData.getSubtitle());
            }
            if (!oldData.getEnableSelection().equals(newData.getEnableSelection())) {
                payload.putBoolean("enable_selection", newData.getEnableSelection());
            }

            if (payload.isEmpty()) {
                payload = null;
            }
            return payload;
        }
    }

    public interface OnItemClickListener {
        void onPickupClicked();

        void onShipItClicked();

        void onLocalDeliveryClicked(OrderEstimate estimate);

        boolean isPickupLocationRequired();

        void onDeliveryOptionRefreshed();
    }
}
