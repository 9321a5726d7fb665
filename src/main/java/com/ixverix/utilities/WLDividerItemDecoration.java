/*
 * Puts the theme's list divider before every item except the one at adapter position 0, using two
 * RecyclerView callbacks. getItemOffsets reserves a gap: the divider's intrinsic width on the left
 * in a horizontal LinearLayoutManager list, or its intrinsic height on top otherwise. onDraw then
 * paints the divider into that gap, ending at each visible child's left or top edge. Both
 * callbacks use the same drawable and the same orientation test, so the reserved gap and the
 * painted area match.
 */
package com.ixverix.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the theme's list divider between items: a vertical line in a horizontal list, a
 * horizontal one in a vertical list. Nothing follows the last item.
 */
public class WLDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme defines no listDivider; both callbacks then return without reserving or
     * drawing anything.
     */
    private Drawable divider;

    public WLDividerItemDecoration(Context context, AttributeSet attrs) {
        // Only listDivider is requested, so index 0 of the TypedArray is that attribute; the array
        // is recycled as soon as the drawable is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Only a LinearLayoutManager set to HORIZONTAL counts as horizontal; any other manager, or
     * none, gets the vertical gap and drawing.
     */
    private boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        return manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item gets no gap, which keeps it flush with the list's start.
        if (divider == null || parent.getChildAdapterPosition(view) == 0) {
            return;
        }
        if (isHorizontal(parent)) {
            // Example: a divider 2px wide shifts each later item 2px past the end of the previous
            // one.
            outRect.left = divider.getIntrinsicWidth();
        } else {
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean horizontal = isHorizontal(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Skips the same item that getItemOffsets left without a gap, so no divider is painted
            // over the first item's content.
            if (parent.getChildAdapterPosition(child) == 0) {
                continue;
            }
            if (horizontal) {
                // The divider ends at the child's left edge and spans the parent's height inside
                // its padding. Example: child left 300 with divider width 2 gives x bounds 298 to
                // 300.
                int right = child.getLeft();
                divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            } else {
                int bottom = child.getTop();
                divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            }
            divider.draw(canvas);
        }
    }
}
