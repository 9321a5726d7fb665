// Small replacement for reginald's CustomSwipeRefreshLayout (com.reginald.swiperefresh): wraps one
// scrolling child. Pulling the child down from its top past a threshold calls onRefresh and shows a
// spinner above the child until refreshComplete().
package com.reginald.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class CustomSwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final int headerHeight;
    private View target;
    private ProgressBar progress;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (56 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        target = getChildAt(0);
        progress = new ProgressBar(getContext());
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        int size = headerHeight * 2 / 3;
        addView(progress, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void refreshComplete() {
        refreshing = false;
        progress.setVisibility(GONE);
        target.setTranslationY(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || target.canScrollVertically(-1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing || target.canScrollVertically(-1)) {
            return false;
        }
        // The child follows the finger at half speed.
        float pull = Math.max(0, ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                target.setTranslationY(pull);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull > headerHeight) {
                    refreshing = true;
                    target.setTranslationY(headerHeight);
                    progress.setTranslationY(headerHeight / 6);
                    progress.setVisibility(VISIBLE);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else {
                    target.setTranslationY(0);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
