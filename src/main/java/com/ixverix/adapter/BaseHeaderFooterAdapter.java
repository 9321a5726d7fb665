/*
 * Base RecyclerView adapter that places one header view before the items in list and one footer
 * view after them. Subclasses supply the three layout ids, create the holders and bind them; this
 * class maps positions to view types and shifts item positions down by one before binding. The
 * latest header and footer holders are stored, so the visibility flags can be applied when they
 * are created and changed later. Footer clicks are passed on to the listener only while the footer
 * is enabled.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.ixverix.interfaces.OnFooterItemClickListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.tnb.R;

import java.util.List;

public abstract class BaseHeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type ids are what getItemViewType returns and what onCreateViewHolder switches
     * on.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;

    RequestManager glideRequestManager;
    List<T> list;

    private HeaderViewHolder headerViewHolder;
    private FooterViewHolder footerViewHolder;
    private OnFooterItemClickListener footerListener;

    /**
     * Both flags start true. They are kept separately from the holders because they may be set
     * before the holders exist and are applied when the holders are created.
     */
    private boolean headerEnabled = true, footerEnabled = true;

    private static final int EMPTY_LAYOUT = R.layout.wl_layout_empty;

    public BaseHeaderFooterAdapter(RequestManager glideRequestManager, List<T> list) {
        this.glideRequestManager = glideRequestManager;
        this.list = list;
    }

    protected abstract int getHeaderLayoutResId();
    protected abstract int getItemLayoutResId();
    protected abstract int getFooterLayoutResId();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int headerLayoutId = getHeaderLayoutResId();
        int footerLayoutId = getFooterLayoutResId();
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(headerLayoutId, parent, false);
            // Only the most recently created header holder is kept, so setHeaderEnabled changes
            // that view alone.
            headerViewHolder = onCreateHeaderHolder(v);
            viewHolder = headerViewHolder;
            // Applies the stored flag to the new holder, so a header disabled before it was
            // created still starts hidden.
            setHeaderEnabled(headerEnabled);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(footerLayoutId, parent, false);
            footerViewHolder = onCreateFooterHolder(v);
            // The listener is copied into the holder when it is created, so a listener set after
            // the footer exists does not reach that holder.
            footerViewHolder.setListener(footerListener);
            viewHolder = footerViewHolder;
            setFooterEnabled(footerEnabled);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutResId(), parent, false);
            viewHolder = onCreateMainHolder(v);
        }

        return viewHolder;
    }

    public void setFooterListener(OnFooterItemClickListener footerListener) {
        this.footerListener = footerListener;
    }

    public void setHeaderEnabled(boolean enabled) {
        headerEnabled = enabled;
        if (headerViewHolder != null)
            headerViewHolder.getView().setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setFooterEnabled(boolean enabled) {
        footerEnabled = enabled;
        if (footerViewHolder != null) {
            footerViewHolder.getView().setVisibility(enabled ? View.VISIBLE : View.GONE);
            // Width and height are set to 0 as well as GONE, so the disabled footer cell takes no
            // space; enabling it sets full width and content height again.
            ViewGroup.LayoutParams param = footerViewHolder.getView().getLayoutParams();
            param.width = (enabled) ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            param.height = (enabled) ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            footerViewHolder.getView().setLayoutParams(param);
        }
    }

    /**
     * Receives the index into list, already shifted down by one, not the adapter position.
     */
    public abstract void bindItemHolder(RecyclerView.ViewHolder holder, int position);

    protected abstract HeaderViewHolder onCreateHeaderHolder(View v);
    protected abstract FooterViewHolder onCreateFooterHolder(View v);
    protected abstract RecyclerView.ViewHolder onCreateMainHolder(View v);

    protected abstract void bindHeaderHolder(HeaderViewHolder holder);
    protected abstract void bindFooterHolder(FooterViewHolder holder);

    /**
     * Holder types are checked with instanceof, not getItemViewType, so a subclass main holder
     * must not extend HeaderViewHolder or FooterViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            bindHeaderHolder(headerHolder);
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            bindFooterHolder(footerHolder);
        } else {
            // Adapter position 1 is the first item in the list; for example, with 3 items,
            // positions 1 to 3 bind list indexes 0 to 2.
            bindItemHolder(holder, position -1 );
        }
    }

    protected T getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        // The footer sits after all items plus the header; with 3 items it is at position 4.
        return position == list.size()+1;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header and one for the footer, so an empty list still gives 2 rows.
        return list.size() + 2;
    }

    /**
     * Does nothing while the footer is disabled or no listener is set.
     */
    public void onFooterClicked() {
        if (footerListener != null && footerEnabled) {
            footerListener.onFooterClick();
        }

    }


    static class MainViewHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener listener;

        public MainViewHolder(View itemView) {
            super(itemView);
        }

        public void setListener (OnItemClickListener listener) {
            this.listener = listener;
        }
    }
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        public View getView () {
            return itemView;
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        private OnFooterItemClickListener listener;
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        public void setListener (OnFooterItemClickListener listener) {
            this.listener = listener;
        }

        public View getView () {
            return itemView;
        }
    }
}
