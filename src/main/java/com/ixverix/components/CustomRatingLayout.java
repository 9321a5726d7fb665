/*
 * A card with an image, a name, a header average rating and two user-rating inputs. The inputs are
 * an indicator bar from the inflated layout and a middle CustomRatingBar handed in through
 * setMiddleRatingBar. Fade animations swap which input is shown; touches, middle-bar callbacks and
 * onScreenLocationChange during scrolling drive the swaps. The view is its own listener for the
 * two fade-outs and uses isAnimating to avoid starting transitions mid-fade. mRating is shared by
 * both bars and reported to a RatingEventListener, together with requests to enable or disable
 * scrolling. Methods that use mMiddleRatingBar need setMiddleRatingBar to have run first; the
 * constructor's showInputRateView(false) skips that bar.
 */
package com.ixverix.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.tnb.R;

public class CustomRatingLayout extends RelativeLayout implements AnimationListener {

	private CustomRatingBarIndicator mBottomRatingBar;
	private ImageView mImageView;
	
	private TextView mWineName;

	private TextView mHeaderRatingTextView;
	private TextView mHeaderCurationStatus;

	private RatingBar mHeaderRatingBar;
	private CustomRatingBar mMiddleRatingBar;

	private Animation mFadeIn, mMiddleRatingBarFadeOut, mBottomRatingBarFadeOut;

	private float mRating;
	/**
	 * Only the two fade-out animations have this view as their listener. This flag therefore
	 * tracks them and not mFadeIn.
	 */
	private boolean isAnimating;
	private boolean isUserAlreadyRated;
	/**
	 * Set when the bottom bar is released and cleared when the rating is reset to 0. While it is
	 * set, onScreenLocationChange does nothing.
	 */
	private boolean isBottomRatingViewTapped;
	private boolean isScanRun ;
	private boolean showInputRateView;
	private boolean showMyRateView;
	/**
	 * Set by setPickerViewOpen and cleared by setPickerViewHide. While it is set, scroll-driven
	 * swaps are blocked.
	 */
	private boolean isPickerViewOpen;
	private ImageView mImgScan ;
	private ProgressBar mImageLoadingProgressBar;
	private TextView mImageLoadingText;

	public static interface RatingEventListener {

		void onRatingChanged(float rating);

		void disableScroll();

		void enableScroll();
	}

