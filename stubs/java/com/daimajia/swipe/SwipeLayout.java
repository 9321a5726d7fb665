// Small replacement for daimajia's SwipeLayout (com.daimajia.swipe): the last child is the surface, the
// first child the bottom view shown at the right edge. A horizontal drag moves the surface; on release
// it opens when dragged past half the bottom view's width, else it closes.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown,
        PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    // Surface shift: 0 when closed, minus the bottom view's width when open.
    private int offset;
    private int downOffset;
    private float downX;
    private float downY;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Moves the surface back; listeners hear of it only when the layout was not closed already.
     */
    public void close(boolean smooth) {
        if (offset != 0) {
            for (SwipeListener listener : swipeListeners) {
                listener.onStartClose(this);
            }
            // The smooth flag is ignored: the surface jumps to closed at once, while the library's
            // close(true) animates the move.
            settle(false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    private void place() {
        View surface = getSurfaceView();
        View under = getChildAt(0);
        int surfaceLeft = getPaddingLeft() + offset;
        surface.layout(surfaceLeft, surface.getTop(), surfaceLeft + surface.getMeasuredWidth(), surface.getBottom());
        int underLeft = showMode == ShowMode.PullOut ? surface.getRight()
                : getWidth() - getPaddingRight() - under.getMeasuredWidth();
        under.layout(underLeft, under.getTop(), underLeft + under.getMeasuredWidth(), under.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    int width = getChildAt(0).getWidth();
                    // The offset is kept between minus the bottom view's width and 0, so only a
                    // leftward drag opens. The library also offers left, top and bottom drag
                    // edges.
                    int newOffset = Math.max(-width, Math.min(0, downOffset + (int) (ev.getX() - downX)));
                    if (newOffset != offset) {
                        offset = newOffset;
                        place();
                        for (SwipeListener listener : swipeListeners) {
                            listener.onUpdate(this, getSurfaceView().getLeft(), getSurfaceView().getTop());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    for (SwipeListener listener : swipeListeners) {
                        listener.onHandRelease(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    }
                    // The release is settled by distance alone: past half the bottom view's width
                    // it opens, and the velocity reaches only the listeners. The library also
                    // opens or closes on a fast fling.
                    settle(-offset > getChildAt(0).getWidth() / 2);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            for (SwipeListener listener : swipeListeners) {
                if (offset == 0) {
                    listener.onStartOpen(this);
                } else {
                    listener.onStartClose(this);
                }
            }
        }
    }

    private void settle(boolean open) {
        offset = open ? -getChildAt(0).getWidth() : 0;
        place();
        for (SwipeListener listener : swipeListeners) {
            if (open) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }
}
