/*
 * Displays a read-only five-heart rating that callers set through setRating; it reacts to no
 * touches of its own. The constructor inflates one layout and looks up the five hearts, and
 * setRating picks a full, half or empty image for each, stores the value and notifies an optional
 * listener. Its bands differ from CustomRatingBar's: from 0.5 up they are closed below and open
 * above, so a value shows the half steps at or below it, as 2.7 shows two full hearts and a half
 * where CustomRatingBar shows three full.
 */
package com.ixverix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixverix.tnb.R;

public class CustomRatingBarIndicator extends RelativeLayout {
	/**
	 * Holds whatever value setRating last received, with no clamping.
	 */
	private float mRating;

	private ImageView mImageView1;

	private ImageView mImageView2;

	private ImageView mImageView3;

	private ImageView mImageView4;

	private ImageView mImageView5;

	/**
	 * Inflates the indicator layout into this view and keeps the five hearts for setRating; until
	 * the first setRating they show whatever images the layout gives them.
	 */
	public CustomRatingBarIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.e_custom_ratinbar_indicator, this);

		mImageView1 = (ImageView) findViewById(R.id.e_custom_ratingbar_indicator_heart_imageView1);
		mImageView2 = (ImageView) findViewById(R.id.e_custom_ratingbar_indicator_heart_imageView2);
		mImageView3 = (ImageView) findViewById(R.id.e_custom_ratingbar_indicator_heart_imageView3);
		mImageView4 = (ImageView) findViewById(R.id.e_custom_ratingbar_indicator_heart_imageView4);
		mImageView5 = (ImageView) findViewById(R.id.e_custom_ratingbar_indicator_heart_imageView5);

	}

	/**
	 * The listener hears of every call before any image changes, even for a repeated value.
	 * Exactly 0 clears all hearts; 0.5 matches the first band (above 0, up to 0.5), and the next
	 * band covers values above 0.5 and below 1 with the same single half heart. From 1 up each
	 * band starts on a half step and ends before the next, so 3.9 falls in [3.5, 4) and shows
	 * three full hearts and a half. A value below 0 or above 5 matches nothing and leaves the
	 * hearts as they were.
	 */
	public void setRating(float rating) {

		if (mOnRatingBarChangeListener != null) {
			mOnRatingBarChangeListener.onRatingChanged(rating);
		}
		mRating = rating;
		if (rating == 0.0) {
			mImageView1.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView2.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView3.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating > 0.0 && rating <= 0.5) {
			mImageView1
					.setImageResource(R.drawable.indicator_heart_half_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView3.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 0.5f && rating < 1f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_half_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView3.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 1f && rating < 1.5f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView3.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 1.5f && rating < 2f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2
					.setImageResource(R.drawable.indicator_heart_half_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 2f && rating < 2.5f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 2.5f && rating < 3f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3
					.setImageResource(R.drawable.indicator_heart_half_selected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 3f && rating < 3.5f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_selected);
			mImageView4.setImageResource(R.drawable.indicator_heart_unselected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 3.5f && rating < 4f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_selected);
			mImageView4
					.setImageResource(R.drawable.indicator_heart_half_selected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 4f && rating < 4.5f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_selected);
			mImageView4.setImageResource(R.drawable.indicator_heart_selected);
			mImageView5.setImageResource(R.drawable.indicator_heart_unselected);
		} else if (rating >= 4.5f && rating < 5f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_selected);
			mImageView4.setImageResource(R.drawable.indicator_heart_selected);
			mImageView5
					.setImageResource(R.drawable.indicator_heart_half_selected);
		} else if (rating == 5f) {
			mImageView1.setImageResource(R.drawable.indicator_heart_selected);
			mImageView2.setImageResource(R.drawable.indicator_heart_selected);
			mImageView3.setImageResource(R.drawable.indicator_heart_selected);
			mImageView4.setImageResource(R.drawable.indicator_heart_selected);
			mImageView5.setImageResource(R.drawable.indicator_heart_selected);
		}
	}

	/**
	 * Returns the stored value, which can lie outside 0 to 5 if such a value was set.
	 */
	public float getRating() {
		return mRating;
	}

	/**
	 * When Rating Changes
	 */

	public interface OnRatingBarChangeListener {
		/**
		 * Called from setRating with the raw value, before the heart images are changed.
		 */
		public void onRatingChanged(float rating);
	}

	/**
	 * Optional; while null, setRating only updates the hearts.
	 */
	private OnRatingBarChangeListener mOnRatingBarChangeListener;

	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setOnRatingBarChangeListener(OnRatingBarChangeListener l) {

		mOnRatingBarChangeListener = l;
	}

}
