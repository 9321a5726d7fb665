/*
 * Runs the first sign-up step: the user enters an email address, and the server reply decides
 * whether the flow continues to sign-in or to name entry. A continue tap first checks for a
 * WLPrestoCommand, then validates the address and calls signUpWL with a random password and a
 * username derived from the address. The reply reaches onResponseSignUpBody through the presenter,
 * which swaps in WLSignInFragment when the user exists and WLSignUpEnterNameFragment otherwise.
 * Both swaps share the email field on API 21+ and sit on the back stack. The TextWatcher methods
 * keep the continue button enabled only while the field has text.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixverix.bean.UserBean;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLPrestoCommand;
import com.ixverix.views.AuthenticationView;

import java.util.UUID;

public class WLSignUpEnterEmailFragment extends BaseAuthFragment implements AuthenticationView, TextWatcher {


    private IxverixAppDialog mProgressDialog;

    private Button buttonContinue;
    private Button buttonCancelSignUp;
    private EditText editEmail;
    private TextInputLayout editEmailLayout;

    /**
     * Set on each continue tap and passed to the next fragment as the "email" argument.
     */
    private String email;


    public WLSignUpEnterEmailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.f_wl_signup_enter_email, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        buttonContinue = (Button) getActivity().findViewById(R.id.buttonContinueEmail);
        buttonCancelSignUp = (Button) getActivity().findViewById(R.id.buttonCancelSignUpEnterEmail);
        editEmail = (EditText) getActivity().findViewById(R.id.editEmailEnterEmail);
        editEmailLayout = (TextInputLayout) getActivity().findViewById(R.id.editEmailLayout);

        // The button starts disabled; afterTextChanged turns it on once text is entered.
        buttonContinue.setEnabled(false);
        editEmail.addTextChangedListener(this);

        buttonContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                email = editEmail.getText().toString();

                // The command check comes before email validation, so a matching string is cleared
                // and executed instead of being treated as an address.
                if (WLPrestoCommand.isPrestoCommand(getContext(), email)) {

                    editEmail.setText("");
                    WLPrestoCommand.execute(getContext(), email);

                } else if (isEmailValid(email)) {

                    // Example: "name@host" gives username "name"; the password is a fresh random
                    // UUID string.
                    String password = UUID.randomUUID().toString();
                    String username = email.split("@")[0];

                    // Registers this fragment with the presenter, so onResponseSignUpBody and
                    // onFailure arrive here.
                    authenticationPresenter.setView(WLSignUpEnterEmailFragment.this);

                    authenticationPresenter.signUpWL(email, password, username);

                    showProgress(getString(R.string.loading));

                    // Input stays locked until onFailure or the next screen takes over.
                    buttonContinue.setEnabled(false);
                    editEmail.setEnabled(false);

                } else {
                    Utils.displayErrorMessage(getContext(), getString(R.string.invalid_email_format), "");
                    editEmail.setError(getString(R.string.invalid_email_format));
                }
            }
        });

        buttonCancelSignUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The caller gets RESULT_CANCELED before the activity finishes.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                buttonCancelSignUp.setEnabled(false);
            }
        });
    }

    /**
     * Null or empty input is rejected; anything else must fully match Patterns.EMAIL_ADDRESS.
     */
    private static boolean isEmailValid(String value) {

        return !(value == null || TextUtils.isEmpty(value)) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * The response data is cast to UserBean and passed on with the email; the "SignUp" tag lookup
     * skips the swap when that fragment is already present.
     */
    private void showSignUpForm(Resp body) {

        UserBean userBean = (UserBean) body.getData();

        FragmentManager fm = getFragmentManager();

        WLSignUpEnterNameFragment fragment = (WLSignUpEnterNameFragment) fm.findFragmentByTag("SignUp");

        if (fragment == null) {

            Bundle args = new Bundle();
            args.putString("email", email);
            args.putSerializable("user", userBean);
            WLSignUpEnterNameFragment newFragment = new WLSignUpEnterNameFragment();
            newFragment.setArguments(args);

            // On API 21+ the email field's layout is a shared element named "EmailInput" and moves
            // with ChangeBounds while the rest fades; older versions use the fade animations
            // instead.
            if (Build.VERSION.SDK_INT >= 21) {

                newFragment.setSharedElementEnterTransition(new ChangeBounds());
                newFragment.setEnterTransition(new Fade());
                setExitTransition(new Fade());
                setReenterTransition(new Fade());
                setSharedElementReturnTransition(new ChangeBounds());

                fm.beginTransaction()
                        .addSharedElement(editEmailLayout, "EmailInput")
                        .replace(R.id.signupContainer, newFragment, "SignUp")
                        .addToBackStack(null).commit();

            } else {


                fm.beginTransaction()
                        .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.signupContainer, newFragment, "SignUp")
                        .addToBackStack(null).commit();
            }
        }
    }

    /**
     * Works like showSignUpForm, but passes only the email and uses the "SignIn" tag.
     */
    private void showSignInForm() {

        Utils.log("DoSign In");

        FragmentManager fm = getFragmentManager();
        WLSignInFragment fragment = (WLSignInFragment) fm.findFragmentByTag("SignIn");

        if (fragment == null) {

            Bundle args = new Bundle();
            args.putString("email", email);

            WLSignInFragment newFragment = new WLSignInFragment();
            newFragment.setArguments(args);

            if (Build.VERSION.SDK_INT >= 21) {

                newFragment.setSharedElementEnterTransition(new ChangeBounds());
                newFragment.setEnterTransition(new Fade());
                setExitTransition(new Fade());
                setReenterTransition(new Fade());
                setSharedElementReturnTransition(new ChangeBounds());

                fm.beginTransaction()
                        .addSharedElement(editEmailLayout, "EmailInput")
                        .replace(R.id.signupContainer, newFragment, "SignIn")
                        .addToBackStack(null).commit();

            } else {

                fm.beginTransaction()
                        .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.signupContainer, newFragment, "SignIn")
                        .addToBackStack(null).commit();
            }
        }

    }

    private void dismissProgressDialog() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResponseSignUpBody(Resp body) {

        // Both progress indicators are cleared before branching on whether the server reports an
        // existing user.
        hideProgress();

        dismissProgressDialog();

        if (body.getUser_exists()) {
            showSignInForm();
        } else {
            showSignUpForm(body);
        }
    }

    @Override
    public void onFailure(String message) {

        hideProgress();

        // The message is shown in a dialog and as the field error, and input is unlocked for
        // another try.
        Utils.displayErrorMessage(getContext(), message, "");

        editEmail.setError(message);
        buttonContinue.setEnabled(true);
        editEmail.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Any non-empty text, even spaces, enables the button; validation waits for the tap.
        if (editEmail.getText().toString().equals("")) {

            buttonContinue.setEnabled(false);
        } else {

            buttonContinue.setEnabled(true);
        }
    }
}
