/*
 * Shows a five-heart rating control with a caption and turns touches into ratings in half-heart
 * steps. The constructor picks one of two layouts from a styled boolean, then looks up the inner
 * layout, the caption and the five hearts. Touches go through onTouchEvent and a GestureDetector
 * into onSlide or onTap, which turn the x position into a rating and pass it to setRating;
 * setRating notifies the listener, stores the value and redraws hearts and caption. After a
 * gesture ends, a main-thread Handler fires onRatingTimeout, at once for a zero rating or after
 * 1500 ms otherwise, unless a newer touch or outsideTouch cancels it. While setAnimating(true) is
 * in effect, touches are consumed but ignored.
 */
package com.ixverix.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixverix.tnb.R;

public class CustomRatingBar extends RelativeLayout {
	/**
	 * Last rating set; touch paths give half steps from 0 to 5, but setRating stores any value it
	 * is given.
	 */
	private float mRating;

	private LinearLayout mRatingBarLayout;

	/**
	 * Rebuilt from the inner layout's edges on each slide or tap, so it follows any relayout.
	 */
	private Rect mRatingBarBounds;

	private TextView mRatingTextView;

	private ImageView mImageView1;

	private ImageView mImageView2;

	private ImageView mImageView3;

	private ImageView mImageView4;

	private ImageView mImageView5;

	/**
	 * Bound to the main looper, so mRatingTask always runs on the UI thread.
	 */
	private Handler mRatingHandler;

