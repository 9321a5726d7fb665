/*
 * Grid layout manager that sets its column count from the current width and a minimum item width
 * before each layout pass. The adapter's view type for each position then chooses whether that
 * item takes one column or a full row.
 */
package com.ixverix.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixverix.adapter.WLWineCardAdapter;

public class WLAutofitColumnGridLayoutManager extends GridLayoutManager {

    private final WLWineCardAdapter adapter;
    private final int minItemWidth;

    public WLAutofitColumnGridLayoutManager(Context context, int minItemWidth, WLWineCardAdapter adapter) {
        super(context, 1);
        this.minItemWidth = minItemWidth;
        this.adapter = adapter;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The count is recomputed on every layout pass, so a new width yields a new column count
        // before the children are placed.
        updateSpanCount();
        setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view types 0 and 2 take the full row, type 1 a single column
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return getSpanCount();
                    case 1:
                        return 1;
                    case 2:
                        return getSpanCount();
                    default:
                        return -1;
                }
            }
        });
        super.onLayoutChildren(recycler, state);
    }

    private void updateSpanCount() {
        // This uses integer division: a width of 1000 with minItemWidth 300 gives 3 columns, so
        // minItemWidth must be above zero.
        int spanCount = getWidth() / minItemWidth;
        if (spanCount < 1) {
            spanCount = 1;
        }
        setSpanCount(spanCount);
    }

}
