/*
 * Detects the soft keyboard by comparing the window's visible frame with the screen height, and
 * adjusts the layout to match. While the keyboard is up, it pads the coordinator layout by the
 * covered height and hides the bottom bar. When the keyboard goes away, it restores a 60dp bottom
 * padding and shows the bar. The listener is attached to the decor view's ViewTreeObserver by the
 * constructor and by enable, and detached by disable, all only on KitKat and later.
 */
package com.ixverix.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixverix.tnb.R;
import com.roughike.bottombar.BottomBar;

public class KeyboardUtil {
    private BottomBar navigationView;
    private View decorView;
    private CoordinatorLayout coordinatorLayout;

    @SuppressLint("NewApi")
    public KeyboardUtil(Activity act, View contentView) {
        this.decorView = act.getWindow().getDecorView();
        // contentView must contain R.id.coordinatorLayout, since the listener uses it without a
        // null check; the bottom bar may be absent.
        coordinatorLayout = (CoordinatorLayout) contentView.findViewById(R.id.coordinatorLayout);
        navigationView = (BottomBar) contentView.findViewById(R.id.bottom_navigation);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void enable() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void disable() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    @SuppressLint("NewApi")
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            Rect r = new Rect();

            // r will be populated with the coordinates of the window area
            // that is still visible.
            decorView.getWindowVisibleDisplayFrame(r);

            int height = decorView.getContext().getResources()
                    .getDisplayMetrics().heightPixels;
            // Screen height hidden below the visible frame. With heightPixels 1920 and a visible
            // bottom of 1200, diff is 720, so the layout gets 720px of bottom padding and the bar
            // is hidden.
            int diff = height - r.bottom;

            if (diff != 0) {
                // Padding and visibility are changed only when the padding differs from diff, so
                // repeated layout passes at the same keyboard height leave the views alone.
                if (coordinatorLayout.getPaddingBottom() != diff) {
                    coordinatorLayout.setPadding(0,0,0, diff);
                    if (navigationView!=null){
                        navigationView.setVisibility(View.GONE);
                    }

                }
            } else {
                if (coordinatorLayout.getPaddingBottom() != 0) {
                    // Any non-zero padding is replaced by 60dp converted to pixels once the
                    // keyboard is gone.
                    coordinatorLayout.setPadding(0,0,0, Utils.dpToPx(decorView.getContext(), 60));
                    if (navigationView!=null){
                        navigationView.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    };
}
