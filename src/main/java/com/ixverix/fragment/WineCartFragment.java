/*
 * Shows the wine cart: reads items from CartAPI, lists them with a footer holding the subtotal and
 * a promotional image, and offers both a checkout button and a Google Wallet buy button.
 * onActivityCreated builds the progress dialog, views and footer, then checks prices. onResume
 * rebuilds the cart through prepareWineCart, which creates the wallet fragment when none exists
 * and otherwise updates its masked wallet request with the new subtotal. When the cart has
 * invalidated items, prices are refetched for the account's shipping state; the PricePresenter
 * callbacks then rebuild the cart or ask the user to remove items or change the address. Results
 * from checkout, the quantity picker, the address screen and the wallet all return through
 * onActivityResult.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixverix.activity.BaseActivity;
import com.ixverix.activity.CheckoutActivity;
import com.ixverix.activity.ListDialogActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.ShippingAddressActivity;
import com.ixverix.activity.WalletCheckoutActivity;
import com.ixverix.activity.WineListWebViewActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.presenter.PromotionalImagePresenter;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WalletUtil;
import com.ixverix.views.PriceView;
import com.ixverix.views.PromotionalImageView;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class WineCartFragment extends BaseFragment implements PriceView,
		CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, PromotionalImageView{

	private TextView mTotalTextView;
	private Activity mActivity;
	private Button mCheckOutButton;
	private ListView mCartItemListvListView;
	private ArrayList<CartItem> cartItems;
	private IxverixAppDialog mProgressDialog;

	/**
	 * US symbols keep the decimal separator a period whatever the device locale, and ".00" forces
	 * two decimals, so 12.5 becomes "12.50" and 1234.567 becomes "1234.57"; the leading ## does
	 * not cap the integer digits.
	 */
	DecimalFormat f = new DecimalFormat("##.00",new DecimalFormatSymbols(Locale.US));
	    /** Request code for the Masked Wallet request */
	    private static final int REQUEST_CODE_MASKED_WALLET = 1001;
	    /**
	     * Request code for the shipping address screen opened by goToAddress; onActivityResult
	     * rechecks prices when it returns.
	     */
	    private static final int REQUEST_CHANGE_ADDRESS=11;
	    ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
	        @Override
	        protected void onReceiveResult(int resultCode, Bundle resultData) {
	        }
	    };

	    private PromotionalImagePresenter promotionalImagePresenter;
	    private RelativeLayout mMainCartLayout;
	    private LinearLayout mEmptyCartLayout;
	    private ImageView mEmptyPromotionalImageView;
		private ImageView mMainPromotionalImageView;
	    private SupportWalletFragment mWalletFragment;

	    /**
	     * Passed to CheckoutActivity as "allowVintage"; initViews sets it to true and
	     * onCheckedChanged overwrites it when the switch is toggled.
	     */
	    private boolean allowVintage;
	    /**
	     * Filled by loadQuantityPickerDataForBottleID just before the quantity picker is launched,
	     * so it always holds the values for the tapped bottle or null.
	     */
	    private String quantities;


	    /**
	     * Builds a full-width buy button, attaches a listener that shows the progress dialog while
	     * the wallet is processing, initializes the fragment with a masked wallet request carrying
	     * the given sales tax string, then puts it into the container. Request code 1001 sends the
	     * masked wallet back to onActivityResult.
	     */
	    private void createAndAddWalletFragment(String salesTax) {
	        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
	                .setBuyButtonText(5)
	                .setBuyButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);


	        // theme 1 is the light theme, mode 1 the buy button
	        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
	                .setEnvironment(AppConstants.WALLET_ENVIRONMENT)
	                .setFragmentStyle(walletFragmentStyle)
	                .setTheme(1)
	                .setMode(1)
	                .build();
	        mWalletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);
	        mWalletFragment.setOnStateChangedListener(new SupportWalletFragment.OnStateChangedListener(){
	            @Override
	            public void onStateChanged(
	                    SupportWalletFragment fragment, int oldState, int newState, Bundle extra) {
	                // 2 is the ready state, 3 the processing state
	                if (oldState == 2 &&
	                        newState == 3) {
	                    // The dialog is created in onActivityCreated; the null check covers a
	                    // state change before that.
	                    if (mProgressDialog != null) {
	                        mProgressDialog.setMessage("Dryncing...");
	                        mProgressDialog.show();
	                    }

	                } else if (oldState == 3 &&
	                        newState == 2) {
	                    if (mProgressDialog != null) {
	                        mProgressDialog.dismiss();
	                    }

	                }
	            }
	        });
	        // The stored account name preselects the Google account used by the wallet flow.
	        IxverixPref ixverixPref = new IxverixPref(getActivity());
	        String currentKey = ixverixPref.getGoogleWalletAccountName();
	        MaskedWalletRequest sendingRequest = WalletUtil.createMaskedWalletRequest(salesTax);
	        WalletFragmentInitParams.Builder startParamsBuilder =
	                WalletFragmentInitParams.newBuilder()
	                        .setMaskedWalletRequest(sendingRequest)
	                        .setMaskedWalletRequestCode(REQUEST_CODE_MASKED_WALLET)
	                        .setAccountName(currentKey);
	        	// Initialization happens before the fragment is committed to the container below.
	        	mWalletFragment.initialize(startParamsBuilder.build());

	        // Add the WalletFragment to the UI.
	        getActivity().getSupportFragmentManager().beginTransaction()
	                .replace(R.id.dynamic_wallet_button_fragment, mWalletFragment)
	                .commit();
	    }


	    /**
	     * Callers must ensure mWalletFragment is not null; prepareWineCart only calls this after
	     * that check. An update that arrives while the wallet is processing is dropped until the
	     * next rebuild.
	     */
	    private void updateMaskedWallet(String salesTax) {
	        // only update while the wallet fragment is ready
	        if (2 ==  mWalletFragment.getState()) {
	        	mWalletFragment.updateMaskedWalletRequest(WalletUtil.createMaskedWalletRequest(salesTax));
	        }
	    }

	    private void initViews(View aView){
		    com.ixverix.components.TextView mVintagePolicy = (com.ixverix.components.TextView)aView.findViewById(R.id.f_wine_cart_allow_wintage_textview);
		    mMainCartLayout =(RelativeLayout) aView.findViewById(R.id.f_winecart_cart_layout);
		    mEmptyCartLayout =(LinearLayout)aView.findViewById(R.id.f_winecart_empty_wine_layout);
		    mCartItemListvListView=(ListView)aView.findViewById(R.id.f_winecart_listview);
			mEmptyPromotionalImageView = (ImageView)aView.findViewById(R.id.f_winecart_empty_promotional_image);
			mCheckOutButton=(Button)aView.findViewById(R.id.f_wine_cart_checkout_button);
			mCartItemListvListView=(ListView)aView.findViewById(R.id.f_winecart_listview);
			// The flag restarts as true each time the views are built; it only changes when the
			// switch fires onCheckedChanged.
			allowVintage=true;
			((CompoundButton) aView.findViewById(R.id.f_wine_cart_allow_vintage_switch)).setOnCheckedChangeListener(this);
			mCheckOutButton.setOnClickListener(checkoutButtonListener);
			mVintagePolicy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opens the order policies page in the in-app web view.
					Intent i = new Intent(mActivity ,WineListWebViewActivity.class);
					i.putExtra("title", "Ixverix Policies");
					i.putExtra("url", AppURLs.BASE_URL+"/order_policies");
					startActivity(i);
				}
			});
		}

	/**
	 * Opens checkout with the vintage flag; a RESULT_ORDER_COMPLETE result under REQUEST_CHECKOUT
	 * rebuilds the cart.
	 */
	View.OnClickListener checkoutButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), CheckoutActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("allowVintage",allowVintage);
			startActivityForResult(i,REQUEST_CHECKOUT);
		}
	};

		/**
		 * Must run after initViews, because it adds the footer to the list found there, and before
		 * prepareWineCart, which writes the subtotal into mTotalTextView.
		 */
		private void initListViewFooter(){
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mView = mInflater.inflate(R.layout.e_winecart_list_footer, null);
			mView.setBackgroundColor(Color.parseColor("#e6e6e6"));
			mMainPromotionalImageView = (ImageView)mView.findViewById(R.id.f_winecart_main_promotional_image);
			mTotalTextView = (TextView)mView.findViewById(R.id.f_wine_cart_subtotal_value_textview);
			mCartItemListvListView.addFooterView(mView);
		}

		/**
		 * Rebuilds the whole cart screen from CartAPI: toggles empty and filled layouts, sets
		 * button states by connectivity, fills the list, computes the subtotal, creates or updates
		 * the wallet button, and requests the promotional image.
		 */
		private void prepareWineCart(){
			CartAPI cartAPI = new CartAPI(getActivity());
			if (cartAPI.getWineCartCount() > 0){
				mEmptyCartLayout.setVisibility(View.GONE);
				mMainCartLayout.setVisibility(View.VISIBLE);
				// Offline the cart is still shown, but both the checkout and the wallet buttons
				// are disabled.
				if(Utils.checkInternet(getActivity())){
					mCheckOutButton.setEnabled(true);
					if(mWalletFragment != null)
						mWalletFragment.setEnabled(true);
					mCheckOutButton.setBackgroundResource(R.drawable.red_button_selector);
				} else {
					mCheckOutButton.setEnabled(false);
					if(mWalletFragment != null)
						mWalletFragment.setEnabled(false);
					mCheckOutButton.setBackgroundResource(R.drawable.red_button_bg_inactive);
				}

				cartItems=cartAPI.getWineCart();
				if (cartItems != null) {

					// A new adapter is set on every rebuild, so the list always reflects the
					// latest cart contents.
					mCartItemListvListView.setAdapter(new CustumAdapter(cartItems));
					// Sums item totals in cents; for example items of 1999 and 2500 cents give
					// 4499, which becomes 44.99 and displays as "$44.99".
					float temp=0;
					for (CartItem c : cartItems) {
						temp += c.getTotalPriceInCents(getActivity());
					}
					float abc = (temp/100);

					mTotalTextView.setText("$"+f.format(abc));

					// The first rebuild creates the wallet fragment; later rebuilds only refresh
					// its request with the formatted subtotal.
					if(mWalletFragment != null)
						updateMaskedWallet(f.format(abc));
					else
						createAndAddWalletFragment(f.format(abc));

					// Subtotals above 1800 dollars disable only the wallet button; the checkout
					// button keeps the state set above.
					if (abc > 1800) {
						if(mWalletFragment != null)
							mWalletFragment.setEnabled(false);
					}
				}

			}else {
				// mWalletFragment is not checked here, so each rebuild with an empty cart creates
				// a new wallet fragment with a zero amount that replaces the old one.
				createAndAddWalletFragment("0.00");
				mEmptyCartLayout.setVisibility(View.VISIBLE);
				mMainCartLayout.setVisibility(View.GONE);
				mCheckOutButton.setEnabled(false);
				if(mWalletFragment != null)
					mWalletFragment.setEnabled(false);
				mCheckOutButton.setBackgroundResource(R.drawable.red_button_bg_inactive);
			}

			// Runs at the end of every rebuild, for empty and filled carts alike.
			setPromotionalData();
		}

	/**
	 * The presenter answers through onResponsePromotionalImage or onFailure on this fragment.
	 */
	private void setPromotionalData(){
		PromotionalImagePresenter.getAPI().getPromotionalImageID();
		promotionalImagePresenter.requestPromotionalImageURL();
	}

	@Override
	public void onFailure(String error) {

	}

	@Override
	public void onResponsePromotionalImage(String url) {

		// A null URL leaves the footer image unchanged.
		if (url != null)
		Glide.with(getContext())
				.load(url)
				.listener(new RequestListener<String, GlideDrawable>() {


					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						// Returning false lets Glide handle the error itself.
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						// Scales the footer image to the screen width while keeping its aspect
						// ratio; a 600x300 drawable on a 1080-pixel-wide screen gives a ratio of
						// 0.5 and a height of 540.
						int drawableWidth = resource.getIntrinsicWidth();
						int drawableHeight = resource.getIntrinsicHeight();

						DisplayMetrics dm = new DisplayMetrics();
						mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
						int width = dm.widthPixels;

						// The float cast prevents integer division, which would give 0 for any
						// image wider than tall.
						float ratio = (float) drawableHeight/drawableWidth;
						float finalHeight = ratio * width;



						ViewGroup.LayoutParams lp = mMainPromotionalImageView.getLayoutParams();
						lp.height= (int)finalHeight;
						lp.width= width;
						mMainPromotionalImageView.setLayoutParams(lp);

						// Returning false lets Glide still place the drawable into the view.
						return false;
					}
				})
				.into(mMainPromotionalImageView);
	}


		/**
		 * Backs the cart list with the items passed in; rows reuse recycled views, and tapping a
		 * quantity opens the quantity picker for that item.
		 */
		private class CustumAdapter extends BaseAdapter {

			private ArrayList<CartItem> cartItems ;


			public CustumAdapter(ArrayList<CartItem> items){
				this.cartItems=items;
			}


			@Override
			public int getCount() {
				return cartItems.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View aView=convertView;
				// A new row is inflated only when the list has no recycled row to reuse.
				if(null==aView){
					LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					aView = mInflater.inflate(R.layout.e_wine_cart_row, null);
				}

				ImageView iv=(ImageView)aView.findViewById(R.id.e_wine_cart_bottle_imageview);
				TextView qty = (TextView)aView.findViewById(R.id.e_wine_cart_bottle_quantity_textview);
				TextView headerText=(TextView)aView.findViewById(R.id.e_wine_cart_header_textview);
				TextView priceText=(TextView)aView.findViewById(R.id.e_wine_cart_bottle_price_text);
				final CartItem item = cartItems.get(position);
				qty.setText(""+item.getQuantity());
				// Each row shows its own total in cents converted to dollars with the shared
				// formatter.
				float price = (item.getTotalPriceInCents(getActivity())/100.0F);
				priceText.setText("$"+f.format(price));
				headerText.setText(item.getDisplayName());
				Glide.with(getContext()).load(item.getBottle().getLabel()).placeholder(R.drawable.default_wine_image).into(iv);
				// Loads the allowed quantities for the bottle into the quantities field before
				// building the intent, then opens the picker in edit mode for this item; an OK
				// result rebuilds the cart.
				qty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.becons("ViewEditWineCart");
						loadQuantityPickerDataForBottleID(item.getBottleId());
						Intent i=new Intent(getActivity(),ListDialogActivity.class);
						i.putExtra("for","cart");
						i.putExtra("quantities",quantities);
						i.putExtra("isEdit",true);
						i.putExtra("cartItem",item);
						startActivityForResult(i, REQUEST_QUANTITY_CHANGE);
					}
				});
				return aView;
			}

		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_wine_cart, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

			// The presenter must exist before prepareWineCart calls setPromotionalData.
			promotionalImagePresenter = new PromotionalImagePresenter(getActivity(),this);
			// Clearing the reference makes the next prepareWineCart create a new wallet fragment
			// instead of updating an old one.
			mWalletFragment = null;
		mActivity = getActivity();
		// The dialog must exist before checkPriceIfRequired, which shows it without a null check.
		showProgess();
		initViews(getView());
		initListViewFooter();
		checkPriceIfRequired();
	}


		/**
		 * An empty or null quantity list from BottleAPI stores null, so the picker gets no
		 * quantities extra value.
		 */
		private void loadQuantityPickerDataForBottleID(String aBottleID) {
			BottleAPI bk = new BottleAPI(mActivity);
			String quantityvalues = bk.allowedQuantitiesForBottleID(aBottleID);
			if(quantityvalues!=null && quantityvalues.length()>0) {
				quantities=quantityvalues;
			}else{
				quantities =null;
			}
		}




	    /**
	     * Checkout request code; onActivityResult rebuilds the cart only when the order is
	     * complete.
	     */
	    private static final int REQUEST_CHECKOUT=105;



	/**
	 * Quantity picker request code; an OK result rebuilds the cart.
	 */
	private static final int REQUEST_QUANTITY_CHANGE=21;



		/**
		 * Passes the masked wallet from the wallet flow to the confirmation screen.
		 */
		private void launchConfirmationPage(MaskedWallet maskedWallet) {
			Intent intent = new Intent(mActivity, WalletCheckoutActivity.class);
			intent.putExtra("EXTRA_MASKED_WALLET", maskedWallet);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Stays -1 when no data or no error extra comes back.
		    int errorCode = -1;
		    if (data != null) {
		        errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
		    }
		    switch (requestCode) {
		        case REQUEST_CODE_MASKED_WALLET:
		            switch (resultCode) {
		                case Activity.RESULT_OK:
		                    // On success the wallet result is read from data, which must then be
		                    // non-null.
		                    MaskedWallet maskedWallet =
		                            data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
		                   launchConfirmationPage(maskedWallet);
		                    break;
		                case Activity.RESULT_CANCELED:
		                    break;
		                default:
		                    ((BaseActivity) mActivity).handleError(errorCode);
		                    break;
		            }
		            break;
		        // Any result for request code 1 goes to the host activity's error handler with the
		        // extracted code.
		        case 1:
		            ((BaseActivity) mActivity).handleError(errorCode);
		            break;
				case REQUEST_QUANTITY_CHANGE:
					if(resultCode == Activity.RESULT_OK){
						prepareWineCart();
					}else{
						super.onActivityResult(requestCode, resultCode, data);
					}
					break;
				case REQUEST_CHANGE_ADDRESS:
					// The address screen signals that prices changed; prices are refetched, and
					// the price callbacks then rebuild the cart.
					if(resultCode == ShippingAddressFragment.RESULT_UPDATE_CART_ITEM_PRICES){
						checkPriceIfRequired();
					}
					break;
				case REQUEST_CHECKOUT:
					if(resultCode == CheckoutFragment.RESULT_ORDER_COMPLETE){
						prepareWineCart();
					}else{
						super.onActivityResult(requestCode, resultCode, data);
					}
					break;

		        default:
		            super.onActivityResult(requestCode, resultCode, data);
		            break;
		    }
		}




