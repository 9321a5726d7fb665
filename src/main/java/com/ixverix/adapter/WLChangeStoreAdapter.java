/*
 * Lists stores (fulfillers) to choose from, each row showing name, street, city/state/zip and
 * phone. Taps are reported through OnItemClickListener with a flag that is true for a tap on the
 * select button and false for a tap on the row itself. Callers can swap the list, fetch a store by
 * position, or find a store's row by matching its name.
 */
package com.ixverix.adapter;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.bean.Fulfiller;
import com.ixverix.tnb.R;

import java.util.List;

public class WLChangeStoreAdapter extends RecyclerView.Adapter<WLChangeStoreAdapter.ChangeStoreViewHolder> {

    private List<Fulfiller> fulfillers;
    private OnItemClickListener listener;

    public WLChangeStoreAdapter(List<Fulfiller> fulfillers, OnItemClickListener listener) {
        this.fulfillers = fulfillers;
        this.listener = listener;
    }

    /**
     * Only the reference is replaced and no notify call is made, so the rows on screen keep their
     * old data until the adapter is notified.
     */
    public void setFulfillers(List<Fulfiller> fulfillers) {
        this.fulfillers = fulfillers;
    }

    @Override
    public WLChangeStoreAdapter.ChangeStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_change_store, parent, false);
        return new ChangeStoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WLChangeStoreAdapter.ChangeStoreViewHolder holder, int position) {
        holder.bind(fulfillers.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return fulfillers.size();
    }

    public Fulfiller getStoreAtPosition(int pos) {
        return fulfillers.get(pos);
    }

    /**
     * Stores are matched by name only, not by identity; with duplicate names the first row wins,
     * and -1 means no match. Example: for stores named A, B, C, a store named C gives 2.
     */
    public int getPositionOfStore(Fulfiller store) {
        int i = 0;
        for (Fulfiller fulfiller : fulfillers) {
            // Each list entry's getName() must be non-null, since equals is called on it.
            if (fulfiller.getName().equals(store.getName())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    static class ChangeStoreViewHolder extends RecyclerView.ViewHolder {

        private TextView textTitle;
        private TextView textAddress;
        private TextView textStateAndZipcode;
        private TextView textPhone;

        private AppCompatButton buttonSelect;

        public ChangeStoreViewHolder(View v) {
            super(v);
            textTitle = (TextView) v.findViewById(R.id.textStoreTitle);
            textAddress = (TextView) v.findViewById(R.id.textStoreAddress);
            textStateAndZipcode = (TextView) v.findViewById(R.id.textStoreStateAndZipcode);
            textPhone = (TextView) v.findViewById(R.id.textStorePhone);
            buttonSelect = (AppCompatButton) v.findViewById(R.id.buttonStoreSelect);
        }

        /**
         * Listeners are set again on every bind because holders are recycled; each closure
         * captures the store for this bind, so a reused row reports its current store.
         */
        void bind(final Fulfiller fulfiller, final OnItemClickListener listener) {
            textTitle.setText(fulfiller.getName());
            textAddress.setText(fulfiller.getStreet());
            textStateAndZipcode.setText(fulfiller.getCtyStateAndZipcode());
            textPhone.setText(fulfiller.getPhone());

            buttonSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(fulfiller, true);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(fulfiller, false);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Fulfiller fulfiller, boolean select);
    }
}
