package com.ixverix.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view while sliding it vertically: the layout width and height go from their "from"
 * to their "to" values, and the content moves with the changing offset between fromY and toY, so
 * a view growing from 0 slides down into place and one shrinking to 0 slides up out of it.
 */
public class ResizeTranslateAnimation extends Animation {

    private final View view;
    private final int fromWidth;
    private final int toWidth;
    private final int fromHeight;
    private final int toHeight;
    private final int fromY;
    private final int toY;

    public ResizeTranslateAnimation(View view, int fromWidth, int toWidth, int fromHeight, int toHeight,
                                    int fromY, int toY) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();

        float y = fromY + (toY - fromY) * interpolatedTime;
        t.getMatrix().setTranslate(0, y - Math.max(fromY, toY));
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