/**
 * The cart is rebuilt on every resume; when hosted by MyWinesActivity the tab index 3 is selected
 * and the options menu is refreshed.
 */
@Override
	public void onResume(){
		super.onResume();
		Utils.becons("ViewCart");
		prepareWineCart();
		if((getActivity() != null) && (getActivity() instanceof MyWinesActivity) ){
			((MyWinesActivity)getActivity()).setSelected(3);
			getActivity().invalidateOptionsMenu();
		}
	}



		/**
		 * A fetch starts only when the account has a shipping state, the cart holds invalidated
		 * items and the device is online; otherwise nothing happens and no dialog is shown.
		 */
		private void checkPriceIfRequired(){
			CartAPI wineCart = new CartAPI(getActivity());
			if(!IxverixAccount.getInstance(getActivity()).noShippingState()) {
				if (wineCart.getInvalidatedCartItems().size()!=0) {

					if (Utils.checkInternet(getActivity())) {
						String state=IxverixAccount.getInstance(getActivity()).currentStateCode();
						PricePresenter operation = PricePresenter.getOperationWithCart(getActivity(), wineCart.getWineCart(), state
								, "key" ,this);
						// Prices are fetched for the whole cart; the result comes back through
						// priceFetchFinished or priceFetchFailed.
						operation.startFetching();
						mProgressDialog.setMessage("Loading price for state "+state);
						mProgressDialog.show();
					}

				}
			}
		}


		/**
		 * Items that remain invalid after the fetch trigger the removal alert; otherwise the cart
		 * is rebuilt with the new prices.
		 */
		@Override
		public void priceFetchFinished() {
			if ( mProgressDialog != null ) {
				if ( mProgressDialog.isShowing() == true ) {
					mProgressDialog.dismiss();
				}
			}
			CartAPI wineCart = new CartAPI(getActivity());
			ArrayList<CartItem> invalidData =wineCart.getInvalidatedCartItems();
			if (invalidData.size()>0) {
				showInvalidatedItemsAlertForState(IxverixAccount.getInstance(getActivity()).currentStateCode() , invalidData) ;
			}else {
				prepareWineCart();
			}
		}

		@Override
		public void priceFetchFailed() {
			if ( mProgressDialog != null ) {
				if ( mProgressDialog.isShowing() == true ) {
					mProgressDialog.dismiss();
				}
			}
		}

		@Override
		public void priceFetchUpdated(Bottle bottleData) {

		}


	/**
	 * Lists each unavailable wine on its own line; for state "CA" and wines A and B the message
	 * reads "...available in CA", then "A", then "B", then "Remove from cart, or change ship-to
	 * state".
	 */
	private void showInvalidatedItemsAlertForState(String aState, ArrayList<CartItem> invalidatedItems) {
		String title= "Invalid Products in Cart";
		String strMessage="You changed the shipping address. These wines are not available in "+aState;
		String middlePart = "";
		for( CartItem  cartItem : invalidatedItems){
			String wineInfo=cartItem.getBottle().getWine_name()+"\n";
			middlePart = middlePart +wineInfo;
		}
		strMessage = strMessage+"\n"+middlePart;
		String postMessage="Remove from cart, or change ship-to state";
		strMessage=strMessage+postMessage;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(strMessage);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setPositiveButton("Remove" ,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Removes every invalidated item, then rebuilds so the list and totals
						// match the reduced cart.
						CartAPI wineCart = new CartAPI(getActivity());
						wineCart.removeInvalidatedCartItems() ;
						prepareWineCart() ;
						dialog.dismiss();
					}
				});
		alertDialogBuilder.setNegativeButton("Change",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The address screen's result returns under REQUEST_CHANGE_ADDRESS and can
						// trigger a new price check.
						goToAddress();
					}
				});
		alertDialogBuilder.show();
	}

		/**
		 * Opens the address screen marked as coming from checkout.
		 */
		private void goToAddress(){
			Intent i = new Intent(getActivity(), ShippingAddressActivity.class);
			i.putExtra("from","checkout");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, REQUEST_CHANGE_ADDRESS);
		}



		/**
		 * Records which way the switch was set, then stores it for the next checkout.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!isChecked){
				Utils.becons("VintageSubsitution-Deselected");
			}else{
				Utils.becons("VintageSubsitution-Selected");
			}
			allowVintage=isChecked;
		}

		/**
		 * Creates the shared progress dialog once per activity creation, with this fragment as
		 * cancel listener and outside touches unable to close it.
		 */
		private void showProgess() {
		mProgressDialog = IxverixAppDialog.show(getActivity(), "", true,
				false, this);
		mProgressDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog closes it; the fetch or wallet work it covered keeps
		// running.
		dialog.cancel();
	}

}
