/*
 * Shared base for sign-in fragments that owns the session and authentication presenters, creating
 * them in onCreate and tearing them down in onDestroy. It shows one progress dialog at a time plus
 * info and error dialogs. Google and Facebook failures go to showMessage and presenter failures to
 * showError, and both first close any progress. Most presenter callbacks do nothing here and are
 * overridden where needed, as BaseAuthLocationFragment does with onResponseSignUpBody.
 */
package com.ixverix.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.UserBean;
import com.ixverix.interfaces.AuthListener;
import com.ixverix.presenter.AuthenticationPresenter;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.views.AuthenticationView;
import com.ixverix.views.SessionView;

/**
 * Base fragment that implements {@link AuthenticationView}.
 * It also handles failures of the facebook and google authentication providers.
 */
public class BaseAuthFragment extends BaseFragment implements AuthenticationView,
        DialogInterface.OnCancelListener, AuthListener, SessionView {

    private Dialog progressDialog;

    protected AuthenticationPresenter authenticationPresenter;
    protected SessionPresenter sessionPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both presenters receive the application context derived from the inherited context
        // field, not the fragment's own context.
        sessionPresenter = new SessionPresenter(context.getApplicationContext(), this);
        authenticationPresenter = new AuthenticationPresenter(context.getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still on screen so it does not outlive the fragment, then
        // releases the Firebase and Google API client through the presenter before dropping both
        // presenter references.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        sessionPresenter = null;
        if(authenticationPresenter != null) {
            authenticationPresenter.destroyFirebaseAndGoogleApiClientInstance();
        }
        authenticationPresenter = null;
    }

    @Override
    public void onGoogleAuthFailed() {
        showMessage(getString(R.string.error_google_plus));
    }

    @Override
    public void onFacebookAuthFailed() {
        showMessage(getString(R.string.error_login_facebook));
    }

    @Override
    public void onFacebookAuthCanceled() {

    }

    @Override
    public void onResponseSignIn(Resp<UserBean> body) {

    }

    @Override
    public void onResponseSignUp(UserBean userBean) {

    }

    @Override
    public void onResponseLoginSocialMedia() {

    }

    @Override
    public void onResponseSignUpBody(Resp<UserBean> userBean) {

    }

    @Override
    public void onResponseForgotPassword(String email) {

    }

    /**
     * Closes any earlier dialog first, so progressDialog holds at most one open dialog; cancel
     * events come back to onCancel.
     */
    public void showProgress(String message) {
        hideProgress();
        progressDialog = IxverixAppDialog.show(context, message, true, false, this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a repeated hideProgress call do nothing.
            progressDialog = null;
        }
    }

    /**
     * showMessage titles the dialog with the app name and showError with the common error title;
     * both close progress first.
     */
    public void showMessage(String message) {
        hideProgress();
        Utils.displayErrorMessage(context, message, R.string.app_name);
    }

    public void showError(String error) {
        hideProgress();
        Utils.displayErrorMessage(context, error, R.string.common_error_title);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    @Override
    public void onFailure(String error) {
        // Presenter failures are shown as errors, so a subclass that overrides showError changes
        // this path too.
        showError(error);
    }

    @Override
    public void onResponseAppSession(AppSessionBean currentSession) {

    }

    @Override
    public void onResponseGetProfile(UserBean userBean) {

    }

    @Override
    public void onFailedCheckSession(String message) {

    }
}
