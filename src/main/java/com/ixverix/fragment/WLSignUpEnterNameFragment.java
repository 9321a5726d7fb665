/*
 * Collects a first and last name during sign-up and sends them, on the user object passed in the
 * arguments, to the authentication presenter as an attribute update. Continue stays disabled until
 * both name fields hold text, and while a request runs all inputs are locked. A success callback
 * clears guest mode, requests the profile, saves the returned user and logs an install event. It
 * then either closes the activity, when the launching intent came from "wine_details", or swaps in
 * the accept-location screen. A failure callback shows the message and unlocks the inputs.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.NanTracking;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLLoginTagger;

public class WLSignUpEnterNameFragment extends BaseAuthFragment implements TextWatcher {

	/**
	 * Read from the "user" argument; the Continue handler writes both names into it and sends it,
	 * so it must be present.
	 */
	private UserBean userBean;
	private IxverixPref mIxverixPref;
	private String email;
	private Button buttonContinue;
	private EditText editFirstName;
	private EditText editLastName;

	private WLLoginTagger mEventTagger;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventTagger = new WLLoginTagger(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// The arguments bundle must be set; "email" may be absent, in which case the email field
		// is left as laid out.
		email = bundle.getString("email");
		userBean = (UserBean)bundle.getSerializable("user");
		return inflater.inflate(R.layout.f_wl_signup_enter_name, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Utils.log("Sign UP");

		Context mContext = getActivity();
		mIxverixPref = new IxverixPref(mContext);
		// Views are found through the activity rather than this fragment's own view, so these ids
		// must be unique in the activity's hierarchy.
		buttonContinue = (Button)getActivity().findViewById(R.id.buttonContinueSignUp);
		Button buttonCancelSignUp = (Button)getActivity().findViewById(R.id.buttonCancelSignUp);
		EditText editEmail = (EditText)getActivity().findViewById(R.id.editEmailSignUp);
		editFirstName = (EditText)getActivity().findViewById(R.id.editFirstNameSignUp);
		editLastName = (EditText)getActivity().findViewById(R.id.editLastNameSignUp);
		// Only afterTextChanged or onFailure turns the button back on.
		buttonContinue.setEnabled(false);

		editFirstName.addTextChangedListener(this);
		editLastName.addTextChangedListener(this);

		if(email != null){
			editEmail.setText(email);
		}

		buttonContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userBean.setFirst_name(editFirstName.getText().toString());
				userBean.setLast_name(editLastName.getText().toString());
				// Without an existing username the first name becomes one, so "Ana" and "Ruiz"
				// yield the username "Ana".
				if(!userBean.hasUsername()) {
					userBean.setUser_name(userBean.getFirst_name());
				}

				authenticationPresenter.updateUserAttribute(userBean);

				// Locking the inputs stops a second update being sent while one is pending; only
				// onFailure unlocks them.
				buttonContinue.setEnabled(false);
				editFirstName.setEnabled(false);
				editLastName.setEnabled(false);

				showProgress(getString(R.string.loading));
			}
		});

		buttonCancelSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
	}

	@Override
	public void onResponseSignUpBody(Resp body) {
		hideProgress();
		mIxverixPref.setIsGuest(false);

		Utils.log("onResponseSignUpBody = " + body.getData());
		Utils.log("onResponseSignUpBody = " + body.getOk());

		sessionPresenter.getProfile();
		// The response data is cast to a user and saved; the current user is then read back, and
		// tracking fires only when it has a non-empty id.
		authenticationPresenter.saveUserData((UserBean)body.getData());
		UserBean user = IxverixAccount.getInstance(getActivity()).getCurrentUser();
		if(user != null && user.get_id() != null && user.get_id().length() > 0){
			NanTracking nanTracking = new NanTracking();
			nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), user.get_id(), "install", "main");

			//--- [ANALYTICS] ---
			mEventTagger.onSuccess("Email");
		}
		
		// The launching intent's "from" extra picks the exit: "wine_details" returns to the
		// caller, anything else or null moves on in the sign-up flow.
		String from = getActivity().getIntent().getStringExtra("from");
		if (from != null && from.equals("wine_details")) {
			getActivity().finish();

		} else {
			hideSoftKeyboard();
			goToAcceptLocationFragment();
		}
	}

	@Override
	public void onFailure(String message) {
		hideProgress();
		Utils.displayErrorMessage(getContext(), message, "");
		// The same message is attached to both fields because the failure is not tied to either
		// one.
		editFirstName.setError(message);
		editLastName.setError(message);

		buttonContinue.setEnabled(true);
		editFirstName.setEnabled(true);
		editLastName.setEnabled(true);
	}

	private void goToAcceptLocationFragment(){
		FragmentManager fm = getFragmentManager();
		// Looking the fragment up by tag first means a repeated success does nothing if the
		// accept-location screen is already there.
		WLSignInAcceptLocationFragment acceptLocation = (WLSignInAcceptLocationFragment) fm.findFragmentByTag("acceptLocation");

		if(acceptLocation == null){
			Bundle bundle = new Bundle();
			bundle.putString("email", email);

			acceptLocation = new WLSignInAcceptLocationFragment();
			acceptLocation.setArguments(bundle);

			fm.beginTransaction()
					.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
					.replace(R.id.signupContainer, acceptLocation, "acceptLocation")
					.commit();
		}

	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Text is not trimmed, so a field holding only spaces counts as filled; first "A" with
		// last "" leaves Continue disabled.
		if(!editFirstName.getText().toString().equals("") && !editLastName.getText().toString().equals("")) {
			buttonContinue.setEnabled(true);
		} else {
			buttonContinue.setEnabled(false);
		}
	}
}
