/*
 * A five-heart rating widget: the constructor inflates a row of five heart images plus a label and
 * disables the images. Touches arrive in onTouchEvent, which feeds a GestureDetector and also
 * tracks the press position in X and Y. Both paths end in onTap, which turns an x coordinate into
 * a half-step rating and hands it to setRating. setRating notifies the listener, stores the value
 * and picks one label and heart set out of ten ranges.
 */
package com.ixverix.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixverix.tnb.R;

public class CustomRatingDwmo extends RelativeLayout {

	private ImageView mImageView1;
	private ImageView mImageView2;
	private ImageView mImageView3;
	private ImageView mImageView4;
	private ImageView mImageView5;
	private TextView mRatingTextView;
	private LinearLayout mRatingBarLayout;
	private float mRating;
	private Rect mRatingBarBounds;

	/**
	 * Last recorded touch position, shared by the touch helpers. It is set on press, updated only
	 * after a move of at least 4 px, and zeroed on release; onTouchEvent passes it to onTap.
	 */
	float X, Y;

	public interface OnRatingBarChangeListener {
		void onRatingChanged(float rating);
	}

	private OnRatingBarChangeListener mOnRatingBarChangeListener;
	/**
	 * A confirmed single tap sends its coordinates to onTap. The same tap has already reached
	 * onTap from the down event in onTouchEvent, so a tap applies the rating through both paths.
	 */
	GestureDetector mGestureDetector =
			new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					onTap((int)e.getX(), (int)e.getY());
					return true;
				}
			});

	public CustomRatingDwmo(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.e_custom_ratingbar, this);
		mRatingBarLayout = (LinearLayout) findViewById(R.id.e_custom_ratinbar_layout);
		mRatingBarBounds = new Rect();

		mRatingTextView = (TextView) findViewById(R.id.e_custom_ratingbar_textview);

		mImageView1 = (ImageView) findViewById(R.id.e_custom_ratingbar_heart_imageView1);
		mImageView2 = (ImageView) findViewById(R.id.e_custom_ratingbar_heart_imageView2);
		mImageView3 = (ImageView) findViewById(R.id.e_custom_ratingbar_heart_imageView3);
		mImageView4 = (ImageView) findViewById(R.id.e_custom_ratingbar_heart_imageView4);
		mImageView5 = (ImageView) findViewById(R.id.e_custom_ratingbar_heart_imageView5);

		mImageView1.setEnabled(false);
		mImageView2.setEnabled(false);
		mImageView3.setEnabled(false);
		mImageView4.setEnabled(false);
		mImageView5.setEnabled(false);

	}

	/**
	 * Maps a horizontal distance onto a 0..5 scale over the row's current width. For example, 60
	 * px on a 200 px row gives 1.5. Before layout the width is 0, and the float division then
	 * yields infinity or NaN.
	 */
	private float getProgress(float xDistFromLeftEdge) {
		mRatingBarBounds = new Rect(mRatingBarLayout.getLeft(), mRatingBarLayout.getTop(),
				mRatingBarLayout.getRight(), mRatingBarLayout.getBottom());

		float progress = (5 * xDistFromLeftEdge) / mRatingBarBounds.width();
		return progress;
	}

	public void onTap(int newX, int newY) {

		// The bounds are rebuilt from the row's position inside this view on each call, so they
		// follow the latest layout pass. contains() excludes the right and bottom edges.
		mRatingBarBounds = new Rect(mRatingBarLayout.getLeft(), mRatingBarLayout.getTop(),
				mRatingBarLayout.getRight(), mRatingBarLayout.getBottom());

		if (mRatingBarBounds.contains(newX, newY)) {

			// Round up to the nearest half heart
			mRating = 5 * ((float) newX / mRatingBarBounds.width());
			// Doubling, taking the ceiling and halving snaps upward to a half step. For x = 130 on
			// a 200 px row: 3.25, then 6.5, then 7, then 3.5. An x of 0 gives 0, which setRating
			// stores but displays nothing for.
			mRating = ((float) Math.ceil(mRating*2))/2;
			setRating(mRating);
		}
	}

	/**
	 * The listener fires before mRating is stored, so a listener calling getRating still sees the
	 * old value. Each range excludes its lower bound and includes its upper bound; 2.2, for
	 * example, lands in the third-half-heart case. A rating of 0 or less, or above 5, is stored
	 * but leaves the label and hearts as they were.
	 */
	public void setRating(float rating) {

		if (mOnRatingBarChangeListener != null) {
			mOnRatingBarChangeListener.onRatingChanged(rating);
		}
		mRating = rating;
		// Every branch sets all five images, so no heart from an earlier rating stays lit.
		if (rating > 0 && rating <= 0.5) {
			mRatingTextView.setText("Ghastly");
			mImageView1.setImageResource(R.drawable.big_heart_half_selected);
			mImageView2.setImageResource(R.drawable.big_heart_unselected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 0.5 && rating <= 1) {
			mRatingTextView.setText("Oh no");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_unselected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 1 && rating <= 1.5) {
			mRatingTextView.setText("Not so much");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_half_selected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 1.5 && rating <= 2) {
			mRatingTextView.setText("In a pinch");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 2 && rating <= 2.5) {
			mRatingTextView.setText("Fair");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_half_selected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 2.5 && rating <= 3) {
			mRatingTextView.setText("Respectable");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 3 && rating <= 3.5) {
			mRatingTextView.setText("Quite Good");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_half_selected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 3.5 && rating <= 4) {
			mRatingTextView.setText("Very Good");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_selected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		}

		else if (rating > 4 && rating <= 4.5) {
			mRatingTextView.setText("Delicious");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_selected);
			mImageView5.setImageResource(R.drawable.big_heart_half_selected);
		}

		else if (rating > 4.5 && rating <= 5) {
			mRatingTextView.setText("Love it!");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_selected);
			mImageView5.setImageResource(R.drawable.big_heart_selected);
		}
	}

	public float getRating() {

		return mRating;
	}

	/**
	 * Always returns true, so this view keeps receiving the rest of the gesture. Each down and
	 * move calls onTap with the stored X and Y rather than the raw event position.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		mGestureDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				touch_start(event.getX(), event.getY());

				// falls through: a press is also handled like a move
			case MotionEvent.ACTION_MOVE:

				touch_move((int)event.getX(), (int)event.getY());
				// This uses the stored point, so jitter under 4 px reuses the previous position.
				// For example, a start at (100,20) and a move to (102,21) keeps X at 100.
				onTap((int) X, (int) Y);
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				break;
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	private void touch_start(float x, float y) {

		X = x;
		Y = y;
	}

	/**
	 * The point moves only if either axis changes by 4 px or more. This filters small finger
	 * tremor from the rating.
	 */
	private void touch_move(float x, float y) {

		float dx = Math.abs(x - X);
		float dy = Math.abs(y - Y);

		if (dx >= 4 || dy >= 4) {

			X = x;
			Y = y;
		}
	}

	/**
	 * Clears the stored point after the finger lifts; the next press sets it again before any move
	 * uses it.
	 */
	private void touch_up() {

		X = 0;
		Y = 0;
	}

	public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
		mOnRatingBarChangeListener = listener;
	}

	public void setVisibility(int visible) {
		super.setVisibility(visible);
	}
}
