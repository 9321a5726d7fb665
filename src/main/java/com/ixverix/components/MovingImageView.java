/*
 * Draws one drawable centred vertically and slides it sideways over eight seconds, so a drawable
 * wider than the view pans from one edge to the other. setDrawable must be called first, because
 * onDraw and the animation update both read mDrawable. On each frame the animator writes a pixel
 * offset into fraction and invalidates the view. onDraw turns that offset into bounds according to
 * mode, and it also stores the view width that the next update uses. When the animator ends, the
 * optional AnimationEndListener is notified.
 */
package com.ixverix.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class MovingImageView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    public static final int MODE_LEFT_TO_RIGHT = 1;
    public static final int MODE_RIGHT_TO_LEFT = 2;

    private Drawable mDrawable;
    /**
     * This holds a horizontal pixel offset, not a 0..1 fraction. During a run it goes from 0 down
     * to -(drawable width - view width).
     */
    private float fraction;
    private int mode = MODE_LEFT_TO_RIGHT;
    private ValueAnimator mMoveAnimator;
    private int mViewWidth;

    private AnimationEndListener mAnimationEndListener;

    public MovingImageView(Context context) {
        this(context, null);
    }

    public MovingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDrawable(int resID) {
        mDrawable = getResources().getDrawable(resID);
        fraction = 0;
        if(mMoveAnimator != null){
            // Update listeners are removed first so the cancelled animator cannot write over the
            // fraction reset above.
            mMoveAnimator.removeAllUpdateListeners();
            mMoveAnimator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mViewWidth = getWidth();
        if (mode == MODE_LEFT_TO_RIGHT) {
            // The left edge follows fraction. With a 1500 px drawable in a 1000 px view it moves
            // from 0 to -500, ending with the drawable's right edge on the view's right edge.
            mDrawable.setBounds((int) fraction, (getHeight() - mDrawable.getIntrinsicHeight()) / 2, mDrawable.getIntrinsicWidth() + (int)fraction, (getHeight() - mDrawable.getIntrinsicHeight()) / 2 + mDrawable.getIntrinsicHeight());
        } else if (mode == MODE_RIGHT_TO_LEFT) {
            // The left edge is viewWidth - drawableWidth - fraction. In the same 1500/1000 example
            // it moves from -500 to 0, ending flush with the view's left edge.
            mDrawable.setBounds((int) - (mDrawable.getIntrinsicWidth() - mViewWidth + fraction), (getHeight() - mDrawable.getIntrinsicHeight()) / 2, mDrawable.getIntrinsicWidth() + (int) - (mDrawable.getIntrinsicWidth() - mViewWidth + fraction), (getHeight() - mDrawable.getIntrinsicHeight()) / 2 + mDrawable.getIntrinsicHeight());
        }
        mDrawable.draw(canvas);
    }

    public void startAnimation() {
        fraction = 0;
        // All listeners are removed before the old animator is cancelled, so its end callback
        // never reaches mAnimationEndListener.
        stopAnimation();
        mMoveAnimator = ValueAnimator.ofFloat(0, 1);
        mMoveAnimator.setDuration(8000);
        mMoveAnimator.removeAllUpdateListeners();
        mMoveAnimator.addUpdateListener(this);
        mMoveAnimator.addListener(this);
        mMoveAnimator.setInterpolator(new LinearInterpolator());
        mMoveAnimator.setStartDelay(100);
        mMoveAnimator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // This relies on mViewWidth from the most recent onDraw.
        fraction = -animation.getAnimatedFraction() * (mDrawable.getIntrinsicWidth() - mViewWidth);
        invalidate();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (mAnimationEndListener != null) {
            mAnimationEndListener.onAnimationEnd(this);
        }
    }

    public void reset() {
        fraction = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any running animation so the animator stops calling back into a detached view.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void stopAnimation() {
        if (mMoveAnimator != null) {
            mMoveAnimator.removeAllListeners();
            mMoveAnimator.removeAllUpdateListeners();
            mMoveAnimator.cancel();
        }
    }

    public void setAnimationEndListener(AnimationEndListener listener) {
        this.mAnimationEndListener = listener;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    public interface  AnimationEndListener {
        void onAnimationEnd(MovingImageView view);
    }

}
