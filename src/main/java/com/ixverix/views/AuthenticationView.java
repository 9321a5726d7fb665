/*
 * Callbacks a screen implements to receive the results of sign-up, sign-in, social-media login and
 * password reset, plus Facebook and Google failure or cancel events.
 */
package com.ixverix.views;

import com.ixverix.bean.UserBean;
import com.ixverix.services.response.Resp;

public interface AuthenticationView extends BaseView {

    void onResponseSignUp(UserBean user);

    void onResponseSignUpBody(Resp<UserBean> resp);

    void onResponseSignIn(Resp<UserBean> resp);

    void onResponseLoginSocialMedia();

    void onResponseForgotPassword(String email);

    void onFacebookAuthFailed();

    void onGoogleAuthFailed();

    void onFacebookAuthCanceled();

}
