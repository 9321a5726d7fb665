/*
 * Shows delivery addresses in a RecyclerView. Each row shows the first name, the street lines, a
 * city, state and zip line, and a checkbox that reflects the address's selected flag. Tapping a
 * row reports its position to the supplied listener. The list is held by reference and read again
 * on every bind.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixverix.bean.AppAddress;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that binds the address list to its views.
 */
public class WLAddressAdapter extends RecyclerView.Adapter<WLAddressAdapter.AddressViewHolder> {

    private List<AppAddress> addresses = new ArrayList<>();
    private OnItemClickListener listener;
    private Context mContext;

    public WLAddressAdapter(List<AppAddress> addresses, Context mContext, OnItemClickListener listener) {
        this.addresses = addresses;
        this.listener = listener;
        this.mContext = mContext;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_delivery_address, parent, false);

        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddressViewHolder holder, final int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return addresses != null ? addresses.size() : 0;
    }

    class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView textName, textAddress, textDetail;
        CheckBox checkBoxSelected;

        AddressViewHolder(View v) {
            super(v);
            textName = (TextView) v.findViewById(R.id.textName);
            textAddress = (TextView) v.findViewById(R.id.textAddress);
            textDetail = (TextView) v.findViewById(R.id.textDetail);
            checkBoxSelected = (CheckBox) v.findViewById(R.id.checkBoxSelected);
        }

        void bind(final int position) {

            // The click listener captures the position of the latest bind, which is the value
            // passed to the listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });

            AppAddress data = addresses.get(position);
            textName.setText(data.getFirstNameStr());
            // A blank second street line shows only the first line. Otherwise both lines are
            // merged through a formatted string resource.
            textAddress.setText(StringUtils.isBlank(data.getStreetAddress2Str()) ? data.getStreetAddress1Str() : mContext.getString(R.string.label_address_with_street2, data.getStreetAddress1Str(), data.getStreetAddress2Str()));
            String detailLabel = mContext.getString(R.string.label_address_state,
                    data.getCityStr(), data.getCodeStateStr(), data.getZipCodeStr());
            textDetail.setText(detailLabel);
            // The checked state is set on every bind so a recycled row does not keep the previous
            // address's tick.
            checkBoxSelected.setChecked(data.isSelected());
        }
    }
}
