/*
 * Shows one wine bottle and lets the user rate it, write tasting and private notes, save it to the
 * wishlist, set a location, change the vintage or wine, request a price, add it to the cart and
 * share it. onCreate wires the views and calls setIndex, which runs setUpDetailData on a
 * background thread according to the "from" extra; uiHandler then redraws every cell on the main
 * thread through refreshViewsForBottleDataChanges and, for a scan, shows the share popup and
 * starts the image scan. newBottle holds the edits on screen and oldBottle the stored copy with
 * the same bottle id. Each edit changes newBottle and calls addToCeller, which turns the
 * differences into request parameters, writes the bottle to the local database and queues it
 * through BottlePresenter. Scan results arrive through the ImageScanView callbacks or local
 * broadcasts and end in tineyeHasResult or tineyeNoResult, while price results arrive through the
 * PriceView callbacks.
 */
package com.ixverix.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleRequest;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.State;
import com.ixverix.bean.UserReview;
import com.ixverix.bean.Vintage;
import com.ixverix.components.CustomRatingBar;
import com.ixverix.components.CustomRatingLayout;
import com.ixverix.components.NotesLayout;
import com.ixverix.components.ObservableScrollView;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.CartDBUtils;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.database.StateDBUtils;
import com.ixverix.fragment.ChangeWineViewFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.BottlePresenter;
import com.ixverix.presenter.ImageScanPresenter;
import com.ixverix.presenter.PromotionalImagePresenter;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.services.utils.RequestQueueReceiver;
import com.ixverix.services.utils.URLUTF8Encoder;
import com.ixverix.social.TwitterApp;
import com.ixverix.social.TwitterSession;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.JsonUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottleView;
import com.ixverix.views.ImageScanView;
import com.ixverix.views.PriceView;
import com.ixverix.views.PromotionalImageView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.flurry.android.FlurryAgent;
import com.orhanobut.hawk.Hawk;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class BottleDetailsActivity extends BaseActivity implements
		ObservableScrollView.Callbacks, View.OnClickListener, PriceView, CustomRatingLayout.RatingEventListener, Animation.AnimationListener, ImageScanView, PromotionalImageView, BottleView {

	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE, POST_SCAN_SHARE
	}

	/**
	 * Request codes passed to startActivityForResult and requestPermissions; onActivityResult and
	 * onRequestPermissionsResult match on them, so each must stay distinct from the literal codes
	 * 100, 121 and 2014 that are also matched there.
	 */
	private static final int REQUEST_CHANGE_VINTAGE = 21, REQUEST_CODE_LOGIN = 12;
	private static final int REQUEST_QUANTITY_PICKER = 20;
	private static final int REQUEST_VINTAGE_PICKER = 19;
	private static final int REQUEST_CHANGE_STATE = 18;
	private static final int REQUEST_LOCATION_CHANGE = 200;
	private static final int REQUEST_WRONG_WINE = 300;
	private static final int REQUEST_CAMERA_PERMISSION = 31;
	private static final int REQUEST_GPS_PERMISSION = 30;

	// Facebook
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
	private static final String PERMISSION = "publish_actions";

	private boolean canPresentShareDialog;

	/**
	 * Read from the intent in the mywine branch; when true, uiHandler commits newBottle against
	 * oldBottle once the detail data has been drawn.
	 */
	private boolean isPresentingRemoteCork;

	/**
	 * True when a bottle opened from My Wines reports isPurchased; it hides the remove button, the
	 * location, change-wine and tasting-note cells, and the input rating view.
	 */
	private boolean isViewingPurchaseCork;

	private ToggleButton mBtnTwitter;
	private ToggleButton mBtnFacebook;
	private Button mBtnSms, mBtnEmail;
	private TextView mTastingNotesTextView;
	private TextView mPrivateNotesTextView;

	private EditText mNoteEditText;
	private Button mSeeAllBtn;
	private Button mBottomRequestPriceBtn;
	private RelativeLayout mBottomParentWineDetailsLayout;
	private RelativeLayout mBottomRequestPriceView;
	private RelativeLayout mBottomPriceView;
	private RelativeLayout mBottomLoadPriceView;
	private TextView mBottomLoadPriceTextView;
	private TextView mBottomRequestPriceTextView1;
	private TextView mBottomRequestPriceTextView2;
	private TextView mBottomRequestPriceTextView3;
	private Button mCartBtn;

	/**
	 * Vintage being displayed. loadVintagePickerData creates it from newBottle when it is null or
	 * when asked to re-initialise, changeVintage replaces or edits it, and the year cell and
	 * for-sale price read it.
	 */
	private Vintage currentVintage;

	private TextView mChangeVintageTextView;

	private TextView mBottomVintageTextView;

	private ImageView mWineImage;

	private TextView mGrapTextView;
	private TextView mYearTextView;
	private TextView mRegionTextView;
	private TextView mDiscriptionTextView;

	private ObservableScrollView mScrollView;

	/**
	 * Tasting note typed in the scan share popup; shareMessageForScanShare puts it in front of the
	 * rating text.
	 */
	protected String mShareTastingNotes;
	private TwitterApp mTwitter;

	private RelativeLayout mScanShareLayout;
	private Animation mScanShareAnimation;

	private CustomRatingBar mRatingBar;
	private TextView mAddTasteNoteTxt;
	/**
	 * Rating chosen in the scan share popup; stopLoadingAnimation reapplies it to the main rating
	 * layout, and shareMessageForScanShare mentions it when it is above zero.
	 */
	private float rating;

	private ImageView mPromotionalImageView;
	/**
	 * Receives the touches on the input rating layout through touchListener, so a confirmed single
	 * tap reaches the rating layout.
	 */
	GestureDetector mGestureDetector;
	private PromotionalImagePresenter promotionalImagePresenter;
	private BottlePresenter presenter;

	/**
	 * Callback handed to the cork post, put and delete calls below. Result codes 13 and 14 are
	 * handled in the same way.
	 */
	private ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// A status of 200, 201 or 204 clears the pending sync status on newBottle and, when
			// the reply's bottle id matches, adopts the server's cork id, so processField then
			// skips unchanged fields on later commits.
			if (resultCode == 13) {

				int statusCode = resultData.getInt("statuscode");
				if (statusCode == 201 || statusCode == 200 || statusCode == 204) {
					String cork_id = "",bottle_id = "";
					newBottle.setSynchronization_status("");
					cork_id = resultData.getString("cork_id");
					bottle_id = resultData.getString("bottle_id");
					if (bottle_id.equals(newBottle.getBottle_id())) {
						newBottle.setCork_id(cork_id);
					}
				}
			} else if (resultCode == 14) {
				int statusCode = resultData.getInt("statuscode");
				if (statusCode == 201 || statusCode == 200 || statusCode == 204) {
					String cork_id = "", bottle_id = "";
					newBottle.setSynchronization_status("");
					cork_id = resultData.getString("cork_id");
					bottle_id = resultData.getString("bottle_id");
					if (bottle_id.equals(newBottle.getBottle_id())) {
						newBottle.setCork_id(cork_id);
					}
				}
			}
		}
	};

	/**
	 * Saves the editor text as the public note. It acts only when the text differs from the stored
	 * note and is non-empty, or when the text is empty but a note existed, so clearing a note also
	 * saves. Reviews holding the old note are rewritten in place; otherwise a new review by the
	 * current user is appended. The bottle is then committed and the notes redrawn.
	 */
	protected void addTastingNote() {
		// Clears the tasting draft and the editor before the comparison, since the text to save is
		// now held in enteredText.
		mTastingNotes = "";
		String enteredText = mNoteEditText.getText().toString().trim();
		mNoteEditText.setText(mTastingNotes);
		// Example: stored note "Fruity" and entered "" passes through the second clause and clears
		// the note; stored "Fruity" and entered "Fruity" fails both clauses and nothing happens.
		if ((!enteredText.equals(newBottle.getPublic_note())
				&& enteredText.length() > 0)
				|| (newBottle.getPublic_note() != null
						&& newBottle.getPublic_note().length() > 0 && enteredText.length() == 0)) {
			ArrayList<UserReview> reviews = (ArrayList<UserReview>) newBottle.getUserReviewList();
			Utils.becons("AddTastingNote");
			boolean temp = false;
			// Only a previous note can appear as a review's text, so reviews are searched only
			// when one exists.
			if (reviews != null && reviews.size() > 0
					&& newBottle.getPublic_note() != null && newBottle.getPublic_note().length() > 0) {
				// Every review whose text equals the old note gets the new text, and temp then
				// stops a duplicate review being appended below.
				for (int i = 0; i < reviews.size(); i++) {
					UserReview review = reviews.get(i);
					if (review.getText() != null
							&& review.getText().equals(
									newBottle.getPublic_note())) {
						review.setText(enteredText);
						temp = true;
					}
				}

			}
			newBottle.setPublic_note(enteredText);

			// A new review is appended only for a non-empty note that no existing review held.
			// When the note is cleared, matching reviews were given empty text above, and
			// loadTestingNotes skips reviews with empty text.
			if (newBottle.getPublic_note() != null && newBottle.getPublic_note().length() > 0 && temp == false) {

				UserReview review = new UserReview();
				review.setUserName(IxverixAccount.getInstance(this)
						.getCurrentUser().getUser_name());
				review.setText(newBottle.getPublic_note());
				review.setTimestamp("");

				newBottle.addUserReview(review);
			}
			// The bottle is committed first, then the review list and note cell are redrawn from
			// the updated bottle.
			addToCeller();
			loadTestingNotes();
			prepareNotesCell();
		}

	}

	/**
	 * The intent's "from" extra: winelist, mywine, search or scan. It picks the setup branch in
	 * setUpDetailData and the scan path in uiHandler.
	 */
	public String mType;
	private TextView mWrongWineTextView;
	private LinearLayout mChangeWineLayout;
	private FrameLayout mAnimLayout;
	private CustomRatingLayout mCustomRatingLayout;
	private RelativeLayout cartLayout;
	/**
	 * Mode flags set by setUpDetailData and the scan callbacks. isMyWine, isScanShow and isURLShow
	 * together decide whether the location cell shows; isScanRun blanks the vintage cell and
	 * leaves the options menu empty while a label scan runs.
	 */
	private boolean isFromCouldNotMatchView, isFromSearchWines, isMyWine,
			isScanShow, isScanRun;
	/**
	 * Set once a scan ends without a match; until then addToCeller saves a scan bottle in the
	 * scanning curation state.
	 */
	private boolean isScanFinish;
	private boolean isShareViewVisible;
	private boolean isExpanded;
	/**
	 * newBottle holds the edits shown on screen; oldBottle is the stored copy with the same bottle
	 * id, or an empty Bottle, and processField compares the two field by field.
	 */
	private Bottle newBottle, oldBottle;
	/**
	 * First bottle of the scan reply; the share popup's continue button checks it to tell a match
	 * from no result.
	 */
	private Bottle responseBottle;
	private Bitmap shareBitmap;
	private ImageView mLoadingAnimBg;
	private ImageView mLoadingAnimCircleA;
	private ImageView mLoadingAnimCircleB;
	private ImageView mLoadingAnimCircleC;
	private ImageView mLoadingProgCircle;
	private Animation mAnimation;
	/**
	 * Either "tasting" or "private"; decides which note the editor saves and which notes
	 * prepareNotesCell shows.
	 */
	private String mCurrentNoteType;
	/**
	 * Mirrors the scroll view's state; touchListener consumes touches while it is false.
	 */
	private boolean enableScroll = true;
	private LinearLayout mNotesLayout;
	/**
	 * mTastingNotes and mPrivateNotes keep the editor text of the tab not in view, so switching
	 * between the tasting and private tabs restores what was being typed.
	 */
	private String mTastingNotes = "";
	private String mPrivateNotes = "";
	/**
	 * Vintage that goes into the cart; set by loadVintagePickerData and by the vintage picker
	 * result.
	 */
	private Vintage orderVintage;
	/**
	 * Sorted vintages of the bottle that have a retail price; its first entry is the fallback for
	 * the shown price and for orderVintage.
	 */
	private ArrayList<Vintage> pickerVintageData;
	/**
	 * Comma-separated allowed quantities for the priced bottle, or null; handed to the quantity
	 * picker.
	 */
	private String quantities;
	private LinearLayout mQttYearViewLayout;
	private TextView mQttYearViewQuantityTextView;
	private TextView mQttYearViewVintageTextView;
	private Button mQttYearViewContinueBtn;
	private Button mQttYearViewCancelBtn;
	private Button mRemoveWineBtn;
	private LinearLayout mLocationLayout;
	private LinearLayout mPromotionalLayout;

	private LinearLayout mVintageVarietalRegionLayout;

	private TextView mLocationTextViewBtn;
	private TextView mLocationDateTimeTextView;
	private TextView mWineInformationTextView;
	/**
	 * Last scroll position seen by onScrollChanged; a new value fades the cart badge out and an
	 * unchanged value lets it fade back in.
	 */
	private int scrollYPos = 0;
	/**
	 * True while mFadeIn runs, so onScrollChanged does not restart the fade-in.
	 */
	private boolean isAnimating;
	private View cartBg;
	private Animation openCartAnimation;
	private Animation cartRotateAnimation;
	private Animation mFadeOut;
	private Animation mFadeIn;
	private LinearLayout mNoteCellLayout;
	private LinearLayout mShippingSpeedLayout;
	private TextView mShippingSpeedTextView;
	/**
	 * Set in scan mode so addToCeller saves the scan bottle even though isScanShow is true.
	 */
	private boolean shouldCreateCorkForTineyImage;
	/**
	 * Set once the server reports that it is processing the image; a later no-match then becomes a
	 * scan-failed request and opens the retake screen instead of waiting for an offline search.
	 */
	private boolean isPhotoUploaded;
	private IxverixPref ixverixPref;
	private Animation mAnimCircleA;
	private Animation mAnimCircleB;
	private Animation mAnimCircleC;
	private Animation mAnimBg;
	private Animation mProgressCircle;
	/**
	 * One of the three flags that let the location cell show.
	 */
	private boolean isURLShow;
	/**
	 * Keeps registerReceiver and unRegisterReceiver from acting twice in a row.
	 */
	private boolean isReceiverRegistered;
	/**
	 * isPriceFetchInProgress and isPriceOffline let changePriceStatus show the offline state when
	 * the network drops during a fetch and fetch again once it returns.
	 */
	private boolean isPriceFetchInProgress;
	private boolean isPriceOffline;
	/**
	 * Key sent with every price fetch started from this screen.
	 */
	private static final String WINE_DETAIL_PRICE_CHECK_KEY = "wine_detail_price_refresh";
	/**
	 * True only for a fetch started by the price button; if that fetch finds no retail price, a
	 * price-request curation is sent instead of just redrawing the bar.
	 */
	private boolean isRequestingPrice;

	/**
	 * Finds the scan share popup's rating bar, note text and share buttons, and shows each social
	 * toggle in the state stored in preferences; onClick flips those preferences.
	 */
	private void initShareLayout() {
		mAddTasteNoteTxt = (TextView) findViewById(R.id.txt_add_tasting_note);
		mRatingBar = (CustomRatingBar) findViewById(R.id.scan_share_customRatingBar);
		mBtnSms = (Button) findViewById(R.id.sms_share_btn);

		mBtnEmail = (Button) findViewById(R.id.email_share_btn);
		mBtnTwitter = (ToggleButton) findViewById(R.id.twitter_share_btn);
		mBtnFacebook = (ToggleButton) findViewById(R.id.facebook_share_btn);

		IxverixPref ixverixPrefs = new IxverixPref(this);

		if (ixverixPrefs.isScanShareFacebookEnable()) {
			mBtnFacebook
					.setBackgroundResource(R.drawable.share_facebook_icon);
		} else {
			mBtnFacebook
					.setBackgroundResource(R.drawable.share_facebook_icon_disabled);
		}

		if (ixverixPrefs.isScanShareTwitter()) {
			mBtnTwitter.setBackgroundResource(R.drawable.share_twitter_icon);
		} else {
			mBtnTwitter
					.setBackgroundResource(R.drawable.share_twitter_icon_disabled);
		}


		mBtnSms.setOnClickListener(this);
		mBtnEmail.setOnClickListener(this);
		mBtnTwitter.setOnClickListener(this);
		mBtnFacebook.setOnClickListener(this);
	}

	private LinearLayout mCheersProgressBarLayout;
	private RelativeLayout mCheersTextLayout;
	private ProgressBar mCheersProgressBar;
	private Animation cheersProgressBarUpAnim, cheersProgressBarDownAnim;
	private Animation cheersTextDownAnim, cheersTextUpAnim;

	/**
	 * Loads the slide animations of the confirmation shown after a curation request. All four
	 * report to onAnimationEnd, which chains bar up, progress fill, bar down with text up, a
	 * pause, and text down.
	 */
	private void initCheersLayout() {
		mCheersProgressBarLayout = (LinearLayout) findViewById(R.id.f_winedetails_cheers_progressbar_layout);
		mCheersTextLayout = (RelativeLayout) findViewById(R.id.f_winedetails_cheers_text_layout);
		mCheersProgressBar = (ProgressBar) findViewById(R.id.f_winedetails_cheers_progressbar);

		cheersProgressBarUpAnim = AnimationUtils.loadAnimation(this,
				R.anim.down_to_up);
		cheersProgressBarDownAnim = AnimationUtils.loadAnimation(this,
				R.anim.up_to_down);
		cheersTextDownAnim = AnimationUtils.loadAnimation(this,
				R.anim.up_to_down);
		cheersTextUpAnim = AnimationUtils.loadAnimation(this, R.anim.down_to_up);

		cheersProgressBarDownAnim.setAnimationListener(this);
		cheersTextUpAnim.setAnimationListener(this);
		cheersTextDownAnim.setAnimationListener(this);
		cheersProgressBarUpAnim.setAnimationListener(this);
	}

	// Variables and Methods for Notes View
	private void initNotesCell() {
		// Sets up the notes tabs and editor. The editor's done or enter key saves the note of the
		// active tab, tasting notes through addTastingNote and private notes into the bottle
		// description, then hides the keyboard. Returning true consumes the key; other actions and
		// exceptions fall through to false.
		mCurrentNoteType = "tasting";
		mNoteCellLayout = (LinearLayout) findViewById(R.id.f_wine_details_notes_header_layout);
		mTastingNotesTextView = (TextView) findViewById(R.id.f_winedetails_tasting_note_textview);
		mPrivateNotesTextView = (TextView) findViewById(R.id.f_winedetails_private_note_textview);
		mNoteEditText = (EditText) findViewById(R.id.f_winedetails_note_edittext);
		Typeface tf = Typeface.createFromAsset(this.getAssets(),
				"fonts/Roboto-Regular.ttf");
		mNoteEditText.setTypeface(tf);
		mSeeAllBtn = (Button) findViewById(R.id.f_winedetails_see_all_btn);
		mSeeAllBtn.setOnClickListener(this);
		mPrivateNotesTextView.setOnClickListener(this);
		mTastingNotesTextView.setOnClickListener(this);
		mNoteEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						try {
							InputMethodManager inputManager = (InputMethodManager) getSystemService(
									INPUT_METHOD_SERVICE);

							// IME_NULL arrives for the enter key and IME_ACTION_DONE for the soft
							// keyboard's done key.
							if (actionId == EditorInfo.IME_NULL
									|| actionId == EditorInfo.IME_ACTION_DONE) {
								if (mCurrentNoteType.equals("tasting")) {

									addTastingNote();
								} else {
									// Private notes live in the bottle's description field and
									// follow the same save rule as tasting notes: a changed
									// non-empty text, or clearing a note that existed.
									mPrivateNotes = "";

									String enteredText = mNoteEditText
											.getText().toString().trim();
									mNoteEditText.setText(mPrivateNotes);
									if ((!enteredText
											.equals(newBottle.getDescription()) && enteredText
											.length() > 0)
											|| (newBottle.getDescription() != null
													&& newBottle
															.getDescription()
															.length() > 0 && enteredText
													.length() == 0)) {
										Utils.becons("AddPersonalNote");
										newBottle.setDescription(enteredText);
										addToCeller();
										loadPrivateNotes();
										prepareNotesCell();
									}

								}
								inputManager
										.hideSoftInputFromWindow(
												mNoteEditText.getWindowToken(),
												InputMethodManager.HIDE_NOT_ALWAYS);
								return true;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					};
				});

	}

	/**
	 * The wrong-wine and change-vintage links; prepareChangeWineCell decides their visibility and
	 * enabled state.
	 */
	private void initChangeWineCell() {
		mWrongWineTextView = (TextView) findViewById(R.id.f_winedetails_wrong_wine_textview);
		mChangeVintageTextView = (TextView) findViewById(R.id.f_winedetails_change_vintage_textview);
		mChangeWineLayout = (LinearLayout) findViewById(R.id.f_winedetails_change_wine_layout);
		mWrongWineTextView.setOnClickListener(this);
		mChangeVintageTextView.setOnClickListener(this);
	}

	private void initLocationCellView() {
		mLocationLayout = (LinearLayout) findViewById(R.id.f_winedetails_location_layout);
		mLocationTextViewBtn = (TextView) findViewById(R.id.f_winedetails_location_textview_btn);
		mLocationDateTimeTextView = (TextView) findViewById(R.id.f_winedetails_location_date_time_textview);
		mLocationTextViewBtn.setOnClickListener(this);
	}

	private void initPromotionalView() {
		mPromotionalLayout = (LinearLayout) findViewById(R.id.f_wine_details_promotional_layout);
		mPromotionalImageView = (ImageView) findViewById(R.id.f_wine_details_promotional_imageView);

	}

	/**
	 * Quantity and vintage panel that animateQtyVintageView slides up before an item goes into the
	 * cart.
	 */
	private void initQttYearView() {
		mQttYearViewLayout = (LinearLayout) findViewById(R.id.f_winedetails_qtt_year_view_layout);
		mQttYearViewContinueBtn = (Button) findViewById(R.id.f_winedetails_qtt_year_view_continue_btn);
		mQttYearViewCancelBtn = (Button) findViewById(R.id.f_winedetails_qtt_year_view_cancel_btn);
		mQttYearViewQuantityTextView = (TextView) findViewById(R.id.f_winedetails_quantity_textview);
		mQttYearViewVintageTextView = (TextView) findViewById(R.id.f_winedetails_available_vintage_textview);

		mQttYearViewQuantityTextView.setOnClickListener(this);
		mQttYearViewVintageTextView.setOnClickListener(this);
		mQttYearViewContinueBtn.setOnClickListener(this);
		mQttYearViewCancelBtn.setOnClickListener(this);
	}

	/**
	 * The bottom bar holds three alternative views, price, request-price and loading; each
	 * setUpPriceAs method shows at most one of them.
	 */
	private void initPriceCells() {
		mBottomParentWineDetailsLayout = (RelativeLayout) findViewById(R.id.f_wine_details_bottom_cart_layout);
		mBottomPriceView = (RelativeLayout) findViewById(R.id.f_winedetails_bottom_price_view);
		mBottomVintageTextView = (TextView) findViewById(R.id.f_winedetails_bottom_vintage_textView);
		mBottomBuyNowBtn = (Button) findViewById(R.id.f_winedetails_bottom_buy_now_btn);

		mBottomRequestPriceView = (RelativeLayout) findViewById(R.id.f_winedetails_bottom_request_price_view);
		mBottomRequestPriceBtn = (Button) findViewById(R.id.f_winedetails_bottom_request_price_btn);
		mBottomRequestPriceTextView1 = (TextView) findViewById(R.id.f_winedetails_bottom_request_price_text1);
		mBottomRequestPriceTextView2 = (TextView) findViewById(R.id.f_winedetails_bottom_request_price_text2);
		mBottomRequestPriceTextView3 = (TextView) findViewById(R.id.f_winedetails_bottom_request_price_text3);

		mBottomLoadPriceView = (RelativeLayout) findViewById(R.id.f_winedetails_bottom_price_loading_view);
		mBottomLoadPriceTextView = (TextView) findViewById(R.id.f_winedetails_bottom_price_loading_text);

		mBottomIxverixRetailPriceTextView = (TextView) findViewById(R.id.f_winedetails_bottom_ixverix_retail_price_textView);

		mBottomRequestPriceBtn.setOnClickListener(this);
		mBottomBuyNowBtn.setOnClickListener(this);
	}

	private TextView mBottomIxverixRetailPriceTextView;
	private Button mBottomBuyNowBtn;

	private void initVintageVarietalRegionCell() {
		mVintageVarietalRegionLayout = (LinearLayout) findViewById(R.id.f_winedetails_vintage_varietal_region_layout);
		mYearTextView = (TextView) findViewById(R.id.f_winedetails_year_textview);
		mGrapTextView = (TextView) findViewById(R.id.f_winedetails_grape_textview);
		mRegionTextView = (TextView) findViewById(R.id.f_winedetails_region_textview);

	}

	private void initShippingSpeedCell() {
		mShippingSpeedTextView = (TextView) findViewById(R.id.f_winedetails_shipping_speed_textview);
		mShippingSpeedLayout = (LinearLayout) findViewById(R.id.f_winedetails_shipping_speed_layout);

	}

	// アクティビティ生成時処理
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Creates the presenters, registers the connectivity receiver that onDestroy unregisters,
		// finds the views and builds every cell before setIndex starts the background load,
		// because uiHandler draws into these views.
		super.onCreate(savedInstanceState);
        promotionalImagePresenter = new PromotionalImagePresenter(this,this);
		this.presenter = new BottlePresenter(this,this);
        imageScanPresenter = new ImageScanPresenter(this,this);
        AppConstants.mCurrentActivity = this;
		if (AppURLs.CRASHLYTICS) {
			Fabric.with(this, new Crashlytics());
		}

		setContentView(R.layout.f_winedetails);

		getActionBar().setTitle("");
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Connectivity changes drive changePriceStatus for the price bar.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(network_receiver, intentFilter);

		// Full-screen translucent progress dialog that uiHandler dismisses once the detail data is
		// drawn.
		dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.e_progress_dialog);

		CustomRatingBar mCustomRatingBar = (CustomRatingBar) findViewById(R.id.f_winedetails_customRatingBarMiddle);
		mCustomRatingLayout = (CustomRatingLayout) findViewById(R.id.f_winedetails_customRatingBarWithImageView);
		mCustomRatingLayout.setRatingEventListener(this);
		mCustomRatingLayout.setMiddleRatingBar(mCustomRatingBar);
		mDiscriptionTextView = (TextView) findViewById(R.id.f_winedetails_description_textview);
		mScrollView = (ObservableScrollView) findViewById(R.id.f_wine_details_observableScrollView);

		RelativeLayout inputRatingLayout = (RelativeLayout) findViewById(R.id.f_winedetails_input_rating_layout);
		cartLayout = (RelativeLayout) findViewById(R.id.cart_layout);

		// Touches on the input rating area go through touchListener to the gesture detector, and
		// are consumed while scrolling is disabled.
		mGestureDetector = new GestureDetector(this, new MyGestureDetector());
		inputRatingLayout.setOnTouchListener(touchListener);

		mCartBtn = (Button) findViewById(R.id.cart_icon);
		cartBg = findViewById(R.id.cart_bg);
		mWineImage = (ImageView) findViewById(R.id.f_winedetails_wine_image);
		mNotesLayout = (LinearLayout) findViewById(R.id.f_winedetails_user_notes);
		mWineInformationTextView = (TextView) findViewById(R.id.f_winedetails_wine_information_textview);
		mRemoveWineBtn = (Button) findViewById(R.id.f_winedetails_remove_mywine);
		ImageView view = (ImageView) findViewById(R.id.anim_bg);
		mLoadingAnimBg = (ImageView) findViewById(R.id.anim_bg);
		mLoadingAnimCircleA = (ImageView) findViewById(R.id.anim_circle_a);
		mLoadingAnimCircleB = (ImageView) findViewById(R.id.anim_circle_b);
		mLoadingAnimCircleC = (ImageView) findViewById(R.id.anim_circle_c);
		mLoadingProgCircle = (ImageView) findViewById(R.id.analysing_wine_progress);

		mAnimLayout = (FrameLayout) findViewById(R.id.anim_layout);

		mRemoveWineBtn.setOnClickListener(this);
		mCartBtn.setOnClickListener(this);

		mScrollView.setCallbacks(this);

		// Calls onScrollChanged after every layout pass, so the cart badge and rating layout react
		// to content changes as well as to scrolling.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						onScrollChanged(mScrollView.getScrollY());
					}
				});

		isScanShow = getIntent().getBooleanExtra("scanview", false);

		initShareLayout();
		initLocationCellView();
		initPriceCells();
		initQttYearView();
        initPromotionalView();
		initChangeWineCell();
		initVintageVarietalRegionCell();
		initNotesCell();
		initShippingSpeedCell();
		initCheersLayout();

		Bundle bundle = getIntent().getExtras();
		// Loading starts only when the intent carries extras; the scan source hides the action bar
		// until the share popup's continue button shows it again.
		if (bundle != null) {
			mType = bundle.getString("from");
			if (mType.equals("scan")) {
				getActionBar().hide();
			}
			setIndex(0);
		}
		mCartBtn.setText(String.valueOf(CartDBUtils
				.getCartItemCount(BottleDetailsActivity.this)));

		// Must run before the cart check below, which starts openCartAnimation and
		// cartRotateAnimation.
		initAnimation();

		if (CartDBUtils.getCartItemCount(BottleDetailsActivity.this) > 0) {
			cartLayout.setVisibility(View.VISIBLE);
			// Delays the cart badge's bounce-in by 300 ms.
			openCartAnimation
					.setStartOffset(300);
			cartLayout.startAnimation(openCartAnimation);
			cartBg.startAnimation(cartRotateAnimation);
		}

	}

	/**
	 * Cart animations are created once and kept, since onAnimationEnd tells animations apart by
	 * identity; the fade and loading animations are loaded again on each call.
	 */
	private void initAnimation() {
		if (openCartAnimation == null) {
			// Slides the cart badge in from 250 px to the right over 1000 ms with a bounce,
			// keeping its end position.
			openCartAnimation = new TranslateAnimation(250, 0, 0, 0);
			openCartAnimation.setDuration(1000);
			openCartAnimation.setFillAfter(true);
			BounceInterpolator interpolator = new BounceInterpolator();
			openCartAnimation.setInterpolator(interpolator);
		}
		if (cartRotateAnimation == null) {
			cartRotateAnimation = AnimationUtils.loadAnimation(
					BottleDetailsActivity.this, R.anim.right_rotate_animation);
		}

		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);

		mFadeIn.setAnimationListener(this);

		// loading animation
		mAnimBg = AnimationUtils.loadAnimation(BottleDetailsActivity.this,
				R.anim.right_rotate_animation);
		// The loading rings turn at different speeds, with runs of 14, 6, 4 and 2 seconds and 1
		// second for the progress circle, alternating direction.
		mAnimBg.setDuration(14000);
		mAnimCircleA = AnimationUtils.loadAnimation(BottleDetailsActivity.this,
				R.anim.left_rotate_animation);
		mAnimCircleA.setDuration(6000);
		mAnimCircleB = AnimationUtils.loadAnimation(BottleDetailsActivity.this,
				R.anim.right_rotate_animation);
		mAnimCircleB.setDuration(4000);
		mAnimCircleC = AnimationUtils.loadAnimation(BottleDetailsActivity.this,
				R.anim.left_rotate_animation);
		mAnimCircleC.setDuration(2000);
		mProgressCircle = AnimationUtils.loadAnimation(
				BottleDetailsActivity.this, R.anim.right_rotate_animation);
		mProgressCircle.setDuration(1000);
	}

	/**
	 * Starts an analytics session that onStop ends, and reports the activity start to Urban
	 * Airship analytics.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "");
		UAirship.shared().getAnalytics().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Reads the cart count again on every resume and hides the badge when it is zero.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		Utils.becons("WineDetail-Screen");
		((AppDelegate) getApplication()).exportLog();
		int cartItemCount = CartDBUtils.getCartItemCount(this);
		mCartBtn.setText(String.valueOf(cartItemCount));

		if (cartItemCount == 0) {
			cartLayout.clearAnimation();
			cartLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears the global notification and URL-scheme launch flags when the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AppConstants.launchedFromNotification = false;
		AppConstants.launchedFromURLScheme = false;
	}

	/**
	 * Runs on the thread started by setIndex. Each source reads its bottle from the intent and
	 * sets the mode flags before prepareBottle; the scan source also points the label at the saved
	 * large image and adds the three scan actions to intentFilter. Returns false for a null type
	 * or a mywine intent without a bottle, which leads to the not-found alert.
	 */
	private boolean setUpDetailData(String type) {
		boolean result = false;
		if (type != null) {

			if (type.equals("winelist")) {
				Bundle bundle = getIntent().getExtras();
				Bottle bottle = (Bottle) bundle.getSerializable("bottle");
				prepareBottle(bottle);
			} else if (type.equals("mywine")) {
				Bundle bundle = getIntent().getExtras();
				Bottle bottle = (Bottle) bundle.getSerializable("bottle");
				if (bottle == null) {
					return false;
				}
				isPresentingRemoteCork = bundle.getBoolean("isPresentingRemoteCork", false);
				// A bottle still in the scanning curation state is not treated as owned, which
				// keeps the remove button and change-wine cell hidden.
				isMyWine = !bottle.isCurationState_Scanning();
				isScanShow = false;

				isViewingPurchaseCork = bottle.isPurchased(this);

				prepareBottle(bottle);
			} else if (type.equals("search")) {
				Bundle bundle = getIntent().getExtras();
				isFromSearchWines = bundle.getBoolean("isFromSearchWine");
				isFromCouldNotMatchView = bundle
						.getBoolean("isFromCouldNotMatchView");
				isMyWine = true;
				isURLShow = false;
				Bottle bottle = (Bottle) bundle.getSerializable("bottle");
				prepareBottle(bottle);
			} else if (type.equals("scan")) {
                // ixverixPref was created by setIndex on the main thread before this thread
                // started.
                String bigImgPath = ixverixPref.getDealBigPic();
				shouldCreateCorkForTineyImage = true;
				isScanShow = true;
				isShowNotMatched = false;
				isMyWine = false;
				prepareBottle((Bottle) getIntent().getSerializableExtra(
						"scanbottle"));
				// The scanned photo is shown from local storage through a file URL.
				newBottle.setLabel("file://" + bigImgPath);
				resetAnimation();
				isScanRun = true;
				// These actions must be in the filter before scanUITask registers the receiver
				// with it.
				intentFilter.addAction("com.ixverix.webservices.rsqimgscan");
				intentFilter.addAction("com.ixverix.webservices.rsqimgscanwithuuid");
				intentFilter.addAction("com.ixverix.webservices.rsqimgscanwithurl");
				newBottle.setTineyeStatus("Submitting...");
			}

			// Builds currentVintage and the priced vintage list before the main thread draws them.
			loadVintagePickerData(false);

			// Prepares the curation texts that the header, status and information cells read
			// through getCurationValue.
			newBottle.loadCurationTexts();
			result = true;
		}
		return result;
	}

	/**
	 * Builds the scanning sweep: a move from the top of the parent down to 85% of its height,
	 * repeated without end in reverse.
	 */
	private void resetAnimation() {
		mAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.85f);
		mAnimation.setDuration(1500);
		mAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		mAnimation.setRepeatMode(TranslateAnimation.REVERSE);
		// The later setDuration replaces the first, so each sweep lasts 2000 ms.
		mAnimation.setDuration(2000);
		mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

	}

	/**
	 * Shown through uiAlertHandler when setUpDetailData fails; it cannot be dismissed any other
	 * way than OK, which closes the screen.
	 */
	private void ShowBottleNotFoundAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Bottle not found.");
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
		alertDialogBuilder.show();
	}

	/**
	 * Opens the scan camera, clearing the activities above it, and finishes this screen. Camera
	 * and storage permission are both required; when either is missing both are requested
	 * together, and onRequestPermissionsResult opens the camera once granted.
	 */
	public void requestCameraPermission() {
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
				|| (ActivityCompat.checkSelfPermission(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, R.string.camera_permission, Toast.LENGTH_LONG).show();
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
					.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
		} else {
			Intent mIntent = new Intent(BottleDetailsActivity.this, ScanActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			finish();
		}
	}

	/**
	 * The 500 ms delay means mScanShareLayout.getHeight is read after layout; the popup then
	 * slides up from its own height over 1500 ms, and onAnimationEnd shows the rating tooltip.
	 */
	private void showSharePopup() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mScanShareAnimation = new TranslateAnimation(0, 0, mScanShareLayout.getHeight(), 0);
				mScanShareAnimation.setDuration(1500);
				mScanShareAnimation.setFillAfter(true);
				mScanShareAnimation.setAnimationListener(BottleDetailsActivity.this);
				mScanShareLayout.setVisibility(View.VISIBLE);
				mScanShareLayout.startAnimation(mScanShareAnimation);
			}
		}, 500);
	}

	/**
	 * Runs on the main thread after setUpDetailData succeeds, and again from openAlertDialog's
	 * Retry button. For a scan it sizes the camera frame, shows the photo and share popup, and
	 * starts the image scan; bottles from search or the no-match screen are committed at once;
	 * then every cell is drawn and a price check may start.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String _type = mType;
			if (_type.equals("scan")) {
                RelativeLayout mCameraframe_container = (RelativeLayout) findViewById(R.id.cameraframe_container);
                Rect rectgle = new Rect();
                Window window = BottleDetailsActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                // The frame keeps a 3:4 width-to-height ratio: a visible width of 1080 px gives
                // 1080 * 4 / 3 = 1440 px, with the multiplication done first in integers.
                float height = rectgle.width() * 4 / 3;
                RelativeLayout.LayoutParams l_params =
                        new RelativeLayout.LayoutParams(rectgle.width(), (int) height);
                mCameraframe_container.setLayoutParams(l_params);
                mCameraframe_container.requestLayout();
				ImageView wineImageView = (ImageView) findViewById(R.id.camera_image);
				Glide.with(BottleDetailsActivity.this)
                        .load(newBottle.getLabel())
						.placeholder(R.drawable.default_wine_image)
						.into(wineImageView);

				mScanParentLayout = (RelativeLayout) findViewById(R.id.f_scan_parent);
				mScanParentLayout.setVisibility(View.VISIBLE);
				// An empty click listener makes the scan overlay consume taps, so views under it
				// cannot be pressed.
				mScanParentLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});

				mScanShareLayout = (RelativeLayout) findViewById(R.id.scan_share_layout);
				findViewById(R.id.btncross).setOnClickListener(onShareOptionsClickListener);
				findViewById(R.id.btn_continue).setOnClickListener(onShareOptionsClickListener);
				mAddTasteNoteTxt.setOnClickListener(onShareOptionsClickListener);

				mRatingToolTip = (RelativeLayout) findViewById(R.id.labelbox);
				mRatingBar.setOnRatingBarChangeListener(new CustomRatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(float rating) {
						// The rating tooltip is meant to show only while neither a rating nor a
						// note has been given.
						if (rating == 0 && mAddTasteNoteTxt.getText().equals("")) {
							mRatingToolTip.setVisibility(View.VISIBLE);
						} else {
							mRatingToolTip.setVisibility(View.INVISIBLE);
						}
					}

					public void onRatingTimeout(float mRating) {
					}
				});

				showSharePopup();

				// Runs after the popup is scheduled, so the upload and scan proceed while the user
				// rates.
				scanUITask();

			}

			if (_type.equals("search")) {
				// Bottles from search or the no-match screen are saved as new corks, with no old
				// bottle to diff against.
				if (isFromCouldNotMatchView || isFromSearchWines) {
					if (isFromCouldNotMatchView) {
					}
					try {
						cellerCommitBottle(newBottle, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Draws every cell, requests the promotional image and fetches prices when needed.
			bottleUITsk();

			if (isPresentingRemoteCork) {
				try {
					cellerCommitBottle(newBottle, oldBottle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (dialog.isShowing())
				dialog.dismiss();

			// Rebuilds the options menu so the wishlist icon matches the loaded bottle and the
			// menu appears once isScanRun is false.
			invalidateOptionsMenu();
		}
	};

	/**
	 * Handles the scan share popup. The cross reopens the camera. Continue applies the popup's
	 * rating and note, then shares at once if the scan reply has arrived, or shows the loading
	 * animation and sets isToScanShare so the reply handler shares later. The note text opens
	 * TastingNoteActivity, whose answer lands in onActivityResult.
	 */
	private View.OnClickListener onShareOptionsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btncross:
				requestCameraPermission();
				break;
			case R.id.btn_continue:
				rating = mRatingBar.getRating();
				if (rating != 0) {
					mCustomRatingLayout.setUserRating(rating);
					onRatingChanged(rating);
				}
				if (!mAddTasteNoteTxt.getText().equals("")) {
					mShareTastingNotes = mAddTasteNoteTxt.getText()
							.toString();
					mNoteEditText.setText(mAddTasteNoteTxt.getText());
					addTastingNote();
				}
				// When the reply has arrived without a bottle id, the bottle is marked as no
				// result before sharing.
				if (isBottleScanResponseFetched) {
					if (responseBottle == null || responseBottle.getBottle_id() == null) {
						tineyeNoResult("bottle null");
					}
					shareScanShare();
				} else {
					startLodingAnimation();
					disableScroll();
					isToScanShare = true;
				}
				mScanParentLayout.clearAnimation();
				mScanParentLayout.setVisibility(View.GONE);
				getActionBar().show();


				break;
			case R.id.txt_add_tasting_note:
				Intent it = new Intent(BottleDetailsActivity.this,
						TastingNoteActivity.class);
				it.putExtra("tastingNote", mAddTasteNoteTxt.getText());
				startActivityForResult(it, ACTIVITY_TASTING_NOTE);
				break;
			}
		}
	};

	/**
	 * The sweep is built and the receiver registered before the scan request goes out, so a reply
	 * cannot arrive before a listener exists.
	 */
	private void scanUITask() {
		resetAnimation();
		registerReceiver();
		reqForCheckImg();
	}

	/**
	 * Shown while the share popup's continue waits for the scan reply; tineyeHasResult stops it.
	 */
	private void startLodingAnimation() {
		mAnimLayout.setVisibility(View.VISIBLE);
		mLoadingAnimBg.startAnimation(mAnimBg);
		mLoadingAnimCircleA.startAnimation(mAnimCircleA);
		mLoadingAnimCircleB.startAnimation(mAnimCircleB);
		mLoadingAnimCircleC.startAnimation(mAnimCircleC);
		mLoadingProgCircle.startAnimation(mProgressCircle);
	}

	/**
	 * Cancels each ring, re-enables scrolling and reapplies the popup rating, since the scan
	 * result has just redrawn the rating layout from the matched bottle.
	 */
	private void stopLoadingAnimation() {
		if (mAnimBg != null) {
			mAnimBg.cancel();
		}
		if (mAnimCircleA != null) {
			mAnimCircleA.cancel();
		}
		if (mAnimCircleB != null) {
			mAnimCircleB.cancel();
		}
		if (mAnimCircleC != null) {
			mAnimCircleC.cancel();
		}
		if (mProgressCircle != null) {
			mProgressCircle.cancel();
		}
		enableScroll();

		if (rating != 0) {
			mCustomRatingLayout.setUserRating(rating);
			onRatingChanged(rating);
		}
		mAnimLayout.setVisibility(View.GONE);

	}

	/**
	 * Draws every cell, asks for the promotional image and fetches prices when the bottle needs
	 * them.
	 */
	private void bottleUITsk() {
		refreshViewsForBottleDataChanges();
		setPromotionalData();
		checkPriceIfRequired();
	}

	/**
	 * Called for scrolls and, through the layout listener, after each layout. A new position fades
	 * the cart badge out; an unchanged position with items in the cart fades an invisible badge
	 * back in unless a fade-in is running. The rating layout is told the position in both cases.
	 */
	@Override
	public void onScrollChanged(int scrollY) {
		if(scrollYPos != scrollY){
			if(cartLayout.getVisibility()==View.VISIBLE){
				cartLayout.startAnimation(mFadeOut);
			}
			this.scrollYPos = scrollY;
		}else{
			int cartDbCount = CartDBUtils.getCartItemCount(this);
			if(cartDbCount > 0 && cartLayout.getVisibility()==View.INVISIBLE && !isAnimating){
				cartLayout.setVisibility(View.VISIBLE);
				cartLayout.clearAnimation();
				cartLayout.startAnimation(mFadeIn);
			}
		}
		mCustomRatingLayout.onScreenLocationChange(0, scrollY, 0, 0);
	}

	/**
	 * A touch starting on the scroll view fades the cart badge out.
	 */
	@Override
	public void onDownMotionEvent() {
		if (cartLayout.getVisibility() == View.VISIBLE) {
			cartLayout.startAnimation(mFadeOut);
		}
	}

	@Override
	public void onUpOrCancelMotionEvent() {
	}

	/**
	 * Makes the given bottle newBottle and looks up the stored copy with the same bottle id as
	 * oldBottle. A stored copy lends its cork id, uuid, personal rating and rating totals and
	 * marks the bottle as saved, so the next commit is an update. The rating totals are then
	 * reconciled with the personal rating.
	 */
	public void prepareBottle(Bottle bottle) {
		newBottle = bottle;
		oldBottle = bottleWithSameBottleId(newBottle);
		if (oldBottle == null) {
			oldBottle = new Bottle();
		} else {
			newBottle.setCork_id(oldBottle.getCork_id());
			newBottle.setCork_rating(oldBottle.getCork_rating());
			newBottle.setCork_uuid(oldBottle.getCork_uuid());
			newBottle.setSavedToCellar(true);
			newBottle.setAverage_user_ratings(oldBottle.getAverage_user_ratings());
			newBottle.setUser_rating_count(oldBottle.getUser_rating_count());
		}

		float currentAvgRating = 0.0f;
		int currentRatingCount = 0;
		float myNewRating = 0.0f;

		try {
			String ratingStr = newBottle.getAverage_user_ratings();
			if (ratingStr != null) {
				// Commas become dots so a value such as "3,5" parses as 3.5; text that still fails
				// to parse leaves the default of 0.
				ratingStr = ratingStr.replace(",", ".").trim();
				if (ratingStr.length() > 0) {
					currentAvgRating = Float.parseFloat(ratingStr);
				} else {
					currentAvgRating = 0.0f;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		try {
			String countStr = newBottle.getUser_rating_count();
			if (countStr != null) {
				countStr = countStr.replace(",", ".").trim();
				if (countStr.length() > 0) {
					currentRatingCount = Integer.parseInt(countStr);
				} else {
					currentRatingCount = 0;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		try {
			String corkRatingStr = newBottle.getCork_rating();
			if (corkRatingStr != null) {
				corkRatingStr = corkRatingStr.replace(",", ".").trim();
				if (corkRatingStr.length() > 0) {
					myNewRating = Float.parseFloat(corkRatingStr);
				} else {
					myNewRating = 0.0f;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// With no average and no count, a positive personal rating makes oldBottle's cork rating
		// the average with a count of 1. With a count but no average, that rating replaces the
		// average, and without a personal rating the count is reset to 0.
		if (currentAvgRating == 0) {
			if (currentRatingCount == 0) {
				if (myNewRating > 0.0f) {
					newBottle.setAverage_user_ratings(oldBottle.getCork_rating());
					newBottle.setUser_rating_count("1");
				}
			} else {
				if (myNewRating > 0.0f) {
					newBottle.setAverage_user_ratings(oldBottle.getCork_rating());
				} else {
					newBottle.setUser_rating_count("0");
				}
			}
		} else {
			// Example: average 4.0, count 0 and personal rating 3.0 give count 2 and average (4.0
			// + 3.0) / 2 = 3.5. An average with count 0 and no personal rating counts as one
			// rating; an average with a non-zero count is left unchanged.
			if (currentRatingCount == 0) {
				if (myNewRating > 0.0f) {
					newBottle.setUser_rating_count("2");
					float newAvgRating = (currentAvgRating + myNewRating) / 2;
					newBottle.setAverage_user_ratings("" + newAvgRating);
				} else {
					newBottle.setUser_rating_count("1");
				}
			}
		}
	}

	/**
	 * Returns the stored My Wines bottle with the same bottle id, or null when the id is missing,
	 * empty or not stored.
	 */
	private Bottle bottleWithSameBottleId(Bottle bottle) {
		Bottle result = null;

		if (bottle != null && bottle.getBottle_id() != null && bottle.getBottle_id().length() != 0) {
			result = BottleDBUtils.getMyWine(this, bottle.getBottle_id(), "", "");
		}
		return result;
	}

	/**
	 * Loads the detail data off the main thread, then returns to the main thread through
	 * uiHandler, or through uiAlertHandler when no bottle was found. ixverixPref must be assigned
	 * before the thread starts, because the scan branch of setUpDetailData reads it.
	 */
	public void setIndex(int index) {
		final String type = mType;
		ixverixPref = new IxverixPref(BottleDetailsActivity.this);
		new Thread() {
			public void run() {
				boolean status = setUpDetailData(type);
				if (!status) {
					uiAlertHandler.sendEmptyMessage(0);
				} else {
					uiHandler.sendEmptyMessage(0);
				}
			}
		}.start();

	}

	Handler uiAlertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ShowBottleNotFoundAlert();
		}
	};

	/**
	 * No menu is inflated while a label scan runs. The first item is the wishlist toggle, whose
	 * icon shows selected only when cork_want is exactly "true".
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (!isScanRun) {
			inflater.inflate(R.menu.detailmenu, menu);
			if (newBottle != null && newBottle.getCork_want() != null && newBottle.getCork_want().equals("true")) {
				menu.getItem(0).setIcon(R.drawable.wishlist_icon_selected);
			} else {
				menu.getItem(0).setIcon(R.drawable.wishlist_icon);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sends a plain-text share with the untrimmed share message; the subject line is added only
	 * when the wine has a name.
	 */
	private void shareAction() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		if (newBottle != null && newBottle.getWine_name() != null
				&& newBottle.getWine_name().length() > 0) {
			String subject ="Checkout this "+ newBottle.getWine_name();
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		sendIntent.putExtra(Intent.EXTRA_TEXT,shareCommonSharingMessageForBottle(newBottle) );
		sendIntent.setType("text/plain");
		startActivity(sendIntent);


	}

	/**
	 * Home finishes the screen instead of navigating to a parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.save_menu:
			addToWishList();
			break;
		case R.id.share_main_menu:
			shareAction();
			break;
		case android.R.id.home:
			BottleDetailsActivity.this.finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Round-trips newBottle through its JSON text with Jackson so ShareWineActivity receives a
	 * separate Bottle object; a result code of 100 for request 2014 later triggers the Twitter
	 * post.
	 */
	private void shareWine(int shareType) {
		if (!Utils.checkInternet(BottleDetailsActivity.this)) {
			Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT)
					.show();
		} else {
			Bundle bundle = new Bundle();
			try {
				Bottle bottle = JsonUtils.defaultMapper().readValue(
						newBottle.toString(), Bottle.class);
				bundle.putSerializable("bottle", bottle);
				bundle.putString("from", "winedetail");
				bundle.putInt("shareBy", shareType);
				Intent shareIntent = new Intent(BottleDetailsActivity.this,
						ShareWineActivity.class);
				shareIntent.putExtras(bundle);
				startActivityForResult(shareIntent, 2014);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles cork_want between "true" and "false" (any case counts as true), commits the bottle,
	 * shows a centred toast and rebuilds the menu so its icon flips. Adding also posts to Facebook
	 * when the account has auto-share on and the device is online.
	 */
	private void addToWishList() {

		if (newBottle.getCork_want() != null && newBottle.getCork_want().equalsIgnoreCase("true")) {
			Utils.becons("RemovedSavedWineFromWishlist");
			Utils.log("RemovedSavedWineFromWishlist");
			Toast toast = Toast.makeText(BottleDetailsActivity.this, "Removed\nfrom Wishlist", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);

			LinearLayout toastLayout = (LinearLayout) toast.getView();
			// From Android 11 a text toast has no view of its own to style.
			if (toastLayout != null) {
				TextView toastText = (TextView) toastLayout.getChildAt(0);
				toastText.setGravity(Gravity.CENTER);
				Typeface tf = Typeface.createFromAsset(BottleDetailsActivity.this.getAssets(), "fonts/Roboto-Regular.ttf");
				toastText.setTypeface(tf);
				toastText.setTextSize(Utils.convertDpToPx(7, BottleDetailsActivity.this));
			}
			toast.show(); // display your message box

			newBottle.setCork_want("false");
			addToCeller();
			invalidateOptionsMenu();
		} else {
			Utils.becons("SaveWineFromWishlist");
			Utils.log("SaveWineFromWishlist");
			newBottle.setCork_want("true");
			addToCeller();
			Toast toast = Toast.makeText(BottleDetailsActivity.this, "Added to\nWishlist", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);

			LinearLayout toastLayout = (LinearLayout) toast.getView();
			if (toastLayout != null) {
				TextView toastText = (TextView) toastLayout.getChildAt(0);
				toastText.setGravity(Gravity.CENTER);
				toastText.setTextSize(Utils.convertDpToPx(7, BottleDetailsActivity.this));
			}
			toast.show(); // display your message box
			invalidateOptionsMenu();
			if(IxverixAccount.getInstance(BottleDetailsActivity.this).isFacebookAutoShareEnabled() && Utils.checkInternet(getApplicationContext())){
				String ADD_GRAPH_ACTION = "add";
				newBottle.setGraphAction(ADD_GRAPH_ACTION);
				shareToFacebook(newBottle);
			}
		}

	}

	// send request to create bottle
	private void addToCeller() {
		// Every user edit ends here. A scan bottle is saved only when
		// shouldCreateCorkForTineyImage is set, and until the scan finishes it is saved in the
		// scanning state, which keeps cellerCommitBottle from queueing it for the server.
		if (!isScanShow || shouldCreateCorkForTineyImage) {
			if (isScanShow && !isScanFinish) {
				newBottle.setCuration_state(Bottle.CURATION_STATE_SCANNING);
			}
            try {
                cellerCommitBottle(newBottle, oldBottle);
            }catch (JSONException e){
                e.printStackTrace();
            }
		}
	}

	/**
	 * Builds parameters for the fields that changed from oldObject, adds device, version and
	 * location parameters, then stores the bottle locally and queues it. A bottle already saved to
	 * the cellar is marked for a PUT; otherwise it gets a creation time and is marked for a POST.
	 * The status, storage and queueing all use the field newBottle rather than newObject.
	 */
	public void cellerCommitBottle(Bottle newObject, Bottle oldObject) throws JSONException {
		List<NameValuePair> nameValuePairs = makeRequest(newObject, oldObject);

		nameValuePairs.add(new BasicNameValuePair("device_id", Utils
				.deviceId(this)));
		nameValuePairs.add(new BasicNameValuePair("version", ""
				+ Utils.getDeviceVersion()));
		nameValuePairs.add(new BasicNameValuePair("prod", "tnb"));
		nameValuePairs.add(new BasicNameValuePair("format", "xml"));
		if (this != null) {
			IxverixPref dp = new IxverixPref(this);
			// Location goes out only when both latitude and longitude are stored and non-empty.
			if (dp.getClat() != null && dp.getClat().length() > 0
					&& dp.getClong() != null && dp.getClong().length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("cork[longitude]", dp
						.getClong()));
				nameValuePairs.add(new BasicNameValuePair("cork[latitude]", dp
						.getClat()));
			}
			newBottle.setRequestParameters(this, nameValuePairs);
		}

		if (newBottle.isSavedToCellar()) {
			newBottle
					.setSynchronization_status(Bottle.SYNCHRONIZATION_STATUS_PENDING_PUT);

		} else {
			// Creation time in RFC 822 style with the US locale, the same format
			// prepareLocationCellView parses back.
			SimpleDateFormat formater = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			Calendar c = Calendar.getInstance();
			newBottle.setCork_created_at(formater.format(c.getTime()));
			newBottle
					.setSynchronization_status(Bottle.SYNCHRONIZATION_STATUS_PENDING_POST);
		}

		// Set after the status was chosen, so the next commit of this bottle becomes a PUT.
		newBottle.setSavedToCellar(true);

		ArrayList<Bottle> wines = BottleDBUtils
				.getMyWines(this.getApplicationContext());

		boolean temp = false;
		if (wines != null && wines.size() > 0) {

			// Every stored bottle equivalent to newBottle is overwritten; an insert happens only
			// when none matched, so an existing row is updated rather than duplicated.
			for (Bottle bottle : wines) {
				if (bottle.isEquivalentTo(newBottle)) {
						BottleDBUtils.updateBottle(
								this.getApplicationContext(),
								newBottle.getBottle_id(), newBottle.getCork_id(),
								newBottle.getUUID(), newBottle.toString());
						temp = true;
				}
			}
		}
		
		if (temp == false) {
			BottleDBUtils.insertBottle(this.getApplicationContext(),
					newBottle.getBottle_id(), newBottle.getCork_id(),
					newBottle.getUUID(), newBottle.toString());
		}

		// Bottles still in the scanning state stay local until the scan resolves.
		if (!newBottle.isCurationState_Scanning()) {
			this.presenter.addBottleToQueue(newBottle);
		}

	}

	/**
	 * Sends a stored request straight through the API with resultReceiver, and flags the shared
	 * request queue as running.
	 */
	private void postCork(Context ctx, BottleRequest request) {
		RequestQueueReceiver.isRequestQueueRunning = true;
		IxverixApi api = new IxverixApi();
		api.reqPostCork(ctx, request.getParameters(), resultReceiver,
				request.getImagePath(), request.getBottle(),
				request.getTimestamp());
	}

	/**
	 * Same as postCork but for an update of an existing cork.
	 */
	private void putCork(Context ctx, BottleRequest request) {
		RequestQueueReceiver.isRequestQueueRunning = true;
		IxverixApi api = new IxverixApi();
		api.reqPutCork(ctx, request.getParameters(), resultReceiver,
				request.getBottle(), request.getImagePath(),
				request.getTimestamp());
	}

	/**
	 * The delete call takes its parameters as a query string rather than name-value pairs.
	 */
	private void deleteRemoteCork(Context ctx, BottleRequest request) {
		RequestQueueReceiver.isRequestQueueRunning = true;
		IxverixApi api = new IxverixApi();
		String params = "device_id=" + Utils.deviceId(ctx)
				+ "&prod=tnb&version=" + Utils.getDeviceVersion();
		api.reqDeleteCork(ctx, params, resultReceiver, request.getBottle(),
				request.getTimestamp());
	}

	/**
	 * Turns each row of post_Properties, in order, into a parameter through processField, skipping
	 * unchanged fields.
	 */
	private List<NameValuePair> makeRequest(Bottle newObject, Bottle oldObject) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		for (String[] post_Property : post_Properties) {

			BasicNameValuePair value = processField(post_Property[0],
					post_Property[1], oldObject, newObject);
			// An empty cork[name] is dropped even for a new cork, so a blank name is not posted.
			if (value == null
					|| (value.getName().equals("cork[name]") && (value
							.getValue() == null || value.getValue().length() == 0))) {
				continue;
			}

			nameValuePairs.add(value);
		}

		return nameValuePairs;
	}

	/**
	 * Maps key to the matching getter on both bottles. For a bottle with a cork id, an unchanged
	 * value returns null and is skipped; otherwise the new value is URL-encoded under post_field.
	 * Example: cork id set, old year "2015" and new year "2015" give null; with no cork id the
	 * same field is sent, so a first POST carries every field. Keys with no getter here, such as
	 * longitude, latitude and labelData, keep both values empty.
	 */
	private BasicNameValuePair processField(String key, String post_field,
			Bottle oldBottle, Bottle newBottle) {
		BasicNameValuePair pair;
		String newValue = "";
		String oldValue = "";
		String corkId = "";

		if (oldBottle != null) {
			if (key.equals("bottle_id")) {
				oldValue = oldBottle.getBottle_id();
			}
			if (key.equals("bottle_count")) {
				oldValue = oldBottle.getCork_bottle_count();
			}
			if (key.equals("cork_drank")) {
				oldValue = oldBottle.getCork_drank();
			}
			if (key.equals("cork_own")) {
				oldValue = oldBottle.getCork_own();
			}
			if (key.equals("cork_want")) {
				oldValue = oldBottle.getCork_want();
			}
			if (key.equals("cork_rating")) {
				oldValue = oldBottle.getCork_rating();
			}
			if (key.equals("descriptionText")) {
				oldValue = oldBottle.getDescription();
			}
			if (key.equals("grape")) {
				oldValue = oldBottle.getGrape();
			}
			if (key.equals("location")) {
				oldValue = oldBottle.getLocation();
			}

			if (key.equals("name")) {
				oldValue = oldBottle.getName();
			}
			if (key.equals("venue_id")) {
				oldValue = oldBottle.getVenue_id();
			}
			if (key.equals("venue_url")) {
				oldValue = oldBottle.getVenue_url();
			}
			if (key.equals("region")) {
				oldValue = oldBottle.getRegion();
			}
			if (key.equals("style")) {
				oldValue = oldBottle.getStyle();
			}
			if (key.equals("uuid")) {
				oldValue = oldBottle.getUUID();
			}
			if (key.equals("year")) {
				oldValue = oldBottle.getYear();
			}
			if (key.equals("public_note")) {
				oldValue = oldBottle.getPublic_note();
			}
			if (key.equals("drink_by")) {
				oldValue = oldBottle.getDrink_by();
			}
			if (key.equals("user_date_purchased")) {
				oldValue = oldBottle.getUser_date_purchase();
			}

		}

		if (newBottle != null) {
			corkId = newBottle.getCork_id();
			if (key.equals("bottle_id")) {
				newValue = newBottle.getBottle_id();
			}
			if (key.equals("bottle_count")) {
				newValue = newBottle.getCork_bottle_count();
			}
			if (key.equals("cork_drank")) {
				newValue = newBottle.getCork_drank();
			}
			if (key.equals("cork_own")) {
				newValue = newBottle.getCork_own();
			}
			if (key.equals("cork_want")) {
				newValue = newBottle.getCork_want();
			}
			if (key.equals("cork_rating")) {
				newValue = newBottle.getCork_rating();
			}
			if (key.equals("descriptionText")) {
				newValue = newBottle.getDescription();
			}
			if (key.equals("grape")) {
				newValue = newBottle.getGrape();
			}
			if (key.equals("location")) {
				newValue = newBottle.getLocation();
			}

			if (key.equals("name")) {
				newValue = newBottle.getName();
			}
			if (key.equals("venue_id")) {
				newValue = newBottle.getVenue_id();
			}
			if (key.equals("venue_url")) {
				newValue = newBottle.getVenue_url();
			}
			if (key.equals("region")) {
				newValue = newBottle.getRegion();
			}
			if (key.equals("style")) {
				newValue = newBottle.getStyle();
			}
			if (key.equals("uuid")) {
				newValue = newBottle.getUUID();
			}
			if (key.equals("year")) {
				newValue = newBottle.getYear();
			}
			if (key.equals("public_note")) {
				newValue = newBottle.getPublic_note();
			}
			if (key.equals("drink_by")) {
				newValue = newBottle.getDrink_by();
			}
			if (key.equals("user_date_purchased")) {
				newValue = newBottle.getUser_date_purchase();
			}

		}

		// Only the new value is turned from null into empty; a null old value never equals it, so
		// that field is sent.
		if (newValue == null) {
			newValue = "";
		}

		if ((corkId != null && corkId.length() != 0)
				&& newValue.equals(oldValue)) {
			return null;
		} else {

			newValue = URLUTF8Encoder.encode(newValue);
			Log.i("params", "field=" + post_field + " value=" + newValue);
			pair = new BasicNameValuePair(post_field, newValue);
		}
		return pair;
	}

	/**
	 * Pairs of processField key and server parameter name; the request lists the parameters in
	 * this order.
	 */
	String[][] post_Properties = {
			{ "bottle_id", "cork[bottle_id]" },
			{ "bottle_count", "cork[bottle_count]" },
			{ "cork_drank", "cork[drank]" }, { "cork_own", "cork[own]" },
			{ "cork_want", "cork[want]" },
			{ "cork_rating", "cork[cork_rating]" },
			{ "descriptionText", "cork[description]" },
			{ "grape", "cork[grape]" }, { "location", "cork[location]" },
			{ "longitude", "cork[longitude]" }, { "latitude", "cork[latitude]" },
			{ "name", "cork[name]" }, { "venue_id", "cork[venue_identifier]" },
			{ "venue_url", "cork[venue_url]" }, { "region", "cork[region]" },
			{ "style", "cork[style]" }, { "uuid", "cork[uuid]" },
			{ "year", "cork[year]" }, { "public_note", "cork[public_note]" },
			{ "drink_by", "cork[drink_by]" },
			{ "user_date_purchased", "cork[user_date_purchased]" },
			{ "labelData", "cork[label_inline]" }, };

	private void prepareMenuItems() {
		invalidateOptionsMenu();
	}

	/**
	 * Redraws every cell from newBottle after loading, scan results, vintage changes, curation
	 * requests and price results. Each prepare method shows or hides its own cell through its
	 * should-show test.
	 */
	private void refreshViewsForBottleDataChanges() {
		prepareBottleAttributes();
		prepareBottleRatingView();
		prepareAverageUserRatingView();
		prepareBottleForSaleView();
		prepareBottleLabel();
		prepareBottomView();
		prepareWineInformationCell();
		prepareLocationCellView();
		prepareDescriptionCellView();
		prepareChangeWineCell();
		prepareVintageVarietalRegionCell();
		prepareNotesCell();
		prepareShippinSpeedCell();
		checkRateWindow();
	}

	/**
	 * Sets the header wine name. A resolved bottle uses its wine name; others use the first
	 * curation line, replaced by fixed texts while scanning or awaiting an offline match. The
	 * bottle name fills in whenever the header is still empty.
	 */
	private void prepareBottleAttributes() {
		if (newBottle != null) {
			if (newBottle.isCurationState_Resolved()) {
				if (newBottle.getWine_name() != null
						&& newBottle.getWine_name().length() > 0) {
					mCustomRatingLayout.setWineName(newBottle.getWine_name());
				}
				if(orderVintage != null){
					mQttYearViewVintageTextView.setText(orderVintage.getFormattedYear());
				}
			} else {

				newBottle.loadCurationTexts();
				mCustomRatingLayout.setWineName(newBottle
						.getCurationValue("cork_first_line"));

				if (newBottle.isCurationState_Scanning()) {
					mCustomRatingLayout.setWineName("Scanning Wine Label...");
				} else if (newBottle.isCurationState_OfflineSearch()) {
					mCustomRatingLayout.setWineName("Wine awaiting match");
				}

			}

			if (mCustomRatingLayout.getWineName().length() == 0) {
				mCustomRatingLayout.setWineName(newBottle.getName());
			}

		}
	}

	/**
	 * Shows the user's own rating, 0 when missing or unparsable, and enables rating only when the
	 * bottle allows it.
	 */
	private void prepareBottleRatingView() {
		float rating = 0.0f;
		try {

			String rateStr = newBottle.getCork_rating();
			if (rateStr != null && rateStr.length() > 0) {
				rating = Float.parseFloat(rateStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mCustomRatingLayout.setRatingEnable(newBottle.isRateAble(this));

		if (rating > 0) {
			mCustomRatingLayout.setUserRating(rating); // show saved rating
		} else {
			mCustomRatingLayout.setUserRating(rating); // hide rating if not
			// selected
		}
	}

	/**
	 * For price-requested, resolved or not-for-sale bottles the header shows the average rounded
	 * to one decimal with its count; other states hide it and show the second curation line.
	 * Example: average "3.46" with count "3" shows 3.5 (3 Ratings); a missing count counts as 1
	 * and reads (1 Rating).
	 */
	private void prepareAverageUserRatingView() {
		if (newBottle.isCurationState_PriceRequested()
				|| newBottle.isCurationState_Resolved()
				|| newBottle.isCurationState_NotForSale()) {
			mCustomRatingLayout.setHeaderRatingBarVisibility(View.VISIBLE);
			mCustomRatingLayout
					.setHeaderRatingTextViewVisibility(View.VISIBLE);
			mCustomRatingLayout.setCurationStatusVisibility(View.GONE);

			String avgUserRating = newBottle.getAverage_user_ratings();
			if (avgUserRating != null && avgUserRating.length() != 0) {
				float avgBottleRating = 0.0f;
				int userRatingCount = 0;
				try {
					avgBottleRating = Float.parseFloat(avgUserRating);
					avgBottleRating = Math.round(avgBottleRating * 10.0f) / 10.0f;
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (newBottle.getUser_rating_count() == null
							|| newBottle.getUser_rating_count().length() == 0) {
						userRatingCount = 1;
					} else {
						userRatingCount = Integer.parseInt(newBottle
								.getUser_rating_count());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				mCustomRatingLayout.setAverageRating(avgBottleRating);
				if (userRatingCount == 1) {
					mCustomRatingLayout.setAverageRatingText(""
							+ avgBottleRating + " (" + userRatingCount
							+ " Rating)");
				} else {
					mCustomRatingLayout.setAverageRatingText(""
							+ avgBottleRating + " (" + userRatingCount
							+ " Ratings)");
				}
			} else if (newBottle.getCork_rating() != null
					&& newBottle.getCork_rating().length() > 0) {

				// With no average, the user's own rating stands in as a single rating.
				float rating = 0.0f;

				try {
					rating = Float.parseFloat(newBottle.getCork_rating());
					rating = Math.round(rating * 10.0f) / 10.0f;
				} catch (Exception e) {
					e.printStackTrace();
				}

				mCustomRatingLayout.setAverageRating(rating);
				mCustomRatingLayout.setAverageRatingText(rating + " (1 Rating)");
			} else {
				mCustomRatingLayout.setAverageRating(0);
				mCustomRatingLayout.setAverageRatingText("Average Rating (0)");
			}
		} else {
			mCustomRatingLayout.setHeaderRatingBarVisibility(View.GONE);
			mCustomRatingLayout.setHeaderRatingTextViewVisibility(View.GONE);
			mCustomRatingLayout.setCurationStatusVisibility(View.VISIBLE);
			mCustomRatingLayout.setCurationStatusText(newBottle
					.getCurationValue("cork_second_line"));
		}

	}

	/**
	 * Chooses one bottom bar layout: for sale, concierge when the shipping state cannot receive
	 * shipments, or a layout chosen by curation state. Each branch logs its own event.
	 */
	private void prepareBottleForSaleView() {
		mBottomParentWineDetailsLayout.setVisibility(View.VISIBLE);
		if (shouldConfigureForSale()) {
			Utils.becons("ViewBottleForSale");
			configureForSaleViewForSaleBottle();
		} else if (shouldConfigureConciergeView()) {
			Utils.becons("ViewBottleConcierge");
			setupAsConciergeCell();
		} else {
			Utils.becons("ViewBottle");

			if (newBottle.isCurationState_Resolved()) {
				setUpPriceAsRequestPricecell();
			} else if (newBottle.isCurationState_NotForSale()) {
				setUpPriceAsUnavailableCell();
			} else if (newBottle.isCurationState_Scanning()) {
				setUpPriceAsBlankWithProgressBar();
			} else if (newBottle.isCurationState_PriceRequested()) {
				setUpPriceAsPriceRequestedCell();
			} else if (newBottle.isCurationState_ConciergeRequested()) {
				setupAsConciergeRequestedCell();
			} else {
				setUpPriceAsBlank();
			}
		}
	}

	private void prepareBottleLabel() {
		mCustomRatingLayout.displayImage(newBottle.getLabel());
	}

	/**
	 * The remove button is hidden for wines that are not the user's own or were purchased, and the
	 * quantity panel starts closed.
	 */
	private void prepareBottomView() {
		mCustomRatingLayout.setRatingEnable(newBottle.isRateAble(this));

		if (!isMyWine || isViewingPurchaseCork) {
			mRemoveWineBtn.setVisibility(View.GONE);
		}
		mQttYearViewLayout.setVisibility(View.GONE);

	}

	/**
	 * Shows the location or an add-location prompt, plus the cork's creation time parsed from the
	 * stored RFC 822 form and shown as h:mm aa and M/dd/yyyy. Outside the owned, scan and URL
	 * modes the time text is cleared.
	 */
	private void prepareLocationCellView() {

		if (shouldShowLocationCell()) {

			mLocationLayout.setVisibility(View.VISIBLE);

			if (newBottle.getLocation() != null
					&& newBottle.getLocation().length() > 0) {

				mLocationTextViewBtn.setText(newBottle.getLocation());
			} else {
				mLocationTextViewBtn
						.setText(R.string.add_location);
			}

			if (isMyWine || isScanShow || isURLShow) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				try {
					if (newBottle.getCork_created_at() != null
							&& newBottle.getCork_created_at().length() > 0) {
						Date date = simpleDateFormat.parse(newBottle
								.getCork_created_at());
						String dateStr = DateFormat.format("M/dd/yyyy", date)
								.toString();
						String timeStr = DateFormat.format("h:mm aa", date)
								.toString();
						mLocationDateTimeTextView.setText(getString(R.string.date_and_time, timeStr, dateStr));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mLocationDateTimeTextView.setText("");
			}
		} else {

			mLocationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The bottle description is HTML; web addresses in it become links.
	 */
	private void prepareDescriptionCellView() {
		if (shouldShowDescriptionCell()) {
			mDiscriptionTextView.setVisibility(View.VISIBLE);

			if (newBottle.getBottle_description() != null
					&& newBottle.getBottle_description().length() > 0) {
				mDiscriptionTextView.setText(Html.fromHtml(newBottle
						.getBottle_description()));
				Linkify.addLinks(mDiscriptionTextView, Linkify.WEB_URLS);
			} else {
				mDiscriptionTextView.setText(R.string.label_no_description);
			}
		} else {
			mDiscriptionTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Wrong-wine also needs a winery URL, and both links are disabled while the label is scanning.
	 */
	private void prepareChangeWineCell() {

		if (shouldShowChangeWineCell()) {
			mChangeWineLayout.setVisibility(View.VISIBLE);
			mWrongWineTextView
					.setEnabled(!newBottle.isCurationState_Scanning()
							&& newBottle.isHasWineryURL());
			mChangeVintageTextView.setEnabled(!newBottle
					.isCurationState_Scanning());
		} else {
			mChangeWineLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * While a scan runs the cell is blanked; otherwise a vintage year of "current", in any case,
	 * shows as empty.
	 */
	private void prepareVintageVarietalRegionCell() {
		if (shouldShowVintageVarietalRegionCell()) {
			mVintageVarietalRegionLayout.setVisibility(View.VISIBLE);
			if (isScanRun) {
				mYearTextView.setText("");
				mGrapTextView.setText("");
				mRegionTextView.setText("");
			} else {
				
				String year = currentVintage.getFormattedYear();
				if(year != null && year.length() > 0 && year.equalsIgnoreCase("current")){
					year = "";
				}
				mYearTextView.setText(year);
				mGrapTextView.setText(newBottle.getGrape());
				mRegionTextView.setText(newBottle.getRegion());
			}
		} else {
			mVintageVarietalRegionLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Hides See All first; loadTestingNotes shows it again when more than two reviews exist.
	 */
	private void prepareNotesCell() {

		mSeeAllBtn.setVisibility(View.GONE);

		if (shouldShowTastingNoteCell()) {

			mNoteCellLayout.setVisibility(View.VISIBLE);

			if (mCurrentNoteType.equals("tasting")) {
				showTastingNotes(true);
			} else {
				showPrivateNotes(true);
			}
		} else {
			mNoteCellLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Looks up the shipping speed stored with the prices for this bottle and the account's
	 * shipping state code, the last matching row winning. The cell shows only with a shipping
	 * state and when shouldShowShippingSpeed agrees.
	 */
	private void prepareShippinSpeedCell() {
		String shippingSpeed = "";
		PriceDatabaseUtils priceDB = new PriceDatabaseUtils(this);

		ArrayList<PriceBean> prices = priceDB.getAllPrices();
		AppAddress address = IxverixAccount.getInstance(this)
				.getShippingAddress();
		if (address == null) {
			mShippingSpeedLayout.setVisibility(View.GONE);
		} else {

			String state = address.getCodeStateStr();
			if (state == null || state.length() == 0) {
				mShippingSpeedLayout.setVisibility(View.GONE);
			} else {
				if (prices != null) {
					for (PriceBean price : prices) {
						if (price.getBottleId().equals(newBottle.getBottle_id())
								&& state.equals(price.getStateCode())) {
							shippingSpeed = price.getShippingSpeed();
						}
					}
				}

				if (shouldShowShippingSpeed()) {
					mShippingSpeedLayout.setVisibility(View.VISIBLE);
					mShippingSpeedTextView.setText(shippingSpeed);
				} else {
					mShippingSpeedLayout.setVisibility(View.GONE);
				}
			}

		}

	}

	/**
	 * Shown only for unresolved bottles that also show the location cell; offline-search bottles
	 * get a fixed text and others the third curation line.
	 */
	private void prepareWineInformationCell() {
		if (shouldShowInformationCell() && shouldShowLocationCell()) {
			mWineInformationTextView.setVisibility(View.VISIBLE);

			if (newBottle.isCurationState_Resolved()) {

			} else if (newBottle.isCurationState_OfflineSearch()) {
				mWineInformationTextView.setText(getResources().getString(
						R.string.offline_bottle));
			} else {
				mWineInformationTextView.setText(newBottle
						.getCurationValue("cork_third_line"));
			}

		} else {
			mWineInformationTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The image URL comes back through onResponsePromotionalImage.
	 */
	private void setPromotionalData() {
		mPromotionalLayout.setVisibility(View.VISIBLE);
		PromotionalImagePresenter.getAPI().getPromotionalImageID();
        promotionalImagePresenter.requestPromotionalImageURL();
	}

	/**
	 * Uses the current vintage when it has a retail price and is flagged for sale, else the first
	 * priced vintage, then loads that bottle's allowed quantities and shows its price and year.
	 */
	private void configureForSaleViewForSaleBottle() {
		mBottomRequestPriceBtn.setBackgroundResource(R.drawable.red_button_selector);

		String ixverixRetailPrice = "";
		String averageRetailPrice = "";
		String year = "";
		String bottleId = "";

		if (currentVintage.hasRetailPrice(this)
				&& isVintageForSale(currentVintage)) {
			ixverixRetailPrice = currentVintage.ixverix_retail_price(this);
			averageRetailPrice = currentVintage.average_retail_price(this);
			year = currentVintage.getFormattedYear();
			bottleId = currentVintage.getBottleId();

		} else if (pickerVintageData.size() > 0) {
			Vintage vintage = pickerVintageData.get(0);
			ixverixRetailPrice = vintage.ixverix_retail_price(this);
			averageRetailPrice = vintage.average_retail_price(this);
			year = vintage.getFormattedYear();
			bottleId = vintage.getBottleId();
		}

		loadQuantityPickerDataForBottleID(bottleId);
		setUpPriceCellsWithIxverixRetailPrice(ixverixRetailPrice,
				averageRetailPrice, year);

	}

	/**
	 * Shows only the price view, with a dollar sign before the price and the vintage year beside
	 * it.
	 */
	private void setUpPriceCellsWithIxverixRetailPrice(String ixverixRetailPrice,
			String avgRetailPrice, String year) {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomRequestPriceBtn.setBackgroundResource(R.drawable.red_button_selector);
		mBottomRequestPriceView.setVisibility(View.GONE);
		mBottomLoadPriceView.setVisibility(View.GONE);
		mBottomPriceView.setVisibility(View.VISIBLE);
		mBottomIxverixRetailPriceTextView.setText("$" + ixverixRetailPrice);
		mBottomVintageTextView.setText(year);

	}

	/**
	 * Out-of-stock state, with the button on its inactive background.
	 */
	private void setUpPriceAsUnavailableCell() {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomRequestPriceBtn
				.setBackgroundResource(R.drawable.red_button_bg_inactive);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceView.setVisibility(View.GONE);
		mBottomRequestPriceBtn.setText(R.string.sale_unavailable);
		mBottomRequestPriceTextView1.setText(R.string.sale_out_of_stock);
		mBottomRequestPriceTextView2.setText("We'll let you know if that changes.");
		mBottomRequestPriceTextView3.setText("");
	}

	/**
	 * Hides all three bottom views while the label is scanning, leaving just the button.
	 */
	private void setUpPriceAsBlankWithProgressBar() {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomRequestPriceBtn
				.setBackgroundResource(R.drawable.red_button_selector);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.GONE);
		mBottomLoadPriceView.setVisibility(View.GONE);
	}

	/**
	 * Price-requested state, with the button inactive until the price arrives.
	 */
	private void setUpPriceAsPriceRequestedCell() {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceView.setVisibility(View.GONE);

		mBottomRequestPriceBtn
				.setText(R.string.label_price_requested);
		mBottomRequestPriceTextView1.setText(R.string.label_checking_price);
		mBottomRequestPriceBtn
				.setBackgroundResource(R.drawable.red_button_bg_inactive);
		mBottomRequestPriceTextView2.setText(R.string.label_get_back_shortly);
		mBottomRequestPriceTextView3.setText("");
	}

	/**
	 * onClick routes this button by its text, so the label_concierge text decides whether a tap
	 * reaches requestPrice.
	 */
	private void setupAsConciergeCell() {
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceView.setVisibility(View.GONE);

		mBottomRequestPriceBtn.setText(R.string.label_concierge);
		mBottomRequestPriceTextView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				14);
		mBottomRequestPriceTextView1
				.setText(R.string.label_shipping_limited_state);
		mBottomRequestPriceTextView2
				.setText(R.string.label_concierge_help);
		mBottomRequestPriceTextView3.setText("");
	}

	/**
	 * Concierge-requested state; the button uses its inactive background.
	 */
	private void setupAsConciergeRequestedCell() {
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceView.setVisibility(View.GONE);

		mBottomRequestPriceBtn
				.setText(R.string.label_requested);
		mBottomRequestPriceTextView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				14);
		mBottomRequestPriceTextView1
				.setText(R.string.label_receive_email_from);
		mBottomRequestPriceTextView1.setTypeface(null, Typeface.NORMAL);

		mBottomRequestPriceBtn
				.setBackgroundResource(R.drawable.red_button_bg_inactive);
		mBottomRequestPriceTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				14);
		mBottomRequestPriceTextView2
				.setText(R.string.label_receive_email_ixverix);
		mBottomRequestPriceTextView3.setText("");
	}

	/**
	 * The two texts set here, "Show Price" without a shipping state and "Request Price" otherwise,
	 * are matched literally in onClick.
	 */
	private void setUpPriceAsRequestPricecell() {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomRequestPriceBtn.setBackgroundResource(R.drawable.red_button_selector);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceView.setVisibility(View.GONE);

		mBottomRequestPriceTextView1
				.setText(R.string.wine_detail_request_price_text1);
		mBottomRequestPriceTextView2
				.setText(R.string.wine_detail_request_price_text2);
		mBottomRequestPriceTextView3.setText("");

		if(IxverixAccount.getInstance(this).noShippingState())
		{
			mBottomRequestPriceBtn.setText("Show Price");
		}
		else {
			mBottomRequestPriceBtn.setText("Request Price");
		}
	}

	/**
	 * Hides the button itself; changePriceStatus fetches again once the network returns.
	 */
	private void setUpPriceAsOffline() {
		mBottomRequestPriceBtn.setBackgroundResource(R.drawable.red_button_selector);
		mBottomRequestPriceBtn.setVisibility(View.GONE);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceView.setVisibility(View.GONE);

		mBottomRequestPriceTextView1.setText("");
		mBottomRequestPriceTextView2.setText("");
		mBottomRequestPriceTextView3.setText("Cannot retrieve price while offline");
	}

	/**
	 * Hides the whole bottom bar; prepareBottleForSaleView shows it again on the next redraw.
	 */
	private void setUpPriceAsBlank() {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomRequestPriceBtn.setBackgroundResource(R.drawable.red_button_selector);
		mBottomParentWineDetailsLayout.setVisibility(View.GONE);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.GONE);
		mBottomLoadPriceView.setVisibility(View.GONE);
	}

	/**
	 * Loading state shown while fetchBottlePrices waits for priceFetchFinished or
	 * priceFetchFailed.
	 */
	private void setUpPriceAsFetchingPrices() {
		mBottomRequestPriceBtn.setVisibility(View.VISIBLE);
		mBottomRequestPriceBtn.setBackgroundResource(R.drawable.red_button_selector);
		mBottomPriceView.setVisibility(View.GONE);
		mBottomRequestPriceView.setVisibility(View.GONE);
		mBottomLoadPriceView.setVisibility(View.VISIBLE);
		mBottomLoadPriceTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * True for a resolved bottle with a retail price of its own or any priced vintage. Any
	 * exception, such as pickerVintageData not yet loaded, yields false.
	 */
	private boolean shouldConfigureForSale() {
		boolean result = false;
		try {
			if ((newBottle.hasRetailPrice(this) || pickerVintageData.size() > 0)
					&& newBottle.isCurationState_Resolved()) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * True for a resolved bottle not for sale whose account shipping state is checked against the
	 * shippable states and fails; the check's result is also stored in the state object. A state
	 * with an empty code is skipped.
	 */
	private boolean shouldConfigureConciergeView() {
		boolean result = false;
		if (!shouldConfigureForSale() && newBottle.isCurationState_Resolved()) {
			State state = IxverixAccount.getInstance(this).shippingState();
			if (state != null
					&& (state.getStateCode() == null
							|| state.getStateCode().length() != 0)) {

				state.setShipToState(StateDBUtils.checkIsShippableState(
						BottleDetailsActivity.this, state.getStateName(),
						state.getStateCode()));

				if (!state.isShipToState())
					result = true;
			}
		}
		return result;
	}

	/**
	 * Repeats the lookup of prepareShippinSpeedCell and also requires the bottle to be for sale
	 * and the speed found to be non-empty.
	 */
	private boolean shouldShowShippingSpeed() {
		boolean result = false;

		if (newBottle == null || newBottle.getBottle_id() == null
				|| newBottle.getBottle_id().length() == 0) {
			return false;
		}

		String shippingSpeed = "";
		PriceDatabaseUtils priceDB = new PriceDatabaseUtils(this);

		ArrayList<PriceBean> prices = priceDB.getAllPrices();
		AppAddress address = IxverixAccount.getInstance(this)
				.getShippingAddress();
		if (address == null) {
			return false;
		} else {

			String state = address.getCodeStateStr();
			if (state == null || state.length() == 0) {
				return false;
			} else {
				if (prices != null) {
					for (PriceBean price : prices) {
						if (price.getBottleId().equals(newBottle.getBottle_id())
								&& state.equals(price.getStateCode())) {
							shippingSpeed = price.getShippingSpeed();
						}
					}
				}

				if (shouldConfigureForSale() && shippingSpeed.length() > 0) {
					result = true;
				}
			}

		}

		return result;
	}

	/**
	 * Purchased corks do not show the location; otherwise any of the owned, scan or URL modes
	 * does.
	 */
	private boolean shouldShowLocationCell() {
		return (!isViewingPurchaseCork && (isMyWine || isScanShow || isURLShow));
	}

	private boolean shouldShowDescriptionCell() {
		return curationRequestAllowed();
	}

	/**
	 * The three curation states in which the bottle is a matched wine.
	 */
	private boolean curationRequestAllowed() {
		return (newBottle.isCurationState_Resolved()
				|| newBottle.isCurationState_PriceRequested() || newBottle
					.isCurationState_NotForSale());
	}

	/**
	 * Unresolved bottles show the information cell when waiting for an offline search or when a
	 * third curation line exists.
	 */
	private boolean shouldShowInformationCell() {
		return !(newBottle.isCurationState_Resolved())
				&& (newBottle.isCurationState_OfflineSearch() || newBottle
						.getCurationValue("cork_third_line").length() > 0);
	}

	/**
	 * Needs an owned, non-purchased wine with a winery URL in a matched curation state.
	 */
	private boolean shouldShowChangeWineCell() {
		return isMyWine && !isViewingPurchaseCork
				&& newBottle.isHasWineryURL()
				&& curationRequestAllowed();
	}

	/**
	 * Hidden while scanning, or when vintage, grape and region are all empty.
	 */
	private boolean shouldShowVintageVarietalRegionCell() {
		boolean result = true;

		boolean vintageExist;
		if (currentVintage != null && currentVintage.getFormattedYear() != null
				&& currentVintage.getFormattedYear().length() > 0) {
			vintageExist = true;
		} else {
			vintageExist = false;
		}

		boolean grapeExist;
		if (newBottle != null && newBottle.getGrape() != null
				&& newBottle.getGrape().length() > 0) {
			grapeExist = true;
		} else {
			grapeExist = false;
		}

		boolean regionExist;
		if (newBottle != null && newBottle.getRegion() != null
				&& newBottle.getRegion().length() > 0) {
			regionExist = true;
		} else {
			regionExist = false;
		}

		if ((vintageExist == false && grapeExist == false && regionExist == false)
				|| newBottle.isCurationState_Scanning()) {
			result = false;
		}

		return result;
	}

	private boolean shouldShowTastingNoteCell() {
		return !isViewingPurchaseCork;
	}

	/**
	 * Recreates currentVintage from the bottle when asked or missing, sorts the bottle's vintages
	 * in place, stamps each with the bottle style, and keeps the priced ones for the picker.
	 * orderVintage becomes the current vintage if priced, else the first priced vintage, else a
	 * fresh vintage only when none was chosen before. Example: vintages A unpriced and B priced
	 * with an unpriced current vintage give pickerVintageData [B] and orderVintage B.
	 */
	private void loadVintagePickerData(boolean initiateVintages) {
		if (initiateVintages || currentVintage == null) {
			currentVintage = Vintage.initWithBottle(newBottle, false);
		}

		ArrayList<Vintage> availableVintages = (ArrayList<Vintage>) newBottle
				.getVintageList();
		ArrayList<Vintage> newVintageData = new ArrayList<Vintage>();
		if (availableVintages != null && availableVintages.size() > 0) {
			Collections.sort(availableVintages);
			for (Vintage vintage : availableVintages) {
				vintage.setStyle(newBottle.getStyle());
				if (vintage.hasRetailPrice(this)) {
					newVintageData.add(vintage);
				}
			}
		}
		pickerVintageData = newVintageData;
		if (currentVintage.hasRetailPrice(this)) {
			orderVintage = currentVintage;
		} else if (pickerVintageData.size() > 0) {
			orderVintage = pickerVintageData.get(0);
		} else if (orderVintage == null) {
			orderVintage = Vintage.initWithBottle(newBottle, false);
		}
	}

	/**
	 * Posts a status to Twitter off the main thread behind a Sending dialog that onPostExecute
	 * closes. mTwitter must already be set by posttoTwitter, and the Twitter session must hold an
	 * access token, which doInBackground reads. Errors from updateStatus are only logged.
	 */
	private class ImageSender extends AsyncTask<String, Integer, Long>
			implements DialogInterface.OnCancelListener {

		private IxverixAppDialog mProgressDialog;
		private String url;
		private String Status = "";

		public ImageSender() {
			super();
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = IxverixAppDialog.show(BottleDetailsActivity.this,
					"Sending...", true, false, this);
			mProgressDialog.show();
		}

		@Override
		protected Long doInBackground(String... param) {

			long result = 0;

			Status = param[0];

			final TwitterSession twitterSession = new TwitterSession(
					BottleDetailsActivity.this);
			final AccessToken accessToken = twitterSession.getAccessToken();

			final ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			final twitter4j.conf.Configuration conf = confbuilder
					.setOAuthConsumerKey(AppConstants.CONSUMER_KEY)
					.setOAuthConsumerSecret("")
					.setOAuthAccessToken(
							accessToken.getToken()).setOAuthAccessTokenSecret(accessToken.getTokenSecret())
					.build();

			try {
				mTwitter.updateStatus(Status);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.cancel();
		}

	}

	/**
	 * Same post without a progress dialog, used for the scan share.
	 */
	private class TweetInBackground extends AsyncTask<String, Integer, Long>
			implements DialogInterface.OnCancelListener {

		private String Status = "";

		@Override
		protected Long doInBackground(String... param) {

			long result = 0;

			Status = param[0];

			try {
				mTwitter.updateStatus(Status);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.cancel();
		}

	}

	/**
	 * Registers on the app-local broadcast bus with intentFilter, which must already hold the scan
	 * actions.
	 */
	private void registerReceiver() {
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
					intentFilter);
			isReceiverRegistered = true;
		}

	}

	private void unRegisterReceiver() {
		if (isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(receiver);
			isReceiverRegistered = false;
		}
	}

	/**
	 * Posts to each network whose toggle in the share popup is on; both may run.
	 */
	private void shareScanShare() {
		IxverixPref ixverixPrefs = new IxverixPref(this);

		if (ixverixPrefs.isScanShareTwitter()) {
			shareScanShareViaTwitter();
		}
		if (ixverixPrefs.isScanShareFacebookEnable()) {
			shareScanShareViaFacebook();
		}

	}

	/**
	 * Starts the label scan through imageScanPresenter, stamped with the client time in yyyy-MM-dd
	 * HH:mm:ss Z. Without a connection the bottle is marked as no result and a retry dialog
	 * appears.
	 */
	private void reqForCheckImg() {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss Z");
			String created_date = dateFormat.format(Calendar.getInstance()
					.getTime());

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("client_created_at", created_date);
			jsonObject.put("format", "xml");
			jsonObject.put("prod", "tnb");
			jsonObject.put("tnb", "yes");
			jsonObject.put("device_id", Utils.deviceId(this));
			jsonObject.put("version", Utils.getDeviceVersion());
			if(!IxverixAccount.getInstance(this).noShippingState()) {
				jsonObject.put("ship_to_state", IxverixAccount.getInstance(this).currentStateCode());
			}

			if (Utils.checkInternet(this)) {
                imageScanPresenter.imageScan(created_date);
			}else {
				tineyeNoResult("");
				openAlertDialog("Network Error", "Poor connectivity detected. Retry or sync later.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void pollServerWithReceipt(String response) {
		if (Utils.checkInternet(this)) {

		}
	}

	/**
	 * Runs on the main thread after addToCartButtonTapped's thread has added the item. A bottle
	 * without a cork id is saved first, then the panel flag, dim overlay and picker state are
	 * reset and the cart badge updated.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (newBottle.getCork_id() == null || newBottle.getCork_id().length() == 0)
				addToCeller();
			isShowingQtyVintageView = false;

			findViewById(R.id.f_winecart_dull_layout).setVisibility(
                    View.GONE);
			mCustomRatingLayout.setPickerViewHide();
			mCartBtn.setText(""
					+ CartDBUtils.getCartItemCount(BottleDetailsActivity.this));
		}

	};
	/**
	 * Returning true while scrolling is disabled consumes the touch, so the input rating area does
	 * not pass it on.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			return (enableScroll == true) ? false : true;
		}
	};
    private ImageScanPresenter imageScanPresenter;

	/**
	 * A confirmed single tap, not the first tap of a double tap, is passed to the rating layout.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			mCustomRatingLayout.onTouchMainView();
			return true;
		}
	}

	/**
	 * Dispatches taps on the views registered with this listener; the scan share popup uses
	 * onShareOptionsClickListener instead.
	 */
	@Override
	public void onClick(View v) {
		if (v == mCartBtn) {
			// The cart button does nothing while the loading animation covers the screen.
			if (mAnimLayout != null && mAnimLayout.getVisibility() == View.VISIBLE) {
			} else {
				Intent intent = new Intent(this, WineCartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		} else if (v.equals(mTastingNotesTextView)) {
			// Switching tabs keeps the editor text as the draft of the tab being left and restores
			// the other tab's draft, cursor at its end.
			if (mCurrentNoteType != null
					&& mCurrentNoteType.equalsIgnoreCase("private")) {
				mCurrentNoteType = "tasting";
				mPrivateNotes = "" + mNoteEditText.getText();
                if (shouldShowTastingNoteCell()) {
                    showTastingNotes(false);
                }
				if (mNoteEditText != null && mTastingNotes != null) {
					mNoteEditText.setText(mTastingNotes);
					mNoteEditText.setSelection(mTastingNotes.length());
				}
			}
		} else if (v.equals(mPrivateNotesTextView)) {
			if(mCurrentNoteType != null && mCurrentNoteType.equalsIgnoreCase("tasting")){
				mCurrentNoteType = "private";
				mTastingNotes = ""+mNoteEditText.getText();
                if (shouldShowTastingNoteCell()) {
                    showPrivateNotes(false);
                }
				if(mNoteEditText != null && mPrivateNotes != null){
					mNoteEditText.setText(mPrivateNotes);
					mNoteEditText.setSelection(mPrivateNotes.length());
				}
			}
		} else if (v.equals(mSeeAllBtn)) {
			if (isExpanded) {
				showTastingNotes(false);
				mSeeAllBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.see_all_button), null, null, null);
				mSeeAllBtn.setText("See All");
				isExpanded = false;
			} else {
				loadAllTestingNotes();
				isExpanded = true;
				mSeeAllBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.see_all_up_button), null, null, null);
				mSeeAllBtn.setText("Hide");
			}

		} else if (v.equals(mBottomRequestPriceBtn)) {

			// The action is chosen by the displayed text: all three texts lead to requestPrice,
			// and any other text does nothing.
			if (mBottomRequestPriceBtn.getText().toString()
					.equals("Request Price")) {
				requestPrice();
			} else if(mBottomRequestPriceBtn.getText().toString()
					.equals("Show Price")){
				requestPrice();
			} else if (mBottomRequestPriceBtn.getText().toString()
					.equalsIgnoreCase("Concierge")) {
				requestPrice();
			}

		} else if (v.equals(mBottomBuyNowBtn)) {
			// Ignored while the quantity panel is open; a user without an account signs up first,
			// and onActivityResult calls requestToBuy once an account exists.
			if (isShowingQtyVintageView)
				return;
			if (IxverixAccount.getInstance(this).isHasAccount()) {

				requestToBuy();

			} else {
				Intent intent = new Intent(BottleDetailsActivity.this,
						SignUpActivity.class);
				intent.putExtra("from", "wine_details");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			}

		} else if (v.equals(mQttYearViewQuantityTextView)) {
			qtyButtonTapped();
		} else if (v.equals(mQttYearViewVintageTextView)) {
			yearButtonTapped();
		} else if (v.equals(mQttYearViewContinueBtn)) {
			startCartAnimation();
		} else if (v.equals(mQttYearViewCancelBtn)) {
			if (isShowingQtyVintageView) {
				Utils.becons("ClickCancelAddToCart");
				animateQtyVintageView();
			}

		} else if (v.equals(mRemoveWineBtn)) {

			removeWineButtonTapped();

		} else if (v.equals(mWrongWineTextView)) {
			Utils.becons("ChangeWineTapped");
			changeWineButtonTapped();
		} else if (v.equals(mChangeVintageTextView)) {
			Utils.becons("ChangeVintageTapped");
			changeVintageButtonTapped();
		} else if (v.equals(mLocationTextViewBtn)) {
			Intent intent = new Intent(BottleDetailsActivity.this,
					AddLocationActivity.class);
			startActivityForResult(intent, REQUEST_LOCATION_CHANGE);
		} else if (v.equals(mBtnSms)) {
			// Prefills an SMS with the wine name and bottle URL, or the word wine when the wine
			// has no name.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:"));
			String wine;
			if (newBottle != null
					&& newBottle.getWine_name() != null
					&& newBottle.getWine_name().length() > 0) {
				wine = newBottle.getWine_name() + " ("
						+ newBottle.getBottle_url() + ")";
			} else {
				wine = "wine";
			}
			String SMS_BODY = "I think you'll like this " + wine + ". Scanned with the Vinalo Android app: http://vinalo.example/android";


			sendIntent.putExtra("sms_body", SMS_BODY);

			startActivity(sendIntent);
		} else if (v.equals(mBtnEmail)) {

			// Builds an HTML body linking to the wine's page and attaches the saved deal picture
			// through a file URL.
			String title, titleWineName, bodyWineLink;
			if (newBottle != null
					&& newBottle.getWine_name() != null
					&& newBottle.getWine_name().length() > 0) {
				titleWineName = newBottle.getWine_name();
				bodyWineLink = "<a href='" + newBottle.getBottle_url() + "'>"
						+ titleWineName + "</a>";
			} else {
				titleWineName = "wine";
				bodyWineLink = titleWineName;
			}

			String ixverixLink = "<a href='http://vinalo.example/android'>Vinalo Android app</a>";
			title = "Check out this " + titleWineName;
			String body = "I think you'll like this " + bodyWineLink
					+ ". <br/><br/>Scanned with the " + ixverixLink;

			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_SUBJECT, title);
			email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ixverixPref.getDealPic()));
			email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			email.setType("application/image");
			startActivity(Intent.createChooser(email,
					"Choose an Email client :"));

		} else if (v.equals(mBtnFacebook)) {

			// The toggles only flip a stored preference and the icon; the post itself happens
			// later in shareScanShare.
			IxverixPref ixverixPrefs = new IxverixPref(this);

			if (ixverixPrefs.isScanShareFacebookEnable()) {
				ixverixPrefs.setScanShareFacebookEnable(false);
				mBtnFacebook
						.setBackgroundResource(R.drawable.share_facebook_icon_disabled);
			} else {
				ixverixPrefs.setScanShareFacebookEnable(true);
				mBtnFacebook
						.setBackgroundResource(R.drawable.share_facebook_icon);
			}

		} else if (v.equals(mBtnTwitter)) {

			IxverixPref ixverixPrefs = new IxverixPref(this);

			if (ixverixPrefs.isScanShareTwitter()) {
				ixverixPrefs.setScanShareTwitter(false);
				mBtnTwitter
						.setBackgroundResource(R.drawable.share_twitter_icon_disabled);
			} else {
				ixverixPrefs.setScanShareTwitter(true);
				mBtnTwitter.setBackgroundResource(R.drawable.share_twitter_icon);
			}
		}

	}

	/**
	 * Shares the saved deal picture with the scan message and bottle URL; a picture that fails to
	 * load is passed as a null bitmap.
	 */
	private void shareScanShareViaFacebook() {
		String facebookText = shareMessageForScanShare(newBottle, true, false);
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://"+ixverixPref.getDealPic()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		shareToFacebook(newBottle,bitmap,facebookText);

	}

	/**
	 * Without a stored token the text is kept in twit and authorize starts the login, after which
	 * mTwLoginDialogListener posts it; with a token the tweet goes out at once.
	 */
	private void shareScanShareViaTwitter() {

		String tweetText = shareMessageForScanShare(newBottle, true, true);
		mTwitter = new TwitterApp(BottleDetailsActivity.this,
                AppConstants.CONSUMER_KEY,"");
		mTwitter.setListener(mTwLoginDialogListener);
		if (mTwitter != null && mTwitter.hasAccessToken() == false) {
			twit = tweetText;
			mTwitter.authorize();
		}
		if (mTwitter != null && mTwitter.hasAccessToken() == true) {
			if (mTwitter.getUsername().equals("")) {

			}
			new TweetInBackground().execute(tweetText);
		}

	}

	/**
	 * Joins the shared note and the rating, or a fixed text when neither exists, optionally
	 * followed by the bottle URL. For Twitter a note over 100 characters is cut to 96 plus an
	 * ellipsis, 99 in all. Example: note "Nice" and rating 4.0 give "Nice. Rated it 4.0 of 5. "
	 * followed by the URL.
	 */
	private String shareMessageForScanShare(Bottle bottle,
			boolean isbottleUrlReq, boolean isTwitter) {
		String tastingNote = "";
		if (mShareTastingNotes != null && mShareTastingNotes.length() > 0) {
			tastingNote = mShareTastingNotes + ". ";
		}

		if (isTwitter && tastingNote.length() > 100) {
			tastingNote = tastingNote.substring(0, 96);
			tastingNote += "...";
		}

		String ratingText = "";

		if (rating > 0) {
			ratingText = "Rated it " + rating + " of 5. ";
		}

		String bottleUrl = "";
		if (bottle != null && bottle.getBottle_url() != null
				&& bottle.getBottle_url().length() > 0) {
			bottleUrl = bottle.getBottle_url();
		}

		String shareText;
		if (tastingNote.length() > 1 && ratingText.length() > 0) {
			shareText = tastingNote + ratingText;
		} else if (tastingNote.length() > 1) {
			shareText = tastingNote;
		} else if (ratingText.length() > 0) {
			shareText = ratingText;
		} else {
			shareText = "Enjoying this wine with Vinalo. ";
		}

		if (isbottleUrlReq) {
			shareText += bottleUrl;
		}

		return shareText;
	}

	/**
	 * Copies the label image onto the flying image view. If the cart badge is hidden it bounces in
	 * first and onAnimationEnd starts the flight; otherwise the flight starts now, its path
	 * computed once and then reused.
	 */
	private void startCartAnimation() {

		Drawable wineDrawable = mCustomRatingLayout.getWineImage();
		if (wineDrawable != null) {
			mWineImage.setImageDrawable(wineDrawable);
		}
		mWineImage.bringToFront();

		if (cartLayout.getVisibility() != View.VISIBLE) {
			cartLayout.setVisibility(View.VISIBLE);
			openCartAnimation
					.setAnimationListener(BottleDetailsActivity.this);
			cartLayout.startAnimation(openCartAnimation);
		} else {
			mWineImage.setVisibility(View.VISIBLE);
			if (wineImageAnimation == null) {
				calculateWineImageAnimation();
			}
			mWineImage.startAnimation(wineImageAnimation);
		}
	}

	private AnimationSet wineImageAnimation;

	/**
	 * Scales the label while moving it toward the cart over 800 ms; onAnimationEnd then adds the
	 * item.
	 */
	private void calculateWineImageAnimation() {
		wineImageAnimation = new AnimationSet(true);

		Animation sa = AnimationUtils.loadAnimation(BottleDetailsActivity.this,
				R.anim.scale_animation);

		wineImageAnimation.addAnimation(sa);

		// Example: cart at x 900 and image at x 100, 200 wide, give 900 - (300 >> 1) = 750; image
		// at y 400, 300 high, with the cart's top at 50 and 100 high, give 400 + 150 - 50 - 50 =
		// 450, applied upward.
		float translateXPos = (cartLayout.getX() - (((int) mWineImage.getX() + mWineImage
				.getWidth()) >> 1));
		float translateYPos = (mWineImage.getY() + ((mWineImage.getHeight()) >> 1))
				- cartLayout.getTop() - (cartLayout.getHeight() >> 1);

		TranslateAnimation animate = new TranslateAnimation(0, translateXPos, 0,
				-translateYPos);
		wineImageAnimation.addAnimation(animate);

		wineImageAnimation.setFillAfter(true);
		wineImageAnimation.setDuration(800);
		wineImageAnimation.setAnimationListener(BottleDetailsActivity.this);
	}

	/**
	 * The vintage box gets a picker background only when more than one priced vintage exists, the
	 * same rule yearButtonTapped uses.
	 */
	private void requestToBuy() {
		if (pickerVintageData != null && pickerVintageData.size() > 1) {
			mQttYearViewVintageTextView.setBackgroundResource(R.drawable.quantity_box);
			mQttYearViewVintageTextView.setPadding(Utils.convertDpToPx(10, this), 0, 0, 0);
		} else {
			mQttYearViewVintageTextView.setBackgroundColor(0);
			mQttYearViewVintageTextView.setPadding(Utils.convertDpToPx(10, this), 0, 0, 0);
		}

		animateQtyVintageView();

	}

	/**
	 * Highlights the tasting tab, fills the editor with the stored public note and redraws the
	 * reviews collapsed.
	 */
	private void showTastingNotes(boolean isNoteCellPrepare) {
		mTastingNotesTextView.setTextColor(getResources().getColor(R.color.wine_details_notes_selected_color));
		mPrivateNotesTextView.setTextColor(getResources().getColor(R.color.wine_details_notes_unselected_color));

		mTastingNotesTextView.setBackgroundResource(R.drawable.wine_details_note_selected_selector);
		mPrivateNotesTextView.setBackgroundResource(R.drawable.wine_details_note_unselected_selector);

		mNoteEditText.setHint(R.string.wine_detail_tasting_note_hint_text);
		mNoteEditText.setText(newBottle.getPublic_note());
		if (newBottle.getDescription() != null && newBottle.getDescription().length() > 0 && isNoteCellPrepare) {
			mTastingNotes = newBottle.getPublic_note();
		}
		mSeeAllBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.see_all_button), null, null, null);
		isExpanded = false;
		loadTestingNotes();
	}

	/**
	 * Highlights the private tab and shows the description as the only note; when preparing the
	 * cell, a non-empty description becomes the private draft.
	 */
	private void showPrivateNotes(boolean isNoteCellPrepare) {
		mPrivateNotesTextView.setBackgroundResource(R.drawable.wine_details_note_selected_selector);
		mTastingNotesTextView.setBackgroundResource(R.drawable.wine_details_note_unselected_selector);

		mTastingNotesTextView.setTextColor(getResources().getColor(R.color.wine_details_notes_unselected_color));
		mPrivateNotesTextView.setTextColor(getResources().getColor(R.color.wine_details_notes_selected_color));

		mNoteEditText.setHint(R.string.wine_detail_private_note_hint_text);
		mCurrentNoteType = "private";
		mNoteEditText.setText(newBottle.getDescription());

		if (newBottle.getDescription() != null && newBottle.getDescription().length() > 0 && isNoteCellPrepare) {
			mPrivateNotes = newBottle.getDescription();
		}
		loadPrivateNotes();
	}

	/**
	 * Shows every review with text in UserReview's natural order and hides the divider of the last
	 * one. Text is trimmed and stripped of line breaks on the bottle's own review objects.
	 */
	private void loadAllTestingNotes() {
		ArrayList<UserReview> reviews = (ArrayList<UserReview>) newBottle.getUserReviewList();
		mNotesLayout.removeAllViews();

		ArrayList<UserReview> displayReviews = new ArrayList<UserReview>();

		if (reviews != null && reviews.size() > 0) {
			String text;
			for (UserReview review : reviews) {
				if (review.getText() != null) {
					text = review.getText().replace("\n", "");
					review.setText(text.trim());
				}
				if (review.getText() != null && review.getText().length() > 0) {
					displayReviews.add(review);
				}
			}
			Collections.sort(displayReviews);
			for (int i = 0; i < displayReviews.size(); i++) {
				UserReview review = displayReviews.get(i);
				if (review.getText() != null && review.getText().length() > 0) {
					NotesLayout note = new NotesLayout(this);
					note.setUserReview(review);
					if (i == displayReviews.size() - 1) {
						note.setBarVisibility(View.GONE);
					}
					if (review.getImageUrl() != null) {
						note.displayImage(review.getImageUrl());
					}
					mNotesLayout.addView(note);
				}
			}
		}
	}

	/**
	 * Same cleanup and sort, but with more than two reviews only the first two show and See All
	 * appears; with two or fewer all show, the last without its divider.
	 */
	private void loadTestingNotes() {
		ArrayList<UserReview> reviews = (ArrayList<UserReview>) newBottle.getUserReviewList();
		mNotesLayout.removeAllViews();
		ArrayList<UserReview> displayReviews = new ArrayList<UserReview>();
		if (reviews != null && reviews.size() > 0) {
			String text;
			for (UserReview review : reviews) {
				if (review.getText() != null) {
					text = review.getText().replace("\n", "");
					review.setText(text.trim());
				}

				if (review.getText() != null && review.getText().length() > 0) {
					displayReviews.add(review);
				}
			}
			int originalCount = displayReviews.size();
			Collections.sort(displayReviews);
			if (originalCount > 2) {
				mSeeAllBtn.setVisibility(View.VISIBLE);
				for (int i = 0; i < 2; i++) {
					UserReview review = displayReviews.get(i);
					if (review.getText() != null && review.getText().length() > 0) {
						NotesLayout note = new NotesLayout(this);
						note.setUserReview(review);
						if (review.getImageUrl() != null) {
							note.displayImage(review.getImageUrl());
						}
						mNotesLayout.addView(note);
					}
				}
			} else {
				mSeeAllBtn.setVisibility(View.GONE);
				for (int i = 0; i < displayReviews.size(); i++) {
					UserReview review = displayReviews.get(i);
					if (review.getText() != null && review.getText().length() > 0) {
						NotesLayout note = new NotesLayout(this);
						note.setUserReview(review);
						if (i == displayReviews.size() - 1) {
							note.setBarVisibility(View.GONE);
						}
						if (review.getImageUrl() != null) {
							note.displayImage(review.getImageUrl());
						}
						mNotesLayout.addView(note);
					}
				}
			}
		}
	}

	/**
	 * Shows the private note as a single review by the current user.
	 */
	private void loadPrivateNotes() {

		mSeeAllBtn.setVisibility(View.GONE);
		mNotesLayout.removeAllViews();

		if (newBottle.getDescription() != null
				&& newBottle.getDescription().length() > 0) {
			UserReview review = new UserReview();
			review.setUserName(IxverixAccount.getInstance(this).getCurrentUser().getUser_name());
			review.setText(newBottle.getDescription());
			review.setTimestamp("");

			NotesLayout note = new NotesLayout(this);
			note.setUserReview(review);
			mNotesLayout.addView(note);
		}
	}

	/**
	 * Without a shipping state the state picker opens first; a state that cannot receive shipments
	 * sends a concierge request; otherwise prices are fetched with isRequestingPrice set, so an
	 * empty result becomes a price request.
	 */
	private void requestPrice() {
		AppAddress address = IxverixAccount.getInstance(this)
				.getShippingAddress();
		State state = IxverixAccount.getInstance(this).shippingState();
		if (address == null || address.getCodeStateStr() == null
				|| address.getCodeStateStr().length() == 0) {

			changeStateButtonPressed();

		} else {
			if (state != null && !state.isShipToState()) {

				sendConciergeRequest();

			} else {
				isRequestingPrice = true;
				fetchBottlePrices();
			}
		}
	}

	/**
	 * Runs prepareBottle again to merge the stored cork before marking the wrong-wine request.
	 */
	private void sendWrongWineRequest() {
		Utils.becons("WrongWine");
		prepareBottle(newBottle);
		newBottle.setCurationRequestWrongWine();
		sendCurationRequest();
	}

	private void sendConciergeRequest() {
		Utils.becons("Concierge");
		newBottle.setCurationRequestConcierge();
		sendCurationRequest();
	}

	/**
	 * The chosen state comes back to onActivityResult under REQUEST_CHANGE_STATE and triggers a
	 * price fetch when it differs.
	 */
	private void changeStateButtonPressed() {
		Utils.becons("ChangeShippingStateTapped");
		Intent intent = new Intent(BottleDetailsActivity.this,
				ListDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("for", "states");
		startActivityForResult(intent, REQUEST_CHANGE_STATE);
	}

	/**
	 * Online, shows the loading state and asks BottleAPI for prices, which answers through
	 * priceFetchFinished or priceFetchFailed. Offline, shows the offline state and sets
	 * isPriceOffline so changePriceStatus retries.
	 */
	private void fetchBottlePrices() {
		if (Utils.checkInternet(this)) {
			setUpPriceAsFetchingPrices();
			isPriceFetchInProgress = true;
			BottleAPI bottleApi = new BottleAPI(BottleDetailsActivity.this);
			bottleApi.fetchPricesForBottle(newBottle, WINE_DETAIL_PRICE_CHECK_KEY, this);
		} else {
			isPriceOffline = true;
			isPriceFetchInProgress = false;

			setUpPriceAsOffline();
		}
	}

	/**
	 * Rebuilds the vintage data from the fetched prices. With a price, the sale view and all cells
	 * redraw. Without one, a fetch the user started moves the bottle to price-requested unless it
	 * already is; otherwise only the sale view redraws. isRequestingPrice is cleared in every
	 * case.
	 */
	@Override
	public void priceFetchFinished() {
		isPriceFetchInProgress = false;
		loadVintagePickerData(false);
		boolean hasRetailPrice = false;

		if (currentVintage.hasRetailPrice(this)) {
			hasRetailPrice = true;
		} else if (pickerVintageData != null && pickerVintageData.size() > 0) {
			hasRetailPrice = true;
		}

		if (!hasRetailPrice) {
			if (!newBottle.isCurationState_PriceRequested() && isRequestingPrice) { // move to price requested
				sendPriceRequestCuration();
			} else {
				prepareBottleForSaleView();
			}
		} else {
			prepareBottleForSaleView();
			refreshViewsForBottleDataChanges();
		}

		isRequestingPrice = false;
	}

	/**
	 * A failed fetch the user started still sends the price request; other failures only redraw
	 * the sale view.
	 */
	@Override
	public void priceFetchFailed() {
		isPriceFetchInProgress = false;
		if (!newBottle.isCurationState_PriceRequested() && isRequestingPrice) {
			sendPriceRequestCuration();
		} else {
			prepareBottleForSaleView();
		}
		isRequestingPrice = false;
	}

	private void sendPriceRequestCuration() {
		Utils.becons("RequestPrice");
		newBottle.setCurationRequestRequestPrice();
		sendCurationRequest();
	}

	/**
	 * Shows the cheers confirmation and saves the request. A bottle without a cork outside scan
	 * mode is posted as a new cork with no rating and the current vintage's year; otherwise it is
	 * committed against oldBottle. Curation texts and all cells are then refreshed.
	 */
	private void sendCurationRequest() {
		showCheersView();
		boolean existingBottle = false;
		if (newBottle.getCork_id() != null
				&& newBottle.getCork_id().length() > 0) {
			existingBottle = true;
		}

		if (!existingBottle && !isScanShow) {
			// bottle is the same object as newBottle, so clearing its cork id and rating changes
			// newBottle too.
			Bottle bottle = newBottle;
			bottle.setCork_id(null);
			bottle.setCork_rating(null);

			bottle.setYear(currentVintage.getYear()); // apply vintage from the picker

            try {
                cellerCommitBottle(bottle, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		} else {
            try {
                cellerCommitBottle(newBottle, oldBottle);
            } catch (JSONException e)
                        {e.printStackTrace();}
        }
		newBottle.loadCurationTexts();
		refreshViewsForBottleDataChanges();
	}

	/**
	 * Toggles the quantity panel; the flag flips at once, before the animation runs. Closing
	 * slides it down and hides it and the dim overlay when the animation ends; opening shows the
	 * overlay, which swallows every touch, and slides the panel up.
	 */
	private void animateQtyVintageView() {

		if (isShowingQtyVintageView) {
			isShowingQtyVintageView = false;
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.up_to_down);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					mQttYearViewLayout.setVisibility(View.GONE);

					findViewById(R.id.f_winecart_dull_layout).setVisibility(
							View.GONE);
					mCustomRatingLayout.setPickerViewHide();

				}
			});
			mQttYearViewLayout.startAnimation(animation);
		} else {
			isShowingQtyVintageView = true;
			findViewById(R.id.f_winecart_dull_layout).setVisibility(
					View.VISIBLE);
			mQttYearViewLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.f_winecart_dull_layout).setOnTouchListener(
					new View.OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							return true;
						}
					});
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.down_to_up);
			mQttYearViewLayout.startAnimation(animation);
			mCustomRatingLayout.setPickerViewOpen();
		}
	}

	/**
	 * The picker receives the allowed quantities and returns the chosen text under "qty".
	 */
	private void qtyButtonTapped() {
		Utils.becons("ViewQuantityPicker");
		Intent intent = new Intent(BottleDetailsActivity.this,
				ListDialogActivity.class);
		intent.putExtra("for", "qty");
		intent.putExtra("quantities", quantities);
		startActivityForResult(intent, REQUEST_QUANTITY_PICKER);
	}

	/**
	 * The picker opens only with more than one priced vintage; its answer sets orderVintage by
	 * index.
	 */
	private void yearButtonTapped() {
		if (pickerVintageData != null && pickerVintageData.size() > 1) {
			Utils.becons("ViewVintagePicker");

			ArrayList<String> yearList = new ArrayList<String>();
			for (Vintage vintage : pickerVintageData) {
				yearList.add(vintage.getFormattedYear());
			}

			if (yearList.size() > 1) {
				Intent intent = new Intent(BottleDetailsActivity.this,
						ListDialogActivity.class);
				intent.putExtra("for", "year");
				intent.putExtra("yearList", yearList);
				startActivityForResult(intent, REQUEST_VINTAGE_PICKER);
			}

		}
	}

	/**
	 * Parses the quantity from the panel label, for example "6 Bottles" to 6, builds a cart item
	 * for orderVintage and adds it on a background thread; handler then updates the screen. An
	 * unparsable label gives quantity 0.
	 */
	private void addToCartButtonTapped() {
		Utils.becons("ClickAddCart");

		new Thread() {
			@Override
			public void run() {

				int quantity = 0;

				try {
					quantity = Integer.parseInt(mQttYearViewQuantityTextView
							.getText().toString()
							.replace("Bottles", "").trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				CartItem item = CartItem.initWithBottle(newBottle,
						orderVintage, quantity);

				CartAPI cartApi = new CartAPI(BottleDetailsActivity.this);
				cartApi.addCartItem(item);
				handler.sendEmptyMessage(0);
			};
		}.start();

	}

	/**
	 * The first allowed quantity becomes the default label: "6,12,24" shows "6 Bottles".
	 */
	private void loadQuantityPickerDataForBottleID(String bottleID) {
		BottleAPI bottleApi = new BottleAPI(BottleDetailsActivity.this);
		String quantities = bottleApi.allowedQuantitiesForBottleID(bottleID);

		if (quantities != null && quantities.length() > 0) {
			this.quantities = quantities;
		} else {
			this.quantities = null;
		}

		if (quantities != null) {
			String[] quantity = quantities.split(",");
			mQttYearViewQuantityTextView.setText(quantity[0] + " Bottles");
		}
	}

	/**
	 * Used when a failed scan is sent for review: an uploaded photo makes it an owned wine that is
	 * saved and redrawn; without an upload, a scan cork shows the network error.
	 */
	private void continueNotMatch() {
		if (isPhotoUploaded) {
			isMyWine = true;
			prepareBottomView();
			addToCeller();
			refreshViewsForBottleDataChanges();
		} else if (shouldCreateCorkForTineyImage) {
			tineyeNoResult("");
			openAlertDialog("Network Error", "Poor connectivity detected. Retry or sync later.");
		}

	}

	/**
	 * The input rating view is offered when no scan runs and no positive personal rating exists;
	 * an unparsable rating counts as none.
	 */
	private boolean isShowInputRatingView() {
		if (isScanRun) {
			return false;
		}
		String cork_rating = newBottle.getCork_rating();
		if (cork_rating != null && cork_rating.length() > 0) {
			try {
				if (Float.parseFloat(cork_rating.replace(",", ".")) > 0.0f) {
					return false;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}

	/**
	 * The input view also stays hidden while the quantity panel is open.
	 */
	private void checkRateWindow() {
		if (isShowInputRatingView() && !isShowingQtyVintageView) {
			showInputRateView(isScanRun);
		} else {
			showMyRateView(isScanRun);
		}
	}

	/**
	 * Not shown for purchased corks or while the share view is flagged visible.
	 */
	private void showInputRateView(boolean isScanRun) {
		if (!isViewingPurchaseCork && !isShareViewVisible) {
			mCustomRatingLayout.showInputRateView(isScanRun);
		}
	}

	private void showMyRateView(boolean isScanRun) {
		mCustomRatingLayout.showMyRateView(isScanRun);
	}

	private boolean isVintageForSale(Vintage vintage) {
		return vintage.getForSale() != null
				&& vintage.getForSale().equals("true");
	}

	/**
	 * After confirmation the bottle is marked for delete, removed locally by cork id and uuid,
	 * queued so the server deletes it, and the screen closes.
	 */
	private void removeWineButtonTapped() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Remove this wine from My Wines.");
		alertDialogBuilder.setTitle("Are you sure?");
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						newBottle.setSynchronization_status(Bottle.SYNCHRONIZATION_STATUS_PENDING_DELETE);
						BottleDBUtils.deleteBottle(getApplicationContext(),
								null, newBottle.getCork_id(),
								newBottle.getUUID());
						presenter.addBottleToQueue(newBottle);
						finish();
					}
				});
		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alertDialogBuilder.show();
	}

	/**
	 * Passes a JSON copy of the bottle; the wrong-wine screen answers with either a vintage change
	 * or a wrong-wine result.
	 */
	private void changeWineButtonTapped() {
		try {
			Bundle bundle = new Bundle();
			Intent intent = new Intent(BottleDetailsActivity.this,
					ChangeWineView.class);
			bundle.putString("winery_url", newBottle.getWinery_url());
			Bottle bottle = JsonUtils.defaultMapper().readValue(
					newBottle.toString(), Bottle.class);
			bundle.putSerializable("current_bottle", bottle);
			bundle.putString("from", "wine_detail_click_wrong_wine");
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_WRONG_WINE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bottle copy travels through Hawk storage under the key "bottle" rather than in the
	 * intent.
	 */
	private void changeVintageButtonTapped() {
		Intent intent = new Intent(BottleDetailsActivity.this,
				ChooseVintageActivity.class);
		try {
			Bottle bottle = JsonUtils.defaultMapper().readValue(
					newBottle.toString(), Bottle.class);
			Hawk.put("bottle", bottle);
			intent.putExtra("isFromChangeWine", true);
			startActivityForResult(intent, REQUEST_CHANGE_VINTAGE);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected static final int ACTIVITY_TASTING_NOTE = 121;

	/**
	 * Request 100 is the retake screen: OK closes this screen, send-for-review records a failed
	 * scan and continues, and retake reopens the camera. The second chain handles the pickers,
	 * state, vintage, location, wrong wine and the share screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {

			finish();
		} else if (requestCode == 100 && resultCode == RetakeImageActivity.RESULT_SEND_FOR_REVIEW) {
			newBottle.setCork_own("false");
			newBottle.setCuration_request_type("scan_failed");
			newBottle.setCuration_state("scan_failed");
			newBottle.setCuration_request_status("unresolved");
			continueNotMatch();

		} else if (requestCode == 100 && resultCode == RetakeImageActivity.RESULT_RETAKE_IMAGE) {
			// take new photo
			requestCameraPermission();
		} else if (requestCode == REQUEST_CODE_LOGIN && IxverixAccount.getInstance(BottleDetailsActivity.this).isHasAccount()) {
			requestToBuy();
		} else if (requestCode == ACTIVITY_TASTING_NOTE && resultCode == RESULT_OK && data != null) {
			String text = data.getStringExtra("tastingNote");
			mAddTasteNoteTxt.setText(text);

			if (mRatingBar.getRating() == 0 && mAddTasteNoteTxt.getText().equals("")) {
				mRatingToolTip.setVisibility(View.VISIBLE);
			} else {
				mRatingToolTip.setVisibility(View.INVISIBLE);
			}
		}

		if (requestCode == REQUEST_QUANTITY_PICKER && resultCode == RESULT_OK) {
			mQttYearViewQuantityTextView.setText(data.getStringExtra("qty"));
		} else if (requestCode == REQUEST_VINTAGE_PICKER
				&& resultCode == RESULT_OK) {
			String year = data.getStringExtra("year");
			int index = data.getIntExtra("index", 0);
			// A year that differs from the vintage at the returned index is ignored.
			if (year != null && year.length() > 0
					&& year.equals(pickerVintageData.get(index).getFormattedYear())) {
				mQttYearViewVintageTextView.setText(""+year);
				orderVintage = pickerVintageData.get(index);
			}
		} else if (requestCode == REQUEST_CHANGE_STATE
				&& resultCode == RESULT_OK) {
			// Only the state is set on the new address, which replaces the stored shipping
			// address; prices are fetched again only when the state changed.
			State state = new State(data.getStringExtra("state_name"),
					data.getStringExtra("state_code"));

			AppAddress address = IxverixAccount
					.getInstance(BottleDetailsActivity.this)
					.getShippingAddress();
			AppAddress newAddress = new AppAddress();
			newAddress.setState(state);
			boolean stateChanged = AppAddress.stateChangedFrom(address,
					newAddress);
			if (newAddress != null) {
				IxverixAccount.getInstance(BottleDetailsActivity.this)
						.setShippingAddress(newAddress);
			}
			if (stateChanged) {
				Utils.becons("ShippingStateChanged");
				fetchBottlePrices();
			}

		} else if (requestCode == REQUEST_CHANGE_VINTAGE
				&& resultCode == RESULT_OK) {

			Bottle bottle = (Bottle) data.getSerializableExtra("bottle");
			Vintage vintage = (Vintage) data.getSerializableExtra("vintage");
			String year = data.getStringExtra("year");

			changeVintage(bottle, vintage, year);
		} else if (requestCode == REQUEST_LOCATION_CHANGE && resultCode == RESULT_OK && data.hasExtra("loc_name")) {
			final Bundle bundle = data.getExtras();
			if (bundle != null) {
				final String loc_name = bundle.getString("loc_name");
				saveLocation(loc_name);
			}
		} else if (requestCode == REQUEST_LOCATION_CHANGE && resultCode == RESULT_OK) {
			final Bundle bundle = data.getExtras();
			if (bundle != null) {
				final String loc_name = bundle.getString("customlocation");
				saveLocation(loc_name);
			}
		} else if (requestCode == REQUEST_WRONG_WINE && resultCode == ChangeWineViewFragment.RESULT_CHANGE_WINTAGE) {

			Bottle bottle = (Bottle) data.getSerializableExtra("bottle");
			Vintage vintage = (Vintage) data.getSerializableExtra("vintage");
			String year = data.getStringExtra("year");

			changeVintage(bottle, vintage, year);

		} else if (requestCode == REQUEST_WRONG_WINE && resultCode == ChangeWineViewFragment.RESULT_WRONG_WINE) {
			sendWrongWineRequest();
		} else if (requestCode == 2014 && resultCode == 100) {
			shareBottleViaTwitter();
		}
	}

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the two results sum to 0 only when
     * both camera and storage were granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 &&
                        (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    Intent mIntent = new Intent(BottleDetailsActivity.this, ScanActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.camera_denied, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the location on the bottle and redraws only the location cell.
     */
    private void saveLocation(String location) {
        Utils.becons("AddLocation");
        Utils.log("AddLocation");
        newBottle.setLocation(location);
        addToCeller();
        prepareLocationCellView();
    }

	/**
	 * Copies identity and descriptive fields from the chosen bottle into newBottle and the current
	 * vintage, then takes the vintage's bottle id, URL and for-sale flag. Without a vintage the
	 * for-sale flag and the vintage's bottle id are cleared. The year is applied last, then the
	 * bottle is saved and the vintage data and cells rebuilt.
	 */
	private void changeVintage(Bottle bottle, Vintage vintage, String year) {
		if (bottle != null) {

			newBottle.setBottle_id(bottle.getBottle_id());
			newBottle.setBottle_url(bottle.getBottle_url());
			newBottle.setName(bottle.getName());
			newBottle.setWine_name(bottle.getWine_name());
			newBottle.setGrape(bottle.getGrape());
			newBottle.setRegion(bottle.getRegion());
			newBottle.setDescription(bottle.getDescription());
			newBottle.setVintageList((ArrayList<Vintage>) bottle.getVintageList());
			newBottle.setWinery_url(bottle.getWinery_url());

			if (currentVintage != null) {
				currentVintage.setBottleId(bottle.getBottle_id());
				currentVintage.setForSale(bottle.getFor_sale());
				currentVintage.setBottleUrl(bottle.getBottle_url());
			}
		}

		if (vintage != null) {

			// currentVintage is replaced only when one already existed.
			if (currentVintage != null) {
				currentVintage = vintage;
			}

			newBottle.setBottle_id(vintage.getBottleId());
			newBottle.setBottle_url(vintage.getBottleUrl());

			newBottle.setFor_sale(vintage.getForSale());
		} else {
			newBottle.setFor_sale("");

			if (currentVintage != null) {
				currentVintage.setForSale("");
				currentVintage.setBottleId("");
			}
		}
		newBottle.setYear(year);

		if (currentVintage != null) {
			currentVintage.setYear(year);
		}
		addToCeller();
		loadVintagePickerData(false);
		refreshViewsForBottleDataChanges();
	}

	/**
	 * Adopts the matched bottle, keeping the scan's cork uuid and local label and clearing its
	 * curation state, then leaves scan mode. The sweep stops, prepareBottle merges any stored
	 * copy, vintages are rebuilt from the new bottle, cells redraw, prices are checked and the
	 * bottle is saved. With auto-share on and a network, the label photo is posted.
	 */
	private void tineyeHasResult(Bottle bottle) {

		if (bottle == null)
			tineyeNoResult("bottle tineyeHasResult");
		else {
			isScanShow = false;
			isScanFinish = false;
			isMyWine = true;
			isShowNotMatched = false;
			bottle.setCork_uuid(newBottle.getCork_uuid());
			bottle.setCuration_state(null);
			bottle.setLabel(newBottle.getLabel());
			newBottle = bottle;

			if (mAnimation != null) {
				mAnimation.cancel();
			}
			mCustomRatingLayout.stopAnimation();

			isScanRun = false;
			prepareBottle(newBottle);

			stopLoadingAnimation();

			mCustomRatingLayout.setImageLoadingVisibility(View.GONE);

			prepareMenuItems();

			loadVintagePickerData(true);

			refreshViewsForBottleDataChanges();

			checkPriceIfRequired();

			addToCeller();

			if (IxverixAccount.getInstance(BottleDetailsActivity.this)
					.isFacebookAutoShareEnabled()
					&& Utils.checkInternet(getApplicationContext())) {
				String SCAN_GRAPH_ACTION = "scan";
				newBottle.setGraphAction(SCAN_GRAPH_ACTION);
				// The label is a file URL, so the scheme is removed to get a path for decoding.
				Bitmap bm = BitmapFactory.decodeFile(newBottle.getLabel().replace("file://", ""));
				if (bm != null) {
					shareToFacebook(newBottle, bm);
				}
			}

			invalidateOptionsMenu();
		}
	}

	/**
	 * Fetches only for a resolved bottle without a retail price when the account has a shipping
	 * state.
	 */
	private void checkPriceIfRequired() {

		if (!newBottle.wineHasRetailPrice(this)) {
			if (!IxverixAccount.getInstance(this).noShippingState()) {
				if (newBottle.isCurationState_Resolved()) {
					fetchBottlePrices();
				}
			}
		}
	}

	/**
	 * Ends scan mode without a match. An uploaded photo becomes a scan-failed request and opens
	 * the retake screen; otherwise the bottle waits for an offline search.
	 */
	private void tineyeNoResult(String from) {
		if (isPhotoUploaded) {
			newBottle.setCurationRequestScanFailed();
		} else {
			newBottle.setCurationRequestOfflineSearch();
		}
		isScanFinish = true;
		isScanShow = false;

		refreshViewsForBottleDataChanges();
		if (mAnimation != null) {
			mAnimation.cancel();
		}
		mCustomRatingLayout.stopAnimation();

		isScanRun = false;
		mCustomRatingLayout.setImageLoadingVisibility(View.GONE);
		prepareMenuItems();
		isShowNotMatched = isPhotoUploaded;
		if (isPhotoUploaded) {
			retakeView();
		} else if (shouldCreateCorkForTineyImage) {
		}

	}

	/**
	 * Non-cancellable dialog: OK saves the bottle as it stands, Retry clears isScanFinish and runs
	 * uiHandler again, which repeats the scan setup. Nothing is shown while the activity is
	 * finishing.
	 */
	private void openAlertDialog(String title, String msg) {
		if (isFinishing())
			return;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setTitle(title);

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						addToCeller();
						dialog.dismiss();
					}
				});
		alertDialogBuilder.setNegativeButton("Retry",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						isScanFinish = false;
						uiHandler.sendEmptyMessage(0);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Action filter for the scan receiver; setUpDetailData fills it before registerReceiver reads
	 * it.
	 */
	private IntentFilter intentFilter = new IntentFilter();
	/**
	 * isBottleScanResponseFetched records that a scan reply arrived; isToScanShare records that
	 * continue was pressed before it did, so the reply handler shares.
	 */
	private boolean isBottleScanResponseFetched = false,isToScanShare = false;
	/**
	 * Handles scan broadcasts. An error bundle ends the scan as no result with a retry dialog. A
	 * response with a bottle id is a match; without one it counts as no result only once the share
	 * popup is gone, since continue handles that case. A uuid reply carries a receipt id.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getBundleExtra("data");
			if (Utils.isErrorWithoutDialog(BottleDetailsActivity.this, bundle))
			{
				tineyeNoResult("");
				isBottleScanResponseFetched = true;

                openAlertDialog("Network Error", "Poor connectivity detected. Retry or sync later.");
			}
			else
			{
				if (intent.getAction().equals("com.ixverix.webservices.rsqimgscan"))
				{

				}
				if (intent.getAction().equals("com.ixverix.webservices.rsqimgscanwithuuid"))
				{
					if (bundle != null && bundle.getString("from").equals("response"))
					{
						responseBottle = (Bottle) bundle.getSerializable("response");
						isBottleScanResponseFetched = true;
						if(responseBottle != null && responseBottle.getBottle_id() != null)
							tineyeHasResult(responseBottle);
						else if(mScanParentLayout.getVisibility() != View.VISIBLE)
							tineyeNoResult("bottle null");
                        if(isToScanShare){
                            shareScanShare();
                        }
					}
					else if (bundle != null && bundle.getString("from").equals("uuid"))
					{
						String recieptId = bundle.getString("response");
						if (!recieptId.equals("")) {
							pollServerWithReceipt(recieptId);
						}
					}
				}
			}
		}
	};


	/**
	 * Opens the retake screen with the current label; its answer arrives under request code 100.
	 */
	private void retakeView() {
		isShowNotMatched = false;
		Intent intent = new Intent(BottleDetailsActivity.this,
				RetakeImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("image", newBottle.getLabel());
		startActivityForResult(intent, 100);
	}

	/**
	 * Both methods keep the enableScroll field in step with the scroll view.
	 */
	@Override
	public void disableScroll() {
		mScrollView.disableScroll();
		enableScroll = false;
	}

	@Override
	public void enableScroll() {
		mScrollView.enableScroll();
		enableScroll = true;
	}

	/**
	 * Saves a rating that differs from the stored one, or any rating when none is stored; an
	 * unparsable stored rating counts as unchanged. The average is recomputed before saving, and
	 * oldBottle then takes the new rating so the next change is measured from it.
	 */
	@Override
	public void onRatingChanged(float rating) {
		boolean ratingChanged = false;

		String ratingStr = newBottle.getCork_rating();

		if (ratingStr != null && ratingStr.length() > 0) {
			try {
				if (Float.parseFloat(ratingStr.replace(",", ".")) != rating) {
					ratingChanged = true;
				}
			} catch (NumberFormatException e) {
				ratingChanged = false;
				e.printStackTrace();
			}
		} else {
			ratingChanged = true;
		}

		if (ratingChanged) {

			Utils.becons("RateBottle");
			newBottle.setCork_rating("" + rating);
			updateAverageRatiungView();
			addToCeller();

			if (newBottle.getCork_rating() != null) {
				oldBottle.setCork_rating(newBottle.getCork_rating());
			} else if (newBottle.getAverage_user_ratings() != null) {
				oldBottle.setAverage_user_ratings(newBottle
						.getAverage_user_ratings());
			} else if (newBottle.getUser_rating_count() != null) {
				oldBottle.setUser_rating_count(newBottle.getUser_rating_count());
			}

		}
	}

	/**
	 * Recomputes the average using oldBottle's previous personal rating. A replaced rating keeps
	 * the count: 3 ratings at 4.0 changed from 3 to 5 give (12 + 2) / 3 = 4.67, shown as 4.7. A
	 * first rating adds one: 3 ratings at 4.0 plus a 2 give (12 + 2) / 4 = 3.5. With no count the
	 * rating becomes the average with count 1. Values under 1 print without a leading zero, such
	 * as .5.
	 */
	private void updateAverageRatiungView() {
		float currentAverageRating = 0.0f;
		String currentAverageRatingStr = newBottle.getAverage_user_ratings();
		if (currentAverageRatingStr != null
				&& currentAverageRatingStr.length() > 0) {
			try {
				currentAverageRating = Float
						.parseFloat(currentAverageRatingStr.replace(",", "."));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		int currentRatingCount = 0;
		String currentRatingCountStr = newBottle.getUser_rating_count();
		if (currentRatingCountStr != null && currentRatingCountStr.length() > 0) {
			try {
				currentRatingCount = Integer.parseInt(currentRatingCountStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		float myPreviousRating = 0.0f;
		String myPreviousRatingStr = oldBottle.getCork_rating();
		if (myPreviousRatingStr != null && myPreviousRatingStr.length() > 0) {
			try {
				myPreviousRating = Float.parseFloat(myPreviousRatingStr
						.replace(",", "."));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		float myNewRating = 0.0f;
		String myNewRatingStr = newBottle.getCork_rating();
		if (myNewRatingStr != null && myNewRatingStr.length() > 0) {
			try {
				myNewRating = Float.parseFloat(myNewRatingStr
						.replace(",", "."));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		DecimalFormat f = new DecimalFormat("##.0", DecimalFormatSymbols.getInstance(Locale.US));

		if (myPreviousRating > 0.0f) {
			if (currentRatingCount > 0) {
				float updatedAverageRating = (currentRatingCount * currentAverageRating + (myNewRating - myPreviousRating)) / currentRatingCount;
				newBottle.setAverage_user_ratings(f.format(updatedAverageRating));
			} else {
				newBottle.setUser_rating_count("" + (currentRatingCount + 1));
				newBottle.setAverage_user_ratings(f.format(myNewRating));
			}

		} else {
			if (currentRatingCount > 0) {
				float updatedAverageRating = (currentRatingCount * currentAverageRating + (myNewRating - myPreviousRating)) / (currentRatingCount + 1);
				newBottle.setAverage_user_ratings(f.format(updatedAverageRating));
				newBottle.setUser_rating_count("" + (currentRatingCount + 1));
			} else {
				newBottle.setUser_rating_count("" + (currentRatingCount + 1));
				newBottle.setAverage_user_ratings(f.format(myNewRating));
			}
		}

		prepareAverageUserRatingView();
	}

	/**
	 * The server accepted the upload and is processing it; isPhotoUploaded now makes a later
	 * no-match open the retake screen.
	 */
	@Override
	public void onResponseProcessingImage() {
		newBottle.setTineyeStatus("Processing...");
		mCustomRatingLayout.setImageLoadingText("Processing Image...");
		isPhotoUploaded = true;
	}

	/**
	 * An empty list is ignored; otherwise the first bottle decides the result as in the broadcast
	 * receiver.
	 */
	@Override
	public void onResponseImageScan(List<Bottle> bottles) {
		if (!bottles.isEmpty()) {
			responseBottle = bottles.get(0);
			isBottleScanResponseFetched = true;
			if (responseBottle != null && responseBottle.getBottle_id() != null) {
				tineyeHasResult(responseBottle);
			}else if (mScanParentLayout.getVisibility() != View.VISIBLE)
				// Don't tine no result if share popup visible.
				tineyeNoResult("bottle null");
			if (isToScanShare) {
				shareScanShare();
			}
		}
	}

	/**
	 * Presenter failures reuse the retry dialog with the presenter's message.
	 */
	@Override
	public void onFailure(String message) {
		openAlertDialog("Network Error", message);
	}

	/**
	 * Sizes the view to the device width while keeping the image's aspect ratio: a 600 by 300
	 * image on a 1080 px wide screen gets a height of 540 px. Returning false lets Glide still put
	 * the image into the view.
	 */
	@Override
	public void onResponsePromotionalImage(final String imageUrl) {
		if(imageUrl != null) {
			Glide.with(this)
			.load(imageUrl)
			.listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
				                               boolean isFirstResource) {
					int width = resource.getIntrinsicWidth();
					int height = resource.getIntrinsicHeight();
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int deviceWidth = dm.widthPixels;
					float finalHeight = (float) height / width * deviceWidth;
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mPromotionalImageView.getLayoutParams();
					lp.height = (int) finalHeight;
					lp.width = deviceWidth;
					mPromotionalImageView.setLayoutParams(lp);

					return false;
				}
			})
			.into(mPromotionalImageView);
		}
	}

	@Override
	public void onFailureGetBottle(String message) {

	}

	@Override
    public void setBottle(Bottle bottle) {

    }

	/**
	 * Main-thread handler that paces the cheers progress and its delays.
	 */
	private Handler mCheersHandler = new Handler();
    @Override
    public void priceFetchUpdated(Bottle response) {

    }

    /**
     * Adds 2 every 20 ms, so from 0 the bar fills to 100 in 50 steps, about one second, then
     * mAnimTask runs 500 ms later.
     */
    Runnable mProgressUpdateTask = new Runnable() {
		public void run() {
			int prgs = mCheersProgressBar.getProgress();
			mCheersProgressBar.setProgress(prgs + 2);
			if (mCheersProgressBar.getProgress() == 100) {
				mCheersHandler.postDelayed(mAnimTask, 500);
			} else {
				mCheersHandler.postDelayed(mProgressUpdateTask, 20);
			}
		}
	};

	/**
	 * Slides the progress bar away and the cheers text in; onAnimationEnd takes over from there.
	 */
	Runnable mAnimTask = new Runnable() {
		public void run() {
			mCheersProgressBarLayout.startAnimation(cheersProgressBarDownAnim);
			mCheersTextLayout.setVisibility(View.VISIBLE);
			mCheersTextLayout.startAnimation(cheersTextUpAnim);
		}
	};

	/**
	 * Only starts the bar's slide-up; onAnimationEnd starts the fill when it ends.
	 */
	private void showCheersView() {
		mCheersProgressBarLayout.setVisibility(View.VISIBLE);
		mCheersProgressBarLayout.startAnimation(cheersProgressBarUpAnim);
	}

	private void startCheersProgress() {
		mCheersHandler.post(mProgressUpdateTask);
	}

	/**
	 * Drives the chains by identity: the flying label adds the cart item, the cart bounce started
	 * by startCartAnimation starts the flight and the badge spin, the fade-in clears isAnimating,
	 * the share popup shows the rating tooltip, and the cheers steps follow each other with a 4
	 * second pause before the text slides away.
	 */
	@Override
	public void onAnimationEnd(Animation anim) {
		if (anim == wineImageAnimation) {
			mWineImage.setVisibility(View.INVISIBLE);
			addToCartButtonTapped();
		} else if (anim == openCartAnimation) {
			mWineImage.setVisibility(View.VISIBLE);
			calculateWineImageAnimation();
			mWineImage.startAnimation(wineImageAnimation);
			cartBg.startAnimation(cartRotateAnimation);
		} else if (anim == mFadeIn) {
			isAnimating = false;
		} else if (anim == mScanShareAnimation) {
			mRatingToolTip.setVisibility(View.VISIBLE);
		} else {
			if (cheersProgressBarUpAnim.equals(anim)) {
				startCheersProgress();
			} else if (anim.equals(cheersTextUpAnim)) {

				mCheersHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mCheersTextLayout.startAnimation(cheersTextDownAnim);
					}
				}, 4000);

			} else if (anim.equals(cheersTextDownAnim)) {
				mCheersTextLayout.setVisibility(View.GONE);
			} else if (anim.equals(cheersProgressBarDownAnim)) {
				mCheersProgressBarLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	/**
	 * The cart flight or bounce hides the quantity panel as it begins; the fade-in sets
	 * isAnimating.
	 */
	@Override
	public void onAnimationStart(Animation anim) {
		if (anim == wineImageAnimation || anim == openCartAnimation) {
			mQttYearViewLayout.setVisibility(View.GONE);
		} else if (anim == mFadeIn) {
			isAnimating = true;
		}
	}

	/**
	 * Registered in onCreate for connectivity changes.
	 */
	BroadcastReceiver network_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				changePriceStatus();
			}
		}
	};

	/**
	 * Regaining the network fetches again only when a fetch was marked offline; losing it during a
	 * fetch switches the bar to offline and marks it for a retry.
	 */
	public void changePriceStatus() {
		if (Utils.checkInternet(BottleDetailsActivity.this)) {
			if (isPriceOffline) {
				isPriceOffline = false;
				fetchBottlePrices();
				Log.i("check======", "on");
			}
		} else {
			Log.i("check======", "off");
			if (isPriceFetchInProgress) {
				isPriceOffline = true;
				isPriceFetchInProgress = false;
				setUpPriceAsOffline();
			}
		}
	}

	/**
	 * Unregisters both receivers and drops messages already queued for uiHandler and
	 * uiAlertHandler.
	 */
	@Override
	public void onDestroy() {
		unRegisterReceiver();
		uiHandler.removeCallbacksAndMessages(null);
		uiAlertHandler.removeCallbacksAndMessages(null);
		handler.removeCallbacks(null);
		resultReceiver = null;
		super.onDestroy();
		unregisterReceiver(network_receiver);

	}

	/**
	 * After the Twitter login completes, posts the text kept in twit.
	 */
	public final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

		@Override
		public void onComplete(String value) {
			new ImageSender().execute(twit);

			if (mTwitter.getUsername().equals("")) {

			}

		}

		@Override
		public void onError(String value) {

		}
	};

	private String twit = "";

	/**
	 * Posts status at once when a token is stored; otherwise keeps it in twit and starts the
	 * login.
	 */
	private void posttoTwitter(String status) {

		mTwitter = new TwitterApp(BottleDetailsActivity.this,
				AppConstants.CONSUMER_KEY,"");
		mTwitter.setListener(mTwLoginDialogListener);

		if (mTwitter != null && mTwitter.hasAccessToken() == false) {

			twit = status;

			mTwitter.authorize();
		}
		if (mTwitter != null && mTwitter.hasAccessToken() == true) {
			if (mTwitter.getUsername().equals("")) {

			}
			new ImageSender().execute(status);
		}

	}

	/**
	 * The tweet is the trimmed bottle message with a mention added, followed by the bottle URL
	 * when present.
	 */
	private void shareBottleViaTwitter() {

		Utils.becons("ShareBottleViaTwitter");
		String tweetUrl = "";

		String tweetText = shareMessageForBottle(newBottle);

		tweetText += " via @vinalo";

		if (newBottle.getBottle_url() != null
				&& newBottle.getBottle_url().length() > 0) {
			tweetUrl = newBottle.getBottle_url();
		}

		posttoTwitter(tweetText + " " + tweetUrl);
	}

	private String shareCommonSharingMessageForBottle(Bottle bottle) {
			return unTrimmedShareMessageForBottle(bottle);
	}
	/**
	 * Cuts messages over 106 characters to 102 plus an ellipsis, 105 in all.
	 */
	private String shareMessageForBottle(Bottle bottle) {
		final String untrimmedTweetText = unTrimmedShareMessageForBottle(bottle);
		String tweetText = untrimmedTweetText ;
		if (tweetText.length() > 106) {
			tweetText = tweetText.substring(0, 102);
			tweetText += "...";
		}
		return tweetText;
	}

	public void shareToFacebook(Bottle bottle) {
		shareToFacebook(bottle,null);
	}

	/**
	 * Without a bitmap, captures the label image view; with one, the bottle URL is put before the
	 * caption. Both paths end in the private overload.
	 */
	public void shareToFacebook(final Bottle bottle,final Bitmap bitmap) {
		final String tweetUrl = bottle.getBottle_url();
		String s = shareMessageForBottle(bottle);
		if(bitmap != null){
			s = tweetUrl+" \n" +s;
		}
		final String text = s;
		if(bitmap == null) {
			ImageView imageView = mCustomRatingLayout.getImageView();
			// Measuring with UNSPECIFIED and laying out at the measured size gives the view its
			// natural size before its drawing cache is copied into a new bitmap; the cache is then
			// turned off.
			imageView.setDrawingCacheEnabled(true);
			imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
			imageView.buildDrawingCache(true);
			Bitmap finalBitmap = Bitmap.createBitmap(imageView.getDrawingCache());
			imageView.setDrawingCacheEnabled(false);
			shareToFacebook(bottle,finalBitmap,text);
		}else {
			shareToFacebook(bottle,bitmap,text);
		}

	}

	/**
	 * Opens the Facebook share dialog with the bottle URL as link content.
	 */
	private void shareToFacebook(final Bottle bottle,Bitmap bitmap, String text) {
		SharePhoto.Builder builder = new SharePhoto.Builder()
				.setBitmap(bitmap);

		String caption = text;
		builder.setCaption(caption);

		SharePhoto sharePhoto = builder.build();

		ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(bottle.getBottle_url()))
				.build();
		ShareDialog.show(BottleDetailsActivity.this, shareLinkContent);
	}

	/**
	 * Starts with the wine name, or grape and winery when the wine has no name, and adds
	 * newBottle's URL when the given bottle has one.
	 */
	private String unTrimmedShareMessageForBottle(Bottle bottle) {
		String prefix;

		if (bottle != null && bottle.getWine_name() != null
				&& bottle.getWine_name().length() > 0) {
			prefix = "Enjoying " + bottle.getWine_name();
		} else {
			prefix = "Enjoying " + bottle.getGrape() + " "
					+ bottle.getWinery_name();
		}

		if (bottle.getBottle_url() != null
				&& bottle.getBottle_url().length() > 0) {
			prefix += " " + newBottle.getBottle_url();
		}

		return prefix;
	}

	private Dialog dialog;
	private boolean isShowNotMatched = false;

	private RelativeLayout mScanParentLayout;

	private RelativeLayout mRatingToolTip;
	/**
	 * True while the quantity panel is open or opening; blocks Buy Now and the input rating view.
	 */
	private boolean isShowingQtyVintageView = false;

}
