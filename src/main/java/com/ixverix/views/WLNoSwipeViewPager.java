/*
 * ViewPager that intercepts touches only while enabled is true; enabled starts false and nothing
 * here sets it.
 */
package com.ixverix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WLNoSwipeViewPager extends ViewPager {

    private boolean enabled = false;

    public WLNoSwipeViewPager(Context context) {
        super(context);
    }

    public WLNoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit evaluation keeps super's drag tracking from running while the pager is
        // disabled.
        return enabled && super.onInterceptTouchEvent(ev);

    }

}