	GestureDetector mGestureDetector =
			new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return true;
				}
			});

	private RatingEventListener mRatingEventListener;

	public CustomRatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.e_image_with_ratingbar, this);
		mImgScan = (ImageView)findViewById(R.id.imgscan);
		mBottomRatingBar = (CustomRatingBarIndicator) view.findViewById(R.id.ratingBarBottom);
		
		mImageView = (ImageView) view.findViewById(R.id.imageView);

		mWineName = ((TextView) findViewById(R.id.e_image_with_ratingbar_wine_name_textView));

		mHeaderRatingTextView = (TextView) findViewById(R.id.e_image_with_ratingbar_header_rating_textView);
		mHeaderCurationStatus = (TextView) findViewById(R.id.e_image_with_ratingbar_curation_status_textview);
		mHeaderRatingBar = (RatingBar) view.findViewById(R.id.e_image_with_ratingbar_header_rating_bar);

		mFadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
		mBottomRatingBarFadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
		mMiddleRatingBarFadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
		mMiddleRatingBarFadeOut.setAnimationListener(this);
		mBottomRatingBarFadeOut.setAnimationListener(this);
		mImageLoadingProgressBar = (ProgressBar)findViewById(R.id.prgbar);
		mImageLoadingText = (TextView)findViewById(R.id.txtimgprcess);
		// While the bottom bar is enabled, this listener consumes every event. On release it
		// copies the bar's rating into the middle bar, fades the bottom bar out and the middle bar
		// in, and asks the host to stop scrolling. When the bar is disabled it returns false, so
		// the event is not consumed.
		mBottomRatingBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (mBottomRatingBar.isEnabled()) {

					if (event.getAction() == MotionEvent.ACTION_UP) {

						mRating = mBottomRatingBar.getRating();
						mMiddleRatingBar.setRating(mRating);
						mBottomRatingBar.startAnimation(mBottomRatingBarFadeOut);
						mMiddleRatingBar.setVisibility(View.VISIBLE);
						mMiddleRatingBar.startAnimation(mFadeIn);
						isBottomRatingViewTapped = true;

						if (mRatingEventListener != null)
							mRatingEventListener.disableScroll();
					}
					return true;

				} else
					return false;
			}
		});
		showInputRateView(false);
	}
	
	public void setImageLoadingVisibility(int visibilty)
	{
		mImageLoadingProgressBar.setVisibility(visibilty);
		mImageLoadingText.setVisibility(visibilty);
	}
	
	public  void setImageLoadingText(String text)
	{
		mImageLoadingText.setText(text);
	}

	/**
	 * Glide loads the image asynchronously and shows the placeholder until the load finishes.
	 */
	public void displayImage (String url) {
		Glide.with(getContext())
      .load(url)
      .placeholder(R.drawable.default_search)
      .into(mImageView);	
	}
	
	public Drawable getWineImage() {

		return mImageView.getDrawable();
	}
	
	/**
	 * The array must hold at least two entries; x and y are written into it.
	 */
	public void getImageLocationOnScreen(int[] location) {
		
		mImageView.getLocationOnScreen(location);
	}
	
	public int getImageHeight() {
		
		return mImageView.getHeight();
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * The arguments are ignored; only screen positions matter. Example: this view at y=300 with
	 * height 400 ends at 700, and a middle bar at y=650 with height 60 ends at 710. Since 710 >=
	 * 700, the middle bar fades out, and the bottom bar fades in if a rating exists. Nothing
	 * happens during a scan, after a bottom tap, mid-fade or while the picker is open.
	 */
	public void onScreenLocationChange(int l, int t, int oldl, int oldt) {

		if (!isScanRun) {

			if (!isBottomRatingViewTapped  && !isAnimating  && !isPickerViewOpen) {

				// When showMyRateView was the last mode call, the bars swap at once, without
				// animation.
				if(!showInputRateView && showMyRateView) {

					mMiddleRatingBar.setVisibility(View.GONE);
					mBottomRatingBar.setVisibility(View.VISIBLE);
				}
				else if (!isUserAlreadyRated) {

					int[] location = new int[2];

					getLocationOnScreen(location);
					int imageBottomPos = location[1] + getHeight();
					mMiddleRatingBar.getLocationOnScreen(location);

					int ratinBarBottomPos = location[1] + mMiddleRatingBar.getHeight();

					if (ratinBarBottomPos >= imageBottomPos && !isAnimating) {

						if (mMiddleRatingBar.getVisibility() == View.VISIBLE) {
							mMiddleRatingBar.startAnimation(mMiddleRatingBarFadeOut);

							if (mRating > 0) {
								mBottomRatingBar.setVisibility(View.VISIBLE);
								mBottomRatingBar.startAnimation(mFadeIn);
							}
						}
					}	else if (ratinBarBottomPos < imageBottomPos) {


						if (mMiddleRatingBar.getVisibility() == View.GONE) {
							mMiddleRatingBar.setVisibility(View.VISIBLE);
							mMiddleRatingBar.startAnimation(mFadeIn);

							if (mRating > 0) {

								if (!isAnimating && mBottomRatingBar.getVisibility() == View.VISIBLE )
									mBottomRatingBar.startAnimation(mBottomRatingBarFadeOut);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A rating of 0 or less shows the empty middle input. A positive rating marks the user as
	 * rated, which stops the scroll-driven swapping below, fills both bars and shows only the
	 * bottom one.
	 */
	public void setUserRating(float rating) {

		mRating = rating;
		if ( mRating <=0 ) {
			mBottomRatingBar.setVisibility(View.GONE);
			mMiddleRatingBar.setVisibility(View.VISIBLE);	
		}
		else {

			isUserAlreadyRated = true;
			mBottomRatingBar.setRating(rating);
			mBottomRatingBar.setVisibility(View.VISIBLE);

			mMiddleRatingBar.setRating(rating);
			mMiddleRatingBar.setVisibility(View.GONE);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {

		return true;
	}

	/**
	 * Ignored while a fade-out runs. With the middle bar visible, a positive rating is committed
	 * and a zero rating resets the card to input mode. In every other case only scrolling is
	 * re-enabled. onRatingTimeout calls this method.
	 */
	public void onTouchMainView(float rating) {

		if (!isAnimating) {

			this.mRating = rating;

			if (mMiddleRatingBar.getVisibility() == View.VISIBLE && mRating > 0) {

				isUserAlreadyRated = true;
				mBottomRatingBar.setRating(mRating);
				mBottomRatingBar.setVisibility(View.VISIBLE);
				mBottomRatingBar.startAnimation(mFadeIn);
				mMiddleRatingBar.startAnimation(mMiddleRatingBarFadeOut);
				
				mBottomRatingBar.setVisibility(View.VISIBLE);
				mBottomRatingBar.startAnimation(mFadeIn);
				mMiddleRatingBar.startAnimation(mMiddleRatingBarFadeOut);
				isUserAlreadyRated = true;
				
				if (mRatingEventListener != null) {

					mRatingEventListener.enableScroll();
					mRatingEventListener.onRatingChanged(mRating);
				}

			}
			
			else if (mMiddleRatingBar.getVisibility() == View.VISIBLE && mRating == 0) {

				mBottomRatingBar.setRating(mRating);
				isUserAlreadyRated = false;
				isBottomRatingViewTapped = false;
				showInputRateView(false);

				if (mRatingEventListener != null) {

					mRatingEventListener.enableScroll();
					mRatingEventListener.onRatingChanged(mRating);
				}
			}
			
			else {

				if (mRatingEventListener != null)
					mRatingEventListener.enableScroll();
			}
		}
	}
	
	/**
	 * Reads the value to commit from the middle bar's outsideTouch. Unlike the overload, it does
	 * not check isAnimating, and it does nothing unless the middle bar is visible.
	 */
	public void onTouchMainView() {


		if (mMiddleRatingBar.getVisibility() == View.VISIBLE && mRating > 0) {


			mRating = mMiddleRatingBar.outsideTouch();
			
			isUserAlreadyRated = true;
			mBottomRatingBar.setRating(mRating);
			mBottomRatingBar.setVisibility(View.VISIBLE);
			mBottomRatingBar.startAnimation(mFadeIn);
			mMiddleRatingBar.startAnimation(mMiddleRatingBarFadeOut);
			
			mBottomRatingBar.setVisibility(View.VISIBLE);
			mBottomRatingBar.startAnimation(mFadeIn);
			mMiddleRatingBar.startAnimation(mMiddleRatingBarFadeOut);
			isUserAlreadyRated = true;
			
			if (mRatingEventListener != null) {

				mRatingEventListener.enableScroll();
				mRatingEventListener.onRatingChanged(mRating);
			}

		}
		
		else if (mMiddleRatingBar.getVisibility() == View.VISIBLE && mRating == 0) {

			mBottomRatingBar.setRating(mRating);
			isUserAlreadyRated = false;
			isBottomRatingViewTapped = false;
			showInputRateView(false);

			if (mRatingEventListener != null) {

				mRatingEventListener.enableScroll();
				mRatingEventListener.onRatingChanged(mRating);
			}
		}
	
	}

	/**
	 * The two fade-outs are separate objects loaded from one resource, so equals tells them apart
	 * and the matching bar is hidden.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {

		isAnimating = false;
		mMiddleRatingBar.setAnimating(false);

		if (animation.equals(mBottomRatingBarFadeOut))
			mBottomRatingBar.setVisibility(View.GONE);

		else if (animation.equals(mMiddleRatingBarFadeOut))
			mMiddleRatingBar.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	/**
	 * Mirrors the animating state into the middle bar so it can react during the fade.
	 */
	@Override
	public void onAnimationStart(Animation animation) {

		isAnimating = true;
		mMiddleRatingBar.setAnimating(true);
	}

	/**
	 * The change callback acts only on a new value: it mirrors the value to the bottom bar and
	 * asks the host to stop scrolling. The timeout callback commits the rating through
	 * onTouchMainView(rating).
	 */
	public void setMiddleRatingBar(CustomRatingBar customRatingBar) {

		mMiddleRatingBar = customRatingBar;

		mMiddleRatingBar.setOnRatingBarChangeListener(new CustomRatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(float rating) {

				if (mRating != rating) {

					mRating = rating;
					mBottomRatingBar.setRating(mRating);

					if (mRatingEventListener != null)
						mRatingEventListener.disableScroll();
				}
			}

			@Override
			public void onRatingTimeout(float rating) {

				onTouchMainView(rating);
			}
		});
	}

	public void setAverageRating(float rating) {

		mHeaderRatingBar.setRating(rating);

	}

	public void setAverageRatingText(String text) {

		mHeaderRatingTextView.setText(text);
	}

	public void setWineName(String name) {

		mWineName.setText(name);
	}
	
	public String getWineName() {

		return mWineName.getText().toString();
	}

	public void setRatingEnable(boolean ratingAble) {

		mBottomRatingBar.setEnabled(ratingAble);
	}

	public void setCurationStatusText(String statusText) {

		mHeaderCurationStatus.setText(statusText);
	}

	public void setCurationStatusVisibility(int visibility) {

		mHeaderCurationStatus.setVisibility(visibility);
	}

	public void setHeaderRatingTextViewVisibility(int visibility) {

		mHeaderRatingTextView.setVisibility(visibility);
	}

	public void setHeaderRatingBarVisibility(int visibility) {

		mHeaderRatingBar.setVisibility(visibility);
	}
	

	/**
	 * Passing true hides both bars, and onScreenLocationChange stays inactive until a mode method
	 * is called with false.
	 */
	public void showInputRateView(boolean isScanRun) {
		
		showInputRateView = true;		
		showMyRateView =  true;
		this.isScanRun = isScanRun;
		
		if (this.isScanRun) {
			
			mMiddleRatingBar.setVisibility(View.GONE);
			mBottomRatingBar.setVisibility(View.GONE);
		}
	
	}
	
	public void showMyRateView(boolean isScanRun) {
		
		showInputRateView = false;
		showMyRateView =  true;
		this.isScanRun = isScanRun;
		
		if(this.isScanRun) {
			mMiddleRatingBar.setVisibility(View.GONE);
			mBottomRatingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Overrides View.startAnimation: the animation goes to the scan image, which is made visible,
	 * rather than to this layout.
	 */
	public void startAnimation(Animation animation) {
		mImgScan.setVisibility(View.VISIBLE);
		mImgScan.setAnimation(animation);
	}

	public void stopAnimation() {

		mImgScan.clearAnimation();
		mImgScan.setVisibility(View.GONE);
	}

	public void setRatingEventListener(RatingEventListener listener) {

		mRatingEventListener = listener;
	}

	/**
	 * Acts only if the middle bar is showing. It reveals the bottom bar only when that bar holds a
	 * rating above 0.
	 */
	public void setPickerViewOpen() {
		
		if (mMiddleRatingBar.getVisibility() == View.VISIBLE) {
			
			isPickerViewOpen = true;
			
			if (mBottomRatingBar.getRating() > 0)
				mBottomRatingBar.setVisibility(View.VISIBLE);
			
			mMiddleRatingBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Restores the middle input only if setPickerViewOpen actually took effect.
	 */
	public void setPickerViewHide() {
		
		if (isPickerViewOpen) {
			
			isPickerViewOpen = false;
			mMiddleRatingBar.setVisibility(View.VISIBLE);
			mBottomRatingBar.setVisibility(View.GONE);
		}
	}
	
	public ImageView getImageView (){
		return mImageView;
	}
}
