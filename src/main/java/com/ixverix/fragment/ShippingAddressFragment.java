/*
 * Edits the account's shipping address in one form. On start it fills the fields from the stored
 * shipping address, using the current user's email and phone when the address has none. A tap on
 * the state label opens a list dialog activity, and its result is written back here. On Save the
 * address is checked (only when opened from checkout), stored on the account, and sent through the
 * presenter when the user has an id. The host activity then finishes with a result that says
 * whether the state changed. All steps read and write the one shared `newAddress` object, and
 * `onActivityCreated` must bind the views and read `from` before any tap is handled.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.activity.ListDialogActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.presenter.PaymentPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.PaymentView;

public class ShippingAddressFragment extends BaseFragment implements
		PaymentView {
	private EditText mFullNameEditText;
	private EditText mStreetEditText;
	private EditText mCityEditText;
	private TextView mStateTextView;
	private EditText mZipCodeEditText;
	private EditText mPhoneNoEditText;
	private EditText mEmailIDEditText;
	private Button mSaveBtn;
	/**
	 * Taken from the host intent's "from" extra. "checkout" means validate before saving,
	 * "account" means save without checks, and any other value, including a missing extra turned
	 * into "", makes Save do nothing.
	 */
	private String from;
	
	/**
	 * Working copy shared by loading, the state picker and Save; state fields are set only by
	 * loading or by the picker, never from a text field.
	 */
	private AppAddress newAddress = new AppAddress();
	
	protected static final int REQUEST_CHANGE_STATE = 15;
	/**
	 * Result the state picker returns for a state that cannot be shipped to; the selection is
	 * still applied, after an alert.
	 */
	public static final int RESULT_CHANGE_STATE_DIALOG = 4;
	/**
	 * Set on the host activity when the saved address's state differs from the stored one, so the
	 * caller can reprice cart items.
	 */
	public static final int RESULT_UPDATE_CART_ITEM_PRICES = 14;
	private Activity mActivity;
	private PaymentPresenter presenter;
	
	private OnClickListener mSaveButtonTapped = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Text fields are copied on every tap; the state is not read here because the picker
			// already wrote it into newAddress.
			newAddress.setFirstNameStr(mFullNameEditText.getText().toString());
			newAddress.setStreetAddress1Str(mStreetEditText.getText().toString());
			newAddress.setCityStr(mCityEditText.getText().toString());
			newAddress.setZipCodeStr(mZipCodeEditText.getText().toString());
			newAddress.setPhoneNo(mPhoneNoEditText.getText().toString());
			newAddress.setEmailId(mEmailIDEditText.getText().toString());
			
			// Checks run in a fixed order and the first failure shows its alert and returns, so
			// the user sees one message per tap.
			if(from.equals("checkout")){
				if (newAddress.isAllAttributesMissing()) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your Shipping information");
					return;
				}
				if (newAddress.isNameMissing()) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your Full Name");
					return;
				}
				if (newAddress.isStreetMissing()) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your Street Address");
					return;
				}
				if (newAddress.isCityMissing()) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your City");
					return;
				}
				if (newAddress.isStateMissing()) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your State");
					return;
				}
				if (newAddress.isZipCodeMissing()) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your Zipcode");
					return;
				}
				// A missing value and an invalid one share a message; for example "555-1234" has 8
				// characters and fails the length check before the pattern is tried.
				if (newAddress.isPhoneNoMissing() || !isValidPhoneNumber(newAddress.getPhoneNo())) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your 10-digit phone number including area code");
					return;
				}
				if (newAddress.isEmailIdMissing() || !isValidEmail(newAddress.getEmailId())) {
					Utils.openAlertDialog(
							getActivity(),
							"Please enter your valid Email id");
					return;
				}
				updateShippinAddress(newAddress);
			}else if(from.equals("account")){
				// The account path saves whatever was typed, even empty fields.
				updateShippinAddress(newAddress);
			}
		}
	};
	
	private OnClickListener mStateEditTextTapped = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent listDialog = new Intent(getActivity(),
					ListDialogActivity.class);
			listDialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			listDialog.putExtra("calledBy", "shipping_address");
			listDialog.putExtra("for", "states");
			startActivityForResult(listDialog, REQUEST_CHANGE_STATE);
		}
	};

	public ShippingAddressFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied
		// against the container.
		return inflater.inflate(R.layout.f_shipping_address, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		presenter = new PaymentPresenter(getContext(), this);
        mActivity = getActivity();
		initView(getView());
		// Read before the listeners are attached; the null check keeps from.equals in the Save
		// handler from failing.
		from = getActivity().getIntent().getStringExtra("from");
		if(from == null){
			from = "";
		}
		mSaveBtn.setOnClickListener(mSaveButtonTapped);
		mStateTextView.setOnClickListener(mStateEditTextTapped);
		// Runs after initView because it writes directly into the bound views.
		loadShippingAddressData();
	}

	private void initView(View view) {
		// Looked up through getView() rather than the parameter; both are the same root, since
		// initView is passed getView().
		mStateTextView = (TextView) getView().findViewById(
				R.id.f_shipping_address_state_edittext);
		mZipCodeEditText = (EditText) getView().findViewById(
				R.id.f_shipping_address_zipcode_edittext);

		mFullNameEditText = (EditText) view
				.findViewById(R.id.f_shipping_address_fullname_edittext);
		mStreetEditText = (EditText) view
				.findViewById(R.id.f_shipping_address_street_edittext);
		mCityEditText = (EditText) view
				.findViewById(R.id.f_shipping_address_city_edittext);
		mPhoneNoEditText = (EditText) view
				.findViewById(R.id.f_shipping_address_phoneno_edittext);
		mEmailIDEditText = (EditText) view
				.findViewById(R.id.f_shipping_address_emailid_edittext);
		mSaveBtn = (Button) view.findViewById(R.id.f_shipping_address_save_button);
	}

	private void loadShippingAddressData() {
		IxverixAccount acc = IxverixAccount.getInstance(getActivity());

		AppAddress defaultAddress = acc.getShippingAddress();
		// With no stored address the form stays blank and newAddress keeps only what the user
		// later types or picks.
		if (defaultAddress != null) {
			newAddress.setAddressType(defaultAddress.getAddressType());
			newAddress.setCityStr(defaultAddress.getCityStr());
			newAddress.setCodeStateStr(defaultAddress.getCodeStateStr());
			newAddress.setCountryStr(defaultAddress.getCountryStr());
			newAddress.setFirstNameStr(defaultAddress.getFirstNameStr());
			newAddress.setState(defaultAddress.getState());
			newAddress.setStateStr(defaultAddress.getStateStr());
			newAddress.setStreetAddress1Str(defaultAddress.getStreetAddress1Str());
			newAddress.setZipCodeStr(defaultAddress.getZipCodeStr());
	        
			// Fall back to the account's email and phone when the address has none
			String emailID = defaultAddress.getEmailId();
			// An empty string counts as missing, so an address saved with "" for email still picks
			// up the user's email.
			if(emailID == null || (emailID != null && emailID.length() == 0) ){
				if(acc != null && acc.getCurrentUser() != null){
					emailID = acc.getCurrentUser().getEmail();
				}
			}
			String phoneNo = defaultAddress.getPhoneNo();
			if(phoneNo == null || (phoneNo != null && phoneNo.length() == 0)){
				if(acc != null && acc.getCurrentUser() != null){
					phoneNo = acc.getCurrentUser().getPhone_number();
				}
			}
			newAddress.setPhoneNo(phoneNo);
			newAddress.setEmailId(emailID);

			mFullNameEditText.setText(newAddress.getFirstNameStr());
			mStreetEditText.setText(newAddress.getStreetAddress1Str());
			mCityEditText.setText(newAddress.getCityStr());
			mZipCodeEditText.setText(newAddress.getZipCodeStr());
			mStateTextView.setText(newAddress.getStateStr());
			
			mPhoneNoEditText.setText(newAddress.getPhoneNo());
			mEmailIDEditText.setText(newAddress.getEmailId());
		}
	}
	
	private void updateShippinAddress(AppAddress newAddress) {
		boolean stateChanged = false;
    	// Read before setShippingAddress below replaces it; reading it afterwards would compare
    	// the new address with itself and never see a state change.
    	AppAddress oldAddress = IxverixAccount.getInstance(getActivity()).getShippingAddress();    
    	stateChanged = AppAddress.stateChangedFrom(oldAddress, newAddress);
		if (newAddress != null) {
			UserBean currentUser = IxverixAccount.getInstance(mActivity).getCurrentUser();
			if (currentUser != null
					&& currentUser.get_id() != null
					&& currentUser.get_id().length() > 0) {
				// Passes the field rather than the parameter; both callers pass the field, so they
				// are the same object.
				presenter.updateDefaultShippingAddress(currentUser, this.newAddress);
			}
	    	// Stored locally right away, whether or not a server request was made, and without
	    	// waiting for its response.
	    	IxverixAccount.getInstance(getActivity()).setShippingAddress(newAddress);
		}
		// A changed state sets result 14 and reloads saved prices before finishing; otherwise the
		// host gets RESULT_OK.
		if(stateChanged){
    		getActivity().setResult(RESULT_UPDATE_CART_ITEM_PRICES);
    		BottleAPI bottleApi = new BottleAPI(getActivity().getApplicationContext());
    		bottleApi.reloadAllSavedPrices();
    		getActivity().finish();
    	}else{
    		getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
    	}
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both results apply the picked name and code the same way, so a state that cannot be
		// shipped to is still saved into the form.
		if (requestCode == REQUEST_CHANGE_STATE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				State currentState = new State(data.getStringExtra("state_name"), data.getStringExtra("state_code"));
				newAddress.setStateStr(currentState.getStateName());
				newAddress.setCodeStateStr(currentState.getStateCode());
				newAddress.setState(currentState);
				mStateTextView.setText(newAddress.getStateStr());
			}
		}else if (requestCode == REQUEST_CHANGE_STATE && resultCode == RESULT_CHANGE_STATE_DIALOG) {
			Utils.openAlertDialogwithTitle(mActivity, "Shipping Unavailable", "We can not ship directly to your state, but our concierge can help you find the wine.");
			if (data != null) {
				State currentState = new State(data.getStringExtra("state_name"), data.getStringExtra("state_code"));
				newAddress.setStateStr(currentState.getStateName());
				newAddress.setCodeStateStr(currentState.getStateCode());
				newAddress.setState(currentState);
				mStateTextView.setText(newAddress.getStateStr());
			}
		}
	}
	
	public static boolean isValidEmail(CharSequence target) {
	    // Null gives false instead of reaching the matcher.
	    return (target == null) ? false : android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public static boolean isValidPhoneNumber(CharSequence target) {
	    // Length counts every character, separators included, so "(555) 123-4567" passes the
	    // length test and is then judged by the phone pattern.
	    return (target.length() < 10) ? false : android.util.Patterns.PHONE.matcher(target).matches();
	}

	@Override
	public void onResponseAddressCRUD() {
		
	}

	@Override
	public void onResponseShippingAddress(Resp<UserBean> response) {
		
	}

	/**
	 * Request failures are shown to the user under the app name, or as a toast once the
	 * fragment is detached.
	 */
	@Override
	public void onFailure(String errorMessage) {
		// getContext() is null once the fragment is detached; the activity saved in
		// onActivityCreated then supplies an application context for a toast, and nothing is shown
		// if it was never set.
		if (getContext() == null) {
			if (mActivity != null) {
				Toast.makeText(mActivity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			}
			return;
		}
		Utils.displayErrorMessage(getContext(), errorMessage, R.string.app_name);
	}
	
}
