/*
 * Shows search categories (SegmentValue items) with an icon and a name, using whichever row layout
 * the caller passes in. For the discover search filter layout, each holder sets its own width in
 * the constructor so that all items share the screen width in a single row. A row tap reports the
 * holder's current adapter position to the shared OnItemClickListener.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;

import java.util.List;

public class WLSearchCategoryAdapter extends RecyclerView.Adapter<WLSearchCategoryAdapter.SearchCategoryViewHolder> {

    private List<SegmentValue> searchCategories;
    private OnItemClickListener listener;
    private int rowLayout;

    public WLSearchCategoryAdapter (List<SegmentValue> searchCategories, int rowLayout, OnItemClickListener listener) {
        this.searchCategories = searchCategories;
        this.rowLayout = rowLayout;
        this.listener = listener;
    }

    @Override
    public WLSearchCategoryAdapter.SearchCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(rowLayout, parent, false);

        return new WLSearchCategoryAdapter.SearchCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchCategoryViewHolder holder, int position) {
        holder.bind(searchCategories.get(position));
    }

    @Override
    public int getItemCount() {
        return searchCategories.size();
    }


    class SearchCategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageCategory;
        TextView textCategory;

        int screenWidth;

        public SearchCategoryViewHolder(View v) {
            super(v);
            imageCategory = (ImageView) v.findViewById(R.id.imageFilter);
            textCategory = (TextView) v.findViewById(R.id.textFilter);

            // Row layouts that include a textValue view have it hidden, since this adapter shows
            // only an icon and a name; layouts without that view are left unchanged.
            TextView textValue = (TextView) v.findViewById(R.id.textValue);
            if (textValue != null) {
                textValue.setVisibility(View.GONE);
            }
            screenWidth = 0;

            // The width is fixed once per holder, when the holder is created: the width from
            // getScreenWidth is divided by the list size at that moment, and 2 is subtracted. For
            // a 1080 px screen and 4 categories, (1080 - 4) / 4 - 2 = 267 px. Later changes to the
            // list size do not resize holders that already exist.
            if (rowLayout == R.layout.wl_row_discover_search_filter) {
                int itemsVisible = searchCategories.size();

                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                lp.width = getScreenWidth(itemView.getContext()) / itemsVisible - 2;
            }

        }

        void bind(final SegmentValue searchCategory) {
            imageCategory.setImageResource(searchCategory.getImageResId());
            textCategory.setText(searchCategory.getName());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the reported index follows the
                    // row's current place in the adapter.
                    listener.onItemClick(getAdapterPosition());
                }
            });

        }

        int getScreenWidth(Context context) {
            // The display size is queried only while the cached value is 0. Each holder starts
            // from 0, so each holder queries the display once.
            if (screenWidth == 0) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
            }

            // Give 2px whitespace between the menu items
            return screenWidth - 4;
        }

    }
}
