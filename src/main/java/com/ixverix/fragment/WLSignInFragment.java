/*
 * Shows a password sign-in screen for an email passed in the fragment arguments and sends the
 * credentials through the inherited authentication presenter. onCreateView reads the email.
 * onActivityCreated finds the views, wires the listeners and keeps Continue disabled until the
 * password has text, using the TextWatcher callbacks. A Continue click shows progress and locks
 * the password field and the button. On error, onResponseSignIn or onFailure unlock them; on
 * success the user data is stored and the profile fetched before the screen either closes or moves
 * to the accept-location fragment. The event tagger gets timestamps on activity creation, resume
 * and destroy.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.NanTracking;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLLoginTagger;
import com.ixverix.views.AuthenticationView;

public class WLSignInFragment extends BaseAuthFragment implements AuthenticationView, TextWatcher {

    private String email;
    private EditText editPassword;
    private Button buttonContinue;
    private Button buttonCancelSignIn;
    private IxverixPref mIxverixPref;

    private WLLoginTagger mEventTagger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventTagger = new WLLoginTagger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment needs an arguments bundle, since getString is called on it directly; the
        // email key may still be missing, and then the email field is left empty.
        email = args.getString("email");
        return inflater.inflate(R.layout.f_wl_sign_in,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context mContext = getActivity();
        mIxverixPref = new IxverixPref(mContext);

        mEventTagger.onStart(System.currentTimeMillis());

        // The views are looked up in the activity's view hierarchy, not in the inflated fragment
        // view, so the fragment's layout must already be attached there when this runs.
        buttonContinue = (Button) getActivity().findViewById(R.id.buttonContinueSignIn);
        buttonCancelSignIn = (Button) getActivity().findViewById(R.id.buttonCancelSignIn);
        EditText editEmail = (EditText) getActivity().findViewById(R.id.editEmailSignIn);
        editPassword = (EditText) getActivity().findViewById(R.id.editPasswordSignIn);
        TextInputLayout textInputPassword = (TextInputLayout) getActivity().findViewById(R.id.textInputPassword);
        TextView forgotPassword = (TextView) getActivity().findViewById(R.id.textForgotPassword);

        // Continue starts disabled; afterTextChanged turns it on once the password field holds any
        // text.
        buttonContinue.setEnabled(false);

        if (email != null) {
            editEmail.setText(email);
        }

        textInputPassword.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirLTStd-Roman.otf"));

        editPassword.addTextChangedListener(this);

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(getString(R.string.loading));

                Utils.log("Click Continue Sign in ");
                editPassword.clearFocus();
                hideSoftKeyboard();
                // Sign-in uses the email from the arguments, not the text of the email field, so
                // edits made to that field have no effect on the request.
                authenticationPresenter.signIn(email, editPassword.getText().toString());
                // Disabling both controls blocks a second submission while the request is pending;
                // the error branch of onResponseSignIn and onFailure enable them again.
                buttonContinue.setEnabled(false);
                editPassword.setEnabled(false);
            }
        });

        buttonCancelSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                // The button is disabled after finish is requested, so further taps during
                // teardown do nothing.
                buttonCancelSignIn.setEnabled(false);
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForgotPasswordReq();
            }
        });
    }

    private void sendForgotPasswordReq () {
        mEventTagger.onForgotPasswordRequested();

        authenticationPresenter.forgotPassword(email);
    }

    @Override
    public void onResponseSignIn(Resp<UserBean> response) {
        hideProgress();
        Utils.log("Response Sign in ");
        // Any non-null error list counts as failure; only its first entry is shown, both in a
        // message and as the password field error.
        if (response.getErrors()!=null) {
            Utils.displayErrorMessage(getContext(),response.getErrors().get(0),"");
            editPassword.setError(response.getErrors().get(0));
            buttonContinue.setEnabled(true);
            editPassword.setEnabled(true);
        } else {
            mIxverixPref.setIsGuest(false);
            sessionPresenter.getProfile();
            authenticationPresenter.saveUserData(response.getData());

            // The account is read after saveUserData, so install tracking and the success event
            // fire only when a current user with a non-empty id exists.
            UserBean u = IxverixAccount.getInstance(getActivity()).getCurrentUser();
            if (u != null && u.get_id() != null && u.get_id().length() > 0) {
                NanTracking n = new NanTracking();
                n.trackNanigansEvent(getActivity().getApplicationContext(), u.get_id(), "install", "main");

                mEventTagger.onSuccess("Email");
            }

            // The launching intent's "from" extra picks the exit: "wine_details" just closes the
            // activity, while any other value, or none, moves on to the location step.
            String from = getActivity().getIntent().getStringExtra("from");
            if (from != null && from.equals("wine_details")) {
                getActivity().finish();
            } else {
                goToAcceptLocationFragment();
            }
        }
    }

    @Override
    public void onResponseForgotPassword(String message) {
        Utils.displayErrorMessage(getContext(), message, "Password Reset Instructions Sent");
        // Continue is recomputed instead of switched on. For example, while a sign-in is pending
        // the password field is disabled, so Continue stays off.
        buttonContinue.setEnabled(editPassword.isEnabled() && !editPassword.getText().toString().equals(""));
    }

    @Override
    public void onFailure(String errorMessage) {
        hideProgress();
        Utils.displayErrorMessage(getContext(), errorMessage, "");
        editPassword.setError(errorMessage);
        buttonContinue.setEnabled(true);
        editPassword.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence editable, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the password field instead of the editable argument; both hold the same text
        // because only editPassword registers this watcher.
        if (editPassword.getText().toString().equals("")) {
            buttonContinue.setEnabled(false);
        } else {
            buttonContinue.setEnabled(true);
        }
    }

    private void goToAcceptLocationFragment(){
        FragmentManager fm = getFragmentManager();
        WLSignInAcceptLocationFragment fragment = (WLSignInAcceptLocationFragment)
                fm.findFragmentByTag("acceptLocation");
        // If a fragment tagged "acceptLocation" already exists, nothing is committed, so a
        // repeated success callback does not stack a second copy.
        if(fragment==null){
            Bundle args = new Bundle();
            args.putString("email", email);
            fragment = new WLSignInAcceptLocationFragment();
            fragment.setArguments(args);
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.fadein,R.anim.fadeout,R.anim.fadein,R.anim.fadeout)
                    .replace(R.id.signupContainer, fragment, "acceptLocation")
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        mEventTagger.onDestroy(System.currentTimeMillis());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated also calls onStart, so on first display the tagger receives onStart
        // twice with nearly equal timestamps.
        mEventTagger.onStart(System.currentTimeMillis());
    }

}