	/**
	 * When true, onTouchEvent and the single-tap callback do nothing except consume the event.
	 */
	private boolean isAnimating;

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.CustomeRatingbar, 0, 0);

		// Reads the first attribute of the styleable array; it only decides which of the two
		// layouts is inflated, and defaults to the plain one.
		boolean isScanNShareActivity = ta.getBoolean(0, false);
		ta.recycle();
		
		if(isScanNShareActivity){
			inflater.inflate(R.layout.e_scan_n_share_ratingbar, this);
		} else {
			inflater.inflate(R.layout.e_custom_ratingbar, this);
		}
		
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

		// Assigned after the field initializers for mGestureDetector and mRatingTask have run;
		// those only read it once a touch arrives, by which time it is set.
		mRatingHandler = new Handler(Looper.getMainLooper());

	}

	/**
	 * Maps a drag position to a rating: x over the layout width, times 5, rounded up to the next
	 * half. Values below 0.5 snap to 0 so sliding to the far left clears the rating. With width
	 * 500, x 230 gives 2.3, rounded up to 2.5 (Fair), and x 40 gives 0.4, which becomes 0. Points
	 * outside the layout bounds leave the rating untouched.
	 */
	public void onSlide(int x, int y) {
		mRatingBarBounds = new Rect(mRatingBarLayout.getLeft(),
				mRatingBarLayout.getTop(), mRatingBarLayout.getRight(),
				mRatingBarLayout.getBottom());

		if (mRatingBarBounds.contains(x, y)) {

			mRating = 5 * ((float) x / (float) mRatingBarBounds.width());
			if (mRating < 0.5) {
				mRating = 0f;
				setRating(mRating);
			} else {
				mRating = (float) Math.ceil(mRating * 2) / 2;
				setRating(mRating);
			}
		}

	}

	/**
	 * Same mapping as onSlide but without the snap to 0, so a tap just past the left edge still
	 * gives half a heart: with width 500, x 40 gives 0.4, doubled and rounded up to 1, halved to
	 * 0.5.
	 */
	public void onTap(int x, int y) {
		mRatingBarBounds = new Rect(mRatingBarLayout.getLeft(),
				mRatingBarLayout.getTop(), mRatingBarLayout.getRight(),
				mRatingBarLayout.getBottom());

		if (mRatingBarBounds.contains(x, y)) {

			mRating = 5 * ((float) x / (float) mRatingBarBounds.width());
			mRating = (float) Math.ceil(mRating * 2) / 2;
			setRating(mRating);
		}

	}

	/**
	 * Notifies the listener before storing the value, on every call even when the value is
	 * unchanged. Each band is open below and closed above, so 2.5 shows Fair while 2.6 up to 3
	 * shows three full hearts. A value below 0 or above 5 matches no branch: it is stored and
	 * reported, but hearts and caption keep their previous state.
	 */
	public void setRating(float rating) {

		if (mOnRatingBarChangeListener != null) {
			mOnRatingBarChangeListener.onRatingChanged(rating);
		}
		mRating = rating;
		if (rating == 0.0) {
			mRatingTextView.setText("");
			mImageView1.setImageResource(R.drawable.big_heart_unselected);
			mImageView2.setImageResource(R.drawable.big_heart_unselected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 0.0 && rating <= 0.5) {
			mRatingTextView.setText("Ghastly");
			mImageView1.setImageResource(R.drawable.big_heart_half_selected);
			mImageView2.setImageResource(R.drawable.big_heart_unselected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 0.5f && rating <= 1f) {
			mRatingTextView.setText("Oh no");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_unselected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 1f && rating <= 1.5f) {
			mRatingTextView.setText("Not so much");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_half_selected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 1.5f && rating <= 2f) {
			mRatingTextView.setText("In a pinch");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_unselected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 2f && rating <= 2.5f) {
			mRatingTextView.setText("Fair");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_half_selected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 2.5f && rating <= 3f) {
			mRatingTextView.setText("Respectable");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_unselected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 3f && rating <= 3.5f) {
			mRatingTextView.setText("Quite Good");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_half_selected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 3.5f && rating <= 4f) {
			mRatingTextView.setText("Very Good");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_selected);
			mImageView5.setImageResource(R.drawable.big_heart_unselected);
		} else if (rating > 4f && rating <= 4.5f) {
			mRatingTextView.setText("Delicious");
			mImageView1.setImageResource(R.drawable.big_heart_selected);
			mImageView2.setImageResource(R.drawable.big_heart_selected);
			mImageView3.setImageResource(R.drawable.big_heart_selected);
			mImageView4.setImageResource(R.drawable.big_heart_selected);
			mImageView5.setImageResource(R.drawable.big_heart_half_selected);
		} else if (rating > 4.5f && rating <= 5f) {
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

	/*** TOUCH EVENTS STARTS      ***/
	float X, Y;

	/**
	 * A confirmed single tap arrives after the finger is lifted, so its onTap result replaces the
	 * rating from the slide path and its 1500 ms timeout replaces the one posted on ACTION_UP.
	 */
	GestureDetector mGestureDetector = new GestureDetector(getContext(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {

					if (!isAnimating) {
						onTap((int) e.getX(), (int) e.getY());
						mRatingHandler.removeCallbacks(mRatingTask);
						mRatingHandler.postDelayed(mRatingTask, 1500);
					}
					return true;
				}

			});

	/**
	 * Reports the rating held when it runs, not the one held when it was posted.
	 */
	Runnable mRatingTask = new Runnable() {

		@Override
		public void run() {
			if (mOnRatingBarChangeListener != null) {

				mOnRatingBarChangeListener.onRatingTimeout(mRating);
			}
		}
	};

	/**
	 * Every event is consumed, including while animating, so parent views never receive these
	 * touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isAnimating) {

			mGestureDetector.onTouchEvent(event);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// A press records its point and cancels any pending timeout before falling through to
			// rate at that point.
			case MotionEvent.ACTION_DOWN:
				touch_start(event.getX(), event.getY());
				mRatingHandler.removeCallbacks(mRatingTask);
				// falls through: a press also rates at the touched position
			case MotionEvent.ACTION_MOVE:
				touch_move((int) event.getX(), (int) event.getY());
				onSlide((int) X, (int) Y);
				break;
			// A zero rating is reported at once; any other waits 1500 ms so a new press can cancel
			// it and keep editing.
			case MotionEvent.ACTION_UP:
				touch_up();
				mRatingHandler.removeCallbacks(mRatingTask);

				if (mRating == 0f) {
					mRatingHandler.post(mRatingTask);

				} else {
					mRatingHandler.postDelayed(mRatingTask, 1500);
				}

				break;
			case MotionEvent.ACTION_OUTSIDE:

			}
		}
		return true;
	}

	private void touch_start(float x, float y) {
		X = x;
		Y = y;
	}

	/**
	 * Only moves of 4 pixels or more on either axis update the stored point; smaller ones keep the
	 * old point, so onSlide repeats the same rating.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - X);
		float dy = Math.abs(y - Y);
		if (dx >= 4 || dy >= 4) {
			X = x;
			Y = y;
		}
	}

	private void touch_up() {
		X = 0;
		Y = 0;
	}

	/*** TOUCH EVENTS ENDS    ***/

	/**
	 * When Rating Changes
	 */

	public interface OnRatingBarChangeListener {
		/**
		 * Fired from setRating on every slide step and tap, before the hearts change.
		 */
		public void onRatingChanged(float rating);

		/**
		 * Fired by mRatingTask on the main thread once a gesture settles, with the rating at that
		 * moment.
		 */
		public void onRatingTimeout(float rating);
	}

	private OnRatingBarChangeListener mOnRatingBarChangeListener;

	public void setOnRatingBarChangeListener(OnRatingBarChangeListener l) {

		mOnRatingBarChangeListener = l;
	}

	/**
	 * Applies the same visibility to the parent view as to this one.
	 */
	@Override
	public void setVisibility(int aFlag) {

		((View) getParent()).setVisibility(aFlag);
		super.setVisibility(aFlag);

	}

	/**
	 * Cancels a pending timeout so onRatingTimeout does not fire, and hands back the current
	 * rating for the caller to use instead.
	 */
	public float outsideTouch() {
		mRatingHandler.removeCallbacks(mRatingTask);
		return mRating;
	}

	public void setAnimating(boolean b) {
		isAnimating = b;
	}
}
