/*
 * Extends a scroll view so a single optional Callbacks listener hears its vertical offset and the
 * down, up and cancel touches, and so scrolling can be switched off by disableScroll and back on
 * by enableScroll.
 */
package com.ixverix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position and touch down/up to Callbacks, and whose
 * scrolling can be switched off and on.
 */
public class ObservableScrollView extends ScrollView {

    public interface Callbacks {
        public void onScrollChanged(int scrollY);

        public void onDownMotionEvent();

        public void onUpOrCancelMotionEvent();
    }

    private Callbacks mCallbacks;
    private boolean mScrollEnabled = true;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void enableScroll() {
        mScrollEnabled = true;
    }

    public void disableScroll() {
        mScrollEnabled = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            // Only the new vertical offset t is passed on; horizontal offsets are dropped.
            mCallbacks.onScrollChanged(t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled this returns false, so touches go to the children rather than being taken
        // for a scroll.
        return mScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reported before the enabled check below, so the listener hears down and up even while
        // scrolling is off.
        if (mCallbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mCallbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mCallbacks.onUpOrCancelMotionEvent();
                    break;
            }
        }
        return mScrollEnabled && super.onTouchEvent(ev);
    }
}
