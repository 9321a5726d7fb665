/*
 * Lists delivery time windows, each row showing the window's description and a check box that
 * appears only for the selected window. The type parameter is not used to read data: bind casts
 * every item to OrderDeliveryWindow, so the list must hold only those. Taps report the row's
 * position to the OnItemClickListener, if one was given.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.services.object.OrderDeliveryWindow;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.List;

public class WLDeliveryWindowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ROW_LAYOUT = R.layout.wl_row_delivery_window;

    private String info = "";
    private List<T> list;
    private OnItemClickListener listener;
    private Context context;

    public WLDeliveryWindowAdapter(List<T> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The first parent's context is kept for the adapter's lifetime.
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(ROW_LAYOUT, parent, false);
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

    }

    class MainViewHolder extends RecyclerView.ViewHolder {

        private TextView textDate;
        private TextView textInfo;
        private TextView textPrice;
        private CheckBox checkBoxSelected;

        MainViewHolder(View v) {
            super(v);
            textDate = v.findViewById(R.id.textDate);
            textInfo = v.findViewById(R.id.textInfo);
            textPrice = v.findViewById(R.id.textPrice);
            checkBoxSelected = v.findViewById(R.id.checkBoxSelected);
        }

        void bind(final int position) {
            // The listener reports the position this holder was bound at; a row gets a new
            // listener on each bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });

            OrderDeliveryWindow data = (OrderDeliveryWindow) list.get(position);
            textDate.setText(data.getDescription());
            // Price and info text are cleared on every bind, so a recycled row shows nothing from
            // its previous window.
            textPrice.setText("");

            String info = "";
            textInfo.setText(info);
            // info is always empty here, so the info line is INVISIBLE and keeps its space in the
            // layout.
            textInfo.setVisibility(StringUtils.isBlank(info) ? View.INVISIBLE : View.VISIBLE);
            // For unselected windows the check box is hidden rather than shown unchecked, and
            // INVISIBLE keeps its space in the row.
            checkBoxSelected.setVisibility(data.isSelected() ? View.VISIBLE : View.INVISIBLE);
            checkBoxSelected.setChecked(data.isSelected());
        }
    }
}
